/*
 * Registers four challenge power-ups (kaioken, barreira, senzu, onda_choque) in RegistroConteudo,
 * each an anonymous subclass of Base. When one fires, Base.ativar first clears both shared effect
 * slots from every group member, then applies the subclass's efeito to each player with a duration
 * of at least 20 ticks. Tuning values come from the run's retrato power-up definitions through p,
 * which falls back to the hard-coded defaults when the context, the definition or the parameter is
 * absent.
 */
package com.dragonminez.champions.desafios.conteudo.efeito;

import com.dragonminez.champions.api.visual.ChampionsAuraApi;
import com.dragonminez.champions.combat.ChampionsCombatDamageGateway;
import com.dragonminez.champions.desafios.conteudo.base.Deixas;
import com.dragonminez.champions.desafios.conteudo.base.Geo;
import com.dragonminez.champions.desafios.conteudo.base.Mitigacao;
import com.dragonminez.champions.desafios.conteudo.base.Sons;
import com.dragonminez.champions.desafios.servidor.DsUnidade;
import com.dragonminez.champions.desafios.servidor.dados.DsJson;
import com.dragonminez.champions.desafios.servidor.dados.DsPowerupDef;
import com.dragonminez.champions.desafios.servidor.nucleo.PowerUp;
import com.dragonminez.champions.desafios.servidor.nucleo.RegistroConteudo;
import com.dragonminez.champions.desafios.servidor.nucleo.SalaCtx;
import com.dragonminez.common.stats.StatsData;
import com.google.gson.JsonObject;

import java.math.BigDecimal;
import java.util.List;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;

/** Power-ups dos desafios e o seu registro. */
public final class PowerUps {

    private PowerUps() {
    }

    /**
     * The two effect slots that power-ups write into. Clearing both lets a newly activated
     * power-up replace whatever the previous one set.
     */
    static final String[] IDS_EFEITO = {"powerup", "powerup_2"};

    /** Lê um parâmetro do retrato; devolve o padrão se ausente. */
    static double p(SalaCtx c, String id, String campo, double padrao) {
        // Any null link (no context, no definition for this id, no parametros object) yields the
        // default, so a missing "dano" makes kaioken use 1.25.
        DsPowerupDef d = c == null ? null : c.corrida().retrato().powerups().get(id);
        JsonObject o = d == null ? null : d.parametros();
        return o == null ? padrao : DsJson.d(o, campo, padrao);
    }

    /** Cor do power-up pelo id, com fallback. */
    static int cor(SalaCtx c, String id, int padrao) {
        DsPowerupDef d = c == null ? null : c.corrida().retrato().powerups().get(id);
        return d == null ? padrao : d.cor();
    }

    /** Remove os efeitos de power-up do grupo. */
    static void limpar(SalaCtx c, List<ServerPlayer> grupo) {
        for (ServerPlayer p : grupo) {
            for (String id : IDS_EFEITO) c.efeitos().remover(p, id);
        }
    }

    private abstract static class Base implements PowerUp {
        final String id;
        final int corPadrao;

        Base(String id, int corPadrao) {
            this.id = id;
            this.corPadrao = corPadrao;
        }

        @Override public String id() {return id;}

        @Override
        public void ativar(SalaCtx c, List<ServerPlayer> grupo, int ticks) {
            if (c == null || grupo == null) return;
            // Clearing before applying means effects never stack: activating barreira after
            // kaioken drops kaioken's damage and speed bonuses.
            limpar(c, grupo);
            // Short requests are raised to 20 ticks, so ticks=5 still gives a 1-second effect once
            // efeito divides by 20.
            int t = Math.max(20, ticks);
            for (ServerPlayer p : grupo) efeito(c, p, t);
        }

        /** O efeito real sobre um jogador, já com a duração em ticks. */
        abstract void efeito(SalaCtx c, ServerPlayer p, int ticks);
    }

    public static void registrar() {
        // kaioken — mais dano que sai + velocidade, com a cor da aura forçada.
        RegistroConteudo.powerUp(new Base("kaioken", 0xFF9A3C) {
            @Override
            void efeito(SalaCtx c, ServerPlayer p, int ticks) {
                // Effects are given in whole seconds, so 100 ticks gives 5 and 30 ticks gives 1 by
                // integer division; the max keeps the result from reaching 0.
                int s = Math.max(1, ticks / 20);
                c.efeitos().efeito(p, "powerup", "outgoing", p(c, id, "dano", 1.25), s);
                c.efeitos().efeito(p, "powerup_2", "speed", p(c, id, "velocidade", 1.1), s);
                // The aura colour is forced for the raw tick count rather than the rounded
                // seconds.
                try {
                    ChampionsAuraApi.forceColor(p.m_20148_().toString(), "#FF9A3C", "envelope",
                            p(c, id, "aura", 0.35), ticks);
                } catch (RuntimeException | LinkageError ignored) {
                    // aura é cosmética: falha no visual não pode derrubar o power-up
                }
            }
        });

        // barreira — reduz o dano recebido enquanto dura.
        RegistroConteudo.powerUp(new Base("barreira", 0x6FA8FF) {
            @Override
            void efeito(SalaCtx c, ServerPlayer p, int ticks) {
                // With the default 0.6 applied to incoming damage, a 100-point hit lands as 60.
                c.efeitos().efeito(p, "powerup", "incoming", p(c, id, "recebido", 0.6),
                        Math.max(1, ticks / 20));
            }
        });

        // senzu — cura parcial instantânea (sem duração).
        RegistroConteudo.powerUp(new Base("senzu", 0x6FE3A1) {
            @Override
            void efeito(SalaCtx c, ServerPlayer p, int ticks) {
                // The heal is instant, so the duration argument is ignored; the amount is the
                // "cura" parameter, 0.4 by default.
                c.efeitos().curar(p, p(c, id, "cura", 0.4));
            }
        });

        // onda_choque — empurra e fere todo inimigo vivo no raio que não seja chefe.
        RegistroConteudo.powerUp(new Base("onda_choque", 0xFFD54A) {
            @Override
            void efeito(SalaCtx c, ServerPlayer p, int ticks) {
                // Each unit hit takes the player's melee damage times "golpes", so 40 melee with
                // the default 3 deals 120.
                double raio = p(c, id, "raio", 6.0);
                double mult = p(c, id, "golpes", 3.0);
                java.math.BigDecimal golpe = golpeDo(p).multiply(java.math.BigDecimal.valueOf(mult));
                for (DsUnidade u : c.unidades()) {
                    // Dead units, boss-rank units and anything failing Geo.noCirculo with radius
                    // raio around the player are skipped.
                    if (!u.viva() || u.rank().chefe()
                            || !Geo.noCirculo(u.posicao(), p.m_20182_(), raio, 3.0)) continue;
                    ChampionsCombatDamageGateway.hurt(p, u.entidade(), golpe, true, "DESAFIO_ONDA_CHOQUE");
                    // The knockback direction is horizontal, from the player toward the unit, and
                    // is scaled and lifted before it is applied to the entity.
                    Vec3 d = Geo.dirH(p.m_20182_(), u.posicao());
                    u.entidade().m_20256_(d.m_82490_(0.9).m_82520_(0.0, 0.3, 0.0));
                    u.entidade().f_19864_ = true;
                }
                // The cue and the sound play once per activation, after the loop, even when no
                // unit was in range.
                c.cue(Deixas.golpe("onda_choque", p, p.m_20182_(), p.m_20182_(), raio, 10, 0xFFD54A, true));
                com.dragonminez.champions.desafios.conteudo.base.Sons.tocar(c, p.m_20182_(),
                        "dragonminez:ki_explosion_impact", 0.9F, 1.2F);
            }
        });
    }

    /** Dano corpo a corpo do jogador, no mínimo 1; 10 se indisponível. */
    static java.math.BigDecimal golpeDo(ServerPlayer p) {
        // Falls back to 10 when stats are unavailable or reading them throws. Real values are
        // clamped up to at least 1, so a 0 melee stat still deals 1 times golpes.
        StatsData d = Mitigacao.dados(p);
        try {
            return d != null ? d.getMeleeDamageExact().max(java.math.BigDecimal.ONE)
                    : java.math.BigDecimal.TEN;
        } catch (RuntimeException e) {
            return java.math.BigDecimal.TEN;
        }
    }
}

/*
 * Defines ten named affixes that alter challenge units, and registers each as an Afixo whose
 * behaviour is driven by per-affix JSON parameters with hard-coded defaults. Every affix extends
 * Base, whose aplicar marks the unit with the affix id and then runs an optional setup hook; some
 * affixes also act on each tick or on death. Per-unit timers and counters live in the unit's dados
 * map under "b."-prefixed keys. The static hooks below registrar are called from outside during
 * combat to apply shield absorption, posture scaling, escudeiro damage reduction, vampiric healing
 * and espelho repositioning.
 */
package com.dragonminez.champions.desafios.conteudo.efeito;

import com.dragonminez.champions.api.visual.ChampionsAuraApi;
import com.dragonminez.champions.desafios.comum.DsCue;
import com.dragonminez.champions.desafios.comum.DsRank;
import com.dragonminez.champions.desafios.comum.DsTempos;
import com.dragonminez.champions.desafios.conteudo.base.Deixas;
import com.dragonminez.champions.desafios.conteudo.base.Geo;
import com.dragonminez.champions.desafios.conteudo.base.Recursos;
import com.dragonminez.champions.desafios.conteudo.base.Sons;
import com.dragonminez.champions.desafios.conteudo.base.Tema;
import com.dragonminez.champions.desafios.conteudo.base.Vida;
import com.dragonminez.champions.desafios.servidor.DsUnidade;
import com.dragonminez.champions.desafios.servidor.dados.DsAfixoDef;
import com.dragonminez.champions.desafios.servidor.dados.DsJson;
import com.dragonminez.champions.desafios.servidor.nucleo.Afixo;
import com.dragonminez.champions.desafios.servidor.nucleo.RegistroConteudo;
import com.dragonminez.champions.desafios.servidor.nucleo.SalaCtx;
import com.dragonminez.common.init.entities.sagas.DBSagasEntity;
import com.google.gson.JsonObject;

import java.math.BigDecimal;
import java.util.ArrayDeque;

import javax.annotation.Nullable;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.phys.Vec3;

public final class Afixos {

    public static final String BLINDADO="blindado", VELOZ="veloz", VAMPIRICO="vampirico",
            EXPLOSIVO="explosivo", INVOCADOR="invocador", KIAI="kiai", FURIOSO="furioso",
            ESCUDEIRO="escudeiro", GIGANTE="gigante", ESPELHO="espelho";

    private Afixos() {}

    /** Lê um parâmetro numérico do JSON do afixo, com fallback. */
    static double parametro(SalaCtx c, String id, String campo, double padrao) {
        // A null context, an affix with no definition in the run, or a definition without a
        // parametros object all fall through to padrao, so each affix still works with no JSON.
        DsAfixoDef d = c == null ? null : c.corrida().retrato().afixos().get(id);
        JsonObject o = d == null ? null : d.parametros();
        return o == null ? padrao : DsJson.d(o, campo, padrao);
    }

    /**
     * Game time in ticks; every cooldown below stores an absolute tick from this clock, not a
     * countdown.
     */
    static long agora(SalaCtx c) { return c.nivel().m_46467_(); }

    /**
     * Shared visual cue for affix effects: 20 ticks long, gold colour, anchored at the entity's
     * position, with an affix-specific JSON payload.
     */
    static DsCue deixa(String id, LivingEntity e, String extra) {
        return DsCue.de("golpe", "afixo_" + id).entidade(e).em(e.m_20182_()).duracao(20)
                .cor(0xEBC568).extra(extra).criar();
    }

    private abstract static class Base implements Afixo {
        final String id;
        Base(String id) { this.id = id; }
        @Override public String id() { return id; }
        @Override public void aplicar(SalaCtx c, DsUnidade u) {
            // Units applied before or without a context are silently ignored, so ligar never sees
            // nulls.
            if (c == null || u == null) return;
            Recursos.de(c).ver(u);
            // The mark is what fatorEscudeiro tests through marcada, so an escudeiro counts even
            // if temAfixo does not report it.
            u.marcar(id);
            ligar(c, u);
        }
        void ligar(SalaCtx c, DsUnidade u) {}
    }

    /** Registra todos os afixos no RegistroConteudo. */
    public static void registrar() {
        // ===== BLINDADO: escudo absorvedor de dano + armadura de postura =====
        RegistroConteudo.afixo(new Base(BLINDADO) {
            @Override void ligar(SalaCtx c, DsUnidade u) {
                // Shield size is a fraction of max health, floored at 1; for example 200 max
                // health with the default 0.30 gives a 60-point shield.
                BigDecimal max = Vida.maxima(u.entidade()).multiply(
                        BigDecimal.valueOf(parametro(c, id, "escudo", 0.30)), Vida.MC).max(BigDecimal.ONE);
                // Both keys start equal; absorver lowers only b.escudo and uses b.escudoMax to
                // compute the visual stage.
                u.dados().put("b.escudo", max);       // pontos atuais
                u.dados().put("b.escudoMax", max);
                // armadura de postura maior: parâmetro "postura" (ex.1.5 = 50% mais resistente)
                u.dados().put("b.posturaFator", 1.0 / Math.max(0.1, parametro(c, id, "postura", 1.5)));
                c.cue(deixa(id, u.entidade(), Deixas.json("escudo", 1.0, "estagio", 3)));
            }
        });

        // ===== VELOZ: move rápido + dash periódico =====
        RegistroConteudo.afixo(new Base(VELOZ) {
            @Override void ligar(SalaCtx c, DsUnidade u) {
                c.efeitos().efeito(u.entidade(), "afixo_" + id, "speed", parametro(c, id, "velocidade", 1.35), 600);
                // The first dash can happen no earlier than 40 ticks after the affix is applied.
                u.dados().put("b.dashEm", agora(c) + 40L);
            }
            @Override public void tick(SalaCtx c, DsUnidade u) {
                long a = agora(c);
                // Waits until the dash time is reached, and only mobs can dash because the target
                // lookup needs a Mob.
                if (!(u.dados().get("b.dashEm") instanceof Long t) || a < t || !(u.entidade() instanceof Mob m)) return;
                LivingEntity alvo = m.m_5448_();
                if (alvo == null) return;
                double d = alvo.m_20270_(m);
                // Dashes only at mid range, from 4 to 14 blocks; outside that band the timer is
                // not reset, so it retries on every later tick.
                if (d < 4 || d > 14) return;
                // The cooldown is re-armed only once a dash really fires, 120 ticks by default.
                u.dados().put("b.dashEm", a + (long) parametro(c, id, "dash", 120));
                Vec3 dir = alvo.m_20182_().m_82546_(m.m_20182_()).m_82541_();
                // Launches along the unit vector toward the target at speed 1.4, plus a 0.2 upward
                // lift so the mob clears small bumps.
                m.m_20256_(dir.m_82490_(1.4).m_82520_(0, 0.2, 0));
                m.f_19864_ = true;
                c.cue(deixa(id, m, Deixas.json("dash", 1)));
                Sons.tocar(c, m.m_20182_(), "dragonminez:champions_dash_comet", 0.7f, 1.3f);
            }
        });

        // ===== VAMPIRICO: cura ao atingir =====
        RegistroConteudo.afixo(new Base(VAMPIRICO) {
            // A cura é feita em Afixos.vampirico().
        });

        // ===== EXPLOSIVO: ao morrer, explode com telegraph =====
        RegistroConteudo.afixo(new Base(EXPLOSIVO) {
            // Fires only on ticks whose game time is a multiple of 60, so roughly one warning glow
            // every 3 seconds regardless of when the unit spawned.
            @Override public void tick(SalaCtx c, DsUnidade u) {
                // brilho pulsante leve de aviso
                if (agora(c) % 60 == 0) c.cue(deixa(id, u.entidade(), Deixas.json("brilho", 1)));
            }
            // The blast is scheduled, not immediate: by default a radius of 4 with a 28-tick
            // warning and a damage value of 0.15, handled by the room's explosion scheduler.
            @Override public void aoMorrer(SalaCtx c, DsUnidade u) {
                // agenda uma explosão em área na posição da unidade
                Recursos.de(c).explosoes().agendar(u.posicao(),
                        parametro(c, id, "raio", 4.0), (int) parametro(c, id, "aviso", 28),
                        parametro(c, id, "dano", 0.15), "explosivo");
            }
        });

        // ===== INVOCADOR: a cada intervalo invoca aliados, se couber na cota do diretor =====
        RegistroConteudo.afixo(new Base(INVOCADOR) {
            @Override void ligar(SalaCtx c, DsUnidade u) {
                u.dados().put("b.invocaEm", agora(c) + (long) parametro(c, id, "intervalo", 240));
            }
            @Override public void tick(SalaCtx c, DsUnidade u) {
                long a = agora(c);
                if (!(u.dados().get("b.invocaEm") instanceof Long t) || a < t) return;
                // The next summon is scheduled before the budget check, so a summon refused by the
                // director still waits a full interval before trying again.
                u.dados().put("b.invocaEm", a + (long) parametro(c, id, "intervalo", 240));
                // The director must have room for twice the MASSA threat value, matching the two
                // summons of the default "n".
                if (!c.diretor().cabe(DsRank.MASSA.ameaca() * 2)) return;
                // Picks a random angle on a circle of radius 2 around the unit, then the portal is
                // placed on ground found near that point.
                Vec3 ponto = Geo.polar(u.posicao(), Math.random() * Math.PI * 2, 2.0);
                int aviso = DsTempos.aviso(c.altos(), c.tier(), (int) parametro(c, id, "aviso", 20),
                        c.corrida().ajustes().fator("avisos.fator"));
                c.portal(Geo.chao(c.nivel(), ponto, 4.0), aviso, (int) parametro(c, id, "n", 2),
                        Tema.grupo(c, "massa"), DsRank.MASSA);
                c.cue(deixa(id, u.entidade(), Deixas.json("invoca", 1)));
            }
        });

        // ===== KIAI: berro de ki que empurra e pune jogadores perto (recarregando) =====
        RegistroConteudo.afixo(new Base(KIAI) {
            @Override void ligar(SalaCtx c, DsUnidade u) {
                u.dados().put("b.kiaiEm", agora(c) + (long) parametro(c, id, "intervalo", 200));
            }
            @Override public void tick(SalaCtx c, DsUnidade u) {
                long a = agora(c);
                // Second phase of a two-phase cycle: once the stored impact tick is reached, the
                // pending key is removed so the blast resolves exactly once.
                if (u.dados().get("b.kiaiImpacto") instanceof Long impacto && a >= impacto) {
                    u.dados().remove("b.kiaiImpacto");
                    Vec3 centro = u.posicao();
                    double raio = parametro(c, id, "raio", 6.0);
                    c.cue(Deixas.golpe("afixo_kiai", u.entidade(), centro, centro, raio, 8, 0xFFB547, true));
                    Sons.tocar(c, centro, "dragonminez:ki_explosion_impact", 0.8f, 1.2f);
                    for (ServerPlayer p : c.emJogo()) {
                        // Only players inside the radius are pushed and damaged; the push is
                        // horizontal away from the centre, scaled by "empurra", with 0.4 added
                        // upward.
                        if (!Geo.noCirculo(p.m_20182_(), centro, raio, 3.0)) continue;
                        Vec3 vel = Geo.dirH(centro, p.m_20182_()).m_82490_(parametro(c, id, "empurra", 1.3)).m_82520_(0, 0.4, 0);
                        p.m_20256_(vel);
                        p.f_19864_ = true;
                        // Damage is a fraction of the player's health (6% by default), credited to
                        // the unit under the KIAI id.
                        c.efeitos().ferirFracao(p, parametro(c, id, "dano", 0.06), u.entidade(), KIAI);
                    }
                    // Returning here keeps a new wind-up from starting on the same tick the blast
                    // resolves.
                    return;
                }
                if (!(u.dados().get("b.kiaiEm") instanceof Long t) || a < t) return;
                // The interval counts from the start of the wind-up, so with defaults a blast
                // lands about 16 ticks after the warning and the next wind-up follows 200 ticks
                // after the previous one.
                u.dados().put("b.kiaiEm", a + (long) parametro(c, id, "intervalo", 200));
                int aviso = DsTempos.aviso(c.altos(), c.tier(), (int) parametro(c, id, "aviso", 16),
                        c.corrida().ajustes().fator("avisos.fator"));
                // The warning duration from DsTempos doubles as the delay before the blast, so the
                // ring telegraph and the impact stay in step.
                u.dados().put("b.kiaiImpacto", a + aviso);
                double raio = parametro(c, id, "raio", 6.0);
                c.cue(Deixas.aviso("afixo_kiai", u.entidade(), u.posicao(), u.posicao(), raio, aviso,
                        0xFFB547, "anel", raio, DsTempos.perfeita(c.altos(), c.tier()),
                        "dsc.afixo.kiai", "area", false));
                c.cue(deixa(id, u.entidade(), Deixas.json("pisca", 1)));
            }
        });

        // ===== FURIOSO: abaixo de X% vida, dano sobe e ganha aura de fúria =====
        RegistroConteudo.afixo(new Base(FURIOSO) {
            @Override public void tick(SalaCtx c, DsUnidade u) {
                // Acts only once per unit: after the mark is set, later ticks skip everything,
                // even if the unit heals above the threshold.
                if (u.marcada("b.furioso_on")) return;
                if (u.fracaoVida() > parametro(c, id, "limiar", 0.50)) return;
                u.marcar("b.furioso_on");
                // Outgoing damage is multiplied by 1.30 by default for 600 ticks; this effect is
                // not renewed after it ends.
                c.efeitos().efeito(u.entidade(), "afixo_" + id, "outgoing", parametro(c, id, "dano", 1.30), 600);
                // Failures of the external aura call, including linkage errors, are swallowed so
                // the buff, cue and sound below still happen.
                try { ChampionsAuraApi
                        .forceColor(u.uuid().toString(), "#FFA040", "envelope", 0.8, 1200); }
                catch (RuntimeException | LinkageError ignored) {}
                c.cue(deixa(id, u.entidade(), Deixas.json("furia", 1)));
                Sons.tocar(c, u.posicao(), "dragonminez:aura_start", 0.8f, 0.8f);
            }
        });

        // ===== ESCUDEIRO: define área de aura que reduz o dano dos aliados (passivo) =====
        RegistroConteudo.afixo(new Base(ESCUDEIRO) {
            @Override void ligar(SalaCtx c, DsUnidade u) {
                // Only a visual cue here; the radius shown comes from the same "raio" parameter
                // that fatorEscudeiro reads.
                c.cue(deixa(id, u.entidade(), Deixas.json("raio", parametro(c, id, "raio", 8.0))));
            }
            // A redução vem de Afixos.fatorEscudeiro().
        });

        // ===== GIGANTE: maior, mais vida, mais lento =====
        RegistroConteudo.afixo(new Base(GIGANTE) {
            @Override void ligar(SalaCtx c, DsUnidade u) {
                // Health is scaled first, then speed drops to 0.8 by default; the size change
                // applies only to DBSagasEntity units.
                Vida.multiplicar(u.entidade(), parametro(c, id, "vida", 1.5));
                c.efeitos().efeito(u.entidade(), "afixo_" + id, "speed", parametro(c, id, "velocidade", 0.8), 600);
                if (u.entidade() instanceof DBSagasEntity me)
                    me.setScaleVal((float) (me.m_6134_() * parametro(c, id, "escala", 1.35)));
                c.cue(deixa(id, u.entidade(), Deixas.json("escala", parametro(c, id, "escala", 1.35))));
            }
        });

        // ===== ESPELHO: após vários golpes seguidos, teleporta-se para trás do agressor =====
        RegistroConteudo.afixo(new Base(ESPELHO) {
            // Contagem de golpes recentes e recarga ficam nos dados da unidade (chaves b.espelho*).
        });
    }

    // ======================== Ganchos ========================

    /** Escudo: absorve parte do dano. Retorna o dano restante e atualiza estagio. */
    public static BigDecimal absorver(SalaCtx c, DsUnidade u, BigDecimal valor) {
        // Damage passes through unchanged when the unit has no shield, the shield is empty, or the
        // value is null.
        if (!(u.dados().get("b.escudo") instanceof BigDecimal esc) || esc.signum() <= 0 || valor == null) return valor;
        // Without a stored maximum, the current shield counts as full.
        BigDecimal max = u.dados().get("b.escudoMax") instanceof BigDecimal m ? m : esc;
        int antes = estagio(esc, max);
        BigDecimal absorvido = esc;
        BigDecimal resto = valor.subtract(absorvido);
        // Example: shield 60, hit 80 leaves shield 0 and 20 damage; shield 60, hit 25 leaves
        // shield 35 and 0 damage once resto is clamped below.
        BigDecimal novo = esc.subtract(valor).max(BigDecimal.ZERO);
        u.dados().put("b.escudo", novo);
        int depois = estagio(novo, max);
        // Cue and sound fire only when the stage changes, not on every hit; reaching stage 0 plays
        // the shield-break sound.
        if (depois != antes) {
            // Shield fraction rounded to two decimals for the client, for example 35 of 60 gives
            // 0.58.
            c.cue(deixa(BLINDADO, u.entidade(), Deixas.json("escudo", Math.round(
                    (novo.doubleValue() / max.doubleValue()) * 100) / 100.0, "estagio", depois)));
            Sons.tocar(c, u.posicao(), depois == 0 ? "dragonminez:block3" : "dragonminez:block2", 0.8f, 0.9f);
        }
        return resto.signum() > 0 ? resto : BigDecimal.ZERO;
    }

    private static int estagio(BigDecimal esc, BigDecimal max) {
        double f = max.signum() <= 0 ? 0 : esc.doubleValue() / max.doubleValue();
        // Stage 3 above 67% full, 2 above 34%, 1 above zero, 0 when empty; for example 35 of 60 is
        // about 0.58, stage 2.
        return f <= 0 ? 0 : f <= 0.34 ? 1 : f <= 0.67 ? 2 : 3;
    }

    /** Multiplicador da postura vindo de afixos (blindado reduz o multiplicador => aguenta mais). */
    public static double posturaFator(DsUnidade u) {
        // Units without the blindado affix get 1.0, leaving posture unchanged.
        return u.dados().get("b.posturaFator") instanceof Double d ? d : 1.0;
    }

    /** Aplica redução de dano do Escudeiro vinda de aliados próximos a alvo. */
    public static double fatorEscudeiro(Recursos r, DsUnidade alvo) {
        double raio = parametro(r.ctx, ESCUDEIRO, "raio", 8.0);
        double fator = parametro(r.ctx, ESCUDEIRO, "fator", 0.70);
        // Returns on the first other living escudeiro within range, so several nearby escudeiros
        // do not stack; a unit never shields itself.
        for (DsUnidade u : r.unidades().values()) {
            if (u == alvo || !u.viva()) continue;
            if (u.temAfixo(ESCUDEIRO) || u.marcada(ESCUDEIRO)) {
                // Uses full 3D distance between unit positions, so height difference counts toward
                // the radius.
                if (u.posicao().m_82554_(alvo.posicao()) <= raio) return fator;
            }
        }
        return 1.0;
    }

    /** Vampírico: ao causar dano, cura uma fração. */
    public static void vampirico(SalaCtx c, DsUnidade u, ServerPlayer vitima) {
        // Heals a fraction of health (3% by default) on every hit that calls this hook, with no
        // cooldown.
        Vida.curar(u.entidade(), parametro(c, VAMPIRICO, "cura", 0.03));
        // The cue runs from the victim's position back to the healed unit.
        c.cue(DsCue.de("golpe", "afixo_vampirico").entidade(u.entidade())
                .em(vitima.m_20182_()).alvo(u.posicao()).duracao(10).cor(0x8A1C2B).criar());
    }

    /** Espelho: ao ser atingido por um combo forte, reposiciona-se atrás do agressor. */
    @SuppressWarnings("unchecked")
    public static void espelho(SalaCtx c, DsUnidade u, @Nullable ServerPlayer agressor) {
        if (agressor == null || !(u.entidade() instanceof Mob m)) return;
        long a = agora(c);
        // While on cooldown, hits are not even counted.
        if (u.dados().get("b.espelhoRecarga") instanceof Long r && a < r) return;
        // conta hits recentes
        ArrayDeque<Long> hits = (ArrayDeque<Long>)
                u.dados().computeIfAbsent("b.espelhoHits", k -> new ArrayDeque<Long>());
        hits.addLast(a);
        while (!hits.isEmpty() && a - hits.peekFirst() > (long) parametro(c, ESPELHO, "janela", 40)) hits.removeFirst();
        // Exactly the second recent hit triggers the warning glow, before the default three-hit
        // trigger.
        if (hits.size() == 2) { // telegraph no 2º hit
            c.cue(deixa(ESPELHO, m, Deixas.json("brilho", 1)));
        }
        if (hits.size() < (int) parametro(c, ESPELHO, "golpes", 3)) return;
        // The counter is cleared and the cooldown set before the free-space check, so a teleport
        // blocked by terrain still uses up the trigger.
        hits.clear();
        u.dados().put("b.espelhoRecarga", a + (long) parametro(c, ESPELHO, "recarga", 80));
        // reposiciona atrás do agressor
        Vec3 olhar = agressor.m_20154_().m_82542_(1, 0, 1);
        if (olhar.m_82556_() < 1.0E-4) olhar = new Vec3(1, 0, 0);
        // The destination is 1.5 blocks behind the aggressor, opposite the direction they face.
        Vec3 atras = agressor.m_20182_().m_82546_(olhar.m_82541_().m_82490_(1.5));
        if (!Geo.livre(c.nivel(), atras)) return;
        // The old position is kept so the cue can draw the jump from start to destination.
        Vec3 de = m.m_20182_();
        m.m_6021_(atras.f_82479_, atras.f_82480_, atras.f_82481_);
        // After moving, the mob turns fully toward the aggressor and engages them, so it strikes
        // from behind.
        m.m_21391_(agressor, 360, 360);
        m.m_6710_(agressor);
        c.cue(DsCue.de("golpe", "afixo_espelho").entidade(m).em(de).alvo(atras).duracao(6).cor(0xEBC568).criar());
        Sons.tocar(c, atras, "dragonminez:zanzoken", 0.9f, 1.1f);
    }
}

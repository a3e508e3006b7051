/*
 * Applies the combat passives of each player's linked artifact sets on a Forge server, keeping
 * per-player state in the static RT map keyed by UUID. reconstruir builds that state, including
 * the percent bonuses, and leaves no entry when nothing is active, so every hook can return early
 * while RT is empty. A hit goes through penetracao before mitigation, then camada scales the
 * amount and drains shields, then confirmado fires the on-hit and on-hurt triggers; the float
 * LivingDamageEvent path calls camada and confirmado itself. Timers are wall-clock milliseconds,
 * and each change sets the dirty flag that the server tick turns into one runtime sync per player.
 */
package com.dragonminez.champions.artefatos;

import com.dragonminez.champions.api.artefatos.ArtefatosProcEvent;
import com.dragonminez.champions.api.combat.ChampionsCombatEffectsApi;
import com.dragonminez.champions.api.event.ChampionsExactDamageEvent;
import com.dragonminez.champions.artefatos.net.ArtefatosProcS2C;
import com.dragonminez.champions.artefatos.net.ArtefatosRuntimeS2C;
import com.dragonminez.champions.linhagem.LinhagemServico;
import com.dragonminez.common.events.DMZEvent;
import com.dragonminez.common.network.NetworkHandler;
import com.dragonminez.common.numeric.ChampionsExactHealthService;
import com.dragonminez.common.numeric.ExactNumericPolicy;
import com.dragonminez.common.quest.PartyManager;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;
import com.mojang.logging.LogUtils;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.server.ServerLifecycleHooks;

/**
 * Artefatos no combate. Cada conjunto ligado vira uma ativa, e o comportamento
 * de cada ativa depende so do tipo da passiva, nunca do nome do conjunto.<br>
 * <br>
 * Tres caminhos: camada numerica sobre o dano (causado, recebido e escudo
 * absorvente), confirmacao do dano aplicado (gatilhos ao causar e ao receber)
 * e eventos DMZ (carga de ki, disparo, regen, morte).
 */
@Mod.EventBusSubscriber(modid = "dragonminez")
public final class ArtefatosCombate {

    /** Estado de uma passiva ligada (um conjunto). */
    static final class Ativa {
        /**
         * Set id; it keys Rt.ativas, builds the effect id "artefatos:" + conjunto and names the
         * cooldown stored in the account.
         */
        final String conjunto;
        final String tipo;
        /**
         * Falls back to 0xFFFFFF when ArtefatosConfig.cor returns a negative value; it is sent
         * with every proc message.
         */
        final int cor;
        /** Parametros numericos de cada modo: pve e pvp. */
        final java.util.Map<String, Double> pve;
        final java.util.Map<String, Double> pvp;
        /** Fim da recarga e duracao total da ultima recarga. */
        long recargaAte, recargaTotal;
        /** Janela de bonus (vale ate expirar). */
        long janelaAte;
        /**
         * Bonus fraction that counts only while janelaAte is in the future; zenkai, abate_frenesi
         * and esquiva_impulso multiply dealt damage by 1 + valorJanela, and treino_mestre moves it
         * into valorAtivo when ki is fired.
         */
        double valorJanela;
        /** Estado secundario por tipo. */
        long ativoAte;
        /**
         * For treino_mestre this is the ki damage bonus, for foco_carga the penetration added to
         * ki hits; analise_alvo uses only ativoAte, as the active time shown to the client.
         */
        double valorAtivo;
        /**
         * Remaining absorb amount, used only by escudo_critico; it is zeroed once escudoAte has
         * passed, either by the next hit in escudo() or by the once-per-second tick.
         */
        BigDecimal escudo = BigDecimal.ZERO;
        long escudoAte;
        /**
         * Charge accumulated by ArtefatosCalculo.foco on each ki charge event; focoUltimo holds
         * the time of that update, so ArtefatosCalculo.focoAgora can derive the current value from
         * the elapsed time.
         */
        double foco;
        long focoUltimo;
        /**
         * Set when a ki technique is cast, 0 when none is pending; armarKi adds charge based on
         * the time elapsed since this moment and then resets it.
         */
        long cargaTecnicaInicio;
        /** uuid do alvo -> momento (fim da marca; ultimo golpe na analise do alvo). */
        final java.util.Map<java.util.UUID, Long> alvos = new java.util.LinkedHashMap<>();
        /** Aliado-proximo: cache do ultimo resultado. */
        boolean ligado;
        /** Throttle de proc visual. */
        long ultimoVisual;

        /**
         * Map.copyOf gives the active its own unmodifiable copy of the parameters, so later edits
         * to the config maps do not reach a live active.
         */
        Ativa(ArtefatosConfig.Conjunto c) {
            this.conjunto = c.id;
            this.tipo = c.passiva.tipo;
            int cc = ArtefatosConfig.cor(c.cor);
            this.cor = cc < 0 ? 0xFFFFFF : cc;
            this.pve = java.util.Map.copyOf(c.passiva.pve);
            this.pvp = java.util.Map.copyOf(c.passiva.pvp);
        }

        /**
         * Reads the PvP map in PvP mode and the PvE map otherwise; a missing key yields 0.0, which
         * turns the matching bonus, chance or duration off rather than failing.
         */
        double v(String k, boolean pvp) {
            Double x = (pvp ? this.pvp : this.pve).get(k);
            return x == null ? 0.0 : x;
        }

        /**
         * Parameters in seconds become milliseconds: 2.5 gives 2500, and a missing key gives 0.
         */
        long ms(String k, boolean pvp) {
            return Math.round(v(k, pvp) * 1000.0);
        }

        /**
         * A recargaAte of 0 (never used, or reset by zerarRecargas) is always ready.
         */
        boolean pronta(long agora) {
            return agora >= recargaAte;
        }
    }

    /** Estado de combate por jogador. */
    static final class Rt {
        final UUID id;
        /**
         * Insertion order follows the ligadas list passed to reconstruir, which fixes the order in
         * which actives apply their factors, absorb with shields and appear in the sync.
         */
        final java.util.Map<String, Ativa> ativas = new java.util.LinkedHashMap<>();

        // bonus somados dos efeitos, em fracao
        double danoKi, danoCorpo, reducao;
        /**
         * Stored as fractions: a configured 20 becomes 0.2 in reconstruir.
         */
        double regenKi, regenVigor, regenVida;

        /** Fim da janela PvP (renovada ao trocar dano com jogador). */
        long pvpAte;
        /** Sync pedida (estado mudou: proc novo, recarga, escudo). */
        boolean sujo;
        /** Cache do cla do jogador para o aliado-proximo. */
        long claChecado;
        /**
         * Player clan and the time it was last looked up; cla() refreshes it at most every 10
         * seconds.
         */
        UUID cla;

        Rt(UUID id) {
            this.id = id;
        }

        /**
         * A state with no actives and all bonuses at zero carries nothing, so reconstruir drops it
         * instead of keeping an entry that would defeat the RT.isEmpty() early exits.
         */
        boolean vazio() {
            return ativas.isEmpty()
                    && danoKi == 0 && danoCorpo == 0 && reducao == 0
                    && regenKi == 0 && regenVigor == 0 && regenVida == 0;
        }

        /**
         * Linear search returning the first active of that type in insertion order, or null when
         * none matches.
         */
        Ativa tipo(String tipo) {
            for (Ativa a : ativas.values()) if (a.tipo.equals(tipo)) return a;
            return null;
        }
    }

    /**
     * One entry per online player with something active; entries leave through reconstruir when
     * empty, esquecer, the tick once the player is offline, and server stop.
     */
    static final java.util.Map<UUID, Rt> RT = new java.util.HashMap<>();
    /**
     * Shared random source for the sorte rolls in reacao.
     */
    private static final java.util.Random RNG = new java.util.Random();
    /** Falhas de gancho ja reportadas (uma linha por gancho e tipo de excecao). */
    private static final java.util.Set<String> FALHAS = new java.util.HashSet<>();
    /**
     * Ultimo tick de morte contabilizado por vitima. Um segundo LivingDeathEvent
     * da mesma vitima no mesmo tick e' ignorado, para nao dobrar o efeito do abate.
     */
    private static final java.util.Map<UUID, Long> MORTES = new java.util.HashMap<>();

    /** Id do efeito de penetracao aplicado no alvo. */
    static final String PEN_ID = "artefatos:penetracao";
    /** Duracao do bonus armado pelo disparo de ki. */
    static final long JANELA_KI_MS = 3000L;

    /**
     * Holder of static state and hooks only; never instantiated.
     */
    private ArtefatosCombate() {
    }

    /**
     * Wall-clock milliseconds; every cooldown, window and mark compares against this rather than
     * game ticks, so configured durations are real seconds.
     */
    static long agora() {
        return System.currentTimeMillis();
    }

    // rebuild / estado runtime

    /** Reconstroi o estado do jogador a partir dos conjuntos ligados, preservando o estado das ativas mantidas. */
    static void reconstruir(ServerPlayer p, ArtefatosConta conta,
                            java.util.List<ArtefatosConfig.Conjunto> ligadas,
                            java.util.Map<String, Double> porEfeito) {
        // The previous state is read before the new one is built so timers can carry over.
        Rt velho = RT.get(p.m_20148_());
        Rt rt = new Rt(p.m_20148_());
        for (ArtefatosConfig.Conjunto c : ligadas) {
            Ativa a = new Ativa(c);
            Ativa antes = velho == null ? null : velho.ativas.get(c.id);
            // State carries over only when the same set id keeps the same passive type; a set
            // whose passive type changed starts with clean timers.
            if (antes != null && antes.tipo.equals(a.tipo)) copiarEstado(antes, a);
            // recarga gravada na conta prevalece se for mais longa
            a.recargaAte = Math.max(a.recargaAte, conta.recarga(c.id));
            rt.ativas.put(c.id, a);
        }
        // Percent values from the effect totals become fractions: 15 becomes 0.15.
        rt.danoKi = porEfeito.getOrDefault("dano_ki", 0.0) / 100.0;
        rt.danoCorpo = porEfeito.getOrDefault("dano_corpo", 0.0) / 100.0;
        rt.reducao = porEfeito.getOrDefault("reducao_dano", 0.0) / 100.0;
        rt.regenKi = porEfeito.getOrDefault("regen_ki", 0.0) / 100.0;
        rt.regenVigor = porEfeito.getOrDefault("regen_vigor", 0.0) / 100.0;
        rt.regenVida = porEfeito.getOrDefault("regen_vida", 0.0) / 100.0;
        // PvP window and clan cache belong to the player, not to a set, so they carry over
        // whatever the set list is.
        if (velho != null) {
            rt.pvpAte = velho.pvpAte;
            rt.cla = velho.cla;
            rt.claChecado = velho.claChecado;
        }
        // Troca de conjunto: desliga efeitos deixados pelas ativas removidas
        if (velho != null) for (Ativa a : velho.ativas.values())
            if (!rt.ativas.containsKey(a.conjunto)) desligar(p, a);
        // Marked dirty so a kept state gets a full sync on the next tick.
        rt.sujo = true;
        if (rt.vazio()) {
            RT.remove(p.m_20148_());
            // The tick never syncs a missing entry, so an empty list is sent directly to clear the
            // client, only when there was state before.
            if (velho != null) NetworkHandler.sendToPlayer(new ArtefatosRuntimeS2C(java.util.List.of()), p);
        } else {
            RT.put(p.m_20148_(), rt);
        }
    }

    /**
     * Copies timers, shield, focus, targets and the ally flag; the new Ativa keeps its own
     * config-derived fields, and cargaTecnicaInicio and ultimoVisual start at zero.
     */
    private static void copiarEstado(Ativa de, Ativa para) {
        para.recargaAte = de.recargaAte;
        para.recargaTotal = de.recargaTotal;
        para.janelaAte = de.janelaAte;
        para.valorJanela = de.valorJanela;
        para.ativoAte = de.ativoAte;
        para.valorAtivo = de.valorAtivo;
        para.escudo = de.escudo;
        para.escudoAte = de.escudoAte;
        para.foco = de.foco;
        para.focoUltimo = de.focoUltimo;
        para.alvos.putAll(de.alvos);
        para.ligado = de.ligado;
    }

    /** Limpa os efeitos que uma ativa deixa no mundo (velocidade da esquiva). */
    private static void desligar(ServerPlayer p, Ativa a) {
        // Among the shown types, esquiva_impulso is the only one that applies an effect to the
        // player: the speed effect from defesa, under the same "artefatos:" + set id.
        if ("esquiva_impulso".equals(a.tipo)) {
            ChampionsCombatEffectsApi.remove(p.m_20148_().toString(), "artefatos:" + a.conjunto);
        }
    }

    /**
     * Drops the state directly; no sync is sent from here.
     */
    static void esquecer(UUID id) {
        RT.remove(id);
    }

    static Rt rt(LivingEntity e) {
        // Null for null input, any entity that is not a ServerPlayer and while RT is empty, so any
        // Rt returned belongs to a ServerPlayer; the casts in confirmado and reacao rely on this.
        return e instanceof ServerPlayer && !RT.isEmpty() ? RT.get(e.m_20148_()) : null;
    }

    /** Jogador dentro da janela PvP. */
    private static boolean pvp(Rt rt) {
        // Mode selector for code with no concrete target: PvP parameters apply while pvpAte,
        // refreshed by confirmado, is still ahead.
        return rt != null && rt.pvpAte > agora();
    }

    // classificacao de fonte

    enum Golpe {KI, CORPO, OUTRO}

    /** Origem do dano, usada nos bonus por tipo de golpe. */
    static Golpe golpe(LivingEntity atk, DamageSource fonte) {
        // Ki blast is checked before strike, so a source matching both counts as KI; any exception
        // from the checks falls through to OUTRO.
        if (fonte == null || atk == null) return Golpe.OUTRO;
        try {
            if (com.dragonminez.common.init.MainDamageTypes.isKiblastDamage(fonte)) return Golpe.KI;
            if (com.dragonminez.common.init.MainDamageTypes.isStrikeAttackDamage(fonte)) return Golpe.CORPO;
            // ataque corpo a corpo: tipos de melee ou fonte direta igual ao atacante
            if (fonte.m_276093_(DamageTypes.f_268464_) || fonte.m_276093_(DamageTypes.f_268566_)
                    || fonte.m_7640_() == atk) return Golpe.CORPO;
        } catch (RuntimeException ignored) {}
        return Golpe.OUTRO;
    }

    /** Se os dois sao adversarios; em caso de falha, trata como adversarios. */
    static boolean oponente(LivingEntity atk, LivingEntity alvo) {
        // Missing sides or the same entity on both sides are never opponents, so self-damage gets
        // no dealt bonus and fires no on-hit triggers.
        if (atk == null || alvo == null || atk == alvo) return false;
        try {
            return LinhagemServico.oponente(atk, alvo);
        } catch (RuntimeException e) {
            return true;
        }
    }

    /**
     * Chefe: marcado pelo guard de duelo, pela tag de bosses, pela vida maxima
     * minima configurada ou, sem limiar, pela heuristica da linhagem.
     */
    public static boolean ehChefe(LivingEntity e) {
        // Players are never bosses, whatever their health or tags.
        if (e == null || e instanceof Player) return false;
        try {
            if (com.dragonminez.champions.combat.ChampionsDuelBossGuard.isBoss(e)) return true;
            if (e.m_6095_().m_204039_(net.minecraftforge.common.Tags.EntityTypes.BOSSES)) return true;
            // limiar de vida maxima; 0 desliga esta heuristica
            double minimo = ArtefatosConfig.get().limites.chefeVidaMinima;
            // With a positive threshold the health test alone decides and the lineage heuristic is
            // skipped: threshold 500 and max health 800 gives true.
            if (minimo > 0.0) return vidaMax(e).compareTo(BigDecimal.valueOf(minimo)) >= 0;
            return LinhagemServico.chefe(e);
        } catch (RuntimeException falha) {
            // Any failure classifies the entity as not a boss.
            return false;
        }
    }

    /** Vida maxima exata quando disponivel; senao a float, nunca abaixo de 1. */
    static BigDecimal vidaMax(LivingEntity e) {
        // 1 for null and at least 1 otherwise, so fracao always divides by a positive maximum.
        if (e == null) return BigDecimal.ONE;
        return ChampionsExactHealthService.isExact(e)
                ? ChampionsExactHealthService.maximum(e).max(BigDecimal.ONE)
                : BigDecimal.valueOf(Math.max(1f, e.m_21233_()));
    }

    /** Vida atual exata quando disponivel; senao a float, nunca negativa. */
    static BigDecimal vida(LivingEntity e) {
        // 0 for null; the float branch clamps at 0, the exact branch returns the service value as
        // it is.
        if (e == null) return BigDecimal.ZERO;
        return ChampionsExactHealthService.isExact(e)
                ? ChampionsExactHealthService.current(e)
                : BigDecimal.valueOf(Math.max(0f, e.m_21223_()));
    }

    /** Fracao parte/todo limitada a [0,1]; 0 se {@code todo} nao for positivo. */
    static double fracao(BigDecimal parte, BigDecimal todo) {
        // Divides with 8 decimals, HALF_EVEN: 30 of 120 gives 0.25, 150 of 120 is clamped to 1.0,
        // a negative part to 0.0.
        if (parte == null || todo == null || todo.signum() <= 0) return 0.0;
        return Math.max(0.0, Math.min(1.0,
                parte.divide(todo, 8, RoundingMode.HALF_EVEN).doubleValue()));
    }

    private static boolean critico(LivingEntity atk, LivingEntity alvo) {
        try {
            // A failed crit check counts as no crit, so crit triggers simply do not fire.
            return ChampionsCombatEffectsApi.critico(atk, alvo);
        } catch (RuntimeException e) {
            return false;
        }
    }

    private static void falha(String onde, RuntimeException e) {
        // Set.add returns false for a key already seen, so each hook and exception class pair logs
        // once with its stack trace until ServerStoppedEvent clears FALHAS.
        if (FALHAS.add(onde + e.getClass().getName()))
            LogUtils.getLogger().warn("[Artefatos] gancho {} falhou: {}", onde, e.toString(), e);
    }

    // =====================================================================
    // Camada causado+recebido: multiplica o dano pelo fator causado do
    // atacante e pelo fator recebido do alvo, depois consome o escudo.
    // Fontes que ignoram tudo passam sem tocar.
    // =====================================================================

    public static BigDecimal camada(LivingEntity atk, LivingEntity alvo, BigDecimal valor,
                                    DamageSource fonte, String habilidade) {
        // Null or non-positive amounts are returned unchanged, as is every amount while nobody has
        // combat state.
        if (RT.isEmpty() || valor == null || valor.signum() <= 0 || alvo == null) return valor;
        try {
            if (fonte != null) {
                if (fonte.m_269533_(DamageTypeTags.f_268738_)) return valor;
            }
            // A null attacker falls back to the source's causing entity when that is living.
            LivingEntity a = atk != null ? atk : fonte != null && fonte.m_7639_() instanceof LivingEntity le ? le : null;
            Rt ra = rt(a);
            Rt rv = rt(alvo);
            if (ra == null && rv == null) return valor;
            // PvP needs both sides to be ServerPlayers and selects the PvP caps and parameters.
            boolean pvp = a instanceof ServerPlayer && alvo instanceof ServerPlayer;
            long agora = agora();
            ArtefatosConfig.Limites lim = ArtefatosConfig.get().limites;

            double sai = 1.0;
            double entra = 1.0;
            // Dealt bonuses apply only against an opponent other than the attacker; the factor
            // passes through ArtefatosCalculo.teto with 1.0 and the mode's damage cap.
            if (ra != null && a != alvo && oponente(a, alvo))
                sai = ArtefatosCalculo.teto(fatorCausado(ra, a, alvo, fonte, pvp, agora), 1.0,
                        pvp ? lim.danoMaxPvp : lim.danoMaxPve);
            // Reduction applies for any attacker other than the target, opponent or not; damage
            // with no attacker gets no reduction but still meets the shield below.
            if (rv != null && a != null && a != alvo)
                entra = ArtefatosCalculo.piso(fatorRecebido(rv, alvo, pvp, agora),
                        pvp ? lim.reducaoMaxPvp : lim.reducaoMaxPve);

            BigDecimal v;
            double m = sai * entra;
            // An exact 1.0 skips the multiply and normalization and returns the input itself.
            // Example: sai 1.2 and entra 0.75 give 0.9, so 100 becomes 90.
            if (m == 1.0) {
                v = valor;
            } else {
                v = ExactNumericPolicy.normalizeComputedDecimal(valor.multiply(BigDecimal.valueOf(m)));
            }
            // escudo absorvente do alvo
            if (rv != null) v = escudo(rv, (ServerPlayer) alvo, v, agora);
            // Tracing records only when a factor or the shield changed something, keeping
            // untouched hits out of the trace.
            if (com.dragonminez.champions.combat.ChampionsDamageTrace.active(alvo)
                    && (m != 1.0 || v.compareTo(valor) != 0))
                    com.dragonminez.champions.combat.ChampionsDamageTrace.record(alvo, String.format(
                            java.util.Locale.ROOT,
                            "ARTEFATOS camada causado=%.4f recebido=%.4f pvp=%s entrada=%s saida=%s",
                            sai, entra, pvp, valor.toPlainString(), v.toPlainString()));
            return v;
        } catch (RuntimeException e) {
            falha("camada", e);
            // Any failure lets the hit through with the amount it arrived with.
            return valor;
        }
    }

    /** Fator multiplicativo do dano causado pelas ativas do atacante. */
    static double fatorCausado(Rt rt, LivingEntity atk, LivingEntity alvo, DamageSource fonte,
                               boolean pvp, long agora) {
        // Type bonuses and each active multiply, so they compound: danoKi 0.2 on a ki hit gives
        // 1.2, and two further 10% bonuses give 1.2 × 1.1 × 1.1 = 1.452.
        Golpe g = golpe(atk, fonte);
        double f = 1.0;
        if (g == Golpe.KI) f *= 1.0 + rt.danoKi;
        if (g == Golpe.CORPO) f *= 1.0 + rt.danoCorpo;
        for (Ativa a : rt.ativas.values()) {
            switch (a.tipo) {
                case "zenkai" -> {
                    // Zenkai scales with the attacker's own health fraction through
                    // ArtefatosCalculo.zenkai, and the surge window opened in aoReceber multiplies
                    // on top.
                    double fr = fracao(vida(atk), vidaMax(atk));
                    f *= 1.0 + ArtefatosCalculo.zenkai(fr,
                            a.v("vidaInicio", pvp), a.v("vidaFim", pvp), a.v("bonusMax", pvp));
                    if (a.janelaAte > agora) f *= 1.0 + a.valorJanela;
                }
                case "execucao" -> {
                    double fr = fracao(vida(alvo), vidaMax(alvo));
                    // Strictly below the threshold: limiar 0.2 with the target at 15% adds the
                    // bonus; the visual is throttled to one proc per 1500 ms per active.
                    if (fr < a.v("limiar", pvp)) {
                        f *= 1.0 + a.v("bonus", pvp);
                        if (agora - a.ultimoVisual > 1500 && atk instanceof ServerPlayer p) {
                            a.ultimoVisual = agora;
                            proc(p, alvo, a, (byte) 0, "");
                        }
                    }
                }
                case "aliado_proximo" -> {
                    // Reads the flag cached by the once-per-second tick; nearby allies are not
                    // searched here.
                    if (a.ligado) f *= 1.0 + a.v("bonus", pvp);
                }
                case "treino_mestre" -> {
                    // Boosts only KI hits while armarKi has armed it.
                    if (g == Golpe.KI && a.ativoAte > agora) f *= 1.0 + a.valorAtivo;
                }
                case "abate_frenesi", "esquiva_impulso" -> {
                    // Both share the window; esquiva_impulso's is closed by aoCausar after the
                    // first landed opponent hit, while abate_frenesi's lasts until it expires.
                    if (a.janelaAte > agora) f *= 1.0 + a.valorJanela;
                }
                case "analise_alvo" -> {
                    // Value is the target's last hit time set by aoCausar; camada runs before
                    // confirmado, so the first hit on a target finds no entry and gets no crit
                    // bonus.
                    Long t = a.alvos.get(alvo.m_20148_());
                    if (t != null && agora - t <= a.ms("janela", pvp)
                            && critico(atk, alvo)) f *= 1.0 + a.v("bonusCritico", pvp);
                }
                default -> { /* marca/escudo mexem na penetracao ou na entrada */ }
            }
        }
        return f;
    }

    /** Fator multiplicativo do dano recebido (o piso e' aplicado na camada). */
    static double fatorRecebido(Rt rt, LivingEntity alvo, boolean pvp, long agora) {
        // Negative reducao is ignored; reducao 0.1 with a linked ally reduction of 0.2 gives 0.9 ×
        // 0.8 = 0.72.
        double f = 1.0 - Math.max(0.0, rt.reducao);
        for (Ativa a : rt.ativas.values()) {
            if ("aliado_proximo".equals(a.tipo) && a.ligado)
                f *= 1.0 - a.v("reducao", pvp);
        }
        return f;
    }

    /** Escudo absorvente: consome o que cabe e devolve o dano restante. */
    private static BigDecimal escudo(Rt rt, ServerPlayer p, BigDecimal v, long agora) {
        // Shields are drained in active insertion order; an expired one is zeroed when met and
        // skipped.
        for (Ativa a : rt.ativas.values()) {
            if (!"escudo_critico".equals(a.tipo) || a.escudo.signum() <= 0) continue;
            if (a.escudoAte <= agora) {
                a.escudo = BigDecimal.ZERO;
                rt.sujo = true;
                continue;
            }
            // Example: shield 50 against 80 damage absorbs 50, leaves 30 damage, and the emptied
            // shield sends a phase 1 proc with "50".
            BigDecimal absorve = a.escudo.min(v);
            a.escudo = a.escudo.subtract(absorve);
            v = v.subtract(absorve);
            rt.sujo = true;
            if (a.escudo.signum() <= 0) {
                a.escudoAte = 0;
                proc(p, null, a, (byte) 1, absorve.toPlainString());
            }
            // Fully absorbed damage returns zero at once, leaving later shields untouched.
            if (v.signum() <= 0) return BigDecimal.ZERO;
        }
        return v;
    }

    // =====================================================================
    // Penetracao: marca no alvo e foco de carga.
    // =====================================================================

    public static double penetracao(LivingEntity atk, LivingEntity alvo, DamageSource fonte) {
        if (RT.isEmpty() || atk == null || alvo == null) return 0;
        try {
            Rt rt = rt(atk);
            // Penetration applies only against opponents.
            if (rt == null || !oponente(atk, alvo)) return 0;
            boolean pvp = atk instanceof ServerPlayer && alvo instanceof ServerPlayer;
            long agora = agora();
            double pen = 0;
            for (Ativa a : rt.ativas.values()) {
                // A mark adds penetration only while unexpired on this target; focus adds only to
                // KI hits while armed. Example: 0.3 + 0.25 = 0.55 with cap 0.5 returns 0.5.
                if ("marca_critico".equals(a.tipo)) {
                    Long ate = a.alvos.get(alvo.m_20148_());
                    if (ate != null && ate > agora) pen += a.v("penetracao", pvp);
                } else if ("foco_carga".equals(a.tipo) && a.ativoAte > agora
                        && golpe(atk, fonte) == Golpe.KI) {
                    pen += a.valorAtivo;
                }
            }
            ArtefatosConfig.Limites lim = ArtefatosConfig.get().limites;
            return Math.max(0, Math.min(pen, pvp ? lim.penetracaoMaxPvp : lim.penetracaoMaxPve));
        } catch (RuntimeException e) {
            falha("penetracao", e);
            return 0;
        }
    }

    /**
     * Only player attackers against non-player targets get the penetration effect; canceled events
     * are left alone.
     */
    @SubscribeEvent(priority = EventPriority.LOW)
    public static void antesDaMitigacao(ChampionsExactDamageEvent event) {
        if (RT.isEmpty() || event.isCanceled()) return;
        LivingEntity atk = event.attacker();
        LivingEntity alvo = event.target();
        if (!(atk instanceof ServerPlayer) || alvo == null || alvo instanceof Player) return;
        double pen = penetracao(atk, alvo, event.source());
        // The effect is applied with the value as text, duration argument 1 and the attacker id;
        // confirmado removes PEN_ID from non-player targets after the hit lands.
        if (pen <= 0) return;
        // penetracao aplicada no alvo ate a confirmacao do golpe
        ChampionsCombatEffectsApi.apply(alvo.m_20148_().toString(), PEN_ID,
                "penetration", Double.toString(pen), 1, atk.m_20148_().toString());
    }

    /** Variante sem a vida depois do golpe (calculada a partir da vida atual). */
    public static void confirmado(LivingEntity atk, LivingEntity alvo, BigDecimal dano,
                                  DamageSource fonte, BigDecimal vidaAntes, BigDecimal vidaMax) {
        // Passes null, so the target's current health stands in for the health after the hit.
        confirmado(atk, alvo, dano, fonte, vidaAntes, vidaMax, null);
    }

    /**
     * Dano que o alvo realmente recebeu. {@code vidaDepois} null usa a vida
     * atual do alvo.
     */
    static void confirmado(LivingEntity atk, LivingEntity alvo, BigDecimal dano, DamageSource fonte,
                           BigDecimal vidaAntes, BigDecimal vidaMax, BigDecimal vidaDepois) {
        // Non-positive damage, such as a hit fully absorbed by a shield, fires no triggers.
        if (RT.isEmpty() || alvo == null || dano == null || dano.signum() <= 0) return;
        try {
            LivingEntity a = atk != null ? atk
                    : fonte != null && fonte.m_7639_() instanceof LivingEntity le ? le : null;
            Rt ra = rt(a);
            Rt rv = rt(alvo);
            if (ra == null && rv == null) return;
            long agora = agora();
            boolean pvp = a instanceof ServerPlayer && alvo instanceof ServerPlayer;
            // An opponent hit between two players refreshes the PvP window on both sides with the
            // same end.
            boolean deOponente = a != null && a != alvo && oponente(a, alvo);
            if (pvp && deOponente) {
                // janelaPvp is in seconds: 15 gives now + 15000.
                long ate = agora + ArtefatosConfig.get().limites.janelaPvp * 1000L;
                if (ra != null) ra.pvpAte = ate;
                if (rv != null) rv.pvpAte = ate;
            }
            // penetracao aplicada antes da mitigacao sai apos o golpe
            if (!(alvo instanceof Player)) ChampionsCombatEffectsApi.remove(alvo.m_20148_().toString(), PEN_ID);
            // Dealt triggers need an opponent; received triggers run for any source, with
            // deOponente passed on to gate the types that need it.
            if (ra != null && deOponente) aoCausar(ra, (ServerPlayer) a, alvo, fonte, pvp, agora);
            if (rv != null) aoReceber(rv, (ServerPlayer) alvo, a, dano, fonte, vidaAntes, vidaMax, vidaDepois, pvp, deOponente, agora);
        } catch (RuntimeException e) {
            falha("commit", e);
        }
    }

    private static void aoCausar(Rt rt, ServerPlayer p, LivingEntity alvo, DamageSource fonte,
                                 boolean pvp, long agora) {
        Golpe g = golpe(p, fonte);
        for (Ativa a : rt.ativas.values()) {
            switch (a.tipo) {
                case "marca_critico" -> {
                    Long ate = a.alvos.get(alvo.m_20148_());
                    // A hit on a marked target consumes the mark (phase 1), after that hit already
                    // got penetration before mitigation; otherwise a ready crit places a new mark
                    // for duracao.
                    if (ate != null && ate > agora) {
                        a.alvos.remove(alvo.m_20148_());
                        rt.sujo = true;
                        proc(p, alvo, a, (byte) 1, "");
                    } else if (critico(p, alvo) && a.pronta(agora)) {
                        // Expired marks are dropped before adding, and at most 16 targets are
                        // kept.
                        podar(a.alvos, agora);
                        a.alvos.put(alvo.m_20148_(), agora + a.ms("duracao", pvp));
                        recarga(p, a, a.ms("recarga", pvp));
                        proc(p, alvo, a, (byte) 0, "");
                    }
                }
                case "esquiva_impulso" -> {
                    // The first landed opponent hit after a dodge closes the window, so the dodge
                    // bonus covers that single hit.
                    if (a.janelaAte > agora) {
                        a.janelaAte = 0;
                        rt.sujo = true;
                        proc(p, alvo, a, (byte) 1, "");
                    }
                }
                case "analise_alvo" -> {
                    // Read before pruning; podar with now - janela drops targets not hit within
                    // the window. With janela 5000, a previous hit 6000 ms ago procs again, one
                    // 2000 ms ago only extends ativoAte.
                    Long antes = a.alvos.get(alvo.m_20148_());
                    podar(a.alvos, agora - a.ms("janela", pvp));
                    a.alvos.put(alvo.m_20148_(), agora);
                    if (antes == null || agora - antes > a.ms("janela", pvp)) {
                        a.ativoAte = agora + a.ms("janela", pvp);
                        rt.sujo = true;
                        proc(p, alvo, a, (byte) 0, "");
                    } else a.ativoAte = agora + a.ms("janela", pvp);
                }
                default -> { /* resto reage ao recebido */ }
            }
        }
        // treino do mestre ativo: proc visual a cada golpe de ki (throttle)
        if (g == Golpe.KI) {
            for (Ativa a : rt.ativas.values()) {
                if ("treino_mestre".equals(a.tipo) && a.ativoAte > agora && a.valorAtivo > 0
                        && agora - a.ultimoVisual > 800) {
                    a.ultimoVisual = agora;
                    proc(p, alvo, a, (byte) 1, "");
                }
            }
        }
    }

    private static void aoReceber(Rt rt, ServerPlayer p, LivingEntity atk, BigDecimal dano,
                                  DamageSource fonte, BigDecimal vidaAntes, BigDecimal vidaMax,
                                  BigDecimal vidaDepois, boolean pvp, boolean deOponente, long agora) {
        if (!p.m_6084_()) return;
        // A missing or non-positive maximum falls back to the player's live maximum, so antes and
        // depois are fractions of the same value.
        BigDecimal max = vidaMax != null && vidaMax.signum() > 0 ? vidaMax : vidaMax(p);
        double antes = fracao(vidaAntes, max);
        // vida depois do golpe quando informada; senao a vida atual
        double depois = fracao(vidaDepois != null ? vidaDepois : vida(p), max);
        StatsData d = StatsProvider.get(StatsCapability.INSTANCE, p).orElse(null);
        for (Ativa a : rt.ativas.values()) {
            switch (a.tipo) {
                case "zenkai" -> {
                    double limiar = a.v("quaseMorte", pvp);
                    // Fires only on crossing the threshold downward while alive: with limiar 0.3,
                    // going from 0.4 to 0.2 fires, going from 0.25 to 0.2 does not.
                    if (antes >= limiar && depois < limiar && depois > 0 && a.pronta(agora)) {
                        a.janelaAte = agora + a.ms("duracaoSurto", pvp);
                        a.valorJanela = a.v("surto", pvp);
                        recarga(p, a, a.ms("recarga", pvp));
                        proc(p, atk, a, (byte) 0, "");
                    }
                }
                case "treino_mestre" -> {
                    // Refunds fractions of the maxima: ki 0.1 with max energy 2000 adds 200
                    // energy.
                    if (deOponente && a.pronta(agora) && d != null) {
                        BigDecimal ki = d.getMaxEnergyExact().multiply(BigDecimal.valueOf(a.v("ki", pvp)));
                        BigDecimal vigor = d.getMaxStaminaExact().multiply(BigDecimal.valueOf(a.v("vigor", pvp)));
                        d.getResources().addEnergyExact(
                                com.dragonminez.common.numeric.ExactNumericPolicy.normalizeComputedDecimal(ki));
                        d.getResources().addStaminaExact(
                                com.dragonminez.common.numeric.ExactNumericPolicy.normalizeComputedDecimal(vigor));
                        // Opens the window that armarKi turns into an active ki bonus on the next
                        // ki fire.
                        a.janelaAte = agora + a.ms("janela", pvp);
                        a.valorJanela = a.v("bonusKi", pvp);
                        recarga(p, a, a.ms("recarga", pvp));
                        proc(p, atk, a, (byte) 0, "");
                    }
                }
                case "abate_frenesi" -> { /* cura no abate: tratado na morte */ }
                case "absorcao_ki" -> {
                    if (deOponente && d != null && golpe(atk, fonte) == Golpe.KI) {
                        // Example: conversao 0.5 with 20 damage of 100 max gives 0.1, capped by
                        // tetoGolpe 0.05 to 0.05 of max energy.
                        double fr = Math.min(a.v("tetoGolpe", pvp), a.v("conversao", pvp) * fracao(dano, max));
                        // Continues the for loop, moving to the next active.
                        if (fr <= 0) continue;
                        BigDecimal ki = com.dragonminez.common.numeric.ExactNumericPolicy
                                .normalizeComputedDecimal(d.getMaxEnergyExact().multiply(BigDecimal.valueOf(fr)));
                        d.getResources().addEnergyExact(ki);
                        if (agora - a.ultimoVisual > 1000) {
                            a.ultimoVisual = agora;
                            proc(p, atk, a, (byte) 0, ki.toPlainString());
                        }
                    }
                }
                case "cura_emergencia" -> {
                    // Needs health under the threshold, not a crossing, so it fires on any such
                    // hit while ready; the cooldown starts only when the heal succeeds.
                    if (depois > 0 && depois < a.v("limiar", pvp) && a.pronta(agora)) {
                        BigDecimal cura = com.dragonminez.common.numeric.ExactNumericPolicy
                                .normalizeComputedDecimal(max.multiply(BigDecimal.valueOf(a.v("cura", pvp))));
                        if (curar(p, cura)) {
                            recarga(p, a, a.ms("recarga", pvp));
                            proc(p, atk, a, (byte) 0, cura.toPlainString());
                        }
                    }
                }
                case "escudo_critico" -> {
                    double limiar = a.v("limiar", pvp);
                    // Same crossing rule as zenkai; a new shield replaces any remaining amount
                    // instead of adding to it.
                    if (antes >= limiar && depois < limiar && depois > 0 && a.pronta(agora)) {
                        a.escudo = com.dragonminez.common.numeric.ExactNumericPolicy
                                .normalizeComputedDecimal(max.multiply(BigDecimal.valueOf(a.v("escudo", pvp))));
                        a.escudoAte = agora + a.ms("duracao", pvp);
                        recarga(p, a, a.ms("recarga", pvp));
                        proc(p, atk, a, (byte) 0, a.escudo.toPlainString());
                    }
                }
                default -> { /* resto so afeta o causado */ }
            }
        }
    }

    /** Cura pela vida exata quando gerenciada; senao pela cura vanilla. */
    static boolean curar(LivingEntity e, BigDecimal q) {
        // Managed exact health returns the service's result; otherwise the float heal runs and
        // counts as success.
        if (e == null || !e.m_6084_() || q == null || q.signum() <= 0) return false;
        if (ChampionsExactHealthService.isManaged(e)) return ChampionsExactHealthService.heal(e, q);
        e.m_5634_(q.floatValue());
        return true;
    }

    private static void podar(java.util.Map<UUID, Long> m, long limite) {
        // Drops entries whose time is below the limit, then trims to 16 by iteration order; put on
        // an existing key keeps its position, so the earliest-inserted targets go first.
        m.values().removeIf(t -> t < limite);
        if (m.size() > 16) {
            java.util.Iterator<UUID> it = m.keySet().iterator();
            while (m.size() > 16 && it.hasNext()) {
                it.next();
                it.remove();
            }
        }
    }

    /** Inicia a recarga da ativa e grava na conta quando positiva. */
    private static void recarga(ServerPlayer p, Ativa a, long ms) {
        long agora = agora();
        // Negative durations count as 0: 30000 gives recargaAte now + 30000 and a total of 30000
        // for the client; only positive durations are stored in the account.
        a.recargaAte = agora + Math.max(0, ms);
        a.recargaTotal = Math.max(0, ms);
        Rt rt = RT.get(p.m_20148_());
        if (rt != null) rt.sujo = true;
        if (ms > 0) ArtefatosServico.gravarRecarga(p, a.conjunto, a.recargaAte);
    }

    /** Caminho de dano float para alvos sem vida exata. */
    @SubscribeEvent(priority = EventPriority.LOW)
    public static void legacy(LivingDamageEvent event) {
        if (RT.isEmpty() || event.isCanceled()) return;
        LivingEntity alvo = event.getEntity();
        // Targets with exact health return here, so this path handles only float-health entities.
        if (alvo.m_9236_().m_5776_() || ChampionsExactHealthService.isExact(alvo)) return;
        float bruto = event.getAmount();
        if (!Float.isFinite(bruto) || bruto <= 0f) return;
        try {
            DamageSource fonte = event.getSource();
            LivingEntity atk = fonte.m_7639_() instanceof LivingEntity le ? le : null;
            if (rt(atk) == null && rt(alvo) == null) return;
            // Health is read before the amount is applied; vidaDepois becomes antes minus the
            // final amount floored at 0: 20 and 8 give 12, 20 and 25 give 0.
            BigDecimal antes = BigDecimal.valueOf(Math.max(0f, alvo.m_21223_()));
            BigDecimal max = BigDecimal.valueOf(Math.max(1f, alvo.m_21233_()));
            BigDecimal v = camada(atk, alvo, BigDecimal.valueOf(bruto), fonte, null);
            float novo = v.floatValue();
            // The amount is rewritten only when camada changed it, and never below 0.
            if (novo != bruto) event.setAmount(Math.max(0f, novo));
            // A hit fully absorbed by a shield fires no triggers.
            if (novo <= 0f) return;
            confirmado(atk, alvo, v, fonte, antes, max, antes.subtract(v).max(BigDecimal.ZERO));
        } catch (RuntimeException e) {
            falha("legacy", e);
        }
    }

    /** Multiplicador do custo de ki (nunca abaixo de 0.1). */
    public static double fatorCustoKi(Player p) {
        if (RT.isEmpty() || !(p instanceof ServerPlayer)) return 1.0;
        Rt rt = RT.get(p.m_20148_());
        if (rt == null) return 1.0;
        double f = 1.0;
        // Reductions compound: 0.3 and 0.2 give 0.7 × 0.8 = 0.56; the result never drops below
        // 0.1.
        for (Ativa a : rt.ativas.values())
            if ("absorcao_ki".equals(a.tipo)) f *= 1.0 - a.v("reducaoCusto", pvp(rt));
        return Math.max(0.1, f);
    }

    // =====================================================================
    // Reacao ao golpe e empurrao.
    // =====================================================================

    /** Sorte: chance de anular a reacao media/pesada; devolve -1 quando anula. */
    public static int reacao(LivingEntity vitima, LivingEntity atk, int forca,
                             int leve, int media, int pesada) {
        // so reacoes media e pesada sao afetadas
        if (RT.isEmpty() || forca < 0 || (forca != media && forca != pesada)) return forca;
        // Only a state owner can roll, and the mode follows whether the attacker is a player.
        try {
            Rt rt = rt(vitima);
            if (rt == null) return forca;
            long agora = agora();
            boolean pvp = atk instanceof ServerPlayer;
            // The first ready sorte active whose roll passes wins: chance 0.25 succeeds when
            // nextDouble is below 0.25.
            for (Ativa a : rt.ativas.values()) {
                if ("sorte".equals(a.tipo) && a.pronta(agora)
                        && RNG.nextDouble() < a.v("chance", pvp)) {
                    recarga((ServerPlayer) vitima, a, a.ms("recarga", pvp));
                    // reduz o deslocamento atual da vitima
                    vitima.m_20256_(vitima.m_20184_().m_82490_(0.15));
                    vitima.f_19864_ = true;
                    proc(((ServerPlayer) vitima), atk, a, (byte) 0, "");
                    return -1;
                }
            }
            return forca;
        } catch (RuntimeException e) {
            falha("reacao", e);
            return forca;
        }
    }

    /** Peso firme: reduz o empurrao recebido. */
    public static Vec3 empurrao(LivingEntity alvo, Vec3 v) {
        if (RT.isEmpty() || v == null) return v;
        Rt rt = rt(alvo);
        if (rt == null) return v;
        double f = 1.0;
        for (Ativa a : rt.ativas.values())
            if ("peso_firme".equals(a.tipo)) f *= 1.0 - a.v("empurrao", pvp(rt));
        // Reductions compound, with a floor at 10%: empurrao 0.3 keeps 70% of the push, two of 0.6
        // would give 0.16.
        return f >= 1.0 ? v : v.m_82490_(Math.max(0.1, f)); // nunca abaixo de 10%
    }

    /** Peso firme: divisor da postura perdida pelo alvo. */
    public static double fatorPostura(LivingEntity atk, LivingEntity alvo) {
        if (RT.isEmpty()) return 1.0;
        Rt rt = rt(alvo);
        if (rt == null) return 1.0;
        boolean pvp = atk instanceof ServerPlayer;
        double f = 1.0;
        for (Ativa a : rt.ativas.values())
            if ("peso_firme".equals(a.tipo)) f /= 1.0 + a.v("postura", pvp);
        return f;
    }

    // =====================================================================
    // Esquiva impulsiva: defesa bem-sucedida da velocidade e abre a janela
    // de bonus para o proximo golpe.
    // =====================================================================

    public static void defesa(ServerPlayer p, LivingEntity atk) {
        if (RT.isEmpty() || p == null) return;
        try {
            Rt rt = RT.get(p.m_20148_());
            if (rt == null) return;
            long agora = agora();
            // PvP parameters also apply while the PvP window is open, even when the attacker is
            // not a player.
            boolean pvp = atk instanceof ServerPlayer || pvp(rt); // janela PvP aberta tambem conta
            for (Ativa a : rt.ativas.values()) {
                // Every ready esquiva active fires; speed lasts whole seconds, at least one:
                // duracaoVelocidade 2.5 gives 3.
                if ("esquiva_impulso".equals(a.tipo) && a.pronta(agora)) {
                    int seg = (int) Math.max(1, Math.ceil(a.v("duracaoVelocidade", pvp)));
                    ChampionsCombatEffectsApi.apply(p.m_20148_().toString(), "artefatos:" + a.conjunto,
                            "speed", Double.toString(1.0 + a.v("velocidade", pvp)), seg, "");
                    // Arms the bonus that fatorCausado applies and aoCausar closes after the next
                    // landed hit.
                    a.janelaAte = agora + a.ms("janela", pvp);
                    a.valorJanela = a.v("bonus", pvp);
                    recarga(p, a, a.ms("recarga", pvp));
                    proc(p, atk, a, (byte) 0, "");
                }
            }
        } catch (RuntimeException e) {
            falha("defesa", e);
        }
    }

    // =====================================================================
    // Eventos DMZ.
    // =====================================================================

    /** Foco de carga: acumula foco enquanto o jogador carrega ki. */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void cargaKi(DMZEvent.KiChargeEvent event) {
        // LOWEST priority so a cancel by any earlier listener stops the charge.
        if (RT.isEmpty() || event.isCanceled() || !(event.getPlayer() instanceof ServerPlayer p)) return;
        Rt rt = RT.get(p.m_20148_());
        if (rt == null) return;
        long agora = agora();
        for (Ativa a : rt.ativas.values()) {
            if (!"foco_carga".equals(a.tipo)) continue;
            double antes = a.foco;
            a.foco = ArtefatosCalculo.foco(a.foco, a.focoUltimo, agora,
                    a.ms("tempoCarga", pvp(rt)), a.ms("duracao", pvp(rt)));
            a.focoUltimo = agora;
            // Syncs only when the tenths digit changes: 0.43 to 0.47 does not mark dirty, 0.47 to
            // 0.51 does.
            if ((int) (antes * 10) != (int) (a.foco * 10)) rt.sujo = true;
        }
    }

    /** Marca o inicio da carga de uma tecnica de ki. */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void cargaTecnica(DMZEvent.KiAttackCastEvent event) {
        if (RT.isEmpty() || !(event.getPlayer() instanceof ServerPlayer p)) return;
        Rt rt = RT.get(p.m_20148_());
        if (rt == null) return;
        // Each cast overwrites the start time; only foco_carga actives record it.
        for (Ativa a : rt.ativas.values())
            if ("foco_carga".equals(a.tipo)) a.cargaTecnicaInicio = agora();
    }

    /** Disparo de ki: consome o foco e a janela do treino do mestre. */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void disparoKi(DMZEvent.KiAttackFireEvent event) {
        if (RT.isEmpty() || !(event.getPlayer() instanceof ServerPlayer p)) return;
        // Delegates so other code in the package can arm the same bonuses without the event.
        armarKi(p);
    }

    /**
     * Arma os bonus do disparo de ki: a janela do treino do mestre vira bonus
     * ativo e o foco acumulado vira penetracao, ambos por {@link #JANELA_KI_MS}.
     */
    static void armarKi(ServerPlayer p) {
        Rt rt = RT.get(p.m_20148_());
        if (rt == null) return;
        long agora = agora();
        boolean pvp = pvp(rt);
        for (Ativa a : rt.ativas.values()) {
            // Converts an open treino window into a JANELA_KI_MS ki bonus and closes the window.
            if ("treino_mestre".equals(a.tipo) && a.janelaAte > agora) {
                a.ativoAte = agora + JANELA_KI_MS;
                a.valorAtivo = a.valorJanela;
                a.janelaAte = 0;
                rt.sujo = true;
            } else if ("foco_carga".equals(a.tipo)) {
                // Example: current focus 0.2, cast 1500 ms ago and tempoCarga 3000 give 0.2 + 0.5
                // = 0.7; a cast older than 30 s adds nothing.
                double foco = ArtefatosCalculo.focoAgora(a.foco, a.focoUltimo, agora,
                        a.ms("duracao", pvp));
                if (a.cargaTecnicaInicio > 0 && agora - a.cargaTecnicaInicio < 30000)
                    foco = Math.min(1.0, foco + (double) (agora - a.cargaTecnicaInicio)
                            / Math.max(1, a.ms("tempoCarga", pvp)));
                // Focus and cast time reset even when the result is too small to arm.
                a.cargaTecnicaInicio = 0;
                a.foco = 0;
                if (foco <= 0.01) continue;
                a.ativoAte = agora + JANELA_KI_MS;
                // Penetration scales with focus: penetracaoMax 0.4 at focus 0.7 gives 0.28 for
                // 3000 ms.
                a.valorAtivo = a.v("penetracaoMax", pvp) * foco;
                rt.sujo = true;
                // The rounded percent becomes a double string, so focus 0.7 sends "70.0".
                proc(p, null, a, (byte) 0, Double.toString(Math.round(foco * 100.0)));
            }
        }
    }

    /** Abate de frenesi: cura e abre janela de bonus ao abater um oponente. */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void morte(LivingDeathEvent event) {
        if (RT.isEmpty() || event.isCanceled()) return;
        LivingEntity vitima = event.getEntity();
        if (vitima.m_9236_().m_5776_()) return;
        // The killer must be a ServerPlayer other than the victim.
        if (!(event.getSource().m_7639_() instanceof ServerPlayer p) || p == vitima) return;
        Rt rt = RT.get(p.m_20148_());
        if (rt == null) return;
        // evento repetido da mesma vitima no mesmo tick (ver MORTES)
        long tick = vitima.m_9236_().m_46467_();
        // put returns the previous tick, so a second death event in the same game tick for the
        // same victim stops here.
        Long ja = MORTES.put(vitima.m_20148_(), tick);
        if (ja != null && ja == tick) return; // mesmo ato de morte, segunda chamada
        // The map is cleared wholesale past 512 victims, which also forgets the entry just stored.
        if (MORTES.size() > 512) MORTES.clear(); // teto contra acumulo de vitimas
        try {
            if (!oponente(p, vitima)) return;
            long agora = agora();
            // Mode follows whether the victim is a player.
            boolean pvp = vitima instanceof ServerPlayer;
            for (Ativa a : rt.ativas.values()) {
                // Each ready abate_frenesi heals a fraction of the killer's own max health: 0.1 of
                // 500 gives 50, then opens the surge window.
                if ("abate_frenesi".equals(a.tipo) && a.pronta(agora)) {
                    BigDecimal cura = com.dragonminez.common.numeric.ExactNumericPolicy
                            .normalizeComputedDecimal(vidaMax(p).multiply(BigDecimal.valueOf(a.v("cura", pvp))));
                    curar(p, cura);
                    a.janelaAte = agora + a.ms("duracao", pvp);
                    a.valorJanela = a.v("surto", pvp);
                    recarga(p, a, a.ms("recarga", pvp));
                    proc(p, vitima, a, (byte) 0, cura.toPlainString());
                }
            }
        } catch (RuntimeException e) {
            falha("morte", e);
        }
    }

    /** Regen DMZ multiplicada pelo bonus dos conjuntos. */
    @SubscribeEvent(priority = EventPriority.LOW)
    public static void regenVida(DMZEvent.HealthRegenEvent event) { regen(event, 0); }

    @SubscribeEvent(priority = EventPriority.LOW)
    public static void regenKi(DMZEvent.EnergyRegenEvent event) { regen(event, 1); }

    @SubscribeEvent(priority = EventPriority.LOW)
    public static void regenVigor(DMZEvent.StaminaRegenEvent event) { regen(event, 2); }

    /**
     * One handler for the three regen events; qual picks the bonus: 0 health, 1 ki, anything else
     * stamina.
     */
    private static void regen(DMZEvent.ResourceRegenEvent event, int qual) {
        if (RT.isEmpty() || event.isCanceled() || !(event.getPlayer() instanceof ServerPlayer p)) return;
        Rt rt = RT.get(p.m_20148_());
        if (rt == null) return;
        double b = qual == 0 ? rt.regenVida : qual == 1 ? rt.regenKi : rt.regenVigor;
        if (b == 0 || event.getAmount() <= 0) return;
        // Example: bonus 0.25 turns 4 into 5; a bonus of -1.5 gives multiplier 0, never a negative
        // amount.
        event.setAmount(event.getAmount() * Math.max(0, 1.0 + b)); // multiplicador nunca negativo
    }

    // =====================================================================
    // Tick: aliado perto, expiracao do escudo e sync.
    // =====================================================================

    @SubscribeEvent
    public static void tick(TickEvent.ServerTickEvent event) {
        // END phase only, so all changes from this tick go out in one sync.
        if (event.phase != TickEvent.Phase.END || RT.isEmpty()) return;
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        if (server == null) return;
        long agora = agora();
        // Ally checks and shield expiry run every 20th server tick.
        boolean segundo = server.m_129921_() % 20 == 0;
        java.util.List<UUID> fora = new java.util.ArrayList<>();
        for (Rt rt : RT.values()) {
            ServerPlayer p = server.m_6846_().m_11259_(rt.id);
            // Offline ids are collected and removed after the loop, since removing from RT while
            // iterating its values would throw.
            if (p == null) { // offline: descarta o estado
                fora.add(rt.id);
                continue;
            }
            if (segundo) {
                for (Ativa a : rt.ativas.values()) {
                    if ("aliado_proximo".equals(a.tipo)) {
                        boolean perto = aliadoPerto(p, rt, a);
                        if (perto != a.ligado) {
                            a.ligado = perto;
                            rt.sujo = true;
                            // Phase 0 when an ally comes into range, 2 when the last one leaves.
                            proc(p, null, a, perto ? (byte) 0 : (byte) 2, "");
                        }
                    }
                    // Expired shields are zeroed here even when the player takes no further hits.
                    if (a.escudoAte > 0 && a.escudoAte <= agora) { a.escudoAte = 0; a.escudo = BigDecimal.ZERO; rt.sujo = true; }
                }
            }
            if (rt.sujo) {
                rt.sujo = false;
                // The flag is cleared before sending, so marks made later start the next sync.
                NetworkHandler.sendToPlayer(new ArtefatosRuntimeS2C(runtime(rt, agora)), p);
            }
        }
        for (UUID u : fora) RT.remove(u);
    }

    /**
     * Aliado dentro do raio: membro da party na mesma dimensao ou, se o conjunto
     * conta cla, jogador do mesmo cla no mesmo nivel.
     */
    private static boolean aliadoPerto(ServerPlayer p, Rt rt, Ativa a) {
        // A radius of 0 or less disables the search; distances are compared squared to avoid
        // square roots.
        if (!p.m_6084_()) return false;
        boolean pvp = pvp(rt);
        double raio = a.v("raio", pvp);
        if (raio <= 0) return false;
        double r2 = raio * raio;
        // party: todo membro conta como aliado
        try {
            // Any party member other than the player within the radius counts; a failure in the
            // party lookup falls through to the clan check.
            for (ServerPlayer m : PartyManager.getAllPartyMembers(p))
                if (m != p && m.m_6084_() && m.m_9236_() == p.m_9236_() && m.m_20280_(p) <= r2) return true;
        } catch (RuntimeException ignorado) { /* party indisponivel */ }
        // cla so conta se o conjunto pedir
        if (a.v("contaCla", pvp) == 0.0) return false;
        // Clan allies count only when contaCla is non-zero.
        UUID cla = cla(p, rt);
        if (cla == null) return false;
        // Searches the players of the player's own level.
        for (ServerPlayer m : p.m_284548_().m_6907_()) {
            if (m == p || !m.m_6084_() || m.m_20280_(p) > r2) continue;
            Rt outro = RT.get(m.m_20148_());
            // A nearby player with combat state uses its cached clan; others are looked up
            // directly each time.
            if (cla.equals(outro != null ? cla(m, outro) : claDireto(m.m_20148_()))) return true;
        }
        return false;
    }

    private static UUID cla(ServerPlayer p, Rt rt) {
        long agora = agora();
        // The first call always refreshes because claChecado starts at 0; later calls reuse the
        // value for 10 seconds.
        if (agora - rt.claChecado > 10000) {
            rt.cla = claDireto(p.m_20148_());
            rt.claChecado = agora;
        }
        return rt.cla;
    }

    /**
     * Cla do jogador pela API de clas. Sem a API instalada (LinkageError) ou em
     * falha, devolve null.
     */
    private static UUID claDireto(UUID jogador) {
        try {
            // LinkageError is caught too, so this also yields null when the clan API classes
            // cannot be loaded.
            return com.dbchampions.core.api.ChampionsClanApi.clanIdOfPlayer(jogador);
        } catch (RuntimeException | LinkageError semCore) {
            return null;
        }
    }

    // =====================================================================
    // Snapshot e procs.
    // =====================================================================

    static java.util.List<ArtefatosRuntimeS2C.Entrada> runtime(Rt rt, long agora) {
        java.util.List<ArtefatosRuntimeS2C.Entrada> l = new java.util.ArrayList<>();
        boolean pvp = pvp(rt);
        for (Ativa a : rt.ativas.values()) {
            // cargas and max drive a counter on the client, ativo the remaining active time in ms.
            int cargas = 0, max = 0;
            long ativo = 0;
            switch (a.tipo) {
                case "foco_carga" -> {
                    // Focus as a percent of 100, using the derived current value rather than the
                    // stored one.
                    cargas = (int) Math.round(ArtefatosCalculo.focoAgora(a.foco, a.focoUltimo, agora,
                            a.ms("duracao", pvp)) * 100);
                    max = 100;
                    ativo = Math.max(0, a.ativoAte - agora);
                }
                case "treino_mestre" -> ativo = Math.max(0, Math.max(a.janelaAte, a.ativoAte) - agora);
                case "analise_alvo" -> {
                    cargas = a.alvos.size();
                    ativo = Math.max(0, a.ativoAte - agora);
                }
                case "marca_critico" -> {
                    // Counts unexpired marks and shows the time until the latest mark ends.
                    long m = 0;
                    for (long t : a.alvos.values()) m = Math.max(m, t);
                    cargas = (int) a.alvos.values().stream().filter(t -> t > agora).count();
                    ativo = Math.max(0, m - agora);
                }
                case "escudo_critico" -> ativo = a.escudo.signum() > 0 ? Math.max(0, a.escudoAte - agora) : 0;
                // A fixed 3,600,000 ms while linked.
                case "aliado_proximo" -> ativo = a.ligado ? 3_600_000 : 0;
                default -> ativo = Math.max(0, a.janelaAte - agora);
            }
            // Times are clamped into int range, and remaining cooldown never goes negative.
            l.add(new ArtefatosRuntimeS2C.Entrada(a.conjunto, a.tipo,
                    (int) Math.max(0, Math.min(Integer.MAX_VALUE, a.recargaAte - agora)),
                    (int) Math.min(Integer.MAX_VALUE, a.recargaTotal),
                    cargas, max, (int) Math.min(Integer.MAX_VALUE, ativo), pvp));
        }
        return l;
    }

    /**
     * Manda o proc ao dono e a quem o acompanha, e ao alvo jogador.
     * {@code alvo} null = mudanca de estado so do proprio dono
     * (escudo, foco carregado, aliado perto).
     */
    static void proc(ServerPlayer dono, LivingEntity alvo, Ativa a, byte fase, String valor) {
        try {
            Rt rt = RT.get(dono.m_20148_());
            // Every proc marks the owner dirty, so the next tick syncs the new state.
            if (rt != null) rt.sujo = true;
            ArtefatosProcS2C m = new ArtefatosProcS2C(dono.m_19879_(),
                    alvo == null ? -1 : alvo.m_19879_(), a.conjunto, a.tipo, fase,
                    valor == null ? "" : valor, a.cor);
            // The target player also gets the message directly when it is not the owner.
            NetworkHandler.sendToTrackingEntityAndSelf(m, dono);
            if (alvo instanceof ServerPlayer pa && pa != dono && !pa.m_9232_())
                NetworkHandler.sendToPlayer(m, pa);
            // evento de API para integracao de addons
            MinecraftForge.EVENT_BUS.post(new ArtefatosProcEvent(dono, alvo, a.conjunto, a.tipo, fase,
                    valor == null ? "" : valor));
            if (com.dragonminez.champions.combat.ChampionsDamageTrace.active(dono))
                com.dragonminez.champions.combat.ChampionsDamageTrace.record(dono, "ARTEFATOS proc conjunto="
                        + a.conjunto + " tipo=" + a.tipo + " fase=" + fase + " valor=" + valor);
            // Last step; a failure in any step of this method only logs through falha.
            ArtefatosServico.notificarProc(dono, a.conjunto, a.tipo, fase, valor);
        } catch (RuntimeException e) {
            // falha no proc nunca atravessa o hook de combate
            falha("proc", e);
        }
    }

    @SubscribeEvent
    public static void parou(ServerStoppedEvent event) {
        // Static state outlives a server run in the same process, so it is cleared for the next
        // start.
        RT.clear();
        MORTES.clear();
        FALHAS.clear();
    }

    /** Texto de diagnostico do estado de combate do jogador. */
    static String descrever(UUID id) {
        Rt rt = RT.get(id);
        // Returned when the player has no combat state.
        if (rt == null) return "sem runtime (nada de combate nos artefatos)";
        StringBuilder b = new StringBuilder();
        long agora = agora();
        b.append(String.format(java.util.Locale.ROOT,
                "danoKi=%.3f danoCorpo=%.3f reducao=%.3f regen(vida/ki/vigor)=%.2f/%.2f/%.2f pvp=%s",
                rt.danoKi, rt.danoCorpo, rt.reducao, rt.regenVida, rt.regenKi, rt.regenVigor, pvp(rt)));
        for (Ativa a : rt.ativas.values()) {
            b.append(" | ").append(a.conjunto).append('(').append(a.tipo).append(") cd=")
                    .append(Math.max(0, a.recargaAte - agora)).append("ms janela=")
                    .append(Math.max(0, a.janelaAte - agora)).append("ms ativo=")
                    .append(Math.max(0, a.ativoAte - agora)).append("ms alvos=").append(a.alvos.size())
                    .append(" foco=").append(String.format(java.util.Locale.ROOT, "%.2f", a.foco))
                    .append(" escudo=").append(a.escudo.toPlainString()).append(" ligado=").append(a.ligado);
        }
        return b.toString();
    }

    /** Zera as recargas em memoria do jogador. */
    static void zerarRecargas(UUID id) {
        Rt rt = RT.get(id);
        if (rt == null) return;
        for (Ativa a : rt.ativas.values()) {
            // Clears in-memory cooldowns only; the account keeps its stored end, and the next
            // reconstruir takes the larger value again.
            a.recargaAte = 0;
            a.recargaTotal = 0;
        }
        rt.sujo = true;
    }
}

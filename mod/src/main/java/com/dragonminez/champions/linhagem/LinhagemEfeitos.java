package com.dragonminez.champions.linhagem;

import com.dragonminez.champions.combat.ChampionsCombatService;
import com.dragonminez.champions.fight.reactions.HitReactions;
import com.dragonminez.champions.npc.ChampionsHybridNpcService;
import com.dragonminez.common.numeric.ChampionsExactHealthService;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;
import com.dragonminez.server.events.players.TickHandler;

import java.math.BigDecimal;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

/**
 * Efeitos reais da Árvore das Raças: cura, recursos, guarda, recargas e poder de luta, pelos pontos canônicos do jogo.
 */
public final class LinhagemEfeitos {

    /** Espaço dos efeitos da linhagem. */
    public static final String ESPACO = "racial";

    /** Prefixo da chave de recarga de um nó nos cooldowns; a chave não carrega o id do caster. */
    public static final String PREFIXO = "ChampionsRacial_";

    /** Sufixo das chaves de recarga das ativas. */
    public static final String ATIVA = "Active";

    private LinhagemEfeitos() {
    }

    // ===================================================================================
    // Vida
    // ===================================================================================

    /** A vida máxima exata, no mínimo 1. */
    public static BigDecimal vidaMax(LivingEntity e) {
        // A null entity reads as a maximum of 1, so callers can always divide by it.
        if (e == null) return BigDecimal.ONE;
        // Both branches floor the maximum at 1.
        return ChampionsExactHealthService.isExact(e)
                ? ChampionsExactHealthService.maximum(e).max(BigDecimal.ONE)
                : BigDecimal.valueOf(Math.max(1.0f, e.m_21233_()));
    }

    public static BigDecimal vida(LivingEntity e) {
        // A null entity reads as 0 health.
        if (e == null) return BigDecimal.ZERO;
        return ChampionsExactHealthService.isExact(e)
                ? ChampionsExactHealthService.current(e)
                : BigDecimal.valueOf(Math.max(0.0f, e.m_21223_()));
    }

    public static double fracaoVida(LivingEntity e) {
        // A null entity counts as full health (1.0), unlike fracao, which gives 0 on null input.
        if (e == null) return 1.0d;
        return fracao(vida(e), vidaMax(e));
    }

    public static double fracao(BigDecimal parte, BigDecimal todo) {
        // Returns 0 on null input or a non-positive whole. Divides at 8 decimals, HALF_EVEN, then
        // clamps to [0, 1]. For example, 150/200 gives 0.75 and 250/200 gives 1.
        if (parte == null || todo == null || todo.signum() <= 0) return 0.0d;
        return Math.max(0.0d, Math.min(1.0d, parte.divide(todo, 8, java.math.RoundingMode.HALF_EVEN).doubleValue()));
    }

    /** Cura uma fração da vida máxima exata. */
    public static void curar(LivingEntity e, double fracao) {
        if (e == null || !e.m_6084_() || fracao <= 0.0d) return;
        // Heals a share of the maximum, not of current health. For example, max 500 at 0.1 heals
        // 50.
        BigDecimal q = vidaMax(e).multiply(BigDecimal.valueOf(fracao));
        if (ChampionsExactHealthService.isExact(e)) {
            ChampionsExactHealthService.heal(e, q);
        } else {
            e.m_5634_(q.floatValue());
        }
    }

    // ===================================================================================
    // Vigor, Ki
    // ===================================================================================

    /** Fração exata do Vigor atual (0 a 1). */
    public static double fracaoVigor(StatsData d) {
        // A null StatsData reads as 0.
        return d == null ? 0.0d : fracao(d.getResources().getCurrentStaminaExact(), d.getMaxStaminaExact());
    }

    public static double fracaoKi(StatsData d) {
        return d == null ? 0.0d : fracao(d.getResources().getCurrentEnergyExact(), d.getMaxEnergyExact());
    }

    /** Regenera uma fração do Vigor máximo exato. */
    public static void vigorMais(StatsData d, double fracao) {
        if (d == null || fracao <= 0.0d) return;
        d.getResources().addStaminaExact(d.getMaxStaminaExact().multiply(BigDecimal.valueOf(fracao)));
    }

    /** Regenera uma fração do Ki máximo exato. */
    public static void kiMais(StatsData d, double fracao) {
        if (d == null || fracao <= 0.0d) return;
        d.getResources().addEnergyExact(d.getMaxEnergyExact().multiply(BigDecimal.valueOf(fracao)));
    }

    /** Soma uma quantia fixa de Ki exato, se positiva. */
    public static void kiSomar(StatsData d, BigDecimal q) {
        if (d == null || q == null || q.signum() <= 0) return;
        d.getResources().addEnergyExact(q);
    }

    /**
     * Paga uma quantia fixa de Vigor exato. Sem Vigor suficiente, nada se gasta; quantia não positiva sai de graça.
     */
    public static boolean pagarVigor(StatsData d, java.math.BigDecimal quantia) {
        if (d == null || quantia == null) return false;
        if (quantia.signum() <= 0) return true;
        // Checked before removing, so a short balance never pays part of the amount.
        if (d.getResources().getCurrentStaminaExact().compareTo(quantia) < 0) return false;
        d.getResources().removeStaminaExact(quantia);
        return true;
    }

    /** Remove a pausa de recomposição do Vigor. */
    public static void semPausaVigor(StatsData d) {
        if (d != null) d.getCooldowns().removeCooldown("StaminaPause");
    }

    // ===================================================================================
    // Guarda, carga e recargas de técnica
    // ===================================================================================

    /** Suspende a regeneração da guarda do alvo por {@code ticks}. */
    public static void semRegenGuarda(LivingEntity alvo, int ticks, long agora) {
        if (alvo == null || ticks <= 0) return;
        LinhagemRuntime.Alvo a = LinhagemRuntime.alvo(alvo.m_20148_(), agora);
        // Keeps the later end, so a shorter call never cuts an active suspension. For example,
        // with agora 100 and an end of 180, 40 ticks keeps 180.
        a.semRegenGuardaAte = Math.max(a.semRegenGuardaAte, agora + ticks);
    }

    /**
     * Aplica {@code fator} (limitado a 0..2) à regeneração da guarda do alvo por {@code ticks}; durante a janela só um fator
     * menor substitui o atual.
     */
    public static void regenGuarda(LivingEntity alvo, double fator, int ticks, long agora) {
        // NaN and infinite values are rejected here, because a NaN would pass through Math.min and
        // Math.max unchanged.
        if (alvo == null || ticks <= 0 || !Double.isFinite(fator)) return;
        LinhagemRuntime.Alvo a = LinhagemRuntime.alvo(alvo.m_20148_(), agora);
        // A new factor applies once the window has ended, or if it is lower. A higher factor never
        // replaces a lower one mid-window. The clamp to 0..2 happens only on storing.
        if (a.regenGuardaAte <= agora || fator < a.regenGuardaFator) {
            a.regenGuardaFator = Math.max(0, Math.min(2, fator));
        }
        // The window end only grows, as with semRegenGuardaAte.
        a.regenGuardaAte = Math.max(a.regenGuardaAte, agora + ticks);
    }

    /** Cancela a carga ou a retenção de técnica do alvo, se for jogador. */
    public static void cancelarCarga(LivingEntity alvo) {
        // Only server players are affected; other entities return at once.
        if (!(alvo instanceof ServerPlayer p)) return;
        StatsData d = StatsProvider.get(StatsCapability.INSTANCE, p).orElse(null);
        if (d == null) return;
        if (d.getTechniques().isTechniqueCharging() || d.getTechniques().isChargeHolding()) {
            TickHandler.cancelTechniqueCharge(p);
        }
    }

    /** Reação mínima média no alvo pelo HitReactions. */
    public static void reacaoMinimaMedia(LivingEntity alvo) {
        HitReactions.minimumMedia(alvo);
    }

    /**
     * Adianta em {@code fracao} a recarga de técnica com mais tempo restante do jogador, mantendo ao menos 1 tick.
     */
    public static void reduzirRecargaTecnica(StatsData d, double fracao) {
        if (d == null || fracao <= 0.0d) return;
        String maior = null;
        int resto = 0;
        for (java.util.Map.Entry<String, Integer> e : d.getCooldowns().getAllCooldowns().entrySet()) {
            // Only TechniqueCooldown_ keys count. The comparison is strict and starts from 0, so
            // ties keep the first one found, and zero or null values are ignored.
            if (e.getKey().startsWith("TechniqueCooldown_") && e.getValue() != null && e.getValue() > resto) {
                maior = e.getKey();
                resto = e.getValue();
            }
        }
        if (maior != null) {
            // Remaining time is multiplied by 1 - fracao. For example, 200 ticks at 0.25 gives
            // 150. A fraction of 1 or more would give 0, so the floor of 1 tick keeps the cooldown
            // present.
            d.getCooldowns().setCooldown(maior, Math.max(1, (int) Math.round(resto * (1.0d - Math.min(1.0d, fracao)))));
        }
    }

    /**
     * Adianta em {@code fracao} todas as recargas de técnica do jogador, mantendo ao menos 1 tick.
     */
    public static void reduzirRecargaTodas(StatsData d, double fracao) {
        if (d == null || fracao <= 0.0d) return;
        // The fraction is capped at 1, so the factor stays in [0, 1).
        double f = 1.0d - Math.min(1.0d, fracao);
        // The loop walks a snapshot list, so setCooldown calls do not change the collection being
        // iterated.
        for (java.util.Map.Entry<String, Integer> e : new java.util.ArrayList<>(d.getCooldowns().getAllCooldowns().entrySet())) {
            if (e.getKey().startsWith("TechniqueCooldown_") && e.getValue() != null && e.getValue() > 0) {
                d.getCooldowns().setCooldown(e.getKey(), Math.max(1, (int) Math.round(e.getValue() * f)));
            }
        }
    }

    // ===================================================================================
    // Ativa: limpeza e recarga
    // ===================================================================================

    /**
     * Remove as recargas das ativas da linhagem.
     */
    public static void limparAtivas(StatsData d) {
        if (d == null) return;
        for (String k : d.getCooldowns().getAllCooldowns().keySet()) {
            // Only keys that both start with PREFIXO and end with ATIVA are removed.
            if (k.startsWith(PREFIXO) && k.endsWith(ATIVA)) {
                d.getCooldowns().removeCooldown(k);
            }
        }
    }

    /**
     * Chave de recarga de um nó nos cooldowns, pelo texto {@code raça.caminho.posição}.
     */
    public static String chaveRecarga(int global) {
        // Splits the global id back into race and node. For example, 133 gives
        // "ChampionsRacial_saiyajin.2.3".
        int raca = global / LinhagemIds.NOS;
        int no = global % LinhagemIds.NOS;
        return PREFIXO + LinhagemIds.texto(raca, no);
    }

    /**
     * Adianta em {@code fracao} a recarga restante de um nó do jogador, mantendo ao menos 1 tick.
     */
    public static void reduzirRecargaPassiva(StatsData d, int globalRef, double fracao) {
        if (d == null || fracao <= 0.0d) return;
        String k = chaveRecarga(globalRef);
        int resto = d.getCooldowns().getCooldown(k);
        // Only a running cooldown is shortened. Keeping at least 1 tick means this never clears
        // it.
        if (resto > 0) {
            d.getCooldowns()
                    .setCooldown(k, Math.max(1, (int) Math.round(resto * (1.0d - Math.min(1.0d, fracao)))));
        }
    }

    // ===================================================================================
    // Combatentes
    // ===================================================================================

    /** Abre o contra-ataque do jogador contra o alvo vivo. */
    public static void abrirContraAtaque(ServerPlayer p, LivingEntity alvo) {
        if (p == null || alvo == null || !alvo.m_6084_()) return;
        ChampionsCombatService.openParryFollowup(p, alvo);
    }

    /**
     * Soma pontos à Barra de Batalha do jogador.
     */
    public static void barraDeBatalha(ServerPlayer p, int pontos) {
        if (p == null || pontos <= 0) return;
        com.dragonminez.champions.combat.ChampionsBattleMeterService.addPoints(p, pontos);
    }

    /**
     * Reduz o próximo dano recebido pelo canal {@code next_incoming} do {@code ChampionsCombatEffectsApi}; duração limitada a
     * 1..600 segundos.
     */
    public static void escudo(LivingEntity e, int node, double reducao, int segundos) {
        if (e == null || reducao <= 0.0d) return;
        // Turns a reduction into a damage multiplier. For example, 0.3 gives 0.7, and reductions
        // of 1 or more give 0.
        double fator = Math.max(0.0d, Math.min(1.0d, 1.0d - reducao));
        com.dragonminez.champions.api.combat.ChampionsCombatEffectsApi.apply(
                e.m_20148_().toString(), id(node, "escudo"), "next_incoming",
                java.math.BigDecimal.valueOf(fator).toPlainString(),
                Math.max(1, Math.min(600, segundos)), "");
    }

    static String id(int node, String parte) {
        int raca = node / LinhagemIds.NOS;
        int no = node % LinhagemIds.NOS;
        // For example, node 133 with part "escudo" gives "racial:saiyajin.2.3/escudo", one effect
        // id per node and part.
        return "racial:" + LinhagemIds.texto(raca, no) + "/" + parte;
    }

    // ===================================================================================
    // Poder de luta
    // ===================================================================================

    /**
     * Poder de luta do alvo: o do jogador pela capability, o do NPC resolvido ou o {@code IBattlePower}; na falta, a vida máxima.
     */
    public static double poder(LivingEntity e) {
        if (e == null) return 0.0d;
        try {
            // Players return here; a player without stats yields 0, not the health fallback.
            if (e instanceof Player p) {
                StatsData d = StatsProvider.get(StatsCapability.INSTANCE, p).orElse(null);
                return d == null ? 0.0d : d.getBattlePowerExactValue().doubleValue();
            }
            java.math.BigDecimal bp = ChampionsHybridNpcService.resolvedBattlePower(e);
            if (bp != null) {
                return bp.doubleValue();
            }
            // Zero or negative IBattlePower values fall through to the health fallback.
            if (e instanceof com.dragonminez.common.init.entities.IBattlePower b && b.getBattlePower() > 0) {
                return b.getBattlePower();
            }
            return e.m_21233_();
        } catch (RuntimeException semPoder) {
            // Any RuntimeException while resolving power also falls back to the same value as the
            // last step.
            return e.m_21233_();
        }
    }
}

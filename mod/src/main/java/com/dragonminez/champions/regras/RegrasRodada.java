package com.dragonminez.champions.regras;

import com.dragonminez.common.numeric.ExactNumericPolicy;
import com.dragonminez.common.stats.character.Cooldowns;

import java.math.BigDecimal;
import java.util.Set;

/**
 * Regras puras de limpeza de recargas/estados entre rounds do Champions — separadas dos handlers
 * para serem testáveis sem subir o Minecraft (nenhum import de {@code net.minecraft}). Mesmo
 * princípio de {@link RegrasTiers}/{@link RegrasPoder}.
 */
public final class RegrasRodada {

    /**
     * Entradas que NUNCA entram na limpeza de rodada, mesmo que outro teste as marcasse:
     * Senzu do Karin, Revive, Zenkai, Majin Revive e a recarga de fusão.
     */
    public static final Set<String> PRESERVADAS = Set.of(
            "SenzuKarin",
            "Revive",
            "Zenkai",
            "MajinReviveActive",
            "MajinReviveCooldown",
            "FusionCooldown");

    /**
     * Timers e recargas do próprio combate (knockdown, trava/impulso de voo, dash, ki blast,
     * teleporte, poise, pausa de stamina) — não sobrevivem ao round.
     */
    public static final Set<String> DE_COMBATE = Set.of(
            "CombatTimer",
            "KnockdownDuration",
            "CombatFlyLock",
            "CombatFlyImpulseCd",
            "DashCooldown",
            "DoubleDashCooldown",
            "DashActive",
            "KiBlastCooldown",
            "TeleportCooldown",
            "PoiseCooldown",
            "StaminaPause");

    private RegrasRodada() {
    }

    /**
     * Deve ser limpa na virada de rodada? Pula {@link #PRESERVADAS} e limpa: marcadores
     * {@code TechniqueCooldown_}, entradas reconhecidas por {@link Cooldowns#isChampionsCooldown}
     * e {@link #DE_COMBATE}. O resto do mapa fica como está.
     */
    public static boolean limpa(String chave) {
        // PRESERVADAS is checked first, so it wins even over a TechniqueCooldown_ prefix or an
        // isChampionsCooldown match.
        if (chave == null || PRESERVADAS.contains(chave)) {
            return false;
        }
        return chave.startsWith("TechniqueCooldown_")
                || Cooldowns.isChampionsCooldown(chave)
                || DE_COMBATE.contains(chave);
    }

    /** Restaura {@code pct}% do que falta até o máximo (0-100%), sem passar do máximo. */
    public static BigDecimal parcial(BigDecimal atual, BigDecimal max, int pct) {
        if (max == null) {
            // With no max, the current value is returned unchanged, or zero when it is null.
            return atual == null ? BigDecimal.ZERO : atual;
        }
        // A negative current value is treated as 0.
        var a = atual == null ? BigDecimal.ZERO : atual.max(BigDecimal.ZERO);
        if (pct >= 100) {
            return max;
        }
        // A current value above max is pulled back down to max.
        if (a.compareTo(max) >= 0) {
            return max;
        }
        if (pct <= 0) {
            return a;
        }
        // movePointLeft(2) divides by 100 exactly. For atual 40, max 100 and pct 25, the result is
        // 40 + 60 * 25 / 100 = 55.
        var v = a.add(max.subtract(a).multiply(BigDecimal.valueOf(pct)).movePointLeft(2));
        return ExactNumericPolicy.normalizeComputedDecimal(v.min(max));
    }

    /** Mesma curva de {@link #parcial(BigDecimal, BigDecimal, int)}, em float. */
    public static float parcial(float atual, float max, int pct) {
        float a = Math.max(0f, atual);
        if (pct >= 100) {
            return max;
        }
        // This matches the BigDecimal version: a value at or above max returns max, and pct <= 0
        // leaves a value below max as it is.
        if (pct <= 0 || a >= max) {
            return Math.min(a, max);
        }
        return Math.min(max, a + (max - a) * pct / 100f);
    }
}

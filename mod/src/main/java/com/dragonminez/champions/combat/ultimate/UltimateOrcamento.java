/*
 * Computes the damage an ultimate deals when it captures its victim. The PvE value passes through
 * unchanged unless three things hold: the victim is a player, the PvP budget is enabled, and a
 * technique value is given. In that case it is replaced by `pvp`, which scales that value and
 * clamps it against the victim's maximum life from `vidaMaxima`. Next the guard multiplier is
 * applied if the victim guarded. Last, `normalizar` passes the result through the technique
 * dispatcher, and the outcome is logged.
 */
package com.dragonminez.champions.combat.ultimate;

import com.dragonminez.champions.combat.ChampionsCombatDebug;
import com.dragonminez.common.config.UltimatePvpConfig;
import com.dragonminez.common.numeric.ChampionsExactHealthService;
import com.dragonminez.common.stats.techniques.TechniqueDispatcher;

import java.math.BigDecimal;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

/**
 * Conta de dano de uma ultimate: quando a vítima é jogador e o orçamento de PvP está ligado, o
 * dano vira orçamento de PvP — multiplicador de PvP, piso/teto frente à vida máxima; depois o
 * multiplicador de guarda quando se guardou.
 */
public final class UltimateOrcamento {

    private UltimateOrcamento() {
    }

    public static BigDecimal daCaptura(BigDecimal pve, BigDecimal tecnica, String ultimateId,
                                       LivingEntity vitima, boolean guarda) {
        UltimatePvpConfig cfg = UltimatePvpServico.config();
        BigDecimal total = pve;
        // If any of the three conditions fails, `total` stays the PvE value, and `tecnica` and the
        // PvP settings are ignored.
        if (vitima instanceof Player && cfg.pvpBudgetEnabled() && tecnica != null) {
            BigDecimal vida = vidaMaxima(vitima);
            total = pvp(tecnica, cfg.pvpBaseMultiplier(),
                    UltimatePvpServico.pvpMultiplier(ultimateId), vida,
                    cfg.pvpFloorFraction(), cfg.pvpCeilingFraction());
        }
        // Guard runs after the clamp, so it can push the damage below the floor. With life 100,
        // floor 0.1, ceiling 0.4 and technique 50 at multipliers 1, the clamp gives 40. A guard
        // factor of 0.2 then makes it 8, under the floor of 10.
        if (guarda) {
            total = guarda(total, cfg.guardDamageMultiplier());
        }
        BigDecimal fim = normalizar(total);
        ChampionsCombatDebug.server(ChampionsCombatDebug.Category.DAMAGE,
                "ult orcamento id=%s vitima=%s pvp=%s guarda=%s hoje=%s total=%s",
                ultimateId, vitima.m_7755_().getString(),
                vitima instanceof Player && cfg.pvpBudgetEnabled(), guarda,
                pve == null ? "-" : pve.toPlainString(), fim.toPlainString());
        return fim;
    }

    /**
     * Dano da ultimate como orçamento de PvP: técnica × base × multiplicador PvP, clampado a
     * [vidaMax·piso, vidaMax·teto] quando a vida é conhecida.
     */
    public static BigDecimal pvp(BigDecimal tecnica, double base, double pvpMult,
                                 BigDecimal vida, double piso, double teto) {
        // For example, technique 30 with base 2 and PvP multiplier 1.5 gives 90, which is then
        // compared against the life-based bounds.
        BigDecimal v = tecnica.multiply(BigDecimal.valueOf(base)).multiply(BigDecimal.valueOf(pvpMult));
        // With life unknown, zero or negative there is no bound at all. `vidaMaxima` itself never
        // returns such a value, so this only matters for direct callers.
        if (vida == null || vida.signum() <= 0) {
            return v;
        }
        BigDecimal minimo = vida.multiply(BigDecimal.valueOf(piso));
        BigDecimal maximo = vida.multiply(BigDecimal.valueOf(teto));
        // The ceiling is tested before the floor. With life 200 and ceiling 0.4, a value of 90
        // stays 90, while 120 becomes 80.
        if (v.compareTo(maximo) > 0) {
            return maximo;
        }
        if (v.compareTo(minimo) < 0) {
            return minimo;
        }
        return v;
    }

    public static BigDecimal guarda(BigDecimal total, double fator) {
        return total.multiply(BigDecimal.valueOf(fator));
    }

    /**
     * Prefers the exact-health maximum when the victim uses exact health and that maximum is
     * positive. Otherwise, or if that service throws, it falls back to the entity's float value
     * raised to at least 1, so the result is always positive.
     */
    public static BigDecimal vidaMaxima(LivingEntity vitima) {
        try {
            if (ChampionsExactHealthService.isExact(vitima)) {
                BigDecimal max = ChampionsExactHealthService.maximum(vitima);
                if (max != null && max.signum() > 0) {
                    return max;
                }
            }
        } catch (RuntimeException ignored) {
        }
        return BigDecimal.valueOf(Math.max(1.0F, vitima.m_21233_()));
    }

    /**
     * If the dispatcher throws, the unnormalized value is returned rather than failing the hit.
     */
    private static BigDecimal normalizar(BigDecimal v) {
        try {
            return TechniqueDispatcher.normalizeComputedDamage(v);
        } catch (RuntimeException | LinkageError ignored) {
            return v;
        }
    }
}

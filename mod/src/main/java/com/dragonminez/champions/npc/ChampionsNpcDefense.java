/*
 * Keeps a defense value for championship NPC fighters in each entity's persistent data and lowers
 * incoming damage with it on every damage event. The mitigation runs in steps: an optional full
 * cancel when defense dwarfs the hit, a flat subtraction capped at a fraction of the hit, a curved
 * reduction defense / (k + defense) with a cap, and an optional adaptive cut driven by the
 * attack-to-defense ratio. postMitigationExact repeats the same steps in BigDecimal. The damage
 * handler first adjusts the stored defense by the divine fraction from DanoDivino and reports
 * divine hits back to it.
 */
package com.dragonminez.champions.npc;

import com.dragonminez.champions.combat.ultimate.DanoDivino;
import com.dragonminez.common.config.CombatConfig;
import com.dragonminez.common.config.ConfigManager;
import com.dragonminez.common.stats.StatsData;

import java.math.BigDecimal;
import java.math.RoundingMode;

import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Defesa de {@link ChampionsNpcFighterEntity}, guardada nos dados persistentes da entidade.
 */
@Mod.EventBusSubscriber(modid = "dragonminez")
public final class ChampionsNpcDefense {

    public static final String KEY = "champions_npc_defense";

    private ChampionsNpcDefense() {
    }

    /**
     * Zero, negative, NaN or infinite values remove the key instead of being stored.
     */
    public static void set(LivingEntity entity, double defense) {
        if (defense > 0.0 && Double.isFinite(defense)) {
            entity.getPersistentData().m_128347_(KEY, defense);
        } else {
            entity.getPersistentData().m_128473_(KEY);
        }
    }

    public static double get(LivingEntity entity) {
        if (entity == null) return 0.0;
        // A null entity reads as 0, and any negative stored value is clamped to 0.
        return Math.max(0.0, entity.getPersistentData().m_128459_(KEY));
    }

    @SubscribeEvent(priority = EventPriority.LOW)
    public static void onDamage(LivingDamageEvent event) {
        if (!(event.getEntity() instanceof ChampionsNpcFighterEntity npc)) {
            return;
        }

        // The stored defense is adjusted by the divine fraction before it is used, so the defense
        // applied here can differ from get(npc).
        double divinePart = DanoDivino.fracao(event.getSource(), null, npc);
        double defense = DanoDivino.defesa(get(npc), divinePart);
        // Non-positive amounts leave the event unchanged and are never registered.
        if (event.getAmount() <= 0.0F) return;
        double realDamage = postMitigation(event.getAmount(), defense);

        // For divine hits, both the damage plain stored defense would let through and the real
        // damage are reported.
        if (divinePart > 0.0) {
            double pureIncoming = postMitigation(event.getAmount(), get(npc));
            DanoDivino.registrar(npc, pureIncoming, realDamage);
        }

        // With no adjusted defense the amount is left as it is.
        if (defense <= 0.0) return;
        event.setAmount((float) realDamage);
    }

    /** Calculadora de mitigação dos NPCs de campeonatos. */
    static double postMitigation(double incoming, double defense) {
        // Returning early also keeps incoming / defense below from dividing by zero.
        if (incoming <= 0.0 || defense <= 0.0) return Math.max(0.0, incoming);
        CombatConfig combat = ConfigManager.getCombatConfig();
        if (combat.getCancelDamageEventIfMitigationTooHigh()
                && defense >= incoming * combat.getCancelDamageMitigationThreshold()) return 0.0;
        // Flat step example with absorb fraction 0.5 and incoming 100: defense 30 leaves 70, while
        // defense 80 is capped at 50 and leaves 50.
        double afterFlat = Math.max(0.0, incoming
                - Math.min(defense, incoming * combat.getFlatMitigationMaxAbsorbFraction()));
        double mechanicalMax = StatsData.defenseCurveMaxValue();
        double stableMax = ConfigManager.getServerConfig().getGameplay()
                .getMaxLevelValueInsteadOfStats().booleanValue() ? mechanicalMax * 3.0 : mechanicalMax;
        // k never drops below 12; when max level values replace stats, the curve maximum is
        // tripled first.
        double k = Math.max(12.0, stableMax * combat.getDefenseReductionScale());
        // Sem cap configurado, usa 0.75.
        double reduction = Math.min(
                defense / (k + defense),
                combat.getBaseDamageReductionCap() == null ? 0.75 : combat.getBaseDamageReductionCap().doubleValue());

        // Continuing the example with k = 100 and defense 30: reduction is 30 / 130 ≈ 0.231, under
        // the 0.75 cap, so 70 becomes about 53.8.
        double mitigated = afterFlat * (1.0 - reduction);
        if (combat.getEnableAdaptativeDefenseMitigation()) {
            double attackOverDefense = incoming / defense;
            // The bonus is a line that equals the parity value at the parity ratio and reaches 0
            // at the zero ratio; ratios past the zero ratio give a negative bonus, which is
            // skipped.
            double slope = combat.getAdaptativeMitigationParityValue()
                    / (combat.getAdaptativeMitigationZeroRatio() - combat.getAdaptativeMitigationParityRatio());
            double bonus = combat.getAdaptativeMitigationParityValue()
                    + slope * (combat.getAdaptativeMitigationParityRatio() - attackOverDefense);
            if (Double.isFinite(bonus) && bonus > 0.0) {
                mitigated *= 1.0 - Math.min(bonus, combat.getAdaptativeDefenseMitigationCap());
            }
        }
        // Clamped so a bonus cap above 1 cannot make the result negative.
        return Math.max(0.0, mitigated);
    }

    /** Versão exata de {@link #postMitigation} em {@link BigDecimal}. */
    public static BigDecimal postMitigationExact(BigDecimal incoming, BigDecimal defense) {
        var zero = BigDecimal.ZERO;
        // Same steps as postMitigation, keeping the flat and curved parts exact for very large
        // values.
        if (incoming.signum() <= 0 || defense.signum() <= 0) return incoming.max(zero);
        CombatConfig combat = ConfigManager.getCombatConfig();
        if (combat.getCancelDamageEventIfMitigationTooHigh() && defense.compareTo(incoming
                .multiply(BigDecimal.valueOf(combat.getCancelDamageMitigationThreshold()))) >= 0) {
            return zero;
        }
        var flatDefense = defense.min(incoming.multiply(BigDecimal
                .valueOf(combat.getFlatMitigationMaxAbsorbFraction())));
        double mechanicalMax = StatsData.defenseCurveMaxValue();
        double stableMax = ConfigManager.getServerConfig().getGameplay()
                .getMaxLevelValueInsteadOfStats().booleanValue() ? mechanicalMax * 3.0 : mechanicalMax;
        var k = BigDecimal.valueOf(Math.max(12.0, stableMax * combat.getDefenseReductionScale()));
        // Division uses 24 decimal places with HALF_EVEN rounding, since an unbounded BigDecimal
        // quotient can fail to terminate.
        var rawReduction = defense.divide(k.add(defense), 24, RoundingMode.HALF_EVEN);
        var cap = BigDecimal.valueOf(combat.getBaseDamageReductionCap() == null ? 0.75
                : combat.getBaseDamageReductionCap().doubleValue());
        var reduction = rawReduction.min(cap);
        var afterFlat = incoming.subtract(flatDefense).max(zero);
        var multiplier = BigDecimal.ONE.subtract(reduction);
        var result = afterFlat.multiply(multiplier);
        if (combat.getEnableAdaptativeDefenseMitigation()) {
            // The ratio is capped at one million before conversion, so a tiny defense still yields
            // a finite double.
            double ratio = incoming.divide(defense, 24, RoundingMode.HALF_EVEN)
                    .min(BigDecimal.valueOf(1_000_000.0)).doubleValue();
            double slope = combat.getAdaptativeMitigationParityValue()
                    / (combat.getAdaptativeMitigationZeroRatio() - combat.getAdaptativeMitigationParityRatio());
            double bonus = combat.getAdaptativeMitigationParityValue()
                    + slope * (combat.getAdaptativeMitigationParityRatio() - ratio);
            if (Double.isFinite(bonus) && bonus > 0.0) {
                var adaptiveCap = Math.min(bonus, combat.getAdaptativeDefenseMitigationCap());
                result = result.multiply(BigDecimal.valueOf(1.0 - adaptiveCap));
            }
        }
        return result.max(zero);
    }
}

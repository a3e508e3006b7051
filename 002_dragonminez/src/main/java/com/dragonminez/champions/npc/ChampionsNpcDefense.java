/*
 * Cuts damage taken by Champions NPC fighters using a defense value kept in each entity's
 * persistent data under KEY. onDamage reads that value for a fighter and replaces the event amount
 * with postMitigation's result, which applies in order an optional full cancel, a flat absorb, a
 * curve-based percentage cut and an optional adaptive cut, all tuned by the combat config;
 * postMitigationExact runs the same stages in BigDecimal.
 */
package com.dragonminez.champions.npc;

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

@Mod.EventBusSubscriber(modid = "dragonminez")
public final class ChampionsNpcDefense {
    public static final String KEY = "champions_npc_defense";

    private ChampionsNpcDefense() {}

    public static void set(LivingEntity entity, double defense) {
        // Only a positive, finite defense takes the first branch; zero, negative, NaN or infinite
        // input takes the other branch on the same key.
        if (defense > 0.0D && Double.isFinite(defense)) entity.getPersistentData().m_128347_(KEY, defense);
        else entity.getPersistentData().m_128473_(KEY);
    }
    public static double get(LivingEntity entity) {
        // A null entity reads as 0 and a negative stored value is raised to 0.
        return entity == null ? 0.0D : Math.max(0.0D, entity.getPersistentData().m_128459_(KEY));
    }

    @SubscribeEvent(priority = EventPriority.LOW)
    public static void onDamage(LivingDamageEvent event) {
        if (!(event.getEntity() instanceof ChampionsNpcFighterEntity)) return;
        // A zero defense or a non-positive amount leaves the event untouched.
        double defense = get(event.getEntity()); if (defense <= 0.0D || event.getAmount() <= 0.0F) return;
        event.setAmount((float) postMitigation(event.getAmount(), defense));
    }

    static double postMitigation(double incoming, double defense) {
        // With no damage or no defense the incoming value is returned, clamped at 0; if cancelling
        // is on and defense reaches incoming times the threshold, the hit becomes 0.
        if (incoming <= 0.0D || defense <= 0.0D) return Math.max(0.0D, incoming);
        CombatConfig combat = ConfigManager.getCombatConfig();
        if (combat.getCancelDamageEventIfMitigationTooHigh() && defense >= incoming * combat.getCancelDamageMitigationThreshold()) return 0.0D;
        // Flat absorb is capped at a fraction of the hit: incoming 100, defense 20 and fraction
        // 0.5 give min(20, 50) = 20, leaving 80.
        double flat = Math.min(defense, incoming * combat.getFlatMitigationMaxAbsorbFraction());
        double afterFlat = Math.max(0.0D, incoming - flat);
        double maximum = StatsData.defenseCurveMaxValue();
        if (ConfigManager.getServerConfig().getGameplay().getMaxLevelValueInsteadOfStats()) maximum *= 3.0D;
        // k is the defense at which the curve cuts half, floored at 12: with k = 12, defense 12
        // gives 12 / 24 = 0.5, then capped by the base cap or 0.75 when none is set.
        double k = Math.max(12.0D, maximum * combat.getDefenseReductionScale());
        double reduction = Math.min(defense / (k + defense), combat.getBaseDamageReductionCap() == null ? 0.75D : combat.getBaseDamageReductionCap());
        double result = afterFlat * (1.0D - reduction);
        if (combat.getEnableAdaptativeDefenseMitigation()) {
            double ratio = incoming / defense;
            // The adaptive cut is a line in incoming/defense through the parity value at the
            // parity ratio and 0 at the zero ratio; parity value 0.2, parity ratio 1 and zero
            // ratio 3 give slope 0.1, so ratio 2 yields 0.1 and a 0.9 multiplier.
            double slope = combat.getAdaptativeMitigationParityValue() / (combat.getAdaptativeMitigationZeroRatio() - combat.getAdaptativeMitigationParityRatio());
            double adaptive = combat.getAdaptativeMitigationParityValue() + slope * (combat.getAdaptativeMitigationParityRatio() - ratio);
            if (Double.isFinite(adaptive) && adaptive > 0.0D) result *= 1.0D - Math.min(adaptive, combat.getAdaptativeDefenseMitigationCap());
        }
        return Math.max(0.0D, result);
    }

    public static BigDecimal postMitigationExact(BigDecimal incoming, BigDecimal defense) {
        BigDecimal zero = BigDecimal.ZERO;
        if (incoming.signum() <= 0 || defense.signum() <= 0) return incoming.max(zero);
        CombatConfig combat = ConfigManager.getCombatConfig();
        if (combat.getCancelDamageEventIfMitigationTooHigh() && defense.compareTo(incoming.multiply(BigDecimal.valueOf(combat.getCancelDamageMitigationThreshold()))) >= 0) return zero;
        BigDecimal flat = defense.min(incoming.multiply(BigDecimal.valueOf(combat.getFlatMitigationMaxAbsorbFraction())));
        double maximum = StatsData.defenseCurveMaxValue();
        if (ConfigManager.getServerConfig().getGameplay().getMaxLevelValueInsteadOfStats()) maximum *= 3.0D;
        BigDecimal k = BigDecimal.valueOf(Math.max(12.0D, maximum * combat.getDefenseReductionScale()));
        // Division keeps 24 places with HALF_EVEN rounding.
        BigDecimal reduction = defense.divide(k.add(defense), 24, RoundingMode.HALF_EVEN).min(BigDecimal.valueOf(combat.getBaseDamageReductionCap() == null ? .75D : combat.getBaseDamageReductionCap()));
        BigDecimal result = incoming.subtract(flat).max(zero).multiply(BigDecimal.ONE.subtract(reduction));
        if (combat.getEnableAdaptativeDefenseMitigation()) {
            // The ratio is capped at 1,000,000 so it stays finite as a double, since the adaptive
            // line is still computed in double.
            double ratio = incoming.divide(defense, 24, RoundingMode.HALF_EVEN).min(BigDecimal.valueOf(1_000_000D)).doubleValue();
            double slope = combat.getAdaptativeMitigationParityValue() / (combat.getAdaptativeMitigationZeroRatio() - combat.getAdaptativeMitigationParityRatio());
            double adaptive = combat.getAdaptativeMitigationParityValue() + slope * (combat.getAdaptativeMitigationParityRatio() - ratio);
            if (Double.isFinite(adaptive) && adaptive > 0.0D) result = result.multiply(BigDecimal.valueOf(1.0D - Math.min(adaptive, combat.getAdaptativeDefenseMitigationCap())));
        }
        return result.max(zero);
    }
}

/*
 * Recomputes an entity's attribute value exactly in BigDecimal from its base value and modifiers,
 * then converts the result back to a double through ExactNumericPolicy. The Player overload only
 * delegates to the LivingEntity one.
 */
package com.dragonminez.champions.combat;

import com.dragonminez.common.numeric.ExactNumericPolicy;

import java.math.BigDecimal;
import java.util.Collection;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;

public final class ChampionsWeaponDamage {
    private ChampionsWeaponDamage() {}

    /**
     * Additions are summed onto the base, MULTIPLY_BASE amounts summed into one factor and
     * MULTIPLY_TOTAL factors chained. Non-finite amounts are skipped and a non-finite base counts
     * as 0. Base 4, +2, base +0.5, total +0.2 gives 6 × 1.5 × 1.2 = 10.8; negative results clamp
     * to 0.
     */
    public static BigDecimal evaluate(double base, Collection<AttributeModifier> modifiers) {
        BigDecimal added = Double.isFinite(base) ? BigDecimal.valueOf(base) : BigDecimal.ZERO;
        BigDecimal baseMultiplier = BigDecimal.ONE;
        BigDecimal totalMultiplier = BigDecimal.ONE;
        for (AttributeModifier modifier : modifiers) {
            if (!Double.isFinite(modifier.m_22218_())) continue;
            BigDecimal amount = BigDecimal.valueOf(modifier.m_22218_());
            switch (modifier.m_22217_()) {
                case ADDITION -> added = added.add(amount);
                case MULTIPLY_BASE -> baseMultiplier = baseMultiplier.add(amount);
                case MULTIPLY_TOTAL -> totalMultiplier = totalMultiplier.multiply(BigDecimal.ONE.add(amount));
            }
        }
        return added.multiply(baseMultiplier).multiply(totalMultiplier).max(BigDecimal.ZERO);
    }

    public static double attribute(Player player) {
        return attribute((LivingEntity) player);
    }

    /**
     * An entity without this attribute instance yields 1.0.
     */
    public static double attribute(LivingEntity entity) {
        AttributeInstance attribute = entity.m_21051_(Attributes.f_22281_);
        return attribute == null ? 1.0
                : ExactNumericPolicy.toDoubleSaturated(evaluate(attribute.m_22115_(), attribute.m_22122_()));
    }
}

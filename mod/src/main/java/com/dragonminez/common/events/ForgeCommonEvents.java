package com.dragonminez.common.events;

import com.dragonminez.common.init.MainAttributes;
import com.dragonminez.common.init.MainEnchants;

import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.player.Player;

/**
 * Shared combat rules on the Forge bus. A player's critical chance and critical damage are the
 * values of the critical attributes (0.05 and 1.5 when the player lacks them) plus 0.05 for each
 * level of the matching enchantment on the held weapon.
 */
public final class ForgeCommonEvents {
	private static final double BASE_CRIT_CHANCE = 0.05D;
	private static final double BASE_CRIT_DAMAGE = 1.5D;
	private static final double PER_LEVEL = 0.05D;

	private ForgeCommonEvents() {
	}

	public static double getCriticalChance(Player player) {
		int level = player.m_21205_().getEnchantmentLevel(MainEnchants.CRIT_CHANCE.get());
		return Math.min(1.0D, attribute(player, MainAttributes.CRIT_CHANCE.get(), BASE_CRIT_CHANCE) + level * PER_LEVEL);
	}

	public static double getCriticalDamage(Player player) {
		int level = player.m_21205_().getEnchantmentLevel(MainEnchants.CRIT_DAMAGE.get());
		return attribute(player, MainAttributes.CRIT_DAMAGE.get(), BASE_CRIT_DAMAGE) + level * PER_LEVEL;
	}

	private static double attribute(Player player, Attribute attribute, double fallback) {
		return player.m_21051_(attribute) != null ? player.m_21133_(attribute) : fallback;
	}
}

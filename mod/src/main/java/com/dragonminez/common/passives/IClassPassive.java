package com.dragonminez.common.passives;

import com.dragonminez.common.stats.StatsData;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;

/** The passive of a character class, applied while the player carries that class. */
public interface IClassPassive {

	/** The class (as stats name it, e.g. "paladin") the passive belongs to. */
	String classKey();

	/** Factor on the damage the player takes from {@code attacker}; 1 leaves it whole. */
	double damageTakenMultiplier(ServerPlayer self, StatsData data, LivingEntity attacker);
}

/*
 * Exposes LivingEntity's private dead flag, lastHurtByPlayerTime for reading and writing, and
 * attackStrengthTicker for reading, through generated accessors on a cast LivingEntity.
 */
package com.dragonminez.mixin.common;

import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(LivingEntity.class)
public interface LivingEntityAccessor {

	@Accessor("dead")
	boolean dragonminez$isDeathAccepted();

	@Accessor("lastHurtByPlayerTime")
	int getLastHurtByPlayerTime();

	@Accessor("lastHurtByPlayerTime")
	void setLastHurtByPlayerTime(int time);

	@Accessor("attackStrengthTicker")
	int getAttackStrengthTicker();
}

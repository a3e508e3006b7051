/*
 * Immutable Forge event reporting that a target's posture recovered, carrying the target and the
 * posture maximum. Each value has a record-style and a get-prefixed accessor, and the event cannot
 * be canceled.
 */
package com.dragonminez.champions.api.event;

import java.math.BigDecimal;

import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.eventbus.api.Event;

public final class ChampionsPostureRecoveredEvent extends Event {
	private final LivingEntity target;
	private final BigDecimal maximum;

	public ChampionsPostureRecoveredEvent(LivingEntity target, BigDecimal maximum) {
		this.target = target;
		this.maximum = maximum;
	}

	public LivingEntity target() { return target; }
	public LivingEntity getTarget() { return target; }
	public BigDecimal maximum() { return maximum; }
	public BigDecimal getMaximum() { return maximum; }
}

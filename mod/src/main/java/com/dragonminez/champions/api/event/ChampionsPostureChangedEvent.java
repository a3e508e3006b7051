/*
 * Immutable Forge event recording one change to a target's posture. It holds the before and after
 * values, the maximum, the amount applied and whether the change broke posture. Values are stored
 * as passed, so nothing here checks that before, after and applied agree or that after lies within
 * maximum.
 */
package com.dragonminez.champions.api.event;

import java.math.BigDecimal;

import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.eventbus.api.Event;

public final class ChampionsPostureChangedEvent extends Event {
	private final LivingEntity target;
	private final BigDecimal before;
	private final BigDecimal after;
	private final BigDecimal maximum;
	private final BigDecimal applied;
	private final boolean broke;

	public ChampionsPostureChangedEvent(LivingEntity target, BigDecimal before, BigDecimal after,
			BigDecimal maximum, BigDecimal applied, boolean broke) {
		this.target = target;
		this.before = before;
		this.after = after;
		this.maximum = maximum;
		this.applied = applied;
		this.broke = broke;
	}

	public LivingEntity target() { return target; }
	public LivingEntity getTarget() { return target; }
	public BigDecimal before() { return before; }
	public BigDecimal getBefore() { return before; }
	public BigDecimal after() { return after; }
	public BigDecimal getAfter() { return after; }
	public BigDecimal maximum() { return maximum; }
	public BigDecimal getMaximum() { return maximum; }
	public BigDecimal applied() { return applied; }
	public BigDecimal getApplied() { return applied; }
	/**
	 * broke(), isBroke() and isBroken() all read the same flag, so any of the three names gives
	 * the same answer.
	 */
	public boolean broke() { return broke; }
	public boolean isBroke() { return broke; }
	public boolean isBroken() { return broke; }
}

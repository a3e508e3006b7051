/*
 * Immutable Forge event describing a posture break on a target. It holds the target, the attacker,
 * the hit id, the posture maximum and a stun duration. Each value has a record-style accessor and
 * a matching get-prefixed one that return the same field, and nothing is validated.
 */
package com.dragonminez.champions.api.event;

import java.math.BigDecimal;
import java.util.UUID;

import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.eventbus.api.Event;

public final class ChampionsPostureBreakEvent extends Event {
	private final LivingEntity target;
	private final LivingEntity attacker;
	private final UUID hitId;
	private final BigDecimal maximum;
	/**
	 * Counted in game ticks, so at the standard 20 ticks per second a value of 40 means two
	 * seconds; zero or negative values are stored as passed.
	 */
	private final int stunTicks;

	public ChampionsPostureBreakEvent(LivingEntity target, LivingEntity attacker, UUID hitId,
			BigDecimal maximum, int stunTicks) {
		this.target = target;
		this.attacker = attacker;
		this.hitId = hitId;
		this.maximum = maximum;
		this.stunTicks = stunTicks;
	}

	public LivingEntity target() { return target; }
	public LivingEntity getTarget() { return target; }
	public LivingEntity attacker() { return attacker; }
	public LivingEntity getAttacker() { return attacker; }
	public UUID hitId() { return hitId; }
	public UUID getHitId() { return hitId; }
	public BigDecimal maximum() { return maximum; }
	public BigDecimal getMaximum() { return maximum; }
	public int stunTicks() { return stunTicks; }
	public int getStunTicks() { return stunTicks; }
}

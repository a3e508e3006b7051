/*
 * Cancelable Forge event for posture damage from one hit. It keeps the calculated value next to a
 * mutable amount, the part blocked by a cap and the effective applied value. The short constructor
 * derives the last two, while the long one takes them directly. Several accessors are aliases:
 * modified mirrors amount, and cappedAmount mirrors blockedByCap.
 */
package com.dragonminez.champions.api.event;

import java.math.BigDecimal;
import java.util.UUID;

import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.eventbus.api.Cancelable;
import net.minecraftforge.eventbus.api.Event;

@Cancelable
public final class ChampionsPostureDamageEvent extends Event {
	private final UUID hitId;
	private final LivingEntity attacker;
	private final LivingEntity target;
	private final String sourceType;
	private final BigDecimal calculated;
	private final boolean parryPunishment;
	private BigDecimal amount;
	private BigDecimal blockedByCap;
	private BigDecimal effectiveApplied;

	public ChampionsPostureDamageEvent(UUID hitId, LivingEntity attacker, LivingEntity target,
			String sourceType, BigDecimal calculated, BigDecimal amount,
			boolean parryPunishment) {
		// The blocked part is calculated minus amount, floored at zero, and effective applied
		// equals amount. For example, calculated 30 and amount 18 give blocked 12 with 18 applied,
		// while amount 35 gives blocked 0. If either value is null, blocked is zero.
		this(hitId, attacker, target, sourceType, calculated, amount,
				calculated == null || amount == null ? BigDecimal.ZERO : calculated.subtract(amount).max(BigDecimal.ZERO),
				amount, parryPunishment);
	}

	public ChampionsPostureDamageEvent(UUID hitId, LivingEntity attacker, LivingEntity target,
			String sourceType, BigDecimal calculated, BigDecimal amount,
			BigDecimal blockedByCap, BigDecimal effectiveApplied, boolean parryPunishment) {
		this.hitId = hitId;
		this.attacker = attacker;
		this.target = target;
		// Null sourceType becomes "UNKNOWN" and null numbers become zero. Unlike blockedByCap and
		// effectiveApplied, calculated and amount are not floored, so a negative amount is kept as
		// given.
		this.sourceType = sourceType == null ? "UNKNOWN" : sourceType;
		this.calculated = calculated == null ? BigDecimal.ZERO : calculated;
		this.amount = amount == null ? BigDecimal.ZERO : amount;
		this.blockedByCap = blockedByCap == null ? BigDecimal.ZERO : blockedByCap.max(BigDecimal.ZERO);
		this.effectiveApplied = effectiveApplied == null ? BigDecimal.ZERO : effectiveApplied.max(BigDecimal.ZERO);
		this.parryPunishment = parryPunishment;
	}

	public UUID hitId() { return hitId; }
	public UUID getHitId() { return hitId; }
	public LivingEntity attacker() { return attacker; }
	public LivingEntity getAttacker() { return attacker; }
	public LivingEntity target() { return target; }
	public LivingEntity getTarget() { return target; }
	public String sourceType() { return sourceType; }
	public String getSourceType() { return sourceType; }
	public BigDecimal calculated() { return calculated; }
	public BigDecimal getCalculated() { return calculated; }
	public BigDecimal amount() { return amount; }
	public BigDecimal getAmount() { return amount; }
	public BigDecimal modified() { return amount; }
	public BigDecimal getModified() { return amount; }
	public BigDecimal blockedByCap() { return blockedByCap; }
	public BigDecimal getBlockedByCap() { return blockedByCap; }
	public BigDecimal cappedAmount() { return blockedByCap; }
	public BigDecimal getCappedAmount() { return blockedByCap; }
	public BigDecimal effectiveApplied() { return effectiveApplied; }
	public BigDecimal getEffectiveApplied() { return effectiveApplied; }
	public boolean parryPunishment() { return parryPunishment; }
	public boolean isParryPunishment() { return parryPunishment; }
	/**
	 * Only null is replaced here, so amount may be set negative. Changing amount does not
	 * recompute blockedByCap or effectiveApplied, which keep their earlier values until their own
	 * setters, which floor at zero, are called.
	 */
	public void setAmount(BigDecimal value) { amount = value == null ? BigDecimal.ZERO : value; }
	public void setModified(BigDecimal value) { this.setAmount(value); }
	public void setBlockedByCap(BigDecimal value) { blockedByCap = value == null ? BigDecimal.ZERO : value.max(BigDecimal.ZERO); }
	public void setEffectiveApplied(BigDecimal value) { effectiveApplied = value == null ? BigDecimal.ZERO : value.max(BigDecimal.ZERO); }
}

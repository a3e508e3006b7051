/*
 * Cancelable Forge event exposing a hit's damage as an exact BigDecimal that listeners can
 * rewrite, together with a defense-penetration value. The constructor and setters normalise input,
 * so hitId, ability, amount and defensePenetration are never null and neither number is negative.
 * Each property has a record-style accessor and a get-prefixed one that return the same field.
 */
package com.dragonminez.champions.api.event;

import java.math.BigDecimal;
import java.util.UUID;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.eventbus.api.Cancelable;
import net.minecraftforge.eventbus.api.Event;

@Cancelable
public final class ChampionsExactDamageEvent extends Event {
	private final UUID hitId;
	private final LivingEntity attacker;
	private final LivingEntity target;
	private final DamageSource source;
	private final String ability;
	private BigDecimal amount;
	private BigDecimal defensePenetration = BigDecimal.ZERO;

	public ChampionsExactDamageEvent(UUID hitId, LivingEntity attacker, LivingEntity target,
			DamageSource source, String ability, BigDecimal amount) {
		this.hitId = hitId == null ? new UUID(0L, 0L) : hitId;
		this.attacker = attacker;
		this.target = target;
		this.source = source;
		this.ability = ability == null ? "dragonminez:unknown" : ability;
		this.setAmount(amount);
	}

	public UUID hitId() { return hitId; }
	public UUID getHitId() { return this.hitId(); }
	public LivingEntity attacker() { return attacker; }
	public LivingEntity getAttacker() { return this.attacker(); }
	public LivingEntity target() { return target; }
	public LivingEntity getTarget() { return this.target(); }
	public DamageSource source() { return source; }
	public DamageSource getSource() { return this.source(); }
	public String ability() { return ability; }
	public String getAbility() { return this.ability(); }

	public BigDecimal amount() { return amount; }
	public BigDecimal getAmount() { return this.amount(); }

	public void setAmount(BigDecimal amount) {
		// Negative values are clamped through max, e.g. -12.5 becomes 0 while 40.25 is kept with
		// its scale; null also becomes zero.
		this.amount = amount == null ? BigDecimal.ZERO : amount.max(BigDecimal.ZERO);
	}

	public BigDecimal getAmountExact() { return this.amount(); }
	/**
	 * Routes through setAmount, so the same null and negative clamping applies.
	 */
	public void setAmountExact(BigDecimal amount) { this.setAmount(amount); }

	public BigDecimal defensePenetration() { return defensePenetration; }
	public BigDecimal getDefensePenetration() { return this.defensePenetration(); }
	public void setDefensePenetration(BigDecimal value) {
		// Null or negative becomes zero, as in setAmount. There is no upper bound, so a large
		// value is stored unchanged.
		this.defensePenetration = value == null ? BigDecimal.ZERO : value.max(BigDecimal.ZERO);
	}
}

/*
 * Immutable Forge event describing damage committed to a target. It carries the hit id, the
 * attacker, the target, the exact BigDecimal amount, the ability and, optionally, the
 * DamageSource. It is not cancelable, and the shorter constructor delegates with a null source.
 */
package com.dragonminez.champions.api.event;

import java.math.BigDecimal;
import java.util.UUID;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.eventbus.api.Event;

public final class ChampionsDamageCommittedEvent extends Event {
    private final UUID hitId;
    private final LivingEntity attacker;
    private final LivingEntity target;
    private final BigDecimal amount;
    private final String ability;
    private final DamageSource source;

    public ChampionsDamageCommittedEvent(UUID hitId, LivingEntity attacker, LivingEntity target, BigDecimal amount, String ability) {
        this(hitId, attacker, target, amount, ability, null);
    }

    public ChampionsDamageCommittedEvent(UUID hitId, LivingEntity attacker, LivingEntity target, BigDecimal amount, String ability, DamageSource source) {
        this.hitId   = hitId;
        this.attacker = attacker;
        this.target   = target;
        this.amount   = amount;
        this.ability  = ability;
        this.source = source;
    }

    public UUID getHitId() { return hitId; }

    public LivingEntity getAttacker() { return attacker; }

    /** Objetivo que recibirá el daño. */
    public LivingEntity getTarget() { return target; }

    /**
     * The amount is stored without a null check, so getAmountString throws NullPointerException
     * when the event was built with a null amount.
     */
    public BigDecimal getAmount() { return amount; }
    /**
     * toPlainString avoids exponent notation, e.g. new BigDecimal("1E+3") prints as "1000" rather
     * than "1E+3".
     */
    public String getAmountString() { return amount.toPlainString(); }

    public String getAbility() { return ability; }

    /** DamageSource del impacto; null si el evento se creó sin él. */
    public DamageSource getSource() { return source; }
}

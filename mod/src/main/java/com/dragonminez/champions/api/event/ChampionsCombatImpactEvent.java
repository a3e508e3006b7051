/*
 * Cancelable Forge event for one combat hit from an attacker to a target. Listeners may rewrite
 * the damage amount and the impact mode through setters. The constructors and setters filter their
 * input, so the amount is never below zero and impactMode is never null.
 */
package com.dragonminez.champions.api.event;

import java.util.UUID;

import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.eventbus.api.Cancelable;
import net.minecraftforge.eventbus.api.Event;

@Cancelable
public final class ChampionsCombatImpactEvent extends Event {
    private final UUID sessionId;
    private final String ability;
    private final LivingEntity attacker;
    private final LivingEntity target;
    /**
     * Mutable so listeners can rescale the hit; the constructor and setAmount both floor it at
     * zero, e.g. -3.5f is stored as 0.0f and 12.0f is kept.
     */
    private float amount;
    private String impactMode;

    public ChampionsCombatImpactEvent(UUID sessionId, String ability, LivingEntity attacker, LivingEntity target, float amount) {
        this(sessionId, ability, attacker, target, amount, "NORMAL");
    }

    public ChampionsCombatImpactEvent(UUID sessionId, String ability, LivingEntity attacker, LivingEntity target, float amount, String impactMode) {
        this.sessionId = sessionId;
        this.ability = ability;
        this.attacker = attacker;
        this.target = target;
        this.amount = Math.max(0.0f, amount);
        this.setImpactMode(impactMode);
    }

    public UUID sessionId() { return sessionId; }

    public String ability() { return ability; }

    public LivingEntity attacker() { return attacker; }

    public LivingEntity target() { return target; }

    public float amount() { return amount; }

    public void setAmount(float amount) {
        this.amount = Math.max(0.0f, amount);
    }

    public String impactMode() {
        return impactMode;
    }

    public void setImpactMode(String impactMode) {
        // Accepts 1 to 32 characters drawn from letters, digits, underscore, colon, dot and
        // hyphen, e.g. "dragonminez:heavy". Anything else, such as null, "heavy hit" with its
        // space, or a 33-character id, falls back to "NORMAL" instead of throwing.
        if (impactMode != null && impactMode.matches("[A-Za-z0-9_:.-]{1,32}")) {
            this.impactMode = impactMode;
        } else {
            this.impactMode = "NORMAL";
        }
    }
}

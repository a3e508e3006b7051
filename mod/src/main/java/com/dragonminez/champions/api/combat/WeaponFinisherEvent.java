/*
 * Cancelable Forge event carrying the attacker, the victim, the style id and a fist flag of a
 * weapon finisher; listeners may cancel it through the event bus.
 */
package com.dragonminez.champions.api.combat;

import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.eventbus.api.Cancelable;
import net.minecraftforge.eventbus.api.Event;

@Cancelable
public class WeaponFinisherEvent extends Event {
    private final LivingEntity attacker;
    private final LivingEntity victim;
    private final String style;
    private final boolean fist;

    /**
     * Only the style is null-normalized, to the empty string; both entities are stored as given.
     */
    public WeaponFinisherEvent(LivingEntity attacker, LivingEntity victim, String style, boolean fist) {
        this.attacker = attacker; this.victim = victim; this.style = style == null ? "" : style; this.fist = fist;
    }
    public LivingEntity getAttacker() { return attacker; }
    public LivingEntity getVictim() { return victim; }
    public String getStyle() { return style; }
    public boolean isFist() { return fist; }
}

/*
 * Non-cancelable Forge event telling listeners that an entity's weapon style went from one id to
 * another, with a flag for a forced change.
 */
package com.dragonminez.champions.api.combat;

import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.eventbus.api.Event;

public class WeaponStyleChangeEvent extends Event {
    private final LivingEntity entity;
    private final String from;
    private final String to;
    private final boolean forced;

    /**
     * Null from or to ids are stored as empty strings; the entity is kept as given.
     */
    public WeaponStyleChangeEvent(LivingEntity entity, String from, String to, boolean forced) {
        this.entity = entity; this.from = from == null ? "" : from; this.to = to == null ? "" : to; this.forced = forced;
    }
    public LivingEntity getEntity() { return entity; }
    public String getFrom() { return from; }
    public String getTo() { return to; }
    public boolean isForced() { return forced; }
}

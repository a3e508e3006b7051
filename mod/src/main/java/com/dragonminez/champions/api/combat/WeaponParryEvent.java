/*
 * Non-cancelable Forge event reporting a parry with its defender, its attacker, whether it was
 * perfect, and the defender's style id.
 */
package com.dragonminez.champions.api.combat;

import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.eventbus.api.Event;

public class WeaponParryEvent extends Event {
    private final LivingEntity defender;
    private final LivingEntity attacker;
    private final boolean perfect;
    private final String defenderStyle;

    /**
     * A null defender style becomes the empty string so getDefenderStyle never returns null; both
     * entities are stored as passed.
     */
    public WeaponParryEvent(LivingEntity defender, LivingEntity attacker,
                            boolean perfect, String defenderStyle) {
        this.defender = defender; this.attacker = attacker; this.perfect = perfect;
        this.defenderStyle = defenderStyle == null ? "" : defenderStyle;
    }
    public LivingEntity getDefender() { return defender; }
    public LivingEntity getAttacker() { return attacker; }
    public boolean isPerfect() { return perfect; }
    public String getDefenderStyle() { return defenderStyle; }
}

package com.dragonminez.common.stats.techniques;

/** A close-range strike technique. */
public class StrikeAttackData extends TechniqueData {
    private float damageMultiplier = 1.0F;

    public StrikeAttackData() {
    }

    public StrikeAttackData(String id, String name, int cooldown) {
        setId(id);
        setName(name);
        setCooldown(cooldown);
        allowedRaces.add("ALL");
    }

    public float getDamageMultiplier() { return damageMultiplier; }

    /** Cooldown in ticks; a strike has nothing that changes it. */
    public int getActualCooldown() { return getCooldown(); }
}

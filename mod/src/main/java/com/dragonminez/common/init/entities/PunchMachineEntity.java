/*
 * Defines a training target whose damage handler records how much each hit would have dealt. It
 * keeps the latest amount and the highest one, and never applies the damage.
 */
package com.dragonminez.common.init.entities;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.Level;

/**
 * A punch machine: a training target that never moves or breaks and remembers the strongest hit
 * it took.
 */
public class PunchMachineEntity extends PathfinderMob {
    /**
     * Both hit records live only in memory; this class writes neither of them to NBT, so both
     * start at 0 again after a reload.
     */
    private float lastHit;
    private float bestHit;

    public PunchMachineEntity(EntityType<? extends PathfinderMob> type, Level level) {
        super(type, level);
        this.m_21530_();
    }

    public static AttributeSupplier.Builder createAttributes() {
        return PathfinderMob.m_21552_()
                .m_22268_(Attributes.f_22276_, 1000.0D)
                .m_22268_(Attributes.f_22279_, 0.0D)
                .m_22268_(Attributes.f_22278_, 1.0D);
    }

    @Override
    public boolean m_6469_(DamageSource source, float amount) {
        // Returns before recording when the level's f_46443_ flag is set, so only calls that pass
        // this check update the two fields.
        if (this.m_9236_().f_46443_) return false;
        lastHit = amount;
        // Hits of 12, 30 and then 8 leave lastHit at 8 and bestHit at 30.
        bestHit = Math.max(bestHit, amount);
        return false;
    }
}

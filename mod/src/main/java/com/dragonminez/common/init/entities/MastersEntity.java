/*
 * Defines a GeckoLib-animated NPC that stores a master name, has a fixed attribute set, and has
 * only two look goals, so it never walks on its own. Its damage handler turns away every hit. The
 * class gives no way to set the name, so the name comes from a subclass.
 */
package com.dragonminez.common.init.entities;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

import software.bernie.geckolib.animatable.GeoEntity;
import software.bernie.geckolib.core.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.core.animation.AnimatableManager;
import software.bernie.geckolib.util.GeckoLibUtil;

/**
 * A master: a named teacher NPC (Whis, Beerus, Popo, ...) that players talk to and train with.
 * Masters stay where they are placed and cannot be hurt.
 */
public class MastersEntity extends PathfinderMob implements GeoEntity {
    /**
     * Protected and never assigned in this class, so it stays null unless a subclass sets it;
     * getMasterName returns it unchanged.
     */
    protected String masterName;
    private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);

    /**
     * Adds no animation controllers, so GeckoLib plays nothing for a master unless a subclass
     * overrides this method.
     */
    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return cache;
    }

    public MastersEntity(EntityType<? extends PathfinderMob> type, Level level) {
        super(type, level);
        this.m_21530_();
    }

    public static AttributeSupplier.Builder createAttributes() {
        return PathfinderMob.m_21552_()
                .m_22268_(Attributes.f_22276_, 100.0D)
                .m_22268_(Attributes.f_22279_, 0.25D);
    }

    /**
     * Lower numbers win, so looking at a player within 8 blocks (priority 1) comes before idly
     * looking around (priority 2).
     */
    @Override
    protected void m_8099_() {
        this.f_21345_.m_25352_(1, new LookAtPlayerGoal(this, Player.class, 8.0F));
        this.f_21345_.m_25352_(2, new RandomLookAroundGoal(this));
    }

    public String getMasterName() {
        return masterName;
    }

    /**
     * Returns false for every source and amount without calling super, so no damage is applied.
     */
    @Override
    public boolean m_6469_(DamageSource source, float amount) {
        return false;
    }
}

/*
 * A GeckoLib animation controller that can swap its normal tick for a cast animation tick taken
 * from the flight model bridge. The swap happens only for entity owners that already have an
 * animation, that are not resetting or transitioning, whose pose no cinematic owns, and that are
 * not living entities in a neutral cinematic pose. If the cast tick is not finite, the normal tick
 * is used instead.
 */
package com.dragonminez.champions.client;

import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

import software.bernie.geckolib.core.animatable.GeoAnimatable;
import software.bernie.geckolib.core.animation.AnimationController;

public final class ChampionsNpcSkillAnimationController<T extends GeoAnimatable> extends AnimationController<T> {
    private final T owner;

    public ChampionsNpcSkillAnimationController(T owner, String name, int transitionLength, AnimationStateHandler<T> handler) {
        super(owner, name, transitionLength, handler);
        this.owner = owner;
    }

    @Override
    protected double adjustTick(double tick) {
        // The reset flag is read before super runs, so the check sees its value from before this
        // adjustment.
        boolean resetting = this.shouldResetTick;
        double normal = super.adjustTick(tick);
        if (resetting || this.currentAnimation == null || this.getAnimationState() == AnimationController.State.TRANSITIONING) {
            return normal;
        }
        if (this.owner instanceof Entity entity
                && !ChampionsCinematicClientState.ownsPose(entity)
                && (!(entity instanceof LivingEntity living) || !ChampionsCinematicNpcPose.isNeutral(living))) {
            // The client's m_91296_ value is passed with the entity so the bridge can compute the
            // cast tick for this frame.
            double cast = ChampionsCustomNpcFlightModelBridge.castAnimationTick(entity, Minecraft.m_91087_().m_91296_());
            return Double.isFinite(cast) ? cast : normal;
        }
        return normal;
    }
}

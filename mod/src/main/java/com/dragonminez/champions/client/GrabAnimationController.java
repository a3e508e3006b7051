/*
 * A GeckoLib controller named "champions_grab_controller" with a 4-tick transition, whose
 * adjustTick swaps in the grab spin clock while the entity spins, so holder and victim clips
 * advance in step.
 */
package com.dragonminez.champions.client;

import net.minecraft.world.entity.Entity;

import software.bernie.geckolib.core.animatable.GeoAnimatable;
import software.bernie.geckolib.core.animation.AnimationController;

public class GrabAnimationController<T extends GeoAnimatable>
        extends AnimationController<T> {

    public GrabAnimationController(T actor, AnimationStateHandler<T> handler) {
        super(actor, "champions_grab_controller", 4, handler);
    }

    @Override
    protected double adjustTick(double tick) {
        // Read before super.adjustTick handles the reset, so on a reset tick the normal value is
        // returned.
        boolean reset = shouldResetTick;
        double normal = super.adjustTick(tick);
        if (reset || currentAnimation == null
                || animationState != State.RUNNING) { return normal; }
        // During a spin throw the clip follows the shared spin clock instead of its own.
        double scene = animatable instanceof Entity entity
                ? GrabAnimationClient.spinAnimationTick(entity) : Double.NaN;
        return Double.isFinite(scene) ? scene : normal;
    }
}

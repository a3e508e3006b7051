/*
 * Loops an idle animation on the clockmaker body until the entity's phase reaches 2, then loops
 * the "nu" animation instead.
 */
package com.dragonminez.champions.bosses.relojoeiro;

import software.bernie.geckolib.core.animation.AnimationController;
import software.bernie.geckolib.core.animation.AnimationState;
import software.bernie.geckolib.core.animation.RawAnimation;
import software.bernie.geckolib.core.object.PlayState;

/** Controlador GeckoLib do relojoeiro: idle até a fase 2, depois nu. */
final class RelojoeiroControle extends AnimationController<RelojoeiroCorpoEntity> {
    private static final RawAnimation IDLE = RawAnimation.begin().thenLoop("animation.relojoeiro.idle");
    private static final RawAnimation NU = RawAnimation.begin().thenLoop("animation.relojoeiro.nu");

    RelojoeiroControle(RelojoeiroCorpoEntity animavel) {
        // The 8 is the transition time in ticks GeckoLib uses when blending from one loop to the
        // other.
        super(animavel, "relojoeiro", 8, RelojoeiroControle::escolher);
    }

    private static PlayState escolher(AnimationState<RelojoeiroCorpoEntity> estado) {
        // The handler runs each time the controller updates, so a phase change switches the loop
        // without any other trigger.
        return estado.setAndContinue(estado.getAnimatable().fase() >= 2 ? NU : IDLE);
    }
}

/*
 * Drives the Vigília body's looping animation: the controller registered here with a 10-tick
 * transition calls escolher, which reads the body's state and picks one of three loops.
 */
package com.dragonminez.champions.bosses.vigilia;

import software.bernie.geckolib.core.animation.AnimationController;
import software.bernie.geckolib.core.animation.AnimationState;
import software.bernie.geckolib.core.animation.RawAnimation;
import software.bernie.geckolib.core.object.PlayState;

/**
 * Controller de animação do corpo da Vigília.
 */
final class VigiliaControle extends AnimationController<VigiliaCorpoEntity> {
    private static final RawAnimation IDLE = RawAnimation.begin().thenLoop("animation.vigilia.idle");
    private static final RawAnimation PUPILA = RawAnimation.begin().thenLoop("animation.vigilia.pupila");
    private static final RawAnimation EXPOSTA = RawAnimation.begin().thenLoop("animation.vigilia.exposta");

    VigiliaControle(VigiliaCorpoEntity entidade) {
        super(entidade, "vigilia", 10, VigiliaControle::escolher);
    }

    /**
     * Exposed state wins over phase, so an exposed body in phase 3 or later still plays the
     * exposed loop; a body that is neither exposed nor past phase 2 idles.
     */
    private static PlayState escolher(AnimationState<VigiliaCorpoEntity> state) {
        VigiliaCorpoEntity corpo = state.getAnimatable();
        // Exposta tem prioridade; da fase 3 em diante, a pose da pupila.
        return state.setAndContinue(corpo.exposta() ? EXPOSTA : corpo.fase() >= 3 ? PUPILA : IDLE);
    }
}

package com.dragonminez.champions.bosses.leviata;

import java.util.HashMap;
import java.util.Map;

import software.bernie.geckolib.core.animation.AnimationController;
import software.bernie.geckolib.core.animation.AnimationState;
import software.bernie.geckolib.core.animation.RawAnimation;
import software.bernie.geckolib.core.object.PlayState;

/**
 * Controller do GeckoLib para o corpo do Leviatã: toca o clipe que o corpo indica, no tempo que o
 * próprio corpo informa.
 */
final class LeviataControle extends AnimationController<LeviataCorpoEntity> {

    /** Um {@code RawAnimation} por clipe, montado uma vez só. */
    private static final Map<String, RawAnimation> CRU = new HashMap<>();

    LeviataControle(LeviataCorpoEntity corpo) {
        super(corpo, "leviata_fenda", 0, LeviataControle::escolher);
    }

    private static PlayState escolher(AnimationState<LeviataCorpoEntity> estado) {
        // The cache is static, shared by all bodies and keyed by clip name. It grows with each
        // distinct clip and is never cleared.
        return estado.setAndContinue(CRU.computeIfAbsent(estado.getAnimatable().clipeCliente(),
                clipe -> RawAnimation.begin().thenPlayAndHold(clipe)));
    }

    /** Fora de um recomeço, o tique vem do tempo do clipe do corpo, limitado à duração da animação. */
    @Override
    protected double adjustTick(double elapsedTick) {
        // The flag is read before super.adjustTick, which can clear it.
        boolean recomeco = shouldResetTick;
        double tique = super.adjustTick(elapsedTick);
        if (recomeco || currentAnimation == null) return tique;
        // tClipe is in seconds and is converted to 20 ticks per second. For example, 1.5 s gives
        // 30 ticks, clamped between 0 and the animation length.
        double clipe = animatable.saida.tClipe * 20.0;
        return Math.max(0.0, Math.min(clipe, currentAnimation.animation().length()));
    }
}

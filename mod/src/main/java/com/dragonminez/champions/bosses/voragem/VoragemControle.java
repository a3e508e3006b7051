/*
 * Drives a GeckoLib animation for VoragemCorpoEntity with an 8-tick transition. It loops the idle
 * clip of the current phase, and when the entity's golpeSeq counter changes it plays that attack's
 * clip once before looping the idle clip of the attack's phase. The last seen sequence, the
 * attack's phase, clip and animation are kept in this controller instance between calls to
 * escolher.
 */
package com.dragonminez.champions.bosses.voragem;

import software.bernie.geckolib.core.animation.AnimationController;
import software.bernie.geckolib.core.animation.AnimationProcessor;
import software.bernie.geckolib.core.animation.AnimationState;
import software.bernie.geckolib.core.animation.RawAnimation;
import software.bernie.geckolib.core.object.PlayState;

final class VoragemControle extends AnimationController<VoragemCorpoEntity> {

    /**
     * Indexed by fase, so fase must be 0, 1 or 2.
     */
    private static final RawAnimation[] LACO = {
            RawAnimation.begin().thenLoop(VoragemFxIds.laco(0)),
            RawAnimation.begin().thenLoop(VoragemFxIds.laco(1)),
            RawAnimation.begin().thenLoop(VoragemFxIds.laco(2))
    };

    /**
     * The sentinel means no sequence has been seen yet; the first call adopts the current value
     * without playing anything, so an attack already under way is not replayed.
     */
    private int seqVisto = Integer.MIN_VALUE;
    private int faseDoGolpe;
    private RawAnimation golpe;
    private String clipeGolpe = "";

    VoragemControle(VoragemCorpoEntity corpo) {
        super(corpo, "voragem", 8, VoragemControle::escolher);
    }

    private static PlayState escolher(AnimationState<VoragemCorpoEntity> estado) {
        VoragemCorpoEntity corpo = estado.getAnimatable();
        // Another controller using this handler just continues with no change.
        if (!(estado.getController() instanceof VoragemControle c)) {
            return PlayState.CONTINUE;
        }
        int fase = corpo.fase();
        int seq = corpo.golpeSeq();
        if (c.seqVisto == Integer.MIN_VALUE) {
            c.seqVisto = seq;
        } else if (seq != c.seqVisto) {
            // A new attack started: play its clip once, then loop the phase idle.
            c.seqVisto = seq;
            String clipe = VoragemFxIds.clipeDoGolpe(corpo.golpe(), fase);
            // An empty clip name means this attack has no clip in this phase, so the idle loop is
            // used.
            if (!clipe.isEmpty()) {
                c.clipeGolpe = clipe;
                c.faseDoGolpe = fase;
                c.golpe = RawAnimation.begin().thenPlay(clipe).thenLoop(VoragemFxIds.laco(fase));
                // Forcing a reset lets the same clip replay even when it matches the previous
                // attack's clip.
                c.forceAnimationReset();
                return estado.setAndContinue(c.golpe);
            }
            c.golpe = null;
        }
        if (c.golpe != null) {
            AnimationProcessor.QueuedAnimation atual = c.getCurrentAnimation();
            // The clip counts as finished once the current animation has a different name, meaning
            // the queue has moved on to the loop; a null current animation counts as not finished.
            boolean terminou = atual != null && atual.animation() != null
                    && !c.clipeGolpe.equals(atual.animation().name());
            // The attack animation is kept while its clip still plays or while the phase is
            // unchanged, because its loop is then the same one LACO would give; it is dropped only
            // after the clip ends and the phase changes.
            if (!terminou || fase == c.faseDoGolpe) {
                return estado.setAndContinue(c.golpe);
            }
            c.golpe = null;
        }
        return estado.setAndContinue(LACO[fase]);
    }
}

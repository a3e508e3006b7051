/*
 * Wraps one altar block entity as a GeckoLib animatable that drives the seven ball bones. Each
 * ball has its own controller, which plays a drop animation once the altar reports the ball placed
 * and a lift animation briefly after removal. ballVisible separately decides whether each ball
 * bone is drawn. Both read the clock from now(). While ManagedDragonPresentation owns the altar,
 * its ball poses override visibility and every ball controller stops.
 */
package com.dragonminez.client.init.blocks.renderer;

import com.dbchampions.core.common.blockentity.DragonAltarBlockEntity;
import com.dragonminez.champions.cutscene.CutsceneClock;
import com.dragonminez.champions.dragon.ManagedDragonPresentation;

import software.bernie.geckolib.core.animatable.GeoAnimatable;
import software.bernie.geckolib.core.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.core.animation.AnimatableManager;
import software.bernie.geckolib.core.animation.AnimationController;
import software.bernie.geckolib.core.animation.AnimationState;
import software.bernie.geckolib.core.animation.RawAnimation;
import software.bernie.geckolib.core.object.PlayState;
import software.bernie.geckolib.util.GeckoLibUtil;
import software.bernie.geckolib.util.RenderUtils;

/**
 * One altar in the world viewed as a GeckoLib animatable. A fresh instance per block entity, so the
 * per-controller cache cannot mix the seven balls of two different altars. Each ball restarts its timeline
 * when its drop begins.
 */
public final class DragonAltarAnimatable implements GeoAnimatable {

    private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);
    private final DragonAltarBlockEntity altar;
    /**
     * Indexed by star 1 to 7. It marks that the drop has started for the current placement, so the
     * controller is reset once when the ball lands and once when it is removed.
     */
    private final boolean[] dropped = new boolean[8];

    public DragonAltarAnimatable(DragonAltarBlockEntity altar) {
        this.altar = altar;
    }

    public DragonAltarBlockEntity altar() {
        return altar;
    }

    private static final RawAnimation[] DROP = new RawAnimation[8];
    private static final RawAnimation[] LIFT = new RawAnimation[8];

    static {
        // Animation names are built from the star number, so the animation file needs
        // colocar_esfera_1 to 7 and retirar_esfera_1 to 7; slot 0 stays null.
        for (int star = 1; star <= 7; star++) {
            DROP[star] = RawAnimation.begin().thenPlay("animation.dragon_altar.colocar_esfera_" + star);
            LIFT[star] = RawAnimation.begin().thenPlay("animation.dragon_altar.retirar_esfera_" + star);
        }
    }

    private static final long HOLD_TICKS = 100;

    private long seen = Long.MIN_VALUE;

    private long now() {
        long t = altar.m_58904_() == null ? 0L : altar.m_58904_().m_46467_();
        if (!CutsceneClock.Family.SHENLONG.realTime()) return t;
        // In SHENLONG real-time mode the returned value only moves forward, unless the raw value
        // falls more than 600 behind. For example, with seen at 1000, a raw 900 still returns
        // 1000, but a raw 300 resets seen to 300.
        if (seen == Long.MIN_VALUE || t > seen || seen - t > 600L) seen = t;
        return seen;
    }

    /** The summoning stages own the balls for its whole span; the idle visibility only runs outside it. */
    public boolean ballVisible(int star) {
        ManagedDragonPresentation.BallPose summoning = ManagedDragonPresentation.ballPose(altar.m_58899_(), star - 1);
        if (summoning != null) return summoning.visible();
        long now = now();
        // A present ball stays hidden until its placedAt time. A removed ball stays drawn for 7
        // units so its lift shows. Otherwise it shows within HOLD_TICKS of activation only if bit
        // star-1 of activatedMask is set; star 3 checks 0b100.
        if (altar.present(star)) return now >= altar.placedAt(star);
        long removed = altar.removedAt(star);
        if (removed > 0 && now - removed < 7L) return true;
        long activated = altar.activatedAt();
        return activated > 0 && now - activated < HOLD_TICKS && (altar.activatedMask() & (1 << (star - 1))) != 0;
    }

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        for (int star = 1; star <= 7; star++) {
            final int n = star;
            controllers.add(new AnimationController<>(this, "esfera_" + n, 0, state -> summoning() ? PlayState.STOP : ball(state, n)));
        }
    }

    private PlayState ball(AnimationState<DragonAltarAnimatable> state, int star) {
        long now = now();

        if (altar.present(star)) {
            long placed = altar.placedAt(star);
            if (now < placed) {
                dropped[star] = false;
                return PlayState.STOP;
            }
            if (!dropped[star]) {
                // A ball whose placement is already more than 18 units old when first seen never
                // starts its drop. Otherwise the reset makes the drop play from its first frame.
                if (now - placed > 18L) return PlayState.STOP;
                dropped[star] = true;
                state.getController().forceAnimationReset();
            }
            return state.setAndContinue(DROP[star]);
        }

        // Clearing the flag and resetting here makes LIFT start from its first frame and readies
        // the next placement's drop.
        if (dropped[star]) {
            dropped[star] = false;
            state.getController().forceAnimationReset();
        }
        long removed = altar.removedAt(star);
        return removed > 0 && now - removed < 7L ? state.setAndContinue(LIFT[star]) : PlayState.STOP;
    }

    private boolean summoning() {
        return ManagedDragonPresentation.ownsAltar(altar.m_58899_());
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return this.cache;
    }

    @Override
    public double getTick(Object object) {
        return RenderUtils.getCurrentTick();
    }
}

package com.dragonminez.champions.client;

import com.dragonminez.common.init.entities.ki.SPDragonFistEntity;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import software.bernie.geckolib.core.animation.AnimatableManager;
import software.bernie.geckolib.core.animation.AnimationController;
import software.bernie.geckolib.core.animation.RawAnimation;

/**
 * Client-only animation host for the Dragon Fist cinematic. This subclass supplies the
 * presentation clock and the scripted position and rotation.
 */
public final class ChampionsDragonPresentationEntity extends SPDragonFistEntity {
    private float yaw;
    private float pitch;
    private double clock;
    private double presentationTime;

    public double presentationTime() { return presentationTime; }

    // Per bone: the last value returned and the roar offset it contained.
    private final Map<String, float[]> roarState = new HashMap<>();

    /** Adds a roar offset on top of the bone's current value. */
    public float withRoar(String boneName, float current, float target) {
        // The first slot starts as NaN, which never equals any value, so the first call always
        // treats the current value as the base.
        float[] state = roarState.computeIfAbsent(boneName, ignored -> new float[]{Float.NaN, 0.0F});
        // If the bone still holds our previous output, strip the previous offset first so offsets
        // do not accumulate.
        float base = current == state[0] ? state[0] - state[1] : current;
        // Example: current 10, target 2 returns 12. Next frame the bone still reads 12, so with
        // target 3 the base is 10 and 13 is returned. If something else wrote 11 instead, 11
        // becomes the base and 14 is returned.
        state[0] = base + target;
        state[1] = target;
        return state[0];
    }

    public ChampionsDragonPresentationEntity(Level level, LivingEntity owner) {
        super(level, owner);
        if (!level.m_5776_()) {
            throw new IllegalArgumentException("Presentation entity is client-only");
        }
        setFiring(true);
        setMaxLife(240);
    }

    /** Publishes one scripted sample to every read in the normal render path. */
    public void sample(double presentationTicks, Vec3 point, Vec3 facing) {
        // A null or non-finite point is ignored, and the previous sample stays in effect.
        if (point == null || !Double.isFinite(point.f_82479_) || !Double.isFinite(point.f_82480_)
                || !Double.isFinite(point.f_82481_)) {
            return;
        }
        // A missing, non-finite or near-zero facing falls back to +X.
        if (facing == null || !Double.isFinite(facing.f_82479_) || !Double.isFinite(facing.f_82480_)
                || !Double.isFinite(facing.f_82481_) || facing.m_82556_() < 1.0E-8) {
            facing = new Vec3(1, 0, 0);
        }
        presentationTime = presentationTicks;
        // The animation clock starts at presentation tick 85. Tick 100 gives 15, and anything up
        // to 85 gives 0.
        clock = Math.max(0.0, presentationTicks - 85.0);
        f_19797_ = (int) presentationTicks;
        m_146884_(point);
        m_20011_(m_6972_(m_20089_()).m_20393_(point));
        m_6842_(false);
        f_19811_ = true;
        m_20256_(Vec3.f_82478_);
        f_19812_ = false;
        // Facing (1, 0, 0) gives yaw -90°. An upward facing gives negative pitch, down to -90° for
        // straight up.
        yaw = (float) Math.toDegrees(Math.atan2(-facing.f_82479_, facing.f_82481_));
        pitch = (float) -Math.toDegrees(Math.atan2(facing.f_82480_,
                Math.sqrt(facing.f_82479_ * facing.f_82479_ + facing.f_82481_ * facing.f_82481_)));
        m_146922_(yaw);
        m_146926_(pitch);
        f_19859_ = yaw;
        f_19860_ = pitch;
    }

    // State is driven only through sample(); vanilla ticking is disabled.
    @Override
    public void m_8119_() {}

    @Override
    public float getLockedYaw() { return yaw; }

    @Override
    public float getLockedPitch() { return pitch; }

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        controllers.add(new AnimationController<ChampionsDragonPresentationEntity>(this, "ultimate_dragon", 0,
                state -> state.setAndContinue(RawAnimation.begin().thenLoop("idle"))) {
            @Override
            protected double adjustTick(double ageCount) {
                // A resetting evaluation keeps the controller's own tick; afterwards the animation
                // follows the presentation clock.
                boolean firstEvaluation = shouldResetTick;
                // The reset flag is read before the super call because that call can change it.
                double natural = super.adjustTick(ageCount);
                // If no animation is current yet, the controller's own tick is used.
                return !firstEvaluation && currentAnimation != null
                        ? ChampionsDragonPresentationEntity.this.clock : natural;
            }
        });
    }
}

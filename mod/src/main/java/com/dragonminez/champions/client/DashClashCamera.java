/*
 * Drives the local player's camera through a dash clash fight, easing between the view the player
 * would normally have and a scripted shot. Each frame, shot starts the takeover by storing the
 * current camera type and forcing third-person back, then builds a plan from the fight's phase
 * (impact keys, a contest orbit, or a resolution timeline) and eases a shared weight toward the
 * plan's target. The weight and the plan's fov and shake stay in static fields that the viewport
 * handlers read to zoom and jitter the view. Control ends through restore, which puts the stored
 * camera type back, or through yieldTo, which hands that type to the caller instead.
 */
package com.dragonminez.champions.client;

import com.dragonminez.champions.combat.DashClashTimelines;
import com.dragonminez.champions.fight.client.FightCamera;
import com.dragonminez.client.flight.FlightOrientationHandler;
import com.dragonminez.common.config.ConfigManager;
import com.dragonminez.common.config.GeneralUserConfig;

import net.minecraft.client.CameraType;
import net.minecraft.client.Minecraft;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ViewportEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "dragonminez", value = Dist.CLIENT)
public final class DashClashCamera {

    public record Shot(Vec3 pos, float yaw, float pitch) {
    }

    /**
     * Camera type in use before the takeover; it is non-null exactly while this camera is active,
     * and every handler checks it first.
     */
    private static CameraType previous;

    /**
     * Blend from 0 (normal view) to 1 (planned shot), eased each frame toward the plan's target
     * weight.
     */
    private static float weight;
    /**
     * FOV multiplier taken from the current plan; fov applies it scaled by weight.
     */
    private static float fovNow = 1.0F;
    private static float shakeNow;

    /**
     * Last smoothed camera position; null makes the next framed shot snap instead of gliding.
     */
    private static Vec3 lastPos;
    private static float lastYaw;
    private static float lastPitch;
    /**
     * nanoTime of the previous shot call; 0 means there was none, which gives the next frame a dt
     * of zero.
     */
    private static long lastFrame;

    /**
     * Fight handed away by yieldTo; shot treats it as unwanted so the camera does not immediately
     * take it back.
     */
    private static DashClashAnimationClient.Fight yielded;

    private DashClashCamera() {
    }

    public static float weight() {
        return weight;
    }

    /**
     * True while a local fight exists or the camera is still active, including while it eases out.
     */
    public static boolean claims() {
        return DashClashAnimationClient.localFight() != null
                || previous != null;
    }

    /**
     * Gives up control without switching the camera type itself: clears the blend state and
     * returns the stored type to the caller, or returns null when inactive.
     */
    public static CameraType yieldTo() {
        if (previous == null) {
            return null;
        }
        CameraType p = previous;
        yielded = DashClashAnimationClient.localFight();
        previous = null;
        weight = 0.0F;
        lastPos = null;
        lastFrame = 0L;
        shakeNow = 0.0F;
        fovNow = 1.0F;
        return p;
    }

    public static Shot shot(BlockGetter level, Entity entity, float partial, Vec3 vanilla) {
        Minecraft mc = Minecraft.m_91087_();
        // Only the local player's own gameplay camera is driven.
        if (mc.f_91074_ == null || entity != mc.f_91074_ || !FusionClient.gameplayCamera(entity)) {
            return null;
        }

        DashClashAnimationClient.Fight f = DashClashAnimationClient.localFight();
        // Role is -1 when there is no fight, when the fight was yielded, or when roleOf gives a
        // negative value.
        int me = f != null && f != yielded ? f.roleOf(mc.f_91074_.m_19879_()) : -1;
        boolean wanted = me >= 0;

        if (wanted && previous == null) {
            begin();
        }
        if (previous == null) {
            return null;
        }

        long now = System.nanoTime();
        // Seconds since the last frame, capped at 0.1 so a stall cannot make the smoothing jump.
        float dt = (lastFrame == 0L) ? 0.0F : Math.min(0.1F, (now - lastFrame) / 1_000_000_000F);
        lastFrame = now;

        Vec3 eye = lastPos;
        Vec3 focus = null;
        float target = 0.0F;
        float fov = 1.0F;
        boolean cut = false;

        if (wanted) {
            float t = DashClashAnimationClient.now();
            Plan p = plan(f, me, t);
            eye = p.eye;
            focus = p.focus;
            fov = p.fov;
            cut = p.cut;
            target = p.weight;
            shakeNow = p.shake;
        } else {
            shakeNow = 0.0F;
        }

        // Rises faster than it falls back.
        weight += (target - weight) * (1.0F - (float) Math.exp(-dt * (target > weight ? 30.0F : 18.0F)));
        fovNow = fov;

        // Once the fight is gone and the weight has faded below 0.004, the stored camera type is
        // restored; a null eye alone returns null without restoring.
        if ((!wanted && weight < 0.004F) || eye == null) {
            if (!wanted) {
                restore();
            }
            return null;
        }

        Vec3 olho = entity.m_20299_(partial);
        // The unblended view: the eye position in first person, the vanilla position in
        // third-person back, and for front view a point 4 blocks ahead of the eyes, pulled in by
        // safe.
        Vec3 normal = previous == CameraType.FIRST_PERSON ? olho : vanilla;
        if (previous == CameraType.THIRD_PERSON_FRONT) {
            normal = safe(level, entity, olho,
                    olho.m_82549_(entity.m_20252_(partial).m_82490_(4.0D)));
        }
        // Front view looks back at the player, so yaw gets 180 added and pitch is negated.
        float normalYaw = entity.m_5675_(partial) + (previous == CameraType.THIRD_PERSON_FRONT ? 180.0F : 0.0F);
        float normalPitch = entity.m_5686_(partial)
                * (previous == CameraType.THIRD_PERSON_FRONT ? -1.0F : 1.0F);

        // The planned eye is pulled toward the focus so no block sits between them.
        Vec3 plano = focus == null ? eye : safe(level, entity, focus, eye);
        if (lastPos != null && !cut && focus != null) {
            // Exponential glide at rate 22 per second: at dt 1/60 about 31% of the remaining gap
            // is closed each frame; cuts skip it and snap.
            plano = lastPos.m_165921_(plano, 1.0D - Math.exp(-dt * 22.0D));
        }

        float pYaw = lastYaw;
        float pPitch = lastPitch;
        if (focus != null) {
            Vec3 d = focus.m_82546_(plano);
            // atan2(z, x) minus 90 matches the game's yaw, where 0 faces +z: d = (0, 0, 1) gives
            // 90 - 90 = 0; pitch is negative when looking up.
            pYaw = (float) (Math.toDegrees(Math.atan2(d.f_82481_, d.f_82479_)) - 90.0D);
            pPitch = (float) -Math.toDegrees(Math.atan2(d.f_82480_,
                    Math.sqrt(d.f_82479_ * d.f_82479_ + d.f_82481_ * d.f_82481_)));
            if (lastPos != null && !cut) {
                float k = (float) (1.0D - Math.exp(-dt * 22.0D));
                // The wrapped difference makes the yaw turn the short way round.
                pYaw = lastYaw + Mth.m_14177_(pYaw - lastYaw) * k;
                pPitch = Mth.m_14179_(k, lastPitch, pPitch);
            }
            // The last pose is only updated when there is a focus; otherwise the previous yaw and
            // pitch are reused.
            lastPos = plano;
            lastYaw = pYaw;
            lastPitch = pPitch;
        }

        // Smoothstep on the weight: 0.5 stays 0.5, while 0.25 becomes 0.156.
        float w = smooth(weight);
        OwnEyesLens.frame(entity, previous, w);
        return new Shot(
                normal.m_165921_(plano, w),
                normalYaw + Mth.m_14177_(pYaw - normalYaw) * w,
                Mth.m_14179_(w, normalPitch, pPitch));
    }

    private record Plan(Vec3 eye, Vec3 focus, float fov, boolean cut, float weight, float shake) {
    }

    private static Plan plan(DashClashAnimationClient.Fight f, int me, float t) {
        // Both markers negative means the impact phase, timed from startedAt.
        if (f.contestAt < 0.0F && f.resolveAt < 0.0F) {
            float u = t - f.startedAt;
            K k = keys(DashClashTimelines.CAM_IMPACT, u);
            return new Plan(f.world(me, k.ex, k.ey, k.ez), f.world(me, k.fx, k.fy, k.fz),
                    k.fov, k.cut, 1.0F, track(DashClashTimelines.SHAKE_IMPACT, u));
        }

        if (f.resolveAt < 0.0F) {
            float u = t - f.contestAt;
            float uo = FightCamera.reducedMotion() ? 0.0F : u;
            // Slow orbit that closes in while the contest runs.
            double ang = Math.toRadians(100.0F + -1.8F * uo);
            double r = Math.max(2.6F, 3.0F + -0.015F * uo);
            double ox = 0.82 + r * Math.cos(ang);
            double oy = 1.65F + 0.18F * Math.sin(uo / 7.0D);
            double oz = r * Math.sin(ang);

            // With u at 999 the search walks to the last key timed at or before 999, so the orbit
            // blends out of the pose where the impact shot ended.
            K last = keys(DashClashTimelines.CAM_IMPACT, 999.0F);
            double mix = smooth(u / 4.0F);
            Vec3 eye = f.world(me,
                    Mth.m_14139_(mix, last.ex, ox), Mth.m_14139_(mix, last.ey, oy), Mth.m_14139_(mix, last.ez, oz));

            float[] hit = f.lastHit(t);
            // Punch falls linearly to zero as hit[0] reaches 2.5: hit[0] 1 with hit[1] 1 gives
            // 0.6.
            float punch = hit == null ? 0.0F : hit[1] * Math.max(0.0F, 1.0F - hit[0] / 2.5F);
            float fov = Math.max(0.9F, 0.97F + -0.002F * uo)
                    - 0.025F * punch * FightCamera.punchScale();

            // Shake grows with the gap between the two clash values: a gap of 4 gives a base of
            // 0.5.
            int lead = Math.abs(ChampionsCombatClientState.clashFirstValue()
                    - ChampionsCombatClientState.clashSecondValue());
            float shake = (0.125F * lead)
                    + (hit == null ? 0.0F : hit[1] * 0.9F * Math.max(0.0F, 1.0F - hit[0] / 2.0F));

            return new Plan(eye, f.world(me, 0.82, 1.38, 0.0),
                    fov, false, 1.0F, shake);
        }

        // The resolution timeline starts 2 after resolveAt; clamping at 0 holds the first key
        // until then.
        float u = Math.max(0.0F, t - f.resolveAt - 2.0F);
        // A tie (finish 0 or no winner) frames the shot on the local player's role; otherwise it
        // is framed on the winner.
        boolean tie = f.finish == 0 || f.winner < 0;
        DashClashTimelines.Key[] ks = tie ? DashClashTimelines.CAM_TIE
                : (f.finish == 1 ? DashClashTimelines.CAM_FINISH_A : DashClashTimelines.CAM_FINISH_B);
        int frame = tie ? me : f.winner;
        K k = keys(ks, u);
        Vec3 eye = f.world(frame, k.ex, k.ey, k.ez);
        Vec3 focus = f.world(frame, k.fx, k.fy, k.fz);
        float shake = track(tie ? DashClashTimelines.SHAKE_TIE
                : (f.finish == 1 ? DashClashTimelines.SHAKE_A : DashClashTimelines.SHAKE_B), u);
        float fade = 1.0F;

        if (f.ended()) {
            float d = t - f.endAt;
            int loser = f.loser();
            // If the loser's entity is not found in the client level, the shot stays on the
            // timeline.
            Entity flying = loser < 0 ? null
                    : Minecraft.m_91087_().f_91073_.m_6815_(loser == 0 ? f.first : f.second);
            if (flying != null) {
                // Follow the loser as they are knocked away.
                Vec3 from = f.world(loser, 0.0D, 0.0D, 0.0D);
                Vec3 at = flying.m_20318_(Minecraft.m_91087_().m_91296_());
                float blend = smooth(d / 4.0F);
                focus = focus.m_165921_(at.m_82520_(0.0D, flying.m_20206_() * 0.6D, 0.0D), blend);
                eye = eye.m_82549_(at.m_82546_(from).m_82490_(0.55F * blend));
            }
            // For a win the fade starts 5 after the end and lasts 6: at d 8 the target is 1 -
            // smooth(0.5) = 0.5, and at d 11 it is 0. A tie starts fading at once.
            fade = 1.0F - smooth((d - (tie ? 0.0F : 5.0F))
                    / 6.0F);
        }
        return new Plan(eye, focus, k.fov, k.cut, fade, shake);
    }

    private record K(double ex, double ey, double ez, double fx, double fy, double fz, float fov, boolean cut) {
    }

    /**
     * Finds the last key at or before u (index 0 if u precedes them all) and
     * smootherstep-interpolates to the next key; a following cut key holds the current pose. The
     * cut flag stays true for 0.5 after a cut key so shot skips smoothing.
     */
    private static K keys(DashClashTimelines.Key[] ks, float u) {
        int i = 0;
        while (i + 1 < ks.length && ks[i + 1].t() <= u) {
            i++;
        }
        DashClashTimelines.Key a = ks[i];
        DashClashTimelines.Key b = ks[Math.min(ks.length - 1, i + 1)];
        boolean cut = a.cut() && u - a.t() < 0.5F;
        if (b == a || u <= a.t() || b.cut()) {
            return new K(a.ex(), a.ey(), a.ez(), a.fx(), a.fy(), a.fz(), a.fov(), cut);
        }
        float s = smoother((u - a.t()) / (b.t() - a.t()));
        return new K(Mth.m_14139_(s, a.ex(), b.ex()), Mth.m_14139_(s, a.ey(), b.ey()), Mth.m_14139_(s, a.ez(), b.ez()),
                Mth.m_14139_(s, a.fx(), b.fx()), Mth.m_14139_(s, a.fy(), b.fy()), Mth.m_14139_(s, a.fz(), b.fz()),
                Mth.m_14179_(s, a.fov(), b.fov()), cut);
    }

    /**
     * Each entry is {start, length, amplitude}, a pulse decaying linearly to zero, and overlapping
     * pulses take the maximum: {1, 2, 0.8} at u 2 gives 0.4.
     */
    static float track(float[][] list, float u) {
        float v = 0.0F;
        for (float[] e : list) {
            float k = u - e[0];
            if (k >= 0.0F && k < e[1]) {
                v = Math.max(v, e[2] * (1.0F - k / e[1]));
            }
        }
        return v;
    }

    private static void begin() {
        Minecraft mc = Minecraft.m_91087_();
        // Any transformation camera is told to give way before this one records and forces the
        // camera type.
        TransformationCamera.yieldCamera();
        previous = mc.f_91066_.m_92176_();
        mc.f_91066_.m_92157_(CameraType.THIRD_PERSON_BACK);
        lastPos = null;
        lastFrame = 0L;
        weight = 0.0F;
    }

    private static void restore() {
        Minecraft mc = Minecraft.m_91087_();
        // Switches back only if the camera type is still the forced one, leaving any change the
        // player made meanwhile.
        if (previous != null && mc.f_91066_.m_92176_() == CameraType.THIRD_PERSON_BACK) {
            mc.f_91066_.m_92157_(previous);
        }
        previous = null;
        weight = 0.0F;
        lastPos = null;
        lastFrame = 0L;
        shakeNow = 0.0F;
        fovNow = 1.0F;
        FlightOrientationHandler.reset();
    }

    @SubscribeEvent
    public static void renderStart(TickEvent.RenderTickEvent event) {
        if (event.phase != TickEvent.Phase.START || previous == null) {
            return;
        }
        Minecraft mc = Minecraft.m_91087_();
        // Leaving the world while active ends the takeover.
        if (mc.f_91074_ == null || mc.f_91073_ == null) {
            restore();
        }
    }

    @SubscribeEvent
    public static void shake(ViewportEvent.ComputeCameraAngles event) {
        if (previous == null || weight <= 0.0F) {
            return;
        }
        GeneralUserConfig config = ConfigManager.getUserConfig();
        if (!config.getCinematicScreenEffects()) {
            return;
        }
        // The amplitude scales by weight, the user's cinematic shake setting, a game option value
        // and the fight motion scale.
        float s = shakeNow * weight * 1.4F
                * config.getCinematicShakeIntensity().floatValue()
                * Minecraft.m_91087_().f_91066_.m_231924_().m_231551_().floatValue()
                * FightCamera.motionScale();
        if (s <= 0.0F) {
            return;
        }
        double t = System.nanoTime() / 1_000_000_000D;
        // Three sines at unrelated frequencies give an irregular jitter, with pitch at 70% and
        // roll at 35% of the yaw amplitude.
        event.setYaw(event.getYaw() + (float) (Math.sin(t * 31.1D) * s));
        event.setPitch(event.getPitch() + (float) (Math.sin(t * 37.7D + 0.7D) * s * 0.7D));
        event.setRoll(event.getRoll() + (float) (Math.sin(t * 23.3D) * s * 0.35D));
    }

    @SubscribeEvent
    public static void fov(ViewportEvent.ComputeFov event) {
        if (previous == null || weight <= 0.0F) {
            return;
        }
        // A fovNow of 0.9 at weight 0.5 multiplies the FOV by 0.95.
        event.setFOV(event.getFOV() * (1.0D + (fovNow - 1.0D) * weight));
    }

    // Pulls the desired position toward focus until none of the corner rays hits a block.
    private static Vec3 safe(BlockGetter level, Entity e, Vec3 focus, Vec3 desired) {
        Vec3 v = desired.m_82546_(focus);
        double len = v.m_82553_();
        if (len < 0.001D) {
            return focus;
        }
        // Eight rays run from the corners of a 0.32-wide cube; each hit cuts the allowed distance
        // to the hit distance minus a 0.25 margin, never below 0.
        double allowed = len;
        for (double x : new double[]{-0.16, 0.16}) {
            for (double y : new double[]{-0.16, 0.16}) {
                for (double z : new double[]{-0.16, 0.16}) {
                    Vec3 o = new Vec3(x, y, z);
                    BlockHitResult hit = level.m_45547_(new ClipContext(
                            focus.m_82549_(o), desired.m_82549_(o),
                            ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, e));
                    if (hit.m_6662_() != HitResult.Type.MISS) {
                        allowed = Math.min(allowed,
                                Math.max(0.0D, focus.m_82549_(o).m_82554_(hit.m_82450_()) - 0.25));
                    }
                }
            }
        }
        return focus.m_82549_(v.m_82490_(allowed / len));
    }

    private static float smooth(float x) {
        x = Mth.m_14036_(x, 0.0F, 1.0F);
        // Smoothstep 3x² - 2x³ on the clamped input, with flat ends at 0 and 1.
        return x * x * (3.0F - 2.0F * x);
    }

    private static float smoother(float x) {
        x = Mth.m_14036_(x, 0.0F, 1.0F);
        // Smootherstep 6x⁵ - 15x⁴ + 10x³, whose first and second derivatives are zero at both
        // ends, so keyframe moves start and stop without a jolt.
        return x * x * x * (x * (x * 6.0F - 15.0F) + 10.0F);
    }
}

/*
 * Drives the local player's camera during flow fights. Each frame `shot()` decides whether the
 * local fight wants the camera. On first need, `begin()` saves the current camera type and forces
 * third-person back. `plan()` then builds an eye, focus, FOV and shake from the beat, hit and
 * finisher timestamps. `shot()` smooths that plan and blends it with the player's normal view by
 * `weight`. The two viewport handlers read the shared `weight`, `fovNow` and `shakeNow` to add
 * shake and FOV. `restore()` puts the saved camera type back once the weight has faded, or when
 * the player or level disappears.
 */
package com.dragonminez.champions.client;

import com.dragonminez.champions.combat.FlowTimelines;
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

/** Cinematic camera for flow fights the local player takes part in. Shots are planned
 *  around the contact point of the current beat or finisher, blended with the vanilla
 *  view by a smoothed weight, and decorated with shake and FOV punch-ins that follow
 *  the user's cinematic options. */
@Mod.EventBusSubscriber(modid = "dragonminez", value = Dist.CLIENT)
public final class FlowCamera {

    private FlowCamera() {}

    /**
     * Camera type saved by `begin()`; non-null means the flow camera holds the camera, and every
     * entry point checks it first.
     */
    private static CameraType previous;
    /** 0 out of the fight, 1 at the full push-in. */
    private static float weight;

    /** Eye position and facing angles of a computed shot. */
    public record CameraShot(Vec3 pos, float yaw, float pitch) {}

    /**
     * Last planned FOV multiplier and shake, kept for the viewport handlers, which run separately
     * from `shot()`.
     */
    private static float fovNow = 1f, shakeNow;
    /**
     * Smoothed eye of the previous frame; null makes the next frame snap instead of easing.
     */
    private static Vec3 lastPos;
    private static float lastYaw, lastPitch;
    /**
     * `System.nanoTime()` of the previous `shot()` call; 0 makes the next frame's time step 0.
     */
    private static long lastFrame;
    /**
     * Id of the last planned shot; -1 guarantees the first plan after `begin()` counts as a cut.
     */
    private static int lastCut = -1;
    /** Fight the camera was handed away from; it is not taken back for that fight. */
    private static FlowAnimationClient.Fight yielded;

    /** Gives up the camera and returns the camera type to restore. Null when the flow
     *  camera is not holding it. */
    public static CameraType yieldTo() {
        if (previous == null) return null;
        CameraType p = previous;
        yielded = FlowAnimationClient.localFight();
        previous = null;
        // Clearing the blend state means a later take-over ramps in from zero instead of resuming
        // mid-shot.
        weight = 0f;
        lastPos = null;
        lastFrame = 0L;
        shakeNow = 0f;
        fovNow = 1f;
        return p;
    }

    public static float weight() { return weight; }

    public static boolean claims() {
        FlowAnimationClient.Fight f = FlowAnimationClient.localFight();
        // `&&` binds before `||`, so this is true when the local fight has arrived, or whenever
        // the camera is already held.
        return f != null && f.arrived() || previous != null;
    }

    /** The shot to apply this frame, or null when the flow camera is not active. */
    public static CameraShot shot(BlockGetter level, Entity entity, float partial, Vec3 vanilla) {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ == null || entity != mc.f_91074_ || !FusionClient.gameplayCamera(entity)) return null;
        FlowAnimationClient.Fight f = FlowAnimationClient.localFight();
        // The camera stays wanted for 13 time units after the fight ends, which is 2 more than the
        // finisher fade in `plan()` needs to reach zero weight.
        boolean wanted = f != null && f != yielded && f.arrived()
                && (!f.ended() || FlowAnimationClient.now() - f.endAt < 13f);
        if (wanted && previous == null) begin();
        if (previous == null) return null;
        long now0 = System.nanoTime();
        // Real time is clamped to 0.1 s so a stall cannot make the smoothing jump, and it is 0 on
        // the first frame, so nothing moves until a second frame arrives.
        float dt0 = lastFrame == 0L ? 0f : Math.min(0.1f, (now0 - lastFrame) / 1e9f);
        lastFrame = now0;

        // Defaulting to the last eye lets the shot keep fading out from where it was once planning
        // stops.
        Vec3 eye = lastPos;
        Vec3 focus = null;
        float targetWeight = 0f, fov = 1f;
        boolean cut = false;
        if (wanted) {
            Plan p = plan(f, FlowAnimationClient.now(), partial);
            if (p != null) {
                eye = p.eye;
                focus = p.focus;
                fov = p.fov;
                cut = p.cut;
                targetWeight = p.weight;
                shakeNow = p.shake;
            }
        } else shakeNow = 0f;
        /* The blend weight ramps in faster than it fades out. */
        weight += (targetWeight - weight) * (1f - (float) Math.exp(-dt0 * (targetWeight > weight ? 40f : 18f)));
        fovNow = fov;
        // A null eye while still wanted only skips this frame; the camera is released only after
        // the fade-out is nearly complete.
        if ((!wanted && weight < 0.004f) || eye == null) {
            if (!wanted) restore();
            return null;
        }

        Vec3 eye0 = entity.m_20299_(partial);
        // The "normal" view is what the player would see without the flow camera, rebuilt for the
        // saved camera type.
        Vec3 normal = previous == CameraType.FIRST_PERSON ? eye0 : vanilla;
        if (previous == CameraType.THIRD_PERSON_FRONT) {
            normal = safe(level, entity, eye0, eye0.m_82549_(entity.m_20252_(partial).m_82490_(4.0)));
        }
        // The front view looks back at the player, so its yaw is turned by 180 and its pitch is
        // mirrored.
        float normalYaw = entity.m_5675_(partial) + (previous == CameraType.THIRD_PERSON_FRONT ? 180f : 0f);
        float normalPitch = entity.m_5686_(partial) * (previous == CameraType.THIRD_PERSON_FRONT ? -1f : 1f);

        /* Keep the eye out of blocks, then smooth towards it unless this is a cut. */
        Vec3 plano = focus == null ? eye : safe(level, entity, focus, eye);
        if (lastPos != null && !cut && focus != null) {
            // Eases 24/s towards the safe eye, about a third of the gap per frame at 60 fps; cuts
            // skip this and snap.
            plano = lastPos.m_165921_(plano, 1.0 - Math.exp(-dt0 * 24.0));
        }
        /* Aim at the focus; yaw is smoothed along the shortest turn. */
        float pYaw = lastYaw, pPitch = lastPitch;
        if (focus != null) {
            Vec3 d = focus.m_82546_(plano);
            // Subtracting 90 matches the game's yaw, where a direction of +z gives 0; pitch is
            // negated so looking up is negative.
            pYaw = (float) (Math.toDegrees(Math.atan2(d.f_82481_, d.f_82479_)) - 90.0);
            pPitch = (float) -Math.toDegrees(Math.atan2(d.f_82480_,
                    Math.sqrt(d.f_82479_ * d.f_82479_ + d.f_82481_ * d.f_82481_)));
            if (lastPos != null && !cut) {
                float k = (float) (1.0 - Math.exp(-dt0 * 24.0));
                // The yaw difference is wrapped first: going from 170 to -170 turns 20 degrees,
                // not 340.
                pYaw = lastYaw + Mth.m_14177_(pYaw - lastYaw) * k;
                pPitch = Mth.m_14179_(k, lastPitch, pPitch);
            }
            // These are only updated while there is a focus, so a frame without one reuses the
            // previous angles.
            lastPos = plano;
            lastYaw = pYaw;
            lastPitch = pPitch;
        }

        // The smoothstep-eased weight blends both position and angles, so the push-in starts and
        // ends gently.
        float w = smooth(weight);
        OwnEyesLens.frame(entity, previous, w);
        return new CameraShot(normal.m_165921_(plano, w),
                normalYaw + Mth.m_14177_(pYaw - normalYaw) * w,
                Mth.m_14179_(w, normalPitch, pPitch));
    }

    private record Plan(Vec3 eye, Vec3 focus, float fov, boolean cut, float weight, float shake) {}

    /** Plans the shot for the current beat, or for the finisher once it has started. */
    private static Plan plan(FlowAnimationClient.Fight f, float now, float partial) {
        f.since(now);
        int beat;
        FlowTimelines.Shot s;
        float u; /* 0→1 through this shot */
        // A negative `finishAt` means no finisher yet; the latest beat whose start has passed
        // wins, and unreached beats hold negative times.
        if (f.finishAt < 0f) {
            beat = 1;
            for (int b = 1; b <= 5; b++) {
                if (f.beatAt[b] >= 0f && now >= f.beatAt[b]) beat = b;
            }
            s = FlowTimelines.SHOTS[beat - 1];
            // Timed from the later of arrival and beat start over 5 units, so 2.5 units into a
            // beat gives u=0.5.
            u = (now - java.lang.Math.max(f.arrivedAt, f.beatAt[beat])) / 5f;
        } else {
            beat = 6;
            boolean golpe = f.ended();
            s = FlowTimelines.FINAL_SHOTS[f.finisher][golpe ? 1 : 0];
            // Each finisher has two shots, index 0 before the hit lands and index 1 after it,
            // spanning 6 and 8 units.
            u = golpe ? (now - f.endAt) / 8f : (now - f.finishAt) / 6f;
        }
        Vec3[] c = FlowAnimationClient.contact(f, beat, partial);
        // Without a contact point there is no plan, and `shot()` keeps its previous eye.
        if (c == null) return null;
        Vec3 C = c[0];
        Vec3 uDir = new Vec3(c[1].f_82479_, 0, c[1].f_82481_);
        // The contact direction is flattened to horizontal; when it is near zero, +x is used so
        // normalising cannot divide by zero.
        uDir = uDir.m_82556_() < 1.0E-6 ? new Vec3(1, 0, 0) : uDir.m_82541_();
        // Horizontal perpendicular of `uDir`: for (1,0,0) it is (0,0,1).
        Vec3 right = new Vec3(-uDir.f_82481_, 0, uDir.f_82479_);

        float k = smoother(u);
        // The eye slides between the shot's start and end offsets while the focus offset stays
        // fixed.
        Vec3 eye = frame(C, uDir, right, Mth.m_14139_(k, s.ex(), s.ex2()),
                Mth.m_14139_(k, s.ey(), s.ey2()),
                Mth.m_14139_(k, s.es(), s.es2()));
        Vec3 focus = frame(C, uDir, right, s.fx(), s.fy(), s.fs());

        // Each beat and end state gets its own id, e.g. beat 3 → 6, finisher → 12, after the end →
        // 13; a change disables smoothing for that frame.
        int cutId = beat * 2 + (f.ended() ? 1 : 0);
        boolean cut = cutId != lastCut;
        lastCut = cutId;

        float fov = s.fov(), shake = 0f, weight = 1f;
        float soco = FightCamera.punchScale();
        /* Entry punch-in. */
        float entrada = f.since(now);
        if (entrada >= 0f && entrada < 3f) {
            // At the moment of entry FOV shrinks by 0.06·punch scale and shake is 0.35, both
            // falling linearly to 0 by 3 units.
            fov -= 0.06f * (1f - entrada / 3f) * soco;
            shake = Math.max(shake, 0.35f * (1f - entrada / 3f));
        }
        /* Per-hit punch-in and shake; perfect hits add their own shake track. */
        for (int b = 1; b <= 5; b++) {
            if (f.hitAt[b] >= 0f) {
                float d = now - f.hitAt[b];
                // Each hit narrows FOV by up to 0.03·punch scale for 2.5 units; 1.25 units after a
                // hit that is 0.015·punch scale.
                if (d >= 0f && d < 2.5f) fov -= 0.03f * (1f - d / 2.5f) * soco;
                shake = Math.max(shake, track(FlowTimelines.SHAKE_HIT, d));
                if (f.perfectAt[b] >= 0f)
                    shake = Math.max(shake, track(FlowTimelines.SHAKE_PERFECT, now - f.perfectAt[b]));
            }
        }
        /* Finisher: follow the victim's flight, then fade the shot out. */
        if (f.ended()) {
            float d = now - f.endAt;
            shake = Math.max(shake, track(FlowTimelines.SHAKE_FINAL, d));
            Entity her = Minecraft.m_91087_().f_91073_ == null ? null
                    : Minecraft.m_91087_().f_91073_.m_6815_(f.victim);
            if (her != null && f.victimFeet != null) {
                Vec3 at = her.m_20318_(partial);
                // The victim's recorded feet, raised 0.9, is the reference point; the eye follows
                // the victim's displacement from it, scaled by the finisher's pull.
                Vec3 from = f.victimFeet.m_82520_(0, 0.9, 0);
                // Eases 0→1 over the first 3 units after the end.
                float k2 = smooth(d / 3f);
                focus = focus.m_165921_(at.m_82520_(0, her.m_20206_() * 0.55, 0), k2);
                eye = eye.m_82549_(at.m_82546_(from).m_82490_(FlowTimelines.PULL[f.finisher] * k2));
            }
            // Full weight until 5 units after the end, then easing to 0 at 11; at 8 it is 0.5.
            weight = 1f - smooth((d - 5f) / 6f);
        }
        return new Plan(eye, focus, fov, cut, weight, shake);
    }

    private static Vec3 frame(Vec3 c, Vec3 u, Vec3 right, double a, double y, double s) {
        // Builds a point at `a` along the contact direction, `y` up and `s` to the right of the
        // contact point.
        return c.m_82549_(u.m_82490_(a)).m_82520_(0, y, 0).m_82549_(right.m_82490_(s));
    }

    /** Evaluates a shake track: each entry {start, length, peak} decays linearly and the
     *  strongest entry wins. */
    static float track(float[][] lista, float u) {
        float v = 0f;
        for (float[] e : lista) {
            float k = u - e[0];
            // For an entry {1, 2, 0.8} at u=2: k=1, giving 0.8·(1−0.5)=0.4.
            if (k >= 0f && k < e[1]) v = Math.max(v, e[2] * (1f - k / e[1]));
        }
        return v;
    }

    private static void begin() {
        Minecraft mc = Minecraft.m_91087_();
        // The transformation camera is asked to give up the camera before the current camera type
        // is read.
        TransformationCamera.yieldCamera();
        previous = mc.f_91066_.m_92176_();
        // `restore()` only puts the saved type back while this type is still active, so a type the
        // user picked meanwhile is kept.
        mc.f_91066_.m_92157_(CameraType.THIRD_PERSON_BACK);
        lastPos = null;
        lastFrame = 0L;
        // Forces the first plan to be a cut so the camera does not ease in from a stale position.
        lastCut = -1;
        weight = 0f;
    }

    private static void restore() {
        Minecraft mc = Minecraft.m_91087_();
        if (previous != null && mc.f_91066_.m_92176_() == CameraType.THIRD_PERSON_BACK) {
            mc.f_91066_.m_92157_(previous);
        }
        previous = null;
        weight = 0f;
        lastPos = null;
        lastFrame = 0L;
        shakeNow = 0f;
        fovNow = 1f;
        FlightOrientationHandler.reset();
    }

    /* -- restoration and client post-processing ---------------------------------- */

    @SubscribeEvent
    public static void renderStart(TickEvent.RenderTickEvent event) {
        // `shot()` stops being called without a player, so the camera is released here when the
        // player or level is gone.
        if (event.phase != TickEvent.Phase.START || previous == null) return;
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ == null || mc.f_91073_ == null) restore();
    }

    @SubscribeEvent
    public static void shake(ViewportEvent.ComputeCameraAngles event) {
        if (previous == null || weight <= 0f) return;
        GeneralUserConfig config = ConfigManager.getUserConfig();
        // Shake is skipped entirely when cinematic screen effects are off; FOV is not affected by
        // this option.
        if (!config.getCinematicScreenEffects()) return;
        /* Shake scales with the user's shake intensity, mouse sensitivity and motion settings. */
        float trauma = shakeNow * weight * 1.4f * config.getCinematicShakeIntensity().floatValue()
                * Minecraft.m_91087_().f_91066_.m_231924_().m_231551_().floatValue() * FightCamera.motionScale();
        if (trauma <= 0f) return;
        double t = System.nanoTime() / 1e9;
        // Three sines at unrelated frequencies make the wobble irregular; pitch uses 0.7 and roll
        // 0.35 of the yaw amplitude.
        event.setYaw(event.getYaw() + (float) (Math.sin(t * 31.1) * trauma));
        event.setPitch(event.getPitch() + (float) (Math.sin(t * 37.7 + .7) * trauma * .7));
        event.setRoll(event.getRoll() + (float) (Math.sin(t * 23.3) * trauma * .35));
    }

    @SubscribeEvent
    public static void fov(ViewportEvent.ComputeFov event) {
        if (previous == null || weight <= 0f) return;
        // The FOV change scales with weight: `fovNow` 0.94 at weight 0.5 multiplies FOV by 0.97.
        event.setFOV(event.getFOV() * (1.0 + (fovNow - 1.0) * weight));
    }

    /* -- anti-clipping ------------------------------------------------------------ */

    private static Vec3 safe(BlockGetter level, Entity e, Vec3 focus, Vec3 desired) {
        Vec3 v = desired.m_82546_(focus);
        double len = v.m_82553_();
        // When the eye almost coincides with the focus, there is nothing to test.
        if (len < 1.0E-3) return focus;
        double allowed = len;
        // Eight rays from the corners of a 0.32-wide cube around the line give the eye some
        // thickness, so it cannot slip through gaps.
        for (double x : new double[]{-0.16, 0.16}) {
            for (double y : new double[]{-0.16, 0.16}) {
                for (double z : new double[]{-0.16, 0.16}) {
                    Vec3 o = new Vec3(x, y, z);
                    BlockHitResult hit = level.m_45547_(new ClipContext(focus.m_82549_(o), desired.m_82549_(o),
                            ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, e));
                    if (hit.m_6662_() != HitResult.Type.MISS) {
                        allowed = Math.min(allowed,
                                java.lang.Math.max(0, focus.m_82549_(o).m_82554_(hit.m_82450_()) - 0.25));
                    }
                }
            }
        }
        return focus.m_82549_(v.m_82490_(allowed / len));
    }

    private static float smooth(float x) {
        x = Mth.m_14036_(x, 0f, 1f);
        // Smoothstep: 0 and 1 at the ends with zero slope, 0.5 at 0.5.
        return x * x * (3f - 2f * x);
    }

    /** Perlin's quintic ease — no second-derivative step at either end. */
    private static float smoother(float x) {
        x = Mth.m_14036_(x, 0f, 1f);
        return x * x * x * (x * (x * 6f - 15f) + 10f);
    }
}

/*
 * Blends the client camera between its normal pose and a scripted fusion shot. begin takes over
 * the camera: it saves the prior camera type in previous and forces third-person back. shot is
 * then called each frame with the vanilla position and returns a Shot blended by weight, or null
 * to leave vanilla alone. The shot comes from the active session's timeline, placed around the
 * world, an earring, the two fusers or a pull framing, and is kept off blocks by safe. release
 * either fades weight out or restores at once, and renderStart gives up ownership when the player
 * changes perspective.
 */
package com.dragonminez.champions.fusion.client;

import com.dragonminez.champions.client.FusionClient;
import com.dragonminez.champions.client.OwnEyesLens;
import com.dragonminez.champions.client.PlayerPerspectiveToggle;
import com.dragonminez.champions.client.TransformationCamera;
import com.dragonminez.client.flight.FlightOrientationHandler;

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
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "dragonminez", value = Dist.CLIENT)
public final class FusionCinematicCamera {

    public record Shot(Vec3 pos, float yaw, float pitch) {}

    /**
     * Camera type in force before begin; non-null means this class owns the camera, and DONO reads
     * and clears it through the perspective-toggle owner.
     */
    private static CameraType previous;
    /**
     * True between begin and release; while false, weight only decays toward zero.
     */
    private static boolean wanted;
    /**
     * Raw blend amount between the normal and the cinematic pose, eased each frame in shot before
     * smooth is applied.
     */
    private static float weight;
    /**
     * Last eased camera position, kept with lastYaw and lastPitch; null makes the next frame snap
     * instead of easing.
     */
    private static Vec3 lastPos;
    private static float lastYaw;
    private static float lastPitch;
    /**
     * System.nanoTime of the previous shot call; 0 makes the next frame use a dt of zero.
     */
    private static long lastFrame;

    private static final PlayerPerspectiveToggle.Owner DONO =
            new PlayerPerspectiveToggle.Owner(() -> previous != null, t -> previous = t);

    private FusionCinematicCamera() {
    }

    static void begin() {
        Minecraft mc = Minecraft.m_91087_();
        TransformationCamera.yieldCamera();
        // Only the first begin records the type, since a repeated call would otherwise save the
        // forced third-person back.
        if (previous == null) {
            previous = mc.f_91066_.m_92176_();
            mc.f_91066_.m_92157_(CameraType.THIRD_PERSON_BACK);
            DONO.begin();
        }
        wanted = true;
        // Clearing history makes the first frame snap to the new shot with no catch-up from stale
        // values.
        lastPos = null;
        lastFrame = 0L;
    }

    static void release(boolean soft) {
        wanted = false;
        // A soft release leaves previous set, so shot keeps fading weight and calls restore itself
        // once it drops below 0.004.
        if (!soft) restore();
    }

    private static void restore() {
        Minecraft mc = Minecraft.m_91087_();
        // The prior type returns only if the view is still third-person back and there is no
        // player, the camera entity is the player, or gameplayCamera accepts it; a view picked
        // meanwhile is left alone.
        if (previous != null
                && mc.f_91066_.m_92176_() == CameraType.THIRD_PERSON_BACK
                && (mc.f_91074_ == null
                || mc.m_91288_() == mc.f_91074_
                || FusionClient.gameplayCamera(mc.m_91288_()))) {
            mc.f_91066_.m_92157_(previous);
        }
        // State is cleared whether or not the type was put back.
        previous = null;
        wanted = false;
        weight = 0;
        lastPos = null;
        lastFrame = 0L;
        FlightOrientationHandler.reset();
    }

    public static float weight() {
        return weight;
    }

    public static boolean locksMouse() {
        // The 0.05 threshold leaves the mouse free during the first and last slivers of a fade.
        return FusionCinematicClient.presenting() && weight > 0.05f;
    }

    @SubscribeEvent
    public static void renderStart(TickEvent.RenderTickEvent e) {
        if (e.phase != TickEvent.Phase.START || previous == null) return;
        Minecraft mc = Minecraft.m_91087_();
        // With no player or level, ownership is given up at once.
        if (mc.f_91074_ == null || mc.f_91073_ == null) {
            restore();
            return;
        }
        // When the player toggled away from third-person back, ownership is dropped without
        // resetting the type, so their chosen view stays.
        if (mc.f_91066_.m_92176_() != CameraType.THIRD_PERSON_BACK && DONO.playerToggled(mc)) {
            previous = null;
            wanted = false;
            weight = 0f;
            lastPos = null;
        }
    }

    /**
     * Maps a local offset (x forward, y up, z right) around origin by yaw: yaw 0 gives forward
     * (0,0,1) and right (-1,0,0), so v=(2,1,3) lands at origin+(-3,1,2).
     */
    static Vec3 toWorld(Vec3 origin, float yaw, Vec3 v) {
        double r = Math.toRadians(yaw);
        Vec3 fwd = new Vec3(-Math.sin(r), 0, Math.cos(r));
        Vec3 right = new Vec3(-Math.cos(r), 0, -Math.sin(r));
        return origin.m_82549_(fwd.m_82490_(v.f_82479_)).m_82520_(0, v.f_82480_, 0).m_82549_(right.m_82490_(v.f_82481_));
    }

    public static Shot shot(BlockGetter level, Entity entity, float partial, Vec3 vanilla) {
        // Null tells the caller to keep the vanilla camera.
        if (previous == null || !FusionClient.gameplayCamera(entity)) return null;
        Minecraft mc = Minecraft.m_91087_();
        long now = System.nanoTime();
        // dt is capped at 0.1 s so a stall cannot jump the easing, and is 0 on the first frame
        // after begin or restore.
        float dt = lastFrame == 0L ? 0f : Math.min(0.1f, (now - lastFrame) / 1_000_000_000f);
        lastFrame = now;

        FusionCinematicClient.Session a = FusionCinematicClient.active;
        // eye falls back to lastPos, so once presenting stops the camera holds its last spot while
        // weight fades.
        Vec3 eye = lastPos, focus = null;
        float target = 0f;
        boolean cut = false;
        if (wanted && a != null && FusionCinematicClient.presenting()) {
            FusionCinematicTimelines.Timeline tl = a.tl();
            float t = a.tt();
            Vec3[] ef = a.pulling()
                    ? pullShot(a, partial)
                    : anchored(a, tl, t, partial);
            if (ef != null) {
                eye = ef[0];
                focus = ef[1];
            }
            target = FusionCinematicTimelines.scalar(tl.cameraWeight(), t);
            for (float c : tl.cuts()) {
                // For 0.6 timeline units after any cut, smoothing is skipped and the camera jumps.
                if (t >= c && t - c < 0.6f) cut = true;
            }
        }

        // Frame-rate independent easing: at dt 0.05 and rate 10, 1-exp(-0.5) is about 0.39, so
        // weight moves 0 to 0.39 toward a target of 1; after release it eases toward 0 at rate 12.
        weight += (target - weight) * (1 - (float) Math.exp(-dt * (wanted ? 10 : 12)));
        if (!wanted && weight < 0.004f) {
            restore();
            return null;
        }
        if (eye == null) return null;

        Vec3 olho = entity.m_20299_(partial);
        // The normal pose follows the saved type: first person uses the eye, third-person front a
        // point 4 units from the eye pulled in by safe, others the vanilla position.
        Vec3 normal = previous == CameraType.FIRST_PERSON ? olho : vanilla;
        if (previous == CameraType.THIRD_PERSON_FRONT) {
            normal = safe(level, entity, olho, olho.m_82549_(entity.m_20252_(partial).m_82490_(4)));
        }
        // The front view faces the player, so yaw turns 180 and pitch flips sign.
        float normalYaw = entity.m_5675_(partial) + (previous == CameraType.THIRD_PERSON_FRONT ? 180 : 0);
        float normalPitch = entity.m_5686_(partial) * (previous == CameraType.THIRD_PERSON_FRONT ? -1 : 1);

        // Only shots with a focus are collision-checked, tracing from focus out to eye.
        Vec3 plano = focus == null ? eye : safe(level, entity, focus, eye);
        if (lastPos != null && !cut && focus != null) {
            plano = lastPos.m_165921_(plano, 1 - Math.exp(-dt * 14));
        }

        float pYaw = lastYaw, pPitch = lastPitch;
        if (focus != null) {
            Vec3 d = focus.m_82546_(plano);
            // Aims from plano at focus: d=(0,0,1) gives atan2(1,0)=90, minus 90 is yaw 0, matching
            // the forward axis of toWorld; pitch is negative when looking up.
            pYaw = (float) (Math.toDegrees(Math.atan2(d.f_82481_, d.f_82479_)) - 90);
            pPitch = (float) -Math.toDegrees(Math.atan2(d.f_82480_, Math.sqrt(d.f_82479_ * d.f_82479_ + d.f_82481_ * d.f_82481_)));
            if (lastPos != null && !cut) {
                float k = (float) (1 - Math.exp(-dt * 14));
                pYaw = lastYaw + Mth.m_14177_(pYaw - lastYaw) * k;
                pPitch = Mth.m_14179_(k, lastPitch, pPitch);
            }
            // History changes only when there is a focus; otherwise the held pose is reused.
            lastPos = plano;
            lastYaw = pYaw;
            lastPitch = pPitch;
        }

        // smooth eases both ends: raw 0.25 becomes about 0.156 while 0.5 stays 0.5.
        float w = smooth(weight);
        OwnEyesLens.frame(entity, previous, w);
        return new Shot(
                normal.m_165921_(plano, w),
                normalYaw + Mth.m_14177_(pYaw - normalYaw) * w,
                Mth.m_14179_(w, normalPitch, pPitch)
        );
    }

    private static Vec3[] anchored(FusionCinematicClient.Session a, FusionCinematicTimelines.Timeline tl, float t, float partial) {
        Minecraft mc = Minecraft.m_91087_();
        Vec3 pe = FusionCinematicTimelines.vector(tl.camPos(), tl.cuts(), t);
        Vec3 pf = FusionCinematicTimelines.vector(tl.camFocus(), tl.cuts(), t);
        // The anchor of the position key at t picks the origin for both position and focus.
        int anchor = FusionCinematicTimelines.at(tl.camPos(), t).anchor();
        switch (anchor) {
            case 1, 2 -> {
                // Anchors 1 and 2 select one of the two earring owners; a missing entity yields
                // null, so shot holds its last pose.
                Entity dono = mc.f_91073_.m_6815_(FusionCinematicClient.earringOwner(anchor == 1));
                if (dono == null) return null;
                Vec3 o = FusionEarringGlow.position(dono, partial);
                return new Vec3[]{toWorld(o, a.yaw, pe), toWorld(o, a.yaw, pf)};
            }
            case 3 -> {
                Entity l = mc.f_91073_.m_6815_(a.leftId);
                Entity r = mc.f_91073_.m_6815_(a.rightId);
                // Midpoint of the two fusers, or the session center if either is missing.
                Vec3 mid = l != null && r != null
                        ? l.m_20318_(partial).m_82549_(r.m_20318_(partial)).m_82490_(0.5)
                        : a.center;
                // k scales only the horizontal offsets; the value over 12 is clamped to 0.4–1.7,
                // so 6 gives 0.5, 2 gives 0.4 and 30 gives 1.7, with 1.0 when either entity is
                // missing.
                double k = l != null && r != null ? Mth.m_14008_(l.m_20270_(r) / 12.0, 0.4, 1.7) : 1.0;
                return new Vec3[]{
                        toWorld(mid, a.yaw, new Vec3(pe.f_82479_ * k, pe.f_82480_, pe.f_82481_ * k)),
                        toWorld(mid, a.yaw, new Vec3(pf.f_82479_ * k, pf.f_82480_, pf.f_82481_ * k))
                };
            }
            case 4 -> {
                return pullShot(a, partial);
            }
            default -> {
                // Any other anchor uses the fixed session center.
                return new Vec3[]{toWorld(a.center, a.yaw, pe), toWorld(a.center, a.yaw, pf)};
            }
        }
    }

    private static Vec3[] pullShot(FusionCinematicClient.Session a, float partial) {
        Minecraft mc = Minecraft.m_91087_();
        Entity l = mc.f_91073_.m_6815_(a.leftId);
        Entity r = mc.f_91073_.m_6815_(a.rightId);
        if (l == null || r == null) return null;
        Vec3 pl = l.m_20318_(partial);
        Vec3 pr = r.m_20318_(partial);
        Vec3 mid = pl.m_82549_(pr).m_82490_(0.5);
        double dist = pl.m_82554_(pr);
        // The eye moves out along the forward axis as the pair separates: distance 4 gives 4.4 out
        // and 1.52 up, distance 10 gives 7.8 and 1.7.
        Vec3 eye = toWorld(mid, a.yaw, new Vec3(Math.max(4.4, dist * 0.78), 1.4 + dist * 0.03, 0));
        Vec3 focus = mid.m_82520_(0, 1.2, 0);
        return new Vec3[]{eye, focus};
    }

    // Shortens the focus-to-desired segment so the camera stops short of any block it would pass through.
    private static Vec3 safe(BlockGetter level, Entity e, Vec3 focus, Vec3 desired) {
        Vec3 v = desired.m_82546_(focus);
        double len = v.m_82553_();
        if (len < 0.001) return focus;
        double allowed = len;
        // Traces from all eight corners of a 0.32-wide cube so a thin gap does not let the view
        // through a wall.
        for (double x : new double[]{-0.16d, 0.16d}) {
            for (double y : new double[]{-0.16d, 0.16d}) {
                for (double z : new double[]{-0.16d, 0.16d}) {
                    Vec3 o = new Vec3(x, y, z);
                    BlockHitResult hit = level.m_45547_(new ClipContext(
                            focus.m_82549_(o), desired.m_82549_(o), ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, e));
                    if (hit.m_6662_() != HitResult.Type.MISS) {
                        // Each hit caps the length at its distance minus a 0.25 margin, never
                        // below zero.
                        allowed = Math.min(allowed, Math.max(0, focus.m_82549_(o).m_82554_(hit.m_82450_()) - 0.25));
                    }
                }
            }
        }
        // len 4 with the nearest hit at 2.0 gives allowed 1.75, so the result is focus plus v
        // times 0.4375.
        return focus.m_82549_(v.m_82490_(allowed / len));
    }

    // Smoothstep on the clamped weight.
    private static float smooth(float x) {
        x = Mth.m_14036_(x, 0.0F, 1.0F);
        return x * x * (3 - 2 * x);
    }
}

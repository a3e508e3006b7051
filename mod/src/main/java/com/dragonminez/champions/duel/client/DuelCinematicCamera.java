/*
 * Drives a client camera that, while a duel cinematic is presenting, builds a shot from timeline
 * segments and blends it with the player's ordinary view by a smoothed weight. begin() saves the
 * current perspective and forces third-person back. shot() runs each frame: it samples the active
 * session through at() and resolve(), pushes the position out of blocks, eases position and
 * angles, and returns a Shot. release() either restores at once or lets the weight decay until
 * shot() calls restore(). All state is static and shared, and a non-null previous means the
 * cinematic owns the camera.
 */
package com.dragonminez.champions.duel.client;

import com.dragonminez.champions.client.FusionClient;
import com.dragonminez.champions.client.OwnEyesLens;
import com.dragonminez.champions.client.PlayerPerspectiveToggle;
import com.dragonminez.champions.client.TransformationCamera;
import com.dragonminez.champions.network.DuelCinematicS2C;
import com.dragonminez.client.flight.FlightOrientationHandler;

import java.util.List;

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

/** Duel cinematic camera: blends the player's normal view into the timeline-driven shot by a
 * smoothed weight and keeps the camera out of blocks.
 */
@Mod.EventBusSubscriber(modid = "dragonminez", value = Dist.CLIENT)
public final class DuelCinematicCamera {
    /**
     * Perspective saved by begin(); non-null marks the cinematic as active, and shot() returns
     * null while it is null.
     */
    private static CameraType previous;
    /**
     * False lets the weight fall toward zero instead of tracking the timeline's camera weight.
     */
    private static boolean wanted;
    private static float weight;
    /**
     * Last eased position and angles; a null lastPos makes the next frame snap instead of easing.
     */
    private static Vec3 lastPos;
    private static float lastYaw;
    private static float lastPitch;
    /**
     * System.nanoTime of the previous shot() call; 0 means none, which yields a dt of 0.
     */
    private static long lastFrame;
    /**
     * Previous timeline sample, compared by crossedCut() to detect hard cuts between frames.
     */
    private static At lastShot;
    public record Shot(Vec3 pos, float yaw, float pitch) {}

    /**
     * Hands PlayerPerspectiveToggle a test for whether the cinematic is active and a setter that
     * overwrites the saved perspective.
     */
    private static final PlayerPerspectiveToggle.Owner DONO = new PlayerPerspectiveToggle.Owner(
            () -> previous != null,
            cameraType -> previous = cameraType);

    private DuelCinematicCamera() {}

    /**
     * The perspective is saved only when none is held, so a repeated begin() cannot replace the
     * player's real choice with the forced third-person view; smoothing state is cleared so the
     * first shot snaps.
     */
    static void begin() {
        Minecraft mc = Minecraft.getInstance();
        TransformationCamera.yieldCamera();
        if (previous == null) {
            previous = mc.options.getCameraType();
            mc.options.setCameraType(CameraType.THIRD_PERSON_BACK);
            DONO.begin();
        }
        wanted = true;
        lastPos = null;
        lastFrame = 0L;
        lastShot = null;
    }

    /**
     * With suave true only wanted drops, and shot() restores once the weight falls below 0.004.
     */
    static void release(boolean suave) {
        wanted = false;
        if (!suave) {
            restore();
        }
    }

    private static void restore() {
        Minecraft mc = Minecraft.getInstance();
        // The saved perspective comes back only if the view is still the forced one and the camera
        // entity is the player or a gameplay camera; any other case keeps the current perspective,
        // but state is still cleared.
        if (previous != null && mc.options.getCameraType() == CameraType.THIRD_PERSON_BACK
                && (mc.player == null || mc.getCameraEntity() == mc.player
                || FusionClient.gameplayCamera(mc.getCameraEntity()))) {
            mc.options.setCameraType(previous);
        }
        previous = null;
        wanted = false;
        weight = 0f;
        lastPos = null;
        lastFrame = 0L;
        lastShot = null;
        FlightOrientationHandler.reset();
    }

    public static float weight() { return weight; }

    /** The mouse stays locked while the cinematic is presenting and its weight is noticeable. */
    public static boolean locksMouse() { return DuelCinematicClient.presenting() && weight > 0.05f; }

    @SubscribeEvent
    public static void renderStart(TickEvent.RenderTickEvent event) {
        if (event.phase != TickEvent.Phase.START || previous == null) return;
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null || mc.level == null) {
            restore();
            return;
        }
        // A player-made perspective switch drops ownership without restoring, so the player's new
        // choice stands.
        if (mc.options.getCameraType() != CameraType.THIRD_PERSON_BACK && DONO.playerToggled(mc)) {
            previous = null;
            wanted = false;
            weight = 0f;
            lastPos = null;
        }
    }

    record At(DuelCinematicS2C.Segment seg, DuelCinematicTimelines.Segment tl, float tau, boolean cut) {}

    /**
     * True when there is no earlier sample, the segment changed, time went backwards, or a
     * timeline cut lies between the samples, e.g. before tau 1.9, now 2.05, cut 2.0.
     */
    static boolean crossedCut(At before, At now) {
        if (before == null || before.seg() != now.seg() || now.tau() < before.tau()) return true;
        for (float cut : now.tl().cuts()) {
            if (before.tau() < cut && now.tau() >= cut) return true;
        }
        return false;
    }

    /**
     * Picks the first segment whose end lies after t, falling back to the last segment once t
     * passes every end.
     */
    static At at(DuelCinematicClient.Session session, float t) {
        List<DuelCinematicS2C.Segment> segs = session.p.segments();
        DuelCinematicS2C.Segment cur = segs.get(segs.size() - 1);
        for (DuelCinematicS2C.Segment seg : segs) {
            if (t < seg.start() + seg.duration()) {
                cur = seg;
                break;
            }
        }
        // Local timeline time: start 5, tau0 1, t 6 gives tau 2.
        float tau = t - cur.start() + cur.tau0();
        DuelCinematicTimelines.Segment tl = switch (cur.type()) {
            case 0 -> DuelCinematicTimelines.INTRO;
            case 1 -> DuelCinematicTimelines.CLAN;
            case 2 -> DuelCinematicTimelines.VS;
            case 3 -> DuelCinematicTimelines.BOSS_SEG;
            case 5 -> DuelCinematicTimelines.DEATH;
            case 6 -> DuelCinematicTimelines.VICTORY;
            case 7 -> DuelCinematicTimelines.END;
            default -> DuelCinematicTimelines.FIGHT;
        };
        // Treated as a cut for the first 0.6 s of a segment and for 0.6 s after each timeline cut.
        boolean cut = t - cur.start() < 0.6f;
        for (float c : tl.cuts()) if (tau >= c && tau - c < 0.6f) cut = true;
        // Clamps tau to the segment's end so the timeline holds its last pose.
        return new At(cur, tl, Math.min(tau, cur.tau0() + cur.duration()), cut);
    }

    /** Converts sampled timeline values into world space relative to the given anchor
     * (arena, clan, clan leader or boss). */
    static Vec3 resolve(DuelCinematicClient.Session session, DuelCinematicS2C.Segment seg,
                        int anchor, float[] values, float tau) {
        // Anchor 0 scales offsets by the arena frame's k; anchor 1 uses a per-clan frame computed
        // once and cached, with a softer vertical scale (k 2 gives 1.5); anchors 2 and 3 sit on
        // the first member with the clan frame's facing and no scaling; any other anchor uses the
        // boss frame.
        DuelCinematicS2C data = session.p;
        return switch (anchor) {
            case 0 -> {
                DuelCinematicS2C.Frame f = data.arenaFrame();
                yield frame(f.x(), f.y(), f.z(), f.fx(), f.fz(),
                        values[0] * f.k(), values[1] * f.k(), values[2] * f.k());
            }
            case 1, 2, 3 -> {
                // Clamps the segment's clan index into the list's range.
                var c = data.clans().get(Math.max(0, Math.min(data.clans().size() - 1, seg.clan())));
                DuelCinematicS2C.Frame f = c.frame();
                if (anchor == 1) {
                    DuelCinematicS2C.Frame actual = session.cameraFrames.computeIfAbsent(c, DuelCameraAnchors::clan);
                    yield frame(actual.x(), actual.y(), actual.z(), actual.fx(), actual.fz(),
                            values[0] * actual.k(),
                            values[1] * (0.5f + 0.5f * actual.k()),
                            values[2] * actual.k());
                }
                var m = c.members().get(0);
                // Adds leader root motion along local x only for anchor 3 when the first member
                // plays that clip.
                float raiz = anchor == 3 && m.clip().equals("duelo.entrada_lider")
                        ? DuelCinematicTimelines.linear(DuelCinematicTimelines.LEADER_ROOT, Math.max(0f, tau)) : 0f;
                yield frame(m.x(), m.y(), m.z(), f.fx(), f.fz(), values[0] + raiz, values[1], values[2]);
            }
            default -> {
                DuelCinematicS2C.Frame f = session.bossCameraFrame == null ? data.boss().frame() : session.bossCameraFrame;
                // Only anchor 5 adds boss root motion.
                float raiz = anchor == 5 ? DuelCinematicTimelines.linear(DuelCinematicTimelines.BOSS_ROOT, Math.max(0f, tau)) : 0f;
                yield frame(f.x(), f.y(), f.z(), f.fx(), f.fz(),
                        (values[0] + raiz) * f.k(), values[1] * f.k(), values[2] * f.k());
            }
        };
    }

    private static Vec3 frame(double ox, double oy, double oz, float fx, float fz,
                              double x, double y, double z) {
        // Rotates local (x, z) by the facing (fx, fz) and offsets by the origin; with fx 0, fz 1 a
        // local x of 1 lands at (ox, oz + 1).
        return new Vec3(ox + fx * x - fz * z, oy + y, oz + fz * x + fx * z);
    }

    public static Shot shot(BlockGetter level, Entity entity, float partial, Vec3 vanilla) {
        if (previous == null || !FusionClient.gameplayCamera(entity)) return null;
        long now = System.nanoTime();
        // Frame time in seconds, capped at 0.1 so a stall cannot make the easing jump.
        float dt = lastFrame == 0L ? 0f : Math.min(0.1f, (now - lastFrame) / 1_000_000_000f);
        lastFrame = now;
        DuelCinematicClient.Session session = DuelCinematicClient.active;
        Vec3 eye = lastPos;
        Vec3 focus = null;
        Vec3 bodyPivot = null;
        float target = 0f;
        boolean cut = false;
        // Outside presentation the eye stays at lastPos and the target is 0, so the last shot is
        // held while the weight decays.
        if (wanted && session != null && DuelCinematicClient.presenting()) {
            float t = session.t();
            At at = at(session, t);
            float[] eyeVals = DuelCinematicTimelines.vector(at.tl().camPos(), at.tl().cuts(), at.tau());
            float[] focusVals = DuelCinematicTimelines.vector(at.tl().camFocus(), at.tl().cuts(), at.tau());
            eye = resolve(session, at.seg(), DuelCinematicTimelines.at(at.tl().camPos(), at.tau()).anchor(), eyeVals, at.tau());
            focus = resolve(session, at.seg(), DuelCinematicTimelines.at(at.tl().camFocus(), at.tau()).anchor(), focusVals, at.tau());
            // Pivot at body height (0.9 above the focus anchor) used for the collision checks.
            int focusAnchor = DuelCinematicTimelines.at(at.tl().camFocus(), at.tau()).anchor();
            bodyPivot = focusAnchor == 0
                    ? new Vec3(focus.x, session.p.arenaFrame().y() + 0.9, focus.z)
                    : resolve(session, at.seg(), focusAnchor, new float[]{0f, 0.9f, 0f}, at.tau());
            target = DuelCinematicTimelines.scalar(at.tl().cameraWeight(), at.tau());
            cut = at.cut() || crossedCut(lastShot, at);
            lastShot = at;
        }
        // Frame-rate independent easing: at dt 0.05 while wanted, 1 - e^-0.5 ≈ 0.39 of the gap is
        // closed.
        weight += (target - weight) * (1f - (float) Math.exp(-dt * (wanted ? 10 : 12)));
        if (!wanted && weight < 0.004f) {
            restore();
            return null;
        }
        // No sample and no earlier position means there is nothing to blend.
        if (eye == null) return null;

        Vec3 olho = entity.getEyePosition(partial);
        // Reproduces the saved perspective: the eye for first person, the vanilla position
        // otherwise, and for front view a collision-checked point 4 blocks ahead, with yaw turned
        // by 180 and pitch inverted.
        Vec3 normal = previous == CameraType.FIRST_PERSON ? olho : vanilla;
        if (previous == CameraType.THIRD_PERSON_FRONT) normal = safe(level, entity, olho,
                olho.add(entity.getViewVector(partial).scale(4.0)));
        float normalYaw = entity.getViewYRot(partial) + (previous == CameraType.THIRD_PERSON_FRONT ? 180 : 0);
        float normalPitch = entity.getViewXRot(partial) * (previous == CameraType.THIRD_PERSON_FRONT ? -1 : 1);

        Vec3 plano = focus == null ? eye : safe(level, entity, focus, eye, bodyPivot);
        // After a cut the position snaps; otherwise it eases from lastPos and is checked against
        // blocks again.
        if (lastPos != null && !cut && focus != null) {
            plano = lastPos.lerp(plano, 1.0 - Math.exp(-dt * 14f));
            plano = safe(level, entity, focus, plano, bodyPivot);
        }
        float pYaw = lastYaw, pPitch = lastPitch;
        if (focus != null) {
            Vec3 d = focus.subtract(plano);
            // Falls back to the raw eye when the eased position sits on the focus, which leaves no
            // direction.
            if (d.lengthSqr() < 1e-8) d = focus.subtract(eye);
            // atan2(dz, dx) - 90 gives yaw, so a view along +z yields yaw 0.
            pYaw = (float) (Math.toDegrees(Math.atan2(d.z, d.x)) - 90.0);
            pPitch = (float) -Math.toDegrees(Math.atan2(d.y, Math.sqrt(d.x * d.x + d.z * d.z)));
            if (lastPos != null && !cut) {
                float k = (float) (1 - Math.exp(-dt * 14f));
                // wrapDegrees makes the turn take the short way across ±180.
                pYaw = lastYaw + Mth.wrapDegrees(pYaw - lastYaw) * k;
                pPitch = Mth.lerp(k, lastPitch, pPitch);
            }
            lastPos = plano;
            lastYaw = pYaw;
            lastPitch = pPitch;
        }
        // Smoothstep takes weight 0.25 to 0.156, easing the blend at both ends.
        float w = smooth(weight);
        OwnEyesLens.frame(entity, previous, w);
        // The yaw blend also wraps, so the view never spins the long way between the two views.
        return new Shot(normal.lerp(plano, w),
                normalYaw + Mth.wrapDegrees(pYaw - normalYaw) * w,
                Mth.lerp(w, normalPitch, pPitch));
    }

    private static Vec3 safe(BlockGetter level, Entity entity, Vec3 focus, Vec3 desired) {
        return safe(level, entity, focus, desired, null);
    }

    /**
     * The ray test clips against block colliders, ignores fluids, and reports the hit point or
     * null on a miss for DuelCameraCollision.
     */
    private static Vec3 safe(BlockGetter level, Entity entity, Vec3 focus, Vec3 desired, Vec3 bodyPivot) {
        return DuelCameraCollision.safe(focus, desired, bodyPivot, (from, to) -> {
            BlockHitResult hit = level.clip(new ClipContext(from, to,
                    ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, entity));
            return hit.getType() == HitResult.Type.MISS ? null : hit.getLocation();
        });
    }

    private static float smooth(float x) {
        x = Mth.clamp(x, 0f, 1f);
        return x * x * (3f - 2f * x);
    }
}

/*
 * Drives a client-side cinematic camera for the fusion sequence. begin() saves the player's camera
 * type, forces the rear third-person view and arms the effect; shot() is then called each frame
 * and returns a position and angles blended from the normal view toward a scripted framing. That
 * framing comes from the active session as a fail, pull, hero or timeline-anchored shot, is kept
 * clear of blocks by safe(), and is eased over time. A shared weight rises toward the timeline's
 * camera weight while wanted is set and decays after release, and once it is nearly zero the saved
 * camera type is put back.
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

    /**
     * Camera type in effect before begin(); non-null means the cinematic holds the camera, and it
     * is the type restored at the end.
     */
    private static CameraType previous;
    /**
     * True between begin() and release(); chooses whether the weight eases toward the timeline
     * target or toward zero, and at which rate.
     */
    private static boolean wanted;
    /**
     * Blend factor between the normal camera (0) and the cinematic shot (1), eased every frame in
     * shot().
     */
    private static float weight;
    /**
     * Last smoothed shot position; null makes the next frame snap instead of easing.
     */
    private static Vec3 lastPos;
    private static float lastYaw;
    private static float lastPitch;
    /**
     * Nanosecond time of the previous shot() call; 0 means there was none, so dt is taken as zero.
     */
    private static long lastFrame;

    public record Shot(Vec3 pos, float yaw, float pitch) {
    }

    /**
     * Tells the perspective toggle the camera is held while previous is set, and lets it hand back
     * a camera type to store in previous.
     */
    private static final PlayerPerspectiveToggle.Owner DONO =
            new PlayerPerspectiveToggle.Owner(() -> previous != null, tipo -> previous = tipo);
    /**
     * Whether the previous frame used hero framing; a change forces a hard cut.
     */
    private static boolean lastHero;

    private FusionCinematicCamera() {
    }

    
    /**
     * Only the first call saves previous and switches the view, so repeated calls keep the
     * original type; clearing lastPos and lastFrame makes the next frame snap with dt zero.
     */
    static void begin() {
        Minecraft mc = Minecraft.m_91087_();
        TransformationCamera.yieldCamera();
        if (previous == null) {
            previous = mc.f_91066_.m_92176_();
            mc.f_91066_.m_92157_(CameraType.THIRD_PERSON_BACK);
            DONO.begin();
        }
        wanted = true;
        lastPos = null;
        lastFrame = 0L;
    }

    /**
     * With suave true the camera keeps blending out through shot() until the weight decays;
     * otherwise it restores at once.
     */
    static void release(boolean suave) {
        wanted = false;
        if (!suave) restore();
    }

    /**
     * The saved type is put back only if the view is still rear third person and the camera entity
     * is the player, or there is no player, or gameplayCamera accepts it; all state is cleared in
     * every case.
     */
    private static void restore() {
        Minecraft mc = Minecraft.m_91087_();
        if (previous != null && mc.f_91066_.m_92176_() == CameraType.THIRD_PERSON_BACK
                && (mc.f_91074_ == null || mc.m_91288_() == mc.f_91074_ || FusionClient.gameplayCamera(mc.m_91288_()))) {
            mc.f_91066_.m_92157_(previous);
        }
        previous = null;
        wanted = false;
        weight = 0f;
        lastPos = null;
        lastFrame = 0L;
        FlightOrientationHandler.reset();
    }

    
    public static float weight() {
        return weight;
    }

    
    /**
     * Mouse input is locked only while presenting and once the weight is above 0.05.
     */
    public static boolean locksMouse() {
        return FusionCinematicClient.presenting() && weight > 0.05f;
    }

    @SubscribeEvent
    public static void renderStart(TickEvent.RenderTickEvent event) {
        // Runs at frame start, and only while the cinematic holds the camera.
        if (event.phase != TickEvent.Phase.START || previous == null) return;
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ == null || mc.f_91073_ == null) {
            restore();
            return;
        }
        // If the view is no longer rear third person and the toggle says the player switched it,
        // the cinematic gives up without restoring, so the player's choice stands.
        if (mc.f_91066_.m_92176_() != CameraType.THIRD_PERSON_BACK && DONO.playerToggled(mc)) {
            previous = null;
            wanted = false;
            weight = 0f;
            lastPos = null;
        }
    }

    
    /**
     * Maps an offset given in a yaw-rotated frame to world space: x along forward, y straight up,
     * z along right. At yaw 0, forward is (0,0,1) and right is (-1,0,0), so offset (2,1,3) lands
     * at origin + (-3,1,2).
     */
    static Vec3 toWorld(Vec3 origin, float yaw, Vec3 offset) {
        double r = Math.toRadians(yaw);
        Vec3 fwd = new Vec3(-Math.sin(r), 0, Math.cos(r));
        Vec3 right = new Vec3(-Math.cos(r), 0, -Math.sin(r));
        return origin.m_82549_(fwd.m_82490_(offset.f_82479_)).m_82520_(0, offset.f_82480_, 0)
                .m_82549_(right.m_82490_(offset.f_82481_));
    }

    /**
     * Returns null when the cinematic doesn't hold the camera, when the entity isn't the gameplay
     * camera, or when no shot position exists yet.
     */
    public static Shot shot(BlockGetter level, Entity entity, float partial, Vec3 vanilla) {
        if (previous == null || !FusionClient.gameplayCamera(entity)) return null;
        Minecraft.m_91087_();

        long now = System.nanoTime();
        // dt is capped at 0.1 s so a stalled frame can't make the smoothing jump in one step.
        float dt = lastFrame == 0L ? 0f : Math.min(0.1f, (now - lastFrame) / 1_000_000_000f);
        lastFrame = now;

        FusionCinematicClient.Session session = FusionCinematicClient.active;
        Vec3 eye = lastPos;
        Vec3 focus = null;
        float target = 0f;
        boolean cut = false;

        // Framing priority is fail, then pull, then hero, then timeline-anchored; a null result
        // keeps the last position.
        if (wanted && session != null && FusionCinematicClient.presenting()) {
            FusionCinematicTimelines.Timeline tl = session.tl();
            float t = session.tt();

            boolean hero = heroOn(session, tl, t);
            Vec3[] ef = session.fail ? failShot(session, partial)
                    : session.pulling() ? pullShot(session, partial)
                    : hero ? heroShot(session, tl, t, partial)
                    : anchored(session, tl, t, partial);
            if (ef != null) {
                eye = ef[0];
                focus = ef[1];
            }

            // Full weight during failure; otherwise the timeline's camera-weight curve sampled at
            // t.
            target = session.fail ? 1f : FusionCinematicTimelines.scalar(tl.cameraWeight(), t);

            // Smoothing is skipped for 0.60 time units after a failure starts and after each
            // timeline cut, and on any frame where hero framing toggles.
            if (session.fail && session.tFail() < 0.60f) cut = true;
            for (float c : tl.cuts()) if (t >= c && t - c < 0.60f) cut = true;
            if (hero != lastHero) cut = true;
            lastHero = hero;
        }

        // Frame-rate-independent easing closes 1 - e^(-rate*dt) of the gap; at dt 0.016 and rate
        // 10 that is about 15% per frame.
        weight += (target - weight) * (1f - (float) Math.exp(-dt * (wanted ? 10f : 12f)));
        // Once released and the weight is under 0.004, the camera is restored and vanilla takes
        // over.
        if (!wanted && weight < 0.004f) {
            restore();
            return null;
        }
        if (eye == null) return null;

        Vec3 olho = entity.m_20299_(partial);
        // The normal view matches the saved type: the entity-derived point for first person, the
        // given vanilla position for rear, and for front a point 4 units out along a vector from
        // the entity, clipped against blocks, with yaw turned 180 and pitch negated.
        Vec3 normal = previous == CameraType.FIRST_PERSON ? olho : vanilla;
        if (previous == CameraType.THIRD_PERSON_FRONT) normal = safe(level, entity, olho, olho.m_82549_(entity.m_20252_(partial).m_82490_(4.0)));
        float normalYaw = entity.m_5675_(partial) + (previous == CameraType.THIRD_PERSON_FRONT ? 180f : 0f);
        float normalPitch = entity.m_5686_(partial) * (previous == CameraType.THIRD_PERSON_FRONT ? -1f : 1f);

        // The shot position is clipped against blocks from the focus outward, then eased from
        // lastPos at rate 14 unless this is a cut or the first frame.
        Vec3 plano = focus == null ? eye : safe(level, entity, focus, eye);
        if (lastPos != null && !cut && focus != null) {
            plano = lastPos.m_165921_(plano, 1.0 - Math.exp(-dt * 14f));
        }
        float pYaw = lastYaw;
        float pPitch = lastPitch;
        if (focus != null) {
            Vec3 d = focus.m_82546_(plano);
            // Angles aim from the position at the focus: yaw is atan2(dz, dx) - 90 degrees, so a
            // focus straight along +z gives yaw 0; pitch is negative when the focus is above.
            pYaw = (float) (Math.toDegrees(Math.atan2(d.f_82481_, d.f_82479_)) - 90.0);
            pPitch = (float) -Math.toDegrees(Math.atan2(d.f_82480_, Math.sqrt(d.f_82479_ * d.f_82479_ + d.f_82481_ * d.f_82481_)));
            if (lastPos != null && !cut) {
                float k = (float) (1.0 - Math.exp(-dt * 14f));
                // Yaw eases by the wrapped difference so it turns the short way past ±180; pitch
                // is interpolated directly.
                pYaw = lastYaw + Mth.m_14177_(pYaw - lastYaw) * k;
                pPitch = Mth.m_14179_(k, lastPitch, pPitch);
            }
            // Stored only when a focus exists; otherwise the last position and angles stay as they
            // were.
            lastPos = plano;
            lastYaw = pYaw;
            lastPitch = pPitch;
        }

        // The weight goes through smoothstep so the blend starts and ends gently; 0.5 stays 0.5
        // and 0.25 becomes 0.15625.
        float w = smooth(weight);
        OwnEyesLens.frame(entity, previous, w);
        // Interpola de la camara normal al plano segun el peso.
        return new Shot(
                normal.m_165921_(plano, w),
                normalYaw + Mth.m_14177_(pYaw - normalYaw) * w,
                Mth.m_14179_(w, normalPitch, pPitch));
    }

    
    /**
     * Offsets come from the timeline at t and are placed around an anchor set by the current
     * camPos key; a missing anchor entity yields null.
     */
    private static Vec3[] anchored(FusionCinematicClient.Session session, FusionCinematicTimelines.Timeline tl,
                                   float t, float partial) {
        Minecraft mc = Minecraft.m_91087_();
        Vec3 pe = FusionCinematicTimelines.vector(tl.camPos(), tl.cuts(), t);
        Vec3 pf = FusionCinematicTimelines.vector(tl.camFocus(), tl.cuts(), t);
        int anchor = FusionCinematicTimelines.at(tl.camPos(), t).anchor();

        switch (anchor) {
            case 1, 2 -> {
                Entity dono = mc.f_91073_.m_6815_(FusionCinematicClient.earringOwner(anchor == 1));
                if (dono == null) return null;
                Vec3 o = FusionEarringGlow.position(dono, partial);
                int autor = anchor == 1 ? 1 : -1;
                // When the earring owner's side doesn't match the expected sign (+1 for anchor 1,
                // -1 for anchor 2), both offsets are mirrored across z.
                if (FusionCinematicClient.earringSide(dono) != autor) {
                    pe = new Vec3(pe.f_82479_, pe.f_82480_, -pe.f_82481_);
                    pf = new Vec3(pf.f_82479_, pf.f_82480_, -pf.f_82481_);
                }
                return new Vec3[]{toWorld(o, session.yaw, pe), toWorld(o, session.yaw, pf)};
            }
            case 3 -> {
                Entity l = mc.f_91073_.m_6815_(session.leftId);
                Entity r = mc.f_91073_.m_6815_(session.rightId);
                Vec3 mid = l != null && r != null
                        ? l.m_20318_(partial).m_82549_(r.m_20318_(partial)).m_82490_(0.5) : session.center;
                // The offsets scale with separation / 12, clamped to 0.40–1.70; participants 6
                // apart give 0.5, and if either is missing the session center is used with scale
                // 1.
                double k = l != null && r != null
                        ? Mth.m_14008_(l.m_20270_(r) / 12.0, 0.40, 1.70) : 1.0;
                return new Vec3[]{
                        toWorld(mid, session.yaw, new Vec3(pe.f_82479_ * k, pe.f_82480_, pe.f_82481_ * k)),
                        toWorld(mid, session.yaw, new Vec3(pf.f_82479_ * k, pf.f_82480_, pf.f_82481_ * k))};
            }
            case 4 -> {
                return pullShot(session, partial);
            }
            case 5 -> {
                Vec3 o = FusionMechanicsClient.flying(session, partial);
                if (o == null) return null;
                return new Vec3[]{toWorld(o, session.yaw, pe), toWorld(o, session.yaw, pf)};
            }
            default -> {
                return new Vec3[]{toWorld(session.center, session.yaw, pe), toWorld(session.center, session.yaw, pf)};
            }
        }
    }


    /**
     * Hero framing needs FusionFxSoft enabled, a fused session, a burst tick of at least zero, and
     * t at or past it.
     */
    private static boolean heroOn(FusionCinematicClient.Session session, FusionCinematicTimelines.Timeline tl, float t) {
        return FusionFxSoft.enabled() && session.fused && tl.burstTick() >= 0 && t >= tl.burstTick();
    }

    private static Vec3[] heroShot(FusionCinematicClient.Session session, FusionCinematicTimelines.Timeline tl,
                                   float t, float partial) {
        Minecraft mc = Minecraft.m_91087_();
        Entity fundido = mc.f_91073_.m_6815_(session.leaderId);
        Vec3 pe = fundido != null ? fundido.m_20318_(partial) : session.center;

        float e = tl.burstTick();
        float beat = titleStart(tl);
        float fim = tl.duration();
        // u1: avance desde el estallido hasta el titulo.
        float u1 = Mth.m_14036_((t - e) / Math.max(1f, beat - e), 0f, 1f);
        // u2: primeros 12 ticks tras el titulo; u3: del titulo al final.
        float u2 = Mth.m_14036_((t - beat) / 12f, 0f, 1f);
        float u3 = Mth.m_14036_((t - beat) / Math.max(1f, fim - beat), 0f, 1f);

        // o1 is a quadratic ease-out, o2 a cubic ease-out and s3 a smoothstep; for example u1 0.5
        // gives o1 0.75.
        float o1 = 1f - (1f - u1) * (1f - u1);
        float o2 = 1f - (1f - u2) * (1f - u2) * (1f - u2);
        float s3 = u3 * u3 * (3f - 2f * u3);
        // Distancia para que el fundido llene la fraccion 'fill' de la pantalla segun el FOV.
        double fov = mc.f_91066_.m_231837_().m_231551_()
                * FusionCinematicTimelines.scalar(tl.fov(), t);
        // The FOV is clamped to 30–120 before taking the half-angle tangent; with fill 0.30 and
        // FOV 70, dist = 2.3 / 0.3 / 1.40 ≈ 5.48, inside the 1.6–9 clamp.
        double tanMeia = Math.tan(Math.toRadians(Mth.m_14008_(fov, 30.0, 120.0) / 2.0));
        double fill = 0.30 + 0.15 * o1 + 0.19 * o2;
        double dist = Mth.m_14008_(2.3 / fill / (2.0 * tanMeia), 1.6, 9.0);

        // Angulo de orbita alrededor del fundido: Potara recorre un arco mas amplio.
        double ang = session.potara() ? Math.toRadians(-55f + 20f * o1 + 90f * s3)
                : Math.toRadians(-35f + 15f * o1 + 25f * s3);
        // Height rises from 0.30 to 0.60 over the shot, plus a slow sine bob of ±0.03.
        double alt = 0.30 + 0.15 * o1 + 0.15 * s3 + 0.03 * Math.sin(t * 0.12);
        Vec3 eye = toWorld(pe, session.yaw,
                new Vec3(dist * Math.cos(ang), alt, dist * Math.sin(ang)));
        // The focus sits 0.95 above the fused entity's position.
        return new Vec3[]{eye, pe.m_82520_(0, 0.95, 0)};
    }

    /** Tick donde arranca el titulo; si no se encuentra, burstTick + 20. */
    static float titleStart(FusionCinematicTimelines.Timeline tl) {
        FusionCinematicTimelines.Key[] k = tl.title();
        // Finds the first step where the title value goes from under 0.01 to over 0.5 and returns
        // the earlier key's time; keys (40, 0) then (50, 1) give 40.
        for (int i = 1; i < k.length; i++) {
            if (k[i].v() > 0.5f && k[i - 1].v() < 0.01f) return k[i - 1].t();
        }
        return tl.burstTick() + 20;
    }

    
    /**
     * A wide, nearly fixed shot 3.4 forward, 1.05 up and 0.55 right of the leader, or of the
     * session center if the leader is gone, drifting ±0.04.
     */
    private static Vec3[] failShot(FusionCinematicClient.Session session, float partial) {
        Minecraft mc = Minecraft.m_91087_();
        Entity e = mc.f_91073_.m_6815_(session.leaderId);
        Vec3 pe = e != null ? e.m_20318_(partial) : session.center;
        // Plano medio amplio (~3.4 m) con deriva muy lenta.
        double d = 0.04 * Math.sin(session.tFail() * 0.15);
        return new Vec3[]{toWorld(pe, session.yaw, new Vec3(3.4 + d, 1.05, 0.55)),
                pe.m_82520_(0, 1.0, 0)};
    }

    /** Plano de los dos durante el tiron: centrado entre ambos y alejandose
     *  con su separacion. */
    private static Vec3[] pullShot(FusionCinematicClient.Session session, float partial) {
        Minecraft mc = Minecraft.m_91087_();
        Entity l = mc.f_91073_.m_6815_(session.leftId);
        Entity r = mc.f_91073_.m_6815_(session.rightId);
        if (l == null || r == null) return null;
        Vec3 pl = l.m_20318_(partial);
        Vec3 pr = r.m_20318_(partial);
        Vec3 mid = pl.m_82549_(pr).m_82490_(0.5);
        // Two entities 10 apart put the camera max(4.4, 7.8) = 7.8 forward and 1.7 up; if either
        // entity is missing the method returns null.
        double dist = pl.m_82554_(pr);
        // Distancia minima de 4.4; crece con la separacion.
        Vec3 eye = toWorld(mid, session.yaw, new Vec3(Math.max(4.4, dist * 0.78), 1.4 + dist * 0.03, 0));
        Vec3 focus = mid.m_82520_(0, 1.2, 0);
        return new Vec3[]{eye, focus};
    }


    /**
     * Casts eight rays from the corners of a 0.32 cube around the focus toward the matching
     * corners at the desired point; the nearest hit minus a 0.25 margin, never below zero,
     * shortens the distance, and with no hits the desired point is kept.
     */
    private static Vec3 safe(BlockGetter level, Entity e, Vec3 focus, Vec3 desired) {
        Vec3 v = desired.m_82546_(focus);
        double len = v.m_82553_();
        if (len < 0.001) return focus;
        double allowed = len;

        for (double x : new double[]{-0.16, 0.16}) {
            for (double y : new double[]{-0.16, 0.16}) {
                for (double z : new double[]{-0.16, 0.16}) {
                    Vec3 o = new Vec3(x, y, z);
                    BlockHitResult hit = level.m_45547_(new ClipContext(
                            focus.m_82549_(o),
                            desired.m_82549_(o),
                            ClipContext.Block.COLLIDER,
                            ClipContext.Fluid.NONE,
                            e));
                    if (hit.m_6662_() != HitResult.Type.MISS) {
                        allowed = Math.min(allowed, Math.max(0.0, focus.m_82549_(o).m_82554_(hit.m_82450_()) - 0.25));
                    }
                }
            }
        }

        return focus.m_82549_(v.m_82490_(allowed / len));
    }

    /**
     * Clamps to 0–1, then applies smoothstep 3x² - 2x³.
     */
    private static float smooth(float x) {
        x = Mth.m_14036_(x, 0f, 1f);
        return x * x * (3f - 2f * x);
    }
}

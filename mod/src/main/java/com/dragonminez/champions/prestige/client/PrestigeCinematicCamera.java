/*
 * Blends the player's camera toward a cinematic shot driven by the timeline while a prestige
 * session is presenting. begin forces the third-person back view and saves the earlier perspective
 * in previous. Each call to shot() eases a weight toward the timeline's CAMERA value, smooths the
 * shot across calls except at timeline cuts, pulls it in front of solid blocks and mixes it with
 * the normal camera by that weight. release lets the weight fall; near zero, restore puts back the
 * saved perspective and resets all static state. The render-start handler restores when the player
 * or world is gone, and drops the state without restoring when the player changed perspective.
 */
package com.dragonminez.champions.prestige.client;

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
public final class PrestigeCinematicCamera {

    /**
     * yaw and pitch are in degrees.
     */
    public record Shot(Vec3 pos, float yaw, float pitch) {}

    /**
     * The perspective in use before the cinematic. Non-null means this class holds the camera,
     * which DONO's first lambda reports.
     */
    private static CameraType previous;
    /**
     * True between begin and release; while false, the target weight is 0.
     */
    private static boolean wanted;
    /**
     * The raw blend weight, eased in shot() and passed through smooth before use.
     */
    private static float weight;
    /**
     * The previous shot, used for continuity. A null lastPos turns off smoothing for the next
     * call.
     */
    private static Vec3 lastPos;
    private static float lastYaw;
    private static float lastPitch;
    /**
     * nanoTime of the previous shot() call; 0 makes the next dt 0.
     */
    private static long lastFrame;

    /**
     * Lets PlayerPerspectiveToggle ask whether this class holds the perspective, and store a
     * perspective into previous.
     */
    private static final PlayerPerspectiveToggle.Owner DONO = new PlayerPerspectiveToggle.Owner(
            () -> previous != null,
            tipo -> previous = tipo);

    private PrestigeCinematicCamera() {}

    static void begin() {
        Minecraft mc = Minecraft.m_91087_();
        TransformationCamera.yieldCamera();
        // Only the first begin saves the perspective, so a second begin does not overwrite the
        // real one with the forced third-person view.
        if (previous == null) {
            previous = mc.f_91066_.m_92176_();
            mc.f_91066_.m_92157_(CameraType.THIRD_PERSON_BACK);
            DONO.begin();
        }
        wanted = true;
        // Olvida el plano anterior para no suavizar desde uno viejo.
        lastPos = null;
        lastFrame = 0L;
    }

    static void release(boolean suave) {
        wanted = false;
        if (!suave) {
            restore();
        }
    }

    private static void restore() {
        Minecraft mc = Minecraft.m_91087_();
        // The saved perspective is put back only if the camera is still third-person back and the
        // view entity is the player or counts as a gameplay camera. The state is reset either way.
        if (previous != null && mc.f_91066_.m_92176_() == CameraType.THIRD_PERSON_BACK
                && (mc.f_91074_ == null || mc.m_91288_() == mc.f_91074_
                || FusionClient.gameplayCamera(mc.m_91288_()))) {
            mc.f_91066_.m_92157_(previous);
        }
        previous = null;
        wanted = false;
        weight = 0.0F;
        lastPos = null;
        lastFrame = 0L;
        FlightOrientationHandler.reset();
    }

    public static float weight() {
        return weight;
    }

    public static boolean locksMouse() {
        // The mouse lock ends once the weight drops to 0.05, a little before the blend fully
        // fades.
        return PrestigeCinematicClient.presenting() && weight > 0.05F;
    }

    @SubscribeEvent
    public static void renderStart(TickEvent.RenderTickEvent event) {
        if (event.phase != TickEvent.Phase.START || previous == null) {
            return;
        }
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ == null || mc.f_91073_ == null) {
            restore();
            return;
        }
        // Si el jugador cambio la perspectiva, se suelta la camara sin restaurarla.
        if (mc.f_91066_.m_92176_() != CameraType.THIRD_PERSON_BACK && DONO.playerToggled(mc)) {
            previous = null;
            wanted = false;
            weight = 0.0F;
            lastPos = null;
        }
    }

    /**
     * Maps a local offset (x forward, y up, z along the right vector) to world space. At yaw 0,
     * forward is (0,0,1) and right is (-1,0,0), so v = (2,1,3) from the origin lands at (-3,1,2).
     */
    static Vec3 toWorld(Vec3 origin, float yaw, Vec3 v) {
        double r = Math.toRadians(yaw);
        Vec3 fwd = new Vec3(-Math.sin(r), 0.0, Math.cos(r));
        Vec3 right = new Vec3(-Math.cos(r), 0.0, -Math.sin(r));
        return origin.m_82549_(fwd.m_82490_(v.f_82479_)).m_82520_(0.0, v.f_82480_, 0.0)
                .m_82549_(right.m_82490_(v.f_82481_));
    }

    /**
     * Plano del cinematic, gobernado por la timeline y apartado de los bloques solidos.
     *
     * @return posicion y orientacion mezcladas con la camara normal segun el peso, o null
     *         si no aplica, dejando la camara como este.
     */
    public static Shot shot(BlockGetter level, Entity entity, float partial, Vec3 vanilla) {
        if (previous == null || !FusionClient.gameplayCamera(entity)) {
            return null;
        }
        long now = System.nanoTime();
        // dt is capped at 0.1 s so a long pause does not snap the easing. The first call after a
        // reset gets 0, which leaves the weight unchanged.
        float dt = lastFrame == 0L ? 0.0F : Math.min(0.1F, (now - lastFrame) / 1_000_000_000.0F);
        lastFrame = now;

        PrestigeCinematicClient.Session session = PrestigeCinematicClient.active;
        Vec3 eye = lastPos;
        Vec3 focus = null;
        float target = 0.0F;
        boolean cut = false;
        // With no presenting session, the target stays 0 and eye falls back to the last shot, so
        // the fade-out keeps the final framing.
        if (wanted && session != null && PrestigeCinematicClient.presenting()) {
            float t = session.t();
            float scale = PrestigeCinematicClient.bodyScale(entity);
            // Timeline offsets are multiplied by the entity's body scale.
            Vec3 pe = PrestigeCinematicTimeline.vector(PrestigeCinematicTimeline.CAM_POS, t).m_82490_(scale);
            Vec3 pf = PrestigeCinematicTimeline.vector(PrestigeCinematicTimeline.CAM_FOCUS, t).m_82490_(scale);
            eye = toWorld(session.feet, session.yaw, pe);
            focus = toWorld(session.feet, session.yaw, pf);
            target = PrestigeCinematicTimeline.scalar(PrestigeCinematicTimeline.CAMERA, t);
            cut = PrestigeCinematicTimeline.isCut(t);
        }

        // peso: entra/sale con suavidad; fuera de presentacion vuelve a 0.
        weight += (target - weight) * (1.0F - (float) Math.exp(-dt * (wanted ? 10 : 12)));
        // Once released and nearly zero, the camera is handed back and no shot is returned.
        if (!wanted && weight < 0.004F) {
            restore();
            return null;
        }
        // With no session and no earlier shot, there is nothing to blend toward.
        if (eye == null) {
            return null;
        }

        // Hacia donde ir "sin presentacion": en primera persona, el ojo real; en 3ra, la de vanilla;
        // en la frontal, un punto delante del ojo.
        Vec3 olho = entity.m_20299_(partial);
        Vec3 normal = previous == CameraType.FIRST_PERSON ? olho : vanilla;
        if (previous == CameraType.THIRD_PERSON_FRONT) {
            normal = safe(level, entity, olho, olho.m_82549_(entity.m_20252_(partial).m_82490_(4.0)));
        }
        // The front view faces the player, so its yaw turns 180 degrees and its pitch is negated.
        float normalYaw = entity.m_5675_(partial) + (previous == CameraType.THIRD_PERSON_FRONT ? 180 : 0);
        float normalPitch = entity.m_5686_(partial) * (previous == CameraType.THIRD_PERSON_FRONT ? -1 : 1);

        // El ojo del plano se acerca al foco si hay bloques en medio.
        Vec3 plano = focus == null ? eye : safe(level, entity, focus, eye);

        // Continuidad: fuera de los cortes se acerca al ultimo plano para no saltar.
        if (lastPos != null && !cut && focus != null) {
            // Follows at rate 14; at dt 0.05 the shot moves about 50% toward the new point.
            plano = lastPos.m_165921_(plano, 1.0 - Math.exp(-dt * 14.0F));
        }
        float pYaw = lastYaw;
        float pPitch = lastPitch;
        if (focus != null) {
            Vec3 d = focus.m_82546_(plano);
            // Yaw y pitch que miran del plano al foco.
            pYaw = (float) (Math.toDegrees(Math.atan2(d.f_82481_, d.f_82479_)) - 90.0);
            pPitch = (float) -Math.toDegrees(Math.atan2(d.f_82480_,
                    Math.sqrt(d.f_82479_ * d.f_82479_ + d.f_82481_ * d.f_82481_)));
            if (lastPos != null && !cut) {
                float blend = (float) (1.0 - Math.exp(-dt * 14.0F));
                // The yaw difference is wrapped, so the blend turns the short way across ±180.
                pYaw = lastYaw + Mth.m_14177_(pYaw - lastYaw) * blend;
                pPitch = Mth.m_14179_(blend, lastPitch, pPitch);
            }
            // The last shot changes only when a focus exists, so during fade-out the camera holds
            // the final framing.
            lastPos = plano;
            lastYaw = pYaw;
            lastPitch = pPitch;
        }

        // smooth makes the blend start and end with zero slope.
        float w = smooth(weight);
        OwnEyesLens.frame(entity, previous, w);
        // Mezcla la camara normal con el plano segun el peso suavizado.
        return new Shot(
                normal.m_165921_(plano, w),
                normalYaw + Mth.m_14177_(pYaw - normalYaw) * w,
                Mth.m_14179_(w, normalPitch, pPitch));
    }

    /** Acerca el punto deseado al foco si hay bloques solidos entre ambos. */
    private static Vec3 safe(BlockGetter level, Entity e, Vec3 focus, Vec3 desired) {
        Vec3 v = desired.m_82546_(focus);
        double len = v.m_82553_();
        // Nearly equal points return the focus, which avoids dividing by a tiny length.
        if (len < 0.001) {
            return focus;
        }
        double allowed = len;
        // Ocho rayos desde las esquinas de un cubo pequeno alrededor del foco.
        for (double x : new double[]{-0.16, 0.16}) {
            for (double y : new double[]{-0.16, 0.16}) {
                for (double z : new double[]{-0.16, 0.16}) {
                    Vec3 o = new Vec3(x, y, z);
                    BlockHitResult hit = level.m_45547_(new ClipContext(focus.m_82549_(o), desired.m_82549_(o),
                            ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, e));
                    if (hit.m_6662_() != HitResult.Type.MISS) {
                        allowed = Math.min(allowed, Math.max(0.0, focus.m_82549_(o).m_82554_(hit.m_82450_()) - 0.25));
                    }
                }
            }
        }
        return focus.m_82549_(v.m_82490_(allowed / len));
    }

    private static float smooth(float x) {
        x = Mth.m_14036_(x, 0.0F, 1.0F);
        // Evaluates 3x^2 - 2x^3 after clamping; 0.25 maps to 0.15625.
        return x * x * (3.0F - 2.0F * x);
    }
}

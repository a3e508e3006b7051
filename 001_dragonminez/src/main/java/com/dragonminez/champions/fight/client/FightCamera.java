package com.dragonminez.champions.fight.client;

import com.dragonminez.champions.bosses.cliente.fx.abismo.CenasCamera;
import com.dragonminez.champions.client.DashClashCamera;
import com.dragonminez.champions.client.FlowCamera;
import com.dragonminez.champions.client.FusionClient;
import com.dragonminez.champions.client.OwnEyesLens;
import com.dragonminez.champions.client.TransformationCamera;
import com.dragonminez.champions.cosmos.fasttravel.client.FastTravelCamera;
import com.dragonminez.champions.entrada.client.camera.EntradaCamera;
import com.dragonminez.champions.planetabills.viagem.cliente.ViagemCliente;
import com.dragonminez.client.clash.BeamClashCinematicCamera;
import com.dragonminez.client.flight.FlightOrientationHandler;
import com.dragonminez.common.config.ConfigManager;
import com.dragonminez.common.config.GeneralUserConfig;

import java.util.ArrayList;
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
import net.minecraftforge.client.event.ViewportEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Director central de la cámara durante combate y demostraciones.
 *
 * <p>Cada solicitante registra un {@link Director} que, dado el instante del combate y el partial tick,
 * devuelve un {@link Plan} o {@code null} para pasar el turno. Gana el de mayor prioridad que devuelva un
 * plan; {@link #shot} convierte ese plan en posición, yaw y pitch mezclados con el punto de vista propio.
 */
@Mod.EventBusSubscriber(modid = "dragonminez", value = Dist.CLIENT)
public final class FightCamera {

    /**
     * Lo que quiere este frame, en mundo; el modo de cámara se deduce solo.
     *
     * @param fov   FOV multiplicativo de este frame; 1 para no tocarlo.
     * @param cut   identificador de toma: cambiarlo es un corte (no interpola, aterriza).
     */
    public record Plan(Vec3 eye, Vec3 focus, float fov, int cut, float weight, float shake) {
    }

    /** Quien decide cada frame; null rinde el turno al director siguiente. */
    public interface Director {
        Plan plan(float timeSeconds, float partialTick);
    }

    private record Entry(Object owner, int priority, Director director, boolean holdsControl) {
    }

    private static final List<Entry> DIRECTORS = new ArrayList<>();
    private static final List<Entry> ASKING = new ArrayList<>();

    /** null = no reclama nada y no tocamos nada; distinto de null = llevamos el F5 prestado. */
    private static CameraType previous;
    private static float weight;
    private static float fovNow = 1F;
    private static float shakeNow;

    private static Vec3 lastPos;
    private static float lastYaw;
    private static float lastPitch;
    private static long lastFrame;
    private static int lastCut = Integer.MIN_VALUE;
    /** Dueño del último plan (por identidad): un cambio de show es corte aunque repita índice. */
    private static Object lastOwner;
    private static boolean lastHoldsControl = true;
    /** Fijado por {@link #direct} y consumido por el siguiente {@link #shot}: alguien pidió control. */
    private static boolean pendingControl;

    /** Estado del golpe: sacudida y empuje de FOV con su instante de disparo. */
    private static long kickAt;
    private static long kickFovAt;
    private static float kickShake;
    private static float kickFov;

    private FightCamera() {
    }

    public static void direct(Object owner, int priority, Director director) {
        direct(owner, priority, director, true);
    }

    /**
     * Dirige la cámara sin reclamar también el control del jugador.
     */
    public static void directVisualOnly(Object owner, int priority, Director director) {
        direct(owner, priority, director, false);
    }

    private static void direct(Object owner, int priority, Director director, boolean holdsControl) {
        if (holdsControl) {
            // Only directors that hold control raise this flag; visual-only ones never do. It
            // stays set until the next shot, even when that shot returns early.
            pendingControl = true;
        }
        // Owners are matched with equals, so there is one entry per owner. Registering again
        // replaces the old director instead of stacking a second one.
        DIRECTORS.removeIf(e -> e.owner().equals(owner));
        DIRECTORS.add(new Entry(owner, priority, director, holdsControl));
        // Highest priority is asked first. The list sort is stable, so among equal priorities the
        // earlier registration goes first, and a re-registered owner moves behind its peers.
        DIRECTORS.sort((a, b) -> Integer.compare(b.priority(), a.priority()));
    }

    public static void release(Object owner) {
        DIRECTORS.removeIf(e -> e.owner().equals(owner));
    }

    public static boolean claims() {
        return previous != null;
    }

    public static boolean claimsControl() {
        // This follows the last plan's entry and goes back to true whenever the camera is
        // released.
        return previous != null && lastHoldsControl;
    }

    /**
     * Responde al mismo instante del input: cuenta también una petición de control que {@link #shot}
     * aún no ha consumido.
     */
    public static boolean claimsControlNow() {
        return pendingControl || claimsControl();
    }

    /**
     * Cede la cámara si la tenemos y devuelve el tipo de cámara previo, o {@code null} si no la teníamos.
     */
    public static CameraType yieldTo() {
        // Unlike restore, this leaves the camera option to the caller. Directors stay registered,
        // so a later plan takes the camera again.
        if (previous == null) return null;
        CameraType was = previous;
        previous = null;
        weight = 0F;
        lastPos = null;
        lastFrame = 0L;
        lastCut = Integer.MIN_VALUE;
        lastOwner = null;
        lastHoldsControl = true;
        shakeNow = 0F;
        fovNow = 1F;
        return was;
    }

    /**
     * Recupera la vista que guardaban Flow o DashClash y la devuelve si seguimos en tercera persona trasera.
     */
    public static void returnFromOldCameras() {
        // While we hold the camera, begin has already taken these views.
        if (previous != null) return;
        Minecraft mc = Minecraft.m_91087_();
        CameraType flow = FlowCamera.yieldTo();
        CameraType dash = DashClashCamera.yieldTo();
        // Flow's view wins, but both are yielded either way.
        CameraType back = flow != null ? flow : dash;
        if (back == null) return;
        if (mc.f_91066_.m_92176_() == CameraType.THIRD_PERSON_BACK) {
            mc.f_91066_.m_92157_(back);
        }
        FlightOrientationHandler.reset();
    }

    /** Mezcla con el punto de vista propio (1 = toma completa, 0 = vista propia). */
    public static float weight() {
        return weight;
    }

    public record CameraShot(Vec3 pos, float yaw, float pitch) {
    }

    /**
     * Toma de este frame, o {@code null} si no reclamamos la cámara.
     */
    public static CameraShot shot(BlockGetter level, Entity cameraEntity, float pt, Vec3 free) {
        // This is cleared before any early return, so each request is counted for exactly one
        // shot.
        pendingControl = false;
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ == null || cameraEntity != mc.f_91074_ || !FusionClient.gameplayCamera(cameraEntity)) return null;
        // While this holds, the camera is given up every frame without touching the option.
        if (BeamClashCinematicCamera.holdsUltimate()) {
            yieldTo();
            return null;
        }
        float time = FightClock.now();

        Plan plan = null;
        Object owner = null;
        boolean holdsControl = true;
        ASKING.clear();
        ASKING.addAll(DIRECTORS); // copia: un director puede liberarse a sí mismo desde plan()
        for (Entry entry : ASKING) {
            // The first non-null plan in priority order wins. Lower entries are not asked this
            // frame.
            plan = entry.director().plan(time, pt);
            if (plan != null) {
                owner = entry.owner();
                holdsControl = entry.holdsControl();
                break;
            }
        }
        ASKING.clear();

        // Only a real plan takes the camera. Once we hold it, frames without a plan keep running
        // so the blend can slide back to the own view.
        if (plan != null && previous == null) begin();
        if (previous == null) return null;

        long now = System.nanoTime();
        // dt is 0 on the first frame after begin or a reset, so nothing eases that frame. It is
        // capped at 0.1 s so a stall cannot snap the blend in one step.
        float dt = lastFrame == 0L ? 0F : Math.min(0.1F, (now - lastFrame) / 1_000_000_000F);
        lastFrame = now;

        // Sin plan nuevo la pantalla sostiene la última toma hasta deslizarse a la propia; no hay por qué
        // sacudir cuando nadie mueve la cámara.
        Vec3 eye = lastPos;
        // Without a plan, look stays null, so pos, yaw and pitch below keep the last frame's
        // values while the blend eases out.
        Vec3 look = null;
        float fov = 1F;
        float w = 0F;
        boolean cut = false;
        if (plan != null) {
            eye = plan.eye();
            look = plan.focus();
            fov = plan.fov();
            w = Mth.m_14036_(plan.weight(), 0F, 1F);
            shakeNow = plan.shake();
            // A cut happens when the index changes or the owner is a different object, compared by
            // identity rather than the equals used in direct. Integer.MIN_VALUE makes the first
            // plan after a reset a cut.
            cut = plan.cut() != lastCut || owner != lastOwner;
            lastCut = plan.cut();
            lastOwner = owner;
            lastHoldsControl = holdsControl;
        } else {
            shakeNow = 0F;
        }

        // El peso sube rápido hacia la toma y baja más despacio al devolverla.
        weight += (w - weight) * (1F - (float) Math.exp(-dt * (w > weight ? 40F : 18F)));
        fovNow = fov;
        // With those rates at 60 fps, one frame closes about 49% of the gap when rising and about
        // 26% when falling. Once the plan is gone and weight drops under 0.004, the view is handed
        // back. A plan with a null eye returns null without restoring.
        if (plan == null && weight < 0.004F || eye == null) {
            if (plan == null) restore();
            return null;
        }

        Vec3 pos = eye;
        float yaw = lastYaw;
        float pitch = lastPitch;
        Vec3 own = cameraEntity.m_20299_(pt);
        // This is the own view we blend from. First person uses the eye, third person back uses
        // the caller's free position, and third person front uses a point 4 blocks out from the
        // eye, pulled in by safe.
        Vec3 ownPosition = previous == CameraType.FIRST_PERSON ? own : free;
        if (previous == CameraType.THIRD_PERSON_FRONT) {
            ownPosition = safe(level, cameraEntity, own,
                    own.m_82549_(cameraEntity.m_20252_(pt).m_82490_(4D)));
        }
        // The front view faces back at the player, so its yaw turns by 180 and its pitch is
        // mirrored.
        float ownYaw = cameraEntity.m_5675_(pt) + (previous == CameraType.THIRD_PERSON_FRONT ? 180F : 0F);
        float ownPitch = cameraEntity.m_5686_(pt) * (previous == CameraType.THIRD_PERSON_FRONT ? -1F : 1F);
        if (look != null) {
            // Evita que el terreno se interponga entre el foco y la cámara, salvo para los dueños que
            // piden ignorar paredes.
            boolean floorSafe = EntradaCamera.semParede(owner)
                    || FastTravelCamera.semParede(owner)
                    || ViagemCliente.semParede(owner);
            // The wall check runs first. CenasCamera.noAbismo then applies to every owner,
            // including those that skip walls.
            pos = floorSafe ? eye : safe(level, cameraEntity, look, eye);
            pos = CenasCamera.noAbismo(level, pos, look);
            // The follow rate is 24 per second: at 60 fps each frame covers about 33% of the way.
            // On a cut the new position is taken as is.
            if (lastPos != null && !cut) {
                // Sin corte, la posición sigue suavemente a la anterior.
                pos = lastPos.m_165921_(pos, 1D - Math.exp(-dt * 24D));
            }
            Vec3 toFocus = look.m_82546_(pos);
            // Yaw 0 faces +Z: a toFocus of (0,0,1) gives atan2 of 90, minus 90, which is 0. Pitch
            // comes out negative when the focus is above the camera.
            yaw = (float) (Math.toDegrees(Math.atan2(toFocus.f_82481_, toFocus.f_82479_)) - 90D);
            pitch = (float) -Math.toDegrees(Math.atan2(toFocus.f_82480_,
                    Math.sqrt(toFocus.f_82479_ * toFocus.f_82479_ + toFocus.f_82481_ * toFocus.f_82481_)));
            if (lastPos != null && !cut) {
                float follow = (float) (1D - Math.exp(-dt * 24D));
                yaw = lastYaw + Mth.m_14177_(yaw - lastYaw) * follow;
                pitch = Mth.m_14179_(follow, lastPitch, pitch);
            }
            lastPos = pos;
            lastYaw = yaw;
            lastPitch = pitch;
        }
        // The raw weight is eased before blending. For example, a weight of 0.25 blends 0.156 of
        // the shot.
        float s = smooth(weight);
        OwnEyesLens.frame(cameraEntity, previous, s);
        return new CameraShot(
                ownPosition.m_165921_(pos, s),
                ownYaw + Mth.m_14177_(yaw - ownYaw) * s,
                Mth.m_14179_(s, ownPitch, pitch));
    }

    /**
     * Punto desplazado desde {@code origin}: {@code forward} a lo largo de la dirección horizontal de
     * {@code facing}, {@code height} en vertical y {@code side} en la perpendicular horizontal.
     */
    public static Vec3 frame(Vec3 origin, Vec3 facing, double forward, double height, double side) {
        Vec3 front = new Vec3(facing.f_82479_, 0D, facing.f_82481_);
        // A facing with no horizontal part falls back to +X rather than normalizing a zero vector.
        front = front.m_82556_() < 1.0E-6 ? new Vec3(1D, 0D, 0D) : front.m_82541_();
        // For example, a facing of (1,0,0) gives a right of (0,0,1).
        Vec3 right = new Vec3(-front.f_82481_, 0D, front.f_82479_);
        return origin.m_82549_(front.m_82490_(forward))
                .m_82520_(0D, height, 0D)
                .m_82549_(right.m_82490_(side));
    }

    /**
     * Valor de coreografía para el tiempo actual. Cada fila es {inicio, duración, intensidad}; cada pulso
     * cae linealmente durante su duración y gana el mayor.
     */
    public static float track(float[][] track, float time) {
        float value = 0F;
        if (track == null) return value;
        for (float[] entry : track) {
            // Example: row {1, 2, 0.8} at time 1.5 gives 0.8 × (1 − 0.5/2) = 0.6. A zero duration
            // is never active, and since value starts at 0, a negative intensity never wins.
            float age = time - entry[0];
            if (age >= 0F && age < entry[1]) {
                value = Math.max(value, entry[2] * (1F - age / entry[1]));
            }
        }
        return value;
    }

    /** 3t²-2t³. */
    public static float smooth(float t) {
        t = Mth.m_14036_(t, 0F, 1F);
        return t * t * (3F - 2F * t);
    }

    /** 6t⁵-15t⁴+10t³. */
    public static float smoother(float t) {
        t = Mth.m_14036_(t, 0F, 1F);
        return t * t * t * (t * (t * 6F - 15F) + 10F);
    }

    private static void begin() {
        Minecraft mc = Minecraft.m_91087_();
        // Toma la vista que guardaban otras cámaras para devolverla al terminar.
        TransformationCamera.yieldCamera();
        CameraType flow = FlowCamera.yieldTo();
        CameraType dash = DashClashCamera.yieldTo();
        CameraType standing = flow != null ? flow : dash;
        // Flow's saved view wins over DashClash's. Both are yielded so that neither keeps one.
        // With neither, the current option is what restore gives back.
        previous = standing != null ? standing : mc.f_91066_.m_92176_();
        // La toma se dibuja siempre desde tercera persona trasera.
        mc.f_91066_.m_92157_(CameraType.THIRD_PERSON_BACK);
        lastPos = null;
        lastFrame = 0L;
        lastCut = Integer.MIN_VALUE;
        lastOwner = null;
        // Taking over from Flow or DashClash means a shot was already on screen, so the blend
        // starts full instead of rising from the own view.
        weight = standing != null ? 1F : 0F;
    }

    private static void restore() {
        Minecraft mc = Minecraft.m_91087_();
        // Quem mexeu na opção depois de nós: não devolvemos por cima do que alguém decidiu trocar.
        if (previous != null && mc.f_91066_.m_92176_() == CameraType.THIRD_PERSON_BACK) {
            mc.f_91066_.m_92157_(previous);
        }
        previous = null;
        weight = 0F;
        lastPos = null;
        lastFrame = 0L;
        shakeNow = 0F;
        fovNow = 1F;
        lastOwner = null;
        lastHoldsControl = true;
        FlightOrientationHandler.reset();
    }

    @SubscribeEvent
    public static void renderStart(TickEvent.RenderTickEvent event) {
        if (event.phase != TickEvent.Phase.START) return;
        // Sin jugador o sin mundo se descartan los directores y la cámara vuelve tal cual estaba.
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ == null || mc.f_91073_ == null) {
            // Directors are dropped too, so nothing resumes when a world loads again.
            DIRECTORS.clear();
            if (previous != null) restore();
        }
    }

    // =====================================================================
    // Escalas de movimiento según la configuración del usuario
    // ("reduced motion", efectos de pantalla e intensidad de sacudida).
    // =====================================================================

    /** "Reduced motion" del usuario. */
    public static boolean reducedMotion() {
        return ConfigManager.getUserConfig().isChampionsReducedMotion();
    }

    public static final float MOVIMENTO_REDUZIDO = 0.3F;

    /**
     * Atenuación del movimiento cuando "reduced motion" está activo.
     */
    public static float motionScale() {
        return reducedMotion() ? MOVIMENTO_REDUZIDO : 1F;
    }

    public static void kickNearby(float shake, float fova, float ticks) {
        // With reduced motion, nearby kicks are skipped entirely rather than scaled.
        if (!reducedMotion()) kick(shake, fova, ticks);
    }

    /** Escala de efectos de FOV de las opciones × {@link #motionScale}. */
    public static float punchScale() {
        return (float) ((double) Minecraft.m_91087_().f_91066_.m_231925_().m_231551_() * motionScale());
    }

    /**
     * Escala de sacudida de cámara: intensidad del usuario × escala de efectos de pantalla de las opciones ×
     * {@link #motionScale}; 0 con los efectos de pantalla apagados.
     */
    public static float cameraScale() {
        try {
            GeneralUserConfig cfg = ConfigManager.getUserConfig();
            if (!cfg.getCinematicScreenEffects()) return 0F;
            Minecraft mc = Minecraft.m_91087_();
            // Guard null: las opciones pueden no estar cargadas aún.
            float slider = mc.f_91066_ == null ? 1F
                    : ((Double) mc.f_91066_.m_231924_().m_231551_()).floatValue();
            return Math.max(0F, cfg.getCinematicShakeIntensity().floatValue() * slider
                    * motionScale());
        } catch (RuntimeException e) {
            // Configuración no disponible: sin sacudida.
            return 0F;
        }
    }

    /** Cabeceo/roll: 0 con "reduced motion", 1 si no. */
    public static float rollScale() {
        return reducedMotion() ? 0F : 1F;
    }

    /** Movimiento de cámara ajeno: 0 con "reduced motion", si no {@link #cameraScale}. */
    public static float bystanderScale() {
        return reducedMotion() ? 0F : cameraScale();
    }

    /**
     * Líneas de velocidad: efectos de pantalla activos y sin "reduced motion".
     */
    public static boolean speedLinesOn() {
        try {
            return ConfigManager.getUserConfig().getCinematicScreenEffects() && !reducedMotion();
        } catch (RuntimeException e) {
            return false;
        }
    }

    // =====================================================================
    // Golpe: sacudida y empuje de FOV. Duraciones en ticks; el decaimiento
    // corre con reloj de pared.
    // =====================================================================

    private static float kickTicks = 1f;
    private static float kickFovTicks = 1f;

    /** Dispara una sacudida y un empuje de FOV; cada uno gana si supera lo que queda del anterior. */
    public static void kick(float shake, float fova, float ticks) {
        float left = kickLeft();
        // A new shake wins if it is at least what remains of the current one: an old 1.0 with a
        // quarter left loses to 0.3. Ticks below 1 are raised to 1, which also keeps left from
        // dividing by zero.
        if (shake >= kickShake * left) { kickShake = shake; kickTicks = Math.max(1f, ticks); kickAt = System.nanoTime(); }
        // A zero push never replaces the current one, and sign is ignored in the comparison.
        if (fova != 0f && Math.abs(fova) >= Math.abs(kickFov) * kickFovLeft()) { kickFov = fova; kickFovTicks = Math.max(1f, ticks); kickFovAt = System.nanoTime(); }
    }

    private static float kickLeft() { return left(kickAt, kickTicks); }
    private static float kickFovLeft() { return left(kickFovAt, kickFovTicks); }

    private static float left(long t0, float ticks) {
        // There are 20 ticks per wall-clock second. With 10 ticks the kick lasts 0.5 s; at 0.25 s,
        // t is 0.5 and left is 0.25. A kickAt of 0 lies far in the past, so left is 0.
        float t = (System.nanoTime() - t0) / 1_000_000_000f * 20f / ticks;
        if (t >= 1f) return 0f;
        float ease = 1f - t;
        return ease * ease;
    }

    /** Sacudida multifrecuencia de yaw, pitch y roll; nada si {@link #cameraScale} es 0. */
    @SubscribeEvent
    public static void shake(ViewportEvent.ComputeCameraAngles e) {
        float scale = cameraScale();
        if (scale <= 0f) return;
        // Plan shake counts only while we hold the camera and scales with the raw weight. Kick
        // shake is added on top of it.
        float power = (previous == null ? 0F : shakeNow * weight * 1.4F) * scale
                + kickShake * kickLeft() * scale;
        if (power <= 0f) return;
        // The phase for both sources runs from the last kick.
        double t = (System.nanoTime() - kickAt) / 1_000_000_000d;
        // tres frecuencias distintas → micro-movimiento que no se "lee" como repetitivo
        float yaw   = (float) (Math.cos(t * 97.0) * power);
        float pitch = (float) (Math.cos(t * 117.0 + 0.7) * power * 0.7);
        float roll  = (float) (Math.cos(t * 71.0) * power * 0.35);
        e.setYaw(e.getYaw() + yaw);
        e.setPitch(e.getPitch() + pitch);
        e.setRoll(e.getRoll() + roll);
    }

    /** FOV de la toma mezclado por peso, más el empuje de FOV del golpe mientras decae. */
    @SubscribeEvent
    public static void fov(ViewportEvent.ComputeFov event) {
        double pull = (Double) Minecraft.m_91087_().f_91066_.m_231925_().m_231551_();
        // Example: fovNow 1.2, weight 0.5 and pull 1 give 1.1.
        double dose = previous == null || weight <= 0F ? 1D
                : 1D + (fovNow - 1D) * weight * pull;
        float f = kickFov * kickFovLeft();
        // A positive push narrows the view: 0.1 at full strength with pull 1 multiplies by 0.9.
        // Reduced motion scales it by a further 0.3.
        if (f != 0f && ConfigManager.getUserConfig().getCinematicScreenEffects()) dose *= 1D - f * pull * motionScale();
        if (dose != 1D) event.setFOV(event.getFOV() * dose);
    }

    /** Acerca la cámara si el mundo le taparía el paso ({@code ClipContext COLLIDER}, que ignora
     *  césped/antorchas/agua). Evita encerrarla en un bloque pequeño. */
    private static Vec3 safe(BlockGetter level, Entity self, Vec3 from, Vec3 to) {
        Vec3 direction = to.m_82546_(from);
        double distance = direction.m_82553_();
        // When the two ends practically coincide, this stays at the start instead of dividing by a
        // near-zero distance.
        if (distance < 0.001) return from;
        double allowed = distance;
        // Ocho rayos desde las esquinas de un cubo alrededor del trayecto, con 0.25 de margen ante el impacto.
        for (double x : new double[]{-0.16D, 0.16D}) {
        for (double y : new double[]{-0.16D, 0.16D}) {
        for (double z : new double[]{-0.16D, 0.16D}) {
            Vec3 offset = new Vec3(x, y, z);
            BlockHitResult hit = level.m_45547_(new ClipContext(
                    from.m_82549_(offset), to.m_82549_(offset),
                    ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, self));
            if (hit.m_6662_() != HitResult.Type.MISS) {
                // Each hit cuts the allowed distance to 0.25 before it, never below 0. For
                // example, on a path of 6 with a hit at 3.0, the result lies 2.75/6 of the way
                // along.
                allowed = Math.min(allowed, Math.max(0D,
                        from.m_82549_(offset).m_82554_(hit.m_82450_()) - 0.25D));
            }
        }
        }
        }
        // The result stays on the straight line from from to to; it is only shortened.
        return from.m_82549_(direction.m_82490_(allowed / distance));
    }
}

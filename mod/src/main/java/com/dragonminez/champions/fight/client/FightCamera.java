package com.dragonminez.champions.fight.client;

import com.dragonminez.champions.client.DashClashCamera;
import com.dragonminez.champions.client.FlowCamera;
import com.dragonminez.champions.client.FusionClient;
import com.dragonminez.champions.client.OwnEyesLens;
import com.dragonminez.champions.client.TransformationCamera;
import com.dragonminez.champions.entrada.client.camera.EntradaCamera;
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

@Mod.EventBusSubscriber(modid = "dragonminez", value = Dist.CLIENT)
public final class FightCamera {

    /**
     * Returning null from plan passes the frame to the next director down the priority list.
     */
    public interface Director {

        Plan plan(float now, float partial);
    }

    /**
     * A change of cut from one frame to the next makes the camera jump instead of gliding. weight
     * is held to 0..1 before use.
     */
    public record Plan(Vec3 eye, Vec3 focus, float fov, int cut, float weight, float shake) {}

    public record CameraShot(Vec3 pos, float yaw, float pitch) {}

    private record Entry(Object owner, int priority, Director director, boolean holdsControl) {}

    private static final List<Entry> DIRECTORS = new ArrayList<>();
    /** Snapshot reutilizado durante a consulta para não alocar por frame. */
    private static final List<Entry> ASKING = new ArrayList<>();

    /**
     * A non-null value means the fight camera holds the view. It stores the camera type to put
     * back on release.
     */
    private static CameraType previous;
    private static float weight;
    private static float fovNow = 1F;
    private static float shakeNow;

    private static Vec3 lastPos;
    private static float lastYaw, lastPitch;
    private static long lastFrame;
    /**
     * This sentinel makes the first plan after a reset count as a cut.
     */
    private static int lastCut = Integer.MIN_VALUE;
    /** Quem ditou o plano do frame anterior — uma troca de dono também corta. */
    private static Object lastOwner;

    /** Se o plano em curso assume também os controles. */
    private static boolean lastHoldsControl = true;

    /**
     * Set by a controlling direct() call and cleared at the start of every shot(). It is true only
     * until the next frame is built.
     */
    private static boolean pendingControl;

    private FightCamera() {}

    /**
     * Dirige a câmera assumindo também os controles.
     */
    public static void direct(Object owner, int priority, Director director) {
        direct(owner, priority, director, true);
    }

    /**
     * Dirige a câmera SEM assumir os controles.
     */
    public static void directVisualOnly(Object owner, int priority, Director director) {
        direct(owner, priority, director, false);
    }

    private static void direct(Object owner, int priority, Director director, boolean holdsControl) {
        if (holdsControl) pendingControl = true;
        // An owner registering again replaces its own entry and never gets a second one.
        DIRECTORS.removeIf(e -> e.owner().equals(owner));
        DIRECTORS.add(new Entry(owner, priority, director, holdsControl));
        // The sort runs highest priority first. ArrayList.sort is stable, so entries of equal
        // priority keep their registration order.
        DIRECTORS.sort((a, b) -> Integer.compare(b.priority(), a.priority()));
    }

    /** Solta a câmera deste dono; com outro ainda assumido, ele segue no comando. */
    public static void release(Object owner) {
        DIRECTORS.removeIf(e -> e.owner().equals(owner));
    }

    /** Há uma câmera de luta assumida? */
    public static boolean claims() {
        return previous != null;
    }

    /** Essa posse cobre os controles? */
    public static boolean claimsControl() {
        return previous != null && lastHoldsControl;
    }

    /**
     * A posse passa a valer JÁ, no mesmo frame em que foi pedida, antes de
     * {@link #shot} confirmá-la.
     */
    public static boolean claimsControlNow() {
        return pendingControl || claimsControl();
    }

    /**
     * Abre mão da câmera sem restaurá-la, devolvendo o tipo de câmera anterior
     * para quem a assume em seguida.
     */
    public static CameraType yieldTo() {
        // The game's camera option is left as it is. The next taker is expected to restore the
        // returned type.
        if (previous == null) return null;
        CameraType old = previous;
        previous = null;
        weight = 0F;
        lastPos = null;
        lastFrame = 0L;
        lastCut = Integer.MIN_VALUE;
        lastOwner = null;
        lastHoldsControl = true;
        shakeNow = 0F;
        fovNow = 1F;
        return old;
    }

    /**
     * Devolve ao jogador a câmera que FlowCamera ou DashClashCamera tomaram
     * emprestada, quando não há câmera de luta assumida.
     */
    public static void returnFromOldCameras() {
        if (previous != null) return;
        Minecraft mc = Minecraft.m_91087_();

        CameraType flowPrevious = FlowCamera.yieldTo();
        CameraType clashPrevious = DashClashCamera.yieldTo();
        CameraType antes = flowPrevious != null ? flowPrevious : clashPrevious;
        if (antes == null) return;

        // The old type is put back only if the view is still third-person back. A view the player
        // switched meanwhile stays as the player set it.
        if (mc.f_91066_.m_92176_() == CameraType.THIRD_PERSON_BACK) {
            mc.f_91066_.m_92157_(antes);
        }
        FlightOrientationHandler.reset();
    }

    /** Peso atual da câmera da luta. */
    public static float weight() {
        return weight;
    }

    /**
     * Consulta os directors por prioridade e monta o enquadre do frame: posição,
     * yaw e pitch misturados com a vista normal pelo peso atual.
     * Devolve {@code null} sem plano e sem câmera assumida.
     *
     * <p>Posição e ângulo passam por segurança contra paredes e suavização entre frames.
     */
    public static CameraShot shot(BlockGetter level, Entity entity, float partial, Vec3 vanilla) {
        // Control requested through direct() counts only up to this frame.
        pendingControl = false;
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ == null || entity != mc.f_91074_) return null;
        if (!FusionClient.gameplayCamera(entity)) return null;
        if (BeamClashCinematicCamera.holdsUltimate()) {

            yieldTo();
            return null;
        }

        float now = FightClock.now();

        Plan plan = null;
        Object owner = null;
        boolean control = true;
        ASKING.clear();
        // Planning runs on a copy, so a director that calls direct or release inside plan() does
        // not change the list being iterated.
        ASKING.addAll(DIRECTORS);
        for (Entry e : ASKING) {
            plan = e.director().plan(now, partial);
            // The first non-null plan wins, and lower-priority directors are not asked.
            if (plan != null) { owner = e.owner(); control = e.holdsControl(); break; }
        }
        ASKING.clear();
        if (plan != null && previous == null) begin();
        if (previous == null) return null;

        long nano = System.nanoTime();
        // The first frame gets dt 0, so it neither blends nor moves the weight. Gaps longer than
        // 0.1s are capped to avoid jumps after a stall.
        float dt = lastFrame == 0 ? 0F : Math.min(0.1F, (nano - lastFrame) / 1_000_000_000F);
        lastFrame = nano;

        Vec3 eye = lastPos;
        Vec3 focus = null;
        float target = 0F;
        float fov = 1F;
        boolean cut = false;
        if (plan != null) {
            eye = plan.eye();
            focus = plan.focus();
            fov = plan.fov();
            target = Mth.m_14036_(plan.weight(), 0F, 1F);
            shakeNow = plan.shake();
            // A new cut id or a different owner from last frame snaps the view instead of
            // smoothing it.
            cut = plan.cut() != lastCut || owner != lastOwner;
            lastCut = plan.cut();
            lastOwner = owner;
            lastHoldsControl = control;
        } else {
            // With no plan, target stays 0 and eye stays lastPos. The weight then decays until the
            // camera is released.
            shakeNow = 0F;
        }

        // Weight eases exponentially, rising at rate 40/s and falling at 18/s. At dt 0.05 rising,
        // 1-e^-2 ≈ 86% of the gap closes.
        weight += (target - weight) * (1F - (float) Math.exp(-dt * (target > weight ? 40F : 18F)));
        fovNow = fov;
        // This reads as (no plan and weight below 0.004) or no eye. Release happens only without a
        // plan. A plan with a null eye just skips the frame.
        if (plan == null && weight < 0.004F || eye == null) {
            if (plan == null) restore();
            return null;
        }

        Vec3 olho = entity.m_20299_(partial);
        // The baseline to blend from depends on the camera type held before. THIRD_PERSON_FRONT is
        // rebuilt as a point 4 blocks along the look vector, turned 180° with its pitch negated.
        Vec3 normal = previous == CameraType.FIRST_PERSON ? olho : vanilla;
        if (previous == CameraType.THIRD_PERSON_FRONT) {

            normal = safe(level, entity, olho, olho.m_82549_(entity.m_20252_(partial).m_82490_(4.0)));
        }
        float normalYaw = entity.m_5675_(partial) + (previous == CameraType.THIRD_PERSON_FRONT ? 180F : 0F);
        float normalPitch = entity.m_5686_(partial) * (previous == CameraType.THIRD_PERSON_FRONT ? -1F : 1F);

        // The planned eye is pulled in toward the focus when blocks are in the way, unless
        // EntradaCamera.semParede(owner) holds.
        if (focus != null && !EntradaCamera.semParede(owner)) {
            eye = safe(level, entity, focus, eye);
        }
        // Position smoothing applies only within one cut and only when there is a focus.
        if (lastPos != null && !cut && focus != null) {
            eye = lastPos.m_165921_(eye, 1D - Math.exp(-dt * 24D));
        }
        float pYaw = lastYaw;
        float pPitch = lastPitch;
        if (focus != null) {
            Vec3 toFocus = focus.m_82546_(eye);
            // Yaw 0 faces +Z. A focus straight along +Z gives atan2(1,0)=90°, minus 90 = 0. Pitch
            // is negative when the focus is above the eye.
            pYaw = (float) (Math.toDegrees(Math.atan2(toFocus.f_82481_, toFocus.f_82479_)) - 90.0);
            pPitch = (float) -Math.toDegrees(Math.atan2(toFocus.f_82480_, Math.sqrt(toFocus.f_82479_ * toFocus.f_82479_ + toFocus.f_82481_ * toFocus.f_82481_)));
            if (lastPos != null && !cut) {
                float blend = (float) (1.0 - Math.exp(-dt * 24.0));
                pYaw = lastYaw + Mth.m_14177_(pYaw - lastYaw) * blend;
                pPitch = Mth.m_14179_(blend, lastPitch, pPitch);
            }
            // Without a focus, lastPos and the angles stay as they were, and the view holds its
            // last direction.
            lastPos = eye;
            lastYaw = pYaw;
            lastPitch = pPitch;
        }

        // The eased weight starts and ends the blend with zero slope: smooth(0.25)=0.156,
        // smooth(0.5)=0.5.
        float shotWeight = smooth(weight);

        OwnEyesLens.frame(entity, previous, shotWeight);
        return new CameraShot(
                normal.m_165921_(eye, shotWeight),
                normalYaw + Mth.m_14177_(pYaw - normalYaw) * shotWeight,
                Mth.m_14179_(shotWeight, normalPitch, pPitch));
    }

    /** Ponto deslocado de {@code base}: avanço na direção horizontal de {@code dir}, altura e lateral à direita. */
    public static Vec3 frame(Vec3 base, Vec3 dir, double distance, double height, double side) {

        Vec3 flat = new Vec3(dir.f_82479_, 0.0, dir.f_82481_);
        // A vertical or zero dir has no horizontal part, so +X is used instead.
        flat = flat.m_82556_() < 0.000001 ? new Vec3(1.0, 0.0, 0.0) : flat.m_82541_();
        // right = (-z, 0, x). Facing +Z gives (-1, 0, 0).
        Vec3 right = new Vec3(-flat.f_82481_, 0.0, flat.f_82479_);
        return base.m_82549_(flat.m_82490_(distance)).m_82520_(0.0, height, 0.0).m_82549_(right.m_82490_(side));
    }

    /**
     * Maior intensidade ativa no instante {@code f}, com decaimento linear em cada linha.
     * {@code rows}: {start, duration, intensity} por linha.
     */
    public static float track(float[][] rows, float f) {
        float best = 0F;
        if (rows == null) return best;
        for (float[] row : rows) {
            float t = f - row[0];
            // Row {10, 20, 1} at f=15 gives 1·(1-5/20)=0.75. A row with duration 0 never matches,
            // so there is no division by zero.
            if (t >= 0F && t < row[1]) best = Math.max(best, row[2] * (1F - t / row[1]));
        }
        return best;
    }

    /** Smoothstep (Hermite). */
    public static float smooth(float t) {
        t = Mth.m_14036_(t, 0F, 1F);
        return t * t * (3F - 2F * t);
    }

    /** Smootherstep de Perlin. */
    public static float smoother(float t) {
        t = Mth.m_14036_(t, 0F, 1F);
        // Its first and second derivatives are zero at both ends. smoother(0.25) ≈ 0.104.
        return t * t * t * (t * (t * 6F - 15F) + 10F);
    }

    private static void begin() {
        Minecraft mc = Minecraft.m_91087_();
        TransformationCamera.yieldCamera();

        // Both older cameras are asked to yield even when the first returns a type. The type from
        // FlowCamera takes precedence.
        CameraType antes = FlowCamera.yieldTo();
        CameraType antesClash = DashClashCamera.yieldTo();
        CameraType herdada = antes != null ? antes : antesClash;
        previous = herdada != null ? herdada : mc.f_91066_.m_92176_();

        mc.f_91066_.m_92157_(CameraType.THIRD_PERSON_BACK);
        lastPos = null;
        lastFrame = 0L;
        lastCut = Integer.MIN_VALUE;
        lastOwner = null;

        // A camera taken from another cinematic starts at full weight, so it does not blend back
        // in from the normal view.
        weight = herdada != null ? 1F : 0F;
    }

    private static void restore() {
        Minecraft mc = Minecraft.m_91087_();
        // As in returnFromOldCameras, a view the player changed by hand is not overwritten.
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

    /** Sem jogador ou mundo, descarta os directors e restaura a câmera. */
    @SubscribeEvent
    public static void renderStart(TickEvent.RenderTickEvent event) {
        if (event.phase != TickEvent.Phase.START) return;
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ == null || mc.f_91073_ == null) {
            DIRECTORS.clear();
            if (previous != null) restore();
        }
    }

    private static float kickShake, kickFov;
    /** Duração em ticks de cada cauda, guardada no disparo. */
    private static float kickTicks = 1F, kickFovTicks = 1F;
    /** Instantes do último disparo — a cauda é o TEMPO decorrido, não os frames vistos. */
    private static long kickAt, kickFovAt;

    /**
     * Escala de movimento com o modo reduzido ativo.
     */
    public static final float MOVIMENTO_REDUZIDO = 0.3F;

    /**
     * Acento de câmera de um impacto: substitui o anterior quando não é mais fraco
     * do que o que resta dele. {@code ticks} é a duração da cauda, que cai
     * quadrática em {@link #left(long, float)}.
     */
    public static void kick(float shake, float fov, float ticks) {

        float left = kickLeft();
        // A new kick wins only if it is at least what is left of the current one. With shake 2 at
        // half its tail (left 0.25), 0.5 remains, so a shake of 0.6 replaces it.
        if (shake >= kickShake * left) {
            kickShake = shake;
            // The floor of 1 keeps left() from dividing by zero or by a tiny tail.
            kickTicks = Math.max(1F, ticks);
            kickAt = System.nanoTime();
        }
        // A fov of 0 never replaces or clears an active fov kick.
        if (fov != 0F && Math.abs(fov) >= Math.abs(kickFov) * kickFovLeft()) {
            kickFov = fov;
            kickFovTicks = Math.max(1F, ticks);
            kickFovAt = System.nanoTime();
        }
    }

    /** {@link #kick} que o modo de movimento reduzido suprime. */
    public static void kickNearby(float shake, float fov, float ticks) {
        if (reducedMotion()) return;
        kick(shake, fov, ticks);
    }

    /**
     * Escala do punho: a opção de escala do jogo vezes {@link #motionScale}.
     */
    public static float punchScale() {
        return (float) (Minecraft.m_91087_().f_91066_.m_231925_().m_231551_() * motionScale());
    }

    /**
     * Escala de movimento: reduzida no modo de movimento reduzido.
     */
    public static float motionScale() {
        return reducedMotion() ? 0.3F : 1F;
    }

    /**
     * Opção de acessibilidade de movimento reduzido do usuário.
     */
    public static boolean reducedMotion() {
        return ConfigManager.getUserConfig().isChampionsReducedMotion();
    }

    /**
     * Escala do tremor: intensidade da configuração vezes a escala de efeitos de tela
     * e a de movimento; zero com os efeitos cinematográficos desligados ou em erro.
     */
    public static float cameraScale() {
        // Any runtime error reading the settings turns shake off rather than failing the frame.
        try {
            GeneralUserConfig user = ConfigManager.getUserConfig();
            if (!user.getCinematicScreenEffects()) return 0F;
            Minecraft mc = Minecraft.m_91087_();
            float screen = mc.f_91066_ == null ? 1F
                    : mc.f_91066_.m_231924_().m_231551_().floatValue();
            return Math.max(0F, user.getCinematicShakeIntensity().floatValue() * screen * motionScale());
        } catch (RuntimeException e) {
            return 0F;
        }
    }

    /** Escala do roll: zero no modo reduzido. */
    public static float rollScale() {
        return reducedMotion() ? 0F : 1F;
    }

    /** Escala do tremor de terceiros: zero no modo reduzido. */
    public static float bystanderScale() {
        return reducedMotion() ? 0F : cameraScale();
    }

    /**
     * Linhas de velocidade só com efeitos cinematográficos ligados e sem movimento reduzido.
     */
    public static boolean speedLinesOn() {
        try {
            return ConfigManager.getUserConfig().getCinematicScreenEffects() && !reducedMotion();
        } catch (RuntimeException e) {
            return false;
        }
    }

    /**
     * O que sobra da trepidação do último acento.
     */
    private static float kickLeft() {
        return left(kickAt, kickTicks);
    }

    private static float kickFovLeft() {
        return left(kickFovAt, kickFovTicks);
    }

    /**
     * Fração restante de um acento de {@code ticks} ticks disparado em {@code at},
     * com decaimento quadrático pelo tempo decorrido.
     */
    private static float left(long at, float ticks) {
        // Ticks are counted at 20 per second. With ticks 10, 0.25s later progress is 0.5 and 0.25
        // remains.
        float progress = (System.nanoTime() - at) / 1_000_000_000F * 20F / ticks;
        return progress >= 1F ? 0F : (1F - progress) * (1F - progress);
    }

    /**
     * Aplica o tremor do plano e do acento ao yaw, pitch e roll da câmera.
     */
    @SubscribeEvent
    public static void shake(ViewportEvent.ComputeCameraAngles event) {
        float scale = cameraScale();
        if (scale <= 0F) return;

        // Plan shake is scaled by the current weight and only while the camera is claimed. Kick
        // shake applies even without a claim.
        float strength = (previous == null ? 0F : shakeNow * weight * 1.4F) * scale
                + kickShake * kickLeft() * scale;
        if (strength <= 0F) return;

        // The phase is measured from the last kick, so each kick restarts the wobble. The three
        // distinct rates keep the axes out of step.
        double t = (System.nanoTime() - kickAt) / 1_000_000_000D;
        event.setYaw(event.getYaw() + (float) (Math.cos(t * 97) * strength));
        event.setPitch(event.getPitch() + (float) (Math.cos(t * 117 + 0.7) * strength * 0.7));
        event.setRoll(event.getRoll() + (float) (Math.cos(t * 71) * strength * 0.35));
    }

    /**
     * Aplica o FOV do plano, ponderado pelo peso, e o acento de FOV.
     */
    @SubscribeEvent
    public static void fov(ViewportEvent.ComputeFov event) {
        double escala = Minecraft.m_91087_().f_91066_.m_231925_().m_231551_();
        // fovNow 0.8 at weight 0.5 and scale 1 gives a factor of 0.9.
        double factor = previous == null || weight <= 0F ? 1D : 1D + (fovNow - 1D) * weight * escala;

        float kick = kickFov * kickFovLeft();
        if (kick != 0F && ConfigManager.getUserConfig().getCinematicScreenEffects()) {
            // A positive kick narrows the view and a negative one widens it.
            factor *= 1.0 - kick * escala * motionScale();
        }
        if (factor != 1D) event.setFOV(event.getFOV() * factor);
    }

    /**
     * Aproxima {@code desired} de {@code focus} até o primeiro bloco no caminho,
     * testando 8 raios deslocados nos cantos e deixando folga de 0.25.
     *
     * @param e entidade passada ao teste de colisão.
     */
    private static Vec3 safe(BlockGetter level, Entity e, Vec3 focus, Vec3 desired) {
        // Rays are cast from the 8 corners of a ±0.16 cube around the focus. The result stays on
        // the original focus→desired line.
        Vec3 offset = desired.m_82546_(focus);
        double len = offset.m_82553_();
        if (len < 0.001) return focus;
        double allowed = len;
        double[] o = {-0.16, 0.16};
        for (double ox : o) for (double oy : o) for (double oz : o) {
            Vec3 corner = new Vec3(ox, oy, oz);
            BlockHitResult hit = level.m_45547_(new ClipContext(
                    focus.m_82549_(corner), desired.m_82549_(corner),
                    ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, e));
            if (hit.m_6662_() != HitResult.Type.MISS) {
                // With len 5 and the nearest hit at 3, allowed is 2.75 and the eye lands at focus
                // + 0.55·offset. allowed never goes below 0.
                allowed = Math.min(allowed, Math.max(0, focus.m_82549_(corner).m_82554_(hit.m_82450_()) - 0.25));
            }
        }
        return focus.m_82549_(offset.m_82490_(allowed / len));
    }
}

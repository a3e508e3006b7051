/*
 * Shapes the client camera during flight through Forge events. At each frame start it keeps or
 * resets a shared hyper shake, then adds shake and an extra yaw to the camera angles, adjusts FOV
 * by a lens factor, and stretches or shortens the third-person distance. tickArranco must run once
 * per tick with the flight state and physics events; it advances the surge curve that
 * fatorDoArranco samples at the interpolated time relogio minus one plus partial tick. Collision
 * rays from eight points around the camera clamp any pullback.
 */
package com.dragonminez.champions.voo.client;

import com.dragonminez.champions.fight.client.FightCamera;
import com.dragonminez.client.render.camera.OverShoulderCamera;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ComputeFovModifierEvent;
import net.minecraftforge.client.event.ViewportEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Vector3f;

@Mod.EventBusSubscriber(modid = "dragonminez", value = Dist.CLIENT)
public final class VooCameraEventos {

    private VooCameraEventos() {
    }

    /**
     * One shake generator shared by tremor and aoQuadro; corpoDoTremor remembers last frame's
     * player so a different player object forces a reset.
     */
    private static final VooHiperTremor HIPER_TREMOR = new VooHiperTremor();
    private static LocalPlayer corpoDoTremor;

    /**
     * Floor for the normal pullback; a requested distance replaces it only when it exceeds this by
     * more than 0.001.
     */
    static final double DIST_VANILLA = 4.0;
    /**
     * LIVRE_MAX and LIVRE_OMBRO are minimum probe lengths, so free space is measured beyond the
     * current distance even when the camera is close.
     */
    static final double LIVRE_MAX = 8.0;
    static final double LIVRE_OMBRO = 10.0;

    /**
     * Recoil state kept apart from VooCliente.RECUO, which the normal pullback uses.
     */
    private static final VooCamera.Recuo RECUO_OMBRO = VooCamera.novoRecuo();

    private static final VooSensacao.Arranco ARRANCO = new VooSensacao.Arranco();
    /**
     * arrancoFase and arrancoVoava hold last tick's boost phase and flight flag so tickArranco can
     * detect transitions.
     */
    private static String arrancoFase = "fora";
    private static boolean arrancoVoava;

    static void tickArranco(boolean voando, List<VooFisica.Evento> eventos) {
        // The phase is "fora" whenever not flying or the boost data is absent; "boost" and
        // "preparo" both count as in-boost.
        String fase = voando && VooCliente.E != null && VooCliente.E.boost != null ? VooCliente.E.boost.fase : "fora";
        boolean noBoost = "boost".equals(fase) || "preparo".equals(fase);
        boolean antes = "boost".equals(arrancoFase) || "preparo".equals(arrancoFase);
        List<String> tipos = new ArrayList<>();
        // leaving flight, or a boost that just ended, cuts the surge
        boolean corte = (!voando && arrancoVoava) || (voando && antes && !noBoost);
        // Every event type is forwarded to the surge; the listed types set corte outright, while
        // "PAREDE" cuts only in "rebote" mode.
        if (eventos != null) for (VooFisica.Evento e : eventos) {
            tipos.add(e.tipo());
            switch (e.tipo()) {
                case "SEM_KI", "FREIO", "POUSO",
                     "ASCENSAO_PREPARO", "ASCENSAO" -> corte = true;
                case "PAREDE" -> corte |= "rebote".equals(e.modo());
                default -> { }
            }
        }
        // Reset happens only after two non-flying ticks in a row; on the tick flight ends the
        // surge still ticks once, receiving the cut. The tick time relogio - 1 matches the time
        // fatorDoArranco samples.
        if (!voando && !arrancoVoava) {
            ARRANCO.reset();
        } else {
            ARRANCO.tick(VooCliente.relogio - 1L, tipos, corte);
        }
        arrancoFase = fase;
        arrancoVoava = voando;
    }

    static void limparArranco() {
        ARRANCO.reset();
        arrancoFase = "fora";
        arrancoVoava = false;
    }

    /**
     * Returns exp(k·v), where v is the surge value and k is punch scale times camera intensity,
     * reduced by a taper over the configured FOV. Example: k = 0.5, v = 0.2 gives about 1.105. A
     * negative k is clamped to zero, giving 1.0, as do tiny v and non-finite results.
     */
    public static double fatorDoArranco(float pt) {
        if (!VooCliente.opcaoImpulsoCamera()) return 1.0;
        double T = VooCliente.relogio - 1 + pt;
        double v = ARRANCO.valor(T);
        if (Math.abs(v) < 1.0e-5) return 1.0;
        double fov0 = Minecraft.m_91087_().f_91066_.m_231837_().m_231551_();
        double k = FightCamera.punchScale() * VooCliente.intensidadeCamera()
                * (1 - VooCamera.K.IMP_TAPER[2] * VooCamera.ss(VooCamera.K.IMP_TAPER[0], VooCamera.K.IMP_TAPER[1], fov0));
        double f = Math.exp(Math.max(0, k) * v);
        return Double.isFinite(f) ? f : 1.0;
    }

    /**
     * Any failing condition makes aoQuadro reset the shake at the next frame and tremor sample it
     * as disabled.
     */
    private static boolean permiteHiperTremor() {
        Minecraft mc = Minecraft.m_91087_();
        return mc.f_91074_ != null && mc.f_91073_ != null
                && mc.f_91080_ == null
                && mc.m_91302_()
                && !mc.m_91104_()
                && VooCliente.lenteAtiva()
                && !FightCamera.reducedMotion()
                && escalaDoTremor() > 0.0
                && VooCliente.opcaoTremor()
                && VooCliente.intensidadeCamera() > 0.0
                && !VooCliente.reacaoPrende(mc.f_91074_);
    }

    public static double pesoDoTremor() {
        return HIPER_TREMOR.peso();
    }

    /**
     * Runs at frame start, so a reset applies before this frame's camera events sample the shake.
     */
    @SubscribeEvent
    public static void aoQuadro(TickEvent.RenderTickEvent event) {
        if (event.phase != TickEvent.Phase.START) return;
        LocalPlayer player = Minecraft.m_91087_().f_91074_;
        if (corpoDoTremor != player || !permiteHiperTremor()) HIPER_TREMOR.reset();
        corpoDoTremor = player;
    }


    /**
     * Lowest priority, so it runs after other listeners and forces the modifier to 1.0 while this
     * code handles the local player.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void fovDeVelocidade(ComputeFovModifierEvent event) {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ == null || event.getPlayer() != mc.f_91074_) return;
        if (!VooCliente.cuidaDoLocal() || mc.f_91074_.m_6117_() || VooCliente.outraCamera()) return;
        event.setNewFovModifier(1.0F);
    }

    @SubscribeEvent
    public static void fov(ViewportEvent.ComputeFov event) {
        // Skipped for a custom FOV or when the lens factor g is within 1e-6 of 1.
        if (!event.usedConfiguredFov() || !VooCliente.lenteAtiva()) return;
        double g = VooCamera.ultimo(VooCliente.C).g();
        if (Math.abs(g - 1.0) < 1.0e-6) return;
        event.setFOV(VooConta.fovComLente(event.getFOV(), g));
    }

    /**
     * Last frame's [pitch, yaw, roll] shake; it is replaced each frame, and the getter returns a
     * copy.
     */
    private static double[] tremorDoQuadro = new double[3];

    public static double[] tremorDoQuadro() {
        return tremorDoQuadro.clone();
    }

    @SubscribeEvent
    public static void angulos(ViewportEvent.ComputeCameraAngles event) {
        if (!VooCliente.lenteAtiva()) {
            tremorDoQuadro = new double[3];
            return;
        }
        float pt = (float) event.getPartialTick();
        double[] t = tremor(pt);
        tremorDoQuadro = t;
        event.setRoll(event.getRoll() + (float) t[2]);
        // With m_90594_ true only roll is changed; the vistaQuadroLocal yaw and the pitch and yaw
        // shake are skipped.
        if (event.getCamera().m_90594_()) return;
        double vq = VooCliente.vistaQuadroLocal(pt);
        event.setYaw(event.getYaw() + (float) (vq + t[1]));
        event.setPitch(event.getPitch() + (float) t[0]);
    }

    private static float rolagemCapturada;

    /**
     * Lowest priority, so the recorded roll includes angulos and every other listener's change.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void rolagemFinal(ViewportEvent.ComputeCameraAngles event) {
        rolagemCapturada = event.getRoll();
    }

    static float rolagemDoQuadro() {
        return rolagemCapturada;
    }

    /**
     * Returns [pitch, yaw, roll]: the last sample's shake plus the hyper shake, scaled by camera
     * scale times intensity, roll also by rollScale. Example: t = {1, 0, 2}, h = {0, 0, 1}, k =
     * 0.5, rollScale 1 give {0.5, 0, 1.5}.
     */
    static double[] tremor(float pt) {
        double[] t = VooCamera.ultimo(VooCliente.C).tremor();
        double k = escalaDoTremor() * VooCliente.intensidadeCamera();
        Minecraft mc = Minecraft.m_91087_();
        LocalPlayer player = mc.f_91074_;
        VooFisica.Maximas max = VooCliente.maximasLocais();
        // Speed is the straight-line distance between the player's two stored positions.
        double speed = player == null ? 0.0 : Math.sqrt(
                Math.pow(player.m_20185_() - player.f_19854_, 2)
                        + Math.pow(player.m_20186_() - player.f_19855_, 2)
                        + Math.pow(player.m_20189_() - player.f_19856_, 2));
        boolean boost = VooCliente.cuidaDoLocal() && "boost".equals(VooCliente.E.boost.fase);
        // Time is the player's tick count plus partial tick; hiper and sup pass through only in
        // the "boost" phase.
        double[] h = HIPER_TREMOR.sample(player == null ? 0.0 : player.f_19797_ + pt,
                permiteHiperTremor(),
                boost && VooCliente.E.boost.hiper, boost && VooCliente.E.boost.sup,
                speed, max.sup(), max.hiper());
        return new double[]{
                (t[0] + h[0]) * k,
                (t[1] + h[1]) * k,
                (t[2] + h[2]) * k * FightCamera.rollScale()
        };
    }

    static double escalaDoTremor() {
        return FightCamera.cameraScale();
    }

    /**
     * Returns null when not applicable or both offsets are under 1e-6; otherwise the same offsets
     * angulos applies, pitch subtracted when reverse.
     */
    public static float[] giroNoOlho(Entity entity, boolean reverse, float yaw, float pitch, float pt) {
        if (!(entity instanceof LocalPlayer) || !VooCliente.lenteAtiva()) return null;
        double[] t = tremor(pt);
        double vq = VooCliente.vistaQuadroLocal(pt);
        double dy = vq + t[1];
        double dp = t[0];
        if (Math.abs(dy) < 1.0e-6 && Math.abs(dp) < 1.0e-6) return null;
        return new float[]{(float) (yaw + dy), (float) (reverse ? pitch - dp : pitch + dp)};
    }

    public static Vec3 recuar(Camera camera, BlockGetter level, Entity entity, boolean reverse, Vec3 move, float pt) {
        // move.x holds the negated back distance; other entities, a null move or an inactive lens
        // pass it through.
        if (!(entity instanceof LocalPlayer) || move == null || !VooCliente.lenteAtiva()) return move;
        VooCamera.Amostra a = VooCamera.ultimo(VooCliente.C);
        double dolly = a.dolly();
        if (OverShoulderCamera.isRunning()) return ombro(camera, level, entity, move, a, pt);
        // Example: move.x = -6 gives base 6 and a probe of 8; -12 gives base 12 and a probe of 12;
        // anything up to 4.001 uses base 4.
        double base = -move.f_82479_ > DIST_VANILLA + 0.001 ? -move.f_82479_ : DIST_VANILLA;
        double livre = livre(camera, level, entity, Math.max(LIVRE_MAX, base));
        double T = VooCliente.relogio - 1 + pt;
        double l = VooCamera.recuo(VooCliente.RECUO, livre, T, reverse ? "frente" : "tras");
        // Reverse view recoils toward "frente" without impulse; the normal view applies the
        // impulse times the surge factor.
        double d = reverse
                ? VooConta.distanciaDoRecuo(base, dolly, l)
                : VooConta.distanciaComImpulso(base, dolly, a.impulso() * fatorDoArranco(pt), l);
        return new Vec3(-d, move.f_82480_, move.f_82481_);
    }

    /**
     * Scales the shoulder distance by dolly; an impulse below 1 is applied directly, and only one
     * above 1 casts rays.
     */
    private static Vec3 ombro(Camera camera, BlockGetter level, Entity entity, Vec3 move, VooCamera.Amostra a, float pt) {
        double atras = -move.f_82479_;
        double d0 = atras * a.dolly();
        double imp = a.impulso() * fatorDoArranco(pt);
        // No back distance, a non-finite impulse, or one within 1e-4 of 1 leaves only the dolly
        // scaling.
        if (atras <= 1.0e-4 || !Double.isFinite(imp) || Math.abs(imp - 1.0) < 1.0e-4) {
            return new Vec3(move.f_82479_ * a.dolly(), move.f_82480_, move.f_82481_);
        }
        if (imp < 1.0) return new Vec3(-d0 * imp, move.f_82480_, move.f_82481_);
        try {
            // One block of margin is added. Example: atras 4, dolly 1, imp 1.5 give d0 4 and
            // pedido 7.
            double pedido = d0 * imp + 1.0;
            double livre = livreNoOffset(camera, level, entity, pedido,
                    move.f_82480_, move.f_82481_, LIVRE_OMBRO);
            double T = VooCliente.relogio - 1 + pt;
            double l = VooCamera.recuo(RECUO_OMBRO,
                    VooSensacao.atrasLivreDoOmbro(livre, move.f_82480_, move.f_82481_), T, "ombro");
            double d = VooCamera.comImpulso(d0, imp, l);
            return new Vec3(Double.isFinite(d) ? -d : -d0, move.f_82480_, move.f_82481_);
        } catch (RuntimeException ex) {
            return new Vec3(-d0, move.f_82480_, move.f_82481_);
        }
    }

    /**
     * Builds the offset from the camera's three axis vectors: back by atras, up by cima, sideways
     * by esquerda. A near-zero offset returns 0; one shorter than minimo is stretched to it,
     * keeping direction.
     */
    private static double livreNoOffset(Camera camera, BlockGetter level, Entity entity,
                                        double atras, double cima, double esquerda, double minimo) {
        Vec3 pos = camera.m_90583_();
        Vector3f f = camera.m_253058_(), u = camera.m_253028_(), e = camera.m_252775_();
        double ox = -f.x() * atras + u.x() * cima + e.x() * esquerda;
        double oy = -f.y() * atras + u.y() * cima + e.y() * esquerda;
        double oz = -f.z() * atras + u.z() * cima + e.z() * esquerda;
        double max = Math.sqrt(ox * ox + oy * oy + oz * oz);
        if (max < 1.0e-4) return 0.0;
        if (max < minimo) {
            double k = minimo / max;
            ox *= k;
            oy *= k;
            oz *= k;
            max = minimo;
        }
        double d = max;
        // one ray from each corner of a small cube around the camera
        for (int i = 0; i < 8; i++) {
            // Bits 0, 1 and 2 of i choose the sign on x, y and z: i = 5 gives (+0.1, -0.1, +0.1).
            // Hit distance is measured from each ray's own start.
            double a = ((i & 1) * 2 - 1) * 0.10, b = (((i >> 1) & 1) * 2 - 1) * 0.10,
                    c = (((i >> 2) & 1) * 2 - 1) * 0.10;
            Vec3 de = pos.m_82520_(a, b, c);
            HitResult h = level.m_45547_(new ClipContext(de, de.m_82520_(ox, oy, oz),
                    ClipContext.Block.VISUAL, ClipContext.Fluid.NONE, entity));
            if (h.m_6662_() != HitResult.Type.MISS) d = Math.min(d, h.m_82450_().m_82554_(de));
        }
        return d;
    }

    /**
     * Probes straight back along the forward vector for max blocks, measuring hits from the camera
     * centre rather than the corner; max comes back when all rays miss. Rays use visual block
     * shapes and ignore fluids.
     */
    private static double livre(Camera camera, BlockGetter level, Entity entity, double max) {
        Vec3 pos = camera.m_90583_();
        Vector3f f = camera.m_253058_();
        double d = max;
        // one ray from each corner of a small cube around the camera
        for (int i = 0; i < 8; i++) {
            float a = ((i & 1) * 2 - 1) * 0.10F, b = (((i >> 1) & 1) * 2 - 1) * 0.10F,
                    c = (((i >> 2) & 1) * 2 - 1) * 0.10F;
            Vec3 de = pos.m_82520_(a, b, c);
            Vec3 ate = new Vec3(
                    pos.f_82479_ - f.x() * max + a, pos.f_82480_ - f.y() * max + b, pos.f_82481_ - f.z() * max + c);
            HitResult h = level.m_45547_(new ClipContext(de, ate,
                    ClipContext.Block.VISUAL, ClipContext.Fluid.NONE, entity));
            if (h.m_6662_() != HitResult.Type.MISS) d = Math.min(d, h.m_82450_().m_82554_(pos));
        }
        return d;
    }
}

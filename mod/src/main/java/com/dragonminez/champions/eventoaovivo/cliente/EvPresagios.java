/*
 * Plays the omens of the event countdown: sky and world visual effects during rendering, and timed
 * sound cues on client ticks. tContagem gives the countdown time and gates everything else;
 * amostra caches one motor sample per frame for both render stages. The sky stage also stores this
 * frame's projection and view matrices in EvVisual. bits selects which omens are enabled, and
 * cruzou turns each tick's time step into sound cues that fire once on repeating schedules.
 */
package com.dragonminez.champions.eventoaovivo.cliente;

import com.dragonminez.champions.eventoaovivo.comum.EvMotor;
import com.dragonminez.champions.eventoaovivo.comum.EvRoteiro;
import com.dragonminez.champions.galactic.cinematic.client.GalacticDraw;
import com.dragonminez.client.render.util.IrisCompat;
import com.dragonminez.client.render.util.ShaderPackEffectPass;
import com.google.gson.JsonObject;

import net.minecraft.client.Minecraft;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix4f;

@Mod.EventBusSubscriber(modid = "dragonminez", value = Dist.CLIENT)
public final class EvPresagios {

    private EvPresagios() {}

    public static final int SINOS = 1, LUA = 2, LANTERNAS = 4, ALMAS = 8, RACHA = 16;

    /**
     * With estado 0, all five omen bits (31) are on; otherwise the server-sent mask applies.
     */
    public static int bits() { return EvCliente.estado == 0 ? 31 : EvCliente.pressagios; }
    public static boolean liga(int bit) { return (bits() & bit) != 0; }

    // Countdown time before the event starts, or NaN outside the warning window
    static double tContagem() {
        EvRoteiro R = EvCliente.roteiro();
        // NaN when there is no script or start time, or when the event has finished or is already
        // active.
        if (R == null || EvCliente.t0() == 0 || EvCliente.terminou || EvCliente.ativo()) return Double.NaN;
        if (EvCliente.estado != 1 && EvCliente.estado != 2) return Double.NaN;
        double t = EvCliente.t();
        double aviso = aviso(R);
        // Example with aviso 1800: t = -1800 counts, t = -1801 gives NaN, and the window closes 1
        // s before R.inicio.
        return (!Double.isNaN(t) && t >= -aviso && t < R.inicio - 1.0) ? t : Double.NaN;
    }

    /**
     * Falls back to 1800 s when PRE or its "aviso" is missing or reading it throws.
     */
    static double aviso(EvRoteiro R) {
        try {
            JsonObject pre = R.raiz.getAsJsonObject("PRE");
            return pre != null && pre.has("aviso") ? pre.get("aviso").getAsDouble() : 1800.0;
        } catch (RuntimeException e) {
            return 1800.0;
        }
    }

    private static EvMotor.Amostra amostra;
    private static long amostraQuadro = -1;

    public static EvMotor.Amostra amostra() {
        double t = tContagem();
        if (Double.isNaN(t)) return null;
        // Recomputed only when EvVisual.quadro changes, so every render stage in a frame uses the
        // same sample.
        if (amostraQuadro != EvVisual.quadro || amostra == null) {
            amostraQuadro = EvVisual.quadro;
            amostra = EvCliente.amostrar(t);
        }
        return amostra;
    }

    /**
     * True in the final 120 s of the countdown window.
     */
    public static boolean silencio() {
        double t = tContagem();
        return !Double.isNaN(t) && t >= -120.0;
    }

    @SubscribeEvent(priority = EventPriority.LOW)
    public static void estagio(RenderLevelStageEvent e) {
        EvMotor.Amostra S = amostra();
        if (S == null) return;
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null || mc.f_91074_ == null) return;

        boolean shader;
        try {
            // Shadow passes draw nothing. If the shader-pack check throws, rendering goes on as if
            // no pack were in use.
            if (IrisCompat.isRenderingShadowPass()) return;
            shader = IrisCompat.isShaderPackInUse();
        } catch (RuntimeException | LinkageError x) {
            shader = false;
        }
        final float pt = e.getPartialTick();

        if (e.getStage() == RenderLevelStageEvent.Stage.AFTER_SKY) {
            // Copied at AFTER_SKY so the world draw later in the same frame uses this frame's
            // matrices.
            EvVisual.proj = new Matrix4f(e.getProjectionMatrix());
            EvVisual.vista = EvVisual.vistaDoQuadro();
            try {
                EvFxRender.ceu(mc, S, pt);
            } catch (RuntimeException f) {
                falhou(f);
            } finally {
                // Runs even when the sky draw throws, so the GalacticDraw state is always reset.
                GalacticDraw.semProfundidade = false;
                GalacticDraw.restaurar();
            }
            return;
        }
        // With a shader pack, world effects are handed to ShaderPackEffectPass at AFTER_PARTICLES;
        // otherwise they are drawn directly at AFTER_LEVEL.
        RenderLevelStageEvent.Stage alvo = shader ? RenderLevelStageEvent.Stage.AFTER_PARTICLES : RenderLevelStageEvent.Stage.AFTER_LEVEL;
        if (e.getStage() != alvo) return;

        Runnable desenho = () -> {
            try {
                EvFxRender.mundo(mc, S, pt);
            } catch (RuntimeException f) {
                falhou(f);
            } finally {
                GalacticDraw.restaurar();
                mc.m_91385_().m_83947_(true);
            }
        };
        if (shader) ShaderPackEffectPass.submit(EvPresagios.class, false, desenho);
        else desenho.run();
    }

    private static boolean avisou;

    /**
     * Only the first failure is logged with its stack trace; later ones are silent.
     */
    static void falhou(RuntimeException f) {
        if (!avisou)
            EvCliente.LOG.error("[EventoAoVivo] os presságios falharam: {}", f.toString(), f);
        avisou = true;
    }

    private static double tAnterior = Double.NaN;

    @SubscribeEvent
    public static void tick(TickEvent.ClientTickEvent e) {
        if (e.phase != TickEvent.Phase.END) return;
        double t = tContagem();
        if (Double.isNaN(t)) {
            EvRoteiro R = EvCliente.roteiro();
            // After the countdown window closes, the live clock keeps the cues going while the
            // event is active but before R.inicio.
            double ts = EvCliente.ativo() ? EvCliente.t() : Double.NaN;
            if (R == null || Double.isNaN(ts) || ts >= R.inicio) { tAnterior = Double.NaN; return; }
            t = ts;
        }
        double a = tAnterior;
        tAnterior = t;
        // Only forward steps under 1 s produce cues; the first tick, rewinds and jumps just reset
        // the reference.
        if (Double.isNaN(a) || t <= a || t - a > 1.0) return;
        // Fires once as t crosses -120, the same point where silencio turns on.
        if (t >= -120.0 && a < -120.0)
            Minecraft.m_91087_().m_91397_().m_120186_();
        if (liga(SINOS)) {
            // Distant bell at -900, -720, -540, -360 and -180; -120 is excluded because steps must
            // be below ate.
            if (cruzou(a, t, -900, 180, -120))
                EvSom.tocar("dragonminez:halloween_sino_distante", 0.80f, 1.0f);
            // Near bell at -120 and -90; -60 is excluded because it is not below -64.
            if (cruzou(a, t, -120, 30, -64))
                EvSom.tocar("dragonminez:halloween_sino", 0.90f, 1.0f);
        }
        if (liga(LUA) && cruzou(a, t, -600, 40, -65))
            EvSom.tocar("dragonminez:halloween_corvos_revoada", 0.60f, 1.0f);
        if (liga(LANTERNAS) && cruzou(a, t, -293, 45, -65))
            EvSom.tocar("dragonminez:halloween_pressagio_sussurro", 0.55f, 1.0f);
        if (liga(ALMAS) && cruzou(a, t, -180, 40, -65))
            EvSom.tocar("dragonminez:halloween_vento_rajada", 0.70f, 1.0f);
    }

    // True when a step of the series de0 + k*passo (below ate) falls in (a, t]
    static boolean cruzou(double a, double t, double de0, double passo, double ate) {
        // Example: a = -901, t = -899.9, series from -900 step 180: k = 0 and x = -900 lies in (a,
        // t], so it returns true. The 1e-9 keeps floor from missing a step that t lands on
        // exactly.
        if (t < de0 || a >= ate) return false;
        double k = Math.floor((t - de0) / passo + 1e-9);
        double x = de0 + k * passo;
        return x > a && x <= t && x < ate;
    }
}

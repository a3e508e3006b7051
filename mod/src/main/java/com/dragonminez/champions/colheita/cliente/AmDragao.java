package com.dragonminez.champions.colheita.cliente;

import com.dragonminez.champions.client.ChampionsBlend;
import com.dragonminez.champions.colheita.amanhecer.AmDragaoCalc;
import com.dragonminez.champions.colheita.amanhecer.AmDragaoDados;
import com.dragonminez.champions.colheita.amanhecer.AmMotor;
import com.dragonminez.champions.colheita.amanhecer.AmShow;
import com.dragonminez.client.render.util.IrisCompat;
import com.dragonminez.client.render.util.ScopedModelView;
import com.dragonminez.common.config.ConfigManager;
import com.google.gson.JsonObject;
import com.mojang.blaze3d.systems.RenderSystem;

import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix4f;
import org.lwjgl.opengl.GL11;

/**
 * O dragão da v4 do Amanhecer da Colheita: monta o estado do quadro e desenha
 * corpo, cabeça e FX no estágio AFTER_PARTICLES, no modo polido ou almas.
 */
@Mod.EventBusSubscriber(modid = "dragonminez", value = Dist.CLIENT)
public final class AmDragao {

    private AmDragao() {
    }

    /**
     * Desligar no bruto: {@code -Ddragonminez.champions.amanhecer.v4.dragao=false}
     * pula o dragão inteiro.
     */
    static final String P = "dragonminez.champions.amanhecer.v4.dragao";

    /**
     * Read once when the class loads, so changing the property later has no effect. Any value
     * other than "false" (in any case) leaves the dragon on.
     */
    public static final boolean LIGADO = !"false".equalsIgnoreCase(System.getProperty(P, "true"));
    /** Máscara de bits do audit para desligar partes do desenho. */
    public static volatile int auditDesligar = 0;
    /** Modo forçado pelo audit; {@code null} segue a config. */
    public static volatile String auditModo = null;

    /** Opções vêm do {@link AmanhecerCliente#estado()}.v4.dragao; -D e o audit por cima. */
    record Cfg(boolean ativo, boolean almas, boolean reduzido, boolean fitas, boolean fx, boolean contorno, boolean textura, boolean polimento, int teto) { }

    /**
     * Precedence runs from the defaults, to estado().v4.dragao, to the -D properties and the audit
     * fields. If reading the JSON throws partway, fields already read keep their new values and
     * the rest keep the defaults.
     */
    static Cfg cfg() {
        boolean ativo = true, almas = false, red = false, fitas = true, fx = true, cont = true, tex = true, pol = true;
        int teto = 0;
        try {
            JsonObject e = AmanhecerCliente.estado();
            JsonObject v4 = e != null && e.has("v4") && e.get("v4").isJsonObject() ? e.getAsJsonObject("v4") : null;
            JsonObject d = v4 != null && v4.has("dragao") && v4.get("dragao").isJsonObject() ? v4.getAsJsonObject("dragao") : null;
            if (d != null) {
                ativo = bool(d, "ativo", true);
                almas = "almas".equals(str(d, "modo", "polido"));
                red = bool(d, "red", false);
                fitas = bool(d, "fitas", true);
                fx = bool(d, "fx", true);
                cont = bool(d, "cont", true);
                tex = bool(d, "tex", true);
                pol = bool(d, "pol", true);
                try {
                    teto = d.has("teto") ? Math.max(0, d.get("teto").getAsInt()) : 0;
                } catch (RuntimeException ignored) {
                }
            }
        } catch (RuntimeException | LinkageError ignored) {
        }
        // The audit mode wins over the -D mode. The JSON "modo" must equal "almas" exactly, but
        // here it is trimmed and case-insensitive. Any other non-null string, even blank, forces
        // polido.
        String m = auditModo != null ? auditModo : System.getProperty(P + ".modo");
        if (m != null) {
            almas = "almas".equalsIgnoreCase(m.trim());
        }
        // This property can only force reduzido on; it never turns off a reduzido set by the
        // config.
        if ("true".equalsIgnoreCase(System.getProperty(P + ".reduzido", "false"))) {
            red = true;
        }
        String pp = System.getProperty(P + ".polimento");
        if (pp != null) {
            pol = "true".equalsIgnoreCase(pp.trim());
        }
        // A teto property that does not parse keeps the JSON value, because the exception fires
        // before the assignment. Negative values become 0.
        try {
            String tt = System.getProperty(P + ".teto");
            if (tt != null) {
                teto = Math.max(0, Integer.parseInt(tt.trim()));
            }
        } catch (RuntimeException ignored) {
        }
        return new Cfg(ativo, almas, red, fitas, fx, cont, tex, pol, teto);
    }

    /**
     * A missing key or a value Gson cannot read as boolean returns p.
     */
    static boolean bool(JsonObject o, String k, boolean p) {
        try {
            return o.has(k) ? o.get(k).getAsBoolean() : p;
        } catch (RuntimeException e) {
            return p;
        }
    }

    static String str(JsonObject o, String k, String p) {
        try {
            return o.has(k) ? o.get(k).getAsString() : p;
        } catch (RuntimeException e) {
            return p;
        }
    }

    /**
     * O nível de qualidade ativo (1-3), lido de estado().v4.nivel.n.
     * Fallback nível 2 se o valor não veio ou está fora da faixa.
     */
    static int nivel() {
        try {
            JsonObject e = AmanhecerCliente.estado();
            JsonObject v4 = e != null && e.has("v4") && e.get("v4").isJsonObject() ? e.getAsJsonObject("v4") : null;
            JsonObject n = v4 != null && v4.has("nivel") && v4.get("nivel").isJsonObject() ? v4.getAsJsonObject("nivel") : null;
            // A missing n reads as 0, and 0 or anything outside 1..3 falls back to 2.
            int k = n != null && n.has("n") ? n.get("n").getAsInt() : 0;
            return k >= 1 && k <= 3 ? k : 2;
        } catch (RuntimeException | LinkageError f) {
            return 2;
        }
    }

    /** Histerese do auto-reduzido: acima de 25ms sustentado por 3s liga, e só
     *  volta abaixo de 20ms sustentado por 5s. */
    private static long lentoDesde = -1L, rapidoDesde = -1L;
    private static boolean reduzidoAuto;

    /**
     * Reduzido quando a config pede, quando as partículas reduzidas do usuário
     * estão ligadas, ou pelo auto-reduzido por tempo médio de quadro.
     */
    static boolean reduzido(Cfg c) {
        if (c.reduzido()) {
            return true;
        }
        try {
            if (ConfigManager.getUserConfig().isChampionsReducedParticles()) {
                return true;
            }
        } catch (RuntimeException | LinkageError ignored) {
        }
        // The timers only advance while this runs, and the early returns above skip them. A
        // reading between 20 and 25 ms resets both timers and keeps reduzidoAuto as it is. For
        // example, 30 ms for 2 s, one frame at 22 ms, then 30 ms again restarts the 3 s count.
        long agora = System.nanoTime();
        double ms = AmMundo.msMedio;
        if (ms > 25.0) {
            rapidoDesde = -1L;
            if (lentoDesde < 0L) {
                lentoDesde = agora;
            }
            if (agora - lentoDesde > 3_000_000_000L) {
                reduzidoAuto = true;
            }
        } else if (ms < 20.0) {
            lentoDesde = -1L;
            if (rapidoDesde < 0L) {
                rapidoDesde = agora;
            }
            if (agora - rapidoDesde > 5_000_000_000L) {
                reduzidoAuto = false;
            }
        } else {
            lentoDesde = -1L;
            rapidoDesde = -1L;
        }
        return reduzidoAuto;
    }

    /**
     * O estado congelado do quadro: o corpo e os fx pedem no mesmo quadro; o
     * primeiro monta, o segundo reusa.
     */
    static final class Quadro {
        /**
         * Starting at -1 means the first call never matches quadroId, which starts at 0.
         */
        long id = -1;
        AmDragaoDados D;
        AmDragaoCalc M;
        Cfg cfg;
        boolean almas, reduzido, pol;
        int nivel;
        double t, tau;
        AmMotor.Estado est;
        final AmDragaoCalc.Espinha E = new AmDragaoCalc.Espinha();
        AmDragaoCalc.Cabeca c;
        boolean corpo, cabeca;
        /** Câmera absoluta. */
        double camX, camY, camZ;
        /** Origem do show no mundo. */
        double ox, oy, oz;
        /** Frente do show. */
        double fx, fz = -1.0;
    }

    static final Quadro Q = new Quadro();
    private static long quadroId;
    private static int falhas;
    /** Médias de custo em ms pro {@link #auditInfo()}. */
    static double msCorpo, msFx;

    /**
     * HIGH priority lets the counter advance before the other listeners of the same frame.
     */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void inicioDoQuadro(TickEvent.RenderTickEvent e) {
        if (e.phase == TickEvent.Phase.START) {
            quadroId++;
        }
    }

    /**
     * Monta (uma vez por quadro) o estado do dragão: espinha, cabeça e fase.
     * {@code null} fora do bloco amanhecer, sem pacote, desativado ou fora da janela.
     */
    static Quadro quadro(Vec3 cam) {
        if (!LIGADO) {
            return null;
        }
        AmMotor.Estado s = AmCliente.estado();
        if (s == null || !"amanhecer".equals(s.bloco)) {
            return null;
        }
        AmDragaoDados D = AmDragaoDados.de(AmShow.get());
        if (D == null) {
            return null;
        }
        Quadro q = Q;
        // Reuse needs the same frame counter and the very same data and motor-state objects. Only
        // the camera is refreshed.
        if (q.id == quadroId && q.D == D && q.est == s) {
            q.camX = cam.f_82479_;
            q.camY = cam.f_82480_;
            q.camZ = cam.f_82481_;
            return (q.corpo || q.cabeca || emJanela(q)) ? q : null;
        }
        Cfg c = cfg();
        if (!c.ativo()) {
            return null;
        }
        AmDragaoCalc.Tempos T = D.tempos;
        double t = s.t;
        if (t < T.TRANCA || t >= T.SOME + 0.4) {
            return null;
        }
        // Fields are written only after every null check passes. An early return leaves the
        // previous frame's state in Q, and auditInfo reports that state.
        q.id = quadroId;
        q.D = D;
        q.est = s;
        q.cfg = c;
        q.almas = c.almas();
        q.M = q.almas ? D.almas() : D.polido();
        q.reduzido = reduzido(c);
        /** O bit 0x80 do audit desliga o polimento. */
        q.pol = c.polimento() && !q.almas && (AmDragao.auditDesligar & 0x80) == 0;
        q.nivel = nivel();
        q.t = t;
        q.tau = s.tau;
        // espinha fills q.E in place, and cabeca reads it, so espinha must run first.
        q.M.espinha(t, q.E);
        q.c = q.M.cabeca(t, q.E);
        // The body starts 0.02 before ROMPE and ends at SOME. The head ends 0.04 after CRAVA.
        q.corpo = t >= T.ROMPE - 0.02 && t < T.SOME;
        q.cabeca = t >= T.ROMPE - 0.02 && t < T.CRAVA + 0.04;
        q.camX = cam.f_82479_;
        q.camY = cam.f_82480_;
        q.camZ = cam.f_82481_;
        Vec3 o = AmCliente.mundo(0, 0, 0);
        q.ox = o.f_82479_;
        q.oy = o.f_82480_;
        q.oz = o.f_82481_;
        q.fx = AmCliente.fx();
        q.fz = AmCliente.fz();
        return q;
    }

    /** Janela do relógio: da TRANCA até 0,4s depois de SOME. */
    static boolean emJanela(Quadro q) {
        return q.D != null && q.t >= q.D.tempos.TRANCA && q.t < q.D.tempos.SOME + 0.4;
    }

    /** Ponto no referencial do show → relativo à câmera. */
    static void rel(Quadro q, double x, double y, double z, double[] o) {
        // This rotates around Y by the forward (fx, fz) and reads the per-frame snapshot. With
        // fx=0 and fz=-1, local x goes to world +X and local z to world -Z.
        o[0] = q.ox - q.fz * x + q.fx * z - q.camX;
        o[1] = q.oy + y - q.camY;
        o[2] = q.oz + q.fx * x + q.fz * z - q.camZ;
    }

    /** Orientação (mesmo giro do {@link #rel} aplicado a vetor): show → mundo. */
    static void dir(double x, double y, double z, double[] o) {
        // This reads the current AmCliente forward, not the q.fx/q.fz snapshot that rel uses.
        double fx = AmCliente.fx(), fz = AmCliente.fz();
        o[0] = -fz * x + fx * z;
        o[1] = y;
        o[2] = fx * x + fz * z;
    }

    /**
     * Corpo e cabeça com depth-write ligado; no modo almas tudo sai pelo
     * {@link AmDragaoAlmas}. Os buffers são esvaziados dentro do evento.
     */
    @SubscribeEvent(priority = EventPriority.NORMAL)
    public static void corpos(RenderLevelStageEvent e) {
        if (e.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES || !LIGADO) {
            return;
        }
        try {
            if (!AmMundo.assume() || AmPalco.cobrindo()) {
                return;
            }
            try {
                if (IrisCompat.isRenderingShadowPass()) {
                    return;
                }
            } catch (RuntimeException | LinkageError ignored) {
            }
            Quadro q = quadro(e.getCamera().m_90583_());
            if (q == null || (!q.corpo && !q.cabeca)) {
                return;
            }
            long t0 = System.nanoTime();
            ColheitaDraw.quadro();
            Minecraft mc = Minecraft.m_91087_();
            MultiBufferSource.BufferSource buffers = mc.m_91269_().m_110104_();
            RenderSystem.enableDepthTest();
            RenderSystem.depthFunc(515);
            RenderSystem.depthMask(true);
            /** Model-view identidade durante o desenho; o ScopedModelView restaura a anterior. */
            try (ScopedModelView sv = new ScopedModelView(new Matrix4f())) {
                if (q.almas) {
                    AmDragaoAlmas.desenhar(q, buffers);
                } else {
                    if (q.corpo && (auditDesligar & 1) == 0) {
                        AmDragaoCorpo.desenhar(q, buffers);
                    }
                    if (q.cabeca && (auditDesligar & 2) == 0) {
                        AmDragaoCabeca.desenhar(q, buffers);
                    }
                }
                // The flush happens inside the scope, so batched vertices draw with the identity
                // model-view and depth write on.
                buffers.m_109911_();
            } finally {
                // Runs even if drawing throws, so later stages do not inherit this depth, cull or
                // blend state.
                RenderSystem.enableDepthTest();
                RenderSystem.depthFunc(515);
                RenderSystem.depthMask(true);
                RenderSystem.enableCull();
                GL11.glCullFace(GL11.GL_BACK);
                ChampionsBlend.restoreVanillaCache();
            }
            // Exponential average with weight 0.1. For example, 2.0 ms followed by a 4.0 ms frame
            // gives 2.2.
            msCorpo += ((System.nanoTime() - t0) / 1e6 - msCorpo) * 0.1;
        } catch (RuntimeException | LinkageError f) {
            // The counter is shared by both handlers. It logs the first failure, then every 600th.
            if (falhas++ % 600 == 0) AmCliente.LOG.warn("[Amanhecer/dragao] o corpo não desenhou: {}", f.toString());
        }
    }

    /**
     * Os FX do dragão e o lote do mundo, depois do corpo: depth-mask off e
     * cull off.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void fx(RenderLevelStageEvent e) {
        // LOWEST priority makes this run after corpos (NORMAL) in the same stage, over the depth
        // the body wrote.
        if (e.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES || !LIGADO) {
            return;
        }
        try {
            if (!AmMundo.assume() || AmPalco.cobrindo()) {
                return;
            }
            try {
                if (IrisCompat.isRenderingShadowPass()) {
                    return;
                }
            } catch (RuntimeException | LinkageError ignored) {
            }
            Quadro q = quadro(e.getCamera().m_90583_());
            // Unlike corpos, this still draws when neither corpo nor cabeca is set, as long as the
            // clock is in the window.
            if (q == null) {
                return;
            }
            // garantir is tried only when the art is not ready. If it fails, nothing draws this
            // frame.
            if (!AmMundoArte.pronta() && !AmMundoArte.garantir()) {
                return;
            }
            long t0 = System.nanoTime();
            ColheitaDraw.quadro();
            RenderSystem.enableDepthTest();
            RenderSystem.depthFunc(515);
            RenderSystem.depthMask(false);
            RenderSystem.disableCull();
            try (ScopedModelView sv = new ScopedModelView(new Matrix4f())) {
                AmDragaoFx.desenhar(q);
                AmMundoLote.desenhar(6000, 7000);
            } finally {
                RenderSystem.enableDepthTest();
                RenderSystem.depthMask(true);
                RenderSystem.enableCull();
                ChampionsBlend.restoreVanillaCache();
            }
            msFx += ((System.nanoTime() - t0) / 1e6 - msFx) * 0.1;
        } catch (RuntimeException | LinkageError f) {
            if (falhas++ % 600 == 0) AmCliente.LOG.warn("[Amanhecer/dragao] os FX não desenharam: {}", f.toString());
        }
    }

    /**
     * Escala do eclipse do céu ({@code ceu.eclipse.escala}); 1 se ausente ou
     * inválida.
     */
    public static double eclipseEscala() {
        try {
            if (!AmMundo.tem("ceu.eclipse.escala")) {
                return 1.0;
            }
            double v = AmMundo.cv("ceu.eclipse.escala");
            /** Limitada a 12. */
            return Double.isFinite(v) && v > 0.05 ? Math.min(12.0, v) : 1.0;
        } catch (RuntimeException | LinkageError ignored) {
            return 1.0;
        }
    }

    /** Linha de auditoria: o que desenhou e a que custo. */
    public static String auditInfo() {
        // Q may still hold an older frame, because quadro returns early without touching it.
        Quadro q = Q;
        AmDragaoDados D = AmDragaoDados.de(AmShow.get());
        return "dragao: " + (!LIGADO ? "OFF (-D)" : D == null ? "sem o pacote no show"
                : (q.almas ? "almas" : "polido") + " t=" + String.format(Locale.ROOT, "%.2f", q.t)
                + " corpo=" + q.corpo + " cabeca=" + q.cabeca
                + " red=" + q.reduzido + " pol=" + q.pol + " nivel=" + q.nivel
                + " shader=" + (AmDragaoCorpo.SHADER != null)
                + " vert=" + AmDragaoCorpo.vertices() + " part=" + AmDragaoFx.particulas
                + " ms=" + String.format(Locale.ROOT, "%.2f/%.2f", msCorpo, msFx));
    }
}

/*
 * Client event handler that draws the Natal layers at several world render stages and tints the
 * fog. At AFTER_SKY it recomputes the frame state through NatalQuadro and tracks idle time, so
 * NatalGl resources are released once a minute passes with the layers inactive. Each stage then
 * hands off to its own layer, unless a bit of auditDesligar switches it off, and the stage can be
 * timed by Tempos with GPU timer queries and CPU wall time. The fog handlers blend colour and
 * distances toward the layer's values by NatalQuadro.ceu*k. Logging out releases the GL resources
 * on the render thread.
 */
package com.dragonminez.champions.ambiente.cliente;

import com.dragonminez.champions.ambiente.comum.NatalEstado;
import com.dragonminez.champions.client.ChampionsBlend;
import com.dragonminez.client.render.util.IrisCompat;
import com.dragonminez.client.render.util.ScopedModelView;
import com.mojang.blaze3d.systems.RenderSystem;

import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.FogRenderer;
import net.minecraft.world.level.material.FogType;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.client.event.ViewportEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.lwjgl.opengl.ARBTimerQuery;
import org.lwjgl.opengl.GL;
import org.lwjgl.opengl.GL15;
import org.lwjgl.opengl.GL33;
import org.lwjgl.opengl.GLCapabilities;

@Mod.EventBusSubscriber(modid = "dragonminez", value = Dist.CLIENT)
public final class NatalCamadas {

    private NatalCamadas() {}

    /**
     * Render tick of the last AFTER_SKY computation; -1 until the first one.
     */
    static long quadroCalculado = -1L;
    /**
     * Time in ms of the first inactive frame; 0 while the layers are active.
     */
    static long ociosoDesde;
    /**
     * Whether NatalGl was released since the layers were last active; starting true means no
     * release runs before the first activity.
     */
    static boolean solto = true;
    static int avisos;

    /**
     * Any failure of the Iris check, including a missing class, counts as not being in the shadow
     * pass.
     */
    static boolean sombra() {
        try {
            return IrisCompat.isRenderingShadowPass();
        } catch (RuntimeException | LinkageError e) {
            return false;
        }
    }

    /**
     * Logs the 1st, 201st, 401st and later failures, counted across all stages, so a failure that
     * repeats every frame does not flood the log.
     */
    static void falhou(String etapa, Throwable e) {
        if (avisos++ % 200 == 0) {
            NatalGl.LOG.warn("[Natal] the layer {} failed: {}", etapa, e.toString());
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void estagio(RenderLevelStageEvent event) {
        Minecraft minecraft = Minecraft.m_91087_();
        if (minecraft.f_91073_ == null || minecraft.f_91074_ == null) return;
        if (sombra()) return;

        RenderLevelStageEvent.Stage estagio = event.getStage();
        if (estagio == RenderLevelStageEvent.Stage.AFTER_SKY) {
            // The frame state is computed once per frame here, before the later stages read it.
            NatalQuadro.calcular(event.getPartialTick());
            quadroCalculado = event.getRenderTick();
            // For example, with the layers inactive from time t and still inactive more than 60000
            // ms later while solto is false, NatalGl.soltar runs once and solto turns true; any
            // active frame resets ociosoDesde to 0 and solto to false.
            long agora = System.currentTimeMillis();
            if (NatalQuadro.ativo()) {
                ociosoDesde = 0L;
            } else if (ociosoDesde == 0L) {
                ociosoDesde = agora;
            } else if (agora - ociosoDesde > 60_000L && !solto) {
                NatalGl.soltar();
                solto = true;
            }
            if (NatalQuadro.ativo()) solto = false;
        }

        if (!NatalQuadro.ativo()) return;
        // Stage index into the Tempos arrays, or -1 for stages this handler does not draw.
        int etapaGpu = estagio == RenderLevelStageEvent.Stage.AFTER_SKY ? 0
                : estagio == RenderLevelStageEvent.Stage.AFTER_ENTITIES ? 1
                : estagio == RenderLevelStageEvent.Stage.AFTER_TRANSLUCENT_BLOCKS ? 2
                : estagio == RenderLevelStageEvent.Stage.AFTER_PARTICLES ? 3
                : estagio == RenderLevelStageEvent.Stage.AFTER_LEVEL ? 4 : -1;
        if (etapaGpu >= 0) NatalGl.V.pegar(event.getCamera(), event.getProjectionMatrix());
        boolean preciso = auditTempos && etapaGpu >= 0;
        long inicio = preciso ? System.nanoTime() : 0L;
        if (preciso) Tempos.comecar(etapaGpu);
        // An early return inside the try still runs finally, so an open timer query is ended and
        // the blend cache is restored.
        try {
            if (estagio == RenderLevelStageEvent.Stage.AFTER_SKY) {
                if ((auditDesligar & 1) != 0) return;
                // The sky is drawn with depth writes, depth test and culling off and an identity
                // model-view; finally restores these and calls AmbienteDraw.fim even if drawing
                // throws.
                RenderSystem.depthMask(false);
                RenderSystem.disableDepthTest();
                RenderSystem.disableCull();
                try (ScopedModelView ig = new ScopedModelView(new Matrix4f())) {
                    NatalCeu.desenhar();
                } finally {
                    AmbienteDraw.fim();
                    RenderSystem.enableCull();
                    RenderSystem.enableDepthTest();
                    RenderSystem.depthMask(true);
                }
            } else if (estagio == RenderLevelStageEvent.Stage.AFTER_ENTITIES) {
                if ((auditDesligar & 2) == 0) NatalDeco.desenharPecas();
            } else if (estagio == RenderLevelStageEvent.Stage.AFTER_TRANSLUCENT_BLOCKS) {
                if ((auditDesligar & 4) != 0) return;
                NatalEstado estado = NatalCliente.estado();
                if (estado == null) return;
                // The coat is built only in the dimension named by the state, and it is still
                // drawn after a failed montar.
                String dim = minecraft.f_91073_.m_46472_().m_135782_().toString();
                if (!dim.equals(estado.dimensao)) return;
                try {
                    NatalCasaco.montar(minecraft.f_91073_, estado, 3_000_000L);
                } catch (RuntimeException | LinkageError e) {
                    NatalCasaco.falha(e);
                }
                NatalCasaco.desenhar(event.getFrustum());
            } else if (estagio == RenderLevelStageEvent.Stage.AFTER_PARTICLES) {
                if ((auditDesligar & 8) == 0) NatalNeve.desenhar();
                if ((auditDesligar & 16) == 0 && !AmbienteCliente.reduzido())
                    NatalDeco.desenharHalos();
            } else if (estagio == RenderLevelStageEvent.Stage.AFTER_LEVEL) {
                if ((auditDesligar & 32) == 0) NatalTela.desenhar();
            }
        } catch (RuntimeException | LinkageError e) {
            // Failures are caught per stage, so one layer's error does not stop the other stages
            // or the frame.
            falhou(estagio.toString(), e);
        } finally {
            if (preciso) {
                Tempos.terminar(etapaGpu);
                Tempos.cpu(etapaGpu, (System.nanoTime() - inicio) / 1e6);
            }
            ChampionsBlend.restoreVanillaCache();
        }
    }

    /**
     * Smoothed per-stage timings, indexed by the same stage numbers as etapaGpu and labelled by
     * NOMES.
     */
    public static final class Tempos {
        private Tempos() {}
        public static final String[] NOMES = {"céu", "decorações+contas",
                "casaco (+montagem)", "flocos+halos", "tela"};
        public static final double[] GPU_MS = new double[NOMES.length];
        public static final double[] CPU_MS = new double[NOMES.length];
        /**
         * Each stage cycles through N queries so a result can be read frames later without waiting
         * on the GPU.
         */
        static final int N = 6;
        static final int[][] Q = new int[NOMES.length][N];
        static final boolean[][] USADA = new boolean[NOMES.length][N];
        static final int[] PROX = new int[NOMES.length];
        /**
         * Only one GL_TIME_ELAPSED query is open at a time; ativa blocks a nested start, and
         * terminar ends a query only if one was started.
         */
        static boolean ativa;

        static void comecar(int etapa) {
            if (ativa) return;
            GLCapabilities caps = GL.getCapabilities();
            // Timing is skipped silently when neither the ARB timer extension nor GL 3.3 is
            // present.
            if (!caps.GL_ARB_timer_query && !caps.OpenGL33) return;
            // Query ids are generated on first use; 0 in the first slot means they do not exist
            // yet.
            if (Q[etapa][0] == 0) GL15.glGenQueries(Q[etapa]);
            // Collects finished timer queries into a smoothed GPU time
            for (int i = 0; i < N; i++) {
                if (USADA[etapa][i] && GL15.glGetQueryObjecti(Q[etapa][i],
                        GL15.GL_QUERY_RESULT_AVAILABLE) != 0) {
                    long ns = caps.GL_ARB_timer_query
                            ? ARBTimerQuery.glGetQueryObjecti64(Q[etapa][i],
                                    GL15.GL_QUERY_RESULT) : GL33.glGetQueryObjecti64(
                                    Q[etapa][i], GL15.GL_QUERY_RESULT);
                    // The first reading is stored as is; after that, for example, 2.0 ms stored
                    // and a 3.0 ms reading give 2.0*0.9 + 3.0*0.1 = 2.1 ms.
                    GPU_MS[etapa] = GPU_MS[etapa] == 0.0 ? ns / 1e6
                            : GPU_MS[etapa] * 0.9 + (ns / 1e6) * 0.1;
                    USADA[etapa][i] = false;
                }
            }
            int alvo = PROX[etapa];
            // If the next slot's earlier query has not been read yet, this frame goes unmeasured
            // instead of reusing a busy query.
            if (USADA[etapa][alvo]) return;
            GL15.glBeginQuery(ARBTimerQuery.GL_TIME_ELAPSED, Q[etapa][alvo]);
            USADA[etapa][alvo] = true;
            PROX[etapa] = (alvo + 1) % N;
            ativa = true;
        }

        static void terminar(int etapa) {
            if (!ativa) return;
            GL15.glEndQuery(ARBTimerQuery.GL_TIME_ELAPSED);
            ativa = false;
        }

        static void cpu(int etapa, double ms) {
            CPU_MS[etapa] = CPU_MS[etapa] == 0.0 ? ms
                    : CPU_MS[etapa] * 0.9 + ms * 0.1;
        }

        /**
         * Builds one line such as "céu GPU 0.50 / CPU 0.20 ms | …", and Locale.ROOT keeps the
         * decimal separator a dot.
         */
        public static String texto() {
            StringBuilder s = new StringBuilder();
            for (int i = 0; i < NOMES.length; i++) {
                s.append(String.format(Locale.ROOT,
                        "%s%s GPU %.2f / CPU %.2f ms", i == 0 ? "" : " | ",
                        NOMES[i], GPU_MS[i], CPU_MS[i]));
            }
            return s.toString();
        }
    }

    /**
     * The fog handlers act only when AmbienteNevoa.livre allows it and bit 64 is clear.
     */
    static boolean livre(ViewportEvent evento) {
        return AmbienteNevoa.livre(evento) && (auditDesligar & 64) == 0;
    }

    // Bit mask that switches individual layers off (1 sky, 2 pieces, 4 coat, 8 snow, 16 halos, 32 screen, 64 fog)
    public static volatile int auditDesligar;

    /**
     * When true, estagio times each drawn stage into Tempos.
     */
    public static volatile boolean auditTempos;

    @SubscribeEvent
    public static void saiu(ClientPlayerNetworkEvent.LoggingOut evento) {
        // The release runs on the render thread through recordRenderCall.
        RenderSystem.recordRenderCall(() -> {
            NatalGl.soltar();
            NatalTela.soltar();
            NatalCeu.soltar();
        });
    }

    @SubscribeEvent(priority = EventPriority.LOW)
    public static void cor(ViewportEvent.ComputeFogColor evento) {
        // Linear blend toward the sky fog colour, skipped below 0.001; for example, red 0.2 toward
        // 0.8 with forca 0.5 gives 0.5.
        double forca = NatalQuadro.ceu * NatalQuadro.k;
        if (!NatalQuadro.ativo() || forca <= 0.001 || !livre(evento)) return;
        Vector3f dir = evento.getCamera().m_253058_();
        float[] cor = NatalCeu.corNevoa(new float[]{dir.x(), dir.y(), dir.z()});
        evento.setRed((float) (evento.getRed() + (cor[0] - evento.getRed()) * forca));
        evento.setGreen((float) (evento.getGreen() + (cor[1] - evento.getGreen()) * forca));
        evento.setBlue((float) (evento.getBlue() + (cor[2] - evento.getBlue()) * forca));
    }

    @SubscribeEvent(priority = EventPriority.LOW)
    public static void distancia(ViewportEvent.RenderFog evento) {
        double forca = NatalQuadro.ceu * NatalQuadro.k;
        if (!NatalQuadro.ativo() || forca <= 0.001 || !livre(evento)
                || evento.getType() != FogType.NONE) return;
        // Sky fog is left alone, and only FogType.NONE is changed.
        if (evento.getMode() == FogRenderer.FogMode.FOG_SKY) return;
        float far = evento.getFarPlaneDistance();
        float near = evento.getNearPlaneDistance();
        // For example, forca 1, flocos 0, far 256, near 192 and longe 200 give grau 0.3 and base
        // 200, so novoFar = min(256, 201) = 201 and novoNear = min(192, 118.8) = 118.8; the min
        // calls keep fog from ever moving farther out.
        double grau = forca * (0.3 + 0.7 * NatalQuadro.flocos);
        double base = Math.min(far, NatalQuadro.longe);
        float novoFar = (float) Math.min(far, base * (1.05 - 0.15 * grau));
        float novoNear = (float) Math.min(near, base * (0.75 - 0.52 * grau));
        evento.setFarPlaneDistance((float) (far + (novoFar - far) * forca));
        evento.setNearPlaneDistance((float) (near + (novoNear - near) * forca));
        // Cancelling the event is what makes the new plane distances take effect.
        evento.setCanceled(true);
    }
}

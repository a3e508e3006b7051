/*
 * Draws the glow, beam, shockwave and lightning effects of a scripted summoning scene around a
 * given centre, all timed by the scene time t in PorungaEstado.Estado. desenhar is the per-frame
 * entry point. It saves GL state, builds a matrix that places vertices relative to centro, runs
 * the beam, ball, wave, lightning, eye and sprite passes in a fixed order, and restores state in a
 * finally block. Flat shapes are gathered into Lote batches that share one builder, while the beam
 * and sprites use their own shaders. The static flag antigo switches most passes to an alternate
 * set of shapes, and quadsFx totals the quads submitted during the current call.
 */
package com.dragonminez.champions.esferas.porunga;

import com.dragonminez.champions.client.ChampionsBlend;
import com.dragonminez.champions.colheita.cliente.AmPalcoGl;
import com.dragonminez.champions.dragon.DragonSummonScene;
import com.dragonminez.champions.dragon.invocacao.InvocacaoFx;
import com.dragonminez.champions.dragon.invocacao.InvocacaoRaios;
import com.dragonminez.champions.dragon.invocacao.InvocacaoShaders;
import com.dragonminez.champions.dragon.invocacao.InvocacaoTexturas;
import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.DoubleUnaryOperator;

import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.lwjgl.opengl.GL11;

/**
 * Holds only static state and static helpers; the private constructor keeps it from being
 * instantiated.
 */
public final class PorungaFx {

    private PorungaFx() {
    }

    /**
     * RGB triples in the 0..1 range. The shape helpers only read indices 0 to 2, so the same
     * arrays are shared by every call.
     */
    private static final float[] AMBAR = {1.00f, 0.62f, 0.20f};
    private static final float[] AMBAR_CLARO = {1.00f, 0.92f, 0.70f};
    private static final float[] JADE = {0.36f, 0.95f, 0.60f};
    private static final float[] JADE_CLARO = {0.82f, 1.00f, 0.70f};
    private static final float[] ESMERALDA = {0.12f, 0.75f, 0.50f};
    private static final float[] MENTA = {0.86f, 1.00f, 0.92f};
    private static final float[] LIMA = {0.62f, 1.00f, 0.45f};

    /**
     * Height of the ring of seven balls in centro-relative space. The ball glows, ribbons and
     * contraction sprites all place themselves from it.
     */
    static final float BALL_Y = 1.1625f;
    /**
     * Base size of the inner ball glow sprite; esferasBrilho scales it by 1.05 for the breathing
     * glow and by 1.3 for the contraction flash.
     */
    static final float ESFERA_NAMEK = 1.4f;

    /**
     * Three colours handed to InvocacaoFx.LoteRaio. raios uses this palette for bolts 26 or more
     * units from the camera, and the antigo path uses it for every bolt.
     */
    static final float[][] PALETA_RAIO = {{0.9f, 1.0f, 0.9f}, {0.62f, 1.0f, 0.42f}, {0.1f, 0.85f, 0.45f}};

    /**
     * Palette used by raios only for bolts whose trunk comes within 26 units of the camera.
     */
    static final float[][] PALETA_RAIO_PERTO = {{0.7f, 1.0f, 0.68f}, {0.45f, 0.95f, 0.42f}, {0.08f, 0.75f, 0.42f}};

    /**
     * Collects coloured quads for one additive or alpha-blended draw. It implements
     * DragonSummonScene.Sink so that eye and roarWave can write into the same batch as the local
     * shape helpers.
     */
    private static final class Lote implements DragonSummonScene.Sink {
        final BufferBuilder bb;
        final Matrix4f m;
        /**
         * Number of vertices written so far. desenhar divides it by 4 for the quad count and uses
         * zero to skip the upload.
         */
        int n;

        Lote(Matrix4f m) {
            this.m = m;
            // Takes the builder from Tesselator, the same one feixe, feixeAntigo and sprites
            // fetch. A Lote must therefore be drawn before any of those begins, which is why
            // desenhar finishes each batch before starting the next pass.
            this.bb = Tesselator.m_85913_().m_85915_();
            this.bb.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85815_);
        }

        @Override
        public void vertex(float x, float y, float z, float r, float g, float b, float a) {
            // Each vertex is transformed by m, so callers pass centro-relative coordinates. Alpha
            // is clamped to 0..1, so summed intensities are safe here: 1.3 is stored as 1 and -0.2
            // as 0.
            this.bb.m_252986_(this.m, x, y, z)
                    .m_85950_(r, g, b, Math.max(0f, Math.min(1f, a)))
                    .m_5752_();
            this.n++;
        }

        void desenhar() {
            desenhar(false);
        }

        /**
         * normal=true selects ordinary SRC_ALPHA / ONE_MINUS_SRC_ALPHA blending, which desenhar
         * uses only for the eyes. The default false adds colour onto the frame with SRC_ALPHA /
         * ONE.
         */
        void desenhar(boolean normal) {
            // The buffer has to be finished even when empty, so that the builder is free for the
            // next batch.
            BufferBuilder.RenderedBuffer malha = this.bb.m_231175_();
            // When no vertex was written, the finished mesh is handed back without a shader or
            // blend change and adds nothing to quadsFx.
            if (this.n == 0) {
                malha.m_231200_();
                return;
            }
            // QUADS mode uses four vertices per quad, so 72 vertices count as 18 quads.
            quadsFx += this.n / 4;
            RenderSystem.setShader(GameRenderer::m_172811_);
            if (normal) {
                RenderSystem.blendFunc(
                        GlStateManager.SourceFactor.SRC_ALPHA.value,
                        GlStateManager.DestFactor.ONE_MINUS_SRC_ALPHA.value);
            } else {
                RenderSystem.blendFunc(
                        GlStateManager.SourceFactor.SRC_ALPHA.value,
                        GlStateManager.DestFactor.ONE.value);
            }
            BufferUploader.m_231202_(malha);
        }
    }

    /**
     * Quad counter for one desenhar call. It is reset at the start of desenhar and increased by
     * Lote.desenhar, by each beam layer and by sprites. It is package-visible so other code can
     * read the total after the call.
     */
    static int quadsFx;

    /**
     * Chooses the alternate beam, ball, ring and sprite variants. It is read many times during one
     * call and is volatile, so a change from another thread becomes visible, though it may land
     * partway through a frame.
     */
    public static volatile boolean antigo = false;

    /**
     * Renders one frame of the effect. vista is the view matrix, cam and centro are world
     * positions, raios are the active bolts, reduzido lowers the detail, chao supplies ground
     * height and presenca scales several shockwave alphas. It must run on the render thread with
     * no other use of the Tesselator builder in progress.
     */
    static void desenhar(Matrix4f vista, Vec3 cam, Vec3 centro, PorungaEstado.Estado e,
                         List<InvocacaoRaios.Raio> raios, boolean reduzido, PorungaCeu.Chao chao,
                         float presenca) {
        quadsFx = 0;
        float t = e.t();
        // The model-view stack is pushed and its top changed and applied here; the finally block
        // pops and re-applies it, so the caller's matrix is back in place even if a pass throws.
        PoseStack mvs = RenderSystem.getModelViewStack();
        mvs.m_85836_();
        mvs.m_166856_();
        RenderSystem.applyModelViewMatrix();
        // Depth testing is forced on below, so its earlier on/off state is read straight from GL
        // and put back in the finally block.
        boolean depth = GL11.glIsEnabled(GL11.GL_DEPTH_TEST);
        try {
            RenderSystem.enableBlend();
            // Depth writes are off, so the translucent effects never hide each other through the
            // depth buffer but are still hidden by solid scene geometry.
            RenderSystem.depthMask(false);
            RenderSystem.enableDepthTest();
            // Culling is off because the billboards and ribbons are built without a consistent
            // winding and must show from both sides.
            RenderSystem.disableCull();
            // m is the view matrix moved by centro minus cam. Every effect below gives its
            // coordinates relative to centro, which keeps the float values small even far from the
            // world origin.
            Matrix4f m = new Matrix4f(vista).translate(
                    (float) (centro.f_82479_ - cam.f_82479_),
                    (float) (centro.f_82480_ - cam.f_82480_),
                    (float) (centro.f_82481_ - cam.f_82481_));
            // c is the camera in that same centro-relative space, and the billboard, ribbon and
            // distance tests all compare against it. Example: camera (10, 70, 5) and centro (0,
            // 64, 0) give c = (10, 6, 5).
            float[] c = {
                    (float) (cam.f_82479_ - centro.f_82479_),
                    (float) (cam.f_82480_ - centro.f_82480_),
                    (float) (cam.f_82481_ - centro.f_82481_)
            };

            // The beam is drawn first with its own shader and buffer, before any Lote takes the
            // shared builder.
            if (antigo) {
                feixeAntigo(m, c, e, reduzido);
            } else {
                feixe(m, c, e, reduzido);
            }
            // One batch gathers balls, waves, the strike and the bolt ground flashes, so all of
            // them go out in a single additive draw.
            Lote L = new Lote(m);
            if (antigo) {
                esferasAntigo(L, c, e);
            } else {
                esferas(L, c, e);
            }
            ondas(L, c, e, chao, presenca);
            // The strike rings exist only in the non-antigo variant and stop once e.adeus() is
            // true.
            if (!antigo && !e.adeus()) {
                golpe(L, c, e, chao, presenca, reduzido);
            }
            // Each bolt that reaches the ground adds a flat glow and a billboard flash to the same
            // batch; raioChao skips bolts whose strength is 0.01 or lower.
            for (InvocacaoRaios.Raio r : raios) {
                raioChao(L, c, r, t);
            }
            L.desenhar();

            // antigo draws every bolt in one batch with PALETA_RAIO. Otherwise raios splits the
            // bolts by camera distance and hides those in front of the face.
            if (antigo) {
                InvocacaoFx.LoteRaio R = new InvocacaoFx.LoteRaio(m, PALETA_RAIO);
                for (InvocacaoRaios.Raio r : raios) {
                    InvocacaoFx.raio(R, c, r, t, reduzido);
                }
                R.desenhar();
            } else {
                raios(m, c, e, raios, reduzido);
            }

            // Eyes appear only when PorungaCorpo has published eye positions and the eye intensity
            // is above 0.02, either from t 39.8 on or at any time once e.adeus() is true.
            if (PorungaCorpo.olhosVistos && e.olhos() > 0.02f && (t >= 39.800003f || e.adeus())) {
                Lote LO = new Lote(m);
                for (float[] olho : PorungaCorpo.OLHOS) {
                    // Each eye is moved 1.1 units toward the camera, or half its distance when
                    // closer, so that it draws in front of the surface at that point.
                    DragonSummonScene.eye(LO, paraLente(olho, c, 1.1f), c, e.olhos());
                }
                // The eyes use normal alpha blending instead of additive blending.
                LO.desenhar(true);
                // rugido is the time since 41.634; at t = 42.0 it is 0.366, inside the open 0..1.2
                // window in which the roar wave is drawn.
                double rugido = t - 41.634f;
                if (!e.adeus() && rugido > 0 && rugido < 1.2 && !reduzido) {
                    Lote LR = new Lote(m);
                    float[] o0 = PorungaCorpo.OLHOS[0];
                    float[] o1 = PorungaCorpo.OLHOS[1];
                    // The wave is centred halfway between the two eyes and 2.2 units lower.
                    DragonSummonScene.roarWave(LR, new float[]{(o0[0] + o1[0]) / 2, (o0[1] + o1[1]) / 2 - 2.2f,
                            (o0[2] + o1[2]) / 2}, c, rugido);
                    LR.desenhar();
                }
            }

            // Sprites come last because they rebind the texture and shader and start a fresh batch
            // on the shared builder.
            sprites(m, c, e, reduzido, presenca);
        } finally {
            mvs.m_85849_();
            RenderSystem.applyModelViewMatrix();
            RenderSystem.defaultBlendFunc();
            RenderSystem.depthMask(true);
            RenderSystem.enableCull();
            // Depth testing goes back to the state read before the try block.
            if (depth) {
                RenderSystem.enableDepthTest();
            } else {
                RenderSystem.disableDepthTest();
            }
            ChampionsBlend.restoreVanillaCache();
            if (depth) RenderSystem.enableDepthTest();
        }
    }

    // Moves p toward the camera by up to d (at most half the distance).
    static float[] paraLente(float[] p, float[] c, float d) {
        float x = c[0] - p[0], y = c[1] - p[1], z = c[2] - p[2];
        float l = (float) Math.sqrt(x * x + y * y + z * z);
        // When the point is within 0.001 of the camera the direction is undefined, so the point is
        // returned unchanged, as the same array.
        if (l < 1.0e-3f) return p;
        // k is the fraction of the distance to move. With l = 1 and d = 1.1, k = min(1.1, 0.5) / 1
        // = 0.5, which lands halfway to the camera.
        float k = Math.min(d, l * 0.5f) / l;
        return new float[]{p[0] + x * k, p[1] + y * k, p[2] + z * k};
    }

    private static float clamp01(float v) {
        return Math.max(0f, Math.min(1f, v));
    }

    /**
     * Returns a brightness in 0..1 that other code can read to light the altar in step with the
     * effect. In the antigo variant, nevoa = 1 and pulso = 0 give 0.30 + 0.55 = 0.85. Otherwise
     * the ball, mist, pulse, charge and contraction terms add up and are clamped.
     */
    public static float brilhoAltar(PorungaEstado.Estado e) {
        if (antigo) {
            return clamp01(0.30f + 0.55f * Math.min(1f, e.nevoa()) + 1.0f * e.pulso());
        }
        float t = e.t();
        float carga = e.adeus() ? 0f : PorungaEstado.carga(t);
        return clamp01(0.20f + 0.32f * Math.min(1f, PorungaEstado.bolas(t))
                + 0.25f * Math.min(1f, e.nevoa()) + 0.60f * e.pulso()
                + 0.15f * carga + 0.30f * PorungaEstado.contrai(t));
    }

    /**
     * Scale for ball i. antigo depends only on pulso, e.g. 1.12 at pulso = 1, and once e.adeus()
     * is true the scale is fixed at 1.
     */
    public static float escalaBola(PorungaEstado.Estado e, int i) {
        if (antigo) {
            return 1.0f + 0.12f * e.pulso();
        }
        if (e.adeus()) return 1.0f;
        float t = e.t();
        // Uses the same phase as vive in esferasBrilho (t * 2.6 + i * 0.9), so each ball's size
        // and glow breathe together, one step of 0.9 radians apart from ball to ball.
        float respira = 0.5f + 0.5f * (float) Math.sin(t * 2.6f + i * 0.9f);
        return 1.0f + 0.025f * respira * Math.min(1f, PorungaEstado.bolas(t))
                + 0.085f * Math.min(1f, e.pulso())
                - 0.07f * PorungaEstado.contrai(t)
                + 0.10f * PorungaEstado.impacto(t);
    }

    /**
     * Adds the flat rings under the balls while charging, and, during contraction, seven ribbons
     * from each ball toward a point above the ring centre. Nothing is drawn once e.adeus() is
     * true.
     */
    private static void esferas(Lote L, float[] c, PorungaEstado.Estado e) {
        if (e.adeus()) return;
        float t = e.t();
        float pul = Math.min(1f, e.pulso());
        float carga = PorungaEstado.carga(t);
        float aperta = PorungaEstado.contrai(t);

        // Ring strength grows with charge and pulse and drops by up to 60% while contracting.
        // carga = 1, pulso = 1 and contrai = 0 give 0.72, so the thin ring has alpha 0.72 and the
        // wide one min(0.4, 0.36) = 0.36.
        float anelA = carga * (0.22f + 0.50f * pul) * (1f - 0.60f * aperta);
        if (anelA > 0.01f) {
            anel(L, 0, BALL_Y - 0.12f, 0, 1.35f, 0.34f + 0.20f * pul, JADE_CLARO,
                    Math.min(0.8f, anelA), 112);
            anel(L, 0, BALL_Y - 0.14f, 0, 1.35f, 1.1f + 0.5f * pul, JADE, Math.min(0.4f, 0.5f * anelA), 112);
        }
        if (aperta > 0.01f) {
            float[] centro = {0, BALL_Y + 0.10f, 0};
            // The seven balls sit evenly on a circle of radius 1.35, 2π/7 apart, starting at
            // (1.35, BALL_Y, 0). The ball loops below use the same layout.
            for (int i = 0; i < 7; i++) {
                double a = i * Math.PI * 2 / 7;
                float[] p = {(float) (Math.cos(a) * 1.35f), BALL_Y, (float) (Math.sin(a) * 1.35f)};
                // Each ribbon starts wider and brighter at the ball (a0) than at the centre (a1),
                // and both grow with aperta.
                fita(L, p, centro, c, 0.16f + 0.10f * aperta, 0.05f, JADE_CLARO, 0.25f + 0.55f * aperta,
                        0.9f * aperta);
            }
        }
    }

    /**
     * Writes the per-ball glow sprites into the sprites batch and returns how many were emitted.
     * The four-argument sprite call returns 0 for faint ones, so the count is exact.
     */
    private static int esferasBrilho(BufferBuilder bb, Matrix4f m, float[] c, PorungaEstado.Estado e) {
        float t = e.t();
        boolean ad = e.adeus();
        // Once e.adeus() is true, charge, contraction and impact are zeroed and the base
        // brightness is fixed at 0.6, so only the pulse and the adeus window still drive the glow.
        float base = ad ? 0.6f : PorungaEstado.bolas(t);
        float pul = e.pulso();
        float carga = ad ? 0f : PorungaEstado.carga(t);
        float aperta = ad ? 0f : PorungaEstado.contrai(t);
        float imp = ad ? 0f : PorungaEstado.impacto(t);
        float nv = Math.min(1f, e.nevoa());
        // During e.adeus() this is nonzero only inside a window of tAdeus formed by suave over 7.0
        // to 7.5 times one minus suave over 7.6 to 8.1. It enlarges and brightens all seven balls
        // together.
        float adeus = ad ? PorungaEstado.suave(7.0f, 7.5f, e.tAdeus())
                * (1f - PorungaEstado.suave(7.6f, 8.1f, e.tAdeus())) : 0f;
        // How far the glow has shifted toward jade, from 0.3 with no charge or mist up to 1. It
        // also dims the amber halo by up to 45%.
        float jade = Math.min(1f, 0.30f + 0.70f * Math.max(carga, nv));
        int n = 0;
        for (int i = 0; i < 7; i++) {
            double a = i * Math.PI * 2 / 7;
            float[] p = {(float) (Math.cos(a) * 1.35f), BALL_Y, (float) (Math.sin(a) * 1.35f)};
            float dx = p[0] - c[0], dy = p[1] - c[1], dz = p[2] - c[2];
            float dist = (float) Math.sqrt(dx * dx + dy * dy + dz * dz);
            // Dims glows seen from close up: a distance of 1.2 or less gives the floor 0.3, 3.45
            // gives 0.5, and 5.7 or more gives 1.
            float perto = Math.max(0.3f, Math.min(1f, (dist - 1.2f) / 4.5f));
            float vive = 0.94f + 0.06f * (float) Math.sin(t * 2.6f + i * 0.9f);
            float dentro = Math.min(0.62f, 0.12f + 0.25f * Math.min(1f, base) + 0.5f * pul + 0.15f * aperta
                    + adeus) * Math.max(0.55f, perto);
            // The inner glow is placed 0.34 units toward the camera from the ball centre, while
            // the halos that follow stay at the centre.
            float[] q = paraLente(p, c, 0.34f);
            n += sprite(bb, m, q[0], q[1], q[2], (ESFERA_NAMEK * 1.05f) * (0.95f + 0.15f * Math.min(1f, pul)) * vive,
                    0f, 5, AMBAR_CLARO[0], AMBAR_CLARO[1], AMBAR_CLARO[2], dentro);
            // Amber halo radius. It shrinks by up to 35% while contracting and grows by 1.6 with
            // the adeus window; the sprite size passed is 2.5 times this value.
            float rA = (0.77f + 0.28f * base + 0.42f * pul) * vive * (1f - 0.35f * aperta) + 1.6f * adeus;
            n += sprite(bb, m, p[0], p[1], p[2], 2.5f * rA, 0f, 5, AMBAR[0], AMBAR[1], AMBAR[2],
                    Math.min(0.8f, (0.3f * base + 0.6f * pul) * (1f - 0.45f * jade)
                            + adeus) * Math.max(0.45f, perto));
            // Jade halo radius. base is capped at 1.2 here, while the other terms cap it at 1.
            float rJ = (0.75f + 0.55f * Math.min(1.2f, base) + 1.0f * carga + 0.55f * pul) * (1f - 0.55f * aperta)
                    * vive;
            n += sprite(bb, m, p[0], p[1], p[2], 2.5f * rJ, 0f, 5, JADE[0], JADE[1], JADE[2],
                    Math.min(0.62f, jade * (0.16f + 0.2f * base + 0.38f * pul) + 0.3f * aperta
                            + 0.25f * imp) * perto);
            // Extra jade flash of fixed size, drawn only while contraction is under way.
            if (aperta > 0.01f) {
                n += sprite(bb, m, p[0], p[1], p[2], ESFERA_NAMEK * 1.3f, 0f, 5, JADE[0], JADE[1], JADE[2],
                        0.45f * aperta * perto);
            }
        }
        return n;
    }

    /**
     * Variant ball glow: two billboard discs per ball, an amber outer disc and a lighter inner
     * disc. luz combines mist and pulse, and pul wobbles each ball between 0.7 and 1.0 with its
     * own phase.
     */
    private static void esferasAntigo(Lote L, float[] c, PorungaEstado.Estado e) {
        float luz = 0.35f + 0.5f * Math.min(1f, e.nevoa()) + 1.5f * e.pulso();
        float adeus = e.adeus() ? PorungaEstado.suave(7.0f, 7.5f, e.tAdeus())
                * (1f - PorungaEstado.suave(7.6f, 8.1f, e.tAdeus())) : 0f;
        for (int i = 0; i < 7; i++) {
            double a = i * Math.PI * 2 / 7;
            float[] p = {(float) (Math.cos(a) * 1.35f), BALL_Y, (float) (Math.sin(a) * 1.35f)};
            float pul = 0.85f + 0.15f * (float) Math.sin(e.t() * 3.2f + i * 0.9f);
            disco(L, p, c, (0.42f * 2.0f + 0.3f * luz + 1.6f * adeus) * pul, AMBAR,
                    Math.min(0.85f, 0.45f * luz + adeus), 0f);
            disco(L, p, c, 0.364f + 0.1f * luz + 0.5f * adeus, AMBAR_CLARO,
                    Math.min(0.85f, 0.35f + 0.35f * luz + adeus), 0f);
        }
    }

    /**
     * Shockwave around the strike. Five rings converge on the centre between t 11.55 and 12.35.
     * From 12.35, a camera-facing ring and a ground ring expand, and the method ends after 12.35 +
     * 1.6.
     */
    private static void golpe(Lote L, float[] c, PorungaEstado.Estado e, PorungaCeu.Chao chao, float presenca,
                              boolean reduzido) {
        float t = e.t();
        // The ground height under the centre is sampled once, and every ground ring sits just
        // above it.
        float y = chao.em(0, 0) + 0.08f;
        if (t >= 11.55f && t < 12.35f) {
            for (int k = 0; k < 5; k++) {
                float s0 = 11.55f + 0.15f * k;
                // Ring k starts at 11.55 + 0.15k, so ring 0 starts at 11.55 and ring 4 at 12.15.
                // Starts only increase, so the first one not yet reached ends the loop.
                if (t < s0) break;
                float uk = (t - s0) / (12.35f - s0);
                // The radius shrinks from 19.6 when uk = 0 to 1.6 when uk = 1, while the alpha
                // rises, so every ring arrives at the centre at 12.35 at its brightest. Ring 4
                // makes that trip in 0.2, ring 0 in 0.8.
                float r = 1.6f + 18.0f * (float) Math.pow(1f - uk, 1.7);
                float a = (0.18f + 0.55f * uk) * (0.7f + 0.08f * k) * presenca;
                anel(L, 0, y + 0.015f * k, 0, r, 0.45f + 1.0f * (1f - uk), k % 2 == 0 ? JADE_CLARO : JADE,
                        a, 144);
            }
        }
        // d is the time since the strike; everything past d = 1.6 is already gone.
        float d = t - 12.35f;
        if (d < 0 || d > 1.6f) return;
        float ua = d / 0.75f;
        if (ua < 1f) {
            // The radius grows with a linear term plus a quadratic term: at d = 0.5 it is 1.5 + 14
            // + 15 = 30.5. The ring fades quadratically and is gone at d = 0.75.
            float r = 1.5f + 28.0f * d + 60.0f * d * d;
            anelTela(L, new float[]{0, 2.4f, 0}, c, r, 0.9f + 3.2f * ua, JADE_CLARO,
                    0.5f * (1f - ua) * (1f - ua) * presenca, 144);
            anelTela(L, new float[]{0, 2.4f, 0}, c, r * 0.93f, 2.4f + 5.0f * ua, JADE,
                    0.22f * (1f - ua) * presenca, 144);
        }
        // The ground ring lives for 1.1 units of time; k = (1 - uc)² fades both it and the flat
        // glow under the centre.
        float uc = d / 1.1f;
        if (uc < 1f) {
            float k = (1f - uc) * (1f - uc);
            anel(L, 0, y + 0.05f, 0, 2.5f + 22.0f * d + 40.0f * d * d, 2.8f * (1f - uc) + 0.6f, LIMA,
                    0.55f * k * presenca, 144);
            horizontal(L, 0, y + 0.03f, 0, 5.0f + 9.0f * uc, JADE, 0.35f * k * presenca, 0f);
        }
    }

    /**
     * Adds the timed ground and sky rings to the batch. Each event computes u = (t - start) /
     * duration, draws only when 0 < u < 1, and mostly eases the radius with e3 = 1 - (1 - u)³
     * while fading with k = (1 - u)². At u = 0.5, e3 = 0.875 and k = 0.25. The e.adeus() branch
     * uses tAdeus instead.
     */
    private static void ondas(Lote L, float[] c, PorungaEstado.Estado e, PorungaCeu.Chao chao, float presenca) {
        float t = e.t();
        float y = chao.em(0, 0) + 0.07f;

        if (!e.adeus()) {

            // Three rings start at these times and each lasts 1.4. The third is jade and the first
            // two amber.
            float[] sois = {0.78f, 2.93f, 5.88f};
            for (int i = 0; i < 3; i++) {
                float u = (t - sois[i]) / 1.4f;
                if (u <= 0 || u >= 1) continue;
                // The radius rises from 1 toward 27 with a cubic ease: u = 0.5 gives 1 + 26 ×
                // 0.875 = 23.75.
                float r = 1.0f + 26.0f * (1f - (1f - u) * (1f - u) * (1f - u));
                anel(L, 0, y, 0, r, 1.6f + 3.0f * u, i == 2 ? JADE_CLARO : AMBAR, 0.75f * (1f - u) * presenca, 56);
            }

            // A rising ring and a billboard disc climb from height 4 to 108 over 1.6. The power
            // 0.7 makes the start faster.
            float up = (t - 5.88f) / 1.6f;
            if (up > 0 && up < 1) {
                float yy = 4.0f + 104.0f * (float) Math.pow(up, 0.7);
                anel(L, 0, yy, 0, 3.0f + 10.0f * up, 1.5f + 3.0f * up, MENTA, 0.85f * (1f - up), 48);
                disco(L, new float[]{0, yy, 0}, c, 9.0f + 14.0f * (1f - up), JADE,
                        0.45f * (1f - up), 0f);
            }

            if (!antigo) {
                // Each PULSOS entry has its start time at index 0 and a strength at index 1 that
                // scales radius and alpha. Only entries starting in [8.0, 11.55) draw a ring here,
                // each lasting 0.9.
                for (float[] p : PorungaEstado.PULSOS) {
                    if (p[0] < 8.0f || p[0] >= 11.55f) continue;
                    float u = (t - p[0]) / 0.9f;
                    if (u <= 0 || u >= 1) continue;
                    float e3 = 1 - (1 - u) * (1 - u) * (1 - u);
                    anel(L, 0, y + 0.01f, 0, 1.6f + 9.0f * p[1] * e3, 0.7f + 1.2f * u, JADE,
                            0.55f * p[1] * (1 - u) * (1 - u) * presenca, 56);
                }
            }

            // Three ground rings of different widths expand from the strike time 12.35 over 1.8.
            // The widest, ESMERALDA, grows linearly and sits 0.5 lower.
            float u = (t - 12.35f) / 1.8f;
            if (u > 0 && u < 1) {
                float k = (1 - u) * (1 - u);
                float e3 = 1 - (1 - u) * (1 - u) * (1 - u);
                anel(L, 0, y, 0, 2.0f + 46.0f * e3, 1.6f * (1 - u) + 0.4f, JADE_CLARO, 0.9f * k, 64);
                anel(L, 0, y + 0.03f, 0, 1.5f + 40.0f * e3, 0.6f * (1 - u) + 0.2f, MENTA, 0.7f * k, 64);
                anel(L, 0, y - 0.5f, 0, 6.0f + 70.0f * u, 2.2f, ESMERALDA, 0.45f * k, 64);
                if (antigo) {
                    disco(L, new float[]{0, 2.5f, 0}, c, 6.0f * (1 - u) + 2.0f, JADE_CLARO, 0.7f * k, 0f);
                }
            }

            // Rings at a fixed height of about 100 start 0.18 after the strike. The extra wide
            // jade ring exists only outside antigo.
            float uv = (t - 12.530001f) / 1.6f;
            if (uv > 0 && uv < 1) {
                float k = (1 - uv) * (1 - uv);
                float e3 = 1 - (1 - uv) * (1 - uv) * (1 - uv);
                anel(L, 0, 100f, 0, 3.0f + 48.0f * e3, 3.0f + 6.0f * uv, JADE_CLARO, 0.7f * k, 72);
                anel(L, 0, 99.5f, 0, 2.0f + 26.0f * e3, 1.2f + 2.0f * uv, MENTA, 0.55f * k, 72);

                if (!antigo) {
                    anel(L, 0, 101.0f, 0, 8.0f + 90.0f * e3, 6.0f + 10.0f * uv, JADE, 0.35f * k, 72);
                }
            }

            // A pair of rings climbs from height 2 to 142 over 1.2.
            float us = (t - 16.374f) / 1.2f;
            if (us > 0 && us < 1) {
                float yy = 2.0f + 140.0f * (float) Math.pow(us, 0.8);
                anel(L, 0, yy, 0, 2.5f + 3.0f * us, 1.2f, MENTA, 0.8f * (1f - us), 40);
                anel(L, 0, yy, 0, 4.0f + 6.0f * us, 2.4f, JADE,
                        0.35f * (1f - us), 40);
            }
            float uf = (t - 20.763f) / 1.1f;
            if (uf > 0 && uf < 1) {
                float k = (1 - uf) * (1 - uf);
                float e3 = 1 - (1 - uf) * (1 - uf) * (1 - uf);
                anel(L, 0, y + 0.02f, 0, 1.5f + 18.0f * e3, 0.9f * (1 - uf) + 0.25f, JADE_CLARO, 0.75f * k, 56);
            }
            float pis = (t - 25.653f) / 1.9f;
            if (pis > 0 && pis < 1) {
                float k = (1 - pis) * (1 - pis);
                float e3 = 1 - (1 - pis) * (1 - pis) * (1 - pis);
                anel(L, 0, y, 0, 3.0f + 78.0f * e3, 2.6f + 5.0f * pis, JADE_CLARO, 0.8f * k, 80);
                anel(L, 0, y + 0.04f, 0, 2.0f + 44.0f * e3, 1.1f + 2.0f * pis, MENTA, 0.6f * k, 80);
            }
            float ue2 = (t - 25.653f - 0.40f) / 1.7f;
            if (ue2 > 0 && ue2 < 1) {
                float k = (1 - ue2) * (1 - ue2);
                float e3 = 1 - (1 - ue2) * (1 - ue2) * (1 - ue2);
                anel(L, 0, y + 0.02f, 0, 2.0f + 60.0f * e3, 2.0f + 4.0f * ue2, ESMERALDA, 0.45f * k, 80);
            }

            // Centre of the head as the midpoint of the two eyes once PorungaCorpo has published
            // them; otherwise the fixed point (4, 40, 0).
            float[] cabeca = PorungaCorpo.olhosVistos
                    ? new float[]{
                    (PorungaCorpo.OLHOS[0][0] + PorungaCorpo.OLHOS[1][0]) / 2,
                    (PorungaCorpo.OLHOS[0][1] + PorungaCorpo.OLHOS[1][1]) / 2,
                    (PorungaCorpo.OLHOS[0][2] + PorungaCorpo.OLHOS[1][2]) / 2
            }
                    : new float[]{4f, 40f, 0f};
            // This ring pair is centred at 60% of the head's horizontal offset and 9 units below
            // it.
            float ub = (t - 29.211f) / 1.3f;
            if (ub > 0 && ub < 1) {
                float k = (1 - ub) * (1 - ub);
                float e3 = 1 - (1 - ub) * (1 - ub) * (1 - ub);
                anel(L, cabeca[0] * 0.6f, cabeca[1] - 9f, cabeca[2] * 0.6f, 5.0f + 46.0f * e3,
                        2.2f * (1 - ub) + 0.5f, JADE_CLARO, 0.85f * k, 64);
                anel(L, cabeca[0] * 0.6f, cabeca[1] - 9f, cabeca[2] * 0.6f, 3.0f + 30.0f * e3, 0.7f,
                        MENTA, 0.6f * k, 64);
            }

            float up2 = (t - 32.6f) / 0.9f;
            // Needs PALMA to be valid, which palmaVista reports; the flash is a billboard disc
            // plus a flat ring around that point.
            if (up2 > 0 && up2 < 1 && PorungaCorpo.palmaVista) {
                float k = (1 - up2) * (1 - up2);
                float[] m = PorungaCorpo.PALMA;
                disco(L, m, c, 3.0f + 9.0f * up2, JADE_CLARO, 0.75f * k, 0f);
                anel(L, m[0], m[1], m[2], 1.0f + 13.0f * up2, 0.8f, MENTA, 0.7f * k, 40);
            }

            // The largest wave: two ground rings, reaching about 140 and 72 in radius, plus a ring
            // 2 above the head, over 2.4. A second ESMERALDA ground ring follows 0.55 later.
            float ur = (t - 41.584f) / 2.4f;
            if (ur > 0 && ur < 1) {
                float k = (1 - ur) * (1 - ur);
                float e3 = 1 - (1 - ur) * (1 - ur) * (1 - ur);
                anel(L, 0, y, 0, 4.0f + 136.0f * e3, 3.5f + 7.0f * ur, JADE_CLARO, 0.85f * k, 96);
                anel(L, 0, y + 0.05f, 0, 2.0f + 70.0f * e3, 1.4f + 2.5f * ur, MENTA, 0.7f * k, 96);
                anel(L, cabeca[0], cabeca[1] + 2.0f, cabeca[2], 6.0f + 120.0f * e3, 2.5f + 5.0f * ur,
                        JADE_CLARO, 0.6f * k, 96);
            }
            float ue = (t - 41.584f - 0.55f) / 2.2f;
            if (ue > 0 && ue < 1) {
                float k = (1 - ue) * (1 - ue);
                float e3 = 1 - (1 - ue) * (1 - ue) * (1 - ue);
                anel(L, 0, y + 0.02f, 0, 3.0f + 110.0f * e3, 2.5f + 5.0f * ue, ESMERALDA, 0.55f * k, 96);
            }
        } else {
            // Two small rings, starting at tAdeus 1.0 and 2.2, each sink from 3.2 to 0.4 above the
            // ground over 1.0. They are skipped when the sequence was interrupted.
            for (float p : new float[]{1.0f, 2.2f}) {
                float u = (e.tAdeus() - p) / 1.0f;
                if (u > 0 && u < 1 && !e.interrompido()) {
                    anel(L, 0, y + 3.2f - 2.8f * u, 0, 1.5f + 3.0f * u, 0.5f, JADE_CLARO, 0.7f * (1 - u), 48);
                }
            }

            if (!e.interrompido()) {
                float ue = (e.tAdeus() - 7.35f) / 1.4f;
                if (ue > 0 && ue < 1) {
                    float k = (1 - ue) * (1 - ue);
                    float e3 = 1 - (1 - ue) * (1 - ue) * (1 - ue);
                    anel(L, 0, y + 0.04f, 0, 2.0f + 34.0f * e3, 1.4f * (1 - ue) + 0.3f, JADE_CLARO,
                            0.8f * k, 64);
                }

                // This wave starts at the tAdeus value returned by PorungaCena.skyBack() and is
                // drawn at a fixed height of 70.
                float ceu = (float) PorungaCena.skyBack();
                float ud = (e.tAdeus() - ceu) / 2.4f;
                if (ud > 0 && ud < 1) {
                    float k = (1 - ud) * (1 - ud);
                    float e3 = 1 - (1 - ud) * (1 - ud) * (1 - ud);
                    float alto = 70f;
                    anel(L, 0, alto, 0, 6.0f + 110.0f * e3, 3.0f + 7.0f * ud, JADE_CLARO, 0.65f * k, 96);
                    anel(L, 0, alto - 0.5f, 0, 3.0f + 60.0f * e3, 1.2f + 2.0f * ud, MENTA, 0.5f * k, 96);
                    disco(L, new float[]{0, alto, 0}, c, 12.0f + 26.0f * ud, JADE,
                            0.4f * k, 0f);
                }
            }
        }
    }

    /**
     * Ground flash for one bolt, scaled by its strength. It is skipped when the strength is 0.01
     * or lower or the bolt does not reach the ground. clarao gives the hit point, with the flat
     * glow 0.1 above it and the billboard 1.5 above it.
     */
    private static void raioChao(Lote L, float[] c, InvocacaoRaios.Raio r, float t) {
        float f = r.forca(t);
        if (f <= 0.01f || !r.bateNoChao()) return;
        float[] p = r.clarao();
        horizontal(L, p[0], p[1] + 0.1f, p[2], 5.0f, JADE, 0.7f * f, 0f);
        disco(L, new float[]{p[0], p[1] + 1.5f, p[2]}, c, 5.0f, JADE_CLARO, 0.5f * f, 0f);
    }

    /**
     * Draws the vertical beam as a camera-facing ribbon along a slightly wavy spine, in up to
     * three widening layers with the FEIXE shader. Nothing happens if that shader is missing or
     * the strength is 0.01 or lower. Strength is capped at 1.2.
     */
    private static void feixe(Matrix4f m, float[] c, PorungaEstado.Estado e, boolean reduzido) {
        float f = Math.min(1.2f, e.feixe());
        ShaderInstance s = PorungaShaders.FEIXE;
        if (f <= 0.01f || s == null) return;
        float t = e.t();
        // The top rises from 1.6625 toward 149.6625 over 0.6 after t 12.35 with a cubic ease: at t
        // = 12.65, sobe = 0.5 and topo = 1.6625 + 148 × 0.875 = 131.1625.
        float sobe = Math.max(0f, Math.min(1f, (t - 12.35f) / 0.6f));
        float topo = 1.6625f + 148f * (1f - (1f - sobe) * (1f - sobe) * (1f - sobe));
        float[] base = {0f, 1.4125f, 0f};
        // Once the form has started and the tip position is valid, the beam grows from PONTA
        // instead of the altar; the array is copied because base may be read later.
        boolean emForma = e.forma() > 0 && PorungaCorpo.pontaVista;
        if (emForma) base = PorungaCorpo.PONTA.clone();
        // The beam is skipped until it is more than one unit tall. With the altar base at 1.4125
        // this happens almost as soon as sobe leaves zero.
        if (topo <= base[1] + 1.0f) return;
        // 64 spine points, the first 14 spread over the first 8 units above the base, where the
        // width changes fastest, and the remaining 50 spread evenly up to topo.
        int N = 64, NB = 14;
        float[][] p = new float[N][];
        float[] dist = new float[N], dcam = new float[N];
        for (int i = 0; i < N; i++) {
            // Index 13 lands exactly at base + 8, and index 63 gives (63 - 14 + 1) / 50 = 1, which
            // is topo.
            float y = i < NB ? base[1] + 8.0f * i / (NB - 1f)
                    : base[1] + 8.0f + (topo - base[1] - 8.0f) * (i - NB + 1) / (N - NB);
            // k blends from the base position to the central axis over the first 6 units, and
            // scales the sideways sway so the root stays anchored.
            float k = PorungaEstado.suave(0f, 6f, y - base[1]);
            float ond = 0.35f * k * (float) Math.sin(t * 1.7f + y * 0.09f);
            p[i] = new float[]{base[0] * (1f - k) + ond, Math.min(y, topo),
                    base[2] * (1f - k) + 0.6f * ond};
            // dist is the arc length along the spine, fed to the shader as the second texture
            // coordinate and to pontas for the end fades.
            dist[i] = i == 0 ? 0f : dist[i - 1] + (float) Math.sqrt(sq(p[i][0] - p[i - 1][0])
                    + sq(p[i][1] - p[i - 1][1]) + sq(p[i][2] - p[i - 1][2]));
            dcam[i] = (float) Math.sqrt(sq(p[i][0] - c[0]) + sq(p[i][1] - c[1]) + sq(p[i][2] - c[2]));
        }
        float cx = c[0], cz = c[2];
        float longe = (float) Math.sqrt(cx * cx + cz * cz);
        // espiral is 1 when the camera is within 40 units horizontally of the centre, 0 at 90 or
        // more, 0.5 at 65, and it fades out with suave over t 23.423 to 24.128.
        float espiral = Math.max(0f, Math.min(1f, (90f - longe) / 50f))
                * (1f - PorungaEstado.suave(23.423f, 24.128f, t));

        // A single sine bump over 16.374 to 17.774, peaking at 1 at 17.074. It strengthens the
        // outer layers and the overall brightness.
        float surto = t > 16.374f && t < 17.774f
                ? (float) Math.sin(Math.PI * (t - 16.374f) / 1.4f) : 0f;

        float junta = PorungaEstado.suave(19.323f, 20.763f, t)
                * (1f - PorungaEstado.suave(23.723f, 24.128f, t));
        float imp = PorungaEstado.impacto(t);

        // Extra width at the root: only 0.45 when growing from the form's tip, otherwise 1.05 plus
        // more during junta and impact.
        float flare = emForma ? 0.45f : 1.05f + 0.55f * junta + 0.20f * imp;

        // Core layer opacity reaches full at strength 0.45; strength 0.225 gives 0.5.
        float cobre = Math.min(1f, f / 0.45f);

        // Strength 1 with no surge gives 0.55 + 0.45 = 1.0; the result is capped at 1.25.
        float brilho = Math.min(1.25f, 0.55f + 0.45f * f + 0.30f * surto);

        BufferBuilder bb = Tesselator.m_85913_().m_85915_();
        float fogStart = RenderSystem.getShaderFogStart();
        // Fog start is pushed to the float maximum while the beam draws, and the original value is
        // put back in finally.
        RenderSystem.setShaderFogStart(Float.MAX_VALUE);
        RenderSystem.setShaderTexture(0, InvocacaoTexturas.ruido().id());
        // Half-widths and strengths of the core, middle and outer layers.
        float[] larg = {2.35f, 6.20f, 16.50f};
        float[] forcas = {1.0f, 0.72f + 0.25f * surto, 0.26f + 0.08f * surto};
        try {

            // Side vector of the ribbon at each point, facing the camera and kept on a consistent side.
            float[][] lado = new float[N][];
            float[] ant = null;
            for (int i = 0; i < N; i++) {
                float[] a0 = p[Math.max(0, i - 1)], b0 = p[Math.min(N - 1, i + 1)];
                float tx = b0[0] - a0[0], ty = b0[1] - a0[1], tz = b0[2] - a0[2];
                float vx = p[i][0] - c[0], vy = p[i][1] - c[1], vz = p[i][2] - c[2];
                // The cross product of the spine tangent and the camera-to-point vector is
                // perpendicular to both, which turns the ribbon face toward the camera.
                float lx = ty * vz - tz * vy, ly = tz * vx - tx * vz, lz = tx * vy - ty * vx;
                float ll = (float) Math.sqrt(lx * lx + ly * ly + lz * lz);
                // When the tangent points at the camera there is no sideways direction, so the
                // previous side vector is reused, or +x at the first point.
                if (ll < 1.0e-5f) {
                    lado[i] = ant != null ? ant : new float[]{1, 0, 0};
                    continue;
                }
                lx /= ll;
                ly /= ll;
                lz /= ll;
                // Flipping the side vector whenever it points against the previous one stops the
                // ribbon from twisting half a turn between neighbours.
                if (ant != null && lx * ant[0] + ly * ant[1] + lz * ant[2] < 0) {
                    lx = -lx;
                    ly = -ly;
                    lz = -lz;
                }
                lado[i] = ant = new float[]{lx, ly, lz};
            }

            // Reduced detail draws only the core and middle layers.
            for (int camada = 0; camada < (reduzido ? 2 : 3); camada++) {
                float largura = larg[camada];
                float forca = forcas[camada];
                bb.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85818_);
                for (int i = 0; i + 1 < N; i++) {

                    // Half-width at each end of the segment. At the root with flare 1.05, larDenso
                    // is about 2.23, giving a core about 2 × 2.35 × 2.23 ≈ 10.5 wide before the
                    // distance factor.
                    float w0 = largura * larDenso(p[i][1] - base[1], t, flare) * longeLargura(dcam[i]);
                    float w1 = largura * larDenso(p[i + 1][1] - base[1], t, flare) * longeLargura(dcam[i + 1]);

                    float a0, a1;
                    if (camada == 0) {

                        // The core's opacity depends only on strength and the end fades. The other
                        // layers also use the surge-driven brilho and a gain with camera distance.
                        a0 = cobre * pontas(dist[i], dist[N - 1]);
                        a1 = cobre * pontas(dist[i + 1], dist[N - 1]);
                    } else {

                        a0 = forca * brilho * pontas(dist[i], dist[N - 1]) * longeBrilho(dcam[i]);
                        a1 = forca * brilho * pontas(dist[i + 1], dist[N - 1]) * longeBrilho(dcam[i + 1]);
                    }
                    float[] la = lado[i], lb = lado[i + 1];

                    // For the core only, the green vertex channel carries 1 / alargaBase, so the
                    // shader receives how much the root has been widened. At the root with flare
                    // 1.05 that is 1 / 2.23 ≈ 0.45.
                    float g0 = camada == 0 ? 1f / alargaBase(p[i][1] - base[1], flare) : 1f;
                    float g1 = camada == 0 ? 1f / alargaBase(p[i + 1][1] - base[1], flare) : 1f;
                    bb.m_252986_(m, p[i][0] - la[0] * w0, p[i][1] - la[1] * w0, p[i][2] - la[2] * w0)
                            .m_85950_(1f, g0, 1f, a0).m_7421_(0f, dist[i]).m_5752_();
                    bb.m_252986_(m, p[i][0] + la[0] * w0, p[i][1] + la[1] * w0, p[i][2] + la[2] * w0)
                            .m_85950_(1f, g0, 1f, a0).m_7421_(1f, dist[i]).m_5752_();
                    bb.m_252986_(m, p[i + 1][0] + lb[0] * w1, p[i + 1][1] + lb[1] * w1, p[i + 1][2] + lb[2] * w1)
                            .m_85950_(1f, g1, 1f, a1).m_7421_(1f, dist[i + 1]).m_5752_();
                    bb.m_252986_(m, p[i + 1][0] - lb[0] * w1, p[i + 1][1] - lb[1] * w1, p[i + 1][2] - lb[2] * w1)
                            .m_85950_(1f, g1, 1f, a1).m_7421_(0f, dist[i + 1]).m_5752_();
                }
                // Each layer is one strip of N - 1 = 63 quads.
                quadsFx += N - 1;
                BufferBuilder.RenderedBuffer malha = bb.m_231175_();
                RenderSystem.enableBlend();
                // Blends with ONE / ONE_MINUS_SRC_ALPHA. Colour is added without being scaled by
                // source alpha, while alpha still darkens what lies behind.
                RenderSystem.blendFunc(GlStateManager.SourceFactor.ONE.value, GlStateManager.DestFactor.ONE_MINUS_SRC_ALPHA.value);
                RenderSystem.setShader(() -> s);
                AmPalcoGl.u(s, "Tempo", new float[]{t});
                AmPalcoGl.u(s, "Modo", new float[]{camada});
                AmPalcoGl.u(s, "Espiral", new float[]{espiral});
                AmPalcoGl.u(s, "Forca", new float[]{brilho});

                AmPalcoGl.u(s, "Impacto", new float[]{imp});
                // Borda is 1 for the core and otherwise the core width over this layer's width,
                // e.g. 2.35 / 6.20 ≈ 0.379 for the middle layer.
                AmPalcoGl.u(s, "Borda", new float[]{camada == 0 ? 1f : larg[0] / largura});

                // Sends 0 here, while feixeAntigo sends 1 to the same shader.
                AmPalcoGl.u(s, "Antigo", new float[]{0f});
                BufferUploader.m_231202_(malha);
            }
        } finally {
            // Restores fog start and leaves the SRC_ALPHA / ONE additive blend for the following
            // passes.
            RenderSystem.setShaderFogStart(fogStart);
            RenderSystem.blendFunc(
                    GlStateManager.SourceFactor.SRC_ALPHA.value,
                    GlStateManager.DestFactor.ONE.value);
        }
    }

    /**
     * Width factor along the beam: a root bulge set by flare that decays with height (scale 2.6),
     * a smaller, slower decay (scale 14), and two small sine wobbles over time and height.
     * Negative heights are treated as 0 in the decays.
     */
    private static float larDenso(float y, float t, float flare) {
        float yy = Math.max(0f, y);
        return (1.0f + flare * (float) Math.exp(-yy / 2.6f)
                + 0.18f * (float) Math.exp(-yy / 14.0f))
                * (1f + 0.04f * (float) Math.sin(t * 6.3f + y * 0.08f))
                * (1f + 0.05f * (float) Math.sin(yy * 0.045f - t * 1.1f));
    }

    /**
     * The same root bulge as larDenso without the wobbles. At y = 0 it is 1 + flare + 0.18.
     */
    private static float alargaBase(float y, float flare) {
        float yy = Math.max(0f, y);
        return 1f + flare * (float) Math.exp(-yy / 2.6f)
                + 0.18f * (float) Math.exp(-yy / 14.0f);
    }

    /**
     * Widens distant segments by up to 60% with camera distance, using suave over 45 to 170.
     */
    private static float longeLargura(float d) {
        return 1f + 0.60f * PorungaEstado.suave(45f, 170f, d);
    }

    /**
     * Brightens the outer layers by up to 50% with camera distance, using suave over 50 to 180.
     */
    private static float longeBrilho(float d) {
        return 1f + 0.50f * PorungaEstado.suave(50f, 180f, d);
    }

    /**
     * Variant beam used when antigo is set. It uses 56 points with 10 over the first 6 units and
     * fixed layer widths 1.95, 5.4 and 14.0. Width comes from lar and depends on junta, there is
     * no distance scaling and no base-widening channel, and strength scales every layer including
     * the core.
     */
    private static void feixeAntigo(Matrix4f m, float[] c, PorungaEstado.Estado e, boolean reduzido) {
        float f = Math.min(1f, e.feixe());
        ShaderInstance s = PorungaShaders.FEIXE;
        if (f <= 0.01f || s == null) return;
        float t = e.t();
        float sobe = Math.max(0f, Math.min(1f, (t - 12.35f) / 0.6f));
        float topo = 1.6625f + 148f * (1f - (1f - sobe) * (1f - sobe) * (1f - sobe));
        float[] base = {0f, 1.4125f, 0f};
        if (e.forma() > 0 && PorungaCorpo.pontaVista) base = PorungaCorpo.PONTA.clone();
        if (topo <= base[1] + 1f) return;
        int N = 56;
        float[][] p = new float[N][];
        float[] dist = new float[N];
        for (int i = 0; i < N; i++) {
            // Index 9 reaches base + 6 through the first branch, and index 55 gives (55 - 9) / 46
            // = 1, which is topo.
            float y = i < 10 ? base[1] + 6.0f * i / 9f : base[1] + 6.0f + (topo - base[1] - 6.0f) * (i - 9) / (N - 10);
            float k = PorungaEstado.suave(0f, 6f, y - base[1]);
            float ond = 0.35f * k * (float) Math.sin(t * 1.7f + y * 0.09f);
            p[i] = new float[]{base[0] * (1f - k) + ond, Math.min(y, topo), base[2] * (1f - k) + 0.6f * ond};
            dist[i] = i == 0 ? 0f : dist[i - 1] + (float) Math.sqrt(sq(p[i][0] - p[i - 1][0])
                    + sq(p[i][1] - p[i - 1][1]) + sq(p[i][2] - p[i - 1][2]));
        }
        float cx = c[0], cz = c[2];
        float longe = (float) Math.sqrt(cx * cx + cz * cz);
        float espiral = Math.max(0f, Math.min(1f, (90f - longe) / 50f))
                * (1f - PorungaEstado.suave(23.423f, 24.128f, t));
        float surto = t > 16.374f && t < 17.774f
                ? (float) Math.sin(Math.PI * (t - 16.374f) / 1.4f) : 0f;
        float junta = PorungaEstado.suave(19.323f, 20.763f, t)
                * (1f - PorungaEstado.suave(23.723f, 24.128f, t));

        BufferBuilder bb = Tesselator.m_85913_().m_85915_();
        float fogStart = RenderSystem.getShaderFogStart();
        RenderSystem.setShaderFogStart(Float.MAX_VALUE);
        RenderSystem.setShaderTexture(0, InvocacaoTexturas.ruido().id());
        try {
            for (int camada = 0; camada < (reduzido ? 2 : 3); camada++) {
                float largura = camada == 0 ? 1.95f : camada == 1 ? 5.4f : 14.0f;
                float forca = camada == 0 ? 1f : camada == 1 ? 0.62f + 0.25f * surto : 0.20f + 0.08f * surto;
                bb.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85818_);
                float[] ant = null;
                // The side vectors are rebuilt inside the layer loop, with the same result for
                // each layer.
                float[][] lado = new float[N][];
                for (int i = 0; i < N; i++) {
                    float[] a0 = p[Math.max(0, i - 1)], b0 = p[Math.min(N - 1, i + 1)];
                    float tx = b0[0] - a0[0], ty = b0[1] - a0[1], tz = b0[2] - a0[2];
                    float vx = p[i][0] - c[0], vy = p[i][1] - c[1], vz = p[i][2] - c[2];
                    float lx = ty * vz - tz * vy, ly = tz * vx - tx * vz, lz = tx * vy - ty * vx;
                    float ll = (float) Math.sqrt(lx * lx + ly * ly + lz * lz);
                    if (ll < 1.0e-5f) {
                        lado[i] = ant != null ? ant : new float[]{1, 0, 0};
                        continue;
                    }
                    lx /= ll;
                    ly /= ll;
                    lz /= ll;
                    if (ant != null && lx * ant[0] + ly * ant[1] + lz * ant[2] < 0) {
                        lx = -lx;
                        ly = -ly;
                        lz = -lz;
                    }
                    lado[i] = ant = new float[]{lx, ly, lz};
                }
                for (int i = 0; i + 1 < N; i++) {
                    // lar with junta = 0 gives about 2.15 times the layer width at the root and
                    // tends to 1 higher up.
                    float w0 = largura * lar(p[i][1] - base[1], t, junta);
                    float w1 = largura * lar(p[i + 1][1] - base[1], t, junta);
                    float a0 = f * forca * pontas(dist[i], dist[N - 1]);
                    float a1 = f * forca * pontas(dist[i + 1], dist[N - 1]);
                    float[] la = lado[i], lb = lado[i + 1];
                    bb.m_252986_(m, p[i][0] - la[0] * w0, p[i][1] - la[1] * w0, p[i][2] - la[2] * w0)
                            .m_85950_(1f, 1f, 1f, a0).m_7421_(0f, dist[i]).m_5752_();
                    bb.m_252986_(m, p[i][0] + la[0] * w0, p[i][1] + la[1] * w0, p[i][2] + la[2] * w0)
                            .m_85950_(1f, 1f, 1f, a0).m_7421_(1f, dist[i]).m_5752_();
                    bb.m_252986_(m, p[i + 1][0] + lb[0] * w1, p[i + 1][1] + lb[1] * w1, p[i + 1][2] + lb[2] * w1)
                            .m_85950_(1f, 1f, 1f, a1).m_7421_(1f, dist[i + 1]).m_5752_();
                    bb.m_252986_(m, p[i + 1][0] - lb[0] * w1, p[i + 1][1] - lb[1] * w1, p[i + 1][2] - lb[2] * w1)
                            .m_85950_(1f, 1f, 1f, a1).m_7421_(0f, dist[i + 1]).m_5752_();
                }
                quadsFx += N - 1;
                BufferBuilder.RenderedBuffer malha = bb.m_231175_();
                RenderSystem.enableBlend();
                RenderSystem.blendFunc(GlStateManager.SourceFactor.ONE.value, GlStateManager.DestFactor.ONE_MINUS_SRC_ALPHA.value);
                RenderSystem.setShader(() -> s);
                AmPalcoGl.u(s, "Tempo", new float[]{t});
                AmPalcoGl.u(s, "Modo", new float[]{camada});
                AmPalcoGl.u(s, "Espiral", new float[]{espiral});
                // Marks this geometry for the antigo path of the shared FEIXE shader.
                AmPalcoGl.u(s, "Antigo", new float[]{1f});
                BufferUploader.m_231202_(malha);
            }
        } finally {
            RenderSystem.setShaderFogStart(fogStart);
            RenderSystem.blendFunc(
                    GlStateManager.SourceFactor.SRC_ALPHA.value,
                    GlStateManager.DestFactor.ONE.value);
        }
    }

    private static float sq(float v) {
        return v * v;
    }

    /**
     * Root bulge that decays with height on a 2.4 scale, made stronger by junta, times a small
     * wobble. With junta = 1 and y = 0 the factor is 2.75 before the wobble.
     */
    private static float lar(float y, float t, float junta) {
        return (1.0f + (1.15f + 0.60f * junta) * (float) Math.exp(-Math.max(0f, y) / 2.4f))
                * (1f + 0.05f * (float) Math.sin(t * 6.3f + y * 0.08f));
    }

    // Fades the ribbon in at the start and out toward the end.
    private static float pontas(float d, float total) {
        // Start ramp over the first 0.45 of arc length and end ramp over the last 8. At d = 0 the
        // start factor is 0.1; at the top (d = total) the end factor is 0.08, so the tip never
        // quite vanishes.
        return Math.min(1f, (d + 0.05f) / 0.5f) * Math.min(1f, (total - d) / 8f + 0.08f);
    }

    /**
     * Sorts the visible bolts into a far batch and a near batch with their own palettes. Bolts
     * that have faded, or that cross in front of the face while it is on screen, are left out.
     * Each batch is created and drawn only when at least one bolt belongs to it.
     */
    private static void raios(Matrix4f m, float[] c, PorungaEstado.Estado e,
                              List<InvocacaoRaios.Raio> raios, boolean reduzido) {
        int n = raios.size();
        if (n == 0) return;
        float t = e.t();

        // Null outside the face window or when the face is behind the camera; in that case no bolt
        // is hidden.
        float[] rosto = rostoNaVista(m, e);

        boolean[] fora = new boolean[n], perto = new boolean[n];
        boolean algumPerto = false, algumLonge = false;
        for (int k = 0; k < n; k++) {
            InvocacaoRaios.Raio r = raios.get(k);
            if (r.forca(t) <= 0.01f) {
                fora[k] = true;
                continue;
            }
            if (rosto != null && naFrenteDoRosto(r, m, rosto)) {
                fora[k] = true;
                continue;
            }
            // Near means some point of the trunk lies within 26 units of the camera; branches do
            // not count.
            perto[k] = distanciaLente(r, c) < 26f;
            if (perto[k]) algumPerto = true;
            else algumLonge = true;
        }
        for (int lote = 0; lote < 2; lote++) {
            if (!(lote == 0 ? algumLonge : algumPerto)) continue;
            InvocacaoFx.LoteRaio R = new InvocacaoFx.LoteRaio(m,
                    lote == 0 ? PALETA_RAIO : PALETA_RAIO_PERTO);
            for (int k = 0; k < n; k++) {
                // The far batch (lote 0) takes bolts with perto false and the near batch takes the
                // rest, so each visible bolt is drawn exactly once.
                if (!fora[k] && perto[k] == (lote == 1)) raio(R, c, raios.get(k), t, reduzido);
            }
            R.desenhar();
        }
    }

    /**
     * Draws one bolt as a wide blurred trunk plus a thin sharp trunk, then the same pair for each
     * branch. Every strip shares the bolt's current strength. Reduced detail narrows the wide
     * trunk from 3.75 to 1.6 and drops the branches.
     */
    private static void raio(InvocacaoFx.LoteRaio R, float[] c, InvocacaoRaios.Raio r, float t, boolean reduzido) {
        float f = r.forca(t);
        if (f <= 0.01f) return;
        float[][] tr = r.tronco();
        DoubleUnaryOperator forca = u -> f;

        // The wide pass follows a Gaussian-smoothed copy of the trunk (sigma 3, every second
        // point), which softens the jagged path.
        R.fita(suavizar(tr, 3.0, 2), c, reduzido ? 1.6f : 3.75f, PorungaFx::larguraTronco, forca, 0f, 0f, reduzido
                ? 0.30f : 0.39f, 0.10f, 6f);

        // The thin pass follows one Chaikin round of the raw trunk, so it keeps the jagged shape
        // with slightly rounded corners.
        R.fita(chaikin(tr), c, 0.60f, PorungaFx::larguraTronco, forca, 0.29f, 0.95f, 0f, 0.035f, 7f);
        if (reduzido) return;
        for (float[][] g : r.galhos()) {
            // Branches are smoothed more lightly (sigma 1.5, every point), and their thin pass is
            // 10% dimmer.
            R.fita(suavizar(g, 1.5, 1), c, 0.9f, PorungaFx::larguraGalho, forca, 0f, 0f, 0.3f, 0.1f, 6f);
            R.fita(chaikin(g), c, 0.27f, PorungaFx::larguraGalho, u -> f * 0.9f, 0.32f, 0.95f,
                    0f, 0.035f, 7f);
        }
    }

    /**
     * Takes the smallest squared distance over the trunk points and the square root only once at
     * the end; an empty trunk would give the square root of Float.MAX_VALUE.
     */
    private static float distanciaLente(InvocacaoRaios.Raio r, float[] c) {
        float d = Float.MAX_VALUE;
        for (float[] p : r.tronco()) {
            d = Math.min(d, sq(p[0] - c[0]) + sq(p[1] - c[1]) + sq(p[2] - c[2]));
        }
        return (float) Math.sqrt(d);
    }

    /**
     * Returns the eye midpoint in view space as {x, y, depth}, or null when the face should not
     * hide anything. That happens once e.adeus() is true, when the eyes are unknown, outside t
     * 38.3 to 44.886, or when the point is 0.5 or less in front of the camera.
     */
    private static float[] rostoNaVista(Matrix4f m, PorungaEstado.Estado e) {
        float t = e.t();

        if (e.adeus() || !PorungaCorpo.olhosVistos) return null;
        if (t < 38.3f || t > 44.886f) return null;
        float[] o0 = PorungaCorpo.OLHOS[0], o1 = PorungaCorpo.OLHOS[1];
        Vector3f p = new Vector3f((o0[0] + o1[0]) / 2f, (o0[1] + o1[1]) / 2f, (o0[2] + o1[2]) / 2f);
        m.transformPosition(p);
        // The view looks down negative z, so -p.z is the distance in front of the camera.
        return -p.z > 0.5f ? new float[]{p.x, p.y, -p.z} : null;
    }

    /**
     * True if any point of the trunk or any branch lies between the camera and the face and inside
     * a view cone, in which case the whole bolt is hidden.
     */
    private static boolean naFrenteDoRosto(InvocacaoRaios.Raio r, Matrix4f m, float[] rosto) {
        Vector3f q = new Vector3f();
        // Points must be at least 1.5 closer than the face. Example: face depth 20 gives a limit
        // of 18.5.
        float limite = rosto[2] - 1.5f;
        // Copies the branch list so that adding the trunk does not change the list the bolt
        // returns.
        List<float[][]> trilhas = new ArrayList<>(r.galhos());
        trilhas.add(r.tronco());
        for (float[][] trilha : trilhas) {
            for (float[] p : trilha) {
                q.set(p[0], p[1], p[2]);
                m.transformPosition(q);
                float d = -q.z;
                // The cone test keeps |x| and |y| below 0.85 times the depth: at depth 10 a point
                // with x = 5 counts, one with x = 9 does not.
                if (d > 0.3f && d < limite && Math.abs(q.x) < d * 0.85f && Math.abs(q.y) < d * 0.85f) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Width profile along a trunk from 0 to 1. A smoothstep rise over the first 3%, a smoothstep
     * fall over the last 7%, and a linear taper down to 0.45. At u = 0.5 the result is 0.725; at u
     * = 0.01 the rise gives about 0.26.
     */
    private static double larguraTronco(double u) {
        double inicio = Math.min(1, u / 0.03);
        double fim = Math.min(1, (1 - u) / 0.07);
        return (1 - 0.55 * u) * inicio * inicio * (3 - 2 * inicio) * fim * fim * (3 - 2 * fim);
    }

    /**
     * Branch profile: a power taper from 1 toward 0.4 with a smoothstep fall over the last 18%. At
     * u = 0.9 this gives about 0.39 × 0.58 ≈ 0.23.
     */
    private static double larguraGalho(double u) {
        double fim = Math.min(1, (1 - u) / 0.18);
        return Math.pow(1 - 0.6 * u, 1.2) * fim * fim * (3 - 2 * fim);
    }

    // One pass of Chaikin corner cutting, keeping both endpoints.
    private static float[][] chaikin(float[][] p) {
        int n = p.length;
        // Two-point paths are returned as they are, as the same array.
        if (n < 3) return p;
        // Every inner segment gives two points and the first and last give one each, so with the
        // kept endpoints the total is 2(n - 1). Example: 4 points become 6.
        float[][] o = new float[2 * (n - 1)][];
        o[0] = p[0];
        int k = 1;
        for (int i = 0; i + 1 < n; i++) {
            float[] a = p[i], b = p[i + 1];
            if (i > 0) {
                o[k++] = new float[]{0.75f * a[0] + 0.25f * b[0], 0.75f * a[1] + 0.25f * b[1],
                        0.75f * a[2] + 0.25f * b[2]};
            }

            // The cut near the final point is skipped, so that segment ends directly at the kept
            // endpoint.
            if (i + 1 < n - 1) {
                o[k++] = new float[]{0.25f * a[0] + 0.75f * b[0], 0.25f * a[1] + 0.75f * b[1],
                        0.25f * a[2] + 0.75f * b[2]};
            }
        }

        o[k++] = p[n - 1];
        return k == o.length ? o : Arrays.copyOf(o, k);
    }

    // Gaussian smoothing sampled every passo points; the endpoints stay fixed.
    private static float[][] suavizar(float[][] p, double sigma, int passo) {
        // raio is the kernel half-width in samples: sigma 3 gives ceil(7.5) = 8 and sigma 1.5
        // gives 4.
        int n = p.length, raio = (int) Math.ceil(sigma * 2.5);
        int m = (n - 1) / passo + 1;
        // One slot per sampled index, plus one when the last index is not on the step. n = 10 with
        // passo 2 samples 0, 2, 4, 6, 8 and then appends point 9, giving 6 points; n = 9 gives 5.
        float[][] o = new float[m + ((n - 1) % passo != 0 ? 1 : 0)][];
        int k = 0;
        for (int i = 0; i < n; i += passo) o[k++] = media(p, i, sigma, raio);
        if (k < o.length) o[k++] = p[n - 1].clone();
        // Both ends are overwritten with copies of the raw endpoints, so the smoothed path still
        // meets the bolt's real start and end.
        o[0] = p[0].clone();
        o[k - 1] = p[n - 1].clone();
        return o;
    }

    private static float[] media(float[][] p, int i, double sigma, int raio) {
        int n = p.length;
        double sx = 0, sy = 0, sz = 0, sw = 0;
        // The window is cut to the same size on both sides near the ends, so the average stays
        // centred: at i = 0 the result is p[0] itself.
        int r = Math.min(raio, Math.min(i, n - 1 - i));
        for (int j = -r; j <= r; j++) {
            // Gaussian weight exp(-j² / 2σ²). The sum is divided by the total weight, so the
            // clipped windows at the ends still average correctly.
            double w = Math.exp(-0.5 * j * j / (sigma * sigma));
            float[] q = p[i + j];
            sx += q[0] * w;
            sy += q[1] * w;
            sz += q[2] * w;
            sw += w;
        }
        return new float[]{(float) (sx / sw), (float) (sy / sw), (float) (sz / sw)};
    }

    /**
     * Collects every camera-facing glow for the frame in one batch drawn with the SPRITE shader
     * and the atlas texture. Each source is gated by its own state and time window, and the whole
     * pass is skipped if the shader is missing.
     */
    private static void sprites(Matrix4f m, float[] c, PorungaEstado.Estado e, boolean reduzido, float presenca) {
        ShaderInstance s = InvocacaoShaders.SPRITE;
        if (s == null) return;
        float t = e.t();
        BufferBuilder bb = Tesselator.m_85913_().m_85915_();
        bb.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85818_);
        int n = 0;

        // Distance from the camera to a point 2 above the centre, used to dim several glows when
        // the camera is close to the altar.
        float dxl = c[0], dyl = c[1] - 2f, dzl = c[2];
        float distAltar = (float) Math.sqrt(dxl * dxl + dyl * dyl + dzl * dzl);

        if (!antigo) {
            n += esferasBrilho(bb, m, c, e);
        }
        float nv = e.nevoa();
        if (nv > 0.02f) {
            float pul = 0.92f + 0.08f * (float) Math.sin(t * 2.7f);
            // 0.35 at a distance of 6 or less, 0.5 at 14, and 1 from 22 on.
            float pertoLente = Math.max(0.35f, Math.min(1f, (distAltar - 6f) / 16f));
            n += sprite(bb, m, 0, 3.0f, 0, 17.0f * pul, 0f, 5, JADE[0], JADE[1], JADE[2],
                    0.70f * nv * pertoLente);
            n += sprite(bb, m, 0, 2.2f, 0, 7.5f * pul, 0f, 5, JADE_CLARO[0], JADE_CLARO[1], JADE_CLARO[2],
                    0.90f * nv * pertoLente);
            n += sprite(bb, m, 0, 0.9f, 0, 8.5f * pul, 0f, 5, AMBAR[0], AMBAR[1], AMBAR[2],
                    0.38f * nv * pertoLente);
            n += sprite(bb, m, 0, 6.0f, 0, 9.0f * pul, 0f, 5, JADE_CLARO[0], JADE_CLARO[1], JADE_CLARO[2],
                    0.35f * nv * pertoLente);
        }

        // The altar glow shows only before t 12.65 and outside antigo and e.adeus(). It fades in
        // with camera distance through suave over 14 to 40, so it vanishes when the camera is
        // close.
        if (!antigo && !e.adeus() && t < 12.650001f) {
            float longe = PorungaEstado.suave(6.0f + 8.0f, 12.0f + 28.0f, distAltar);
            float pul = e.pulso();
            float carga = PorungaEstado.carga(t);
            float aperta = PorungaEstado.contrai(t);
            // The glow strength k and the size tam both grow with charge and pulse and shrink
            // while contracting, by 50% and 45% at full contraction.
            float k = longe * (0.10f + 0.12f * Math.min(1f, PorungaEstado.bolas(t))
                    + 0.32f * Math.min(1f, pul) + 0.25f * carga) * (1f - 0.50f * aperta);
            float tam = (6.0f + 5.0f * carga + 4.0f * Math.min(1f, pul)) * (1f - 0.45f * aperta);
            n += sprite(bb, m, 0, 2.6f, 0, tam * 3.2f, 0f, 5, JADE[0], JADE[1], JADE[2], 0.60f * k);
            n += sprite(bb, m, 0, 1.4f, 0, tam, 0f, 5, AMBAR_CLARO[0], 0.95f, 0.72f, 0.55f * k * (1f - 0.6f * carga));
            n += sprite(bb, m, 0, 1.4f, 0, tam * 0.8f, 0f, 5, JADE_CLARO[0], JADE_CLARO[1], JADE_CLARO[2], 0.60f * k * carga);

            // The contraction core uses atlas cell 7 and spins with t; pl dims it when the camera
            // is within 14 of the altar.
            if (aperta > 0.01f) {
                float pl = Math.max(0.4f, Math.min(1f, (distAltar - 4f) / 10f));
                n += sprite(bb, m, 0, BALL_Y + 0.10f, 0, 2.2f + 1.6f * aperta, t * 2.0f, 7, MENTA[0], MENTA[1],
                        MENTA[2], 0.85f * aperta * pl);
                n += sprite(bb, m, 0, BALL_Y + 0.10f, 0, 4.0f, 0f, 5, JADE_CLARO[0], JADE_CLARO[1], JADE_CLARO[2], 0.60f
                        * aperta * pl);
            }
        }

        if (!antigo && !e.adeus()) {
            float imp = PorungaEstado.impacto(t);
            if (imp > 0.01f) {
                float pl = Math.max(0.35f, Math.min(1f, (distAltar - 5f) / 14f));
                n += sprite(bb, m, 0, 2.2f, 0, 26f + 10f * (1f - imp), 0f, 5, JADE[0], JADE[1], JADE[2], 0.32f * imp
                        * pl);
                n += sprite(bb, m, 0, 1.8f, 0, 8f + 6f * (1f - imp), 0f, 5, JADE_CLARO[0], JADE_CLARO[1], JADE_CLARO[2],
                        0.35f * imp * pl);
                n += sprite(bb, m, 0, 1.8f, 0, 9f + 7f * (1f - imp), t * 0.7f, 7, JADE_CLARO[0], JADE_CLARO[1],
                        JADE_CLARO[2], 0.40f * imp * pl);
            }
        }

        // The tip glow shows only while the form value is strictly between 0 and 1, and it fades
        // through suave over 0.9 to 1.0.
        if (!e.adeus() && e.forma() > 0 && e.forma() < 1 && PorungaCorpo.pontaVista) {
            float[] p = PorungaCorpo.PONTA;
            float k = 1f - PorungaEstado.suave(0.9f, 1.0f, e.forma());
            n += sprite(bb, m, p[0], p[1], p[2], 13.0f, 0f, 5, JADE[0], JADE[1], JADE[2], 0.50f * k);
            n += sprite(bb, m, p[0], p[1], p[2], 5.5f, t * 0.6f, 7, JADE_CLARO[0], JADE_CLARO[1], JADE_CLARO[2], 0.75f
                    * k);
        }

        float uc = (t - 23.723f) / 0.75500107f;
        if (!e.adeus() && uc > 0f && uc < 1f && PorungaCorpo.olhosVistos) {
            float[] o = PorungaCorpo.OLHOS[0], o1 = PorungaCorpo.OLHOS[1];
            // The flash above the head rises and falls as a sine over the first 0.625 of the
            // window and stays 0 after that. At uc = 0.3125, k = sin(π / 2) × 0.6875 = 0.6875.
            float k = (float) Math.sin(Math.PI * Math.min(1f, uc * 1.6f)) * (1f - uc);
            float hx = (o[0] + o1[0]) / 2f, hy = (o[1] + o1[1]) / 2f + 2.5f, hz = (o[2] + o1[2]) / 2f;
            n += sprite(bb, m, hx, hy, hz, 16f, 0f, 5, JADE_CLARO[0], JADE_CLARO[1], JADE_CLARO[2], 0.75f * k);
            n += sprite(bb, m, hx, hy, hz, 7f, t * 0.8f, 7, MENTA[0], MENTA[1], MENTA[2], 0.85f * k);
        }

        // A flare rides the beam top using the same ease as feixe's topo. It holds full strength
        // for 0.6 after 12.35 and then fades over a further 0.15.
        float us2 = (t - 12.35f) / 0.6f;
        if (!e.adeus() && us2 > 0 && us2 < 1.25f) {
            float sb = Math.min(1f, us2);
            float yy = 1.6625f + 148f * (1f - (1f - sb) * (1f - sb) * (1f - sb));
            // Full until us2 = 1, then linear to 0 at 1.25; at 1.125, k = 0.5.
            float k = us2 < 1f ? 1f : 1f - (us2 - 1f) / 0.25f;
            float g = antigo ? 1f : 1.3f;

            n += sprite(bb, m, 0, yy, 0, 14f * g, 0f, 5, JADE_CLARO[0], JADE_CLARO[1],
                    JADE_CLARO[2], 0.80f * k);
            n += sprite(bb, m, 0, yy, 0, 6f * g, t * 1.4f, 7, MENTA[0], MENTA[1], MENTA[2], 0.85f * k);
        }
        float u = (t - 12.35f) / 1.3f;
        if (!e.adeus() && u >= 0 && u < 1) {
            // A wide flat band at height 2 whose width grows from half to full over 1.3 and whose
            // alpha falls quadratically. At u = 0 it is 32 wide outside antigo.
            n += faixa(bb, m, 0, 2f, 0, (antigo ? 50f : 64f) * (0.5f + 0.5f * u), antigo ? 1.2f : 1.6f, 5,
                    JADE_CLARO[0], JADE_CLARO[1], JADE_CLARO[2], (antigo ? 0.80f : 0.38f) * (1f - u) * (1f - u));
        }

        // Expanding flash at the eye midpoint for 1.0 after 41.584, growing from 14 to 36 in size.
        float ur = (t - 41.584f) / 1.0f;
        if (!e.adeus() && ur >= 0 && ur < 1 && PorungaCorpo.olhosVistos) {
            float[] o = PorungaCorpo.OLHOS[0], o1 = PorungaCorpo.OLHOS[1];
            n += sprite(bb, m, (o[0] + o1[0]) / 2f, (o[1] + o1[1]) / 2f, (o[2] + o1[2]) / 2f, 14f + 22f * ur, 0f,
                    5, JADE_CLARO[0], JADE_CLARO[1], JADE_CLARO[2], 0.70f * (1f - ur) * (1f - ur));
        }
        BufferBuilder.RenderedBuffer malha = bb.m_231175_();
        // With no sprite emitted, the finished mesh is handed back without binding the texture or
        // shader.
        if (n == 0) {
            malha.m_231200_();
            return;
        }
        quadsFx += n;
        RenderSystem.setShaderTexture(0, InvocacaoTexturas.atlas().id());
        AmPalcoGl.aditivo(s);
        RenderSystem.setShader(() -> s);
        AmPalcoGl.u(s, "Modo", new float[]{0f});
        BufferUploader.m_231202_(malha);
    }

    /**
     * Emits one square, optionally rotated, that faces the camera, and returns 1, or 0 when the
     * alpha is 0.004 or lower so the caller's count matches the quads written.
     */
    private static int sprite(BufferBuilder bb, Matrix4f m, float x, float y, float z, float tam, float ang,
                              int cel, float r, float g, float b, float a) {
        if (a <= 0.004f) return 0;
        Vector3f p = new Vector3f(x, y, z);
        // Only the centre goes through m; the corners are then offset along view x and y and
        // written without a matrix, which keeps the square facing the camera.
        m.transformPosition(p);
        float[] uv = InvocacaoTexturas.celula(cel);
        // Corner offsets of half the size rotated by ang. With ang = 0 and tam = 2, the corners
        // are (±1, ±1) around the centre.
        float cs = (float) Math.cos(ang) * tam / 2f;
        float sn = (float) Math.sin(ang) * tam / 2f;
        bb.m_5483_(p.x - cs + sn, p.y - sn - cs, p.z).m_85950_(r, g, b, a).m_7421_(uv[0], uv[3]).m_5752_();
        bb.m_5483_(p.x + cs + sn, p.y + sn - cs, p.z).m_85950_(r, g, b, a).m_7421_(uv[2], uv[3]).m_5752_();
        bb.m_5483_(p.x + cs - sn, p.y + sn + cs, p.z).m_85950_(r, g, b, a).m_7421_(uv[2], uv[1]).m_5752_();
        bb.m_5483_(p.x - cs - sn, p.y - sn + cs, p.z).m_85950_(r, g, b, a).m_7421_(uv[0], uv[1]).m_5752_();
        return 1;
    }

    /**
     * Like sprite but unrotated, with separate width and height, for wide horizontal bands in view
     * space.
     */
    private static int faixa(BufferBuilder bb, Matrix4f m, float x, float y, float z, float largura,
                             float altura, int cel, float r, float g, float b, float a) {
        if (a <= 0.004f) return 0;
        Vector3f p = new Vector3f(x, y, z);
        m.transformPosition(p);
        float[] uv = InvocacaoTexturas.celula(cel);
        float w = largura / 2f, h = altura / 2f;
        bb.m_5483_(p.x - w, p.y - h, p.z).m_85950_(r, g, b, a).m_7421_(uv[0], uv[3]).m_5752_();
        bb.m_5483_(p.x + w, p.y - h, p.z).m_85950_(r, g, b, a).m_7421_(uv[2], uv[3]).m_5752_();
        bb.m_5483_(p.x + w, p.y + h, p.z).m_85950_(r, g, b, a).m_7421_(uv[2], uv[1]).m_5752_();
        bb.m_5483_(p.x - w, p.y + h, p.z).m_85950_(r, g, b, a).m_7421_(uv[0], uv[1]).m_5752_();
        return 1;
    }

    /**
     * Billboard disc facing the camera, built as 18 quads whose first two vertices are both the
     * centre, so each renders as a triangle. The alpha blends from aMeio at the centre to aBorda
     * at the rim. It is skipped when the camera is at the centre or aMeio is 0.003 or lower.
     */
    private static void disco(Lote L, float[] p, float[] c, float raio, float[] cor, float aMeio, float aBorda) {
        float vx = p[0] - c[0], vy = p[1] - c[1], vz = p[2] - c[2];
        float vl = (float) Math.sqrt(vx * vx + vy * vy + vz * vz);
        if (vl < 0.0001f || aMeio <= 0.003f) return;
        vx /= vl;
        vy /= vl;
        vz /= vl;

        float ux = 0, uy = 1, uz = 0;
        // The up reference switches to x when the view is within about 18° of vertical, so the
        // cross product below keeps a usable length.
        if (Math.abs(vy) > 0.95f) {
            ux = 1;
            uy = 0;
        }

        // r and s span the plane perpendicular to the view direction; s is the cross product of
        // the view with r.
        float rx = uy * vz - uz * vy, ry = uz * vx - ux * vz, rz = ux * vy - uy * vx;
        float rl = (float) Math.sqrt(rx * rx + ry * ry + rz * rz);
        rx /= rl;
        ry /= rl;
        rz /= rl;
        float sx = vy * rz - vz * ry, sy = vz * rx - vx * rz, sz = vx * ry - vy * rx;
        int seg = 18;
        for (int i = 0; i < seg; i++) {
            double a0 = Math.PI * 2 * i / seg, a1 = Math.PI * 2 * (i + 1) / seg;
            float c0 = (float) Math.cos(a0) * raio, s0 = (float) Math.sin(a0) * raio;
            float c1 = (float) Math.cos(a1) * raio, s1 = (float) Math.sin(a1) * raio;
            L.vertex(p[0], p[1], p[2], cor[0], cor[1], cor[2], aMeio);
            L.vertex(p[0], p[1], p[2], cor[0], cor[1], cor[2], aMeio);
            L.vertex(p[0] + rx * c1 + sx * s1, p[1] + ry * c1 + sy * s1, p[2] + rz * c1 + sz * s1,
                    cor[0], cor[1], cor[2], aBorda);
            L.vertex(p[0] + rx * c0 + sx * s0, p[1] + ry * c0 + sy * s0, p[2] + rz * c0 + sz * s0,
                    cor[0], cor[1], cor[2], aBorda);
        }
    }

    /**
     * Camera-facing ring built like disco's plane. Each segment has two quads, one from the inner
     * edge (alpha 0) to the centre line (alpha a) and one from the centre line to the outer edge
     * (alpha 0), which makes a soft band of the given width.
     */
    private static void anelTela(Lote L, float[] p, float[] c, float raio, float largura,
                                 float[] cor, float a, int seg) {
        float vx = p[0] - c[0], vy = p[1] - c[1], vz = p[2] - c[2];
        float vl = (float) Math.sqrt(vx * vx + vy * vy + vz * vz);
        if (vl < 0.0001f || a <= 0.003f) return;
        vx /= vl;
        vy /= vl;
        vz /= vl;
        float ux = 0, uy = 1, uz = 0;
        if (Math.abs(vy) > 0.95f) {
            ux = 1;
            uy = 0;
        }
        float rx = uy * vz - uz * vy, ry = uz * vx - ux * vz, rz = ux * vy - uy * vx;
        float rl = (float) Math.sqrt(rx * rx + ry * ry + rz * rz);
        rx /= rl;
        ry /= rl;
        rz /= rl;
        float sx = vy * rz - vz * ry, sy = vz * rx - vx * rz, sz = vx * ry - vy * rx;
        // The inner edge is clamped at 0, so a band wider than twice the radius turns into a soft
        // disc instead of folding over the centre.
        float r0 = Math.max(0f, raio - largura / 2f), r1 = raio + largura / 2f;
        for (int i = 0; i < seg; i++) {
            double a0 = Math.PI * 2 * i / seg, a1 = Math.PI * 2 * (i + 1) / seg;
            float ca = (float) Math.cos(a0), sa = (float) Math.sin(a0);
            float cb = (float) Math.cos(a1), sb = (float) Math.sin(a1);

            float[] i0 = {p[0] + (rx * ca + sx * sa) * r0, p[1] + (ry * ca + sy * sa) * r0,
                    p[2] + (rz * ca + sz * sa) * r0};
            float[] i1 = {p[0] + (rx * cb + sx * sb) * r0, p[1] + (ry * cb + sy * sb) * r0,
                    p[2] + (rz * cb + sz * sb) * r0};
            float[] m0 = {p[0] + (rx * ca + sx * sa) * raio, p[1] + (ry * ca + sy * sa) * raio,
                    p[2] + (rz * ca + sz * sa) * raio};
            float[] m1 = {p[0] + (rx * cb + sx * sb) * raio, p[1] + (ry * cb + sy * sb) * raio,
                    p[2] + (rz * cb + sz * sb) * raio};
            float[] o0 = {p[0] + (rx * ca + sx * sa) * r1, p[1] + (ry * ca + sy * sa) * r1,
                    p[2] + (rz * ca + sz * sa) * r1};
            float[] o1 = {p[0] + (rx * cb + sx * sb) * r1, p[1] + (ry * cb + sy * sb) * r1,
                    p[2] + (rz * cb + sz * sb) * r1};

            L.vertex(i0[0], i0[1], i0[2], cor[0], cor[1], cor[2], 0f);
            L.vertex(i1[0], i1[1], i1[2], cor[0], cor[1], cor[2], 0f);
            L.vertex(m1[0], m1[1], m1[2], cor[0], cor[1], cor[2], a);
            L.vertex(m0[0], m0[1], m0[2], cor[0], cor[1], cor[2], a);

            L.vertex(m0[0], m0[1], m0[2], cor[0], cor[1], cor[2], a);
            L.vertex(m1[0], m1[1], m1[2], cor[0], cor[1], cor[2], a);
            L.vertex(o1[0], o1[1], o1[2], cor[0], cor[1], cor[2], 0f);
            L.vertex(o0[0], o0[1], o0[2], cor[0], cor[1], cor[2], 0f);
        }
    }

    /**
     * Soft ribbon segment from p to q that turns its width toward the camera at the midpoint. The
     * centre line carries a0 and a1 and both outer edges are transparent, half-width w0 at p and
     * w1 at q. It is skipped when the segment points straight at the camera.
     */
    private static void fita(Lote L, float[] p, float[] q, float[] c, float w0, float w1,
                             float[] cor, float a0, float a1) {
        float tx = q[0] - p[0], ty = q[1] - p[1], tz = q[2] - p[2];
        float mx = (p[0] + q[0]) * 0.5f - c[0], my = (p[1] + q[1]) * 0.5f - c[1], mz = (p[2] + q[2]) * 0.5f
                - c[2];
        float lx = ty * mz - tz * my, ly = tz * mx - tx * mz, lz = tx * my - ty * mx;
        float ll = (float) Math.sqrt(lx * lx + ly * ly + lz * lz);
        if (ll < 1.0e-5f) return;
        lx /= ll;
        ly /= ll;
        lz /= ll;
        L.vertex(p[0] - lx * w0, p[1] - ly * w0, p[2] - lz * w0, cor[0], cor[1], cor[2], 0f);
        L.vertex(q[0] - lx * w1, q[1] - ly * w1, q[2] - lz * w1, cor[0], cor[1], cor[2], 0f);
        L.vertex(q[0], q[1], q[2], cor[0], cor[1], cor[2], a1);
        L.vertex(p[0], p[1], p[2], cor[0], cor[1], cor[2], a0);
        L.vertex(p[0], p[1], p[2], cor[0], cor[1], cor[2], a0);
        L.vertex(q[0], q[1], q[2], cor[0], cor[1], cor[2], a1);
        L.vertex(q[0] + lx * w1, q[1] + ly * w1, q[2] + lz * w1, cor[0], cor[1], cor[2], 0f);
        L.vertex(p[0] + lx * w0, p[1] + ly * w0, p[2] + lz * w0, cor[0], cor[1], cor[2], 0f);
    }

    /**
     * Flat disc in the horizontal plane at height y, 28 triangles (each a quad with a doubled
     * centre vertex) fading from aMeio to aBorda. Unlike disco it ignores the camera.
     */
    private static void horizontal(Lote L, float x, float y, float z, float raio, float[] cor, float aMeio, float aBorda) {
        int seg = 28;
        for (int i = 0; i < seg; i++) {
            double a0 = Math.PI * 2 * i / seg, a1 = Math.PI * 2 * (i + 1) / seg;
            L.vertex(x, y, z, cor[0], cor[1], cor[2], aMeio);
            L.vertex(x, y, z, cor[0], cor[1], cor[2], aMeio);
            L.vertex(x + (float) Math.cos(a1) * raio, y, z + (float) Math.sin(a1) * raio,
                    cor[0], cor[1], cor[2], aBorda);
            L.vertex(x + (float) Math.cos(a0) * raio, y, z + (float) Math.sin(a0) * raio,
                    cor[0], cor[1], cor[2], aBorda);
        }
    }

    /**
     * Flat ring in the horizontal plane with the same soft double-quad profile as anelTela. seg
     * sets the smoothness, and 56 to 144 segments are used by the callers. Nothing is drawn when a
     * is 0.003 or lower.
     */
    private static void anel(Lote L, float x, float y, float z, float raio, float largura,
                             float[] cor, float a, int seg) {
        if (a <= 0.003f) return;
        for (int i = 0; i < seg; i++) {
            double a0 = Math.PI * 2 * i / seg, a1 = Math.PI * 2 * (i + 1) / seg;
            // The inner radius is clamped at 0, so a ring of radius 1 and width 3 spans 0 to 2.5
            // without crossing the centre.
            float r0 = Math.max(0, raio - largura / 2f), r1 = raio + largura / 2f;
            L.vertex(x + (float) Math.cos(a0) * r0, y, z + (float) Math.sin(a0) * r0, cor[0], cor[1], cor[2], 0f);
            L.vertex(x + (float) Math.cos(a1) * r0, y, z + (float) Math.sin(a1) * r0, cor[0], cor[1], cor[2], 0f);
            L.vertex(x + (float) Math.cos(a1) * raio, y, z + (float) Math.sin(a1) * raio, cor[0], cor[1], cor[2], a);
            L.vertex(x + (float) Math.cos(a0) * raio, y, z + (float) Math.sin(a0) * raio, cor[0], cor[1], cor[2], a);
            L.vertex(x + (float) Math.cos(a0) * raio, y, z + (float) Math.sin(a0) * raio, cor[0], cor[1], cor[2], a);
            L.vertex(x + (float) Math.cos(a1) * raio, y, z + (float) Math.sin(a1) * raio, cor[0], cor[1], cor[2], a);
            L.vertex(x + (float) Math.cos(a1) * r1, y, z + (float) Math.sin(a1) * r1, cor[0], cor[1], cor[2], 0f);
            L.vertex(x + (float) Math.cos(a0) * r1, y, z + (float) Math.sin(a0) * r1, cor[0], cor[1], cor[2], 0f);
        }
    }
}

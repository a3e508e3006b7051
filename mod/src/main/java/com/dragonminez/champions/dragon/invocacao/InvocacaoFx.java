/*
 * Builds and draws, once per frame, the summoning scene's additive effects over the rendered
 * world: a shader-driven pillar and mist, ground flashes and rings, the seven spheres, lightning,
 * streaks, eyes and screen-aligned sprites. The entry point desenhar clears the model-view stack
 * and builds one matrix m that maps scene coordinates (origin at the summon centre) to view space,
 * plus the camera position c in those same coordinates, and hands both to every effect. Flat
 * geometry is batched into one Lote. Lightning ribbons go into a LoteRaio for the RAIO shader,
 * unless the static raioAntigo flag selects the layered strips drawn through Lote. Every draw adds
 * to the shared counter quadsFx, which desenhar zeroes at the start, and GL state it changes is
 * restored in a finally block.
 */
package com.dragonminez.champions.dragon.invocacao;

import com.dragonminez.champions.client.ChampionsBlend;
import com.dragonminez.champions.colheita.cliente.AmPalcoGl;
import com.dragonminez.champions.dragon.DragonSummonScene;
import com.dragonminez.champions.dragon.ShenlongRenderer;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.Arrays;
import java.util.List;
import java.util.function.DoubleUnaryOperator;

import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.lwjgl.opengl.GL11;

/** Desenha os efeitos da cena de invocação: esferas, clarão, raios, pilar, névoa e sprites. */
public final class InvocacaoFx {

    /**
     * RGB triples in 0..1 shared by every effect; they are passed by reference into vertex calls,
     * so nothing here writes into them.
     */
    private static final float[] OURO = {1f, 0.8f, 0.35f};
    private static final float[] BRANCO = {1f, 0.97f, 0.86f};
    private static final float[] LARANJA = {1f, 0.5f, 0.1f};
    private static final float[] AMARELO = {1f, 0.9f, 0.35f};

    /** Paleta padrão do raio: miolo, borda e brilho. */
    public static final float[][] PALETA_SHENLONG =
            {{1f, 0.97f, 0.86f}, {1f, 0.9f, 0.35f}, {1f, 0.5f, 0.1f}};

    /** Usa o raio antigo (faixas em camadas) em vez da fita com shader. */
    public static volatile boolean raioAntigo = false;

    static final float PONTA = 8.5f;

    /** Quads de efeito enviados no último quadro. */
    static int quadsFx;

    /**
     * Only static members; no instances.
     */
    private InvocacaoFx() {}

    /** Lote de quads mundiais (QUADS, POSITION_COLOR, blend aditivo ao desenhar). */
    private static final class Lote implements DragonSummonScene.Sink {
        /**
         * Taken from the shared Tesselator and begun in the constructor; because every batch here
         * uses that same builder, one batch must be ended before another is begun.
         */
        final BufferBuilder bb;
        /**
         * Applied to every vertex, so callers pass scene-centred coordinates, not camera-relative
         * ones.
         */
        final Matrix4f m;
        /**
         * Vertex count; desenhar turns it into quads by dividing by 4.
         */
        int n;

        /**
         * Starts a QUADS build at once, so vertices can be appended straight away.
         */
        Lote(Matrix4f m) {
            this.m = m;
            this.bb = Tesselator.m_85913_().m_85915_();
            this.bb.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85815_);
        }

        @Override
        public void vertex(float x, float y, float z, float r, float g, float b, float a) {
            // Alpha is clamped to 0..1 because callers pass raw products such as 0.9f * k; a
            // computed 1.3 is written as 1 and a negative value as 0. Colour channels are not
            // clamped.
            bb.m_252986_(m, x, y, z).m_85950_(r, g, b, Math.max(0f, Math.min(1f, a))).m_5752_();
            n++;
        }

        /**
         * p0 and p1 get alpha a0 and p2 and p3 get a1, so alpha fades from the first edge to the
         * opposite one; passing the same point as p2 and p3 collapses the quad into a triangle.
         */
        void quad(float[] p0, float[] p1, float[] p2, float[] p3,
                  float[] c, float a0, float a1) {
            vertex(p0[0], p0[1], p0[2], c[0], c[1], c[2], a0);
            vertex(p1[0], p1[1], p1[2], c[0], c[1], c[2], a0);
            vertex(p2[0], p2[1], p2[2], c[0], c[1], c[2], a1);
            vertex(p3[0], p3[1], p3[2], c[0], c[1], c[2], a1);
        }

        void desenhar() {
            // The build is ended even when empty, which frees the shared builder for the next
            // batch; an empty result is released instead of drawn.
            BufferBuilder.RenderedBuffer malha = bb.m_231175_();
            if (n == 0) {
                malha.m_231200_();
                return;
            }
            // Four vertices per quad, e.g. one 18-wedge disco adds 72 vertices and so 18 quads.
            quadsFx += n / 4;
            // Position-colour shader with the additive blend the class doc mentions; the finally
            // block in desenhar puts the default blend back.
            RenderSystem.setShader(GameRenderer::m_172811_);
            RenderSystem.blendFunc(770, 1);
            BufferUploader.m_231202_(malha);
        }
    }

    /** Fitas do raio com paleta tripla miolo/borda/brilho, desenhadas de uma vez pelo shader RAIO. */
    public static final class LoteRaio {
        /**
         * Same shared-builder rule as Lote: ended in desenhar before any other batch begins.
         */
        final BufferBuilder bb;
        final Matrix4f m;
        /**
         * Vertex count; quads are n / 4.
         */
        int n;
        /** Cores de miolo, borda e brilho. */
        final float[][] paleta;

        /**
         * Default palette for callers in this package.
         */
        LoteRaio(Matrix4f m) { this(m, PALETA_SHENLONG); }

        /**
         * paleta must hold three RGB triples (miolo, borda, brilho); they are read only in
         * desenhar, as shader uniforms, and the array is kept by reference.
         */
        public LoteRaio(Matrix4f m, float[][] paleta) {
            this.m = m;
            this.paleta = paleta;
            this.bb = Tesselator.m_85913_().m_85915_();
            // Format with position, colour and a UV pair, matching the colour and UV calls in v.
            this.bb.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85818_);
        }

        /** A cor leva a força e os pesos do shader; o UV leva a posição na fita e o lado. */
        private void v(float x, float y, float z, float f,
                       float kc, float ky, float kg, float u, float lado) {
            // Red carries the strength f and green, blue and alpha carry the three weights kc, ky
            // and kg, all clamped to 0..1; U is the position along the ribbon (0 to 1) and V is 0
            // or 1 for the two edges.
            bb.m_252986_(m, x, y, z).m_85950_(c01(f), c01(kc), c01(ky), c01(kg))
                    .m_7421_(u, lado).m_5752_();
            n++;
        }

        private static float c01(float x) {
            return Math.max(0f, Math.min(1f, x));
        }

        /** Fita com teto de largura e distância mínima padrão, conforme haja brilho. */
        public void fita(float[][] p, float[] c, float meia,
                         DoubleUnaryOperator largura, DoubleUnaryOperator forca,
                         float kc, float ky, float kg) {
            // With glow (kg > 0) the width cap is 0.1 per unit of distance and the near fade
            // starts at 6; without it the cap is 0.08 and there is no near fade. The trunk halo in
            // raio (kg 0.39) takes the first case.
            fita(p, c, meia, largura, forca, kc, ky, kg,
                    kg > 0 ? 0.1f : 0.08f, kg > 0 ? 6f : 0f);
        }

        // Fita virada para a câmera: some onde a linha aponta para a câmera e,
        // com perto > 0, quando está perto demais dela.
        public void fita(float[][] p, float[] c, float meia,
                         DoubleUnaryOperator largura, DoubleUnaryOperator forca,
                         float kc, float ky, float kg,
                         float teto, float perto) {
            // A ribbon needs at least two points; shorter input draws nothing.
            int N = p.length;
            if (N < 2) return;
            // First pass: a half-width side offset and a visibility factor per point. Second pass:
            // one quad per segment from those.
            float[][] lado = new float[N][];
            float[] visto = new float[N];
            // Previous unit side vector; stays null until the first point with a usable side.
            float[] ant = null;
            for (int i = 0; i < N; i++) {
                // Central-difference tangent, one-sided at the ends: point 0 uses p[0]→p[1] and
                // the last point uses p[N-2]→p[N-1].
                float[] a = p[Math.max(0, i - 1)];
                float[] b = p[Math.min(N - 1, i + 1)];
                float tx = b[0] - a[0], ty = b[1] - a[1], tz = b[2] - a[2];
                // Vector from the camera to the point, in scene coordinates.
                float vx = p[i][0] - c[0], vy = p[i][1] - c[1], vz = p[i][2] - c[2];
                // Tangent × view gives a side perpendicular to both, so the ribbon lies flat
                // towards the camera.
                float sx = ty * vz - tz * vy, sy = tz * vx - tx * vz, sz = tx * vy - ty * vx;
                float sl = (float) Math.sqrt(sx * sx + sy * sy + sz * sz);
                float tl = (float) Math.sqrt(tx * tx + ty * ty + tz * tz);
                float vl = (float) Math.sqrt(vx * vx + vy * vy + vz * vz);
                // Seno do ângulo entre a tangente e a direção de vista.
                float sen = sl / Math.max(1e-6f, tl * vl);
                // Visibility is the suave ramp of the sine between 0.06 and 0.3, times, with perto
                // > 0, a distance ramp between 0.4·perto and 1.6·perto (2.4 and 9.6 for perto 6).
                visto[i] = InvocacaoV2.suave(0.06f, 0.3f, sen)
                        * (perto > 0 ? InvocacaoV2.suave(perto * 0.4f, perto * 1.6f, vl) : 1f);
                // Degenerate side (tangent along the view or zero length): reuse the previous
                // point's scaled offset, or zero before any valid side; ant is left as it was.
                if (sl < 1e-6f) { lado[i] = ant != null ? lado[i - 1] : new float[]{0, 0, 0}; continue; }
                sx /= sl; sy /= sl; sz /= sl;
                // Flips the side into the same half-space as the previous one, so a sign change in
                // the cross product does not twist the ribbon.
                if (ant != null && sx * ant[0] + sy * ant[1] + sz * ant[2] < 0) { sx = -sx; sy = -sy; sz = -sz; }
                // Perto do alinhamento com a vista, mistura com o lado anterior para não girar.
                if (ant != null && sen < 0.3f) {
                    // Blend weight grows with the sine, e.g. sen 0.15 gives k 0.5, halfway between
                    // the previous and current side; if the blend cancels out, the previous side
                    // is kept.
                    float k = sen / 0.3f;
                    sx = ant[0] * (1 - k) + sx * k;
                    sy = ant[1] * (1 - k) + sy * k;
                    sz = ant[2] * (1 - k) + sz * k;
                    float l2 = (float) Math.sqrt(sx * sx + sy * sy + sz * sz);
                    if (l2 > 1e-6f) { sx /= l2; sy /= l2; sz /= l2; }
                    else { sx = ant[0]; sy = ant[1]; sz = ant[2]; }
                }
                // Compensa a largura em curvas fechadas.
                float esq = 1f;
                // Only interior points get width compensation; the endpoints keep esq = 1.
                if (i > 0 && i < N - 1) {
                    // Side of the forward segment alone, to compare with the blended side of this
                    // point.
                    float dx = b[0] - p[i][0];
                    float dy = b[1] - p[i][1];
                    float dz = b[2] - p[i][2];
                    float qx = dy * vz - dz * vy;
                    float qy = dz * vx - dx * vz;
                    float qz = dx * vy - dy * vx;
                    float ql = (float) Math.sqrt(qx * qx + qy * qy + qz * qz);
                    if (ql > 1e-6f) {
                        // Inverse of how well the two sides agree, floored at 0.62, so the width
                        // grows by up to about 1.61×; e.g. agreement 0.8 gives 1.25.
                        esq = 1f / Math.max(0.62f,
                                Math.abs(qx * sx + qy * sy + qz * sz) / ql);
                    }
                }
                // Half-width from meia times the width curve at u = i/(N-1), capped at teto times
                // the camera distance. E.g. meia 3.75, curve 1, distance 20, teto 0.1 gives
                // min(3.75, 2) = 2, then times esq.
                float w = Math.min(meia * (float) largura.applyAsDouble((double) i / (N - 1)), teto * vl) * esq;
                // Stored already scaled: vertices sit at p ± lado, so the full width is twice w.
                lado[i] = new float[]{sx * w, sy * w, sz * w};
                // The unscaled unit side is what the next point compares against.
                ant = new float[]{sx, sy, sz};
            }
            // Second pass, one quad per segment.
            for (int i = 0; i + 1 < N; i++) {
                float[] a = p[i]; float[] b = p[i + 1];
                float[] la = lado[i]; float[] lb = lado[i + 1];
                // Same u values go to the strength curve and to the U coordinate, so the shader
                // sees where along the ribbon a fragment lies.
                float ua = (float) i / (N - 1), ub = (float) (i + 1) / (N - 1);
                // Strength at each end is the caller's curve times the per-point visibility from
                // the first pass.
                float fa = (float) forca.applyAsDouble(ua) * visto[i];
                float fb = (float) forca.applyAsDouble(ub) * visto[i + 1];
                // Trecho invisível nas duas pontas: sem quad.
                if (fa <= 0.002f && fb <= 0.002f) continue;
                // Minus side gets V 0 and plus side V 1 at both ends, keeping the quad's winding
                // consistent along the ribbon.
                v(a[0] - la[0], a[1] - la[1], a[2] - la[2], fa, kc, ky, kg, ua, 0);
                v(a[0] + la[0], a[1] + la[1], a[2] + la[2], fa, kc, ky, kg, ua, 1);
                v(b[0] + lb[0], b[1] + lb[1], b[2] + lb[2], fb, kc, ky, kg, ub, 1);
                v(b[0] - lb[0], b[1] - lb[1], b[2] - lb[2], fb, kc, ky, kg, ub, 0);
            }
        }

        /**
         * Ends the build; if nothing was written or the RAIO shader is not loaded, the buffer is
         * released without drawing.
         */
        public void desenhar() {
            BufferBuilder.RenderedBuffer malha = bb.m_231175_();
            ShaderInstance s = InvocacaoShaders.RAIO;
            if (n == 0 || s == null) {
                malha.m_231200_();
                return;
            }
            quadsFx += n / 4;
            // The palette goes in as three named vec3 uniforms; the per-vertex weights written by
            // v mix them.
            s.m_173356_("CorMiolo").m_5889_(paleta[0][0], paleta[0][1], paleta[0][2]);
            s.m_173356_("CorBorda").m_5889_(paleta[1][0], paleta[1][1], paleta[1][2]);
            s.m_173356_("CorBrilho").m_5889_(paleta[2][0], paleta[2][1], paleta[2][2]);
            // The shader instance is bound directly rather than through a supplier from the game
            // renderer.
            RenderSystem.setShader(() -> s);
            BufferUploader.m_231202_(malha);
        }
    }

    /** Desenha a cena inteira por cima do mundo renderizado. */
    static void desenhar(Matrix4f vista, Vec3 cam, Vec3 centro,
                         InvocacaoV2.Estado e, List<InvocacaoRaios.Raio> raios,
                         boolean reduzido, InvocacaoCeu.InvocacaoChao chao) {
        // Per-frame counter; every batch drawn below adds to it.
        quadsFx = 0;
        float t = e.t();

        // Zera a model-view; a vista e o deslocamento até o centro vão na matriz m.
        PoseStack mvs = RenderSystem.getModelViewStack();
        // Pushes a pose and sets it to identity, then uploads it, because m already carries both
        // the view and the offset to the centre; the finally block pops it.
        mvs.m_85836_();
        mvs.m_166856_();
        RenderSystem.applyModelViewMatrix();
        // Estado do teste de profundidade, restaurado no fim.
        boolean depth = GL11.glIsEnabled(GL11.GL_DEPTH_TEST);

        // Everything after this point restores GL state in finally, even if an effect throws.
        try {
            RenderSystem.enableBlend();
            // Effects are depth-tested against the world but write no depth, so overlapping
            // additive layers do not hide one another.
            RenderSystem.depthMask(false);
            RenderSystem.enableDepthTest();
            RenderSystem.disableCull();     // fitas podem ter winding arbitrário

            // View matrix translated by centre minus camera. E.g. centre (100, 64, -20) and camera
            // (90, 66, -20) give a translation of (10, -2, 0).
            Matrix4f m = new Matrix4f(vista).translate(
                    (float) (centro.f_82479_ - cam.f_82479_), (float) (centro.f_82480_ - cam.f_82480_),
                    (float) (centro.f_82481_ - cam.f_82481_));
            // Camera in scene coordinates, here (-10, 2, 0) for that example; every billboard
            // orients itself with it.
            float[] c = {(float) (cam.f_82479_ - centro.f_82479_), (float) (cam.f_82480_ - centro.f_82480_),
                    (float) (cam.f_82481_ - centro.f_82481_)};

            // Pillar and mist each begin, fill and draw their own buffers here, before the Lote
            // below claims the shared builder.
            pilar(m, c, e, reduzido);
            nevoa(m, c, e, reduzido);
            // Begun only after the pillar and mist buffers are finished.
            Lote L = new Lote(m);
            esferas(L, c, e);
            clarao(L, c, e, chao);
            nascimento(L, c, e, chao);
            // The volatile flag is read once so that every branch in this frame agrees even if it
            // changes mid-frame.
            boolean antigo = raioAntigo;
            for (InvocacaoRaios.Raio r : raios) {
                // The ground flash of each bolt is drawn in both lightning modes.
                raioChao(L, c, r, t);
                if (antigo) raioVelho(L, c, r, t, reduzido);
            }
            // In the older mode the streaks go into the Lote; in the ribbon mode they go into the
            // LoteRaio further down.
            if (!reduzido && antigo) riscos(L, null, c, e);
            // Olhos e onda do rugido.
            if (InvocacaoCorpo.olhosVistos && !e.adeus()) {
                // Eyes only while InvocacaoCorpo reports them visible and the farewell has not
                // started.
                for (float[] olho : InvocacaoCorpo.OLHOS)
                    DragonSummonScene.eye(L, olho, c, e.olhos());
                // Seconds since the roar at 38.597 s; the wave is shown for 1.2 s after it.
                double rugido = t - 38.597f;
                if (rugido > 0 && rugido < 1.2 && !reduzido) {
                    float[] o0 = InvocacaoCorpo.OLHOS[0];
                    float[] o1 = InvocacaoCorpo.OLHOS[1];
                    // The wave is centred halfway between the two eyes and 1.2 below them.
                    DragonSummonScene.roarWave(L,
                            new float[]{(o0[0] + o1[0]) / 2, (o0[1] + o1[1]) / 2 - 1.2f, (o0[2] + o1[2]) / 2},
                            c, rugido);
                }
            }
            // The Lote has to be drawn, which frees the shared builder, before the LoteRaio is
            // begun.
            L.desenhar();
            if (!antigo) {
                // Ribbon mode: every bolt and, outside the reduced mode, the streaks share this
                // one batch and one draw.
                LoteRaio R = new LoteRaio(m);
                for (InvocacaoRaios.Raio r : raios) raio(R, c, r, t, reduzido);
                // Riscos entram no mesmo lote do raio.
                if (!reduzido) riscos(null, R, c, e);
                R.desenhar();
            }
            // Sprites come last, in their own buffer with the SPRITE shader and the atlas texture.
            sprites(m, c, e, reduzido);
        } finally {
            // Pops the identity pose pushed above and uploads the restored model-view.
            mvs.m_85849_();
            RenderSystem.applyModelViewMatrix();
            // Puts back default blending, depth writes and face culling.
            RenderSystem.defaultBlendFunc();
            RenderSystem.depthMask(true);
            RenderSystem.enableCull();
            // Devolve o teste de profundidade ao estado de antes.
            if (depth) RenderSystem.enableDepthTest(); else RenderSystem.disableDepthTest();
            ChampionsBlend.restoreVanillaCache();
            if (depth) RenderSystem.enableDepthTest();
        }
    }

    /** Altura do último elo do corpo, ou 1.5 sem elo válido. */
    private static float cabecaY() {
        int L = ShenlongRenderer.LINKS;
        return InvocacaoCorpo.ELO_OK[L] ? InvocacaoCorpo.ELO[L][1] : 1.5f;
    }

    /** Altura do topo do feixe do pilar. */
    static float topoFeixe(InvocacaoV2.Estado e) {
        // Beam top height: 0.7 plus 150 per unit of pilarAltura, e.g. 0.5 gives 75.7. sprites uses
        // it too, for the top glow.
        return 0.7f + 150f * e.pilarAltura();
    }

    /**
     * Draws the pillar as 2 or 3 camera-facing layers up the Y axis through the PILAR shader, each
     * layer as its own draw.
     */
    private static void pilar(Matrix4f m, float[] c, InvocacaoV2.Estado e, boolean reduzido) {
        float a = e.pilar();
        if (a <= 0.01f) return;
        ShaderInstance s = InvocacaoShaders.PILAR;
        if (s == null) return;
        float t = e.t();
        float topo = topoFeixe(e);
        // Eixo do feixe, dos pés ao topo; V cresce ao longo do feixe.
        float[] pe = {0f, 0.7f, 0f};
        float[] alto = {0f, topo, 0f};
        float sx = alto[0] - pe[0], sy = alto[1] - pe[1], sz = alto[2] - pe[2];
        float comp = (float) Math.sqrt(sx * sx + sy * sy + sz * sz);
        // Skips a beam shorter than 0.4, which happens when 150·pilarAltura < 0.4.
        if (comp < 0.4f || alto[1] < pe[1] - 0.5f) return;
        // Foot and top share x and z, so the unit axis comes out as (0, 1, 0).
        sx /= comp; sy /= comp; sz /= comp;

        BufferBuilder bb = Tesselator.m_85913_().m_85915_();
        // 48 segments along the height per layer.
        int gomos = 48;
        // Noise texture in sampler 0 for the shader.
        RenderSystem.setShaderTexture(0, InvocacaoTexturas.ruido().id());
        float fogStart = RenderSystem.getShaderFogStart();
        // The fog start uniform is pushed out to Float.MAX_VALUE while drawing, so the beam is not
        // fogged; the old value comes back in finally.
        RenderSystem.setShaderFogStart(Float.MAX_VALUE);

        try {
            // Camadas: alma, casca e halo largo.
            for (int i = 0; i < (reduzido ? 2 : 3); i++) {
                // 1 before 21.1 s and 0.74 after 22.5 s, narrowing the core and shell by 26%.
                float condensa = 1f - 0.26f * InvocacaoV2.suave(21.1f, 22.5f, t);
                // Core 2.25, shell 5.6, halo 15.
                float largura = (i == 0 ? 2.25f : i == 1 ? 5.6f : 15f)
                        * (i == 2 ? 1f : condensa);     // o halo não condensa
                // Per-layer brightness: 1, 0.62 and 0.2.
                float forca = i == 0 ? 1f : i == 1 ? 0.62f : 0.2f;
                // Each layer begins, fills and draws the shared builder before the next layer
                // begins it again.
                bb.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85818_);
                for (int g = 0; g < gomos; g++) {
                    // Fractions of the axis at the segment ends, e.g. g = 0 covers 0 to 1/48.
                    float u0 = (float) g / gomos, u1 = (float) (g + 1) / gomos;
                    float[] p0 = {pe[0] + sx * comp * u0, pe[1] + sy * comp * u0,
                            pe[2] + sz * comp * u0};
                    float[] p1 = {pe[0] + sx * comp * u1, pe[1] + sy * comp * u1,
                            pe[2] + sz * comp * u1};
                    // Lado perpendicular ao eixo e à direção de vista.
                    float vx = (p0[0] + p1[0]) * 0.5f - c[0];
                    float vy = (p0[1] + p1[1]) * 0.5f - c[1];
                    float vz = (p0[2] + p1[2]) * 0.5f - c[2];
                    // Axis × view gives a side facing the camera; a view straight along the axis
                    // leaves no side, and the segment is skipped.
                    float lx = sy * vz - sz * vy, ly = sz * vx - sx * vz, lz = sx * vy - sy * vx;
                    float ll = (float) Math.sqrt(lx * lx + ly * ly + lz * lz);
                    if (ll < 1e-4f) continue;
                    lx /= ll; ly /= ll; lz /= ll;
                    float y0 = p0[1], y1 = p1[1];
                    // Wider near the ground: lar is 2.3 at y = 0 and about 1.48 at y = 2.5, with a
                    // ±5% time wobble.
                    float w0 = largura * lar(y0, t), w1 = largura * lar(y1, t);
                    // Alpha fades in just above the foot and thins towards the top.
                    float a0 = a * forca * pontas(pe[1] + comp * u0, pe[1], pe[1] + comp);
                    float a1 = a * forca * pontas(pe[1] + comp * u1, pe[1], pe[1] + comp);
                    // V is the distance along the beam in world units, so the noise keeps its
                    // scale as the beam grows.
                    float d0 = comp * u0, d1 = comp * u1;
                    // Vertices go −side then +side at p0, then +side then −side at p1; U is 0 or 1
                    // across the beam and the colour is white, so the shader gives the hue.
                    bb.m_252986_(m, p0[0] - lx * w0, p0[1] - ly * w0, p0[2] - lz * w0)
                            .m_85950_(1f, 1f, 1f, a0).m_7421_(0f, d0).m_5752_();
                    bb.m_252986_(m, p0[0] + lx * w0, p0[1] + ly * w0, p0[2] + lz * w0)
                            .m_85950_(1f, 1f, 1f, a0).m_7421_(1f, d0).m_5752_();
                    bb.m_252986_(m, p1[0] + lx * w1, p1[1] + ly * w1, p1[2] + lz * w1)
                            .m_85950_(1f, 1f, 1f, a1).m_7421_(1f, d1).m_5752_();
                    bb.m_252986_(m, p1[0] - lx * w1, p1[1] - ly * w1, p1[2] - lz * w1)
                            .m_85950_(1f, 1f, 1f, a1).m_7421_(0f, d1).m_5752_();
                }
                quadsFx += gomos;
                BufferBuilder.RenderedBuffer malha = bb.m_231175_();
                InvocacaoCorpo.ChampionsBlendAdd.premultiplicado(s);
                // Modo 0 for the core and 1 for the shell and halo; Liquido comes from the scene
                // state.
                AmPalcoGl.u(s, "Tempo", new float[]{t});
                AmPalcoGl.u(s, "Calor", new float[]{0f});
                AmPalcoGl.u(s, "Liquido", new float[]{e.liquido()});
                AmPalcoGl.u(s, "Modo", new float[]{i == 0 ? 0f : 1f});
                BufferUploader.m_231202_(malha);
            }
        } finally {
            RenderSystem.setShaderFogStart(fogStart);
        }
    }

    /** Névoa vertical virada para a câmera, do chão até a altura 15. */
    private static void nevoa(Matrix4f m, float[] c, InvocacaoV2.Estado e, boolean reduzido) {
        // Draws the mist the same way as the pillar, but as a sheet facing the camera around the
        // vertical axis, with width and density given by height.
        float a = e.nevoa();
        if (a <= 0.01f) return;
        ShaderInstance s = InvocacaoShaders.PILAR;
        if (s == null) return;
        float t = e.t();
        // Fixed top at 15 units, independent of the beam height.
        float topo = 15f;
        BufferBuilder bb = Tesselator.m_85913_().m_85915_();
        // Horizontal camera offset only, so the sheet stays vertical.
        float dx = c[0], dz = c[2];
        float dl = (float) Math.sqrt(dx * dx + dz * dz);
        // Perpendicular to the camera direction in the XZ plane; with the camera almost straight
        // overhead the X axis is used.
        float lx = dl < 1e-3f ? 1f : -dz / dl, lz = dl < 1e-3f ? 0f : dx / dl;   // lateral
        // 30 slices from 0.3 up to 15.
        int gomos = 30;
        RenderSystem.setShaderTexture(0, InvocacaoTexturas.ruido().id());
        float fogStart = RenderSystem.getShaderFogStart();
        RenderSystem.setShaderFogStart(Float.MAX_VALUE);
        try {
            // Duas camadas: a interna e uma externa mais larga e fraca.
            for (int i = 0; i < (reduzido ? 1 : 2); i++) {
                bb.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85818_);
                // The outer layer is 2.3 times wider at half brightness.
                float esc = i == 0 ? 1f : 2.3f;
                float forca = i == 0 ? 1f : 0.5f;
                for (int g = 0; g < gomos; g++) {
                    // Slice heights, e.g. g = 0 covers 0.3 to 0.79.
                    float y0 = 0.3f + (topo - 0.3f) * g / gomos, y1 = 0.3f + (topo - 0.3f) * (g + 1) / gomos;
                    float w0 = esc * larNevoa(y0, t), w1 = esc * larNevoa(y1, t);
                    float a0 = a * densNevoa(y0, topo) * forca, a1 = a * densNevoa(y1, topo) * forca;
                    // V is the height itself, so the noise stays fixed in the world as the sheet
                    // turns.
                    bb.m_252986_(m, -lx * w0, y0, -lz * w0).m_85950_(1f, 1f, 1f, a0).m_7421_(0f, y0).m_5752_();
                    bb.m_252986_(m, lx * w0, y0, lz * w0).m_85950_(1f, 1f, 1f, a0).m_7421_(1f, y0).m_5752_();
                    bb.m_252986_(m, lx * w1, y1, lz * w1).m_85950_(1f, 1f, 1f, a1).m_7421_(1f, y1).m_5752_();
                    bb.m_252986_(m, -lx * w1, y1, -lz * w1).m_85950_(1f, 1f, 1f, a1).m_7421_(0f, y1).m_5752_();
                }
                quadsFx += gomos;
                BufferBuilder.RenderedBuffer malha = bb.m_231175_();
                InvocacaoCorpo.ChampionsBlendAdd.premultiplicado(s);
                AmPalcoGl.u(s, "Tempo", new float[]{t});
                AmPalcoGl.u(s, "Calor", new float[]{0f});
                // Liquido is fixed at 1 for the mist; Modo 2 for the inner layer and 1 for the
                // outer.
                AmPalcoGl.u(s, "Liquido", new float[]{1f});
                AmPalcoGl.u(s, "Modo", new float[]{i == 0 ? 2f : 1f});
                BufferUploader.m_231202_(malha);
            }
        } finally {
            RenderSystem.setShaderFogStart(fogStart);
        }
    }

    /**
     * Half-width: base 2.1, plus 1.6 decaying above the ground, plus 1.7 in a bump around y = 8.5,
     * with ±4% wobble; at y = 8.5 it is about 3.81.
     */
    private static float larNevoa(float y, float t) {
        float miolo = (float) Math.exp(-((y - 8.5f) / 3.2f) * ((y - 8.5f) / 3.2f));
        return (2.1f + 1.6f * (float) Math.exp(-y / 1.6f) + 1.7f * miolo)
                * (1f + 0.04f * (float) Math.sin(t * 2.3f + y * 0.7f));
    }

    private static float densNevoa(float y, float topo) {
        // Mais densa no miolo em 8.5; afina na base e some perto do topo.
        float miolo = (float) Math.exp(-((y - 8.5f) / 3.0f) * ((y - 8.5f) / 3.0f));
        // 1 below y = 10, falling with the suave ramp up to the top.
        float corpo = 1f - InvocacaoV2.suave(10f, topo, y);
        // Linear fade-in above 0.2, e.g. 0.17 at y = 0.3; at 8.5 the sum 0.62 + 0.5 is capped to
        // 1.
        return Math.min(1f, Math.min(1f, (y - 0.2f) / 0.6f) * (0.62f * corpo + 0.5f * miolo));
    }

    /**
     * Pillar width factor: 2.3 at the ground, tending to 1 higher up, with ±5% wobble.
     */
    private static float lar(float y, float t) {
        return (1f + 1.3f * (float) Math.exp(-y / 2.5f))
                * (1f + 0.05f * (float) Math.sin(t * 6.3f + y * 0.08f));
    }

    /**
     * Fade-in over 0.6 above the base (about 0.17 at the base itself) and a fade over the last 6
     * units, leaving 0.15 at the very top.
     */
    private static float pontas(float y, float base, float topo) {
        return Math.min(1f, (y - base + 0.1f) / 0.6f)
                * Math.min(1f, (topo - y) / 6f + 0.15f);
    }

    /** Sete esferas em anel; brilham com o pulso e na despedida. */
    private static void esferas(Lote L, float[] c, InvocacaoV2.Estado e) {
        // Light from the spheres value plus 1.4 times the pulse at the current time.
        float luz = e.bolas() + 1.4f * InvocacaoV2.pulso(e.t());
        // Farewell glow rises between 2.6 s and 3.1 s after the farewell begins and falls between
        // 3.3 s and 3.6 s.
        float adeus = e.adeus()
                ? InvocacaoV2.suave(2.6f, 3.1f, e.tAdeus()) * (1f - InvocacaoV2.suave(3.3f, 3.6f, e.tAdeus()))
                : 0f;
        if (luz <= 0.01f && adeus <= 0f) return;
        for (int i = 0; i < 7; i++) {
            // Seven points evenly spaced on a circle of radius 1.35 at height 1.1625.
            double a = i * Math.PI * 2 / 7;
            float[] p = {(float) (Math.cos(a) * 1.35f), 1.1625f, (float) (Math.sin(a) * 1.35f)};
            // Each sphere flickers ±15% with its own phase offset of 0.9 per index.
            float pul = 0.85f + 0.15f * (float) Math.sin(e.t() * 3.2f + i * 0.9f);
            // Outer gold disc, then a smaller white core; alpha is 0 at the rim, so each reads as
            // a soft glow.
            disco(L, p, c, (0.55f + 0.25f * luz + 1.4f * adeus) * pul, OURO, Math.min(1f, 0.5f * luz + adeus), 0f);
            disco(L, p, c, 0.24f + 0.08f * luz + 0.5f * adeus, BRANCO, Math.min(1f, 0.35f + 0.4f * luz + adeus), 0f);
        }
    }

    /** Clarão branco no chão, com raios e um disco virado para a câmera. */
    private static void clarao(Lote L, float[] c, InvocacaoV2.Estado e, InvocacaoCeu.InvocacaoChao chao) {
        float k = e.clarao();
        if (k <= 0.01f) return;
        float t = e.t();
        // Just above the ground height at the centre; the second disc and the rays sit 0.02 and
        // 0.08 higher so the layers do not overlap in depth.
        float y = chao.em(0, 0) + 0.06f;
        // White ground disc growing from 2.5 to 10 in radius as k goes 0 to 1, with a wider,
        // fainter gold one above it.
        horizontal(L, 0f, y, 0f, 2.5f + 7.5f * k, BRANCO, 0.9f * k, 0f);
        horizontal(L, 0f, y + 0.02f, 0f, 6f + 9f * k, OURO, 0.45f * k, 0f);
        // 14 raios do clarão
        for (int i = 0; i < 14; i++) {
            // Even spacing with a small time jitter of up to 0.05 rad.
            double a = i * Math.PI * 2 / 14 + Math.sin(t * 7f + i) * 0.05;
            // Length between 3 and 8, scaled by 0.6 + 0.6k.
            float comp = (3f + 5f * (float) Math.abs(Math.sin(i * 2.7 + t * 3f))) * (0.6f + 0.6f * k);
            // Half-width cycles 0.22, 0.32, 0.42 by index.
            float w = 0.22f + 0.1f * (i % 3);
            float ca = (float) Math.cos(a), sa = (float) Math.sin(a);
            // Perpendicular to the ray in the ground plane.
            float px = -sa * w, pz = ca * w;
            // The last two points are the same tip, so each ray is a triangle from a base of width
            // 2w at the centre, fading from the base to the tip.
            L.quad(new float[]{px, y + 0.08f, pz}, new float[]{-px, y + 0.08f, -pz},
                    new float[]{ca * comp, y + 0.08f, sa * comp}, new float[]{ca * comp, y + 0.08f, sa * comp}, BRANCO, 0.8f * k, 0f);
        }
        // Camera-facing flash at 1.4 above the centre.
        disco(L, new float[]{0, 1.4f, 0}, c, 3.5f * k + 1f, BRANCO, 0.75f * k, 0f);
    }

    /** Anéis e clarão do nascimento do dragão. */
    private static void nascimento(Lote L, float[] c, InvocacaoV2.Estado e, InvocacaoCeu.InvocacaoChao chao) {
        // Progress from 0 to 1 over 1.1 s starting at 8.231 s; outside that span nothing is drawn.
        float u = (e.t() - 8.231f) / 1.1f;
        if (u < 0 || u > 1) return;
        float y = chao.em(0, 0) + 0.07f;
        // Quadratic fade-out, e.g. u = 0.5 gives 0.25.
        float k = (1f - u) * (1f - u);
        // Radius eases out: 1 + 22·(1 − (1 − u)³), e.g. 20.25 at u = 0.5, while the band narrows
        // from 1.7 to 0.3.
        anel(L, 0f, y, 0f, 1f + 22f * (1f - (1f - u) * (1f - u) * (1f - u)), 1.4f * (1f - u) + 0.3f, OURO, 0.9f * k, 48);
        anel(L, 0f, y + 0.03f, 0f, 0.8f + 20f * (1f - (1f - u) * (1f - u) * (1f - u)), 0.5f * (1f - u) + 0.15f, BRANCO, 0.7f * k, 48);
        // anel que sobe e se abre
        anel(L, 0f, 2.2f + 1.5f * u, 0f, 1.5f + 6f * u, 0.6f, BRANCO, 0.75f * k, 40);
        // Camera-facing flash shrinking from radius 8 to 2.
        disco(L, new float[]{0, 1.5f, 0}, c, 6f * (1f - u) + 2f, BRANCO, 0.9f * k, 0f);
    }

    /** Raio em fitas: halo e núcleo do tronco e, fora do modo reduzido, dos galhos. */
    public static void raio(LoteRaio R, float[] c, InvocacaoRaios.Raio r, float t, boolean reduzido) {
        // Strength is the same along the whole bolt; zero or faint bolts draw nothing.
        float f = r.forca(t);
        if (f <= 0.01f) return;
        float[][] tr = r.tronco();
        DoubleUnaryOperator forca = u -> f;
        // Glow layer: trunk smoothed with sigma 3 and every 2nd point kept, half-width 3.75 (1.6
        // reduced), weights 0/0/0.39; since kg > 0 the width cap is 0.1 and the near fade starts
        // at 6.
        R.fita(suavizar(tr, 3.0, 2), c, reduzido ? 1.6f : 3.75f, InvocacaoFx::larguraTronco, forca, 0f, 0, reduzido ? 0.3f : 0.39f);
        // Core layer: trunk refined once by Chaikin, half-width 0.6, weights 0.29/0.95/0, so the
        // width cap is 0.08 and there is no near fade.
        R.fita(chaikin(tr), c, 0.6f, InvocacaoFx::larguraTronco, forca, 0.29f, 0.95f, 0f);
        // Reduced mode stops after the trunk, so no branches.
        if (reduzido) return;
        for (float[][] g : r.galhos()) {
            // Branch glow smoothed with sigma 1.5 at every point.
            R.fita(suavizar(g, 1.5, 1), c, 0.9f, InvocacaoFx::larguraGalho, forca, 0f, 0, 0.3f);
            // Branch core at 90% of the bolt strength.
            R.fita(chaikin(g), c, 0.27f, InvocacaoFx::larguraGalho, u -> f * 0.9f, 0.32f, 0.95f, 0f);
        }
    }

    /** Entrada e saída suaves, afinando ao longo do tronco. */
    private static double larguraTronco(double u) {
        // Smooth ramp in over the first 3% and out over the last 7%, with a linear taper to 0.45;
        // e.g. u = 0.5 gives 0.725.
        double inicio = Math.min(1, u / 0.03), fim = Math.min(1, (1 - u) / 0.07);
        return (1 - 0.55 * u) * inicio * inicio * (3 - 2 * inicio)
                * fim * fim * (3 - 2 * fim);
    }

    private static double larguraGalho(double u) {
        // Afina ao longo do galho e fecha suave no fim.
        double fim = Math.min(1, (1 - u) / 0.18);
        // Power taper from 1 down to about 0.34 at u = 1, closed by a smooth ramp over the last
        // 18%.
        return Math.pow(1 - 0.6 * u, 1.2) * fim * fim * (3 - 2 * fim);
    }

    /** Uma geração de Chaikin: cantos cortados a 25/75; extremos fixos. */
    private static float[][] chaikin(float[][] p) {
        int n = p.length;
        // Fewer than three points: the same array comes back unchanged.
        if (n < 3) return p;
        // Exactly 2(n − 1) points: the two ends plus a 75/25 and a 25/75 cut on the segments
        // between them; e.g. 3 points give 4.
        float[][] o = new float[2 * (n - 1)][];
        o[0] = p[0];
        int k = 1;
        for (int i = 0; i + 1 < n; i++) {
            float[] a = p[i], b = p[i + 1];
            // Each segment after the first gets a point a quarter of the way from a; each segment
            // before the last gets one three quarters of the way.
            if (i > 0) o[k++] = new float[]{0.75f * a[0] + 0.25f * b[0], 0.75f * a[1] + 0.25f * b[1], 0.75f * a[2] + 0.25f * b[2]};
            if (i + 1 < n - 1) o[k++] = new float[]{0.25f * a[0] + 0.75f * b[0], 0.25f * a[1] + 0.75f * b[1], 0.25f * a[2] + 0.75f * b[2]};
        }
        // The ends are the input's own arrays, not copies.
        o[k++] = p[n - 1];
        return k == o.length ? o : Arrays.copyOf(o, k);
    }

    /** Média gaussiana amostrada a cada passo pontos; extremos fixos. */
    private static float[][] suavizar(float[][] p, double sigma, int passo) {
        int n = p.length;
        // Window half-size 2.5·sigma rounded up: 8 for sigma 3 and 4 for sigma 1.5.
        int raio = (int) Math.ceil(sigma * 2.5);
        // Samples every passo points, e.g. n = 10 and passo 2 give indices 0, 2, 4, 6, 8, plus one
        // extra slot for the last point because 9 is odd.
        int m = (n - 1) / passo + 1;
        float[][] o = new float[m + ((n - 1) % passo != 0 ? 1 : 0)][];
        int k = 0;
        // Each kept index is replaced by its Gaussian average.
        for (int i = 0; i < n; i += passo) o[k++] = media(p, i, sigma, raio);
        if (k < o.length) o[k++] = p[n - 1].clone();
        // The ends are pinned to copies of the input ends, so the smoothed curve starts and ends
        // where the bolt does.
        o[0] = p[0].clone();
        o[k - 1] = p[n - 1].clone();
        return o;
    }

    /** Média gaussiana em torno de i, com a janela limitada pelas pontas. */
    private static float[] media(float[][] p, int i, double sigma, int raio) {
        int n = p.length;
        double sx = 0, sy = 0, sz = 0, sw = 0;
        // The window shrinks symmetrically near the ends so the average is not pulled to one side;
        // e.g. i = 2 with raio 8 uses r = 2, and i = 0 returns the point itself.
        int r = Math.min(raio, Math.min(i, n - 1 - i));
        for (int j = -r; j <= r; j++) {
            // Gaussian weight; dividing by their sum below normalises them.
            double w = Math.exp(-0.5 * j * j / (sigma * sigma));
            float[] q = p[i + j];
            sx += q[0] * w; sy += q[1] * w; sz += q[2] * w; sw += w;
        }
        return new float[]{(float) (sx / sw), (float) (sy / sw), (float) (sz / sw)};
    }

    /**
     * Ground flash for one bolt: only while it is visible and only for bolts that hit the ground.
     */
    private static void raioChao(Lote L, float[] c, InvocacaoRaios.Raio r, float t) {
        float f = r.forca(t);
        if (f <= 0.01f) return;
        if (!r.bateNoChao()) return;
        float[] p = r.clarao();
        // Flat gold disc at the impact point plus a camera-facing yellow glow 1.5 above it.
        horizontal(L, p[0], p[1] + 0.1f, p[2], 4.5f, OURO, 0.7f * f, 0f);
        disco(L, new float[]{p[0], p[1] + 1.5f, p[2]}, c, 5f, AMARELO, 0.5f * f, 0f);
    }

    /** Raio antigo: faixas em camadas laranja, amarela e branca no tronco e nos galhos. */
    private static void raioVelho(Lote L, float[] c, InvocacaoRaios.Raio r, float t, boolean reduzido) {
        // Stacked strips from wide and faint orange to thin and bright white, all tapering along
        // their length.
        float f = r.forca(t);
        if (f <= 0.01f) return;
        // Widest halo layer only outside the reduced mode.
        if (!reduzido) linha(L, r.tronco(), c, 7.5f, LARANJA, 0.09f * f, true);     // halo
        linha(L, r.tronco(), c, 3.2f, LARANJA, 0.3f * f, true);
        linha(L, r.tronco(), c, 1.1f, AMARELO, 0.8f * f, true);
        linha(L, r.tronco(), c, 0.35f, BRANCO, 1.0f * f, true);
        if (!reduzido) for (float[][] g : r.galhos()) {
            linha(L, g, c, 1.8f, LARANJA, 0.26f * f, true);
            linha(L, g, c, 0.5f, AMARELO, 0.8f * f, true);
            linha(L, g, c, 0.16f, BRANCO, 0.8f * f, true);
        }
    }

    private static void linha(Lote L, float[][] pts, float[] c, float w, float[] cor, float a) {
        linha(L, pts, c, w, cor, a, false);
    }

    /**
     * Riscos curtos que saem de elos do corpo, em faixas (com L) ou em fitas
     * do raio (com R).
     */
    private static void riscos(Lote L, LoteRaio R, float[] c, InvocacaoV2.Estado e) {
        float t = e.t();
        // 1 before 34.738 s and 0 after 35.888 s; the streaks fade out between.
        float fase = 1f - InvocacaoV2.suave(34.738f, 35.888f, t);
        // No streaks during the farewell. Otherwise body light at full weight once frente reaches
        // 1.5, else scaled by 0.35 + 0.65·frente clamped to 0..1, plus 0.6 of the veil, all times
        // the fade.
        float k = e.adeus() ? 0f
                : (e.corpoLuz() * (e.frente() >= 1.5f ? 1f : 0.35f + 0.65f * Math.max(0f, Math.min(1f, e.frente())))
                        + 0.6f * InvocacaoV2.veu(t)) * fase;
        if (k <= 0.02f) return;
        // Hash determinístico por janela de tempo e índice do risco.
        int Lk = ShenlongRenderer.LINKS;
        // Index of the current 0.35 s window, e.g. t = 10 gives 28, so windows 25 to 28 are
        // scanned.
        int j1 = (int) Math.floor(t / 0.35f);
        // Each 0.35 s window holds two streaks. Only the current window and the three before it are
        // scanned, since a streak starts up to 0.3 s into its window and lives 0.9 s.
        for (int j = j1 - 3; j <= j1; j++) for (int q = 0; q < 2; q++) {
            // Mixes the window and slot indices into bits, so each streak has the same parameters
            // in every frame and needs no stored state.
            long h = (j * 31L + q * 7L) * 0x9E3779B97F4A7C15L;
            h ^= h >>> 29;
            h *= 0xBF58476D1CE4E5B9L;
            h ^= h >>> 31;
            // Three 16-bit fields of the mix scaled to 0..1.
            float r0 = ((h >>> 8) & 0xFFFF) / 65535f;
            float r1 = ((h >>> 24) & 0xFFFF) / 65535f;
            float r2 = ((h >>> 40) & 0xFFFF) / 65535f;
            // Start time within the first 0.3 s of its window.
            float nasceu = j * 0.35f + r0 * 0.3f;
            // Life progress over 0.9 s; streaks not yet started or already over are skipped.
            float u = (t - nasceu) / 0.9f;
            if (u < 0 || u >= 1) continue;
            // Body link chosen by r1; links not marked valid are skipped.
            int b = Math.min(Lk, (int) (r1 * Lk));
            if (!InvocacaoCorpo.ELO_OK[b]) continue;
            float[] p = InvocacaoCorpo.ELO[b];
            // Random azimuth and an inclination within ±0.45 rad, so streaks leave the body
            // roughly sideways.
            double ang = r2 * Math.PI * 2;
            double inc = (r0 - 0.5f) * 0.9f;
            float dx = (float) (Math.cos(ang) * Math.cos(inc));
            float dy = (float) Math.sin(inc);
            float dz = (float) (Math.sin(ang) * Math.cos(inc));
            // Length between 8 and 18.
            float comp = 8f + 10f * r1;
            // Alpha rises and falls over the life, peaking at the midpoint with 0.6·k.
            float a = k * (float) Math.sin(Math.PI * u) * 0.6f;
            // Inner end starts 0.8 away from the link and moves out 4 units over the life.
            float ini = 0.8f + 4f * u;
            // Brightest point at 30% of the length.
            float meio = ini + comp * 0.3f;
            float fim = ini + comp;
            float[] p0 = {p[0] + dx * ini, p[1] + dy * ini, p[2] + dz * ini};
            float[] pm = {p[0] + dx * meio, p[1] + dy * meio, p[2] + dz * meio};
            float[] p1 = {p[0] + dx * fim, p[1] + dy * fim, p[2] + dz * fim};
            // Lote mode: two pairs of strips, each fading to zero at both ends and full at the
            // middle point.
            if (R == null) {
                faixa(L, p0, pm, c, 0.42f, LARANJA, 0f, 0.12f * a);
                faixa(L, pm, p1, c, 0.42f, LARANJA, 0.12f * a, 0f);
                faixa(L, p0, pm, c, 0.08f, AMARELO, 0f, a);
                faixa(L, pm, p1, c, 0.08f, AMARELO, a, 0f);
            } else {
                // Nove pontos em linha reta para a fita.
                float[][] tr = new float[9][];
                // Straight line from p0 to p1 sampled at 9 evenly spaced points, so the ribbon
                // code gets interior points.
                for (int q2 = 0; q2 <= 8; q2++) {
                    float u2 = q2 / 8f;
                    tr[q2] = new float[]{p0[0] + (p1[0] - p0[0]) * u2,
                            p0[1] + (p1[1] - p0[1]) * u2, p0[2] + (p1[2] - p0[2]) * u2};
                }
                // Copy for the lambda, which needs an effectively final value.
                float aa = a;
                // Constant width; strength ramps up to a at 30% and back to 0 at the end.
                R.fita(tr, c, 0.21f, u21 -> 1.0,
                        u21 -> aa * (u21 < 0.3 ? u21 / 0.3 : (1 - u21) / 0.7), 0f, 0.19f, 0.15f);
            }
        }
    }

    /**
     * One camera-facing quad from p to q with full width largura and alpha a0 at p to a1 at q;
     * segments seen end-on draw nothing.
     */
    private static void faixa(Lote L, float[] p, float[] q, float[] c, float largura,
                              float[] cor, float a0, float a1) {
        float dx = q[0] - p[0], dy = q[1] - p[1], dz = q[2] - p[2];
        float vx = (p[0] + q[0]) / 2 - c[0], vy = (p[1] + q[1]) / 2 - c[1], vz = (p[2] + q[2]) / 2 - c[2];
        float sx = dy * vz - dz * vy, sy = dz * vx - dx * vz, sz = dx * vy - dy * vx;
        float sl = (float) Math.sqrt(sx * sx + sy * sy + sz * sz);
        if (sl < 1e-5f) return;
        // Normalises the side vector and scales it to half the width in one step.
        float h = largura / 2 / sl;
        sx *= h; sy *= h; sz *= h;
        L.quad(new float[]{p[0] - sx, p[1] - sy, p[2] - sz}, new float[]{p[0] + sx, p[1] + sy, p[2] + sz},
                new float[]{q[0] + sx, q[1] + sy, q[2] + sz}, new float[]{q[0] - sx, q[1] - sy, q[2] - sz}, cor, a0, a1);
    }

    /**
     * Camera-facing strip per segment; with afina, width shrinks linearly by i/(n − 1), e.g. 5
     * points and i = 3 give 0.5875·w0.
     */
    private static void linha(Lote L, float[][] pts, float[] c, float w0, float[] cor, float a, boolean afina) {
        for (int i = 0; i + 1 < pts.length; i++) {
            // The max keeps a one-point list from dividing by zero.
            float w = afina ? w0 * (1f - 0.55f * i / Math.max(1f, pts.length - 1f)) : w0;
            float[] p = pts[i], q = pts[i + 1];
            float dx = q[0] - p[0], dy = q[1] - p[1], dz = q[2] - p[2];
            // lado perpendicular ao trecho e à direção de vista
            float vx = (p[0] + q[0]) / 2 - c[0], vy = (p[1] + q[1]) / 2 - c[1], vz = (p[2] + q[2]) / 2 - c[2];
            // Segment × view to the midpoint gives the screen-facing side; end-on segments are
            // skipped.
            float sx = dy * vz - dz * vy, sy = dz * vx - dx * vz, sz = dx * vy - dy * vx;
            float sl = (float) Math.sqrt(sx * sx + sy * sy + sz * sz);
            if (sl < 1e-5f) continue;
            float h = w / 2 / sl;
            sx *= h; sy *= h; sz *= h;
            L.quad(new float[]{p[0] - sx, p[1] - sy, p[2] - sz}, new float[]{p[0] + sx, p[1] + sy, p[2] + sz},
                    new float[]{q[0] + sx, q[1] + sy, q[2] + sz}, new float[]{q[0] - sx, q[1] - sy, q[2] - sz}, cor, a, a);
        }
    }

    /** Sprites: brilho no topo do feixe, clarão na cabeça, faixa do nascimento e brilhos da névoa. */
    private static void sprites(Matrix4f m, float[] c, InvocacaoV2.Estado e, boolean reduzido) {
        // Builds every quad in view space: positions go through m first and the corners are then
        // offset in view x/y, so sprites always face the screen. No matrix is applied when
        // writing, which relies on the identity model-view set in desenhar.
        ShaderInstance s = InvocacaoShaders.SPRITE;
        if (s == null) return;
        float t = e.t();
        BufferBuilder bb = Tesselator.m_85913_().m_85915_();
        bb.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85818_);
        Matrix3f giro = new Matrix3f(m);
        Vector3f p = new Vector3f(), up = new Vector3f();
        int n = 0;

        // Brilho no topo do feixe.
        if (e.pilar() > 0.02f) {
            float topo = topoFeixe(e);
            // Larger while the beam is short: 8 at pilarAltura 0, 5 at 1, ±0.8 pulse.
            float tam = 5.0f + 3f * (1f - e.pilarAltura()) + 0.8f * (float) Math.sin(t * 5f);
            // A wide dim glow 3.6 times the size, then a smaller brighter one, both in atlas cells
            // 5 and 7.
            n += sprite(bb, m, giro, 0, topo, 0, tam * 3.6f, 0, 5, 1f, 0.74f, 0.3f, 0.5f * e.pilar());
            n += sprite(bb, m, giro, 0, topo, 0, tam, 0, 7, 1f, 0.9f, 0.6f, 0.95f * e.pilar());
        }
        // Clarão na cabeça logo depois de 22.3 s.
        float uE = (t - 22.3f) / 0.8f;
        // Head flash in the 0.8 s after 22.3 s, skipped during the farewell.
        if (uE > 0 && uE < 1 && !e.adeus()) {
            float k = (1 - uE) * (1 - uE);
            int Lk = ShenlongRenderer.LINKS;
            // Head from the last body link when it is valid, else 4 below the beam top.
            float[] hp = InvocacaoCorpo.ELO_OK[Lk] ? InvocacaoCorpo.ELO[Lk] : new float[]{0, topoFeixe(e) - 4, 0};
            n += sprite(bb, m, giro, hp[0], hp[1], hp[2], 10f + 18f * uE, 0, 5, 1f, 0.8f, 0.36f, 0.9f * k);
            // Thin wide streak 1 unit tall, widening from 20.4 to 34.
            n += faixa(bb, m, giro, hp[0], hp[1], hp[2], 34f * (0.6f + 0.4f * uE), 1f, 5, 1f, 0.88f, 0.52f, 0.7f * k);
        }
        // Faixa horizontal do nascimento.
        float u = (t - 8.231f) / 1.3f;
        // This band lasts 1.3 s from 8.231 s, a little longer than the rings in nascimento.
        if (u >= 0 && u < 1) {
            float k = (1 - u) * (1 - u);
            // Widens from 23 to 46 while fading quadratically.
            n += faixa(bb, m, giro, 0, 1.6f, 0, 46f * (0.5f + 0.5f * u), 1.1f, 5, 1f, 0.9f, 0.62f, 0.9f * k);
        }

        // Brilhos da névoa, atenuados com a câmera perto do miolo.
        if (e.nevoa() > 0.02f) {
            // Mist brightness with a slow ±8% pulse.
            float nv = e.nevoa(), pul = 0.92f + 0.08f * (float) Math.sin(t * 2.7f);
            // Camera offset from the mist core at (0, 8.5, 0).
            float dx = c[0], dy = c[1] - 8.5f, dz = c[2];
            float dist = (float) Math.sqrt(dx * dx + dy * dy + dz * dz);
            // 0.35 up to a distance of 11.6, rising to 1 at 22 and beyond.
            float pertoLente = Math.max(0.35f, Math.min(1f, (dist - 6f) / 16f));
            // Two glows at the mist core and one near the ground.
            n += sprite(bb, m, giro, 0, 8.5f, 0, 9f * pul, 0, 5, 1f, 0.72f, 0.28f, 0.7f * nv * pertoLente);
            n += sprite(bb, m, giro, 0, 8.5f, 0, 4.2f * pul, 0, 5, 1f, 0.84f, 0.45f, 0.9f * nv * pertoLente);
            n += sprite(bb, m, giro, 0, 1.3f, 0, 8f * pul, 0, 5, 1f, 0.78f, 0.34f, 0.55f * nv * pertoLente);
        }
        BufferBuilder.RenderedBuffer malha = bb.m_231175_();
        // Nothing added: release the buffer and skip the draw.
        if (n == 0) { malha.m_231200_(); return; }
        quadsFx += n;
        // Atlas texture and additive blend for the sprite shader.
        RenderSystem.setShaderTexture(0, InvocacaoTexturas.atlas().id());
        AmPalcoGl.aditivo(s);
        RenderSystem.setShader(() -> s);
        AmPalcoGl.u(s, "Modo", new float[]{0f});
        BufferUploader.m_231202_(malha);
    }

    /**
     * Square of side tam around the projected point, rotated by ang in screen space; callers here
     * pass 0. Returns the number of quads written, 0 when too faint.
     */
    private static int sprite(BufferBuilder bb, Matrix4f m, Matrix3f giro, float x, float y, float z,
                              float tam, float ang, int cel, float r, float g, float b, float a) {
        if (a <= 0.004f) return 0;
        Vector3f p = new Vector3f(x, y, z);
        // To view space; corners are then offset in view x/y only, keeping view z.
        m.transformPosition(p);
        // UV rectangle of one atlas cell: indices 0 and 2 are the U range, 1 and 3 the V range.
        float[] uv = InvocacaoTexturas.celula(cel);
        // Rotated half-size vectors, so the corners stay tam apart for any angle.
        float cs = (float) Math.cos(ang) * tam / 2, sn = (float) Math.sin(ang) * tam / 2;
        bb.m_5483_(p.x - cs + sn, p.y - sn - cs, p.z).m_85950_(r, g, b, a).m_7421_(uv[0], uv[3]).m_5752_();
        bb.m_5483_(p.x + cs + sn, p.y + sn - cs, p.z).m_85950_(r, g, b, a).m_7421_(uv[2], uv[3]).m_5752_();
        bb.m_5483_(p.x + cs - sn, p.y + sn + cs, p.z).m_85950_(r, g, b, a).m_7421_(uv[2], uv[1]).m_5752_();
        bb.m_5483_(p.x - cs - sn, p.y - sn + cs, p.z).m_85950_(r, g, b, a).m_7421_(uv[0], uv[1]).m_5752_();
        return 1;
    }

    /** Sprite de uma célula do atlas esticado em largura e altura, alinhado à tela. */
    private static int faixa(BufferBuilder bb, Matrix4f m, Matrix3f giro, float x, float y, float z,
                             float largura, float altura, int cel,
                             float r, float g, float b, float a) {
        // Too faint to see: no quad.
        if (a <= 0.004f) return 0;
        Vector3f p = new Vector3f(x, y, z);
        m.transformPosition(p);
        float[] uv = InvocacaoTexturas.celula(cel);
        // Half extents in view units, so largura and altura are the full screen-aligned width and
        // height.
        float w = largura / 2, h = altura / 2;
        bb.m_5483_(p.x - w, p.y - h, p.z).m_85950_(r, g, b, a).m_7421_(uv[0], uv[3]).m_5752_();
        bb.m_5483_(p.x + w, p.y - h, p.z).m_85950_(r, g, b, a).m_7421_(uv[2], uv[3]).m_5752_();
        bb.m_5483_(p.x + w, p.y + h, p.z).m_85950_(r, g, b, a).m_7421_(uv[2], uv[1]).m_5752_();
        bb.m_5483_(p.x - w, p.y + h, p.z).m_85950_(r, g, b, a).m_7421_(uv[0], uv[1]).m_5752_();
        return 1;
    }

    /**
     * Sprite da célula 3 alongado ao longo de uma direção do mundo projetada na
     * tela; some atrás da câmera e esmaece quando está perto dela.
     */
    private static int chama(BufferBuilder bb, Matrix4f m, Matrix3f giro,
                             float x, float y, float z, float ux, float uy, float uz,
                             float tam, float r, float g, float b, float a) {
        if (a <= 0.004f) return 0;
        Vector3f p = new Vector3f(x, y, z);
        m.transformPosition(p);
        float dl = -p.z;
        if (dl < 0.5f) return 0;                      // atrás da câmera: nada
        a *= Math.min(1f, Math.max(0f, (dl - 5f) / 9f));
        if (a <= 0.004f) return 0;
        // Limita o tamanho aparente.
        tam = Math.min(tam, 0.11f * dl);
        Vector3f up = new Vector3f(ux, uy, uz);
        giro.transform(up);
        float l = (float) Math.sqrt(up.x * up.x + up.y * up.y);
        if (l < 1e-4f) return 0;
        float ax = up.x / l, ay = up.y / l;           // eixo ao longo do comprimento
        float bx = ay, by = -ax;                      // e a largura, perpendicular
        float[] uv = InvocacaoTexturas.celula(3);
        float h = tam * 0.6f, w = tam * 0.35f;
        bb.m_5483_(p.x - bx * w - ax * h, p.y - by * w - ay * h, p.z).m_85950_(r, g, b, a).m_7421_(uv[0], uv[3]).m_5752_();
        bb.m_5483_(p.x + bx * w - ax * h, p.y + by * w - ay * h, p.z).m_85950_(r, g, b, a).m_7421_(uv[2], uv[3]).m_5752_();
        bb.m_5483_(p.x + bx * w + ax * h, p.y + by * w + ay * h, p.z).m_85950_(r, g, b, a).m_7421_(uv[2], uv[1]).m_5752_();
        bb.m_5483_(p.x - bx * w + ax * h, p.y - by * w + ay * h, p.z).m_85950_(r, g, b, a).m_7421_(uv[0], uv[1]).m_5752_();
        return 1;
    }

    /** Disco orientado para a câmera num ponto do mundo. */
    private static void disco(Lote L, float[] p, float[] c, float raio, float[] cor, float aMeio, float aBorda) {
        // Direction from the camera to the centre; a centre at the camera draws nothing.
        float vx = p[0] - c[0], vy = p[1] - c[1], vz = p[2] - c[2];
        float vl = (float) Math.sqrt(vx * vx + vy * vy + vz * vz);
        if (vl < 1e-4f) return;
        vx /= vl; vy /= vl; vz /= vl;
        float ux = 0, uy = 1, uz = 0;
        // World up is the reference unless the view is nearly vertical, when X is used so the
        // cross product does not vanish.
        if (Math.abs(vy) > 0.95f) { ux = 1; uy = 0; }
        // Two unit axes r and s perpendicular to the view span the disc's plane.
        float rx = uy * vz - uz * vy, ry = uz * vx - ux * vz, rz = ux * vy - uy * vx;
        float rl = (float) Math.sqrt(rx * rx + ry * ry + rz * rz);
        rx /= rl; ry /= rl; rz /= rl;
        float sx = vy * rz - vz * ry, sy = vz * rx - vx * rz, sz = vx * ry - vy * rx;
        // 18 wedges.
        int seg = 18;
        for (int i = 0; i < seg; i++) {
            double a0 = Math.PI * 2 * i / seg, a1 = Math.PI * 2 * (i + 1) / seg;
            float c0 = (float) Math.cos(a0) * raio, s0 = (float) Math.sin(a0) * raio;
            float c1 = (float) Math.cos(a1) * raio, s1 = (float) Math.sin(a1) * raio;
            // Each wedge is a quad with two centre vertices, i.e. a triangle, alpha aMeio at the
            // centre and aBorda at the rim; callers here pass 0 for the rim, giving a radial fade.
            L.vertex(p[0], p[1], p[2], cor[0], cor[1], cor[2], aMeio);
            L.vertex(p[0], p[1], p[2], cor[0], cor[1], cor[2], aMeio);
            L.vertex(p[0] + rx * c1 + sx * s1, p[1] + ry * c1 + sy * s1, p[2] + rz * c1 + sz * s1, cor[0], cor[1], cor[2], aBorda);
            L.vertex(p[0] + rx * c0 + sx * s0, p[1] + ry * c0 + sy * s0, p[2] + rz * c0 + sz * s0, cor[0], cor[1], cor[2], aBorda);
        }
    }

    /** Disco plano no chão. */
    private static void horizontal(Lote L, float x, float y, float z, float raio, float[] cor, float aMeio, float aBorda) {
        // 28 wedges in the XZ plane at height y, centre alpha aMeio and rim alpha aBorda.
        int seg = 28;
        for (int i = 0; i < seg; i++) {
            double a0 = Math.PI * 2 * i / seg, a1 = Math.PI * 2 * (i + 1) / seg;
            L.vertex(x, y, z, cor[0], cor[1], cor[2], aMeio);
            L.vertex(x, y, z, cor[0], cor[1], cor[2], aMeio);
            L.vertex(x + (float) Math.cos(a1) * raio, y, z + (float) Math.sin(a1) * raio, cor[0], cor[1], cor[2], aBorda);
            L.vertex(x + (float) Math.cos(a0) * raio, y, z + (float) Math.sin(a0) * raio, cor[0], cor[1], cor[2], aBorda);
        }
    }

    /** Anel horizontal. */
    private static void anel(Lote L, float x, float y, float z, float raio, float largura,
                             float[] cor, float a, int seg) {
        // Each segment adds two quads: an inner band rising from 0 to a and an outer band falling
        // from a to 0.
        for (int i = 0; i < seg; i++) {
            double a0 = Math.PI * 2 * i / seg, a1 = Math.PI * 2 * (i + 1) / seg;
            // Inner and outer radii, e.g. raio 10 and largura 2 give 9 and 11.
            float r0 = raio - largura / 2, r1 = raio + largura / 2;
            // alpha cheio no raio, zero nas bordas interna e externa
            L.vertex(x + (float) Math.cos(a0) * r0, y, z + (float) Math.sin(a0) * r0, cor[0], cor[1], cor[2], 0f);
            L.vertex(x + (float) Math.cos(a1) * r0, y, z + (float) Math.sin(a1) * r0, cor[0], cor[1], cor[2], 0f);
            L.vertex(x + (float) Math.cos(a1) * raio, y, z + (float) Math.sin(a1) * raio, cor[0], cor[1], cor[2], a);
            L.vertex(x + (float) Math.cos(a0) * raio, y, z + (float) Math.sin(a0) * raio, cor[0], cor[1], cor[2], a);
            // Outer band from the centre line (alpha a) to r1 (alpha 0).
            L.vertex(x + (float) Math.cos(a0) * raio, y, z + (float) Math.sin(a0) * raio, cor[0], cor[1], cor[2], a);
            L.vertex(x + (float) Math.cos(a1) * raio, y, z + (float) Math.sin(a1) * raio, cor[0], cor[1], cor[2], a);
            L.vertex(x + (float) Math.cos(a1) * r1, y, z + (float) Math.sin(a1) * r1, cor[0], cor[1], cor[2], 0f);
            L.vertex(x + (float) Math.cos(a0) * r1, y, z + (float) Math.sin(a0) * r1, cor[0], cor[1], cor[2], 0f);
        }
    }
}

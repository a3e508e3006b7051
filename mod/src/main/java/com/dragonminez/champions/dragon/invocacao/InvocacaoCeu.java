/*
 * Draws the summoning scene's sky dome, an orbiting layer of billboard cloud tufts, and the ground
 * lighting pass (full-screen darkening, light discs and flash shadows). All of these are driven by
 * a shared InvocacaoV2.Estado. Tuft layouts live in static arrays that semear fills once per seed
 * and that nuvens reads every frame; tufosDesenhados reports how many tufts the last call drew.
 * Each drawing entry point changes GL state and restores blend, depth, cull and model-view before
 * returning. nevoa derives the matching fog colour from the same darkness and flash values.
 */
package com.dragonminez.champions.dragon.invocacao;

import com.dragonminez.champions.client.CenaPosShader;
import com.dragonminez.champions.client.ChampionsBlend;
import com.dragonminez.champions.colheita.cliente.AmPalcoGl;
import com.dragonminez.champions.colheita.cliente.AmPalcoNuvens;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.mojang.blaze3d.vertex.VertexSorting;

import java.util.Arrays;
import java.util.List;
import java.util.Random;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.joml.Vector4f;
import org.lwjgl.opengl.GL11;

/**
 * Céu noturno, nuvens e luz do mundo da invocação.
 */
public final class InvocacaoCeu {
    /**
     * Private constructor: the class only holds static rendering helpers.
     */
    private InvocacaoCeu() {}

    // =============================================================
    //  Domo: anel esférico em espaço de câmera, com gradiente
    //  zênite→horizonte.
    // =============================================================

    /** Pinta o domo escuro do céu e, no clarão, um anel aditivo por cima. */
    static void domo(Matrix4f pose, InvocacaoV2.Estado e, float clarao, float cobre, float[] jogo) {
        // k is the darkness level: it sets the dome alpha and, in the cover branch, how far each
        // gradient colour is pulled from jogo toward the fixed night colours.
        float k = e.escuro();
        // With darkness, flash and cover all at or below 0.01, nothing is drawn and no GL state is
        // changed, so soCeu and fimCeu are not called either.
        if (k <= 0.01F && clarao <= 0.01F && cobre <= 0.01F) return;
        // soCeu opens the sky phase that fimCeu closes at the end, so any return added after this
        // line must still reach fimCeu.
        CenaPosShader.soCeu();
        // Depth writes are off so the radius-80 dome around the camera does not hide geometry
        // drawn later; culling is off because the sphere is seen from inside.
        RenderSystem.depthMask(false);
        RenderSystem.enableBlend();
        RenderSystem.disableCull();
        RenderSystem.setShader(GameRenderer::m_172811_);
        RenderSystem.defaultBlendFunc();
        // jogo must hold at least six floats: zenith RGB at 0..2 and horizon RGB at 3..5. Each
        // channel moves linearly toward the night colour by k; for example jogo[0]=0.4 and k=0.5
        // give zr = 0.4 + (0.015 - 0.4) * 0.5 = 0.2075.
        if (cobre > 0.01F && jogo != null) {
            float zr = jogo[0] + (0.015F - jogo[0]) * k;
            float zg = jogo[1] + (0.05F - jogo[1]) * k;
            float zb = jogo[2] + (0.032F - jogo[2]) * k;
            float hr = jogo[3] + (0.06F - jogo[3]) * k;
            float hg = jogo[4] + (0.11F - jogo[4]) * k;
            float hb = jogo[5] + (0.08F - jogo[5]) * k;
            // Alpha takes the larger of cover and darkness, so the dome is as opaque as the cover
            // amount even when darkness is zero.
            float az = Math.max(cobre, k);
            float ah = Math.max(cobre, k * 0.92F);
            anel(pose, zr, zg, zb, hr, hg, hb, az, ah);
        } else {
            // Without cover or game colours, the fixed night gradient is drawn with zenith alpha k
            // and horizon alpha 0.92k.
            anel(pose, 0.015F, 0.05F, 0.032F, 0.06F, 0.11F, 0.08F, k, k * 0.92F);
        }
        // Flash do clarão: anel extra aditivo.
        if (clarao > 0.01F) {
            // Additive blending (source alpha, one) brightens whatever the dark pass left. Alpha
            // scales with the flash, so clarao=1 gives 0.32 at the zenith and 0.2 at the horizon.
            RenderSystem.blendFunc(GL11.GL_SRC_ALPHA, GL11.GL_ONE);
            anel(pose, 0.55F, 0.6F, 0.38F, 0.75F, 0.68F, 0.4F, clarao * 0.32F, clarao * 0.2F);
        }
        RenderSystem.defaultBlendFunc();
        RenderSystem.depthMask(true);
        RenderSystem.enableCull();
        // Ao sair, voltamos para o estado 3D padrao.
        RenderSystem.enableDepthTest();
        ChampionsBlend.restoreVanillaCache();
        RenderSystem.enableDepthTest();
        CenaPosShader.fimCeu();
    }

    /** Esfera de raio 80; a cor vai do horizonte (metade de baixo) ao zênite. */
    private static void anel(Matrix4f m, float r0, float g0, float b0, float r1, float g1, float b1,
                             float aZen, float aHor) {
        // Builds a full sphere from 12 latitude rings by 32 longitude slices, 384 quads in all,
        // with four vertices per quad from v. The caller sets the shader and blend mode.
        BufferBuilder bb = Tesselator.m_85913_().m_85915_();
        bb.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85815_);
        final int rings = 12;
        final int slices = 32;
        final float raio = 80F;
        // t0 and t1 step from -π/2 to π/2 in steps of π/12. k is the sine of the latitude clamped
        // at 0, so the whole lower half gets k=0, which is the pure horizon colour. Only the upper
        // half blends toward the zenith: t=π/6 gives k=0.5, halfway between the two.
        for (int i = 0; i < rings; i++) {
            for (int j = 0; j < slices; j++) {
                double t0 = -Math.PI / 2 + Math.PI * i / rings;
                double t1 = -Math.PI / 2 + Math.PI * (i + 1) / rings;
                double fase0 = Math.PI * 2 * j / slices;
                double fase1 = Math.PI * 2 * (j + 1) / slices;
                float k0 = (float) Math.max(0, Math.sin(t0));
                float k1 = (float) Math.max(0, Math.sin(t1));
                // The corners are emitted in the order t0/fase0, t1/fase0, t1/fase1, t0/fase1,
                // going around each quad as QUADS mode expects.
                v(bb, m, raio, t0, fase0, k0, r0, g0, b0, r1, g1, b1, aZen, aHor);
                v(bb, m, raio, t1, fase0, k1, r0, g0, b0, r1, g1, b1, aZen, aHor);
                v(bb, m, raio, t1, fase1, k1, r0, g0, b0, r1, g1, b1, aZen, aHor);
                v(bb, m, raio, t0, fase1, k0, r0, g0, b0, r1, g1, b1, aZen, aHor);
            }
        }
        BufferUploader.m_231202_(bb.m_231175_());
    }

    /**
     * Maps latitude t and longitude p to a point on a sphere with y up, transforms it by m, and
     * interpolates colour and alpha from the second colour set and aH at k=0 to the first set and
     * aZ at k=1.
     */
    private static void v(BufferBuilder bb, Matrix4f m, float raio, double t, double p, float k,
                          float r0, float g0, float b0, float r1, float g1, float b1, float aZ, float aH) {
        bb.m_252986_(m, (float) (Math.cos(t) * Math.cos(p)) * raio, (float) Math.sin(t) * raio,
                (float) (Math.cos(t) * Math.sin(p)) * raio)
                .m_85950_(r1 + (r0 - r1) * k, g1 + (g0 - g1) * k, b1 + (b0 - b1) * k,
                        aH + (aZ - aH) * k).m_5752_();
    }

    // =============================================================
    //  Nuvens em "tufos": quads virados para a câmera, desenhados
    //  do mais longe ao mais perto.
    // =============================================================

    static final int TUFOS = 300;

    /**
     * Tuft arrays are indexed 0..TUFOS-1 and filled by semear; TY holds each tuft's height above
     * the stage centre.
     */
    private static final float[] TX = new float[TUFOS], TY = new float[TUFOS], TZ = new float[TUFOS];
    /**
     * TR is the orbit radius around the centre and TA the starting orbit angle in radians.
     */
    private static final float[] TR = new float[TUFOS], TA = new float[TUFOS];
    /**
     * TV is a 0..1 random value that jitters alpha and quad rotation; TS is the quad height in
     * world units.
     */
    private static final float[] TV = new float[TUFOS], TS = new float[TUFOS];
    /** Variante do atlas 2x2 (0..3). */
    private static final int[] TVAR = new int[TUFOS];
    /**
     * Seed of the current layout; the starting value marks that semear has not run yet.
     */
    private static long sementeTufos = Long.MIN_VALUE;
    /** Nº de tufos submetidos ao render no último frame. */
    static int tufosDesenhados;

    /**
     * Regenerates every tuft only when the seed differs from the last one. Calling it each frame
     * is therefore cheap, and a given seed always yields the same layout.
     */
    private static void semear(long semente) {
        if (sementeTufos == semente) return;
        sementeTufos = semente;
        Random r = new Random(semente ^ 0x5DEECE66DL);
        for (int i = 0; i < TUFOS; i++) {
            // The first 90 tufts form an inner cluster with radius 16..60. The other 210 spread
            // from 55 to 240, and taking the square root of the draw keeps their density per unit
            // area roughly even across that ring.
            boolean olho = i < 90;     // agrupados perto do centro
            float raio = olho
                    ? 16F + 44F * r.nextFloat()
                    : 55F + 185F * (float) Math.sqrt(r.nextFloat());
            TR[i] = raio;
            TA[i] = r.nextFloat() * 6.283F;
            // Inner heights fall in 128..150 and outer heights in 118..152, with outer tufts
            // beyond radius 150 dropped by 12; for example radius 200 and a draw of 0.5 give 118 +
            // 17 - 12 = 123.
            TY[i] = (olho ? 128 : 118) + r.nextFloat() * (olho ? 22 : 34) + (raio > 150 ? -12 : 0);
            // Quad heights range from 24 to 50 for inner tufts and from 34 to 82 for outer ones.
            TS[i] = (olho ? 24F : 34F) + r.nextFloat() * (olho ? 26F : 48F);
            TV[i] = r.nextFloat();
            // ~15% dos tufos usam a variante 3.
            TVAR[i] = r.nextFloat() < 0.15F ? 3 : r.nextInt(3);
        }
    }

    /**
     * Places every tuft on its orbit, lights it, culls it against the camera, sorts the kept tufts
     * by distance and draws them back to front as camera-facing quads with the NUVEM shader.
     */
    static void nuvens(Matrix4f vista, Vec3 cam, Vec3 centro, InvocacaoV2.Estado e,
                       long semente, List<InvocacaoRaios.Raio> raios) {
        // The counter is reset first, so it reads 0 after every early return.
        tufosDesenhados = 0;
        float op = e.nuvens();
        if (op <= 0.01F) return;
        ShaderInstance s = InvocacaoShaders.NUVEM;
        if (s == null) return;
        semear(semente);
        AmPalcoGl.Tex atlas = AmPalcoNuvens.atlas();
        float t = e.t();
        // Only the rotation part of the view matrix is needed, because positions are already made
        // relative to the camera by subtracting cam.
        Matrix3f giro = new Matrix3f(vista);

        // Transforma os tufos para espaço de câmera e guarda os que ficam à frente.
        Vector3f p = new Vector3f();
        Vector3f tg = new Vector3f();
        int n = 0;
        // These are per-call scratch arrays sized for every tuft; only entries 0..n-1 are filled
        // and read.
        float[] vx = new float[TUFOS], vy = new float[TUFOS], vz = new float[TUFOS];
        long[] chave = new long[TUFOS];
        float[][] luz = new float[TUFOS][3], som = new float[TUFOS][3];
        float[] alfa = new float[TUFOS], tam = new float[TUFOS], gir = new float[TUFOS];
        int[] variante = new int[TUFOS];

        // Intensidade da luz quente do pilar, do corpo e da névoa.
        float pilar = Math.max(e.pilar(),
                Math.max(0.55F * e.corpoLuz() * (e.frente() >= 1.5F ? 1F : Math.max(0F, Math.min(1F, e.frente()))),
                        0.35F * e.nevoa()));
        for (int i = 0; i < TUFOS; i++) {
            // Angular speed is 1/(radius+20), so inner tufts orbit faster: radius 20 turns 0.025
            // rad per unit of t, while radius 220 turns about 0.0042.
            float w = 1F / (TR[i] + 20F);
            float ang = TA[i] + t * w;
            float x = (float) Math.cos(ang) * TR[i];
            float z = (float) Math.sin(ang) * TR[i];
            float y = TY[i];

            // Tufts inside radius 26 fade in through InvocacaoV2.suave between 12 and 26; TV adds
            // up to 5% variation.
            float a = op * (TR[i] < 26F ? InvocacaoV2.suave(12F, 26F, TR[i]) : 1F)
                    * (0.95F + 0.05F * TV[i]);

            // Luz quente cai com a distância ao centro.
            float perto = Math.max(0F, 1F - TR[i] / 95F);
            float quente = pilar * perto * perto;
            float lr = 0.03F + 0.60F * quente;
            float lg = 0.05F + 0.27F * quente;
            float lb = 0.04F + 0.04F * quente;

            // Pancadas dos raios emprestam a luz amarelada daquele ponto.
            for (InvocacaoRaios.Raio r : raios) {
                // Each active bolt adds yellowish light with a Gaussian falloff around its flash
                // point, which lies in the same stage-local space. Vertical distance counts half,
                // and d2=6050 leaves exp(-1), about 0.37, of 1.6 times the force.
                float f = r.forca(t);
                if (f <= 0F) continue;
                float dx = x - r.clarao()[0], dy = y - r.clarao()[1], dz = z - r.clarao()[2];
                float d2 = dx * dx + dy * dy * 0.5F + dz * dz;
                float k = f * 1.6F * (float) Math.exp(-d2 / 6050F);
                lr += 0.95F * k;
                lg += 0.82F * k;
                lb += 0.45F * k;
            }
            // The stage-local position plus the centre minus the camera gives the camera-relative
            // position before rotation.
            p.set((float) (x + centro.f_82479_ - cam.f_82479_),
                    (float) (y + centro.f_82480_ - cam.f_82480_),
                    (float) (z + centro.f_82481_ - cam.f_82481_));
            giro.transform(p);
            // Forward in camera space is -z, so tufts behind the camera or within one unit in
            // front of it are dropped.
            if (p.z > -1F) continue;

            vx[n] = p.x;
            vy[n] = p.y;
            vz[n] = p.z;
            luz[n][0] = lr;
            luz[n][1] = lg;
            luz[n][2] = lb;
            // Cor de sombra do tufo.
            som[n][0] = 0.012F + 0.12F * quente;
            som[n][1] = 0.022F + 0.07F * quente;
            som[n][2] = 0.018F + 0.03F * quente;
            alfa[n] = a;
            tam[n] = TS[i];
            variante[n] = TVAR[i];
            // A rotação do quad segue a tangente da órbita em espaço de câmera.
            tg.set(-(float) Math.sin(ang), 0F, (float) Math.cos(ang));
            giro.transform(tg);
            gir[n] = (float) Math.atan2(tg.y, tg.x) + (TV[i] - 0.5F) * 0.6F;
            // Chave de ordenação: distância² nos bits altos, índice nos baixos.
            chave[n] = ((long) Float.floatToIntBits(
                    p.x * p.x + p.y * p.y + p.z * p.z) << 32) | (n & 0xffffffffL);
            n++;
        }
        if (n == 0) return;

        // The sort is ascending, nearest first, so the drawing loop walks the keys backward.
        Arrays.sort(chave, 0, n);

        RenderSystem.setShaderTexture(0, atlas.id());
        AmPalcoGl.premult(s);
        RenderSystem.setShader(() -> s);
        // The world-down vector with w=0 is rotated into view space, ignoring translation, and
        // passed as SolV.
        Vector4f sol = new Vector4f(0F, -1F, 0F, 0F);
        new Matrix4f(vista).transform(sol);
        // CamPos carries only the camera height relative to the centre; x and z are zero.
        AmPalcoGl.u(s, "CamPos", 0F,
                (float) (cam.f_82480_ - centro.f_82480_), 0F);
        AmPalcoGl.u(s, "SolV", sol.x, sol.y, sol.z);
        // SolCor scales with pilar, so the warm light is absent when pilar is 0.
        AmPalcoGl.u(s, "SolCor",
                0.55F * pilar, 0.36F * pilar, 0.12F * pilar);
        AmPalcoGl.u(s, "Prata", new float[]{0.32F});
        AmPalcoGl.u(s, "NevoaCor", 0.01F, 0.02F, 0.015F);
        AmPalcoGl.u(s, "Nevoa", 0F, 0F, 0F, 1F);
        AmPalcoGl.u(s, "Perto", 2F, 10F);
        AmPalcoGl.u(s, "Exposicao", new float[]{1.25F});
        // Os vértices já estão em espaço de visão: model-view identidade.
        RenderSystem.depthMask(false);
        RenderSystem.enableDepthTest();
        RenderSystem.disableCull();
        // Pushing and loading identity works because the vertices are already in view space; the
        // finally block pops and reapplies so the caller's model-view returns even if drawing
        // throws.
        PoseStack mvs = RenderSystem.getModelViewStack();
        mvs.m_85836_();
        mvs.m_166856_();
        RenderSystem.applyModelViewMatrix();
        try {
            BufferBuilder bb = Tesselator.m_85913_().m_85915_();
            bb.m_166779_(VertexFormat.Mode.QUADS, CenaPosShader.FORMATO_NUVEM);
            // UVs are inset by 0.002 on each edge of an atlas cell so sampling does not bleed into
            // the neighbouring cell.
            float in = 0.004F;
            // Do tufo mais longe ao mais perto.
            for (int r = n - 1; r >= 0; r--) {
                // The cast keeps the low 32 bits of the key, which is the index into the kept-tuft
                // arrays.
                int i = (int) chave[r];
                int vi = variante[i];
                float c = (float) Math.cos(gir[i]), sn = (float) Math.sin(gir[i]);
                // The half-width is 1.5 times the half-height. ax/ay and bx/by are the rotated
                // half-axes used to build the four corners.
                float hx = tam[i] * 0.5F * 1.5F, hy = tam[i] * 0.5F;
                float ax = c * hx, ay = sn * hx, bx = -sn * hy, by = c * hy;
                // The variant picks the atlas cell: vi%2 is the column and vi/2 the row. For
                // example vi=3 gives u and v both in 0.502..0.998.
                float u0 = (vi % 2) * 0.5F + in * 0.5F;
                float u1 = (vi % 2) * 0.5F + 0.5F - in * 0.5F;
                float v0 = (vi / 2) * 0.5F + in * 0.5F;
                float v1 = (vi / 2) * 0.5F + 0.5F - in * 0.5F;
                // Light is clamped to 2 and halved, so values up to 2 fit the 0..1 colour channel.
                float lr = Math.min(2F, luz[i][0]) * 0.5F, lg = Math.min(2F, luz[i][1]) * 0.5F,
                        lb = Math.min(2F, luz[i][2]) * 0.5F;
                float a = Math.min(1F, alfa[i]);
                // The shadow colour is remapped by s*2-1 before being written; for example 0.012
                // becomes -0.976.
                float sr = som[i][0] * 2F - 1F, sg = som[i][1] * 2F - 1F, sb = som[i][2] * 2F - 1F;
                // The rotation is wrapped to 0..2π and stored in thousandths as an integer
                // attribute, so 1.5 rad becomes 1500; the second integer is fixed at 1200.
                double gm = gir[i] % (Math.PI * 2);
                if (gm < 0) gm += Math.PI * 2;
                int g = (int) Math.round(gm * 1000);
                int y10 = 1200;
                float x0 = vx[i], y0 = vy[i], z0 = vz[i];
                // The corners run (-a-b), (+a-b), (+a+b), (-a+b) with UVs u0v1, u1v1, u1v0, u0v0,
                // so the cell's v0 edge lands on the +b side.
                bb.m_5483_(x0 - ax - bx, y0 - ay - by, z0)
                        .m_85950_(lr, lg, lb, a).m_7421_(u0, v1).m_7120_(g, y10).m_5601_(sr, sg, sb).m_5752_();
                bb.m_5483_(x0 + ax - bx, y0 + ay - by, z0)
                        .m_85950_(lr, lg, lb, a).m_7421_(u1, v1).m_7120_(g, y10).m_5601_(sr, sg, sb).m_5752_();
                bb.m_5483_(x0 + ax + bx, y0 + ay + by, z0)
                        .m_85950_(lr, lg, lb, a).m_7421_(u1, v0).m_7120_(g, y10).m_5601_(sr, sg, sb).m_5752_();
                bb.m_5483_(x0 - ax + bx, y0 - ay + by, z0)
                        .m_85950_(lr, lg, lb, a).m_7421_(u0, v0).m_7120_(g, y10).m_5601_(sr, sg, sb).m_5752_();
            }
            BufferUploader.m_231202_(bb.m_231175_());
            tufosDesenhados = n;
        } finally {
            mvs.m_85849_();
            RenderSystem.applyModelViewMatrix();
            RenderSystem.depthMask(true);
            RenderSystem.enableCull();
            RenderSystem.defaultBlendFunc();
            ChampionsBlend.restoreVanillaCache();
            RenderSystem.enableDepthTest();
        }
    }

    /** Escurece o mundo e desenha as luzes e sombras sobre o chão. */
    static void mundo(Matrix4f vista, Vec3 cam, Vec3 centro, InvocacaoV2.Estado e,
                      float claraoRaio, InvocacaoChao chao, float bolasLuz) {
        // dark scales the full-screen darkening below.
        float dark = e.escuro();
        // The depth-test state is recorded so the finally block can restore it exactly, whether it
        // was on or off.
        boolean depth = GL11.glIsEnabled(GL11.GL_DEPTH_TEST);
        // Projection and vertex sorting are copied because the full-screen pass replaces them;
        // they are put back both after that pass and in finally.
        Matrix4f proj = new Matrix4f(RenderSystem.getProjectionMatrix());
        VertexSorting sort = RenderSystem.getVertexSorting();
        PoseStack mvs = RenderSystem.getModelViewStack();
        mvs.m_85836_();
        mvs.m_166856_();
        RenderSystem.applyModelViewMatrix();
        try {
            RenderSystem.enableBlend();
            RenderSystem.disableCull();
            RenderSystem.depthMask(false);
            RenderSystem.setShader(GameRenderer::m_172811_);
            // Escurecimento multiplicativo em tela cheia, só onde há geometria.
            if (dark > 0.01F) {
                // Darkness removes up to 62% of brightness and the bolt flash gives back up to
                // 0.45. With dark=1 and claraoRaio=0, dim is 0.38, giving r=0.342, g≈0.388,
                // b≈0.357, a slight green tint.
                float dim = 1F - dark * 0.62F + Math.min(0.45F, claraoRaio * 0.4F);
                float r = Math.min(1F, dim * (1F - 0.10F * dark)),
                        g = Math.min(1F, dim * (1F + 0.02F * dark)),
                        b = Math.min(1F, dim * (1F - 0.06F * dark));
                mvs.m_85836_(); mvs.m_166856_(); RenderSystem.applyModelViewMatrix();
                // An identity projection makes the corners -1..1 clip coordinates that cover the
                // whole screen.
                RenderSystem.setProjectionMatrix(new Matrix4f(), VertexSorting.f_276633_);
                RenderSystem.enableDepthTest();
                // With GREATER and z at 0.99998, pixels whose stored depth is still the far clear
                // value fail the test, so only pixels holding drawn geometry are multiplied.
                RenderSystem.depthFunc(GL11.GL_GREATER);
                // DST_COLOR, ZERO multiplies the framebuffer by the quad colour.
                RenderSystem.blendFunc(GL11.GL_DST_COLOR, GL11.GL_ZERO);
                BufferBuilder bb = Tesselator.m_85913_().m_85915_();
                bb.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85815_);
                float z = 0.99998F;
                bb.m_5483_(-1, -1, z).m_85950_(r, g, b, 1F).m_5752_();
                bb.m_5483_(1, -1, z).m_85950_(r, g, b, 1F).m_5752_();
                bb.m_5483_(1, 1, z).m_85950_(r, g, b, 1F).m_5752_();
                bb.m_5483_(-1, 1, z).m_85950_(r, g, b, 1F).m_5752_();
                BufferUploader.m_231202_(bb.m_231175_());
                RenderSystem.depthFunc(GL11.GL_LEQUAL);
                mvs.m_85849_(); RenderSystem.applyModelViewMatrix();
                RenderSystem.setProjectionMatrix(proj, sort);
            }
            // When InvocacaoLuzMundo.desenhar returns true, the centre disc and the body mark
            // below are switched off, since luz and lc become 0.
            boolean luzMundo = InvocacaoLuzMundo.desenhar(vista, cam, centro, e, bolasLuz);
            // Blend, cull, depth mask and shader are set again after desenhar, before the discs
            // are drawn.
            RenderSystem.enableBlend();
            RenderSystem.disableCull();
            RenderSystem.depthMask(false);
            RenderSystem.setShader(GameRenderer::m_172811_);
            // Disco de luz no centro do palco.
            float luz =
                    luzMundo ? 0F : Math.max(e.pilar() * 1.3F, 0.8F * e.nevoa()) + 1.4F * e.clarao()
                    + 0.35F * bolasLuz * (1F - e.pilar());
            if (luz > 0.01F) {
                RenderSystem.enableDepthTest();
                // DST_COLOR, ONE adds the destination times the source, so light brightens in
                // proportion to the existing colour and dark ground stays darker.
                RenderSystem.blendFunc(GL11.GL_DST_COLOR, GL11.GL_ONE);
                // The radius grows from 9 to 32 with pilar plus flash, and by up to 5 more with
                // fog.
                float raio = 9F + 23F * Math.min(1F, e.pilar() + e.clarao()) + 5F * e.nevoa();
                disco(vista, cam, centro, chao, raio, luz, e, 0F, 0F);
            }
            // Marca de luz no chão sob o corpo.
            float casca = e.frente() >= 1.5F ? 1F : Math.max(0F, Math.min(1F, e.frente()));
            float lc = (e.adeus() || luzMundo) ? 0F
                    : 0.55F * e.corpoLuz() * casca * (1F + 0.5F * e.calor());
            if (lc > 0.02F) {
                float sx = 0, sy = 0, sz = 0;
                int nn = 0;
                // Every fourth ELO entry whose ELO_OK flag is set is averaged into a centre point;
                // if none is set, no mark is drawn.
                for (int b = 0; b < InvocacaoCorpo.ELO.length; b += 4) {
                    if (InvocacaoCorpo.ELO_OK[b]) {
                        sx += InvocacaoCorpo.ELO[b][0]; sy += InvocacaoCorpo.ELO[b][1]; sz += InvocacaoCorpo.ELO[b][2]; nn++;
                    }
                }
                if (nn > 0) {
                    sx /= nn; sy /= nn; sz /= nn;
                    // Quanto mais alto o corpo, mais fraca a marca (mínimo de 30%).
                    float k = lc * Math.max(0.3F, Math.min(1F, 1.25F - sy / 45F));
                    RenderSystem.enableDepthTest();
                    RenderSystem.blendFunc(GL11.GL_DST_COLOR, GL11.GL_ONE);
                    // The mark widens by 0.3 per unit of height; sy=20 gives radius 26.
                    disco(vista, cam, centro, chao, 20F + 0.3F * Math.max(0, sy), k, e, sx, sz);
                }
            }
            // Sombras dos jogadores durante o clarão.
            if (e.clarao() > 0.02F) sombras(vista, cam, centro, chao, e.clarao());
        } finally {
            mvs.m_85849_();
            RenderSystem.applyModelViewMatrix();
            RenderSystem.depthFunc(GL11.GL_LEQUAL);
            RenderSystem.setProjectionMatrix(proj, sort);
            RenderSystem.defaultBlendFunc();
            RenderSystem.depthMask(true);
            RenderSystem.enableCull();
            ChampionsBlend.restoreVanillaCache();
            if (depth) RenderSystem.enableDepthTest(); else RenderSystem.disableDepthTest();
        }
    }

    /** Disco de luz sobre o chão, seguindo a altura do terreno. */
    private static void disco(Matrix4f vista, Vec3 cam, Vec3 centro, InvocacaoChao chao,
                              float raio, float luz, InvocacaoV2.Estado e, float cx, float cz) {
        // The 26×26 grid spans 2*raio. Terrain heights are sampled once at the 27×27 corner points
        // and lifted 0.04, so the disc sits just above the surface.
        int N = 26;
        float passo = raio * 2F / N;
        float[][] h = new float[N + 1][N + 1];
        for (int i = 0; i <= N; i++) for (int j = 0; j <= N; j++)
            h[i][j] = chao.em(cx - raio + i * passo, cz - raio + j * passo) + 0.04F;
        BufferBuilder bb = Tesselator.m_85913_().m_85915_();
        bb.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85815_);
        float ox = (float) (centro.f_82479_ - cam.f_82479_), oy = (float) (centro.f_82480_ - cam.f_82480_),
                oz = (float) (centro.f_82481_ - cam.f_82481_);
        float t = e.t();
        for (int i = 0; i < N; i++) for (int j = 0; j < N; j++) {
            int[][] cs = {{i, j}, {i + 1, j}, {i + 1, j + 1}, {i, j + 1}};
            for (int[] c : cs) {
                float x = -raio + c[0] * passo, z = -raio + c[1] * passo;
                // Brightness is (1-d)² with an ±8% flicker. It is zero at and beyond raio, so the
                // square grid reads as a round disc; d=0.5 gives 0.25*luz before the flicker.
                float d = (float) Math.sqrt(x * x + z * z) / raio;
                float k = Math.max(0F, 1F - d);
                k = k * k * (1F + 0.08F * (float) Math.sin(t * 9F + d * 6F)) * luz;
                // Colours keep the warm 1.1 : 0.74 : 0.26 ratio, with each channel clamped to 1;
                // the blend mode comes from the caller.
                bb.m_252986_(vista, x + cx + ox, h[c[0]][c[1]] + oy, z + cz + oz)
                        .m_85950_(Math.min(1F, 1.1F * k), Math.min(1F, 0.74F * k), Math.min(1F, 0.26F * k), 1F).m_5752_();
            }
        }
        BufferUploader.m_231202_(bb.m_231175_());
    }

    /** Sombras projetadas radialmente dos jogadores, seguindo a altura do chão. */
    private static void sombras(Matrix4f vista, Vec3 cam, Vec3 centro, InvocacaoChao chao, float forca) {
        Minecraft mc = Minecraft.m_91087_();
        // Without a loaded level there are no players, and the blend mode is left unchanged.
        if (mc.f_91073_ == null) return;
        // Multiplicative blend: white leaves the ground untouched and grey darkens it.
        RenderSystem.blendFunc(GL11.GL_DST_COLOR, GL11.GL_ZERO);
        BufferBuilder bb = Tesselator.m_85913_().m_85915_();
        bb.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85815_);
        float ox = (float) (centro.f_82479_ - cam.f_82479_), oy = (float) (centro.f_82480_ - cam.f_82480_),
                oz = (float) (centro.f_82481_ - cam.f_82481_);
        int n = 0;
        for (Player p : mc.f_91073_.m_6907_()) {
            float x = (float) (p.m_20185_() - centro.f_82479_), z = (float) (p.m_20189_() - centro.f_82481_);
            float d = (float) Math.sqrt(x * x + z * z);
            // Only players between 1.2 and 16 units from the centre, measured horizontally, cast a
            // shadow.
            if (d < 1.2F || d > 16F) continue;
            // dx/dz is the unit direction away from the centre, and px/pz is a perpendicular
            // half-width of 0.45.
            float dx = x / d, dz = z / d, px = -dz * 0.45F, pz = dx * 0.45F;
            // Length runs from 1.5 with no flash to 11.5 at full flash.
            float comp = (1.5F + 10.0F * forca);
            float y0 = chao.em(x, z) + 0.05F;
            float y1 = chao.em(x + dx * comp, z + dz * comp) + 0.05F;
            // The near edge is grey at 1 - 0.62*forca and the far edge is white and 1.6 times
            // wider, so each shadow fades and spreads along its length.
            float k = 1F - 0.62F * forca;
            bb.m_252986_(vista, x - px + ox, y0 + oy, z - pz + oz).m_85950_(k, k, k, 1F).m_5752_();
            bb.m_252986_(vista, x + px + ox, y0 + oy, z + pz + oz).m_85950_(k, k, k, 1F).m_5752_();
            bb.m_252986_(vista, x + dx * comp + px * 1.6F + ox, y1 + oy, z + dz * comp + pz * 1.6F + oz)
                    .m_85950_(1F, 1F, 1F, 1F).m_5752_();
            bb.m_252986_(vista, x + dx * comp - px * 1.6F + ox, y1 + oy, z + dz * comp - pz * 1.6F + oz)
                    .m_85950_(1F, 1F, 1F, 1F).m_5752_();
            n++;
        }
        // Sem sombras, o buffer é descartado.
        if (n > 0) BufferUploader.m_231202_(bb.m_231175_());
        else bb.m_231175_().m_231200_();
    }

    /** Cor da névoa do shader dimensionada pelo breu/clarão. */
    static float[] nevoa(float r, float g, float b, InvocacaoV2.Estado e, float claraoRaio) {
        // Fog is pulled toward a dark green by up to 85% of darkness, and the flash adds at most
        // 0.5. With r=0.5, escuro=1 and no flash, the result is 0.5*0.15 + 0.03*0.85 = 0.1005.
        float d = e.escuro() * 0.85F;
        float f = Math.min(0.5F, claraoRaio * 0.35F);
        return new float[]{
                r * (1F - d) + 0.030F * d + f * 0.70F,
                g * (1F - d) + 0.070F * d + f * 0.70F,
                b * (1F - d) + 0.050F * d + f * 0.45F};
    }

    /**
     * Ground-height callback taking stage-local x and z; disco and sombras call it so discs and
     * shadows follow the terrain.
     */
    public interface InvocacaoChao {
        float em(float x, float z);
    }
}

package com.dragonminez.champions.esferas.porunga;

import com.dragonminez.champions.client.CenaPosShader;
import com.dragonminez.champions.client.ChampionsBlend;
import com.dragonminez.champions.colheita.cliente.AmPalcoGl;
import com.dragonminez.champions.colheita.cliente.AmPalcoNuvens;
import com.dragonminez.champions.dragon.invocacao.InvocacaoRaios;
import com.dragonminez.champions.dragon.invocacao.InvocacaoShaders;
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
 * Céu de Namek na invocação do Porunga: o domo com os três sóis, as nuvens em tufos, a luz e o
 * breu sobre o mundo e a cor da névoa.
 */
public final class PorungaCeu {
    private PorungaCeu() {}

    // =============================================================
    //  Domo: esfera em espaço de câmera, gradiente zênite→horizonte,
    //  e os três sóis de Namek ao longo da frente do altar.
    // =============================================================

    /** Zênite e horizonte do breu de Namek (verde escuro). */
    private static final float[] BREU = {0.012F, 0.055F, 0.035F, 0.05F, 0.13F, 0.075F};

    /** Giro (graus, a partir da frente) e altura (graus) de cada sol. */
    private static final float[][] SOIS = {{-16F, 24F}, {0F, 31F}, {15F, 19F}};

    /**
     * Pinta o domo do céu, os sóis pela intensidade de cada um e, no clarão dos raios, um anel
     * aditivo por cima. horizonte traz a cor atual do céu (0..2) e da névoa (3..5), ou null.
     */
    static void domo(Matrix4f pose, PorungaEstado.Estado e, float clarao, float cobre, float[] horizonte,
                     float solX, float solZ) {
        float k = e.escuro();
        // Nothing would be visible, so this returns before any render state is touched.
        if (k <= 0.01F && clarao <= 0.01F && cobre <= 0.01F) return;
        // Paired with CenaPosShader.fimCeu() at the end of the method.
        CenaPosShader.soCeu();
        RenderSystem.depthMask(false);
        RenderSystem.enableBlend();
        RenderSystem.disableCull();
        RenderSystem.setShader(GameRenderer::m_172811_);
        RenderSystem.defaultBlendFunc();
        if (cobre > 0.01F && horizonte != null) {
            // The game colours move toward the Namek dark by k; at k = 0 they are kept.
            float[] c = new float[6];
            for (int i = 0; i < 6; i++) c[i] = horizonte[i] + (BREU[i] - horizonte[i]) * k;
            // Alpha never drops below cobre, so the cover stays opaque while k is still small.
            anel(pose, c[0], c[1], c[2], c[3], c[4], c[5], Math.max(cobre, k), Math.max(cobre, k * 0.92F));
            // Os sóis só aparecem com o domo cobrindo o céu do jogo.
            sois(pose, e, cobre, solX, solZ);
        } else {
            anel(pose, BREU[0], BREU[1], BREU[2], BREU[3], BREU[4], BREU[5], k, k * 0.92F);
        }
        // Flash dos raios: anel extra aditivo, verde-claro.
        if (clarao > 0.01F) {
            RenderSystem.blendFunc(GL11.GL_SRC_ALPHA, GL11.GL_ONE);
            anel(pose, 0.45F, 0.75F, 0.5F, 0.6F, 0.85F, 0.55F, clarao * 0.3F, clarao * 0.2F);
        }
        RenderSystem.defaultBlendFunc();
        RenderSystem.depthMask(true);
        RenderSystem.enableCull();
        RenderSystem.enableDepthTest();
        ChampionsBlend.restoreVanillaCache();
        CenaPosShader.fimCeu();
    }

    /** Esfera de raio 80; a cor vai do horizonte (metade de baixo) ao zênite. */
    private static void anel(Matrix4f m, float r0, float g0, float b0, float r1, float g1, float b1,
                             float aZen, float aHor) {
        BufferBuilder bb = Tesselator.m_85913_().m_85915_();
        bb.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85815_);
        final int rings = 12;
        final int slices = 32;
        final float raio = 80F;
        for (int i = 0; i < rings; i++) {
            for (int j = 0; j < slices; j++) {
                double t0 = -Math.PI / 2 + Math.PI * i / rings;
                double t1 = -Math.PI / 2 + Math.PI * (i + 1) / rings;
                double fase0 = Math.PI * 2 * j / slices;
                double fase1 = Math.PI * 2 * (j + 1) / slices;
                // k = max(0, sin t): 0 on and below the horizon, 1 at the zenith.
                float k0 = (float) Math.max(0, Math.sin(t0));
                float k1 = (float) Math.max(0, Math.sin(t1));
                v(bb, m, raio, t0, fase0, k0, r0, g0, b0, r1, g1, b1, aZen, aHor);
                v(bb, m, raio, t1, fase0, k1, r0, g0, b0, r1, g1, b1, aZen, aHor);
                v(bb, m, raio, t1, fase1, k1, r0, g0, b0, r1, g1, b1, aZen, aHor);
                v(bb, m, raio, t0, fase1, k0, r0, g0, b0, r1, g1, b1, aZen, aHor);
            }
        }
        BufferUploader.m_231202_(bb.m_231175_());
    }

    private static void v(BufferBuilder bb, Matrix4f m, float raio, double t, double p, float k,
                          float r0, float g0, float b0, float r1, float g1, float b1, float aZ, float aH) {
        bb.m_252986_(m, (float) (Math.cos(t) * Math.cos(p)) * raio, (float) Math.sin(t) * raio,
                (float) (Math.cos(t) * Math.sin(p)) * raio)
                .m_85950_(r1 + (r0 - r1) * k, g1 + (g0 - g1) * k, b1 + (b0 - b1) * k,
                        aH + (aZ - aH) * k).m_5752_();
    }

    /** Os três sóis: discos aditivos com halo, cada um apagando pela sua intensidade. */
    private static void sois(Matrix4f m, PorungaEstado.Estado e, float cobre, float solX, float solZ) {
        BufferBuilder bb = Tesselator.m_85913_().m_85915_();
        bb.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85815_);
        int n = 0;
        double frente = Math.atan2(solZ, solX);
        for (int i = 0; i < SOIS.length; i++) {
            float forca = e.sol(i) * cobre;
            if (forca <= 0.01F) continue;
            double giro = frente + Math.toRadians(SOIS[i][0]);
            double alto = Math.toRadians(SOIS[i][1]);
            // Centre on a sphere just inside the dome (radius 78).
            Vector3f d = new Vector3f((float) (Math.cos(alto) * Math.cos(giro)), (float) Math.sin(alto),
                    (float) (Math.cos(alto) * Math.sin(giro)));
            Vector3f lado = new Vector3f(d).cross(0F, 1F, 0F).normalize();
            Vector3f cima = new Vector3f(lado).cross(d).normalize();
            d.mul(78F);
            disco(bb, m, d, lado, cima, 2.2F, 1F, 1F, 0.9F, forca, forca);
            disco(bb, m, d, lado, cima, 9F, 0.7F, 1F, 0.75F, forca * 0.35F, 0F);
            n++;
        }
        if (n == 0) {
            bb.m_231175_().m_231200_();
            return;
        }
        RenderSystem.blendFunc(GL11.GL_SRC_ALPHA, GL11.GL_ONE);
        BufferUploader.m_231202_(bb.m_231175_());
        RenderSystem.defaultBlendFunc();
    }

    /** Disco de 16 fatias: alfa aCentro no meio e aBorda na borda. */
    private static void disco(BufferBuilder bb, Matrix4f m, Vector3f c, Vector3f lado, Vector3f cima, float raio,
                              float r, float g, float b, float aCentro, float aBorda) {
        final int fatias = 16;
        for (int j = 0; j < fatias; j++) {
            double a0 = Math.PI * 2 * j / fatias;
            double a1 = Math.PI * 2 * (j + 1) / fatias;
            // Each slice is a quad whose first two corners sit together at the centre.
            bb.m_252986_(m, c.x, c.y, c.z).m_85950_(r, g, b, aCentro).m_5752_();
            bb.m_252986_(m, c.x, c.y, c.z).m_85950_(r, g, b, aCentro).m_5752_();
            borda(bb, m, c, lado, cima, raio, a0, r, g, b, aBorda);
            borda(bb, m, c, lado, cima, raio, a1, r, g, b, aBorda);
        }
    }

    private static void borda(BufferBuilder bb, Matrix4f m, Vector3f c, Vector3f lado, Vector3f cima, float raio,
                              double a, float r, float g, float b, float alfa) {
        float cx = (float) Math.cos(a) * raio, cy = (float) Math.sin(a) * raio;
        bb.m_252986_(m, c.x + lado.x * cx + cima.x * cy, c.y + lado.y * cx + cima.y * cy,
                c.z + lado.z * cx + cima.z * cy).m_85950_(r, g, b, alfa).m_5752_();
    }

    // =============================================================
    //  Nuvens em "tufos": quads virados para a câmera, desenhados
    //  do mais longe ao mais perto.
    // =============================================================

    static final int TUFOS = 260;

    private static final float[] TY = new float[TUFOS], TR = new float[TUFOS], TA = new float[TUFOS];
    private static final float[] TV = new float[TUFOS], TS = new float[TUFOS];
    /** Variante do atlas 2x2 (0..3). */
    private static final int[] TVAR = new int[TUFOS];
    private static long sementeTufos = Long.MIN_VALUE;
    /** Nº de tufos submetidos ao render no último quadro. */
    static int tufosDesenhados;

    private static void semear(long semente) {
        // The same seed always yields the same layout, so it is rebuilt only when the seed changes.
        if (sementeTufos == semente) return;
        sementeTufos = semente;
        Random r = new Random(semente ^ 0x2F5A1C3DL);
        for (int i = 0; i < TUFOS; i++) {
            // The first 80 tufts ring the altar at radius 18..62; the rest spread over 55..230.
            boolean olho = i < 80;
            float raio = olho
                    ? 18F + 44F * r.nextFloat()
                    : 55F + 175F * (float) Math.sqrt(r.nextFloat());
            TR[i] = raio;
            TA[i] = r.nextFloat() * 6.283F;
            TY[i] = (olho ? 120 : 112) + r.nextFloat() * (olho ? 24 : 36) + (raio > 150 ? -10 : 0);
            TS[i] = (olho ? 26F : 36F) + r.nextFloat() * (olho ? 24F : 44F);
            TV[i] = r.nextFloat();
            TVAR[i] = r.nextFloat() < 0.15F ? 3 : r.nextInt(3);
        }
    }

    static void nuvens(Matrix4f vista, Vec3 cam, Vec3 centro, PorungaEstado.Estado e,
                       long semente, List<InvocacaoRaios.Raio> raios) {
        // Reset first, so every early return reports zero drawn tufts.
        tufosDesenhados = 0;
        float op = e.nuvens();
        if (op <= 0.01F) return;
        ShaderInstance s = InvocacaoShaders.NUVEM;
        if (s == null) return;
        semear(semente);
        AmPalcoGl.Tex atlas = AmPalcoNuvens.atlas();
        float t = e.t();
        // Only the rotation of the view is kept; the translation comes from subtracting cam.
        Matrix3f giro = new Matrix3f(vista);

        Vector3f p = new Vector3f();
        Vector3f tg = new Vector3f();
        int n = 0;
        float[] vx = new float[TUFOS], vy = new float[TUFOS], vz = new float[TUFOS];
        long[] chave = new long[TUFOS];
        float[][] luz = new float[TUFOS][3], som = new float[TUFOS][3];
        float[] alfa = new float[TUFOS], tam = new float[TUFOS], gir = new float[TUFOS];
        int[] variante = new int[TUFOS];

        // Luz verde do núcleo do dragão e da névoa sobre o altar.
        float nucleo = Math.max(0.5F * e.luz() * Math.max(0F, e.forma()), Math.max(0.4F * e.nevoa(), 0.5F * e.calor()));
        for (int i = 0; i < TUFOS; i++) {
            // Inner tufts orbit faster: the angular speed is 1/(R+20).
            float w = 1F / (TR[i] + 20F);
            float ang = TA[i] + t * w;
            float x = (float) Math.cos(ang) * TR[i];
            float z = (float) Math.sin(ang) * TR[i];
            float y = TY[i];

            // Tufts with radius below 28 fade out toward 14.
            float a = op * (TR[i] < 28F ? PorungaEstado.suave(14F, 28F, TR[i]) : 1F)
                    * (0.95F + 0.05F * TV[i]);

            float perto = Math.max(0F, 1F - TR[i] / 95F);
            float verde = nucleo * perto * perto;
            float lr = 0.03F + 0.25F * verde;
            float lg = 0.06F + 0.62F * verde;
            float lb = 0.045F + 0.32F * verde;

            // Cada raio vivo acende as nuvens perto do seu clarão.
            for (InvocacaoRaios.Raio r : raios) {
                float f = r.forca(t);
                if (f <= 0F) continue;
                float dx = x - r.clarao()[0], dy = y - r.clarao()[1], dz = z - r.clarao()[2];
                float d2 = dx * dx + dy * dy * 0.5F + dz * dz;
                float k = f * 1.6F * (float) Math.exp(-d2 / 6050F);
                lr += 0.62F * k;
                lg += 0.98F * k;
                lb += 0.62F * k;
            }
            p.set((float) (x + centro.f_82479_ - cam.f_82479_),
                    (float) (y + centro.f_82480_ - cam.f_82480_),
                    (float) (z + centro.f_82481_ - cam.f_82481_));
            giro.transform(p);
            // Points behind the camera, or within one unit of its plane, are dropped.
            if (p.z > -1F) continue;

            vx[n] = p.x;
            vy[n] = p.y;
            vz[n] = p.z;
            luz[n][0] = lr;
            luz[n][1] = lg;
            luz[n][2] = lb;
            som[n][0] = 0.010F + 0.04F * verde;
            som[n][1] = 0.026F + 0.10F * verde;
            som[n][2] = 0.020F + 0.05F * verde;
            alfa[n] = a;
            tam[n] = TS[i];
            variante[n] = TVAR[i];
            // The quad turns with the orbit's tangent on screen, plus up to ±0.3 rad of jitter.
            tg.set(-(float) Math.sin(ang), 0F, (float) Math.cos(ang));
            giro.transform(tg);
            gir[n] = (float) Math.atan2(tg.y, tg.x) + (TV[i] - 0.5F) * 0.6F;
            // Sort key: squared distance in the high bits, index in the low bits.
            chave[n] = ((long) Float.floatToIntBits(
                    p.x * p.x + p.y * p.y + p.z * p.z) << 32) | (n & 0xffffffffL);
            n++;
        }
        if (n == 0) return;

        Arrays.sort(chave, 0, n);

        RenderSystem.setShaderTexture(0, atlas.id());
        AmPalcoGl.premult(s);
        RenderSystem.setShader(() -> s);
        Vector4f sol = new Vector4f(0F, -1F, 0F, 0F);
        new Matrix4f(vista).transform(sol);
        AmPalcoGl.u(s, "CamPos", 0F, (float) (cam.f_82480_ - centro.f_82480_), 0F);
        AmPalcoGl.u(s, "SolV", sol.x, sol.y, sol.z);
        AmPalcoGl.u(s, "SolCor", 0.2F * nucleo, 0.5F * nucleo, 0.28F * nucleo);
        AmPalcoGl.u(s, "Prata", new float[]{0.32F});
        AmPalcoGl.u(s, "NevoaCor", 0.01F, 0.03F, 0.02F);
        AmPalcoGl.u(s, "Nevoa", 0F, 0F, 0F, 1F);
        AmPalcoGl.u(s, "Perto", 2F, 10F);
        AmPalcoGl.u(s, "Exposicao", new float[]{1.25F});
        // The vertices are already in view space: identity model-view.
        RenderSystem.depthMask(false);
        RenderSystem.enableDepthTest();
        RenderSystem.disableCull();
        PoseStack mvs = RenderSystem.getModelViewStack();
        mvs.m_85836_();
        mvs.m_166856_();
        RenderSystem.applyModelViewMatrix();
        try {
            BufferBuilder bb = Tesselator.m_85913_().m_85915_();
            bb.m_166779_(VertexFormat.Mode.QUADS, CenaPosShader.FORMATO_NUVEM);
            float in = 0.004F;
            for (int r = n - 1; r >= 0; r--) {
                // The low 32 bits of the key hold the packed index.
                int i = (int) chave[r];
                int vi = variante[i];
                float c = (float) Math.cos(gir[i]), sn = (float) Math.sin(gir[i]);
                float hx = tam[i] * 0.5F * 1.5F, hy = tam[i] * 0.5F;
                float ax = c * hx, ay = sn * hx, bx = -sn * hy, by = c * hy;
                float u0 = (vi % 2) * 0.5F + in * 0.5F;
                float u1 = (vi % 2) * 0.5F + 0.5F - in * 0.5F;
                float v0 = (vi / 2) * 0.5F + in * 0.5F;
                float v1 = (vi / 2) * 0.5F + 0.5F - in * 0.5F;
                // Light 0..2 is halved into the 0..1 colour range; shadow 0..1 maps to -1..1.
                float lr = Math.min(2F, luz[i][0]) * 0.5F, lg = Math.min(2F, luz[i][1]) * 0.5F,
                        lb = Math.min(2F, luz[i][2]) * 0.5F;
                float a = Math.min(1F, alfa[i]);
                float sr = som[i][0] * 2F - 1F, sg = som[i][1] * 2F - 1F, sb = som[i][2] * 2F - 1F;
                // The rotation goes as integer milliradians, 0..6283.
                double gm = gir[i] % (Math.PI * 2);
                if (gm < 0) gm += Math.PI * 2;
                int g = (int) Math.round(gm * 1000);
                int y10 = 1200;
                float x0 = vx[i], y0 = vy[i], z0 = vz[i];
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
            // Set only after the upload, so an exception leaves it at 0.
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

    // =============================================================
    //  Mundo: breu sobre a geometria, luz verde no chão do altar e
    //  sombras dos jogadores no clarão dos raios.
    // =============================================================

    /**
     * Escurece o mundo (só com escurecer ligado) e desenha a luz e as sombras sobre o chão.
     * chao dá a altura do chão relativa ao altar.
     */
    static void mundo(Matrix4f vista, Vec3 cam, Vec3 centro, PorungaEstado.Estado e,
                      float claraoRaio, Chao chao, boolean escurecer) {
        float dark = e.escuro();
        // Depth-test state is saved so the finally block can put it back exactly.
        boolean depth = GL11.glIsEnabled(GL11.GL_DEPTH_TEST);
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
            if (escurecer && dark > 0.01F) {
                // With dark = 1 and no flash, dim = 0.38; the flash adds back at most 0.45. The
                // tint leans green: red -12%, green +3%, blue -4% at full dark.
                float dim = 1F - dark * 0.62F + Math.min(0.45F, claraoRaio * 0.4F);
                float r = Math.min(1F, dim * (1F - 0.12F * dark)),
                        g = Math.min(1F, dim * (1F + 0.03F * dark)),
                        b = Math.min(1F, dim * (1F - 0.04F * dark));
                // An identity projection makes the corners clip coordinates; GL_GREATER at
                // z = 0.99998 touches only pixels where geometry was drawn, not bare sky.
                RenderSystem.setProjectionMatrix(new Matrix4f(), VertexSorting.f_276633_);
                RenderSystem.enableDepthTest();
                RenderSystem.depthFunc(GL11.GL_GREATER);
                // DST_COLOR/ZERO multiplies the framebuffer by (r, g, b).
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
                RenderSystem.setProjectionMatrix(proj, sort);
            }
            // Luz verde no chão do altar: clarão, névoa, calor e a luz do adeus.
            float luz = 1.2F * e.flash() + 0.7F * e.nevoa() + 0.5F * e.calor() + 0.9F * e.luzAdeus()
                    + 0.3F * claraoRaio;
            if (luz > 0.01F) {
                RenderSystem.enableDepthTest();
                // DST_COLOR/ONE gives dst·(1 + src): it brightens what is there, black stays black.
                RenderSystem.blendFunc(GL11.GL_DST_COLOR, GL11.GL_ONE);
                float raio = 8F + 18F * Math.min(1F, e.flash() + e.nevoa() + e.luzAdeus());
                disco(vista, cam, centro, chao, raio, luz, e.t());
            }
            // Sombras dos jogadores durante o clarão dos raios.
            if (claraoRaio > 0.02F) sombras(vista, cam, centro, chao, Math.min(1F, claraoRaio));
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
    private static void disco(Matrix4f vista, Vec3 cam, Vec3 centro, Chao chao, float raio, float luz, float t) {
        // A 24×24 grid takes 25×25 height samples; 0.04 lifts it just above the terrain.
        int N = 24;
        float passo = raio * 2F / N;
        float[][] h = new float[N + 1][N + 1];
        for (int i = 0; i <= N; i++) for (int j = 0; j <= N; j++)
            h[i][j] = chao.em(-raio + i * passo, -raio + j * passo) + 0.04F;
        BufferBuilder bb = Tesselator.m_85913_().m_85915_();
        bb.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85815_);
        float ox = (float) (centro.f_82479_ - cam.f_82479_), oy = (float) (centro.f_82480_ - cam.f_82480_),
                oz = (float) (centro.f_82481_ - cam.f_82481_);
        for (int i = 0; i < N; i++) for (int j = 0; j < N; j++) {
            int[][] cs = {{i, j}, {i + 1, j}, {i + 1, j + 1}, {i, j + 1}};
            for (int[] c : cs) {
                float x = -raio + c[0] * passo, z = -raio + c[1] * passo;
                // Brightness falls quadratically to 0 at the rim, with a ±8% flicker.
                float d = (float) Math.sqrt(x * x + z * z) / raio;
                float k = Math.max(0F, 1F - d);
                k = k * k * (1F + 0.08F * (float) Math.sin(t * 9F + d * 6F)) * luz;
                bb.m_252986_(vista, x + ox, h[c[0]][c[1]] + oy, z + oz)
                        .m_85950_(Math.min(1F, 0.42F * k), Math.min(1F, 1.05F * k), Math.min(1F, 0.58F * k), 1F)
                        .m_5752_();
            }
        }
        BufferUploader.m_231202_(bb.m_231175_());
    }

    /** Sombras projetadas radialmente dos jogadores, seguindo a altura do chão. */
    private static void sombras(Matrix4f vista, Vec3 cam, Vec3 centro, Chao chao, float forca) {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null) return;
        RenderSystem.blendFunc(GL11.GL_DST_COLOR, GL11.GL_ZERO);
        BufferBuilder bb = Tesselator.m_85913_().m_85915_();
        bb.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85815_);
        float ox = (float) (centro.f_82479_ - cam.f_82479_), oy = (float) (centro.f_82480_ - cam.f_82480_),
                oz = (float) (centro.f_82481_ - cam.f_82481_);
        int n = 0;
        for (Player p : mc.f_91073_.m_6907_()) {
            float x = (float) (p.m_20185_() - centro.f_82479_), z = (float) (p.m_20189_() - centro.f_82481_);
            float d = (float) Math.sqrt(x * x + z * z);
            // Players nearer than 1.2 (which keeps the division away from zero) or beyond 16 are skipped.
            if (d < 1.2F || d > 16F) continue;
            float dx = x / d, dz = z / d, px = -dz * 0.45F, pz = dx * 0.45F;
            float comp = 1.5F + 10.0F * forca;
            float y0 = chao.em(x, z) + 0.05F;
            float y1 = chao.em(x + dx * comp, z + dz * comp) + 0.05F;
            // The near edge darkens to 1 - 0.62·forca; the white far edge leaves the ground as is.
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

    // =============================================================
    //  Névoa e caches.
    // =============================================================

    /** Cor da névoa do jogo levada ao breu verde de Namek e clareada pelo clarão dos raios. */
    static float[] nevoa(float r, float g, float b, PorungaEstado.Estado e, float claraoRaio) {
        // Blends toward (0.025, 0.07, 0.045) by up to 85%; the flash term is capped at 0.5.
        float d = e.escuro() * 0.85F;
        float f = Math.min(0.5F, claraoRaio * 0.35F);
        return new float[]{
                r * (1F - d) + 0.025F * d + f * 0.45F,
                g * (1F - d) + 0.070F * d + f * 0.75F,
                b * (1F - d) + 0.045F * d + f * 0.50F};
    }

    /** Solta o arranjo das nuvens, refeito na próxima cena. */
    static void liberar() {
        sementeTufos = Long.MIN_VALUE;
        tufosDesenhados = 0;
    }

    /** Altura do chão num ponto dado em x/z relativos ao altar. */
    public interface Chao {
        float em(float x, float z);
    }
}

/*
 * Builds and draws the colossus accents: for one instance, semeadora turns each spine direction by
 * a slow spin, maps it through the object matrix, and queues ribbons (fita) and square sprites
 * (ponto) that face the camera into one shared BufferBuilder. comecar opens a batch and resets the
 * quad count, and desenhar uploads the batch to a shared VertexBuffer and draws it with a radial
 * sprite built on first use. The camera axes and pixel scale stored at the start of semeadora are
 * static fields read by fita and ponto, so the emitters only work after that setup. soltar frees
 * the GPU objects, and the next draw rebuilds them.
 */
package com.dragonminez.champions.fauna.espaco.cliente.colossos;

import com.dragonminez.champions.client.ChampionsBlend;
import com.dragonminez.champions.fauna.espaco.FaunaEspacoCliente;
import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexBuffer;
import com.mojang.blaze3d.vertex.VertexFormat;

import net.minecraft.client.Minecraft;
import net.minecraft.client.ParticleStatus;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.texture.DynamicTexture;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * Buffer de polígonos dos acentos do colosso: as faixas dos espinhos longos
 * e a sementeira das pontas, desenhadas com um sprite radial gerado em memória.
 */
final class FaunaColossosFx {

    private FaunaColossosFx() {}

    /**
     * Shared by every call and instance; created by the first comecar with 262144 bytes of initial
     * capacity.
     */
    private static BufferBuilder bb;
    /**
     * Created on the first non-empty desenhar and released by soltar.
     */
    private static VertexBuffer vb;
    private static DynamicTexture radial;
    private static int quads; // faixas/pontos acumulados para o flush corrente

    /**
     * Scratch vectors reused for each spine and seed so a frame allocates nothing; calls must not
     * overlap because they share them.
     */
    private static final Vector3f P = new Vector3f(), A = new Vector3f(), B = new Vector3f(),
            C = new Vector3f(), Q = new Vector3f(), R0 = new Vector3f(), R1 = new Vector3f(),
            R2 = new Vector3f(), R3 = new Vector3f();
    /**
     * Output pair filled by ColossoLod.larguraMinima: index 0 is the adjusted width, index 1 the
     * adjusted alpha.
     */
    private static final double[] LA = new double[2];
    /**
     * Colours scaled from 0–255 to 0–1 by lin, e.g. 0xE6 gives about 0.902.
     */
    private static final float[] CREME = lin(0xE6, 0xD8, 0xB8), AMBAR = lin(0xFF, 0xD9, 0x8A);
    /**
     * The first two rows of the view rotation give the camera's right and up axes for ponto, and
     * porPx is the world size of one pixel at distance 1.
     */
    private static float dx0, dy0, dz0, dx1, dy1, dz1, porPx;

    /**
     * Empilha e desenha os acentos de UM colosso: as faixas dos espinhos longos
     * (mistura translúcida) e, depois, as sementes das pontas (mistura aditiva),
     * antes de soltas como pontos âmbar e, após soltas, com rastro.
     */
    static void semeadora(FaunaColossos.Inst in, Matrix4f obj, Matrix4f view, Matrix4f proj,
                          double t, double tb, boolean espinhosLongos, boolean sementesSoltas,
                          float pre, float fade, float[] luzMundo, int alturaJanela) {
        MalhaColosso m = in.pose.malha();
        // With no spines the method returns before opening any batch, so nothing is drawn.
        if (m.espinhos.length == 0) return;
        int k = sementesPorPonta(); // quantidade conforme o ajuste de partículas
        // A NaN release time means no seed has been released yet: tS becomes +infinity below and
        // every seed stays attached.
        boolean tem = !Double.isNaN(tb);
        dx0 = view.m00(); dy0 = view.m10(); dz0 = view.m20();
        dx1 = view.m01(); dy1 = view.m11(); dz1 = view.m21();
        // Screen height at distance 1 spans 2/|m11| units, so dividing by the pixel rows gives the
        // size per pixel; m11 = 1 and 1000 rows give 0.002. Math.max avoids dividing by a zero
        // height.
        porPx = 2f / (Math.abs(proj.m11()) * Math.max(1, alturaJanela));
        // One full turn every 600 units of t; the modulo keeps the angle small so float cos/sin
        // stay precise. t = 150 gives π/2.
        double giro = t * 2 * Math.PI / 600 % (2 * Math.PI);
        float cg = (float) Math.cos(giro), sg = (float) Math.sin(giro);

        if (espinhosLongos) {
            comecar();
            for (int i = 0; i < m.espinhos.length; i++) {
                float[] q = m.espinhos[i];
                float dx = q[0] * cg - q[1] * sg, dy = q[0] * sg + q[1] * cg, dz = q[2];
                // A lies on the core surface and B at the tip, raioNucleo plus the spine length in
                // q[3].
                obj.transformPosition(dx * m.raioNucleo, dy * m.raioNucleo, dz * m.raioNucleo, A);
                obj.transformPosition(dx * (m.raioNucleo + q[3]), dy * (m.raioNucleo + q[3]),
                        dz * (m.raioNucleo + q[3]), B);
                C.set(A).lerp(B, 0.5f);
                Q.set(B).sub(A).normalize();
                // Shading runs from 0.32 (facing away from the light) to 1.0; a spine
                // perpendicular to the light gets 0.32 + 0.68·0.5 = 0.66.
                float kz = 0.32f + 0.68f * Math.max(0f, 0.5f + 0.5f * (Q.x * luzMundo[0] + Q.y * luzMundo[1] + Q.z * luzMundo[2]));
                float r = CREME[0] * kz, g = CREME[1] * kz, b = CREME[2] * kz;
                // Two ribbons make a spine that tapers from 8 to 5 to 2.5 times escala between
                // base and tip.
                fita(A, C, 8f * in.escala, 5f * in.escala, 0.85f * fade, 0.85f * fade, r, g, b);
                fita(C, B, 5f * in.escala, 2.5f * in.escala, 0.85f * fade, 0.85f * fade, r, g, b);
            }
            // The translucent spine batch is drawn before the additive seed batch is opened.
            desenhar(view, proj, false);
        }
        comecar();
        for (int i = 0; i < m.espinhos.length; i++) {
            float[] q = m.espinhos[i];
            // Only spines with q[4] equal to zero carry a seed.
            if (q[4] != 0f) continue;
            double tS = tem ? tb + PoseColosso.solta(m, i) : Double.POSITIVE_INFINITY;
            if (t < tS) {
                // Attached seeds appear only when long spines or released seeds are shown.
                if (espinhosLongos || sementesSoltas) {
                    // semente ainda presa: ponto âmbar na ponta do espinho
                    float dx = q[0] * cg - q[1] * sg, dy = q[0] * sg + q[1] * cg, dz = q[2];
                    float L = m.raioNucleo + q[3];
                    obj.transformPosition(dx * L, dy * L, dz * L, A);
                    // pre raises the alpha up to 2.4 times; at pre = 1 it reaches 2.16·fade, which
                    // ponto clamps to 1.
                    ponto(A, AMBAR, 0.9f * (1f + 1.4f * pre) * fade, 30f * in.escala);
                }
                continue;
            }
            double tau = t - tS; // aqui tS já passou
            // After 160 units a released seed is dropped; its life factor there is e^-4, about
            // 0.018.
            if (tau > 160) continue;
            float vida = (float) Math.exp(-tau / 40.0);
            float brilho = (float) ((0.9 + 0.6 * PoseColosso.soco(tau, 0.0, 0.05, 0.5)) * vida) * fade;
            for (int j = 0; j < k; j++) {
                // Maps k seeds onto the 7 slots: k = 3 picks slots 0, 2 and 4, and k = 1 only slot
                // 0.
                int jj = k == 7 ? j : j * 7 / k;
                // posição atual e três amostras atrasadas para o rastro
                PoseColosso.semente(m, i, jj, 7, tau, giro, P);
                obj.transformPosition(P, R0);
                // The delayed samples are clamped at 0, so right after release the trail collapses
                // onto the release point.
                PoseColosso.semente(m, i, jj, 7, Math.max(0, tau - 0.18), giro, P);
                obj.transformPosition(P, R1);
                PoseColosso.semente(m, i, jj, 7, Math.max(0, tau - 0.40), giro, P);
                obj.transformPosition(P, R2);
                PoseColosso.semente(m, i, jj, 7, Math.max(0, tau - 0.75), giro, P);
                obj.transformPosition(P, R3);
                ponto(R0, AMBAR, brilho, 13f * in.escala);
                // The trail runs from the oldest sample (alpha 0, width 0.5) to the current one
                // (alpha 0.7, width 6), with green and blue lowered for a warmer tone.
                fita(R3, R2, 0.5f * in.escala, 2.5f * in.escala, 0f, 0.18f * vida * fade, AMBAR[0], AMBAR[1] * 0.92f, AMBAR[2] * 0.75f);
                fita(R2, R1, 2.5f * in.escala, 4.5f * in.escala, 0.18f * vida * fade, 0.40f * vida * fade, AMBAR[0], AMBAR[1] * 0.92f, AMBAR[2] * 0.75f);
                fita(R1, R0, 4.5f * in.escala, 6f * in.escala, 0.40f * vida * fade, 0.70f * vida * fade, AMBAR[0], AMBAR[1] * 0.92f, AMBAR[2] * 0.75f);
            }
        }
        desenhar(view, proj, true);
    }

    static int sementesPorPonta() {
        // MINIMAL particles give 1 seed per tip, DECREASED 3, any other setting 7.
        ParticleStatus p = Minecraft.m_91087_().f_91066_.m_231929_().m_231551_();
        int k = p == ParticleStatus.MINIMAL ? 1 : p == ParticleStatus.DECREASED ? 3 : 7;
        try {
            // Reduced mode caps the count at 3; if that check throws a LinkageError the
            // particle-based value is kept.
            if (FaunaEspacoCliente.reduzido()) k = Math.min(k, 3);
        } catch (LinkageError e) {
            // sem o modo reduzido disponível, fica o valor das partículas
        }
        return k;
    }

    private static void comecar() {
        if (bb == null) bb = new BufferBuilder(262144);
        // A batch still open is dealt with before a new one starts, so begin is not called twice.
        if (bb.m_85732_()) bb.m_85730_();
        bb.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85819_);
        quads = 0;
    }

    /** Faixa de a até b, virada para a câmera, com largura e alfa ajustados pela
     *  largura mínima em pixels ({@link ColossoLod#larguraMinima}). */
    private static void fita(Vector3f a, Vector3f b, float wa, float wb, float aa, float ab, float r, float g, float bl) {
        float tx = b.x - a.x, ty = b.y - a.y, tz = b.z - a.z;
        float mx = (a.x + b.x) * 0.5f, my = (a.y + b.y) * 0.5f, mz = (a.z + b.z) * 0.5f;
        // The side axis is the cross product of the segment with the direction from its midpoint
        // to the origin, so the ribbon's width lies across the line of sight.
        float sx = ty * -mz - tz * -my, sy = tz * -mx - tx * -mz, sz = tx * -my - ty * -mx;
        float ls = (float) Math.sqrt(sx * sx + sy * sy + sz * sz);
        // A segment pointing straight at the viewer, or of zero length, yields no side axis and is
        // skipped.
        if (ls < 1e-6f) return;
        sx /= ls; sy /= ls; sz /= ls;
        float da = a.length(), db = b.length();
        // Each end is adjusted using its own distance, so a far end can widen and fade while the
        // near end keeps its width.
        ColossoLod.larguraMinima(wa, aa, da, porPx, LA);
        float wA = (float) LA[0], aA = (float) LA[1];
        ColossoLod.larguraMinima(wb, ab, db, porPx, LA);
        float wB = (float) LA[0], aB = (float) LA[1];
        // If both ends end up practically transparent, no quad is written.
        if (aA <= 0.002f && aB <= 0.002f) return;
        // v is fixed at 0.5 and u runs from 0 to 1 across the width, so the ribbon samples the
        // radial sprite's middle row and gets soft edges.
        bb.m_5483_(a.x - sx * wA * 0.5f, a.y - sy * wA * 0.5f, a.z - sz * wA * 0.5f).m_7421_(0f, 0.5f).m_85950_(r, g, bl, aA).m_5752_();
        bb.m_5483_(b.x - sx * wB * 0.5f, b.y - sy * wB * 0.5f, b.z - sz * wB * 0.5f).m_7421_(0f, 0.5f).m_85950_(r, g, bl, aB).m_5752_();
        bb.m_5483_(b.x + sx * wB * 0.5f, b.y + sy * wB * 0.5f, b.z + sz * wB * 0.5f).m_7421_(1f, 0.5f).m_85950_(r, g, bl, aB).m_5752_();
        bb.m_5483_(a.x + sx * wA * 0.5f, a.y + sy * wA * 0.5f, a.z + sz * wA * 0.5f).m_7421_(1f, 0.5f).m_85950_(r, g, bl, aA).m_5752_();
        quads++;
    }

    /** Sprite quadrado voltado à câmera; abaixo do tamanho mínimo em pixels ele
     *  cresce até o mínimo e perde alfa na mesma proporção. */
    private static void ponto(Vector3f p, float[] cor, float a, float tam) {
        if (a <= 0.002f) return;
        float d = p.length();
        // The minimum size equals 1.6 pixels at this distance.
        float min = (porPx * d) * 1.6f;
        // A sprite half the minimum size is drawn at the minimum with alpha times 0.5^1.3, about
        // 0.41.
        if (tam < min) { a *= (float) Math.pow(tam / min, 1.3); tam = min; }
        if (a <= 0.003f) return;
        float h = tam * 0.5f;
        float al = Math.min(1f, a);
        float ax = dx0 * h, ay = dy0 * h, az = dz0 * h, ux = dx1 * h, uy = dy1 * h, uz = dz1 * h;
        bb.m_5483_(p.x - ax - ux, p.y - ay - uy, p.z - az - uz).m_7421_(0f, 0f).m_85950_(cor[0], cor[1], cor[2], al).m_5752_();
        bb.m_5483_(p.x + ax - ux, p.y + ay - uy, p.z + az - uz).m_7421_(1f, 0f).m_85950_(cor[0], cor[1], cor[2], al).m_5752_();
        bb.m_5483_(p.x + ax + ux, p.y + ay + uy, p.z + az + uz).m_7421_(1f, 1f).m_85950_(cor[0], cor[1], cor[2], al).m_5752_();
        bb.m_5483_(p.x - ax + ux, p.y - ay + uy, p.z - az + uz).m_7421_(0f, 1f).m_85950_(cor[0], cor[1], cor[2], al).m_5752_();
        quads++;
    }

    /** Fecha o lote como VertexBuffer e desenha com o sprite radial, sem escrever
     *  no depth e sem culling; {@code aditivo} escolhe a mistura aditiva em vez da translúcida. */
    private static void desenhar(Matrix4f view, Matrix4f proj, boolean aditivo) {
        // An empty batch is discarded without touching render state.
        if (quads == 0) { bb.m_85730_(); return; }
        var r = bb.m_231175_(); // encerra o lote
        if (vb == null) vb = new VertexBuffer(VertexBuffer.Usage.DYNAMIC);
        if (radial == null) radial = criarRadial();
        RenderSystem.setShaderTexture(0, radial.m_117963_());
        if (aditivo) ChampionsBlend.additive(GameRenderer::m_172820_);
        else ChampionsBlend.translucent(GameRenderer::m_172820_);
        // Depth writes are turned off so overlapping glows do not hide each other; culling is off
        // so quads facing either way show.
        RenderSystem.depthMask(false);
        RenderSystem.disableCull();
        vb.m_85921_();
        vb.m_231221_(r);
        vb.m_253207_(view, proj, GameRenderer.m_172820_());
        VertexBuffer.m_85931_();
        RenderSystem.enableCull();
    }

    /** Sprite radial 32² gerado em memória: alfa cai do centro para a borda e o
     *  tom clareia perto do centro. */
    private static DynamicTexture criarRadial() {
        int n = 32;
        NativeImage img = new NativeImage(n, n, false);
        for (int y = 0; y < n; y++) {
            for (int x = 0; x < n; x++) {
                // Pixel centres are mapped to −1..1, so r2 < 1 is the inscribed disc.
                float qx = (x + 0.5f) / n * 2f - 1f, qy = (y + 0.5f) / n * 2f - 1f;
                float r2 = qx * qx + qy * qy;
                float a = 0f;
                float k = 0.75f;
                if (r2 < 1f) {
                    float u = 1f - r2;
                    // Alpha is 1 at the centre (clamped from 1.6); at r2 = 0.5 it is about 0.218,
                    // and 0 outside the disc.
                    a = (float) Math.min(1.0, Math.pow(u, 2.2) + 0.60 * Math.pow(u, 12.0));
                    // Brightness rises from 0.75 at the edge to 1 at the centre.
                    k = (float) Math.min(1.0, 0.75 + 0.5 * Math.pow(u, 8.0));
                }
                int c = Math.round(255f * k), al = Math.round(255f * a);
                // All three colour channels are equal, so the channel order of the packed int
                // makes no difference.
                img.m_84988_(x, y, al << 24 | c << 16 | c << 8 | c);
            }
        }
        DynamicTexture t = new DynamicTexture(img);
        t.m_117960_(true, false); // linear: o contorno some liso
        return t;
    }

    /** Solta o VertexBuffer e a radial. */
    static void soltar() {
        // Fields are nulled after closing so the next draw creates fresh objects.
        if (vb != null) { vb.close(); vb = null; }
        if (radial != null) { radial.close(); radial = null; }
    }

    private static float[] lin(int r, int g, int b) { return new float[]{r / 255f, g / 255f, b / 255f}; }
}

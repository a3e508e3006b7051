/*
 * Collects camera-facing sprites, segments and free quads as raw vertices already moved into view
 * space, then uploads them in one QUADS draw with the batch's blend mode. The shape methods turn
 * world points into view space with AmPalcoQuadro.naVista, pass colour through corDe, reserve room
 * with garantir and append four vertices with vt. desenhar swaps in an identity model-view matrix
 * and the frame's projection, draws, and restores both; it does not clear the batch, so limpar
 * must be called between frames. The static factories build procedural textures, either pixel by
 * pixel or with Java2D.
 */
package com.dragonminez.champions.colheita.cliente;

import com.dragonminez.champions.colheita.amanhecer.AmMotor;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.mojang.blaze3d.vertex.VertexSorting;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.geom.Path2D;
import java.util.Arrays;

import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.ShaderInstance;

import org.joml.Matrix4f;

/**
 * Lote de quads em vértices crus (posição, UV e cor) já em espaço de visão, desenhado numa chamada só com a mistura do lote.
 */
public final class AmPalcoLote {

    /**
     * ADITIVO folds opacity into the colour and sends alpha 1, PREMULT multiplies the colour by
     * the opacity and also sends it as alpha, and ALFA leaves the colour alone and sends opacity
     * as alpha.
     */
    public enum Mistura { ADITIVO, ALFA, PREMULT }

    /**
     * Each vertex takes 9 floats: position x, y, z at offsets 0 to 2, UV at 3 and 4, and RGBA at 5
     * to 8.
     */
    static final int F = 9;

    public final String nome;
    public final Mistura mistura;
    /**
     * The starting capacity holds 64 quads of 4 vertices each.
     */
    private float[] vertices = new float[F * 64 * 4];
    /**
     * count counts vertices, not quads.
     */
    private int count;
    private int tex;

    private final float[] cor = new float[3];
    private final float[] posVista = new float[3];
    private final float[] posTemp = new float[3];

    public AmPalcoLote(String nome, Mistura mistura) {
        this.nome = nome;
        this.mistura = mistura;
    }

    /**
     * Only the count is reset; the grown array is kept for reuse.
     */
    public void limpar() {
        this.count = 0;
    }

    public int quads() {
        return this.count / 4;
    }

    public AmPalcoLote textura(int id) {
        this.tex = id;
        return this;
    }

    public AmPalcoLote textura(AmPalcoGl.Tex t) {
        // A null texture stores 0, which desenhar replaces with the white texture.
        this.tex = t == null ? 0 : t.id();
        return this;
    }

    /**
     * Grows by doubling until the request fits: with 2304 floats (256 vertices) in use, asking for
     * 4 more needs 2340, so the array becomes 4608.
     */
    void garantir(int mais) {
        int precisa = (count + mais) * F;
        if (precisa <= vertices.length) return;
        int novo = vertices.length;
        while (novo < precisa) novo *= 2;
        vertices = Arrays.copyOf(vertices, novo);
    }

    /**
     * Writes with no bounds check, so every caller reserves space with garantir before adding
     * vertices.
     */
    void vt(float x, float y, float z, float u, float v, float r, float g, float b, float a) {
        int i = count * F;
        vertices[i] = x;
        vertices[i + 1] = y;
        vertices[i + 2] = z;
        vertices[i + 3] = u;
        vertices[i + 4] = v;
        vertices[i + 5] = r;
        vertices[i + 6] = g;
        vertices[i + 7] = b;
        vertices[i + 8] = a;
        count++;
    }

    /**
     * Passa a cor pela tela do quadro e aplica a opacidade conforme a mistura; devolve o alfa do vértice.
     */
    float corDe(AmPalcoQuadro q, double r, double g, double b, double a) {
        // Additive blending scales the colour by the square of the opacity: a = 0.5 brightens only
        // 0.25 as much, and the sent alpha is always 1.
        if (mistura == Mistura.ADITIVO) {
            double a2 = a * a;
            q.tela(r * a2, g * a2, b * a2, cor);
            return 1f;
        }
        // The colour comes out of tela first and is then multiplied by the opacity, so the shader
        // receives premultiplied values.
        if (mistura == Mistura.PREMULT) {
            q.tela(r, g, b, cor);
            cor[0] *= (float) a;
            cor[1] *= (float) a;
            cor[2] *= (float) a;
            return (float) a;
        }
        // The result is written into the shared cor array, which the caller reads right away
        // before the next corDe call replaces it.
        q.tela(r, g, b, cor);
        return (float) a;
    }

    /**
     * Sprite quadrado voltado pra câmera.
     */
    public void sprite(AmPalcoQuadro q, double x, double y, double z, double tam,
                       double r, double g, double b, double a) {
        sprite(q, x, y, z, tam, tam, 0, 0f, 0f, 1f, 1f, r, g, b, a);
    }

    /**
     * Sprite com tamanho separado em X e Y, giro e faixa de UV pra escolher um recorte da atlas.
     */
    public void sprite(AmPalcoQuadro q, double x, double y, double z, double sx, double sy,
                       double giro, float u0, float v0, float u1, float v1,
                       double r, double g, double b, double a) {
        // Nearly transparent sprites are dropped before any work is done.
        if (a <= 0.002) return;
        q.naVista(x, y, z, posVista);
        // Sprites are kept only when their view-space z is below -0.05, so points at or behind the
        // camera plane produce no quad.
        if (posVista[2] > -0.05f) return;

        // apaga o sprite quando a câmera chega perto demais dele
        float tam = (float) Math.max(sx, sy);
        float d2 = posVista[0] * posVista[0] + posVista[1] * posVista[1] + posVista[2] * posVista[2];
        // Inside 1.2 sizes the opacity fades linearly: with a size of 1, a distance of 0.3 gives
        // 0, 0.75 gives 0.5 and 1.2 gives 1, which matches the unfaded value at the edge.
        if (d2 < tam * tam * 1.44f) {
            float d = (float) Math.sqrt(d2);
            a *= Math.max(0f, Math.min(1f, (d - 0.30f * tam) / (0.90f * tam)));
            if (a <= 0.002) return;
        }

        // The colour has to be resolved before the four vt calls, because all of them read it from
        // cor.
        float al = corDe(q, r, g, b, a);
        float c = (float) Math.cos(giro);
        float s = (float) Math.sin(giro);
        // eixos do sprite no espaço de visão, girados por giro
        float hx = (float) sx * 0.5f, hy = (float) sy * 0.5f;
        // a is the half-width axis and b the half-height axis, both rotated by giro inside the
        // view plane; with giro = 0 they are (hx, 0) and (0, hy).
        float ax = c * hx, ay = s * hx;
        float bx = -s * hy, by = c * hy;

        garantir(4);
        // v1 fica embaixo e v0 em cima
        vt(posVista[0] - ax - bx, posVista[1] - ay - by, posVista[2], u0, v1, cor[0], cor[1], cor[2], al);
        vt(posVista[0] + ax - bx, posVista[1] + ay - by, posVista[2], u1, v1, cor[0], cor[1], cor[2], al);
        vt(posVista[0] + ax + bx, posVista[1] + ay + by, posVista[2], u1, v0, cor[0], cor[1], cor[2], al);
        vt(posVista[0] - ax + bx, posVista[1] - ay + by, posVista[2], u0, v0, cor[0], cor[1], cor[2], al);
    }

    /**
     * Segmento de A a B voltado pra câmera, com larguras wa e wb nas pontas; corta o que passa do plano próximo.
     */
    public void traco(AmPalcoQuadro q, double ax, double ay, double az, double bx, double by, double bz,
                      double wa, double wb, double r, double g, double b, double a) {
        if (a <= 0.002) return;
        float[] A = new float[3];
        float[] B = new float[3];
        q.naVista(ax, ay, az, A);
        q.naVista(bx, by, bz, B);
        // Segments are clipped against a near plane at z = -0.25 in view space.
        float zn = -0.25f;
        // When both ends are in front of the plane, nothing is drawn.
        if (A[2] > zn && B[2] > zn) return;
        if (A[2] > zn) {
            // The end in front of the plane slides along the segment onto it: A.z = 0.75 and B.z =
            // -1.25 give k = 0.5, so A.z becomes exactly -0.25.
            float k = (A[2] - zn) / (A[2] - B[2]);
            for (int i = 0; i < 3; i++) A[i] = A[i] + (B[i] - A[i]) * k;
        }
        if (B[2] > zn) {
            float k = (B[2] - zn) / (B[2] - A[2]);
            for (int i = 0; i < 3; i++) B[i] = B[i] + (A[i] - B[i]) * k;
        }

        // The direction is measured after dividing by depth, so the perpendicular below is
        // perpendicular on screen even when the ends lie at different depths.
        float dx = B[0] / -B[2] - A[0] / -A[2];
        float dy = B[1] / -B[2] - A[1] / -A[2];
        // The small epsilon keeps the division finite when both ends project onto the same screen
        // point.
        float nl = (float) Math.sqrt(dx * dx + dy * dy) + 1e-7f;
        float nx = -dy / nl;
        float ny = dx / nl;

        float al = corDe(q, r, g, b, a);
        // The widths are full widths, so each side is offset by half of them.
        float wA = (float) wa * 0.5f, wB = (float) wb * 0.5f;
        garantir(4);
        // u vai pela largura e v de A para B
        vt(A[0] - nx * wA, A[1] - ny * wA, A[2], 0, 0.02f, cor[0], cor[1], cor[2], al);
        vt(A[0] + nx * wA, A[1] + ny * wA, A[2], 1, 0.02f, cor[0], cor[1], cor[2], al);
        vt(B[0] + nx * wB, B[1] + ny * wB, B[2], 1, 0.98f, cor[0], cor[1], cor[2], al);
        vt(B[0] - nx * wB, B[1] - ny * wB, B[2], 0, 0.98f, cor[0], cor[1], cor[2], al);
    }

    /**
     * Quad livre por 4 pontos do mundo em ordem de quad, com a textura inteira.
     */
    public void quad(AmPalcoQuadro q, double[] c0, double[] c1, double[] c2, double[] c3,
                     double r, double g, double b, double a) {
        // Unlike sprite and traco, there is no near-plane test here, so corners behind the camera
        // are transformed as they are.
        if (a <= 0.002) return;
        float al = corDe(q, r, g, b, a);

        garantir(4);
        double[][] P = {c0, c1, c2, c3};
        // The UVs follow the corners: c0 gets (0,1), c1 (1,1), c2 (1,0) and c3 (0,0), the same
        // layout sprite uses.
        float[][] uv = {{0, 1}, {1, 1}, {1, 0}, {0, 0}};
        for (int k = 0; k < 4; k++) {
            q.naVista(P[k][0], P[k][1], P[k][2], posTemp);
            vt(posTemp[0], posTemp[1], posTemp[2], uv[k][0], uv[k][1], cor[0], cor[1], cor[2], al);
        }
    }

    public void quadUv(AmPalcoQuadro q, double[] p0, double[] p1, double[] p2, double[] p3,
                       float u0, float v0, float u1, float v1,
                       double r, double g, double b, double a) {
        if (a <= 0.002) return;
        // Same as quad but with a chosen UV rectangle, where v1 belongs to the lower corners and
        // v0 to the upper ones.
        float al = corDe(q, r, g, b, a);
        // p0 canto inf-esq, p1 inf-dir, p2 sup-dir, p3 sup-esq no espaço do mundo
        garantir(4);
        q.naVista(p0[0], p0[1], p0[2], posTemp);
        vt(posTemp[0], posTemp[1], posTemp[2], u0, v1, cor[0], cor[1], cor[2], al);
        q.naVista(p1[0], p1[1], p1[2], posTemp);
        vt(posTemp[0], posTemp[1], posTemp[2], u1, v1, cor[0], cor[1], cor[2], al);
        q.naVista(p2[0], p2[1], p2[2], posTemp);
        vt(posTemp[0], posTemp[1], posTemp[2], u1, v0, cor[0], cor[1], cor[2], al);
        q.naVista(p3[0], p3[1], p3[2], posTemp);
        vt(posTemp[0], posTemp[1], posTemp[2], u0, v0, cor[0], cor[1], cor[2], al);
    }

    /**
     * Poste vertical voltado pra câmera, de y até y + sy.
     */
    public void poste(AmPalcoQuadro q, double x, double y, double z, double sx, double sy,
                      double r, double g, double b, double a) {
        // Only the horizontal offset to the camera matters, so the post stays upright and turns
        // only about Y.
        double dx = q.cam[0] - x, dz = q.cam[2] - z;
        double l = Math.sqrt(dx * dx + dz * dz);
        // With the camera straight above or below the base, the facing falls back to +Z so the
        // division is still valid.
        if (l < 1e-4) {
            dx = 0;
            dz = 1;
            l = 1;
        }
        // perpendicular à direção da câmera, pro poste sempre ficar de frente
        double ux = -dz / l * sx * 0.5, uz = dx / l * sx * 0.5;
        quad(q,
                new double[]{x - ux, y, z - uz},
                new double[]{x + ux, y, z + uz},
                new double[]{x + ux, y + sy, z + uz},
                new double[]{x - ux, y + sy, z - uz}, r, g, b, a);
    }

    public void desenhar(AmPalcoQuadro q) {
        // Fewer than four vertices cannot make a quad, so nothing is bound or drawn.
        if (count < 4) return;

        // AmPalcoGl.SPRITE is used when it exists, and otherwise the game renderer's shader is the
        // base for the blend variant.
        ShaderInstance base = AmPalcoGl.SPRITE != null ? AmPalcoGl.SPRITE
                : GameRenderer.m_172814_();
        ShaderInstance s = switch (mistura) {
            case ADITIVO -> AmPalcoGl.aditivo(base);
            case PREMULT -> AmPalcoGl.premult(base);
            default -> AmPalcoGl.alfa(base);
        };
        // If no shader is available for the blend mode, the batch is skipped and its vertices stay
        // in place.
        if (s == null) return;

        RenderSystem.setShader(() -> s);
        // The "Modo" uniform is 1 only for PREMULT, which tells the shader that the colour arrives
        // already premultiplied.
        AmPalcoGl.u(s, "Modo", new float[]{mistura == Mistura.PREMULT ? 1f : 0f});
        // Texture id 0 means no texture was set, so the white texture is bound and the vertex
        // colour alone shows.
        RenderSystem.setShaderTexture(0, tex != 0 ? tex : branco().id());
        // Depth writes are turned off, so these quads do not hide geometry drawn after them.
        RenderSystem.depthMask(false);

        // The current projection is copied so it can be put back after drawing with the frame's
        // own projection.
        Matrix4f projAntes = new Matrix4f(RenderSystem.getProjectionMatrix());
        VertexSorting ordem = RenderSystem.getVertexSorting();
        // os vértices já estão em espaço de visão: zera o modelView e usa a projeção do quadro
        PoseStack mvs = RenderSystem.getModelViewStack();
        // The model-view stack is pushed and set to identity, because applying the world view
        // again to vertices that are already in view space would move them twice.
        mvs.m_85836_();
        mvs.m_166856_();
        RenderSystem.applyModelViewMatrix();
        RenderSystem.setProjectionMatrix(q.proj, ordem);
        try {
            BufferBuilder bb = Tesselator.m_85913_().m_85915_();
            bb.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85818_);
            // só manda quads inteiros
            int q4 = count - (count % 4);
            for (int k = 0; k < q4; k++) {
                int i = k * F;
                // The builder receives position, then colour, then UV, pulling each field from its
                // offset in the 9-float record.
                bb.m_5483_(vertices[i], vertices[i + 1], vertices[i + 2])
                        .m_85950_(vertices[i + 5], vertices[i + 6], vertices[i + 7], vertices[i + 8])
                        .m_7421_(vertices[i + 3], vertices[i + 4])
                        .m_5752_();
            }
            BufferUploader.m_231202_(bb.m_231175_());
        } finally {
            // Restoring in finally puts back the game's model-view and projection even if building
            // or uploading throws.
            mvs.m_85849_();
            RenderSystem.applyModelViewMatrix();
            RenderSystem.setProjectionMatrix(projAntes, ordem);
        }
    }

    /**
     * Squares the value before AmPalcoRuido.srgb, so 0.5 is passed on as 0.25.
     */
    public static double sr(double a) {
        return AmPalcoRuido.srgb(a * a);
    }

    /**
     * Brilho radial: disco quente, halo e queda linear por faixas até a borda.
     */
    public static AmPalcoGl.Tex BRILHO() {
        return AmPalcoGl.textura("brilho", 128, 128, true, false, (x, y, u, v, o) -> {
            // r is 0 at the centre and 1 at the middle of each edge, so the corners beyond r = 1
            // stay empty.
            double r = Math.hypot(u - 0.5, v - 0.5) * 2;
            double a;
            // The alpha falls from 1 to 0.55 across the core, then to 0.14 by r = 0.5 and to 0 at
            // r = 1; for example, r = 0.35 gives 0.345.
            if (r < 0.2) a = AmPalcoRuido.lerp(1.0, 0.55, r / 0.2);
            else if (r < 0.5) a = AmPalcoRuido.lerp(0.55, 0.14, (r - 0.2) / 0.3);
            else a = r < 1 ? AmPalcoRuido.lerp(0.14, 0, (r - 0.5) / 0.5) : 0;
            o[0] = o[1] = o[2] = 1;
            o[3] = sr(a);
        });
    }

    /**
     * Ponto quente com cruz de 4 braços.
     */
    public static AmPalcoGl.Tex FAISCA() {
        return AmPalcoGl.textura("faisca", 64, 64, true, false, (x, y, u, v, o) -> {
            double dx = (u - 0.5) * 2, dy = (v - 0.5) * 2;
            double r = Math.hypot(dx, dy);
            // A gaussian core plus two arms, one along each axis, each very narrow across (factor
            // 900) and fading along its length with exp(-3.2 times the distance).
            double a = Math.exp(-r * r * 18) + 0.55 * Math.exp(-(dy * dy) * 900) * Math.exp(-Math.abs(dx) * 3.2)
                    + 0.55 * Math.exp(-(dx * dx) * 900) * Math.exp(-Math.abs(dy) * 3.2);
            o[0] = o[1] = o[2] = 1;
            // The sum is capped at 1 and then multiplied by ss((1 - r) / 0.15), which depends on
            // how close r is to 1, the edge of the disc.
            o[3] = sr(Math.min(1, a) * AmPalcoRuido.ss((1 - r) / 0.15 + 0 * r));
        });
    }

    /**
     * Rastro com gaussiana na largura que enfraquece ao longo do comprimento.
     */
    public static AmPalcoGl.Tex RASTRO() {
        return AmPalcoGl.textura("rastro", 32, 128, false, false, (x, y, u, v, o) -> {
            double vv = 1 - v;
            double xx = (u - 0.5) * 2;
            // vv is 1 - v, so the (1 - vv)^1.6 term is v^1.6: zero at v = 0 and strongest toward v
            // = 1; the gaussian narrows it across u, and sss(0, 0.06, vv) scales it by vv.
            double a = Math.exp(-xx * xx * 5) * Math.pow(1 - vv, 1.6) * AmPalcoRuido.sss(0, 0.06, vv);
            o[0] = o[1] = o[2] = 1;
            o[3] = sr(a);
        });
    }

    /**
     * Feixe: gaussiana na largura, com as pontas em rampa.
     */
    public static AmPalcoGl.Tex FEIXE() {
        return AmPalcoGl.textura("feixe", 64, 64, true, false, (x, y, u, v, o) -> {
            // The width falls off as a gaussian with scale 0.2, so u = 0.7 gives exp(-1), about
            // 0.37; both v ends ramp linearly over 0.12.
            double a = Math.exp(-Math.pow((u - 0.5) / 0.2, 2)) * Math.min(1, v / 0.12) * Math.min(1, (1 - v) / 0.12);
            o[0] = o[1] = o[2] = 1;
            o[3] = sr(a);
        });
    }

    /**
     * Anel fino perto da borda.
     */
    public static AmPalcoGl.Tex ANEL() {
        return AmPalcoGl.textura("anel", 128, 128, true, false, (x, y, u, v, o) -> {
            double r = Math.hypot(u - 0.5, v - 0.5) * 2;
            // A gaussian ring peaking at r = 0.82 with width 0.09, set to zero from r = 1 outward.
            double a = Math.exp(-Math.pow((r - 0.82) / 0.09, 2)) * (r < 1 ? 1 : 0);
            o[0] = o[1] = o[2] = 1;
            o[3] = sr(a);
        });
    }

    /**
     * Mancha macia radial, recolorida por lote.
     */
    public static AmPalcoGl.Tex MANCHA() {
        return AmPalcoGl.textura("mancha", 64, 64, true, false, (x, y, u, v, o) -> {
            double r = Math.hypot(u - 0.5, v - 0.5) * 2;
            o[0] = o[1] = o[2] = 1;
            // Alpha is (1 - r) squared and, unlike the other textures, does not go through sr.
            o[3] = Math.max(0, 1 - r) * Math.max(0, 1 - r);
        });
    }

    /**
     * Atlas de 12 runas procedurais desenhadas em Java2D, cada uma com um halo largo e o traço nítido por cima.
     */
    public static AmPalcoGl.Tex RUNAS() {
        // The 768 by 64 atlas holds 12 cells of 64 pixels, and rune k is centred at x = 64k + 32,
        // y = 32.
        return AmPalcoGl.texturaJava2D("runas", 768, 64, false, false, true, g -> {
            for (int k = 0; k < 12; k++) {
                int x0 = k * 64 + 32, y0 = 32;
                // duas passadas por runa: um traço largo e translúcido atrás e o traço nítido por cima
                for (int passo = 0; passo < 2; passo++) {
                    // The generator is seeded again on each pass from the rune index, so the wide
                    // halo pass and the sharp pass draw the same shape.
                    AmMotor.Mulberry R = AmPalcoRuido.semente(41242L + k * 31L);
                    g.setColor(passo == 0 ? new Color(255, 255, 255, 77) : Color.WHITE);
                    g.setStroke(new BasicStroke(passo == 0 ? 10 : 4, BasicStroke.CAP_SQUARE, BasicStroke.JOIN_MITER));
                    // aste vertical central
                    Path2D.Double c = new Path2D.Double();
                    c.moveTo(x0, y0 - 24);
                    c.lineTo(x0, y0 + 24);
                    // Each rune gets 2 plus floor(3 times a draw) branches from the stem, each
                    // starting within 18 pixels of the centre height.
                    int n = 2 + (int) Math.floor(R.proximo() * 3);
                    for (int i = 0; i < n; i++) {
                        double y = -18 + R.proximo() * 36;
                        double d = R.proximo() < 0.5 ? -1 : 1;
                        // A branch runs 8 to 18 pixels to a randomly chosen side, and its end
                        // height shifts by up to 8 pixels either way.
                        double l = 8 + R.proximo() * 10;
                        c.moveTo(x0, y0 + y);
                        double y2 = y + (R.proximo() - 0.5) * 16;
                        c.lineTo(x0 + d * l, y0 + y2);
                        // About half the branches get a short extra segment from the branch end to
                        // 10 pixels below the point where the branch starts.
                        if (R.proximo() < 0.5) c.lineTo(x0 + d * l, y0 + y + 10);
                    }
                    g.draw(c);
                }
            }
        });
    }

    public static AmPalcoGl.Tex branco() {
        // A 4 by 4 texture that is opaque white everywhere; desenhar binds it when no texture id
        // was set.
        return AmPalcoGl.textura("branco", 4, 4, false, true, (x, y, u, v, o) -> {
            o[0] = o[1] = o[2] = o[3] = 1;
        });
    }
}

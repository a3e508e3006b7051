/*
 * Draws a flat, shaded ball carrying 1 to 7 stars onto a GuiGraphics, using immediate-mode
 * triangle fans. desenhar clamps the star count and sets blend and shader state. It then paints
 * layers back to front: a soft dark halo, a solid rim disc, a gradient body whose bright centre
 * sits up and to the left, the stars (a dark offset copy, then the bright star), and two white
 * highlights. Star positions and sizes come from arranjo and tamanhoEstrela as fractions of the
 * diameter. Colours are ARGB ints: comAlfa scales only their alpha byte, and mistura blends their
 * RGB.
 */
package com.dragonminez.champions.esferas;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

import org.joml.Matrix4f;

@OnlyIn(Dist.CLIENT)
public final class EsferaDesenho2D {

    private EsferaDesenho2D() {
    }

    static final int LUZ = 0xFFFFD27A;
    static final int MEIO = 0xFFF7A12E;
    static final int SOMBRA = 0xFFC2560C;
    static final int BORDA = 0xFF7E2E06;
    static final int ESTRELA = 0xFFD8231B;
    static final int ESTRELA_ESCURA = 0xFF8E120E;

    /*--------- geometria: "arranjo" de pontos das estrelas */

    // offsets do centro, em fracao do diametro
    static float[][] arranjo(int n) {
        // Cases 1 to 5 are fixed layouts and 6 is a ring of six. Every other value, including 7,
        // falls to default and gets a wider ring of six plus a centre point, 7 offsets in all.
        // desenhar multiplies each offset by the diameter, so with d = 32 an offset of 0.15 lands
        // 4.8 units from the centre.
        return switch (n) {
            case 1 -> new float[][]{{0, 0.02f}};
            case 2 -> new float[][]{{-0.15f, -0.08f}, {0.15f, 0.10f}};
            case 3 -> new float[][]{{0, -0.16f}, {-0.16f, 0.12f}, {0.16f, 0.12f}};
            case 4 -> new float[][]{{-0.14f, -0.14f}, {0.14f, -0.14f}, {-0.14f, 0.14f}, {0.14f, 0.14f}};
            case 5 -> new float[][]{{0, -0.19f}, {-0.18f, -0.05f}, {0.18f, -0.05f}, {-0.11f, 0.17f}, {0.11f, 0.17f}};
            case 6 -> anel(6, 0.18f, false);
            default -> anel(6, 0.20f, true);
        };
    }

    private static float[][] anel(int k, float r, boolean centro) {
        float[][] out = new float[k + (centro ? 1 : 0)][];
        for (int i = 0; i < k; i++) {
            // Starting at -PI/2 puts the first point straight up, because GUI y grows downward.
            // For k = 6 each step is 60 degrees.
            double a = -Math.PI / 2 + i * Math.PI * 2 / k;
            out[i] = new float[]{(float) Math.cos(a) * r, (float) Math.sin(a) * r};
        }
        if (centro) {
            // When centro is set, the array has one extra slot, and the last entry is the origin.
            out[k] = new float[]{0, 0};
        }
        return out;
    }

    static float tamanhoEstrela(int n) {
        // Star width as a fraction of the diameter: 1 star gives 0.30, 2-3 give 0.17, 4-5 give
        // 0.15, and 6 or more give 0.13. desenhar passes half of the result to estrela as the
        // outer radius.
        return n == 1 ? 0.30f : n <= 3 ? 0.17f : n <= 5 ? 0.15f : 0.13f;
    }

    /*--------- desenho */

    public static void desenhar(GuiGraphics g, float cx, float cy, float d, int estrelas, float alfa) {
        // Uses the orange palette.
        desenhar(g, cx, cy, d, estrelas, alfa, false);
    }

    // paleta: false = laranja, true = pedra (tons de cinza)
    public static void desenhar(GuiGraphics g, float cx, float cy, float d, int estrelas, float alfa, boolean pedra) {
        final int LUZ = pedra ? 0xFFD2D3CF : 0xFFFFD27A;
        final int MEIO = pedra ? 0xFF9C9D99 : 0xFFF7A12E;
        final int SOMBRA = pedra ? 0xFF676864 : 0xFFC2560C;
        final int BORDA = pedra ? 0xFF41423F : 0xFF7E2E06;
        final int ESTRELA = pedra ? 0xFF80817D : 0xFFD8231B;
        final int ESTRELA_ESCURA = pedra ? 0xFF5B5C58 : 0xFF8E120E;
        // Clamps the count, so 0 draws 1 star and 9 draws 7.
        estrelas = Math.max(1, Math.min(7, estrelas));
        float r = d / 2;
        g.m_280262_(); // flush pending batch
        // Blending lets the alpha-faded halo and highlights mix with what is behind them. Culling
        // is off so fans draw whatever their winding, and it is switched back on at the end.
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        RenderSystem.disableCull();
        RenderSystem.setShader(GameRenderer::m_172811_);
        // Every vertex goes through this matrix taken from the GuiGraphics, so the ball follows
        // the GUI's current transforms.
        Matrix4f matriz = g.m_280168_().m_85850_().m_252922_();

        // sombra suave (halo escuro atras da esfera)
        leque(matriz, cx + r * 0.08f, cy + r * 0.12f, r * 1.04f, comAlfa(0x55000000, alfa), comAlfa(0x00000000, alfa), 40);

        // borda (anel escuro em volta) + corpo com degrade
        leque(matriz, cx, cy, r, comAlfa(BORDA, alfa), comAlfa(BORDA, alfa), 48);

        BufferBuilder buffer = Tesselator.m_85913_().m_85915_();
        buffer.m_166779_(VertexFormat.Mode.TRIANGLE_FAN, DefaultVertexFormat.f_85815_);
        // centro deslocado para cima esquerda (luz)
        float lx = cx - r * 0.30f, ly = cy - r * 0.32f;
        // The body fan stops at 0.92r, which leaves a band 0.08r wide of the rim disc visible
        // around it.
        float ri = r * 0.92f;
        vertice(buffer, matriz, lx, ly, comAlfa(LUZ, alfa));
        // Using i <= 48 repeats angle 0 as the last vertex, which closes the fan (49 rim
        // vertices).
        for (int i = 0; i <= 48; i++) {
            double ang = Math.PI * 2 * i / 48;
            float x = cx + (float) Math.cos(ang) * ri, y = cy + (float) Math.sin(ang) * ri;
            // mistura: meio perto da luz, sombra profunda no lado oposto
            float lado = (float) ((1 - Math.cos(ang - 5 * Math.PI / 4)) / 2); // 0 perto do foco de luz
            // At ang = 5PI/4 (up-left) lado is 0 and the rim is pure MEIO. At ang = PI/4
            // (down-right) cos(-PI) = -1, so lado is 1 and the rim is pure SOMBRA.
            vertice(buffer, matriz, x, y, comAlfa(mistura(MEIO, SOMBRA, lado), alfa));
        }
        // Uploads and draws the body fan immediately, before the stars are built.
        BufferUploader.m_231202_(buffer.m_231175_());

        // estrelas (sombra + estrela)
        float te = tamanhoEstrela(estrelas) * d;
        for (float[] ponto : arranjo(estrelas)) {
            float sx = cx + ponto[0] * d, sy = cy + ponto[1] * d;
            // The shadow star is drawn first, shifted right and down by 4% and 5% of the star
            // width, so the bright star drawn next covers most of it.
            estrela(matriz, sx + te * 0.04f, sy + te * 0.05f, te / 2, comAlfa(ESTRELA_ESCURA, alfa));
            estrela(matriz, sx, sy, te / 2, comAlfa(ESTRELA, alfa));
        }

        // brilho especular grande + ponto
        leque(matriz, cx - r * 0.38f, cy - r * 0.42f, r * 0.34f, comAlfa(0xB0FFFFFF, alfa), comAlfa(0x00FFFFFF, alfa), 32);
        // A small, near-opaque dot nested inside the larger highlight, shifted a little further
        // up-left.
        leque(matriz, cx - r * 0.42f, cy - r * 0.46f, r * 0.11f, comAlfa(0xF0FFFFFF, alfa), comAlfa(0x40FFFFFF, alfa), 20);

        RenderSystem.enableCull();
    }

    /**
     * Fills a disc of lados segments, fading from the centre colour to the rim colour. When centro
     * equals borda, as for the rim, the result is a solid disc. Using lados + 1 rim vertices
     * closes the circle.
     */
    private static void leque(Matrix4f matriz, float cx, float cy, float r, int centro, int borda, int lados) {
        BufferBuilder buffer = Tesselator.m_85913_().m_85915_();
        buffer.m_166779_(VertexFormat.Mode.TRIANGLE_FAN, DefaultVertexFormat.f_85815_);
        vertice(buffer, matriz, cx, cy, centro);
        for (int i = 0; i <= lados; i++) {
            double ang = Math.PI * 2 * i / lados;
            vertice(buffer, matriz, cx + (float) Math.cos(ang) * r, cy + (float) Math.sin(ang) * r, borda);
        }
        BufferUploader.m_231202_(buffer.m_231175_());
    }

    private static void estrela(Matrix4f matriz, float cx, float cy, float r, int cor) {
        BufferBuilder buffer = Tesselator.m_85913_().m_85915_();
        buffer.m_166779_(VertexFormat.Mode.TRIANGLE_FAN, DefaultVertexFormat.f_85815_);
        vertice(buffer, matriz, cx, cy, cor);
        for (int i = 0; i <= 10; i++) {
            // The 11 rim points sit 36 degrees apart, starting at the top. Even points use the
            // full radius and odd points 0.45r, which gives five tips; i = 10 repeats the first
            // tip.
            double ang = -Math.PI / 2 + i * Math.PI / 5;
            float rr = (i % 2 == 0) ? r : r * 0.45f;
            vertice(buffer, matriz, cx + (float) Math.cos(ang) * rr, cy + (float) Math.sin(ang) * rr, cor);
        }
        BufferUploader.m_231202_(buffer.m_231175_());
    }

    private static void vertice(BufferBuilder buffer, Matrix4f matriz, float x, float y, int argb) {
        // Splits ARGB into R, G, B and A bytes. >>> is used for alpha because an opaque colour is
        // a negative int, and >> would sign-extend it.
        buffer.m_252986_(matriz, x, y, 0).m_6122_((argb >> 16) & 255, (argb >> 8) & 255, argb & 255, argb >>> 24).m_5752_();
    }

    private static int comAlfa(int argb, float alfa) {
        // alfa is clamped to 0..1 and multiplies the existing alpha, while RGB is kept. For
        // example, 0x55 (85) at alfa 0.5 becomes 42.
        return ((int) ((argb >>> 24) * Math.max(0f, Math.min(1f, alfa)))) << 24 | (argb & 0xFFFFFF);
    }

    private static int mistura(int corA, int corB, float f) {
        // Per channel, the result is a + (b - a) * f, truncated: f = 0 returns corA and f = 1
        // returns corB. The output is always opaque, and callers apply fading afterwards through
        // comAlfa.
        int r = (int) ((corA >> 16 & 255) + ((corB >> 16 & 255) - (corA >> 16 & 255)) * f);
        int g = (int) ((corA >> 8 & 255) + ((corB >> 8 & 255) - (corA >> 8 & 255)) * f);
        int b = (int) ((corA & 255) + ((corB & 255) - (corA & 255)) * f);
        return 0xFF000000 | r << 16 | g << 8 | b;
    }
}

/*
 * Draws every on-screen primitive of a Linhagem screen piece through one GuiGraphics, adding the
 * slide offset (tx, ty) and multiplying by the fade alpha a before anything reaches the screen.
 * Most shapes (dots, bitmaps, diamonds, arcs, lines, triangles, focus rings) are built from
 * one-pixel fill calls, so they share fill's rounding, offset and skip rules. luz, halo and
 * faixaBorda switch to additive blending (SRC_ALPHA, ONE) and put the default blend function back
 * when they finish. Text, titles, plates, panels and race icons go to other helpers with the same
 * offset and fade applied.
 */
package com.dragonminez.champions.linhagem.client.momentos.tela;

import com.dragonminez.champions.fight.client.FightScreen;
import com.dragonminez.champions.linhagem.client.LinhagemRacas;
import com.dragonminez.client.gui.character.util.ChampionsMenuTheme;
import com.dragonminez.client.gui.character.util.ChampionsTitleText;
import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

import org.joml.Matrix4f;

/** Pincel da tela: translacao (deslize) + alpha (fade) por peca, e os primitivos 2D compartilhados. */
public final class Pincel {
    /** Textura de halo, pintada em modo aditivo. */
    private static final ResourceLocation HALO =
            ResourceLocation.fromNamespaceAndPath("dragonminez", "textures/gui/title_champions/halo.png");

    public final GuiGraphics g;
    /**
     * LinhagemTela.paint makes a new Pincel for every piece on every frame, so a fade set by one
     * piece never carries over to the next.
     */
    public float a = 1f; // alpha global da peca (fade)

    /**
     * The offset is added before rounding, so a fractional slide still lands on whole pixels.
     */
    public float tx, ty; // deslize: soma a todo primitivo

    public Pincel(GuiGraphics g) {
        this.g = g;
    }

    /**
     * Reads the color's own alpha as a 0..1 fraction and scales it by a. For example, alpha 0x80
     * (128) with a = 0.5 hands about 0.25 to TelaContas.alpha.
     */
    private int cor(int argb) {
        return TelaContas.alpha(argb, ((argb >>> 24) / 255f) * a);
    }

    public void fill(float x0, float y0, float x1, float y1, int argb) {
        int X0 = Math.round(x0 + tx), Y0 = Math.round(y0 + ty), X1 = Math.round(x1 + tx), Y1 = Math.round(y1 + ty);
        // Skips rectangles that round to zero width or height, fully transparent colors and a
        // near-zero fade. For example, x0 = 3.4 and x1 = 3.6 both round to 3, so nothing is drawn.
        if (X1 <= X0 || Y1 <= Y0 || (argb >>> 24) == 0 || a <= 0.004f) return;
        g.m_280509_(X0, Y0, X1, Y1, cor(argb));
    }

    /**
     * Flooring snaps to the pixel that contains the point, so 2.9 fills the pixel that spans 2 to
     * 3.
     */
    public void ponto(float x, float y, int argb) { fill((float) Math.floor(x), (float) Math.floor(y), (float) Math.floor(x) + 1f, (float) Math.floor(y) + 1f, argb); }

    public void luz(float x0, float y0, float x1, float y1, int argb) {
        // Flushes before switching to additive blending so draws already queued keep normal
        // blending. The rectangle then brightens what lies beneath it.
        g.m_280262_();
        RenderSystem.enableBlend();
        RenderSystem.blendFunc(GlStateManager.SourceFactor.SRC_ALPHA, GlStateManager.DestFactor.ONE);
        int X0 = Math.round(x0 + tx), Y0 = Math.round(y0 + ty), X1 = Math.round(x1 + tx), Y1 = Math.round(y1 + ty);
        if (X1 > X0 && Y1 > Y0 && (argb >>> 24) != 0 && a > 0.004f) {
            int c = cor(argb), A = c >>> 24, r = (c >> 16) & 0xFF, gr = (c >> 8) & 0xFF, b = c & 0xFF;
            RenderSystem.setShader(GameRenderer::m_172811_);
            Matrix4f m = g.m_280168_().m_85850_().m_252922_();
            BufferBuilder bb = Tesselator.m_85913_().m_85915_();
            bb.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85815_);
            bb.m_252986_(m, X0, Y0, 0).m_6122_(r, gr, b, A).m_5752_();
            bb.m_252986_(m, X0, Y1, 0).m_6122_(r, gr, b, A).m_5752_();
            bb.m_252986_(m, X1, Y1, 0).m_6122_(r, gr, b, A).m_5752_();
            bb.m_252986_(m, X1, Y0, 0).m_6122_(r, gr, b, A).m_5752_();
            BufferUploader.m_231202_(bb.m_231175_());
        }
        // The flush and the blend reset run even when the rectangle was skipped, so blend state
        // stays the same for the next primitive.
        g.m_280262_();
        RenderSystem.defaultBlendFunc();
    }

    public void plate(float x, float y, int w, int h, int cut, int argb) {
        // The condition is written as a negation so that a NaN fade also skips the draw.
        if (!(a > 0.004f)) return;
        ChampionsMenuTheme.plate(g, Math.round(x + tx), Math.round(y + ty), w, h, cut, cor(argb));
    }

    public void panel(float x, float y, int w, int h, int tint, float op) {
        if (!(a * op > 0.004f)) return;
        ChampionsMenuTheme.panel(g, Math.round(x + tx), Math.round(y + ty), w, h, tint, op * a);
    }

    public void focusRing(float x, float y, int w, int h, int cut, int argb) {
        // Clamps the corner cut into 0..min(w,h)/2. For example, w = 20, h = 9 and cut = 10 give
        // 4.
        int c = Math.max(0, Math.min(cut, Math.min(w, h) / 2));
        // The four edges leave out the cut at the top-left and bottom-right corners only.
        fill(x + c, y, x + w, y + 1, argb);
        fill(x, y + h - 1f, x + w - c, y + h, argb);
        fill(x, y + c, x + 1, y + h, argb);
        fill(x + w - 1f, y, x + w, y + h - c, argb);
        // Draws the staircase diagonal of both cut corners, one pixel per row.
        for (int i = 1; i < c; i++) {
            fill(x + c - i, y + i, x + c - i + 1f, y + i + 1f, argb);
            fill(x + w - c + i - 1f, y + h - i - 1f, x + w - c + i, y + h - i, argb);
        }
    }

    /**
     * The alpha comes only from al times a, clamped to 0..1, and the color's own alpha byte is
     * ignored. For example, al = 0.5 and a = 0.5 give 0.25 × 255, which rounds to 64.
     */
    public void halo(float cx, float cy, float rx, float ry, int argb, float al) {
        al *= a;
        if (al <= 0.004f) return;
        int A = Math.round(TelaContas.clamp(al, 0f, 1f) * 255f);
        int r = (argb >> 16) & 0xFF, gr = (argb >> 8) & 0xFF, b = argb & 0xFF;
        cx += tx;
        cy += ty;
        g.m_280262_();
        RenderSystem.setShaderTexture(0, HALO);
        RenderSystem.setShader(GameRenderer::m_172820_);
        RenderSystem.enableBlend();
        RenderSystem.blendFunc(GlStateManager.SourceFactor.SRC_ALPHA, GlStateManager.DestFactor.ONE);
        Matrix4f m = g.m_280168_().m_85850_().m_252922_();
        BufferBuilder bb = Tesselator.m_85913_().m_85915_();
        bb.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85819_);
        // UVs run from 0 to 1, so the whole halo texture is stretched over the cx ± rx, cy ± ry
        // box.
        bb.m_252986_(m, cx - rx, cy - ry, 0).m_7421_(0, 0).m_6122_(r, gr, b, A).m_5752_();
        bb.m_252986_(m, cx - rx, cy + ry, 0).m_7421_(0, 1).m_6122_(r, gr, b, A).m_5752_();
        bb.m_252986_(m, cx + rx, cy + ry, 0).m_7421_(1, 1).m_6122_(r, gr, b, A).m_5752_();
        bb.m_252986_(m, cx + rx, cy - ry, 0).m_7421_(1, 0).m_6122_(r, gr, b, A).m_5752_();
        BufferUploader.m_231202_(bb.m_231175_());
        RenderSystem.defaultBlendFunc();
    }

    /**
     * Flushes before clipping so earlier queued draws are not cut by this box.
     */
    public void recorte(float x, float y, int w, int h, Runnable f) {
        g.m_280262_();
        g.m_280588_(Math.round(x + tx), Math.round(y + ty), Math.round(x + tx) + w, Math.round(y + ty) + h);
        try {
            f.run();
        } finally {
            g.m_280262_();
            g.m_280618_();
        }
    }

    /**
     * Each 'X' becomes one pixel at (x + column, y + row) and any other character leaves a gap.
     * Rows may have different lengths.
     */
    public void bitmap(String[] linhas, float x, float y, int argb) {
        for (int r = 0; r < linhas.length; r++)
            for (int c = 0; c < linhas[r].length(); c++)
                if (linhas[r].charAt(c) == 'X') fill(x + c, y + r, x + c + 1f, y + r + 1f, argb);
    }

    public void losango(float x, float y, int t, int argb) {
        // m is the index of the middle row, and row r is 2k + 1 pixels wide. For example, t = 5
        // gives widths 1, 3, 5, 3, 1. When t is even, the last row gets k = -1 and fill drops it.
        int m = (t - 1) / 2;
        for (int r = 0; r < t; r++) {
            int k = m - Math.abs(r - m);
            fill(x + m - k, y + r, x + m + k + 1f, y + r + 1f, argb);
        }
    }

    public void losangoContorno(float x, float y, int t, int argb) {
        int m = (t - 1) / 2;
        for (int r = 0; r < t; r++) {
            int k = m - Math.abs(r - m);
            fill(x + m - k, y + r, x + m - k + 1f, y + r + 1f, argb);
            // When k is 0 both ends of the row are the same pixel, so this check keeps that pixel
            // from being painted twice.
            if (k != 0) fill(x + m + k, y + r, x + m + k + 1f, y + r + 1f, argb);
        }
    }

    /**
     * Tests the center of each pixel in a square of half-size R and keeps those whose distance
     * lies in [r, r + th). Angles are measured from a0, normalized to 0..2π, and screen y points
     * down.
     */
    public void arco(float cx, float cy, float r, float th, float a0, float a1, int argb) {
        final int R = (int) Math.ceil(r + th + 1f);
        final int X = (int) Math.floor(cx), Y = (int) Math.floor(cy);
        final double dois = Math.PI * 2;
        double ini = ((a0 % dois) + dois) % dois;
        double span = a1 - a0;
        for (int y = -R; y <= R; y++)
            for (int x = -R; x <= R; x++) {
                double d = Math.hypot(x + 0.5, y + 0.5);
                if (d < r || d >= r + th) continue;
                // For example, a0 = -π/2 and a1 = 0 give ini = 3π/2 and span = π/2, which is the
                // quarter from straight up to the right. A negative span draws nothing, and a span
                // of 2π or more draws the full ring.
                double an = (((Math.atan2(y + 0.5, x + 0.5) - ini) % dois) + dois) % dois;
                if (an <= span) fill(X + x, Y + y, X + x + 1, Y + y + 1, argb);
            }
    }

    public void linha(float x0, float y0, float x1, float y1, int argb, int[] traco) {
        // n is the longer axis length rounded up, with a minimum of 1, so n + 1 evenly spaced
        // points include both ends. For example, (0,0) to (10,3) gives n = 10.
        int n = Math.max(1, (int) Math.ceil(Math.max(Math.abs(x1 - x0), Math.abs(y1 - y0))));
        for (int i = 0; i <= n; i++) {
            if (traco != null) {
                // traco holds {dash, gap, phase}. For example, {3, 2, 0} draws steps 0 to 2 and
                // skips steps 3 and 4. floorMod keeps a negative phase in range.
                int per = traco[0] + traco[1];
                int k = Math.floorMod(i + traco[2], per);
                if (k >= traco[0]) continue; // na falha do traco: o chao aparece entre os dashes
            }
            ponto(x0 + (x1 - x0) * i / n, y0 + (y1 - y0) * i / n, argb);
        }
    }

    /** Preenche um triangulo pixel a pixel (qualquer orientacao dos vertices). */
    public void tri(float ax, float ay, float bx, float by, float cx, float cy, int argb) {
        // The bounding box is floored and ceiled so that every pixel whose center might fall
        // inside the triangle gets tested.
        int x0 = (int) Math.floor(Math.min(ax, Math.min(bx, cx))), x1 = (int) Math.ceil(Math.max(ax, Math.max(bx, cx)));
        int y0 = (int) Math.floor(Math.min(ay, Math.min(by, cy))), y1 = (int) Math.ceil(Math.max(ay, Math.max(by, cy)));
        for (int y = y0; y < y1; y++)
            for (int x = x0; x < x1; x++) {
                float px = x + 0.5f, py = y + 0.5f;
                float d1 = s(px, py, ax, ay, bx, by), d2 = s(px, py, bx, by, cx, cy), d3 = s(px, py, cx, cy, ax, ay);
                // A pixel is inside when the three edge tests do not mix signs, which works for
                // either winding order. Centers that lie exactly on an edge give 0 and are drawn.
                boolean neg = d1 < 0 || d2 < 0 || d3 < 0, pos = d1 > 0 || d2 > 0 || d3 > 0;
                if (!(neg && pos)) fill(x, y, x + 1, y + 1, argb);
            }
    }

    /**
     * This is the 2D cross product, and its sign tells which side of the line q–r the point lies
     * on.
     */
    private static float s(float px, float py, float qx, float qy, float rx, float ry) {
        return (px - rx) * (qy - ry) - (qx - rx) * (py - ry);
    }

    public void vinheta(int W, int H, int argb, float al) {
        al *= a;
        if (al <= 0.004f) return;
        // The ring runs from 35% of the shorter side to 60% of the diagonal. For example, 320×240
        // gives r0 = 84 and r1 = 240, which reaches past the corners at a distance of 200.
        float cx = W / 2f, cy = H / 2f, r0 = Math.min(W, H) * 0.35f, r1 = (float) Math.hypot(W, H) * 0.6f;
        // Inner vertices take the color with alpha zero, and outer vertices take the color faded
        // to al. The ring is split into 32 wedges.
        int dentro = argb & 0x00FFFFFF, fora = TelaContas.alpha(argb, al);
        int n = 32;
        for (int i = 0; i < n; i++) {
            double p = 2 * Math.PI * i / n, q = 2 * Math.PI * (i + 1) / n;
            float c0 = (float) Math.cos(p), s0 = (float) Math.sin(p), c1 = (float) Math.cos(q), s1 = (float) Math.sin(q);
            FightScreen.quad(g, cx + c0 * r0, cy + s0 * r0, dentro, cx + c0 * r1, cy + s0 * r1, fora,
                    cx + c1 * r1, cy + s1 * r1, fora, cx + c1 * r0, cy + s1 * r0, dentro);
        }
        g.m_280262_();
    }

    public void faixaBorda(int W, int H, int lado, float L, int cor, float al) {
        al *= a;
        if (al <= 0.004f) return;
        g.m_280262_();
        RenderSystem.enableBlend();
        RenderSystem.blendFunc(GlStateManager.SourceFactor.SRC_ALPHA, GlStateManager.DestFactor.ONE);
        // Two bands run from the edge inward. The first goes from the edge to m = 35% of L, with
        // c0 at 58% of al and c1 at 20%. The second goes from m to L, ending fully transparent.
        // For example, L = 40 gives m = 14.
        int c0 = TelaContas.alpha(cor, 0.58f * al), c1 = TelaContas.alpha(cor, 0.2f * al), c2 = cor & 0x00FFFFFF;
        float m = L * 0.35f;
        // 0 is left, 1 is right, 2 is top, and any other value draws the bottom.
        switch (lado) {
            case 0 -> { // left
                FightScreen.quad(g, 0, 0, c0, 0, H, c0, m, H, c1, m, 0, c1);
                FightScreen.quad(g, m, 0, c1, m, H, c1, L, H, c2, L, 0, c2);
            }
            case 1 -> { // right
                FightScreen.quad(g, W, 0, c0, W - m, 0, c1, W - m, H, c1, W, H, c0);
                FightScreen.quad(g, W - m, 0, c1, W - L, 0, c2, W - L, H, c2, W - m, H, c1);
            }
            case 2 -> { // top
                FightScreen.quad(g, 0, 0, c0, W, 0, c0, W, m, c1, 0, m, c1);
                FightScreen.quad(g, 0, m, c1, W, m, c1, W, L, c2, 0, L, c2);
            }
            default -> { // bottom
                FightScreen.quad(g, 0, H, c0, 0, H - m, c1, W, H - m, c1, W, H, c0);
                FightScreen.quad(g, 0, H - m, c1, 0, H - L, c2, W, H - L, c2, W, H - m, c1);
            }
        }
        g.m_280262_();
        RenderSystem.defaultBlendFunc();
    }

    // ---------- Texto ----------

    /** Componente com o estilo do FightScreen. */
    public static Component txt(String s) {
        return Component.m_237113_(s).m_130948_(FightScreen.style());
    }

    public int largura(Component c) { return Minecraft.m_91087_().f_91062_.m_92852_(c); }

    /** Alinhamento: 0 esq, 1 centro, 2 dir. */
    public void texto(Component s, float x, float y, int argb, int alinha, boolean sombra) {
        // The text alpha is the color's alpha scaled by a and rounded, and anything below 4 is
        // skipped. For example, 0xFF with a = 0.01 gives 3, so nothing is drawn.
        int al = Math.round((argb >>> 24) * a);
        if (al < 4) return;
        int w = largura(s);
        // Centered text moves left by half the width using integer division, and right-aligned
        // text moves left by the full width.
        int x0 = Math.round(x + tx) - (alinha == 1 ? w / 2 : alinha == 2 ? w : 0);
        g.m_280614_(Minecraft.m_91087_().f_91062_, s, x0, Math.round(y + ty), (al << 24) | (argb & 0x00FFFFFF),
                sombra);
    }

    // ---------- Titulo champions (delega ao ChampionsTitleText) ----------

    public float snap(float esc) { return ChampionsTitleText.snap(esc); }

    public int larguraTitulo(Component s, float esc) {
        return ChampionsTitleText.width(Minecraft.m_91087_().f_91062_, s, esc);
    }

    public void titulo(Component s, float x, float y, float esc, int color, float al, int glow) {
        // The threshold of 0.02 is stricter than the 0.004 the other primitives use.
        if (al * a < 0.02f) return;
        ChampionsTitleText.title(g, s, x + tx, y + ty, color, al * a, esc, glow);
    }

    /** Icone {@code no} do atlas da raca, em celulas de 64x64, com alpha {@code al}; raca negativa nao pinta. */
    public void icone(int raca, int no, float x, float y, int t, float al) {
        al *= a;
        if (al <= 0.004f || raca < 0) return;
        RenderSystem.enableBlend();
        // The (1,1,1,al) setting is put back to (1,1,1,1) right after the draw so the fade does
        // not carry over to later primitives.
        g.m_280246_(1f, 1f, 1f, al);
        g.m_280411_(LinhagemRacas.atlas(raca), Math.round(x + tx), Math.round(y + ty), t, t, LinhagemRacas.u(no), LinhagemRacas.v(no), 64, 64, 256, 320);
        g.m_280246_(1f, 1f, 1f, 1f);
    }
}

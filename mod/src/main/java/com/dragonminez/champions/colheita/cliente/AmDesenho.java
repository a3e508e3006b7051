package com.dragonminez.champions.colheita.cliente;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.GameRenderer;

import org.joml.Matrix4f;

/**
 * Desenho vetorial da HUD. Tudo é polígono sólido preenchido com triângulos; os gradientes saem da
 * interpolação da cor (incluindo o alfa) entre os vértices.
 */
public final class AmDesenho {

    private AmDesenho() {}

    /** Cor com o alfa escalado por k (rgb preservado). */
    public static int alfa(int rgb, double k) {
        // Scales the colour's existing alpha rather than replacing it; k is clamped to [0,1]. For
        // example, alfa(0x80FFFFFF, 0.5) gives 128 * 0.5 = 64, so the result is 0x40FFFFFF.
        int a = (int) Math.round(((rgb >>> 24) & 0xFF) * Math.max(0.0, Math.min(1.0, k)));
        return (a << 24) | (rgb & 0xFFFFFF);
    }

    static void cor(BufferBuilder b, Matrix4f m, float x, float y, int argb) {
        // The ARGB int is unpacked into red, green, blue and alpha channels. The unsigned shift
        // keeps alpha in 0..255 when the high bit is set.
        b.m_252986_(m, x, y, 0f).m_6122_((argb >> 16) & 0xFF, (argb >> 8) & 0xFF, argb & 0xFF, argb >>> 24).m_5752_();
    }

    static BufferBuilder comecar(GuiGraphics g, VertexFormat.Mode modo) {
        g.m_280262_();
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        // Culling is off because vertex order can come out either way, for example with rotated
        // shapes. terminar turns it back on, so every comecar must be followed by terminar.
        RenderSystem.disableCull();
        RenderSystem.setShader(GameRenderer::m_172811_);
        BufferBuilder b = Tesselator.m_85913_().m_85915_();
        b.m_166779_(modo, DefaultVertexFormat.f_85815_);
        return b;
    }

    static void terminar(BufferBuilder b) {
        BufferUploader.m_231202_(b.m_231175_());
        RenderSystem.enableCull();
    }

    // ----------------------------------------------------- polígono sólido com cor por vértice (gradiente)

    /** Preenche o polígono convexo `xy` (pares x,y) com cor por vértice (ventilador a partir do vértice 0). */
    public static void poligono(GuiGraphics g, float[] xy, int[] cores) {
        // An odd trailing coordinate is ignored. cores needs at least n entries.
        int n = xy.length / 2;
        if (n < 3) return;
        Matrix4f m = g.m_280168_().m_85850_().m_252922_();
        BufferBuilder b = comecar(g, VertexFormat.Mode.TRIANGLES);
        // This builds a fan of n-2 triangles from vertex 0. The fill is only correct for convex
        // input.
        for (int i = 1; i + 1 < n; i++) {
            cor(b, m, xy[0], xy[1], cores[0]);
            cor(b, m, xy[i * 2], xy[i * 2 + 1], cores[i]);
            cor(b, m, xy[(i + 1) * 2], xy[(i + 1) * 2 + 1], cores[i + 1]);
        }
        terminar(b);
    }

    public static void poligono(GuiGraphics g, float[] xy, int cor) {
        int[] cs = new int[xy.length / 2];
        Arrays.fill(cs, cor);
        poligono(g, xy, cs);
    }

    public static void retangulo(GuiGraphics g, float x, float y, float w, float h, int cor) {
        // Unlike the gradient variants, a fully transparent colour draws nothing.
        if (w <= 0 || h <= 0 || (cor >>> 24) == 0) return;
        poligono(g, new float[]{x, y, x + w, y, x + w, y + h, x, y + h}, cor);
    }

    /** Retângulo com gradiente horizontal (esquerda → direita). */
    public static void gradienteH(GuiGraphics g, float x, float y, float w, float h, int esq, int dir) {
        if (w <= 0 || h <= 0) return;
        poligono(g, new float[]{x, y, x + w, y, x + w, y + h, x, y + h}, new int[]{esq, dir, dir, esq});
    }

    /** Retângulo com gradiente vertical. */
    public static void gradienteV(GuiGraphics g, float x, float y, float w, float h, int topo, int base) {
        if (w <= 0 || h <= 0) return;
        poligono(g, new float[]{x, y, x + w, y, x + w, y + h, x, y + h}, new int[]{topo, topo, base, base});
    }

    /** Faixa horizontal com gradiente por paradas (frações de w), uma cor por parada. */
    public static void gradienteH(GuiGraphics g, float x, float y, float w, float h, float[] paradas, int[] cores) {
        for (int i = 0; i + 1 < paradas.length; i++) {
            // Stops are fractions of w. A pair whose next stop is not larger gives a width <= 0,
            // and gradienteH skips it. cores needs one entry per stop.
            float a = x + w * paradas[i], b = x + w * paradas[i + 1];
            gradienteH(g, a, y, b - a, h, cores[i], cores[i + 1]);
        }
    }

    // ----------------------------------------------------- formas via malha de polígonos

    /** Contorno fechado de espessura constante (laço), pares x,y. */
    public static void contorno(GuiGraphics g, float[] xy, float espessura, int cor) {
        int n = xy.length / 2;
        if (n < 2 || (cor >>> 24) == 0) return;
        Matrix4f m = g.m_280168_().m_85850_().m_252922_();
        BufferBuilder b = comecar(g, VertexFormat.Mode.TRIANGLES);
        float h = espessura / 2f;
        for (int i = 0; i < n; i++) {
            // The modulo closes the loop back to vertex 0. With n == 2 the same segment is drawn
            // twice.
            float x0 = xy[i * 2], y0 = xy[i * 2 + 1], x1 = xy[((i + 1) % n) * 2], y1 = xy[((i + 1) % n) * 2 + 1];
            float dx = x1 - x0, dy = y1 - y0, l = (float) Math.hypot(dx, dy);
            // Zero-length edges are skipped to avoid dividing by l.
            if (l < 1e-4) continue;
            // n is the normal and e the direction, both scaled to half the thickness. Each edge is
            // extended by h at both ends so corners overlap. For (0,0)-(10,0) with thickness 2,
            // the quad spans x -1..11 and y -1..1.
            float nx = -dy / l * h, ny = dx / l * h, ex = dx / l * h, ey = dy / l * h;
            float ax = x0 - ex + nx, ay = y0 - ey + ny, bx = x1 + ex + nx, by = y1 + ey + ny;
            float cx = x1 + ex - nx, cy = y1 + ey - ny, dxv = x0 - ex - nx, dyv = y0 - ey - ny;
            cor(b, m, ax, ay, cor); cor(b, m, bx, by, cor); cor(b, m, cx, cy, cor);
            cor(b, m, ax, ay, cor); cor(b, m, cx, cy, cor); cor(b, m, dxv, dyv, cor);
        }
        terminar(b);
    }

    /** Segmento com espessura. */
    public static void linha(GuiGraphics g, float x0, float y0, float x1, float y1, float espessura, int cor) {
        float dx = x1 - x0, dy = y1 - y0, l = (float) Math.hypot(dx, dy);
        if (l < 1e-4 || (cor >>> 24) == 0) return;
        float nx = -dy / l * espessura / 2f, ny = dx / l * espessura / 2f;
        poligono(g, new float[]{x0 + nx, y0 + ny, x1 + nx, y1 + ny, x1 - nx, y1 - ny, x0 - nx, y0 - ny}, cor);
    }

    /**
     * Hexágono: retângulo com os cantos superior esquerdo e inferior direito chanfrados por `c`.
     */
    public static float[] hexagono(float x, float y, float w, float h, float c) {
        // c is clamped to [0, min(w,h)/2]. For example, w=20, h=10, c=8 gives c=5.
        c = Math.max(0, Math.min(c, Math.min(w, h) / 2f));
        return new float[]{x + c, y, x + w, y, x + w, y + h - c, x + w - c, y + h, x, y + h, x, y + c};
    }

    /** Arco anelar de espessura constante (ângulos em radianos). */
    public static void arco(GuiGraphics g, float cx, float cy, float r, float espessura, double ini, double varre, int cor) {
        if (Math.abs(varre) < 1e-4 || (cor >>> 24) == 0) return;
        // About 48 segments per full turn, with at least 6. A sweep of π gives 24 segments; a
        // sweep of 0.1 gives ceil(0.76)=1, raised to 6.
        int apoios = Math.max(6, (int) Math.ceil(Math.abs(varre) / (Math.PI * 2) * 48));
        Matrix4f m = g.m_280168_().m_85850_().m_252922_();
        BufferBuilder b = comecar(g, VertexFormat.Mode.TRIANGLES);
        float ri = r - espessura / 2f, ro = r + espessura / 2f;
        for (int i = 0; i < apoios; i++) {
            double a0 = ini + varre * i / apoios, a1 = ini + varre * (i + 1) / apoios;
            float c0 = (float) Math.cos(a0), s0 = (float) Math.sin(a0), c1 = (float) Math.cos(a1), s1 = (float) Math.sin(a1);
            cor(b, m, cx + c0 * ri, cy + s0 * ri, cor);
            cor(b, m, cx + c0 * ro, cy + s0 * ro, cor);
            cor(b, m, cx + c1 * ro, cy + s1 * ro, cor);
            cor(b, m, cx + c0 * ri, cy + s0 * ri, cor);
            cor(b, m, cx + c1 * ro, cy + s1 * ro, cor);
            cor(b, m, cx + c1 * ri, cy + s1 * ri, cor);
        }
        terminar(b);
    }

    // ----------------------------------------------------- brilho suave: halo radial

    /** Brilho radial suave (ventilador de triângulos com centro claro e borda transparente). */
    public static void brilhoRadial(GuiGraphics g, float cx, float cy, float rx, float ry, int centro) {
        if ((centro >>> 24) == 0) return;
        final int n = 32;
        // The edge keeps the same rgb with alpha 0, so the glow fades out toward the rim.
        int fora = centro & 0xFFFFFF;
        Matrix4f m = g.m_280168_().m_85850_().m_252922_();
        BufferBuilder b = comecar(g, VertexFormat.Mode.TRIANGLES);
        for (int i = 0; i < n; i++) {
            double a0 = Math.PI * 2 * i / n, a1 = Math.PI * 2 * (i + 1) / n;
            cor(b, m, cx, cy, centro);
            cor(b, m, cx + (float) Math.cos(a0) * rx, cy + (float) Math.sin(a0) * ry, fora);
            cor(b, m, cx + (float) Math.cos(a1) * rx, cy + (float) Math.sin(a1) * ry, fora);
        }
        terminar(b);
    }

    /** Losango centrado em (x,y) de meia-diagonal r. lw>0 = só contorno. */
    public static void losango(GuiGraphics g, float x, float y, float r, int cor, float lw) {
        float[] p = {x, y - r, x + r, y, x, y + r, x - r, y};
        if (lw > 0) contorno(g, p, lw, cor);
        else poligono(g, p, cor);
    }

    // ----------------------------------------------------- faixa de brilho recortada no polígono

    /** Recorta o polígono P pelo semiplano a*x + b*y + c >= 0. */
    static List<float[]> semiplano(List<float[]> P, double a, double b, double c) {
        List<float[]> out = new ArrayList<>();
        for (int i = 0; i < P.size(); i++) {
            // This is one clipping pass over each edge p→q. Inside vertices are kept, and a new
            // vertex is added wherever the edge crosses the line.
            float[] p = P.get(i), q = P.get((i + 1) % P.size());
            double fp = a * p[0] + b * p[1] + c, fq = a * q[0] + b * q[1] + c;
            if (fp >= 0) out.add(p);
            if ((fp >= 0) != (fq >= 0)) {
                // The signs of fp and fq differ here, so fp - fq is never zero. With fp=2 and
                // fq=-1, t=2/3 of the way from p to q.
                double t = fp / (fp - fq);
                out.add(new float[]{(float) (p[0] + (q[0] - p[0]) * t), (float) (p[1] + (q[1] - p[1]) * t)});
            }
        }
        return out;
    }

    /**
     * Faixa de brilho dentro do polígono convexo `poli`: a faixa fica entre as distâncias a0 e a1 de
     * (ox,oy) ao longo da direção (dx,dy). O alfa sobe de 0 até `pico` no meio da faixa e volta a 0.
     */
    public static void faixa(GuiGraphics g, float[] poli, float ox, float oy, float dx, float dy,
                             float a0, float a1, int rgb, double pico) {
        // Very small peaks and empty or inverted bands draw nothing.
        if (pico <= 0.003 || a1 <= a0) return;
        double l = Math.hypot(dx, dy);
        if (l < 1e-6) return;
        double ux = dx / l, uy = dy / l;
        // Duas metades: de a0 até o meio o alfa sobe, do meio até a1 desce.
        final double M = (a0 + a1) / 2.0;
        for (int k = 0; k < 2; k++) {
            double lo = (k == 0) ? a0 : M, hi = (k == 0) ? M : a1;
            List<float[]> P = new ArrayList<>();
            // The polygon is rebuilt from poli on each pass so that each half clips the original
            // shape.
            for (int i = 0; i < poli.length / 2; i++) P.add(new float[]{poli[i * 2], poli[i * 2 + 1]});
            // Keeps points whose distance s along u from (ox,oy) is >= lo.
            P = semiplano(P, ux, uy, -(ux * ox + uy * oy) - lo);
            // Fewer than 3 vertices means this half lies outside the polygon.
            if (P.size() < 3) continue;
            // Keeps points with s <= hi, leaving the slice lo <= s <= hi.
            P = semiplano(P, -ux, -uy, ux * ox + uy * oy + hi);
            if (P.size() < 3) continue;
            float[] xy = new float[P.size() * 2];
            int[] cs = new int[P.size()];
            for (int i = 0; i < P.size(); i++) {
                float[] pt = P.get(i);
                xy[i * 2] = pt[0]; xy[i * 2 + 1] = pt[1];
                double s = (pt[0] - ox) * ux + (pt[1] - oy) * uy;
                double w = (s - lo) / Math.max(1e-6, hi - lo); // 0 em lo, 1 em hi
                double alfa = (k == 0) ? w : (1 - w); // 1 no meio da faixa, 0 nas bordas
                cs[i] = argb(rgb, pico * Math.max(0, Math.min(1, alfa)));
            }
            poligono(g, xy, cs);
        }
    }

    // ----------------------------------------------------- cor ARGB

    public static int argb(int rgb, double alfa) {
        // This replaces alpha outright, unlike alfa. For example, 0.5 gives round(127.5) = 128.
        int a = (int) Math.round(Math.max(0, Math.min(1, alfa)) * 255);
        return (a << 24) | (rgb & 0xFFFFFF);
    }

    // ----------------------------------------------------- quadrilátero girado

    /** Quadrilátero girado em torno de (cx,cy), com gradiente topo→base. */
    public static void quadGirado(GuiGraphics g, float cx, float cy, float[] cantos, double ang, int cTopo, int cBase) {
        float c = (float) Math.cos(ang), s = (float) Math.sin(ang);
        float[] p = new float[8];
        for (int i = 0; i < 4; i++) {
            float x = cantos[i * 2], y = cantos[i * 2 + 1];
            // This is a standard rotation by ang followed by translation to (cx,cy).
            p[i * 2] = cx + x * c - y * s;
            p[i * 2 + 1] = cy + x * s + y * c;
        }
        // Corners 0 and 1 take cTopo and corners 2 and 3 take cBase, so the gradient follows the
        // corner order, not screen up.
        poligono(g, p, new int[]{cTopo, cTopo, cBase, cBase});
    }

    /** Gira os pontos `cantos` (relativos) pelo ângulo e os desloca para (cx,cy). */
    public static float[] girar(float cx, float cy, float[] cantos, double ang) {
        float c = (float) Math.cos(ang), s = (float) Math.sin(ang);
        float[] p = new float[cantos.length];
        for (int i = 0; i < cantos.length / 2; i++) {
            float x = cantos[i * 2], y = cantos[i * 2 + 1];
            p[i * 2] = cx + x * c - y * s;
            p[i * 2 + 1] = cy + x * s + y * c;
        }
        return p;
    }
}

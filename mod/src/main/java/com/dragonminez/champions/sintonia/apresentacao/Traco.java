package com.dragonminez.champions.sintonia.apresentacao;

import com.dragonminez.champions.torneio.cliente.desenho.Pincel;

/** Primitivas de traço sobre o {@link Pincel}: decompõem formas (elipse, arco, anel, polilinha, chama, lampejo)
 *  em quads de cor. Toda forma itera um número finito de segmentos. */
public final class Traco {

    private static final float TAU = (float) (Math.PI * 2.0);

    private Traco() {
    }

    /** Disco cheio. */
    public static void disco(Pincel pincel, float cx, float cy, float raio, int lados, int cor) {
        elipse(pincel, cx, cy, raio, raio, lados, cor);
    }

    /** Elipse cheia; o número de lados é arredondado para par (mínimo 6). */
    public static void elipse(Pincel pincel, float cx, float cy, float rx, float ry, int lados, int cor) {
        // A non-positive radius or zero alpha draws nothing.
        if (rx <= 0f || ry <= 0f || (cor >>> 24) == 0) return;
        // Odd counts round up and the minimum is 6. For example, 7 becomes 8 and 3 becomes 6.
        int n = Math.max(6, lados + (lados & 1));
        // Each quad is a vertical strip from an upper-half slice mirrored across cy, so n/2 strips
        // cover the whole ellipse.
        for (int i = 0; i < n / 2; i++) {
            float a0 = (TAU * i) / n;
            float a1 = (TAU * (i + 1)) / n;
            float ax0 = (float) Math.cos(a0) * rx, ay0 = (float) Math.sin(a0) * ry;
            float ax1 = (float) Math.cos(a1) * rx, ay1 = (float) Math.sin(a1) * ry;
            pincel.quad(cx + ax0, cy + ay0, cx + ax1, cy + ay1, cx + ax1, cy - ay1, cx + ax0, cy - ay0, cor);
        }
    }

    /** Segmento de anel. Ângulos em rad. */
    public static void arco(Pincel pincel, float cx, float cy, float raio, float espessura,
                            float angIni, float angFim, int segs, int cor) {
        arcoElipse(pincel, cx, cy, raio, raio, espessura, angIni, angFim, segs, cor);
    }

    /** {@link #arco} elíptico. */
    public static void arcoElipse(Pincel pincel, float cx, float cy, float rx, float ry, float espessura,
                                  float angIni, float angFim, int segs, int cor) {
        // A reversed sweep (angFim < angIni) is drawn. Zero alpha, zero thickness or an empty
        // sweep draws nothing.
        if ((cor >>> 24) == 0 || espessura <= 0f || angFim == angIni) return;
        int s = Math.max(1, segs);
        float hm = espessura / 2f;
        float prevCos = (float) Math.cos(angIni), prevSin = (float) Math.sin(angIni);
        for (int i = 1; i <= s; i++) {
            float ang = angIni + (angFim - angIni) * i / s;
            float cos = (float) Math.cos(ang), sin = (float) Math.sin(ang);
            // The band is centred on the radius, from r + half thickness outward to r − half
            // thickness inward.
            pincel.quad(cx + prevCos * (rx + hm), cy + prevSin * (ry + hm),
                    cx + cos * (rx + hm), cy + sin * (ry + hm),
                    cx + cos * (rx - hm), cy + sin * (ry - hm),
                    cx + prevCos * (rx - hm), cy + prevSin * (ry - hm), cor);
            prevCos = cos;
            prevSin = sin;
        }
    }

    /** Anel cheio. */
    public static void anel(Pincel pincel, float cx, float cy, float raio, float espessura, int segs, int cor) {
        // A full turn makes the first and last segment edges coincide, so the ring closes.
        arco(pincel, cx, cy, raio, espessura, 0f, TAU, segs, cor);
    }

    /** Losango/diamante. */
    public static void losango(Pincel pincel, float cx, float cy, float rx, float ry, int cor) {
        pincel.quad(cx, cy - ry, cx + rx, cy, cx, cy + ry, cx - rx, cy, cor);
    }

    /** Triângulo (quad com o último vértice repetido). */
    public static void tri(Pincel pincel, float ax, float ay, float bx, float by, float cx, float cy, int cor) {
        // Repeating the last vertex collapses the quad into a triangle.
        pincel.quad(ax, ay, bx, by, cx, cy, cx, cy, cor);
    }

    /** Traço retangular entre dois pontos. */
    public static void seg(Pincel pincel, float ax, float ay, float bx, float by, float espessura, int cor) {
        float dx = bx - ax, dy = by - ay;
        float len = (float) Math.sqrt(dx * dx + dy * dy);
        // Zero length returns early, so the division by len below never divides by zero.
        if (len < 1e-4f || (cor >>> 24) == 0) return;
        // Perpendicular offset of half the thickness on each side of the line.
        float px = -dy / len * espessura / 2f;
        float py = dx / len * espessura / 2f;
        pincel.quad(ax + px, ay + py, ax - px, ay - py, bx - px, by - py, bx + px, by + py, cor);
    }

    /** Polilinha desenhada até o progresso ∈[0,1] do percurso. Articulações são preenchidas com losango
     *  pra não furar o meio do traço. */
    public static void quebrada(Pincel pincel, float[] pts, float espessura, float progresso, int cor) {
        // Fewer than 4 floats means no full segment, so nothing is drawn.
        if (pts == null || pts.length < 4 || progresso <= 0f || (cor >>> 24) == 0) return;
        float total = comprimento(pts);
        float restante = total * Math.min(1f, progresso);
        float meia = espessura * 0.5f;
        // The loop stops once the length budget runs out. The last segment reached is cut to the
        // fraction that remains.
        for (int i = 0; i + 3 < pts.length && restante > 0.0001f; i += 2) {
            float ax = pts[i], ay = pts[i + 1], bx = pts[i + 2], by = pts[i + 3];
            float segLen = (float) Math.hypot(bx - ax, by - ay);
            // Zero-length segments are skipped without spending budget.
            if (segLen < 1e-4f) continue;
            float frac = Math.min(1f, restante / segLen);
            seg(pincel, ax, ay, ax + (bx - ax) * frac, ay + (by - ay) * frac, espessura, cor);
            // Joints get a diamond of half thickness, but only at inner vertices that the progress
            // has reached.
            if (i > 0) losango(pincel, ax, ay, meia, meia, cor); // articulação sem furo
            restante -= segLen;
        }
    }

    /** Comprimento total de uma polilinha. */
    public static float comprimento(float[] pts) {
        float total = 0f;
        // A trailing odd float is ignored.
        for (int i = 0; i + 3 < pts.length; i += 2) {
            total += (float) Math.hypot(pts[i + 2] - pts[i], pts[i + 3] - pts[i + 1]);
        }
        return total;
    }

    /** Ponto a {@code prog} [0,1] do percurso ao longo da polilinha. Retorna {x,y}; com menos de dois pontos,
     *  o primeiro ponto. */
    public static float[] ponto(float[] pts, float prog) {
        float alvo = comprimento(pts) * Math.max(0f, Math.min(1f, prog));
        for (int i = 0; i + 3 < pts.length; i += 2) {
            float segLen = (float) Math.hypot(pts[i + 2] - pts[i], pts[i + 3] - pts[i + 1]);
            // The last segment absorbs any rounding leftover, so the result never runs past the
            // final point.
            if (alvo <= segLen || i + 5 >= pts.length) {
                float f = segLen < 1e-4f ? 0f : Math.min(1f, alvo / segLen);
                return new float[]{pts[i] + (pts[i + 2] - pts[i]) * f, pts[i + 1] + (pts[i + 3] - pts[i + 1]) * f};
            }
            alvo -= segLen;
        }
        // This is reached only when there is no full segment, and it still needs at least one
        // point.
        return new float[]{pts[0], pts[1]};
    }

    /** Chama: base circular em baseCy, corpo afunilando até o topo.
     *  {@code inclinacao} desloca a ponta na horizontal. */
    public static void chama(Pincel pincel, float cx, float baseCy, float largura, float altura, float inclinacao, int cor) {
        float r = largura / 2f;
        // Total height counts from the bottom of the base circle. For example, width 10 and height
        // 30 put the tip 25 above baseCy.
        float topoY = baseCy - (altura - r);
        elipse(pincel, cx, baseCy, r, r, 12, cor);
        float cinturaY = (baseCy + topoY) / 2f;
        // The waist narrows to 62% of the radius and leans half the tilt.
        pincel.quad(cx - r, baseCy, cx + r, baseCy, cx + r * 0.62f + inclinacao * 0.5f, cinturaY, cx - r * 0.62f + inclinacao * 0.5f, cinturaY, cor);
        pincel.quad(cx - r * 0.62f + inclinacao * 0.5f, cinturaY, cx + r * 0.62f + inclinacao * 0.5f, cinturaY, cx + inclinacao, topoY, cx + inclinacao, topoY, cor);
    }

    /** Lampejo: cruz fina de dois losangos. */
    public static void lampejo(Pincel pincel, float cx, float cy, float r, int cor) {
        // Arm thickness is 22% of the reach.
        float b = r * 0.22f;
        pincel.quad(cx, cy - r, cx + b, cy, cx, cy + r, cx - b, cy, cor);
        pincel.quad(cx - r, cy, cx, cy - b, cx + r, cy, cx, cy + b, cor);
    }
}

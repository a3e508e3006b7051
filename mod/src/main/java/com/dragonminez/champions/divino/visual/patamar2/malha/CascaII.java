package com.dragonminez.champions.divino.visual.patamar2.malha;

import com.dragonminez.champions.divino.visual.logica.Cor;

/**
 * O corpo do Ki: uma "casca" de luz em forma de bulbo que cobre a figura, com um
 * perfil de raios por altura.
 */
public final class CascaII {

    private CascaII() {}

    // perfil do corpo: raios por altura (y).
    public static final float ALTURA = 2.35f;
    public static final float PEITO = 1.18f;
    /**
     * PY, RX and RZ must keep the same length, and PY must rise strictly, since curva divides by
     * each gap. The final radius of 0 closes the top of the bulb.
     */
    private static final float[] PY = {0f, 0.4f, 0.75f, 1.1f, 1.45f, 1.6f, 1.8f, 2.05f, 2.25f, 2.35f};
    private static final float[] RX = {0.26f, 0.28f, 0.34f, 0.46f, 0.52f, 0.43f, 0.37f, 0.31f, 0.17f, 0f};
    private static final float[] RZ = {0.20f, 0.21f, 0.23f, 0.26f, 0.28f, 0.31f, 0.35f, 0.30f, 0.17f, 0f};
    private static final int MAX_LADOS = 40;

    /** raio frontal em dada altura (interpolação de Catmull-Rom do perfil). */
    public static float rx(float y) { return curva(RX, y); }

    /** raio lateral em dada altura. */
    public static float rz(float y) { return curva(RZ, y); }

    private static float curva(float[] c, float y) {
        int n = PY.length;
        if (y <= PY[0]) return c[0];
        if (y >= PY[n - 1]) return c[n - 1];
        int i = 0;
        while (y > PY[i + 1]) i++;
        float t = (y - PY[i]) / (PY[i + 1] - PY[i]);
        // At the ends the neighbouring control point is repeated, so the first and last spans use
        // the endpoint twice.
        float p0 = c[Math.max(0, i - 1)];
        float p1 = c[i];
        float p2 = c[i + 1];
        float p3 = c[Math.min(n - 1, i + 2)];
        float v = 0.5f * (2f * p1 + (p2 - p0) * t + (2f * p0 - 5f * p1 + 4f * p2 - p3) * t * t
                + (3f * p1 - p0 - 3f * p2 + p3) * t * t * t);
        // Keeps the spline inside its span, widened by 4% each way, so it cannot overshoot.
        // Between 0.52 and 0.43 the result stays within 0.4128..0.5408; between 0.17 and 0 it
        // never goes below 0.
        return Math.max(Math.min(p1, p2) * 0.96f, Math.min(Math.max(p1, p2) * 1.04f, v));
    }

    /** estilo visual da casca. */
    public static final class Casca {
        // cena: posicao, escala e centro do corpo
        public float cx;
        public float cy = PEITO;
        public float cz;
        public float escala = 1f;
        public float inflar = 1.08f;
        // cor e forma
        public int corBaixo = 0xFFFFFF;
        public int corCima = 0xFFFFFF;
        public float alfa = 1f;
        public float miolo = 0.06f;
        public float dureza = 2.2f;
        // recorte 1: some abaixo de uma altura
        public float yMin = 0f, macioMin = 0.10f;
        // recorte 2: corta o topo a partir de uma altura
        public float yMax = ALTURA, macioMax = 0.10f;
        // ondulacao das bordas dos recortes
        public float onda = 0f;
        public double fase = 0.0;
        // faixa brilhante horizontal (anel)
        public float faixaY = 0f;
        public float faixaMeia = 0f;
        public float faixaForca = 0f;
        public float faixaInclina = 0f;     // quanto a faixa sobe/desce conforme x
        // detalhe da malha
        public int lados = 20;
        public int fatias = 11;

        /**
         * Must match the field initialisers, so a reused Casca draws exactly like a new one.
         */
        public Casca padrao() {
            cx = 0f; cy = PEITO; cz = 0f; escala = 1f; inflar = 1.08f;
            corCima = 0xFFFFFF; corBaixo = 0xFFFFFF;
            alfa = 1f; miolo = 0.06f; dureza = 2.2f;
            yMin = 0f; macioMin = 0.10f; yMax = ALTURA; macioMax = 0.10f;
            onda = 0f; fase = 0.0;
            faixaY = 0f; faixaMeia = 0f; faixaForca = 0f; faixaInclina = 0f;
            lados = 20; fatias = 11;
            return this;
        }
    }

    /**
     * Desenha a casca. A opacidade combina o brilho de borda (miolo quase
     * transparente) com os recortes de baixo e de topo; a faixa brilhante (anel)
     * soma por cima.
     */
    public static void desenhar(PincelII p, Casca k) {
        if (k.alfa < 0.004f && k.faixaForca < 0.004f) return;
        // Each ring writes lados+1 vertices of 5 floats into the row buffers, which is 205 floats
        // at the cap of 40.
        int lados = Math.min(MAX_LADOS, Math.max(6, k.lados));
        int fatias = Math.max(3, k.fatias);
        float[] prev = p.linhaA;
        float[] cur = p.linhaB;
        for (int f = 0; f <= fatias; f++) {
            float y = ALTURA * f / fatias;
            float rx = rx(y) * k.inflar;
            float rz = rz(y) * k.inflar;
            // derivada do perfil na altura (pra inclinar a normal lateral pra fora)
            float ddy = 0.03f;
            // Central difference, clamped to the profile range. At the ends the step becomes
            // one-sided but is still divided by 2*ddy.
            float dRx = (rx(Math.min(ALTURA, y + ddy)) - rx(Math.max(0f, y - ddy))) / (2f * ddy);
            int cor = Cor.mix(k.corBaixo, k.corCima, y / ALTURA);
            for (int i = 0; i <= lados; i++) {
                // i % lados makes the last vertex repeat the first, so the seam closes with no
                // gap.
                double theta = 2.0 * Math.PI * (i % lados) / lados;
                float ct = (float) Math.cos(theta);
                float st = (float) Math.sin(theta);
                float lx = k.cx + ct * rx * k.escala;
                float ly = k.cy + (y - k.cy) * k.escala;
                float lz = k.cz + st * rz * k.escala;
                // normal externa (aponta pra fora do bulbo)
                float nx = ct / Math.max(0.02f, rx);
                float nz = st / Math.max(0.02f, rz);
                float ny = -dRx / Math.max(0.05f, rx) * 0.9f;
                float nl = (float) Math.sqrt(nx * nx + ny * ny + nz * nz);
                // direção do vértice pra câmera: quanto mais perpendicular à normal, mais borda
                float vxc = p.ox - lx, vyc = p.oy - ly, vzc = p.oz - lz;
                float vl = (float) Math.sqrt(vxc * vxc + vyc * vyc + vzc * vzc);
                // The 1e-6 floor keeps this finite when the camera sits on the vertex.
                float dot = (nx * vxc + ny * vyc + nz * vzc) / Math.max(1e-6f, nl * vl);
                float borda = PincelII.sat(1f - Math.abs(dot));
                float borda2 = (float) Math.pow(borda, k.dureza);
                // ondulacao
                float pl = k.onda <= 0f ? 0f
                        : k.onda * (float) (0.55 * Math.sin(theta * 3.0 + k.fase)
                        + 0.45 * Math.sin(theta * 5.0 - 1.3 * k.fase + 1.7));
                // Fades in over yMin±macioMin and out over yMax±macioMax. The ripple pl shifts
                // both edges with the angle.
                float coluna = PincelII.suave(k.yMin + pl - k.macioMin, k.yMin + pl + k.macioMin, y)
                        * (1f - PincelII.suave(k.yMax + pl - k.macioMax, k.yMax + pl + k.macioMax, y));
                float a = k.alfa * (k.miolo + (1f - k.miolo) * borda2) * coluna;
                // faixa brilhante horizontal (anel), inclinavel pelo x
                if (k.faixaForca > 0f && k.faixaMeia > 0f) {
                    float d = Math.abs(y - k.faixaY - lx * k.faixaInclina) / k.faixaMeia;
                    if (d < 1f) {
                        float m = 1f - d;
                        // m²(3−2m) is a smoothstep: full at the band centre and zero at its edge.
                        // The band is strongest away from the rim.
                        a += k.faixaForca * m * m * (3f - 2f * m) * (0.35f + 0.65f * (1f - borda)) * coluna;
                    }
                }
                int o = i * 5;
                cur[o] = lx; cur[o + 1] = ly; cur[o + 2] = lz;
                // Rim and band together can exceed 1.
                cur[o + 3] = Math.min(1f, a);
                // The colour travels in the fifth float as raw bits. With the top byte cleared the
                // exponent is at most 1, never NaN, so floatToRawIntBits returns it unchanged.
                cur[o + 4] = Float.intBitsToFloat(cor & 0xFFFFFF);
            }
            // The first ring only fills the buffer; quads start from the second ring.
            if (f > 0) {
                for (int i = 0; i < lados; i++) {
                    int ia = i * 5;
                    int ib = (i + 1) * 5;
                    // The lower edge takes the colour of the previous ring and the upper edge
                    // takes the colour of the current one.
                    int ca = Float.floatToRawIntBits(prev[ia + 4]);
                    int cb = Float.floatToRawIntBits(cur[ia + 4]);
                    p.quad(prev[ia], prev[ia + 1], prev[ia + 2], ca, prev[ia + 3],
                            prev[ib], prev[ib + 1], prev[ib + 2], ca, prev[ib + 3],
                            cur[ib], cur[ib + 1], cur[ib + 2], cb, cur[ib + 3],
                            cur[ia], cur[ia + 1], cur[ia + 2], cb, cur[ia + 3]);
                }
            }
            // Swapping reuses the two buffers instead of allocating per ring.
            float[] t = prev;
            prev = cur;
            cur = t;
        }
    }
}

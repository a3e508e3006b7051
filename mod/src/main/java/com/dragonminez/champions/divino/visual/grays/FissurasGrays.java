/*
 * Builds the glowing crack lines of the stone ring as flat quads. The constructor lays out each of
 * five cracks once: a fixed-seed main polyline, plus a side branch, based on the ring's starting
 * angle and the configured length. Each call to montar reveals every active crack up to a
 * staggered fraction. It walks the polylines with linha, which emits trecho strips of five quads
 * each into a caller-owned Saida. Saida is reset at the start of every montar, so its contents
 * hold only until the next call.
 */
package com.dragonminez.champions.divino.visual.grays;

import com.dragonminez.champions.divino.visual.logica.Cor;

import java.util.Random;

/** As fissuras de luz do anel de pedras: policurvas reveladas aos poucos, afunilando até a ponta */
public final class FissurasGrays {

    /** Policurva do ramo principal: 8 pontos */
    public static final int PONTOS = 8;
    /** Policurva do galho que sai do meio do ramo */
    public static final int RAMO_PONTOS = 4;
    /** Quads por trecho */
    public static final int QUADS_POR_TRECHO = 5;
    /** Teto: 5 fissuras (ramo + galho cada) */
    public static final int FISSURAS_MAX = 5;
    /**
     * 250 is exactly the worst case: 5 cracks × (7 main segments + 3 branch segments) × 5 quads
     * per segment.
     */
    public static final int QUADS_MAX = 250;

    /**
     * Floats per vertex: position x, y, z, then color r, g, b and alpha, in the order vert writes
     * them.
     */
    public static final int POR_VERTICE = 7;
    /**
     * Pass tag stored per quad: 0 marks the dark border quad, 1 marks the core, halo and glow
     * quads.
     */
    public static final byte PASSE_BORDA = 0;
    public static final byte PASSE_LUZ = 1;

    /** Alturas das camadas acima do chão */
    public static final float Y_BORDA = 0.0040f;
    /**
     * These heights stack the border below the halos and the halos below the core; the glow strip
     * rises from the core height.
     */
    public static final float Y_HALO = 0.0050f;
    public static final float Y_MIOLO = 0.0060f;

    /** Raio onde as fissuras começam */
    public static final float INICIO = 0.15f;

    /** Vértices (x, y, z, r, g, b, a) de cada quad e o passe de cada quad */
    public static final class Saida {
        /**
         * Sized for QUADS_MAX quads of four vertices each; quads counts how many leading quads are
         * valid.
         */
        public final float[] v = new float[QUADS_MAX * 4 * POR_VERTICE];
        public final byte[] passe = new byte[QUADS_MAX];
        public int quads;
    }

    /**
     * Crack settings; when null, montar emits nothing.
     */
    private final PedrasGrays.Fissuras def;

    /** Policurvas no espaço do modelo (raio a partir de INICIO) */
    private final float[][] caminho;
    /**
     * galho[i] holds the branch of crack i as x,z pairs, starting exactly at main point
     * galhoDe[i].
     */
    private final float[][] galho;
    private final int[] galhoDe;

    public FissurasGrays(PedrasGrays.Vontade vontade) {
        def = vontade.fissuras();
        caminho = new float[FISSURAS_MAX][];
        galho = new float[FISSURAS_MAX][];
        galhoDe = new int[FISSURAS_MAX];
        for (int i = 0; i < FISSURAS_MAX; i++) {
            // The seed depends only on the index, so every instance builds the same shapes; only
            // anelGiro rotates them.
            Random r = new Random(7919L * (i + 1) + 104729L);
            // Cracks are spaced 72° apart, starting at anelGiro degrees.
            double ang = Math.toRadians(vontade.anelGiro() + i * (360.0 / FISSURAS_MAX));
            double cx = Math.sin(ang), cz = -Math.cos(ang); // radial
            double tx = -cz, tz = cx;                       // tangente
            // Length varies within about ±8% of comprimento.
            float len = def.comprimento() * (0.92f + r.nextFloat() * 0.16f);

            float[] p = new float[PONTOS * 2];
            double lateral = 0;
            for (int k = 0; k < PONTOS; k++) {
                double t = k / (double) (PONTOS - 1);
                double raio = INICIO + (len - INICIO) * t;
                // Sideways random walk whose step scale grows from 0.6 at the root to 1.6 at the
                // tip; the next line clamps it to ±0.11.
                if (k > 0) lateral += (r.nextDouble() - 0.5) * 0.075 * (0.6 + t);
                lateral = Math.max(-0.11, Math.min(0.11, lateral));
                p[k * 2] = (float) (cx * raio + tx * lateral);
                p[k * 2 + 1] = (float) (cz * raio + tz * lateral);
            }
            caminho[i] = p;

            // The branch roots at main point 2, 3 or 4, never at either end.
            int de = 2 + r.nextInt(3);
            galhoDe[i] = de;
            // The branch turns 32–47° to a random side, and its length is 24–32% of the main
            // length.
            double angG = ang + (r.nextBoolean() ? 1 : -1)
                * Math.toRadians(32 + r.nextInt(16));
            double gx = Math.sin(angG), gz = -Math.cos(angG);
            double glen = len * (0.24 + r.nextDouble() * 0.08);
            float[] gp = new float[RAMO_PONTOS * 2];
            for (int k = 0; k < RAMO_PONTOS; k++) {
                double t = k / (double) (RAMO_PONTOS - 1);
                double l2 = (r.nextDouble() - 0.5) * 0.03 * t;
                gp[k * 2] = (float) (p[de * 2] + gx * glen * t - gz * l2);
                gp[k * 2 + 1] = (float) (p[de * 2 + 1] + gz * glen * t + gx * l2);
            }
            galho[i] = gp;
        }
    }

    /** Fração revelada de uma fissura, escalonada por fissura (defasagem 0.2) */
    public static float fracao(float intensidade, int i) {
        // Example: intensity 0.5 gives fractions 0.9, 0.7, 0.5, 0.3 and 0.1 for cracks 1–5; at
        // intensity 1 all five reach 1 (crack 5: 1.8 − 0.8).
        return Math.max(0f, Math.min(1f, intensidade * 1.8f - (i - 1) * 0.2f));
    }

    public void montar(int fissurasAtivas, float intensidade, float abertura, double sLuz, Saida saida) {
        saida.quads = 0;
        if (def == null || abertura <= 0.004f || intensidade <= 0f) return;
        // The count is capped at five; zero or negative counts emit nothing.
        int n = Math.min(FISSURAS_MAX, fissurasAtivas);
        for (int i = 1; i <= n; i++) {
            float f = fracao(intensidade, i);
            if (f <= 0.01f) continue;
            // The opening pulses between 88% and 100% over sLuz, with a phase offset of 0.37 per
            // crack so the cracks pulse out of step.
            float a = abertura * (float) (0.88 + 0.12 * Math.sin(
                    2 * Math.PI * (sLuz * 0.55 + i * 0.37)));
            linha(caminho[i - 1], PONTOS, f, def.largura(), def.luz(), a, 0f, saida);
            // The branch starts growing once the main front passes its root point and completes
            // 1.5 segments later; e.g. root 3 and f 0.5 give (3.5 − 3)/1.5 ≈ 0.33.
            float fg = (f * (PONTOS - 1) - galhoDe[i - 1]) / 1.5f;
            // tRaiz = galhoDe/7 makes the branch's color and fade continue from where it leaves
            // the main crack.
            if (fg > 0f) {
                linha(galho[i - 1], RAMO_PONTOS, Math.min(1f, fg),
                    def.largura() * 0.6f, def.luz() * 0.5f, a * 0.85f,
                    galhoDe[i - 1] / (PONTOS - 1f), saida);
            }
        }
    }

    /** Faixas de curva até a fração revelada: fronte sempre afunilada */
    private static void linha(float[] p, int pontos, float frac, float largura0, float luz0,
                              float abertura, float tRaiz, Saida saida) {
        // Total XZ length of the polyline; the reveal target is frac of it.
        double tot = 0;
        for (int k = 1; k < pontos; k++) {
            tot += Math.hypot(p[k * 2] - p[k * 2 - 2], p[k * 2 + 1] - p[k * 2 - 1]);
        }
        double alvo = tot * frac, acc = 0;
        for (int k = 1; k < pontos; k++) {
            float ax = p[k * 2 - 2], az = p[k * 2 - 1];
            float bx = p[k * 2], bz = p[k * 2 + 1];
            double sl = Math.hypot(bx - ax, bz - az);
            // Stops at a degenerate segment or once the target length has been covered.
            if (sl < 1e-6 || acc >= alvo) break;
            // u clips the last visible segment at the target point.
            double u = Math.min(1.0, (alvo - acc) / sl);
            float cx2 = (float) (ax + (bx - ax) * u), cz2 = (float) (az + (bz - az) * u);
            // m0 and m1 are fractions along this line and drive the width; they are remapped into
            // tRaiz..1 for color and fade.
            float m0 = (float) (acc / tot), m1 = (float) ((acc + sl * u) / tot);
            // The segment that reaches the target ends with zero width, so the revealed front
            // always comes to a point.
            boolean fronte = acc + sl * u >= alvo - 1e-6;
            trecho(ax, az, cx2, cz2,
                largura(largura0, m0), fronte ? 0f : largura(largura0, m1),
                tRaiz + m0 * (1f - tRaiz), tRaiz + m1 * (1f - tRaiz),
                luz0, abertura, saida);
            acc += sl;
        }
    }

    /** Largura ao longo da curva: afina até a ponta, com 0.003 de base */
    static float largura(float largura0, float m) {
        // Example: m 0.5 gives about 0.616·largura0 + 0.003; the 0.003 keeps the width from
        // reaching zero, apart from the front, which linha forces to 0.
        return (float) (largura0 * Math.pow(Math.max(0f, 1f - m), 0.7) + 0.003);
    }

    /** Cor do miolo ao longo do comprimento: amarelo claro → laranja → vermelho */
    public static int corMiolo(float m) {
        // Two linear blends, one over the first 45% of the length and one over the rest; e.g. m
        // 0.2 blends the first pair at 0.44.
        if (m < 0.45f) return Cor.mix(0xFFF0B0, 0xFF7C34, m / 0.45f);
        return Cor.mix(0xFF7C34, 0xC8342A, Math.min(1f, (m - 0.45f) / 0.55f));
    }

    /** 5 quads: borda escura, miolo, dois halos laterais e a faixa de brilho erguida */
    private static void trecho(float ax, float az, float bx, float bz, float w0, float w1,
                               float m0, float m1, float luz0, float abertura, Saida saida) {
        // Drops the whole strip rather than writing part of it; quad does no capacity check of its
        // own.
        if (saida.quads + QUADS_POR_TRECHO > QUADS_MAX) return;
        double len = Math.max(1e-6, Math.hypot(bx - ax, bz - az));
        // Unit normal in XZ, perpendicular to the segment, used to push vertices sideways by the
        // width.
        float ux = (float) (-(bz - az) / len), uz = (float) ((bx - ax) / len);

        int escuro = 0x140806; // borda quase preta: corta na pedra escura
        // The border spans 1.2× the width at the lowest height, with alpha at 0.62 of the opening.
        quad(saida, PASSE_BORDA,
            ax + ux * w0 * 1.2f, Y_BORDA, az + uz * w0 * 1.2f,
            ax - ux * w0 * 1.2f, Y_BORDA, az - uz * w0 * 1.2f,
            bx - ux * w1 * 1.2f, Y_BORDA, bz - uz * w1 * 1.2f,
            bx + ux * w1 * 1.2f, Y_BORDA, bz + uz * w1 * 1.2f,
            escuro, escuro, escuro, escuro, 0.62f * abertura, 0.62f * abertura,
            0.62f * abertura, 0.62f * abertura);

        int c0 = corMiolo(m0), c1 = corMiolo(m1);
        // Core alpha drops by up to 35% toward the tip.
        float mi0 = 0.95f * abertura * (1f - 0.35f * m0);
        float mi1 = 0.95f * abertura * (1f - 0.35f * m1);
        quad(saida, PASSE_LUZ,
            ax + ux * w0 * 0.5f, Y_MIOLO, az + uz * w0 * 0.5f,
            ax - ux * w0 * 0.5f, Y_MIOLO, az - uz * w0 * 0.5f,
            bx - ux * w1 * 0.5f, Y_MIOLO, bz - uz * w1 * 0.5f,
            bx + ux * w1 * 0.5f, Y_MIOLO, bz + uz * w1 * 0.5f,
            c0, c0, c1, c1, mi0, mi0, mi1, mi1);

        // Halos laterais, um de cada lado, esmaecendo para fora
        float ha0 = 0.30f * abertura * (1f - 0.5f * m0);
        float ha1 = 0.30f * abertura * (1f - 0.5f * m1);
        int brif = 0xFF7C34;
        for (int lado = -1; lado <= 1; lado += 2) {
            // Each halo runs from the centerline out to 2.5× the width on one side, with alpha ha
            // at the centerline and 0 at the outer edge. The 0.004 floor keeps the halo from
            // collapsing at the zero-width front.
            float o0 = w0 * 2.5f * lado, o1 = Math.max(w1, 0.004f) * 2.5f * lado;
            quad(saida, PASSE_LUZ,
                ax, Y_HALO, az, ax + ux * o0, Y_HALO, az + uz * o0,
                bx + ux * o1, Y_HALO, bz + uz * o1, bx, Y_HALO, bz,
                brif, brif, brif, brif, ha0, 0f, 0f, ha1);
        }

        // Faixa de brilho: erguida em Y ao longo da linha central
        float g0 = luz0 * (float) Math.pow(1f - m0, 1.2);
        float g1 = luz0 * (float) Math.pow(1f - m1, 1.2);
        int brilho = Cor.mix(0xFF7C34, 0xFFF0B0, 0.25);
        // Vertical strip: the base vertices sit at core height and carry the alpha, while the top
        // vertices are raised by g and transparent. g falls as (1 − m)^1.2.
        quad(saida, PASSE_LUZ,
            ax, Y_MIOLO, az, bx, Y_MIOLO, bz,
            bx, Y_MIOLO + g1, bz, ax, Y_MIOLO + g0, az,
            brilho, brilho, brilho, brilho,
            0.34f * abertura * (1f - 0.6f * m0), 0.34f * abertura * (1f - 0.6f * m1),
            0f, 0f);
    }

    private static void quad(Saida saida, byte passe,
                             float ax, float ay, float az, float bx, float by, float bz,
                             float cxx, float cy, float cz, float dx, float dy, float dz,
                             int c0, int c1, int c2, int c3, float a0, float a1, float a2, float a3) {
        // Each quad occupies 4 × 7 floats, starting at the current quad count.
        int q = saida.quads;
        int base = q * 4 * POR_VERTICE;
        vert(saida.v, base, ax, ay, az, c0, a0);
        vert(saida.v, base + POR_VERTICE, bx, by, bz, c1, a1);
        vert(saida.v, base + POR_VERTICE * 2, cxx, cy, cz, c2, a2);
        vert(saida.v, base + POR_VERTICE * 3, dx, dy, dz, c3, a3);
        saida.passe[q] = passe;
        saida.quads = q + 1;
    }

    private static void vert(float[] v, int off, float x, float y, float z, int rgb, float a) {
        v[off] = x;
        v[off + 1] = y;
        v[off + 2] = z;
        // Unpacks 0xRRGGBB into 0–1 channels; alpha is clamped to 0–1.
        v[off + 3] = ((rgb >> 16) & 0xFF) / 255f;
        v[off + 4] = ((rgb >> 8) & 0xFF) / 255f;
        v[off + 5] = ((rgb) & 0xFF) / 255f;
        v[off + 6] = Math.max(0f, Math.min(1f, a));
    }
}

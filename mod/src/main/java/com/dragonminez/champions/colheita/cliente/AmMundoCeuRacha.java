package com.dragonminez.champions.colheita.cliente;

/**
 * Camada de RACHA do eclipse: fissuras em zigue-zague, douradas, que partem de um ponto de
 * IMPACTO (fora do centro) rumo a borda da lua; mais o brilho do ponto de impacto e um anel
 * na borda.
 */
final class AmMundoCeuRacha {

    private AmMundoCeuRacha() {}

    /* ------------------------------------------------------------------
       GEOMETRIA (coords do disco da lua):
       impacto em (IMPACTO_X, IMPACTO_Y); as fissuras crescem para FORA; FISSURAS fissuras.
       ------------------------------------------------------------------ */

    static final int FISSURAS = 7;
    static final double IMPACTO_X = 0.12, IMPACTO_Y = 0.18;
    static final double PASSO = 0.02;        /* intervalo fixo entre paradas */
    static final double MEIA_ALTURA = 0.05;
    static final double APARENTE = 1.7;
    static final double R_DISCO = 0.075;
    /* O ANEL na borda: raio e largura. */
    static final double BORDA_CENTRO = 0.95, BORDA_FWHM = 0.20;
    /* O PONTO DO IMPACTO. */
    static final double PONTO_TAM = 1.00;    /* tamanho do ponto e raio do seu perfil */
    static final double PONTO_GANHO = 1.6;

    /* O MIOLO: o nucleo do ponto do impacto. */
    static final double MIOLO_TAM = 0.16;

    /** Fator de largura das faixas (fissuras e anel). */
    static final double FWHM_FEIXE = 0.4 * Math.sqrt(Math.log(2.0));

    /* ---- ruido de valor 3D ---- */

    static float fract(float x) { return x - (float) Math.floor(x); }

    static float h3(float x, float y, float z) {
        x = fract(x * 0.3183099f + 0.1f) * 17.0f;
        y = fract(y * 0.3183099f + 0.1f) * 17.0f;
        z = fract(z * 0.3183099f + 0.1f) * 17.0f;
        return fract(x * y * z * (x + y + z));
    }

    static float mix(float a, float b, float t) { return a + (b - a) * t; }

    /** Ruido de valor trilinear com suavizacao cubica. */
    static float vn(float x, float y, float z) {
        float ix = (float) Math.floor(x), iy = (float) Math.floor(y), iz = (float) Math.floor(z);
        float fx = x - ix, fy = y - iy, fz = z - iz;
        fx = fx * fx * (3.0f - 2.0f * fx);
        fy = fy * fy * (3.0f - 2.0f * fy);
        fz = fz * fz * (3.0f - 2.0f * fz);
        return mix(mix(mix(h3(ix, iy, iz), h3(ix + 1, iy, iz), fx),
                       mix(h3(ix, iy + 1, iz), h3(ix + 1, iy + 1, iz), fx), fy),
                   mix(mix(h3(ix, iy, iz + 1), h3(ix + 1, iy, iz + 1), fx),
                       mix(h3(ix, iy + 1, iz + 1), h3(ix + 1, iy + 1, iz + 1), fx), fy), fz);
    }

    /** Angulo-base da fissura {@code i} (independe do crescimento). */
    static double a0(int i) { return i * 0.8976 + 0.4 * Math.sin(i * 5.1); }

    /** Zigue-zague: ruido grosso + jitter fino do caminho. */
    static double jag(int i, double rr) {
        return 0.28 * (vn((float) (rr * 9.0), i * 2.7f, 3.0f) - 0.5)
                + 0.10 * (vn((float) (rr * 30.0), i, 7.0f) - 0.5);
    }

    /** Comprimento de cada fissura no crescimento {@code k}. */
    static double comp(int i, double k) {
        double f = Math.sin(i * 7.77) * 4375.85; f -= Math.floor(f);
        return (0.45 + 0.55 * f) * (0.2 + 1.15 * k);
    }

    /** Smoothstep de {@code a} a {@code b} ({@code a > b} inverte a rampa). */
    static double ss(double a, double b, double x) {
        double t = Math.max(0.0, Math.min(1.0, (x - a) / (b - a)));
        return t * t * (3.0 - 2.0 * t);
    }

    /**
     * Caminha a fissura {@code i} no crescimento {@code k}: escreve {x,y,mascara,rr} por PARADA
     * em {@code out} (cap {@code out.length/4}) e devolve o numero de paradas.
     */
    static int fissura(int i, double k, double[] out) {
        double comp = comp(i, k), a0 = a0(i);
        int n = 0, max = out.length / 4;
        for (int j = 0; j < max; j++) {
            double rr = j * PASSO;
            if (rr > comp) break;
            double a = a0 + jag(i, rr);
            double x = IMPACTO_X + rr * Math.cos(a), y = IMPACTO_Y + rr * Math.sin(a);
            double d = Math.hypot(x, y);
            /* borda: a fissura esmaece antes da silhueta da lua */
            double borda = ss(0.95, 0.82, d);
            out[n * 4] = x; out[n * 4 + 1] = y;
            out[n * 4 + 2] = ss(comp, comp - 0.18, rr) * borda * ss(0.06, 0.16, rr); /* ponta · borda · partida */
            out[n * 4 + 3] = rr;                  /* distancia ao impacto */
            n++;
            if (d > 1.03) break;                  /* para logo depois de sair do disco */
        }
        return n;
    }

    /** Dourado ao brilho {@code k}, com um pulso leve no tempo e ao longo da fissura. */
    static void ouro(double t, double rr, double k, double[] o) {
        double p = (0.82 + 0.18 * Math.sin(t * 5.0 + rr * 6.0)) * k;
        o[0] = 1.9 * p; o[1] = 1.05 * p; o[2] = 0.35 * p;
    }

    /** Perfil radial do ponto do impacto; zero a partir de r >= 1. */
    static double brilho(double r) {
        return r >= PONTO_TAM ? 0.0
                : Math.pow(1.0 - r, 2.4) * 0.7 + Math.exp(-r * r * 30.0) * 0.3;
    }

    /**
     * Cor de um TRECHO: o ouro pelo brilho do trecho e do ponto, menos o que o ponto do impacto
     * ja pinta ali.
     */
    static void corTrecho(double t, double rr, double in, double kf, double kp,
                          float[] ponto, float[] out) {
        double p = (0.82 + 0.18 * Math.sin(t * 5.0 + rr * 6.0)) * (kf * 1.7 * in + 0.9 * kp * Math.exp(-5.0 * rr));
        double g = brilho(rr / PONTO_TAM);
        AmPalcoRuido.tela(1.9 * p, 1.05 * p, 0.35 * p, 1.45, out);
        for (int c = 0; c < 3; c++) out[c] = (float) Math.max(0.0, out[c] - ponto[c] * g);
    }

    /* ---- buffers do frame ---- */
    private static final double[] PTS = new double[384];
    private static final double[] OU = new double[3];
    private static final float[] TELA = new float[3];
    private static final float[] PONTO = new float[3];
    private static final float[] PX = new float[96];
    private static final float[] PY = new float[PX.length], PZ = new float[PX.length];

    static void desenhar(double t, float s, float vis) {
        double k = AmMundo.clamp(AmMundo.cv("ceu.eclipse.racha"), 0.0, 1.2);
        double ecl = AmMundoCeu.ecl;
        if (k <= 0.001 || ecl <= 0.005 || vis <= 0.01) return;

        final float R = 100.0f;
        float ex = AmMundoCeu.ECL[0], ey = AmMundoCeu.ECL[1], ez = AmMundoCeu.ECL[2];
        float[] tb = AmMundoCeu.tangentes(ex, ey, ez);
        float tx = tb[0], ty = tb[1], tz = tb[2], bx = tb[3], by = tb[4], bz = tb[5];

        double kf = ecl * vis * AmMundo.clamp(k * 1.6, 0.0, 1.0);
        double kp = kf * ss(0.00, 0.30, k);           /* o ponto so acende a partir de k ~ 0.3 */
        ouro(t, 0.0, 0.9 * PONTO_GANHO * kp, OU);
        AmPalcoRuido.tela(OU[0], OU[1], OU[2], 1.45, PONTO);
        float meia = (float) (0.085 / FWHM_FEIXE * s * 0.5);

        /* as FISSURAS: cada uma como uma faixa de quads entre paradas adjacentes */
        for (int i = 0; i < FISSURAS; i++) {
            int n = fissura(i, k, PTS);
            if (n < 2) continue;
            for (int j = 0; j < n; j++) {
                double x = PTS[j * 4], y = PTS[j * 4 + 1];
                PX[j] = (float) (ex * R + (tx * x + bx * y) * s);
                PY[j] = (float) (ey * R + (ty * x + by * y) * s);
                PZ[j] = (float) (ez * R + (tz * x + bz * y) * s);
            }
            float lx = 0, ly = 0, lz = 0, rx = 0, ry = 0, rz = 0;
            for (int j = 0; j < n; j++) {
                int a = Math.max(0, j - 1), b = Math.min(n - 1, j + 1);
                float dx = PX[b] - PX[a], dy = PY[b] - PY[a], dz = PZ[b] - PZ[a];
                /* lado da faixa: perpendicular ao caminho e a direcao da parada */
                float sx = dy * PZ[j] - dz * PY[j], sy = dz * PX[j] - dx * PZ[j], sz = dx * PY[j] - dy * PX[j];
                float sl = (float) Math.sqrt(sx * sx + sy * sy + sz * sz);
                if (sl < 1e-6f) continue;
                sx = sx / sl * meia; sy = sy / sl * meia; sz = sz / sl * meia;
                float nlx = PX[j] - sx, nly = PY[j] - sy, nlz = PZ[j] - sz;
                float nrx = PX[j] + sx, nry = PY[j] + sy, nrz = PZ[j] + sz;
                if (j > 0) {
                    double in = (PTS[(j - 1) * 4 + 2] + PTS[j * 4 + 2]) * 0.5;
                    double rr = (PTS[(j - 1) * 4 + 3] + PTS[j * 4 + 3]) * 0.5;
                    if (in > 0.003) {
                        corTrecho(t, rr, in, kf, kp, PONTO, TELA);
                        AmMundoCeu.BORDA.livre(lx, ly, lz, rx, ry, rz, nrx, nry, nrz, nlx, nly, nlz,
                                0.0f, 0.5f, 1.0f, 0.5f, 1.0f, 0.5f, 0.0f, 0.5f, TELA[0], TELA[1], TELA[2], 1.0f);
                    }
                }
                lx = nlx; ly = nly; lz = nlz;
                rx = nrx; ry = nry; rz = nrz;
            }
        }

        /* o PONTO do impacto e o seu MIOLO, como sprites aditivos */
        if (kp > 0.003) {
            float px = (float) (ex + (tx * IMPACTO_X + bx * IMPACTO_Y) * s / R);
            float py = (float) (ey + (ty * IMPACTO_X + by * IMPACTO_Y) * s / R);
            float pz = (float) (ez + (tz * IMPACTO_X + bz * IMPACTO_Y) * s / R);
            float l = (float) Math.sqrt(px * px + py * py + pz * pz);
            px /= l; py /= l; pz /= l;
            AmMundoCeu.sprite(AmMundoCeu.ADD,
                    px, py, pz, R * 0.998f, (float) (s * PONTO_TAM), (float) (s * PONTO_TAM), 0f, 0f, 0f, 1f, 1f,
                    PONTO[0], PONTO[1], PONTO[2], 1f);
            ouro(t, 0.0, 1.7 * kf + 0.9 * kp, OU);
            AmPalcoRuido.tela(OU[0], OU[1], OU[2], 1.45, TELA);
            AmMundoCeu.sprite(AmMundoCeu.ADD,
                    px, py, pz, R * 0.997f, (float) (s * MIOLO_TAM), (float) (s * MIOLO_TAM), 0f, 0f, 0f, 1f, 1f,
                    Math.max(0f, TELA[0] - PONTO[0]), Math.max(0f, TELA[1] - PONTO[1]),
                    Math.max(0f, TELA[2] - PONTO[2]), (float) ss(0.0, 0.15, k));
        }

        /* o ANEL na borda da lua */
        double kb = AmMundo.clamp(k, 0.0, 1.0) * ecl * vis;
        if (kb > 0.003) {
            AmPalcoRuido.tela(1.5 * kb, 0.85 * kb, 0.30 * kb, 1.45, TELA);
            float raio = (float) (BORDA_CENTRO * s), fwhm = (float) (BORDA_FWHM * s / FWHM_FEIXE);
            int N = 64; float qx = 0, qy = 0, qz = 0;
            for (int j = 0; j <= N; j++) {
                double a = j * Math.PI * 2.0 / N;
                float c = (float) Math.cos(a) * raio, si = (float) Math.sin(a) * raio;
                float x = ex * R + tx * c + bx * si, y = ey * R + ty * c + by * si, z = ez * R + tz * c + bz * si;
                if (j > 0) AmMundoCeu.BORDA.faixa(qx, qy, qz, x, y, z, fwhm, fwhm, 0.5f, 0.5f, TELA[0], TELA[1], TELA[2], 1f);
                qx = x; qy = y; qz = z;
            }
        }
    }
}

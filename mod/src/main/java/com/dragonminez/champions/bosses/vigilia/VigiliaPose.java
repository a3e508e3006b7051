package com.dragonminez.champions.bosses.vigilia;

/**
 * Pose dos anéis (Vigilia) como função PURA do estado do motor.
 *
 * O cálculo NÃO conhece GeckoLib. Entra o estado do motor (ângulos de mira, abertura, rolo) e os
 * "controles de animação" (abertura, translação, dilatação, giro), e sai a transformação de cada anel. Forma:
 * constantes em VigiliaForma.
 */
public final class VigiliaPose {

    private VigiliaPose() {}

    /** Olhar parado: oscilação independente por anel. */
    private static final double[] VAGAR_A = {24, -30, 18};
    private static final double[] VAGAR_F = {0.21, 0.17, 0.29};
    private static final double[] VAGAR_C = {10, -12, 6};
    private static final double[] VAGAR_B = {14, 18, -22};
    private static final double[] VAGAR_G = {0.17, 0.23, 0.19};
    private static final double[] VAGAR_D = {4, -6, 8};

    /** OBJETO DE ENTRADA do estado do motor. */
    public static final class Entrada {
        /** tempo em segundos. */
        public double t;
        /** mira por anel. */
        public final double[] mira = new double[3];
        /** giro explícito por anel: [x,y]; usado quando temGiro está ligado. */
        public final double[][] giro = new double[3][2];
        public final boolean[] temGiro = new boolean[3];
        /** fechado (0 aberto .. 1 fechado) por olho, índice GLOBAL (base[anel]+slot). */
        public final double[] fechado = new double[18];
        /** rolo explícito por anel, ou temRolo=false para usar VigiliaForma.ROLO * t. */
        public final double[] rolo = new double[3];
        public final boolean[] temRolo = new boolean[3];
        /** oculta o anel (a escala do giro vai a quase zero). */
        public final boolean[] oculta = new boolean[3];
        public boolean semPisca;
        /** aureola: ângulo do giro, ou NaN para o padrão (-6*t). Global, não por anel. */
        public double aureola = Double.NaN;
        /** núcleo: fator de escala da pupila, 1 = normal. Global. */
        public double nucleo = 1;
        /** olhar explícito por olho: [x,y] (índice GLOBAL). */
        public final double[][] olhar = new double[18][2];
        public final boolean[] temOlhar = new boolean[18];
    }
    public static final class Controles {
        /** abertura, translação, dilatação, por anel. */
        public final double[] ab = {1, 1, 1};
        public final double[] tr = {0, 0, 0};
        public final double[] dil = {0, 0, 0};
        /** fator do giro. */
        public double giro = 1;

        public void padrao() {
            for (int i = 0; i < 3; i++) {
                ab[i] = 1;
                tr[i] = 0;
                dil[i] = 0;
            }
            giro = 1;
        }
    }
    /** SAÍDA: a transformação de cada anel. */
    public static final class Saida {
        /** mira por anel, copiada da entrada. */
        public final double[] mira = new double[3];
        /** ângulo da aureola. */
        public double aureolaZ;
        /** fator de escala do núcleo (0 vira 1). */
        public double nucleoFator = 1;
        /** por anel: rotação x, y e z do giro. */
        public final double[][] giro = new double[3][3];
        /** por anel: escala do giro; 0.0001 oculta (nunca 0 exato). */
        public final double[] giroEscala = {1, 1, 1};
        /** por anel: rotação da tira. */
        public final double[] rolo = new double[3];
        /** por olho, índice global: abertura saturada 0..1. */
        public final double[] aberto = new double[18];
        /** por olho: pálpebra A e B. */
        public final double[] palpA = new double[18];
        public final double[] palpB = new double[18];
        /** por olho: posição da pupila e escala. */
        public final double[] olhoX = new double[18];
        public final double[] olhoY = new double[18];
        public final double[] olhoEscala = new double[18];
    }

    /** Saturação ao intervalo [0,1]. */
    static double sat(double x) {
        return x < 0 ? 0 : (x > 1 ? 1 : x);
    }

    /** Suavidade (smoothstep saturado): sat(x)^2 * (3 - 2*sat(x)). */
    static double su(double x) {
        double s = sat(x);
        return s * s * (3 - 2 * s);
    }

    /** Hash determinístico em [0,1) (a sequência é a mesma para a mesma entrada). */
    public static double hs(int i, int k, int s) {
        // Multiplying, xor-ing and shifting mixes eye, key and seed, so each (i, k, s) gets its
        // own fixed value with no state between calls.
        int h = (i * 374761393) ^ (k * 668265263) ^ ((s + 1) * 1274126177);
        h = (h ^ (h >>> 13)) * 1540483477;
        // Masking to long reads the int as unsigned 0..2^32-1, and dividing by 2^32 keeps the
        // result in [0,1), never 1.
        return ((h ^ (h >>> 15)) & 0xFFFFFFFFL) / 4294967296.0;
    }
    /**
     * Blink closure (0 open, 1 shut) for eye i: each eye has its own period of 5..9 s and a fixed
     * phase from hs.
     */
    public static double pisca(int i, double t) {
        double per = 5 + 4 * hs(i, 1, 7);
        double tt = (t + hs(i, 2, 7) * per) % per;
        // Java % keeps the sign of t, so a negative t gives a negative remainder; the second
        // modulo brings it back into [0, per).
        tt = (tt + per) % per;
        // Shuts over 0.08 s, stays shut until 0.13 s, reopens by 0.3 s, then stays open for the
        // rest of the period.
        return tt < 0.08 ? su(tt / 0.08) : tt < 0.13 ? 1 : tt < 0.3 ? 1 - su((tt - 0.13) / 0.17) : 0;
    }

    /** A onda que fecha e reabre. */
    public static double onda(double t, int k, int n) {
        // Eye k starts 0.6*k/n later in ab. For example, with ab=0.5 the first eye gives
        // su(0.8)=0.896 and the eye at k/n=0.5 gives su(0.5)=0.5, so the ring opens as a wave.
        return su(t * 1.6 - 0.6 * (k / (double) n));
    }

    /**
     * Abertura de um olho: a onda guiada pela abertura do anel, multiplicada pelo fechado e pela pisca,
     * mais o tremor da translação (0.14), mais forte no meio-termo do que nas bordas.
     */
    public static double aberto(int i, int k, int n, double ab, double tr, double fech,
                                double t, boolean semPisca) {
        double v = onda(ab, k, n) * (1 - sat(fech)) * (semPisca ? 1 : (1 - pisca(i, t)));
        // Once the eye is fully open or shut, the tremor drops to 35%, so the edges barely shake.
        // The sat below keeps the sum in 0..1.
        double interno = (v > 0.02 && v < 0.98) ? 1 : 0.35;
        return sat(v + tr * 0.14 * Math.sin(t * 31 + i * 1.7) * interno);
    }

    /** Passeio da pupila no tempo t, por olho global. */
    public static void passeio(int i, double t, double[] out) {
        out[0] = 9 * Math.sin(t * 0.7 + i * 1.3);
        out[1] = 9 * Math.sin(t * 0.53 + i * 2.1);
    }
    /**
     * i must be a ring index 0..2, because the VAGAR_* tables have three entries.
     */
    public static void vagar(int i, double t, double[] out) {
        out[0] = VAGAR_A[i] * Math.sin(t * VAGAR_F[i] + i * 2.1) + VAGAR_C[i];
        out[1] = VAGAR_B[i] * Math.sin(t * VAGAR_G[i] + 1 + i * 1.3) + VAGAR_D[i];
    }
    /** Vetor de mira para ângulos (graus): out[0] gira em volta do eixo Y, out[1] inclina. */
    public static void miraDe(double dx, double dy, double dz, double[] out) {
        double n = Math.sqrt(dx * dx + dy * dy + dz * dz);
        // A zero vector would give 0/0 = NaN. With n=1 the angles come from zero components
        // instead.
        if (n == 0) n = 1;
        // A vector along -Z gives 0 degrees. (-1, 0, 0) gives 90.
        out[0] = Math.toDegrees(Math.atan2(-dx / n, -dz / n));
        // The clamp keeps asin in its domain when rounding leaves dy/n just past ±1.
        out[1] = Math.toDegrees(Math.asin(Math.max(-1, Math.min(1, dy / n))));
    }

    /** CONTROLE de um anel a partir dos valores de entrada (abertura, translação, dilatação). */
    public static void controleRoda(Controles c, int i, boolean lit, double arco, double rolo, double avanco) {
        if (lit && rolo > 0.5) {
            // Inputs up to 0.5 count as unset and fall to the else branch. Above that, 1..17 maps
            // to 0..1: rolo=9 gives 0.5, and 0.5..1 gives 0 (closed).
            c.ab[i] = sat((rolo - 1) / 16);
            c.tr[i] = sat(arco / 16);
            c.dil[i] = sat(avanco / 16);
        } else {
            c.ab[i] = 1;
            c.tr[i] = lit ? sat(arco / 16) : 0;
            c.dil[i] = lit ? sat(avanco / 16) : 0;
        }
    }

    public static void controleGiro(Controles c, boolean lit, double redatilar) {
        // Same rule as the ring: redatilar up to 0.5 or lit=false keeps factor 1, and 9 gives 0.5.
        c.giro = (lit && redatilar > 0.5) ? sat((redatilar - 1) / 16) : 1;
    }

    /**
     * A pose: do estado do motor e dos controles, preenche a {@link Saida}. Controles nulos usam os
     * valores padrão; tmp é um vetor de trabalho de pelo menos 2 posições.
     */
    public static void calcular(Entrada e, Controles c, Saida s, double[] tmp) {
        double t = e.t;
        // With null controles every ring uses ab=1, tr=0, dil=0 and giro=1, the same values
        // padrao() sets.
        double redatila = c != null ? c.giro : 1;

        s.mira[0] = e.mira[0];
        s.mira[1] = e.mira[1];
        s.mira[2] = e.mira[2];
        s.aureolaZ = Double.isNaN(e.aureola) ? -6 * t : e.aureola;
        // 0 colapsaria o bloco a escala zero: vale o fator normal.
        s.nucleoFator = (e.nucleo == 0 || e.nucleo == 1) ? 1 : e.nucleo;

        for (int A = 0; A < 3; A++) {
            int nq = VigiliaForma.N[A];
            int base = VigiliaForma.BASE[A];
            double abr = c != null ? c.ab[A] : 1;
            double tra = c != null ? c.tr[A] : 0;
            double dep = c != null ? c.dil[A] : 0;
            double tilt = VigiliaForma.palpCurso(A);
            double vx;
            double vy;
            if (e.temGiro[A]) {
                vx = e.giro[A][0];
                vy = e.giro[A][1];
            } else {
                vagar(A, t, tmp);
                vx = tmp[0];
                vy = tmp[1];
            }
            // The x rotation comes from the vertical swing vy and the y rotation from vx. Both are
            // scaled by the global giro factor.
            s.giro[A][0] = vy * redatila;
            s.giro[A][1] = vx * redatila;
            s.giro[A][2] = 0;
            // The scale is never exactly 0, only 0.0001, as the Saida field states.
            s.giroEscala[A] = e.oculta[A] ? 0.0001 : 1;
            s.rolo[A] = e.temRolo[A] ? e.rolo[A] : VigiliaForma.ROLO[A] * t;
            for (int k = 0; k < nq; k++) {
                // Global eye index. BASE[A]+N[A] must not pass 18, the size of every per-eye
                // array.
                int I = base + k;
                double a = aberto(I, k, nq, abr, tra, e.fechado[I], t, e.semPisca);
                s.aberto[I] = a;
                // The two eyelids open symmetrically, with opposite signs in proportion to the
                // opening.
                s.palpA[I] = -tilt * a;
                s.palpB[I] = tilt * a;
                if (e.temOlhar[I]) {
                    s.olhoX[I] = e.olhar[I][0];
                    s.olhoY[I] = e.olhar[I][1];
                } else {
                    passeio(I, t, tmp);
                    s.olhoX[I] = tmp[0];
                    s.olhoY[I] = tmp[1];
                }
                // Dilation 0..1 scales the pupil from 1 to 1.16.
                s.olhoEscala[I] = 1 + 0.16 * dep;
            }
        }
    }
}

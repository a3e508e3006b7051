package com.dragonminez.champions.bosses.leviata.cliente;

import com.dragonminez.champions.bosses.leviata.LeviataRegiao;

/**
 * Regra pura da mira do Leviatã: decide, pelo programa e pelo tempo, qual região
 * mirar, com que raio e cor, sem depender do Minecraft.
 */
public final class LeviataMiraRegra {
    private LeviataMiraRegra() {}

    // ── Cores ─────────────────────────────────────────────────────────────────
    public static final int LILAS = 0xE2DAFF;
    public static final int OURO = 0xFFE7A6;

    // ── Geometria da mira ─────────────────────────────────────────────────────
    /** Raio normal da mira. */
    public static final double R_NORMAL = 14.0;
    /** Raio da mira aberta (programa 12). */
    public static final double R_ABERTO = 22.0;
    /** Quanto a mira se abre a mais quando k < 1 (multiplica 1 − k). */
    public static final double R_ABRE = 18.0;
    /** Comprimento do braço de cada cantoneira (px). */
    public static final int BRACO = 5;
    /** k da mira antecipada dos programas 0 e 1. */
    public static final double K_MANSA = 0.55;

    // ── Janelas de tempo (s) ──────────────────────────────────────────────────
    /** Programas 0 e 1: tempo desde o início da luta em que a mira ainda aparece. */
    public static final double INICIO_S = 4.2;
    /** Programa 3: atraso depois do aviso. */
    public static final double MAO_DE = 0.1;
    /** Programa 3: folga depois do fim. */
    public static final double MAO_ATE = 0.2;
    /** Programa 6: atraso depois do aviso. */
    public static final double BOTE_DE = 1.76;
    /** Programa 7: atraso depois do aviso. */
    public static final double CAUDA_DE = 0.88;
    /** Programa 12: fim da fase lilás. */
    public static final double TOMBO_LILAS = 0.36;
    /** Programa 12: início da fase dourada. */
    public static final double TOMBO_OURO = 1.32;
    /** Programa 1: a mira some este tanto antes do aviso. */
    public static final double FEIXE_ANTES = 0.2;

    public static final class Saida {
        public int regiao = -1;
        public double k, raio;
        public int cor;

        /**
         * nada leaves regiao = -1, which makes avaliar return false unless a case calls por.
         */
        void nada() { regiao = -1; k = 0; raio = R_NORMAL; cor = LILAS; }

        void por(int r, double kk, double rr, int c) {
            regiao = r; k = kk; raio = rr; cor = c;
        }
    }

    /** estacao = em qual estação o programa está (0 = primeira). */
    public static boolean avaliar(int prog, int estacao, int param, double t, double aviso,
                                  double fica, boolean oculto, boolean quebrado, double desdeInicio,
                                  Saida o) {
        o.nada();
        // Corpo oculto, quebrado ou sem tempo: nada a mirar.
        if (oculto || quebrado || Double.isNaN(t)) return false;
        int garganta = LeviataRegiao.GARGANTA.ordinal();
        switch (prog) {
            case 0, 1 -> {
                // A NaN desdeInicio fails the >= 0 test, so no mira shows before the body has left
                // program 13.
                boolean cedo = estacao == 0 && desdeInicio >= 0 && desdeInicio < INICIO_S;
                // Program 1 drops the mira FEIXE_ANTES early: with aviso = 2.0 it shows only while
                // t < 1.8.
                boolean antesDoDisparo = prog == 0 || t < aviso - FEIXE_ANTES;
                if (cedo && antesDoDisparo) {
                    o.por(garganta, K_MANSA, R_NORMAL, LILAS);
                }
            }
            case 3 -> {
                double resto = aviso + Math.max(0, fica);
                // Window from aviso + 0.1 to aviso + fica + 0.2. A negative fica counts as 0.
                if (t >= aviso + MAO_DE && t < resto + MAO_ATE) {
                    // param escolhe uma das quatro mãos a partir de MAO_1_L
                    o.por(LeviataRegiao.MAO_1_L.ordinal() + Math.max(0, Math.min(3, param)), 1.0, R_NORMAL, OURO);
                }
            }
            case 6 -> {
                // Example: fica = 3 gives volta = aviso + 2.7, so the mira shows from aviso + 1.76
                // to aviso + 2.7. With fica = 2, volta = aviso + 1.7 comes before the start, so
                // nothing shows. With fica <= 0 there is no end.
                double volta = fica > 0.0 ? aviso + 0.7 + Math.max(0.0, fica - 1.0) : Double.MAX_VALUE;
                if (t >= aviso + BOTE_DE && t < volta) {
                    o.por(garganta, 1.0, R_NORMAL, LILAS);
                }
            }
            case 7 -> {
                // The window is empty unless fica exceeds CAUDA_DE (0.88).
                if (t >= aviso + CAUDA_DE && t < aviso + Math.max(0.0, fica)) {
                    o.por(LeviataRegiao.MAO_CAUDA.ordinal(), 1.0, R_NORMAL, OURO);
                }
            }
            case 10 -> {
                if (t >= 0 && t < aviso) {
                    o.por(garganta, 1.0, R_NORMAL, LILAS);
                }
            }
            case 12 -> {
                // Lilás no começo, dourada a partir de TOMBO_OURO; sem mira entre as duas.
                if (t >= 0 && t < TOMBO_LILAS) {
                    o.por(garganta, 1.0, R_ABERTO, LILAS);
                } else if (t >= TOMBO_OURO) {
                    o.por(garganta, 1.0, R_ABERTO, OURO);
                }
            }
            default -> {}
        }
        return o.regiao >= 0;
    }

    /** Raio desenhado: abre quando k < 1 e pulsa com o tempo. */
    public static double raioDesenhado(Saida o, double tempoS) {
        // Example: k = 0.55 gives 14 + 0.45 * 18 = 22.1, plus or minus 1 from the pulse, with a
        // period of about 1.05 s.
        return o.raio + (1.0 - o.k) * R_ABRE + Math.sin(tempoS * 6);
    }

    /**
     * k = 0.55 gives 0.66. Any k of 1/1.2 (about 0.83) or more gives full opacity.
     */
    public static double alfa(Saida o) { return Math.min(1.0, o.k * 1.2); }

    public static int meiaCaixa(Saida o) {
        // Covers the largest drawn radius: base opening, +1 for the pulse peak, and +1 px. With k
        // = 1 and raio 14 the half-box is 16.
        return (int) Math.ceil(o.raio + (1.0 - o.k) * R_ABRE + 1) + 1;
    }
}

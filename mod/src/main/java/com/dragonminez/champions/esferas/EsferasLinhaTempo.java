/*
 * Timeline for the summoning, in seconds. saida, voo and pouso give each indexed sphere's
 * departure, flight length and landing. progresso turns a time into an eased flight fraction, and
 * coluna gives the light column's brightness after landing. The comPedra property toggles the
 * stone scene and shifts dependent times through pulo, and adeusExterno can override ADEUS.
 */
package com.dragonminez.champions.esferas;

/** Tempos da invocação, em segundos. */
public final class EsferasLinhaTempo {
    private EsferasLinhaTempo() {}

    public static final double RACHA = 2.0;
    public static final double INTERVALO = 0.22;
    public static final double COLUNA = 60.0;
    public static final double FIM_COLUNAS = 75.0;
    public static final double ADEUS = 7.5;
    public static final double SOBE = 1.0;
    public static final double PETRIFICA = 1.6;
    public static final double PARADAS = 0.5;
    public static final double RACHA_LUZ = 0.7;
    public static final double FEIXE = 2.4;
    public static final double PONTO = 1.1;
    public static final double ESTOURO = 0.35;
    public static final double COMETAS = 2.6;
    public static final double DISPARA = 7.149999999999999;
    public static final double ALTO = 70.0;
    public static final double CLAC = 0.24;

    public static final double PEDRA_TOTAL = 10.249999999999998;

    /** {@code -Ddragonminez.esferas.pedra=true} inclui a cena da pedra. */
    public static volatile boolean comPedra = "true"
            .equalsIgnoreCase(System.getProperty("dragonminez.esferas.pedra", "false").trim());

    /**
     * With the stone scene off, 3.1 s is skipped, so fimTotal becomes 10.25 − 3.1 = 7.15.
     */
    public static double pulo() {
        return comPedra ? 0.0 : 3.1;
    }

    public static double fimTotal() {
        return PEDRA_TOTAL - pulo();
    }

    /** Valor externo; <= 0 usa {@link #ADEUS}. */
    public static volatile double adeusExterno = -1.0;

    public static double adeus() {
        return adeusExterno > 0.0 ? adeusExterno : ADEUS;
    }

    /** Momento do estouro, contado a partir do adeus. */
    public static double estouroDepoisDoAdeus() {
        return 7.299999999999999 - pulo();
    }

    public static double somEstaloDepoisDoAdeus() {
        // −1 means the sound is not played.
        return comPedra ? 1.0 : -1.0;
    }

    public static double somClacDepoisDoAdeus() {
        return comPedra ? COMETAS : -1.0;
    }

    public static double saida(int indice) {
        // Departures are staggered by 0.22 s; index 6 leaves at 2.0 + 1.32 = 3.32.
        return RACHA + indice * INTERVALO;
    }

    public static double voo(double duracao) {
        // Flight length is the duration less 2.0, 1.32 and 0.4, with a floor of 2.5. A duration of
        // 10 gives 6.28, and 5 gives 1.28, which is raised to 2.5.
        return Math.max(2.5, duracao - RACHA - 1.32 - 0.4);
    }

    public static double pouso(int indice, double duracao) {
        return saida(indice) + voo(duracao);
    }

    public static double progresso(int indice, double t, double duracao) {
        double k = (t - saida(indice)) / voo(duracao);
        if (k < 0.0) return -1.0;
        if (k >= 1.0) return 1.0;
        // −1 before departure and 1 after landing; in between the curve starts slow and speeds up,
        // so k = 0.5 gives 0.175 + 0.1625 = 0.3375.
        return 0.35 * k + 0.65 * k * k;
    }

    /** Acende em 0,25 s, esmaece até COLUNA e some nos 15 s seguintes. */
    public static double coluna(int indice, double t, double duracao) {
        // Measured from landing: at 30 s the value is 1 − 0.375 = 0.625. It reaches 0.25 at 60 s,
        // then falls linearly to 0 at 75 s.
        double dt = t - pouso(indice, duracao);
        if (dt < 0.0) return 0.0;
        if (dt < 0.25) return dt / 0.25;
        if (dt < COLUNA) return 1.0 - 0.75 * (dt / COLUNA);
        return Math.max(0.0, 0.25 * (1.0 - (dt - COLUNA) / 15.0));
    }
}

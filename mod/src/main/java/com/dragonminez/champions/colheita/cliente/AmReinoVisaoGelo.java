package com.dragonminez.champions.colheita.cliente;

/**
 * Fachada da cena da Visao do Gelo.
 */
public final class AmReinoVisaoGelo {
    public static final double DE = 15.45, ATE = 39.80;

    private AmReinoVisaoGelo() {}

    public static int textura(double tGeada) {
        return AmReinoVisaoGeloCena.textura(tGeada, false);
    }

    public static int textura(double tGeada, boolean limpa) {
        return AmReinoVisaoGeloCena.textura(tGeada, limpa);
    }

    public static int largura() {
        return AmReinoVisaoGeloCena.largura();
    }

    public static int altura() {
        return AmReinoVisaoGeloCena.altura();
    }

    /**
     * Abertura dos olhos (1 = abertos): 0 antes de OLHOS[0], sobe ate 0.82 em OLHOS[1]
     * e depois chega a 1.
     */
    public static double olhos(double t) {
        if (t < OLHOS[0]) return 0;
        if (t < OLHOS[1]) {
            double u = AmPalcoRuido.clamp((t - OLHOS[0]) / (OLHOS[1] - OLHOS[0]), 0, 1);
            // This is a smoothstep scaled to 0.82, so it matches the start of the next branch at
            // OLHOS[1] and the curve stays continuous.
            return 0.82 * u * u * (3 - 2 * u);
        }
        // The last 0.18 is reached over 0.12 s after OLHOS[1].
        return Math.min(1, 0.82 + 0.18 * AmPalcoRuido.ss((t - OLHOS[1]) / 0.12));
    }

    /** Pulso: soma de dois sinos, logo apos OLHOS[1] e em t = 27. */
    public static double pulso(double t) {
        // The first bell is centred at 32.1 with a width of 0.32, and the second is centred at 27
        // with a width of 1.2.
        double a1 = (t - (OLHOS[1] + 0.10)) / 0.32;
        double a2 = (t - 27.0) / 1.20;
        return 0.80 * Math.exp(-a1 * a1) + 0.25 * Math.exp(-a2 * a2);
    }

    /** Inicio e fim da abertura dos olhos. */
    public static final double[] OLHOS = {31.4, 32.0};

    static void soltar() {
        AmReinoVisaoGeloCena.soltar();
    }
}

package com.dragonminez.champions.colheita.cliente;

/**
 * A cena da Visão do Gelo: o que o jogador vê pelos olhos congelados, pintado em CPU. A geada
 * cresce das bordas para o centro entre {@link AmReinoVisaoGelo#DE} e {@link AmReinoVisaoGelo#ATE}
 * (em {@link #ESTAGIOS} estágios, um por textura); a versão limpa não tem geada.
 */
final class AmReinoVisaoGeloCena {

    private AmReinoVisaoGeloCena() {
    }

    static final int W = 480, H = 270;
    /** Quantas texturas a geada usa do começo ao fim. */
    static final int ESTAGIOS = 8;

    /** Os ids já enviados por estágio (0 = ainda não); o último índice é a limpa. */
    static final int[] IDS = new int[ESTAGIOS + 1];

    static int largura() { return W; }

    static int altura() { return H; }

    /** A textura (id GL) da visão no instante tGeada da geada. */
    static int textura(double tGeada, boolean limpa) {
        int i = limpa ? ESTAGIOS : estagio(tGeada);
        if (IDS[i] != 0) return IDS[i];
        final double cobre = limpa ? 0.0 : (i + 1) / (double) ESTAGIOS;
        AmPalcoGl.Tex t = AmPalcoGl.textura("visao_gelo_" + (limpa ? "limpa" : i), W, H, false, false,
                (x, y, u, v, out) -> pintar(u, v, cobre, out));
        IDS[i] = t.id();
        return IDS[i];
    }

    /** O estágio da geada em tGeada: 0 até DE, o último em ATE. */
    static int estagio(double t) {
        double u = AmPalcoRuido.clamp((t - AmReinoVisaoGelo.DE) / (AmReinoVisaoGelo.ATE - AmReinoVisaoGelo.DE), 0, 1);
        return Math.min(ESTAGIOS - 1, (int) (u * ESTAGIOS));
    }

    /**
     * Um pixel da visão: o céu frio e claro em cima e neve embaixo; a geada (cristais de ruído)
     * entra pelas bordas até a cobertura {@code cobre}.
     */
    static void pintar(double u, double v, double cobre, double[] out) {
        double ceu = AmPalcoRuido.ss(v);
        double r = 0.78 - 0.30 * ceu, g = 0.86 - 0.24 * ceu, b = 0.96 - 0.10 * ceu;
        double dx = (u - 0.5) * 2.0, dy = (v - 0.5) * 2.0;
        double borda = Math.sqrt(dx * dx * 0.8 + dy * dy);
        double cristal = 0.5 + 0.5 * Math.sin(u * 91.0 + Math.sin(v * 37.0) * 3.0) * Math.cos(v * 83.0 - Math.sin(u * 29.0) * 2.5);
        double gelo = AmPalcoRuido.clamp((borda - (1.25 - cobre * 1.1)) / 0.25 + (cristal - 0.5) * 0.8, 0, 1) * (cobre > 0 ? 1 : 0);
        out[0] = r + (0.92 - r) * gelo;
        out[1] = g + (0.97 - g) * gelo;
        out[2] = b + (1.00 - b) * gelo;
        out[3] = 1.0;
    }

    /** Esquece os ids (o palco solta as texturas dele). */
    static void soltar() {
        java.util.Arrays.fill(IDS, 0);
    }
}

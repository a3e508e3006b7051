package com.dragonminez.champions.natal.cliente.cofre;

/**
 * Camera do cofre. Cada pose tem 7 valores: olho (x, y, z), alvo (x, y, z) e
 * campo de visao em graus.
 */
public final class CofreCamera {

    public static final double[] GERAL = {0.0, 4.70, -8.90, 0.0, 3.20, 3.0, 55.0};
    public static final double[] PEDESTAL = {-0.55, 3.30, -8.50, -1.20, 2.05, -1.0, 38.0};
    public static final double[] ESTRELA = {0.0, 5.20, 2.00, 0.0, 11.5, 13.0, 50.0};
    public static final double[] ABERTURA = {-2.55, 2.75, -7.80, -2.55, 3.00, -1.0, 40.0};

    public static final double[] VITRINE = {3.6, 2.6, -9.6, 5.3, 1.85, -3.3, 40.0};
    public static final double[] PORTA = {0.0, 2.2, -15.5, 0.0, 2.6, 3.0, 62.0};

    private double[] de = GERAL.clone();
    private double[] para = GERAL.clone();
    private double inicio;
    private double duracao = 1.0;

    /** Posicao do mouse usada na paralaxe. */
    public double mx;
    public double my;
    public double paralaxe = 0.42;

    public void ir(double[] alvo, double inicio, double dur) {
        // Start from the current interpolated pose, without parallax, so an interrupted move
        // continues from where it was instead of jumping.
        this.de = pose(inicio, false);
        // Copy the target so later writes to the caller's array, including the shared poses, do
        // not move the camera.
        this.para = alvo.clone();
        this.inicio = inicio;
        // The minimum duration keeps pose from dividing by zero.
        this.duracao = Math.max(0.001, dur);
    }

    public void cortar(double[] alvo) { this.de = alvo.clone(); this.para = alvo.clone(); }

    public boolean parada(double t) { return t - inicio >= duracao; }

    public double[] pose(double t, boolean conteudo) {
        double e = CofreMat.easeOutCubic((t - inicio) / duracao);
        double[] p = new double[7];
        for (int k = 0; k < 7; k++) p[k] = de[k] + (para[k] - de[k]) * e;
        // Apenas x e y do olho e do alvo se movem; z e campo de visao ficam fixos.
        if (conteudo) {
            p[0] += mx * paralaxe + Math.sin(t * 0.23) * 0.050;
            p[1] += -my * paralaxe * 0.45 + Math.sin(t * 0.31 + 1.3) * 0.035;
            p[3] += mx * paralaxe * 0.18;
            p[4] += -my * paralaxe * 0.10;
        }
        return p;
    }

    public static double[] vista(double[] p) {
        return CofreMat.olhar(new double[]{p[0], p[1], p[2]}, new double[]{p[3], p[4], p[5]});
    }

    public static double[] vp(double[] p, double aspecto) {
        double[] pr = CofreMat.perspectiva(p[6], aspecto, 0.25, 80.0);
        return CofreMat.mul(pr, vista(p));
    }

    /** Devolve [u, v, w]; v cresce para baixo, como a GUI espera. */
    public static double[] naTela(double[] pose, double x, double y, double z) {
        double[] c = CofreMat.ap4(pose, x, y, z);
        // Points at or behind the eye get -9, outside the 0..1 screen range, so they count as off
        // screen.
        if (c[3] <= 1.0e-6) return new double[] {-9.0, -9.0, c[3]};
        // Example: clip x/w = 1 gives u = 1 at the right edge, and y/w = 1 gives v = 0 at the top.
        return new double[] {0.5 + 0.5 * c[0] / c[3], 0.5 - 0.5 * c[1] / c[3], c[3]};
    }

    public static double[][] eixos(double[] p) {
        double[] m = vista(p);
        // Takes the first three values of each of the first three groups of four in the 16-value
        // view matrix.
        return new double[][] {{m[0], m[1], m[2]}, {m[4], m[5], m[6]}, {m[8], m[9], m[10]}};
    }

}

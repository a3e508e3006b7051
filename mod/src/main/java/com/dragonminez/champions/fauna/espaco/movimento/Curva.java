package com.dragonminez.champions.fauna.espaco.movimento;

/** Geometria pura de uma trajetória. A orientação deriva da posição por diferença numérica. */
public interface Curva {

    /** Posição no tempo t. */
    void posicao(double t, double[] out3);

    /** Passo da derivada numérica. */
    double H = 0.05;

    /** Frente unitária em t por diferença central; sem deslocamento, +Z. */
    default void frente(double t, double[] out3) {
        // Samples t ± H, so posicao must accept times just outside the range in use.
        double[] a = new double[3], b = new double[3];
        posicao(t - H, a); posicao(t + H, b);
        double dx = b[0] - a[0], dy = b[1] - a[1], dz = b[2] - a[2];
        double l = Math.sqrt(dx * dx + dy * dy + dz * dz);
        if (l < 1e-12) { out3[0] = 0; out3[1] = 0; out3[2] = 1; return; }
        out3[0] = dx / l; out3[1] = dy / l; out3[2] = dz / l;
    }

    /** Velocidade escalar derivada em t. */
    default double velocidade(double t) {
        double[] a = new double[3], b = new double[3];
        posicao(t - H, a); posicao(t + H, b);
        double dx = b[0] - a[0], dy = b[1] - a[1], dz = b[2] - a[2];
        // Divided by 2H to give distance per unit of t.
        return Math.sqrt(dx * dx + dy * dy + dz * dz) / (2 * H);
    }

    /** Pose (yaw, pitch, rolo) em graus; o rolo vem da taxa de giro horizontal da curva,
     *  como no movimento do {@link Corpo}. */
    default void pose(double t, double g, double maxRolo, double[] out3) {
        double[] f0 = new double[3], f1 = new double[3], f = new double[3];
        // Neighbouring headings are sampled at t ± H, so posicao is read as far as t ± 2H.
        frente(t, f); frente(t - H, f0); frente(t + H, f1);
        double taxa = 0;
        double h0 = Math.sqrt(f0[0] * f0[0] + f0[2] * f0[2]);
        double h1 = Math.sqrt(f1[0] * f1[0] + f1[2] * f1[2]);
        // Yaw rate per unit of t, weighted as in Corpo but without smoothing.
        if (h0 > 0.001 && h1 > 0.001)
            taxa = Inclinacao.difRad(Math.atan2(-f1[0], f1[2]), Math.atan2(-f0[0], f0[2]))
                    / (2 * H) * Math.min(h0, h1);
        out3[0] = Inclinacao.yawGraus(f[0], f[2]);
        out3[1] = Inclinacao.pitchGraus(f[1]);
        out3[2] = Inclinacao.rolo(velocidade(t), taxa, g, maxRolo);
    }
}

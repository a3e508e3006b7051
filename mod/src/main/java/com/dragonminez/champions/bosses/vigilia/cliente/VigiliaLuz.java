package com.dragonminez.champions.bosses.vigilia.cliente;

import com.dragonminez.champions.bosses.vigilia.VigiliaOlhar;

/** Matemática de luz da Vigília usada no cliente. */
public final class VigiliaLuz {

    public static final double MACIO = 1.0;
    public static final double ALTURA_CORPO = 1.0;
    public static final double TETO_CLARAO = 0.45;

    private VigiliaLuz() {}

    public static double sat(double x) { return x < 0 ? 0 : (x > 1 ? 1 : x); }

    /**
     * Needs e0 != e1, or the division yields NaN, which sat passes through. Example: ss(0, 1, 0.5)
     * = 0.5.
     */
    public static double ss(double e0, double e1, double x) {
        double t = sat((x - e0) / (e1 - e0));
        return t * t * (3.0 - 2.0 * t);
    }

    /** Sombra suave de uma esfera (opacidade 0..1) sobre o segmento de (px,py,pz) a (lx,ly,lz). */
    public static double sombra(double px, double py, double pz,
                                double lx, double ly, double lz,
                                double cx, double cy, double cz, double raio) {
        if (raio <= 0) return 0;
        double d = VigiliaOlhar.distSegmento(px, py, pz, lx, ly, lz, cx, cy, cz);
        if (d >= raio) return 0;
        // Clamped at 0 so a radius below MACIO softens from the centre outward.
        double macio = Math.max(0, raio - MACIO);
        return 1.0 - ss(macio, raio, d);
    }

    /** Transmitância de luz (0..1) de (px,py,pz) até (lx,ly,lz) após as {@code n} primeiras esferas bloqueadoras. */
    public static double luz(double px, double py, double pz, double lx, double ly, double lz,
                             double[][] esferas, int n) {
        double luzMult = 1.0;
        // Stops once light falls below 0.003, so a fully blocked path may return up to that
        // instead of 0. n must not exceed esferas.length, and each sphere holds at least x, y, z
        // and radius.
        for (int i = 0; i < n && luzMult > 0.003; i++) {
            double[] esfera = esferas[i];
            luzMult *= (1.0 - sombra(px, py, pz, lx, ly, lz, esfera[0], esfera[1], esfera[2], esfera[3]));
        }
        return luzMult;
    }

    /** Faixa suave: sobe entre -comprimento-2 e -comprimento+0,2 e cai entre comprimento-0,6 e comprimento. */
    public static double faixa(double y, double comprimento) {
        double cortePrincipio = -comprimento - 2.0;
        double cortePonta = -comprimento + 0.2;
        double corteCabeca = comprimento - 0.6;
        return ss(cortePrincipio, cortePonta, y) * (1.0 - ss(corteCabeca, comprimento, y));
    }

    /** Pico gaussiano em torno de {@code pulso - 0,5}. */
    public static double frente(double y, double pulso) {
        double normalizado = (y - pulso + 0.5) / 0.9;
        return Math.exp(-(normalizado * normalizado));
    }

    public static double envelope(double t, double inicio, double fim, double entrada, double saida) {
        // A zero entrada or saida makes an instant edge without ever reaching its division.
        if (t <= inicio || t >= fim + saida) return 0.0;
        if (t < inicio + entrada) return ss(0.0, 1.0, (t - inicio) / entrada);
        if (t <= fim) return 1.0;
        return 1.0 - ss(0.0, 1.0, (t - fim) / saida);
    }

    /** Intensidade do clarão, limitada por {@link #TETO_CLARAO}. */
    public static double clarao(double expansao, double alturaRel, double alturaCorte, boolean vitalidade) {
        // Requires alturaCorte != 25. Below the cut, falloff runs from 1.0 (at height 25 or less)
        // to 0.35, then drops to a flat 0.12 at and above it.
        double queda = alturaRel >= alturaCorte ? 0.12 : (0.35 + 0.65 * (1.0 - ss(25.0, alturaCorte, alturaRel)));
        double intensidade = TETO_CLARAO * sat(expansao) * queda;
        // At full strength, 0.45 * 0.30 = 0.135, which is capped to 0.12.
        return vitalidade ? Math.min(intensidade * 0.30, 0.12) : intensidade;
    }

    /** Queda do clarão conforme a distância. */
    public static double quedaClarao(double distancia) {
        // Equals 1.0 at distance 0 and never falls below 0.22.
        return 0.22 + 0.78 * Math.exp(-distancia * distancia * 2.6);
    }
}

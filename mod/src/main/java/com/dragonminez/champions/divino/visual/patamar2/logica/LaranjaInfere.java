package com.dragonminez.champions.divino.visual.patamar2.logica;

/**
 * Position tests against a trail and a leader. Every distance test compares squared lengths.
 */
public final class LaranjaInfere {

    private LaranjaInfere() {
    }

    /**
     * The squared literals below must follow these constants: PULO² = 1.44, PERTO² via PERTO *
     * PERTO, CENTRO² = 0.2025, JUNTO² = 0.0036.
     */
    public static final double PULO = 1.2;
    public static final double PERTO = 1.7;
    public static final double CENTRO = 0.45;
    public static final double JUNTO = 0.06;
    public static final int CAMINHO = 16;
    public static final int ESPERA = 8;

    /** Anel das últimas {@link #CAMINHO} posições. */
    public static final class Caminho {
        private final double[] x = new double[CAMINHO];
        private final double[] y = new double[CAMINHO];
        private final double[] z = new double[CAMINHO];
        private int n;
        private int proximo;

        public void andar(double px, double py, double pz) {
            x[proximo] = px;
            y[proximo] = py;
            z[proximo] = pz;
            proximo = (proximo + 1) % CAMINHO;
            // n stops at CAMINHO; after that, each new point overwrites the oldest.
            n = Math.min(CAMINHO, n + 1);
        }

        public int tamanho() {
            return n;
        }

        public void limpar() {
            // Old points stay in the arrays, but n = 0 hides them.
            proximo = 0;
            n = 0;
        }

        /**
         * O ponto da trilha mais perto de self (até {@link #PERTO}), ignorando os que
         * estão a até {@link #PULO} do líder; null se nenhum.
         */
        double[] antes(double selfX, double selfY, double selfZ,
                       double liderX, double liderY, double liderZ, double[] out) {
            double melhorD2 = PERTO * PERTO;
            boolean achou = false;
            // Slots 0..n-1 are exactly the filled ones. They are visited in slot order, not time
            // order.
            for (int i = 0; i < n; i++) {
                if (d2(x[i], y[i], z[i], liderX, liderY, liderZ) <= 1.44) {
                    continue;
                }
                double dist = d2(x[i], y[i], z[i], selfX, selfY, selfZ);
                // With <=, a tie goes to the later slot. out is written only when a point is
                // found; otherwise it is left untouched.
                if (dist <= melhorD2) {
                    melhorD2 = dist;
                    out[0] = x[i];
                    out[1] = y[i];
                    out[2] = z[i];
                    achou = true;
                }
            }
            return achou ? out : null;
        }
    }

    static double d2(double ax, double ay, double az, double bx, double by, double bz) {
        double dx = ax - bx;
        double dy = ay - by;
        double dz = az - bz;
        return dx * dx + dy * dy + dz * dz;
    }

    /**
     * As duas posições distam mais que {@link #PULO}?
     */
    public static boolean pulou(double selfX, double selfY, double selfZ,
                                double liderX, double liderY, double liderZ) {
        return d2(selfX, selfY, selfZ, liderX, liderY, liderZ) > 1.44;
    }

    /**
     * Se houve pulo entre pai e proposta e self está a até {@link #PERTO} do pai,
     * devolve o ponto da trilha de {@link Caminho#antes}; senão null.
     */
    public static double[] troca(Caminho perna, double paiX, double paiY, double paiZ,
                                 double proposta2X, double proposta2Y, double proposta2Z,
                                 double selfX, double selfY, double selfZ, double[] out) {
        if (!pulou(paiX, paiY, paiZ, proposta2X, proposta2Y, proposta2Z)) return null;
        if (d2(paiX, paiY, paiZ, selfX, selfY, selfZ) > PERTO * PERTO) return null;
        // The arguments follow antes's (self, lider) order. The search is centred on the proposal
        // and skips points within PULO of self.
        return perna.antes(proposta2X, proposta2Y, proposta2Z, selfX, selfY, selfZ, out);
    }

    /**
     * Ponto entre dois pares afastados cujos centros (no plano xz) quase coincidem;
     * null se algum par estiver perto demais ou os centros longe demais.
     */
    public static double[] pinca(double p1ax, double p1ay, double p1az, double p2ax, double p2ay, double p2az,
                                 double p1bx, double p1by, double p1bz, double p2bx, double p2by, double p2bz,
                                 double[] out) {
        double dA = dist2Xz(p1ax, p1az, p2ax, p2az);
        double dB = dist2Xz(p1bx, p1bz, p2bx, p2bz);
        // Each pair must be at least PULO (1.2) apart in xz.
        if (dA < 1.44 || dB < 1.44) return null;
        double cAx = (p1ax + p2ax) * 0.5;
        double cAz = (p1az + p2az) * 0.5;
        double cBx = (p1bx + p2bx) * 0.5;
        double cBz = (p1bz + p2bz) * 0.5;
        // The two midpoints must lie within CENTRO (0.45) of each other in xz.
        if (dist2Xz(cAx, cAz, cBx, cBz) > 0.2025) return null;
        out[0] = (cAx + cBx) * 0.5;
        // y averages the first point of each pair, not the midpoints.
        out[1] = (p1ay + p1by) * 0.5;
        out[2] = (cAz + cBz) * 0.5;
        return out;
    }

    private static double dist2Xz(double ax, double az, double bx, double bz) {
        double dx = ax - bx;
        double dz = az - bz;
        return dx * dx + dz * dz;
    }

    /**
     * Mesmo número positivo e posições a até {@link #JUNTO} uma da outra.
     */
    public static boolean par(double meusX, double meusY, double meusZ, int minhaRaca,
                              double deleX, double deleY, double deleZ, int dela) {
        // A race of 0 or below never pairs, even with itself.
        return minhaRaca == dela && minhaRaca > 0
                && d2(meusX, meusY, meusZ, deleX, deleY, deleZ) <= 0.0036;
    }
}

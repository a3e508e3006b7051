package com.dragonminez.champions.fauna.espaco.entidade;

/**
 * Cálculo do lançamento vindo de uma regra, com força e queda vertical limitadas.
 */
public final class ReacaoRegras {

    private ReacaoRegras() {}

    // Limites da força de lançamento, da velocidade vertical para baixo e do multiplicador.
    public static final double MIN = 1.0D;
    public static final double NORMAL_MAX = 1.8D;
    public static final double TETO = 2.6D;
    public static final double VY_MIN = -0.7D;
    public static final double MULT_MAX = 2.0D;

    public static double[] lancamento(double dx, double dy, double dz, double forca) {
        double len = Math.sqrt(dx * dx + dy * dy + dz * dz);
        // A zero-length or non-finite direction falls back to +X.
        if (!Double.isFinite(len) || len < 1.0E-6D) {
            dx = 1.0D;
            dy = 0.0D;
            dz = 0.0D;
            len = 1.0D;
        }
        // Force is clamped to MIN..TETO; NaN or an infinite value becomes MIN.
        double f = Double.isFinite(forca) ? Math.max(MIN, Math.min(TETO, forca)) : MIN;
        double vx = dx / len * f;
        double vy = dy / len * f;
        double vz = dz / len * f;
        // Queda forte demais: limita vy e passa o restante da força para o plano horizontal.
        if (vy < VY_MIN) {
            vy = VY_MIN;
            double h = Math.sqrt(vx * vx + vz * vz);
            // The total magnitude stays f. Straight down with f=2 gives vy=-0.7 and
            // vx=sqrt(4-0.49), about 1.87.
            double resto = Math.sqrt(Math.max(0.0D, f * f - vy * vy));
            if (h < 1.0E-6D) {
                vx = resto;
                vz = 0.0D;
            } else {
                vx = vx / h * resto;
                vz = vz / h * resto;
            }
        }
        return new double[] {vx, vy, vz};
    }

    /** Não aceita inversão direcional nem multiplicação não finita. */
    public static double multiplicador(double m) {
        // For example, 3.0 gives 2.0 and -1 gives 0.
        return Double.isFinite(m) ? Math.max(0.0D, Math.min(MULT_MAX, m)) : 0.0D;
    }
}

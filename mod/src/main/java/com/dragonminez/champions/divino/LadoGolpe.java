/*
 * Sorts hits into four sides by a signed angle in degrees. angulo measures that angle from a yaw
 * and two horizontal positions. deAngulo buckets it: within 60 degrees is FRENTE, 120 or more is
 * COSTAS, and anything else is a flank chosen by sign. anguloTipico maps a side back to a
 * representative angle.
 */
package com.dragonminez.champions.divino;

public enum LadoGolpe {
    FRENTE,
    FLANCO_ESQUERDO,
    FLANCO_DIREITO,
    COSTAS;

    public static final double FRENTE_GRAUS = 60.0;

    public static final double COSTAS_GRAUS = 120.0;

    public static LadoGolpe de(double yawAlvoDeg, double corpoAtacanteX, double corpoAtacanteZ,
                               double pesAlvoX, double pesAlvoZ) {
        return deAngulo(angulo(yawAlvoDeg, corpoAtacanteX, corpoAtacanteZ, pesAlvoX, pesAlvoZ));
    }

    public static double angulo(double yawAlvoDeg, double corpoAtacanteX, double corpoAtacanteZ,
                                double pesAlvoX, double pesAlvoZ) {
        // The vector runs from the attacker's body to the target's feet. Near-zero distance
        // (squared below 1e-8) or any non-finite input gives 0, which deAngulo reads as FRENTE.
        double dx = pesAlvoX - corpoAtacanteX;
        double dz = pesAlvoZ - corpoAtacanteZ;
        if (!Double.isFinite(dx) || !Double.isFinite(dz) || dx * dx + dz * dz < 1.0e-8D
                || !Double.isFinite(yawAlvoDeg)) {
            return 0.0;
        }
        double yaw = Math.toRadians(yawAlvoDeg);
        double fx = -Math.sin(yaw);
        double fz = Math.cos(yaw);
        // Signed atan2(cross, dot) between the facing vector (-sin yaw, cos yaw) and that vector,
        // in (-180, 180]. For example, yaw 0 with d = (1, 0) gives cross -1 and dot 0, so -90,
        // which is FLANCO_ESQUERDO.
        return Math.toDegrees(Math.atan2(fx * dz - fz * dx, fx * dx + fz * dz));
    }

    /**
     * Boundaries are inclusive: exactly 60 is FRENTE and exactly 120 is COSTAS, while -100 is
     * FLANCO_ESQUERDO.
     */
    public static LadoGolpe deAngulo(double anguloGraus) {
        if (!Double.isFinite(anguloGraus)) return FRENTE;
        double mag = Math.abs(anguloGraus);
        if (mag <= FRENTE_GRAUS) return FRENTE;
        if (mag >= COSTAS_GRAUS) return COSTAS;
        return anguloGraus > 0 ? FLANCO_DIREITO : FLANCO_ESQUERDO;
    }

    public static double anguloTipico(LadoGolpe lado) {
        if (lado == null) return 0.0;
        return switch (lado) {
            case FRENTE -> 0.0;
            case FLANCO_ESQUERDO -> -90.0;
            case FLANCO_DIREITO -> 90.0;
            case COSTAS -> 180.0;
        };
    }

    public boolean flanco() {
        return this == FLANCO_ESQUERDO || this == FLANCO_DIREITO;
    }
}

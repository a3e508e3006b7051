/*
 * Converts points and directions between a base-relative frame, turned by a yaw angle in degrees,
 * and world coordinates. frente and direita build two horizontal unit axes from the same angle.
 * paraMundo and dirParaMundo combine those axes with the local X and Z values, and the deMundo
 * overloads undo that mapping; Y is only offset, never rotated.
 */
package com.dragonminez.champions.transformation;

/**
 * Conversor puro entre coordenadas locais da base e coordenadas do mundo.
 *
 * <p>O eixo X local aponta para o lado direito da entidade, com Y vertical e Z frontal positivo.
 */
public final class TransformacaoPes {

    private TransformacaoPes() {}

    /**
     * At yaw 0 this is (0, 0, 1), and at yaw 90 it is about (-1, 0, 0).
     */
    public static double[] frente(float yaw) {
        double angulo = Math.toRadians(yaw);
        return new double[]{-Math.sin(angulo), 0.0D, Math.cos(angulo)};
    }

    /**
     * This axis is perpendicular to frente at every yaw: yaw 0 gives (-1, 0, 0), and yaw 90 gives
     * about (0, 0, -1).
     */
    public static double[] direita(float yaw) {
        double angulo = Math.toRadians(yaw);
        return new double[]{-Math.cos(angulo), 0.0D, -Math.sin(angulo)};
    }

    /**
     * Only indexes 0 to 2 of base and local are read. Example at yaw 90: local (1, 0, 2) adds 1 *
     * (0, 0, -1) + 2 * (-1, 0, 0), which gives base + (-2, 0, -1).
     */
    public static double[] paraMundo(double[] base, float yaw, double[] local) {
        double[] frente = frente(yaw);
        double[] direita = direita(yaw);
        return new double[]{
                base[0] + direita[0] * local[0] + frente[0] * local[2],
                base[1] + local[1],
                base[2] + direita[2] * local[0] + frente[2] * local[2]
        };
    }

    /**
     * This is the same rotation as paraMundo without the base offset, so it suits vectors, where a
     * translation must not apply.
     */
    public static double[] dirParaMundo(float yaw, double[] local) {
        double[] frente = frente(yaw);
        double[] direita = direita(yaw);
        return new double[]{
                direita[0] * local[0] + frente[0] * local[2],
                local[1],
                direita[2] * local[0] + frente[2] * local[2]
        };
    }

    /** Variante sem alocacao que escreve o resultado em {@code resultado}. */
    public static double[] deMundo(double mx, double my, double mz, float yaw,
                                   double px, double py, double pz, double[] resultado) {
        // The axes from frente and direita are inlined here, so no temporary arrays are created;
        // resultado needs at least three slots.
        double angulo = Math.toRadians(yaw);
        double fx = -Math.sin(angulo);
        double fz = Math.cos(angulo);
        double dx = -Math.cos(angulo);
        double dz = -Math.sin(angulo);
        double rx = px - mx;
        double ry = py - my;
        double rz = pz - mz;
        resultado[0] = dx * rx + dz * rz;
        resultado[1] = ry;
        resultado[2] = fx * rx + fz * rz;
        return resultado;
    }

    /**
     * Both axes are unit length and perpendicular, so projecting the offset onto each one undoes
     * paraMundo. At yaw 90, offset (-2, 0, -1) gives back local X 1 and Z 2.
     */
    public static double[] deMundo(double[] base, float yaw, double[] mundo) {
        double[] frente = frente(yaw);
        double[] direita = direita(yaw);
        double rx = mundo[0] - base[0];
        double ry = mundo[1] - base[1];
        double rz = mundo[2] - base[2];
        return new double[]{
                direita[0] * rx + direita[2] * rz,
                ry,
                frente[0] * rx + frente[2] * rz
        };
    }
}

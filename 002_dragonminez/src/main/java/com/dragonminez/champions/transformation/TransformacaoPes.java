/*
 * Converts between a yaw-relative local frame and world coordinates through two horizontal unit
 * axes: frente is local +Z and direita is local +X, while Y passes through unchanged. paraMundo
 * and dirParaMundo project local components onto those axes, and deMundo inverts paraMundo with
 * dot products because the axes are perpendicular.
 */
package com.dragonminez.champions.transformation;

/** Conversão entre coordenadas locais, relativas ao yaw, e coordenadas de mundo. */
public final class TransformacaoPes {
    private TransformacaoPes() {
    }

    /** Vetor horizontal do eixo local de frente (+Z). */
    public static double[] frente(float yaw) {
        double r = Math.toRadians(yaw);
        return new double[]{-Math.sin(r), 0.0D, Math.cos(r)};
    }

    /** Vetor horizontal do eixo local lateral (+X). */
    public static double[] direita(float yaw) {
        double r = Math.toRadians(yaw);
        return new double[]{-Math.cos(r), 0.0D, -Math.sin(r)};
    }

    /**
     * Example: yaw 90 gives frente (-1,0,0) and direita (0,0,-1), up to rounding, so local (2,5,3)
     * from origin (0,0,0) lands at world (-3,5,-2).
     */
    public static double[] paraMundo(double[] origem, float yaw, double[] p) {
        double[] f = frente(yaw);
        double[] d = direita(yaw);
        return new double[]{origem[0] + d[0] * p[0] + f[0] * p[2], origem[1] + p[1],
                origem[2] + d[2] * p[0] + f[2] * p[2]};
    }

    public static double[] dirParaMundo(float yaw, double[] v) {
        double[] f = frente(yaw);
        double[] d = direita(yaw);
        return new double[]{d[0] * v[0] + f[0] * v[2], v[1], d[2] * v[0] + f[2] * v[2]};
    }

    /**
     * Tracing (-3,5,-2) back at yaw 90 returns (2,5,3); the offset from origem comes first, so
     * both directions need the same origem and yaw.
     */
    public static double[] deMundo(double[] origem, float yaw, double[] w) {
        double[] f = frente(yaw);
        double[] d = direita(yaw);
        double qx = w[0] - origem[0];
        double qy = w[1] - origem[1];
        double qz = w[2] - origem[2];
        return new double[]{d[0] * qx + d[2] * qz, qy, f[0] * qx + f[2] * qz};
    }
}

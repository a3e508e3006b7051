package com.dragonminez.champions.bosses.leviata;

// Converte coordenadas entre a arena (origem própria, sem rotação) e o mundo
// (origem ax, ay, az, girada em passos de 90 graus).
public final class LeviataMapa {

    /** Deslocamento vertical somado entre a origem do mapa e o y 0 da arena. */
    public static final double K = 180.0;

    public final double ax;
    public final double ay;
    public final double az;
    public final int rotacao;

    public LeviataMapa(double ax, double ay, double az, int rotacao) {
        this.ax = ax;
        this.ay = ay;
        this.az = az;
        // floorMod brings any angle into 0..359, so -90 becomes 270 and 450 becomes 90. Angles
        // that are not multiples of 90 fall to the default branches and get no rotation.
        this.rotacao = Math.floorMod(rotacao, 360);
    }

    /** Mundo ← arena: x. */
    public double x(double x_a, double z_a) {
        // The 90 case maps arena (x, z) to (-z, x). For example, arena (2, 5) lands at world (ax -
        // 5, az + 2).
        return ax + switch (rotacao) {
            case 90 -> -z_a;
            case 180 -> -x_a;
            case 270 -> z_a;
            default -> x_a;
        };
    }

    /** Mundo ← arena: y. */
    public double y(double y_a) {
        return ay + K + y_a;
    }

    /** Mundo ← arena: z. */
    public double z(double x_a, double z_a) {
        return az + switch (rotacao) {
            case 90 -> x_a;
            case 180 -> -z_a;
            case 270 -> -x_a;
            default -> z_a;
        };
    }

    /** Vetor da arena → mundo: x. */
    public double dx(double dx_a, double dz_a) {
        // This applies the same rotation as x/z without the origin, so it is meant for directions
        // and speeds rather than points.
        return switch (rotacao) {
            case 90 -> -dz_a;
            case 180 -> -dx_a;
            case 270 -> dz_a;
            default -> dx_a;
        };
    }

    /** Vetor da arena → mundo: z. */
    public double dz(double dx_a, double dz_a) {
        return switch (rotacao) {
            case 90 -> dx_a;
            case 180 -> -dz_a;
            case 270 -> -dx_a;
            default -> dz_a;
        };
    }

    /** Mundo → arena: x. */
    public double px(double x_m, double z_m) {
        // This is the inverse of x/z. At 90, a world offset of (-5, 2) gives back arena (2, 5).
        double rx = x_m - ax;
        double rz = z_m - az;
        return switch (rotacao) {
            case 90 -> rz;
            case 180 -> -rx;
            case 270 -> -rz;
            default -> rx;
        };
    }

    /** Mundo → arena: y. */
    public double py(double y_m) {
        // K is subtracted here because y adds it, so py(y(v)) == v.
        return y_m - ay - K;
    }

    /** Mundo → arena: z. */
    public double pz(double x_m, double z_m) {
        double rx = x_m - ax;
        double rz = z_m - az;
        return switch (rotacao) {
            case 90 -> -rx;
            case 180 -> -rz;
            case 270 -> rx;
            default -> rz;
        };
    }
}

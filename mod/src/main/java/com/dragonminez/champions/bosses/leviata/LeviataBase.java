package com.dragonminez.champions.bosses.leviata;

/**
 * A base de eixos dos pedaços do Leviatã, com uma inclinação lateral quando o pedaço fica perto da
 * vertical.
 */
public final class LeviataBase {

    /** direção horizontal perpendicular a OLHA - CHEFE. */
    public static final double REF_X;
    public static final double REF_Z;

    /** a inclinação máxima, aplicada quando o pedaço está quase vertical. */
    private static final double INCLINA = 0.5;

    static {
        double ox = LeviataCoreo.OLHA[0] - LeviataCoreo.CHEFE[0];
        double oz = LeviataCoreo.OLHA[2] - LeviataCoreo.CHEFE[2];
        double lo = Math.hypot(ox, oz);
        // This is (OLHA - CHEFE) turned 90° in the XZ plane. OLHA and CHEFE must differ
        // horizontally, or lo is 0 and the result is NaN.
        REF_X = -oz / lo;
        REF_Z = ox / lo;
    }

    private LeviataBase() {}

    /**
     * Os eixos de um pedaço que aponta na direção oposta a {@code (bfx, bfy, bfz)}.
     *
     * <p>{@code saida[6..8]} é a direção normalizada {@code n}; {@code saida[0..2]} um eixo
     * perpendicular {@code u}; {@code saida[3..5]} é {@code n × u}. {@code (px, pz)} é a referência
     * horizontal para a inclinação e para o caso degenerado.</p>
     */
    public static void eixos(double bfx, double bfy, double bfz, double px, double pz, double[] saida) {
        double l = Math.sqrt(bfx * bfx + bfy * bfy + bfz * bfz);
        // A zero-length direction is treated as (0, 0, -1), so n becomes (0, 0, 1).
        if (l < 1.0e-9) {
            bfx = 0;
            bfy = 0;
            bfz = -1;
            l = 1;
        }
        double nx = -bfx / l, ny = -bfy / l, nz = -bfz / l;

        // inclinação: máxima abaixo de 0,15 de componente horizontal, nula a partir de 0,45
        double horizontal = Math.sqrt(nx * nx + nz * nz);
        // Example: a horizontal part of 0.3 gives t = 0.5, smoothstep 0.5 and p = 0.25.
        double p = horizontal >= 0.45 ? 0 : horizontal <= 0.15 ? INCLINA : INCLINA * (1.0 - suave((horizontal - 0.15) / 0.3));

        double ax = pz * p, az = -px * p;
        // u = (ax, 1, az) × n, which is up tilted by p along (pz, -px), then crossed with n.
        double ux = nz - az * ny, uy = az * nx - ax * nz, uz = ax * ny - nx;
        double lu = Math.sqrt(ux * ux + uy * uy + uz * uz);
        // degenerado: usa a referência horizontal projetada fora de n, e por fim o eixo X
        if (lu < 1.0e-6) {
            ux = px;
            uy = 0.0;
            uz = pz;
            // The reference's component along n is removed, so u ends up perpendicular to n.
            double vo = ux * nx + uz * nz;
            ux -= vo * nx;
            uy -= vo * ny;
            uz -= vo * nz;
            lu = Math.sqrt(ux * ux + uy * uy + uz * uz);
            if (lu < 1.0e-6) {
                ux = 1;
                uy = 0;
                uz = 0;
                lu = 1;
            }
        }
        ux /= lu;
        uy /= lu;
        uz /= lu;

        // r = n × u. It is already unit length because n and u are orthonormal.
        double rx = ny * uz - nz * uy;
        double ry = nz * ux - nx * uz;
        double rz = nx * uy - ny * ux;

        saida[0] = ux;
        saida[1] = uy;
        saida[2] = uz;
        saida[3] = rx;
        saida[4] = ry;
        saida[5] = rz;
        saida[6] = nx;
        saida[7] = ny;
        saida[8] = nz;
    }

    /** smoothstep em [0, 1]. */
    private static double suave(double t) {
        return t <= 0 ? 0 : t >= 1 ? 1 : t * t * (3 - 2 * t);
    }
}

/*
 * Describes the boss's flat figure as named rectangles in a pixel space, with u sideways and v
 * upward from the base. It turns them into world boxes on a vertical plane rotated by a yaw.
 * Pixels become blocks at vBlocos / 16. u runs along the plane's side axis (fz, -fx), and v rises
 * from y - raizAbaixo. caixa builds an axis-aligned box for one region, thickened along the facing
 * direction. pontoAmassado maps a single point, squashed toward V_BOLA by esc. dist2 gives the
 * squared distance from a point to such a box.
 */
package com.dragonminez.champions.bosses.recorte;

public final class RecorteRegioes {

    private RecorteRegioes() {}

    /**
     * Every entry has u0 < u1 and v0 < v1, and v0 is above zero.
     */
    public record Regiao(String id, double u0, double v0, double u1, double v1) {}

    /**
     * There are 21 regions. Entries ending in _d and _e mirror each other across u = 0, with _d on
     * the positive side.
     */
    public static final Regiao[] TODAS = {

            new Regiao("tronco", -364, 960, 364, 1690),

            new Regiao("cabeca", -210, 1690, 210, 2280),

            new Regiao("cintura", -266, 630, 266, 1050),

            new Regiao("saia_a", -300, 330, 300, 730),
            new Regiao("saia_b", -300, 40, 300, 330),

            new Regiao("ombro_d", 300, 1500, 760, 1760),
            new Regiao("ombro_e", -760, 1500, -300, 1760),

            new Regiao("ante_d", 680, 1380, 1020, 1760),
            new Regiao("ante_e", -1020, 1380, -680, 1760),

            new Regiao("lamina_a_d", 700, 1050, 1000, 1420),
            new Regiao("lamina_a_e", -1000, 1050, -700, 1420),
            new Regiao("lamina_b_d", 430, 680, 760, 1060),
            new Regiao("lamina_b_e", -760, 680, -430, 1060),

            new Regiao("braco_d", 170, 1100, 540, 1350),
            new Regiao("braco_e", -540, 1100, -170, 1350),
            new Regiao("antebraco_d", 500, 820, 680, 1130),
            new Regiao("antebraco_e", -680, 820, -500, 1130),

            new Regiao("mao_d", 520, 420, 900, 850),
            new Regiao("mao_e", -900, 420, -520, 850),

            new Regiao("perfil_d", 340, 1800, 640, 2200),
            new Regiao("perfil_e", -640, 1800, -340, 2200),
    };

    /**
     * Four (u, v) points in the same pixel space, kept as pairs.
     */
    public static final double[][] ALFINETES = {
            {0, 1068},
            {0, 1500},
            {980, 1400},
            {-980, 1400},
    };

    public static final double[][] OMBROS = {
            {330, 1530},
            {-330, 1530},
    };

    public static final double[] MAO_GUIRLANDA = {660, 840};

    /**
     * Height in pixels that pontoAmassado squashes toward. Horizontally, points collapse toward u
     * = 0.
     */
    public static final double V_BOLA = 1020;

    public static double[] pontoAmassado(double u, double v,
                                         double x, double y, double z,
                                         double raizAbaixo,
                                         double yawPlano,
                                         double vBlocos, double esc) {
        double k = blocosPorPx(vBlocos);
        double fx = RecorteRegras.frenteX(yawPlano);
        double fz = RecorteRegras.frenteZ(yawPlano);
        // At esc 1 the point maps unscaled, and at esc 0 it collapses to (0, V_BOLA). With esc
        // 0.5, v 1500 becomes 1020 + 480 × 0.5 = 1260.
        double a = u * k * esc;
        return new double[]{
                x + fz * a,
                y - raizAbaixo + (V_BOLA + (v - V_BOLA) * esc) * k,
                z - fx * a
        };
    }

    public static double blocosPorPx(double vBlocos) {
        // With vBlocos 0.32, each pixel is 0.02 blocks.
        return vBlocos / 16.0;
    }

    public static double[] caixa(Regiao r, double x, double y, double z,
                                 double raizAbaixo, double yawPlano, double vBlocos,
                                 double espessura) {
        double k = blocosPorPx(vBlocos);
        double fx = RecorteRegras.frenteX(yawPlano);
        double fz = RecorteRegras.frenteZ(yawPlano);
        // The side axis is the facing direction turned a quarter turn.
        double lx = fz, lz = -fx;

        double a = r.u0 * k;
        double b = r.u1 * k;
        double m = espessura / 2.0;

        // The ends of the u span are computed, and min and max are taken below because the yaw can
        // reverse their order.
        double x0 = x + lx * a, z0 = z + lz * a;
        double x1 = x + lx * b, z1 = z + lz * b;

        // Half the thickness is projected onto x and z. When facing +z (fx 0, fz 1), u spreads
        // along x and the thickness along z. For a diagonal yaw the box is axis-aligned, so it
        // encloses the slanted strip.
        double ex = Math.abs(fx) * m;
        double ez = Math.abs(fz) * m;

        return new double[]{
                Math.min(x0, x1) - ex, y - raizAbaixo + r.v0 * k, Math.min(z0, z1) - ez,
                Math.max(x0, x1) + ex, y - raizAbaixo + r.v1 * k, Math.max(z0, z1) + ez
        };
    }

    public static double dist2(double[] c, double px, double py, double pz) {
        // Each axis takes the gap outside the box, or 0 when the point lies within that span, so a
        // point inside the box gives 0.
        double dx = Math.max(Math.max(c[0] - px, 0), px - c[3]);
        double dy = Math.max(Math.max(c[1] - py, 0), py - c[4]);
        double dz = Math.max(Math.max(c[2] - pz, 0), pz - c[5]);
        return dx * dx + dy * dy + dz * dz;
    }
}

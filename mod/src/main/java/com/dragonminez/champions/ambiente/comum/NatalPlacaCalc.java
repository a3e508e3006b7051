/*
 * Chooses where to place something for the event: the given position when it lies inside the event
 * region, otherwise a default point above the region origin in the region's dimension.
 */
package com.dragonminez.champions.ambiente.comum;

public final class NatalPlacaCalc {
    public static final double ALTURA_PADRAO = 10.0;

    private NatalPlacaCalc() {}

    public record Lugar(String dimensao, double x, double y, double z, boolean padrao) {}

    public static boolean naRegiao(String dimAtual, double x, double z,
            String dimRegiao, double[] origem, double raio) {
        // Dimensions must match exactly as strings, and the circle is centred on the origin
        // block's centre, with y ignored and the edge counting as inside.
        if (dimAtual == null || dimRegiao == null
                || origem == null || origem.length < 3 || !dimAtual.equals(dimRegiao)
                || !Double.isFinite(x) || !Double.isFinite(z)) return false;
        double dx = x - (origem[0] + 0.5), dz = z - (origem[2] + 0.5);
        return dx * dx + dz * dz <= raio * raio;
    }

    public static Lugar lugar(String dim, double x, double y, double z,
            String dimRegiao, double[] origem, double raio) {
        // Without a region definition, the given position is kept as is and is not marked as the
        // default.
        if (dimRegiao == null || origem == null || origem.length < 3
                || naRegiao(dim, x, z, dimRegiao, origem, raio))
            return new Lugar(dim, x, y, z, false);
        // With the default origin (235, 108, -6145), this gives (235.5, 118, -6144.5).
        return new Lugar(dimRegiao, origem[0] + 0.5, origem[1] + ALTURA_PADRAO,
                origem[2] + 0.5, true);
    }
}

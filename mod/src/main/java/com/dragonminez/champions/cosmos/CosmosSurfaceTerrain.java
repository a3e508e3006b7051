/*
 * Computes cosmos surface heights from the distance to the centre, a seed-based phase and an edge
 * falloff, keeping the result within 0..31 so it fits DEPTH.
 */
package com.dragonminez.champions.cosmos;

public final class CosmosSurfaceTerrain {
    public static final int DEPTH = 32;

    private CosmosSurfaceTerrain() {
    }
    public static int radius(CosmosBodyKind kind) {
        return kind == CosmosBodyKind.MOON ? 48 : 96;
    }

    /**
     * Outside the radius the result is -1 and within 5 blocks it is a flat 20. Elsewhere it is 18
     * plus hills of at most ±9, scaled down over the last 12 blocks, so 6 blocks from the edge a
     * zero hill sum gives 9.
     */
    public static int height(long seed, int localX, int localZ, int radius) {
        double distance = Math.sqrt((double) localX * localX + (double) localZ * localZ);
        if (distance > radius) return -1;
        if (distance <= 5) return 20;

        double phase = Math.floorMod(seed, 8192) / 8192D * Math.PI * 2D;
        double hills = Math.sin((double) localX * 0.071D + phase) * 4D + Math.cos((double) localZ * 0.093D - phase) * 3D + Math.sin((double) (localX + localZ) * 0.043D + phase) * 2D;
        double edge = Math.min(1D, (radius - distance) / 12D);
        int height = (int) Math.round((18D + hills) * edge);
        return Math.max(0, Math.min(31, height));
    }
}

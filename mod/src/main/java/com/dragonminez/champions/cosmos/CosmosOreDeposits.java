/*
 * Builds a byte mask of ore for one 16 by 16 column area and `depth` layers, in a world that
 * repeats every `period` blocks. mask splits the period into grid cells of about 16 blocks. Each
 * cell's seed comes from the wrapped cell coordinates, so every chunk that looks at a cell
 * rebuilds the same veins. For each vein, mask reads the surface height from Ground, places the
 * vein's centre below it, and hands it to vein, which writes the shape id into the shared array.
 * mix and unit turn seeds into repeatable bits and doubles in [0, 1).
 */
package com.dragonminez.champions.cosmos;

import java.util.List;

final class CosmosOreDeposits {
    /**
     * minDepth and maxDepth are how far below the surface a vein centre may sit; veinsPerChunk is
     * the average count per 256 columns; size caps the blocks a vein may count and scales its
     * length and thickness.
     */
    record Shape(int minDepth, int maxDepth, double veinsPerChunk, int size) {}

    /**
     * Returns surface height at a world column; a negative result makes mask skip the vein rooted
     * there.
     */
    interface Ground {
        int at(int x, int z);
    }

    private CosmosOreDeposits() {
    }

    /**
     * Returns 16*16*depth bytes where 0 means no ore and any other value is the shape's list index
     * plus one; only the first 127 shapes are used, so ids stay positive bytes. An empty list or a
     * period of zero or less gives an all-zero mask.
     */
    static byte[] mask(long seed, int period, int x0, int z0, int depth, Ground ground, List<Shape> shapes) {
        byte[] out = new byte[16 * 16 * depth];
        if (shapes.isEmpty() || period <= 0) return out;
        // Example: period 100 gives 6 cells of width 100/6 ≈ 16.67; a period under 32 gives one
        // cell spanning the whole period.
        int cells = Math.max(1, period / 16);
        double cellW = (double) period / cells;
        // Grid work happens in wrapped space; x0 - ux0 converts back to world coordinates when
        // Ground is queried.
        int ux0 = Math.floorMod(x0, period);
        int uz0 = Math.floorMod(z0, period);

        for (int n = 0; n < shapes.size() && n < 127; n++) {
            Shape shape = shapes.get(n);
            if (shape.veinsPerChunk() <= 0 || shape.size() <= 0) continue;
            // A vein rooted up to size/2 + 4 blocks outside the chunk can still reach into it, so
            // the cell range is widened by this much.
            int reach = shape.size() / 2 + 4;
            // Scales the per-256-column rate by cell area, e.g. 2 veins per chunk with cellW 16.67
            // gives 2 * 277.8 / 256 ≈ 2.17 per cell.
            double perCell = shape.veinsPerChunk() * (cellW * cellW) / 256.0;
            int g0 = (int) Math.floor((ux0 - reach) / cellW);
            int g1 = (int) Math.floor((ux0 + 16 + reach) / cellW);
            int h0 = (int) Math.floor((uz0 - reach) / cellW);
            int h1 = (int) Math.floor((uz0 + 16 + reach) / cellW);

            for (int gz = h0; gz <= h1; gz++) {
                for (int gx = g0; gx <= g1; gx++) {
                    int cx = Math.floorMod(gx, cells);
                    int cz = Math.floorMod(gz, cells);
                    // Addition binds before ^, so the key is seed xor (0xDE9 + n times the
                    // constant); gx and gz stay unwrapped for positions while cx and cz wrap for
                    // the seed.
                    long cellSeed = mix(seed ^ 0xDE9L + n * 0x9E3779B97F4A7C15L, cx, cz);
                    // Whole part plus one extra with the fraction as chance: 2.17 gives 2, or 3
                    // when the roll is below 0.17.
                    int count = (int) perCell + (unit(cellSeed, 0) < (perCell - (int) perCell) ? 1 : 0);
                    for (int v = 0; v < count; v++) {
                        long vs = mix(cellSeed, v + 1, 7);
                        double ox = (gx + unit(vs, 1)) * cellW;
                        double oz = (gz + unit(vs, 2)) * cellW;
                        int g = ground.at((int) Math.floor(ox) + (x0 - ux0), (int) Math.floor(oz) + (z0 - uz0));
                        if (g < 0) continue;
                        int band = Math.max(0, shape.maxDepth() - shape.minDepth());
                        // The centre lands between minDepth and maxDepth below ground; if maxDepth
                        // < minDepth, band is 0 and the depth is exactly minDepth.
                        double oy = g - shape.minDepth() - unit(vs, 3) * band;
                        vein(out, depth, period, ux0, uz0, ox, oy, oz, shape.size(), vs, (byte) (n + 1));
                    }
                }
            }
        }
        return out;
    }

    /**
     * Sweeps spheres along a short straight segment through the origin at a random horizontal
     * angle. It stops once size blocks have been counted.
     */
    private static void vein(byte[] out, int depth, int period, int ux0, int uz0,
                             double ox, double oy, double oz, int size, long vs, byte id) {
        double angle = unit(vs, 4) * Math.PI;
        // Each end is size/8 from the origin, so size 16 gives a 4-block segment.
        double spread = size / 8.0;
        double ax = ox + Math.sin(angle) * spread;
        double bx = ox - Math.sin(angle) * spread;
        double az = oz + Math.cos(angle) * spread;
        double bz = oz - Math.cos(angle) * spread;
        double ay = oy + unit(vs, 5) * 2 - 1;
        double by = oy + unit(vs, 6) * 2 - 1;
        int placed = 0;
        // At least 2 steps, so steps - 1 below is never zero.
        int steps = Math.max(2, size);
        for (int s = 0; s < steps && placed < size; s++) {
            double t = (double) s / (steps - 1);
            double px = ax + (bx - ax) * t;
            double py = ay + (by - ay) * t;
            double pz = az + (bz - az) * t;
            // The radius swells mid-segment, where sin is 1, and is scaled by a per-step roll;
            // e.g. size 16, t 0.5, roll 1 gives ((1+1)*1*16/16+1)/2 = 1.5, and it never falls
            // below 0.5.
            double radius = ((Math.sin(Math.PI * t) + 1) * unit(vs, 10 + s) * size / 16 + 1) / 2;
            int r = (int) Math.ceil(radius);
            for (int dy = -r; dy <= r && placed < size; dy++) {
                for (int dz = -r; dz <= r && placed < size; dz++) {
                    for (int dx = -r; dx <= r && placed < size; dx++) {
                        double fx = (Math.floor(px) + dx + 0.5 - px) / radius;
                        double fy = (Math.floor(py) + dy + 0.5 - py) / radius;
                        double fz = (Math.floor(pz) + dz + 0.5 - pz) / radius;
                        if (fx * fx + fy * fy + fz * fz >= 1.0) continue;
                        int wx = (int) Math.floor(px) + dx;
                        int wy = (int) Math.floor(py) + dy;
                        int wz = (int) Math.floor(pz) + dz;
                        // About a fifth of candidates are dropped by a hash of the wrapped
                        // position, so the gaps are the same from every chunk; dropped blocks do
                        // not count toward size.
                        if (unit(mix(vs, Math.floorMod(wx, period) * 31L + wy, Math.floorMod(wz, period)), 9) < 0.2) continue;
                        // Counted before the bounds check, so the stopping point is the same no
                        // matter which chunk is being filled.
                        placed++;
                        int i = wx - ux0;
                        int k = wz - uz0;
                        // Layer 0 never receives ore.
                        if (i < 0 || i > 15 || k < 0 || k > 15 || wy <= 0 || wy >= depth) continue;
                        // column-major layout: one run of depth bytes per (x, z) column
                        int index = (k * 16 + i) * depth + wy;
                        // The first writer keeps the block, so lower-index shapes win overlaps.
                        if (out[index] == 0) out[index] = id;
                    }
                }
            }
        }
    }

    /**
     * Multiplies a and b by odd constants and xors them into seed, then runs xor-shift and
     * multiply rounds to spread the bits.
     */
    private static long mix(long seed, long a, long b) {
        long h = seed ^ a * 0x9E3779B97F4A7C15L ^ b * 0xC2B2AE3D27D4EB4FL;
        h ^= h >>> 33;
        h *= 0xFF51AFD7ED558CCDL;
        h ^= h >>> 33;
        h *= 0xC4CEB9FE1A85EC53L;
        h ^= h >>> 33;
        return h;
    }

    private static double unit(long seed, long salt) {
        // The top 53 bits times 2^-53 give a double in [0, 1).
        return (mix(seed, salt, 0x51L) >>> 11) * (1.0 / (1L << 53));
    }
}

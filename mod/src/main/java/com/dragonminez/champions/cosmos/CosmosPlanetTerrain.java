/*
 * Produces a height and region for any integer column from the seed alone, using value noise that
 * tiles with the planet's period so coordinates wrap seamlessly. sample wraps x and z, blends four
 * noise fields into a height, flattens it near the origin, then classifies the result; noise,
 * smooth, lerp and lattice are its stateless building blocks.
 */
package com.dragonminez.champions.cosmos;

/** Pure deterministic planetary terrain sampled over wrapped coordinates. */
public final class CosmosPlanetTerrain {
    public static final int VERSION = 3;
    public static final int NATIVE_VERSION = 6;
    public static final int VARIED_VERSION = 7;
    public static final int BIOMES_VERSION = 8;
    public static final int GENOME_VERSION = 9;
    public static final int DEPTH = 96;
    public static final int APRON = 32;
    public static final int VISUAL_APRON = 224;
    public static final int ARRIVAL_HEIGHT = 46;
    public static final int SEA_LEVEL = 38;

    public enum Region { LOWLAND, HIGHLAND, BASIN, GROVE }

    public record Column(int height, Region region) {}

    private CosmosPlanetTerrain() {}

    public static int radius(CosmosBodyKind kind) {
        return kind == CosmosBodyKind.MOON ? 160 : 256;
    }

    /**
     * period = 2 * (radius - APRON): 448 for a radius of 256, 256 for a moon's 160.
     */
    public static int period(int radius) {
        return 2 * (radius - APRON);
    }

    /**
     * Maps value into [-period/2, period/2), e.g. wrap(300, 448) is 300 - 448 = -148; non-finite
     * values or a period of zero or less throw, so a radius of 32 or less cannot be sampled.
     */
    public static double wrap(double value, int period) {
        if (!Double.isFinite(value) || period <= 0) {
            throw new IllegalArgumentException("Invalid periodic coordinate");
        }
        return value - Math.floor((value + period * 0.5) / period) * period;
    }

    public static Column sample(long seed, int x, int z, int radius) {
        int period = period(radius);
        double px = wrap(x, period);
        double pz = wrap(z, period);
        double continent = noise(seed, px, pz, period, 4);
        double climate = noise(seed ^ 0x52a9L, px, pz, period, 5);
        double hills = noise(seed ^ 0xff19L, px, pz, period, 16);
        double ridge = 1.0 - Math.abs(noise(seed ^ 0xcc27L, px, pz, period, 8));
        double radial = Math.hypot(px, pz);
        // Noise lies in [-1, 1), so drift stays near 40; amount smoothsteps from 0 within 7 blocks
        // of the origin to 1 beyond 25, pinning the centre at 46, equal to ARRIVAL_HEIGHT.
        double drift = 40.0 + continent * 22.0 + hills * 4.0 + ridge * ridge * 9.0;
        double amount = Math.min(1.0, Math.max(0.0, (radial - 7.0) / 18.0));
        amount = amount * amount * (3.0 - 2.0 * amount);
        int height = (int) Math.round(46.0 + (drift - 46.0) * amount);
        // Region comes from the unclamped height; only afterwards is the height clamped to 12..76.
        Region region = height < SEA_LEVEL ? Region.BASIN : height > 57 ? Region.HIGHLAND
                : climate > 0.08 ? Region.GROVE : Region.LOWLAND;
        return new Column(Math.max(12, Math.min(76, height)), region);
    }

    private static double noise(long seed, double x, double z, int period, int cells) {
        // Shifts [-period/2, period/2) onto [0, cells) lattice units; lattice wraps indices with
        // floorMod, so index cells equals index 0 and the field tiles exactly.
        double scaledX = (x / period + 0.5) * cells;
        double scaledZ = (z / period + 0.5) * cells;
        int left = (int) Math.floor(scaledX);
        int top = (int) Math.floor(scaledZ);
        double tx = smooth(scaledX - left);
        double tz = smooth(scaledZ - top);
        double north = lerp(lattice(seed, left, top, cells),
                lattice(seed, left + 1, top, cells), tx);
        double south = lerp(lattice(seed, left, top + 1, cells),
                lattice(seed, left + 1, top + 1, cells), tx);
        return north * (1.0 - tz) + south * tz;
    }

    /**
     * Quintic fade 6t^5 - 15t^4 + 10t^3, flat at 0 and 1 so cell seams do not show.
     */
    private static double smooth(double value) {
        return value * value * value * (value * (value * 6 - 15) + 10);
    }

    private static double lerp(double start, double end, double amount) {
        return start + (end - start) * amount;
    }

    private static double lattice(long seed, int x, int z, int cells) {
        // Mixes seed and wrapped lattice indices with multiply and xor-shift steps, then scales
        // the top 53 bits into [0, 1) and maps that to [-1, 1).
        long value = seed ^ Math.floorMod(x, cells) * 0x9e3779b97f4a7c15L
                ^ Math.floorMod(z, cells) * 0xd6e8feb86659fd93L;
        value = (value ^ (value >>> 30)) * 0xbf58476d1ce4e5b9L;
        value = (value ^ (value >>> 27)) * 0x94d049bb133111ebL;
        value ^= value >>> 31;
        return ((value >>> 11) * (1.0 / (1L << 53))) * 2.0 - 1.0;
    }
}

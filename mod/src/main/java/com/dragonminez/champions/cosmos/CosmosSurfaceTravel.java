/*
 * Pure checks for surface travel: cell containment, exit by climbing, footprint size and teleport
 * crossings.
 */
package com.dragonminez.champions.cosmos;

public final class CosmosSurfaceTravel {
    private CosmosSurfaceTravel() {
    }
    public static boolean containsCell(double x, double z, int centerX, int centerZ, int radius) {
        // The test is a square, not a circle; non-finite coordinates or a non-positive radius
        // always fail.
        return radius > 0
                && Double.isFinite(x)
                && Double.isFinite(z)
                && Math.abs(x - centerX) <= radius
                && Math.abs(z - centerZ) <= radius;
    }

    public static boolean shouldExit(double y, double altitude, boolean activeFlight, boolean upwardTeleport) {
        return Double.isFinite(y)
                && Double.isFinite(altitude)
                && y >= altitude
                && (activeFlight || upwardTeleport);
    }

    public static int footprint(boolean periodic, int terrainVersion, int radius, int buildRadius) {
        // Periodic cells from version 5 can reach buildRadius: radius 96 with buildRadius 200
        // gives 200, otherwise the result is 128.
        return periodic && terrainVersion >= 5 ? Math.max(radius + 32,
                buildRadius) : radius + 32;
    }

    public static boolean crossedByTeleport(double fromY, double toY, double altitude) {
        // The jump must start below the altitude, end at or above it and exceed 2 blocks, so 99 to
        // 101.5 counts but 99.5 to 101 does not.
        return Double.isFinite(fromY)
                && Double.isFinite(toY)
                && Double.isFinite(altitude)
                && fromY < altitude
                && toY >= altitude
                && toY - fromY > 2;
    }
}

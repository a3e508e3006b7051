/*
 * Builds conservative reach tests for a body moving along a straight segment from an origin. of
 * validates the inputs. inside checks a small sphere around the origin, while mayTouch checks a
 * far wider capsule along the whole motion. A non-finite query value always counts as a hit, so
 * bad input widens the result instead of narrowing it.
 */
package com.dragonminez.champions.cosmos;

/** Conservative collision domain for moving objects. */
final class CosmosCollisionReach {
    static final double SUPPORT_MAX = 1.1D;
    static final double SWEEP_BROAD = 32.0D;
    static final double SLACK = 64.0D;

    private final double ox, oy, oz, dx, dy, dz, entityRadius, travel;

    private CosmosCollisionReach(double ox, double oy, double oz, double dx, double dy, double dz, double entityRadius) {
        this.ox = ox;
        this.oy = oy;
        this.oz = oz;
        this.dx = dx;
        this.dy = dy;
        this.dz = dz;
        this.entityRadius = entityRadius;
        // travel, the length of the motion vector, is added as extra margin in mayTouch.
        this.travel = Math.sqrt(dx * dx + dy * dy + dz * dz);
    }

    static CosmosCollisionReach of(double ox, double oy, double oz, double dx, double dy, double dz, double entityRadius) {
        for (double value : new double[] {ox, oy, oz, dx, dy, dz, entityRadius}) {
            if (!Double.isFinite(value)) return null;
        }
        // Non-finite values or a negative radius give null instead of an instance.
        if (entityRadius < 0.0D) return null;
        return new CosmosCollisionReach(ox, oy, oz, dx, dy, dz, entityRadius);
    }

    boolean inside(double x, double y, double z, double supportRadius) {
        if (!finite(x, y, z, supportRadius)) return true;
        double shell = shell(supportRadius);
        double ex = x - ox;
        double ey = y - oy;
        double ez = z - oz;
        return ex * ex + ey * ey + ez * ez <= shell * shell;
    }

    boolean mayTouch(double x, double y, double z, double supportRadius) {
        if (!finite(x, y, z, supportRadius)) return true;
        // With support 1, entity 0.5 and travel 10, reach is max(1.67, 33.5) + 10 + 64 = 107.5.
        double reach = Math.max(shell(supportRadius), supportRadius + entityRadius + SWEEP_BROAD) + travel + SLACK;
        return distanceToSegmentSqr(x, y, z) <= reach * reach;
    }

    private double shell(double supportRadius) {
        // Shell is 1.1 times the combined radii, floored at 0.25, plus 0.02; support 1 with entity
        // 0.5 gives 1.67.
        return Math.max(0.25D, SUPPORT_MAX * (supportRadius + entityRadius)) + 0.02D;
    }

    private static boolean finite(double x, double y, double z, double supportRadius) {
        return Double.isFinite(x) && Double.isFinite(y) && Double.isFinite(z) && Double.isFinite(supportRadius);
    }

    private double distanceToSegmentSqr(double x, double y, double z) {
        double px = x - ox;
        double py = y - oy;
        double pz = z - oz;
        double lengthSq = dx * dx + dy * dy + dz * dz;
        // t is the projection onto the segment, clamped to [0, 1]; near-zero motion treats the
        // segment as its start point.
        double t = lengthSq < 1.0E-12D ? 0.0D : Math.max(0.0D, Math.min(1.0D, (px * dx + py * dy + pz * dz) / lengthSq));
        double nx = px - dx * t;
        double ny = py - dy * t;
        double nz = pz - dz * t;
        return nx * nx + ny * ny + nz * nz;
    }
}

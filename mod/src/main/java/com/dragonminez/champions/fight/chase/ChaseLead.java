package com.dragonminez.champions.fight.chase;

/**
 * Velocity lead for one tracked mover: estimates a rate from position samples, projects ahead of
 * the last sample, and eases a drawn lead toward that projection.
 */
public final class ChaseLead {
    /** A displacement past this since the previous sample is treated as a teleport. */
    static final double TELEPORT = 12.0;
    static final double CONVERGE = 0.45;

    private double tx;
    private double ty;
    private double tz;
    /**
     * The rate is in blocks per millisecond, because displacement is divided by a dt in ms.
     */
    private double vx;
    private double vy;
    private double vz;
    /** Where the drawn lead stands; only meaningful once {@link #drawn} is set. */
    private double rx;
    private double ry;
    private double rz;
    private long tMs = Long.MIN_VALUE;
    private long rMs = Long.MIN_VALUE;
    private boolean drawn;

    /**
     * Folds in one position sample. A jump past {@link #TELEPORT} drops the rate and redraws the
     * lead; otherwise, once at least 15 ms have passed, the rate moves 60% of the way toward the
     * measured one.
     */
    public void sample(long nowMs, double x, double y, double z) {
        if (tMs != Long.MIN_VALUE) {
            double dx = x - tx;
            double dy = y - ty;
            double dz = z - tz;
            long dt = nowMs - tMs;
            // The teleport test runs before the 15 ms gate, so a jump always resets the rate,
            // however soon it follows.
            if (dx * dx + dy * dy + dz * dz > TELEPORT * TELEPORT) {
                vx = vy = vz = 0;
                drawn = false; // snap to the new place instead of easing there
            } else if (dt >= 15) {
                // With the rate at 0 and a measured 0.01 blocks/ms, one sample moves it to 0.006.
                double k = 0.6;
                vx += (dx / dt - vx) * k;
                vy += (dy / dt - vy) * k;
                vz += (dz / dt - vz) * k;
            }
        }
        tx = x;
        ty = y;
        tz = z;
        tMs = nowMs;
    }

    public boolean hasSample() {
        return tMs != Long.MIN_VALUE;
    }

    /** Zeroes the rate once no sample has arrived for more than {@code staleMs}, holding the anchor. */
    public void hold(long nowMs, long staleMs) {
        // Only the rate is dropped, so step then projects to the last sample itself.
        if (tMs != Long.MIN_VALUE && nowMs - tMs > staleMs) vx = vy = vz = 0;
    }

    /** Speed of the estimated rate, in blocks per tick. */
    public double speedPerTick() {
        // Times 50 assumes 50 ms ticks: 0.005 blocks/ms gives 0.25 blocks per tick.
        return Math.sqrt(vx * vx + vy * vy + vz * vz) * 50.0;
    }

    /** Forgets the rate, the drawn lead and the last sample. */
    public void reset() {
        vx = vy = vz = 0;
        drawn = false;
        // hasSample turns false, so the next sample sets an anchor without measuring a rate.
        tMs = Long.MIN_VALUE;
    }

    /**
     * Projects ahead of the last sample on the rate and eases the drawn lead toward it, by
     * {@code 1 - 0.55^(dt/50)} per call.
     *
     * @param oneWayMs  extra lead time added to the age of the last sample
     * @param maxMs     cap on how far ahead to project
     * @param maxBlocks maximum distance of the lead from the last sample
     * @param out       receives the lead
     */
    public void step(long nowMs, double oneWayMs, double maxMs, double maxBlocks, double[] out) {
        double ahead = Math.max(0, Math.min(maxMs, oneWayMs + (nowMs - tMs)));
        double px = tx + vx * ahead;
        double py = ty + vy * ahead;
        double pz = tz + vz * ahead;
        double[] c = clamp(px, py, pz, maxBlocks);
        px = c[0];
        py = c[1];
        pz = c[2];

        if (!drawn) {
            rx = px; ry = py; rz = pz;
            drawn = true;
        } else {
            // Capped at 200 ms, so a long pause between calls cannot throw the lead far along the
            // rate.
            double dt = Math.max(0, Math.min(200, nowMs - rMs));
            // The lead first coasts on the rate, then blends toward the projection.
            rx += vx * dt;
            ry += vy * dt;
            rz += vz * dt;
            // dt 50 ms gives 0.45; dt 100 ms gives 1 - 0.3025 = 0.6975.
            double blend = 1 - Math.pow(0.55, dt / 50.0);
            rx += (px - rx) * blend;
            ry += (py - ry) * blend;
            rz += (pz - rz) * blend;
            // Advancing by the rate can leave the enclosure; clamp again.
            c = clamp(rx, ry, rz, maxBlocks);
            rx = c[0];
            ry = c[1];
            rz = c[2];
        }
        rMs = nowMs;
        out[0] = rx;
        out[1] = ry;
        out[2] = rz;
    }

    private double[] clamp(double x, double y, double z, double max) {
        double dx = x - tx;
        double dy = y - ty;
        double dz = z - tz;
        double d = Math.sqrt(dx * dx + dy * dy + dz * dz);
        // Points within max, or essentially on the anchor (where dividing by d would blow up), are
        // returned as they are. Farther points are pulled back to distance max: d 10 and max 4
        // scale the offset by 0.4.
        if (!(d <= max) && !(d < 1.0e-9)) {
            double f = max / d;
            return new double[]{tx + dx * f, ty + dy * f, tz + dz * f};
        }
        return new double[]{x, y, z};
    }
}

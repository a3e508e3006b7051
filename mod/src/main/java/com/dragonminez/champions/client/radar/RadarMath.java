package com.dragonminez.champions.client.radar;

/**
 * Pure radar math with no Minecraft types: the octagon metric, clamping and clipping, the heading
 * projection, range selection and easing, target picking and ETA formatting.
 */
public final class RadarMath {

    private RadarMath() {
    }

    /** 1 / sqrt(2), used for the diagonal edges of the octagon metric. */
    private static final double INV_SQRT2 = 1.0D / Math.sqrt(2.0D);

    /** Outward unit normals of the 8 octagon edge planes. */
    private static final double[] NX = new double[8];
    private static final double[] NY = new double[8];

    static {
        for (int i = 0; i < 8; i++) {
            NX[i] = Math.cos(i * Math.PI / 4.0D);
            NY[i] = Math.sin(i * Math.PI / 4.0D);
        }
    }

    /** Smallest range (metres) {@link #niceStep} returns. */
    public static final double MIN_RANGE = 200.0D;
    /** Largest range (metres) {@link #niceStep} returns. */
    public static final double MAX_RANGE = 200000.0D;

    /** Hysteresis thresholds — see {@link #chooseRange} and {@link #pickNearest}. */
    public static final double SHRINK_MARGIN = 0.85D;
    public static final double AUTO_HYSTERESIS = 0.85D;

    // ------------------------------------------------------------------
    // projection
    // ------------------------------------------------------------------

    /** Norm of {@code (x, y)} in the octagon's distance metric: 1 on every edge and every vertex. */
    public static double octNorm(double x, double y) {
        double ax = Math.abs(x);
        double ay = Math.abs(y);
        // Takes the larger of the axis and diagonal plane distances. Vertex 0 for r = 1 sits at
        // (1, 0.414), giving max(1, 1.414 * 0.707) = 1.
        return Math.max(Math.max(ax, ay), (ax + ay) * INV_SQRT2);
    }

    /**
     * Clamp {@code (x, y)} (same units as {@code r}) to the octagon whose edges sit at distance
     * {@code r} from the centre, scaling it toward the origin. Writes the result into {@code out}
     * and returns whether it had to be clamped.
     */
    public static boolean clampOct(double x, double y, double r, double[] out) {
        double n = octNorm(x, y);
        // The negated test also returns NaN input unchanged. The n == 0 check keeps a negative r
        // from dividing by zero.
        if (!(n > r) || n == 0.0D) {
            out[0] = x;
            out[1] = y;
            return false;
        }
        double k = r / n;
        out[0] = x * k;
        out[1] = y * k;
        return true;
    }

    /** X (right-positive) of octagon vertex {@code i} for edges at distance {@code r}. */
    public static double vertexX(int i, double r) {
        // Vertices sit between edge normals, at 22.5 + 45i degrees, at radius r / cos(22.5°),
        // about 1.082 r.
        return r / Math.cos(Math.PI / 8.0D) * Math.cos(Math.PI / 8.0D + i * Math.PI / 4.0D);
    }

    /** Y (down-positive) of octagon vertex {@code i} for edges at distance {@code r}. */
    public static double vertexY(int i, double r) {
        return r / Math.cos(Math.PI / 8.0D) * Math.sin(Math.PI / 8.0D + i * Math.PI / 4.0D);
    }

    // ------------------------------------------------------------------
    // heading, rose and elevation
    // ------------------------------------------------------------------

    /**
     * Rotate the world delta {@code (dx, dz)} into the head-locked frame and flip Y into GUI space:
     * {@code out[0]} = right, {@code out[1]} = down. Straight ahead is therefore at the top of the map.
     */
    public static void heading(double dx, double dz, double yawDegrees, double[] out) {
        double yaw = Math.toRadians(yawDegrees);
        double s = Math.sin(yaw);
        double c = Math.cos(yaw);
        // At yaw 0, a point 10 along +z gives (0, -10), the top of the map, and a point 10 along
        // +x gives (-10, 0).
        double right = -c * dx - s * dz;
        double forward = -s * dx + c * dz;
        out[0] = right;
        out[1] = -forward;
    }

    /**
     * Elevation angle in degrees: 0 = level, +90 = straight up, -90 = straight down. A negative
     * horizontal component is treated as zero.
     */
    public static double elevation(double dy, double horizontal) {
        // Without this check, a tiny negative dy over a zero horizontal would give -90.
        if (horizontal <= 1.0e-9D && Math.abs(dy) <= 1.0e-9D) {
            return 0.0D;
        }
        return Math.toDegrees(Math.atan2(dy, Math.max(0.0D, horizontal)));
    }

    // ------------------------------------------------------------------
    // ranges
    // ------------------------------------------------------------------

    private static final double[] STEPS = {1.0D, 2.0D, 5.0D, 10.0D};

    /** Smallest step 1/2/5/10 x 10^k at or above {@code wanted}, clamped to the [200, 200000] range. */
    public static double niceStep(double wanted) {
        if (!(wanted > MIN_RANGE)) {
            return MIN_RANGE;
        }
        if (wanted >= MAX_RANGE) {
            return MAX_RANGE;
        }
        double decade = Math.pow(10.0D, Math.floor(Math.log10(wanted)));
        for (double m : STEPS) {
            double step = m * decade;
            // The tolerance stops a float result just under wanted from skipping to the next step.
            // 340 gives 500, and 1000 gives 1000.
            if (step >= wanted * (1.0D - 1.0e-12D)) {
                return Math.min(MAX_RANGE, step);
            }
        }
        return Math.min(MAX_RANGE, 10.0D * decade);
    }

    /**
     * Range with hysteresis: a step-up (needed range outgrew the ring) is immediate; a step-down only
     * happens once the needed range is at or below {@link #SHRINK_MARGIN} of the smaller step.
     */
    public static double chooseRange(double current, double wantedRange) {
        double step = niceStep(wantedRange);
        if (!(current > 0.0D) || !Double.isFinite(current)) {
            return step;
        }
        if (step >= current) {
            return step;
        }
        // With current 1000, a wanted range of 450 maps to 500 but is above 425, so 1000 stays. A
        // wanted range of 400 drops to 500.
        return wantedRange <= step * SHRINK_MARGIN ? step : current;
    }

    /**
     * Geometric ease of the displayed range toward the chosen one ({@code rate} per second), snapping
     * to the target when {@code dt >= 1} or when {@code shown} is not a positive finite value.
     */
    public static double easeRange(double shown, double target, double rate, double dt) {
        if (!(shown > 0.0D) || !Double.isFinite(shown) || dt >= 1.0D) {
            return target;
        }
        double k = 1.0D - Math.exp(-Math.max(0.0D, rate) * Math.max(0.0D, dt));
        // Blending in log space changes the range by the same ratio per second either way. target
        // must be positive because its log is taken. A rate or dt of zero leaves shown as is.
        return Math.exp(Math.log(shown) + (Math.log(target) - Math.log(shown)) * k);
    }

    /** Frame-rate independent exponential approach: after 1/rate seconds it has closed 63% of the gap. */
    public static double approach(double value, double target, double rate, double dt) {
        double k = 1.0D - Math.exp(-Math.max(0.0D, rate) * Math.max(0.0D, dt));
        // A rate of 2 and a dt of 0.5 give k = 1 - e^-1, about 0.632. A negative rate or dt counts
        // as zero, so value holds.
        return value + (target - value) * k;
    }

    // ------------------------------------------------------------------
    // picking
    // ------------------------------------------------------------------

    /**
     * Nearest eligible index, with a stickiness factor: the current target keeps the focus unless a
     * challenger is clearly nearer (by {@link #AUTO_HYSTERESIS}).
     *
     * @return the index that should be the lock, or -1 when nothing is eligible
     */
    public static int pickNearest(double[] distance, boolean[] eligible, int n, int current) {
        int best = -1;
        for (int i = 0; i < n; i++) {
            // Strict < keeps the lowest index among equal distances. NaN and infinite distances
            // never win.
            if (eligible[i] && Double.isFinite(distance[i]) && (best < 0 || distance[i] < distance[best])) {
                best = i;
            }
        }
        if (best < 0) {
            return -1;
        }
        // With current at 100 m, a challenger at 90 m is not below 85 m, so current is kept. A
        // challenger at 80 m takes over.
        if (current >= 0 && current < n && eligible[current] && Double.isFinite(distance[current])
            && current != best && distance[best] > distance[current] * AUTO_HYSTERESIS) {
            return current;
        }
        return best;
    }

    /** Angle in degrees between two direction vectors, 0..180; 180 when either vector is (near) zero. */
    public static double angleTo(double fx, double fy, double fz, double dx, double dy, double dz) {
        double lf = Math.sqrt(fx * fx + fy * fy + fz * fz);
        double ld = Math.sqrt(dx * dx + dy * dy + dz * dz);
        if (lf < 1.0e-12D || ld < 1.0e-12D) {
            return 180.0D;
        }
        double c = (fx * dx + fy * dy + fz * dz) / (lf * ld);
        // Rounding can push the cosine just past ±1, where acos returns NaN.
        return Math.toDegrees(Math.acos(Math.max(-1.0D, Math.min(1.0D, c))));
    }

    /** The entry following {@code current} in a cyclic list, the first entry when {@code current}
     * is absent; -1 when empty. */
    public static int nextInCycle(int[] order, int n, int current) {
        if (n <= 0) {
            return -1;
        }
        for (int i = 0; i < n; i++) {
            // With duplicate entries the first match decides.
            if (order[i] == current) {
                return order[(i + 1) % n];
            }
        }
        return order[0];
    }

    /**
     * ETA-to-impact in whole seconds, or -1 for "opening / holding" (closing speed at or below
     * {@code minSpeed}). Clamped to 99:59:59.
     */
    public static long etaSeconds(double rangeM, double closingMs, double minSpeed) {
        // The negated test also returns -1 when closingMs is NaN.
        if (!(closingMs > minSpeed) || !Double.isFinite(rangeM) || rangeM < 0.0D) {
            return -1L;
        }
        double s = rangeM / closingMs;
        return s > 99L * 3600L + 59L * 60L + 59L ? 99L * 3600L + 59L * 60L + 59L : Math.round(s);
    }

    /** Render an ETA as {@code H:MM:SS} / {@code M:SS}; empty string for negative values. */
    public static String formatEta(long seconds) {
        if (seconds < 0L) {
            return "";
        }
        // 3725 formats as 1:02:05 and 65 as 1:05. Hours are not capped here.
        long h = seconds / 3600L;
        long m = (seconds % 3600L) / 60L;
        long s = seconds % 60L;
        StringBuilder b = new StringBuilder(8);
        if (h > 0) {
            b.append(h).append(':').append(m < 10 ? "0" : "").append(m);
        } else {
            b.append(m);
        }
        return b.append(':').append(s < 10 ? "0" : "").append(s).toString();
    }

    /**
     * Font scale nearest to {@code wanted} (at least 0.05) that makes {@code guiScale * scale} a whole
     * number of physical pixels, at least one. Returns 1 when {@code guiScale} is not positive.
     */
    public static float crispScale(double guiScale, double wanted) {
        if (!(guiScale > 0.0D)) {
            return 1.0F;
        }
        // guiScale 3 with wanted 0.7 gives round(2.1) = 2 pixels, a scale of 0.667. guiScale 2
        // gives 1 pixel, a scale of 0.5.
        long px = Math.max(1L, Math.round(guiScale * Math.max(0.05D, wanted)));
        return (float) (px / guiScale);
    }

    // ------------------------------------------------------------------
    // clipping (allocation-free, scratch-buffer based)
    // ------------------------------------------------------------------

    /**
     * Clip the segment P0->P1 to the octagon whose edges sit at distance {@code r} from the origin.
     * Fills {@code segOut[0..3]} with the clipped endpoints and returns {@code true} only when any part
     * of the segment survives.
     */
    public static boolean clipSegment(double p0x, double p0y, double p1x, double p1y, double r, double[] segOut) {
        // This is Liang–Barsky: t0 and t1 bound the surviving part of the segment, starting with
        // all of it.
        double t0 = 0.0D;
        double t1 = 1.0D;
        double dx = p1x - p0x;
        double dy = p1y - p0y;
        for (int i = 0; i < 8; i++) {
            // the point at t is inside this plane while nx*(p0x+t*dx) + ny*(p0y+t*dy) <= r
            double num = r - (NX[i] * p0x + NY[i] * p0y);
            double den = NX[i] * dx + NY[i] * dy;
            // A segment parallel to this plane lies either wholly outside, which rejects it, or
            // adds no limit.
            if (Math.abs(den) < 1.0e-12D) {
                if (num < 0.0D) {
                    return false;
                }
                continue;
            }
            double t = num / den;
            // A positive den means the segment leaves through this plane, so t caps the far end.
            // Otherwise it enters, and t raises the near end.
            if (den > 0.0D) {
                if (t < t1) {
                    t1 = t;
                }
            } else {
                if (t > t0) {
                    t0 = t;
                }
            }
            if (t0 > t1) {
                return false;
            }
        }
        segOut[0] = p0x + dx * t0;
        segOut[1] = p0y + dy * t0;
        segOut[2] = p0x + dx * t1;
        segOut[3] = p0y + dy * t1;
        return true;
    }

    /**
     * Clip a convex polygon (alternating x/y, centred at the origin) against the 8 octagon planes,
     * ping-ponging between {@code scratchB} and {@code out} and landing in {@code out}. Returns the
     * surviving vertex count (0 when fully outside).
     */
    public static int clipConvex(float[] poly, int n, double r, float[] out, float[] scratchB) {
        if (n < 3) {
            return 0;
        }
        float[] src = poly;
        float[] dst = scratchB;
        int count = n;
        // This loop stops once fewer than 3 vertices remain. A convex polygon gains at most one
        // vertex per plane, so out and scratchB each need 2 * (n + 8) floats.
        for (int e = 0; e < 8 && count >= 3; e++) {
            // The last plane writes into out, so a full pass needs no copy. The earlier planes
            // alternate between the buffers.
            if (e == 7) {
                dst = out;
            } else {
                dst = (src == scratchB) ? out : scratchB;
            }
            int m = 0;
            double nx = NX[e];
            double ny = NY[e];
            for (int i = 0; i < count; i++) {
                float ax = src[2 * i];
                float ay = src[2 * i + 1];
                int j = (i + 1) % count;
                float bx = src[2 * j];
                float by = src[2 * j + 1];
                double da = r - (nx * ax + ny * ay);
                double db = r - (nx * bx + ny * by);
                // Points exactly on a plane count as inside.
                boolean ina = da >= 0.0D;
                boolean inb = db >= 0.0D;
                if (ina) {
                    dst[2 * m] = ax;
                    dst[2 * m + 1] = ay;
                    m++;
                }
                if (ina != inb) {
                    // Here da and db have opposite signs, so the denominator is non-zero and t
                    // lies in [0, 1].
                    double t = da / (da - db);
                    dst[2 * m] = (float) (ax + (bx - ax) * t);
                    dst[2 * m + 1] = (float) (ay + (by - ay) * t);
                    m++;
                }
            }
            count = m;
            src = dst;
        }
        // After an early stop the vertices may still sit in scratchB.
        if (src != out) {
            System.arraycopy(src, 0, out, 0, 2 * Math.max(0, count));
        }
        return count >= 3 ? count : 0;
    }
}

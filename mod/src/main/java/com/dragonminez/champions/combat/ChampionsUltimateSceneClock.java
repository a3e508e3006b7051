/*
 * Estimates from arrival times how fast incoming tick values advance and how far behind to present
 * them. arrived groups arrivals into bursts, averages the gap between bursts and measures a rate.
 * lag turns both into a hold-back delay. The static helpers extrapolate the newest tick and steer
 * a presentation tick toward a target. Times are in nanoseconds; interval and rate use 50 ms
 * units.
 */
package com.dragonminez.champions.combat;

public final class ChampionsUltimateSceneClock {

    public static final double BASE_LAG = 2.5;
    public static final double MAX_LAG = 6.0;
    public static final double LEAD = 4.0;
    static final double LAG_MARGIN = 0.5;

    static final long BURST_NS = 12_000_000L;
    static final long RATE_WINDOW_NS = 1_200_000_000L;
    static final long RATE_MIN_SPAN_NS = 600_000_000L;
    static final double SNAP = 0.2;
    static final long FIRST_GAP_NS = 100_000_000L;
    static final double SLOW_FIRST = 0.6;

    private static final int N = 32;
    private final long[] burstNs = new long[N];
    private final double[] burstTick = new double[N];
    private int bursts;
    private int head;
    private double interval = 2.0;
    private double rate = 1.0;
    private boolean known;

    public void reset() {
        bursts = 0;
        head = 0;
        interval = 2.0;
        rate = 1.0;
        known = false;
    }

    public void arrived(double tick, long ns) {
        if (!Double.isFinite(tick)) return;
        if (bursts > 0) {
            int last = (head - 1 + N) % N;
            // Arrivals within 12 ms of the last burst merge into it, keeping the highest tick and
            // leaving interval and rate unchanged.
            if (ns - burstNs[last] < BURST_NS) {
                burstTick[last] = Math.max(burstTick[last], tick);
                return;
            }
            double gap = Math.min(10.0, (ns - burstNs[last]) / 50_000_000.0);
            // The first gap is taken as is; later gaps blend 80/20. For example, an interval of
            // 2.0 followed by a 50 ms gap gives 2.0 * 0.8 + 1.0 * 0.2 = 1.8.
            interval = bursts == 1 ? gap : interval * 0.8 + gap * 0.2;
        }
        burstNs[head] = ns;
        burstTick[head] = tick;
        head = (head + 1) % N;
        if (bursts < N) bursts++;
        measureRate();
    }

    private void measureRate() {
        int newest = (head - 1 + N) % N;
        int oldest = -1;
        // Walks back from the newest burst while still within 1.2 s, so oldest ends on the
        // furthest burst inside that window.
        for (int i = 1; i < bursts; i++) {
            int k = (newest - i + N) % N;
            if (burstNs[newest] - burstNs[k] > RATE_WINDOW_NS) break;
            oldest = k;
        }
        if (oldest < 0) return;
        long span = burstNs[newest] - burstNs[oldest];
        double measured = (burstTick[newest] - burstTick[oldest]) / (span / 50_000_000.0);
        if (span < RATE_MIN_SPAN_NS) {
            // A span under 0.6 s sets the rate only once, and only when clearly slow. For example,
            // 2 ticks over 200 ms (4 units) gives 0.5, which is taken, while 3 ticks gives 0.75,
            // which is not.
            if (!known && span >= FIRST_GAP_NS && measured < SLOW_FIRST) {
                rate = Math.max(0.25, measured);
                known = true;
            }
            return;
        }
        // A rate within 0.2 of 1 snaps to exactly 1. Otherwise it is clamped to 0.25..1.25,
        // blended 60/40 with the previous rate once one is known.
        rate = Math.abs(measured - 1.0) <= SNAP
                ? 1.0
                : Math.max(0.25, Math.min(1.25, known ? rate * 0.6 + measured * 0.4 : measured));
        known = true;
    }

    public boolean rateKnown() {
        return known;
    }

    public double rate() {
        return rate;
    }

    public double interval() {
        return interval;
    }

    public double lag() {
        // For example, interval 2 and rate 1 give 2.5, while interval 8 gives 8.5, which is capped
        // at 6.
        return Math.max(BASE_LAG, Math.min(MAX_LAG, interval * rate + LAG_MARGIN));
    }

    public static double received(double newestTick, double sinceUnits, double rate) {
        return newestTick + Math.min(LEAD, Math.max(0.0, sinceUnits) * rate);
    }

    public static double next(double presentation, double rate, double target, boolean holding) {
        if (holding) return presentation;
        return presentation + Math.max(0.0, rate + correction(presentation, rate, target));
    }

    public static double correction(double presentation, double rate, double target) {
        double r = Math.max(0.0, rate);
        // A slow clock more than one tick ahead of its target gets -r, so next adds zero and the
        // presentation waits.
        if (r <= SLOW_FIRST && target < presentation - 1.0) return -r;
        double max = 0.2 * Math.min(1.0, r);
        // Otherwise the step moves 10% of the error, capped at 0.2 times min(1, rate).
        // Presentation 10, target 12 and rate 1 give +0.2, so next returns 11.2.
        return Math.max(-max, Math.min(max, (target - presentation) * 0.1));
    }
}

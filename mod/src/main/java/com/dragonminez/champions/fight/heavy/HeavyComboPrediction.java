/*
 * Keeps the latest server combo snapshot and answers from it only while it is recent: fresh allows
 * an age under FRESH_TICKS, and live also needs the RHYTHM flag and unexpired rhythm ticks.
 * finisher combines both checks with stamina and the aimed target.
 */
package com.dragonminez.champions.fight.heavy;

/**
 * Client prediction of the heavy combo state from the latest server snapshot.
 *
 * <p>The packed value holds the flags in the low four bits and the remaining rhythm ticks above.
 */
public final class HeavyComboPrediction {
    public static final int MIXED = 1;
    public static final int RHYTHM = 2;
    public static final int CHARGED = 4;
    public static final int CINE = 8;
    public static final int FRESH_TICKS = 6;

    private int hits;
    private int target = -1;
    private int flags;
    private int received = -100;
    private int remaining;

    public void accept(int now, int hits, int target, int packed) {
        this.hits = Math.max(0, hits);
        this.target = target;
        this.flags = packed & 15;
        // The unsigned shift keeps a negative packed value from giving negative ticks.
        this.remaining = Math.max(0, packed >>> 4);
        this.received = now;
    }

    public static int pack(int flags, int remaining) {
        // remaining is clamped to 0..17 before shifting; for example, pack(RHYTHM | CINE, 20)
        // gives 10 | (17 << 4) = 282.
        return (flags & 15) | (Math.max(0, Math.min(17, remaining)) << 4);
    }

    public boolean fresh(int now) {
        // Rejects snapshots stamped in the future, such as after the clock is reset, and expires
        // them after 6 ticks.
        return now >= received && now - received < FRESH_TICKS;
    }

    public boolean live(int now) {
        return fresh(now) && (flags & RHYTHM) != 0 && now - received < remaining;
    }

    public int hits(int now) { return live(now) ? hits : 0; }

    public boolean mixed(int now) { return live(now) && (flags & MIXED) != 0; }

    public boolean charged(int now, boolean stamina) {
        return fresh(now) && stamina && (flags & CHARGED) != 0;
    }

    public String finisher(int now, int direction, int aimedTarget, boolean stamina) {
        if (!charged(now, stamina)) return null;
        // The cinematic variant needs a live snapshot whose target matches the current aim and
        // carries the CINE flag.
        boolean cine = live(now) && target >= 0 && target == aimedTarget && (flags & CINE) != 0;
        return HeavyRules.finisher(2, direction, hits(now), mixed(now) && cine);
    }

    /** Drops the charged and cinematic flags. */
    public void clearCharge() { flags &= ~(CHARGED | CINE); }

    public void reset() {
        remaining = 0; flags = 0; hits = 0; target = -1; received = -100;
    }
}

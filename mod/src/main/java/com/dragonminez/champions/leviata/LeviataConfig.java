/*
 * Holds the depth thresholds, phase timings and creature limits for Leviata sessions. The compact
 * constructor rejects any combination outside fixed bounds, so every instance already satisfies
 * them.
 */
package com.dragonminez.champions.leviata;

/** Depth bounds, phase timings and creature budgets for Leviata sessions. */
public record LeviataConfig(boolean enabled, double triggerY, double withdrawalY, long watchedMs, long omensMs,
                            long revealMs, long commitLeadMs, long strikeMs, long aftermathMs,
                            long cooldownMs, long maxSessionMs, long snapshotMs, int maxSessions,
                            int maxCreaturesPerPlayer, int maxCreaturesGlobal) {
    public LeviataConfig {
        if (!Double.isFinite(triggerY) || !Double.isFinite(withdrawalY)
                || triggerY >= 0 || withdrawalY >= 0 || withdrawalY <= triggerY)
            throw new IllegalArgumentException("Depths must satisfy triggerY < withdrawalY < 0");
        // Each of the six phase lengths must lie in 250..120000 ms. The strike is then held to at
        // least 1200 ms below.
        for (long t : new long[]{watchedMs, omensMs, revealMs, commitLeadMs, strikeMs, aftermathMs})
            if (t < 250 || t > 120000) throw new IllegalArgumentException("Phase duration 250..120000ms");
        // maxSessionMs must leave 5000 ms beyond the whole phase sequence. With the defaults the
        // phases sum to 26700 ms, so the floor is 31700 ms against the configured 120000.
        if (strikeMs < 1200 || cooldownMs < 30000 || cooldownMs > 86_400_000L
                || snapshotMs < 100 || snapshotMs > 2000 || maxSessionMs < watchedMs + omensMs + revealMs + commitLeadMs
                + strikeMs + aftermathMs + 5000 || maxSessionMs > 900_000) throw new IllegalArgumentException("Unsafe time policy");
        if (maxSessions < 1 || maxSessions > 64 || maxCreaturesPerPlayer < 1 || maxCreaturesPerPlayer > 8 || maxCreaturesGlobal < maxCreaturesPerPlayer || maxCreaturesGlobal > 128)
            throw new IllegalArgumentException("Unsafe projection budget");
    }

    /** The learned top stays at least one block above the session's starting height. */
    public static double learnedAbyssTop(double currentTop, double sessionStartY) {
        // Example: a currentTop of -13000 with a session start of -12900 gives -12899.
        return Math.max(currentTop, sessionStartY + 1d);
    }

    public long totalMs() { return watchedMs + omensMs + revealMs + commitLeadMs + strikeMs + aftermathMs; }
    public static LeviataConfig defaults() { return new LeviataConfig(true, -12_800, -12_752, 5000, 7000, 9000, 3000, 1200, 1500, 300_000, 120_000, 250, 32, 4, 64); }
}

/*
 * Holds the real-time window switches and the pursuit link counts and multipliers. Each missing
 * Boolean reads as true, and each number goes through a faixa overload that returns a default for
 * null and clamps any other value. pursuitLinksFury is resolved against pursuitLinks, so the two
 * counts cannot drift apart.
 */
package com.dragonminez.common.config;

/**
 * Ventanas de tiempo real y vinculos de persecucion, cb1 fase a (paquete C).
 * <p>enabled=false deja todo en i34: ventanas en ticks, 2 vinculos.</p>
 */
public class LutaTimingConfig {
    /**
     * Descriptive text only; no getter reads it.
     */
    private String _comment = "Real-time combat windows and the pursuit links (cb1 phase a, package C). "
            + "enabled=false restores the i34 game-tick windows and 2 links. realTimeWindows: pursuit "
            + "window/buffered R/link strike, zanzoken dodge/counter, dash clash on real time. "
            + "realTimePosture: posture break, protection, regen delay and rate on real time. "
            + "realTimeCooldowns: the Champions combat cooldowns (and control recovery) count real 50 ms "
            + "steps. realTimeDashCooldowns: DASH_CD/DOUBLEDASH_CD count real steps (DASH_ACTIVE, the "
            + "double-dash window, stays on ticks). pursuitLinks (2-3) / pursuitLinksFury (pursuitLinks-4): links "
            + "per pursuit, the second only in the Fury State; pursuitLinkCost3/4 multiply the base "
            + "Rush/Vanish cost (link 2 keeps followupSecondCostMultiplier) and never go down; "
            + "pursuitLinkDamage3/4 multiply the hit and never go up.";

    private Boolean enabled = true;
    private Boolean realTimeWindows = true;
    private Boolean realTimePosture = true;
    private Boolean realTimeCooldowns = true;
    private Boolean realTimeDashCooldowns = true;
    private Boolean pursuitLinksEnabled = true;
    private Integer pursuitLinks = 3;
    private Integer pursuitLinksFury = 4;
    private Double pursuitLinkCost3 = 2.25;
    private Double pursuitLinkCost4 = 3.0;
    private Double pursuitLinkDamage3 = 0.55;
    private Double pursuitLinkDamage4 = 0.45;

    /**
     * NaN and infinities are treated like null and return the default, because Math.max and
     * Math.min would carry a NaN through.
     */
    private static double faixa(Double v, double lo, double hi, double d) {
        if (v == null || !Double.isFinite(v)) return d;
        return Math.max(lo, Math.min(hi, v));
    }

    private static int faixa(Integer v, int lo, int hi, int d) {
        return v == null ? d : Math.max(lo, Math.min(hi, v));
    }

    public boolean enabled() { return enabled == null || enabled; }
    public boolean realTimeWindows() { return realTimeWindows == null || realTimeWindows; }
    public boolean realTimePosture() { return realTimePosture == null || realTimePosture; }
    public boolean realTimeCooldowns() { return realTimeCooldowns == null || realTimeCooldowns; }
    public boolean realTimeDashCooldowns() { return realTimeDashCooldowns == null || realTimeDashCooldowns; }
    public boolean pursuitLinksEnabled() { return pursuitLinksEnabled == null || pursuitLinksEnabled; }
    /**
     * Returns only 2 or 3: a configured 1 reads as 2 and 5 reads as 3.
     */
    public int pursuitLinks() { return faixa(pursuitLinks, 2, 3, 3); }
    /**
     * Never below pursuitLinks(): with pursuitLinks 3 and pursuitLinksFury 2, faixa gives 2 and
     * max(3, 2) returns 3. With the defaults it returns max(3, 4) = 4.
     */
    public int pursuitLinksFury() { return Math.max(pursuitLinks(), faixa(pursuitLinksFury, 2, 4, 4)); }
    /**
     * Cost multipliers have a floor of 1.0, so 0.5 reads as 1.0; the ceiling is 5.0 for link 3 and
     * 6.0 for link 4.
     */
    public double pursuitLinkCost3() { return faixa(pursuitLinkCost3, 1.0, 5.0, 2.25); }
    public double pursuitLinkCost4() { return faixa(pursuitLinkCost4, 1.0, 6.0, 3.0); }
    /**
     * Damage multipliers are capped at 1.0, so 1.2 reads as 1.0 and any negative value reads as
     * 0.0.
     */
    public double pursuitLinkDamage3() { return faixa(pursuitLinkDamage3, 0.0, 1.0, 0.55); }
    public double pursuitLinkDamage4() { return faixa(pursuitLinkDamage4, 0.0, 1.0, 0.45); }
}

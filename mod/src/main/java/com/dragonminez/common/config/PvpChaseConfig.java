/*
 * Holds PvP chase settings as nullable boxed fields, read through accessors that use a fallback
 * for null and clamp the value into a fixed range, so a partial or hand-edited config still gives
 * usable numbers. Each feature flag also requires enabled(), which defers to the static
 * devOverride when that is non-null. Switching the master off therefore disables view lead,
 * retreat, rewind and weapon air step together. The lombok getters return the raw, unclamped
 * fields, so the named accessors are the ones that guarantee bounds.
 */
package com.dragonminez.common.config;

import lombok.Getter;

@Getter
public class PvpChaseConfig {

    private String _comment = "PvP chase. viewLead*: each client draws the player it fights where he is now (dead reckoning), so glued attacks are really close on both screens. retreat*: after a hit exchange, moving away from the opponent (within engageRadius) is slower (backpedal = facing them, flee = back turned; 1 = no drag) and a melee hit stalls the victim's own movement for hitstopTicks; strafes, dashes and impulses are free. rewind*: the server checks a claimed hit on a player against his positions up to min(rewindMaxMs, ping/2) back, within rewindMaxShiftBlocks. weaponAirStep: weapon swings in combat flight step toward the target like the fists.";

    private Boolean enabled = true;

    private Boolean viewLead = true;
    private Double viewLeadMaxBlocks = 6.0;
    private Integer viewLeadMaxMs = 400;

    private Boolean retreatEnabled = true;
    private Boolean retreatGround = true;
    private Double backpedalSpeedFactor = 0.7;
    private Double fleeSpeedFactor = 0.85;
    private Double retreatAngleStartDegrees = 75.0;
    private Double retreatAngleFullDegrees = 30.0;
    private Double engageRadius = 16.0;
    private Double engageFade = 8.0;
    private Integer engageSeconds = 5;
    private Boolean pveEngage = false;
    private Integer hitstopTicks = 4;
    private Double hitstopSpeedFactor = 0.25;

    private Boolean rewindEnabled = true;
    private Boolean rewindWeapons = true;
    private Integer rewindMaxMs = 100;
    private Integer rewindLatencyCapMs = 200;
    private Double rewindMaxShiftBlocks = 1.25;

    private Boolean weaponAirStep = true;

    /** When set, overrides the configured enabled flag. */
    public static volatile Boolean devOverride;

    /**
     * Reads devOverride once into a local, so the null test and the returned value agree even if
     * another thread changes it in between. With no override, a null enabled counts as on.
     */
    public boolean enabled() {
        Boolean override = devOverride;
        return override != null ? override : enabled == null || enabled;
    }

    /**
     * A null viewLead counts as on, but the master switch must also hold. retreatActive,
     * rewindActive and weaponAirStepActive follow the same pattern.
     */
    public boolean viewLeadActive() {
        return enabled() && (viewLead == null || viewLead);
    }

    public double viewLeadMaxBlocks() {
        return range(viewLeadMaxBlocks, 0.5, 10.0, 6.0);
    }

    public int viewLeadMaxMs() {
        return ms(viewLeadMaxMs, 50, 600, 400);
    }

    public boolean retreatActive() {
        return enabled() && (retreatEnabled == null || retreatEnabled);
    }

    /**
     * Ground retreat needs retreat itself to be active, so setting retreatEnabled off also stops
     * it, whatever retreatGround says.
     */
    public boolean retreatGroundActive() {
        return retreatActive() && (retreatGround == null || retreatGround);
    }

    public double backpedalSpeedFactor() {
        return range(backpedalSpeedFactor, 0.3, 1.0, 0.7);
    }

    public double fleeSpeedFactor() {
        return range(fleeSpeedFactor, 0.3, 1.0, 0.85);
    }

    public double retreatAngleStartDegrees() {
        return range(retreatAngleStartDegrees, 1.0, 180.0, 75.0);
    }

    /**
     * Kept at least one degree below the start angle, so the band from start to full never
     * collapses or inverts. Start 20 with full 30 gives 19, while the defaults 75 and 30 pass
     * through unchanged.
     */
    public double retreatAngleFullDegrees() {
        return Math.min(range(retreatAngleFullDegrees, 0.0, 179.0, 30.0), retreatAngleStartDegrees() - 1.0);
    }

    public double engageRadius() {
        return range(engageRadius, 2.0, 64.0, 16.0);
    }

    public double engageFade() {
        return range(engageFade, 0.0, 64.0, 8.0);
    }

    /**
     * Clamped through the same integer helper as the millisecond values, so 0 becomes 1 and 45
     * becomes 30.
     */
    public int engageSeconds() {
        return ms(engageSeconds, 1, 30, 5);
    }

    /**
     * Unlike the other flags, a null pveEngage counts as off.
     */
    public boolean pveEngage() {
        return pveEngage != null && pveEngage;
    }

    public int hitstopTicks() {
        return ms(hitstopTicks, 0, 20, 4);
    }

    public double hitstopSpeedFactor() {
        return range(hitstopSpeedFactor, 0.0, 1.0, 0.25);
    }

    public boolean rewindActive() {
        return enabled() && (rewindEnabled == null || rewindEnabled);
    }

    /**
     * Weapon rewind needs rewind to be active first, so rewindEnabled off also disables it.
     */
    public boolean rewindWeaponsActive() {
        return rewindActive() && (rewindWeapons == null || rewindWeapons);
    }

    public int rewindMaxMs() {
        return ms(rewindMaxMs, 0, 300, 100);
    }

    public int rewindLatencyCapMs() {
        return ms(rewindLatencyCapMs, 0, 500, 200);
    }

    public double rewindMaxShiftBlocks() {
        return range(rewindMaxShiftBlocks, 0.0, 4.0, 1.25);
    }

    public boolean weaponAirStepActive() {
        return enabled() && (weaponAirStep == null || weaponAirStep);
    }

    /**
     * Clamps an integer into min..max and uses the fallback for null. For example, rewindMaxMs 400
     * gives 300 and -5 gives 0.
     */
    private static int ms(Integer value, int min, int max, int fallback) {
        return Math.max(min, Math.min(max, value == null ? fallback : value));
    }

    /**
     * NaN and infinities are replaced by the fallback before clamping, because Math.min and
     * Math.max would carry NaN through. For example, backpedalSpeedFactor 0.1 becomes 0.3 and NaN
     * becomes 0.7.
     */
    private static double range(Double value, double min, double max, double fallback) {
        double resolved = value == null || !Double.isFinite(value) ? fallback : value;
        return Math.max(min, Math.min(max, resolved));
    }
}

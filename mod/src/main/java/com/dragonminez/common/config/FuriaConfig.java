package com.dragonminez.common.config;

import lombok.Getter;

/**
 * Tuning for the Fury State. The accessors clamp each value to a safe range and fall back to the
 * default when a field is unset.
 */
@Getter
public class FuriaConfig {
    private String _comment = "Fury State. With FULL ki, holding C while anchored (still, not attacking/blocking/dashing/in a scene) fills the Fury bar in "
            + "fillTicks of the real-time combat clock; ANY damage taken while filling breaks it (own form/kaioken drains do not), and C must be "
            + "released and pressed again. Full: a burst (burstTicks; a shockwave that only pushes, no damage) and the Fury State for durationTicks: "
            + "faster normal strikes (ATTACK_SPEED to an integer-tick target near delay / attackSpeedMultiplier, clip speed cap clipSpeedCap), "
            + "hitstun x hitstunMultiplier after the cadence base, posture x postureMultiplier (pvpPostureMultiplier against players). The fury player "
            + "still takes normal stagger. Then cooldownTicks.";

    /**
     * The Lombok getters (getFillTicks etc.) return the raw, possibly null, unclamped field. Read
     * values through the clamping accessors below.
     */
    private Boolean enabled = true;
    private Boolean npcEnabled = false;

    /** Gate charge: ticks of real-time channeling to fire the burst. */
    private Integer fillTicks = 80;
    /** Tolerance around 100% current ki. */
    private Double fullKiTolerance = 0.01;
    /** Blocks per tick: "standing still". */
    private Double anchorMaxSpeed = 0.15;
    private Integer strikeLockTicks = 10;
    private Integer holdTicks = 40;
    private Double decayPerSecond = 0.25;
    private Integer rearmLockoutTicks = 10;
    private Boolean breakOnEnvironmentalDamage = true;
    private Integer progressPacketTicks = 4;

    /** Expanding shockwave duration. It only pushes; no damage. */
    private Integer burstTicks = 12;
    /** Shockwave maximum radius in blocks. */
    private Double burstRadius = 3.5;
    private Double burstPush = 0.6;
    private Double burstPushUp = 0.1;

    /** Fury State duration. */
    private Integer durationTicks = 300;
    /** Lockout after the state ends. */
    private Integer cooldownTicks = 900;

    /** Player normal-strike cadence multiplier while Furious, mapped to ATTACK_SPEED. */
    private Double attackSpeedMultiplier = 1.667;
    /** Speed cap for the swing clip. */
    private Double clipSpeedCap = 1.8;
    /** Hitstun multiplier applied after the cadence base. */
    private Double hitstunMultiplier = 1.5;
    /** Cap on the extra hitstun ticks. */
    private Integer hitstunMaxBonusTicks = 4;
    private Double postureMultiplier = 1.5;
    /** Posture multiplier against players. */
    private Double pvpPostureMultiplier = 1.5;

    /**
     * Null, NaN or infinite values return the default; anything else is clamped, e.g. 5.0 with
     * range 1..3 gives 3.0. The default itself is not clamped.
     */
    private static double faixa(final Double v, final double min, final double max, final double padrao) {
        return v == null || !Double.isFinite(v) ? padrao : Math.max(min, Math.min(max, v));
    }

    /**
     * Integer variant: only null falls back to the default. Other values are clamped into [min,
     * max].
     */
    private static int faixa(final Integer v, final int min, final int max, final int padrao) {
        return v == null ? padrao : Math.max(min, Math.min(max, v));
    }

    /**
     * A null enabled counts as on, but a null npcEnabled counts as off.
     */
    public boolean enabled() { return this.enabled == null || this.enabled; }
    public boolean npcEnabled() { return this.npcEnabled != null && this.npcEnabled; }

    /**
     * Out-of-range values are clamped, not replaced by the default: 0 becomes 20, 1000 becomes
     * 400.
     */
    public int fillTicks() { return faixa(this.fillTicks, 20, 400, 80); }
    public double fullKiTolerance() { return faixa(this.fullKiTolerance, 0.0D, 0.1D, 0.01D); }
    public double anchorMaxSpeed() { return faixa(this.anchorMaxSpeed, 0.01D, 1.0D, 0.15D); }
    public int strikeLockTicks() { return faixa(this.strikeLockTicks, 0, 40, 10); }
    public int holdTicks() { return faixa(this.holdTicks, 0, 200, 40); }
    public double decayPerSecond() { return faixa(this.decayPerSecond, 0.0D, 1.0D, 0.25D); }
    public int rearmLockoutTicks() { return faixa(this.rearmLockoutTicks, 0, 100, 10); }
    public boolean breakOnEnvironmentalDamage() { return this.breakOnEnvironmentalDamage == null || this.breakOnEnvironmentalDamage; }
    /**
     * Never below 1, even if configured as 0 or negative.
     */
    public int progressPacketTicks() { return faixa(this.progressPacketTicks, 1, 20, 4); }

    public int burstTicks() { return faixa(this.burstTicks, 1, 40, 12); }
    public double burstRadius() { return faixa(this.burstRadius, 0.0D, 8.0D, 3.5D); }
    public double burstPush() { return faixa(this.burstPush, 0.0D, 2.0D, 0.6D); }
    public double burstPushUp() { return faixa(this.burstPushUp, 0.0D, 1.0D, 0.1D); }

    public int durationTicks() { return faixa(this.durationTicks, 20, 1200, 300); }
    public int cooldownTicks() { return faixa(this.cooldownTicks, 0, 6000, 900); }
    /**
     * The floor of 1.0 means the Fury State can never slow strikes down.
     */
    public double attackSpeedMultiplier() { return faixa(this.attackSpeedMultiplier, 1.0D, 3.0D, 1.667D); }
    /**
     * Floor is 1.35, so a lower configured cap still yields 1.35.
     */
    public double clipSpeedCap() { return faixa(this.clipSpeedCap, 1.35D, 2.5D, 1.8D); }
    public double hitstunMultiplier() { return faixa(this.hitstunMultiplier, 1.0D, 3.0D, 1.5D); }
    public int hitstunMaxBonusTicks() { return faixa(this.hitstunMaxBonusTicks, 0, 10, 4); }
    public double postureMultiplier() { return faixa(this.postureMultiplier, 1.0D, 3.0D, 1.5D); }
    public double pvpPostureMultiplier() { return faixa(this.pvpPostureMultiplier, 1.0D, 3.0D, 1.5D); }
}

/*
 * Holds the server's combat tuning as nullable boxed fields that start at their defaults, with
 * nested sections for Champions melee, flight, PvE cleave and ki weapons, plus further sections
 * such as luta, furia and ultimatePvp. Every getter here guards against null: scalar getters
 * substitute a literal default, the per-tier drain getters go through at(), which also rejects
 * tiers outside the array and non-finite entries, and section getters create, store and return a
 * fresh default section. The literal in each getter repeats the field's initializer, so changing a
 * default means changing both places. pvpCritFactor and getKiWeaponConfig compute or look up
 * values rather than pass a field through, and apart from pvpCritFactor's scale no value is
 * range-checked here.
 */
package com.dragonminez.common.config;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Combat settings of the server (combat.json). Sections left out of the file, or written as null,
 * take their defaults; a value of the wrong type takes the default of that value.
 */
public class CombatConfig {
    /** NPC defense: hits at least this many times smaller than the defense are cancelled when enabled. */
    private Boolean cancelDamageEventIfMitigationTooHigh = false;
    private Double cancelDamageMitigationThreshold = 2.0;
    /** Flat absorb is capped at this fraction of the hit (0.5: a 100 hit loses at most 50). */
    private Double flatMitigationMaxAbsorbFraction = 0.5;
    /** k of the defense curve defense/(k+defense) is this share of the stat maximum, never below 12. */
    private Double defenseReductionScale = 0.25;
    /**
     * Read through getBaseDamageReductionCap, which gives 0.75 when the file writes null; the
     * value is passed on as written, so this class does not keep it between 0 and 1.
     */
    private Double baseDamageReductionCap = 0.75;
    private Boolean enableAdaptativeDefenseMitigation = true;
    /** The adaptive factor equals the parity value at the parity ratio and 0 at the zero ratio. */
    private Double adaptativeMitigationParityValue = 0.3;
    /**
     * Both ratios are returned exactly as the file gives them; nothing here checks that the zero
     * ratio lies above the parity ratio.
     */
    private Double adaptativeMitigationParityRatio = 1.0;
    private Double adaptativeMitigationZeroRatio = 4.0;
    private Double adaptativeDefenseMitigationCap = 0.5;
    /**
     * Form drain per form tier (index 0 = tier 0). A negative fixed drain turns the fixed path off,
     * a negative percent drain turns the percent path off.
     */
    private Double[] formDrainFixed = new Double[]{-1.0D, -1.0D, -1.0D, -1.0D, -1.0D, -1.0D, -1.0D, -1.0D, -1.0D, -1.0D};
    /**
     * Ten entries cover tiers 0 to 9. A shorter or longer array from the file is accepted as is,
     * because at() maps any tier past its end to the getter's fallback.
     */
    private Double[] formDrainFixedFloorPercent = new Double[]{0.0D, 0.0D, 0.0D, 0.0D, 0.0D, 0.0D, 0.0D, 0.0D, 0.0D, 0.0D};
    /**
     * A tier with no entry falls back to -1 here, the same value the default array holds for every
     * tier.
     */
    private Double[] formDrainFixedCeilPercent = new Double[]{-1.0D, -1.0D, -1.0D, -1.0D, -1.0D, -1.0D, -1.0D, -1.0D, -1.0D, -1.0D};
    /**
     * All ten default entries are -1, so by the rule above the percent path starts off for every
     * tier until the file sets one.
     */
    private Double[] formDrainPercent = new Double[]{-1.0D, -1.0D, -1.0D, -1.0D, -1.0D, -1.0D, -1.0D, -1.0D, -1.0D, -1.0D};
    /** Share of the drain that full mastery removes. */
    private Double formDrainMasteryCut = 0.5;
    /** Drain factor for androids. */
    private Double formDrainAndroidFactor = 0.5;
    /** Ki cost base of the form drain, used by flight and the super dash. */
    private Integer baselineFormDrain = 40;
    /** Fastest strike interval in ticks. */
    private Integer attackIntervalCap = 6;
    /**
     * These tick, second and millisecond settings are returned as Integer or Boolean wrappers
     * whose getters never give null.
     */
    private Integer blockBreakStunDurationTicks = 40;
    private Integer dashCooldownSeconds = 2;
    private Integer doubleDashCooldownSeconds = 4;
    private Boolean enableParrying = true;
    /**
     * Counted in milliseconds by its name, unlike the tick counts around it; at 20 ticks per
     * second, 150 ms spans three ticks.
     */
    private Integer parryWindowMs = 150;
    private Boolean enablePerfectEvasion = true;
    private Integer perfectEvasionWindowMs = 200;
    private Integer getUpCombatGraceTicks = 20;
    private Integer knockdownDurationSeconds = 5;
    private Double poiseDamageMultiplier = 1.0;
    /** Ticks after the last posture damage before posture regenerates. */
    private Integer poiseRegenCooldown = 60;
    private Double postureBlockingMultiplier = 0.5;
    private Double postureStrikeMultiplier = 1.0;
    private Double postureMeleeMultiplier = 1.0;
    private Double postureKiMultiplier = 0.75;
    /** One hit of a multi-hit attack takes at most this share of the maximum posture. */
    private Double postureMultiHitCapPercent = 0.25;
    private Double postureParryCounterMultiplier = 1.5;
    private Double postureParryCounterCapPercent = 0.35;
    private Integer postureShareCapHits = 3;
    /**
     * Players and mobs get separate stun lengths: at 20 ticks per second the defaults are 1.5
     * seconds against players and 2.5 seconds against mobs.
     */
    private Integer pvpPostureBreakStunTicks = 30;
    private Integer pvePostureBreakStunTicks = 50;
    private Integer postureBreakProtectionTicks = 60;
    /**
     * The chain window (200 ticks, ten seconds) and the chain factor and protection below each
     * have their own getter with the same fallback as the initializer.
     */
    private Integer postureBreakChainWindowTicks = 200;
    private Double postureBreakChainStunFactor = 0.5;
    private Integer postureBreakChainProtectionTicks = 100;
    /** Share of the maximum stamina lost when posture breaks. */
    private Double staminaLostOnPostureBreak = 0.25;
    /** Share of the critical bonus kept against players: 0.5 turns a x2.0 critical into x1.5. */
    private Double pvpCritScale = 0.5;
    /**
     * These flags are read by getters named like the fields that return primitive booleans, with
     * null taking the initializer's value.
     */
    private Boolean critOnlyWeaponDamage = false;
    private Boolean critResonanceIsWeapon = true;
    private Boolean critKiWeaponIsWeapon = true;
    private Boolean weaponHitNeedsStamina = true;
    private Boolean weaponHitsColossalBodies = true;
    private Boolean relativeFormPowerEnabled = true;
    /**
     * Returned as a primitive double; a null in the file gives 0.5.
     */
    private Double relativeFormPowerExponent = 0.5;
    /**
     * Sections start as default objects; if the file writes one as null, its getter replaces it on
     * first call and keeps the replacement, so later calls see the same object.
     */
    private ChampionsCombatConfig championsCombat = new ChampionsCombatConfig();
    private ChampionsFlightConfig flight = new ChampionsFlightConfig();
    private PveCleaveConfig pveCleave = new PveCleaveConfig();
    /**
     * Starts with four entries: default, blade, scythe and claw. Looked up by getKiWeaponConfig
     * using lower-cased names, so only lower-case keys can match.
     */
    private Map<String, KiWeaponConfig> kiWeapons = defaultKiWeapons();
    private LutaConfig luta = new LutaConfig();
    private LutaDivinaConfig lutaDivina = new LutaDivinaConfig();
    private PvpChaseConfig pvpChase = new PvpChaseConfig();
    private SuperDashV2Config superDashV2 = new SuperDashV2Config();
    private FuriaConfig furia = new FuriaConfig();
    private NpcRhythmConfig npcRhythm = new NpcRhythmConfig();
    private UltimatePvpConfig ultimatePvp = new UltimatePvpConfig();

    /** Fixed form drain for a tier; -1 (off) for a tier the file does not list. */
    public double formDrainFixed(int tier) { return at(this.formDrainFixed, tier, -1.0D); }

    /**
     * A tier outside the array, or with a null or non-finite entry, gets a floor of 0.0.
     */
    public double formDrainFixedFloorPercent(int tier) { return at(this.formDrainFixedFloorPercent, tier, 0.0D); }

    /**
     * Missing tiers get -1 here, like every entry of the default array.
     */
    public double formDrainFixedCeilPercent(int tier) { return at(this.formDrainFixedCeilPercent, tier, -1.0D); }

    /**
     * Missing tiers get -1, the same as the default entries.
     */
    public double formDrainPercent(int tier) { return at(this.formDrainPercent, tier, -1.0D); }

    /** A critical factor against players: 1 + (factor - 1) x pvpCritScale; 1.0 stays 1.0. */
    public double pvpCritFactor(double factor) {
        // A null or non-finite scale falls back to 0.5, and the next line raises a negative scale
        // to 0, which makes every factor 1.0.
        double scale = this.pvpCritScale == null || !Double.isFinite(this.pvpCritScale) ? 0.5D : this.pvpCritScale;
        // With scale 0.5, a factor of 3.0 gives 1 + 2.0 × 0.5 = 2.0, and a factor of 0.8 gives 1 -
        // 0.2 × 0.5 = 0.9, so factors below 1 also move toward 1. The factor itself is not
        // checked, so a NaN factor gives NaN.
        return 1.0D + (factor - 1.0D) * Math.max(0.0D, scale);
    }

    /** The ki weapon of a type (by name, any case); an unknown type gets the "default" entry. */
    public KiWeaponConfig getKiWeaponConfig(String type) {
        // A null map is replaced by a new default map on each call; unlike the section getters,
        // the replacement is not stored.
        Map<String, KiWeaponConfig> weapons = this.kiWeapons == null ? defaultKiWeapons() : this.kiWeapons;
        // The type is trimmed and lower-cased with the root locale, so " Blade " and "BLADE" both
        // find the "blade" entry (4.0 base, 0.6 scaling by default).
        KiWeaponConfig found = type == null ? null : weapons.get(type.trim().toLowerCase(java.util.Locale.ROOT));
        // A null type, or a name with no entry such as "axe", falls to the "default" entry.
        if (found == null) found = weapons.get("default");
        // When the map has no "default" entry either, a new KiWeaponConfig with 3.0 and 0.5 is
        // returned, so the result is never null.
        return found == null ? new KiWeaponConfig() : found;
    }

    /**
     * Shared by the four per-tier drain getters. For example, tier 12 on a ten-entry array and
     * tier -1 both return the fallback, as does an entry written as null, NaN or infinite.
     */
    private static double at(Double[] values, int index, double fallback) {
        if (values == null || index < 0 || index >= values.length || values[index] == null || !Double.isFinite(values[index])) return fallback;
        return values[index];
    }

    /**
     * Builds a new mutable map on each call, keeping insertion order; the instance returned here
     * is the one stored in kiWeapons when the config is created.
     */
    private static Map<String, KiWeaponConfig> defaultKiWeapons() {
        Map<String, KiWeaponConfig> weapons = new LinkedHashMap<>();
        weapons.put("default", new KiWeaponConfig());
        // Only this method uses the two-argument constructor; the "default" entry uses the
        // no-argument one and keeps 3.0 and 0.5.
        weapons.put("blade", new KiWeaponConfig(4.0D, 0.6D));
        weapons.put("scythe", new KiWeaponConfig(5.0D, 0.7D));
        weapons.put("claw", new KiWeaponConfig(2.0D, 0.5D));
        return weapons;
    }

    /** Champions melee, follow-up, grab, flow, burst and super dash tuning. */
    public static class ChampionsCombatConfig {
        private Boolean cinematicSkillsEnabled = true;
        private Boolean npcAbilitiesEnabled = true;
        private Boolean directionalFinishersEnabled = true;
        private Boolean kiPvpTuningEnabled = true;
        /**
         * Read through acceptedInputPulsesPerSecond, which returns 12 when the file writes null;
         * at 20 ticks per second that is a little over one pulse every two ticks.
         */
        private Integer acceptedInputPulsesPerSecond = 12;
        private Integer maximumLatencyCompensationTicks = 4;
        private Integer controlRecoveryTicks = 10;
        private Float recoveryStaminaCost = 10.0F;
        private Float counterPerfectSpeed = 1.25F;
        private Boolean meleeClashEnabled = true;
        private Integer meleeClashFreezeTicks = 6;
        private Integer meleeClashPairCooldownTicks = 40;
        private Boolean staggerEnabled = true;
        private Integer staggerMaxHits = 4;
        private Integer staggerMaxHitTicks = 12;
        private Integer staggerMaxChainTicks = 40;
        private Integer staggerEscapeGraceTicks = 10;
        private Boolean followupEnabled = true;
        private Integer followupWindowTicks = 12;
        private Integer followupStrikeWindowTicks = 8;
        private Integer followupInputBufferTicks = 4;
        private Integer followupPacketGraceTicks = 2;
        private Integer followupMaxLinks = 3;
        private Integer followupRecoveryTicks = 20;
        private Float followupFirstDamageMultiplier = 1.0F;
        private Float followupSecondDamageMultiplier = 0.8F;
        /**
         * With the default follow-up values, the first link does full damage (1.0) and the second
         * does 0.8 of it, costing 1.5 times as much.
         */
        private Float followupSecondCostMultiplier = 1.5F;
        private Float followupRushStaminaCost = 8.0F;
        private Float followupVanishStaminaCost = 12.0F;
        private Float followupVanishEnergyPercent = 0.03F;
        private Float defensiveVanishStaminaCost = 15.0F;
        private Float defensiveVanishEnergyPercent = 0.05F;
        private Boolean parryFollowupEnabled = true;
        private Integer parryFollowupWindowTicks = 10;
        private Integer parryFollowupCooldownTicks = 40;
        private Float parryFollowupStaminaMinimum = 5.0F;
        private Float parryFollowupStaminaPercent = 0.05F;
        private Boolean grabEnabled = true;
        private Integer grabStartupTicks = 6;
        private Integer grabCooldownTicks = 100;
        private Integer grabBreakoutCooldownTicks = 60;
        private Integer grabTargetResistanceTicks = 40;
        private Float grabEnergyCost = 0.0F;
        private Float grabStaminaMinimum = 10.0F;
        private Float grabStaminaCostPercent = 0.1F;
        private Boolean flowEnabled = true;
        private Integer flowCooldownTicks = 200;
        private Integer flowTargetResistanceTicks = 60;
        private Float flowEnergyCost = 0.0F;
        private Float flowEnergyCostPercent = 0.05F;
        private Float flowStaminaCost = 0.0F;
        private Float flowStaminaCostPercent = 0.05F;
        private Boolean combatBurstEnabled = true;
        private Integer combatBurstCooldownTicks = 600;
        private Integer combatBurstRecoveryTicks = 20;
        private Float combatBurstRadius = 4.0F;
        private Float combatBurstEnergyPercent = 0.25F;
        private Float combatBurstStaminaPercent = 0.25F;
        private Boolean superDashEnabled = true;
        private Float superDashStaminaCost = 10.0F;
        private Float superDashStaminaCostPercent = 0.05F;
        private Float superDashHardExtraStaminaPercent = 0.05F;
        private Integer superDashContactCooldownTicks = 60;
        private Integer superDashHardCooldownTicks = 120;
        private Integer superDashWhiffCooldownTicks = 70;
        private Float superDashContactDamageMultiplier = 1.0F;
        private Float superDashHardDamageMultiplier = 1.5F;
        private Float superDashContactKnockback = 1.2F;
        private Float superDashContactLift = 0.3F;
        private Float superDashHardKnockback = 2.0F;
        private Float superDashHardLift = 0.5F;
        private Integer superDashContactAttackerRecoveryTicks = 8;
        private Integer superDashContactTargetRecoveryTicks = 16;

        /**
         * Each accessor in this section follows one rule: return the field, or the literal default
         * when the field is null. The literals must stay in step with the initializers above.
         */
        public boolean cinematicSkillsEnabled() { return this.cinematicSkillsEnabled == null ? true : this.cinematicSkillsEnabled; }

        public boolean npcAbilitiesEnabled() { return this.npcAbilitiesEnabled == null ? true : this.npcAbilitiesEnabled; }

        public boolean directionalFinishersEnabled() { return this.directionalFinishersEnabled == null ? true : this.directionalFinishersEnabled; }

        public boolean kiPvpTuningEnabled() { return this.kiPvpTuningEnabled == null ? true : this.kiPvpTuningEnabled; }

        public int acceptedInputPulsesPerSecond() { return this.acceptedInputPulsesPerSecond == null ? 12 : this.acceptedInputPulsesPerSecond; }

        public int maximumLatencyCompensationTicks() { return this.maximumLatencyCompensationTicks == null ? 4 : this.maximumLatencyCompensationTicks; }

        public int controlRecoveryTicks() { return this.controlRecoveryTicks == null ? 10 : this.controlRecoveryTicks; }

        public float recoveryStaminaCost() { return this.recoveryStaminaCost == null ? 10.0F : this.recoveryStaminaCost; }

        public float counterPerfectSpeed() { return this.counterPerfectSpeed == null ? 1.25F : this.counterPerfectSpeed; }

        public boolean meleeClashEnabled() { return this.meleeClashEnabled == null ? true : this.meleeClashEnabled; }

        public int meleeClashFreezeTicks() { return this.meleeClashFreezeTicks == null ? 6 : this.meleeClashFreezeTicks; }

        public int meleeClashPairCooldownTicks() { return this.meleeClashPairCooldownTicks == null ? 40 : this.meleeClashPairCooldownTicks; }

        public boolean staggerEnabled() { return this.staggerEnabled == null ? true : this.staggerEnabled; }

        public int staggerMaxHits() { return this.staggerMaxHits == null ? 4 : this.staggerMaxHits; }

        public int staggerMaxHitTicks() { return this.staggerMaxHitTicks == null ? 12 : this.staggerMaxHitTicks; }

        public int staggerMaxChainTicks() { return this.staggerMaxChainTicks == null ? 40 : this.staggerMaxChainTicks; }

        public int staggerEscapeGraceTicks() { return this.staggerEscapeGraceTicks == null ? 10 : this.staggerEscapeGraceTicks; }

        public boolean followupEnabled() { return this.followupEnabled == null ? true : this.followupEnabled; }

        public int followupWindowTicks() { return this.followupWindowTicks == null ? 12 : this.followupWindowTicks; }

        public int followupStrikeWindowTicks() { return this.followupStrikeWindowTicks == null ? 8 : this.followupStrikeWindowTicks; }

        public int followupInputBufferTicks() { return this.followupInputBufferTicks == null ? 4 : this.followupInputBufferTicks; }

        public int followupPacketGraceTicks() { return this.followupPacketGraceTicks == null ? 2 : this.followupPacketGraceTicks; }

        /**
         * Returns 3 by default; the value is passed on as written, so zero or negative counts
         * reach callers unchanged.
         */
        public int followupMaxLinks() { return this.followupMaxLinks == null ? 3 : this.followupMaxLinks; }

        public int followupRecoveryTicks() { return this.followupRecoveryTicks == null ? 20 : this.followupRecoveryTicks; }

        public float followupFirstDamageMultiplier() { return this.followupFirstDamageMultiplier == null ? 1.0F : this.followupFirstDamageMultiplier; }

        public float followupSecondDamageMultiplier() { return this.followupSecondDamageMultiplier == null ? 0.8F : this.followupSecondDamageMultiplier; }

        public float followupSecondCostMultiplier() { return this.followupSecondCostMultiplier == null ? 1.5F : this.followupSecondCostMultiplier; }

        public float followupRushStaminaCost() { return this.followupRushStaminaCost == null ? 8.0F : this.followupRushStaminaCost; }

        public float followupVanishStaminaCost() { return this.followupVanishStaminaCost == null ? 12.0F : this.followupVanishStaminaCost; }

        public float followupVanishEnergyPercent() { return this.followupVanishEnergyPercent == null ? 0.03F : this.followupVanishEnergyPercent; }

        public float defensiveVanishStaminaCost() { return this.defensiveVanishStaminaCost == null ? 15.0F : this.defensiveVanishStaminaCost; }

        public float defensiveVanishEnergyPercent() { return this.defensiveVanishEnergyPercent == null ? 0.05F : this.defensiveVanishEnergyPercent; }

        public boolean parryFollowupEnabled() { return this.parryFollowupEnabled == null ? true : this.parryFollowupEnabled; }

        public int parryFollowupWindowTicks() { return this.parryFollowupWindowTicks == null ? 10 : this.parryFollowupWindowTicks; }

        public int parryFollowupCooldownTicks() { return this.parryFollowupCooldownTicks == null ? 40 : this.parryFollowupCooldownTicks; }

        public float parryFollowupStaminaMinimum() { return this.parryFollowupStaminaMinimum == null ? 5.0F : this.parryFollowupStaminaMinimum; }

        public float parryFollowupStaminaPercent() { return this.parryFollowupStaminaPercent == null ? 0.05F : this.parryFollowupStaminaPercent; }

        public boolean grabEnabled() { return this.grabEnabled == null ? true : this.grabEnabled; }

        public int grabStartupTicks() { return this.grabStartupTicks == null ? 6 : this.grabStartupTicks; }

        public int grabCooldownTicks() { return this.grabCooldownTicks == null ? 100 : this.grabCooldownTicks; }

        public int grabBreakoutCooldownTicks() { return this.grabBreakoutCooldownTicks == null ? 60 : this.grabBreakoutCooldownTicks; }

        public int grabTargetResistanceTicks() { return this.grabTargetResistanceTicks == null ? 40 : this.grabTargetResistanceTicks; }

        public float grabEnergyCost() { return this.grabEnergyCost == null ? 0.0F : this.grabEnergyCost; }

        public float grabStaminaMinimum() { return this.grabStaminaMinimum == null ? 10.0F : this.grabStaminaMinimum; }

        public float grabStaminaCostPercent() { return this.grabStaminaCostPercent == null ? 0.1F : this.grabStaminaCostPercent; }

        public boolean flowEnabled() { return this.flowEnabled == null ? true : this.flowEnabled; }

        public int flowCooldownTicks() { return this.flowCooldownTicks == null ? 200 : this.flowCooldownTicks; }

        public int flowTargetResistanceTicks() { return this.flowTargetResistanceTicks == null ? 60 : this.flowTargetResistanceTicks; }

        public float flowEnergyCost() { return this.flowEnergyCost == null ? 0.0F : this.flowEnergyCost; }

        public float flowEnergyCostPercent() { return this.flowEnergyCostPercent == null ? 0.05F : this.flowEnergyCostPercent; }

        public float flowStaminaCost() { return this.flowStaminaCost == null ? 0.0F : this.flowStaminaCost; }

        public float flowStaminaCostPercent() { return this.flowStaminaCostPercent == null ? 0.05F : this.flowStaminaCostPercent; }

        public boolean combatBurstEnabled() { return this.combatBurstEnabled == null ? true : this.combatBurstEnabled; }

        /**
         * 600 ticks by default, thirty seconds at 20 ticks per second.
         */
        public int combatBurstCooldownTicks() { return this.combatBurstCooldownTicks == null ? 600 : this.combatBurstCooldownTicks; }

        public int combatBurstRecoveryTicks() { return this.combatBurstRecoveryTicks == null ? 20 : this.combatBurstRecoveryTicks; }

        public float combatBurstRadius() { return this.combatBurstRadius == null ? 4.0F : this.combatBurstRadius; }

        public float combatBurstEnergyPercent() { return this.combatBurstEnergyPercent == null ? 0.25F : this.combatBurstEnergyPercent; }

        public float combatBurstStaminaPercent() { return this.combatBurstStaminaPercent == null ? 0.25F : this.combatBurstStaminaPercent; }

        public boolean superDashEnabled() { return this.superDashEnabled == null ? true : this.superDashEnabled; }

        public float superDashStaminaCost() { return this.superDashStaminaCost == null ? 10.0F : this.superDashStaminaCost; }

        public float superDashStaminaCostPercent() { return this.superDashStaminaCostPercent == null ? 0.05F : this.superDashStaminaCostPercent; }

        public float superDashHardExtraStaminaPercent() { return this.superDashHardExtraStaminaPercent == null ? 0.05F : this.superDashHardExtraStaminaPercent; }

        /**
         * The three cooldowns that follow default to 60, 120 and 70 ticks, three, six and three
         * and a half seconds.
         */
        public int superDashContactCooldownTicks() { return this.superDashContactCooldownTicks == null ? 60 : this.superDashContactCooldownTicks; }

        public int superDashHardCooldownTicks() { return this.superDashHardCooldownTicks == null ? 120 : this.superDashHardCooldownTicks; }

        public int superDashWhiffCooldownTicks() { return this.superDashWhiffCooldownTicks == null ? 70 : this.superDashWhiffCooldownTicks; }

        public float superDashContactDamageMultiplier() { return this.superDashContactDamageMultiplier == null ? 1.0F : this.superDashContactDamageMultiplier; }

        public float superDashHardDamageMultiplier() { return this.superDashHardDamageMultiplier == null ? 1.5F : this.superDashHardDamageMultiplier; }

        public float superDashContactKnockback() { return this.superDashContactKnockback == null ? 1.2F : this.superDashContactKnockback; }

        public float superDashContactLift() { return this.superDashContactLift == null ? 0.3F : this.superDashContactLift; }

        public float superDashHardKnockback() { return this.superDashHardKnockback == null ? 2.0F : this.superDashHardKnockback; }

        public float superDashHardLift() { return this.superDashHardLift == null ? 0.5F : this.superDashHardLift; }

        public int superDashContactAttackerRecoveryTicks() { return this.superDashContactAttackerRecoveryTicks == null ? 8 : this.superDashContactAttackerRecoveryTicks; }

        public int superDashContactTargetRecoveryTicks() { return this.superDashContactTargetRecoveryTicks == null ? 16 : this.superDashContactTargetRecoveryTicks; }
    }

    /** Flight boost, hiper speed, ascension and roll. */
    public static class ChampionsFlightConfig {
        /**
         * Double fields here give primitive double accessors, and Integer or Boolean fields give
         * int or boolean, each with the same null rule as the section above.
         */
        private Boolean boostEnabled = true;
        private Double boostSpeedMultiplier = 1.6;
        private Double supersonicBonus = 0.4;
        private Integer boostIgnitionCooldownTicks = 20;
        private Double boostIgnitionKiCostPct = 0.05;
        private Double boostSustainKiCostPct = 0.01;
        private Boolean hiperEnabled = true;
        private Double hiperSpeedMultiplier = 2.5;
        /**
         * Kept apart from hiperSpeedMultiplier (2.5); this class never checks one against the
         * other.
         */
        private Double hiperSpeedCap = 6.0;
        private Integer hiperCooldownTicks = 200;
        private Double hiperIgnitionKiCostPct = 0.1;
        private Double hiperSustainKiCostPct = 0.02;
        private Integer ascensionCooldownTicks = 40;
        private Double ascensionKiCostPct = 0.05;
        private Integer rollCooldownTicks = 20;
        private Boolean showAuraWhileBoosting = true;

        public boolean boostEnabled() { return this.boostEnabled == null ? true : this.boostEnabled; }

        public double boostSpeedMultiplier() { return this.boostSpeedMultiplier == null ? 1.6 : this.boostSpeedMultiplier; }

        public double supersonicBonus() { return this.supersonicBonus == null ? 0.4 : this.supersonicBonus; }

        public int boostIgnitionCooldownTicks() { return this.boostIgnitionCooldownTicks == null ? 20 : this.boostIgnitionCooldownTicks; }

        public double boostIgnitionKiCostPct() { return this.boostIgnitionKiCostPct == null ? 0.05 : this.boostIgnitionKiCostPct; }

        public double boostSustainKiCostPct() { return this.boostSustainKiCostPct == null ? 0.01 : this.boostSustainKiCostPct; }

        public boolean hiperEnabled() { return this.hiperEnabled == null ? true : this.hiperEnabled; }

        public double hiperSpeedMultiplier() { return this.hiperSpeedMultiplier == null ? 2.5 : this.hiperSpeedMultiplier; }

        public double hiperSpeedCap() { return this.hiperSpeedCap == null ? 6.0 : this.hiperSpeedCap; }

        public int hiperCooldownTicks() { return this.hiperCooldownTicks == null ? 200 : this.hiperCooldownTicks; }

        public double hiperIgnitionKiCostPct() { return this.hiperIgnitionKiCostPct == null ? 0.1 : this.hiperIgnitionKiCostPct; }

        public double hiperSustainKiCostPct() { return this.hiperSustainKiCostPct == null ? 0.02 : this.hiperSustainKiCostPct; }

        public int ascensionCooldownTicks() { return this.ascensionCooldownTicks == null ? 40 : this.ascensionCooldownTicks; }

        public double ascensionKiCostPct() { return this.ascensionKiCostPct == null ? 0.05 : this.ascensionKiCostPct; }

        public int rollCooldownTicks() { return this.rollCooldownTicks == null ? 20 : this.rollCooldownTicks; }

        public boolean showAuraWhileBoosting() { return this.showAuraWhileBoosting == null ? true : this.showAuraWhileBoosting; }
    }

    /** Strikes against mobs also hit the other mobs in an arc around the target. */
    public static class PveCleaveConfig {
        /**
         * hitPlayers is the only flag in this section that defaults to false.
         */
        private Boolean enabled = true;
        private Boolean fistsActive = true;
        private Boolean weaponsActive = true;
        private Boolean hitPlayers = false;
        private Double damageFraction = 0.5;
        private Double heavyDamageFraction = 0.75;
        private Double knockbackFraction = 0.5;
        private Double postureFraction = 0.5;
        private Double fistArcDegrees = 90.0;
        private Double fistHeavyArcDegrees = 150.0;
        private Double fistReachBonus = 0.5;
        private Double weaponArcMarginDegrees = 15.0;
        private Double weaponReachBonus = 0.5;
        /**
         * Two target limits: maxTargets (4) and wideMaxTargets (8), each read through its own
         * accessor with the same default.
         */
        private Integer maxTargets = 4;
        private Integer wideMaxTargets = 8;
        private Integer flinchGraceTicks = 10;

        public boolean enabled() { return this.enabled == null ? true : this.enabled; }

        public boolean fistsActive() { return this.fistsActive == null ? true : this.fistsActive; }

        public boolean weaponsActive() { return this.weaponsActive == null ? true : this.weaponsActive; }

        public boolean hitPlayers() { return this.hitPlayers == null ? false : this.hitPlayers; }

        public double damageFraction() { return this.damageFraction == null ? 0.5 : this.damageFraction; }

        public double heavyDamageFraction() { return this.heavyDamageFraction == null ? 0.75 : this.heavyDamageFraction; }

        public double knockbackFraction() { return this.knockbackFraction == null ? 0.5 : this.knockbackFraction; }

        public double postureFraction() { return this.postureFraction == null ? 0.5 : this.postureFraction; }

        public double fistArcDegrees() { return this.fistArcDegrees == null ? 90.0 : this.fistArcDegrees; }

        public double fistHeavyArcDegrees() { return this.fistHeavyArcDegrees == null ? 150.0 : this.fistHeavyArcDegrees; }

        public double fistReachBonus() { return this.fistReachBonus == null ? 0.5 : this.fistReachBonus; }

        public double weaponArcMarginDegrees() { return this.weaponArcMarginDegrees == null ? 15.0 : this.weaponArcMarginDegrees; }

        public double weaponReachBonus() { return this.weaponReachBonus == null ? 0.5 : this.weaponReachBonus; }

        public int maxTargets() { return this.maxTargets == null ? 4 : this.maxTargets; }

        public int wideMaxTargets() { return this.wideMaxTargets == null ? 8 : this.wideMaxTargets; }

        public int flinchGraceTicks() { return this.flinchGraceTicks == null ? 10 : this.flinchGraceTicks; }
    }

    /** Damage of a ki weapon: base damage plus ki damage times this scaling. */
    public static class KiWeaponConfig {
        /**
         * Nullable so that a file entry giving only one of the two values still works: the getters
         * fill the other with 3.0 or 0.5.
         */
        private Double baseDamage = 3.0;
        private Double kiScalingDamage = 0.5;
        
            /**
             * Keeps the field initializers, 3.0 base and 0.5 scaling; getKiWeaponConfig builds one
             * of these when no entry matches and the map holds no "default".
             */
            public KiWeaponConfig() {
            }
        
            /**
             * Package-private, so only code in this package, here defaultKiWeapons, can build an
             * entry with other values.
             */
            KiWeaponConfig(double baseDamage, double kiScalingDamage) {
                this.baseDamage = baseDamage;
                this.kiScalingDamage = kiScalingDamage;
            }

        /**
         * Returns a boxed Double that is never null, so callers may unbox it directly.
         */
        public Double getBaseDamage() { return this.baseDamage == null ? 3.0 : this.baseDamage; }

        public Double getKiScalingDamage() { return this.kiScalingDamage == null ? 0.5 : this.kiScalingDamage; }
    }

    /**
     * The getters below return wrapper types (Boolean, Double, Integer), but none of them returns
     * null, because a null field gives the literal default.
     */
    public Boolean getCancelDamageEventIfMitigationTooHigh() { return this.cancelDamageEventIfMitigationTooHigh == null ? false : this.cancelDamageEventIfMitigationTooHigh; }

    public Double getCancelDamageMitigationThreshold() { return this.cancelDamageMitigationThreshold == null ? 2.0 : this.cancelDamageMitigationThreshold; }

    public Double getFlatMitigationMaxAbsorbFraction() { return this.flatMitigationMaxAbsorbFraction == null ? 0.5 : this.flatMitigationMaxAbsorbFraction; }

    public Double getDefenseReductionScale() { return this.defenseReductionScale == null ? 0.25 : this.defenseReductionScale; }

    public Double getBaseDamageReductionCap() { return this.baseDamageReductionCap == null ? 0.75 : this.baseDamageReductionCap; }

    public Boolean getEnableAdaptativeDefenseMitigation() { return this.enableAdaptativeDefenseMitigation == null ? true : this.enableAdaptativeDefenseMitigation; }

    public Double getAdaptativeMitigationParityValue() { return this.adaptativeMitigationParityValue == null ? 0.3 : this.adaptativeMitigationParityValue; }

    public Double getAdaptativeMitigationParityRatio() { return this.adaptativeMitigationParityRatio == null ? 1.0 : this.adaptativeMitigationParityRatio; }

    public Double getAdaptativeMitigationZeroRatio() { return this.adaptativeMitigationZeroRatio == null ? 4.0 : this.adaptativeMitigationZeroRatio; }

    public Double getAdaptativeDefenseMitigationCap() { return this.adaptativeDefenseMitigationCap == null ? 0.5 : this.adaptativeDefenseMitigationCap; }

    /**
     * Unlike the wrapper getters above, the drain factors return primitive doubles with 0.5 as the
     * null default.
     */
    public double formDrainMasteryCut() { return this.formDrainMasteryCut == null ? 0.5 : this.formDrainMasteryCut; }

    public double formDrainAndroidFactor() { return this.formDrainAndroidFactor == null ? 0.5 : this.formDrainAndroidFactor; }

    public Integer getBaselineFormDrain() { return this.baselineFormDrain == null ? 40 : this.baselineFormDrain; }

    public Integer getAttackIntervalCap() { return this.attackIntervalCap == null ? 6 : this.attackIntervalCap; }

    public Integer getBlockBreakStunDurationTicks() { return this.blockBreakStunDurationTicks == null ? 40 : this.blockBreakStunDurationTicks; }

    public Integer getDashCooldownSeconds() { return this.dashCooldownSeconds == null ? 2 : this.dashCooldownSeconds; }

    public Integer getDoubleDashCooldownSeconds() { return this.doubleDashCooldownSeconds == null ? 4 : this.doubleDashCooldownSeconds; }

    public Boolean getEnableParrying() { return this.enableParrying == null ? true : this.enableParrying; }

    public Integer getParryWindowMs() { return this.parryWindowMs == null ? 150 : this.parryWindowMs; }

    public Boolean getEnablePerfectEvasion() { return this.enablePerfectEvasion == null ? true : this.enablePerfectEvasion; }

    public Integer getPerfectEvasionWindowMs() { return this.perfectEvasionWindowMs == null ? 200 : this.perfectEvasionWindowMs; }

    public Integer getGetUpCombatGraceTicks() { return this.getUpCombatGraceTicks == null ? 20 : this.getUpCombatGraceTicks; }

    public Integer getKnockdownDurationSeconds() { return this.knockdownDurationSeconds == null ? 5 : this.knockdownDurationSeconds; }

    public Double getPoiseDamageMultiplier() { return this.poiseDamageMultiplier == null ? 1.0 : this.poiseDamageMultiplier; }

    public Integer getPoiseRegenCooldown() { return this.poiseRegenCooldown == null ? 60 : this.poiseRegenCooldown; }

    public Double getPostureBlockingMultiplier() { return this.postureBlockingMultiplier == null ? 0.5 : this.postureBlockingMultiplier; }

    public Double getPostureStrikeMultiplier() { return this.postureStrikeMultiplier == null ? 1.0 : this.postureStrikeMultiplier; }

    public Double getPostureMeleeMultiplier() { return this.postureMeleeMultiplier == null ? 1.0 : this.postureMeleeMultiplier; }

    public Double getPostureKiMultiplier() { return this.postureKiMultiplier == null ? 0.75 : this.postureKiMultiplier; }

    public Double getPostureMultiHitCapPercent() { return this.postureMultiHitCapPercent == null ? 0.25 : this.postureMultiHitCapPercent; }

    public Double getPostureParryCounterMultiplier() { return this.postureParryCounterMultiplier == null ? 1.5 : this.postureParryCounterMultiplier; }

    public Double getPostureParryCounterCapPercent() { return this.postureParryCounterCapPercent == null ? 0.35 : this.postureParryCounterCapPercent; }

    public Integer getPostureShareCapHits() { return this.postureShareCapHits == null ? 3 : this.postureShareCapHits; }

    public Integer getPvpPostureBreakStunTicks() { return this.pvpPostureBreakStunTicks == null ? 30 : this.pvpPostureBreakStunTicks; }

    public Integer getPvePostureBreakStunTicks() { return this.pvePostureBreakStunTicks == null ? 50 : this.pvePostureBreakStunTicks; }

    public Integer getPostureBreakProtectionTicks() { return this.postureBreakProtectionTicks == null ? 60 : this.postureBreakProtectionTicks; }

    public Integer getPostureBreakChainWindowTicks() { return this.postureBreakChainWindowTicks == null ? 200 : this.postureBreakChainWindowTicks; }

    public Double getPostureBreakChainStunFactor() { return this.postureBreakChainStunFactor == null ? 0.5 : this.postureBreakChainStunFactor; }

    public Integer getPostureBreakChainProtectionTicks() { return this.postureBreakChainProtectionTicks == null ? 100 : this.postureBreakChainProtectionTicks; }

    /**
     * The crit and weapon-hit getters from here on return primitives, each defaulting to its
     * field's initializer when the file writes null.
     */
    public double staminaLostOnPostureBreak() { return this.staminaLostOnPostureBreak == null ? 0.25 : this.staminaLostOnPostureBreak; }

    public boolean critOnlyWeaponDamage() { return this.critOnlyWeaponDamage == null ? false : this.critOnlyWeaponDamage; }

    public boolean critResonanceIsWeapon() { return this.critResonanceIsWeapon == null ? true : this.critResonanceIsWeapon; }

    public boolean critKiWeaponIsWeapon() { return this.critKiWeaponIsWeapon == null ? true : this.critKiWeaponIsWeapon; }

    public boolean weaponHitNeedsStamina() { return this.weaponHitNeedsStamina == null ? true : this.weaponHitNeedsStamina; }

    public boolean weaponHitsColossalBodies() { return this.weaponHitsColossalBodies == null ? true : this.weaponHitsColossalBodies; }

    public boolean relativeFormPowerEnabled() { return this.relativeFormPowerEnabled == null ? true : this.relativeFormPowerEnabled; }

    public double relativeFormPowerExponent() { return this.relativeFormPowerExponent == null ? 0.5 : this.relativeFormPowerExponent; }

    /**
     * Each section getter from here on writes a default section into the field on first use, so
     * after it runs the field is never null and the config is changed in place.
     */
    public ChampionsCombatConfig getChampionsCombat() {
        if (this.championsCombat == null) this.championsCombat = new ChampionsCombatConfig();
        return this.championsCombat;
    }

    public ChampionsFlightConfig getFlight() {
        if (this.flight == null) this.flight = new ChampionsFlightConfig();
        return this.flight;
    }

    public PveCleaveConfig getPveCleave() {
        if (this.pveCleave == null) this.pveCleave = new PveCleaveConfig();
        return this.pveCleave;
    }

    /**
     * Same lazy rule as the other section getters: null becomes a default LutaConfig, stored and
     * returned.
     */
    public LutaConfig getLuta() {
        if (this.luta == null) this.luta = new LutaConfig();
        return this.luta;
    }

    public LutaDivinaConfig getLutaDivina() {
        if (this.lutaDivina == null) this.lutaDivina = new LutaDivinaConfig();
        return this.lutaDivina;
    }

    public PvpChaseConfig getPvpChase() {
        if (this.pvpChase == null) this.pvpChase = new PvpChaseConfig();
        return this.pvpChase;
    }

    /**
     * A null superDashV2 section is replaced by a default SuperDashV2Config and stored, as for the
     * other sections.
     */
    public SuperDashV2Config getSuperDashV2() {
        if (this.superDashV2 == null) this.superDashV2 = new SuperDashV2Config();
        return this.superDashV2;
    }

    public FuriaConfig getFuria() {
        if (this.furia == null) this.furia = new FuriaConfig();
        return this.furia;
    }

    public NpcRhythmConfig getNpcRhythm() {
        if (this.npcRhythm == null) this.npcRhythm = new NpcRhythmConfig();
        return this.npcRhythm;
    }

    /**
     * The last section follows the same rule: a null ultimatePvp becomes a stored default
     * UltimatePvpConfig.
     */
    public UltimatePvpConfig getUltimatePvp() {
        if (this.ultimatePvp == null) this.ultimatePvp = new UltimatePvpConfig();
        return this.ultimatePvp;
    }
}

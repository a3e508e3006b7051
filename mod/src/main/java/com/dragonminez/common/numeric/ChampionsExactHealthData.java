/*
 * Holds one entity's health as exact decimals, together with six optional non-negative stat
 * overrides, a mode name and a revision counter. Values pass through positive, clamp or
 * normalizedNullable, so maximum stays positive and current stays between zero and maximum. Local
 * changes call bump to advance the revision. applySnapshot accepts only a strictly higher
 * revision, so a stale copy cannot overwrite newer state. State enters through bootstrap, load,
 * applyEditorState or applySnapshot. It leaves through save as a tag, or through
 * cachedCarrierProjection as a float scaled to a carrier's own maximum, and reconcileCarrier maps
 * a carrier value back.
 */
package com.dragonminez.common.numeric;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Locale;

import net.minecraft.nbt.CompoundTag;

public final class ChampionsExactHealthData {
    /**
     * Written under the Schema key by save; load does not read it back.
     */
    public static final int SCHEMA = 2;
    public static final String ROOT_KEY = "DragonMineZExactHealth";

    /**
     * Defaults of zero current and a maximum of one hold only until bootstrap, load,
     * applyEditorState or applySnapshot supplies real values.
     */
    private BigDecimal current = BigDecimal.ZERO;
    private BigDecimal maximum = BigDecimal.ONE;
    /**
     * Advanced by bump and capped at Long.MAX_VALUE; applySnapshot compares against it and then
     * adopts the incoming value.
     */
    private long revision;
    /**
     * Kept as an enum constant name; normalizeMode turns unknown or mis-cased text into a valid
     * name.
     */
    private String mode = ExactNumericPolicy.Mode.LEGACY.name();
    /**
     * Null means no override; a non-null value has already been raised to at least zero by
     * normalizedNullable.
     */
    private BigDecimal meleeDamageOverride;
    private BigDecimal rangedDamageOverride;
    private BigDecimal kiDamageOverride;
    private BigDecimal defenseOverride;
    private BigDecimal regenerationOverride;
    private BigDecimal battlePowerOverride;
    /**
     * Once true, bootstrap does nothing, so fallback values cannot overwrite loaded or edited
     * health.
     */
    private boolean initialized;
    /**
     * True only after load reads a non-empty tag; bootstrap resets it to false.
     */
    private transient boolean loadedFromNbt;
    private transient ExactCarrierProjection carrierProjection;

    /**
     * The projection object is created on first use and then reused across calls.
     */
    public float cachedCarrierProjection(float carrierMaximum) {
        if (this.carrierProjection == null) this.carrierProjection = new ExactCarrierProjection();
        return this.carrierProjection.project(this.current, this.maximum, carrierMaximum);
    }

    public BigDecimal current() {
        return this.current;
    }

    public BigDecimal maximum() {
        return this.maximum;
    }

    public long revision() {
        return this.revision;
    }

    public String mode() {
        return this.mode;
    }

    public boolean initialized() {
        return this.initialized;
    }

    public boolean loadedFromNbt() {
        return this.loadedFromNbt;
    }

    public BigDecimal meleeDamageOverride() {
        return this.meleeDamageOverride;
    }

    public BigDecimal rangedDamageOverride() {
        return this.rangedDamageOverride;
    }

    public BigDecimal kiDamageOverride() {
        return this.kiDamageOverride;
    }

    public BigDecimal defenseOverride() {
        return this.defenseOverride;
    }

    public BigDecimal regenerationOverride() {
        return this.regenerationOverride;
    }

    public BigDecimal battlePowerOverride() {
        return this.battlePowerOverride;
    }

    /**
     * A null current means full health, so bootstrap(null, 0, null) yields maximum 1, current 1
     * and mode LEGACY; load clears initialized first so it can reach this path.
     */
    public void bootstrap(BigDecimal fallbackCurrent, BigDecimal fallbackMaximum, ExactNumericPolicy.Mode fallbackMode) {
        if (this.initialized) return;
        final BigDecimal max = positive(fallbackMaximum, BigDecimal.ONE);
        final BigDecimal value = clamp(fallbackCurrent == null ? max : fallbackCurrent, max);
        this.maximum = max;
        this.current = value;
        this.mode = (fallbackMode == null ? ExactNumericPolicy.Mode.LEGACY : fallbackMode).name();
        this.initialized = true;
        this.loadedFromNbt = false;
        bump();
    }

    /**
     * Null counts as LEGACY, and setting the mode it already has does not advance the revision.
     */
    public void setMode(ExactNumericPolicy.Mode value) {
        final String next = (value == null ? ExactNumericPolicy.Mode.LEGACY : value).name();
        if (next.equals(this.mode)) return;
        this.mode = next;
        bump();
    }

    public void setCurrent(BigDecimal value) {
        final BigDecimal next = clamp(value, this.maximum);
        // compareTo ignores scale, so 5 and 5.00 count as equal and cause no revision bump.
        if (next.compareTo(this.current) == 0) return;
        this.current = next;
        bump();
    }

    // Raising the maximum adds the same amount to current health; lowering it only clamps.
    public void setMaximumPreservingDelta(BigDecimal value) {
        final BigDecimal next = positive(value, BigDecimal.ONE);
        if (next.compareTo(this.maximum) == 0) return;
        // With maximum 100 and current 60, raising to 150 gives a delta of 50 and a current of
        // 110; lowering to 50 gives a current of min(60, 50) = 50.
        final BigDecimal delta = next.subtract(this.maximum);
        this.maximum = next;
        final BigDecimal preserved = delta.signum() >= 0 ? this.current.add(delta).min(next) : this.current.min(next);
        this.current = clamp(preserved, next);
        bump();
    }

    public void heal(BigDecimal amount) {
        // Null, zero and negative amounts are ignored, so heal can never lower health.
        if (amount == null || amount.signum() <= 0) return;
        setCurrent(this.current.add(amount));
    }

    public BigDecimal damage(BigDecimal amount) {
        if (amount == null || amount.signum() <= 0) return BigDecimal.ZERO;
        final BigDecimal before = this.current;
        setCurrent(this.current.subtract(amount));
        // Returns what was actually removed: with current 30, damage(50) leaves 0 and returns 30,
        // not 50.
        return before.subtract(this.current);
    }

    public void setMeleeDamageOverride(BigDecimal value) {
        // Negative input becomes zero and null clears the override; the revision bumps on every
        // call, even when the value is unchanged.
        this.meleeDamageOverride = normalizedNullable(value);
        bump();
    }

    public void setRangedDamageOverride(BigDecimal value) {
        this.rangedDamageOverride = normalizedNullable(value);
        bump();
    }

    public void setKiDamageOverride(BigDecimal value) {
        this.kiDamageOverride = normalizedNullable(value);
        bump();
    }

    public void setDefenseOverride(BigDecimal value) {
        this.defenseOverride = normalizedNullable(value);
        bump();
    }

    public void setRegenerationOverride(BigDecimal value) {
        this.regenerationOverride = normalizedNullable(value);
        bump();
    }

    public void setBattlePowerOverride(BigDecimal value) {
        this.battlePowerOverride = normalizedNullable(value);
        bump();
    }

    public void clearOverrides() {
        // Returns without a bump when nothing is set, so repeated clears do not churn the
        // revision.
        if (this.meleeDamageOverride == null && this.rangedDamageOverride == null && this.kiDamageOverride == null
                && this.defenseOverride == null && this.regenerationOverride == null && this.battlePowerOverride == null)
            return;
        this.regenerationOverride = null;
        this.defenseOverride = null;
        this.kiDamageOverride = null;
        this.rangedDamageOverride = null;
        this.meleeDamageOverride = null;
        this.battlePowerOverride = null;
        bump();
    }

    public void applyEditorState(BigDecimal nextCurrent, BigDecimal nextMaximum, BigDecimal melee, BigDecimal ranged,
                                 BigDecimal ki, BigDecimal defense, BigDecimal regeneration, BigDecimal battlePower) {
        // Replaces health and all six overrides in one step with a single bump; a null override
        // clears it, mode is left alone, and initialized is set so a later bootstrap is skipped.
        final BigDecimal max = positive(nextMaximum, BigDecimal.ONE);
        final BigDecimal health = clamp(nextCurrent, max);
        this.maximum = max;
        this.current = health;
        this.meleeDamageOverride = normalizedNullable(melee);
        this.rangedDamageOverride = normalizedNullable(ranged);
        this.kiDamageOverride = normalizedNullable(ki);
        this.defenseOverride = normalizedNullable(defense);
        this.regenerationOverride = normalizedNullable(regeneration);
        this.battlePowerOverride = normalizedNullable(battlePower);
        this.initialized = true;
        bump();
    }

    // Maps the carrier's float health fraction back onto the exact maximum.
    public void reconcileCarrier(float carrierCurrent, float carrierMaximum) {
        // Non-finite carrier values, a non-positive carrier maximum or a non-positive exact
        // maximum leave current untouched, which also rules out division by zero.
        if (!Float.isFinite(carrierCurrent) || !Float.isFinite(carrierMaximum) || carrierMaximum <= 0.0F
                || this.maximum.signum() <= 0) return;
        final int scale = ExactNumericPolicy.maxFractionalDigits();
        // The carrier current is clamped into [0, carrierMaximum], so the fraction is in [0, 1];
        // carrier 10 of 20 gives 0.5, and an exact maximum of 1000 yields 500 before
        // normalization.
        final BigDecimal fraction = BigDecimal.valueOf(Math.max(0.0F, Math.min(carrierMaximum, carrierCurrent)))
                .divide(BigDecimal.valueOf(carrierMaximum), scale, RoundingMode.HALF_EVEN);
        setCurrent(ExactNumericPolicy.normalizeComputedDecimal(this.maximum.multiply(fraction)));
    }

    // Snapshots that are not newer than the local revision, or that fail to parse, are ignored.
    public void applySnapshot(long incomingRevision, String incomingCurrent, String incomingMaximum, String incomingMode) {
        // An equal revision is rejected too, so replaying the same snapshot changes nothing.
        if (incomingRevision <= this.revision) return;
        // Every parse runs before any field is assigned, so a string that fails to parse leaves
        // all state as it was.
        try {
            // A non-positive incoming maximum keeps the present maximum rather than falling back
            // to one.
            final BigDecimal nextMax = positive(ExactNumericPolicy.parseDecimal(incomingMaximum), this.maximum);
            final BigDecimal nextCurrent = clamp(ExactNumericPolicy.parseDecimal(incomingCurrent), nextMax);
            this.maximum = nextMax;
            this.current = nextCurrent;
            this.mode = normalizeMode(incomingMode);
            // Takes the sender's revision instead of calling bump, so both sides end with the same
            // number.
            this.revision = incomingRevision;
            this.initialized = true;
        } catch (IllegalArgumentException ignored) {
        }
    }

    /**
     * Decimals go through canonical, so 1.50E+3 is written as "1500"; null overrides are left out
     * entirely.
     */
    public CompoundTag save() {
        final CompoundTag tag = new CompoundTag();
        tag.m_128405_("Schema", SCHEMA);
        tag.m_128359_("Current", canonical(this.current));
        tag.m_128359_("Maximum", canonical(this.maximum));
        tag.m_128356_("Revision", this.revision);
        tag.m_128359_("Mode", this.mode);
        tag.m_128379_("Initialized", this.initialized);
        putNullable(tag, "MeleeDamage", this.meleeDamageOverride);
        putNullable(tag, "RangedDamage", this.rangedDamageOverride);
        putNullable(tag, "KiDamage", this.kiDamageOverride);
        putNullable(tag, "Defense", this.defenseOverride);
        putNullable(tag, "Regeneration", this.regenerationOverride);
        putNullable(tag, "BattlePower", this.battlePowerOverride);
        return tag;
    }

    public void load(CompoundTag tag, BigDecimal fallbackCurrent, BigDecimal fallbackMaximum, ExactNumericPolicy.Mode fallbackMode) {
        // A null or empty tag falls back to bootstrap with initialized cleared, so the fallbacks
        // are applied.
        if (tag == null || tag.m_128456_()) {
            this.initialized = false;
            this.loadedFromNbt = false;
            bootstrap(fallbackCurrent, fallbackMaximum, fallbackMode);
            return;
        }
        this.loadedFromNbt = true;
        final BigDecimal fallbackMax = positive(fallbackMaximum, BigDecimal.ONE);
        final BigDecimal loadedMax = readDecimal(tag, "Maximum", fallbackMax);
        // A missing or unreadable current uses fallbackCurrent, or the loaded maximum (full
        // health) when that is null too.
        final BigDecimal loadedCurrent = readDecimal(tag, "Current", fallbackCurrent == null ? loadedMax : fallbackCurrent);
        this.maximum = positive(loadedMax, fallbackMax);
        this.current = clamp(loadedCurrent, this.maximum);
        // A negative stored revision is raised to zero.
        this.revision = Math.max(0L, tag.m_128454_("Revision"));
        final String loadedMode = tag.m_128461_("Mode");
        this.mode = loadedMode == null || loadedMode.isBlank() ? fallbackMode == null ? ExactNumericPolicy.Mode.LEGACY.name() : fallbackMode.name() : normalizeMode(loadedMode);
        // Counts as initialized if the flag was saved or if either health value is present.
        this.initialized = tag.m_128471_("Initialized") || tag.m_128441_("Current") || tag.m_128441_("Maximum");
        this.meleeDamageOverride = readNullable(tag, "MeleeDamage");
        this.rangedDamageOverride = readNullable(tag, "RangedDamage");
        this.kiDamageOverride = readNullable(tag, "KiDamage");
        this.defenseOverride = readNullable(tag, "Defense");
        this.regenerationOverride = readNullable(tag, "Regeneration");
        this.battlePowerOverride = readNullable(tag, "BattlePower");
    }

    /**
     * Returns the fallback when the key check fails or the text does not parse.
     */
    private static BigDecimal readDecimal(CompoundTag tag, String key, BigDecimal fallback) {
        if (!tag.m_128425_(key, 8)) return fallback;
        try {
            return ExactNumericPolicy.parseDecimal(tag.m_128461_(key));
        } catch (IllegalArgumentException ignored) {
            return fallback;
        }
    }

    private static BigDecimal readNullable(CompoundTag tag, String key) {
        final BigDecimal value = readDecimal(tag, key, null);
        return value == null ? null : normalizedNullable(value);
    }

    private static void putNullable(CompoundTag tag, String key, BigDecimal value) {
        if (value != null) tag.m_128359_(key, canonical(value));
    }

    private static BigDecimal normalizedNullable(BigDecimal value) {
        if (value == null) return null;
        // Negatives become zero and trailing zeros are dropped, so 2.50 is stored as 2.5 and -3 as
        // 0.
        return ExactNumericPolicy.normalizeComputedDecimal(value.max(BigDecimal.ZERO)).stripTrailingZeros();
    }

    private static BigDecimal positive(BigDecimal value, BigDecimal fallback) {
        // Null, zero and negative values all return the fallback unchanged.
        if (value == null || value.signum() <= 0) return fallback;
        return ExactNumericPolicy.normalizeComputedDecimal(value).stripTrailingZeros();
    }

    private static BigDecimal clamp(BigDecimal value, BigDecimal max) {
        // Null becomes zero; with max 100, an input of 150 gives 100 and -3 gives 0.
        final BigDecimal safe = value == null ? BigDecimal.ZERO : value.max(BigDecimal.ZERO).min(max);
        // The cap is applied again after normalization, so the result never exceeds max whatever
        // normalization returns.
        return ExactNumericPolicy.normalizeComputedDecimal(safe).min(max).stripTrailingZeros();
    }

    private static String canonical(BigDecimal value) {
        return (value == null ? BigDecimal.ZERO : value).stripTrailingZeros().toPlainString();
    }

    private static String normalizeMode(String value) {
        try {
            // Matching ignores case and surrounding spaces, so " super " maps to SUPER if that
            // constant exists; unknown names fall back to LEGACY.
            return ExactNumericPolicy.Mode.valueOf(value.trim().toUpperCase(Locale.ROOT)).name();
        } catch (IllegalArgumentException ignored) {
            return ExactNumericPolicy.Mode.LEGACY.name();
        }
    }

    private void bump() {
        // Saturates instead of wrapping to a negative number, which would make any incoming
        // snapshot look newer.
        if (this.revision < Long.MAX_VALUE) this.revision++;
    }

}

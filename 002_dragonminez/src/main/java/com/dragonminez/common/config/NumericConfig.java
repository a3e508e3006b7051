/*
 * Holds the exact-numeric settings as nullable fields and exposes getters that clamp each value to
 * a fixed range, or return the built-in default when the field is null. apply() reads every value
 * through those getters, turns the mode string into an ExactNumericPolicy.Mode and passes all five
 * values to ExactNumericPolicy.configure, so the policy only receives clamped values.
 */
package com.dragonminez.common.config;

import com.dragonminez.common.numeric.ExactNumericPolicy;

import java.util.Locale;

/**
 * Settings for the exact numeric policy. The getters clamp each value and fall back to the
 * default when it is unset.
 */
public class NumericConfig {

    public static final String CURRENT_VERSION = "2.1.3";

    private String configVersion;
    private Integer maxIntegerDigits = 2048;
    private Integer decimalScale = 6;
    private Integer guardDigits = 16;
    private Float carrierMaxHealth = 1024.0F;
    private String mode = "LEGACY";

    public String getConfigVersion() { return this.configVersion; }
    public void setConfigVersion(String v) { this.configVersion = v; }
    /**
     * Clamps to 1..4096, so 5000 becomes 4096, 0 becomes 1 and null becomes 2048.
     */
    public Integer getMaxIntegerDigits() { return Math.max(1, Math.min(4096, this.maxIntegerDigits == null ? 2048 : this.maxIntegerDigits)); }
    public Integer getDecimalScale() { return Math.max(0, Math.min(32, this.decimalScale == null ? 6 : this.decimalScale)); }
    public Integer getGuardDigits() { return Math.max(0, Math.min(128, this.guardDigits == null ? 16 : this.guardDigits)); }
    public Float getCarrierMaxHealth() {
        // NaN, either infinity, zero and negative values all fall back to 1024.
        if (this.carrierMaxHealth == null || !Float.isFinite(this.carrierMaxHealth) || this.carrierMaxHealth <= 0.0F) {
            return 1024.0F;
        }
        return Math.min(Float.MAX_VALUE, this.carrierMaxHealth);
    }

    public String getMode() {
        if (this.mode == null) return "LEGACY";
        // Locale.ROOT keeps upper-casing independent of the JVM's default locale, so " shadow "
        // becomes "SHADOW" everywhere and any other text maps to "LEGACY".
        final String normalized = this.mode.trim().toUpperCase(Locale.ROOT);
        return switch (normalized) {
            case "EXACT", "SHADOW" -> normalized;
            default -> "LEGACY";
        };
    }

    /** Applies the loaded values to the exact numeric policy. */
    public void apply() {
        ExactNumericPolicy.Mode numericMode;
        try {
            // getMode only returns one of three names; the catch drops to LEGACY if the enum has
            // no constant matching that name.
            numericMode = ExactNumericPolicy.Mode.valueOf(this.getMode());
        } catch (IllegalArgumentException ex) {
            numericMode = ExactNumericPolicy.Mode.LEGACY;
        }
        ExactNumericPolicy.configure(
            this.getMaxIntegerDigits(),
            this.getDecimalScale(),
            this.getGuardDigits(),
            this.getCarrierMaxHealth(),
            numericMode);
    }
}

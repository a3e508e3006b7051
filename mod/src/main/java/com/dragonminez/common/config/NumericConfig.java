/*
 * Reads the numeric precision settings, clamping each one or falling back to a default. apply
 * passes the resolved values to ExactNumericPolicy in one configure call, then sets the
 * stat-totals switch. An unrecognised mode always ends up as LEGACY.
 */
package com.dragonminez.common.config;

import com.dragonminez.common.numeric.ExactNumericPolicy;

import java.util.Locale;

/**
 * Ajustes numericos que apply() entrega a ExactNumericPolicy; cada getter acota
 * su valor y un modo desconocido cae en LEGACY.
 */
public class NumericConfig {
    public static final String CURRENT_VERSION = "2.1.3";

    /**
     * Has no default and no clamping; the getter returns whatever was stored, null included.
     */
    private String configVersion;
    private Integer maxIntegerDigits = 2048;
    private Integer decimalScale = 6;
    private Integer guardDigits = 16;
    private Float carrierMaxHealth = 1024.0F;
    private String mode = "LEGACY";
    private Boolean exactStatTotals = true;

    public String getConfigVersion() { return configVersion; }
    public void setConfigVersion(String configVersion) { this.configVersion = configVersion; }

    public Integer getMaxIntegerDigits() {
        return Math.max(1, Math.min(4096, maxIntegerDigits == null ? 2048 : maxIntegerDigits));
    }

    public Integer getDecimalScale() {
        return Math.max(0, Math.min(32, decimalScale == null ? 6 : decimalScale));
    }

    public Integer getGuardDigits() {
        return Math.max(0, Math.min(128, guardDigits == null ? 16 : guardDigits));
    }

    /**
     * Null, NaN, infinite, zero and negative values all give 1024.0.
     */
    public Float getCarrierMaxHealth() {
        if (carrierMaxHealth == null || !Float.isFinite(carrierMaxHealth) || carrierMaxHealth <= 0.0f) {
            return 1024.0f;
        }
        return Math.min(Float.MAX_VALUE, carrierMaxHealth);
    }

    /**
     * Trimmed and upper-cased with Locale.ROOT, so " exact " gives EXACT and an unknown name such
     * as "fast" gives LEGACY.
     */
    public String getMode() {
        if (mode == null) return "LEGACY";
        return switch (mode.trim().toUpperCase(Locale.ROOT)) {
            case "SHADOW" -> "SHADOW";
            case "EXACT" -> "EXACT";
            default -> "LEGACY";
        };
    }

    public boolean getExactStatTotals() { return exactStatTotals == null || exactStatTotals; }

    public void apply() {
        ExactNumericPolicy.Mode resolvedMode;
        try {
            // valueOf throws IllegalArgumentException when Mode has no constant with that name,
            // and the catch turns that into LEGACY.
            resolvedMode = ExactNumericPolicy.Mode.valueOf(getMode());
        } catch (IllegalArgumentException ignored) {
            resolvedMode = ExactNumericPolicy.Mode.LEGACY;
        }
        // The arguments come from the getters, so the policy receives clamped values and never a
        // null.
        ExactNumericPolicy.configure(getMaxIntegerDigits(), getDecimalScale(), getGuardDigits(),
                getCarrierMaxHealth(), resolvedMode);
        ExactNumericPolicy.configureExactStatTotals(getExactStatTotals());
    }
}

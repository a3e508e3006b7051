/*
 * Turns exact BigInteger and BigDecimal values into bounded display strings and render ratios for
 * the client. Formatting delegates to ExactNumberFormatter and catches IllegalArgumentException
 * and ArithmeticException, returning the localized unavailable text so callers get a string
 * instead of those exceptions. The width-aware methods (fit, fitWithSuffix, valueWithMaximum) try
 * shorter renderings one after another, measuring each with the Font against a pixel budget, and
 * fall back to unavailable when nothing fits. Tooltips switch from canonical plain text to
 * scientific notation above a length limit. The ratio helpers compare exact magnitudes before
 * producing float or double values.
 */
package com.dragonminez.client.util;

import com.dragonminez.champions.client.ChampionsLanguageManager;
import com.dragonminez.common.numeric.ChampionsExactHealthData;
import com.dragonminez.common.numeric.ChampionsExactHealthService;
import com.dragonminez.common.numeric.ExactDecimalWireCodec;
import com.dragonminez.common.numeric.ExactNumberFormatter;
import com.dragonminez.common.numeric.ExactNumericPolicy;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.RoundingMode;

import net.minecraft.client.gui.Font;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.LivingEntity;

/** Client-safe bounded renderers for exact Champions value objects. */
public final class ChampionsExactDisplay {
    /**
     * Plain text longer than this many characters, as counted by
     * ExactNumericPolicy.plainTextLength, makes tooltip switch to the scientific form.
     */
    private static final int MAX_TOOLTIP_CHARS = 128;
    /**
     * Significant digits requested from the scientific formatter for long tooltips.
     */
    private static final int TOOLTIP_SCIENTIFIC_DIGITS = 8;

    private ChampionsExactDisplay() {
    }

    /**
     * Null input and formatter failures both produce the unavailable text.
     */
    public static String compact(BigInteger value) {
        if (value == null) return unavailable();
        try {
            return ExactNumberFormatter.compact(value);
        } catch (IllegalArgumentException | ArithmeticException ignored) {
            return unavailable();
        }
    }

    public static String compact(BigDecimal value) {
        try {
            return ExactNumberFormatter.compact(value);
        } catch (IllegalArgumentException | ArithmeticException ignored) {
            return unavailable();
        }
    }

    /**
     * Widens the integer to BigDecimal so integer values go through the same measured fitting
     * loop.
     */
    public static String fit(BigInteger value, Font font, int availableWidth) {
        return value == null ? unavailable() : fit(new BigDecimal(value), font, availableWidth);
    }

    public static String fit(BigDecimal value, Font font, int availableWidth) {
        if (value == null) return unavailable();
        try {
            // Starts as the 2-digit compact form, which is returned unchanged when there is no
            // font or no positive width to measure against.
            String fallback = ExactNumberFormatter.compact(value, 2);
            if (font == null || availableWidth <= 0) return fallback;

            // Prefer more significant digits only when they fit measured text.
            for (int digits = 4; digits >= 1; digits--) {
                String candidate = ExactNumberFormatter.compact(value, digits);
                if (font.m_92895_(candidate) <= availableWidth) return candidate;
                // Each rejected candidate becomes the fallback, so after the loop it holds the
                // 1-digit form, the shortest one tried.
                fallback = candidate;
            }
            if (font.m_92895_(fallback) <= availableWidth) return fallback;
        } catch (IllegalArgumentException | ArithmeticException ignored) {
            return unavailable();
        }
        // Reached when even the 1-digit form is wider than availableWidth. For example, with width
        // 24, a 4-digit form measuring 30 and a 3-digit form measuring 22, the 3-digit form is
        // returned before this point.
        return unavailable();
    }

    /** Fits only the numeric part; units remain visible when measured giants exceed the panel. */
    public static String fitWithSuffix(BigDecimal value, String suffix, Font font, int availableWidth) {
        // A null suffix is treated as empty, so nothing is appended.
        String safeSuffix = suffix == null ? "" : suffix;
        // Without measurement, the suffix is appended to the 2-digit compact form or to the
        // unavailable text.
        if (font == null || availableWidth <= 0) return fit(value, font, availableWidth) + safeSuffix;

        // The suffix width is reserved first: a width of 60 with a 12-wide suffix leaves 48 for
        // the number.
        int valueWidth = availableWidth - font.m_92895_(safeSuffix);
        // If the suffix alone fills the panel, the whole result becomes unavailable rather than
        // showing cut-off units.
        if (valueWidth <= 0) return unavailable();
        String fitted = fit(value, font, valueWidth);
        String result = fitted + safeSuffix;
        // Rechecks the joined string, because fit can return the unavailable text, whose width was
        // never compared with valueWidth.
        return font.m_92895_(result) <= availableWidth ? result : unavailable();
    }

    /**
     * Passes the digit count straight to the formatter and turns its failures into the unavailable
     * text.
     */
    public static String compact(BigDecimal value, int significantDigits) {
        try {
            return ExactNumberFormatter.compact(value, significantDigits);
        } catch (IllegalArgumentException | ArithmeticException ignored) {
            return unavailable();
        }
    }

    public static String compact(BigDecimal value, int significantDigits, RoundingMode roundingMode) {
        try {
            return ExactNumberFormatter.compact(value, significantDigits, roundingMode);
        } catch (IllegalArgumentException | ArithmeticException ignored) {
            return unavailable();
        }
    }

    public static String tooltip(BigDecimal value) {
        // Uses the language code currently selected in ChampionsLanguageManager.
        return tooltip(value, ChampionsLanguageManager.selectedCode());
    }

    public static String tooltip(BigDecimal value, String language) {
        if (value == null) return unavailable();
        try {
            // An IllegalArgumentException or ArithmeticException from this validation or from any
            // formatting call below produces the unavailable text.
            ExactDecimalWireCodec.requireDisplayDecimal(value);
            long plainLength = ExactNumericPolicy.plainTextLength(value);
            String compact = ExactNumberFormatter.compact(value);
            String scaleName = ExactNumberFormatter.scaleName(value, language);
            // Values up to 128 plain characters show the full canonical text, joined with the
            // compact form and the scale name when the language has one.
            if (plainLength <= MAX_TOOLTIP_CHARS) {
                String canonical = ExactNumberFormatter.canonical(value);
                // An empty scale name means there is no named scale, so only the canonical text is
                // shown.
                if (scaleName.isEmpty()) return canonical;
                return Component.m_237110_(
                        "gui.dragonminez.numeric.tooltip",
                        canonical,
                        compact,
                        scaleName
                ).getString();
            }

            // Counts digits by subtracting one character for a minus sign and one for a decimal
            // point. A decimal point is only counted when stripping trailing zeros leaves a
            // positive scale, so a plain length of 9 for a negative value with two fractional
            // digits gives 7.
            long digits = plainLength
                    - (value.signum() < 0 ? 1L : 0L)
                    - (value.stripTrailingZeros().scale() > 0 ? 1L : 0L);
            String scientific = ExactNumberFormatter.scientific(value, TOOLTIP_SCIENTIFIC_DIGITS);
            // Without a scale name, only the scientific form and the digit count are shown.
            if (scaleName.isEmpty()) {
                return Component.m_237110_(
                        "gui.dragonminez.numeric.scientific",
                        scientific,
                        digits
                ).getString();
            }
            return Component.m_237110_(
                    "gui.dragonminez.numeric.tooltip_scientific",
                    compact,
                    scaleName,
                    scientific,
                    digits
            ).getString();
        } catch (IllegalArgumentException | ArithmeticException ignored) {
            return unavailable();
        }
    }

    /**
     * Widens to BigDecimal and reuses the decimal tooltip with the selected language.
     */
    public static String tooltip(BigInteger value) {
        if (value == null) return unavailable();
        try {
            return tooltip(new BigDecimal(value));
        } catch (IllegalArgumentException | ArithmeticException ignored) {
            return unavailable();
        }
    }

    public static String tooltip(BigInteger value, String language) {
        if (value == null) return unavailable();
        try {
            return tooltip(new BigDecimal(value), language);
        } catch (IllegalArgumentException | ArithmeticException ignored) {
            return unavailable();
        }
    }

    /** Converts exact values to a round-to-nearest renderer primitive only after comparing their magnitudes. */
    public static float ratio(BigDecimal current, BigDecimal maximum) {
        if (current == null || maximum == null || maximum.signum() <= 0) return 0.0f;
        // Negative current values are clamped to zero before the division, which uses 24 decimal
        // places.
        BigDecimal result = current.max(BigDecimal.ZERO).divide(maximum, 24, RoundingMode.HALF_EVEN);
        if (result.signum() <= 0) return 0.0f;
        // Overfull values are pinned to 1.0f, so current 150 against maximum 100 gives 1.0f rather
        // than 1.5f.
        if (result.compareTo(BigDecimal.ONE) >= 0) return 1.0f;
        return result.floatValue();
    }

    /**
     * Converts exact numeric pairs to bounded render units while preserving ordering from either direction.
     */
    public static double visualRatio(BigDecimal value, BigDecimal reference, double cap) {
        if (value == null || reference == null || reference.signum() <= 0
                || value.signum() <= 0) {
            return 0.0D;
        }
        // A cap that is non-finite, zero or negative falls back to 1.0.
        double safeCap = Double.isFinite(cap) && cap > 0.0D ? cap : 1.0D;
        long valueOrder = ExactNumericPolicy.decimalOrder(value);
        long referenceOrder = ExactNumericPolicy.decimalOrder(reference);
        // When the decimal orders differ by more than 18, the result is decided without dividing:
        // a much larger value saturates to the cap, and a much smaller one gives 0.
        if (valueOrder - referenceOrder > 18L) return safeCap;
        if (referenceOrder - valueOrder > 18L) return 0.0D;
        BigDecimal quotient = value.divide(reference, 24, RoundingMode.HALF_EVEN);
        // For example, value 30 with reference 10 and cap 2 gives a quotient of 3, which is at
        // least the cap, so 2 is returned.
        if (quotient.compareTo(BigDecimal.valueOf(safeCap)) >= 0) return safeCap;
        double result = quotient.doubleValue();
        // A conversion that is not finite is treated as saturation and returns the cap.
        return Double.isFinite(result) ? Math.max(0.0D, result) : safeCap;
    }

    public static boolean exact(LivingEntity entity) {
        if (entity == null) return false;
        ChampionsExactHealthData data = ChampionsExactHealthService.data(entity);
        // Per-entity data that says EXACT (in any letter case) wins. Otherwise the global policy
        // must be EXACT and the service must manage the entity.
        if (data != null && "EXACT".equalsIgnoreCase(data.mode())) return true;
        return ExactNumericPolicy.mode() == ExactNumericPolicy.Mode.EXACT
                && ChampionsExactHealthService.isManaged(entity);
    }

    /** Formats a current/maximum pair within measured bounds, including percentages where current <= maximum. */
    public static String valueWithMaximum(
            BigDecimal current,
            BigDecimal maximum,
            boolean percentage,
            Font font,
            int width
    ) {
        if (current == null || maximum == null) return unavailable();
        if (percentage) {
            // Current is clamped into [0, maximum], scaled by 100 and truncated: 2 of 3 gives
            // 66.66… and is shown as 66%.
            BigDecimal percent = ratioDecimal(current, maximum)
                    .multiply(BigDecimal.valueOf(100L))
                    .setScale(0, RoundingMode.DOWN);
            String result = percent.toPlainString() + "%";
            if (font == null || width <= 0 || font.m_92895_(result) <= width) return result;
            // When the percentage is too wide, the number is fitted into the width left after the
            // percent sign, with a minimum of 1.
            String fitted = fit(percent, font, Math.max(1, width - font.m_92895_("%")));
            String combined = fitted + "%";
            return font.m_92895_(combined) <= width ? combined : unavailable();
        }

        // Without measurement, both sides are shown in compact form.
        if (font == null || width <= 0) return compact(current) + "/" + compact(maximum);
        int separatorWidth = Math.max(1, font.m_92895_("/"));
        // The content width leaves out the separator and is at least 2, so each side can get at
        // least 1.
        int contentWidth = Math.max(2, width - separatorWidth);
        // The first attempt gives current half the content width and maximum whatever the fitted
        // left side leaves. For example, width 100 and separator 6 give content 94; left gets 47,
        // and if it measures 30, right gets 64.
        String left = fit(current, font, Math.max(1, contentWidth / 2));
        String right = fit(maximum, font, Math.max(1, contentWidth - font.m_92895_(left)));
        String result = left + "/" + right;
        if (font.m_92895_(result) <= width) return result;

        // The second attempt reverses the priority: maximum gets half first and current gets the
        // rest.
        right = fit(maximum, font, Math.max(1, contentWidth / 2));
        left = fit(current, font, Math.max(1, contentWidth - font.m_92895_(right)));
        result = left + "/" + right;
        return font.m_92895_(result) <= width ? result : unavailable();
    }

    /**
     * Clamping current into [0, maximum] keeps percentages between 0 and 100. A maximum that is
     * zero or negative gives zero.
     */
    private static BigDecimal ratioDecimal(BigDecimal current, BigDecimal maximum) {
        if (current == null || maximum == null || maximum.signum() <= 0) return BigDecimal.ZERO;
        return current.max(BigDecimal.ZERO)
                .min(maximum)
                .divide(maximum, 24, RoundingMode.HALF_EVEN);
    }

    /**
     * Public access to the same localized text that every failure path here returns.
     */
    public static String unavailableText() {
        return unavailable();
    }

    private static String unavailable() {
        // Resolved from the translation key on each call, so the text follows the active language.
        return Component.m_237115_("gui.dragonminez.numeric.unavailable").getString();
    }
}

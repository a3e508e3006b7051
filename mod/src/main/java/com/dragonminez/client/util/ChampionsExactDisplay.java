/*
 * Turns exact BigInteger and BigDecimal values into client text and bar fractions. Compact forms
 * come from ExactNumberFormatter; width-fitted forms are measured with the given Font; tooltips
 * switch to scientific notation once the plain text passes a length limit; and ratios feed HUD
 * bars. Every formatting path catches IllegalArgumentException and ArithmeticException and falls
 * back to the translated unavailable text. The class keeps no state: valueWithMaximum and
 * fitWithSuffix build on fit, and exact decides per entity whether the exact paths apply.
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

public final class ChampionsExactDisplay {
    /**
     * Plain-text length limit for a tooltip: at or below it the readable value is shown in full,
     * above it the tooltip switches to the scientific form.
     */
    private static final int MAX_TOOLTIP_CHARS = 128;
    /**
     * Significant digits passed to the scientific formatter for tooltips that are too long.
     */
    private static final int TOOLTIP_SCIENTIFIC_DIGITS = 8;

    private ChampionsExactDisplay() {
    }

    public static String compact(BigInteger value) {
        if (value == null) return unavailable();
        try { return ExactNumberFormatter.compact(value); }
        catch (IllegalArgumentException | ArithmeticException ignored) { return unavailable(); }
    }

    public static String compact(BigDecimal value) {
        try { return ExactNumberFormatter.compact(value); }
        catch (IllegalArgumentException | ArithmeticException ignored) { return unavailable(); }
    }

    /** Forma compacta com o maior numero de digitos que cabe na largura dada. */
    public static String fit(BigInteger value, Font font, int maxWidth) {
        // The integer becomes a BigDecimal of scale 0, so both overloads share one fitting loop.
        return value == null ? unavailable() : fit(new BigDecimal(value), font, maxWidth);
    }

    public static String fit(BigDecimal value, Font font, int maxWidth) {
        if (value == null) return unavailable();
        try {
            // Two significant digits is the result when there is no font, or no positive width, to
            // measure against.
            String best = ExactNumberFormatter.compact(value, 2);
            if (font == null || maxWidth <= 0) return best;
            // Tries 4, 3, 2, then 1 digits and returns the first candidate that fits, so the most
            // precise fitting form wins; for example, if the 4-digit form is too wide but the
            // 3-digit one fits, the 3-digit one is returned.
            for (int digits = 4; digits >= 1; digits--) {
                String candidate = ExactNumberFormatter.compact(value, digits);
                if (font.m_92895_(candidate) <= maxWidth) return candidate;
                best = candidate;
            }
            // Reached only when no candidate fit in the loop, so this ends in the unavailable
            // text.
            return font.m_92895_(best) <= maxWidth ? best : unavailable();
        } catch (IllegalArgumentException | ArithmeticException ignored) {
            return unavailable();
        }
    }

    /** Valor e sufixo disputam a mesma largura. */
    public static String fitWithSuffix(BigDecimal value, String suffix, Font font, int maxWidth) {
        // A null suffix counts as empty.
        String safeSuffix = suffix == null ? "" : suffix;
        if (font == null || maxWidth <= 0) return fit(value, font, maxWidth) + safeSuffix;
        // The suffix is measured first and the value gets the rest; with maxWidth 50 and a
        // 12-pixel suffix, the value is fitted to 38.
        int valueWidth = maxWidth - font.m_92895_(safeSuffix);
        if (valueWidth <= 0) return unavailable();
        String result = fit(value, font, valueWidth) + safeSuffix;
        // The joined text is measured once more, and anything wider than maxWidth gives
        // unavailable.
        return font.m_92895_(result) <= maxWidth ? result : unavailable();
    }

    public static String compact(BigDecimal value, int significantDigits) {
        try { return ExactNumberFormatter.compact(value, significantDigits); }
        catch (IllegalArgumentException | ArithmeticException ignored) { return unavailable(); }
    }

    public static String compact(BigDecimal value, int significantDigits, RoundingMode roundingMode) {
        try { return ExactNumberFormatter.compact(value, significantDigits, roundingMode); }
        catch (IllegalArgumentException | ArithmeticException ignored) { return unavailable(); }
    }

    public static String tooltip(BigDecimal value) {
        return tooltip(value, ChampionsLanguageManager.selectedCode());
    }

    /**
     * Forma de leitura direta de um {@link BigDecimal}: valores com {@code |v| >= 1000} viram
     * inteiro (scale 0), valores menores ficam com no maximo 2 casas, sem zeros a direita.
     */
    static BigDecimal readable(BigDecimal value) {
        // Worked cases: 1234.567 gets scale 0 and becomes 1235; 12.3456 becomes 12.35; 12.3
        // already has scale 1 and is returned as is; 1.5000 rounds to 1.50 and is stripped to 1.5.
        int scale = value.abs().compareTo(BigDecimal.valueOf(1000)) >= 0 ? 0 : 2;
        if (value.scale() <= scale) return value;
        BigDecimal rounded = value.setScale(scale, RoundingMode.HALF_UP);
        return scale == 0 ? rounded : rounded.stripTrailingZeros();
    }

    public static String tooltip(BigDecimal value, String languageCode) {
        if (value == null) return unavailable();
        try {
            // An IllegalArgumentException or ArithmeticException from this check ends in the
            // unavailable text through the catch below.
            ExactDecimalWireCodec.requireDisplayDecimal(value);
            long digits = ExactNumericPolicy.plainTextLength(value);
            String compact = ExactNumberFormatter.compact(value);
            String scale = ExactNumberFormatter.scaleName(value, languageCode);
            if (digits <= MAX_TOOLTIP_CHARS) {
                String exact = ExactNumberFormatter.canonical(readable(value));
                // With no scale name the tooltip is only the exact value; otherwise a translated
                // template joins the exact value, the compact form and the scale name.
                if (scale.isEmpty()) return exact;
                return Component.m_237110_("gui.dragonminez.numeric.tooltip",
                        exact, compact, scale).getString();
            }
            // Texto longo demais: mostra forma cientifica e conta os digitos sem sinal e ponto.
            long effectiveDigits = digits
                    - (value.signum() < 0 ? 1 : 0)
                    - (value.stripTrailingZeros().scale() > 0 ? 1 : 0);
            // The digit count above subtracts the minus sign and the decimal point, so a plain
            // text such as -123.45, seven characters long, would count as 5 digits.
            String scientific = ExactNumberFormatter.scientific(value, TOOLTIP_SCIENTIFIC_DIGITS);
            if (scale.isEmpty()) {
                return Component.m_237110_("gui.dragonminez.numeric.scientific",
                        scientific, effectiveDigits).getString();
            }
            return Component.m_237110_("gui.dragonminez.numeric.tooltip_scientific",
                    compact, scale, scientific, effectiveDigits).getString();
        } catch (IllegalArgumentException | ArithmeticException ignored) {
            return unavailable();
        }
    }

    /**
     * Uses the selected language through tooltip(BigDecimal).
     */
    public static String tooltip(BigInteger value) {
        if (value == null) return unavailable();
        try { return tooltip(new BigDecimal(value)); }
        catch (IllegalArgumentException | ArithmeticException ignored) { return unavailable(); }
    }

    public static String tooltip(BigInteger value, String languageCode) {
        if (value == null) return unavailable();
        try { return tooltip(new BigDecimal(value), languageCode); }
        catch (IllegalArgumentException | ArithmeticException ignored) { return unavailable(); }
    }

    /**
     * A negative current counts as zero, and a result at or above 1 is capped at 1: current 150
     * over maximum 100 gives 1F, and 25 over 100 gives 0.25F.
     */
    public static float ratio(BigDecimal current, BigDecimal maximum) {
        if (current == null || maximum == null || maximum.signum() <= 0) return 0F;
        BigDecimal exact = current.max(BigDecimal.ZERO).divide(maximum, 24, RoundingMode.HALF_EVEN);
        if (exact.signum() <= 0) return 0F;
        if (exact.compareTo(BigDecimal.ONE) >= 0) return 1F;
        return exact.floatValue();
    }

    /**
     * Razao visual limitada a {@code visualMaximum}. Nao substitui {@link #ratio}.
     */
    public static double visualRatio(BigDecimal value, BigDecimal maximum, double visualMaximum) {
        if (value == null || maximum == null || maximum.signum() <= 0 || value.signum() <= 0) return 0D;
        // A non-finite or non-positive visualMaximum falls back to a cap of 1.
        double cap = Double.isFinite(visualMaximum) && visualMaximum > 0D ? visualMaximum : 1D;
        // Ordens decimais muito distantes resolvem o resultado antes da divisao.
        long valueOrder = ExactNumericPolicy.decimalOrder(value);
        long maxOrder = ExactNumericPolicy.decimalOrder(maximum);
        // If the value is more than 18 decimal orders above the maximum, the result is the cap
        // without dividing; for example, order 25 against order 3 gives a difference of 22.
        if (valueOrder - maxOrder > 18L) {
            return cap;
        }
        if (maxOrder - valueOrder > 18L) {
            return 0D;
        }
        BigDecimal ratio = value.divide(maximum, 24, RoundingMode.HALF_EVEN);
        // Compared against the cap while still exact, before converting to double.
        if (ratio.compareTo(BigDecimal.valueOf(cap)) >= 0) return cap;
        double result = ratio.doubleValue();
        // A non-finite double falls back to the cap.
        return Double.isFinite(result) ? Math.max(0D, result) : cap;
    }

    /** Se a vida da entidade e tratada no modo exato. */
    public static boolean exact(LivingEntity entity) {
        if (entity == null) return false;
        ChampionsExactHealthData snapshot = ChampionsExactHealthService.data(entity);
        // A snapshot marked EXACT wins whatever the global mode is; otherwise both the global
        // EXACT mode and a managed entity are required.
        if (snapshot != null && "EXACT".equalsIgnoreCase(snapshot.mode())) return true;
        return ExactNumericPolicy.mode() == ExactNumericPolicy.Mode.EXACT
                && ChampionsExactHealthService.isManaged(entity);
    }

    /**
     * Texto para HUD: {@code current/maximum} ou porcentagem, ajustado a largura dada.
     */
    public static String valueWithMaximum(BigDecimal current, BigDecimal maximum, boolean percentage,
                                          Font font, int maxWidth) {
        if (current == null || maximum == null) return unavailable();
        if (percentage) {
            // ratioDecimal keeps current within 0 and maximum, so the percentage is 0 to 100, and
            // it is truncated DOWN, so 99.9% shows as 99%.
            BigDecimal value = ratioDecimal(current, maximum).multiply(BigDecimal.valueOf(100)).setScale(0, RoundingMode.DOWN);
            String decimal = value.toPlainString();
            String result = decimal + "%";
            if (font == null || maxWidth <= 0 || font.m_92895_(result) <= maxWidth) return result;
            String suffix = "%";
            // When the full percentage is too wide, the number is refitted to the width left after
            // the percent sign, with a minimum of 1.
            String integer = fit(value, font, Math.max(1, maxWidth - font.m_92895_(suffix)));
            String fitted = integer + suffix;
            return font.m_92895_(fitted) <= maxWidth ? fitted : unavailable();
        }
        // Without a font or a positive width, both sides use the plain compact form.
        if (font == null || maxWidth <= 0) return compact(current) + "/" + compact(maximum);
        int separatorWidth = Math.max(1, font.m_92895_("/"));
        int available = Math.max(2, maxWidth - separatorWidth);
        // The first pass gives current half of the width left after the separator, and maximum
        // gets what current did not use. For example, maxWidth 61 with a 5-pixel slash leaves 56,
        // so left is fitted to 28; if it measures 20, right gets 36.
        String left = fit(current, font, Math.max(1, available / 2));
        String right = fit(maximum, font, Math.max(1, available - font.m_92895_(left)));
        String result = left + "/" + right;
        if (font.m_92895_(result) <= maxWidth) return result;
        // The second pass reverses the priority, fitting maximum to half of the width first.
        right = fit(maximum, font, Math.max(1, available / 2));
        left = fit(current, font, Math.max(1, available - font.m_92895_(right)));
        result = left + "/" + right;
        return font.m_92895_(result) <= maxWidth ? result : unavailable();
    }

    private static BigDecimal ratioDecimal(BigDecimal current, BigDecimal maximum) {
        // A maximum of zero or less gives zero, so the percentage shows 0%.
        if (current == null || maximum == null || maximum.signum() <= 0) return BigDecimal.ZERO;
        return current.max(BigDecimal.ZERO).min(maximum).divide(maximum, 24, RoundingMode.HALF_EVEN);
    }

    public static String unavailableText() {
        return unavailable();
    }

    private static String unavailable() {
        // The translation is looked up on every call.
        return Component.m_237115_("gui.dragonminez.numeric.unavailable").getString();
    }
}

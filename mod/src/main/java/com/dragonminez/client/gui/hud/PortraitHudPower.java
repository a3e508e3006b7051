/*
 * Turns a power value into short HUD text. Magnitudes under 1000 are truncated to whole numbers.
 * Larger ones are divided by the largest power of 1000 not above them, shown truncated to one
 * decimal, and given that group's suffix. Values past group 11 go to the shared compact formatter,
 * and the double overload rejects non-finite input before converting.
 */
package com.dragonminez.client.gui.hud;

import com.dragonminez.common.numeric.ExactNumberFormatter;
import com.dragonminez.common.numeric.ExactNumberScale;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * Compact portrait power text: values below 1000 as whole numbers, thousand groups
 * 1..{@link #MAX_GROUP} with one decimal and a scale suffix, anything else through the
 * shared exact formatter.
 */
public final class PortraitHudPower {
    private PortraitHudPower() {}

    private static final BigDecimal THOUSAND = BigDecimal.valueOf(1_000L);
    static final int MAX_GROUP = 11;

    public static String format(BigDecimal number) {
        if (number == null) return null;
        try {
            BigDecimal magnitude = number.abs();
            String sign = number.signum() < 0 ? "-" : "";
            if (magnitude.compareTo(THOUSAND) < 0) {
                return sign + magnitude.setScale(0, RoundingMode.DOWN).toPlainString();
            }
            // precision minus scale minus 1 is the power of ten of the leading digit. For example,
            // 12345.6 gives 6 - 1 - 1 = 4, which is group 1, and shows as 12.3 plus group 1's
            // suffix.
            long group = ((long) magnitude.precision() - magnitude.scale() - 1L) / 3L;
            if (group < 1L || group > MAX_GROUP) {
                return ExactNumberFormatter.compact(number);
            }
            BigDecimal display = magnitude.movePointLeft((int) group * 3);
            return sign + display.setScale(1, RoundingMode.DOWN).toPlainString() + ExactNumberScale.suffixForGroup(group);
        } catch (RuntimeException ignored) {
            return null;
        }
    }

    public static String format(double number) {
        if (!Double.isFinite(number)) return null;
        return format(BigDecimal.valueOf(number));
    }
}

/*
 * Stores exact integers and decimals in NBT compound tags as strings, so values beyond long or
 * double range survive, and reads them back under the limits set by ExactNumericPolicy. Readers
 * also accept numeric tags. They return the fallback, or zero if the fallback is null, when the
 * key is missing or any parse or limit check fails, so one bad entry does not abort loading.
 */
package com.dragonminez.common.numeric;

import com.dragonminez.common.util.PerfR2;

import java.math.BigDecimal;
import java.math.BigInteger;

import net.minecraft.nbt.CompoundTag;

public final class ExactNumericCodec {

    private static final boolean CODEC_ONCE = PerfR2.on("exactCodecOnce");

    private ExactNumericCodec() {
    }

    public static void putInteger(CompoundTag tag, String key, BigInteger value) {
        if (CODEC_ONCE) {
            // With the flag on, the digit limit is checked against the same string that is stored,
            // so the value is converted to text only once.
            tag.m_128359_(key, integerText(value));
            return;
        }
        tag.m_128359_(key, ExactNumericPolicy.requireInteger(value).toString());
    }

    static String integerText(BigInteger value) {
        if (value == null) {
            return BigInteger.ZERO.toString();
        }
        String text = value.toString();
        // The minus sign is not a digit: -123 has text length 4 and 3 digits.
        int digits = value.signum() < 0 ? text.length() - 1 : text.length();
        int maxDigits = ExactNumericPolicy.maxIntegerDigits();
        if (digits > maxDigits) {
            throw new IllegalArgumentException("Exact integer exceeds the configured "
                    + maxDigits + " digit limit");
        }
        return text;
    }

    public static BigInteger getInteger(CompoundTag tag, String key, BigInteger fallback) {
        if (tag == null || key == null || !tag.m_128441_(key)) {
            return fallback == null ? BigInteger.ZERO : fallback;
        }
        try {
            // Type id 8 is the NBT string tag; any other stored type is read as a number and then
            // checked against the limits.
            return tag.m_128435_(key) == 8
                    ? ExactNumericPolicy.parseInteger(tag.m_128461_(key))
                    : ExactNumericPolicy.requireInteger(BigInteger.valueOf(tag.m_128454_(key)));
        } catch (RuntimeException ignored) {
            return fallback == null ? BigInteger.ZERO : fallback;
        }
    }

    public static void putDecimal(CompoundTag tag, String key, BigDecimal value) {
        // The value is rounded to the fractional limit and written in plain notation without
        // trailing zeros: 1.500 becomes "1.5" and 1E+3 becomes "1000". Values over the limits
        // throw here instead of being saved.
        tag.m_128359_(key, ExactNumericPolicy.normalizeComputedDecimal(value)
                .stripTrailingZeros().toPlainString());
    }

    public static BigDecimal getDecimal(CompoundTag tag, String key, BigDecimal fallback) {
        if (tag == null || key == null || !tag.m_128441_(key)) {
            return fallback == null ? BigDecimal.ZERO : fallback;
        }
        try {
            return tag.m_128435_(key) == 8
                    ? ExactNumericPolicy.parseDecimal(tag.m_128461_(key))
                    : ExactNumericPolicy.requireDecimal(BigDecimal.valueOf(tag.m_128459_(key)));
        } catch (RuntimeException ignored) {
            return fallback == null ? BigDecimal.ZERO : fallback;
        }
    }
}

package com.dragonminez.common.numeric;

import java.math.BigDecimal;
import java.math.BigInteger;

import net.minecraft.nbt.CompoundTag;

/** Canonical signed-text codec for scalar BigInteger/BigDecimal persistent values. */
public final class ExactNumericCodec {
    private ExactNumericCodec() {
    }

    /**
     * A null value is stored as "0". Values over the integer digit limit throw instead of being
     * written.
     */
    public static void putInteger(CompoundTag tag, String key, BigInteger value) {
        tag.m_128359_(key, ExactNumericPolicy.requireInteger(value).toString());
    }

    /**
     * Missing, unreadable and over-limit entries all yield the fallback, or zero when it is null.
     * So a value saved under a higher digit limit reads back as the fallback.
     */
    public static BigInteger getInteger(CompoundTag tag, String key, BigInteger fallback) {
        if (tag == null || key == null || !tag.m_128441_(key)) {
            return fallback == null ? BigInteger.ZERO : fallback;
        }
        try {
            // 8 is the NBT string tag id; other tag kinds are read as numbers.
            return tag.m_128435_(key) == 8
                    ? ExactNumericPolicy.parseInteger(tag.m_128461_(key))
                    : ExactNumericPolicy.requireInteger(BigInteger.valueOf(tag.m_128454_(key)));
        } catch (RuntimeException ignored) {
            return fallback == null ? BigInteger.ZERO : fallback;
        }
    }

    /**
     * Rounds to maxFractionalDigits first and throws past the digit limits. Plain text avoids
     * exponent notation: 1.500 is stored as "1.5" and 1E+3 as "1000".
     */
    public static void putDecimal(CompoundTag tag, String key, BigDecimal value) {
        // Stripping trailing zeros gives one canonical text per value.
        tag.m_128359_(key, ExactNumericPolicy.normalizeComputedDecimal(value).stripTrailingZeros().toPlainString());
    }

    public static BigDecimal getDecimal(CompoundTag tag, String key, BigDecimal fallback) {
        if (tag == null || key == null || !tag.m_128441_(key)) {
            return fallback == null ? BigDecimal.ZERO : fallback;
        }
        try {
            // 8 is the NBT string tag id; other tag kinds are read as numbers.
            return tag.m_128435_(key) == 8
                    ? ExactNumericPolicy.parseDecimal(tag.m_128461_(key))
                    : ExactNumericPolicy.requireDecimal(BigDecimal.valueOf(tag.m_128459_(key)));
        } catch (RuntimeException ignored) {
            return fallback == null ? BigDecimal.ZERO : fallback;
        }
    }
}

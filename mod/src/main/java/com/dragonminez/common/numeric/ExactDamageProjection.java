package com.dragonminez.common.numeric;

import java.math.BigDecimal;

/** Associates the exact incoming amount with the float value consumed by the native damage pipeline. */
record ExactDamageProjection(BigDecimal amount, float projection) {
    /**
     * Scaling by the float's decimal string makes 0.8F act as exactly 0.8, not its binary
     * expansion. Negative products clamp to zero.
     */
    static ExactDamageProjection resisted(BigDecimal amount, float projection, float multiplier) {
        if (!Float.isFinite(multiplier)) throw new IllegalArgumentException("native resistance");
        BigDecimal resisted = amount.multiply(new BigDecimal(Float.toString(multiplier))).max(BigDecimal.ZERO);
        return new ExactDamageProjection(resisted, projection * multiplier);
    }

    BigDecimal resolve(float observed) {
        // A blocked or non-finite observed amount never keeps the exact BigDecimal.
        if (observed > 0F && observed == projection) return amount;
        if (!Float.isFinite(observed) || observed <= 0F) return BigDecimal.ZERO;
        // A drift of up to four ulps of the larger float still keeps the exact amount. A larger
        // drift uses the observed float's shortest decimal form.
        float tolerance = Math.max(Math.ulp(observed), Math.ulp(projection)) * 4F;
        return Float.isFinite(projection) && Math.abs(observed - projection) <= tolerance
                ? amount : new BigDecimal(Float.toString(observed));
    }
}

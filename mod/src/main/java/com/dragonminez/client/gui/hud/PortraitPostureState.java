/*
 * Turns raw posture amounts into a display state: whether a bar is shown, whether its fill is
 * known, whether it is broken, and a fill fraction clamped to [0, 1]. A null maximum means present
 * but unknown; a zero or negative maximum hides the bar.
 */
package com.dragonminez.client.gui.hud;

import java.math.BigDecimal;
import java.math.MathContext;

public record PortraitPostureState(boolean present, boolean known, boolean broken, float fraction) {

    public static PortraitPostureState resolve(BigDecimal remaining, BigDecimal maximum,
                                               BigDecimal accumulated, boolean broken) {
        if (maximum == null) return new PortraitPostureState(true, false, false, 0f);
        if (maximum.signum() <= 0) return new PortraitPostureState(false, false, false, 0f);
        // Accumulated is derived from remaining when only remaining is given: maximum 100 with
        // remaining 30 gives 70, so fill is 0.7, while remaining 130 gives -30, which clamps to 0.
        if (accumulated == null && remaining != null) accumulated = maximum.subtract(remaining);
        if (accumulated == null) return new PortraitPostureState(true, false, false, 0f);
        float fill = accumulated.max(BigDecimal.ZERO).min(maximum)
                .divide(maximum, MathContext.DECIMAL64).floatValue();
        // A broken posture always shows a full bar, whatever the amounts.
        return new PortraitPostureState(true, true, broken, broken ? 1f : fill);
    }
}

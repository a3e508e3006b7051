/*
 * Lists the HUD layouts and parses a config string into one, trimming and upper-casing it, with
 * PORTRAIT for null or unknown names.
 */
package com.dragonminez.common.config;

import java.util.Locale;

public enum HudStyle {
    PORTRAIT,
    CHAMPIONS,
    XENOVERSE,
    ALTERNATIVE;

    public static HudStyle fromConfig(String value) {
        if (value == null) {
            return PORTRAIT;
        }
        try {
            return HudStyle.valueOf(value.trim().toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException ignored) {
            return PORTRAIT;
        }
    }
}

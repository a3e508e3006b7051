/*
 * Decides whether a player's active form counts as a real transformation; for android-upgraded
 * players the "androidbase" form counts as base, not as a form.
 */
package com.dragonminez.champions.forms;

import com.dragonminez.common.stats.StatsData;

public final class FormaBaseRaca {

    public static final String BASE_ANDROIDE = "androidbase";

    private FormaBaseRaca() {
    }

    public static boolean base(boolean androidUpgraded, String activeForm) {
        // Trimmed, case-insensitive comparison; a null form is compared as empty.
        return androidUpgraded && BASE_ANDROIDE.equalsIgnoreCase(activeForm == null ? "" : activeForm.trim());
    }

    public static boolean formaReal(boolean androidUpgraded, String activeForm) {
        return activeForm != null && !activeForm.isEmpty() && !base(androidUpgraded, activeForm);
    }

    /**
     * A null data returns false.
     */
    public static boolean formaReal(StatsData data) {
        return data != null && formaReal(data.getStatus().isAndroidUpgraded(),
                data.getCharacter().getActiveForm());
    }
}

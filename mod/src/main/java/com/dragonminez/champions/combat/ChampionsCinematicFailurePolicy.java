/*
 * Decides whether a failed cinematic is refunded: refundable is true only when neither fired nor
 * impacted is set and the reason exactly matches one of the ten listed codes, so a null or
 * unlisted reason is never refunded.
 */
package com.dragonminez.champions.combat;

import java.util.Set;

/** Refunds only technical failures that never released or impacted. */
public final class ChampionsCinematicFailurePolicy {
    private static final Set<String> TECHNICAL = Set.of(
            "exception","session_exception","session_rejected","wave_create_failed",
            "no_safe_anchor","release_obstructed","opening_damage_invalid",
            "opening_cost_failed","coordination_lost","target_displaced");
    private ChampionsCinematicFailurePolicy() {}

    public static boolean refundable(String reason, boolean fired, boolean impacted) {
        return !fired && !impacted && reason != null && TECHNICAL.contains(reason);
    }
}

/*
 * Immutable description of an entity's instance scope: instance id, generation, mode and owned
 * flag. GLOBAL and SHARED use an empty id and a null generation, so isInstance and sameGeneration
 * are false for both.
 */
package com.dragonminez.champions.instance;

import java.util.UUID;

public record ChampionsInstanceMembership(
        String instanceId,
        UUID generation,
        ChampionsInstanceMode mode,
        boolean owned
) {
    public static final ChampionsInstanceMembership GLOBAL =
            new ChampionsInstanceMembership("", null, ChampionsInstanceMode.GLOBAL, false);
    public static final ChampionsInstanceMembership SHARED =
            new ChampionsInstanceMembership("", null, ChampionsInstanceMode.SHARED_VISUAL, false);

    public boolean isInstance() {
        // Only PARTICIPANT or OBSERVER memberships that also carry a generation count as inside an
        // instance.
        return generation != null && (mode == ChampionsInstanceMode.PARTICIPANT
                || mode == ChampionsInstanceMode.OBSERVER);
    }

    public boolean sameGeneration(ChampionsInstanceMembership other) {
        // A null generation never matches, so two GLOBAL memberships are not the same generation.
        return other != null && generation != null && generation.equals(other.generation);
    }
}

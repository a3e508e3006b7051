/*
 * Freezes motion only in controllable cinematics, and never for a defender whose defence has
 * already been consumed.
 */
package com.dragonminez.champions.combat;

public final class ChampionsCinematicMotion {
    private ChampionsCinematicMotion() {}

    public static boolean freezesMotion(boolean controllableCinematic, boolean defender, boolean defenderConsumed) {
        return controllableCinematic && (!defender || !defenderConsumed);
    }
}

/*
 * A charge is expired when its owner is invalid, the clock is before its start, or, once released
 * (released >= 0), the clock is more than RELEASE_WINDOW ticks past release or before it.
 */
package com.dragonminez.champions.fight.heavy;

public final class HeavyChargeLifetime {
    public static final int RELEASE_WINDOW = 12;

    private HeavyChargeLifetime() {
    }

    public static boolean expired(long now, long started, long released, boolean validOwner) {
        return !validOwner || now < started
                || released >= 0L && (now < released || now - released > RELEASE_WINDOW);
    }
}

/*
 * Holds at most one session, with its start tick and duration; event 20 opens it and event 21
 * closes it, both only for variant 3.
 */
package com.dragonminez.champions.fight.pursuit.client;

import com.dragonminez.champions.fight.pursuit.VanishFollowThroughRules;

import java.util.UUID;

public final class VanishFollowThroughState {
    private UUID session; private int start; private int duration;
    public void accept(UUID id, int event, int variant, int ticks, int now) {
        if (variant != 3) return;
        if (event == 21) { if (id.equals(session)) clear(); return; }
        // A repeated start for the current session is ignored, keeping its original start tick.
        if (event != 20 || id.equals(session)) return;
        // Duration is clamped to 0..8, so 12 ticks gives 8 and -5 gives 0.
        session = id; start = now; duration = Math.min(8, Math.max(0, ticks));
    }
    public boolean active(int tick) { return session != null && VanishFollowThroughRules.live(tick - (long) start, duration); }
    public void clear() { session = null; duration = 0; start = 0; }
}

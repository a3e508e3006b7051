/*
 * Decides, without keeping any state, how hitstun reacts to each ki beam contact and each tick.
 * The caller keeps the returned State, passes it back on the next call, and null counts as idle.
 * contact starts or extends a hold, tick checks whether a hold has lapsed, and both release into
 * an immunity period once the grace or the cap is exceeded.
 */
package com.dragonminez.champions.combat;

/**
 * Hitstun cadence for continuous ki beam contact: a capped hold, a short grace for lost contact,
 * then a period of immunity.
 */
public final class ChampionsKiBeamHitstunPolicy {
    public static final int MAX_CONTINUOUS_TICKS = 20;
    public static final int LOST_CONTACT_GRACE_TICKS = 4;
    public static final int IMMUNITY_TICKS = 30;
    public static final int EFFECT_REFRESH_TICKS = 5;

    public enum Event {
        IGNORED,
        IMMUNE,
        STARTED,
        RENEWED,
        CAP_REACHED,
        RELEASED
    }

    /**
     * When idle, lastContactTick is Long.MIN_VALUE, and an immuneUntilTick of 0 means no immunity.
     */
    public record State(boolean active, int activeTicks, long lastContactTick, long immuneUntilTick) {
        public static State idle() {
            return new State(false, 0, Long.MIN_VALUE, 0L);
        }
    }

    public record Decision(State state, Event event) {
    }

    private ChampionsKiBeamHitstunPolicy() {
    }

    public static Decision contact(State previous, long now, boolean damageConfirmed) {
        State state = previous == null ? State.idle() : previous;
        if (state.active()) {
            long gap = now - state.lastContactTick();
            // Example: with 10 ticks active, a last contact at 100 and now at 103, the gap is 3
            // and 13 ≤ 20, so the hold is renewed at 13. At 18 ticks with the same gap, 21 > 20,
            // so the hold is released.
            if (gap <= LOST_CONTACT_GRACE_TICKS && state.activeTicks() + gap <= MAX_CONTINUOUS_TICKS) {
                // A repeated or earlier tick keeps the state unchanged and does not grow the
                // count.
                if (now <= state.lastContactTick()) {
                    return new Decision(state, Event.RENEWED);
                }
                int ticks = (int) Math.min(MAX_CONTINUOUS_TICKS, state.activeTicks() + gap);
                State next = new State(true, ticks, now, 0L);
                return new Decision(next, ticks >= MAX_CONTINUOUS_TICKS ? Event.CAP_REACHED : Event.RENEWED);
            }
            return released(state, now);
        }
        // Immunity is only checked while no hold is active.
        if (now < state.immuneUntilTick()) {
            return new Decision(state, Event.IMMUNE);
        }
        if (!damageConfirmed) {
            return new Decision(state, Event.IGNORED);
        }
        return new Decision(new State(true, 1, now, 0L), Event.STARTED);
    }

    public static Decision tick(State previous, long now) {
        State state = previous == null ? State.idle() : previous;
        if (!state.active()) {
            return new Decision(state, Event.IGNORED);
        }
        long gap = now - state.lastContactTick();
        if (gap <= LOST_CONTACT_GRACE_TICKS && state.activeTicks() + gap <= MAX_CONTINUOUS_TICKS) {
            return new Decision(state, Event.RENEWED);
        }
        return released(state, now);
    }

    private static Decision released(State previous, long now) {
        // A negative now is clamped to 0 before the immunity length is added.
        return new Decision(new State(false, 0, Long.MIN_VALUE, Math.max(0L, now) + IMMUNITY_TICKS), Event.RELEASED);
    }
}

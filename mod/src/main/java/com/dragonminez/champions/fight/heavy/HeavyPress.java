package com.dragonminez.champions.fight.heavy;

/**
 * State machine of one Heavy button press. Pure logic: the caller reads the key and passes
 * whether it is held.
 *
 * <p>A press released before the minimum hold resolves as LIGHT; held past the minimum it starts
 * charging, and releasing while charging resolves as HEAVY. A press that already spent a Light
 * ({@link #lightOnPress()}) only resolves HEAVY if it reached the charge.</p>
 */
public final class HeavyPress {

    /** What the poll fires. */
    public enum Action {
        /** Nothing to fire. */
        NONE,
        /** Released before the threshold: a light attack. */
        LIGHT,
        /** Started the heavy-attack charge this tick. */
        CHARGE,
        /** Released while charging: fires the heavy. */
        HEAVY
    }

    /**
     * SPENT swallows the rest of a held press: press() is ignored, and release returns NONE.
     */
    private enum State {IDLE, PRESSED, CHARGING, SPENT}

    private State state = State.IDLE;
    private int pressedAt = -100;
    /**
     * Set when the threshold passed while charging was not allowed.
     */
    private boolean recoveryDeferred;

    /** This press already produced a Light. */
    private boolean lit;

    /** The Light for this press has been requested but has not started yet. */
    private boolean lightOwed;
    /** Tick on which this press's Light started. */
    private int lightAt = -100;
    /** Windup of this press's Light. */
    private int lightUpswing = 2;

    public void press(int now) {
        // Ignored unless IDLE, so repeated or spent presses never restart the timing.
        if (state == State.IDLE) {
            pressedAt = now;
            recoveryDeferred = false;
            lightOwed = false;
            lit = false;
            state = State.PRESSED;
        }
    }

    /** Marks that this press fires a Light; the Light is owed until {@link #lightStarted}. */
    public void lightOnPress() {
        // A Light can only be attached before charging begins.
        if (state == State.PRESSED) {
            lit = true;
            lightOwed = true;
        }
    }

    /** The Light this press owed has started. */
    public void lightStarted(int now, int upswing) {
        if (!lit || !lightOwed) {
            return;
        }
        lightOwed = false;
        lightAt = now;
        // With a windup below 1 clamped to 1, a Light started at tick 10 with upswing 2 is
        // charge-ready from tick 13.
        lightUpswing = Math.max(1, upswing);
    }

    /** The press fired a Light that has not started yet. */
    public boolean lightOwed() {
        return lit && lightOwed && state != State.IDLE;
    }

    public boolean lit() {
        return lit && state != State.IDLE;
    }

    /** The Light of this press has started and its windup has passed. */
    public boolean litChargeReady(int now) {
        return lit && !lightOwed && now - lightAt >= lightUpswing + 1;
    }

    /**
     * Advances the machine with the key state this tick. LIGHT and HEAVY take effect on release;
     * CHARGE on the transition to charging.
     *
     * @param held    whether the Heavy key is held.
     * @param now     current tick.
     * @param minHold minimum hold time before the Heavy starts charging.
     */
    public Action poll(boolean held, int now, int minHold) {
        return poll(held, now, minHold, true);
    }

    /**
     * Same as {@link #poll(boolean, int, int)} with explicit permission to start charging.
     *
     * @param altaPermitida whether the charge may start now; when {@code false} past the
     *     threshold, the start is deferred and the elapsed time is preserved for later.
     */
    public Action poll(boolean held, int now, int minHold, boolean altaPermitida) {
        if (!held) {
            State estado = state;
            boolean litLocal = lit;
            // Every release returns to IDLE, including from SPENT; recoveryDeferred is cleared
            // only by press() or reset().
            state = State.IDLE;
            lightOwed = false;
            lit = false;
            // A press that already fired a Light never fires a second LIGHT; it gives HEAVY only
            // if it reached the charge.
            if (litLocal) {
                return estado == State.CHARGING ? Action.HEAVY : Action.NONE;
            }
            if (estado == State.PRESSED) {
                return Action.LIGHT;
            }
            return estado == State.CHARGING ? Action.HEAVY : Action.NONE;
        }
        // Pressed at 10 with minHold 5, charging starts at tick 15. CHARGING and SPENT fall
        // through to NONE while held.
        if (state == State.PRESSED && now - pressedAt >= minHold) {
            if (!altaPermitida) {
                // The press stays PRESSED, so releasing during the deferral still yields LIGHT, or
                // NONE if lit.
                recoveryDeferred = true;
                return Action.NONE;
            }
            if (recoveryDeferred) {
                // The key stayed down while charging was not allowed: start as if the
                // threshold had just been reached.
                pressedAt = now - minHold;
            }
            state = State.CHARGING;
            return Action.CHARGE;
        }
        return Action.NONE;
    }

    /**
     * The press is spent and is not rearmed: the key must be released before a new press counts.
     */
    public void cancel() {
        if (state != State.IDLE) {
            // lit survives the cancel, but release from SPENT returns NONE either way.
            state = State.SPENT;
            lightOwed = false;
        }
    }

    /** Clears the press entirely. */
    public void reset() {
        state = State.IDLE;
        recoveryDeferred = false;
        lightOwed = false;
        lit = false;
    }

    public boolean active() {
        return state != State.IDLE;
    }

    /** Modifiers may apply while the button is pressed or charging. */
    public boolean acceptsModifiers() {
        return state == State.PRESSED || state == State.CHARGING;
    }

    public int pressedAt() {
        return pressedAt;
    }
}

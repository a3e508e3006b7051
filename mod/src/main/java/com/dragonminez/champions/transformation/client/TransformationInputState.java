package com.dragonminez.champions.transformation.client;

import com.dragonminez.champions.transformation.TransformacaoModo;

/**
 * Input state of a transformation session: who owns the controls and
 * whether a SHIFT press should skip the scene.
 */
final class TransformationInputState {
    /**
     * World and player are compared by reference, so a new world or player instance invalidates
     * the state.
     */
    private final Object world;
    private final Object player;
    private boolean controls;
    private boolean ended;
    private boolean gameplayReleased;
    private boolean shiftWasDown;
    private boolean skipArmed;

    TransformationInputState(Object world, Object player, boolean shiftDown) {
        this.world = world;
        this.player = player;
        this.shiftWasDown = shiftDown;
        // A SHIFT already held when the session starts does not count as a press.
        this.skipArmed = !shiftDown;
    }

    boolean valid(Object currentWorld, Object currentPlayer, boolean present) {
        return !ended
                && present
                && world != null
                && player != null
                && world == currentWorld
                && player == currentPlayer;
    }

    void acquire() {
        // After releaseToGameplay or end, acquire never takes the controls back.
        if (!ended && !gameplayReleased) controls = true;
    }

    void release() {
        controls = false;
    }

    void end() {
        ended = true;
        release();
    }

    void followBody(TransformacaoModo mode, double currentSecond, double durationSecond) {
        // Only COMPLETA and CURTA hold the controls, and only while 0 <= second < duration. NaN,
        // infinity or a time past the end release them.
        boolean timeless = mode == TransformacaoModo.COMPLETA
                || mode == TransformacaoModo.CURTA;
        if (timeless
                && Double.isFinite(currentSecond)
                && Double.isFinite(durationSecond)
                && currentSecond >= 0.0
                && currentSecond < durationSecond) {
            acquire();
        } else {
            release();
        }
    }

    /**
     * Runs the release body at most once, then drops the controls.
     */
    void releaseToGameplay(Runnable releaseBody) {
        if (!gameplayReleased && !ended) {
            releaseBody.run();
            // The flag is set only after the body returns, so a body that throws runs again on the
            // next call.
            gameplayReleased = true;
        }
        release();
    }

    boolean ownsControls(Object currentWorld, Object currentPlayer, boolean present) {
        return controls && valid(currentWorld, currentPlayer, present);
    }

    /**
     * While suspended, SHIFT edges are still tracked and the skip is disarmed. A press then counts
     * only after SHIFT is released with skipping allowed.
     */
    void suspend(boolean shiftDown) {
        skipPressed(shiftDown, false);
    }

    /**
     * Tracks every SHIFT edge but reports a press only while skipping is allowed;
     * disallowing disarms the skip until SHIFT is released.
     */
    boolean skipPressed(boolean shiftDown, boolean skipAllowed) {
        // A press needs a rising edge while armed. If SHIFT was held at start, it must be let go
        // and pressed again.
        boolean pressed = !ended && skipAllowed && skipArmed && shiftDown && !shiftWasDown;
        shiftWasDown = shiftDown;
        if (!skipAllowed) {
            skipArmed = false;
        } else if (!shiftDown) {
            skipArmed = true;
        }
        return pressed;
    }
}

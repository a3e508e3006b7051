package com.dragonminez.champions.visual;

/**
 * Shared, time-based easing for visuals that change appearance over time.
 */
public final class ChampionsVisualTiming {
    private ChampionsVisualTiming() {}

    /**
     * Evaluates the complete lifecycle alpha from timestamps without changing any state.
     * A non-positive expiry denotes a continuously visible visual and uses only the entrance curve.
     */
    public static float lifecycleAlpha(long bornAt, long expiresAt, long now, long enterDuration, long exitDuration) {
        // Math.max(1L, ...) keeps a zero duration from dividing by zero. Such a visual then jumps
        // from 0 to 1 one millisecond after bornAt.
        float enter = smooth((now - bornAt) / (float) Math.max(1L, enterDuration));
        if (expiresAt <= 0L) return enter;
        float remaining = clamp((expiresAt - now) / (float) Math.max(1L, exitDuration));
        // Cubic ease-out gives the fade-out a soft tail instead of ending abruptly at zero.
        float elapsed = 1F - remaining;
        // Example: with exitDuration 500 and 250 ms left, remaining is 0.5 and exit is 1 - 0.5³ =
        // 0.875. Once past expiresAt, exit is 0.
        float exit = 1F - elapsed * elapsed * elapsed;
        return clamp(Math.min(enter, exit));
    }

    /** Smooth entrance progress, computed from timestamps and independent of frame rate. */
    public static float enterProgress(long bornAt, long now, long duration) {
        return smooth((now - bornAt) / (float) Math.max(1L, duration));
    }

    private static float smooth(float value) {
        float t = clamp(value);
        // Smoothstep 3t² - 2t³: t = 0.5 gives 0.5, and times before bornAt clamp to 0.
        return t * t * (3F - 2F * t);
    }

    private static float clamp(float value) {
        return Math.max(0F, Math.min(1F, value));
    }
}

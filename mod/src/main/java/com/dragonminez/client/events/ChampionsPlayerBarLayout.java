package com.dragonminez.client.events;

/** Shared measures of the player and target resource bars. */
public final class ChampionsPlayerBarLayout {

    private ChampionsPlayerBarLayout() { }

    /** A bar's fill fraction: clamped to 0..1, with a non-finite value counting as empty. */
    public static float clamp01(float value) {
        return Float.isFinite(value) ? Math.max(0.0f, Math.min(1.0f, value)) : 0.0f;
    }
}

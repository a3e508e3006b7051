/*
 * Turns world ticks into seconds and samples a companion's idle loop, blending in a movement clip
 * by a weight clamped to 0..1; reduced motion freezes a still clip at frame 0.
 */
package com.dragonminez.champions.cosmeticos.client;

import com.dbchampions.core.cosmetics.client.animation.NumericPoseSampler;

import java.util.Map;

/** Selects the companion idle loop and blends in the move clip by movement weight. */
public final class CosmeticCompanionAnimator {
    private CosmeticCompanionAnimator() {
    }

    public static double worldSeconds(long gameTicks, float partialTick) {
        // Twenty ticks per second: 100 ticks plus a partial tick of 0.5 gives 5.025 s.
        return (gameTicks + (double) partialTick) / 20.0;
    }

    public static NumericPoseSampler.Pose sample(Map<String, String> assets, NumericPoseSampler library,
                                                 double seconds, double movement, boolean reduced) {
        String idle = assets.getOrDefault("clip", "companion.idle");
        // The still clip falls back to the idle clip. It is sampled at 0 without checking whether
        // the library contains it.
        if (reduced) return library.sample(assets.getOrDefault("clip_still", idle), 0.0);
        double time = Double.isFinite(seconds) ? Math.max(0.0, seconds) : 0.0;
        double weight = Double.isFinite(movement) ? Math.max(0.0, Math.min(1.0, movement)) : 0.0;
        var standing = library.sample(idle, time);
        String move = assets.getOrDefault("clip_move", idle);
        // With no clip_move the move clip defaults to idle. A weight of 0, including a non-finite
        // movement, returns the idle pose alone.
        if (weight <= 0.0 || !library.names().contains(move)) return standing;
        return standing.mix(library.sample(move, time), weight);
    }
}

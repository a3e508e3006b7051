/*
 * Describes one scene snapshot: a schema string, session and sequence identifiers, a target, a
 * phase with its timings, a seed, the creature list and presentation flags. Each Creature carries
 * a slot index, position, orientation, scale, alpha, animation clip and time, lock blend and a
 * mouth anchor point.
 */
package com.dragonminez.champions.leviata;

import java.util.List;
import java.util.UUID;

public record LeviataScene(
        String schema,
        UUID session,
        long sequence,
        UUID target,
        String dimension,
        Phase phase,
        long elapsedMs,
        long phaseElapsedMs,
        long strikeElapsedMs,
        long commitLeadMs,
        long strikeDurationMs,
        long serverEpochMs,
        long seed,
        List<Creature> creatures,
        String warningKey,
        boolean withdrawalAllowed,
        float blackout,
        boolean jumpscare,
        boolean terminal,
        String reason) {

    public static final String SCHEMA = "dmz.leviata.scene/1";

    public enum Phase { WATCHED, OMENS, REVEAL, COMMITTED, AFTERMATH, STOP }

    public record Creature(
            int slot,
            double x,
            double y,
            double z,
            float yawDeg,
            float pitchDeg,
            float scale,
            float alpha,
            String animation,
            long animationTimeMs,
            double attackLockBlend,
            double mouthAnchorX,
            double mouthAnchorY,
            double mouthAnchorZ) {
    }

    public LeviataScene {
        // List.copyOf gives an unmodifiable copy, so later changes to the caller's list do not
        // reach the scene; it throws NullPointerException on a null list or a null element.
        creatures = List.copyOf(creatures);
    }
}

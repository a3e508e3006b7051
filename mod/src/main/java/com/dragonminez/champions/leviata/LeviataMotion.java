/*
 * Computes one creature's pose from phase, times, seed, slot and strike settings alone, so any
 * caller with the same inputs gets the same pose. Creatures circle the origin at a radius set by
 * the phase, except slot 0 during a jumpscare, which follows LeviataMouth.strike. sample reads
 * these inputs from a LeviataClientView.Frame.
 */
package com.dragonminez.champions.leviata;

//* Converts the shared bounded timeline into idempotent per sample creature poses.
public final class LeviataMotion {

    private LeviataMotion() {
    }

    public static LeviataScene.Creature creature(LeviataScene.Phase phase, long elapsed,
                                    long phaseElapsed, long strikeElapsed, long seed,
                                    boolean jump, long commitLeadMs, long strikeMs,
                                    int slot) {
        double seconds = elapsed / 1000.0D;
        // For slot 0 in a jumpscare, elapsed minus strikeElapsed is the time the strike began, so
        // the orbit angle freezes during the strike. For example, 10,000 ms minus 2,000 ms gives 8
        // s.
        double angularTime = jump && slot == 0
                ? Math.max(0L, elapsed - strikeElapsed) / 1000.0D : seconds;
        // Base angle: the low 16 bits of the seed mapped onto 0 to 2π, plus a fixed offset per
        // slot, plus 0.035 rad per second of drift.
        double a = seed & 0xFFFFL;
        a = a / 65535.0D * Math.PI * 2.0D + slot * 2.3999632297D + angularTime * 0.035D;
        // The orbit tightens from 220 (OMENS) to 155 (REVEAL) to 105 in every other phase.
        double radius = phase == LeviataScene.Phase.OMENS ? 220.0D
                : phase == LeviataScene.Phase.REVEAL ? 155.0D : 105.0D;
        double y = -18.0D + Math.sin(a * 1.9D + seconds * 0.18D) * 8.0D;
        LeviataMouth.Strike strike = null;
        if (jump && slot == 0) {
            // Uses the same bob formula at the frozen time, so the strike starts from the height
            // the creature had when the strike began.
            double initialY = -18.0D + Math.sin(a * 1.9D + angularTime * 0.18D) * 8.0D;
            strike = LeviataMouth.strike(strikeElapsed, strikeMs, initialY);
            radius = strike.radius();
            y = strike.y();
        }
        double x = Math.cos(a) * radius;
        double z = Math.sin(a) * radius;
        // Faces the creature according to its position around the origin.
        float yaw = (float) Math.toDegrees(Math.atan2(x, -z));
        float alpha = 1.0F;
        boolean primaryAttack = phase == LeviataScene.Phase.COMMITTED && slot == 0;
        String clip = primaryAttack ? "animation.leviata.ataque_mortal"
                : phase == LeviataScene.Phase.REVEAL ? "animation.leviata.revelar"
                : phase == LeviataScene.Phase.COMMITTED ? "animation.leviata.ameacar"
                : "animation.leviata.nadar";
        // During the strike the cursor comes from the strike itself. In a non-jump commit it
        // scales phase time over max(250, commitLeadMs) up to 1,550 ms; for example, 1,550 of
        // 3,100 gives 775. Other cases play phase time from 0.
        long cursor = primaryAttack
                ? jump ? strike.animationTimeMs()
                : Math.round(Math.min(1.0D, (double) phaseElapsed
                        / Math.max(250L, commitLeadMs)) * 1550.0D)
                : Math.max(0L, phaseElapsed);
        double lock = strike == null ? 0.0D : strike.attackLockBlend();
        // Only the attacking creature carries a mouth anchor; the rest report zero.
        LeviataMouth.Vector mouth = primaryAttack
                ? LeviataMouth.local(cursor / 1000.0D, lock).anchor()
                : new LeviataMouth.Vector(0.0D, 0.0D, 0.0D);
        return new LeviataScene.Creature(slot, x, y, z, yaw, 0.0F, 1.0F, alpha, clip, cursor, lock,
                mouth.x(), mouth.y(), mouth.z());
    }

    /**
     * Presence strength by phase: 0.34 in OMENS, 0.68 in REVEAL, full in any other phase.
     */
    public static float presenceTint(LeviataScene.Phase phase) {
        return phase == LeviataScene.Phase.OMENS ? 0.34F
                : phase == LeviataScene.Phase.REVEAL ? 0.68F : 1.0F;
    }

    public static LeviataScene.Creature sample(LeviataClientView.Frame frame, int slot) {
        LeviataScene s = frame.scene();
        return creature(s.phase(), frame.elapsedMs(), frame.phaseElapsedMs(),
                frame.strikeElapsedMs(), s.seed(), s.jumpscare(), s.commitLeadMs(),
                s.strikeDurationMs(), slot);
    }
}

package com.dragonminez.champions.combat;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Pure Combo Flow decisions, free of Minecraft types. The order of checks within each function is
 * part of its result.
 */
public final class FlowRules {

    /** A dash with line of sight becomes CONTACT at or within this center gap. */
    public static final double CONTACT_GAP = 1.15;
    /** Arrived, blocked or timed-out dashes may still reach contact within this wider gap. */
    public static final double LATE_CONTACT_GAP = 2.4;
    /** Maximum snap distance. */
    public static final double MAX_SNAP = 4.0;
    /** Standoff gap for a dash's arrival. */
    public static final double ARRIVAL_STANDOFF = 1.3;

    /** Dash lifetime budget in ticks. */
    public static final int DASH_BUDGET = 16;

    private FlowRules() {
    }

    public enum DashVerdict {
        /** Keep dashing. */
        TRAVEL,
        /** The dash reached contact. */
        CONTACT,
        /** The dash was blocked before reaching contact. */
        WHIFF_BLOCKED,
        /** The lifetime budget ran out without reaching contact. */
        WHIFF_TIMEOUT,
        /** The gap is no longer a valid measurement (not finite or negative). */
        WHIFF_LOST
    }

    /**
     * Contact is checked before every exit; a blocked or timed-out dash still reaches contact with line
     * of sight within {@link #LATE_CONTACT_GAP}.
     */
    public static DashVerdict dash(boolean arrived, boolean blocked, double gap, boolean lineOfSight, long elapsed) {
        // A NaN, infinite or negative gap is lost before any other test, even for an arrived or
        // blocked dash.
        if (!Double.isFinite(gap) || gap < 0) {
            return DashVerdict.WHIFF_LOST;
        }
        // Without line of sight there is never contact. An arrived dash gets the wider 2.4 gap.
        if (lineOfSight && (gap <= CONTACT_GAP || (arrived && gap <= LATE_CONTACT_GAP))) {
            return DashVerdict.CONTACT;
        }
        // Blocked is tested before the budget, so a blocked dash past 16 ticks reports
        // WHIFF_BLOCKED. With sight, gap 2.0 gives CONTACT and 2.5 gives WHIFF_BLOCKED.
        if (blocked) {
            return lineOfSight && gap <= LATE_CONTACT_GAP ? DashVerdict.CONTACT : DashVerdict.WHIFF_BLOCKED;
        }
        // Elapsed 16 already counts as timed out.
        if (elapsed >= DASH_BUDGET) {
            return lineOfSight && gap <= LATE_CONTACT_GAP ? DashVerdict.CONTACT : DashVerdict.WHIFF_TIMEOUT;
        }
        // An arrived, unblocked dash beyond 2.4 keeps travelling until the budget ends.
        return DashVerdict.TRAVEL;
    }

    /** Timeline cues: a beat, its hit, the finisher and the launch. */
    public enum Cue {BEAT, HIT, FINISH, LAUNCH}

    /** One timed step of the pattern. */
    public record Step(Cue cue, int beat, int at) {
    }

    /**
     * The timeline: beats every five ticks, each hit two ticks after its beat, then the finisher at
     * tick 25 and the launch at tick 31.
     */
    public static final List<Step> TIMELINE = build();

    /** Lifetime cap in ticks; past it {@link #exit} reports TIMEOUT. */
    public static final int MAX_TICKS = 71;

    public static final double ANCHOR_DRIFT_SQR = 12.25;

    public static final double MAX_PAIR_DISTANCE = 20.0;

    private static List<Step> build() {
        List<Step> steps = new ArrayList<>();
        for (int b = 1; b <= 5; b++) {
            // Beats fall at 0, 5, 10, 15 and 20, and hits at 2, 7, 12, 17 and 22.
            steps.add(new Step(Cue.BEAT, b, (b - 1) * 5));
            steps.add(new Step(Cue.HIT, b, (b - 1) * 5 + 2));
        }
        steps.add(new Step(Cue.FINISH, 6, 25));
        steps.add(new Step(Cue.LAUNCH, 6, 31));
        // Order by tick; ties by cue order.
        steps.sort((x, y) -> x.at() != y.at()
                ? Integer.compare(x.at(), y.at())
                : Integer.compare(x.cue().ordinal(), y.cue().ordinal()));
        // The timeline is immutable and shared.
        return List.copyOf(steps);
    }

    /**
     * The steps that fire during the window {@code (from, to]}.
     */
    public static List<Step> due(long fromExclusive, long toInclusive) {
        // Half-open windows: consecutive calls (a,b] and (b,c] neither repeat nor skip a step.
        // due(0,5) yields HIT 1 and BEAT 2; beat 1 at tick 0 needs a start below 0.
        if (toInclusive <= fromExclusive) {
            return List.of();
        }
        List<Step> out = new ArrayList<>(4);
        for (Step s : TIMELINE) {
            if (s.at() > fromExclusive && s.at() <= toInclusive) {
                out.add(s);
            }
        }
        return out;
    }

    /**
     * Every way a Flow lifetime ends.
     */
    public enum Exit {
        LAUNCHED, WHIFF_BLOCKED, WHIFF_TIMEOUT, WHIFF_LOST,
        TARGET_BUSY, TARGET_RESISTANT, NO_RESOURCES, ATTACKER_GONE, TARGET_GONE, ATTACKER_DEAD, TARGET_DEAD, DIMENSION,
        LEASE_LOST, OUT_OF_RANGE, INELIGIBLE, ATTACKER_DOWNED, ATTACKER_INTERRUPTED, ANCHOR_BROKEN, TIMEOUT, ERROR, CLEANUP;

        /** True for the whiff exits. */
        public boolean whiff() {
            // A busy or resistant target counts as a whiff too.
            return this == WHIFF_BLOCKED || this == WHIFF_TIMEOUT || this == WHIFF_LOST
                    || this == TARGET_BUSY || this == TARGET_RESISTANT;
        }

        /** True when the target got away: gone, out of range or ineligible. */
        public boolean escaped() {
            return this == TARGET_GONE || this == OUT_OF_RANGE || this == INELIGIBLE;
        }
    }

    /**
     * The cancel cue an exit carries: 2 when the target died, 1 for a whiff or an escape before
     * contact, otherwise 0.
     */
    public static int exitCue(Exit exit, boolean contact) {
        // Target death wins over every other code. A null exit yields 0.
        if (exit == Exit.TARGET_DEAD) {
            return 2;
        }
        // An escape gives cue 1 only before contact; after contact it gives 0.
        if (exit != null && (exit.whiff() || (!contact && exit.escaped()))) {
            return 1;
        }
        return 0;
    }

    /** Entity and pair facts snapshotted for {@link #exit}, free of Minecraft types. */
    public record Status(boolean attackerPresent, boolean attackerAlive, boolean targetPresent,
                         boolean targetAlive, boolean sameLevel, boolean attackerOwned,
                         boolean targetOwned, boolean contact, double distance, boolean eligible,
                         boolean attackerDowned, boolean attackerInterrupted, double attackerDriftSqr,
                         double targetDriftSqr, long elapsed) {
    }

    /**
     * Failure order: presence, life, level, lease, downed, eligibility, interruption, range, anchor drift
     * (contact only), then timeout last. Returns null when the lifetime may continue.
     */
    public static Exit exit(Status status) {
        // Presence comes before life, so a missing entity never reads as dead.
        if (!status.attackerPresent()) return Exit.ATTACKER_GONE;
        if (!status.targetPresent()) return Exit.TARGET_GONE;
        if (!status.attackerAlive()) return Exit.ATTACKER_DEAD;
        if (!status.targetAlive()) return Exit.TARGET_DEAD;
        if (!status.sameLevel()) return Exit.DIMENSION;
        // The target's lease only matters once contact is reached.
        if (!status.attackerOwned() || (status.contact() && !status.targetOwned())) return Exit.LEASE_LOST;
        if (status.attackerDowned()) return Exit.ATTACKER_DOWNED;
        if (!status.eligible()) return Exit.INELIGIBLE;
        if (status.attackerInterrupted()) return Exit.ATTACKER_INTERRUPTED;
        // The limit is 20 after contact and 24 before. A non-finite distance counts as out of
        // range.
        if (!Double.isFinite(status.distance())
                || status.distance() > (status.contact() ? 20.0 : 24.0)) return Exit.OUT_OF_RANGE;
        // 12.25 is 3.5 blocks squared, the value of ANCHOR_DRIFT_SQR.
        if (status.contact() && (status.attackerDriftSqr() > 12.25 || status.targetDriftSqr() > 12.25)) {
            return Exit.ANCHOR_BROKEN;
        }
        // Elapsed 71 still continues; 72 times out.
        if (status.elapsed() > MAX_TICKS) return Exit.TIMEOUT;
        return null;
    }

    /** An actor's role within a Flow pair. */
    public enum Role {NONE, INITIATOR, PARTNER}

    /** Damage gate for pair members after contact; everything else is allowed. */
    public static boolean allowsDamage(boolean contact, Role actorRole, boolean targetInPair,
                                       boolean authorized, boolean direct) {
        // Before contact, or for actors outside the pair, damage is never restricted.
        if (!contact || actorRole == null || actorRole == Role.NONE) return true;
        // Between pair members only an authorized initiator may deal damage; the partner never
        // may.
        if (targetInPair) return actorRole == Role.INITIATOR && authorized;
        // A pair member hitting an outsider is limited to indirect damage.
        return !direct;
    }

    /** Resolve the actor's role; the partner only counts after contact. */
    public static Role roleOf(UUID actor, UUID initiator, UUID partner, boolean contactReached) {
        if (actor == null) return Role.NONE;
        // The initiator is tested first, so an actor matching both ids is INITIATOR.
        if (actor.equals(initiator)) return Role.INITIATOR;
        // Before contact the partner's UUID resolves to NONE.
        if (contactReached && actor.equals(partner)) return Role.PARTNER;
        return Role.NONE;
    }
}

package com.dragonminez.champions.fight.reactions;

/** Exit rules of the reaction system: when a launch expires, when a thrown
    body recovers in flight, when a downed body gets up, and how large a
    displacement counts as a teleport. */
public final class ReactionExits {
    /** Server-side flight age past which an old launch may expire. */
    public static final int VOO_FISICA_MIN = 40;
    /** Hard ceiling on a launch's real age. */
    public static final int VOO_TETO = 240;

    /** Longest a stun can keep a downed body on the ground past its timeline. */
    public static final int DEITADO_ATORDOADO_MAX = 160;

    /** Allowed displacement for one update: a flat floor plus a per-step
        allowance. */
    public static final double TELEPORTE_BASE = 10.0;
    public static final double TELEPORTE_PASSO = 4.5;

    /** Result of a get-up query while a ground reaction is active. */
    public static final int FICA = -1;
    public static final int LEVANTA_NORMAL = 0;
    public static final int LEVANTA_LIGEIRO = 1;

    private ReactionExits() {
    }

    /** A launch expires at the hard ceiling, or once past the longest flight
        when client-simulated or old enough on the server. */
    public static boolean flightExpired(long age, long floorAge, boolean fallback) {
        // The ceiling applies whatever the source, so even a server launch whose floor age never
        // passes VOO_FISICA_MIN ends at age 241.
        if (age > VOO_TETO) return true;
        // Below the ceiling nothing expires before age 81. Example: at age 90 a client-simulated
        // launch expires at once, but a server launch also needs floorAge above 40.
        return age > ReactionTimelines.VOO_MAX && (fallback || floorAge > VOO_FISICA_MIN);
    }

    /** Displacement per client tick; a client-simulated update may span
        several ticks. */
    public static double perClientTick(double displacement, int clientTicks, boolean fallback) {
        // Example: 9 blocks over 3 client ticks gives 3. A count of 0 or less is treated as 1, and
        // server updates are never divided.
        return fallback ? displacement / Math.max(1, clientTicks) : displacement;
    }

    /** Only lance 5 (downward) is a spike. */
    public static boolean spike(int lance) {
        return lance == 5;
    }

    /** A thrown body that is not spiked may recover in flight once it can fly,
        is airborne, has spun long enough, is slow enough (or has flight
        switched on) and has room below it. */
    public static boolean autoRecovers(boolean spike, long sinceSpin, boolean grounded,
                                       boolean canFly, double speed, boolean flightSwitchedOn,
                                       boolean roomBelow) {
        return !spike && canFly && !grounded && sinceSpin >= ReactionTimelines.RECUPERA_MIN
                && (speed < ReactionTimelines.RECUPERA_VEL || flightSwitchedOn) && roomBelow;
    }

    public static boolean wallHoldOver(long now, long holdUntil) {
        // A negative holdUntil means no hold is set, so it is never over.
        return holdUntil >= 0 && now >= holdUntil;
    }

    /** Ground get-up. A stun keeps the body down until the hard cap; after the
        minimum lie a move or a request gets it up quickly, otherwise it stands
        when the ground timeline ends. */
    public static int getUp(long now, long start, long downedUntil, boolean moved,
                            boolean requested, boolean stunned) {
        // This runs before the stun check, so no stun keeps a body down past downedUntil plus 160
        // ticks.
        if (now >= downedUntil + DEITADO_ATORDOADO_MAX) return LEVANTA_NORMAL;
        if (stunned) return FICA;
        // A quick get-up needs at least DEITADO_MIN (10) ticks since the body went down.
        if (now - start >= ReactionTimelines.DEITADO_MIN && (moved || requested)) {
            return LEVANTA_LIGEIRO;
        }
        return now >= downedUntil ? LEVANTA_NORMAL : FICA;
    }

    /** A displacement larger than the allowed drift for the given steps. */
    public static boolean teleported(double dist, int ticks) {
        // A non-finite distance always counts as a teleport. Example: 3 ticks allow 10 + 4.5 * 3 =
        // 23.5 blocks, and 0 or fewer ticks allow 14.5.
        return !Double.isFinite(dist) || dist > TELEPORTE_BASE + TELEPORTE_PASSO * Math.max(1, ticks);
    }
}

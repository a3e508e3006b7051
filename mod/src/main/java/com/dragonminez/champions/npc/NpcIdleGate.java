package com.dragonminez.champions.npc;

import net.minecraft.nbt.CompoundTag;

/**
 * Decides whether a tick of an idle hybrid NPC can be skipped. The NPC answers the
 * questions through {@link Facts}; the first failing question names the verdict, and only an NPC
 * that passes every one is {@link Verdict#IDLE}. The cheap questions come first and the player
 * search last.
 */
public final class NpcIdleGate {

    /** Whether the gate runs: always. */
    public static final boolean ENABLED = true;

    /** Ticks an NPC must stand on the ground before it counts as settled. */
    public static final int GROUND_STABLE_TICKS = 20;
    /** Every this many ticks the NPC always ticks in full. */
    public static final int FULL_EVERY = 10;

    private NpcIdleGate() {}

    /** The outcome of one evaluation; every value except IDLE and FULL_TICK names a reason to stay awake. */
    public enum Verdict {
        IDLE,
        FULL_TICK,
        NOT_ARMED,
        TARGET,
        HURT,
        NO_GRAVITY,
        AI_MODE,
        MOTION,
        COMBAT,
        RHYTHM,
        DOWNED,
        PERIODIC_CELL,
        INSTANCED,
        PROFILE,
        MIGRATION,
        KI,
        POSTURE,
        FLIGHT,
        PLAYER_NEAR
    }

    /** What the gate asks about the NPC. armed() is asked first and the rest only when it is true. */
    public interface Facts {
        boolean armed();
        boolean hasTarget();
        boolean hurt();
        boolean noGravity();
        boolean aiModeUnchanged();
        boolean motionSettled();
        boolean combatLease();
        boolean rhythmSlot();
        boolean downed();
        boolean periodicCell();
        boolean instanced();
        boolean playerNear();
        boolean profileUnchanged();
        boolean migrated();
        boolean kiSettled();
        boolean postureSettled();
        boolean flightSettled();
    }

    /** The verdict for this tick; with enabled false, or on every FULL_EVERY-th tick, FULL_TICK. */
    public static Verdict evaluate(boolean enabled, int tick, Facts f) {
        if (!enabled || tick % FULL_EVERY == 0) return Verdict.FULL_TICK;
        if (!f.armed()) return Verdict.NOT_ARMED;
        if (f.hasTarget()) return Verdict.TARGET;
        if (f.hurt()) return Verdict.HURT;
        if (f.noGravity()) return Verdict.NO_GRAVITY;
        if (!f.aiModeUnchanged()) return Verdict.AI_MODE;
        if (!f.motionSettled()) return Verdict.MOTION;
        if (f.combatLease()) return Verdict.COMBAT;
        if (f.rhythmSlot()) return Verdict.RHYTHM;
        if (f.downed()) return Verdict.DOWNED;
        if (f.periodicCell()) return Verdict.PERIODIC_CELL;
        if (f.instanced()) return Verdict.INSTANCED;
        if (!f.profileUnchanged()) return Verdict.PROFILE;
        if (!f.migrated()) return Verdict.MIGRATION;
        if (!f.kiSettled()) return Verdict.KI;
        if (!f.postureSettled()) return Verdict.POSTURE;
        if (!f.flightSettled()) return Verdict.FLIGHT;
        if (f.playerNear()) return Verdict.PLAYER_NEAR;
        return Verdict.IDLE;
    }

    /**
     * Settled means no cast, windup or presentation running, not flying, landing or fast (on
     * either side), standing on the ground for GROUND_STABLE_TICKS, and past every recovery and
     * burst window.
     */
    public static boolean motionSettled(boolean kiIdle, boolean ultimateWindup, boolean castIdle,
                                        boolean flying, boolean landing, boolean fast, boolean grounded,
                                        int groundStableTicks, boolean syncedFlying, boolean syncedFast,
                                        boolean onGround, long recoveryCandidateUntilTick,
                                        long recoveryUntilTick, long burstUntilTick, long now) {
        return kiIdle && !ultimateWindup && castIdle
                && !flying && !landing && !fast && grounded
                && groundStableTicks >= GROUND_STABLE_TICKS
                && !syncedFlying && !syncedFast && onGround
                && now >= recoveryCandidateUntilTick && now >= recoveryUntilTick && now >= burstUntilTick;
    }

    /** How far a player wakes the NPC: the larger of its aggro and chase ranges (NaN stays NaN). */
    public static double reach(double aggroRange, double chaseRange) {
        return Math.max(aggroRange, chaseRange);
    }

    /**
     * A player is near when its chunk lies within chunkRadius of the NPC's chunk and its box
     * touches the NPC's box grown by the reach.
     */
    public static boolean near(int chunkX, int chunkZ, int chunkRadius,
                               double minX, double minY, double minZ, double maxX, double maxY, double maxZ,
                               int playerChunkX, int playerChunkZ,
                               double pMinX, double pMinY, double pMinZ, double pMaxX, double pMaxY, double pMaxZ) {
        if (Math.abs(playerChunkX - chunkX) > chunkRadius || Math.abs(playerChunkZ - chunkZ) > chunkRadius) {
            return false;
        }
        return pMaxX >= minX && pMinX <= maxX && pMaxY >= minY && pMinY <= maxY && pMaxZ >= minZ && pMinZ <= maxZ;
    }

    /** Whether the NPC's data already carries the repair stamp. */
    public static boolean migrated(CompoundTag persistent, String key) {
        return persistent != null && persistent.m_128441_(key);
    }

    /** Whether the NPC's Ki is full, so no regeneration is pending. */
    public static boolean kiSettled(CompoundTag persistent, String key, double maxKi) {
        return persistent != null && persistent.m_128459_(key) >= maxKi;
    }
}

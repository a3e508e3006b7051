package com.dragonminez.common.util;

import net.minecraft.server.level.ServerLevel;

/** Non-forcing chunk presence checks with a one-switch kill-switch. */
public final class ChunkPresence {

    /** Default on; {@code -Ddragonminez.perf.nonBlockingChunks=false} turns it off. */
    public static final boolean ENABLED = !"false".equalsIgnoreCase(
            System.getProperty("dragonminez.perf.nonBlockingChunks", "true").trim());

    public enum State {
        /** The chunk is already loaded. */
        LOADED,
        /** The chunk is not loaded yet but is scheduled to be loaded. */
        PENDING,
        /** The chunk is neither loaded nor scheduled. */
        ABSENT
    }

    private ChunkPresence() {}

    /**
     * LOADED is decided first, so the pending check only runs for chunks that are not loaded.
     */
    public static State state(ServerLevel level, int chunkX, int chunkZ) {
        if (level.m_7726_().m_7131_(chunkX, chunkZ) != null) return State.LOADED;
        return level.m_7232_(chunkX, chunkZ) ? State.PENDING : State.ABSENT;
    }

    /** Read-only query: whether the chunk is already loaded, without loading it. */
    public static boolean ready(ServerLevel level, int chunkX, int chunkZ) {
        return level.m_7726_().m_7131_(chunkX, chunkZ) != null;
    }

    /** Whether every chunk covering the given block area is already loaded. */
    public static boolean readyArea(ServerLevel level, int x0, int z0, int x1, int z1) {
        // A shift by 4 is floor division by 16, so block -1 maps to chunk -1. Both bounds are
        // inclusive. If x0 > x1 the loop never runs and the method returns true. It stops at the
        // first chunk that is not ready.
        for (int cx = x0 >> 4; cx <= x1 >> 4; cx++)
            for (int cz = z0 >> 4; cz <= z1 >> 4; cz++)
                if (!ready(level, cx, cz)) return false;
        return true;
    }
}

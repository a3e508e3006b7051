/*
 * Asks an optional external class, found by name at runtime, whether a player is currently a
 * visible ghost. The lookup runs once and its outcome, a method handle or null, is cached for
 * later calls, so without that class every query answers false.
 */
package com.dragonminez.champions.client;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.util.UUID;

/** Optional DBChampions ghost lookup, resolved lazily by reflection. */
public final class ChampionsGhostBridge {
    /**
     * visible is written before resolved, and both are volatile, so a thread that sees resolved as
     * true also sees the final handle.
     */
    private static volatile MethodHandle visible;
    private static volatile boolean resolved;

    private ChampionsGhostBridge() {}

    public static boolean isGhost(UUID player) {
        if (player == null) return false;
        MethodHandle handle = handle();
        if (handle == null) return false;
        // invokeExact needs the exact (UUID)boolean type, which the cast supplies; any throwable
        // from the call becomes false.
        try { return (boolean) handle.invokeExact(player); } catch (Throwable ignored) { return false; }
    }

    private static MethodHandle handle() {
        if (resolved) return visible;
        synchronized (ChampionsGhostBridge.class) {
            // Checked again under the lock so only one thread performs the lookup.
            if (!resolved) {
                try {
                    Class<?> state = Class.forName("com.dbchampions.core.client.death.DeathClientState");
                    visible = MethodHandles.publicLookup().findStatic(state, "visibleGhost",
                            MethodType.methodType(boolean.class, UUID.class));
                } catch (ReflectiveOperationException | LinkageError ignored) {
                    visible = null;
                }
                // Set even after a failed lookup, so a missing class is not searched for again.
                resolved = true;
            }
        }
        return visible;
    }
}

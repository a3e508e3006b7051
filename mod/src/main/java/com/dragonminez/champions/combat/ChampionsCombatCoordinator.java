package com.dragonminez.champions.combat;

import com.dragonminez.common.util.PerfR2;
import com.mojang.logging.LogUtils;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Server-wide entity lease map. An entity with a lease is owned by a Flow action.
 */
@Mod.EventBusSubscriber(modid = "dragonminez")
public final class ChampionsCombatCoordinator {

    /**
     * Read once at class load. It fixes both the map type and whether the read methods below skip
     * the class lock.
     */
    private static final boolean LOCK_FREE_READS = PerfR2.on("leaseLockFree");

    private static final Map<UUID, Lease> LEASES = LOCK_FREE_READS
            ? new ConcurrentHashMap<>()
            : new HashMap<>();
    /**
     * One counter serves every acquire, so each new lease gets a generation never seen before.
     * Transitions copy the old value, which lets a holder of the generation still release after a
     * state change.
     */
    private static final AtomicLong GENERATIONS = new AtomicLong();

    private ChampionsCombatCoordinator() {
    }

    /** Production Flow action classes accepted by the coordinator. */
    public enum State {
        SUPER_DASH,
        DASH_CLASH,
        FLOW_COMBAT,
        KI_CAST,
        CINEMATIC_SKILL,
        GRAB_HOLDER,
        GRAB_VICTIM,
        PURSUIT,
        AIR_RECOVERY,
        COUNTER_STEP,
        COMBAT_BURST,
        MELEE_CLASH,
        RECOVERY
    }

    /** Immutable lease snapshot. */
    public record Lease(State state, UUID session, long generation) {
    }

    /** Atomically acquires one lease unless the entity is already busy. */
    public static synchronized boolean tryAcquire(UUID entity, State state, UUID session) {
        // An existing lease is never replaced, even one held by the same session.
        if (entity == null || state == null || session == null || LEASES.containsKey(entity)) {
            return false;
        }
        LEASES.put(entity, new Lease(state, session, GENERATIONS.incrementAndGet()));
        return true;
    }

    /** Atomically acquires a complete role set, or none when any entity is busy. */
    public static synchronized boolean tryAcquire(Collection<UUID> entities, State state, UUID session) {
        if (entities == null || entities.isEmpty() || state == null || session == null) return false;
        java.util.Set<UUID> unique = new java.util.HashSet<>();
        for (UUID entity : entities) {
            // A duplicate, a null entry or any busy entity rejects the whole set before anything
            // is written, so a failed call leaves the map unchanged.
            if (entity == null || !unique.add(entity) || LEASES.containsKey(entity)) return false;
        }
        // The whole set shares one generation. For example, if the counter stands at 4, every
        // entity in this call gets generation 5.
        long generation = GENERATIONS.incrementAndGet();
        for (UUID entity : unique) LEASES.put(entity, new Lease(state, session, generation));
        return true;
    }

    /** Moves the same session lease to another action class. */
    public static synchronized boolean transition(UUID entity, UUID session, State next) {
        Lease current = LEASES.get(entity);
        if (current == null || !current.session().equals(session) || next == null) return false;
        LEASES.put(entity, new Lease(next, session, current.generation()));
        return true;
    }

    /** Moves an already-owned role set; it is all-or-none and preserves every generation. */
    public static synchronized boolean transition(Collection<UUID> entities, UUID session, State next) {
        if (entities == null || entities.isEmpty() || session == null || next == null) return false;
        java.util.Set<UUID> unique = new java.util.HashSet<>();
        for (UUID entity : entities) {
            if (entity == null || !unique.add(entity)) return false;
            Lease current = LEASES.get(entity);
            // Validation completes before any write, so the second loop can rely on every entry
            // existing and owned by this session.
            if (current == null || !current.session().equals(session)) return false;
        }
        for (UUID entity : unique) {
            Lease current = LEASES.get(entity);
            LEASES.put(entity, new Lease(next, session, current.generation()));
        }
        return true;
    }

    /** Returns whether the entity owns any Flow lease. */
    public static boolean isBusy(UUID entity) {
        // Without the flag the map is a plain HashMap, so reads take the same class lock as the
        // writers.
        if (LOCK_FREE_READS) return entity != null && LEASES.containsKey(entity);
        synchronized (ChampionsCombatCoordinator.class) {
            return entity != null && LEASES.containsKey(entity);
        }
    }

    /** Returns whether a specific session owns the entity lease. */
    public static boolean owns(UUID entity, UUID session) {
        if (LOCK_FREE_READS) {
            Lease lease = entity == null ? null : LEASES.get(entity);
            return lease != null && lease.session().equals(session);
        }
        synchronized (ChampionsCombatCoordinator.class) {
            Lease lease = entity == null ? null : LEASES.get(entity);
            return lease != null && lease.session().equals(session);
        }
    }

    /** Returns the current lease snapshot, if any. */
    public static Lease lease(UUID entity) {
        if (LOCK_FREE_READS) return entity == null ? null : LEASES.get(entity);
        synchronized (ChampionsCombatCoordinator.class) {
            return entity == null ? null : LEASES.get(entity);
        }
    }

    /** Releases a lease only when the session still owns the entry. */
    public static synchronized void release(UUID entity, UUID session) {
        Lease lease = entity == null ? null : LEASES.get(entity);
        // A null session releases whatever lease the entity holds, whoever owns it. The generation
        // overload instead requires a matching session.
        if (lease != null && (session == null || lease.session().equals(session))) LEASES.remove(entity);
    }

    /** Releases one exact lease epoch, preventing stale cleanup from stealing a later lease. */
    public static synchronized boolean release(UUID entity, UUID session, long generation) {
        Lease lease = entity == null ? null : LEASES.get(entity);
        // A session that released and then reacquired the entity gets a new generation. Cleanup
        // still carrying the old number returns false and leaves the newer lease in place.
        if (lease == null || session == null || !lease.session().equals(session) || lease.generation() != generation) return false;
        LEASES.remove(entity);
        return true;
    }

    /** Returns an immutable view for diagnostics. */
    public static synchronized Map<UUID, Lease> snapshot() {
        // The copy is taken under the lock, so later lease changes never show in it.
        return Map.copyOf(LEASES);
    }

    /** Releases every lease owned by a cancelled/completed session. */
    public static synchronized void releaseSession(UUID session) {
        if (session == null) return;
        LEASES.entrySet().removeIf(entry -> entry.getValue().session().equals(session));
    }

    /** Clears all leases. */
    public static synchronized void clear() {
        LEASES.clear();
    }

    /**
     * Releases any lease still held by the player when they log out or respawn.
     * Runs at LOWEST priority so other handlers see the lease first.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        releaseOrphan(event.getEntity().m_20148_(), "logout");
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onRespawn(PlayerEvent.PlayerRespawnEvent event) {
        releaseOrphan(event.getEntity().m_20148_(), "respawn");
    }

    private static void releaseOrphan(UUID entity, String reason) {
        Lease orphan;
        synchronized (ChampionsCombatCoordinator.class) {
            // Removal ignores session and generation. Logging happens after the lock is left, so
            // the lock is not held while logging.
            orphan = entity == null ? null : LEASES.remove(entity);
        }
        if (orphan != null) {
            LogUtils.getLogger().info(
                    "[Champions] released orphan combat lease player={} state={} session={} on {}",
                    entity, orphan.state(), orphan.session(), reason);
        }
    }
}

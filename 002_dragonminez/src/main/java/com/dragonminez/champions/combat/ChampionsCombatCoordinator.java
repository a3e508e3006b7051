/*
 * Keeps one process-wide lease per entity UUID, so an entity can belong to at most one combat
 * session at a time. A lease records the current combat state, the owning session id and a
 * generation number. Callers acquire a lease, alone or as an all-or-nothing group, move it between
 * states under the same session, and then release it by session, by session plus generation, or
 * for a whole session at once. All table access holds the class lock. Player logout and respawn
 * drop any lease the player still holds, whatever its session.
 */
package com.dragonminez.champions.combat;

import com.mojang.logging.LogUtils;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicLong;

import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "dragonminez")
public final class ChampionsCombatCoordinator {
    /**
     * Plain HashMap, so every read and write happens under the class monitor, either through the
     * synchronized static methods or the explicit block in releaseOrphan.
     */
    private static final Map<UUID, Lease> LEASES = new HashMap<>();
    /**
     * Each incrementAndGet yields a new generation (1, 2, 3, ...); a group acquire shares one
     * value among all of its members.
     */
    private static final AtomicLong GENERATIONS = new AtomicLong();

    private ChampionsCombatCoordinator() {
    }

    public enum State {
        SUPER_DASH, DASH_CLASH, FLOW_COMBAT, KI_CAST, CINEMATIC_SKILL,
        GRAB_HOLDER, GRAB_VICTIM, PURSUIT, AIR_RECOVERY, COUNTER_STEP,
        COMBAT_BURST, MELEE_CLASH, RECOVERY
    }

    public record Lease(State state, UUID session, long generation) {
    }

    /**
     * An entity that already has a lease is refused even when the caller's session already owns
     * it, so there is no re-entrant acquire.
     */
    public static synchronized boolean tryAcquire(UUID entity, State state, UUID session) {
        if (entity == null || state == null || session == null || LEASES.containsKey(entity))
            return false;
        LEASES.put(entity, new Lease(state, session, GENERATIONS.incrementAndGet()));
        return true;
    }

    /** Atomically acquires every participant or leaves the global lease table unchanged. */
    public static synchronized boolean tryAcquire(Collection<UUID> entities, State state, UUID session) {
        if (entities == null || entities.isEmpty() || state == null || session == null) return false;
        Set<UUID> unique = new HashSet<>();
        // The first loop only checks; nothing is written until every entry passes. A null entry, a
        // repeat such as [A, A], or any entity that already has a lease returns false with the
        // table untouched.
        for (UUID entity : entities) if (entity == null || !unique.add(entity) || LEASES.containsKey(entity)) return false;
        long generation = GENERATIONS.incrementAndGet();
        for (UUID entity : unique) LEASES.put(entity, new Lease(state, session, generation));
        return true;
    }

    /** Moves the session's lease to the next state, keeping its generation. */
    public static synchronized boolean transition(UUID entity, UUID session, State next) {
        Lease current = LEASES.get(entity);
        // A null session fails the equals check, so it never transitions. The generation is
        // carried over so that a later generation-checked release still matches after any number
        // of state moves.
        if (current == null || !current.session().equals(session) || next == null) return false;
        LEASES.put(entity, new Lease(next, session, current.generation()));
        return true;
    }

    /** Atomically advances the same session for every participant. */
    public static synchronized boolean transition(Collection<UUID> entities, UUID session, State next) {
        if (entities == null || entities.isEmpty() || session == null || next == null) return false;
        Set<UUID> unique = new HashSet<>();
        // The checks run for every member before the second loop writes, so a failure leaves all
        // leases as they were. Each member keeps its own generation, which may differ if members
        // were acquired separately.
        for (UUID entity : entities) {
            if (entity == null || !unique.add(entity)) return false;
            Lease current = LEASES.get(entity);
            if (current == null || !current.session().equals(session)) return false;
        }
        for (UUID entity : unique) {
            Lease current = LEASES.get(entity);
            LEASES.put(entity, new Lease(next, session, current.generation()));
        }
        return true;
    }

    public static synchronized boolean isBusy(UUID entity) {
        return entity != null && LEASES.containsKey(entity);
    }

    public static synchronized boolean owns(UUID entity, UUID session) {
        Lease lease = entity == null ? null : LEASES.get(entity);
        return lease != null && lease.session().equals(session);
    }

    public static synchronized Lease lease(UUID entity) {
        return entity == null ? null : LEASES.get(entity);
    }

    public static synchronized void release(UUID entity, UUID session) {
        Lease lease = entity == null ? null : LEASES.get(entity);
        // A null session releases whatever lease the entity has. Otherwise only the owning session
        // can release it.
        if (lease != null && (session == null || lease.session().equals(session)))
            LEASES.remove(entity);
    }

    /** Releases only when both the session and the lease generation match. */
    public static synchronized boolean release(UUID entity, UUID session, long generation) {
        // Guards against releasing a newer lease. For example, a session acquires at generation 5,
        // releases, and reacquires at generation 7; release(entity, session, 5) then returns false
        // and the lease stays.
        Lease lease = entity == null ? null : LEASES.get(entity);
        if (lease == null || session == null || !lease.session().equals(session)
                || lease.generation() != generation) return false;
        LEASES.remove(entity);
        return true;
    }

    public static synchronized Map<UUID, Lease> snapshot() {
        // Immutable copy taken under the lock; later lease changes are not reflected in it.
        return Map.copyOf(LEASES);
    }

    public static synchronized void releaseSession(UUID session) {
        // Removes every entity leased to this session in one pass.
        if (session != null)
            LEASES.entrySet().removeIf(entry -> entry.getValue().session().equals(session));
    }

    public static synchronized void clear() {
        LEASES.clear();
    }

    /**
     * LOWEST priority makes this run after handlers registered at higher priorities for the same
     * event.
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
        // Only the removal holds the lock; logging happens after the monitor is released.
        synchronized (ChampionsCombatCoordinator.class) {
            orphan = entity == null ? null : LEASES.remove(entity);
        }
        if (orphan != null) LogUtils.getLogger().info(
                "[Champions] released orphan combat lease player={} state={} session={} on {}",
                entity, orphan.state(), orphan.session(), reason);
    }
}

/*
 * Keeps a server-wide registry of combat sessions, each a group of one to eight participants
 * running one ability through named phases, with an expiry tick and a cooldown end tick. begin
 * validates and registers a session, refusing participants still indexed to a live session and
 * letting a Forge start event veto it; phase, commitCooldown and extendExpiry then move it along,
 * and complete or cancel close it. Three static maps are shared under the class lock: open
 * sessions by id, the session each exclusive participant is bound to, and a bounded last-target
 * map. A server tick watchdog cancels broken or overdue sessions, server stop cancels all of them,
 * and state changes are pushed to online participants as session packets.
 */
package com.dragonminez.champions.combat;

import com.dragonminez.champions.api.event.ChampionsCombatEndEvent;
import com.dragonminez.champions.api.event.ChampionsCombatPhaseEvent;
import com.dragonminez.champions.api.event.ChampionsCombatStartEvent;
import com.dragonminez.champions.network.ChampionsCombatSessionS2C;
import com.dragonminez.common.network.NetworkHandler;
import com.mojang.logging.LogUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.slf4j.Logger;

@Mod.EventBusSubscriber(modid = "dragonminez")
public final class ChampionsCombatEngine {
    public static final String NONE = "";
    private static final Logger LOGGER = LogUtils.getLogger();
    /**
     * Cap on the last-target map; rememberTarget evicts entries beyond it.
     */
    private static final int MAX_LAST_TARGETS = 2048;
    /**
     * Holds only open sessions: close removes the entry before marking the session closed.
     */
    private static final Map<UUID, Session> SESSIONS = new HashMap<>();
    /**
     * Participant to session id, filled only for participants accepted by isExclusiveParticipant;
     * entries pointing at a session no longer in SESSIONS are pruned lazily by begin and
     * byParticipant.
     */
    private static final Map<UUID, UUID> BY_PARTICIPANT = new HashMap<>();
    /**
     * Access order is on, so a read through lastTarget also refreshes an entry and eviction drops
     * the least recently read or written participant.
     */
    private static final LinkedHashMap<UUID, UUID> LAST_TARGET_BY_PARTICIPANT =
            new LinkedHashMap<>(64, 0.75F, true);

    private ChampionsCombatEngine() {}

    /**
     * Participants failing this check still take part in the session but are never indexed in
     * BY_PARTICIPANT, so they never block or get found for another session.
     */
    static boolean isExclusiveParticipant(UUID participant, UUID sessionId) {
        return participant != null && sessionId != null && ChampionsCombatCoordinator.owns(participant, sessionId);
    }

    /**
     * Mutable fields change only inside the engine under the class lock; participants() hands out
     * an immutable copy rather than the live map.
     */
    public static final class Session {
        private final UUID id;
        private final String ability;
        private final Map<UUID, String> participants;
        private final UUID target;
        private final long startedAt;
        private long expiresAt;
        private long cooldownEndsAt;
        private String phase;
        /**
         * Stays empty while open; close sets it to the close reason.
         */
        private String result = "";
        /**
         * Cleared on close so the callback can run at most once.
         */
        private Cleanup cleanup;
        private boolean closed;

        private Session(UUID id, String ability, String phase, Map<UUID, String> participants,
                        UUID target, long startedAt, long expiresAt, long cooldownEndsAt, Cleanup cleanup) {
            this.id = id;
            this.ability = ability;
            this.phase = phase;
            // The LinkedHashMap copy keeps the caller's order, which sync follows when sending and
            // sessionClock follows when picking whose level supplies the time.
            this.participants = new LinkedHashMap<>(participants);
            this.target = target;
            this.startedAt = startedAt;
            this.expiresAt = expiresAt;
            this.cooldownEndsAt = cooldownEndsAt;
            this.cleanup = cleanup;
        }

        public UUID id() { return id; }
        public String ability() { return ability; }
        public String phase() { return phase; }
        public Map<UUID, String> participants() { return Map.copyOf(participants); }
        public UUID target() { return target; }
        public long startedAt() { return startedAt; }
        public long expiresAt() { return expiresAt; }
        public long cooldownEndsAt() { return cooldownEndsAt; }
        public String result() { return result; }
        public boolean closed() { return closed; }
    }

    /**
     * Receives the close reason; only the cancel path runs it, complete does not.
     */
    @FunctionalInterface
    public interface Cleanup {
        void run(String reason);
    }

    /**
     * Every check runs before anything is stored, so a false return leaves no state behind.
     * Example: A is exclusive and indexed to session X; if X has already been removed the stale
     * entry is dropped and A is accepted, but if X is still open begin fails.
     */
    public static synchronized boolean begin(MinecraftServer server, UUID id, String ability, String phase,
                                             Map<UUID, String> participants, UUID target, long startedAt,
                                             long expiresAt, long cooldownEndsAt, Cleanup cleanup) {
        if (server == null || id == null || !validId(ability) || !validPhase(phase)
                || participants == null || participants.isEmpty() || participants.size() > 8 || SESSIONS.containsKey(id)) {
            return false;
        }
        for (UUID participant : participants.keySet()) {
            if (participant == null) return false;
            // Non-exclusive participants skip the busy check entirely.
            if (!isExclusiveParticipant(participant, id)) continue;
            UUID indexed = BY_PARTICIPANT.get(participant);
            if (indexed != null && !SESSIONS.containsKey(indexed)) {
                BY_PARTICIPANT.remove(participant, indexed);
                indexed = null;
            }
            if (indexed != null) return false;
        }
        ChampionsCombatStartEvent event = new ChampionsCombatStartEvent(server, id, ability, participants);
        // A cancelled start event aborts before the session is stored or synced.
        if (MinecraftForge.EVENT_BUS.post(event)) return false;
        // Clamps keep expiry at least one tick after the start and the cooldown no earlier than
        // it: startedAt 1000 with expiresAt 900 becomes 1001.
        Session session = new Session(id, ability, phase, participants, target, startedAt,
                Math.max(startedAt + 1, expiresAt), Math.max(startedAt, cooldownEndsAt), cleanup);
        SESSIONS.put(id, session);
        for (UUID participant : participants.keySet()) {
            if (isExclusiveParticipant(participant, id)) {
                BY_PARTICIPANT.put(participant, id);
            }
            // A participant who is also the target is not recorded as its own last target.
            if (target != null && !participant.equals(target)) rememberTarget(participant, target);
        }
        sync(server, session, true);
        return true;
    }

    /**
     * Re-points an exclusive participant at this session; it fails only while the participant is
     * indexed to another session that is still open, and a stale entry is overwritten.
     */
    public static synchronized boolean bind(UUID id, UUID participant) {
        Session session = SESSIONS.get(id);
        if (session == null || session.closed || participant == null
                || !session.participants.containsKey(participant)
                || !isExclusiveParticipant(participant, id)) {
            return false;
        }
        UUID indexed = BY_PARTICIPANT.get(participant);
        if (indexed != null && !indexed.equals(id) && SESSIONS.containsKey(indexed)) return false;
        BY_PARTICIPANT.put(participant, id);
        return true;
    }

    public static synchronized boolean commitCooldown(MinecraftServer server, UUID id, long cooldownEndsAt) {
        Session session = SESSIONS.get(id);
        if (session == null || session.closed) return false;
        // The new end can move earlier or later, but never before the start; clients get the new
        // remaining cooldown at once.
        session.cooldownEndsAt = Math.max(session.startedAt, cooldownEndsAt);
        sync(server, session, true);
        return true;
    }

    /**
     * Expiry here may shrink as well as grow, clamped to startedAt + 1. The phase event is posted
     * only when the name changes and its result is ignored, so it cannot veto; the sync runs
     * either way.
     */
    public static synchronized boolean phase(MinecraftServer server, UUID id, String phase, long expiresAt) {
        Session session = SESSIONS.get(id);
        if (session == null || session.closed || !validPhase(phase)) return false;
        String previous = session.phase;
        session.phase = phase;
        session.expiresAt = Math.max(session.startedAt + 1, expiresAt);
        if (!previous.equals(phase)) {
            MinecraftForge.EVENT_BUS.post(new ChampionsCombatPhaseEvent(server, id, session.ability, previous, phase));
        }
        sync(server, session, true);
        return true;
    }

    /**
     * Only lengthens the expiry and sends no packet, so clients keep the old duration until the
     * next sync.
     */
    public static synchronized boolean extendExpiry(UUID id, long expiresAt) {
        Session session = SESSIONS.get(id);
        if (session == null || session.closed || expiresAt <= session.expiresAt) return false;
        session.expiresAt = expiresAt;
        return true;
    }

    public static synchronized Session byParticipant(UUID participant) {
        // A binding whose session is gone is removed here and null is returned.
        UUID id = participant == null ? null : BY_PARTICIPANT.get(participant);
        Session session = id == null ? null : SESSIONS.get(id);
        if (id != null && session == null) BY_PARTICIPANT.remove(participant, id);
        return session;
    }

    public static synchronized UUID lastTarget(UUID participant) {
        return participant == null ? null : LAST_TARGET_BY_PARTICIPANT.get(participant);
    }

    public static synchronized Session byId(UUID id) {
        return id == null ? null : SESSIONS.get(id);
    }

    public static synchronized List<Session> snapshot() {
        return List.copyOf(SESSIONS.values());
    }

    /**
     * Completion skips the cleanup callback and reports completed=true; a null result becomes
     * "complete".
     */
    public static boolean complete(MinecraftServer server, UUID id, String result) {
        return close(server, id, true, result == null ? "complete" : result, false);
    }

    /**
     * Cancellation runs the cleanup and reports completed=false; a null reason becomes
     * "cancelled".
     */
    public static boolean cancel(MinecraftServer server, UUID id, String reason) {
        return close(server, id, false, reason == null ? "cancelled" : reason, true);
    }

    /**
     * Finds the session only through the participant index, so a non-exclusive participant cannot
     * cancel a session this way.
     */
    public static boolean cancelParticipant(MinecraftServer server, UUID participant, String reason) {
        Session session = byParticipant(participant);
        return session != null && cancel(server, session.id, reason);
    }

    /**
     * Map changes happen under the lock; the cleanup, the lease release, the final packet and the
     * end event run after it is released. Removing from SESSIONS first makes any second close of
     * the same id return false.
     */
    private static boolean close(MinecraftServer server, UUID id, boolean completed, String reason,
                                 boolean invokeCleanup) {
        Cleanup cleanup;
        Session closedSession;
        String ability;
        synchronized (ChampionsCombatEngine.class) {
            Session session = SESSIONS.remove(id);
            if (session == null || session.closed) return false;
            session.closed = true;
            session.result = reason;
            for (UUID participant : session.participants.keySet()) {
                // Two-argument remove deletes only bindings pointing at this session, leaving a
                // participant's binding to some other session intact.
                BY_PARTICIPANT.remove(participant, id);
            }
            cleanup = session.cleanup;
            session.cleanup = null;
            ability = session.ability;
            closedSession = session;
        }
        try {
            if (invokeCleanup && cleanup != null) cleanup.run(reason);
        } catch (RuntimeException exception) {
            LOGGER.error("Champions combat cleanup failed for {} ({}, {})", id, ability, reason, exception);
        } finally {
            ChampionsCombatCoordinator.releaseSession(id);
        }
        LOGGER.debug("[Champions] Combat session closed: id={} ability={} result={} cleanup={}",
                id, ability, reason, invokeCleanup);
        // The closing packet has active=false and a zero duration but still carries the remaining
        // cooldown.
        sync(server, closedSession, false);
        MinecraftForge.EVENT_BUS.post(new ChampionsCombatEndEvent(server, id, ability, completed, reason));
        return true;
    }

    /**
     * Only END phase ticks run the watchdog. Ids are collected under the lock and cancelled
     * afterwards, since cancel removes entries from SESSIONS and would alter the map
     * mid-iteration.
     */
    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;
        MinecraftServer server = event.getServer();
        List<UUID> stale = new ArrayList<>();
        synchronized (ChampionsCombatEngine.class) {
            for (Session session : SESSIONS.values()) {
                long now = sessionClock(server, session);
                boolean missing = session.participants.keySet().stream().anyMatch(participant -> !entityExists(server, participant));
                // A lost lease counts only for participants whose index still points at this
                // session.
                boolean lostLease = session.participants.keySet().stream().anyMatch(participant ->
                        session.id.equals(BY_PARTICIPANT.get(participant))
                                && !ChampionsCombatCoordinator.owns(participant, session.id));
                // Twenty ticks of grace: with expiresAt 1000 the session is cancelled on the first
                // check where the clock reads 1021 or more.
                if (missing || lostLease || now > session.expiresAt + 20L) {
                    // Missing participants win over a lost lease, which wins over expiry; this
                    // reason is only logged, since the cancel itself always passes "watchdog".
                    String reason = missing ? "participant_missing" : lostLease ? "lease_lost" : "expired";
                    LOGGER.warn("[Champions] Combat session watchdog: id={} ability={} reason={} now={} expiresAt={} participants={}",
                            session.id, session.ability, reason, now, session.expiresAt, session.participants.keySet());
                    stale.add(session.id);
                }
            }
        }
        for (UUID id : stale) cancel(server, id, "watchdog");
    }

    /**
     * Each session is cancelled so its cleanup runs, then all three maps are emptied, dropping
     * remembered last targets as well.
     */
    @SubscribeEvent
    public static void onServerStopping(ServerStoppingEvent event) {
        List<UUID> ids;
        synchronized (ChampionsCombatEngine.class) {
            ids = new ArrayList<>(SESSIONS.keySet());
        }
        for (UUID id : ids) cancel(event.getServer(), id, "server_stopping");
        synchronized (ChampionsCombatEngine.class) {
            SESSIONS.clear();
            BY_PARTICIPANT.clear();
            LAST_TARGET_BY_PARTICIPANT.clear();
        }
    }

    /**
     * Called from begin under the lock; the first key in access order is the least recently used
     * one and is evicted until the size is back at the cap.
     */
    private static void rememberTarget(UUID participant, UUID target) {
        LAST_TARGET_BY_PARTICIPANT.put(participant, target);
        while (LAST_TARGET_BY_PARTICIPANT.size() > MAX_LAST_TARGETS) {
            UUID eldest = LAST_TARGET_BY_PARTICIPANT.keySet().iterator().next();
            LAST_TARGET_BY_PARTICIPANT.remove(eldest);
        }
    }

    /**
     * Requires a lower-case namespaced form of up to 96 chars: "dragonminez:combat/grab" passes,
     * while "Grab" or a value without a colon fails.
     */
    private static boolean validId(String value) {
        return value != null && !value.isBlank() && value.length() <= 96
                && value.matches("[a-z0-9_.-]+:[a-z0-9_/.-]+");
    }

    /**
     * Phases are upper-case letters, digits and underscores, up to 48 chars, such as "STARTUP".
     */
    private static boolean validPhase(String value) {
        return value != null && !value.isBlank() && value.length() <= 48 && value.matches("[A-Z0-9_]+");
    }

    private static boolean entityExists(MinecraftServer server, UUID uuid) {
        // Tries m_6846_().m_11259_ first, then m_8791_ on each level from m_129785_.
        if (server.m_6846_().m_11259_(uuid) != null) return true;
        for (ServerLevel level : server.m_129785_()) {
            if (level.m_8791_(uuid) != null) return true;
        }
        return false;
    }

    /**
     * Uses the game time of the level holding the first participant found, in participant order;
     * if none is found it falls back to m_129783_().
     */
    private static long sessionClock(MinecraftServer server, Session session) {
        if (server == null || session == null) return 0L;
        for (UUID participant : session.participants.keySet()) {
            if (participant == null) continue;
            ServerPlayer player = server.m_6846_().m_11259_(participant);
            if (player != null) return player.m_9236_().m_46467_();
            for (ServerLevel level : server.m_129785_()) {
                Entity entity = level.m_8791_(participant);
                if (entity != null) return level.m_46467_();
            }
        }
        return server.m_129783_().m_46467_();
    }

    private static void sync(MinecraftServer server, Session session, boolean active) {
        if (server == null || session == null) return;
        long now = sessionClock(server, session);
        // A closed session sends zero duration; both remaining values are clamped by bounded.
        int duration = active ? bounded(session.expiresAt - now) : 0;
        int cooldown = bounded(session.cooldownEndsAt - now);
        for (Map.Entry<UUID, String> entry : session.participants.entrySet()) {
            ServerPlayer player = server.m_6846_().m_11259_(entry.getKey());
            // Offline participants are skipped; each packet carries that participant's own role
            // string from the map.
            if (player == null) continue;
            NetworkHandler.sendToPlayer(new ChampionsCombatSessionS2C(
                    session.ability, session.phase, session.id, entry.getValue(),
                    0F, duration, cooldown, active), player);
        }
    }

    private static int bounded(long ticks) {
        // Clamps remaining ticks to 0..72000: -5 becomes 0 and 100000 becomes 72000.
        return (int) Math.max(0, Math.min(72000, ticks));
    }
}

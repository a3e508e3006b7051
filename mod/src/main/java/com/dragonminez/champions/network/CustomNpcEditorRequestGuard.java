/*
 * Keeps two insertion-ordered, size-capped tables shared by every caller: open editor sessions
 * keyed by player and session id, and request keys already accepted. register records a session
 * bound to one entity id and UUID. accept later checks a request against that binding and lets
 * each player, session and request combination through only once. Both methods run under the class
 * lock, and both first drop sessions whose expiry tick is below the current tick.
 */
package com.dragonminez.champions.network;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

final class CustomNpcEditorRequestGuard {

    private static final int MAX_REQUESTS = 2048;
    private static final int MAX_SESSIONS = 512;
    private static final Map<String, Boolean> SEEN = new LinkedHashMap<>();

    private static final Map<String, Session> SESSIONS = new LinkedHashMap<>();

    private CustomNpcEditorRequestGuard() {
    }

    static synchronized void register(UUID player, UUID session, int entityId, UUID target, long tick) {
        if (player == null || session == null || target == null) {
            return;
        }

        prune(tick);
        // An editor session stays valid for 12000 server ticks.
        SESSIONS.put(player + ":" + session, new Session(entityId, target, tick + 12000L));
        // Once there are more than 512 sessions, the oldest inserted keys are evicted first.
        // Putting an existing key again does not move it in a LinkedHashMap, so a re-registered
        // session keeps its old position in the eviction order.
        while (SESSIONS.size() > MAX_SESSIONS) {
            SESSIONS.remove(SESSIONS.keySet().iterator().next());
        }
    }

    static synchronized boolean accept(
            UUID player, UUID session, UUID request, int entityId, UUID target, long tick
    ) {
        if (player == null || session == null || request == null) {
            return false;
        }
        prune(tick);
        Session active = SESSIONS.get(player + ":" + session);
        // The request is rejected unless the session exists and was registered for this exact
        // entity id and UUID. A mismatch does not use up the request id, because the id is
        // recorded only further down.
        if (active == null || active.entityId != entityId || !active.entityUuid.equals(target)) {
            return false;
        }

        // Because the key joins player, session and request ids, the same request UUID may appear
        // again under another session.
        String key = player + ":" + session + ":" + request;
        if (SEEN.containsKey(key)) {
            return false;
        }
        SEEN.put(key, Boolean.TRUE);
        // Once there are more than 2048 entries, the earliest accepted keys are evicted first.
        while (SEEN.size() > MAX_REQUESTS) {
            SEEN.remove(SEEN.keySet().iterator().next());
        }
        return true;
    }

    private static void prune(long tick) {
        // Expiry is exclusive. A session registered at tick 100 holds 12100, so it still passes at
        // tick 12100 and is removed from tick 12101 on.
        SESSIONS.entrySet().removeIf(entry -> entry.getValue().expiresAt < tick);
    }

    private record Session(int entityId, UUID entityUuid, long expiresAt) {
    }
}

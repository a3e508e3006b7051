/*
 * Tracks on the client which entity holds which victim in a grab, fed by combat-state messages
 * through accept and aged by tick. Each hold belongs to a session, lasts until a tick deadline and
 * records its victim when known. Ending phases close a session and delete its holds; up to 128
 * closed sessions are remembered so a late HOLD for them is ignored. isHolding, victimOf and
 * forEachHeld treat holds past their deadline as absent even before tick removes them.
 */
package com.dragonminez.champions.client;

import com.dragonminez.champions.combat.GrabPushPolicy;
import com.dragonminez.champions.network.ChampionsCombatStateS2C;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.UUID;
import java.util.function.BiConsumer;
import java.util.function.IntPredicate;

/** Client-local registry of active grab holds. */
public final class ChampionsGrabPoseState {
    public static final ChampionsGrabPoseState INSTANCE = new ChampionsGrabPoseState();
    private final Map<Integer, Hold> holds = new HashMap<>();
    private final LinkedHashSet<UUID> closed = new LinkedHashSet<>();
    /**
     * Counter advanced only by tick(); until and started are measured in it.
     */
    private long tick;

    /**
     * For messages without a victim; a refresh of the same session keeps the stored victim.
     */
    public void accept(int attacker, UUID session, ChampionsCombatStateS2C.Kind kind,
            ChampionsCombatStateS2C.Phase phase, int remaining) {
        accept(attacker, -1, session, kind, phase, remaining);
    }

    public void accept(int attacker, int victim, UUID session, ChampionsCombatStateS2C.Kind kind,
            ChampionsCombatStateS2C.Phase phase, int remaining) {
        // Only GRAB messages with a session and a phase are used, and a session equal to new
        // UUID(0, 0) is ignored.
        if (kind != ChampionsCombatStateS2C.Kind.GRAB || session == null || phase == null
                || session.equals(new UUID(0, 0))) return;
        if (phase == ChampionsCombatStateS2C.Phase.END || phase == ChampionsCombatStateS2C.Phase.THROW
                || phase == ChampionsCombatStateS2C.Phase.REJECTED) {
            close(session);
            // Removes this session's holds under every attacker, not only the sender.
            holds.values().removeIf(hold -> hold.session.equals(session));
            return;
        }
        // Only HOLD messages with a positive remaining time, for sessions not yet closed, create
        // or refresh a hold.
        if (attacker < 0 || phase != ChampionsCombatStateS2C.Phase.HOLD || remaining <= 0 || closed.contains(session)) return;
        Hold previous = holds.get(attacker);
        // A different session for the same attacker closes the older one, so its late messages
        // cannot bring it back.
        if (previous != null && !previous.session.equals(session)) close(previous.session);
        boolean sameSession = previous != null && previous.session.equals(session);
        // started survives refreshes of the same session, so the 20-tick grace in tick() counts
        // from the first HOLD.
        long started = sameSession ? previous.started : tick;
        // A known victim replaces the stored one; otherwise the same session keeps its previous victim.
        int heldVictim = victim >= 0 && victim != attacker ? victim
                : sameSession ? previous.victim : -1;
        // Duration is capped at 1200 ticks: at tick 100, remaining 5000 gives until 1300 and
        // remaining 40 gives 140.
        holds.put(attacker, new Hold(session, tick + Math.min(1_200, remaining), started, heldVictim));
    }

    /**
     * until is exclusive: the hold ends on the tick equal to it.
     */
    public boolean isHolding(int attacker) {
        Hold hold = holds.get(attacker);
        return hold != null && tick < hold.until;
    }

    public int victimOf(int attacker) {
        Hold hold = holds.get(attacker);
        return hold != null && tick < hold.until ? hold.victim : -1;
    }

    /**
     * True when either entity is registered as holding the other; self-pairs and negative ids are
     * rejected.
     */
    public boolean isHeldPair(int first, int second) {
        if (first < 0 || second < 0 || first == second) return false;
        return exactHeldPair(first, second, first) || exactHeldPair(first, second, second);
    }

    /** Both directions are accepted, but each holder contributes only its own registered victim. */
    private boolean exactHeldPair(int first, int second, int holder) {
        return GrabPushPolicy.attachedPair(first, second, holder, victimOf(holder),
                true, false);
    }

    /**
     * Yields only holders with a known victim.
     */
    public void forEachHeld(BiConsumer<Integer, Integer> visitor) {
        for (Map.Entry<Integer, Hold> entry : holds.entrySet()) {
            Hold hold = entry.getValue();
            // Expired holds are skipped here even if tick() has not removed them yet.
            if (tick >= hold.until || hold.victim < 0) continue;
            visitor.accept(entry.getKey(), hold.victim);
        }
    }

    public void tick(IntPredicate alive) {
        tick++;
        // Removes expired holds and, once a hold is more than 20 ticks old, any hold whose
        // attacker fails alive; a hold started at 10 is first checked against alive at tick 31.
        holds.entrySet().removeIf(entry -> tick >= entry.getValue().until
                || tick - entry.getValue().started > 20 && !alive.test(entry.getKey()));
    }

    /**
     * Resets the counter along with the maps so no stored deadline refers to the old count.
     */
    public void clear() {
        holds.clear();
        closed.clear();
        tick = 0;
    }


    private void close(UUID session) {
        closed.add(session);
        // Evicts in insertion order, oldest close first; closing a session that is already present
        // does not move it.
        while (closed.size() > 128) {
            closed.remove(closed.iterator().next());
        }
    }

    private record Hold(UUID session, long until, long started, int victim) {
    }

}

/*
 * Drives each player's Leviata session through WATCHED, OMENS, REVEAL, COMMITTED and AFTERMATH
 * from repeated tick calls. Each tick first aborts, advances or finishes existing sessions, asks
 * the Port once for a lethal outcome, and publishes snapshots. It then opens sessions for eligible
 * players below the trigger depth. Sessions are keyed by player and leave the map only through
 * stop, which attempts a terminal scene first.
 */
package com.dragonminez.champions.leviata;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

/** Closed Leviata state machine; damage is requested only after the strike duration has elapsed. */
public final class LeviataEngine {
    public record Target(UUID id, String dimension, String cosmosDimension, String scope, boolean realCosmosType,
                         double y, boolean alive, boolean spectator, boolean creative, boolean busy,
                         long cooldownUntilEpochMs) {
        /**
         * Any failed condition here aborts a running session as ineligible and blocks new ones.
         */
        boolean valid() { return id != null && dimension != null && dimension.equals(cosmosDimension) && realCosmosType && "global".equals(scope) && Double.isFinite(y) && alive && !spectator && !creative && !busy; }
    }

    public enum LethalResult { DEAD, CANCELED, STALE }
    public interface Port {
        void send(UUID player, LeviataScene scene);
        LethalResult lethal(UUID player, UUID session, String dimension, String scope);
        void cooldown(UUID player, long untilEpochMs);
    }

    private static final class Session {
        /**
         * The seed XORs the two UUID halves and masks to 31 bits, so it is never negative. Each
         * session keeps the config it began with; configure only affects enabled, triggerY, the
         * limits and later sessions.
         */
        final UUID id = UUID.randomUUID(), target; final String dimension, scope; final long began, seed;
        final LeviataConfig config; final int slotBudget; LeviataScene.Phase phase = LeviataScene.Phase.WATCHED; long phaseBegan, strikeBegan = -1, lastSent = Long.MIN_VALUE, sequence;
        boolean attempted; String result = "";
        Session(Target t, long now, LeviataConfig c, int slotBudget) { target = t.id; dimension = t.dimension; scope = t.scope; phaseBegan = now; began = now; seed = (id.getMostSignificantBits() ^ id.getLeastSignificantBits()) & 0x7fffffffL; config = c; this.slotBudget = slotBudget; }
    }

    private final Map<UUID, Session> sessions = new LinkedHashMap<>();
    private final Port port; private LeviataConfig config; private long lastNow = Long.MIN_VALUE;

    public LeviataEngine(LeviataConfig config, Port port) { this.config = Objects.requireNonNull(config); this.port = Objects.requireNonNull(port); }
    public void configure(LeviataConfig config) { this.config = Objects.requireNonNull(config); }
    public boolean active(UUID player) { return sessions.containsKey(player); }
    public int activeCount() { return sessions.size(); }
    public int reservedCreatures() { return sessions.values().stream().mapToInt(s -> s.slotBudget).sum(); }
    /**
     * attempted is set and the phase leaves COMMITTED in the same tick, so this holds only while
     * port.lethal runs for that session.
     */
    public boolean owns(UUID player, UUID session) { Session s = sessions.get(player); return s != null && s.id.equals(session) && s.phase == LeviataScene.Phase.COMMITTED && s.attempted; }

    /**
     * An earlier reading returns the last value seen, so phase ages computed from it never go
     * negative.
     */
    private long monotonic(long now) { if (lastNow == Long.MIN_VALUE || now > lastNow) lastNow = now; return lastNow; }

    public void tick(Collection<Target> online, long nowMs, long epochMs) {
        long now = monotonic(nowMs);
        Map<UUID, Target> targets = new LinkedHashMap<>();
        for (Target t : online) if (t != null && t.id() != null) targets.put(t.id(), t);
        for (Session s : new ArrayList<>(sessions.values())) {
            // The first matching reason wins. Withdrawal counts only before COMMITTED, so climbing
            // above withdrawalY after the commit no longer ends the session.
            Target t = targets.get(s.target); String abort = !config.enabled() ? "disabled" : t == null ? "offline" : !t.valid() ? "ineligible"
                    : !s.dimension.equals(t.dimension) || !s.scope.equals(t.scope) ? "context_changed" : now - s.began > s.config.maxSessionMs() ? "timeout" : beforeCommit(s) && t.y > s.config.withdrawalY() ? "withdrew" : null;
            if (abort != null) { stop(s, now, epochMs, abort); continue; }
            boolean changed = advance(s, now);
            if (s.phase == LeviataScene.Phase.AFTERMATH && now - s.phaseBegan >= s.config.aftermathMs()) {
                stop(s, now, epochMs, s.result); continue;
            }
            // attempted is set before the call, so even a throwing call is never repeated, and a
            // RuntimeException counts as CANCELED.
            if (s.phase == LeviataScene.Phase.COMMITTED && s.strikeBegan >= 0 && !s.attempted && now - s.strikeBegan >= s.config.strikeMs()) {
                s.attempted = true;
                LethalResult result;
                try { result = port.lethal(s.target, s.id, s.dimension, s.scope); }
                catch (RuntimeException failure) { result = LethalResult.CANCELED; }
                // If the port call removed or replaced this player's session, the old object is
                // left untouched.
                if (sessions.get(s.target) != s) continue;
                s.result = result == LethalResult.DEAD ? "lethal_accepted" : result == LethalResult.STALE ? "stale_target" : "lethal_canceled";
                s.phase = LeviataScene.Phase.AFTERMATH; s.phaseBegan = now; changed = true;
            }
            // Unchanged sessions are resent only every snapshotMs.
            if (!changed && s.lastSent != Long.MIN_VALUE && now - s.lastSent < s.config.snapshotMs()) continue;
            publish(s, now, epochMs, false, "");
        }
        if (!config.enabled()) return;
        for (Target t : targets.values()) if (!sessions.containsKey(t.id) && t.valid() && t.y <= config.triggerY() && epochMs >= t.cooldownUntilEpochMs && sessions.size() < config.maxSessions()) {
            // Budget is what the global creature pool has left, capped per player. With defaults
            // of 64 global and 4 each, a seventeenth session gets 0 and is skipped, though 32
            // sessions are allowed.
            int budget = Math.min(config.maxCreaturesPerPlayer(), config.maxCreaturesGlobal() - reservedCreatures());
            if (budget <= 0) continue;
            // The cooldown starts when the session opens. safeAdd caps at Long.MAX_VALUE instead
            // of overflowing.
            Session s = new Session(t, now, config, budget); sessions.put(t.id, s); port.cooldown(t.id, safeAdd(epochMs, config.cooldownMs())); publish(s, now, epochMs, false, "");
        }
    }

    private static long safeAdd(long a, long b) { return a > Long.MAX_VALUE - b ? Long.MAX_VALUE : a + b; }
    private static boolean beforeCommit(Session s) { return s.phase == LeviataScene.Phase.WATCHED || s.phase == LeviataScene.Phase.OMENS || s.phase == LeviataScene.Phase.REVEAL; }

    private static boolean advance(Session s, long now) {
        // Moves at most one step per call and restarts the phase clock, so a long gap between
        // ticks still advances only one phase. In COMMITTED, strikeBegan is stamped after
        // commitLeadMs.
        long age = now - s.phaseBegan; LeviataScene.Phase next = s.phase == LeviataScene.Phase.WATCHED && age >= s.config.watchedMs() ? LeviataScene.Phase.OMENS
                : s.phase == LeviataScene.Phase.OMENS && age >= s.config.omensMs() ? LeviataScene.Phase.REVEAL
                : s.phase == LeviataScene.Phase.REVEAL && age >= s.config.revealMs() ? LeviataScene.Phase.COMMITTED : null;
        if (next != null) { s.phase = next; s.phaseBegan = now; return true; }
        if (s.phase == LeviataScene.Phase.COMMITTED && s.strikeBegan < 0 && age >= s.config.commitLeadMs()) { s.strikeBegan = now; return true; }
        return false;
    }

    public void disconnect(UUID player, long nowMs, long epochMs) { Session s = sessions.get(player); if (s != null) stop(s, monotonic(nowMs), epochMs, "disconnected"); }
    public void stopAll(long nowMs, long epochMs, String reason) { long now = monotonic(nowMs); for (Session s : new ArrayList<>(sessions.values())) stop(s, now, epochMs, reason); }
    /**
     * finally removes the session even if the terminal send throws.
     */
    private void stop(Session s, long now, long epoch, String reason) { try { publish(s, now, epoch, true, reason); } finally { sessions.remove(s.target); } }

    private void publish(Session s, long now, long epoch, boolean terminal, String reason) {
        s.lastSent = now; long age = Math.max(0, now - s.phaseBegan), elapsed = Math.max(0, now - s.began); boolean jump = s.phase == LeviataScene.Phase.COMMITTED && s.strikeBegan >= 0;
        List<LeviataScene.Creature> creatures = terminal ? List.of() : creatures(s, now, jump);
        // Darkness rises through 0.18, 0.48, 0.68 and 0.82 from WATCHED to COMMITTED. AFTERMATH
        // uses 0.30, and a terminal scene sends 0.
        float black = s.phase == LeviataScene.Phase.WATCHED ? 0.18f : s.phase == LeviataScene.Phase.OMENS ? 0.48f
                : s.phase == LeviataScene.Phase.REVEAL ? 0.68f : s.phase == LeviataScene.Phase.COMMITTED ? 0.82f : 0.30f;
        // The pre-increment makes the first scene carry 1, which LeviataClientView needs because
        // it rejects 0 for an unseen session.
        port.send(s.target, new LeviataScene("dmz.leviata.scene/1", s.id, ++s.sequence, s.target, s.dimension,
                terminal ? LeviataScene.Phase.STOP : s.phase, elapsed, age, jump ? Math.max(0, now - s.strikeBegan) : 0, s.config.commitLeadMs(), s.config.strikeMs(), epoch, s.seed, creatures,
                terminal ? "" : s.phase == LeviataScene.Phase.WATCHED ? "leviata.warning.observed" : beforeCommit(s) ? "leviata.warning.retreat" : s.phase == LeviataScene.Phase.COMMITTED ? "leviata.warning.committed" : "",
                !terminal && beforeCommit(s), terminal ? 0 : black, jump, terminal, reason));
    }

    private List<LeviataScene.Creature> creatures(Session s, long now, boolean jump) {
        if (s.phase == LeviataScene.Phase.WATCHED || s.phase == LeviataScene.Phase.AFTERMATH) return List.of();
        // The count grows 1, 2, 3 through OMENS, REVEAL and the commit lead, then becomes 4 once
        // the strike begins. It is capped by the session's slot budget.
        int wanted = s.phase == LeviataScene.Phase.OMENS ? 1 : s.phase == LeviataScene.Phase.REVEAL ? 2 : s.strikeBegan < 0 ? 3 : 4;
        int count = Math.min(wanted, s.slotBudget);
        List<LeviataScene.Creature> result = new ArrayList<>(count);
        for (int i = 0; i < count; i++) result.add(LeviataMotion.creature(s.phase, now - s.began, now - s.phaseBegan, jump ? now - s.strikeBegan : 0, s.seed, jump, s.config.commitLeadMs(), s.config.strikeMs(), i));
        return result;
    }
}

/*
 * Serves saga goal state to players and forwards goal claims to a registered callback that owns
 * the ledger. Client requests enter through receive, which either pushes state or runs claim;
 * claim filters keys against the ledger state from the callback's estado answer and against the
 * player's own quest completion, then sends what is left to resgatar. Every reply is a
 * SagaGoalsStateS2C built by push from the live SagaGoalsTable rows, the ledger's paid, archived
 * and pending lists, and an Event. Logins schedule a delayed push in LOGIN_PUSH, which the
 * end-of-tick handler drains. Server stop drops the callback, the schedule and the goal table.
 */
package com.dragonminez.champions.metas;

import com.dragonminez.champions.api.metas.ChampionsSagaGoalsApi;
import com.dragonminez.champions.metas.net.SagaGoalsActionC2S;
import com.dragonminez.champions.metas.net.SagaGoalsStateS2C;
import com.dragonminez.common.network.NetworkHandler;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsProvider;
import com.mojang.logging.LogUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.server.ServerLifecycleHooks;

import org.slf4j.Logger;

/**
 * The server side of the integration: it asks the registered callback for
 * the ledger state and forwards claims to it.
 *
 * <p>The instance never chooses a currency or an account — it only asks
 * to RESGATAR — so the rules stay on the callback's side.</p>
 *
 * <p>Each goal merely observes {@code isQuestCompleted(saga, mission)}.
 * This mod never completes missions.</p>
 */
@Mod.EventBusSubscriber(modid = "dragonminez")
public final class SagaGoalsService {
    private static final Logger LOG = LogUtils.getLogger();

    /** ~5 server seconds after login. */
    private static final int LOGIN_DELAY = 100;
    /**
     * In nanoseconds, compared with System.nanoTime differences in warn, so callback failures are
     * logged at most once per 60 seconds, shared across all players.
     */
    private static final long WARN_EVERY = 60_000_000_000L;

    /** What a push carries besides the state: ready keys or the outcome of a claim. */
    public record Event(byte type, List<String> keys, int nonce,
                        List<SagaGoalsLedger.Outcome> outcomes, String credited) {
        /**
         * Type codes used by the factories are 0 for no event, 1 ready, 2 claim result and 3 login
         * reminder; only claim events carry a nonce, outcomes and a credited amount other than
         * "0".
         */
        public static Event none() {
            return new Event((byte) 0, List.of(), 0, List.of(), "0");
        }

        static Event ready(List<String> keys) {
            return new Event((byte) 1, keys, 0, List.of(), "0");
        }

        static Event reminder(List<String> keys) {
            return new Event((byte) 3, keys, 0, List.of(), "0");
        }

        static Event claim(int nonce, List<SagaGoalsLedger.Outcome> outcomes, String credited) {
            return new Event((byte) 2, List.of(), nonce, outcomes, credited);
        }
    }

    /**
     * Null means the integration is disabled; set by configure and cleared on server stop, and
     * read into a local before each callback call so it cannot turn null between check and use.
     */
    private static volatile ChampionsSagaGoalsApi.Callback callback;
    /** Player id to the server tick at which the login push is due. */
    private static final Map<UUID, Integer> LOGIN_PUSH = new HashMap<>();
    /**
     * Zero means no warning has been logged yet, so the first failure is always logged.
     */
    private static long lastWarn;

    private SagaGoalsService() {
    }

    public static void configure(ChampionsSagaGoalsApi.Callback value) {
        callback = value;
        // Pushes the new status to everyone online; when refreshAll's server checks fail, players
        // only see the change on their next push.
        refreshAll();
    }

    public static boolean configured() {
        return callback != null;
    }

    /**
     * The client's message is only a request: state and rules are
     * answered by the callback.
     */
    public static void receive(ServerPlayer player, SagaGoalsActionC2S message) {
        if (player == null || player.m_9232_()) return;

        // Action 0 is a plain state request; every other action is treated as a claim, where 2
        // means claim every goal.
        if (message.action() == 0) {
            push(player, Event.none());
            return;
        }

        claim(player, message);
    }

    /** Answers a claim with a BUSY outcome. */
    public static void busy(ServerPlayer player, int nonce) {
        if (player == null || player.m_9232_()) return;

        // Answers without consulting the callback: empty rows and ledger lists, plus one BUSY
        // outcome under the key "busy:1" carrying the caller's nonce so the client can match it to
        // its request.
        NetworkHandler.sendToPlayer(new SagaGoalsStateS2C(
                status(), false, SagaGoalsTable.revision(),
                List.of(), List.of(), List.of(), List.of(),
                (byte) 2, List.of(), nonce,
                List.of(new SagaGoalsLedger.Outcome("busy:1", SagaGoalsLedger.Code.BUSY, "0")),
                "0"), player);
    }

    /** Pushes a READY event with the known, distinct keys of the list. */
    public static boolean notifyReady(ServerPlayer player, String keysCsv) {
        // Keeps only keys present in the live table, first occurrence only, in input order; for "
        // a:1,a:1,x:9" with only a:1 defined, the result is [a:1]. Null or no known keys pushes a
        // plain state instead of READY.
        List<String> keys = new ArrayList<>();
        if (keysCsv != null) {
            for (String raw : keysCsv.split(",")) {
                String key = raw.trim();
                if (SagaGoalsTable.get(key) != null && !keys.contains(key)) {
                    keys.add(key);
                }
            }
        }

        push(player, keys.isEmpty() ? Event.none() : Event.ready(keys));
        return true;
    }

    /** Pushes the state to everyone online, only when called on the server thread. */
    public static void refreshAll() {
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        if (server == null || !server.m_18695_()) return;

        for (ServerPlayer player : server.m_6846_().m_11314_()) {
            push(player, Event.none());
        }
    }

    /**
     * Eligible for resgate: native completion says yes and the ledger does
     * not block the key. Asks the callback for the ledger state.
     */
    public static List<String> readyKeys(ServerPlayer player) {
        return readyKeys(player, ledger(player));
    }

    private static List<String> readyKeys(ServerPlayer player, SagaGoalsLedger.State state) {
        List<String> keys = new ArrayList<>();
        // An unreachable or unparsed ledger yields no ready keys, so a ledger failure never
        // reports goals as ready.
        if (!state.valid()) return keys;

        for (SagaGoalsTable.Goal goal : SagaGoalsTable.goals()) {
            // The ledger block is checked first, which skips the stats lookup for goals already
            // handled.
            if (state.blocked(goal.key())) continue;
            if (nativeDone(player, goal)) keys.add(goal.key());
        }
        return keys;
    }

    /* STATE ---------------------------------------------------------- */

    private static byte status() {
        // 0 means disabled, either because no callback is set or because the table is empty; 1
        // means enabled. The three-argument push can lower 1 to 2 when the ledger state is
        // invalid.
        if (callback == null) return (byte) 0;
        if (SagaGoalsTable.isEmpty()) return (byte) 0;
        return (byte) 1;
    }

    public static void push(ServerPlayer player, Event event) {
        if (player == null || player.m_9232_()) return;

        // Disabled skips the ledger call.
        byte status = status();
        // When disabled, INVALID is passed instead of calling the callback, so no estado call
        // happens.
        push(player, event, status == 0
                ? SagaGoalsLedger.State.INVALID : ledger(player));
    }

    /**
     * Taking the state as a parameter lets callers that already fetched it reuse it, keeping each
     * push to at most one estado call.
     */
    private static void push(ServerPlayer player, Event event, SagaGoalsLedger.State state) {
        byte status = status();
        if (status == 0) {
            // The disabled reply sends no rows and no ledger lists but still delivers the event,
            // so claim outcomes still reach the client.
            NetworkHandler.sendToPlayer(new SagaGoalsStateS2C(
                    status, true, SagaGoalsTable.revision(),
                    List.of(), List.of(), List.of(), List.of(),
                    event.type(), event.keys(), event.nonce(), event.outcomes(),
                    event.credited()), player);
            return;
        }

        // Status 2 still sends the goal rows, so the client can list goals while the ledger cannot
        // be read.
        if (!state.valid()) status = 2;

        List<SagaGoalsStateS2C.Row> rows = new ArrayList<>();
        for (SagaGoalsTable.Goal goal : SagaGoalsTable.goals()) {
            rows.add(new SagaGoalsStateS2C.Row(
                    goal.sagaKey(), goal.nativeSagaId(), goal.mission(), goal.amount()));
        }

        NetworkHandler.sendToPlayer(new SagaGoalsStateS2C(
                status, true, SagaGoalsTable.revision(), rows,
                List.copyOf(state.paid()), List.copyOf(state.archived()), List.copyOf(state.pending()),
                event.type(), event.keys(), event.nonce(), event.outcomes(), event.credited()), player);
    }

    /* LEDGER — blocking call into the callback ------------------------ */

    private static SagaGoalsLedger.State ledger(ServerPlayer player) {
        ChampionsSagaGoalsApi.Callback cb = callback;
        if (cb == null || player == null) return SagaGoalsLedger.State.INVALID;

        try {
            // estado receives the player's name and UUID string; an answer
            // SagaGoalsLedger.parseState cannot understand becomes an invalid state and a
            // throttled warning.
            SagaGoalsLedger.State state = SagaGoalsLedger.parseState(
                    cb.estado(player.m_36316_().getName(), player.m_20148_().toString()));
            if (!state.valid()) warn("estado", player, "answer not understood");
            return state;
        } catch (RuntimeException | LinkageError e) {
            warn("estado", player, e.toString());
            return SagaGoalsLedger.State.INVALID;
        }
    }

    /**
     * Saga owns the criterion; this mod never writes it. A goal with a
     * wrong key simply finds no completed quest and is not ready — a claim
     * answers it as OPEN.
     */
    static boolean nativeDone(ServerPlayer player, SagaGoalsTable.Goal goal) {
        // A player without the stats capability counts as not done.
        return StatsProvider.get(StatsCapability.INSTANCE, player)
                .map(data -> data.getPlayerQuestData()
                        .isQuestCompleted(goal.nativeQuestKey()))
                .orElse(false);
    }

    /* RESGATE -------------------------------------------------------- */

    /** Checks the requested keys locally and forwards the claimable ones to the callback. */
    private static void claim(ServerPlayer player, SagaGoalsActionC2S message) {
        int nonce = message.nonce();
        ChampionsSagaGoalsApi.Callback cb = callback;
        // Claim-all takes every live goal key in table order; otherwise the client's keys are used
        // as sent, including duplicates and unknown keys.
        boolean all = message.action() == 2;

        List<String> requested = new ArrayList<>();
        if (all) {
            for (SagaGoalsTable.Goal goal : SagaGoalsTable.goals()) requested.add(goal.key());
        } else {
            requested.addAll(message.keys());
        }

        List<SagaGoalsLedger.Outcome> outcomes = new ArrayList<>();
        // With no callback or no goals, every requested key answers INVALID without calling the
        // callback; claim-all on an empty table therefore sends no outcomes.
        if (cb == null || SagaGoalsTable.isEmpty()) {
            for (String key : requested) {
                outcomes.add(new SagaGoalsLedger.Outcome(key, SagaGoalsLedger.Code.INVALID, "0"));
            }
            push(player, Event.claim(nonce, outcomes, "0"));
            return;
        }

        SagaGoalsLedger.State state = ledger(player);
        if (!state.valid()) {
            for (String key : requested) {
                outcomes.add(new SagaGoalsLedger.Outcome(key, SagaGoalsLedger.Code.FAILED, "0"));
            }
            // Claim-all sends no per-key FAILED outcomes, matching its silent skipping; passing
            // the state makes status 2 without a second estado call.
            push(player, Event.claim(nonce, all ? List.of() : outcomes, "0"), state);
            return;
        }

        List<String> forward = new ArrayList<>();
        for (String key : requested) {
            SagaGoalsTable.Goal goal = SagaGoalsTable.get(key);
            SagaGoalsLedger.Code early = null;

            // Checks run in this order, so the first match wins: a key that is both paid and
            // pending reports ALREADY, and native completion is only looked up for keys the ledger
            // does not block.
            if (goal == null) early = SagaGoalsLedger.Code.INVALID;
            else if (state.paid().contains(key)) early = SagaGoalsLedger.Code.ALREADY;
            else if (state.archived().contains(key)) early = SagaGoalsLedger.Code.ARCHIVED;
            else if (state.pending().contains(key)) early = SagaGoalsLedger.Code.PENDING;
            else if (!nativeDone(player, goal)) early = SagaGoalsLedger.Code.OPEN;

            if (early == null) {
                forward.add(key);
            } else if (!all) {
                /* Claiming everything silently skips goals that are not
                 * claimable; a single claim reports why. */
                outcomes.add(new SagaGoalsLedger.Outcome(key, early,
                        goal == null ? "0" : goal.amount()));
            }
        }

        String credited = "0";
        if (!forward.isEmpty()) {
            // A fresh 12-character id per forwarded claim, built from the first 12 hex digits of a
            // random UUID; "123e4567-e89b-..." gives "123e4567e89b". It is also logged as pedido
            // to correlate with the callback's records.
            String idempotency = UUID.randomUUID().toString().replace("-", "").substring(0, 12);

            SagaGoalsLedger.Claim answer;
            try {
                answer = SagaGoalsLedger.parseClaim(
                        cb.resgatar(player.m_36316_().getName(), player.m_20148_().toString(),
                                SagaGoalsLedger.csv(forward), idempotency));
            } catch (RuntimeException | LinkageError e) {
                warn("resgatar", player, e.toString());
                answer = SagaGoalsLedger.Claim.invalid();
            }

            // The first outcome per key wins; outcomes for keys that were not forwarded are never
            // looked up and so are dropped.
            Map<String, SagaGoalsLedger.Outcome> byKey = new HashMap<>();
            for (SagaGoalsLedger.Outcome outcome : answer.outcomes()) {
                byKey.putIfAbsent(outcome.key(), outcome);
            }

            int ok = 0;
            int limit = 0;
            for (String key : forward) {
                SagaGoalsLedger.Outcome outcome = byKey.get(key);
                // Any forwarded key missing from the reply, including every key after a thrown
                // call, becomes FAILED with the goal's amount; the key was found in the table when
                // it was forwarded.
                if (outcome == null) {
                    // Failed call or invalid reply shape: the key is reported as FAILED.
                    outcome = new SagaGoalsLedger.Outcome(key,
                            SagaGoalsLedger.Code.FAILED, SagaGoalsTable.get(key).amount());
                }
                // The ok and limit counts only feed the log line below.
                if (outcome.code() == SagaGoalsLedger.Code.OK) ok++;
                if (outcome.code() == SagaGoalsLedger.Code.LIMIT) limit++;
                outcomes.add(outcome);
            }

            // credited stays "0" unless the reply parsed as valid.
            if (answer.valid()) credited = answer.credited();

            LOG.info("[MetasSaga] resgate jogador={} pedido={} chaves={} ok={} teto={} creditado={}",
                    player.m_36316_().getName(), idempotency, forward.size(), ok, limit, credited);
        }

        // This push asks estado again, so the client receives the paid and pending lists as they
        // stand after the claim.
        push(player, Event.claim(nonce, outcomes, credited));
    }

    private static void warn(String what, ServerPlayer player, String detail) {
        long now = System.nanoTime();
        // The throttle is global: one player's failures can hide warnings about others within the
        // same window.
        if (lastWarn != 0L && now - lastWarn < WARN_EVERY) return;
        lastWarn = now;
        LOG.warn("[MetasSaga] callback {} failed for {}: {}", what,
                player == null ? "?" : player.m_36316_().getName(), detail);
    }

    /* EVENTS --------------------------------------------------------- */

    @SubscribeEvent
    public static void login(PlayerEvent.PlayerLoggedInEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        // The due tick is read through f_8924_, so a player without it gets no scheduled push.
        if (player.f_8924_ == null) return;

        // Due tick is the current tick plus LOGIN_DELAY; a login at tick 5000 becomes due at tick
        // 5100 or later.
        LOGIN_PUSH.put(player.m_20148_(), player.f_8924_.m_129921_() + LOGIN_DELAY);
    }

    @SubscribeEvent
    public static void logout(PlayerEvent.PlayerLoggedOutEvent event) {
        // Drops a pending push for a player who leaves early; the tick handler also skips players
        // it cannot find.
        LOGIN_PUSH.remove(event.getEntity().m_20148_());
    }

    @SubscribeEvent
    public static void tick(TickEvent.ServerTickEvent event) {
        // Runs once per tick at END and returns at once when nothing is scheduled.
        if (event.phase != TickEvent.Phase.END) return;
        if (LOGIN_PUSH.isEmpty()) return;

        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        if (server == null) return;
        int now = server.m_129921_();

        // Iterates a copy because entries are removed from LOGIN_PUSH inside the loop.
        for (Map.Entry<UUID, Integer> entry : List.copyOf(LOGIN_PUSH.entrySet())) {
            if (now < entry.getValue()) continue;
            // Removed before the player lookup, so a player who is gone is not retried on later
            // ticks.
            LOGIN_PUSH.remove(entry.getKey());

            ServerPlayer player = server.m_6846_().m_11259_(entry.getKey());
            if (player == null) continue;

            // Disabled sends no ledger consulta even on the reminder path.
            if (status() == 0) { push(player, Event.none()); continue; }

            // One consulta from here: the readiness reminder shares it.
            SagaGoalsLedger.State state = ledger(player);
            // Reuses the state fetched above, so the reminder and the state push share one estado
            // call.
            List<String> ready = readyKeys(player, state);

            // The reminder event is only sent when at least one goal is ready; otherwise the
            // player gets a plain state push.
            push(player, ready.isEmpty() ? Event.none() : Event.reminder(ready), state);
        }
    }

    @SubscribeEvent
    public static void stopped(ServerStoppedEvent event) {
        // Clearing everything means the next server start in the same process stays disabled until
        // configure is called and a table is published.
        callback = null;
        LOGIN_PUSH.clear();
        SagaGoalsTable.clear();
    }
}

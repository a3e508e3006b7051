package com.dragonminez.champions.combat;
import com.dragonminez.champions.fight.reactions.HitReactions;
import com.dragonminez.champions.network.ChampionsCombatApproachStateS2C;
import com.dragonminez.champions.network.ChampionsCombatStateS2C;
import com.dragonminez.common.combat.util.CombatGeometry;
import com.dragonminez.common.config.CombatConfig;
import com.dragonminez.common.config.ConfigManager;
import com.dragonminez.common.network.C2S.CombatAttackRequestC2S;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;
import com.mojang.logging.LogUtils;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.slf4j.Logger;

/**
 * All combat state lives in static maps keyed by entity UUID and is advanced only from the server
 * tick handler below, so entries from every level share these maps.
 */
@Mod.EventBusSubscriber(modid = "dragonminez")
public final class ChampionsCombatService {
    private static final Logger LOGGER = LogUtils.getLogger();

    /**
     * A session can be stored under each of its participants' UUIDs, so ticking goes through
     * distinct() to advance each session once per tick.
     */
    private static final Map<UUID, FlowSession> FLOW_BY_ENTITY = new HashMap<>();
    private static final Map<UUID, GrabSession> GRAB_BY_ENTITY = new HashMap<>();
    private static final Map<UUID, ThrowState> THROWS = new HashMap<>();
    private static final Map<UUID, Integer> LAST_SEQUENCE = new HashMap<>();
    private static final Map<UUID, Long> BLOCK_INTENT_UNTIL = new HashMap<>();
    private static final Set<UUID> BLOCK_RELEASE_REQUIRED = new HashSet<>();
    private static final Map<UUID, Long> BLOCK_REACTIVATION_NOT_BEFORE = new HashMap<>();
    private static final Map<UUID, Long> COUNTER_COOLDOWN = new HashMap<>();
    private static final Map<UUID, ParryFollowup> PARRY_FOLLOWUPS = new HashMap<>();
    private static final Map<UUID, LaunchWindow> LAUNCH_WINDOWS = new HashMap<>();
    private static final Map<UUID, PursuitState> PURSUITS = new HashMap<>();
    private static final Map<UUID, RecoveryState> AIR_RECOVERIES = new HashMap<>();
    private static final Map<UUID, CounterStepState> COUNTER_STEPS = new HashMap<>();
    /**
     * Holds the map sizes the watchdog last logged, so it logs again only when they change or on
     * the 200-tick heartbeat.
     */
    private static String lastWatchdogFingerprint = "";
    /**
     * Shared by every counter step; the stopping distance passed to each step is derived from this
     * value's standoff().
     */
    private static final ChampionsCombatApproach.Parameters COUNTER_STEP_APPROACH = new ChampionsCombatApproach.Parameters(0.42, 1.40, 1.55, 0.14, 24.0);

    /**
     * A follow-up window keyed by the player who may use it. visibleClosed records that
     * FOLLOWUP_END was already sent, so the end is sent at most once.
     */
    private static final class ParryFollowup {
        final UUID id;
        final UUID attacker;
        final long openedAt;
        final long expiresAt;
        boolean visibleClosed;

        ParryFollowup(UUID id, UUID attacker, long openedAt, long expiresAt) {
            this.id = id;
            this.attacker = attacker;
            this.openedAt = openedAt;
            this.expiresAt = expiresAt;
        }

        /**
         * Config is read on every call, so a changed grace applies to windows already open. A
         * negative grace is clamped to 0, so grace never ends before expiry: expiresAt 1000 with
         * grace 5 gives 1005, and with grace -3 gives 1000.
         */
        long graceExpiresAt() {
            CombatConfig.ChampionsCombatConfig combat = ConfigManager.getCombatConfig().getChampionsCombat();
            return expiresAt + Math.max(0, combat.followupPacketGraceTicks());
        }
    }

    private enum ApproachTerminal { ARRIVED, BLOCKED, INVALID, TIMEOUT, LEASE_LOST, TARGET_INVALID }

    private static final class ThrowState {
        final UUID victim;
        final UUID holder;
        final ResourceKey<Level> dimension;
        final long startedAt;
        Vec3 previous;
        final Snapshot victimSnapshot;
        final CombatStatusSnapshot victimStatusSnapshot;
        final UUID sessionId;

        ThrowState(UUID victim, UUID holder, ResourceKey<Level> dimension, long startedAt, Vec3 previous, Snapshot victimSnapshot, CombatStatusSnapshot victimStatusSnapshot, UUID sessionId) {
            this.victim = victim;
            this.holder = holder;
            this.dimension = dimension;
            this.startedAt = startedAt;
            this.previous = previous;
            this.victimSnapshot = victimSnapshot;
            this.victimStatusSnapshot = victimStatusSnapshot;
            // After construction sessionId is never null.
            this.sessionId = sessionId == null ? new UUID(0L, 0L) : sessionId;
        }
    }

    /**
     * committed becomes true once stamina is paid and cooldowns have started, and it never resets.
     * closed makes finishCounterStep run its body only once.
     */
    private static final class CounterStepState {
        final UUID id;
        final UUID attacker;
        final UUID victim;
        final ResourceKey<Level> dimension;
        final long startedAt;
        final Snapshot snapshot;
        final CombatAttackRequestC2S request;
        final float reservedStamina;
        final int travelBudget;
        boolean committed;
        boolean visualStarted;
        ApproachTerminal terminal;
        boolean closed;

        CounterStepState(UUID id, UUID attacker, UUID victim, ResourceKey<Level> dimension, long startedAt, Snapshot snapshot, CombatAttackRequestC2S request, float reservedStamina, int travelBudget) {
            this.id = id;
            this.attacker = attacker;
            this.victim = victim;
            this.dimension = dimension;
            this.startedAt = startedAt;
            this.snapshot = snapshot;
            this.request = request;
            this.reservedStamina = Math.max(0.0F, reservedStamina);
            // The travel budget is clamped to 8..30 ticks: 40 becomes 30, and 3 becomes 8.
            this.travelBudget = Math.max(8, Math.min(30, travelBudget));
        }
    }

    private static final class RecoveryState {
        final UUID id;
        final UUID entity;
        final ResourceKey<Level> dimension;
        final long startedAt;
        final Snapshot snapshot;
        final int durationTicks;
        Vec3 destination;
        boolean teleported;
        boolean reactionRecovery;
        boolean closed;

        RecoveryState(UUID id, UUID entity, ResourceKey<Level> dimension, long startedAt, Snapshot snapshot, int durationTicks) {
            this.id = id;
            this.entity = entity;
            this.dimension = dimension;
            this.startedAt = startedAt;
            this.snapshot = snapshot;
            // Duration is at least 1 tick, so a zero or negative value still lets the recovery run
            // briefly before timing out.
            this.durationTicks = Math.max(1, durationTicks);
        }
    }

    private static void tickCounterStep(MinecraftServer server, CounterStepState state) {
        ServerLevel level = server.m_129880_(state.dimension);
        LivingEntity attacker = living(level, state.attacker);
        LivingEntity victim = living(level, state.victim);
        ChampionsCombatDebug.serverVerbose(
                ChampionsCombatDebug.Category.COUNTER,
                "tick session=%s elapsed=%d attacker=%s victim=%s distance=%.3f velocity=%s committed=%s",
                state.id,
                level == null ? -1L : level.m_46467_() - state.startedAt,
                attacker == null ? null : attacker.m_20148_(),
                victim == null ? null : victim.m_20148_(),
                attacker == null || victim == null ? -1D : (double) (float) Math.sqrt(attacker.m_20280_(victim)),
                attacker == null ? Vec3.f_82478_ : attacker.m_20184_(),
                state.committed);
        // Any missing, dead, downed or untargetable participant ends the step without executing.
        // The player binding made here is used for payment below.
        if (level == null || !(attacker instanceof ServerPlayer player) || victim == null || !attacker.m_6084_() || !victim.m_6084_()
                || ChampionsCombatEligibility.blocksDownedOffense(attacker)
                || !ChampionsCombatEligibility.canTarget(attacker, victim)) {
            state.terminal = ApproachTerminal.TARGET_INVALID;
            finishCounterStep(server, state, false);
            return;
        }
        // Another session has taken the attacker's lease. Finishing still runs, but the owner
        // check there skips restoring a snapshot over the new session.
        if (!ChampionsCombatCoordinator.owns(state.attacker, state.id)) {
            state.terminal = ApproachTerminal.LEASE_LOST;
            finishCounterStep(server, state, false);
            return;
        }
        long elapsed = level.m_46467_() - state.startedAt;
        // The comparison is strict. With a budget of 8, elapsed 8 still travels, and elapsed 9
        // times out unless that tick arrives.
        boolean expired = elapsed > state.travelBudget;
        ChampionsCombatApproach.Result result = ChampionsCombatApproach.step(
                level, attacker, victim, COUNTER_STEP_APPROACH,
                ChampionsCombatApproach.standoff(COUNTER_STEP_APPROACH.standoff()));
        ChampionsCombatDebug.serverVerbose(
                ChampionsCombatDebug.Category.APPROACH,
                "counter step session=%s result=%s distance=%.3f velocity=%s",
                state.id,
                result,
                (float) Math.sqrt(attacker.m_20280_(victim)),
                attacker.m_20184_());
        if (result == ChampionsCombatApproach.Result.BLOCKED || result == ChampionsCombatApproach.Result.INVALID) {
            state.terminal = result == ChampionsCombatApproach.Result.BLOCKED
                    ? ApproachTerminal.BLOCKED : ApproachTerminal.INVALID;
            ChampionsCombatDebug.server(ChampionsCombatDebug.Category.COUNTER,
                    "cancel session=%s reason=%s", state.id, result);
            finishCounterStep(server, state, false);
            return;
        }
        // These flags are reapplied on every live tick. finishCounterStep puts the attacker back
        // from the snapshot.
        attacker.m_20242_(true);
        attacker.f_19812_ = true;
        face(attacker, victim);
        // START goes out on the first travelling tick and UPDATE on later ones. STOP is sent only
        // from finishCounterStep.
        if (result == ChampionsCombatApproach.Result.TRAVELLING) {
            if (!state.visualStarted) {
                state.visualStarted = true;
                sendApproachState(attacker, state.id, ChampionsCombatApproachStateS2C.Presentation.COUNTER_STEP,
                        ChampionsCombatApproachStateS2C.Phase.START,
                        attacker.m_20184_());
            } else {
                sendApproachState(attacker, state.id, ChampionsCombatApproachStateS2C.Presentation.COUNTER_STEP,
                        ChampionsCombatApproachStateS2C.Phase.UPDATE,
                        attacker.m_20184_());
            }
        }
        // Stamina is paid once, on the first travelling or arriving tick. An expired travelling
        // tick never pays, but arriving on an expired tick still does.
        if (!state.committed
                && (result == ChampionsCombatApproach.Result.TRAVELLING || result == ChampionsCombatApproach.Result.ARRIVED)
                && (!expired || result == ChampionsCombatApproach.Result.ARRIVED)) {
            StatsData stats = StatsProvider.get(StatsCapability.INSTANCE, player).orElse(null);
            // A failed payment leaves terminal unset, so finishCounterStep records it as INVALID.
            if (!payResources(player, stats, state.reservedStamina, 0.0F)) {
                finishCounterStep(server, state, false);
                return;
            }
            state.committed = true;
            CombatConfig.ChampionsCombatConfig combat = ConfigManager.getCombatConfig().getChampionsCombat();
            ChampionsCombatCooldowns.start(
                    player,
                    "ChampionsCounterStep",
                    combat.parryFollowupCooldownTicks(),
                    COUNTER_COOLDOWN,
                    level.m_46467_());
            // The local cooldown and the engine cooldown use the same end tick: now plus
            // parryFollowupCooldownTicks.
            ChampionsCombatEngine.commitCooldown(
                    server,
                    state.id,
                    level.m_46467_() + combat.parryFollowupCooldownTicks());
        }
        if (result == ChampionsCombatApproach.Result.ARRIVED) {
            state.terminal = ApproachTerminal.ARRIVED;
            // ARRIVED always passes through the commit block first, so execute is true unless
            // payment failed and returned above.
            finishCounterStep(server, state, state.committed);
        } else if (expired) {
            state.terminal = ApproachTerminal.TIMEOUT;
            finishCounterStep(server, state, false);
        }
    }

    private static void finishCounterStep(MinecraftServer server, CounterStepState state, boolean execute) {
        if (state == null || state.closed) return;
        if (state.terminal == null) state.terminal = execute ? ApproachTerminal.ARRIVED : ApproachTerminal.INVALID;
        state.closed = true;
        // The two-argument remove drops the entry only if it is still this state, so a newer step
        // for the same attacker survives.
        COUNTER_STEPS.remove(state.attacker, state);
        ServerLevel level = server == null ? null : server.m_129880_(state.dimension);
        LivingEntity attacker = participant(server, level, state.attacker);
        LivingEntity victim = participant(server, level, state.victim);
        if (attacker != null) {
            sendApproachState(attacker, state.id, ChampionsCombatApproachStateS2C.Presentation.COUNTER_STEP,
                    ChampionsCombatApproachStateS2C.Phase.STOP,
                    Vec3.f_82478_);
        }
        // Only the lease owner restores the snapshot, and a committed step also has its motion
        // zeroed. Otherwise another session controls the attacker and is left alone.
        if (attacker != null && ChampionsCombatCoordinator.owns(state.attacker, state.id)) {
            if (execute || state.committed) {
                restore(attacker, state.snapshot, false);
                attacker.m_20256_(Vec3.f_82478_);
            } else {
                restore(attacker, state.snapshot, true);
            }
        }
        // The session is released after the ownership check above, because that check needs the
        // lease still held.
        ChampionsCombatCoordinator.releaseSession(state.id);
        if (execute) {
            // The client sees FOLLOWUP_STRIKE before the engine completes and the strike runs, and
            // FOLLOWUP_END after the strike.
            sendState(attacker, victim, ChampionsCombatStateS2C.Kind.FOLLOW_UP, ChampionsCombatStateS2C.Phase.FOLLOWUP_STRIKE, 8, state.id);
        }
        ChampionsCombatEngine.complete(server, state.id, execute ? "arrived" : "cancelled");
        if (execute && attacker instanceof ServerPlayer player && victim != null && player.m_6084_()) {
            ChampionsMeleeAuthority.executeCounterStep(player, state.request);
            sendState(
                    attacker,
                    victim,
                    ChampionsCombatStateS2C.Kind.FOLLOW_UP,
                    ChampionsCombatStateS2C.Phase.FOLLOWUP_END,
                    0,
                    state.id);
        }
        if (!execute) {
            // A cancelled approach still ends the follow-up visual.
            sendState(attacker, victim, ChampionsCombatStateS2C.Kind.FOLLOW_UP,
                    ChampionsCombatStateS2C.Phase.FOLLOWUP_END, 0, state.id);
        }
        // The reservation is cleared last, after every packet and the strike.
        clearExactReservation(state.attacker);
        ChampionsCombatDebug.server(ChampionsCombatDebug.Category.COUNTER,
                "finish session=%s terminal=%s execute=%s committed=%s",
                state.id, state.terminal, execute, state.committed);
    }

    private static void tickRecovery(MinecraftServer server, RecoveryState state) {
        ServerLevel level = server.m_129880_(state.dimension);
        LivingEntity entity = living(level, state.entity);
        // The recovery ends when the level or entity is gone, the entity dies, the lease is lost
        // or the duration is exceeded.
        if (level == null || entity == null || !entity.m_6084_() || !ChampionsCombatCoordinator.owns(state.entity, state.id)
                || level.m_46467_() - state.startedAt > state.durationTicks) {
            finishRecovery(server, state);
            return;
        }
        // Reaction recoveries only wait here for their end conditions; HitReactions.cancelRecovery
        // handles them at finish.
        if (state.reactionRecovery) return;
        entity.m_20242_(true);
        if (state.destination != null) {
            Vec3 delta = CombatGeometry.point(entity, entity.m_20182_(), state.destination).m_82546_(entity.m_20182_());
            // Within 0.12 blocks the entity stops and the destination is dropped, so later ticks
            // fall through to damping.
            if (delta.m_82553_() <= 0.12) {
                state.destination = null;
                entity.m_20256_(Vec3.f_82478_);
            } else {
                var step = ChampionsCombatApproach.boundedStep(
                        delta, entity.m_20184_(),
                        new ChampionsCombatApproach.Parameters(0.45, 1.60, 0.0, 0.10, 16.0));
                // A blocked sweep drops the destination instead of moving into geometry, and the
                // recovery continues with damping.
                if (ChampionsCombatApproach.sweepClear(level, entity, step)) {
                    entity.m_20256_(step);
                } else {
                    state.destination = null;
                }
            }
        } else {
            Vec3 motion = entity.m_20184_();
            // Per-tick damping: horizontal speed scales by 0.78 and vertical by 0.65, so a
            // horizontal 1.0 becomes 0.78, then about 0.61.
            entity.m_20334_(motion.f_82479_ * 0.78, motion.f_82480_ * 0.65, motion.f_82481_ * 0.78);
        }
        entity.f_19812_ = true;
        if (entity instanceof ServerPlayer player) player.f_19864_ = true;
    }

    private static void finishRecovery(MinecraftServer server, RecoveryState state) {
        if (state == null || state.closed) return;
        state.closed = true;
        AIR_RECOVERIES.remove(state.entity, state);
        boolean ownsLease = ChampionsCombatCoordinator.owns(state.entity, state.id);
        // Restoring is allowed when this recovery still owns the lease or no other session has
        // claimed the entity.
        boolean mayRestore = ownsLease || !ChampionsCombatCoordinator.isBusy(state.entity);
        ServerLevel level = server == null ? null : server.m_129880_(state.dimension);
        LivingEntity entity = living(level, state.entity);
        // If the entity is not found in the recorded dimension, a player with that UUID is looked
        // up across the server.
        if (entity == null && server != null) entity = server.m_6846_().m_11259_(state.entity);
        if (mayRestore) {
            if (state.reactionRecovery) {
                HitReactions.cancelRecovery(entity);
            } else {
                restore(entity, state.snapshot, !state.teleported);
                if (state.teleported && entity != null) entity.m_20256_(Vec3.f_82478_);
            }
        }
        ChampionsCombatCoordinator.release(state.entity, state.id);
        LaunchWindow window = LAUNCH_WINDOWS.get(state.entity);
        // Only the launch window opened by this same session is ended with the recovery.
        if (window != null && state.id.equals(window.id)) {
            LivingEntity attacker = living(level, window.attacker);
            if (attacker == null && server != null) attacker = server.m_6846_().m_11259_(window.attacker);
            sendState(attacker, entity, window.kind, ChampionsCombatStateS2C.Phase.FOLLOWUP_END, 0, window.id);
            removeLaunchWindow(window);
        }
    }

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        // Runs once per server tick, in the END phase only.
        if (event.phase != TickEvent.Phase.END) return;
        MinecraftServer server = event.getServer();
        // Every 20 ticks the watchdog logs map sizes when they change, or every 200 ticks
        // regardless, and cooldown snapshots are resent.
        if (server.m_129921_() % 20 == 0) {
            String watchdogFingerprint = GRAB_BY_ENTITY.size() + "/" + THROWS.size() + "/"
                    + BLOCK_INTENT_UNTIL.size() + "/" + BLOCK_RELEASE_REQUIRED.size()
                    + "/" + LAST_SEQUENCE.size();
            if (server.m_129921_() % 200 == 0 || !watchdogFingerprint.equals(lastWatchdogFingerprint)) {
                ChampionsCombatDebug.server(ChampionsCombatDebug.Category.STATE,
                        "watchdog gameTime=%d grabMap=%d throwMap=%d blockIntent=%d blockReleaseLatch=%d sequences=%d",
                        server.m_129783_().m_46467_(), GRAB_BY_ENTITY.size(), THROWS.size(),
                        BLOCK_INTENT_UNTIL.size(), BLOCK_RELEASE_REQUIRED.size(), LAST_SEQUENCE.size());
                lastWatchdogFingerprint = watchdogFingerprint;
            }
            // Periodically resend each player's cooldown snapshot.
            for (ServerPlayer player : server.m_6846_().m_11314_()) syncCooldownSnapshot(player);
        }
        for (FlowSession session : distinct(FLOW_BY_ENTITY.values())) {
            // Each session tick is isolated. A RuntimeException finishes only that session, so the
            // rest still tick and its entities are released.
            try { tickFlow(server, session); }
            catch (RuntimeException exception) {
                LOGGER.error("Flow State session {} failed; releasing both participants", session.id, exception);
                finishFlow(server, session, false);
            }
        }
        for (GrabSession session : distinct(GRAB_BY_ENTITY.values())) {
            try { tickGrab(server, session); }
            catch (RuntimeException exception) {
                LOGGER.error("Combat Grab session {} failed; releasing holder and victim", session.id, exception);
                finishGrab(server, session, false, null);
            }
        }
        for (PursuitState state : distinct(PURSUITS.values())) {
            try { tickPursuit(server, state); }
            catch (RuntimeException exception) {
                LOGGER.error("Pursuit session {} failed; releasing movement", state.id, exception);
                finishPursuit(server, state);
            }
        }
        for (CounterStepState state : distinct(COUNTER_STEPS.values())) {
            try {
                tickCounterStep(server, state);
            } catch (RuntimeException exception) {
                LOGGER.error("Counter Step session {} failed; releasing movement", state.id, exception);
                finishCounterStep(server, state, false);
            }
        }
        for (RecoveryState state : distinct(AIR_RECOVERIES.values())) {
            try { tickRecovery(server, state); }
            catch (RuntimeException exception) {
                LOGGER.error("Air recovery session {} failed; releasing movement", state.id, exception);
                finishRecovery(server, state);
            }
        }
        cleanupPendingDashIntents(server);
        for (LaunchWindow window : distinct(LAUNCH_WINDOWS.values())) {
            ServerLevel windowLevel = server.m_129880_(window.dimension);
            // If the window's level is not loaded, another level's game time is used.
            long gameTime = windowLevel == null ? server.m_129783_().m_46467_() : windowLevel.m_46467_();
            // Windows with an active pursuit are not expired here.
            if (window.pursuitActive) continue;
            // The visible close and the removal are separate checks, so a window can close visibly
            // and be removed in the same tick.
            if (window.visibleExpired(gameTime)) {
                sendLaunchEnd(server, window);
                window.visibleClosed = true;
                ChampionsCombatDebug.server(ChampionsCombatDebug.Category.PURSUIT,
                        "input window closed visibly session=%s sourceSession=%s tick=%d acceptUntil=%d",
                        window.id, window.sourceSessionId, gameTime, window.inputAcceptUntil);
            }
            if (window.expired(gameTime)) {
                removeLaunchWindow(window);
                ChampionsCombatDebug.server(ChampionsCombatDebug.Category.PURSUIT,
                        "launch window removed session=%s sourceSession=%s tick=%d strike=%s",
                        window.id, window.sourceSessionId, gameTime, window.strikeReady);
            }
        }
        // Iterates over a copy, so tickThrow may remove entries from THROWS.
        for (ThrowState state : new ArrayList<>(THROWS.values())) tickThrow(server, state);
        // Housekeeping runs every 32 ticks. Block intents are dropped for offline players or once
        // the player's own level time reaches the stored tick.
        if ((server.m_129921_() & 31) == 0) {
            clearExpiredNpcCooldowns(server);
            BLOCK_INTENT_UNTIL.entrySet().removeIf(entry -> {
                ServerPlayer online = server.m_6846_().m_11259_(entry.getKey());
                return online == null || entry.getValue() <= online.m_9236_().m_46467_();
            });
            BLOCK_REACTIVATION_NOT_BEFORE.entrySet().removeIf(entry ->
                    entry.getValue() <= server.m_129921_());
        }
        PARRY_FOLLOWUPS.entrySet().removeIf(entry -> {
            ServerPlayer online = server.m_6846_().m_11259_(entry.getKey());
            // A follow-up for an offline player is dropped without sending FOLLOWUP_END.
            if (online == null) return true;
            ParryFollowup followup = entry.getValue();
            long now = online.m_9236_().m_46467_();
            // The window closes visibly at expiry; the entry is kept until its grace period ends.
            if (now > followup.expiresAt && !followup.visibleClosed) {
                LivingEntity target = living(online.m_284548_(), followup.attacker);
                sendState(online, target, ChampionsCombatStateS2C.Kind.FOLLOW_UP,
                        ChampionsCombatStateS2C.Phase.FOLLOWUP_END, 0, followup.id);
                followup.visibleClosed = true;
                ChampionsCombatDebug.server(ChampionsCombatDebug.Category.COUNTER,
                        "window closed visibly session=%s player=%s expires=%d grace=%d",
                        followup.id, online.m_20148_(), followup.expiresAt, followup.graceExpiresAt());
            }
            // The entry is removed only after the grace period, so packets arriving just after the
            // visible close still find it.
            return now > followup.graceExpiresAt();
        });
    }

}

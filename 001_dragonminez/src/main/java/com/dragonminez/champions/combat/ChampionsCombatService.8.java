package com.dragonminez.champions.combat;
import com.dragonminez.champions.fight.defesa.GuardaJuiz;
import com.dragonminez.champions.fight.reactions.HitReactions;
import com.dragonminez.champions.linhagem.LinhagemServico;
import com.dragonminez.champions.network.ChampionsCombatApproachStateS2C;
import com.dragonminez.champions.network.ChampionsCombatStateS2C;
import com.dragonminez.common.combat.util.CombatGeometry;
import com.dragonminez.common.config.CombatConfig;
import com.dragonminez.common.config.ConfigManager;
import com.dragonminez.common.config.LutaConfig;
import com.dragonminez.common.config.LutaDefenseConfig;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "dragonminez")
public final class ChampionsCombatService {
    /**
     * Per-entity state maps are keyed by entity UUID. The finish methods remove entries with
     * remove(key, value), so a newer state stored under the same key is never dropped by an older
     * one closing.
     */
    private static final Map<UUID, Long> COUNTER_COOLDOWN = new HashMap<>();
    private static final Map<UUID, LaunchWindow> LAUNCH_WINDOWS = new HashMap<>();
    private static final Map<UUID, PursuitState> PURSUITS = new HashMap<>();
    private static final Map<UUID, RecoveryState> AIR_RECOVERIES = new HashMap<>();
    private static final Map<UUID, CounterStepState> COUNTER_STEPS = new HashMap<>();

    /**
     * Why an approach ended. It is recorded on the state and written to the debug log when the
     * state finishes.
     */
    private enum ApproachTerminal {
        ARRIVED,
        BLOCKED,
        INVALID,
        TIMEOUT,
        LEASE_LOST,
        TARGET_INVALID
    }

    /**
     * One airborne recovery for one entity. The closed flag makes finishRecovery run only once,
     * however many paths reach it.
     */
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
        RecoveryState(UUID id, UUID entity, ResourceKey<Level> dimension, long startedAt, Snapshot snapshot, int ticks) {
            this.id = id;
            this.entity = entity;
            this.dimension = dimension;
            this.startedAt = startedAt;
            this.snapshot = snapshot;
            // A zero or negative duration becomes 1 tick, so the recovery always lasts at least
            // one tick past its start.
            this.durationTicks = Math.max(1, ticks);
        }
    }

    /**
     * Ends a pursuit once. The state is marked closed and removed before any other work, so a
     * repeat call returns immediately.
     */
    private static void finishPursuit(MinecraftServer server, PursuitState pursuit) {
        if (pursuit == null || pursuit.closed) {
            return;
        }
        // A terminal set earlier by the caller is kept. Otherwise it is derived from whether the
        // attacker arrived.
        if (pursuit.terminal == null) {
            pursuit.terminal = pursuit.arrived
                    ? ApproachTerminal.ARRIVED
                    : ApproachTerminal.INVALID;
        }
        pursuit.closed = true;
        PURSUITS.remove(pursuit.attacker, pursuit);
        // This must be computed before the lease is released below, because after release owns()
        // can no longer be true. Position is restored if this pursuit still holds the lease or no
        // other session holds one.
        boolean shouldRestore = ChampionsCombatCoordinator.owns(pursuit.attacker, pursuit.id)
                || !ChampionsCombatCoordinator.isBusy(pursuit.attacker);
        ServerLevel level = server == null ? null : server.m_129880_(pursuit.dimension);
        LivingEntity attacker = living(level, pursuit.attacker);
        if (attacker == null && server != null) {
            // Fall back to the player list when the attacker is not in the pursuit's level.
            attacker = server.m_6846_().m_11259_(pursuit.attacker);
        }
        LivingEntity target = living(level, pursuit.victim);
        if (target == null && server != null) {
            target = server.m_6846_().m_11259_(pursuit.victim);
        }
        // STOP is sent whenever the attacker is found, even when another session now owns the
        // attacker and nothing is restored.
        if (attacker != null) {
            sendApproachState(attacker, pursuit.id,
                    pursuit.vanish
                            ? ChampionsCombatApproachStateS2C.Presentation.VANISH
                            : ChampionsCombatApproachStateS2C.Presentation.FOLLOW_UP,
                    ChampionsCombatApproachStateS2C.Phase.STOP, Vec3.f_82478_);
        }
        if (shouldRestore) {
            // An arrived or committed pursuit keeps its new position. Otherwise the snapshot is
            // fully restored.
            if (pursuit.arrived || pursuit.committed) {
                // Keep the reached position and stop all motion.
                restore(attacker, pursuit.snapshot, false);
                if (attacker != null) {
                    attacker.m_20256_(Vec3.f_82478_);
                }
            } else {
                restore(attacker, pursuit.snapshot, true);
            }
        }
        ChampionsCombatCoordinator.release(pursuit.attacker, pursuit.id);
        LaunchWindow window = LAUNCH_WINDOWS.get(pursuit.attacker);
        // Without a launch window there is no follow-up to open or close, so only the session and
        // reservation are finished.
        if (window == null) {
            clearExactReservation(pursuit.attacker);
            ChampionsCombatEngine.complete(server, pursuit.id,
                    pursuit.arrived ? "arrived" : "cancelled");
            ChampionsCombatDebug.server(ChampionsCombatDebug.Category.PURSUIT,
                    "finish session=%s terminal=%s arrived=%s committed=%s window=missing",
                    pursuit.id, pursuit.terminal, pursuit.arrived, pursuit.committed);
            return;
        }
        // When the level is gone, the start tick stands in for the current tick when reopening the
        // window.
        long now = level != null ? level.m_46467_() : pursuit.startedAt;
        // A strike window opens only if the pursuit both arrived and committed and both
        // participants are still alive. Anything else closes the launch window.
        if (pursuit.arrived && pursuit.committed && attacker != null && target != null
                && attacker.m_6084_() && target.m_6084_()) {
            LinhagemServico.perseguicaoChegou(attacker, target,
                    attacker.m_20182_());
            window.pursuitActive = false;
            int strikeTicks = ConfigManager.getCombatConfig()
                    .getChampionsCombat().followupStrikeWindowTicks();
            window.openStrike(window.abrir(now), strikeTicks);
            sendState(attacker, target, window.kind,
                    ChampionsCombatStateS2C.Phase.FOLLOWUP_STRIKE, strikeTicks, window.id);
        } else {
            removeLaunchWindow(window);
            sendState(attacker, target, window.kind,
                    ChampionsCombatStateS2C.Phase.FOLLOWUP_END, 0, window.id);
        }
        ChampionsCombatEngine.complete(server, pursuit.id,
                pursuit.arrived ? "arrived" : "cancelled");
        clearExactReservation(pursuit.attacker);
        ChampionsCombatDebug.server(ChampionsCombatDebug.Category.PURSUIT,
                "finish session=%s route=%s terminal=%s arrived=%s committed=%s elapsed=%d/%d distance=%.3f destination=%s lastResult=%s",
                pursuit.id, pursuit.vanish ? "VANISH" : "RUSH", pursuit.terminal,
                pursuit.arrived, pursuit.committed, level == null ? -1L
                        : Math.max(0L, level.m_46467_() - pursuit.startedAt),
                pursuit.travelBudget, pursuit.lastDistance, pursuit.lastDestination,
                pursuit.lastResult);
    }

    /**
     * Checks run in a fixed order: participant validity, then lease ownership, then the approach
     * step, then the one-time commit, then arrival, then timeout.
     */
    private static void tickCounterStep(MinecraftServer server, CounterStepState state) {
        ServerLevel level = server.m_129880_(state.dimension);
        LivingEntity attacker = living(level, state.attacker);
        LivingEntity target = living(level, state.victim);
        ChampionsCombatDebug.serverVerbose(ChampionsCombatDebug.Category.COUNTER,
                "tick session=%s elapsed=%d attacker=%s victim=%s distance=%.3f velocity=%s committed=%s",
                state.id, level == null ? -1L : level.m_46467_() - state.startedAt,
                attacker == null ? null : attacker.m_20148_(),
                target == null ? null : target.m_20148_(),
                attacker == null || target == null ? -1.0
                        : (double) (float) Math.sqrt(attacker.m_20280_(target)),
                attacker == null ? Vec3.f_82478_ : attacker.m_20184_(),
                state.committed);
        if (level == null
                || !(attacker instanceof ServerPlayer player)
                || target == null || !attacker.m_6084_() || !target.m_6084_()
                || ChampionsCombatEligibility.blocksDownedOffense(attacker)
                || !ChampionsCombatEligibility.canTarget(attacker, target)) {
            state.terminal = ApproachTerminal.TARGET_INVALID;
            finishCounterStep(server, state, false);
            return;
        }
        if (!ChampionsCombatCoordinator.owns(state.attacker, state.id)) {
            state.terminal = ApproachTerminal.LEASE_LOST;
            finishCounterStep(server, state, false);
            return;
        }
        // The timeout check is a strict greater-than. With a budget of 10 and a start at tick 100,
        // ticks 100 through 110 are still in time.
        boolean expired = level.m_46467_() - state.startedAt > state.travelBudget;
        ChampionsCombatApproach.Result result = ChampionsCombatApproach.step(
                level, attacker, target, state.approach,
                semAfundar(ChampionsCombatApproach.standoff(state.approach.standoff()), LutaConfig.defense() != null));
        ChampionsCombatDebug.serverVerbose(ChampionsCombatDebug.Category.APPROACH,
                "counter step session=%s result=%s distance=%.3f velocity=%s",
                state.id, result, (float) Math.sqrt(attacker.m_20280_(target)), attacker.m_20184_());
        if (result == ChampionsCombatApproach.Result.BLOCKED
                || result == ChampionsCombatApproach.Result.INVALID) {
            state.terminal = result == ChampionsCombatApproach.Result.BLOCKED
                    ? ApproachTerminal.BLOCKED : ApproachTerminal.INVALID;
            ChampionsCombatDebug.server(ChampionsCombatDebug.Category.COUNTER,
                    "cancel session=%s reason=%s", state.id, result);
            finishCounterStep(server, state, false);
            return;
        }
        // Gravity is off while the step travels toward the target.
        attacker.m_20242_(true);
        attacker.f_19812_ = true;
        face(attacker, target);
        if (result == ChampionsCombatApproach.Result.TRAVELLING) {
            if (!state.visualStarted) {
                state.visualStarted = true;
                sendApproachState(attacker, state.id,
                        ChampionsCombatApproachStateS2C.Presentation.COUNTER_STEP,
                        ChampionsCombatApproachStateS2C.Phase.START, attacker.m_20184_());
            } else {
                sendApproachState(attacker, state.id,
                        ChampionsCombatApproachStateS2C.Presentation.COUNTER_STEP,
                        ChampionsCombatApproachStateS2C.Phase.UPDATE, attacker.m_20184_());
            }
        }
        // Charges the step only once. After expiry it commits only if this same tick reached the
        // target, so a late arrival still counts.
        if (!state.committed
                && (result == ChampionsCombatApproach.Result.TRAVELLING
                || result == ChampionsCombatApproach.Result.ARRIVED)
                && (!expired || result == ChampionsCombatApproach.Result.ARRIVED)) {
            StatsData stats = StatsProvider.get(StatsCapability.INSTANCE, player)
                    .orElse(null);
            // If resources can't be paid, the step ends with no terminal set. finishCounterStep
            // then records INVALID.
            if (!payResources(player, stats, state.reservedStamina, 0.0F)) {
                finishCounterStep(server, state, false);
                return;
            }
            state.committed = true;
            CombatConfig.ChampionsCombatConfig combat = ConfigManager.getCombatConfig()
                    .getChampionsCombat();
            ChampionsCombatCooldowns.start(player, "ChampionsCounterStep",
                    combat.parryFollowupCooldownTicks(), COUNTER_COOLDOWN, level.m_46467_());
            ChampionsCombatEngine.commitCooldown(server, state.id,
                    level.m_46467_() + combat.parryFollowupCooldownTicks());
            // Resources and the cooldown are charged only once per step.
        }
        // Arrival is tested before the timeout, so a step that arrives on its expiring tick
        // executes instead of timing out.
        if (result == ChampionsCombatApproach.Result.ARRIVED) {
            state.terminal = ApproachTerminal.ARRIVED;
            finishCounterStep(server, state, state.committed);
            return;
        }
        if (expired) {
            state.terminal = ApproachTerminal.TIMEOUT;
            finishCounterStep(server, state, false);
        }
    }

    /**
     * Ends a counter step once, using the same closed-flag and remove(key, value) guard as
     * pursuits. Unlike a pursuit, it restores position only while this step still owns the
     * attacker's lease.
     */
    private static void finishCounterStep(MinecraftServer server, CounterStepState state,
                                          boolean executeFollowup) {
        if (state == null || state.closed) {
            return;
        }
        if (state.terminal == null) {
            state.terminal = executeFollowup
                    ? ApproachTerminal.ARRIVED : ApproachTerminal.INVALID;
        }
        state.closed = true;
        COUNTER_STEPS.remove(state.attacker, state);
        ServerLevel level = server == null
                ? null : server.m_129880_(state.dimension);
        LivingEntity attacker = participant(server, level, state.attacker);
        LivingEntity target = participant(server, level, state.victim);
        if (attacker != null) {
            sendApproachState(attacker, state.id,
                    ChampionsCombatApproachStateS2C.Presentation.COUNTER_STEP,
                    ChampionsCombatApproachStateS2C.Phase.STOP, Vec3.f_82478_);
        }
        if (attacker != null
                && ChampionsCombatCoordinator.owns(state.attacker, state.id)) {
            if (executeFollowup || state.committed) {
                // Keep the reached position and stop all motion.
                restore(attacker, state.snapshot, false);
                attacker.m_20256_(Vec3.f_82478_);
            } else {
                // An uncommitted step is fully restored from the snapshot.
                restore(attacker, state.snapshot, true);
            }
        }
        // The lease is released by session id, after the restore check above has used ownership.
        ChampionsCombatCoordinator.releaseSession(state.id);
        if (executeFollowup) {
            // The follow-up strike is announced with a fixed 8-tick window. Its END is sent right
            // after the counter attack runs.
            sendState(attacker, target, ChampionsCombatStateS2C.Kind.FOLLOW_UP,
                    ChampionsCombatStateS2C.Phase.FOLLOWUP_STRIKE, 8, state.id);
        }
        ChampionsCombatEngine.complete(server, state.id,
                executeFollowup ? "arrived" : "cancelled");
        if (executeFollowup && attacker instanceof ServerPlayer player
                && target != null && player.m_6084_()) {
            // A perfect counter marks the follow-up against this victim as unparryable for a short time.
            LutaDefenseConfig defense = GuardaJuiz.ligada();
            // The unparryable mark is set only for a perfect counter, and only when the defense
            // config enables it. It expires counterPerfectMarkMs after the current clock time.
            if (state.perfeito && defense != null
                    && defense.counterPerfectUnparryable()) {
                GuardaJuiz.marcarContraPerfeito(player.m_20148_(), target.m_20148_(),
                        ChampionsCombatClock.nowMs()
                                + defense.counterPerfectMarkMs());
            }
            // Run the counter attack with the original melee request once the step has arrived.
            ChampionsMeleeAuthority.executeCounterStep(player, state.request);
            sendState(attacker, target, ChampionsCombatStateS2C.Kind.FOLLOW_UP,
                    ChampionsCombatStateS2C.Phase.FOLLOWUP_END, 0, state.id);
        }
        if (!executeFollowup) {
            sendState(attacker, target, ChampionsCombatStateS2C.Kind.FOLLOW_UP,
                    ChampionsCombatStateS2C.Phase.FOLLOWUP_END, 0, state.id);
        }
        clearExactReservation(state.attacker);
        ChampionsCombatDebug.server(ChampionsCombatDebug.Category.COUNTER,
                "finish session=%s terminal=%s execute=%s committed=%s",
                state.id, state.terminal, executeFollowup, state.committed);
    }

    /**
     * A recovery ends when the level or entity is gone, the entity is dead, the lease is lost, or
     * more than durationTicks have passed since it started.
     */
    private static void tickRecovery(MinecraftServer server, RecoveryState recovery) {
        ServerLevel level = server.m_129880_(recovery.dimension);
        LivingEntity entity = living(level, recovery.entity);
        if (level == null || entity == null || !entity.m_6084_()
                || !ChampionsCombatCoordinator.owns(recovery.entity, recovery.id)
                || level.m_46467_() - recovery.startedAt > recovery.durationTicks) {
            finishRecovery(server, recovery);
            return;
        }
        if (recovery.reactionRecovery) {
            // Reaction recoveries are moved by HitReactions.
            return;
        }
        entity.m_20242_(true);
        if (recovery.destination != null) {
            // Move toward the destination in bounded, collision-checked steps.
            Vec3 delta = CombatGeometry.point(entity, entity.m_20182_(), recovery.destination).m_82546_(entity.m_20182_());
            // Within 0.12 blocks the destination counts as reached. It is cleared and motion
            // zeroed, and later ticks only damp.
            if (delta.m_82553_() <= 0.12) {
                recovery.destination = null;
                entity.m_20256_(Vec3.f_82478_);
            } else {
                Vec3 step = ChampionsCombatApproach.boundedStep(delta, entity.m_20184_(),
                        new ChampionsCombatApproach.Parameters(0.45, 1.6, 0.0, 0.1, 16.0));
                if (ChampionsCombatApproach.sweepClear(level, entity, step)) {
                    entity.m_20256_(step);
                } else {
                    // A blocked sweep drops the destination instead of retrying, so the remaining
                    // ticks fall through to damping.
                    recovery.destination = null;
                }
            }
        } else {
            // Without a destination the current motion is damped.
            Vec3 motion = entity.m_20184_();
            // Damping example: a motion of (1.0, 1.0, 1.0) becomes (0.78, 0.65, 0.78). After three
            // ticks the horizontal part is about 0.47 and the vertical part about 0.27.
            entity.m_20334_(motion.f_82479_ * 0.78, motion.f_82480_ * 0.65,
                    motion.f_82481_ * 0.78);
        }
        entity.f_19812_ = true;
        if (entity instanceof ServerPlayer player) {
            player.f_19864_ = true;
        }
    }

    /**
     * Ends a recovery once. Ownership is checked before the lease is released, as in
     * finishPursuit.
     */
    private static void finishRecovery(MinecraftServer server, RecoveryState recovery) {
        if (recovery == null || recovery.closed) {
            return;
        }
        recovery.closed = true;
        AIR_RECOVERIES.remove(recovery.entity, recovery);
        boolean shouldRestore = ChampionsCombatCoordinator.owns(recovery.entity, recovery.id)
                || !ChampionsCombatCoordinator.isBusy(recovery.entity);
        ServerLevel level = server == null ? null : server.m_129880_(recovery.dimension);
        LivingEntity entity = living(level, recovery.entity);
        if (entity == null && server != null) {
            entity = server.m_6846_().m_11259_(recovery.entity);
        }
        if (shouldRestore) {
            if (recovery.reactionRecovery) {
                // Let the reaction subsystem end its own recovery.
                HitReactions.cancelRecovery(entity);
            } else {
                // A teleported entity keeps its new position with motion zeroed. Otherwise the
                // snapshot is fully restored.
                restore(entity, recovery.snapshot, !recovery.teleported);
                if (recovery.teleported && entity != null) {
                    entity.m_20256_(Vec3.f_82478_);
                }
            }
        }
        ChampionsCombatCoordinator.release(recovery.entity, recovery.id);
        LaunchWindow window = LAUNCH_WINDOWS.get(recovery.entity);
        // The launch window is closed only when it belongs to this same session id, so a window
        // opened by a later session stays open.
        if (window != null && recovery.id.equals(window.id)) {
            LivingEntity attacker = living(level, window.attacker);
            if (attacker == null && server != null) {
                attacker = server.m_6846_().m_11259_(window.attacker);
            }
            sendState(attacker, entity, window.kind,
                    ChampionsCombatStateS2C.Phase.FOLLOWUP_END, 0, window.id);
            removeLaunchWindow(window);
        }
    }
}

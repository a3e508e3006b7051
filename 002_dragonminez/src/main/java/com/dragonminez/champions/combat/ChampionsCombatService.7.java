package com.dragonminez.champions.combat;
import com.dragonminez.champions.fight.reactions.HitReactions;
import com.dragonminez.champions.fight.zanzoken.ZanzokenDefense;
import com.dragonminez.champions.linhagem.AcaoChampions;
import com.dragonminez.champions.linhagem.LinhagemServico;
import com.dragonminez.champions.network.ChampionsCombatApproachStateS2C;
import com.dragonminez.champions.network.ChampionsCombatStateS2C;
import com.dragonminez.champions.network.GrabPresentationS2C;
import com.dragonminez.common.config.CombatConfig;
import com.dragonminez.common.config.ConfigManager;
import com.dragonminez.common.numeric.ChampionsExactHealthService;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "dragonminez")
public final class ChampionsCombatService {
    private static final Map<UUID, ThrowState> THROWS = new HashMap<>();
    private static final Map<UUID, LaunchWindow> LAUNCH_WINDOWS = new HashMap<>();
    private static final Map<UUID, RecoveryState> AIR_RECOVERIES = new HashMap<>();

    private static void recoverAir(ServerPlayer player) {
        LaunchWindow window = player == null ? null : LAUNCH_WINDOWS.get(player.m_20148_());
        long now = player == null ? 0L : player.m_9236_().m_46467_();
        CombatConfig.ChampionsCombatConfig config = ConfigManager.getCombatConfig().getChampionsCombat();
        // All of these must hold, or the call does nothing: a live, non-spectator, airborne victim
        // of its own launch window, with no recovery used, no pursuit running, and the window
        // still accepting recovery.
        if (player == null || !player.m_6084_() || player.m_5833_() || player.m_20096_()
                || window == null || window.recoveryUsed || !window.victim.equals(player.m_20148_())
                || window.pursuitActive || !window.acceptsRecovery(now)) {
            return;
        }
        // Checking isBusy first lets any other combat action the player already holds take
        // priority. tryAcquire below still covers the race between the two calls.
        if (ChampionsCombatCoordinator.isBusy(player.m_20148_())) {
            return;
        }
        if (!ChampionsCombatCoordinator.tryAcquire(player.m_20148_(),
                ChampionsCombatCoordinator.State.AIR_RECOVERY, window.id)) {
            return;
        }
        // The exact-health path clamps a negative configured cost to zero before converting it.
        // The float path receives the configured value unchanged.
        boolean paidRecovery = ChampionsExactHealthService.isExact(player)
                ? consumeStaminaExact(player, BigDecimal.valueOf(Math.max(0.0D, config.recoveryStaminaCost())))
                : consumeStamina(player, config.recoveryStaminaCost());
        // If the cost cannot be paid, the lease just taken is released, so a failed payment never
        // leaves the player locked in AIR_RECOVERY.
        if (!paidRecovery) {
            ChampionsCombatCoordinator.release(player.m_20148_(), window.id);
            return;
        }
        // This is set only after payment succeeds, so a failed payment leaves the recovery
        // available for a later attempt in the same window.
        window.recoveryUsed = true;
        // Recovering ends any grab on this player. The holder is sent END so the grab presentation
        // stops for both sides.
        ThrowState thrown = THROWS.remove(player.m_20148_());
        if (thrown != null) {
            restore(player, thrown.victimSnapshot, false);
            restoreStatus(player, thrown.victimStatusSnapshot);
            sendGrabPresentation(living(player.m_284548_(), thrown.holder), player,
                    thrown.sessionId, GrabPresentationS2C.Event.END, 0, 0.0F);
        }
        // The duration is floored at 9. A non-follow-up window gives max(9, 6) = 9. For a
        // follow-up, a configured value of 5 gives 9 and 14 gives 14.
        RecoveryState state = new RecoveryState(window.id, player.m_20148_(), window.dimension, now,
                snapshot(player), Math.max(9, window.kind == ChampionsCombatStateS2C.Kind.FOLLOW_UP
                ? config.followupRecoveryTicks() : 6));
        state.reactionRecovery = true;
        AIR_RECOVERIES.put(player.m_20148_(), state);
        HitReactions.recovered(player);
        ChampionsStagger.escaped(player);
    }

    private static boolean defensiveVanish(ServerPlayer player) {
        LaunchWindow window = player == null ? null : LAUNCH_WINDOWS.get(player.m_20148_());
        if (player == null || window == null || !window.victim.equals(player.m_20148_())
                || window.recoveryUsed || window.pursuitActive
                || window.kind != ChampionsCombatStateS2C.Kind.FOLLOW_UP || !player.m_6084_()) {
            // Every rejection goes through rejectDefensiveVanish, which logs the reason and
            // returns false.
            return rejectDefensiveVanish(player, window, "context_invalid");
        }
        CombatConfig.ChampionsCombatConfig config = ConfigManager.getCombatConfig().getChampionsCombat();
        long now = player.m_9236_().m_46467_();
        if (!config.followupEnabled() || !window.acceptsInput(now)) {
            return rejectDefensiveVanish(player, window, "window_expired");
        }
        if (ChampionsCombatCoordinator.isBusy(player.m_20148_())) {
            return rejectDefensiveVanish(player, window, "lease_busy");
        }
        ServerLevel level = player.m_284548_();
        LivingEntity attacker = living(level, window.attacker);
        if (attacker == null || !attacker.m_6084_()) {
            return rejectDefensiveVanish(player, window, "attacker_invalid");
        }
        Vec3 point = safeDefensiveVanishPoint(level, player, attacker);
        if (point == null) {
            return rejectDefensiveVanish(player, window, "no_safe_point");
        }
        LinhagemServico.acaoChampions(player, AcaoChampions.VANISH_DEFENSIVO, attacker);
        StatsData stats = StatsProvider.get(StatsCapability.INSTANCE, player).orElse(null);
        float stamina = config.defensiveVanishStaminaCost();
        // With no stats, energy is set to Float.MAX_VALUE instead of a percentage of max energy.
        float energy = stats == null ? Float.MAX_VALUE : stats.getMaxEnergy() * config.defensiveVanishEnergyPercent();
        if (!ChampionsCombatCoordinator.tryAcquire(player.m_20148_(),
                ChampionsCombatCoordinator.State.AIR_RECOVERY, window.id)) {
            return rejectDefensiveVanish(player, window, "lease_race");
        }
        // The exact path first reserves stamina and energy. payResources then charges them. The
        // reservation is cleared on both the failure and the success branch.
        if (ChampionsExactHealthService.isExact(player)
                && !reserveExactResources(player, stats,
                BigDecimal.valueOf(Math.max(0.0D, stamina)),
                exactMaxPercent(stats == null ? BigDecimal.ZERO : stats.getMaxEnergyExact(),
                        config.defensiveVanishEnergyPercent()))) {
            // Each failure after tryAcquire releases the lease before rejecting, so a rejected
            // vanish never keeps AIR_RECOVERY held.
            ChampionsCombatCoordinator.release(player.m_20148_(), window.id);
            return rejectDefensiveVanish(player, window, "resources");
        }
        if (!payResources(player, stats, stamina, energy)) {
            ChampionsCombatCoordinator.release(player.m_20148_(), window.id);
            clearExactReservation(player.m_20148_());
            return rejectDefensiveVanish(player, window, "resources");
        }
        clearExactReservation(player.m_20148_());
        // Both flags are set, so recoverAir and a second defensive vanish are refused for the rest
        // of this window.
        window.recoveryUsed = true;
        window.defensiveUsed = true;
        // The origin and snapshot are captured before the teleport. ZanzokenDefense and the log
        // need the starting point, and the recovery state needs the pre-move physics flags.
        Vec3 origin = player.m_20182_();
        Snapshot playerSnapshot = snapshot(player);
        ThrowState throwState = THROWS.remove(player.m_20148_());
        if (throwState != null) {
            ChampionsCombatDebug.server(ChampionsCombatDebug.Category.PURSUIT,
                    "defensive vanish consumed throw session=%s player=%s", throwState.sessionId, player.m_20148_());
            // Only the status snapshot is restored here, because the teleport below replaces the
            // position.
            restoreStatus(player, throwState.victimStatusSnapshot);
        }
        CombatTeleport.move(player, point.f_82479_, point.f_82480_, point.f_82481_);
        player.m_146922_(attacker.m_146908_());
        player.m_5616_(attacker.m_146908_());
        player.f_20883_ = attacker.m_146908_();
        player.m_20256_(Vec3.f_82478_);
        player.m_183634_();
        player.f_19864_ = true;
        player.f_19812_ = true;
        RecoveryState state = new RecoveryState(window.id, player.m_20148_(), window.dimension, now,
                playerSnapshot, config.followupRecoveryTicks());
        state.teleported = true;
        AIR_RECOVERIES.put(player.m_20148_(), state);
        ZanzokenDefense.escaped(player, attacker, origin, point);
        player.m_20242_(true);
        player.f_19812_ = true;
        sendState(attacker, player, window.kind, ChampionsCombatStateS2C.Phase.FOLLOWUP_TRAVEL,
                config.followupRecoveryTicks(), window.id);
        ChampionsCombatDebug.server(ChampionsCombatDebug.Category.PURSUIT,
                "defensive vanish accepted session=%s player=%s attacker=%s origin=%s destination=%s distance=%.3f stunned=%s",
                window.id, player.m_20148_(), attacker.m_20148_(), origin, point, origin.m_82554_(point),
                isDashStunned(player));
        return true;
    }

    /**
     * Safe to call with a null player or window. Every field it reads is null-guarded.
     */
    private static boolean rejectDefensiveVanish(ServerPlayer player, LaunchWindow window, String reason) {
        ChampionsCombatDebug.server(ChampionsCombatDebug.Category.PURSUIT,
                "defensive vanish rejected player=%s session=%s attacker=%s reason=%s",
                player == null ? null : player.m_20148_(), window == null ? null : window.id,
                window == null ? null : window.attacker, reason);
        ChampionsCombatDebug.serverVerbose(ChampionsCombatDebug.Category.PURSUIT,
                "defensive vanish context playerPos=%s attackerPos=%s playerLevel=%s attackerLevel=%s",
                player == null ? null : player.m_20182_(),
                player == null || window == null || living(player.m_284548_(), window.attacker) == null ? null : living(player.m_284548_(), window.attacker).m_20182_(),
                player == null ? null : player.m_9236_().m_46472_(),
                player == null || window == null || living(player.m_284548_(), window.attacker) == null ? null : living(player.m_284548_(), window.attacker).m_9236_().m_46472_());
        return false;
    }

    /**
     * Returns -1 when the level, id or entity is missing.
     */
    private static int entityId(ServerLevel level, UUID id) { Entity entity = level == null || id == null ? null : level.m_8791_(id); return entity == null ? -1 : entity.m_19879_(); }

    // Estimated ticks needed to close the distance, clamped to 8..30.
    static int approachTravelBudget(double distance, ChampionsCombatApproach.Parameters parameters) {
        // Example: distance 10, standoff 2, max speed 1, acceleration 0.25. That gives remaining
        // 8, ramp 4, and 8 + 4 + 2 = 14 ticks. A null parameter set or a non-finite distance gives
        // the minimum of 8. The 1.0E-6 floors prevent division by zero.
        if (parameters == null || !Double.isFinite(distance)) return 8;
        double remaining = Math.max(0.0D, distance - parameters.standoff());
        int rampTicks = (int) Math.ceil(parameters.maxSpeed() / Math.max(1.0E-6D, parameters.acceleration()));
        long estimate = (long) Math.ceil(remaining / Math.max(1.0E-6D, parameters.maxSpeed())) + rampTicks + 2L;
        return (int) Math.max(8L, Math.min(30L, estimate));
    }

    private static final ChampionsCombatApproach.Parameters PURSUIT_APPROACH = new ChampionsCombatApproach.Parameters(0.32D, 1.35D, 2.4D, 0.12D, 40.0D);
    private static final Map<UUID, PursuitState> PURSUITS = new HashMap<>();

    private static void tickPursuit(MinecraftServer server, PursuitState state) {
        ServerLevel level = server.m_129880_(state.dimension);
        LivingEntity attacker = living(level, state.attacker);
        LivingEntity victim = living(level, state.victim);
        // Validity is checked before the lease, so a dead or untargetable entity always reports
        // TARGET_INVALID, even when the lease is also gone.
        if (level == null || attacker == null || victim == null || !attacker.m_6084_() || !victim.m_6084_()
                || ChampionsCombatEligibility.blocksDownedOffense(attacker)
                || !ChampionsCombatEligibility.canTarget(attacker, victim)) {
            state.terminal = ApproachTerminal.TARGET_INVALID;
            finishPursuit(server, state);
            return;
        }
        if (!ChampionsCombatCoordinator.owns(state.attacker, state.id)) {
            state.terminal = ApproachTerminal.LEASE_LOST;
            finishPursuit(server, state);
            return;
        }
        long elapsed = level.m_46467_() - state.startedAt;
        // Expiry is computed here but acted on last. Arriving on the final tick still counts as
        // ARRIVED rather than TIMEOUT.
        boolean expired = elapsed > state.travelBudget;
        ChampionsCombatApproach.Destination destination = state.vanish
                ? (currentLevel, source, target) -> safeVanishPoint(currentLevel, source, target, state.vanishBehind)
                : ChampionsCombatApproach.standoff(PURSUIT_APPROACH.standoff());
        // The destination is resolved once per tick and handed to step as a constant. Movement,
        // the log and lastDestination therefore all use the same point.
        Vec3 resolvedDestination = destination.resolve(level, attacker, victim);
        ChampionsCombatApproach.Result result = ChampionsCombatApproach.step(level, attacker, victim,
                LinhagemServico.perseguicao(attacker, PURSUIT_APPROACH), (currentLevel, source, target) -> resolvedDestination);
        state.lastResult = result;
        state.lastDistance = (float) Math.sqrt(attacker.m_20280_(victim));
        state.lastDestination = resolvedDestination;
        ChampionsCombatDebug.serverVerbose(ChampionsCombatDebug.Category.APPROACH,
                "tick session=%s route=%s elapsed=%d/%d source=%s target=%s destination=%s distance=%.3f velocity=%s result=%s",
                state.id, state.vanish ? "VANISH" : "RUSH", level.m_46467_() - state.startedAt, state.travelBudget,
                attacker.m_20182_(), victim.m_20182_(), resolvedDestination,
                state.lastDistance, attacker.m_20184_(), result);
        // Transitions are logged only when the result changes, which keeps the non-verbose log to
        // one line per state change.
        if (state.previousResult != result) {
            ChampionsCombatDebug.server(ChampionsCombatDebug.Category.APPROACH,
                    "transition session=%s route=%s result=%s distance=%.3f destination=%s",
                    state.id, state.vanish ? "VANISH" : "RUSH", result, state.lastDistance, resolvedDestination);
            state.previousResult = result;
        }
        if (result == ChampionsCombatApproach.Result.BLOCKED || result == ChampionsCombatApproach.Result.INVALID) {
            state.terminal = result == ChampionsCombatApproach.Result.BLOCKED ? ApproachTerminal.BLOCKED : ApproachTerminal.INVALID;
            finishPursuit(server, state);
            return;
        }
        attacker.m_20242_(true);
        face(attacker, victim);
        if (result == ChampionsCombatApproach.Result.TRAVELLING) {
            // The first travelling tick sends START and later ones send UPDATE. Ticks that are not
            // travelling send nothing.
            if (!state.visualStarted) {
                sendApproachState(attacker, state.id, state.vanish ? ChampionsCombatApproachStateS2C.Presentation.VANISH
                                : ChampionsCombatApproachStateS2C.Presentation.FOLLOW_UP,
                        ChampionsCombatApproachStateS2C.Phase.START, attacker.m_20184_());
                state.visualStarted = true;
            } else {
                sendApproachState(attacker, state.id, state.vanish ? ChampionsCombatApproachStateS2C.Presentation.VANISH
                                : ChampionsCombatApproachStateS2C.Presentation.FOLLOW_UP,
                        ChampionsCombatApproachStateS2C.Phase.UPDATE, attacker.m_20184_());
            }
        }
        // Resources are charged once, on the first tick that travels or arrives. After expiry,
        // only an arrival can still commit.
        if (!state.committed && (result == ChampionsCombatApproach.Result.TRAVELLING || result == ChampionsCombatApproach.Result.ARRIVED)
                && (!expired || result == ChampionsCombatApproach.Result.ARRIVED)) {
            ServerPlayer player = attacker instanceof ServerPlayer value ? value : null;
            // Attackers that are not players commit without paying. If a player cannot pay, the
            // pursuit ends uncommitted, and finishPursuit records INVALID because no terminal was
            // set.
            if (player != null && !payResources(player, StatsProvider.get(StatsCapability.INSTANCE, player).orElse(null),
                    state.reservedStamina, state.reservedEnergy)) {
                finishPursuit(server, state);
                return;
            }
            state.committed = true;
            LaunchWindow window = LAUNCH_WINDOWS.get(state.attacker);
            // linksUsed advances only on commit, so a pursuit that never committed does not use up
            // a link.
            if (window != null) window.linksUsed = state.linkIndex;
        }
        if (result == ChampionsCombatApproach.Result.ARRIVED) {
            state.arrived = true;
            state.terminal = ApproachTerminal.ARRIVED;
            if (state.vanish) afterimage(attacker, level, attacker.m_20182_());
            finishPursuit(server, state);
            return;
        }
        if (expired) {
            state.terminal = ApproachTerminal.TIMEOUT;
            finishPursuit(server, state);
        }
    }

    private static void finishPursuit(MinecraftServer server, PursuitState state) {
        // The closed flag makes this idempotent, since several paths in tickPursuit can reach it.
        if (state == null || state.closed) return;
        if (state.terminal == null) {
            state.terminal = state.arrived ? ApproachTerminal.ARRIVED : ApproachTerminal.INVALID;
        }
        state.closed = true;
        // Two-argument remove drops the entry only if it still maps to this state. A newer pursuit
        // stored for the same attacker survives.
        PURSUITS.remove(state.attacker, state);
        boolean ownsLease = ChampionsCombatCoordinator.owns(state.attacker, state.id);
        // Physics are restored only if this pursuit still owns the lease or nobody holds one. This
        // avoids overwriting state set by another action that took the attacker over.
        boolean mayRestore = ownsLease || !ChampionsCombatCoordinator.isBusy(state.attacker);
        ServerLevel level = server == null ? null : server.m_129880_(state.dimension);
        LivingEntity attacker = living(level, state.attacker);
        // If the entity is not found in the pursuit's dimension, the lookup falls back to the
        // server's player list, so STOP can still be sent.
        if (attacker == null && server != null) attacker = server.m_6846_().m_11259_(state.attacker);
        LivingEntity victim = living(level, state.victim);
        if (victim == null && server != null) victim = server.m_6846_().m_11259_(state.victim);
        if (attacker != null) sendApproachState(attacker, state.id, state.vanish ? ChampionsCombatApproachStateS2C.Presentation.VANISH
                : ChampionsCombatApproachStateS2C.Presentation.FOLLOW_UP, ChampionsCombatApproachStateS2C.Phase.STOP, Vec3.f_82478_);
        if (mayRestore) {
            // A pursuit that neither arrived nor committed takes the true restore path. Otherwise
            // the snapshot is restored with false and velocity is zeroed, so the attacker does not
            // keep drifting.
            if (!state.arrived && !state.committed) {
                restore(attacker, state.snapshot, true);
            } else {
                restore(attacker, state.snapshot, false);
                if (attacker != null) attacker.m_20256_(Vec3.f_82478_);
            }
        }
        // The lease is released before the window is handled, so the follow-up strike or end below
        // runs without this pursuit's lease.
        ChampionsCombatCoordinator.release(state.attacker, state.id);
        LaunchWindow window = LAUNCH_WINDOWS.get(state.attacker);
        // With no launch window, only the session and reservation are closed. No strike or end
        // state is sent.
        if (window == null) {
            clearExactReservation(state.attacker);
            ChampionsCombatEngine.complete(server, state.id,
                    state.arrived ? "arrived" : "cancelled");
            ChampionsCombatDebug.server(ChampionsCombatDebug.Category.PURSUIT,
                    "finish session=%s terminal=%s arrived=%s committed=%s window=missing",
                    state.id, state.terminal, state.arrived, state.committed);
            return;
        }
        // Falls back to startedAt when the level is unavailable.
        long now = level != null ? level.m_46467_() : state.startedAt;
        // The strike window opens only for a committed arrival with both sides alive. Every other
        // outcome removes the launch window and sends FOLLOWUP_END.
        if (state.arrived && state.committed && attacker != null && victim != null
                && attacker.m_6084_() && victim.m_6084_()) {
            LinhagemServico.perseguicaoChegou(attacker, victim, attacker.m_20182_());
            window.pursuitActive = false;
            int strikeTicks = ConfigManager.getCombatConfig().getChampionsCombat().followupStrikeWindowTicks();
            window.openStrike(now, strikeTicks);
            sendState(attacker, victim, window.kind, ChampionsCombatStateS2C.Phase.FOLLOWUP_STRIKE,
                    strikeTicks, window.id);
        } else {
            removeLaunchWindow(window);
            sendState(attacker, victim, window.kind, ChampionsCombatStateS2C.Phase.FOLLOWUP_END,
                    0, window.id);
        }
        ChampionsCombatEngine.complete(server, state.id,
                state.arrived ? "arrived" : "cancelled");
        clearExactReservation(state.attacker);
        ChampionsCombatDebug.server(ChampionsCombatDebug.Category.PURSUIT,
                "finish session=%s route=%s terminal=%s arrived=%s committed=%s elapsed=%d/%d distance=%.3f destination=%s lastResult=%s",
                state.id, state.vanish ? "VANISH" : "RUSH", state.terminal, state.arrived, state.committed,
                level == null ? -1L : Math.max(0L, level.m_46467_() - state.startedAt),
                state.travelBudget, state.lastDistance, state.lastDestination, state.lastResult);
    }

    private static final class RecoveryState {
        final UUID id, entity; final ResourceKey<Level> dimension; final long startedAt; final Snapshot snapshot; final int durationTicks;
        Vec3 destination; boolean teleported, reactionRecovery, closed;
        /**
         * The duration is floored at 1 tick, so a zero or negative value still yields a valid
         * state.
         */
        RecoveryState(UUID id, UUID entity, ResourceKey<Level> dimension, long startedAt, Snapshot snapshot, int durationTicks) { this.id = id; this.entity = entity; this.dimension = dimension; this.startedAt = startedAt; this.snapshot = snapshot; this.durationTicks = Math.max(1, durationTicks); }
    }

    private static final class ThrowState { final UUID victim, holder; final ResourceKey<Level> dimension; final long startedAt; Vec3 previous; final Snapshot victimSnapshot; final CombatStatusSnapshot victimStatusSnapshot; final UUID sessionId;
        /**
         * A null session id is replaced by an all-zero UUID, so sessionId is never null.
         */
        ThrowState(UUID victim, UUID holder, ResourceKey<Level> dimension, long startedAt, Vec3 previous, Snapshot victimSnapshot, CombatStatusSnapshot victimStatusSnapshot, UUID sessionId) { this.victim = victim; this.holder = holder; this.dimension = dimension; this.startedAt = startedAt; this.previous = previous; this.victimSnapshot = victimSnapshot; this.victimStatusSnapshot = victimStatusSnapshot; this.sessionId = sessionId == null ? new UUID(0L, 0L) : sessionId; } }

    private enum ApproachTerminal { ARRIVED, BLOCKED, INVALID, TIMEOUT, LEASE_LOST, TARGET_INVALID }

    private record Snapshot(boolean noGravity, boolean noPhysics, Vec3 motion) {}

}

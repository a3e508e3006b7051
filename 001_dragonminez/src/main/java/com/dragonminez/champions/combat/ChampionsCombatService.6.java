package com.dragonminez.champions.combat;
import com.dragonminez.champions.fight.pursuit.VanishFollowThrough;
import com.dragonminez.champions.fight.tempo.JanelaReal;
import com.dragonminez.champions.linhagem.AcaoChampions;
import com.dragonminez.champions.linhagem.LinhagemServico;
import com.dragonminez.champions.network.ChampionsCombatStateS2C;
import com.dragonminez.common.combat.util.CombatGeometry;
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
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "dragonminez")
public final class ChampionsCombatService {
    private static final Map<UUID, ThrowState> THROWS = new HashMap<>();
    private static final Map<UUID, Long> CONTROL_RECOVERY = new HashMap<>();
    /**
     * Each window is stored under both the attacker's and the victim's UUID. Attacker-side calls
     * look it up by attacker and the zanzoken path looks it up by victim, so both entries must be
     * added and removed together.
     */
    private static final Map<UUID, LaunchWindow> LAUNCH_WINDOWS = new HashMap<>();
    private static final Map<UUID, PendingDashIntent> PENDING_DASH_INTENTS = new HashMap<>();
    private static final Map<UUID, PursuitState> PURSUITS = new HashMap<>();
    /**
     * Shared approach tuning for rush pursuits. It also feeds the travel budget computed when a
     * rush starts.
     */
    private static final ChampionsCombatApproach.Parameters PURSUIT_APPROACH =
            new ChampionsCombatApproach.Parameters(0.32D, 1.35D, 2.4D, 0.12D, 40.0D);

    /**
     * Outcomes a pursuit can end with. TARGET_INVALID is set when the victim dodges with zanzoken.
     */
    private enum ApproachTerminal { ARRIVED, BLOCKED, INVALID, TIMEOUT, LEASE_LOST, TARGET_INVALID }

    public static void clearLaunchWindow(LivingEntity victim) {
        if (victim != null) removeLaunchWindow(LAUNCH_WINDOWS.get(victim.m_20148_()));
    }

    /**
     * Uses the two-argument remove, so an entry is dropped only while it still maps to this exact
     * window. A newer window registered under the same UUID survives. Follow-through is stopped
     * first, and dash intents queued from this window's source session are discarded with it.
     */
    private static void removeLaunchWindow(LaunchWindow window) {
        if (window == null) return;
        VanishFollowThrough.stop(window.attacker, window.id);
        LAUNCH_WINDOWS.remove(window.attacker, window);
        LAUNCH_WINDOWS.remove(window.victim, window);
        if (window.sourceSessionId != null) PENDING_DASH_INTENTS.entrySet().removeIf(entry ->
                window.sourceSessionId.equals(entry.getValue().sourceSession));
    }

    /**
     * The result is clamped to 0..1200 before the cast, so it always fits an int. Real windows are
     * converted through JanelaReal.ticksDe first. A remaining value of 5000 reports 1200, and a
     * negative value reports 0.
     */
    private static int launchWindowRemaining(LaunchWindow window, long currentTick) {
        if (window == null) return 0;
        return (int) Math.max(0L, Math.min(1200L, window.real ? JanelaReal.ticksDe(window.remaining(currentTick))
                : window.remaining(currentTick)));
    }

    /**
     * Wraps pursueLeased so that a throw, including an Error, cannot leave half-started state
     * behind. A pursuit installed during the failed call is finished, and a coordinator lease
     * acquired during it is released. Cleanup failures are attached as suppressed, so the original
     * throwable is the one rethrown.
     */
    private static boolean pursue(ServerPlayer player, int entityId, boolean vanishRoute) {
        UUID playerId = player == null ? null : player.m_20148_();
        ChampionsCombatCoordinator.Lease activationLease =
                ChampionsCombatCoordinator.lease(playerId);
        PursuitState previous = playerId == null ? null : PURSUITS.get(playerId);
        try {
            return pursueLeased(player, entityId, vanishRoute);
        } catch (RuntimeException | Error throwable) {
            if (playerId != null) {
                try {
                    PursuitState displaced = PURSUITS.get(playerId);
                    if (displaced != null && displaced != previous)
                        finishPursuit(player.f_8924_, displaced);
                } catch (RuntimeException cleanup) {
                    throwable.addSuppressed(cleanup);
                }
                ChampionsCombatCoordinator.Lease current =
                        ChampionsCombatCoordinator.lease(playerId);
                // Only a lease that changed during the call is released. A lease already held on
                // entry is left untouched.
                if (current != null && !current.equals(activationLease)) {
                    ChampionsCombatCoordinator.release(
                            playerId, current.session(), current.generation());
                    clearExactReservation(playerId);
                    LaunchWindow launchWindow = LAUNCH_WINDOWS.get(playerId);
                    if (launchWindow != null && current.session().equals(launchWindow.id)) launchWindow.pursuitActive = false;
                }
            }
            throw throwable;
        }
    }

    private static boolean pursueLeased(ServerPlayer player, int entityId, boolean vanishRoute) {
        LaunchWindow window = player == null ? null : LAUNCH_WINDOWS.get(player.m_20148_());
        long currentTick = player == null ? 0L : player.m_9236_().m_46467_();
        CombatConfig.ChampionsCombatConfig config = ConfigManager.getCombatConfig().getChampionsCombat();
        if (player == null || window == null || !window.attacker.equals(player.m_20148_()) ||
                !config.followupEnabled() || window.kind != ChampionsCombatStateS2C.Kind.FOLLOW_UP ||
                window.pursuitActive || window.strikeReady || window.linksUsed >= elosMaximos(player, config) ||
                !window.acceptsInput(window.entrada(currentTick))) return false;
        // -1 accepts the current victim without an id check. Any other id must resolve to that
        // same victim.
        if (entityId != -1 && entityId != entityId(player.m_284548_(), window.victim)) return false;
        if (isDashStunned(player)) return false;

        ServerLevel level = player.m_284548_();
        LivingEntity target = living(level, window.victim);
        if (target == null || !target.m_6084_() || target.m_9236_() != player.m_9236_() ||
                (float) Math.sqrt(player.m_20280_(target)) > 32.0D ||
                !CombatGeometry.hasLineOfSight(player, target)) return false;
        if (!ChampionsCombatEligibility.canTarget(player, target)) return false;
        com.dragonminez.champions.fight.finish.FinisherService.yieldToPursuit(player);
        LinhagemServico.acaoChampions(player, vanishRoute ? AcaoChampions.VANISH : AcaoChampions.PERSEGUICAO, target);
        if (ChampionsCombatCoordinator.isBusy(player.m_20148_())) return false;
        com.dragonminez.champions.fight.pursuit.PursuitIntercept.yieldToPursuit(player);
        // From here the PURSUIT lease is held under window.id.
        if (!ChampionsCombatCoordinator.tryAcquire(
                player.m_20148_(), ChampionsCombatCoordinator.State.PURSUIT, window.id)) return false;

        // Costs scale with the link about to be used. For example, the third link is charged
        // custoDoElo(3). Rush costs no energy, while vanish costs a share of current energy times
        // the same multiplier.
        int futureLinks = window.linksUsed + 1;
        float multiplier = custoDoElo(futureLinks, config);
        float stamina = (vanishRoute ? config.followupVanishStaminaCost()
                : config.followupRushStaminaCost()) * multiplier;
        float energy = vanishRoute
                ? statsEnergy(player) * config.followupVanishEnergyPercent() * multiplier : 0.0F;
        StatsData stats = StatsProvider.get(StatsCapability.INSTANCE, player).orElse(null);
        boolean exactAction = ChampionsExactHealthService.isExact(player);
        // Exact-health players reserve exact amounts first, while others only get an affordability
        // check. The actual charge comes later, once an intercept plan or relocation is known.
        // Every failure after the acquire must release the coordinator and clear any reservation.
        if (exactAction ? !reserveExactResources(player, stats,
                exactPursuitStaminaCost(config, vanishRoute, multiplier),
                exactPursuitEnergyCost(stats, config, vanishRoute, multiplier))
                : !canPayResources(player, stats, stamina, energy)) {
            ChampionsCombatCoordinator.release(player.m_20148_(), window.id);
            if (exactAction) clearExactReservation(player.m_20148_());
            return false;
        }
        if (vanishRoute) return relocateVanishPursuit(player, target, window, currentTick,
                stats, stamina, energy, futureLinks);
        var interceptPlan = com.dragonminez.champions.fight.pursuit.PursuitIntercept.plan(player, target);
        if (interceptPlan != null) {
            if (!payResources(player, stats, stamina, energy)) {
                ChampionsCombatCoordinator.release(player.m_20148_(), window.id);
                clearExactReservation(player.m_20148_());
                return false;
            }
            clearExactReservation(player.m_20148_());
            // The intercept path bumps linksUsed on the window immediately. The rush path instead
            // records linksUsed + 1 in the PursuitState.
            window.pursuitActive = true; window.strikeReady = false; window.linksUsed++;
            sendState(player, target, window.kind, ChampionsCombatStateS2C.Phase.FOLLOWUP_TRAVEL,
                    14, window.id);
            com.dragonminez.champions.fight.pursuit.PursuitIntercept.start(
                    player, target, interceptPlan, window.linksUsed, window.id);
            return true;
        }
        window.pursuitActive = true;
        window.strikeReady = false;
        // The travel budget is computed once from the distance at start and does not follow later
        // movement.
        int travelBudget = approachTravelBudget((float) Math.sqrt(player.m_20280_(target)), PURSUIT_APPROACH);
        PursuitState pursuit = new PursuitState(
                window.id, player.m_20148_(), window.victim, window.dimension, currentTick,
                snapshot(player), vanishRoute, window.linksUsed + 1, stamina, energy, travelBudget, null);
        PURSUITS.put(player.m_20148_(), pursuit);
        ChampionsCombatDebug.server(ChampionsCombatDebug.Category.PURSUIT,
                "started session=%s route=%s attacker=%s target=%s distance=%.3f budget=%d behind=%s targetMotion=%s",
                pursuit.id, vanishRoute ? "VANISH" : "RUSH", pursuit.attacker, pursuit.victim,
                (float) Math.sqrt(player.m_20280_(target)), pursuit.travelBudget, pursuit.vanishBehind,
                target.m_20184_());
        sendState(player, target, window.kind, ChampionsCombatStateS2C.Phase.FOLLOWUP_TRAVEL,
                travelBudget, window.id);
        // Halts the attacker's current motion before travel begins.
        player.m_20242_(true);
        player.m_20256_(Vec3.f_82478_);
        player.f_19812_ = true;
        if (vanishRoute) afterimage(player, level, player.m_20182_());
        return true;
    }

    /**
     * Payment happens only after a relocation point is found. A vanish with no safe rear point
     * therefore costs nothing and just gives up the coordinator.
     */
    private static boolean relocateVanishPursuit(
            ServerPlayer player, LivingEntity target, LaunchWindow window, long currentTick,
            StatsData stats, float stamina, float energy, int futureLinks) {
        ServerLevel level = player.m_284548_();
        Vec3 behind = horizontalBehindDirection(target, player);
        boolean autonomousCapture = VanishFollowThrough.eligible(player, target);
        // Follow-through eligible vanishes land on the safe rear point; others use the intercept's rear point.
        Vec3 relocation = autonomousCapture
                ? safeVanishPoint(level, player, target, behind)
                : com.dragonminez.champions.fight.pursuit.PursuitIntercept.rearAhead(
                        level, player, target, behind);
        if (relocation == null) relocation = safeVanishPoint(level, player, target, behind);
        if (relocation == null) {
            ChampionsCombatCoordinator.release(player.m_20148_(), window.id);
            clearExactReservation(player.m_20148_());
            ChampionsCombatDebug.server(ChampionsCombatDebug.Category.PURSUIT,
                    "vanish relocation rejected session=%s attacker=%s target=%s reason=no_safe_rear_point",
                    window.id, player.m_20148_(), target.m_20148_());
            return false;
        }
        if (!payResources(player, stats, stamina, energy)) {
            ChampionsCombatCoordinator.release(player.m_20148_(), window.id);
            clearExactReservation(player.m_20148_());
            return false;
        }
        clearExactReservation(player.m_20148_());
        Vec3 origin = player.m_20182_();
        window.pursuitActive = true;
        window.strikeReady = false;
        window.linksUsed = futureLinks;
        sendState(player, target, window.kind, ChampionsCombatStateS2C.Phase.FOLLOWUP_TRAVEL, 1, window.id);

        // The lease is captured before the teleport and compared afterwards. The move counts as
        // committed only if that same lease, generation included, is still current.
        ChampionsCombatCoordinator.Lease lease = ChampionsCombatCoordinator.lease(player.m_20148_());
        boolean relocated = CombatTeleport.move(player, relocation.f_82479_, relocation.f_82480_, relocation.f_82481_);
        boolean committed = lease != null && lease.session().equals(window.id)
                && lease.equals(ChampionsCombatCoordinator.lease(player.m_20148_()));
        boolean windowStillOpen = LAUNCH_WINDOWS.get(player.m_20148_()) == window;
        // The landing must be within 0.01 blocks of the chosen point, since 1.0E-4 is a squared
        // distance. The same lease must still be held after the move, and the window must still be
        // the open one with neither a recovery nor a defensive vanish used. An autonomous capture
        // must also still be eligible.
        boolean valid = relocated && !(player.m_20182_().m_82557_(relocation) > 1.0E-4D)
                && player.m_9236_() == level && target.m_9236_() == level && committed
                && windowStillOpen && window.pursuitActive && !window.recoveryUsed
                && !window.defensiveUsed && ChampionsCombatEligibility.canTarget(player, target)
                && !ChampionsStagger.blocksOffense(player)
                && (!autonomousCapture || VanishFollowThrough.eligible(player, target));
        // Resources are already spent at this point, so the rejection still returns true. The
        // release passes the captured generation so a newer lease is not dropped. The end packet
        // and completion are sent only while this call still owned the session and the window.
        if (!valid) {
            removeLaunchWindow(window);
            if (lease != null)
                ChampionsCombatCoordinator.release(player.m_20148_(), window.id, lease.generation());
            if (committed && windowStillOpen) {
                sendState(player, target, window.kind, ChampionsCombatStateS2C.Phase.FOLLOWUP_END, 0, window.id);
                ChampionsCombatEngine.complete(level.m_7654_(), window.id, "relocation_rejected");
            }
            ChampionsCombatDebug.server(ChampionsCombatDebug.Category.PURSUIT,
                    "finish session=%s route=VANISH terminal=REJECTED arrived=false committed=true relocated=%s owner=%s",
                    window.id, relocated, committed);
            return true;
        }
        // Matches the target's yaw, so the attacker ends up behind the target facing the same way.
        player.m_146922_(target.m_146908_());
        player.m_5616_(target.m_146908_());
        player.f_20883_ = target.m_146908_();
        player.m_20256_(Vec3.f_82478_);
        player.m_183634_();
        player.f_19864_ = true;
        player.f_19812_ = true;
        playNativeVanishSound(player, level, relocation);
        com.dragonminez.champions.fight.pursuit.PursuitIntercept.vanished(player, target, origin, relocation);
        // pursuitActive must be false before the strike window opens, because
        // allowsVanishFollowThrough rejects any window with an active pursuit.
        window.pursuitActive = false;
        int strikeWindow = ConfigManager.getCombatConfig().getChampionsCombat().followupStrikeWindowTicks();
        window.openStrike(window.abrir(currentTick), strikeWindow);
        sendState(player, target, window.kind, ChampionsCombatStateS2C.Phase.FOLLOWUP_STRIKE, strikeWindow, window.id);
        ChampionsCombatCoordinator.release(player.m_20148_(), window.id);
        ChampionsCombatEngine.complete(level.m_7654_(), window.id, "arrived");
        if (relocated && autonomousCapture)
            VanishFollowThrough.start(player, target, window.id, strikeWindow);
        ChampionsCombatDebug.server(ChampionsCombatDebug.Category.PURSUIT,
                "finish session=%s route=VANISH terminal=ARRIVED arrived=true committed=true relocation=true origin=%s destination=%s target=%s distance=%.3f",
                window.id, origin, relocation, target.m_20148_(), (float) Math.sqrt(player.m_20280_(target)));
        return true;
    }

    public static boolean allowsVanishFollowThrough(
            ServerPlayer player, LivingEntity target, UUID session) {
        if (player == null || target == null) return false;
        LaunchWindow window = LAUNCH_WINDOWS.get(player.m_20148_());
        // The follow-through needs the matching session, attacker and victim, an open strike with
        // no active pursuit, and a read tick no later than strikeReadyUntil.
        return window != null && window.id.equals(session)
                && window.attacker.equals(player.m_20148_()) && window.victim.equals(target.m_20148_())
                && window.strikeReady && !window.pursuitActive && !window.recoveryUsed && !window.defensiveUsed
                && window.leitura(player.m_9236_().m_46467_()) <= window.strikeReadyUntil;
    }

    public static void finisherHit(LivingEntity player, LivingEntity target, double damage) {
        hurt(player, target, damage);
    }

    public static double finisherDamage(LivingEntity player) { return attackDamage(player); }
    public static BigDecimal finisherDamageExact(LivingEntity player) { return exactAttackDamage(player); }
    public static BigDecimal finisherDamageExact(LivingEntity player, LivingEntity target) {
        return exactAttackDamage(player, target);
    }
    public static double finisherDamage(LivingEntity player, LivingEntity target) { return attackDamage(player, target); }
    public static void interceptHit(LivingEntity player, LivingEntity target, int links) {
        hurt(player, target, danoDoElo(links, ConfigManager.getCombatConfig().getChampionsCombat()));
    }

    public static void heavyHit(LivingEntity player, LivingEntity target, double damage) { hurt(player, target, damage); }

    public static void interceptFinished(
            ServerPlayer player, LivingEntity target, UUID session, boolean hit) {
        if (player == null) return;
        // The lease is released before the window check, so it is freed even when the window has
        // changed.
        ChampionsCombatCoordinator.release(player.m_20148_(), session);
        LaunchWindow window = LAUNCH_WINDOWS.get(player.m_20148_());
        if (window == null || !window.id.equals(session)) return;
        long currentTick = player.m_9236_().m_46467_();
        CombatConfig.ChampionsCombatConfig config = ConfigManager.getCombatConfig().getChampionsCombat();
        window.pursuitActive = false;
        window.strikeReady = false;
        // The chain continues only on a hit against a living target with links left. Otherwise the
        // window closes and the cooldown is the longer of the window and recovery ticks, for
        // example 20 and 30 gives 30.
        if (hit && target != null && target.m_6084_() && window.linksUsed < elosMaximos(player, config)) {
            window.reopenInput(window.abrir(currentTick), config.followupWindowTicks(),
                    config.followupPacketGraceTicks());
            sendState(player, target, window.kind, ChampionsCombatStateS2C.Phase.PURSUIT_WINDOW, config.followupWindowTicks(), window.id);
        } else {
            removeLaunchWindow(window);
            ChampionsCombatCooldowns.start(player, "ChampionsFollowup", Math.max(config.followupWindowTicks(),
                    config.followupRecoveryTicks()), CONTROL_RECOVERY, currentTick);
            sendState(player, target, window.kind, ChampionsCombatStateS2C.Phase.FOLLOWUP_END, 0, window.id);
            syncCombatStatus(player);
        }
        ChampionsCombatEngine.complete(player.m_20194_(), session, hit ? "intercepted" : "cancelled");
    }

    public static boolean zanzokenAccept(ServerPlayer player, UUID session) {
        LaunchWindow window = player == null ? null : LAUNCH_WINDOWS.get(player.m_20148_());
        // Only the victim of a FOLLOW_UP window may zanzoken, and only once per window because
        // recoveryUsed is then set. Every rejection goes through rejectDefensiveVanish.
        if (player == null || window == null || session == null || !window.id.equals(session) ||
                !window.victim.equals(player.m_20148_()) || window.recoveryUsed
                || window.kind != ChampionsCombatStateS2C.Kind.FOLLOW_UP
                || !player.m_6084_()) return rejectDefensiveVanish(player, window, "zanzoken_context");
        CombatConfig.ChampionsCombatConfig config = ConfigManager.getCombatConfig().getChampionsCombat();
        if (!config.followupEnabled() || ChampionsCombatCoordinator.isBusy(player.m_20148_())) {
            return rejectDefensiveVanish(player, window, "zanzoken_busy");
        }
        LinhagemServico.acaoChampions(player, AcaoChampions.ZANZOKEN, null);
        StatsData stats = StatsProvider.get(StatsCapability.INSTANCE, player).orElse(null);
        float cost = config.defensiveVanishStaminaCost();
        float energy = stats == null ? Float.MAX_VALUE
                : stats.getMaxEnergy() * config.defensiveVanishEnergyPercent();
        if (ChampionsExactHealthService.isExact(player) && !reserveExactResources(player, stats,
                BigDecimal.valueOf(Math.max(0.0D, cost)), exactMaxPercent(
                        stats == null ? BigDecimal.ZERO : stats.getMaxEnergyExact(),
                        config.defensiveVanishEnergyPercent())))
            return rejectDefensiveVanish(player, window, "zanzoken_resources");
        if (!payResources(player, stats, cost, energy)) {
            clearExactReservation(player.m_20148_());
            return rejectDefensiveVanish(player, window, "zanzoken_resources");
        }
        clearExactReservation(player.m_20148_());
        window.recoveryUsed = true;
        window.defensiveUsed = true;
        // Only the dodging victim's own throw state is cleared.
        ThrowState throwState = THROWS.remove(player.m_20148_());
        // Restores the status snapshot taken when the throw began.
        if (throwState != null) restoreStatus(player, throwState.victimStatusSnapshot);
        ChampionsCombatDebug.server(ChampionsCombatDebug.Category.PURSUIT,
                "zanzoken accepted session=%s player=%s attacker=%s active=%s strike=%s",
                window.id, player.m_20148_(), window.attacker, window.pursuitActive, window.strikeReady);
        return true;
    }

    public static void zanzokenWhiff(LivingEntity attacker, UUID session) {
        if (attacker == null || session == null) return;
        MinecraftServer server = attacker.m_20194_();
        // The attacker's pursuit for this session is ended as TARGET_INVALID before the window
        // itself is torn down.
        PursuitState pursuit = PURSUITS.get(attacker.m_20148_());
        if (pursuit != null && session.equals(pursuit.id) && server != null) {
            pursuit.terminal = ApproachTerminal.TARGET_INVALID;
            finishPursuit(server, pursuit);
        }
        LaunchWindow window = LAUNCH_WINDOWS.get(attacker.m_20148_());
        if (window == null || !window.id.equals(session)) return;
        long currentTick = attacker.m_9236_().m_46467_();
        CombatConfig.ChampionsCombatConfig config = ConfigManager.getCombatConfig().getChampionsCombat();
        // The former target is resolved only to address the end packet. It is null outside a
        // ServerLevel.
        LivingEntity formerTarget = attacker.m_9236_() instanceof ServerLevel level
                ? living(level, window.victim) : null;
        removeLaunchWindow(window);
        ChampionsCombatCoordinator.release(attacker.m_20148_(), window.id);
        ChampionsCombatCooldowns.start(attacker, "ChampionsFollowup", Math.max(config.followupWindowTicks(),
                config.followupRecoveryTicks()), CONTROL_RECOVERY, currentTick);
        sendState(attacker, formerTarget, window.kind,
                ChampionsCombatStateS2C.Phase.FOLLOWUP_END, 0, window.id);
        syncCombatStatus(attacker);
        ChampionsCombatEngine.complete(server, window.id, "zanzoken");
    }
    public static void zanzokenCounterHit(LivingEntity player, LivingEntity attacker, double damage) {
        if (player != null && attacker != null) hurt(player, attacker, damage);
    }

    private static final class ThrowState {
        final UUID victim;
        final UUID holder;
        final ResourceKey<Level> dimension;
        final long startedAt;
        Vec3 previous;
        final Snapshot victimSnapshot;
        final CombatStatusSnapshot victimStatusSnapshot;
        final UUID sessionId;
        ThrowState(UUID victim, UUID holder, ResourceKey<Level> dimension, long startedAt, Vec3 previous,
                   Snapshot victimSnapshot, CombatStatusSnapshot victimStatusSnapshot, UUID sessionId) {
            this.victim = victim;
            this.holder = holder;
            this.dimension = dimension;
            this.startedAt = startedAt;
            this.previous = previous;
            this.victimSnapshot = victimSnapshot;
            this.victimStatusSnapshot = victimStatusSnapshot;
            // sessionId is never null after construction, because a null argument is replaced with
            // a fixed UUID.
            this.sessionId = sessionId == null ? new UUID(0, 0) : sessionId;
        }
    }
}

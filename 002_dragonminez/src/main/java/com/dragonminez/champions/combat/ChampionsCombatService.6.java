package com.dragonminez.champions.combat;
import com.dragonminez.champions.fight.finish.FinisherService;
import com.dragonminez.champions.fight.pursuit.PursuitIntercept;
import com.dragonminez.champions.fight.pursuit.VanishFollowThrough;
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
    /**
     * THROWS is keyed by the victim's UUID. LAUNCH_WINDOWS and PURSUITS are looked up by the
     * player driving the call.
     */
    private static final Map<UUID, ThrowState> THROWS = new HashMap<>();
    private static final Map<UUID, Long> CONTROL_RECOVERY = new HashMap<>();
    private static final Map<UUID, LaunchWindow> LAUNCH_WINDOWS = new HashMap<>();
    private static final Map<UUID, PursuitState> PURSUITS = new HashMap<>();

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
            // A null session id is replaced so that this field is never null.
            this.sessionId = sessionId == null ? new UUID(0L, 0L) : sessionId;
        }
    }

    /**
     * Outcome recorded on a pursuit before finishPursuit runs.
     */
    private enum ApproachTerminal {
        ARRIVED, BLOCKED, INVALID, TIMEOUT, LEASE_LOST, TARGET_INVALID
    }

    private static final ChampionsCombatApproach.Parameters PURSUIT_APPROACH =
            new ChampionsCombatApproach.Parameters(0.32D, 1.35D, 2.4D, 0.12D, 40.0D);

    private static boolean pursueLeased(ServerPlayer player, int targetId, boolean vanish) {
        LaunchWindow window = player == null ? null : LAUNCH_WINDOWS.get(player.m_20148_());
        long now = player == null ? 0L : player.m_9236_().m_46467_();
        var combat = ConfigManager.getCombatConfig().getChampionsCombat();

        // A targetId of -1 accepts the window's own victim. Any other id must match that victim's
        // entity id.
        if (player == null || window == null || !window.attacker.equals(player.m_20148_())
                || !combat.followupEnabled() || window.kind != ChampionsCombatStateS2C.Kind.FOLLOW_UP
                || window.pursuitActive || window.strikeReady || window.linksUsed >= combat.followupMaxLinks()
                || !window.acceptsInput(now)
                || targetId != -1 && targetId != entityId(player.m_284548_(), window.victim))
            return false;
        if (isDashStunned(player))
            return false;
        ServerLevel level = player.m_284548_();
        LivingEntity victim = living(level, window.victim);
        // The victim must be alive, in the same level, within 32 blocks and in line of sight
        // before any lease is taken.
        if (victim == null || !victim.m_6084_() || victim.m_9236_() != player.m_9236_()
                || (float) Math.sqrt(player.m_20280_(victim)) > 32.0F
                || !CombatGeometry.hasLineOfSight(player, victim))
            return false;

        if (!ChampionsCombatEligibility.canTarget(player, victim))
            return false;
        FinisherService.yieldToPursuit(player);
        LinhagemServico.acaoChampions(player, vanish ? AcaoChampions.VANISH : AcaoChampions.PERSEGUICAO, victim);
        // The finisher yield and the lineage action above run even when this busy check then
        // refuses the pursuit.
        if (ChampionsCombatCoordinator.isBusy(player.m_20148_()))
            return false;
        PursuitIntercept.yieldToPursuit(player);
        // Everything before this point returns without side effects on the window. Everything
        // after it must release the lease on failure.
        if (!ChampionsCombatCoordinator.tryAcquire(player.m_20148_(),
                ChampionsCombatCoordinator.State.PURSUIT, window.id))
            return false;

        // Only the first link is charged at base cost. For example, a rush cost of 10 with a
        // second-link multiplier of 1.5 costs 15 on every later link.
        float multiplier = window.linksUsed == 0 ? 1.0F : combat.followupSecondCostMultiplier();
        float staminaCost = (vanish ? combat.followupVanishStaminaCost() : combat.followupRushStaminaCost())
                * multiplier;
        // Only vanish costs energy, as a share of max energy. For example, 1000 max energy × 0.05
        // × 1.0 is 50. Rush always costs 0 energy.
        float energyCost = vanish ? statsEnergy(player) * combat.followupVanishEnergyPercent() * multiplier : 0.0F;
        StatsData earlyStats = StatsProvider.get(StatsCapability.INSTANCE, player).orElse(null);
        boolean exact = ChampionsExactHealthService.isExact(player);
        // Exact-health players reserve the cost in BigDecimal, while others only get an
        // affordability check here. From this point every exit has to release the coordinator
        // lease and clear any exact reservation.
        if (exact ? !reserveExactResources(player, earlyStats,
                exactPursuitStaminaCost(combat, vanish, multiplier),
                exactPursuitEnergyCost(earlyStats, combat, vanish, multiplier))
                : !canPayResources(player, earlyStats, staminaCost, energyCost)) {
            ChampionsCombatCoordinator.release(player.m_20148_(), window.id);
            if (exact)
                clearExactReservation(player.m_20148_()); // a stale exact charge must not outlive failure
            return false;
        }
        // Vanish skips the approach and relocates at once. The link index is passed as the next
        // link, and linksUsed is set only once the cost is paid.
        if (vanish)
            return relocateVanishPursuit(player, victim, window, now, earlyStats, staminaCost, energyCost, window.linksUsed + 1);
        PursuitIntercept.Plan intercept = PursuitIntercept.plan(player, victim);
        if (intercept != null) {
            // The intercept route pays up front. linksUsed goes up only after payment succeeds, so
            // a failed charge does not use up a link.
            if (!payResources(player, earlyStats, staminaCost, energyCost)) {
                ChampionsCombatCoordinator.release(player.m_20148_(), window.id);
                clearExactReservation(player.m_20148_());
                return false;
            }
            clearExactReservation(player.m_20148_());
            window.pursuitActive = true;
            window.strikeReady = false;
            window.linksUsed++;
            sendState(player, victim, window.kind, ChampionsCombatStateS2C.Phase.FOLLOWUP_TRAVEL, 14, window.id);
            PursuitIntercept.start(player, victim, intercept, window.linksUsed, window.id);
            return true;
        }

        // With no intercept plan, nothing is charged here. The costs and the exact reservation
        // travel with the PursuitState until the pursuit finishes.
        window.pursuitActive = true;
        window.strikeReady = false;
        float distance = (float) Math.sqrt(player.m_20280_(victim));
        // The travel budget grows with the distance to the victim, which is at most 32 blocks
        // because of the range check above.
        int budget = approachTravelBudget(distance, PURSUIT_APPROACH);
        Vec3 vanishBehind = null;
        PursuitState state = new PursuitState(window.id, player.m_20148_(), window.victim, window.dimension,
                now, snapshot(player), vanish, window.linksUsed + 1, staminaCost, energyCost, budget, vanishBehind);
        PURSUITS.put(player.m_20148_(), state);
        ChampionsCombatDebug.server(ChampionsCombatDebug.Category.PURSUIT,
                "started session=%s route=%s attacker=%s target=%s distance=%.3f budget=%d behind=%s targetMotion=%s",
                state.id, vanish ? "VANISH" : "RUSH", state.attacker, state.victim, distance, state.travelBudget,
                state.vanishBehind, victim.m_20184_());
        sendState(player, victim, window.kind, ChampionsCombatStateS2C.Phase.FOLLOWUP_TRAVEL, budget, window.id);
        player.m_20242_(true);
        player.m_20256_(Vec3.f_82478_);
        player.f_19812_ = true;
        if (vanish)
            afterimage(player, level, player.m_20182_());
        return true;
    }

    /**
     * Teleports the attacker behind the victim for a vanish pursuit and opens the strike window
     * when the arrival is still valid; otherwise closes the launch window.
     */
    private static boolean relocateVanishPursuit(ServerPlayer player, LivingEntity victim, LaunchWindow window,
                                                 long now, StatsData stats, float staminaCost,
                                                 float energyCost, int linkIndex) {
        ServerLevel level = player.m_284548_();
        Vec3 sampledBehind = horizontalBehindDirection(victim, player);
        // Divergent follow-through aims for a safe point behind the victim. Otherwise a point
        // ahead of the victim's rear is tried first, with the safe point as fallback.
        boolean divergent = VanishFollowThrough.eligible(player, victim);
        Vec3 destination = divergent
                ? safeVanishPoint(level, player, victim, sampledBehind)
                : PursuitIntercept.rearAhead(level, player, victim, sampledBehind);
        if (destination == null)
            destination = safeVanishPoint(level, player, victim, sampledBehind);
        if (destination == null) {
            ChampionsCombatCoordinator.release(player.m_20148_(), window.id);
            clearExactReservation(player.m_20148_());
            ChampionsCombatDebug.server(ChampionsCombatDebug.Category.PURSUIT,
                    "vanish relocation rejected session=%s attacker=%s target=%s reason=no_safe_rear_point",
                    window.id, player.m_20148_(), victim.m_20148_());
            return false;
        }
        // Resources are paid only after a destination exists, so a vanish with no safe rear point
        // costs nothing.
        if (!payResources(player, stats, staminaCost, energyCost)) {
            ChampionsCombatCoordinator.release(player.m_20148_(), window.id);
            clearExactReservation(player.m_20148_());
            return false;
        }
        clearExactReservation(player.m_20148_());
        Vec3 origin = player.m_20182_();
        window.pursuitActive = true;
        window.strikeReady = false;
        window.linksUsed = linkIndex;
        sendState(player, victim, window.kind, ChampionsCombatStateS2C.Phase.FOLLOWUP_TRAVEL, 1, window.id);

        ChampionsCombatCoordinator.Lease arrivalLease = ChampionsCombatCoordinator.lease(player.m_20148_());
        boolean moved = CombatTeleport.move(player, destination.f_82479_, destination.f_82480_, destination.f_82481_);
        // The lease taken before the teleport is compared with the one held afterwards, so a lease
        // released or re-acquired while moving counts as lost ownership even when the session id
        // still matches.
        boolean leaseCurrent = arrivalLease != null && arrivalLease.session().equals(window.id)
                && arrivalLease.equals(ChampionsCombatCoordinator.lease(player.m_20148_()));
        boolean windowCurrent = LAUNCH_WINDOWS.get(player.m_20148_()) == window;
        // The player must end within 0.01 blocks of the destination (squared distance 0.0001), in
        // the same level as the victim.
        boolean arrived = moved && player.m_20182_().m_82557_(destination) <= 0.0001D
                && player.m_9236_() == level && victim.m_9236_() == level;
        // Everything is checked again after the move. A zanzoken accepted on this window sets
        // recoveryUsed and defensiveUsed, which sends a vanish that already moved down the
        // rejected path.
        if (arrived && leaseCurrent && windowCurrent && window.pursuitActive && !window.recoveryUsed
                && !window.defensiveUsed && ChampionsCombatEligibility.canTarget(player, victim)
                && !ChampionsStagger.blocksOffense(player)
                && (!divergent || VanishFollowThrough.eligible(player, victim))) {
            // The attacker takes the victim's yaw for rotation, head and body, so the strike
            // starts facing the same way as the victim.
            player.m_146922_(victim.m_146908_());
            player.m_5616_(victim.m_146908_());
            player.f_20883_ = victim.m_146908_();
            player.m_20256_(Vec3.f_82478_);
            player.m_183634_();
            player.f_19864_ = true;
            player.f_19812_ = true;
            playNativeVanishSound(player, level, destination);
            PursuitIntercept.vanished(player, victim, origin, destination);
            window.pursuitActive = false;
            int strikeWindow = ConfigManager.getCombatConfig().getChampionsCombat().followupStrikeWindowTicks();
            window.openStrike(now, strikeWindow);
            sendState(player, victim, window.kind, ChampionsCombatStateS2C.Phase.FOLLOWUP_STRIKE, strikeWindow, window.id);
            // The lease is released once the strike window is open, because the strike needs no
            // pursuit lease.
            ChampionsCombatCoordinator.release(player.m_20148_(), window.id);
            ChampionsCombatEngine.complete(level.m_7654_(), window.id, "arrived");
            if (arrived && divergent)
                VanishFollowThrough.start(player, victim, window.id, strikeWindow);
            ChampionsCombatDebug.server(ChampionsCombatDebug.Category.PURSUIT,
                    "finish session=%s route=VANISH terminal=ARRIVED arrived=true committed=true relocation=true "
                            + "origin=%s destination=%s target=%s distance=%.3f",
                    window.id, origin, destination, victim.m_20148_(), (float) Math.sqrt(player.m_20280_(victim)));
            return true;
        }
        // On rejection the window is always dropped. The release is tied to the pre-move lease
        // generation so that a newer lease is left alone.
        removeLaunchWindow(window);
        if (arrivalLease != null)
            ChampionsCombatCoordinator.release(player.m_20148_(), window.id, arrivalLease.generation());
        // The end state and engine completion go out only while this call still owns both lease
        // and window. Otherwise the new owner handles them.
        if (leaseCurrent && windowCurrent) {
            sendState(player, victim, window.kind, ChampionsCombatStateS2C.Phase.FOLLOWUP_END, 0, window.id);
            ChampionsCombatEngine.complete(level.m_7654_(), window.id, "relocation_rejected");
        }
        ChampionsCombatDebug.server(ChampionsCombatDebug.Category.PURSUIT,
                "finish session=%s route=VANISH terminal=REJECTED arrived=false committed=true relocated=%s "
                        + "owner=%s",
                window.id, moved, leaseCurrent);
        // This still returns true because resources were already paid, so the attempt is used up
        // even though the strike did not open.
        return true;
    }

    /**
     * Whether the given window still has an open strike for this attacker and victim.
     */
    public static boolean allowsVanishFollowThrough(ServerPlayer attacker, LivingEntity victim, UUID windowId) {
        if (attacker == null || victim == null)
            return false;
        LaunchWindow window = LAUNCH_WINDOWS.get(attacker.m_20148_());
        return window != null && window.id.equals(windowId)
                && window.attacker.equals(attacker.m_20148_()) && window.victim.equals(victim.m_20148_())
                && window.strikeReady && !window.pursuitActive && !window.recoveryUsed
                && !window.defensiveUsed
                && attacker.m_9236_().m_46467_() <= window.strikeReadyUntil;
    }

    public static void finisherHit(LivingEntity attacker, LivingEntity victim, double ratio) {
        hurt(attacker, victim, ratio);
    }

    public static double finisherDamage(LivingEntity attacker) {
        return attackDamage(attacker);
    }

    public static BigDecimal finisherDamageExact(LivingEntity attacker) {
        return exactAttackDamage(attacker);
    }

    public static BigDecimal finisherDamageExact(LivingEntity attacker, LivingEntity target) {
        return exactAttackDamage(attacker, target);
    }

    public static double finisherDamage(LivingEntity attacker, LivingEntity target) {
        return attackDamage(attacker, target);
    }

    public static void interceptHit(LivingEntity attacker, LivingEntity victim, int link) {
        var combat = ConfigManager.getCombatConfig().getChampionsCombat();
        // Links 0 and 1 use the first-link multiplier, and every later link uses the second.
        hurt(attacker, victim, link <= 1 ? combat.followupFirstDamageMultiplier() : combat.followupSecondDamageMultiplier());
    }

    public static void heavyHit(LivingEntity attacker, LivingEntity victim, double ratio) {
        hurt(attacker, victim, ratio);
    }

    public static void interceptFinished(ServerPlayer attacker, LivingEntity victim, UUID windowId, boolean hit) {
        if (attacker == null)
            return;
        // The lease is released even when the window has already gone, so an intercept never
        // leaves its attacker busy.
        ChampionsCombatCoordinator.release(attacker.m_20148_(), windowId);
        LaunchWindow window = LAUNCH_WINDOWS.get(attacker.m_20148_());
        if (window == null || !window.id.equals(windowId))
            return;
        long now = attacker.m_9236_().m_46467_();
        var combat = ConfigManager.getCombatConfig().getChampionsCombat();
        window.pursuitActive = false;
        window.strikeReady = false;
        // The window reopens only after a hit on a living victim with links to spare. Any other
        // outcome closes the chain and starts the cooldown.
        if (hit && victim != null && victim.m_6084_() && window.linksUsed < combat.followupMaxLinks()) {
            window.reopenInput(now, combat.followupWindowTicks(), combat.followupPacketGraceTicks());
            sendState(attacker, victim, window.kind, ChampionsCombatStateS2C.Phase.PURSUIT_WINDOW,
                    combat.followupWindowTicks(), window.id);
        } else {
            removeLaunchWindow(window);
            // The cooldown uses the longer of the window and the recovery length. For example, a
            // window of 10 and a recovery of 20 gives 20 ticks.
            ChampionsCombatCooldowns.start(attacker, "ChampionsFollowup",
                    Math.max(combat.followupWindowTicks(), combat.followupRecoveryTicks()),
                    CONTROL_RECOVERY, now);
            sendState(attacker, victim, window.kind, ChampionsCombatStateS2C.Phase.FOLLOWUP_END, 0, window.id);
            syncCombatStatus(attacker);
        }
        ChampionsCombatEngine.complete(attacker.m_20194_(), windowId, hit ? "intercepted" : "cancelled");
    }

    public static boolean zanzokenAccept(ServerPlayer victim, UUID windowId) {
        LaunchWindow launch = victim == null ? null : LAUNCH_WINDOWS.get(victim.m_20148_());
        // Every failed check goes through rejectDefensiveVanish, which takes the launch even when
        // it is null.
        if (victim == null || launch == null || windowId == null || !launch.id.equals(windowId)
                || !launch.victim.equals(victim.m_20148_()) || launch.recoveryUsed
                || launch.kind != ChampionsCombatStateS2C.Kind.FOLLOW_UP || !victim.m_6084_())
            return rejectDefensiveVanish(victim, launch, "zanzoken_context");
        var combat = ConfigManager.getCombatConfig().getChampionsCombat();
        if (!combat.followupEnabled() || ChampionsCombatCoordinator.isBusy(victim.m_20148_()))
            return rejectDefensiveVanish(victim, launch, "zanzoken_busy");
        LinhagemServico.acaoChampions(victim, AcaoChampions.ZANZOKEN, null);
        StatsData zanzokenStats = StatsProvider.get(StatsCapability.INSTANCE, victim).orElse(null);
        float zanzokenStamina = combat.defensiveVanishStaminaCost();
        // With no stats, the float energy cost is set to Float.MAX_VALUE and the exact energy is
        // taken from zero.
        float zanzokenEnergy = zanzokenStats == null ? Float.MAX_VALUE
                : zanzokenStats.getMaxEnergy() * combat.defensiveVanishEnergyPercent();
        if (ChampionsExactHealthService.isExact(victim)
                && !reserveExactResources(victim, zanzokenStats,
                BigDecimal.valueOf(Math.max(0.0D, zanzokenStamina)),
                exactMaxPercent(zanzokenStats == null ? java.math.BigDecimal.ZERO
                        : zanzokenStats.getMaxEnergyExact(), combat.defensiveVanishEnergyPercent())))
            return rejectDefensiveVanish(victim, launch, "zanzoken_resources");
        if (!payResources(victim, zanzokenStats, zanzokenStamina, zanzokenEnergy)) {
            clearExactReservation(victim.m_20148_());
            return rejectDefensiveVanish(victim, launch, "zanzoken_resources");
        }
        clearExactReservation(victim.m_20148_());
        // Both flags are set, so a vanish relocation that is still in flight gets rejected and
        // allowsVanishFollowThrough refuses this window.
        launch.recoveryUsed = true;
        launch.defensiveUsed = true;
        // Accepting zanzoken also ends any throw held on this player and restores the status saved
        // when the throw began.
        ThrowState grab = THROWS.remove(victim.m_20148_());
        if (grab != null)
            restoreStatus(victim, grab.victimStatusSnapshot);
        ChampionsCombatDebug.server(ChampionsCombatDebug.Category.PURSUIT,
                "zanzoken accepted session=%s player=%s attacker=%s active=%s strike=%s",
                launch.id, victim.m_20148_(), launch.attacker, launch.pursuitActive, launch.strikeReady);
        return true;
    }

    public static void zanzokenWhiff(LivingEntity attacker, UUID windowId) {
        if (attacker == null || windowId == null)
            return;
        MinecraftServer server = attacker.m_20194_();
        PursuitState pursuit = PURSUITS.get(attacker.m_20148_());
        // A pursuit on the same window ends as TARGET_INVALID before the window is torn down.
        if (pursuit != null && windowId.equals(pursuit.id) && server != null) {
            pursuit.terminal = ApproachTerminal.TARGET_INVALID;
            finishPursuit(server, pursuit);
        }
        LaunchWindow window = LAUNCH_WINDOWS.get(attacker.m_20148_());
        if (window == null || !window.id.equals(windowId))
            return;
        long now = attacker.m_9236_().m_46467_();
        var combat = ConfigManager.getCombatConfig().getChampionsCombat();
        LivingEntity victim = attacker.m_9236_() instanceof ServerLevel level
                ? living(level, window.victim) : null;
        // The window is removed before the lease is released and the cooldown starts, so no input
        // can reopen it in between.
        removeLaunchWindow(window);
        ChampionsCombatCoordinator.release(attacker.m_20148_(), window.id);
        ChampionsCombatCooldowns.start(attacker, "ChampionsFollowup",
                Math.max(combat.followupWindowTicks(), combat.followupRecoveryTicks()),
                CONTROL_RECOVERY, now);
        sendState(attacker, victim, window.kind, ChampionsCombatStateS2C.Phase.FOLLOWUP_END, 0, window.id);
        syncCombatStatus(attacker);
        ChampionsCombatEngine.complete(server, window.id, "zanzoken");
    }

    public static void zanzokenCounterHit(LivingEntity defender, LivingEntity attacker, double ratio) {
        if (defender == null || attacker == null)
            return;
        // The roles are swapped here: the defender deals the damage to the attacker.
        hurt(defender, attacker, ratio);
    }

    public static boolean ameacaPagarEsquiva(ServerPlayer victim) {
        if (victim == null || !victim.m_6084_())
            return false;
        var combat = ConfigManager.getCombatConfig().getChampionsCombat();
        LinhagemServico.acaoChampions(victim, AcaoChampions.ZANZOKEN, null);
        StatsData dodgeStats = StatsProvider.get(StatsCapability.INSTANCE, victim).orElse(null);
        // The cost matches zanzoken, but this call needs no launch window and sets no window
        // flags.
        float dodgeStamina = combat.defensiveVanishStaminaCost();
        float dodgeEnergy = dodgeStats == null ? Float.MAX_VALUE
                : dodgeStats.getMaxEnergy() * combat.defensiveVanishEnergyPercent();
        if (ChampionsExactHealthService.isExact(victim)
                && !reserveExactResources(victim, dodgeStats,
                BigDecimal.valueOf(Math.max(0.0D, dodgeStamina)),
                exactMaxPercent(dodgeStats == null ? java.math.BigDecimal.ZERO
                        : dodgeStats.getMaxEnergyExact(), combat.defensiveVanishEnergyPercent())))
            return false;
        if (!payResources(victim, dodgeStats, dodgeStamina, dodgeEnergy)) {
            clearExactReservation(victim.m_20148_());
            return false;
        }
        clearExactReservation(victim.m_20148_());
        // A paid dodge releases the victim from any active throw.
        ThrowState grab = THROWS.remove(victim.m_20148_());
        if (grab != null)
            restoreStatus(victim, grab.victimStatusSnapshot);
        return true;
    }

    // Rush-only pursuit; vanish is not reachable through this overload.
    private static void pursue(ServerPlayer player, int targetId) {
        pursue(player, targetId, false);
    }

    /**
     * This is max energy rather than current energy. With no stats it returns 0, which makes the
     * vanish energy cost 0.
     */
    private static float statsEnergy(ServerPlayer player) {
        StatsData stats = StatsProvider.get(StatsCapability.INSTANCE, player).orElse(null);
        return stats == null ? 0.0F : stats.getMaxEnergy();
    }

}

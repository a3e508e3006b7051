package com.dragonminez.champions.combat;
import com.dragonminez.champions.fight.reactions.HitReactions;
import com.dragonminez.champions.fight.zanzoken.ZanzokenDefense;
import com.dragonminez.champions.linhagem.AcaoChampions;
import com.dragonminez.champions.linhagem.LinhagemServico;
import com.dragonminez.champions.network.ChampionsCombatApproachStateS2C;
import com.dragonminez.champions.network.ChampionsCombatStateS2C;
import com.dragonminez.champions.network.GrabPresentationS2C;
import com.dragonminez.champions.regras.Acao;
import com.dragonminez.champions.regras.api.ChampionsRegrasApi;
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
    /**
     * Each map holds at most one entry per player UUID. ThrowState is keyed by the held victim, so
     * a vanish or recovery can find and end the hold on that player.
     */
    private static final Map<UUID, ThrowState> THROWS = new HashMap<>();
    private static final Map<UUID, LaunchWindow> LAUNCH_WINDOWS = new HashMap<>();
    private static final Map<UUID, RecoveryState> AIR_RECOVERIES = new HashMap<>();
    private static final ChampionsCombatApproach.Parameters PURSUIT_APPROACH =
            new ChampionsCombatApproach.Parameters(0.32D, 1.35D, 2.40D, 0.12D, 40.0D);

    private record Snapshot(boolean noGravity, boolean noPhysics, Vec3 motion) {}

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
            // A null session id is replaced so sessionId is never null when it is logged or sent
            // with grab presentations.
            this.sessionId = sessionId == null ? new UUID(0L, 0L) : sessionId;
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

        RecoveryState(UUID id, UUID entity, ResourceKey<Level> dimension, long startedAt,
                      Snapshot snapshot, int durationTicks) {
            this.id = id;
            this.entity = entity;
            this.dimension = dimension;
            this.startedAt = startedAt;
            this.snapshot = snapshot;
            // Clamped to at least 1 tick, so a zero or negative configured duration still gives a
            // recovery that lasts one tick.
            this.durationTicks = Math.max(1, durationTicks);
        }
    }

    private enum ApproachTerminal {
        ARRIVED, BLOCKED, INVALID, TIMEOUT, LEASE_LOST, TARGET_INVALID
    }

    /**
     * Pays for a defensive vanish outside a launch window. The lineage action is recorded before
     * payment, so it fires even when the player cannot pay. Returns false if the player cannot
     * pay.
     */
    public static boolean ameacaPagarEsquiva(ServerPlayer player) {
        if (player == null || !player.m_6084_()) return false;

        CombatConfig.ChampionsCombatConfig config = ConfigManager.getCombatConfig().getChampionsCombat();
        LinhagemServico.acaoChampions(player, AcaoChampions.ZANZOKEN, null);
        StatsData player_stats = StatsProvider.get(StatsCapability.INSTANCE, player).orElse(null);
        float staminaCost = config.defensiveVanishStaminaCost();
        // Without stats the energy price is Float.MAX_VALUE rather than zero, so missing stats
        // never make the vanish cheaper.
        float energyCost = player_stats == null
                ? Float.MAX_VALUE
                : player_stats.getMaxEnergy() * config.defensiveVanishEnergyPercent();
        // Exact-health players reserve the exact stamina and energy amounts before the float
        // payment. The reservation is cleared on both the failure path and the success path.
        if (ChampionsExactHealthService.isExact(player)
                && !reserveExactResources(player, player_stats,
                BigDecimal.valueOf(Math.max(0.0D, staminaCost)),
                exactMaxPercent(player_stats == null ? BigDecimal.ZERO : player_stats.getMaxEnergyExact(),
                config.defensiveVanishEnergyPercent()))) {
            return false;
        }
        if (!payResources(player, player_stats, staminaCost, energyCost)) {
            clearExactReservation(player.m_20148_());
            return false;
        }
        clearExactReservation(player.m_20148_());

        // A paid vanish ends any hold on this player and puts back the status captured when the
        // hold began.
        ThrowState throwState = THROWS.remove(player.m_20148_());
        if (throwState != null) {
            restoreStatus(player, throwState.victimStatusSnapshot);
        }
        return true;
    }

    private static void pursue(ServerPlayer player, int dashes) {
        pursue(player, dashes, false);
    }

    private static float statsEnergy(ServerPlayer player) {
        StatsData player_stats = StatsProvider.get(StatsCapability.INSTANCE, player).orElse(null);
        return player_stats == null ? 0.0F : player_stats.getMaxEnergy();
    }

    // Ticks allowed for an approach: travel at max speed plus the acceleration ramp, clamped to [8, 30].
    static int approachTravelBudget(double distance, ChampionsCombatApproach.Parameters parameters) {
        // A non-finite distance or missing parameters falls back to the 8-tick minimum.
        if (parameters == null || !Double.isFinite(distance))
            return 8;

        // Worked example: distance 12, standoff 2, maxSpeed 1, acceleration 0.25. Remaining is 10,
        // the ramp is ceil(1/0.25)=4 ticks, and the request is 10+4+2=16, which lies inside [8,
        // 30]. The 1.0E-6 floors keep a zero speed or acceleration from dividing by zero.
        double remaining = Math.max(0.0D, distance - parameters.standoff());
        int acceleration = (int) Math.ceil(parameters.maxSpeed()
                / Math.max(1.0E-6D, parameters.acceleration()));
        long requested = (long) Math.ceil(remaining / Math.max(1.0E-6D, parameters.maxSpeed()))
                + acceleration + 2L;
        long boundedRequest = Math.max(8L, Math.min(30L, requested));
        return (int) boundedRequest;
    }

    private static void recoverAir(ServerPlayer player) {
        LaunchWindow window = player == null ? null : LAUNCH_WINDOWS.get(player.m_20148_());
        long now = player == null ? 0L : player.m_9236_().m_46467_();
        CombatConfig.ChampionsCombatConfig config = ConfigManager.getCombatConfig().getChampionsCombat();
        // Recovery needs a live, airborne victim of its own launch window. The window must not be
        // in pursuit, must not have spent its recovery, and must be in its recovery phase.
        if (player == null || !player.m_6084_() || player.m_5833_()
                || player.m_20096_() || window == null || window.recoveryUsed
                || !window.victim.equals(player.m_20148_())
                || window.pursuitActive
                || !window.acceptsRecovery(window.leitura(now))) return;

        if (ChampionsCombatCoordinator.isBusy(player.m_20148_())) return;
        // isBusy is checked first, but tryAcquire can still fail. Every later failure must release
        // the lease under window.id.
        if (!ChampionsCombatCoordinator.tryAcquire(player.m_20148_(),
                ChampionsCombatCoordinator.State.AIR_RECOVERY, window.id)) return;
        boolean paid = ChampionsExactHealthService.isExact(player)
                ? consumeStaminaExact(player,
                BigDecimal.valueOf(Math.max(0.0D, config.recoveryStaminaCost())))
                : consumeStamina(player, config.recoveryStaminaCost());
        if (!paid) {
            ChampionsCombatCoordinator.release(player.m_20148_(), window.id);
            return;
        }
        // Marked used only after payment, so a failed payment leaves the recovery available for a
        // later attempt.
        window.recoveryUsed = true;

        // An air recovery also breaks a hold. It restores the victim's physics and status, then
        // tells the holder the grab presentation has ended.
        ThrowState throwState = THROWS.remove(player.m_20148_());
        if (throwState != null) {
            restore(player, throwState.victimSnapshot, false);
            restoreStatus(player, throwState.victimStatusSnapshot);
            sendGrabPresentation(living(player.m_284548_(), throwState.holder),
                    player, throwState.sessionId, GrabPresentationS2C.Event.END, 0, 0.0F);
        }
        RecoveryState recoveryState = new RecoveryState(window.id,
                player.m_20148_(), window.dimension, now, snapshot(player),
                Math.max(9, window.kind == ChampionsCombatStateS2C.Kind.FOLLOW_UP
                ? config.followupRecoveryTicks() : 6));
        recoveryState.reactionRecovery = true;
        AIR_RECOVERIES.put(player.m_20148_(), recoveryState);
        HitReactions.recovered(player);
        ChampionsStagger.escaped(player);
    }

    private static boolean defensiveVanish(ServerPlayer player) {
        LaunchWindow window = player == null ? null : LAUNCH_WINDOWS.get(player.m_20148_());
        // Only the victim of a FOLLOW_UP window that has neither used its recovery nor started a
        // pursuit may vanish. Every rejection below returns false through rejectDefensiveVanish,
        // which logs the reason.
        if (player == null || window == null || !window.victim.equals(player.m_20148_())
                || window.recoveryUsed || window.pursuitActive
                || window.kind != ChampionsCombatStateS2C.Kind.FOLLOW_UP || !player.m_6084_()) {
            return rejectDefensiveVanish(player, window, "context_invalid");
        }

        if (ChampionsRegrasApi.recusa(player, Acao.ZANZOKEN, "vanish") != null)
            return rejectDefensiveVanish(player, window, "regras");

        CombatConfig.ChampionsCombatConfig config = ConfigManager.getCombatConfig().getChampionsCombat();
        long now = player.m_9236_().m_46467_();
        if (!config.followupEnabled()
                || !window.acceptsInput(window.entrada(now))) {
            return rejectDefensiveVanish(player, window, "window_expired");
        }
        if (ChampionsCombatCoordinator.isBusy(player.m_20148_())) {
            return rejectDefensiveVanish(player, window, "lease_busy");
        }

        ServerLevel level = player.m_284548_();
        LivingEntity attacker = living(level, window.attacker);
        if (attacker == null || !attacker.m_6084_())
            return rejectDefensiveVanish(player, window, "attacker_invalid");
        // The lineage action is recorded only after a safe destination exists. Resources are still
        // unpaid at that point.
        Vec3 destination = safeDefensiveVanishPoint(level, player, attacker);
        if (destination == null)
            return rejectDefensiveVanish(player, window, "no_safe_point");
        LinhagemServico.acaoChampions(player, AcaoChampions.VANISH_DEFENSIVO, attacker);

        StatsData stats = StatsProvider.get(StatsCapability.INSTANCE, player).orElse(null);
        float staminaCost = config.defensiveVanishStaminaCost();
        float energyCost = stats == null ? Float.MAX_VALUE : stats.getMaxEnergy()
                * config.defensiveVanishEnergyPercent();
        // The lease is taken before any payment, so both payment failures below release it again.
        if (!ChampionsCombatCoordinator.tryAcquire(player.m_20148_(),
                ChampionsCombatCoordinator.State.AIR_RECOVERY, window.id)) {
            return rejectDefensiveVanish(player, window, "lease_race");
        }
        if (ChampionsExactHealthService.isExact(player)
                && !reserveExactResources(player, stats,
                BigDecimal.valueOf(Math.max(0.0D, staminaCost)),
                exactMaxPercent(stats == null ? BigDecimal.ZERO : stats.getMaxEnergyExact(),
                config.defensiveVanishEnergyPercent()))) {
            ChampionsCombatCoordinator.release(player.m_20148_(), window.id);
            return rejectDefensiveVanish(player, window, "resources");
        }
        if (!payResources(player, stats, staminaCost, energyCost)) {
            ChampionsCombatCoordinator.release(player.m_20148_(), window.id);
            clearExactReservation(player.m_20148_());
            return rejectDefensiveVanish(player, window, "resources");
        }
        clearExactReservation(player.m_20148_());
        // Both flags close the window to a second recovery or vanish.
        window.recoveryUsed = true;
        window.defensiveUsed = true;

        Vec3 departure = player.m_20182_();
        // The snapshot is taken before the teleport and the physics changes below, so the recovery
        // later restores the pre-vanish state.
        Snapshot recoverySnapshot = snapshot(player);

        ThrowState throwState = THROWS.remove(player.m_20148_());
        if (throwState != null) {
            ChampionsCombatDebug.server(ChampionsCombatDebug.Category.PURSUIT,
                    "defensive vanish consumed throw session=%s player=%s", throwState.sessionId,
                    player.m_20148_());
            restoreStatus(player, throwState.victimStatusSnapshot);
        }

        CombatTeleport.move(player, destination.f_82479_, destination.f_82480_, destination.f_82481_);
        player.m_146922_(attacker.m_146908_());
        player.m_5616_(attacker.m_146908_());
        player.f_20883_ = attacker.m_146908_();
        player.m_20256_(Vec3.f_82478_);
        player.m_183634_();
        player.f_19864_ = true;
        player.f_19812_ = true;
        // The vanish recovery uses the configured follow-up ticks directly. The 9-tick floor that
        // air recovery applies is not used here.
        RecoveryState recovery = new RecoveryState(window.id, player.m_20148_(),
                window.dimension, now, recoverySnapshot, config.followupRecoveryTicks());
        recovery.teleported = true;
        AIR_RECOVERIES.put(player.m_20148_(), recovery);
        ZanzokenDefense.escaped(player, attacker, departure, destination);

        player.m_20242_(true);
        player.f_19812_ = true;
        sendState(attacker, player, window.kind, ChampionsCombatStateS2C.Phase.FOLLOWUP_TRAVEL,
                config.followupRecoveryTicks(), window.id);
        ChampionsCombatDebug.server(ChampionsCombatDebug.Category.PURSUIT,
                "defensive vanish accepted session=%s player=%s attacker=%s origin=%s destination=%s distance=%.3f stunned=%s",
                window.id, player.m_20148_(), attacker.m_20148_(), departure, destination,
                departure.m_82554_(destination), isDashStunned(player));
        return true;
    }

    /**
     * Null-safe for both player and window. It always returns false, so callers can return its
     * result directly.
     */
    private static boolean rejectDefensiveVanish(ServerPlayer player, LaunchWindow window, String reason) {
        ChampionsCombatDebug.server(ChampionsCombatDebug.Category.PURSUIT,
                "defensive vanish rejected player=%s session=%s attacker=%s reason=%s",
                player == null ? null : player.m_20148_(), window == null ? null : window.id,
                window == null ? null : window.attacker, reason);
        ChampionsCombatDebug.serverVerbose(ChampionsCombatDebug.Category.PURSUIT,
                "defensive vanish context playerPos=%s attackerPos=%s playerLevel=%s attackerLevel=%s",
                player == null ? null : player.m_20182_(),
                player == null || window == null || living(player.m_284548_(),
                window.attacker) == null ? null : living(player.m_284548_(), window.attacker)
                .m_20182_(),
                player == null ? null : player.m_9236_().m_46472_(),
                player == null || window == null || living(player.m_284548_(),
                window.attacker) == null ? null : living(player.m_284548_(), window.attacker)
                .m_9236_().m_46472_());
        return false;
    }

    private static int entityId(ServerLevel level, UUID uuid) {
        Entity entity = level == null || uuid == null
                ? null : level.m_8791_(uuid);
        // Returns -1 when the level, UUID or entity is missing.
        return entity == null ? -1 : entity.m_19879_();
    }

    private static void tickPursuit(MinecraftServer server, PursuitState session) {
        ServerLevel level = server.m_129880_(session.dimension);
        LivingEntity attacker = living(level, session.attacker);
        LivingEntity victim = living(level, session.victim);
        // Target validity is checked before lease ownership. A pursuit whose target is gone
        // therefore ends as TARGET_INVALID even if the lease was also lost.
        if (level == null || attacker == null || victim == null || !attacker.m_6084_()
                || !victim.m_6084_()
                || ChampionsCombatEligibility.blocksDownedOffense(attacker)
                || !ChampionsCombatEligibility.canTarget(attacker, victim)) {
            session.terminal = ApproachTerminal.TARGET_INVALID;
            finishPursuit(server, session);
            return;
        }
        if (!ChampionsCombatCoordinator.owns(session.attacker, session.id)) {
            session.terminal = ApproachTerminal.LEASE_LOST;
            finishPursuit(server, session);
            return;
        }

        // Computed before this tick's step. Worked example: startedAt 100 and travelBudget 8 give
        // the first expired tick at 109, because the test is strictly greater.
        boolean expired = level.m_46467_() - session.startedAt > session.travelBudget;
        ChampionsCombatApproach.Destination plan = session.vanish
                ? (current, movingEntity, targetEntity) -> safeVanishPoint(current,
                movingEntity, targetEntity, session.vanishBehind)
                : semAfundar(ChampionsCombatApproach.standoff(PURSUIT_APPROACH.standoff()),
                recuoSemAfundarNaPerseguicao());
        // The destination is resolved once and handed to step as a constant. The point used for
        // movement is then the same one stored in lastDestination and logged.
        Vec3 destination = plan.resolve(level, attacker, victim);
        ChampionsCombatApproach.Result result = ChampionsCombatApproach.step(level, attacker, victim,
                LinhagemServico.perseguicao(attacker, PURSUIT_APPROACH),
                (current, movingEntity, targetEntity) -> destination);
        session.lastResult = result;
        session.lastDistance = (float) Math.sqrt(attacker.m_20280_(victim));
        session.lastDestination = destination;
        ChampionsCombatDebug.serverVerbose(ChampionsCombatDebug.Category.APPROACH,
                "tick session=%s route=%s elapsed=%d/%d source=%s target=%s destination=%s distance=%.3f velocity=%s result=%s",
                session.id, session.vanish ? "VANISH" : "RUSH", level.m_46467_() - session.startedAt,
                session.travelBudget, attacker.m_20182_(), victim.m_20182_(), destination,
                session.lastDistance, attacker.m_20184_(), result);
        // Transitions are logged only when the result changes from the previous tick.
        if (session.previousResult != result) {
            ChampionsCombatDebug.server(ChampionsCombatDebug.Category.APPROACH,
                    "transition session=%s route=%s result=%s distance=%.3f destination=%s", session.id,
                    session.vanish ? "VANISH" : "RUSH", result, session.lastDistance, destination);
            session.previousResult = result;
        }
        // BLOCKED and INVALID end the pursuit before the attacker is turned or any presentation is
        // sent.
        if (result == ChampionsCombatApproach.Result.BLOCKED
                || result == ChampionsCombatApproach.Result.INVALID) {
            session.terminal = result == ChampionsCombatApproach.Result.BLOCKED
                    ? ApproachTerminal.BLOCKED : ApproachTerminal.INVALID;
            finishPursuit(server, session);
            return;
        }

        attacker.m_20242_(true);
        face(attacker, victim);
        if (result == ChampionsCombatApproach.Result.TRAVELLING) {
            // START is sent on the first travelling tick only, and UPDATE on every later one.
            if (!session.visualStarted) {
                session.visualStarted = true;
                sendApproachState(attacker, session.id,
                        session.vanish ? ChampionsCombatApproachStateS2C.Presentation.VANISH
                                : ChampionsCombatApproachStateS2C.Presentation.FOLLOW_UP,
                        ChampionsCombatApproachStateS2C.Phase.START, attacker.m_20184_());
            } else {
                sendApproachState(attacker, session.id,
                        session.vanish ? ChampionsCombatApproachStateS2C.Presentation.VANISH
                                : ChampionsCombatApproachStateS2C.Presentation.FOLLOW_UP,
                        ChampionsCombatApproachStateS2C.Phase.UPDATE, attacker.m_20184_());
            }
        }
        // Resources are charged once, on the first TRAVELLING or ARRIVED tick. An expired tick
        // does not commit unless it also arrived. Non-player attackers are never charged.
        if (!session.committed
                && (result == ChampionsCombatApproach.Result.TRAVELLING
                || result == ChampionsCombatApproach.Result.ARRIVED)
                && (!expired || result == ChampionsCombatApproach.Result.ARRIVED)) {
            ServerPlayer strikerPlayer = attacker instanceof ServerPlayer player ? player : null;
            if (strikerPlayer != null && !payResources(strikerPlayer,
                    StatsProvider.get(StatsCapability.INSTANCE, strikerPlayer).orElse(null),
                    session.reservedStamina, session.reservedEnergy)) {
                // A failed charge ends the pursuit without setting a terminal value on this tick.
                finishPursuit(server, session);
                return;
            }
            session.committed = true;
            LaunchWindow activeWindow = LAUNCH_WINDOWS.get(session.attacker);
            if (activeWindow != null) activeWindow.linksUsed = session.linkIndex;
        }
        // Arrival is checked before the timeout, so arriving on the expiry tick still counts as
        // ARRIVED.
        if (result == ChampionsCombatApproach.Result.ARRIVED) {
            session.arrived = true;
            session.terminal = ApproachTerminal.ARRIVED;
            if (session.vanish) afterimage(attacker, level, attacker.m_20182_());
            finishPursuit(server, session);
            return;
        }
        if (expired) {
            session.terminal = ApproachTerminal.TIMEOUT;
            finishPursuit(server, session);
        }
    }
}

package com.dragonminez.champions.combat;

import com.dragonminez.champions.armas.fluxo.ArmasFluxo;
import com.dragonminez.champions.cosmos.CosmosEntityGeometry;
import com.dragonminez.champions.network.ChampionsCombatProgressS2C;
import com.dragonminez.champions.network.ChampionsCombatStateS2C;
import com.dragonminez.champions.network.GrabPresentationS2C;
import com.dragonminez.common.combat.util.CombatGeometry;
import com.dragonminez.common.config.CombatConfig;
import com.dragonminez.common.config.ConfigManager;
import com.dragonminez.common.init.MainSounds;
import com.dragonminez.common.network.NetworkHandler;
import com.dragonminez.common.numeric.ChampionsExactHealthService;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;

import java.math.BigDecimal;
import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "dragonminez")
public final class ChampionsCombatService {
    private static final Map<UUID, FlowSession> FLOW_BY_ENTITY = new HashMap<>();
    private static final Map<UUID, GrabSession> GRAB_BY_ENTITY = new HashMap<>();
    private static final Map<UUID, Long> BLOCK_INTENT_UNTIL = new HashMap<>();
    private static final Set<UUID> BLOCK_RELEASE_REQUIRED = new HashSet<>();
    private static final Set<UUID> BLOCK_INPUT_HELD = new HashSet<>();
    private static final Map<UUID, Long> FLOW_COOLDOWN = new HashMap<>();
    private static final Map<UUID, Long> GRAB_COOLDOWN = new HashMap<>();
    private static final Map<UUID, Long> FLOW_RESISTANCE = new HashMap<>();
    private static final Map<UUID, Long> GRAB_RESISTANCE = new HashMap<>();

    private record GrabAnchorResult(Vec3 point, String reason) {
        /**
         * A missing reason falls back to a generic code so rejections always carry one.
         */
        public String reason() {
            return this.reason == null ? "no_safe_anchor" : this.reason;
        }
    }

    private enum FlowPhase {
        APPROACH,
        EXCHANGE,
        FINISHER
    }

    private static void startFlow(ServerPlayer source, int targetId) {
        CombatConfig.ChampionsCombatConfig combat = ConfigManager.getCombatConfig().getChampionsCombat();
        if (!combat.flowEnabled()
                || !(basePlayerReady(source, "flowstate") || ArmasFluxo.prontoComArma(source, "flowstate"))) {
            rejectFlow(source, "unavailable");
            return;
        }

        long now = source.m_9236_().m_46467_();
        int flowCooldown = ChampionsCombatCooldowns.remaining(source, "ChampionsFlowState", FLOW_COOLDOWN, now);
        if (flowCooldown > 0) {
            feedbackCooldown(source, Component.m_237115_("skill.dragonminez.flowstate"), flowCooldown);
            rejectFlowState(source);
            return;
        }
        if (ChampionsCombatCoordinator.isBusy(source.m_20148_())) {
            rejectFlow(source, "busy");
            return;
        }

        // Flow targets must be within 15 blocks and in line of sight. Grab uses a 3.35 reach.
        LivingEntity target = target(source, targetId, 15.0);
        if (target == null || !CombatGeometry.hasLineOfSight(source, target)) {
            rejectFlow(source, "no_target");
            return;
        }
        if (!ChampionsCombatEligibility.canTarget(source, target)) {
            rejectFlow(source, "blocked");
            return;
        }
        // Recent flow resistance on the target, or stagger-based control resistance, blocks a new
        // flow.
        if (ChampionsCombatCooldowns.remaining(target, "ChampionsFlowResistance", FLOW_RESISTANCE, now) > 0
                || ChampionsStagger.resistsControl(target)) {
            rejectFlow(source, "target_resistant");
            return;
        }
        if (ChampionsCombatCoordinator.isBusy(target.m_20148_())) {
            rejectFlow(source, "busy");
            return;
        }

        Vec3 sourceAnchor = safeCombatPoint(source.m_284548_(), source, target,
                1.3, 0.0);
        if (sourceAnchor == null) {
            rejectFlow(source, "blocked");
            return;
        }

        UUID sessionId = UUID.randomUUID();
        // Flow leases only the initiator; the target is checked for busy status but is not locked.
        if (!ChampionsCombatCoordinator.tryAcquire(List.of(source.m_20148_()),
                ChampionsCombatCoordinator.State.FLOW_COMBAT, sessionId)) {
            rejectFlow(source, "busy");
            return;
        }
        StatsData stats = StatsProvider.get(StatsCapability.INSTANCE, source).orElse(null);
        float flowStamina = flowStaminaCost(stats, combat);
        float flowEnergy = flowEnergyCost(stats, combat);
        boolean exact = ChampionsExactHealthService.isExact(source);
        boolean affordable = exact
                ? reserveExactResources(source, stats, exactFlowStaminaCost(stats, combat),
                exactFlowEnergyCost(stats, combat))
                : canPayResources(source, stats, flowStamina, flowEnergy);
        // The session was already acquired, so it is released here. Any exact-mode reservation is
        // also cleared before rejecting.
        if (!affordable) {
            ChampionsCombatCoordinator.releaseSession(sessionId);
            clearExactReservation(source.m_20148_());
            rejectFlow(source, "not_enough_resources");
            return;
        }
        FlowSession session = new FlowSession(
                sessionId,
                source.m_20148_(),
                target.m_20148_(),
                source.m_9236_().m_46472_(),
                now,
                snapshot(source),
                null,
                sourceAnchor,
                target.m_20182_(),
                new HashMap<>(),
                0,
                false,
                false,
                flowStamina,
                flowEnergy,
                false
        );

        // The engine deadline is 140 ticks after start. If the engine cancels the session, its
        // callback ends the flow as unsuccessful.
        if (!ChampionsCombatEngine.begin(source.m_20194_(), sessionId, "dragonminez:flow_state", "START",
                Map.of(source.m_20148_(), "INITIATOR", target.m_20148_(), "TARGET"), target.m_20148_(),
                now, now + 120L + 20L, now, reason -> finishFlow(source.m_20194_(), session, false))) {
            ChampionsCombatCoordinator.releaseSession(sessionId);
            clearExactReservation(source.m_20148_());
            rejectFlow(source, "cancelled");
            return;
        }
        // The session is registered only after the engine accepts it, so a failed begin leaves no
        // entry in FLOW_BY_ENTITY.
        beginFlowDash(session, source, target);
        FLOW_BY_ENTITY.put(source.m_20148_(), session);
        prepareFlow(source, target);
        session.presentation = FlowPresentation.start(source, target, session.id);

        sendState(source, null, ChampionsCombatStateS2C.Kind.FLOW, ChampionsCombatStateS2C.Phase.START,
                20, session.id);
        syncCombatStatus(source);
        ChampionsCombatDebug.server(ChampionsCombatDebug.Category.STATE,
                "flow dash start session=%s initiator=%s target=%s distance=%.2f clock=%d",
                session.id, source.m_20148_(), target.m_20148_(),
                Math.sqrt(CosmosEntityGeometry.distanceSqr(source, target)), session.startedClock);
    }

    private static void beginFlowDash(FlowSession session, LivingEntity source, LivingEntity target) {
        // The dash axis is the horizontal unit direction from source toward target, captured at
        // dash start.
        session.startedClock = ChampionsCombatClock.ticks();
        Vec3 direction = CosmosEntityGeometry.delta(target, source);
        session.dashAxis = horizontalUnit(direction);
    }

    private static void flowRhythm(ServerPlayer player, int value) {
        FlowSession session = FLOW_BY_ENTITY.get(player.m_20148_());
        // Rhythm input counts only from the initiator, and only after contact on an open session.
        if (session == null || session.closed || !session.contact || !session.first.equals(player.m_20148_())) {
            return;
        }
        ServerLevel level = player.m_284548_();
        FlowPresentation.claim(session.presentation, player, living(level, session.second), value,
                ChampionsCombatClock.ticks());
    }

    private static void flowFinisherChoice(ServerPlayer player, int value) {
        FlowSession session = FLOW_BY_ENTITY.get(player.m_20148_());
        if (session != null && !session.closed && session.first.equals(player.m_20148_())) {
            FlowPresentation.choose(session.presentation, value);
        }
    }

    private static void pulseFlow(ServerPlayer player) {
        FlowSession session = FLOW_BY_ENTITY.get(player.m_20148_());
        if (session == null) {
            return;
        }
        pulseFlowEntity(player, session);
    }

    private static void pulseFlowEntity(LivingEntity attacker, FlowSession session) {
        if (!(attacker.m_9236_() instanceof ServerLevel level)
                || session == null
                || session.phase == FlowPhase.FINISHER) {
            return;
        }
        long now = level.m_46467_();
        // Pulses that acceptPulse refuses for this attacker at this tick are ignored.
        if (!acceptPulse(session.pulses, attacker.m_20148_(), now)) {
            return;
        }
        LivingEntity first = living(level, session.first);
        LivingEntity second = living(level, session.second);
        if (first != null && second != null) {
            return;
        }
        // One side of the flow is gone, so the session cannot continue.
        finishFlow(level.m_7654_(), session, false);
    }

    private static void startGrab(ServerPlayer holder, int targetId) {
        ChampionsGrabDebug.server(
                "GRAB_ATTEMPT player=%s targetHint=%d blocking=%s using=%s postGrabLatch=%s existing=%s",
                holder == null ? null : holder.m_20148_(),
                targetId,
                holder != null && holder.m_21254_(),
                holder != null && holder.m_6117_(),
                holder != null && BLOCK_RELEASE_REQUIRED.contains(holder.m_20148_()),
                holder == null ? "none" : describeGrab(GRAB_BY_ENTITY.get(holder.m_20148_())));
        CombatConfig.ChampionsCombatConfig combat = ConfigManager.getCombatConfig().getChampionsCombat();
        if (!combat.grabEnabled()
                || !(basePlayerReady(holder, "combatgrab") || ArmasFluxo.prontoComArma(holder, "combatgrab"))) {
            rejectGrab(holder, "unavailable");
            return;
        }
        // The latch is set while the player still has to let go of block before another grab is
        // allowed.
        if (BLOCK_RELEASE_REQUIRED.contains(holder.m_20148_())) {
            rejectGrab(holder, "grab_block_required");
            return;
        }

        StatsData stats = StatsProvider.get(StatsCapability.INSTANCE, holder).orElse(null);
        boolean blockInputHeld = BLOCK_INPUT_HELD.contains(holder.m_20148_());
        // The intent window uses game time and is inclusive: an expiry equal to the current tick
        // still counts.
        boolean recentBlockIntent = BLOCK_INTENT_UNTIL.getOrDefault(holder.m_20148_(), 0L)
                >= holder.m_9236_().m_46467_();
        // Any one block signal is enough, but missing stats always rejects the grab.
        if (stats == null || !(holder.m_21254_()
                || stats.getStatus().isBlocking()
                || blockInputHeld
                || recentBlockIntent)) {
            rejectGrab(holder, "grab_block_required");
            return;
        }

        long now = holder.m_9236_().m_46467_();
        int grabCooldown = ChampionsCombatCooldowns.remaining(holder, "ChampionsCombatGrab", GRAB_COOLDOWN, now);
        if (grabCooldown > 0) {
            feedbackCooldown(holder, Component.m_237115_("skill.dragonminez.combatgrab"), grabCooldown);
            rejectState(holder, ChampionsCombatStateS2C.Kind.GRAB);
            return;
        }
        if (ChampionsCombatCoordinator.isBusy(holder.m_20148_())) {
            rejectGrab(holder, "busy");
            return;
        }

        LivingEntity victim = grabTarget(holder, targetId, 3.35);
        if (victim == null) {
            rejectGrab(holder, "no_target");
            return;
        }
        if (!ChampionsCombatEligibility.canTarget(holder, victim)) {
            rejectGrab(holder, "blocked");
            return;
        }
        if (ChampionsCombatCooldowns.remaining(victim, "ChampionsGrabResistance", GRAB_RESISTANCE, now) > 0
                || ChampionsStagger.resistsControl(victim)) {
            rejectGrab(holder, "target_resistant");
            return;
        }

        UUID sessionId = UUID.randomUUID();
        // Both entities are leased as GRAB_HOLDER first, then the victim is moved to GRAB_VICTIM.
        // From here on, every rejection must release the session so neither entity stays leased.
        if (!ChampionsCombatCoordinator.tryAcquire(List.of(holder.m_20148_(), victim.m_20148_()),
                ChampionsCombatCoordinator.State.GRAB_HOLDER, sessionId)) {
            rejectGrab(holder, "busy");
            return;
        }
        ChampionsCombatCoordinator.transition(victim.m_20148_(), sessionId,
                ChampionsCombatCoordinator.State.GRAB_VICTIM);
        if (!(holder.m_9236_() instanceof ServerLevel level)) {
            ChampionsCombatCoordinator.releaseSession(sessionId);
            rejectGrab(holder, "blocked");
            return;
        }
        GrabAnchorResult initialAnchorResult =
                safeGrabAnchorResult(level, holder, victim, null);
        Vec3 initialAnchor = initialAnchorResult.point();
        if (initialAnchor == null) {
            ChampionsCombatCoordinator.releaseSession(sessionId);
            rejectGrab(holder, initialAnchorResult.reason());
            return;
        }

        float grabStamina = stats == null
                ? Float.MAX_VALUE
                : Math.max(combat.grabStaminaMinimum(),
                        stats.getMaxStamina() * combat.grabStaminaCostPercent());
        float grabEnergy = combat.grabEnergyCost();
        boolean exact = ChampionsExactHealthService.isExact(holder);
        boolean affordable = exact
                ? reserveExactResources(holder, stats, exactGrabStaminaCost(stats, combat),
                BigDecimal.valueOf(Math.max(0.0, combat.grabEnergyCost())))
                : canPayResources(holder, stats, grabStamina, grabEnergy);
        if (!affordable) {
            ChampionsCombatCoordinator.releaseSession(sessionId);
            clearExactReservation(holder.m_20148_());
            rejectGrab(holder, "not_enough_resources");
            return;
        }

        // Random sequence of escape keys the victim must press to break out.
        int[] escapeKeys = new int[8];
        for (int index = 0; index < escapeKeys.length; index++) {
            // Each key is 0 to 3, drawn from the level random source.
            escapeKeys[index] = level.f_46441_.m_188503_(4);
        }
        GrabSession session = new GrabSession(sessionId, holder.m_20148_(), victim.m_20148_(),
                holder.m_9236_().m_46472_(), now, snapshot(holder), snapshot(victim),
                statusSnapshot(victim), escapeKeys);
        session.previousVictimBox = victim.m_20191_();
        session.lastHolderHurtTime = holder.f_20916_;
        session.lastVictimHurtTime = victim.f_20916_;
        // Contact is scheduled after the configured startup delay. Resources are only reserved
        // here and marked unpaid until later.
        session.contactAt = now + combat.grabStartupTicks();
        session.reservedStamina = grabStamina;
        session.reservedEnergy = grabEnergy;
        session.resourcesPaid = false;
        if (!ChampionsCombatEngine.begin(holder.m_20194_(), sessionId, "dragonminez:combat_grab", "ATTEMPT",
                Map.of(holder.m_20148_(), "HOLDER", victim.m_20148_(), "VICTIM"), victim.m_20148_(), now,
                now + grabMaxTicks() + 60L, now, reason -> finishGrab(holder.m_20194_(), session, false, null))) {
            ChampionsCombatCoordinator.releaseSession(sessionId);
            clearExactReservation(holder.m_20148_());
            rejectGrab(holder, "cancelled");
            return;
        }

        // The session is stored under both UUIDs so lookups from either side find it. Strike input
        // checks separately that the caller is the holder.
        GRAB_BY_ENTITY.put(holder.m_20148_(), session);
        GRAB_BY_ENTITY.put(victim.m_20148_(), session);
        session.lastSafeAnchor = initialAnchor;
        // Blocking and recent block intent are cleared because they are the grab precondition. A
        // new attempt then needs fresh block input.
        clearBlocking(holder, true);
        BLOCK_INTENT_UNTIL.remove(holder.m_20148_());

        sendState(holder, victim, ChampionsCombatStateS2C.Kind.GRAB, ChampionsCombatStateS2C.Phase.START,
                combat.grabStartupTicks(), session.id);
        sendGrabProgress(level, session);
        sendGrabPresentation(holder, victim, session.id, GrabPresentationS2C.Event.START, 0, holder.m_146908_());
        syncCombatStatus(holder);
        syncCombatStatus(victim);
        ChampionsGrabDebug.server(
                "GRAB accepted session=%s holder=%s victim=%s targetHint=%d anchor=%s startedAt=%d timeout=%d blockLatch=%s",
                session.id,
                session.holder,
                session.victim,
                targetId,
                session.lastSafeAnchor,
                session.startedAt,
                grabMaxTicks(),
                BLOCK_RELEASE_REQUIRED.contains(holder.m_20148_()));
        holder.m_9236_().m_5594_(null, holder.m_20183_(), MainSounds.FIST_PUNCH.get(), SoundSource.PLAYERS, 0.80F,
                0.8F);
    }

    private static void strikeGrab(ServerPlayer player) {
        GrabSession session = GRAB_BY_ENTITY.get(player.m_20148_());
        if (session == null) {
            ChampionsGrabDebug.server("GRAB_STRIKE ignored player=%s reason=no_session", player.m_20148_());
            return;
        }
        if (session.closed || !session.connected) {
            ChampionsGrabDebug.server("GRAB_STRIKE ignored player=%s session=%s reason=closed",
                    player.m_20148_(), session.id);
            return;
        }
        if (!player.m_20148_().equals(session.holder)) {
            ChampionsGrabDebug.server("GRAB_STRIKE ignored player=%s session=%s reason=not_holder holder=%s",
                    player.m_20148_(), session.id, session.holder);
            return;
        }
        if (!ChampionsCombatCoordinator.owns(player.m_20148_(), session.id)) {
            ChampionsGrabDebug.server("GRAB_STRIKE ignored player=%s session=%s reason=lease_missing",
                    player.m_20148_(), session.id);
            return;
        }
        long now = player.m_9236_().m_46467_();
        // A charge start of zero or more means a throw is charging, and strikes are refused until
        // it resolves.
        if (session.chargeStartedAt >= 0L) {
            ChampionsGrabDebug.server("GRAB_STRIKE ignored player=%s session=%s reason=throw_charging startedAt=%d",
                    player.m_20148_(), session.id, session.chargeStartedAt);
            return;
        }
        if (session.throwing()) {
            return;
        }
        // At most 4 strikes per grab, which matches the strike total sent in the progress packet.
        if (session.strikeCount >= 4) {
            ChampionsGrabDebug.server("GRAB_STRIKE ignored player=%s session=%s reason=max_strikes count=%d",
                    player.m_20148_(), session.id, session.strikeCount);
            return;
        }
        // Strikes must be at least 5 ticks apart.
        if (!ChampionsCombatRules.strikeIntervalElapsed(session.lastStrikeAt, now, 5)) {
            ChampionsGrabDebug.server(
                    "GRAB_STRIKE ignored player=%s session=%s reason=interval last=%d now=%d count=%d",
                    player.m_20148_(), session.id, session.lastStrikeAt, now, session.strikeCount);
            return;
        }
        LivingEntity victim = living(player.m_284548_(), session.victim);
        if (victim == null) {
            ChampionsGrabDebug.server(
                    "GRAB_STRIKE ignored player=%s session=%s reason=victim_missing victim=%s",
                    player.m_20148_(), session.id, session.victim);
            return;
        }
        session.lastStrikeAt = now;
        session.strikeCount++;
        ChampionsGrabDebug.server(
                "GRAB_STRIKE accepted player=%s session=%s victim=%s count=%d now=%d",
                player.m_20148_(), session.id, session.victim, session.strikeCount, now);
        // Maps the strike count onto kinds 1 to 4 (count 1 gives 1, count 5 would give 1 again).
        // The max_strikes check keeps the count at 4 or below.
        int kind = (session.strikeCount - 1) % 4 + 1;
        sendGrabPresentation(player, victim, session.id, GrabPresentationS2C.Event.STRIKE, kind,
                player.m_146908_());
        // The strike is sent to clients now, but its effect is queued to resolve 3 ticks later
        // with the same kind.
        session.pendingStrikeAt = now + 3L;
        session.pendingStrikeKind = kind;
        sendGrabProgress(player.m_284548_(), session);
    }

    // Rate-limits breakout pulses: at most 10 per 20 ticks, at least 2 ticks apart.
    private static boolean acceptBreakout(GrabSession session, int sequence, long now) {
        // Sequence numbers must strictly increase, so duplicated or reordered pulses are dropped
        // before they touch the rate window.
        if (session == null || sequence <= session.lastBreakoutSequence) {
            return false;
        }
        ArrayDeque<Long> times = session.breakoutPulses;
        // Drops timestamps that are 20 or more ticks old, so the deque only holds pulses from the
        // current 20-tick window.
        while (!times.isEmpty() && now - times.peekFirst() >= 20L) {
            times.removeFirst();
        }
        // Rejects the pulse if the window already has 10 pulses or the newest one is under 2 ticks
        // old. Example: pulses at 100 and 101 leave 101 rejected, while 102 is accepted.
        if (times.size() >= 10 || (!times.isEmpty() && now - times.peekLast() < 2L)) {
            return false;
        }
        // A pause of more than 16 ticks since the last accepted pulse resets breakout progress to
        // zero, so the victim must press the whole key sequence again. Long.MIN_VALUE marks that
        // no pulse has been accepted yet, so the very first pulse never triggers the reset.
        if (session.lastBreakoutAt != Long.MIN_VALUE && now - session.lastBreakoutAt > 16L) {
            session.breakout = 0;
        }
        session.lastBreakoutSequence = sequence;
        session.lastBreakoutAt = now;
        times.addLast(now);
        return true;
    }

    private static void sendGrabProgress(ServerLevel level, GrabSession session) {
        if (level == null || session == null || session.closed) {
            return;
        }
        LivingEntity holder = living(level, session.holder);
        LivingEntity victim = living(level, session.victim);
        int holderId = holder == null ? -1 : holder.m_19879_();
        int victimId = victim == null ? -1 : victim.m_19879_();
        // Clamped at zero so a start tick later than the level clock cannot produce a negative
        // elapsed time.
        long elapsed = Math.max(0L, level.m_46467_() - session.startedAt);
        // Elapsed is capped to int range before subtracting, so a very old session gives 0 instead
        // of wrapping. Example: a 200-tick maximum with 50 ticks elapsed gives 150, and 250
        // elapsed gives 0.
        int remaining = Math.max(0, grabMaxTicks() - (int) Math.min(Integer.MAX_VALUE, elapsed));
        // Once all 8 keys are cleared, breakout equals the array length, and -1 tells the client
        // there is no key left to show.
        int currentKey = session.breakout >= session.escapeKeys.length ? -1
                : session.escapeKeys[session.breakout];
        ChampionsCombatProgressS2C packet = new ChampionsCombatProgressS2C(session.id, holderId, victimId,
                ChampionsCombatStateS2C.Kind.GRAB,
                session.connected ? ChampionsCombatStateS2C.Phase.HOLD : ChampionsCombatStateS2C.Phase.START,
                Math.max(0, Math.min(4, session.strikeCount)),
                Math.max(0, Math.min(8, session.breakout)),
                4,
                Math.max(0, 4 - session.strikeCount), 8,
                remaining,
                currentKey);
        if (holder != null) {
            NetworkHandler.sendToTrackingEntityAndSelf(packet, holder);
        }
        // The holder send already covers the holder itself, so the victim gets its own copy only
        // when it is a different player.
        if (victim instanceof ServerPlayer victimPlayer && victim != holder) {
            NetworkHandler.sendToPlayer(packet, victimPlayer);
        }
    }

}

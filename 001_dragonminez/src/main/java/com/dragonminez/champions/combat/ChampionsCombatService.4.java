package com.dragonminez.champions.combat;

import com.dragonminez.champions.armas.fluxo.ArmasFluxo;
import com.dragonminez.champions.bosses.luta.BossImunidade;
import com.dragonminez.champions.bosses.luta.BossImunidadeRegras;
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

	/**
	 * These maps are keyed by entity UUID. The grab map holds an entry for both holder and victim.
	 */
	private static final Map<UUID, FlowSession> FLOW_BY_ENTITY = new HashMap<>();
	private static final Map<UUID, GrabSession> GRAB_BY_ENTITY = new HashMap<>();
	private static final Map<UUID, Long> BLOCK_INTENT_UNTIL = new HashMap<>();
	private static final Set<UUID> BLOCK_RELEASE_REQUIRED = new HashSet<>();
	private static final Set<UUID> BLOCK_INPUT_HELD = new HashSet<>();
	private static final Map<UUID, Long> FLOW_COOLDOWN = new HashMap<>();
	private static final Map<UUID, Long> GRAB_COOLDOWN = new HashMap<>();
	private static final Map<UUID, Long> FLOW_RESISTANCE = new HashMap<>();
	private static final Map<UUID, Long> GRAB_RESISTANCE = new HashMap<>();
	private static void startFlow(ServerPlayer player, int targetEntityId) {

		CombatConfig.ChampionsCombatConfig config =
				ConfigManager.getCombatConfig().getChampionsCombat();

		// && binds tighter than ||, so flow is refused when it is disabled, or when neither the
		// plain readiness check nor the weapon readiness check passes. Either readiness check
		// alone is enough.
		if (!config.flowEnabled()
				|| !basePlayerReady(player, "flowstate")
						&& !ArmasFluxo.prontoComArma(player, "flowstate")) {
			rejectFlow(player, "unavailable");
			return;
		}

		// Cooldowns and resistances are measured in this level's game time.
		long now = player.m_9236_().m_46467_();
		int flowCooldown = ChampionsCombatCooldowns.remaining(player, "ChampionsFlowState", FLOW_COOLDOWN, now);

		if (flowCooldown > 0) {
			feedbackCooldown(player, Component.m_237115_("skill.dragonminez.flowstate"), flowCooldown);
			rejectFlowState(player);

			return;
		}

		if (ChampionsCombatCoordinator.isBusy(player.m_20148_())) {
			rejectFlow(player, "busy");
			return;
		}

		LivingEntity target = target(player, targetEntityId, 15.0D);

		if (target == null
				|| !CombatGeometry.hasLineOfSight(player, target)) {
			rejectFlow(player, "no_target");
			return;
		}

		if (!ChampionsCombatEligibility.canTarget(player, target)) {
			rejectFlow(player, "blocked");
			return;
		}

		int targetCooldown = ChampionsCombatCooldowns.remaining(target,
				"ChampionsFlowResistance", FLOW_RESISTANCE, now);

		if (targetCooldown > 0
				|| ChampionsStagger.resistsControl(target)
				|| BossImunidade.bloqueia(
						target, BossImunidadeRegras.Tipo.PERSEGUICAO, player)) {
			rejectFlow(player, "target_resistant");
			return;
		}

		if (ChampionsCombatCoordinator.isBusy(target.m_20148_())) {
			rejectFlow(player, "busy");
			return;
		}

		Vec3 safePosition = safeCombatPoint(
				player.m_284548_(),
				player,
				target,
				1.30D,
				0.0D);

		if (safePosition == null) {
			rejectFlow(player, "blocked");
			return;
		}

		UUID sessionId = UUID.randomUUID();

		// Only the initiator is leased for flow. The target was checked for being busy above but
		// is not locked by this session.
		if (!ChampionsCombatCoordinator.tryAcquire(
				List.of(player.m_20148_()),
				ChampionsCombatCoordinator.State.FLOW_COMBAT,
				sessionId)) {
			rejectFlow(player, "busy");
			return;
		}

		StatsData stats = StatsProvider.get(
				StatsCapability.INSTANCE,
				player).orElse(null);

		float staminaCost = flowStaminaCost(stats, config);
		float energyCost = flowEnergyCost(stats, config);
		boolean exactResources = ChampionsExactHealthService.isExact(player);
		boolean resourcesReserved = exactResources
				? reserveExactResources(player, stats, exactFlowStaminaCost(stats, config),
						exactFlowEnergyCost(stats, config))
				: canPayResources(player, stats, staminaCost, energyCost);

		// The lease is released and any exact reservation is cleared before rejecting, so a failed
		// start leaves the player neither busy nor holding reserved resources.
		if (!resourcesReserved) {
			ChampionsCombatCoordinator.releaseSession(sessionId);
			clearExactReservation(player.m_20148_());
			rejectFlow(player, "not_enough_resources");
			return;
		}

		FlowSession session = new FlowSession(
				sessionId,
				player.m_20148_(),
				target.m_20148_(),
				player.m_9236_().m_46472_(),
				now,
				snapshot(player),
				null, safePosition, target.m_20182_(),
				new HashMap<>(),
				0, false, false, staminaCost,
				energyCost, false);

		// The engine deadline is 140 ticks after start (120 plus 20). When the engine reports a
		// result, the flow is finished.
		boolean started = ChampionsCombatEngine.begin(
				player.m_20194_(),
				sessionId,
				"dragonminez:flow_state",
				"START",
				Map.of(player.m_20148_(), "INITIATOR", target.m_20148_(), "TARGET"),
				target.m_20148_(),
				now,
				now + 120L + 20L,
				now,
				result -> finishFlow(player.m_20194_(), session, false));

		// If the engine refuses the session, undo the lease and the reservation the same way as a
		// failed payment.
		if (!started) {
			ChampionsCombatCoordinator.releaseSession(sessionId);
			clearExactReservation(player.m_20148_());
			rejectFlow(player, "cancelled");
			return;
		}
		beginFlowDash(session, player, target);

		FLOW_BY_ENTITY.put(player.m_20148_(), session);
		prepareFlow(player, target);

		session.presentation = FlowPresentation.start(
				player,
				target,
				session.id);

		sendState(player, null, ChampionsCombatStateS2C.Kind.FLOW,
				ChampionsCombatStateS2C.Phase.START,
				20, session.id);
		syncCombatStatus(player);

		ChampionsCombatDebug.server(
				ChampionsCombatDebug.Category.STATE,
				"flow dash start session=%s initiator=%s target=%s distance=%.2f clock=%d",
				session.id,
				player.m_20148_(),
				target.m_20148_(),
				Math.sqrt(CosmosEntityGeometry.distanceSqr(player, target)),
				session.startedClock);
	}

	private static void beginFlowDash(
			FlowSession session,
			LivingEntity initiator,
			LivingEntity target) {

		// startedClock comes from ChampionsCombatClock, not from the level game time used for
		// `now` and cooldowns. Do not compare the two.
		session.startedClock = ChampionsCombatClock.ticks();
		session.dashAxis = horizontalUnit(
				CosmosEntityGeometry.delta(target, initiator));
	}

	private static void flowRhythm(ServerPlayer player, int beat) {

		FlowSession session = FLOW_BY_ENTITY.get(player.m_20148_());

		// Rhythm beats are taken only from the initiator, and only after contact has been made.
		if (session == null
				|| session.closed
				|| !session.contact
				|| !session.first.equals(player.m_20148_())) {
			return;
		}

		ServerLevel level = player.m_284548_();
		FlowPresentation.claim(
				session.presentation,
				player,
				living(level, session.second),
				beat,
				ChampionsCombatClock.ticks());
	}

	private static void flowFinisherChoice(ServerPlayer player, int index) {

		FlowSession session = FLOW_BY_ENTITY.get(player.m_20148_());

		// Unlike rhythm beats, a finisher choice does not require contact.
		if (session == null
				|| session.closed
				|| !session.first.equals(player.m_20148_())) {
			return;
		}

		FlowPresentation.choose(
				session.presentation,
				index);
	}

	private static void pulseFlow(ServerPlayer player) {

		FlowSession session = FLOW_BY_ENTITY.get(player.m_20148_());

		if (session == null) {
			return;
		}

		pulseFlowEntity(player, session);
	}

	private static void pulseFlowEntity(LivingEntity player, FlowSession flow) {

		// Pulses are ignored during the finisher. If either participant can no longer be found in
		// the level, the flow is finished.
		if (!(player.m_9236_() instanceof ServerLevel level)
				|| flow == null
				|| flow.phase == FlowPhase.FINISHER) {
			return;
		}

		long clock = level.m_46467_();

		if (!acceptPulse(flow.pulses, player.m_20148_(), clock)) {
			return;
		}

		LivingEntity first = living(level, flow.first);
		LivingEntity second = living(level,
				flow.second);

		if (first == null || second == null) {
			finishFlow(level.m_7654_(), flow, false);
			return;
		}
	}

	private static void startGrab(ServerPlayer player, int targetEntityId) {

		// Every field in this log line is null-guarded so the attempt can be logged even without a
		// player.
		ChampionsGrabDebug.server(
				"GRAB_ATTEMPT player=%s targetHint=%d blocking=%s using=%s postGrabLatch=%s existing=%s",
				player == null ? null : player.m_20148_(),
				targetEntityId,
				player != null && player.m_21254_(),
				player != null && player.m_6117_(),
				player != null
						&& BLOCK_RELEASE_REQUIRED.contains(player.m_20148_()),
				player == null ? "none"
						: describeGrab(GRAB_BY_ENTITY.get(player.m_20148_())));

		CombatConfig.ChampionsCombatConfig config =
				ConfigManager.getCombatConfig().getChampionsCombat();

		// Same precedence as the flow check: grab needs the feature enabled and at least one of
		// the two readiness checks to pass.
		if (!config.grabEnabled()
				|| !basePlayerReady(player, "combatgrab")
						&& !ArmasFluxo.prontoComArma(player, "combatgrab")) {
			rejectGrab(player, "unavailable");
			return;
		}

		// After a grab, the player must let go of block before another grab is allowed.
		if (BLOCK_RELEASE_REQUIRED.contains(player.m_20148_())) {
			rejectGrab(player, "grab_block_required");
			return;
		}

		StatsData stats = StatsProvider.get(
				StatsCapability.INSTANCE,
				player).orElse(null);

		// Any one of four sources counts as blocking. The intent window is inclusive, so an intent
		// ending on this exact tick still counts.
		boolean blockContextActive = player.m_21254_()
				|| stats != null && stats.getStatus().isBlocking()
				|| BLOCK_INPUT_HELD.contains(player.m_20148_())
				|| BLOCK_INTENT_UNTIL.getOrDefault(
						player.m_20148_(), 0L)
						>= player.m_9236_().m_46467_();

		if (stats == null || !blockContextActive) {
			rejectGrab(player, "grab_block_required");
			return;
		}

		long now = player.m_9236_().m_46467_();
		int cooldown = ChampionsCombatCooldowns.remaining(
				player, "ChampionsCombatGrab", GRAB_COOLDOWN, now);

		if (cooldown > 0) {
			feedbackCooldown(player, Component.m_237115_("skill.dragonminez.combatgrab"), cooldown);
			rejectState(player, ChampionsCombatStateS2C.Kind.GRAB);
			return;
		}

		if (ChampionsCombatCoordinator.isBusy(player.m_20148_())) {
			rejectGrab(player, "busy");
			return;
		}

		// The grab range of 3.35 blocks is much shorter than the 15 block flow range.
		LivingEntity target = grabTarget(player, targetEntityId, 3.35D);

		if (target == null) {
			rejectGrab(player, "no_target");
			return;
		}

		if (!ChampionsCombatEligibility.canTarget(player, target)) {
			rejectGrab(player, "blocked");
			return;
		}

		if (!AgarraoImunidade.podeSerAgarrado(target)) {
			ChampionsGrabDebug.server(
					"GRAB immune player=%s victim=%s motivo=%s",
					player.m_20148_(),
					target.m_20148_(),
					AgarraoImunidade.motivo(target));
			rejectGrab(player, "grab_immune");
			return;
		}

		int targetCooldown = ChampionsCombatCooldowns.remaining(target, "ChampionsGrabResistance",
				GRAB_RESISTANCE, now);

		if (targetCooldown > 0 || ChampionsStagger.resistsControl(target)) {
			rejectGrab(player, "target_resistant");
			return;
		}

		UUID sessionId = UUID.randomUUID();

		// Grab leases both participants under GRAB_HOLDER, then moves the victim's lease to
		// GRAB_VICTIM under the same session id.
		if (!ChampionsCombatCoordinator.tryAcquire(
				List.of(player.m_20148_(), target.m_20148_()),
				ChampionsCombatCoordinator.State.GRAB_HOLDER,
				sessionId)) {
			rejectGrab(player, "busy");
			return;
		}

		ChampionsCombatCoordinator.transition(
				target.m_20148_(),
				sessionId,
				ChampionsCombatCoordinator.State.GRAB_VICTIM);

		// This check runs after the lease is taken, so the lease must be released before
		// rejecting, or both entities stay busy.
		if (!(player.m_9236_() instanceof ServerLevel level)) {
			ChampionsCombatCoordinator.releaseSession(sessionId);
			rejectGrab(player, "blocked");
			return;
		}

		GrabAnchorResult anchorResult = safeGrabAnchorResult(
				level,
				player,
				target,
				null);

		Vec3 anchor = anchorResult.point();

		if (anchor == null) {
			ChampionsCombatCoordinator.releaseSession(sessionId);
			rejectGrab(player, anchorResult.reason());
			return;
		}

		// stats cannot be null here because the block-context check already rejected that case.
		// Worked example: max stamina 200, cost percent 0.1 and minimum 30 give max(30, 20) = 30.
		float reservedStamina = stats == null
				? Float.MAX_VALUE
				: Math.max(config.grabStaminaMinimum(),
						stats.getMaxStamina()
								* config.grabStaminaCostPercent());
		float reservedEnergy = config.grabEnergyCost();
		boolean exactStartupResources = ChampionsExactHealthService.isExact(player);
		// The exact path takes BigDecimal costs and clamps energy at zero. The float path uses the
		// configured energy cost as it is.
		boolean resourcesReserved = exactStartupResources
				? reserveExactResources(
						player,
						stats,
						exactGrabStaminaCost(stats, config),
						BigDecimal.valueOf(Math.max(0.0D, config.grabEnergyCost())))
				: canPayResources(
						player,
						stats,
						reservedStamina,
						reservedEnergy);

		if (!resourcesReserved) {
			ChampionsCombatCoordinator.releaseSession(sessionId);
			clearExactReservation(player.m_20148_());
			rejectGrab(player, "not_enough_resources");
			return;
		}

		// Random escape key sequence the victim has to press to break out
		int[] escapeKeys = new int[8];

		for (int index = 0; index < escapeKeys.length; index++) {
			escapeKeys[index] = level.f_46441_
					.m_188503_(4);
		}

		GrabSession session = new GrabSession(
				sessionId, player.m_20148_(), target.m_20148_(), player.m_9236_().m_46472_(), now,
				snapshot(player), snapshot(target), statusSnapshot(target), escapeKeys);
		session.previousVictimBox = target.m_20191_();
		session.lastHolderHurtTime = player.f_20916_;
		session.lastVictimHurtTime = target.f_20916_;
		// First contact is expected once the configured startup ticks have passed.
		session.contactAt = now + config.grabStartupTicks();
		session.reservedStamina = reservedStamina;
		session.reservedEnergy = reservedEnergy;
		// Resources are only reserved at this point, not paid yet.
		session.resourcesPaid = false;

		// The engine deadline is the grab's maximum length plus 60 ticks. When the engine reports
		// a result, the grab is finished.
		boolean started = ChampionsCombatEngine.begin(
				player.m_20194_(), sessionId,
				"dragonminez:combat_grab",
				"ATTEMPT",
				Map.of(player.m_20148_(), "HOLDER",
						target.m_20148_(), "VICTIM"),
				target.m_20148_(),
				now,
				now + grabMaxTicks() + 60L,
				now,
				result -> finishGrab(player.m_20194_(), session, false, null));

		if (!started) {
			ChampionsCombatCoordinator.releaseSession(sessionId);
			clearExactReservation(player.m_20148_());
			rejectGrab(player, "cancelled");
			return;
		}

		// Holder and victim both map to the same session object, so either one can look it up.
		GRAB_BY_ENTITY.put(player.m_20148_(), session);
		GRAB_BY_ENTITY.put(target.m_20148_(), session);
		session.lastSafeAnchor = anchor;
		// Block state and block intent are cleared so the same block press cannot start a second
		// grab.
		clearBlocking(player, true);
		BLOCK_INTENT_UNTIL.remove(player.m_20148_());
		sendState(player, target, ChampionsCombatStateS2C.Kind.GRAB,
				ChampionsCombatStateS2C.Phase.START,
				config.grabStartupTicks(), session.id);
		sendGrabProgress(level, session);
		sendGrabPresentation(player, target, session.id, GrabPresentationS2C.Event.START,
				0, player.m_146908_());
		syncCombatStatus(player);
		syncCombatStatus(target);

		ChampionsGrabDebug.server(
				"GRAB accepted session=%s holder=%s victim=%s targetHint=%d anchor=%s startedAt=%d timeout=%d blockLatch=%s",
				session.id, session.holder, session.victim,
				targetEntityId, session.lastSafeAnchor, session.startedAt,
				grabMaxTicks(),
				BLOCK_RELEASE_REQUIRED.contains(player.m_20148_()));

		player.m_9236_().m_5594_(
				null, player.m_20183_(),
				MainSounds.FIST_PUNCH.get(), SoundSource.PLAYERS, 0.8F, 0.8F);
	}

	private static void strikeGrab(ServerPlayer player) {

		GrabSession session = GRAB_BY_ENTITY.get(player.m_20148_());

		if (session == null) {
			ChampionsGrabDebug.server(
					"GRAB_STRIKE ignored player=%s reason=no_session", player.m_20148_());
			return;
		}

		if (session.closed || !session.connected) {
			ChampionsGrabDebug.server(
					"GRAB_STRIKE ignored player=%s session=%s reason=closed",
					player.m_20148_(), session.id);
			return;
		}

		if (!player.m_20148_().equals(
				session.holder)) {
			ChampionsGrabDebug.server(
					"GRAB_STRIKE ignored player=%s session=%s reason=not_holder holder=%s",
					player.m_20148_(), session.id, session.holder);
			return;
		}

		if (!ChampionsCombatCoordinator.owns(
				player.m_20148_(),
				session.id)) {
			ChampionsGrabDebug.server(
					"GRAB_STRIKE ignored player=%s session=%s reason=lease_missing",
					player.m_20148_(), session.id);
			return;
		}

		long clock = player.m_9236_().m_46467_();

		// A chargeStartedAt of zero or more means a throw is charging. Strikes are refused until
		// that ends.
		if (session.chargeStartedAt >= 0L) {
			ChampionsGrabDebug.server(
					"GRAB_STRIKE ignored player=%s session=%s reason=throw_charging startedAt=%d",
					player.m_20148_(), session.id, session.chargeStartedAt);
			return;
		}

		if (session.throwing()) {
			return;
		}

		if (session.strikeCount >= 4) {
			ChampionsGrabDebug.server(
					"GRAB_STRIKE ignored player=%s session=%s reason=max_strikes count=%d",
					player.m_20148_(), session.id, session.strikeCount);
			return;
		}

		// Consecutive strikes must be at least 5 ticks apart.
		if (!ChampionsCombatRules.strikeIntervalElapsed(
				session.lastStrikeAt, clock,
				5)) {
			ChampionsGrabDebug.server(
					"GRAB_STRIKE ignored player=%s session=%s reason=interval last=%d now=%d count=%d",
					player.m_20148_(), session.id, session.lastStrikeAt, clock, session.strikeCount);
			return;
		}

		LivingEntity victim = living(player.m_284548_(),
				session.victim);

		if (victim == null) {
			ChampionsGrabDebug.server(
					"GRAB_STRIKE ignored player=%s session=%s reason=victim_missing victim=%s",
					player.m_20148_(), session.id, session.victim);
			return;
		}

		session.lastStrikeAt = clock;
		session.strikeCount++;
		ChampionsGrabDebug.server(
				"GRAB_STRIKE accepted player=%s session=%s victim=%s count=%d now=%d",
				player.m_20148_(), session.id, session.victim, session.strikeCount, clock);

		// The strike kind cycles 1 to 4. With the cap of four strikes it always equals
		// strikeCount, so the first strike is kind 1 and the fourth is kind 4.
		int kind = (session.strikeCount - 1) % 4 + 1;

		sendGrabPresentation(player, victim, session.id, GrabPresentationS2C.Event.STRIKE, kind, player.m_146908_());
		// The strike lands 3 ticks after the presentation event is sent.
		session.pendingStrikeAt = clock + 3L;
		session.pendingStrikeKind = kind;
		sendGrabProgress(player.m_284548_(), session);
	}

	private static boolean acceptBreakout(
			GrabSession session,
			int clientSequence,
			long clock) {

		// Client sequence numbers must strictly increase, so replayed or reordered packets are
		// dropped. A pulse rejected by the rate limit below does not advance lastBreakoutSequence.
		if (session == null || clientSequence <= session.lastBreakoutSequence) {
			return false;
		}

		// Rate limit: at most 10 pulses per 20 ticks, at least 2 ticks apart
		ArrayDeque<Long> pulses = session.breakoutPulses;
		// Worked example: pulses at ticks 0, 2, ..., 18 fill the window, so a pulse at tick 19 is
		// refused. At tick 20 the pulse from tick 0 drops out of the window.
		while (!pulses.isEmpty() && clock - pulses.peekFirst() >= 20L) {
			pulses.removeFirst();
		}

		if (pulses.size() >= 10
				|| !pulses.isEmpty() && clock - pulses.peekLast() < 2L) {
			return false;
		}

		// Long.MIN_VALUE means no breakout has been accepted yet. A gap of more than 16 ticks
		// since the last accepted pulse resets progress to zero, so the victim has to keep
		// pressing steadily.
		if (session.lastBreakoutAt != Long.MIN_VALUE
				&& clock - session.lastBreakoutAt > 16L) {
			session.breakout = 0;
		}

		session.lastBreakoutSequence = clientSequence;
		session.lastBreakoutAt = clock;
		pulses.addLast(clock);
		return true;
	}

	private static void sendGrabProgress(ServerLevel level, GrabSession session) {

		if (level == null || session == null || session.closed) {
			return;
		}

		LivingEntity holder = living(level,
				session.holder);
		LivingEntity victim = living(level,
				session.victim);

		int holderId = holder == null ? -1 : holder.m_19879_();
		int victimId = victim == null ? -1 : victim.m_19879_();

		// Elapsed time is clamped so a clock earlier than startedAt cannot raise the remaining
		// time. Example: a maximum of 100 ticks with 30 elapsed leaves 70.
		long elapsed = Math.max(0L, level.m_46467_() - session.startedAt);
		int remainingTicks = Math.max(0,
				grabMaxTicks() - (int) Math.min(Integer.MAX_VALUE, elapsed));

		ChampionsCombatProgressS2C progress = new ChampionsCombatProgressS2C(
				session.id,
				holderId,
				victimId,
				ChampionsCombatStateS2C.Kind.GRAB,
				session.connected
						? ChampionsCombatStateS2C.Phase.HOLD
						: ChampionsCombatStateS2C.Phase.START,
				Math.max(0, Math.min(4, session.strikeCount)),
				Math.max(0, Math.min(8, session.breakout)),
				4,
				Math.max(0, 4 - session.strikeCount),
				8, remainingTicks,
				session.breakout >= session.escapeKeys.length
						? -1
						: session.escapeKeys[session.breakout]);

		if (holder != null) {
			NetworkHandler.sendToTrackingEntityAndSelf(progress, holder);
		}

		// The victim gets its own copy only if it is a player and is not the holder.
		if (victim instanceof ServerPlayer victimPlayer && victim != holder) {
			NetworkHandler.sendToPlayer(progress, victimPlayer);
		}
	}

	private record GrabAnchorResult(Vec3 point, String reason) {

		/**
		 * A null reason is reported as "no_safe_anchor".
		 */
		public String reason() {
			return reason == null ? "no_safe_anchor" : reason;
		}
	}

	private enum FlowPhase {
		APPROACH, EXCHANGE, FINISHER
	}

}

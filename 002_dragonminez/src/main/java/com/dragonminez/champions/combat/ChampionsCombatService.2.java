package com.dragonminez.champions.combat;
import com.dragonminez.champions.armas.integracao.ArmasCompat;
import com.dragonminez.champions.linhagem.LinhagemServico;
import com.dragonminez.champions.network.ChampionsCombatActionC2S;
import com.dragonminez.champions.network.ChampionsCombatStateS2C;
import com.dragonminez.common.combat.logic.player.PlayerAttackHelper;
import com.dragonminez.common.combat.util.CombatGeometry;
import com.dragonminez.common.config.CombatConfig;
import com.dragonminez.common.config.ConfigManager;
import com.dragonminez.common.network.C2S.CombatAttackRequestC2S;
import com.dragonminez.common.numeric.ChampionsExactHealthService;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "dragonminez")
public final class ChampionsCombatService {

	/**
	 * Each of these maps is keyed by entity UUID. Flow and grab sessions are stored under both
	 * participants' ids and point to the same session object, which isConnectedGrabPair relies on.
	 */
	private static final Map<UUID, FlowSession> FLOW_BY_ENTITY = new HashMap<>();
	private static final Map<UUID, GrabSession> GRAB_BY_ENTITY = new HashMap<>();
	private static final Map<UUID, ThrowState> THROWS = new HashMap<>();
	private static final Map<UUID, Long> COUNTER_COOLDOWN = new HashMap<>();
	private static final Map<UUID, Long> CONTROL_RECOVERY = new HashMap<>();
	private static final Map<UUID, ParryFollowup> PARRY_FOLLOWUPS = new HashMap<>();
	private static final Map<UUID, LaunchWindow> LAUNCH_WINDOWS = new HashMap<>();
	private static final Map<UUID, CounterStepState> COUNTER_STEPS = new HashMap<>();
	private static final ChampionsCombatApproach.Parameters COUNTER_STEP_APPROACH =
			new ChampionsCombatApproach.Parameters(0.42D, 1.40D, 1.55D, 0.14D, 24.0D);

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

		// Late counter packets are still accepted for a configurable number of ticks after the window closes.
		long graceExpiresAt() {
			CombatConfig.ChampionsCombatConfig combat = ConfigManager.getCombatConfig().getChampionsCombat();
			// A negative grace setting counts as zero. With expiresAt 100 and a grace of 5, late
			// counter packets are accepted up to tick 105.
			return expiresAt + Math.max(0, combat.followupPacketGraceTicks());
		}
	}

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

		CounterStepState(UUID id, UUID attacker, UUID victim, ResourceKey<Level> dimension, long startedAt,
						 Snapshot snapshot, CombatAttackRequestC2S request, float reservedStamina,
						 int travelBudget) {
			this.id = id;
			this.attacker = attacker;
			this.victim = victim;
			this.dimension = dimension;
			this.startedAt = startedAt;
			this.snapshot = snapshot;
			this.request = request;
			this.reservedStamina = Math.max(0.0F, reservedStamina);
			// The travel budget is clamped to 8..30 ticks, so a request of 3 becomes 8 and 45
			// becomes 30. The engine session registered for this step ends at startedAt plus this
			// value.
			this.travelBudget = Math.max(8, Math.min(30, travelBudget));
		}
	}

	public static void handle(ServerPlayer player, ChampionsCombatActionC2S message) {
		if (player == null || message == null || message.action() == null) {
			ChampionsGrabDebug.server("packet ignored: null player/message/action");
			return;
		}
		// The sequence check runs first, so a rejected packet never reaches the guards or handlers
		// below.
		if (!acceptSequence(player, message.sequence())) {
			ChampionsGrabDebug.server("packet ignored: sequence rejected player=%s action=%s sequence=%d target=%d previousOrInvalid=true",
					player.m_20148_(), message.action(), message.sequence(), message.targetEntityId());
			return;
		}
		if (ChampionsCinematicService.isActive(player)) {
			return;
		}
		if (message.action() != null && message.action().blockedByDownedState(
				ChampionsCombatEligibility.blocksDownedOffense(player),
				ChampionsCombatEligibility.blocksGroundedActions(player))) {
			return;
		}
		// Region guards run for any accepted packet, even when the action is dropped further down.
		FlowSession flow = FLOW_BY_ENTITY.get(player.m_20148_());
		if (flow != null) {
			guardFlowRegion(player.m_20194_(), flow);
		}
		GrabSession grab = GRAB_BY_ENTITY.get(player.m_20148_());
		if (grab != null) {
			guardGrabRegion(player.m_20194_(), grab);
		}
		// Stagger blocks only offensive actions. Breakout, recovery, vanish, block release and the
		// other actions still go through.
		if (ChampionsStagger.blocksOffense(player)) {
			switch (message.action()) {
				case FLOW_START, GRAB_ATTEMPT, GRAB_STRIKE, THROW_START, THROW_RELEASE,
					 PURSUIT, PURSUIT_RUSH, PURSUIT_VANISH -> {
					return;
				}
				default -> {
				}
			}
		}
		ChampionsCombatDebug.serverVerbose(ChampionsCombatDebug.Category.INPUT,
				"packet received player=%s action=%s sequence=%d target=%d grab=%s block=%s using=%s",
				player.m_20148_(), message.action(), message.sequence(), message.targetEntityId(),
				describeGrab(GRAB_BY_ENTITY.get(player.m_20148_())), player.m_21254_(), player.m_6117_());
		// While a flow is running only flow inputs and block release get through.
		if (isFlowActive(player)
				&& message.action() != ChampionsCombatActionC2S.Action.FLOW_PULSE
				&& message.action() != ChampionsCombatActionC2S.Action.FLOW_RHYTHM
				&& message.action() != ChampionsCombatActionC2S.Action.FLOW_FINISHER
				&& message.action() != ChampionsCombatActionC2S.Action.BLOCK_RELEASE) {
			return;
		}
		switch (message.action()) {
			case FLOW_START -> startFlow(player, message.targetEntityId());
			case GRAB_ATTEMPT -> startGrab(player, message.targetEntityId());
			case GRAB_STRIKE -> strikeGrab(player);
			case THROW_START -> startThrowCharge(player);
			case THROW_RELEASE -> releaseThrow(player);
			case PURSUIT -> pursue(player, message.targetEntityId(), false);
			// A rush pursuit takes the same path as a plain pursuit.
			case PURSUIT_RUSH -> pursue(player, message.targetEntityId(), false);
			case PURSUIT_VANISH -> pursue(player, message.targetEntityId(), true);
			case FLOW_PULSE -> pulseFlow(player);
			case FLOW_RHYTHM -> flowRhythm(player, message.targetEntityId());
			case FLOW_FINISHER -> flowFinisherChoice(player, message.targetEntityId());
			case GRAB_BREAKOUT -> breakoutGrab(player, message.sequence());
			case CLASH_PULSE -> SuperDashService.handleClashPulse(player, message.sequence());
			case AIR_RECOVERY -> recoverAir(player);
			case DEFENSIVE_VANISH -> defensiveVanish(player);
			case BLOCK_RELEASE -> acknowledgeBlockRelease(player);
			case COMBAT_BURST -> CombatBurstService.request(player);
			// The escape key passes the target id as well as the sequence, unlike GRAB_BREAKOUT.
			case GRAB_ESCAPE_KEY -> breakoutGrab(player, message.targetEntityId(), message.sequence());
			default -> {
			}
		}
	}

	public static boolean isFlowActive(Entity entity) {
		return entity != null && FLOW_BY_ENTITY.containsKey(entity.m_20148_());
	}

	/**
	 * This returns true (allow) whenever there is no live, in-contact flow. The initiator's one
	 * authorized hit on its partner uses up the gateway, so a second hit in the same beat is not
	 * authorized.
	 */
	public static boolean claimFlowDamage(LivingEntity attacker, LivingEntity target) {
		if (attacker == null) return true;
		FlowSession session = FLOW_BY_ENTITY.get(attacker.m_20148_());
		if (session == null || session.closed || !session.contact) return true;
		FlowRules.Role role = FlowRules.roleOf(attacker.m_20148_(), session.first, session.second, true);
		boolean inPair = target != null && (role == FlowRules.Role.INITIATOR
				? session.second : session.first).equals(target.m_20148_());
		boolean authorized = role == FlowRules.Role.INITIATOR && inPair
				&& session.damageAuthorizationBeat > 0 && !session.gatewayClaimed;
		if (!FlowRules.allowsDamage(true, role, inPair, authorized, false)) return false;
		if (authorized) session.gatewayClaimed = true;
		return true;
	}

	/**
	 * The source is kept only after a gateway claim, so blocksFlowDamage can match that exact hit
	 * by reference.
	 */
	public static void flowDamageSource(LivingEntity attacker, DamageSource source) {
		FlowSession session = attacker == null ? null : FLOW_BY_ENTITY.get(attacker.m_20148_());
		if (session != null && session.gatewayClaimed) session.damageSource = source;
	}

	public static boolean blocksFlowDamage(DamageSource source, LivingEntity target) {
		Entity actor = source == null ? null : source.m_7639_();
		FlowSession session = actor == null ? null : FLOW_BY_ENTITY.get(actor.m_20148_());
		if (session == null || session.closed || !session.contact) return false;
		FlowRules.Role role = FlowRules.roleOf(actor.m_20148_(), session.first, session.second, true);
		boolean inPair = target != null && (role == FlowRules.Role.INITIATOR
				? session.second : session.first).equals(target.m_20148_());
		// Authorization is by object identity: only the DamageSource stored by flowDamageSource
		// counts.
		boolean authorized = role == FlowRules.Role.INITIATOR && inPair && source == session.damageSource;
		// A hit counts as direct when it has no direct entity or the direct entity is the actor
		// itself.
		boolean direct = source.m_7640_() == null || source.m_7640_() == actor;
		return !FlowRules.allowsDamage(true, role, inPair, authorized, direct);
	}

	/**
	 * Highest priority, so a blocked flow hit is cancelled before lower-priority listeners see it.
	 */
	@SubscribeEvent(priority = EventPriority.HIGHEST)
	public static void flowAttackGate(LivingAttackEvent event) {
		if (event.getEntity().m_9236_().m_5776_() || !blocksFlowDamage(event.getSource(), event.getEntity())) return;
		event.setCanceled(true);
	}

	public static boolean isFlowVictim(Entity entity) {
		if (entity == null) return false;
		FlowSession session = FLOW_BY_ENTITY.get(entity.m_20148_());
		// A victim must be the session's second id and in contact. An initiator only needs the
		// session to be open, whether or not contact has happened.
		return session != null && entity.m_20148_().equals(session.second) && session.contact && !session.closed;
	}

	public static boolean isFlowInitiator(Entity entity) {
		if (entity == null) return false;
		FlowSession session = FLOW_BY_ENTITY.get(entity.m_20148_());
		return session != null && entity.m_20148_().equals(session.first) && !session.closed;
	}

	public static boolean isGrabActive(Entity entity) {
		return entity != null && GRAB_BY_ENTITY.containsKey(entity.m_20148_());
	}

	public static boolean isConnectedGrabPair(Entity first, Entity second) {
		// Entities in different levels are never a grab pair.
		if (first == null || second == null || first.m_9236_() != second.m_9236_()) {
			return false;
		}
		GrabSession session = GRAB_BY_ENTITY.get(first.m_20148_());
		return session != null
				&& GRAB_BY_ENTITY.get(second.m_20148_()) == session
				&& first.m_9236_().m_46472_().equals(session.dimension)
				&& GrabPushPolicy.attachedPair(first.m_20148_(), second.m_20148_(),
				session.holder, session.victim, session.connected, session.closed);
	}

	public static boolean isGrabVictim(LivingEntity entity) {
		if (entity == null) {
			return false;
		}
		GrabSession session = GRAB_BY_ENTITY.get(entity.m_20148_());
		return session != null
				&& session.connected
				&& session.victim.equals(entity.m_20148_())
				&& !session.closed;
	}

	public static boolean ownsGrabStrikeLock(LivingEntity entity) {
		// Any entity with a throw entry holds the strike lock, whether or not it is a connected
		// grab victim.
		return isGrabVictim(entity) || entity != null && THROWS.containsKey(entity.m_20148_());
	}

	public static boolean isFollowUpVictim(LivingEntity entity) {
		if (entity == null) {
			return false;
		}
		LaunchWindow window = LAUNCH_WINDOWS.get(entity.m_20148_());
		return window != null
				&& window.kind == ChampionsCombatStateS2C.Kind.FOLLOW_UP
				&& window.victim.equals(entity.m_20148_())
				&& entity.m_9236_().m_46472_().equals(window.dimension)
				&& !window.expired(entity.m_9236_().m_46467_());
	}

	public static boolean hasCounterWindow(ServerPlayer player) {
		if (player == null) {
			return false;
		}
		ParryFollowup window = PARRY_FOLLOWUPS.get(player.m_20148_());
		// The window stays usable through the grace ticks, and the last grace tick is inclusive.
		return window != null && player.m_9236_().m_46467_() <= window.graceExpiresAt();
	}

	public static void applyControlRecovery(LivingEntity entity, int ticks) {
		// Zero or negative durations are ignored and leave any running recovery as it is.
		if (entity == null || ticks <= 0) {
			return;
		}
		long now = entity.m_9236_().m_46467_();
		ChampionsCombatCooldowns.start(entity, "ChampionsControlRecovery",
				ticks, CONTROL_RECOVERY, now);
		if (entity instanceof ServerPlayer player) {
			syncCombatStatus(player);
		}
	}

	public static int controlRecoveryRemaining(LivingEntity entity) {
		if (entity == null) return 0;
		return ChampionsCombatCooldowns.remaining(entity, "ChampionsControlRecovery",
				CONTROL_RECOVERY, entity.m_9236_().m_46467_());
	}

	public static void openParryFollowup(LivingEntity defender, LivingEntity attacker) {
		if (!(defender instanceof ServerPlayer player) || attacker == null || !attacker.m_6084_()
				|| defender.m_9236_() != attacker.m_9236_()) {
			return;
		}
		CombatConfig.ChampionsCombatConfig combat = ConfigManager.getCombatConfig().getChampionsCombat();
		if (!combat.parryFollowupEnabled() || ChampionsCombatCoordinator.isBusy(player.m_20148_())) {
			return;
		}
		if (ArmasCompat.contraPassoCede(player)) return;
		long now = player.m_9236_().m_46467_();
		ParryFollowup previous = PARRY_FOLLOWUPS.get(player.m_20148_());
		// Only one window per player: the old one is closed before the new one opens.
		if (previous != null) {
			closeParryFollowup(player, previous);
		}
		UUID sessionId = UUID.randomUUID();
		// The window length is the configured ticks plus the lineage bonus for this attacker. With
		// 10 configured and 4 extra, a window opened at tick 200 expires at 214.
		int linhagemJanela = combat.parryFollowupWindowTicks()
				+ LinhagemServico.janelaContraExtra(player, attacker);
		PARRY_FOLLOWUPS.put(player.m_20148_(), new ParryFollowup(sessionId, attacker.m_20148_(),
				now, now + linhagemJanela));
		sendState(player, attacker, ChampionsCombatStateS2C.Kind.FOLLOW_UP,
				ChampionsCombatStateS2C.Phase.COUNTER_WINDOW,
				linhagemJanela, sessionId);
	}

	public static boolean beginCounterStep(ServerPlayer player, CombatAttackRequestC2S request) {
		if (player == null || request == null || ChampionsCombatEligibility.blocksDownedOffense(player)) {
			return false;
		}
		ParryFollowup window = PARRY_FOLLOWUPS.get(player.m_20148_());
		long now = player.m_9236_().m_46467_();
		UUID requestedSession = request.getCounterSessionId();
		// No window means no counter step. The ignore is logged only when the client claimed a
		// session.
		if (window == null) {
			if (requestedSession != null) {
				ChampionsCombatDebug.server(ChampionsCombatDebug.Category.COUNTER,
						"request ignored reason=no_window session=%s", requestedSession);
			}
			return false;
		}
		ChampionsCombatDebug.server(ChampionsCombatDebug.Category.COUNTER,
				"request player=%s session=%s requestedSession=%s now=%d expires=%d grace=%d combo=%d sequence=%d",
				player.m_20148_(), window.id, requestedSession, now, window.expiresAt,
				window.graceExpiresAt(), request.getComboCount(), request.getInputSequence());
		// The session id must match the current window exactly. A packet from an earlier window
		// falls back instead of starting a step.
		if (requestedSession == null || !window.id.equals(requestedSession)) {
			ChampionsCombatDebug.server(ChampionsCombatDebug.Category.COUNTER,
					"request fallback reason=session_mismatch expected=%s received=%s",
					window.id, requestedSession);
			return false;
		}
		// The counter step is unarmed only: both hands must be free.
		if (!player.m_21205_().m_41619_() || !PlayerAttackHelper.segundaMaoLivre(player)) {
			return false;
		}
		// An expired window is closed. A busy lease only rejects, keeping the window.
		if (now > window.graceExpiresAt() || ChampionsCombatCoordinator.isBusy(player.m_20148_())) {
			if (now > window.graceExpiresAt()) {
				closeParryFollowup(player, window);
			}
			ChampionsCombatDebug.server(ChampionsCombatDebug.Category.COUNTER,
					"request fallback reason=%s",
					now > window.graceExpiresAt() ? "window_expired" : "lease_busy");
			return false;
		}
		CombatConfig.ChampionsCombatConfig combat = ConfigManager.getCombatConfig().getChampionsCombat();
		ServerLevel level = player.m_284548_();
		LivingEntity target = living(level, window.attacker);
		if (!combat.parryFollowupEnabled() || target == null || !target.m_6084_()
				|| !ChampionsCombatEligibility.canTarget(player, target)
				|| target.m_9236_() != player.m_9236_()
				|| (float) Math.sqrt(player.m_20280_(target)) > COUNTER_STEP_APPROACH.maxDistance()
				|| !CombatGeometry.hasLineOfSight(player, target)) {
			ChampionsCombatDebug.server(ChampionsCombatDebug.Category.COUNTER,
					"request fallback reason=target_validation target=%s alive=%s distance=%.3f los=%s",
					target == null ? null : target.m_20148_(), target != null && target.m_6084_(),
					target == null ? -1.0D : (double) (float) Math.sqrt(player.m_20280_(target)),
					target != null && CombatGeometry.hasLineOfSight(player, target));
			// A failed target check ends the window, so the client cannot retry against the same
			// target.
			closeParryFollowup(player, window);
			return false;
		}
		if (ChampionsCombatCooldowns.remaining(player, "ChampionsCounterStep", COUNTER_COOLDOWN, now) > 0) {
			ChampionsCombatDebug.server(ChampionsCombatDebug.Category.COUNTER,
					"request fallback reason=cooldown remaining=%d",
					ChampionsCombatCooldowns.remaining(player, "ChampionsCounterStep", COUNTER_COOLDOWN, now));
			// A counter-step cooldown still running also consumes the window.
			closeParryFollowup(player, window);
			return false;
		}
		StatsData stats = StatsProvider.get(StatsCapability.INSTANCE, player).orElse(null);
		// The required stamina is the larger of the configured minimum and a percentage of max
		// stamina. With max 200, 10% and a minimum of 30, the cost is 30. Without stats the
		// requirement is Float.MAX_VALUE.
		float stamina = stats == null ? Float.MAX_VALUE
				: Math.max(combat.parryFollowupStaminaMinimum(), stats.getMaxStamina() * combat.parryFollowupStaminaPercent());
		boolean exact = ChampionsExactHealthService.isExact(player);
		BigDecimal exactCost = exact ? exactCounterStaminaCost(stats, combat) : BigDecimal.ZERO;
		// Exact-health players have their cost reserved here. Other players are only checked, so a
		// failed check still clears any exact reservation before closing the window.
		boolean resourcesAvailable = exact
				? reserveExactResources(player, stats, exactCost, BigDecimal.ZERO)
				: canPayResources(player, stats, stamina, 0.0F);
		if (!resourcesAvailable) {
			ChampionsCombatDebug.server(ChampionsCombatDebug.Category.COUNTER,
					"request fallback reason=resources staminaRequired=%.3f", stamina);
			clearExactReservation(player.m_20148_());
			closeParryFollowup(player, window);
			return false;
		}
		UUID sessionId = window.id;
		// The lease covers both attacker and target under the window's id. On a lost race the
		// window stays in the map, so the request can be retried until the grace runs out.
		if (!ChampionsCombatCoordinator.tryAcquire(List.of(player.m_20148_(), target.m_20148_()),
				ChampionsCombatCoordinator.State.COUNTER_STEP, sessionId)) {
			ChampionsCombatDebug.server(ChampionsCombatDebug.Category.COUNTER,
					"request fallback reason=lease_race target=%s", target.m_20148_());
			return false;
		}
		// The two-argument remove only drops the entry if it is still this same window, so a newer
		// window opened in the meantime is kept.
		PARRY_FOLLOWUPS.remove(player.m_20148_(), window);
		CounterStepState state = new CounterStepState(sessionId, player.m_20148_(), target.m_20148_(),
				level.m_46472_(), now, snapshot(player), request, stamina,
				approachTravelBudget((float) Math.sqrt(player.m_20280_(target)),
						COUNTER_STEP_APPROACH));
		// If the engine refuses the session, everything taken above is undone: the lease, the
		// exact reservation and the client's follow-up state. The window itself was already
		// removed.
		if (!ChampionsCombatEngine.begin(player.m_20194_(), sessionId, "dragonminez:counter_step", "TRAVEL",
				Map.of(player.m_20148_(), "ATTACKER", target.m_20148_(), "TARGET"), target.m_20148_(), now,
				now + state.travelBudget, now, reason -> finishCounterStep(player.m_20194_(), state, false))) {
			ChampionsCombatCoordinator.releaseSession(sessionId);
			clearExactReservation(player.m_20148_());
			sendState(player, target, ChampionsCombatStateS2C.Kind.FOLLOW_UP,
					ChampionsCombatStateS2C.Phase.FOLLOWUP_END, 0, sessionId);
			ChampionsCombatDebug.server(ChampionsCombatDebug.Category.COUNTER,
					"request fallback reason=engine_registration session=%s", sessionId);
			return false;
		}
		// The state is stored only after the engine accepted the session, so a failed registration
		// leaves no entry behind.
		COUNTER_STEPS.put(player.m_20148_(), state);
		player.m_20242_(true);
		player.m_20256_(Vec3.f_82478_);
		player.f_19812_ = true;
		sendState(player, target, ChampionsCombatStateS2C.Kind.FOLLOW_UP,
				ChampionsCombatStateS2C.Phase.FOLLOWUP_TRAVEL, state.travelBudget, sessionId);
		syncCombatStatus(player);
		ChampionsCombatDebug.server(ChampionsCombatDebug.Category.COUNTER,
				"started session=%s target=%s distance=%.3f travelBudget=%d",
				sessionId, target.m_20148_(), (float) Math.sqrt(player.m_20280_(target)), state.travelBudget);
		return true;
	}
}

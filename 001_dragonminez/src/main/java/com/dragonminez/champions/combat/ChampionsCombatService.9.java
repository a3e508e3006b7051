package com.dragonminez.champions.combat;
import com.dragonminez.champions.cosmos.CosmosEntityGeometry;
import com.dragonminez.champions.fight.tempo.TempoCombate;
import com.dragonminez.champions.network.ChampionsCombatApproachStateS2C;
import com.dragonminez.champions.network.ChampionsCombatStateS2C;
import com.dragonminez.common.combat.util.CombatGeometry;
import com.dragonminez.common.init.MainEffects;
import com.dragonminez.common.numeric.ChampionsPostureService;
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
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.slf4j.Logger;

@Mod.EventBusSubscriber(modid = "dragonminez")
public final class ChampionsCombatService {
	private static final Logger LOGGER = LogUtils.getLogger();
	private static final Map<UUID, FlowSession> FLOW_BY_ENTITY = new HashMap<>();
	private static final Map<UUID, GrabSession> GRAB_BY_ENTITY = new HashMap<>();
	private static final Map<UUID, ThrowState> THROWS = new HashMap<>();
	private static final Map<UUID, Integer> LAST_SEQUENCE = new HashMap<>();
	private static final Map<UUID, Long> BLOCK_INTENT_UNTIL = new HashMap<>();
	private static final Set<UUID> BLOCK_RELEASE_REQUIRED = new HashSet<>();
	private static final Map<UUID, Long> BLOCK_REACTIVATION_NOT_BEFORE = new HashMap<>();
	private static final Map<UUID, Long> FLOW_COOLDOWN = new HashMap<>();
	private static final Map<UUID, Long> GRAB_COOLDOWN = new HashMap<>();
	private static final Map<UUID, Long> FLOW_RESISTANCE = new HashMap<>();
	private static final Map<UUID, Long> GRAB_RESISTANCE = new HashMap<>();
	private static final Map<UUID, Long> COUNTER_COOLDOWN = new HashMap<>();
	private static final Map<UUID, Long> CONTROL_RECOVERY = new HashMap<>();
	private static final Map<UUID, ParryFollowup> PARRY_FOLLOWUPS = new HashMap<>();
	private static final Map<UUID, LaunchWindow> LAUNCH_WINDOWS = new HashMap<>();
	private static final Map<UUID, PendingDashIntent> PENDING_DASH_INTENTS = new HashMap<>();
	private static final Map<UUID, PursuitState> PURSUITS = new HashMap<>();
	private static final Map<UUID, RecoveryState> AIR_RECOVERIES = new HashMap<>();
	private static final Map<UUID, CounterStepState> COUNTER_STEPS = new HashMap<>();
	private static String lastWatchdogFingerprint = "";
	private static final ChampionsCombatApproach.Parameters FLOW_APPROACH = new ChampionsCombatApproach.Parameters(0.30D, 1.25D, 1.30D, 0.12D, 24.0D);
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
			this.sessionId = sessionId == null ? new UUID(0L, 0L) : sessionId;
		}
	}

	private static final class PendingDashIntent {
		final UUID player;
		final UUID sourceSession;
		final boolean backwards;
		final ResourceKey<Level> dimension;
		final long capturedAt;
		final long expiresAt;
		final boolean real;

		PendingDashIntent(UUID player, UUID sourceSession, boolean backwards, ResourceKey<Level> dimension, long capturedAt, long expiresAt, boolean real) {
			this.player = player;
			this.sourceSession = sourceSession;
			this.backwards = backwards;
			this.dimension = dimension;
			this.capturedAt = capturedAt;
			this.expiresAt = expiresAt;
			this.real = real;
		}

		/**
		 * At exactly expiresAt the intent counts as vencido but not yet removivel (<= against >),
		 * so it stays in the map one step longer. For real intents the now argument is ignored and
		 * TempoCombate.inicioDoTickMs() is read instead.
		 */
		boolean vencido(long now) {
			long current = real ? TempoCombate.inicioDoTickMs() : now;
			return expiresAt <= current;
		}

		boolean removivel(long now) {
			return (real ? TempoCombate.inicioDoTickMs() : now) > expiresAt;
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
		RecoveryState(UUID id, UUID entity, ResourceKey<Level> dimension,
				long startedAt, Snapshot snapshot, int durationTicks) {
			this.id = id;
			this.entity = entity;
			this.dimension = dimension;
			this.startedAt = startedAt;
			this.snapshot = snapshot;
			// A zero or negative duration is raised to one tick.
			this.durationTicks = Math.max(1, durationTicks);
		}
	}

	@SubscribeEvent
	public static void onServerTick(TickEvent.ServerTickEvent event) {
		// Runs only in the END phase; without this check the work would run twice per server tick.
		if (event.phase != TickEvent.Phase.END) return;
		MinecraftServer server = event.getServer();
		if (server.m_129921_() % 20 == 0) {
			String fingerprint = GRAB_BY_ENTITY.size() + "/" + THROWS.size()
							+ "/" + BLOCK_INTENT_UNTIL.size() + "/" + BLOCK_RELEASE_REQUIRED.size()
							+ "/" + LAST_SEQUENCE.size();
			// The fingerprint is logged every 200 ticks, or on any 20-tick check where the map
			// sizes changed, for example from "1/0/2/0/4" to "1/1/2/0/4".
			if (server.m_129921_() % 200 == 0 || !fingerprint.equals(lastWatchdogFingerprint)) {
				ChampionsCombatDebug.server(ChampionsCombatDebug.Category.STATE,
						"watchdog gameTime=%d grabMap=%d throwMap=%d blockIntent=%d blockReleaseLatch=%d sequences=%d",
						server.m_129783_().m_46467_(), GRAB_BY_ENTITY.size(), THROWS.size(),
						BLOCK_INTENT_UNTIL.size(), BLOCK_RELEASE_REQUIRED.size(), LAST_SEQUENCE.size());
				lastWatchdogFingerprint = fingerprint;
			}
			for (ServerPlayer player : server.m_6846_().m_11314_()) syncCooldownSnapshot(player);
		}
		// FLOW_BY_ENTITY keys each session under more than one entity, so the same session can
		// appear several times among the values. The loop walks a de-duplicated copy so that
		// finishing a session inside the loop can change the map without breaking the iteration.
		for (FlowSession session : distinct(FLOW_BY_ENTITY.values())) {
			// A session that throws is finished instead of rethrown. Both participants are
			// released and the remaining sessions still tick this tick.
			try { tickFlow(server, session); }
			catch (RuntimeException ex) { LOGGER.error("Flow State session {} failed; releasing both participants", session.id, ex); finishFlow(server, session, false); }
		}
		for (GrabSession session : distinct(GRAB_BY_ENTITY.values())) {
			try { tickGrab(server, session); }
			catch (RuntimeException ex) { LOGGER.error("Combat Grab session {} failed; releasing holder and victim", session.id, ex); finishGrab(server, session, false, null); }
		}
		for (PursuitState session : distinct(PURSUITS.values())) {
			try { tickPursuit(server, session); }
			catch (RuntimeException ex) { LOGGER.error("Pursuit session {} failed; releasing movement", session.id, ex); finishPursuit(server, session); }
		}
		for (CounterStepState session : distinct(COUNTER_STEPS.values())) {
			try { tickCounterStep(server, session); }
			catch (RuntimeException ex) { LOGGER.error("Counter Step session {} failed; releasing movement", session.id, ex); finishCounterStep(server, session, false); }
		}
		for (RecoveryState session : distinct(AIR_RECOVERIES.values())) {
			try { tickRecovery(server, session); }
			catch (RuntimeException ex) { LOGGER.error("Air recovery session {} failed; releasing movement", session.id, ex); finishRecovery(server, session); }
		}
		cleanupPendingDashIntents(server);
		for (LaunchWindow window : distinct(LAUNCH_WINDOWS.values())) {
			ServerLevel level = server.m_129880_(window.dimension);
			// If the window's level is not loaded, time is read from server.m_129783_() instead.
			long leitura = window.leitura(level == null ? server.m_129783_().m_46467_() : level.m_46467_());
			// While a pursuit is active the window is neither closed visibly nor removed.
			if (window.pursuitActive) continue;
			if (window.visibleExpired(leitura)) {
				sendLaunchEnd(server, window);
				window.visibleClosed = true;
				ChampionsCombatDebug.server(ChampionsCombatDebug.Category.PURSUIT,
						"input window closed visibly session=%s sourceSession=%s tick=%d acceptUntil=%d",
						window.id, window.sourceSessionId, leitura, window.inputAcceptUntil);
			}
			if (!window.expired(leitura)) continue;
			removeLaunchWindow(window);
			ChampionsCombatDebug.server(ChampionsCombatDebug.Category.PURSUIT,
					"launch window removed session=%s sourceSession=%s tick=%d strike=%s",
					window.id, window.sourceSessionId, leitura, window.strikeReady);
		}
		// Iterates over a copy because tickThrow may remove its entry from THROWS.
		for (ThrowState state : new ArrayList<>(THROWS.values())) tickThrow(server, state);
		// Varredura periódica de cooldowns e travas de bloqueio vencidos.
		if ((server.m_129921_() & 31) == 0) {
			clearExpiredNpcCooldowns(server);
			BLOCK_INTENT_UNTIL.entrySet().removeIf(entry -> {
				ServerPlayer player = server.m_6846_().m_11259_(entry.getKey());
				// An entry is dropped when its player is offline or when the stored value is not
				// after the time of the player's current level.
				return player == null || entry.getValue() <= player.m_9236_().m_46467_();
			});
			// This map is compared against server.m_129921_(), not against a level's time like
			// BLOCK_INTENT_UNTIL.
			BLOCK_REACTIVATION_NOT_BEFORE.entrySet().removeIf(e -> e.getValue() <= server.m_129921_());
		}
		PARRY_FOLLOWUPS.entrySet().removeIf(entry -> {
			ServerPlayer player = server.m_6846_().m_11259_(entry.getKey());
			if (player == null) return true;
			ParryFollowup followup = entry.getValue();
			long gameTime = player.m_9236_().m_46467_();
			// The FOLLOWUP_END packet is sent only once, guarded by visibleClosed. The entry
			// itself stays until aceitaVencida, so the accept deadline can outlast the visible
			// one.
			if (followup.visivelVencida(gameTime) && !followup.visibleClosed) {
				sendState(player, living(player.m_284548_(), followup.attacker),
						ChampionsCombatStateS2C.Kind.FOLLOW_UP, ChampionsCombatStateS2C.Phase.FOLLOWUP_END,
						0, followup.id);
				followup.visibleClosed = true;
				ChampionsCombatDebug.server(ChampionsCombatDebug.Category.COUNTER,
						"window closed visibly session=%s player=%s %s", followup.id, player.m_20148_(),
						followup.prazo(gameTime));
			}
			return followup.aceitaVencida(gameTime);
		});
	}

	private static void clearExpiredNpcCooldowns(MinecraftServer server) {
		clearExpiredNpcCooldowns(server, FLOW_COOLDOWN);
		clearExpiredNpcCooldowns(server, GRAB_COOLDOWN);
		clearExpiredNpcCooldowns(server, FLOW_RESISTANCE);
		clearExpiredNpcCooldowns(server, GRAB_RESISTANCE);
		clearExpiredNpcCooldowns(server, COUNTER_COOLDOWN);
		clearExpiredNpcCooldowns(server, CONTROL_RECOVERY);
	}

	/** Remove cooldowns vencidos; sem entidade carregada, compara com o tick do servidor. */
	private static void clearExpiredNpcCooldowns(MinecraftServer server, Map<UUID, Long> map) {
		if (server == null || map.isEmpty()) return;
		map.entrySet().removeIf(entry -> {
			LivingEntity entity = null;
			for (ServerLevel level : server.m_129785_()) {
				if (level.m_8791_(entry.getKey()) instanceof LivingEntity living) { entity = living; break; }
			}
			// An entity that is not loaded falls back to server.m_129921_(), so an expired entry
			// is still removed eventually.
			long now = entity == null ? server.m_129921_() : entity.m_9236_().m_46467_();
			return entry.getValue() <= now;
		});
	}

	/** Remove dashs pendentes vencidos ou abandonados (logout, morte ou troca de dimensão). */
	private static void cleanupPendingDashIntents(MinecraftServer server) {
		if (server == null || PENDING_DASH_INTENTS.isEmpty()) return;
		for (Map.Entry<UUID, PendingDashIntent> entry : new ArrayList<>(PENDING_DASH_INTENTS.entrySet())) {
			PendingDashIntent intent = entry.getValue();
			ServerPlayer player = server.m_6846_().m_11259_(entry.getKey());
			boolean remover = player == null || !player.m_6084_()
					|| !intent.dimension.equals(player.m_9236_().m_46472_())
					|| intent.removivel(player.m_9236_().m_46467_());
			// The two-argument remove only deletes the entry if it still maps to this intent, so
			// an intent stored again for the same player since the snapshot is kept.
			if (remover && PENDING_DASH_INTENTS.remove(entry.getKey(), intent))
				ChampionsCombatDebug.server(ChampionsCombatDebug.Category.INPUT,
						"pending dash cleared player=%s sourceSession=%s tick=%d reason=%s",
						entry.getKey(), intent.sourceSession, player == null ? -1L : player.m_9236_().m_46467_(),
						player == null ? "logout" : !player.m_6084_() ? "dead" : !intent.dimension.equals(player.m_9236_().m_46472_()) ? "dimension" : "expired");
		}
	}

	/** Avisa os clientes que a janela visível fechou, sem remover a janela interna. */
	private static void sendLaunchEnd(MinecraftServer server, LaunchWindow window) {
		if (server == null || window == null) return;
		ServerLevel level = server.m_129880_(window.dimension);
		LivingEntity attacker = living(level, window.attacker);
		LivingEntity victim = living(level, window.victim);
		if (attacker == null) attacker = server.m_6846_().m_11259_(window.attacker);
		if (victim == null) victim = server.m_6846_().m_11259_(window.victim);
		sendState(attacker, victim, window.kind,
				ChampionsCombatStateS2C.Phase.FOLLOWUP_END, 0, window.id);
	}

	private static boolean guardFlowRegion(MinecraftServer server, FlowSession session) {
		ServerLevel level = server.m_129880_(session.dimension);
		LivingEntity attacker = living(level,session.first), target = living(level,session.second);
		if (attacker != null && target != null && !ChampionsCombatEligibility.blocksDownedOffense(attacker) && ChampionsCombatEligibility.canTarget(attacker,target)) return true;
		// Only the first exit reason is recorded. The checks run in this order: attacker gone,
		// target gone, attacker downed, and otherwise INELIGIBLE.
		if (session.exit == null) session.exit = attacker == null ? FlowRules.Exit.ATTACKER_GONE : target == null ? FlowRules.Exit.TARGET_GONE
				: ChampionsCombatEligibility.blocksDownedOffense(attacker) ? FlowRules.Exit.ATTACKER_DOWNED : FlowRules.Exit.INELIGIBLE;
		finishFlow(server, session, false); return false;
	}

	private static boolean guardGrabRegion(MinecraftServer server, GrabSession session) {
		ServerLevel level = server.m_129880_(session.dimension); LivingEntity holder = living(level,session.holder), victim = living(level,session.victim);
		// Besides the checks shared with flow, a grab also ends when the victim can no longer be
		// grabbed.
		if (holder != null && victim != null && !ChampionsCombatEligibility.blocksDownedOffense(holder) && ChampionsCombatEligibility.canTarget(holder,victim) && AgarraoImunidade.podeSerAgarrado(victim)) return true;
		finishGrab(server, session, false, null); return false;
	}

	private static void tickFlow(MinecraftServer server, FlowSession session) {
		// Skips a session that is no longer the one stored under its first entity, for example one
		// that was finished or replaced earlier in this same pass.
		if (FLOW_BY_ENTITY.get(session.first) != session) return;
		if (!guardFlowRegion(server, session)) return;
		ServerLevel level = server.m_129880_(session.dimension);
		LivingEntity attacker = living(level, session.first);
		LivingEntity target = living(level, session.second);
		// Flow timing uses ChampionsCombatClock.ticks(), not the level's time.
		long now = ChampionsCombatClock.ticks();
		FlowRules.Exit interrupted = FlowRules.exit(flowStatus(level, session, attacker, target, now));
		if (interrupted != null) {
			endFlow(server, session, interrupted);
			return;
		}
		switch (session.phase) {
			case APPROACH -> tickFlowDash(server, level, session, attacker, target, now);
			case EXCHANGE, FINISHER -> tickFlowCombo(server, level, session, attacker, target, now);
			default -> {}
		}
	}

	private static FlowRules.Status flowStatus(ServerLevel level, FlowSession session,
			LivingEntity attacker, LivingEntity target, long now) {
		boolean attackerAlive = level != null && attacker != null;
		boolean targetAlive = level != null && target != null;
		// Distance is infinite unless both entities are in the session's level, so a dimension
		// split can never look like contact range.
		boolean sameLevel = attackerAlive && targetAlive && attacker.m_9236_() == level && target.m_9236_() == level;
		double distance = sameLevel ? Math.sqrt(CosmosEntityGeometry.distanceSqr(attacker, target)) : Double.POSITIVE_INFINITY;
		// Anchor distances are measured only after contact. Before contact they stay 0.0.
		double attackerAnchorDistance = attackerAlive && session.contact && session.firstAnchor != null
				? CombatGeometry.point(attacker, session.firstAnchor, attacker.m_20182_()).m_82557_(session.firstAnchor) : 0.0D;
		double targetAnchorDistance = targetAlive && session.contact && session.secondAnchor != null
				? CombatGeometry.point(target, session.secondAnchor, target.m_20182_()).m_82557_(session.secondAnchor) : 0.0D;
		return new FlowRules.Status(attackerAlive, attackerAlive && attacker.m_6084_(), targetAlive,
				targetAlive && target.m_6084_(), sameLevel, ChampionsCombatCoordinator.owns(session.first, session.id),
				ChampionsCombatCoordinator.owns(session.second, session.id), session.contact, distance,
				sameLevel && ChampionsCombatEligibility.canTarget(attacker, target), attackerAlive
						&& ChampionsCombatEligibility.blocksDownedOffense(attacker),
				attackerAlive && flowAttackerInterrupted(attacker), attackerAnchorDistance,
				targetAnchorDistance, now - session.startedClock);
	}

	private static boolean flowAttackerInterrupted(LivingEntity attacker) {
		return ChampionsStagger.blocksOffense(attacker) || attacker.m_21023_(MainEffects.STUN.get())
				|| ChampionsPostureService.isBroken(attacker);
	}

	private static void tickFlowDash(MinecraftServer server, ServerLevel level, FlowSession session,
			LivingEntity attacker, LivingEntity target, long now) {
		// The stop distance never falls below the standoff of 1.30. With entity widths 0.6 and 0.6
		// the half sum plus 0.25 is 0.85, so 1.30 is used. With widths 2.0 and 1.2 it is 1.85.
		double stopDistance = Math.max(FLOW_APPROACH.standoff(), (attacker.m_20205_() + target.m_20205_()) * 0.5D + 0.25D);
		ChampionsCombatApproach.Result motion = ChampionsCombatApproach.step(level, attacker, target,
				flowApproachParameters(attacker), flowDashDestination(stopDistance));
		double gap = flowGap(attacker, target);
		boolean sight = CombatGeometry.hasLineOfSight(attacker, target);
		// BLOCKED and INVALID motion results are both reported to the rules as a blocked dash.
		FlowRules.DashVerdict verdict = FlowRules.dash(motion == ChampionsCombatApproach.Result.ARRIVED,
				motion == ChampionsCombatApproach.Result.BLOCKED || motion == ChampionsCombatApproach.Result.INVALID,
				gap, sight, now - session.startedClock);
		ChampionsCombatDebug.serverVerbose(ChampionsCombatDebug.Category.APPROACH,
				"flow dash session=%s result=%s gap=%.2f sight=%s elapsed=%d verdict=%s",
				session.id, motion, gap, sight, now - session.startedClock, verdict);
		switch (verdict) {
			case TRAVEL -> {
				// The first travelling tick sends START and later ticks send UPDATE.
				sendApproachState(attacker, session.id, ChampionsCombatApproachStateS2C.Presentation.FLOW,
						session.visualStarted ? ChampionsCombatApproachStateS2C.Phase.UPDATE : ChampionsCombatApproachStateS2C.Phase.START,
						attacker.m_20184_());
				session.visualStarted = true;
			}
			case CONTACT -> connectFlow(server, level, session, attacker, target, now);
			case WHIFF_BLOCKED -> endFlow(server, session, FlowRules.Exit.WHIFF_BLOCKED);
			case WHIFF_TIMEOUT -> endFlow(server, session, FlowRules.Exit.WHIFF_TIMEOUT);
			default -> endFlow(server, session, FlowRules.Exit.WHIFF_LOST);
		}
	}

	/** Destino de standoff que nunca fica abaixo da altura da posição mais próxima do alvo. */
	private static ChampionsCombatApproach.Destination flowDashDestination(double standoff) {
		ChampionsCombatApproach.Destination anchor = ChampionsCombatApproach.standoff(standoff);
		// Raises the resolved point to the Y of the target's nearest position, so the dash never
		// ends below the target. A null point is passed through as null.
		return (level, attacker, target) -> {
			Vec3 point = anchor.resolve(level, attacker, target);
			if (point == null) return null;
			double targetY = CosmosEntityGeometry.nearestPosition(attacker, target).f_82480_;
			return point.f_82480_ < targetY ? new Vec3(point.f_82479_, targetY, point.f_82481_) : point;
		};
	}

	private static ChampionsCombatApproach.Parameters flowApproachParameters(LivingEntity attacker) {
		// The multiplier is clamped to 1..3. Non-players get both acceleration and maxSpeed
		// scaled, while players get only acceleration scaled. At 2 steps an NPC uses 0.60 and
		// 2.50, and a player uses 0.60 and 1.25.
		int multiplier = Math.max(1, Math.min(3, ChampionsCombatClock.steps()));
		if (multiplier == 1) return FLOW_APPROACH;
		if (!(attacker instanceof ServerPlayer)) return new ChampionsCombatApproach.Parameters(
				FLOW_APPROACH.acceleration() * multiplier, FLOW_APPROACH.maxSpeed() * multiplier,
				FLOW_APPROACH.standoff(), FLOW_APPROACH.arrivalDistance(), FLOW_APPROACH.maxDistance());
		return new ChampionsCombatApproach.Parameters(FLOW_APPROACH.acceleration() * multiplier,
				FLOW_APPROACH.maxSpeed(), FLOW_APPROACH.standoff(), FLOW_APPROACH.arrivalDistance(),
				FLOW_APPROACH.maxDistance());
	}

	private static double flowGap(LivingEntity attacker, LivingEntity target) {
		// Returns -1.0 when either entity is missing or they are in different levels, which no
		// real gap can equal.
		if (attacker == null || target == null || attacker.m_9236_() != target.m_9236_()) return -1.0D;
		AABB first = attacker.m_20191_();
		AABB second = CosmosEntityGeometry.nearestBox(attacker, target);
		// On each axis the gap is 0 when the boxes overlap. For example, boxes 3 apart in x and 4
		// apart in y give a gap of 5.
		double x = Math.max(0.0D, Math.max(first.f_82288_ - second.f_82291_, second.f_82288_ - first.f_82291_));
		double y = Math.max(0.0D, Math.max(first.f_82289_ - second.f_82292_, second.f_82289_ - first.f_82292_));
		double z = Math.max(0.0D, Math.max(first.f_82290_ - second.f_82293_, second.f_82290_ - first.f_82293_));
		return Math.sqrt(x * x + y * y + z * z);
	}

}

package com.dragonminez.champions.combat;

import com.dragonminez.champions.cosmos.CosmosEntityGeometry;
import com.dragonminez.champions.linhagem.LinhagemServico;
import com.dragonminez.champions.network.ChampionsCombatApproachStateS2C;
import com.dragonminez.champions.network.ChampionsCombatStateS2C;
import com.dragonminez.champions.network.GrabPresentationS2C;
import com.dragonminez.common.config.CombatConfig;
import com.dragonminez.common.config.ConfigManager;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsProvider;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.entity.EntityLeaveLevelEvent;
import net.minecraftforge.event.entity.EntityTravelToDimensionEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Server-side combat state lives in plain static HashMaps keyed by entity UUID with no locking, so
 * every read and write is expected on one thread.
 */
@Mod.EventBusSubscriber(modid = "dragonminez")
public final class ChampionsCombatService {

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
	private static final Map<UUID, PendingDashIntent> PENDING_DASH_INTENTS = new HashMap<>();

	/**
	 * Carries the victim's snapshots out of a finished grab so the throw can restore them later;
	 * previous is the only field that changes.
	 */
	private static final class ThrowState {
		final UUID victim;
		final UUID holder;
		final ResourceKey<Level> dimension;
		final long startedAt;
		Vec3 previous;
		final Snapshot victimSnapshot;
		final CombatStatusSnapshot victimStatusSnapshot;
		final java.util.UUID sessionId;

		ThrowState(UUID victim, UUID holder, ResourceKey<Level> dimension, long startedAt, Vec3 previous,
				Snapshot victimSnapshot, CombatStatusSnapshot victimStatusSnapshot, java.util.UUID sessionId) {
			this.victim = victim;
			this.holder = holder;
			this.dimension = dimension;
			this.startedAt = startedAt;
			this.previous = previous;
			this.victimSnapshot = victimSnapshot;
			this.victimStatusSnapshot = victimStatusSnapshot;
			this.sessionId = sessionId == null ? new java.util.UUID(0L, 0L) : sessionId;
		}
	}

	/**
	 * Idempotent: the closed flag makes a second call return at once, so every cleanup path may
	 * call this freely.
	 */
	private static void finishFlow(MinecraftServer server, FlowSession session, boolean launch) {
		if (session == null || session.closed) return;
		session.closed = true;
		// The two-argument remove drops a mapping only while it still points at this session,
		// leaving a newer session for the same entity in place.
		FLOW_BY_ENTITY.remove(session.first, session);
		FLOW_BY_ENTITY.remove(session.second, session);
		// With no server or level, the participants are still looked up and every later step must
		// accept null entities.
		ServerLevel level = server == null ? null : server.m_129880_(session.dimension);
		LivingEntity first = participant(server, level, session.first);
		LivingEntity second = participant(server, level, session.second);
		if (session.exit == null) {
			// Launch takes precedence, then the second participant's state is tested before the
			// first's; an exit set earlier is never overwritten.
			session.exit = launch ? FlowRules.Exit.LAUNCHED
					: second != null && !second.m_6084_() ? FlowRules.Exit.TARGET_DEAD
					: first != null && !first.m_6084_() ? FlowRules.Exit.ATTACKER_DEAD
					: FlowRules.Exit.CLEANUP;
		}
		boolean held = session.contact;
		// Both participants being non-null is part of together, so later uses of first and second
		// under together need no null checks.
		boolean together = first != null && second != null && first.m_9236_() == second.m_9236_();
		if (first != null) sendApproachState(first, session.id, ChampionsCombatApproachStateS2C.Presentation.FLOW, ChampionsCombatApproachStateS2C.Phase.STOP, Vec3.f_82478_);
		// The restored flag keeps the snapshots from being applied twice.
		if (!session.restored) {
			session.restored = true;
			// Snapshots are restored only while the coordinator still ties the entity to this
			// session id.
			if (ChampionsCombatCoordinator.owns(session.first, session.id)) {
				restore(first, session.firstSnapshot, false);
				if (first != null) first.m_20256_(held
						? Vec3.f_82478_
						: first.m_20184_().m_82490_(0.25));
			}
			// The second participant is restored only if contact was made.
			if (held && ChampionsCombatCoordinator.owns(session.second, session.id)) {
				restore(second, session.secondSnapshot, false);
				if (second != null) second.m_20256_(Vec3.f_82478_);
			}
		}
		// The session is released after the restores and before the launch and cooldowns.
		ChampionsCombatCoordinator.releaseSession(session.id);

		if (launch && together && held) {
			// Launch the held target out of the flow.
			second.m_20256_(FlowPresentation.launch(session.presentation, first, second));
			second.m_183634_();
			second.f_19812_ = true;
			if (second instanceof ServerPlayer secondPlayer) secondPlayer.f_19864_ = true;
		}
		sendState(first, held ? second : null, ChampionsCombatStateS2C.Kind.FLOW,
				ChampionsCombatStateS2C.Phase.END, 0, session.id);
		FlowPresentation.end(session.presentation, level, first, second, launch && together && held,
				FlowRules.exitCue(session.exit, held));
		CombatConfig.ChampionsCombatConfig combat = ConfigManager.getCombatConfig().getChampionsCombat();
		// Falls back through the server and then session.startedAt, so cooldowns always get a
		// start tick even with no level.
		long now = level != null ? level.m_46467_() : server != null ? server.m_129783_().m_46467_() : session.startedAt;
		// Only committed flows start the flow cooldown and the target's resistance; an uncommitted
		// flow ends with neither.
		int cooldown = session.committed ? combat.flowCooldownTicks() : 0;
		if (first != null && cooldown > 0) ChampionsCombatCooldowns.start(first, "ChampionsFlowState", cooldown, FLOW_COOLDOWN, now);
		if (second != null && session.committed) ChampionsCombatCooldowns.start(second, "ChampionsFlowResistance", combat.flowTargetResistanceTicks(), FLOW_RESISTANCE, now);
		if (launch && second != null && session.committed) applyControlRecovery(second, combat.controlRecoveryTicks());
		syncCombatStatus(server, session.first);
		syncCombatStatus(server, session.second);
		// The first participant's m_6084_ is safe to call here because together already proved it
		// non-null.
		if (launch && together && first.m_6084_() && second.m_6084_())
			openPursuitWindow(first, second, ChampionsCombatStateS2C.Kind.FLOW, session.id);
		// The reservation is cleared and the engine completed last, after all state has been
		// synced.
		clearExactReservation(session.first);
		ChampionsCombatEngine.complete(server, session.id, launch ? "finisher" : "complete");
	}

	/**
	 * Non-breakout overload.
	 */
	private static void finishGrab(MinecraftServer server, GrabSession session, boolean thrown, Vec3 velocity) {
		finishGrab(server, session, thrown, velocity, false);
	}

	private static void finishGrab(MinecraftServer server, GrabSession session, boolean thrown, Vec3 velocity,
			boolean breakout) {
		if (session == null) { ChampionsGrabDebug.server("GRAB finish ignored reason=null_session thrown=%s breakout=%s", thrown, breakout); return; }
		if (session.closed) { ChampionsGrabDebug.server("GRAB finish ignored session=%s reason=already_closed thrown=%s breakout=%s", session.id, thrown, breakout); return; }
		ChampionsGrabDebug.server("GRAB finish begin session=%s holder=%s victim=%s thrown=%s breakout=%s strikes=%d chargeStartedAt=%d holderMapped=%s victimMapped=%s",
				session.id, session.holder, session.victim, thrown, breakout, session.strikeCount, session.chargeStartedAt,
				GRAB_BY_ENTITY.get(session.holder) == session, GRAB_BY_ENTITY.get(session.victim) == session);
		// Read once at the start so every later branch sees the same value.
		boolean connected = session.connected;
		session.closed = true;
		// The two-argument remove leaves a newer grab mapped to the same entity untouched.
		GRAB_BY_ENTITY.remove(session.holder, session);
		GRAB_BY_ENTITY.remove(session.victim, session);
		ServerLevel level = server == null ? null : server.m_129880_(session.dimension);
		LivingEntity holder = participant(server, level, session.holder);
		LivingEntity victim = participant(server, level, session.victim);

		// Linhagem is only told about grabs that connected.
		if (connected)
			LinhagemServico.agarraoAcabou(holder, victim, thrown, breakout);

		if (holder != null) sendApproachState(holder, session.id, ChampionsCombatApproachStateS2C.Presentation.GRAB, ChampionsCombatApproachStateS2C.Phase.STOP, Vec3.f_82478_);
		// Latch blocking only when a connected grab ends with the block input still held.
		boolean blockHeldAtFinish = connected && holder instanceof ServerPlayer holderPlayer && isBlockInputHeld(holderPlayer);
		if (holder instanceof ServerPlayer holderPlayer) {
			if (blockHeldAtFinish) BLOCK_RELEASE_REQUIRED.add(holderPlayer.m_20148_());
			else BLOCK_RELEASE_REQUIRED.remove(holderPlayer.m_20148_());
		}
		clearBlocking(holder, true);
		if (holder instanceof ServerPlayer holderPlayer) {
			if (blockHeldAtFinish) {
				// Short grace of 3 server ticks before blocking may reactivate.
				long releaseGraceUntil = holderPlayer.f_8924_.m_129921_() + 3L;
				BLOCK_REACTIVATION_NOT_BEFORE.put(holderPlayer.m_20148_(), releaseGraceUntil);
			} else {
				BLOCK_REACTIVATION_NOT_BEFORE.remove(holderPlayer.m_20148_());
			}
		}
		// The holder's restore uses !connected as its third argument, so unconnected and connected
		// grabs restore differently.
		if (ChampionsCombatCoordinator.owns(session.holder, session.id))
			restore(holder, session.holderSnapshot, !connected);
		// A thrown victim is not restored here; its snapshots go into ThrowState instead.
		if (!thrown && ChampionsCombatCoordinator.owns(session.victim, session.id)) {
			restore(victim, session.victimSnapshot, true);
			restoreStatus(victim, session.victimStatusSnapshot);
		}
		// A technical failure refunds the full reservation once, guarded by resourcesRefunded.
		if (session.technicalFailure && holder instanceof ServerPlayer holderPlayer
				&& session.resourcesPaid && !session.resourcesRefunded) {
			refundResources(holderPlayer, StatsProvider.get(StatsCapability.INSTANCE, holderPlayer).orElse(null),
					session.reservedStamina, session.reservedEnergy);
			session.resourcesRefunded = true;
		} else if (!connected && holder instanceof ServerPlayer holderPlayer
				&& session.resourcesPaid && !holderPlayer.m_150110_().f_35937_) {
			refundResources(holderPlayer, StatsProvider.get(StatsCapability.INSTANCE, holderPlayer).orElse(null),
					session.reservedStamina * 0.5F, session.reservedEnergy * 0.5F);
		}
		ChampionsCombatCoordinator.releaseSession(session.id);
		if (thrown && victim != null && velocity != null) {
			victim.m_20242_(false);
			victim.f_19794_ = false;
			victim.m_20256_(velocity);
			victim.f_19812_ = true;
			// Track the thrown victim so the throw can be finished later.
			if (level != null) THROWS.put(victim.m_20148_(), new ThrowState(victim.m_20148_(), session.holder, session.dimension, level.m_46467_(), victim.m_20182_(), session.victimSnapshot, session.victimStatusSnapshot, session.id));
			sendState(holder, victim, ChampionsCombatStateS2C.Kind.GRAB,
					ChampionsCombatStateS2C.Phase.THROW, 45, session.id);
			// The constant converts radians to degrees, so a result of π/2 becomes 90.
			float vyaw = (float) (Mth.m_14136_(-velocity.f_82479_, velocity.f_82481_) * 57.2957763671875);
			sendGrabPresentation(holder, victim, session.id, GrabPresentationS2C.Event.RELEASE, 0, vyaw);
		} else {
			sendState(holder, victim, ChampionsCombatStateS2C.Kind.GRAB,
					ChampionsCombatStateS2C.Phase.END, 0, session.id);
			// A breakout sends no END presentation.
			if (!breakout)
				sendGrabPresentation(holder, victim, session.id, GrabPresentationS2C.Event.END, 0, 0F);
		}
		long now = level != null ? level.m_46467_() : server != null ? server.m_129783_().m_46467_() : session.startedAt;
		CombatConfig.ChampionsCombatConfig combat = ConfigManager.getCombatConfig().getChampionsCombat();
		// Technical failures and unconnected grabs start no cooldown; a breakout uses its own
		// cooldown value.
		int cooldown = session.technicalFailure || !connected ? 0 : breakout
				? combat.grabBreakoutCooldownTicks() : combat.grabCooldownTicks();
		if (holder != null && cooldown > 0) ChampionsCombatCooldowns.start(holder, "ChampionsCombatGrab", cooldown, GRAB_COOLDOWN, now);
		if (victim != null && connected) ChampionsCombatCooldowns.start(victim, "ChampionsGrabResistance", combat.grabTargetResistanceTicks(), GRAB_RESISTANCE, now);
		// A technical failure gives a fixed 10-tick control recovery instead of the configured
		// value.
		if (holder != null && (connected || session.technicalFailure))
			applyControlRecovery(holder, session.technicalFailure ? 10 : combat.controlRecoveryTicks());
		if (victim != null && (thrown || breakout)) applyControlRecovery(victim, combat.controlRecoveryTicks());
		syncCombatStatus(server, session.holder);
		syncCombatStatus(server, session.victim);
		if (breakout && holder != null && victim != null) {
			// Push holder and victim apart after a breakout.
			Vec3 away = CosmosEntityGeometry.delta(holder, victim);
			// A near-zero delta has no direction to normalize, so the holder's m_20154_ is used
			// instead.
			if (away.m_82556_() < 1.0e-6) away = holder.m_20154_();
			away = away.m_82541_();
			// The holder moves against the direction at 0.7 with 0.12 lift; the victim moves along
			// it at 0.85 with 0.42 lift.
			holder.m_20256_(away.m_82490_(-0.7).m_82520_(0.0, 0.12, 0.0));
			victim.m_20256_(away.m_82490_(0.85).m_82520_(0.0, 0.42, 0.0));
			holder.f_19812_ = true;
			victim.f_19812_ = true;
		} else if (thrown && holder != null && victim != null && victim.m_6084_()) {
			openPursuitWindow(holder, victim, ChampionsCombatStateS2C.Kind.GRAB, session.id);
		}
		// Only the paths that started no cooldown above hand cooldown commitment to the engine.
		if (session.technicalFailure || !connected) ChampionsCombatEngine.commitCooldown(server, session.id, now);

		ChampionsGrabDebug.server("GRAB finish complete session=%s thrown=%s breakout=%s holderPresent=%s victimPresent=%s holderBlockingAfter=%s holderUsingAfter=%s victimNoGravityAfter=%s victimNoPhysicsAfter=%s cooldown=%d blockHeldAtFinish=%s blockLatch=%s",
				session.id, thrown, breakout, holder != null, victim != null,
				holder != null && holder.m_21254_(), holder != null && holder.m_6117_(),
				victim != null && victim.m_20068_(), victim != null && victim.f_19794_,
				cooldown, blockHeldAtFinish,
				holder != null && BLOCK_RELEASE_REQUIRED.contains(holder.m_20148_()));
		clearExactReservation(session.holder);
		ChampionsCombatEngine.complete(server, session.id, breakout ? "breakout" : thrown ? "throw" : "complete");
	}

	@SubscribeEvent
	public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
		if (event.getEntity() instanceof ServerPlayer player) {
			ChampionsGrabDebug.server("player login id=%s", player.m_20148_());
			syncCombatStatus(player);
		}
	}

	@SubscribeEvent
	public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
		UUID id = event.getEntity().m_20148_();
		ChampionsGrabDebug.server("player logout cleanup id=%s grab=%s throw=%s latch=%s",
				id, describeGrab(GRAB_BY_ENTITY.get(id)), THROWS.containsKey(id), BLOCK_RELEASE_REQUIRED.contains(id));
		// Logout clears more per-player state than any other event, including block timers and
		// pending dash intents.
		clearEntityCombat(event.getEntity());
		LAST_SEQUENCE.remove(id);
		clearExactReservation(id);
        BLOCK_INTENT_UNTIL.remove(id);
		PENDING_DASH_INTENTS.remove(id);
        BLOCK_REACTIVATION_NOT_BEFORE.remove(id);
		BLOCK_RELEASE_REQUIRED.remove(id);
	}

	@SubscribeEvent
	public static void onDeath(LivingDeathEvent event) {
		ChampionsGrabDebug.server("entity death cleanup id=%s grab=%s throw=%s",
				event.getEntity().m_20148_(), describeGrab(GRAB_BY_ENTITY.get(event.getEntity().m_20148_())),
				THROWS.containsKey(event.getEntity().m_20148_()));
		// Death keeps LAST_SEQUENCE, unlike logout, dimension change and respawn.
		clearEntityCombat(event.getEntity());
		clearExactReservation(event.getEntity().m_20148_());
	}

	@SubscribeEvent
	public static void onChangedDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
		ChampionsGrabDebug.server("dimension change cleanup id=%s grab=%s throw=%s",
				event.getEntity().m_20148_(), describeGrab(GRAB_BY_ENTITY.get(event.getEntity().m_20148_())),
				THROWS.containsKey(event.getEntity().m_20148_()));
		clearEntityCombat(event.getEntity());
		clearExactReservation(event.getEntity().m_20148_());
		LAST_SEQUENCE.remove(event.getEntity().m_20148_());
	}

	@SubscribeEvent
	public static void onRespawn(PlayerEvent.PlayerRespawnEvent event) {
		ChampionsGrabDebug.server("respawn cleanup id=%s grab=%s throw=%s",
				event.getEntity().m_20148_(), describeGrab(GRAB_BY_ENTITY.get(event.getEntity().m_20148_())),
				THROWS.containsKey(event.getEntity().m_20148_()));
		clearEntityCombat(event.getEntity());
		clearExactReservation(event.getEntity().m_20148_());
		LAST_SEQUENCE.remove(event.getEntity().m_20148_());
	}

	@SubscribeEvent
	public static void onEntityLeave(EntityLeaveLevelEvent event) {
		// Returns early when the level's m_5776_ is true or the entity is not a LivingEntity.
		if (event.getLevel().m_5776_() || !(event.getEntity() instanceof LivingEntity entity)) return;
		clearEntityCombat(entity);
	}

	@SubscribeEvent(priority = EventPriority.LOWEST)
	public static void onTravelToDimension(EntityTravelToDimensionEvent event) {
		// Runs last so a cancelled travel keeps the combat state.
		if (event.isCanceled() || event.getEntity().m_9236_().m_5776_()
				|| !(event.getEntity() instanceof LivingEntity entity)) return;
		clearEntityCombat(entity);
	}

}

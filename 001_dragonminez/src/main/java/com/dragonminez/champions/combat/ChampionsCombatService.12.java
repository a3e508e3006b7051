package com.dragonminez.champions.combat;
import com.dragonminez.champions.armas.integracao.ArmasArma;
import com.dragonminez.champions.cosmos.CosmosEntityGeometry;
import com.dragonminez.champions.instance.ChampionsInstanceService;
import com.dragonminez.champions.network.ChampionsCombatStateS2C;
import com.dragonminez.common.combat.logic.player.PlayerAttackHelper;
import com.dragonminez.common.combat.logic.player.TargetHelper;
import com.dragonminez.common.combat.util.CombatGeometry;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.RelativeMovement;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.entity.EntityLeaveLevelEvent;
import net.minecraftforge.event.entity.EntityTravelToDimensionEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "dragonminez")
public final class ChampionsCombatService {
	/**
	 * Every map and set here is keyed by entity UUID. A new entry needs removal in
	 * clearEntityCombat where it applies, and in onServerStopping.
	 */
	private static final Map<UUID, FlowSession> FLOW_BY_ENTITY = new HashMap<>();
	private static final Map<UUID, GrabSession> GRAB_BY_ENTITY = new HashMap<>();
	private static final Map<UUID, ThrowState> THROWS = new HashMap<>();
	private static final Map<UUID, Integer> LAST_SEQUENCE = new HashMap<>();
	private static final Map<UUID, ExactResourceReservation> EXACT_RESOURCE_RESERVATIONS = new HashMap<>();
	private static final Map<UUID, Long> BLOCK_INTENT_UNTIL = new HashMap<>();
	private static final Set<UUID> BLOCK_RELEASE_REQUIRED = new HashSet<>();
	private static final Set<UUID> BLOCK_INPUT_HELD = new HashSet<>();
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
	private static final Map<UUID, Long> COOLDOWN_SYNC_AT = new HashMap<>();
	private static final Map<UUID, String> COOLDOWN_SYNC_FINGERPRINT = new HashMap<>();
	private static final Map<UUID, Map<String, Integer>> COOLDOWN_SYNC_VALUES = new HashMap<>();

	private static final class ThrowState {
		final UUID victim, holder;
		final ResourceKey<Level> dimension;
		final long startedAt;
		Vec3 previous;
		final Snapshot victimSnapshot;
		final CombatStatusSnapshot victimStatusSnapshot;
		final UUID sessionId;
		ThrowState(UUID victim, UUID holder, ResourceKey<Level> dimension, long startedAt, Vec3 previous,
		           Snapshot victimSnapshot, CombatStatusSnapshot victimStatusSnapshot, UUID sessionId) {
			this.victim=victim; this.holder=holder; this.dimension=dimension; this.startedAt=startedAt;
			this.previous=previous; this.victimSnapshot=victimSnapshot;
			this.victimStatusSnapshot=victimStatusSnapshot; this.sessionId = sessionId == null ? new UUID(0L,0L) : sessionId;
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
		RecoveryState(UUID id, UUID entity, ResourceKey<Level> dimension, long startedAt, Snapshot snapshot, int durationTicks) {
			this.id = id; this.entity = entity; this.dimension = dimension; this.startedAt = startedAt;
			this.snapshot = snapshot;
			this.durationTicks = Math.max(1, durationTicks);
		}
	}

	@SubscribeEvent
	public static void onChangedDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
		ChampionsGrabDebug.server("dimension change cleanup id=%s grab=%s throw=%s",
				event.getEntity().m_20148_(),
				describeGrab(GRAB_BY_ENTITY.get(event.getEntity().m_20148_())),
				THROWS.containsKey(event.getEntity().m_20148_()));
		// Unlike leave and travel cleanup, a dimension change also drops the resource reservation
		// and the last sequence number.
		clearEntityCombat(event.getEntity());
		clearExactReservation(event.getEntity().m_20148_());
		LAST_SEQUENCE.remove(event.getEntity().m_20148_());
	}

	@SubscribeEvent
	public static void onRespawn(PlayerEvent.PlayerRespawnEvent event) {
		ChampionsGrabDebug.server("respawn cleanup id=%s grab=%s throw=%s",
				event.getEntity().m_20148_(),
				describeGrab(GRAB_BY_ENTITY.get(event.getEntity().m_20148_())),
				THROWS.containsKey(event.getEntity().m_20148_()));
		// Respawn resets the same state as a dimension change, including the reservation and the
		// sequence number.
		clearEntityCombat(event.getEntity());
		clearExactReservation(event.getEntity().m_20148_());
		LAST_SEQUENCE.remove(event.getEntity().m_20148_());
	}

	@SubscribeEvent
	public static void onEntityLeave(EntityLeaveLevelEvent event) {
		if (event.getLevel().m_5776_() || !(event.getEntity() instanceof LivingEntity living)) return;
		clearEntityCombat(living);
	}

	/**
	 * LOWEST priority runs this after other handlers, and the cancel check keeps combat state when
	 * the travel is cancelled.
	 */
	@SubscribeEvent(priority = EventPriority.LOWEST)
	public static void onTravelToDimension(EntityTravelToDimensionEvent event) {
		if (event.isCanceled() || event.getEntity().m_9236_().m_5776_()
				|| !(event.getEntity() instanceof LivingEntity living)) return;
		clearEntityCombat(living);
	}

	@SubscribeEvent
	public static void onServerStopping(ServerStoppingEvent event) {
		MinecraftServer server = event.getServer();
		// A session can be stored under more than one entity id, so distinct() finishes each
		// session only once. The finish calls run before the maps are cleared because they read
		// them.
		for (FlowSession session : distinct(FLOW_BY_ENTITY.values())) finishFlow(server, session, false);
		for (GrabSession session : distinct(GRAB_BY_ENTITY.values())) finishGrab(server, session, false, null);
		for (PursuitState state : distinct(PURSUITS.values())) finishPursuit(server, state);
		for (CounterStepState state : distinct(COUNTER_STEPS.values())) finishCounterStep(server, state, false);
		for (RecoveryState state : distinct(AIR_RECOVERIES.values())) finishRecovery(server, state);
		// This loops over a copy, so map changes made while restoring cannot disturb the
		// iteration.
		for (ThrowState state : List.copyOf(THROWS.values())) {
			LivingEntity victim = living(server.m_129880_(state.dimension), state.victim);
			// If the victim is not found in the recorded dimension, fall back to the player list
			// so a player who moved still gets the snapshot back.
			if (victim == null) victim = server.m_6846_().m_11259_(state.victim);
			restore(victim, state.victimSnapshot, false);
			restoreStatus(victim, state.victimStatusSnapshot);
		}
		// Clearing comes only after every session is finished and every throw is restored, so
		// nothing is left with changed state.
		FLOW_BY_ENTITY.clear();
		GRAB_BY_ENTITY.clear();
		THROWS.clear();
		LAUNCH_WINDOWS.clear();
		PURSUITS.clear();
		COUNTER_STEPS.clear();
		AIR_RECOVERIES.clear();
		EXACT_RESOURCE_RESERVATIONS.clear();
		LAST_SEQUENCE.clear();
		FLOW_COOLDOWN.clear();
		GRAB_COOLDOWN.clear();
		FLOW_RESISTANCE.clear();
		GRAB_RESISTANCE.clear();
		COUNTER_COOLDOWN.clear();
		CONTROL_RECOVERY.clear();
		PARRY_FOLLOWUPS.clear();
		COOLDOWN_SYNC_AT.clear();
		COOLDOWN_SYNC_FINGERPRINT.clear();
		COOLDOWN_SYNC_VALUES.clear();
		BLOCK_INTENT_UNTIL.clear();
		PENDING_DASH_INTENTS.clear();
		BLOCK_REACTIVATION_NOT_BEFORE.clear();
		BLOCK_RELEASE_REQUIRED.clear();
		BLOCK_INPUT_HELD.clear();
		ChampionsCombatCoordinator.clear();
	}

	/**
	 * This ends every session the entity takes part in and sends END for an open launch window.
	 * Cooldowns, resistances, the reservation and the sequence number are kept.
	 */
	private static void clearEntityCombat(LivingEntity entity) {
		if (entity == null) return;
		MinecraftServer server = entity.m_20194_();
		UUID id = entity.m_20148_();
		ChampionsGrabDebug.server("entity cleanup begin id=%s grab=%s throw=%s launch=%s pursuit=%s recovery=%s blockIntent=%s blockLatch=%s",
				id, describeGrab(GRAB_BY_ENTITY.get(id)), THROWS.containsKey(id),
				LAUNCH_WINDOWS.containsKey(id), PURSUITS.containsKey(id), AIR_RECOVERIES.containsKey(id),
				BLOCK_INTENT_UNTIL.containsKey(id), BLOCK_RELEASE_REQUIRED.contains(id));
		LaunchWindow window = LAUNCH_WINDOWS.get(id);
		if (window != null) {
			ServerLevel level = server == null ? null : server.m_129880_(window.dimension);
			LivingEntity attacker = living(level, window.attacker);
			LivingEntity victim = living(level, window.victim);
			// The leaving entity may no longer be found in its level, so it stands in for
			// whichever side of the window it is.
			if (attacker == null && window.attacker.equals(id)) attacker = entity;
			if (victim == null && window.victim.equals(id)) victim = entity;
			if (server != null) {
				if (attacker == null) attacker = server.m_6846_().m_11259_(window.attacker);
				if (victim == null) victim = server.m_6846_().m_11259_(window.victim);
			}
			// END is sent before the window is removed, because the window's id and kind are
			// needed for the packet.
			sendState(attacker, victim, window.kind, ChampionsCombatStateS2C.Phase.END, 0, window.id);
		}
		removeLaunchWindow(window);
		FlowSession flow = FLOW_BY_ENTITY.get(id);
		if (flow != null) finishFlow(server, flow, false);
		GrabSession grab = GRAB_BY_ENTITY.get(id);
		if (grab != null) finishGrab(server, grab, false, null);
		PursuitState pursuit = PURSUITS.get(id);
		if (pursuit != null) finishPursuit(server, pursuit);
		RecoveryState recovery = AIR_RECOVERIES.get(id);
		if (recovery != null) finishRecovery(server, recovery);
		CounterStepState counter = COUNTER_STEPS.get(id);
		if (counter != null) finishCounterStep(server, counter, false);
		// THROWS is keyed by the victim, so only a thrown entity gets its snapshot and status
		// restored here.
		ThrowState thrown = THROWS.remove(id);
		if (thrown != null) {
			restore(entity, thrown.victimSnapshot, false);
			restoreStatus(entity, thrown.victimStatusSnapshot);
		}
		BLOCK_INTENT_UNTIL.remove(id);
		PENDING_DASH_INTENTS.remove(id);
		BLOCK_REACTIVATION_NOT_BEFORE.remove(id);
		BLOCK_RELEASE_REQUIRED.remove(id);
		BLOCK_INPUT_HELD.remove(id);
		PARRY_FOLLOWUPS.remove(id);
		COOLDOWN_SYNC_AT.remove(id);
		COOLDOWN_SYNC_FINGERPRINT.remove(id);
		COOLDOWN_SYNC_VALUES.remove(id);
		ChampionsGrabDebug.server("entity cleanup complete id=%s grab=%s throw=%s blockIntent=%s blockLatch=%s",
				id, describeGrab(GRAB_BY_ENTITY.get(id)), THROWS.containsKey(id),
				BLOCK_INTENT_UNTIL.containsKey(id), BLOCK_RELEASE_REQUIRED.contains(id));
	}

	/**
	 * Every condition must hold. The main hand must be empty, the second hand free and no ki
	 * weapon held. A missing stats capability, no created character, a stun or a skill level of 0
	 * all return false.
	 */
	private static boolean basePlayerReady(ServerPlayer player, String power) {
		return ChampionsCombatEligibility.canAct(player)
				&& !ChampionsStagger.blocksOffense(player)
				&& player != null
				&& player.m_6084_() && !player.m_5833_() && !player.m_20159_()
				&& !player.m_5803_()
				&& player.m_21205_().m_41619_()
				&& PlayerAttackHelper.segundaMaoLivre(player)
				&& !ArmasArma.armaDeKi(player)
				&& StatsProvider.get(StatsCapability.INSTANCE, player).map(data ->
				data.getStatus().isHasCreatedCharacter()
						&& !data.getStatus().isStunned()
						&& data.getSkills().getSkillLevel(power) > 0).orElse(false);
	}

	/**
	 * The hinted entity id is used first when it is non-negative and valid. Otherwise a sweep
	 * along the look ray picks the nearest living entity whose box, grown by 0.35, the ray
	 * crosses.
	 */
	private static LivingEntity target(ServerPlayer player, int entityId, double range) {
		Entity target = entityId < 0 ? null
				: TargetHelper.resolveHittable(TargetHelper.getEntityOrPart(player.m_284548_(), entityId));
		if (target instanceof LivingEntity living && isValidTarget(player, living, range)) return living;
		Vec3 eye = player.m_146892_();
		Vec3 look = player.m_20154_().m_82541_();
		Vec3 end = eye.m_82549_(look.m_82490_(range));
		AABB volume = player.m_20191_().m_82369_(look.m_82490_(range)).m_82400_(1.0);
		LivingEntity best = null;
		// The search starts at range squared, so hits past the range are dropped. For example,
		// range 4 gives a limit of 16.
		double bestDistance = range * range;
		for (LivingEntity candidate : player.m_284548_().m_6443_(LivingEntity.class, volume,
				entity -> entity != player && entity.m_6084_() && entity.m_6087_()
						&& isValidTarget(player, entity, range))) {
			var hit = CosmosEntityGeometry.nearestBox(player, candidate).m_82400_(0.35).m_82371_(eye, end);
			if (hit.isEmpty()) continue;
			double distance = eye.m_82557_(hit.get());
			if (distance < bestDistance) {
				bestDistance = distance;
				best = candidate;
			}
		}
		return best;
	}

	/**
	 * A valid hint wins. Any other case falls back to the narrow ray, and null means no target.
	 */
	private static LivingEntity grabTarget(ServerPlayer player, int entityId, double range) {
		if (player == null) return null;
		if (entityId >= 0) {
			Entity hinted = TargetHelper.resolveHittable(
					TargetHelper.getEntityOrPart(player.m_284548_(), entityId));
			LivingEntity validHint =
					hinted instanceof LivingEntity living && isValidTarget(player, living, range)
					? living : null;
			ChampionsCombatDebug.server(ChampionsCombatDebug.Category.GRAB,
					"target hint=%d resolved=%s valid=%s", entityId,
					hinted == null ? null : hinted.m_20148_(), validHint != null);
			if (validHint != null) return validHint;
			// Fall back to the narrow ray when the hinted entity is not a valid target.
			LivingEntity fallback = authoritativeGrabRayTarget(player, range);
			ChampionsCombatDebug.server(ChampionsCombatDebug.Category.GRAB,
					"target hint=%d fallback=narrowRay result=%s", entityId,
					fallback == null ? null : fallback.m_20148_());
			return fallback;
		}
		LivingEntity narrow = authoritativeGrabRayTarget(player, range);
		ChampionsCombatDebug.server(ChampionsCombatDebug.Category.GRAB,
				"target hint=-1 narrowRay result=%s",
				narrow == null ? null : narrow.m_20148_());
		return narrow;
	}

	private static LivingEntity authoritativeGrabRayTarget(ServerPlayer player, double range) {
		Vec3 eye = player.m_146892_();
		Vec3 look = player.m_20154_();
		// A near-zero look vector cannot be normalised, so there is no target.
		if (look.m_82556_() < 1.0E-6) return null;
		look = look.m_82541_();
		Vec3 end = eye.m_82549_(look.m_82490_(range));
		// This uses a tighter 0.2 margin than target() (1.0 and 0.35), so a grab needs a more
		// exact aim than a strike. The ray end already caps distance, so the best distance starts
		// unbounded.
		AABB volume = player.m_20191_()
				.m_82369_(look.m_82490_(range))
				.m_82400_(0.2);
		LivingEntity best = null;
		double bestDistance = Double.MAX_VALUE;
		for (Entity candidate : player.m_284548_().m_6249_(player, volume,
				entity -> entity instanceof LivingEntity living
						&& living.m_6084_() && living.m_6087_())) {
			if (!(candidate instanceof LivingEntity living)
					|| !isValidTarget(player, living, range)) continue;
			var hit = CosmosEntityGeometry.nearestBox(player, living)
					.m_82400_(0.2)
					.m_82371_(eye, end);
			if (hit.isEmpty()) continue;
			double distance = eye.m_82557_(hit.get());
			if (distance < bestDistance) {
				bestDistance = distance;
				best = living;
			}
		}
		return best;
	}

	private static boolean isValidTarget(ServerPlayer player, LivingEntity target, double range) {
		// Reach grows by half the wider of the two entities. Widths 0.6 and 1.4 give 0.7, so range
		// 3 allows 3.7 between the two positions.
		double targetReach = Math.max(player.m_20205_(), target.m_20205_()) * 0.50D;
		return target != player && target.m_6084_()
				&& target.m_9236_() == player.m_9236_()
				&& ChampionsInstanceService.canInteract(player, target)
				&& (float) Math.sqrt(player.m_20280_(target)) <= range + targetReach
				&& TargetHelper.canAttack(player, target, range + targetReach)
				&& CombatGeometry.hasLineOfSight(player, target);
	}

	private static void clearBlocking(LivingEntity entity, boolean sync) {
		if (entity == null) return;
		if (entity instanceof ServerPlayer player) player.m_5810_();
		StatsProvider.get(StatsCapability.INSTANCE, entity)
				.ifPresent((StatsData data) -> data.getStatus().setBlocking(false));
		// Only players are synced. For other entities, only the blocking flag is cleared.
		if (sync && entity instanceof ServerPlayer player) syncStats(player);
	}

	/**
	 * Any one source counts as held: the held-input set, an intent whose deadline is this tick or
	 * later, the checked method, or the stats blocking flag.
	 */
	private static boolean isBlockInputHeld(ServerPlayer player) {
		if (player == null) return false;
		UUID id = player.m_20148_();
		if (BLOCK_INPUT_HELD.contains(id)) return true;
		Long until = BLOCK_INTENT_UNTIL.get(id);
		if (until != null && until >= player.m_9236_().m_46467_()) return true;
		if (player.m_21254_()) return true;
		return StatsProvider.get(StatsCapability.INSTANCE, player)
				.map((StatsData data) -> data.getStatus().isBlocking())
				.orElse(false);
	}

	/**
	 * This works like clearBlocking but never syncs stats.
	 */
	private static void suppressGrabVictim(LivingEntity entity) {
		if (entity == null) return;
		if (entity instanceof ServerPlayer) entity.m_5810_();
		StatsProvider.get(StatsCapability.INSTANCE, entity)
				.ifPresent((StatsData data) -> data.getStatus().setBlocking(false));
	}

	private static void attachGrabVictim(GrabSession grab, LivingEntity holder,
	                                     LivingEntity victim, Vec3 anchor) {
		// If any argument is null, nothing happens and the victim keeps its current state.
		if (holder == null || victim == null || anchor == null) return;
		victim.m_20242_(true);
		victim.f_19794_ = true;
		victim.f_19789_ = 0F;
		if (victim instanceof Mob mob) mob.m_21573_().m_26573_();
		Vec3 holderVelocity = holderTickVelocity(grab, holder);
		if (victim instanceof ServerPlayer player) {
			// Move the victim with the holder's per-tick velocity; snap to the anchor
			// only when it drifts too far, at most once every 10 ticks.
			player.m_20256_(holderVelocity);
			double correction = CombatGeometry.point(player, player.m_20182_(), anchor)
					.m_82554_(player.m_20182_());
			long now = player.m_284548_().m_46467_();
			// A correction time of Long.MIN_VALUE marks a grab whose victim has not been placed
			// yet.
			boolean initial = grab != null
					&& grab.lastVictimCorrectionAt == Long.MIN_VALUE;
			boolean binding = initial
					|| correction > GrabAttachmentPolicy.playerDriftTolerance(
					holderVelocity.m_82553_());
			boolean rateReady = grab == null || initial
					|| now - grab.lastVictimCorrectionAt >= 10L;
			// On first attach within 0.05 of the anchor, no teleport is needed. Only the time is
			// stamped, which starts the 10-tick limit.
			if (initial && correction <= 0.05D) {
				grab.lastVictimCorrectionAt = now;
			} else if (binding && rateReady) {
				// The relative X/Y rotation flags with 0 offsets keep the player's own view angles
				// while the position snaps.
				player.f_8906_.m_9780_(anchor.f_82479_, anchor.f_82480_, anchor.f_82481_, 0F, 0F,
						EnumSet.of(RelativeMovement.X_ROT, RelativeMovement.Y_ROT));
				// Velocity is set again after the teleport so the victim keeps moving with the
				// holder.
				player.m_20256_(holderVelocity);
				if (grab != null) grab.lastVictimCorrectionAt = now;
				ChampionsGrabDebug.server("GRAB victim snap session=%s drift=%.3f first=%s holderSpeed=%.3f",
						grab == null ? null : grab.id, correction, initial,
						holderVelocity.m_82553_());
			}
		} else {
			// Non-player victims are placed exactly on the anchor every tick, with no drift
			// tolerance or rate limit.
			victim.m_6034_(anchor.f_82479_, anchor.f_82480_, anchor.f_82481_);
			victim.m_20256_(holderVelocity);
			victim.f_19812_ = true;
		}
	}

}

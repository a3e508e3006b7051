package com.dragonminez.champions.cosmos;

import com.dragonminez.Env;
import com.dragonminez.LogUtil;
import com.dragonminez.champions.api.cosmos.CosmosBodyRestoredEvent;
import com.dragonminez.champions.api.cosmos.CosmosBodyTravelEvent;
import com.dragonminez.champions.api.cosmos.CosmosDestructionAttemptEvent;
import com.dragonminez.champions.api.cosmos.CosmosDestructionContributionEvent;
import com.dragonminez.champions.cosmos.travessia.TravessiaService;
import com.dragonminez.champions.instance.ChampionsInstanceMembership;
import com.dragonminez.champions.instance.ChampionsInstanceService;
import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.fml.common.Mod;

/**
 * Server-side cosmos state: entering and leaving bodies, destruction sessions, restoring and
 * protection policies.
 */
@Mod.EventBusSubscriber(modid = "dragonminez")
public final class ChampionsCosmosService {
	/**
	 * Used for every power-over-requirement division; 64 digits rounded DOWN, so a quotient is
	 * truncated toward zero and never rounds up past a threshold.
	 */
	private static final MathContext MC = new MathContext(64, RoundingMode.DOWN);
	/**
	 * setProtection returns false while this is null.
	 */
	private static volatile MinecraftServer server;
	/**
	 * Keyed by the trimmed body id.
	 */
	private static final Map<String, CosmosDestructionPolicy> POLICY_OVERRIDES = new HashMap<>();
	/**
	 * Keyed by surface cell key; insertion order is kept.
	 */
	private static final Map<String, BuildJob> BUILD_JOBS = new LinkedHashMap<>();

	/**
	 * Per player, the absolute server tick the entry cooldown runs until.
	 */
	private static final Map<UUID, Long> ENTRY_COOLDOWNS = new HashMap<>();
	private static final Map<UUID, Vec3> PREVIOUS_SPACE_POSITIONS = new HashMap<>();
	private static final Map<UUID, Vec3> PREVIOUS_PLAYER_POSITIONS = new HashMap<>();

	// Pending surface entry per player; an expired attempt is cancelled on the next entry try.
	private static final Map<UUID, CosmosEntryAttempt> PENDING_ENTRIES = new HashMap<>();
	/**
	 * Body ids whose entry was blocked, per player.
	 */
	private static final Map<UUID, Set<String>> CANCELLED_ENTRIES = new HashMap<>();
	// Entry watch per player, dropped once the player has landed.
	private static final Map<UUID, CosmosSurfaceRecovery.Watch> ENTRY_WATCHES = new HashMap<>();
	/**
	 * Per-player count checked against maxContributionsPerTick.
	 */
	private static final Map<UUID, Integer> CONTRIBUTIONS_THIS_TICK = new HashMap<>();

	private static boolean enter(ServerPlayer player, String id, boolean sameFlight) {
		CosmosBodyDefinition body = definition(id);
		if (!validPlayerAndDefinition(player, body) || !body.landable() || !discovered(player, body.id())) {
			return false;
		}
		if (!definitionStateEnterable(body, player)) {
			return false;
		}
		if (!inSpace(player) || (!sameFlight && !withinEntryRadius(player, body))) {
			return false;
		}
		var pending = PENDING_ENTRIES.get(player.m_20148_());
		if (pending != null && pending.expired(player.f_8924_.m_129921_())) {
			cancelPendingEntry(player);
			player.m_5661_(Component.m_237115_("gui.dragonminez.radar.timeout"), true);
			return false;
		}

		TravessiaService.iniciarEntrada(player, body);
		ServerLevel destination = level(player.m_20194_(), body.dimension());
		if (destination == null) {
			return false;
		}

		Vec3 safe;
		if (body.surfaceMode() == CosmosSurfaceMode.CANONICAL_DIMENSION) {
			safe = new Vec3(body.surfaceX(), body.surfaceY(), body.surfaceZ());
		} else {
			// Instance cells can only be entered from inside an instance.
			if ((body.surfaceMode() == CosmosSurfaceMode.INSTANCE_CELL
					|| body.surfaceMode() == CosmosSurfaceMode.DEDICATED_INSTANCE_CELL)
					&& !ChampionsInstanceService.membership(player).isInstance()) {
				return false;
			}
			String surfaceKey = cellKey(body, player);
			ChampionsCosmosSavedData data = ChampionsCosmosSavedData.get(destination);
			ChampionsCosmosSavedData.BodyRecord record = data.body(bodyKey(body.id(), player, true));
			VisualIdentity visual = visualIdentity(body, surfaceKey, data, record);
			// A null cell means no terrain cell could be allocated, and the entry fails.
			var cell = data.allocateTerrainCell(
					surfaceKey,
					ChampionsCosmosConfig.get().surfaceCellSpacing,
					player.f_8924_.m_129921_(),
					body.kind(),
					visual.seed(),
					climateProfile(body, visual));
			if (cell == null) {
				return false;
			}
			// Upgrade the visual apron only while no build job owns the cell.
			if (!BUILD_JOBS.containsKey(surfaceKey)) {
				cell = data.upgradeVisualApron(surfaceKey);
			}
			if (!cell.ready()) {
				scheduleCell(destination, body, surfaceKey, cell, player.m_20148_());
			}
			// Refresh the surface generation after terrain or config changes.
			if (CosmosSurfaceGeneration.dirty()) {
				refreshSurfaceGeneration(player.f_8924_);
			}
			// Until the landing area is loaded, each try requests it and holds the entry, with the
			// longer wait when the cell is not ready.
			if (!nativeLandingLoaded(destination, cell)) {
				requestNativeLanding(destination, cell);
				if (entryStalled(player, body, surfaceKey, data, destination)) {
					return false;
				}
				// Read before awaitEntry and holdPendingEntry run, so the check sees the state
				// from before this attempt.
				boolean announce = !navigationEntryPending(player, body.id());
				// Cells that are not ready yet get the longer wait.
				awaitEntry(player, body, surfaceKey, cell.ready() ? 1200L : 12_000L);
				holdPendingEntry(player, body);
				if (announce) {
					player.m_5661_(Component.m_237115_("dragonminez.cosmos.surface_landing"), true);
				}
				return false;
			}
			if (!cell.ready() && !data.landingReady(surfaceKey)) {
				if (entryStalled(player, body, surfaceKey, data, destination)) {
					return false;
				}
				boolean announce = !navigationEntryPending(player, body.id());
				awaitEntry(player, body, surfaceKey, 12_000L);
				holdPendingEntry(player, body);
				if (announce) {
					player.m_5661_(Component.m_237115_("dragonminez.cosmos.surface_preparing"), true);
				}
				return false;
			}
			// Landing height above the level floor depends on the cell's terrain layout.
			safe = new Vec3(cell.x() + 0.5, destination.m_141937_()
					+ (cell.terrainVersion() == 0 ? 2.0D : cell.periodic() ? 48.0D : 22.0D),
					cell.z() + 0.5);
			// The exact landing point is tried first; wideLanding is the fallback search over the
			// cell.
			Vec3 nativeLanding = safeLanding(destination, player, safe);
			if (nativeLanding == null) {
				nativeLanding = wideLanding(destination, player, cell, data, surfaceKey);
			}
			// No landing on an unfinished cell: try a repair. When blocks were rebuilt, the cell
			// is read again from the saved data before rescheduling.
			if (nativeLanding == null && !cell.ready()) {
				int rebuilt = repairVoidLanding(destination, data, surfaceKey, false);
				if (rebuilt > 0) {
					var queued = data.cell(surfaceKey);
					scheduleCell(destination, body, surfaceKey, queued, player.m_20148_());
				}
				// A dormant cell with no job in flight has nothing left to build: keep its terrain
				// and block the entry.
				BuildJob inFlight = BUILD_JOBS.get(surfaceKey);
				if (rebuilt == 0
						&& CosmosSurfaceRecovery.dormant(data, surfaceKey)
						&& (inFlight == null || !inFlight.inFlight())) {
					LogUtil.warn(Env.SERVER,
							"Cosmos cell '{}' has no safe landing at {} {} (dormant cell, nothing to build); preserving existing terrain; {}",
							surfaceKey, cell.x(), cell.z(), CosmosSurfaceRecovery.describe(data, surfaceKey));
					cancelPendingEntry(player);
					CANCELLED_ENTRIES.computeIfAbsent(
							player.m_20148_(), ignored -> new HashSet<>()).add(body.id());
					player.m_5661_(Component.m_237115_("dragonminez.cosmos.entry_blocked"), true);
					return false;
				}
				// Still building: hold the entry until a safe landing exists.
				if (entryStalled(player, body, surfaceKey, data, destination)) {
					return false;
				}
				boolean announce = !navigationEntryPending(player, body.id());
				awaitEntry(player, body, surfaceKey, 12_000L);
				holdPendingEntry(player, body);
				if (announce) {
					player.m_5661_(Component.m_237115_("dragonminez.cosmos.surface_preparing"), true);
				}
				return false;
			}
			// A ready cell with no landing cannot improve by waiting, so the entry is cancelled
			// and the body id is recorded for this player.
			if (nativeLanding == null && cell.ready()) {
				LogUtil.warn(Env.SERVER,
						"Cosmos cell '{}' has no safe landing at {} {}; preserving existing terrain",
						surfaceKey, cell.x(), cell.z());
				cancelPendingEntry(player);
				CANCELLED_ENTRIES.computeIfAbsent(
						player.m_20148_(), ignored -> new HashSet<>()).add(body.id());
				player.m_5661_(Component.m_237115_("dragonminez.cosmos.entry_blocked"), true);
				return false;
			}
			safe = nativeLanding;
		}
		// Fixed canonical coordinates still go through safeLanding; a null result aborts the entry
		// below.
		if (body.surfaceMode() == CosmosSurfaceMode.CANONICAL_DIMENSION) {
			safe = safeLanding(destination, player, safe);
		}
		if (safe == null) {
			return false;
		}

		// While the Travessia transit still holds the entry, retry shortly.
		if (TravessiaService.seguraEntrada(player, body.id())) {
			// Retry after 100 ticks; nothing is teleported or saved yet.
			awaitEntry(player, body, cellKey(body, player), 100L);
			return false;
		}

		// Listeners can veto the entry before any return point is written; a veto drops the
		// pending entry.
		if (!postTravel(player, body.id(), CosmosBodyTravelEvent.Action.ENTER)) {
			PENDING_ENTRIES.remove(player.m_20148_());
			return false;
		}
		// Remember whether a return point already existed so a failed teleport can roll back.
		boolean hadReturn = cosmosRoot(player).m_128441_("Return");
		saveReturn(player);
		if (!teleportWithPod(player, destination, safe)) {
			// A return point is cleared only if none existed before this attempt.
			if (!hadReturn) {
				clearReturn(player);
			}
			PENDING_ENTRIES.remove(player.m_20148_());
			return false;
		}
		TravessiaService.viagemConcluida(player, body.id(), false);
		PENDING_ENTRIES.remove(player.m_20148_());
		ENTRY_WATCHES.remove(player.m_20148_());
		// Velocity and fall distance are reset so the arrival carries no momentum or fall damage.
		player.m_20256_(Vec3.f_82478_);
		player.f_19789_ = 0.0F;
		// The cooldown is stored as an absolute server tick, widened to long before the add.
		// Example: tick 1000 with 200 cooldown ticks stores 1200.
		ENTRY_COOLDOWNS.put(player.m_20148_(), (long) player.f_8924_.m_129921_()
				+ ChampionsCosmosConfig.get().entryCooldownTicks);
		setCurrentBody(player, body.id());
		syncSurfaceContext(player);
		return true;
	}
	/**
	 * Leave is vetoable by event. Without a stored return, the player goes to the configured space
	 * dimension.
	 */
	public static boolean leave(ServerPlayer player) {
		if (player == null || currentBody(player).isBlank()) {
			return false;
		}
		String bodyId = currentBody(player);
		if (!postTravel(player, bodyId, CosmosBodyTravelEvent.Action.LEAVE)) {
			return false;
		}
		CompoundReturn pending = readReturn(player);
		ServerLevel destinationLevel = pending == null
				? level(player.m_20194_(), ChampionsCosmosConfig.get().spaceDimension)
				: level(player.m_20194_(), pending.dimension());
		if (destinationLevel == null) {
			return false;
		}
		// Without a stored return point, fall back to a fixed anchor in the space dimension.
		Vec3 destination = pending == null ? new Vec3(0.5D, 128.0D, 0.5D) : pending.position();
		ServerLevel sourceLevel = player.m_284548_();
		Vec3 sourceBefore = player.m_20182_();
		player.m_8999_(destinationLevel, destination.f_82479_, destination.f_82480_, destination.f_82481_,
				pending == null ? player.m_146908_() : pending.yaw(),
				pending == null ? player.m_146909_() : pending.pitch());
		// If the player did not arrive, the return point and current body are left as they were,
		// so leave can be tried again.
		if (!arrived(player, sourceLevel, sourceBefore, destinationLevel, destination)) {
			return false;
		}
		PREVIOUS_SPACE_POSITIONS.remove(player.m_20148_());
		PREVIOUS_PLAYER_POSITIONS.remove(player.m_20148_());
		PENDING_ENTRIES.remove(player.m_20148_());
		clearReturn(player);
		setCurrentBody(player, "");
		syncSurfaceContext(player);
		return true;
	}
	public static UUID startDestruction(ServerPlayer player, String id, BigDecimal powerLevel) {
		return startDestructionInternal(player, id, powerLevel, true);
	}

	/**
	 * Starts a Hakai destruction: no atmosphere check and no power requirement.
	 */
	public static UUID startDestructionHakai(ServerPlayer player, String id) {
		// Power ONE passes the positive-power check; the requirement is skipped by the exempt
		// flag.
		return startDestructionInternal(player, id, BigDecimal.ONE, false, true);
	}

	private static UUID startDestructionInternal(ServerPlayer player,
	                                             String id,
	                                             BigDecimal powerLevel,
	                                             boolean requireAtmosphere) {
		return startDestructionInternal(player, id, powerLevel, requireAtmosphere, false);
	}

	private static UUID startDestructionInternal(ServerPlayer player,
	                                             String id,
	                                             BigDecimal powerLevel,
	                                             boolean requireAtmosphere,
	                                             boolean exemptRequirement) {
		// Returns the new session id, or null when any check refuses the attempt.
		CosmosBodyDefinition body = definition(id);
		if (player == null || body == null || !ChampionsCosmosConfig.get().enabled
				|| body.protectedByStory()
				|| effectivePolicy(body) == CosmosDestructionPolicy.INDESTRUCTIBLE) {
			return null;
		}
		if (!ChampionsCosmosConfig.get().allowGlobalDestruction && effectivePolicy(body) == CosmosDestructionPolicy.GLOBAL_PERSISTENT) {
			return null;
		}
		powerLevel = safeDecimal(powerLevel);
		if (powerLevel.signum() <= 0 || (requireAtmosphere && !withinAtmosphere(player, body))) {
			return null;
		}
		BigDecimal required = safeDecimal(body.destructionRequirement());
		if (!exemptRequirement && required.signum() > 0 && powerLevel.compareTo(required) < 0) {
			return null;
		}
		if (ChampionsCosmosDominion.protects(player, body)) {
			return null;
		}
		if (effectivePolicy(body) == CosmosDestructionPolicy.INSTANCE_TEMPORARY && !ChampionsInstanceService.membership(player).isInstance()) {
			return null;
		}
		String key = bodyKey(body.id(), player, true);
		ChampionsCosmosSavedData data = ChampionsCosmosSavedData.get(player.m_284548_());
		ChampionsCosmosSavedData.BodyRecord record = data.body(key);
		// A body key holds at most one destruction at a time.
		if (record != null && record.state().destructive()) {
			return null;
		}
		// Global cap across all records in this saved data.
		if (activeDestructions(data) >= ChampionsCosmosConfig.get().maxActiveDestructions) {
			return null;
		}
		// The session id exists before the event is posted, so listeners can see it.
		UUID session = UUID.randomUUID();
		CosmosDestructionAttemptEvent event = new CosmosDestructionAttemptEvent(player, body.id(), session, powerLevel);
		if (MinecraftForge.EVENT_BUS.post(event) || !event.allowed()) {
			return null;
		}
		var visual = visualIdentity(body, key, data, null);
		record = data.bodyOrCreate(key, UUID.randomUUID(), effectivePolicy(body), visual.seed(), visual.profile(), visual.version());
		if (record == null) {
			return null;
		}
		// Procedural definitions are kept in the saved data along with the record.
		if (body.id().startsWith("dragonminez:procedural/")) {
			data.retainDefinition(body);
		}
		// Opening instability is power over requirement, clamped to [0, 2]; exempt attempts and
		// bodies without a requirement start at one.
		BigDecimal initialInstability = exemptRequirement
				? BigDecimal.ONE
				: required.signum() > 0
				? powerLevel.divide(required, MC).max(BigDecimal.ZERO).min(BigDecimal.valueOf(2L))
				: BigDecimal.ONE;
		// Example: power 150 against requirement 100 opens at 1.5; power 500 against 100 is
		// clamped to 2.
		record.setInitiator(player.m_20148_());
		record.setSession(session);
		record.setInstability(initialInstability);
		transition(data, key, record, CosmosBodyState.DESTABILIZING, 0, body);
		logDebug("start body=%s key=%s session=%s power=%s", body.id(), key, session, powerLevel.toPlainString());
		return session;
	}

	public static boolean cancelDestruction(ServerPlayer player, String id, UUID session) {
		ChampionsCosmosSavedData.BodyRecord record = recordFor(id, player, true);
		// Only the holder of the current session can cancel, and only while the body is
		// destructive.
		if (record == null || session == null || !session.equals(record.session()) || !record.state().destructive()) {
			return false;
		}
		ChampionsCosmosSavedData data = data(player);
		CosmosBodyDefinition body = definition(id);
		transition(data, bodyKey(id, player, true), record, CosmosBodyState.STABILIZED, 0, body);
		record.clearSession();
		return true;
	}

	public static boolean contribute(ServerPlayer player,
	                                 String id,
	                                 UUID session,
	                                 BigDecimal power,
	                                 CosmosDestructionContributionEvent.Role requestedRole) {
		return contributeInternal(player, id, session, power, requestedRole, true);
	}

	private static boolean contributeInternal(ServerPlayer player,
	                                          String id,
	                                          UUID session,
	                                          BigDecimal power,
	                                          CosmosDestructionContributionEvent.Role requestedRole,
	                                          boolean requireAtmosphere) {
		CosmosBodyDefinition body = definition(id);
		ChampionsCosmosSavedData data = data(player);
		ChampionsCosmosSavedData.BodyRecord record = recordFor(id, player, true);
		if (player == null || body == null || data == null || record == null || session == null
				|| !session.equals(record.session()) || !record.state().destructive()
				|| (requireAtmosphere && !withinAtmosphere(player, body))
				|| ChampionsCosmosDominion.protects(player, body)) {
			return false;
		}
		ChampionsInstanceMembership membership = ChampionsInstanceService.membership(player);
		if (effectivePolicy(body) == CosmosDestructionPolicy.INSTANCE_TEMPORARY && !membership.isInstance()) {
			return false;
		}
		power = safeDecimal(power);
		if (power.signum() <= 0) {
			return false;
		}
		CosmosDestructionContributionEvent.Role role = requestedRole == null ? defaultRole(player, record) : requestedRole;
		CosmosDestructionContributionEvent event = new CosmosDestructionContributionEvent(player, body.id(), session, power, role);
		if (MinecraftForge.EVENT_BUS.post(event) || event.role() == CosmosDestructionContributionEvent.Role.IGNORE) {
			return false;
		}
		// The per-tick budget is charged only after the event was accepted and not turned into
		// IGNORE, so refused contributions cost nothing.
		int perTick = CONTRIBUTIONS_THIS_TICK.getOrDefault(player.m_20148_(), 0);
		if (perTick >= ChampionsCosmosConfig.get().maxContributionsPerTick) {
			return false;
		}
		CONTRIBUTIONS_THIS_TICK.put(player.m_20148_(), perTick + 1);
		// A requirement of zero or less counts as 1, so the raw power moves instability directly.
		// Example: power 250 against requirement 1000 moves it by 0.25, down for STABILIZE and up
		// for any other role.
		BigDecimal required = safeDecimal(body.destructionRequirement());
		if (required.signum() <= 0) {
			required = BigDecimal.ONE;
		}
		BigDecimal next = event.role() == CosmosDestructionContributionEvent.Role.STABILIZE
				? record.instability().subtract(power.divide(required, MC))
				: record.instability().add(power.divide(required, MC));
		record.setInstability(next);
		broadcastState(bodyKey(body.id(), player, true), record, body, false);
		// Reaching zero or below ends the attempt: the body is stabilized and the session cleared,
		// so later contributions with the same session fail the session check.
		if (next.signum() <= 0) {
			transition(data, bodyKey(body.id(), player, true), record, CosmosBodyState.STABILIZED, 0, body);
			record.clearSession();
		}
		return true;
	}

	public static boolean restore(ServerPlayer actor, String id) {
		CosmosBodyDefinition body = definition(id);
		// Needs permission level 2. Any state other than INTACT can be restored.
		if (actor == null || body == null || !actor.m_20310_(2)) {
			return false;
		}
		String key = bodyKey(body.id(), actor, true);
		ChampionsCosmosSavedData data = data(actor);
		ChampionsCosmosSavedData.BodyRecord record = data.body(key);
		if (record == null || record.state() == CosmosBodyState.INTACT) {
			return false;
		}
		record.session();
		CosmosBodyState old = record.state();
		// The record passes through RESTORING before INTACT, so both transitions run.
		transition(data, key, record, CosmosBodyState.RESTORING, 0, body);
		record.setInstability(BigDecimal.ZERO);
		record.clearSession();
		transition(data, key, record, CosmosBodyState.INTACT, 0, body);
		MinecraftForge.EVENT_BUS.post(new CosmosBodyRestoredEvent(actor, body.id()));
		logDebug("restore body=%s old=%s", id, old);
		return true;
	}

	/**
	 * Restores a destroyed body under its canonical key, using the overworld's saved data.
	 */
	public static boolean restoreHakai(MinecraftServer current,
	                                   ServerPlayer actor,
	                                   String id) {
		CosmosBodyDefinition body = definition(id);
		if (current == null || body == null) {
			return false;
		}
		// Always the overworld's saved data and the canonical key; instance @ records are not
		// touched. Only DESTROYED bodies qualify, and actor may be null.
		ChampionsCosmosSavedData data = ChampionsCosmosSavedData.get(current.m_129783_());
		String key = body.id();
		ChampionsCosmosSavedData.BodyRecord record = data.body(key);
		if (record == null || record.state() != CosmosBodyState.DESTROYED) {
			return false;
		}
		transition(data, key, record, CosmosBodyState.RESTORING, 0, body);
		record.setInstability(BigDecimal.ZERO);
		record.clearSession();
		transition(data, key, record, CosmosBodyState.INTACT, 0, body);
		MinecraftForge.EVENT_BUS.post(new CosmosBodyRestoredEvent(actor, body.id()));
		logDebug("restore hakai body=%s actor=%s", id, actor == null ? "-" : actor.m_36316_().getName());
		return true;
	}

	public static boolean setProtection(String id, CosmosDestructionPolicy policy) {
		if (server == null || id == null || policy == null) {
			return false;
		}
		String trimmed = id.trim();
		if (definition(trimmed) == null) {
			return false;
		}
		// Fixed bodies keep their registry policy; the request only succeeds when it asks for
		// INDESTRUCTIBLE.
		if (ChampionsCosmosRegistry.isFixed(trimmed)) {
			return policy == CosmosDestructionPolicy.INDESTRUCTIBLE;
		}
		ChampionsCosmosSavedData data = ChampionsCosmosSavedData.get(server.m_129783_());
		// Refuse while any record for this body is mid-destruction, whether the canonical key or a
		// key@suffix variant. The check runs before the override is stored, so a refusal changes
		// nothing.
		for (Map.Entry<String, ChampionsCosmosSavedData.BodyRecord> entry : data.bodySnapshot().entrySet()) {
			if ((entry.getKey().equals(trimmed) || entry.getKey().startsWith(trimmed + "@"))
					&& entry.getValue().state().destructive()) {
				return false;
			}
		}
		POLICY_OVERRIDES.put(trimmed, policy);
		// The new policy is written into every existing record for the body and its @ variants,
		// and the data is marked dirty.
		for (Map.Entry<String, ChampionsCosmosSavedData.BodyRecord> entry : data.bodySnapshot().entrySet()) {
			if (entry.getKey().equals(trimmed) || entry.getKey().startsWith(trimmed + "@")) {
				entry.getValue().setPolicy(policy);
				data.m_77762_();
			}
		}
		CosmosBodyDefinition body = definition(trimmed);
		// Only players in the space dimension or currently on this body get the refreshed
		// snapshot.
		for (ServerPlayer player : server.m_6846_().m_11314_()) {
			if (body != null && (player.m_9236_().m_46472_().m_135782_().toString().equals(ChampionsCosmosConfig.get().spaceDimension) || body.id().equals(currentBody(player)))) {
				sendIntactSnapshot(player, body);
			}
		}
		return true;
	}

	public static void reconcile(MinecraftServer current) {
		if (current == null) {
			return;
		}
		// Drop build jobs that belong to another server instance.
		BUILD_JOBS.entrySet().removeIf(entry -> entry.getValue().level().m_7654_() != current);
		ChampionsCosmosConfig.Values config = ChampionsCosmosConfig.get();
		ChampionsCosmosSavedData data = ChampionsCosmosSavedData.get(current.m_129783_());
		for (Map.Entry<String, ChampionsCosmosSavedData.BodyRecord> entry : data.bodySnapshot().entrySet()) {
			ChampionsCosmosSavedData.BodyRecord record = entry.getValue();
			CosmosBodyDefinition body = definitionFromKey(entry.getKey());
			if (body == null) {
				continue;
			}
			if (record.state() == CosmosBodyState.DESTABILIZING) {
				// On reconcile a running timer is capped by resumeAtMost at the phase length minus
				// the reaction grace, never below 0. Example: 600 destabilizing ticks with 200
				// grace caps it at 400.
				record.resumeAtMost(Math.max(0, body.destabilizingTicks() - config.reactionGraceTicks));
				data.m_77762_();
			} else if (record.state() == CosmosBodyState.CRITICAL) {
				record.resumeAtMost(Math.max(0, body.criticalTicks() - config.reactionGraceTicks));
				data.m_77762_();
			}
		}
	}

	/**
	 * Seed, profile and version fully determine the generated planet visual.
	 */
	private record VisualIdentity(long seed, String profile, int version) {
		private PlanetVisualDefinition resolve() {
			return PlanetVisualGenerator.generate(seed, profile, version);
		}
	}

	/**
	 * Where leave sends the player back: dimension id, position and facing.
	 */
	private record CompoundReturn(String dimension, Vec3 position, float yaw, float pitch) {}

}

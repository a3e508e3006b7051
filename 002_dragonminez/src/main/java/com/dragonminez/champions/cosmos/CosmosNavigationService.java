/*
 * Steers a player, or the entity they ride, across the space dimension toward a chosen cosmos body
 * one tick at a time, and keeps the client's radar and navigation state in sync. request checks
 * the player and the body, builds a Route and stores it in ROUTES under the player's UUID. The
 * player-tick handler then re-checks every condition, moves the mover a step, and hands off to
 * ChampionsCosmosService.enter once it is in reach of a landable body. finish ends a route: it
 * removes it, clears pod navigation and the mover's velocity, and sends a final packet carrying a
 * reason string. Login, logout, dimension, death, attack and server-stop handlers cancel routes or
 * clear the shared static maps.
 */
package com.dragonminez.champions.cosmos;

import com.dragonminez.champions.api.cosmos.CosmosBodyTravelEvent;
import com.dragonminez.champions.combat.ChampionsCombatCoordinator;
import com.dragonminez.champions.flight.FlightVisualSyncService;
import com.dragonminez.champions.instance.ChampionsInstanceMembership;
import com.dragonminez.champions.instance.ChampionsInstanceService;
import com.dragonminez.champions.network.CosmosBodyStateS2C;
import com.dragonminez.champions.network.CosmosNavigationS2C;
import com.dragonminez.champions.network.CosmosPlanetLevelsS2C;
import com.dragonminez.champions.network.CosmosRadarCatalogS2C;
import com.dragonminez.champions.planet.PlanetPower;
import com.dragonminez.champions.planet.PlanetPowerConfig;
import com.dragonminez.common.init.EntityAttributes;
import com.dragonminez.common.init.entities.SpacePodEntity;
import com.dragonminez.common.network.NetworkHandler;
import com.dragonminez.common.spacepod.SpacePodDestinationRegistry;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;
import com.dragonminez.common.stats.skills.Skill;
import com.dragonminez.server.util.GravityLogic;

import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.level.TicketType;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "dragonminez")
public final class CosmosNavigationService {
	/**
	 * Active routes keyed by player UUID. Having a key here is exactly what active() tests.
	 * Entries leave only through finish or the server-stop clear.
	 */
	private static final Map<UUID, Route> ROUTES = new HashMap<>();
	/**
	 * Tick of each player's last accepted navigation request. The -20 default means a first
	 * request at tick 0 passes, because -20 + 10 is not greater than 0.
	 */
	private static final Map<UUID, Long> REQUESTS = new HashMap<>();
	/**
	 * Tick of each player's last radar catalog. With the -10 default, the 5-tick throttle never
	 * blocks a first call.
	 */
	private static final Map<UUID, Long> RADAR_REQUESTS = new HashMap<>();
	/**
	 * Consecutive ticks a route may wait for unloaded chunks ahead before it ends as "blocked".
	 */
	private static final int STALL_LIMIT_TICKS = 100;

	private CosmosNavigationService() {
	}

	public static boolean active(ServerPlayer player) {
		return player != null && ROUTES.containsKey(player.m_20148_());
	}

	/**
	 * Returns the body id of the player's route, or an empty string when there is no player or no
	 * route.
	 */
	public static String target(ServerPlayer player) {
		Route route = player == null ? null : ROUTES.get(player.m_20148_());
		return route == null ? "" : route.body;
	}

	public static void radar(ServerPlayer player, int requestedPage) {
		long now = player.f_8924_.m_129921_();
		long last = RADAR_REQUESTS.getOrDefault(player.m_20148_(), -10L);
		// Throttle example: with last=100, a call at now=104 is ignored because 105 > 104, while a
		// call at now=105 goes through.
		if (last + 5L > now) {
			return;
		}
		RADAR_REQUESTS.put(player.m_20148_(), now);
		// When cosmos is disabled or the player is outside the configured space dimension, an
		// empty catalog is still sent. It names the configured dimension and reports page 0 of 1.
		if (!ChampionsCosmosConfig.get().enabled ||
				!player.m_9236_().m_46472_().m_135782_().toString().equals(ChampionsCosmosConfig.get().spaceDimension)) {
			NetworkHandler.sendToPlayer(new CosmosRadarCatalogS2C(
					ChampionsCosmosConfig.get().spaceDimension, 0, 1, List.of()), player);
			return;
		}
		// Bodies shown are those that are not asteroids, share the player's mining scope and are
		// discovered by the player. Instance-temporary bodies appear only to instance members, and
		// destroyed bodies are dropped. Sorting by id keeps page contents stable between calls.
		var visible = ChampionsCosmosService.definitions().stream()
				.filter(body -> body.kind() != CosmosBodyKind.ASTEROID)
				.filter(body -> ChampionsCosmosService.sameMiningScope(body, player))
				.filter(body -> ChampionsCosmosService.discovered(player, body.id()))
				.filter(body -> ChampionsCosmosService.effectivePolicyForMining(body) != CosmosDestructionPolicy.INSTANCE_TEMPORARY ||
						ChampionsInstanceService.membership(player).isInstance())
				.filter(body -> ChampionsCosmosService.state(body.id(), player) != CosmosBodyState.DESTROYED)
				.sorted(Comparator.comparing(CosmosBodyDefinition::id))
				.toList();
		int pageSize = 128;
		// Ceiling division: 300 bodies give (300+127)/128 = 3 pages, and 0 bodies give 0, which
		// Math.max raises to 1.
		int pageCount = Math.max(1, (visible.size() + pageSize - 1) / pageSize);
		// Clamps the requested page, so -1 becomes 0 and 7 with 3 pages becomes 2.
		int page = Math.max(0, Math.min(pageCount - 1, requestedPage));
		var selected = visible.stream().skip((long) page * pageSize).limit(pageSize).toList();
		var snapshots = selected.stream()
				.map(body -> ChampionsCosmosService.radarSnapshot(player, body))
				.toList();
		// Uses the translation key when one is set and flags it true; otherwise uses a name from
		// CosmosPlanetNames and flags it false.
		var labels = selected.stream()
				.map(body -> new CosmosRadarCatalogS2C.Label(
						body.translationKey().isBlank() ? CosmosPlanetNames.of(body) : body.translationKey(),
						!body.translationKey().isBlank()))
				.toList();
		NetworkHandler.sendToPlayer(new CosmosRadarCatalogS2C(
				player.m_9236_().m_46472_().m_135782_().toString(), page, pageCount, snapshots, labels), player);
		PlanetPowerConfig power = PlanetPower.config();
		// Planet levels are sent only when a planet power config exists and is enabled. They cover
		// only the landable shared-cell bodies on the current page.
		if (power != null && power.enabled) {
			var levels = selected.stream()
					.filter(body -> body.landable() && body.kind().landable() &&
							body.surfaceMode() == CosmosSurfaceMode.SHARED_CELL)
					.map(body -> new CosmosPlanetLevelsS2C.Entry(
							body.id(), PlanetPower.level(body.id())))
					.toList();
			NetworkHandler.sendToPlayer(new CosmosPlanetLevelsS2C(
					player.m_9236_().m_46472_().m_135782_().toString(), levels), player);
		}
	}

	/**
	 * Applies the same filters as the radar, plus the space pod destination registry. A null body
	 * state counts as enterable. request calls this once and the tick handler calls it every tick.
	 */
	public static boolean navigable(ServerPlayer player, CosmosBodyDefinition body) {
		if (player == null || body == null || body.kind() == CosmosBodyKind.ASTEROID ||
				!ChampionsCosmosService.sameMiningScope(body, player) ||
				!ChampionsCosmosService.discovered(player, body.id())) {
			return false;
		}
		if (ChampionsCosmosService.effectivePolicyForMining(body) == CosmosDestructionPolicy.INSTANCE_TEMPORARY &&
				!ChampionsInstanceService.membership(player).isInstance()) {
			return false;
		}
		if (!SpacePodDestinationRegistry.canNavigateToBody(player, body)) {
			return false;
		}
		CosmosBodyState state = ChampionsCosmosService.state(body.id(), player);
		return state == null || state.enterable();
	}

	/**
	 * Returns true only when a route is started. The rate-limit stamp is recorded before any
	 * validation, so rejected requests also use up the 10-tick window.
	 */
	public static boolean request(ServerPlayer player, String body, UUID generation) {
		if (player == null || !player.f_8924_.m_18695_()) {
			return false;
		}
		long now = player.f_8924_.m_129921_();
		long last = REQUESTS.getOrDefault(player.m_20148_(), -20L);
		if (last + 10L > now) {
			return false;
		}
		REQUESTS.put(player.m_20148_(), now);
		// Any existing route is cancelled before the new body is checked, so a failed request
		// leaves the player with no route at all.
		if (active(player)) {
			finish(player, "cancelled");
		}
		CosmosBodyDefinition definition = ChampionsCosmosService.definition(body);
		// The client-supplied generation must equal the body's current generation, so a request
		// built from stale data gets "unavailable".
		if (!eligible(player) || !navigable(player, definition) ||
				!ChampionsCosmosService.generation(body, player).equals(generation)) {
			send(player, null, false, "unavailable");
			return false;
		}
		// EVENT_BUS.post returns true when a listener cancels the event; the request is then
		// refused as "denied".
		if (MinecraftForge.EVENT_BUS.post(new CosmosBodyTravelEvent(
				player, body, CosmosBodyTravelEvent.Action.NAVIGATE))) {
			send(player, null, false, "denied");
			return false;
		}
		Entity mover = mover(player);
		// Takes the largest of the mover's width, the mover's height and the player's height, then
		// adds 2. A mover of width 1 and height 2 gives 4.
		double entityRadius = Math.max(mover.m_20205_(), Math.max(mover.m_20206_(), player.m_20206_())) + 2.0F;
		// Non-landable bodies use a stand-off distance: the larger of the atmosphere and entry
		// radii, plus padding, plus 32, plus the mover's width. For example, 200, 150, 8 and width
		// 1 give 241.
		double destinationRadius = definition.landable()
				? CosmosNavigationMath.arrivalRadius(definition.collisionRadius(), definition.entryRadius(),
						ChampionsCosmosConfig.get().entryDistancePadding, entityRadius)
				: Math.max(definition.atmosphereRadius(), definition.entryRadius()) +
						ChampionsCosmosConfig.get().entryDistancePadding + 32.0D + mover.m_20205_();
		// A NaN or infinite radius from bad body data refuses the route as "blocked" instead of
		// producing a non-finite destination.
		if (!Double.isFinite(destinationRadius)) {
			send(player, null, false, "blocked");
			return false;
		}
		Vec3 destination = CosmosNavigationMath.approach(mover.m_20182_(), new Vec3(definition.x(), definition.y(), definition.z()), destinationRadius);
		// Expiry is now plus the configured timeout. The membership and body centre captured here
		// let the tick handler end the route if the player's instance membership changes or the
		// body moves.
		Route route = new Route(body, generation, mover, destination,
				now + ChampionsCosmosConfig.get().navigationTimeoutTicks, ChampionsInstanceService.membership(player),
				new Vec3(definition.x(), definition.y(), definition.z()));
		ChampionsCosmosService.cancelPendingEntry(player);
		ROUTES.put(player.m_20148_(), route);
		if (mover instanceof SpacePodEntity pod) {
			pod.setNavigationActive(true);
		}
		send(player, route, true, "travelling");
		return true;
	}

	/**
	 * With an active route this finishes it as "cancelled". Otherwise it only drops any pending
	 * entry held by ChampionsCosmosService.
	 */
	public static void cancel(ServerPlayer player) {
		if (active(player)) {
			finish(player, "cancelled");
		} else {
			ChampionsCosmosService.cancelPendingEntry(player);
		}
	}

	/**
	 * Returns the vehicle being ridden, or the player when not riding.
	 */
	private static Entity mover(ServerPlayer player) {
		return player.m_20202_() == null ? player : player.m_20202_();
	}

	static boolean eligible(ServerPlayer player) {
		ChampionsCosmosConfig.Values config = ChampionsCosmosConfig.get();
		if (!config.enabled || !config.navigationEnabled || !player.m_6084_() || player.m_5833_() ||
				!player.m_9236_().m_46472_().m_135782_().toString().equals(config.spaceDimension) ||
				ChampionsCombatCoordinator.isBusy(player.m_20148_()) || player.f_20916_ > 0 ||
				player.m_6117_()) {
			return false;
		}
		// Riding counts only when the vehicle is a living SpacePodEntity driven by and owned by
		// this player. Riding anything else makes the player ineligible.
		boolean pod = player.m_20202_() instanceof SpacePodEntity ship &&
				ship.m_6084_() && ship.m_6688_() == player && ship.isOwnedBy(player);
		if (player.m_20159_() && !pod) {
			return false;
		}
		// With stats, the status must be alive, not stunned and not charging, with no CombatTimer
		// cooldown. Pod riders then pass. Flying players also need an active fly skill above level
		// 0, positive energy and flight not hard-stopped by gravity. Without the stats capability
		// the result is just whether the player rides a valid pod.
		return StatsProvider.get(StatsCapability.INSTANCE, player).map(iStats -> {
			StatsData stats = (StatsData) iStats;
			if (!stats.getStatus().isAlive() || stats.getStatus().isStunned() ||
					stats.getStatus().isActionCharging() || stats.getCooldowns().hasCooldown("CombatTimer")) {
				return false;
			}
			Skill fly = stats.getSkills().getSkill("fly");
			return pod || (fly != null && fly.isActive() && fly.getLevel() > 0 &&
					stats.getResources().getCurrentEnergy() > 0 && !GravityLogic.isFlightHardStopped(player));
		}).orElse(pod);
	}

	/**
	 * The configured maximum caps the base speed, so the effective step limit is four times
	 * navigationMaxSpeed.
	 */
	private static double speed(ServerPlayer player, Entity mover) {
		return baseSpeed(player, mover) * 4.0;
	}

	private static double baseSpeed(ServerPlayer player, Entity mover) {
		double configuredMaximum = ChampionsCosmosConfig.get().navigationMaxSpeed;
		if (mover instanceof SpacePodEntity pod) {
			return Math.min(configuredMaximum, pod.m_21133_(Attributes.f_22280_) * 0.45);
		}
		return StatsProvider.get(StatsCapability.INSTANCE, player).map(iStats -> {
			StatsData stats = (StatsData) iStats;
			double customFlySpeed = player.m_21204_().m_22171_(EntityAttributes.FLY_SPEED.get()) ? player.m_21133_(EntityAttributes.FLY_SPEED.get()) : 0.0;
			// Custom fly speed divided by 0.35 and clamped to [0.25, 4]; 0.7 gives 2. A missing or
			// non-positive attribute gives 1.
			double flySpeedFactor = customFlySpeed <= 0.0 ? 1.0 : Math.max(0.25, Math.min(4.0, customFlySpeed / 0.35));
			double gravity = GravityLogic.getFlyFactor(player);
			// Fly level 5, factor 1 and gravity factor 1 give 0.6 × 2 × 1 = 1.2 before the cap.
			// Gravity is clamped to [0, 1], so a factor of 0 or below gives speed 0, and a player
			// without stats also gets 0.
			return Math.min(configuredMaximum, 0.6 * (1.0 + 0.2 * stats.getSkills().getSkillLevel("fly")) * flySpeedFactor *
					Math.max(0, Math.min(1, gravity)));
		}).orElse(0.0);
	}

	@SubscribeEvent
	public static void tick(TickEvent.PlayerTickEvent event) {
		if (event.phase != TickEvent.Phase.END || !(event.player instanceof ServerPlayer player)) {
			return;
		}
		Route route = ROUTES.get(player.m_20148_());
		if (route == null) {
			return;
		}
		CosmosBodyDefinition body = ChampionsCosmosService.definition(route.body);
		// Every condition checked at request time is checked again each tick; any failure ends the
		// route as "unavailable".
		if (!eligible(player) || mover(player) != route.mover || !route.mover.m_6084_() ||
				!route.membership.equals(ChampionsInstanceService.membership(player)) ||
				!navigable(player, body) || !route.generation.equals(ChampionsCosmosService.generation(route.body, player))) {
			finish(player, "unavailable");
			return;
		}
		if (player.f_8924_.m_129921_() >= route.expires) {
			finish(player, "timeout");
			return;
		}
		Entity mover = route.mover;
		// Exact comparison against the body centre captured at request time; any movement of the
		// body interrupts the route.
		if (!route.bodyPosition.equals(new Vec3(body.x(), body.y(), body.z()))) {
			finish(player, "interrupted");
			return;
		}
		// In the entering phase the mover no longer moves. Squared distances are compared, and
		// drifting past entry radius plus padding interrupts the route. enter is retried on ticks
		// divisible by 20. Since enter may finish the route, "preparing" is sent only while the
		// route is still active.
		if (route.entering) {
			double padding = ChampionsCosmosConfig.get().entryDistancePadding;
			double tolerance = body.entryRadius() + padding;
			if (player.m_20191_().m_82399_().m_82557_(route.bodyPosition) > tolerance * tolerance) {
				finish(player, "interrupted");
				return;
			}
			if (player.f_8924_.m_129921_() % 20 == 0) {
				enter(player, route);
			}
			if (active(player)) {
				send(player, route, true, "preparing");
			}
			return;
		}
		// A squared distance over 9 means something other than this code moved the mover more than
		// 3 blocks since the last step.
		if (mover.m_20182_().m_82557_(route.last) > 9.0) {
			finish(player, "interrupted");
			return;
		}
		Vec3 delta = route.destination.m_82546_(mover.m_20182_());
		// Within 0.25 of the destination, landable bodies switch to entering and try entry at
		// once; other bodies finish as "arrived".
		if (delta.m_82553_() < 0.25) {
			if (body.landable()) {
				route.entering = true;
				enter(player, route);
			} else {
				finish(player, "arrived");
			}
			return;
		}
		double speed = speed(player, mover);
		Vec3 motion = CosmosNavigationMath.step(delta, route.velocity, speed, 0.22);
		// The current bounding box stretched by this tick's motion and inflated by 0.05 on every
		// side.
		AABB swept = mover.m_20191_().m_82369_(motion).m_82400_(0.05);
		// Negligible motion, or loaded chunks across the whole swept box, resets the stall
		// counter. Otherwise the route waits, and gives up after more than STALL_LIMIT_TICKS
		// consecutive waits.
		if (motion.m_82556_() < 1.0e-8 || player.m_284548_().m_151572_(
				Mth.m_14107_(swept.f_82288_), Mth.m_14107_(swept.f_82290_), Mth.m_14107_(swept.f_82291_), Mth.m_14107_(swept.f_82293_))) {
			route.stalledTicks = 0;
		} else if (++route.stalledTicks > STALL_LIMIT_TICKS) {
			finish(player, "blocked");
			return;
		} else {
			// Chunks ahead are not loaded yet: hold position and ask for them to be loaded.
			ChunkPos requiredChunk = new ChunkPos(BlockPos.m_274446_(swept.m_82399_()));
			// Adds a ticket of level 1 for the chunk under the swept box's centre. The velocity
			// and last position are reset so that the 3-block check and the next step start from
			// rest.
			player.m_284548_().m_7726_().m_8387_(TicketType.f_9449_, requiredChunk, 1, requiredChunk);
			route.velocity = Vec3.f_82478_;
			route.last = mover.m_20182_();
			mover.m_20256_(Vec3.f_82478_);
			send(player, route, true, "travelling");
			return;
		}
		// Ends as "blocked" when there is no motion (for example speed 0), the swept box crosses
		// the world border, the level reports a collision for it, or asteroid resolution would
		// change the motion by more than 1e-8 squared.
		if (motion.m_82556_() < 1.0e-8 || !player.m_9236_().m_6857_().m_61935_(swept) || !player.m_9236_().m_45756_(mover, swept) ||
				ChampionsCosmosService.resolveSolidAsteroidMovement(mover, mover.m_20182_(), motion).m_82557_(motion) > 1.0e-8) {
			finish(player, "blocked");
			return;
		}
		Vec3 before = mover.m_20182_();
		mover.m_6478_(MoverType.SELF, motion);
		// Stores the displacement actually achieved, not the requested motion, so the next step
		// builds on real movement.
		route.velocity = mover.m_20182_().m_82546_(before);
		route.last = mover.m_20182_();
		// Zeroes the mover's own velocity, so only this stepping moves it.
		mover.m_20256_(Vec3.f_82478_);
		if (mover instanceof SpacePodEntity pod) {
			pod.m_7332_(player);
		}
		// Notifies the chunk source about the player only when the server's player list maps this
		// UUID to this same player object.
		if (player.f_8924_.m_6846_().m_11259_(player.m_20148_()) == player) {
			player.m_284548_().m_7726_().m_8385_(player);
		}
		if (player.f_8906_ != null) {
			player.f_8906_.m_9953_();
		}
		send(player, route, true, "travelling");
	}

	/**
	 * transferring stays true during the entry attempt, so a dimension change it triggers is
	 * treated as arrival; finally clears it even if entry throws. Success finishes as "arrived".
	 * Failure with no pending entry finishes as "denied", and a pending entry keeps the route for
	 * the next retry.
	 */
	private static void enter(ServerPlayer player, Route route) {
		route.transferring = true;
		try {
			if (ChampionsCosmosService.enter(player, route.body)) {
				finish(player, "arrived");
			} else if (!ChampionsCosmosService.navigationEntryPending(player, route.body)) {
				finish(player, "denied");
			}
		} finally {
			route.transferring = false;
		}
	}

	/**
	 * Safe to call repeatedly, since a missing route returns early. Any outcome other than
	 * "arrived" also cancels the cosmos service's navigation entry for the body.
	 */
	private static void finish(ServerPlayer player, String reason) {
		Route route = ROUTES.remove(player.m_20148_());
		if (route == null) {
			return;
		}
		if (!"arrived".equals(reason)) {
			ChampionsCosmosService.cancelNavigationEntry(player, route.body);
		}
		if (route.mover instanceof SpacePodEntity pod) {
			pod.setNavigationActive(false);
		}
		route.mover.m_20256_(Vec3.f_82478_);
		send(player, route, false, reason);
	}

	/**
	 * Without a route this reports the current mover. Velocity is zero whenever the state is
	 * inactive. Flight visuals are synced only when the player moves itself. An entity id of -1
	 * marks the player as the mover, and the distance is 0 without a route.
	 */
	private static void send(ServerPlayer player, Route route, boolean active, String reason) {
		Entity mover = route == null ? mover(player) : route.mover;
		Vec3 velocity = route == null || !active ? Vec3.f_82478_ : route.velocity;
		if (mover == player) {
			FlightVisualSyncService.navigation(player, velocity, active);
		}
		NetworkHandler.sendToPlayer(new CosmosNavigationS2C(active, reason,
				player.m_9236_().m_46472_().m_135782_().toString(), route == null ? "" : route.body,
				mover == player ? -1 : mover.m_19879_(), mover.m_20185_(), mover.m_20186_(), mover.m_20189_(),
				velocity.f_82479_, velocity.f_82480_, velocity.f_82481_, route == null ? 0.0D : mover.m_20182_().m_82554_(route.destination)), player);
	}

	/**
	 * Ends any route, then drops both throttle stamps so nothing carries over to a later login.
	 */
	@SubscribeEvent
	public static void logout(PlayerEvent.PlayerLoggedOutEvent event) {
		if (event.getEntity() instanceof ServerPlayer player) {
			cancel(player);
			REQUESTS.remove(player.m_20148_());
			RADAR_REQUESTS.remove(player.m_20148_());
		}
	}

	/**
	 * Sends the first radar page at login.
	 */
	@SubscribeEvent
	public static void login(PlayerEvent.PlayerLoggedInEvent event) {
		if (event.getEntity() instanceof ServerPlayer player) {
			radar(player, 0);
		}
	}

	@SubscribeEvent
	public static void dimension(PlayerEvent.PlayerChangedDimensionEvent event) {
		if (event.getEntity() instanceof ServerPlayer player) {
			Route route = ROUTES.get(player.m_20148_());
			CosmosBodyDefinition body = route == null ? null : ChampionsCosmosService.definition(route.body);
			// A route counts as arrived when the change came from this route's transfer or an
			// internal teleport and the new dimension is the body's dimension. Otherwise the route
			// is cancelled. Without a route, cancel is called when the teleport was not internal.
			if (route != null && (route.transferring || ChampionsCosmosService.internalTeleport(player)) && body != null &&
					body.dimension().equals(event.getTo().m_135782_().toString())) {
				finish(player, "arrived");
			} else if (route != null || !ChampionsCosmosService.internalTeleport(player)) {
				cancel(player);
			}
			// Removing the radar stamp ensures the refresh below is not throttled by a recent
			// catalog.
			RADAR_REQUESTS.remove(player.m_20148_());
			radar(player, 0);
		}
	}

	@SubscribeEvent
	public static void death(LivingDeathEvent event) {
		if (event.getEntity() instanceof ServerPlayer player) {
			cancel(player);
		}
	}

	/**
	 * Both the attacked player and a player who is the attack source lose their routes.
	 */
	@SubscribeEvent
	public static void attack(LivingAttackEvent event) {
		if (event.getEntity() instanceof ServerPlayer player) {
			cancel(player);
		}
		if (event.getSource().m_7639_() instanceof ServerPlayer player) {
			cancel(player);
		}
	}

	@SubscribeEvent
	public static void stop(ServerStoppingEvent event) {
		// Each online player is cancelled first so a final packet goes out, then every map is
		// cleared.
		for (ServerPlayer player : event.getServer().m_6846_().m_11314_()) {
			cancel(player);
		}
		ROUTES.clear();
		REQUESTS.clear();
		RADAR_REQUESTS.clear();
	}

	/**
	 * Mutable per-player route state. The final fields are fixed when request builds the route,
	 * and the rest change tick by tick.
	 */
	private static final class Route {
		final String body;
		final UUID generation;
		final Entity mover;
		final Vec3 destination;
		final long expires;
		final ChampionsInstanceMembership membership;
		final Vec3 bodyPosition;
		/**
		 * Set once the mover reaches the destination of a landable body; after that the route only
		 * retries entry.
		 */
		boolean entering;
		boolean transferring;
		Vec3 velocity = Vec3.f_82478_;
		/**
		 * Mover position after the last step, starting at its position when the route is made; the
		 * 3-block interruption check compares against it.
		 */
		Vec3 last;
		/**
		 * Consecutive ticks spent waiting for chunks; reset whenever a step can go ahead.
		 */
		int stalledTicks;

		Route(String body, UUID generation, Entity mover, Vec3 destination, long expires,
				ChampionsInstanceMembership membership, Vec3 bodyPosition) {
			this.body = body;
			this.generation = generation;
			this.mover = mover;
			this.destination = destination;
			this.expires = expires;
			this.last = mover.m_20182_();
			this.membership = membership;
			this.bodyPosition = bodyPosition;
		}
	}
}

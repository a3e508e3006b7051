package com.dragonminez.champions.cosmos;

import com.dragonminez.Env;
import com.dragonminez.LogUtil;
import com.dragonminez.champions.api.cosmos.ChampionsCosmosApi;
import com.dragonminez.champions.api.cosmos.CosmosBodyDestroyedEvent;
import com.dragonminez.champions.api.cosmos.CosmosDestructionContributionEvent;
import com.dragonminez.champions.api.cosmos.CosmosDestructionPhaseEvent;
import com.dragonminez.champions.instance.ChampionsInstanceMembership;
import com.dragonminez.champions.instance.ChampionsInstanceService;
import com.dragonminez.common.init.entities.SpacePodEntity;
import com.google.gson.JsonObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "dragonminez")
public final class ChampionsCosmosService {
	private static volatile MinecraftServer server;
	private static final Map<String, CosmosBodyDefinition> TEMPORARY_DEFINITIONS = new HashMap<>();
	private static final Map<UUID, SafeSurfacePosition> LAST_SAFE_SURFACE_POSITIONS = new HashMap<>();
	private static final Map<UUID, Shockwave> SHOCKWAVES = new LinkedHashMap<>();
	private static final Map<UUID, Long> ENTRY_COOLDOWNS = new HashMap<>();
	private static final Map<UUID, SurfaceExitIntent> SURFACE_EXIT_INTENTS = new HashMap<>();
	private static final Map<UUID, Vec3> PREVIOUS_SPACE_POSITIONS = new HashMap<>();
	private static final Map<UUID, Vec3> PREVIOUS_PLAYER_POSITIONS = new HashMap<>();
	private static final Map<UUID, CosmosEntryAttempt> PENDING_ENTRIES = new HashMap<>();
	private static final Map<UUID, Integer> SOLAR_EXPOSURE_TICKS = new HashMap<>();

	/** Procedural bodies already delivered to each player while in space. */
	private static final Map<UUID, Set<String>> PROCEDURAL_DELIVERED = new HashMap<>();
	private static final class Shockwave {
		private final UUID session;
		private final String scopeKey;
		private final String bodyId;
		private final Vec3 center;
		private final double inner;
		private final double outer;
		private final long createdTick;
		private final long duration;
		private final Map<UUID, Long> hitAt = new HashMap<>();

		private Shockwave(UUID session, String scopeKey, String bodyId, Vec3 center, double inner,
						  long createdTick, long duration) {
			this.session = session;
			// A null scope falls back to the bare body id, which has no '@', so the wave then
			// reaches only entities outside any instance.
			this.scopeKey = scopeKey == null ? bodyId : scopeKey;
			this.bodyId = bodyId;
			this.center = center;
			this.inner = inner;
			// The outer radius is at least one block past the inner one; with the inner radius of
			// at least 1 used at commitDestroyed, this is always inner × 3, e.g. 10 gives 30.
			this.outer = Math.max(inner + 1.0D, inner * 3.0D);
			this.createdTick = createdTick;
			// Duration is at least 1 so the progress division in tickShockwaves never divides by
			// zero.
			this.duration = Math.max(1L, duration);
		}

		private double outer() {
			return outer;
		}
	}

	@SubscribeEvent
	public static void onPlayerChangedDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
		if (!(event.getEntity() instanceof ServerPlayer player)) {
			return;
		}
		PENDING_ENTRIES.remove(player.m_20148_());
		PREVIOUS_SPACE_POSITIONS.remove(player.m_20148_());
		SOLAR_EXPOSURE_TICKS.remove(player.m_20148_());
		PREVIOUS_PLAYER_POSITIONS.remove(player.m_20148_());
		LAST_SAFE_SURFACE_POSITIONS.remove(player.m_20148_());
		SURFACE_EXIT_INTENTS.remove(player.m_20148_());
		// Max keeps a longer cooldown already pending from being shortened.
		ENTRY_COOLDOWNS.merge(player.m_20148_(),
			(long) player.f_8924_.m_129921_() + ChampionsCosmosConfig.get().entryCooldownTicks, Math::max);
		// The surface context is reconciled before the current body is read below.
		reconcileSurfaceContext(player);
		String configuredSpace = ChampionsCosmosConfig.get().spaceDimension;
		String configuredSurface = ChampionsCosmosConfig.get().surfaceDimension;
		String dimension = player.m_9236_().m_46472_().m_135782_().toString();
		CosmosBodyDefinition body = definition(currentBody(player));
		boolean currentSurface = occupiesSurface(player, body);
		// The return point and current body are cleared only when the new dimension is neither
		// space, the surface, nor the current body's own surface.
		if (!dimension.equals(configuredSpace) && !dimension.equals(configuredSurface) && !currentSurface) {
			clearReturn(player);
			setCurrentBody(player, "");
		}
		// Leaving space resets which procedural bodies count as delivered.
		if (!dimension.equals(configuredSpace))
			PROCEDURAL_DELIVERED.remove(player.m_20148_());
		syncForPlayer(player);
	}
	private static void commitDestroyed(MinecraftServer server, ServerLevel level, String key,
										ChampionsCosmosSavedData.BodyRecord record,
										CosmosBodyDefinition definition) {
		// The session is read before clearSession so the event, API call and shockwave can still
		// carry it.
		UUID session = record.session();
		record.transition(CosmosBodyState.DESTROYED, 0);
		record.clearSession();
		level.m_8895_();
		ChampionsCosmosSavedData.get(level).m_77762_();
		ServerPlayer initiator = record.initiator() == null ? null
			: server.m_6846_().m_11259_(record.initiator());
		MinecraftForge.EVENT_BUS.post(new CosmosBodyDestroyedEvent(initiator, definition.id(), session));
		// The API and dominion hooks run only when the key is the bare body id, with no instance
		// suffix.
		if (key.equals(definition.id())) {
			ChampionsCosmosApi.notifyDestroyed(record.initiator(), definition.id(), session);
			ChampionsCosmosDominion.onDestroyed(server, record.initiator(), definition);
		}
		broadcastState(key, record, definition, true);
		// The wave lasts half the detonation time clamped to 20..60 ticks; 200 gives 60, 30 gives
		// 20.
		SHOCKWAVES.put(session, new Shockwave(session, key, definition.id(), new Vec3(definition.x(),
			definition.y(), definition.z()), Math.max(1.0D, definition.collisionRadius()),
			server.m_129921_(),
			Math.max(20, Math.min(60, definition.detonationTicks() / 2))));
		createPersistentDebris(server, level, key, record, definition, session);
		for (ServerPlayer player : server.m_6846_().m_11314_()) {
			if (!definition.id().equals(currentBody(player)) || !sameInstanceKey(key, player)) {
				continue;
			}
			boolean surfaceResident = !inSpace(player)
				&& player.m_9236_().m_46472_().m_135782_().toString().equals(definition.dimension());
			if (surfaceResident) {
				// Creative and spectator players are moved to orbit instead of being killed.
				if (player.m_7500_() || player.m_5833_()) {
					evacuateDestroyedResident(player, definition);
					continue;
				}
				// Float.MAX_VALUE is passed as the amount so no amount of health outlasts it.
				player.m_6469_(player.m_269291_().m_269341_(), Float.MAX_VALUE);
				clearReturn(player);
				setCurrentBody(player, "");
			}
		}
	}
	private static void evacuateDestroyedResident(ServerPlayer player, CosmosBodyDefinition definition) {
		Vec3 orbit = orbitPosition(definition);
		ServerLevel space = level(player.m_20194_(), ChampionsCosmosConfig.get().spaceDimension);
		// Without the space level the player stays put and keeps the current body.
		if (space == null) {
			return;
		}
		player.m_8999_(space, orbit.f_82479_, orbit.f_82480_, orbit.f_82481_,
			player.m_146908_(), player.m_146909_());
		setCurrentBody(player, definition.id());
		// Drop the previous position so the teleport is not read as movement.
		PREVIOUS_PLAYER_POSITIONS.remove(player.m_20148_());
		syncForPlayer(player);
	}

	/** Creates procedural debris once for a destroyed parent body. */
	private static void createPersistentDebris(MinecraftServer current, ServerLevel level, String parentKey,
											   ChampionsCosmosSavedData.BodyRecord parentRecord,
											   CosmosBodyDefinition parent, UUID session) {
		// Asteroids never spawn debris, and every debris body is an asteroid, so debris cannot
		// cascade.
		if (current == null || level == null || parentRecord == null || parent == null
			|| parent.kind() == CosmosBodyKind.ASTEROID || parentRecord.debrisResolved()) {
			return;
		}
		ChampionsCosmosConfig.Values config = ChampionsCosmosConfig.get();
		// Debris is marked resolved before any of the early returns below, so a parent gets only
		// one attempt even if it yields no debris.
		if (!parentRecord.markDebrisResolved())
			return;
		ChampionsCosmosSavedData saved = ChampionsCosmosSavedData.get(current.m_129783_());
		saved.m_77762_();
		// Requested count is held to 0..32 and the per-scope cap to 0..128; either at 0 disables
		// debris.
		int requested = Math.max(0, Math.min(32, config.explosionMinerableDebris));
		int cap = Math.max(0, Math.min(128, config.maxMinerableDebrisPerScope));
		if (requested == 0 || cap == 0)
			return;
		String scope = instanceScope(parentKey);
		int existing = activeDebrisCount(saved, scope);
		if (existing >= cap)
			return;
		// Only the room left under the cap is filled; requested 8, cap 20 and 15 existing gives 5.
		int remaining = Math.min(requested, cap - existing);
		// The seed comes from the session, or from the record's generation when there is none, so
		// the same destruction places the same debris.
		long baseSeed = mix64((session == null ? parentRecord.generation().getMostSignificantBits() : session.getMostSignificantBits())
			^ (session == null ? parentRecord.generation().getLeastSignificantBits() : session.getLeastSignificantBits())
			^ parent.id().hashCode());
		CosmosDestructionPolicy policy = effectivePolicy(parent);
		if (policy == CosmosDestructionPolicy.INDESTRUCTIBLE)
			return;
		for (int index = 0; index < remaining; index++) {
			// Try a few seeded positions around the parent until one is clear of other bodies.
			Vec3 position = null;
			long seed = mix64(baseSeed + -7046029254386353131L * (index + 1L));
			for (int attempt = 0; attempt < 12 && position == null; attempt++) {
				long value = mix64(seed + attempt * -3335678366873096957L);
				double azimuth = unsignedUnit(value) * Math.PI * 2.0D;
				// Taking asin of a uniform value in -1..1 spreads directions evenly over the
				// sphere; the y offset is then flattened to 72 percent.
				double elevation = Math.asin(sampleUnit(value, -3335678366873096957L) * 2.0D - 1.0D);
				// Debris sits 1.15 to 1.60 parent radii out but never closer than 12 blocks past
				// the surface; radius 100 gives 115..160, radius 20 always gives 32.
				double radial = Math.max(parent.collisionRadius() + 12.0D,
						parent.collisionRadius() * (1.15D + 0.45D * sampleUnit(value, -7723592293110705685L)));
				Vec3 candidate = new Vec3(parent.x() + Math.cos(elevation) * Math.cos(azimuth) * radial,
					parent.y() + Math.sin(elevation) * radial * 0.72D,
					parent.z() + Math.cos(elevation) * Math.sin(azimuth) * radial);
				if (validDebrisPosition(saved, parent, candidate, scope))
					position = candidate;
			}
			// After 12 blocked tries this index is skipped, so fewer debris than requested may
			// appear.
			if (position == null)
				continue;
			String token = Long.toUnsignedString(mix64(baseSeed ^ index * 7146057691288625177L), 36);
			String id = "dragonminez:debris/" + token + "/" + index;
			// Ids over 128 characters or already defined are skipped rather than overwritten.
			if (id.length() > 128 || definition(id) != null)
				continue;
			try {
				JsonObject json = new JsonObject();
				json.addProperty("id", id);
				json.addProperty("name", parent.name() + " debris " + (index + 1));
				json.addProperty("kind", CosmosBodyKind.ASTEROID.name());
				json.addProperty("system", parent.system());
				json.addProperty("parent_id", parent.id());
				json.addProperty("landable", false);
				json.addProperty("x", position.f_82479_);
				json.addProperty("y", position.f_82480_);
				json.addProperty("z", position.f_82481_);
				json.addProperty("visual_radius", 3.0D + 2.0D * sampleUnit(seed, 7146057691288625177L));
				json.addProperty("collision_radius", 3.0D);
				json.addProperty("atmosphere_radius", 3.0D);
				json.addProperty("entry_radius", 3.0D);
				json.addProperty("gravity", 0.0D);
				json.addProperty("dimension", ChampionsCosmosConfig.get().spaceDimension);
				json.addProperty("surface_mode", CosmosSurfaceMode.CANONICAL_DIMENSION.name());
				json.addProperty("destruction_policy", policy.name());
				json.addProperty("destruction_requirement", "0");
				json.addProperty("celestial_multiplier", "1");
				json.addProperty("detonation_ticks", 20);
				json.addProperty("destabilizing_ticks", 20);
				json.addProperty("critical_ticks", 20);
				json.addProperty("discovered_by_default", true);
				json.addProperty("protected_by_story", false);
				json.addProperty("visual_profile", PlanetVisualArchetype.ROCKY.name());
				json.addProperty("resource_profile", "dragonminez:asteroid");
				json.addProperty("richness", parent.richnessDefault());
				json.addProperty("visual_seed", seed);
				json.addProperty("visual_generation_version", 1);
				if (!scope.isBlank())
					json.addProperty("scope_key", scope);
				CosmosBodyDefinition debris = CosmosBodyDefinition.fromJson(ResourceLocation.parse(id), json);
				// Instance-temporary debris lives only in the in-memory map; other policies keep
				// it in the saved data.
				if (policy == CosmosDestructionPolicy.INSTANCE_TEMPORARY) {
					TEMPORARY_DEFINITIONS.put(id, debris);
					invalidateCanonicalSurfaces();
				} else {
					saved.retainDefinition(debris);
				}
				// Temporary debris records are keyed with the instance suffix so each instance
				// gets its own record.
				String bodyKey = policy == CosmosDestructionPolicy.INSTANCE_TEMPORARY ? id + scopeSuffix(scope) : id;
				ChampionsCosmosSavedData.BodyRecord record = saved.bodyOrCreate(bodyKey,
					stableGeneration(bodyKey), policy, seed, debris.visualProfile(), 1);
				CosmosAsteroidMiningProfile mining = ChampionsCosmosMiningRegistry.get(debris.resourceProfile());
				if (record != null && record.initializeMining(mining))
					saved.m_77762_();
				// Send the new debris right away to players already in space.
				for (ServerPlayer viewer : current.m_6846_().m_11314_()) {
					if (viewer.m_9236_().m_46472_().m_135782_().toString().equals(config.spaceDimension)
						&& sameDefinitionScope(debris, viewer)) {
						sendIntactSnapshot(viewer, debris);
					}
				}
			} catch (RuntimeException exception) {
				LogUtil.warn(Env.SERVER, "Skipping invalid generated cosmos debris {}: {}", id, exception.getMessage());
			}
		}
	}
	private static String scopeSuffix(String scope) {
		// A non-blank scope must contain '@', as instanceScope always produces.
		return scope == null || scope.isBlank() ? "" : scope.substring(scope.indexOf('@'));
	}

	private static String instanceScope(String key) {
		if (key == null) {
			return "";
		}
		int separator = key.indexOf('@');
		// "earth@abc" gives "@abc"; a key with no '@' or ending in '@' gives "".
		return separator < 0 || separator + 1 >= key.length() ? "" : "@" + key.substring(separator + 1);
	}

	private static boolean sameDebrisScope(String left, String right) {
		String a = instanceScope(left);
		String b = instanceScope(right);
		return a.equals(b);
	}

	private static int activeDebrisCount(ChampionsCosmosSavedData saved, String scope) {
		if (saved == null) {
			return 0;
		}
		int count = 0;
		for (CosmosBodyDefinition value : definitions()) {
			if (value == null || value.kind() != CosmosBodyKind.ASTEROID
				|| !value.id().startsWith("dragonminez:debris/") || !sameDebrisScope(value.scopeKey(), scope)) {
				continue;
			}
			String key = value.id() + scopeSuffix(scope);
			ChampionsCosmosSavedData.BodyRecord record = saved.body(key);
			// Debris with no record yet still counts toward the cap.
			if (record == null || !record.miningBroken()) {
				count++;
			}
		}
		return count;
	}

	/** Checks that a debris position is finite and clear of other bodies in the same scope. */
	private static boolean validDebrisPosition(ChampionsCosmosSavedData saved, CosmosBodyDefinition parent,
											   Vec3 candidate, String scope) {
		if (candidate == null || !Double.isFinite(candidate.m_7096_()) || !Double.isFinite(candidate.m_7098_())
			|| !Double.isFinite(candidate.m_7094_())) {
			return false;
		}
		for (CosmosBodyDefinition other : definitions()) {
			if (other == null || other.id().equals(parent.id()) || other.collisionRadius() <= 0.0D
				|| !sameDebrisScope(other.scopeKey(), scope)) {
				continue;
			}
			// A candidate must stay 9 blocks past another body's collision radius, e.g. 59 for
			// radius 50; distances are compared squared.
			double clearance = other.collisionRadius() + 3.0D + 6.0D;
			if (candidate.m_82557_(new Vec3(other.x(), other.y(), other.z())) < clearance * clearance) {
				return false;
			}
			// Landable bodies also keep debris outside their entry radius.
			if (other.landable() && candidate.m_82557_(new Vec3(other.x(), other.y(), other.z()))
				< other.entryRadius() * other.entryRadius()) {
				return false;
			}
		}
		return true;
	}

	private static void tickShockwaves(MinecraftServer current) {
		if (current == null || SHOCKWAVES.isEmpty()) {
			return;
		}
		ServerLevel space = level(current, ChampionsCosmosConfig.get().spaceDimension);
		if (space == null) {
			// Without the space level no wave can be applied, so all pending waves are discarded.
			SHOCKWAVES.clear();
			return;
		}
		long tick = current.m_129921_();
		Iterator<Map.Entry<UUID, Shockwave>> iterator = SHOCKWAVES.entrySet().iterator();
		while (iterator.hasNext()) {
			Shockwave wave = iterator.next().getValue();
			long age = tick - wave.createdTick;
			// A wave is dropped only once age exceeds duration, so it lives for ages 0 through
			// duration inclusive.
			if (age > wave.duration) {
				iterator.remove();
				continue;
			}
			// Progress runs 0 to 1 over the wave's life; with inner 10, outer 30, duration 40 and
			// age 20, the front is at 20.
			double progress = Math.max(0.0D, Math.min(1.0D, age / (double) wave.duration));
			double front = wave.inner + (wave.outer() - wave.inner) * progress;
			// The search box reaches 8 blocks past the front, so only pods near it are tested;
			// players are checked against every online player instead.
			AABB area = new AABB(wave.center, wave.center).m_82400_(front + 8.0D);
			for (ServerPlayer player : current.m_6846_().m_11314_()) {
				if (player.m_9236_() == space && player.m_6084_() && sameShockwaveScope(wave.scopeKey, player)) {
					applyShockwaveHit(wave, player, tick, front);
				}
			}
			for (SpacePodEntity pod : space.m_6443_(SpacePodEntity.class, area,
				entity -> entity.m_6084_() && sameShockwaveScope(wave.scopeKey, entity))) {
				applyShockwaveHit(wave, pod, tick, front);
			}
		}
	}

	private static void applyShockwaveHit(Shockwave wave, Entity entity, long tick, double front) {
		if (wave == null || entity == null || !entity.m_6084_()
			|| wave.hitAt.containsKey(entity.m_20148_())) {
			return;
		}
		double dx = entity.m_20185_() - wave.center.f_82479_;
		double dy = entity.m_20186_() - wave.center.f_82480_;
		double dz = entity.m_20189_() - wave.center.f_82481_;
		double distance = Math.sqrt(dx * dx + dy * dy + dz * dz);
		if (distance > front) {
			return;
		}
		wave.hitAt.put(entity.m_20148_(), tick);
		// fraction is 1 inside the inner radius and falls to 0 at the outer one; with inner 10 and
		// outer 30, an entity at distance 20 gets 0.5, so damage is 20 × 0.25 = 5 and the push is
		// 0.6.
		double fraction = Math.max(0.0D, Math.min(1.0D,
			(wave.outer() - distance) / Math.max(1.0D, wave.outer() - wave.inner)));
		if (entity instanceof ServerPlayer player) {
			float damage = (float) (20.0D * fraction * fraction);
			if (damage > 0.0F) {
				player.m_6469_(player.m_269291_().m_269264_(), damage);
			}
		}
		// An entity at the exact center still takes damage but gets no push, since its direction
		// is undefined.
		if (distance > 1.0E-6D) {
			Vec3 impulse = new Vec3(dx / distance, dy / distance, dz / distance).m_82490_(1.2D * fraction);
			entity.m_20256_(entity.m_20184_().m_82549_(impulse));
			entity.f_19864_ = true;
		}
	}

	private static boolean sameShockwaveScope(String scopeKey, Entity entity) {
		if (scopeKey == null || entity == null) {
			return false;
		}
		int separator = scopeKey.indexOf('@');
		ChampionsInstanceMembership membership = ChampionsInstanceService.membership(entity);
		// A scope without '@' matches only non-instance entities; otherwise the generation must
		// match exactly.
		if (separator < 0) {
			return !membership.isInstance();
		}
		String generation = scopeKey.substring(separator + 1);
		return membership.isInstance() && membership.generation() != null
			&& generation.equals(membership.generation().toString());
	}

	private static boolean sameDefinitionScope(CosmosBodyDefinition definition, Entity entity) {
		if (definition == null || entity == null || !definition.hasScopeKey()) {
			// Shared canonical bodies remain visible to every observer.
			return true;
		}
		int separator = definition.scopeKey().indexOf('@');
		// Unlike shockwave scope, a scope key with no generation after '@' is visible to nobody.
		if (separator < 0 || separator + 1 >= definition.scopeKey().length()) {
			return false;
		}
		ChampionsInstanceMembership membership = ChampionsInstanceService.membership(entity);
		return membership.isInstance() && membership.generation() != null
			&& definition.scopeKey().substring(separator + 1).equals(membership.generation().toString());
	}

	private static void transition(ChampionsCosmosSavedData data, String key,
								   ChampionsCosmosSavedData.BodyRecord record,
								   CosmosBodyState next, int phaseTick,
								   CosmosBodyDefinition definition) {
		// An unchanged state is a no-op, so no duplicate phase event or broadcast is sent.
		if (record == null || definition == null || record.state() == next) {
			return;
		}
		CosmosBodyState previous = record.state();
		record.transition(next, phaseTick);
		data.m_77762_();
		UUID session = record.session();
		ServerPlayer initiator = server != null && record.initiator() != null
			? server.m_6846_().m_11259_(record.initiator()) : null;
		MinecraftForge.EVENT_BUS.post(new CosmosDestructionPhaseEvent(initiator,
			definition.id(), session, previous, next));
		// The explosion is broadcast only on entering DETONATING with a live session.
		if (next == CosmosBodyState.DETONATING && session != null) {
			broadcastExplosion(key, record, definition);
		}
		broadcastState(key, record, definition, false);
	}
	private static int activeDestructions(ChampionsCosmosSavedData data) {
		int count = 0;
		for (ChampionsCosmosSavedData.BodyRecord record : data.bodySnapshot().values()) {
			if (record.state().destructive()) {
				count++;
			}
		}
		return count;
	}
	private static CosmosDestructionContributionEvent.Role defaultRole(ServerPlayer player,
			ChampionsCosmosSavedData.BodyRecord record) {
		// The initiator amplifies by default; everyone else stabilizes.
		return record.initiator() != null && record.initiator().equals(player.m_20148_())
			? CosmosDestructionContributionEvent.Role.AMPLIFY
			: CosmosDestructionContributionEvent.Role.STABILIZE;
	}
	private static boolean definitionStateEnterable(CosmosBodyDefinition definition, ServerPlayer player) {
		CosmosBodyState state = state(definition.id(), player);
		// A body with no recorded state is treated as enterable.
		return state == null || state.enterable();
	}
	private static boolean validPlayerAndDefinition(ServerPlayer player, CosmosBodyDefinition definition) {
		return player != null && definition != null && player.f_8924_ != null
			&& ChampionsCosmosConfig.get().enabled;
	}

	private static boolean inSpace(ServerPlayer player) {
		return player != null && player.m_9236_().m_46472_().m_135782_().toString()
			.equals(ChampionsCosmosConfig.get().spaceDimension);
	}
}

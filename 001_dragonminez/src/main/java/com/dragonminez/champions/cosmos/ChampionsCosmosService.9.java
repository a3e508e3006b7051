package com.dragonminez.champions.cosmos;

import com.dragonminez.Env;
import com.dragonminez.LogUtil;
import com.dragonminez.champions.api.cosmos.CosmosDestructionContributionEvent;
import com.dragonminez.champions.api.cosmos.CosmosDestructionPhaseEvent;
import com.dragonminez.champions.combat.ChampionsCombatDebug;
import com.dragonminez.champions.combat.CombatTeleport;
import com.dragonminez.champions.cosmos.travessia.TravessiaService;
import com.dragonminez.champions.instance.ChampionsInstanceMembership;
import com.dragonminez.champions.instance.ChampionsInstanceService;
import com.dragonminez.common.init.entities.ki.AbstractKiProjectile;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "dragonminez")
public final class ChampionsCosmosService {
	private record CompoundReturn(String dimension, Vec3 position, float yaw, float pitch) {}
	private static volatile MinecraftServer server;

	private static void transition(ChampionsCosmosSavedData data, String key,
		ChampionsCosmosSavedData.BodyRecord record, CosmosBodyState next, int nextTick,
		CosmosBodyDefinition definition) {
		// Re-entering the current state is a no-op, so no event or broadcast is repeated.
		if (record == null || definition == null || record.state() == next) return;
		CosmosBodyState previous = record.state();
		// The record is updated before the event, so listeners see the new state.
		record.transition(next, nextTick);
		data.m_77762_();
		UUID session = record.session();
		// The initiator is null when offline or before the server is known. The event is still
		// posted.
		ServerPlayer initiator = server != null && record.initiator() != null
			? server.m_6846_().m_11259_(record.initiator()) : null;
		MinecraftForge.EVENT_BUS.post(new CosmosDestructionPhaseEvent(
			initiator, definition.id(), session, previous, next));
		// The explosion is broadcast only when entering DETONATING with a session. The state
		// broadcast always follows.
		if (next == CosmosBodyState.DETONATING && session != null) {
			broadcastExplosion(key, record, definition);
		}
		broadcastState(key, record, definition, false);
	}

	private static int activeDestructions(ChampionsCosmosSavedData data) {
		int active = 0;
		// Counts every stored record, across all instance-scoped keys.
		for (ChampionsCosmosSavedData.BodyRecord record : data.bodySnapshot().values()) {
			if (record.state().destructive()) active++;
		}
		return active;
	}

	private static CosmosDestructionContributionEvent.Role defaultRole(ServerPlayer player,
		ChampionsCosmosSavedData.BodyRecord record) {
		// A record with no initiator gives everyone STABILIZE.
		return record.initiator() != null && record.initiator().equals(player.m_20148_())
			? CosmosDestructionContributionEvent.Role.AMPLIFY
			: CosmosDestructionContributionEvent.Role.STABILIZE;
	}

	private static boolean definitionStateEnterable(CosmosBodyDefinition definition, ServerPlayer player) {
		CosmosBodyState state = state(definition.id(), player);
		// A body with no recorded state counts as enterable.
		return state == null || state.enterable();
	}

	private static boolean validPlayerAndDefinition(ServerPlayer player, CosmosBodyDefinition definition) {
		return player != null && definition != null && player.f_8924_ != null && ChampionsCosmosConfig.get().enabled;
	}

	private static boolean inSpace(ServerPlayer player) {
		return player != null && player.m_9236_().m_46472_().m_135782_()
			.toString().equals(ChampionsCosmosConfig.get().spaceDimension);
	}

	private static boolean withinAtmosphere(ServerPlayer player, CosmosBodyDefinition definition) {
		if (player == null || definition == null) return false;
		String current = currentBody(player);
		// Outside the space dimension, only the player's current body counts.
		if (!inSpace(player)) return current.equals(definition.id());
		Vec3 center = player.m_20191_().m_82399_();
		double dx = center.f_82479_ - definition.x();
		double dy = center.f_82480_ - definition.y();
		double dz = center.f_82481_ - definition.z();
		double reach = definition.atmosphereRadius() + ChampionsCosmosConfig.get().entryDistancePadding;
		// Squared distances avoid a square root.
		return dx * dx + dy * dy + dz * dz <= reach * reach;
	}

	private static boolean withinEntryRadius(ServerPlayer player, CosmosBodyDefinition definition) {
		if (player == null || definition == null) return false;
		String current = currentBody(player);
		if (!inSpace(player)) return current.equals(definition.id());
		Vec3 center = player.m_20191_().m_82399_();
		double dx = center.f_82479_ - definition.x();
		double dy = center.f_82480_ - definition.y();
		double dz = center.f_82481_ - definition.z();
		double reach = definition.entryRadius() + ChampionsCosmosConfig.get().entryDistancePadding;
		return dx * dx + dy * dy + dz * dz <= reach * reach;
	}

	private static void holdPendingEntry(ServerPlayer player, CosmosBodyDefinition definition) {
		if (player == null || definition == null || !inSpace(player)) return;
		// A traversal that already holds the player in place takes precedence.
		if (TravessiaService.seguraNoLugar(player)) return;
		Vec3 planet = new Vec3(definition.x(), definition.y(), definition.z());
		Vec3 offset = player.m_20182_().m_82546_(planet);
		double currentDistance = offset.m_82553_();
		// A player exactly at the center has no direction, so +X is used instead of dividing by
		// zero.
		Vec3 direction = currentDistance < 1.0e-6 ? new Vec3(1, 0, 0) : offset.m_82490_(1.0 / currentDistance);
		// The hold sits halfway between the collision and entry radii, clamped to 1..16 blocks
		// past the surface and kept below the entry radius. Example: entry 100, collision 40 gives
		// min(99, 40 + 16) = 56.
		double holdingRadius = Math.min(definition.entryRadius() - 1.0,
			definition.collisionRadius() + Math.max(1.0, Math.min(16.0,
				(definition.entryRadius() - definition.collisionRadius()) * 0.5)));
		double safeDistance = Math.max(player.m_20205_(), player.m_20206_()) + 1.0;
		// Nothing happens when the entry band is too thin to hold in, or when the player is
		// already clear of the surface.
		if (holdingRadius <= definition.collisionRadius() || currentDistance >= definition.collisionRadius() + safeDistance) return;
		Vec3 held = planet.m_82549_(direction.m_82490_(Math.max(definition.collisionRadius() + 0.5, holdingRadius)));
		teleportWithPod(player, player.m_284548_(), held);
	}

	public static Vec3 pontoDeOrbita(String id) {
		return orbitPosition(definition(id));
	}

	private static Vec3 orbitPosition(CosmosBodyDefinition definition) {
		if (definition == null) return Vec3.f_82478_;
		// Example: an entry radius of 100 tries distances 148, 212, and so on up to 596.
		double radius = definition.entryRadius() + 48.0;
		long seed = PlanetVisualGenerator.stableSeed(definition.id(), 0L);
		Vec3[] directions = orbitDirections();
		// The cast keeps the low 32 bits of the seed. floorMod keeps a negative seed in range.
		int offset = Math.floorMod((int) seed, directions.length);
		for (int ring = 0; ring < 8; ring++) {
			double distance = radius + ring * 64.0;
			for (int index = 0; index < directions.length; index++) {
				// Adding ring * 7 shifts the starting direction on each ring, so the rings do not
				// test the same bearings first.
				Vec3 direction = directions[(offset + index + ring * 7) % directions.length];
				Vec3 candidate = new Vec3(definition.x(), definition.y(), definition.z())
					.m_82549_(direction.m_82490_(distance));
				if (safeOrbitCandidate(candidate, definition)) return candidate;
			}
		}
		// If all 8 rings of 26 directions are blocked, this falls back to +X at the base radius
		// without checking it.
		return new Vec3(definition.x() + radius, definition.y(), definition.z());
	}

	private static boolean safeOrbitCandidate(Vec3 candidate, CosmosBodyDefinition origin) {
		if (candidate == null || origin == null) return false;
		// Rejects points near the horizontal world border limit. Y is not checked.
		if (Math.abs(candidate.f_82479_) > 2.9999E07
			|| Math.abs(candidate.f_82481_) > 2.9999E07) {
			return false;
		}
		for (CosmosBodyDefinition definition : definitions()) {
			if (definition == null || definition.id().equals(origin.id())) continue;
			// Asteroids only need room around their solid hull. Other bodies keep the orbit
			// outside their entry zone plus margin.
			double keepOut = definition.kind() == CosmosBodyKind.ASTEROID
				? definition.collisionRadius() + 24.0
				: definition.entryRadius() + 48.0;
			if (candidate.m_82557_(new Vec3(definition.x(), definition.y(), definition.z()))
				< keepOut * keepOut) {
				return false;
			}
		}
		return true;
	}

	private static Vec3[] orbitDirections() {
		List<Vec3> directions = new ArrayList<>(26);
		for (int x = -1; x <= 1; x++) {
			for (int y = -1; y <= 1; y++) {
				for (int z = -1; z <= 1; z++) {
					if (x == 0 && y == 0 && z == 0) continue;
					directions.add(new Vec3(x, y, z).m_82541_());
				}
			}
		}
		return directions.toArray(Vec3[]::new);
	}

	private static Vec3 legacyOrbitPosition(CosmosBodyDefinition definition) {
		// Example: atmosphere 100, visual 50, gravity 1 gives +164 on X and +16 on Y.
		double horizontal = Math.max(definition.atmosphereRadius() + 64.0, definition.visualRadius() * 3.0);
		return new Vec3(definition.x() + horizontal, definition.y() + Math.max(16.0, definition.gravity() * 8.0), definition.z());
	}

	private static void migrateLegacyOrbit(ServerPlayer player) {
		if (player == null || !inSpace(player)) return;
		CompoundTag root = cosmosRoot(player);
		int layout = root.m_128451_("OrbitLayoutVersion");
		if (layout >= 4) return;
		ServerLevel space = level(player.m_20194_(), ChampionsCosmosConfig.get().spaceDimension);
		// While an entry or traversal is in progress, the player is marked migrated without being
		// moved, so this migration never runs for them later.
		if (PENDING_ENTRIES.containsKey(player.m_20148_()) || TravessiaService.busy(player)) {
			root.m_128405_("OrbitLayoutVersion", 4);
			return;
		}
		CosmosBodyDefinition engulfing = engulfingBody(player.m_20182_());
		if (engulfing != null) {
			if (space != null) teleportWithPod(player, space, orbitPosition(engulfing));
		} else if (layout < 2) {
			CosmosBodyDefinition current = definition(currentBody(player));
			if (current != null && player.m_20182_().m_82557_(legacyOrbitPosition(current)) <= 128.0 * 128.0 && space != null) {
				teleportWithPod(player, space, orbitPosition(current));
			}
		}
		root.m_128405_("OrbitLayoutVersion", 4);
		// Positions recorded before the move are dropped so they are not compared with the new
		// location.
		PREVIOUS_SPACE_POSITIONS.remove(player.m_20148_());
		PREVIOUS_PLAYER_POSITIONS.remove(player.m_20148_());
	}

	private static Vec3 embeddedPush(ServerPlayer player, Vec3 requested) {
		if (!embedFixEnabled() || player.m_20202_() != null) return null;
		Vec3 push = resolveSolidAsteroidMovement(player, requested, Vec3.f_82478_);
		// Pushes of half a block or less (squared length 0.25) are ignored.
		return push.m_82556_() > 0.25 ? push : null;
	}

	/** Runtime kill switch for the asteroid de-embed guard; any doubt keeps it enabled. */
	static boolean embedFixEnabled() {
		String flag = System.getProperty("dragonminez.champions.cosmosEmbedFix");
		// Only the text "false", in any case and ignoring surrounding spaces, turns the guard off.
		return flag == null || flag.isBlank() || !"false".equalsIgnoreCase(flag.trim());
	}

	private static boolean settleOutside(ServerPlayer player, Vec3 destination) {
		if (player.f_8906_ == null || player.f_8906_.f_9742_ == null || player.f_8906_.f_9742_.channel() == null) return false;
		// The marker is removed only if this call added it, so a nested call does not clear an
		// outer caller's marker.
		boolean marker = INTERNAL_TELEPORTS.add(player.m_20148_());
		try {
			boolean moved = CombatTeleport.move(player, destination.f_82479_, destination.f_82480_,
				destination.f_82481_, player.m_146908_());
			if (moved && ChampionsCombatDebug.enabled()) {
				LogUtil.info(Env.SERVER, "Cosmos: {} was inside a solid body; moved out to {}",
					player.m_36316_().getName(), destination);
			}
			return moved;
		} finally {
			if (marker) INTERNAL_TELEPORTS.remove(player.m_20148_());
		}
	}

	private static CosmosBodyDefinition engulfingBody(Vec3 position) {
		for (CosmosBodyDefinition definition : definitions()) {
			if (definition.kind() == CosmosBodyKind.ASTEROID) continue;
			// The first match in definition order wins. The 8-block margin catches players just
			// outside the zone.
			double radius = Math.max(definition.entryRadius(), definition.collisionRadius()) + 8.0;
			if (position.m_82531_(definition.x(), definition.y(), definition.z()) < radius * radius) {
				return definition;
			}
		}
		return null;
	}

	private static void saveReturn(ServerPlayer player) {
		CompoundTag root = cosmosRoot(player);
		// The first saved return point is kept. clearReturn must run before a new one can be
		// recorded.
		if (root.m_128441_("Return")) return;
		CompoundTag value = new CompoundTag();
		value.m_128359_("Dimension", player.m_9236_().m_46472_().m_135782_().toString());
		value.m_128347_("X", player.m_20185_());
		value.m_128347_("Y", player.m_20186_());
		value.m_128347_("Z", player.m_20189_());
		value.m_128350_("Yaw", player.m_146908_());
		value.m_128350_("Pitch", player.m_146909_());
		root.m_128365_("Return", value);
	}

	private static CompoundReturn readReturn(ServerPlayer player) {
		CompoundTag root = cosmosRoot(player);
		// Tag type 10 is a compound. A blank dimension counts as no return point.
		if (!root.m_128425_("Return", 10)) return null;
		CompoundTag value = root.m_128469_("Return");
		String dimension = value.m_128461_("Dimension");
		if (dimension.isBlank()) return null;
		return new CompoundReturn(dimension,
			new Vec3(value.m_128459_("X"), value.m_128459_("Y"), value.m_128459_("Z")),
			value.m_128457_("Yaw"), value.m_128457_("Pitch"));
	}

	private static void clearReturn(ServerPlayer player) {
		cosmosRoot(player).m_128473_("Return");
	}

	private static void setCurrentBody(ServerPlayer player, String id) {
		CompoundTag root = cosmosRoot(player);
		if (id == null || id.isBlank()) {
			root.m_128473_("Body");
			root.m_128473_("BodyGeneration");
			// Clearing the layout version makes legacy orbit migration run again on the next
			// check.
			root.m_128473_("OrbitLayoutVersion");
			return;
		}
		root.m_128359_("Body", id);
		CosmosBodyDefinition definition = definition(id);
		ChampionsInstanceMembership membership = ChampionsInstanceService.membership(player);
		// A generation is stored only for instance-temporary bodies while the player is in an
		// instance that has one.
		if (definition != null && effectivePolicy(definition) == CosmosDestructionPolicy.INSTANCE_TEMPORARY
			&& membership.isInstance() && membership.generation() != null) {
			root.m_128362_("BodyGeneration", membership.generation());
		} else {
			root.m_128473_("BodyGeneration");
		}
	}

	private static CompoundTag cosmosRoot(ServerPlayer player) {
		CompoundTag persisted = player.getPersistentData();
		// This creates the root on first access, so even readers add it to persistent data.
		if (!persisted.m_128425_("DragonMineZChampionsCosmos", 10)) {
			persisted.m_128365_("DragonMineZChampionsCosmos", new CompoundTag());
		}
		return persisted.m_128469_("DragonMineZChampionsCosmos");
	}


	private static final Map<String, CosmosBodyDefinition> TEMPORARY_DEFINITIONS = new HashMap<>();
	private static final Map<String, CosmosBodyDefinition> PROCEDURAL_DEFINITIONS = new HashMap<>();
	private static final Map<UUID, Vec3> PREVIOUS_SPACE_POSITIONS = new HashMap<>();
	private static final Map<UUID, Vec3> PREVIOUS_PLAYER_POSITIONS = new HashMap<>();
	private static final Map<UUID, CosmosEntryAttempt> PENDING_ENTRIES = new HashMap<>();
	private static final Set<UUID> INTERNAL_TELEPORTS = new HashSet<>();

	private static String bodyKey(String bodyId, ServerPlayer player, boolean scopedAsteroid) {
		CosmosBodyDefinition definition = definition(bodyId);
		if (!scopedAsteroid || definition == null
			|| effectivePolicy(definition) != CosmosDestructionPolicy.INSTANCE_TEMPORARY) {
			return bodyId;
		}
		ChampionsInstanceMembership membership = ChampionsInstanceService.membership(player);
		return membership.isInstance() && membership.generation() != null
			? bodyId + "@" + membership.generation()
			: bodyId;
	}

	/** Package bridge to the instance-scoped body key. */
	static String miningBodyKey(String bodyId, ServerPlayer player) {
		return bodyKey(bodyId, player, true);
	}

	static CosmosDestructionPolicy effectivePolicyForMining(CosmosBodyDefinition definition) {
		return effectivePolicy(definition);
	}

	static boolean sameMiningScope(CosmosBodyDefinition definition, ServerPlayer player) {
		return sameDefinitionScope(definition, player);
	}

	static void broadcastAsteroidBroken(ServerPlayer player, CosmosBodyDefinition definition) {
		if (player == null || definition == null) return;
		String scopedKey = miningBodyKey(definition.id(), player);
		var data = data(player);
		var record = data == null ? null : data.body(scopedKey);
		// Falls back to the unscoped key when no scoped record exists.
		if (record == null) {
			scopedKey = bodyKey(definition.id(), player, false);
			record = data == null ? null : data.body(scopedKey);
		}
		if (record != null) broadcastState(scopedKey, record, definition, true);
	}

	private static String cellKey(CosmosBodyDefinition definition, ServerPlayer player) {
		if (definition == null) return "";
		CosmosSurfaceMode mode = definition.surfaceMode();
		if (mode != CosmosSurfaceMode.INSTANCE_CELL && mode != CosmosSurfaceMode.DEDICATED_INSTANCE_CELL) {
			return definition.id();
		}
		ChampionsInstanceMembership membership = ChampionsInstanceService.membership(player);
		// Unlike body keys, an instance cell with no generation gets "@unassigned" rather than the
		// plain id.
		return membership.isInstance() && membership.generation() != null
			? definition.id() + "@" + membership.generation()
			: definition.id() + "@unassigned";
	}

	private static boolean sameInstanceKey(String key, ServerPlayer player) {
		if (key == null || player == null) return false;
		int separator = key.indexOf('@');
		// Unscoped keys match every player. Scoped keys match only the same generation.
		if (separator < 0) return true;
		ChampionsInstanceMembership membership = ChampionsInstanceService.membership(player);
		return membership.isInstance() && membership.generation() != null
			&& key.substring(separator + 1).equals(membership.generation().toString());
	}

	private static ChampionsCosmosSavedData.BodyRecord recordFor(String bodyId, ServerPlayer player, boolean scopedAsteroid) {
		if (player == null) return null;
		CosmosBodyDefinition definition = definition(bodyId);
		if (definition == null) return null;
		return record(data(player), bodyKey(definition.id(), player, scopedAsteroid));
	}

	/**
	 * Resolves a definition to the currently known body with the same id
	 * (temporary, procedural, registered or retained), or returns it unchanged.
	 */
	private static CosmosBodyDefinition knownDefinition(CosmosBodyDefinition candidate) {
		String id = candidate.id();
		CosmosBodyDefinition known = TEMPORARY_DEFINITIONS.get(id);
		// Order of precedence: temporary, then procedural, then registry, then retained saved
		// data.
		if (known == null) known = PROCEDURAL_DEFINITIONS.get(id);
		if (known == null) known = ChampionsCosmosRegistry.get(id);
		if (known == null && server != null) {
			known = ChampionsCosmosSavedData.get(server.m_129783_()).retainedDefinition(id);
		}
		return known == null ? candidate : known;
	}

	private static ChampionsCosmosSavedData.BodyRecord recordFor(CosmosBodyDefinition definition,
		ServerPlayer player, boolean scopedAsteroid) {
		return player == null || definition == null ? null
			: record(data(player), bodyKey(knownDefinition(definition), player, scopedAsteroid));
	}

	private static String bodyKey(CosmosBodyDefinition definition, ServerPlayer player, boolean scopedAsteroid) {
		String bodyId = definition.id();
		if (!scopedAsteroid || effectivePolicy(definition) != CosmosDestructionPolicy.INSTANCE_TEMPORARY) {
			return bodyId;
		}
		ChampionsInstanceMembership membership = ChampionsInstanceService.membership(player);
		return membership.isInstance() && membership.generation() != null
			? bodyId + "@" + membership.generation()
			: bodyId;
	}

	private static ChampionsCosmosSavedData.BodyRecord record(ChampionsCosmosSavedData data, String key) {
		return data == null ? null : data.body(key);
	}

	private static ChampionsCosmosSavedData data(ServerPlayer player) {
		return player == null ? null : ChampionsCosmosSavedData.get(player.m_284548_());
	}

	/**
	 * @param bodyKey static id, or an instance id followed by "@" and
	 *        the instance generation.
	 */
	private static CosmosBodyDefinition definitionFromKey(String bodyKey) {
		if (bodyKey == null) return null;
		int separator = bodyKey.indexOf('@');
		// Strips an "@generation" suffix, so scoped keys resolve to their base body.
		String bodyId = separator < 0 ? bodyKey : bodyKey.substring(0, separator);
		return definition(bodyId);
	}

	private static UUID stableGeneration(String value) {
		// Name-based UUID: the same value always yields the same generation.
		return UUID.nameUUIDFromBytes(("dragonminez:cosmos:"
			+ value).getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * Avalanche mixer: each input bit flips about half the output bits, so neighbouring seeds and
	 * salts give unrelated samples.
	 */
	private static long mix64(long value) {
		value = (value ^ (value >>> 30)) * 0xBF58476D1CE4E5B9L;
		value = (value ^ (value >>> 27)) * 0x94D049BB133111EBL;
		return value ^ (value >>> 31);
	}

	private static double unsignedUnit(long value) {
		// Keeps the top 53 bits and scales them into [0, 1). An all-ones input gives 1 - 2^-53,
		// never 1.0.
		return (value >>> 11) * (1.0 / (1L << 53));
	}

	private static double sampleUnit(long seed, long salt) {
		return unsignedUnit(mix64(seed ^ salt));
	}

	private static ChampionsCosmosSavedData.BodyRecord recordForProjectile(
		CosmosBodyDefinition definition, AbstractKiProjectile projectile) {
		if (!(projectile.m_19749_() instanceof ServerPlayer owner)) return null;
		ChampionsCosmosSavedData data = data(owner);
		// The instance-scoped record is tried first, then the shared one. Projectiles not owned by
		// a player find nothing.
		ChampionsCosmosSavedData.BodyRecord record = record(data, bodyKey(definition.id(), owner, true));
		if (record != null) return record;
		return record(data, bodyKey(definition.id(), owner, false));
	}

	private static boolean sameCosmosScope(AbstractKiProjectile projectile, CosmosBodyDefinition definition) {
		if (!(projectile.m_19749_() instanceof ServerPlayer owner)) return false;
		if (!sameDefinitionScope(definition, owner)) return false;
		// Instance-temporary bodies only react to projectiles whose owner is in an instance.
		if (effectivePolicy(definition) != CosmosDestructionPolicy.INSTANCE_TEMPORARY) return true;
		ChampionsInstanceMembership membership = ChampionsInstanceService.membership(owner);
		return membership.isInstance();
	}

	/**
	 * Contact point of a segment with the asteroid surface seen in the player's scope,
	 * or null when there is none.
	 */
	static Vec3 asteroidContact(ServerPlayer owner, CosmosBodyDefinition definition, Vec3 start, Vec3 end) {
		if (owner == null || definition == null || start == null || end == null
			|| definition.kind() != CosmosBodyKind.ASTEROID
			|| !sameDefinitionScope(definition, owner)) {
			return null;
		}
		long seed = geometrySeed(owner, definition, owner.m_284548_().m_7328_());
		return segmentAsteroid(start, end, new Vec3(definition.x(), definition.y(), definition.z()),
			definition.collisionRadius(), seed);
	}

	/**
	 * Intersects a segment with an asteroid hull; returns null for missing
	 * arguments or a non-finite or non-positive radius.
	 */
	public static Vec3 intersectAsteroidSegment(Vec3 start, Vec3 end, Vec3 center, double baseRadius, long seed) {
		// Rejects NaN, infinite and non-positive radii before the shared intersection.
		if (start == null || end == null || center == null || !Double.isFinite(baseRadius)
			|| baseRadius <= 0.0) {
			return null;
		}
		return segmentAsteroid(start, end, center, baseRadius, seed);
	}

	/**
	 * Returns the first point where the segment enters the sphere. Example: start (0,0,-10), end
	 * (0,0,10), radius 2 gives a=400, b=-400, c=96, discriminant 6400, fraction 0.4, so the point
	 * is (0,0,-2).
	 */
	private static Vec3 segmentSphere(Vec3 start, Vec3 end, Vec3 center, double radius) {
		Vec3 delta = end.m_82546_(start);
		Vec3 fromCenter = start.m_82546_(center);
		double a = delta.m_82556_();
		double c = fromCenter.m_82556_() - radius * radius;
		// A start already inside or on the sphere counts as the contact point.
		if (c <= 0.0) return start;
		// A zero-length segment that starts outside never touches the sphere.
		if (a < 1.0e-12) return null;
		double b = 2.0 * fromCenter.m_82526_(delta);
		double discriminant = b * b - 4.0 * a * c;
		if (discriminant < 0.0) return null;
		// The smaller root is the entry point. Roots outside [0, 1] lie beyond the segment's ends.
		double fraction = (-b - Math.sqrt(discriminant)) / (2.0 * a);
		return fraction < 0.0 || fraction > 1.0 ? null : start.m_82549_(delta.m_82490_(fraction));
	}

}

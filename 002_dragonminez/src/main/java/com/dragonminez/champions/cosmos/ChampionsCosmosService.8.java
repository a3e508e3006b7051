package com.dragonminez.champions.cosmos;

import com.dragonminez.Env;
import com.dragonminez.LogUtil;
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
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "dragonminez")
public final class ChampionsCosmosService {

    private static volatile MinecraftServer server;
    private static final Map<String, CosmosBodyDefinition> TEMPORARY_DEFINITIONS = new HashMap<>();
    private static final Map<String, CosmosBodyDefinition> PROCEDURAL_DEFINITIONS = new HashMap<>();
    private static final Map<UUID, Vec3> PREVIOUS_SPACE_POSITIONS = new HashMap<>();
    private static final Map<UUID, Vec3> PREVIOUS_PLAYER_POSITIONS = new HashMap<>();
    private static final Map<UUID, CosmosEntryAttempt> PENDING_ENTRIES = new HashMap<>();
    /** Players currently being moved by this service's own teleports. */
    private static final Set<UUID> INTERNAL_TELEPORTS = new HashSet<>();

    private record CompoundReturn(String dimension, Vec3 position, float yaw, float pitch) {}

    private static boolean withinAtmosphere(ServerPlayer player, CosmosBodyDefinition definition) {
        if (player == null || definition == null) return false;
        String current = currentBody(player);

        if (!inSpace(player)) return current.equals(definition.id());
        Vec3 center = player.m_20191_().m_82399_();
        double dx = center.f_82479_ - definition.x();
        double dy = center.f_82480_ - definition.y();
        double dz = center.f_82481_ - definition.z();
        double maxDistance = definition.atmosphereRadius() + ChampionsCosmosConfig.get().entryDistancePadding;
        return dx * dx + dy * dy + dz * dz <= maxDistance * maxDistance;
    }

    private static boolean withinEntryRadius(ServerPlayer player, CosmosBodyDefinition definition) {
        if (player == null || definition == null) return false;
        String current = currentBody(player);

        if (!inSpace(player)) return current.equals(definition.id());
        Vec3 center = player.m_20191_().m_82399_();
        double dx = center.f_82479_ - definition.x();
        double dy = center.f_82480_ - definition.y();
        double dz = center.f_82481_ - definition.z();
        double maxDistance = definition.entryRadius() + ChampionsCosmosConfig.get().entryDistancePadding;
        return dx * dx + dy * dy + dz * dz <= maxDistance * maxDistance;
    }

    private static void holdPendingEntry(ServerPlayer player, CosmosBodyDefinition definition) {
        if (player == null || definition == null || !inSpace(player)) return;
        if (TravessiaService.seguraNoLugar(player)) return;

        Vec3 center = new Vec3(definition.x(), definition.y(), definition.z());
        Vec3 position = player.m_20182_();
        Vec3 offset = position.m_82546_(center);
        double distance = offset.m_82553_();
        // A player at the exact center has no outward direction, so +X is used.
        Vec3 direction = distance < 1.0E-6D
                ? new Vec3(1.0D, 0.0D, 0.0D)
                : offset.m_82490_(1.0D / distance);
        // Half the gap between the collision and entry radii, clamped to 1..16. With entry 100 and
        // collision 60, 20 is clamped to 16, and the hold radius is min(99, 76) = 76.
        double requestedRadius = Math.max(1.0D, Math.min(16.0D,
                (definition.entryRadius() - definition.collisionRadius()) * 0.5D));
        // Hold the player between the collision shell and the entry radius.
        double holdRadius = Math.min(definition.entryRadius() - 1.0D,
                definition.collisionRadius() + requestedRadius);

        double playerSize = Math.max(player.m_20205_(), player.m_20206_()) + 1.0D;
        // Nothing happens when the gap is too thin to hold anyone, or when the player is already
        // clear of the shell by more than their own size plus one block.
        if (holdRadius <= definition.collisionRadius() || distance >= definition.collisionRadius() + playerSize)
            return;
        // The target is at least half a block outside the collision shell.
        Vec3 target = center.m_82549_(direction.m_82490_(Math.max(definition.collisionRadius() + 0.5D, holdRadius)));
        teleportWithPod(player, player.m_284548_(), target);
    }

    private static Vec3 orbitPosition(CosmosBodyDefinition definition) {
        if (definition == null) return Vec3.f_82478_;
        double minimumDistance = definition.entryRadius() + 48.0D;
        long seed = PlanetVisualGenerator.stableSeed(definition.id(), 0L);
        Vec3[] samples = orbitDirections();
        // The seed comes from the body id, so the same body always starts its search from the same
        // direction.
        int firstSample = Math.floorMod((int) seed, samples.length);
        // Search outward in growing shells for a position clear of other bodies.
        for (int shell = 0; shell < 8; shell++) {
            // Eight shells, 64 blocks apart, starting 48 blocks past the entry radius.
            double distance = minimumDistance + shell * 64.0D;
            for (int step = 0; step < samples.length; step++) {
                // Adding shell * 7 rotates the starting direction on each shell, so successive
                // shells do not test the same directions first.
                Vec3 direction = samples[(firstSample + step + shell * 7) % samples.length];
                Vec3 candidate = new Vec3(definition.x(), definition.y(), definition.z())
                        .m_82549_(direction.m_82490_(distance));
                if (safeOrbitCandidate(candidate, definition)) return candidate;
            }
        }

        // Deterministic fallback when no clear candidate was found.
        return new Vec3(definition.x() + minimumDistance, definition.y(), definition.z());
    }

    private static boolean safeOrbitCandidate(Vec3 candidate, CosmosBodyDefinition source) {
        if (candidate == null || source == null
                || Math.abs(candidate.f_82479_) > 29_999_000.0D
                || Math.abs(candidate.f_82481_) > 29_999_000.0D) {
            return false;
        }
        for (CosmosBodyDefinition other : definitions()) {
            // The body being orbited is skipped, since the candidate is meant to be near it.
            if (other == null || other.id().equals(source.id())) continue;
            // Asteroids need only their collision radius plus 24 of clearance; other bodies need
            // their entry radius plus 48.
            double clearance = other.kind() == CosmosBodyKind.ASTEROID
                    ? other.collisionRadius() + 24.0D : other.entryRadius() + 48.0D;
            if (candidate.m_82557_(new Vec3(other.x(), other.y(), other.z())) < clearance * clearance) {
                return false;
            }
        }
        return true;
    }

    private static Vec3[] orbitDirections() {
        List<Vec3> directions = new ArrayList<>(26);
        for (int x = -1; x <= 1; x++)
            for (int y = -1; y <= 1; y++)
                for (int z = -1; z <= 1; z++)
                    if (x != 0 || y != 0 || z != 0) directions.add(new Vec3(x, y, z).m_82541_());
        return directions.toArray(Vec3[]::new);
    }

    private static Vec3 legacyOrbitPosition(CosmosBodyDefinition definition) {
        double distance = Math.max(definition.atmosphereRadius() + 64.0D, definition.visualRadius() * 3.0D);
        return new Vec3(
                definition.x() + distance,
                definition.y() + Math.max(16.0D, definition.gravity() * 8.0D),
                definition.z()
        );
    }

    private static void migrateLegacyOrbit(ServerPlayer player) {
        if (player == null || !inSpace(player)) return;
        CompoundTag root = cosmosRoot(player);
        int version = root.m_128451_("OrbitLayoutVersion");
        // The migration runs once per player; version 4 is written on every path below, including
        // when no move happens or no space level exists.
        if (version >= 4) return;

        MinecraftServer minecraftServer = player.m_20194_();
        ServerLevel space = level(minecraftServer, ChampionsCosmosConfig.get().spaceDimension);
        // While an entry is pending or a crossing is busy the player is left in place, and only
        // the version is stamped.
        if (!PENDING_ENTRIES.containsKey(player.m_20148_()) && !TravessiaService.busy(player)) {
            CosmosBodyDefinition engulfing = engulfingBody(player.m_20182_());

            if (engulfing != null) {
                if (space != null) teleportWithPod(player, space, orbitPosition(engulfing));
            } else if (version < 2) {
                CosmosBodyDefinition body = definition(currentBody(player));
                // Only players still parked within 128 blocks of the old fixed orbit spot are
                // relocated.
                if (body != null && player.m_20182_().m_82557_(legacyOrbitPosition(body)) <= 128.0D * 128.0D) {
                    if (space != null) teleportWithPod(player, space, orbitPosition(body));
                }
            }
            root.m_128405_("OrbitLayoutVersion", 4);

            // Cleared after a possible teleport so the jump is not read as movement on the next
            // tick.
            PREVIOUS_SPACE_POSITIONS.remove(player.m_20148_());
            PREVIOUS_PLAYER_POSITIONS.remove(player.m_20148_());
            return;
        }
        root.m_128405_("OrbitLayoutVersion", 4);
    }

    private static Vec3 embeddedPush(ServerPlayer player, Vec3 position) {
        if (!embedFixEnabled() || player.m_20202_() != null) return null;

        Vec3 push = resolveSolidAsteroidMovement(player, position, Vec3.f_82478_);
        // Only pushes longer than 0.5 blocks count; the comparison is on the squared length.
        return push.m_82556_() > 0.25D ? push : null;
    }

    static boolean embedFixEnabled() {
        String raw = System.getProperty("dragonminez.champions.cosmosEmbedFix");
        // The fix is on by default; only the value "false" disables it, ignoring case and
        // surrounding whitespace.
        return raw == null || raw.isBlank() || !"false".equalsIgnoreCase(raw.trim());
    }

    private static boolean settleOutside(ServerPlayer player, Vec3 target) {
        // Moves only players with a live network connection; otherwise it reports that nothing
        // moved.
        if (player.f_8906_ == null || player.f_8906_.f_9742_ == null
                || player.f_8906_.f_9742_.channel() == null) return false;

        // add returns false when an outer caller already marked this player, so only the caller
        // that added the marker removes it, and a nested call leaves the outer marker in place.
        boolean ownsTransition = INTERNAL_TELEPORTS.add(player.m_20148_());
        try {
            boolean moved = CombatTeleport.move(player, target.f_82479_, target.f_82480_, target.f_82481_,
                    player.m_146908_());
            if (moved && ChampionsCombatDebug.enabled()) {
                LogUtil.info(Env.SERVER, "Cosmos: {} was inside a solid body; moved out to {}",
                        player.m_36316_().getName(), target);
            }
            return moved;
        } finally {
            if (ownsTransition) INTERNAL_TELEPORTS.remove(player.m_20148_());
        }
    }

    private static CosmosBodyDefinition engulfingBody(Vec3 point) {
        for (CosmosBodyDefinition definition : definitions()) {
            if (definition.kind() == CosmosBodyKind.ASTEROID) continue;

            // Asteroids are skipped. The first matching body in definitions() order wins when
            // bodies overlap.
            double radius = Math.max(definition.entryRadius(), definition.collisionRadius()) + 8.0D;
            if (point.m_82531_(definition.x(), definition.y(), definition.z()) < radius * radius) return definition;
        }
        return null;
    }

    private static void saveReturn(ServerPlayer player) {
        CompoundTag root = cosmosRoot(player);
        // The first saved return point is kept until clearReturn runs; later calls never overwrite
        // it.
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
        // Type 10 is the NBT compound tag id; a missing or differently typed entry gives no return
        // point.
        if (!root.m_128425_("Return", 10)) return null;
        CompoundTag value = root.m_128469_("Return");
        String dimension = value.m_128461_("Dimension");
        if (dimension.isBlank()) return null;

        return new CompoundReturn(
                dimension,
                new Vec3(value.m_128459_("X"), value.m_128459_("Y"), value.m_128459_("Z")),
                value.m_128457_("Yaw"),
                value.m_128457_("Pitch")
        );
    }

    private static void clearReturn(ServerPlayer player) {
        cosmosRoot(player).m_128473_("Return");
    }

    private static void setCurrentBody(ServerPlayer player, String id) {
        CompoundTag root = cosmosRoot(player);
        // A null or blank id also drops the orbit layout version, so the legacy migration runs
        // again on the player's next space visit.
        if (id == null || id.isBlank()) {
            root.m_128473_("Body");
            root.m_128473_("BodyGeneration");
            root.m_128473_("OrbitLayoutVersion");
            return;
        }

        root.m_128359_("Body", id);
        CosmosBodyDefinition definition = definition(id);
        ChampionsInstanceMembership membership = ChampionsInstanceService.membership(player);
        // The generation is stored only for instance-temporary bodies entered from within an
        // instance.
        if (definition != null
                && effectivePolicy(definition) == CosmosDestructionPolicy.INSTANCE_TEMPORARY
                && membership.isInstance()
                && membership.generation() != null) {
            root.m_128362_("BodyGeneration", membership.generation());
        } else {
            root.m_128473_("BodyGeneration");
        }
    }

    private static CompoundTag cosmosRoot(ServerPlayer player) {
        CompoundTag persistent = player.getPersistentData();
        // A missing entry, or one that is not a compound, is replaced with an empty compound.
        if (!persistent.m_128425_("DragonMineZChampionsCosmos", 10)) {
            persistent.m_128365_("DragonMineZChampionsCosmos", new CompoundTag());
        }
        return persistent.m_128469_("DragonMineZChampionsCosmos");
    }

    private static String bodyKey(String id, ServerPlayer player, boolean includeInstance) {
        CosmosBodyDefinition definition = definition(id);
        if (!includeInstance
                || definition == null
                || effectivePolicy(definition) != CosmosDestructionPolicy.INSTANCE_TEMPORARY) return id;

        ChampionsInstanceMembership membership = ChampionsInstanceService.membership(player);
        if (membership.isInstance() && membership.generation() != null) {
            // Gives keys of the form "id@generation", so each instance generation keeps its own
            // record of an instance-temporary body.
            return id + "@" + membership.generation();
        }
        return id;
    }

    static String miningBodyKey(String id, ServerPlayer player) {
        return bodyKey(id, player, true);
    }

    static CosmosDestructionPolicy effectivePolicyForMining(CosmosBodyDefinition definition) {
        return effectivePolicy(definition);
    }

    static boolean sameMiningScope(CosmosBodyDefinition definition, ServerPlayer player) {
        return sameDefinitionScope(definition, player);
    }

    static void broadcastAsteroidBroken(ServerPlayer player, CosmosBodyDefinition definition) {
        if (player == null || definition == null) return;

        String key = miningBodyKey(definition.id(), player);
        ChampionsCosmosSavedData data = data(player);
        ChampionsCosmosSavedData.BodyRecord record = data == null ? null : data.body(key);
        // Falls back to the shared key when no instance-scoped record exists.
        if (record == null) {
            key = bodyKey(definition.id(), player, false);
            record = data == null ? null : data.body(key);
        }
        if (record != null) broadcastState(key, record, definition, true);
    }

    private static String cellKey(CosmosBodyDefinition definition, ServerPlayer player) {
        if (definition == null) return "";
        CosmosSurfaceMode mode = definition.surfaceMode();
        if (mode != CosmosSurfaceMode.INSTANCE_CELL && mode != CosmosSurfaceMode.DEDICATED_INSTANCE_CELL) {
            return definition.id();
        }

        ChampionsInstanceMembership membership = ChampionsInstanceService.membership(player);
        return membership.isInstance() && membership.generation() != null
                ? definition.id() + "@" + membership.generation()
                : definition.id() + "@unassigned";
    }

    private static boolean sameInstanceKey(String key, ServerPlayer player) {
        if (key == null || player == null) return false;
        int separator = key.indexOf('@');
        // Keys without a generation suffix are shared, so they match every player.
        if (separator < 0) return true;
        ChampionsInstanceMembership membership = ChampionsInstanceService.membership(player);
        return membership.isInstance() && membership.generation() != null
                && key.substring(separator + 1).equals(membership.generation().toString());
    }

    private static ChampionsCosmosSavedData.BodyRecord recordFor(String id, ServerPlayer player, boolean includeInstance) {
        if (player == null) return null;
        CosmosBodyDefinition definition = definition(id);
        if (definition == null) return null;
        return record(data(player), bodyKey(definition.id(), player, includeInstance));
    }

    private static CosmosBodyDefinition knownDefinition(CosmosBodyDefinition definition) {
        String id = definition.id();
        CosmosBodyDefinition retained = TEMPORARY_DEFINITIONS.get(id);
        if (retained == null) retained = PROCEDURAL_DEFINITIONS.get(id);
        // Lookup order: temporary, then procedural, then registry, then saved retained
        // definitions; the passed definition is used only when none of these has the id.
        if (retained == null) retained = ChampionsCosmosRegistry.get(id);
        if (retained == null && server != null) {
            retained = ChampionsCosmosSavedData.get(server.m_129783_()).retainedDefinition(id);
        }
        return retained == null ? definition : retained;
    }

    private static ChampionsCosmosSavedData.BodyRecord recordFor(CosmosBodyDefinition definition,
                                                                 ServerPlayer player,
                                                                 boolean includeInstance) {
        if (player == null || definition == null) return null;
        return record(data(player), bodyKey(knownDefinition(definition), player, includeInstance));
    }

    private static String bodyKey(CosmosBodyDefinition definition,
                                  ServerPlayer player,
                                  boolean includeInstance) {
        String id = definition.id();
        if (!includeInstance
                || effectivePolicy(definition) != CosmosDestructionPolicy.INSTANCE_TEMPORARY) return id;

        ChampionsInstanceMembership membership = ChampionsInstanceService.membership(player);
        return membership.isInstance() && membership.generation() != null
                ? id + "@" + membership.generation()
                : id;
    }

    private static ChampionsCosmosSavedData.BodyRecord record(ChampionsCosmosSavedData data, String key) {
        return data == null ? null : data.body(key);
    }

    private static ChampionsCosmosSavedData data(ServerPlayer player) {
        return player == null ? null : ChampionsCosmosSavedData.get(player.m_284548_());
    }

    private static CosmosBodyDefinition definitionFromKey(String key) {
        if (key == null) return null;
        int separator = key.indexOf('@');
        // Strips any "@generation" suffix before the lookup.
        String id = separator < 0 ? key : key.substring(0, separator);
        return definition(id);
    }

    private static UUID stableGeneration(String id) {
        // A name-based UUID, so the same id always yields the same generation across restarts.
        return UUID.nameUUIDFromBytes(("dragonminez:cosmos:" + id).getBytes(StandardCharsets.UTF_8));
    }

    private static long mix64(long value) {

        // Each xor-shift and each multiply by an odd constant is invertible, so distinct inputs
        // always give distinct outputs, while every input bit still spreads across the result.
        value = (value ^ (value >>> 30)) * 0xbf58476d1ce4e5b9L;
        value = (value ^ (value >>> 27)) * 0x94d049bb133111ebL;
        return value ^ (value >>> 31);
    }

    private static double unsignedUnit(long value) {

        // Keeps the top 53 bits and scales by 2^-53, so the result lies in [0, 1) and never
        // reaches 1.0; an all-ones input gives 1 - 2^-53.
        return (value >>> 11) * (1.0D / 9007199254740992.0D);
    }

    private static double sampleUnit(long seed, long salt) {
        return unsignedUnit(mix64(seed ^ salt));
    }

    private static ChampionsCosmosSavedData.BodyRecord recordForProjectile(
            CosmosBodyDefinition definition, AbstractKiProjectile projectile) {
        if (!(projectile.m_19749_() instanceof ServerPlayer player)) return null;
        ChampionsCosmosSavedData data = data(player);
        ChampionsCosmosSavedData.BodyRecord record = record(data, bodyKey(definition.id(), player, true));
        // Same fallback as for mining. A projectile whose owner is not a server player has no
        // record.
        return record == null ? record(data, bodyKey(definition.id(), player, false)) : record;
    }

    private static boolean sameCosmosScope(AbstractKiProjectile projectile, CosmosBodyDefinition definition) {
        if (!(projectile.m_19749_() instanceof ServerPlayer player)) return false;
        if (!sameDefinitionScope(definition, player)) return false;
        // Instance-temporary bodies react only to projectiles fired by players who are in an
        // instance.
        if (effectivePolicy(definition) != CosmosDestructionPolicy.INSTANCE_TEMPORARY) return true;

        ChampionsInstanceMembership membership = ChampionsInstanceService.membership(player);
        return membership.isInstance();
    }

    static Vec3 asteroidContact(ServerPlayer player, CosmosBodyDefinition definition,
                                Vec3 start, Vec3 target) {
        if (player == null || definition == null || start == null || target == null ||
                definition.kind() != CosmosBodyKind.ASTEROID || !sameDefinitionScope(definition, player)) return null;

        ServerLevel level = player.m_284548_();
        long seed = geometrySeed(player, definition, level.m_7328_());
        return segmentAsteroid(start, target,
                new Vec3(definition.x(), definition.y(), definition.z()),
                definition.collisionRadius(), seed);
    }

    public static Vec3 intersectAsteroidSegment(Vec3 start, Vec3 target, Vec3 center,
                                                double baseRadius, long seed) {
        // Rejects a non-finite or non-positive radius before the geometry runs.
        if (start == null || target == null || center == null || !Double.isFinite(baseRadius) || baseRadius <= 0.0D) return null;
        return segmentAsteroid(start, target, center, baseRadius, seed);
    }

    /**
     * Returns the first point where the segment enters the sphere, as a fraction t in [0, 1] of
     * the segment. For example, start (0,0,0), target (10,0,0), center (5,0,0) and radius 2 give t
     * = 0.3 and the point (3,0,0).
     */
    private static Vec3 segmentSphere(Vec3 start, Vec3 target, Vec3 center, double radius) {
        Vec3 direction = target.m_82546_(start);
        Vec3 fromStart = start.m_82546_(center);

        double a = direction.m_82556_();
        double c = fromStart.m_82556_() - radius * radius;
        // A start already on or inside the sphere counts as contact at the start itself.
        if (c <= 0.0D) return start;
        // A zero-length segment that starts outside can never touch the sphere.
        if (a < 1.0E-12D) return null;

        double b = 2.0D * fromStart.m_82526_(direction);
        double discriminant = b * b - 4.0D * a * c;
        if (discriminant < 0.0D) return null;

        // The smaller root is the entry point; the larger root would be the exit.
        double distance = (-b - Math.sqrt(discriminant)) / (2.0D * a);
        if (distance < 0.0D || distance > 1.0D) return null;
        return start.m_82549_(direction.m_82490_(distance));
    }
}

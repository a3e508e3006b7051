package com.dragonminez.champions.cosmos;

import com.dragonminez.champions.network.CosmosBodyStateS2C;
import com.dragonminez.common.init.entities.SpacePodEntity;
import com.dragonminez.common.util.PerfR2;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Function;
import java.util.function.Predicate;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "dragonminez")
public final class ChampionsCosmosService {
    private static volatile MinecraftServer server;
    /**
     * Chooses collisionPick together with the identity check on the retained set.
     */
    private static final boolean COLLISION_LAZY = PerfR2.on("cosmosCollisionLazy"); // identity catalog + retained sectors
    private static List<CosmosBodyDefinition> collisionCatalogSource; // identity key
    private static Map<String, List<CosmosBodyDefinition>> collisionCatalogById = Map.of();
    private static Set<String> collisionSectorRetained = Set.of();
    private static final Map<String, CosmosDestructionPolicy> POLICY_OVERRIDES = new HashMap<>();
    /**
     * Guarded by synchronizing on the map itself and keyed by generation UUID.
     */
    private static final Map<UUID, ClientCollisionBody> CLIENT_COLLISION_BODIES = new LinkedHashMap<>();
    private record CollisionShape(String bodyId, CosmosBodyKind kind, double x, double y, double z,
                                  double collisionRadius, long visualSeed, boolean destroyed) {
    }

    private record ClientCollisionBody(String bodyId, CosmosBodyKind kind, double x, double y, double z,
                                       double collisionRadius, long visualSeed, boolean destroyed) {
    }

    /**
     * Returns the displacement after clipping it against solid bodies, treating the entity as a
     * sphere. It returns the request unchanged when the entity is outside the configured space
     * dimension or no solid is found, and returns Vec3.f_82478_ when requested is null.
     */
    public static Vec3 resolveSolidAsteroidMovement(Entity entity, Vec3 start, Vec3 requested) {
        if (entity == null || start == null || requested == null
                || !entity.m_9236_().m_46472_().m_135782_().toString().equals(ChampionsCosmosConfig.get().spaceDimension)) {
            return requested == null ? Vec3.f_82478_ : requested;
        }
        AABB clientBox = entity.m_20191_();
        // Entity radius is half the largest box extent, at least 0.2. A 0.6 x 1.8 x 0.6 box gives
        // 0.9.
        double entityRadius = Math.max(0.2, Math.max(clientBox.m_82362_(), Math.max(clientBox.m_82376_(), clientBox.m_82385_())) * 0.5);
        Vec3 centerOffset = clientBox.m_82399_().m_82546_(entity.m_20182_());
        List<CollisionShape> solids = collisionShapes(entity, start, requested, start.m_82549_(centerOffset), entityRadius);
        if (solids.isEmpty()) {
            return requested;
        }
        Vec3 result = requested;
        Vec3 origin = start.m_82549_(centerOffset);
        // Each of the at most 8 passes either pushes the centre out of the deepest overlapping
        // body or sweeps the rest of the motion to the nearest contact and slides. The cap ends
        // alternating pushes between touching bodies; after it, result is returned as it stands.
        for (int pass = 0; pass < 8; pass++) {
            CollisionShape containing = null;
            Vec3 containingNormal = null;
            double containingPush = 0;
            for (CollisionShape definition : solids) {
                Vec3 center = new Vec3(definition.x(), definition.y(), definition.z());
                Vec3 offset = origin.m_82546_(center);
                double baseRadius = definition.collisionRadius() + entityRadius;
                long seed = definition.visualSeed();
                double support = definition.kind() == CosmosBodyKind.ASTEROID
                        ? CosmosAsteroidGeometry.supportRadius(seed, baseRadius, offset.f_82479_, offset.f_82480_, offset.f_82481_)
                        : baseRadius;
                double distance = offset.m_82553_();
                // The push is the overlap depth plus 0.02, so after the correction the sphere sits
                // just outside the surface and the next pass does not find the same overlap.
                // Because containingPush starts at 0, only real overlaps count and the deepest one
                // wins.
                double push = (support - distance) + 0.02;
                if (push <= containingPush) {
                    continue;
                }
                containing = definition;
                // At the exact centre there is no direction to push along, so the push goes along
                // +Y.
                containingNormal = distance < 1e-9 ? new Vec3(0, 1, 0) : offset.m_82490_(1.0 / distance);
                containingPush = push;
            }
            if (containing != null) {
                Vec3 correction = containingNormal.m_82490_(containingPush);
                origin = origin.m_82549_(correction);
                result = result.m_82549_(correction);
                continue;
            }
            // Subtracts the distance the centre has already moved from the start centre, leaving
            // the part of the requested motion not yet swept.
            Vec3 remaining = result.m_82546_(origin.m_82546_(start.m_82549_(centerOffset)));
            if (remaining.m_82556_() < 1e-12) {
                return result;
            }
            CollisionShape nearest = null;
            Vec3 hit = null, hitNormal = null;
            double nearestDistance = Double.POSITIVE_INFINITY;
            Vec3 end = origin.m_82549_(remaining);
            for (CollisionShape definition : solids) {
                Vec3 center = new Vec3(definition.x(), definition.y(), definition.z());
                // Broad phase: bodies farther than radius + entityRadius + 32 from the swept
                // segment are skipped before the exact test.
                double broadRadius = definition.collisionRadius() + entityRadius + 32.0;
                if (distanceToSegmentSqr(center, origin, end) > broadRadius * broadRadius) {
                    continue;
                }
                long seed = definition.visualSeed();
                Vec3 contact = definition.kind() == CosmosBodyKind.ASTEROID
                        ? segmentAsteroid(origin, end, center, definition.collisionRadius() + entityRadius, seed)
                        : segmentSphere(origin, end, center, definition.collisionRadius() + entityRadius);
                if (contact == null) {
                    continue;
                }
                Vec3 normal = contact.m_82546_(center);
                if (normal.m_82556_() < 1e-9) {
                    // A contact at the centre gives no normal, so the reverse of the motion
                    // direction is used, or +Y when there is no motion.
                    normal = remaining.m_82556_() < 1e-9 ? new Vec3(0, 1, 0) : remaining.m_82541_().m_82490_(-1);
                } else {
                    normal = normal.m_82541_();
                }
                // A contact at the origin is ignored when the motion is not heading into the
                // surface (dot product at or above -1e-7), so a body that is being left cannot pin
                // the entity in place.
                if (contact.m_82557_(origin) < 1e-10 && remaining.m_82526_(normal) >= -1e-7) {
                    continue;
                }
                double distance = origin.m_82557_(contact);
                if (distance < nearestDistance) {
                    nearest = definition;
                    hit = contact;
                    hitNormal = normal;
                    nearestDistance = distance;
                }
            }
            if (nearest == null || hit == null || hitNormal == null) {
                return result;
            }
            Vec3 travelled = hit.m_82546_(origin);
            Vec3 leftover = remaining.m_82546_(travelled);
            // Only the part of the leftover motion pointing into the surface is removed. The
            // tangential part stays, so the entity slides along the body.
            double inward = leftover.m_82526_(hitNormal);
            if (inward < 0) {
                leftover = leftover.m_82546_(hitNormal.m_82490_(inward));
            }
            origin = hit;
            // Result becomes the distance travelled from the start centre up to the hit, plus the
            // slide. The next pass sweeps the slide from the hit point.
            result = origin.m_82546_(start.m_82549_(centerOffset)).m_82549_(leftover);
        }
        return result;
    }

    /**
     * The first branch merges registry bodies with bodies received through acceptClientCollision.
     * Received bodies replace registry entries that share an id.
     */
    private static List<CollisionShape> collisionShapes(Entity entity, Vec3 start, Vec3 requested, Vec3 origin, double entityRadius) {
        Map<String, CollisionShape> values = new LinkedHashMap<>();
        if (entity != null && entity.m_9236_().f_46443_) {
            for (CosmosBodyDefinition definition : ChampionsCosmosRegistry.all()) {
                if (definition == null || definition.collisionRadius() <= 0) {
                    continue;
                }
                values.put(definition.id(), new CollisionShape(definition.id(), definition.kind(), definition.x(),
                        definition.y(), definition.z(), definition.collisionRadius(),
                        definition.visualSeedOverride() == null
                                ? PlanetVisualGenerator.stableSeed(definition.id(), 0L)
                                : definition.visualSeedOverride().longValue(),
                        false));
            }
            synchronized (CLIENT_COLLISION_BODIES) {
                for (ClientCollisionBody value : CLIENT_COLLISION_BODIES.values()) {
                    if (value == null || value.destroyed() || value.collisionRadius() <= 0) {
                        continue;
                    }
                    values.put(value.bodyId(), new CollisionShape(value.bodyId(), value.kind(), value.x(),
                            value.y(), value.z(), value.collisionRadius(), value.visualSeed(), value.destroyed()));
                }
            }
            return List.copyOf(values.values());
        }
        List<CosmosBodyDefinition> catalog = definitions();
        List<CosmosBodyDefinition> procedural = new ArrayList<>();
        // Universe seed is 0 unless the entity is in a ServerLevel.
        long universeSeed = entity != null && entity.m_9236_() instanceof ServerLevel seeded ? seeded.m_7328_() : 0L;
        if (entity != null && entity.m_9236_() instanceof ServerLevel serverLevel && start != null && requested != null) {
            int sectorSize = proceduralSectorSize();
            Vec3 end = start.m_82549_(requested);
            double margin = 64.0;
            // Sector range covers the X/Z box of start..end widened by 64. floorDiv rounds
            // negative coordinates down. With sectorSize 512, x running from -10 to 5 widens to
            // -74..69 and gives sectors -1..0.
            int minX = Math.floorDiv((int) Math.floor(Math.min(start.f_82479_, end.f_82479_) - margin), sectorSize);
            int maxX = Math.floorDiv((int) Math.floor(Math.max(start.f_82479_, end.f_82479_) + margin), sectorSize);
            int minZ = Math.floorDiv((int) Math.floor(Math.min(start.f_82481_, end.f_82481_) - margin), sectorSize);
            int maxZ = Math.floorDiv((int) Math.floor(Math.max(start.f_82481_, end.f_82481_) + margin), sectorSize);
            // Sector span is capped at 8, so at most 9 x 9 = 81 sectors are scanned per call.
            // Longer moves only see the sectors nearest the minimum corner.
            int span = Math.max(0, Math.min(8, Math.max(maxX - minX, maxZ - minZ)));
            maxX = Math.min(maxX, minX + span);
            maxZ = Math.min(maxZ, minZ + span);
            Set<String> retained = ChampionsCosmosSavedData.get(serverLevel.m_7654_().m_129783_()).persistentIds();
            if (COLLISION_LAZY) {
                // An identity check first skips equals() when the same set object comes back. A
                // set with different contents drops every cached sector, because procedural
                // placement depends on the retained ids.
                if (collisionSectorRetained != retained) {
                    if (!collisionSectorRetained.equals(retained)) {
                        COLLISION_SECTORS.clear();
                    } // an equal retained set keeps the cached sectors
                    collisionSectorRetained = retained;
                }
            } else if (!collisionSectorRetained.equals(retained)) {
                COLLISION_SECTORS.clear();
                collisionSectorRetained = retained;
            }
            for (int sx = minX; sx <= maxX; sx++) {
                for (int sz = minZ; sz <= maxZ; sz++) {
                    // The key holds the seed and the sector size, so a change to either one never
                    // reuses a cached sector.
                    CollisionSectorKey key = new CollisionSectorKey(serverLevel.m_7328_(), sx, sz, sectorSize);
                    List<CosmosBodyDefinition> sector = COLLISION_SECTORS.get(key);
                    if (sector == null) {
                        sector = ChampionsCosmosRegistry.spacedProcedural(serverLevel.m_7328_(), sx, sz,
                                retained);
                        COLLISION_SECTORS.put(key, sector);
                    }
                    procedural.addAll(sector);
                }
            }
        }
        // A null reach turns off the reach filter, so every body is tested.
        CosmosCollisionReach reach = origin == null || requested == null ? null
                : CosmosCollisionReach.of(origin.f_82479_, origin.f_82480_, origin.f_82481_,
                requested.f_82479_, requested.f_82480_, requested.f_82481_, entityRadius);
        // Reach filtering is turned off when the start already lies inside a body, so every body
        // is kept and the push-out pass can see the overlap.
        if (reach != null && (startsInside(reach, catalog) || startsInside(reach, procedural))) {
            reach = null;
        }
        if (COLLISION_LAZY) {
            return collisionShapesLazy(entity, catalog, procedural, reach, universeSeed);
        }
        Map<String, CollisionShape> result = new LinkedHashMap<>();
        Set<String> outOfReach = new HashSet<>();
        // Catalog entries take precedence by id. A procedural entry whose id matches a catalog
        // entry that is out of reach is skipped as well, through outOfReach.
        for (CosmosBodyDefinition definition : catalog) {
            if (definition == null || definition.collisionRadius() <= 0) {
                continue;
            }
            if (reach != null && !reach.mayTouch(definition.x(), definition.y(), definition.z(), definition.collisionRadius())) {
                outOfReach.add(definition.id());
                continue;
            }
            if (bodyDestroyed(entity, definition)) {
                continue;
            }
            result.put(definition.id(), new CollisionShape(definition.id(), definition.kind(), definition.x(),
                    definition.y(), definition.z(), definition.collisionRadius(),
                    geometrySeed(entity, definition, universeSeed), false));
        }
        for (CosmosBodyDefinition definition : procedural) {
            if (definition == null || definition.collisionRadius() <= 0
                    || result.containsKey(definition.id()) || outOfReach.contains(definition.id())) {
                continue;
            }
            if (reach != null && !reach.mayTouch(definition.x(), definition.y(), definition.z(), definition.collisionRadius())) {
                outOfReach.add(definition.id());
                continue;
            }
            if (bodyDestroyed(entity, definition)) {
                continue;
            }
            result.putIfAbsent(definition.id(), new CollisionShape(definition.id(), definition.kind(), definition.x(),
                    definition.y(), definition.z(), definition.collisionRadius(),
                    geometrySeed(entity, definition, universeSeed), false));
        }
        return List.copyOf(result.values());
    }

    private static List<CollisionShape> collisionShapesLazy(Entity entity, List<CosmosBodyDefinition> catalog,
                                                            List<CosmosBodyDefinition> procedural,
                                                            CosmosCollisionReach reach, long universeSeed) {
        return collisionPick(catalog, procedural, reach, definition -> bodyDestroyed(entity, definition),
                definition -> new CollisionShape(definition.id(), definition.kind(), definition.x(),
                        definition.y(), definition.z(), definition.collisionRadius(),
                        geometrySeed(entity, definition, universeSeed), false));
    }

    /**
     * Picks the same bodies as the eager branch of collisionShapes: catalog entries win by id, and
     * out-of-reach catalog twins hide procedural entries with the same id. A destroyed catalog
     * entry does not hide a procedural twin.
     */
    static <T> List<T> collisionPick(List<CosmosBodyDefinition> catalog, List<CosmosBodyDefinition> procedural,
                                     CosmosCollisionReach reach,
                                     Predicate<CosmosBodyDefinition> destroyed,
                                     Function<CosmosBodyDefinition, T> shape) {
        Map<String, T> result = new LinkedHashMap<>();
        for (CosmosBodyDefinition definition : catalog) {
            if (definition == null || definition.collisionRadius() <= 0
                    || (reach != null && !reach.mayTouch(definition.x(), definition.y(), definition.z(), definition.collisionRadius()))
                    || destroyed.test(definition)) {
                continue;
            }
            result.put(definition.id(), shape.apply(definition));
        }
        // Returning early here skips building the id index when there is nothing procedural to
        // merge.
        if (procedural.isEmpty()) {
            return List.copyOf(result.values());
        }
        Map<String, List<CosmosBodyDefinition>> catalogById = collisionCatalogById(catalog);
        // Allocated only when the first procedural entry falls out of reach.
        Set<String> proceduralOutOfReach = null;
        for (CosmosBodyDefinition definition : procedural) {
            if (definition == null || definition.collisionRadius() <= 0
                    || result.containsKey(definition.id())
                    || shadowedOutOfReach(catalogById.get(definition.id()), reach)
                    || (proceduralOutOfReach != null && proceduralOutOfReach.contains(definition.id()))) {
                continue;
            }
            if (reach != null && !reach.mayTouch(definition.x(), definition.y(), definition.z(), definition.collisionRadius())) {
                if (proceduralOutOfReach == null) {
                    proceduralOutOfReach = new HashSet<>();
                }
                proceduralOutOfReach.add(definition.id());
                continue;
            }
            if (destroyed.test(definition)) {
                continue;
            }
            result.putIfAbsent(definition.id(), shape.apply(definition));
        }
        return List.copyOf(result.values());
    }

    /**
     * The index is cached by list reference. A catalog changed in place under the same reference
     * keeps the old index, so callers pass a new list when the contents change.
     */
    private static Map<String, List<CosmosBodyDefinition>> collisionCatalogById(List<CosmosBodyDefinition> catalog) {
        // Rebuilt only when the catalog list identity changes.
        if (catalog != collisionCatalogSource) {
            Map<String, List<CosmosBodyDefinition>> byId = new HashMap<>();
            for (CosmosBodyDefinition definition : catalog) {
                if (definition != null) {
                    byId.computeIfAbsent(definition.id(), ignored -> new ArrayList<>(1)).add(definition);
                }
            }
            collisionCatalogById = byId;
            collisionCatalogSource = catalog;
        }
        return collisionCatalogById;
    }

    /**
     * Twins is null when no catalog entry has this id. Twins with a radius of 0 or less never hide
     * anything.
     */
    private static boolean shadowedOutOfReach(List<CosmosBodyDefinition> twins, CosmosCollisionReach reach) {
        if (twins == null || reach == null) {
            return false;
        }
        for (CosmosBodyDefinition twin : twins) {
            if (twin.collisionRadius() > 0
                    && !reach.mayTouch(twin.x(), twin.y(), twin.z(), twin.collisionRadius())) {
                return true;
            }
        }
        return false;
    }

    private static boolean startsInside(CosmosCollisionReach reach, List<CosmosBodyDefinition> definitions) {
        for (CosmosBodyDefinition definition : definitions) {
            if (definition != null && definition.collisionRadius() > 0
                    && reach.inside(definition.x(), definition.y(), definition.z(), definition.collisionRadius())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Entries are keyed by generation, and a repeat generation replaces its entry. A removal or a
     * DESTROYED state drops that generation and also every entry with the same bodyId, whatever
     * its generation.
     */
    public static void acceptClientCollision(CosmosBodyStateS2C packet) {
        if (packet == null || packet.generation() == null || packet.bodyId().isBlank()) {
            return;
        }
        synchronized (CLIENT_COLLISION_BODIES) {
            if (packet.remove() || packet.state() == CosmosBodyState.DESTROYED) {
                CLIENT_COLLISION_BODIES.remove(packet.generation());
                CLIENT_COLLISION_BODIES.values().removeIf(value ->
                        value != null && packet.bodyId().equals(value.bodyId()));
                return;
            }
            CLIENT_COLLISION_BODIES.put(packet.generation(), new ClientCollisionBody(packet.bodyId(),
                    packet.kind(), packet.x(), packet.y(), packet.z(), packet.collisionRadius(),
                    packet.visualSeed(), false));
        }
    }

    public static void clearClientCollision() {
        synchronized (CLIENT_COLLISION_BODIES) {
            CLIENT_COLLISION_BODIES.clear();
        }
    }

    public static void clearClientCollision(UUID generation) {
        if (generation == null) {
            return;
        }
        synchronized (CLIENT_COLLISION_BODIES) {
            CLIENT_COLLISION_BODIES.remove(generation);
        }
    }

    /**
     * Squared distance from the point to the segment. The projection is clamped to 0..1 and a
     * zero-length segment falls back to the start. Point (5,3,0) against (0,0,0)-(10,0,0) gives
     * fraction 0.5 and 9.
     */
    private static double distanceToSegmentSqr(Vec3 point, Vec3 start, Vec3 end) {
        Vec3 direction = end.m_82546_(start);
        double lengthSquared = direction.m_82556_();
        if (lengthSquared < 1e-12) {
            return point.m_82557_(start);
        }
        double fraction = point.m_82546_(start).m_82526_(direction) / lengthSquared;
        fraction = Math.max(0, Math.min(1, fraction));
        return point.m_82557_(start.m_82549_(direction.m_82490_(fraction)));
    }

    private static Vec3 resolveSlide(Vec3 velocity, Vec3 corrected, Vec3 requested) {
        if (velocity == null || requested == null || corrected == null || requested.m_82556_() < 1e-9) {
            return velocity;
        }
        Vec3 blocked = requested.m_82546_(corrected);
        if (blocked.m_82556_() < 1e-9) {
            return velocity;
        }
        Vec3 normal = blocked.m_82541_();
        double inward = velocity.m_82526_(normal);
        return inward > 0 ? velocity.m_82546_(normal.m_82490_(inward)) : velocity;
    }

    /**
     * Looks up records for the player, or for a pod whose m_6688_ is a ServerPlayer, trying
     * recordFor with true and then false. Without a player it reads the shared saved data. With no
     * server, bodies count as intact.
     */
    private static boolean bodyDestroyed(Entity entity, CosmosBodyDefinition definition) {
        ServerPlayer player = null;
        if (entity instanceof ServerPlayer serverPlayer) {
            player = serverPlayer;
        } else if (entity instanceof SpacePodEntity pod && pod.m_6688_() instanceof ServerPlayer passenger) {
            player = passenger;
        }
        if (player != null) {
            ChampionsCosmosSavedData.BodyRecord record = recordFor(definition, player, true);
            if (record == null) {
                record = recordFor(definition, player, false);
            }
            return record != null && (record.state() == CosmosBodyState.DESTROYED || record.miningBroken());
        }
        if (server == null) {
            return false;
        }
        ChampionsCosmosSavedData.BodyRecord record = ChampionsCosmosSavedData.get(server.m_129783_())
                .body(definition.id());
        return record != null && (record.state() == CosmosBodyState.DESTROYED || record.miningBroken());
    }

    /**
     * Seed precedence is the definition override, then the player record's visual identity, then
     * stableSeed of the id and the universe seed.
     */
    private static long geometrySeed(Entity entity, CosmosBodyDefinition definition, long universeSeed) {
        if (definition == null) {
            return 0L;
        }
        if (definition.hasVisualSeedOverride()) {
            return definition.visualSeedOverride();
        }
        ServerPlayer player = null;
        if (entity instanceof ServerPlayer serverPlayer) {
            player = serverPlayer;
        } else if (entity instanceof SpacePodEntity pod && pod.m_6688_() instanceof ServerPlayer passenger) {
            player = passenger;
        }
        if (player != null) {
            ChampionsCosmosSavedData.BodyRecord record = recordFor(definition, player, true);
            if (record == null) {
                record = recordFor(definition, player, false);
            }
            if (record != null && record.hasVisualIdentity()) {
                return record.visualSeed();
            }
        }
        return PlanetVisualGenerator.stableSeed(definition.id(), universeSeed);
    }

    /**
     * Returns start when it is already inside. Otherwise it samples the segment and bisects the
     * first crossing 8 times, which narrows the hit to 1/256 of a sample step. It returns the
     * inside point, or null when there is no hit.
     */
    private static Vec3 segmentAsteroid(Vec3 start, Vec3 end, Vec3 center, double baseRadius, long seed) {
        Vec3 direction = end.m_82546_(start);
        if (containsAsteroid(start, center, baseRadius, seed)) {
            return start;
        }
        // Sample step is 22% of the radius, at least 0.25, with 16 to 4096 samples. A length of 10
        // with radius 5 gives a step of 1.1, so 10 samples, raised to 16.
        int samples = (int) Math.max(16, Math.ceil(direction.m_82553_() / Math.max(0.25, baseRadius * 0.22)));
        samples = Math.min(4096, samples);
        Vec3 previous = start;
        for (int i = 1; i <= samples; i++) {
            double t = (double) i / samples;
            Vec3 candidate = start.m_82549_(direction.m_82490_(t));
            if (!containsAsteroid(candidate, center, baseRadius, seed)) {
                previous = candidate;
                continue;
            }
            Vec3 outside = previous, inside = candidate;
            for (int iteration = 0; iteration < 8; iteration++) {
                Vec3 middle = outside.m_82549_(inside.m_82546_(outside).m_82490_(0.5));
                if (containsAsteroid(middle, center, baseRadius, seed)) {
                    inside = middle;
                } else {
                    outside = middle;
                }
            }
            return inside;
        }
        return null;
    }

    private static boolean containsAsteroid(Vec3 point, Vec3 center, double baseRadius, long seed) {
        Vec3 offset = point.m_82546_(center);
        double distance = offset.m_82553_();
        // The centre counts as inside, which avoids a support lookup along a zero direction.
        if (distance <= 1e-9) {
            return true;
        }
        return distance <= CosmosAsteroidGeometry.supportRadius(seed, baseRadius, offset.f_82479_, offset.f_82480_, offset.f_82481_);
    }

    private static CosmosDestructionPolicy effectivePolicy(CosmosBodyDefinition definition) {
        return definition == null || ChampionsCosmosRegistry.isFixed(definition.id())
                ? CosmosDestructionPolicy.INDESTRUCTIBLE
                : POLICY_OVERRIDES.getOrDefault(definition.id(), definition.destructionPolicy());
    }

    private record CollisionSectorKey(long seed, int x, int z, int sectorSize) {
    }
}

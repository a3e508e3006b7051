package com.dragonminez.champions.cosmos;
import com.dragonminez.champions.api.cosmos.CosmosBodyTravelEvent;
import com.dragonminez.champions.instance.ChampionsInstanceService;
import com.dragonminez.champions.network.CosmosBodyStateS2C;
import com.dragonminez.common.init.entities.SpacePodEntity;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "dragonminez")
public final class ChampionsCosmosService {

    private static volatile MinecraftServer server;

	/**
	 * Holds the retained-id set the cached collision sectors were built with.
	 */
	private static Set<String> collisionSectorRetained = Set.of();

	private static final Map<String, CosmosDestructionPolicy> POLICY_OVERRIDES = new HashMap<>();

    /**
     * Keyed by generation UUID, in insertion order. Every access synchronizes on this map.
     */
    private static final Map<UUID, ClientCollisionBody> CLIENT_COLLISION_BODIES = new LinkedHashMap<>();

	private record CollisionSectorKey(long seed, int x, int z, int sectorSize) {
	}

	private record CollisionShape(String bodyId, CosmosBodyKind kind, double x, double y, double z,
								  double collisionRadius, long visualSeed, boolean destroyed) {
	}

    private record ClientCollisionBody(String bodyId, CosmosBodyKind kind, double x, double y, double z,
									   double collisionRadius, long visualSeed, boolean destroyed) {
    }

    /**
     * Resolves a requested movement against solid cosmos bodies and returns the movement to apply,
     * relative to oldPosition. Outside the configured space dimension the request passes through
     * unchanged. A null entity or oldPosition also passes it through, and a null request yields a
     * fixed constant vector.
     */
    public static Vec3 resolveSolidAsteroidMovement(Entity entity, Vec3 oldPosition, Vec3 requested) {
        if (entity == null || oldPosition == null || requested == null) {
            return requested == null ? Vec3.f_82478_ : requested;
        }
		if (!entity.m_9236_().m_46472_().m_135782_().toString().equals(ChampionsCosmosConfig.get().spaceDimension)) {
			return requested;
		}
        AABB box = entity.m_20191_();
		// Treats the entity as a sphere of half its largest box extent, at least 0.2. For example,
		// a 0.6 x 1.8 x 0.6 box gives a radius of 0.9.
		double entityRadius = Math.max(0.2, Math.max(box.m_82362_(), Math.max(box.m_82376_(), box.m_82385_())) * 0.5);
		Vec3 boxCenter = box.m_82399_();
		Vec3 entityOrigin = entity.m_20182_();
		// Collision runs at the box center, not the entity origin. Every position below carries
		// this offset, and it is subtracted again when the movement is rebuilt.
		Vec3 offset = boxCenter.m_82546_(entityOrigin);
		List<CollisionShape> bodies = collisionShapes(entity, oldPosition, requested, oldPosition.m_82549_(offset), entityRadius);
		if (bodies.isEmpty()) {
			return requested;
		}
		Vec3 previous = oldPosition.m_82549_(offset);
		Vec3 current = previous;
		Vec3 desired = requested;
		// Each pass either pushes out of one body or clips one sweep. After 8 passes the current
		// movement is returned even if it is still unresolved.
		for (int iteration = 0; iteration < 8; iteration++) {
			// Push out of the body that is penetrated the deepest, if any
			CollisionShape deepest = null;
			Vec3 deepestNormal = null;
			double deepestDepth = 0.0;
			for (CollisionShape body : bodies) {
				Vec3 center = new Vec3(body.x(), body.y(), body.z());
				Vec3 normal = current.m_82546_(center);
				double outerRadius = body.collisionRadius() + entityRadius;
				long bodyVisualSeed = body.visualSeed();
				double surfaceRadius = body.kind() == CosmosBodyKind.ASTEROID
						? CosmosAsteroidGeometry.supportRadius(
							bodyVisualSeed,
							outerRadius,
							normal.f_82479_,
							normal.f_82480_,
							normal.f_82481_)
						: outerRadius;
				double distance = normal.m_82553_();
				// The 0.02 margin leaves the entity slightly outside the surface, so the next pass
				// does not see it as still touching. Depth is positive only while penetrating.
				double depth = surfaceRadius - distance + 0.02;
                // Because deepestDepth starts at 0, only bodies that are actually penetrated can
                // be selected.
                if (depth <= deepestDepth) {
                    continue;
                }
                deepest = body;
                // At the exact center there is no outward direction, so the push goes straight up.
                deepestNormal = distance < 1.0e-9 ? new Vec3(0.0, 1.0, 0.0) : normal.m_82490_(1.0 / distance);
                deepestDepth = depth;
            }
            if (deepest != null) {
                Vec3 correction = deepestNormal.m_82490_(deepestDepth);
                current = current.m_82549_(correction);
                // The push is added to the result too, so the returned movement includes the
                // escape.
                desired = desired.m_82549_(correction);
                continue;
            }
            // This is the movement still left: the full desired movement minus what has already
            // been travelled from the starting center.
            Vec3 originalMovement = desired.m_82546_(current.m_82546_(oldPosition.m_82549_(offset)));
            if (originalMovement.m_82556_() < 1.0e-12) {
                return desired;
            }

            // Sweep the remaining movement and stop at the nearest surface
            Vec3 contactPoint = null;
            Vec3 contactNormal = null;
            double contactDistance = Double.POSITIVE_INFINITY;
            for (CollisionShape body : bodies) {
                Vec3 center = new Vec3(body.x(), body.y(), body.z());
                // Broad phase: bodies more than 32 blocks beyond their combined radius from the
                // path are skipped before the costlier shape test.
                double broadRadius = body.collisionRadius() + entityRadius + 32.0;
                if (distanceToSegmentSqr(center, current, current.m_82549_(originalMovement)) > broadRadius * broadRadius) {
                    continue;
                }
                long bodyVisualSeed = body.visualSeed();
                Vec3 hit = body.kind() == CosmosBodyKind.ASTEROID
                        ? segmentAsteroid(current, current.m_82549_(originalMovement), center, body.collisionRadius() + entityRadius, bodyVisualSeed)
                        : segmentSphere(current, current.m_82549_(originalMovement), center, body.collisionRadius() + entityRadius);
                if (hit == null) {
                    continue;
                }
                Vec3 normal = hit.m_82546_(center);
                if (normal.m_82556_() < 1.0e-9) {
                    // A hit at the center has no normal. It falls back to the reverse of the
                    // movement, or straight up if there is no movement.
                    normal = originalMovement.m_82556_() < 1.0e-9
                            ? new Vec3(0.0, 1.0, 0.0)
							: originalMovement.m_82541_().m_82490_(-1.0);
				} else {
					normal = normal.m_82541_();
				}
				double travelDirection = originalMovement.m_82526_(normal);
				// A contact at the start point is ignored when moving along or away from the
				// surface. Without this, resting contact would block every move away.
				if (hit.m_82557_(current) < 1.0e-10 && travelDirection >= -1.0e-7) {
					continue;
				}
                double distance = current.m_82557_(hit);
                if (distance < contactDistance) {
                    contactPoint = hit;
                    contactNormal = normal;
                    contactDistance = distance;
                }
            }
            if (contactPoint == null || contactNormal == null) {
                return desired;
            }

			Vec3 allowedMovement = contactPoint.m_82546_(current);
			Vec3 unusedMovement = originalMovement.m_82546_(allowedMovement);
			double inwardSpeed = unusedMovement.m_82526_(contactNormal);
			// The normal points outward, so only a negative component moves into the body.
			// Removing it turns the leftover motion into a slide along the surface.
			if (inwardSpeed < 0.0) {
				unusedMovement = unusedMovement.m_82546_(contactNormal.m_82490_(inwardSpeed));
			}
			current = contactPoint;
			Vec3 resolvedOrigin = current.m_82546_(oldPosition.m_82549_(offset));
			desired = resolvedOrigin.m_82549_(unusedMovement);
		}
		return desired;
	}

	/**
	 * In the branch below, registry bodies are merged with bodies received through
	 * acceptClientCollision; a later entry with the same id replaces an earlier one. Otherwise,
	 * definitions and nearby procedural sectors are filtered to those the movement can reach,
	 * skipping destroyed bodies.
	 */
	private static List<CollisionShape> collisionShapes(Entity entity, Vec3 oldPosition, Vec3 requested,
														Vec3 origin, double entityRadius) {
		Map<String, CollisionShape> shapes = new LinkedHashMap<>();
		if (entity != null && entity.m_9236_().f_46443_) {
			for (CosmosBodyDefinition body : ChampionsCosmosRegistry.all()) {
				if (body == null || body.collisionRadius() <= 0.0) {
					continue;
				}
				shapes.put(body.id(), new CollisionShape(
						body.id(),
						body.kind(),
						body.x(),
						body.y(),
						body.z(),
						body.collisionRadius(),
						body.visualSeedOverride() == null ? PlanetVisualGenerator.stableSeed(body.id(), 0L) : body.visualSeedOverride().longValue(),
						false));
			}
            synchronized (CLIENT_COLLISION_BODIES) {
                for (ClientCollisionBody body : CLIENT_COLLISION_BODIES.values()) {
                    if (body == null || body.destroyed() || body.collisionRadius() <= 0.0) {
                        continue;
                    }
                    shapes.put(body.bodyId(), new CollisionShape(
                            body.bodyId(),
                            body.kind(),
                            body.x(),
                            body.y(),
                            body.z(),
                            body.collisionRadius(),
                            body.visualSeed(),
                            body.destroyed()));
                }
            }
			// The copy lets the caller iterate after the lock is released.
			return List.copyOf(shapes.values());
		}

		List<CosmosBodyDefinition> definitions = definitions();
		List<CosmosBodyDefinition> nearbyProcedural = new ArrayList<>();
		long universeSeed = entity != null && entity.m_9236_() instanceof ServerLevel level ? level.m_7328_() : 0L;
		if (entity != null && entity.m_9236_() instanceof ServerLevel level && oldPosition != null && requested != null) {
			int sectorSize = proceduralSectorSize();
			Vec3 newPosition = oldPosition.m_82549_(requested);
			double reach = 64.0;
			// The sector range covers the start and end X/Z, widened by 64 blocks. floorDiv keeps
			// negative coordinates in the lower sector: with a size of 512, -1 maps to -1, not 0.
			int minimumX = Math.floorDiv((int) Math.floor(Math.min(oldPosition.f_82479_, newPosition.f_82479_) - reach), sectorSize);
			int maximumX = Math.floorDiv((int) Math.floor(Math.max(oldPosition.f_82479_, newPosition.f_82479_) + reach), sectorSize);
			int minimumZ = Math.floorDiv((int) Math.floor(Math.min(oldPosition.f_82481_, newPosition.f_82481_) - reach), sectorSize);
			int maximumZ = Math.floorDiv((int) Math.floor(Math.max(oldPosition.f_82481_, newPosition.f_82481_) + reach), sectorSize);
			// The span is capped at 8, so at most 9 x 9 sectors are loaded per call.
			int sectorSpan = Math.max(0, Math.min(8, Math.max(maximumX - minimumX, maximumZ - minimumZ)));
			maximumX = Math.min(maximumX, minimumX + sectorSpan);
			maximumZ = Math.min(maximumZ, minimumZ + sectorSpan);
			Set<String> retained = ChampionsCosmosSavedData.get(level.m_7654_().m_129783_()).persistentIds();
			// Generated sectors depend on the retained ids, so cached sectors are dropped whenever
			// that set changes.
			if (!collisionSectorRetained.equals(retained)) {
				COLLISION_SECTORS.clear();
				collisionSectorRetained = retained;
			}
			for (int x = minimumX; x <= maximumX; x++) {
				for (int z = minimumZ; z <= maximumZ; z++) {
					// The seed and sector size are part of the key, so a different world or size
					// never reuses a cached sector.
					CollisionSectorKey key = new CollisionSectorKey(level.m_7328_(), x, z, sectorSize);
					List<CosmosBodyDefinition> sector = COLLISION_SECTORS.get(key);
					if (sector == null) {
						sector = ChampionsCosmosRegistry.spacedProcedural(level.m_7328_(), x, z, retained);
						COLLISION_SECTORS.put(key, sector);
					}
					nearbyProcedural.addAll(sector);
				}
			}
		}
		CosmosCollisionReach movementReach = origin == null || requested == null ? null : CosmosCollisionReach.of(
				origin.f_82479_,
				origin.f_82480_,
				origin.f_82481_,
				requested.f_82479_,
				requested.f_82480_,
				requested.f_82481_,
				entityRadius);
		// When the entity starts inside any body, reach filtering is turned off so that body is
		// still available for the push-out pass.
		if (movementReach != null && (startsInside(movementReach, definitions) || startsInside(movementReach, nearbyProcedural))) {
			movementReach = null;
		}
		Map<String, CollisionShape> catalogue = new LinkedHashMap<>();
		// This records ids already rejected by reach, so a procedural body with the same id is not
		// added back.
		Set<String> filteredOut = new HashSet<>();
		for (CosmosBodyDefinition body : definitions) {
			if (body == null || body.collisionRadius() <= 0.0) {
				continue;
			}
			if (movementReach != null && !movementReach.mayTouch(body.x(), body.y(), body.z(), body.collisionRadius())) {
				filteredOut.add(body.id());
				continue;
			}
			if (bodyDestroyed(entity, body)) {
				continue;
			}
			catalogue.put(body.id(), new CollisionShape(
					body.id(),
					body.kind(),
					body.x(),
					body.y(),
					body.z(),
					body.collisionRadius(),
					geometrySeed(entity, body, universeSeed),
					false));
		}
		for (CosmosBodyDefinition body : nearbyProcedural) {
			// A catalogue definition wins over a procedural body with the same id.
			if (body == null || body.collisionRadius() <= 0.0 || catalogue.containsKey(body.id()) || filteredOut.contains(body.id())) {
				continue;
			}
			if (movementReach != null && !movementReach.mayTouch(body.x(), body.y(), body.z(), body.collisionRadius())) {
				filteredOut.add(body.id());
				continue;
			}
			if (bodyDestroyed(entity, body)) {
				continue;
			}
			catalogue.putIfAbsent(body.id(), new CollisionShape(
					body.id(),
					body.kind(),
					body.x(),
					body.y(),
					body.z(),
					body.collisionRadius(),
					geometrySeed(entity, body, universeSeed),
					false));
		}
		return List.copyOf(catalogue.values());
	}

	private static boolean startsInside(CosmosCollisionReach reach, List<CosmosBodyDefinition> definitions) {
		for (CosmosBodyDefinition definition : definitions) {
			if (definition != null && definition.collisionRadius() > 0.0
					&& reach.inside(definition.x(), definition.y(), definition.z(), definition.collisionRadius())) {
				return true;
			}
		}
		return false;
	}

    /**
     * Client bodies are keyed by generation. A removal or a DESTROYED state drops that generation
     * and every entry with the same body id. A blank id is ignored.
     */
    public static void acceptClientCollision(CosmosBodyStateS2C packet) {
        if (packet == null || packet.generation() == null || packet.bodyId().isBlank()) {
            return;
        }
        synchronized (CLIENT_COLLISION_BODIES) {
            if (packet.remove() || packet.state() == CosmosBodyState.DESTROYED) {
                CLIENT_COLLISION_BODIES.remove(packet.generation());
                CLIENT_COLLISION_BODIES.values().removeIf(body -> body != null && packet.bodyId().equals(body.bodyId()));
                return;
            }
            CLIENT_COLLISION_BODIES.put(packet.generation(), new ClientCollisionBody(
                    packet.bodyId(),
                    packet.kind(),
                    packet.x(),
                    packet.y(),
                    packet.z(),
                    packet.collisionRadius(),
                    packet.visualSeed(),
                    false));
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
	 * Returns the squared distance from the point to the segment, with the projection clamped to
	 * the segment's ends. A segment of near-zero length is measured from its start.
	 */
	private static double distanceToSegmentSqr(Vec3 point, Vec3 start, Vec3 end) {
		Vec3 direction = end.m_82546_(start);
		double lengthSq = direction.m_82556_();
		if (lengthSq < 1.0e-12) {
			return point.m_82557_(start);
		}
		double t = point.m_82546_(start).m_82526_(direction) / lengthSq;
		t = Math.max(0.0, Math.min(1.0, t));
		return point.m_82557_(start.m_82549_(direction.m_82490_(t)));
	}

	/**
	 * Removes the part of velocity that points along the blocked direction (requested minus
	 * corrected), and only when it points that way.
	 */
	private static Vec3 resolveSlide(Vec3 velocity, Vec3 corrected, Vec3 requested) {
		if (velocity == null || requested == null || corrected == null || requested.m_82556_() < 1.0e-9) {
			return velocity;
		}
		Vec3 blocked = requested.m_82546_(corrected);
		if (blocked.m_82556_() < 1.0e-9) {
			return velocity;
		}
		Vec3 normal = blocked.m_82541_();
		double inward = velocity.m_82526_(normal);
		return inward > 0.0 ? velocity.m_82546_(normal.m_82490_(inward)) : velocity;
	}

	/**
	 * Player-specific records are checked first, then the world's shared record. With no player
	 * and no server, a body counts as intact. A mining break counts as destroyed.
	 */
	private static boolean bodyDestroyed(Entity entity, CosmosBodyDefinition definition) {
		ServerPlayer player = null;
		if (entity instanceof ServerPlayer value) {
			player = value;
		} else if (entity instanceof SpacePodEntity spacePod && spacePod.m_6688_() instanceof ServerPlayer value) {
			player = value;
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
		ChampionsCosmosSavedData.BodyRecord record = ChampionsCosmosSavedData.get(server.m_129783_()).body(definition.id());
		return record != null && (record.state() == CosmosBodyState.DESTROYED || record.miningBroken());
	}

	/**
	 * Seed priority is the definition override, then the player record's visual identity, then a
	 * stable seed from the id and the universe seed.
	 */
	private static long geometrySeed(Entity entity, CosmosBodyDefinition definition, long universeSeed) {
		if (definition == null) {
			return 0L;
		}
		if (definition.hasVisualSeedOverride()) {
			return definition.visualSeedOverride();
		}
		ServerPlayer player = null;
		if (entity instanceof ServerPlayer value) {
			player = value;
		} else if (entity instanceof SpacePodEntity spacePod && spacePod.m_6688_() instanceof ServerPlayer value) {
			player = value;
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
	 * Returns start if it is already inside, null if the path never enters, and otherwise a point
	 * just inside the surface.
	 */
	private static Vec3 segmentAsteroid(Vec3 start, Vec3 end, Vec3 center, double maxRadius, long seed) {
		Vec3 direction = end.m_82546_(start);
		if (containsAsteroid(start, center, maxRadius, seed)) {
			return start;
		}
		// Each step is 22% of the radius, but at least 0.25, with at least 16 and at most 4096
		// steps. For example, a 10-block path at radius 5 needs 10 steps and is raised to 16.
		int steps = (int) Math.max(16.0, Math.ceil(direction.m_82553_() / Math.max(0.25, maxRadius * 0.22)));
		steps = Math.min(4096, steps);
		Vec3 before = start;
		for (int i = 1; i <= steps; i++) {
			double t = i / (double) steps;
			Vec3 after = start.m_82549_(direction.m_82490_(t));
			if (containsAsteroid(after, center, maxRadius, seed)) {
				// Refine the entry point by bisection
				Vec3 outside = before;
				Vec3 inside = after;
				// Eight halvings narrow the entry point to 1/256 of one step.
				for (int j = 0; j < 8; j++) {
					Vec3 middle = outside.m_82549_(inside.m_82546_(outside).m_82490_(0.5));
					if (containsAsteroid(middle, center, maxRadius, seed)) {
						inside = middle;
					} else {
						outside = middle;
					}
				}
				return inside;
			}
			before = after;
		}
		return null;
	}

	private static boolean containsAsteroid(Vec3 point, Vec3 center, double maxRadius, long seed) {
		Vec3 offset = point.m_82546_(center);
		double distance = offset.m_82553_();
		// The center itself counts as inside, since it has no direction to sample.
		if (distance <= 1.0e-9) {
			return true;
		}
		return distance <= CosmosAsteroidGeometry.supportRadius(seed, maxRadius, offset.f_82479_, offset.f_82480_, offset.f_82481_);
	}

	/**
	 * Fixed registry bodies are always indestructible. Otherwise an override applies before the
	 * definition's own policy.
	 */
	private static CosmosDestructionPolicy effectivePolicy(CosmosBodyDefinition definition) {
		return definition == null || ChampionsCosmosRegistry.isFixed(definition.id())
				? CosmosDestructionPolicy.INDESTRUCTIBLE
				: POLICY_OVERRIDES.getOrDefault(definition.id(), definition.destructionPolicy());
	}

	/**
	 * The order matters: the body's current state wins, then policy and story protection, then
	 * instance, config, dominion and integration checks.
	 */
	private static CosmosDestructionDisplay destructionDisplay(CosmosBodyDefinition definition, CosmosBodyState state,
															  ServerPlayer player) {
		if (definition == null || player == null) {
			return CosmosDestructionDisplay.UNKNOWN;
		}
		if (state == CosmosBodyState.DESTROYED) {
			return CosmosDestructionDisplay.DESTROYED;
		}
		if (state != null && state.destructive()) {
			return CosmosDestructionDisplay.DESTROYING;
		}
		CosmosDestructionPolicy policy = effectivePolicy(definition);
		if (policy == CosmosDestructionPolicy.INDESTRUCTIBLE || definition.protectedByStory()) {
			return CosmosDestructionDisplay.INDESTRUCTIBLE;
		}
		if (policy == CosmosDestructionPolicy.INSTANCE_TEMPORARY
				&& !ChampionsInstanceService.membership(player).isInstance()) {
			return CosmosDestructionDisplay.INSTANCE_ONLY;
		}
		if (policy == CosmosDestructionPolicy.GLOBAL_PERSISTENT
				&& !ChampionsCosmosConfig.get().allowGlobalDestruction) {
			return CosmosDestructionDisplay.DISABLED;
		}
		if (ChampionsCosmosDominion.eligible(definition)) {
			return ChampionsCosmosDominion.shieldShown(player, definition)
					? CosmosDestructionDisplay.SHIELDED
					: CosmosDestructionDisplay.DESTRUCTIBLE;
		}
		if (ChampionsCosmosCoreIntegration.protectsBody(player, definition)) {
			return CosmosDestructionDisplay.PROTECTED;
		}
		return CosmosDestructionDisplay.DESTRUCTIBLE;
	}

	/**
	 * Returns null for a null server or id, an id that does not parse, or a level the server does
	 * not have.
	 */
	private static ServerLevel level(MinecraftServer server, String id) {
		if (server == null || id == null) {
			return null;
		}
		ResourceLocation location = ResourceLocation.m_135820_(id);
		if (location == null) {
			return null;
		}
		return server.m_129880_(ResourceKey.m_135785_(Registries.f_256858_, location));
	}

	private static boolean postTravel(ServerPlayer player, String bodyId, CosmosBodyTravelEvent.Action action) {
		// Forge's post returns true when the event was cancelled, so true here means the travel
		// may go ahead.
		return !MinecraftForge.EVENT_BUS.post(new CosmosBodyTravelEvent(player, bodyId, action));
	}

}

/*
 * Keeps the catalogue of cosmos bodies: fourteen built-in bodies plus definitions loaded from JSON
 * under the cosmos/bodies resource directory on each resource reload. It also generates procedural
 * planets, moons and asteroids per sector from a world seed. The reload builds two immutable maps,
 * one by body id and one by resource path, and publishes them through volatile fields, so each
 * read of a field sees a whole map. It then clears the dimension cache and notifies the service.
 * Lookups pass definitions through the configured dimension override. Generation is deterministic:
 * rawProcedural and rawAsteroids derive every field from mixed seeds, and spacedProcedural filters
 * the results against registered bodies and neighbouring sectors, re-rolling asteroid positions
 * through asteroidVariant.
 */
package com.dragonminez.champions.cosmos;

import com.dragonminez.Env;
import com.dragonminez.LogUtil;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.SimpleJsonResourceReloadListener;
import net.minecraft.util.GsonHelper;
import net.minecraft.util.profiling.ProfilerFiller;
import net.minecraft.world.phys.Vec3;

/**
 * Singleton reload listener. The catalogue and generation methods are all static and read the
 * shared volatile snapshots, so the instance exists to receive reload callbacks through apply.
 */
public final class ChampionsCosmosRegistry extends SimpleJsonResourceReloadListener {
    /**
     * Resource directory scanned on reload. Each JSON file below it becomes one entry passed to
     * apply, keyed by its resource location.
     */
    public static final String DIRECTORY = "cosmos/bodies";
    /**
     * Must stay declared before INSTANCE. Static fields initialise in order, and the constructor
     * passes GSON to the superclass, which would otherwise receive null.
     */
    private static final Gson GSON = new GsonBuilder().create();
    /**
     * Memoises dimension-overridden copies, keyed by id plus NUL plus dimension. It is a
     * concurrent map so computeIfAbsent can run from more than one thread, and it is cleared on
     * every reload so copies of replaced definitions are not served.
     */
    private static final Map<String, CosmosBodyDefinition> DIMENSION_CACHE = new ConcurrentHashMap<>();
    public static final ChampionsCosmosRegistry INSTANCE = new ChampionsCosmosRegistry();

    /**
     * Current catalogue by body id. It starts as the built-ins so lookups work before the first
     * reload. apply replaces the whole map instead of mutating it, and volatile makes the new
     * reference visible to other threads.
     */
    private static volatile Map<String, CosmosBodyDefinition> bodies = builtins();
    /**
     * Definitions by resource location string from the last reload. apply uses them to keep a
     * previously good definition when that file fails to parse. The map is empty until the first
     * reload.
     */
    private static volatile Map<String, CosmosBodyDefinition> bodiesByResource = Map.of();

    /**
     * Multiplies built-in orbit distances, the standalone positions, and the Sun, Earth and Namek
     * radii. BODY_SCALE multiplies the other built-in radii, MOON_DISTANCE_SCALE the moon orbit
     * distances, and PROCEDURAL_SCALE the procedural base radii.
     */
    public static final double SYSTEM_SCALE = 4.0;
    public static final double PROCEDURAL_SCALE = 2.0;
    public static final double BODY_SCALE = 4.0;
    public static final double MOON_DISTANCE_SCALE = 2.5;

    private ChampionsCosmosRegistry() {
        super(GSON, DIRECTORY);
    }

    @Override
    protected void apply(Map<ResourceLocation, JsonElement> resources, ResourceManager manager, ProfilerFiller profiler) {
        // Snapshot the current maps first; they serve as the fallback for files that fail below.
        final Map<String, CosmosBodyDefinition> previous = bodies;
        final Map<String, CosmosBodyDefinition> previousByResource = bodiesByResource;
        // Starting from the built-ins lets a data file with a built-in id replace that body by id,
        // while bodies no file mentions stay present.
        final Map<String, CosmosBodyDefinition> loaded = new LinkedHashMap<>(builtins());
        final Map<String, CosmosBodyDefinition> loadedByResource = new LinkedHashMap<>();
        final List<Map.Entry<ResourceLocation, JsonElement>> entries = new ArrayList<>(resources.entrySet());
        // Sorting by resource location string makes the load order the same on every reload. That
        // order decides which file wins when two share an id, because later entries replace
        // earlier ones in loaded.
        entries.sort(Map.Entry.comparingByKey(Comparator.comparing(ResourceLocation::toString)));
        int rejected = 0;
        for (Map.Entry<ResourceLocation, JsonElement> entry : entries) {
            // fromJson or the JSON conversion may throw; any exception drops to the catch, and the
            // file counts as rejected.
            try {
                final JsonObject object = GsonHelper.m_13918_(entry.getValue(), entry.getKey().toString());
                final CosmosBodyDefinition definition = CosmosBodyDefinition.fromJson(entry.getKey(), object);
                loaded.put(definition.id(), definition);
                // A success fills both maps. The resource map is what lets the next reload fall
                // back to this definition.
                loadedByResource.put(entry.getKey().toString(), definition);
            } catch (Exception exception) {
                // A failed file keeps the definition its resource produced on the previous reload,
                // when there is one, so a broken edit does not remove a body that loaded before.
                // With no earlier definition the file is simply skipped; either way it is counted
                // and logged.
                rejected++;
                CosmosBodyDefinition previousDefinition = previousByResource.get(entry.getKey().toString());
                if (previousDefinition == null) {
                    previousDefinition = previous.get(entry.getKey().toString());
                }
                if (previousDefinition != null) {
                    loaded.put(previousDefinition.id(), previousDefinition);
                }
                if (previousDefinition != null) {
                    loadedByResource.put(entry.getKey().toString(), previousDefinition);
                }
                LogUtil.warn(Env.COMMON, "Ignoring invalid cosmos body {}: {}",
                        entry.getKey(), exception.getMessage());
            }
        }
        // Publish immutable copies. Map.copyOf does not keep the LinkedHashMap order, so the
        // iteration order seen by all() and near() is unspecified.
        bodies = Map.copyOf(loaded);
        bodiesByResource = Map.copyOf(loadedByResource);
        // The cache is cleared after publishing, so overridden copies are rebuilt from the new
        // definitions on their next lookup. The service hook runs last, once both maps and the
        // cache are current.
        DIMENSION_CACHE.clear();
        ChampionsCosmosService.onResourceReload();
        LogUtil.info(Env.COMMON, "Loaded {} cosmos body definition(s) ({} rejected)",
                bodies.size(), rejected);
    }

    /**
     * Trims the id before lookup, so " dragonminez:earth " finds Earth. Null or unknown ids give
     * null, because withConfiguredDimension passes null through.
     */
    public static CosmosBodyDefinition get(String id) {
        return id == null ? null : withConfiguredDimension(bodies.get(id.trim()));
    }

    /**
     * Each body goes through the dimension override into a new list, returned immutable.
     */
    public static List<CosmosBodyDefinition> all() {
        final List<CosmosBodyDefinition> result = new ArrayList<>(bodies.size());
        for (CosmosBodyDefinition value : bodies.values()) {
            result.add(withConfiguredDimension(value));
        }
        return List.copyOf(result);
    }

    /**
     * Returns the input unchanged when no override is configured for its id or the override equals
     * its dimension already. Otherwise it returns a copy with the override dimension, built once
     * per id and dimension and reused from the cache until the next reload.
     */
    public static CosmosBodyDefinition withConfiguredDimension(CosmosBodyDefinition value) {
        if (value == null) {
            return null;
        }
        final String dimension = ChampionsCosmosConfig.dimensionOverride(value.id());
        if (dimension == null || dimension.equals(value.dimension())) {
            return value;
        }
        // The NUL separator keeps id and dimension distinguishable inside the single string key.
        final String cacheKey = value.id() + "\0" + dimension;
        return DIMENSION_CACHE.computeIfAbsent(cacheKey, ignored -> value.withDimension(dimension));
    }

    /**
     * Rebuilds an asteroid whose visual radius exceeds 64 into a small, barren, non-landable
     * asteroid in CANONICAL_DIMENSION surface mode. Null, non-asteroids, and asteroids of radius
     * 64 or less come back unchanged.
     */
    public static CosmosBodyDefinition migrateLegacyRetained(CosmosBodyDefinition value) {
        if (value == null || value.kind() != CosmosBodyKind.ASTEROID
                || value.visualRadius() <= 64.0) {
            return value;
        }
        // Starts from the body's own JSON, so fields not overwritten here carry over from toJson.
        final JsonObject json = value.toJson();
        final long seed = PlanetVisualGenerator.stableSeed(value.id(), 0L);
        // The radius is 8 plus the stable seed (as int) mod 13, so 8 to 20; atmosphere and entry
        // radii sit 8 beyond it. A remainder of 5 gives radius 13 and envelope 21.
        final double radius = 8.0 + Math.floorMod((int) seed, 13);
        json.addProperty("kind", CosmosBodyKind.ASTEROID.name());
        json.addProperty("landable", false);
        json.addProperty("visual_radius", radius);
        json.addProperty("collision_radius", radius);
        json.addProperty("atmosphere_radius", radius + 8.0);
        json.addProperty("entry_radius", radius + 8.0);
        json.addProperty("surface_mode", CosmosSurfaceMode.CANONICAL_DIMENSION.name());
        json.addProperty("visual_profile", PlanetVisualArchetype.BARREN.name());
        json.addProperty("surface_profile", PlanetVisualArchetype.BARREN.name());
        json.addProperty("resource_profile", "asteroid");
        // An existing visual seed wins; the stable id seed is written only when none was stored.
        if (!json.has("visual_seed")) {
            json.addProperty("visual_seed", seed);
        }
        json.addProperty("visual_generation_version", 2);
        // When no resource key can be formed from the id, the original definition is returned
        // unmigrated.
        final ResourceLocation key = ResourceLocation.m_135820_(value.id());
        return key == null ? value : CosmosBodyDefinition.fromJson(key, json);
    }

    /**
     * True exactly for the fourteen built-in ids, by string comparison only. It does not look at
     * the catalogue, so a data file that redefines one of these ids is still reported as fixed.
     * Ids are not trimmed here.
     */
    public static boolean isFixed(String id) {
        if (id == null || id.isBlank()) {
            return false;
        }
        return id.equals("dragonminez:sun")
                || id.equals("dragonminez:mercury")
                || id.equals("dragonminez:venus")
                || id.equals("dragonminez:earth")
                || id.equals("dragonminez:moon")
                || id.equals("dragonminez:mars")
                || id.equals("dragonminez:jupiter")
                || id.equals("dragonminez:europa")
                || id.equals("dragonminez:saturn")
                || id.equals("dragonminez:titan")
                || id.equals("dragonminez:uranus")
                || id.equals("dragonminez:neptune")
                || id.equals("dragonminez:namek")
                || id.equals("dragonminez:vegeta");
    }

    /**
     * Whether the id names a procedural body, decided by the id prefix alone.
     */
    public static boolean proceduralId(String id) {
        return id != null && id.startsWith("dragonminez:procedural/");
    }

    /**
     * Returns catalogue bodies whose centre lies within range of the position, boundary included,
     * comparing squared distances. A negative range is clamped to 0, which leaves only bodies at
     * exactly that point. Only the loaded catalogue is scanned, without dimension overrides, and
     * body size is ignored.
     */
    public static List<CosmosBodyDefinition> near(Vec3 position, double range) {
        final double radius = Math.max(0.0D, range);
        final double radiusSquared = radius * radius;
        final List<CosmosBodyDefinition> result = new ArrayList<>();
        for (CosmosBodyDefinition definition : bodies.values()) {
            final double dx = definition.x() - position.f_82479_;
            final double dy = definition.y() - position.f_82480_;
            final double dz = definition.z() - position.f_82481_;
            if (dx * dx + dy * dy + dz * dz <= radiusSquared) {
                result.add(definition);
            }
        }
        return List.copyOf(result);
    }

    /**
     * Spaced bodies of one sector with nothing retained and asteroids removed. Since rawProcedural
     * yields one principal, the result holds that body or nothing when spacing rejected it.
     */
    public static List<CosmosBodyDefinition> procedural(long seed, int sectorX, int sectorZ) {
        return spacedProcedural(seed, sectorX, sectorZ, Set.of()).stream()
                .filter(value -> value.kind() != CosmosBodyKind.ASTEROID)
                .toList();
    }

    /**
     * Generates one sector and keeps only bodies that respect spacing. Retained ids skip the
     * checks for this sector's candidates and also act as winners against neighbours. The
     * principal must clear every catalogue body and every overlapping neighbour principal that
     * takes precedence over it. Asteroids are then placed around the accepted bodies, the
     * surviving neighbour principals and earlier asteroids.
     */
    public static List<CosmosBodyDefinition> spacedProcedural(long seed,
                                                              int sectorX,
                                                              int sectorZ,
                                                              Set<String> retained) {
        final List<CosmosBodyDefinition> candidates = rawProcedural(seed, sectorX, sectorZ);
        final List<CosmosBodyDefinition> asteroidCandidates = rawAsteroids(seed, sectorX, sectorZ);
        final List<CosmosBodyDefinition> fixedBodies = all();
        final int sectorSize = ChampionsCosmosService.proceduralSectorSize();
        final List<CosmosBodyDefinition> neighbors = new ArrayList<>();
        // Neighbour reach is enough sectors to cover 1200 units, plus one. A sector size of 1024
        // gives ceil(1.17) + 1 = 3, a 7 by 7 block including the own sector; a size of 4096 gives
        // 2, a 5 by 5 block.
        final int range = (int) Math.ceil(1200.0D / ChampionsCosmosService.proceduralSectorSize()) + 1;
        for (int x = -range; x <= range; x++) {
            for (int z = -range; z <= range; z++) {
                neighbors.addAll(rawProcedural(seed, sectorX + x, sectorZ + z));
            }
        }
        final List<CosmosBodyDefinition> accepted = new ArrayList<>();
        for (CosmosBodyDefinition candidate : candidates) {
            // A retained candidate is accepted without any spacing check.
            if (retained.contains(candidate.id())) {
                accepted.add(candidate);
                continue;
            }
            // Against catalogue bodies the gap is 512 when either side is an asteroid, otherwise
            // separationGap.
            boolean blocked = fixedBodies.stream().anyMatch(fixed -> overlaps(candidate, fixed,
                    candidate.kind() == CosmosBodyKind.ASTEROID
                            || fixed.kind() == CosmosBodyKind.ASTEROID
                            ? 512.0D : separationGap(candidate, fixed)));
            if (!blocked) {
                for (CosmosBodyDefinition neighbor : neighbors) {
                    // The neighbour list also holds this sector's own candidate, which is skipped
                    // by id.
                    if (candidate.id().equals(neighbor.id())) {
                        continue;
                    }
                    // Precedence rule: a neighbour blocks only when it is retained, when the
                    // candidate's priority seed is larger as an unsigned number, or when the seeds
                    // tie and the candidate id sorts after. Of two overlapping principals, the
                    // smaller unsigned seed survives. Without retained ids, the same winner
                    // results whichever sector is generated.
                    final int priority = Long.compareUnsigned(prioritySeed(candidate),
                            prioritySeed(neighbor));
                    if (!retained.contains(neighbor.id()) && (priority < 0 || (priority == 0
                            && candidate.id().compareTo(neighbor.id()) <= 0))) {
                        continue;
                    }
                    if (overlaps(candidate, neighbor, separationGap(candidate, neighbor))) {
                        blocked = true;
                        break;
                    }
                }
            }
            if (!blocked) {
                accepted.add(candidate);
            }
        }
        // Asteroid anchors are this sector's accepted bodies plus each neighbour principal that
        // survives the same precedence test among the neighbours. Neighbour principals are not
        // checked against catalogue bodies here.
        final List<CosmosBodyDefinition> principalAnchors = new ArrayList<>(accepted);
        for (CosmosBodyDefinition neighbor : neighbors) {
            if (neighbor.kind() == CosmosBodyKind.ASTEROID) {
                continue;
            }
            boolean neighborAccepted = retained.contains(neighbor.id());
            if (!neighborAccepted) {
                neighborAccepted = true;
                for (CosmosBodyDefinition other : neighbors) {
                    if (neighbor.id().equals(other.id())) {
                        continue;
                    }
                    final int priority = Long.compareUnsigned(prioritySeed(neighbor),
                            prioritySeed(other));
                    if (!retained.contains(other.id()) && (priority < 0 || (priority == 0
                            && neighbor.id().compareTo(other.id()) <= 0))) {
                        continue;
                    }
                    if (overlaps(neighbor, other, separationGap(neighbor, other))) {
                        neighborAccepted = false;
                        break;
                    }
                }
            }
            if (neighborAccepted) {
                principalAnchors.add(neighbor);
            }
        }
        // Each asteroid gets up to 16 positions: its generated one, then variants 1 to 15. It must
        // stay 8 beyond catalogue bodies and principal anchors, and 24 beyond asteroids accepted
        // earlier in this loop, so earlier asteroids in the list take priority. If no position
        // fits, the asteroid is dropped.
        for (CosmosBodyDefinition asteroid : asteroidCandidates) {
            CosmosBodyDefinition selected = asteroid;
            for (int attempt = 0; attempt < 16; attempt++) {
                final CosmosBodyDefinition candidate = selected;
                boolean blocked = fixedBodies.stream()
                        .anyMatch(fixed -> asteroidOverlaps(candidate, fixed, 8.0D));
                if (!blocked) {
                    for (CosmosBodyDefinition principal : principalAnchors) {
                        if (asteroidOverlaps(selected, principal, 8.0D)) {
                            blocked = true;
                            break;
                        }
                    }
                }
                if (!blocked) {
                    for (CosmosBodyDefinition other : accepted) {
                        if (other.kind() == CosmosBodyKind.ASTEROID
                                && asteroidOverlaps(selected, other, 24.0D)) {
                            blocked = true;
                            break;
                        }
                    }
                }
                if (!blocked) {
                    accepted.add(selected);
                    break;
                }
                selected = asteroidVariant(asteroid, attempt + 1, sectorSize);
            }
        }
        return List.copyOf(accepted);
    }

    /**
     * Re-rolls an asteroid's position while keeping its id and the rest of its JSON. The seed is
     * the visual seed override or the id's stable seed. rawAsteroids uses the same mixing constant
     * for its retries, so variant n lands where its attempt n would, when the visual seed is that
     * body seed.
     */
    private static CosmosBodyDefinition asteroidVariant(CosmosBodyDefinition source,
                                                        int attempt,
                                                        int sectorSize) {
        final JsonObject json = source.toJson();
        final long seed = source.visualSeedOverride() == null
                ? PlanetVisualGenerator.stableSeed(source.id(), 0L)
                : source.visualSeedOverride();
        final long positionSeed = mix64(seed + attempt * -7046029254386353131L);
        // Needs an id of the form prefix/sectorX/sectorZ/name. "dragonminez:procedural/3/-2/a1"
        // splits into four parts with sectors 3 and -2. Ids with fewer than four parts, or
        // non-numeric sectors, return the source unchanged.
        final String[] parts = source.id().split("/");
        if (parts.length < 4) {
            return source;
        }
        final int sectorX;
        final int sectorZ;
        try {
            sectorX = Integer.parseInt(parts[1]);
            sectorZ = Integer.parseInt(parts[2]);
        } catch (NumberFormatException ignored) {
            return source;
        }
        // x and z fall anywhere inside the sector, taken from the low and high 32 bits of the
        // seed; y ranges from 64 to 255. Sector 3 with size 1024 and low bits mod 1024 = 100 gives
        // x = 3172.
        final double x = (double) sectorX * sectorSize
                + Math.floorMod((int) positionSeed, sectorSize);
        final double z = (double) sectorZ * sectorSize
                + Math.floorMod((int) (positionSeed >>> 32), sectorSize);
        final double y = 64.0D + Math.floorMod((int) (positionSeed >>> 20), 192);
        json.addProperty("x", x);
        json.addProperty("y", y);
        json.addProperty("z", z);
        final ResourceLocation key = ResourceLocation.m_135820_(source.id());
        return key == null ? source : CosmosBodyDefinition.fromJson(key, json);
    }

    /**
     * Sphere test on atmosphere radii: overlap when the centre distance is strictly below both
     * envelopes plus the gap. Two procedural planets (atmosphere 679.68, gap 1152) must be at
     * least 2511.36 apart.
     */
    private static boolean overlaps(CosmosBodyDefinition a, CosmosBodyDefinition b, double gap) {
        final double dx = a.x() - b.x();
        final double dy = a.y() - b.y();
        final double dz = a.z() - b.z();
        final double distance = envelopeRadius(a) + envelopeRadius(b) + gap;
        return dx * dx + dy * dy + dz * dz < distance * distance;
    }

    /**
     * False unless the first body is an asteroid and the ids differ, so an asteroid tested against
     * itself never counts. Negative gaps are clamped to 0. Ringed planets add a ring-disk test:
     * Saturn's ring reaches 18944 against an atmosphere of 12083.2.
     */
    static boolean asteroidOverlaps(CosmosBodyDefinition asteroid,
                                    CosmosBodyDefinition anchor,
                                    double gap) {
        if (asteroid == null || anchor == null || asteroid.kind() != CosmosBodyKind.ASTEROID
                || asteroid.id().equals(anchor.id())) {
            return false;
        }
        final double safeGap = Math.max(0.0D, gap);
        if (anchor.kind() == CosmosBodyKind.RINGED_PLANET) {
            if (overlaps(asteroid, anchor, safeGap)) {
                return true;
            }
            return ringDiskOverlaps(asteroid, anchor, safeGap);
        }
        return overlaps(asteroid, anchor, safeGap);
    }

    /**
     * True when the asteroid overlaps none of the anchors. A null asteroid, a non-asteroid, null
     * anchors and an empty collection all count as clear.
     */
    static boolean asteroidClearOf(CosmosBodyDefinition asteroid,
                                   Collection<CosmosBodyDefinition> anchors,
                                   double gap) {
        if (asteroid == null || asteroid.kind() != CosmosBodyKind.ASTEROID || anchors == null) {
            return true;
        }
        for (CosmosBodyDefinition anchor : anchors) {
            if (asteroidOverlaps(asteroid, anchor, gap)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Returns the asteroid unchanged when it is clear of the anchors, otherwise the first
     * deterministic re-roll that is clear, or null when none of them is.
     */
    static CosmosBodyDefinition relocateAsteroid(CosmosBodyDefinition source,
                                                 Collection<CosmosBodyDefinition> anchors,
                                                 double gap) {
        // Null and non-asteroids pass through. Variants 1 to 15 are tried in order with the
        // service's current sector size, after the source itself failed the check above.
        if (source == null || source.kind() != CosmosBodyKind.ASTEROID) {
            return source;
        }
        if (asteroidClearOf(source, anchors, gap)) {
            return source;
        }
        for (int attempt = 1; attempt < 16; attempt++) {
            final CosmosBodyDefinition candidate = asteroidVariant(source, attempt,
                    ChampionsCosmosService.proceduralSectorSize());
            if (asteroidClearOf(candidate, anchors, gap)) {
                return candidate;
            }
        }
        return null;
    }

    /**
     * The atmosphere radius is the spacing envelope in every overlap test; null counts as 0.
     */
    private static double envelopeRadius(CosmosBodyDefinition value) {
        if (value == null) {
            return 0.0D;
        }
        return value.atmosphereRadius();
    }

    /**
     * Tests the asteroid against a tilted annulus around the planet. The orientation comes from
     * the planet's generated visual, using its seed override or stable id seed and its version
     * override or 1. The offset is rotated about the vertical axis by the visual rotation, then
     * measured from a plane tilted 12 to 42 degrees by the visual seed mod 31.
     */
    private static boolean ringDiskOverlaps(CosmosBodyDefinition asteroid,
                                            CosmosBodyDefinition planet,
                                            double gap) {
        final long seed = planet.visualSeedOverride() == null
                ? PlanetVisualGenerator.stableSeed(planet.id(), 0L)
                : planet.visualSeedOverride();
        final int version = planet.visualGenerationVersionOverride() == null
                ? 1
                : planet.visualGenerationVersionOverride();
        final PlanetVisualDefinition visual = PlanetVisualGenerator.generate(seed,
                planet.visualProfile(), version);
        final double rotation = Math.toRadians(visual.rotationDegrees());
        final double inclination = Math.toRadians(12.0D
                + Math.floorMod((int) visual.visualSeed(), 31));
        final double rx = asteroid.x() - planet.x();
        final double ry = asteroid.y() - planet.y();
        final double rz = asteroid.z() - planet.z();
        final double x1 = rx * Math.cos(rotation) - rz * Math.sin(rotation);
        final double z2 = rx * Math.sin(rotation) + rz * Math.cos(rotation);
        final double planeDistance = Math.abs(z2 * Math.sin(inclination)
                + ry * Math.cos(inclination));
        final double radial = Math.sqrt(x1 * x1 + z2 * z2);
        // The ring spans 0.82 to 1.85 visual radii, with a half-thickness of at least 2. For
        // Saturn's radius of 10240 that is 8396.8 to 18944, thickness 460.8. An asteroid with
        // atmosphere 12 and gap 8 hits when its radial distance lies in 8376.8 to 18964 and its
        // plane distance is at most 480.8.
        final double inner = planet.visualRadius() * 0.82D;
        final double outer = planet.visualRadius() * 1.85D;
        final double thickness = Math.max(2.0D, planet.visualRadius() * 0.045D);
        return radial + asteroid.atmosphereRadius() + gap >= inner
                && radial - asteroid.atmosphereRadius() - gap <= outer
                && planeDistance <= thickness + asteroid.atmosphereRadius() + gap;
    }

    /**
     * Extra gap between envelopes: 180 when either body is an asteroid, else four times the larger
     * spacing radius but never under 720. Two procedural moons (spacing 144) get 720, a procedural
     * planet (288) gets 1152, and anything paired with the Sun (4096) gets 16384.
     */
    private static double separationGap(CosmosBodyDefinition a, CosmosBodyDefinition b) {
        if (a.kind() == CosmosBodyKind.ASTEROID || b.kind() == CosmosBodyKind.ASTEROID) {
            return 180.0D;
        }
        return Math.max(720.0D, 4.0D * Math.max(spacingRadius(a), spacingRadius(b)));
    }

    /**
     * Procedural ids use half the visual radius, stars their full radius, and other bodies a
     * quarter, so Earth's radius of 4608 gives 1152.
     */
    private static double spacingRadius(CosmosBodyDefinition value) {
        if (value.id().startsWith("dragonminez:procedural/")) {
            return value.visualRadius() / 2.0D;
        }
        return value.kind() == CosmosBodyKind.STAR
                ? value.visualRadius()
                : value.visualRadius() / 4.0D;
    }

    /**
     * Orders overlapping principals in spacedProcedural: the visual seed override when set, else
     * the id's stable seed. Callers compare it unsigned.
     */
    private static long prioritySeed(CosmosBodyDefinition value) {
        final Long override = value.visualSeedOverride();
        return override == null
                ? PlanetVisualGenerator.stableSeed(value.id(), 0L)
                : override;
    }

    private static List<CosmosBodyDefinition> rawProcedural(long seed, int sectorX, int sectorZ) {
        ChampionsCosmosConfig.get();
        final int sectorSize = ChampionsCosmosService.proceduralSectorSize();
        // Deterministic: the same seed and sector always yield the same bodies.
        long mixed = mix64(seed ^ sectorX * 341873128712L ^ sectorZ * 132897987541L);
        // The loop runs once, so each sector has a single principal candidate, index 0.
        int count = 1;
        final List<CosmosBodyDefinition> result = new ArrayList<>();
        for (int index = 0; index < count; index++) {
            final long bodySeed = mix64(mixed + index * -7046029254386353131L);
            // Keeps the principal away from sector edges. The margin is half the sector minus one,
            // capped at 1248; the span is what remains. Size 4096 gives margin 1248 and span 1600,
            // so local coordinates lie in 1248..2847. Size 1000 gives margin 499 and span 2, which
            // puts the body at the centre.
            final int principalMargin = Math.min(Math.max(1, sectorSize / 2 - 1), 1248);
            final int principalSpan = Math.max(1, sectorSize - principalMargin * 2);
            final int localX = principalMargin + Math.floorMod((int) bodySeed, principalSpan);
            final int localZ = principalMargin + Math
                    .floorMod((int) (bodySeed >>> 32), principalSpan);
            final double x = (double) sectorX * sectorSize + localX;
            final double z = (double) sectorZ * sectorSize + localZ;
            final CosmosBodyKind[] principalKinds = {
                    CosmosBodyKind.PLANET,
                    CosmosBodyKind.PLANET,
                    CosmosBodyKind.MOON,
                    CosmosBodyKind.PLANET,
                    CosmosBodyKind.PLANET
            };
            // The table yields PLANET four times in five and MOON once, picked by the seed bits
            // above bit 8.
            final CosmosBodyKind kind = principalKinds[
                    Math.floorMod(bodySeed >>> 8, principalKinds.length)];
            final String id = "dragonminez:procedural/"
                    + sectorX + "/" + sectorZ + "/" + index;
            // Destruction requirement is 10^7 to 10^14, from three seed bits.
            final BigDecimal requirement = BigDecimal.TEN.pow(
                    7 + (int) Math.floorMod(bodySeed >>> 16, 8L));
            final JsonObject json = new JsonObject();
            json.addProperty("id", id);
            json.addProperty("name", "Procedural Body " + sectorX + "/" + sectorZ + "/" + index);
            json.addProperty("kind", kind.name());
            json.addProperty("system", "procedural");
            json.addProperty("parent_id", "");
            json.addProperty("landable", kind == CosmosBodyKind.PLANET
                    || kind == CosmosBodyKind.MOON);
            json.addProperty("x", x);
            // Height ranges from 96 to 223.
            json.addProperty("y", 96 + Math.floorMod((int) (bodySeed >>> 24), 128));
            json.addProperty("z", z);
            // Base radius by kind, doubled by PROCEDURAL_SCALE: planets get visual radius 576 and
            // atmosphere 679.68, moons 288 and 339.84.
            final double d = switch (kind) {
                case MOON -> 144;
                case GAS_GIANT -> 432;
                case RINGED_PLANET -> 384;
                case STAR -> 504;
                default -> 288;
            };
            final double visualRadius = d * PROCEDURAL_SCALE;
            json.addProperty("visual_radius", visualRadius);
            json.addProperty("collision_radius", visualRadius);
            json.addProperty("atmosphere_radius", visualRadius * 1.18D);
            // Surface mode and the extra 24 of entry radius follow kind.landable(), separately
            // from the landable flag written above.
            json.addProperty("surface_mode", kind.landable()
                    ? CosmosSurfaceMode.SHARED_CELL.name()
                    : CosmosSurfaceMode.CANONICAL_DIMENSION.name());
            json.addProperty("entry_radius", kind.landable() ? visualRadius + 24.0D : visualRadius);
            json.addProperty("destruction_requirement", requirement.toPlainString());
            json.addProperty("celestial_multiplier", "1");
            json.addProperty("visual_seed", bodySeed);
            json.addProperty("visual_profile", PlanetVisualArchetype.fromBodyKind(kind).name());
            json.addProperty("resource_profile", kind == CosmosBodyKind.MOON
                    ? "lunar"
                    : kind == CosmosBodyKind.PLANET ? "rocky" : "gas_giant");
            // Richness ranges from 25 to 100.
            json.addProperty("richness", 25 + (int) Math.floorMod(bodySeed >>> 37, 76L));
            json.addProperty("visual_generation_version", 2);
            // A definition that fromJson rejects is dropped, leaving the sector without a
            // principal.
            try {
                result.add(CosmosBodyDefinition.fromJson(ResourceLocation.parse(id), json));
            } catch (Exception ignored) {
            }
        }
        return List.copyOf(result);
    }

    /**
     * Mixes the seed with different multipliers and an extra constant than rawProcedural, so the
     * asteroid field draws on its own seed stream.
     */
    private static List<CosmosBodyDefinition> rawAsteroids(long seed, int sectorX, int sectorZ) {
        final ChampionsCosmosConfig.Values config = ChampionsCosmosConfig.get();
        final int sectorSize = ChampionsCosmosService.proceduralSectorSize();
        final long mixed = mix64(seed
                ^ sectorX * 7146057691288625177L
                ^ sectorZ * -7046029254386353131L
                ^ 0xa0761d6478bd642fL);
        // Only sectors whose mixed seed has bits 11 and 12 both zero get a field, one value in
        // four. All others return an empty list.
        if (Math.floorMod(mixed >>> 11, 4L) != 0L) {
            return List.of();
        }
        // A field holds 4 to 12 asteroids.
        final int count = 4 + (int) Math.floorMod(mixed >>> 19, 9L);
        final List<CosmosBodyDefinition> result = new ArrayList<>(count);
        final List<double[]> placed = new ArrayList<>(count);
        for (int index = 0; index < count; index++) {
            final long bodySeed = mix64(mixed + index * -2960836687051489901L);
            // Visual radius is 4 to 8 and collision radius 4 to 6, both whole numbers.
            final double radius = 4.0D + Math.floorMod((int) (bodySeed >>> 28), 5);
            final double collisionRadius = 4.0D + Math.floorMod((int) (bodySeed >>> 36), 3);
            double x = 0.0D;
            double y = 0.0D;
            double z = 0.0D;
            boolean placedHere = false;
            // Up to 16 positions per asteroid; attempt 0 uses the body seed unmixed. A spot is
            // rejected when its centre lies closer than both visual radii plus 4 to an asteroid
            // placed earlier, so radii 5 and 7 need 16 apart.
            for (int attempt = 0; attempt < 16; attempt++) {
                final long positionSeed = attempt == 0
                        ? bodySeed
                        : mix64(bodySeed + attempt * -7046029254386353131L);
                x = (double) sectorX * sectorSize + Math.floorMod((int) positionSeed, sectorSize);
                z = (double) sectorZ * sectorSize
                        + Math.floorMod((int) (positionSeed >>> 32), sectorSize);
                y = 64.0D + Math.floorMod((int) (positionSeed >>> 20), 192);
                boolean overlap = false;
                for (double[] prior : placed) {
                    final double dx = x - prior[0];
                    final double dy = y - prior[1];
                    final double dz = z - prior[2];
                    if (dx * dx + dy * dy + dz * dz < Math.pow(radius + prior[3] + 4.0D, 2.0D)) {
                        overlap = true;
                        break;
                    }
                }
                if (!overlap) {
                    placedHere = true;
                    break;
                }
            }
            // An asteroid with no free spot is skipped, but later ones keep their own index, so
            // ids can have gaps such as a0, a2.
            if (!placedHere) {
                continue;
            }
            // The "a" prefix keeps asteroid ids apart from the principal's numeric index in the
            // same sector.
            final String id = "dragonminez:procedural/"
                    + sectorX + "/" + sectorZ + "/a" + index;
            final CosmosBodyKind kind = CosmosBodyKind.ASTEROID;
            final JsonObject json = new JsonObject();
            json.addProperty("id", id);
            json.addProperty("name", "Procedural Asteroid " + sectorX + "/" + sectorZ + "/" + index);
            json.addProperty("kind", kind.name());
            json.addProperty("system", "asteroid_belt");
            json.addProperty("x", x);
            json.addProperty("y", y);
            json.addProperty("z", z);
            json.addProperty("dimension", config.spaceDimension);
            json.addProperty("surface_mode", CosmosSurfaceMode.CANONICAL_DIMENSION.name());
            json.addProperty("visual_radius", radius);
            json.addProperty("collision_radius", collisionRadius);
            json.addProperty("atmosphere_radius", 12.0D);
            json.addProperty("entry_radius", 12.0D);
            json.addProperty("destruction_requirement", BigDecimal.TEN.pow(
                    5 + (int) Math.floorMod(bodySeed >>> 44, 4L)).toPlainString());
            json.addProperty("celestial_multiplier", "0.25");
            json.addProperty("visual_seed", bodySeed);
            json.addProperty("visual_profile", PlanetVisualArchetype.BARREN.name());
            json.addProperty("visual_generation_version", 2);
            try {
                result.add(CosmosBodyDefinition.fromJson(ResourceLocation.parse(id), json));
                // A spot is recorded only after fromJson succeeds, so a rejected asteroid blocks
                // nothing.
                placed.add(new double[]{x, y, z, radius});
            } catch (RuntimeException ignored) {
            }
        }
        return List.copyOf(result);
    }

    public static CosmosBodyDefinition resolveProcedural(long seed, String id) {
        return resolveProcedural(seed, id, Set.of());
    }

    /**
     * Rebuilds the id's whole sector through spacedProcedural and returns the body with that id,
     * or null. A principal that spacing rejects, or an asteroid that was dropped or never
     * generated, resolves to null unless its id is retained. Exactly four slash parts are
     * required. The last part is not parsed, so "0" and "a3" both work.
     */
    public static CosmosBodyDefinition resolveProcedural(long seed,
                                                         String id,
                                                         Set<String> retained) {
        if (id == null || !id.startsWith("dragonminez:procedural/")) {
            return null;
        }
        final String[] parts = id.split("/");
        if (parts.length != 4) {
            return null;
        }
        try {
            final int x = Integer.parseInt(parts[1]);
            final int z = Integer.parseInt(parts[2]);
            // Sector times size is computed as a long, so large sector numbers cannot overflow. A
            // sector whose offset exceeds 29,999,984 on either axis resolves to null.
            if (Math.abs((long) x * ChampionsCosmosService.proceduralSectorSize()) > 29_999_984L
                    || Math.abs((long) z * ChampionsCosmosService.proceduralSectorSize())
                    > 29_999_984L) {
                return null;
            }
            return spacedProcedural(seed, x, z, retained).stream()
                    .filter(body -> body.id().equals(id))
                    .findFirst()
                    .orElse(null);
        } catch (NumberFormatException ignored) {
            return null;
        }
    }

    /**
     * Builds the fourteen fixed bodies in a fresh map on each call. Through builtin, each is
     * indestructible, story-protected and discovered by default. Most planets orbit the Sun at
     * -32768, 128, 0 in the horizontal plane, moons are placed relative to their parents, and
     * Namek and Vegeta have no parent.
     */
    private static Map<String, CosmosBodyDefinition> builtins() {
        final Map<String, CosmosBodyDefinition> map = new LinkedHashMap<>();
        final double s = SYSTEM_SCALE;
        final double b = BODY_SCALE;
        final double m = MOON_DISTANCE_SCALE;
        final double sunX = -32_768.0D;
        final double sunY = 128.0D;
        final double sunZ = 0.0D;
        // ── Star ───────────────────────────────────────────────────────────────────
        add(map, builtin("dragonminez:sun", "Sun", "gui.dragonminez.cosmos.sun", "", CosmosBodyKind.STAR,
                sunX, sunY, sunZ, 1024.0D * s, "", false, "VOLCANIC", "none", 50,
                new BigDecimal("0"), "dragonminez:space", CosmosSurfaceMode.CANONICAL_DIMENSION));
        // ── Planets orbiting the sun ───────────────────────────────────────────────
        add(map, orbitalBuiltin("dragonminez:mercury", "Mercury", "gui.dragonminez.cosmos.mercury",
                CosmosBodyKind.PLANET, sunX, sunY, sunZ, 3072.0D * s, 150.0D, 448.0D * b, "ROCKY", "rocky",
                true, new BigDecimal("100000000000000000"),
                "dragonminez:planet_surface", CosmosSurfaceMode.SHARED_CELL));
        add(map, orbitalBuiltin("dragonminez:venus", "Venus", "gui.dragonminez.cosmos.venus",
                CosmosBodyKind.PLANET, sunX, sunY, sunZ, 5120.0D * s, 280.0D, 1088.0D * b, "VOLCANIC", "volcanic",
                true, new BigDecimal("300000000000000000"),
                "dragonminez:planet_surface", CosmosSurfaceMode.SHARED_CELL));
        // Earth is placed directly at the origin rather than by orbit, though its parent is still
        // the Sun.
        add(map, builtin("dragonminez:earth", "Earth", "gui.dragonminez.spacepod.overworld", "overworld",
                CosmosBodyKind.PLANET, 0.0D, 128.0D, 0.0D, 1152.0D * s,
                "dragonminez:sun", true, "OCEAN", "rocky", 72,
                new BigDecimal("500000000000000000000"), "minecraft:overworld",
                CosmosSurfaceMode.CANONICAL_DIMENSION));
        add(map, orbitalBuiltin("dragonminez:mars", "Mars", "gui.dragonminez.cosmos.mars",
                CosmosBodyKind.PLANET, sunX, sunY, sunZ, 11264.0D * s, 55.0D, 640.0D * b, "ROCKY", "ferruginous",
                true, new BigDecimal("400000000000000000"),
                "dragonminez:planet_surface", CosmosSurfaceMode.SHARED_CELL));
        add(map, orbitalBuiltin("dragonminez:jupiter", "Jupiter", "gui.dragonminez.cosmos.jupiter",
                CosmosBodyKind.GAS_GIANT, sunX, sunY, sunZ, 16384.0D * s, 140.0D, 3072.0D * b, "GAS_GIANT", "gas_giant",
                false, new BigDecimal("0"),
                "dragonminez:planet_surface", CosmosSurfaceMode.CANONICAL_DIMENSION));
        add(map, orbitalBuiltin("dragonminez:saturn", "Saturn", "gui.dragonminez.cosmos.saturn",
                CosmosBodyKind.RINGED_PLANET, sunX, sunY, sunZ, 23552.0D * s, 235.0D, 2560.0D * b,
                "GAS_GIANT", "gas_giant", false, new BigDecimal("0"),
                "dragonminez:planet_surface", CosmosSurfaceMode.CANONICAL_DIMENSION));
        add(map, orbitalBuiltin("dragonminez:uranus", "Uranus", "gui.dragonminez.cosmos.uranus",
                CosmosBodyKind.GAS_GIANT, sunX, sunY, sunZ, 30720.0D * s, 320.0D, 1792.0D * b,
                "GAS_GIANT", "gas_giant", false, new BigDecimal("0"),
                "dragonminez:planet_surface", CosmosSurfaceMode.CANONICAL_DIMENSION));
        add(map, orbitalBuiltin("dragonminez:neptune", "Neptune", "gui.dragonminez.cosmos.neptune",
                CosmosBodyKind.GAS_GIANT, sunX, sunY, sunZ, 38912.0D * s, 75.0D, 1728.0D * b,
                "GAS_GIANT", "gas_giant", false, new BigDecimal("0"),
                "dragonminez:planet_surface", CosmosSurfaceMode.CANONICAL_DIMENSION));
        // ── Major moons (positioned relative to their parent planet) ───────────────
        final Vec3 earth = new Vec3(0.0D, 128.0D, 0.0D);
        // Jupiter and Saturn are recomputed with the same orbit arguments used above, so changing
        // a planet's distance or angle there needs the same change here to move its moon.
        final Vec3 jupiter = orbitalPoint(sunX, sunY, sunZ, 16384.0D * s, 140.0D);
        final Vec3 saturn = orbitalPoint(sunX, sunY, sunZ, 23552.0D * s, 235.0D);
        // Moon orbit distances are multiplied by MOON_DISTANCE_SCALE: the Moon lies 6144 * 2.5 =
        // 15360 from Earth at 215 degrees.
        final Vec3 moon = relativePoint(earth, 6144.0D * m, 215.0D);
        final Vec3 europa = relativePoint(jupiter, 9216.0D * m, 30.0D);
        final Vec3 titan = relativePoint(saturn, 11264.0D * m, 310.0D);
        add(map, satelliteBuiltin("dragonminez:moon", "Moon", "gui.dragonminez.spacepod.moon",
                CosmosBodyKind.MOON, "dragonminez:earth", moon, 320.0D * b, "LUNAR",
                "lunar", 60, new BigDecimal("600000000")));
        add(map, satelliteBuiltin("dragonminez:europa", "Europa", "gui.dragonminez.cosmos.europa",
                CosmosBodyKind.MOON, "dragonminez:jupiter", europa, 288.0D * b, "LUNAR",
                "frozen", 48, new BigDecimal("800000000")));
        add(map, satelliteBuiltin("dragonminez:titan", "Titan", "gui.dragonminez.cosmos.titan",
                CosmosBodyKind.MOON, "dragonminez:saturn", titan, 448.0D * b, "ALIEN",
                "frozen", 56, new BigDecimal("900000000")));
        // ── Standalone planets outside the solar system ────────────────────────────
        add(map, builtin("dragonminez:namek", "Namek", "gui.dragonminez.spacepod.namek", "namek",
                CosmosBodyKind.PLANET, 4096.0D * s, 160.0D, 2048.0D * s, 1152.0D * s,
                "", true, "ALIEN", "alien", 66, new BigDecimal("1000000000000000000000"),
                "dragonminez:namek", CosmosSurfaceMode.CANONICAL_DIMENSION));
        add(map, builtin("dragonminez:vegeta", "Vegeta", "gui.dragonminez.spacepod.vegeta", "vegeta",
                CosmosBodyKind.PLANET, -4608.0D * s, 192.0D, -3072.0D * s, 72.0D * b,
                "", true, "ROCKY", "alien", 64, new BigDecimal("1000000000000000000000"),
                "dragonminez:planet_surface", CosmosSurfaceMode.SHARED_CELL));
        return map;
    }

    /**
     * Writes the JSON shared by every built-in and parses it through fromJson, so built-ins follow
     * the same rules as data files. The atmosphere is 1.18 radii. A landable body's entry radius
     * is the larger of radius + 12 and 0.92 radius + 24, capped at the atmosphere. Vegeta's 288
     * gives max(300, 288.96) = 300; non-landable bodies enter at their radius.
     */
    private static CosmosBodyDefinition builtin(String id,
                                                String name,
                                                String translationKey,
                                                String spacePodAlias,
                                                CosmosBodyKind kind,
                                                double x,
                                                double y,
                                                double z,
                                                double radius,
                                                String parentId,
                                                boolean landable,
                                                String profile,
                                                String resourceProfile,
                                                int richness,
                                                BigDecimal requirement,
                                                String dimension,
                                                CosmosSurfaceMode surfaceMode) {
        final ResourceLocation key = ResourceLocation.parse(id);
        final JsonObject json = new JsonObject();
        json.addProperty("id", id);
        json.addProperty("name", name);
        json.addProperty("translation_key", translationKey);
        // The alias is written only when non-blank; orbital and satellite built-ins pass an empty
        // one.
        if (!spacePodAlias.isBlank()) {
            json.addProperty("spacepod_alias", spacePodAlias);
        }
        json.addProperty("kind", kind.name());
        json.addProperty("parent_id", parentId == null ? "" : parentId);
        json.addProperty("landable", landable);
        json.addProperty("x", x);
        json.addProperty("y", y);
        json.addProperty("z", z);
        json.addProperty("visual_radius", radius);
        json.addProperty("collision_radius", radius);
        json.addProperty("atmosphere_radius", radius * 1.18D);
        json.addProperty("entry_radius", landable
                ? Math.min(radius * 1.18D, Math.max(radius + 12.0D, radius * 0.92D + 24.0D))
                : radius);
        json.addProperty("dimension", dimension);
        json.addProperty("surface_mode", surfaceMode.name());
        json.addProperty("destruction_requirement", requirement.toPlainString());
        json.addProperty("discovered_by_default", true);
        json.addProperty("visual_profile", profile);
        json.addProperty("resource_profile", resourceProfile);
        json.addProperty("richness", richness);
        json.addProperty("destruction_policy", CosmosDestructionPolicy.INDESTRUCTIBLE.name());
        json.addProperty("protected_by_story", true);
        // Built-in visuals are seeded from the id's stable seed, so their look follows the id.
        json.addProperty("visual_seed", PlanetVisualGenerator.stableSeed(id, 0L));
        return CosmosBodyDefinition.fromJson(key, json);
    }

    /**
     * Places a built-in on a Sun-centred orbit, with the Sun as parent, richness 50 and no alias.
     */
    private static CosmosBodyDefinition orbitalBuiltin(String id,
                                                       String name,
                                                       String translationKey,
                                                       CosmosBodyKind kind,
                                                       double originX,
                                                       double originY,
                                                       double originZ,
                                                       double distance,
                                                       double angle,
                                                       double radius,
                                                       String profile,
                                                       String resourceProfile,
                                                       boolean landable,
                                                       BigDecimal requirement,
                                                       String dimension,
                                                       CosmosSurfaceMode mode) {
        final Vec3 point = orbitalPoint(originX, originY, originZ, distance, angle);
        final String parent = "dragonminez:sun";
        return builtin(id, name, translationKey, "", kind, point.f_82479_, point.f_82480_,
                point.f_82481_, radius, parent, landable, profile, resourceProfile, 50,
                requirement, dimension, mode);
    }

    /**
     * Built-in moons are always landable and use the planet_surface dimension in SHARED_CELL mode.
     */
    private static CosmosBodyDefinition satelliteBuiltin(String id,
                                                         String name,
                                                         String translationKey,
                                                         CosmosBodyKind kind,
                                                         String parentId,
                                                         Vec3 point,
                                                         double radius,
                                                         String profile,
                                                         String resourceProfile,
                                                         int richness,
                                                         BigDecimal requirement) {
        return builtin(id, name, translationKey, "", kind, point.f_82479_, point.f_82480_,
                point.f_82481_, radius, parentId, true, profile, resourceProfile, richness,
                requirement, "dragonminez:planet_surface", CosmosSurfaceMode.SHARED_CELL);
    }

    /**
     * Returns the point at the given distance along an angle in degrees in the horizontal plane,
     * keeping the origin's height; 0 degrees points along +x and 90 along +z. Mercury at 12288 and
     * 150 degrees from x -32768 gives x about -43409.6 and z 6144.
     */
    private static Vec3 orbitalPoint(double originX,
                                     double originY,
                                     double originZ,
                                     double distance,
                                     double angle) {
        final double radians = Math.toRadians(angle);
        return new Vec3(originX + distance * Math.cos(radians),
                originY,
                originZ + distance * Math.sin(radians));
    }

    private static Vec3 relativePoint(Vec3 origin, double distance, double angle) {
        return orbitalPoint(origin.f_82479_, origin.f_82480_, origin.f_82481_, distance, angle);
    }

    /**
     * A later add with the same id replaces the earlier one.
     */
    private static void add(Map<String, CosmosBodyDefinition> map, CosmosBodyDefinition value) {
        map.put(value.id(), value);
    }

    /**
     * Deterministic 64-bit shift-xor-multiply mix: equal inputs always give equal outputs, which
     * keeps sectors and re-rolls reproducible. Multiplication overflow wraps, as Java long
     * arithmetic does.
     */
    private static long mix64(long value) {
        value = (value ^ value >>> 30) * -4658895280553007687L;
        value = (value ^ value >>> 27) * -7723592293110705685L;
        return value ^ value >>> 31;
    }
}

/*
 * Maps positions and entities to periodic surface cells and computes the nearest periodic copy of
 * one position as seen from another. On the server, cells come from a per-level snapshot built at
 * most once per server tick from saved cell records and body definitions. On the client, the
 * single cell pushed through acceptClientCell is used. The public queries all go through
 * activeCell, which runs cells, then rebuild, then rebuildSnapshot. rebuildSnapshot reuses the
 * previous cell list and index when every input is identical, or when only unresolved definitions
 * blocked reuse and the stored resolve token still matches.
 */
package com.dragonminez.champions.cosmos;

import com.dragonminez.champions.instance.ChampionsInstanceContext;
import com.dragonminez.champions.instance.ChampionsInstanceMembership;
import com.dragonminez.champions.instance.ChampionsInstanceService;
import com.dragonminez.common.util.PerfR2;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.function.Function;

import javax.annotation.Nullable;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public final class CosmosEntityGeometry {
    /**
     * A cell is identified by its dimension, record key and instance generation (null when not
     * instanced), its centre x and z, and its two radii. The constructor rejects a null or blank
     * dimension, a null key, and any radius pair that CosmosEntityGeometryMath.validCell refuses.
     */
    public record Cell(String dimension, String key, @Nullable UUID instanceGeneration, int x, int z, int radius, int buildRadius) {
        public Cell {
            Objects.requireNonNull(dimension, "dimension");
            Objects.requireNonNull(key, "key");
            if (dimension.isBlank() || !CosmosEntityGeometryMath.validCell(radius, buildRadius))
                throw new IllegalArgumentException("Invalid periodic cell");
        }

        public int period() {
            // The repeat length along each axis. For example, a radius of 1000 gives 2 * 968 =
            // 1936 blocks.
            return 2 * (radius - 32);
        }

        public boolean contains(Vec3 position) {
            // Only x and z are tested against buildRadius, so height never affects membership. A
            // non-finite position is never contained.
            return finite(position) && CosmosEntityGeometryMath.contains(position.f_82479_, position.f_82481_, x, z, buildRadius);
        }
    }

    /**
     * Holds the cells built for one level at one tick, plus every input used to build them, so the
     * next rebuild can compare inputs by identity. The level, saved data and space level are held
     * weakly.
     */
    record Cache(long tick, String dimension, CosmosCellIndex index, List<Cell> cells,
                 WeakReference<ServerLevel> level, WeakReference<ChampionsCosmosSavedData> data,
                 long geometryRevision, Object catalogEpoch, String spaceDimension,
                 Map<String, String> dimensionOverrides, WeakReference<?> spaceLevel, boolean definitionsResolved,
                 List<String> unresolved, ResolveToken resolveToken) {
        boolean unresolvedProcedural() {
            // Decides whether the retained-id set takes part in the token comparison.
            for (String id : unresolved) if (ChampionsCosmosRegistry.proceduralId(id)) return true;
            return false;
        }
    }

    // The inputs an unresolved rebuild depended on; a matching token lets the next rebuild skip resolution.
    record ResolveToken(long configRevision, Set<String> retained) {
    }

    /**
     * Supplies the token inputs lazily; retained() is only called when a procedural id requires
     * it.
     */
    interface ResolveInputs {
        long configRevision();

        Set<String> retained();
    }

    /**
     * Setting the property passes reuse=false to rebuildSnapshot, so each per-tick rebuild rescans
     * every cell record.
     */
    private static final boolean SNAPSHOTS_ENABLED = !Boolean.getBoolean(
            "dragonminez.champions.cosmosGeometryUncached");
    // Performance toggles, read once at class init.
    static final boolean RESOLVE_TOKEN = PerfR2.on("cosmosResolveToken");
    static final boolean REBUILD_KEYS = PerfR2.on("cosmosRebuildKeys");

    // Enables the CosmosGeometryDebug stale-reason and timing records on every rebuild.
    static final boolean DEBUG = Boolean.getBoolean("dragonminez.champions.cosmosGeometryDebug");

    /**
     * Memo for spaceKey(), holding the last id and the key built from it.
     */
    private static String spaceKeyId;
    private static ResourceKey<Level> spaceKey;

    // One snapshot per server level, rebuilt at most once per server tick. Weak keys let unloaded levels be collected.
    private static final Map<ServerLevel, Cache> SERVER_CELLS = new WeakHashMap<>();
    // Skips the WeakHashMap lookup when the same level is queried again within the same tick.
    private static Cache lastServerCells;
    // The single cell the server last sent to this client.
    private static volatile Cell clientCell;

    private CosmosEntityGeometry() {
    }

    public static void acceptClientCell(@Nullable String dimension, int x, int z, int radius, int buildRadius) {
        // A null or blank dimension, or an invalid radius pair, clears the client cell. A stored
        // client cell has an empty key and a null generation.
        clientCell = dimension == null || dimension.isBlank() || !CosmosEntityGeometryMath.validCell(radius,
                buildRadius) ? null : new Cell(dimension, "", null, x, z, radius, buildRadius);
    }

    public static void clearClientCell() {
        clientCell = null;
    }

    // Resolves the periodic cell containing a position, using the dimension and the ambient instance generation.
    @Nullable
    public static Cell activeCell(Level level, Vec3 position) {
        // Returns null for a null level or a non-finite position.
        if (level == null || !finite(position)) return null;
        if (level.m_5776_()) {
            Cell cell = clientCell;
            // The client compares against a null instance, which matches only the generation-free
            // cell stored by acceptClientCell.
            return matches(cell, level.m_46472_().m_135782_().toString(), position, null) ? cell : null;
        }
        // Calls made off the server thread get null, so the static caches are only read and
        // written from that thread.
        if (!(level instanceof ServerLevel server) || !server.m_7654_().m_18695_()) return null;
        Cache cells = cells(server);
        if (cells.index().isEmpty()) return null;
        // The index only narrows the search; select still checks each candidate fully.
        List<Cell> overlapping = cells.index().candidates(position.f_82479_, position.f_82481_);
        if (overlapping.isEmpty()) return null;
        return select(overlapping, cells.dimension(), position,
                generation(ChampionsInstanceContext.current()));
    }

    @Nullable
    public static Cell activeCell(Entity entity) {
        if (entity == null || !finite(entity.m_20182_())) return null;
        if (entity.m_9236_().m_5776_()) return activeCell(entity.m_9236_(), entity.m_20182_());
        if (!(entity.m_9236_() instanceof ServerLevel server) || !server.m_7654_().m_18695_()) return null;
        Cache cells = cells(server);
        if (cells.index().isEmpty()) return null;
        Vec3 position = entity.m_20182_();
        List<Cell> overlapping = cells.index().candidates(position.f_82479_, position.f_82481_);
        if (overlapping.isEmpty()) return null;
        // The generation comes from the entity's membership, or from its owner's membership when
        // the entity is a projectile.
        return select(overlapping, cells.dimension(), position, entityGeneration(entity));
    }

    public static Vec3 delta(Entity from, Entity to) {
        Objects.requireNonNull(from, "from");
        Objects.requireNonNull(to, "to");
        // This is the vector from the first entity to the nearest periodic copy of the second, not
        // the raw position difference.
        return nearestPosition(from, to).m_82546_(from.m_20182_());
    }

    public static Vec3 nearestPosition(Entity observer, Entity target) {
        Objects.requireNonNull(observer, "observer");
        Objects.requireNonNull(target, "target");
        // Each early return gives the target's real position, so callers fall back to plain
        // geometry.
        if (observer.m_9236_() != target.m_9236_()) return target.m_20182_();
        Cell cell = activeCell(observer);
        if (cell == null || !cell.contains(target.m_20182_())) return target.m_20182_();
        // On the server the target must also share the observer's instance generation and active cell.
        if (!observer.m_9236_().m_5776_()) {
            if (!Objects.equals(entityGeneration(observer), entityGeneration(target))) return target.m_20182_();
            if (!cell.equals(activeCell(target))) return target.m_20182_();
        }
        // The client skips the generation and cell checks because it only knows one
        // generation-free cell.
        return nearest(cell, observer.m_20182_(), target.m_20182_());
    }

    public static Vec3 nearestPosition(Level level, Vec3 observer, Vec3 target) {
        Objects.requireNonNull(observer, "observer");
        Objects.requireNonNull(target, "target");
        Cell cell = activeCell(level, observer);
        // Both positions must resolve to the same cell under the ambient instance context;
        // otherwise the target is returned unchanged.
        return cell != null && cell.equals(activeCell(level, target)) ? nearest(cell, observer, target) : target;
    }

    public static double distanceSqr(Entity from, Entity to) {
        Objects.requireNonNull(from, "from");
        Objects.requireNonNull(to, "to");
        if (from.m_9236_() != to.m_9236_() || !finite(from.m_20182_()) || !finite(to.m_20182_()))
            return Double.POSITIVE_INFINITY;
        return delta(from, to).m_82556_();
    }

    public static AABB nearestBox(Entity observer, Entity target) {
        // The offset is the distance from the real position to the nearest copy, so the box is
        // moved onto the copy's position. A non-finite offset keeps the original box.
        Vec3 offset = nearestPosition(observer, target).m_82546_(target.m_20182_());
        return finite(offset) ? target.m_20191_().m_82383_(offset) : target.m_20191_();
    }

    /**
     * Returns the horizontal offsets that CosmosEntityGeometryMath.queryOffsets gives for the
     * query box, with the cell chosen by the box centre. The result is empty when there is no cell
     * or the box is not finite.
     */
    public static List<Vec3> queryOffsets(Level level, AABB query) {
        if (query == null || !finite(query) || !mayHaveCell(level)) return List.of();
        // Halving each bound before adding keeps the centre finite even when bounds are near
        // Double.MAX_VALUE.
        Vec3 center = new Vec3(query.f_82288_ * 0.5 + query.f_82291_ * 0.5, query.f_82289_ * 0.5 + query.f_82292_ * 0.5,
                query.f_82290_ * 0.5 + query.f_82293_ * 0.5);
        Cell cell = activeCell(level, center);
        if (cell == null) return List.of();
        return CosmosEntityGeometryMath.queryOffsets(cell.x(), cell.z(), cell.period(), cell.buildRadius(),
                query.f_82288_, query.f_82290_, query.f_82291_, query.f_82293_).stream()
                .map(offset -> new Vec3(offset.x(), 0.0, offset.z())).toList();
    }

    static Vec3 nearest(Cell cell, Vec3 observer, Vec3 target) {
        if (cell == null || !cell.contains(observer) || !cell.contains(target)) return target;
        // Each horizontal difference is folded by the period through
        // CosmosEntityGeometryMath.delta and added back to the observer. y is copied from the
        // target.
        return new Vec3(observer.f_82479_ + CosmosEntityGeometryMath.delta(target.f_82479_ - observer.f_82479_, cell.period()),
                target.f_82480_, observer.f_82481_ + CosmosEntityGeometryMath.delta(target.f_82481_ - observer.f_82481_, cell.period()));
    }

    static boolean matches(@Nullable Cell cell, String dimension, Vec3 position, @Nullable UUID instance) {
        // A match needs containment, an equal dimension string, and equal generations, where two
        // nulls count as equal.
        return cell != null && cell.contains(position) && cell.dimension().equals(dimension)
                && Objects.equals(cell.instanceGeneration(), instance);
    }

    // A position matched by more than one cell is ambiguous, so no cell is reported rather than letting
    // iteration order pick one.
    static Cell select(List<Cell> overlapping, String dimension, Vec3 position, @Nullable UUID instance) {
        // For example, if two candidates both match, the second one found makes the result null; a
        // single match is returned as is.
        Cell result = null;
        for (Cell cell : overlapping) {
            if (!matches(cell, dimension, position, instance)) continue;
            if (result != null) return null;
            result = cell;
        }
        return result;
    }

    private static boolean mayHaveCell(Level level) {
        if (level == null) return false;
        // The client answers from the pushed cell. The server answers only on its own thread, and
        // only when the snapshot has at least one cell.
        if (level.m_5776_()) return clientCell != null;
        return level instanceof ServerLevel server && server.m_7654_().m_18695_()
                && !cells(server).index().isEmpty();
    }

    private static Cache cells(ServerLevel level) {
        // The server tick count is the cache key, so all queries within one tick share one
        // snapshot.
        long tick = level.m_7654_().m_129921_();
        Cache last = lastServerCells;
        // The fast path compares the tick and the weakly held level by identity, avoiding the map
        // lookup.
        if (last != null && last.tick() == tick && last.level().get() == level) return last;
        Cache cached = SERVER_CELLS.get(level);
        // The map entry is rebuilt when it is missing or was built in an earlier tick.
        if (cached == null || cached.tick() != tick) cached = rebuild(level, tick, cached);
        lastServerCells = cached;
        return cached;
    }

    private static Cache rebuild(ServerLevel level, long tick, @Nullable Cache previous) {
        // The dimension string is carried over from the previous snapshot, so it is computed only
        // on the first build for a level.
        String dimension = previous != null ? previous.dimension() : level.m_46472_().m_135782_().toString();
        ChampionsCosmosConfig.Values config = ChampionsCosmosConfig.get();
        ServerLevel space;
        if (REBUILD_KEYS) {
            ResourceKey<Level> key = spaceKey(config.spaceDimension);
            space = key == null ? null : level.m_7654_().m_129880_(key);
        } else {
            // Builds a new ResourceKey on every rebuild.
            ResourceLocation spaceId = config.spaceDimension == null ? null
                    : ResourceLocation.m_135820_(config.spaceDimension);
            // A null or unparsable space id gives a null space level, which then becomes a reuse
            // input like any other value.
            space = spaceId == null ? null : level.m_7654_().m_129880_(ResourceKey.m_135785_(Registries.f_256858_,
                    spaceId));
        }
        ChampionsCosmosSavedData data = ChampionsCosmosSavedData.get(level);
        Object epoch = ChampionsCosmosService.geometryCatalogEpoch();
        // The stale reason is taken before the rebuild, from the previous snapshot, so it explains
        // why a rebuild happened.
        String reason = DEBUG ? CosmosGeometryDebug.staleReason(previous, dimension, data, epoch,
                config.spaceDimension, config.planetDimensions, space, SNAPSHOTS_ENABLED) : null;
        long resolutionsBefore = DEBUG ? CosmosGeometryDebug.resolutions : 0L;
        long started = DEBUG ? System.nanoTime() : 0L;
        // Passing the previous WeakReference keeps the level reference identical across snapshots,
        // which the identity checks in rebuildSnapshot rely on.
        Cache snapshot = rebuildSnapshot(tick, dimension, previous != null ? previous.level()
                : new WeakReference<>(level), data, previous, epoch, config.spaceDimension,
                config.planetDimensions, space, ChampionsCosmosService::definition, SNAPSHOTS_ENABLED,
                RESOLVE_TOKEN ? new ResolveInputs() {
                    public long configRevision() { return ChampionsCosmosConfig.revision(); }
                    public Set<String> retained() { return data.persistentIds(); }
                } : null);
        if (DEBUG) {
            CosmosGeometryDebug.record(tick, data, snapshot, reason,
                    CosmosGeometryDebug.resolutions != resolutionsBefore, System.nanoTime() - started);
        }
        SERVER_CELLS.put(level, snapshot);
        return snapshot;
    }

    private static @Nullable ResourceKey<Level> spaceKey(@Nullable String id) {
        if (id == null) return null;
        // The key is rebuilt only when the id string changes. An id that fails to parse caches a
        // null key until the id changes.
        if (!id.equals(spaceKeyId)) {
            ResourceLocation location = ResourceLocation.m_135820_(id);
            spaceKey = location == null ? null : ResourceKey.m_135785_(Registries.f_256858_, location);
            spaceKeyId = id;
        }
        return spaceKey;
    }

    static Cache rebuildSnapshot(
            long tick, String dimension, WeakReference<ServerLevel> level, ChampionsCosmosSavedData data,
            @Nullable Cache previous, Object catalogEpoch, @Nullable String spaceDimension,
            Map<String, String> dimensionOverrides, Object spaceLevel,
            java.util.function.Function<String, CosmosBodyDefinition> definitions, boolean reuse) {
        // Delegates with null tokens, so this overload never stamps or reuses a resolve token.
        return rebuildSnapshot(tick, dimension, level, data, previous, catalogEpoch, spaceDimension,
                dimensionOverrides, spaceLevel, definitions, reuse, null);
    }

    // A null tokens argument disables resolve-token reuse.
    static Cache rebuildSnapshot(
            long tick, String dimension, WeakReference<ServerLevel> level, ChampionsCosmosSavedData data,
            @Nullable Cache previous, Object catalogEpoch, @Nullable String spaceDimension,
            Map<String, String> dimensionOverrides, Object spaceLevel,
            java.util.function.Function<String, CosmosBodyDefinition> definitions, boolean reuse,
            @Nullable ResolveInputs tokens) {
        // A second call in the same tick, for the same level reference and dimension, returns the
        // previous snapshot untouched.
        if (previous != null && previous.tick() == tick && previous.level() == level
                && previous.dimension().equals(dimension)) return previous;
        long revision = data.geometryRevision();
        boolean sameConfig = previous != null && Objects.equals(previous.spaceDimension(), spaceDimension)
                && Objects.equals(previous.dimensionOverrides(), dimensionOverrides);
        // An unchanged override map reuses the cached instance instead of copying it again.
        Map<String, String> overrides = sameConfig ? previous.dimensionOverrides()
                : dimensionOverrides == null ? null
                : Collections.unmodifiableMap(new LinkedHashMap<>(dimensionOverrides));
        // The data, catalog epoch and space level are compared by identity. reuse=false makes
        // sameInputs false, which forces a rescan.
        boolean sameInputs = reuse && previous != null
                && previous.dimension().equals(dimension)
                && previous.data().get() == data
                && previous.geometryRevision() == revision
                && previous.catalogEpoch() == catalogEpoch
                && sameConfig
                && previous.spaceLevel().get() == spaceLevel;
        // Full reuse also requires that every definition resolved last time, because a missing
        // definition may since have appeared.
        boolean unchanged = sameInputs && previous.definitionsResolved();
        // When only unresolved definitions blocked reuse, a matching resolve token shows that a rescan would give the
        // same result. The retained ids only matter when an unresolved id is procedural.
        ResolveToken token = null;
        if (sameInputs && !unchanged && tokens != null && previous.resolveToken() != null) {
            ResolveToken before = previous.resolveToken();
            boolean procedural = previous.unresolvedProcedural();
            // For a non-procedural unresolved set, the previous retained set is copied, so only
            // the config revision decides the match.
            token = new ResolveToken(tokens.configRevision(), procedural ? tokens.retained() : before.retained());
            unchanged = sameResolveInputs(before, token, procedural);
        }
        boolean resolved = true;
        List<String> unresolved = List.of();
        List<Cell> cells;
        CosmosCellIndex index;
        ResolveToken stamped;
        if (unchanged) {
            cells = previous.cells();
            index = previous.index();
            resolved = previous.definitionsResolved();
            unresolved = previous.unresolved();
            // On a token match, the fresh token is stored, keeping the comparison current for the
            // next tick.
            stamped = token != null ? token : previous.resolveToken();
        } else {
            if (DEBUG) CosmosGeometryDebug.resolutions += 1L;
            long configRevision = tokens == null ? 0L : tokens.configRevision();
            Set<String> retained = null;
            boolean retainedRead = false;
            List<String> missing = null;
            List<Cell> result = new ArrayList<>();
            for (Map.Entry<String, ChampionsCosmosSavedData.CellRecord> entry : data.cellSnapshot().entrySet()) {
                String key = entry.getKey();
                int separator = key.indexOf('@');
                // Keys take the form id or id@generation, and the id is the part before the first
                // '@'. For example, "body@x" gives "body".
                String id = separator < 0 ? key : key.substring(0, separator);
                // The retained set is read once, and only after a procedural id is seen.
                if (tokens != null && !retainedRead && ChampionsCosmosRegistry.proceduralId(id)) {
                    retained = tokens.retained();
                    retainedRead = true;
                }
                CosmosBodyDefinition body = definitions.apply(id);
                if (body == null) {
                    resolved = false;
                    // Unresolved ids are only collected when a token or debug output needs them.
                    if (tokens != null || DEBUG) {
                        if (missing == null) missing = new ArrayList<>();
                        missing.add(id);
                    }
                }
                // cellFor returns null when body is null, so an unresolved record contributes no
                // cell.
                Cell cell = cellFor(dimension, key, entry.getValue(), body);
                if (cell != null) result.add(cell);
            }
            cells = List.copyOf(result);
            // Cell records compare by value, so an equal list keeps the old index instead of
            // building a new one.
            index = previous != null && previous.cells().equals(cells) ? previous.index() : new CosmosCellIndex(cells);
            if (missing != null) unresolved = List.copyOf(missing);
            // A token is stamped only when tokens were supplied and something was unresolved.
            // retained stays null if no procedural id was seen.
            stamped = tokens != null && !resolved ? new ResolveToken(configRevision, retained) : null;
        }
        return new Cache(tick, dimension, index, cells, level,
                previous != null && previous.data().get() == data ? previous.data() : new WeakReference<>(data),
                revision, catalogEpoch,
                spaceDimension, overrides,
                previous != null && previous.spaceLevel().get() == spaceLevel
                        ? previous.spaceLevel() : new WeakReference<>(spaceLevel),
                resolved, unresolved, stamped);
    }

    // Whether a stored token still matches the current inputs. The configuration revision must match; when an
    // unresolved id is procedural the retained-id sets must match too, compared by reference first.
    static boolean sameResolveInputs(ResolveToken before, ResolveToken now, boolean procedural) {
        // A null token or a changed config revision never matches. For example, revisions 4 and 5
        // fail even when the retained sets are equal.
        if (before == null || now == null || before.configRevision() != now.configRevision()) return false;
        if (!procedural) return true;
        Set<String> a = before.retained();
        Set<String> b = now.retained();
        return a == b || a != null && a.equals(b);
    }

    // Geometry data is read from the body returned by the definition owner, not from the cell key.
    // This keeps a cell from appearing in a dimension other than its body's.
    static @Nullable Cell cellFor(String dimension, String key, ChampionsCosmosSavedData.CellRecord record,
                                  @Nullable CosmosBodyDefinition body) {
        // A record yields a cell only for a landable, non-canonical body in this dimension, with a
        // periodic record and a valid radius pair.
        if (body == null || record == null || key == null || !body.landable()
                || body.surfaceMode() == CosmosSurfaceMode.CANONICAL_DIMENSION
                || !body.dimension().equals(dimension) || !record.periodic()
                || !CosmosEntityGeometryMath.validCell(record.radius(), record.buildRadius())) return null;
        // Instanced bodies need a key of the form id@uuid with a canonical uuid; any other body
        // needs a key equal to its id.
        boolean instanced = body.surfaceMode() == CosmosSurfaceMode.INSTANCE_CELL
                || body.surfaceMode() == CosmosSurfaceMode.DEDICATED_INSTANCE_CELL;
        UUID instance = null;
        if (instanced) {
            if (!key.startsWith(body.id() + "@")) return null;
            instance = parseGeneration(key.substring(body.id().length() + 1));
            if (instance == null) return null;
        } else if (!key.equals(body.id())) return null;
        // A scope key must carry a parsable generation after '@'. If an instance was already
        // parsed it must agree, and the scope generation then becomes the cell's.
        if (body.hasScopeKey()) {
            String scope = body.scopeKey();
            int separator = scope.indexOf('@');
            UUID scopeGeneration = separator < 0 ? null : parseGeneration(scope.substring(separator + 1));
            if (scopeGeneration == null || instance != null && !instance.equals(scopeGeneration)) return null;
            instance = scopeGeneration;
        }
        return new Cell(dimension, key, instance, record.x(), record.z(), record.radius(), record.buildRadius());
    }

    private static @Nullable UUID parseGeneration(String value) {
        try {
            UUID result = UUID.fromString(value);
            // The round trip keeps only the canonical lowercase form, so an uppercase UUID or one
            // without leading zeros gives null.
            return result.toString().equals(value) ? result : null;
        } catch (IllegalArgumentException ignored) {
            return null;
        }
    }

    private static @Nullable UUID entityGeneration(Entity entity) {
        UUID generation = generation(ChampionsInstanceService.membership(entity));
        // A projectile with no instance membership of its own falls back to its owner's
        // generation.
        if (generation == null && entity instanceof Projectile projectile && projectile.m_19749_() != null)
            generation = generation(ChampionsInstanceService.membership(projectile.m_19749_()));
        return generation;
    }

    private static @Nullable UUID generation(@Nullable ChampionsInstanceMembership membership) {
        // A membership that is not an instance counts as having no generation.
        return membership != null && membership.isInstance() ? membership.generation() : null;
    }

    private static boolean finite(@Nullable Vec3 value) {
        return value != null && Double.isFinite(value.f_82479_) && Double.isFinite(value.f_82480_)
                && Double.isFinite(value.f_82481_);
    }

    private static boolean finite(AABB box) {
        return Double.isFinite(box.f_82288_) && Double.isFinite(box.f_82289_) && Double.isFinite(box.f_82290_)
                && Double.isFinite(box.f_82291_) && Double.isFinite(box.f_82292_) && Double.isFinite(box.f_82293_);
    }
}

/*
 * Maps world positions to periodic surface cells and computes wrap-around geometry between
 * entities that share one cell. When a level's m_5776_ holds, only the single cell stored through
 * acceptClientCell is used. On a ServerLevel, cells are rebuilt from ChampionsCosmosSavedData at
 * most once per tick, indexed by CosmosCellIndex, and then narrowed by dimension, position and
 * instance generation. The public methods first resolve an active cell and then apply
 * minimum-image offsets using that cell's period. Any ambiguous, non-finite or mismatched case
 * falls back to plain, unwrapped coordinates.
 */
package com.dragonminez.champions.cosmos;

import com.dragonminez.champions.instance.ChampionsInstanceContext;
import com.dragonminez.champions.instance.ChampionsInstanceMembership;
import com.dragonminez.champions.instance.ChampionsInstanceService;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public final class CosmosEntityGeometry {
    /**
     * @param instanceGeneration instance generation the cell belongs to, or null for a global cell.
     */
    public record Cell(String dimension, String key, UUID instanceGeneration, int x, int z, int radius,
        int buildRadius) {
        /**
         * A null dimension or key throws NullPointerException, and a blank dimension or a radius
         * pair rejected by validCell throws IllegalArgumentException, so every Cell that exists
         * has passed both checks.
         */
        public Cell {
            Objects.requireNonNull(dimension, "dimension");
            Objects.requireNonNull(key, "key");
            if (dimension.isBlank() || !CosmosEntityGeometryMath.validCell(radius, buildRadius)) {
                throw new IllegalArgumentException("Invalid periodic cell");
            }
        }

        /**
         * For radius 100 the period is 2 × 68 = 136 blocks, and the pattern repeats at that
         * spacing along each horizontal axis.
         */
        public int period() {
            return 2 * (radius - 32);
        }

        /**
         * Only x and z are tested, and against buildRadius rather than radius; a null or
         * non-finite position is never contained.
         */
        public boolean contains(Vec3 position) {
            return finite(position) && CosmosEntityGeometryMath.contains(position.f_82479_, position.f_82481_, x, z, buildRadius);
        }
    }

    /**
     * Holds one tick's snapshot for a level, keeping the level only through a weak reference so
     * the snapshot alone does not hold it alive.
     */
    private record Cache(long tick, String dimension, CosmosCellIndex index, List<Cell> cells,
        WeakReference<ServerLevel> level) {}

    /** Per-level cell snapshots, rebuilt at most once per server tick. */
    private static final Map<ServerLevel, Cache> SERVER_CELLS = new WeakHashMap<>();
    /**
     * Single-entry fast path ahead of the map lookup, reused only when both its tick and its
     * weakly held level match.
     */
    private static Cache lastServerCells;
    /**
     * Volatile, so a value written by acceptClientCell is visible to threads that later read it in
     * activeCell without locking.
     */
    private static volatile Cell clientCell;

    private CosmosEntityGeometry() {}

    /** Stores the client's current cell, or clears it when the given values are invalid. */
    public static void acceptClientCell(String dimension, int x, int z, int radius, int buildRadius) {
        // The client cell has an empty key and a null generation, so matches accepts it only when
        // the caller's generation is also null, which is what the m_5776_ branch of activeCell
        // passes.
        clientCell = dimension == null || dimension.isBlank() || !CosmosEntityGeometryMath.validCell(radius, buildRadius)
            ? null : new Cell(dimension, "", null, x, z, radius, buildRadius);
    }

    public static void clearClientCell() {
        clientCell = null;
    }

    public static Cell activeCell(Level level, Vec3 position) {
        if (level == null || !finite(position)) return null;
        // On this branch only the stored client cell is considered, compared against the level's
        // dimension id as a string.
        if (level.m_5776_()) {
            Cell cell = clientCell;
            return matches(cell, level.m_46472_().m_135782_().toString(), position, null) ? cell : null;
        }
        // Server lookups need m_18695_ to hold on the owning server; otherwise null is returned
        // and the shared cache is never touched. Here the generation comes from
        // ChampionsInstanceContext.current(), not from any entity.
        if (level instanceof ServerLevel server && server.m_7654_().m_18695_()) {
            Cache cache = cells(server);
            if (cache.index().isEmpty()) return null;
            List<Cell> candidates = cache.index().candidates(position.f_82479_, position.f_82481_);
            if (candidates.isEmpty()) return null;
            return select(candidates, cache.dimension(), position, generation(ChampionsInstanceContext.current()));
        }
        return null;
    }

    /** Server callers must run on the entity's server thread. */
    public static Cell activeCell(Entity entity) {
        if (entity == null || !finite(entity.m_20182_())) return null;
        if (entity.m_9236_().m_5776_()) return activeCell(entity.m_9236_(), entity.m_20182_());
        // Unlike the Level overload, the generation comes from the entity's own membership or its
        // projectile owner, so two entities at one position can resolve to different cells.
        if (entity.m_9236_() instanceof ServerLevel server && server.m_7654_().m_18695_()) {
            Cache cache = cells(server);
            if (cache.index().isEmpty()) return null;
            Vec3 position = entity.m_20182_();
            List<Cell> candidates = cache.index().candidates(position.f_82479_, position.f_82481_);
            if (candidates.isEmpty()) return null;
            return select(candidates, cache.dimension(), position, entityGeneration(entity));
        }
        return null;
    }

    /**
     * Minimum-image vector from {@code from} to the target; without a shared cell and generation the plain
     * difference is returned.
     */
    public static Vec3 delta(Entity from, Entity to) {
        Objects.requireNonNull(from, "from");
        Objects.requireNonNull(to, "to");
        return nearestPosition(from, to).m_82546_(from.m_20182_());
    }

    public static Vec3 nearestPosition(Entity observer, Entity target) {
        Objects.requireNonNull(observer, "observer");
        Objects.requireNonNull(target, "target");
        // Entities in different levels are never wrapped, so the raw target position is returned.
        if (observer.m_9236_() != target.m_9236_()) return target.m_20182_();
        Cell cell = activeCell(observer);
        // The cell is resolved from the observer, so a target outside that cell stays unwrapped.
        if (cell == null || !cell.contains(target.m_20182_())) return target.m_20182_();
        // When m_5776_ is false, both entities must share an instance generation and resolve to
        // the same cell. Without this, a target in an overlapping cell of another generation would
        // be wrapped by the wrong period.
        if (!observer.m_9236_().m_5776_()) {
            if (!Objects.equals(entityGeneration(observer), entityGeneration(target))) return target.m_20182_();
            if (!cell.equals(activeCell(target))) return target.m_20182_();
        }
        return nearest(cell, observer.m_20182_(), target.m_20182_());
    }

    public static Vec3 nearestPosition(Level level, Vec3 observer, Vec3 target) {
        Objects.requireNonNull(observer, "observer");
        Objects.requireNonNull(target, "target");
        Cell cell = activeCell(level, observer);
        // Both points must resolve to the same cell, and on the server path the generation comes
        // from the current instance context.
        return cell != null && cell.equals(activeCell(level, target)) ? nearest(cell, observer, target) : target;
    }

    public static double distanceSqr(Entity from, Entity to) {
        Objects.requireNonNull(from, "from");
        Objects.requireNonNull(to, "to");
        // Pairs that cannot be compared get positive infinity, so they rank farther than any real
        // distance.
        if (from.m_9236_() != to.m_9236_() || !finite(from.m_20182_()) || !finite(to.m_20182_())) return Double.POSITIVE_INFINITY;
        return delta(from, to).m_82556_();
    }

    /** Target's bounding box moved to its nearest periodic image as seen from the observer. */
    public static AABB nearestBox(Entity observer, Entity target) {
        // The offset is zero unless a periodic image was chosen; a non-finite offset keeps the
        // original box.
        Vec3 offset = nearestPosition(observer, target).m_82546_(target.m_20182_());
        return finite(offset) ? target.m_20191_().m_82383_(offset) : target.m_20191_();
    }

    /** All axial image offsets that a horizontal axis-aligned query may need to visit. */
    public static List<Vec3> queryOffsets(Level level, AABB query) {
        // finite(AABB) does not check for null, so the null test has to come first.
        if (query == null || !finite(query) || !mayHaveCell(level)) return List.of();
        // Each centre coordinate adds the halves of the two bounds instead of halving their sum,
        // which keeps very large finite bounds from overflowing to infinity.
        Vec3 center = new Vec3(query.f_82288_ * 0.5D + query.f_82291_ * 0.5D,
            query.f_82289_ * 0.5D + query.f_82292_ * 0.5D,
            query.f_82290_ * 0.5D + query.f_82293_ * 0.5D);
        Cell cell = activeCell(level, center);
        if (cell == null) return List.of();
        // The math helper supplies only x and z for each offset, and y is set to 0, so query
        // images shift only horizontally.
        return CosmosEntityGeometryMath.queryOffsets(cell.x(), cell.z(), cell.period(), cell.buildRadius(),
                query.f_82288_, query.f_82290_, query.f_82291_, query.f_82293_)
            .stream().map(offset -> new Vec3(offset.x(), 0.0D, offset.z())).toList();
    }

    static Vec3 nearest(Cell cell, Vec3 from, Vec3 to) {
        // If either point lies outside the cell, the target is returned unchanged.
        if (cell == null || !cell.contains(from) || !cell.contains(to)) return to;
        // Each horizontal axis is wrapped separately by the period, and y is copied from the
        // target because cells repeat only in x and z.
        return new Vec3(from.f_82479_ + CosmosEntityGeometryMath.delta(to.f_82479_ - from.f_82479_, cell.period()),
            to.f_82480_,
            from.f_82481_ + CosmosEntityGeometryMath.delta(to.f_82481_ - from.f_82481_, cell.period()));
    }

    /**
     * Generations are compared with Objects.equals, so a global cell with a null generation
     * matches only a null caller generation, and the reverse holds too.
     */
    static boolean matches(Cell cell, String dimension, Vec3 position, UUID generation) {
        return cell != null && cell.contains(position) && cell.dimension().equals(dimension)
            && Objects.equals(cell.instanceGeneration(), generation);
    }

    /** Ambiguity fails closed: an impossible/stale duplicate cannot make wraparound depend on list order. */
    static Cell select(List<Cell> cells, String dimension, Vec3 position, UUID generation) {
        Cell found = null;
        for (Cell cell : cells) {
            if (!matches(cell, dimension, position, generation)) continue;
            // A second match returns null at once, and no match at all also ends in null.
            if (found != null) return null;
            found = cell;
        }
        return found;
    }

    private static boolean mayHaveCell(Level level) {
        if (level == null) return false;
        // Here a stored client cell is enough; activeCell checks its position later.
        if (level.m_5776_()) return clientCell != null;
        return level instanceof ServerLevel server && server.m_7654_().m_18695_()
            && !cells(server).index().isEmpty();
    }

    private static Cache cells(ServerLevel level) {
        // The tick from m_129921_ keys the snapshot, and a new value forces a rebuild on first
        // use.
        long tick = level.m_7654_().m_129921_();
        Cache last = lastServerCells;
        if (last != null && last.tick() == tick && last.level().get() == level) return last;
        Cache cached = SERVER_CELLS.get(level);
        // A rebuild runs only when the level has no entry yet or its entry is from an earlier
        // tick, and the previous snapshot is passed along so parts of it can be reused.
        if (cached == null || cached.tick() != tick) cached = rebuild(level, tick, cached);
        lastServerCells = cached;
        return cached;
    }

    private static Cache rebuild(ServerLevel level, long tick, Cache previous) {
        // The dimension string is computed once per level and then carried over from each previous
        // snapshot.
        String dimension = previous != null ? previous.dimension() : level.m_46472_().m_135782_().toString();
        List<Cell> result = new ArrayList<>();
        for (Map.Entry<String, ChampionsCosmosSavedData.CellRecord> entry : ChampionsCosmosSavedData.get(level).cellSnapshot().entrySet()) {
            String key = entry.getKey();
            // Only the part before the first '@' names the body definition, so key "a@b" looks up
            // "a" and key "a" looks up itself.
            int at = key.indexOf('@');
            Cell cell = cellFor(dimension, key, entry.getValue(), ChampionsCosmosService.definition(at < 0 ? key : key.substring(0, at)));
            if (cell != null) result.add(cell);
        }
        List<Cell> cells = List.copyOf(result);
        // When the rebuilt list equals the previous one, the existing index is kept and no new
        // CosmosCellIndex is built.
        CosmosCellIndex index = previous != null && previous.cells().equals(cells)
            ? previous.index() : new CosmosCellIndex(cells);
        Cache snapshot = new Cache(tick, dimension, index, cells,
            previous != null ? previous.level() : new WeakReference<>(level));
        SERVER_CELLS.put(level, snapshot);
        return snapshot;
    }

    /** Verifies the complete cell identity, not merely that a body may currently be periodic. */
    static Cell cellFor(String dimension, String key, ChampionsCosmosSavedData.CellRecord raw,
        CosmosBodyDefinition body) {
        // Rejects missing inputs, bodies that are not landable or use CANONICAL_DIMENSION, bodies
        // in another dimension, non-periodic records and radius pairs that validCell refuses.
        if (body == null || raw == null || key == null || !body.landable()
            || body.surfaceMode() == CosmosSurfaceMode.CANONICAL_DIMENSION
            || !body.dimension().equals(dimension) || !raw.periodic()
            || !CosmosEntityGeometryMath.validCell(raw.radius(), raw.buildRadius())) {
            return null;
        }
        // The two instance-cell modes need the key to be "id@generation", while the other modes
        // need it to equal the body id exactly.
        boolean instanced = body.surfaceMode() == CosmosSurfaceMode.INSTANCE_CELL
            || body.surfaceMode() == CosmosSurfaceMode.DEDICATED_INSTANCE_CELL;
        UUID generation = null;
        if (instanced) {
            if (!key.startsWith(body.id() + '@')) return null;
            generation = parseGeneration(key.substring(body.id().length() + 1));
            if (generation == null) return null;
        } else if (!key.equals(body.id())) return null;
        // A scope key must hold '@' followed by a canonical UUID, and that UUID becomes the
        // generation. If the cell key already supplied one, the two must agree: key id@G with
        // scope key s@G keeps G, while s@H rejects the cell.
        if (body.hasScopeKey()) {
            String owner = body.scopeKey();
            int separator = owner.indexOf('@');
            UUID owned = separator < 0 ? null : parseGeneration(owner.substring(separator + 1));
            if (owned == null || generation != null && !generation.equals(owned)) return null;
            generation = owned;
        }
        return new Cell(dimension, key, generation, raw.x(), raw.z(), raw.radius(), raw.buildRadius());
    }

    private static UUID parseGeneration(String text) {
        try {
            UUID value = UUID.fromString(text);
            // The round trip rejects text that UUID.fromString accepts but prints differently,
            // such as uppercase hex or unpadded fields, so each generation has exactly one valid
            // spelling.
            return value.toString().equals(text) ? value : null;
        } catch (IllegalArgumentException received) {
            return null;
        }
    }

    /** Instance generation from the entity's membership, falling back to a projectile's owner. */
    private static UUID entityGeneration(Entity entity) {
        UUID generation = generation(ChampionsInstanceService.membership(entity));
        // The projectile's owner is consulted only when the projectile itself has no instance
        // generation.
        if (generation == null && entity instanceof Projectile projectile) {
            Entity owner = projectile.m_19749_();
            if (owner != null) generation = generation(ChampionsInstanceService.membership(owner));
        }
        return generation;
    }

    private static UUID generation(ChampionsInstanceMembership membership) {
        // Memberships that are not instances count as global and yield null.
        return membership != null && membership.isInstance() ? membership.generation() : null;
    }

    private static boolean finite(Vec3 value) {
        return value != null && Double.isFinite(value.f_82479_) && Double.isFinite(value.f_82480_) && Double.isFinite(value.f_82481_);
    }

    private static boolean finite(AABB value) {
        return Double.isFinite(value.f_82288_) && Double.isFinite(value.f_82289_) && Double.isFinite(value.f_82290_)
            && Double.isFinite(value.f_82291_) && Double.isFinite(value.f_82292_) && Double.isFinite(value.f_82293_);
    }
}

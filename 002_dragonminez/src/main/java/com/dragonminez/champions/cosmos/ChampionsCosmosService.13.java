package com.dragonminez.champions.cosmos;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "dragonminez")
public final class ChampionsCosmosService {
    private static final String ROOT = "DragonMineZChampionsCosmos";    private static volatile MinecraftServer server;

    private static VisualIdentity visualIdentity(CosmosBodyDefinition definition, String key, ChampionsCosmosSavedData saved, ChampionsCosmosSavedData.BodyRecord record) {
        // A missing definition yields a fixed default identity instead of failing.
        if (definition == null) return new VisualIdentity(0L, "ROCKY", 1);
        if (record != null && record.hasVisualIdentity()) {
            // Procedural bodies saved at generation version 1 are moved to version 2 when read,
            // keeping seed and profile; saved data is marked dirty only when the record reports a
            // change.
            if (definition.id().startsWith("dragonminez:procedural/") && !definition.hasVisualGenerationVersionOverride() && record.visualGenerationVersion() == 1 && saved != null) {
                int upgraded = 2;
                if (record.setVisualIdentity(record.visualSeed(), record.visualProfile(), upgraded)) saved.m_77762_();
            }
            return new VisualIdentity(record.visualSeed(), record.visualProfile(), record.visualGenerationVersion());
        }
        // A definition override always wins; without saved data the version falls back to 1,
        // otherwise the universe-wide version applies.
        int version = definition.hasVisualGenerationVersionOverride() ? definition.visualGenerationVersionOverride() : saved == null ? 1 : saved.universeVisualGenerationVersion();
        // Procedural bodies without an override always use version 2, the same version the upgrade
        // above writes into old records.
        if (!definition.hasVisualGenerationVersionOverride() && definition.id().startsWith("dragonminez:procedural/"))
            version = 2;
        // With no server or no level from m_129783_, the universe seed is 0, so stableSeed still
        // gets a value.
        long universeSeed = server != null && server.m_129783_() != null ? server.m_129783_().m_7328_() : 0L;
        long seed = definition.hasVisualSeedOverride() ? definition.visualSeedOverride() : PlanetVisualGenerator.stableSeed(definition.id(), universeSeed);
        String profile = definition.visualProfile();
        // A blank or missing profile falls back to the archetype for the body kind.
        if (profile == null || profile.isBlank())
            profile = PlanetVisualArchetype.fromBodyKind(definition.kind()).name();
        return new VisualIdentity(seed, profile, version);
    }

    private static String climateProfile(CosmosBodyDefinition body, VisualIdentity visual) {
        return CosmosPlanetClimate.choose(body.surfaceProfile(), visual.resolve(), visual.seed()).name();
    }

    private record VisualIdentity(long seed, String profile, int version) {
        private PlanetVisualDefinition resolve() {
            return PlanetVisualGenerator.generate(seed, profile, version);
        }
    }

    private enum RegenerationState {QUEUED, RUNNING, COMPLETED, FAILED, CANCELLED}

    private static final class RegenerationJob {
        private final UUID id;
        private final String bodyId;
        private final CosmosRegenerationMode mode;
        private final UUID owner;
        private final long createdTick;
        private final CosmosBodyDefinition definition;
        private final String key;
        private final ServerLevel level;
        private final ChampionsCosmosSavedData.CellRecord cell;
        private RegenerationState state;
        private float progress;
        private String reason;
        private int cursor;

        private RegenerationJob(UUID id, String bodyId, CosmosRegenerationMode mode, RegenerationState state, float progress, String reason, UUID owner, long createdTick, CosmosBodyDefinition definition, String key, ServerLevel level, ChampionsCosmosSavedData.CellRecord cell) {
            this.id = id;
            this.bodyId = bodyId;
            this.mode = mode;
            this.state = state;
            // Progress is kept within 0–100 here and in progress(float).
            this.progress = Math.max(0F, Math.min(100F, progress));
            this.reason = reason == null ? "" : reason;
            this.owner = owner;
            this.createdTick = createdTick;
            this.definition = definition;
            this.key = key == null ? "" : key;
            this.level = level;
            this.cell = cell;
        }

        static RegenerationJob failed(UUID id, String bodyId, CosmosRegenerationMode mode, UUID owner, long createdTick, String reason) {
            // A failed job has no cell, so total() reports 1 for it.
            return new RegenerationJob(id, bodyId, mode, RegenerationState.FAILED, 0F, reason, owner, createdTick, null, "", null, null);
        }

        static RegenerationJob oreScan(UUID id, CosmosBodyDefinition definition, String key, ServerLevel level, ChampionsCosmosSavedData.CellRecord cell, UUID owner, long createdTick) {
            return new RegenerationJob(id, definition.id(), CosmosRegenerationMode.ORES_ONLY, RegenerationState.QUEUED, 0F, "queued", owner, createdTick, definition, key, level, cell);
        }

        static RegenerationJob surface(UUID id, CosmosBodyDefinition definition, String key, ServerLevel level, ChampionsCosmosSavedData.CellRecord cell, UUID owner, long createdTick) {
            return new RegenerationJob(id, definition.id(), CosmosRegenerationMode.FULL_SURFACE, RegenerationState.QUEUED, 0F, "queued", owner, createdTick, definition, key, level, cell);
        }

        UUID id() {
            return id;
        }

        String bodyId() {
            return bodyId;
        }

        CosmosRegenerationMode mode() {
            return mode;
        }

        RegenerationState state() {
            return state;
        }

        float progress() {
            return progress;
        }

        String reason() {
            return reason;
        }

        UUID owner() {
            return owner;
        }

        long createdTick() {
            return createdTick;
        }

        CosmosBodyDefinition definition() {
            return definition;
        }

        String key() {
            return key;
        }

        ServerLevel level() {
            return level;
        }

        ChampionsCosmosSavedData.CellRecord cell() {
            return cell;
        }

        int cursor() {
            return cursor;
        }

        /**
         * Counts columns times depth; radius 2 and depth 3 give 5 * 5 * 3 = 75. A job with no cell
         * counts as 1.
         */
        int total() {
            if (cell == null) return 1;
            int width = cell.radius() * 2 + 1;
            return Math.max(1, width * width * cell.depth());
        }

        void advance() {
            // The cursor never passes total().
            cursor = Math.min(total(), cursor + 1);
        }

        void running() {
            // Only a queued job becomes running; a terminal job keeps its state.
            if (state == RegenerationState.QUEUED) state = RegenerationState.RUNNING;
        }

        void progress(float value) {
            progress = Math.max(0F, Math.min(100F, value));
        }

        void complete() {
            state = RegenerationState.COMPLETED;
            progress = 100F;
            reason = "completed";
        }

        void fail(String value) {
            // Progress is left as it was; a null reason becomes "failed".
            state = RegenerationState.FAILED;
            reason = value == null ? "failed" : value;
        }

        boolean terminal() {
            return state == RegenerationState.COMPLETED || state == RegenerationState.FAILED || state == RegenerationState.CANCELLED;
        }
    }

    /**
     * Every result except CONTEXT_INVALID uses up the projectile.
     */
    public enum ProjectileImpactResult {
        ACCEPTED(true),
        RESISTANCE_INSUFFICIENT(true),
        PROTECTED(true),
        NOT_DISCOVERED(true),
        DUPLICATE(true),
        CONTEXT_INVALID(false);

        private final boolean consumesProjectile;

        ProjectileImpactResult(boolean consumesProjectile) {
            this.consumesProjectile = consumesProjectile;
        }

        public boolean consumesProjectile() {
            return consumesProjectile;
        }
    }

    private record CollisionSectorKey(long seed, int x, int z, int sectorSize) {
    }

    private record CollisionShape(String bodyId, CosmosBodyKind kind, double x, double y, double z, double collisionRadius, long visualSeed, boolean destroyed) {
    }

    private record ClientCollisionBody(String bodyId, CosmosBodyKind kind, double x, double y, double z, double collisionRadius, long visualSeed, boolean destroyed) {
    }

    private static final class ExplosionVisual {
        private final UUID session;
        private final UUID generation;
        private final String bodyId;
        private final String scopeKey;
        private final long createdTick;
        private final int duration;
        private final long visualSeed;
        private final String visualProfile;
        private final int visualVersion;
        private final int fragmentCount;

        private ExplosionVisual(UUID session, UUID generation, String bodyId, String scopeKey, long createdTick, int duration, long visualSeed, String visualProfile, int visualVersion, int fragmentCount) {
            this.session = session;
            this.generation = generation;
            this.bodyId = bodyId;
            // Without a scope key the effect is scoped to its body.
            this.scopeKey = scopeKey == null ? bodyId : scopeKey;
            this.createdTick = createdTick;
            this.duration = Math.max(1, duration);
            this.visualSeed = visualSeed;
            this.visualProfile = visualProfile == null ? "ROCKY" : visualProfile;
            this.visualVersion = visualVersion;
            // Fragment count is clamped to 0–128.
            this.fragmentCount = Math.max(0, Math.min(128, fragmentCount));
        }
    }

    private static final class Shockwave {
        private final UUID session;
        private final String scopeKey;
        private final String bodyId;
        private final Vec3 center;
        private final double inner;
        private final double outer;
        private final long createdTick;
        private final long duration;
        /**
         * Per-entity tick of the last hit, so one wave can tell repeat hits apart.
         */
        private final Map<UUID, Long> hitAt = new HashMap<>();

        private Shockwave(UUID session, String scopeKey, String bodyId, Vec3 center, double inner, long createdTick, long duration) {
            this.session = session;
            this.scopeKey = scopeKey == null ? bodyId : scopeKey;
            this.bodyId = bodyId;
            this.center = center;
            this.inner = inner;
            // The outer edge is at least 1 past the inner one: inner 10 gives 30, inner 0.2 gives
            // 1.2.
            this.outer = Math.max(inner + 1D, inner * 3D);
            this.createdTick = createdTick;
            this.duration = Math.max(1L, duration);
        }

        private double outer() {
            return outer;
        }
    }

    private record SurfaceExitIntent(String dimension, long expires) {
    }

    public record CosmosBodyHit(CosmosBodyDefinition definition, Vec3 contact, double distanceSquared) {
    }

    private record CompoundReturn(String dimension, Vec3 position, float yaw, float pitch) {
    }

    private record SurfaceMigrationPreview(String key, ChampionsCosmosSavedData.CellRecord cell, long expires) {
    }

    private record SafeSurfacePosition(String key, Vec3 position) {
    }

    private record ChunkCommit(LevelChunk chunk, java.util.concurrent.CompletableFuture<?> lighting) {
    }

    private static final class BuildJob {
        private final ServerLevel level;
        private final CosmosBodyDefinition definition;
        private final String key;
        private final ChampionsCosmosSavedData.CellRecord cell;
        private int cursor;
        private final UUID owner;
        private final int[] heightCache;
        private final List<Integer> chunkOrder = new ArrayList<>();
        private final long startedNanos = System.nanoTime();
        private final boolean resumed;
        private long peakHeapUsedMiB;
        private final Map<Integer, java.util.concurrent.CompletableFuture<CosmosChunkPlan>> plans = new LinkedHashMap<>();
        private final Map<Integer, ChunkCommit> commits = new LinkedHashMap<>();
        private final Map<Integer, java.util.concurrent.CompletableFuture<LevelChunk>> loading = new LinkedHashMap<>();
        private long planningRetryTick;
        private CosmosPlanetPalette.Column planetColumn;
        private int planetColumnIndex = -1;
        private final Set<Long> biomeChunks = new HashSet<>();
        private final net.minecraft.world.level.block.state.BlockState stoneState = net.minecraft.world.level.block.Blocks.f_50069_.m_49966_();
        private final net.minecraft.world.level.block.state.BlockState bedrockState = net.minecraft.world.level.block.Blocks.f_50752_.m_49966_();
        private final net.minecraft.world.level.block.state.BlockState legacyGlowstoneState = net.minecraft.world.level.block.Blocks.f_50141_.m_49966_();
        private final net.minecraft.world.level.block.state.BlockState surfaceState;
        private final CosmosResourceProfile resourceProfile;
        private final int richness;
        private final long resourceSeed;
        private final List<PreparedDeposit> preparedDeposits;
        private long operations;
        private long lastProgressTick = Long.MIN_VALUE;
        private int lastProgressPercent = -1;

        private BuildJob(ServerLevel level, CosmosBodyDefinition definition, String key, ChampionsCosmosSavedData.CellRecord cell, int cursor, UUID owner) {
            this.level = level;
            this.definition = definition;
            this.key = key;
            this.cell = cell;
            // From terrain version 4 the position comes from saved completed chunks and the passed
            // cursor is ignored; a nonzero start marks the job as resumed.
            this.cursor = cell.terrainVersion() >= 4 ? ChampionsCosmosSavedData.get(level).completedChunkCount(key) : cursor;
            this.resumed = this.cursor > 0;
            this.owner = owner;
            if (cell.terrainVersion() >= 4) {
                // Index to chunk: x = minChunkX + index % chunkWidth, z = minChunkZ + index /
                // chunkWidth; with width 4, index 6 is offset (2, 1).
                for (int index = 0; index < cell.chunkCount(); index++) chunkOrder.add(index);
                int cx = Math.floorDiv(cell.x(), 16);
                int cz = Math.floorDiv(cell.z(), 16);
                // Chunks are ordered by square ring around the centre chunk, then by squared
                // distance within a ring, so building spreads outward from the middle.
                chunkOrder.sort(java.util.Comparator.comparingInt((Integer chunk) -> {
                            int dx = Math.abs(cell.minChunkX() + chunk % cell.chunkWidth() - cx);
                            int dz = Math.abs(cell.minChunkZ() + chunk / cell.chunkWidth() - cz);
                            return Math.max(dx, dz);
                        })
                        .thenComparingInt(chunk -> {
                            int dx = cell.minChunkX() + chunk % cell.chunkWidth() - cx;
                            int dz = cell.minChunkZ() + chunk / cell.chunkWidth() - cz;
                            return dx * dx + dz * dz;
                        }));
            }
            int width = cell.radius() * 2 + 1;
            // Periodic cells get no height cache because height() reads the palette column.
            // Integer.MIN_VALUE marks an entry not yet computed.
            this.heightCache = new int[cell.periodic() ? 0 : width * width];
            Arrays.fill(heightCache, Integer.MIN_VALUE);
            this.resourceProfile = ChampionsCosmosResourceRegistry.get(definition.resourceProfile());
            this.richness = ChampionsCosmosSavedData.get(level).richness(definition.id(), level.m_7328_(), definition.richnessDefault());
            this.resourceSeed = PlanetVisualGenerator.stableSeed(key, cell.seed());
            this.preparedDeposits = new ArrayList<>();
            if (resourceProfile != null) {
                for (CosmosResourceProfile.Deposit deposit : resourceProfile.deposits()) {
                    // Deposits are skipped below their richness threshold, for unparsable ids, and
                    // when the lookup yields Blocks.f_50016_.
                    if (richness < deposit.minRichness()) continue;
                    net.minecraft.resources.ResourceLocation id = net.minecraft.resources.ResourceLocation.m_135820_(deposit.block());
                    if (id == null) continue;
                    net.minecraft.world.level.block.Block block = net.minecraft.core.registries.BuiltInRegistries.f_256975_.m_7745_(id);
                    if (block == net.minecraft.world.level.block.Blocks.f_50016_) continue;
                    // Chance is out of 10,000 and equals attemptsPerChunk * richness, capped at
                    // 1800; 6 attempts at richness 50 give 300, a 3% roll.
                    preparedDeposits.add(new PreparedDeposit(deposit.minDepth(), deposit.maxDepth(), Math.max(0, Math.min(1800, deposit.attemptsPerChunk() * 100 * richness / 100)), block.m_49966_()));
                }
            }
            net.minecraft.world.level.block.state.BlockState surface;
            // Locale.ROOT keeps the uppercase match stable under any default locale. Unlisted
            // profiles use stoneState.
            switch (cell.profile().toUpperCase(java.util.Locale.ROOT)) {
                case "BARREN" -> surface = net.minecraft.world.level.block.Blocks.f_50334_.m_49966_();
                case "ICE", "FROZEN" -> surface = net.minecraft.world.level.block.Blocks.f_50127_.m_49966_();
                case "DESERT" -> surface = net.minecraft.world.level.block.Blocks.f_50062_.m_49966_();
                case "VOLCANIC" -> surface = net.minecraft.world.level.block.Blocks.f_50137_.m_49966_();
                case "CRYSTALLINE" -> surface = net.minecraft.world.level.block.Blocks.f_152490_.m_49966_();
                case "OCEAN", "ALIEN" -> surface = net.minecraft.world.level.block.Blocks.f_50440_.m_49966_();
                default -> surface = stoneState;
            }
            this.surfaceState = surface;
        }

        ServerLevel level() {
            return level;
        }

        CosmosBodyDefinition definition() {
            return definition;
        }

        String key() {
            return key;
        }

        int x() {
            return cell.x();
        }

        int z() {
            return cell.z();
        }

        int total() {
            // Version 4 and later count chunks, version 0 one block per column, other versions
            // columns times depth.
            if (cell.terrainVersion() >= 4) return cell.chunkCount();
            int width = cell.radius() * 2 + 1;
            return width * width * (cell.terrainVersion() == 0 ? 1 : cell.depth());
        }

        int cursor() {
            return cursor;
        }

        UUID owner() {
            return owner;
        }

        /**
         * Returns the next chunk to plan, or -1. Chunks already complete or already being planned
         * are never returned.
         */
        int nextChunk(ServerLevel level, ChampionsCosmosSavedData data) {
            // Once landing is ready, chunks near players inside the cell come first.
            if (data.landingReady(key)) {
                for (ServerPlayer player : level.m_6907_()) {
                    if (Math.abs(player.m_20185_() - cell.x()) > cell.radius() || Math.abs(player.m_20189_() - cell.z()) > cell.radius())
                        continue;
                    int px = player.m_146902_().f_45578_;
                    int pz = player.m_146902_().f_45579_;
                    int period = CosmosPlanetTerrain.period(cell.radius());
                    // Looks 12 ticks ahead along the player's motion, wrapped by the terrain
                    // period, and takes rings 0–2 around that chunk.
                    double wx = CosmosPlanetTerrain.wrap(player.m_20185_() - cell.x() + player.m_20184_().f_82479_ * 12D, period);
                    double wz = CosmosPlanetTerrain.wrap(player.m_20189_() - cell.z() + player.m_20184_().f_82481_ * 12D, period);
                    int destinationX = Math.floorDiv(Mth.m_14107_(cell.x() + wx), 16);
                    int destinationZ = Math.floorDiv(Mth.m_14107_(cell.z() + wz), 16);
                    for (int ring = 0; ring <= 2; ring++)
                        for (int x = destinationX - ring; x <= destinationX + ring; x++)
                            for (int z = destinationZ - ring; z <= destinationZ + ring; z++) {
                                int index = cell.chunkIndex(x, z);
                                if (index >= 0 && !data.chunkComplete(key, index) && !plans.containsKey(index))
                                    return index;
                            }
                    // Then rings around the player's current chunk, out to the m_11312_ value plus
                    // 2, at most 16.
                    int visible = Math.min(16, level.m_7654_().m_6846_().m_11312_() + 2);
                    for (int ring = 0; ring <= visible; ring++)
                        for (int x = px - ring; x <= px + ring; x++)
                            for (int z = pz - ring; z <= pz + ring; z++) {
                                int index = cell.chunkIndex(x, z);
                                if (index >= 0 && index < cell.chunkCount() && !data.chunkComplete(key, index) && !plans.containsKey(index))
                                    return index;
                            }
                }
            }
            // Next, chunks covering the cell's own radius, in build order.
            int coreMinX = Math.floorDiv(cell.x() - cell.radius(), 16);
            int coreMaxX = Math.floorDiv(cell.x() + cell.radius(), 16);
            int coreMinZ = Math.floorDiv(cell.z() - cell.radius(), 16);
            int coreMaxZ = Math.floorDiv(cell.z() + cell.radius(), 16);
            for (int index : chunkOrder) {
                int cx = cell.minChunkX() + index % cell.chunkWidth();
                int cz = cell.minChunkZ() + index / cell.chunkWidth();
                if (cx >= coreMinX && cx <= coreMaxX && cz >= coreMinZ && cz <= coreMaxZ && !data.chunkComplete(key, index) && !plans.containsKey(index))
                    return index;
            }
            // Chunks outside that radius are only built while the surface cell is occupied.
            if (!surfaceCellOccupied(level, cell)) return -1;
            for (int index : chunkOrder)
                if (!data.chunkComplete(key, index) && !plans.containsKey(index))
                    return index;
            return -1;
        }

        void advance() {
            cursor++;
            operations++;
        }

        void completeColumn(int column, int depth) {
            // Jumps to the end of the finished column: column 4 at depth 10 gives 50, capped at
            // total().
            cursor = Math.min(total(), (column + 1) * depth);
            operations++;
        }

        net.minecraft.world.level.block.state.BlockState state(int index, int layer, int height) {
            // Version 0 terrain places legacyGlowstoneState at every 17th column index and
            // stoneState elsewhere.
            if (cell.terrainVersion() == 0) return index % 17 == 0 ? legacyGlowstoneState : stoneState;
            if (layer == 0) return bedrockState;
            // Reads planetColumn, so height() must already have run for this same column. A null
            // palette state falls through, using the column ground as the height.
            if (cell.periodic()) {
                CosmosPlanetPalette.Column column = planetColumn;
                net.minecraft.world.level.block.state.BlockState block = column.state(layer);
                if (block != null) return block;
                height = column.ground();
            }
            if (layer == height) return surfaceState;
            // Ores only replace blocks strictly between layer 0 and the surface, and only while
            // stoneState carries the f_144266_ tag.
            if (height > 0 && layer < height && layer > 0 && stoneState.m_204336_(net.minecraft.tags.BlockTags.f_144266_)) {
                // floorMod keeps the roll in 0–9999 even when the mixed value is negative; the
                // same seed, column and layer always give the same roll.
                long roll = Math.floorMod(resourceSeed ^ (index * 0x9E3779B97F4A7C15L) ^ (layer * 0xD6E8FEB86659FD93L), 10_000L);
                int depth = Math.max(0, height - layer);
                // The first deposit in profile order whose depth range and chance match wins.
                for (PreparedDeposit deposit : preparedDeposits)
                    if (depth >= deposit.minDepth() && depth <= deposit.maxDepth() && roll < deposit.chance())
                        return deposit.state();
            }
            return stoneState;
        }

        int height(int column, int localX, int localZ) {
            if (cell.periodic()) {
                // Only one palette column is kept, so it is rebuilt whenever the column index
                // changes.
                if (planetColumnIndex != column) {
                    planetColumn = CosmosPlanetPalette.column(cell.seed(), localX, localZ, cell.radius(), cell.profile());
                    planetColumnIndex = column;
                }
                return planetColumn.top();
            }
            // Columns outside the cache report -1.
            if (column < 0 || column >= heightCache.length) return -1;
            int cached = heightCache[column];
            if (cached != Integer.MIN_VALUE) return cached;
            int computed = cell.terrainHeight(localX, localZ);
            heightCache[column] = computed;
            return computed;
        }

        private record PreparedDeposit(int minDepth, int maxDepth, int chance, net.minecraft.world.level.block.state.BlockState state) {
        }

        boolean shouldAnnounce(long tick, int percent) {
            // Announces the first time, then after 10 ticks or a rise of 5 percentage points.
            return lastProgressTick == Long.MIN_VALUE || tick - lastProgressTick >= 10L || percent >= lastProgressPercent + 5;
        }

        void markAnnounced(long tick, int percent) {
            lastProgressTick = tick;
            lastProgressPercent = percent;
        }

        long operations() {
            return operations;
        }
    }
}

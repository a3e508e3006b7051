package com.dragonminez.champions.cosmos;

import com.dragonminez.Env;
import com.dragonminez.LogUtil;
import com.dragonminez.common.init.entities.SpacePodEntity;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.function.Function;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.level.TicketType;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.util.ITeleporter;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "dragonminez")
public final class ChampionsCosmosService {

    /**
     * Insertion order gives tickBuildJobs a stable round-robin order.
     */
    private static final Map<String, BuildJob> BUILD_JOBS = new LinkedHashMap<>();

    private static final TicketType<ChunkPos> SURFACE_BUILD_TICKET =
            TicketType.m_9465_("champions_surface_build", Comparator.comparingLong(ChunkPos::m_45588_), 200);

    private static final Map<UUID, RegenerationJob> REGENERATION_JOBS = new LinkedHashMap<>();

    /**
     * Blank means the next tick starts at the first job for the level.
     */
    private static String BUILD_ROUND_ROBIN_KEY = "";
    private static final Map<UUID, Vec3> PREVIOUS_SPACE_POSITIONS = new HashMap<>();
    private static final Map<UUID, Vec3> PREVIOUS_PLAYER_POSITIONS = new HashMap<>();
    private static final Set<UUID> INTERNAL_TELEPORTS = new HashSet<>();

    private static final TicketType<ChunkPos> SURFACE_LANDING_TICKET = TicketType.m_9465_(
            "dragonminez:cosmos_landing", Comparator.comparingLong(ChunkPos::m_45588_), 200);

    private static Vec3 safeLanding(
            ServerLevel level,
            ServerPlayer player,
            Vec3 requested
    ) {
        BlockPos center = BlockPos.m_274446_(requested);
        // Rings grow outward from the requested column to radius 4. Only cells whose larger offset
        // equals the radius are kept, so each column is tried once: 81 columns in a 9x9 area.
        for (int radius = 0; radius <= 4; radius++) for (int dx = -radius; dx <= radius; dx++) {
            for (int dz = -radius; dz <= radius; dz++) {
                if (Math.max(Math.abs(dx), Math.abs(dz)) != radius)
                    continue;
                BlockPos column = center.m_7918_(dx, 0, dz);
                if (!level.m_6857_().m_61937_(column))
                    continue;
                int surface = level.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                        column.m_123341_(), column.m_123343_());
                // Heights are tried in order: the requested Y, one below it, then the heightmap
                // surface. The first height that passes is returned.
                int[] candidates = new int[] {
                        center.m_123342_(),
                        center.m_123342_() - 1,
                        surface
                };
                for (int y : candidates) {
                    BlockPos feet =
                            new BlockPos(column.m_123341_(), y, column.m_123343_());
                    // Feet must be above the minimum build height and leave two blocks below the
                    // maximum.
                    if (y <= level.m_141937_()
                            || y + 2 >= level.m_151558_())
                        continue;
                    BlockState ground =
                            level.m_8055_(feet.m_7495_());
                    // The block below must have a sturdy upward face and must not be one of the
                    // four listed blocks. The feet and head cells must hold no fluid.
                    if (!ground.m_60783_(level, feet.m_7495_(), Direction.UP)
                            || ground.m_60713_(Blocks.f_50450_)
                            || ground.m_60713_(Blocks.f_50128_)
                            || ground.m_60713_(Blocks.f_50683_)
                            || ground.m_60713_(Blocks.f_50684_)
                            || !level.m_6425_(feet).m_76178_()
                            || !level.m_6425_(feet.m_7494_()).m_76178_())
                        continue;
                    Vec3 exact = Vec3.m_82539_(feet);
                    // The current bounding box is shifted to the candidate so collision is tested
                    // at the new spot. A ridden SpacePodEntity must also fit there.
                    AABB playerBox = player.m_20191_()
                            .m_82383_(exact.m_82546_(player.m_20182_()));
                    if (!level.m_45756_(player, playerBox))
                        continue;
                    Entity pod = player.m_20202_();
                    if (pod instanceof SpacePodEntity) {
                        AABB podBox = pod.m_20191_()
                                .m_82383_(exact.m_82546_(pod.m_20182_()));
                        if (!level.m_45756_(pod, podBox))
                            continue;
                    }
                    return exact;
                }
            }
        }
        // Null means no usable spot within radius 4 of the requested position.
        return null;
    }
    /**
     * True only while teleportWithPod is running for this player, so other handlers can tell these
     * moves apart from ordinary ones.
     */
    public static boolean internalTeleport(ServerPlayer player) {
        return player != null
                && INTERNAL_TELEPORTS.contains(player.m_20148_());
    }

    private static boolean teleportWithPod(
            ServerPlayer player,
            ServerLevel destination,
            Vec3 position
    ) {
        // add() reports whether this call set the flag, so only the outermost call clears it and a
        // nested teleport cannot drop the flag early.
        boolean owner = INTERNAL_TELEPORTS.add(player.m_20148_());
        try {
            return teleportWithPodInternal(player, destination, position);
        } finally {
            if (owner) {
                INTERNAL_TELEPORTS.remove(player.m_20148_());
            }
        }
    }

    private static boolean teleportWithPodInternal(
            ServerPlayer player,
            ServerLevel destination,
            Vec3 position
    ) {
        Entity mounted = player.m_20202_();
        boolean wasMounted = mounted instanceof SpacePodEntity;

        // Without a live network channel the player is moved directly. A mounted player is refused
        // here because the pod would be left behind.
        if (player.f_8906_ == null
                || player.f_8906_.f_9742_ == null
                || player.f_8906_.f_9742_.channel() == null) {
            if (wasMounted) return false;

            player.m_284127_(destination);
            player.m_6034_(position.f_82479_, position.f_82480_, position.f_82481_);
            player.m_146922_(player.m_146908_());
            player.m_146926_(player.m_146909_());
            PREVIOUS_SPACE_POSITIONS.remove(player.m_20148_());
            PREVIOUS_PLAYER_POSITIONS.remove(player.m_20148_());
            return true;
        }

        ServerLevel origin = player.m_284548_();
        Vec3 previous = player.m_20182_();

        player.m_8127_();
        player.m_8999_(destination, position.f_82479_, position.f_82480_,
                position.f_82481_, player.m_146908_(), player.m_146909_());

        // On a failed move the pod is re-seated only if it is still alive and in the same level as
        // the player.
        if (!arrived(player, origin, previous, destination, position)) {
            if (wasMounted && mounted.m_6084_()
                    && mounted.m_9236_() == player.m_9236_()) {
                player.m_7998_(mounted, true);
            }
            return false;
        }

        player.m_20256_(Vec3.f_82478_);
        player.f_19789_ = 0.0F;

        if (wasMounted) {
            Entity pod = mounted;
            if (pod.m_9236_() == destination) {
                pod.m_6021_(position.f_82479_, position.f_82480_, position.f_82481_);
            } else {
                // The pod is moved across dimensions with the same coordinates as the player. The
                // teleporter places whatever entity the repositioning function returns and may
                // return null.
                Entity moved = pod.changeDimension(destination, new ITeleporter() {
                    @Override
                    public Entity placeEntity(
                            Entity entity,
                            ServerLevel currentWorld,
                            ServerLevel destWorld,
                            float yaw,
                            Function<Boolean, Entity> repositionEntity
                    ) {
                        Entity target = repositionEntity.apply(false);
                        if (target != null) {
                            target.m_7678_(position.f_82479_, position.f_82480_,
                                    position.f_82481_, yaw, 0.0F);
                        }
                        return target;
                    }
                });
                // A null result means the pod stayed behind. It is logged and the player is not
                // re-seated, because pod becomes null.
                if (moved == null) {
                    LogUtil.warn(Env.SERVER,
                            "Space Pod {} did not follow {} to {}",
                            pod.m_20148_(), player.m_36316_().getName(),
                            destination.m_46472_().m_135782_());
                }
                pod = moved;
            }

            if (pod != null) {
                pod.m_20256_(Vec3.f_82478_);
                player.m_7998_(pod, true);
            }
        }

        // Stored positions are dropped after every successful teleport, so later logic never
        // compares against a spot from before the move.
        PREVIOUS_SPACE_POSITIONS.remove(player.m_20148_());
        PREVIOUS_PLAYER_POSITIONS.remove(player.m_20148_());
        return true;
    }

    private static boolean nativeLandingLoaded(
            ServerLevel level,
            ChampionsCosmosSavedData.CellRecord record
    ) {
        // floorDiv keeps negative coordinates in the right chunk: x = -1 gives chunk -1, not 0.
        // Padding 1 requires the full 3x3 chunks around the record.
        return chunksLoaded(level, Math.floorDiv(record.x(), 16),
                Math.floorDiv(record.z(), 16), 1);
    }

    private static void requestNativeLanding(
            ServerLevel level,
            ChampionsCosmosSavedData.CellRecord record
    ) {
        ChunkPos center = new ChunkPos(Math.floorDiv(record.x(), 16),
                Math.floorDiv(record.z(), 16));
        // The ticket is centred on the record's chunk, so the same chunks nativeLandingLoaded
        // checks get loaded.
        level.m_7726_().m_8387_(SURFACE_LANDING_TICKET, center, 3, center);
    }

    private static boolean surfacePresent(ServerLevel level, int chunkX, int chunkZ) {
        LevelChunk chunk = level.m_7726_().m_7131_(chunkX, chunkZ);
        // Samples only the middle column (8, 8) of an already loaded chunk. An unloaded chunk
        // counts as absent.
        return chunk != null && chunk.m_5885_(Heightmap.Types.WORLD_SURFACE, 8, 8)
                >= level.m_141937_();
    }

    /**
     * Checks (2 * padding + 1)^2 chunks and fails on the first unloaded one.
     */
    private static boolean chunksLoaded(ServerLevel level, int centerX, int centerZ, int padding) {
        for (int x = -padding; x <= padding; x++) for (int z = -padding; z <= padding; z++) {
            if (level.m_7726_().m_7131_(centerX + x, centerZ + z) == null) {
                return false;
            }
        }
        return true;
    }

    /**
     * Plans are cancelled without interrupting. Tickets are released only on the server thread.
     * Index maps back to a chunk as x = index % width, z = index / width; for example width 5 and
     * index 7 give (+2, +1).
     */
    private static void cancelBuildJob(String key) {
        BuildJob job = BUILD_JOBS.remove(key);
        if (job == null) {
            return;
        }
        for (CompletableFuture<CosmosChunkPlan> plan : job.plans.values()) {
            plan.cancel(false);
        }
        if (!job.level.m_7654_().m_18695_()) {
            return;
        }
        Set<Integer> loaded = new HashSet<>(job.loading.keySet());
        loaded.addAll(job.commits.keySet());
        for (int index : loaded) {
            ChunkPos pos = new ChunkPos(job.cell.minChunkX() + index % job.cell.chunkWidth(),
                    job.cell.minChunkZ() + index / job.cell.chunkWidth());
            job.level.m_7726_().m_8438_(SURFACE_BUILD_TICKET, pos, 0, pos);
        }
    }

    /**
     * A job left over from another level instance is discarded first. Nothing is added once
     * maxActiveSectors jobs exist or the key is already queued. Ready or missing cells are
     * skipped, and a null owner gets a random UUID.
     */
    static void scheduleCell(ServerLevel level, CosmosBodyDefinition definition, String key,
            ChampionsCosmosSavedData.CellRecord cell, UUID owner) {
        BuildJob existing = BUILD_JOBS.get(key);
        if (existing != null && existing.level() != level) {
            for (CompletableFuture<CosmosChunkPlan> plan : existing.plans.values()) {
                plan.cancel(false);
            }
            BUILD_JOBS.remove(key);
            LogUtil.warn(Env.SERVER,
                    "Cosmos build job '{}' belonged to a stale level; restarting it", key);
        }
        if (BUILD_JOBS.size() >= ChampionsCosmosConfig.get().maxActiveSectors
                || BUILD_JOBS.containsKey(key)) {
            return;
        }
        cell = ChampionsCosmosSavedData.get(level).upgradeVisualApron(key);
        if (cell == null || cell.ready()) {
            return;
        }
        BUILD_JOBS.put(key, new BuildJob(level, definition, key, cell, cell.cursor(),
                owner == null ? UUID.randomUUID() : owner));
    }

    /**
     * Same cleanup as cancelBuildJob, applied to every job. The map is emptied even when tickets
     * could not be released off-thread.
     */
    private static void clearBuildJobs() {
        for (BuildJob job : BUILD_JOBS.values()) {
            for (CompletableFuture<CosmosChunkPlan> plan : job.plans.values()) {
                plan.cancel(false);
            }
            if (!job.level.m_7654_().m_18695_()) {
                continue;
            }
            Set<Integer> loaded = new HashSet<>(job.loading.keySet());
            loaded.addAll(job.commits.keySet());
            for (int index : loaded) {
                ChunkPos pos = new ChunkPos(job.cell.minChunkX() + index % job.cell.chunkWidth(),
                        job.cell.minChunkZ() + index / job.cell.chunkWidth());
                job.level.m_7726_().m_8438_(SURFACE_BUILD_TICKET, pos, 0, pos);
            }
        }
        BUILD_JOBS.clear();
    }

    /**
     * Budgets have floors of 128 blocks and 500 microseconds. The first job always runs, even past
     * the deadline. Shares are split evenly over the jobs still to run: a budget of 1000 over 3
     * jobs gives the first 333.
     */
    private static void tickBuildJobs(ServerLevel current, ChampionsCosmosConfig.Values config) {
        if (BUILD_JOBS.isEmpty()) {
            return;
        }
        List<String> keys = new ArrayList<>();
        for (Map.Entry<String, BuildJob> entry : BUILD_JOBS.entrySet()) {
            if (entry.getValue().level() == current) {
                keys.add(entry.getKey());
            }
        }
        if (keys.isEmpty()) {
            return;
        }

        // Resume the round-robin at the job that was next in line last tick.
        int start = 0;
        if (!BUILD_ROUND_ROBIN_KEY.isBlank()) {
            int cursor = keys.indexOf(BUILD_ROUND_ROBIN_KEY);
            if (cursor >= 0) {
                start = cursor;
            }
        }
        int remainingBudget = Math.max(128, config.surfaceBlocksPerTick);
        long deadline = System.nanoTime()
                + Math.max(500, config.surfaceBuildTimeBudgetMicros) * 1000L;
        Map<Long, ChunkAccess> loadedChunks = new HashMap<>();
        ChampionsCosmosSavedData data = ChampionsCosmosSavedData.get(current);

        int remainingJobs = keys.size();
        for (int step = 0; step < keys.size() && remainingBudget > 0; step++) {
            if (step > 0 && System.nanoTime() >= deadline) {
                break;
            }
            String key = keys.get((start + step) % keys.size());
            BuildJob job = BUILD_JOBS.get(key);
            if (job == null || job.level() != current) {
                // Kept at least 1 so the share divisions below never divide by zero.
                remainingJobs = Math.max(1, remainingJobs - 1);
                continue;
            }
            int jobShare = Math.max(1, remainingBudget / Math.max(1, remainingJobs));
            int chunkShare = Math.max(1, (config.surfaceMaxChunksPerTick - loadedChunks.size())
                    / Math.max(1, remainingJobs));
            // Terrain version 4 and above uses the chunk-based builder. The cursor is persisted
            // only for older versions.
            int processed = job.cell.terrainVersion() >= 4
                    ? processChunkBuildJob(current, job, jobShare, deadline, loadedChunks,
                    chunkShare, config.surfaceMaxChunksPerTick)
                    : processBuildJob(current, job, jobShare, deadline, loadedChunks, chunkShare,
                    config.surfaceMaxChunksPerTick);
            remainingBudget -= processed;
            if (job.cell.terrainVersion() < 4) {
                data.setCellCursor(job.key(), job.cursor());
            }
            if (processed > 0 && current.m_46467_() % 100L == 0L) {
                logDebug("surface key=%s progress=%d/%d ops=%d chunks=%d",
                        job.key(), job.cursor(), job.total(), job.operations(),
                        loadedChunks.size());
            }
            if (job.cursor() >= job.total()) {
                data.setCellReady(job.key(), true, current.m_7654_().m_129921_());
                announceSurfaceProgress(current, job, current.m_7654_().m_129921_(), true);
                BUILD_JOBS.remove(job.key());
            } else if (job.cell.terrainVersion() >= 5
                    && data.coreReady(job.key())
                    && !surfaceCellOccupied(current, job.cell)
                    && job.plans.isEmpty() && job.loading.isEmpty()
                    && job.commits.isEmpty()) {
                BUILD_JOBS.remove(job.key());
            } else if (processed > 0) {
                announceSurfaceProgress(current, job, current.m_7654_().m_129921_(), false);
            }
            remainingJobs = Math.max(1, remainingJobs - 1);
        }

        BUILD_ROUND_ROBIN_KEY = "";
        // The next tick starts at the first job still present after this tick's starting job. The
        // start moves one place per tick no matter how many jobs ran.
        for (int step = 1; step <= keys.size(); step++) {
            String next = keys.get((start + step) % keys.size());
            if (BUILD_JOBS.containsKey(next)) {
                BUILD_ROUND_ROBIN_KEY = next;
                break;
            }
        }
    }

    private static void tickRegenerationJobs(ServerLevel current,
            ChampionsCosmosConfig.Values config) {
        if (REGENERATION_JOBS.isEmpty()) {
            return;
        }
        long now = current.m_7654_().m_129921_();
        // Regeneration gets half the surface budget, clamped to 128..4096 operations, and half the
        // time budget with a 500 microsecond floor.
        int workBudget = Math.max(128, Math.min(4096, config.surfaceBlocksPerTick / 2));
        long deadline = System.nanoTime()
                + Math.max(500, config.surfaceBuildTimeBudgetMicros / 2) * 1000L;
        for (RegenerationJob job : new ArrayList<>(REGENERATION_JOBS.values())) {
            if (job.level() != current || job.terminal()) {
                continue;
            }
            // 20 * 600 = 12000 ticks, which is ten minutes at the normal 20 ticks per second.
            if (now - job.createdTick() > 20L * 600L) {
                job.fail("TIMEOUT");
                continue;
            }
            // A full-surface job does no work itself; it only reports the build job's progress.
            // Progress is capped at 99 until the cell is ready.
            if (job.mode() == CosmosRegenerationMode.FULL_SURFACE) {
                BuildJob active = BUILD_JOBS.get(job.key());
                ChampionsCosmosSavedData.CellRecord cell = ChampionsCosmosSavedData.get(current)
                        .cell(job.key());
                if (cell == null) {
                    job.fail("CELL_UNAVAILABLE");
                } else if (active == null && cell.ready()) {
                    job.complete();
                } else {
                    job.running();
                    int total = active == null ? Math.max(1, cell.cursor()) : Math.max(1, active.total());
                    int cursor = active == null ? cell.cursor() : active.cursor();
                    job.progress((float) Math.min(99.0, cursor * 100.0 / total));
                }
                continue;
            }
            ChampionsCosmosSavedData.CellRecord cell = job.cell();
            // Ore-only regeneration needs a finished cell with terrain version 1 or higher.
            if (cell == null || !cell.ready() || cell.terrainVersion() < 1) {
                job.fail("REQUIRES_FULL_REGEN");
                continue;
            }
            job.running();
            workBudget -= processOreRegeneration(current, job, workBudget, deadline);
            if (job.cursor() >= job.total()) {
                job.complete();
            }
            // Once the budget or deadline is spent, the remaining jobs wait for the next tick.
            if (workBudget <= 0 || System.nanoTime() >= deadline) {
                break;
            }
        }
    }

    /**
     * index = column * depth + layer, and column = x + z * width. For example radius 2 (width 5),
     * depth 64 and index 400 give column 6 and layer 16, so local (-1, -1). Only blocks at or
     * below the column's surface that match the tag are replaced. At least 32 operations run
     * before the deadline is first checked.
     */
    private static int processOreRegeneration(ServerLevel level, RegenerationJob job,
            int maxOperations, long deadline) {
        ChampionsCosmosSavedData.CellRecord cell = job.cell();
        int width = cell.radius() * 2 + 1;
        int completed = 0;
        BlockPos.MutableBlockPos mutable = new BlockPos.MutableBlockPos();
        CosmosResourceProfile profile = ChampionsCosmosResourceRegistry.get(
                job.definition().resourceProfile());
        int richness = ChampionsCosmosSavedData.get(level).richness(job.definition().id(),
                level.m_7328_(), job.definition().richnessDefault());
        // The deadline is only checked every 32 operations.
        while (job.cursor() < job.total() && completed < maxOperations
                && (completed <= 0 || (completed & 31) != 0 || System.nanoTime() < deadline)) {
            int index = job.cursor();
            int column = index / cell.depth();
            int depth = index % cell.depth();
            int localX = column % width - cell.radius();
            int localZ = column / width - cell.radius();
            int surface = cell.terrainHeight(localX, localZ);
            if (surface >= 0 && depth <= surface) {
                mutable.m_122178_(cell.x() + localX,
                        level.m_141937_() + depth,
                        cell.z() + localZ);
                BlockState old = level.m_8055_(mutable);
                if (old.m_204336_(BlockTags.f_144266_)) {
                    BlockState replacement = selectResourceState(profile,
                            richness, job.key(), cell.seed(), index, depth, surface);
                    if (replacement != null) {
                        level.m_7731_(mutable, replacement, 2);
                    }
                }
            }
            completed++;
            job.advance();
        }
        return completed;
    }

    private static BlockState selectResourceState(CosmosResourceProfile profile, int richness,
            String key, long seed, int index, int y, int surface) {
        if (profile == null || profile.deposits().isEmpty()) {
            return null;
        }
        int depth = Math.max(0, surface - y);
        // The roll comes only from key, seed, index and y, so repeating a regeneration picks the
        // same deposits.
        long value = PlanetVisualGenerator.stableSeed(key, seed)
                ^ (long) index * -7046029254386353131L
                ^ y * -2960836687051489901L;
        // Deposits are tried in list order and the first one that passes wins.
        for (CosmosResourceProfile.Deposit deposit : profile.deposits()) {
            if (richness < deposit.minRichness() || depth < deposit.minDepth()
                    || depth > deposit.maxDepth()) {
                continue;
            }
            // Chance is out of 10000 and capped at 1800 (18%). For example 6 attempts at richness
            // 150 gives 900, or 9%.
            int chance = Math.max(0, Math.min(1800, deposit.attemptsPerChunk() * 100 * richness / 100));
            if (Math.floorMod(value, 10_000L) < chance) {
                // An unparsable id or f_50016_ skips this deposit and the next one is tried.
                try {
                    Block block = BuiltInRegistries.f_256975_.m_7745_(ResourceLocation.parse(deposit.block()));
                    if (block != Blocks.f_50016_) {
                        return block.m_49966_();
                    }
                } catch (RuntimeException ignored) {
                }
            }
        }
        return null;
    }
}

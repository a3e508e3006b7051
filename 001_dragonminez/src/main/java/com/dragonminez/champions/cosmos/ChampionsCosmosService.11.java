package com.dragonminez.champions.cosmos;

import com.dragonminez.Env;
import com.dragonminez.LogUtil;
import com.dragonminez.champions.api.cosmos.CosmosBodyTravelEvent;
import com.dragonminez.champions.instance.ChampionsInstanceService;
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
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.level.TicketType;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.common.util.ITeleporter;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "dragonminez")
public final class ChampionsCosmosService {
    /**
     * Insertion order fixes the round-robin order of build jobs.
     */
    private static final Map<String, BuildJob> BUILD_JOBS = new LinkedHashMap<>();
    /**
     * Tickets of this type expire 200 ticks after they are added unless added again.
     */
    private static final TicketType<ChunkPos> SURFACE_BUILD_TICKET = TicketType.m_9465_(
            "champions_surface_build", Comparator.comparingLong(ChunkPos::m_45588_), 200
    );
    private static final Map<UUID, RegenerationJob> REGENERATION_JOBS = new LinkedHashMap<>();
    private static String BUILD_ROUND_ROBIN_KEY = "";
    private static final Map<UUID, Vec3> PREVIOUS_SPACE_POSITIONS = new HashMap<>();
    private static final Map<UUID, Vec3> PREVIOUS_PLAYER_POSITIONS = new HashMap<>();
    private static final Set<UUID> INTERNAL_TELEPORTS = new HashSet<>();
    private static final TicketType<ChunkPos> SURFACE_LANDING_TICKET = TicketType.m_9465_(
            "dragonminez:cosmos_landing",
            Comparator.comparingLong(ChunkPos::m_45588_),
            200
    );

    /**
     * State is checked before policy, so a destroyed or destroying body reports that whatever its
     * policy. A null definition or player yields UNKNOWN.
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
                    ? CosmosDestructionDisplay.SHIELDED : CosmosDestructionDisplay.DESTRUCTIBLE;
        }
        if (ChampionsCosmosCoreIntegration.protectsBody(player, definition)) {
            return CosmosDestructionDisplay.PROTECTED;
        }
        return CosmosDestructionDisplay.DESTRUCTIBLE;
    }

    private static ServerLevel level(MinecraftServer server, String id) {
        if (server == null || id == null) {
            return null;
        }
        // A malformed id parses to null and yields no level.
        ResourceLocation location = ResourceLocation.m_135820_(id);
        if (location == null) {
            return null;
        }
        return server.m_129880_(ResourceKey.m_135785_(Registries.f_256858_, location));
    }

    private static boolean postTravel(ServerPlayer player, String id, CosmosBodyTravelEvent.Action action) {
        CosmosBodyTravelEvent event = new CosmosBodyTravelEvent(player, id, action);
        // The event bus returns true when the event is cancelled, so true here means travel may go
        // ahead.
        return !MinecraftForge.EVENT_BUS.post(event);
    }

    /**
     * Searches square rings up to 4 blocks out from the requested column: 1 column, then 8, 16,
     * 24, 32, for 81 in all. Each column tries the requested height, one block lower, then the
     * heightmap top. Returns null if none fits.
     */
    private static Vec3 safeLanding(ServerLevel level, ServerPlayer player, Vec3 requested) {
        BlockPos origin = BlockPos.m_274446_(requested);
        for (int ring = 0; ring <= 4; ring++) {
            for (int dx = -ring; dx <= ring; dx++) {
                for (int dz = -ring; dz <= ring; dz++) {
                    // Only the outer edge of each ring is visited; the inner columns were tried in
                    // earlier rings.
                    if (Math.max(Math.abs(dx), Math.abs(dz)) != ring) {
                        continue;
                    }
                    BlockPos column = origin.m_7918_(dx, 0, dz);
                    if (!level.m_6857_().m_61937_(column)) {
                        continue;
                    }
                    int y = level.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                            column.m_123341_(), column.m_123343_());
                    for (int candidate : new int[] {origin.m_123342_(), origin.m_123342_() - 1, y}) {
                        Vec3 target = landingAt(level, player, new BlockPos(
                                column.m_123341_(), candidate, column.m_123343_()));
                        if (target != null) {
                            return target;
                        }
                    }
                }
            }
        }
        return null;
    }

    private static Vec3 landingAt(ServerLevel level, ServerPlayer player, BlockPos feet) {
        int y = feet.m_123342_();
        // The feet must be above the minimum build height and leave two blocks of headroom below
        // the maximum.
        if (y <= level.m_141937_() || y + 2 >= level.m_151558_()) {
            return null;
        }
        BlockState floor = level.m_8055_(feet.m_7495_());
        // The floor needs a sturdy top face and must not be one of the listed blocks. The feet and
        // head spaces must hold no fluid.
        if (!floor.m_60783_(level, feet.m_7495_(), Direction.UP)
                || floor.m_60713_(Blocks.f_50450_)
                || floor.m_60713_(Blocks.f_50128_)
                || floor.m_60713_(Blocks.f_50683_)
                || floor.m_60713_(Blocks.f_50684_)
                || !level.m_6425_(feet).m_76178_()
                || !level.m_6425_(feet.m_7494_()).m_76178_()) {
            return null;
        }
        Vec3 target = Vec3.m_82539_(feet);
        // The player's bounding box, moved to the target, must not collide. A ridden pod is
        // checked the same way.
        if (!level.m_45756_(player, player.m_20191_()
                .m_82383_(target.m_82546_(player.m_20182_())))) {
            return null;
        }
        Entity vehicle = player.m_20202_();
        if (vehicle instanceof SpacePodEntity && !level.m_45756_(vehicle, vehicle.m_20191_()
                .m_82383_(target.m_82546_(vehicle.m_20182_())))) {
            return null;
        }
        return target;
    }

    public static boolean internalTeleport(ServerPlayer player) {
        return player != null && INTERNAL_TELEPORTS.contains(player.m_20148_());
    }

    private static boolean teleportWithPod(ServerPlayer player, ServerLevel destination, Vec3 target) {
        // Only the outermost call clears the marker, so nested teleports stay flagged.
        boolean owner = INTERNAL_TELEPORTS.add(player.m_20148_());
        try {
            return teleportWithPodInternal(player, destination, target);
        } finally {
            if (owner) {
                INTERNAL_TELEPORTS.remove(player.m_20148_());
            }
        }
    }

    private static boolean teleportWithPodInternal(ServerPlayer player, ServerLevel destination, Vec3 target) {
        Entity vehicle = player.m_20202_();
        boolean hasPod = vehicle instanceof SpacePodEntity;
        // Only players with a live network connection go through the normal teleport. Without one
        // the player is moved directly, and the pod cannot follow.
        if (player.f_8906_ != null
                && player.f_8906_.f_9742_ != null
                && player.f_8906_.f_9742_.channel() != null) {
            ServerLevel fromLevel = player.m_284548_();
            Vec3 from = player.m_20182_();
            // Dismount first so the teleport moves the player alone. The pod is moved separately
            // and the player is remounted afterwards.
            player.m_8127_();
            player.m_8999_(destination, target.f_82479_, target.f_82480_, target.f_82481_,
                    player.m_146908_(), player.m_146909_());
            if (!arrived(player, fromLevel, from, destination, target)) {
                // If the player did not arrive, put them back on the pod only if it still exists
                // in their level.
                if (hasPod && vehicle.m_6084_() && vehicle.m_9236_() == player.m_9236_()) {
                    player.m_7998_(vehicle, true);
                }
                return false;
            }
            player.m_20256_(Vec3.f_82478_);
            // Clearing velocity and fall distance keeps the jump from carrying momentum or fall
            // damage.
            player.f_19789_ = 0f;
            if (hasPod) {
                if (vehicle.m_9236_() == destination) {
                    vehicle.m_6021_(target.f_82479_, target.f_82480_, target.f_82481_);
                } else {
                    Entity original = vehicle;
                    // Changing dimension yields a different entity instance, or null if it did not
                    // move, so vehicle is reassigned.
                    vehicle = vehicle.changeDimension(destination, new ITeleporter() {
                        @Override
                        public Entity placeEntity(Entity entity, ServerLevel currentWorld,
                                ServerLevel destWorld, float yaw, Function<Boolean, Entity> repositionEntity) {
                            // False asks for no portal to be placed. The pod is then placed
                            // exactly at the target with pitch zero.
                            Entity moved = repositionEntity.apply(false);
                            if (moved != null) {
                                moved.m_7678_(target.f_82479_, target.f_82480_, target.f_82481_, yaw, 0f);
                            }
                            return moved;
                        }
                    });
                    if (vehicle == null) {
                        LogUtil.warn(Env.SERVER, "Space Pod {} did not follow {} to {}",
                                original.m_20148_(), player.m_36316_().getName(),
                                destination.m_46472_().m_135782_());
                    }
                }
                if (vehicle != null) {
                    vehicle.m_20256_(Vec3.f_82478_);
                    player.m_7998_(vehicle, true);
                }
            }
            PREVIOUS_SPACE_POSITIONS.remove(player.m_20148_());
            PREVIOUS_PLAYER_POSITIONS.remove(player.m_20148_());
            return true;
        }
        // Pod riders without a connection are refused rather than separated from their pod.
        if (hasPod) {
            return false;
        }
        player.m_284127_(destination);
        player.m_6034_(target.f_82479_, target.f_82480_, target.f_82481_);
        player.m_146922_(player.m_146908_());
        player.m_146926_(player.m_146909_());
        PREVIOUS_SPACE_POSITIONS.remove(player.m_20148_());
        PREVIOUS_PLAYER_POSITIONS.remove(player.m_20148_());
        return true;
    }

    private static boolean nativeLandingLoaded(ServerLevel level, ChampionsCosmosSavedData.CellRecord cell) {
        // floorDiv keeps negative coordinates in the right chunk: x = -1 is chunk -1, where plain
        // division would give 0. A radius of 1 means the 3x3 chunks around the cell.
        return chunksLoaded(level, Math.floorDiv(cell.x(), 16), Math.floorDiv(cell.z(), 16), 1);
    }

    private static void requestNativeLanding(ServerLevel level, ChampionsCosmosSavedData.CellRecord cell) {
        ChunkPos center = new ChunkPos(Math.floorDiv(cell.x(), 16), Math.floorDiv(cell.z(), 16));
        level.m_7726_().m_8387_(SURFACE_LANDING_TICKET, center, 3, center);
    }

    private static boolean surfacePresent(ServerLevel level, int chunkX, int chunkZ) {
        LevelChunk chunk = level.m_7726_().m_7131_(chunkX, chunkZ);
        // A loaded chunk counts as having a surface when its height at local column (8, 8) is at
        // or above the minimum build height.
        return chunk != null && chunk.m_5885_(Heightmap.Types.WORLD_SURFACE, 8, 8) >= level.m_141937_();
    }

    private static boolean chunksLoaded(ServerLevel level, int chunkX, int chunkZ, int radius) {
        for (int dx = -radius; dx <= radius; dx++) {
            for (int dz = -radius; dz <= radius; dz++) {
                // Checks only chunks already loaded; this does not load them.
                if (level.m_7726_().m_7131_(chunkX + dx, chunkZ + dz) == null) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Futures are cancelled without interrupting them. Tickets are released only on the server
     * thread.
     */
    private static void cancelBuildJob(String key) {
        BuildJob removed = BUILD_JOBS.remove(key);
        if (removed == null) {
            return;
        }
        removed.plans.values().forEach(future -> future.cancel(false));
        if (!removed.level.m_7654_().m_18695_()) {
            return;
        }
        // Union of both sets, so a chunk that is both loading and committing is released once.
        Set<Integer> releases = new HashSet<>(removed.loading.keySet());
        releases.addAll(removed.commits.keySet());
        for (int index : releases) {
            // For example, with width 5, index 7 maps to chunk offset (+2, +1) from the cell's
            // minimum chunk.
            ChunkPos pos = new ChunkPos(removed.cell.minChunkX() + index % removed.cell.chunkWidth(),
                    removed.cell.minChunkZ() + index / removed.cell.chunkWidth());
            removed.level.m_7726_().m_8438_(SURFACE_BUILD_TICKET, pos, 0, pos);
        }
    }

    /**
     * A job from a stale level is discarded without releasing its tickets. A key that is already
     * running is never replaced, and no new job starts once maxActiveSectors are active.
     */
    static void scheduleCell(ServerLevel level, CosmosBodyDefinition definition, String key,
            ChampionsCosmosSavedData.CellRecord cell, UUID owner) {
        BuildJob existing = BUILD_JOBS.get(key);
        if (existing != null && existing.level() != level) {
            for (CompletableFuture<CosmosChunkPlan> future : existing.plans.values()) {
                future.cancel(false);
            }
            BUILD_JOBS.remove(key);
            LogUtil.warn(Env.SERVER,
                    "Cosmos build job '{}' belonged to a stale level; restarting it", key);
        }
        if (BUILD_JOBS.size() >= ChampionsCosmosConfig.get().maxActiveSectors
                || BUILD_JOBS.containsKey(key)) {
            return;
        }
        // The cell is re-read after the apron upgrade. Ready cells get no job, and a null owner
        // gets a random UUID.
        cell = ChampionsCosmosSavedData.get(level).upgradeVisualApron(key);
        if (cell != null && !cell.ready()) {
            BuildJob job = new BuildJob(level, definition, key, cell, cell.cursor(), owner == null
                    ? UUID.randomUUID() : owner);
            BUILD_JOBS.put(key, job);
        }
    }

    private static void clearBuildJobs() {
        for (BuildJob job : BUILD_JOBS.values()) {
            job.plans.values().forEach(future -> future.cancel(false));
            if (!job.level.m_7654_().m_18695_()) {
                continue;
            }
            Set<Integer> releases = new HashSet<>(job.loading.keySet());
            releases.addAll(job.commits.keySet());
            for (int index : releases) {
                ChunkPos pos = new ChunkPos(
                        job.cell.minChunkX() + index % job.cell.chunkWidth(),
                        job.cell.minChunkZ() + index / job.cell.chunkWidth());
                job.level.m_7726_().m_8438_(SURFACE_BUILD_TICKET, pos, 0, pos);
            }
        }
        BUILD_JOBS.clear();
    }

    /**
     * Drops orphaned or stuck jobs, then shares this tick's block, chunk and time budget across
     * the jobs that belong to this level.
     */
    private static void tickBuildJobs(ServerLevel current, ChampionsCosmosConfig.Values config) {
        if (BUILD_JOBS.isEmpty()) {
            return;
        }
        long now = current.m_7654_().m_129921_();
        // Iterate over a copy, because jobs are removed inside the loop.
        for (String key : List.copyOf(BUILD_JOBS.keySet())) {
            BuildJob build = BUILD_JOBS.get(key);
            // Orphan means the job's level is no longer the server's level for that dimension. Its
            // futures are cancelled but its tickets are not released, since that level object is
            // gone.
            boolean orphan = build.level() != current
                    && current.m_7654_().m_129880_(build.level().m_46472_()) != build.level();
            // Stuck means work is in flight but nothing committed for 1200 ticks, which is one
            // minute at 20 ticks per second.
            boolean stuck = build.level() == current && build.inFlight()
                    && now - build.lastCommitTick > 1200L;
            if (!orphan && !stuck) {
                continue;
            }
            String why = orphan ? "its world instance is gone"
                    : "nothing committed for " + (now - build.lastCommitTick) + " ticks";
            LogUtil.warn(Env.SERVER, "Cosmos build job '{}' dropped ({}); {}",
                    key, why, buildJobState(key, now));
            if (orphan) {
                build.plans.values().forEach(future -> future.cancel(false));
                BUILD_JOBS.remove(key);
            } else {
                cancelBuildJob(key);
            }
        }
        if (BUILD_JOBS.isEmpty()) {
            return;
        }
        List<String> sectors = new ArrayList<>();
        for (Map.Entry<String, BuildJob> entry : BUILD_JOBS.entrySet()) {
            if (entry.getValue().level() == current) {
                sectors.add(entry.getKey());
            }
        }
        if (sectors.isEmpty()) {
            return;
        }
        // Resume from the job after the one served first on the previous tick.
        int start = 0;
        if (!BUILD_ROUND_ROBIN_KEY.isBlank()) {
            int found = sectors.indexOf(BUILD_ROUND_ROBIN_KEY);
            if (found >= 0) {
                start = found;
            }
        }
        int remainingBudget = Math.max(128, config.surfaceBlocksPerTick);
        long deadline = System.nanoTime() + Math.max(500, config.surfaceBuildTimeBudgetMicros) * 1000L;
        Map<Long, ChunkAccess> cache = new HashMap<>();
        ChampionsCosmosSavedData data = ChampionsCosmosSavedData.get(current);
        int remainingSectors = sectors.size();
        // The first sector always runs, even if the deadline has already passed, so each tick
        // makes some progress.
        for (int offset = 0; offset < sectors.size() && remainingBudget > 0
                && (offset <= 0 || System.nanoTime() < deadline); offset++) {
            String sectorKey = sectors.get((start + offset) % sectors.size());
            BuildJob build = BUILD_JOBS.get(sectorKey);
            if (build != null && build.level() == current) {
                // Split what is left evenly over the sectors still to be served. For example, 1000
                // blocks left and 3 sectors give 333 each.
                int sectorBudget = Math.max(1, remainingBudget / Math.max(1, remainingSectors));
                // Chunks already cached this tick count against the per-tick chunk limit. The
                // result can go negative, hence the floor of 1.
                int chunkBudget = Math.max(1,
                        (config.surfaceMaxChunksPerTick - cache.size()) / Math.max(1, remainingSectors));
                // Terrain version 4 and above builds chunk by chunk. Older cells use a block
                // cursor, which is saved after every pass so the job can resume.
                int workBudget = build.cell.terrainVersion() >= 4
                        ? processChunkBuildJob(current, build, sectorBudget, deadline, cache,
                        chunkBudget, config.surfaceMaxChunksPerTick)
                        : processBuildJob(current, build, sectorBudget, deadline, cache,
                        chunkBudget, config.surfaceMaxChunksPerTick);
                remainingBudget -= workBudget;
                if (workBudget > 0) {
                    build.lastCommitTick = now;
                }
                if (build.cell.terrainVersion() < 4) {
                    data.setCellCursor(build.key(), build.cursor());
                }
                if (workBudget > 0 && current.m_46467_() % 100L == 0L) {
                    logDebug("surface key=%s progress=%d/%d ops=%d chunks=%d",
                            build.key(), build.cursor(), build.total(), build.operations(), cache.size());
                }
                if (build.cursor() >= build.total()) {
                    data.setCellReady(build.key(), true, current.m_7654_().m_129921_());
                    announceSurfaceProgress(current, build, current.m_7654_().m_129921_(), true);
                    BUILD_JOBS.remove(build.key());
                } else if (build.cell.terrainVersion() >= 5 && data.coreReady(build.key())
                        && !surfaceCellOccupied(current, build.cell)
                        && build.plans.isEmpty() && build.loading.isEmpty() && build.commits.isEmpty()) {
                    BUILD_JOBS.remove(build.key());
                } else if (workBudget > 0) {
                    announceSurfaceProgress(current, build, current.m_7654_().m_129921_(), false);
                }
                // Never below 1, so the budget divisions above cannot divide by zero.
                remainingSectors = Math.max(1, remainingSectors - 1);
            } else {
                remainingSectors = Math.max(1, remainingSectors - 1);
            }
        }
        // Store the first job still present after this tick's starting job. An empty key makes the
        // next tick start at the first sector.
        BUILD_ROUND_ROBIN_KEY = "";
        for (int i = 1; i <= sectors.size(); i++) {
            String next = sectors.get((start + i) % sectors.size());
            if (BUILD_JOBS.containsKey(next)) {
                BUILD_ROUND_ROBIN_KEY = next;
                break;
            }
        }
    }

    /**
     * Regeneration gets half the surface budget, clamped to 128 through 4096 blocks, and half the
     * time budget with a floor of 500 microseconds.
     */
    private static void tickRegenerationJobs(ServerLevel current, ChampionsCosmosConfig.Values config) {
        if (REGENERATION_JOBS.isEmpty()) {
            return;
        }
        long now = current.m_7654_().m_129921_();
        int budget = Math.max(128, Math.min(4096, config.surfaceBlocksPerTick / 2));
        long deadline = System.nanoTime() + Math.max(500, config.surfaceBuildTimeBudgetMicros / 2) * 1000L;
        for (RegenerationJob job : new ArrayList<>(REGENERATION_JOBS.values())) {
            if (job.level() != current || job.terminal()) {
                continue;
            }
            // Jobs older than 12000 ticks, ten minutes at 20 ticks per second, fail.
            if (now - job.createdTick() > 12000L) {
                job.fail("TIMEOUT");
                continue;
            }
            // Full-surface jobs only report on the matching build job. Progress is capped at 99
            // until the job completes.
            if (job.mode() == CosmosRegenerationMode.FULL_SURFACE) {
                BuildJob build = BUILD_JOBS.get(job.key());
                ChampionsCosmosSavedData.CellRecord cell = ChampionsCosmosSavedData.get(current).cell(job.key());
                if (cell == null) {
                    job.fail("CELL_UNAVAILABLE");
                } else if (build == null && cell.ready()) {
                    job.complete();
                } else if (build == null) {
                    job.fail(CosmosSurfaceRecovery.dormant(ChampionsCosmosSavedData.get(current), job.key())
                            ? "NOT_READY_DORMANT" : "NOT_BUILDING");
                } else {
                    job.running();
                    int total = build == null ? Math.max(1, cell.cursor()) : Math.max(1, build.total());
                    int cursor = build == null ? cell.cursor() : build.cursor();
                    job.progress((float) Math.min(99.0D, cursor * 100.0D / total));
                }
            } else {
                ChampionsCosmosSavedData.CellRecord cell = job.cell();
                // Ore regeneration needs a ready cell with terrain version 1 or higher.
                if (cell == null || !cell.ready() || cell.terrainVersion() < 1) {
                    job.fail("REQUIRES_FULL_REGEN");
                    continue;
                }
                job.running();
                int operations = processOreRegeneration(current, job, budget, deadline);
                budget -= operations;
                if (job.cursor() >= job.total()) {
                    job.complete();
                }
                // The budget and deadline are shared by all ore jobs this tick.
                if (budget <= 0 || System.nanoTime() >= deadline) {
                    break;
                }
            }
        }
    }

    /**
     * Cursor slots are laid out column by column, with depth slots per column, and columns row by
     * row over a square of width radius*2+1. For example, radius 2 gives width 5; with depth 64,
     * index 400 is column 6, layer 16, so relativeX = 6 % 5 - 2 = -1 and relativeZ = 6 / 5 - 2 =
     * -1.
     */
    private static int processOreRegeneration(ServerLevel level, RegenerationJob job,
            int workBudget, long deadline) {
        ChampionsCosmosSavedData.CellRecord cell = job.cell();
        int width = cell.radius() * 2 + 1;
        int operations = 0;
        BlockPos.MutableBlockPos mutable = new BlockPos.MutableBlockPos();
        CosmosResourceProfile profile = ChampionsCosmosResourceRegistry.get(job.definition().resourceProfile());
        int richness = ChampionsCosmosSavedData.get(level).richness(job.definition().id(),
                level.m_7328_(), job.definition().richnessDefault());
        // The deadline is only checked every 32 operations.
        while (job.cursor() < job.total() && operations < workBudget
                && (operations <= 0 || (operations & 31) != 0 || System.nanoTime() < deadline)) {
            int index = job.cursor();
            int columnIndex = index / cell.depth();
            int layer = index % cell.depth();
            int relativeX = columnIndex % width - cell.radius();
            int relativeZ = columnIndex / width - cell.radius();
            int height = cell.terrainHeight(relativeX, relativeZ);
            // A negative height marks a column with no terrain. Layers are counted upward from the
            // world's minimum build height.
            if (height >= 0 && layer <= height) {
                mutable.m_122178_(cell.x() + relativeX, level.m_141937_() + layer,
                        cell.z() + relativeZ);
                BlockState current = level.m_8055_(mutable);
                // Only blocks in this tag are replaced; all others stay as they are.
                if (current.m_204336_(BlockTags.f_144266_)) {
                    BlockState target = selectResourceState(profile, richness, job.key(),
                            cell.seed(), index, layer, height);
                    if (target != null) {
                        // Flag 2 sends the change to clients without notifying neighbouring
                        // blocks.
                        level.m_7731_(mutable, target, 2);
                    }
                }
            }
            // The cursor advances for skipped slots too, so it always ends at total even where a
            // column is short or missing.
            job.advance();
            operations++;
        }
        return operations;
    }
}

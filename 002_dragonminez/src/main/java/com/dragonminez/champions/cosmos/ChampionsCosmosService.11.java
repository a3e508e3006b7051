package com.dragonminez.champions.cosmos;
import com.dragonminez.common.init.MainDamageTypes;
import com.dragonminez.common.network.NetworkHandler;
import com.dragonminez.common.numeric.ChampionsExactHealthService;
import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundLevelChunkWithLightPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.level.TicketType;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ChunkStatus;
import net.minecraft.world.level.chunk.ImposterProtoChunk;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "dragonminez")
public final class ChampionsCosmosService {
    private static final MathContext MC = new MathContext(64, RoundingMode.DOWN);
    private static final Map<String, BuildJob> BUILD_JOBS = new LinkedHashMap<>();
    private static final TicketType<ChunkPos> SURFACE_BUILD_TICKET = TicketType.m_9465_(
            "champions_surface_build", Comparator.comparingLong(ChunkPos::m_45588_), 200);
    private static final Map<UUID, Long> ENTRY_COOLDOWNS = new HashMap<>();
    private static final Map<UUID, SurfaceExitIntent> SURFACE_EXIT_INTENTS = new HashMap<>();
    private static final Map<UUID, CosmosEntryAttempt> PENDING_ENTRIES = new HashMap<>();
    private static final Map<UUID, Integer> SOLAR_EXPOSURE_TICKS = new HashMap<>();

    private record ChunkCommit(LevelChunk chunk, CompletableFuture<?> lighting) {}

    private static int processChunkBuildJob(ServerLevel current, BuildJob job,
                                             int workBudget, long deadline,
                                             Map<Long, ChunkAccess> chunks,
                                             int maxChunksForJob, int maxChunksPerTick) {
        ChampionsCosmosSavedData data = ChampionsCosmosSavedData.get(current);
        ChampionsCosmosSavedData.CellRecord cell = job.cell;
        ChampionsCosmosConfig.Values config = ChampionsCosmosConfig.get();
        int consumed = 0;
        Iterator<Map.Entry<Integer, ChunkCommit>> it = job.commits.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<Integer, ChunkCommit> entry = it.next();
            ChunkCommit commit = entry.getValue();
            ChunkPos pos = commit.chunk().m_7697_();
            // The ticket is re-added every tick while lighting is pending and released in the
            // finally block once the commit is handled, whether or not it succeeded.
            current.m_7726_().m_8387_(SURFACE_BUILD_TICKET, pos, 0, pos);
            if (!commit.lighting().isDone()) continue;
            try {
                // This runs only after isDone, so join does not block. A failed lighting future
                // rethrows here as a RuntimeException.
                commit.lighting().join();
                ClientboundLevelChunkWithLightPacket packet =
                        new ClientboundLevelChunkWithLightPacket(commit.chunk(),
                                current.m_7726_().m_7827_(), null, null);
                for (ServerPlayer player : current.m_7726_().f_8325_.m_183262_(pos, false)) {
                    if (player.f_8906_ != null) player.f_8906_.m_9829_(packet);
                }
                boolean landingWasReady = data.landingReady(job.key());
                data.markChunkComplete(job.key(), entry.getKey());
                job.cursor = data.completedChunkCount(job.key());
                consumed++;
                // The landing-ready milestone is logged only on the tick the state first turns
                // ready.
                if (!landingWasReady && data.landingReady(job.key())) {
                    logSurfaceMilestone(current, job, "landing-ready");
                }
                if (job.cursor() >= job.total()) logSurfaceMilestone(current, job, "complete");
            } catch (RuntimeException error) {
                System.err.println("[DMZ Champions] Planet lighting failed for "
                        + job.key() + ": " + error);
                job.planningRetryTick = current.m_46467_() + 100L;
            } finally {
                current.m_7726_().m_8438_(SURFACE_BUILD_TICKET, pos, 0, pos);
                job.plans.remove(entry.getKey());
                it.remove();
            }
        }
        // During the 100-tick pause after a failure, finished lighting is still drained, but no
        // new plans, loads or commits start.
        if (current.m_46467_() < job.planningRetryTick) return consumed;
        int prepared = BUILD_JOBS.values().stream().mapToInt(j -> j.plans.size()).sum();
        // Each job keeps one plan beyond its lighting window so a plan is ready when a slot frees.
        // The prepared count is summed over all jobs, so surfacePreparedChunks is a global cap.
        while (job.plans.size() < config.surfaceMaxLightingChunks + 1
                && prepared < config.surfacePreparedChunks) {
            int index = job.nextChunk(current, data);
            if (index < 0) break;
            // Chunk indices are row-major over the cell. With chunkWidth 5, index 7 is one column
            // right and one row down from the minimum chunk.
            int cx = cell.minChunkX() + index % cell.chunkWidth();
            int cz = cell.minChunkZ() + index / cell.chunkWidth();
            try {
                // The deposits and seed are copied into locals so the planner thread does not read
                // mutable job fields.
                List<CosmosChunkPlan.Deposit> deposits = job.preparedDeposits.stream().map(d ->
                        new CosmosChunkPlan.Deposit(d.minDepth(), d.maxDepth(), d.chance(), d.state())).toList();
                long resourceSeed = job.resourceSeed;
                job.plans.put(index, CompletableFuture.supplyAsync(() ->
                        CosmosChunkPlan.prepare(cx, cz, cell.x(), cell.z(), cell.radius(),
                                cell.buildRadius(), cell.seed(), cell.profile(), resourceSeed, deposits),
                        CHUNK_PLANNERS));
                prepared++;
            } catch (RejectedExecutionException saturated) {
                break;
            }
        }
        for (int index : job.loading.keySet()) {
            ChunkPos pos = new ChunkPos(cell.minChunkX() + index % cell.chunkWidth(),
                    cell.minChunkZ() + index / cell.chunkWidth());
            current.m_7726_().m_8387_(SURFACE_BUILD_TICKET, pos, 0, pos);
        }
        // Chunks being loaded or lit are counted across all jobs against the single
        // surfaceMaxLightingChunks limit.
        int inFlight = BUILD_JOBS.values().stream()
                .mapToInt(j -> j.commits.size() + j.loading.size()).sum();
        for (int index : job.plans.keySet()) {
            if (inFlight >= config.surfaceMaxLightingChunks || System.nanoTime() >= deadline) break;
            if (job.commits.containsKey(index) || job.loading.containsKey(index)) continue;
            ChunkPos pos = new ChunkPos(cell.minChunkX() + index % cell.chunkWidth(),
                    cell.minChunkZ() + index / cell.chunkWidth());
            current.m_7726_().m_8387_(SURFACE_BUILD_TICKET, pos, 0, pos);
            job.loading.put(index, current.m_7726_().m_8431_(pos.f_45578_, pos.f_45579_,
                    ChunkStatus.f_62326_, true).thenApply(result -> {
                        ChunkAccess access = result.left().orElseThrow(() -> new IllegalStateException(
                                "Planet chunk unavailable: " + pos));
                        if (access instanceof LevelChunk live) return live;
                        if (access instanceof ImposterProtoChunk wrapped) return wrapped.m_62768_();
                        throw new IllegalStateException("Planet chunk is not FULL: " + pos);
                    }));
            inFlight++;
        }
        int committed = 0;
        for (Map.Entry<Integer, CompletableFuture<CosmosChunkPlan>> ready
                : List.copyOf(job.plans.entrySet())) {
            // Commits stop at the smaller of the caller's per-tick cap and the configured batch,
            // at the per-job cap, or at the deadline.
            if (chunks.size() >= Math.min(maxChunksPerTick, config.surfaceBatchChunksPerTick)
                    || committed >= maxChunksForJob || System.nanoTime() >= deadline) break;
            // Both the plan and the chunk load must be done, so neither join below blocks. A plan
            // stays in job.plans until its lighting commit is drained.
            if (job.commits.containsKey(ready.getKey()) || !ready.getValue().isDone()) continue;
            CompletableFuture<LevelChunk> loaded = job.loading.get(ready.getKey());
            if (loaded == null || !loaded.isDone()) continue;
            CosmosChunkPlan plan;
            try {
                plan = ready.getValue().join();
            } catch (RuntimeException error) {
                job.plans.remove(ready.getKey());
                job.planningRetryTick = current.m_46467_() + 100L;
                job.loading.remove(ready.getKey());
                ChunkPos failedPos = new ChunkPos(cell.minChunkX() + ready.getKey() % cell.chunkWidth(),
                        cell.minChunkZ() + ready.getKey() / cell.chunkWidth());
                current.m_7726_().m_8438_(SURFACE_BUILD_TICKET, failedPos, 0, failedPos);
                System.err.println("[DMZ Champions] Planet planning failed for " + job.key() + ": " + error);
                break;
            }
            ChunkPos pos = new ChunkPos(plan.chunkX(), plan.chunkZ());
            current.m_7726_().m_8387_(SURFACE_BUILD_TICKET, pos, 0, pos);
            try {
                LevelChunk chunk = loaded.join();
                chunks.put(pos.m_45588_(), chunk);
                Registry<Biome> biomes = current.m_9598_().m_175515_(Registries.f_256952_);
                chunk.m_183442_((qx, qy, qz, sampler) -> {
                    // Quart coordinates times 4, floor-modded by 16, give the block offset within
                    // the chunk. For example, qx -3 gives -12, which maps to 4. Regions are stored
                    // z * 16 + x, and a missing region is treated as LOWLAND.
                    CosmosPlanetTerrain.Region region = plan.regions()[Math.floorMod(qz * 4, 16)
                            * 16 + Math.floorMod(qx * 4, 16)];
                    return biomes.m_246971_(CosmosPlanetPalette.biome(cell.profile(),
                            region == null ? CosmosPlanetTerrain.Region.LOWLAND : region));
                }, current.m_7726_().m_214994_().m_224579_());
                CompletableFuture<?> light = CosmosChunkWriter.apply(current, chunk, plan, cell,
                        data.legacyBuildCursor(job.key()));
                job.commits.put(ready.getKey(), new ChunkCommit(chunk, light));
                job.loading.remove(ready.getKey());
                job.operations += plan.blocks().length;
                committed++;
                consumed++;
            } catch (RuntimeException error) {
                // The plan is kept, so after the retry pause the chunk is loaded and committed
                // again.
                current.m_7726_().m_8438_(SURFACE_BUILD_TICKET, pos, 0, pos);
                job.loading.remove(ready.getKey());
                job.planningRetryTick = current.m_46467_() + 100L;
                System.err.println("[DMZ Champions] Planet commit failed for " + job.key() + ": " + error);
                break;
            }
        }
        Runtime runtime = Runtime.getRuntime();
        job.peakHeapUsedMiB = Math.max(job.peakHeapUsedMiB,
                (runtime.totalMemory() - runtime.freeMemory()) / (1024L * 1024L));
        return consumed;
    }

    private static void logSurfaceMilestone(ServerLevel level, BuildJob job, String phase) {
        long millis = TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - job.startedNanos);
        Runtime runtime = Runtime.getRuntime();
        long heapMb = (runtime.totalMemory() - runtime.freeMemory()) / (1024L * 1024L);
        job.peakHeapUsedMiB = Math.max(job.peakHeapUsedMiB, heapMb);
        float tickMs = level.m_7654_().m_129903_();
        // The TPS estimate is 1000 / tickMs capped at 20, so 62.5 ms gives 16.00. A non-positive
        // tick time reports 20.
        double estimatedTps = tickMs <= 0 ? 20.0D : Math.min(20.0D, 1000.0D / tickMs);
        System.out.println("[DMZ Champions] surface " + phase + " key=" + job.key()
                + " elapsedMs=" + millis + " chunks=" + job.cursor() + "/" + job.total()
                + " heapUsedMiB=" + heapMb + " peakHeapUsedMiB=" + job.peakHeapUsedMiB
                + " estimatedTps=" + String.format(Locale.ROOT, "%.2f", estimatedTps)
                + " resumed=" + job.resumed + " tick=" + level.m_7654_().m_129921_());
    }

    private static int processBuildJob(ServerLevel current, BuildJob job,
                                        int workBudget, long deadline,
                                        Map<Long, ChunkAccess> chunks,
                                        int maxChunksForJob, int maxChunksPerTick) {
        ChampionsCosmosSavedData.CellRecord cell = job.cell;
        int width = cell.radius() * 2 + 1;
        int consumed = 0;
        Set<Long> touchedByJob = new HashSet<>();
        BlockPos.MutableBlockPos position = new BlockPos.MutableBlockPos();
        while (job.cursor() < job.total() && consumed < workBudget
                && (consumed <= 0 || (consumed & 31) != 0 || System.nanoTime() < deadline)) {
            int index = job.cursor();
            boolean legacy = cell.terrainVersion() == 0;
            // Non-legacy cursors encode column * depth + layer; legacy cursors are column indices
            // with every write at layer 0.
            int column = legacy ? index : index / cell.depth();
            // Columns run row by row across a square of side radius * 2 + 1. With radius 2 (width
            // 5), column 7 gives localX 0 and localZ -1.
            int localX = column % width - cell.radius();
            int localZ = column / width - cell.radius();
            int layer = legacy ? 0 : index % cell.depth();
            int height = legacy ? 0 : job.height(column, localX, localZ);
            // A negative height means the column gets no blocks, so the whole column is skipped as
            // one unit.
            if (!legacy && height < 0) {
                job.completeColumn(column, cell.depth());
                consumed++;
                continue;
            }
            // Layers above the surface height are skipped by finishing the column at once.
            if (!legacy && layer > height) {
                job.completeColumn(column, cell.depth());
                consumed++;
                continue;
            }
            int chunkX = Math.floorDiv(cell.x() + localX, 16);
            int chunkZ = Math.floorDiv(cell.z() + localZ, 16);
            long chunkKey = ChunkPos.m_45589_(chunkX, chunkZ);
            ChunkAccess chunk = chunks.get(chunkKey);
            if (chunk == null) {
                // When the per-tick or per-job chunk cap is reached, the method returns with
                // partial progress and the cursor left in place.
                if (chunks.size() >= maxChunksPerTick || touchedByJob.size() >= maxChunksForJob) return consumed;
                chunk = current.m_6522_(chunkX, chunkZ, ChunkStatus.f_62326_, true);
                if (chunk == null) return consumed;
                chunks.put(chunkKey, chunk);
            }
            touchedByJob.add(chunkKey);
            // Biomes are rewritten once per chunk per job. The map caches one biome per quart
            // column, so each column is sampled once for all heights.
            if (cell.periodic() && job.biomeChunks.add(chunkKey)) {
                Registry<Biome> biomes = current.m_9598_().m_175515_(Registries.f_256952_);
                HashMap<Long, Holder<Biome>> columns = new HashMap<>();
                chunk.m_183442_((qx, qy, qz, sampler) -> columns.computeIfAbsent(ChunkPos.m_45589_(qx, qz), ignored ->
                        biomes.m_246971_(CosmosPlanetPalette.biome(cell.profile(),
                                CosmosPlanetTerrain.sample(cell.seed(), qx * 4 - cell.x(),
                                        qz * 4 - cell.z(), cell.radius()).region()))),
                        current.m_7726_().m_214994_().m_224579_());
                chunk.m_8092_(true);
            }
            position.m_122178_(cell.x() + localX, current.m_141937_() + layer, cell.z() + localZ);
            // Only air positions are filled, so blocks already present are never overwritten.
            if (chunk.m_8055_(position).m_60795_()) {
                BlockState generated = job.state(index, layer, height);
                if (!generated.m_60795_()) current.m_7731_(position, generated, 18);
            }
            consumed++;
            // The top layer finishes the column; lower layers step the cursor by one.
            if (!legacy && layer >= height) job.completeColumn(column, cell.depth());
            else job.advance();
        }
        return consumed;
    }

    private static void announceSurfaceProgress(ServerLevel level, BuildJob job, long tick,
                                                boolean complete) {
        // Progress is held at 99 until completion, so 37 of 200 gives 18.
        int percent = complete ? 100 : Math.max(0, Math.min(99,
                (int) (job.cursor() * 100L / job.total())));
        if (!complete && !job.shouldAnnounce(tick, percent)) return;
        boolean sent = false;
        for (ServerPlayer player : level.m_7654_().m_6846_().m_11314_()) {
            CosmosEntryAttempt pending = PENDING_ENTRIES.get(player.m_20148_());
            if (pending == null || !pending.key().equals(job.key())) continue;
            player.m_5661_(Component.m_237110_("dragonminez.cosmos.surface_preparing_progress",
                    percent), true);
            sent = true;
        }
        // The throttle is updated only when a player received the message or the job is complete.
        if (sent || complete) job.markAnnounced(tick, percent);
    }

    private static void cleanupCooldowns(long tick) {
        ENTRY_COOLDOWNS.entrySet().removeIf(entry -> entry.getValue() <= tick);
        // Cooldowns end at their tick, while exit intents stay valid through their expiry tick.
        SURFACE_EXIT_INTENTS.entrySet().removeIf(entry -> entry.getValue().expires() < tick);
    }

    private static void tickSolarExposure(ServerLevel level) {
        CosmosBodyDefinition sun = definition("dragonminez:sun");
        if (sun == null) return;
        Set<UUID> present = new HashSet<>();
        Vec3 center = new Vec3(sun.x(), sun.y(), sun.z());
        for (ServerPlayer player : level.m_6907_()) {
            present.add(player.m_20148_());
            if (!player.m_6084_() || player.m_7500_() || player.m_5833_()) {
                SOLAR_EXPOSURE_TICKS.remove(player.m_20148_());
                continue;
            }
            double distance = player.m_20191_().m_82399_().m_82554_(center);
            double normalized = SolarExposure.intensity(distance, sun.collisionRadius());
            if (!Double.isFinite(normalized) || normalized <= 0.0D) {
                SOLAR_EXPOSURE_TICKS.remove(player.m_20148_());
                continue;
            }
            normalized = Math.max(0.0D, Math.min(1.0D, normalized));
            int exposed = SOLAR_EXPOSURE_TICKS.merge(player.m_20148_(), 1, Integer::sum);
            // Damage is applied once per 20 consecutive exposed ticks.
            if (exposed % 20 != 0) continue;
            BigDecimal maximum = safeDecimal(ChampionsExactHealthService.maximum(player));
            // When there is no positive exact maximum, the vanilla maximum health is used, and
            // never less than 1.
            if (maximum.signum() <= 0) maximum = BigDecimal.valueOf(Math.max(1F, player.m_21233_()));
            // The share is (1 + 9 * intensity) percent, ranging from 1% to 10% of maximum health.
            // For example, intensity 0.5 gives 5.5%, which the message shows as 6.
            BigDecimal percent = BigDecimal.ONE.add(BigDecimal.valueOf(9D)
                    .multiply(BigDecimal.valueOf(normalized), MC)).movePointLeft(2);
            BigDecimal damage = maximum.multiply(percent, MC);
            if (damage.signum() <= 0) continue;
            DamageSource solarSource;
            try {
                solarSource = MainDamageTypes.solarHeat(level);
            } catch (RuntimeException ignored) {
                solarSource = level.m_269111_().m_269264_();
            }
            if (ChampionsExactHealthService.isExact(player)) {
                ChampionsExactHealthService.damage(null, player, damage, solarSource, true,
                        UUID.randomUUID(), "dragonminez:solar_heat");
            } else if (player.m_6084_()) {
                // The float damage is clamped so it stays positive and finite.
                float fallback = Math.max(Float.MIN_NORMAL,
                        Math.min(Float.MAX_VALUE, damage.floatValue()));
                player.m_6469_(solarSource, fallback);
            }
            player.m_5661_(Component.m_237110_("dragonminez.cosmos.solar_heat",
                    Math.max(1, Math.min(10, percent.movePointRight(2)
                            .setScale(0, RoundingMode.HALF_UP).intValue()))), true);
        }
        // Counters are dropped for players who are no longer in this level.
        SOLAR_EXPOSURE_TICKS.keySet().removeIf(id -> !present.contains(id));
    }

    private static void sendIntactSnapshot(ServerPlayer player, CosmosBodyDefinition body) {
        sendSnapshot(player, body, false);
    }

    private static void sendSnapshot(ServerPlayer player, CosmosBodyDefinition body, boolean removed) {
        if (player == null || body == null || NetworkHandler.INSTANCE == null) return;
        if (!sameDefinitionScope(body, player)) return;
        ChampionsCosmosSavedData saved = data(player);
        String key = bodyKey(body.id(), player, true);
        ChampionsCosmosSavedData.BodyRecord record = saved.body(key);
        if (record == null) {
            // Fall back to the record stored under the key without the instance part.
            key = bodyKey(body.id(), player, false);
            record = saved.body(key);
        }
        // A mined-out body is always sent as removed.
        removed = removed || record != null && record.miningBroken();
        NetworkHandler.sendToPlayer(snapshot(player, key, body, saved, record,
                removed, discovered(player, body.id())), player);
    }

    private static void sendRemoveSnapshot(ServerPlayer player, CosmosBodyDefinition body) {
        sendSnapshot(player, body, true);
    }
}

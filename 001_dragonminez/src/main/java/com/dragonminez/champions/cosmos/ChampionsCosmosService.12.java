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
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientboundLevelChunkWithLightPacket;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.level.TicketType;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ChunkStatus;
import net.minecraft.world.level.chunk.ImposterProtoChunk;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "dragonminez")
public final class ChampionsCosmosService {
	/**
	 * Sixty-four digits, rounded toward zero, so derived damage never rounds up.
	 */
	private static final MathContext MC = new MathContext(64, RoundingMode.DOWN);
	private static final Map<String, BuildJob> BUILD_JOBS = new LinkedHashMap<>();
	private static final TicketType<ChunkPos> SURFACE_BUILD_TICKET = TicketType.m_9465_(
			"champions_surface_build", Comparator.comparingLong(ChunkPos::m_45588_), 200);
	private static final Map<UUID, Long> ENTRY_COOLDOWNS = new HashMap<>();
	private static final Map<UUID, SurfaceExitIntent> SURFACE_EXIT_INTENTS = new HashMap<>();
	private static final Map<UUID, CosmosEntryAttempt> PENDING_ENTRIES = new HashMap<>();
	private static final Map<UUID, Integer> SOLAR_EXPOSURE_TICKS = new HashMap<>();
	private record ChunkCommit(LevelChunk chunk, CompletableFuture<?> lighting) {}

	private static BlockState selectResourceState(CosmosResourceProfile profile, int richness,
			String key, long seed, int index, int layer, int height) {
		if (profile == null || profile.deposits().isEmpty()) return null;
		int effectiveDepth = Math.max(0, height - layer);
		// One noise value per key, seed, index and layer is shared by every deposit. The first
		// deposit that qualifies wins.
		long noise = PlanetVisualGenerator.stableSeed(key, seed)
				^ (long) index * -7046029254386353131L ^ (long) layer * -2960836687051489901L;
		for (CosmosResourceProfile.Deposit deposit : profile.deposits()) {
			if (richness < deposit.minRichness() || effectiveDepth < deposit.minDepth()
					|| effectiveDepth > deposit.maxDepth()) continue;
			// The chance is out of 10,000 and capped at 1,800 (18%). For example, 4 attempts at
			// richness 50 gives 4 * 100 * 50 / 100 = 200, a 2% chance.
			int chance = Math.max(0, Math.min(1800, deposit.attemptsPerChunk() * 100 * richness / 100));
			// floorMod keeps negative noise in 0..9999.
			if (Math.floorMod(noise, 10_000L) >= chance) continue;
			// An unparsable or unknown block id is skipped and the next deposit is tried. Air
			// never counts as a hit.
			try {
				Block block = BuiltInRegistries.f_256975_.m_7745_(
						ResourceLocation.parse(deposit.block()));
				if (block != Blocks.f_50016_) return block.m_49966_();
			} catch (RuntimeException ignored) {}
		}
		return null;
	}

	private static int processChunkBuildJob(ServerLevel current, BuildJob job, int columns, long deadline,
			Map<Long, ChunkAccess> chunks, int maxChunks, int maxChunksPerTick) {
		ChampionsCosmosSavedData.CellRecord cell = job.cell;
		ChampionsCosmosSavedData book = ChampionsCosmosSavedData.get(current);
		int width = cell.chunkWidth();
		ChampionsCosmosConfig.Values values = ChampionsCosmosConfig.get();
		int done = 0;
		// A commit stays queued until its lighting finishes. Its ticket is renewed each pass so
		// the 200-tick ticket does not expire meanwhile.
		Iterator<Map.Entry<Integer, ChunkCommit>> committed = job.commits.entrySet().iterator();
		while (committed.hasNext()) {
			Map.Entry<Integer, ChunkCommit> entry = committed.next();
			ChunkCommit pending = entry.getValue();
			ChunkPos pos = pending.chunk().m_7697_();
			current.m_7726_().m_8387_(SURFACE_BUILD_TICKET, pos, 0, pos);
			if (!pending.lighting().isDone()) continue;
			try {
				pending.lighting().join();
				ClientboundLevelChunkWithLightPacket packet = new ClientboundLevelChunkWithLightPacket(
						pending.chunk(), current.m_7726_().m_7827_(), null, null);
				for (ServerPlayer watcher : current.m_7726_().f_8325_.m_183262_(pos, false)) {
					if (watcher.f_8906_ != null) watcher.f_8906_.m_9829_((Packet) packet);
				}
				boolean wasReady = book.landingReady(job.key());
				book.markChunkComplete(job.key(), entry.getKey());
				job.cursor = book.completedChunkCount(job.key());
				done++;
				if (!wasReady && book.landingReady(job.key())) {
					logSurfaceMilestone(current, job, "landing-ready");
				}
				if (job.cursor() >= job.total()) {
					logSurfaceMilestone(current, job, "complete");
				}
			} catch (RuntimeException error) {
				System.err.println("[DMZ Champions] Planet lighting failed for " + job.key()
						+ ": " + error);
				// A 100-tick pause is about five seconds at 20 TPS. It stops new planning, loading
				// and commits, but queued commits are still drained first.
				job.planningRetryTick = current.m_46467_() + 100L;
			} finally {
				current.m_7726_().m_8438_(SURFACE_BUILD_TICKET, pos, 0, pos);
				job.plans.remove(entry.getKey());
				committed.remove();
			}
		}
		if (current.m_46467_() < job.planningRetryTick) return done;
		// This counts prepared plans across all jobs, so surfacePreparedChunks is a server-wide
		// limit. Each job holds at most surfaceMaxLightingChunks + 1 plans.
		int preparedGlobally = BUILD_JOBS.values().stream()
				.mapToInt(candidate -> candidate.plans.size()).sum();
		while (job.plans.size() < values.surfaceMaxLightingChunks + 1
				&& preparedGlobally < values.surfacePreparedChunks) {
			int preparedChunk = job.nextChunk(current, book);
			if (preparedChunk < 0) break;
			// The chunk index is row-major. With width 4, index 6 is chunk offset (2, 1).
			int preparedChunkX = cell.minChunkX() + preparedChunk % width;
			int preparedChunkZ = cell.minChunkZ() + preparedChunk / width;
			try {
				// The deposits and resource seed are copied now, so the worker thread uses the
				// values from submit time.
				List<CosmosChunkPlan.Deposit> preparedDeposits = job.preparedDeposits.stream()
						.map(deposit -> new CosmosChunkPlan.Deposit(deposit.minDepth(),
								deposit.maxDepth(), deposit.chance(), deposit.state()))
						.toList();
				long preparedSeed = job.resourceSeed;
				job.plans.put(preparedChunk, CompletableFuture.supplyAsync(() -> CosmosChunkPlan.prepare(
						preparedChunkX, preparedChunkZ, cell.x(), cell.z(), cell.radius(),
						cell.buildRadius(), cell.seed(), cell.profile(), preparedSeed,
						preparedDeposits), CHUNK_PLANNERS));
				preparedGlobally++;
			} catch (RejectedExecutionException saturated) {
				break;
			}
		}
		for (int commitKey : job.loading.keySet()) {
			ChunkPos pos = new ChunkPos(cell.minChunkX() + commitKey % width,
					cell.minChunkZ() + commitKey / width);
			current.m_7726_().m_8387_(SURFACE_BUILD_TICKET, pos, 0, pos);
		}
		// Chunks waiting on lighting also count as loading, so surfaceMaxLightingChunks bounds
		// both stages across all jobs.
		int loadingGlobally = BUILD_JOBS.values().stream()
				.mapToInt(candidate -> candidate.commits.size() + candidate.loading.size()).sum();
		for (int preloadKey : job.plans.keySet()) {
			if (loadingGlobally >= values.surfaceMaxLightingChunks || System.nanoTime() >= deadline) {
				break;
			}
			if (job.commits.containsKey(preloadKey) || job.loading.containsKey(preloadKey)) continue;
			ChunkPos pos = new ChunkPos(cell.minChunkX() + preloadKey % width,
					cell.minChunkZ() + preloadKey / width);
			current.m_7726_().m_8387_(SURFACE_BUILD_TICKET, pos, 0, pos);
			job.loading.put(preloadKey,
					current.m_7726_().m_8431_(pos.f_45578_, pos.f_45579_, ChunkStatus.f_62326_, true)
							.thenApply(result -> {
								// A chunk that resolves to a wrapped proto chunk is unwrapped to
								// its live chunk. Any other non-FULL result fails the load future.
								ChunkAccess loaded = result.left()
										.orElseThrow(() -> new IllegalStateException(
												"Planet chunk unavailable: " + pos));
								if (loaded instanceof LevelChunk live) return live;
								if (loaded instanceof ImposterProtoChunk wrapped) {
									return wrapped.m_62768_();
								}
								throw new IllegalStateException(
										"Planet chunk is not FULL: " + pos);
							}));
			loadingGlobally++;
		}
		int startedChunks = 0;
		for (Map.Entry<Integer, CompletableFuture<CosmosChunkPlan>> ready
				: List.copyOf(job.plans.entrySet())) {
			if (chunks.size() >= Math.min(maxChunksPerTick, values.surfaceBatchChunksPerTick)
					|| startedChunks >= maxChunks || System.nanoTime() >= deadline) {
				break;
			}
			// A chunk is committed only once both its plan and its load have finished.
			if (job.commits.containsKey(ready.getKey()) || !ready.getValue().isDone()) continue;
			CompletableFuture<LevelChunk> loadedFuture = job.loading.get(ready.getKey());
			if (loadedFuture == null || !loadedFuture.isDone()) continue;
			CosmosChunkPlan plan;
			try {
				plan = ready.getValue().join();
			} catch (RuntimeException error) {
				job.plans.remove(ready.getKey());
				job.planningRetryTick = current.m_46467_() + 100L;
				job.loading.remove(ready.getKey());
				ChunkPos failedChunk = new ChunkPos(cell.minChunkX() + ready.getKey() % width,
						cell.minChunkZ() + ready.getKey() / width);
				current.m_7726_().m_8438_(SURFACE_BUILD_TICKET, failedChunk, 0, failedChunk);
				System.err.println("[DMZ Champions] Planet planning failed for " + job.key()
						+ ": " + error);
				break;
			}
			ChunkPos pos = new ChunkPos(plan.chunkX(), plan.chunkZ());
			current.m_7726_().m_8387_(SURFACE_BUILD_TICKET, pos, 0, pos);
			try {
				LevelChunk chunk = loadedFuture.join();
				chunks.put(pos.m_45588_(), chunk);
				Registry<Biome> biomes = current.m_9598_().m_175515_(Registries.f_256952_);
				// Biome coordinates are quarter resolution, so x * 4 mod 16 is the block offset
				// inside the chunk and indexes a 16x16 row-major region table. For example, biome
				// x 5 gives 20 mod 16 = 4. A null region falls back to LOWLAND.
				chunk.m_183442_((x, y, z, sampler) -> {
					CosmosPlanetTerrain.Region region = plan.regions()[
							Math.floorMod(z * 4, 16) * 16 + Math.floorMod(x * 4, 16)];
					return biomes.m_246971_(CosmosPlanetPalette.biome(cell.profile(),
							region == null ? CosmosPlanetTerrain.Region.LOWLAND : region));
				}, current.m_7726_().m_214994_().m_224579_());
				CompletableFuture<?> light = CosmosChunkWriter.apply(current, chunk, plan, cell,
						book.legacyBuildCursor(job.key()));
				// Completion is recorded only in a later pass, once the lighting future is done.
				job.commits.put(ready.getKey(), new ChunkCommit(chunk, light));
				job.loading.remove(ready.getKey());
				job.operations += plan.blocks().length;
				done++;
				startedChunks++;
			} catch (RuntimeException error) {
				// Here the plan is kept and only the load is dropped. After the retry tick, the
				// preload loop can load the chunk again.
				current.m_7726_().m_8438_(SURFACE_BUILD_TICKET, pos, 0, pos);
				job.loading.remove(ready.getKey());
				job.planningRetryTick = current.m_46467_() + 100L;
				System.err.println("[DMZ Champions] Planet commit failed for " + job.key()
						+ ": " + error);
				break;
			}
		}
		Runtime runtime = Runtime.getRuntime();
		job.peakHeapUsedMiB = Math.max(job.peakHeapUsedMiB,
				(runtime.totalMemory() - runtime.freeMemory()) / 1_048_576L);
		return done;
	}

	private static void logSurfaceMilestone(ServerLevel level, BuildJob job, String phase) {
		long elapsedMillis = TimeUnit.NANOSECONDS.toMillis(
				System.nanoTime() - job.startedNanos);
		Runtime runtime = Runtime.getRuntime();
		long heapUsedMiB = (runtime.totalMemory() - runtime.freeMemory()) / 1_048_576L;
		job.peakHeapUsedMiB = Math.max(job.peakHeapUsedMiB, heapUsedMiB);
		float tickMillis = level.m_7654_().m_129903_();
		// The TPS estimate is capped at 20. A 100 ms tick gives 10.
		double tps = tickMillis <= 0.0F ? 20.0D : Math.min(20.0D, 1_000.0D / tickMillis);
		System.out.println("[DMZ Champions] surface " + phase
				+ " key=" + job.key()
				+ " elapsedMs=" + elapsedMillis
				+ " chunks=" + job.cursor() + "/" + job.total()
				+ " heapUsedMiB=" + heapUsedMiB
				+ " peakHeapUsedMiB=" + job.peakHeapUsedMiB
				+ " estimatedTps=" + String.format(Locale.ROOT, "%.2f", tps)
				+ " resumed=" + job.resumed
				+ " tick=" + level.m_7654_().m_129921_());
	}

	private static int processBuildJob(ServerLevel current, BuildJob job, int workBudget, long deadline,
			Map<Long, ChunkAccess> chunks, int maxChunks, int maxChunksPerTick) {
		ChampionsCosmosSavedData.CellRecord cell = job.cell;
		int width = cell.radius() * 2 + 1;
		int done = 0;
		Set<Long> touched = new HashSet<>();
		BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
		// The deadline is only checked every 32 steps.
		while (job.cursor() < job.total() && done < workBudget
				&& (done <= 0 || (done & 31) != 0 || System.nanoTime() < deadline)) {
			int index = job.cursor();
			boolean legacy = cell.terrainVersion() == 0;
			// Legacy cells advance one cursor step per column at depth 0. Otherwise index = column
			// * depth + layer, so with depth 64, index 130 is column 2, layer 2.
			int column = legacy ? index : index / cell.depth();
			// Columns are row-major over a (2r+1)-wide square centred on the cell. With r = 2,
			// column 7 gives x = 0, z = -1.
			int x = column % width - cell.radius();
			int z = column / width - cell.radius();
			int depth = legacy ? 0 : index % cell.depth();
			int height = legacy ? 0 : job.height(column, x, z);
			// A negative height means the column has no blocks, and the whole column is skipped.
			if (!legacy && height < 0) {
				job.completeColumn(column, cell.depth());
				done++;
				continue;
			}
			// Layers above the surface height are skipped by finishing the column.
			if (!legacy && depth > height) {
				job.completeColumn(column, cell.depth());
				done++;
				continue;
			}
			// floorDiv maps negative block coordinates to the right chunk, so -1 is in chunk -1.
			int chunkX = Math.floorDiv(cell.x() + x, 16);
			int chunkZ = Math.floorDiv(cell.z() + z, 16);
			long key = ChunkPos.m_45589_(chunkX, chunkZ);
			ChunkAccess chunk = chunks.get(key);
			if (chunk == null) {
				// Breaking leaves the cursor unchanged, so the next call resumes at the same
				// index.
				if (chunks.size() >= maxChunksPerTick || touched.size() >= maxChunks) break;
				chunk = current.m_6522_(chunkX, chunkZ, ChunkStatus.f_62326_, true);
				if (chunk == null) break;
				chunks.put(key, chunk);
			}
			touched.add(key);
			// Biomes are filled once per chunk per job. The map caches one holder per biome
			// column, so every y in that column shares one terrain sample.
			if (cell.periodic() && job.biomeChunks.add(key)) {
				Registry<Biome> biomes = current.m_9598_().m_175515_(Registries.f_256952_);
				Map<Long, Holder<Biome>> columns = new HashMap<>();
				chunk.m_183442_((biomeX, y, biomeZ, sampler) -> columns.computeIfAbsent(
						ChunkPos.m_45589_(biomeX, biomeZ), ignored -> biomes.m_246971_(
								CosmosPlanetPalette.biome(cell.profile(),
										CosmosPlanetTerrain.sample(cell.seed(),
												biomeX * 4 - cell.x(), biomeZ * 4 - cell.z(),
												cell.radius()).region()))),
						current.m_7726_().m_214994_().m_224579_());
				chunk.m_8092_(true);
			}
			pos.m_122178_(cell.x() + x, current.m_141937_() + depth,
					cell.z() + z);
			// Only air positions are written, so existing blocks are never replaced. Flag 18 sends
			// the change to clients without neighbour shape updates.
			if (chunk.m_8055_(pos).m_60795_()) {
				BlockState state = job.state(index, depth, height);
				if (!state.m_60795_()) {
					current.m_7731_(pos, state, 18);
				}
			}
			done++;
			if (!legacy && depth >= height) job.completeColumn(column, cell.depth());
			else job.advance();
		}
		return done;
	}

	private static void announceSurfaceProgress(ServerLevel level, BuildJob job, long tick,
			boolean complete) {
		int percent = complete ? 100
				: Math.max(0, Math.min(99, (int) (job.cursor() * 100L / job.total())));
		if (!complete && !job.shouldAnnounce(tick, percent)) return;
		boolean delivered = false;
		for (ServerPlayer player : level.m_7654_().m_6846_().m_11314_()) {
			CosmosEntryAttempt pending = PENDING_ENTRIES.get(player.m_20148_());
			if (pending == null || !pending.key().equals(job.key())) continue;
			player.m_5661_(Component.m_237110_(
					"dragonminez.cosmos.surface_preparing_progress", percent), true);
			delivered = true;
		}
		// The throttle advances only when someone received the message, or on completion.
		if (delivered || complete) job.markAnnounced(tick, percent);
	}

	private static void cleanupCooldowns(long tick) {
		// Cooldowns end on their expiry tick, while exit intents still hold on theirs.
		ENTRY_COOLDOWNS.entrySet().removeIf(entry -> entry.getValue() <= tick);
		SURFACE_EXIT_INTENTS.entrySet().removeIf(entry -> entry.getValue().expires() < tick);
	}

	private static void tickSolarExposure(ServerLevel level) {
		CosmosBodyDefinition sun = definition("dragonminez:sun");
		if (sun == null) return;
		Set<UUID> viewers = new HashSet<>();
		Vec3 center = new Vec3(sun.x(), sun.y(), sun.z());
		for (ServerPlayer player : level.m_6907_()) {
			viewers.add(player.m_20148_());
			if (!player.m_6084_() || player.m_7500_()
					|| player.m_5833_()) {
				SOLAR_EXPOSURE_TICKS.remove(player.m_20148_());
				continue;
			}
			double distance = player.m_20191_().m_82399_().m_82554_(center);
			double intensity = SolarExposure.intensity(distance, sun.collisionRadius());
			if (!Double.isFinite(intensity) || intensity <= 0.0D) {
				SOLAR_EXPOSURE_TICKS.remove(player.m_20148_());
				continue;
			}
			intensity = Math.max(0.0D, Math.min(1.0D, intensity));
			int exposed = SOLAR_EXPOSURE_TICKS.merge(player.m_20148_(), 1, Integer::sum);
			// Damage lands once every 20 consecutive exposed ticks. Leaving exposure resets the
			// count.
			if (exposed % 20 != 0) continue;
			BigDecimal maximum = safeDecimal(ChampionsExactHealthService.maximum(player));
			if (maximum.signum() <= 0) {
				maximum = BigDecimal.valueOf(Math.max(1.0F, player.m_21233_()));
			}
			// The damage fraction is (1 + 9 * intensity) / 100, which runs from 1% to 10% of
			// maximum health. Intensity 0.5 gives 5.5%.
			BigDecimal percentage = BigDecimal.ONE.add(BigDecimal.valueOf(9.0D)
					.multiply(BigDecimal.valueOf(intensity), MC)).movePointLeft(2);
			BigDecimal damage = maximum.multiply(percentage, MC);
			if (damage.signum() <= 0) continue;
			DamageSource source;
			try {
				source = MainDamageTypes.solarHeat(level);
			} catch (RuntimeException ignored) {
				source = level.m_269111_().m_269264_();
			}
			if (ChampionsExactHealthService.isExact(player)) {
				ChampionsExactHealthService.damage(null, player, damage, source, true,
						UUID.randomUUID(), "dragonminez:solar_heat");
			} else if (player.m_6084_()) {
				// The value is clamped to the smallest normal positive float, so a tiny damage
				// never becomes zero.
				float fallback = Math.max(1.1754944E-38F, Math.min(Float.MAX_VALUE, damage.floatValue()));
				player.m_6469_(source, fallback);
			}
			// The heat level is that percentage rounded half-up and clamped to 1..10, so 5.5%
			// shows as 6.
			int heatLevel = Math.max(1, Math.min(10, percentage.movePointRight(2)
					.setScale(0, RoundingMode.HALF_UP).intValue()));
			player.m_5661_(Component.m_237110_("dragonminez.cosmos.solar_heat", heatLevel), true);
		}
		// Counters are dropped for players no longer in this level.
		SOLAR_EXPOSURE_TICKS.keySet().removeIf(id -> !viewers.contains(id));
	}

	private static void sendIntactSnapshot(ServerPlayer player, CosmosBodyDefinition definition) {
		sendSnapshot(player, definition, false);
	}

	private static void sendSnapshot(ServerPlayer player, CosmosBodyDefinition definition, boolean removed) {
		if (player == null || definition == null || NetworkHandler.INSTANCE == null) return;
		if (!sameDefinitionScope(definition, player)) return;
		ChampionsCosmosSavedData book = data(player);
		String instanceKey = bodyKey(definition.id(), player, true);
		// The key built with the flag set is tried first. The key built without it is the
		// fallback.
		ChampionsCosmosSavedData.BodyRecord record = book.body(instanceKey);
		if (record == null) {
			instanceKey = bodyKey(definition.id(), player, false);
			record = book.body(instanceKey);
		}
		// A body whose record shows mining breakage is always sent as removed.
		boolean effectiveRemoved = removed || (record != null && record.miningBroken());
		NetworkHandler.sendToPlayer(snapshot(player, instanceKey, definition, book, record,
				effectiveRemoved, discovered(player, definition.id())), player);
	}

	private static void sendRemoveSnapshot(ServerPlayer player, CosmosBodyDefinition definition) {
		sendSnapshot(player, definition, true);
	}
}

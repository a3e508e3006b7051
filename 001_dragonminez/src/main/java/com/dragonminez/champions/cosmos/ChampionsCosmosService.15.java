package com.dragonminez.champions.cosmos;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.Mth;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "dragonminez")
public final class ChampionsCosmosService {
    private static final String ROOT = "DragonMineZChampionsCosmos";

    /// Una ficha de commit guarda el chunk y su lighting ya disparado.
    private record ChunkCommit(LevelChunk chunk, CompletableFuture<?> lighting) {}

    private static final class BuildJob {
        private final ServerLevel level;
        private final CosmosBodyDefinition definition;
        private final String key;
        private final ChampionsCosmosSavedData.CellRecord cell;
        private int cursor;
        private final UUID owner;
        private final int[] heightCache;
        private final long startedNanos = System.nanoTime();
        private final boolean resumed;
        private long peakHeapUsedMiB;
        private final Map<Integer, CompletableFuture<CosmosChunkPlan>> plans = new LinkedHashMap<>();
        private final Map<Integer, ChunkCommit> commits = new LinkedHashMap<>();
        private final Map<Integer, CompletableFuture<LevelChunk>> loading = new LinkedHashMap<>();
        private long planningRetryTick;
        private CosmosPlanetPalette.Column planetColumn;
        private int planetColumnIndex = -1;
        private final Set<Long> biomeChunks = new HashSet<>();
        private final BlockState stoneState = Blocks.f_50069_.m_49966_();
        private final BlockState bedrockState = Blocks.f_50752_.m_49966_();
        private final BlockState legacyGlowstoneState = Blocks.f_50141_.m_49966_();
        private final BlockState surfaceState;
        private int lastProgressPercent = -1;
        private long lastCommitTick;

        /// Índices de chunk de la celda ordenados del centro al borde; solo se
        /// puebla cuando cell.terrainVersion() >= 4.
        private final List<Integer> chunkOrder = new ArrayList<>();

        private BuildJob(ServerLevel level, CosmosBodyDefinition definition, String key,
                ChampionsCosmosSavedData.CellRecord cell, int cursor, UUID owner) {
            this.level = level;
            this.definition = definition;
            this.key = key;
            this.cell = cell;
            this.lastCommitTick = level.m_7654_().m_129921_();
            ChampionsCosmosSavedData data = ChampionsCosmosSavedData.get(level);
            /// En terrainVersion 4 el avance se reanuda desde los chunks ya completados.
            this.cursor = cell.terrainVersion() >= 4 ? data.completedChunkCount(key) : cursor;
            this.resumed = this.cursor > 0;
            this.owner = owner;

            if (cell.terrainVersion() >= 4) {
                for (int i = 0; i < cell.chunkCount(); i++) {
                    chunkOrder.add(i);
                }
                final int centerChunkX = Math.floorDiv(cell.x(), 16);
                final int centerChunkZ = Math.floorDiv(cell.z(), 16);
                // Chunks sort by square ring (Chebyshev distance) from the centre chunk, and
                // within a ring by squared distance. With the centre at (0,0), chunk (2,1) gives
                // ring 2, distance 5, so it comes before (2,2) with ring 2, distance 8.
                chunkOrder.sort(Comparator
                        .comparingInt((Integer i) -> Math.max(
                                Math.abs(cell.minChunkX() + i % cell.chunkWidth() - centerChunkX),
                                Math.abs(cell.minChunkZ() + i / cell.chunkWidth() - centerChunkZ)))
                        .thenComparingInt(i -> {
                            int dx = cell.minChunkX() + i % cell.chunkWidth() - centerChunkX;
                            int dz = cell.minChunkZ() + i / cell.chunkWidth() - centerChunkZ;
                            return dx * dx + dz * dz;
                        }));
            }
            int side = cell.radius() * 2 + 1;
            // Periodic cells get their heights from planetColumn, so the cache is empty. Otherwise
            // there is one entry per column: radius 8 gives 17*17 = 289 entries. MIN_VALUE marks
            // an entry as not yet computed.
            heightCache = new int[cell.periodic() ? 0 : side * side];
            Arrays.fill(heightCache, Integer.MIN_VALUE);
            resourceProfile = ChampionsCosmosResourceRegistry.get(definition.resourceProfile());
            richness = data.richness(definition.id(), level.m_7328_(), definition.richnessDefault());
            resourceSeed = PlanetVisualGenerator.stableSeed(key, cell.seed());
            /// Los depósitos se preparan una sola vez aquí; state() solo los recorre.
            preparedDeposits = new ArrayList<>();
            if (resourceProfile != null) {
                for (CosmosResourceProfile.Deposit deposit : resourceProfile.deposits()) {
                    // Deposits needing more richness than this world has are dropped up front.
                    if (richness < deposit.minRichness()) {
                        continue;
                    }
                    ResourceLocation id = ResourceLocation.m_135820_(deposit.block());
                    if (id == null) {
                        continue;
                    }
                    Block block = BuiltInRegistries.f_256975_.m_7745_(id);
                    if (block == Blocks.f_50016_) {
                        continue; // bloque ausente: omitido, nunca aire
                    }
                    preparedDeposits.add(new PreparedDeposit(
                            deposit.minDepth(),
                            deposit.maxDepth(),
                            Math.max(0, Math.min(1_800, deposit.attemptsPerChunk() * 100 * richness / 100)),
                            block.m_49966_()));
                }
            }
            /// Superficie temática según el perfil de la celda.
            surfaceState = switch (cell.profile().toUpperCase(Locale.ROOT)) {
                case "VOLCANIC" -> Blocks.f_50137_.m_49966_();
                case "DESERT" -> Blocks.f_50062_.m_49966_();
                case "ICE", "FROZEN" -> Blocks.f_50127_.m_49966_();
                case "BARREN" -> Blocks.f_50334_.m_49966_();
                case "CRYSTALLINE" -> Blocks.f_152490_.m_49966_();
                case "OCEAN", "ALIEN" -> Blocks.f_50440_.m_49966_();
                default -> stoneState;
            };
        }
        private final CosmosResourceProfile resourceProfile;
        private final int richness;
        private final long resourceSeed;
        private final List<PreparedDeposit> preparedDeposits;

        /**
         * A job with plans, chunk loads or commits pending is still busy even if nextChunk has
         * nothing new.
         */
        boolean inFlight() {
            return !plans.isEmpty() || !loading.isEmpty() || !commits.isEmpty();
        }

        ServerLevel level() { return level; }

        CosmosBodyDefinition definition() { return definition; }
        String key() { return key; }
        int x() { return cell.x(); }
        int z() { return cell.z(); }
        int total() {
            if (cell.terrainVersion() >= 4) return cell.chunkCount();
            int side = cell.radius() * 2 + 1;
            // Version 0 builds a single layer. Versions 1–3 build depth layers of side*side
            // columns.
            return side * side * (cell.terrainVersion() == 0 ? 1 : cell.depth());
        }
        int cursor() { return cursor; }

        UUID owner() {
            return owner;
        }

        private long operations;
        private long lastProgressTick = Long.MIN_VALUE;

        int nextChunk(ServerLevel level, ChampionsCosmosSavedData data) {
            /// Con el aterrizaje listo, los chunks cercanos a los jugadores dentro de la
            /// celda van primero.
            if (data.landingReady(key)) for (ServerPlayer player : level.m_6907_()) {
                    // Only players inside the square of half-width radius around the cell centre
                    // steer the order.
                    if (Math.abs(player.m_20185_() - cell.x()) > cell.radius()
                            || Math.abs(player.m_20189_() - cell.z()) > cell.radius()) {
                        continue;
                    }
                    int period = CosmosPlanetTerrain.period(cell.radius());
                    // Adding 12 ticks of velocity aims the scan ahead of a moving player. Wrapping
                    // keeps the offset inside the periodic tile.
                    double px = CosmosPlanetTerrain.wrap(player.m_20185_() - cell.x() + player.m_20184_().f_82479_ * 12.0, period);
                    double pz = CosmosPlanetTerrain.wrap(player.m_20189_() - cell.z() + player.m_20184_().f_82481_ * 12.0, period);
                    /// Destino previsto del jugador (posición envuelta más 12 ticks de velocidad).
                    int playerCX = Math.floorDiv(Mth.m_14107_(cell.x() + px), 16);
                    int playerCZ = Math.floorDiv(Mth.m_14107_(cell.z() + pz), 16);
                    for (int ring = 0; ring <= 2; ring++) for (int dx = -ring; dx <= ring; dx++) for (int dz = -ring; dz <= ring; dz++) {
                                int idx = cell.chunkIndex(playerCX + dx, playerCZ + dz);
                                // Chunks near the player's predicted position (up to 2 rings) are
                                // served before the wider view-distance rings. Inner chunks are
                                // rechecked on every ring, but the first free one in the smallest
                                // ring wins.
                                if (idx >= 0 && !data.chunkComplete(key, idx) && !plans.containsKey(idx)) {
                                    return idx;
                                }
                            }
                    int chunkX = player.m_146902_().f_45578_;
                    int chunkZ = player.m_146902_().f_45579_;
                    /// Anillos visibles alrededor del chunk actual del jugador (distancia de vista + 2, máx. 16).
                    int horizonRings = Math.min(16, level.m_7654_().m_6846_().m_11312_() + 2);
                    for (int ring = 0; ring <= horizonRings; ring++) for (int dx = -ring; dx <= ring; dx++) for (int dz = -ring; dz <= ring; dz++) {
                                int idx = cell.chunkIndex(chunkX + dx, chunkZ + dz);
                                if (idx >= 0 && idx < cell.chunkCount() && !data.chunkComplete(key, idx) && !plans.containsKey(idx)) {
                                    return idx;
                                }
                            }
                }
            /// Después, los chunks del núcleo (dentro del radio) en orden radial.
            int corelessMinChunkX = Math.floorDiv(cell.x() - cell.radius(), 16);
            int corelessMaxChunkX = Math.floorDiv(cell.x() + cell.radius(), 16);
            int corelessMinChunkZ = Math.floorDiv(cell.z() - cell.radius(), 16);
            int corelessMaxChunkZ = Math.floorDiv(cell.z() + cell.radius(), 16);
            for (int index : chunkOrder) {
                int chunkX = cell.minChunkX() + index % cell.chunkWidth();
                int chunkZ = cell.minChunkZ() + index / cell.chunkWidth();
                // Chunks outside the radius square are skipped here and only reached by the final
                // pass.
                if (chunkX < corelessMinChunkX || chunkX > corelessMaxChunkX || chunkZ < corelessMinChunkZ || chunkZ > corelessMaxChunkZ) continue;
                if (!data.chunkComplete(key, index) && !plans.containsKey(index)) return index;
            }
            /// El resto de la celda solo se construye mientras su superficie esté ocupada.
            if (!ChampionsCosmosService.surfaceCellOccupied(level, cell)) {
                // -1 means nothing is schedulable right now, not that the cell is finished.
                return -1;
            }
            for (int index : chunkOrder) {
                if (!data.chunkComplete(key, index) && !plans.containsKey(index)) return index;
            }
            return -1;
        }


        void advance() {
            cursor++;
            operations++;
        }

        void completeColumn(int x, int height) {
            // The cursor jumps to the end of column x, capped at total(). With x=3 and height 64
            // it becomes 256.
            cursor = Math.min(total(), (x + 1) * height);
            operations++;
        }
        private record PreparedDeposit(int minDepth, int maxDepth, int chance, BlockState state) {
        }

        BlockState state(int index, int y, int height) {
            // Version 0 cells use only two states, with every 17th index taking the alternate one.
            if (cell.terrainVersion() == 0) return index % 17 == 0 ? legacyGlowstoneState : stoneState;
            // y 0 is always the bottom state, periodic cells included.
            if (y == 0) return bedrockState;
            /// En celdas periódicas manda la columna planetaria calculada por height().
            if (cell.periodic()) {
                CosmosPlanetPalette.Column planet;
                {
                    planet = planetColumn;
                    BlockState planetState = planet.state(y);
                    if (planetState != null) {
                        return planetState;
                    }
                    // When the planet column has no block for this y, its ground level replaces
                    // the caller's height for the surface and depth checks below.
                    height = planet.ground();
                }
            }
            if (y == height) {
                return surfaceState;
            }
            // Deposits are rolled only strictly below the surface, and only while stoneState
            // carries that tag.
            if (height <= 0 || y >= height || y <= 0 || !stoneState.m_204336_(BlockTags.f_144266_)) {
                return stoneState;
            }

            // The roll depends only on the seed, column index and y, so rebuilding a chunk places
            // the same ores. floorMod keeps it non-negative even when the XOR is negative.
            long roll = Math.floorMod(resourceSeed
                    ^ (long) index * -7046029254386353131L
                    ^ (long) y * -2960836687051489901L, 10_000L);
            int depth = Math.max(0, height - y);
            // Deposits are checked in profile order, and the first one whose depth band and chance
            // match wins.
            for (PreparedDeposit deposit : preparedDeposits) {
                if (depth >= deposit.minDepth() && depth <= deposit.maxDepth() && roll < deposit.chance()) {
                    return deposit.state();
                }
            }
            return stoneState;
        }

        int height(int column, int x, int z) {
            if (cell.periodic()) {
                // state() reads planetColumn in periodic cells, and only this method sets it.
                // height() must run for a column before state() is asked about that column.
                if (planetColumnIndex != column) {
                    planetColumn = CosmosPlanetPalette.column(cell.seed(), x, z, cell.radius(), cell.profile());
                    planetColumnIndex = column;
                }
                return planetColumn.top();
            }
            // Out-of-range columns report -1 instead of throwing.
            if (column < 0 || column >= heightCache.length) return -1;
            int cached = heightCache[column];
            if (cached != Integer.MIN_VALUE) return cached;
            int terrainHeight = cell.terrainHeight(x, z);
            heightCache[column] = terrainHeight;
            return terrainHeight;
        }

        boolean shouldAnnounce(long tick, int percent) {
            // An update is sent the first time, then after at least 10 ticks or a 5-point gain.
            // Because lastProgressPercent starts at -1, 4% already qualifies.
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

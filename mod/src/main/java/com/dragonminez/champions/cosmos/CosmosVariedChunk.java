/*
 * Turns one chunk's precomputed plan into real blocks, ore, vein blocks, chests, biomes and
 * heightmaps, in that order. fill builds the terrain plan and an optional ore mask from the cell,
 * then writes every solid material cell of each column, letting ore replace host rock. After that
 * it overlays vein blocks and chests, and only then assigns biomes and primes the heightmaps.
 * Block states per material, vein blocks by name and biome holders by key are cached in static
 * maps shared across calls.
 */
package com.dragonminez.champions.cosmos;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.Biomes;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.RandomState;

/** Materializes a generated chunk: blocks, ore deposits, veins, chests and biomes. */
final class CosmosVariedChunk {

    /**
     * Material bytes in the plan index this array directly, so its order must match the ordinals
     * used when the plan is built.
     */
    private static final CosmosVariedPlan.Mat[] MATS = CosmosVariedPlan.Mat.values();

    /**
     * Built lazily by states() and indexed by Mat ordinal; null until the first fill.
     */
    private static volatile BlockState[] states;

    /**
     * Vein block per ore name, including Optional.empty() for names with no registered block, so
     * each missing name is looked up only once.
     */
    private static final Map<String, Optional<Block>> VEINS = new ConcurrentHashMap<>();
    /**
     * Keyed only by biome key and shared by every call with the same registry. It is cleared when
     * a different biome registry arrives.
     */
    private static final Map<ResourceKey<Biome>, Holder<Biome>> HOLDERS = new ConcurrentHashMap<>();
    /** The biome registry whose holders HOLDERS currently contains. */
    private static volatile Registry<Biome> holderRegistry;

    private CosmosVariedChunk() {
    }

    /**
     * Expects cell to describe the planet cell containing this chunk; random and biomes may be
     * null, in which case only the biome step is skipped.
     */
    static void fill(ChunkAccess chunk, CosmosSurfaceGeneration.Cell cell, RandomState random, Registry<Biome> biomes) {
        // Chunk coordinates, not block coordinates: block positions below are originX * 16 + local
        // x.
        int originX = chunk.m_7697_().f_45578_;
        int originZ = chunk.m_7697_().f_45579_;
        CosmosPlanetClimate climate =
                CosmosPlanetClimate.parse(cell.profile(), cell.seed());

        CosmosVariedPlan.Plano plano =
                CosmosVariedPlan.chunk(
                        cell.seed(),
                        climate,
                        cell.radius(),
                        cell.buildRadius(),
                        cell.richness(),
                        originX,
                        originZ,
                        cell.x(),
                        cell.z(),
                        cell.version()
                );

        BlockState[] cache = states();

        int minY = chunk.m_141937_();
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
        byte[] material = plano.mats();
        int depth = plano.depth();
        Blocks.f_50069_.m_49966_();

        List<CosmosChunkPlan.Deposit> ores = cell.deposits();
        // The mask is laid out like the material array, with one byte per column cell; 0 means no
        // ore and n means ores.get(n - 1). The column top is taken from the terrain sampler at
        // planet-local coordinates, and no mask is built when the cell has no deposits.
        byte[] oreMask = ores.isEmpty() ? null : CosmosOreDeposits.mask(
                cell.resourceSeed(),
                CosmosPlanetTerrain.period(cell.radius()),
                originX * 16 - cell.x(),
                originZ * 16 - cell.z(),
                plano.depth(),
                (lx, lz) -> CosmosVariedTerrain.sample(
                        cell.seed(),
                        climate,
                        lx,
                        lz,
                        cell.radius(),
                        cell.version()
                ).altura(),
                ores.stream()
                        .map(deposit -> new CosmosOreDeposits.Shape(
                                deposit.minDepth(),
                                deposit.maxDepth(),
                                deposit.veinsPerChunk(),
                                deposit.veinSize()
                        ))
                        .toList()
        );

        for (int z = 0; z < 16; z++) {
            for (int x = 0; x < 16; x++) {
                // A negative height marks a column with nothing to place, so all of its cells are
                // skipped.
                int top = plano.alturas()[z * 16 + x];
                if (top < 0) {
                    continue;
                }
                for (int y = 0; y < depth; y++) {
                    // Index is (z * 16 + x) * depth + y; with depth 64, x = 3 and z = 2, the
                    // column starts at 35 * 64 = 2240. The & 0xFF keeps bytes above 127 from
                    // becoming negative indexes, so byte -1 reads as 255.
                    CosmosVariedPlan.Mat mat =
                            MATS[material[(z * 16 + x) * depth + y] & 0xFF];
                    if (mat == CosmosVariedPlan.Mat.AIR) {
                        continue;
                    }
                    BlockState state = cache[mat.ordinal()];
                    byte deposit = oreMask == null
                            ? 0
                            : oreMask[(z * 16 + x) * depth + y];
                    // ores only replace host rock at least 3 blocks below the column top
                    if (deposit > 0 && top - y >= 3 && deposit(mat)) {
                        // Mask values start at 1, so a mask value of 1 selects the first deposit.
                        state = ores.get(deposit - 1).state();
                    }
                    put(
                            chunk,
                            cursor.m_122178_(
                                    originX * 16 + x,
                                    minY + y,
                                    originZ * 16 + z
                            ),
                            state
                    );
                }
            }
        }

        // Veins are written after the column pass, so they overwrite whatever block the pass left
        // at that spot, air included.
        for (CosmosVariedPlan.Veia veia : plano.veias()) {
            BlockState state = vein(veia);
            if (state != null) {
                put(
                        chunk,
                        cursor.m_122178_(
                                originX * 16 + veia.localX(),
                                minY + veia.y(),
                                originZ * 16 + veia.localZ()
                        ),
                        state
                );
            }
        }

        for (CosmosVariedPlan.Bau chest : plano.baus()) {
            BlockPos pos = new BlockPos(
                    originX * 16 + chest.localX(),
                    minY + chest.y(),
                    originZ * 16 + chest.localZ()
            );
            // The facing is applied through with, so a value the chest's facing property cannot
            // parse leaves the default state.
            chunk.m_6978_(pos, with(Blocks.f_50087_.m_49966_(), "facing", chest.facing()), false);
            if (chestWithLoot(cell, pos.m_123341_(), pos.m_123343_())) {
                CompoundTag lootedChest = new CompoundTag();
                lootedChest.m_128359_("id", "minecraft:chest");
                lootedChest.m_128405_("x", pos.m_123341_());
                lootedChest.m_128405_("y", pos.m_123342_());
                lootedChest.m_128405_("z", pos.m_123343_());
                lootedChest.m_128359_("LootTable", chest.lootTable());
                // Mixing the cell seed with the packed position gives each chest a loot seed that
                // depends on the world cell and on where the chest stands.
                lootedChest.m_128356_("LootTableSeed", cell.seed() ^ pos.m_121878_());
                chunk.m_5604_(lootedChest);
            }
        }

        // Biomes and heightmaps come last so the heightmaps are primed from the final blocks,
        // veins and chests included.
        writeBiomes(chunk, plano, random, biomes, cell);
        Heightmap.m_64256_(
                chunk,
                EnumSet.of(Heightmap.Types.OCEAN_FLOOR_WG, Heightmap.Types.WORLD_SURFACE_WG)
        );
    }

    /** While the mirrored strip is protected, only chests within half a period of the cell centre get loot. */
    static boolean chestWithLoot(CosmosSurfaceGeneration.Cell cell, int blockX, int blockZ) {
        // With protection off, every chest gets loot.
        if (!FaixaEspelhadaConfig.protegida()) {
            return true;
        }
        // The window is half-open: if the period is 100, half is 50 and offsets from -50 to 49
        // qualify while 50 does not. A period below 2 gives half 0, and then every chest gets
        // loot.
        int half = CosmosPlanetTerrain.period(cell.radius()) / 2;
        if (half <= 0) {
            return true;
        }
        int offsetX = blockX - cell.x();
        int offsetZ = blockZ - cell.z();
        return offsetX >= -half && offsetX < half && offsetZ >= -half && offsetZ < half;
    }

    /**
     * States that take the first branch go through the chunk's own setter. All others are written
     * straight into the section for that Y, using local coordinates masked with 15 (block x = -17
     * becomes 15).
     */
    private static void put(ChunkAccess chunk, BlockPos pos, BlockState state) {
        if (state.m_155947_()) {
            chunk.m_6978_(pos, state, false);
            return;
        }
        chunk.m_183278_(chunk.m_151564_(pos.m_123342_()))
                .m_62991_(pos.m_123341_() & 15, pos.m_123342_() & 15, pos.m_123343_() & 15, state, false);
    }

    /**
     * Only these host rock materials may be replaced by ore; dirt, sand, liquids and other
     * materials keep their block even where the mask has ore.
     */
    private static boolean deposit(CosmosVariedPlan.Mat mat) {
        return switch (mat) {
            case STONE, DEEPSLATE, TUFF, ANDESITE, GRANITE, BLACKSTONE, BASALT,
                    CALCITE, END_STONE, NETHERRACK -> true;
            default -> false;
        };
    }

    /**
     * Block id is championscore:veia_ plus the ore name. Returns null when no such block is
     * registered; each property is set only if the block has it and the value parses.
     */
    private static BlockState vein(CosmosVariedPlan.Veia veia) {
        Optional<Block> block = VEINS.computeIfAbsent(veia.minerio(), name -> {
            ResourceLocation id = ResourceLocation.fromNamespaceAndPath(
                    "championscore",
                    "veia_" + name
            );
            return BuiltInRegistries.f_256975_.m_7804_(id)
                    ? Optional.of(BuiltInRegistries.f_256975_.m_7745_(id))
                    : Optional.empty();
        });
        if (block.isEmpty()) {
            return null;
        }
        BlockState state = block.get().m_49966_();
        state = with(state, "facing", veia.facing());
        state = with(state, "forma", veia.forma());
        state = with(state, "rocha", veia.rocha());
        return with(state, "quantidade", Integer.toString(veia.quantidade()));
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static <T extends Comparable<T>> BlockState with(BlockState state, String name, String value) {
        Property property = state.m_60734_().m_49965_().m_61081_(name);
        if (property == null) {
            return state;
        }
        return (BlockState) property.m_6215_(value)
                .map(parsed -> state.m_61124_(property, (Comparable) parsed))
                .orElse(state);
    }

    /**
     * Concurrent first calls may each build an array. Every build follows the same steps, and the
     * last one assigned stays cached.
     */
    private static BlockState[] states() {
        BlockState[] cached = states;
        if (cached != null) {
            return cached;
        }
        BlockState[] built = new BlockState[MATS.length];
        for (CosmosVariedPlan.Mat mat : MATS) {
            BlockState state = BuiltInRegistries.f_256975_
                    .m_7745_(ResourceLocation.fromNamespaceAndPath("minecraft", mat.id))
                    .m_49966_();
            if (!mat.props.isEmpty()) {
                // props is a comma-separated list of key=value pairs applied in order to the
                // material's default state; a pair without '=' would throw on kv[1].
                for (String property : mat.props.split(",")) {
                    String[] kv = property.split("=");
                    state = with(state, kv[0], kv[1]);
                }
            }
            built[mat.ordinal()] = state;
        }
        return states = built;
    }

    private static void writeBiomes(
            ChunkAccess chunk,
            CosmosVariedPlan.Plano plan,
            RandomState random,
            Registry<Biome> registry,
            CosmosSurfaceGeneration.Cell cell
    ) {
        if (registry == null || random == null) {
            return;
        }
        // Holders belong to one registry, so the shared cache is emptied whenever a different
        // registry instance is passed; the second check under the lock stops two threads from
        // clearing it twice.
        if (holderRegistry != registry) {
            synchronized (HOLDERS) {
                if (holderRegistry != registry) {
                    HOLDERS.clear();
                    holderRegistry = registry;
                }
            }
        }
        // Cells of version 8 and above use the mod's planet biomes; older cells keep the vanilla
        // mapping so their terrain keeps the same biomes.
        boolean usePlanetBiomes = cell.version() >= 8;
        int chunkVariant = CosmosPlanetBiomes.variante(cell.seed());
        Map<Long, Holder<Biome>> cache = new HashMap<>();

        // The per-chunk cache key packs quartX into the high 32 bits and quartZ into the low 32,
        // ignoring quartY, so each biome column is resolved once for all heights.
        chunk.m_183442_(
                (quartX, quartY, quartZ, fallback) -> cache.computeIfAbsent(
                        (((long) quartX) << 32) ^ (quartZ & 0xFFFFFFFFL),
                        key -> {
                            // Each quart covers 4 blocks, so the plan is sampled at the quart's
                            // first block, wrapped into 0..15; quartX = -1 gives floorMod(-4, 16)
                            // = 12.
                            CosmosVariedTerrain.Bioma biome = plan.biomas()[
                                    Math.floorMod(quartZ * 4, 16) * 16
                                            + Math.floorMod(quartX * 4, 16)
                            ];
                            // Columns without a planned biome get a fixed fallback key.
                            if (biome == null) {
                                return HOLDERS.computeIfAbsent(
                                        Biomes.f_48173_,
                                        registry::m_246971_
                                );
                            }
                            ResourceKey<Biome> vanilla = vanilla(biome);
                            if (!usePlanetBiomes) {
                                return HOLDERS.computeIfAbsent(
                                        vanilla,
                                        registry::m_246971_
                                );
                            }
                            ResourceKey<Biome> planet = planeta(biome, chunkVariant);
                            // When the planet key is missing from the registry, the vanilla holder
                            // is cached under the planet key, so later lookups of that key return
                            // the fallback directly.
                            return HOLDERS.computeIfAbsent(
                                    planet,
                                    resource -> registry.m_203636_(resource)
                                            .orElseGet(() -> registry.m_246971_(vanilla))
                            );
                        }
                ),
                random.m_224579_()
        );
    }

    /**
     * The path comes from the biome plus the per-seed variant, in the dragonminez namespace.
     */
    static ResourceKey<Biome> planeta(CosmosVariedTerrain.Bioma biome, int variante) {
        return ResourceKey.m_135785_(
                Registries.f_256952_,
                ResourceLocation.fromNamespaceAndPath(
                        "dragonminez",
                        CosmosPlanetBiomes.path(biome, variante)
                )
        );
    }

    static ResourceKey<Biome> vanilla(CosmosVariedTerrain.Bioma biome) {
        // The switch covers every Bioma, and several planet biomes share one vanilla key, so this
        // mapping cannot be reversed.
        return switch (biome) {
            case CAMPINA -> Biomes.f_48202_;
            case FLORESTA -> Biomes.f_48205_;
            case TAIGA -> Biomes.f_48206_;
            case ENCOSTA -> Biomes.f_186765_;
            case PICOS_NEVADOS -> Biomes.f_186756_;
            case LAGO -> Biomes.f_48208_;
            case DUNAS, PEDREGAL -> Biomes.f_48203_;
            case PLANALTO -> Biomes.f_48194_;
            case CANION, PLANALTO_VERMELHO, DESERTO_VERMELHO, CRATERAS, MAR_DE_NUVENS,
                    PILAR -> Biomes.f_48159_;
            case OASIS -> Biomes.f_48157_;
            case TUNDRA -> Biomes.f_186761_;
            case GELEIRA, ESPINHOS_DE_GELO -> Biomes.f_48182_;
            case PICOS_GELADOS -> Biomes.f_186757_;
            case LAGO_CONGELADO -> Biomes.f_48212_;
            case TAIGA_NEVADA -> Biomes.f_48152_;
            case BASALTO, CINZAS, OBSIDIANA, CONE, LAGO_DE_LAVA -> Biomes.f_48175_;
            case CRISTAIS, GEODO -> Biomes.f_151784_;
            case TUFO -> Biomes.f_186759_;
            case LAGO_ESPELHADO -> Biomes.f_48208_;
            case MAR_PROFUNDO -> Biomes.f_48170_;
            case RECIFE -> Biomes.f_48166_;
            case PRAIA -> Biomes.f_48217_;
            case ILHA -> Biomes.f_186769_;
            case FALESIA -> Biomes.f_186760_;
            case SELVA_DISTORCIDA, CAMPO_FUNGICO -> Biomes.f_48215_;
            case FLORESTA_CARMESIM -> Biomes.f_48151_;
            case JARDIM_DE_MUSGO -> Biomes.f_151785_;
            case PANTANO -> Biomes.f_220595_;
            case REGOLITO, MARE, CRATERA_LUNAR -> Biomes.f_48203_;
            case BOSQUE_DE_BETULAS -> Biomes.f_48149_;
            case SEQUOIAL, TAIGA_GIGANTE -> Biomes.f_186764_;
            case BOSQUE_OUTONAL, FLORESTA_ANTIGA -> Biomes.f_48151_;
            case CAMPOS_DE_LAVANDA, PRADARIA_FLORIDA -> Biomes.f_48179_;
            case SAVANA, PLANALTO_ALTO -> Biomes.f_48158_;
            case SALGUEIRAL -> Biomes.f_48207_;
            case MANGUEZAL -> Biomes.f_220595_;
            case BOSQUE_DE_CEREJEIRAS -> Biomes.f_271432_;
            case PICOS_FRAGMENTADOS, COSTA_ROCHOSA -> Biomes.f_186759_;
            case CANION_ESTRATIFICADO -> Biomes.f_48194_;
            case FONTES_TERMAIS, ERMO -> Biomes.f_48159_;
            case CAMPOS_DE_NAMEK -> Biomes.f_186754_;
            case RIO -> Biomes.f_48208_;
            case RIO_CONGELADO -> Biomes.f_48212_;
        };
    }
}

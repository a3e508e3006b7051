/*
 * Writes one chunk of a sector from a plan built from the cell's seed, climate, radius, richness
 * and chunk position. The plan's per-column material grid is written first, with ore deposits from
 * a mask overlaid on rock. Vein blocks and loot chests are added next, then biomes, and the
 * worldgen heightmaps are rebuilt last. Material block states, biome holders and vein block
 * lookups sit in static caches shared across calls and threads, which is why the fields are
 * volatile and the maps concurrent.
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

/**
 * Grava num chunk os blocos do setor: terreno, minérios, veias, baús e a camada de bioma. Os
 * {@link #states() estados} por {@code Mat} e os holders de bioma ficam em cache.
 */
final class CosmosVariedChunk {

    /** Cache de {@code values()}: converte o {@code byte} cru da grade em {@link CosmosVariedPlan.Mat}. */
    private static final CosmosVariedPlan.Mat[] MATS = CosmosVariedPlan.Mat.values();

    /**
     * Indexed by Mat ordinal and null until the first states() call; concurrent first calls may
     * each build an array, and the last one written is kept.
     */
    private static volatile BlockState[] states;
    /**
     * Keyed by ore name; an empty Optional records that the championscore block is absent, so the
     * registry is not searched again for that ore.
     */
    private static final Map<String, Optional<Block>> VEINS = new ConcurrentHashMap<>();
    /** Holders de bioma já resolvidos, por chave. */
    private static final Map<ResourceKey<Biome>, Holder<Biome>> HOLDERS = new ConcurrentHashMap<>();
    /** Registry de onde vieram os holders em {@link #HOLDERS}. */
    private static volatile Registry<Biome> holdersRegistry;

    private CosmosVariedChunk() {
    }

    /**
     * Grava o terreno e os biomas do chunk e atualiza os heightmaps de geração.
     */
    static void fill(ChunkAccess chunk, CosmosSurfaceGeneration.Cell cell,
                     RandomState random, Registry<Biome> biomes) {
        // Chunk coordinates; every world block coordinate below is cx * 16 plus a 0..15 local
        // offset.
        int cx = chunk.m_7697_().f_45578_;
        int cz = chunk.m_7697_().f_45579_;
        CosmosPlanetClimate clima = CosmosPlanetClimate.parse(cell.profile(), cell.seed());
        CosmosVariedPlan.Plano plano = CosmosVariedPlan.chunk(cell.seed(), clima, cell.radius(),
                cell.buildRadius(), cell.richness(), cx, cz, cell.x(), cell.z(), cell.version());
        BlockState[] states = states();
        int minY = chunk.m_141937_();
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        // Flat grid of depth entries per column, indexed i * depth + y with i = z * 16 + x; for
        // x=3, z=2 and depth 64, y=10 sits at 35 * 64 + 10 = 2250.
        byte[] mats = plano.mats();
        int depth = plano.depth();
        Blocks.f_50069_.m_49966_();
        // Máscara de depósitos de minério (ver CosmosOreDeposits); nula quando a célula não tem depósitos.
        List<CosmosChunkPlan.Deposit> planos = cell.deposits();
        // The mask uses the same i * depth + y layout as mats and holds 1-based indexes into
        // planos, with 0 meaning no deposit; the chunk offset is passed relative to the cell
        // origin, and the lambda gives the terrain height at a point for depth checks.
        byte[] veios = planos.isEmpty() ? null : CosmosOreDeposits.mask(cell.resourceSeed(),
                CosmosPlanetTerrain.period(cell.radius()), cx * 16 - cell.x(), cz * 16 - cell.z(),
                plano.depth(), (fx, fz) -> CosmosVariedTerrain.sample(cell.seed(), clima, fx, fz,
                        cell.radius(), cell.version()).altura(),
                planos.stream().map(d -> new CosmosOreDeposits.Shape(d.minDepth(), d.maxDepth(),
                        d.veinsPerChunk(), d.veinSize())).toList());
        // Walks the 256 columns in z-major order; i = 35 gives x = 3, z = 2.
        for (int i = 0; i < 16 * 16; i++) {
            int x = i % 16, z = i / 16;
            int altura = plano.alturas()[i];
            if (altura < 0) continue; // coluna vazia
            for (int y = 0; y < depth; y++) {
                // The & 0xFF turns the signed byte into 0..255, so a stored byte of -1 reads as
                // ordinal 255 rather than a negative index.
                CosmosVariedPlan.Mat mat = MATS[mats[i * depth + y] & 0xFF];
                if (mat == CosmosVariedPlan.Mat.AIR) continue;
                BlockState state = states[mat.ordinal()];
                // Both y and altura count from the bottom of the grid, so altura - y is depth
                // below the surface; with altura 40, y = 37 can hold ore and y = 38 cannot.
                int veio = veios == null ? 0 : veios[i * depth + y];
                // Minério só em rocha e a pelo menos 3 blocos abaixo da superfície.
                if (veio > 0 && altura - y >= 3 && oDeVeio(mat)) {
                    // The mask value is 1-based, so veio 1 selects the first deposit in the cell's
                    // list.
                    state = planos.get(veio - 1).state();
                }
                put(chunk, pos.m_122178_(cx * 16 + x, minY + y, cz * 16 + z), state);
            }
        }
        // Blocos de veia do championscore, quando registrados.
        for (CosmosVariedPlan.Veia v : plano.veias()) {
            // Null when championscore has no block for this ore; that vein is then skipped.
            BlockState veia = vein(v);
            if (veia != null) {
                put(chunk, pos.m_122178_(cx * 16 + v.localX(), minY + v.y(), cz * 16 + v.localZ()), veia);
            }
        }
        // Baús com loot table.
        for (CosmosVariedPlan.Bau b : plano.baus()) {
            BlockPos bauPos = new BlockPos(cx * 16 + b.localX(), minY + b.y(), cz * 16 + b.localZ());
            // The chest's facing comes from the plan; an unknown facing string leaves the default
            // state.
            BlockState bauEstado = with(Blocks.f_50087_.m_49966_(), "facing", b.facing());
            chunk.m_6978_(bauPos, bauEstado, false);
            // The tag carries the block-entity id, its coordinates and the loot table, and is
            // handed to the chunk for the chest's position.
            CompoundTag nbt = new CompoundTag();
            nbt.m_128359_("id", "minecraft:chest");
            nbt.m_128405_("x", bauPos.m_123341_());
            nbt.m_128405_("y", bauPos.m_123342_());
            nbt.m_128405_("z", bauPos.m_123343_());
            nbt.m_128359_("LootTable", b.lootTable());
            // Semente determinística: semente do setor combinada com a posição do baú.
            nbt.m_128356_("LootTableSeed", cell.seed() ^ bauPos.m_121878_());
            chunk.m_5604_(nbt);
        }
        // Biomes are written after all blocks, and heightmaps are rebuilt last so they see every
        // block placed above, chests and veins included; put's direct section writes do not
        // maintain them block by block.
        writeBiomes(chunk, plano, random, biomes, cell);
        Heightmap.m_64256_(chunk, EnumSet.of(Heightmap.Types.OCEAN_FLOOR_WG, Heightmap.Types.WORLD_SURFACE_WG));
    }

    private static void put(ChunkAccess chunk, BlockPos pos, BlockState state) {
        // States with a block entity go through the chunk so the entity is handled; all others are
        // written straight into the section, using local coordinates from & 15, e.g. y = -37 gives
        // 11.
        if (state.m_155947_()) {
            chunk.m_6978_(pos, state, false);
            return;
        }
        chunk.m_183278_(chunk.m_151564_(pos.m_123342_()))
                .m_62991_(pos.m_123341_() & 15, pos.m_123342_() & 15, pos.m_123343_() & 15, state, false);
    }

    private static boolean oDeVeio(CosmosVariedPlan.Mat mat) {
        // Only these ten rock materials can be replaced by deposit ore; any other Mat keeps its
        // own block.
        return switch (mat) {
            case STONE, DEEPSLATE, TUFF, ANDESITE, GRANITE, BLACKSTONE, BASALT, CALCITE, END_STONE, NETHERRACK -> true;
            default -> false;
        };
    }

    /**
     * Estado do bloco de veia do championscore para o minério da veia, ou {@code null} se o bloco não estiver
     * registrado. A busca no registro fica em cache no mapa {@link #VEINS}.
     */
    private static BlockState vein(CosmosVariedPlan.Veia v) {
        // The registry id is championscore:veia_ followed by the ore name; the lookup runs once
        // per ore for the life of the cache.
        Optional<Block> bloco = VEINS.computeIfAbsent(v.minerio(), minerio -> {
            ResourceLocation id = ResourceLocation.fromNamespaceAndPath("championscore", "veia_" + minerio);
            return BuiltInRegistries.f_256975_.m_7804_(id)
                    ? Optional.of(BuiltInRegistries.f_256975_.m_7745_(id)) : Optional.empty();
        });
        if (bloco.isEmpty()) return null;
        BlockState estado = bloco.get().m_49966_();
        // Each property is set only if the block declares it and the value parses, so a vein block
        // without, say, forma keeps its default there.
        estado = with(estado, "facing", v.facing());
        estado = with(estado, "forma", v.forma());
        estado = with(estado, "rocha", v.rocha());
        estado = with(estado, "quantidade", Integer.toString(v.quantidade()));
        return estado;
    }

    private static <T extends Comparable<T>> BlockState with(BlockState state, String name, String value) {
        // Properties are looked up by name on the block's state definition; a missing property or
        // an unparseable value returns the state unchanged, so callers can pass the same names to
        // any block.
        Property<T> prop = (Property<T>) state.m_60734_().m_49965_().m_61081_(name);
        if (prop == null) return state;
        Optional<T> parsed = prop.m_6215_(value);
        return parsed.isPresent() ? state.m_61124_(prop, parsed.get()) : state;
    }

    private static BlockState[] states() {
        BlockState[] cached = states;
        if (cached != null) return cached;
        BlockState[] built = new BlockState[MATS.length];
        for (CosmosVariedPlan.Mat mat : MATS) {
            // Every Mat is resolved in the minecraft namespace from its id field.
            Block block = BuiltInRegistries.f_256975_.m_7745_(ResourceLocation.fromNamespaceAndPath("minecraft", mat.id));
            BlockState state = block.m_49966_();
            if (!mat.props.isEmpty()) {
                // props has the form name=value,name=value, applied left to right through with();
                // each pair must contain '=' or kv[1] throws.
                for (String pair : mat.props.split(",")) {
                    String[] kv = pair.split("=");
                    state = with(state, kv[0], kv[1]);
                }
            }
            built[mat.ordinal()] = state;
        }
        // The volatile write publishes the array only after every slot is filled.
        states = built;
        return built;
    }

    /**
     * Grava os biomas do chunk via {@code chunk.m_183442_}, memorizando o resultado por coluna (x, z de quart):
     * o bioma não depende do {@code y}.
     */
    private static void writeBiomes(ChunkAccess chunk, CosmosVariedPlan.Plano plano,
                                    RandomState random, Registry<Biome> registry, CosmosSurfaceGeneration.Cell cell) {
        if (registry == null || random == null) return; // sem registry ou sampler, não grava biomas
        // Double-checked under the HOLDERS lock: when a different registry instance arrives,
        // holders resolved from the previous one are dropped before the new one is recorded.
        if (holdersRegistry != registry) {
            synchronized (HOLDERS) {
                if (holdersRegistry != registry) {
                    HOLDERS.clear();
                    holdersRegistry = registry;
                }
            }
        }
        // A partir da versão 8, usa os biomas próprios do planeta, com o vanilla correspondente como fallback.
        boolean proprietarios = cell.version() >= 8;
        // The planet's biome variant comes from the cell seed alone, so every chunk of the cell
        // uses the same variant.
        int variante = CosmosPlanetBiomes.variante(cell.seed());
        // Per-call memo; the key packs quart x in the high 32 bits and quart z in the low 32,
        // masked so a negative z does not flip the high bits: ex = 2, ez = -1 gives
        // 0x00000002FFFFFFFF.
        Map<Long, Holder<Biome>> porColuna = new HashMap<>();
        chunk.m_183442_((ex, ey, ez, cl) -> porColuna
                .computeIfAbsent(((long) ex << 32) ^ (ez & 0xFFFFFFFFL), chave -> {
                    // Quart coordinates times 4, wrapped into 0..15 with floorMod, pick the plan
                    // biome at the quart's corner block; ex = 5 gives 20 mod 16 = 4, and the index
                    // is z * 16 + x.
                    CosmosVariedTerrain.Bioma bioma = plano.biomas()[Math.floorMod(ez * 4, 16) * 16
                            + Math.floorMod(ex * 4, 16)];
                    if (bioma == null) {
                        // A column with no plan biome falls back to a fixed vanilla key.
                        return HOLDERS.computeIfAbsent(Biomes.f_48173_, registry::m_246971_);
                    }
                    ResourceKey<Biome> vanilla = vanilla(bioma);
                    if (!proprietarios) return HOLDERS.computeIfAbsent(vanilla, registry::m_246971_);
                    ResourceKey<Biome> planeta = planeta(bioma, variante);
                    // bioma do planeta ausente no registry: vale o vanilla
                    return HOLDERS.computeIfAbsent(planeta, k -> registry.m_203636_(k).orElseGet(
                            () -> registry.m_246971_(vanilla)));
                }), random.m_224579_());
    }

    /**
     * Chave do bioma próprio do dragonminez para o bioma e a variante do planeta (ver {@link CosmosPlanetBiomes}).
     */
    static ResourceKey<Biome> planeta(CosmosVariedTerrain.Bioma bioma, int variante) {
        // Key in the biome registry under the dragonminez namespace, with the path built from the
        // biome and variant by CosmosPlanetBiomes.
        return ResourceKey.m_135785_(Registries.f_256952_,
                ResourceLocation.fromNamespaceAndPath("dragonminez", CosmosPlanetBiomes.path(bioma, variante)));
    }

    static ResourceKey<Biome> vanilla(CosmosVariedTerrain.Bioma bioma) {
        // A switch expression over the enum with no default must cover every Bioma, so adding a
        // constant fails compilation until it is mapped here; several biomes share one vanilla
        // key, e.g. DUNAS and PEDREGAL.
        return switch (bioma) {
            case CAMPINA -> Biomes.f_48202_;
            case FLORESTA -> Biomes.f_48205_;
            case TAIGA -> Biomes.f_48206_;
            case ENCOSTA -> Biomes.f_186765_;
            case PICOS_NEVADOS -> Biomes.f_186756_;
            case LAGO -> Biomes.f_48208_;
            case DUNAS, PEDREGAL -> Biomes.f_48203_;
            case PLANALTO -> Biomes.f_48194_;
            case CANION, PLANALTO_VERMELHO, DESERTO_VERMELHO, CRATERAS, MAR_DE_NUVENS, PILAR -> Biomes.f_48159_;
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

/*
 * Assembles the block plan for one 16x16 chunk of a varied planet and locates the planet's two
 * special markers. chunk() builds a Chunk and runs fixed passes over its flat byte array in order:
 * terrain, caves, formations, structures, decoration and surface ore. It then drops ore records
 * that lost their support and packs the result into a Plano. Each material is stored as the
 * unsigned-byte ordinal of Mat. All horizontal positions wrap around the planet period, so a
 * feature near a seam is drawn the same way by every chunk it reaches. The lair (Covil) and nest
 * (Ninho) are built once per seed, climate, radius and layout flag, then kept in a shared
 * concurrent map so every chunk places them identically.
 */
package com.dragonminez.champions.cosmos;

import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Builds per-chunk terrain plans for varied cosmos planets: the material table, the plan and
 * marker records, and the entry points that assemble a chunk or locate the special markers.
 */
public final class CosmosVariedPlan {
    /**
     * Column height used by layouts before version 9. The Chunk constructor picks 96 or 176 by
     * version and does not read this constant.
     */
    public static final int DEPTH = 96;

    /** Bloco logico do plano: ID Minecraft + propriedades textuais estaveis. */
    public enum Mat {
        /**
         * Several constants share one block id and differ only in their property string, such as
         * GRASS_BLOCK_SNOWY, the upper halves of two-block plants, the axis log variants and the
         * vine sides. A plan entry is therefore identified by the ordinal, never by the id. Adding
         * constants shifts ordinals, and the static check below caps the total at 256.
         */
        AIR("air"), BEDROCK("bedrock"), WATER("water"), LAVA("lava"),
        STONE("stone"), DEEPSLATE("deepslate"), COBBLESTONE("cobblestone"), MOSSY_COBBLESTONE("mossy_cobblestone"),
        ANDESITE("andesite"), GRANITE("granite"), TUFF("tuff"), CALCITE("calcite"),
        GRAVEL("gravel"), CLAY("clay"), DIRT("dirt"), COARSE_DIRT("coarse_dirt"),
        GRASS_BLOCK("grass_block"), GRASS_BLOCK_SNOWY("grass_block", "snowy=true"),
        PODZOL("podzol"), MOSS_BLOCK("moss_block"), MYCELIUM("mycelium"), MUD("mud"),
        PACKED_MUD("packed_mud"), WARPED_NYLIUM("warped_nylium"), CRIMSON_NYLIUM("crimson_nylium"),
        NETHERRACK("netherrack"), END_STONE("end_stone"), SAND("sand"), RED_SAND("red_sand"),
        SANDSTONE("sandstone"), RED_SANDSTONE("red_sandstone"),
        CUT_SANDSTONE("cut_sandstone"), CHISELED_SANDSTONE("chiseled_sandstone"),
        SMOOTH_SANDSTONE("smooth_sandstone"), CUT_RED_SANDSTONE("cut_red_sandstone"),
        TERRACOTTA("terracotta"), ORANGE_TERRACOTTA("orange_terracotta"),
        YELLOW_TERRACOTTA("yellow_terracotta"), RED_TERRACOTTA("red_terracotta"),
        BROWN_TERRACOTTA("brown_terracotta"), WHITE_TERRACOTTA("white_terracotta"),
        LIGHT_GRAY_TERRACOTTA("light_gray_terracotta"),
        SNOW_BLOCK("snow_block"), SNOW("snow"), ICE("ice"), PACKED_ICE("packed_ice"),
        BLUE_ICE("blue_ice"), BASALT("basalt"), SMOOTH_BASALT("smooth_basalt"),
        BLACKSTONE("blackstone"), POLISHED_BLACKSTONE_BRICKS("polished_blackstone_bricks"),
        GILDED_BLACKSTONE("gilded_blackstone"), MAGMA_BLOCK("magma_block"),
        OBSIDIAN("obsidian"), CRYING_OBSIDIAN("crying_obsidian"),
        AMETHYST_BLOCK("amethyst_block"), AMETHYST_CLUSTER("amethyst_cluster"),
        AMETHYST_CLUSTER_DOWN("amethyst_cluster", "facing=down"), LARGE_AMETHYST_BUD("large_amethyst_bud"),
        QUARTZ_BLOCK("quartz_block"), QUARTZ_PILLAR("quartz_pillar"), SMOOTH_QUARTZ("smooth_quartz"),
        PURPUR_BLOCK("purpur_block"), PURPUR_PILLAR("purpur_pillar"),
        END_STONE_BRICKS("end_stone_bricks"), END_ROD("end_rod"),
        PRISMARINE("prismarine"), PRISMARINE_BRICKS("prismarine_bricks"), DARK_PRISMARINE("dark_prismarine"),
        SEA_LANTERN("sea_lantern"), GLOWSTONE("glowstone"), SHROOMLIGHT("shroomlight"),
        OCHRE_FROGLIGHT("ochre_froglight"), VERDANT_FROGLIGHT("verdant_froglight"),
        PEARLESCENT_FROGLIGHT("pearlescent_froglight"), BONE_BLOCK("bone_block"),
        COBWEB("cobweb"), HAY_BLOCK("hay_block"), STONE_BRICKS("stone_bricks"),
        MOSSY_STONE_BRICKS("mossy_stone_bricks"), CRACKED_STONE_BRICKS("cracked_stone_bricks"),
        CHISELED_STONE_BRICKS("chiseled_stone_bricks"), SMOOTH_STONE("smooth_stone"),
        MUD_BRICKS("mud_bricks"),
        OAK_LOG("oak_log"), OAK_LEAVES("oak_leaves", "persistent=true"),
        BIRCH_LOG("birch_log"), BIRCH_LEAVES("birch_leaves", "persistent=true"),
        SPRUCE_LOG("spruce_log"), SPRUCE_LEAVES("spruce_leaves", "persistent=true"),
        JUNGLE_LOG("jungle_log"), JUNGLE_LEAVES("jungle_leaves", "persistent=true"),
        DARK_OAK_LOG("dark_oak_log"), AZALEA_LEAVES("azalea_leaves", "persistent=true"),
        FLOWERING_AZALEA_LEAVES("flowering_azalea_leaves", "persistent=true"),
        WARPED_STEM("warped_stem"), WARPED_WART_BLOCK("warped_wart_block"),
        CRIMSON_STEM("crimson_stem"), NETHER_WART_BLOCK("nether_wart_block"),
        MUSHROOM_STEM("mushroom_stem"), RED_MUSHROOM_BLOCK("red_mushroom_block"),
        BROWN_MUSHROOM_BLOCK("brown_mushroom_block"), CACTUS("cactus"), DEAD_BUSH("dead_bush"),
        SHORT_GRASS("grass"), FERN("fern"), POPPY("poppy"), DANDELION("dandelion"), ALLIUM("allium"),
        CORNFLOWER("cornflower"), BLUE_ORCHID("blue_orchid"), AZALEA("azalea"),
        MOSS_CARPET("moss_carpet"), WARPED_ROOTS("warped_roots"), CRIMSON_ROOTS("crimson_roots"),
        NETHER_SPROUTS("nether_sprouts"), RED_MUSHROOM("red_mushroom"), BROWN_MUSHROOM("brown_mushroom"),
        SEAGRASS("seagrass"), SEA_PICKLE("sea_pickle"), TUBE_CORAL_BLOCK("tube_coral_block"),
        BRAIN_CORAL_BLOCK("brain_coral_block"), BUBBLE_CORAL_BLOCK("bubble_coral_block"),
        FIRE_CORAL_BLOCK("fire_coral_block"), HORN_CORAL_BLOCK("horn_coral_block"),
        WHITE_WOOL("white_wool"), LIGHT_GRAY_WOOL("light_gray_wool"),
        LIGHT_GRAY_CONCRETE_POWDER("light_gray_concrete_powder"), CHEST("chest"),
        LANTERN("lantern"), SOUL_LANTERN("soul_lantern"), CAMPFIRE("campfire"),
        DARK_OAK_FENCE("dark_oak_fence"), HONEYCOMB_BLOCK("honeycomb_block"),
        OAK_PLANKS("oak_planks"), SPRUCE_PLANKS("spruce_planks"),
        RED_WOOL("red_wool"), ORANGE_WOOL("orange_wool"), YELLOW_WOOL("yellow_wool"),
        LIME_WOOL("lime_wool"), CYAN_WOOL("cyan_wool"), BLUE_WOOL("blue_wool"),
        PURPLE_WOOL("purple_wool"), MAGENTA_WOOL("magenta_wool"), BLACK_WOOL("black_wool"),
        POINTED_DRIPSTONE("pointed_dripstone"),
        POINTED_DRIPSTONE_DOWN("pointed_dripstone", "vertical_direction=down"),
        DRIPSTONE_BLOCK("dripstone_block"), CAVE_VINES("cave_vines", "berries=true"),
        ROOTED_DIRT("rooted_dirt"), SCULK("sculk"),
        ACACIA_LOG("acacia_log"), ACACIA_LEAVES("acacia_leaves", "persistent=true"),
        CHERRY_LOG("cherry_log"), CHERRY_LEAVES("cherry_leaves", "persistent=true"),
        MANGROVE_LOG("mangrove_log"), MANGROVE_LEAVES("mangrove_leaves", "persistent=true"),
        DARK_OAK_LEAVES("dark_oak_leaves", "persistent=true"),
        TALL_GRASS("tall_grass", "half=lower"), TALL_GRASS_TOP("tall_grass", "half=upper"),
        LARGE_FERN("large_fern", "half=lower"), LARGE_FERN_TOP("large_fern", "half=upper"),
        ROSE_BUSH("rose_bush", "half=lower"), ROSE_BUSH_TOP("rose_bush", "half=upper"),
        LILAC("lilac", "half=lower"), LILAC_TOP("lilac", "half=upper"),
        PEONY("peony", "half=lower"), PEONY_TOP("peony", "half=upper"),
        SUNFLOWER("sunflower", "half=lower"), SUNFLOWER_TOP("sunflower", "half=upper"),
        OXEYE_DAISY("oxeye_daisy"), AZURE_BLUET("azure_bluet"),
        WHITE_TULIP("white_tulip"), ORANGE_TULIP("orange_tulip"),
        PINK_TULIP("pink_tulip"), RED_TULIP("red_tulip"),
        LILY_OF_THE_VALLEY("lily_of_the_valley"), PINK_PETALS("pink_petals", "flower_amount=4"),
        SWEET_BERRY_BUSH("sweet_berry_bush", "age=3"), LILY_PAD("lily_pad"), SUGAR_CANE("sugar_cane"), MELON("melon"), KELP_PLANT("kelp_plant"), KELP("kelp", "age=25"),
        TALL_SEAGRASS("tall_seagrass", "half=lower"), TALL_SEAGRASS_TOP("tall_seagrass", "half=upper"),
        TUBE_CORAL("tube_coral"), BRAIN_CORAL("brain_coral"), BUBBLE_CORAL("bubble_coral"),
        FIRE_CORAL("fire_coral"), HORN_CORAL("horn_coral"),
        TUBE_CORAL_FAN("tube_coral_fan"), BRAIN_CORAL_FAN("brain_coral_fan"),
        BUBBLE_CORAL_FAN("bubble_coral_fan"), FIRE_CORAL_FAN("fire_coral_fan"),
        HORN_CORAL_FAN("horn_coral_fan"), TWISTING_VINES_PLANT("twisting_vines_plant"),
        TWISTING_VINES("twisting_vines", "age=25"), WEEPING_VINES_PLANT("weeping_vines_plant"),
        WEEPING_VINES("weeping_vines", "age=25"), WARPED_FUNGUS("warped_fungus"),
        CRIMSON_FUNGUS("crimson_fungus"), FLOWERING_AZALEA("flowering_azalea"),
        SMALL_AMETHYST_BUD("small_amethyst_bud"), MEDIUM_AMETHYST_BUD("medium_amethyst_bud"),
        GLOW_LICHEN("glow_lichen", "down=true"), BAMBOO("bamboo", "age=1,leaves=none"),
        BAMBOO_SMALL("bamboo", "age=1,leaves=small"), BAMBOO_LARGE("bamboo", "age=1,leaves=large"),
        SNOW_2("snow", "layers=2"),
        OAK_LOG_X("oak_log", "axis=x"), OAK_LOG_Z("oak_log", "axis=z"),
        BIRCH_LOG_X("birch_log", "axis=x"), BIRCH_LOG_Z("birch_log", "axis=z"),
        SPRUCE_LOG_X("spruce_log", "axis=x"), SPRUCE_LOG_Z("spruce_log", "axis=z"),
        JUNGLE_LOG_X("jungle_log", "axis=x"), JUNGLE_LOG_Z("jungle_log", "axis=z"),
        ACACIA_LOG_X("acacia_log", "axis=x"), ACACIA_LOG_Z("acacia_log", "axis=z"),
        DARK_OAK_LOG_X("dark_oak_log", "axis=x"), DARK_OAK_LOG_Z("dark_oak_log", "axis=z"),
        MANGROVE_LOG_X("mangrove_log", "axis=x"), MANGROVE_LOG_Z("mangrove_log", "axis=z"),
        CHERRY_LOG_X("cherry_log", "axis=x"), CHERRY_LOG_Z("cherry_log", "axis=z"),
        MANGROVE_ROOTS("mangrove_roots"), MUDDY_MANGROVE_ROOTS("muddy_mangrove_roots"),
        DIORITE("diorite"),
        VINE_NORTH("vine", "north=true"), VINE_SOUTH("vine", "south=true"),
        VINE_EAST("vine", "east=true"), VINE_WEST("vine", "west=true"),
        WHITE_CONCRETE("white_concrete"), LIGHT_GRAY_CONCRETE("light_gray_concrete"),
        GRAY_CONCRETE("gray_concrete"), YELLOW_CONCRETE("yellow_concrete"),
        PURPLE_CONCRETE("purple_concrete"), BLACK_CONCRETE("black_concrete"),
        GLASS("glass"), RED_STAINED_GLASS("red_stained_glass"), IRON_BLOCK("iron_block"),
        IRON_BARS("iron_bars"), GOLD_BLOCK("gold_block"),
        STONE_BRICK_SLAB("stone_brick_slab", "type=bottom"),
        SMOOTH_STONE_SLAB("smooth_stone_slab", "type=bottom"),
        SANDSTONE_SLAB("sandstone_slab", "type=bottom"),
        COBBLESTONE_WALL("cobblestone_wall"), STONE_BRICK_WALL("stone_brick_wall"),
        CHAIN("chain"), TORCH("torch"), STRIPPED_OAK_LOG("stripped_oak_log");
        /**
         * Block id without namespace, for example "oak_log" for both OAK_LOG and OAK_LOG_X.
         */
        public final String id;
        /**
         * Comma-separated block state properties, or the empty string for constants built with the
         * one-argument constructor.
         */
        public final String props;
        /**
         * Palette for faction flags and markers; acampamento indexes it with floorMod of the
         * faction colour, so any integer colour maps to one of these nine wools.
         */
        public static final Mat[] FACTION_WOOL = { RED_WOOL, ORANGE_WOOL, YELLOW_WOOL, LIME_WOOL, CYAN_WOOL, BLUE_WOOL, PURPLE_WOOL, MAGENTA_WOOL, BLACK_WOOL };

        /**
         * Delegates with empty properties, so props is never null.
         */
        Mat(String id) { this(id, ""); }
        Mat(String id, String props) { this.id = id; this.props = props; }

        /**
         * Decides whether a block can support things and count as a wall. It returns false for
         * air, liquids, plants, hanging or thin blocks and a few decorations; every other
         * constant, including new ones, counts as solid unless listed here. Cave decoration, vein
         * support, plant placement and camp levelling all branch on this.
         */
        public boolean solid() {
            return switch (this) {
                case AIR, WATER, LAVA, SNOW, SHORT_GRASS, FERN, POPPY, DANDELION, ALLIUM, CORNFLOWER,
                        BLUE_ORCHID, DEAD_BUSH, AZALEA, MOSS_CARPET, WARPED_ROOTS, CRIMSON_ROOTS,
                        NETHER_SPROUTS, RED_MUSHROOM, BROWN_MUSHROOM, SEAGRASS, SEA_PICKLE,
                        AMETHYST_CLUSTER, AMETHYST_CLUSTER_DOWN, LARGE_AMETHYST_BUD, COBWEB,
                        END_ROD, LANTERN, SOUL_LANTERN, CHEST, CACTUS, CAMPFIRE, DARK_OAK_FENCE,
                        POINTED_DRIPSTONE, POINTED_DRIPSTONE_DOWN, CAVE_VINES, TALL_GRASS,
                        TALL_GRASS_TOP, LARGE_FERN, LARGE_FERN_TOP, ROSE_BUSH, ROSE_BUSH_TOP,
                        LILAC, LILAC_TOP, PEONY, PEONY_TOP, SUNFLOWER, SUNFLOWER_TOP,
                        OXEYE_DAISY, AZURE_BLUET, WHITE_TULIP, ORANGE_TULIP, PINK_TULIP,
                        RED_TULIP, LILY_OF_THE_VALLEY, PINK_PETALS, SWEET_BERRY_BUSH,
                        LILY_PAD, SUGAR_CANE, KELP_PLANT, KELP,
                        TALL_SEAGRASS, TALL_SEAGRASS_TOP, TUBE_CORAL, BRAIN_CORAL, BUBBLE_CORAL,
                        FIRE_CORAL, HORN_CORAL, TUBE_CORAL_FAN, BRAIN_CORAL_FAN, BUBBLE_CORAL_FAN,
                        FIRE_CORAL_FAN, HORN_CORAL_FAN, TWISTING_VINES_PLANT, TWISTING_VINES,
                        WEEPING_VINES_PLANT, WEEPING_VINES, WARPED_FUNGUS, CRIMSON_FUNGUS,
                        FLOWERING_AZALEA, SMALL_AMETHYST_BUD, MEDIUM_AMETHYST_BUD,
                        GLOW_LICHEN, BAMBOO, BAMBOO_SMALL, BAMBOO_LARGE, SNOW_2,
                        VINE_NORTH, VINE_SOUTH, VINE_EAST, VINE_WEST,
                        IRON_BARS, CHAIN, TORCH, COBBLESTONE_WALL,
                        STONE_BRICK_WALL -> false;
                default -> true;
            };
        }

        /**
         * Only the two fluid blocks; waterlogged plants are not liquids here, which isPlant relies
         * on to treat them as replaceable.
         */
        public boolean liquid() { return this == WATER || this == LAVA; }
        /**
         * True for water and for the plants and corals that only exist submerged. margem uses it
         * to see open water next to a shore column even where seagrass or coral already fills that
         * cell.
         */
        public boolean agua() {
            return switch (this) {
                case WATER, SEAGRASS, SEA_PICKLE, KELP_PLANT, KELP, TALL_SEAGRASS, TALL_SEAGRASS_TOP,
                        TUBE_CORAL, BRAIN_CORAL, BUBBLE_CORAL, FIRE_CORAL, HORN_CORAL,
                        TUBE_CORAL_FAN, BRAIN_CORAL_FAN, BUBBLE_CORAL_FAN, FIRE_CORAL_FAN,
                        HORN_CORAL_FAN -> true;
                default -> false;
            };
        }
    }

    /**
     * Cached copy of values(), indexed by ordinal to decode plan bytes without allocating a new
     * array per lookup.
     */
    private static final Mat[] MATS = Mat.values();

    static {
        // Ordinals are written with a byte cast and read back with & 0xFF, which can only
        // represent 0..255. Failing class initialisation here stops a larger enum from silently
        // aliasing materials.
        if (MATS.length > 256) throw new IllegalStateException("CosmosVariedPlan stores materials as unsigned bytes");
    }
    /**
     * Shared across all threads and chunks: one Marcos per (seed, climate, radius, v9 flag).
     * computeIfAbsent keeps each entry from being built more than once at a time per key.
     */
    private static final ConcurrentHashMap<ChaveMarcos, Marcos> MARCOS = new ConcurrentHashMap<>();
    /**
     * Gas-planet band palette, cycled two blocks per band by banda.
     */
    private static final Mat[] BANDAS_GAS = { Mat.WHITE_TERRACOTTA, Mat.ORANGE_TERRACOTTA, Mat.YELLOW_TERRACOTTA, Mat.BROWN_TERRACOTTA, Mat.LIGHT_GRAY_TERRACOTTA, Mat.RED_TERRACOTTA };
    /**
     * Band palette for every other climate; plain TERRACOTTA sits at both ends, so it appears as
     * two consecutive bands whenever the cycle wraps.
     */
    private static final Mat[] BANDAS = { Mat.TERRACOTTA, Mat.ORANGE_TERRACOTTA, Mat.RED_TERRACOTTA, Mat.YELLOW_TERRACOTTA, Mat.BROWN_TERRACOTTA, Mat.WHITE_TERRACOTTA, Mat.TERRACOTTA };

    /** A loot chest placed in the chunk. */
    public record Bau(int localX, int y, int localZ, String lootTable, String facing) {}
    /** An ore pocket or exposed ore node, in chunk-local coordinates. */
    public record Veia(int localX, int y, int localZ, String minerio, String facing, String forma, String rocha, int quantidade) {}
    /**
     * Packed result of one chunk. mats is laid out column by column, index ((localZ * 16 + localX)
     * * depth + y), with 256 columns. depth is recovered from the array length, so the same record
     * serves the 96-high and 176-high layouts. alturas holds -1 for columns outside the build
     * radius.
     */
    public record Plano(byte[] mats, CosmosVariedTerrain.Bioma[] biomas, int[] alturas, List<Bau> baus, List<Veia> veias) {
        /**
         * No bounds check: localX and localZ must be 0..15 and y within 0..depth-1. The & 0xFF
         * undoes the sign extension of the stored byte.
         */
        public Mat at(int localX, int y, int localZ) { return MATS[mats[(localZ * 16 + localX) * depth() + y] & 0xFF]; }
        /**
         * Example: a v9 plan has 256 * 176 = 45056 bytes, so depth() is 45056 / 256 = 176.
         */
        public int depth() { return mats.length / 256; }
    }
    /** Coordenadas de um marco, e se ele e voador. */
    public record Marco(int x, int y, int z, boolean voador) {}
    private CosmosVariedPlan() {}

    /**
     * Overload that fixes the layout version at 7, the oldest path handled here.
     */
    public static Plano chunk(long seed, CosmosPlanetClimate clima, int radius, int buildRadius, int richness, int chunkX, int chunkZ, int centerX, int centerZ) {
        return chunk(seed, clima, radius, buildRadius, richness, chunkX, chunkZ, centerX, centerZ, 7);
    }

    /**
     * Richness is clamped to 0..100 before use. The chunk origin is made relative to the planet
     * centre, so chunkX = 3 with centerX = 40 gives x0 = 48 - 40 = 8. Every later step measures
     * positions from the centre and wraps them by the period.
     */
    public static Plano chunk(long seed, CosmosPlanetClimate clima, int radius, int buildRadius, int richness, int chunkX, int chunkZ, int centerX, int centerZ, int versao) {
        Chunk c = new Chunk(seed, clima, radius, buildRadius, Math.max(0, Math.min(100, richness)), chunkX * 16 - centerX, chunkZ * 16 - centerZ, versao);
        // From version 9 on, terrain, formations, buildings and decoration come from the V9
        // helpers, while caves, structures and surface ore still use this Chunk. Caves are carved
        // before formations so trees stand on the final ground. Surface ore comes after decoration
        // so afloramento can clear plants already placed.
        if (versao >= 9) {
            CosmosPlanV9.terreno(c);
            c.cavernas();
            CosmosPlanV9.formacoes(c);
            c.estruturas();
            CosmosConstrucoesV9.construir(c);
            CosmosPlanV9.decorar(c);
            c.veiasDeSuperficie();
            // Final pass: a vein survives only if its cell is still air and the block it faces
            // away from is still solid. Later passes may have filled or undercut it.
            c.veias.removeIf(v -> !c.apoiada(v));
            return new Plano(c.mats, c.biomas, c.alturas, c.baus, c.veias);
        }
        // Layouts before 9 keep the original pass order: terrain, caves, formations, then
        // structures.
        c.terreno(); c.cavernas(); c.formacoes();
                c.estruturas();
                // Only the decoration call depends on the version: 8 uses decorarV8, 7 and lower
                // use decorar. Surface ore and pruning then run for every pre-9 layout.
                if (versao >= 8) c.decorarV8(); else c.decorar(); c.veiasDeSuperficie();
                c.veias.removeIf(v -> !c.apoiada(v));
                return new Plano(c.mats, c.biomas, c.alturas, c.baus, c.veias);
    }

    /**
     * Defaults to layout 8. Only versao >= 9 changes the cache key and the placement code, so any
     * pre-9 version yields the same lair.
     */
    public static Marco covil(long seed, CosmosPlanetClimate clima, int radius) { return covil(seed, clima, radius, 8); }
    public static Marco ninho(long seed, CosmosPlanetClimate clima, int radius) { return ninho(seed, clima, radius, 8); }

    /**
     * Returns null on planets with no lair, such as gas planets. y is floor + 1, the first air
     * block above the paved chamber floor, and the marker is not flagged as flying.
     */
    public static Marco covil(long seed, CosmosPlanetClimate clima, int radius, int versao) {
        Covil c = marcos(seed, clima, radius, versao).covil;
        return c == null ? null : new Marco(c.x, c.floor + 1, c.z, false);
    }

    /**
     * y is top + 5, four blocks above the platform's corner posts, and the marker is flagged as
     * flying. Returns null when every nest attempt fell too close to the lair.
     */
    public static Marco ninho(long seed, CosmosPlanetClimate clima, int radius, int versao) {
        Ninho n = marcos(seed, clima, radius, versao).ninho;
        return n == null ? null : new Marco(n.x, n.top + 5, n.z, true);
    }

    /** Jefe (Covil) y recompensa (Ninho) de cada planeta; cualquiera de los dos puede faltar. */
    private record Marcos(Covil covil, Ninho ninho) {}
    /**
     * Cache key. The version collapses to a boolean because the placement code only branches on
     * versao >= 9.
     */
    private record ChaveMarcos(long seed, CosmosPlanetClimate clima, int radius, boolean v9) {}

    /**
     * Returns the cached lair and nest for this planet. The lair is computed first and passed to
     * Ninho.of so the nest can keep at least 70 blocks from it.
     */
    private static Marcos marcos(long seed, CosmosPlanetClimate clima, int radius, int versao) {
        // Clearing the whole cache past 512 entries bounds its memory. Entries are pure functions
        // of the key, so a cleared entry is rebuilt identically on next use. The size check and
        // clear are not atomic with other threads, which at worst costs a recomputation.
        if (MARCOS.size() > 512) MARCOS.clear();
        boolean v9 = versao >= 9;
        return MARCOS.computeIfAbsent(new ChaveMarcos(seed, clima, radius, v9), k -> {
            Covil covil = Covil.of(seed, clima, radius, versao);
            return new Marcos(covil, Ninho.of(seed, clima, radius, covil, versao));
        });
    }

    /**
     * Mutable working state for one chunk, created per chunk() call and not shared. Columns
     * outside the build radius keep a null Coluna, and set ignores them, so they stay all air (AIR
     * is ordinal 0, the array's default). Each generation pass reads and writes the same mats
     * array through get, set, put and at.
     */
    static final class Chunk {
        final long seed;
        final CosmosPlanetClimate clima;
        final int radius;
        /**
         * Horizontal size of the planet in blocks; positions differing by a multiple of it name
         * the same column.
         */
        final int period; // tamanho do planeta em blocos (X/Z envolvem)
        final int buildRadius;
        /**
         * Clamped to 0..100 by chunk(). It scales ore chances, ore amounts and the surface-outcrop
         * grid chance.
         */
        final int richness;
        /**
         * Flat material array sized 256 * depth, laid out as described on Plano.
         */
        final byte[] mats;
        final CosmosVariedTerrain.Bioma[] biomas = new CosmosVariedTerrain.Bioma[256];
        /**
         * Terrain surface height per column, or -1 for columns outside the build radius.
         */
        final int[] alturas = new int[256];
        /**
         * Terrain sample per column; null marks a column that must never be written.
         */
        final CosmosVariedTerrain.Coluna[] colunas = new CosmosVariedTerrain.Coluna[256];
        final List<Bau> baus = new ArrayList<>();
        final List<Veia> veias = new ArrayList<>();

        /**
         * x0 and z0 are the planet-relative coordinates of local column 0, before wrapping.
         */
        Chunk(long seed, CosmosPlanetClimate clima, int radius, int buildRadius, int richness, int x0, int z0, int versao) {
            this.seed = seed;
            this.clima = clima;
            this.radius = radius;
            this.period = CosmosPlanetTerrain.period(radius);
            this.buildRadius = buildRadius;
            this.richness = richness;
            this.x0 = x0;
            this.z0 = z0;
            this.versao = versao;
            // Planet flavour picked from the seed; floresDoPlaneta has cases for 1 and 2 and
            // treats any other value as the default set.
            this.variante = CosmosPlanetBiomes.variante(seed);
            // Version 9 plans are 176 blocks tall, older ones 96.
            this.depth = versao >= 9 ? 176 : 96;
            this.mats = new byte[256 * depth];
            // -1 marks columns that terreno leaves unbuilt; Plano.alturas keeps this marker.
            Arrays.fill(alturas, -1);
        }

        /**
         * Unwrapped origin offsets; wx and wz wrap x0 + i and z0 + k whenever a planet coordinate
         * is needed.
         */
        final int x0;
        final int z0;
        /** Versión de layout con la que se generó el planeta. */
        final int versao;
        final int variante;
        final int depth;

        /**
         * Wrapping makes noise, hashes and distances agree for the same column on both sides of
         * the period seam.
         */
        int wx(int i) {
            return (int) CosmosPlanetTerrain.wrap(x0 + i, period);
        }

        int wz(int k) {
            return (int) CosmosPlanetTerrain.wrap(z0 + k, period);
        }


        /**
         * Out-of-range heights read as AIR, so callers can probe above the top or below 0 freely.
         * Horizontal indices are not checked and must stay within 0..15.
         */
        Mat get(int i, int y, int k) {
            return y < 0 || y >= depth ? Mat.AIR : MATS[mats[(k * 16 + i) * depth + y] & 0xff];
        }

        /**
         * Rejects y 0 so the bedrock floor cannot be overwritten, rejects heights at or above
         * depth so tall structures are clipped, and skips unbuilt columns. Any write can therefore
         * be dropped silently.
         */
        void set(int i, int y, int k, Mat m) {
            if (y <= 0 || y >= depth) return;
            if (colunas[k * 16 + i] == null) return;
            mats[(k * 16 + i) * depth + y] = (byte) m.ordinal();
        }

        /**
         * Returns a patchy surface value in [0, 0.999]: large-scale fbm noise scaled by 0.9 and
         * shifted by 0.5, plus a per-block jitter of up to plus or minus 0.08. Example: fbm 0.2
         * gives 0.68, and a jitter roll of 0.75 adds 0.25 * 0.16 = 0.04, giving 0.72. Nearby
         * blocks therefore pick the same surface material more often than with the plain per-block
         * roll.
         */
        double mancha(int i, int y, int k) {
            double n = CosmosTerrainV9.fbm(seed ^ 0x3a7c4L, wx(i), wz(k), period,
                    Math.max(4, period / 8), 2) * 0.9 + 0.5;
            // Centres the per-block roll on 0, giving a range of -0.5..0.5 before scaling.
            double ruido = u(1505L, i, y, k) - 0.5;
            return Math.max(0d, Math.min(0.999d, n + ruido * 0.16d));
        }

        /**
         * Samples terrain at any planet-relative position, not just this chunk's columns.
         * Structures use it to check ground outside the chunk so every chunk they cross reaches
         * the same decision.
         */
        CosmosVariedTerrain.Coluna amostra(int x, int z) {
            return CosmosVariedTerrain.sample(seed, clima, x, z, radius, versao);
        }

        /**
         * Per-block hash. Mixing the salt into the seed gives independent rolls for the same
         * block, and wx * 31 + y folds the height into one coordinate.
         */
        long h(long salt, int i, int y, int k) {
            return CosmosVariedTerrain.hash(seed ^ salt, wx(i) * 31L + y, wz(k));
        }

        /**
         * Turns the per-block hash into a roll that callers compare against fractions such as 0.3
         * or 0.85.
         */
        double u(long salt, int i, int y, int k) {
            return CosmosVariedTerrain.unitOf(h(salt, i, y, k));
        }

        /**
         * Same roll as u, but takes planet coordinates directly, for grid points that may lie
         * outside this chunk.
         */
        double uw(long salt, int wx, int y, int wz) {
            return CosmosVariedTerrain.unitOf(CosmosVariedTerrain.hash(seed ^ salt, wx * 31L + y, wz));
        }

        /**
         * Fills each column inside the build radius: bedrock at y 0, ground materials up to the
         * sampled height, then liquid up to the liquid level on wet columns.
         */
        void terreno() {
            for (int k = 0; k < 16; k++) {
                for (int i = 0; i < 16; i++) {
                    int lx = x0 + i;
                    int lz = z0 + k;
                    // The build radius is a square test on unwrapped coordinates. Skipped columns
                    // keep colunas null, so every later pass leaves them empty.
                    if (Math.abs(lx) > buildRadius || Math.abs(lz) > buildRadius) continue;
                    CosmosVariedTerrain.Coluna c = amostra(lx, lz);
                    int col = k * 16 + i;
                    colunas[col] = c;
                    biomas[col] = c.bioma();
                    alturas[col] = c.altura();
                    set(i, 0, k, Mat.BEDROCK);
                    // set refuses y 0, so the bedrock byte is written straight into the array; the
                    // set call above has no effect.
                    mats[col * depth] = (byte) Mat.BEDROCK.ordinal();
                    // Material is chosen per layer from depth below the surface; heights at or
                    // above depth are cut off.
                    for (int y = 1; y <= c.altura() && y < depth; y++) set(i, y, k, material(c, y, i, k));
                    if (c.molhada()) {
                        // Volcanic planets fill their basins with lava, all others with water.
                        Mat liquido = clima == CosmosPlanetClimate.VOLCANIC ? Mat.LAVA : Mat.WATER;
                        for (int y = c.altura() + 1; y <= c.nivelLiquido() && y < depth; y++) set(i, y, k, liquido);
                        // Frozen lakes get a single ice block at the liquid surface, over water
                        // below.
                        if (c.bioma() == CosmosVariedTerrain.Bioma.LAGO_CONGELADO) set(i, c.nivelLiquido(), k, Mat.ICE);
                    }
                }
            }
        }

        /**
         * Picks the block at height y of a column. Three or more layers below the top goes to
         * rocha; the top layer (depth 0) uses the surface rule; the two layers between use the
         * subsoil rule. r is a roll that spreads alternatives such as podzol or gravel across the
         * surface.
         */
        Mat material(CosmosVariedTerrain.Coluna c, int y, int i, int k) {
            int top = c.altura();
            int depth = top - y;
            CosmosVariedTerrain.Bioma b = c.bioma();
            if (depth >= 3) return rocha(b, y, i, k);
            boolean surface = depth == 0;
            // Version 9 replaces the per-block roll with mancha, so alternative surface blocks
            // form patches instead of scattered single blocks.
            double r = versao >= 9 ? mancha(i, y, k) : u(1505L, i, y, k);
            return switch (b) {
                // Forests turn about 15% of surface blocks into podzol; meadows always use grass.
                case CAMPINA, FLORESTA -> surface ? (b == CosmosVariedTerrain.Bioma.FLORESTA && r < 0.15 ? Mat.PODZOL : Mat.GRASS_BLOCK) : Mat.DIRT;
                case TAIGA -> surface ? (r < 0.45 ? Mat.PODZOL : Mat.GRASS_BLOCK) : Mat.DIRT;
                // Slopes are grass below the threshold, stone up to 0.85 and andesite above.
                // Version 9 raises the grass share from 50% to 68%.
                case ENCOSTA -> surface ? (r < (versao >= 9 ? 0.68 : 0.50) ? Mat.GRASS_BLOCK : (r < 0.85 ? Mat.STONE : Mat.ANDESITE)) : Mat.STONE;
                case PICOS_NEVADOS -> surface ? Mat.SNOW_BLOCK : Mat.STONE;
                case LAGO -> r < 0.5 ? Mat.GRAVEL : Mat.SAND;
                case DUNAS -> depth < 3 ? Mat.SAND : Mat.SANDSTONE;
                // Plateau tops are red sand, while canyon surfaces and all subsoil show the
                // climate bands.
                case PLANALTO, CANION -> surface && b == CosmosVariedTerrain.Bioma.PLANALTO ? Mat.RED_SAND : banda(y);
                // Oasis columns under water get a sand bed; dry ones get grass over dirt.
                case OASIS -> c.molhada() ? Mat.SAND : (surface ? Mat.GRASS_BLOCK : Mat.DIRT);
                case PEDREGAL -> surface ? (r < 0.4 ? Mat.GRAVEL : (r < 0.7 ? Mat.COARSE_DIRT : Mat.SAND)) : Mat.SANDSTONE;
                case TUNDRA, TAIGA_NEVADA -> surface ? (r < 0.3 && b == CosmosVariedTerrain.Bioma.TAIGA_NEVADA ? Mat.PODZOL : Mat.GRASS_BLOCK_SNOWY) : Mat.DIRT;
                case GELEIRA -> r < 0.2 ? Mat.BLUE_ICE : Mat.PACKED_ICE;
                case PICOS_GELADOS, ESPINHOS_DE_GELO -> surface ? Mat.SNOW_BLOCK : Mat.PACKED_ICE;
                case LAGO_CONGELADO -> Mat.GRAVEL;
                case BASALTO -> r < 0.3 ? Mat.SMOOTH_BASALT : Mat.BASALT;
                case CINZAS -> surface ? (r < 0.5 ? Mat.GRAVEL : Mat.TUFF) : Mat.TUFF;
                case OBSIDIANA -> surface ? (r < 0.15 ? Mat.CRYING_OBSIDIAN : (r < 0.7 ? Mat.OBSIDIAN : Mat.BLACKSTONE)) : Mat.BLACKSTONE;
                case CONE -> surface ? (r < 0.2 ? Mat.MAGMA_BLOCK : Mat.BLACKSTONE) : Mat.BASALT;
                case LAGO_DE_LAVA -> r < 0.5 ? Mat.MAGMA_BLOCK : Mat.BLACKSTONE;
                case CRISTAIS -> surface && r < 0.18 ? Mat.AMETHYST_BLOCK : Mat.CALCITE;
                case TUFO -> surface && r < 0.1 ? Mat.CALCITE : Mat.TUFF;
                case GEODO -> surface ? (r < 0.35 ? Mat.AMETHYST_BLOCK : Mat.CALCITE) : Mat.SMOOTH_BASALT;
                case LAGO_ESPELHADO -> r < 0.5 ? Mat.SMOOTH_QUARTZ : Mat.CALCITE;
                case MAR_PROFUNDO -> r < 0.3 ? Mat.CLAY : Mat.GRAVEL;
                case RECIFE, PRAIA -> depth < 3 ? Mat.SAND : Mat.SANDSTONE;
                case ILHA, FALESIA -> surface ? Mat.GRASS_BLOCK : (b == CosmosVariedTerrain.Bioma.FALESIA ? Mat.STONE : Mat.DIRT);
                case SELVA_DISTORCIDA -> surface ? Mat.WARPED_NYLIUM : Mat.NETHERRACK;
                case FLORESTA_CARMESIM -> surface ? Mat.CRIMSON_NYLIUM : Mat.NETHERRACK;
                case CAMPO_FUNGICO -> surface ? Mat.MYCELIUM : Mat.DIRT;
                case JARDIM_DE_MUSGO -> surface ? Mat.MOSS_BLOCK : Mat.DIRT;
                case PANTANO ->
                    surface ? Mat.MUD : Mat.PACKED_MUD;
                case DESERTO_VERMELHO -> depth < 2 ? Mat.RED_SAND : Mat.RED_SANDSTONE;
                case CRATERAS -> surface ? (r < 0.5 ? Mat.GRAVEL : Mat.RED_SAND) : Mat.RED_SANDSTONE;
                case PLANALTO_VERMELHO -> surface ? Mat.RED_SAND : banda(y);
                case REGOLITO -> surface ? Mat.LIGHT_GRAY_CONCRETE_POWDER : Mat.ANDESITE;
                case MARE -> Mat.SMOOTH_BASALT;
                case CRATERA_LUNAR -> surface ? (r < 0.5 ? Mat.GRAVEL : Mat.LIGHT_GRAY_CONCRETE_POWDER) : Mat.TUFF;
                case MAR_DE_NUVENS -> r < 0.25 ? Mat.LIGHT_GRAY_WOOL : Mat.WHITE_WOOL;
                case PILAR -> banda(y);
                case BOSQUE_DE_BETULAS, BOSQUE_OUTONAL, CAMPOS_DE_LAVANDA, PRADARIA_FLORIDA,
                     BOSQUE_DE_CEREJEIRAS, CAMPOS_DE_NAMEK -> surface
                        ? (b == CosmosVariedTerrain.Bioma.BOSQUE_OUTONAL && r < 0.12 ? Mat.PODZOL : Mat.GRASS_BLOCK)
                        : Mat.DIRT;
                case SEQUOIAL, TAIGA_GIGANTE -> surface
                        ? (r < 0.5 ? Mat.PODZOL : (r < 0.72 ? Mat.COARSE_DIRT : Mat.GRASS_BLOCK)) : Mat.DIRT;
                case FLORESTA_ANTIGA -> surface
                        ? (r < 0.3 ? Mat.PODZOL : (r < 0.42 ? Mat.MOSS_BLOCK : Mat.GRASS_BLOCK)) : Mat.DIRT;
                // Savanna uses a 2D noise field instead of r, so coarse dirt forms patches about
                // period / 10 wide wherever the field exceeds 0.25.
                case SAVANA -> surface
                        ? (campo(23162L, i, k, 10) > 0.25 ? Mat.COARSE_DIRT : Mat.GRASS_BLOCK) : Mat.DIRT;
                case SALGUEIRAL -> surface
                        ? (r < 0.3 ? Mat.MUD : (r < 0.42 ? Mat.MOSS_BLOCK : Mat.GRASS_BLOCK)) : (r < 0.5 ? Mat.MUD : Mat.DIRT);
                case MANGUEZAL -> surface
                        ? (r < 0.75 ? Mat.MUD : Mat.GRASS_BLOCK) : Mat.MUD;
                // High plateaus show bare stone or andesite where the noise field exceeds 0.35,
                // and grass elsewhere.
                case PLANALTO_ALTO -> surface
                        ? (campo(39450L, i, k, 8) > 0.35
                                ? (r < 0.5 ? Mat.STONE : Mat.ANDESITE) : Mat.GRASS_BLOCK) : Mat.DIRT;
                case PICOS_FRAGMENTADOS -> surface
                        ? (r < 0.6 ? Mat.STONE : (r < 0.85 ? Mat.ANDESITE : Mat.GRAVEL)) : Mat.STONE;
                case CANION_ESTRATIFICADO -> surface && r < 0.3 ? Mat.RED_SAND : banda(y);
                // Hot springs grade from calcite through white, yellow and orange terracotta to
                // gravel as r rises. The first subsoil layer is calcite, the second stone.
                case FONTES_TERMAIS -> surface
                        ? (r < 0.4 ? Mat.CALCITE : (r < 0.55 ? Mat.WHITE_TERRACOTTA
                        : (r < 0.7 ? Mat.YELLOW_TERRACOTTA : (r < 0.8 ? Mat.ORANGE_TERRACOTTA : Mat.GRAVEL)))) :
                            (depth < 2 ? Mat.CALCITE : Mat.STONE);
                case ERMO -> surface
                        ? (r < 0.45 ? Mat.COARSE_DIRT : (r < 0.7 ? Mat.GRAVEL : Mat.DIRT)) : Mat.STONE;
                case RIO -> r < 0.45 ? Mat.SAND : (r < 0.85 ? Mat.GRAVEL : Mat.CLAY);
                case RIO_CONGELADO -> r < 0.7 ? Mat.GRAVEL : Mat.SAND;
                case COSTA_ROCHOSA -> surface
                        ? (r < 0.45 ? Mat.STONE : (r < 0.75 ? Mat.GRAVEL : Mat.ANDESITE)) : Mat.STONE;
            };
        }

        /**
         * Picks bulk rock per climate. The deep boundary sits between y 14 and 16 and is rolled
         * with y fixed at 0, so each column keeps one boundary. Example: a roll of 0.7 gives 14 +
         * 2 = 16, so deepslate fills y 1..15.
         */
        Mat rocha(CosmosVariedTerrain.Bioma b, int y, int i, int k) {
            boolean deep = y < 14 + (int) (u(3566L, i, 0, k) * 3);
            // The switch covers every climate without a default, so adding a climate breaks
            // compilation until a rock is assigned.
            return switch (clima) {
                case TEMPERATE, FROZEN, OCEANIC -> deep ? Mat.DEEPSLATE : Mat.STONE;
                case ARID ->
                        b == CosmosVariedTerrain.Bioma.PLANALTO || b == CosmosVariedTerrain.Bioma.CANION
                                ? banda(y) : (deep ? Mat.DEEPSLATE : Mat.STONE);
                case BARREN -> b == CosmosVariedTerrain.Bioma.PLANALTO_VERMELHO ? banda(y) : Mat.GRANITE;
                case LUNAR -> deep ? Mat.DEEPSLATE : Mat.TUFF;
                case VOLCANIC -> deep ? Mat.BASALT : Mat.BLACKSTONE;
                case CRYSTALLINE -> deep ? Mat.DEEPSLATE : Mat.TUFF;
                case ALIEN -> deep ? Mat.END_STONE : Mat.TUFF;
                case GAS -> b == CosmosVariedTerrain.Bioma.PILAR ? banda(y) : Mat.WHITE_WOOL;
            };
        }

        // Offset into the band palette, picked once per seed on first use.
        private int bandOffset = -1;

        /**
         * Returns a horizontal stripe material that changes every two blocks of height. Example:
         * BANDAS has length 7, so with offset 3 and y = 10 the index is floorMod(5 + 3, 7) = 1,
         * giving ORANGE_TERRACOTTA. Pinnacles and the nest call it with absolute y, so their
         * stripes line up with the terrain.
         */
        Mat banda(int y) {
            Mat[] bands = clima == CosmosPlanetClimate.GAS ? BANDAS_GAS : BANDAS;
            // Computed on first use and kept for this Chunk. The seed is fixed, so the value is
            // the same for every chunk of the planet.
            if (bandOffset < 0) {
                bandOffset = (int) (CosmosPlanetClimate.unit(seed, 47629L) * bands.length);
            }
            // floorMod keeps the index within the palette even if the sum is negative.
            int idx = Math.floorMod(y / 2 + bandOffset, bands.length);
            return bands[idx];
        }

        /** Temas das cavernas. */
        enum TemaCaverna { ESTALACTITES, EXUBERANTE, GELO, CRISTAL, FUNGOS, MAGMA, FOSSEIS, NUA }

        /**
         * Per-planet cave settings: tunel is the threshold for the squared tunnel noise, salao the
         * threshold for chamber noise, fendas enables surface fissures, geodos is the geode grid
         * chance, and the two themes decorate floors and ceilings.
         */
        record Cavernas(double tunel, double salao, boolean fendas,
                        double geodos, TemaCaverna tema, TemaCaverna tema2) {}

        /**
         * Draws every cave setting from three seed rolls, so all chunks of a planet agree.
         * Example: a temperate planet with r1 = 0.5 gets theme index 1 (EXUBERANTE) and a tunnel
         * threshold of 0.0028 + 0.00175 = 0.00455. r1 feeds both values, so theme and tunnel
         * density are correlated.
         */
        Cavernas estiloDeCavernas() {
            double r1 = CosmosPlanetClimate.unit(seed, 51824L);
            double r2 = CosmosPlanetClimate.unit(seed, 51825L);
            double r3 = CosmosPlanetClimate.unit(seed, 51826L);
            TemaCaverna[] temas = switch (clima) {
                case TEMPERATE -> new TemaCaverna[]{TemaCaverna.ESTALACTITES, TemaCaverna.EXUBERANTE, TemaCaverna.FOSSEIS};
                case FROZEN -> new TemaCaverna[]{TemaCaverna.GELO, TemaCaverna.ESTALACTITES};
                case OCEANIC -> new TemaCaverna[]{TemaCaverna.EXUBERANTE, TemaCaverna.ESTALACTITES};
                case ARID, BARREN -> new TemaCaverna[]{TemaCaverna.ESTALACTITES, TemaCaverna.FOSSEIS, TemaCaverna.NUA};
                case LUNAR -> new TemaCaverna[]{TemaCaverna.NUA, TemaCaverna.CRISTAL};
                case VOLCANIC -> new TemaCaverna[]{TemaCaverna.MAGMA, TemaCaverna.FOSSEIS};
                case CRYSTALLINE -> new TemaCaverna[]{TemaCaverna.CRISTAL, TemaCaverna.ESTALACTITES};
                case ALIEN -> new TemaCaverna[]{TemaCaverna.FUNGOS, TemaCaverna.EXUBERANTE};
                case GAS -> new TemaCaverna[]{TemaCaverna.NUA};
            };
            // The two themes can coincide, in which case the whole planet uses one theme.
            TemaCaverna primario = temas[(int) (r1 * temas.length)];
            TemaCaverna secundario = temas[(int) (r2 * temas.length)];
            // Crystalline planets always get geodes at 0.6, lunar at 0.3; any other climate gets
            // 0.2 only when r3 < 0.35 and none otherwise.
            double chanceGeodo = clima == CosmosPlanetClimate.CRYSTALLINE ? 0.6
                    : (clima == CosmosPlanetClimate.LUNAR ? 0.3 : (r3 < 0.35 ? 0.2 : 0));
            // Chamber threshold ranges 0.56..0.70, so higher r2 gives fewer chambers. Fissures
            // need r3 > 0.45 and are never used on oceanic planets.
            return new Cavernas(0.0028 + r1 * 0.0035, 0.56 + r2 * 0.14,
                    r3 > 0.45 && clima != CosmosPlanetClimate.OCEANIC,
                    chanceGeodo, primario, secundario);
        }

        /**
         * Callback run by grade for each feature point that can reach this chunk; base is the
         * terrain sample at the point and roll is the point's first roll.
         */
        interface Construtor { void build(CosmosVariedTerrain.Ponto p, CosmosVariedTerrain.Coluna base, double roll); }


        /** Escava tuneis, saloes, fendas e geodos e enfeita as cavernas. */
        void cavernas() {
            // Gas planets have no solid interior to carve, so the whole pass is skipped.
            if (clima == CosmosPlanetClimate.GAS)
                return;
            Cavernas estilo = estiloDeCavernas();
            // Evaluated once for the chunk centre; it suppresses surface fissures for every column
            // of chunks near the lair, nest or camps.
            boolean pertoDeMarco = pertoDeMarco();

            // 1. entranhas do plano: tuneis (fatias de noise 3D) + saloes + fendas
            for (int k = 0; k < 16; k++)
                for (int i = 0; i < 16; i++) {
                    CosmosVariedTerrain.Coluna col = colunas[k * 16 + i];
                    // Columns within 40 blocks of the planet origin are never carved, keeping the
                    // central area solid.
                    if (col == null || Math.hypot(wx(i), wz(k)) < 40.0)
                        continue;
                    // Wet columns, and dry ones within two columns of a wet one in this chunk,
                    // keep caves 12 blocks below the surface instead of 6, so lakes and seas do
                    // not drain into caves.
                    boolean molhado = col.molhada() || nearLiquid(i, k);
                    int top = col.altura();
                    int max = molhado ? top - 12 : top - 6;
                    // Version 9 also caps cave carving at y 64, whatever the surface height.
                    if (versao >= 9)
                        max = Math.min(max, 64);
                    // Starting at y 5 leaves four solid layers above bedrock.
                    for (int y = 5; y <= max; y++) {
                        double a = CosmosVariedTerrain.noise3(seed ^ 0xCA1L, wx(i), y, wz(k), period, 22, 9.0);
                        double b = CosmosVariedTerrain.noise3(seed ^ 0xCA2L, wx(i), y, wz(k), period, 22, 9.0);
                        // Tunnels follow the line where two independent 3D noises both pass near
                        // zero. Example: a threshold of 0.004 requires roughly |a| and |b| below
                        // 0.063 together, which carves thin winding tubes.
                        boolean tunnel = a * a + b * b < estilo.tunel();
                        // Chambers only start 15 or more blocks below the surface, and only where
                        // no tunnel was found.
                        boolean cavern = !tunnel && y < top - 14
                                && CosmosVariedTerrain.noise3(seed ^ 0xCA3L, wx(i), y, wz(k), period, 10,
                                14.0) > estilo.salao();
                        // Volcanic planets flood carved space at y 9 and below with lava;
                        // elsewhere it becomes air.
                        if (tunnel || cavern)
                            // fundo das cavernas de planeta vulcanico: lava
                            set(i, y, k, clima == CosmosPlanetClimate.VOLCANIC && y <= 9 ? Mat.LAVA
                                    : Mat.AIR);
                    }
                    // fendas abertas na superficie
                    if (estilo.fendas() && !molhado && !pertoDeMarco) {
                        // A fissure runs where a 2D noise passes within 0.022 of zero. The line
                        // moves with the noise, so neighbouring chunks continue the same crack.
                        double kf = Math.abs(CosmosVariedTerrain.noise(seed ^ 0xF3DAL, wx(i), wz(k), period, 9));
                        double w = 0.022;
                        if (kf < w) {
                            // Depth falls linearly from the crack centre to its edge. Example: kf
                            // = 0.011 is half the width, and with a seed roll of 0.4 the full
                            // depth is 20 + 6 = 26, so this column is cut 13 blocks deep.
                            int depth = (int) ((1.0 - kf / w)
                                    * (20.0 + CosmosPlanetClimate.unit(seed, 62_427L) * 15.0));
                            // Cuts from the crack bottom (never below y 5) up to two blocks above
                            // the surface. Volcanic cracks keep lava in their lowest two layers.
                            for (int y = Math.max(5, top - depth); y <= top + 2; y++)
                                set(i, y, k, clima == CosmosPlanetClimate.VOLCANIC && y <= top - depth + 1
                                        ? Mat.LAVA
                                        : Mat.AIR);
                        }
                    }
                }
            // 2. bolsoes de cristal (geodos), em grade
            if (estilo.geodos() > 0.0)
                grade(28_173L, 48, estilo.geodos(), 8, this::geodo);

            // 3. veios nas paredes + enfeite do chao/teto (com os temas)
            for (int k = 0; k < 16; k++)
                for (int i = 0; i < 16; i++) {
                    // Third stage: every air block at least 6 above the floor and below altura - 5
                    // is checked for a floor, ceiling or wall and gets an ore vein or a theme
                    // decoration.
                    CosmosVariedTerrain.Coluna col = colunas[k * 16 + i];
                    if (col == null)
                        continue;
                    for (int y = 6; y < col.altura() - 5; y++) {
                        if (get(i, y, k) != Mat.AIR)
                            continue;
                        Mat below = get(i, y - 1, k);
                        Mat above = get(i, y + 1, k);
                        // A single roll decides both ore and decoration. Ores take the lowest
                        // values, so decoration thresholds effectively start above veiaChance.
                        double r = u(57_024L, i, y, k);
                        // The theme roll uses y / 8, so each column switches theme in 8-block
                        // slabs, mixing the two themes through the cave.
                        TemaCaverna tema = u(57_025L, i, y / 8, k) < 0.5 ? estilo.tema()
                                : estilo.tema2();
                        // Priority is floor, then ceiling, then wall. A block with both a floor
                        // and a ceiling only ever gets floor treatment.
                        if (below.solid()) {
                            if (r < veiaChance(1.4))
                                veia(i, y, k, "up", below);
                            else
                                chao(i, y, k, tema, r);
                        } else if (above.solid()) {
                            if (r < veiaChance(0.9))
                                veia(i, y, k, "down", above);
                            else
                                teto(i, y, k, tema, r);
                        } else if (r < veiaChance(0.7)) {
                            // Each entry is {dx, dz, index of facing}. The facing points away from
                            // the wall, so a wall at k - 1 gives "south", which is what apoiada
                            // later checks.
                            int[][] sides = { { 0, -1, 0 }, { 0, 1, 1 }, { -1, 0, 2 }, { 1, 0, 3 } };
                            String[] facing = { "south", "north", "east", "west" };
                            for (int[] s : sides) {
                                int ni = i + s[0];
                                int nk = k + s[1];
                                // Neighbours outside the chunk are not inspected, so a cave block
                                // on the chunk edge can only attach to walls inside it.
                                if (ni >= 0 && ni <= 15 && nk >= 0 && nk <= 15) {
                                    Mat wall = get(ni, y, nk);
                                    if (wall.solid()) {
                                        veia(i, y, k, facing[s[2]], wall);
                                        // Only the first solid wall found in the listed order
                                        // hosts the vein.
                                        break;
                                    }
                                }
                            }
                        }
                    }
                }
        }

        /** Enfeite do piso do tema. */
        void chao(int i, int y, int k, TemaCaverna tema, double r) {
            // y is the air block, y - 1 the floor block that may be replaced. Example: with
            // richness 100 the floor ore chance is (0.0016 + 0.006) * 1.4 = 0.01064, so
            // stalagmites come from rolls 0.01064..0.06.
            switch (tema) {
                case ESTALACTITES -> {
                    if (r < 0.06)
                        set(i, y, k, Mat.POINTED_DRIPSTONE); // estalagmite (nasce do chao)
                    else if (r < 0.2)
                        set(i, y - 1, k, Mat.DRIPSTONE_BLOCK);
                }
                // The lush theme always turns the floor into moss (70%) or rooted dirt, then adds
                // carpet or azalea on top for low rolls.
                case EXUBERANTE -> {
                    set(i, y - 1, k, r < 0.7 ? Mat.MOSS_BLOCK : Mat.ROOTED_DIRT);
                    if (r < 0.2)
                        set(i, y, k, Mat.MOSS_CARPET);
                    else if (r < 0.23)
                        set(i, y, k, Mat.AZALEA);
                }
                // The ice theme always replaces the floor, mostly with packed ice, and tops the
                // highest 10% of rolls with a snow layer.
                case GELO -> {
                    set(i, y - 1, k, r < 0.4 ? Mat.PACKED_ICE : r < 0.5 ? Mat.BLUE_ICE : Mat.SNOW_BLOCK);
                    if (r > 0.9)
                        set(i, y, k, Mat.SNOW);
                }
                case CRISTAL -> {
                    if (r < 0.05)
                        set(i, y, k, Mat.AMETHYST_CLUSTER);
                    else if (r < 0.12)
                        set(i, y - 1, k, Mat.AMETHYST_BLOCK);
                    else if (r < 0.2)
                        set(i, y - 1, k, Mat.CALCITE);
                }
                case FUNGOS -> {
                    set(i, y - 1, k, r < 0.5 ? Mat.MYCELIUM : Mat.SCULK);
                    if (r < 0.06)
                        set(i, y, k, Mat.RED_MUSHROOM);
                    else if (r < 0.12)
                        set(i, y, k, Mat.BROWN_MUSHROOM);
                }
                case MAGMA -> {
                    if (r < 0.12)
                        set(i, y - 1, k, Mat.MAGMA_BLOCK);
                    else if (r < 0.2)
                        set(i, y - 1, k, Mat.BASALT);
                }
                case FOSSEIS -> {
                    if (r < 0.03)
                        set(i, y - 1, k, Mat.BONE_BLOCK);
                    else if (r < 0.06)
                        set(i, y - 1, k, Mat.COARSE_DIRT);
                }
                case NUA -> {
                    if (r < 0.04)
                        set(i, y - 1, k, Mat.GRAVEL);
                }
            }
        }

        /** Enfeite do teto da caverna do tema. */
        void teto(int i, int y, int k, TemaCaverna tema, double r) {
            // y is the air block, y + 1 the ceiling block that may be replaced. Hanging blocks
            // such as dripstone tips, vines and clusters go in y itself.
            switch (tema) {
                case ESTALACTITES -> {
                    if (r < 0.08)
                        set(i, y, k, Mat.POINTED_DRIPSTONE_DOWN); // estalactite (pendura)
                    else if (r < 0.14)
                        set(i, y + 1, k, Mat.DRIPSTONE_BLOCK);
                }
                case EXUBERANTE -> {
                    if (r < 0.10)
                        set(i, y, k, Mat.CAVE_VINES);
                    else if (r < 0.25)
                        set(i, y + 1, k, Mat.MOSS_BLOCK);
                }
                case GELO -> {
                    if (r < 0.25)
                        set(i, y + 1, k, Mat.PACKED_ICE);
                    else if (r < 0.3)
                        set(i, y + 1, k, Mat.BLUE_ICE);
                }
                case CRISTAL -> {
                    if (r < 0.04)
                        set(i, y, k, Mat.AMETHYST_CLUSTER_DOWN);
                    else if (r < 0.08)
                        set(i, y + 1, k, Mat.AMETHYST_BLOCK);
                }
                case FUNGOS -> {
                    if (r < 0.012)
                        set(i, y + 1, k, Mat.SHROOMLIGHT);
                    else if (r < 0.08)
                        set(i, y + 1, k, Mat.SCULK);
                }
                case MAGMA -> {
                    if (r < 0.03)
                        set(i, y + 1, k, Mat.MAGMA_BLOCK);
                }
                case FOSSEIS -> {
                    if (r < 0.004)
                        set(i, y + 1, k, Mat.GLOWSTONE);
                }
                // The bare theme and any other unlisted theme leave ceilings untouched.
                default -> {
                }
            }
        }

        /** Bolsao de cristal na rocha: cascas de basalto, calcita e ametista + cristais no chao. */
        void geodo(CosmosVariedTerrain.Ponto p, CosmosVariedTerrain.Coluna base, double roll) {
            // Geodes are kept out of the central 50 blocks and away from wet columns.
            if (Math.hypot(p.x(), p.z()) < 50.0 || base.molhada())
                return;
            // Radius 4..7 from the roll.
            int r = 4 + (int) (roll * 4.0);
            // Centre height is rolled between 10 + r and about the surface minus 22 - r. Example:
            // r = 5, altura 60, roll2 = 0.5 gives 10 + 5 + (int)(0.5 * 28) = 29, and 29 + 5 = 34
            // stays under 54.
            int cy = 10 + r + (int) (p.roll2() * Math.max(1, base.altura() - 2 * r - 22));
            // The whole sphere must stay at least 6 below the surface at the grid point; otherwise
            // nothing is built.
            if (cy + r > base.altura() - 6)
                return;
            for (int dy = -r; dy <= r; dy++)
                for (int dz = -r; dz <= r; dz++)
                    for (int dx = -r; dx <= r; dx++) {
                        // Shells by distance from the centre: the outermost layer is smooth
                        // basalt, then calcite, then amethyst, and the core is air. Writing with
                        // onlyIntoAir false cuts through rock and caves alike.
                        double d = Math.sqrt(dx * dx + dy * dy + dz * dz);
                        if (d > r)
                            continue;
                        Mat m = d > r - 1 ? Mat.SMOOTH_BASALT
                                : d > r - 2 ? Mat.CALCITE
                                : d > r - 3 ? Mat.AMETHYST_BLOCK : Mat.AIR;
                        put(p, dx, cy + dy, dz, m, false);
                    }
            // Clusters go on the lowest air block of the core, in roughly one of five columns
            // chosen by hash. Example: r = 6 and dx = dz = 0 give floor = cy - 3, the last air
            // block above the amethyst shell at cy - 4.
            for (int dz = -r + 3; dz <= r - 3; dz++)
                for (int dx = -r + 3; dx <= r - 3; dx++) {
                    long h = CosmosVariedTerrain.hash(seed ^ 0x6E0EL, p.x() + dx, p.z() + dz);
                    if (Math.floorMod(h, 5L) == 0) {
                        int floor = cy
                                - (int) Math.floor(Math.sqrt(Math.max(0, (r - 3) * (r - 3) - dx * dx - dz * dz)));
                        put(p, dx, floor, dz, Mat.AMETHYST_CLUSTER, true);
                    }
                }
        }

        /** O centro deste chunk fica perto do covil, do ninho ou de um acampamento? */
        boolean pertoDeMarco() {
            // Only the chunk centre column is tested, so the whole chunk shares one answer.
            int cx = wx(8);
            int cz = wz(8);
            Marco lair = covil(seed, clima, radius, versao);
            Marco nest = ninho(seed, clima, radius, versao);
            // Lair and nest keep a 70-block clear radius, camps 40.
            for (Marco m : new Marco[] { lair, nest })
                if (m != null && dist(cx, cz, m.x(), m.z()) < 70)
                    return true;
            for (var f : CosmosPlanetFactions.of(seed, clima, radius))
                for (var a : f.acampamentos())
                    if (dist(cx, cz, a.x(), a.z()) < 40)
                        return true;
            return false;
        }

        /** Alguma coluna molhada a ate 2 colunas de distancia? */
        boolean nearLiquid(int i, int k) {
            // Only columns inside this chunk are inspected; positions beyond its edge count as
            // dry.
            for (int dk = -2; dk <= 2; dk++)
                for (int di = -2; di <= 2; di++) {
                    int ni = i + di;
                    int nk = k + dk;
                    CosmosVariedTerrain.Coluna c = ni >= 0 && ni <= 15 && nk >= 0 && nk <= 15 ? colunas[nk * 16 + ni]
                            : null;
                    if (c != null && c.molhada())
                        return true;
                }
            return false;
        }

        /**
         * Vegetacao da superficie por bioma, e plantas aquaticas nas colunas
         * molhadas.
         */
        void decorar() {
            // Decoration for layouts before 8: one roll per column picks a plant, or a marine
            // plant for wet columns.
            for (int k = 0; k < 16; k++)
                for (int i = 0; i < 16; i++) {
                    CosmosVariedTerrain.Coluna col = colunas[k * 16 + i];
                    if (col == null)
                        continue;
                    int top = col.altura();
                    // Needs at least one free layer above the top inside the column height.
                    if (top + 1 >= depth)
                        continue;
                    Mat ground = get(i, top, k);
                    Mat above = get(i, top + 1, k);
                    double r = u(61_706L, i, top, k);
                    // na agua: plantas marinhas no fundo
                    if (col.molhada()) {
                        // Underwater plants grow only in four biomes and only where water directly
                        // covers the floor.
                        if (above == Mat.WATER
                                && (col.bioma() == CosmosVariedTerrain.Bioma.RECIFE
                                        || col.bioma() == CosmosVariedTerrain.Bioma.MAR_PROFUNDO
                                        || col.bioma() == CosmosVariedTerrain.Bioma.OASIS
                                        || col.bioma() == CosmosVariedTerrain.Bioma.PANTANO)) {
                            // Reefs get seagrass below 0.30 and sea pickles for 0.30..0.32; the
                            // other three biomes get seagrass below 0.12.
                            if (r < (col.bioma() == CosmosVariedTerrain.Bioma.RECIFE ? 0.30 : 0.12))
                                set(i, top + 1, k, Mat.SEAGRASS);
                            else if (r < 0.32 && col.bioma() == CosmosVariedTerrain.Bioma.RECIFE)
                                set(i, top + 1, k, Mat.SEA_PICKLE);
                        }
                        continue;
                    }
                    // Land plants need air directly above solid ground; a filled or non-solid top
                    // skips the column.
                    if (above != Mat.AIR || !ground.solid())
                        continue;
                    Mat plant = switch (col.bioma()) {
                        case CAMPINA -> r < 0.30 ? Mat.SHORT_GRASS
                                : r < 0.34 ? flor(r) : null;
                        case FLORESTA -> r < 0.20 ? Mat.SHORT_GRASS : r < 0.28 ? Mat.FERN : null;
                        case TAIGA -> r < 0.15 ? Mat.FERN : r < 0.25 ? Mat.SHORT_GRASS : null;
                        case ENCOSTA, ILHA -> ground == Mat.GRASS_BLOCK
                                ? (r < 0.20 ? Mat.SHORT_GRASS : r < 0.23 ? flor(r) : null)
                                : null;
                        case PICOS_NEVADOS, TUNDRA, TAIGA_NEVADA, PICOS_GELADOS, ESPINHOS_DE_GELO ->
                            ground == Mat.PACKED_ICE ? null : Mat.SNOW;
                        case DUNAS, PEDREGAL, DESERTO_VERMELHO -> r < 0.015 ? Mat.DEAD_BUSH : null;
                        case OASIS -> ground == Mat.GRASS_BLOCK && r < 0.4
                                ? (r < 0.1 ? Mat.FERN : Mat.SHORT_GRASS)
                                : null;
                        case CRISTAIS -> r < 0.04 ? Mat.AMETHYST_CLUSTER
                                : r < 0.08 ? Mat.LARGE_AMETHYST_BUD : null;
                        case GEODO -> r < 0.06 ? Mat.AMETHYST_CLUSTER : null;
                        case SELVA_DISTORCIDA -> r < 0.20 ? Mat.WARPED_ROOTS
                                : r < 0.35 ? Mat.NETHER_SPROUTS : null;
                        case FLORESTA_CARMESIM -> r < 0.25 ? Mat.CRIMSON_ROOTS : null;
                        case CAMPO_FUNGICO -> r < 0.03 ? Mat.RED_MUSHROOM
                                : r < 0.06 ? Mat.BROWN_MUSHROOM : null;
                        case JARDIM_DE_MUSGO -> r < 0.30 ? Mat.MOSS_CARPET
                                : r < 0.32 ? Mat.AZALEA : null;
                        default -> null;
                    };
                    // Snow laid on grass also turns the grass into its snowy variant.
                    if (plant == Mat.SNOW && ground == Mat.GRASS_BLOCK)
                        set(i, top, k, Mat.GRASS_BLOCK_SNOWY);
                    if (plant != null)
                        set(i, top + 1, k, plant);
                    // cacto nas dunas, numa grade de 5 em 5
                    if (col.bioma() == CosmosVariedTerrain.Bioma.DUNAS && ground == Mat.SAND
                            && Math.floorMod(wx(i), 5) == 2 && Math.floorMod(wz(k), 5) == 2
                            && r > 0.985) {
                        // Cacti are limited to dune sand in columns where both world coordinates
                        // are 2 mod 5, so no two cacti touch. Height 1..3.
                        int h = 1 + (int) (u(0xCAC7L, i, top, k) * 3);
                        for (int y = 1; y <= h; y++)
                            set(i, top + y, k, Mat.CACTUS);
                    }
                }
        }

        /**
         * Uses the digits of r to choose among five flowers. Example: r = 0.312 gives 312 % 5 = 2,
         * so CORNFLOWER.
         */
        Mat flor(double r) {
            Mat[] f = { Mat.POPPY, Mat.DANDELION, Mat.CORNFLOWER, Mat.ALLIUM, Mat.BLUE_ORCHID };
            return f[(int) (r * 1000) % f.length];
        }

        /** Ruido 2D da coluna, numa escala de period / size. */
        double campo(long salt, int i, int k, int size) {
            // Scale is period / size, never less than 2, so features keep the same relative size
            // on any planet.
            return CosmosVariedTerrain.noise(seed ^ salt, wx(i), wz(k), period, Math.max(2, period / size));
        }

        /** { roll2, distancia relativa } do canteiro mais proximo, ou null se a coluna fica fora dele. */
        double[] canteiro(long salt, int i, int k, int grid, double chance, double minR, double spanR) {
            // Finds the nearest flower-bed centre on a jittered grid. The bed radius is minR plus
            // roll * spanR plus up to about 1.2 of noise, which gives beds wavy edges. The second
            // returned value is distance divided by radius, 0 at the centre and nearly 1 at the
            // edge.
            CosmosVariedTerrain.Ponto p = CosmosVariedTerrain.nearest(seed, salt, grid, chance,
                    wx(i), wz(k), period);
            if (p == null)
                return null;
            // Example: minR 3, spanR 4, roll 0.5 and noise 0 give a radius of 5; a column 2 blocks
            // from the centre returns relative distance 0.4.
            double r = minR + p.roll() * spanR
                    + campo(salt ^ 0x51L, i, k, 6) * 1.2;
            return p.dist() < r ? new double[] { p.roll2(), p.dist() / Math.max(1.0, r) } : null;
        }

        /**
         * Soil blocks that ordinary plants may root in; cabe falls back to this list for unlisted
         * plants.
         */
        boolean solo(Mat m) {
            return m == Mat.GRASS_BLOCK || m == Mat.GRASS_BLOCK_SNOWY || m == Mat.DIRT
                    || m == Mat.COARSE_DIRT || m == Mat.PODZOL || m == Mat.MOSS_BLOCK
                    || m == Mat.ROOTED_DIRT || m == Mat.MUD || m == Mat.MYCELIUM;
        }

        /** Flores deste planeta, conforme a variante. */
        Mat[] floresDoPlaneta() {
            // Flower sets per planet variant. Each set includes one tall flower, which plantar
            // handles by also placing its upper half.
            Mat[] mats = switch (variante) {
                case 1 -> new Mat[] { Mat.BLUE_ORCHID, Mat.CORNFLOWER, Mat.ALLIUM,
                        Mat.LILY_OF_THE_VALLEY, Mat.WHITE_TULIP, Mat.LILAC, Mat.AZURE_BLUET };
                case 2 -> new Mat[] { Mat.ORANGE_TULIP, Mat.RED_TULIP, Mat.DANDELION,
                        Mat.SUNFLOWER, Mat.ROSE_BUSH, Mat.POPPY, Mat.PINK_PETALS };
                default -> new Mat[] { Mat.POPPY, Mat.DANDELION, Mat.OXEYE_DAISY,
                        Mat.AZURE_BLUET, Mat.CORNFLOWER, Mat.PEONY, Mat.PINK_PETALS };
            };
            return mats;
        }

        /** Parte de cima de uma planta de dois blocos, ou null se a planta tem um bloco so. */
        Mat topo(Mat m) {
            // Maps the lower half of each two-block plant to its upper half; every other material
            // returns null.
            return switch (m) {
                case TALL_GRASS -> Mat.TALL_GRASS_TOP;
                case LARGE_FERN -> Mat.LARGE_FERN_TOP;
                case ROSE_BUSH -> Mat.ROSE_BUSH_TOP;
                case LILAC -> Mat.LILAC_TOP;
                case PEONY -> Mat.PEONY_TOP;
                case SUNFLOWER -> Mat.SUNFLOWER_TOP;
                case TALL_SEAGRASS -> Mat.TALL_SEAGRASS_TOP;
                default -> null;
            };
        }

        /** Assenta a planta sobre o topo, com a metade de cima se houver espaco para ela. */
        void plantar(int i, int top, int k, Mat m) {
            // A two-block plant is placed only when the cell two above is air or water. Otherwise
            // neither half is placed, so no half plant is left. Water is accepted for tall
            // seagrass.
            if (m == null)
                return;
            Mat upper = topo(m);
            if (upper != null) {
                Mat free = get(i, top + 2, k);
                if (free != Mat.AIR && free != Mat.WATER)
                    return;
                set(i, top + 2, k, upper);
            }
            set(i, top + 1, k, m);
        }

        /** Especie do canteiro; com r alto troca pela flor seguinte da lista. */
        Mat florDoCanteiro(Mat[] flores, double especie, double r) {
            // Example: seven flowers and especie 0.5 give index 3; an r above 0.8 moves to index
            // 4. The min keeps a value of exactly 1.0 inside the array.
            int idx = Math.min(flores.length - 1, (int) (especie * flores.length));
            if (r > 0.8)
                idx = (idx + 1) % flores.length;
            return flores[idx];
        }

        /** Espécie de árvore: forma, materiais e faixa de altura. */
        record Especie(Forma forma, Mat tronco, Mat folha, int hMin, int hMax, int raio) {}

        /**
         * Version 8 decoration. It uses two independent rolls per column and prefers, in order:
         * marine plants, shore sugar cane, then biome plants from noise fields and flower beds.
         * Weeping vines are added after all columns are done.
         */
        void decorarV8() {
            Mat[] flores = floresDoPlaneta();
            for (int k = 0; k < 16; k++) for (int i = 0; i < 16; i++) {
                CosmosVariedTerrain.Coluna col = colunas[k * 16 + i];
                if (col == null) continue;
                int top = col.altura();
                // Needs three free layers so two-block plants and stacks such as sugar cane fit.
                if (top + 3 >= depth) continue;
                Mat ground = get(i, top, k);
                Mat above = get(i, top + 1, k);
                double r = u(61834L, i, top, k);
                double r2 = u(61835L, i, top, k);
                CosmosVariedTerrain.Bioma b = col.bioma();
                if (col.molhada()) {
                    aquatico(i, k, col, ground, r, r2);
                    continue;
                }
                if (above != Mat.AIR || !ground.solid()) continue;
                // Shore columns next to water take sugar cane and skip all other plants.
                if (margem(i, k, top, ground, b, r, r2)) continue;
                Mat plant = switch (b) {
                    case CAMPINA -> {
                        // Bed density thins from 78% at the centre to 40% at the edge (0.78 - 0.38
                        // * relative distance).
                        double[] bed = canteiro(61701L, i, k, 18, 0.75, 3.0, 4.0);
                        if (bed != null && ground == Mat.GRASS_BLOCK && r < 0.78 - bed[1] * 0.38)
                            yield florDoCanteiro(flores, bed[0], r2);
                        // Outside beds the meadow noise splits dense tall grass zones (field above
                        // 0.12) from sparse grass with rare flowers.
                        double prado = campo(2577L, i, k, 24);
                        yield prado > 0.12
                            ? (r < 0.16 ? Mat.TALL_GRASS : r < 0.62 ? Mat.SHORT_GRASS : null)
                            : (r < 0.20 ? Mat.SHORT_GRASS : r < 0.208 ? flores[(int) (r2 * flores.length)] : null);
                    }
                    case FLORESTA -> {
                        double samambaia = campo(4066L, i, k, 18);
                        if (ground == Mat.PODZOL && r < 0.05)
                            yield r2 < 0.5 ? Mat.BROWN_MUSHROOM : Mat.RED_MUSHROOM;
                        if (campo(2826L, i, k, 14) > 0.42 && r < 0.45) yield Mat.MOSS_CARPET;
                        // Forest beds hold sweet berries on variant 2 planets and lily of the
                        // valley on every other variant.
                        double[] bed = canteiro(61702L, i, k, 22, 0.45, 2.0, 2.0);
                        if (bed != null && r < 0.60 - bed[1] * 0.30)
                            yield variante == 2 ? Mat.SWEET_BERRY_BUSH : Mat.LILY_OF_THE_VALLEY;
                        yield samambaia > 0.15
                            ? (r < 0.10 ? Mat.LARGE_FERN : r < 0.42 ? Mat.FERN : r < 0.55 ? Mat.SHORT_GRASS : null)
                            : (r < 0.18 ? Mat.SHORT_GRASS : r < 0.24 ? Mat.FERN : null);
                    }
                    case TAIGA -> {
                        if (ground == Mat.PODZOL && r < 0.04) yield Mat.BROWN_MUSHROOM;
                        double[] bed = canteiro(48759L, i, k, 16, 0.55, 2.0, 2.0);
                        if (bed != null && r < 0.55 - bed[1] * 0.30) yield Mat.SWEET_BERRY_BUSH;
                        if (campo(2827L, i, k, 12) > 0.45 && r < 0.40) yield Mat.MOSS_CARPET;
                        yield r < 0.08 ? Mat.LARGE_FERN : r < 0.32 ? Mat.FERN : r < 0.42 ? Mat.SHORT_GRASS : null;
                    }
                    case ENCOSTA, FALESIA -> {
                        if (ground != Mat.GRASS_BLOCK) yield null;
                        double prado = campo(2578L, i, k, 16);
                        yield prado > 0.20
                            ? (r < 0.10 ? Mat.TALL_GRASS : r < 0.45 ? Mat.SHORT_GRASS : null)
                            : (r < 0.15 ? Mat.SHORT_GRASS : r < 0.165 ? flores[(int) (r2 * flores.length)] : null);
                    }
                    case PICOS_NEVADOS, TUNDRA, TAIGA_NEVADA, PICOS_GELADOS, ESPINHOS_DE_GELO -> {
                        if (ground == Mat.PACKED_ICE || ground == Mat.ICE || ground == Mat.BLUE_ICE) yield null;
                        yield campo(1440L, i, k, 10) > 0.35 ? Mat.SNOW_2 : Mat.SNOW;
                    }
                    case LAGO, GELEIRA, LAGO_CONGELADO, BASALTO, CINZAS, OBSIDIANA, CONE, LAGO_DE_LAVA,
                         LAGO_ESPELHADO, MAR_PROFUNDO, RECIFE, PRAIA, REGOLITO, MARE, CRATERA_LUNAR,
                         MAR_DE_NUVENS, PILAR -> null;
                    case DUNAS -> {
                        double[] bed = canteiro(57005L, i, k, 14, 0.45, 1.5, 2.0);
                        yield bed != null && r < 0.22 ? Mat.DEAD_BUSH : (r < 0.006 ? Mat.DEAD_BUSH : null);
                    }
                    case PLANALTO, CANION, PEDREGAL, DESERTO_VERMELHO, CRATERAS, PLANALTO_VERMELHO ->
                        (r < 0.014 ? Mat.DEAD_BUSH : null);
                    case OASIS, ILHA -> {
                        if (ground != Mat.GRASS_BLOCK) yield null;
                        if (b == CosmosVariedTerrain.Bioma.ILHA && r < 0.006) yield Mat.MELON;
                        double[] bed = canteiro(31243L, i, k, 16, 0.50, 2.0, 3.0);
                        if (bed != null && r < 0.60 - bed[1] * 0.30) yield florDoCanteiro(flores, bed[0], r2);
                        yield r < 0.14 ? Mat.LARGE_FERN : r < 0.30 ? Mat.TALL_GRASS
                            : r < 0.62 ? (r2 < 0.30 ? Mat.FERN : Mat.SHORT_GRASS) : null;
                    }
                    case CRISTAIS, GEODO -> {
                        double[] bed = canteiro(41959L, i, k, 12, 0.60, 2.0, 2.0);
                        yield bed != null && r < 0.55 - bed[1] * 0.25
                            ? (r2 < 0.30 ? Mat.AMETHYST_CLUSTER : r2 < 0.60 ? Mat.LARGE_AMETHYST_BUD
                                : r2 < 0.85 ? Mat.MEDIUM_AMETHYST_BUD : Mat.SMALL_AMETHYST_BUD)
                            : (r < 0.025 ? Mat.GLOW_LICHEN : null);
                    }
                    case TUFO -> (r < 0.03 ? Mat.GLOW_LICHEN : r < 0.045 ? Mat.POINTED_DRIPSTONE : null);
                    case SELVA_DISTORCIDA -> {
                        if (ground != Mat.WARPED_NYLIUM) yield null;
                        if (r < 0.025) yield Mat.WARPED_FUNGUS;
                        // Twisting vines place their own column, so null is returned to keep the
                        // loop from planting over them.
                        if (campo(30485L, i, k, 14) > 0.20 && r < 0.10) { trepadeira(i, top, k, r2); yield null; }
                        yield campo(8199L, i, k, 10) > -0.10
                            ? (r < 0.30 ? Mat.WARPED_ROOTS : r < 0.48 ? Mat.NETHER_SPROUTS : null)
                            : (r < 0.08 ? Mat.NETHER_SPROUTS : null);
                    }
                    case FLORESTA_CARMESIM -> {
                        if (ground != Mat.CRIMSON_NYLIUM) yield null;
                        if (r < 0.03) yield Mat.CRIMSON_FUNGUS;
                        yield campo(8200L, i, k, 10) > -0.15
                            ? (r < 0.34 ? Mat.CRIMSON_ROOTS : null)
                            : (r < 0.06 ? Mat.CRIMSON_ROOTS : null);
                    }
                    case CAMPO_FUNGICO -> {
                        double[] bed = canteiro(61680L, i, k, 10, 0.65, 1.5, 2.5);
                        yield bed != null && r < 0.65 - bed[1] * 0.30
                            ? (bed[0] < 0.5 ? Mat.RED_MUSHROOM : Mat.BROWN_MUSHROOM)
                            : (r < 0.015 ? (r2 < 0.5 ? Mat.RED_MUSHROOM : Mat.BROWN_MUSHROOM) : null);
                    }
                    case JARDIM_DE_MUSGO -> {
                        if (r < 0.030) yield (r2 < 0.5 ? Mat.AZALEA : Mat.FLOWERING_AZALEA);
                        double[] bed = canteiro(40570L, i, k, 14, 0.50, 2.0, 2.0);
                        yield bed != null && r < 0.60 - bed[1] * 0.30
                            ? Mat.PINK_PETALS
                            : (campo(2828L, i, k, 12) > -0.15 && r < 0.62 ? Mat.MOSS_CARPET
                               : (r < 0.10 ? Mat.SHORT_GRASS : null));
                    }
                    case PANTANO -> {
                        double[] bed = canteiro(50205L, i, k, 16, 0.45, 2.0, 2.0);
                        yield bed != null && r < 0.50 - bed[1] * 0.25 ? Mat.BLUE_ORCHID
                            : (r < 0.30 ? Mat.SHORT_GRASS : (r < 0.36 ? Mat.FERN : null));
                    }
                    default -> null;
                };
                // With no plant chosen, dune sand may still get a cactus, gated on the same
                // 5-block world grid as the legacy pass but on r above 0.97.
                if (plant == null) {
                    if (b == CosmosVariedTerrain.Bioma.DUNAS && ground == Mat.SAND
                        && Math.floorMod(wx(i), 5) == 2 && Math.floorMod(wz(k), 5) == 2 && r > 0.97) {
                        int h = 1 + (int) (u(51911L, i, top, k) * 3.0);
                        for (int y = 1; y <= h; y++) set(i, top + y, k, Mat.CACTUS);
                    }
                    continue;
                }
                // A chosen plant is dropped silently when the ground does not suit it.
                if (cabe(plant, ground)) {
                    if ((plant == Mat.SNOW || plant == Mat.SNOW_2) && ground == Mat.GRASS_BLOCK)
                        set(i, top, k, Mat.GRASS_BLOCK_SNOWY);
                    plantar(i, top, k, plant);
                }
            }
            // Runs after every column is decorated, since it hangs vines from nether wart blocks
            // that formacoes has already placed above the ground.
            cipos();
        }

        /**
         * Matches each plant to the grounds it may stand on; unlisted plants require soil.
         */
        boolean cabe(Mat plant, Mat ground) {
            return switch (plant) {
                case SNOW, MOSS_CARPET, AMETHYST_CLUSTER, LARGE_AMETHYST_BUD, POINTED_DRIPSTONE, SMALL_AMETHYST_BUD,
                     MEDIUM_AMETHYST_BUD, GLOW_LICHEN, SNOW_2, MELON -> ground.solid();
                // The suffix test accepts every terracotta colour without listing them.
                case DEAD_BUSH -> (ground == Mat.SAND || ground == Mat.RED_SAND || ground.id.endsWith("terracotta") || solo(ground));
                case WARPED_ROOTS, CRIMSON_ROOTS, NETHER_SPROUTS, WARPED_FUNGUS, CRIMSON_FUNGUS ->
                    (ground == Mat.WARPED_NYLIUM || ground == Mat.CRIMSON_NYLIUM || solo(ground));
                case RED_MUSHROOM, BROWN_MUSHROOM -> (ground == Mat.PODZOL || ground == Mat.MYCELIUM || ground == Mat.WARPED_NYLIUM || ground == Mat.CRIMSON_NYLIUM);
                default -> solo(ground);
            };
        }

        /**
         * Plants sugar cane on soil or sand when a side neighbour at the same height holds water
         * or a water plant. The stack is 1..3 tall and stops at the first non-air block. The
         * caller has already checked that the cell above the top is air, so a true result always
         * places at least one cane.
         */
        boolean margem(int i, int k, int top, Mat ground, CosmosVariedTerrain.Bioma b, double r, double r2) {
            if (!solo(ground) && ground != Mat.SAND && ground != Mat.RED_SAND) return false;
            double chance = switch (b) {
                case LAGO, OASIS, PANTANO -> 0.45;
                case CAMPINA, FLORESTA, ENCOSTA, PRAIA, ILHA, FALESIA -> 0.20;
                default -> 0.0;
            };
            // Example: in a lake a roll of 0.3 is under the 0.45 chance and goes on to the water
            // test; in a forest the same roll is above 0.20 and skips the shore rule.
            if (chance == 0 || r >= chance) return false;
            boolean agua = false;
            for (int[] d : new int[][]{{1, 0}, {-1, 0}, {0, 1}, {0, -1}}) {
                int ni = i + d[0], nk = k + d[1];
                if (ni >= 0 && nk >= 0 && ni <= 15 && nk <= 15
                    && (get(ni, top, nk).agua())) {
                    agua = true;
                    break;
                }
            }
            if (!agua) return false;
            int h = 1 + (int) (r2 * 3.0);
            for (int y = 1; y <= h && get(i, top + y, k) == Mat.AIR; y++) set(i, top + y, k, Mat.SUGAR_CANE);
            return true;
        }

        /**
         * depth is the water column height above the floor. Plants need water directly above a
         * solid floor.
         */
        void aquatico(int i, int k, CosmosVariedTerrain.Coluna col, Mat ground, double r, double r2) {
            int top = col.altura(), surface = col.nivelLiquido(), depth = surface - top;
            if (get(i, top + 1, k) != Mat.WATER || !ground.solid()) return;
            switch (col.bioma()) {
                case LAGO, OASIS, PRAIA, ILHA, PANTANO -> {
                    // Tall seagrass needs at least three water layers; otherwise a roll below 0.26
                    // gives plain seagrass.
                    if (r < 0.08 && depth >= 3) plantar(i, top, k, Mat.TALL_SEAGRASS);
                    else if (r < 0.26) set(i, top + 1, k, Mat.SEAGRASS);
                    // Lily pads go on shallow still water (at most 6 deep) inside a noise patch,
                    // only where the surface block is water with air above, so frozen or covered
                    // water is skipped.
                    if (col.bioma() != CosmosVariedTerrain.Bioma.PRAIA && col.bioma() != CosmosVariedTerrain.Bioma.ILHA
                        && depth <= 6 && campo(282L, i, k, 12) > 0.1 && r2 < 0.30 && get(i, surface, k) == Mat.WATER
                        && get(i, surface + 1, k) == Mat.AIR) set(i, surface + 1, k, Mat.LILY_PAD);
                }
                case LAGO_ESPELHADO -> {
                    // Mirrored lakes swap about 3% of their floor blocks for sea lanterns.
                    if (r < 0.03) set(i, top, k, Mat.SEA_LANTERN);
                }
                case MAR_PROFUNDO -> {
                    if (depth >= 5 && campo(52767L, i, k, 26) > 0.05 && r < 0.60) {
                        // Kelp height is 2 + r2 * (depth - 3), so its tip stays at least two
                        // blocks under the surface. Example: depth 8 and r2 0.5 give 2 + 2 = 4.
                        int h = 2 + (int) (r2 * (depth - 3));
                        for (int y = 1; y <= h; y++) set(i, top + y, k, y == h ? Mat.KELP : Mat.KELP_PLANT);
                    } else if (r < 0.12 && depth >= 3) plantar(i, top, k, Mat.TALL_SEAGRASS);
                    else if (r < 0.32) set(i, top + 1, k, Mat.SEAGRASS);
                }
                case RECIFE -> {
                    // Reef columns less than two blocks deep only get seagrass.
                    if (depth < 2) { if (r < 0.30) set(i, top + 1, k, Mat.SEAGRASS); return; }
                    if (r < 0.30) {
                        Mat[] coral = {Mat.TUBE_CORAL, Mat.BRAIN_CORAL, Mat.BUBBLE_CORAL, Mat.FIRE_CORAL, Mat.HORN_CORAL,
                            Mat.TUBE_CORAL_FAN, Mat.BRAIN_CORAL_FAN, Mat.BUBBLE_CORAL_FAN, Mat.FIRE_CORAL_FAN, Mat.HORN_CORAL_FAN};
                        set(i, top + 1, k, coral[(int) (r2 * coral.length)]);
                    } else if (r < 0.36) set(i, top + 1, k, Mat.SEA_PICKLE);
                    else if (r < 0.50 && depth >= 3) plantar(i, top, k, Mat.TALL_SEAGRASS);
                    else if (r < 0.70) set(i, top + 1, k, Mat.SEAGRASS);
                }
                default -> { }
            }
        }

        /**
         * Grows 2..7 blocks but stops at the first non-air block; the last placed block is the
         * growing tip.
         */
        void trepadeira(int i, int top, int k, double r) {
            int h = 2 + (int) (r * 6.0);
            int y = 1;
            while (y <= h && get(i, top + y, k) == Mat.AIR) y++;
            int last = y - 1;
            for (int s = 1; s <= last; s++) set(i, top + s, k, s == last ? Mat.TWISTING_VINES : Mat.TWISTING_VINES_PLANT);
        }

        /**
         * Scans crimson forest columns from the top down for nether wart blocks with air below,
         * and hangs weeping vines from about 35% of them.
         */
        void cipos() {
            for (int k = 0; k < 16; k++) for (int i = 0; i < 16; i++) {
                CosmosVariedTerrain.Coluna col = colunas[k * 16 + i];
                if (col == null || col.bioma() != CosmosVariedTerrain.Bioma.FLORESTA_CARMESIM) continue;
                for (int y = depth - 2; y > col.altura() + 2; y--) {
                    if (get(i, y, k) != Mat.NETHER_WART_BLOCK || get(i, y - 1, k) != Mat.AIR) continue;
                    double roll = u(794373L, i, y, k);
                    if (roll >= 0.35) continue;
                    // The same roll sets the length: a roll of 0.2 gives 1 + (int)(0.571 * 4) = 3.
                    // Vines stop one block above ground level or at the first obstacle.
                    int len = 1 + (int) (roll / 0.35 * 4.0);
                    int last = 0;
                    for (int d = 1; d <= len && y - d > col.altura() + 1 && get(i, y - d, k) == Mat.AIR; d++) last = d;
                    for (int d = 1; d <= last; d++)
                        set(i, y - d, k, d == last ? Mat.WEEPING_VINES : Mat.WEEPING_VINES_PLANT);
                }
            }
        }

        /**
         * Runs every grid-placed surface feature. Each uses a different salt, grid size and reach,
         * and later features write only into air or plants where they use onlyIntoAir. Fallen logs
         * and bamboo exist only from layout 8.
         */
        void formacoes() {
            grade(32485L, 7, 1.00, 8, this::arvore);
            grade(45085L, 11, 1.00, 4, this::rocha);
            grade(373038L, 13, 1.00, 9, this::pinaculo);
            if (clima == CosmosPlanetClimate.OCEANIC) grade(49313L, 5, 0.45, 3, this::coral);
            if (versao >= 8) {
                grade(16388581L, 9, 1.00, 6, this::troncoCaido);
                grade(12234757L, 10, 1.00, 6, this::bambuzal);
            }
        }

        /** Tronco deitado do mesmo material da árvore. Sem variante deitada → null. */
        Mat deitado(Mat tronco, boolean x) {
            // Returns the horizontal log for the given axis, or null for trunks with no horizontal
            // variant, such as stems or stone.
            return switch (tronco) {
                case OAK_LOG -> x ? Mat.OAK_LOG_X : Mat.OAK_LOG_Z;
                case BIRCH_LOG -> x ? Mat.BIRCH_LOG_X : Mat.BIRCH_LOG_Z;
                case SPRUCE_LOG -> x ? Mat.SPRUCE_LOG_X : Mat.SPRUCE_LOG_Z;
                case JUNGLE_LOG -> x ? Mat.JUNGLE_LOG_X : Mat.JUNGLE_LOG_Z;
                case ACACIA_LOG -> x ? Mat.ACACIA_LOG_X : Mat.ACACIA_LOG_Z;
                case DARK_OAK_LOG -> x ? Mat.DARK_OAK_LOG_X : Mat.DARK_OAK_LOG_Z;
                case MANGROVE_LOG -> x ? Mat.MANGROVE_LOG_X : Mat.MANGROVE_LOG_Z;
                case CHERRY_LOG -> x ? Mat.CHERRY_LOG_X : Mat.CHERRY_LOG_Z;
                default -> null;
            };
        }

        /** Tronco caído ao longo de X ou Z, só sobre chão seco e plano. */
        void troncoCaido(CosmosVariedTerrain.Ponto p, CosmosVariedTerrain.Coluna base, double roll) {
            // Fallen logs never go on wet columns and appear mostly in forests and taigas.
            if (base.molhada()) return;
            double chance = switch (base.bioma()) {
                case FLORESTA -> 0.32;
                case TAIGA -> 0.32;
                case TAIGA_NEVADA -> 0.20;
                case PANTANO -> 0.14;
                case ILHA -> 0.08;
                case CAMPINA -> 0.05;
                case OASIS -> 0.05;
                default -> 0.0;
            };
            if (p.roll2() >= chance) return;
            Mat tronco = null;
            // Uses the first species of this planet's flora that has a horizontal log; biomes with
            // only stone or stem trunks get no fallen logs.
            for (Especie e : flora(base.bioma()))
                if (deitado(e.tronco(), true) != null) { tronco = e.tronco(); break; }
            if (tronco == null) return;
            boolean alongX = roll < 0.5;
            // Length comes from the fractional part of roll * 2. Example: roll 0.7 gives 0.4, then
            // (int)(1.2) = 1, so 4 blocks. The range is 3..5.
            int len = 3 + (int) (roll * 2.0 % 1 * 3.0);
            // All columns along the log are sampled from terrain, not from this chunk, so every
            // chunk sees the same accept-or-reject result.
            for (int s = 0; s < len; s++) { // mantém a queda no mesmo chão
                CosmosVariedTerrain.Coluna c = amostra(p.x() + (alongX ? s : 0), p.z() + (alongX ? 0 : s));
                if (c.molhada() || c.altura() != base.altura()) return;
            }
            Mat log = deitado(tronco, alongX);
            int y = base.altura() + 1;
            boolean mossy = base.bioma() == CosmosVariedTerrain.Bioma.FLORESTA
                || base.bioma() == CosmosVariedTerrain.Bioma.TAIGA || base.bioma() == CosmosVariedTerrain.Bioma.PANTANO;
            for (int s = 0; s < len; s++) {
                int dx = alongX ? s : 0, dz = alongX ? 0 : s;
                put(p, dx, y, dz, log, true);
                long h = CosmosVariedTerrain.hash(seed ^ 0xFA12, p.x() + dx, p.z() + dz);
                if (clima == CosmosPlanetClimate.FROZEN) put(p, dx, y + 1, dz, Mat.SNOW, true);
                else if (mossy && Math.floorMod(h, 5) < 2) put(p, dx, y + 1, dz, Mat.MOSS_CARPET, true);
            }
        }

        // bambuzal: mancha circular de bambus em oasis/ilhas secas
        void bambuzal(CosmosVariedTerrain.Ponto p, CosmosVariedTerrain.Coluna base, double roll) {
            // Bamboo patches need a dry centre and grow only in oases and islands.
            if (base.molhada()) return;
            double chance = switch (base.bioma()) {
                case OASIS -> 0.22;
                case ILHA -> 0.4;
                default -> 0.0;
            };
            if (p.roll2() >= chance) return;
            // Patch radius 2..4; each column inside the circle has a 55% hash chance.
            int raio = 2 + (int) (roll * 3.0);
            for (int dz = -raio; dz <= raio; dz++)
                for (int dx = -raio; dx <= raio; dx++) {
                    if (dx * dx + dz * dz > raio * raio) continue;
                    long h = CosmosVariedTerrain.hash(seed ^ 0xbab1L, p.x() + dx, p.z() + dz);
                    if (Math.floorMod(h, 100L) >= 55L) continue;
                    CosmosVariedTerrain.Coluna c = amostra(p.x() + dx, p.z() + dz);
                    if (c.molhada() || (c.bioma() != CosmosVariedTerrain.Bioma.ILHA
                            && c.bioma() != CosmosVariedTerrain.Bioma.OASIS)) continue;
                    // at returns null outside this chunk; the ground test is then skipped and put
                    // drops the write anyway.
                    Mat chao = at(p, dx, c.altura(), dz);
                    if (chao != null && chao != Mat.GRASS_BLOCK && chao != Mat.DIRT && chao != Mat.SAND
                            && chao != Mat.PODZOL) continue;
                    // Stalk height 5..12 from higher hash bits, so it does not follow the 55%
                    // density test.
                    int alto = 5 + (int) Math.floorMod(h >>> 8, 8L);
                    int y0 = c.altura() + 1;
                    for (int y = 0; y < alto; y++) {
                        // folhas grandes nas duas pontas de cima, pequenas logo abaixo
                        Mat m = y != alto - 1 && y != alto - 2
                                ? (y == alto - 3 ? Mat.BAMBOO_SMALL : Mat.BAMBOO) : Mat.BAMBOO_LARGE;
                        // A stalk stops at the first occupied block.
                        if (at(p, dx, y0 + y, dz) != null && at(p, dx, y0 + y, dz) != Mat.AIR) break;
                        put(p, dx, y0 + y, dz, m, true);
                    }
                }
        }

        // percorre as celulas da grade que podem alcancar este chunk (com envolvimento do planeta)
        void grade(long salt, int grid, double chance, int reach, Construtor construtor) {
            // Visits every grid cell whose feature could touch this chunk. The cell range covers
            // the chunk centre plus or minus (8 + reach), shifted by half a period so cell 0
            // starts at coordinate -period/2. Example: period 512, grid 7, cx 100, reach 8 give
            // cells floor(340 / 7) = 48 to floor(372 / 7) = 53.
            int cells = Math.max(1, period / grid);
            int cx = wx(8);
            int cz = wz(8);
            int g0 = (int) Math.floor((cx - 8 - reach + period * 0.5) / grid);
            int g1 = (int) Math.floor((cx + 8 + reach + period * 0.5) / grid);
            int h0 = (int) Math.floor((cz - 8 - reach + period * 0.5) / grid);
            int h1 = (int) Math.floor((cz + 8 + reach + period * 0.5) / grid);
            for (int gz = h0; gz <= h1; gz++)
                for (int gx = g0; gx <= g1; gx++) {
                    CosmosVariedTerrain.Ponto p = CosmosVariedTerrain.point(seed, salt, grid, chance, gx, gz, cells, period);
                    if (p == null) continue;
                    // Wrapped distance per axis; points farther than half a chunk plus reach
                    // cannot touch this chunk.
                    if (Math.abs(CosmosPlanetTerrain.wrap(p.x() - cx, period)) > 8 + reach) continue;
                    if (Math.abs(CosmosPlanetTerrain.wrap(p.z() - cz, period)) > 8 + reach) continue;
                    // Nothing grid-placed spawns within 26 blocks of the planet origin.
                    if (Math.hypot(p.x(), p.z()) < 26.0) continue; // area livre em volta da origem
                    // Every chunk that reaches a point gets the same base sample and roll, so the
                    // pieces of a feature split across chunks match.
                    CosmosVariedTerrain.Coluna base = amostra(p.x(), p.z());
                    construtor.build(p, base, p.roll());
                }
        }

        // grava um bloco relativo ao ponto, somente se cair dentro deste chunk
        void put(CosmosVariedTerrain.Ponto p, int dx, int y, int dz, Mat m, boolean onlyIntoAir) {
            // floorMod by the period gives an offset in 0..period-1 even across the seam, so a
            // single upper test against 15 decides whether the block lands here.
            int i = Math.floorMod(p.x() + dx - x0, period);
            int k = Math.floorMod(p.z() + dz - z0, period);
            if (i > 15 || k > 15) return;
            // Protective writes may replace only air, snow layers or plants, never terrain,
            // liquids, chests or earlier features.
            if (onlyIntoAir) {
                Mat cur = get(i, y, k);
                if (cur != Mat.AIR && cur != Mat.SNOW && !isPlant(cur)) return;
            }
            set(i, y, k, m);
        }

        // le um bloco relativo ao ponto; null quando fora deste chunk
        Mat at(CosmosVariedTerrain.Ponto p, int dx, int y, int dz) {
            // Same wrapping as put; returns null for positions outside this chunk.
            int i = Math.floorMod(p.x() + dx - x0, period);
            int k = Math.floorMod(p.z() + dz - z0, period);
            return i <= 15 && k <= 15 ? get(i, y, k) : null;
        }

        /**
         * Anything non-solid that is not air, a liquid or a chest, which includes lanterns, walls,
         * bars and snow layers.
         */
        boolean isPlant(Mat m) {
            return !m.solid() && !m.liquid() && m != Mat.AIR && m != Mat.CHEST;
        }

        // Arvores: chance e forma por bioma (nunca em coluna molhada)
        void arvore(CosmosVariedTerrain.Ponto p, CosmosVariedTerrain.Coluna c, double r) {
            // Tree chance depends on the biome of the grid point; roll2 decides presence and r
            // picks species and height.
            if (c.molhada()) return; // nao planta em corpos d'agua
            double chance = switch (c.bioma()) {
                case CAMPINA -> 0.07;
                case FLORESTA -> 0.70;         // floresta densa
                case TAIGA -> 0.55;
                case ENCOSTA -> 0.05;
                case DUNAS -> 0.010;
                case OASIS -> 0.50;
                case PEDREGAL, DESERTO_VERMELHO -> 0.030;
                case TUNDRA -> 0.04;
                case TAIGA_NEVADA -> 0.5;
                case BASALTO -> 0.04;
                case CINZAS -> 0.08;
                case CRISTAIS -> 0.12;
                case TUFO, GEODO -> 0.06;
                case ILHA -> 0.25;
                case SELVA_DISTORCIDA, FLORESTA_CARMESIM, JARDIM_DE_MUSGO -> 0.45;
                case CAMPO_FUNGICO -> 0.30;
                case PLANALTO_VERMELHO -> 0.020;
                default -> 0.0;
            };
            if (p.roll2() >= chance) return;
            var flora = flora(c.bioma());
            if (flora.isEmpty()) return;
            // r * size chooses the species, and its fractional part var varies height and shape.
            // Example: two species and r = 0.7 give species 1 and var 0.4; with heights 7..12 the
            // tree is 7 + (int)(0.4 * 6) = 9 tall.
            var especie = flora.get(Math.min(flora.size() - 1, (int) (r * flora.size())));
            double var = (r * flora.size()) % 1.0;
            int h = especie.hMin() + (int) (var * (especie.hMax() - especie.hMin() + 1));
            // Trees start one block above the sampled surface at the grid point.
            int y0 = c.altura() + 1;
            boolean frozen = clima == CosmosPlanetClimate.FROZEN;
            switch (especie.forma()) {
                case REDONDA -> folhosa(p, y0, especie.tronco(), especie.folha(), h);
                case CONICA -> conifera(p, y0, h, frozen, especie.tronco());
                case PALMEIRA -> palmeira(p, y0, h);
                case FUNGO -> fungo(p, y0, especie.tronco(), especie.folha(), h);
                case COGUMELO -> cogumelo(p, y0, especie.folha() == Mat.RED_MUSHROOM_BLOCK, h);
                case GUARDA_CHUVA -> guardaChuva(p, y0, especie, h, var);
                case CHORONA -> chorona(p, y0, especie, h);
                case BULBO -> bulbo(p, y0, especie, h);
                case ESPIRAL -> espiral(p, y0, especie, h, var);
                case MORTA -> morta(p, y0, especie.tronco(), h, var);
                case CRISTAL -> cristal(p, y0, especie, h);
                case BAOBA -> baoba(p, y0, especie, h);
                case CEREJEIRA -> cerejeira(p, y0, especie, h, var);
            }
            // neve sobre a copa/tronco em planetas gelados
            if (frozen && especie.folha() != Mat.AIR) put(p, 0, y0 + h + 2, 0, Mat.SNOW, true);
        }

        // ===== arvores =====

        enum Forma { REDONDA, CONICA, GUARDA_CHUVA, CHORONA, PALMEIRA, BULBO, ESPIRAL, COGUMELO, FUNGO, MORTA, CRISTAL, BAOBA, CEREJEIRA }

        // catalogo de especies por bioma
        java.util.List<Especie> candidatas(CosmosVariedTerrain.Bioma b) {
            // Full species list per biome; biomes not listed return an empty list and grow no
            // trees.
            var l = new ArrayList<Especie>();
            switch (b) {
                case CAMPINA, FLORESTA -> {
                    l.add(new Especie(Forma.REDONDA, Mat.OAK_LOG, Mat.OAK_LEAVES, 5, 7, 2));
                    l.add(new Especie(Forma.REDONDA, Mat.BIRCH_LOG, Mat.BIRCH_LEAVES, 6, 8, 2));
                    l.add(new Especie(Forma.CEREJEIRA, Mat.CHERRY_LOG, Mat.CHERRY_LEAVES, 5, 7, 3));
                    l.add(new Especie(Forma.CHORONA, Mat.DARK_OAK_LOG, Mat.DARK_OAK_LEAVES, 6, 8, 3));
                    l.add(new Especie(Forma.BAOBA, Mat.DARK_OAK_LOG, Mat.OAK_LEAVES, 5, 7, 4));
                    l.add(new Especie(Forma.BULBO, Mat.BIRCH_LOG, Mat.AZALEA_LEAVES, 6, 9, 2));
                }
                case TAIGA, ENCOSTA, TUNDRA, TAIGA_NEVADA -> {
                    l.add(new Especie(Forma.CONICA, Mat.SPRUCE_LOG, Mat.SPRUCE_LEAVES, 7, 12, 2));
                    l.add(new Especie(Forma.CONICA, Mat.DARK_OAK_LOG, Mat.SPRUCE_LEAVES, 9, 14, 2));
                    // Frozen planets swap the birch option for an ice bulb and a bare spruce.
                    if (clima == CosmosPlanetClimate.FROZEN) {
                        l.add(new Especie(Forma.BULBO, Mat.PACKED_ICE, Mat.SNOW_BLOCK, 5, 8, 2));
                        l.add(new Especie(Forma.MORTA, Mat.SPRUCE_LOG, Mat.AIR, 5, 8, 0));
                    } else l.add(new Especie(Forma.REDONDA, Mat.BIRCH_LOG, Mat.BIRCH_LEAVES, 6, 8, 2));
                }
                case DUNAS, PEDREGAL, DESERTO_VERMELHO, PLANALTO_VERMELHO -> {
                    l.add(new Especie(Forma.MORTA, Mat.ACACIA_LOG, Mat.AIR, 4, 7, 0));
                    l.add(new Especie(Forma.GUARDA_CHUVA, Mat.ACACIA_LOG, Mat.ACACIA_LEAVES, 5, 7, 3));
                    l.add(new Especie(Forma.BAOBA, Mat.ACACIA_LOG, Mat.ACACIA_LEAVES, 4, 6, 3));
                }
                case OASIS, ILHA -> {
                    l.add(new Especie(Forma.PALMEIRA, Mat.JUNGLE_LOG, Mat.JUNGLE_LEAVES, 6, 9, 3));
                    l.add(new Especie(Forma.CHORONA, Mat.MANGROVE_LOG, Mat.MANGROVE_LEAVES, 5, 7, 3));
                    l.add(new Especie(Forma.GUARDA_CHUVA, Mat.ACACIA_LOG, Mat.ACACIA_LEAVES, 5, 7, 3));
                }
                case BASALTO, CINZAS -> {
                    l.add(new Especie(Forma.MORTA, Mat.BASALT, Mat.AIR, 4, 8, 0));
                    l.add(new Especie(Forma.MORTA, Mat.BLACKSTONE, Mat.AIR, 5, 9, 0));
                    l.add(new Especie(Forma.FUNGO, Mat.CRIMSON_STEM, Mat.NETHER_WART_BLOCK, 5, 8, 2));
                }
                case CRISTAIS, TUFO, GEODO -> {
                    l.add(new Especie(Forma.CRISTAL, Mat.CALCITE, Mat.AMETHYST_BLOCK, 6, 10, 3));
                    l.add(new Especie(Forma.ESPIRAL, Mat.QUARTZ_PILLAR, Mat.AMETHYST_BLOCK, 7, 11, 2));
                    l.add(new Especie(Forma.BULBO, Mat.SMOOTH_QUARTZ, Mat.PURPUR_BLOCK, 6, 9, 2));
                }
                case SELVA_DISTORCIDA -> {
                    l.add(new Especie(Forma.FUNGO, Mat.WARPED_STEM, Mat.WARPED_WART_BLOCK, 6, 11, 3));
                    l.add(new Especie(Forma.ESPIRAL, Mat.WARPED_STEM, Mat.WARPED_WART_BLOCK, 8, 13, 2));
                    l.add(new Especie(Forma.BULBO, Mat.BONE_BLOCK, Mat.WARPED_WART_BLOCK, 6, 9, 2));
                }
                case FLORESTA_CARMESIM -> {
                    l.add(new Especie(Forma.FUNGO, Mat.CRIMSON_STEM, Mat.NETHER_WART_BLOCK, 6, 11, 3));
                    l.add(new Especie(Forma.CHORONA, Mat.CRIMSON_STEM, Mat.NETHER_WART_BLOCK, 7, 10, 3));
                    l.add(new Especie(Forma.ESPIRAL, Mat.BONE_BLOCK, Mat.NETHER_WART_BLOCK, 7, 11, 2));
                }
                case CAMPO_FUNGICO -> {
                    l.add(new Especie(Forma.COGUMELO, Mat.MUSHROOM_STEM, Mat.RED_MUSHROOM_BLOCK, 5, 9, 2));
                    l.add(new Especie(Forma.COGUMELO, Mat.MUSHROOM_STEM, Mat.BROWN_MUSHROOM_BLOCK, 5, 9, 3));
                }
                case JARDIM_DE_MUSGO -> {
                    l.add(new Especie(Forma.REDONDA, Mat.OAK_LOG, Mat.AZALEA_LEAVES, 4, 6, 2));
                    l.add(new Especie(Forma.CEREJEIRA, Mat.OAK_LOG, Mat.FLOWERING_AZALEA_LEAVES, 5, 7, 3));
                    l.add(new Especie(Forma.BULBO, Mat.MANGROVE_LOG, Mat.MOSS_BLOCK, 6, 9, 2));
                    l.add(new Especie(Forma.CHORONA, Mat.CHERRY_LOG, Mat.CHERRY_LEAVES, 6, 8, 3));
                }
                default -> {}
            }
            return l;
        }

        // flora do bioma neste planeta: ate duas especies do catalogo escolhidas pela semente,
        // com um ajuste de altura comum (-1..1) tambem derivado da semente
        java.util.List<Especie> flora(CosmosVariedTerrain.Bioma b) {
            // Narrows the catalogue to at most two species for this planet and biome. The choice
            // comes from one hash of seed and biome: two indices from different bit ranges, and a
            // shared height shift of -1..1 from the upper bits. Heights are then floored at 3 and
            // 4.
            var todas = candidatas(b);
            if (todas.size() <= 1) return todas;
            long h = CosmosVariedTerrain.hash(seed ^ 0xf10aL, b.ordinal(), 7L);
            int a = (int) Math.floorMod(h, (long) todas.size());
            int c = (int) Math.floorMod(h >>> 20, (long) todas.size());
            int ajuste = (int) Math.floorMod(h >>> 40, 3L) - 1; // -1..1
            var saida = new ArrayList<Especie>();
            // When both indices coincide, the biome grows a single species.
            var idx = a == c ? new int[]{a} : new int[]{a, c};
            for (int i : idx) {
                var e = todas.get(i);
                saida.add(new Especie(e.forma(), e.tronco(), e.folha(),
                        Math.max(3, e.hMin() + ajuste), Math.max(4, e.hMax() + ajuste), e.raio()));
            }
            return saida;
        }

        // copa esferica; cantos extremos podem ser omitidos pelo hash
        void copa(CosmosVariedTerrain.Ponto p, int cx, int cy, int cz, int r, Mat leaves) {
            // Fills a sphere with radius squared plus 1, so the sphere bulges slightly. On the
            // four vertical edge columns (|dx| and |dz| both equal r) a parity hash drops about
            // half the blocks for a ragged outline.
            for (int dy = -r; dy <= r; dy++)
                for (int dz = -r; dz <= r; dz++)
                    for (int dx = -r; dx <= r; dx++)
                        if (dx * dx + dy * dy + dz * dz <= r * r + 1
                                && (Math.abs(dx) != r || Math.abs(dz) != r || !hashCorner(p, dx + cx, dy, dz + cz)))
                            put(p, cx + dx, cy + dy, cz + dz, leaves, true);
        }

        // guarda-chuva torto (acacia/dark_oak achatado)
        void guardaChuva(CosmosVariedTerrain.Ponto p, int y0, Especie e, int h, double v) {
            // The lean direction comes from v: x shifts by +1 or -1, and z by +1 for v below 0.25
            // or above 0.75, else -1. The trunk shifts on x for its top two blocks and on z for
            // its last block.
            int dx = v < 0.5 ? 1 : -1, dz = v < 0.25 || v > 0.75 ? 1 : -1;
            for (int y = 0; y < h; y++)
                put(p, y >= h - 2 ? dx : 0, y0 + y, y >= h - 1 ? dz : 0, e.tronco(), false);
            // Canopy is a disc of radius raio at the trunk top and a disc one block narrower above
            // it, both centred on the leaned tip.
            for (int dz2 = -e.raio(); dz2 <= e.raio(); dz2++)
                for (int dx2 = -e.raio(); dx2 <= e.raio(); dx2++) {
                    int d = dx2 * dx2 + dz2 * dz2;
                    if (d <= e.raio() * e.raio() + 1) put(p, dx + dx2, y0 + h, dz + dz2, e.folha(), true);
                    if (d <= (e.raio() - 1) * (e.raio() - 1) + 1) put(p, dx + dx2, y0 + h + 1, dz + dz2, e.folha(), true);
                }
        }

        // choro (saliso): folhas pendem do galho
        void chorona(CosmosVariedTerrain.Ponto p, int y0, Especie e, int h) {
            // A straight trunk with a sphere canopy centred on its last block.
            for (int y = 0; y < h; y++) put(p, 0, y0 + y, 0, e.tronco(), false);
            copa(p, 0, y0 + h - 1, 0, e.raio(), e.folha());
            for (int dz = -e.raio(); dz <= e.raio(); dz++)
                for (int dx = -e.raio(); dx <= e.raio(); dx++)
                    if (dx * dx + dz * dz >= (e.raio() - 1) * (e.raio() - 1)
                            && dx * dx + dz * dz <= e.raio() * e.raio() + 1) {
                        int drop = 1 + (int) Math.floorMod(CosmosVariedTerrain.hash(seed ^ 0xc40aL, p.x() + dx, p.z() + dz), 4L);
                        for (int k = 1; k <= drop; k++) put(p, dx, y0 + h - 1 - k, dz, e.folha(), true);
                    }
        }

        // bulbo: copa globosa em cima do tronco
        void bulbo(CosmosVariedTerrain.Ponto p, int y0, Especie e, int h) {
            for (int y = 0; y < h; y++) put(p, 0, y0 + y, 0, e.tronco(), false);
            // The sphere centre is raio - 1 above the trunk top, so its lowest layer meets the
            // last trunk block, which the air-only write leaves intact.
            copa(p, 0, y0 + h + e.raio() - 1, 0, e.raio(), e.folha());
        }

        // espiral: tronco que gira, copa pequena na ponta
        void espiral(CosmosVariedTerrain.Ponto p, int y0, Especie e, int h, double v) {
            // The trunk circles the centre with radius 1.4, turning 0.55 radians per layer from a
            // start angle set by v; small puffs of radius 1 grow every third layer from layer 3.
            double rot = v * Math.PI * 2;
            for (int y = 0; y < h; y++) {
                int dx = (int) Math.round(Math.cos(rot + y * 0.55) * 1.4);
                int dz = (int) Math.round(Math.sin(rot + y * 0.55) * 1.4);
                put(p, dx, y0 + y, dz, e.tronco(), false);
                if (y > 2 && y % 3 == 0) copa(p, dx, y0 + y, dz, 1, e.folha());
            }
            copa(p, 0, y0 + h, 0, e.raio(), e.folha());
        }

        // morta: tronco com galhos secos
        void morta(CosmosVariedTerrain.Ponto p, int y0, Mat tronco, int h, double v) {
            // A bare trunk with three branches starting around mid-height, each in one of the four
            // side directions picked from v.
            for (int y = 0; y < h; y++) put(p, 0, y0 + y, 0, tronco, false);
            int[][] dirs = {{1, 0}, {-1, 0}, {0, 1}, {0, -1}};
            for (int b = 0; b < 3; b++) {
                int[] d = dirs[(int) ((v * 4 + b) % 4)];
                int from = (h / 2) + b;
                // Branch lengths alternate 2, 3, 2 with b, and rise one block for every two steps
                // out, never above the trunk height.
                for (int s = 1; s <= 2 + (b & 1); s++) put(p, d[0] * s, y0 + Math.min(h, from + (s / 2)), d[1] * s, tronco, false);
            }
        }

        // cristal: mineral gigante (calcita/quartzo/ametista do bioma)
        void cristal(CosmosVariedTerrain.Ponto p, int y0, Especie e, int h) {
            // A column topped by a sphere in which the hash keeps about two thirds of the blocks
            // (values not divisible by 3), crowned by an amethyst cluster.
            for (int y = 0; y < h; y++) put(p, 0, y0 + y, 0, e.tronco(), false);
            for (int dy = -e.raio(); dy <= e.raio(); dy++)
                for (int dz = -e.raio(); dz <= e.raio(); dz++)
                    for (int dx = -e.raio(); dx <= e.raio(); dx++)
                        if (dx * dx + dy * dy + dz * dz <= e.raio() * e.raio()
                                && Math.floorMod(CosmosVariedTerrain.hash(seed ^ 0xc21L, p.x() * 31L + dx, p.z() * 17L + dz * 5L + dy), 3L) != 0L)
                            put(p, dx, y0 + h + dy, dz, e.folha(), true);
            put(p, 0, y0 + h + e.raio() + 1, 0, Mat.AMETHYST_CLUSTER, true);
        }

        // baoba: tronco grosso 2x2 com galhos retos e copa plana
        void baoba(CosmosVariedTerrain.Ponto p, int y0, Especie e, int h) {
            // A 2x2 trunk, short horizontal branch stubs at the top with a second block one layer
            // higher, then two flat canopy layers.
            for (int y = 0; y < h; y++) for (int dz = 0; dz <= 1; dz++) for (int dx = 0; dx <= 1; dx++) put(p, dx, y0 + y, dz, e.tronco(), false);
            for (int[] d : new int[][]{{2, 0}, {-1, 1}, {1, 2}, {0, -1}}) {
                put(p, d[0], y0 + h, d[1], e.tronco(), false);
                put(p, d[0] * 2 - (d[0] > 0 ? 1 : 0), y0 + h + 1, d[1] * 2 - (d[1] > 0 ? 1 : 0), e.tronco(), false);
            }
            for (int dz = -e.raio(); dz <= e.raio() + 1; dz++)
                for (int dx = -e.raio(); dx <= e.raio() + 1; dx++)
                    if (Math.pow(dx - 0.5, 2) + Math.pow(dz - 0.5, 2) <= e.raio() * e.raio() + 1) {
                        put(p, dx, y0 + h + 2, dz, e.folha(), true);
                        if (Math.pow(dx - 0.5, 2) + Math.pow(dz - 0.5, 2) <= (e.raio() - 1) * (e.raio() - 1))
                            put(p, dx, y0 + h + 3, dz, e.folha(), true);
                    }
        }

        /** Árbol de tronco bifurcado con copa en cada rama y en el centro. */
        void cerejeira(CosmosVariedTerrain.Ponto p, int y0, Especie e, int h, double sub) {
            // The trunk splits at least two blocks up, three below the full height; short trees
            // fork at 2.
            int fork = Math.max(2, h - 3);
            for (int y = 0; y < fork; y++) put(p, 0, y0 + y, 0, e.tronco(), false);
            // dos ramas diagonales ascendentes, a lo largo de X o de Z según sub
            int ax = sub < 0.5 ? 1 : 0, az = sub < 0.5 ? 0 : 1;
            // Two branches go out in opposite directions, rising one block per step for three
            // steps, each ending in a small canopy; a third canopy sits over the centre at the
            // same height.
            for (int side = -1; side <= 1; side += 2) {
                for (int s = 1; s <= 3; s++) put(p, ax * side * s, y0 + fork + s - 1, az * side * s, e.tronco(), false);
                copa(p, ax * side * 3, y0 + fork + 3, az * side * 3, e.raio() - 1, e.folha());
            }
            copa(p, 0, y0 + fork + 3, 0, e.raio() - 1, e.folha());
        }

        /**
         * Trunk of the given height with four leaf layers around its top: radius 2 for the lower
         * two, radius 1 for the upper two, plus one block crowning the trunk.
         */
        void folhosa(CosmosVariedTerrain.Ponto p, int y0, Mat log, Mat leaves, int height) {
            for (int y = 0; y < height; y++) put(p, 0, y0 + y, 0, log, false);
            for (int dy = -2; dy <= 1; dy++) {
                int r = dy >= 0 ? 1 : 2;
                for (int dz = -r; dz <= r; dz++) {
                    for (int dx = -r; dx <= r; dx++) {
                        // Corner columns of the top layer are always left out; corners of the
                        // other layers are kept only when hashCorner is false.
                        if (Math.abs(dx) != r || Math.abs(dz) != r || dy != 1 && !hashCorner(p, dx, dy, dz)) {
                            put(p, dx, y0 + height - 1 + dy, dz, leaves, true);
                        }
                    }
                }
            }
            put(p, 0, y0 + height, 0, leaves, true);
        }

        boolean hashCorner(CosmosVariedTerrain.Ponto p, int dx, int dy, int dz) {
            // Parity of a linear mix of position and offset; & 1 gives 0 or 1 even for negative
            // sums, so it works on both sides of the origin.
            return ((p.x() * 31 + dx * 7 + dy * 13 + dz * 17 + p.z()) & 1) == 0;
        }

        /**
         * Spruce-style tree: radius per layer is ceil((height - y) / 3) taken mod 3, and the top
         * layer is forced to 0. Example height 10: layers 2 and 3 get radius 0 (the mod wraps 3 to
         * 0), layers 4..6 radius 2, 7..9 radius 1 and 10 a single block.
         */
        void conifera(CosmosVariedTerrain.Ponto p, int y0, int height, boolean snowy, Mat log) {
            for (int y = 0; y < height; y++) put(p, 0, y0 + y, 0, log, false);
            for (int y = 2; y <= height; y++) {
                int r = Math.max(0, (height - y) / 3 + ((height - y) % 3 == 0 ? 0 : 1)) % 3;
                if (y == height) r = 0;
                for (int dz = -r; dz <= r; dz++) {
                    for (int dx = -r; dx <= r; dx++) {
                        // Manhattan distance up to r + 1 inside the square cuts the four corners
                        // at radius 2. Trunk cells are skipped except on the top layer.
                        if (Math.abs(dx) + Math.abs(dz) <= r + 1 && (dx != 0 || dz != 0 || y >= height)) {
                            put(p, dx, y0 + y, dz, Mat.SPRUCE_LEAVES, true);
                            // On snowy planets snow sits on the top layer and on every layer whose
                            // height is a multiple of 3.
                            if (snowy && (y == height || y % 3 == 0)) put(p, dx, y0 + y + 1, dz, Mat.SNOW, true);
                        }
                    }
                }
            }
            put(p, 0, y0 + height + 1, 0, Mat.SPRUCE_LEAVES, true);
        }

        /**
         * Palm: straight jungle trunk, a leaf block on top and four three-block fronds whose outer
         * block drops one level.
         */
        void palmeira(CosmosVariedTerrain.Ponto p, int y0, int height) {
            for (int y = 0; y < height; y++) put(p, 0, y0 + y, 0, Mat.JUNGLE_LOG, false);
            int top = y0 + height;
            put(p, 0, top, 0, Mat.JUNGLE_LEAVES, true);
            int[][] arms = {{1, 0}, {-1, 0}, {0, 1}, {0, -1}};
            for (int[] a : arms) {
                for (int s = 1; s <= 3; s++) put(p, a[0] * s, top - (s == 3 ? 1 : 0), a[1] * s, Mat.JUNGLE_LEAVES, true);
            }
        }

        /**
         * Stem with a three-layer cap of radius 2, or 3 when taller than 8; the top layer is one
         * narrower.
         */
        void fungo(CosmosVariedTerrain.Ponto p, int y0, Mat stem, Mat wart, int height) {
            for (int y = 0; y < height; y++) put(p, 0, y0 + y, 0, stem, false);
            int r = 2 + (height > 8 ? 1 : 0);
            for (int dy = -1; dy <= 1; dy++) {
                int rr = dy == 1 ? r - 1 : r;
                for (int dz = -rr; dz <= rr; dz++) {
                    for (int dx = -rr; dx <= rr; dx++) {
                        if (dx * dx + dz * dz <= rr * rr + 1) {
                            // On the lowest cap layer, the four blocks beside the stem may become
                            // shroomlights when the parity hash allows.
                            boolean light = dy == -1 && dx * dx + dz * dz == 1 && hashCorner(p, dx, dy, dz);
                            put(p, dx, y0 + height + dy, dz, light ? Mat.SHROOMLIGHT : wart, true);
                        }
                    }
                }
            }
            // The step of 2r visits only dz = -r and dz = r, hanging two wart blocks at the cap's
            // edges two blocks below the top.
            for (int dz = -r; dz <= r; dz += 2 * r) put(p, 0, y0 + height - 2, dz, wart, true);
        }

        void cogumelo(CosmosVariedTerrain.Ponto p, int y0, boolean red, int height) {
            for (int y = 0; y < height; y++) put(p, 0, y0 + y, 0, Mat.MUSHROOM_STEM, false);
            // The red cap is a hollow ring two layers high closed by a 3x3 top; the brown cap is a
            // single flat layer at the stem top without its four corners.
            if (red) {
                for (int dy = 0; dy <= 2; dy++) {
                    int r = dy == 2 ? 1 : 2;
                    for (int dz = -r; dz <= r; dz++) {
                        for (int dx = -r; dx <= r; dx++) {
                            if (dy >= 2 || Math.abs(dx) >= 2 || Math.abs(dz) >= 2) {
                                put(p, dx, y0 + height - 2 + dy, dz, Mat.RED_MUSHROOM_BLOCK, true);
                            }
                        }
                    }
                }
            } else {
                for (int dz = -3; dz <= 3; dz++) {
                    for (int dx = -3; dx <= 3; dx++) {
                        if (Math.abs(dx) + Math.abs(dz) < 6) put(p, dx, y0 + height, dz, Mat.BROWN_MUSHROOM_BLOCK, true);
                    }
                }
            }
        }

        /**
         * Boulders appear on dry ground in rocky or open biomes; the material depends on climate
         * and roll.
         */
        void rocha(CosmosVariedTerrain.Ponto p, CosmosVariedTerrain.Coluna base, double roll) {
            if (base.molhada()) return;
            double chance = switch (base.bioma()) {
                case DESERTO_VERMELHO, CRATERAS, REGOLITO, MARE, CRATERA_LUNAR -> 0.3;
                case BASALTO -> 0.25;
                case CAMPINA, ENCOSTA, PEDREGAL, TUNDRA -> 0.25;
                case CINZAS -> 0.2;
                default -> 0;
            };
            if (p.roll2() >= chance) return;
            Mat m = switch (clima) {
                case TEMPERATE -> roll < 0.4 ? Mat.MOSSY_COBBLESTONE : roll < 0.7 ? Mat.COBBLESTONE : Mat.ANDESITE;
                case ARID -> roll < 0.5 ? Mat.SANDSTONE : Mat.TERRACOTTA;
                case FROZEN -> Mat.STONE;
                case VOLCANIC -> roll < 0.5 ? Mat.BLACKSTONE : Mat.BASALT;
                case BARREN -> roll < 0.5 ? Mat.GRANITE : Mat.RED_SANDSTONE;
                case LUNAR -> roll < 0.5 ? Mat.ANDESITE : Mat.TUFF;
                default -> Mat.COBBLESTONE;
            };
            // A roll above 0.7 makes a radius-2 boulder, otherwise radius 1.
            int r = 1 + (roll > 0.7 ? 1 : 0);
            int y0 = base.altura();
            for (int dy = 0; dy <= r; dy++) {
                for (int dz = -r; dz <= r; dz++) {
                    for (int dx = -r; dx <= r; dx++) {
                        // The doubled dy term flattens the dome. It starts at the surface height
                        // but writes only into air, so the ground block stays.
                        if (dx * dx + dy * dy * 2 + dz * dz <= r * r + 1) put(p, dx, y0 + dy, dz, m, true);
                    }
                }
            }
            if (clima == CosmosPlanetClimate.FROZEN) put(p, 0, y0 + r + 1, 0, Mat.SNOW, true);
        }

        void pinaculo(CosmosVariedTerrain.Ponto p, CosmosVariedTerrain.Coluna base, double roll) {
            if (base.molhada()) return;
            double chance = switch (base.bioma()) {
                case CANION, PLANALTO -> 0.2;
                case DESERTO_VERMELHO, PLANALTO_VERMELHO -> 0.1;
                case OBSIDIANA -> 0.35;
                case CRISTAIS -> 0.5;
                case GEODO -> 0.25;
                case SELVA_DISTORCIDA, FLORESTA_CARMESIM, CAMPO_FUNGICO, JARDIM_DE_MUSGO -> 0.06;
                case BASALTO -> 0.2;
                case ESPINHOS_DE_GELO -> 0.7;
                default -> 0;
            };
            // roll2 decides whether anything is built; roll sets size and material.
            if (p.roll2() >= chance) return;
            int y0 = base.altura() + 1;
            CosmosVariedTerrain.Bioma b = base.bioma();
            if (b == CosmosVariedTerrain.Bioma.ESPINHOS_DE_GELO) {
                // Ice spikes are 10..25 tall and made of packed ice all the way up.
                espinho(p, y0, 10 + (int) (roll * 16), Mat.PACKED_ICE, Mat.PACKED_ICE);
                return;
            }
            if (b == CosmosVariedTerrain.Bioma.CRISTAIS || b == CosmosVariedTerrain.Bioma.GEODO) {
                espinho(p, y0, 6 + (int) (roll * 13), roll < 0.5 ? Mat.AMETHYST_BLOCK : Mat.CALCITE, Mat.AMETHYST_BLOCK);
                // Four amethyst clusters are scattered around crystal spires; the odd dz entries
                // are raised one block.
                for (int[] d : new int[][]{{2, 0}, {-2, 1}, {0, 2}, {1, -2}}) {
                    put(p, d[0], y0 + (d[1] & 1), d[1], Mat.AMETHYST_CLUSTER, true);
                }
                return;
            }
            if (b == CosmosVariedTerrain.Bioma.OBSIDIANA) {
                espinho(p, y0, 5 + (int) (roll * 10), Mat.OBSIDIAN, Mat.CRYING_OBSIDIAN);
                return;
            }
            if (b == CosmosVariedTerrain.Bioma.BASALTO) {
                for (int[] d : new int[][]{{0, 0}, {1, 0}, {0, 1}, {-1, 1}, {1, -1}}) {
                    // A clump of five basalt columns of height 3..9, each height from a hash of
                    // its own position.
                    int h = 3 + (int) (CosmosVariedTerrain.unitOf(CosmosVariedTerrain.hash(seed, p.x() + d[0], p.z() + d[1])) * 7);
                    for (int y = 0; y < h; y++) put(p, d[0], y0 + y, d[1], Mat.BASALT, false);
                }
                return;
            }
            // Alien planets replace the default banded pillar with an arch.
            if (clima == CosmosPlanetClimate.ALIEN) {
                arco(p, y0, roll);
                return;
            }
            // Default banded pillar 6..15 tall: radius 2 for the bottom three and top two layers,
            // radius 1 between. Colours follow absolute height so they match the terrain bands.
            int h = 6 + (int) (roll * 10);
            for (int y = 0; y < h; y++) {
                int r = y > h - 3 ? 2 : y < 3 ? 2 : 1;
                for (int dz = -r; dz <= r; dz++) {
                    for (int dx = -r; dx <= r; dx++) {
                        if (dx * dx + dz * dz <= r * r) put(p, dx, y0 + y, dz, banda(y0 + y), false);
                    }
                }
            }
        }

        /**
         * Cone tapering from height / 6 (at least 1) at the base to 0.4 at the top; the top 20%
         * uses the tip material. Example: height 18 gives base 3, and at y 9 a radius of 3 * 0.5 +
         * 0.4 = 1.9.
         */
        void espinho(CosmosVariedTerrain.Ponto p, int y0, int height, Mat body, Mat tip) {
            int base = Math.max(1, height / 6);
            for (int y = 0; y < height; y++) {
                double r = base * (1.0 - (double) y / height) + 0.4;
                int ri = (int) Math.ceil(r);
                for (int dz = -ri; dz <= ri; dz++) {
                    for (int dx = -ri; dx <= ri; dx++) {
                        if (dx * dx + dz * dz <= r * r) put(p, dx, y0 + y, dz, y > height * 0.8 ? tip : body, false);
                    }
                }
            }
        }

        /** Arco: tramo curvo sobre dos patas, con una vara en la cima. */
        void arco(CosmosVariedTerrain.Ponto p, int y0, double roll) {
            // Semicircular arch spanning 2 * span + 1 blocks along x or z. Each step places one
            // block on the curve; both end columns are filled from one below the ground to the
            // curve, and an end rod tops the centre.
            Mat m = roll < 0.5 ? Mat.PURPUR_BLOCK : Mat.END_STONE_BRICKS;
            int span = 4 + (int) (roll * 4), h = 6 + (int) (roll * 5);
            boolean alongX = roll < 0.5;
            for (int s = -span; s <= span; s++) {
                double t = (double) s / span;
                int top = y0 + (int) Math.round(h * Math.sqrt(Math.max(0, 1 - t * t)));
                int dx = alongX ? s : 0, dz = alongX ? 0 : s;
                put(p, dx, top, dz, m, false);
                if (Math.abs(s) == span) for (int y = y0 - 1; y < top; y++) put(p, dx, y, dz, m, false);
            }
            put(p, 0, y0 + h + 1, 0, Mat.END_ROD, true);
        }

        /**
         * Coral clusters grow only on submerged reef floors. They replace water only and stop
         * below the liquid surface, so they never stick out of the sea.
         */
        void coral(CosmosVariedTerrain.Ponto p, CosmosVariedTerrain.Coluna base, double roll) {
            if (base.bioma() != CosmosVariedTerrain.Bioma.RECIFE || !base.molhada()) return;
            Mat[] corals = {Mat.TUBE_CORAL_BLOCK, Mat.BRAIN_CORAL_BLOCK, Mat.BUBBLE_CORAL_BLOCK, Mat.FIRE_CORAL_BLOCK, Mat.HORN_CORAL_BLOCK};
            Mat m = corals[(int) (roll * corals.length)];
            int y0 = base.altura() + 1, h = 1 + (int) (p.roll2() * 3);
            for (int dy = 0; dy < h; dy++) {
                for (int dz = -1; dz <= 1; dz++) {
                    for (int dx = -1; dx <= 1; dx++) {
                        // The first layer is a plus shape with diagonals, upper layers a plain
                        // plus shape.
                        if (Math.abs(dx) + Math.abs(dz) <= 1 + (dy == 0 ? 1 : 0) && y0 + dy < base.nivelLiquido()
                                && at(p, dx, y0 + dy, dz) == Mat.WATER) {
                            put(p, dx, y0 + dy, dz, m, false);
                        }
                    }
                }
            }
        }

        /** Estructuras del chunk: ruinas (solo antes de la v9), jefe, recompensa y acampamentos. */
        void estruturas() {
            // Grid ruins exist only before version 9. The lair, nest and camps are visited for
            // every chunk, and each writer returns early when the chunk is too far away.
            if (versao < 9) grade(176549L, 96, 0.45, 14, this::ruina);
            Marcos marcos = marcos(seed, clima, radius, versao);
            if (marcos.covil() != null) marcos.covil().write(this);
            if (marcos.ninho() != null) marcos.ninho().write(this);
            for (CosmosPlanetFactions.Faccao faccao : CosmosPlanetFactions.of(seed, clima, radius, versao)) {
                for (CosmosPlanetFactions.Acampamento campo : faccao.acampamentos()) {
                    acampamento(faccao, campo);
                }
            }
        }

        /**
         * Acampamento de una facción: plataforma terraplenada, construcciones según el estilo
         * de la facción y un baúl con botín.
         */
        void acampamento(CosmosPlanetFactions.Faccao faccao, CosmosPlanetFactions.Acampamento a) {
            // Camps are drawn only for chunks whose centre lies within 30 blocks per axis of the
            // camp centre.
            if (Math.abs(CosmosPlanetTerrain.wrap(wx(8) - a.x(), period)) > 30
                    || Math.abs(CosmosPlanetTerrain.wrap(wz(8) - a.z(), period)) > 30) return;
            // An anchor for put and at at the camp centre.
            CosmosVariedTerrain.Ponto c = new CosmosVariedTerrain.Ponto(a.x(), a.z(), 0, 0, 0);
            int y0 = a.chao();
            Mat bandeira = Mat.FACTION_WOOL[Math.floorMod(faccao.cor(), Mat.FACTION_WOOL.length)];
            // Terraplén
            for (int dz = -14; dz <= 14; dz++) {
                for (int dx = -14; dx <= 14; dx++) {
                    if (dx * dx + dz * dz > 14 * 14) continue;
                    for (int y = y0 - 3; y <= y0; y++) {
                        Mat m = at(c, dx, y, dz);
                        if (m != null && !m.solid()) put(c, dx, y, dz, tampa(), false);
                    }
                    for (int y = y0 + 1; y <= y0 + 6; y++) {
                        Mat m = at(c, dx, y, dz);
                        if (m != null && m.solid()) put(c, dx, y, dz, Mat.AIR, false);
                    }
                }
            }
            switch (faccao.estilo()) {
                case ESCAMOSA -> { // aldea de cabañas en círculo
                    // Five huts on a radius-9 circle, each door facing the centre, around a fire
                    // pit with four banners at radius 5.
                    for (int i = 0; i < 5; i++) {
                        double ang = i * Math.PI * 2 / 5 + 0.4;
                        cabana(c, (int) Math.round(Math.cos(ang) * 9), y0, (int) Math.round(Math.sin(ang) * 9),
                                Mat.MUD_BRICKS, Mat.PACKED_MUD, ang);
                    }
                    fogueira(c, y0, Mat.MUD_BRICKS);
                    for (int i = 0; i < 4; i++) {
                        estandarte(c, (int) Math.round(Math.cos(i * Math.PI / 2 + 0.8) * 5), y0,
                                (int) Math.round(Math.sin(i * Math.PI / 2 + 0.8) * 5), bandeira, Mat.BONE_BLOCK);
                    }
                }
                case COLMEIA -> { // montículos de colmena
                    // Each row is {dx, dz, radius, height} of one hive mound.
                    int[][] mounds = {{0, 0, 6, 9}, {9, 4, 4, 6}, {-7, 6, 4, 5}, {3, -9, 3, 5}};
                    for (int[] m : mounds) colmeia(c, m[0], y0, m[1], m[2], m[3], bandeira);
                }
                case HORDA -> { // empalizada, tiendas y estandartes
                    // A palisade of 72 posts on radius 13 with heights 3..5; the angles near pi /
                    // 2, on the positive z side, are skipped to leave the entrance.
                    for (int i = 0; i < 72; i++) {
                        double ang = i * Math.PI * 2 / 72;
                        if (Math.abs(ang - Math.PI / 2) < 0.2) continue; // hueco del acceso
                        int px = (int) Math.round(Math.cos(ang) * 13), pz = (int) Math.round(Math.sin(ang) * 13);
                        int h = 3 + (i * 7 % 3);
                        for (int y = 1; y <= h; y++) put(c, px, y0 + y, pz, Mat.SPRUCE_LOG, false);
                    }
                    for (int i = 0; i < 3; i++) {
                        double ang = i * Math.PI * 2 / 3 - 0.3;
                        cabana(c, (int) Math.round(Math.cos(ang) * 7), y0, (int) Math.round(Math.sin(ang) * 7),
                                Mat.COBBLESTONE, Mat.SPRUCE_PLANKS, ang);
                    }
                    fogueira(c, y0, Mat.COBBLESTONE);
                    // Two banners flank the entrance gap at z 13.
                    for (int s = -1; s <= 1; s += 2) estandarte(c, s * 2, y0, 13, bandeira, Mat.SPRUCE_LOG);
                }
                case CIRCULO -> { // obelisco central y círculo de pilares
                    // A 14-high quartz obelisk, 5 wide for its first two layers and 3 wide above,
                    // striped with purpur every fifth layer, crowned with a froglight and four end
                    // rods.
                    int h = 14;
                    for (int y = 1; y <= h; y++) {
                        int r = y < 3 ? 2 : 1;
                        for (int dz = -r; dz <= r; dz++) {
                            for (int dx = -r; dx <= r; dx++) {
                                put(c, dx, y0 + y, dz, y % 5 == 0 ? Mat.PURPUR_PILLAR : Mat.SMOOTH_QUARTZ, false);
                            }
                        }
                    }
                    put(c, 0, y0 + h + 1, 0, Mat.PEARLESCENT_FROGLIGHT, false);
                    for (int[] d : new int[][]{{1, 0}, {-1, 0}, {0, 1}, {0, -1}}) put(c, d[0], y0 + h + 1, d[1], Mat.END_ROD, false);
                    // Six quartz pillars on radius 8, each capped with the faction flag block and
                    // an end rod.
                    for (int i = 0; i < 6; i++) {
                        double ang = i * Math.PI / 3;
                        int px = (int) Math.round(Math.cos(ang) * 8), pz = (int) Math.round(Math.sin(ang) * 8);
                        for (int y = 1; y <= 4; y++) put(c, px, y0 + y, pz, Mat.QUARTZ_PILLAR, false);
                        put(c, px, y0 + 5, pz, bandeira, false);
                        put(c, px, y0 + 6, pz, Mat.END_ROD, false);
                    }
                    for (int dz = -4; dz <= 4; dz++) {
                        for (int dx = -4; dx <= 4; dx++) {
                            if (dx * dx + dz * dz <= 16) put(c, dx, y0, dz, Mat.SMOOTH_QUARTZ, false);
                        }
                    }
                }
                default -> { }
            }
            // Every camp gets one chest three blocks north of the centre; it is recorded only in
            // the chunk that holds it.
            bau(c, 0, y0 + 1, -3, "dragonminez:chests/planet_camp", "south");
        }

        /** Material de tierra batida del claro, según clima. */
        Mat tampa() {
            // Fill used to level camp floors.
            return switch (clima) {
                case ARID -> Mat.SAND;
                case FROZEN -> Mat.SNOW_BLOCK;
                case VOLCANIC -> Mat.BLACKSTONE;
                case BARREN -> Mat.RED_SAND;
                case LUNAR -> Mat.LIGHT_GRAY_CONCRETE_POWDER;
                case CRYSTALLINE -> Mat.CALCITE;
                case TEMPERATE, OCEANIC, ALIEN -> Mat.DIRT;
                default -> Mat.STONE;
            };
        }

        /** Cabaña 5x5: paredes, puerta orientada según {@code ang}, techo y linterna. */
        void cabana(CosmosVariedTerrain.Ponto c, int cx, int y0, int cz, Mat wall, Mat roof, double ang) {
            // The door is placed on the side facing away from ang, toward the camp centre.
            // Example: ang 0 gives a door at (-2, 0) relative to the hut.
            int doorX = (int) Math.round(-Math.cos(ang) * 2), doorZ = (int) Math.round(-Math.sin(ang) * 2);
            for (int y = 1; y <= 4; y++) {
                for (int dz = -2; dz <= 2; dz++) {
                    for (int dx = -2; dx <= 2; dx++) {
                        int d = dx * dx + dz * dz;
                        // Walls form the ring with squared distance 3..5 on layers 1..3, the top
                        // layer uses roof material, and layer 4 is a small cap of squared distance
                        // up to 2.
                        if (y == 4) { if (d <= 2) put(c, cx + dx, y0 + y, cz + dz, roof, false); }
                        else if (d <= 5 && d >= 3) {
                            if (y <= 2 && dx == doorX && dz == doorZ) continue;
                            put(c, cx + dx, y0 + y, cz + dz, y == 3 ? roof : wall, false);
                        }
                    }
                }
            }
            put(c, cx, y0 + 1, cz, Mat.LANTERN, false);
        }

        /** Fogata con aro de {@code ring} alrededor. */
        void fogueira(CosmosVariedTerrain.Ponto c, int y0, Mat ring) {
            // Eight ring blocks around the centre at floor level, with a campfire above the
            // centre.
            for (int dz = -1; dz <= 1; dz++) {
                for (int dx = -1; dx <= 1; dx++) {
                    if (dx != 0 || dz != 0) put(c, dx, y0, dz, ring, false);
                }
            }
            put(c, 0, y0 + 1, 0, Mat.CAMPFIRE, false);
        }

        /** Banner: a four-block pole with the flag on top and one flag block hanging to the side. */
        void estandarte(CosmosVariedTerrain.Ponto c, int dx, int y0, int dz, Mat flag, Mat pole) {
            // Spruce poles stay spruce; any other pole material becomes a dark oak fence, and the
            // bone-block case shows only in the top block.
            Mat haste = pole == Mat.SPRUCE_LOG ? Mat.SPRUCE_LOG : Mat.DARK_OAK_FENCE;
            for (int y = 1; y <= 4; y++) put(c, dx, y0 + y, dz, haste, false);
            put(c, dx, y0 + 5, dz, flag, false);
            put(c, dx, y0 + 4, dz + 1, flag, false);
            put(c, dx, y0 + 6, dz, pole == Mat.BONE_BLOCK ? Mat.BONE_BLOCK : flag, false);
        }

        /** Hollow dome-shaped hive with two entrances, a light inside and a marker block on top. */
        void colmeia(CosmosVariedTerrain.Ponto c, int cx, int y0, int cz, int r, int h, Mat marca) {
            // Half ellipsoid of radius r and height h. Normalised distances above 0.62 form the
            // shell, inner cells above the floor are hollowed, and two doorways at heights 1..2
            // open toward +x and -z.
            for (int y = 0; y <= h; y++)
                for (int dz = -r; dz <= r; dz++) for (int dx = -r; dx <= r; dx++) {
                    double e = (double) (dx * dx + dz * dz) / (r * r) + Math.pow((double) y / h, 2);
                    if (e > 1) continue;
                    boolean shell = e > 0.62;
                    boolean hole = y >= 1 && y <= 2 && (dz == 0 && dx == r - 1 || dx == 0 && dz == -(r - 1));
                    Mat m;
                    if (hole) m = Mat.AIR;
                    else if (shell) m = (dx * 3 + dz * 5 + y) % 7 == 0 ? Mat.HONEYCOMB_BLOCK
                            : (y + dx) % 4 == 0 ? Mat.MUD_BRICKS : Mat.PACKED_MUD;
                    else if (y >= 1) m = Mat.AIR; // interior oco
                    else continue;
                    put(c, cx + dx, y0 + y, cz + dz, m, false);
                }
            put(c, cx, y0 + h - 1, cz, Mat.SHROOMLIGHT, false);
            put(c, cx, y0 + h + 1, cz, marca, false);
        }

        // --- ruins ---
        void ruina(CosmosVariedTerrain.Ponto p, CosmosVariedTerrain.Coluna base, double roll) {
            // Ruins skip gas planets and the central 48 blocks.
            if (clima == CosmosPlanetClimate.GAS || Math.hypot(p.x(), p.z()) < 48) return;
            // mutually exclusive: a ruin is never drawn inside another structure's radius
            Marco covil = CosmosVariedPlan.covil(seed, clima, radius, versao);
            Marco ninho = CosmosVariedPlan.ninho(seed, clima, radius, versao);
            for (Marco marco : new Marco[]{covil, ninho}) {
                if (marco != null && dist(p.x(), p.z(), marco.x(), marco.z()) < 40) return;
            }
            for (CosmosPlanetFactions.Faccao faccao
                    : CosmosPlanetFactions.of(seed, clima, radius, versao)) {
                for (CosmosPlanetFactions.Acampamento campo : faccao.acampamentos()) {
                    if (dist(p.x(), p.z(), campo.x(), campo.z()) < 40) return;
                }
            }
            int y0 = base.altura();
            boolean wet = base.molhada();
            // on water, only oceanic planets build ruins
            if (wet && clima != CosmosPlanetClimate.OCEANIC) return;
            Mat brick = tijolo();
            Mat alt = tijoloAlt();
            Mat light = luz();
            // Each climate has its own ruin types; temperate, frozen, arid and barren planets
            // choose between two with roll.
            switch (clima) {
                case TEMPERATE, FROZEN -> {
                    if (roll < 0.5) circulo(p, y0, brick, alt); else torre(p, y0, brick, alt, light);
                }
                case OCEANIC -> {
                    if (wet) ruinaSubmersa(p, y0, base.nivelLiquido()); else torre(p, y0, Mat.STONE_BRICKS, Mat.MOSSY_STONE_BRICKS, Mat.SEA_LANTERN);
                }
                case ARID, BARREN -> { if (roll < 0.5) obelisco(p, y0, brick, alt, light); else arcoDeArenito(p, y0, brick); }
                case LUNAR -> circulo(p, y0, Mat.END_STONE_BRICKS, Mat.SMOOTH_STONE);
                case VOLCANIC -> obelisco(p, y0, Mat.OBSIDIAN, Mat.CRYING_OBSIDIAN, Mat.MAGMA_BLOCK);
                case CRYSTALLINE -> circulo(p, y0, Mat.QUARTZ_PILLAR, Mat.AMETHYST_BLOCK);
                case ALIEN -> obelisco(p, y0, Mat.POLISHED_BLACKSTONE_BRICKS, Mat.CRYING_OBSIDIAN, Mat.END_ROD);
                case GAS -> {}
            }
            // 30% of ruins get a loot chest
            if (p.roll2() < 0.3) {
                // The chest location must match the chosen ruin. Obelisks cover a 5x5 base, so
                // their chest goes 3 blocks east, beside it; other ruins use (1, 1).
                boolean obelisk = clima == CosmosPlanetClimate.VOLCANIC || clima == CosmosPlanetClimate.ALIEN
                        || ((clima == CosmosPlanetClimate.ARID || clima == CosmosPlanetClimate.BARREN) && roll < 0.5);
                bau(p, obelisk ? 3 : 1, y0 + 1, obelisk ? 0 : 1, "dragonminez:chests/planet_ruin", "south");
            }
        }

        /**
         * Eight pillars on a radius-6 ring, 3..5 tall from a hash, with lintel caps on the
         * even-numbered ones and one lintel block at the centre.
         */
        void circulo(CosmosVariedTerrain.Ponto p, int y0, Mat pillar, Mat lintel) {
            for (int a = 0; a < 8; a++) {
                double ang = a * Math.PI / 4;
                int dx = (int) Math.round(Math.cos(ang) * 6);
                int dz = (int) Math.round(Math.sin(ang) * 6);
                int h = 3 + (int) (CosmosVariedTerrain.unitOf(CosmosVariedTerrain.hash(seed, p.x() + a, p.z())) * 3);
                for (int y = 0; y < h; y++) put(p, dx, y0 + 1 + y, dz, pillar, false);
                if (a % 2 == 0) put(p, dx, y0 + 1 + h, dz, lintel, false);
            }
            put(p, 0, y0 + 1, 0, lintel, false);
        }

        /**
         * Ring tower of radius 2.3..3.3 and height 8..13. Above 55% of its height, a block is
         * dropped when its decay hash is below y / h, so the top crumbles more the higher it goes.
         * Low decay values become the alternate brick.
         */
        void torre(CosmosVariedTerrain.Ponto p, int y0, Mat brick, Mat alt, Mat light) {
            int h = 8 + (int) (p.roll() * 6);
            for (int y = 0; y < h; y++)
                for (int dz = -3; dz <= 3; dz++) for (int dx = -3; dx <= 3; dx++) {
                    double d = Math.hypot(dx, dz);
                    if (d > 3.3 || d < 2.3) continue;
                    double decay = CosmosVariedTerrain.unitOf(CosmosVariedTerrain.hash(seed ^ 0x70EL, p.x() * 97L + dx * 13L + y, p.z() * 89L + dz));
                    if (y > h * 0.55 && decay < (double) y / h) continue; // decaimento de topo
                    // A doorway two blocks tall... three layers (y 0..2) are left open at (0, 3).
                    if (dx == 0 && dz == 3 && y < 3) continue; // porta
                    put(p, dx, y0 + 1 + y, dz, decay < 0.3 ? alt : brick, false);
                }
            for (int dz = -2; dz <= 2; dz++) for (int dx = -2; dx <= 2; dx++)
                if (dx * dx + dz * dz <= 5) put(p, dx, y0, dz, brick, false);
            put(p, 0, y0 + 1, 0, light, false);
        }

        /**
         * Accent slab 5x5 at ground level, a 3x3 base for two layers, then a single column striped
         * with accent every fourth layer, capped with the light block.
         */
        void obelisco(CosmosVariedTerrain.Ponto p, int y0, Mat body, Mat accent, Mat top) {
            int h = 9 + (int) (p.roll() * 6);
            for (int dz = -2; dz <= 2; dz++) for (int dx = -2; dx <= 2; dx++) put(p, dx, y0, dz, accent, false);
            for (int y = 1; y <= h; y++) {
                int r = y < 3 ? 1 : 0;
                for (int dz = -r; dz <= r; dz++) for (int dx = -r; dx <= r; dx++)
                    put(p, dx, y0 + y, dz, y % 4 == 0 ? accent : body, false);
            }
            put(p, 0, y0 + h + 1, 0, top, false);
        }

        /**
         * A fixed three-block-wide sandstone arch along x spanning 11 blocks, with solid legs on
         * its two outermost steps at each end.
         */
        void arcoDeArenito(CosmosVariedTerrain.Ponto p, int y0, Mat brick) {
            int span = 5, h = 7;
            for (int s = -span; s <= span; s++) {
                double t = (double) s / span;
                int top = y0 + (int) Math.round(h * Math.sqrt(Math.max(0, 1 - t * t)));
                for (int w = -1; w <= 1; w++) {
                    put(p, s, top, w, brick, false);
                    if (Math.abs(s) >= span - 1) for (int y = y0; y < top; y++) put(p, s, y, w, brick, false);
                }
            }
        }

        /**
         * Submerged ruin: a 9x9 prismarine floor with broken walls 1..4 tall on its edge, cut off
         * below the sea surface, and a sea lantern in the middle.
         */
        void ruinaSubmersa(CosmosVariedTerrain.Ponto p, int y0, int sea) {
            for (int dz = -4; dz <= 4; dz++) for (int dx = -4; dx <= 4; dx++) {
                boolean wall = Math.abs(dx) == 4 || Math.abs(dz) == 4;
                put(p, dx, y0, dz, Mat.PRISMARINE_BRICKS, false);
                if (wall) {
                    int h = 1 + (int) (CosmosVariedTerrain.unitOf(CosmosVariedTerrain.hash(seed ^ 0x5BL, p.x() + dx, p.z() + dz)) * 4);
                    for (int y = 1; y <= h && y0 + y < sea; y++) put(p, dx, y0 + y, dz, y == h ? Mat.DARK_PRISMARINE : Mat.PRISMARINE, false);
                }
            }
            put(p, 0, y0 + 1, 0, Mat.SEA_LANTERN, false);
        }

        /** Places a chest only when the offset falls inside this chunk. */
        void bau(CosmosVariedTerrain.Ponto p, int dx, int y, int dz, String loot, String facing) {
            // The chest and its record are added together, only for a built column in this chunk
            // at a valid height, so no Bau exists without its block.
            int i = Math.floorMod(p.x() + dx - x0, period), k = Math.floorMod(p.z() + dz - z0, period);
            if (i > 15 || k > 15 || y <= 0 || y >= depth || colunas[k * 16 + i] == null) return;
            set(i, y, k, Mat.CHEST);
            baus.add(new Bau(i, y, k, loot, facing));
        }

        /** Material estrutural de cada clima. */
        Mat tijolo() { return switch (clima) {
            case TEMPERATE -> Mat.STONE_BRICKS;
            case FROZEN -> Mat.STONE_BRICKS;
            case OCEANIC -> Mat.PRISMARINE_BRICKS;
            case ARID -> Mat.CUT_SANDSTONE;
            case BARREN -> Mat.CUT_RED_SANDSTONE;
            case LUNAR -> Mat.END_STONE_BRICKS;
            case VOLCANIC -> Mat.POLISHED_BLACKSTONE_BRICKS;
            case CRYSTALLINE -> Mat.QUARTZ_BLOCK;
            case ALIEN -> Mat.PURPUR_BLOCK;
            case GAS -> Mat.WHITE_TERRACOTTA;
        }; }

        Mat tijoloAlt() { return switch (clima) {
            case TEMPERATE -> Mat.MOSSY_STONE_BRICKS;
            case FROZEN -> Mat.PACKED_ICE;
            case OCEANIC -> Mat.DARK_PRISMARINE;
            case ARID -> Mat.CHISELED_SANDSTONE;
            case BARREN -> Mat.RED_SANDSTONE;
            case LUNAR -> Mat.SMOOTH_STONE;
            case VOLCANIC -> Mat.GILDED_BLACKSTONE;
            case CRYSTALLINE -> Mat.AMETHYST_BLOCK;
            case ALIEN -> Mat.PURPUR_PILLAR;
            case GAS -> Mat.ORANGE_TERRACOTTA;
        }; }

        Mat luz() { return switch (clima) {
            case TEMPERATE, ARID -> Mat.GLOWSTONE;
            case FROZEN, OCEANIC -> Mat.SEA_LANTERN;
            case BARREN -> Mat.OCHRE_FROGLIGHT;
            case LUNAR, CRYSTALLINE -> Mat.PEARLESCENT_FROGLIGHT;
            case VOLCANIC -> Mat.SHROOMLIGHT;
            case ALIEN -> Mat.VERDANT_FROGLIGHT;
            case GAS -> Mat.GLOWSTONE;
        }; }

        // --- ore veins ---
        double veiaChance(double weight) {
            // Per-block ore chance, scaled by the caller's weight. Example: richness 50 gives
            // 0.0016 + 0.003 = 0.0046, and with weight 1.4 that is 0.00644.
            return (0.0016 + richness * 0.00006) * weight;
        }

        /** Turns the block into an ore pocket when the climate has ores, clearing it to air. */
        void veia(int i, int y, int k, String facing, Mat host) {
            // Gas planets get no ore (minerio returns null) and the block stays as it is.
            String ore = minerio(u(3045, i, y, k));
            if (ore == null) return;
            double r = u(3046, i, y, k);
            // About 55% of pockets are clusters, the rest small.
            String forma = r < 0.55 ? "aglomerado" : "pequeno";
            veias.add(new Veia(i, y, k, ore, facing, forma, rochaDe(host), quantidade(u(3047, i, y, k))));
            set(i, y, k, Mat.AIR);
        }

        /**
         * Eight directions in 45-degree steps; FAIXAS gives each the same label as its opposite,
         * so a spur's shape name depends only on its axis.
         */
        private static final int[][] RUMOS = {
                {1, 0}, {1, 1}, {0, 1}, {-1, 1}, {-1, 0}, {-1, -1}, {0, -1}, {1, -1}};
        private static final String[] FAIXAS = {
                "veia_x", "diagonal_b", "veia_z", "diagonal_a", "veia_x", "diagonal_b", "veia_z", "diagonal_a"};

        /**
         * Places surface ore outcrops on a world grid: a central node, up to two short spurs and a few
         * loose pebbles around it. Richness changes frequency and amount.
         */
        void veiasDeSuperficie() {
            if (clima == CosmosPlanetClimate.GAS) return;
            // Grid chance rises from 1% at richness 0 to 7.7% at richness 100.
            grade(3048, 11, 0.01 + richness * 0.00067, 6, (p, base, roll) -> {
                if (base.molhada() || Math.hypot(p.x(), p.z()) < 30) return;
                // away from rocky biomes and slopes only about a quarter of the grid heads place ore
                if (!rochoso(base.bioma()) && !encosta(p.x(), p.z(), base.altura()) && p.roll2() > 0.25) return;
                String ore = minerio(roll);
                if (ore == null) return;
                int y0 = base.altura();
                afloramento(p, 0, 0, y0, ore, "aglomerado",
                        quantidade(uw(3049, p.x(), 0, p.z())));
                // Direction of the first spur, 0..7.
                int d1 = (int) (uw(3050, p.x(), 0, p.z()) * 8);
                double nSpurs = uw(3051, p.x(), 0, p.z());
                // Spur count: 20% none, 55% one, 25% two.
                int spurs = nSpurs < 0.20 ? 0 : nSpurs < 0.75 ? 1 : 2;
                // The second spur turns 2 or 3 directions (90 or 135 degrees) either way from the
                // first, wrapped by floorMod.
                int d2 = Math.floorMod(d1 + (uw(3051, p.x(), 1, p.z()) < 0.5 ? 2 : 3)
                        * (uw(3051, p.x(), 2, p.z()) < 0.5 ? 1 : -1), 8);
                for (int s = 0; s < spurs; s++) {
                    int d = s == 0 ? d1 : d2;
                    // Only the first spur on planets richer than 50 can reach two blocks, and then
                    // only 30% of the time.
                    int len = s == 0 && richness > 50 && uw(3052, p.x(), 0, p.z()) < 0.30 ? 2 : 1;
                    for (int step = 1; step <= len; step++)
                        afloramento(p, RUMOS[d][0] * step, RUMOS[d][1] * step, y0, ore, FAIXAS[d],
                                quantidade(uw(3052, p.x(), step + 2 * s + 1, p.z())) - 2);
                }
                // Up to three pebbles 2..3.6 blocks from the centre; any that round into the
                // central 3x3 are skipped.
                int pebbles = (int) (uw(3053, p.x(), 0, p.z()) * 3.2);
                for (int n = 0; n < pebbles; n++) {
                    double a = uw(3053, p.x(), 1 + n, p.z()) * Math.PI * 2;
                    double dist = 2.0 + uw(3054, p.x(), n, p.z()) * 1.6;
                    int dx = (int) Math.round(Math.cos(a) * dist), dz = (int) Math.round(Math.sin(a) * dist);
                    if (Math.abs(dx) <= 1 && Math.abs(dz) <= 1) continue;
                    afloramento(p, dx, dz, y0, ore, "pequeno", 2 + (int) (uw(3055, p.x(), n, p.z()) * 2.5));
                }
            });
        }

        /** Places one exposed ore node on dry solid ground, clearing any plants standing there. */
        void afloramento(CosmosVariedTerrain.Ponto p, int dx, int dz, int y0, String ore,
                         String forma, int quantidade) {
            // Outcrop pieces outside this chunk are left to the chunk that holds them.
            int i = Math.floorMod(p.x() + dx - x0, period), k = Math.floorMod(p.z() + dz - z0, period);
            if (i > 15 || k > 15) return;
            CosmosVariedTerrain.Coluna col = colunas[k * 16 + i];
            // Needs a dry column within one block of the node's base height, so nodes do not float
            // over ledges or sink into pits.
            if (col == null || col.molhada() || Math.abs(col.altura() - y0) > 1) return;
            int y = col.altura() + 1;
            Mat ground = get(i, y - 1, k), here = get(i, y, k);
            if (!ground.solid() || (here != Mat.AIR && !isPlant(here) && here != Mat.SNOW)) return;
            // Only one node per cell; later pieces landing on an occupied cell are dropped.
            for (Veia v : veias) if (v.localX() == i && v.localZ() == k && v.y() == y) return;
            boolean plant = isPlant(here);
            set(i, y, k, Mat.AIR);
            // Clearing a plant also clears plants stacked above it, such as the upper half of tall
            // grass.
            for (int up = y + 1; plant && up < depth && isPlant(get(i, up, k)); up++) set(i, up, k, Mat.AIR);
            veias.add(new Veia(i, y, k, ore, "up", forma, rochaDe(ground), Math.max(2, Math.min(10, quantidade))));
        }

        /**
         * Biomes where surface ore always places; elsewhere it needs a slope or a 25% roll.
         */
        static boolean rochoso(CosmosVariedTerrain.Bioma b) {
            return switch (b) {
                case ENCOSTA, PICOS_NEVADOS, PLANALTO, CANION, PEDREGAL, PICOS_GELADOS, ESPINHOS_DE_GELO,
                        BASALTO, CINZAS, OBSIDIANA, CONE, CRISTAIS, TUFO, GEODO, FALESIA, DESERTO_VERMELHO,
                        CRATERAS, PLANALTO_VERMELHO, REGOLITO, MARE, CRATERA_LUNAR, PILAR -> true;
                default -> false;
            };
        }

        /**
         * Treats the point as a slope when opposite samples two blocks away differ by 3 or more,
         * or when the highest of them stands 3 or more above the point.
         */
        boolean encosta(int x, int z, int altura) {
            int a = amostra(x + 2, z).altura(), b = amostra(x - 2, z).altura();
            int c = amostra(x, z + 2).altura(), d = amostra(x, z - 2).altura();
            return Math.max(Math.abs(a - b), Math.abs(c - d)) >= 3
                    || Math.max(Math.max(a, b), Math.max(c, d)) - altura >= 3;
        }

        /**
         * Ore count 2..10. Example: roll 0.5 and richness 50 give rich 0.675 and 0.5^1.6 of about
         * 0.33, so 2 + floor(2.0) = 4.
         */
        int quantidade(double roll) {
            double rich = 0.35 + 0.65 * richness / 100.0;
            return Math.max(2, Math.min(10, 2 + (int) Math.floor(Math.pow(roll, 1.6) * 9 * rich)));
        }

        /** Sorteia o minerio pelos pesos de cada clima. */
        String minerio(double roll) {
            // Weighted pick per climate. Example: temperate weights total 28.4; roll 0.5 gives
            // 14.2, which passes coal (8) and stops at iron (6.2 - 7 < 0).
            String[] ores; double[] weights;
            switch (clima) {
                case TEMPERATE -> { ores = new String[]{"carvao", "ferro", "cobre", "ouro", "lapis", "redstone", "diamante", "esmeralda"};
                    weights = new double[]{8, 7, 5, 2, 2, 2, 0.8, 0.6}; }
                case FROZEN -> { ores = new String[]{"ferro", "lapis", "carvao", "diamante"};
                    weights = new double[]{6, 4, 4, 1.2}; }
                case OCEANIC -> { ores = new String[]{"cobre", "lapis", "esmeralda", "ferro"};
                    weights = new double[]{6, 4, 1.0, 3}; }
                case ARID -> { ores = new String[]{"ouro", "cobre", "redstone", "ferro", "esmeralda"};
                    weights = new double[]{5, 6, 3, 3, 0.8}; }
                case BARREN -> { ores = new String[]{"ferro", "cobre", "gete", "ouro"};
                    weights = new double[]{6, 5, 1.0, 2}; }
                case LUNAR -> { ores = new String[]{"ferro", "gete", "diamante", "lapis"};
                    weights = new double[]{6, 1.4, 0.9, 2}; }
                case VOLCANIC -> { ores = new String[]{"gete", "ouro", "redstone", "diamante", "carvao"};
                    weights = new double[]{1.6, 4, 4, 1.0, 3}; }
                case CRYSTALLINE -> { ores = new String[]{"diamante", "esmeralda", "lapis", "redstone"};
                    weights = new double[]{1.6, 1.4, 5, 3}; }
                case ALIEN -> { ores = new String[]{"kikono", "esmeralda", "cobre", "redstone"};
                    weights = new double[]{3, 1.2, 3, 2}; }
                // GAS, the only climate not listed, has no ore.
                default -> { return null; }
            }
            double total = 0;
            for (double w : weights) total += w;
            double pick = roll * total;
            for (int n = 0; n < ores.length; n++) {
                pick -= weights[n];
                if (pick < 0) return ores[n];
            }
            // Reached only if rounding leaves pick at or above 0 after every weight; the last ore
            // is returned.
            return ores[ores.length - 1];
        }

        /**
         * Groups the host block into one of three rock labels stored on each vein; unlisted hosts
         * fall back to "pedra".
         */
        String rochaDe(Mat host) {
            return switch (host) {
                case DEEPSLATE, BASALT, SMOOTH_BASALT, BLACKSTONE, OBSIDIAN, CRYING_OBSIDIAN, TUFF, MAGMA_BLOCK,
                        POLISHED_BLACKSTONE_BRICKS -> "ardosia";
                case NETHERRACK, END_STONE, WARPED_NYLIUM, CRIMSON_NYLIUM, MYCELIUM, MOSS_BLOCK, RED_SAND,
                        RED_SANDSTONE, GRANITE, TERRACOTTA, ORANGE_TERRACOTTA, RED_TERRACOTTA, BROWN_TERRACOTTA,
                        YELLOW_TERRACOTTA, MUD, PACKED_MUD, CUT_RED_SANDSTONE -> "namek";
                default -> "pedra";
            };
        }

        /**
         * A vein stays only if its cell is air and the block on the side it faces away from is
         * solid. Side checks that would cross the chunk edge return false.
         */
        boolean apoiada(Veia v) {
            if (get(v.localX(), v.y(), v.localZ()) != Mat.AIR) return false;
            return switch (v.facing()) {
                case "up" -> get(v.localX(), v.y() - 1, v.localZ()).solid();
                case "down" -> get(v.localX(), v.y() + 1, v.localZ()).solid();
                case "south" -> v.localZ() > 0 && get(v.localX(), v.y(), v.localZ() - 1).solid();
                case "north" -> v.localZ() < 15 && get(v.localX(), v.y(), v.localZ() + 1).solid();
                case "east" -> v.localX() > 0 && get(v.localX() - 1, v.y(), v.localZ()).solid();
                case "west" -> v.localX() < 15 && get(v.localX() + 1, v.y(), v.localZ()).solid();
                default -> false;
            };
        }

        /**
         * Wrapped Euclidean distance, truncated to int.
         */
        int dist(int ax, int az, int bx, int bz) {
            return (int) Math.hypot(CosmosPlanetTerrain.wrap(ax - bx, period),
                    CosmosPlanetTerrain.wrap(az - bz, period));
        }
    }

    /**
     * Underground boss chamber: an ellipsoid with horizontal radius RX and vertical radius RY,
     * deep below the surface. A sloping corridor rises from it to an entrance 30 blocks closer to
     * the planet origin.
     */
    private static final class Covil {

        final int x, z, ground, cy, floor, ex, ez, eground;
        final CosmosPlanetClimate clima;
        static final int RX = 13, RY = 8;

        private Covil(CosmosPlanetClimate clima, int x, int z, int ground, int ex, int ez, int eground) {
            this.clima = clima;
            this.x = x;
            this.z = z;
            this.ground = ground;
            // The two candidates reduce to ground - 22, with a minimum of 16. Example: ground 50
            // gives cy 28 and floor 23, so the chamber top at 36 sits 14 blocks under the surface.
            this.cy = Math.max(16, Math.min(ground - RY - 6, ground - RY - 14));
            this.floor = cy - 5;
            this.ex = ex;
            this.ez = ez;
            this.eground = eground;
        }

        static Covil of(long seed, CosmosPlanetClimate clima, int radius, int versao) {
            if (clima == CosmosPlanetClimate.GAS) return null;
            int period = CosmosPlanetTerrain.period(radius);
            // Up to 24 seeded tries at 20..32% of the period from the origin; the first one that
            // passes every test wins.
            for (int attempt = 0; attempt < 24; attempt++) {
                double ang = CosmosPlanetClimate.unit(seed, 1792L + attempt) * Math.PI * 2.0;
                double dist = period * (0.20 + 0.12 * CosmosPlanetClimate.unit(seed, 1856L + attempt));
                int x = (int) CosmosPlanetTerrain.wrap(Math.cos(ang) * dist, period);
                int z = (int) CosmosPlanetTerrain.wrap(Math.sin(ang) * dist, period);
                CosmosVariedTerrain.Coluna c = CosmosVariedTerrain.sample(seed, clima, x, z, radius, versao);
                // The lair needs dry ground at least 34 high.
                if (c.molhada() || c.altura() < 34) continue;
                double back = Math.hypot(x, z);
                // The entrance lies 30 blocks from the lair along the line toward the planet
                // origin.
                int ex = (int) Math.round(x - (x / back) * 30.0);
                int ez = (int) Math.round(z - (z / back) * 30.0);
                CosmosVariedTerrain.Coluna e = CosmosVariedTerrain.sample(seed, clima, ex, ez, radius, versao);
                if (e.molhada()) continue;
                Covil candidate = new Covil(clima, x, z, c.altura(), ex, ez, e.altura());
                if (candidate.dry(seed, radius, versao)) return candidate;
            }
            return null;
        }

        /**
         * Rejects a site when any of 16 points just outside the chamber is wet or lacks three
         * blocks of roof above it. It also rejects sites where the corridor line would pass
         * through water or come within four blocks of the surface after its first two samples.
         */
        boolean dry(long seed, int radius, int versao) {
            for (int a = 0; a < 16; a++) {
                double ang = a * Math.PI / 8.0;
                CosmosVariedTerrain.Coluna c = CosmosVariedTerrain.sample(seed, clima,
                        (int) (x + Math.cos(ang) * (RX + 2)), (int) (z + Math.sin(ang) * (RX + 2)), radius, versao);
                if (c.molhada() || c.altura() < cy + RY + 3) return false;
            }
            for (int s = 0; s <= 10; s++) {
                double t = s / 10.0;
                int px = (int) Math.round(ex + (x - ex) * t);
                int pz = (int) Math.round(ez + (z - ez) * t);
                CosmosVariedTerrain.Coluna c = CosmosVariedTerrain.sample(seed, clima, px, pz, radius, versao);
                double ty = eground + (floor + 2 - eground) * t;
                if (c.molhada() || (s > 1 && c.altura() < ty + 4)) return false;
            }
            return true;
        }

        void write(Chunk ch) {
            // The chamber and corridor can only touch chunks whose centre is within 64 blocks per
            // axis.
            if (Math.abs(CosmosPlanetTerrain.wrap(ch.wx(8) - x, ch.period)) > 64.0
                    || Math.abs(CosmosPlanetTerrain.wrap(ch.wz(8) - z, ch.period)) > 64.0) return;
            Mat brick = ch.tijolo(), alt = ch.tijoloAlt(), light = ch.luz();
            double dirX = ex - x, dirZ = ez - z, len = Math.hypot(dirX, dirZ);
            // Corridor target: a point RX - 2 into the chamber on the entrance side.
            double sx = x + (dirX / len) * (RX - 2), sz = z + (dirZ / len) * (RX - 2);
            for (int k = 0; k < 16; k++) {
                for (int i = 0; i < 16; i++) {
                    if (ch.colunas[k * 16 + i] == null) continue;
                    double dx = CosmosPlanetTerrain.wrap(ch.wx(i) - x, ch.period);
                    double dz = CosmosPlanetTerrain.wrap(ch.wz(k) - z, ch.period);
                    double horiz = Math.hypot(dx, dz);
                    // hollow the ellipsoid chamber and pave its floor
                    for (int y = floor - 1; y <= cy + RY + 1 && horiz <= RX + 2; y++) {
                        double e = (dx * dx) / (RX * RX) + Math.pow(y - cy, 2) / (double) (RY * RY)
                                + (dz * dz) / (RX * RX);
                        if (y == floor - 1 && horiz <= RX) {
                            ch.set(i, y, k, horiz < 4 ? brick : alt);
                        } else if (y >= floor && e < 1.0) ch.set(i, y, k, Mat.AIR);
                    }
                    // six pillars around the chamber, each with a light
                    for (int a = 0; a < 6; a++) {
                        double ang = a * Math.PI / 3.0 + 0.3;
                        // Six pillars at radius RX - 3.5. Each column within 1.2 of a pillar
                        // centre is filled from the floor until it reaches the ellipsoid shell,
                        // with a light at floor + 3.
                        if (Math.hypot(dx - Math.cos(ang) * (RX - 3.5), dz - Math.sin(ang) * (RX - 3.5)) < 1.2) {
                            for (int y = floor; y <= cy + RY; y++) {
                                double e = (Math.pow(Math.cos(ang) * (RX - 3.5), 2)
                                        + Math.pow(Math.sin(ang) * (RX - 3.5), 2)) / (RX * RX)
                                        + Math.pow(y - cy, 2) / (double) (RY * RY);
                                if (e >= 1.05) break;
                                ch.set(i, y, k, y == floor + 3 ? light : (y + a) % 4 == 0 ? alt : brick);
                            }
                        }
                    }
                    // sloped corridor from the entrance down to the chamber
                    double ax = CosmosPlanetTerrain.wrap(ch.wx(i) - ex, ch.period);
                    double az = CosmosPlanetTerrain.wrap(ch.wz(k) - ez, ch.period);
                    double bx = CosmosPlanetTerrain.wrap(sx - ex, ch.period);
                    double bz = CosmosPlanetTerrain.wrap(sz - ez, ch.period);
                    // Projects the column onto the entrance-to-chamber segment, clamped to its
                    // ends. The corridor is hollow within 2.4 blocks of the line and paved below,
                    // with its centre rising linearly from eground + 1 at the entrance to floor +
                    // 2.
                    double t = Math.max(0, Math.min(1, (ax * bx + az * bz) / (bx * bx + bz * bz)));
                    double off = Math.hypot(ax - bx * t, az - bz * t);
                    if (off >= 3.2) continue;
                    double centerY = eground + 1 + (floor + 2 - eground - 1) * t;
                    for (int y = (int) Math.floor(centerY - 2); y <= centerY + 3; y++) {
                        if (y <= 0) continue;
                        if (off < 2.4 && y > centerY - 2) ch.set(i, y, k, Mat.AIR);
                        else if (y <= centerY - 1.5 && off < 2.4) ch.set(i, y, k, alt);
                    }
                }
            }
            CosmosVariedTerrain.Ponto e = new CosmosVariedTerrain.Ponto(ex, ez, 0, 0, 0);
            CosmosVariedTerrain.Ponto c = new CosmosVariedTerrain.Ponto(x, z, 0, 0, 0);
            // Unit vector across the corridor, used to place two light-capped gate pillars 3
            // blocks to each side of the entrance and a lintel between them.
            double px = -dirZ / len, pz = dirX / len;
            for (int side = -1; side <= 1; side += 2) {
                int ox = (int) Math.round(px * 3 * side), oz = (int) Math.round(pz * 3 * side);
                for (int y = 1; y <= 5; y++) ch.put(e, ox, eground + y, oz, y == 5 ? light : brick, false);
            }
            for (int s = -3; s <= 3; s++) {
                ch.put(e, (int) Math.round(px * s), eground + 6, (int) Math.round(pz * s), alt, false);
            }
            // Fourteen floor decorations on rings of radius 4..10, cobwebs on every third one,
            // placed only into air.
            for (int n = 0; n < 14; n++) {
                double ang = CosmosVariedTerrain.unitOf(CosmosVariedTerrain.hash(45285L, x + n, z)) * Math.PI * 2;
                double r = 4 + n % 7;
                ch.put(c, (int) (Math.cos(ang) * r), floor, (int) (Math.sin(ang) * r),
                        n % 3 == 0 ? Mat.COBWEB : Mat.BONE_BLOCK, true);
            }
            // The chest sits on the far side of the chamber from the entrance and faces along the
            // dominant entrance axis.
            ch.bau(c, (int) Math.round(-dirX / len * (RX - 3)), floor, (int) Math.round(-dirZ / len * (RX - 3)),
                    "dragonminez:chests/planet_lair",
                    Math.abs(dirX) > Math.abs(dirZ) ? (dirX > 0 ? "east" : "west") : (dirZ > 0 ? "south" : "north"));
            // Five ore veins along the chamber wall at radius RX - 1, added only where the floor
            // cell is air over solid ground in this chunk.
            for (int a = 0; a < 5; a++) {
                double ang = a * 1.3 + 0.5;
                int vx = (int) Math.round(Math.cos(ang) * (RX - 1));
                int vz = (int) Math.round(Math.sin(ang) * (RX - 1));
                int i = Math.floorMod(x + vx - ch.x0, ch.period), k = Math.floorMod(z + vz - ch.z0, ch.period);
                if (i < 16 && k < 16 && ch.get(i, floor, k) == Mat.AIR && ch.get(i, floor - 1, k).solid()) {
                    ch.veia(i, floor, k, "up", ch.get(i, floor - 1, k));
                }
            }
        }
    }

    /**
     * Raised platform on a tapering rock pillar, used as the reward site and reported as a flying
     * marker.
     */
    private static final class Ninho {

        final int x, z, ground, top;

        private Ninho(int x, int z, int ground, int top) {
            this.x = x;
            this.z = z;
            this.ground = ground;
            this.top = top;
        }

        /**
         * Up to 24 seeded tries at 22..32% of the period, skipping any within 70 blocks of the
         * lair. The first remaining try is accepted whatever its terrain, so null means every try
         * was too close.
         */
        static Ninho of(long seed, CosmosPlanetClimate clima, int radius, Covil lair, int versao) {
            int period = CosmosPlanetTerrain.period(radius);
            for (int attempt = 0; attempt < 24; attempt++) {
                double ang = CosmosPlanetClimate.unit(seed, 2048L + attempt) * Math.PI * 2.0;
                double dist = period * (0.22 + 0.10 * CosmosPlanetClimate.unit(seed, 2112L + attempt));
                int x = (int) CosmosPlanetTerrain.wrap(Math.cos(ang) * dist, period);
                int z = (int) CosmosPlanetTerrain.wrap(Math.sin(ang) * dist, period);
                if (lair != null && Math.hypot(CosmosPlanetTerrain.wrap(x - lair.x, period),
                        CosmosPlanetTerrain.wrap(z - lair.z, period)) < 70.0) continue;
                CosmosVariedTerrain.Coluna c = CosmosVariedTerrain.sample(seed, clima, x, z, radius, versao);
                // Top height is surface + 16, clamped to 62..84. Example: ground 40 gives 62;
                // ground 70 gives 84.
                int top = Math.min(84, Math.max(c.altura() + 16, 62));
                return new Ninho(x, z, c.altura(), top);
            }
            return null;
        }

        void write(Chunk ch) {
            // The platform has radius 8, so only chunks whose centre is within 24 per axis can
            // hold any of it.
            if (Math.abs(CosmosPlanetTerrain.wrap(ch.wx(8) - x, ch.period)) > 24
                    || Math.abs(CosmosPlanetTerrain.wrap(ch.wz(8) - z, ch.period)) > 24) return;
            Mat brick = ch.tijolo(), alt = ch.tijoloAlt(), light = ch.luz();
            CosmosVariedTerrain.Ponto p = new CosmosVariedTerrain.Ponto(x, z, 0, 0, 0);
            for (int y = 1; y <= top; y++) {
                // Pillar radius narrows from 7 at the bottom toward 4.5 near the top, then widens
                // to 8 for the top two layers. Example: top 62 and y 31 give 4.5 + 2.5 * 0.5 =
                // 5.75.
                double r = y >= top - 1 ? 8.0 : 4.5 + 2.5 * (1 - y / (double) top);
                int ri = (int) Math.ceil(r);
                for (int dz = -ri; dz <= ri; dz++) {
                    for (int dx = -ri; dx <= ri; dx++) {
                        if (dx * dx + dz * dz > r * r) continue;
                        Mat cur = ch.at(p, dx, y, dz);
                        if (cur == null) continue;
                        // The top layer is paved with a sparse alternate-brick pattern. Lower
                        // layers fill empty or non-solid cells, and rebuild everything from two
                        // below ground level upward, with climate rock or gas bands.
                        if (y == top) {
                            ch.put(p, dx, y, dz, (Math.abs(dx) + Math.abs(dz)) % 5 == 0 ? alt : brick, false);
                        } else if (!cur.solid() || y > ground - 2) {
                            ch.put(p, dx, y, dz, ch.clima == CosmosPlanetClimate.GAS
                                    ? ch.banda(y) : ch.rocha(CosmosVariedTerrain.Bioma.ENCOSTA, y, 8, 8), false);
                        }
                    }
                }
            }
            // Eight posts on radius 7 rise four blocks above the platform, each topped with a
            // light.
            for (int a = 0; a < 8; a++) {
                double ang = a * Math.PI / 4.0;
                int dx = (int) Math.round(Math.cos(ang) * 7), dz = (int) Math.round(Math.sin(ang) * 7);
                for (int y = 1; y <= 4; y++) ch.put(p, dx, top + y, dz, y == 4 ? light : brick, false);
            }
            // A ring of Manhattan distance 2..3 around the centre is the nest rim: dark prismarine
            // on oceanic and gas planets, hay elsewhere.
            for (int dz = -2; dz <= 2; dz++) {
                for (int dx = -2; dx <= 2; dx++) {
                    int d = Math.abs(dx) + Math.abs(dz);
                    if (d >= 2 && d <= 3) ch.put(p, dx, top + 1, dz, ch.clima == CosmosPlanetClimate.OCEANIC
                            || ch.clima == CosmosPlanetClimate.GAS ? Mat.DARK_PRISMARINE : Mat.HAY_BLOCK, false);
                }
            }
            ch.put(p, 0, top + 1, 0, light, false);
        }
    }
}

package com.dragonminez.champions.cosmos;

import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Builds per-chunk terrain plans for varied cosmos planets: the material table, the plan and
 * marker records, and the entry points that assemble a chunk or locate the special markers.
 */
public final class CosmosVariedPlan {
    public static final int DEPTH = 96;

    /** Bloco logico do plano: ID Minecraft + propriedades textuais estaveis. */
    public enum Mat {
        AIR("air"), BEDROCK("bedrock"), WATER("water"), LAVA("lava"),
        STONE("stone"), DEEPSLATE("deepslate"), COBBLESTONE("cobblestone"), MOSSY_COBBLESTONE("mossy_cobblestone"),
        ANDESITE("andesite"), GRANITE("granite"), TUFF("tuff"), CALCITE("calcite"),
        GRAVEL("gravel"), CLAY("clay"), DIRT("dirt"), COARSE_DIRT("coarse_dirt"),
        /**
         * Several constants share one block id and differ only in props. Each is still its own
         * ordinal, so the props string is what tells them apart.
         */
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
        /**
         * The constant name and the emitted id differ here, and only id is written out.
         */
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
        public final String id;
        public final String props;
        public static final Mat[] FACTION_WOOL = { RED_WOOL, ORANGE_WOOL, YELLOW_WOOL, LIME_WOOL, CYAN_WOOL, BLUE_WOOL, PURPLE_WOOL, MAGENTA_WOOL, BLACK_WOOL };

        /**
         * An empty props string means no properties beyond the block's defaults.
         */
        Mat(String id) { this(id, ""); }
        Mat(String id, String props) { this.id = id; this.props = props; }

        /**
         * Anything not listed here counts as solid, so a new non-solid constant must be added to
         * this case list or it is treated as solid.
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
         * Lava is liquid but not agua, and agua also covers the underwater plants and corals.
         */
        public boolean liquid() { return this == WATER || this == LAVA; }
        /**
         * Defaults to false, so new underwater materials must be listed here explicitly.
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
     * The byte values in a plan are indices into this array, so reordering or inserting Mat
     * constants changes which block every stored byte means.
     */
    private static final Mat[] MATS = Mat.values();

    static {
        // Materials are stored as ordinal bytes read back with & 0xFF, so at most 256 constants
        // fit. Adding the 257th entry fails here, at class load, rather than silently wrapping
        // indices in Plano.at.
        if (MATS.length > 256) throw new IllegalStateException("CosmosVariedPlan stores materials as unsigned bytes");
    }
    /**
     * Static and shared by every caller, so it is a concurrent map.
     */
    private static final ConcurrentHashMap<ChaveMarcos, Marcos> MARCOS = new ConcurrentHashMap<>();
    private static final Mat[] BANDAS_GAS = { Mat.WHITE_TERRACOTTA, Mat.ORANGE_TERRACOTTA, Mat.YELLOW_TERRACOTTA, Mat.BROWN_TERRACOTTA, Mat.LIGHT_GRAY_TERRACOTTA, Mat.RED_TERRACOTTA };
    /**
     * Seven entries with TERRACOTTA at both ends, whereas BANDAS_GAS has six and no plain
     * TERRACOTTA.
     */
    private static final Mat[] BANDAS = { Mat.TERRACOTTA, Mat.ORANGE_TERRACOTTA, Mat.RED_TERRACOTTA, Mat.YELLOW_TERRACOTTA, Mat.BROWN_TERRACOTTA, Mat.WHITE_TERRACOTTA, Mat.TERRACOTTA };

    public record Bau(int localX, int y, int localZ, String lootTable, String facing) {}
    public record Veia(int localX, int y, int localZ, String minerio, String facing, String forma, String rocha, int quantidade) {}
    /**
     * mats holds one byte per block for a 16x16 column grid. baus and veias are the chests and
     * veins that survive chunk assembly.
     */
    public record Plano(byte[] mats, CosmosVariedTerrain.Bioma[] biomas, int[] alturas, List<Bau> baus, List<Veia> veias) {
        /**
         * Layout is column-major: each of the 16x16 columns holds depth() consecutive y values.
         * For example, with depth 96, x=3, z=2, y=10 maps to (2*16+3)*96+10 = 3370. The & 0xFF is
         * needed because ordinals 128..255 would otherwise read as negative bytes.
         */
        public Mat at(int localX, int y, int localZ) { return MATS[mats[(localZ * 16 + localX) * depth() + y] & 0xFF]; }
        /**
         * Depth comes from the array length rather than DEPTH, so a plan of any height works as
         * long as mats.length is a multiple of 256. For example, 24576 bytes gives 96.
         */
        public int depth() { return mats.length / 256; }
    }
    public record Marco(int x, int y, int z, boolean voador) {}
    private CosmosVariedPlan() {}

    public static Plano chunk(long seed, CosmosPlanetClimate clima, int radius, int buildRadius, int richness, int chunkX, int chunkZ, int centerX, int centerZ) {
        // Callers that omit the version get 7, which uses the classic decorar path.
        return chunk(seed, clima, radius, buildRadius, richness, chunkX, chunkZ, centerX, centerZ, 7);
    }

    public static Plano chunk(long seed, CosmosPlanetClimate clima, int radius, int buildRadius, int richness, int chunkX, int chunkZ, int centerX, int centerZ, int versao) {
        // Richness is clamped to 0..100. Chunk origin is passed relative to the planet centre. For
        // example, chunkX=2 with centerX=40 gives 32-40 = -8.
        Chunk c = new Chunk(seed, clima, radius, buildRadius, Math.max(0, Math.min(100, richness)), chunkX * 16 - centerX, chunkZ * 16 - centerZ, versao);
        // Version 9 and above uses a separate pipeline. Terrain, caves, formations, structures,
        // buildings, decoration and surface veins run in this order, each working on the blocks
        // left by the one before.
        if (versao >= 9) {
            CosmosPlanV9.terreno(c);
            c.cavernas();
            CosmosPlanV9.formacoes(c);
            c.estruturas();
            CosmosConstrucoesV9.construir(c);
            CosmosPlanV9.decorar(c);
            c.veiasDeSuperficie();
            // Veins are pruned last, after every step that can place or remove blocks. Any vein
            // for which apoiada is false at that point is dropped.
            c.veias.removeIf(v -> !c.apoiada(v));
            return new Plano(c.mats, c.biomas, c.alturas, c.baus, c.veias);
        }
        c.terreno(); c.cavernas(); c.formacoes();
                c.estruturas();
                // Only the decorating step depends on the version-8 check. The call after the
                // semicolon is outside the else, so it runs for every version below 9.
                if (versao >= 8) c.decorarV8(); else c.decorar(); c.veiasDeSuperficie();
                c.veias.removeIf(v -> !c.apoiada(v));
                return new Plano(c.mats, c.biomas, c.alturas, c.baus, c.veias);
    }

    /**
     * Marker lookups default to version 8, not the 7 used by chunk.
     */
    public static Marco covil(long seed, CosmosPlanetClimate clima, int radius) { return covil(seed, clima, radius, 8); }
    public static Marco ninho(long seed, CosmosPlanetClimate clima, int radius) { return ninho(seed, clima, radius, 8); }

    public static Marco covil(long seed, CosmosPlanetClimate clima, int radius, int versao) {
        Covil c = marcos(seed, clima, radius, versao).covil;
        // Returns null when there is no covil. Otherwise y is one above its floor, and the marker
        // is not flagged as flying.
        return c == null ? null : new Marco(c.x, c.floor + 1, c.z, false);
    }

    public static Marco ninho(long seed, CosmosPlanetClimate clima, int radius, int versao) {
        Ninho n = marcos(seed, clima, radius, versao).ninho;
        // Returns null when there is no ninho. Otherwise y is five above its top, and the marker
        // is flagged as flying.
        return n == null ? null : new Marco(n.x, n.top + 5, n.z, true);
    }

    private record Marcos(Covil covil, Ninho ninho) {}
    /**
     * The key carries one boolean in place of the version number, so cache entries can only differ
     * on that flag and not on the exact version.
     */
    private record ChaveMarcos(long seed, CosmosPlanetClimate clima, int radius, boolean v9) {}
}

package com.dragonminez.champions.cosmos;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

public final class CosmosVariedPlan {

    private static final Mat[] MATS = Mat.values();

    private static final ConcurrentHashMap<ChaveMarcos, Marcos> MARCOS;
    private static final Mat[] BANDAS_GAS;
    private static final Mat[] BANDAS;

    public record Bau(int localX, int y, int localZ, String lootTable, String facing) {}

    public record Veia(int localX, int y, int localZ, String minerio, String facing, String forma, String rocha, int quantidade) {}

    private record Marcos(Covil covil, Ninho ninho) {}
    private record ChaveMarcos(long seed, CosmosPlanetClimate clima, int radius, boolean v9) {}

    private static Marcos marcos(long seed, CosmosPlanetClimate clima, int radius, int versao) {
        // Past 512 entries the whole cache is dropped rather than evicted one by one. Memory stays
        // bounded, and the next calls simply rebuild their entries.
        if (MARCOS.size() > 512) MARCOS.clear();
        // The key keeps only whether the version is 9 or later. Every version at or above 9 shares
        // one entry, and every version below shares another.
        boolean v9 = versao >= 9;
        return MARCOS.computeIfAbsent(new ChaveMarcos(seed, clima, radius, v9), k -> {
            Covil covil = Covil.of(seed, clima, radius, versao);
            return new Marcos(covil, Ninho.of(seed, clima, radius, covil, versao));
        });
    }

    /**
     * Builds one 16x16 column area starting at world column x0, z0. Every per-column array is
     * indexed as k * 16 + i.
     */
    static final class Chunk {
        final long seed;
        final CosmosPlanetClimate clima;
        final int radius;
        final int period;
        final int buildRadius;
        final int richness;
        final byte[] mats;
        final CosmosVariedTerrain.Bioma[] biomas = new CosmosVariedTerrain.Bioma[256];
        final int[] alturas = new int[256];
        final CosmosVariedTerrain.Coluna[] colunas = new CosmosVariedTerrain.Coluna[256];
        final List<Bau> baus = new ArrayList<>();
        final List<Veia> veias = new ArrayList<>();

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
            this.variante = CosmosPlanetBiomes.variante(seed);
            this.depth = versao >= 9 ? 176 : 96;
            // Layout is one run of depth bytes per column: (k * 16 + i) * depth + y. For i=3, k=2,
            // y=10 and depth 96, that is 35 * 96 + 10 = 3370.
            this.mats = new byte[256 * depth];
            // A height of -1 marks a column that was never sampled because it lies outside
            // buildRadius.
            Arrays.fill(alturas, -1);
        }

        final int x0;
        final int z0;
        final int versao;
        final int variante;
        final int depth;

        /**
         * Coordinates wrap by the planet period, so every hash and noise lookup tiles seamlessly
         * across the wrap seam.
         */
        int wx(int i) {
            return (int) CosmosPlanetTerrain.wrap(x0 + i, period);
        }

        int wz(int k) {
            return (int) CosmosPlanetTerrain.wrap(z0 + k, period);
        }


        Mat get(int i, int y, int k) {
            // Heights outside 0..depth-1 read as AIR. The & 0xff turns the signed byte back into
            // an ordinal from 0 to 255, so Mat can hold at most 256 constants.
            return y < 0 || y >= depth ? Mat.AIR : MATS[mats[(k * 16 + i) * depth + y] & 0xff];
        }

        void set(int i, int y, int k, Mat m) {
            // Writes to y 0 and to unsampled columns are ignored. Unsampled columns therefore keep
            // whatever ordinal 0 is.
            if (y <= 0 || y >= depth) return;
            if (colunas[k * 16 + i] == null) return;
            mats[(k * 16 + i) * depth + y] = (byte) m.ordinal();
        }

        double mancha(int i, int y, int k) {
            double n = CosmosTerrainV9.fbm(seed ^ 0x3a7c4L, wx(i), wz(k), period,
                    Math.max(4, period / 8), 2) * 0.9 + 0.5;
            double ruido = u(1505L, i, y, k) - 0.5;
            // fbm * 0.9 + 0.5 is jittered by up to ±0.08, then clamped to [0, 0.999]. This keeps r
            // below 1, like the plain hash branch.
            return Math.max(0d, Math.min(0.999d, n + ruido * 0.16d));
        }

        CosmosVariedTerrain.Coluna amostra(int x, int z) {
            return CosmosVariedTerrain.sample(seed, clima, x, z, radius, versao);
        }

        long h(long salt, int i, int y, int k) {
            // y is folded into the x term with a factor of 31, so each block of a column hashes
            // differently.
            return CosmosVariedTerrain.hash(seed ^ salt, wx(i) * 31L + y, wz(k));
        }

        double u(long salt, int i, int y, int k) {
            return CosmosVariedTerrain.unitOf(h(salt, i, y, k));
        }

        /**
         * Takes coordinates that have already been wrapped, unlike u, which wraps the local
         * offsets itself.
         */
        double uw(long salt, int wx, int y, int wz) {
            return CosmosVariedTerrain.unitOf(CosmosVariedTerrain.hash(seed ^ salt, wx * 31L + y, wz));
        }

        void terreno() {
            for (int k = 0; k < 16; k++) {
                for (int i = 0; i < 16; i++) {
                    int lx = x0 + i;
                    int lz = z0 + k;
                    // Columns beyond buildRadius on either axis are left empty. Their colunas
                    // entry stays null, so later set calls skip them.
                    if (Math.abs(lx) > buildRadius || Math.abs(lz) > buildRadius) continue;
                    CosmosVariedTerrain.Coluna c = amostra(lx, lz);
                    int col = k * 16 + i;
                    colunas[col] = c;
                    biomas[col] = c.bioma();
                    alturas[col] = c.altura();
                    set(i, 0, k, Mat.BEDROCK);
                    // set refuses y 0, so bedrock is written straight into the array here.
                    mats[col * depth] = (byte) Mat.BEDROCK.ordinal();
                    // Terrain is capped at depth - 1 even when the sampled height is taller.
                    for (int y = 1; y <= c.altura() && y < depth; y++) set(i, y, k, material(c, y, i, k));
                    if (c.molhada()) {
                        Mat liquido = clima == CosmosPlanetClimate.VOLCANIC ? Mat.LAVA : Mat.WATER;
                        for (int y = c.altura() + 1; y <= c.nivelLiquido() && y < depth; y++) set(i, y, k, liquido);
                        // Ice replaces only the top liquid block. If that level is at or above
                        // depth, set drops the write.
                        if (c.bioma() == CosmosVariedTerrain.Bioma.LAGO_CONGELADO) set(i, c.nivelLiquido(), k, Mat.ICE);
                    }
                }
            }
        }

        Mat material(CosmosVariedTerrain.Coluna c, int y, int i, int k) {
            int top = c.altura();
            // This local shadows the depth field. It means blocks below the surface, where 0 is
            // the top block.
            int depth = top - y;
            CosmosVariedTerrain.Bioma b = c.bioma();
            // From three blocks down, the rock layer takes over from the biome topsoil.
            if (depth >= 3) return rocha(b, y, i, k);
            boolean surface = depth == 0;
            // From version 9 on, the roll comes from smooth noise, so choices form patches instead
            // of per-block speckle.
            double r = versao >= 9 ? mancha(i, y, k) : u(1505L, i, y, k);
            return switch (b) {
                case CAMPINA, FLORESTA -> surface ? (b == CosmosVariedTerrain.Bioma.FLORESTA && r < 0.15 ? Mat.PODZOL : Mat.GRASS_BLOCK) : Mat.DIRT;
                case TAIGA -> surface ? (r < 0.45 ? Mat.PODZOL : Mat.GRASS_BLOCK) : Mat.DIRT;
                case ENCOSTA -> surface ? (r < (versao >= 9 ? 0.68 : 0.50) ? Mat.GRASS_BLOCK : (r < 0.85 ? Mat.STONE : Mat.ANDESITE)) : Mat.STONE;
                case PICOS_NEVADOS -> surface ? Mat.SNOW_BLOCK : Mat.STONE;
                case LAGO -> r < 0.5 ? Mat.GRAVEL : Mat.SAND;
                case DUNAS -> depth < 3 ? Mat.SAND : Mat.SANDSTONE;
                case PLANALTO, CANION -> surface && b == CosmosVariedTerrain.Bioma.PLANALTO ? Mat.RED_SAND : banda(y);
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
                case SAVANA -> surface
                        ? (campo(23162L, i, k, 10) > 0.25 ? Mat.COARSE_DIRT : Mat.GRASS_BLOCK) : Mat.DIRT;
                case SALGUEIRAL -> surface
                        ? (r < 0.3 ? Mat.MUD : (r < 0.42 ? Mat.MOSS_BLOCK : Mat.GRASS_BLOCK)) : (r < 0.5 ? Mat.MUD : Mat.DIRT);
                case MANGUEZAL -> surface
                        ? (r < 0.75 ? Mat.MUD : Mat.GRASS_BLOCK) : Mat.MUD;
                case PLANALTO_ALTO -> surface
                        ? (campo(39450L, i, k, 8) > 0.35
                                ? (r < 0.5 ? Mat.STONE : Mat.ANDESITE) : Mat.GRASS_BLOCK) : Mat.DIRT;
                case PICOS_FRAGMENTADOS -> surface
                        ? (r < 0.6 ? Mat.STONE : (r < 0.85 ? Mat.ANDESITE : Mat.GRAVEL)) : Mat.STONE;
                case CANION_ESTRATIFICADO -> surface && r < 0.3 ? Mat.RED_SAND : banda(y);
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

        Mat rocha(CosmosVariedTerrain.Bioma b, int y, int i, int k) {
            // The threshold uses y 0, so it is fixed per column and varies between 14 and 16.
            boolean deep = y < 14 + (int) (u(3566L, i, 0, k) * 3);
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

        Mat banda(int y) {
            Mat[] bands = clima == CosmosPlanetClimate.GAS ? BANDAS_GAS : BANDAS;
            if (bandOffset < 0) {
                // The offset is derived from the seed alone, so every chunk of a planet picks the
                // same offset.
                bandOffset = (int) (CosmosPlanetClimate.unit(seed, 47629L) * bands.length);
            }
            // Each band is two blocks thick. floorMod keeps the index valid for negative y. For
            // example, y=10, offset 3 and 8 bands gives (5 + 3) % 8 = 0.
            int idx = Math.floorMod(y / 2 + bandOffset, bands.length);
            return bands[idx];
        }

        enum TemaCaverna { ESTALACTITES, EXUBERANTE, GELO, CRISTAL, FUNGOS, MAGMA, FOSSEIS, NUA }

        record Cavernas(double tunel, double salao, boolean fendas,
                        double geodos, TemaCaverna tema, TemaCaverna tema2) {}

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
            // r1 is below 1, so the index stays in range. Primary and secondary themes may be the
            // same.
            TemaCaverna primario = temas[(int) (r1 * temas.length)];
            TemaCaverna secundario = temas[(int) (r2 * temas.length)];
            // Outside crystalline and lunar climates, geodes need r3 < 0.35. Fissures need r3 >
            // 0.45, so those planets never get both.
            double chanceGeodo = clima == CosmosPlanetClimate.CRYSTALLINE ? 0.6
                    : (clima == CosmosPlanetClimate.LUNAR ? 0.3 : (r3 < 0.35 ? 0.2 : 0));
            // r1 also drives the primary theme, so tunnel density (0.0028 to 0.0063) goes with it.
            // Hall values range from 0.56 to 0.70.
            return new Cavernas(0.0028 + r1 * 0.0035, 0.56 + r2 * 0.14,
                    r3 > 0.45 && clima != CosmosPlanetClimate.OCEANIC,
                    chanceGeodo, primario, secundario);
        }

        interface Construtor { void build(CosmosVariedTerrain.Ponto p, CosmosVariedTerrain.Coluna base, double roll); }

    }
}

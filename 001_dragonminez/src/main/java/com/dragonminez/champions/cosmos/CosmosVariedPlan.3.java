package com.dragonminez.champions.cosmos;

/**
 * Planta baixa deterministica de um planeta Cosmos.
 */
public final class CosmosVariedPlan {

    /** Coordenadas de um marco, e se ele e voador. */
    public record Marco(int x, int y, int z, boolean voador) {}

    /**
     * Construtor de terreno de um quadrado de 16x16 colunas: guarda as colunas
     * e os blocos e deixa cada feicao escrever neles.
     */
    static final class Chunk {
        final long seed;
        final CosmosPlanetClimate clima;
        final int radius;
        final int period;
        final int versao;
        final int variante;
        final int depth;
        final byte[] mats;
        /**
         * One slot per column of the 16x16 square, indexed k * 16 + i; null slots are skipped by
         * every pass below.
         */
        final CosmosVariedTerrain.Coluna[] colunas = new CosmosVariedTerrain.Coluna[256];

        /** Temas das cavernas. */
        enum TemaCaverna {
            ESTALACTITES,
            EXUBERANTE,
            GELO,
            CRISTAL,
            FUNGOS,
            MAGMA,
            FOSSEIS,
            NUA
        }

        record Cavernas(double tunel, double salao, boolean fendas, double geodos, TemaCaverna tema,
                        TemaCaverna tema2) {
        }

        /** Escava tuneis, saloes, fendas e geodos e enfeita as cavernas. */
        void cavernas() {
            // Gas planets get no caves at all.
            if (clima == CosmosPlanetClimate.GAS)
                return;
            Cavernas estilo = estiloDeCavernas();
            boolean pertoDeMarco = pertoDeMarco();

            // 1. entranhas do plano: tuneis (fatias de noise 3D) + saloes + fendas
            for (int k = 0; k < 16; k++)
                for (int i = 0; i < 16; i++) {
                    CosmosVariedTerrain.Coluna col = colunas[k * 16 + i];
                    // Columns within 40 blocks of the world origin are never carved.
                    if (col == null || Math.hypot(wx(i), wz(k)) < 40.0)
                        continue;
                    boolean molhado = col.molhada() || nearLiquid(i, k);
                    int top = col.altura();
                    // Wet columns, or columns near liquid, keep a 12-block roof instead of 6 so
                    // the caves stay closed under the water.
                    int max = molhado ? top - 12 : top - 6;
                    // From version 9 on, tunnels and halls never rise above y 64, whatever the
                    // height of the surface.
                    if (versao >= 9)
                        max = Math.min(max, 64);
                    for (int y = 5; y <= max; y++) {
                        double a = CosmosVariedTerrain.noise3(seed ^ 0xCA1L, wx(i), y, wz(k), period, 22, 9.0);
                        double b = CosmosVariedTerrain.noise3(seed ^ 0xCA2L, wx(i), y, wz(k), period, 22, 9.0);
                        // A tunnel needs both noise fields near zero at once, so it follows the
                        // line where their zero surfaces cross. A higher tunel threshold gives
                        // wider tunnels.
                        boolean tunnel = a * a + b * b < estilo.tunel();
                        // Halls only fill cells that are not tunnel and lie at least 15 blocks
                        // below the top.
                        boolean cavern = !tunnel && y < top - 14
                                && CosmosVariedTerrain.noise3(seed ^ 0xCA3L, wx(i), y, wz(k), period, 10,
                                14.0) > estilo.salao();
                        if (tunnel || cavern)
                            // fundo das cavernas de planeta vulcanico: lava
                            set(i, y, k, clima == CosmosPlanetClimate.VOLCANIC && y <= 9 ? Mat.LAVA
                                    : Mat.AIR);
                    }
                    // fendas abertas na superficie
                    if (estilo.fendas() && !molhado && !pertoDeMarco) {
                        double kf = Math.abs(CosmosVariedTerrain.noise(seed ^ 0xF3DAL, wx(i), wz(k), period, 9));
                        double w = 0.022;
                        if (kf < w) {
                            // This local hides the depth field inside this block. It runs from 20
                            // to 35 times (1 - kf / w): kf 0.011 gives a factor of 0.5, and with
                            // unit 0.4 the fissure is 26 * 0.5 = 13 deep.
                            int depth = (int) ((1.0 - kf / w)
                                    * (20.0 + CosmosPlanetClimate.unit(seed, 62_427L) * 15.0));
                            // The cut goes 2 blocks above the surface so the fissure opens to the
                            // sky. It never goes below y 5. On volcanic planets its bottom two
                            // layers are lava.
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
                    CosmosVariedTerrain.Coluna col = colunas[k * 16 + i];
                    if (col == null)
                        continue;
                    // Starts at y 6 and stops 6 below the top, so the reads at y - 1 and y + 1
                    // stay in the carved range.
                    for (int y = 6; y < col.altura() - 5; y++) {
                        if (get(i, y, k) != Mat.AIR)
                            continue;
                        Mat below = get(i, y - 1, k);
                        Mat above = get(i, y + 1, k);
                        // This one roll decides both the vein and the decoration. chao and teto
                        // only see r at or above the vein chance, so their lower bands are reached
                        // only when that chance is smaller.
                        double r = u(57_024L, i, y, k);
                        // The theme is rolled per 8-block vertical band, so a whole band of one
                        // column shares a theme.
                        TemaCaverna tema = u(57_025L, i, y / 8, k) < 0.5 ? estilo.tema()
                                : estilo.tema2();
                        // Floor comes first, then ceiling. Only cells with air above and below try
                        // the walls.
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
                            // The third entry indexes facing. Only neighbours inside this chunk
                            // are checked, and the first solid one in this order gets the vein.
                            int[][] sides = { { 0, -1, 0 }, { 0, 1, 1 }, { -1, 0, 2 }, { 1, 0, 3 } };
                            String[] facing = { "south", "north", "east", "west" };
                            for (int[] s : sides) {
                                int ni = i + s[0];
                                int nk = k + s[1];
                                if (ni >= 0 && ni <= 15 && nk >= 0 && nk <= 15) {
                                    Mat wall = get(ni, y, nk);
                                    if (wall.solid()) {
                                        veia(i, y, k, facing[s[2]], wall);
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
            switch (tema) {
                case ESTALACTITES -> {
                    if (r < 0.06)
                        set(i, y, k, Mat.POINTED_DRIPSTONE); // estalagmite (nasce do chao)
                    else if (r < 0.2)
                        set(i, y - 1, k, Mat.DRIPSTONE_BLOCK);
                }
                case EXUBERANTE -> {
                    set(i, y - 1, k, r < 0.7 ? Mat.MOSS_BLOCK : Mat.ROOTED_DIRT);
                    if (r < 0.2)
                        set(i, y, k, Mat.MOSS_CARPET);
                    else if (r < 0.23)
                        set(i, y, k, Mat.AZALEA);
                }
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
                default -> {
                }
            }
        }

        /** Bolsao de cristal na rocha: cascas de basalto, calcita e ametista + cristais no chao. */
        void geodo(CosmosVariedTerrain.Ponto p, CosmosVariedTerrain.Coluna base, double roll) {
            // No geodes within 50 blocks of the origin or under wet columns.
            if (Math.hypot(p.x(), p.z()) < 50.0 || base.molhada())
                return;
            // If roll is in [0,1), the radius is 4 to 7.
            int r = 4 + (int) (roll * 4.0);
            // Centre height: with altura 70 and r 5 the span is 70 - 10 - 22 = 38, and roll2 0.5
            // gives cy = 15 + 19 = 34. The max(1, ...) keeps the span positive on low columns.
            int cy = 10 + r + (int) (p.roll2() * Math.max(1, base.altura() - 2 * r - 22));
            // The top of the sphere must stay at least 6 below the surface; otherwise the whole
            // geode is dropped.
            if (cy + r > base.altura() - 6)
                return;
            for (int dy = -r; dy <= r; dy++)
                for (int dz = -r; dz <= r; dz++)
                    for (int dx = -r; dx <= r; dx++) {
                        double d = Math.sqrt(dx * dx + dy * dy + dz * dz);
                        if (d > r)
                            continue;
                        // The shells are one block thick each, from the outside in: basalt,
                        // calcite, amethyst. Everything within r - 3 of the centre becomes air.
                        Mat m = d > r - 1 ? Mat.SMOOTH_BASALT
                                : d > r - 2 ? Mat.CALCITE
                                : d > r - 3 ? Mat.AMETHYST_BLOCK : Mat.AIR;
                        put(p, dx, cy + dy, dz, m, false);
                    }
            // Clusters fall in one column out of five, chosen by hash, across the inner square of
            // half-width r - 3.
            for (int dz = -r + 3; dz <= r - 3; dz++)
                for (int dx = -r + 3; dx <= r - 3; dx++) {
                    long h = CosmosVariedTerrain.hash(seed ^ 0x6E0EL, p.x() + dx, p.z() + dz);
                    if (Math.floorMod(h, 5L) == 0) {
                        // This is the lowest air cell of the inner hollow. For r 5 at dx = dz = 0
                        // it is cy - 2.
                        int floor = cy
                                - (int) Math.floor(Math.sqrt(Math.max(0, (r - 3) * (r - 3) - dx * dx - dz * dz)));
                        put(p, dx, floor, dz, Mat.AMETHYST_CLUSTER, true);
                    }
                }
        }

        /** O centro deste chunk fica perto do covil, do ninho ou de um acampamento? */
        boolean pertoDeMarco() {
            // Distance is measured from the chunk centre. Lair and nest need 70 blocks of
            // clearance, camps 40. Null landmarks are ignored.
            int cx = wx(8);
            int cz = wz(8);
            Marco lair = covil(seed, clima, radius, versao);
            Marco nest = ninho(seed, clima, radius, versao);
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
            // The 5x5 window is clipped to this chunk, so liquid in neighbouring chunks is not
            // seen.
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
            for (int k = 0; k < 16; k++)
                for (int i = 0; i < 16; i++) {
                    CosmosVariedTerrain.Coluna col = colunas[k * 16 + i];
                    if (col == null)
                        continue;
                    int top = col.altura();
                    // The plant cell top + 1 must fit inside the depth height.
                    if (top + 1 >= depth)
                        continue;
                    Mat ground = get(i, top, k);
                    Mat above = get(i, top + 1, k);
                    double r = u(61_706L, i, top, k);
                    // na agua: plantas marinhas no fundo
                    if (col.molhada()) {
                        if (above == Mat.WATER
                                && (col.bioma() == CosmosVariedTerrain.Bioma.RECIFE
                                        || col.bioma() == CosmosVariedTerrain.Bioma.MAR_PROFUNDO
                                        || col.bioma() == CosmosVariedTerrain.Bioma.OASIS
                                        || col.bioma() == CosmosVariedTerrain.Bioma.PANTANO)) {
                            // Reefs get seagrass below 0.30 and sea pickles from 0.30 to 0.32. The
                            // other wet biomes only get seagrass, below 0.12.
                            if (r < (col.bioma() == CosmosVariedTerrain.Bioma.RECIFE ? 0.30 : 0.12))
                                set(i, top + 1, k, Mat.SEAGRASS);
                            else if (r < 0.32 && col.bioma() == CosmosVariedTerrain.Bioma.RECIFE)
                                set(i, top + 1, k, Mat.SEA_PICKLE);
                        }
                        // Wet columns never get land plants.
                        continue;
                    }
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
                    // Grass under snow becomes its snowy variant.
                    if (plant == Mat.SNOW && ground == Mat.GRASS_BLOCK)
                        set(i, top, k, Mat.GRASS_BLOCK_SNOWY);
                    if (plant != null)
                        set(i, top + 1, k, plant);
                    // cacto nas dunas, numa grade de 5 em 5
                    if (col.bioma() == CosmosVariedTerrain.Bioma.DUNAS && ground == Mat.SAND
                            && Math.floorMod(wx(i), 5) == 2 && Math.floorMod(wz(k), 5) == 2
                            && r > 0.985) {
                        int h = 1 + (int) (u(0xCAC7L, i, top, k) * 3);
                        for (int y = 1; y <= h; y++)
                            set(i, top + y, k, Mat.CACTUS);
                    }
                }
        }

        Mat flor(double r) {
            Mat[] f = { Mat.POPPY, Mat.DANDELION, Mat.CORNFLOWER, Mat.ALLIUM, Mat.BLUE_ORCHID };
            // The flower is picked from the third decimal digits of r: r 0.312 gives 312 % 5 = 2,
            // which is CORNFLOWER.
            return f[(int) (r * 1000) % f.length];
        }

        /** Ruido 2D da coluna, numa escala de period / size. */
        double campo(long salt, int i, int k, int size) {
            // Feature size is period / size, never below 2: period 256 with size 6 gives 42.
            return CosmosVariedTerrain.noise(seed ^ salt, wx(i), wz(k), period, Math.max(2, period / size));
        }

        /** { roll2, distancia relativa } do canteiro mais proximo, ou null se a coluna fica fora dele. */
        double[] canteiro(long salt, int i, int k, int grid, double chance, double minR, double spanR) {
            CosmosVariedTerrain.Ponto p = CosmosVariedTerrain.nearest(seed, salt, grid, chance,
                    wx(i), wz(k), period);
            if (p == null)
                return null;
            // The noise term wobbles the edge of the patch by up to about 1.2 blocks.
            double r = minR + p.roll() * spanR
                    + campo(salt ^ 0x51L, i, k, 6) * 1.2;
            // Math.max(1.0, r) keeps the relative distance from dividing by a radius below 1.
            return p.dist() < r ? new double[] { p.roll2(), p.dist() / Math.max(1.0, r) } : null;
        }

        boolean solo(Mat m) {
            return m == Mat.GRASS_BLOCK || m == Mat.GRASS_BLOCK_SNOWY || m == Mat.DIRT
                    || m == Mat.COARSE_DIRT || m == Mat.PODZOL || m == Mat.MOSS_BLOCK
                    || m == Mat.ROOTED_DIRT || m == Mat.MUD || m == Mat.MYCELIUM;
        }

        /** Flores deste planeta, conforme a variante. */
        Mat[] floresDoPlaneta() {
            // Any variante other than 1 or 2 uses the default list.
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
            if (m == null)
                return;
            Mat upper = topo(m);
            // A two-block plant needs air or water two cells up. Without that space, nothing is
            // placed at all, not even the lower half.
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
            // The min clamps especie 1.0 to the last entry. With 7 flowers, especie 0.5 gives
            // index 3, and r 0.9 moves it to 4; the last entry wraps to 0.
            int idx = Math.min(flores.length - 1, (int) (especie * flores.length));
            if (r > 0.8)
                idx = (idx + 1) % flores.length;
            return flores[idx];
        }
    }
}

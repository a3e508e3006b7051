package com.dragonminez.champions.cosmos;

public final class CosmosVariedPlan {

    static final class Chunk {
        final long seed;
        final CosmosPlanetClimate clima;
        final int versao;
        final int variante;
        final int depth;
        /**
         * Columns are indexed k*16+i. Null entries are skipped by every pass.
         */
        final CosmosVariedTerrain.Coluna[] colunas = new CosmosVariedTerrain.Coluna[256];

        /** Espécie de árvore: forma, materiais e faixa de altura. */
        record Especie(Forma forma, Mat tronco, Mat folha, int hMin, int hMax, int raio) {}

        void decorarV8() {
            Mat[] flores = floresDoPlaneta();
            for (int k = 0; k < 16; k++) for (int i = 0; i < 16; i++) {
                CosmosVariedTerrain.Coluna col = colunas[k * 16 + i];
                if (col == null) continue;
                int top = col.altura();
                // Up to three blocks are stacked above the surface (cactus, sugar cane), so
                // columns within three of the top are skipped. This keeps top+3 below depth.
                if (top + 3 >= depth) continue;
                Mat ground = get(i, top, k);
                Mat above = get(i, top + 1, k);
                double r = u(61834L, i, top, k);
                double r2 = u(61835L, i, top, k);
                CosmosVariedTerrain.Bioma b = col.bioma();
                // Wet columns take only underwater plants and never reach the land rules below.
                if (col.molhada()) {
                    aquatico(i, k, col, ground, r, r2);
                    continue;
                }
                if (above != Mat.AIR || !ground.solid()) continue;
                // Once cane is placed, the column takes no other plant. If there is no water
                // nearby, the same r still picks the plant below.
                if (margem(i, k, top, ground, b, r, r2)) continue;
                Mat plant = switch (b) {
                    case CAMPINA -> {
                        double[] bed = canteiro(61701L, i, k, 18, 0.75, 3.0, 4.0);
                        // Bed density falls as bed[1] grows. For example, 0 gives a threshold of
                        // 0.78 and 1 gives 0.40.
                        if (bed != null && ground == Mat.GRASS_BLOCK && r < 0.78 - bed[1] * 0.38)
                            yield florDoCanteiro(flores, bed[0], r2);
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
                        // Vines are placed directly and yield null, so nothing else is planted on
                        // this column.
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
                if (plant == null) {
                    // Cacti grow only on sand at world cells where x and z mod 5 equal 2, so any
                    // two cacti are at least 5 blocks apart. They bypass the check in cabe.
                    if (b == CosmosVariedTerrain.Bioma.DUNAS && ground == Mat.SAND
                        && Math.floorMod(wx(i), 5) == 2 && Math.floorMod(wz(k), 5) == 2 && r > 0.97) {
                        int h = 1 + (int) (u(51911L, i, top, k) * 3.0);
                        for (int y = 1; y <= h; y++) set(i, top + y, k, Mat.CACTUS);
                    }
                    continue;
                }
                if (cabe(plant, ground)) {
                    // Snow on grass also turns the ground into snowy grass before the layer is
                    // planted.
                    if ((plant == Mat.SNOW || plant == Mat.SNOW_2) && ground == Mat.GRASS_BLOCK)
                        set(i, top, k, Mat.GRASS_BLOCK_SNOWY);
                    plantar(i, top, k, plant);
                }
            }
            // Weeping vines are a second pass over the whole chunk, run after every column is
            // decorated.
            cipos();
        }

        boolean cabe(Mat plant, Mat ground) {
            return switch (plant) {
                case SNOW, MOSS_CARPET, AMETHYST_CLUSTER, LARGE_AMETHYST_BUD, POINTED_DRIPSTONE, SMALL_AMETHYST_BUD,
                     MEDIUM_AMETHYST_BUD, GLOW_LICHEN, SNOW_2, MELON -> ground.solid();
                // Dead bushes accept sand, red sand, any terracotta, or whatever solo accepts.
                case DEAD_BUSH -> (ground == Mat.SAND || ground == Mat.RED_SAND || ground.id.endsWith("terracotta") || solo(ground));
                case WARPED_ROOTS, CRIMSON_ROOTS, NETHER_SPROUTS, WARPED_FUNGUS, CRIMSON_FUNGUS ->
                    (ground == Mat.WARPED_NYLIUM || ground == Mat.CRIMSON_NYLIUM || solo(ground));
                case RED_MUSHROOM, BROWN_MUSHROOM -> (ground == Mat.PODZOL || ground == Mat.MYCELIUM || ground == Mat.WARPED_NYLIUM || ground == Mat.CRIMSON_NYLIUM);
                default -> solo(ground);
            };
        }

        boolean margem(int i, int k, int top, Mat ground, CosmosVariedTerrain.Bioma b, double r, double r2) {
            if (!solo(ground) && ground != Mat.SAND && ground != Mat.RED_SAND) return false;
            double chance = switch (b) {
                case LAGO, OASIS, PANTANO -> 0.45;
                case CAMPINA, FLORESTA, ENCOSTA, PRAIA, ILHA, FALESIA -> 0.20;
                default -> 0.0;
            };
            // A chance of zero turns cane off for the biome. Otherwise it appears only when r is
            // below the chance and water is adjacent.
            if (chance == 0 || r >= chance) return false;
            boolean agua = false;
            // Only the four neighbours at the same height inside this 16x16 chunk are checked.
            // Edge columns never see water across the border.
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

        void aquatico(int i, int k, CosmosVariedTerrain.Coluna col, Mat ground, double r, double r2) {
            // Here depth is the water depth (surface minus floor), which hides the chunk's depth
            // field. For example, floor 40 and surface 46 give 6.
            int top = col.altura(), surface = col.nivelLiquido(), depth = surface - top;
            // Decoration needs water directly on a solid floor.
            if (get(i, top + 1, k) != Mat.WATER || !ground.solid()) return;
            switch (col.bioma()) {
                case LAGO, OASIS, PRAIA, ILHA, PANTANO -> {
                    // Tall seagrass needs at least 3 blocks of water. Shallower rolls fall through
                    // to short seagrass.
                    if (r < 0.08 && depth >= 3) plantar(i, top, k, Mat.TALL_SEAGRASS);
                    else if (r < 0.26) set(i, top + 1, k, Mat.SEAGRASS);
                    // Lily pads float only on open water up to 6 deep, and never on PRAIA or ILHA.
                    if (col.bioma() != CosmosVariedTerrain.Bioma.PRAIA && col.bioma() != CosmosVariedTerrain.Bioma.ILHA
                        && depth <= 6 && campo(282L, i, k, 12) > 0.1 && r2 < 0.30 && get(i, surface, k) == Mat.WATER
                        && get(i, surface + 1, k) == Mat.AIR) set(i, surface + 1, k, Mat.LILY_PAD);
                }
                case LAGO_ESPELHADO -> {
                    if (r < 0.03) set(i, top, k, Mat.SEA_LANTERN);
                }
                case MAR_PROFUNDO -> {
                    if (depth >= 5 && campo(52767L, i, k, 26) > 0.05 && r < 0.60) {
                        // The height runs from 2 to depth-2 while r2 is below 1. For example,
                        // depth 10 gives 2 to 8, so the tip stays under the surface.
                        int h = 2 + (int) (r2 * (depth - 3));
                        for (int y = 1; y <= h; y++) set(i, top + y, k, y == h ? Mat.KELP : Mat.KELP_PLANT);
                    } else if (r < 0.12 && depth >= 3) plantar(i, top, k, Mat.TALL_SEAGRASS);
                    else if (r < 0.32) set(i, top + 1, k, Mat.SEAGRASS);
                }
                case RECIFE -> {
                    // Reefs shallower than 2 get only seagrass.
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

        void trepadeira(int i, int top, int k, double r) {
            int h = 2 + (int) (r * 6.0);
            int y = 1;
            while (y <= h && get(i, top + y, k) == Mat.AIR) y++;
            int last = y - 1;
            for (int s = 1; s <= last; s++) set(i, top + s, k, s == last ? Mat.TWISTING_VINES : Mat.TWISTING_VINES_PLANT);
        }

        void cipos() {
            for (int k = 0; k < 16; k++) for (int i = 0; i < 16; i++) {
                CosmosVariedTerrain.Coluna col = colunas[k * 16 + i];
                if (col == null || col.bioma() != CosmosVariedTerrain.Bioma.FLORESTA_CARMESIM) continue;
                // Ceilings are scanned top-down, but only down to altura+3, so each vine has room
                // to hang.
                for (int y = depth - 2; y > col.altura() + 2; y--) {
                    if (get(i, y, k) != Mat.NETHER_WART_BLOCK || get(i, y - 1, k) != Mat.AIR) continue;
                    double roll = u(794373L, i, y, k);
                    if (roll >= 0.35) continue;
                    // The length is 1 to 4. For example, roll 0.2 gives 1 + (int)(0.2/0.35*4) = 3.
                    int len = 1 + (int) (roll / 0.35 * 4.0);
                    int last = 0;
                    // Vines stop at the first non-air block and never reach altura+1, so the block
                    // above the ground stays clear.
                    for (int d = 1; d <= len && y - d > col.altura() + 1 && get(i, y - d, k) == Mat.AIR; d++) last = d;
                    for (int d = 1; d <= last; d++)
                        set(i, y - d, k, d == last ? Mat.WEEPING_VINES : Mat.WEEPING_VINES_PLANT);
                }
            }
        }

        void formacoes() {
            grade(32485L, 7, 1.00, 8, this::arvore);
            grade(45085L, 11, 1.00, 4, this::rocha);
            grade(373038L, 13, 1.00, 9, this::pinaculo);
            // Coral formations are placed only on OCEANIC planets.
            if (clima == CosmosPlanetClimate.OCEANIC) grade(49313L, 5, 0.45, 3, this::coral);
            // Chunks with versao below 8 get neither felled logs nor bamboo.
            if (versao >= 8) {
                grade(16388581L, 9, 1.00, 6, this::troncoCaido);
                grade(12234757L, 10, 1.00, 6, this::bambuzal);
            }
        }

        /** Tronco deitado do mesmo material da árvore. Sem variante deitada → null. */
        Mat deitado(Mat tronco, boolean x) {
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
            // roll2 gates the spawn chance per biome, while roll sets direction and length.
            if (p.roll2() >= chance) return;
            Mat tronco = null;
            // The first species in the biome's flora whose log has a lying form is used. Without
            // one, no log is placed.
            for (Especie e : flora(base.bioma()))
                if (deitado(e.tronco(), true) != null) { tronco = e.tronco(); break; }
            if (tronco == null) return;
            boolean alongX = roll < 0.5;
            // The length uses the fractional part of roll*2, so it is independent of the direction
            // test on roll. For example, roll 0.7 gives 1.4 % 1 = 0.4, a length of 4, laid along
            // Z.
            int len = 3 + (int) (roll * 2.0 % 1 * 3.0);
            // Every column along the log must be dry and at the base height. This is checked
            // before any block is placed, so a log is either whole or absent.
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
                // The hash per column makes about 2 in 5 log blocks get moss in FLORESTA, TAIGA
                // and PANTANO. FROZEN climates get snow instead.
                long h = CosmosVariedTerrain.hash(seed ^ 0xFA12, p.x() + dx, p.z() + dz);
                if (clima == CosmosPlanetClimate.FROZEN) put(p, dx, y + 1, dz, Mat.SNOW, true);
                else if (mossy && Math.floorMod(h, 5) < 2) put(p, dx, y + 1, dz, Mat.MOSS_CARPET, true);
            }
        }

    }
}

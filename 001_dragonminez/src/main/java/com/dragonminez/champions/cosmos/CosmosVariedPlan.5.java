package com.dragonminez.champions.cosmos;

import java.util.ArrayList;
import java.util.List;

/**
 * Planos de grade por bioma (arvores e bambuzais), a partir da amostragem de colunas do
 * CosmosVariedTerrain (bioma, "molhada" e altura).
 */
public final class CosmosVariedPlan {

    /**
     * Per-chunk builder. Features come from grid points around the chunk, and each writes only the
     * blocks that fall in this chunk's 16x16 columns.
     */
    final static class Chunk {
        final long seed;
        final CosmosPlanetClimate clima;
        final int period; // tamanho do planeta em blocos (X/Z envolvem)
        final int x0, z0; // bloco mundial do canto do chunk

        /**
         * Receives the grid point, the terrain column sampled at it, and p.roll().
         */
        interface Construtor {
            void build(CosmosVariedTerrain.Ponto p, CosmosVariedTerrain.Coluna base, double roll);
        }

        // bambuzal: mancha circular de bambus em oasis/ilhas secas
        void bambuzal(CosmosVariedTerrain.Ponto p, CosmosVariedTerrain.Coluna base, double roll) {
            if (base.molhada()) return;
            double chance = switch (base.bioma()) {
                case OASIS -> 0.22;
                case ILHA -> 0.4;
                default -> 0.0;
            };
            if (p.roll2() >= chance) return;
            // For a roll in [0,1) the radius is 2 to 4.
            int raio = 2 + (int) (roll * 3.0);
            for (int dz = -raio; dz <= raio; dz++)
                for (int dx = -raio; dx <= raio; dx++) {
                    if (dx * dx + dz * dz > raio * raio) continue;
                    // Every choice here hashes world coordinates with the seed. Each chunk the
                    // patch overlaps therefore rebuilds the same patch and keeps only its own
                    // columns.
                    long h = CosmosVariedTerrain.hash(seed ^ 0xbab1L, p.x() + dx, p.z() + dz);
                    // About 55% of the columns inside the circle get a stalk.
                    if (Math.floorMod(h, 100L) >= 55L) continue;
                    CosmosVariedTerrain.Coluna c = amostra(p.x() + dx, p.z() + dz);
                    // The patch can spill past the point's biome or into water, so each column is
                    // checked again.
                    if (c.molhada() || (c.bioma() != CosmosVariedTerrain.Bioma.ILHA
                            && c.bioma() != CosmosVariedTerrain.Bioma.OASIS)) continue;
                    Mat chao = at(p, dx, c.altura(), dz);
                    // A null floor means the column is in another chunk. The stalk is still
                    // attempted there and put drops it.
                    if (chao != null && chao != Mat.GRASS_BLOCK && chao != Mat.DIRT && chao != Mat.SAND
                            && chao != Mat.PODZOL) continue;
                    // Heights run from 5 to 12, taken from higher bits of the same hash.
                    int alto = 5 + (int) Math.floorMod(h >>> 8, 8L);
                    int y0 = c.altura() + 1;
                    for (int y = 0; y < alto; y++) {
                        // folhas grandes nas duas pontas de cima, pequenas logo abaixo
                        Mat m = y != alto - 1 && y != alto - 2
                                ? (y == alto - 3 ? Mat.BAMBOO_SMALL : Mat.BAMBOO) : Mat.BAMBOO_LARGE;
                        // The stalk stops at the first occupied block in this chunk. A null means
                        // the column is outside the chunk, so the loop goes on and put discards
                        // the block.
                        if (at(p, dx, y0 + y, dz) != null && at(p, dx, y0 + y, dz) != Mat.AIR) break;
                        put(p, dx, y0 + y, dz, m, true);
                    }
                }
        }

        // percorre as celulas da grade que podem alcancar este chunk (com envolvimento do planeta)
        void grade(long salt, int grid, double chance, int reach, Construtor construtor) {
            // At least one cell, even when period is smaller than grid.
            int cells = Math.max(1, period / grid);
            int cx = wx(8);
            int cz = wz(8);
            // Coordinates are shifted by half the period before dividing by grid. With period
            // 1024, grid 32, cx 8 and reach 6, g0 = floor(506/32) = 15 and g1 = floor(534/32) =
            // 16.
            int g0 = (int) Math.floor((cx - 8 - reach + period * 0.5) / grid);
            int g1 = (int) Math.floor((cx + 8 + reach + period * 0.5) / grid);
            int h0 = (int) Math.floor((cz - 8 - reach + period * 0.5) / grid);
            int h1 = (int) Math.floor((cz + 8 + reach + period * 0.5) / grid);
            for (int gz = h0; gz <= h1; gz++)
                for (int gx = g0; gx <= g1; gx++) {
                    CosmosVariedTerrain.Ponto p = CosmosVariedTerrain.point(seed, salt, grid, chance, gx, gz, cells, period);
                    if (p == null) continue;
                    // A point in a candidate cell can still lie beyond reach. wrap measures the
                    // distance across the seam, so chunks on both edges of the planet see the same
                    // feature.
                    if (Math.abs(CosmosPlanetTerrain.wrap(p.x() - cx, period)) > 8 + reach) continue;
                    if (Math.abs(CosmosPlanetTerrain.wrap(p.z() - cz, period)) > 8 + reach) continue;
                    // Uses raw coordinates, so no tree or bamboo point lies within 26 blocks of
                    // the origin.
                    if (Math.hypot(p.x(), p.z()) < 26.0) continue; // area livre em volta da origem
                    CosmosVariedTerrain.Coluna base = amostra(p.x(), p.z());
                    construtor.build(p, base, p.roll());
                }
        }

        // grava um bloco relativo ao ponto, somente se cair dentro deste chunk
        void put(CosmosVariedTerrain.Ponto p, int dx, int y, int dz, Mat m, boolean onlyIntoAir) {
            // floorMod by period maps a point across the planet seam onto this chunk. With period
            // 1024 and x0 1008, p.x() + dx = -10 gives floorMod(-1018, 1024) = 6, which is column
            // 6. A result of 16 or more belongs to another chunk and is dropped.
            int i = Math.floorMod(p.x() + dx - x0, period);
            int k = Math.floorMod(p.z() + dz - z0, period);
            if (i > 15 || k > 15) return;
            if (onlyIntoAir) {
                Mat cur = get(i, y, k);
                // Trunks pass onlyIntoAir false and overwrite anything. Leaves, bamboo and snow
                // replace only air, snow or plants.
                if (cur != Mat.AIR && cur != Mat.SNOW && !isPlant(cur)) return;
            }
            set(i, y, k, m);
        }

        // le um bloco relativo ao ponto; null quando fora deste chunk
        Mat at(CosmosVariedTerrain.Ponto p, int dx, int y, int dz) {
            int i = Math.floorMod(p.x() + dx - x0, period);
            int k = Math.floorMod(p.z() + dz - z0, period);
            return i <= 15 && k <= 15 ? get(i, y, k) : null;
        }

        boolean isPlant(Mat m) {
            // Chests are not counted as plants, so an onlyIntoAir put never replaces them.
            return !m.solid() && !m.liquid() && m != Mat.AIR && m != Mat.CHEST;
        }

        // Arvores: chance e forma por bioma (nunca em coluna molhada)
        void arvore(CosmosVariedTerrain.Ponto p, CosmosVariedTerrain.Coluna c, double r) {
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
            // roll2 decides whether a tree grows. It is separate from the roll that picks species
            // and size.
            if (p.roll2() >= chance) return;
            var flora = flora(c.bioma());
            if (flora.isEmpty()) return;
            // min keeps the index in range should r reach 1.0. The fractional part then drives
            // height and shape. With r 0.7 and two species, index 1 is picked and var is about
            // 0.4. With hMin 5 and hMax 7 the height is 5 + (int)(0.4 * 3) = 6.
            var especie = flora.get(Math.min(flora.size() - 1, (int) (r * flora.size())));
            double var = (r * flora.size()) % 1.0;
            int h = especie.hMin() + (int) (var * (especie.hMax() - especie.hMin() + 1));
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
        record Especie(Forma forma, Mat tronco, Mat folha, int hMin, int hMax, int raio) {}

        // catalogo de especies por bioma
        java.util.List<Especie> candidatas(CosmosVariedTerrain.Bioma b) {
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
                    // Frozen planets swap the birch for an ice bulb and a dead spruce.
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
            var todas = candidatas(b);
            // Catalogs of zero or one species are returned as they are, with no height adjustment.
            if (todas.size() <= 1) return todas;
            // The hash is keyed on the biome ordinal, so reordering the Bioma constants changes
            // each planet's species.
            long h = CosmosVariedTerrain.hash(seed ^ 0xf10aL, b.ordinal(), 7L);
            int a = (int) Math.floorMod(h, (long) todas.size());
            int c = (int) Math.floorMod(h >>> 20, (long) todas.size());
            // Shifts the biome's heights by -1, 0 or 1, with floors of 3 for hMin and 4 for hMax.
            int ajuste = (int) Math.floorMod(h >>> 40, 3L) - 1; // -1..1
            var saida = new ArrayList<Especie>();
            // Equal indices yield a single species, so flora holds one or two entries.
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
            // r*r + 1 rounds the sphere out slightly. Only blocks where both |dx| and |dz| equal r
            // can be omitted.
            for (int dy = -r; dy <= r; dy++)
                for (int dz = -r; dz <= r; dz++)
                    for (int dx = -r; dx <= r; dx++)
                        if (dx * dx + dy * dy + dz * dz <= r * r + 1
                                && (Math.abs(dx) != r || Math.abs(dz) != r || !hashCorner(p, dx + cx, dy, dz + cz)))
                            put(p, cx + dx, cy + dy, cz + dz, leaves, true);
        }

        // guarda-chuva torto (acacia/dark_oak achatado)
        void guardaChuva(CosmosVariedTerrain.Ponto p, int y0, Especie e, int h, double v) {
            // The lean comes from v. Below 0.5 it leans +x, and below 0.25 or above 0.75 it leans
            // +z. The trunk shifts in x for its top two blocks and in z for its top block only.
            int dx = v < 0.5 ? 1 : -1, dz = v < 0.25 || v > 0.75 ? 1 : -1;
            for (int y = 0; y < h; y++)
                put(p, y >= h - 2 ? dx : 0, y0 + y, y >= h - 1 ? dz : 0, e.tronco(), false);
            for (int dz2 = -e.raio(); dz2 <= e.raio(); dz2++)
                for (int dx2 = -e.raio(); dx2 <= e.raio(); dx2++) {
                    int d = dx2 * dx2 + dz2 * dz2;
                    if (d <= e.raio() * e.raio() + 1) put(p, dx + dx2, y0 + h, dz + dz2, e.folha(), true);
                    if (d <= (e.raio() - 1) * (e.raio() - 1) + 1) put(p, dx + dx2, y0 + h + 1, dz + dz2, e.folha(), true);
                }
        }

        // choro (saliso): folhas pendem do galho
        void chorona(CosmosVariedTerrain.Ponto p, int y0, Especie e, int h) {
            for (int y = 0; y < h; y++) put(p, 0, y0 + y, 0, e.tronco(), false);
            copa(p, 0, y0 + h - 1, 0, e.raio(), e.folha());
            // Only the ring between raio - 1 and the outer edge hangs. Each column hangs 1 to 4
            // blocks, fixed per world column by the hash.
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
            // The centre is raised by raio - 1, so the bottom of the sphere meets the top trunk
            // block at y0 + h - 1.
            copa(p, 0, y0 + h + e.raio() - 1, 0, e.raio(), e.folha());
        }

        // espiral: tronco que gira, copa pequena na ponta
        void espiral(CosmosVariedTerrain.Ponto p, int y0, Especie e, int h, double v) {
            double rot = v * Math.PI * 2;
            for (int y = 0; y < h; y++) {
                // 1.4 rounds to 1, so the trunk moves at most one block per axis. The angle
                // advances 0.55 rad per block.
                int dx = (int) Math.round(Math.cos(rot + y * 0.55) * 1.4);
                int dz = (int) Math.round(Math.sin(rot + y * 0.55) * 1.4);
                put(p, dx, y0 + y, dz, e.tronco(), false);
                if (y > 2 && y % 3 == 0) copa(p, dx, y0 + y, dz, 1, e.folha());
            }
            copa(p, 0, y0 + h, 0, e.raio(), e.folha());
        }

        // morta: tronco com galhos secos
        void morta(CosmosVariedTerrain.Ponto p, int y0, Mat tronco, int h, double v) {
            for (int y = 0; y < h; y++) put(p, 0, y0 + y, 0, tronco, false);
            int[][] dirs = {{1, 0}, {-1, 0}, {0, 1}, {0, -1}};
            for (int b = 0; b < 3; b++) {
                // The three branches take consecutive directions starting at (int)(v*4). They
                // start at heights h/2, h/2+1 and h/2+2, with lengths 2, 3 and 2. Each rises one
                // block from its second step and is capped at y0 + h.
                int[] d = dirs[(int) ((v * 4 + b) % 4)];
                int from = (h / 2) + b;
                for (int s = 1; s <= 2 + (b & 1); s++) put(p, d[0] * s, y0 + Math.min(h, from + (s / 2)), d[1] * s, tronco, false);
            }
        }

        // cristal: mineral gigante (calcita/quartzo/ametista do bioma)
        void cristal(CosmosVariedTerrain.Ponto p, int y0, Especie e, int h) {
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
            for (int y = 0; y < h; y++) for (int dz = 0; dz <= 1; dz++) for (int dx = 0; dx <= 1; dx++) put(p, dx, y0 + y, dz, e.tronco(), false);
            for (int[] d : new int[][]{{2, 0}, {-1, 1}, {1, 2}, {0, -1}}) {
                put(p, d[0], y0 + h, d[1], e.tronco(), false);
                // The outer step doubles the offset and pulls positive axes back by one. For
                // example, {2,0} gives (3,0) and {-1,1} gives (-2,1).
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

    }
}

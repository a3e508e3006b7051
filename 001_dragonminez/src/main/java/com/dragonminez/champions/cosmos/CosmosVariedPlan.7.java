package com.dragonminez.champions.cosmos;

import java.util.ArrayList;
import java.util.List;

public final class CosmosVariedPlan {

    /** A loot chest placed in the chunk. */
    public record Bau(int localX, int y, int localZ, String lootTable, String facing) {}

    /** An ore pocket or exposed ore node, in chunk-local coordinates. */
    public record Veia(int localX, int y, int localZ, String minerio, String facing, String forma,
                       String rocha, int quantidade) {}

    /** Posicao de um covil ou ninho. */
    public record Marco(int x, int y, int z, boolean voador) {}

    static final class Chunk {
        final long seed;
        final CosmosPlanetClimate clima;
        final int radius;
        final int period;
        final int richness;
        final int x0;
        final int z0;
        final int versao;
        final int depth;
        final CosmosVariedTerrain.Coluna[] colunas = new CosmosVariedTerrain.Coluna[256];
        final List<Bau> baus = new ArrayList<>();
        final List<Veia> veias = new ArrayList<>();

        /** Banner: a four-block pole with the flag on top and one flag block hanging to the side. */
        void estandarte(CosmosVariedTerrain.Ponto c, int dx, int y0, int dz, Mat flag, Mat pole) {
            // Any pole other than SPRUCE_LOG is built as a DARK_OAK_FENCE shaft; BONE_BLOCK only
            // changes the cap block.
            Mat haste = pole == Mat.SPRUCE_LOG ? Mat.SPRUCE_LOG : Mat.DARK_OAK_FENCE;
            for (int y = 1; y <= 4; y++) put(c, dx, y0 + y, dz, haste, false);
            put(c, dx, y0 + 5, dz, flag, false);
            // The hanging flag block sits one below the top flag, offset one block toward +z.
            put(c, dx, y0 + 4, dz + 1, flag, false);
            put(c, dx, y0 + 6, dz, pole == Mat.BONE_BLOCK ? Mat.BONE_BLOCK : flag, false);
        }

        /** Hollow dome-shaped hive with two entrances, a light inside and a marker block on top. */
        void colmeia(CosmosVariedTerrain.Ponto c, int cx, int y0, int cz, int r, int h, Mat marca) {
            for (int y = 0; y <= h; y++)
                for (int dz = -r; dz <= r; dz++) for (int dx = -r; dx <= r; dx++) {
                    // Normalized ellipsoid: e <= 1 lies inside a dome of radius r and height h, so
                    // r and h must be positive.
                    double e = (double) (dx * dx + dz * dz) / (r * r) + Math.pow((double) y / h, 2);
                    if (e > 1) continue;
                    // Blocks in the outer band (e above 0.62) form the shell; anything closer to
                    // the centre is interior.
                    boolean shell = e > 0.62;
                    // Two doorways, two blocks tall at y 1..2: one on the +x side (dx = r-1) and
                    // one on the -z side (dz = -(r-1)).
                    boolean hole = y >= 1 && y <= 2 && (dz == 0 && dx == r - 1 || dx == 0 && dz == -(r - 1));
                    Mat m;
                    if (hole) m = Mat.AIR;
                    else if (shell) m = (dx * 3 + dz * 5 + y) % 7 == 0 ? Mat.HONEYCOMB_BLOCK
                            : (y + dx) % 4 == 0 ? Mat.MUD_BRICKS : Mat.PACKED_MUD;
                    else if (y >= 1) m = Mat.AIR; // interior oco
                    else continue;
                    put(c, cx + dx, y0 + y, cz + dz, m, false);
                }
            // The light hangs one block below the apex, inside the hollow.
            put(c, cx, y0 + h - 1, cz, Mat.SHROOMLIGHT, false);
            put(c, cx, y0 + h + 1, cz, marca, false);
        }

        // --- ruins ---
        void ruina(CosmosVariedTerrain.Ponto p, CosmosVariedTerrain.Coluna base, double roll) {
            // Gas planets never get ruins, and none are placed within 48 blocks of the world
            // origin.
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
                // This matches the switch cases that call obelisco; the chest goes at dx 3, just
                // outside its 5x5 base.
                boolean obelisk = clima == CosmosPlanetClimate.VOLCANIC || clima == CosmosPlanetClimate.ALIEN
                        || ((clima == CosmosPlanetClimate.ARID || clima == CosmosPlanetClimate.BARREN) && roll < 0.5);
                bau(p, obelisk ? 3 : 1, y0 + 1, obelisk ? 0 : 1, "dragonminez:chests/planet_ruin", "south");
            }
        }

        void circulo(CosmosVariedTerrain.Ponto p, int y0, Mat pillar, Mat lintel) {
            for (int a = 0; a < 8; a++) {
                double ang = a * Math.PI / 4;
                // Eight pillars at 45° steps on radius 6; the diagonals round to 4, e.g. a=1 gives
                // (4, 4).
                int dx = (int) Math.round(Math.cos(ang) * 6);
                int dz = (int) Math.round(Math.sin(ang) * 6);
                // Pillar height is 3..5, hashed per pillar so the same seed rebuilds the same
                // circle.
                int h = 3 + (int) (CosmosVariedTerrain.unitOf(CosmosVariedTerrain.hash(seed, p.x() + a, p.z())) * 3);
                for (int y = 0; y < h; y++) put(p, dx, y0 + 1 + y, dz, pillar, false);
                if (a % 2 == 0) put(p, dx, y0 + 1 + h, dz, lintel, false);
            }
            put(p, 0, y0 + 1, 0, lintel, false);
        }

        void torre(CosmosVariedTerrain.Ponto p, int y0, Mat brick, Mat alt, Mat light) {
            // Tower height is 8..13 when roll lies in [0, 1).
            int h = 8 + (int) (p.roll() * 6);
            for (int y = 0; y < h; y++)
                for (int dz = -3; dz <= 3; dz++) for (int dx = -3; dx <= 3; dx++) {
                    double d = Math.hypot(dx, dz);
                    // Keeps a ring about one block thick: (3,0) at 3.0 and (2,2) at 2.83 stay,
                    // while (2,1) at 2.24 and (3,2) at 3.61 are dropped.
                    if (d > 3.3 || d < 2.3) continue;
                    double decay = CosmosVariedTerrain.unitOf(CosmosVariedTerrain.hash(seed ^ 0x70EL, p.x() * 97L + dx * 13L + y, p.z() * 89L + dz));
                    // Above 55% of the height a block survives only while decay >= y/h, so higher
                    // layers lose more blocks.
                    if (y > h * 0.55 && decay < (double) y / h) continue; // decaimento de topo
                    if (dx == 0 && dz == 3 && y < 3) continue; // porta
                    put(p, dx, y0 + 1 + y, dz, decay < 0.3 ? alt : brick, false);
                }
            for (int dz = -2; dz <= 2; dz++) for (int dx = -2; dx <= 2; dx++)
                if (dx * dx + dz * dz <= 5) put(p, dx, y0, dz, brick, false);
            put(p, 0, y0 + 1, 0, light, false);
        }

        void obelisco(CosmosVariedTerrain.Ponto p, int y0, Mat body, Mat accent, Mat top) {
            int h = 9 + (int) (p.roll() * 6);
            for (int dz = -2; dz <= 2; dz++) for (int dx = -2; dx <= 2; dx++) put(p, dx, y0, dz, accent, false);
            for (int y = 1; y <= h; y++) {
                // The bottom two layers are 3x3 and the shaft above is one block wide; every
                // fourth layer uses the accent material.
                int r = y < 3 ? 1 : 0;
                for (int dz = -r; dz <= r; dz++) for (int dx = -r; dx <= r; dx++)
                    put(p, dx, y0 + y, dz, y % 4 == 0 ? accent : body, false);
            }
            put(p, 0, y0 + h + 1, 0, top, false);
        }

        void arcoDeArenito(CosmosVariedTerrain.Ponto p, int y0, Mat brick) {
            int span = 5, h = 7;
            for (int s = -span; s <= span; s++) {
                double t = (double) s / span;
                // Half-ellipse profile: s=0 gives y0+7, s=±3 gives y0+6 (7·0.8 = 5.6), s=±4 gives
                // y0+4 and s=±5 gives y0.
                int top = y0 + (int) Math.round(h * Math.sqrt(Math.max(0, 1 - t * t)));
                for (int w = -1; w <= 1; w++) {
                    put(p, s, top, w, brick, false);
                    // Only the two outermost columns get legs; at |s| = 5 the top equals y0, so
                    // that loop adds nothing.
                    if (Math.abs(s) >= span - 1) for (int y = y0; y < top; y++) put(p, s, y, w, brick, false);
                }
            }
        }

        void ruinaSubmersa(CosmosVariedTerrain.Ponto p, int y0, int sea) {
            for (int dz = -4; dz <= 4; dz++) for (int dx = -4; dx <= 4; dx++) {
                boolean wall = Math.abs(dx) == 4 || Math.abs(dz) == 4;
                put(p, dx, y0, dz, Mat.PRISMARINE_BRICKS, false);
                if (wall) {
                    int h = 1 + (int) (CosmosVariedTerrain.unitOf(CosmosVariedTerrain.hash(seed ^ 0x5BL, p.x() + dx, p.z() + dz)) * 4);
                    // Walls stop below liquid level, so the ruin stays fully submerged.
                    for (int y = 1; y <= h && y0 + y < sea; y++) put(p, dx, y0 + y, dz, y == h ? Mat.DARK_PRISMARINE : Mat.PRISMARINE, false);
                }
            }
            put(p, 0, y0 + 1, 0, Mat.SEA_LANTERN, false);
        }

        /** Places a chest only when the offset falls inside this chunk. */
        void bau(CosmosVariedTerrain.Ponto p, int dx, int y, int dz, String loot, String facing) {
            // Coordinates wrap modulo period; indices above 15 belong to another chunk and are
            // skipped.
            int i = Math.floorMod(p.x() + dx - x0, period), k = Math.floorMod(p.z() + dz - z0, period);
            // The chest must stay strictly inside the vertical range and on a column that has been
            // sampled.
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
            // Base chance is 0.0016 at richness 0 and 0.0076 at richness 100, scaled by weight.
            return (0.0016 + richness * 0.00006) * weight;
        }

        /** Turns the block into an ore pocket when the climate has ores, clearing it to air. */
        void veia(int i, int y, int k, String facing, Mat host) {
            // Salts 3045..3047 give independent rolls for ore, shape and amount at the same block.
            String ore = minerio(u(3045, i, y, k));
            if (ore == null) return;
            double r = u(3046, i, y, k);
            String forma = r < 0.55 ? "aglomerado" : "pequeno";
            veias.add(new Veia(i, y, k, ore, facing, forma, rochaDe(host), quantidade(u(3047, i, y, k))));
            set(i, y, k, Mat.AIR);
        }

        /**
         * Eight directions 45° apart, starting at +x. FAIXAS is indexed the same way, so opposite
         * directions share a label.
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
            // The third argument grows with richness: 0.01 at 0 and about 0.077 at 100.
            grade(3048, 11, 0.01 + richness * 0.00067, 6, (p, base, roll) -> {
                // Wet columns and anything within 30 blocks of the origin never get surface ore.
                if (base.molhada() || Math.hypot(p.x(), p.z()) < 30) return;
                // away from rocky biomes and slopes only about a quarter of the grid heads place ore
                if (!rochoso(base.bioma()) && !encosta(p.x(), p.z(), base.altura()) && p.roll2() > 0.25) return;
                String ore = minerio(roll);
                if (ore == null) return;
                int y0 = base.altura();
                afloramento(p, 0, 0, y0, ore, "aglomerado",
                        quantidade(uw(3049, p.x(), 0, p.z())));
                // d1 indexes RUMOS and is 0..7.
                int d1 = (int) (uw(3050, p.x(), 0, p.z()) * 8);
                double nSpurs = uw(3051, p.x(), 0, p.z());
                int spurs = nSpurs < 0.20 ? 0 : nSpurs < 0.75 ? 1 : 2;
                // The second spur turns 2 or 3 steps (90° or 135°) away from the first, so the two
                // spurs never share a direction.
                int d2 = Math.floorMod(d1 + (uw(3051, p.x(), 1, p.z()) < 0.5 ? 2 : 3)
                        * (uw(3051, p.x(), 2, p.z()) < 0.5 ? 1 : -1), 8);
                for (int s = 0; s < spurs; s++) {
                    int d = s == 0 ? d1 : d2;
                    // Only the first spur can be two blocks long: richness above 50 and a 30%
                    // roll.
                    int len = s == 0 && richness > 50 && uw(3052, p.x(), 0, p.z()) < 0.30 ? 2 : 1;
                    for (int step = 1; step <= len; step++)
                        afloramento(p, RUMOS[d][0] * step, RUMOS[d][1] * step, y0, ore, FAIXAS[d],
                                quantidade(uw(3052, p.x(), step + 2 * s + 1, p.z())) - 2);
                }
                // 0 to 3 pebbles, with distance 2.0..3.6 from the centre.
                int pebbles = (int) (uw(3053, p.x(), 0, p.z()) * 3.2);
                for (int n = 0; n < pebbles; n++) {
                    double a = uw(3053, p.x(), 1 + n, p.z()) * Math.PI * 2;
                    double dist = 2.0 + uw(3054, p.x(), n, p.z()) * 1.6;
                    int dx = (int) Math.round(Math.cos(a) * dist), dz = (int) Math.round(Math.sin(a) * dist);
                    // Skips the 3x3 around the centre, which holds the central node and the first
                    // step of each spur.
                    if (Math.abs(dx) <= 1 && Math.abs(dz) <= 1) continue;
                    afloramento(p, dx, dz, y0, ore, "pequeno", 2 + (int) (uw(3055, p.x(), n, p.z()) * 2.5));
                }
            });
        }

        /** Places one exposed ore node on dry solid ground, clearing any plants standing there. */
        void afloramento(CosmosVariedTerrain.Ponto p, int dx, int dz, int y0, String ore,
                         String forma, int quantidade) {
            int i = Math.floorMod(p.x() + dx - x0, period), k = Math.floorMod(p.z() + dz - z0, period);
            if (i > 15 || k > 15) return;
            CosmosVariedTerrain.Coluna col = colunas[k * 16 + i];
            // The column must lie within one block of the centre height, so nodes on steep ground
            // are dropped.
            if (col == null || col.molhada() || Math.abs(col.altura() - y0) > 1) return;
            int y = col.altura() + 1;
            Mat ground = get(i, y - 1, k), here = get(i, y, k);
            // Needs solid ground and a cell that is air, a plant or snow.
            if (!ground.solid() || (here != Mat.AIR && !isPlant(here) && here != Mat.SNOW)) return;
            // A spur or pebble can land on a cell already used; the first node placed there wins.
            for (Veia v : veias) if (v.localX() == i && v.localZ() == k && v.y() == y) return;
            boolean plant = isPlant(here);
            set(i, y, k, Mat.AIR);
            // Clears the rest of a tall plant so no upper half is left floating.
            for (int up = y + 1; plant && up < depth && isPlant(get(i, up, k)); up++) set(i, up, k, Mat.AIR);
            veias.add(new Veia(i, y, k, ore, "up", forma, rochaDe(ground), Math.max(2, Math.min(10, quantidade))));
        }

        static boolean rochoso(CosmosVariedTerrain.Bioma b) {
            return switch (b) {
                case ENCOSTA, PICOS_NEVADOS, PLANALTO, CANION, PEDREGAL, PICOS_GELADOS, ESPINHOS_DE_GELO,
                        BASALTO, CINZAS, OBSIDIANA, CONE, CRISTAIS, TUFO, GEODO, FALESIA, DESERTO_VERMELHO,
                        CRATERAS, PLANALTO_VERMELHO, REGOLITO, MARE, CRATERA_LUNAR, PILAR -> true;
                default -> false;
            };
        }

        /**
         * Samples four blocks apart across each axis: a drop of 3 across, or a neighbour 3 higher,
         * counts as slope.
         */
        boolean encosta(int x, int z, int altura) {
            int a = amostra(x + 2, z).altura(), b = amostra(x - 2, z).altura();
            int c = amostra(x, z + 2).altura(), d = amostra(x, z - 2).altura();
            return Math.max(Math.abs(a - b), Math.abs(c - d)) >= 3
                    || Math.max(Math.max(a, b), Math.max(c, d)) - altura >= 3;
        }

        int quantidade(double roll) {
            // rich runs from 0.35 at richness 0 to 1.0 at 100.
            double rich = 0.35 + 0.65 * richness / 100.0;
            // pow(roll, 1.6) skews toward small amounts. At richness 0 with roll 0.5: 0.33·9·0.35
            // ≈ 1.04, giving 3. At richness 100 with roll near 1: 2+8, giving 10.
            return Math.max(2, Math.min(10, 2 + (int) Math.floor(Math.pow(roll, 1.6) * 9 * rich)));
        }

        /** Sorteia o minerio pelos pesos de cada clima. */
        String minerio(double roll) {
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
                // Climates without a table return null, and every caller then places nothing.
                default -> { return null; }
            }
            double total = 0;
            for (double w : weights) total += w;
            // Weighted pick. For TEMPERATE the total is 27.4; roll 0.5 gives 13.7, minus 8 leaves
            // 5.7, minus 7 goes negative, so "ferro".
            double pick = roll * total;
            for (int n = 0; n < ores.length; n++) {
                pick -= weights[n];
                if (pick < 0) return ores[n];
            }
            // Reached only if pick never drops below zero, e.g. roll equal to 1.
            return ores[ores.length - 1];
        }
    }
}

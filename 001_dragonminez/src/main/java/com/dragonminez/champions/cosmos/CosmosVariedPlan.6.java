package com.dragonminez.champions.cosmos;

public final class CosmosVariedPlan {

    /** Jefe (Covil) y recompensa (Ninho) de cada planeta; cualquiera de los dos puede faltar. */
    private record Marcos(Covil covil, Ninho ninho) {}

    /** Contexto de generación de un chunk. */
    static final class Chunk {
        final long seed;
        final CosmosPlanetClimate clima;
        final int radius;
        final int period;
        /** Versión de layout con la que se generó el planeta. */
        final int versao;

        /** Especie de árbol: forma, materiales, rango de altura y radio de copa. */
        record Especie(Forma forma, Mat tronco, Mat folha, int hMin, int hMax, int raio) {}

        /** Árbol de tronco bifurcado con copa en cada rama y en el centro. */
        void cerejeira(CosmosVariedTerrain.Ponto p, int y0, Especie e, int h, double sub) {
            // The trunk is at least 2 blocks tall. For h = 7 it is 4, and every crown sits at y0 +
            // 7.
            int fork = Math.max(2, h - 3);
            for (int y = 0; y < fork; y++) put(p, 0, y0 + y, 0, e.tronco(), false);
            // dos ramas diagonales ascendentes, a lo largo de X o de Z según sub
            int ax = sub < 0.5 ? 1 : 0, az = sub < 0.5 ? 0 : 1;
            for (int side = -1; side <= 1; side += 2) {
                for (int s = 1; s <= 3; s++) put(p, ax * side * s, y0 + fork + s - 1, az * side * s, e.tronco(), false);
                // Each side crown sits one block above its branch tip, which ends at y0 + fork +
                // 2.
                copa(p, ax * side * 3, y0 + fork + 3, az * side * 3, e.raio() - 1, e.folha());
            }
            copa(p, 0, y0 + fork + 3, 0, e.raio() - 1, e.folha());
        }

        void folhosa(CosmosVariedTerrain.Ponto p, int y0, Mat log, Mat leaves, int height) {
            for (int y = 0; y < height; y++) put(p, 0, y0 + y, 0, log, false);
            for (int dy = -2; dy <= 1; dy++) {
                int r = dy >= 0 ? 1 : 2;
                for (int dz = -r; dz <= r; dz++) {
                    for (int dx = -r; dx <= r; dx++) {
                        // Corner cells of a layer are placed only below the top layer (dy != 1),
                        // and there only when hashCorner is true. The top layer always loses its
                        // four corners.
                        if (Math.abs(dx) != r || Math.abs(dz) != r || dy != 1 && !hashCorner(p, dx, dy, dz)) {
                            put(p, dx, y0 + height - 1 + dy, dz, leaves, true);
                        }
                    }
                }
            }
            put(p, 0, y0 + height, 0, leaves, true);
        }

        boolean hashCorner(CosmosVariedTerrain.Ponto p, int dx, int dy, int dz) {
            return ((p.x() * 31 + dx * 7 + dy * 13 + dz * 17 + p.z()) & 1) == 0;
        }

        void conifera(CosmosVariedTerrain.Ponto p, int y0, int height, boolean snowy, Mat log) {
            for (int y = 0; y < height; y++) put(p, 0, y0 + y, 0, log, false);
            for (int y = 2; y <= height; y++) {
                // The layer radius is the count of thirds of the distance to the top, rounded up
                // and reduced mod 3, so it always stays in 0..2.
                int r = Math.max(0, (height - y) / 3 + ((height - y) % 3 == 0 ? 0 : 1)) % 3;
                if (y == height) r = 0;
                for (int dz = -r; dz <= r; dz++) {
                    for (int dx = -r; dx <= r; dx++) {
                        // The |dx| + |dz| <= r + 1 test trims each square's corners. The centre is
                        // skipped below the top because the log fills it.
                        if (Math.abs(dx) + Math.abs(dz) <= r + 1 && (dx != 0 || dz != 0 || y >= height)) {
                            put(p, dx, y0 + y, dz, Mat.SPRUCE_LEAVES, true);
                            if (snowy && (y == height || y % 3 == 0)) put(p, dx, y0 + y + 1, dz, Mat.SNOW, true);
                        }
                    }
                }
            }
            put(p, 0, y0 + height + 1, 0, Mat.SPRUCE_LEAVES, true);
        }

        void palmeira(CosmosVariedTerrain.Ponto p, int y0, int height) {
            for (int y = 0; y < height; y++) put(p, 0, y0 + y, 0, Mat.JUNGLE_LOG, false);
            int top = y0 + height;
            put(p, 0, top, 0, Mat.JUNGLE_LEAVES, true);
            int[][] arms = {{1, 0}, {-1, 0}, {0, 1}, {0, -1}};
            for (int[] a : arms) {
                // The third leaf of each arm drops one block to make the frond droop.
                for (int s = 1; s <= 3; s++) put(p, a[0] * s, top - (s == 3 ? 1 : 0), a[1] * s, Mat.JUNGLE_LEAVES, true);
            }
        }

        void fungo(CosmosVariedTerrain.Ponto p, int y0, Mat stem, Mat wart, int height) {
            for (int y = 0; y < height; y++) put(p, 0, y0 + y, 0, stem, false);
            // The cap radius grows from 2 to 3 for stems taller than 8.
            int r = 2 + (height > 8 ? 1 : 0);
            for (int dy = -1; dy <= 1; dy++) {
                int rr = dy == 1 ? r - 1 : r;
                for (int dz = -rr; dz <= rr; dz++) {
                    for (int dx = -rr; dx <= rr; dx++) {
                        if (dx * dx + dz * dz <= rr * rr + 1) {
                            // Shroomlight appears only on the lowest cap layer next to the stem,
                            // on about half of those four cells.
                            boolean light = dy == -1 && dx * dx + dz * dz == 1 && hashCorner(p, dx, dy, dz);
                            put(p, dx, y0 + height + dy, dz, light ? Mat.SHROOMLIGHT : wart, true);
                        }
                    }
                }
            }
            // The step of 2 * r makes this loop visit only dz = -r and dz = r, hanging two wart
            // blocks under the cap rim. It ends only because r is always at least 2.
            for (int dz = -r; dz <= r; dz += 2 * r) put(p, 0, y0 + height - 2, dz, wart, true);
        }

        void cogumelo(CosmosVariedTerrain.Ponto p, int y0, boolean red, int height) {
            for (int y = 0; y < height; y++) put(p, 0, y0 + y, 0, Mat.MUSHROOM_STEM, false);
            if (red) {
                for (int dy = 0; dy <= 2; dy++) {
                    int r = dy == 2 ? 1 : 2;
                    for (int dz = -r; dz <= r; dz++) {
                        for (int dx = -r; dx <= r; dx++) {
                            // The two lower layers keep only the outer ring, and the top layer is
                            // a full 3x3, leaving the cap hollow.
                            if (dy >= 2 || Math.abs(dx) >= 2 || Math.abs(dz) >= 2) {
                                put(p, dx, y0 + height - 2 + dy, dz, Mat.RED_MUSHROOM_BLOCK, true);
                            }
                        }
                    }
                }
            } else {
                for (int dz = -3; dz <= 3; dz++) {
                    for (int dx = -3; dx <= 3; dx++) {
                        // |dx| + |dz| < 6 removes only the four corners of the 7x7 cap.
                        if (Math.abs(dx) + Math.abs(dz) < 6) put(p, dx, y0 + height, dz, Mat.BROWN_MUSHROOM_BLOCK, true);
                    }
                }
            }
        }

        void rocha(CosmosVariedTerrain.Ponto p, CosmosVariedTerrain.Coluna base, double roll) {
            // Wet columns never get rocks. roll2 decides whether a rock appears, while roll picks
            // its material and size.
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
            // The radius is 2 when roll > 0.7, otherwise 1.
            int r = 1 + (roll > 0.7 ? 1 : 0);
            int y0 = base.altura();
            for (int dy = 0; dy <= r; dy++) {
                for (int dz = -r; dz <= r; dz++) {
                    for (int dx = -r; dx <= r; dx++) {
                        // Doubling dy² flattens the boulder. With r = 1 the bottom layer is a full
                        // 3x3 and the layer above keeps only the centre.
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
            if (p.roll2() >= chance) return;
            // Spires start one above the surface, while rocks start at the surface block itself.
            int y0 = base.altura() + 1;
            CosmosVariedTerrain.Bioma b = base.bioma();
            if (b == CosmosVariedTerrain.Bioma.ESPINHOS_DE_GELO) {
                espinho(p, y0, 10 + (int) (roll * 16), Mat.PACKED_ICE, Mat.PACKED_ICE);
                return;
            }
            if (b == CosmosVariedTerrain.Bioma.CRISTAIS || b == CosmosVariedTerrain.Bioma.GEODO) {
                espinho(p, y0, 6 + (int) (roll * 13), roll < 0.5 ? Mat.AMETHYST_BLOCK : Mat.CALCITE, Mat.AMETHYST_BLOCK);
                for (int[] d : new int[][]{{2, 0}, {-2, 1}, {0, 2}, {1, -2}}) {
                    // (d[1] & 1) raises only the cluster at z offset 1 by one block. The offsets
                    // 0, 2 and -2 stay at y0.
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
                    // Each column's height (3 to 9) is hashed from its world position, not from
                    // roll. That lets any chunk recompute the same height for a neighbouring
                    // column.
                    int h = 3 + (int) (CosmosVariedTerrain.unitOf(CosmosVariedTerrain.hash(seed, p.x() + d[0], p.z() + d[1])) * 7);
                    for (int y = 0; y < h; y++) put(p, d[0], y0 + y, d[1], Mat.BASALT, false);
                }
                return;
            }
            // Only reached when no biome above matched, so an ALIEN planet still gets ice,
            // crystal, obsidian and basalt spikes in those biomes.
            if (clima == CosmosPlanetClimate.ALIEN) {
                arco(p, y0, roll);
                return;
            }
            int h = 6 + (int) (roll * 10);
            for (int y = 0; y < h; y++) {
                // The radius is 2 in the bottom three and top two layers and 1 between. Each
                // block's material comes from its absolute height via banda.
                int r = y > h - 3 ? 2 : y < 3 ? 2 : 1;
                for (int dz = -r; dz <= r; dz++) {
                    for (int dx = -r; dx <= r; dx++) {
                        if (dx * dx + dz * dz <= r * r) put(p, dx, y0 + y, dz, banda(y0 + y), false);
                    }
                }
            }
        }

        void espinho(CosmosVariedTerrain.Ponto p, int y0, int height, Mat body, Mat tip) {
            // The radius shrinks linearly from base + 0.4 to 0.4. For height 12: base 2, r = 2.4
            // at y = 0, and tip material above y = 9.6.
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
            Mat m = roll < 0.5 ? Mat.PURPUR_BLOCK : Mat.END_STONE_BRICKS;
            int span = 4 + (int) (roll * 4), h = 6 + (int) (roll * 5);
            boolean alongX = roll < 0.5;
            for (int s = -span; s <= span; s++) {
                double t = (double) s / span;
                // Quarter-circle profile: the top is y0 + h at the centre and y0 at both ends. The
                // legs therefore fill only y0 - 1.
                int top = y0 + (int) Math.round(h * Math.sqrt(Math.max(0, 1 - t * t)));
                int dx = alongX ? s : 0, dz = alongX ? 0 : s;
                put(p, dx, top, dz, m, false);
                if (Math.abs(s) == span) for (int y = y0 - 1; y < top; y++) put(p, dx, y, dz, m, false);
            }
            put(p, 0, y0 + h + 1, 0, Mat.END_ROD, true);
        }

        void coral(CosmosVariedTerrain.Ponto p, CosmosVariedTerrain.Coluna base, double roll) {
            if (base.bioma() != CosmosVariedTerrain.Bioma.RECIFE || !base.molhada()) return;
            Mat[] corals = {Mat.TUBE_CORAL_BLOCK, Mat.BRAIN_CORAL_BLOCK, Mat.BUBBLE_CORAL_BLOCK, Mat.FIRE_CORAL_BLOCK, Mat.HORN_CORAL_BLOCK};
            // The index is in range only while roll is below 1.0. A roll of exactly 1.0 would
            // overrun the five-entry array.
            Mat m = corals[(int) (roll * corals.length)];
            int y0 = base.altura() + 1, h = 1 + (int) (p.roll2() * 3);
            for (int dy = 0; dy < h; dy++) {
                for (int dz = -1; dz <= 1; dz++) {
                    for (int dx = -1; dx <= 1; dx++) {
                        // Coral only replaces water strictly below the liquid level. The first
                        // layer fills the full 3x3, and higher layers keep a plus shape.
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
            // Planets generated before layout version 9 keep their ruins, and newer ones never get
            // them.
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
            // Camps more than 30 blocks away on either axis are skipped. Distances go through wrap
            // with period, so a camp just across the planet seam still counts as near.
            if (Math.abs(CosmosPlanetTerrain.wrap(wx(8) - a.x(), period)) > 30
                    || Math.abs(CosmosPlanetTerrain.wrap(wz(8) - a.z(), period)) > 30) return;
            CosmosVariedTerrain.Ponto c = new CosmosVariedTerrain.Ponto(a.x(), a.z(), 0, 0, 0);
            int y0 = a.chao();
            // floorMod keeps the wool index non-negative when cor is negative.
            Mat bandeira = Mat.FACTION_WOOL[Math.floorMod(faccao.cor(), Mat.FACTION_WOOL.length)];
            // Terraplén
            for (int dz = -14; dz <= 14; dz++) {
                for (int dx = -14; dx <= 14; dx++) {
                    if (dx * dx + dz * dz > 14 * 14) continue;
                    for (int y = y0 - 3; y <= y0; y++) {
                        Mat m = at(c, dx, y, dz);
                        // at may return null. Those cells are left untouched in both passes.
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
                    int[][] mounds = {{0, 0, 6, 9}, {9, 4, 4, 6}, {-7, 6, 4, 5}, {3, -9, 3, 5}};
                    for (int[] m : mounds) colmeia(c, m[0], y0, m[1], m[2], m[3], bandeira);
                }
                case HORDA -> { // empalizada, tiendas y estandartes
                    for (int i = 0; i < 72; i++) {
                        double ang = i * Math.PI * 2 / 72;
                        // Posts within 0.2 rad of π/2 are dropped. With 5° steps that is i = 16 to
                        // 20, leaving a five-post gap on the +Z side, which the two banners at z =
                        // 13 flank.
                        if (Math.abs(ang - Math.PI / 2) < 0.2) continue; // hueco del acceso
                        int px = (int) Math.round(Math.cos(ang) * 13), pz = (int) Math.round(Math.sin(ang) * 13);
                        // Post heights cycle through 3, 4 and 5.
                        int h = 3 + (i * 7 % 3);
                        for (int y = 1; y <= h; y++) put(c, px, y0 + y, pz, Mat.SPRUCE_LOG, false);
                    }
                    for (int i = 0; i < 3; i++) {
                        double ang = i * Math.PI * 2 / 3 - 0.3;
                        cabana(c, (int) Math.round(Math.cos(ang) * 7), y0, (int) Math.round(Math.sin(ang) * 7),
                                Mat.COBBLESTONE, Mat.SPRUCE_PLANKS, ang);
                    }
                    fogueira(c, y0, Mat.COBBLESTONE);
                    for (int s = -1; s <= 1; s += 2) estandarte(c, s * 2, y0, 13, bandeira, Mat.SPRUCE_LOG);
                }
                case CIRCULO -> { // obelisco central y círculo de pilares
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
            // The chest always sits three blocks north of the camp centre, one above the floor.
            bau(c, 0, y0 + 1, -3, "dragonminez:chests/planet_camp", "south");
        }

        /** Material de tierra batida del claro, según clima. */
        Mat tampa() {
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
            // The door sits on the side facing the camp centre, opposite the hut's own angle. For
            // ang = 0.4 this gives (-2, -1), which lies on the wall ring (d = 5).
            int doorX = (int) Math.round(-Math.cos(ang) * 2), doorZ = (int) Math.round(-Math.sin(ang) * 2);
            for (int y = 1; y <= 4; y++) {
                for (int dz = -2; dz <= 2; dz++) {
                    for (int dx = -2; dx <= 2; dx++) {
                        int d = dx * dx + dz * dz;
                        // The top layer is a 3x3 roof. Lower layers draw the ring 3 <= d <= 5,
                        // which leaves out the (±2, ±2) corners.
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
            for (int dz = -1; dz <= 1; dz++) {
                for (int dx = -1; dx <= 1; dx++) {
                    if (dx != 0 || dz != 0) put(c, dx, y0, dz, ring, false);
                }
            }
            put(c, 0, y0 + 1, 0, Mat.CAMPFIRE, false);
        }

    }
}

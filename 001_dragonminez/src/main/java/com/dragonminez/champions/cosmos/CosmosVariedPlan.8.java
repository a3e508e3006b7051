package com.dragonminez.champions.cosmos;

public final class CosmosVariedPlan {

    public record Veia(int localX, int y, int localZ, String minerio, String facing, String forma, String rocha,
            int quantidade) {}

    static final class Chunk {
        final int period;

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
         * The target cell must be air. The support is the neighbour opposite the facing.
         * Horizontal neighbours must lie inside 0..15, and any unknown facing fails.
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

        int dist(int ax, int az, int bx, int bz) {
            // Both differences are wrapped by the period before the hypot, and the result is
            // truncated to an int.
            return (int) Math.hypot(CosmosPlanetTerrain.wrap(ax - bx, period),
                    CosmosPlanetTerrain.wrap(az - bz, period));
        }
    }

    private static final class Covil {

        final int x, z, ground, cy, floor, ex, ez, eground;
        final CosmosPlanetClimate clima;
        static final int RX = 13, RY = 8;

        private Covil(CosmosPlanetClimate clima, int x, int z, int ground, int ex, int ez, int eground) {
            this.clima = clima;
            this.x = x;
            this.z = z;
            this.ground = ground;
            // The inner min always takes the -14 term, so cy is ground - 22, but never below 16.
            // Ground 60 gives cy 38, a roof at 46 and a floor at 33.
            this.cy = Math.max(16, Math.min(ground - RY - 6, ground - RY - 14));
            this.floor = cy - 5;
            this.ex = ex;
            this.ez = ez;
            this.eground = eground;
        }

        /**
         * Deterministic for a given seed: up to 24 candidate sites on a ring of 0.20 to 0.32 of
         * the period. Gas planets get no lair.
         */
        static Covil of(long seed, CosmosPlanetClimate clima, int radius, int versao) {
            if (clima == CosmosPlanetClimate.GAS) return null;
            int period = CosmosPlanetTerrain.period(radius);
            for (int attempt = 0; attempt < 24; attempt++) {
                double ang = CosmosPlanetClimate.unit(seed, 1792L + attempt) * Math.PI * 2.0;
                double dist = period * (0.20 + 0.12 * CosmosPlanetClimate.unit(seed, 1856L + attempt));
                int x = (int) CosmosPlanetTerrain.wrap(Math.cos(ang) * dist, period);
                int z = (int) CosmosPlanetTerrain.wrap(Math.sin(ang) * dist, period);
                CosmosVariedTerrain.Coluna c = CosmosVariedTerrain.sample(seed, clima, x, z, radius, versao);
                if (c.molhada() || c.altura() < 34) continue;
                double back = Math.hypot(x, z);
                // The entrance sits 30 blocks from the site along the line toward the origin. A
                // site at (100, 0) gives an entrance at (70, 0).
                int ex = (int) Math.round(x - (x / back) * 30.0);
                int ez = (int) Math.round(z - (z / back) * 30.0);
                CosmosVariedTerrain.Coluna e = CosmosVariedTerrain.sample(seed, clima, ex, ez, radius, versao);
                if (e.molhada()) continue;
                Covil candidate = new Covil(clima, x, z, c.altura(), ex, ez, e.altura());
                if (candidate.dry(seed, radius, versao)) return candidate;
            }
            return null;
        }

        boolean dry(long seed, int radius, int versao) {
            for (int a = 0; a < 16; a++) {
                double ang = a * Math.PI / 8.0;
                CosmosVariedTerrain.Coluna c = CosmosVariedTerrain.sample(seed, clima,
                        (int) (x + Math.cos(ang) * (RX + 2)), (int) (z + Math.sin(ang) * (RX + 2)), radius, versao);
                // Every ring sample must be dry and at least 3 blocks above the dome top (cy +
                // RY), so the chamber stays buried.
                if (c.molhada() || c.altura() < cy + RY + 3) return false;
            }
            for (int s = 0; s <= 10; s++) {
                double t = s / 10.0;
                int px = (int) Math.round(ex + (x - ex) * t);
                int pz = (int) Math.round(ez + (z - ez) * t);
                CosmosVariedTerrain.Coluna c = CosmosVariedTerrain.sample(seed, clima, px, pz, radius, versao);
                double ty = eground + (floor + 2 - eground) * t;
                // The first two samples are exempt because the corridor starts at the surface
                // there. Later samples need 4 blocks of ground above the sloping corridor line.
                if (c.molhada() || (s > 1 && c.altura() < ty + 4)) return false;
            }
            return true;
        }

        void write(Chunk ch) {
            // Chunks whose centre is more than 64 blocks from the lair on either axis skip all the
            // work.
            if (Math.abs(CosmosPlanetTerrain.wrap(ch.wx(8) - x, ch.period)) > 64.0
                    || Math.abs(CosmosPlanetTerrain.wrap(ch.wz(8) - z, ch.period)) > 64.0) return;
            Mat brick = ch.tijolo(), alt = ch.tijoloAlt(), light = ch.luz();
            double dirX = ex - x, dirZ = ez - z, len = Math.hypot(dirX, dirZ);
            // The corridor ends 11 blocks from the centre toward the entrance, inside the chamber.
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
                        // The floor-1 layer is paved out to RX, with brick within 4 of the centre.
                        // Carving starts at floor, so the paving is never cleared.
                        if (y == floor - 1 && horiz <= RX) {
                            ch.set(i, y, k, horiz < 4 ? brick : alt);
                        } else if (y >= floor && e < 1.0) ch.set(i, y, k, Mat.AIR);
                    }
                    // six pillars around the chamber, each with a light
                    for (int a = 0; a < 6; a++) {
                        double ang = a * Math.PI / 3.0 + 0.3;
                        // Pillar centres lie at radius 9.5, 60 degrees apart and offset by 0.3
                        // rad. Each pillar takes the cells within 1.2 blocks.
                        if (Math.hypot(dx - Math.cos(ang) * (RX - 3.5), dz - Math.sin(ang) * (RX - 3.5)) < 1.2) {
                            for (int y = floor; y <= cy + RY; y++) {
                                double e = (Math.pow(Math.cos(ang) * (RX - 3.5), 2)
                                        + Math.pow(Math.sin(ang) * (RX - 3.5), 2)) / (RX * RX)
                                        + Math.pow(y - cy, 2) / (double) (RY * RY);
                                // The pillar's horizontal position is fixed, so e only grows with
                                // distance from cy. The pillar stops just past the dome surface.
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
                    // Projects this column onto the segment from the entrance to the corridor end,
                    // clamped to 0..1. off is the distance to that segment.
                    double t = Math.max(0, Math.min(1, (ax * bx + az * bz) / (bx * bx + bz * bz)));
                    double off = Math.hypot(ax - bx * t, az - bz * t);
                    if (off >= 3.2) continue;
                    // The centreline falls from one above the entrance ground at t = 0 to floor +
                    // 2 at t = 1.
                    double centerY = eground + 1 + (floor + 2 - eground - 1) * t;
                    for (int y = (int) Math.floor(centerY - 2); y <= centerY + 3; y++) {
                        if (y <= 0) continue;
                        // Within 2.4 blocks, cells above centerY - 2 become air, up to centerY +
                        // 3. The lowest cell becomes alt as the corridor floor. At centerY 40.5, y
                        // 38 is paved and 39 to 43 are cleared.
                        if (off < 2.4 && y > centerY - 2) ch.set(i, y, k, Mat.AIR);
                        else if (y <= centerY - 1.5 && off < 2.4) ch.set(i, y, k, alt);
                    }
                }
            }
            CosmosVariedTerrain.Ponto e = new CosmosVariedTerrain.Ponto(ex, ez, 0, 0, 0);
            CosmosVariedTerrain.Ponto c = new CosmosVariedTerrain.Ponto(x, z, 0, 0, 0);
            // (px, pz) is the unit vector perpendicular to the corridor. It places the entrance
            // posts 3 blocks to each side.
            double px = -dirZ / len, pz = dirX / len;
            for (int side = -1; side <= 1; side += 2) {
                int ox = (int) Math.round(px * 3 * side), oz = (int) Math.round(pz * 3 * side);
                for (int y = 1; y <= 5; y++) ch.put(e, ox, eground + y, oz, y == 5 ? light : brick, false);
            }
            for (int s = -3; s <= 3; s++) {
                ch.put(e, (int) Math.round(px * s), eground + 6, (int) Math.round(pz * s), alt, false);
            }
            for (int n = 0; n < 14; n++) {
                // Hashing x + n and z makes the scatter repeat identically in every chunk that
                // writes this lair. Radii run from 4 to 10, and every third item is a cobweb.
                double ang = CosmosVariedTerrain.unitOf(CosmosVariedTerrain.hash(45285L, x + n, z)) * Math.PI * 2;
                double r = 4 + n % 7;
                ch.put(c, (int) (Math.cos(ang) * r), floor, (int) (Math.sin(ang) * r),
                        n % 3 == 0 ? Mat.COBWEB : Mat.BONE_BLOCK, true);
            }
            // The chest sits 10 blocks from the centre, opposite the entrance. It faces along
            // whichever axis dominates the direction toward the entrance.
            ch.bau(c, (int) Math.round(-dirX / len * (RX - 3)), floor, (int) Math.round(-dirZ / len * (RX - 3)),
                    "dragonminez:chests/planet_lair",
                    Math.abs(dirX) > Math.abs(dirZ) ? (dirX > 0 ? "east" : "west") : (dirZ > 0 ? "south" : "north"));
            for (int a = 0; a < 5; a++) {
                double ang = a * 1.3 + 0.5;
                int vx = (int) Math.round(Math.cos(ang) * (RX - 1));
                int vz = (int) Math.round(Math.sin(ang) * (RX - 1));
                // floorMod maps world coordinates into this chunk. Only indices below 16 fall
                // inside it.
                int i = Math.floorMod(x + vx - ch.x0, ch.period), k = Math.floorMod(z + vz - ch.z0, ch.period);
                if (i < 16 && k < 16 && ch.get(i, floor, k) == Mat.AIR && ch.get(i, floor - 1, k).solid()) {
                    ch.veia(i, floor, k, "up", ch.get(i, floor - 1, k));
                }
            }
        }
    }

    private static final class Ninho {

        final int x, z, ground, top;

        private Ninho(int x, int z, int ground, int top) {
            this.x = x;
            this.z = z;
            this.ground = ground;
            this.top = top;
        }

        static Ninho of(long seed, CosmosPlanetClimate clima, int radius, Covil lair, int versao) {
            int period = CosmosPlanetTerrain.period(radius);
            for (int attempt = 0; attempt < 24; attempt++) {
                double ang = CosmosPlanetClimate.unit(seed, 2048L + attempt) * Math.PI * 2.0;
                double dist = period * (0.22 + 0.10 * CosmosPlanetClimate.unit(seed, 2112L + attempt));
                int x = (int) CosmosPlanetTerrain.wrap(Math.cos(ang) * dist, period);
                int z = (int) CosmosPlanetTerrain.wrap(Math.sin(ang) * dist, period);
                // Sites within 70 blocks of the lair are rejected. The first site outside that
                // distance is taken, with no terrain test.
                if (lair != null && Math.hypot(CosmosPlanetTerrain.wrap(x - lair.x, period),
                        CosmosPlanetTerrain.wrap(z - lair.z, period)) < 70.0) continue;
                CosmosVariedTerrain.Coluna c = CosmosVariedTerrain.sample(seed, clima, x, z, radius, versao);
                // top is clamped to 62..84. Height 50 gives 66, and height 75 gives 84.
                int top = Math.min(84, Math.max(c.altura() + 16, 62));
                return new Ninho(x, z, c.altura(), top);
            }
            return null;
        }

        void write(Chunk ch) {
            if (Math.abs(CosmosPlanetTerrain.wrap(ch.wx(8) - x, ch.period)) > 24
                    || Math.abs(CosmosPlanetTerrain.wrap(ch.wz(8) - z, ch.period)) > 24) return;
            Mat brick = ch.tijolo(), alt = ch.tijoloAlt(), light = ch.luz();
            CosmosVariedTerrain.Ponto p = new CosmosVariedTerrain.Ponto(x, z, 0, 0, 0);
            for (int y = 1; y <= top; y++) {
                // The radius tapers from 7 toward 4.5 as y rises, and the top two layers widen to
                // 8. With top 64 and y 32, the radius is 5.75.
                double r = y >= top - 1 ? 8.0 : 4.5 + 2.5 * (1 - y / (double) top);
                int ri = (int) Math.ceil(r);
                for (int dz = -ri; dz <= ri; dz++) {
                    for (int dx = -ri; dx <= ri; dx++) {
                        if (dx * dx + dz * dz > r * r) continue;
                        Mat cur = ch.at(p, dx, y, dz);
                        if (cur == null) continue;
                        if (y == top) {
                            ch.put(p, dx, y, dz, (Math.abs(dx) + Math.abs(dz)) % 5 == 0 ? alt : brick, false);
                        } else if (!cur.solid() || y > ground - 2) {
                            ch.put(p, dx, y, dz, ch.clima == CosmosPlanetClimate.GAS
                                    ? ch.banda(y) : ch.rocha(CosmosVariedTerrain.Bioma.ENCOSTA, y, 8, 8), false);
                        }
                    }
                }
            }
            for (int a = 0; a < 8; a++) {
                double ang = a * Math.PI / 4.0;
                int dx = (int) Math.round(Math.cos(ang) * 7), dz = (int) Math.round(Math.sin(ang) * 7);
                for (int y = 1; y <= 4; y++) ch.put(p, dx, top + y, dz, y == 4 ? light : brick, false);
            }
            for (int dz = -2; dz <= 2; dz++) {
                for (int dx = -2; dx <= 2; dx++) {
                    int d = Math.abs(dx) + Math.abs(dz);
                    // Cells at Manhattan distance 2 or 3 form a ring around the central light.
                    if (d >= 2 && d <= 3) ch.put(p, dx, top + 1, dz, ch.clima == CosmosPlanetClimate.OCEANIC
                            || ch.clima == CosmosPlanetClimate.GAS ? Mat.DARK_PRISMARINE : Mat.HAY_BLOCK, false);
                }
            }
            ch.put(p, 0, top + 1, 0, light, false);
        }
    }
}

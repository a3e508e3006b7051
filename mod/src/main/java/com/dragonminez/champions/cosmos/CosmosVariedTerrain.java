/*
 * Turns a seed, a planet climate and block coordinates into one terrain column: a height, a biome
 * and a liquid level. `sample` either hands off to `CosmosTerrainV9` or builds one `Campos` bundle
 * of noise values for the column. It then calls the climate's shaping function, flattens the
 * result near the origin and clamps it. All noise is value noise on a lattice whose indices wrap
 * modulo the cell count, so every field repeats with the period. `nearest` and `point` scatter at
 * most one feature per grid cell for oases, volcanoes, craters and pillars. Everything is static
 * and depends only on its arguments.
 */
package com.dragonminez.champions.cosmos;

public final class CosmosVariedTerrain {

    public enum Bioma {
        CAMPINA, FLORESTA, TAIGA, ENCOSTA, PICOS_NEVADOS, LAGO,
        DUNAS, PLANALTO, CANION, OASIS, PEDREGAL,
        TUNDRA, GELEIRA, PICOS_GELADOS, LAGO_CONGELADO,
        TAIGA_NEVADA, ESPINHOS_DE_GELO,
        BASALTO, CINZAS, OBSIDIANA, CONE, LAGO_DE_LAVA,
        CRISTAIS, TUFO, GEODO, LAGO_ESPELHADO,
        MAR_PROFUNDO, RECIFE, PRAIA, ILHA, FALESIA,
        SELVA_DISTORCIDA, FLORESTA_CARMESIM, CAMPO_FUNGICO, JARDIM_DE_MUSGO, PANTANO,
        DESERTO_VERMELHO, CRATERAS, PLANALTO_VERMELHO,
        REGOLITO, MARE, CRATERA_LUNAR, MAR_DE_NUVENS, PILAR,
        BOSQUE_DE_BETULAS, SEQUOIAL, BOSQUE_OUTONAL, CAMPOS_DE_LAVANDA,
        PRADARIA_FLORIDA, SAVANA, SALGUEIRAL, MANGUEZAL,
        BOSQUE_DE_CEREJEIRAS, PLANALTO_ALTO, PICOS_FRAGMENTADOS,
        CANION_ESTRATIFICADO, FONTES_TERMAIS, CAMPOS_DE_NAMEK,
        ERMO, FLORESTA_ANTIGA, TAIGA_GIGANTE, RIO, RIO_CONGELADO, COSTA_ROCHOSA
    }

    public static final int MIN_HEIGHT = 8;

    public static final int MAX_HEIGHT = 86;

    /**
     * A liquid level of -1 marks a dry column; `sample` emits -1 whenever the level does not
     * exceed the height, so `molhada` is true only for submerged columns.
     */
    public record Coluna(int altura, Bioma bioma, int nivelLiquido) {

        public boolean molhada() {
            return this.nivelLiquido > this.altura;
        }
    }

    private CosmosVariedTerrain() {
    }

    public static Coluna sample(long seed, CosmosPlanetClimate clima, int x, int z, int raio, int versao) {
        // Versions 9 and above use `CosmosTerrainV9`; every lower version shares the five-argument
        // path below.
        return versao >= 9 ? CosmosTerrainV9.sample(seed, clima, x, z, raio) : sample(seed, clima, x, z, raio);
    }

    public static Coluna sample(long seed, CosmosPlanetClimate clima, int x, int z, int raio) {
        int period = CosmosPlanetTerrain.period(raio);
        double px = CosmosPlanetTerrain.wrap(x, period);
        double pz = CosmosPlanetTerrain.wrap(z, period);
        Campos f = new Campos(seed, px, pz, period);

        Coluna raw = switch (clima) {
            case TEMPERATE -> temperado(f);
            case ARID -> arido(f);
            case FROZEN -> gelado(f);
            case VOLCANIC -> vulcanico(f);
            case CRYSTALLINE -> cristalino(f);
            case OCEANIC -> oceanico(f);
            case ALIEN -> alienigena(f);
            case BARREN -> esteril(f);
            case LUNAR -> lunar(f);
            case GAS -> gasoso(f);
        };

        // Flattens the terrain towards height 46 near the origin, blending out over a radius of 7 to 25.
        double clearing = Math.min(1.0, Math.max(0.0, (Math.hypot(px, pz) - 7.0) / 18.0));
        // Smoothstep of the linear ramp. At distance 16 the ramp is 0.5 and stays 0.5, so a raw
        // height of 60 becomes 46 + 14 * 0.5 = 53.
        clearing = clearing * clearing * (3.0 - 2.0 * clearing);
        int h = (int) Math.round(46.0 + (raw.altura() - 46) * clearing);
        h = Math.max(MIN_HEIGHT, Math.min(MAX_HEIGHT, h));

        int liquid = raw.nivelLiquido();
        // Inside the blend zone, only the climate's own sea level survives. Even that is dropped
        // when it is 46 or more, because the clearing pulls ground toward 46 and would otherwise
        // flood.
        if (clearing < 1.0 && liquid != clima.seaLevel) liquid = -1;
        if (liquid >= 46 && clearing < 1.0) liquid = -1;

        // Liquid is kept only above the final clamped height. Since heights are at least 8, a -1
        // level always stays -1.
        return new Coluna(h, raw.bioma(), liquid > h ? liquid : -1);
    }

    /**
     * Noise values that every climate function reads, computed once per column. Each uses a
     * different salt on the seed, so the fields are independent.
     */
    static final class Campos {
        final long seed;
        final double px;
        final double pz;
        final int period;

        final double c;
        final double hills;
        final double detail;
        final double ridge;
        final double t;
        final double m;
        final double mask;

        Campos(long seed, double px, double pz, int period) {
            this.seed = seed;
            this.px = px;
            this.pz = pz;
            this.period = period;
            this.c = fbm(seed ^ 0x1A2B3C4DL, px, pz, period, 3, 3);
            this.hills = fbm(seed ^ 0x5E6F7081L, px, pz, period, 8, 2);
            this.detail = noise(seed ^ 0x92A3B4C5L, px, pz, period, 28);
            // One minus the absolute noise is near 1 where the noise crosses zero, giving sharp
            // ridge lines that the mountain terms cube.
            this.ridge = 1.0 - Math.abs(noise(seed ^ 0xD6E7F809L, px, pz, period, 6));
            this.t = noise(seed ^ 0x1B2C3D4EL, px, pz, period, 3);
            this.m = noise(seed ^ 0x5F607182L, px, pz, period, 4);

            this.mask = noise(seed ^ 0x93a4b5c6L, px, pz, period, 4);
        }
    }

    private static Coluna temperado(Campos f) {
        // Mountains fade in as `mask` goes from 0.10 to 0.50; the cubed ridge adds at most 32
        // blocks on crests.
        double mountain = smooth(0.10, 0.50, f.mask);
        double h = 45.0 + f.c * 11.0 + f.hills * 6.0 + f.detail * 1.5 + mountain * Math.pow(f.ridge, 3.0) * 32.0;
        int a = (int) Math.round(h);
        int sea = CosmosPlanetClimate.TEMPERATE.seaLevel;

        // Checks run in order: below sea level first, then height bands at 69 and 59, then cold
        // `t` for taiga and moist `m` for forest.
        Bioma b = a < sea ? Bioma.LAGO
                : a >= 69 ? Bioma.PICOS_NEVADOS
                : a >= 59 ? Bioma.ENCOSTA
                : f.t < -0.32 ? Bioma.TAIGA
                : f.m > 0.15 ? Bioma.FLORESTA : Bioma.CAMPINA;
        return new Coluna(a, b, sea);
    }

    private static Coluna arido(Campos f) {
        // Integer wave counts, so the dune sine completes whole cycles across one period and
        // tiles. `kx` spans 9 to 14 and `kz` 3 to 7 when the unit value is below 1.
        int kx = 9 + (int) (CosmosPlanetClimate.unit(f.seed, 209L) * 6.0);
        int kz = 3 + (int) (CosmosPlanetClimate.unit(f.seed, 210L) * 5.0);
        double phase = 2.0 * Math.PI * (kx * (f.px / f.period) + kz * (f.pz / f.period))
                + 3.0 * noise(f.seed ^ 0xA77L, f.px, f.pz, f.period, 6);
        // Dunes reach 6 blocks where `m` is at most -0.2 and vanish once `m` reaches 0.3.
        double dune = Math.pow(0.5 + 0.5 * Math.sin(phase), 2.0) * 6.0 * smooth(-0.3, 0.2, -f.m);
        double h = 43.0 + f.c * 8.0 + f.hills * 4.0 + f.detail * 1.0 + dune;

        double mesa = smooth(0.28, 0.46, f.mask);
        // On mesas the height blends toward 57 plus hills, snapped to 4-block terraces.
        h += (terrace(57.0 + f.hills * 6.0, 4.0) - h) * mesa;

        double k = Math.abs(noise(f.seed ^ 0xC4A1L, f.px, f.pz, f.period, 5));
        // Canyons follow the thin bands where the noise is near zero, and are skipped on mesas.
        boolean canyon = k < 0.07 && mesa < 0.5;
        if (canyon) {
            double cut = 1.0 - k / 0.07;
            // The cut pulls the height quadratically toward 30. At k = 0 it lands exactly on 30;
            // at k = 0.035 it moves a quarter of the way.
            h -= Math.pow(cut, 2.0) * (h - 30.0);
        }

        Bioma b = canyon && k < 0.05 ? Bioma.CANION
                : mesa > 0.5 ? Bioma.PLANALTO
                : f.m > 0.35 ? Bioma.PEDREGAL : Bioma.DUNAS;

        // Oases only appear more than 48 blocks from the origin, keeping them out of the spawn
        // clearing.
        Ponto o = nearest(f, 0xA515L, 64, 0.35);
        if (o != null && Math.hypot(o.x, o.z) > 48.0) {
            double r = 9.0 + o.roll * 5.0;
            if (o.dist < r) {
                // The basin floor runs from 33 at the center to 37 at the rim under liquid 37, so
                // the center holds 4 blocks of water. At the rim the liquid equals the height and
                // `sample` drops it.
                return new Coluna((int) Math.round(33.0 + 4.0 * Math.pow(o.dist / r, 2.0)), Bioma.OASIS, 37);
            }
            if (o.dist < r + 5.0) {
                // A 5-block bank around the basin rises to at least 39 at the rim and 38 at its
                // outer edge.
                return new Coluna((int) Math.round(Math.max(h, 38.0 + (1.0 - (o.dist - r) / 5.0))), Bioma.OASIS, -1);
            }
        }

        return new Coluna((int) Math.round(h), b, -1);
    }

    private static Coluna gelado(Campos f) {
        double mountain = smooth(0.15, 0.55, f.mask);
        double h = 44.0 + f.c * 10.0 + f.hills * 6.0 + f.detail * 1.5 + mountain * Math.pow(f.ridge, 3.0) * 30.0;
        int sea = CosmosPlanetClimate.FROZEN.seaLevel;

        double k = Math.abs(noise(f.seed ^ 0xC3E7L, f.px, f.pz, f.period, 7));
        // Crevasses need ground more than 3 above sea level and low mountain weight. They cut up
        // to 10 blocks deep and carry no liquid.
        boolean crevasse = k < 0.035 && h > sea + 3 && mountain < 0.30;
        if (crevasse) h -= (1.0 - k / 0.035) * 10.0;

        int a = (int) Math.round(h);
        // A crevasse column is always a glacier; otherwise the checks run height, then moisture,
        // then low mask for ice spikes, then warmth.
        Bioma b = a < sea ? Bioma.LAGO_CONGELADO
                : crevasse ? Bioma.GELEIRA
                : a >= 66 ? Bioma.PICOS_GELADOS
                : f.m > 0.30 ? Bioma.TAIGA_NEVADA
                : f.mask < -0.35 ? Bioma.ESPINHOS_DE_GELO
                : f.t > 0.25 ? Bioma.GELEIRA : Bioma.TUNDRA;
        return new Coluna(a, b, crevasse ? -1 : sea);
    }

    private static Coluna vulcanico(Campos f) {

        double h = 41.0 + f.c * 9.0 + f.hills * 6.0 + f.detail * 1.5;
        int sea = CosmosPlanetClimate.VOLCANIC.seaLevel;

        // A grid of a quarter period gives about 4 volcano cells per axis, each holding a volcano
        // with chance 0.8.
        Ponto v = nearest(f, 0xC0E5L, f.period / 4, 0.80);
        if (v != null && Math.hypot(v.x, v.z) > 72.0) {
            double scale = f.period / 448.0;
            // The radius grows with the period (448 gives scale 1) plus 6; peak height H is 22 to
            // 34.
            double R = (18.0 + v.roll * 14.0) * scale + 6.0;
            double H = 22.0 + v.roll2 * 12.0;
            if (v.dist < R) {
                double base = 41.0 + f.c * 9.0;
                double crater = R * 0.22;
                double rim = base + H * Math.pow(1.0 - crater / R, 1.4);
                if (v.dist < crater) {

                    // The crater floor drops from rim - 4 at its edge to rim - 7 at the center and
                    // is filled to rim - 1. For example, R = 20, H = 30 and base 41 give a crater
                    // radius of 4.4 and a rim of about 62.2, so the center is 55 under liquid 61.
                    return new Coluna((int) Math.round(rim - 4.0 - (1.0 - v.dist / crater) * 3.0),
                            Bioma.CONE, (int) Math.round(rim) - 1);
                }
                double cone = base + H * Math.pow(1.0 - v.dist / R, 1.4);
                // The cone profile replaces the terrain only where it rises above the normal
                // ground.
                if (cone > h) return new Coluna((int) Math.round(cone), Bioma.CONE, -1);
            }
        }

        int a = (int) Math.round(h);
        Bioma b = a < sea ? Bioma.LAGO_DE_LAVA
                : a < sea + 2 ? Bioma.OBSIDIANA
                : f.m > 0.25 ? Bioma.CINZAS
                : f.mask < -0.30 ? Bioma.OBSIDIANA : Bioma.BASALTO;
        return new Coluna(a, b, sea);
    }

    private static Coluna cristalino(Campos f) {
        double h = 44.0 + f.c * 12.0 + f.hills * 7.0 + f.detail * 1.5;

        double plateau = smooth(0.20, 0.50, f.mask);
        // Plateaus snap the raised height (h + 6) onto 6-block terraces, weighted by `mask`.
        h += (terrace(h + 6.0, 6.0) - h) * plateau;
        int a = (int) Math.round(h);
        int sea = CosmosPlanetClimate.CRYSTALLINE.seaLevel;
        Bioma b = a < sea ? Bioma.LAGO_ESPELHADO
                : plateau > 0.5 ? Bioma.CRISTAIS
                : f.m > 0.30 ? Bioma.GEODO : Bioma.TUFO;
        return new Coluna(a, b, sea);
    }

    private static Coluna oceanico(Campos f) {

        // The large weight on `c` spreads heights widely, splitting the map into deep basins and
        // islands.
        double h = 38.0 + f.c * 26.0 + f.hills * 8.0 + f.detail * 1.5 + smooth(0.15, 0.55, f.mask) * 10.0;
        int a = (int) Math.round(h);
        int sea = CosmosPlanetClimate.OCEANIC.seaLevel;
        // Bands: below 34 deep sea, below sea level reef, up to 2 above sea level beach, above 58
        // cliff, otherwise island.
        Bioma b = a < 34 ? Bioma.MAR_PROFUNDO
                : a < sea ? Bioma.RECIFE
                : a <= sea + 2 ? Bioma.PRAIA
                : a > 58 ? Bioma.FALESIA : Bioma.ILHA;
        return new Coluna(a, b, sea);
    }

    private static Coluna alienigena(Campos f) {
        double h = 44.0 + f.c * 11.0 + f.hills * 8.0 + f.detail * 2.0 + f.ridge * f.ridge * 6.0;
        int a = (int) Math.round(h);
        int sea = CosmosPlanetClimate.ALIEN.seaLevel;
        if (a < sea) return new Coluna(a, Bioma.PANTANO, sea);

        int main = temaAlienigena(f.seed);

        // For unit values in [0, 1) the offset is 1 to 3, so after mod 4 the secondary theme
        // always differs from the main one.
        int second = (main + 1 + (int) (CosmosPlanetClimate.unit(f.seed, 0xA11L) * 3.0)) % 4;

        int tema = f.m > 0.20 ? second : main;
        Bioma b = switch (tema) {
            case 0 -> Bioma.SELVA_DISTORCIDA;
            case 1 -> Bioma.FLORESTA_CARMESIM;
            case 2 -> Bioma.CAMPO_FUNGICO;
            default -> Bioma.JARDIM_DE_MUSGO;
        };
        return new Coluna(a, b, sea);
    }

    /**
     * Depends on the seed alone, so a caller can get the planet's main alien theme without
     * sampling a column.
     */
    public static int temaAlienigena(long seed) {
        return (int) (CosmosPlanetClimate.unit(seed, 0xA10L) * 4.0);
    }

    private static Coluna esteril(Campos f) {
        double h = 42.0 + f.c * 10.0 + f.hills * 5.0 + f.detail * 1.5;

        double mesa = smooth(0.35, 0.55, f.mask);
        h += (terrace(58.0 + f.hills * 4.0, 5.0) - h) * mesa;
        // `crater` returns a height offset and a flag that is positive only inside a bowl.
        double[] crater = crater(f, 0xBA77L, 64, 0.45, 6.0, 12.0);
        h += crater[0];
        Bioma b = crater[1] > 0.0 ? Bioma.CRATERAS
                : mesa > 0.5 ? Bioma.PLANALTO_VERMELHO : Bioma.DESERTO_VERMELHO;
        return new Coluna((int) Math.round(h), b, -1);
    }

    private static Coluna lunar(Campos f) {
        boolean mare = f.c < -0.25;
        // Mare regions, where `c` is below -0.25, cut the hill weight from 3 to 1, making them
        // flatter.
        double h = 44.0 + f.c * 7.0 + f.hills * (mare ? 1 : 3) + f.detail * 1.0;
        double[] small = crater(f, 0x10A1L, 32, 0.50, 3.0, 6.0);
        double[] big = crater(f, 0x10A2L, 96, 0.60, 12.0, 14.0);
        h += small[0] + big[0];
        Bioma b = (small[1] > 0.0 || big[1] > 0.0) ? Bioma.CRATERA_LUNAR
                : mare ? Bioma.MARE : Bioma.REGOLITO;
        return new Coluna((int) Math.round(h), b, -1);
    }

    private static Coluna gasoso(Campos f) {
        Ponto p = nearest(f, 0x6A5L, 32, 0.55);
        if (p != null) {
            // The pillar radius of 4 to 11 is jittered by 1.5 blocks of fine noise, so edges look
            // ragged.
            double edge = 4.0 + p.roll * 7.0 + 1.5 * noise(f.seed ^ 0x6A6L, f.px, f.pz, f.period, 56);
            if (p.dist < edge) {
                return new Coluna((int) Math.round(52.0 + p.roll2 * 32.0), Bioma.PILAR, -1);
            }
        }
        // Off the pillars, the cloud sea sits within about one block of 26.
        return new Coluna((int) Math.round(26.0 + f.detail), Bioma.MAR_DE_NUVENS, -1);
    }

    private static double[] crater(Campos f, long salt, int grid, double chance, double minR, double spanR) {
        Ponto p = nearest(f, salt, grid, chance);
        if (p == null) return new double[]{0.0, 0.0};
        // The radius spans minR to minR + spanR; the bowl depth is 45% of it.
        double r = minR + p.roll * spanR;
        double depth = r * 0.45;
        if (p.dist < r) {
            return new double[]{-depth * (1.0 - Math.pow(p.dist / r, 2.0)), 1.0};
        }
        if (p.dist < r * 1.3) {
            // The rim rises from zero at r to 0.35 of the depth at 1.15r, and back to zero at
            // 1.3r. For r = 10 the depth is 4.5, the center drops by 4.5 and the rim peaks at
            // +1.575.
            return new double[]{depth * 0.35 * (1.0 - Math.abs(p.dist - r * 1.15) / (r * 0.15)), 0.0};
        }
        return new double[]{0.0, 0.0};
    }

    /**
     * `dist` is filled in only by `nearest`; `point` leaves it 0. `roll` and `roll2` are
     * independent values used for size and height.
     */
    public record Ponto(int x, int z, double dist, double roll, double roll2) {
    }

    static Ponto nearest(Campos f, long salt, int grid, double chance) {
        return nearest(f.seed, salt, grid, chance, f.px, f.pz, f.period);
    }

    static Ponto nearest(long seed, long salt, int grid, double chance, double px, double pz, int period) {
        // Grid cells are counted from the lower corner, shifted by half a period. Only the 3x3
        // block of cells around the column is searched, so any feature within one grid distance is
        // found.
        int cells = Math.max(1, period / grid);
        int gx = (int) Math.floor((px + period * 0.5) / grid);
        int gz = (int) Math.floor((pz + period * 0.5) / grid);
        Ponto best = null;
        for (int dz = -1; dz <= 1; dz++) {
            for (int dx = -1; dx <= 1; dx++) {
                Ponto p = point(seed, salt, grid, chance, gx + dx, gz + dz, cells, period);
                if (p == null) continue;
                // Offsets are wrapped with the period before measuring, so features just across
                // the seam still count.
                double ex = CosmosPlanetTerrain.wrap(px - p.x, period);
                double ez = CosmosPlanetTerrain.wrap(pz - p.z, period);
                double d = Math.hypot(ex, ez);
                if (best == null || d < best.dist) {
                    best = new Ponto(p.x, p.z, d, p.roll, p.roll2);
                }
            }
        }
        return best;
    }

    static Ponto point(long seed, long salt, int grid, double chance, int gx, int gz, int cells, int period) {
        // `floorMod` makes neighbouring indices past either edge land on the same cells, keeping
        // features consistent across the seam.
        int cx = Math.floorMod(gx, cells);
        int cz = Math.floorMod(gz, cells);
        long h = hash(seed ^ salt, cx, cz);
        if (unitOf(h) >= chance) return null;
        // The margin keeps the feature away from cell borders. With grid 64 the margin is 10, so
        // the offset within the cell lies between 10 and 53.
        int margin = Math.max(1, grid / 6);
        int x = cx * grid - period / 2 + margin + (int) (unitOf(hash(h, 1, 0)) * Math.max(1, grid - 2 * margin));
        int z = cz * grid - period / 2 + margin + (int) (unitOf(hash(h, 0, 1)) * Math.max(1, grid - 2 * margin));
        return new Ponto(x, z, 0.0, unitOf(hash(h, 2, 3)), unitOf(hash(h, 5, 7)));
    }

    static double noise(long seed, double x, double z, int period, int cells) {
        // Maps the coordinate from a half-period-centred range onto the cell lattice. Since
        // `lattice` wraps indices, the result tiles every period and stays within [-1, 1).
        double gx = (x / period + 0.5) * cells;
        double gz = (z / period + 0.5) * cells;
        int ix = (int) Math.floor(gx);
        int iz = (int) Math.floor(gz);
        double tx = quintic(gx - ix);
        double tz = quintic(gz - iz);
        double a = lattice(seed, ix, iz, cells);
        double b = lattice(seed, ix + 1, iz, cells);
        double c = lattice(seed, ix, iz + 1, cells);
        double d = lattice(seed, ix + 1, iz + 1, cells);
        return (a + (b - a) * tx) * (1.0 - tz) + (c + (d - c) * tx) * tz;
    }

    static double fbm(long seed, double x, double z, int period, int cells, int octaves) {
        double sum = 0.0;
        double amp = 1.0;
        double norm = 0.0;
        for (int o = 0; o < octaves; o++) {
            // Each octave doubles the cell count, halves the amplitude and shifts the seed.
            // Dividing by the amplitude sum (1.75 for three octaves) keeps the result in the
            // single-noise range.
            sum += noise(seed + o * 0x632BE59BD9B4E019L, x, z, period, cells << o) * amp;
            norm += amp;
            amp *= 0.5;
        }
        return sum / norm;
    }

    static double noise3(long seed, double x, double y, double z, int period, int cells, double yCell) {
        double gx = (x / period + 0.5) * cells;
        double gz = (z / period + 0.5) * cells;
        // Y is not wrapped. Each y layer gets its own seed offset, and layers are blended with the
        // same quintic fade.
        double gy = y / yCell;
        int ix = (int) Math.floor(gx);
        int iy = (int) Math.floor(gy);
        int iz = (int) Math.floor(gz);
        double tx = quintic(gx - ix);
        double ty = quintic(gy - iy);
        double tz = quintic(gz - iz);
        double v0 = bilinear(seed + iy * 0x9E3779B97F4A7C15L, ix, iz, cells, tx, tz);
        double v1 = bilinear(seed + (iy + 1) * 0x9E3779B97F4A7C15L, ix, iz, cells, tx, tz);
        return v0 + (v1 - v0) * ty;
    }

    private static double bilinear(long seed, int ix, int iz, int cells, double tx, double tz) {
        double a = lattice(seed, ix, iz, cells);
        double b = lattice(seed, ix + 1, iz, cells);
        double c = lattice(seed, ix, iz + 1, cells);
        double d = lattice(seed, ix + 1, iz + 1, cells);
        return (a + (b - a) * tx) * (1.0 - tz) + (c + (d - c) * tx) * tz;
    }

    private static double lattice(long seed, int x, int z, int cells) {
        return unitOf(hash(seed, Math.floorMod(x, cells), Math.floorMod(z, cells))) * 2.0 - 1.0;
    }

    static long hash(long seed, long x, long z) {
        // Mixes the seed and both coordinates, then applies xorshift-multiply rounds so nearby
        // cells give unrelated bits.
        long h = seed ^ x * 0x9E3779B97F4A7C15L ^ z * 0xD6E8FEB86659FD93L;
        h = (h ^ (h >>> 30)) * 0xBF58476D1CE4E5B9L;
        h = (h ^ (h >>> 27)) * 0x94D049BB133111EBL;
        return h ^ (h >>> 31);
    }

    static double unitOf(long h) {
        // The top 53 bits scaled by 2^-53 give a double in [0, 1).
        return (h >>> 11) * 0x1.0p-53;
    }

    private static double quintic(double t) {
        // 6t^5 - 15t^4 + 10t^3 has zero slope and curvature at 0 and 1, hiding lattice seams.
        return t * t * t * (t * (t * 6.0 - 15.0) + 10.0);
    }

    static double smooth(double a, double b, double v) {
        // `a` and `b` must differ. Values at or below `a` give 0, values at or above `b` give 1.
        double t = Math.max(0.0, Math.min(1.0, (v - a) / (b - a)));
        return t * t * (3.0 - 2.0 * t);
    }

    private static double terrace(double h, double step) {
        double t = h / step;
        double base = Math.floor(t);
        double frac = t - base;
        // Flat steps with a smooth rise across the middle 30% of each step. With step 4, h = 57
        // gives 56, and h = 58 gives 58.
        return (base + smooth(0.35, 0.65, frac)) * step;
    }
}

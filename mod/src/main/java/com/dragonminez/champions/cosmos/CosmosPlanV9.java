/*
 * Builds one chunk's blocks in three passes. terreno samples a height grid, stores each column's
 * sample, biome and height in the Chunk, then lays material from bedrock up to the surface: rock,
 * layered cliffs, shore edges, altitude snow, liquids and ice. decorar reads those stored columns
 * and places ground plants, snow layers and cacti on the surface, so it expects terreno to have
 * run on the same chunk. formacoes runs a series of c.grade scatters whose callbacks build trees,
 * bushes, boulders, fallen logs and hot springs. Each tree species is built from three primitives,
 * tronco, galho and copa, which write through c.put relative to the scatter point.
 */
package com.dragonminez.champions.cosmos;

/**
 * Passagem v9: terreno (grelha de alturas, taludes estratificados, margens, neve de altitude, liquidos e
 * gelo), decoracao de chao e formacoes (arvores, arbustos, pedregulhos, troncos caidos, fontes termais).
 */
final class CosmosPlanV9 {
    /**
     * Private constructor: the class only holds static passes and builders.
     */
    private CosmosPlanV9() {
    }

    // ---------- terreno ----------

    /** Preenche colunas, biomas, alturas e os materiais de cada coluna do chunk. */
    static void terreno(CosmosVariedPlan.Chunk c) {
        // The genome gives the sea level and the planet-wide scales for vegetation, flowers, trees
        // and rocks used by the passes below.
        CosmosPlanetGenome g = CosmosPlanetGenome.of(c.seed, c.clima, c.radius);
        // A negative sea level means the planet has no water. Height 38 then stands in only as the
        // reference for the snow line and the shore height test.
        int sea = g.sea() >= 0 ? g.sea() : 38;

        // Without water, no neighbour can mark a column as near water, so shores and the
        // near-water exclusion for cliffs never apply.
        boolean temAgua = g.sea() >= 0;

        // grelha de alturas (18x18 = 16x16 + halo) para o declive ler a vizinhanca sem re-amostrar
        int[] gh = new int[18 * 18];
        // The grid spans -1..16 on both axes so every inner column has four neighbours. Index
        // (jz+1)*18 + ix+1 maps the corner (-1,-1) to 0 and (16,16) to 17*18+17 = 323, the last
        // cell.
        for (int jz = -1; jz <= 16; jz++) {
            for (int ix = -1; ix <= 16; ix++) {
                int wx = c.x0 + ix, wz = c.z0 + jz;
                // Cells past the build radius get MIN_VALUE, which the slope loop skips. An inner
                // column in that zone is never written to c.colunas, and later passes skip it when
                // its entry is null.
                if (Math.abs(wx) > c.buildRadius || Math.abs(wz) > c.buildRadius) {
                    gh[(jz + 1) * 18 + ix + 1] = Integer.MIN_VALUE;
                    continue;
                }
                CosmosVariedTerrain.Coluna cc = c.amostra(wx, wz);
                gh[(jz + 1) * 18 + ix + 1] = cc.altura();
                // Only the inner 16x16 block goes into the chunk arrays, stored row-major as
                // jz*16+ix. The halo ring exists only in gh.
                if (ix >= 0 && ix < 16 && jz >= 0 && jz < 16) {
                    int idx = jz * 16 + ix;
                    c.colunas[idx] = cc;
                    c.biomas[idx] = cc.bioma();
                    c.alturas[idx] = cc.altura();
                }
            }
        }
        // linha de neve por clima (climas sem neve ficam fora de alcance)
        int snowLine = switch (c.clima) {
            // The snow line sits this many blocks above sea level. Climates without snow get
            // 100_000, a height no column reaches.
            case FROZEN -> sea + 12;
            case TEMPERATE, OCEANIC, CRYSTALLINE -> sea + 50;
            case ALIEN -> sea + 62;
            default -> 100_000;
        };

        for (int jz = 0; jz < 16; jz++) {
            for (int ix = 0; ix < 16; ix++) {
                CosmosVariedTerrain.Coluna col = c.colunas[jz * 16 + ix];
                if (col == null) continue;
                int top = col.altura();
                int slope = 0;
                boolean nearWater = false;
                // Slope is the largest absolute height difference to the four direct neighbours.
                // With top 70 and neighbours 72, 66, 70 and 71, slope is 4. Any neighbour below
                // sea level on a planet with water marks the column as near water.
                for (int[] d : new int[][]{{1, 0}, {-1, 0}, {0, 1}, {0, -1}}) {
                    int nh = gh[(jz + 1 + d[1]) * 18 + ix + 1 + d[0]];
                    if (nh == Integer.MIN_VALUE) continue;
                    slope = Math.max(slope, Math.abs(nh - top));
                    if (nh < sea && temAgua) nearWater = true;
                }

                // y = 0 is always bedrock. The same Mat ordinal is also written straight into
                // c.mats at the column's base offset, (jz*16+ix)*c.depth.
                c.set(ix, 0, jz, CosmosVariedPlan.Mat.BEDROCK);
                c.mats[(jz * 16 + ix) * c.depth] = (byte) CosmosVariedPlan.Mat.BEDROCK.ordinal();

                CosmosVariedTerrain.Bioma b = col.bioma();
                boolean macio = macio(b);
                // This one noise value r per column drives the later thresholds for slope gravel,
                // shore material, snow line jitter and packed ice.
                double r = c.mancha(ix, top, jz);

                // perfil da coluna: rocha no fundo, talude nas encostas ingremes, material do bioma no topo
                for (int y = 1; y <= top && y < c.depth; y++) {
                    // fundo is the depth below the surface. Blocks 4 or more down become rock, and
                    // only the top four (fundo 0..3) can be cliff strata or biome material. With
                    // top 70, y 1..66 are rock and 67..70 are surface. The loop also stops at
                    // c.depth.
                    int fundo = top - y;
                    CosmosVariedPlan.Mat m;
                    if (fundo >= 4) {
                        m = rocha(c, g, b, y, ix, jz);
                    } else if (!col.molhada() && slope >= 4 && macio && !nearWater) {
                        m = penhasco(c, b, y, ix, jz);
                    } else {
                        m = c.material(col, y, ix, jz);
                    }
                    c.set(ix, y, jz, m);
                }

                // Shores and snow only touch dry columns. Wet columns get their liquid in the next
                // block.
                if (!col.molhada()) {
                    // margens: terra grossa/cascalho na inclinacao media, e areia/cascalho/argila junto a agua
                    CosmosVariedPlan.Mat capaAtual = c.get(ix, top, jz);
                    // A slope of exactly 3 is the band just below the cliff threshold of 4, which
                    // already received strata. There, about a quarter of r gives gravel (r < 0.25)
                    // and the rest under 0.45 gives coarse dirt.
                    if (slope == 3 && macio && !nearWater && r < 0.45) {
                        c.set(ix, top, jz, r < 0.25 ? CosmosVariedPlan.Mat.GRAVEL : CosmosVariedPlan.Mat.COARSE_DIRT);
                    } else if (nearWater && top <= sea + 2 && macio(b) && capaAtual != CosmosVariedPlan.Mat.MUD) {
                        // margem varia por clima e mancha: cascalho no frio; nos demais areia, cascalho ou argila
                        CosmosVariedPlan.Mat margem = c.clima == CosmosPlanetClimate.FROZEN ? CosmosVariedPlan.Mat.GRAVEL
                                : r < 0.55 ? CosmosVariedPlan.Mat.SAND
                                : r < 0.85 ? CosmosVariedPlan.Mat.GRAVEL : CosmosVariedPlan.Mat.CLAY;
                        // The shore test needs a dry, soft column near water, at most 2 above sea,
                        // whose top is not mud. Frozen planets get gravel; others get sand for r <
                        // 0.55, gravel below 0.85, otherwise clay. The block beneath becomes clay
                        // under clay and sand under everything else. The top - 1 > 0 guard keeps
                        // the bedrock at y = 0.
                        c.set(ix, top, jz, margem);
                        if (top - 1 > 0) {
                            c.set(ix, top - 1, jz, margem == CosmosVariedPlan.Mat.CLAY
                                    ? CosmosVariedPlan.Mat.CLAY : CosmosVariedPlan.Mat.SAND);
                        }
                    }
                    // neve de altitude: a linha varia com a mancha e falha nas encostas ingremes; grama vira
                    // grama nevada, rocha vira bloco de neve bem acima da linha
                    int coluna = snowLine + (int) (r * 4.0);
                    if (top >= coluna && slope < 4) {
                        CosmosVariedPlan.Mat t = c.get(ix, top, jz);
                        if (t == CosmosVariedPlan.Mat.GRASS_BLOCK) {
                            c.set(ix, top, jz, CosmosVariedPlan.Mat.GRASS_BLOCK_SNOWY);
                        } else if (t == CosmosVariedPlan.Mat.STONE || t == CosmosVariedPlan.Mat.ANDESITE
                                || t == CosmosVariedPlan.Mat.GRAVEL || t == CosmosVariedPlan.Mat.COARSE_DIRT
                                || t == CosmosVariedPlan.Mat.DIORITE) {
                            // Grass turns snowy anywhere above the column's line, but stone-like
                            // tops become snow blocks only more than 10 above the base snow line.
                            // Otherwise the same block is written back unchanged.
                            c.set(ix, top, jz, top > snowLine + 10 ? CosmosVariedPlan.Mat.SNOW_BLOCK : t);
                        }
                    }
                }

                // The liquid fills from just above the ground up to the column's liquid level,
                // capped below c.depth. Volcanic planets use lava instead of water.
                if (col.molhada()) {
                    boolean lava = c.clima == CosmosPlanetClimate.VOLCANIC;
                    CosmosVariedPlan.Mat liquido = lava ? CosmosVariedPlan.Mat.LAVA : CosmosVariedPlan.Mat.WATER;
                    for (int y = top + 1; y <= col.nivelLiquido() && y < c.depth; y++) {
                        c.set(ix, y, jz, liquido);
                    }
                    // gelo: lagos/rios congelados (bioma) e toda a agua no frio
                    if (!lava && (b == CosmosVariedTerrain.Bioma.LAGO_CONGELADO || b == CosmosVariedTerrain.Bioma.RIO_CONGELADO
                            || c.clima == CosmosPlanetClimate.FROZEN)) {
                        // The ice replaces the top liquid block, so the water below stays liquid.
                        // Never placed on lava. Packed ice appears where r < 0.10.
                        c.set(ix, col.nivelLiquido(), jz, r < 0.10 ? CosmosVariedPlan.Mat.PACKED_ICE : CosmosVariedPlan.Mat.ICE);
                    }
                }
            }
        }
    }

    /** Bioma de chao macio (aceita talude estratificado e margens); biomas duros e aquaticos nao. */
    static boolean macio(CosmosVariedTerrain.Bioma b) {
        // The listed rocky, crystal, volcanic and icy biomes count as hard. Every other biome is
        // soft unless CosmosTerrainV9.aquatico reports it aquatic. Soft biomes are the only ones
        // that get cliff strata, slope gravel and shore material.
        return switch (b) {
            case MARE, CRATERA_LUNAR, MAR_DE_NUVENS, TUFO, GEODO, CRISTAIS, ESPINHOS_DE_GELO, GELEIRA, PICOS_GELADOS,
                 LAGO_DE_LAVA, PILAR, REGOLITO, BASALTO, OBSIDIANA, CONE,
                 PICOS_FRAGMENTADOS,
                 COSTA_ROCHOSA -> false;
            default -> !CosmosTerrainV9.aquatico(b);
        };
    }

    /** Rocha do fundo: a rocha do bioma, com bolsoes de granito/diorito/andesito/tufo onde ela e pedra comum. */
    static CosmosVariedPlan.Mat rocha(CosmosVariedPlan.Chunk c, CosmosPlanetGenome g, CosmosVariedTerrain.Bioma b, int y, int ix, int jz) {
        // Only plain STONE from the biome is replaced. Any other biome rock is kept as is.
        CosmosVariedPlan.Mat base = c.rocha(b, y, ix, jz);
        if (base != CosmosVariedPlan.Mat.STONE) return base; // variante ja definida pelo bioma: nao mexe
        // The hash works on cells 7 blocks wide in x and z and 5 tall in y, so variants form
        // blob-shaped pockets rather than single scattered blocks. The x and y cells are combined
        // as cellX*31 + cellY.
        long h = CosmosVariedTerrain.hash(c.seed ^ 0xB10BL, Math.floorDiv(c.wx(ix), 7) * 31L + Math.floorDiv(y, 5),
                Math.floorDiv(c.wz(jz), 7));
        // v falls in 0..22. Residues 0, 1 and 2 give granite, diorite and andesite. Residue 3
        // gives tuff except on TEMPERATE planets, and the rest stays stone, so at most 4 of 23
        // residues change the block.
        int v = (int) Math.floorMod(h, 23L);
        return v == 0 ? CosmosVariedPlan.Mat.GRANITE : v == 1 ? CosmosVariedPlan.Mat.DIORITE
                : v == 2 ? CosmosVariedPlan.Mat.ANDESITE
                : (v == 3 && c.clima != CosmosPlanetClimate.TEMPERATE ? CosmosVariedPlan.Mat.TUFF : CosmosVariedPlan.Mat.STONE);
    }

    /** Taludes estratificados: bandas horizontais por altura, levemente onduladas, com a paleta de cada clima. */
    static CosmosVariedPlan.Mat penhasco(CosmosVariedPlan.Chunk c, CosmosVariedTerrain.Bioma b, int y, int ix, int jz) {
        // wob (0..2) is constant over 5x5 world cells. It shifts the band phase, so stripes step
        // up or down between cells instead of lying perfectly flat.
        int wob = (int) Math.floorMod(CosmosVariedTerrain.hash(c.seed ^ 0xC11FL,
                Math.floorDiv(c.wx(ix), 5), Math.floorDiv(c.wz(jz), 5)), 3L);
        // Bands repeat every 11 blocks. On a FROZEN planet, y = 20 with wob = 1 gives band 21 mod
        // 11 = 10, which is andesite. Bands 0..5 give stone and 6..7 give packed ice.
        int band = Math.floorMod(y + wob, 11);
        return switch (c.clima) {
            case FROZEN -> (band < 6 ? CosmosVariedPlan.Mat.STONE : band < 8 ? CosmosVariedPlan.Mat.PACKED_ICE : CosmosVariedPlan.Mat.ANDESITE);
            case CRYSTALLINE -> (band < 6 ? CosmosVariedPlan.Mat.CALCITE : band < 9 ? CosmosVariedPlan.Mat.TUFF : CosmosVariedPlan.Mat.AMETHYST_BLOCK);
            case ALIEN -> (band < 6 ? CosmosVariedPlan.Mat.TUFF : band < 9 ? CosmosVariedPlan.Mat.END_STONE : CosmosVariedPlan.Mat.CALCITE);
            // ARID canyon and plateau biomes reuse the chunk's own c.banda(y) layering, ignoring
            // the wobble, so their cliffs match the surrounding ground.
            case ARID -> (b == CosmosVariedTerrain.Bioma.CANION_ESTRATIFICADO || b == CosmosVariedTerrain.Bioma.PLANALTO
                    || b == CosmosVariedTerrain.Bioma.CANION ? c.banda(y) // canions: faixas do proprio chao
                    : (band < 7 ? CosmosVariedPlan.Mat.SANDSTONE : band < 9 ? CosmosVariedPlan.Mat.SMOOTH_SANDSTONE : CosmosVariedPlan.Mat.TERRACOTTA));
            case BARREN -> c.banda(y);
            case VOLCANIC -> (band < 7 ? CosmosVariedPlan.Mat.BASALT : CosmosVariedPlan.Mat.BLACKSTONE);
            case LUNAR -> (band < 7 ? CosmosVariedPlan.Mat.ANDESITE : CosmosVariedPlan.Mat.SMOOTH_BASALT);
            default -> (band < 6 ? CosmosVariedPlan.Mat.STONE : band < 8 ? CosmosVariedPlan.Mat.ANDESITE
                    : band < 9 ? CosmosVariedPlan.Mat.TUFF : band < 10 ? CosmosVariedPlan.Mat.STONE : CosmosVariedPlan.Mat.DIORITE);
        };
    }

    // ---------- decoracao ----------

    static void decorar(CosmosVariedPlan.Chunk c) {
        // The genome is rebuilt from the chunk's seed, climate and radius to read the vegetation
        // and flower scales.
        CosmosPlanetGenome g = CosmosPlanetGenome.of(c.seed, c.clima, c.radius);
        CosmosVariedPlan.Mat[] flores = c.floresDoPlaneta();
        double veg = g.vegetacao();
        double fl = g.flores();

        for (int jz = 0; jz < 16; jz++) {
            for (int ix = 0; ix < 16; ix++) {
                CosmosVariedTerrain.Coluna col = c.colunas[jz * 16 + ix];
                if (col == null) continue;
                int top = col.altura();
                // Columns within 3 blocks of the top of the plan are skipped, which leaves room
                // for a plant or a cactus of up to 3 blocks.
                if (top + 3 >= c.depth) continue;
                CosmosVariedPlan.Mat chao = c.get(ix, top, jz);
                CosmosVariedPlan.Mat acima = c.get(ix, top + 1, jz);
                // Two independent draws per column use different salts. r usually decides whether
                // something grows, and r2 picks the variant.
                double r = c.u(61850L, ix, top, jz);
                double r2 = c.u(61851L, ix, top, jz);
                CosmosVariedTerrain.Bioma b = col.bioma();

                // Wet columns are handed entirely to c.aquatico and never receive land plants.
                if (col.molhada()) {
                    c.aquatico(ix, jz, col, chao, r, r2);
                    continue;
                }
                // A block must be solid and have air directly above it. This rules out anything
                // already placed, such as shore decoration or liquid.
                if (acima != CosmosVariedPlan.Mat.AIR || !chao.solid()) continue;
                // a margem e decorada a parte; rio usa as margens de lago
                if (c.margem(ix, jz, top, chao, b == CosmosVariedTerrain.Bioma.RIO ? CosmosVariedTerrain.Bioma.LAGO : b, r, r2)) continue;

                // camada de neve sobre chao nevado: o campo decide entre SNOW_2 e SNOW
                if (chao == CosmosVariedPlan.Mat.GRASS_BLOCK_SNOWY || chao == CosmosVariedPlan.Mat.SNOW_BLOCK) {
                    // A field value above 0.35 gives the thicker SNOW_2 layer, so snow depth
                    // varies in patches rather than block by block.
                    c.set(ix, top + 1, jz, c.campo(0x5A1, ix, jz, 10) > 0.35
                            ? CosmosVariedPlan.Mat.SNOW_2 : CosmosVariedPlan.Mat.SNOW);
                    continue;
                }

                // a densidade de vegetacao do planeta escala o sorteio da planta
                CosmosVariedPlan.Mat planta = planta(c, b, chao, ix, jz, r / Math.max(0.25, veg), r2, flores, fl);
                // The draw passed to planta is r / max(0.25, veg). With veg 0.5, r 0.1 becomes
                // 0.2, so fewer values pass the thresholds. veg above 1 lowers r and yields more
                // plants. The 0.25 floor caps the scaling at 4x.
                if (planta == null) {
                    // cacto: dunas/ermo sobre areia, raro e numa grade de 5x5
                    if ((b == CosmosVariedTerrain.Bioma.DUNAS || b == CosmosVariedTerrain.Bioma.ERMO)
                            && chao == CosmosVariedPlan.Mat.SAND
                            && Math.floorMod(c.wx(ix), 5) == 2 && Math.floorMod(c.wz(jz), 5) == 2 && r > 0.97) {
                        // Cacti only stand where both world coordinates are 2 mod 5, so none
                        // touch, and only for the unscaled r > 0.97. The height is 1 plus
                        // (int)(draw*3), which is 1..3 for a draw below 1.
                        int h = 1 + (int) (c.u(51912L, ix, top, jz) * 3.0);
                        for (int y = 1; y <= h; y++) c.set(ix, top + y, jz, CosmosVariedPlan.Mat.CACTUS);
                    }
                } else {
                    // so planta onde o chao sustenta a planta
                    if (c.cabe(planta, chao)) c.plantar(ix, top, jz, planta);
                }
            }
        }

        // Vines run once after every column has its plant, so they see the finished surface.
        c.cipos();
    }

    /** Planta de chao por bioma (null = nada nasce aqui). */
    private static CosmosVariedPlan.Mat planta(CosmosVariedPlan.Chunk c, CosmosVariedTerrain.Bioma b, CosmosVariedPlan.Mat chao,
                                               int ix, int jz, double r, double r2, CosmosVariedPlan.Mat[] flores, double fl) {
        // r arrives already scaled by vegetation and can exceed 1, which makes every threshold
        // fail. A null result hands the column to the cactus check in decorar.
        return switch (b) {
            case CRISTAIS, GEODO -> r < 0.04
                    ? (r2 < 0.5 ? CosmosVariedPlan.Mat.AMETHYST_CLUSTER : CosmosVariedPlan.Mat.LARGE_AMETHYST_BUD) : null;
            case TUFO -> r < 0.03 ? CosmosVariedPlan.Mat.GLOW_LICHEN : null;
            // canteiros de flor sobre a grama (a savana nao tem canteiro)
            case CAMPINA, PLANALTO_ALTO, SAVANA -> {
                // c.canteiro returns null outside a bed. Inside, bed[0] picks the flower and a
                // larger bed[1] lowers the threshold. The density argument grows with the planet's
                // flower scale, capped by min(1.4, fl + 0.3); fl = 0.5 gives 0.55*0.8 = 0.44.
                double[] bed = c.canteiro(61957L, ix, jz, 18, 0.55 * Math.min(1.4, fl + 0.3), 3.0, 4.0);
                if (b != CosmosVariedTerrain.Bioma.SAVANA && bed != null && chao == CosmosVariedPlan.Mat.GRASS_BLOCK
                        && r < 0.7 - bed[1] * 0.35) {
                    yield c.florDoCanteiro(flores, bed[0], r2);
                }
                // fora do canteiro: grama alta nos prados manchados, grama curta e flor esparsa no resto
                double prado = c.campo(0xA21, ix, jz, 22);
                // Inside a meadow patch (field > 0.10): tall grass below 0.18 (0.30 on savanna),
                // short grass below 0.66, nothing above. Outside: short grass below 0.24 and a
                // lone flower only in the narrow band 0.24..0.25, with r2 picking from the
                // planet's flowers.
                yield (prado > 0.10 ? (r < (b == CosmosVariedTerrain.Bioma.SAVANA ? 0.30 : 0.18)
                        ? CosmosVariedPlan.Mat.TALL_GRASS : (r < 0.66 ? CosmosVariedPlan.Mat.SHORT_GRASS : null))
                        : (r < 0.24 ? CosmosVariedPlan.Mat.SHORT_GRASS : (r < 0.25 ? flores[(int) (r2 * flores.length)] : null)));
            }
            case PRADARIA_FLORIDA -> {
                // Ground plants here need a grass block. Any other surface grows nothing.
                if (chao != CosmosVariedPlan.Mat.GRASS_BLOCK) yield null;
                double[] bed = c.canteiro(61958L, ix, jz, 12, 0.85, 3.0, 5.0);
                yield (bed != null && r < 0.85 - bed[1] * 0.30) ? c.florDoCanteiro(flores, bed[0], r2)
                        : r < 0.20 ? CosmosVariedPlan.Mat.TALL_GRASS
                        : r < 0.50 ? CosmosVariedPlan.Mat.SHORT_GRASS
                        : r < 0.62 ? flores[(int) (r2 * flores.length)] : null;
            }
            case CAMPOS_DE_LAVANDA -> {
                if (chao != CosmosVariedPlan.Mat.GRASS_BLOCK) yield null;
                // Stripes run diagonally because z is halved. wz/2 uses Java integer division,
                // which truncates toward zero. At wx = 5, wz = 3: 5 + 1 = 6, and 6 mod 4 = 2,
                // which is not a row. Two of every four stripes are rows.
                boolean row = Math.floorMod(c.wx(ix) + c.wz(jz) / 2, 4) < 2; // linhas plantadas
                yield (row && r < 0.90) ? (r2 < 0.55 ? CosmosVariedPlan.Mat.LILAC : CosmosVariedPlan.Mat.ALLIUM)
                        : r < 0.35 ? CosmosVariedPlan.Mat.SHORT_GRASS : null;
            }
            // cogumelo da floresta so no podzol
            case FLORESTA, BOSQUE_DE_BETULAS, BOSQUE_OUTONAL, FLORESTA_ANTIGA -> {
                // Mushrooms need podzol and take priority over the moss and bed checks below.
                if (chao == CosmosVariedPlan.Mat.PODZOL && r < 0.06) {
                    yield r2 < 0.5 ? CosmosVariedPlan.Mat.BROWN_MUSHROOM : CosmosVariedPlan.Mat.RED_MUSHROOM;
                }
                // sub-bosque: tapete de musgo nas manchas, depois canteiros e samambaia por campo
                if (c.campo(0xB1A, ix, jz, 14) > 0.40 && r < 0.5) yield CosmosVariedPlan.Mat.MOSS_CARPET;
                // The bed density scales directly with the flower scale, so fl = 0 leaves the
                // forest floor without flower beds.
                double[] bed = c.canteiro(61959L, ix, jz, 22, 0.45 * fl, 2.0, 2.0);
                // Birch and autumn woods use a fixed bed plant. Other forests index the flower
                // list by bed[0] rather than r2, so the flower choice follows the bed. Outside
                // beds, a fern field above 0.12 gives large fern, fern or grass; elsewhere sparse
                // grass and fern.
                yield bed != null && r < 0.6 - bed[1] * 0.30
                        ? (b == CosmosVariedTerrain.Bioma.BOSQUE_DE_BETULAS ? CosmosVariedPlan.Mat.LILY_OF_THE_VALLEY
                        : b == CosmosVariedTerrain.Bioma.BOSQUE_OUTONAL ? CosmosVariedPlan.Mat.SWEET_BERRY_BUSH
                        : flores[(int) (bed[0] * flores.length)])
                        : c.campo(4067L, ix, jz, 18) > 0.12 ? (r < 0.12 ? CosmosVariedPlan.Mat.LARGE_FERN
                        : (r < 0.45 ? CosmosVariedPlan.Mat.FERN : (r < 0.60 ? CosmosVariedPlan.Mat.SHORT_GRASS : null)))
                        : (r < 0.22 ? CosmosVariedPlan.Mat.SHORT_GRASS : (r < 0.30 ? CosmosVariedPlan.Mat.FERN : null));
            }
            // cerejeira: petalas rosa no chao
            case BOSQUE_DE_CEREJEIRAS -> chao != CosmosVariedPlan.Mat.GRASS_BLOCK ? null
                    : (c.campo(52753L, ix, jz, 10) > -0.1 && r < 0.55 ? CosmosVariedPlan.Mat.PINK_PETALS
                    : (r < 0.70 ? CosmosVariedPlan.Mat.SHORT_GRASS : null));
            // Conifer floors: mushrooms on podzol first, then berry beds, moss patches where the
            // field exceeds 0.45, and ferns.
            case SEQUOIAL, TAIGA, TAIGA_GIGANTE -> {
                if (chao == CosmosVariedPlan.Mat.PODZOL && r < 0.05) yield CosmosVariedPlan.Mat.BROWN_MUSHROOM;
                double[] bed = c.canteiro(48760L, ix, jz, 16, 0.50, 2.0, 2.0);
                yield bed != null && r < 0.5 - bed[1] * 0.3 ? CosmosVariedPlan.Mat.SWEET_BERRY_BUSH
                        : (c.campo(2843L, ix, jz, 12) > 0.45 && r < 0.45 ? CosmosVariedPlan.Mat.MOSS_CARPET
                        : (r < 0.12 ? CosmosVariedPlan.Mat.LARGE_FERN : (r < 0.40 ? CosmosVariedPlan.Mat.FERN
                        : (r < 0.50 ? CosmosVariedPlan.Mat.SHORT_GRASS : null))));
            }
            // Wetland beds grow blue orchids. Outside them, grass and fern.
            case SALGUEIRAL, MANGUEZAL -> {
                double[] bed = c.canteiro(50221L, ix, jz, 16, 0.45, 2.0, 2.0);
                yield bed != null && r < 0.5 - bed[1] * 0.25 ? CosmosVariedPlan.Mat.BLUE_ORCHID
                        : (r < 0.30 ? CosmosVariedPlan.Mat.SHORT_GRASS : (r < 0.40 ? CosmosVariedPlan.Mat.FERN : null));
            }
            // prados: macicos de flor em cada canteiro + grama entre eles
            case CAMPOS_DE_NAMEK -> {
                // Namek beds mix azure bluets and white tulips evenly by r2.
                if (chao != CosmosVariedPlan.Mat.GRASS_BLOCK) yield null;
                double[] bed = c.canteiro(0x4A3E, ix, jz, 20, 0.50, 2.0, 3.0);
                yield (bed != null && r < 0.55 - bed[1] * 0.30) ? (r2 < 0.5 ? CosmosVariedPlan.Mat.AZURE_BLUET : CosmosVariedPlan.Mat.WHITE_TULIP)
                        : (r < 0.28 ? CosmosVariedPlan.Mat.SHORT_GRASS : (r < 0.34 ? CosmosVariedPlan.Mat.TALL_GRASS : null));
            }
            // bordas verdes ralas
            case ENCOSTA, FALESIA, ILHA, OASIS -> chao != CosmosVariedPlan.Mat.GRASS_BLOCK ? null
                    : (r < 0.14 ? CosmosVariedPlan.Mat.TALL_GRASS : (r < 0.45 ? CosmosVariedPlan.Mat.SHORT_GRASS
                    : (r < 0.47 ? flores[(int) (r2 * flores.length)] : null)));
            // tundra/taiga nevada: bagas esparsas
            case TUNDRA, TAIGA_NEVADA -> r < 0.05 ? CosmosVariedPlan.Mat.SWEET_BERRY_BUSH : null;
            // biomas secos: mato seco raro
            case DUNAS, ERMO, PEDREGAL, PLANALTO, CANION, CANION_ESTRATIFICADO, DESERTO_VERMELHO, PLANALTO_VERMELHO,
                 CRATERAS -> (r < 0.018 ? CosmosVariedPlan.Mat.DEAD_BUSH : null);
            // Hot springs keep their floor bare apart from a few dead bushes. The pools themselves
            // come from fonteTermal in formacoes.
            case FONTES_TERMAIS -> r < 0.03 ? CosmosVariedPlan.Mat.DEAD_BUSH : null;
            case JARDIM_DE_MUSGO -> c.campo(2829L, ix, jz, 12) > -0.15 && r < 0.6 ? CosmosVariedPlan.Mat.MOSS_CARPET
                    : (r < 0.10 ? CosmosVariedPlan.Mat.SHORT_GRASS : null);
            case CAMPO_FUNGICO -> r < 0.02 ? (r2 < 0.5 ? CosmosVariedPlan.Mat.RED_MUSHROOM : CosmosVariedPlan.Mat.BROWN_MUSHROOM) : null;
            case SELVA_DISTORCIDA -> chao == CosmosVariedPlan.Mat.WARPED_NYLIUM && r < 0.30
                    ? (r2 < 0.6 ? CosmosVariedPlan.Mat.WARPED_ROOTS : CosmosVariedPlan.Mat.NETHER_SPROUTS) : null;
            case FLORESTA_CARMESIM -> chao == CosmosVariedPlan.Mat.CRIMSON_NYLIUM && r < 0.30 ? CosmosVariedPlan.Mat.CRIMSON_ROOTS : null;
            case PANTANO -> r < 0.30 ? CosmosVariedPlan.Mat.SHORT_GRASS : null;
            // Any biome not listed grows no ground plant.
            default -> null;
        };
    }

    // ---------- formacoes naturais ----------

    static void formacoes(CosmosVariedPlan.Chunk c) {
        // The genome supplies the tree, vegetation and rock scales that the tree, bush and boulder
        // builders multiply into their chances.
        CosmosPlanetGenome g = CosmosPlanetGenome.of(c.seed, c.clima, c.radius);
        // climas extraterrenos ganham tambem a grade de arvores do proprio chunk
        boolean classic = switch (c.clima) { case CRYSTALLINE, ALIEN, VOLCANIC, LUNAR, GAS -> true; default -> false; };
        // Two tree scatters run with different salts: the first asks densidade for woodland odds
        // (dense = true), the second for open-field odds. A biome listed in both can receive trees
        // from each. The grids run in the order written, so later formations are placed after
        // earlier ones.
        c.grade(32489L, 5, 1.0, 9, (p, base, roll) -> arvore(c, g, p, base, roll, true));
        c.grade(32490L, 9, 1.0, 9, (p, base, roll) -> arvore(c, g, p, base, roll, false));
        if (classic) c.grade(32485L, 7, 1.0, 8, c::arvore);
        c.grade(45147L, 7, 1.0, 3, (p, base, roll) -> arbusto(c, g, p, base, roll));
        c.grade(45086L, 11, 1.0, 4, (p, base, roll) -> pedregulho(c, g, p, base, roll));
        c.grade(373038L, 13, 1.0, 9, c::pinaculo);
        // coral so em planeta oceanico
        if (c.clima == CosmosPlanetClimate.OCEANIC) c.grade(49313L, 5, 0.45, 3, c::coral);
        // troncos caidos
        c.grade(16388581L, 9, 1.0, 6, c::troncoCaido);
        // troncoV9 is a second fallen-log scatter alongside c::troncoCaido, with its own per-biome
        // table.
        c.grade(16388582L, 8, 1.0, 6, (p, base, roll) -> troncoV9(c, p, base, roll));
        c.grade(12234757L, 10, 1.0, 6, c::bambuzal);
        // fontes termais
        c.grade(264030L, 23, 1.0, 5, (p, base, roll) -> fonteTermal(c, p, base, roll));
    }

    // ---------- arvores ----------

    /** probabilidade de ficar ARVORE por bioma ({@code dense}: bosque/mata; senao campo aberto) */
    private static double densidade(CosmosVariedTerrain.Bioma b, boolean dense) {
        // These values are the chances used in arvore before the planet's tree scale multiplies
        // them. 0.0 means no tree from that grid. CAMPOS_DE_NAMEK appears in both tables, so it
        // can get trees from both scatters.
        return dense ? switch (b) {
            case FLORESTA, FLORESTA_ANTIGA -> 0.55;
            case BOSQUE_DE_BETULAS, BOSQUE_OUTONAL -> 0.50;
            case BOSQUE_DE_CEREJEIRAS -> 0.30;
            case SEQUOIAL, TAIGA_GIGANTE -> 0.40;
            case TAIGA, TAIGA_NEVADA -> 0.42;
            case SALGUEIRAL, MANGUEZAL -> 0.30;
            case CAMPOS_DE_NAMEK -> 0.12;   // arvoresinhas esparsas
            default -> 0.0;
        } : switch (b) {
            case CAMPINA, PRADARIA_FLORIDA -> 0.12;
            case PLANALTO_ALTO -> 0.10;
            case SAVANA -> 0.22;
            case CAMPOS_DE_LAVANDA -> 0.04;
            case CAMPOS_DE_NAMEK -> 0.10;
            case ENCOSTA -> 0.14;
            case FALESIA -> 0.10;
            case ILHA, OASIS -> 0.30;
            case TUNDRA -> 0.05;
            case PICOS_NEVADOS -> 0.03;
            case DUNAS -> 0.01;
            case PEDREGAL, ERMO -> 0.03;
            default -> 0.0;
        };
    }

    /**
     * Decides whether a tree grows at a scatter point and which species. roll2 decides presence,
     * and roll picks species and size, so the two choices vary independently.
     */
    private static void arvore(CosmosVariedPlan.Chunk c, CosmosPlanetGenome g, CosmosVariedTerrain.Ponto p,
                               CosmosVariedTerrain.Coluna base, double roll, boolean dense) {
        // Wet columns get no tree, except mangrove swamps, whose trees root in the water.
        if (base.molhada() && base.bioma() != CosmosVariedTerrain.Bioma.MANGUEZAL) return; // mangue planta com raiz n'agua
        // The final chance is the biome density times the planet's tree scale. A FLORESTA point in
        // the dense grid with a scale of 0.8 passes when roll2 < 0.44.
        double chance = densidade(base.bioma(), dense) * g.arvores();
        if (chance <= 0.0 || p.roll2() >= chance) return;
        int y0 = base.altura() + 1;
        // The ground is the surface block under the point. A null result, which c.at can return,
        // skips the ground check.
        CosmosVariedPlan.Mat ground = c.at(p, 0, base.altura(), 0);
        // so nasce sobre solo, areia ou lama
        if (ground != null && !c.solo(ground) && ground != CosmosVariedPlan.Mat.SAND
                && ground != CosmosVariedPlan.Mat.MUD) return;
        // sub is the fractional part of roll*7.31, reused for birch height so it is not tied to
        // the species roll. roll 0.8 gives 5.848, so sub = 0.848.
        double sub = (roll * 7.31) % 1.0;
        switch (base.bioma()) {
            // Below 0.75 an oak grows, a large one when roll < 0.12. Otherwise a birch grows.
            case CAMPINA, PLANALTO_ALTO,
                 PRADARIA_FLORIDA ->
                    // mistura carvalhos, carvalhos grandes e betulas
                    { if (roll < 0.75) carvalho(c, p, y0, roll, roll < 0.12); else betula(c, p, y0, sub); }
            case SAVANA -> acacia(c, p, y0, roll);
            case CAMPOS_DE_LAVANDA,
                 BOSQUE_DE_CEREJEIRAS -> cerejeira(c, p, y0, roll);
            // Forest: normal oak below 0.55, birch up to 0.80, large oak above.
            case FLORESTA ->
                    { if (roll < 0.55) carvalho(c, p, y0, roll, false); else if (roll < 0.80) betula(c, p, y0, sub);
                      else carvalho(c, p, y0, roll, true); }
            case BOSQUE_DE_BETULAS -> betula(c, p, y0, sub);
            case BOSQUE_OUTONAL -> carvalhoOutonal(c, p, y0, roll);
            case FLORESTA_ANTIGA ->
                    { if (roll < 0.50) carvalhoEscuro(c, p, y0, roll); else carvalho(c, p, y0, roll, true); }
            case SEQUOIAL ->
                    { if (roll < 0.45) sequoia(c, p, y0, roll); else abeto(c, p, y0, roll, false); }
            case TAIGA, ENCOSTA,
                 PICOS_NEVADOS -> abeto(c, p, y0, roll, false);
            case TAIGA_GIGANTE ->
                    { if (roll < 0.40) sequoia(c, p, y0, roll); else abeto(c, p, y0, roll, c.clima == CosmosPlanetClimate.FROZEN); }
            case SALGUEIRAL -> salgueiro(c, p, y0, roll);
            case MANGUEZAL -> mangue(c, p, y0, roll);
            case CAMPOS_DE_NAMEK -> ajissa(c, p, y0, roll); // arvore alienigena
            case FALESIA, ILHA,
                 OASIS -> palmeira(c, p, y0, roll);
            case TUNDRA, TAIGA_NEVADA ->
                    { if (roll < 0.15) morta(c, p, y0, roll, CosmosVariedPlan.Mat.SPRUCE_LOG); else abeto(c, p, y0, roll, true); }
            case DUNAS, ERMO,
                 PEDREGAL -> morta(c, p, y0, roll, CosmosVariedPlan.Mat.ACACIA_LOG);
            default -> { }
        }
    }

    // ---------- lenho: primitivas ----------

    /** Copa elipsoide com a borda falhada. */
    static void copa(CosmosVariedPlan.Chunk c, CosmosVariedTerrain.Ponto p, int cx, int cy, int cz,
                     double rx, double ry, CosmosVariedPlan.Mat leaves, long salt) {
        // The loops cover the bounding box of the rounded-up radii. e is the normalised ellipsoid
        // distance: e <= 1 is inside. In the outer shell (e > 0.55), positions with uw < 0.30 are
        // dropped to ragged the edge. For rx 2.4 and ry 1.8, the point (2,0,0) gives 4/5.76 =
        // 0.69, so it falls in the shell.
        int ix = (int) Math.ceil(rx), iy = (int) Math.ceil(ry);
        for (int dy = -iy; dy <= iy; dy++)
            for (int dz = -ix; dz <= ix; dz++)
                for (int dx = -ix; dx <= ix; dx++) {
                    double e = (double) (dx * dx + dz * dz) / (rx * rx) + (double) (dy * dy) / (ry * ry);
                    if (e > 1.0) continue;
                    if (e > 0.55 && c.uw(salt, p.x() + cx + dx, cy + dy, p.z() + cz + dz) < 0.30) continue;
                    c.put(p, cx + dx, cy + dy, cz + dz, leaves, true);
                }
    }

    /** Tronco vertical a partir de (dx,dz) na altura y0. */
    static void tronco(CosmosVariedPlan.Chunk c, CosmosVariedTerrain.Ponto p, int dx, int dz,
                       int y0, int height, CosmosVariedPlan.Mat log) {
        // Writes height logs from y0 upward at (dx,dz), passing false to c.put where leaf writes
        // pass true.
        for (int y = 0; y < height; y++) c.put(p, dx, y0 + y, dz, log, false);
    }

    /** Galho inclinado a partir de (x,y,z), subindo um bloco a cada dois passos. Devolve a ponta. */
    static int[] galho(CosmosVariedPlan.Chunk c, CosmosVariedTerrain.Ponto p, int x, int y, int z,
                       int sx, int sz, int len, CosmosVariedPlan.Mat log) {
        // Moves one block horizontally each step and rises one every second step. From (0,10,0)
        // with sx = 1 and len = 3 it writes (1,10,0), (2,11,0) and (3,11,0), and returns {3,11,0}.
        for (int s = 1; s <= len; s++) {
            x += sx; z += sz;
            if (s % 2 == 0) y++;       // sobe de metade em metade (galho inclinado)
            c.put(p, x, y, z, log, true);
        }
        return new int[]{x, y, z};
    }

    // ---------- especies ----------

    /** Carvalho (altura 5-7) com 2 galhos; {@code grande} = carvalho de 8-12 blocos com 3 galhos. */
    static void carvalho(CosmosVariedPlan.Chunk c, CosmosVariedTerrain.Ponto p, int y0, double roll, boolean grande) {
        // Normal oaks are 5..7 blocks tall and large oaks 8..12, given roll in [0,1). top is the y
        // of the last log.
        int h = grande ? 8 + (int) (roll * 5) : 5 + (int) (roll * 3);
        tronco(c, p, 0, 0, y0, h, CosmosVariedPlan.Mat.OAK_LOG);
        int top = y0 + h - 1;
        // 2 galhos para o carvalho medio, 3 para o grande
        int galhos = grande ? 3 : 2;
        int[][] dirs = {{1, 0}, {0, 1}, {-1, 0}, {0, -1}, {1, 1}, {-1, -1}};
        // mask shifts the starting direction, and stepping by 2 spreads the branches apart. With
        // roll 0.4, mask = 2 gives {-1,0}, then {1,1}, then {1,0} at index 6 mod 6 = 0.
        int mask = (int) (roll * 6);
        for (int g = 0; g < galhos; g++) {
            int[] dd = dirs[(mask + g * 2) % dirs.length];
            int len = grande ? 3 : 2;
            // Normal oak branches start one below the top. Large oak branches start 2, 3 and 4
            // below, so their crowns stack at different heights. Each branch tip carries a small
            // crown one block above it.
            int[] ponta = galho(c, p, 0, top - (grande ? 2 + g : 1), 0, dd[0], dd[1], len, CosmosVariedPlan.Mat.OAK_LOG);
            copa(c, p, ponta[0], ponta[1] + 1, ponta[2], grande ? 3.2 : 2.4, grande ? 2.2 : 1.8,
                    CosmosVariedPlan.Mat.OAK_LEAVES, 51777L + g);
        }
        copa(c, p, 0, top + 1, 0, grande ? 3.4 : 2.6, 2.2, CosmosVariedPlan.Mat.OAK_LEAVES, 51776L);
    }

    /** Carvalho do outono: tronco e folhagem variam com o sorteio. */
    static void carvalhoOutonal(CosmosVariedPlan.Chunk c, CosmosVariedTerrain.Ponto p, int y0, double roll) {
        // One roll sets height, log and leaves together. Below 0.35: dark oak log with acacia
        // leaves. 0.35..0.5: dark oak with dark oak leaves. 0.5..0.7: oak log with dark oak
        // leaves. 0.7 and above: all oak.
        int h = 6 + (int) (roll * 4);
        CosmosVariedPlan.Mat log = roll < 0.5 ? CosmosVariedPlan.Mat.DARK_OAK_LOG : CosmosVariedPlan.Mat.OAK_LOG;
        CosmosVariedPlan.Mat leaves = roll < 0.35 ? CosmosVariedPlan.Mat.ACACIA_LEAVES
                : (roll < 0.7 ? CosmosVariedPlan.Mat.DARK_OAK_LEAVES : CosmosVariedPlan.Mat.OAK_LEAVES);
        tronco(c, p, 0, 0, y0, h, log);
        int top = y0 + h - 1;
        int[] ponta = galho(c, p, 0, top - 2, 0, roll < 0.5 ? 1 : -1, 0, 2, log);
        copa(c, p, ponta[0], ponta[1] + 1, ponta[2], 2.4, 1.8, leaves, 51792L);
        copa(c, p, 0, top + 1, 0, 3.0, 2.6, leaves, 51793L);
    }

    /** Betula: fuste liso, copa estreita e alta. */
    static void betula(CosmosVariedPlan.Chunk c, CosmosVariedTerrain.Ponto p, int y0, double roll) {
        // Heights 7..11. The tall, narrow crown is centred two below the trunk top (ry 3.4 > rx
        // 2.1). An extra leaf at y0 + h caps the last log, which sits at y0 + h - 1.
        int h = 7 + (int) (roll * 5);
        tronco(c, p, 0, 0, y0, h, CosmosVariedPlan.Mat.BIRCH_LOG);
        copa(c, p, 0, y0 + h - 2, 0, 2.1, 3.4, CosmosVariedPlan.Mat.BIRCH_LEAVES, 48752L);
        c.put(p, 0, y0 + h, 0, CosmosVariedPlan.Mat.BIRCH_LEAVES, true);
    }

    /** Abeto/pinheiro cônico; {@code nevado} deixa neve nas pontas. */
    static void abeto(CosmosVariedPlan.Chunk c, CosmosVariedTerrain.Ponto p, int y0, double roll, boolean nevado) {
        // Heights 9..16. Foliage starts 2 or 3 above the base and runs to the trunk top.
        int h = 9 + (int) (roll * 8);
        tronco(c, p, 0, 0, y0, h, CosmosVariedPlan.Mat.SPRUCE_LOG);
        int emb = y0 + 2 + (int) (roll * 2);
        for (int y = emb; y <= y0 + h; y++) {
            // t runs from 0 at the first tier to 1 at y0 + h, so the radius shrinks from 3.0 +
            // roll to 0.4. Every odd layer is cut to 60%, which gives the stacked-skirt
            // silhouette. With roll 0.5, the first layer has radius 3.5.
            double t = (double) (y - emb) / Math.max(1, (y0 + h) - emb);
            double r = (1.0 - t) * (2.6 + roll) + 0.4;
            if (((y - emb) & 1) == 1) r *= 0.6;
            int ir = (int) Math.ceil(r);
            for (int dz = -ir; dz <= ir; dz++)
                for (int dx = -ir; dx <= ir; dx++) {
                    if (dx * dx + dz * dz > r * r + 0.5) continue;
                    c.put(p, dx, y, dz, CosmosVariedPlan.Mat.SPRUCE_LEAVES, true);
                    // Snow goes on top of a quarter of the leaf positions, picked by the diagonal
                    // pattern (dx + dz + y) & 3 == 0.
                    if (nevado && (((dx + dz + y) & 3) == 0)) c.put(p, dx, y + 1, dz, CosmosVariedPlan.Mat.SNOW, true);
                }
        }
        c.put(p, 0, y0 + h + 1, 0, CosmosVariedPlan.Mat.SPRUCE_LEAVES, true);
    }

    /** Sequoia gigante: tronco 2x2, sapopemas no pe, copa ampla de conifera. */
    static void sequoia(CosmosVariedPlan.Chunk c, CosmosVariedTerrain.Ponto p, int y0, double roll) {
        // Heights 20..32. The 2x2 trunk occupies offsets 0..1 on both axes.
        int h = 20 + (int) (roll * 13);
        for (int dz = 0; dz <= 1; dz++)
            for (int dx = 0; dx <= 1; dx++)
                tronco(c, p, dx, dz, y0, h, CosmosVariedPlan.Mat.SPRUCE_LOG);
        int[][] sap = {{-1, 0}, {2, 1}, {1, -1}, {0, 2}};
        for (int[] s : sap)
            tronco(c, p, s[0], s[1], y0, 1 + (int) (c.uw(1504L, p.x() + s[0], 0, p.z() + s[1]) * 3), CosmosVariedPlan.Mat.SPRUCE_LOG);
        int emb = y0 + h / 2;
        for (int y = emb; y <= y0 + h + 2; y++) {
            // The crown spans from half height to two above the trunk top. Its centre is shifted
            // by 0.5 (cx, cz), and the loops extend to ir+1, so the circles are centred on the 2x2
            // trunk. Every third layer is shrunk to 55%, and 18% of positions are left out.
            double t = (double) (y - emb) / (y0 + h + 2 - emb);
            double r = (1.0 - t) * 4.2 + 1.2;
            if (((y - emb) % 3) == 2) r *= 0.55;
            int ir = (int) Math.ceil(r);
            for (int dz = -ir; dz <= ir + 1; dz++)
                for (int dx = -ir; dx <= ir + 1; dx++) {
                    double cx = dx - 0.5, cz = dz - 0.5;
                    if (cx * cx + cz * cz > r * r) continue;
                    if (c.uw(1505L, p.x() + dx, y, p.z() + dz) < 0.18) continue;
                    c.put(p, dx, y, dz, CosmosVariedPlan.Mat.SPRUCE_LEAVES, true);
                }
        }
    }

    /** Carvalho-escuro grande (Floresta Antiga): tronco 2x2, copa larga e musgo ao pe. */
    static void carvalhoEscuro(CosmosVariedPlan.Chunk c, CosmosVariedTerrain.Ponto p, int y0, double roll) {
        // Heights 7..10. A wide, flat crown (rx 4.6) sits on the trunk top, with a smaller one
        // offset toward the 2x2 centre.
        int h = 7 + (int) (roll * 4);
        for (int dz = 0; dz <= 1; dz++)
            for (int dx = 0; dx <= 1; dx++)
                tronco(c, p, dx, dz, y0, h, CosmosVariedPlan.Mat.DARK_OAK_LOG);
        copa(c, p, 0, y0 + h, 0, 4.6, 2.0, CosmosVariedPlan.Mat.DARK_OAK_LEAVES, 55818L);
        copa(c, p, 1, y0 + h + 1, 1, 3.0, 1.6, CosmosVariedPlan.Mat.DARK_OAK_LEAVES, 55819L);
        // The four moss positions each touch one side of the 2x2 trunk at base level.
        for (int[] m : new int[][]{{-1, 0}, {2, 0}, {0, -1}, {1, 2}})
            c.put(p, m[0], y0, m[1], CosmosVariedPlan.Mat.MOSS_CARPET, true);
    }

    /** Salgueiro: tronco curto, copa rasa larga, "cortinas" de folha descendo. */
    static void salgueiro(CosmosVariedPlan.Chunk c, CosmosVariedTerrain.Ponto p, int y0, double roll) {
        // Heights 5..7. The shallow crown is centred on the block above the last log.
        int h = 5 + (int) (roll * 3);
        tronco(c, p, 0, 0, y0, h, CosmosVariedPlan.Mat.OAK_LOG);
        int topo = y0 + h;
        copa(c, p, 0, topo, 0, 4.2, 2.2, CosmosVariedPlan.Mat.OAK_LEAVES, 23062L);
        // cortinas: folhas pendendo nas bordas da copa
        for (int dz = -4; dz <= 4; dz++)
            for (int dx = -4; dx <= 4; dx++) {
                // Curtains hang only in the ring 2.8..4.3 from the trunk, under the crown's edge.
                double d = Math.hypot(dx, dz);
                if (d < 2.8 || d > 4.3) continue;
                double rr = c.uw(23063L, p.x() + dx, 0, p.z() + dz);
                if (rr < 0.35) continue;
                // The draw both filters and sets the length: below 0.35 there is no curtain, and
                // rr from 0.35 up to below 1 gives 3..5 leaves hanging down from one below the
                // crown centre.
                int len = 2 + (int) (rr * 4);
                for (int y = 0; y < len; y++) c.put(p, dx, topo - 1 - y, dz, CosmosVariedPlan.Mat.OAK_LEAVES, true);
            }
    }

    /** Acacia de savana: tronco curto, dois galhos e copas planas. */
    static void acacia(CosmosVariedPlan.Chunk c, CosmosVariedTerrain.Ponto p, int y0, double roll) {
        // Heights 4..5. sx takes the sign from roll < 0.5. sz is +1 at both ends of the roll range
        // and -1 in the middle.
        int h = 4 + (int) (roll * 2);
        tronco(c, p, 0, 0, y0, h, CosmosVariedPlan.Mat.ACACIA_LOG);
        // um galho longo no eixo sorteado + um curto no lado oposto
        int sx = roll < 0.5 ? 1 : -1, sz = roll < 0.25 || roll > 0.75 ? 1 : -1;
        // The long branch starts at the top log. The short one starts a block lower toward the
        // opposite x side and also moves in z. Each tip gets a broad, flat crown (ry 0.9) with a
        // smaller layer above it.
        int[] a = galho(c, p, 0, y0 + h - 1, 0, sx, 0, 3, CosmosVariedPlan.Mat.ACACIA_LOG);
        int[] b = galho(c, p, 0, y0 + h - 2, 0, -sx, sz, 2, CosmosVariedPlan.Mat.ACACIA_LOG);
        for (int[] m : new int[][]{a, b}) {
            copa(c, p, m[0], m[1] + 1, m[2], 3.4, 0.9, CosmosVariedPlan.Mat.ACACIA_LEAVES, 44193L);
            copa(c, p, m[0], m[1] + 2, m[2], 2.0, 0.6, CosmosVariedPlan.Mat.ACACIA_LEAVES, 44194L);
        }
    }

    /** Cerejeira: tronco curto com dois galhos e copas rosa. */
    static void cerejeira(CosmosVariedPlan.Chunk c, CosmosVariedTerrain.Ponto p, int y0, double roll) {
        // Heights 5..7. The longer branch goes +x and the shorter -x; roll decides which of the
        // two also leans in z.
        int h = 5 + (int) (roll * 3);
        tronco(c, p, 0, 0, y0, h, CosmosVariedPlan.Mat.CHERRY_LOG);
        int[] a = galho(c, p, 0, y0 + h - 2, 0, 1, roll < 0.5 ? 1 : 0, 3, CosmosVariedPlan.Mat.CHERRY_LOG);
        int[] b = galho(c, p, 0, y0 + h - 1, 0, -1, roll < 0.5 ? 0 : -1, 2, CosmosVariedPlan.Mat.CHERRY_LOG);
        copa(c, p, a[0], a[1] + 1, a[2], 3.0, 2.0, CosmosVariedPlan.Mat.CHERRY_LEAVES, 52800L);
        copa(c, p, b[0], b[1] + 1, b[2], 2.6, 1.8, CosmosVariedPlan.Mat.CHERRY_LEAVES, 52801L);
    }

    /** Mangue: raizes saindo do chao + tronco elevado + dossel. */
    static void mangue(CosmosVariedPlan.Chunk c, CosmosVariedTerrain.Ponto p, int y0, double roll) {
        // Roots occupy six spots around the base, from one block below y0 (the ground) up to y0+2.
        // Each root meets liquid or mud as a muddy root and otherwise as a plain root. A null from
        // c.at ends that spot's column.
        int raiz = 3;
        int[][] arcos = {{1, 0}, {-1, 0}, {0, 1}, {0, -1}, {1, 1}, {-1, -1}};
        for (int[] a : arcos)
            for (int y = -1; y < raiz; y++) {
                CosmosVariedPlan.Mat at = c.at(p, a[0], y0 + y, a[1]);
                if (at == null) break;
                c.put(p, a[0], y0 + y, a[1], (!at.liquid() && at != CosmosVariedPlan.Mat.MUD)
                        ? CosmosVariedPlan.Mat.MANGROVE_ROOTS : CosmosVariedPlan.Mat.MUDDY_MANGROVE_ROOTS, false);
            }
        int h = 5 + (int) (roll * 4);
        // The trunk starts at y0+3, directly above the roots, so the tree stands raised on them.
        // Heights 5..8.
        tronco(c, p, 0, 0, y0 + raiz, h, CosmosVariedPlan.Mat.MANGROVE_LOG);
        copa(c, p, 0, y0 + raiz + h, 0, 3.2, 2.2, CosmosVariedPlan.Mat.MANGROVE_LEAVES, 14894L);
    }

    /** Palmeira: tronco curvo + coroa de folhas. */
    static void palmeira(CosmosVariedPlan.Chunk c, CosmosVariedTerrain.Ponto p, int y0, double roll) {
        // Heights 6..10. The trunk shifts one block sideways at y = 3, 6 and 9. A 10-block trunk
        // ends 3 blocks off the base.
        int h = 6 + (int) (roll * 5);
        int sx = roll < 0.5 ? 1 : -1;
        int x = 0;
        for (int y = 0; y < h; y++) {
            if (y > 2 && y % 3 == 0) x += sx;   // curvatura para um lado
            c.put(p, x, y0 + y, 0, CosmosVariedPlan.Mat.JUNGLE_LOG, false);
        }
        int topo = y0 + h;
        // coroa de folhas em cruz/diagonal
        c.put(p, x, topo, 0, CosmosVariedPlan.Mat.JUNGLE_LEAVES, true);
        // Eight fronds run from the crown leaf, offset by the curved trunk's final x. Straight
        // fronds are 3 long and diagonal ones 2. The last leaf of each frond sits one lower, so
        // the fronds droop.
        int[][] f = {{1, 0}, {-1, 0}, {0, 1}, {0, -1}, {1, 1}, {-1, 1}, {1, -1}, {-1, -1}};
        for (int[] d : f) {
            int len = Math.abs(d[0]) + Math.abs(d[1]) == 2 ? 2 : 3; // diagonais mais curtas (mais redonda)
            for (int s = 1; s <= len; s++)
                c.put(p, x + d[0] * s, topo - (s == len ? 1 : 0), d[1] * s, CosmosVariedPlan.Mat.JUNGLE_LEAVES, true);
        }
    }

    /** Ajissa (Campos de Namek): tronco claro e copa esferica no topo. */
    static void ajissa(CosmosVariedPlan.Chunk c, CosmosVariedTerrain.Ponto p, int y0, double roll) {
        // Heights 5..8 with a sphere of radius 2.4..3.6. The centre is placed at y0 + h + ir - 1,
        // so the sphere's lowest layer sits at the last log's height.
        int h = 5 + (int) (roll * 4);
        tronco(c, p, 0, 0, y0, h, CosmosVariedPlan.Mat.STRIPPED_OAK_LOG); // tom claro tipo Namek
        double r = 2.4 + roll * 1.2;
        int ir = (int) Math.ceil(r);
        for (int dy = -ir; dy <= ir; dy++)
            for (int dz = -ir; dz <= ir; dz++)
                for (int dx = -ir; dx <= ir; dx++) {
                    if (dx * dx + dy * dy + dz * dz <= r * r)
                        c.put(p, dx, y0 + h + ir - 1 + dy, dz, CosmosVariedPlan.Mat.OAK_LEAVES, true);
                }
    }

    /** Arvore morta: tronco nu com um ou dois galhos. */
    static void morta(CosmosVariedPlan.Chunk c, CosmosVariedTerrain.Ponto p, int y0, double roll,
                      CosmosVariedPlan.Mat log) {
        // Heights 4..7. One branch always goes along x. A second one along z grows only when roll
        // > 0.3.
        int h = 4 + (int) (roll * 4);
        tronco(c, p, 0, 0, y0, h, log);
        galho(c, p, 0, y0 + h - 2, 0, roll < 0.5 ? 1 : -1, 0, 2, log);
        if (roll > 0.3)
            galho(c, p, 0, y0 + h - 1, 0, 0, roll < 0.65 ? 1 : -1, 2, log);
    }

    // ---------- troncos caidos ----------

    /** Tronco tombado no chao, eixo X ou Z no sorteio, com musgo por cima nos biomas umidos. */
    static void troncoV9(CosmosVariedPlan.Chunk c, CosmosVariedTerrain.Ponto p, CosmosVariedTerrain.Coluna base, double roll) {
        // Wet points get no log. Biomes outside the table below return without placing one.
        if (base.molhada()) return;
        CosmosVariedPlan.Mat x, z;
        boolean musgo;
        double chance;
        switch (base.bioma()) {
            case SAVANA -> { x = CosmosVariedPlan.Mat.ACACIA_LOG_X; z = CosmosVariedPlan.Mat.ACACIA_LOG_Z; musgo = false; chance = 0.08; }
            case BOSQUE_DE_BETULAS -> { x = CosmosVariedPlan.Mat.BIRCH_LOG_X; z = CosmosVariedPlan.Mat.BIRCH_LOG_Z; musgo = false; chance = 0.20; }
            case BOSQUE_OUTONAL -> { x = CosmosVariedPlan.Mat.OAK_LOG_X; z = CosmosVariedPlan.Mat.OAK_LOG_Z; musgo = false; chance = 0.22; }
            case FLORESTA_ANTIGA -> { x = CosmosVariedPlan.Mat.DARK_OAK_LOG_X; z = CosmosVariedPlan.Mat.DARK_OAK_LOG_Z; musgo = true; chance = 0.30; }
            case SEQUOIAL, TAIGA_GIGANTE -> { x = CosmosVariedPlan.Mat.SPRUCE_LOG_X; z = CosmosVariedPlan.Mat.SPRUCE_LOG_Z; musgo = true; chance = 0.25; }
            case SALGUEIRAL -> { x = CosmosVariedPlan.Mat.OAK_LOG_X; z = CosmosVariedPlan.Mat.OAK_LOG_Z; musgo = true; chance = 0.15; }
            default -> { return; }
        }
        if (p.roll2() >= chance) return;
        boolean alongX = roll < 0.5;
        // The length is 3 plus (int)(frac(roll*2)*4). roll 0.3 gives 0.6, then 2, so len = 5. The
        // axis comes from roll < 0.5.
        int len = 3 + (int) ((roll * 2.0 % 1.0) * 4); // 3..6
        // so deita em chao seco e plano (sem flutuar em encosta)
        for (int i = 0; i < len; i++) {
            // Every column under the log must be dry and at exactly the base height. Otherwise
            // nothing is placed, which keeps logs off slopes and water.
            CosmosVariedTerrain.Coluna cc = c.amostra(p.x() + (alongX ? i : 0), p.z() + (alongX ? 0 : i));
            if (cc.molhada() || cc.altura() != base.altura()) return;
        }
        int y = base.altura() + 1;
        for (int i = 0; i < len; i++) {
            int dx = alongX ? i : 0, dz = alongX ? 0 : i;
            c.put(p, dx, y, dz, alongX ? x : z, true);
            // In mossy biomes, about the share of positions with uw < 0.45 get a moss carpet on
            // the log.
            if (musgo && c.uw(64019L, p.x() + dx, y, p.z() + dz) < 0.45)
                c.put(p, dx, y + 1, dz, CosmosVariedPlan.Mat.MOSS_CARPET, true);
        }
    }

    // ---------- adornos ----------

    /** Arbusto baixo: toco de carvalho envolto por uma copa pequena. */
    static void arbusto(CosmosVariedPlan.Chunk c, CosmosPlanetGenome g, CosmosVariedTerrain.Ponto p,
                        CosmosVariedTerrain.Coluna base, double roll) {
        // Wet points get no bush. The biome chance is scaled by the planet's vegetation, so a bare
        // planet produces few or none.
        if (base.molhada()) return;
        double chance = switch (base.bioma()) {
            case CAMPINA, PLANALTO_ALTO,
                 SAVANA, PRADARIA_FLORIDA -> 0.18;
            case FLORESTA, BOSQUE_DE_BETULAS,
                 BOSQUE_OUTONAL, FLORESTA_ANTIGA -> 0.45;
            case SEQUOIAL, TAIGA,
                 TAIGA_GIGANTE -> 0.25;
            case SALGUEIRAL, MANGUEZAL -> 0.30;
            case CAMPOS_DE_NAMEK, ILHA,
                 OASIS -> 0.20;
            default -> 0.0;
        };
        double chancePlanta = chance * g.vegetacao(); // arbusto e planta: o planeta modula
        if (p.roll2() >= chancePlanta) return;
        int y0 = base.altura() + 1;
        // so nasce sobre solo
        CosmosVariedPlan.Mat ground = c.at(p, 0, base.altura(), 0);
        // As with trees, a null ground skips the soil test.
        if (ground != null && !c.solo(ground)) return;
        CosmosVariedPlan.Mat folha = switch (base.bioma()) {
            case SAVANA -> CosmosVariedPlan.Mat.ACACIA_LEAVES;
            case BOSQUE_OUTONAL ->
                    (roll < 0.5 ? CosmosVariedPlan.Mat.ACACIA_LEAVES : CosmosVariedPlan.Mat.DARK_OAK_LEAVES);
            case FLORESTA_ANTIGA -> CosmosVariedPlan.Mat.DARK_OAK_LEAVES;
            case SEQUOIAL, TAIGA,
                 TAIGA_GIGANTE -> CosmosVariedPlan.Mat.SPRUCE_LEAVES;
            case SALGUEIRAL, MANGUEZAL -> CosmosVariedPlan.Mat.MANGROVE_LEAVES;
            default -> (roll < 0.25 ? CosmosVariedPlan.Mat.AZALEA_LEAVES : CosmosVariedPlan.Mat.OAK_LEAVES);
        };
        // A single oak log at surface level +1 anchors the small leaf ball centred on the same
        // block.
        c.put(p, 0, y0, 0, CosmosVariedPlan.Mat.OAK_LOG, true);
        copa(c, p, 0, y0, 0, 1.6 + roll, 1.1, folha, 45148L);
    }

    /** Pedregulho: meia-esfera achatada de rocha do clima com pedregulho solto e musgo nas florestas. */
    static void pedregulho(CosmosVariedPlan.Chunk c, CosmosPlanetGenome g, CosmosVariedTerrain.Ponto p,
                           CosmosVariedTerrain.Coluna base, double roll) {
        // The biome chance is multiplied by the planet's rock scale.
        if (base.molhada()) return;
        double chance = switch (base.bioma()) {
            case COSTA_ROCHOSA, PLANALTO_ALTO,
                 FLORESTA_ANTIGA, SEQUOIAL,
                 TAIGA, TAIGA_GIGANTE,
                 ENCOSTA, TUNDRA,
                 PEDREGAL -> 0.30;
            case CAMPINA, SAVANA,
                 FLORESTA, BOSQUE_DE_BETULAS,
                 BOSQUE_OUTONAL, ERMO -> 0.12;
            default -> 0.0;
        };
        chance *= g.rochas(); // o planeta modula se salpica pedra ou se e planicie limpa
        if (p.roll2() >= chance) return;
        boolean musgo = switch (base.bioma()) {
            case FLORESTA, FLORESTA_ANTIGA,
                 SEQUOIAL, TAIGA,
                 TAIGA_GIGANTE -> true;
            default -> false;
        };
        CosmosVariedPlan.Mat rocha = switch (c.clima) {
            case FROZEN -> (roll < 0.5 ? CosmosVariedPlan.Mat.PACKED_ICE : CosmosVariedPlan.Mat.STONE);
            case ARID -> CosmosVariedPlan.Mat.SANDSTONE;
            case BARREN -> CosmosVariedPlan.Mat.RED_SANDSTONE;
            default -> (roll < 0.5 ? CosmosVariedPlan.Mat.ANDESITE : CosmosVariedPlan.Mat.STONE);
        };
        // The radius is 1.2..2.8. The base layer is the surface block itself (y0 = height), so the
        // boulder sits partly in the ground.
        double r = 1.2 + roll * 1.6;
        int y0 = base.altura();
        int ir = (int) Math.ceil(r);
        for (int y = 0; y <= ir; y++)
            for (int dz = -ir; dz <= ir; dz++)
                for (int dx = -ir; dx <= ir; dx++) {
                    // The vertical radius is r*sqrt(0.6), which flattens the dome. With r 2, the
                    // point (1,1,0) gives 0.25 + 1/2.4 = 0.67, so it is placed.
                    double e = (dx * dx + dz * dz) / (r * r) + (double) (y * y) / (r * r * 0.6);
                    if (e > 1.0) continue;
                    // Forest biomes first turn uw < 0.45 positions into mossy cobblestone. Any
                    // remaining position with a second draw below 0.25 becomes cobblestone, and
                    // the rest uses the climate rock.
                    CosmosVariedPlan.Mat cor = (musgo && c.uw(2058L, p.x() + dx, y0 + y, p.z() + dz) < 0.45)
                            ? CosmosVariedPlan.Mat.MOSSY_COBBLESTONE
                            : (c.uw(2059L, p.x() + dx, y0 + y, p.z() + dz) < 0.25
                            ? CosmosVariedPlan.Mat.COBBLESTONE : rocha);
                    c.put(p, dx, y0 + y, dz, cor, false);
                }
    }

    /** Fonte termal: piscina de agua com fundo de magma/calcita, borda de calcita e terracota amarela. */
    static void fonteTermal(CosmosVariedPlan.Chunk c, CosmosVariedTerrain.Ponto p, CosmosVariedTerrain.Coluna base, double roll) {
        // Springs only form in the FONTES_TERMAIS biome on dry ground.
        if (base.bioma() != CosmosVariedTerrain.Bioma.FONTES_TERMAIS || base.molhada()) return;
        int y0 = base.altura();
        // The pool radius is 2.5..5. Loops reach one block past r to draw the rim.
        double r = 2.5 + roll * 2.5;
        int ir = (int) Math.ceil(r) + 1;
        for (int dz = -ir; dz <= ir; dz++)
            for (int dx = -ir; dx <= ir; dx++) {
                double d = Math.hypot(dx, dz);
                if (d > r + 1.0) continue;
                // The rim ring (r, r+1] lies at surface level: calcite on the inner half and
                // yellow terracotta on the outer. With r 3, d = 3.4 is calcite and d = 3.8 is
                // terracotta.
                if (d > r) {
                    c.put(p, dx, y0, dz, d > r + 0.5 ? CosmosVariedPlan.Mat.YELLOW_TERRACOTTA
                            : CosmosVariedPlan.Mat.CALCITE, false);
                } else {
                    // agua em duas camadas sobre fundo de magma/calcita, com ar por cima
                    c.put(p, dx, y0, dz, CosmosVariedPlan.Mat.WATER, false);
                    // The pool is two blocks deep. Its floor, two below the surface, is magma
                    // where (dx + dz) & 3 == 0 and calcite elsewhere. The air above removes
                    // whatever stood on the surface.
                    c.put(p, dx, y0 - 1, dz, CosmosVariedPlan.Mat.WATER, false);
                    c.put(p, dx, y0 - 2, dz, ((dx + dz) & 3) == 0 ? CosmosVariedPlan.Mat.MAGMA_BLOCK
                            : CosmosVariedPlan.Mat.CALCITE, false);
                    c.put(p, dx, y0 + 1, dz, CosmosVariedPlan.Mat.AIR, false);
                }
            }
    }
}

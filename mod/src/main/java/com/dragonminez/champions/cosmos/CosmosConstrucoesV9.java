package com.dragonminez.champions.cosmos;

/**
 * Construções. Marcos espalhados pelo planeta: vilas Namek, bases do Exército do Freeza, pods
 * Saiyajin, casas no estilo da Cápsula, templos antigos, torres e colunatas.
 *
 * <p>O mundo já existe quando o marco chega, então as construções nivelam o chão embaixo e
 * aterram uma borda até encostar no terreno em volta, em vez de assentar o prédio em cima do morro.
 */
final class CosmosConstrucoesV9 {

    private CosmosConstrucoesV9() {}

    /** Espalha pelo chunk os marcos da civilização do planeta e as ruínas comuns a todos. */
    static void construir(CosmosVariedPlan.Chunk c) {
        CosmosPlanetGenome g = CosmosPlanetGenome.of(c.seed, c.clima, c.radius);
        if (c.clima == CosmosPlanetClimate.GAS) {
            return; // gasoso: sem chão para construir
        }
        double d = g.ruinas();
        switch (g.civilizacao()) {
            case NAMEKUSEIJIN -> c.grade(936478, 80, 0.70 * d, 30, (p, b, r) -> vilaNamek(c, g, p, b, r));
            case EXERCITO_DE_FREEZA -> c.grade(15920682, 84, 0.65 * d, 28, (p, b, r) -> baseDeFreeza(c, g, p, b, r));
            case SAIYAJIN -> c.grade(23066, 56, 0.55 * d, 16, (p, b, r) -> capsulaSaiyajin(c, g, p, b, r));
            case CAPSULA -> c.grade(51861, 72, 0.65 * d, 22, (p, b, r) -> casasCapsula(c, g, p, b, r));
            case ANTIGA -> c.grade(673562, 72, 0.65 * d, 24, (p, b, r) -> templo(c, g, p, b, r));
            // Other civilizations get only the shared towers and colonnades below.
            default -> {}
        }
        // torres e colunatas acontecem em qualquer civilização
        c.grade(462382, 72, 0.45 * d, 9, (p, b, r) -> torreDeVigia(c, g, p, b, r));
        c.grade(786698, 96, 0.40 * d, 14, (p, b, r) -> colunata(c, g, p, b, r));
    }

    // ───────────────────────── terra ─────────────────────────

    /**
     * O lugar serve? Não em cima de outro marco, não na água, não num relevo brusco.
     */
    static boolean lugar(CosmosVariedPlan.Chunk c, CosmosVariedTerrain.Ponto p,
                         CosmosVariedTerrain.Coluna base, int raio, int tolerancia) {
        // Sites within 56 blocks of the world origin are always rejected.
        if (base.molhada() || Math.hypot(p.x(), p.z()) < 56) {
            return false; // nem na água, nem perto da origem
        }
        // só biomas macios, costa rochosa ou climas de chão duro
        if (!CosmosPlanV9.macio(base.bioma())
                && base.bioma() != CosmosVariedTerrain.Bioma.COSTA_ROCHOSA
                && c.clima != CosmosPlanetClimate.VOLCANIC && c.clima != CosmosPlanetClimate.LUNAR
                && c.clima != CosmosPlanetClimate.CRYSTALLINE) {
            return false;
        }
        // longe do covil e do ninho
        CosmosVariedPlan.Marco lair = CosmosVariedPlan.covil(c.seed, c.clima, c.radius, c.versao);
        CosmosVariedPlan.Marco nest = CosmosVariedPlan.ninho(c.seed, c.clima, c.radius, c.versao);
        for (CosmosVariedPlan.Marco m : new CosmosVariedPlan.Marco[]{lair, nest}) {
            // Keeps a 30-block margin beyond the structure radius from the lair and the nest, when
            // they exist.
            if (m != null && c.dist(p.x(), p.z(), m.x(), m.z()) < raio + 30) {
                return false;
            }
        }
        // nem dentro dos acampamentos das facções
        for (CosmosPlanetFactions.Faccao faccao : CosmosPlanetFactions.of(c.seed, c.clima, c.radius, c.versao)) {
            for (CosmosPlanetFactions.Acampamento campo : faccao.acampamentos()) {
                if (c.dist(p.x(), p.z(), campo.x(), campo.z()) < raio + 24) {
                    return false;
                }
            }
        }
        int h0 = base.altura();
        int off = 0;
        // Samples 12 directions 30 degrees apart, at half the radius and at the full radius, for
        // 24 points. Integer halving means a radius of 9 gives 4 for the inner ring.
        for (int i = 0; i < 12; i++) {
            for (int rr : new int[]{raio / 2, raio}) {
                double ang = (Math.PI * i) / 6.0;
                CosmosVariedTerrain.Coluna col = c.amostra(
                        (int) Math.round(p.x() + Math.cos(ang) * rr),
                        (int) Math.round(p.z() + Math.sin(ang) * rr));
                int diff = Math.abs(col.altura() - h0);
                if (col.molhada() || diff > tolerancia * 2) {
                    return false; // borda na água ou degrau de penhasco
                }
                // With a tolerance of 5, a sample differing by 6 to 10 counts as off and one
                // differing by 11 or more fails at once. The count only rises when the difference
                // passes the tolerance, so four off samples are allowed and the fifth rejects the
                // site.
                if (diff > tolerancia && ++off > 4) {
                    return false;
                }
            }
        }
        return true;
    }

    /** Altura nivelada a partir de (dx, dz): a média do entorno, não o ponto sozinho. */
    static int nivel(CosmosVariedPlan.Chunk c, CosmosVariedTerrain.Ponto p, int dx, int dz, int raio) {
        int sum = 0;
        int n = 0;
        for (int i = 0; i < 8; i++) {
            for (int rr : new int[]{0, raio / 2, raio}) {
                if (rr == 0 && i > 0) {
                    continue;
                }
                double ang = (Math.PI * i) / 4.0;
                CosmosVariedTerrain.Coluna col = c.amostra(
                        (int) Math.round(p.x() + dx + Math.cos(ang) * rr),
                        (int) Math.round(p.z() + dz + Math.sin(ang) * rr));
                sum += col.altura();
                n++;
            }
        }
        return Math.round((float) sum / n);
    }

    /**
     * Aterro: talude em volta de um chão de {@code raio} em {@code y0} que volta ao terreno nativo
     * em {@code largura} blocos. Corta o que está acima e enche o que está abaixo.
     */
    static void aterro(CosmosVariedPlan.Chunk c, CosmosVariedTerrain.Ponto p, int cx, int cz,
                       double raio, int y0) {
        int largura = 6;
        // A square that just encloses the ring from raio to raio + 6. The distance test below
        // keeps only cells inside the ring.
        int ir = (int) Math.ceil(raio + largura);
        for (int dz = -ir; dz <= ir; dz++) {
            for (int dx = -ir; dx <= ir; dx++) {
                double d = Math.hypot(dx, dz);
                if (d <= raio || d > raio + largura) {
                    continue;
                }
                CosmosVariedTerrain.Coluna col = c.amostra(p.x() + cx + dx, p.z() + cz + dz);
                // Water columns are left alone, so no bank is built into a lake or sea.
                if (col.molhada()) {
                    continue;
                }
                int ground = col.altura();
                double t = (d - raio) / largura; // 0 na casa, 1 no solo nativo
                // degrau suave, sem beira de caixa
                int target = (int) Math.round(y0 + (ground - y0) * t * t * (3 - 2 * t));
                if (target == ground) {
                    continue;
                }
                // The old top block must be read before any write, because the cut or fill below
                // replaces it. A log, leaves or non-solid top becomes a grass surface instead of
                // being copied onto the bank.
                CosmosVariedPlan.Mat top = c.at(p, cx + dx, ground, cz + dz);
                if (top == null) {
                    continue; // fora do plano
                }
                CosmosVariedPlan.Mat surface = top.solid() && !top.id.endsWith("_log")
                        && !top.id.endsWith("_leaves") ? top : CosmosVariedPlan.Mat.GRASS_BLOCK;
                if (target < ground) {
                    // corte: abre ar do alvo até um pouco acima do chão antigo
                    for (int y = target + 1; y <= ground + 2; y++) {
                        c.put(p, cx + dx, y, cz + dz, CosmosVariedPlan.Mat.AIR, false);
                    }
                } else {
                    // aterro: terra (ou a própria areia) até o nível-alvo
                    CosmosVariedPlan.Mat fill = surface == CosmosVariedPlan.Mat.SAND
                            || surface == CosmosVariedPlan.Mat.RED_SAND ? surface : CosmosVariedPlan.Mat.DIRT;
                    // The fill starts at the old surface block itself, and the loop stops below
                    // the target, which gets the surface block next.
                    for (int y = ground; y < target; y++) {
                        c.put(p, cx + dx, y, cz + dz, fill, false);
                    }
                }
                c.put(p, cx + dx, target, cz + dz, surface, false);
            }
        }
    }

    /** Limpa a área: remove troncos, folhas, raízes e plantas dentro do raio. */
    static void clareira(CosmosVariedPlan.Chunk c, CosmosVariedTerrain.Ponto p, int raio, int y0) {
        for (int dz = -raio; dz <= raio; dz++) {
            for (int dx = -raio; dx <= raio; dx++) {
                if (dx * dx + dz * dz > raio * raio) {
                    continue;
                }
                // The band runs from 2 below the floor to 34 above it, covering canopies standing
                // over the site.
                for (int y = y0 - 2; y <= y0 + 34; y++) {
                    CosmosVariedPlan.Mat m = c.at(p, dx, y, dz);
                    if (m == null) {
                        continue;
                    }
                    if (m.id.endsWith("_log") || m.id.endsWith("_leaves") || m.id.endsWith("_roots")
                            || (c.isPlant(m) && m != CosmosVariedPlan.Mat.CHEST)) {
                        c.put(p, dx, y, dz, CosmosVariedPlan.Mat.AIR, false);
                    }
                }
            }
        }
    }

    /** Coluna de fundação: do chão até o nível, pra degrau nenhum boiar; acima, limpa o espaço. */
    static void base(CosmosVariedPlan.Chunk c, CosmosVariedTerrain.Ponto p, int dx, int dz,
                     int y0, CosmosVariedPlan.Mat fundacao, int limpar) {
        CosmosVariedTerrain.Coluna col = c.amostra(p.x() + dx, p.z() + dz);
        // The fill stops below y0; callers place the floor at y0 themselves. If the ground is
        // already at or above y0, nothing is filled.
        for (int y = col.altura() + 1; y < y0; y++) {
            c.put(p, dx, y, dz, fundacao, false);
        }
        // With a clear height of 0 this loop does nothing.
        for (int y = y0 + 1; y <= y0 + limpar; y++) {
            CosmosVariedPlan.Mat m = c.at(p, dx, y, dz);
            if (m != null && m != CosmosVariedPlan.Mat.AIR) {
                c.put(p, dx, y, dz, CosmosVariedPlan.Mat.AIR, false);
            }
        }
    }

    /**
     * Deterministic per site and per index n. Every distinct n gives a separate value, and reusing
     * an n repeats the same value.
     */
    static double roll(CosmosVariedPlan.Chunk c, CosmosVariedTerrain.Ponto p, int n) {
        return c.uw(45520L + n, p.x(), n, p.z());
    }

    // ───────────────────────── vilas Namek ─────────────────────────

    /**
     * Vila Namek: o domo do ancião no centro, casas-domo em volta ligadas a ele por trilhas de
     * cascalho, e uma ajissa ao lado de cada casa.
     */
    static void vilaNamek(CosmosVariedPlan.Chunk c, CosmosPlanetGenome g, CosmosVariedTerrain.Ponto p,
                          CosmosVariedTerrain.Coluna b, double r) {
        if (!lugar(c, p, b, 13, 5)) {
            return;
        }
        int y0 = nivel(c, p, 0, 0, 7);
        clareira(c, p, 24, y0);
        aterro(c, p, 0, 0, 6.5, y0);

        // If the roll stays below 1, this gives 4 to 7 houses. Rolls use indexes 10+n, 20+n and
        // 30+n, which stay apart only while n stays below 10.
        int casas = 4 + (int) (roll(c, p, 1) * 4);
        double turn = roll(c, p, 2) * Math.PI * 2;
        // o ancião, no centro
        domoNamek(c, p, 0, 0, y0, 6, true);

        for (int n = 0; n < casas; n++) {
            // The houses are evenly spaced around the ring, starting at a random turn.
            double ang = turn + (Math.PI * 2 * n) / casas;
            int dist = 13 + (int) (roll(c, p, 10 + n) * 5);
            int hx = (int) Math.round(Math.cos(ang) * dist);
            int hz = (int) Math.round(Math.sin(ang) * dist);
            int hy = nivel(c, p, hx, hz, 5);
            // A house whose own level differs by more than 6 from the elder's is skipped entirely,
            // trail and tree included.
            if (Math.abs(hy - y0) > 6) {
                continue;
            }
            int raioCasa = 4 + (int) (roll(c, p, 20 + n) * 2);
            aterro(c, p, hx, hz, raioCasa + 0.5, hy);
            domoNamek(c, p, hx, hz, hy, raioCasa, false);
            // trilha de cascalho do ancião pra cá
            for (int s = 4; s < dist - 4; s++) {
                int px = (int) Math.round(Math.cos(ang) * s);
                int pz = (int) Math.round(Math.sin(ang) * s);
                int py = c.amostra(p.x() + px, p.z() + pz).altura();
                if (c.at(p, px, py, pz) == CosmosVariedPlan.Mat.GRASS_BLOCK) {
                    c.put(p, px, py, pz, (s & 1) == 0 ? CosmosVariedPlan.Mat.GRAVEL
                            : CosmosVariedPlan.Mat.COARSE_DIRT, false);
                }
            }
            // ajissa ao lado da casa
            int tx = (int) Math.round(Math.cos(ang + 0.45) * (dist + 2));
            int tz = (int) Math.round(Math.sin(ang + 0.45) * (dist + 2));
            CosmosVariedTerrain.Ponto tree = new CosmosVariedTerrain.Ponto(p.x() + tx, p.z() + tz, 0, 0, 0);
            CosmosPlanV9.ajissa(c, tree, c.amostra(tree.x(), tree.z()).altura() + 1,
                    roll(c, p, 30 + n));
        }
    }

    /** Domo Namek: piso de pedra lisa e cúpula branca com janelas de vidro e uma porta. */
    static void domoNamek(CosmosVariedPlan.Chunk c, CosmosVariedTerrain.Ponto p,
                          int cx, int cz, int y0, int raio, boolean anciao) {
        double rx = raio;
        // With a radius of 6, ry is 6.6. The loops use (int) ry, so the dome is 7 rows high
        // including the shell.
        double ry = raio * 1.1; // um tico mais alto que largo
        int ir = raio + 1;
        // piso
        for (int dz = -ir; dz <= ir; dz++) {
            for (int dx = -ir; dx <= ir; dx++) {
                if (dx * dx + dz * dz > (raio + 0.5) * (raio + 0.5)) {
                    continue;
                }
                base(c, p, cx + dx, cz + dz, y0, CosmosVariedPlan.Mat.SMOOTH_STONE, (int) ry + 2);
                c.put(p, cx + dx, y0, cz + dz, CosmosVariedPlan.Mat.SMOOTH_STONE, false);
            }
        }
        // The door side comes from the world position of the dome centre, so the same dome always
        // faces the same way. floorMod keeps the index in 0 to 3 even for a negative hash.
        int door = (int) Math.floorMod(CosmosVariedTerrain.hash(53250L, p.x() + cx, p.z() + cz), 4L);
        int[][] doors = {{raio, 0}, {-raio, 0}, {0, raio}, {0, -raio}};
        for (int dy = 1; dy <= (int) ry + 1; dy++) {
            for (int dz = -ir; dz <= ir; dz++) {
                for (int dx = -ir; dx <= ir; dx++) {
                    double e = (double) (dx * dx + dz * dz) / (rx * rx)
                            + (double) (dy * dy) / (ry * ry);
                    if (e > 1.08) {
                        continue;
                    }
                    // Cells with e up to 0.72 are the hollow interior. Cells from 0.72 to 1.08
                    // form the wall.
                    boolean shell = e > 0.72;
                    if (!shell) {
                        c.put(p, cx + dx, y0 + dy, cz + dz, CosmosVariedPlan.Mat.AIR, false);
                        continue;
                    }
                    // Windows sit on one ring at half height, along the axes and diagonals. A
                    // radius of 6 puts them at row 3.
                    boolean window = dy == (int) (ry * 0.5)
                            && (dx == 0 || dz == 0 || Math.abs(dx) == Math.abs(dz));
                    int[] d = doors[door];
                    // The door is a plus of cells around the chosen side point, two blocks high.
                    // Only shell cells reach here, so it opens the wall without touching the
                    // floor.
                    boolean doorway = dy <= 2 && Math.abs(dx - d[0]) + Math.abs(dz - d[1]) <= 1
                            && (dx == d[0] || dz == d[1]);
                    if (doorway) {
                        c.put(p, cx + dx, y0 + dy, cz + dz, CosmosVariedPlan.Mat.AIR, false);
                    } else {
                        c.put(p, cx + dx, y0 + dy, cz + dz, window ? CosmosVariedPlan.Mat.GLASS
                                : (dy == 1 ? CosmosVariedPlan.Mat.CALCITE : CosmosVariedPlan.Mat.WHITE_CONCRETE), false);
                    }
                }
            }
        }
        // lanterna no topo
        c.put(p, cx, y0 + (int) ry, cz, CosmosVariedPlan.Mat.LANTERN, false);
        if (anciao) {
            for (int y = 1; y <= 3; y++) {
                c.put(p, cx, y0 + (int) ry + y, cz,
                        y == 3 ? CosmosVariedPlan.Mat.SEA_LANTERN : CosmosVariedPlan.Mat.WHITE_CONCRETE, false);
            }
            // The loot table suffix is 1 to 4 and is never negative, because of floorMod. Example:
            // x = -5 and z = 3 gives -152, which is 0 mod 4, so table 1.
            c.bau(p, cx + 1, y0 + 1, cz, "dragonminez:chests/village_namek_loot"
                    + (1 + (int) Math.floorMod(p.x() * 31L + p.z(), 4L)), "west");
        }
    }

    // ───────────────────────── base do Exército de Freeza ─────────────────────────

    /**
     * Base de frente de batalha: platô redondo de concreto aterrado na encosta, uma cúpula de
     * comando negra e roxa com luz de mar dentro, um poste de barras com lanterna e dois pods.
     */
    static void baseDeFreeza(CosmosVariedPlan.Chunk c, CosmosPlanetGenome g, CosmosVariedTerrain.Ponto p,
                             CosmosVariedTerrain.Coluna b, double r) {
        if (!lugar(c, p, b, 18, 5)) {
            return;
        }
        // The leveling radius of 12 matches the 12.5 plateau filled below.
        int y0 = nivel(c, p, 0, 0, 12);
        clareira(c, p, 20, y0);
        aterro(c, p, 0, 0, 12.5, y0);

        // platô cinza-claro com centro preto e a borda roxa
        for (int dz = -12; dz <= 12; dz++) {
            for (int dx = -12; dx <= 12; dx++) {
                double d = Math.hypot(dx, dz);
                if (d > 12.5) {
                    continue;
                }
                base(c, p, dx, dz, y0, CosmosVariedPlan.Mat.GRAY_CONCRETE, 6);
                c.put(p, dx, y0, dz, d > 11.5 ? CosmosVariedPlan.Mat.PURPLE_CONCRETE
                        : (d < 2 ? CosmosVariedPlan.Mat.BLACK_CONCRETE
                        : CosmosVariedPlan.Mat.LIGHT_GRAY_CONCRETE), false);
            }
        }
        // cúpula de comando
        int ox = 0;
        int oz = 0;
        int raio = 6;
        for (int dy = 1; dy <= 6; dy++) {
            for (int dz = -raio; dz <= raio; dz++) {
                for (int dx = -raio; dx <= raio; dx++) {
                    double e = (double) (dx * dx + dz * dz) / (raio * raio) + (double) (dy * dy) / 36.0;
                    if (e > 1.06) {
                        continue;
                    }
                    boolean shell = e > 0.7;
                    // The doorway is on the +z face: three wide at the outer shell row and one
                    // wide through the row behind it, two blocks high.
                    boolean door = (dy <= 2 && dz == raio - 0 && Math.abs(dx) <= 1)
                            || (dy <= 2 && dz >= raio - 1 && dx == 0);
                    if (!shell || door) {
                        c.put(p, ox + dx, y0 + dy, oz + dz, CosmosVariedPlan.Mat.AIR, false);
                        continue;
                    }
                    c.put(p, ox + dx, y0 + dy, oz + dz, dy == 3 ? CosmosVariedPlan.Mat.GLASS
                            : (dy >= 5 ? CosmosVariedPlan.Mat.PURPLE_CONCRETE
                            : CosmosVariedPlan.Mat.BLACK_CONCRETE), false);
                }
            }
        }
        // The centre at height 5 is inside the hollow (25/36 is below 0.7). It must be placed
        // after the dome loop, which writes air there.
        c.put(p, ox, y0 + 5, oz, CosmosVariedPlan.Mat.SEA_LANTERN, false);
        c.bau(p, ox - 2, y0 + 1, oz - 2, "dragonminez:chests/planet_camp", "south");

        // poste de barras e corrente com lanterna, sobre base de ferro
        int mx = 9;
        int mz = -6;
        for (int y = 1; y <= 13; y++) {
            c.put(p, mx, y0 + y, mz, y < 11 ? CosmosVariedPlan.Mat.IRON_BARS
                    : CosmosVariedPlan.Mat.CHAIN, false);
        }
        c.put(p, mx, y0 + 14, mz, CosmosVariedPlan.Mat.LANTERN, false);
        for (int[] d : new int[][]{{1, 0}, {-1, 0}, {0, 1}, {0, -1}}) {
            c.put(p, mx + d[0], y0 + 1, mz + d[1], CosmosVariedPlan.Mat.IRON_BLOCK, false);
        }
        // dois pods
        for (int n = 0; n < 2; n++) {
            // Both pods sit about 10 from the centre, on the plateau and outside the dome.
            int px = n == 0 ? -8 : 7;
            int pz = n == 0 ? 6 : 7;
            pod(c, p, px, y0 + 1, pz, 2, CosmosVariedPlan.Mat.WHITE_CONCRETE,
                    CosmosVariedPlan.Mat.PURPLE_CONCRETE);
        }
    }

    /** Pod: esfera maciça com uma faixa de cor no meio e uma janelinha de vidro vermelho. */
    static void pod(CosmosVariedPlan.Chunk c, CosmosVariedTerrain.Ponto p,
                    int cx, int y0, int cz, int raio, CosmosVariedPlan.Mat shell, CosmosVariedPlan.Mat band) {
        // The sphere is centred at y0 + raio and is solid throughout. The 1.15 threshold fattens
        // it slightly past a true sphere.
        for (int dy = 0; dy <= raio * 2; dy++) {
            for (int dz = -raio; dz <= raio; dz++) {
                for (int dx = -raio; dx <= raio; dx++) {
                    double e = (double) (dx * dx + dz * dz + (dy - raio) * (dy - raio)) / (raio * raio);
                    if (e > 1.15) {
                        continue;
                    }
                    // The band is the equator row. The red glass is the single row above it, on
                    // the +z face only.
                    CosmosVariedPlan.Mat m = (dy == raio) ? band
                            : (dy == raio + 1 && dz == raio - 1 ? CosmosVariedPlan.Mat.RED_STAINED_GLASS : shell);
                    c.put(p, cx + dx, y0 + dy, cz + dz, m, false);
                }
            }
        }
    }

    // ───────────────────────── pods Saiyajin ─────────────────────────

    /**
     * Pod Saiyajin caído: cratera de pedra negra, terra e magma, com o pod meio enterrado no
     * fundo, uma fogueira ao lado e às vezes um baú.
     */
    static void capsulaSaiyajin(CosmosVariedPlan.Chunk c, CosmosPlanetGenome g, CosmosVariedTerrain.Ponto p,
                                CosmosVariedTerrain.Coluna b, double r) {
        if (!lugar(c, p, b, 9, 5)) {
            return;
        }
        int y0 = b.altura();
        // For r below 1, the crater radius is 6 to 9.
        int raio = 6 + (int) (r * 4);
        clareira(c, p, raio + 7, y0);
        // cratera, com entulho espalhado na borda
        for (int dz = -raio - 2; dz <= raio + 2; dz++) {
            for (int dx = -raio - 2; dx <= raio + 2; dx++) {
                double d = Math.hypot(dx, dz);
                if (d > raio + 2) {
                    continue;
                }
                // The floor depth falls linearly from half the radius at the centre to 0 at the
                // rim. With a radius of 6 the centre is 3 below the surface.
                int floor = y0 - (int) Math.round(Math.max(0, 1 - d / raio) * raio * 0.5);
                if (d <= raio) {
                    for (int y = floor + 1; y <= y0 + 3; y++) {
                        c.put(p, dx, y, dz, CosmosVariedPlan.Mat.AIR, false);
                    }
                    double s = c.uw(23714L, p.x() + dx, 0, p.z() + dz);
                    c.put(p, dx, floor, dz, s < 0.35 ? CosmosVariedPlan.Mat.BLACKSTONE
                            : (s < 0.6 ? CosmosVariedPlan.Mat.COARSE_DIRT
                            : (s < 0.7 ? CosmosVariedPlan.Mat.MAGMA_BLOCK : CosmosVariedPlan.Mat.GRAVEL)), false);
                } else {
                    // Debris in the outer two-block ring lies on each column's own surface, not at
                    // y0, so it follows the slope.
                    CosmosVariedTerrain.Coluna col = c.amostra(p.x() + dx, p.z() + dz);
                    c.put(p, dx, col.altura() + 1,
                            dz, c.uw(23715L, p.x() + dx, 1, p.z() + dz) < 0.5
                            ? CosmosVariedPlan.Mat.COARSE_DIRT : CosmosVariedPlan.Mat.GRAVEL, true);
                }
            }
        }
        // o pod, meio enterrado
        int bottom = y0 - (int) Math.round(raio * 0.5);
        pod(c, p, 0, bottom, 0, 2, CosmosVariedPlan.Mat.WHITE_CONCRETE,
                CosmosVariedPlan.Mat.LIGHT_GRAY_CONCRETE);
        // The campfire and chest offsets lie outside the pod sphere's 1.15 threshold at that
        // height, so the pod does not cover them.
        c.put(p, 2, fundo(y0, raio, 2, -2) + 1, -2, CosmosVariedPlan.Mat.CAMPFIRE, false);
        if (r < 0.4) {
            c.bau(p, -2, fundo(y0, raio, -2, 1) + 1, 1, "dragonminez:chests/planet_ruin", "east");
        }
    }

    /** Altura do fundo da cratera em (dx, dz). */
    private static int fundo(int y0, int raio, int dx, int dz) {
        return y0 - (int) Math.round(Math.max(0, 1 - Math.hypot(dx, dz) / raio) * raio * 0.5);
    }

    // ───────────────────────── casas no estilo Cápsula ─────────────────────────

    /**
     * Casas no estilo Capsule Corp: cúpulas brancas com faixa amarela, janelas de vidro, garagem na
     * fachada, antena de ferro no teto e lanterna dentro.
     */
    static void casasCapsula(CosmosVariedPlan.Chunk c, CosmosPlanetGenome g, CosmosVariedTerrain.Ponto p,
                             CosmosVariedTerrain.Coluna b, double r) {
        if (!lugar(c, p, b, 11, 5)) {
            return;
        }
        clareira(c, p, 20, b.altura());
        int casas = 2 + (int) (roll(c, p, 3) * 2);
        for (int n = 0; n < casas; n++) {
            double ang = roll(c, p, 40 + n) * Math.PI * 2;
            // The first house is at the centre, one block larger and carries the chest. The others
            // stand 11 to 14 away, with no level check against it.
            int dist = n == 0 ? 0 : 11 + (int) (roll(c, p, 50 + n) * 4);
            int hx = (int) Math.round(Math.cos(ang) * dist);
            int hz = (int) Math.round(Math.sin(ang) * dist);
            int hy = nivel(c, p, hx, hz, 6);
            aterro(c, p, hx, hz, 6.5 + (n == 0 ? 1 : 0), hy);
            casaCapsula(c, p, hx, hz, hy, 5 + (n == 0 ? 1 : 0), n == 0);
        }
    }

    static void casaCapsula(CosmosVariedPlan.Chunk c, CosmosVariedTerrain.Ponto p,
                            int cx, int cz, int y0, int raio, boolean principal) {
        for (int dz = -raio - 1; dz <= raio + 1; dz++) {
            for (int dx = -raio - 1; dx <= raio + 1; dx++) {
                if (dx * dx + dz * dz > (raio + 1.5) * (raio + 1.5)) {
                    continue;
                }
                base(c, p, cx + dx, cz + dz, y0, CosmosVariedPlan.Mat.LIGHT_GRAY_CONCRETE, raio + 3);
                c.put(p, cx + dx, y0, cz + dz, CosmosVariedPlan.Mat.SMOOTH_STONE, false);
            }
        }
        // A flat dome: a radius of 5 gives ry = 4, and a radius of 6 gives 4.8, so both peak 4
        // rows above the floor.
        double ry = raio * 0.8; // cúpula achatada
        for (int dy = 1; dy <= (int) ry + 1; dy++) {
            for (int dz = -raio; dz <= raio; dz++) {
                for (int dx = -raio; dx <= raio; dx++) {
                    double e = (double) (dx * dx + dz * dz) / (raio * raio)
                            + (double) (dy * dy) / (ry * ry);
                    if (e > 1.06) {
                        continue;
                    }
                    boolean shell = e > 0.7;
                    // The garage cuts a three-wide opening in the -z face. Row 3 inside it becomes
                    // a gray lintel, so the opening is two blocks high.
                    boolean garage = (dy <= 3 && dz == -raio + 1 && Math.abs(dx) <= 1)
                            || (dy <= 3 && dz <= -raio + 2 && Math.abs(dx) <= 1); // boca + garagem
                    if (!shell) {
                        c.put(p, cx + dx, y0 + dy, cz + dz, CosmosVariedPlan.Mat.AIR, false);
                    } else if (garage) {
                        c.put(p, cx + dx, y0 + dy, cz + dz,
                                dy == 3 ? CosmosVariedPlan.Mat.GRAY_CONCRETE : CosmosVariedPlan.Mat.AIR, false);
                    } else {
                        // Windows are on row 2 of the sides and back only, in a checkerboard, and
                        // never on the garage face.
                        boolean window = dy == 2 && (Math.abs(dx) >= raio - 1 || dz >= raio - 1)
                                && ((dx + dz) & 1) == 0;
                        c.put(p, cx + dx, y0 + dy, cz + dz,
                                window ? CosmosVariedPlan.Mat.GLASS
                                : (dy == 3 ? CosmosVariedPlan.Mat.YELLOW_CONCRETE
                                : CosmosVariedPlan.Mat.WHITE_CONCRETE), false);
                    }
                }
            }
        }
        // antena e lajes no teto, lanterna dentro
        int top = y0 + (int) ry + 1;
        c.put(p, cx + 1, top, cz + 1, CosmosVariedPlan.Mat.IRON_BARS, false);
        for (int[] d : new int[][]{{0, 0}, {1, 0}, {0, 1}, {1, 1}, {2, 1}, {1, 2}}) {
            c.put(p, cx + d[0], top + 1, cz + d[1], CosmosVariedPlan.Mat.SMOOTH_STONE_SLAB, false);
        }
        c.put(p, cx, y0 + 1, cz, CosmosVariedPlan.Mat.LANTERN, false);
        if (principal) {
            c.bau(p, cx + 2, y0 + 1, cz + 2, "dragonminez:chests/planet_ruin", "north");
        }
    }

    // ───────────────────────── templos antigos ─────────────────────────

    /**
     * Zigurate em degraus: câmara oca no andar de baixo com o baú, escadaria de lajes na fachada,
     * luz e tochas no topo, e trepadeiras nos climas úmidos.
     */
    static void templo(CosmosVariedPlan.Chunk c, CosmosPlanetGenome g, CosmosVariedTerrain.Ponto p,
                       CosmosVariedTerrain.Coluna b, double r) {
        if (!lugar(c, p, b, 12, 5)) {
            return;
        }
        int y0 = nivel(c, p, 0, 0, 9);
        clareira(c, p, 15, y0);
        aterro(c, p, 0, 0, 10.5, y0);

        CosmosVariedPlan.Mat tij = c.tijolo();
        CosmosVariedPlan.Mat alt = c.tijoloAlt();
        CosmosVariedPlan.Mat luz = c.luz();
        boolean arid = c.clima == CosmosPlanetClimate.ARID || c.clima == CosmosPlanetClimate.BARREN;
        CosmosVariedPlan.Mat slab = arid ? CosmosVariedPlan.Mat.SANDSTONE_SLAB
                : CosmosVariedPlan.Mat.STONE_BRICK_SLAB;
        // For r below 1 there are 3 or 4 tiers. Each tier is 4 high and 2 narrower per side:
        // half-widths 9, 7, 5, 3.
        int tiers = 3 + (int) (r * 2);
        int half = 9;
        // base maciça
        for (int dz = -half - 1; dz <= half + 1; dz++) {
            for (int dx = -half - 1; dx <= half + 1; dx++) {
                base(c, p, dx, dz, y0, tij, 4 * tiers + 6);
            }
        }
        for (int t = 0; t < tiers; t++) {
            int hw = half - t * 2;
            int ybase = y0 + 1 + t * 4;
            for (int dy = 0; dy < 4; dy++) {
                for (int dz = -hw; dz <= hw; dz++) {
                    for (int dx = -hw; dx <= hw; dx++) {
                        boolean edge = Math.abs(dx) == hw || Math.abs(dz) == hw;
                        double decay = c.uw(32298L, p.x() + dx, ybase + dy, p.z() + dz);
                        // Only the bottom tier is hollow. The interior reaches 7 from the centre,
                        // three rows high, leaving walls two blocks thick and a solid ceiling row.
                        if (!edge && dy < 3 && t == 0 && Math.abs(dx) < hw - 1 && Math.abs(dz) < hw - 1) {
                            c.put(p, dx, ybase + dy, dz, CosmosVariedPlan.Mat.AIR, false); // câmara
                        } else if (edge && decay < 0.08) {
                            continue; // borda desgastada
                        } else {
                            c.put(p, dx, ybase + dy, dz, decay < 0.22 ? alt : tij, false);
                        }
                    }
                }
            }
            // escadaria na fachada, meia-laje
            for (int s = 0; s < 4; s++) {
                // Integer division puts the first two slabs at hw + 2 and the next two at hw + 1,
                // each one row higher.
                c.put(p, 0, ybase + s, hw + 1 - s / 2 + 1, slab, false);
            }
        }
        // This is the row just above the last tier. The corner torches at ±2 stay within even the
        // 3 half-width of a fourth tier.
        int top = y0 + 1 + tiers * 4;
        c.put(p, 0, top, 0, luz, false);
        for (int[] d : new int[][]{{2, 2}, {-2, 2}, {2, -2}, {-2, -2}}) {
            c.put(p, d[0], top, d[1], alt, false);
            c.put(p, d[0], top + 1, d[1], CosmosVariedPlan.Mat.TORCH, false);
        }
        // entrada no pé da escadaria
        for (int dy = 1; dy <= 2; dy++) {
            c.put(p, 0, y0 + dy, half, CosmosVariedPlan.Mat.AIR, false);
            c.put(p, 0, y0 + dy, half - 1, CosmosVariedPlan.Mat.AIR, false);
        }
        c.put(p, 3, y0 + 1, 3, CosmosVariedPlan.Mat.LANTERN, false);
        c.put(p, -3, y0 + 1, -3, CosmosVariedPlan.Mat.LANTERN, false);
        // The chest at z = -6 lies inside the chamber, whose interior reaches 7.
        c.bau(p, 0, y0 + 1, -half + 3, "dragonminez:chests/planet_ruin", "south");
        // trepadeira onde o planeta não é seco
        if (c.clima == CosmosPlanetClimate.TEMPERATE || c.clima == CosmosPlanetClimate.OCEANIC
                || c.clima == CosmosPlanetClimate.ALIEN) {
            for (int n = 0; n < 24; n++) {
                // The vines span x from -9 to 9 on the front face, one block outside the base,
                // from 2 above the floor up to 3 per tier.
                int vx = (int) Math.round((roll(c, p, 60 + n) - 0.5) * 2 * half);
                int vy = y0 + 2 + (int) (roll(c, p, 90 + n) * tiers * 3);
                c.put(p, vx, vy, half + 1, CosmosVariedPlan.Mat.VINE_NORTH, true);
            }
        }
    }

    // ───────────────────────── torres de vigia ─────────────────────────

    /** Torre de vigia: fuste oco de tijolo com porta e seteiras, laje e ameias no topo e uma
     * fogueira no alto. */
    static void torreDeVigia(CosmosVariedPlan.Chunk c, CosmosPlanetGenome g, CosmosVariedTerrain.Ponto p,
                             CosmosVariedTerrain.Coluna b, double r) {
        if (!lugar(c, p, b, 4, 3)) {
            return;
        }
        int y0 = b.altura();
        // For r below 1 the shaft is 9 to 14 high. The foundation clears 4 above that for the
        // slab, merlons and fire.
        int h = 9 + (int) (r * 6);
        CosmosVariedPlan.Mat tij = c.tijolo();
        CosmosVariedPlan.Mat alt = c.tijoloAlt();
        for (int dz = -2; dz <= 2; dz++) {
            for (int dx = -2; dx <= 2; dx++) {
                base(c, p, dx, dz, y0, tij, h + 4);
            }
        }
        for (int y = 1; y <= h; y++) {
            for (int dz = -2; dz <= 2; dz++) {
                for (int dx = -2; dx <= 2; dx++) {
                    boolean wall = Math.abs(dx) == 2 || Math.abs(dz) == 2;
                    if (!wall) {
                        c.put(p, dx, y0 + y, dz, CosmosVariedPlan.Mat.AIR, false);
                        continue;
                    }
                    boolean door = dz == 2 && dx == 0 && y <= 2;
                    // Slits fall at heights 2, 6, 10 and 14, mid-face. At height 2 on the +z face
                    // the slit coincides with the door.
                    boolean slit = (y % 4 == 2) && (dx == 0 || dz == 0);
                    c.put(p, dx, y0 + y, dz, door || slit ? CosmosVariedPlan.Mat.AIR
                            : (c.uw(28899L, p.x() + dx, y, p.z() + dz) < 0.25 ? alt : tij), false);
                }
            }
        }
        // laje e ameias no topo
        for (int dz = -3; dz <= 3; dz++) {
            for (int dx = -3; dx <= 3; dx++) {
                // The 7-by-7 cap overhangs the 5-by-5 shaft by one block on each side.
                c.put(p, dx, y0 + h + 1, dz, CosmosVariedPlan.Mat.STONE_BRICK_SLAB, false);
                if (Math.abs(dx) == 3 || Math.abs(dz) == 3) {
                    c.put(p, dx, y0 + h + 2, dz, (dx + dz & 1) == 0
                            ? CosmosVariedPlan.Mat.STONE_BRICK_WALL : CosmosVariedPlan.Mat.AIR, false);
                }
            }
        }
        c.put(p, 0, y0 + h + 2, 0, CosmosVariedPlan.Mat.CAMPFIRE, false);
        if (r < 0.3) {
            // The loot suffix is 1 to 3, never negative, because of floorMod.
            c.bau(p, 1, y0 + 1, -1, "dragonminez:chests/rr_tower_loot"
                    + (1 + (int) Math.floorMod(p.x() * 7L + p.z(), 3L)), "south");
        }
    }

    // ───────────────────────── colunatas ─────────────────────────

    /** Colunata em ruínas: duas fileiras de colunas, algumas tombadas, sobre um piso de tijolos
     * gastos. */
    static void colunata(CosmosVariedPlan.Chunk c, CosmosPlanetGenome g, CosmosVariedTerrain.Ponto p,
                         CosmosVariedTerrain.Coluna b, double r) {
        if (!lugar(c, p, b, 10, 3)) {
            return;
        }
        int y0 = b.altura();
        CosmosVariedPlan.Mat col = c.clima == CosmosPlanetClimate.ARID
                || c.clima == CosmosPlanetClimate.BARREN ? CosmosVariedPlan.Mat.SANDSTONE
                : c.clima == CosmosPlanetClimate.CRYSTALLINE ? CosmosVariedPlan.Mat.QUARTZ_PILLAR
                : CosmosVariedPlan.Mat.STONE_BRICKS;
        // duas fileiras paralelas, ao longo de X ou de Z
        boolean alongX = r < 0.5;
        // Ten columns: five along the row, two blocks apart, in two rows six apart.
        for (int n = -4; n <= 4; n += 2) {
            for (int side = -1; side <= 1; side += 2) {
                int dx = alongX ? n : side * 3;
                int dz = alongX ? side * 3 : n;
                // A clear height of 0 only fills the gap beneath the column, with no clearing
                // above.
                base(c, p, dx, dz, y0, col, 0);
                // n * 3 + side is distinct for every column, so each column gets its own roll.
                double fall = roll(c, p, 200 + n * 3 + side);
                // A fallen stump is 1 or 2 blocks high: a roll of 0.2 gives 1 + 1 = 2. Only full
                // 5-block columns get a capital.
                int h = fall < 0.3 ? 1 + (int) (fall * 6) : 5; // 30 por cento tombadas
                for (int y = 1; y <= h; y++) {
                    c.put(p, dx, y0 + y, dz, col, false);
                }
                if (h == 5) {
                    c.put(p, dx, y0 + 6, dz, CosmosVariedPlan.Mat.CHISELED_STONE_BRICKS, false);
                }
            }
        }
        // piso de tijolos, inteiros e rachados, onde o chão está no nível
        for (int n = -4; n <= 4; n++) {
            for (int w = -3; w <= 3; w++) {
                int dx = alongX ? n : w;
                int dz = alongX ? w : n;
                CosmosVariedTerrain.Coluna g0 = c.amostra(p.x() + dx, p.z() + dz);
                // Tiles replace the surface block itself, and only where the ground is within one
                // block of the site height.
                if (Math.abs(g0.altura() - y0) <= 1
                        && c.uw(30689L, p.x() + dx, 0, p.z() + dz) < 0.6) {
                    c.put(p, dx, g0.altura(), dz, c.uw(30690L, p.x() + dx, 0, p.z() + dz) < 0.5
                            ? CosmosVariedPlan.Mat.STONE_BRICKS : CosmosVariedPlan.Mat.CRACKED_STONE_BRICKS, false);
                }
            }
        }
    }
}

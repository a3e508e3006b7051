package com.dragonminez.champions.cosmos;

import java.util.List;

/**
 * COSMOS TERRAIN V9 - o relevo do planeta inteiro.
 *
 * Gera a coluna (altura, bioma, líquido) a partir do genoma planetário: campos contínuos
 * de continentalidade, elevação, temperatura e umidade em coordenadas deformadas, regiões
 * voronoi que escolhem o bioma da paleta, formas de relevo por bioma, rios, crateras,
 * oásis e cones vulcânicos. Planetas gasosos usam {@link CosmosVariedTerrain}.
 */
public final class CosmosTerrainV9 {

    public static final int DEPTH = 176;
    public static final int MIN_HEIGHT = 6;
    public static final int MAX_HEIGHT = 150;

    private static final int REF_SEA = 38;

    private CosmosTerrainV9() {
    }

    /** Campos contínuos da coluna. */
    static final class Campos {
        /** Coordenadas da coluna já reduzidas ao período do planeta. */
        double px;
        double pz;
        /** Continentalidade contínua: negativo = oceano, positivo = interior. */
        double c;
        /** Elevação da placa. */
        double e;
        /** Relevo local fino. */
        double detail;
        /** Ondulação de média escala. */
        double rolling;
        /** Peso de montanha da coluna. */
        double mountain;
        /** Temperatura efetiva (genoma + ruído). */
        double t;
        /** Umidade efetiva (genoma + ruído). */
        double h;
        /** Coordenadas deformadas por domínio. */
        double wx;
        double wz;
        /** Ridged multifractal em coords deformadas: perto de 1 = espinha, 0 = encosta. */
        double ridge;
        /** Picos/vales (fbm dobrado). Positivo = cume, negativo = depressão. */
        double pv;
        /** Altura-base antes de rio/evento/oásis. */
        double base;
    }

    /**
     * Gas planets are handed to CosmosVariedTerrain whole, so none of the genome fields, clearing
     * or events below apply to them.
     */
    public static CosmosVariedTerrain.Coluna sample(long seed, CosmosPlanetClimate clima, int x, int z, int radius) {
        if (clima == CosmosPlanetClimate.GAS) {
            return CosmosVariedTerrain.sample(seed, clima, x, z, radius);
        }
        CosmosPlanetGenome g = CosmosPlanetGenome.of(seed, clima, radius);
        int period = g.period();
        double px = CosmosPlanetTerrain.wrap(x, period);
        double pz = CosmosPlanetTerrain.wrap(z, period);
        Campos f = campos(g, px, pz);
        // Dry planets (sea < 0) still shape relief around REF_SEA as a reference level. Because
        // wet stays false for them, they never receive liquid from this method.
        int s = g.sea() >= 0 ? g.sea() : REF_SEA;

        double h = f.base;
        CosmosVariedTerrain.Bioma bioma;
        boolean wet = g.sea() >= 0;
        // Order matters. Submerged columns are classified first, then the shallow coast band, then
        // high mountains. Only what is left goes through the region/biome blend.
        if (wet && h < s - 1) {
            bioma = agua(g, f, h, s);
        } else if (wet && h < s + 1.6 && f.c < 0.06) {
            bioma = costa(g, f, h, s);
        } else if (f.mountain > 0.45 && h > s + 26) {
            bioma = montanha(g, f, h, s);
            if (bioma == CosmosVariedTerrain.Bioma.PICOS_FRAGMENTADOS
                    || bioma == CosmosVariedTerrain.Bioma.ESPINHOS_DE_GELO) {
                // Only the spiky mountain biomes get extra peaks, scaled by the column's mountain
                // weight. Other mountain biomes keep the base height.
                h += picos(g.seed(), f, period) * f.mountain;
            }
            if (bioma == CosmosVariedTerrain.Bioma.CRISTAIS) {
                h += cristais(g.seed(), f, period) * f.mountain;
            }
        } else {
            // Região: voronoi deformado -> variante pelo temperamento; mistura na borda.
            Regiao a = regiao(g, f, 0);
            Escolha ea = escolha(g, f, a);
            double ha = altura(g, f, ea, h, s, period);
            Regiao b = regiao(g, f, 1);
            // When borda is 1 the second region is ignored entirely. Skipping it avoids a second
            // pair of forma evaluations.
            Escolha eb = a.borda < 1.0 ? escolha(g, f, b) : ea;
            double hb = a.borda < 1.0 ? altura(g, f, eb, h, s, period) : ha;
            // The mix weight k is 0 away from the border and reaches 0.5 on it, where both heights
            // average. For example, borda 0.4 gives k = 0.3.
            double k = a.borda < 1.0 ? 0.5 * (1.0 - a.borda) : 0.0;
            h = ha + (hb - ha) * k;
            bioma = ea.primeira;
            // The biome itself only switches within borda < 0.1 (k > 0.45). There it is dithered
            // per block, with probability k, from a hash of the integer column, so the choice is
            // stable between calls.
            if (k > 0.45 && CosmosVariedTerrain.unitOf(CosmosVariedTerrain.hash(
                    seed ^ 0xb0daL, (long) Math.floor(f.px), (long) Math.floor(f.pz))) < k) {
                bioma = eb.primeira;
            }
        }

        // Crateras de impacto (lunar e estéril).
        if (g.clima() == CosmosPlanetClimate.LUNAR) {
            h += cratera(seed ^ 0x10a1L, f, period, 28, 0.70, 3.0, 7.0)
                + cratera(seed ^ 0x10a2L, f, period, 90, 0.75, 12.0, 18.0);
        } else if (g.clima() == CosmosPlanetClimate.BARREN) {
            h += cratera(seed ^ 0xba78L, f, period, 70, 0.50, 5.0, 12.0);
        }

        // Rios: canais onde |ruído| é baixo; o vale rebaixa até o piso e o canal afunda.
        double r = Math.abs(fbm(seed ^ 0x51ce9L, f.wx + 31.0, f.wz - 17.0, period, 3, 3));
        double w = 0.016 * g.rios();
        boolean river = false;
        // Columns that are already lakes or sea are not turned into rivers, and neither are
        // columns below s - 1.
        if (w > 0 && r < w * 3.2 && h > s - 1 && !aquatico(bioma)) {
            // The arguments are reversed on purpose, so the value rises as r falls toward 0. With
            // rios = 1 (w = 0.016), the valley starts at r < 0.0512 and is full at r <= 0.0176.
            // The channel then deepens from 0.0176 down to 0.0064.
            double valley = smooth(w * 3.2, w * 1.1, r);
            double channel = smooth(w * 1.1, w * 0.4, r);
            double floor = s + 1.6;
            if (h > floor) {
                // Mountains resist the valley cut: at mountain 1 only 55% of the excess over the
                // floor is removed.
                h -= (h - floor) * valley * (1.0 - 0.45 * f.mountain);
            }
            if (channel > 0.08) {
                if (wet) {
                    // Capping at least one block under sea level guarantees the final liquid check
                    // fills the channel with water.
                    h = Math.min(h, s - 1 - 2.2 * channel);
                    river = true;
                } else {
                    // On dry planets the channel becomes a dry cut below the floor. Only its deep
                    // core (channel > 0.5) is tagged CANION.
                    h = Math.min(h, floor - 1.0 - 4.0 * channel);
                    if (channel > 0.5) {
                        bioma = CosmosVariedTerrain.Bioma.CANION;
                    }
                }
            }
        }

        if (river) {
            bioma = (f.t < -0.45 || g.clima() == CosmosPlanetClimate.FROZEN)
                    ? CosmosVariedTerrain.Bioma.RIO_CONGELADO : CosmosVariedTerrain.Bioma.RIO;
        }

        // Oásis dentro de dunas/ermo (árido): depressões com água no deserto.
        if (g.clima() == CosmosPlanetClimate.ARID
                && (bioma == CosmosVariedTerrain.Bioma.DUNAS || bioma == CosmosVariedTerrain.Bioma.ERMO)) {
            CosmosVariedTerrain.Ponto o = CosmosVariedTerrain.nearest(seed, 0xa515L, 72, 0.45, f.px, f.pz, period);
            // Oasis sites within 48 of the origin are skipped. The hypot is taken on the site
            // position, not on the column.
            if (o != null && Math.hypot(o.x(), o.z()) > 48) {
                double rr = 9.0 + o.roll() * 6.0;
                if (o.dist() < rr) {
                    // Inside the pool the floor rises from 33 at the centre toward 37 at the rim,
                    // under a fixed liquid level of 37. Rounded floors that reach 37 come out dry
                    // in fim.
                    double level = 33.0 + 4.0 * Math.pow(o.dist() / rr, 2.0);
                    return fim(g, f, (int) Math.round(level), CosmosVariedTerrain.Bioma.OASIS, 37);
                }
                if (o.dist() < rr + 6.0) {
                    // The ring from rr to rr + 6 is raised to at least 39 at the inner edge,
                    // falling to 38 at the outer edge. This forms a bank around the water.
                    h = Math.max(h, 38.0 + (1.0 - (o.dist() - rr) / 6.0));
                    bioma = CosmosVariedTerrain.Bioma.OASIS;
                }
            }
        }

        // Cones vulcânicos com cratera no topo, longe da origem.
        if (g.clima() == CosmosPlanetClimate.VOLCANIC) {
            CosmosVariedTerrain.Ponto v = CosmosVariedTerrain.nearest(seed, 0xc0e5L, period / 3,
                    0.9, f.px, f.pz, period);
            // Volcano sites within 80 of the origin are ignored. There is roughly one candidate
            // per third of the period.
            if (v != null && Math.hypot(v.x(), v.z()) > 80) {
                double R = 30.0 + v.roll() * 22.0;
                double H = 45.0 + v.roll2() * 30.0;
                double crater = R * 0.2;
                if (v.dist() < R) {
                    double cone = s + 4 + H * Math.pow(1.0 - v.dist() / R, 1.5) + f.detail * 2.0;
                    // Rim height is the cone formula taken at the crater radius (0.2R), i.e. s + 4
                    // + H * 0.8^1.5 ≈ s + 4 + 0.716H. With H = 60 that is about s + 47.
                    double rim = s + 4 + H * Math.pow(1.0 - crater / R, 1.5);
                    if (v.dist() < crater) {
                        // The bowl sits 6 below the rim at its edge and 10 below at the centre.
                        // Its liquid is set 2 below the rim, so the bowl stays filled even on dry
                        // planets.
                        double bowl = rim - 6.0 - (1.0 - v.dist() / crater) * 4.0;
                        return fim(g, f, (int) Math.round(bowl), CosmosVariedTerrain.Bioma.CONE, (int) Math.round(rim) - 2);
                    }
                    // The cone only raises terrain; higher existing ground keeps its own biome.
                    if (cone > h) {
                        h = cone;
                        bioma = CosmosVariedTerrain.Bioma.CONE;
                    }
                }
            }
        }

        int altura = (int) Math.round(h);
        // Liquid appears only on wet planets, and only where the rounded height is below sea
        // level.
        int liquid = wet && altura < s ? s : -1;
        return fim(g, f, altura, bioma, liquid);
    }

    /**
     * Clareira de origem: perto da origem a altura é puxada para 46 e transita suavemente
     * para o terreno real do planeta; o raio da transição varia com o detalhe local.
     */
    private static CosmosVariedTerrain.Coluna fim(CosmosPlanetGenome g, Campos f, int h,
                                                  CosmosVariedTerrain.Bioma b, int liquid) {
        double r = Math.hypot(f.px, f.pz);
        if (r > 6) {
            // Outside radius 6 the distance is stretched by 0.55 to 1.60 according to detail. This
            // makes the clearing edge irregular instead of circular.
            r = 6 + (r - 6) * Math.max(0.55, Math.min(1.60, 1.0 + f.detail * 1.10));
        }
        // Blending runs from r = 7 (fully 46) to r = 25 (untouched) with a smoothstep. At r = 16,
        // d = 0.5, so a height of 80 becomes 63.
        double d = Math.min(1, Math.max(0, (r - 7.0) / 18.0));
        d = d * d * (3 - 2 * d);
        h = (int) Math.round(46.0 + (h - 46) * d);
        // The clamp is applied after blending, so every return path, including oasis and volcano,
        // stays within MIN_HEIGHT..MAX_HEIGHT.
        h = Math.max(MIN_HEIGHT, Math.min(MAX_HEIGHT, h));
        if (d < 1.0 && liquid >= 46) {
            liquid = -1;           // sem água alta dentro da clareira
        }
        if (liquid <= h) {
            liquid = -1;           // líquido abaixo do chão => coluna seca
        }
        // An aquatic biome with no liquid left is replaced. Near the origin or on dry planets it
        // becomes the first palette biome, elsewhere PRAIA.
        if (liquid < 0 && aquatico(b)) {
            b = (d < 0.3 || g.sea() < 0)
                    ? g.paleta().get(0)
                    : CosmosVariedTerrain.Bioma.PRAIA;
        }
        return new CosmosVariedTerrain.Coluna(h, b, liquid);
    }

    // ------------------------------------------------------------------ campos

    static Campos campos(CosmosPlanetGenome g, double px, double pz) {
        long seed = g.seed();
        int p = g.period();
        Campos f = new Campos();
        f.px = px;
        f.pz = pz;

        // Deformação por domínio: contornos e vales orgânicos.
        double dx = fbm(seed ^ 0xa11ce1L, px, pz, p, 3, 2) * 28.0;
        double dz = fbm(seed ^ 0xa11ce2L, px, pz, p, 3, 2) * 28.0;
        f.wx = px + dx;
        f.wz = pz + dz;

        // Continentalidade contínua, deslocada pelo genoma.
        f.c = fbm(seed ^ 0xc0471L, f.wx, f.wz, p, 2, 5) * 1.45 + g.continente();
        // Elevação estrutural da placa.
        f.e = fbm(seed ^ 0xe2051L, f.wx, f.wz, p, 3, 3) * 1.5;
        // Veio PV (picos e vales).
        double w = fbm(seed ^ 0x3e1bdL, f.wx, f.wz, p, 4, 3) * 1.6;
        // Folded fbm: |w| = 2/3 gives 1 (spine), w = 0 gives -1 (vein valley), and |w| = 1 gives
        // 0.
        f.pv = 1.0 - Math.abs(3.0 * Math.abs(w) - 2.0); // 1 na espinha, -1 no vale do veio
        // Temperatura/umidade globais (regiões deslocam por cima).
        f.t = fbm(seed ^ 0x7e3b1L, f.wx, f.wz, p, 3, 3) * 1.4 + g.calor();
        f.h = fbm(seed ^ 0x40b1dL, f.wx, f.wz, p, 4, 3) * 1.4 + g.umidade();

        f.detail = fbm(seed ^ 0xde7a1L, px, pz, p, 16, 2);
        f.rolling = fbm(seed ^ 0x9011aL, f.wx, f.wz, p, 8, 3);
        f.ridge = ridged(seed ^ 0x81d6eL, f.wx, f.wz, p, 5, 4);

        // Base: níveis por faixa de continentalidade + detalhe + ondulação + montanha.
        int s = g.sea() >= 0 ? g.sea() : REF_SEA;
        double c = f.c;
        double baseLevel;
        // The four bands join without steps. At c = -0.45 both sides give s - 8, at -0.15 both
        // give s - 1, and at 0 both give s + 2.5. Below c = -1 the trench floor stays at s - 17;
        // the interior is capped at s + 26.5 for c >= 1.2.
        if (c < -0.45) {            // fossas oceânicas
            baseLevel = (s - 17) + Math.max(0.0, (c + 1.0) / 0.55) * 9.0;
        } else if (c < -0.15) {     // plataforma continental rasa
            baseLevel = (s - 8) + (c + 0.45) / 0.30 * 7.0;
        } else if (c < 0.0) {       // costa: faixa estreita até a terra firme
            baseLevel = (s - 1) + (c + 0.15) / 0.15 * 3.5;
        } else {                    // interior
            baseLevel = s + 2.5 + Math.min(1.2, c) * 20.0;
        }
        baseLevel += f.detail * 2.0 + f.rolling * 2.5 * g.relevo();
        // Reversed bounds, so the weight is 1 when e <= -0.55. With the final factor the weight
        // can reach 1.25, not 1.
        f.mountain = smooth(0.2, -0.55, f.e)              // quanto mais baixa a placa, mais montanha
                * smooth(-0.02, 0.3, c)                   // montanha não cresce no fundo do mar
                * Math.min(1.25, 0.55 + g.montanhas());
        // Cadeias: cristas ridged + veio PV.
        baseLevel += f.mountain * (Math.pow(f.ridge, 1.6) * 62.0 + Math.max(0, f.pv) * 26.0) * g.relevo();
        // Vales entre cadeias.
        baseLevel -= smooth(-0.2, -0.9, f.pv) * 5.0 * (1.0 - f.mountain) * smooth(0.05, 0.3, c);
        f.base = baseLevel;
        return f;
    }

    // ------------------------------------------------------------------ regiões

    /** Região de bioma: deslocamentos de clima e índices de paleta preferidos/evitados. */
    record Regiao(long id, double dt, double dh, int favorita, int segunda, int evitada, double borda) {
    }

    /**
     * Voronoi sobre grade tileável, em coordenadas deformadas por domínio. which = 0 dá a
     * região mais próxima, 1 a segunda. borda < 1 => perto da fronteira entre as duas.
     */
    static Regiao regiao(CosmosPlanetGenome g, Campos f, int which) {
        int p = g.period();
        // Cells are at least 64 wide. cells is the whole number of cells per period, and it is
        // used below to wrap cell indices so regions tile.
        int grid = Math.max(64, p / g.regioes());
        int cells = Math.max(1, p / grid);
        // Deformação extra das bordas das regiões.
        double rx = f.wx + fbm(g.seed() ^ 0x4e612L, f.px, f.pz, p, 4, 2) * 60.0;
        double rz = f.wz + fbm(g.seed() ^ 0x4e613L, f.px, f.pz, p, 4, 2) * 60.0;

        int gx = (int) Math.floor((rx + p * 0.5) / grid);
        int gz = (int) Math.floor((rz + p * 0.5) / grid);
        double d1 = Double.MAX_VALUE;
        double d2 = Double.MAX_VALUE;
        long id1 = 0;
        long id2 = 0;
        for (int cz = -1; cz <= 1; cz++) {
            for (int cx = -1; cx <= 1; cx++) {
                CosmosVariedTerrain.Ponto pt = CosmosVariedTerrain.point(g.seed(), 0x4e610L, grid,
                        1.1, gx + cx, gz + cz, cells, p);
                if (pt == null) {
                    continue;
                }
                // Offsets are wrapped so the nearest site is found across the period seam.
                double ddx = CosmosPlanetTerrain.wrap(rx - pt.x(), p);
                double ddz = CosmosPlanetTerrain.wrap(rz - pt.z(), p);
                double d = Math.hypot(ddx, ddz);
                long id = CosmosVariedTerrain.hash(g.seed() ^ 0x4e611L,
                        Math.floorMod(gx + cx, cells), Math.floorMod(gz + cz, cells));
                if (d < d1) {
                    d2 = d1;
                    id2 = id1;
                    d1 = d;
                    id1 = id;
                } else if (d < d2 && id != id1) {
                    d2 = d;
                    id2 = id;
                }
            }
        }
        long id = which == 0 ? id1 : id2;
        int n = g.paleta().size();
        double r1 = CosmosVariedTerrain.unitOf(id);
        double r2 = CosmosVariedTerrain.unitOf(id * 31L + 7);
        double r3 = CosmosVariedTerrain.unitOf(id * 131L + 3);
        // Índices favorito, segundo e evitado da paleta (evitado só com mais de 3 biomas).
        double r4 = CosmosVariedTerrain.unitOf(id * 977L + 11);
        double r5 = CosmosVariedTerrain.unitOf(id * 4099L + 5);
        // borda = 1 longe da fronteira, caindo a 0 sobre ela.
        double borda = Math.min(1.0, (d2 - d1) / 36.0);
        // For r values in 0..1 the climate shifts fall within ±0.35.
        return new Regiao(id, (r1 - 0.5) * 0.7, (r2 - 0.5) * 0.7, (int) (r3 * n), (int) (r4 * n),
                n > 3 ? (int) (r5 * n) : -1, borda);
    }

    /** Bioma escolhido, o segundo mais próximo e o peso de mistura de altura entre eles. */
    record Escolha(CosmosVariedTerrain.Bioma primeira, CosmosVariedTerrain.Bioma segunda, double mistura) {
    }

    static Escolha escolha(CosmosPlanetGenome g, Campos f, Regiao reg) {
        double t = f.t + reg.dt();
        double eu = f.h + reg.dh();
        List<CosmosVariedTerrain.Bioma> paleta = g.paleta();
        CosmosVariedTerrain.Bioma best = null;
        CosmosVariedTerrain.Bioma second = null;
        double d1 = Double.MAX_VALUE;
        double d2 = Double.MAX_VALUE;
        for (int i = 0; i < paleta.size(); i++) {
            CosmosVariedTerrain.Bioma b = paleta.get(i);
            CosmosBiomesV9.Def d = CosmosBiomesV9.def(b);
            // Rare biomes take part only when the region favours them as first or second choice.
            if (d == null || (g.raros()[i] && i != reg.favorita() && i != reg.segunda())) {
                continue;
            }
            // Biomas de peso baixo somem em manchas locais estáveis.
            if (d.peso() < 0.55 && fbm(g.seed() ^ (0x7a7c4L + b.ordinal()), f.wx, f.wz, g.period(), 9, 2) < 0.1) {
                continue;
            }
            // Weight divides the climate distance by its square root. A favourite (2.6) looks
            // about 0.62 times as far; an avoided one (0.35) about 1.69 times as far.
            double peso = g.pesos()[i] * (i == reg.favorita() ? 2.6 : i == reg.segunda() ? 1.7
                    : i == reg.evitada() ? 0.35 : 1.0);
            double dist = Math.hypot(t - d.t(), eu - d.h()) / Math.sqrt(peso);
            if (dist < d1) {
                d2 = d1;
                second = best;
                d1 = dist;
                best = b;
            } else if (dist < d2) {
                d2 = dist;
                second = b;
            }
        }
        // If every biome was skipped, the first palette biome is used with no second, so the mix
        // weight is 0.
        if (best == null) {
            best = paleta.get(0);
        }
        // Mistura maior quanto mais próximas as distâncias climáticas dos dois melhores biomas.
        double mistura = second == null ? 0.0 : 0.5 * (1.0 - smooth(0.0, 0.22, d2 - d1));
        return new Escolha(best, second, mistura);
    }

    /** Altura da forma do bioma escolhido, misturada com a do segundo pela mistura da escolha. */
    private static double altura(CosmosPlanetGenome g, Campos f, Escolha e, double base, double s, int period) {
        double a = forma(g, f, e.primeira(), base, s, period);
        if (e.mistura() <= 0.0 || e.segunda() == null) {
            return a;
        }
        double b = forma(g, f, e.segunda(), base, s, period);
        return a + (b - a) * e.mistura();
    }

    /** Forma de relevo: altura final a partir da base e do tipo de relevo do bioma. */
    static double forma(CosmosPlanetGenome g, Campos f, CosmosVariedTerrain.Bioma b, double base, double s, int period) {
        CosmosBiomesV9.Def d = CosmosBiomesV9.def(b);
        CosmosBiomesV9.Relevo r = d == null ? CosmosBiomesV9.Relevo.COLINAS : d.relevo();
        long seed = g.seed();
        double over = base - s - 2.5;
        return switch (r) {
            // Flattens to 22% of the excess over s + 2.5 and never drops below s + 1.
            case PLANO -> s + 2.5 + Math.max(-1.5, over * 0.22) + f.detail * 0.6;
            case SUAVE -> s + 2.5 + over * 0.55 + f.rolling * 2.5;
            case COLINAS -> base + f.rolling * 5.0 + f.detail;
            case ACIDENTADO -> base + f.rolling * 6.0
                    + Math.abs(fbm(seed ^ 0xac1dL, f.wx, f.wz, period, 12, 2)) * 7.0;
            case PICOS -> base + picos(seed, f, period);
            case PLANALTO -> {
                double h = base + 9.0 + smooth(-0.1, 0.4, f.rolling) * 9.0;
                yield terraco(h, 8.0, 0.18) + f.detail * 0.5;
            }
            // Terraços cortados por canyons estreitos onde |ruído| é baixo.
            case MESA -> {
                double h = base + 12.0 + f.rolling * 4.0;
                double k = Math.abs(fbm(seed ^ 0xca0101L, f.wx, f.wz, period, 6, 3));
                // Where |noise| <= 0.02 the canyon cuts fully down to s + 1; from 0.09 upward
                // there is no cut.
                yield terraco(h, 6.0, 0.10) - smooth(0.09, 0.02, k) * (h - s - 1);
            }
            case DUNAS -> {
                // Whole cycle counts (11 and 4) per period keep the dunes continuous across the
                // seam. Each crest adds 0 to 7.
                double fase = 2 * Math.PI * (11.0 * f.px / period + 4.0 * f.pz / period)
                        + fbm(seed ^ 0xd0aL, f.px, f.pz, period, 6, 2) * 4.0;
                yield s + 3.0 + over * 0.4 + Math.pow(0.5 + 0.5 * Math.sin(fase), 2.0) * 7.0;
            }
            // Swamps stay between s - 1.5 and s + 1.4, and drop another 1.6 in low-detail patches.
            case PANTANOSO -> s + Math.max(-1.5, Math.min(1.4, over * 0.12))
                    - (f.detail < -0.18 ? 1.6 : 0);
            case CRATERAS -> base * 0.5 + (s + 3.0) * 0.5
                    + cratera(seed ^ 0xba77L, f, period, 56, 0.5, 7.0, 14.0);
            case CRISTALINO -> base + f.rolling * 4.0 + cristais(seed, f, period);
        };
    }

    /** Bioma de coluna submersa, por clima. */
    private static CosmosVariedTerrain.Bioma agua(CosmosPlanetGenome g, Campos f, double h, int s) {
        return switch (g.clima()) {
            case OCEANIC -> (h < s - 10) ? CosmosVariedTerrain.Bioma.MAR_PROFUNDO
                : (f.t > -0.10 ? CosmosVariedTerrain.Bioma.RECIFE : CosmosVariedTerrain.Bioma.LAGO);
            case FROZEN -> CosmosVariedTerrain.Bioma.LAGO_CONGELADO;
            case VOLCANIC -> CosmosVariedTerrain.Bioma.LAGO_DE_LAVA;
            case CRYSTALLINE -> CosmosVariedTerrain.Bioma.LAGO_ESPELHADO;
            case ALIEN -> CosmosVariedTerrain.Bioma.PANTANO;
            default -> (f.c < -0.40 && h < s - 9) ? CosmosVariedTerrain.Bioma.MAR_PROFUNDO
                    : (f.t < -0.50 ? CosmosVariedTerrain.Bioma.LAGO_CONGELADO
                    : (f.t > 0.45 && f.c < -0.20 ? CosmosVariedTerrain.Bioma.RECIFE
                    : CosmosVariedTerrain.Bioma.LAGO));
        };
    }

    private static CosmosVariedTerrain.Bioma costa(CosmosPlanetGenome g, Campos f, double h, int s) {
        boolean rocha = f.e < -0.5 || f.ridge > 0.78;
        return switch (g.clima()) {
            case FROZEN -> rocha ? CosmosVariedTerrain.Bioma.COSTA_ROCHOSA : CosmosVariedTerrain.Bioma.TUNDRA;
            case VOLCANIC -> CosmosVariedTerrain.Bioma.OBSIDIANA;
            case CRYSTALLINE -> CosmosVariedTerrain.Bioma.TUFO;
            case ALIEN -> CosmosVariedTerrain.Bioma.PANTANO;
            default -> rocha ? CosmosVariedTerrain.Bioma.COSTA_ROCHOSA
                    : (f.t > 0.35 && f.h > 0.45 && g.peso(CosmosVariedTerrain.Bioma.MANGUEZAL) > 0
                    ? CosmosVariedTerrain.Bioma.MANGUEZAL
                    : (f.t < -0.55 ? CosmosVariedTerrain.Bioma.COSTA_ROCHOSA : CosmosVariedTerrain.Bioma.PRAIA));
        };
    }

    private static CosmosVariedTerrain.Bioma montanha(CosmosPlanetGenome g, Campos f, double h, int s) {
        boolean alto = h > s + 52 || (f.t < -0.3 && h > s + 40);
        boolean fragmentado = g.peso(CosmosVariedTerrain.Bioma.PICOS_FRAGMENTADOS) > 0 || (f.ridge > 0.82 && f.pv > 0.55);
        return switch (g.clima()) {
            case OCEANIC -> CosmosVariedTerrain.Bioma.FALESIA;
            case FROZEN -> g.peso(CosmosVariedTerrain.Bioma.ESPINHOS_DE_GELO) > 0 && f.pv > 0.3
                    ? CosmosVariedTerrain.Bioma.ESPINHOS_DE_GELO : CosmosVariedTerrain.Bioma.PICOS_GELADOS;
            case VOLCANIC -> CosmosVariedTerrain.Bioma.BASALTO;
            case CRYSTALLINE -> CosmosVariedTerrain.Bioma.CRISTAIS;
            case ALIEN -> alto ? CosmosVariedTerrain.Bioma.TUFO : g.paleta().get(0);
            case ARID -> alto ? CosmosVariedTerrain.Bioma.PLANALTO : CosmosVariedTerrain.Bioma.PEDREGAL;
            case BARREN -> CosmosVariedTerrain.Bioma.PLANALTO_VERMELHO;
            case LUNAR -> CosmosVariedTerrain.Bioma.REGOLITO;
            default -> alto
                    ? (fragmentado && f.pv > 0.2 ? CosmosVariedTerrain.Bioma.PICOS_FRAGMENTADOS
                    : CosmosVariedTerrain.Bioma.PICOS_NEVADOS)
                    : CosmosVariedTerrain.Bioma.ENCOSTA;
        };
    }

    static boolean aquatico(CosmosVariedTerrain.Bioma b) {
        return switch (b) {
            case LAGO, LAGO_CONGELADO, LAGO_DE_LAVA, LAGO_ESPELHADO,
                 MAR_PROFUNDO, RECIFE, RIO, RIO_CONGELADO -> true;
            default -> false;
        };
    }

    // ------------------------------------------------------------------ formas

    private static double picos(long seed, Campos f, int period) {
        double n = ridged(seed ^ 0x5b17eL, f.wx, f.wz, period, 22, 2);
        // Only ridge values above 0.55 count, giving up to 30 at n = 1.
        return Math.pow(Math.max(0, n - 0.55) / 0.45, 2.2) * 30.0;
    }

    private static double cristais(long seed, Campos f, int period) {
        double n = ridged(seed ^ 0xc2157L, f.wx, f.wz, period, 30, 1);
        // Threshold 0.80 with cubic growth gives sparse crystal spikes of up to 16.
        return Math.pow(Math.max(0, n - 0.80) / 0.20, 3.0) * 16.0;
    }

    /** Cratera: piso rebaixado em cova e borda elevada em volta. */
    private static double cratera(long seed, Campos f, int period, int grid, double chance, double minR, double spanR) {
        CosmosVariedTerrain.Ponto p = CosmosVariedTerrain.nearest(seed, 0L, grid, chance, f.px, f.pz, period);
        if (p == null) {
            return 0;
        }
        double r = minR + p.roll() * spanR;
        double depth = r * 0.45;
        if (p.dist() < r) {
            // Example r = 10: depth 4.5, so the centre is -4.5. The rim peaks at +1.8 at distance
            // 11.7 and ends at 13.5.
            return -depth * (1.0 - Math.pow(p.dist() / r, 2.0));
        }
        if (p.dist() < r * 1.35) {
            double rim = (1.0 - Math.abs(p.dist() - r * 1.17) / (r * 0.18));
            return depth * 0.4 * rim;
        }
        return 0;
    }

    /** Terraço suave: cada patamar sobe em rampa curta, não em parede. */
    static double terraco(double h, double step, double sharp) {
        // Example step 8, sharp 0.18: 18 gives 16 (flat), 20 gives 20 (mid-ramp). Each step's ramp
        // occupies its middle 36%.
        double t = h / step;
        double base = Math.floor(t);
        double frac = t - base;                      // 0..1 dentro do patamar
        double s = base + smooth(0.5 - sharp, 0.5 + sharp, frac);
        return s * step;
    }

    // ------------------------------------------------------------------ ruído tileável

    /** Perlin clássico tileável: a grade de gradientes se repete a cada período. */
    static double perlin(long seed, double x, double z, int period, int cells) {
        // The half-period offset and floorMod on lattice indices make the gradient grid repeat
        // exactly once per period.
        double gx = (x / period + 0.5) * cells;
        double gz = (z / period + 0.5) * cells;
        int ix = (int) Math.floor(gx);
        int iz = (int) Math.floor(gz);
        double fx = gx - ix;
        double fz = gz - iz;

        double n00 = grad(seed, ix, iz, cells, fx, fz);
        double n10 = grad(seed, ix + 1, iz, cells, fx - 1, fz);
        double n01 = grad(seed, ix, iz + 1, cells, fx, fz - 1);
        double n11 = grad(seed, ix + 1, iz + 1, cells, fx - 1, fz - 1);

        double u = fade(fx);
        double v = fade(fz);
        double a = n00 + (n10 - n00) * u;
        double b = n01 + (n11 - n01) * u;
        return (a + (b - a) * v) * 1.42; // normalização grosseira p/ amplitude ~[-1,1]
    }

    private static double grad(long seed, int ix, int iz, int cells, double dx, double dz) {
        long h = CosmosVariedTerrain.hash(seed, Math.floorMod(ix, cells), Math.floorMod(iz, cells));
        // The top 53 bits of the hash give a fraction in [0, 1), which becomes an angle in [0,
        // 2π).
        double angle = (h >>> 11) * 0x1.0p-53 * Math.PI * 2.0;
        return Math.cos(angle) * dx + Math.sin(angle) * dz;
    }

    /** fbm normalizado pela soma das amplitudes. */
    static double fbm(long seed, double x, double z, int period, int cells, int octaves) {
        double sum = 0;
        double amp = 1.0;
        double norm = 0;
        for (int o = 0; o < octaves; o++) {
            // Doubling cells per octave keeps each octave tileable. The per-octave seed offset
            // keeps octaves uncorrelated.
            sum += perlin(seed + o * 7146057691288625177L, x, z, period, cells << o) * amp;
            norm += amp;
            amp *= 0.5;
        }
        return sum / norm;
    }

    /** Ridged multifractal: perto de 1 nas cristas, 0 nos vales. */
    static double ridged(long seed, double x, double z, int period, int cells, int octaves) {
        double sum = 0;
        double amp = 1.0;
        double norm = 0;
        double weight = 1.0;
        for (int o = 0; o < octaves; o++) {
            double n = 1.0 - Math.abs(perlin(seed + o * 7146057691288625177L, x, z, period, cells << o));
            // Each octave is damped by the previous one's strength, so detail stays on ridges.
            n *= n * weight;          // peso pela oitava anterior: vales ficam chatos
            weight = Math.max(0, Math.min(1, n * 1.6));
            sum += n * amp;
            norm += amp;
            amp *= 0.5;
        }
        return sum / norm;
    }

    private static double fade(double t) {
        return t * t * t * (t * (t * 6 - 15) + 10);
    }

    static double smooth(double a, double b, double v) {
        // Bounds may be reversed (b < a), which yields a falling ramp; several callers rely on
        // this.
        double t = Math.max(0, Math.min(1, (v - a) / (b - a)));
        return t * t * (3 - 2 * t);
    }
}

/*
 * Works out how strongly each named cosmic region is present at a world position, given a list of
 * known bodies. From that it derives blended sky parameters, up to four cloud lobes and the spots
 * drawn on a map. The x/z plane is split into square cells, and celula picks one region per cell
 * from a hash of the cell coordinates, biased by the climates of the bodies inside it. campo
 * blends the 3×3 nearby cells with fixed and planet zones from geometria, then mixes in a depth
 * share and an optional event share; ler chains campo, mistura and nuvens. manchas reuses celula
 * and geometria to build the map, and the static tables are only read.
 */
package com.dragonminez.champions.cosmos.client.v2;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Geografia das regiões do cosmos: catálogo de regiões, sorteio de clima por célula, campo de pesos
 * num ponto, lobos de nuvem e manchas do mapa. Só usa {@code java.util.*} e {@code java.lang.Math}.
 */
public final class CosmosRegioes {
    /**
     * Used only to derive CELULA, so each cell is two sectors wide: 8192 blocks per side.
     */
    public static final double SETOR = 4096.0;
    public static final double CELULA = SETOR * 2.0; // 8192
    /**
     * Zoom limit for manchas: the cell background is drawn only while blocosPorPixel is at or
     * below this value.
     */
    public static final double MAPA_SETORES = 30000.0;

    private CosmosRegioes() {}

    /**
     * estrelas, via, nevoa and grade must hold 4 floats, and poeira and poeiraCor must hold 3,
     * because mistura indexes them at those lengths. A null nuvem makes nuvens skip the region,
     * and corMapa is a packed 0xRRGGBB colour.
     */
    public record Regiao(String id, float[] estrelas, float[] via, Nuvem nuvem, float[] nevoa,
            float[] poeira, float[] poeiraCor, float[] grade, int corMapa) {

        /**
         * Builds the key by appending the raw id to a fixed prefix.
         */
        public String chaveNome() { return "dmz_cosmos.regiao." + id; }
    }

    /**
     * c1, c2 and c3 are three RGB triples; the other fields are only carried through to the caller
     * of nuvens.
     */
    public record Nuvem(int tipo, float[] c1, float[] c2, float[] c3, float dens, float escura) {}

    /** Catálogo das regiões. Cores como double → float. */
    private static float[] f(double... v) { float[] a = new float[v.length]; for (int i = 0; i < v.length; i++) a[i] = (float) v[i]; return a; }

    /**
     * celula treats kind "ASTEROID" and "STAR" specially and matches clima against the keys of
     * VIES; r serves both as a draw weight and as the unit for planet zone radii.
     */
    public record Corpo(String id, String kind, double x, double y, double z, double r, String clima) {}

    /**
     * Read-only map that keeps catalog order, so ids() and any iteration return the regions in the
     * order they are inserted below.
     */
    public static final Map<String, Regiao> CATALOGO;
    static {
        Map<String, Regiao> m = new LinkedHashMap<>();
        // Arguments follow the record order: estrelas, via, nuvem, nevoa, poeira, poeiraCor,
        // grade, corMapa.
        m.put("mar", new Regiao("mar",
                f(1.0, 1.0, 0.0, 0.5), f(1.75, 1.0, 1.0, 0.0),
                new Nuvem(1, f(0.05, 0.12, 0.55), f(0.22, 0.42, 1.0), f(0.7, 0.85, 1.0), 0.85f, 0.7f),
                f(0.55, 0.65, 0.9, 0.0), f(0.22, 1.0, 0.3), f(0.62, 0.7, 0.86), f(1.0, 1.0, 1.0, 1.0), 0x4678E6));
        // coroa has no Nuvem, so its zone can weight the blend but never yields a cloud lobe.
        m.put("coroa", new Regiao("coroa",
                f(0.55, 0.8, 0.35, 0.2), f(0.45, 1.0, 0.3, 0.0), null,
                f(1.0, 0.62, 0.3, 0.07), f(0.6, 0.8, 0.7), f(1.0, 0.75, 0.45), f(1.06, 1.0, 0.92, 0.9), 0xFFB048));
        m.put("esmeralda", new Regiao("esmeralda",
                f(1.0, 1.0, -0.1, 0.5), f(0.55, 1.0, 0.5, 0.0),
                new Nuvem(0, f(0.01, 0.14, 0.15), f(0.04, 0.58, 0.34), f(0.4, 1.0, 0.42), 1.0f, 1.0f),
                f(0.25, 0.9, 0.62, 0.1), f(0.4, 1.0, 0.35), f(0.6, 1.0, 0.85), f(0.98, 1.02, 1.0, 1.0), 0x28D28C));
        m.put("rubra", new Regiao("rubra",
                f(1.0, 1.1, 0.25, 0.5), f(0.5, 1.0, 0.5, 0.0),
                new Nuvem(0, f(0.2, 0.01, 0.05), f(0.95, 0.1, 0.16), f(1.0, 0.62, 0.38), 1.0f, 1.0f),
                f(0.95, 0.25, 0.32, 0.12), f(0.45, 1.0, 0.35), f(1.0, 0.55, 0.55), f(1.04, 0.98, 0.98, 1.0), 0xE1344A));
        m.put("ions", new Regiao("ions",
                f(0.9, 1.0, -0.2, 0.5), f(0.6, 1.0, 0.5, 0.0),
                new Nuvem(3, f(0.05, 0.85, 0.55), f(0.5, 0.18, 1.0), f(0.8, 0.9, 1.0), 1.0f, 0.0f),
                f(0.5, 0.45, 1.0, 0.06), f(0.3, 1.0, 0.4), f(0.7, 0.72, 1.0), f(0.98, 0.99, 1.04, 1.0), 0x8C5CFF));
        m.put("cinturao", new Regiao("cinturao",
                f(0.75, 0.9, 0.2, 0.4), f(0.6, 1.2, 0.4, 0.0),
                new Nuvem(5, f(0.3, 0.2, 0.12), f(0.62, 0.46, 0.3), f(0.95, 0.8, 0.58), 1.0f, 0.8f),
                f(0.78, 0.6, 0.42, 0.16), f(0.95, 1.4, 0.55), f(0.88, 0.72, 0.52), f(1.03, 1.0, 0.95, 1.0), 0xB08A5A));
        m.put("gelida", new Regiao("gelida",
                f(1.1, 1.2, -0.4, 0.6), f(0.7, 1.0, 0.5, 0.0),
                new Nuvem(1, f(0.06, 0.22, 0.55), f(0.4, 0.78, 1.0), f(0.92, 1.0, 1.0), 0.95f, 0.6f),
                f(0.7, 0.9, 1.0, 0.1), f(0.55, 0.9, 0.65), f(0.85, 0.95, 1.0), f(0.97, 1.0, 1.05, 1.02), 0x8CD6FF));
        m.put("bercario", new Regiao("bercario",
                f(1.5, 2.2, -0.6, 0.8), f(0.7, 0.8, 0.6, 0.0),
                new Nuvem(4, f(0.06, 0.14, 0.6), f(0.3, 0.48, 1.0), f(1.0, 0.38, 0.62), 1.0f, 0.7f),
                f(0.5, 0.65, 1.0, 0.08), f(0.35, 1.0, 0.45), f(0.8, 0.9, 1.0), f(0.99, 1.0, 1.04, 1.04), 0xFF7AC8));
        m.put("cinzas", new Regiao("cinzas",
                f(0.7, 0.8, 0.5, 0.4), f(0.4, 1.3, 0.3, 0.0),
                new Nuvem(5, f(0.1, 0.04, 0.03), f(0.5, 0.16, 0.06), f(1.0, 0.42, 0.1), 1.0f, 1.0f),
                f(0.55, 0.24, 0.14, 0.26), f(0.7, 1.1, 0.8), f(1.0, 0.45, 0.18), f(1.05, 0.96, 0.92, 0.97), 0xFF6A2A));
        // profundezas is not in the cell draw; campo adds it only from the depth term.
        m.put("profundezas", new Regiao("profundezas",
                f(0.3, 0.6, -0.2, 0.2), f(0.22, 1.0, 1.9, 0.9),
                new Nuvem(2, f(0.02, 0.02, 0.04), f(0.05, 0.05, 0.1), f(0.1, 0.1, 0.18), 0.8f, 1.0f),
                f(0.3, 0.4, 0.7, 0.0), f(0.06, 0.8, 0.2), f(0.5, 0.6, 0.9), f(0.94, 0.97, 1.06, 0.97), 0x1E1E3C));
        // fenda is not in the cell draw either; it enters only through an Evento in campo and
        // manchas.
        m.put("fenda", new Regiao("fenda",
                f(0.7, 0.8, 0.2, 0.8), f(0.4, 1.0, 0.3, 0.2),
                new Nuvem(0, f(0.22, 0.01, 0.3), f(0.8, 0.12, 0.72), f(1.0, 0.62, 0.95), 1.0f, 1.0f),
                f(0.6, 0.2, 0.7, 0.2), f(0.55, 1.0, 0.6), f(1.0, 0.5, 0.9), f(1.0, 0.94, 1.04, 0.97), 0xD04AD0));
        CATALOGO = Collections.unmodifiableMap(m);
    }

    // ---- sorteio por célula ----
    static final String[] SORTEIO_ID = { "mar", "rubra", "esmeralda", "bercario", "gelida", "cinzas", "ions", "cinturao" };
    /**
     * Parallel to SORTEIO_ID; the weights sum to 83, so with no bias mar is drawn with probability
     * 24/83, about 29%.
     */
    static final double[] SORTEIO_W = { 24, 10, 9, 9, 10, 7, 6, 8 };
    /**
     * Per climate, multipliers for specific region ids; an unknown climate or an id not listed
     * counts as factor 1.
     */
    static final Map<String, Map<String, Double>> VIES = Map.of(
            "FROZEN", Map.of("gelida", 2.2),
            "VOLCANIC", Map.of("cinzas", 2.5, "rubra", 1.4),
            "ALIEN", Map.of("esmeralda", 2.5),
            "CRYSTALLINE", Map.of("bercario", 2.0, "gelida", 1.6),
            "TEMPERATE", Map.of("mar", 1.6),
            "OCEANIC", Map.of("mar", 1.6, "gelida", 1.2),
            "ARID", Map.of("cinturao", 1.5, "rubra", 1.3),
            "BARREN", Map.of("cinturao", 1.4),
            "LUNAR", Map.of("cinturao", 1.2),
            "GAS", Map.of("ions", 2.5));
    /**
     * Third hash coordinate for the region draw, keeping it apart from the centre, radius and seed
     * draws, which use 11 to 15.
     */
    static final int SAL = 24263;

    /** Ids sorteáveis, na ordem do sorteio. */
    static List<String> sorteio() { return Arrays.asList(SORTEIO_ID); }

    // ---- zonas de corpo ----
    record Zona(String id, String idCorpo, double[] centroPadrao, double dentro, double fora,
            double[] nuvemDesloc, double nuvemR, double dentroR, double foraR, double nuvemRR) {}

    /** Zonas fixas (Coroa, Mar, Esmeralda, Rubra) seguidas das zonas de planeta. */
    static final List<Zona> ZONAS = List.of(
            new Zona("coroa", "dragonminez:sun", new double[] { -32768, 128, 0 }, 12288, 24576, null, 0, 0, 0, 0),
            new Zona("mar", "dragonminez:earth", new double[] { 0, 128, 0 }, 8000, 14000, new double[] { 7000, 2600, -11000 }, 11500, 0, 0, 0),
            new Zona("esmeralda", "dragonminez:namek", new double[] { 16384, 160, 8192 }, 10000, 17000, new double[] { -2500, 900, -1500 }, 12000, 0, 0, 0),
            new Zona("rubra", "dragonminez:vegeta", new double[] { -73728, 192, -49152 }, 12000, 20000, new double[] { -2500, 1200, 2000 }, 12500, 0, 0, 0),
            // Planetas sem centro padrão: raios em múltiplos do raio do corpo.
            new Zona("ions", "dragonminez:jupiter", null, 0, 0, null, 0, 3.2, 5.2, 4.4),
            new Zona("ions", "dragonminez:saturn", null, 0, 0, null, 0, 3.6, 5.6, 4.8),
            new Zona("gelida", "dragonminez:uranus", null, 0, 0, null, 0, 3.0, 5.0, 4.0),
            new Zona("gelida", "dragonminez:neptune", null, 0, 0, null, 0, 3.0, 5.0, 4.0));

    // ================= hash determinístico =================
    static long hash32(int x, int y, int z) {
        // Mixes the three ints with multiplies and xor-shifts; int overflow wraps, which is
        // intended for hashing.
        int h = x * 0x27D4EB2D ^ y * 0x165667B1 ^ z * 0x9E3779B1;
        h = (h ^ (h >>> 15)) * 0x85EBCA6B;
        h = (h ^ (h >>> 13)) * 0xC2B2AE35;
        // Masking to unsigned gives a long in 0..2^32-1.
        return (h ^ (h >>> 16)) & 0xFFFFFFFFL;
    }
    /**
     * Dividing by 2^32 yields [0, 1), never exactly 1.
     */
    static double u01(int x, int y, int z) { return hash32(x, y, z) / (double) 0x100000000L; }
    /** Hermite suave (0..1). */
    static double ss(double e0, double e1, double x) {
        // Also works with e1 < e0, ramping as x falls: ss(-1500, -6000, -3750) gives t = 0.5 and a
        // result of 0.5.
        double t = Math.min(1.0, Math.max(0.0, (x - e0) / (e1 - e0)));
        return t * t * (3.0 - 2.0 * t);
    }
    /**
     * Euclidean distance over the first three components only; both arrays need at least 3
     * entries.
     */
    static double dist(double[] a, double[] b) {
        return Math.sqrt((a[0] - b[0]) * (a[0] - b[0]) + (a[1] - b[1]) * (a[1] - b[1]) + (a[2] - b[2]) * (a[2] - b[2]));
    }

    // ================= célula com sorteio de clima =================
    public record Celula(String id, double[] centro, double raio, double semente, boolean conhecida) {}

    /**
     * The same gx, gz and the same bodies inside the cell always give the same Celula, because
     * every random value comes from u01 on the grid coordinates.
     */
    public static Celula celula(int gx, int gz, List<Corpo> corpos) {
        double x0 = gx * CELULA, z0 = gz * CELULA;
        Map<String, Double> p = new LinkedHashMap<>();
        int nAsteroides = 0;
        boolean temCorpo = false;
        if (corpos != null) {
            for (Corpo a : corpos) {
                // Half-open bounds [x0, x0+CELULA), so a body on a shared edge belongs to exactly
                // one cell.
                if (a.x < x0 || a.x >= x0 + CELULA || a.z < z0 || a.z >= z0 + CELULA) continue;
                // Asteroids only count toward the belt boost and never mark the cell as known.
                if ("ASTEROID".equals(a.kind)) { nAsteroides++; continue; }
                if ("STAR".equals(a.kind)) continue; // estrelas não entram no sorteio
                temCorpo = true;
                // Sums radius per climate; a null clima becomes the key "null", which has no VIES
                // entry.
                p.merge(String.valueOf(a.clima), a.r, Double::sum);
            }
        }
        double total = 0;
        for (double r : p.values()) total += r;
        // With no qualifying bodies, p is empty and every mult stays 1, so the base weights apply.
        if (total == 0) total = 1;

        double[] peso = new double[SORTEIO_ID.length];
        double soma = 0;
        for (int i = 0; i < SORTEIO_ID.length; i++) {
            double mult = 1.0;
            for (Map.Entry<String, Double> e : p.entrySet()) {
                Map<String, Double> mapa = VIES.get(e.getKey());
                Double fator = (mapa == null) ? null : mapa.get(SORTEIO_ID[i]);
                // Each climate bias is raised to that climate's share of total radius. For
                // example, FROZEN r=100 and TEMPERATE r=300 give a gelida mult of 2.2^0.25 ≈ 1.218
                // and a mar mult of 1.6^0.75 ≈ 1.423.
                mult *= Math.pow(fator == null ? 1.0 : fator, e.getValue() / total);
            }
            // Ten or more asteroids quadruple the cinturao weight, from 8 to 32.
            peso[i] = SORTEIO_W[i] * mult * ((nAsteroides >= 10 && "cinturao".equals(SORTEIO_ID[i])) ? 4 : 1);
            soma += peso[i];
        }
        double tiro = u01(gx, gz, SAL) * soma;
        String id = "mar";
        // Roulette walk over the cumulative weights; if rounding leaves tiro above 0 after the
        // last entry, id stays "mar".
        for (int i = 0; i < SORTEIO_ID.length; i++) { tiro -= peso[i]; if (tiro <= 0) { id = SORTEIO_ID[i]; break; } }
        // The centre falls in the middle 40% of the cell on x and z (x0+2457.6 up to x0+5734.4),
        // and y falls within 160 ± 1200.
        double[] centro = new double[] {
                x0 + CELULA * (0.3 + 0.4 * u01(gx, gz, 11)),
                160 + (u01(gx, gz, 12) - 0.5) * 2400,
                z0 + CELULA * (0.3 + 0.4 * u01(gx, gz, 13)) };
        // Radius lies in [4600, 6400).
        double raio = 4600 + 1800 * u01(gx, gz, 14);
        // conhecida is true only when the cell holds at least one body that is neither an asteroid
        // nor a star.
        return new Celula(id, centro, raio, u01(gx, gz, 15), temCorpo);
    }

    // ================= campo → contribuições → pesos =================
    public record Contrib(String id, double w, double[] nuvemCentro, double nuvemR, double nuvemSemente,
            double nuvemPeso) {}

    public record Campo(Map<String, Double> pesos, List<Contrib> todos) {}

    /**
     * Public entry point; always runs with fieldTravel enabled.
     */
    public static Campo campo(double[] pos, List<Corpo> corpos, Evento evento) {
        return campo(pos, corpos, evento, true);
    }
    static Campo campo(double[] pos, List<Corpo> corpos, Evento evento, boolean fieldTravel) {
        // 1) clima das 3×3 células vizinhas com fusão suave da borda.
        List<Contrib> features = new ArrayList<>();
        // floor puts negative coordinates in the right cell: x = -1 maps to cell -1, not 0.
        int cgx = (int) Math.floor(pos[0] / CELULA), cgz = (int) Math.floor(pos[2] / CELULA);
        double wSum = 0;
        double[] cw = new double[9];
        Celula[] cel = new Celula[9];
        int k = 0;
        for (int dgz = -1; dgz <= 1; dgz++) for (int dgx = -1; dgx <= 1; dgx++) {
            Celula k2 = celula(cgx + dgx, cgz + dgz, corpos);
            // Gaussian falloff from the cell centre; at 0.62·CELULA (about 5079 blocks), w =
            // e^-2.2 ≈ 0.111.
            double w = Math.exp(-Math.pow(dist(pos, k2.centro) / (CELULA * 0.62), 2) * 2.2);
            cw[k] = w; cel[k] = k2; wSum += w; k++;
        }
        if (wSum == 0) wSum = 1;
        for (int i = 0; i < 9; i++) {
            // Peso de nuvem: fração não coberta por zonas; célula sem corpos conhecidos não gera nuvem
            // quando fieldTravel está ativo.
            double desc = cel[i].conhecida || !fieldTravel ? (1.0 - cobertura(cel[i].centro, corpos)) : 0.0;
            // The nine cell weights are normalised to sum to 1 before the zones take their share.
            features.add(new Contrib(cel[i].id, cw[i] / wSum, cel[i].centro, cel[i].raio, cel[i].semente, desc));
        }
        // 2) zonas de corpo com peso (dentro/d)^4 limitado a 50.
        double cobertMax = 0;
        List<Contrib> geo = new ArrayList<>();
        for (Zona z : ZONAS) {
            double[] g = geometria(z, corpos);
            // geometria returns null only for planet zones whose body is absent.
            if (g == null) continue; // corpo desconhecido
            double[] cz = { g[0], g[1], g[2] };
            double[] nc = null;
            double nr = 0, nsemente = 0;
            // Planet zone: the cloud is centred on the body with radius r·nuvemRR, and its seed
            // comes from the rounded body x/z.
            if (z.centroPadrao == null) {
                Corpo corpo = achar(corpos, z.idCorpo);
                nc = cz; nr = corpo.r * z.nuvemRR; nsemente = u01((int) Math.round(corpo.x), (int) Math.round(corpo.z), 77);
            } else if (z.nuvemDesloc != null) {
                // Fixed zone with an offset: the cloud sits away from the zone centre with a fixed
                // radius; coroa has no offset, so nc stays null.
                nc = new double[] { cz[0] + z.nuvemDesloc[0], cz[1] + z.nuvemDesloc[1], cz[2] + z.nuvemDesloc[2] };
                nr = z.nuvemR; nsemente = u01((int) cz[0], (int) cz[2], 78);
            }
            double difDist = dist(pos, cz);
            // w is 1 inside dentro, falls smoothly, and reaches 0 at fora.
            double w = 1.0 - ss(g[3], g[4], difDist);
            // The inverse fourth power favours the nearest zone, capped at 50, and max(…, 1)
            // avoids division by zero. For Mar (dentro 8000) at d = 12000: w ≈ 0.259 and the
            // factor is (2/3)^4 ≈ 0.198.
            if (w > 0.001) geo.add(new Contrib(z.id, w * Math.min(50.0, Math.pow(g[3] / Math.max(difDist, 1.0), 4)), nc, nr, nsemente, 1.0));
            // Tracked even for w ≤ 0.001, so the cells' share is reduced by the strongest coverage
            // found.
            cobertMax = Math.max(cobertMax, w);
        }
        List<Contrib> todos = new ArrayList<>();
        // Células ficam com a fração não coberta; zonas dividem a cobertura máxima entre si.
        for (Contrib f : features) todos.add(new Contrib(f.id, f.w * (1.0 - cobertMax), f.nuvemCentro, f.nuvemR, f.nuvemSemente, f.nuvemPeso));
        double confianca = 0;
        for (Contrib g : geo) confianca += g.w;
        if (confianca == 0) confianca = 1;
        // Zone weights are rescaled to sum to cobertMax, so together with the cells' 1 − cobertMax
        // the total is 1 whenever any zone entered geo.
        for (Contrib g : geo) todos.add(new Contrib(g.id, g.w * cobertMax / confianca, g.nuvemCentro, g.nuvemR, g.nuvemSemente, g.nuvemPeso));
        // 0 at y ≥ -1500 and 1 at y ≤ -6000, since ss ramps downward here.
        double noite = ss(-1500, -6000, pos[1]);
        if (noite > 0) {
            for (int i = 0; i < todos.size(); i++) {
                Contrib c = todos.get(i);
                todos.set(i, new Contrib(c.id, c.w * (1.0 - noite), c.nuvemCentro, c.nuvemR, c.nuvemSemente, c.nuvemPeso));
            }
            // profundezas has no cloud centre, so it never becomes a lobe.
            todos.add(new Contrib("profundezas", noite, null, 0, 0, 0));
        }
        if (evento != null && evento.raio > 0) {
            // Full effect within 0.6·raio, fading to 0 at raio; with raio 1000 at distance 800, t
            // = 0.5 and the effect is 0.5.
            double efeito = 1.0 - ss(evento.raio * 0.6, evento.raio, dist(pos, new double[] { evento.x, evento.y, evento.z }));
            if (efeito > 0) {
                for (int i = 0; i < todos.size(); i++) {
                    Contrib c = todos.get(i);
                    todos.set(i, new Contrib(c.id, c.w * (1.0 - efeito), c.nuvemCentro, c.nuvemR, c.nuvemSemente, c.nuvemPeso));
                }
                // fenda carries a cloud at the event centre with fixed seed 0.77 and full cloud
                // weight.
                todos.add(new Contrib("fenda", efeito, new double[] { evento.x, evento.y, evento.z }, evento.raio, 0.77, 1.0));
            }
        }
        Map<String, Double> pesos = new LinkedHashMap<>();
        // Merges repeated ids, for example two nearby "mar" cells plus the Mar zone.
        for (Contrib t : todos) pesos.merge(t.id, t.w, Double::sum);
        return new Campo(pesos, todos);
    }

    /**
     * raio ≤ 0 disables the event in both campo and manchas.
     */
    public record Evento(double x, double y, double z, double raio) {}

    /**
     * d is the distance from the query point, used for ordering; fade lies in [0, 1].
     */
    public record Lobo(String id, double[] centro, double raio, double semente, double d, double fade) {}

    /** Até quatro lobos de nuvem mais presentes no ponto, do mais distante ao mais próximo. */
    public static List<Lobo> nuvens(double[] pos, List<Contrib> todos) {
        record Cand(String id, double[] c, double raio, double sem, double d, double pres, double peso) {}
        List<Cand> cands = new ArrayList<>();
        Set<String> usados = new HashSet<>();
        for (Contrib t : todos) {
            // Skips entries with no cloud centre, no catalog entry, or a region without a Nuvem.
            Regiao ND = CATALOGO.get(t.id);
            if (t.nuvemCentro == null || ND == null || ND.nuvem == null) continue;
            String chave = Math.round(t.nuvemCentro[0]) + "," + Math.round(t.nuvemCentro[1]) + "," + Math.round(t.nuvemCentro[2]);
            if (!usados.add(chave)) continue; // cada centro de nuvem entra uma vez só
            double d = dist(pos, t.nuvemCentro);
            // Presence is radius over distance, capped at 4 once d < radius/4; r = 12000 at d =
            // 24000 gives 0.5.
            double p = t.nuvemR / Math.max(d, t.nuvemR * 0.25);
            // The key was already claimed above, so a low-weight entry still blocks later entries
            // sharing its centre.
            if (t.nuvemPeso <= 0.01) continue;
            cands.add(new Cand(t.id, t.nuvemCentro, t.nuvemR, t.nuvemSemente, d, p * t.nuvemPeso, t.nuvemPeso));
        }
        cands.sort(Comparator.comparingDouble((Cand a) -> a.pres).reversed());
        // The fifth-best presence sets the cutoff; with four or fewer candidates it is 0 and only
        // cloud weight limits fade.
        double guarda = cands.size() > 4 ? cands.get(4).pres : 0;
        List<Lobo> out = new ArrayList<>();
        for (int i = 0; i < Math.min(4, cands.size()); i++) {
            Cand a = cands.get(i);
            // Lobes fade as they approach the cutoff: pres 1.0 against a cutoff of 0.8 gives
            // 0.2/0.35 ≈ 0.571, and the weight term is 1 once peso ≥ 2/3.
            double fade = Math.min(1.0, Math.max(0.0, (a.pres - guarda) / (a.pres * 0.35))) * Math.min(1.0, a.peso * 1.5);
            out.add(new Lobo(a.id, a.c, a.raio, a.sem, a.d, fade));
        }
        // Mais distante primeiro.
        out.sort(Comparator.comparingDouble((Lobo a) -> a.d).reversed());
        return out;
    }

    // ================= mistura ponderada =================
    public record Mistura(float[] estrelas, float[] via, float[] nevoa, float[] poeira, float[] poeiraCor,
            float[] grade) {}

    /**
     * Weighted average of the catalog vectors, using weights normalised by their total.
     */
    public static Mistura mistura(Map<String, Double> pesos) {
        double total = 0;
        for (double v : pesos.values()) total += v;
        // An empty map gives all-zero vectors; ids missing from the catalog are skipped but still
        // count in total.
        if (total == 0) total = 1;
        float[] estrelas = new float[4], via = new float[4], nevoa = new float[4];
        float[] poeira = new float[3], poeiraCor = new float[3], grade = new float[4];
        for (Map.Entry<String, Double> e : pesos.entrySet()) {
            Regiao d = CATALOGO.get(e.getKey());
            if (d == null) continue;
            float w = (float) (e.getValue() / total);
            // The fixed loop bounds rely on the catalog arrays having the lengths noted on Regiao.
            for (int j = 0; j < 4; j++) { estrelas[j] += d.estrelas[j] * w; via[j] += d.via[j] * w; nevoa[j] += d.nevoa[j] * w; grade[j] += d.grade[j] * w; }
            for (int j = 0; j < 3; j++) { poeira[j] += d.poeira[j] * w; poeiraCor[j] += d.poeiraCor[j] * w; }
        }
        return new Mistura(estrelas, via, nevoa, poeira, poeiraCor, grade);
    }

    // ================= leitura de um ponto: ler(x,y,z) =================
    public record Leitura(Map<String, Double> pesos, Mistura mistura, List<Lobo> lobos, String dominante,
            double pesoDominante) {}

    /**
     * dom defaults to "mar" when pesos is empty; the strict > keeps the first id in insertion
     * order on ties.
     */
    public static Leitura ler(double x, double y, double z, List<Corpo> corpos, Evento evento) {
        double[] pos = { x, y, z };
        Campo c = campo(pos, corpos, evento);
        String dom = "mar";
        double maior = -1, soma = 0;
        for (double v : c.pesos.values()) soma += v;
        for (Map.Entry<String, Double> e : c.pesos.entrySet()) if (e.getValue() > maior) { maior = e.getValue(); dom = e.getKey(); }
        // pesoDominante is the dominant id's share of all weight, or 0 when the weights sum to 0.
        return new Leitura(c.pesos, mistura(c.pesos), nuvens(pos, c.todos), dom, soma > 0 ? maior / soma : 0);
    }

    // ================= mapa (manchas) =================
    public record Mancha(String id, double x, double z, double raio, int cor, float alfa) {}

    /**
     * Zone and event spots use the higher alpha; cell spots start at ALFA_SETOR and shrink with
     * coverage.
     */
    static final float ALFA_ZONA = 0.34f, ALFA_SETOR = 0.20f;

    /** Cobertura máxima das zonas no ponto. */
    static double cobertura(double[] pos, List<Corpo> corpos) {
        // Same coverage formula as cobertMax in campo; the four fixed zones always have geometry,
        // so they are always checked.
        double cob = 0;
        for (Zona z : ZONAS) {
            double[] g = geometria(z, corpos);
            if (g == null) continue;
            cob = Math.max(cob, 1.0 - ss(g[3], g[4], dist(pos, new double[] { g[0], g[1], g[2] })));
        }
        return cob;
    }

    /** Manchas do mapa: fundo (grade de células, pulando zonas cobertas) + zonas + fenda. */
    public static List<Mancha> manchas(List<Corpo> corpos, Evento evento, double x, double z, double blocosPorPixel) {
        List<Mancha> out = new ArrayList<>();
        double[][] geos = new double[ZONAS.size()][];
        for (int i = 0; i < geos.length; i++) geos[i] = geometria(ZONAS.get(i), corpos);
        // The cell background is added only when zoomed in far enough; zones and the event are
        // always added.
        if (blocosPorPixel <= MAPA_SETORES) {
            // The margin grows with zoom: 1000 blocks per pixel gives 7482.4 blocks around (x, z).
            double margem = blocosPorPixel * 1.0824 + 6400.0;
            int gx0 = (int) Math.floor((x - margem) / CELULA), gx1 = (int) Math.floor((x + margem) / CELULA);
            int gz0 = (int) Math.floor((z - margem) / CELULA), gz1 = (int) Math.floor((z + margem) / CELULA);
            Map<Long, List<Corpo>> porCelula = new HashMap<>();
            if (corpos != null) for (Corpo a : corpos) {
                int ax = (int) Math.floor(a.x / CELULA), az = (int) Math.floor(a.z / CELULA);
                if (ax < gx0 || ax > gx1 || az < gz0 || az > gz1) continue;
                // The key packs the cell x into the high 32 bits and the masked z into the low 32
                // bits, so a negative z cannot spill into x.
                porCelula.computeIfAbsent(((long) ax << 32) ^ (az & 0xFFFFFFFFL), k -> new ArrayList<>()).add(a);
            }
            for (int gx = gx0; gx <= gx1; gx++) for (int gz = gz0; gz <= gz1; gz++) {
                // Since CELULA is a power of two, floor(a.x/CELULA) puts bodies in the same cells
                // as celula's bounds test, so passing only the bucket gives the same result as the
                // full list.
                Celula cc = celula(gx, gz, porCelula.getOrDefault(((long) gx << 32) ^ (gz & 0xFFFFFFFFL), List.of()));
                if (!cc.conhecida) continue; // só células com corpos conhecidos
                double cobTot = 0;
                for (double[] g : geos) if (g != null) cobTot = Math.max(cobTot, 1.0 - ss(g[3], g[4], dist(cc.centro, new double[] { g[0], g[1], g[2] })));
                // Cells more than 60% under a zone are left out; otherwise alpha drops with
                // coverage, so 0.5 coverage gives 0.10.
                if (cobTot > 0.6) continue;
                Regiao d = CATALOGO.get(cc.id);
                // cc.id always comes from SORTEIO_ID, and every id there is in the catalog.
                out.add(new Mancha(cc.id, cc.centro[0], cc.centro[2], cc.raio, d.corMapa, (float) (ALFA_SETOR * (1.0 - cobTot))));
            }
        }
        for (int i = 0; i < geos.length; i++) {
            double[] g = geos[i];
            if (g == null) continue;
            Regiao d = CATALOGO.get(ZONAS.get(i).id);
            // Zones are drawn at their outer radius; two planets can add spots with the same id.
            out.add(new Mancha(d.id, g[0], g[2], g[4], d.corMapa, ALFA_ZONA));
        }
        if (evento != null && evento.raio > 0) {
            Regiao d = CATALOGO.get("fenda");
            out.add(new Mancha("fenda", evento.x, evento.z, evento.raio, d.corMapa, ALFA_ZONA));
        }
        return out;
    }

    /** Clareia a cor em direção ao branco; cores escuras clareiam mais. */
    public static int corClara(int rgb) {
        // Luma uses the Rec. 709 weights; any alpha byte in rgb is dropped.
        int r = (rgb >> 16) & 0xff, g = (rgb >> 8) & 0xff, b = rgb & 0xff;
        double lum = (0.2126 * r + 0.7152 * g + 0.0722 * b) / 255.0;
        double t = lum < 0.25 ? 0.55 : 0.18;
        // Each channel moves toward 255 by t. For 0x1E1E3C, lum ≈ 0.126, so t = 0.55 and the
        // result is 0x9A9AA7.
        return ((int) Math.round(r + (255 - r) * t) << 16) | ((int) Math.round(g + (255 - g) * t) << 8) | (int) Math.round(b + (255 - b) * t);
    }

    /** Ids do catálogo. */
    public static List<String> ids() { return List.copyOf(CATALOGO.keySet()); }

    /**
     * Geometria da zona: zonas de planeta só existem se o corpo é conhecido; zonas com centro padrão
     * usam o centro do corpo quando conhecido, senão o centro padrão.
     * Retorno: [x, y, z, dentro, fora] ou null.
     */
    static double[] geometria(Zona z, List<Corpo> corpos) {
        // Looked up before branching, because both kinds of zone prefer the live body position.
        Corpo corpo = achar(corpos, z.idCorpo);
        if (z.centroPadrao == null) {
            // Planeta sem corpo conhecido: sem zona.
            if (corpo == null) return null;
            // Planet zone radii scale with the body's radius, so dentro = r·dentroR and fora =
            // r·foraR.
            return new double[] { corpo.x, corpo.y, corpo.z, corpo.r * z.dentroR, corpo.r * z.foraR };
        }
        double[] cz = corpo != null ? new double[] { corpo.x, corpo.y, corpo.z } : z.centroPadrao;
        // Fixed zones keep their fixed radii even when a body supplies the centre.
        return new double[] { cz[0], cz[1], cz[2], z.dentro, z.fora };
    }

    /**
     * Linear search returning the first match, or null for a null list, a null id or no match.
     */
    static Corpo achar(List<Corpo> corpos, String id) {
        if (corpos == null || id == null) return null;
        for (Corpo b : corpos) if (id.equals(b.id)) return b;
        return null;
    }
}

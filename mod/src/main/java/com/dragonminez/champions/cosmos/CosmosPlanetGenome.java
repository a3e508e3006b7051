/*
 * Derives a deterministic planet description from a seed, a climate and a radius: terrain and
 * vegetation strengths, rivers, a civilization, and a palette of biomes with rolled weights and
 * rarity flags. of() answers repeated requests from a shared cache and otherwise calls roll().
 * roll() takes every value from u() under its own salt, so each trait varies separately with the
 * seed. The palette starts from the climate's pool in CosmosBiomesV9, and heat and humidity are
 * then averaged over its common biomes.
 */
package com.dragonminez.champions.cosmos;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public record CosmosPlanetGenome(long seed, CosmosPlanetClimate clima, int period, int sea,
    double relevo, double montanhas, double continente, double rios,
    double vegetacao, double arvores, double flores, double rochas, double ruinas,
    double calor, double umidade, int regioes, Civilizacao civilizacao,
    List<CosmosVariedTerrain.Bioma> paleta, double[] pesos, boolean[] raros) {

    /**
     * A biome's palette position is also its index into pesos; a biome not in the palette weighs
     * 0.0.
     */
    public double peso(CosmosVariedTerrain.Bioma b) {
        int i = paleta.indexOf(b);
        return i < 0 ? 0.0 : pesos[i];
    }

    public enum Civilizacao { NENHUMA, NAMEKUSEIJIN, SAIYAJIN, EXERCITO_DE_FREEZA, ANTIGA, CAPSULA }

    private static final Map<Long, CosmosPlanetGenome> CACHE = new ConcurrentHashMap<>();

    public static CosmosPlanetGenome of(long seed, CosmosPlanetClimate clima, int radius) {
        // A cached genome is reused only when its seed and climate match the request; once the map
        // holds more than 256 entries it is cleared completely before the new genome is added.
        long chave = seed * 31L + clima.ordinal() * 7919L + radius;
        CosmosPlanetGenome g = CACHE.get(chave);
        if (g != null && g.seed == seed && g.clima == clima) return g;
        if (CACHE.size() > 256) CACHE.clear();
        g = roll(seed, clima, CosmosPlanetTerrain.period(radius));
        CACHE.put(chave, g);
        return g;
    }

    private static CosmosPlanetGenome roll(long seed, CosmosPlanetClimate clima, int period) {
        int sea = clima.seaLevel;

        // For u from 0 to 1 each trait spans a fixed range; relevo runs from 0.75 to 1.35, so u =
        // 0.5 gives 1.05.
        double relevo = 0.75 + u(seed, 1) * 0.60;
        double montanhas = 0.15 + u(seed, 2) * 0.70;
        double continente = switch (clima) {
            case OCEANIC -> -0.45 + u(seed, 3) * 0.25;
            case ARID, BARREN, LUNAR, VOLCANIC -> 0.25 + u(seed, 3) * 0.30;
            case CRYSTALLINE, ALIEN -> 0.00 + u(seed, 3) * 0.30;
            default -> 0.10 + u(seed, 3) * 0.30;
        };
        // Lunar planets get no rivers; otherwise a negative sea level draws from 0.40 to 1.00 and
        // any other from 0.35 to 1.25.
        double rios = clima == CosmosPlanetClimate.LUNAR ? 0.0
            : sea < 0 ? 0.40 + u(seed, 4) * 0.60 : 0.35 + u(seed, 4) * 0.90;
        double vegetacao = 0.45 + u(seed, 5) * 1.10;
        double arvores = 0.35 + u(seed, 6) * 1.40;
        double flores = u(seed, 7) * 1.40;
        double rochas = 0.20 + u(seed, 8) * 1.00;
        double ruinas = 0.50 + u(seed, 9) * 1.10;

        double lean = (u(seed, 10) - 0.5) * 0.40;
        double wetLean = (u(seed, 11) - 0.5) * 0.40;

        int regioes = period >= 400 ? 3 : 2;

        Civilizacao civ = civilizacao(seed, clima);

        CosmosBiomesV9.Pool pool = CosmosBiomesV9.pool(clima);
        List<CosmosVariedTerrain.Bioma> paleta = new ArrayList<>(pool.nucleo());
        List<CosmosVariedTerrain.Bioma> convidados = new ArrayList<>();
        // Salts from 20 upward are handed out one per optional entry and then one per guest entry;
        // a guest that is already in the palette still uses up its salt.
        int n = 20;
        for (Map.Entry<CosmosVariedTerrain.Bioma, Double> e : sorted(pool.opcionais()))
            if (u(seed, n++) < e.getValue()) paleta.add(e.getKey());
        for (Map.Entry<CosmosVariedTerrain.Bioma, Double> e : sorted(pool.convidados()))
            if (u(seed, n++) < e.getValue() * 0.8 && !paleta.contains(e.getKey())) { paleta.add(e.getKey()); convidados.add(e.getKey()); }
        // Namekian planets also get the Namek fields biome when it is defined and not yet present,
        // outside lunar and gas climates; it is not counted as a guest.
        if (civ == Civilizacao.NAMEKUSEIJIN
            && CosmosBiomesV9.def(CosmosVariedTerrain.Bioma.CAMPOS_DE_NAMEK) != null
            && !paleta.contains(CosmosVariedTerrain.Bioma.CAMPOS_DE_NAMEK)
            && clima != CosmosPlanetClimate.LUNAR && clima != CosmosPlanetClimate.GAS)
            paleta.add(CosmosVariedTerrain.Bioma.CAMPOS_DE_NAMEK);

        double[] pesos = new double[paleta.size()];
        boolean[] raros = new boolean[paleta.size()];
        for (int i = 0; i < pesos.length; i++) {
            CosmosBiomesV9.Def d = CosmosBiomesV9.def(paleta.get(i));
            // Base weight, or 1.0 without a definition, is multiplied by 0.60 to 1.40; guests and
            // any biome with a base under 0.65 are rare, so a base of 0.5 yields a weight of 0.30
            // to 0.70 and a rare flag.
            pesos[i] = (d == null ? 1.0 : d.peso()) * (0.60 + u(seed, 60 + i) * 0.80);
            raros[i] = convidados.contains(paleta.get(i)) || (d != null && d.peso() < 0.65);
        }
        // Average temperature/humidity over the common (non-rare) biomes, weighted by their rolled weights
        double ct = 0, ch = 0, wsum = 0;
        for (int i = 0; i < paleta.size(); i++) {
            CosmosBiomesV9.Def d = CosmosBiomesV9.def(paleta.get(i));
            if (d == null || raros[i]) continue;
            ct += d.t() * pesos[i]; ch += d.h() * pesos[i]; wsum += pesos[i];
        }
        // Without any common defined biome the mean falls back to 0.0 before the lean is added; t
        // values 0.2 and 0.8 with weights 1 and 3 give 0.65, and the lean then shifts that by
        // -0.20 to +0.20.
        double calor = (wsum > 0 ? ct / wsum : 0.0) + lean;
        double umidade = (wsum > 0 ? ch / wsum : 0.0) + wetLean;

        return new CosmosPlanetGenome(seed, clima, period, sea, relevo, montanhas, continente, rios,
            vegetacao, arvores, flores, rochas, ruinas, calor, umidade, regioes, civ, List.copyOf(paleta), pesos, raros);
    }

    private static Civilizacao civilizacao(long seed, CosmosPlanetClimate clima) {
        // A single draw is split by climate-specific thresholds: for TEMPERATE, r = 0.5 is past
        // 0.45 but below 0.70, which gives ANTIGA; GAS ignores the draw and always gives NENHUMA.
        double r = u(seed, 12);
        return switch (clima) {
            case OCEANIC -> r < 0.45 ? Civilizacao.NAMEKUSEIJIN : r < 0.75 ? Civilizacao.ANTIGA : Civilizacao.CAPSULA;
            case ARID, BARREN -> r < 0.40 ? Civilizacao.ANTIGA : r < 0.70 ? Civilizacao.EXERCITO_DE_FREEZA : Civilizacao.SAIYAJIN;
            case VOLCANIC -> r < 0.50 ? Civilizacao.EXERCITO_DE_FREEZA : Civilizacao.SAIYAJIN;
            case CRYSTALLINE -> r < 0.60 ? Civilizacao.ANTIGA : Civilizacao.EXERCITO_DE_FREEZA;
            case TEMPERATE -> r < 0.25 ? Civilizacao.NAMEKUSEIJIN
                : r < 0.45 ? Civilizacao.CAPSULA
                : r < 0.70 ? Civilizacao.ANTIGA
                : r < 0.85 ? Civilizacao.SAIYAJIN : Civilizacao.EXERCITO_DE_FREEZA;
            case FROZEN -> r < 0.40 ? Civilizacao.ANTIGA : r < 0.70 ? Civilizacao.EXERCITO_DE_FREEZA : Civilizacao.CAPSULA;
            case LUNAR -> r < 0.50 ? Civilizacao.EXERCITO_DE_FREEZA : Civilizacao.SAIYAJIN;
            case GAS -> Civilizacao.NENHUMA;
            case ALIEN -> r < 0.40 ? Civilizacao.NAMEKUSEIJIN : r < 0.70 ? Civilizacao.ANTIGA : Civilizacao.EXERCITO_DE_FREEZA;
        };
    }

    /**
     * Ordinal order keeps the salt sequence in roll() independent of the map's iteration order.
     */
    private static List<Map.Entry<CosmosVariedTerrain.Bioma, Double>> sorted(Map<CosmosVariedTerrain.Bioma, Double> m) {
        List<Map.Entry<CosmosVariedTerrain.Bioma, Double>> l = new ArrayList<>(m.entrySet());
        l.sort(Comparator.comparingInt(e -> e.getKey().ordinal()));
        return l;
    }

    /**
     * Turns each salt into a distinct key for CosmosPlanetClimate.unit, giving every trait its own
     * draw from the same seed.
     */
    static double u(long seed, int salt) {
        return CosmosPlanetClimate.unit(seed, 2655911936L + salt * -7046029254386353131L);
    }
}

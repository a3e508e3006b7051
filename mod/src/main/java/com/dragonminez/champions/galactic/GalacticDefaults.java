/*
 * Holds the built-in invasion definitions as raw JSON text blocks, keyed by their id. files() is
 * the only way out: it returns the strings unparsed, so a syntax error in a block would not be
 * noticed here. Both definitions share the same preparation time, time limit, alive cap, level,
 * landing, objective and scaling settings. They differ only in their four waves.
 */
package com.dragonminez.champions.galactic;

import java.util.LinkedHashMap;
import java.util.Map;

/** Definições de invasão padrão, em JSON, por id. */
final class GalacticDefaults {

    private GalacticDefaults() {
    }

    static Map<String, String> files() {
        // A new LinkedHashMap is built on every call, so callers always see the Cooler squadron
        // before the Ginyu force and may change the map without touching the constants.
        Map<String, String> m = new LinkedHashMap<>();
        // Each key repeats the "id" field inside its JSON, which keeps lookups by key and the
        // definition's own id in agreement.
        m.put("esquadrao_cooler_terra", ESQUADRAO);
        m.put("forca_ginyu_namek", FORCA_GINYU);
        return m;
    }

    /**
     * Four waves with delays of 0, 15, 15 and 20 seconds. Their base counts add up to 8, 9, 6 and
     * 3, which is 26 units, below the maxAlive of 40. Named leaders set countPerPlayer to 0
     * explicitly. Only the final wave carries an announce key (prefixed with @), and it holds the
     * one unit ranked boss, which is also the only unit with glowing set.
     */
    private static final String ESQUADRAO = """
            {
              "id": "esquadrao_cooler_terra",
              "name": {"pt_br": "Esquadrão de Cooler", "en_us": "Cooler's Armored Squadron", "es_es": "Escuadrón de Cooler", "fr_fr": "Escadron de Cooler"},
              "prepareSeconds": 90,
              "timeLimitSeconds": 900,
              "maxAlive": 40,
              "level": "auto",
              "levelFactor": 1.0,
              "landing": {"minDistance": 20, "maxDistance": 48, "groups": 5},
              "objective": {"radius": 10, "capacity": 900, "pressurePerUnit": 1},
              "scaling": {"healthPerPlayer": 0.25, "damagePerPlayer": 0.06, "countPerPlayer": 0.6, "playerRadius": 160},
              "waves": [
                {"delaySeconds": 0, "units": [{"entity": "dragonminez:saga_friezasoldier01", "count": 8}]},
                {"delaySeconds": 15, "units": [
                  {"entity": "dragonminez:saga_friezasoldier02", "count": 6},
                  {"entity": "dragonminez:saga_friezasoldier03", "count": 3, "rank": "elite"}]},
                {"delaySeconds": 15, "units": [
                  {"entity": "dragonminez:saga_friezasoldier03", "count": 5},
                  {"entity": "dragonminez:saga_salza", "count": 1, "countPerPlayer": 0, "rank": "elite"}]},
                {"delaySeconds": 20, "announce": "@dragonminez.invasion.boss_incoming", "units": [
                  {"entity": "dragonminez:saga_cooler", "count": 1, "countPerPlayer": 0, "rank": "boss", "glowing": true},
                  {"entity": "dragonminez:saga_neiz", "count": 1, "countPerPlayer": 0, "rank": "elite"},
                  {"entity": "dragonminez:saga_dore", "count": 1, "countPerPlayer": 0, "rank": "elite"}]}
              ]
            }""";

    /**
     * Matches the Cooler definition in every field outside the waves. The second wave has 2 elite
     * soldiers instead of 3, and the third wave is four named elites with countPerPlayer 0. The
     * boss wave pairs the glowing boss with 2 elite soldiers that keep per-player scaling, so the
     * base counts total 8 + 8 + 4 + 3 = 23.
     */
    private static final String FORCA_GINYU = """
            {
              "id": "forca_ginyu_namek",
              "name": {"pt_br": "Força Ginyu", "en_us": "Ginyu Force", "es_es": "Fuerzas Especiales Ginyu", "fr_fr": "Commando Ginyu"},
              "prepareSeconds": 90,
              "timeLimitSeconds": 900,
              "maxAlive": 40,
              "level": "auto",
              "levelFactor": 1.0,
              "landing": {"minDistance": 20, "maxDistance": 48, "groups": 5},
              "objective": {"radius": 10, "capacity": 900, "pressurePerUnit": 1},
              "scaling": {"healthPerPlayer": 0.25, "damagePerPlayer": 0.06, "countPerPlayer": 0.6, "playerRadius": 160},
              "waves": [
                {"delaySeconds": 0, "units": [{"entity": "dragonminez:saga_friezasoldier01", "count": 8}]},
                {"delaySeconds": 15, "units": [
                  {"entity": "dragonminez:saga_friezasoldier02", "count": 6},
                  {"entity": "dragonminez:saga_friezasoldier03", "count": 2, "rank": "elite"}]},
                {"delaySeconds": 15, "units": [
                  {"entity": "dragonminez:saga_guldo", "count": 1, "countPerPlayer": 0, "rank": "elite"},
                  {"entity": "dragonminez:saga_burter", "count": 1, "countPerPlayer": 0, "rank": "elite"},
                  {"entity": "dragonminez:saga_jeice", "count": 1, "countPerPlayer": 0, "rank": "elite"},
                  {"entity": "dragonminez:saga_recoome", "count": 1, "countPerPlayer": 0, "rank": "elite"}]},
                {"delaySeconds": 20, "announce": "@dragonminez.invasion.boss_incoming", "units": [
                  {"entity": "dragonminez:saga_ginyu", "count": 1, "countPerPlayer": 0, "rank": "boss", "glowing": true},
                  {"entity": "dragonminez:saga_friezasoldier03", "count": 2, "rank": "elite"}]}
              ]
            }""";
}

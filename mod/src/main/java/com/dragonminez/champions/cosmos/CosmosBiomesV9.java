/*
 * Holds two lookup tables that are built once when the class loads. One maps each listed biome to
 * a Def: two doubles, a Relevo and a peso. The other maps each climate to a Pool of biomes. The
 * static block fills both through the private def and pool writers, and code in the package reads
 * them through the one-argument overloads of the same names. The writers are private and only the
 * static block calls them, so the tables never change after class initialization.
 */
package com.dragonminez.champions.cosmos;

import java.util.EnumMap;
import java.util.List;
import java.util.Map;

/**
 * Only static members and a private constructor, so the class serves purely as a holder and is
 * never instantiated.
 */
final class CosmosBiomesV9 {

    private CosmosBiomesV9() {
    }

    /**
     * Every one of the eleven constants is assigned to at least one biome below. PICOS, MESA and
     * CRISTALINO are each used by exactly one biome (ESPINHOS_DE_GELO, CANION_ESTRATIFICADO and
     * CRISTAIS).
     */
    enum Relevo { PLANO, SUAVE, COLINAS, ACIDENTADO, PICOS, PLANALTO, MESA, DUNAS, PANTANOSO, CRATERAS, CRISTALINO }

    /**
     * Across the registered biomes, t ranges from -0.95 (GELEIRA) to 0.95 (OBSIDIANA) and h from
     * -0.80 (DUNAS) to 0.95 (PANTANO). The peso values run from 0.45 (FONTES_TERMAIS) up to 1.0.
     */
    record Def(double t, double h, Relevo relevo, double peso) {
    }

    /**
     * The nucleo list carries no weights. Each opcionais or convidados entry carries its own
     * double. In the tables below, optional weights run from 0.25 to 0.7 and guest weights only
     * from 0.15 to 0.3. The record stores the given collections as they are, and since they come
     * from List.of and Map.of they cannot be modified.
     */
    record Pool(List<CosmosVariedTerrain.Bioma> nucleo,
                Map<CosmosVariedTerrain.Bioma, Double> opcionais,
                Map<CosmosVariedTerrain.Bioma, Double> convidados) {
    }

    /**
     * An EnumMap keyed by the biome enum, so get on a biome that was never registered returns null
     * instead of throwing.
     */
    private static final Map<CosmosVariedTerrain.Bioma, Def> DEFS =
            new EnumMap<>(CosmosVariedTerrain.Bioma.class);
    /**
     * The field initializers must stay above the static block. Java runs static initializers in
     * textual order, so moving the block first would make the def and pool writers hit a null map.
     */
    private static final Map<CosmosPlanetClimate, Pool> POOLS =
            new EnumMap<>(CosmosPlanetClimate.class);

    static {
        // Several biomes are shared by more than one climate pool, for example FONTES_TERMAIS
        // appears in five. Each biome still has exactly one Def, so changing a line here affects
        // every climate that lists it.
        def(CosmosVariedTerrain.Bioma.CAMPINA, 0.25, -0.05, Relevo.SUAVE, 1.0);
        def(CosmosVariedTerrain.Bioma.PRADARIA_FLORIDA, 0.35, 0.15, Relevo.SUAVE, 0.8);
        def(CosmosVariedTerrain.Bioma.CAMPOS_DE_LAVANDA, 0.45, -0.30, Relevo.SUAVE, 0.5);
        def(CosmosVariedTerrain.Bioma.FLORESTA, 0.20, 0.45, Relevo.COLINAS, 1.0);
        def(CosmosVariedTerrain.Bioma.BOSQUE_DE_BETULAS, 0.02, 0.25, Relevo.COLINAS, 0.9);
        def(CosmosVariedTerrain.Bioma.BOSQUE_OUTONAL, -0.15, 0.15, Relevo.COLINAS, 0.9);
        def(CosmosVariedTerrain.Bioma.BOSQUE_DE_CEREJEIRAS, 0.12, -0.05, Relevo.ACIDENTADO, 0.5);
        def(CosmosVariedTerrain.Bioma.FLORESTA_ANTIGA, 0.12, 0.85, Relevo.COLINAS, 0.7);
        def(CosmosVariedTerrain.Bioma.SEQUOIAL, -0.20, 0.65, Relevo.ACIDENTADO, 0.7);
        def(CosmosVariedTerrain.Bioma.TAIGA, -0.50, 0.30, Relevo.COLINAS, 1.0);
        def(CosmosVariedTerrain.Bioma.TAIGA_GIGANTE, -0.45, 0.70, Relevo.COLINAS, 0.7);
        def(CosmosVariedTerrain.Bioma.SAVANA, 0.75, -0.45, Relevo.PLANALTO, 0.8);
        def(CosmosVariedTerrain.Bioma.SALGUEIRAL, 0.40, 0.90, Relevo.PANTANOSO, 0.7);
        def(CosmosVariedTerrain.Bioma.PLANALTO_ALTO, -0.05, -0.45, Relevo.PLANALTO, 0.6);
        def(CosmosVariedTerrain.Bioma.CAMPOS_DE_NAMEK, 0.30, 0.40, Relevo.SUAVE, 0.8);
        def(CosmosVariedTerrain.Bioma.DUNAS, 0.85, -0.80, Relevo.DUNAS, 1.0);
        def(CosmosVariedTerrain.Bioma.PEDREGAL, 0.60, -0.25, Relevo.ACIDENTADO, 0.8);
        def(CosmosVariedTerrain.Bioma.PLANALTO, 0.70, -0.55, Relevo.PLANALTO, 0.8);
        def(CosmosVariedTerrain.Bioma.CANION_ESTRATIFICADO, 0.60, -0.45, Relevo.MESA, 0.8);
        def(CosmosVariedTerrain.Bioma.ERMO, 0.50, -0.65, Relevo.SUAVE, 0.7);
        def(CosmosVariedTerrain.Bioma.FONTES_TERMAIS, 0.40, 0.25, Relevo.SUAVE, 0.45);
        def(CosmosVariedTerrain.Bioma.DESERTO_VERMELHO, 0.70, -0.65, Relevo.SUAVE, 1.0);
        def(CosmosVariedTerrain.Bioma.PLANALTO_VERMELHO, 0.55, -0.35, Relevo.PLANALTO, 0.8);
        def(CosmosVariedTerrain.Bioma.CRATERAS, 0.40, -0.20, Relevo.CRATERAS, 0.7);
        def(CosmosVariedTerrain.Bioma.TUNDRA, -0.70, -0.30, Relevo.SUAVE, 1.0);
        def(CosmosVariedTerrain.Bioma.TAIGA_NEVADA, -0.65, 0.40, Relevo.COLINAS, 1.0);
        def(CosmosVariedTerrain.Bioma.GELEIRA, -0.95, 0.10, Relevo.PLANO, 0.8);
        def(CosmosVariedTerrain.Bioma.ESPINHOS_DE_GELO, -0.85, -0.55, Relevo.PICOS, 0.6);
        def(CosmosVariedTerrain.Bioma.BASALTO, 0.90, -0.20, Relevo.ACIDENTADO, 1.0);
        def(CosmosVariedTerrain.Bioma.CINZAS, 0.80, 0.30, Relevo.SUAVE, 1.0);
        def(CosmosVariedTerrain.Bioma.OBSIDIANA, 0.95, -0.60, Relevo.PLANO, 0.7);
        def(CosmosVariedTerrain.Bioma.CRISTAIS, 0.20, 0.20, Relevo.CRISTALINO, 1.0);
        def(CosmosVariedTerrain.Bioma.TUFO, 0.00, -0.30, Relevo.ACIDENTADO, 1.0);
        def(CosmosVariedTerrain.Bioma.GEODO, 0.30, 0.60, Relevo.COLINAS, 0.9);
        def(CosmosVariedTerrain.Bioma.ILHA, 0.60, 0.30, Relevo.COLINAS, 1.0);
        def(CosmosVariedTerrain.Bioma.FALESIA, 0.30, -0.20, Relevo.ACIDENTADO, 0.8);
        def(CosmosVariedTerrain.Bioma.MANGUEZAL, 0.70, 0.80, Relevo.PANTANOSO, 0.7);
        def(CosmosVariedTerrain.Bioma.SELVA_DISTORCIDA, 0.30, 0.60, Relevo.COLINAS, 1.0);
        def(CosmosVariedTerrain.Bioma.FLORESTA_CARMESIM, 0.70, 0.20, Relevo.COLINAS, 1.0);
        def(CosmosVariedTerrain.Bioma.CAMPO_FUNGICO, 0.20, 0.90, Relevo.SUAVE, 0.9);
        def(CosmosVariedTerrain.Bioma.JARDIM_DE_MUSGO, 0.00, 0.40, Relevo.SUAVE, 0.9);
        def(CosmosVariedTerrain.Bioma.PANTANO, 0.50, 0.95, Relevo.PANTANOSO, 0.8);
        def(CosmosVariedTerrain.Bioma.REGOLITO, 0.00, -0.20, Relevo.CRATERAS, 1.0);
        def(CosmosVariedTerrain.Bioma.MARE, 0.00, 0.40, Relevo.PLANO, 0.8);
        def(CosmosVariedTerrain.Bioma.CRATERA_LUNAR, 0.00, -0.60, Relevo.CRATERAS, 0.8);

        // Map.of only has overloads for up to ten pairs, and this optional map already uses all
        // ten. An eleventh entry would need Map.ofEntries. Map.of also throws
        // IllegalArgumentException on a repeated key, which would fail class initialization.
        pool(CosmosPlanetClimate.TEMPERATE,
                List.of(CosmosVariedTerrain.Bioma.CAMPINA, CosmosVariedTerrain.Bioma.FLORESTA, CosmosVariedTerrain.Bioma.TAIGA),
                Map.of(CosmosVariedTerrain.Bioma.PRADARIA_FLORIDA, 0.7, CosmosVariedTerrain.Bioma.BOSQUE_DE_BETULAS, 0.6,
                        CosmosVariedTerrain.Bioma.BOSQUE_OUTONAL, 0.5, CosmosVariedTerrain.Bioma.SEQUOIAL, 0.35,
                        CosmosVariedTerrain.Bioma.FLORESTA_ANTIGA, 0.4, CosmosVariedTerrain.Bioma.CAMPOS_DE_LAVANDA, 0.3,
                        CosmosVariedTerrain.Bioma.BOSQUE_DE_CEREJEIRAS, 0.35, CosmosVariedTerrain.Bioma.SALGUEIRAL, 0.45,
                        CosmosVariedTerrain.Bioma.PLANALTO_ALTO, 0.45, CosmosVariedTerrain.Bioma.TAIGA_GIGANTE, 0.35),
                Map.of(CosmosVariedTerrain.Bioma.SAVANA, 0.3, CosmosVariedTerrain.Bioma.CAMPOS_DE_NAMEK, 0.2,
                        CosmosVariedTerrain.Bioma.PEDREGAL, 0.15));

        pool(CosmosPlanetClimate.ARID,
                List.of(CosmosVariedTerrain.Bioma.DUNAS, CosmosVariedTerrain.Bioma.PEDREGAL, CosmosVariedTerrain.Bioma.PLANALTO),
                Map.of(CosmosVariedTerrain.Bioma.CANION_ESTRATIFICADO, 0.7, CosmosVariedTerrain.Bioma.ERMO, 0.5,
                        CosmosVariedTerrain.Bioma.FONTES_TERMAIS, 0.3, CosmosVariedTerrain.Bioma.SAVANA, 0.45),
                Map.of(CosmosVariedTerrain.Bioma.DESERTO_VERMELHO, 0.25, CosmosVariedTerrain.Bioma.CRATERAS, 0.15));

        pool(CosmosPlanetClimate.BARREN,
                List.of(CosmosVariedTerrain.Bioma.DESERTO_VERMELHO, CosmosVariedTerrain.Bioma.PLANALTO_VERMELHO, CosmosVariedTerrain.Bioma.CRATERAS),
                Map.of(CosmosVariedTerrain.Bioma.CANION_ESTRATIFICADO, 0.7, CosmosVariedTerrain.Bioma.ERMO, 0.6,
                        CosmosVariedTerrain.Bioma.FONTES_TERMAIS, 0.25),
                Map.of(CosmosVariedTerrain.Bioma.DUNAS, 0.25, CosmosVariedTerrain.Bioma.TUFO, 0.15));

        pool(CosmosPlanetClimate.FROZEN,
                List.of(CosmosVariedTerrain.Bioma.TUNDRA, CosmosVariedTerrain.Bioma.TAIGA_NEVADA, CosmosVariedTerrain.Bioma.GELEIRA),
                Map.of(CosmosVariedTerrain.Bioma.ESPINHOS_DE_GELO, 0.55, CosmosVariedTerrain.Bioma.TAIGA_GIGANTE, 0.45,
                        CosmosVariedTerrain.Bioma.PLANALTO_ALTO, 0.3),
                Map.of(CosmosVariedTerrain.Bioma.TAIGA, 0.3, CosmosVariedTerrain.Bioma.FONTES_TERMAIS, 0.2));

        pool(CosmosPlanetClimate.VOLCANIC,
                List.of(CosmosVariedTerrain.Bioma.BASALTO, CosmosVariedTerrain.Bioma.CINZAS, CosmosVariedTerrain.Bioma.OBSIDIANA),
                Map.of(CosmosVariedTerrain.Bioma.ERMO, 0.5, CosmosVariedTerrain.Bioma.FONTES_TERMAIS, 0.5),
                Map.of(CosmosVariedTerrain.Bioma.CANION_ESTRATIFICADO, 0.3, CosmosVariedTerrain.Bioma.PEDREGAL, 0.2));

        pool(CosmosPlanetClimate.CRYSTALLINE,
                List.of(CosmosVariedTerrain.Bioma.CRISTAIS, CosmosVariedTerrain.Bioma.TUFO, CosmosVariedTerrain.Bioma.GEODO),
                Map.of(CosmosVariedTerrain.Bioma.JARDIM_DE_MUSGO, 0.3, CosmosVariedTerrain.Bioma.FONTES_TERMAIS, 0.3),
                Map.of(CosmosVariedTerrain.Bioma.TUNDRA, 0.2, CosmosVariedTerrain.Bioma.BOSQUE_DE_CEREJEIRAS, 0.2));

        pool(CosmosPlanetClimate.OCEANIC,
                List.of(CosmosVariedTerrain.Bioma.ILHA, CosmosVariedTerrain.Bioma.FALESIA),
                Map.of(CosmosVariedTerrain.Bioma.MANGUEZAL, 0.6, CosmosVariedTerrain.Bioma.FLORESTA, 0.4,
                        CosmosVariedTerrain.Bioma.CAMPINA, 0.35, CosmosVariedTerrain.Bioma.SALGUEIRAL, 0.3),
                Map.of(CosmosVariedTerrain.Bioma.CAMPOS_DE_NAMEK, 0.3, CosmosVariedTerrain.Bioma.SAVANA, 0.2,
                        CosmosVariedTerrain.Bioma.BOSQUE_DE_CEREJEIRAS, 0.2));

        pool(CosmosPlanetClimate.ALIEN,
                List.of(CosmosVariedTerrain.Bioma.SELVA_DISTORCIDA, CosmosVariedTerrain.Bioma.FLORESTA_CARMESIM,
                        CosmosVariedTerrain.Bioma.CAMPO_FUNGICO, CosmosVariedTerrain.Bioma.JARDIM_DE_MUSGO),
                Map.of(CosmosVariedTerrain.Bioma.PANTANO, 0.6, CosmosVariedTerrain.Bioma.CAMPOS_DE_NAMEK, 0.45),
                Map.of(CosmosVariedTerrain.Bioma.CRISTAIS, 0.2, CosmosVariedTerrain.Bioma.SALGUEIRAL, 0.2));

        // LUNAR and GAS pass empty maps rather than null, so readers get a Pool whose opcionais
        // and convidados can be iterated without a null check.
        pool(CosmosPlanetClimate.LUNAR,
                List.of(CosmosVariedTerrain.Bioma.REGOLITO, CosmosVariedTerrain.Bioma.MARE, CosmosVariedTerrain.Bioma.CRATERA_LUNAR),
                Map.of(), Map.of());

        pool(CosmosPlanetClimate.GAS,
                List.of(CosmosVariedTerrain.Bioma.MAR_DE_NUVENS),
                Map.of(), Map.of());
    }

    /**
     * Uses put, so registering the same biome twice silently keeps the later Def.
     */
    private static void def(CosmosVariedTerrain.Bioma b, double t, double h, Relevo relevo, double peso) {
        DEFS.put(b, new Def(t, h, relevo, peso));
    }

    /**
     * Shares its name with the one-argument reader below; only this four-argument form writes. A
     * repeated climate replaces the earlier Pool.
     */
    private static void pool(CosmosPlanetClimate c,
                             List<CosmosVariedTerrain.Bioma> core,
                             Map<CosmosVariedTerrain.Bioma, Double> optional,
                             Map<CosmosVariedTerrain.Bioma, Double> guests) {
        POOLS.put(c, new Pool(core, optional, guests));
    }

    /**
     * Returns null for any biome that has no def(...) line in the static block, so callers must
     * handle a missing entry.
     */
    static Def def(CosmosVariedTerrain.Bioma b) {
        return DEFS.get(b);
    }

    /**
     * Returns null for a climate with no pool(...) call. Iteration order over the returned Map.of
     * maps is unspecified, so code that walks opcionais or convidados should not rely on the order
     * the entries were written here.
     */
    static Pool pool(CosmosPlanetClimate c) {
        return POOLS.get(c);
    }
}

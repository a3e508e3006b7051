package com.dragonminez.champions.cosmos;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public final class CosmosPlanetBiomes {
    public static final String NAMESPACE = "dragonminez";
    public static final String FOLDER = "planeta/";

    private static final String[] VERDES = {"", "_esmeralda", "_outonal"};
    private static final String[] MARES = {"", "_turquesa", "_violeta"};
    private static final String[] UNICA = {""};

    private CosmosPlanetBiomes() {
    }

    public static int variante(long seed) {
        // unit*3 lies in [0, 3), so the cap at 2 only guards the top edge.
        return Math.min(2, (int) (CosmosPlanetClimate.unit(seed, 2115678478L) * 3));
    }

    public static String[] sufixos(CosmosVariedTerrain.Bioma b) {
        return switch (b) {
            case CAMPINA, FLORESTA, TAIGA, ENCOSTA, LAGO, OASIS, PANTANO -> VERDES;
            case MAR_PROFUNDO, RECIFE, PRAIA, ILHA, FALESIA -> MARES;
            default -> UNICA;
        };
    }

    public static String path(CosmosVariedTerrain.Bioma b, int variante) {
        String[] v = sufixos(b);
        // floorMod wraps the variant into the suffix count, so single-suffix biomes ignore it:
        // variant 2 with UNICA gives index 0, the plain name.
        return FOLDER + b.name().toLowerCase(Locale.ROOT) + v[Math.floorMod(variante, v.length)];
    }

    public static List<String> todos() {
        List<String> out = new ArrayList<>();
        for (CosmosVariedTerrain.Bioma b : CosmosVariedTerrain.Bioma.values()) {
            // Walks every suffix of every biome, so the list covers each value path can return.
            for (String s : sufixos(b)) out.add(FOLDER + b.name().toLowerCase(Locale.ROOT) + s);
        }
        return out;
    }
}

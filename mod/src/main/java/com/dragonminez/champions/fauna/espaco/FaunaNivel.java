package com.dragonminez.champions.fauna.espaco;

import com.dragonminez.champions.fauna.espaco.config.FaunaEspacoConfig;
import com.dragonminez.champions.planet.PlanetPower;
import com.dragonminez.champions.planet.PlanetPowerConfig;
import com.google.gson.JsonObject;

/**
 * Nível da fauna num ponto: nível do planeta pela distância horizontal à
 * origem, com bônus nas profundezas e teto opcional.
 */
public final class FaunaNivel {

    private FaunaNivel() {}

    /** Teto do nível. 0 = sem teto. */
    public static final int TETO = 0;

    /** Acréscimo nas profundezas. */
    public static final int BONUS_PROFUNDEZAS = 2;

    /** Topo e fundo da janela de profundezas. */
    public static final double PROFUNDEZAS_TOPO = -1500.0;
    public static final double PROFUNDEZAS_FUNDO = -9000.0;

    /** Núcleo: nível num ponto, limitado a [1, Integer.MAX_VALUE]. */
    public static int nivel(PlanetPowerConfig cfg, double x, double y, double z, long semente,
                            int teto, int bonusProfundezas, double topo, double fundo) {
        double dh = Math.hypot(x, z);
        long n = PlanetPower.levelFor(cfg, dh, semente, null);
        // The window is inclusive at both ends, with topo above fundo. A negative bonus is treated
        // as 0.
        if (y <= topo && y >= fundo) n += Math.max(0, bonusProfundezas);
        // A teto of 0 or below disables the cap. Example: a base of 5 at y=-2000 becomes 7, and a
        // teto of 6 brings it down to 6.
        if (teto > 0) n = Math.min(teto, n);
        // Clamps the long into int range and raises anything below 1 to 1 before the cast.
        return (int) Math.max(1, Math.min(Integer.MAX_VALUE, n));
    }

    public static int nivel(double x, double y, double z, long semente) {
        // The top of the window is read from the "pop" section, while the bottom always uses
        // PROFUNDEZAS_FUNDO.
        return nivel(PlanetPower.config(), x, y, z, semente,
                (int) FaunaEspacoConfig.inteiro("nivel", "teto", TETO),
                (int) FaunaEspacoConfig.inteiro("nivel", "profundezas_bonus", BONUS_PROFUNDEZAS),
                FaunaEspacoConfig.numero("pop", "profundezas_topo", PROFUNDEZAS_TOPO), PROFUNDEZAS_FUNDO);
    }

    /** Se a altura está dentro da janela de profundezas. */
    public static boolean profundezas(double y) {
        return y <= FaunaEspacoConfig.numero("pop", "profundezas_topo", PROFUNDEZAS_TOPO)
                && y >= PROFUNDEZAS_FUNDO;
    }

    public static JsonObject padrao() {
        JsonObject j = new JsonObject();
        j.addProperty("teto", TETO);
        j.addProperty("profundezas_bonus", BONUS_PROFUNDEZAS);
        return j;
    }
}

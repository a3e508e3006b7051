/*
 * Entry points into the ship setup: cfg returns the shared config, ancora resolves the anchor from
 * the "terra" place of the NPC saga config, and naDimensao tests whether a level is the anchor's
 * dimension.
 */
package com.dragonminez.champions.sagasuper.navio;

import com.dragonminez.champions.sagasuper.npcs.NpcsSagaConfig;

import net.minecraft.world.level.Level;

public final class NavioSaga {

    private NavioSaga() {}

    public static NavioSagaConfig cfg() {
        return NavioSagaConfig.get();
    }

    /**
     * Any failure while resolving yields null, which callers treat as no ship.
     */
    public static NavioSagaConfig.Ancora ancora() {
        try {
            return cfg().resolver(lugarS1());
        } catch (Throwable t) {
            return null;
        }
    }

    public static NavioSagaConfig.LugarS1 lugarS1() {
        try {
            NpcsSagaConfig s1 = NpcsSagaConfig.get();
            // Null when the NPC saga config is inactive or has no "terra" place.
            if (s1 == null || !s1.ativo || s1.lugares == null) return null;
            NpcsSagaConfig.LugarInstalado terra = s1.lugares.get("terra");
            if (terra == null) return null;
            return new NavioSagaConfig.LugarS1(terra.dimensao, terra.ancora, terra.modo);
        } catch (Throwable t) {
            return null;
        }
    }

    public static boolean naDimensao(NavioSagaConfig.Ancora ancora, Level nivel) {
        // Compares the anchor's dimension string with the string form of the level's dimension
        // identifier.
        return ancora != null && nivel != null
                && ancora.dimensao().equals(nivel.m_46472_().m_135782_().toString());
    }
}

/*
 * Maps a mastery value plus extra steps to a kit level, from PAINEL (0) up to DESPERTO (3), using
 * thresholds from the config.
 */
package com.dragonminez.champions.divino;

public final class KitDivino {

    public static final int PAINEL = 0;

    public static final int DOM = 1;

    public static final int SEGUNDO = 2;

    public static final int DESPERTO = 3;

    private KitDivino() {
    }

    /**
     * The highest threshold met gives the base, and steps add to it. For example, mastery past
     * limiarDom plus 5 steps caps at DESPERTO (3). Non-finite mastery counts as 0 and negative
     * steps as 0.
     */
    public static int nivel(double maestria, double limiarDom, double limiarSegundo,
                            double limiarDesperto, int degraus) {
        double m = Double.isFinite(maestria) ? maestria : 0.0;
        int base = m >= limiarDesperto ? DESPERTO
                : m >= limiarSegundo ? SEGUNDO
                : m >= limiarDom ? DOM
                : PAINEL;
        return Math.max(PAINEL, Math.min(DESPERTO, base + Math.max(0, degraus)));
    }

    /**
     * Steps are capped by degrausMax first; cfg must be non-null here.
     */
    public static int nivel(double maestria, DivinoConfig cfg, int degraus) {
        return nivel(maestria, cfg.maestriaDom, cfg.maestriaSegundoEfeito,
                cfg.maestriaDesperto, Math.min(degraus, cfg.degrausMax));
    }

    /**
     * The gift is locked below DOM; a null config never locks.
     */
    public static boolean domTravado(double maestria, DivinoConfig cfg, int degraus) {
        return cfg != null && nivel(maestria, cfg, degraus) < DOM;
    }
}

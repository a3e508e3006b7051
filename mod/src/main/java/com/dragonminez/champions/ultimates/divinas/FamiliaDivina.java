/*
 * Lists the four divine families. Each carries two PvP flags, which are false only for CONTRA,
 * plus a lowercase id and a position counted from 12.
 */
package com.dragonminez.champions.ultimates.divinas;

import java.util.Locale;

/** As quatro famílias das ultimates divinas. */
public enum FamiliaDivina {
    CONTRA(false, false),
    ATRASO(true, true),
    CAMPO(true, true),
    CAPTURA(true, true);

    public final boolean declaraNoPvp;
    public final boolean expostoNoPvp;

    FamiliaDivina(boolean declaraNoPvp, boolean expostoNoPvp) {
        this.declaraNoPvp = declaraNoPvp;
        this.expostoNoPvp = expostoNoPvp;
    }

    public String nomeFamily() {
        return name();
    }

    public String id() {
        return name().toLowerCase(Locale.ROOT);
    }

    /** Posição da família, contada a partir de 12. */
    public int ordinalFamily() {
        // Ordinals 0 to 3 map to 12 to 15, so CONTRA gives 12 and CAPTURA gives 15.
        return 12 + ordinal();
    }
}

/*
 * The three seals. Their ordinals index per-seal arrays in MedidorJogador, so their order matters.
 */
package com.dragonminez.champions.sintonia.logica;

import java.util.Locale;

public enum Selo {

    SENTIR("sentir", 0xFFD9DEE6),

    CONTER("conter", 0xFFFFC857),

    SUSTENTAR("sustentar", 0xFFFF6A3D);

    public final String id;
    public final int cor;

    Selo(String id, int cor) {
        this.id = id;
        this.cor = cor;
    }


    /**
     * Trims and lowercases before matching. A null or unknown id gives null.
     */
    public static Selo porId(String id) {
        if (id == null) {
            return null;
        }
        String n = id.trim().toLowerCase(Locale.ROOT);
        for (Selo s : values()) {
            if (s.id.equals(n)) {
                return s;
            }
        }
        return null;
    }
}

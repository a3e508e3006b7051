/*
 * Two boss categories, each with a lower-case id taken from its constant name.
 */
package com.dragonminez.champions.bosses.comum;

import java.util.Locale;

/** Categoria de boss. */
public enum BossCategoria {
    MUNDIAL,
    UNIVERSAL;

    public String id() {
        return name().toLowerCase(Locale.ROOT);
    }
}

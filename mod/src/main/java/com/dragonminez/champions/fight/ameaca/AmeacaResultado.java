/*
 * Outcomes AmeacaRegras.classificar assigns when a threat is resolved.
 */
package com.dragonminez.champions.fight.ameaca;

public enum AmeacaResultado {
    NADA,

    PERFEITO,

    CEDO,

    TARDE,

    GUARDA,

    CLASH
}

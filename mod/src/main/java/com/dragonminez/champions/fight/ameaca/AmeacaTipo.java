package com.dragonminez.champions.fight.ameaca;

/** Tipo da carga; o ordinal vai no payload das ameaças. */
public enum AmeacaTipo {
    /**
     * Order is part of the network payload; reordering changes the meaning of ordinals already in
     * use.
     */
    ULTIMATE,
    SUPER_DASH
}

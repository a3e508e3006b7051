/*
 * Declares six constants with no fields or methods, ordered as listed.
 */
package com.dragonminez.champions.cosmos;

public enum CosmosDominionRelation {
    NONE,
    FREE,
    OWN,
    RIVAL,
    CONTESTED,
    HIDDEN
}

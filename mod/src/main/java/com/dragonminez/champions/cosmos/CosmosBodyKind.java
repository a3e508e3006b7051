/*
 * Body kinds; landable() is true only for PLANET, MOON and RINGED_PLANET.
 */
package com.dragonminez.champions.cosmos;

public enum CosmosBodyKind {
    PLANET, MOON, GAS_GIANT, RINGED_PLANET, STAR, ASTEROID;
    public boolean landable() { return this == PLANET || this == MOON || this == RINGED_PLANET; }
}

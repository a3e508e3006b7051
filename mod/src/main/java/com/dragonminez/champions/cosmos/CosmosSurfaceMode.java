/*
 * Names the four surface modes, from a canonical dimension to dedicated instance cells.
 */
package com.dragonminez.champions.cosmos;

public enum CosmosSurfaceMode {
    CANONICAL_DIMENSION,
    SHARED_CELL,
    INSTANCE_CELL,
    DEDICATED_INSTANCE_CELL
}

/*
 * Declares nine constants with no fields or methods, ordered as listed.
 */
package com.dragonminez.champions.cosmos;

public enum CosmosDestructionDisplay {
    UNKNOWN,
    DESTRUCTIBLE,
    INDESTRUCTIBLE,
    PROTECTED,
    DISABLED,
    INSTANCE_ONLY,
    DESTROYING,
    DESTROYED,
    SHIELDED
}

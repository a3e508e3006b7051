/*
 * Declares three constants with no fields or methods, ordered as listed.
 */
package com.dragonminez.champions.cosmos;

public enum CosmosDestructionPolicy {
    INDESTRUCTIBLE,
    GLOBAL_PERSISTENT,
    INSTANCE_TEMPORARY
}

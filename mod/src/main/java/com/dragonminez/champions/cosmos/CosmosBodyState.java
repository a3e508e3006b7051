/*
 * Lifecycle states of a body. DESTABILIZING is the one state that is both enterable and
 * destructive.
 */
package com.dragonminez.champions.cosmos;

public enum CosmosBodyState {
    INTACT, DESTABILIZING, CRITICAL, DETONATING, DESTROYED, STABILIZED, RESTORING;
    public boolean enterable() { return this == INTACT || this == DESTABILIZING || this == STABILIZED; }
    public boolean destructive() { return this == DESTABILIZING || this == CRITICAL || this == DETONATING; }
}

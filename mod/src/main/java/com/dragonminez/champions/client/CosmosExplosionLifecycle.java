package com.dragonminez.champions.client;

import com.dragonminez.champions.cosmos.CosmosBodyState;

/** Decides when a cosmos body is hidden and whether its explosion tail outlives its removal. */
public final class CosmosExplosionLifecycle {
    private CosmosExplosionLifecycle() {}

    public static boolean hideBody(CosmosBodyState state, boolean explosionTracked) {
        // The body hides as soon as an explosion is tracked, whatever the state.
        return explosionTracked || state == CosmosBodyState.DETONATING || state == CosmosBodyState.DESTROYED;
    }

    public static boolean preserveTailOnRemoval(CosmosBodyState state) {
        // Only a DESTROYED body keeps its explosion tail after removal.
        return state == CosmosBodyState.DESTROYED;
    }
}

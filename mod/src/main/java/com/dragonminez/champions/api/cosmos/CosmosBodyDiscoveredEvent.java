/*
 * Hands a discovering player and the discovered body id to Forge event listeners; both are stored
 * unchanged, nulls included.
 */
package com.dragonminez.champions.api.cosmos;

import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.eventbus.api.Event;

/** Fired when a player discovers a cosmic body. */
public final class CosmosBodyDiscoveredEvent extends Event {
    private final ServerPlayer player;
    private final String bodyId;
    public CosmosBodyDiscoveredEvent(ServerPlayer player,String bodyId){this.player=player;this.bodyId=bodyId;}
    public ServerPlayer player(){return player;} public String bodyId(){return bodyId;}
}

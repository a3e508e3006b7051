/*
 * Tells Forge event listeners that a player restored a body, carrying the actor and body id
 * exactly as passed.
 */
package com.dragonminez.champions.api.cosmos;

import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.eventbus.api.Event;

public final class CosmosBodyRestoredEvent extends Event {
    private final ServerPlayer actor; private final String bodyId;
    public CosmosBodyRestoredEvent(ServerPlayer actor,String bodyId){this.actor=actor;this.bodyId=bodyId;}
    public ServerPlayer actor(){return actor;} public String bodyId(){return bodyId;}
}

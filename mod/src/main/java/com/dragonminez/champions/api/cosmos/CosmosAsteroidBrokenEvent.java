/*
 * Carries the player, body id and generation token of a broken asteroid to Forge event listeners,
 * as an immutable value with accessors.
 */
package com.dragonminez.champions.api.cosmos;

import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.eventbus.api.Event;

/** Fired when a player breaks an asteroid. */
public final class CosmosAsteroidBrokenEvent extends Event {
    private final ServerPlayer player; private final String bodyId; private final java.util.UUID generation;
    /**
     * A null body id is stored as an empty string, while the player and generation are kept as
     * given and may be null.
     */
    public CosmosAsteroidBrokenEvent(ServerPlayer player,String bodyId,java.util.UUID generation){this.player=player;this.bodyId=bodyId==null?"":bodyId;this.generation=generation;}
    public ServerPlayer player(){return player;} public String bodyId(){return bodyId;} public java.util.UUID generation(){return generation;}
}

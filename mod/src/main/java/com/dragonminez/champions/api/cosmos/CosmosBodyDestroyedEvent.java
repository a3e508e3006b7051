/*
 * Immutable record of a body's destruction: the initiating player, the body id and the destruction
 * session UUID, passed to Forge event listeners.
 */
package com.dragonminez.champions.api.cosmos;

import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.eventbus.api.Event;

/** Fired when a cosmic body is destroyed. */
public final class CosmosBodyDestroyedEvent extends Event {
    private final ServerPlayer initiator; private final String bodyId; private final java.util.UUID session;
    public CosmosBodyDestroyedEvent(ServerPlayer initiator, String bodyId, java.util.UUID session) {
        // Fields are stored as given, so unlike the asteroid events a null body id stays null.
        this.initiator=initiator; this.bodyId=bodyId; this.session=session;
    }
    public ServerPlayer initiator(){return initiator;} public String bodyId(){return bodyId;} public java.util.UUID session(){return session;}
}

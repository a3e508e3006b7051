/*
 * A Forge event reporting that a body in a destruction session moves from one CosmosBodyState to
 * another, along with the initiating player. It has no @Cancelable, and every field is set once in
 * the constructor and then only read.
 */
package com.dragonminez.champions.api.cosmos;

import com.dragonminez.champions.cosmos.CosmosBodyState;

import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.eventbus.api.Event;

public final class CosmosDestructionPhaseEvent extends Event {
    private final ServerPlayer initiator;
    private final String bodyId;
    private final UUID session;
    /**
     * Both previous and next are kept, so listeners can compare the two ends of the same
     * transition.
     */
    private final CosmosBodyState previous;
    private final CosmosBodyState next;

    public CosmosDestructionPhaseEvent(ServerPlayer initiator, String bodyId, UUID session,
                                       CosmosBodyState previous, CosmosBodyState next) {
        this.initiator = initiator;
        this.bodyId = bodyId;
        this.session = session;
        this.previous = previous;
        this.next = next;
    }

    public ServerPlayer initiator() { return initiator; }
    public String bodyId() { return bodyId; }
    public UUID session() { return session; }
    public CosmosBodyState previous() { return previous; }
    public CosmosBodyState next() { return next; }
}

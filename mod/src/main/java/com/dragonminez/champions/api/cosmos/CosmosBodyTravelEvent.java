/*
 * Cancelable Forge event naming a player, a body id and one travel action, so a listener can
 * cancel it.
 */
package com.dragonminez.champions.api.cosmos;

import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.eventbus.api.Cancelable;
import net.minecraftforge.eventbus.api.Event;

/** Cancelable hook for a player's travel action involving a cosmic body. */
@Cancelable
public final class CosmosBodyTravelEvent extends Event {
    /**
     * The four travel kinds this event can describe.
     */
    public enum Action { ENTER, LEAVE, ORBIT, NAVIGATE }
    private final ServerPlayer player; private final String bodyId; private final Action action;
    public CosmosBodyTravelEvent(ServerPlayer player, String bodyId, Action action) {
        this.player=player; this.bodyId=bodyId; this.action=action;
    }
    public ServerPlayer player(){return player;} public String bodyId(){return bodyId;} public Action action(){return action;}
}

/*
 * Describes damage a player deals to an asteroid: the body, the generation token, the exact amount
 * and whether it was a punch. Because the event is cancelable, a Forge listener can cancel it.
 */
package com.dragonminez.champions.api.cosmos;

import java.math.BigDecimal;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.eventbus.api.Cancelable;
import net.minecraftforge.eventbus.api.Event;

/** Cancelable hook for damage dealt by a player to an asteroid. */
@Cancelable
public final class CosmosAsteroidDamageEvent extends Event {
    private final ServerPlayer player; private final String bodyId; private final java.util.UUID generation;
    private final BigDecimal amount; private final boolean punch;
    public CosmosAsteroidDamageEvent(ServerPlayer player,String bodyId,java.util.UUID generation,BigDecimal amount,boolean punch){
        // A null body id and a null amount become an empty string and BigDecimal.ZERO, so
        // listeners can read them without null checks.
        this.player=player;this.bodyId=bodyId==null?"":bodyId;this.generation=generation;this.amount=amount==null?BigDecimal.ZERO:amount;this.punch=punch;
    }
    public ServerPlayer player(){return player;} public String bodyId(){return bodyId;} public java.util.UUID generation(){return generation;}
    public BigDecimal amount(){return amount;} public boolean punch(){return punch;}
}

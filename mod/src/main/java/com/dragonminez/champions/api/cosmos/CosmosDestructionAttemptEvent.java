/*
 * A cancelable Forge event carrying the player, body id, session and power of a destruction
 * attempt. Listeners veto it with deny(), which both clears the allowed flag and cancels the
 * event, so allowed() reports false whichever way the veto was applied.
 */
package com.dragonminez.champions.api.cosmos;

import java.math.BigDecimal;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.eventbus.api.Cancelable;
import net.minecraftforge.eventbus.api.Event;

@Cancelable
public final class CosmosDestructionAttemptEvent extends Event {
    private final ServerPlayer player;
    private final String bodyId;
    private final UUID session;
    private final BigDecimal power;
    private boolean allowed = true;

    public CosmosDestructionAttemptEvent(ServerPlayer player, String bodyId, UUID session, BigDecimal power) {
        this.player = player;
        this.bodyId = bodyId;
        this.session = session;
        this.power = power;
    }

    public ServerPlayer player() { return player; }
    public String bodyId() { return bodyId; }
    public UUID session() { return session; }
    public BigDecimal power() { return power; }
    /**
     * This is true only while neither deny() nor a direct setCanceled(true) has run.
     */
    public boolean allowed() { return allowed && !isCanceled(); }

    public void deny() {
        allowed = false;
        setCanceled(true);
    }
}

/*
 * A cancelable Forge event describing one player's contribution value to a body's destruction
 * session. Its Role is mutable, so listeners can reassign it to AMPLIFY, STABILIZE or IGNORE.
 */
package com.dragonminez.champions.api.cosmos;

import java.math.BigDecimal;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.eventbus.api.Cancelable;
import net.minecraftforge.eventbus.api.Event;

@Cancelable
public final class CosmosDestructionContributionEvent extends Event {
    public enum Role {
        AMPLIFY,
        STABILIZE,
        IGNORE
    }

    private final ServerPlayer player;
    private final String bodyId;
    private final UUID session;
    private final BigDecimal value;
    /**
     * The role is not final so that listeners can rewrite it. The constructor stores it as given,
     * even when it is null.
     */
    private Role role;

    public CosmosDestructionContributionEvent(ServerPlayer player, String bodyId, UUID session,
                                              BigDecimal value, Role role) {
        this.player = player;
        this.bodyId = bodyId;
        this.session = session;
        this.value = value;
        this.role = role;
    }

    public ServerPlayer player() { return player; }
    public String bodyId() { return bodyId; }
    public UUID session() { return session; }
    public BigDecimal value() { return value; }
    public Role role() { return role; }

    public void setRole(Role role) {
        // A null role becomes IGNORE, so after any setRole call role() never returns null.
        this.role = role == null ? Role.IGNORE : role;
    }
}

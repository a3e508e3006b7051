/*
 * Immutable Forge event marking the end of a combat session. It holds the server, the session id,
 * the ability name, a completed flag and a reason string, all fixed at construction and read
 * through record-style accessors. It is not cancelable, so listeners can only observe it.
 */
package com.dragonminez.champions.api.event;

import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraftforge.eventbus.api.Event;

public final class ChampionsCombatEndEvent extends Event {
    private final MinecraftServer server;
    private final UUID sessionId;
    private final String ability;
    /**
     * Stored apart from reason with no check that the two agree; reason is kept as passed, null
     * included.
     */
    private final boolean completed;
    private final String reason;

    public ChampionsCombatEndEvent(MinecraftServer server, UUID sessionId, String ability, boolean completed, String reason) {
        this.server = server;
        this.sessionId = sessionId;
        this.ability = ability;
        this.completed = completed;
        this.reason = reason;
    }

    public MinecraftServer server() { return server; }
    public UUID sessionId() { return sessionId; }
    public String ability() { return ability; }
    public boolean completed() { return completed; }
    public String reason() { return reason; }
}

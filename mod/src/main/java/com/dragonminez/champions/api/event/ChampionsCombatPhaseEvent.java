/*
 * Immutable Forge event reporting that a combat session moved from one phase to another. It
 * carries the server, the session id, the ability name and both phase names as plain strings.
 * Nothing is checked for null or validated, and listeners cannot cancel it.
 */
package com.dragonminez.champions.api.event;

import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraftforge.eventbus.api.Event;

public final class ChampionsCombatPhaseEvent extends Event {
    private final MinecraftServer server;
    private final UUID sessionId;
    private final String ability;
    private final String previousPhase;
    private final String phase;

    public ChampionsCombatPhaseEvent(MinecraftServer server, UUID sessionId, String ability, String previousPhase, String phase) {
        this.server = server;
        this.sessionId = sessionId;
        this.ability = ability;
        this.previousPhase = previousPhase;
        this.phase = phase;
    }

    public MinecraftServer server() { return server; }
    public UUID sessionId() { return sessionId; }
    public String ability() { return ability; }
    public String previousPhase() { return previousPhase; }
    public String phase() { return phase; }
}

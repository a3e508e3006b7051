/*
 * Cancelable Forge event for the start of a combat session. It holds the server, the session id,
 * the ability name and the participants keyed by UUID, and a listener may call setCanceled(true)
 * on it.
 */
package com.dragonminez.champions.api.event;

import java.util.Map;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraftforge.eventbus.api.Cancelable;
import net.minecraftforge.eventbus.api.Event;

@Cancelable
public final class ChampionsCombatStartEvent extends Event {
    private final MinecraftServer server;
    private final UUID sessionId;
    private final String ability;
    private final Map<UUID, String> participants;

    public ChampionsCombatStartEvent(MinecraftServer server, UUID sessionId, String ability, Map<UUID, String> participants) {
        this.server = server;
        this.sessionId = sessionId;
        this.ability = ability;
        // Map.copyOf takes an unmodifiable snapshot, so later edits to the caller's map don't show
        // through and participants() cannot be mutated. It throws NullPointerException if the map,
        // or any key or value in it, is null.
        this.participants = Map.copyOf(participants);
    }

    public MinecraftServer server() { return server; }
    public UUID sessionId() { return sessionId; }
    public String ability() { return ability; }
    public Map<UUID, String> participants() { return participants; }
}

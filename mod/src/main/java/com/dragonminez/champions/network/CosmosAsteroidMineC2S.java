/*
 * Carries a client-to-server request to mine an asteroid body, holding its id, a generation UUID
 * and a sequence number. The sending constructor and the buffer constructor go through the same
 * normalization, so values read from the network are bounded too. handle runs
 * ChampionsCosmosMiningService.minePunch on the server thread for the sending player.
 */
package com.dragonminez.champions.network;

import com.dragonminez.champions.cosmos.ChampionsCosmosMiningService;

import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.network.NetworkEvent;

public final class CosmosAsteroidMineC2S {
    private static final int MAX_ID = 128;

    private final String bodyId;
    private final UUID generation;
    private final int sequence;

    /**
     * bodyId is cut to 128 characters, with null becoming empty. A null generation becomes new
     * UUID(0, 0), and a negative sequence becomes 0, so -3 is stored as 0.
     */
    public CosmosAsteroidMineC2S(String bodyId, UUID generation, int sequence) {
        this.bodyId = bounded(bodyId);
        this.generation = generation == null ? new UUID(0L, 0L) : generation;
        this.sequence = Math.max(0, sequence);
    }

    public CosmosAsteroidMineC2S(FriendlyByteBuf buffer) {
        // Arguments are read in the order encode writes them: id, UUID, then sequence.
        this(buffer.m_130136_(MAX_ID), buffer.m_130259_(), buffer.m_130242_());
    }

    public String bodyId() {
        return bodyId;
    }

    public UUID generation() {
        return generation;
    }

    public int sequence() {
        return sequence;
    }

    public static void encode(CosmosAsteroidMineC2S value, FriendlyByteBuf buffer) {
        buffer.m_130072_(value.bodyId, MAX_ID);
        buffer.m_130077_(value.generation);
        buffer.m_130130_(value.sequence);
    }

    public static void handle(CosmosAsteroidMineC2S value, Supplier<NetworkEvent.Context> supplier) {
        var context = supplier.get();
        context.enqueueWork(() -> {
            // getSender() is checked first, and a packet with no sending player is dropped without
            // calling the mining service.
            if (context.getSender() != null) {
                ChampionsCosmosMiningService.minePunch(context.getSender(), value.bodyId, value.generation, value.sequence());
            }
        });
        context.setPacketHandled(true);
    }

    /**
     * Keeps at most MAX_ID leading characters, so a 200-character id keeps its first 128.
     */
    private static String bounded(String value) {
        if (value == null) return "";
        return value.substring(0, Math.min(MAX_ID, value.length()));
    }
}

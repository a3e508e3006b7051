/*
 * Tells the client which instance it belongs to: an instance id, an optional generation UUID, a
 * mode, and an epoch. encode replaces missing or out-of-range values with safe ones, and decoding
 * recovers from a bad mode, so the packet always decodes to a usable record. handle hands it to
 * the client instance state on the main thread.
 */
package com.dragonminez.champions.network;

import com.dragonminez.champions.client.ChampionsInstanceClientState;
import com.dragonminez.champions.instance.ChampionsInstanceMode;

import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.network.NetworkEvent;

public record ChampionsInstanceMembershipS2C(String instanceId, UUID generation, ChampionsInstanceMode mode, long epoch) {

    private static final int MAX_ID_LENGTH = 97;

    public ChampionsInstanceMembershipS2C(FriendlyByteBuf buffer) {
        this(buffer.m_130136_(MAX_ID_LENGTH), readGeneration(buffer), readMode(buffer), buffer.m_130258_());
    }

    public static void encode(ChampionsInstanceMembershipS2C packet, FriendlyByteBuf buffer) {
        String id = packet.instanceId == null ? "" : packet.instanceId;
        // Ids longer than MAX_ID_LENGTH are cut to that length before writing, so the
        // length-capped write and the read with the same cap both accept them. A null id is sent
        // as an empty string.
        buffer.m_130072_(id.length() <= MAX_ID_LENGTH ? id : id.substring(0, MAX_ID_LENGTH), MAX_ID_LENGTH);
        // A presence flag comes before the UUID, so a null generation can be sent and is decoded
        // back to null.
        buffer.writeBoolean(packet.generation != null);
        if (packet.generation != null) buffer.m_130077_(packet.generation);
        // A null mode is sent as GLOBAL, and a negative epoch is sent as 0.
        ChampionsInstanceMode mode = packet.mode == null ? ChampionsInstanceMode.GLOBAL : packet.mode;
        buffer.m_130068_(mode);
        buffer.m_130103_(Math.max(0L, packet.epoch));
    }

    public static void handle(ChampionsInstanceMembershipS2C packet, Supplier<NetworkEvent.Context> supplier) {
        NetworkEvent.Context context = supplier.get();
        // Unlike the other client-bound packets here, it has no DistExecutor guard; only the
        // enqueued work calls ChampionsInstanceClientState.accept.
        context.enqueueWork(() -> ChampionsInstanceClientState.accept(packet));
        context.setPacketHandled(true);
    }

    private static UUID readGeneration(FriendlyByteBuf buffer) {
        return buffer.readBoolean() ? buffer.m_130259_() : null;
    }

    /**
     * Any RuntimeException while reading the enum falls back to GLOBAL, so a bad mode value on the
     * wire does not abort decoding of the packet.
     */
    private static ChampionsInstanceMode readMode(FriendlyByteBuf buffer) {
        try {
            return buffer.m_130066_(ChampionsInstanceMode.class);
        } catch (RuntimeException ignored) {
            return ChampionsInstanceMode.GLOBAL;
        }
    }
}

/*
 * Sends the client one change to the world visuals: an UPSERT, REMOVE or CLEAR action together
 * with an entry. The action is written first and an entry follows for every action, so the decoder
 * always reads one. The message then goes to ChampionsVisualClientState.applyWorld on the client
 * thread.
 */
package com.dragonminez.champions.network;

import com.dragonminez.champions.client.ChampionsVisualClientState;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

public record ChampionsWorldVisualS2C(Action action, ChampionsVisualSnapshotS2C.Entry entry) {
    public enum Action {UPSERT, REMOVE, CLEAR}

    public ChampionsWorldVisualS2C(FriendlyByteBuf buffer) {
        // CLEAR is the fallback given to readEnum, and the entry is read after the action,
        // mirroring encode.
        this(ChampionsVisualPacketCodec.readEnum(buffer, Action.class, Action.CLEAR), readEntry(buffer));
    }

    public static void encode(ChampionsWorldVisualS2C message, FriendlyByteBuf buffer) {
        // A null action goes out as CLEAR, but an entry is still written afterwards so the reader
        // stays aligned with the stream.
        buffer.m_130068_(message.action == null ? Action.CLEAR : message.action);
        if (message.action == Action.UPSERT) ChampionsVisualPacketCodec.write(buffer, message.entry);
        else ChampionsVisualPacketCodec.write(buffer, message.entry);
    }

    public static void handle(ChampionsWorldVisualS2C message, Supplier<NetworkEvent.Context> supplier) {
        var context = supplier.get();
        context.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                () -> () -> ChampionsVisualClientState.applyWorld(message)));
        context.setPacketHandled(true);
    }

    private static ChampionsVisualSnapshotS2C.Entry readEntry(FriendlyByteBuf buffer) {
        return ChampionsVisualPacketCodec.read(buffer);
    }
}

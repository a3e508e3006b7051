/*
 * Sends a single HUD visual change to the client: an action saying whether to upsert, remove or
 * clear, together with a visual entry. Encoding and decoding of the entry are left to
 * ChampionsVisualPacketCodec, and handling hands the packet to the client visual state on the main
 * thread, only on a physical client.
 */
package com.dragonminez.champions.network;

import com.dragonminez.champions.client.ChampionsVisualClientState;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

public record ChampionsHudVisualS2C(Action action, ChampionsVisualSnapshotS2C.Entry entry) {

    public enum Action {
        UPSERT,
        REMOVE,
        CLEAR
    }

    public ChampionsHudVisualS2C(FriendlyByteBuf buffer) {
        // CLEAR is passed as the third argument to readEnum, the same value that encode writes in
        // place of a null action.
        this(ChampionsVisualPacketCodec.readEnum(buffer, Action.class, Action.CLEAR), ChampionsVisualPacketCodec.read(buffer));
    }

    public static void encode(ChampionsHudVisualS2C message, FriendlyByteBuf buffer) {
        // A null action goes on the wire as CLEAR, so an action value is always written.
        buffer.m_130068_(message.action == null ? Action.CLEAR : message.action);
        ChampionsVisualPacketCodec.write(buffer, message.entry);
    }

    public static void handle(ChampionsHudVisualS2C message, Supplier<NetworkEvent.Context> supplier) {
        NetworkEvent.Context context = supplier.get();
        context.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                () -> () -> ChampionsVisualClientState.applyHud(message)));
        context.setPacketHandled(true);
    }
}

package com.dragonminez.common.network.C2S;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/**
 * The technique slot the player is about to use; the strike and Taiyoken casts that follow act
 * with the technique in that slot.
 */
public class SelectTechniqueSlotC2S {
    private static final Map<UUID, Integer> SELECTED = new ConcurrentHashMap<>();

    private final int slot;

    public SelectTechniqueSlotC2S(int slot) {
        this.slot = slot;
    }

    public static void encode(SelectTechniqueSlotC2S msg, FriendlyByteBuf buf) {
        buf.m_130130_(msg.slot);
    }

    public static SelectTechniqueSlotC2S decode(FriendlyByteBuf buf) {
        return new SelectTechniqueSlotC2S(buf.m_130242_());
    }

    public static void handle(SelectTechniqueSlotC2S msg, Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> {
            ServerPlayer player = ctx.get().getSender();
            if (player == null || msg.slot < 0) return;
            SELECTED.put(player.m_20148_(), msg.slot);
        });
        ctx.get().setPacketHandled(true);
    }

    /** The slot the player selected last, or -1. */
    static int selected(ServerPlayer player) {
        return player == null ? -1 : SELECTED.getOrDefault(player.m_20148_(), -1);
    }
}

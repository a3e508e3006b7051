/*
 * Carries a client's vote to skip to the server as a type byte plus a sequence number. The handler
 * reads the sender first, then on the server work queue calls BossFightService.votoPular only when
 * the sender is known and the type is PULAR; any other type is dropped silently.
 */
package com.dragonminez.champions.bossfight.net;

import com.dragonminez.champions.bossfight.BossFightService;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/** C2S do Boss Fight: voto para pular. */
public record BossFightC2S(byte tipo, int seq) {

    public static final byte PULAR = 1;

    public BossFightC2S(FriendlyByteBuf buf) { this(buf.readByte(), buf.m_130242_()); }

    public void encode(FriendlyByteBuf buf) { buf.writeByte(tipo); buf.m_130130_(seq); }

    public void handle(Supplier<NetworkEvent.Context> ctx) {
        ServerPlayer p = ctx.get().getSender();
        ctx.get().enqueueWork(() -> {
            if (p != null && tipo == PULAR) BossFightService.votoPular(p, seq);
        });
        ctx.get().setPacketHandled(true);
    }
}

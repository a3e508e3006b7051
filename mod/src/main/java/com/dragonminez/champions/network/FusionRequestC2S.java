/*
 * Carries a fusion request from client to server. The handler queues it onto the server thread and
 * hands it, with the sending player, to FusionInviteService.handle.
 */
package com.dragonminez.champions.network;

import com.dragonminez.champions.fusion.FusionInviteService;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/** Client→server fusion-mechanics requests. */
public record FusionRequestC2S(int op, long session, int a, int b, int flags) {

    /**
     * Values for op, each naming a kind of request.
     */
    public static final int INVITE = 0;
    public static final int ANSWER = 1;
    public static final int SKIP = 2;
    public static final int BEAT = 3;
    public static final int RETRY = 4;
    public static final int PREF = 5;

    /**
     * A value carried in flags.
     */
    public static final int COMPACT = 1;

    public FusionRequestC2S(FriendlyByteBuf b) {
        // Field b is read with readInt, unlike the other ints, which matches encode; the two must
        // change together.
        this(b.m_130242_(), b.readLong(), b.m_130242_(), b.readInt(), b.m_130242_());
    }

    public static void encode(FusionRequestC2S m, FriendlyByteBuf b) {
        b.m_130130_(m.op);
        b.writeLong(m.session);
        b.m_130130_(m.a);
        b.writeInt(m.b);
        b.m_130130_(m.flags);
    }

    public static void handle(FusionRequestC2S m, Supplier<NetworkEvent.Context> ctx) {
        NetworkEvent.Context c = ctx.get();
        c.enqueueWork(() -> {
            ServerPlayer sender = c.getSender();
            // With no sending player, the request is dropped without any reply.
            if (sender != null) FusionInviteService.handle(sender, m);
        });
        c.setPacketHandled(true);
    }
}

/*
 * Tells the client to show or clear a fusion invite. The encoder and the buffer constructor share
 * one field order, and the handler passes the decoded message to FusionMechanicsClient.accept on
 * the client's main thread.
 */
package com.dragonminez.champions.network;

import com.dragonminez.champions.fusion.client.FusionMechanicsClient;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/** Server→client fusion-mechanics updates. */
public record FusionInviteS2C(int op, int type, int entityId, String name, int ticks) {

    /**
     * Values for op.
     */
    public static final int SHOW = 0;
    public static final int CLEAR = 1;

    public FusionInviteS2C(FriendlyByteBuf buf) {
        this(buf.m_130242_(), buf.m_130242_(), buf.m_130242_(), buf.m_130136_(64), buf.m_130242_());
    }

    public static void encode(FusionInviteS2C m, FriendlyByteBuf b) {
        b.m_130130_(m.op);
        b.m_130130_(m.type);
        b.m_130130_(m.entityId);
        // A null name is written as an empty string, so the receiver gets an empty name rather
        // than null.
        b.m_130072_(m.name == null ? "" : m.name, 64);
        b.m_130130_(m.ticks);
    }

    public static void handle(FusionInviteS2C m, Supplier<NetworkEvent.Context> ctx) {
        NetworkEvent.Context c = ctx.get();
        c.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> FusionMechanicsClient.accept(m)));
        c.setPacketHandled(true);
    }
}

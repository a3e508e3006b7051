/*
 * Sends a single Reason value from server to client, where SuperDashClientState.feedback receives
 * it on the main thread; a missing reason is always replaced with UNAVAILABLE.
 */
package com.dragonminez.champions.network;

import com.dragonminez.champions.client.SuperDashClientState;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

public record SuperDashFeedbackS2C(SuperDashFeedbackS2C.Reason reason) {
    public enum Reason { NO_TARGET, COOLDOWN, ALLY, ROUTE_BLOCKED, UNAVAILABLE, BUSY, TARGET_INVALID }
    /**
     * Decoding goes through ChampionsVisualPacketCodec.readEnum with UNAVAILABLE as its fallback
     * argument.
     */
    public SuperDashFeedbackS2C(FriendlyByteBuf b) { this(ChampionsVisualPacketCodec.readEnum(b, Reason.class, Reason.UNAVAILABLE)); }
    /**
     * A null reason goes out as UNAVAILABLE, and the handler makes the same substitution.
     */
    public static void encode(SuperDashFeedbackS2C m, FriendlyByteBuf b) { b.m_130068_(m.reason == null ? Reason.UNAVAILABLE : m.reason); }
    public static void handle(SuperDashFeedbackS2C m, Supplier<NetworkEvent.Context> supplier) {
        NetworkEvent.Context context = supplier.get();
        context.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> SuperDashClientState.feedback(m.reason == null ? Reason.UNAVAILABLE : m.reason)));
        context.setPacketHandled(true);
    }
}

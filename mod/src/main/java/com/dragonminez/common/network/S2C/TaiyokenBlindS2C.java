/*
 * Carries a blind duration from server to client: the constructor floors it at zero, encode and
 * decode move it as one integer, and handle passes it to the client-side blind state.
 */
package com.dragonminez.common.network.S2C;

import com.dragonminez.client.systems.taiyoken.TaiyokenBlindState;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/** Blinds the receiving player's view with a Taiyoken flash for the given number of ticks. */
public class TaiyokenBlindS2C {
    private final int durationTicks;

    public TaiyokenBlindS2C(int durationTicks) {
        // Decode also goes through here, so a negative count arrives as 0.
        this.durationTicks = Math.max(0, durationTicks);
    }

    public static void encode(TaiyokenBlindS2C msg, FriendlyByteBuf buf) {
        buf.m_130130_(msg.durationTicks);
    }

    public static TaiyokenBlindS2C decode(FriendlyByteBuf buf) {
        return new TaiyokenBlindS2C(buf.m_130242_());
    }

    public static void handle(TaiyokenBlindS2C msg, Supplier<NetworkEvent.Context> ctx) {
        // DistExecutor runs the lambda only on the client, where TaiyokenBlindState exists;
        // enqueueWork puts it on the main thread.
        ctx.get().enqueueWork(() ->
                DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> TaiyokenBlindState.blind(msg.durationTicks)));
        ctx.get().setPacketHandled(true);
    }
}

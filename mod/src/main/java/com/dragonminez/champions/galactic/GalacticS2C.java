/*
 * Network record that carries a channel number and a JSON text from server to client, where EVENT
 * and MODIFIER select how the HUD reads it. Null or over-long text is replaced by an empty string
 * at construction. encode writes the channel and then the text, and decode reads them back in the
 * same order. handle runs the HUD update on the queued work thread, and only on the client.
 */
package com.dragonminez.champions.galactic;

import com.dragonminez.champions.client.GalacticInvasionHud;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/** S2C payload for invasion events and the modifier state. {@code json}
 *  is a small state object; anything over {@link #MAX} chars is dropped. */
public record GalacticS2C(int channel, String json) {
    public static final int EVENT = 0;
    public static final int MODIFIER = 1;

    public static final int MAX = 8192;

    public GalacticS2C {
        // The empty string is also how the modifier channel signals an inactive state, so an
        // oversized payload reads as no state.
        if (json == null || json.length() > MAX) json = "";
    }

    public static GalacticS2C decode(FriendlyByteBuf buf) {
        // The read order and length limit must match encode, or the channel and text will not line
        // up.
        return new GalacticS2C(buf.m_130242_(), buf.m_130136_(MAX));
    }

    public void encode(FriendlyByteBuf buf) {
        buf.m_130130_(channel);
        buf.m_130072_(json, MAX);
    }

    public static void handle(GalacticS2C packet, Supplier<NetworkEvent.Context> context) {
        context.get().enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () ->
                GalacticInvasionHud.accept(packet.channel(), packet.json())));
        // The packet is marked handled at once, and the HUD update runs later when the queued work
        // executes.
        context.get().setPacketHandled(true);
    }
}

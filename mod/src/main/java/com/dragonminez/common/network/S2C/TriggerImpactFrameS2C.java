/*
 * Carries impact-frame settings from server to clients and hands them, on the client main thread,
 * to the impact frame handler as a new ImpactFrame. encode writes intensity and frame seconds as
 * floats, the frame count as a varint and the invert flag as a boolean. decode reads them in that
 * order into the constructor, so the two must change together.
 */
package com.dragonminez.common.network.S2C;

import com.dragonminez.client.systems.impactframes.ImpactFrame;
import com.dragonminez.client.systems.impactframes.ImpactFramesHandler;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/**
 * An impact frame for the clients that see a heavy hit: how strong the flash is, how long each
 * frame lasts (seconds), how many frames and whether the colours invert.
 */
public class TriggerImpactFrameS2C {
    private final float intensity;
    private final float frameSeconds;
    private final int frames;
    private final boolean inverted;

    public TriggerImpactFrameS2C(float intensity, float frameSeconds, int frames, boolean inverted) {
        this.intensity = intensity;
        this.frameSeconds = frameSeconds;
        this.frames = frames;
        this.inverted = inverted;
    }

    public static void encode(TriggerImpactFrameS2C msg, FriendlyByteBuf buf) {
        buf.writeFloat(msg.intensity);
        buf.writeFloat(msg.frameSeconds);
        // The frame count goes as a variable-length int. Counts 0 to 127 take one byte, while a
        // negative count takes five.
        buf.m_130130_(msg.frames);
        buf.writeBoolean(msg.inverted);
    }

    public static TriggerImpactFrameS2C decode(FriendlyByteBuf buf) {
        return new TriggerImpactFrameS2C(buf.readFloat(), buf.readFloat(), buf.m_130242_(), buf.readBoolean());
    }

    /**
     * Nothing runs on a dedicated server, as the client-only call is skipped there.
     */
    public static void handle(TriggerImpactFrameS2C msg, Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () ->
                ImpactFramesHandler.addAbilityImpactFrame(
                        new ImpactFrame(msg.intensity, msg.frameSeconds, msg.frames, msg.inverted))));
        ctx.get().setPacketHandled(true);
    }
}

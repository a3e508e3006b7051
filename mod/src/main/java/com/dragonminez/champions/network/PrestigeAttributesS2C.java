package com.dragonminez.champions.network;

import com.dragonminez.champions.prestige.PrestigeBonuses;

import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.network.NetworkEvent;

/**
 * Sends one player's per-attribute prestige fractions; the receiving side passes them to
 * PrestigeBonuses.acceptClient on its main thread.
 */
public record PrestigeAttributesS2C(UUID player, float[] fractions) {
    public static PrestigeAttributesS2C decode(FriendlyByteBuf b) {
        UUID player = b.m_130259_();
        // The array is sized by the local attribute list, not by the sent length. Extra values are
        // still read so the buffer stays aligned, then thrown away, and missing ones stay 0.
        float[] values = new float[PrestigeBonuses.ATTRIBUTES.size()];
        int length = b.m_130242_();
        for (int index = 0; index < length; index++) {
            float value = b.readFloat();
            // Non-finite values become 0 and the rest are clamped to 0..10, so 12.5 becomes 10.
            if (index < values.length) values[index] = Float.isFinite(value) ? Math.max(0F, Math.min(10F, value)) : 0F;
        }
        return new PrestigeAttributesS2C(player, values);
    }

    public void encode(FriendlyByteBuf b) {
        b.m_130077_(player);
        // The values go out as they are; only decode clamps them.
        b.m_130130_(fractions.length);
        for (float value : fractions) b.writeFloat(value);
    }
    public static void handle(PrestigeAttributesS2C message, Supplier<NetworkEvent.Context> supplier) {
        NetworkEvent.Context context = supplier.get();
        context.enqueueWork(() -> PrestigeBonuses.acceptClient(message.player(), message.fractions()));
        context.setPacketHandled(true);
    }
}

/*
 * Sends an entity's technique charge to clients. The constructor clamps the percent and is used by
 * decode, so both sender and receiver hold a value from 0 to 100. Encode writes id, percent and
 * flag in the order decode reads them. Handle forwards all three to the client packet handler on
 * the main thread.
 */
package com.dragonminez.common.network.S2C;

import com.dragonminez.common.network.ClientPacketHandler;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/**
 * How far an entity has charged its technique (0 to 100) and whether it still charges, for the
 * clients that see it.
 */
public class TechniqueChargeSyncS2C {
    private final int entityId;
    private final float percent;
    private final boolean charging;

    public TechniqueChargeSyncS2C(int entityId, float percent, boolean charging) {
        this.entityId = entityId;
        // A non-finite value becomes 0, and a finite one is clamped to the range. For example, 150
        // gives 100, -5 gives 0, and NaN gives 0.
        this.percent = Float.isFinite(percent) ? Math.max(0.0F, Math.min(100.0F, percent)) : 0.0F;
        this.charging = charging;
    }

    /**
     * The write order must match the read order in decode.
     */
    public static void encode(TechniqueChargeSyncS2C msg, FriendlyByteBuf buf) {
        buf.m_130130_(msg.entityId);
        buf.writeFloat(msg.percent);
        buf.writeBoolean(msg.charging);
    }

    public static TechniqueChargeSyncS2C decode(FriendlyByteBuf buf) {
        return new TechniqueChargeSyncS2C(buf.m_130242_(), buf.readFloat(), buf.readBoolean());
    }

    public static void handle(TechniqueChargeSyncS2C msg, Supplier<NetworkEvent.Context> ctx) {
        // The handler call is queued to run later on the main thread, and only on a client.
        ctx.get().enqueueWork(() ->
                DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () ->
                        ClientPacketHandler.handleTechniqueChargeSync(msg.entityId, msg.percent, msg.charging)
                )
        );
        // The packet is marked handled straight away, before the queued work has run.
        ctx.get().setPacketHandled(true);
    }
}

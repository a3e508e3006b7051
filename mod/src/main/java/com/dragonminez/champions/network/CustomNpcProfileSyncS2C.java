/*
 * Sends an entity's editor profile, or the error tag built by CustomNpcProfileRequestC2S, to the
 * client, where it is passed to CustomNpcEditorIntegration.handleOpen on the main thread. The
 * buffer constructor reads the fields in the same order encode writes them.
 */
package com.dragonminez.champions.network;

import com.dragonminez.champions.client.CustomNpcEditorIntegration;

import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

public record CustomNpcProfileSyncS2C(
        UUID sessionId,
        int entityId,
        UUID entityUuid,
        CompoundTag data
) {

    public CustomNpcProfileSyncS2C(FriendlyByteBuf buffer) {
        this(
                buffer.m_130259_(),
                buffer.m_130242_(),
                buffer.m_130259_(),
                buffer.m_130260_()
        );
    }

    public void encode(FriendlyByteBuf buffer) {
        buffer.m_130077_(sessionId);
        buffer.m_130130_(entityId);
        buffer.m_130077_(entityUuid);
        buffer.m_130079_(data);
    }

    public void handle(Supplier<NetworkEvent.Context> ctx) {
        NetworkEvent.Context context = ctx.get();
        // Runs only on the client dist, so a dedicated server never touches the client integration
        // class.
        context.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () ->
                () -> CustomNpcEditorIntegration.handleOpen(
                        sessionId, entityId, entityUuid, data
                )
        ));
        context.setPacketHandled(true);
    }
}

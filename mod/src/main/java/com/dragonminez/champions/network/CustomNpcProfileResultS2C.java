/*
 * Carries the server's verdict on an editor save or exact update back to the client. It echoes the
 * session, request, entity and operation from the request, and adds an accepted flag, a message
 * key and the entity's authoritative profile tag. On the client it is delivered only to the screen
 * currently shown, and only if that screen implements ChampionsNpcEditorResultHandler; otherwise
 * it is ignored.
 */
package com.dragonminez.champions.network;

import com.dragonminez.champions.client.ChampionsNpcEditorResultHandler;

import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

public record CustomNpcProfileResultS2C(
        UUID sessionId,
        UUID requestId,
        int entityId,
        UUID entityUuid,
        CustomNpcEditorOperation operation,
        boolean accepted,
        String messageKey,
        CompoundTag authoritativeData
) {

    /**
     * Field order must mirror encode, and the message is read with the same 128 limit that encode
     * writes it with.
     */
    public CustomNpcProfileResultS2C(FriendlyByteBuf buffer) {
        this(
                buffer.m_130259_(),
                buffer.m_130259_(),
                buffer.m_130242_(),
                buffer.m_130259_(),
                buffer.m_130066_(CustomNpcEditorOperation.class),
                buffer.readBoolean(),
                buffer.m_130136_(128),
                buffer.m_130260_()
        );
    }

    public void encode(FriendlyByteBuf buffer) {
        buffer.m_130077_(sessionId);
        buffer.m_130077_(requestId);
        buffer.m_130130_(entityId);
        buffer.m_130077_(entityUuid);
        buffer.m_130068_(operation);
        buffer.writeBoolean(accepted);
        // A null message key is written as an empty string, so the string field is always present
        // in the buffer.
        buffer.m_130072_(messageKey == null ? "" : messageKey, 128);
        buffer.m_130079_(authoritativeData);
    }

    public void handle(Supplier<NetworkEvent.Context> ctx) {
        NetworkEvent.Context context = ctx.get();
        // DistExecutor runs this only on the client dist, so the client-only Minecraft and Screen
        // classes are not touched on a dedicated server.
        context.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> {
            Screen screen = Minecraft.m_91087_().f_91080_;
            if (screen instanceof ChampionsNpcEditorResultHandler handler) {
                // A missing data tag reaches the handler as an empty tag, never as null.
                handler.champions$handleResult(
                        sessionId, requestId, entityId, entityUuid, operation,
                        accepted, messageKey,
                        authoritativeData == null ? new CompoundTag() : authoritativeData
                );
            }
        }));
        context.setPacketHandled(true);
    }
}

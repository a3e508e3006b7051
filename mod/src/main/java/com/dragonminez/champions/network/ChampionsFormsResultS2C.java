/*
 * Tells the client the outcome of a forms editor action: which action and path it concerned,
 * whether it succeeded or hit a conflict, a message, and a revision. handle queues the packet on
 * the main thread and passes it to the client editor router only on a physical client.
 */
package com.dragonminez.champions.network;

import com.dragonminez.champions.client.ChampionsFormsEditorClientRouter;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

public record ChampionsFormsResultS2C(long requestId, ChampionsFormsActionC2S.Action action, String path, boolean success,
                                      boolean conflict, String message, long revision) {

    /**
     * Builds a result with requestId 0, for replies not tied to a numbered client request.
     */
    public ChampionsFormsResultS2C(ChampionsFormsActionC2S.Action action, String path, boolean success,
                                   boolean conflict, String message, long revision) {
        this(0L, action, path, success, conflict, message, revision);
    }

    public ChampionsFormsResultS2C(FriendlyByteBuf buffer) {
        // Reads fields in the order encode writes them, with the same 256 and 512 character caps
        // on path and message.
        this(buffer.m_130258_(), buffer.m_130066_(ChampionsFormsActionC2S.Action.class), buffer.m_130136_(256),
                buffer.readBoolean(), buffer.readBoolean(), buffer.m_130136_(512), buffer.m_130258_());
    }

    public void encode(FriendlyByteBuf buffer) {
        // Negative requestId and revision are sent as 0, and null action, path and message are
        // replaced with PUBLISH and empty strings. A decoded result therefore never holds nulls or
        // negative numbers, even if the sender's record did.
        buffer.m_130103_(Math.max(0L, requestId));
        buffer.m_130068_(action == null ? ChampionsFormsActionC2S.Action.PUBLISH : action);
        buffer.m_130072_(path == null ? "" : path, 256);
        buffer.writeBoolean(success); buffer.writeBoolean(conflict);
        buffer.m_130072_(message == null ? "" : message, 512); buffer.m_130103_(Math.max(0L, revision));
    }

    public void handle(Supplier<NetworkEvent.Context> supplier) {
        NetworkEvent.Context context = supplier.get();
        context.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                () -> () -> ChampionsFormsEditorClientRouter.handleResultPacket(this)));
        context.setPacketHandled(true);
    }
}

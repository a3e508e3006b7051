package com.dragonminez.common.network.S2C;

import com.dragonminez.common.network.ClientPacketHandler;
import com.dragonminez.common.network.CompressionUtil;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/**
 * One config document of the server (same name as its file, e.g. "races/saiyan/forms/ssj"), for
 * the client to use instead of its own copy. {@code fullSync} marks the first document of a
 * complete resync: the client then drops every server copy it held before applying it. A single
 * document changed at run time is sent with {@code fullSync} false.
 */
public class SyncServerConfigS2C {
    private static final int PATH_CAP = 256;

    private final String path;
    private final String json;
    private final boolean fullSync;

    public SyncServerConfigS2C(String path, String json, boolean fullSync) {
        this.path = path == null ? "" : path;
        this.json = json == null ? "" : json;
        this.fullSync = fullSync;
    }

    /**
     * The write order must match the read order in decode. The document goes compressed, as form
     * groups can be large.
     */
    public static void encode(SyncServerConfigS2C msg, FriendlyByteBuf buf) {
        buf.m_130072_(msg.path, PATH_CAP);
        buf.m_130087_(CompressionUtil.compress(msg.json));
        buf.writeBoolean(msg.fullSync);
    }

    public static SyncServerConfigS2C decode(FriendlyByteBuf buf) {
        return new SyncServerConfigS2C(buf.m_130136_(PATH_CAP), CompressionUtil.decompress(buf.m_130052_()),
                buf.readBoolean());
    }

    public static void handle(SyncServerConfigS2C msg, Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() ->
                DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () ->
                        ClientPacketHandler.handleServerConfigSync(msg.path, msg.json, msg.fullSync)
                )
        );
        ctx.get().setPacketHandled(true);
    }
}

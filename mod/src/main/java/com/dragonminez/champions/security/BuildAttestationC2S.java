/*
 * Client-to-server packet carrying a nonce, the client's build manifest as JSON, and a runtime
 * hash. Once decoded, handle passes it to ChampionsHandshakeServer.accept on the main thread,
 * together with the player who sent it.
 */
package com.dragonminez.champions.security;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

public final class BuildAttestationC2S {
    private final byte[] nonce;
    private final String manifestJson;
    private final String runtimeSha256;

    public BuildAttestationC2S(byte[] nonce, String manifestJson, String runtimeSha256) {
        this.nonce = nonce.clone();
        this.manifestJson = manifestJson;
        this.runtimeSha256 = runtimeSha256;
    }

    /**
     * Reads the fields in the same order that encode writes them; the limits of 64 bytes, 8192
     * characters and 128 characters cap what a client can send.
     */
    public BuildAttestationC2S(FriendlyByteBuf buffer) {
        this.nonce = buffer.m_130101_(64);
        this.manifestJson = buffer.m_130136_(8192);
        this.runtimeSha256 = buffer.m_130136_(128);
    }

    public static BuildAttestationC2S forCurrentBuild(byte[] nonce) {
        return new BuildAttestationC2S(nonce, ChampionsSecurity.manifest().toJson(),
                ChampionsSecurity.runtimeJarSha256());
    }

    public void encode(FriendlyByteBuf buffer) {
        buffer.m_130087_(nonce);
        buffer.m_130072_(manifestJson, 8192);
        buffer.m_130072_(runtimeSha256, 128);
    }

    public void handle(Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        ServerPlayer player = context.getSender();
        // When there is no sender, nothing is queued, but the packet is still marked as handled.
        if (player != null) {
            context.enqueueWork(() -> ChampionsHandshakeServer.accept(player, this));
        }
        context.setPacketHandled(true);
    }

    byte[] nonce() {
        return nonce;
    }

    String manifestJson() {
        return manifestJson;
    }

    String runtimeSha256() {
        return runtimeSha256;
    }
}

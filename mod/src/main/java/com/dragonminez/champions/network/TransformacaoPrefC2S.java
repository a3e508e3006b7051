/*
 * The client sends a transformation mode preference as a string of up to 32 characters. The server
 * turns it into a value with TransformacaoModo.daConfig and passes that to
 * TransformacaoCinematicService.preferencia for the sending player.
 */
package com.dragonminez.champions.network;

import com.dragonminez.champions.transformation.TransformacaoCinematicService;
import com.dragonminez.champions.transformation.TransformacaoModo;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

public record TransformacaoPrefC2S(String modo) {
    public TransformacaoPrefC2S(FriendlyByteBuf b) { this(b.m_130136_(32)); }
    /**
     * A null modo goes out as an empty string, and the 32 limit matches the one the decoding
     * constructor uses.
     */
    public static void encode(TransformacaoPrefC2S m, FriendlyByteBuf b) { b.m_130072_(m.modo == null ? "" : m.modo, 32); }
    public static void handle(TransformacaoPrefC2S m, Supplier<NetworkEvent.Context> sup) {
        NetworkEvent.Context c = sup.get();
        // The sender is fetched inside the queued task, and a null sender skips the update.
        c.enqueueWork(() -> { ServerPlayer p = c.getSender(); if (p != null) TransformacaoCinematicService.preferencia(p, TransformacaoModo.daConfig(m.modo)); });
        c.setPacketHandled(true);
    }
}

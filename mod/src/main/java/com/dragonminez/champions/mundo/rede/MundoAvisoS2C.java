/*
 * Sends a short notice, a type plus a JSON body, from the server to one player and hands both to
 * MundoCliente.aviso on the client.
 */
package com.dragonminez.champions.mundo.rede;

import com.dragonminez.champions.mundo.cliente.MundoCliente;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/** Aviso curto direcionado ao jogador; o cliente decide como mostrar. */
public record MundoAvisoS2C(String tipo, String json) {

    public MundoAvisoS2C(FriendlyByteBuf buf) {
        this(buf.m_130136_(32), buf.m_130136_(8192));
    }

    public static void encode(MundoAvisoS2C pacote, FriendlyByteBuf buf) {
        // A null type goes out as an empty string.
        buf.m_130072_(pacote.tipo == null ? "" : pacote.tipo, 32);
        String corpo = pacote.json == null ? "{}" : pacote.json;
        // A body longer than 8192 characters is replaced by {} rather than cut, so the client
        // never parses truncated JSON.
        buf.m_130072_(corpo.length() > 8192 ? "{}" : corpo, 8192);
    }

    public static void handle(MundoAvisoS2C pacote, Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () ->
                MundoCliente.aviso(pacote.tipo, pacote.json)));
        ctx.get().setPacketHandled(true);
    }
}

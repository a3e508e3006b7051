/*
 * Carries a player action from client to server as a type string and a JSON string. encode writes
 * the two strings and the buffer constructor rebuilds them; handle then passes the sender and both
 * strings to InvasaoRede.recebido.
 */
package com.dragonminez.champions.invasao;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.network.NetworkEvent;

/**
 * Ação do jogador enviada do cliente ao servidor; a decisão sobre ela é do servidor.
 */
public final class InvasaoAcaoC2S {

    final String tipo;
    final String json;

    public InvasaoAcaoC2S(String tipo, String json) {
        // A null tipo becomes an empty string and a null json becomes "{}", so encode never gets
        // null.
        this.tipo = tipo == null ? "" : tipo;
        this.json = json == null ? "{}" : json;
    }

    public InvasaoAcaoC2S(FriendlyByteBuf b) {
        // The strings are read in the same order and with the same 64 and 4096 limits that encode
        // writes.
        this.tipo = b.m_130136_(64);
        this.json = b.m_130136_(4096);
    }

    public void encode(FriendlyByteBuf b) {
        b.m_130072_(tipo, 64);
        b.m_130072_(json, 4096);
    }

    public void handle(Supplier<NetworkEvent.Context> ctx) {
        InvasaoRede.recebido(ctx.get().getSender(), tipo, json);
        ctx.get().setPacketHandled(true);
    }
}

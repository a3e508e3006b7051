/*
 * Carries one server-to-client invasion message as a type string plus JSON text. The channel
 * rebuilds it with the buffer constructor and writes it with encode. On the client, handle passes
 * both strings to the client receiver, and marks the packet handled on either side.
 */
package com.dragonminez.champions.invasao;

import com.dragonminez.champions.invasao.cliente.InvasaoCliente;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/** O pacote do servidor para o cliente nas invasões: um tipo e um JSON. */
public final class InvasaoS2C {
    final String tipo;
    final String json;

    public InvasaoS2C(String tipo, String json) {
        // Nulls become "" and "{}" so that encode never writes a null string.
        this.tipo = tipo == null ? "" : tipo;
        this.json = json == null ? "{}" : json;
    }

    public InvasaoS2C(FriendlyByteBuf b) {
        this.tipo = b.m_130136_(64);
        this.json = b.m_130136_(InvasaoRede.MAX_JSON);
    }

    public void encode(FriendlyByteBuf b) {
        // These limits (64, MAX_JSON) match the reads in the buffer constructor.
        b.m_130072_(tipo, 64);
        b.m_130072_(json, InvasaoRede.MAX_JSON);
    }

    public void handle(Supplier<NetworkEvent.Context> ctx) {
        DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> InvasaoCliente.receber(tipo, json));
        ctx.get().setPacketHandled(true);
    }
}

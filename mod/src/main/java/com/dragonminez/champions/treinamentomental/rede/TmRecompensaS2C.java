/*
 * Server-to-client message carrying one JSON string, decoded with an 8192-char cap and passed to
 * TreinoMentalCliente.receber on the client main thread.
 */
package com.dragonminez.champions.treinamentomental.rede;

import com.dragonminez.champions.treinamentomental.cliente.TreinoMentalCliente;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

public record TmRecompensaS2C(String json) {

    public TmRecompensaS2C(FriendlyByteBuf buf) {
        this(buf.m_130136_(8_192));
    }

    public void encode(FriendlyByteBuf buf) {
        String j = json == null ? "{}" : json;
        // Text over 8192 chars is replaced by "{}" as a whole, so the reader's cap is never
        // exceeded.
        buf.m_130072_(j.length() > 8_192 ? "{}" : j, 8_192);
    }

    public void handle(Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> TreinoMentalCliente.receber(this)));
        ctx.get().setPacketHandled(true);
    }
}

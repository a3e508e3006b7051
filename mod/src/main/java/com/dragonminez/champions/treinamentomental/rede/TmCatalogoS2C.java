/*
 * Server-to-client message carrying a JSON string and the flag abrir, decoded in the order encode
 * writes them and passed to TreinoMentalCliente.receber on the client's main thread.
 */
package com.dragonminez.champions.treinamentomental.rede;

import com.dragonminez.champions.treinamentomental.cliente.TreinoMentalCliente;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

public record TmCatalogoS2C(boolean abrir, String json) {

    public TmCatalogoS2C(FriendlyByteBuf buf) {
        this(buf.readBoolean(), buf.m_130136_(16_384));
    }

    public void encode(FriendlyByteBuf buf) {
        buf.writeBoolean(abrir);
        String j = json == null ? "{}" : json;
        // Text longer than 16384 chars is replaced by "{}" as a whole rather than cut, so the
        // reader's matching 16384 cap is never exceeded.
        buf.m_130072_(j.length() > 16_384 ? "{}" : j, 16_384);
    }

    public void handle(Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> TreinoMentalCliente.receber(this)));
        ctx.get().setPacketHandled(true);
    }
}

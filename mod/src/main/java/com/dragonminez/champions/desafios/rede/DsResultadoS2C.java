/*
 * Carries a JSON result string from server to client, bounded by MAX both when built and when
 * written, and hands it to DsCliente.receber on the client's work queue.
 */
package com.dragonminez.champions.desafios.rede;

import com.dragonminez.champions.desafios.cliente.DsCliente;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

public record DsResultadoS2C(String json) {

    public static final int MAX = 8192;

    public DsResultadoS2C(String json) {
        this.json = DsRede.json(json, MAX, "resultado");
    }

    public DsResultadoS2C(FriendlyByteBuf lendo) {
        // Decoding goes through the canonical constructor, so received text passes the same
        // DsRede.json check as text built on the server.
        this(lendo.m_130136_(MAX));
    }

    public void encode(FriendlyByteBuf escrevendo) {
        escrevendo.m_130072_(json, MAX);
    }

    public void handle(Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> DsCliente.receber(this)));
        ctx.get().setPacketHandled(true);
    }
}

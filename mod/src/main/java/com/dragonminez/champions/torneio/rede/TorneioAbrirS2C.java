/*
 * Carries a screen code and a tournament id from server to client; handle queues the work and,
 * only on the client dist, passes the record to TorneioClienteEstado.aplicarAbrir on the client
 * main thread.
 */
package com.dragonminez.champions.torneio.rede;

import com.dragonminez.champions.torneio.cliente.TorneioClienteEstado;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

// S2C. Ordena o cliente a abrir uma tela do torneio.
public record TorneioAbrirS2C(byte tela, int torneioId) {

    public TorneioAbrirS2C(FriendlyByteBuf buf) {
        // Read order must match encode: the tela byte first, then the id written with m_130130_.
        this(buf.readByte(), buf.m_130242_());
    }

    public static void encode(TorneioAbrirS2C p, FriendlyByteBuf buf) {
        buf.writeByte(p.tela);
        buf.m_130130_(p.torneioId);
    }

    public static void handle(TorneioAbrirS2C p, Supplier<NetworkEvent.Context> supplier) {
        NetworkEvent.Context ctx = supplier.get();
        ctx.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () ->
            () -> TorneioClienteEstado.aplicarAbrir(p)));
        ctx.setPacketHandled(true);
    }
}

/*
 * Sends the client either one match view or the absence of one. handle passes the record to
 * TorneioClienteEstado.aplicarPartida on the client main thread.
 */
package com.dragonminez.champions.torneio.rede;

import com.dragonminez.champions.torneio.cliente.TorneioClienteEstado;
import com.dragonminez.champions.torneio.comum.PartidaVista;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

// S2C. Dados de uma partida; null quando nao ha partida.
public record TorneioPartidaS2C(PartidaVista partida) {

    public TorneioPartidaS2C(FriendlyByteBuf buf) {
        // A leading boolean marks presence. When it is false, partida is null and no further bytes
        // are read. This matches encode, which writes the flag and then writes the body only when
        // partida is non-null.
        this(buf.readBoolean() ? PartidaVista.ler(buf) : null);
    }

    public static void encode(TorneioPartidaS2C p, FriendlyByteBuf buf) {
        buf.writeBoolean(p.partida != null);
        if (p.partida != null) p.partida.escrever(buf);
    }

    public static void handle(TorneioPartidaS2C p, Supplier<NetworkEvent.Context> supplier) {
        NetworkEvent.Context ctx = supplier.get();
        ctx.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () ->
            () -> TorneioClienteEstado.aplicarPartida(p)));
        ctx.setPacketHandled(true);
    }
}

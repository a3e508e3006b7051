/*
 * Pushes a changed ChaveVista to the client with a finalidade byte. ChaveVista serializes itself
 * through escrever and ler, and handle applies the record through
 * TorneioClienteEstado.aplicarChave on the client main thread.
 */
package com.dragonminez.champions.torneio.rede;

import com.dragonminez.champions.torneio.cliente.TorneioClienteEstado;
import com.dragonminez.champions.torneio.comum.ChaveVista;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

// S2C. A chave mudou; o cliente aplica o conteudo.
public record TorneioChaveS2C(byte finalidade, ChaveVista chave) {

    public TorneioChaveS2C(FriendlyByteBuf buf) {
        this(buf.readByte(), ChaveVista.ler(buf));
    }

    public static void encode(TorneioChaveS2C p, FriendlyByteBuf buf) {
        buf.writeByte(p.finalidade);
        // chave must be non-null here, because no presence flag is written and ChaveVista.ler is
        // always called on decode.
        p.chave.escrever(buf);
    }

    public static void handle(TorneioChaveS2C p, Supplier<NetworkEvent.Context> supplier) {
        NetworkEvent.Context ctx = supplier.get();
        ctx.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () ->
            () -> TorneioClienteEstado.aplicarChave(p)));
        ctx.setPacketHandled(true);
    }
}

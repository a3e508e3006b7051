/*
 * Client request to call the soul, carrying only a sequence number, which the server passes with
 * the sending player to AlmasCombateEntrada.chamar on its main thread.
 */
package com.dragonminez.champions.almas.rede;

import com.dragonminez.champions.almas.servidor.AlmasCombateEntrada;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/** Pedido de chamada da alma, enviado ao servidor. */
public record AlmaChamarC2S(int sequencia) {

    public AlmaChamarC2S(FriendlyByteBuf buffer) {
        this(buffer.m_130242_());
    }

    public static void encode(AlmaChamarC2S pacote, FriendlyByteBuf buffer) {
        buffer.m_130130_(pacote.sequencia);
    }

    public static void handle(AlmaChamarC2S pacote, Supplier<NetworkEvent.Context> fornecedor) {
        NetworkEvent.Context contexto = fornecedor.get();
        // Captured before queuing; if there is no sending player the queued task skips the call.
        ServerPlayer jogador = contexto.getSender();
        contexto.enqueueWork(() -> {
            if (jogador != null) {
                AlmasCombateEntrada.chamar(jogador, pacote.sequencia);
            }
        });
        // Marked handled right away, while the real work runs later from the queue.
        contexto.setPacketHandled(true);
    }
}

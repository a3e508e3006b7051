/*
 * Sends the style the player wants in each hand to the server. Each index is clamped to -1..31 and
 * written as one byte. On arrival, the handler passes both values to ArmasEstilosJogador.equipar
 * on the main thread, and does nothing when the packet has no sending player.
 */
package com.dragonminez.champions.armas.rede;

import com.dragonminez.champions.armas.servidor.ArmasEstilosJogador;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/** Estilos que o jogador quer equipar, um por mão (-1 = nenhum); o servidor decide em
 * {@link ArmasEstilosJogador}. */
public record ArmasEstiloC2S(int a, int b) {

    public ArmasEstiloC2S(FriendlyByteBuf buf) {
        this(buf.readByte(), buf.readByte());
    }

    public static void encode(ArmasEstiloC2S msg, FriendlyByteBuf buf) {
        // Out-of-range values are clamped, not rejected: 40 is sent as 31 and -5 as -1.
        buf.writeByte(Math.max(-1, Math.min(31, msg.a)));
        buf.writeByte(Math.max(-1, Math.min(31, msg.b)));
    }

    public static void handle(ArmasEstiloC2S msg, Supplier<NetworkEvent.Context> supplier) {
        NetworkEvent.Context contexto = supplier.get();
        ServerPlayer jogador = contexto.getSender();
        contexto.enqueueWork(() -> {
            if (jogador != null) ArmasEstilosJogador.equipar(jogador, msg.a, msg.b);
        });
        contexto.setPacketHandled(true);
    }
}

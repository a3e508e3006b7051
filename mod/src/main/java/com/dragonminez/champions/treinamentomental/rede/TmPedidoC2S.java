/*
 * Client-to-server request in which acao selects one of the four codes below, with vilao, nivel
 * and seq as its arguments. On the server it is passed to TmServico.pedido for the sending player.
 */
package com.dragonminez.champions.treinamentomental.rede;

import com.dragonminez.champions.treinamentomental.servidor.TmServico;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

public record TmPedidoC2S(byte acao, String vilao, String nivel, int seq) {

    public static final byte CATALOGO = 0;
    public static final byte INICIAR = 1;
    public static final byte DESPERTAR = 2;
    public static final byte FECHAR_CARTAO = 3;

    public TmPedidoC2S(FriendlyByteBuf buf) {
        this(buf.readByte(), buf.m_130136_(32), buf.m_130136_(16), buf.m_130242_());
    }

    public void encode(FriendlyByteBuf buf) {
        buf.writeByte(acao);
        buf.m_130072_(vilao == null ? "" : vilao, 32);
        buf.m_130072_(nivel == null ? "" : nivel, 16);
        buf.m_130130_(seq);
    }

    public void handle(Supplier<NetworkEvent.Context> ctx) {
        NetworkEvent.Context c = ctx.get();
        // Runs on the server main thread. A missing sender drops the request, and acao is
        // forwarded without being checked against the four constants.
        c.enqueueWork(() -> {
            ServerPlayer jogador = c.getSender();
            if (jogador != null) {
                TmServico.pedido(jogador, acao, vilao, nivel, seq);
            }
        });
        c.setPacketHandled(true);
    }
}

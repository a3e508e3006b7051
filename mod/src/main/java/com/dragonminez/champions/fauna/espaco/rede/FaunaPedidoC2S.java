package com.dragonminez.champions.fauna.espaco.rede;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/**
 * Pedido do jogador ao servidor: uma ação curta e um argumento, cortados nos tetos.
 * Ação desconhecida morre no despacho.
 */
public record FaunaPedidoC2S(String acao, String arg) {

      /** Teto do nome da ação na rede. */
      public static final int MAX_ACAO = 32;
      /** Teto do argumento. */
      public static final int MAX_ARG = 256;

      public FaunaPedidoC2S {
            // A null value becomes empty and longer text is cut, so every sender keeps to the same
            // limits that decoding enforces.
            acao = acao == null ? "" : acao.length() > MAX_ACAO ? acao.substring(0, MAX_ACAO) : acao;
            arg = arg == null ? "" : arg.length() > MAX_ARG ? arg.substring(0, MAX_ARG) : arg;
      }

      public FaunaPedidoC2S(final FriendlyByteBuf buf) {
            // Reads must match the order and limits of encode: action first, then argument.
            this(buf.m_130136_(MAX_ACAO), buf.m_130136_(MAX_ARG));
      }

      public void encode(final FriendlyByteBuf buf) {
            buf.m_130072_(acao, MAX_ACAO);
            buf.m_130072_(arg, MAX_ARG);
      }

      /** No servidor: entrega ação e argumento ao despacho; o limite de ritmo fica no despacho. */
      public void handle(final Supplier<NetworkEvent.Context> ctx) {
            final ServerPlayer p = ctx.get().getSender();
            // The sender is taken on the network thread. The dispatch runs on the server thread,
            // where the rate limit map is also touched.
            ctx.get().enqueueWork(() -> FaunaRede.atender(p, this.acao, this.arg));
            ctx.get().setPacketHandled(true);
      }
}

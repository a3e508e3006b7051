package com.dragonminez.champions.torneio.rede;

import com.dragonminez.champions.torneio.comum.PedidoComunidade;
import com.dragonminez.champions.torneio.servidor.comunidade.ComunidadeServico;

import java.util.Map;
import java.util.WeakHashMap;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

// C2S. Envia um pedido de comunidade.
public record TorneioCriarC2S(PedidoComunidade pedido, boolean soValidar) {

    // Limite por jogador: 2 pedidos por segundo.
    private static final Map<ServerPlayer, long[]> FREIO = new WeakHashMap<>();

    /**
     * The pedido is read first and the flag last, matching encode.
     */
    public TorneioCriarC2S(FriendlyByteBuf buf) {
        this(PedidoComunidade.ler(buf), buf.readBoolean());
    }

    public static void encode(TorneioCriarC2S p, FriendlyByteBuf buf) {
        p.pedido.escrever(buf);
        buf.writeBoolean(p.soValidar);
    }

    public static void handle(TorneioCriarC2S p, Supplier<NetworkEvent.Context> supplier) {
        NetworkEvent.Context ctx = supplier.get();
        ServerPlayer player = ctx.getSender();
        ctx.enqueueWork(() -> {
            // A null pedido returns before livre, so it does not use up one of the two slots.
            if (player == null || player.f_8924_ == null || p.pedido == null) return;
            // Limita o abuso dos envios ao servidor: 2 por segundo por jogador.
            if (!livre(player)) return;
            ComunidadeServico.receber(player, p);
        });
        ctx.setPacketHandled(true);
    }

    // Permite apenas 2 pedidos por segundo por jogador; o excesso e descartado silenciosamente.
    private static boolean livre(ServerPlayer player) {
        // Same fixed window as TorneioAcaoC2S, with a cap of two. Sends at 0, 300 and 600 ms give
        // pass, pass, drop, and the count clears once 1000 ms have passed since the window opened.
        long agora = System.currentTimeMillis();
        long[] janela = FREIO.computeIfAbsent(player, k -> new long[]{agora, 0});
        if (agora - janela[0] >= 1000) {
            janela[0] = agora;
            janela[1] = 0;
        }
        janela[1]++;
        return janela[1] <= 2;
    }
}

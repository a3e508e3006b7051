/*
 * Decodes a client request made of an action byte, a model id and an argument, and forwards it to
 * ArenasComunidadeServico.receber on the server thread. First, livre counts requests per player in
 * a fixed one-second window kept in FREIO. Requests over the limit are dropped silently, but the
 * packet is still marked handled.
 */
package com.dragonminez.champions.arenas.rede;

import com.dragonminez.champions.arenas.comum.ArenasComunidadeIds;
import com.dragonminez.champions.arenas.servidor.comunidade.ArenasComunidadeServico;

import java.util.Map;
import java.util.WeakHashMap;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/** Pedido do cliente ao servidor; limitado a 4 pedidos por segundo por jogador. */
public record ArenasComunidadeC2S(byte acao, String modeloId, String arg) {
    /**
     * For each player, slot 0 holds the window start in ms and slot 1 the request count; weak keys
     * let an entry go once its player is unreachable.
     */
    private static final Map<ServerPlayer, long[]> FREIO = new WeakHashMap<>();

    public ArenasComunidadeC2S { modeloId = ArenasComunidadeIds.txt(modeloId, 32); arg = ArenasComunidadeIds.txt(arg, 256); }

    public ArenasComunidadeC2S(FriendlyByteBuf b) { this(b.readByte(), b.m_130136_(32), b.m_130136_(256)); }

    public static void encode(ArenasComunidadeC2S p, FriendlyByteBuf b) { b.writeByte(p.acao); b.m_130072_(p.modeloId, 32); b.m_130072_(p.arg, 256); }

    public static void handle(ArenasComunidadeC2S p, Supplier<NetworkEvent.Context> supplier) {
        NetworkEvent.Context ctx = supplier.get(); ServerPlayer player = ctx.getSender();
        ctx.enqueueWork(() -> { if (player == null || player.f_8924_ == null || !livre(player)) return; ArenasComunidadeServico.receber(player, p); });
        ctx.setPacketHandled(true);
    }

    private static boolean livre(ServerPlayer player) {
        long agora = System.currentTimeMillis(); long[] janela = FREIO.computeIfAbsent(player, k -> new long[]{agora, 0L});
        if (agora - janela[0] >= 1_000L) { janela[0] = agora; janela[1] = 0L; }
        // Rejected requests also count. For example, five requests within 1000 ms give counts 1 to
        // 5, so only the fifth returns false. A request 1000 ms or more after the window start
        // resets the count to 1.
        return ++janela[1] <= 4L;
    }
}

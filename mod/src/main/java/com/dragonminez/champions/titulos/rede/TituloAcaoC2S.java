/*
 * Carries a client's title request to the server as an action byte plus an id cut to 48
 * characters. handle queues the work on the server thread, drops it if the player or its f_8924_
 * field is null or the player is over the rate limit, and otherwise passes it to
 * TitulosEntrada.receber.
 */
package com.dragonminez.champions.titulos.rede;

import com.dragonminez.champions.titulos.servidor.TitulosEntrada;

import java.util.Map;
import java.util.WeakHashMap;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

public record TituloAcaoC2S(byte acao, String id) {

    public static final byte EQUIPAR = 0;
    public static final byte DESEQUIPAR = 1;
    public static final byte PEDIR = 2;
    public static final byte VISTOS = 3;

    /**
     * Window start time and action count per player; weak keys let an entry go once its player
     * object is no longer referenced.
     */
    private static final Map<ServerPlayer, long[]> FREIO = new WeakHashMap<>();

    public TituloAcaoC2S {
        id = id == null ? "" : (id.length() <= 48 ? id : id.substring(0, 48));
    }

    public TituloAcaoC2S(FriendlyByteBuf b) {
        this(b.readByte(), b.m_130136_(48));
    }

    public static void encode(TituloAcaoC2S p, FriendlyByteBuf b) {
        b.writeByte(p.acao);
        b.m_130072_(p.id, 48);
    }

    public static void handle(TituloAcaoC2S p, Supplier<NetworkEvent.Context> supplier) {
        NetworkEvent.Context ctx = supplier.get();
        ServerPlayer player = ctx.getSender();
        ctx.enqueueWork(() -> {
            if (player == null || player.f_8924_ == null || !livre(player)) return;
            TitulosEntrada.receber(player, p);
        });
        ctx.setPacketHandled(true);
    }

    // Allows at most 4 actions per player within each 1-second window.
    private static boolean livre(ServerPlayer player) {
        long agora = System.currentTimeMillis();
        long[] janela = FREIO.computeIfAbsent(player, k -> new long[]{agora, 0});
        if (agora - janela[0] >= 1000) {
            janela[0] = agora;
            janela[1] = 0;
        }
        // Rejected calls still raise the count but never move the window: calls at 0, 100, 200 and
        // 300 ms pass, one at 400 ms fails, and one at 1000 ms starts a new window.
        return ++janela[1] <= 4;
    }
}

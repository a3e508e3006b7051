/*
 * Carries a player's tournament action to the server, where handle drops it unless the sender
 * exists and is under a per-player send limit, then passes it to TorneioEntrada.receber on the
 * server thread.
 */
package com.dragonminez.champions.torneio.rede;

import com.dragonminez.champions.torneio.comum.TorneioIds;
import com.dragonminez.champions.torneio.servidor.TorneioEntrada;

import java.util.Map;
import java.util.WeakHashMap;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

// C2S. Acao do jogador sobre um torneio.
public record TorneioAcaoC2S(byte acao, int torneioId, String arg) {

    // Limite por jogador: 4 envios por segundo.
    private static final Map<ServerPlayer, long[]> FREIO = new WeakHashMap<>();

    public TorneioAcaoC2S {
        // Runs for both decoded and directly built records, so every arg passes through
        // TorneioIds.txt with the same 256 limit used when reading and writing.
        arg = TorneioIds.txt(arg, 256);
    }

    public TorneioAcaoC2S(FriendlyByteBuf buf) {
        this(buf.readByte(), buf.m_130242_(), buf.m_130136_(256));
    }

    public static void encode(TorneioAcaoC2S p, FriendlyByteBuf buf) {
        buf.writeByte(p.acao);
        buf.m_130130_(p.torneioId);
        buf.m_130072_(p.arg, 256);
    }

    public static void handle(TorneioAcaoC2S p, Supplier<NetworkEvent.Context> supplier) {
        NetworkEvent.Context ctx = supplier.get();
        ServerPlayer player = ctx.getSender();
        ctx.enqueueWork(() -> {
            // A null sender or one with no f_8924_ returns here, before livre, so it does not use
            // up a slot in the limit.
            if (player == null || player.f_8924_ == null) return;
            if (!livre(player)) return;
            TorneioEntrada.receber(player, p);
        });
        ctx.setPacketHandled(true);
    }

    // Permite apenas 4 envios por segundo por jogador; qualquer um alem disso e descartado.
    private static boolean livre(ServerPlayer player) {
        long agora = System.currentTimeMillis();
        long[] janela = FREIO.computeIfAbsent(player, k -> new long[]{agora, 0});
        // The window is fixed and starts at the first send: sends at 0, 200, 400, 600 and 800 ms
        // reach counts 1 to 5, so the fifth is refused. A send at 1000 ms resets the count to 1.
        // Refused sends still raise the count.
        if (agora - janela[0] >= 1000) {
            janela[0] = agora;
            janela[1] = 0;
        }
        janela[1]++;
        return janela[1] <= 4;
    }
}

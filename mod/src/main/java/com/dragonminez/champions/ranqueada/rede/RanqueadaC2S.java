package com.dragonminez.champions.ranqueada.rede;

import com.dragonminez.champions.ranqueada.servidor.RanqServico;

import java.util.Map;
import java.util.WeakHashMap;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/**
 * Demanda discreta do jogador, com uma ação e um argumento em texto. Nada de estado: o servidor
 * faz e responde.
 */
public record RanqueadaC2S(byte acao, String arg) {

    /** O comprimento máximo do argumento — bate com o da leitura, pra pacote torto não ler a mais. */
    public static final int MAX_ARG = 96;

    // anti-flood: no máximo 6 demandas por segundo e por pessoa
    private static final Map<ServerPlayer, long[]> FREIO = new WeakHashMap<>();

    public RanqueadaC2S(byte acao, String arg) {
        // Trunca em caracteres antes de tudo: um arg maior que MAX_ARG faria a escrita no fio lançar.
        this.acao = acao;
        // A null arg becomes "". Truncation counts chars, which matches the MAX_ARG bound used on
        // both write and read.
        this.arg = arg == null ? "" : arg.length() > MAX_ARG ? arg.substring(0, MAX_ARG) : arg;
    }

    public RanqueadaC2S(FriendlyByteBuf buf) {
        this(buf.readByte(), buf.m_130136_(MAX_ARG));
    }

    public static void encode(RanqueadaC2S msg, FriendlyByteBuf buf) {
        buf.writeByte(msg.acao);
        buf.m_130072_(msg.arg, MAX_ARG);
    }

    public static void handle(RanqueadaC2S msg, Supplier<NetworkEvent.Context> ctx) {
        // The sender is taken on the network thread, and every check after it runs inside the
        // queued work.
        ServerPlayer jogador = ctx.get().getSender();
        ctx.get().enqueueWork(() -> {
            // A null sender, or one whose f_8924_ is null, is dropped before it counts against the
            // rate limit.
            if (jogador == null || jogador.f_8924_ == null) {
                return;
            }
            if (!livre(jogador)) {
                return; // passou do limite por segundo: descarta, sem processar
            }
            RanqServico.acao(jogador, msg.acao, msg.arg);
        });
        // The packet is always marked handled, even when the work drops it.
        ctx.get().setPacketHandled(true);
    }

    /** Libera no máximo 6 demandas por segundo por jogador. */
    private static boolean livre(ServerPlayer jogador) {
        long agora = System.currentTimeMillis();
        // This is a fixed window that opens at the first demand and resets 1000 ms later, not per
        // request. FREIO is touched only from queued work, and WeakHashMap drops entries once a
        // player object is no longer referenced.
        long[] bucket = FREIO.computeIfAbsent(jogador, j -> new long[]{agora, 0});
        if (agora - bucket[0] >= 1000) {
            bucket[0] = agora;
            bucket[1] = 0;
        }
        // The counter increments before the comparison, so demands 1 to 6 in a window pass and the
        // 7th and later are dropped.
        return ++bucket[1] <= 6;
    }
}

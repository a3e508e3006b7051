/*
 * Carries one player action in the Amanhecer sequence from client to server: a type code, a block
 * string and a millisecond value. The buffer constructor reads the fields back in the same order
 * the encoder writes them. The handler passes the packet to AmanhecerServico.recebido on the work
 * queue.
 */
package com.dragonminez.champions.colheita.rede;

import com.dragonminez.champions.colheita.servidor.AmanhecerServico;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/** C2S da sequência Amanhecer (jogador → servidor). */
public record AmanhecerC2S(int tipo, String bloco, long blocoMs) {

    public static final int PULOU = 0, SALVA = 1, DESVIOU = 2, V4_ATAQUE = 3,
            V4_PULO = 4, V4_SEGURA = 5, V4_SOLTOU = 6, V4_PRONTO = 7, V4_RITMO = 8;

    public AmanhecerC2S(FriendlyByteBuf b) {
        this(b.m_130242_(), b.m_130136_(64), b.readLong());
    }

    public static void encode(AmanhecerC2S p, FriendlyByteBuf b) {
        b.m_130130_(p.tipo);
        // Null becomes an empty string and longer text is cut to its first 64 characters, so the
        // write stays within the 64 cap the reader uses.
        b.m_130072_(p.bloco == null ? "" : p.bloco.length() > 64 ? p.bloco.substring(0, 64) : p.bloco, 64);
        b.writeLong(p.blocoMs);
    }

    public static void handle(AmanhecerC2S p, Supplier<NetworkEvent.Context> supplier) {
        NetworkEvent.Context ctx = supplier.get();
        ServerPlayer quem = ctx.getSender();
        ctx.enqueueWork(() -> {
            // A packet with no sender player is dropped but still marked handled.
            if (quem != null) AmanhecerServico.recebido(quem, p);
        });
        ctx.setPacketHandled(true);
    }
}

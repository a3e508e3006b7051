/*
 * Carries a player action from the event screen to the server: an action type from the constants,
 * an index and a nonce. The fields are read back in the order they are written, and the handler
 * passes each packet with its sender to ColheitaPremios.acao on the work queue.
 */
package com.dragonminez.champions.colheita.rede;

import com.dragonminez.champions.colheita.servidor.ColheitaPremios;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/** Ação do jogador na tela do evento (jogador → servidor): estado, marco, comunidade, diária, pegar tudo,
 *  girar ou atravessar. */
public record ColheitaC2S(int tipo, int idx, long nonce) {

    public static final int ESTADO = 0, MARCO = 1, COMUNIDADE = 2, DIARIA = 3, TUDO = 4, GIRAR = 5, ATRAVESSAR = 6;

    public ColheitaC2S(FriendlyByteBuf b) {
        this(b.m_130242_(), b.m_130242_(), b.readLong());
    }

    public static void encode(ColheitaC2S p, FriendlyByteBuf b) {
        b.m_130130_(p.tipo);
        b.m_130130_(p.idx);
        b.writeLong(p.nonce);
    }
    public static void handle(ColheitaC2S p, Supplier<NetworkEvent.Context> supplier) {
        NetworkEvent.Context ctx = supplier.get();
        ServerPlayer quem = ctx.getSender();
        // A packet with no sender player is dropped.
        ctx.enqueueWork(() -> { if (quem != null) ColheitaPremios.acao(quem, p); });
        ctx.setPacketHandled(true);
    }
}

/*
 * Carries a client-to-server request made of an action name and an argument string. The
 * constructor turns null into empty strings. The buffer constructor and encode must handle the
 * fields in the same order with matching arguments. handle forwards the pair to BossesRede.acao on
 * the main thread.
 */
package com.dragonminez.champions.bosses.rede;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

public final class BossAcaoC2S {

    public final String acao;
    public final String arg;

    public BossAcaoC2S(String acao, String arg) {
        this.acao = acao == null ? "" : acao;
        this.arg = arg == null ? "" : arg;
    }

    /**
     * Reads acao and then arg, the order encode writes them; changing the order on only one side
     * would swap the two strings.
     */
    public BossAcaoC2S(FriendlyByteBuf buf) {
        this.acao = buf.m_130136_(32);
        this.arg = buf.m_130136_(128);
    }

    public void encode(FriendlyByteBuf buf) {
        buf.m_130072_(acao, 32);
        buf.m_130072_(arg, 128);
    }

    public void handle(Supplier<NetworkEvent.Context> contexto) {
        // The sender is taken before the work is queued, and a null sender makes the request do
        // nothing.
        ServerPlayer jogador = contexto.get().getSender();
        contexto.get().enqueueWork(() -> {
            if (jogador != null) {
                BossesRede.acao(jogador, acao, arg);
            }
        });
        contexto.get().setPacketHandled(true);
    }
}

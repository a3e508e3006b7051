/*
 * Carries one player action from client to server as a byte code, a piece id, a free-form argument
 * of up to 4096 characters and the client's revision. encode and the buffer constructor use the
 * same field order and length limits. On the server, handle forwards the fields unchanged to
 * ArtefatosServico.acao on the main thread.
 */
package com.dragonminez.champions.artefatos.net;

import com.dragonminez.champions.artefatos.ArtefatosServico;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/**
 * Ação do jogador no inventário de artefatos (C→S), tratada no servidor. Strings com tamanho limitado.
 */
public record ArtefatosAcaoC2S(byte acao, String peca, String arg, int revisao) {

    private static final int UUID_LEN = 40;
    private static final int ARG = 4096;

    public ArtefatosAcaoC2S(FriendlyByteBuf buf) {
        this(buf.readByte(), buf.m_130136_(UUID_LEN), buf.m_130136_(ARG), buf.m_130242_());
    }

    public static void encode(ArtefatosAcaoC2S m, FriendlyByteBuf buf) {
        buf.writeByte(m.acao);
        buf.m_130072_(cortar(m.peca, UUID_LEN), UUID_LEN);
        buf.m_130072_(cortar(m.arg, ARG), ARG);
        // A negative revision is sent as 0.
        buf.m_130130_(Math.max(0, m.revisao));
    }

    private static String cortar(String s, int n) {
        return s == null ? "" : (s.length() > n ? s.substring(0, n) : s);
    }

    public static void handle(ArtefatosAcaoC2S m, Supplier<NetworkEvent.Context> supplier) {
        NetworkEvent.Context ctx = supplier.get();
        // The sender is read from the context before the work is queued, and the lambda uses that
        // captured value.
        ServerPlayer sender = ctx.getSender();
        ctx.enqueueWork(() -> {
            // Packets without a sending player are dropped silently.
            if (sender != null) {
                ArtefatosServico.acao(sender, m.acao, m.peca, m.arg, m.revisao);
            }
        });
        ctx.setPacketHandled(true);
    }
}

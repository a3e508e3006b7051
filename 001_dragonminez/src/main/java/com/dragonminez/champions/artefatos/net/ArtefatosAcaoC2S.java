/*
 * Carries one player action from client to server: an action code, a piece id, a free-form
 * argument and the revision the client last saw. The server runs it on the main thread and then
 * sends the stabilizer state back to the same player.
 */
package com.dragonminez.champions.artefatos.net;

import com.dragonminez.champions.artefatos.ArtefatosAcoes;
import com.dragonminez.champions.artefatos.ArtefatosServico;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

public record ArtefatosAcaoC2S(byte acao, String peca, String arg,int revisao) {

    private static final int UUID_LEN = 40;
    private static final int ARG = 4096;

    public ArtefatosAcaoC2S(FriendlyByteBuf buf) {
        // Fields are read in the same order encode writes them, and the string caps match the ones
        // encode truncates to.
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
        NetworkEvent.Context context = supplier.get();
        ServerPlayer sender = context.getSender();
        context.enqueueWork(() -> {
            // With no sending player the action is dropped; the stabilizer update is sent after
            // the action so the client sees its effect.
            if (sender == null) return;
            ArtefatosServico.acao(sender, m.acao, m.peca, m.arg, m.revisao);
            ArtefatosAcoes.enviarEstabilizador(sender);
        });
        context.setPacketHandled(true);
    }
}

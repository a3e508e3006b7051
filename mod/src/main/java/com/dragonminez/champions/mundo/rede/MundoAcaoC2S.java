package com.dragonminez.champions.mundo.rede;

import com.dragonminez.champions.mundo.MundoServico;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/** Uma ação do jogador numa página do Mundo Champions. A LÓGICA roda no servidor: o cliente só manda
 *  o gesto minúsculo (página + ação + argumento curto); o servidor decide. */
public record MundoAcaoC2S(String pagina, String acao, String arg) {

    public MundoAcaoC2S(FriendlyByteBuf buf) {
        // The read caps (32, 32, 128) must stay equal to the caps used in encode and cortar;
        // change all three places together.
        this(buf.m_130136_(32), buf.m_130136_(32), buf.m_130136_(128));
    }

    public static void encode(MundoAcaoC2S pacote, FriendlyByteBuf buf) {
        // Each field is clipped before writing, so an over-long or null string from the caller
        // still fits the cap the reader applies.
        buf.m_130072_(cortar(pacote.pagina, 32), 32);
        buf.m_130072_(cortar(pacote.acao, 32), 32);
        buf.m_130072_(cortar(pacote.arg, 128), 128);
    }

    /** Limite declarado do protocolo: nulo vira vazio e o texto nunca passa de {@code n} caracteres. */
    private static String cortar(String s, int n) {
        return s == null ? "" : s.length() > n ? s.substring(0, n) : s;
    }

    public static void handle(MundoAcaoC2S pacote, Supplier<NetworkEvent.Context> ctx) {
        // The sender is taken before enqueueWork, on the network thread, and is captured by the
        // task.
        ServerPlayer sp = ctx.get().getSender(); // sem forjar identidade: é SEMPRE o autor do pacote
        ctx.get().enqueueWork(() -> {
            // With no sending player, the action is dropped without a reply.
            if (sp != null) MundoServico.acao(sp, pacote.pagina, pacote.acao, pacote.arg);
        });
        ctx.get().setPacketHandled(true);
    }
}

/*
 * Carries a panel action from client to server as three strings (action, fields, operation), and
 * on the server thread hands them with the sending player to AlmasUiEntrada.acao.
 */
package com.dragonminez.champions.almas.rede;

import com.dragonminez.champions.almas.servidor.AlmasUiEntrada;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/** Ação do painel das almas, enviada ao servidor. */
public record AlmaAcaoC2S(String acao, String campos, String operacao) {

    public AlmaAcaoC2S(FriendlyByteBuf buffer) {
        // Reads the fields in the order encode writes them, with the same numeric limits 32, 512
        // and 64; changing one side alone breaks decoding.
        this(buffer.m_130136_(32), buffer.m_130136_(512), buffer.m_130136_(64));
    }

    public static void encode(AlmaAcaoC2S pacote, FriendlyByteBuf buffer) {
        buffer.m_130072_(pacote.acao, 32);
        buffer.m_130072_(pacote.campos, 512);
        buffer.m_130072_(pacote.operacao, 64);
    }

    public static void handle(AlmaAcaoC2S pacote, Supplier<NetworkEvent.Context> fornecedor) {
        NetworkEvent.Context contexto = fornecedor.get();
        // The sender is taken before the work is queued; if there is no sending player it is null
        // and the queued task does nothing.
        ServerPlayer jogador = contexto.getSender();
        contexto.enqueueWork(() -> {
            if (jogador != null) {
                AlmasUiEntrada.acao(jogador, pacote.acao, pacote.campos, pacote.operacao);
            }
        });
        contexto.setPacketHandled(true);
    }
}

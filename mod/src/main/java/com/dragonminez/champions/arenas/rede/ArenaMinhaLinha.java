/*
 * Moves one row of an author's arena list over the network. The compact constructor passes each
 * text through ArenasComunidadeIds.txt and each list through MensagemVista.textos. ler and
 * escrever then move the same twelve fields in the same order, using the same limits on both
 * sides.
 */
package com.dragonminez.champions.arenas.rede;

import com.dragonminez.champions.arenas.comum.ArenasComunidadeIds;

import java.util.List;

import net.minecraft.network.FriendlyByteBuf;

/** Resumo de uma arena do proprio autor. */
public record ArenaMinhaLinha(String id, String nome, String status, int versao, List<String> formatos, int tamX, int tamY,
                              int tamZ, String observacao, long atualizadoMs, boolean revisaoPendente, List<String> usadaPor) {
    /**
     * These limits match the ones in ler and escrever. formatos keeps at most 8 entries, each
     * sized 8, and usadaPor at most 8 entries, each sized 64. A null or empty list becomes an
     * empty list.
     */
    public ArenaMinhaLinha {
        id = ArenasComunidadeIds.txt(id, 32);
        nome = ArenasComunidadeIds.txt(nome, 64);
        status = ArenasComunidadeIds.txt(status, 16);
        formatos = MensagemVista.textos(formatos, 8, 8);
        observacao = ArenasComunidadeIds.txt(observacao, 256);
        usadaPor = MensagemVista.textos(usadaPor, 8, 64);
    }

    public static ArenaMinhaLinha ler(FriendlyByteBuf b) {
        String id = b.m_130136_(32);
        String nome = b.m_130136_(64);
        String st = b.m_130136_(16);
        int versao = b.m_130242_();
        List<String> formatos = MensagemVista.lerTextos(b, 8, 8);
        // x, y and z are read in declaration order, which must match the three writes of tamX,
        // tamY and tamZ in escrever.
        int x = b.m_130242_(), y = b.m_130242_(), z = b.m_130242_();
        String obs = b.m_130136_(256);
        long quando = b.readLong();
        boolean rev = b.readBoolean();
        List<String> usos = MensagemVista.lerTextos(b, 8, 64);
        return new ArenaMinhaLinha(id, nome, st, versao, formatos, x, y, z, obs, quando, rev, usos);
    }

    public void escrever(FriendlyByteBuf b) {
        b.m_130072_(id, 32);
        b.m_130072_(nome, 64);
        b.m_130072_(status, 16);
        b.m_130130_(versao);
        MensagemVista.escreverTextos(b, formatos, 8);
        b.m_130130_(tamX); b.m_130130_(tamY); b.m_130130_(tamZ);
        b.m_130072_(observacao, 256);
        b.writeLong(atualizadoMs); b.writeBoolean(revisaoPendente);
        MensagemVista.escreverTextos(b, usadaPor, 64);
    }
}

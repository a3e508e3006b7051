/*
 * Holds a prize package's id, name and description for display and carries them over a
 * FriendlyByteBuf. The constructor trims each text to the same length limits that ler and escrever
 * use.
 */
package com.dragonminez.champions.torneio.comum;

import net.minecraft.network.FriendlyByteBuf;

// Resumo de um pacote de prêmio para a interface: id, nome e descrição.
public record PacotePremio(String id, String nome, String descricao) {
    public static final int MAX_ID = 32;
    public static final int MAX_DESCRICAO = 256;

    public PacotePremio {
        id = TorneioIds.txt(id, MAX_ID);
        // The name limit of 64 is written as a literal here, in ler and in escrever, so all three
        // must change together.
        nome = TorneioIds.txt(nome, 64);
        descricao = TorneioIds.txt(descricao, MAX_DESCRICAO);
    }

    public static PacotePremio ler(FriendlyByteBuf buf) {
        return new PacotePremio(buf.m_130136_(MAX_ID), buf.m_130136_(64), buf.m_130136_(MAX_DESCRICAO));
    }

    public void escrever(FriendlyByteBuf buf) {
        buf.m_130072_(id, MAX_ID);
        buf.m_130072_(nome, 64);
        buf.m_130072_(descricao, MAX_DESCRICAO);
    }
}

/*
 * Holds one prize line as three text fields, capped in the constructor with the same limits, 96,
 * 96 and 256, that ler and escrever use, in that order.
 */
package com.dragonminez.champions.torneio.comum;

import net.minecraft.network.FriendlyByteBuf;

public record PremioLinha(String posicao, String chave, String arg) {
    public PremioLinha {
        posicao = TorneioIds.txt(posicao, 96);
        chave = TorneioIds.txt(chave, 96);
        arg = TorneioIds.txt(arg, 256);
    }

    public static PremioLinha ler(FriendlyByteBuf b) {
        return new PremioLinha(b.m_130136_(96), b.m_130136_(96), b.m_130136_(256));
    }

    public void escrever(FriendlyByteBuf b) {
        b.m_130072_(posicao, 96);
        b.m_130072_(chave, 96);
        b.m_130072_(arg, 256);
    }
}

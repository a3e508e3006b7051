/*
 * Holds one player's record of a title: how many times, first and last time in milliseconds,
 * origin text and whether it was seen, with id cut to 48 and origin to 96 characters to match the
 * limits ler and escrever use.
 */
package com.dragonminez.champions.titulos.comum;

import net.minecraft.network.FriendlyByteBuf;

public record TituloMeu(String id, int vezes, long primeiroMs, long ultimoMs, String origem, boolean visto) {

    public TituloMeu {
        id = id == null ? "" : (id.length() <= 48 ? id : id.substring(0, 48));
        origem = origem == null ? "" : (origem.length() <= 96 ? origem : origem.substring(0, 96));
    }

    /**
     * Records built without the visto argument count as already seen.
     */
    public TituloMeu(String id, int vezes, long primeiroMs, long ultimoMs, String origem) {
        this(id, vezes, primeiroMs, ultimoMs, origem, true);
    }

    public static TituloMeu ler(FriendlyByteBuf b) {
        return new TituloMeu(b.m_130136_(48), b.m_130242_(), b.readLong(), b.readLong(), b.m_130136_(96), b.readBoolean());
    }

    public void escrever(FriendlyByteBuf b) {
        b.m_130072_(id, 48);
        b.m_130130_(vezes);
        b.writeLong(primeiroMs);
        b.writeLong(ultimoMs);
        b.m_130072_(origem, 96);
        b.writeBoolean(visto);
    }
}

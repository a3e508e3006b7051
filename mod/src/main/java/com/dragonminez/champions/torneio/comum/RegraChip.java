/*
 * Holds one rule chip: a key, a type byte and an argument, both texts capped at 96 in the
 * constructor and on the wire, written and read as key, type, argument.
 */
package com.dragonminez.champions.torneio.comum;

import net.minecraft.network.FriendlyByteBuf;

public record RegraChip(String chave, byte tipo, String arg) {
    public RegraChip {
        chave = TorneioIds.txt(chave, 96);
        arg = TorneioIds.txt(arg, 96);
    }

    public static RegraChip ler(FriendlyByteBuf b) {
        return new RegraChip(b.m_130136_(96), b.readByte(), b.m_130136_(96));
    }

    public void escrever(FriendlyByteBuf b) {
        b.m_130072_(chave, 96);
        b.writeByte(tipo);
        b.m_130072_(arg, 96);
    }
}

/*
 * Limits for a participation format, clamped in the constructor so that vagasMin is at least 2,
 * vagasMax is at least vagasMin, and minimoMin lies between 2 and vagasMax. Values read by ler
 * pass through the same clamps.
 */
package com.dragonminez.champions.torneio.comum;

import net.minecraft.network.FriendlyByteBuf;

/** Limites de um formato de participação: chaves aceitas e faixas de vagas. */
public record FormatoLimite(byte formato, boolean ativo, java.util.List<Byte> chaves,
                            int vagasMin, int vagasMax, int minimoMin) {

    public FormatoLimite {
        chaves = Fio.copia(chaves, 8);
        // The order of these steps matters: vagasMax is raised only after vagasMin is fixed, and
        // minimoMin uses the final vagasMax. For example, (0, 1, 10) becomes (2, 2, 2) and (4, 16,
        // 1) becomes (4, 16, 2).
        vagasMin = Math.max(2, vagasMin);
        vagasMax = Math.max(vagasMin, vagasMax);
        minimoMin = Math.max(2, Math.min(vagasMax, minimoMin));
    }

    /** Este formato aceita esse tipo de chave? */
    public boolean aceitaChave(byte tipoChave) {
        // The byte is boxed to a Byte, so contains compares by value against the stored Bytes.
        return chaves.contains(tipoChave);
    }

    public static FormatoLimite ler(FriendlyByteBuf b) {
        byte formato = b.readByte();
        boolean ativo = b.readBoolean();
        int n = Math.min(b.m_130242_(), 8);
        java.util.List<Byte> chaves = new java.util.ArrayList<>(n);
        for (int i = 0; i < n; i++) chaves.add(b.readByte());
        // Arguments are evaluated left to right, giving vagasMin, vagasMax and minimoMin in the
        // order written.
        return new FormatoLimite(formato, ativo, chaves, b.m_130242_(), b.m_130242_(), b.m_130242_());
    }

    public void escrever(FriendlyByteBuf b) {
        b.writeByte(formato);
        b.writeBoolean(ativo);
        b.m_130130_(chaves.size());
        for (Byte c : chaves) b.writeByte(c);
        b.m_130130_(vagasMin);
        b.m_130130_(vagasMax);
        b.m_130130_(minimoMin);
    }
}

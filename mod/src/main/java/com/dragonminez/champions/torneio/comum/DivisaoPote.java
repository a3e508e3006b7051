/*
 * Immutable pot split that travels over a FriendlyByteBuf. The compact constructor bounds the
 * texts and caps percentuais at MAX_COLOCACOES. ler reads the fields in exactly the order escrever
 * writes them, so the two must change together.
 */
package com.dragonminez.champions.torneio.comum;

import java.util.List;

import net.minecraft.network.FriendlyByteBuf;

/** Uma divisão do pote (percentuais por colocação). */
public record DivisaoPote(String id, String nome, List<Integer> percentuais) {

    public static final String LIVRE = "livre";
    public static final String PADRAO = "padrao";
    public static final int MAX_ID = 32;
    public static final int MAX_COLOCACOES = 8;

    /**
     * Fio.inteiros drops null percentages and keeps at most 8, so escrever never writes more than
     * ler accepts.
     */
    public DivisaoPote {
        id = TorneioIds.txt(id, MAX_ID);
        nome = TorneioIds.txt(nome, 64);
        percentuais = Fio.inteiros(percentuais, MAX_COLOCACOES);
    }

    /**
     * Only the id decides this; nome and percentuais play no part.
     */
    public boolean livre() {
        return LIVRE.equals(id);
    }

    public static DivisaoPote ler(FriendlyByteBuf b) {
        return new DivisaoPote(b.m_130136_(MAX_ID), b.m_130136_(64),
                Fio.lerInteiros(b, MAX_COLOCACOES));
    }

    public void escrever(FriendlyByteBuf b) {
        b.m_130072_(id, MAX_ID);
        b.m_130072_(nome, 64);
        Fio.escreverInteiros(b, percentuais);
    }
}

/*
 * Snapshot of a tournament's fee state for the network: the fee, pot and prize, the chosen split
 * with its amounts, a status byte from the MINHA_* constants, and two counts. The compact
 * constructor clamps amounts and counts at zero and keeps at most eight valores; comMinha copies
 * it with another status, and ler and escrever share one field order.
 */
package com.dragonminez.champions.torneio.comum;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.FriendlyByteBuf;

public record TaxaVista(long taxa, long pote, long premio, String divisaoId, String divisaoNome,
        List<Integer> divisao, List<Long> valores, byte minhaTaxa, int pagantes, int minimoReais) {

    public static final byte MINHA_NENHUMA = 0;
    public static final byte MINHA_PAGA = 1;
    public static final byte MINHA_DEVOLVIDA = 2;
    public static final byte MINHA_DEVOLUCAO_PENDENTE = 3;
    public static final byte MINHA_NO_POTE = 4;

    public static final TaxaVista NENHUMA = new TaxaVista(0L, 0L, 0L, "", "", List.of(), List.of(),
            MINHA_NENHUMA, 0, 0);

    /**
     * premio is clamped into 0..pote, so premio 500 with pote 300 becomes 300; valores beyond the
     * first eight are dropped before copying.
     */
    public TaxaVista {
        taxa = Math.max(0L, taxa);
        pote = Math.max(0L, pote);
        premio = Math.max(0L, Math.min(pote, premio));
        divisaoId = TorneioIds.txt(divisaoId, 32);
        divisaoNome = TorneioIds.txt(divisaoNome, 64);
        divisao = Fio.inteiros(divisao, 8);
        valores = valores == null || valores.isEmpty() ? List.of()
                : List.copyOf(valores.size() > 8 ? valores.subList(0, 8) : valores);
        pagantes = Math.max(0, pagantes);
        minimoReais = Math.max(0, minimoReais);
    }

    public boolean temTaxa() {
        return taxa > 0L;
    }

    public TaxaVista comMinha(byte situacao) {
        return new TaxaVista(taxa, pote, premio, divisaoId, divisaoNome, divisao, valores, situacao,
                pagantes, minimoReais);
    }

    public static TaxaVista ler(FriendlyByteBuf b) {
        long taxa = b.m_130258_();
        long pote = b.m_130258_();
        long premio = b.m_130258_();
        String id = b.m_130136_(32);
        String nome = b.m_130136_(64);
        List<Integer> divisao = Fio.lerInteiros(b, 8);
        // The amount count is capped at 8, matching the constructor's limit.
        int n = Math.min(b.m_130242_(), 8);
        List<Long> valores = new ArrayList<>(n);
        for (int i = 0; i < n; i++) valores.add(b.m_130258_());
        byte minha = b.readByte();
        int pagantes = b.m_130242_();
        int minimo = b.m_130242_();
        return new TaxaVista(taxa, pote, premio, id, nome, divisao, valores, minha, pagantes, minimo);
    }

    public void escrever(FriendlyByteBuf b) {
        b.m_130103_(taxa);
        b.m_130103_(pote);
        b.m_130103_(premio);
        b.m_130072_(divisaoId, 32);
        b.m_130072_(divisaoNome, 64);
        Fio.escreverInteiros(b, divisao);
        b.m_130130_(valores.size());
        // The constructor does not clamp individual amounts, so any negative one is written as
        // zero here.
        for (long v : valores) b.m_130103_(Math.max(0L, v));
        b.writeByte(minhaTaxa);
        b.m_130130_(pagantes);
        b.m_130130_(minimoReais);
    }
}

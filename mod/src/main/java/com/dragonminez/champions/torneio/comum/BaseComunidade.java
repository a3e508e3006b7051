/*
 * Carries one community base across the network: an id, a language key, format and bracket-type
 * bytes, a rules text, best-of counts, the round length, the ring-out flag and a heal percentage.
 * The compact constructor limits the three strings, and ler and escrever walk the fields in the
 * same order, so any new field must be added at the same position in both.
 */
package com.dragonminez.champions.torneio.comum;

import net.minecraft.network.FriendlyByteBuf;

public record BaseComunidade(String id, String chaveLang, byte formato, byte tipoChave, String regrasJson,
                             int melhorDe, int melhorDeFinal, int segundosRound,
                             boolean ringOut, int curaEntreRoundsPercent) {

    /**
     * The limits 64, 96 and 4096 are the ones ler and escrever pass for id, chaveLang and
     * regrasJson, so a locally built record and one read from the wire are normalized the same
     * way.
     */
    public BaseComunidade {
        id = TorneioIds.txt(id, 64);
        chaveLang = TorneioIds.txt(chaveLang, 96);
        regrasJson = TorneioIds.txt(regrasJson, 4096);
    }

    public static BaseComunidade ler(FriendlyByteBuf b) {
        String id = b.m_130136_(64);
        String chave = b.m_130136_(96);
        byte formato = b.readByte();
        byte tipoChave = b.readByte();
        // Regras usam um limite maior que os textos curtos
        String regras = b.m_130136_(4096);
        int md = b.m_130242_();
        int mdf = b.m_130242_();
        int seg = b.m_130242_();
        boolean ring = b.readBoolean();
        // The final read supplies curaEntreRoundsPercent and comes after ringOut, matching the
        // last write in escrever.
        return new BaseComunidade(id, chave, formato, tipoChave, regras, md, mdf, seg, ring, b.m_130242_());
    }

    public void escrever(FriendlyByteBuf b) {
        b.m_130072_(id, 64);
        b.m_130072_(chaveLang, 96);
        b.writeByte(formato);
        b.writeByte(tipoChave);
        // 4096 is the same figure as ComunidadeIds.MAX_REGRAS_JSON, and it is also the limit used
        // by ler and by the constructor.
        b.m_130072_(regrasJson, 4096);
        b.m_130130_(melhorDe);
        b.m_130130_(melhorDeFinal);
        b.m_130130_(segundosRound);
        b.writeBoolean(ringOut);
        b.m_130130_(curaEntreRoundsPercent);
    }
}

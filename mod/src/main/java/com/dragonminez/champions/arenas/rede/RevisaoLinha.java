/*
 * Holds one entry of the review list: identity, author, version, status, formats, size, block
 * count, send time, warnings, origin position and a note. The constructor bounds texts and lists
 * with the same limits that ler and escrever use. Those two methods move the nineteen fields in
 * one fixed order.
 */
package com.dragonminez.champions.arenas.rede;

import com.dragonminez.champions.arenas.comum.ArenasComunidadeIds;

import java.util.List;
import java.util.UUID;

import net.minecraft.network.FriendlyByteBuf;

/** Item da fila de revisao. */
public record RevisaoLinha(String id, String nome, String autor, UUID autorUuid, int versao, boolean revisao, String status,
                           List<String> formatos, int tamX, int tamY, int tamZ, int blocos, long enviadoMs,
                           List<MensagemVista> avisos, String origemDim, int origemX, int origemY, int origemZ,
                           String observacao) {
    public RevisaoLinha {
        id = ArenasComunidadeIds.txt(id, 32); nome = ArenasComunidadeIds.txt(nome, 64);
        // A null autorUuid is replaced with a fixed UUID, so escrever always has one to write.
        autor = ArenasComunidadeIds.txt(autor, 64); autorUuid = autorUuid == null ? new UUID(0L, 0L) : autorUuid;
        status = ArenasComunidadeIds.txt(status, 16);
        formatos = MensagemVista.textos(formatos, 8, 8);
        avisos = MensagemVista.copia(avisos, 32); origemDim = ArenasComunidadeIds.txt(origemDim, 64); observacao = ArenasComunidadeIds.txt(observacao, 256);
    }

    public static RevisaoLinha ler(FriendlyByteBuf b) {
        String id = b.m_130136_(32), nome = b.m_130136_(64), autor = b.m_130136_(64); UUID au = b.m_130259_();
        int versao = b.m_130242_(); boolean rev = b.readBoolean(); String st = b.m_130136_(16);
        List<String> fs = MensagemVista.lerTextos(b, 8, 8);
        int x = b.m_130242_(), y = b.m_130242_(), z = b.m_130242_(), blocos = b.m_130242_(); long quando = b.readLong();
        // The origin coordinates use readInt, not the calls used for the sizes, so origemX,
        // origemY and origemZ must stay paired with writeInt in escrever.
        List<MensagemVista> av = MensagemVista.lerLista(b); String dim = b.m_130136_(64); int ox = b.readInt(), oy = b.readInt(), oz = b.readInt();
        // observacao is read last, inside the constructor call, to match its final write.
        return new RevisaoLinha(id, nome, autor, au, versao, rev, st, fs, x, y, z, blocos, quando, av, dim, ox, oy, oz, b.m_130136_(256));
    }

    public void escrever(FriendlyByteBuf b) {
        b.m_130072_(id, 32); b.m_130072_(nome, 64); b.m_130072_(autor, 64); b.m_130077_(autorUuid);
        b.m_130130_(versao); b.writeBoolean(revisao); b.m_130072_(status, 16); MensagemVista.escreverTextos(b, formatos, 8);
        b.m_130130_(tamX); b.m_130130_(tamY); b.m_130130_(tamZ); b.m_130130_(blocos); b.writeLong(enviadoMs); MensagemVista.escreverLista(b, avisos);
        b.m_130072_(origemDim, 64); b.writeInt(origemX); b.writeInt(origemY); b.writeInt(origemZ); b.m_130072_(observacao, 256);
    }
}

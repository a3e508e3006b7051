/*
 * Moves the author's active draft over the wire. The constructor bounds the names and keeps up to
 * 64 markers, 8 formats and 32 problem messages. ler and escrever handle the same eleven fields in
 * the same order.
 */
package com.dragonminez.champions.arenas.rede;

import com.dragonminez.champions.arenas.comum.ArenasComunidadeIds;

import java.util.List;

import net.minecraft.network.FriendlyByteBuf;

/** Resumo do rascunho de arena ativo do autor. */
public record RascunhoVista(String nome, String editando, String dim, boolean caixa, int tamX, int tamY, int tamZ,
                            int pisos, List<String> marcadores, List<String> formatos, List<MensagemVista> problemas) {
    public RascunhoVista {
        nome = ArenasComunidadeIds.txt(nome, 64); editando = ArenasComunidadeIds.txt(editando, 32);
        dim = ArenasComunidadeIds.txt(dim, 64);
        marcadores = MensagemVista.textos(marcadores, 64, 64);
        formatos = MensagemVista.textos(formatos, 8, 8);
        problemas = MensagemVista.copia(problemas, 32);
    }

    public static RascunhoVista ler(FriendlyByteBuf b) {
        String nome = b.m_130136_(64), editando = b.m_130136_(32);
        String dim = b.m_130136_(64); boolean caixa = b.readBoolean();
        // The four sizes are read left to right, so tamX, tamY, tamZ and pisos must keep this same
        // order in escrever.
        int x = b.m_130242_(), y = b.m_130242_(), z = b.m_130242_(), pisos = b.m_130242_();
        List<String> mk = MensagemVista.lerTextos(b, 64, 64);
        List<String> fs = MensagemVista.lerTextos(b, 8, 8);
        // Problems are read last through lerLista, which caps the count at 32, the same bound
        // copia applies in the constructor.
        return new RascunhoVista(nome, editando, dim, caixa, x, y, z, pisos, mk, fs, MensagemVista.lerLista(b));
    }

    public void escrever(FriendlyByteBuf b) {
        b.m_130072_(nome, 64); b.m_130072_(editando, 32); b.m_130072_(dim, 64); b.writeBoolean(caixa);
        b.m_130130_(tamX); b.m_130130_(tamY); b.m_130130_(tamZ); b.m_130130_(pisos);
        MensagemVista.escreverTextos(b, marcadores, 64); MensagemVista.escreverTextos(b, formatos, 8); MensagemVista.escreverLista(b, problemas);
    }
}

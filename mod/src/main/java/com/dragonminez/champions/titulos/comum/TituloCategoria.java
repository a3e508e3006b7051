/*
 * A title category with localized names and a sort order, normalized on construction; ler must
 * read id, names and order in the same sequence escrever writes them.
 */
package com.dragonminez.champions.titulos.comum;

import java.util.Locale;
import java.util.Map;

import net.minecraft.network.FriendlyByteBuf;

public record TituloCategoria(String id, Map<String, String> nomes, int ordem) {

    public TituloCategoria {
        // The id is trimmed, lower-cased and cut to 24 characters, the same limit ler reads with,
        // but unlike TituloDef's categoria it is not pattern-checked.
        id = id == null ? "" : id.trim().toLowerCase(Locale.ROOT);
        if (id.length() > 24) id = id.substring(0, 24);
        nomes = TituloDef.limpa(nomes, 64);
    }

    public String nome(String idioma) {
        return TituloDef.escolhe(nomes, idioma, id);
    }

    public static TituloCategoria ler(FriendlyByteBuf b) {
        return new TituloCategoria(b.m_130136_(24), TituloDef.lerMapa(b, 64), b.m_130242_());
    }

    public void escrever(FriendlyByteBuf b) {
        b.m_130072_(id, 24);
        TituloDef.escreverMapa(b, nomes, 64);
        b.m_130130_(ordem);
    }
}

/*
 * Describes one arena choice that is sent across the network. The compact constructor passes the
 * text fields and the format list through shared helpers, ler builds the record from a buffer, and
 * escrever writes it in the same field order, so a change to one of the two methods must be made
 * in the other as well.
 */
package com.dragonminez.champions.torneio.comum;

import java.util.List;

import net.minecraft.network.FriendlyByteBuf;

public record ArenaOpcao(String id, String nome, String autor, boolean oficial, List<String> formatos,
                         int lutadoresFfa, boolean temPiso, int tamX, int tamY, int tamZ) {

    /**
     * id, nome and autor go through TorneioIds.txt with the same limit of 64 that ler and escrever
     * pass for those fields, and formatos goes through Fio.textos with 8 and 8.
     */
    public ArenaOpcao {
        id = TorneioIds.txt(id, 64);
        nome = TorneioIds.txt(nome, 64);
        autor = TorneioIds.txt(autor, 64);
        formatos = Fio.textos(formatos, 8, 8);
    }

    /**
     * The test is List.contains on the stored formatos, so it is an equals match against each
     * listed format string.
     */
    public boolean aceita(String formato) {
        return formatos.contains(formato);
    }

    public static ArenaOpcao ler(FriendlyByteBuf b) {
        String id = b.m_130136_(64);
        String nome = b.m_130136_(64);
        String autor = b.m_130136_(64);
        boolean oficial = b.readBoolean();
        List<String> formatos = Fio.lerTextos(b, 8, 8);
        int ffa = b.m_130242_();
        boolean piso = b.readBoolean();
        // The three trailing reads become tamX, tamY and tamZ because Java evaluates arguments
        // left to right, which matches the last three writes in escrever.
        return new ArenaOpcao(id, nome, autor, oficial, formatos, ffa, piso,
                b.m_130242_(), b.m_130242_(), b.m_130242_());
    }

    public void escrever(FriendlyByteBuf b) {
        b.m_130072_(id, 64);
        b.m_130072_(nome, 64);
        b.m_130072_(autor, 64);
        b.writeBoolean(oficial);
        Fio.escreverTextos(b, formatos, 8);
        b.m_130130_(lutadoresFfa);
        b.writeBoolean(temPiso);
        b.m_130130_(tamX);
        b.m_130130_(tamY);
        b.m_130130_(tamZ);
    }
}

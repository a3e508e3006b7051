/*
 * Group-stage table as shown on screen. The outer record holds the group's index, name and up to
 * 16 rows. Each GrupoLinha holds one entry's wins, losses, round balance, points, position and
 * qualified flag. escrever writes the index, name, row count and each row, and ler reads them back
 * in that order through GrupoLinha.ler and EntradaVista.ler.
 */
package com.dragonminez.champions.torneio.comum;

import net.minecraft.network.FriendlyByteBuf;

/** Um grupo da fase de grupos como a tela o mostra (até 16 linhas). */
public record GrupoVista(int indice, String nome, java.util.List<GrupoLinha> linhas) {

    /** Uma linha da tabela do grupo. */
    public record GrupoLinha(EntradaVista entrada, byte vitorias, byte derrotas, short saldoRounds,
                             int pontos, byte posicao, boolean classificado) {

        public GrupoLinha {
            // A null entry becomes A_DEFINIR so escrever always has an entry to write.
            entrada = entrada == null ? EntradaVista.A_DEFINIR : entrada;
        }

        public static GrupoLinha ler(FriendlyByteBuf b) {
            return new GrupoLinha(EntradaVista.ler(b), b.readByte(), b.readByte(),
                    b.readShort(), b.m_130242_(), b.readByte(), b.readBoolean());
        }

        public void escrever(FriendlyByteBuf b) {
            entrada.escrever(b);
            b.writeByte(vitorias);
            b.writeByte(derrotas);
            b.writeShort(saldoRounds);
            b.m_130130_(pontos);
            b.writeByte(posicao);
            b.writeBoolean(classificado);
        }

        public GrupoLinha comEu(java.util.UUID eu) {
            // entrada.uuid() is never null after EntradaVista's constructor, so this comparison
            // does not throw; a null eu simply yields false.
            return new GrupoLinha(entrada.comEu(entrada.uuid().equals(eu)),
                    vitorias, derrotas, saldoRounds, pontos, posicao, classificado);
        }
    }

    public GrupoVista {
        nome = TorneioIds.txt(nome, 16);
        // Rows beyond the 16th are dropped. List.copyOf rejects null rows, so linhas must contain
        // none.
        linhas = linhas == null ? java.util.List.of() : java.util.List.copyOf(
                linhas.size() > 16 ? linhas.subList(0, 16) : linhas);
    }

    public static GrupoVista ler(FriendlyByteBuf b) {
        int indice = b.m_130242_();
        String nome = b.m_130136_(16);
        // Uses the same cap of 16 as the constructor.
        int n = Math.min(b.m_130242_(), 16);
        java.util.List<GrupoLinha> l = new java.util.ArrayList<>(n);
        for (int i = 0; i < n; i++) l.add(GrupoLinha.ler(b));
        return new GrupoVista(indice, nome, l);
    }

    public void escrever(FriendlyByteBuf b) {
        b.m_130130_(indice);
        b.m_130072_(nome, 16);
        b.m_130130_(linhas.size());
        for (GrupoLinha l : linhas) l.escrever(b);
    }
}

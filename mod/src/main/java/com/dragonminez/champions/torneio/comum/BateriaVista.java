/*
 * Snapshot of one heat (bateria) as the client sees it: its id, round, index, decisive flag, state
 * byte, call time, and up to 8 rows. Each row pairs an EntradaVista with points, placement, KOs,
 * and alive and qualified flags. The 8-row cap is applied both in the compact constructor and in
 * ler. escrever writes the row count before the rows, so ler knows how many to read.
 */
package com.dragonminez.champions.torneio.comum;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.network.FriendlyByteBuf;

/// Snapshot de uma bateria, com no maximo 8 linhas
public record BateriaVista(int id, int rodada, int indice, boolean decisiva, byte estado,
                           long chamadaMs, List<BateriaVista.BateriaLinha> linhas) {

    /**
     * A null list becomes empty, and a longer list keeps only its first 8 rows; for example, 10
     * rows in gives rows 0 to 7. List.copyOf stores an unmodifiable copy and throws
     * NullPointerException if any row is null.
     */
    public BateriaVista {
        linhas = linhas == null ? List.of()
                : List.copyOf(linhas.size() > 8 ? linhas.subList(0, 8) : linhas);
    }

    public record BateriaLinha(EntradaVista entrada, short pontos, byte colocacao, byte kos,
                               boolean vivo, boolean classificado) {

        public BateriaLinha {
            // A null entry becomes EntradaVista.A_DEFINIR, so escrever and comEu can use entrada
            // without checking it.
            entrada = entrada == null ? EntradaVista.A_DEFINIR : entrada;
        }

        public static BateriaLinha ler(FriendlyByteBuf b) {
            return new BateriaLinha(EntradaVista.ler(b), b.readShort(), b.readByte(), b.readByte(),
                    b.readBoolean(), b.readBoolean());
        }

        public void escrever(FriendlyByteBuf b) {
            entrada.escrever(b);
            b.writeShort(pontos);
            b.writeByte(colocacao);
            b.writeByte(kos);
            b.writeBoolean(vivo);
            b.writeBoolean(classificado);
        }

        public BateriaLinha comEu(UUID eu) {
            // Returns a new row whose entry is marked by whether its uuid equals eu; points,
            // placement, KOs and both flags are copied unchanged.
            return new BateriaLinha(entrada.comEu(entrada.uuid().equals(eu)), pontos, colocacao, kos, vivo, classificado);
        }
    }

    public static BateriaVista ler(FriendlyByteBuf b) {
        int id = b.m_130242_();
        int rodada = b.m_130242_();
        int indice = b.m_130242_();
        boolean decisiva = b.readBoolean();
        byte estado = b.readByte();
        long chamada = b.readLong();
        // The received count is clamped to 8 before the list is allocated and the loop runs, so at
        // most 8 rows are read.
        int n = Math.min(b.m_130242_(), 8);
        List<BateriaLinha> l = new ArrayList<>(n);
        for (int i = 0; i < n; i++) l.add(BateriaLinha.ler(b));
        return new BateriaVista(id, rodada, indice, decisiva, estado, chamada, l);
    }

    public void escrever(FriendlyByteBuf b) {
        b.m_130130_(id);
        b.m_130130_(rodada);
        b.m_130130_(indice);
        b.writeBoolean(decisiva);
        b.writeByte(estado);
        b.writeLong(chamadaMs);
        // The constructor already holds the list to 8 rows, so the count written here never
        // exceeds the clamp in ler.
        b.m_130130_(linhas.size());
        for (BateriaLinha l : linhas) l.escrever(b);
    }
}

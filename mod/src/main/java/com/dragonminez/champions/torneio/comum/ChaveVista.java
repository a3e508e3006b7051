/*
 * Snapshot of a whole bracket for the client: tournament id, name, format, bracket type and state
 * bytes, the current and total round, the matches, a server time, the groups and the heats.
 * Matches are capped at 512, groups at 16 and heats at 64, both in the compact constructor and in
 * ler, so escrever never writes more than ler will read. daSecao and daRodada filter the stored
 * matches and sort them by indice for display.
 */
package com.dragonminez.champions.torneio.comum;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.minecraft.network.FriendlyByteBuf;

/// Snapshot da chave inteira, com confrontos, grupos e baterias
public record ChaveVista(int torneioId, String nome, byte formato, byte tipoChave, byte estado,
                         int rodadaAtual, int totalRodadas, List<ConfrontoVista> confrontos,
                         long agoraMs, List<GrupoVista> grupos, List<BateriaVista> baterias) {

    /**
     * For each list, null becomes empty and elements past the cap are dropped from the end; for
     * example, 600 matches keep the first 512. List.copyOf freezes the result and throws if any
     * element is null.
     */
    public ChaveVista {
        nome = TorneioIds.txt(nome, 64);
        confrontos = confrontos == null ? List.of()
                : List.copyOf(confrontos.size() > 512
                ? confrontos.subList(0, 512) : confrontos);
        grupos = grupos == null ? List.of()
                : List.copyOf(grupos.size() > 16
                ? grupos.subList(0, 16) : grupos);
        baterias = baterias == null ? List.of()
                : List.copyOf(baterias.size() > 64
                ? baterias.subList(0, 64) : baterias);
    }

    /**
     * Builds a bracket with no groups or heats; both become empty lists, which escrever sends as
     * counts of 0.
     */
    public ChaveVista(int torneioId, String nome, byte formato, byte tipoChave, byte estado,
                      int rodadaAtual, int totalRodadas, List<ConfrontoVista> confrontos, long agoraMs) {
        this(torneioId, nome, formato, tipoChave, estado, rodadaAtual, totalRodadas, confrontos,
                agoraMs, List.of(), List.of());
    }

    public static ChaveVista ler(FriendlyByteBuf b) {
        int id = b.m_130242_();
        String nome = b.m_130136_(64);
        byte formato = b.readByte();
        byte tipoChave = b.readByte();
        byte estado = b.readByte();
        int rodada = b.m_130242_();
        int total = b.m_130242_();
        // Each received count is clamped to its cap before allocating and looping, so no list read
        // here exceeds the limit the constructor enforces.
        int n = Math.min(b.m_130242_(), 512);
        List<ConfrontoVista> lista = new ArrayList<>(n);
        for (int i = 0; i < n; i++) lista.add(ConfrontoVista.ler(b));
        // agoraMs sits between the matches and the groups on the wire, so this read has to stay
        // between those two loops, mirroring escrever.
        long agora = b.readLong();
        int ng = Math.min(b.m_130242_(), 16);
        List<GrupoVista> grupos = new ArrayList<>(ng);
        for (int i = 0; i < ng; i++) grupos.add(GrupoVista.ler(b));
        int nb = Math.min(b.m_130242_(), 64);
        List<BateriaVista> baterias = new ArrayList<>(nb);
        for (int i = 0; i < nb; i++) baterias.add(BateriaVista.ler(b));
        return new ChaveVista(id, nome, formato, tipoChave, estado, rodada, total, lista, agora, grupos, baterias);
    }

    public void escrever(FriendlyByteBuf b) {
        b.m_130130_(torneioId);
        b.m_130072_(nome, 64);
        b.writeByte(formato);
        b.writeByte(tipoChave);
        b.writeByte(estado);
        b.m_130130_(rodadaAtual);
        b.m_130130_(totalRodadas);
        // Each size written here is already within its cap, because the constructor trimmed the
        // lists.
        b.m_130130_(confrontos.size());
        for (ConfrontoVista c : confrontos) c.escrever(b);
        b.writeLong(agoraMs);
        b.m_130130_(grupos.size());
        for (GrupoVista g : grupos) g.escrever(b);
        b.m_130130_(baterias.size());
        for (BateriaVista v : baterias) v.escrever(b);
    }

    /// Jogos de uma secao e rodada especificas, ordenados pelo indice
    public List<ConfrontoVista> daSecao(byte secao, int rodadaSecao) {
        // Makes one pass over all matches and keeps those whose secao and rodadaSecao both match.
        // It returns a new mutable list, which is empty when nothing matches. List.sort is stable,
        // so matches that share an indice keep their stored order.
        List<ConfrontoVista> r = new ArrayList<>();
        for (ConfrontoVista c : confrontos) {
            if (c.secao() == secao && c.rodadaSecao() == rodadaSecao) r.add(c);
        }
        r.sort(Comparator.comparingInt(ConfrontoVista::indice));
        return r;
    }

    /// Jogos de uma rodada, ordenados pelo indice
    public List<ConfrontoVista> daRodada(int rodada) {
        // Filters only on the overall rodada and ignores secao, so matches from different sections
        // with the same round number end up in one list sorted by indice.
        List<ConfrontoVista> r = new ArrayList<>();
        for (ConfrontoVista c : confrontos) {
            if (c.rodada() == rodada) r.add(c);
        }
        r.sort(Comparator.comparingInt(ConfrontoVista::indice));
        return r;
    }

}

/*
 * Describes one match for the client to read and show. The compact constructor replaces null sides
 * with LadoVista.VAZIO and turns null lists into empty ones, keeping at most 32 chips, 16 floor
 * boxes and 8 sides. ler caps the counts it reads at those same numbers, and escrever writes each
 * list's size before its items. A shorter constructor omits the list of sides and uses modo 0.
 */
package com.dragonminez.champions.torneio.comum;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.network.FriendlyByteBuf;

// A vista de uma partida, montada no servidor e lida pelo cliente: lados, placar, tempos, chips de regra,
// o piso da arena e, opcionalmente, todos os lados e o modo de exibição.
public record PartidaVista(UUID partidaId, int torneioId, int confrontoId, int rodada, int totalRodadas,
                           LadoVista a, LadoVista b, byte melhorDe, byte roundAtual, byte fase,
                           long fimMs, long agoraMs, long pausaRestanteMs,
                           List<RegraChip> chips, boolean ringOut, List<CaixaVista> piso, double pisoMinY,
                           byte meuLado,
                           List<LadoVista> lados,
                           byte modo) {

    public PartidaVista {
        // a and b are never null after this, so escrever can call them directly.
        a = a == null ? LadoVista.VAZIO : a;
        b = b == null ? LadoVista.VAZIO : b;
        // Longer lists keep only their first entries, so 40 chips become chips 0 to 31.
        // List.copyOf makes an unmodifiable copy, so later changes to the caller's list do not
        // show here. It also rejects null elements with a NullPointerException.
        chips = chips == null ? List.of() : List.copyOf(chips.size() > 32 ? chips.subList(0, 32) : chips);
        piso = piso == null ? List.of() : List.copyOf(piso.size() > 16 ? piso.subList(0, 16) : piso);
        lados = lados == null ? List.of() : List.copyOf(lados.size() > 8 ? lados.subList(0, 8) : lados);
    }

    /**
     * Construtor sem a lista de lados, com modo 0.
     */
    public PartidaVista(UUID partidaId, int torneioId, int confrontoId, int rodada, int totalRodadas,
                        LadoVista a, LadoVista b, byte melhorDe, byte roundAtual, byte fase,
                        long fimMs, long agoraMs, long pausaRestanteMs,
                        List<RegraChip> chips, boolean ringOut, List<CaixaVista> piso, double pisoMinY,
                        byte meuLado) {
        // Uses an empty sides list and modo 0.
        this(partidaId, torneioId, confrontoId, rodada, totalRodadas, a, b, melhorDe, roundAtual, fase,
                fimMs, agoraMs, pausaRestanteMs, chips, ringOut, piso, pisoMinY, meuLado, List.of(), (byte) 0);
    }

    public static PartidaVista ler(FriendlyByteBuf buf) {
        // The order mirrors escrever exactly: identifiers and round counters, both sides, three
        // bytes, three times, the lists with their counts, the floor's minimum Y, meuLado, the
        // extra sides and modo.
        UUID id = buf.m_130259_();
        int torneio = buf.m_130242_();
        int confronto = buf.m_130242_();
        int rodada = buf.m_130242_();
        int total = buf.m_130242_();
        LadoVista ladoA = LadoVista.ler(buf);
        LadoVista ladoB = LadoVista.ler(buf);
        byte melhorDe = buf.readByte();
        byte round = buf.readByte();
        byte fase = buf.readByte();
        long fim = buf.readLong();
        long agora = buf.readLong();
        long pausa = buf.readLong();
        // Counts are capped at the constructor's limits before allocating. Because the constructor
        // truncates the lists, a count written by escrever never exceeds these caps.
        int nc = Math.min(buf.m_130242_(), 32);
        List<RegraChip> chips = new ArrayList<>(nc);
        for (int i = 0; i < nc; i++) chips.add(RegraChip.ler(buf));
        boolean ringOut = buf.readBoolean();
        int np = Math.min(buf.m_130242_(), 16);
        List<CaixaVista> piso = new ArrayList<>(np);
        for (int i = 0; i < np; i++) piso.add(CaixaVista.ler(buf));
        double minY = buf.readDouble();
        byte meu = buf.readByte();
        int nl = Math.min(buf.m_130242_(), 8);
        List<LadoVista> lados = new ArrayList<>(nl);
        for (int i = 0; i < nl; i++) lados.add(LadoVista.ler(buf));
        byte modo = buf.readByte();
        return new PartidaVista(id, torneio, confronto, rodada, total, ladoA, ladoB, melhorDe, round, fase,
                fim, agora, pausa, chips, ringOut, piso, minY, meu, lados, modo);
    }

    /**
     * Each list is written as its size followed by its items. The sizes stay within the caps that
     * ler applies because the constructor already truncated the lists.
     */
    public void escrever(FriendlyByteBuf buf) {
        buf.m_130077_(partidaId);
        buf.m_130130_(torneioId);
        buf.m_130130_(confrontoId);
        buf.m_130130_(rodada);
        buf.m_130130_(totalRodadas);
        a.escrever(buf);
        b.escrever(buf);
        buf.writeByte(melhorDe);
        buf.writeByte(roundAtual);
        buf.writeByte(fase);
        buf.writeLong(fimMs);
        buf.writeLong(agoraMs);
        buf.writeLong(pausaRestanteMs);
        buf.m_130130_(chips.size());
        for (RegraChip c : chips) c.escrever(buf);
        buf.writeBoolean(ringOut);
        buf.m_130130_(piso.size());
        for (CaixaVista c : piso) c.escrever(buf);
        buf.writeDouble(pisoMinY);
        buf.writeByte(meuLado);
        buf.m_130130_(lados.size());
        for (LadoVista l : lados) l.escrever(buf);
        buf.writeByte(modo);
    }
}

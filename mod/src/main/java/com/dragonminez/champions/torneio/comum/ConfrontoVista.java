/*
 * One bracket match as the client sees it: two entries, a state, the winner, both scores, a
 * reason, the current round, a call time, and placement data (section, section round, group, and
 * where the winner and loser go). Both entries are non-null after construction. The 12-argument
 * constructor fills in the placement fields, and ler reads every field in the order escrever
 * writes it.
 */
package com.dragonminez.champions.torneio.comum;

import net.minecraft.network.FriendlyByteBuf;

/// Confronto da chave como visto pelo cliente
public record ConfrontoVista(int id, int rodada, int indice, EntradaVista a, EntradaVista b,
                             byte estado, byte vencedor, byte placarA, byte placarB,
                             byte motivo, byte roundAtual, long chamadaMs,
                             byte secao, int rodadaSecao, int grupo,
                             int destinoVencedor, int destinoPerdedor) {

    /**
     * Null sides become EntradaVista.A_DEFINIR, so escrever can call a.escrever and b.escrever
     * without checking.
     */
    public ConfrontoVista {
        a = a == null ? EntradaVista.A_DEFINIR : a;
        b = b == null ? EntradaVista.A_DEFINIR : b;
    }

    /// Secao 0, fora de grupo e sem destinos
    public ConfrontoVista(int id, int rodada, int indice, EntradaVista a, EntradaVista b,
                          byte estado, byte vencedor, byte placarA, byte placarB,
                          byte motivo, byte roundAtual, long chamadaMs) {
        // The defaults are secao 0, rodadaSecao equal to rodada, and grupo and both destinations
        // set to -1. For example, rodada 3 gives rodadaSecao 3, so among matches built this way
        // ChaveVista.daSecao((byte) 0, 3) returns the same matches as daRodada(3).
        this(id, rodada, indice, a, b, estado, vencedor, placarA, placarB, motivo, roundAtual, chamadaMs,
                (byte) 0, rodada, -1,
                -1, -1);
    }

    public static ConfrontoVista ler(FriendlyByteBuf buf) {
        int id = buf.m_130242_();
        int rodada = buf.m_130242_();
        int indice = buf.m_130242_();
        EntradaVista a = EntradaVista.ler(buf);
        EntradaVista b = EntradaVista.ler(buf);
        byte estado = buf.readByte();
        byte vencedor = buf.readByte();
        byte placarA = buf.readByte();
        byte placarB = buf.readByte();
        byte motivo = buf.readByte();
        byte round = buf.readByte();
        long chamada = buf.readLong();
        return new ConfrontoVista(id, rodada, indice, a, b, estado, vencedor, placarA, placarB, motivo, round, chamada,
                buf.readByte(), buf.m_130242_(), buf.m_130242_(), buf.m_130242_(), buf.m_130242_());
    }

    public void escrever(FriendlyByteBuf buf) {
        buf.m_130130_(id);
        buf.m_130130_(rodada);
        buf.m_130130_(indice);
        a.escrever(buf);
        b.escrever(buf);
        buf.writeByte(estado);
        buf.writeByte(vencedor);
        buf.writeByte(placarA);
        buf.writeByte(placarB);
        buf.writeByte(motivo);
        buf.writeByte(roundAtual);
        buf.writeLong(chamadaMs);
        // The placement fields are written after chamadaMs, so older fields keep their position
        // and ler reads them last.
        buf.writeByte(secao);
        buf.m_130130_(rodadaSecao);
        buf.m_130130_(grupo);
        buf.m_130130_(destinoVencedor);
        buf.m_130130_(destinoPerdedor);
    }
}

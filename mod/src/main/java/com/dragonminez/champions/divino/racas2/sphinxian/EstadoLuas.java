/*
 * Holds the mutable game state of the Sphinxian race as public fields with no methods, so other
 * code reads and writes them directly. The fields hold timestamps in long fields, counters, the
 * active mines, a queue of flank turns, and the last applied speed factor, with NaN meaning none
 * has been applied yet.
 */
package com.dragonminez.champions.divino.racas2.sphinxian;

import com.dragonminez.champions.divino.ContextoDivino;
import com.dragonminez.champions.divino.racas2.comum.Contagens;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * O estado de jogo da raça Sphinxian.
 */
public final class EstadoLuas {

    public int luas;

    public long semLuaAte;

    public long semDanoDesde;
    public int noArSeguidos;
    public long noArUltimo;
    public long esquivaUltima;

    public long gracaProntaEm;
    /**
     * A grace starts out enabled, unlike every other flag here, which starts false.
     */
    public boolean gracaLigada = true;

    /**
     * The capacity of 4 only sizes the list and does not limit how many mines it holds.
     */
    public final List<Mina> minas = new ArrayList<>(4);
    public int seqMina;
    public long proximaConferencia;

    public final ArrayDeque<Long> curvasNoFlanco = new ArrayDeque<>();

    public int chuvaLuas;
    public long chuvaAte;
    public boolean chuvaPagou;

    public long cambalhotaUltima;
    public boolean cambalhotaPendente;

    /** O último fator de velocidade aplicado ao jogador; NaN enquanto nenhum foi aplicado. */
    public double velocidadeAplicada = Double.NaN;

    public UUID ultimoAlvo;

    public long forteAte;

    public int degrau;

    public final Contagens contagens = new Contagens();

    /**
     * A mine has its id, centre, radius and the absolute time it lasts until.
     */
    public record Mina(String id, ContextoDivino.Posicao onde, double raio, long ate) {
    }
}

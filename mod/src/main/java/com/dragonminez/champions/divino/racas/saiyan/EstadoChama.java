/*
 * Mutable flame state for one session: phase, timers, embers and flags, with small predicates that
 * judge it against a clock reading.
 */
package com.dragonminez.champions.divino.racas.saiyan;

public final class EstadoChama {

    public static final int CHAMA = 0;
    public static final int INTERIOR = 1;

    /**
     * Far-past sentinel for the timestamp fields, so elapsed-time checks against it pass without
     * overflowing long.
     */
    public static final long NUNCA = Long.MIN_VALUE / 4;

    public int fase = CHAMA;
    public long chamaMs;
    public long chamaMaxMs;
    public double brasa;
    public long plenaAte;
    public boolean pausada;
    public long ganhoJanelaIni = NUNCA;
    public double ganhoJanela;
    public long precoUltimoMs = NUNCA;
    public boolean posturaVista;
    public long esquivaVista;
    public boolean zenkaiUsado;
    public long ultimoGolpeMs = NUNCA;
    public boolean apagou;
    public double formaPedida = 1.0;
    public long guardadoEm = NUNCA;
    public double brasaPerdida;
    public boolean dvAvisoPendente;
    public double dvBrasaDada;
    public long dvFaltaMs;

    public boolean interior() {
        return fase == INTERIOR;
    }

    /**
     * A plenaAte of 0 or below means not plena; otherwise the state is plena until agora reaches
     * plenaAte, exclusive.
     */
    public boolean plena(long agora) {
        return plenaAte > 0L && agora < plenaAte;
    }

    /**
     * The CHAMA phase always burns; INTERIOR burns only while plena.
     */
    public boolean ardendo(long agora) {
        return fase == CHAMA || plena(agora);
    }
}

package com.dragonminez.champions.divino.racas.freeza;

import java.util.ArrayDeque;
import java.util.UUID;

/**
 * Estado compartilhado da Válvula de Tensão: um único número, {@code tensao}, com {@code PONTO = 1.000.000}
 * unidades por ponto.
 */
public final class EstadoValvula {

    public static final long PONTO = 1_000_000L;
    /**
     * Capped at 100 points, which is 100,000,000 units; a long holds this easily.
     */
    public static final long MAX = 100L * PONTO;          // 100 pontos

    public int marcha = 1;
    public long tensao;                                    // pontos = tensao / PONTO
    public long tAgora;
    public long taxa;
    public int zona;

    public long ultimaTrocaMs;
    public boolean vazou;
    public int nosControle;

    public long decretoAte;
    public long decretoGasto;
    public final ArrayDeque<UUID> filaAlvos = new ArrayDeque<>();
    public final ArrayDeque<Double> filaMult = new ArrayDeque<>();
    public long proximoAlvoMs;
    public int decretoAcertos;

    public long tensaoPerdida;
    public double velAplicada;
    public boolean guardaAplicada;
    public double regenAplicada = 1.0;

    /** A tensão em pontos. */
    public double pontos() {
        // Divides as double so fractions survive: 1,500,000 units give 1.5 points, where long
        // division would give 1.
        return tensao / (double) PONTO;
    }
}

/*
 * Holds the goma state for one player: a Bolha, a short queue of pending hits waiting for their
 * attacker to confirm them, and clocks, flags and running totals that are set by outside code.
 * pendente keeps the queue at 4 entries by evicting the oldest, and confirmar removes the newest
 * entry that matches the attacker. descartar empties the queue and the bubble and clears inchado
 * and letal, but leaves the clocks and totals as they are.
 */
package com.dragonminez.champions.divino.racas.majin;

import java.math.BigDecimal;
import java.util.ArrayDeque;
import java.util.Iterator;
import java.util.Objects;
import java.util.UUID;

/**
 * Estado transitório por jogador da goma: a bolha com o dano absorvido e a fila de hits pendentes.
 */
public final class EstadoGoma {

    public final Bolha bolha = new Bolha();
    final ArrayDeque<Pendente> pendentes = new ArrayDeque<>(2);

    /** Hit aguardando confirmação pelo atacante. */
    record Pendente(UUID atacante, boolean pvp, BigDecimal adiado, BigDecimal digerivel) {
    }

    public long ultimoPulsoMs;
    public long expostoAte;
    public long aceleradaAte;
    /**
     * Half of Long.MIN_VALUE puts the time far in the past while leaving room to subtract it from
     * a current time without overflowing a long.
     */
    public long ultimaDigestaoMs = Long.MIN_VALUE / 2;
    public long ultimoEventoDigestaoMs = Long.MIN_VALUE / 2;
    public boolean inchado;
    public boolean pausado;
    public long pausaMs;
    public BigDecimal vidaMax = BigDecimal.ZERO;
    public double regenPedido = 1.0D;
    public double velocidadePedida = 1.0D;
    public boolean gomaLigada;
    public boolean letal;
    public long ultimoAvisoLetalMs = Long.MIN_VALUE / 2;
    public int avisosLetais;
    public BigDecimal totalAdiado = BigDecimal.ZERO;
    public BigDecimal totalCobrado = BigDecimal.ZERO;
    public BigDecimal totalApagado = BigDecimal.ZERO;
    public BigDecimal totalCurado = BigDecimal.ZERO;
    public BigDecimal totalBase = BigDecimal.ZERO;

    void pendente(Pendente p) {
        // Once 4 hits are waiting, the oldest is dropped before the new one is added.
        if (pendentes.size() >= 4) {
            pendentes.pollFirst();
        }
        pendentes.addLast(p);
    }

    Pendente confirmar(UUID atacante) {
        // Searches from newest to oldest, so the most recent pending hit from that attacker is the
        // one confirmed; a null attacker matches only a null entry.
        Iterator<Pendente> it = pendentes.descendingIterator();
        while (it.hasNext()) {
            Pendente p = it.next();
            if (Objects.equals(atacante, p.atacante())) {
                it.remove();
                return p;
            }
        }
        return null;
    }

    public int pendentes() {
        return pendentes.size();
    }

    void descartar() {
        pendentes.clear();
        bolha.limpar();
        inchado = false;
        letal = false;
    }
}

package com.dragonminez.champions.torneio.cliente.cena;

import com.dragonminez.champions.torneio.cliente.TorneioClienteEstado;

/**
 * Relogio das cenas: parte do horario do servidor e avanca pelo nanoTime local.
 */
final class CenaRelogio {

    /** Desvio em relacao ao servidor acima do qual o relogio e re-ancorado. */
    static final double TOLERANCIA = 250.0;

    private double base;
    private long nanos;

    CenaRelogio() {
        ancorar();
    }

    /** Ancora no horario atual do servidor e no instante local. */
    void ancorar() {
        this.base = TorneioClienteEstado.servidorAgora();
        this.nanos = System.nanoTime();
    }

    /** Horario do servidor estimado pelo tempo local decorrido desde a ancora. */
    double agora() {
        // Elapsed nanoseconds become milliseconds, so base is in milliseconds too.
        return base + (System.nanoTime() - nanos) / 1_000_000.0;
    }

    /** Confere a folga e re-ancora so quando ela passa da tolerancia. */
    void conferir() {
        double novo = TorneioClienteEstado.servidorAgora();
        // Drift within 250 ms keeps the smooth local clock. Beyond that, both base and the local
        // instant are reset together.
        if (Math.abs(novo - agora()) > TOLERANCIA) {
            this.base = novo;
            this.nanos = System.nanoTime();
        }
    }
}

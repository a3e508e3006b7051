/*
 * Turns local nanosecond readings into a smoothed, never-decreasing server time in ms. amostra
 * records server-minus-local offsets, and agora eases the applied offset toward the target before
 * adding local time. It returns 0 until the first sample, and zerar starts over.
 */
package com.dragonminez.champions.fauna.espaco.movimento;

public final class RelogioCliente {
    private static final double ALCANCE = 0.1;
    private static final double ESPERA = 0.5;
    private static final long SALTO_MS = 5000L;

    private boolean comAmostra;
    private double desvioAlvo;
    private double desvio;
    private double ultimaSaida = Double.NEGATIVE_INFINITY;
    private double ultimoLocal = Double.NaN;
    private double idadeAlvo;

    public void amostra(long servidorMs, long localNs) {
        double local = localNs / 1.0e6;
        double d = (double) servidorMs - local;
        if (!comAmostra) {
            comAmostra = true;
            desvioAlvo = d;
            desvio = d;
            idadeAlvo = local;
            return;
        }
        // The target offset only rises, except that after 10 s without a rise any sample replaces
        // it.
        if (d > desvioAlvo || local - idadeAlvo > 10000.0) {
            desvioAlvo = d;
            idadeAlvo = local;
        }
    }

    public boolean temAmostra() {
        return comAmostra;
    }

    public long agora(long localNs) {
        if (!comAmostra) return 0L;
        double local = localNs / 1.0e6;
        double dt = Double.isNaN(ultimoLocal) ? 0.0 : Math.max(0.0, local - ultimoLocal);
        ultimoLocal = Double.isNaN(ultimoLocal) ? local : Math.max(ultimoLocal, local);

        // Forward drift is at most 0.1 ms per elapsed ms and backward drift at most 0.5, and gaps
        // over 5 s jump at once. Example: 40 ms behind after 50 ms gives +5.
        double erro = desvioAlvo - desvio;
        if (erro > SALTO_MS) {
            desvio = desvioAlvo;
        } else if (erro > 0) {
            desvio += Math.min(erro, dt * ALCANCE);
        } else if (erro < 0) {
            desvio += Math.max(erro, -dt * ESPERA);
        }

        double saida = ultimoLocal + desvio;
        if (saida < ultimaSaida) saida = ultimaSaida;
        ultimaSaida = saida;
        return (long) Math.floor(saida);
    }

    public void zerar() {
        comAmostra = false;
        desvioAlvo = 0;
        desvio = 0;
        ultimaSaida = Double.NEGATIVE_INFINITY;
        ultimoLocal = Double.NaN;
        idadeAlvo = 0;
    }
}

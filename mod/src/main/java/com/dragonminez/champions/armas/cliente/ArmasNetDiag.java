/*
 * Static diagnostic counters for combat netcode, indexed by message type. conta increments one of
 * three 55-slot arrays, ignoring out-of-range types, and for type 2 also stamps the current
 * nanoTime. zerar resets every field.
 */
package com.dragonminez.champions.armas.cliente;

import java.util.Arrays;

/**
 * Contadores de diagnostico do netcode de combate.
 */
public final class ArmasNetDiag {
    private ArmasNetDiag() {}

    public static final int[] PREVISTOS = new int[55];
    public static final int[] CONSUMIDOS = new int[55];
    public static final int[] CORRECOES = new int[55];
    public static int encaixes, suspeitasDescartadas;
    public static double adiantadoMs;
    // Instante do ultimo tipo 2 contado como previsto e como vindo do servidor.
    public static long acertoPrevistoNs, acertoServidorNs;

    static void conta(int[] vetor, int tipo) {
        if (tipo < 0 || tipo >= vetor.length) return;
        vetor[tipo]++;
        if (tipo == 2) {
            // Compared by identity: any array other than PREVISTOS, including CONSUMIDOS and
            // CORRECOES, updates acertoServidorNs.
            if (vetor == PREVISTOS) acertoPrevistoNs = System.nanoTime();
            else acertoServidorNs = System.nanoTime();
        }
    }

    public static void zerar() {
        Arrays.fill(PREVISTOS, 0);
        Arrays.fill(CONSUMIDOS, 0);
        Arrays.fill(CORRECOES, 0);
        encaixes = 0;
        suspeitasDescartadas = 0;
        adiantadoMs = 0;
        acertoPrevistoNs = 0L;
        acertoServidorNs = 0L;
    }
}

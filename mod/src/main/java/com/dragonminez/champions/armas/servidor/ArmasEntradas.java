/*
 * Queues a player's input packets with their arrival times and folds them into a fighter's input a
 * step at a time. passo drains the queue in order up to a time limit for the current step. It
 * drops packets at or below the last processed sequence, and stops before a second copy of any
 * edge input. aplicar copies one packet into the Lutador.Entrada; seqProcessada is shared between
 * calls to track the last applied packet.
 */
package com.dragonminez.champions.armas.servidor;

import com.dragonminez.champions.armas.logica.Lutador;
import com.dragonminez.champions.armas.rede.ArmasEntradaC2S;

import java.util.ArrayDeque;
import java.util.function.BooleanSupplier;

public final class ArmasEntradas {

    public static final int CAP = 32;

    public record Chegada(ArmasEntradaC2S m, long ns) {
    }

    public final ArrayDeque<Chegada> fila = new ArrayDeque<>();
    public int seqProcessada;

    public void limpar() {
        fila.clear();
    }

    /**
     * Splits the span from iniNs to fimNs into total equal parts and only takes packets that
     * arrived before the end of part indice. For example, with 0 to 50,000,000 ns and total 4,
     * step 0 takes arrivals up to 12,500,000. The last step has no limit. The method returns how
     * many packets were applied.
     */
    public int passo(Lutador.Entrada entrada, double agora, int indice, int total,
                     long iniNs, long fimNs, double compMs, BooleanSupplier trocaOk) {
        long limite = indice >= total - 1 ? Long.MAX_VALUE
                : iniNs + (long) ((double) (fimNs - iniNs) * (indice + 1) / Math.max(1, total));
        int bordas = 0;
        int folded = 0;
        Chegada cheg;
        while ((cheg = fila.peekFirst()) != null) {
            ArmasEntradaC2S pacote = cheg.m();
            // A sequence up to 999 below the last processed one is dropped as already seen; one
            // further below is treated as new.
            if (pacote.seq() <= seqProcessada && seqProcessada - pacote.seq() < 1000) {
                fila.pollFirst();
                continue;
            }
            if (cheg.ns() > limite) break;
            // Bordas (ataque, soltou, guarda, troca, pulo, finaliza): no máximo uma de cada por passo
            final int b = pacote.bits() & 0x26b;
            if ((b & bordas) != 0) break;
            fila.pollFirst();
            bordas |= b;
            aplicar(entrada, pacote, agora, compMs, trocaOk);
            seqProcessada = pacote.seq();
            folded++;
        }
        return folded;
    }

    /**
     * Edge bits only ever set their flags to true, while held states (bits 4, 16, 128, 256),
     * movement and yaw are overwritten by each packet.
     */
    static void aplicar(Lutador.Entrada entrada, ArmasEntradaC2S pacote, double agora, double compMs,
                        BooleanSupplier trocaOk) {
        if (pacote.tem(1)) entrada.ataque = true;
        entrada.segura = pacote.tem(4);
        if (pacote.tem(2)) entrada.soltouAtaque = true;
        if (pacote.tem(8)) {
            entrada.guarda = true;
            // For example, agora 1000, compMs 20 and msGuarda 30 give 1000 - 20 - 20 = 960.
            entrada.tGuarda = agora - compMs - (50 - pacote.msGuarda());
        }
        entrada.guardaSegura = pacote.tem(16);
        // The switch is applied only when no check is given or the check passes.
        if (pacote.tem(32) && (trocaOk == null || trocaOk.getAsBoolean())) entrada.troca = true;
        if (pacote.tem(64)) entrada.pulo = true;
        if (pacote.tem(512)) entrada.finaliza = true;
        entrada.espaco = pacote.tem(128);
        entrada.shift = pacote.tem(256);
        entrada.frente = pacote.frente();
        entrada.lado = pacote.lado();
        entrada.yaw = pacote.yaw();
    }
}

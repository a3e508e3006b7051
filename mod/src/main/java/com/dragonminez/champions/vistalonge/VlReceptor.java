/*
 * Holds one receiving player's send state: the views and dimension that apply, sets of chunk keys,
 * a per-chunk version map, an ordered queue array with a read position, an urgent FIFO queue and
 * send counters. temFila and progresso read both queues; fila is served from filaPos onward, and a
 * served entry is marked with FEITO, which progresso counts.
 */
package com.dragonminez.champions.vistalonge;

import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongArrayFIFOQueue;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;

import java.util.List;
import java.util.UUID;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

/** O estado de envio de um jogador que recebe vistas. */
final class VlReceptor {

    /** Marca, na {@link #fila}, uma entrada já servida. */
    static final long FEITO = Long.MIN_VALUE;

    final UUID id;
    final String nome;
    ResourceKey<Level> dim;
    List<VlVista> vistas = List.of();
    String assinatura = "";
    int pedido;
    int aceito = -1;
    int efetivo;
    int base;
    long ofertaMs;
    int ofertas;
    boolean semCanal;
    final LongOpenHashSet nossos = new LongOpenHashSet();
    final LongOpenHashSet clienteTem = new LongOpenHashSet();
    /** Versão por chunk; -1 quando não há. */
    final Long2IntOpenHashMap versao = new Long2IntOpenHashMap();
    LongOpenHashSet corredor = new LongOpenHashSet();
    long[] fila = new long[0];
    long[] filaOrdem = new long[0];
    int filaPos;
    final LongArrayFIFOQueue urgentes = new LongArrayFIFOQueue();
    int cx = Integer.MIN_VALUE, cz;
    int camX = Integer.MIN_VALUE, camZ;
    int filaCamX = Integer.MIN_VALUE, filaCamZ;
    long focoMs;
    boolean refazer = true;
    long refeitaMs;
    final VlCalc.Balde balde = new VlCalc.Balde(120.0, 18.0);
    int prioridadeMax;
    long t0Ns;
    long tFimNs;
    int enviados;
    int reenvios;
    int esquecidos;
    int pendentes;
    int engasgos;
    long bytesCru;
    long ultimoMantido = Long.MIN_VALUE;
    int mantidos;
    long aceiteMs;
    int aceitePendente = -1;
    int aceitePendenteMotivo;
    final boolean falso;
    int simX, simZ;

    VlReceptor(UUID id, String nome, boolean falso) {
        this.id = id;
        this.nome = nome;
        this.falso = falso;
        // fastutil maps return 0 for missing keys by default; -1 keeps an absent chunk distinct
        // from version 0.
        this.versao.defaultReturnValue(-1);
    }

    /** Há o que servir: resto da {@link #fila} ou urgentes. */
    boolean temFila() {
        // Example: with a 10-entry fila, filaPos at 10 and no urgent keys, nothing is left and
        // this returns false.
        return filaPos < fila.length || !urgentes.isEmpty();
    }

    /** Fração da fila já servida. */
    double progresso() {
        // An empty queue reports 1.0 when efetivo is positive and 0.0 otherwise.
        if (fila.length == 0) return efetivo > 0 ? 1.0 : 0.0;
        int saberes = 0;
        // Counts FEITO marks across the whole array, not only before filaPos: 3 marks in 12
        // entries gives 0.25.
        for (long v : fila) if (v == VlReceptor.FEITO) saberes++;
        return saberes / (double) fila.length;
    }
}

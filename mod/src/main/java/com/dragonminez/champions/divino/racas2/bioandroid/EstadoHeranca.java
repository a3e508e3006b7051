package com.dragonminez.champions.divino.racas2.bioandroid;

import com.dragonminez.champions.divino.racas2.comum.Contagens;

import java.util.ArrayDeque;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

/** Tudo do Lorde Bio-Android que um combate lembra. */
public final class EstadoHeranca {

    /**
     * Both constants are 5. The per-portrait arrays below are sized by COPIA.
     */
    public static final int COPIA = 5;
    public static final int RETRATOS = 5;
    /**
     * Sentinel for armado. It is never a valid index, since indices run from 0 to 4.
     */
    public static final int NENHUM = -1;

    /** Cargas de cada retrato, e quando cada uma mudou pela última vez. */
    public final int[] cargas = new int[COPIA];
    public final long[] cargaUltima = new long[COPIA];

    /** Até quando cada retrato fica aceso. */
    public final long[] acesoAte = new long[COPIA];
    public int acenderamNaLuta;
    public boolean proezaCincoPaga;

    /** A cópia em mãos — vazia quando não há nenhuma. */
    public String copia = "";
    public long copiaAte;
    /** De quem a cópia foi tirada. */
    public UUID copiaDe;

    /** O índice armado, ou {@link #NENHUM}. */
    public int armado = NENHUM;
    public long armadoAte;
    public long domProntoEm;
    public final ArrayDeque<Long> sobrecarga = new ArrayDeque<>();

    /** O dreno já aplicado, ou {@code NaN} enquanto nenhum foi. */
    public double drenoAplicado = Double.NaN;
    public long esquivaUltima;
    public boolean asasPendente;
    public boolean giroPendente;

    public final Set<String> tecnicasUsadas = new HashSet<>();

    public int acesosAgora;
    public int degrau;
    public final Contagens contagens = new Contagens();

    /**
     * A copy counts only while it is non-empty and agora is strictly before copiaAte. At exactly
     * copiaAte it has already expired.
     */
    public boolean temCopia(long agora) { return !copia.isEmpty() && agora < copiaAte; }
}

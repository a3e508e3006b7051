package com.dragonminez.champions.colheita.cliente;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Le do {@link AmCliente} o estado do show que o palco usa. Toda leitura e
 * segura: sem show, devolve vazio, zero, NaN ou null.
 */
public final class AmPalcoEstado {

    private AmPalcoEstado() {}

    /** Os reinos escolhidos — lista vazia sem show. */
    public static List<String> reinos() {
        try {
            String[] e = AmCliente.escolha();
            // This is a copy, so callers may change the list without touching the array in
            // AmCliente.
            return e == null ? new ArrayList<>() : new ArrayList<>(Arrays.asList(e));
        } catch (RuntimeException | LinkageError f) { return new ArrayList<>(); }
    }

    /** A semente do show. 0 sem show. */
    public static long semente() {
        // LinkageError is caught too, so if AmCliente fails to load these calls still return their
        // defaults.
        try { return AmCliente.semente(); } catch (RuntimeException | LinkageError f) { return 0L; }
    }

    /** A posicao do spawn — nulo sem show. */
    public static double[] spawnPos() {
        try {
            AmCliente.Spawn s = AmCliente.spawn();
            return s != null && s.pos() != null
                    ? new double[] { s.pos().f_82479_, s.pos().f_82480_, s.pos().f_82481_ } : null;
        } catch (RuntimeException | LinkageError f) { return null; }
    }

    /** A dimensao do spawn — nulo sem show. */
    public static String spawnDim() {
        try { AmCliente.Spawn s = AmCliente.spawn(); return s == null ? null : s.dim(); }
        catch (RuntimeException | LinkageError f) { return null; }
    }

    /** O yaw do spawn — NaN sem show. */
    public static double spawnYaw() {
        // NaN compares false with everything, so callers must test Double.isNaN.
        try { AmCliente.Spawn s = AmCliente.spawn(); return s == null ? Double.NaN : s.yaw(); }
        catch (RuntimeException | LinkageError f) { return Double.NaN; }
    }

    /** O lugar atual — vazio sem show. */
    public static String lugar() {
        try { String l = AmCliente.lugar(); return l == null ? "" : l; }
        catch (RuntimeException | LinkageError f) { return ""; }
    }

    /** A volta — {de, ate}, ou nulo se os dois nao forem positivos. */
    public static long[] volta() {
        try {
            long de = AmCliente.voltaDe(), ate = AmCliente.voltaAte();
            // null only when both are 0 or less. If one is positive the pair is kept, so {0, 120}
            // is returned.
            return de <= 0 && ate <= 0 ? null : new long[] { de, ate };
        } catch (RuntimeException | LinkageError f) { return null; }
    }

}

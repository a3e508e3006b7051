/*
 * Registry of pieces keyed by id that MundoConfig consults for system names it does not handle
 * itself. A concurrent map holds the pieces, and any runtime exception from a piece turns into
 * false, so one failing piece cannot break the checks.
 */
package com.dragonminez.champions.mundo;

import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Registro das pecas que ligam e desligam pela configuracao.
 */
public final class MundoPecas {

    private static final Map<String, Peca> PECAS = new ConcurrentHashMap<>();

    private MundoPecas() {
    }

    /**
     * A later registration under the same id replaces the earlier piece; a null id or null piece
     * is ignored.
     */
    public static void registrar(String id, Peca p) {
        if (id != null && p != null) PECAS.put(id, p);
    }

    public static boolean existe(String id) {
        return id != null && PECAS.containsKey(id);
    }

    public static boolean ligada(String id) {
        Peca p = id == null ? null : PECAS.get(id);
        // Uma peca que falha conta como desligada.
        try {
            return p != null && p.ligada();
        } catch (RuntimeException e) {
            return false;
        }
    }

    /**
     * Returns false when no piece is registered or the piece throws, and logs the exception;
     * otherwise returns the piece's own answer.
     */
    public static boolean definir(String id, boolean valor) {
        Peca p = id == null ? null : PECAS.get(id);
        if (p == null) return false;
        try {
            return p.definir(valor);
        } catch (RuntimeException e) {
            MundoServico.LOG.error("[Mundo] peça {} não gravou", id, e);
            return false;
        }
    }

    /**
     * Returns a sorted copy, so callers can iterate it while pieces are being registered.
     */
    public static Set<String> ids() {
        return new TreeSet<>(PECAS.keySet());
    }

    public interface Peca {
        boolean ligada();

        boolean definir(boolean ligada);
    }
}

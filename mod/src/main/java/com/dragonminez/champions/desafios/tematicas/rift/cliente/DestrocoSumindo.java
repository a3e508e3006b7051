package com.dragonminez.champions.desafios.tematicas.rift.cliente;

import it.unimi.dsi.fastutil.ints.Int2IntOpenHashMap;

import java.util.function.IntPredicate;

/// Guarda, por id de entidade, o tique em que o destroço começou a sumir.
final class DestrocoSumindo {
    private DestrocoSumindo() {
    }

    /// id -> tique em que começou a sumir.
    private static final Int2IntOpenHashMap DESDE = new Int2IntOpenHashMap();

    /**
     * Returns the first tick of shrinking recorded for this id. A mark later than now is stale,
     * for example after a tick counter restarted, so it is replaced by now.
     */
    static int desde(int id, int agora) {
        if (DESDE.containsKey(id)) {
            int comeco = DESDE.get(id);
            if (comeco <= agora) {
                return comeco;
            }
            // marca no futuro: recomeça a partir de agora.
        }
        DESDE.put(id, agora);
        return agora;
    }

    static void parou(int id) {
        DESDE.remove(id);
    }

    /**
     * Removes every id the predicate reports as not alive.
     */
    static void podar(IntPredicate vivo) {
        if (DESDE.isEmpty()) {
            return;
        }
        DESDE.keySet().removeIf(vivo.negate());
    }

    static void limpar() {
        DESDE.clear();
    }

    static int tamanho() {
        return DESDE.size();
    }
}

package com.dragonminez.champions.bosses.comum;

import java.util.HashMap;
import java.util.Map;

/**
 * Limite de usos por conta e categoria que zera quando o dia muda: cada (conta, categoria) pode
 * ser usada no máximo {@code max} vezes por dia.
 */
public final class TetoDiario {

    public long dia = -1L;
    public Map<String, Map<String, Integer>> contas = new HashMap<>();

    private void virar(long novoDia) {
        // Any change of day, forward or backward, clears every account's counts, so only the
        // current day is ever kept.
        if (novoDia != this.dia) {
            this.dia = novoDia;
            this.contas.clear();
        }
    }

    /** Contagem de hoje da (conta, categoria). */
    public int hoje(String conta, String categoria, long diaDoJogo) {
        virar(diaDoJogo);
        Map<String, Integer> por = contas.get(conta);
        Integer n = por == null ? null : por.get(categoria);
        return n == null ? 0 : n.intValue();
    }

    /** Se ainda cabe mais um uso hoje (contagem atual < max). */
    public boolean cabe(String conta, String categoria, long diaDoJogo, int max) {
        return hoje(conta, categoria, diaDoJogo) < max;
    }

    /** Registra mais um uso de hoje da (conta, categoria). */
    public void registrar(String conta, String categoria, long diaDoJogo) {
        virar(diaDoJogo);
        // No limit is checked here, so pairing this with cabe is up to the caller. merge stores 1
        // for a new category and adds 1 to an existing one.
        contas.computeIfAbsent(conta, k -> new HashMap<>()).merge(categoria, 1, Integer::sum);
    }
}

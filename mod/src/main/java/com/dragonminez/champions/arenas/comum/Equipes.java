package com.dragonminez.champions.arenas.comum;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Equipes de uma batalha: jogador -> número da equipe.
 *
 * Quem não está no mapa não é aliado de ninguém. Dois nulls nunca são aliados, nem jogador
 * consigo mesmo.
 */
public final class Equipes {

    private final Map<UUID, Integer> mapa = new HashMap<>();

    /** Substitui as equipes; entradas com chave ou valor nulo são ignoradas. */
    public void definir(Map<UUID, Integer> novas) {
        mapa.clear();
        if (novas == null) return;
        for (Map.Entry<UUID, Integer> e : novas.entrySet()) {
            if (e.getKey() == null || e.getValue() == null) continue;
            mapa.put(e.getKey(), e.getValue());
        }
    }

    public boolean aliados(UUID a, UUID b) {
        // With no teams defined, nobody is allied. A player is never allied with themselves.
        if (a == null || b == null || a.equals(b) || mapa.isEmpty()) return false;
        Integer ea = mapa.get(a);
        // A player missing from the map has no team, so is allied with no one, not even another
        // player without a team.
        return ea != null && ea.equals(mapa.get(b));
    }

    public boolean vazia() {
        return mapa.isEmpty();
    }

    public Integer equipe(UUID jogador) {
        return jogador == null ? null : mapa.get(jogador);
    }

}

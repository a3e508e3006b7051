package com.dragonminez.champions.divino.racas.sphinxian;

import java.util.UUID;

/**
 * Pequena fronteira de efeito para a volta para trás do alvo.
 */
public interface MundoPredador {
    /**
     * This is the null-object world: distance is always NaN and reappearing always fails, so
     * callers need no null checks.
     */
    MundoPredador VAZIO = new MundoPredador() {
        @Override public double distancia(UUID alvo) { return Double.NaN; }
        @Override public boolean aparecerAtras(UUID alvo, double recuo) { return false; }
    };

    /**
     * Returns NaN when the target can't be measured.
     */
    double distancia(UUID alvo);

    /** Tenta posicionar o jogador atrás do alvo, a {@code recuo} blocos; devolve se conseguiu. */
    boolean aparecerAtras(UUID alvo, double recuo);
}

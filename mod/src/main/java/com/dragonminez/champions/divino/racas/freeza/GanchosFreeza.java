package com.dragonminez.champions.divino.racas.freeza;

import com.dragonminez.champions.divino.ContextoDivino;

import java.util.List;
import java.util.UUID;

/**
 * Pontes da Válvula para o motor. As implementações padrão não fazem nada: a mira devolve vazio e
 * {@link #nosControleDePoder} devolve 0.
 */
public interface GanchosFreeza {

    record AlvoMira(UUID id, boolean jogador) {
    }

    default List<AlvoMira> alvosNaMira(ContextoDivino divino, double alcance, double larg, int max) {
        return List.of();
    }

    default void velocidade(ContextoDivino divino, double fator) {
    }

    default void guardaDesligada(ContextoDivino divino, boolean desligada) {
    }

    default void regenPostura(ContextoDivino divino, double fator) {
    }

    default void exaurir(ContextoDivino divino, long unidades) {
    }

    /** Nós do Controle-de-Poder desbloqueados (linhagem). Padrão: 0. */
    default int nosControleDePoder(ContextoDivino divino) {
        return 0;
    }

    /**
     * This bridge overrides nothing, so every hook falls back to its default: aiming finds no one,
     * nosControleDePoder reports 0, and the other hooks do nothing.
     */
    GanchosFreeza NENHUM = new GanchosFreeza() {
    };
}

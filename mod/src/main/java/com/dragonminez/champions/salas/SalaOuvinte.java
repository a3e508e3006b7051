package com.dragonminez.champions.salas;

import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;

/** Reage a entrada, saida e fim da sala. Todos os metodos tem corpo vazio de proposito. */
public interface SalaOuvinte {

    /** Ouvinte que nao faz nada, para quem nao precisa reagir ao ciclo da sala. */
    SalaOuvinte NENHUM = new SalaOuvinte() {};

    /** A sala ficou pronta. */
    default void aoFicarPronta(Sala sala) {
    }

    /**
     * The player entered the room. Empty by default, so a listener overrides only the events it
     * needs.
     */
    default void aoEntrar(Sala sala, ServerPlayer jogador) {
    }

    /** O jogador saiu da sala. */
    default void aoSair(Sala sala, UUID uuid, String motivo) {
    }

    /**
     * Receives the room and a date-time string; the default ignores both.
     */
    default void aoMundo(Sala sala, String dataHora) {
    }

    /** A sala chegou ao fim. */
    default void aoFim(Sala sala, String motivo) {
    }
}

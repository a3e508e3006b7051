package com.dragonminez.champions.salas.servidor;

import com.dragonminez.champions.arenas.api.Marcador;

import java.util.List;
import java.util.Optional;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

/**
 * O lugar de uma sala em andamento: uma vaga da mente ou uma reserva na
 * dimensao das arenas.
 */
interface Palco {

    /** {@code "mente"} ou {@code "arena"}. */
    String tipo();

    /**
     * The level where the stage lives and where levar sends the player.
     */
    ServerLevel nivel();

    /** Se o palco esta pronto pra uso. */
    boolean pronta();

    /**
     * Empty when the stage has no point with that name.
     */
    Optional<Marcador> marcador(String nome);

    /**
     * Every point whose name starts with the prefix.
     */
    List<Marcador> marcadores(String prefixo);

    /** Leva o jogador pro ponto; devolve se ele chegou. */
    boolean levar(ServerPlayer player, String ponto);

    /** Recoloca o jogador no ponto, se o palco fizer isso. */
    void recolocar(ServerPlayer player, String ponto);

    /** Devolve o jogador pra ancora; {@code forcado} pula a saida normal do palco. */
    boolean devolver(ServerPlayer player, AncoraSala ancora, boolean forcado);

    boolean naSala(ServerPlayer player);

    /** O tique do palco por jogador. */
    default void tique(ServerPlayer player) {
    }

    /** Solta o palco. */
    void liberar();

    /** Descricao curta pra depuracao. */
    String descricao();
}

package com.dragonminez.champions.salas;

import com.dragonminez.champions.arenas.api.Marcador;
import com.dragonminez.champions.salas.logica.SalaDef;

import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

/**
 * Sala de modo em andamento: tem o proprio nivel e os marcadores da partida, e sabe quem esta
 * dentro.
 */
public interface Sala {

    /**
     * Identifier of this running room; distinct from salaId.
     */
    String id();

    String salaId();

    SalaDef def();

    ServerLevel nivel();

    /**
     * Readiness flag of the room.
     */
    boolean pronta();

    /**
     * True once the match has ended.
     */
    boolean acabou();

    /** Primeiro marcador da partida com esse identificador, se a sala conhece. */
    Optional<Marcador> marcador(String id);

    /** Todos os marcadores da partida com esse identificador. */
    List<Marcador> marcadores(String id);

    /**
     * UUIDs of the players currently inside the room.
     */
    Set<UUID> dentro();

    /** Poe o jogador na sala; false se a sala recusou. */
    boolean adicionar(ServerPlayer jogador, String id);

    /** Devolve o jogador ao lugar de onde veio. */
    void devolver(UUID uuid);

    /** Encerra a partida. */
    void encerrar(long travaMs, String motivo);
}

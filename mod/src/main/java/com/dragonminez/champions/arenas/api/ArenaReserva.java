package com.dragonminez.champions.arenas.api;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.AABB;

/** O que o dono da vaga enxerga: metadados da sala, marcadores por nome, piso e limites como AABB. */
public interface ArenaReserva {
    String id();

    ModeloResumo modelo();

    int vaga();

    ServerLevel nivel();

    BlockPos origem();

    boolean pronta();

    /** Marcador com o nome dado. Vazio se ausente. */
    Optional<Marcador> marcador(String nome);

    /** Marcadores associados ao nome dado. */
    List<Marcador> marcadores(String nome);

    /**
     * The floor is a list of boxes rather than a single box, so it need not be one rectangle.
     */
    List<AABB> piso();

    AABB limites();

    /** Torna o jogador membro e o leva ao marcador nomeado. */
    boolean entrar(ServerPlayer jogador, String marcador);

    /** Leva o jogador ao marcador nomeado. */
    boolean posicionar(ServerPlayer jogador, String marcador);

    /** Tira o jogador da sala. */
    boolean sair(ServerPlayer jogador);

    /** Entra na sala como observador. */
    boolean observar(ServerPlayer jogador);

    /** A sala esquece o jogador. */
    void esquecer(UUID jogador);

    Set<UUID> membros();

    /** O jogador está fora do piso da sala? */
    boolean foraDoPiso(ServerPlayer jogador);

    /** Chave de visibilidade desta instância. */
    String instanciaVisibilidade();

    /** Libera a reserva. */
    void liberar();

    boolean liberada();

    /** Define as equipes do jogo: jogador → lado. */
    default void definirEquipes(Map<UUID, Integer> equipes) {
    }

    /** Os dois são da mesma equipe desta reserva? Por padrão, ninguém é aliado de ninguém. */
    default boolean aliados(UUID a, UUID b) {
        // Returning false makes every pair opponents, so an implementation that ignores
        // definirEquipes behaves as free-for-all.
        return false;
    }

    /** Observadores da sala. Por padrão, nenhum. */
    default Set<UUID> observadores() {
        // Set.of() is immutable, so callers must not add to the returned set.
        return Set.of();
    }

    /** Marcador de entrada para um formato, lado e índice, ou vazio. */
    default Optional<String> entradaPara(String formato, int lado, int indice) {
        // Callers must handle the empty case. The default never supplies an entry marker for any
        // format, side or index.
        return Optional.empty();
    }

    /** Desmorona o piso, mantendo a área em {@code pisoValido}. Por padrão, não faz nada. */
    default void desmoronar(java.util.List<net.minecraft.world.phys.AABB> pisoValido) {
    }

    /** Restaura o piso. Por padrão, não faz nada. */
    default void restaurarPiso() {
    }
}

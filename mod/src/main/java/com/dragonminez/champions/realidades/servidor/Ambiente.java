package com.dragonminez.champions.realidades.servidor;

import java.util.List;
import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

/**
 * O que o orquestrador precisa tocar do mundo, atrás de uma interface.
 */
public interface Ambiente {

    /** Relógio em milissegundos. */
    long relogioMs();

    /** Carimbo absoluto em milissegundos. */
    long epochMs();

    /**
     * These lookups are keyed by the player's UUID. What an offline id yields is up to the
     * implementation.
     */
    boolean online(UUID id);

    String nome(UUID id);

    String ip(UUID id);

    /** Manda o pacote para o jogador. */
    void enviar(UUID id, Object pacote);

    /** Manda o pacote para o jogador em qualquer caso. */
    void enviarSempre(UUID id, Object pacote);

    /** Quem está conectado agora. */
    List<UUID> todosOnline();

    /** Cria a instância da subida; {@code false} se não foi possível. */
    boolean criarInstancia(Subida subida);

    /** Derruba a instância da subida. */
    void destruirInstancia(Subida subida);

    /** Manda o jogador para a instância. */
    void levar(Subida subida, UUID id);

    /** Manda o jogador para o Laboratório. Padrão: no-op. */
    default void levarLab(Subida subida, UUID id, int nivelReplica) {}

    /** Manda o jogador de volta. */
    void devolver(Subida subida, UUID id);

    /**
     * aviso targets one player, while anuncio has no target. Both take a chave plus free
     * arguments.
     */
    void aviso(String chave, UUID alvo, String nome, Object... args);

    void anuncio(String chave, Object... args);

    void mensagem(UUID id, String chave, Object... args);

    /**
     * The instance itself comes and goes through criarInstancia and destruirInstancia.
     */
    ServerLevel nivel();

    /** O jogador online, ou null. */
    ServerPlayer jogador(UUID id);

    double tps();

    String agenda();

    UUID parceiro(UUID id);

    double[] origem(String idRealidade);

    String marcadores(String id);

    void curar(UUID id);

    /** Toca uma faixa para a instância. Padrão: no-op. */
    default void musica(Subida subida, String recurso) {
    }

    /** Sinal do cajado ao jogador. Padrão: no-op. */
    default void sinalCajado(UUID id, String sinal) {
    }
}

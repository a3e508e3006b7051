package com.dragonminez.champions.torneio.servidor.partida;

import com.dragonminez.champions.regras.RestauroOpcoes;
import com.dragonminez.champions.torneio.comum.CaixaVista;
import com.dragonminez.champions.torneio.comum.PartidaVista;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * O que a máquina precisa do mundo — arena, equipes, cenas, jogadores, limites, FX.
 */
interface PartidaMundo {

    long agora();

    Reserva reservarArena();

    boolean arenaPronta();

    boolean arenaLiberada();

    boolean temMarcador(String nome);

    boolean entrar(UUID jogador, String timeId);

    boolean posicionar(UUID jogador, String chave);

    boolean posicionarEspectador(UUID jogador);

    void sair(UUID jogador);

    void esquecer(UUID jogador);

    void liberarArena();

    boolean foraDoPiso(UUID jogador);

    /**
     * Takes the floor boxes as an argument, unlike foraDoPiso, which checks against the arena's
     * own floor.
     */
    boolean foraDoPisoValido(UUID jogador, List<CaixaVista> piso);

    boolean dentroDosLimites(UUID jogador);

    /** Caixas do piso da arena. */
    List<CaixaVista> piso();

    /** Y mínimo do piso. */
    double pisoMinY();

    /**
     * Maps each player to a team index.
     */
    boolean definirEquipes(Map<UUID, Integer> porEquipe);

    String entradaPara(byte slot, int timeIndex, int indiceNoTime);

    void desmoronar(List<CaixaVista> piso);

    boolean observar(UUID jogador);

    boolean noNivelDaArena(UUID jogador);

    boolean online(UUID jogador);

    boolean disponivel(UUID jogador);

    /** BP atual do jogador. */
    long vidaBp(UUID jogador);

    /** Título do personagem do jogador. */
    String titulo(UUID jogador);

    /** Nome de exibição do jogador. */
    String nome(UUID jogador);

    /** Vincula os participantes à partida. */
    void vincular(Collection<UUID> participantes);

    /** Inicia um novo round. */
    void novoRound();

    /** Trava ou libera o jogador. */
    void congelar(UUID jogador, boolean travado);

    /** Restaura o jogador conforme as opções dadas. */
    void restaurar(UUID jogador, RestauroOpcoes opcoes);

    /** Desfaz o vínculo dos participantes. */
    void desvincular();

    /** Sequência de introdução; {@code quandoFim} roda ao terminar. */
    void intro(int totalTicks, boolean temArena, boolean temBlindados,
            List<List<Posto>> times, List<UUID> todos, Runnable quandoFim);

    /** Contagem antes do início; {@code quandoFim} roda ao terminar. */
    void contagem(List<UUID> jogadores, Runnable quandoFim);

    /** Carimbo visual de abertura do round. */
    void carimbo(byte rodada, byte melhorDe, int indice, List<UUID> participantes);

    /** Pedido do jogador para pular a cena. */
    void pedirPular(UUID jogador);

    /** Encerra as cenas em andamento. */
    void cancelarCenas();

    /** Envia a visão a um jogador. */
    void enviarVista(UUID jogador, PartidaVista vista);

    /**
     * The message is given together with parametros as varargs.
     */
    void aviso(UUID jogador, String mensagem, Object... parametros);

    /**
     * Result of reservarArena; callers must handle all three outcomes.
     */
    enum Reserva {
        OK,
    SEM_VAGA,
    INVALIDA
}

    /**
     * Pairs a player with an entry string; intro receives these grouped per team in times.
     */
    record Posto(UUID jogador, String entrada) {
    }
}

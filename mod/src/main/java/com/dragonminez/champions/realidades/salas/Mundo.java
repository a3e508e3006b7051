package com.dragonminez.champions.realidades.salas;

import java.util.UUID;

/**
 * A borda entre as salas da travessia e o mundo do jogo: entidades, jogadores e o chefe.
 */
public interface Mundo {

    /** Nasce um divergente e devolve o id dele. */
    String nascer(ConteudoRealidade.Divergente div, SalasConfig.Mult mult, Marcadores.Ponto pos);

    /**
     * uid is an entity id, such as the one nascer returns.
     */
    boolean vivo(String uid);

    void remover(String uid);

    Marcadores.Ponto posicao(String uid);

    void moverEntidade(String uid, Marcadores.Ponto para);

    /** Posicao do jogador dono da sessao. */
    Marcadores.Ponto posJogador(UUID dono);

    /** Leva o jogador pra um ponto. */
    void levar(UUID dono, Marcadores.Ponto para, float guinada);

    /** Cria o chefe da fase. */
    Chefe criarChefe(ConteudoRealidade.Chefe chefe, Marcadores.Sala sala, int nivelJogo, double raio);

    /**
     * Tags an entity with a role. Does nothing by default.
     */
    default void marcarChefe(String uid, String papel) {}

    /** Fracao de vida (0..1) da entidade, ou -1 quando nao resolve. */
    default double fracaoVida(String uid) { return -1; }

    /** Aplica dano como fracao do maximo. O stub reporta falha com o motivo. */
    default String ferirFracao(String uid, double fracao, UUID atacante) { return "sem mundo de jogo"; }

    /** Se a entidade morreu; o stub diz que sim. */
    default boolean morreu(String uid) { return true; }

    /** Motivo do fim da entidade; vazio quando nao ha. */
    default String fimDe(String uid) { return ""; }

    /** Segura ou solta a entidade. O stub ignora. */
    default void segurar(String uid, boolean preso) {}

    /** O chefe vivo da sala. */
    interface Chefe {
        String uuid();
        boolean pronto();
        boolean derrotado();
        double fracaoVida();
        /** Um tique de combate. */
        void tique(long agoraMs);
        /** Desliga o chefe. */
        void encerrar();
        /** Pausa o chefe. */
        default void segurar(boolean preso) {}
        /** Se o chefe se perdeu; por padrao nunca. */
        default boolean perdido() { return false; }
    }
}

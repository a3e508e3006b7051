package com.dragonminez.champions.realidades.servidor.api;

import com.dragonminez.champions.realidades.comum.Acao;

import java.util.UUID;

/** Handle da sala atual. */
public interface SalaExecucao {

    /**
     * ANDANDO is the running state, and VENCIDA and FALHOU are both terminal.
     */
    enum Estado {ANDANDO, VENCIDA, FALHOU}

    /** Avança a sala neste tique. */
    void tique(long agoraMs);

    /** ANDANDO enquanto a sala não acabou; VENCIDA ou FALHOU quando terminou. */
    Estado estado();

    /** Encerra a sala. */
    void encerrar();

    /** A próxima sala deve ser pulada? Default: false. */
    default boolean pularProxima() {
        return false;
    }

    /** Ação de um membro nesta sala. Default: nada. */
    default void acao(UUID membro, Acao tipo, String detalhe, int xMundo, int zMundo) {
    }

    /** Um jogador do grupo caiu nesta sala. Default: nada. */
    default void jogadorCaiu(UUID membro) {
    }

    /** Pode avançar pro combate? Default true. */
    default boolean chefeProntoParaLutar() {
        // Defaults to true, so a room that doesn't override this never holds up the fight.
        return true;
    }

    /** A entrada da sala acabou. Default: nada. */
    default void entradaAcabou() {
    }

    /** Motivo do fim da sala; "" se não há. */
    default String motivoFim() {
        return "";
    }

    /** Vida do chefe desta sala; -1 = sem chefe. */
    default float chefeVida() {
        return -1.0F;
    }

    /** Dano de teste no chefe. Devolve o motivo quando a sala não aceita. Default: não tem chefe. */
    default String devDanoChefe(double valor, UUID ator) {
        // The default always refuses and returns this reason, which is never empty.
        return "esta sala não tem chefe";
    }
}

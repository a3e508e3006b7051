package com.dragonminez.champions.realidades.servidor.api;

import com.dragonminez.champions.realidades.comum.TipoSala;

/** Handle da regra ligada numa realidade. */
public interface RegraExecucao {

    /** Sem regra. */
    RegraExecucao NADA = new RegraExecucao() {
        // NADA is one shared no-op instance. Calling tique or encerrar any number of times does
        // nothing, and identity checks against NADA work.
        @Override
        public void tique(long a) {
        }

        @Override
        public void encerrar() {
        }
    };

    /** Roda a regra neste tique. */
    void tique(long agoraMs);

    /** Desliga a regra. */
    void encerrar();

    /** Avisa que a sala mudou. Default: nada. */
    default void salaMudou(TipoSala tipoSala, int indice) {
    }

    /** Avisa que a subida pausou ou retomou. Default: nada. */
    default void pausa(boolean pausada) {
    }

}

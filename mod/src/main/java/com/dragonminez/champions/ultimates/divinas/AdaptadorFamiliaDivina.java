/*
 * Declares the game behaviour a divine family may supply. Every default is neutral: zero stance
 * and delay, the IGNORA reaction, no capture, lingering effect or clash, and no squeeze windows.
 * An implementation overrides only the parts its family uses.
 */
package com.dragonminez.champions.ultimates.divinas;

import java.util.List;
import java.util.UUID;

/** O que cada família declara como comportamento de jogo; tudo tem um padrão neutro. */
public interface AdaptadorFamiliaDivina {

    FamiliaDivina familia();

    default int postura(boolean pvp) {
        return 0;
    }

    default ReacaoPostura aoGolpeNaPostura(UUID atacante, boolean indefesa, boolean pvp) {
        return ReacaoPostura.IGNORA;
    }

    default int atrasoImpactoMs() {
        return 0;
    }

    /**
     * Null means the family has no capture, so callers must check for it before reading its
     * fields.
     */
    default Captura captura() {
        return null;
    }

    default EfeitoQueFica efeitoQueFica(boolean pvp) {
        return null;
    }

    default List<JanelaAperto> janelasDeAperto(boolean pvp) {
        return List.of();
    }

    default Choque choque(boolean pvp) {
        return null;
    }

    enum ReacaoPostura { IGNORA, CAPTURA, CHOQUE_DE_VONTADE }

    record Captura(String meio, int golpes, int duracaoTicks, double alcance) {
    }

    record EfeitoQueFica(String gancho, long duracaoMs, String dados) {
    }

    record JanelaAperto(int tick, int duracaoMs, double bonus) {
    }

    record Choque(boolean emPontos, double faixa, int duracaoMs) {
    }
}

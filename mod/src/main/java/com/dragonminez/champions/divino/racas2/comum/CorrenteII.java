package com.dragonminez.champions.divino.racas2.comum;

import com.dragonminez.champions.divino.LadoGolpe;

import java.util.List;
import java.util.UUID;

/**
 * Contrato de uma construção da corrente do patamar 2. Todos os ganchos têm padrão inerte;
 * uma construção sobrescreve só o que lhe importa.
 */
public interface CorrenteII<S> {

    /** Os golpes exclusivos desta construção. */
    List<String> golpesExclusivos();

    /** A propriedade que esta construção liga. */
    String propriedade();

    /** Elos extras. */
    default int elosExtra(S medidas, boolean arma) { return 0; }

    /** Alcance extra, em blocos, para o final. */
    default double alcanceFinalExtra(S medidas, UUID alvo) { return 0.0; }

    /** Reações extras. */
    default int reacaoExtra(S medidas, UUID alvo, LadoGolpe lado, boolean certeira, long agora) { return 0; }

    /** Para que modo o final muda — "" o deixa onde está. */
    default String finalVira(S medidas) { return ""; }

    /** Chamado quando um golpe exclusivo da construção é usado. */
    default void aoGolpeExclusivo(S medidas, String golpe, UUID alvo, boolean certeira, double causa, long agora) {}

    /** Chamado quando o final errou. */
    default void aoFinalErrou(S medidas, boolean certeira, long agora) {}
}

package com.dragonminez.champions.eventoaovivo.cliente;

import com.dragonminez.champions.eventoaovivo.comum.EvMotor;

/**
 * O espaço do evento: nos beats cujo espaço é "espaco" o céu do evento cede o lugar (nada de domo,
 * estrelas ou lua), e o que aparece é só o que o quadro desenha no mundo.
 */
public final class EvEspaco {

    private EvEspaco() {}

    /** Se o espaço assume o céu nesta amostra. */
    public static boolean aplicar(EvMotor.Amostra S) {
        return S != null && S.beat != null && "espaco".equals(S.beat.espaco());
    }
}

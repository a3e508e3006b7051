package com.dragonminez.champions.divino.racas2.comum;

import java.util.List;

/**
 * Medição das mecânicas do patamar 2: o que a mecânica sabe ler do seu próprio estado, por chave.
 * Medição é só observação; nada aqui altera o estado.
 */
public interface MedidasII<S> {

    /** As chaves de valor que a mecânica mede, na ordem em que aparecem na resposta. */
    List<String> valores();

    /** As chaves de evento que a mecânica conta. */
    List<String> eventos();

    /** O valor de uma chave, lido do estado. */
    double valor(S estado, String chave);

    /**
     * A contagem de uma chave, lida dos contadores do estado; 0 quando não há contadores.
     */
    default long contagem(S estado, String chave) {
        // Null contadores read as 0. A non-null Contagens also returns 0 for unknown or null keys.
        Contagens contagens = contagens(estado);
        return contagens == null ? 0L : contagens.de(chave);
    }

    /** Os contadores do estado, ou {@code null} quando não há. */
    Contagens contagens(S estado);
}

package com.dragonminez.champions.cosmos.travessia;

/**
 * Recusa de uma oferta de travessia: vale para um corpo, na entrada ou na
 * saída, até um instante.
 */
record TravessiaRecusa(String corpo, boolean saida, long ate) {

    /** {@code true} quando a recusa ainda vale para esta oferta agora. */
    boolean bloqueia(String id, boolean saindo, long agora) {
        // Expiry is exclusive: at agora == ate the refusal no longer blocks. Body and direction
        // must both match.
        return agora < ate && saida == saindo && corpo.equals(id);
    }
}

package com.dragonminez.champions.divino.arvore.racas.comum6a10;

import java.util.ArrayDeque;
import java.util.UUID;

/** Estado mutável que a mecânica dos nós guarda entre chamadas. */
public class EstadoNos {

    /** Jogador dono deste estado. */
    public UUID dono;
    /**
     * Package-private, so only code in this package can set it.
     */
    ContextoComNos<?, ?> contexto;

    /** Carimbos de tempo guardados pela mecânica. */
    final ArrayDeque<Long> levados = new ArrayDeque<>(6);
    long ultimaLuta;
}

package com.dragonminez.champions.realidades.servidor;

import java.nio.file.Path;
import java.util.Collection;
import java.util.UUID;

/**
 * Acesso às fichas dos jogadores.
 */
public interface Fichas {

    /** A ficha do jogador. */
    Ficha ficha(UUID uuid);

    /** Marca que há mudanças a salvar. */
    void sujo();

    /** Grava já. */
    void salvarJa();

    /** Contas conhecidas. */
    Collection<UUID> contas();

    /**
     * This is a file path exposed by the implementation. The interface places no rule on it.
     */
    Path arquivo();
}

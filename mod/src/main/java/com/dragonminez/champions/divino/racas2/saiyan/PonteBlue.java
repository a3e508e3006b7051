package com.dragonminez.champions.divino.racas2.saiyan;

import com.dragonminez.champions.divino.ContextoDivino;

import java.util.UUID;

/**
 * Avisos que o Blue emite: proezas, graças e preços. {@link #NADA} não faz nada.
 */
public interface PonteBlue {

    void proeza(ContextoDivino divino, String id, UUID alvo);

    void graca(ContextoDivino divino, String id, UUID alvo);

    void preco(ContextoDivino divino, String id);

    /**
     * A stateless no-op that can serve as a shared default wherever no notices should go out.
     */
    PonteBlue NADA = new PonteBlue() {
        @Override public void proeza(ContextoDivino divino, String id, UUID alvo) {}
        @Override public void graca(ContextoDivino divino, String id, UUID alvo) {}
        @Override public void preco(ContextoDivino divino, String id) {}
    };
}

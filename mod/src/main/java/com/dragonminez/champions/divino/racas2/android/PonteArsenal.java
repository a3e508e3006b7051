package com.dragonminez.champions.divino.racas2.android;

import com.dragonminez.champions.divino.ContextoDivino;

import java.util.UUID;

/**
 * Destino dos três avisos do arsenal: proeza, graça e preço.
 */
public interface PonteArsenal {

    /** Ponte que não faz nada com nenhum aviso. */
    PonteArsenal NADA = new PonteArsenal() {
        // Every hook is a no-op, for when no arsenal bridge applies.
        @Override public void proeza(ContextoDivino contexto, String chave, UUID perfil) {}
        @Override public void graca(ContextoDivino contexto, String venceu, UUID perdeu) {}
        @Override public void preco(ContextoDivino contexto, String chave) {}
    };

    void proeza(ContextoDivino contexto, String chave, UUID perfil);
    /**
     * Takes the winner's name but the loser's profile id.
     */
    void graca(ContextoDivino contexto, String venceuNome, UUID perdeuPerfil);
    void preco(ContextoDivino contexto, String chave);
}

/*
 * Declares the four callbacks that ArteVivaII uses to reach game-side code, with NADA as an
 * implementation that does nothing.
 */
package com.dragonminez.champions.divino.racas2.human;

import com.dragonminez.champions.divino.ContextoDivino;

import java.util.UUID;

public interface PonteArteViva {

    PonteArteViva NADA = new PonteArteViva() {
        @Override public void proeza(ContextoDivino c, String h, UUID a) { }
        @Override public void graca(ContextoDivino c, String habilidade, UUID a) { }
        @Override public void preco(ContextoDivino c, String habilidade) { }
        // With no game side the power ratio is NaN, matching what ArteVivaIIJogo returns when it
        // cannot compute one.
        @Override public double razaoPoder(ContextoDivino contexto, UUID alvo) { return Double.NaN; }
    };

    void proeza(ContextoDivino contexto, String habilidade, UUID alvo);

    void graca(ContextoDivino contexto, String habilidade, UUID alvo);

    void preco(ContextoDivino contexto, String habilidade);

    double razaoPoder(ContextoDivino contexto, UUID alvo);
}

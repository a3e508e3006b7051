/*
 * Declares the five callbacks that GoldenII uses to reach game-side code, and supplies NADA, which
 * does nothing.
 */
package com.dragonminez.champions.divino.racas2.frostdemon;

import com.dragonminez.champions.divino.ContextoDivino;

import java.util.UUID;

public interface PonteGolden {

    /**
     * NADA returns NaN for the power ratio and false for the form check, the same answers
     * GoldenIIJogo gives when a lookup fails.
     */
    PonteGolden NADA = new PonteGolden() {
        @Override public void proeza(ContextoDivino c, String h, UUID a) { }
        @Override public void graca(ContextoDivino c, String habilidade, UUID a) { }
        @Override public void preco(ContextoDivino c, String habilidade) { }
        @Override public double razaoPoder(ContextoDivino contexto, UUID alvo) { return Double.NaN; }
        @Override public boolean transformado(ContextoDivino contexto, UUID alvo) { return false; }
    };

    void proeza(ContextoDivino contexto, String habilidade, UUID alvo);

    void graca(ContextoDivino contexto, String habilidade, UUID alvo);

    void preco(ContextoDivino contexto, String habilidade);

    double razaoPoder(ContextoDivino contexto, UUID alvo);

    boolean transformado(ContextoDivino contexto, UUID alvo);
}

package com.dragonminez.champions.divino.racas2.bioandroid;

import com.dragonminez.champions.divino.ContextoDivino;

/**
 * Porta estreita para carregar retratos, contar os acesos e aplicar o dreno de uma
 * {@link PerfeicaoMaxima}.
 */
public final class PortaHeranca {

    private PortaHeranca() {}

    /** Repassa o carregar à mecânica e devolve o que ela devolver. */
    public static boolean carregar(PerfeicaoMaxima pm, ContextoDivino contexto, EstadoHeranca h, int bruto) {
        // These are pure pass-throughs with no checks, so a null pm throws NullPointerException.
        return pm.carregar(contexto, h, bruto);
    }

    /** Quantos retratos estão acesos agora. */
    public static int acesos(PerfeicaoMaxima pm, ContextoDivino contexto, EstadoHeranca h) {
        return pm.acesos(contexto, h);
    }

    /**
     * Always delegates. There is no guard here against draining twice.
     */
    public static void dreno(PerfeicaoMaxima pm, ContextoDivino contexto, EstadoHeranca h) {
        pm.aplicarDreno(contexto, h);
    }
}

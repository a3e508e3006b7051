/*
 * Routes a lasso request through the current lasso state before MajinSupremo.prender runs.
 */
package com.dragonminez.champions.divino.racas2.majin;

import com.dragonminez.champions.divino.ContextoDivino;

import java.util.UUID;

public final class PortaMajinII {

    private PortaMajinII() { }

    public static String prender(MajinSupremo supremo, ContextoDivino contexto,
                                 EstadoEsticao estado, UUID alvo) {
        if (estado.lacado()) {
            // Lassoing the same target again returns an empty string and keeps the lasso. A
            // different target first ends the current lasso with fimDoLaco, passing 1.
            if (estado.lacoAlvo.equals(alvo)) return "";
            supremo.fimDoLaco(contexto, estado, 1);
        }
        return supremo.prender(contexto, estado, alvo);
    }
}

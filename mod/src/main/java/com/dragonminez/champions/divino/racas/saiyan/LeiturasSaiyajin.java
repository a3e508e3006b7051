/*
 * Queries against a ContextoDivino for fury, posture, perfect dodge, life fraction and ascendant
 * charges; LeiturasJogo answers them from live services.
 */
package com.dragonminez.champions.divino.racas.saiyan;

import com.dragonminez.champions.divino.ContextoDivino;

public interface LeiturasSaiyajin {

    boolean furia(ContextoDivino ctx);

    @Deprecated
    boolean posturaQuebrada(ContextoDivino ctx);

    @Deprecated
    long esquivaPerfeita(ContextoDivino ctx);

    double fracaoVida(ContextoDivino ctx);

    int cargasAscendentes(ContextoDivino ctx);
}

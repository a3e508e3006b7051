/*
 * Contract for a run-wide mutator: aplicar changes the DsCorrida, and aoSpawn can adjust a spawned
 * unit.
 */
package com.dragonminez.champions.desafios.servidor.nucleo;

import com.dragonminez.champions.desafios.servidor.DsCorrida;
import com.dragonminez.champions.desafios.servidor.DsUnidade;

public interface Mutador {

    String id();

    void aplicar(DsCorrida corrida);

    default void aoSpawn(SalaCtx cena, DsUnidade u) { }
}

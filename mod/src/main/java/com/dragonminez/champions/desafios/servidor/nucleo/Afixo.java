/*
 * Contract for an elite modifier: aplicar installs it on a unit, and tick and aoMorrer do nothing
 * unless overridden.
 */
package com.dragonminez.champions.desafios.servidor.nucleo;

import com.dragonminez.champions.desafios.servidor.DsUnidade;

public interface Afixo {

    String id();

    void aplicar(SalaCtx cena, DsUnidade elite);

    default void tick(SalaCtx cena, DsUnidade elite) { }

    default void aoMorrer(SalaCtx cena, DsUnidade elite) { }
}

/*
 * Hook for awards: medalha receives the event, the player's Parte and the already resolved Medalha
 * and returns the one to use, while preencher does nothing by default.
 */
package com.dragonminez.champions.bosses.servidor;

import com.dragonminez.champions.bosses.comum.BossResultadoVisao;
import com.dragonminez.champions.bosses.comum.ContaGolpes;
import com.dragonminez.champions.bosses.comum.Medalha;

public interface BossPremiacao {

    Medalha medalha(EventoBoss evento, ContaGolpes.Parte parte, Medalha resolvida);

    default void preencher(BossResultadoVisao resultado, EventoBoss evento, String conta) {}
}

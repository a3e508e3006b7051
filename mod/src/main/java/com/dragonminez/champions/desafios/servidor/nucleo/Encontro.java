/*
 * Contract for a room encounter with lifecycle hooks iniciar, tick and encerrar. situacao reports
 * RODANDO, SUCESSO or FALHA, and there are optional callbacks for deaths, damage, named events and
 * a progress fraction.
 */
package com.dragonminez.champions.desafios.servidor.nucleo;

import com.dragonminez.champions.desafios.servidor.DsUnidade;

import javax.annotation.Nullable;

import net.minecraft.server.level.ServerPlayer;

public interface Encontro {

    enum Situacao { RODANDO, SUCESSO, FALHA }

    String tipo();

    void iniciar(SalaCtx cena);

    void tick(SalaCtx cena);

    /**
     * autor may be null when no player is credited with the death.
     */
    default void aoMorrer(SalaCtx cena, DsUnidade unidade, @Nullable ServerPlayer autor) { }

    default void aoDano(SalaCtx cena, DsUnidade alvo, ServerPlayer autor, double dano) { }

    default void aoEvento(SalaCtx cena, String evento) { }

    Situacao situacao();

    default float progresso() { return 0f; }

    default void encerrar(SalaCtx cena) { }
}

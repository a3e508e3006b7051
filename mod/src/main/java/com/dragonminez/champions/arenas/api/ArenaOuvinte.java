package com.dragonminez.champions.arenas.api;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;

/** O dono de uma reserva reage à vida da sala por aqui. Todo hook tem corpo vazio: só se
 *  sobrescreve o que interessa. */
public interface ArenaOuvinte {
    /** A sala ficou pronta para receber jogadores. */
    default void aoFicarPronta(ArenaReserva reserva) {}

    default void aoEntrar(ArenaReserva reserva, ServerPlayer jogador) {}

    /**
     * motivo is one of SaidaMotivo's five values, so a listener can tell a requested exit from a
     * death or a disconnect.
     */
    default void aoSair(ArenaReserva reserva, ServerPlayer jogador, SaidaMotivo motivo) {}

    /**
     * This is a separate hook from aoEntrar, so a listener that only overrides aoEntrar never sees
     * reconnections.
     */
    default void aoReconectar(ArenaReserva reserva, ServerPlayer jogador) {}

    /** Um jogador da sala saiu dos limites dela. */
    default void aoSairDosLimites(ArenaReserva reserva, ServerPlayer jogador) {}

    /** Um jogador da sala tomaria um golpe letal. */
    default void aoGolpeLetal(ArenaReserva reserva, ServerPlayer vitima, LivingEntity atacante, DamageSource fonte) {}

    /** A reserva foi liberada. */
    default void aoLiberar(ArenaReserva reserva) {}
}

/*
 * Contract for a player boon keyed by id: aplicar gives it to one player at some intensity, and
 * remover takes it off.
 */
package com.dragonminez.champions.desafios.servidor.nucleo;

import com.dragonminez.champions.desafios.servidor.DsCorrida;

import net.minecraft.server.level.ServerPlayer;

public interface Bencao {

    String id();

    void aplicar(DsCorrida corrida, ServerPlayer jogador, float intensidade);

    void remover(DsCorrida corrida, ServerPlayer jogador);
}

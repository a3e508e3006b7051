/*
 * Contract for a power-up: ativar affects the given players for a duration.
 */
package com.dragonminez.champions.desafios.servidor.nucleo;

import java.util.List;

import net.minecraft.server.level.ServerPlayer;

public interface PowerUp {

    String id();

    void ativar(SalaCtx cena, List<ServerPlayer> jogadores, int duracao);
}

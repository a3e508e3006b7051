/*
 * Forge bus event that reports a player using a divine gift, with the player's race, the action,
 * and an integer direction. The class has no @Cancelable, so listeners can only observe it.
 */
package com.dragonminez.champions.api.divino;

import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.eventbus.api.Event;

/**
 * Avisa que um dom divino foi usado.
 */
public final class DivinoDomUsadoEvent extends Event {

    private final ServerPlayer jogador;
    private final String raca;
    private final String acao;
    private final int direcao;

    public DivinoDomUsadoEvent(ServerPlayer jogador, String raca, String acao, int direcao) {
        this.jogador = jogador;
        // Race and action are stored as passed, so a null here stays null rather than becoming an
        // empty string.
        this.raca = raca;
        this.acao = acao;
        this.direcao = direcao;
    }

    public ServerPlayer jogador() { return jogador; }

    public String raca() { return raca; }

    public String acao() { return acao; }

    public int direcao() { return direcao; }
}

package com.dragonminez.champions.api.divino;

import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.eventbus.api.Cancelable;
import net.minecraftforge.eventbus.api.Event;

/**
 * Evento cancelável da dica divina entregue a um jogador.
 */
@Cancelable
public class DicaDivinaEvent extends Event {

    private final ServerPlayer jogador;
    private final String id;
    private final String raca;

    public DicaDivinaEvent(ServerPlayer jogador, String id, String raca) {
        this.jogador = jogador;
        this.id = id;
        // A null race is stored as "", so raca() never returns null. The player and id are kept as
        // given, null included.
        this.raca = raca == null ? "" : raca;
    }

    public ServerPlayer jogador() { return jogador; }

    /** Id da dica. */
    public String id() { return id; }

    /** Raça do jogador ("" se não informada). */
    public String raca() { return raca; }
}

/*
 * Forge bus event raised when a player's divine session starts or ends, and iniciou tells which.
 * The class has no @Cancelable, so listeners cannot stop it.
 */
package com.dragonminez.champions.api.divino;

import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.eventbus.api.Event;

/**
 * Avisa que uma sessão divina começou ou terminou.
 */
public final class DivinoSessaoEvent extends Event {

    private final ServerPlayer jogador;
    private final String raca;
    private final boolean iniciou;
    private final String motivo;

    public DivinoSessaoEvent(ServerPlayer jogador, String raca, boolean iniciou, String motivo) {
        this.jogador = jogador;
        this.raca = raca;
        this.iniciou = iniciou;
        // A null reason becomes an empty string, so motivo() never returns null. Race gets no such
        // handling and may be null.
        this.motivo = motivo == null ? "" : motivo;
    }

    public ServerPlayer jogador() { return jogador; }

    public String raca() { return raca; }

    public boolean iniciou() { return iniciou; }

    public String motivo() { return motivo; }
}

/*
 * Forge event carrying the player and a source label. A null source is stored as an empty string,
 * so listeners never read null from origem.
 */
package com.dragonminez.champions.api.divino;

import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.eventbus.api.Event;

/** Disparado quando o jogador vira Deus Verdadeiro. */
public final class DeusVerdadeiroEvent extends Event {

    private final ServerPlayer jogador;
    private final String origem;

    public DeusVerdadeiroEvent(ServerPlayer jogador, String origem) {
        this.jogador = jogador;
        this.origem = origem == null ? "" : origem;
    }

    public ServerPlayer jogador() { return jogador; }

    public String origem() { return origem; }
}

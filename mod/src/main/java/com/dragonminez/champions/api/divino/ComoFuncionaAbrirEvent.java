/*
 * Cancelable Forge event carrying the player, a chat flag and the race and form ids. Listeners may
 * replace the ids through setters that normalize them.
 */
package com.dragonminez.champions.api.divino;

import java.util.Locale;

import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.eventbus.api.Cancelable;
import net.minecraftforge.eventbus.api.Event;

/** Evento cancelavel de abertura da tela Como Funciona; raca e forma podem ser trocadas. */
@Cancelable
public final class ComoFuncionaAbrirEvent extends Event {
    private final ServerPlayer jogador;
    private final boolean chat;
    private String raca;
    private String forma;

    /**
     * The constructor keeps the ids exactly as given; only the setters normalize.
     */
    public ComoFuncionaAbrirEvent(ServerPlayer jogador, String raca, String forma, boolean chat) {
        this.jogador = jogador;
        this.raca = raca;
        this.forma = forma;
        this.chat = chat;
    }

    public ServerPlayer jogador() { return jogador; }
    public String raca() { return raca; }
    public String forma() { return forma; }
    public boolean chat() { return chat; }

    /**
     * Null or blank ids are ignored. A race is stored trimmed and lowercase, and a form trimmed
     * and uppercase, e.g. " abc " becomes ABC as a form.
     */
    public void raca(String idRaca) { if (idRaca != null && !idRaca.isBlank()) raca = idRaca.trim().toLowerCase(Locale.ROOT); }
    public void forma(String idForma) { if (idForma != null && !idForma.isBlank()) forma = idForma.trim().toUpperCase(Locale.ROOT); }
}

/*
 * Immutable Forge event describing how one Prova ended: the player, the soul id, the definition
 * id, the new star, a result string and whether it was recorded. Every field is set once in the
 * constructor and read only through accessors.
 */
package com.dragonminez.champions.almas.prova;

import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.eventbus.api.Event;

/**
 * O desfecho de uma Prova, no barramento de eventos do Forge.
 */
public final class AlmaProvaEvento extends Event {

    private final ServerPlayer jogador;
    private final String almaId;
    private final String definicao;
    private final String resultado;
    private final int estrelaNova;
    private final boolean gravada;

    /**
     * The constructor takes estrelaNova before resultado, unlike the field order, so callers must
     * pass the int fourth and the result string fifth.
     */
    public AlmaProvaEvento(ServerPlayer jogador, String almaId, String definicao, int estrelaNova,
                           String resultado, boolean gravada) {
        this.jogador = jogador;
        this.almaId = almaId;
        this.definicao = definicao;
        this.estrelaNova = estrelaNova;
        this.resultado = resultado;
        this.gravada = gravada;
    }

    public ServerPlayer jogador() { return jogador; }

    public String almaId() { return almaId; }

    public String definicao() { return definicao; }

    /** A estrela que a alma ganhou. */
    public int estrelaNova() { return estrelaNova; }

    public String resultado() { return resultado; }

    public boolean gravada() { return gravada; }
}

package com.dragonminez.champions.lutadivina.patamar2;

import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.eventbus.api.Event;

/**
 * Evento do servidor para um golpe exclusivo do catálogo: quem o soltou, qual golpe, raça, estilo,
 * o alvo e se acertou. Os textos nulos viram {@code ""}.
 */
public final class GolpeExclusivoEvent extends Event {

    private final ServerPlayer jogador;
    private final String golpe;
    private final String raca;
    private final String estilo;
    private final String extra;
    private final UUID alvo;
    private final boolean acertou;
    private final boolean propriedade;

    /**
     * The argument order differs from the field order: propriedade comes before alvo, and extra is
     * last. Only golpe, raca, estilo and extra are turned into "" when null. jogador and alvo are
     * stored as given.
     */
    public GolpeExclusivoEvent(ServerPlayer jogador, String golpe, String raca, String estilo, boolean propriedade,
                               UUID alvo, boolean acertou, String extra) {
        this.jogador = jogador;
        this.golpe = golpe == null ? "" : golpe;
        this.raca = raca == null ? "" : raca;
        this.estilo = estilo == null ? "" : estilo;
        this.propriedade = propriedade;
        this.alvo = alvo;
        this.acertou = acertou;
        this.extra = extra == null ? "" : extra;
    }

    /** Quem soltou o golpe. */
    public ServerPlayer jogador() { return jogador; }

    /** O id do golpe, nunca nulo. */
    public String golpe() { return golpe; }

    /** A raça do golpe, nunca nula. */
    public String raca() { return raca; }

    /** O estilo do golpe, nunca nulo. */
    public String estilo() { return estilo; }

    /** Se o golpe é uma propriedade. */
    public boolean propriedade() { return propriedade; }

    /** O alvo do golpe; pode ser nulo. */
    public UUID alvo() { return alvo; }

    /** Se o golpe acertou. */
    public boolean acertou() { return acertou; }

    /** Informação extra do golpe, nunca nula. */
    public String extra() { return extra; }
}

package com.dragonminez.champions.sagarof.cena.api;

import com.dragonminez.champions.sagarof.cena.RegistroCenas;

import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.eventbus.api.Event;

/**
 * Os <b>eventos</b> do ciclo de vida de uma cena: {@link Comecou} e {@link Terminou}.
 *
 * @see ChampionsCenasRofApi
 * @see RegistroCenas
 */
public abstract class CenaHistoriaEvent extends Event {

    private final ServerPlayer jogador;
    private final String cena;
    private final String instancia;

    protected CenaHistoriaEvent(ServerPlayer jogador, String cena, String instancia) {
        this.jogador = jogador;
        this.cena = cena;
        this.instancia = instancia;
    }

    /**
     * Events built this way have a null jogador and empty ids, and handlers must allow for that.
     */
    protected CenaHistoriaEvent() {
        this(null, "", "");
    }

    /** Jogador da cena. */
    public ServerPlayer jogador() {
        return jogador;
    }

    /** Atalho no estilo do Forge ({@code getPlayer()}), igual a {@link #jogador()}. */
    public ServerPlayer getPlayer() {
        // This reads the same field as jogador(), so both may return null.
        return jogador;
    }

    /** Id da cena. */
    public String cena() {
        return cena;
    }

    /** Id da instância da cena. */
    public String instancia() {
        return instancia;
    }

    /** A cena <b>começou a rodar</b>. */
    public static final class Comecou extends CenaHistoriaEvent {

        private final int duracao;

        public Comecou(ServerPlayer jogador, String cena, String instancia, int duracao) {
            super(jogador, cena, instancia);
            this.duracao = duracao;
        }

        /** Duração da cena, em ticks. */
        public int duracao() {
            return duracao;
        }
    }

    /** A cena <b>terminou</b>, com o motivo do fim. */
    public static final class Terminou extends CenaHistoriaEvent {

        private final RegistroCenas.Motivo motivo;

        public Terminou(ServerPlayer jogador, String cena, String instancia, RegistroCenas.Motivo motivo) {
            super(jogador, cena, instancia);
            this.motivo = motivo;
        }

        /** Por que a cena encerrou. */
        public RegistroCenas.Motivo motivo() {
            return motivo;
        }

        /** {@code true} se a cena não chegou ao fim natural ({@link RegistroCenas.Motivo#TERMINOU}). */
        public boolean pulou() {
            // This is also true for a null motivo and for ERRO or SERVIDOR, not only for PULOU.
            return motivo != RegistroCenas.Motivo.TERMINOU;
        }
    }
}

/*
 * Forge event types for the live session's lifecycle: start, level change, phase change, arrival
 * point and end. Each event records the id of the EvSessao it was built with, and each subclass
 * adds its own read-only values, set once in its constructor.
 */
package com.dragonminez.champions.eventoaovivo.api;

import com.dragonminez.champions.eventoaovivo.servidor.EvSessao;

import java.util.UUID;

import net.minecraftforge.eventbus.api.Event;

public abstract class EventoAoVivoEvento extends Event {

    private final UUID sessao;

    protected EventoAoVivoEvento(EvSessao evSessao) {
        // A null session maps to new UUID(0, 0) instead of dereferencing evSessao.id, which would
        // throw a NullPointerException.
        this.sessao = evSessao == null ? new UUID(0, 0) : evSessao.id;
    }

    public UUID sessao() { return sessao; }

    public static final class Inicio extends EventoAoVivoEvento {
        public Inicio(EvSessao evSessao) { super(evSessao); }
    }

    public static final class Nivel extends EventoAoVivoEvento {
        private final int nivel;

        public Nivel(EvSessao evSessao, int nivel) { super(evSessao); this.nivel = nivel; }

        public int nivel() { return nivel; }
    }

    public static final class Fase extends EventoAoVivoEvento {
        private final String fase;

        public Fase(EvSessao evSessao, String fase) { super(evSessao); this.fase = fase; }

        public String fase() { return fase; }
    }

    public static final class Chegada extends EventoAoVivoEvento {
        private final String dimensao;
        private final double x, y, z;
        private final boolean praca;

        /**
         * All values are stored exactly as the caller passes them, and praca is carried alongside
         * the coordinates.
         */
        public Chegada(EvSessao evSessao, String dimensao, double x, double y, double z, boolean praca) {
            super(evSessao);
            this.dimensao = dimensao; this.x = x; this.y = y; this.z = z; this.praca = praca;
        }

        public String dimensao() { return dimensao; }

        public double x() { return x; }

        public double y() { return y; }

        public double z() { return z; }

        public boolean praca() { return praca; }
    }

    public static final class Fim extends EventoAoVivoEvento {
        private final boolean cancelado;

        /**
         * The cancelado flag is passed by whoever posts the event and is exposed unchanged.
         */
        public Fim(EvSessao evSessao, boolean cancelado) { super(evSessao); this.cancelado = cancelado; }

        public boolean cancelado() { return cancelado; }
    }
}

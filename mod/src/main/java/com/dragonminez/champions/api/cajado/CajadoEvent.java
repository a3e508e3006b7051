/*
 * Declares the Cajado events that other code posts on the Forge event bus so add-ons can react.
 * Each event carries the server player and a race string. Every constructor turns a null string
 * into "", so listeners can compare values without null checks. Only Iniciando is cancelable. The
 * others report a result that has already happened and only hold read-only fields.
 */
package com.dragonminez.champions.api.cajado;

import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.eventbus.api.Cancelable;
import net.minecraftforge.eventbus.api.Event;

/** Eventos do Cajado no barramento do Forge, para suplementos. */
public abstract class CajadoEvent extends Event {

    private final ServerPlayer jogador;
    /**
     * Never null: the constructor stores "" in its place, so raca().isEmpty() is how a listener
     * sees an unknown race.
     */
    private final String raca;

    /**
     * Protected, so the only way to build a CajadoEvent is through one of its subclasses below.
     */
    protected CajadoEvent(ServerPlayer jogador, String raca) {
        this.jogador = jogador;
        this.raca = raca == null ? "" : raca;
    }

    public ServerPlayer jogador() { return jogador; }
    public String raca() { return raca; }

    /** Uma sessão vai começar. Cancelável: cancelada, nada é guardado. */
    @Cancelable
    public static class Iniciando extends CajadoEvent {
        private final String tipo;
        private final String id;
        private final boolean capricho;

        public Iniciando(ServerPlayer jogador, String raca, String tipo, String id, boolean capricho) {
            super(jogador, raca);
            // Null tipo and id become "", so a listener filtering with equals on these never hits
            // a NullPointerException.
            this.tipo = tipo == null ? "" : tipo;
            this.id = id == null ? "" : id;
            this.capricho = capricho;
        }

        public String tipo() { return tipo; }
        public String id() { return id; }
        public boolean capricho() { return capricho; }
    }

    /** Um exercício terminou com nota. */
    public static class ExercicioConcluido extends CajadoEvent {
        private final String exercicio;
        private final String nota;
        private final boolean primeira;

        public ExercicioConcluido(ServerPlayer jogador, String raca, String exercicio, String nota, boolean primeira) {
            super(jogador, raca);
            this.exercicio = exercicio == null ? "" : exercicio;
            this.nota = nota == null ? "" : nota;
            this.primeira = primeira;
        }

        public String exercicio() { return exercicio; }
        public String nota() { return nota; }
        public boolean primeira() { return primeira; }
    }

    /** Um exame terminou com nota. */
    public static class ExameNota extends CajadoEvent {
        private final int nivel;
        private final String nota;
        private final long ms;
        private final boolean capricho;
        private final boolean primeira;

        public ExameNota(ServerPlayer jogador, String raca, int nivel, String nota, long ms,
                         boolean capricho, boolean primeira) {
            // The race is normalized in the parent constructor. Only nota needs the same treatment
            // here, because the other fields are primitives.
            super(jogador, raca);
            this.nivel = nivel;
            this.nota = nota == null ? "" : nota;
            this.ms = ms;
            this.capricho = capricho;
            this.primeira = primeira;
        }

        public int nivel() { return nivel; }
        public String nota() { return nota; }
        public long ms() { return ms; }
        public boolean capricho() { return capricho; }
        public boolean primeira() { return primeira; }
    }

    /** O nível do Cajado da raça subiu. */
    public static class NivelSubiu extends CajadoEvent {
        private final int nivel;

        public NivelSubiu(ServerPlayer jogador, String raca, int nivel) {
            super(jogador, raca);
            this.nivel = nivel;
        }

        public int nivel() { return nivel; }
    }
}

/*
 * Forge event family raised around the divine tree, carrying the player, race, node id and node
 * type. The base class turns null strings into "", so listeners can compare them without null
 * checks; the player itself is stored as given. The three subclasses add data for a purchase that
 * listeners may cancel, a node that was unlocked, and a doctrine that was switched.
 */
package com.dragonminez.champions.api.arvoredivina;

import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.eventbus.api.Cancelable;
import net.minecraftforge.eventbus.api.Event;

public abstract class ArvoreDivinaEvent extends Event {

    private final ServerPlayer jogador;
    private final String raca;
    private final String no;
    private final String tipo;

    /**
     * Protected, so only the nested subclasses (or other subclasses) can create the base event.
     */
    protected ArvoreDivinaEvent(ServerPlayer jogador, String raca, String no, String tipo) {
        this.jogador = jogador;
        this.raca = raca == null ? "" : raca;
        this.no = no == null ? "" : no;
        this.tipo = tipo == null ? "" : tipo;
    }

    public ServerPlayer jogador() {
        return jogador;
    }

    public String raca() {
        return raca;
    }

    public String no() {
        return no;
    }

    public String tipo() {
        return tipo;
    }

    @Cancelable
    public static class Comprando extends ArvoreDivinaEvent {

        private final int custo;

        public Comprando(ServerPlayer jogador, String raca, String no, String tipo, int custo) {
            super(jogador, raca, no, tipo);
            this.custo = custo;
        }

        public int custo() {
            return custo;
        }
    }

    /**
     * The porStaff flag tells listeners whether staff, rather than the player's own action,
     * unlocked the node.
     */
    public static class NoLiberado extends ArvoreDivinaEvent {

        private final boolean porStaff;

        public NoLiberado(ServerPlayer jogador, String raca, String no, String tipo, boolean porStaff) {
            super(jogador, raca, no, tipo);
            this.porStaff = porStaff;
        }

        public boolean porStaff() {
            return porStaff;
        }
    }

    public static class DoutrinaTrocada extends ArvoreDivinaEvent {

        private final String de;
        private final long zeni;

        /**
         * The target doctrine is stored as the node and the type is fixed to "doutrina". The
         * previous doctrine is kept separately in de, also turned to "" when null.
         */
        public DoutrinaTrocada(ServerPlayer jogador, String raca, String de, String para, long zeni) {
            super(jogador, raca, para, "doutrina");
            this.de = de == null ? "" : de;
            this.zeni = zeni;
        }

        public String de() {
            return de;
        }

        public long zeni() {
            return zeni;
        }
    }
}

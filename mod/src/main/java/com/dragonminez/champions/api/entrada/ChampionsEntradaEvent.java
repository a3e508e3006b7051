package com.dragonminez.champions.api.entrada;

import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.eventbus.api.Event;

/** Eventos da entrada no servidor. */
public abstract class ChampionsEntradaEvent extends Event {

    private final ServerPlayer player;
    private final boolean fromEsc;
    private final boolean test;

    protected ChampionsEntradaEvent(ServerPlayer player, boolean fromEsc, boolean test) {
        this.player = player;
        this.fromEsc = fromEsc;
        this.test = test;
    }

    public ServerPlayer getPlayer() { return player; }
    /** Veio pelo ESC ({@code fromEsc}). */
    public boolean isFromEsc() { return fromEsc; }
    /** Entrada de teste, fora do fluxo normal. */
    public boolean isTest() { return test; }

    /** Ao levar o jogador ao salão. */
    public static final class HallEnter extends ChampionsEntradaEvent {
        /** Cenário da entrada; vazio se não informado. */
        private final String scenario;

        public HallEnter(ServerPlayer player, boolean fromEsc, boolean test, String scenario) {
            super(player, fromEsc, test);
            // A null scenario is stored as "", so getScenario never returns null.
            this.scenario = scenario == null ? "" : scenario;
        }

        public String getScenario() { return scenario; }
    }

    /** Ao entrar no cenário. */
    public static final class Enter extends ChampionsEntradaEvent {
        private final boolean firstVisit;

        /**
         * The argument order differs from HallEnter: firstVisit comes before fromEsc, and there is
         * no scenario.
         */
        public Enter(ServerPlayer player, boolean firstVisit, boolean fromEsc, boolean test) {
            super(player, fromEsc, test);
            this.firstVisit = firstVisit;
        }

        /** Foi a PRIMEIRA entrada deste jogador. */
        public boolean isFirstVisit() { return firstVisit; }
    }
}

package com.dragonminez.champions.sagarof.cena.cliente;

import com.dragonminez.champions.sagarof.cena.logica.CenaRof;

/**
 * The scene the client is playing: its clock, the skip hint state and the skip votes. The HUD
 * and the third-person views read it; while a started scene has not ended it covers the screen.
 */
public final class CenaCliente {

    /** One scene being played on this client. */
    public static final class Sessao {
        /** The scene being played. */
        public final CenaRof cena;
        /** Scene time, in the scene's own units. */
        public double t;
        /** True once the first frame of the scene has been shown. */
        public boolean comecou;
        /** True once the scene has ended, stopped or been skipped. */
        public boolean acabou;
        /** Milliseconds the scene has been running. */
        public long correuMs;
        /** The skip hint shows only once correuMs reaches this. */
        public long pularAposMs;
        /** How long the skip key has been held, in ms; 0 when it is not held. */
        public long segurandoMs;
        /** True once this player asked to skip. */
        public boolean pediu;
        /** Players watching the scene together. */
        public int grupo = 1;
        /** Skip votes cast so far, out of {@link #de}. */
        public int votos;
        /** Votes needed to skip. */
        public int de = 1;
        /** True when the scene was already seen, so the hint reads as a replay. */
        public boolean vista;

        public Sessao(CenaRof cena) {
            this.cena = cena;
        }
    }

    private static volatile Sessao sessao;

    private CenaCliente() {
    }

    /** The scene being played, or null when none is. */
    public static Sessao sessao() {
        return sessao;
    }

    /** True while a started scene has not ended: the scene then owns the whole screen. */
    public static boolean cobrindo() {
        Sessao s = sessao;
        return s != null && s.comecou && !s.acabou;
    }
}

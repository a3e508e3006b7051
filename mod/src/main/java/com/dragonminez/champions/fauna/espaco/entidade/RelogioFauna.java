package com.dragonminez.champions.fauna.espaco.entidade;

import com.dragonminez.champions.combat.ChampionsCombatClock;

/** Fonte de tempo da fauna, normalmente o relógio de combate. */
public final class RelogioFauna {

    public interface Fonte {
        long agoraMs();

        int passos();
    }

    private static final Fonte REAL = new Fonte() {
        @Override
        public long agoraMs() {
            return ChampionsCombatClock.nowMs();
        }

        @Override
        public int passos() {
            // Only the real source is clamped to 0..5, so it never asks for more than five steps
            // per call.
            return Math.max(0, Math.min(5, ChampionsCombatClock.steps()));
        }
    };

    private static volatile Fonte fonte = REAL;

    private RelogioFauna() {}

    public static long agoraMs() {
        return fonte.agoraMs();
    }

    public static int passos() {
        return fonte.passos();
    }

    /** Troca a fonte de tempo; {@code null} volta ao relógio real. */
    public static void usar(Fonte f) {
        // A replacement source is used as is; its passos are not clamped the way REAL's are.
        fonte = f == null ? REAL : f;
    }
}

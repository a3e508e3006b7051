package com.dragonminez.champions.arenas.servidor;

import java.util.concurrent.atomic.AtomicInteger;

/** Quantas reservas têm equipes definidas. */
public final class ArenasEquipes {
    private ArenasEquipes() {}

    private static final AtomicInteger COM_EQUIPES = new AtomicInteger();

    /** Uma reserva passou de {@code antes} para {@code agora} (tem equipes ou não). */
    public static void mudou(boolean antes, boolean agora) {
        if (antes == agora) return;
        if (agora) COM_EQUIPES.incrementAndGet();
        else COM_EQUIPES.updateAndGet(n -> Math.max(0, n - 1));
    }

    /** Servidor começou ou parou: ninguém tem equipes. */
    public static void zerar() {
        COM_EQUIPES.set(0);
    }
}

/*
 * Timing and distance checks for capsules: when attacking is allowed, when a dropped capsule may
 * be picked up again, when it expires on the ground and how often a warning may repeat.
 */
package com.dragonminez.champions.garimpo.regras;

public final class CapsulaRegras {

    public static final long REPEGAR_MS = 1500L;
    public static final double REPEGAR_FOLGA = 1.0;

    public static final long AVISO_MS = 2500L;

    private CapsulaRegras() {}

    public static boolean podeAtacar(int capsula) {
        return capsula < 0;
    }

    public static boolean liberaRepegar(double dist2, double raioPegar, long agora, long liberaEmMs) {
        double alvo = Math.max(0.0, raioPegar) + REPEGAR_FOLGA;
        // Compares squared distances to avoid a square root; with raioPegar 2 the target is 3, so
        // dist2 must exceed 9 and the release time must have passed.
        return agora >= liberaEmMs && dist2 > alvo * alvo;
    }

    public static long expiraNoChao(long agora, double globalSegundos) {
        // Seconds become milliseconds with truncation, so 2.5 gives agora + 2500.
        return agora + (long) (globalSegundos * 1000.0);
    }

    public static boolean podeAvisar(long agora, long ultimoAvisoMs) {
        // A non-positive last time means no earlier warning, so the first one is allowed.
        return ultimoAvisoMs <= 0L || agora - ultimoAvisoMs >= AVISO_MS;
    }
}

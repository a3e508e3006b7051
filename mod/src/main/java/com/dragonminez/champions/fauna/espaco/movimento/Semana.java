/*
 * Week arithmetic in epoch ms, with weeks counted from four days after the Unix epoch, a Monday at
 * 00:00 UTC.
 */
package com.dragonminez.champions.fauna.espaco.movimento;

public final class Semana {
    public static final long DIA_MS = 86_400_000L;
    public static final long SEMANA_MS = 7 * DIA_MS;
    public static final long ORIGEM_UTC_MS = 4 * DIA_MS;

    private Semana() {}
    /**
     * A zone ahead of UTC by offsetSegundos starts its weeks that much earlier.
     */
    public static long origemComFuso(int offsetSegundos) {
        return ORIGEM_UTC_MS - offsetSegundos * 1000L;
    }

    /**
     * floorDiv gives negative indices before the origin, so 1 ms before is -1.
     */
    public static long indice(long epochMs, long origemMs, long periodoMs) {
        return Math.floorDiv(epochMs - origemMs, periodoMs);
    }

    public static long indice(long epochMs) {
        return indice(epochMs, ORIGEM_UTC_MS, SEMANA_MS);
    }

    public static long inicio(long n, long origemMs, long periodoMs) {
        return origemMs + n * periodoMs;
    }
}

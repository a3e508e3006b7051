package com.dragonminez.champions.linhagem;

/**
 * Níveis de reação: leve, média e pesada.
 */
public final class Reacao {

    private Reacao() {}

    public static final int LEVE = 0;
    public static final int MEDIA = 1;
    public static final int PESADA = 2;

    /** Limita o nível ao intervalo LEVE..PESADA. */
    public static int limitar(int nivel) {
        // Example: 5 gives PESADA, -1 gives LEVE.
        return Math.max(LEVE, Math.min(PESADA, nivel));
    }
}

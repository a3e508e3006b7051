/*
 * Shared color constants for the effects. The double arrays are RGB triples with components from 0
 * to 1 and fall into three palettes: purple and black, blue, white and glass, and gold and green.
 * The int constants are packed 0xRRGGBB colors for HUD text.
 */
package com.dragonminez.champions.herdeiro.cliente.fx;

public final class HerdeiroCores {
    private HerdeiroCores() {}

    public static final double[] ROXO = {0.62, 0.18, 1.0};
    public static final double[] ROXO_CLARO = {0.86, 0.60, 1.0};
    public static final double[] PRETO = {0.04, 0.0, 0.07};
    public static final double[] MAGENTA = {0.95, 0.30, 0.95};
    public static final double[] ROXO_FUNDO = {0.30, 0.08, 0.45};
    /**
     * Every NUC_ entry keeps each component at or below 0.42, which makes them much darker than
     * their palette colors.
     */
    public static final double[] NUC_ROXO = {0.40, 0.11, 0.42};
    public static final double[] NUC_ROXO_CLARO = {0.34, 0.20, 0.42};

    public static final double[] AZUL = {0.30, 0.58, 1.0};
    public static final double[] AZUL_CLARO = {0.70, 0.86, 1.0};
    public static final double[] BRANCO = {0.92, 0.95, 1.0};
    public static final double[] VIDRO = {0.52, 0.74, 0.96};
    public static final double[] AZUL_FUNDO = {0.06, 0.12, 0.30};
    public static final double[] AZUL_SOMBRA = {0.02, 0.05, 0.14};
    public static final double[] NUC_AZUL = {0.30, 0.37, 0.42};
    public static final double[] NUC_BRANCO = {0.40, 0.41, 0.42};

    public static final double[] OURO = {1.0, 0.70, 0.20};
    public static final double[] OURO_CLARO = {1.0, 0.88, 0.52};
    public static final double[] VERDE = {0.32, 0.92, 0.42};
    public static final double[] VERDE_CLARO = {0.70, 1.0, 0.62};
    public static final double[] VERDE_FUNDO = {0.03, 0.16, 0.05};

    public static final double[] OURO_SOMBRA = {0.16, 0.09, 0.02};

    public static final double[] NUC_OURO = {0.42, 0.31, 0.10};

    public static final double[] NUC_VERDE = {0.18, 0.42, 0.20};

    /**
     * Packed 0xRRGGBB ints, unlike the double triples above.
     */
    public static final int HUD_DESTRUICAO = 0xC07CFF;
    public static final int HUD_ANJO = 0x9FD8FF;
    public static final int HUD_CRIACAO = 0xFFD66B;
}

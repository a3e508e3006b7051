package com.dragonminez.champions.regras;

/**
 * Por quais eixos a restauração age. Default = {@link #COMPLETO} (100%/base/tudo).
 * Percentuais saturam em [0,100].
 */
public record RestauroOpcoes(
        int vidaPercent,
        int kiPercent,
        boolean formaBase,
        boolean recargas,
        boolean pararVoo,
        boolean limparEstados) {

    public static final RestauroOpcoes COMPLETO = new RestauroOpcoes(100, 100, true, true, true, true);

    /**
     * The compact constructor clamps the percentages, so 150 becomes 100 and -5 becomes 0. The
     * booleans are kept as given.
     */
    public RestauroOpcoes {
        vidaPercent = Math.max(0, Math.min(100, vidaPercent));
        kiPercent = Math.max(0, Math.min(100, kiPercent));
    }
}

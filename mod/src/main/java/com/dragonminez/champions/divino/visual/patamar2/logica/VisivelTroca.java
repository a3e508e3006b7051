/*
 * Packs and unpacks the small integers kept in an int array of visual states. resquicio encodes a
 * progress as a percentage in 5% steps with an optional LIMPO flag, and fracao and limpo decode
 * it. troca packs a direction, two flags and a step into one word, and valida accepts that word
 * from slot INDICE_TROCA only when it fits the requested mode.
 */
package com.dragonminez.champions.divino.visual.patamar2.logica;

public final class VisivelTroca {

    /**
     * INDICE_TROCA holds a word built by troca, and INDICE_DEGRAU holds a step that valida
     * compares with it.
     */
    public static final int INDICE_RESQUICIO = 5;
    public static final int INDICE_TROCA = 6;
    public static final int INDICE_DEGRAU = 7;

    // Bits of the transition state: direction in the low two bits, flags above, step in bits 4-5.
    public static final int SUBINDO = 1;
    public static final int DESCENDO = 2;
    public static final int DEIXA = 4;
    public static final int QUEBROU = 8;
    /**
     * Flag bit above the 7-bit percentage of a resquicio value.
     */
    public static final int LIMPO = 128;

    private VisivelTroca() { }

    public static int resquicio(float progresso, boolean limpo) {
        // Zero, negative and NaN progress all give 0, because the test is written as
        // not-greater-than-zero.
        if (!(progresso > 0f)) return 0;
        // Rounds up to 5% steps, with a small bias that keeps exact steps from rising: 0.37 gives
        // ceil(7.3999) = 8, so 40, while 0.35 gives 7, so 35. Any positive progress yields between
        // 5 and 100.
        int passos = (int) Math.ceil(Math.min(1f, progresso) * 20f - 1e-4f);
        return Math.max(5, Math.min(100, passos * 5)) + (limpo ? LIMPO : 0);
    }

    public static float fracao(int estado) {
        // Masks off LIMPO and reads the low 7 bits as a percentage, so 168 (40 plus LIMPO) gives
        // 0.40.
        return estado <= 0 ? 0f : Math.max(0f, Math.min(1f, (estado & 127) / 100f));
    }

    public static boolean limpo(int estado) {
        return estado > 0 && (estado & LIMPO) != 0;
    }

    public static int troca(boolean subindo, boolean deixa, boolean quebrou, int degrau) {
        return (subindo ? SUBINDO : DESCENDO)
                | (deixa ? DEIXA : 0)
                | (quebrou ? QUEBROU : 0)
                | (RecorteDef.degrau(degrau) << 4);
    }

    public static int valida(int modo, int[] estados) {
        // A null or short array counts as no transition.
        int atual = estados != null && estados.length > INDICE_TROCA ? estados[INDICE_TROCA] : 0;
        // Values above 63 are refused, so any word with bit 6 or LIMPO set is rejected. Mode 1
        // accepts only a rising word; any other mode accepts only a descending one whose step
        // matches slot INDICE_DEGRAU when that slot exists.
        if (!emTroca(atual) || atual > 63) return 0;
        if (modo == 1) return subindo(atual) ? atual : 0;
        if (subindo(atual)) return 0;
        if (estados.length > INDICE_DEGRAU
                && degrau(atual) != RecorteDef.degrau(estados[INDICE_DEGRAU])) return 0;
        return atual;
    }

    public static int rostoVestido(int[] estados) {
        if (estados == null || estados.length <= INDICE_TROCA) return -1;
        // Bits 4-7 of slot 4 give a 1-based choice. When they are 0 and no valid descending
        // transition is present, the raw word in INDICE_TROCA is used instead. Only 1..5 pass,
        // returned as 0..4; anything else gives -1.
        int b = (estados[4] >> 4) & 15;
        if (b == 0 && valida(2, estados) == 0) {
            b = estados[INDICE_TROCA];
        }
        return b >= 1 && b <= 5 ? b - 1 : -1;
    }

    public static boolean emTroca(int estado) {
        int base = estado & 3;
        return base == SUBINDO || base == DESCENDO;
    }

    public static boolean subindo(int estado) { return (estado & 3) == SUBINDO; }

    public static boolean deixa(int estado) { return (estado & DEIXA) != 0; }

    public static boolean quebrou(int estado) { return (estado & QUEBROU) != 0; }

    public static int degrau(int estado) { return RecorteDef.degrau((estado >> 4) & 3); }
}

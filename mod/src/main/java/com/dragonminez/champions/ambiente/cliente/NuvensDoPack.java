/*
 * Returns a far-off height of 1e6 instead of the native cloud height when silencioso is set,
 * unless the nuvensPack property is "false".
 */
package com.dragonminez.champions.ambiente.cliente;

public final class NuvensDoPack {
    public static final float FORA = 1.0e6f;
    static final boolean LIGADO =
            !"false".equalsIgnoreCase(System.getProperty("dragonminez.champions.nuvensPack", "true"));

    private NuvensDoPack() {}

    public static float altura(boolean silencioso, float nativa) {
        return LIGADO && silencioso ? FORA : nativa;
    }
}

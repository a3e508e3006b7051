package com.dragonminez.champions.bosses;

/**
 * Chave do motor de bosses. A propriedade JVM
 * {@code -Ddragonminez.champions.bosses=false} mantém o motor desligado.
 */
public final class BossesChave {

    /** Propriedade JVM da chave. */
    public static final String PROPRIEDADE = "dragonminez.champions.bosses";

    /**
     * Starts false, so the engine stays off until definir runs.
     */
    private static volatile boolean ligada;

    private BossesChave() {}

    /** @return {@code true} quando a chave foi definida como ligada */
    public static boolean ligada() {
        return ligada;
    }

    /**
     * Grava a decisão. A JVM tem a última palavra:
     * {@code -Ddragonminez.champions.bosses=false} desliga o motor mesmo
     * quando {@code solicitada} é {@code true}.
     *
     * @param solicitada o valor pedido
     */
    public static void definir(boolean solicitada) {
        // Only the literal "false", in any case, vetoes the request. An unset property or any
        // other value leaves solicitada as given.
        ligada = solicitada && !"false".equalsIgnoreCase(System.getProperty(PROPRIEDADE, ""));
    }
}

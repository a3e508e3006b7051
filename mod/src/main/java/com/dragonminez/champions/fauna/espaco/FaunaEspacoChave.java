package com.dragonminez.champions.fauna.espaco;

import com.dragonminez.champions.fauna.espaco.config.FaunaEspacoConfig;

/**
 * A chave-mestra da fauna do espaço.
 *
 * <p>{@link #vetadaNaJvm()}: com {@code -Ddragonminez.champions.faunaEspaco=false}
 * a chave nunca liga.</p>
 */
public final class FaunaEspacoChave {

    public static final String PROPRIEDADE = "dragonminez.champions.faunaEspaco";

    /**
     * Volatile, so a change made by definir on one thread is seen by readers on others.
     */
    private static volatile boolean ligada;

    private FaunaEspacoChave() {
    }

    public static boolean ligada() {
        return ligada;
    }

    /** Verdadeiro se a propriedade da JVM vale "false" (sem diferenciar maiúsculas). */
    public static boolean vetadaNaJvm() {
        // An absent property reads as "", so it is not a veto. Only "false" vetoes, ignoring case
        // and surrounding spaces; "0" does not.
        return "false".equalsIgnoreCase(System.getProperty(PROPRIEDADE, "").trim());
    }

    /**
     * Liga ou desliga a chave; com a JVM vetada ela fica desligada.
     */
    public static void definir(boolean v) {
        // The veto is rechecked on each call. A property set later only takes effect on the next
        // definir.
        ligada = v && !vetadaNaJvm();
    }

    /**
     * A espécie está habilitada: chave ligada e a configuração a permite.
     * Variante usa a chave do pai.
     */
    public static boolean habilitada(EspecieDef especie) {
        // A null species gives false. The config is consulted only while the switch is on.
        return ligada && especie != null && FaunaEspacoConfig.habilitada(especie.chave());
    }
}

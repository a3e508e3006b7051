/*
 * The switch is on unless the system property is "false" (case and surrounding spaces ignored),
 * and it also needs InvasaoConfig.ativo() to be true.
 */
package com.dragonminez.champions.invasao;

public final class InvasaoChave {

    public static final String PROPRIEDADE = "dragonminez.champions.invasaoRework";

    private InvasaoChave() {
    }

    public static boolean ligada() {
        return !"false".equalsIgnoreCase(System.getProperty(PROPRIEDADE, "").trim())
            && InvasaoConfig.ativo();
    }
}

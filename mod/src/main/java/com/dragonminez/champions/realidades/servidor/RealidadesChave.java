/*
 * Switches that decide whether the feature runs, combining a JVM system property, the config's
 * `ativo` flag and the installation's state.
 */
package com.dragonminez.champions.realidades.servidor;

import com.dragonminez.champions.realidades.config.RealidadesConfig;

public final class RealidadesChave {

    public static final String PROPRIEDADE = "dragonminez.champions.realidades";

    public static final String DIMENSAO = "dragonminez:realidades";

    /**
     * When non-null, this overrides the system property in `jvm()`; being volatile, a value set on
     * one thread is seen by others.
     */
    static volatile Boolean jvmTeste;

    private RealidadesChave() {}

    public static boolean jvm() {
        Boolean t = jvmTeste;
        if (t != null) return t;
        String valor = System.getProperty(PROPRIEDADE);
        // On unless the property reads "false", ignoring case and surrounding spaces; an absent
        // property means on.
        return valor == null || !"false".equalsIgnoreCase(valor.trim());
    }

    /**
     * Live only when the installation gate is open; `montando` is its counterpart with the gate
     * closed, and both are false if either switch is off.
     */
    public static boolean ativo() {
        RealidadesConfig.Geral g = RealidadesConfig.geral();
        return jvm() && g.ativo && InstalacaoPlano.portaAberta(g.instalarAuto);
    }

    public static boolean montando() {
        RealidadesConfig.Geral g = RealidadesConfig.geral();
        return jvm() && g.ativo && !InstalacaoPlano.portaAberta(g.instalarAuto);
    }
}

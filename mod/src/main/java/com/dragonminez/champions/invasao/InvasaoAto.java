/*
 * Lists the invasion acts in order, each with an optional music key and a derived name key, and
 * defines the fight sequence that proximoDeLuta walks.
 */
package com.dragonminez.champions.invasao;

import java.util.Locale;

public enum InvasaoAto {
    REUNIAO("invasao.reuniao"),
    ABERTURA(null),
    PONTE("invasao.ponte"),
    CERCO("invasao.cerco"),
    COMANDANTE("invasao.comandante"),
    RELIQUIA("invasao.reliquia"),
    CRONICA(null);

    private final String musica;

    InvasaoAto(String musica) {
        this.musica = musica;
    }

    public static final InvasaoAto[] LUTA = {PONTE, CERCO, COMANDANTE, RELIQUIA};

    public String musica() {
        return musica;
    }

    public String chaveNome() {
        return "invasao.ato." + name().toLowerCase(Locale.ROOT);
    }

    /**
     * PONTE gives CERCO and RELIQUIA gives CRONICA; any act outside LUTA, such as REUNIAO, also
     * gives CRONICA.
     */
    public InvasaoAto proximoDeLuta() {
        for (int i = 0; i < LUTA.length - 1; i++) {
            if (LUTA[i] == this) return LUTA[i + 1];
        }
        return CRONICA;
    }
}

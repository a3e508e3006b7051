/*
 * Decides whether a race uses the redesigned forms by matching its trimmed name, ignoring case,
 * against a comma-separated system property and then a registered supplier's list; assinatura
 * turns that answer into a signature string.
 */
package com.dragonminez.champions.forms;

import java.util.List;
import java.util.Locale;
import java.util.function.Supplier;

public final class ChampionsFormRedesign {

    public static final String PROPRIEDADE = "dragonminez.formas.d19";

    private static volatile Supplier<List<String>> fonte;

    private ChampionsFormRedesign() {
    }

    public static void fonte(Supplier<List<String>> s) {
        fonte = s;
    }

    public static boolean ativo(String raca) {
        if (raca == null || raca.isEmpty()) {
            return false;
        }
        String r = raca.trim().toLowerCase(Locale.ROOT);
        // The property is checked first, so a race listed there is active even before any supplier
        // is registered.
        String dev = System.getProperty(PROPRIEDADE, "");
        if (!dev.isEmpty()) {
            for (String s : dev.split(",")) {
                if (s.trim().equalsIgnoreCase(r)) {
                    return true;
                }
            }
        }
        Supplier<List<String>> f = fonte;
        if (f == null) {
            return false;
        }
        // A null list or any runtime or linkage failure from the supplier counts as not active
        // instead of propagating.
        try {
            List<String> lista = f.get();
            if (lista != null) {
                for (String s : lista) {
                    if (s != null && s.trim().equalsIgnoreCase(r)) {
                        return true;
                    }
                }
            }
        } catch (RuntimeException | LinkageError ignored) {
        }
        return false;
    }

    public static String assinatura(String raca) {
        return ativo(raca) ? "d19" : "";
    }
}

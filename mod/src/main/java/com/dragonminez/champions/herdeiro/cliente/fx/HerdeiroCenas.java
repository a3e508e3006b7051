/*
 * Builds the list of available scenes once by loading fixed class names through reflection and
 * calling their no-argument constructors. Any class that fails to load, construct or cast is
 * skipped silently. The result is cached as an immutable list, and de returns the first scene
 * whose trata accepts a phase name, or null.
 */
package com.dragonminez.champions.herdeiro.cliente.fx;

import java.util.ArrayList;
import java.util.List;

public final class HerdeiroCenas {
    private HerdeiroCenas() {}

    private static final String[] NOMES = {
            "com.dragonminez.champions.herdeiro.cliente.fx.DestruicaoHerdeiroCena",
            "com.dragonminez.champions.herdeiro.cliente.fx.AnjoHerdeiroCena",
            "com.dragonminez.champions.herdeiro.cliente.fx.CriacaoHerdeiroCena",
    };

    /**
     * Lazily filled cache; two threads racing on the first call may each build a list, but each
     * publishes an immutable copy.
     */
    private static volatile List<HerdeiroCena> todas;

    public static List<HerdeiroCena> todas() {
        List<HerdeiroCena> c = todas;
        if (c != null) return c;
        List<HerdeiroCena> l = new ArrayList<>();
        for (String n : NOMES) {
            try {
                Class<?> k = Class.forName(n);
                l.add((HerdeiroCena) k.getDeclaredConstructor().newInstance());
            } catch (ReflectiveOperationException | RuntimeException | LinkageError e) {}
        }
        return todas = List.copyOf(l);
    }

    public static HerdeiroCena de(String faseNome) {
        if (faseNome == null) return null;
        for (HerdeiroCena c : todas()) {
            // A scene whose trata throws is passed over, and the search goes on to the next one.
            try { if (c.trata(faseNome)) return c; } catch (RuntimeException | LinkageError e) {}
        }
        return null;
    }
}

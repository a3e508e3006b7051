package com.dragonminez.champions.arenas.comum;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

/**
 * Registo de quem ainda usa um modelo: cada sistema regista uma funcao que devolve os usos de um id de modelo.
 */
public final class ArenasUsos {

    private ArenasUsos() {}

    /**
     * ConcurrentHashMap lets registrations run alongside de() and rejects null keys and values,
     * hence the checks in registrar.
     */
    private static final Map<String, Function<String, List<String>>> USOS = new ConcurrentHashMap<>();

    /**
     * Regista a funcao de usos de um sistema; null remove o registo.
     */
    public static void registrar(String sistema, Function<String, List<String>> usos) {
        if (sistema == null || sistema.isBlank()) {
            return;
        }
        if (usos == null) {
            USOS.remove(sistema);
        } else {
            // Registering the same sistema again replaces the earlier function.
            USOS.put(sistema, usos);
        }
    }

    /**
     * Os usos de um modelo, juntos de todos os sistemas registados.
     */
    public static List<String> de(String modeloId) {
        if (modeloId == null || modeloId.isBlank() || USOS.isEmpty()) {
            return List.of();
        }
        List<String> r = new ArrayList<>();
        for (Function<String, List<String>> f : USOS.values()) {
            // Every registered function is called, even after another one throws.
            try {
                List<String> l = f.apply(modeloId);
                if (l != null) {
                    for (String s : l) {
                        if (s != null && !s.isBlank()) {
                            r.add(s);
                        }
                    }
                }
            } catch (RuntimeException ignorada) {
                // Um sistema que falhe nao impede os outros.
            }
        }
        // Immutable copy. The order follows map iteration, not registration order.
        return List.copyOf(r);
    }
}

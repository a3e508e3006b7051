package com.dragonminez.champions.divino.visual.patamar2;

import java.util.Collection;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/**
 * Quais patamares II estão ligados.
 */
public final class NosII {
    private NosII() {}

    // Guardados aparados e em minúsculas.
    private static volatile Set<String> ligados = Set.of();

    /** Troca a lista de ligados; nula ou vazia limpa a lista. */
    public static void definirLigados(Collection<String> ligadosJson) {
        if (ligadosJson == null || ligadosJson.isEmpty()) {
            ligados = Set.of();
            return;
        }
        Set<String> limpos = new HashSet<>();
        for (String s : ligadosJson) {
            if (s != null && !s.isBlank()) limpos.add(s.trim().toLowerCase(Locale.ROOT));
        }
        // An immutable copy is published through the volatile field, so readers see the old set or
        // the new one whole.
        ligados = Set.copyOf(limpos);
    }

    public static boolean ligado(String nominal) {
        // No trimming or lowercasing here, so the caller must pass the name already trimmed and
        // lowercase.
        return nominal != null && ligados.contains(nominal);
    }

    /** Zera os ligados. */
    public static void limpar() {
        ligados = Set.of();
    }
}

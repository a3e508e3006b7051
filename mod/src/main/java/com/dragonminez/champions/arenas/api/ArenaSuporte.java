package com.dragonminez.champions.arenas.api;

import java.util.Set;

/** Suporte de um modelo a formatos de luta: formatos declarados, formatos válidos, lutadores de
 *  FFA, presença de piso e espectadores. */
public record ArenaSuporte(String modeloId,
                           Set<String> declarados,
                           Set<String> validos,
                           int lutadoresFfa,
                           boolean temPiso,
                           int espectadores) {
    public ArenaSuporte {
        // Null becomes an empty set. Given sets are copied into immutable ones, so later changes
        // by the caller do not leak in, and Set.copyOf rejects null elements.
        declarados = declarados == null ? Set.of() : Set.copyOf(declarados);
        validos = validos == null ? Set.of() : Set.copyOf(validos);
    }

    /** O formato está declarado e é válido? */
    public boolean aceita(String formato) {
        return declarados.contains(formato) && validos.contains(formato);
    }

    /** FFA aceito e a quantidade de lutadores entre 2 e o menor de 8 e {@code lutadoresFfa}. */
    public boolean aceitaFfa(int lutadores) {
        // For example, lutadoresFfa 12 is capped at 8, and lutadoresFfa 5 accepts 2 to 5. If
        // lutadoresFfa is below 2, no count passes.
        return aceita("ffa") && lutadores >= 2 && lutadores <= Math.min(8, lutadoresFfa);
    }
}

package com.dragonminez.champions.sintonia.cajado.medida;

import java.util.Locale;

/**
 * A <b>nota</b> do exercício — S / A / B (quanto mais alto, melhor).
 */
public enum NotaExercicio {
    /**
     * The declaration order is the ranking: valor, melhorQue and limitar all depend on the
     * ordinals.
     */
    B, A, S;

    /**
     * This gives B = 1, A = 2, S = 3.
     */
    public int valor() { return ordinal() + 1; }
    public String id() { return name(); }

    /** Esta nota é MELHOR que a outra? Null conta como a pior. */
    public boolean melhorQue(NotaExercicio outra) {
        return outra == null || this.ordinal() > outra.ordinal();
    }

    /** A nota que o tempo em milésimos dá por um conjunto de limites {s_s, s_a, s_b} (≤).
     *  Sem limites, qualquer tempo não negativo vale B. */
    public static NotaExercicio de(long ms, double[] limites) {
        // Missing or short limits give B for any non-negative time and null for a negative one.
        if (limites == null || limites.length < 3) return ms >= 0 ? B : null;
        // For example, 12500 ms is 12.5 s. With limits {10, 15, 20} that gives A, and anything
        // over 20 gives null.
        double s = ms / 1000.0;
        if (s <= limites[0]) return S;
        if (s <= limites[1]) return A;
        if (s <= limites[2]) return B;
        return null;
    }

    /** Limita esta nota ao teto dado; {@code null} = sem teto. */
    public NotaExercicio limitar(NotaExercicio teto) {
        return teto != null && this.ordinal() > teto.ordinal() ? teto : this;
    }

    public static NotaExercicio porValor(int valor) {
        // Values outside 1..3 give null.
        return valor >= 1 && valor <= 3 ? values()[valor - 1] : null;
    }

    public static NotaExercicio porId(String id) {
        if (id == null) return null;
        // Matching ignores case and surrounding spaces.
        String u = id.trim().toUpperCase(Locale.ROOT);
        for (NotaExercicio n : values()) if (n.name().equals(u)) return n;
        return null;
    }
}

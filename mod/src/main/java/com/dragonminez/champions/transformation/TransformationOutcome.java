package com.dragonminez.champions.transformation;

import java.util.Objects;

/** Critério de confirmação de uma transformação aplicada. */
public final class TransformationOutcome {
    private TransformationOutcome() {
    }

    /** Confirma só se o estado mudou, partiu do inicial e chegou ao esperado. */
    public static boolean confirmed(String initial, String before, String after, String expected) {
        // All comparisons accept null. Example: initial "a", before "a", after "b", expected "b"
        // is true; if before were "c", something else changed the state first and it is false.
        return !Objects.equals(before, after) && Objects.equals(initial, before)
                && Objects.equals(expected, after);
    }
}

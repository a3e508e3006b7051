/*
 * Cutscene mode for transformations, with parsing from config text, lookup by index, cycling among
 * player choices and mapping to world playback.
 */
package com.dragonminez.champions.transformation;

import java.util.Locale;

public enum TransformacaoModo {

    COMPLETA,

    PRIMEIRA_VEZ,

    CURTA,

    DESLIGADA,

    INSTANTANEA;

    private static final TransformacaoModo[] TODOS = values();

    /**
     * Null, unknown text and INSTANTANEA all give COMPLETA; " curta " gives CURTA.
     */
    public static TransformacaoModo daConfig(String texto) {
        if (texto == null) return COMPLETA;
        try {
            TransformacaoModo m = valueOf(texto.trim().toUpperCase(Locale.ROOT));

            return m.preferencia() ? m : COMPLETA;
        } catch (IllegalArgumentException invalido) {
            return COMPLETA;
        }
    }

    /**
     * Follows declaration order; an out-of-range index gives COMPLETA.
     */
    public static TransformacaoModo doIndice(int i) {
        return (i >= 0 && i < TODOS.length) ? TODOS[i] : COMPLETA;
    }

    public boolean preferencia() {
        return this != INSTANTANEA;
    }

    /**
     * Cycles through the four choices; INSTANTANEA also leads to COMPLETA.
     */
    public TransformacaoModo proximaPreferencia() {
        return switch (this) {
            case COMPLETA -> PRIMEIRA_VEZ;
            case PRIMEIRA_VEZ -> CURTA;
            case CURTA -> DESLIGADA;
            default -> COMPLETA;
        };
    }

    /**
     * PRIMEIRA_VEZ and CURTA both map to CURTA.
     */
    public TransformacaoModo doMundo() {
        return switch (this) {
            case COMPLETA -> COMPLETA;
            case DESLIGADA -> DESLIGADA;
            case INSTANTANEA -> INSTANTANEA;
            default -> CURTA;
        };
    }
}

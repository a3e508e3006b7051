package com.dragonminez.champions.treinamentomental.comum;

/**
 * As fases da linha do tempo do treino mental. {@code NENHUMA} é o estado limpo — sem sessão.
 */
public enum TmFase {
    NENHUMA,
    ENTRANDO,
    REVELACAO,
    LUTA,
    TRANSICAO,
    RESULTADO,
    SAINDO,
    RECOMPENSA;

    /**
     * values() builds a new array on every call, so it is cached once here.
     */
    private static final TmFase[] TODAS = values();

    /** Ordinal inválido vira {@code NENHUMA}, nunca exceção. */
    public static TmFase de(int ordinal) {
        // Stored ordinals decode by declaration order; reordering or inserting constants changes
        // what old values mean.
        return ordinal >= 0 && ordinal < TODAS.length ? TODAS[ordinal] : NENHUMA;
    }

    /** As fases tratadas como cutscene. */
    public boolean cinematica() {
        return this == ENTRANDO || this == REVELACAO || this == TRANSICAO
                || this == RESULTADO || this == SAINDO;
    }

    /** True nas fases em que o jogador está na mente. */
    public boolean naMente() {
        return this == REVELACAO || this == LUTA || this == TRANSICAO || this == RESULTADO;
    }
}

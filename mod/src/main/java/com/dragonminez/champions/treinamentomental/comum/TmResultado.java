package com.dragonminez.champions.treinamentomental.comum;

import java.util.Locale;

/**
 * Resultado terminal de uma sessão. Lógica pura; o ordinal pode ser traduzido de volta com
 * {@link #de(int)}.
 */
public enum TmResultado {
    /**
     * Declaration order defines the ordinals that de() reads back, so reordering changes stored
     * results.
     */
    NENHUM(0.0),
    VITORIA(1.0),
    DERROTA(0.6),
    DESISTENCIA(0.6),
    TEMPO(0.6),
    INTERROMPIDA(0.8),
    QUEDA(0.6);

    /**
     * Cached once because every values() call copies the array.
     */
    private static final TmResultado[] TODOS = values();

    /** Fração paga pelo resultado. */
    private final double fracaoPaga;

    TmResultado(double fracaoPaga) {
        this.fracaoPaga = fracaoPaga;
    }

    /** Quanto o resultado paga: a vitória paga tudo, a interrupção 80% e os demais finais 60%. */
    public double fracaoPaga() {
        return fracaoPaga;
    }

    public static TmResultado de(int ordinal) {
        // Out-of-range ordinals, including negatives, map to NENHUM.
        return ordinal >= 0 && ordinal < TODOS.length ? TODOS[ordinal] : NENHUM;
    }

    /** Resultado pelo nome (sem diferenciar maiúsculas); {@link #NENHUM} se desconhecido. */
    public static TmResultado porNome(String nome) {
        if (nome == null) return NENHUM;
        for (TmResultado r : TODOS) {
            if (r.name().equalsIgnoreCase(nome.trim())) return r;
        }
        return NENHUM;
    }

    /** Chave de tradução do nome do resultado. */
    public String chave() {
        return "treinamento_mental.resultado." + name().toLowerCase(Locale.ROOT);
    }
}

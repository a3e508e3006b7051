package com.dragonminez.champions.sintonia.licoes;

/**
 * Fatos do combate que a máquina de lição consome a cada tique; neutra por padrão.
 */
public record Leitura(boolean barraCheia, EstadoRaca raca, boolean kiContido) {
    public enum EstadoRaca {
        SEM_REGRA, SUSTENTANDO, FORA, DESABOU
    }

    /**
     * Used when a tick gets a null reading: bar not full, no race rule, ki contained.
     */
    public static final Leitura NEUTRA = new Leitura(false, EstadoRaca.SEM_REGRA, true);
}

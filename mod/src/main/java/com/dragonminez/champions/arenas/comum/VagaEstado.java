package com.dragonminez.champions.arenas.comum;

/** Estado de uma célula da grade de arenas. */
public enum VagaEstado {
    LIVRE,
    PREPARANDO,
    PRONTA,
    EM_USO,
    AQUECIDA,
    /** Limpeza em curso. */
    LIMPANDO;

    /** Ocupada por reserva ou partida ({@code PREPARANDO}, {@code PRONTA}, {@code EM_USO}). */
    public boolean reservada() {
        // LIVRE, AQUECIDA and LIMPANDO are not reserved; a new state that holds the cell must be
        // added here.
        return this == PREPARANDO || this == PRONTA || this == EM_USO;
    }
}

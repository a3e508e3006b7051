package com.dragonminez.champions.linhagem;

/** Categoria de carga (usada em velocidadeCarga). */
public enum TipoCarga {
    /**
     * Passed to velocidadeCarga, cargaIniciada and oponenteCarrega.
     */
    TECNICA,
    FORTE,
    ULTIMATE
}

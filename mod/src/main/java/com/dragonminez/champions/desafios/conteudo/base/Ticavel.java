package com.dragonminez.champions.desafios.conteudo.base;

/** Recurso com tique fino, dirigido pelo {@link Relogio}. */
public interface Ticavel {
    /** id da corrida dona. */
    String run();
    /**
     * Returning false makes Relogio drop this entry on its next tick.
     */
    boolean vivo();
    /**
     * Called only while the run is in combat and outside a cinematic.
     */
    void tickFino();
}

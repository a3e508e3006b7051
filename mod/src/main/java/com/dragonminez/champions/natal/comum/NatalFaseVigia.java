package com.dragonminez.champions.natal.comum;

/**
 * Both methods are synchronized, so concurrent callers see a single ordered sequence of phases.
 */
public final class NatalFaseVigia {

    private NatalCalendario.Fase vista;

    // Records the given phase; true only when a previous phase was seen and it differs.
    public synchronized boolean mudou(NatalCalendario.Fase vista) {
        // A null phase is ignored and keeps the last phase seen.
        if (vista == null) {
            return false;
        }
        NatalCalendario.Fase anterior = this.vista;
        this.vista = vista;
        return anterior != null && anterior != vista;
    }

    public synchronized NatalCalendario.Fase vista() {
        return vista;
    }
}

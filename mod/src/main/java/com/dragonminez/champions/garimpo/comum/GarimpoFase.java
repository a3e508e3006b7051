package com.dragonminez.champions.garimpo.comum;

/**
 * A fase global do garimpo.
 * {@link #id()} é o {@link #ordinal()}.
 */
public enum GarimpoFase {
    /**
     * Constants are ordered: id() is the ordinal, and the range checks below compare ordinals, so
     * inserting or reordering a constant changes the ids and the windows.
     */
    DESLIGADO,
    SINAL,
    PORTAIS,
    CHEGADA,
    TREGUA,
    SUPERFICIE,
    VEIOS_FUNDOS,        // + extratoras
    KATCHIN,
    ERUPCAO,
    DESABAMENTO,
    ULTIMA_REMESSA,
    FIM,
    CANCELADO;

    /**
     * Cached once so de() doesn't build a fresh array from values() on every call.
     */
    private static final GarimpoFase[] TODAS = values();

    public int id() {
        return ordinal();
    }

    public static GarimpoFase de(int id) {
        // Any id outside 0..12 reads as DESLIGADO instead of throwing.
        return id >= 0 && id < TODAS.length ? TODAS[id] : DESLIGADO;
    }

    /** A janela de evento está de pé (da chegada até a última remessa)? */
    public boolean dentro() {
        return ordinal() >= CHEGADA.ordinal() && ordinal() <= ULTIMA_REMESSA.ordinal();
    }

    /** Ciclo atual válido (não desligado, não cancelado)? */
    public boolean ativa() {
        return this != DESLIGADO && this != CANCELADO;
    }

    /** PvP aberto? A partir da SUPERFÍCIE (até a última remessa). */
    public boolean pvp() {
        // The windows nest. Extratoras is inside PvP, which is inside dentro, and all three end at
        // ULTIMA_REMESSA.
        return ordinal() >= SUPERFICIE.ordinal() && ordinal() <= ULTIMA_REMESSA.ordinal();
    }

    /** Extratoras existem a partir dos VEIOS_FUNDOS. */
    public boolean extratoras() {
        return ordinal() >= VEIOS_FUNDOS.ordinal() && ordinal() <= ULTIMA_REMESSA.ordinal();
    }
}

package com.dragonminez.champions.colheita.api;

import net.minecraftforge.eventbus.api.Event;

/**
 * Anuncia o momento em que o Colheita liberou o final, com a origem do
 * gatilho, as almas, a meta e o instante.
 */
public class ColheitaFinalProntoEvento extends Event {
    /**
     * Immutable snapshot taken when the trigger fires.
     */
    private final String origem;
    private final long almas, meta, quandoMs;

    public ColheitaFinalProntoEvento(String origem, long almas, long meta, long quandoMs) {
        this.origem = origem;
        this.almas = almas;
        this.meta = meta;
        this.quandoMs = quandoMs;
    }

    public String origem() { return origem; }

    public long almas() { return almas; }

    public long meta() { return meta; }

    public long quandoMs() { return quandoMs; }
}

/*
 * Forge event carrying a Colheita bar stage change with the new stage, the souls accumulated and
 * the goal; all three are set once in the constructor and only read afterwards.
 */
package com.dragonminez.champions.colheita.api;

import net.minecraftforge.eventbus.api.Event;

/** Mudança de estágio da barra do evento Colheita. */
public class ColheitaEstagioEvento extends Event {
    /**
     * Stored exactly as passed, since the constructor checks no range.
     */
    private final int estagio;
    private final long almas;
    private final long meta;

    public ColheitaEstagioEvento(int estagio, long almas, long meta) {
        this.estagio = estagio;
        this.almas = almas;
        this.meta = meta;
    }

    public int estagio() { return estagio; }

    public long almas() { return almas; }

    public long meta() { return meta; }
}

package com.dragonminez.champions.api.divino;

import java.util.List;

import net.minecraftforge.eventbus.api.Event;

/** Evento de recarga da config Como Funciona, com a origem e as racas. */
public final class ComoFuncionaRecarregadoEvent extends Event {
    private final String origem;
    private final List<String> racas;

    public ComoFuncionaRecarregadoEvent(String origem, List<String> racas) {
        // Null arguments become "" and an empty list. The list is an unmodifiable copy, and
        // List.copyOf throws on null elements.
        this.origem = origem == null ? "" : origem;
        this.racas = racas == null ? List.of() : List.copyOf(racas);
    }

    public String origem() { return origem; }
    public List<String> racas() { return racas; }
}

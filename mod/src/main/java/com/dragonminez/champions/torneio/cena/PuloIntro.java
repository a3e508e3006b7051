package com.dragonminez.champions.torneio.cena;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.UUID;

public final class PuloIntro {
    private final Set<UUID> lutadores;
    private final Set<UUID> pedidos = new LinkedHashSet<>();

    public PuloIntro(Collection<UUID> lutadores) {
        Set<UUID> s = new LinkedHashSet<>();
        if (lutadores != null) for (UUID u : lutadores) if (u != null) s.add(u);
        this.lutadores = Collections.unmodifiableSet(s);
    }

    public boolean pedir(UUID quem) {
        // Returns false for null, for non-fighters and for repeats, because add reports whether
        // the id was new.
        return quem != null && lutadores.contains(quem) && pedidos.add(quem);
    }

    public boolean todos() {
        return !lutadores.isEmpty() && pedidos.containsAll(lutadores);
    }

    public int pedidos() {
        return pedidos.size();
    }

    public int total() {
        return lutadores.size();
    }

    public Set<UUID> quem() {
        return Collections.unmodifiableSet(pedidos);
    }

    public Set<UUID> lutadores() {
        return lutadores;
    }
}

package com.dragonminez.champions.fauna.espaco.entidade;

import java.util.Collection;
import java.util.Collections;
import java.util.List;

/** Acesso a tabela de corpos. */
public final class Corpos {

    private Corpos() {
    }

    private static final CorpoDef VAZIO = new CorpoDef("?", CorpoDef.Porte.PEQUENA, 2f, 2f, 1.5f,
            new float[]{-1f, -1f, -1f, 1f, 1f, 1f}, List.of(), List.of(), List.of());

    /** A definicao do corpo, ou um vazio inofensivo se o id nao existe (nunca nulo). */
    public static CorpoDef de(String id) {
        // A null id returns VAZIO without looking it up in the table.
        CorpoDef d = id == null ? null : CorposTabela.TODOS.get(id);
        return d == null ? VAZIO : d;
    }

    public static boolean existe(String id) {
        return id != null && CorposTabela.TODOS.containsKey(id);
    }

    /** Lista fechada das especies predadoras. */
    public static boolean predador(String especie) {
        // Null becomes the empty string because a switch on a null String throws. Names must match
        // exactly, case included.
        return switch (especie == null ? "" : especie) {
            case "mo", "carpideira", "geodonte", "fiandeira", "talha_cometa",
                 "mae_tear", "arado", "fornalha", "engodo" -> true;
            default -> false;
        };
    }

    public static Collection<CorpoDef> todos() {
        // A read-only view that follows the table rather than a copy of it.
        return Collections.unmodifiableCollection(CorposTabela.TODOS.values());
    }
}

package com.dragonminez.champions.arenas.api;

import java.util.Set;

/** Metadados de um modelo de arena do catálogo. */
public record ModeloResumo(
        String id,
        String nome,
        String autor,
        String tipo,
        String status,
        int tamX, int tamY, int tamZ,
        Set<String> formatos,    // formatos de luta suportados
        int entradasA, int entradasB, int entradasTotal,
        String hash,
        int versao) {

    public ModeloResumo {
        // Null becomes an empty set. Otherwise the set is copied into an immutable one, detached
        // from the caller's set.
        formatos = formatos == null ? Set.of() : Set.copyOf(formatos);
    }

    /** Este modelo suporta esse formato de luta? */
    public boolean aceita(String formato) {
        return formatos.contains(formato);
    }

    public boolean aprovado() {
        // The match is exact and case-sensitive; a null status means not approved.
        return "aprovado".equals(status);
    }
}

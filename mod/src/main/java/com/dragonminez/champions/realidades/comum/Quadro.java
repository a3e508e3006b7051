/*
 * Lists the leaderboards, each with an explicit numeric id that is not its ordinal, plus mappings
 * from routes and from text keys.
 */
package com.dragonminez.champions.realidades.comum;

import java.util.Locale;

public enum Quadro {
    /**
     * The plain boards use ids 0–4 and the hall boards use 10–14, and hall() relies on that split.
     */
    MAQUINA(0),
    MAGIA(1),
    PODER(2),
    DUPLA(3),
    DIVERGENCIA(4),

    HALL_MAQUINA(10),
    HALL_MAGIA(11),
    HALL_PODER(12),
    HALL_VERDADEIRO(13),
    HALL_MARATONA(14);

    private static final Quadro[] TODOS = values();

    private final int id;

    Quadro(int id) {
        this.id = id;
    }

    public int id() {
        return id;
    }

    /**
     * Because ids are explicit, this scans the constants linearly, and a gap id such as 5 or 9
     * returns null.
     */
    public static Quadro de(int id) {
        for (Quadro quadro : TODOS) {
            if (quadro.id == id) return quadro;
        }
        return null;
    }

    public String chave() {
        return name().toLowerCase(Locale.ROOT);
    }

    /**
     * Trims and lowercases the key before comparing, so " Hall_Magia " resolves to HALL_MAGIA.
     */
    public static Quadro porChave(String chave) {
        if (chave == null) return null;
        String norm = chave.trim().toLowerCase(Locale.ROOT);
        for (Quadro quadro : TODOS) {
            if (quadro.chave().equals(norm)) return quadro;
        }
        return null;
    }

    public boolean hall() {
        return id >= 10;
    }

    /**
     * Only DIVERGENCIA is scored by points.
     */
    public boolean pontos() {
        return this == DIVERGENCIA;
    }

    /**
     * VERDADEIRO has no solo board and returns null, while hallDe maps all four routes.
     */
    public static Quadro soloDe(Rota rota) {
        return switch (rota) {
            case MAQUINA -> MAQUINA;
            case MAGIA -> MAGIA;
            case PODER -> PODER;
            case VERDADEIRO -> null;
        };
    }

    public static Quadro hallDe(Rota rota) {
        return switch (rota) {
            case MAQUINA -> HALL_MAQUINA;
            case MAGIA -> HALL_MAGIA;
            case PODER -> HALL_PODER;
            case VERDADEIRO -> HALL_VERDADEIRO;
        };
    }
}

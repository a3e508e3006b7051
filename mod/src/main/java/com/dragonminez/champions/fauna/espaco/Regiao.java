package com.dragonminez.champions.fauna.espaco;

/**
 * As regiões do universo da fauna.
 */
public enum Regiao {
    ORBITA_TERRA("orbita_terra"),
    LUA("lua"),
    NAMEK_VEGETA("namek_vegeta"),
    COROA_SOL("coroa_sol"),
    INTERNOS("internos"),
    GIGANTES("gigantes"),
    ANEIS("aneis"),
    PROFUNDEZAS("profundezas"),
    VAZIO("vazio");

    public final String id;

    Regiao(String id) {
        this.id = id;
    }

    /** Região pelo id, ou null se não houver. */
    public static Regiao deId(String id) {
        // Exact, case-sensitive match on id. An unknown or null id returns null, and renaming an
        // id stops existing strings from resolving.
        for (Regiao r : values()) if (r.id.equals(id)) return r;
        return null;
    }
}

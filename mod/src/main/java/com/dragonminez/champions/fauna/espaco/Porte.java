package com.dragonminez.champions.fauna.espaco;

/** Porte da fauna, com tier e id de configuração. */
public enum Porte {
    POEIRA(0, "poeira"),
    PEQUENA(1, "pequena"),
    /**
     * PASSIVO shares tier 1 with PEQUENA, so tier is not a unique key. Use id or deId for lookup.
     */
    PASSIVO(1, "passivo"),
    MEDIA(2, "media"),
    GRANDE(3, "grande"),
    COLOSSO(4, "colosso");

    public final int tier;
    public final String id;

    Porte(int tier, String id) {
        this.tier = tier;
        this.id = id;
    }

    /** PEQUENA, PASSIVO, MEDIA e GRANDE têm entidade. */
    public boolean temEntidade() {
        // GRANDE has an entity but is not doMotor. POEIRA and COLOSSO are neither.
        return this == PEQUENA || this == PASSIVO || this == MEDIA || this == GRANDE;
    }

    /** PEQUENA, PASSIVO e MEDIA são do motor. */
    public boolean doMotor() {
        return this == PEQUENA || this == PASSIVO || this == MEDIA;
    }

    /** Porte pelo id, ou null se não houver. */
    public static Porte deId(String id) {
        // An unknown or null id gives null, so callers must check the result.
        for (Porte p : values()) if (p.id.equals(id)) return p;
        return null;
    }
}

/*
 * Lists the kinds of challenge room and wave, each with a one-byte code and a lowercase text id.
 * Codes 1 to 10 are rift kinds, codes 20 and up are last-stand waves, and NENHUM (code 0, empty
 * id) is returned whenever a lookup fails. de resolves numeric codes, and porId resolves text ids.
 */
package com.dragonminez.champions.desafios.comum;

import java.util.Locale;

public enum DsTipo {
    NENHUM(0, ""),
    COMBATE(1, "combate"),
    EMBOSCADA(2, "emboscada"),
    PILARES(3, "pilares"),
    ESCOLTA(4, "escolta"),
    PERIGO(5, "perigo"),
    CACADA(6, "cacada"),
    ELITE(7, "elite"),
    GUARDIAO(8, "guardiao"),
    CHEFE(9, "chefe"),
    ALTAR(10, "altar"),
    ONDA_HORDA(20, "onda_horda"),
    ONDA_PORTAIS(21, "onda_portais"),
    ONDA_DOURADOS(22, "onda_dourados"),
    ONDA_ENXAME(23, "onda_enxame"),
    ONDA_ELITE(24, "onda_elite"),
    ONDA_DEFESA(25, "onda_defesa"),
    ONDA_ZONAS(26, "onda_zonas"),
    ONDA_GERADORES(27, "onda_geradores"),
    ONDA_MINICHEFE(28, "onda_minichefe"),
    ONDA_TEMPESTADE(29, "onda_tempestade"),
    ONDA_ULTIMO(30, "onda_ultimo");

    /**
     * The largest code is 30, so every code fits in the byte cast.
     */
    private final byte codigo;
    private final String id;

    DsTipo(int codigo, String id) {
        this.codigo = (byte) codigo;
        this.id = id;
    }

    public byte codigo() {
        return codigo;
    }
    public String id() {
        return this.id;
    }

    /**
     * These are range tests on the code, so NENHUM counts as neither rift nor last-stand.
     */
    public boolean rift() {
        return this.codigo >= 1 && this.codigo <= 10;
    }

    public boolean lastStand() {
        return this.codigo >= 20;
    }

    public boolean temChefe() {
        return this == GUARDIAO || this == CHEFE || this == ONDA_MINICHEFE || this == ONDA_ULTIMO;
    }

    /**
     * The empty id of NENHUM is replaced so that its key becomes "tipo.nenhum".
     */
    public String chave() {
        return DsIds.chaveA("tipo." + (this.id.isEmpty() ? "nenhum" : this.id));
    }

    /**
     * Scans linearly; an unknown code returns NENHUM.
     */
    public static DsTipo de(int codigo) {
        for (DsTipo t : values()) {
            if (t.codigo == codigo) {
                return t;
            }
        }
        return NENHUM;
    }

    /**
     * The id is trimmed and lowercased. In last-stand mode "horda" first tries "onda_horda", while
     * "chefe" finds no "onda_chefe" and resolves to CHEFE.
     */
    public static DsTipo porId(String id, boolean lastStand) {
        if (id == null || id.isBlank()) {
            return NENHUM;
        }
        String normal = id.trim().toLowerCase(Locale.ROOT);
        if (lastStand && !normal.startsWith("onda_")) {
            DsTipo onda = exato("onda_" + normal);
            if (onda != NENHUM) {
                return onda;
            }
        }
        return exato(normal);
    }

    private static DsTipo exato(String nome) {
        for (DsTipo t : values()) {
            // NENHUM is skipped, so an unmatched name always comes back as NENHUM.
            if (t != NENHUM && t.id.equals(nome)) {
                return t;
            }
        }
        return NENHUM;
    }

    public static DsTipo porId(String id) {
        return porId(id, false);
    }

}

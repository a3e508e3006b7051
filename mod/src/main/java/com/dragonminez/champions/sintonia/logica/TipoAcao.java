package com.dragonminez.champions.sintonia.logica;

import java.util.Locale;

/**
 * Cada ação que rende domínio: de qual selo é (dono dos pontos) e quanto vale de
 * fábrica. O valor em uso vem da tabela de ações do {@link SintoniaConfig}; este enum
 * só guarda os padrões embutidos.
 */
public enum TipoAcao {

    ESQUIVA_PERFEITA(Selo.SENTIR, 4.0),
    PARRY(Selo.SENTIR, 4.0),
    PARRY_ARMA(Selo.SENTIR, 4.0),
    MICRODASH_PERFEITO(Selo.SENTIR, 3.5),
    CONTRA_GOLPE(Selo.SENTIR, 3.0),

    GOLPE_LIMPO(Selo.CONTER, 0.8),
    QUEBRA_POSTURA(Selo.CONTER, 7.0),
    FINALIZACAO(Selo.CONTER, 9.0),

    PULSO_FIRME(Selo.SUSTENTAR, 2.0),
    SERIE_FIRME(Selo.SUSTENTAR, 3.0);

    public final Selo selo;
    public final double padrao;

    TipoAcao(Selo selo, double padrao) {
        this.selo = selo;
        this.padrao = padrao;
    }

    /** Chave no JSON: o nome do enum em minúsculas. */
    public String id() {
        // For example, QUEBRA_POSTURA maps to "quebra_postura" in the acoes map. Renaming a
        // constant changes its key.
        return name().toLowerCase(Locale.ROOT);
    }

    public static TipoAcao porId(String id) {
        if (id == null) {
            return null;
        }
        for (TipoAcao t : values()) {
            // Trims the input and ignores case; a null or unknown id returns null.
            if (t.id().equalsIgnoreCase(id.trim())) {
                return t;
            }
        }
        return null;
    }
}

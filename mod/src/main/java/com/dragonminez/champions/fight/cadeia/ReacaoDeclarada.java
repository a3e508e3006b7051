/*
 * Maps a strike's reaction class and its context to LEVE, MEDIA or LANCA: base starts from the
 * declared class, while fisica uses only the combo, knockback, ki and unarmed factors.
 */
package com.dragonminez.champions.fight.cadeia;

public final class ReacaoDeclarada {

    public static final int NENHUMA = -1;
    public static final int LEVE = 0;
    public static final int MEDIA = 1;
    public static final int LANCA = 2;
    public static final int CRAVA = 3;

    private ReacaoDeclarada() {
    }

    /**
     * Classes 2 and 3 give LANCA on the final combo hit and MEDIA otherwise. Any other LEVE rises
     * to MEDIA after a chain link with knockback of at least 0.06, with 4 or more ki stacks when
     * constou is set, or when unarmed.
     */
    public static int base(int classe, boolean unarmed, boolean combo3, double empurra,
                           int kiStacks, boolean emendou, boolean constou) {
        if (classe == 2 || classe == 3) {
            return combo3 ? LANCA : MEDIA;
        }
        if (combo3) return LANCA;
        int g = classe == 1 ? MEDIA : LEVE;
        if (g == LEVE && emendou && empurra >= 0.06) g = MEDIA;
        if (g == LEVE && constou && kiStacks >= 4) g = MEDIA;
        if (g == LEVE && unarmed) g = MEDIA;
        return g;
    }

    public static int fisica(boolean unarmed, boolean combo3, double empurra, int kiStacks) {
        if (combo3) return LANCA;
        if (empurra >= 0.06 || kiStacks >= 4 || unarmed) return MEDIA;
        return LEVE;
    }
}

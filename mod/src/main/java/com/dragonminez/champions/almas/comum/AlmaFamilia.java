package com.dragonminez.champions.almas.comum;

/**
 * Familia da Alma, mapeada pelo id da definicao.
 */
public enum AlmaFamilia {

    ASSALTO,
    GUARDA,
    APOIO,
    CACA;

    /**
     * Out-of-range indexes fall back to ASSALTO instead of throwing.
     */
    public static AlmaFamilia de(int i) {
        return i >= 0 && i < values().length ? values()[i] : ASSALTO;
    }

    /** Familia por id da definicao; ids nao listados sao ASSALTO. */
    public static AlmaFamilia daDefinicao(String definicao) {
        return switch (definicao == null ? "" : definicao) {
            // Placing default first is legal; case order has no effect on the result.
            default -> ASSALTO;
            case "championscore:tenshinhan", "championscore:cell_perfeito", "championscore:dabura" -> GUARDA;
            case "championscore:mestre_kame", "championscore:piccolo", "championscore:kid_buu" -> APOIO;
            case "championscore:yamcha", "championscore:saibamen", "championscore:kuririn",
                    "championscore:freeza", "championscore:gotenks" -> CACA;
        };
    }
}

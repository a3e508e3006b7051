/*
 * Ranking tiers, each with an id, an ARGB color and a shadow color, plus the mapping between a
 * linear step number and a tier with its division. Steps 0 to 29 cover six tiers of five divisions
 * each. Step 30 and above is celestial, which has no divisions. The id also builds texture paths
 * and translation keys.
 */
package com.dragonminez.champions.ranqueada.nucleo;

import java.util.Locale;

public enum Elo {
    BRONZE("bronze", 0xFFD08A54, 0xFF6B3A1E),
    PRATA("prata", 0xFFC8D4E0, 0xFF56606C),
    OURO("ouro", 0xFFEBC568, 0xFF7A5618),
    PLATINA("platina", 0xFF7DE3B5, 0xFF24584A),
    DIAMANTE("diamante", 0xFF4FD8D2, 0xFF135A63),
    ASTRAL("astral", 0xFFB58CFF, 0xFF3E2470),
    CELESTIAL("celestial", 0xFFFFE6A0, 0xFF2F6E9E);

    public static final int DIVISOES = 5;
    public static final int DEGRAU_CELESTIAL = DIVISOES * 6;
    public static final int DEGRAU_MAX = DEGRAU_CELESTIAL - 1;

    private final String id;
    private final int cor;
    private final int sombra;

    Elo(String id, int cor, int sombra) {
        this.id = id;
        this.cor = cor;
        this.sombra = sombra;
    }

    public String id() {
        return id;
    }

    public int cor() {
        return cor;
    }

    public int sombra() {
        return sombra;
    }

    public String textura() {
        return "textures/item/champions/elo_" + id + ".png";
    }

    public String chave() {
        return "ranqueada.elo." + id;
    }

    public boolean temDivisoes() {
        return this != CELESTIAL;
    }

    public static Elo de(String id) {
        if (id == null) {
            return null;
        }
        // Matches the lowercase id or the enum name, ignoring case and surrounding spaces. Null or
        // unknown input returns null.
        String minusc = id.trim().toLowerCase(Locale.ROOT);
        for (Elo elo : values()) {
            if (elo.id.equals(minusc) || elo.name().equalsIgnoreCase(minusc)) {
                return elo;
            }
        }
        return null;
    }

    public static Elo doDegrau(int degrau) {
        if (degrau >= DEGRAU_CELESTIAL) {
            return CELESTIAL;
        }
        // Negative steps are clamped to 0, which is BRONZE. Example: step 12 gives 12 / 5 = 2,
        // which is OURO.
        return values()[Math.max(0, degrau) / DIVISOES];
    }

    // Division V is the lowest step of a tier, division I the highest.
    public static int divisaoDoDegrau(int degrau) {
        if (degrau >= DEGRAU_CELESTIAL) {
            return 0;
        }
        // Step 12 gives 12 % 5 = 2, so division 3; step 14 gives division I. Celestial gives 0.
        return DIVISOES - (Math.max(0, degrau) % DIVISOES);
    }

    public static int degrau(Elo elo, int divisao) {
        if (elo == null) {
            return 0;
        }
        if (elo == CELESTIAL) {
            return DEGRAU_CELESTIAL;
        }
        // The division is clamped to 1..5, the inverse of doDegrau and divisaoDoDegrau. Example:
        // PRATA division II gives 1 * 5 + 3 = 8. A null tier gives 0.
        int d = Math.max(1, Math.min(DIVISOES, divisao));
        return elo.ordinal() * DIVISOES + (DIVISOES - d);
    }

    public static String romano(int divisao) {
        return switch (divisao) {
            case 1 -> "I";
            case 2 -> "II";
            case 3 -> "III";
            case 4 -> "IV";
            case 5 -> "V";
            // Any other value, including the 0 used for celestial, gives an empty string.
            default -> "";
        };
    }

    public static String texturaDivisao(int divisao) {
        // Out-of-range divisions, including celestial's 0, give an empty path.
        if (divisao < 1 || divisao > DIVISOES) {
            return "";
        }
        return "textures/item/champions/divisao_" + romano(divisao).toLowerCase(Locale.ROOT) + ".png";
    }
}

/*
 * Holds one-on-one match settings as an immutable record whose compact constructor forces round
 * counts to odd values up to 7 and clamps timers and the heal percentage. melhorDePara picks the
 * final or regular count, and paraJson and deJson share field names, with deJson falling back
 * field by field on the given default or PADRAO.
 */
package com.dragonminez.champions.torneio.servidor.dominio;

import com.google.gson.JsonObject;

/**
 * Regras de uma partida (1x1). A cura entre rounds é um percentual (0-100).
 */
public record RegrasPartida(
        int melhorDe,
        /**
         * Melhor de N na fase final. 0 espelha {@link #melhorDe()}.
         */
        int melhorDeFinal,
        int segundosRound,
        boolean ringOut,
        int curaEntreRoundsPercent,
        boolean formaBase,
        /** Tempo de presença, em segundos (15 a 600). */
        int presencaSegundos,
        int reconexaoSegundos) {

    public static final RegrasPartida PADRAO = new RegrasPartida(3, 3, 180, true, 100, true, 90, 60);

    public RegrasPartida {
        melhorDe = impar(melhorDe, 3);
        // Zero or negative mirrors the already normalized melhorDe; otherwise it is made odd with
        // melhorDe as fallback.
        melhorDeFinal = melhorDeFinal <= 0 ? melhorDe : impar(melhorDeFinal, melhorDe);
        segundosRound = Math.max(0, Math.min(1800, segundosRound));
        curaEntreRoundsPercent = Math.max(0, Math.min(100, curaEntreRoundsPercent));
        // A presence time of 0 becomes 15, since 15 seconds is the floor.
        presencaSegundos = Math.max(15, Math.min(600, presencaSegundos));
        reconexaoSegundos = Math.max(0, Math.min(600, reconexaoSegundos));
    }

    /**
     * Non-positive input returns the fallback; otherwise caps at 7 and bumps even values up by
     * one, so 4 becomes 5 and 10 becomes 7.
     */
    private static int impar(int n, int padrao) {
        if (n <= 0) return padrao;
        int v = Math.min(7, n);
        return v % 2 == 0 ? v + 1 : v;
    }

    /** Rounds do confronto para a fase pedida. */
    public int melhorDePara(boolean faseFinal) {
        return faseFinal ? melhorDeFinal : melhorDe;
    }

    public JsonObject paraJson() {
        JsonObject o = new JsonObject();
        o.addProperty("melhorDe", melhorDe);
        o.addProperty("melhorDeFinal", melhorDeFinal);
        o.addProperty("segundosRound", segundosRound);
        o.addProperty("ringOut", ringOut);
        o.addProperty("curaEntreRoundsPercent", curaEntreRoundsPercent);
        o.addProperty("formaBase", formaBase);
        o.addProperty("presencaSegundos", presencaSegundos);
        o.addProperty("reconexaoSegundos", reconexaoSegundos);
        return o;
    }

    public static RegrasPartida deJson(JsonObject o, RegrasPartida padrao) {
        RegrasPartida p = padrao == null ? PADRAO : padrao;
        if (o == null) return p;
        int melhorDe = Json.inteiro(o, "melhorDe", p.melhorDe);
        // If the JSON sets melhorDe without melhorDeFinal, the final count follows it:
        // {"melhorDe":5} over PADRAO gives 5 for both.
        return new RegrasPartida(
                melhorDe,
                Json.inteiro(o, "melhorDeFinal",
                        o.has("melhorDe") && !o.has("melhorDeFinal") ? melhorDe : p.melhorDeFinal),
                Json.inteiro(o, "segundosRound", p.segundosRound),
                Json.bool(o, "ringOut", p.ringOut),
                Json.inteiro(o, "curaEntreRoundsPercent", p.curaEntreRoundsPercent),
                Json.bool(o, "formaBase", p.formaBase),
                Json.inteiro(o, "presencaSegundos", p.presencaSegundos),
                Json.inteiro(o, "reconexaoSegundos", p.reconexaoSegundos));
    }
}

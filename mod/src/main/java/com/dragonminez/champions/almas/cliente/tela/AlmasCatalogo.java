package com.dragonminez.champions.almas.cliente.tela;

import java.util.Map;

/**
 * Catalogo local del mundo de Almas: por que saga cae cada una, el orden de las sagas
 * y las dos ecologias.
 */
public final class AlmasCatalogo {
    private AlmasCatalogo() {}

    private static final Map<String, String> SAGA = Map.of(
            "championscore:saibamen", "saiyan_saga",
            "championscore:freeza", "frieza_saga",
            "championscore:trunks", "android_saga",
            "championscore:cell_perfeito", "android_saga",
            "championscore:dabura", "buu_saga",
            "championscore:kid_buu", "buu_saga");

    /** Orden del arco de almas. */
    public static final String[] ORDEM_SAGAS = {
            "championscore:saibamen", "championscore:freeza", "championscore:trunks",
            "championscore:cell_perfeito", "championscore:dabura", "championscore:kid_buu"};

    public static final String ECO1_SAGA = "frieza_saga";
    public static final String ECO2_SAGA = "android_saga";

    /**
     * Strips the namespace up to the first colon, so "championscore:freeza" gives "freeza". Null
     * gives "" and an id without a colon is returned whole.
     */
    public static String chave(String definicao) {
        if (definicao == null) return "";
        int i = definicao.indexOf(':');
        return i >= 0 ? definicao.substring(i + 1) : definicao;
    }

    /**
     * Returns null for any id not in SAGA. Map.of maps throw NullPointerException on a null key,
     * so callers must not pass null.
     */
    public static String sagaDe(String definicao) {
        return SAGA.get(definicao);
    }

    /** Clave de idioma del nombre de una saga del arco de almas. */
    public static String nomeSaga(String saga) {
        return "almas.saga." + saga;
    }

    /** Clave de idioma de la fuente de una alma (saga, "primera mision" o "convergencia"). */
    public static String fonte(String definicao) {
        // Checked before the saga lookup because this id has no entry in SAGA and would otherwise
        // fall through to "convergencia".
        if ("championscore:mestre_kame".equals(definicao)) return "almas.fonte.primeira_missao";
        String s = sagaDe(definicao);
        return s != null ? nomeSaga(s) : "almas.fonte.convergencia";
    }

    /** Id del retrato de una alma a partir del id de su icono. */
    public static String retrato(String icone) {
        if (icone == null) return "";
        String s = chave(icone);
        // "championscore:champions_soul_freeza" gives "freeza". Any icon without that prefix gives
        // "", not the key.
        return s.startsWith("champions_soul_") ? s.substring("champions_soul_".length()) : "";
    }
}

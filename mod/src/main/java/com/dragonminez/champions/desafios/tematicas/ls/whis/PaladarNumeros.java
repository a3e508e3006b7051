/*
 * Turns two JSON objects into a set of minigame numbers. Each value that is missing falls back to
 * PADRAO, and each value read is clamped to a fixed range. The object ins supplies the activity
 * flag, escape threshold, timings, speed and fala key; val supplies the plate, ring, comilao and
 * item settings. Integer timings pass through seg, which stores 20 times the JSON number.
 */
package com.dragonminez.champions.desafios.tematicas.ls.whis;

import com.dragonminez.champions.desafios.servidor.dados.DsJson;
import com.google.gson.JsonObject;

import java.util.List;

/** Numeros do minijogo; cada valor lido do JSON e limitado a sua faixa. */
public record PaladarNumeros(
        boolean ativo, double escapa, int prova, int viagemMax, double velocidade, int intervalo, String fala,
        int pratos, int abrir, int volta, double raioAbrir, double raioComer, double anelMin, double anelMax,
        String grupoComilao, String nomeComilao, boolean chamarComilao, double velComilao, int pontosAbrir,
        List<String> itens) {

    /**
     * Fallback item ids, used whenever val yields an empty itens list.
     */
    public static final List<String> ITENS_PADRAO = List.of(
            "dragonminez:banquete_assado", "dragonminez:banquete_macarrao", "dragonminez:banquete_sushi");

    public static final PaladarNumeros PADRAO = new PaladarNumeros(true, 0.7, 80, 120, 0.55, 160,
            "dsc.tem.whis.delicia", 3, 40, 600, 2.2, 1.6, 9.0, 13.0,
            "forte", "Goku", true, 1.25, 100, ITENS_PADRAO);

    /**
     * Reads k as a number 20 times smaller than the stored value, clamps it to lo..hi and scales
     * it back; with no key, prova's 80 becomes 4.0 and returns 80, while a JSON value of 0.5
     * clamps to 1 and returns 20.
     */
    static int seg(JsonObject o, String k, int def, double lo, double hi) {
        return (int) Math.round(DsJson.faixa(DsJson.d(o, k, def / 20.0), lo, hi) * 20);
    }

    public static PaladarNumeros de(JsonObject ins, JsonObject val) {
        PaladarNumeros P = PADRAO;
        // Active only when ins exists with at least one key and neither object sets ativo to
        // false; a null val does not disable it.
        boolean a = ins != null && ins.size() > 0 && DsJson.b(ins, "ativo", true) && (val == null || DsJson.b(val, "ativo", true));
        // Null objects are swapped for empty ones so the reads below never receive null.
        JsonObject rg = ins == null ? new JsonObject() : ins;
        JsonObject rv = val == null ? new JsonObject() : val;
        // An empty itens list keeps the defaults rather than leaving the game with no items.
        List<String> itens = DsJson.strs(rv, "itens");
        return new PaladarNumeros(a,
                DsJson.faixa(DsJson.d(rg, "escapa", P.escapa), 0.0, 0.95),
                seg(rg, "prova", P.prova, 1, 20), seg(rg, "viagemMax", P.viagemMax, 1, 20),
                DsJson.faixa(DsJson.d(rg, "velocidade", P.velocidade), 0.1, 3.0),
                seg(rg, "intervalo", P.intervalo, 0, 120),
                DsJson.str(rg, "fala", P.fala),
                DsJson.faixa(DsJson.i(rv, "pratos", P.pratos), 1, 8),
                seg(rv, "abrir", P.abrir, 0.25, 15), seg(rv, "volta", P.volta, 2, 300),
                DsJson.faixa(DsJson.d(rv, "raioAbrir", P.raioAbrir), 1.0, 6.0),
                DsJson.faixa(DsJson.d(rv, "raioComer", P.raioComer), 0.5, 4.0),
                DsJson.faixa(DsJson.d(rv, "anelMin", P.anelMin), 3.0, 40.0),
                DsJson.faixa(DsJson.d(rv, "anelMax", P.anelMax), 4.0, 48.0),
                DsJson.str(rv, "grupoComilao", P.grupoComilao),
                DsJson.str(rv, "nomeComilao", P.nomeComilao),
                DsJson.b(rv, "chamarComilao", P.chamarComilao),
                DsJson.faixa(DsJson.d(rv, "velComilao", P.velComilao), 0.5, 3.0),
                DsJson.faixa(DsJson.i(rv, "pontosAbrir", P.pontosAbrir), 0, 100000),
                itens.isEmpty() ? P.itens : itens);
    }
}

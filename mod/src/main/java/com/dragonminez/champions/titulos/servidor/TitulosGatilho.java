/*
 * Holds a title trigger: an event key, filter patterns and a required amount. The compact
 * constructor normalizes all three, aceita tests a reported value against the patterns, and de
 * builds a trigger from JSON. de reports each problem by adding a message prefixed with the title
 * ID to the caller's error list.
 */
package com.dragonminez.champions.titulos.servidor;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public record TitulosGatilho(String evento, List<String> filtro, int quantidade) {

    //Eventos conhecidos; um evento fora desta lista eh recusado em de().
    public static final Set<String> EVENTOS = Set.of(
            "morte", "morte_dano", "morte_assassino", "abate", "abate_planeta", "dragao",
            "transformar", "nocauteado", "nocauteou", "aparar", "finalizar", "bloqueio", "esquiva",
            "corpo_destruido", "corpo_descoberto", "asteroide", "treino_mental", "missao",
            "titulo_vezes", "fauna"
    );

    /**
     * Example: a null evento becomes "", " Morte " becomes "morte", a null filter becomes an empty
     * immutable list, and a quantidade of 0 or -3 becomes 1.
     */
    public TitulosGatilho {
        evento = evento == null ? "" : evento.trim().toLowerCase(Locale.ROOT);
        filtro = filtro == null ? List.of() : List.copyOf(filtro);
        quantidade = Math.max(1, quantidade);
    }
    /**
     * Matching ignores case. A pattern ending in "*" is a prefix match, so "minecraft:*" accepts
     * "minecraft:zombie"; any other pattern must match exactly. An empty filter accepts anything,
     * including null.
     */
    public boolean aceita(String valor) {
        if (filtro.isEmpty()) return true;
        String v = valor == null ? "" : valor.toLowerCase(Locale.ROOT);
        for (String f : filtro) {
            String x = f.toLowerCase(Locale.ROOT);
            if (x.endsWith("*") ? v.startsWith(x.substring(0, x.length() - 1)) : v.equals(x)) return true;
        }
        return false;
    }

    static TitulosGatilho de(JsonElement e, String id, List<String> erros) {
        // A missing or JSON-null trigger returns null without an error, whereas a malformed
        // trigger also adds a message.
        if (e == null || e.isJsonNull()) return null;
        if (!e.isJsonObject()) { erros.add(id + ": gatilho não é um objeto"); return null; }
        JsonObject o = e.getAsJsonObject();
        String ev;
        try { ev = o.get("evento").getAsString().trim().toLowerCase(Locale.ROOT); }
        catch (RuntimeException falha) { erros.add(id + ": gatilho sem \"evento\""); return null; }
        if (!EVENTOS.contains(ev)) { erros.add(id + ": evento desconhecido '" + ev + "'"); return null; }
        List<String> f = new ArrayList<>();
        JsonElement fe = o.get("filtro");
        if (fe != null && fe.isJsonArray()) {
            // Non-string entries are skipped, blank entries are dropped after trimming, and at
            // most 32 patterns are kept.
            for (JsonElement x : fe.getAsJsonArray()) try { String s = x.getAsString().trim(); if (!s.isEmpty() && f.size() < 32) f.add(s); } catch (RuntimeException ignorado) {}
        } else if (fe != null && fe.isJsonPrimitive()) {
            f.add(fe.getAsString().trim());
        }
        int q = 1;
        // A value that cannot be read as an int is ignored silently and leaves the default of 1;
        // only values below 1 are reported.
        try { JsonElement qe = o.get("quantidade"); if (qe != null && !qe.isJsonNull()) q = qe.getAsInt(); }
        catch (RuntimeException ignorado) {}
        if (q < 1) { erros.add(id + ": quantidade < 1 (usando 1)"); q = 1; }
        return new TitulosGatilho(ev, f, q);
    }
}

/*
 * Releases each health threshold once as the boss's health fraction falls through it. deJson turns
 * a JSON array into Marco records and drops any entry whose vida is missing or outside 0..1. The
 * constructor sorts the records from highest vida to lowest. cruzados then moves a single
 * forward-only cursor, so a fraction that rises again never replays a threshold.
 */
package com.dragonminez.champions.bosses.executor;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/** Cortes de palco por fração de vida ao cruzar (vida desce). */
public final class ExecutorMarcos {

    public record Marco(double vida, String peca, int estado, String ambiente, float intensidade, int fadeMs) {}

    private final List<Marco> lista;
    private int proximo;

    public ExecutorMarcos(List<Marco> marcos) {
        this.lista = new ArrayList<>(marcos);
        // The sort is descending, so the next threshold to cross is always at the cursor.
        // List.sort is stable, so equal vida values keep their input order.
        this.lista.sort(Comparator.comparingDouble(Marco::vida).reversed());
    }

    /** Marcos cruzados até esta fração (vida desce). Cada marco sai uma só vez. */
    public List<Marco> cruzados(double fracao) {
        if (proximo >= lista.size() || Double.isNaN(fracao)) return List.of();
        List<Marco> out = null;
        // A fraction equal to vida counts as crossed. Example: with 0.66 and 0.33 and fraction
        // 0.5, only 0.66 is returned; a later call with 0.2 returns 0.33. A first call with 0.2
        // returns both at once.
        while (proximo < lista.size() && fracao <= lista.get(proximo).vida()) {
            if (out == null) out = new ArrayList<>();
            out.add(lista.get(proximo++));
        }
        return out == null ? List.of() : out;
    }

    public int restantes() { return lista.size() - proximo; }

    public static List<Marco> deJson(JsonArray arr) {
        List<Marco> out = new ArrayList<>();
        if (arr == null) return out;
        for (JsonElement e : arr) {
            if (!e.isJsonObject()) continue;
            JsonObject o = e.getAsJsonObject();
            double vida = num(o, "vida", -1);
            // The -1 default drops entries with a missing or non-numeric vida, along with any
            // value outside 0..1.
            if (vida < 0 || vida > 1) continue;
            out.add(new Marco(
                    vida,
                    txt(o, "peca"),
                    (int) num(o, "estado", 1),
                    txt(o, "ambiente"),
                    (float) num(o, "intensidade", 1),
                    (int) num(o, "fadeMs", 0)));
        }
        return out;
    }

    private static double num(JsonObject o, String chave, double def) {
        JsonElement e = o.get(chave);
        return e != null && e.isJsonPrimitive() && e.getAsJsonPrimitive().isNumber() ? e.getAsDouble() : def;
    }

    private static String txt(JsonObject o, String chave) {
        JsonElement e = o.get(chave);
        return e != null && e.isJsonPrimitive() && e.getAsJsonPrimitive().isString() ? e.getAsString() : "";
    }
}

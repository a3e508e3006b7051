package com.dragonminez.champions.sagarof.cliente.ultimates;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/** Selo Divino de uma Ultimate:
 *  • {@code pve/pvp} = frações (0..1) do selo.
 *  • {@code ganho/divinas} = ganho por divina e as divinas incluídas. */
public record SeloDivino(boolean on, double pve, double pvp, Map<String, Double> ganho, Set<String> divinas) {
    /**
     * Off, zero fractions and empty immutable collections.
     */
    public static final SeloDivino NADA = new SeloDivino(false, 0, 0, Map.of(), Set.of());

    public static SeloDivino de(JsonObject o) {
        if (o == null) return NADA;
        try {
            Map<String, Double> g = new HashMap<>();
            if (o.has("ganho") && o.get("ganho").isJsonObject())
                for (Map.Entry<String, JsonElement> e : o.getAsJsonObject("ganho").entrySet()) {
                    // At most 64 entries; non-primitive values are skipped, but a non-numeric
                    // string throws and the whole seal becomes NADA.
                    if (g.size() >= 64 || !e.getValue().isJsonPrimitive()) continue;
                    double d = e.getValue().getAsDouble();
                    if (!Double.isFinite(d)) continue;
                    // Example: 15 becomes 10, -3 becomes -1.
                    g.put(e.getKey(), Math.max(-1.0, Math.min(10.0, d))); // saneia (−100%…1000%)
                }
            Set<String> inc = new HashSet<>();
            if (o.has("divinas") && o.get("divinas").isJsonArray())
                for (JsonElement e : o.getAsJsonArray("divinas")) {
                    if (inc.size() >= 64 || !e.isJsonPrimitive()) continue;
                    inc.add(e.getAsString());
                }
            // Collections are copied immutable so the record cannot be changed through the parsed
            // maps.
            return new SeloDivino(o.has("on") && o.get("on").getAsBoolean(),
                    fr(o, "pve"), fr(o, "pvp"), Map.copyOf(g), Set.copyOf(inc));
        } catch (RuntimeException e) { return NADA; } // qualquer campo malformado (string no lugar de número, tipo estranho…) = sem selo
    }

    private static double fr(JsonObject o, String k) {
        if (!o.has(k) || !o.get(k).isJsonPrimitive()) return 0;
        double d = o.get(k).getAsDouble();
        // NaN and infinity become 0; e.g. 1.7 becomes 1, -0.2 becomes 0.
        return Double.isFinite(d) ? Math.max(0, Math.min(1, d)) : 0; // fração válida = 0..100%
    }

    /** Se o selo vale para a divina: ligado, com alguma fração e a divina incluída. */
    public boolean vale(String divinaId) {
        // Both fractions at zero means it never applies, even when on.
        return on && (pve > 0 || pvp > 0) && divinaId != null && divinas.contains(divinaId);
    }

    /** Fração limitada a 0..1 como porcentagem inteira: 0.25 → "25%". */
    public static String pct(double v) {
        // Out-of-range values are clamped first: 1.3 → "100%".
        return Math.round(Math.max(0, Math.min(1, v)) * 100) + "%";
    }

    /** Ganho pra uma divina específica, vindo do catálogo (fração): 0.6 → "+60%".
     *  Sem entrada (ou que arredonda a 0%) → "". */
    public String ganhoTexto(String divinaId) {
        Double g = ganho.get(divinaId);
        // Gains whose rounded text would read "+0%", and any negative gains, are
        // hidden.
        if (g == null || Math.round(g * 100) <= 0) return "";
        return "+" + Math.round(g * 100) + "%";
    }
}

/*
 * Computes a combat tier for an active transformation from normalized race, group and form keys,
 * letting an override map read from the JSON object "tiers" win over the built-in rules. The tier
 * method normalizes its inputs and consults the override first. Only then does it fall back, in
 * order, to the stack, android, legendary-stack and championsTier rules. lerOverride builds that
 * map with keys already lowercased and values clamped to [0, SEM_TIER], matching the keys the
 * lookups form.
 */
package com.dragonminez.champions.regras;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Fórmula de tier hierárquica, pura e testável sem Minecraft. O override {@code tiers} pode
 * substituir casas de raça/grupo/forma, exatas ou com curinga {@code *} na forma.
 */
public final class RegrasTiers {

    public static final int SEM_TIER = 1000;
    public static final int TIER_LENDARIA_BASE = 7;
    public static final String GRUPO_ANDROIDE = "androidforms";
    public static final String GRUPO_KAIOKEN = "kaioken";
    public static final String PREFIXO_PILHA = "pilha:";

    private RegrasTiers() {
    }

    /**
     * Calcula o tier efetivo da forma ativa. Retorna {@link #SEM_TIER} quando a transformação não
     * participa do sistema; sem grupo nem forma, 0.
     */
    public static int tier(String raca, String grupo, String forma, boolean pilha,
            int championsTier, int pilhaLendaria, Map<String, Integer> override) {
        String r = norm(raca);
        String g = norm(grupo);
        String f = norm(forma);
        // A race alone, with empty group and form, still returns 0 before any override is
        // consulted.
        if (g.isEmpty() && f.isEmpty()) {
            return 0;
        }

        // An override beats every built-in rule, the stack case included; a negative override
        // becomes 0.
        Integer o = override(override, r, g, f, pilha);
        if (o != null) {
            return Math.max(0, o.intValue());
        }

        if (pilha) {
            return SEM_TIER;
        }

        // Android forms sit one below championsTier, e.g. championsTier 4 gives 3, while
        // androidbase is always 0.
        if (GRUPO_ANDROIDE.equals(g)) {
            return "androidbase".equals(f) ? 0 : (championsTier > 0 ? championsTier - 1 : SEM_TIER);
        }
        // Legendary stacks count above base 7: pilhaLendaria 2 gives 9.
        if (pilhaLendaria > 0) {
            return TIER_LENDARIA_BASE + pilhaLendaria;
        }
        return championsTier > 0 ? championsTier : SEM_TIER;
    }

    private static Integer override(Map<String, Integer> m, String raca, String grupo, String forma, boolean pilha) {
        if (m == null || m.isEmpty()) {
            return null;
        }
        if (pilha) {
            Integer v = m.get(PREFIXO_PILHA + grupo + "/" + forma);
            return v != null ? v : m.get(PREFIXO_PILHA + grupo + "/*");
        }
        Integer v = raca.isEmpty() ? null : m.get(raca + "/" + grupo + "/" + forma);
        if (v == null) {
            v = m.get(grupo + "/" + forma);
        }
        if (v == null && !raca.isEmpty()) {
            v = m.get(raca + "/" + grupo + "/*");
        }
        if (v == null) {
            v = m.get(grupo + "/*");
        }
        return v;
    }

    /** Lê o override tolerando JSON velho, extra ou malformado. */
    public static Map<String, Integer> lerOverride(JsonObject raiz) {
        Map<String, Integer> m = new HashMap<>();
        if (raiz == null) {
            return m;
        }
        try {
            JsonElement t = raiz.get("tiers");
            if (t == null || !t.isJsonObject()) {
                return m;
            }
            for (Map.Entry<String, JsonElement> e : t.getAsJsonObject().entrySet()) {
                try {
                    String k = norm(e.getKey());
                    // Underscore keys are skipped and the map stops at 4096 entries; a non-numeric
                    // value drops only its own entry through the inner catch.
                    if (k.isEmpty() || k.startsWith("_") || m.size() >= 4096) {
                        continue;
                    }
                    int v = e.getValue().getAsInt();
                    m.put(k, Math.max(0, Math.min(SEM_TIER, v)));
                } catch (RuntimeException ignored) {
                }
            }
        } catch (RuntimeException ignored) {
        }
        return m;
    }

    static String norm(String s) {
        return s == null ? "" : s.trim().toLowerCase(Locale.ROOT);
    }
}

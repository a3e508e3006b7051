/*
 * Turns the "guardioes" section of the souls projection into flags, counts and a map of guards
 * keyed by post index. Absent keys read as "", 0 or false through s, n and b. A missing or
 * non-object section, or any type error raised while reading, yields an empty model.
 */
package com.dragonminez.champions.almas.guardioes.cliente;

import com.google.gson.JsonObject;

import java.util.HashMap;
import java.util.Map;

/** A leitura da projeção da Alma Guardiões. */
public final class GuardioesModelo {

    public boolean temBase, noCore, semEnergia, podeEquipar;
    public int postos, senzuCapacidade;

    public record Guarda(
        int posto, String id, String nome, int raridade, String icone, int estrelas, boolean meu,
        long feridaS, float vida, String rota, int rotaPontos, int defesas, int senzu) {}

    /**
     * Keyed by each guard's posto; if two entries share a post, the later one replaces the
     * earlier.
     */
    public final Map<Integer, Guarda> guardas = new HashMap<>();

    private static String s(JsonObject o, String k) { return o.has(k) ? o.get(k).getAsString() : ""; }
    private static long n(JsonObject o, String k) { return o.has(k) ? o.get(k).getAsLong() : 0L; }
    private static boolean b(JsonObject o, String k) { return o.has(k) && o.get(k).getAsBoolean(); }

    /** Monta o modelo. Um formato inesperado resulta num modelo vazio em vez de derrubar o jogo. */
    public static GuardioesModelo ler(JsonObject projecao) {
        var m = new GuardioesModelo();
        if (projecao == null || !projecao.has("guardioes") || !projecao.get("guardioes").isJsonObject())
            return m;
        JsonObject o = projecao.getAsJsonObject("guardioes");
        try {
            m.temBase = b(o, "temBase");
            m.noCore = b(o, "noCore");
            m.semEnergia = b(o, "semEnergia");
            m.podeEquipar = b(o, "podeEquipar");
            m.postos = (int) n(o, "postos");
            m.senzuCapacidade = (int) n(o, "senzuCapacidade");
            if (o.has("guardas")) for (var e : o.getAsJsonArray("guardas")) {
                var g = e.getAsJsonObject();
                // vida is -1 when absent, which the painter treats as "not reported" and draws no
                // bar for.
                m.guardas.put((int) n(g, "posto"), new Guarda(
                    (int) n(g, "posto"), s(g, "id"), s(g, "nome"), (int) n(g, "raridade"),
                    s(g, "icone"), (int) n(g, "estrelas"), b(g, "meu"),
                    n(g, "feridaS"), g.has("vida") ? g.get("vida").getAsFloat() : -1f,
                    s(g, "rota"), (int) n(g, "rotaPontos"), (int) n(g, "defesas"),
                    (int) n(g, "senzu")));
            }
            return m;
        } catch (RuntimeException formatoEstranho) {
            return new GuardioesModelo();
        }
    }
}

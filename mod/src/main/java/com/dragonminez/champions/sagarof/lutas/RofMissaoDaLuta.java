package com.dragonminez.champions.sagarof.lutas;

import com.dragonminez.champions.sagarof.missoes.RofSagaConfig;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

/** Descoberta da missao configurada para uma luta. */
public final class RofMissaoDaLuta {
    private RofMissaoDaLuta() {}

    /** Encontra a missao de uma luta dentro do snapshot da configuracao. */
    public static JsonObject missao(JsonObject raiz, String fase) {
        if (raiz == null || fase == null || fase.isEmpty() || !raiz.has("missoes") || !raiz.get("missoes").isJsonArray()) return null;
        // Entries that are not objects are skipped, and the first matching "luta" wins.
        for (JsonElement item : raiz.getAsJsonArray("missoes")) {
            if (item.isJsonObject() && fase.equals(RofLutas.s(item.getAsJsonObject(), "luta", ""))) return item.getAsJsonObject();
        }
        return null;
    }

    /** Numero canonico da luta; -1 quando a configuracao ou a luta nao define missao. */
    public static int numero(String fase) {
        if (fase == null) return -1;
        try {
            // A reprise uses the mission number of its base fight. A failure while loading the
            // configuration gives -1 instead of throwing.
            return RofLutas.i(missao(RofSagaConfig.get(), RofLutas.semReprise(fase)), "n", -1);
        } catch (RuntimeException | LinkageError ignored) {
            return -1;
        }
    }

    /** Aplica o bloco missao e substitui os objetivos da luta pelo objetivo configurado. */
    public static void aplicar(JsonObject novo, JsonObject raizQuestsDbc) {
        String fase = RofLutas.s(novo, "id", "");
        JsonObject missaoDbc = RofLutas.obj(novo, "missao");
        // Only main, non-reprise saga fights that already carry a "missao" block are rewritten.
        if (missaoDbc == null || RofLutas.ehReprise(fase) || RofLutas.ehRito(fase) || !RofLutas.ehDaSaga(fase)) return;
        // With no missions configured, novo is left untouched. This differs from an unlisted
        // fight, which gets the neutral block below.
        if (raizQuestsDbc == null || !raizQuestsDbc.has("missoes") || !raizQuestsDbc.get("missoes").isJsonArray()
                || raizQuestsDbc.getAsJsonArray("missoes").size() == 0) return;
        JsonObject missao = missao(raizQuestsDbc, fase);
        JsonObject bloco = new JsonObject();
        if (missao == null) {
            bloco.addProperty("saga", fase);
            bloco.addProperty("quest", 0);
            bloco.addProperty("objetivo", 0);
            novo.add("missao", bloco);
            return; // luta sem missao configurada recebe um bloco neutro.
        }
        // "lutaObjetivo" is used first, then the fight's own "objetivo", then 0.
        int objetivo = RofLutas.i(missao, "lutaObjetivo", RofLutas.i(missaoDbc, "objetivo", 0));
        bloco.addProperty("saga", "rof_saga");
        bloco.addProperty("quest", RofLutas.i(missao, "n", RofLutas.i(missaoDbc, "quest", 0)));
        bloco.addProperty("objetivo", objetivo);
        novo.add("missao", bloco);
        // The key is replaced only where it already exists, with a one-element array holding
        // objetivo.
        if (novo.has("objetivos")) novo.add("objetivos", lista(objetivo));
        JsonObject grupo = RofLutas.obj(novo, "grupo");
        if (grupo != null && grupo.has("objetivos")) grupo.add("objetivos", lista(objetivo));
    }

    /** Aplica com a configuracao atual; falhas ao carrega-la sao ignoradas. */
    public static void aplicar(JsonObject novo) {
        // If the configuration cannot be loaded, novo is left as it was.
        try { aplicar(novo, RofSagaConfig.get()); }
        catch (RuntimeException | LinkageError ignored) { /* configuracao indisponivel */ }
    }

    private static JsonArray lista(int objetivo) {
        JsonArray out = new JsonArray();
        out.add(objetivo);
        return out;
    }
}

package com.dragonminez.champions.mundo.nucleo;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Filtro dos selos publicos da tab: Universo ("u"), Caminho ("c" com estado "e") e faccao ("f").
 * Monta snapshots e deltas e os aplica a uma cache.
 */
public final class TabSelos {
    private TabSelos(){}

    /** Quais selos estao visiveis. */
    public record Chaves(boolean universo, boolean caminho, boolean faccao){}

    /**
     * Projeta o perfil no visivel: so as chaves "u", "c" (com "e", padrao "candidato") e "f" habilitadas.
     */
    public static JsonObject visivel(JsonObject perfil, Chaves k){
        JsonObject o = new JsonObject();
        if (perfil == null) return o;
        if (k.universo() && perfil.has("u")) o.add("u", perfil.get("u"));
        if (k.caminho() && perfil.has("c")) {
            o.add("c", perfil.get("c"));
            // "e" is only emitted together with "c".
            o.addProperty("e", perfil.has("e") ? perfil.get("e").getAsString() : "candidato");
        }
        if (k.faccao() && perfil.has("f")) o.add("f", perfil.get("f"));
        return o;
    }

    /** Resultado do corte por teto: o snapshot serializado, quantas entraram e quantas sairam cortadas. */
    public record Snapshot(String json, int entradas, int cortadas){}

    /**
     * Monta o snapshot das contas online na ordem de iteracao; entradas que estourariam {@code maxChars}
     * (estimativa de 40 chars por entrada mais o json visivel) sao cortadas.
     *
     * @param dados    perfis por conta
     * @param online   contas conectadas
     * @param maxChars teto de tamanho do snapshot
     */
    public static Snapshot snapshot(Map<UUID, JsonObject> dados, Collection<UUID> online, Chaves k, int maxChars){
        JsonObject out = new JsonObject();
        // tam starts at 2 for the braces of the empty object.
        int tam = 2, n = 0, cortadas = 0;
        for (UUID id : online){
            JsonObject o = visivel(dados.get(id), k);
            // Accounts with nothing visible, or with no profile, are left out without counting as
            // cut.
            if (o.size() == 0) continue;
            int custo = 40 + o.toString().length();
            // The loop skips instead of stopping, so a later, smaller entry can still fit after a
            // large one was cut.
            if (tam + custo > maxChars){ cortadas++; continue; }
            out.add(id.toString(), o);
            tam += custo; n++;
        }
        return new Snapshot(out.toString(), n, cortadas);
    }

    /**
     * Serializa um delta {@code {"d":{"<conta>": {...}}}}. {@code visivel}=null vira objeto vazio, que remove a
     * conta ao ser aplicado.
     */
    public static String delta(UUID conta, JsonObject visivel){
        JsonObject d = new JsonObject();
        JsonObject env = new JsonObject();
        // The empty object is the removal marker that aplicar recognizes.
        d.add(conta.toString(), visivel == null ? new JsonObject() : visivel);
        env.add("d", d);
        return env.toString();
    }

    /**
     * Aplica um snapshot ou delta a uma cache. Snapshot substitui tudo; delta so mexe nas contas citadas.
     * Entrada invalida devolve a atual.
     */
    public static Map<UUID, JsonObject> aplicar(Map<UUID, JsonObject> atual, String json){
        JsonObject o;
        try {
            // A null json is read as an empty snapshot, so the result is an empty map.
            JsonElement e = JsonParser.parseString(json == null ? "{}" : json);
            if (!e.isJsonObject()) return atual;
            o = e.getAsJsonObject();
        } catch (RuntimeException ruim) { return atual; }
        // The presence of "d" as an object is the only thing that makes the input a delta.
        // Anything else replaces the whole cache.
        boolean delta = o.has("d") && o.get("d").isJsonObject();
        // The caller's map is never modified. A delta works on a copy.
        Map<UUID, JsonObject> novo = delta ? new HashMap<>(atual) : new HashMap<>();
        for (Map.Entry<String, JsonElement> en : (delta ? o.getAsJsonObject("d") : o).entrySet()){
            // Keys that are not UUIDs are ignored, and the rest still apply.
            UUID id; try { id = UUID.fromString(en.getKey()); } catch (IllegalArgumentException ruim) { continue; }
            if (en.getValue().isJsonObject() && en.getValue().getAsJsonObject().size() > 0)
                novo.put(id, en.getValue().getAsJsonObject());
            else if (delta) novo.remove(id); // delta com entrada vazia remove a conta
        }
        return novo;
    }
}

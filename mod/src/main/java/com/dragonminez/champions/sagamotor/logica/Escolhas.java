/*
 * Loads a saga's branching choices from JSON and tracks, per player, the one choice currently on
 * offer with its deadline. ler turns the "escolhas" object into Escolha values keyed "saga:number"
 * and reports rejected entries to an optional error list. Ofertas holds at most one open Oferta
 * per player. responder settles it once, vencidas sweeps it out after its deadline, and esquecer
 * drops it.
 */
package com.dragonminez.champions.sagamotor.logica;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public final class Escolhas {

    private Escolhas() {}

    public record Opcao(String id, String texto, String resposta, String feito) {}

    public record Escolha(String questKey, int objetivo, String npcId, String pergunta, List<Opcao> opcoes) {

        /**
         * Returns null for an index outside the list, and responder treats that as an answer it
         * cannot accept.
         */
        public Opcao opcao(int indice) {
            return indice >= 0 && indice < opcoes.size() ? opcoes.get(indice) : null;
        }
    }

    /**
     * seq tells apart successive offers to the same player. venceMs is an absolute deadline on the
     * same clock as the agoraMs arguments.
     */
    public record Oferta(int seq, UUID jogador, Escolha escolha, long venceMs) {}

    /**
     * Returns an insertion-ordered map. A null root gives an empty map with no error, and a
     * missing or empty saga gives an empty map plus one error. Entries that are not objects are
     * skipped without an error.
     */
    public static Map<String, Escolha> ler(JsonObject raiz, List<String> erros) {
        LinkedHashMap<String, Escolha> out = new LinkedHashMap<>();
        if (raiz == null) return out;
        String saga = texto(raiz, "saga", "");
        if (saga.isEmpty()) {
            if (erros != null) erros.add("escolhas sem saga");
            return out;
        }
        JsonElement el = raiz.get("escolhas");
        if (el == null || !el.isJsonObject()) return out;
        for (Map.Entry<String, JsonElement> en : el.getAsJsonObject().entrySet()) {
            if (!en.getValue().isJsonObject()) continue;
            int obj;
            try {
                // The number in the key comes from the entry's name, not its objetivo field: entry
                // "3" with objetivo 1 in saga "a" is stored as "a:3" with objetivo 1.
                obj = Integer.parseInt(en.getKey().trim());
            } catch (NumberFormatException e) {
                if (erros != null) erros.add("missao invalida " + en.getKey());
                continue;
            }
            JsonObject o = en.getValue().getAsJsonObject();
            String npcId = texto(o, "npcId", "");
            int objetivo = inteiro(o, "objetivo", -1);
            List<Opcao> opcoes = new ArrayList<>();
            JsonElement oj = o.get("opcoes");
            if (oj != null && oj.isJsonArray()) {
                for (JsonElement oe : oj.getAsJsonArray()) {
                    if (!oe.isJsonObject()) continue;
                    JsonObject oo = oe.getAsJsonObject();
                    String id = texto(oo, "id", "");
                    // Options without an id are dropped before the count is checked, so three
                    // options with one id missing still pass as two.
                    if (id.isEmpty()) continue;
                    opcoes.add(new Opcao(id,
                            texto(oo, "texto", ""), texto(oo, "resposta", ""),
                            texto(oo, "feito", "")));
                }
            }
            // Only entries with an npcId, a non-negative objetivo and two or three usable options
            // are kept; any other entry is skipped and reported.
            if (npcId.isEmpty() || objetivo < 0 || opcoes.size() < 2 || opcoes.size() > 3) {
                if (erros != null) erros.add(saga + ":" + obj + " escolha invalida (npcId, objetivo, 2-3 opcoes)");
                continue;
            }
            String chave = saga + ":" + obj;
            out.put(chave, new Escolha(chave, objetivo, npcId,
                    texto(o, "pergunta", ""), Collections.unmodifiableList(opcoes)));
        }
        return out;
    }

    public static final class Ofertas {
        /**
         * Keyed by player, so offering again replaces that player's open offer and its seq.
         */
        private final Map<UUID, Oferta> abertas = new HashMap<>();
        /**
         * One counter for all players, starting at 1 and rising with each offer.
         */
        private int seq = 1;

        public Oferta oferecer(UUID jogador, Escolha escolha, long agoraMs, long durMs) {
            // The duration is raised to at least 1000 ms: durMs 200 at agoraMs 5000 gives venceMs
            // 6000.
            Oferta o = new Oferta(seq++, jogador, escolha, agoraMs + Math.max(1000, durMs));
            abertas.put(jogador, o);
            return o;
        }

        /**
         * Succeeds only when seq matches the open offer, the deadline has not passed and the index
         * is valid. A reply at exactly venceMs is still accepted. An expired offer is removed, but
         * a bad index leaves the offer open for another reply.
         */
        public Opcao responder(UUID jogador, int seq, int idx, long agoraMs) {
            Oferta o = abertas.get(jogador);
            if (o == null || o.seq() != seq) return null;
            if (agoraMs > o.venceMs()) {
                abertas.remove(jogador);
                return null;
            }
            Opcao op = o.escolha().opcao(idx);
            if (op == null) return null;
            abertas.remove(jogador);
            return op;
        }

        public Oferta aberta(UUID jogador) {
            return abertas.get(jogador);
        }

        /**
         * Removes every offer past its deadline and returns them, so the caller can act on choices
         * that got no answer.
         */
        public List<Oferta> vencidas(long agoraMs) {
            List<Oferta> mortas = new ArrayList<>();
            abertas.values().removeIf(o -> {
                if (agoraMs > o.venceMs()) {
                    mortas.add(o);
                    return true;
                }
                return false;
            });
            return mortas;
        }

        public void esquecer(UUID jogador) {
            abertas.remove(jogador);
        }
    }

    /**
     * A missing key or a non-primitive value gives dflt. Numbers and booleans come back as their
     * string form.
     */
    private static String texto(JsonObject o, String k, String dflt) {
        JsonElement el = o.get(k);
        return el == null || !el.isJsonPrimitive() ? dflt : el.getAsString();
    }

    /**
     * A primitive that does not parse as an int, such as "abc", also falls back to dflt.
     */
    private static int inteiro(JsonObject o, String k, int dflt) {
        JsonElement el = o.get(k);
        try {
            return el == null || !el.isJsonPrimitive() ? dflt : el.getAsInt();
        } catch (RuntimeException e) {
            return dflt;
        }
    }
}

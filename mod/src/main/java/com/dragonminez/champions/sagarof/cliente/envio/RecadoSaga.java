/*
 * Builds the compact JSON sections that EnvioSaga sends, using short keys and caps on list sizes.
 * pacote wraps the sections under the "sf13" root key. The shared GSON is used both for the final
 * packet and for EnvioSaga's dedup comparison, so identical values serialize to identical text.
 */
package com.dragonminez.champions.sagarof.cliente.envio;

import com.dragonminez.champions.sintonia.cajado.NotaExame;
import com.dragonminez.champions.sintonia.cajado.medida.NotaCalculo;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.Collection;
import java.util.Map;
import java.util.function.Predicate;

public final class RecadoSaga {

    /**
     * Root key of every packet envelope; the receiving side reads sections under this name.
     */
    public static final String RAIZ = "sf13";

    private RecadoSaga() {
    }

    /**
     * HTML escaping is off, so characters such as < or = in texts are written literally rather
     * than as unicode escapes.
     */
    static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

    /**
     * Yields three rows, for one to three stars, each with one object per NotaExame value in enum
     * order. "f" and "s" vary with the star count, while "a" and "c" repeat in every row; a null
     * table falls back to Tabela.padrao().
     */
    public static JsonArray exames(NotaCalculo.Tabela notas) {
        JsonArray lista = new JsonArray();
        NotaCalculo.Tabela tabela = notas == null ? NotaCalculo.Tabela.padrao() : notas;
        for (int estrelas = 1; estrelas <= 3; estrelas++) {
            JsonArray linha = new JsonArray();
            for (NotaExame exame : NotaExame.values()) {
                JsonObject nota = new JsonObject();
                nota.addProperty("f", tabela.fortes(exame, estrelas));
                nota.addProperty("s", tabela.tempoS(exame, estrelas));

                nota.addProperty("a", tabela.semAjuda(exame));

                nota.addProperty("c", tabela.semCheckpoint(exame));
                linha.add(nota);
            }
            lista.add(linha);
        }
        return lista;
    }

    /**
     * Flattens the race's feats catalog to at most six entries with "t" and an optional "p", plus
     * an optional "teto". Malformed JSON is swallowed, keeping whatever was collected before the
     * error, and the lists and drain pair are always present.
     */
    public static JsonObject ii(String raca, String proezasJson, int[] marcos, int segurar, int desperto,
                                double drenoCrua, double drenoLapidada) {
        JsonObject raiz = new JsonObject();
        raiz.addProperty("raca", raca == null ? "" : raca);

        JsonArray proezas = new JsonArray();
        try {
            JsonElement elemento = proezasJson == null || proezasJson.isBlank()
                    ? null : JsonParser.parseString(proezasJson);
            if (elemento != null && elemento.isJsonObject()) {
                JsonObject catalogo = elemento.getAsJsonObject();
                if (catalogo.has("proezas") && catalogo.get("proezas").isJsonArray()) {
                    for (JsonElement item : catalogo.getAsJsonArray("proezas")) {
                        // Uses continue rather than break, so the rest of the array is still
                        // walked once six are taken.
                        if (!item.isJsonObject() || proezas.size() >= 6) {
                            continue;
                        }
                        JsonObject proeza = item.getAsJsonObject();
                        JsonObject curta = new JsonObject();
                        // Entries without "texto" are skipped and do not count toward the six.
                        if (!proeza.has("texto")) {
                            continue;
                        }
                        curta.addProperty("t", proeza.get("texto").getAsString());
                        if (proeza.has("pontos")) {
                            curta.addProperty("p", proeza.get("pontos").getAsDouble());
                        }
                        proezas.add(curta);
                    }
                }

                // The cap is read only when parsing reached this point without throwing.
                if (catalogo.has("tetoPorLuta")) {
                    raiz.addProperty("teto", catalogo.get("tetoPorLuta").getAsDouble());
                }
            }
        } catch (RuntimeException jeito) {

        }
        raiz.add("proezas", proezas);

        // A null marcos array yields an empty list rather than a missing key.
        JsonArray marcosJson = new JsonArray();
        if (marcos != null) {
            for (int marco : marcos) {
                marcosJson.add(marco);
            }
        }
        raiz.add("marcos", marcosJson);

        raiz.addProperty("segurar", segurar);
        raiz.addProperty("desperto", desperto);
        JsonArray drenoJson = new JsonArray();
        drenoJson.add(drenoCrua);
        drenoJson.add(drenoLapidada);
        raiz.add("dreno", drenoJson);
        return raiz;
    }

    /**
     * Caps output at 128 demos; null entries are skipped without using a place in the cap.
     */
    public static JsonObject demos(Map<String, JsonObject> demos) {
        JsonObject raiz = new JsonObject();
        for (Map.Entry<String, JsonObject> entrada : demos.entrySet()) {
            JsonObject demo = entrada.getValue();
            if (demo == null || raiz.size() >= 128) {
                continue;
            }
            JsonObject curta = new JsonObject();

            String oponente = txt(demo, "oponente");
            // The value "nenhum" becomes an empty string, and a missing or non-primitive oponente
            // is already "" from txt.
            curta.addProperty("op", "nenhum".equals(oponente) ? "" : oponente);
            // Casts truncate: 2.9 shadows become 2, and missing or non-numeric values become 0.
            curta.addProperty("s", (int) num(demo, "sombras", 0));
            curta.addProperty("t", (int) num(demo, "limiteS", 0));
            curta.addProperty("n", (int) num(demo, "n", 0));
            raiz.add(entrada.getKey(), curta);
        }
        return raiz;
    }

    /**
     * Writes "on" and "pvp" flags for up to 64 node ids. The predicates may throw, which
     * propagates to the caller's error handling.
     */
    public static JsonObject ults(Collection<String> nodeIds, Predicate<String> ligada,
                                  Predicate<String> pvp) {
        JsonObject raiz = new JsonObject();
        for (String nodeId : nodeIds) {
            if (raiz.size() >= 64) {
                break;
            }
            JsonObject curta = new JsonObject();
            curta.addProperty("on", ligada.test(nodeId));
            curta.addProperty("pvp", pvp.test(nodeId));
            raiz.add(nodeId, curta);
        }
        return raiz;
    }

    public static JsonObject recarga(String no, long falta, long total) {
        JsonObject recarga = new JsonObject();
        recarga.addProperty("no", no);
        recarga.addProperty("falta", Math.max(0L, falta));
        // Total is never below the remaining time, so a remaining of 5000 with a total of 3000
        // reports 5000.
        recarga.addProperty("total", Math.max(falta, total));
        return recarga;
    }

    /**
     * Returns the text sent over the network, e.g. {"sf13":{"hab":{...}}}.
     */
    public static String pacote(JsonObject secoes) {
        JsonObject envelope = new JsonObject();
        envelope.add(RAIZ, secoes);
        return GSON.toJson(envelope);
    }

    /**
     * Nulls, objects and arrays all read as "".
     */
    static String txt(JsonObject recado, String chave) {
        JsonElement valor = recado.get(chave);
        return valor != null && valor.isJsonPrimitive() ? valor.getAsString() : "";
    }

    /**
     * A non-numeric primitive string makes getAsDouble throw, which falls back to the default.
     */
    static double num(JsonObject recado, String chave, double padrao) {
        JsonElement valor = recado.get(chave);
        try {
            return valor != null && valor.isJsonPrimitive() ? valor.getAsDouble() : padrao;
        } catch (RuntimeException ruim) {
            return padrao;
        }
    }
}

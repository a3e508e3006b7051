package com.dragonminez.champions.divino.comofunciona;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * O conteudo das paginas "como funciona" das formas divinas, lido de {@code como_funciona.json}:
 * por raca, as formas ("I", "II"), cada uma com nome, cor, medidor e os blocos recurso, dom, graca
 * e preco, feitos de linhas (chave de texto mais argumentos).
 *
 * <pre>{"racas": {"saiyan": {"I": {"nome": "...", "cor": "#FFAA00", "medidor": "i",
 *   "recurso": {"nome": "...", "linhas": [{"chave": "...", "args": ["..."]}]},
 *   "dom": {...}, "graca": {...}, "preco": {...}}}}}</pre>
 */
public final class ComoFunciona {

    /** Uma linha: chave de texto e os argumentos que ela formata. */
    public record Linha(String chave, List<String> args) {
        public Linha {
            chave = chave == null ? "" : chave;
            args = args == null ? List.of() : List.copyOf(args);
        }
    }

    /** Um bloco de linhas com nome. */
    public record Bloco(String nome, List<Linha> linhas) {
        public Bloco {
            nome = nome == null ? "" : nome;
            linhas = linhas == null ? List.of() : List.copyOf(linhas);
        }

        static final Bloco VAZIO = new Bloco("", List.of());
    }

    /** Uma forma de uma raca. */
    public record Forma(String raca, String forma, String nome, int cor, String medidor,
                        Bloco recurso, Bloco dom, Bloco graca, Bloco preco) {}

    /** Conteudo vazio: nenhuma raca. */
    public static final ComoFunciona VAZIO = new ComoFunciona("{\"racas\":{}}", Map.of());

    /** O JSON de onde veio, compacto (e o que vai pela rede). */
    public final String json;
    private final Map<String, Map<String, Forma>> racas;

    private ComoFunciona(String json, Map<String, Map<String, Forma>> racas) {
        this.json = json;
        this.racas = racas;
    }

    /** Le o conteudo; texto invalido lanca {@link IllegalArgumentException}. */
    public static ComoFunciona ler(String texto) {
        if (texto == null || texto.isBlank()) throw new IllegalArgumentException("como_funciona.json vazio");
        JsonObject raiz;
        try {
            raiz = JsonParser.parseString(texto).getAsJsonObject();
        } catch (RuntimeException e) {
            throw new IllegalArgumentException("como_funciona.json invalido: " + e.getMessage(), e);
        }
        Map<String, Map<String, Forma>> racas = new LinkedHashMap<>();
        JsonObject rs = objeto(raiz, "racas");
        if (rs != null) {
            for (Map.Entry<String, JsonElement> r : rs.entrySet()) {
                if (!r.getValue().isJsonObject()) continue;
                String raca = r.getKey().trim().toLowerCase(Locale.ROOT);
                Map<String, Forma> formas = new LinkedHashMap<>();
                for (Map.Entry<String, JsonElement> f : r.getValue().getAsJsonObject().entrySet()) {
                    if (!f.getValue().isJsonObject()) continue;
                    String id = f.getKey().trim().toUpperCase(Locale.ROOT);
                    formas.put(id, forma(raca, id, f.getValue().getAsJsonObject()));
                }
                racas.put(raca, Collections.unmodifiableMap(formas));
            }
        }
        return new ComoFunciona(raiz.toString(), Collections.unmodifiableMap(racas));
    }

    /** Le o conteudo, ou {@link #VAZIO} se nao der. */
    public static ComoFunciona lerOuVazio(String texto) {
        try {
            return ler(texto);
        } catch (RuntimeException e) {
            return VAZIO;
        }
    }

    /** As racas, na ordem do arquivo. */
    public List<String> racas() {
        return List.copyOf(racas.keySet());
    }

    public boolean tem(String raca) {
        return raca != null && racas.containsKey(raca);
    }

    /** As formas de uma raca ("I", "II"), na ordem do arquivo; vazia se a raca nao existe. */
    public List<String> formas(String raca) {
        Map<String, Forma> f = raca == null ? null : racas.get(raca);
        return f == null ? List.of() : List.copyOf(f.keySet());
    }

    /** A forma pedida, ou {@code null}. */
    public Forma forma(String raca, String forma) {
        Map<String, Forma> f = raca == null ? null : racas.get(raca);
        return f == null || forma == null ? null : f.get(forma);
    }

    private static Forma forma(String raca, String id, JsonObject o) {
        return new Forma(raca, id, texto(o, "nome"), cor(texto(o, "cor")), texto(o, "medidor"),
                bloco(objeto(o, "recurso")), bloco(objeto(o, "dom")), bloco(objeto(o, "graca")),
                bloco(objeto(o, "preco")));
    }

    private static Bloco bloco(JsonObject o) {
        if (o == null) return Bloco.VAZIO;
        List<Linha> linhas = new ArrayList<>();
        JsonElement ls = o.get("linhas");
        if (ls != null && ls.isJsonArray()) {
            for (JsonElement l : ls.getAsJsonArray()) {
                if (l.isJsonPrimitive()) {
                    linhas.add(new Linha(l.getAsString(), List.of()));
                } else if (l.isJsonObject()) {
                    List<String> args = new ArrayList<>();
                    JsonElement a = l.getAsJsonObject().get("args");
                    if (a != null && a.isJsonArray()) {
                        for (JsonElement x : (JsonArray) a) args.add(x.isJsonNull() ? "" : x.getAsString());
                    }
                    linhas.add(new Linha(texto(l.getAsJsonObject(), "chave"), args));
                }
            }
        }
        return new Bloco(texto(o, "nome"), linhas);
    }

    private static JsonObject objeto(JsonObject o, String chave) {
        JsonElement e = o.get(chave);
        return e != null && e.isJsonObject() ? e.getAsJsonObject() : null;
    }

    private static String texto(JsonObject o, String chave) {
        JsonElement e = o.get(chave);
        return e != null && e.isJsonPrimitive() ? e.getAsString() : "";
    }

    /** "#RRGGBB" (ou "#AARRGGBB") em ARGB opaco; invalido da 0. */
    private static int cor(String s) {
        if (s == null || s.isBlank()) return 0;
        String h = s.trim().startsWith("#") ? s.trim().substring(1) : s.trim();
        try {
            long v = Long.parseLong(h, 16);
            return h.length() <= 6 ? (int) (0xFF000000L | v) : (int) v;
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}

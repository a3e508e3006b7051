package com.dragonminez.champions.divino.dicas;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * O mordomo das dicas: ele lê o JSON padrão e o que o servidor editou, junta
 * os dois num catálogo só (o do servidor vence o padrão), e entrega para o
 * {@link DicasDivinas} um mapa de dicas já validado.
 *
 * <p>Tudo aqui é puro — entra texto JSON, sai catálogo.
 *
 * <p>Na config do servidor o mesmo formato vale, mas com <i>override
 * parcial</i>: só os campos que o servidor escrever numa dica são trocados;
 * o resto vem do padrão. Os valores gerais do servidor substituem os do
 * padrão.
 *
 * <h2>{@code args}</h2>
 * Cada item começa com {@code k:}, {@code n:} ou {@code t:}. Os
 * {@code {campos}} dentro dele são trocados pelos valores do jogador quando
 * a dica é montada ({@link #trocar}); campo sem valor vira texto vazio.
 */
public final class DicasCatalogo {

    /** O padrão que vem no jar. */
    public static final String PADRAO = "/data/dragonminez/divino/dicas_padrao.json";
    /** O nome do arquivo editável do servidor. */
    public static final String ARQUIVO = "dicas.json";

    public static final String BASE = "divino.dica.";

    /** Id de dica: minúsculas/sublinhado, com namespace opcional ({@code mod:id}). */
    static final Pattern ID = Pattern.compile("[a-z0-9_]{1,32}(:[a-z0-9_]{1,32})?");
    /**
     * Translation-key base: lowercase letters, digits, underscore and dot only, up to 120
     * characters. The default base of an id with the longest namespace is 12 + 65 = 77 characters,
     * so it always passes.
     */
    static final Pattern TEXTO = Pattern.compile("[a-z0-9_.]{1,120}");
    private static final Pattern TECLA = Pattern.compile("[A-Za-z0-9_.]{1,64}(\\+[A-Za-z0-9_.]{1,64})?");
    /**
     * The '|' character is never allowed in an arg. This keeps the separator in Dica.dados
     * unambiguous. Braces are allowed so args can carry {field} placeholders.
     */
    private static final Pattern ARG = Pattern.compile("[knt]:[A-Za-z0-9_.+{} ]{1,96}");
    /**
     * Only names of 1 to 24 characters are replaced. A longer {name} stays in the text literally.
     */
    private static final Pattern CAMPO = Pattern.compile("\\{([A-Za-z0-9_]{1,24})}");

    /** As chaves aceitas no nível de cima do JSON. */
    private static final Set<String> GERAIS = Set.of("ativa", "esperaPazS", "esperaLoginS", "intervaloS",
            "porLogin", "fila", "dicas", "_");
    /** As chaves aceitas dentro de uma dica. */
    private static final Set<String> CAMPOS = Set.of("ativa", "tecla", "args", "porRaca", "extra", "duracaoS",
            "base", "sessao");

    /** Uma dica JÁ validada — nunca vem JSON cru para o jogo. */
    public record Dica(String id, boolean ativa, String base, String tecla, List<String> args, boolean porRaca,
            boolean extra, boolean sessao, int duracaoS) {

        /**
         * A chave da dica para o jogador: a por-raça ganha a raça colada
         * ({@code "id@saiyan"}); as outras são só o {@code id}.
         */
        public String marca(String raca) {
            // A null or empty race falls back to the plain id, even for a per-race tip.
            return (porRaca && raca != null && !raca.isEmpty()) ? id + "@" + raca : id;
        }

        /**
         * A tecla seguida dos {@code args}, já com os campos trocados,
         * separados por {@code |}.
         */
        public String dados(Map<String, String> valores) {
            StringBuilder linha = new StringBuilder(tecla);
            for (String arg : args) linha.append('|').append(trocar(arg, valores));
            return linha.toString();
        }
    }

    public final boolean ativa;
    public final int esperaPazS;
    public final int esperaLoginS;
    public final int intervaloS;
    public final int porLogin;
    public final int fila;
    private final Map<String, Dica> dicas;

    private DicasCatalogo(boolean ativa, int esperaPazS, int esperaLoginS, int intervaloS, int porLogin, int fila,
                          Map<String, Dica> dicas) {
        this.ativa = ativa;
        this.esperaPazS = esperaPazS;
        this.esperaLoginS = esperaLoginS;
        this.intervaloS = intervaloS;
        this.porLogin = porLogin;
        this.fila = fila;
        // This is a read-only view over the map built in ler. Callers of dicas() cannot change the
        // catalog.
        this.dicas = Collections.unmodifiableMap(dicas);
    }

    /** A dica com esse id, ou {@code null} se não há nenhuma com ele. */
    public Dica dica(String id) {
        return id == null ? null : dicas.get(id);
    }

    public Map<String, Dica> dicas() {
        return dicas;
    }

    /**
     * Lê o padrão e, por cima, o override do servidor (se houver).
     *
     * @param padrao o JSON do padrão
     * @param config o JSON do servidor, ou vazio/null se ele não escreveu nada
     * @return o catálogo pronto
     * @throws IllegalArgumentException se algum dos dois JSON for inválido
     */
    public static DicasCatalogo ler(String padrao, String config) {
        JsonObject pad = objeto(padrao, "padrão");
        // merged is the parsed default object itself, so the merge writes into it directly.
        JsonObject merged = pad;
        if (config != null && !config.isBlank()) {
            JsonObject over = objeto(config, "config");
            // O objeto "dicas" é mesclado campo a campo, por dica; os outros
            // valores do servidor substituem os do padrão.
            JsonObject dicas = merged.getAsJsonObject("dicas");
            for (Map.Entry<String, JsonElement> entry : over.entrySet()) {
                if (!"dicas".equals(entry.getKey())) {
                    merged.add(entry.getKey(), entry.getValue());
                    continue;
                }
                if (!entry.getValue().isJsonObject())
                    throw erro("\"dicas\" tem de ser um objeto");
                for (Map.Entry<String, JsonElement> id : entry.getValue().getAsJsonObject().entrySet()) {
                    if (!id.getValue().isJsonObject())
                        throw erro("dica " + id.getKey() + " tem de ser um objeto");
                    // An id missing from the default starts empty. A server-only tip must
                    // therefore supply every field it needs, or it gets the defaults in dica().
                    JsonObject base = dicas.has(id.getKey())
                            ? dicas.getAsJsonObject(id.getKey()) : new JsonObject();
                    for (Map.Entry<String, JsonElement> campo : id.getValue().getAsJsonObject().entrySet())
                        base.add(campo.getKey(), campo.getValue());
                    dicas.add(id.getKey(), base);
                }
            }
        }
        // This check runs after the merge, so an unknown top-level key in the server file rejects
        // the whole load, just as one in the default does.
        for (String chave : merged.keySet())
            if (!GERAIS.contains(chave)) throw erro("chave desconhecida: " + chave);

        // The map keeps the JSON order of tips. Ids added only by the server come after the
        // default ones.
        Map<String, Dica> out = new LinkedHashMap<>();
        // Every merged tip is validated here. One bad field in any tip fails the whole catalog
        // instead of skipping that tip.
        for (Map.Entry<String, JsonElement> entry : merged.getAsJsonObject("dicas").entrySet())
            out.put(entry.getKey(), dica(entry.getKey(), entry.getValue().getAsJsonObject()));
        return new DicasCatalogo(bool(merged, "ativa", true),
                inteiro(merged, "esperaPazS", 3, 0, 60),
                inteiro(merged, "esperaLoginS", 10, 0, 300),
                inteiro(merged, "intervaloS", 20, 1, 3600),
                inteiro(merged, "porLogin", 3, 0, 1000),
                inteiro(merged, "fila", 8, 1, 32),
                out);
    }

    /** Valida UMA dica. */
    public static Dica dica(String id, JsonObject json) {
        if (id == null || !ID.matcher(id).matches()) throw erro("id inválido: " + id);
        if (json == null) throw erro("dica " + id + ": sem definição");
        for (String chave : json.keySet())
            if (!CAMPOS.contains(chave)) throw erro("dica " + id + ": chave desconhecida " + chave);

        // texto accepts any JSON primitive, so a number is read as its string form before the
        // pattern check.
        String tecla = json.has("tecla") ? texto(json, "tecla", id) : "";
        if (!tecla.isEmpty() && !TECLA.matcher(tecla).matches() )
            throw erro("dica " + id + ": tecla inválida");
        // Example: id "mod:abc" with no "base" gives "divino.dica.mod.abc".
        String base = json.has("base") ? texto(json, "base", id) : BASE + id.replace(':', '.');
        if (!TEXTO.matcher(base).matches()) throw erro("dica " + id + ": base inválida");

        List<String> args = new ArrayList<>();
        if (json.has("args")) {
            if (!json.get("args").isJsonArray() || json.getAsJsonArray("args").size() > 6)
                throw erro("dica " + id + ": args é uma lista de até 6");
            for (JsonElement arg : json.getAsJsonArray("args")) {
                if (!arg.isJsonPrimitive() || !ARG.matcher(arg.getAsString()).matches())
                    throw erro("dica " + id + ": arg inválido " + arg);
                args.add(arg.getAsString());
            }
        }
        // duracaoS defaults to 8 and must be a whole number from 3 to 15.
        return new Dica(id, bool(json, "ativa", true), base, tecla, List.copyOf(args),
                bool(json, "porRaca", false), bool(json, "extra", false),
                bool(json, "sessao", false), inteiro(json, "duracaoS", 8, 3, 15));
    }

    /** Troca cada {@code {campo}} pelo valor que vem do jogador. */
    static String trocar(String texto, Map<String, String> valores) {
        Matcher m = CAMPO.matcher(texto);
        StringBuilder out = new StringBuilder();
        while (m.find())
            m.appendReplacement(out, Matcher.quoteReplacement(limpo(valores == null ? null : valores.get(m.group(1)))));
        return m.appendTail(out).toString();
    }

    /**
     * Enxuga um valor que entra num texto do jogo: tira a barra vertical (o
     * separador dos args), troca quebra de linha por espaço e corta em 40.
     */
    static String limpo(String valor) {
        if (valor == null) return "";
        String out = valor.replace("|", "").replace("\n", " ").trim();
        // The text is trimmed before the cut. Example: a 50-character name becomes its first 40
        // characters.
        return out.length() > 40 ? out.substring(0, 40) : out;
    }

    private static JsonObject objeto(String json, String rotulo) {
        JsonElement el;
        try {
            el = JsonParser.parseString(json);
        } catch (JsonParseException exception) {
            throw erro(rotulo + ": JSON torto (" + exception.getMessage() + ")");
        }
        if (!el.isJsonObject()) throw erro(rotulo + ": não é um objeto JSON");
        JsonObject out = el.getAsJsonObject();
        // Only the default must carry "dicas". The server file may omit it and change only the
        // general values.
        if ("padrão".equals(rotulo) && (!out.has("dicas") || !out.get("dicas").isJsonObject()))
            throw erro(rotulo + ": falta \"dicas\"");
        return out;
    }

    private static boolean bool(JsonObject json, String chave, boolean padrao) {
        if (!json.has(chave)) return padrao;
        if (!json.get(chave).isJsonPrimitive() || !json.getAsJsonPrimitive(chave).isBoolean())
            throw erro(chave + " é true ou false");
        return json.get(chave).getAsBoolean();
    }

    private static int inteiro(JsonObject json, String chave, int padrao, int min, int max) {
        if (!json.has(chave)) return padrao;
        if (!json.get(chave).isJsonPrimitive() || !json.getAsJsonPrimitive(chave).isNumber())
            throw erro(chave + " é um número");
        // A number is read as a double, so 8.0 is accepted as 8 but 8.5 is rejected. Both bounds
        // are inclusive.
        double value = json.get(chave).getAsDouble();
        if (value != Math.rint(value) || value < min || value > max)
            throw erro(chave + " de " + min + " a " + max);
        return (int) value;
    }

    private static String texto(JsonObject json, String chave, String id) {
        if (!json.get(chave).isJsonPrimitive()) throw erro("dica " + id + ": " + chave + " é um texto");
        return json.get(chave).getAsString();
    }

    private static IllegalArgumentException erro(String mensagem) {
        return new IllegalArgumentException(mensagem);
    }
}

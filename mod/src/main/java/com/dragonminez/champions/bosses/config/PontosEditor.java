/*
 * Admin edits to the public points file all follow one path: raiz loads the current JSON tree,
 * achar finds the entry by id, the entry is changed in memory, and gravar saves it through
 * escrever and then calls PontosPublicos.esquecer so the catalog gets reread. The edit methods are
 * synchronized on the class, so edits in this JVM do not interleave between their read and their
 * write. Sector entries are found by setoresFaltando, which compares the file's ids with the jar
 * tree. instalarSetores saves them through gravar, and migrarSetoresNoBoot writes them during boot
 * without clearing the catalog.
 */
package com.dragonminez.champions.bosses.config;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Edita o pontos_publicos.json do servidor pelos comandos de admin: cada mudança lê o arquivo
 * (ou, sem ele, o catálogo do jar), muda a entrada, guarda o anterior em .bak, grava e faz o
 * catálogo ser relido. Também põe no arquivo os pontos de setor que o jar tem e ele não.
 */
public final class PontosEditor {

    private PontosEditor() {}

    /**
     * Pretty printing keeps the saved file readable by hand, and disabling HTML escaping writes
     * characters such as '<' or '=' as they are instead of as unicode escapes.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();

    /** O resultado de uma edição: deu certo ou não, e a mensagem para o admin. */
    public record Resultado(boolean ok, String msg) {
        static Resultado ok(String msg) { return new Resultado(true, msg); }
        static Resultado falha(String msg) { return new Resultado(false, msg); }
    }

    /** Os usos de uma lista digitada ("boss, invasao setor"), sem repetição, em minúsculas. */
    public static List<String> lerUsos(String lista) {
        // A LinkedHashSet drops repeated uses but keeps the order they were typed in, so "Boss,
        // boss;invasao" gives [boss, invasao].
        Set<String> usos = new LinkedHashSet<>();
        if (lista != null) {
            // Splits on any run of commas, semicolons or whitespace; a leading separator yields an
            // empty first token, which the isEmpty check drops, and null input gives an empty
            // list.
            for (String u : lista.split("[,;\\s]+")) {
                String t = u.trim().toLowerCase(Locale.ROOT);
                if (!t.isEmpty()) usos.add(t);
            }
        }
        return List.copyOf(usos);
    }

    // ─── edições ───

    public static synchronized Resultado criar(String id, List<String> usos, String dim,
                                               double x, double y, double z, float yaw) {
        if (id == null || id.isBlank()) return Resultado.falha("id vazio");
        if (usos == null || usos.isEmpty()) return Resultado.falha("ponto sem uso");
        JsonObject raiz = raiz();
        if (raiz == null) return Resultado.falha("não li " + PontosPublicos.ARQUIVO);
        // Ids are matched exactly against the stored id after trimming, so creating an id that is
        // already there is refused rather than stored twice.
        if (achar(raiz, id) != null) return Resultado.falha("ponto '" + id + "' já existe (use definir para mover)");
        JsonObject o = new JsonObject();
        o.addProperty("id", id);
        // New points get a default name key built from the id and start active.
        o.addProperty("nomeKey", "bosses.lugar." + id);
        o.addProperty("dim", dim);
        o.addProperty("x", x);
        o.addProperty("y", y);
        o.addProperty("z", z);
        o.addProperty("yaw", yaw);
        o.add("usos", lista(usos));
        o.addProperty("ativo", true);
        // pontos creates the array when the root has none, so the first point can be added to an
        // empty tree.
        pontos(raiz).add(o);
        return gravar(raiz, "ponto '" + id + "' criado em " + dim + " " + fmt(x, y, z) + ".");
    }

    public static synchronized Resultado mover(String id, String dim, double x, double y, double z, Float yaw) {
        JsonObject raiz = raiz();
        if (raiz == null) return Resultado.falha("não li " + PontosPublicos.ARQUIVO);
        JsonObject o = achar(raiz, id);
        if (o == null) return Resultado.falha("ponto '" + id + "' não existe");
        // A null dim or yaw keeps the stored value, but x, y and z are always replaced.
        if (dim != null) o.addProperty("dim", dim);
        o.addProperty("x", x);
        o.addProperty("y", y);
        o.addProperty("z", z);
        if (yaw != null) o.addProperty("yaw", yaw);
        return gravar(raiz, "ponto '" + id + "' agora em " + fmt(x, y, z) + ".");
    }

    public static synchronized Resultado definirUsos(String id, List<String> usos) {
        if (usos == null || usos.isEmpty()) return Resultado.falha("ponto sem uso");
        JsonObject raiz = raiz();
        if (raiz == null) return Resultado.falha("não li " + PontosPublicos.ARQUIVO);
        JsonObject o = achar(raiz, id);
        if (o == null) return Resultado.falha("ponto '" + id + "' não existe");
        // Replaces the whole usos array; it does not merge with the uses already stored.
        o.add("usos", lista(usos));
        return gravar(raiz, "ponto '" + id + "' com usos " + usos + ".");
    }

    public static synchronized Resultado ativar(String id, boolean ativo) {
        JsonObject raiz = raiz();
        if (raiz == null) return Resultado.falha("não li " + PontosPublicos.ARQUIVO);
        JsonObject o = achar(raiz, id);
        if (o == null) return Resultado.falha("ponto '" + id + "' não existe");
        o.addProperty("ativo", ativo);
        return gravar(raiz, "ponto '" + id + "' " + (ativo ? "ativado" : "desativado") + ".");
    }

    public static synchronized Resultado nome(String id, String chave) {
        if (chave == null || chave.isBlank()) return Resultado.falha("chave vazia");
        JsonObject raiz = raiz();
        if (raiz == null) return Resultado.falha("não li " + PontosPublicos.ARQUIVO);
        JsonObject o = achar(raiz, id);
        if (o == null) return Resultado.falha("ponto '" + id + "' não existe");
        o.addProperty("nomeKey", chave);
        return gravar(raiz, "ponto '" + id + "' com nome " + chave + ".");
    }

    public static synchronized Resultado remover(String id) {
        JsonObject raiz = raiz();
        if (raiz == null) return Resultado.falha("não li " + PontosPublicos.ARQUIVO);
        JsonArray arr = pontos(raiz);
        // Only the first entry with a matching id is removed, and the method returns straight
        // away, so the index shift from remove never affects the loop.
        for (int i = 0; i < arr.size(); i++) {
            if (arr.get(i).isJsonObject() && id.equals(texto(arr.get(i).getAsJsonObject(), "id"))) {
                arr.remove(i);
                return gravar(raiz, "ponto '" + id + "' removido (o anterior ficou no .bak).");
            }
        }
        return Resultado.falha("ponto '" + id + "' não existe");
    }

    // ─── setores ───

    /** O arquivo não tem algum ponto de setor que o jar tem. */
    public static boolean precisaSetores(JsonObject raiz) {
        return !setoresFaltando(raiz).isEmpty();
    }

    /** Põe no arquivo os pontos de setor do jar que faltam nele. */
    public static synchronized Resultado instalarSetores() {
        JsonObject raiz = raiz();
        if (raiz == null) return Resultado.falha("não li " + PontosPublicos.ARQUIVO);
        List<JsonObject> faltam = setoresFaltando(raiz);
        if (faltam.isEmpty()) return Resultado.ok("os setores já estão todos no arquivo.");
        // Deep copies mean the saved tree holds its own objects rather than the jar tree's.
        for (JsonObject o : faltam) pontos(raiz).add(o.deepCopy());
        return gravar(raiz, faltam.size() + " ponto(s) de setor instalado(s).");
    }

    /** Na subida: migra o arquivo {@code f} com os setores que faltam; falha deixa a árvore como estava. */
    public static JsonObject migrarSetoresNoBoot(Path f, JsonObject raiz) {
        // Works on a copy of the tree so that a failed write hands back the caller's tree
        // unchanged. It does not call esquecer, and it reports failure only by returning the old
        // tree.
        List<JsonObject> faltam = setoresFaltando(raiz);
        if (faltam.isEmpty()) return raiz;
        JsonObject nova = raiz.deepCopy();
        for (JsonObject o : faltam) pontos(nova).add(o.deepCopy());
        try {
            escrever(f, nova);
            return nova;
        } catch (IOException | RuntimeException falha) {
            return raiz;
        }
    }

    /**
     * Collects the jar entries whose id is missing from the file and whose usos contain USO_SETOR
     * after trimming. Entries without a usos array are skipped. If either tree is null the list is
     * empty. The returned objects belong to the jar tree, which is why callers copy them.
     */
    private static List<JsonObject> setoresFaltando(JsonObject raiz) {
        List<JsonObject> faltam = new ArrayList<>();
        JsonObject jar = PontosPublicos.arvoreDoJar();
        if (jar == null || raiz == null) return faltam;
        Set<String> tem = new HashSet<>();
        for (JsonElement e : pontos(raiz)) if (e.isJsonObject()) tem.add(texto(e.getAsJsonObject(), "id"));
        JsonElement lista = jar.get("pontos");
        if (lista == null || !lista.isJsonArray()) return faltam;
        for (JsonElement e : lista.getAsJsonArray()) {
            if (!e.isJsonObject()) continue;
            JsonObject o = e.getAsJsonObject();
            if (tem.contains(texto(o, "id"))) continue;
            JsonElement usos = o.get("usos");
            if (usos == null || !usos.isJsonArray()) continue;
            for (JsonElement u : usos.getAsJsonArray()) {
                if (u.isJsonPrimitive() && PontosPublicos.USO_SETOR.equals(u.getAsString().trim())) {
                    faltam.add(o);
                    break;
                }
            }
        }
        return faltam;
    }

    // ─── arquivo ───

    private static JsonObject raiz() {
        // An existing file that fails to parse, or whose root is not an object, gives null, and
        // every edit then stops with a failure. With no file at all, edits start from the jar
        // catalog, or from an empty object when there is none.
        Path f = PontosPublicos.arquivoDoServidor();
        if (Files.exists(f)) {
            try (Reader r = Files.newBufferedReader(f, StandardCharsets.UTF_8)) {
                return JsonParser.parseReader(r).getAsJsonObject();
            } catch (IOException | RuntimeException defeito) {
                // arquivo ilegível: a edição não segue
                return null;
            }
        }
        JsonObject jar = PontosPublicos.arvoreDoJar();
        return jar != null ? jar : new JsonObject();
    }

    /**
     * The failure message names only the exception class. The catalog is dropped only after a
     * successful write, so a failed save leaves the cached catalog as it was.
     */
    private static Resultado gravar(JsonObject raiz, String msg) {
        try {
            escrever(PontosPublicos.arquivoDoServidor(), raiz);
        } catch (IOException | RuntimeException falha) {
            return Resultado.falha("não gravei " + PontosPublicos.ARQUIVO + ": " + falha.getClass().getSimpleName());
        }
        PontosPublicos.esquecer();
        return Resultado.ok(msg);
    }

    private static void escrever(Path f, JsonObject raiz) throws IOException {
        // The previous file is copied to .bak before it is overwritten. The new JSON goes to a
        // .tmp sibling first and is then moved over the file, so an error while writing leaves the
        // real file untouched.
        Files.createDirectories(f.getParent());
        if (Files.exists(f)) {
            Files.copy(f, f.resolveSibling(f.getFileName() + ".bak"), StandardCopyOption.REPLACE_EXISTING);
        }
        Path tmp = f.resolveSibling(f.getFileName() + ".tmp");
        Files.writeString(tmp, GSON.toJson(raiz), StandardCharsets.UTF_8);
        Files.move(tmp, f, StandardCopyOption.REPLACE_EXISTING);
    }

    private static JsonArray pontos(JsonObject raiz) {
        JsonElement e = raiz.get("pontos");
        // A missing or non-array "pontos" value is replaced with a new empty array attached to the
        // root, so callers can always add to the result.
        if (e == null || !e.isJsonArray()) {
            JsonArray a = new JsonArray();
            raiz.add("pontos", a);
            return a;
        }
        return e.getAsJsonArray();
    }

    private static JsonObject achar(JsonObject raiz, String id) {
        if (id == null) return null;
        for (JsonElement e : pontos(raiz)) {
            if (e.isJsonObject() && id.equals(texto(e.getAsJsonObject(), "id"))) return e.getAsJsonObject();
        }
        return null;
    }

    private static String texto(JsonObject o, String k) {
        JsonElement e = o.get(k);
        // Missing or non-primitive values read as an empty string, so such entries never equal a
        // non-blank id.
        return e != null && e.isJsonPrimitive() ? e.getAsString().trim() : "";
    }

    private static JsonArray lista(List<String> itens) {
        JsonArray a = new JsonArray();
        for (String s : itens) a.add(s);
        return a;
    }

    private static String fmt(double x, double y, double z) {
        // Uses Locale.ROOT so the decimal separator is always a dot; for example 12.34, 64, -3.06
        // gives "12.3 64.0 -3.1".
        return String.format(Locale.ROOT, "%.1f %.1f %.1f", x, y, z);
    }
}

/*
 * Performs a one-time upgrade of a JSON config. Under "gameplay" it seeds an empty or missing
 * "formRedesign" list with RACA and stamps MARCA with VERSAO, so a second run does nothing.
 * migrarArquivo applies this to a file and rewrites it only when migrar reports a change.
 */
package com.dragonminez.champions.forms;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

public final class FormRedesignMigracao {

    public static final int VERSAO = 1;
    public static final String MARCA = "formRedesignMigracao";
    public static final String RACA = "namekian";

    private FormRedesignMigracao() {
    }

    /**
     * A missing or non-object gameplay is replaced by a new object. A marker that is absent or not
     * a number counts as 0. A non-empty list, or a non-null value that is not an array, is kept as
     * it is.
     */
    public static boolean migrar(JsonObject raiz) {
        if (raiz == null) return false;
        JsonElement g = raiz.get("gameplay");
        JsonObject gameplay;
        if (g != null && g.isJsonObject()) {
            gameplay = g.getAsJsonObject();
        } else {
            gameplay = new JsonObject();
            raiz.add("gameplay", gameplay);
        }
        JsonElement m = gameplay.get(MARCA);
        int marca = 0;
        try {
            if (m != null && m.isJsonPrimitive() && m.getAsJsonPrimitive().isNumber()) {
                marca = m.getAsInt();
            }
        } catch (RuntimeException ignorado) {
            marca = 0;
        }
        if (marca >= VERSAO) return false;
        JsonElement l = gameplay.get("formRedesign");
        boolean vazia = l == null || l.isJsonNull()
                || (l.isJsonArray() && l.getAsJsonArray().isEmpty());
        if (vazia) {
            JsonArray a = new JsonArray();
            a.add(RACA);
            gameplay.add("formRedesign", a);
        }
        gameplay.add(MARCA, new JsonPrimitive(VERSAO));
        return true;
    }

    public static boolean migrarArquivo(Path arquivo) {
        try {
            if (arquivo == null || !Files.isRegularFile(arquivo)) return false;
            String txt = Files.readString(arquivo, StandardCharsets.UTF_8);
            JsonElement e = JsonParser.parseString(txt);
            if (e == null || !e.isJsonObject()) return false;
            JsonObject raiz = e.getAsJsonObject();
            if (!migrar(raiz)) return false;
            // The file's existing line ending is kept and a trailing newline is added; disabling
            // HTML escaping keeps characters such as < literal.
            String nl = txt.contains("\r\n") ? "\r\n" : "\n";
            String novo = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping()
                    .create().toJson(raiz).replace("\n", nl) + nl;
            Files.writeString(arquivo, novo, StandardCharsets.UTF_8);
            return true;
        } catch (Exception ex) {
            // Migração é best-effort: qualquer falha resulta em false.
            return false;
        }
    }
}

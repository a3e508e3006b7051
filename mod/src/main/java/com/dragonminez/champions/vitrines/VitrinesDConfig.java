/*
 * Reads the on/off switches for vitrine 6 from config/dragonminez/vitrines.json: the root "ativo"
 * key and four keys inside the "v6" object. The first call to dados, ativo or v6 loads the file
 * lazily, and later calls reuse the result until recarregar is called again. A missing or
 * unreadable file, a non-object root, or a value of the wrong type falls back to the default of
 * true. A system property set to false turns everything off, whatever the file says.
 */
package com.dragonminez.champions.vitrines;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraftforge.fml.loading.FMLPaths;

/**
 * Configuração paroquial do Bloco D (vitrine 6) — lida de
 * {@code config/dragonminez/vitrines.json}, no mesmo arquivo dos blocos
 * anteriores (interruptor master global na raiz, seção própria {@code "v6"}).
 */
public final class VitrinesDConfig {

    public record Dados(boolean ativo, boolean v6Ativo, boolean v6Janela, boolean v6Dom, boolean v6Escapou) {
        public static Dados padrao() { return new Dados(true, true, true, true, true); }
    }

    private static volatile Dados dados = Dados.padrao();
    /**
     * Set before the read starts, so a failed read falls back to defaults once and is not retried
     * on each call.
     */
    private static volatile boolean lido = false;

    private VitrinesDConfig() {}

    public static Dados dados() { garantir(); return dados; }

    public static boolean ativo() {
        garantir();
        // " FALSE " also disables, because the value is trimmed and compared ignoring case; any
        // other value defers to the file.
        String prop = System.getProperty("dragonminez.champions.vitrines");
        if (prop != null && "false".equalsIgnoreCase(prop.trim())) return false;
        return dados.ativo();
    }

    /**
     * Needs both the master switch and the section switch to be true.
     */
    public static boolean v6() { return ativo() && dados.v6Ativo(); }

    /**
     * Not synchronized, so two threads may both enter recarregar, but it runs one call at a time
     * and each call produces the same result.
     */
    private static void garantir() { if (!lido) recarregar(); }

    public static synchronized void recarregar() {
        lido = true;
        JsonObject json = null;
        try {
            Path file = FMLPaths.CONFIGDIR.get().resolve("dragonminez").resolve("vitrines.json");
            if (Files.isRegularFile(file)) {
                try (Reader reader = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
                    JsonElement raiz = JsonParser.parseReader(reader);
                    if (raiz.isJsonObject()) json = raiz.getAsJsonObject();
                }
            }
        } catch (Exception | LinkageError ignored) { json = null; }
        dados = ler(json);
    }

    public static Dados ler(JsonObject json) {
        Dados padrao = Dados.padrao();
        if (json == null) return padrao;
        // A missing or non-object "v6" becomes an empty object, so each key inside it takes its
        // default.
        JsonObject v6 = obj(json, "v6");
        return new Dados(
            b(json, "ativo", padrao.ativo()),
            b(v6, "ativo", padrao.v6Ativo()),
            b(v6, "janela", padrao.v6Janela()),
            b(v6, "dom", padrao.v6Dom()),
            b(v6, "escapou", padrao.v6Escapou()));
    }

    /**
     * Builds only the "v6" section and leaves out the root "ativo" key.
     */
    public static JsonObject exemplo() {
        Dados d = Dados.padrao();
        JsonObject raiz = new JsonObject();
        JsonObject v6 = new JsonObject();
        v6.addProperty("ativo", d.v6Ativo());
        v6.addProperty("janela", d.v6Janela());
        v6.addProperty("dom", d.v6Dom());
        v6.addProperty("escapou", d.v6Escapou());
        raiz.add("v6", v6);
        return raiz;
    }

    private static JsonObject obj(JsonObject json, String chave) {
        JsonElement el = json.get(chave);
        return el != null && el.isJsonObject() ? el.getAsJsonObject() : new JsonObject();
    }

    /**
     * Only real JSON booleans count, so the string "true" or the number 1 keeps the default.
     */
    private static boolean b(JsonObject json, String chave, boolean padrao) {
        JsonElement el = json.get(chave);
        return el != null && el.isJsonPrimitive() && el.getAsJsonPrimitive().isBoolean()
            ? el.getAsBoolean() : padrao;
    }
}

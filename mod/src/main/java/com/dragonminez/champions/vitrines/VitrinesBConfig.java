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
 * Configuração paroquial do Bloco B (vitrine 7) — lida de
 * {@code config/dragonminez/vitrines.json}, no mesmo arquivo do
 * {@link VitrinesConfig}, partilhando o interruptor {@code "ativo"} da raiz.
 * A seção {@code "v7"} traz os interruptores próprios deste bloco.
 */
public final class VitrinesBConfig {

    /**
     * @param ativo     master (chave {@code "ativo"} da raiz)
     * @param v7Ativo   vitrine 7 inteira
     * @param v7Pressao 7 — chave {@code "pressao"}
     * @param v7Vozes   7 — chave {@code "vozes"}
     * @param v7Goku    7 — chave {@code "goku"}
     * @param v7Dom     7 — chave {@code "dom"}
     */
    public record Dados(boolean ativo, boolean v7Ativo,
                        boolean v7Pressao, boolean v7Vozes, boolean v7Goku, boolean v7Dom) {
        public static Dados padrao() {
            return new Dados(true, true, true, true, true, true);
        }
    }

    /**
     * Volatile so a reload on one thread is seen by readers on others without locking.
     */
    private static volatile Dados dados = Dados.padrao();
    private static volatile boolean lido = false;

    private VitrinesBConfig() {}

    public static Dados dados() {
        garantir();
        return dados;
    }

    public static boolean ativo() {
        garantir();
        // The property is read on every call and not cached. Only "false" (trimmed, any case)
        // disables; any other value defers to the file.
        String prop = System.getProperty("dragonminez.champions.vitrines");
        if (prop != null && "false".equalsIgnoreCase(prop.trim())) return false;
        return dados.ativo();
    }

    /**
     * Vitrine 7 needs both the master switch and its own "ativo".
     */
    public static boolean v7() { return ativo() && dados.v7Ativo(); }

    private static void garantir() {
        if (!lido) recarregar();
    }

    public static synchronized void recarregar() {
        // Set before reading, so a missing or broken file is not re-read on every call; only an
        // explicit recarregar reads again.
        lido = true;
        JsonObject json = null;
        try {
            Path file = FMLPaths.CONFIGDIR.get().resolve("dragonminez").resolve("vitrines.json");
            if (Files.isRegularFile(file)) {
                try (Reader reader = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
                    JsonElement raiz = JsonParser.parseReader(reader);
                    // A root that is not an object (array, primitive, or an empty file) falls back
                    // to defaults.
                    if (raiz.isJsonObject()) json = raiz.getAsJsonObject();
                }
            }
        } catch (Exception | LinkageError ignored) {
            json = null;
        }
        dados = ler(json);
    }

    /** Puro: lê o JSON do arquivo compartilhado (testável sem API do Forge). */
    public static Dados ler(JsonObject json) {
        Dados padrao = Dados.padrao();
        if (json == null) return padrao;
        // A missing or non-object "v7" becomes an empty object, so every v7 key takes its default.
        JsonObject v7 = obj(json, "v7");
        return new Dados(
            b(json, "ativo", padrao.ativo()),
            b(v7, "ativo", padrao.v7Ativo()),
            b(v7, "pressao", padrao.v7Pressao()),
            b(v7, "vozes", padrao.v7Vozes()),
            b(v7, "goku", padrao.v7Goku()),
            b(v7, "dom", padrao.v7Dom()));
    }

    /**
     * Returns only the "v7" section, not a whole file. It must be placed under "v7" in the root.
     */
    public static JsonObject exemplo() {
        Dados d = Dados.padrao();
        JsonObject v7 = new JsonObject();
        v7.addProperty("ativo", d.v7Ativo());
        v7.addProperty("pressao", d.v7Pressao());
        v7.addProperty("vozes", d.v7Vozes());
        v7.addProperty("goku", d.v7Goku());
        v7.addProperty("dom", d.v7Dom());
        return v7;
    }

    private static JsonObject obj(JsonObject json, String chave) {
        JsonElement el = json.get(chave);
        return el != null && el.isJsonObject() ? el.getAsJsonObject() : new JsonObject();
    }

    private static boolean b(JsonObject json, String chave, boolean padrao) {
        JsonElement el = json.get(chave);
        // Only real JSON booleans count; "true" as a string or 1 falls back to the default.
        return el != null && el.isJsonPrimitive() && el.getAsJsonPrimitive().isBoolean()
            ? el.getAsBoolean() : padrao;
    }
}

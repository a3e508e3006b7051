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
 * Configuração paroquial do Bloco C — lida de
 * {@code config/dragonminez/vitrines.json} (o mesmo arquivo do
 * {@link VitrinesConfig}; o interruptor master da raiz continua desligando tudo).
 *
 * <p>Uma seção por vitrine ({@code "v3"} e {@code "v5"}), cada uma com {@code ativo}.
 */
public final class VitrinesCConfig {

    /**
     * @param ativo             master (chave {@code "ativo"} da raiz)
     * @param v3Ativo           vitrine 3 inteira
     * @param v3FuriaSemRecarga 3 — chave {@code "furiaSemRecarga"}
     * @param v3FuriaContagia   3 — chave {@code "furiaContagia"}
     * @param v3Vegeta          3 — chave {@code "vegeta"}
     * @param v3Dupla           3 — chave {@code "dupla"}
     * @param v3Calma           3 — chave {@code "calma"}
     * @param v5Ativo           vitrine 5 inteira
     * @param v5Dom             5 — chave {@code "dom"}
     */
    public record Dados(boolean ativo, boolean v3Ativo, boolean v3FuriaSemRecarga, boolean v3FuriaContagia,
                        boolean v3Vegeta, boolean v3Dupla, boolean v3Calma, boolean v5Ativo, boolean v5Dom) {
        /**
         * Everything is on by default, so an absent file enables every feature.
         */
        public static Dados padrao() {
            return new Dados(true, true, true, true, true, true, true, true, true);
        }
    }

    private static volatile Dados dados = Dados.padrao();
    /**
     * Set to true before the first read completes.
     */
    private static volatile boolean lido = false;

    private VitrinesCConfig() {}

    public static Dados dados() {
        garantir();
        return dados;
    }

    public static boolean ativo() {
        garantir();
        // A false system property wins over the file on every call, even after a reload.
        String prop = System.getProperty("dragonminez.champions.vitrines");
        if (prop != null && "false".equalsIgnoreCase(prop.trim())) return false;
        return dados.ativo();
    }

    /**
     * Each vitrine requires the master switch as well as its own section's "ativo".
     */
    public static boolean v3() { return ativo() && dados.v3Ativo(); }
    public static boolean v5() { return ativo() && dados.v5Ativo(); }

    private static void garantir() {
        if (!lido) recarregar();
    }

    public static synchronized void recarregar() {
        lido = true;
        JsonObject json = null;
        try {
            Path file = FMLPaths.CONFIGDIR.get().resolve("dragonminez").resolve("vitrines.json");
            if (Files.isRegularFile(file)) {
                try (Reader reader = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
                    JsonElement raiz = JsonParser.parseReader(reader);
                    // A non-object root, including an empty file, yields defaults.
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
        // Absent or non-object sections read as empty, so their keys keep defaults independently
        // of each other.
        JsonObject v3 = obj(json, "v3");
        JsonObject v5 = obj(json, "v5");
        return new Dados(
            b(json, "ativo", padrao.ativo()),
            b(v3, "ativo", padrao.v3Ativo()),
            b(v3, "furiaSemRecarga", padrao.v3FuriaSemRecarga()),
            b(v3, "furiaContagia", padrao.v3FuriaContagia()),
            b(v3, "vegeta", padrao.v3Vegeta()),
            b(v3, "dupla", padrao.v3Dupla()),
            b(v3, "calma", padrao.v3Calma()),
            b(v5, "ativo", padrao.v5Ativo()),
            b(v5, "dom", padrao.v5Dom()));
    }

    /**
     * The sample has the "v3" and "v5" sections but no root "ativo", which is shared with the
     * other blocks.
     */
    public static JsonObject exemplo() {
        Dados d = Dados.padrao();
        JsonObject raiz = new JsonObject();
        JsonObject v3 = new JsonObject();
        JsonObject v5 = new JsonObject();
        v3.addProperty("ativo", d.v3Ativo());
        v3.addProperty("furiaSemRecarga", d.v3FuriaSemRecarga());
        v3.addProperty("furiaContagia", d.v3FuriaContagia());
        v3.addProperty("vegeta", d.v3Vegeta());
        v3.addProperty("dupla", d.v3Dupla());
        v3.addProperty("calma", d.v3Calma());
        v5.addProperty("ativo", d.v5Ativo());
        v5.addProperty("dom", d.v5Dom());
        raiz.add("v3", v3);
        raiz.add("v5", v5);
        return raiz;
    }

    private static JsonObject obj(JsonObject json, String chave) {
        JsonElement el = json.get(chave);
        return el != null && el.isJsonObject() ? el.getAsJsonObject() : new JsonObject();
    }

    private static boolean b(JsonObject json, String chave, boolean padrao) {
        JsonElement el = json.get(chave);
        // Strings and numbers are not coerced; anything but a JSON boolean keeps the default.
        return el != null && el.isJsonPrimitive() && el.getAsJsonPrimitive().isBoolean()
            ? el.getAsBoolean() : padrao;
    }
}

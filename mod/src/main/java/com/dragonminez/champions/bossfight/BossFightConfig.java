/*
 * Holds the global boss-fight switches, read from bossfights.json in the config's dragonminez
 * folder the first time any getter runs and read again on each `recarregar`. Every switch defaults
 * to true. The desativados list turns off single fights by id, and the system property set to
 * "false" turns off everything whatever the file says. Each reload also points `BossFightDefs` at
 * the bossfights subfolder.
 */
package com.dragonminez.champions.bossfight;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.logging.LogUtils;

import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.Set;

import net.minecraftforge.fml.loading.FMLPaths;

public final class BossFightConfig {
    public static final String PROPRIEDADE = "dragonminez.champions.bossfights";

    /**
     * Volatile, so values written inside the synchronized `recarregar` are seen by getters that
     * take no lock.
     */
    private static volatile boolean ativo = true;
    private static volatile boolean cenas = true;
    private static volatile boolean golpes = true;
    private static volatile boolean falas = true;
    private static volatile boolean finalizacao = true;
    private static volatile boolean barra = true;
    private static volatile Set<String> desativados = Set.of();
    private static volatile boolean lido;

    private BossFightConfig() {}

    public static Path pasta() {
        return FMLPaths.CONFIGDIR.get().resolve("dragonminez");
    }

    public static Path arquivo() {
        return pasta().resolve("bossfights.json");
    }

    public static boolean ativo() {
        garantir();
        // The property is read on every call, so changing it at runtime takes effect at once.
        String v = System.getProperty(PROPRIEDADE);
        if (v != null && "false".equalsIgnoreCase(v.trim())) return false;
        return ativo;
    }

    public static boolean ativo(String encontro) {
        // An encounter is off when everything is off or its id is listed.
        return ativo() && !desativados.contains(encontro);
    }

    public static boolean cenas() { garantir(); return cenas; }
    public static boolean golpes() { garantir(); return golpes; }
    public static boolean falas() { garantir(); return falas; }
    public static boolean finalizacao() { garantir(); return finalizacao; }
    public static boolean barra() { garantir(); return barra; }

    private static void garantir() {
        if (!lido) recarregar();
    }

    public static synchronized void recarregar() {
        // Set first, so `garantir` stops calling `recarregar` even after the early return when
        // paths are unavailable.
        lido = true;
        Path f;
        try {
            f = arquivo();
        } catch (RuntimeException semFml) {
            // FML paths are not available yet
            return;
        }

        // A missing, unreadable or non-object file falls back to the defaults, and the defaults
        // are written to that path only when no file exists there.
        JsonObject o = null;
        if (Files.isRegularFile(f)) {
            try (Reader rd = Files.newBufferedReader(f, StandardCharsets.UTF_8)) {
                var e = JsonParser.parseReader(rd);
                if (e.isJsonObject()) o = e.getAsJsonObject();
            } catch (Exception e) {
                LogUtils.getLogger().warn("[DMZ bossfight] {} ilegivel ({}), usando os padroes", f, e.toString());
            }
        }
        if (o == null) {
            o = padrao();
            if (!Files.exists(f)) {
                try {
                    Files.createDirectories(f.getParent());
                    Gson g = new GsonBuilder().setPrettyPrinting().create();
                    try (Writer w = Files.newBufferedWriter(f, StandardCharsets.UTF_8)) {
                        g.toJson(o, w);
                    }
                } catch (Exception e) {
                    LogUtils.getLogger().warn("[DMZ bossfight] nao gravou {}: {}", f, e.toString());
                }
            }
        }

        // A missing or non-primitive key keeps true; a string primitive other than "true", such as
        // "sim", reads as false.
        ativo = b(o, "ativo", true);
        cenas = b(o, "cenas", true);
        golpes = b(o, "golpes", true);
        falas = b(o, "falas", true);
        finalizacao = b(o, "finalizacao", true);
        barra = b(o, "barra", true);
        Set<String> d = new HashSet<>();
        if (o.has("desativados") && o.get("desativados").isJsonArray()) {
            for (JsonElement e : o.getAsJsonArray("desativados")) {
                // Non-primitive entries are skipped, and numbers are stored as their text.
                if (e.isJsonPrimitive()) d.add(e.getAsString());
            }
        }
        // The whole set is replaced by an immutable copy, so readers see either the old set or the
        // new one.
        desativados = Set.copyOf(d);

        BossFightDefs.pastaConfig(pasta().resolve("bossfights"));
    }

    private static JsonObject padrao() {
        JsonObject o = new JsonObject();
        o.addProperty("ativo", true);
        o.addProperty("cenas", true);
        o.addProperty("golpes", true);
        o.addProperty("falas", true);
        o.addProperty("finalizacao", true);
        o.addProperty("barra", true);
        o.add("desativados", new JsonArray());
        return o;
    }

    private static boolean b(JsonObject o, String k, boolean d) {
        JsonElement e = o.get(k);
        return e != null && e.isJsonPrimitive() ? e.getAsBoolean() : d;
    }
}

/*
 * Holds two on/off flags read lazily from a JSON file: ativo() loads on first use through
 * garantir, a system property PROPRIEDADE set to false forces it off without touching the file,
 * and sono() also needs ativo. usarArquivo swaps the file and marks the cache stale so the next
 * read reloads. recarregar returns an empty string on success or when the file is absent, and a
 * short message otherwise.
 */
package com.dragonminez.champions.lutascomuns;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraftforge.fml.loading.FMLPaths;

public final class LutasComunsConfig {

    public static final String PROPRIEDADE = "dragonminez.champions.lutascomuns";

    private static volatile boolean ativo = true;
    private static volatile boolean sono = true;

    private static volatile boolean lido;

    private static volatile Path arquivo;

    private LutasComunsConfig() {}

    public static boolean ativo() {
        garantir();
        String prop = System.getProperty(PROPRIEDADE);
        if (prop != null && "false".equalsIgnoreCase(prop.trim())) return false;
        return ativo;
    }

    public static boolean sono() {
        return ativo() && sono;
    }

    public static synchronized void usarArquivo(Path caminho) {
        arquivo = caminho;
        lido = false;
    }

    private static void garantir() {
        if (!lido) recarregar();
    }

    public static synchronized String recarregar() {
        // lido is set only once both flags hold their final values. A missing or broken file then
        // leaves both flags true and is not retried on each call.
        boolean novoAtivo = true;
        boolean novoSono = true;
        Path alvo = arquivo;
        try {
            if (alvo == null) {
                // With no file set, the default is dragonminez/lutas_comuns.json under the Forge
                // config directory.
                alvo = FMLPaths.CONFIGDIR.get()
                        .resolve("dragonminez").resolve("lutas_comuns.json");
            }
        } catch (RuntimeException | LinkageError semPasta) {
            return publicar(true, true, "sem pasta de config");
        }
        if (!Files.isRegularFile(alvo)) return publicar(true, true, "");
        try (Reader r = Files.newBufferedReader(alvo, StandardCharsets.UTF_8)) {
            JsonElement raiz = JsonParser.parseReader(r);
            if (!raiz.isJsonObject()) return publicar(true, true, "nao e um objeto");
            JsonObject obj = raiz.getAsJsonObject();
            novoAtivo = booleano(obj, "ativo", true);
            novoSono = booleano(obj, "sono", true);
        } catch (Exception json) {
            // The flags published are whatever had been read before the failure.
            return publicar(novoAtivo, novoSono, String.valueOf(json.getMessage()));
        }
        return publicar(novoAtivo, novoSono, "");
    }

    /**
     * lido is written after both flags, so a thread whose volatile read sees lido true also sees
     * the new flags.
     */
    private static String publicar(boolean novoAtivo, boolean novoSono, String resultado) {
        ativo = novoAtivo;
        sono = novoSono;
        lido = true;
        return resultado;
    }

    private static boolean booleano(JsonObject obj, String campo, boolean padrao) {
        JsonElement el = obj.get(campo);
        try {
            // An absent or non-primitive field falls back to padrao.
            return el != null && el.isJsonPrimitive() ? el.getAsBoolean() : padrao;
        } catch (RuntimeException naoEBooleano) {
            return padrao; // valor ruim não estraga o resto do arquivo
        }
    }
}

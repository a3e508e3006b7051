/*
 * Provides one typed data set named `nome`, read from a bundled JSON resource and overridden by a
 * same-named file in `pastaConfig` when that file exists and parses. `get` loads lazily, then at
 * most every 5 seconds compares the file's modification time and reloads when it differs.
 * `recarregar` rebuilds the value, while `definir` replaces it directly. `lerRecurso` is a
 * standalone helper that reads a resource as a JSON object.
 */
package com.dragonminez.champions.realidades.salas;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class DadosJar<T> {

    public static final Logger LOG = LoggerFactory.getLogger("DMZ Realidades rl2a");

    public static final Gson GSON = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();

    /**
     * When null, the config override is disabled; it is read again on every path lookup.
     */
    public static volatile Path pastaConfig;

    private final String nome;
    private final Class<T> tipo;
    private final Supplier<T> padrao;
    /**
     * Volatile so `get` can read it without taking the lock.
     */
    private volatile T atual;
    /**
     * `Long.MIN_VALUE` stands for "no config file".
     */
    private long mtime = Long.MIN_VALUE;
    private long conferido;

    public DadosJar(String nome, Class<T> tipo, Supplier<T> padrao) {
        this.nome = nome;
        this.tipo = tipo;
        this.padrao = padrao;
    }

    /**
     * Without a value it loads right away; otherwise it checks the file at most once per 5000 ms.
     * For example, with the last check at 10000, a call at 14000 skips the check and one at 15001
     * performs it.
     */
    public T get() {
        T dado = atual;
        long agora = System.currentTimeMillis();
        if (dado == null) {
            recarregar();
            return atual;
        }
        if (agora - conferido > 5000) {
            conferido = agora;
            // A reload happens when the file appears, disappears or has a different modification
            // time.
            if (mtimeConfig() != mtime) recarregar();
        }
        return atual;
    }

    /**
     * The jar value, or `padrao`, is the base; a config file that parses to non-null replaces it.
     * If the config can't be read, the previous value is kept when there is one, otherwise the jar
     * value.
     */
    public synchronized void recarregar() {
        T dado = lerJar();
        Path arquivo = arquivoConfig();
        long novoMtime = mtimeConfig();
        if (arquivo != null && novoMtime != Long.MIN_VALUE) {
            try (Reader reader = Files.newBufferedReader(arquivo, StandardCharsets.UTF_8)) {
                T doConfig = GSON.fromJson(reader, tipo);
                if (doConfig != null) dado = doConfig;
            } catch (Exception e) {
                LOG.warn("[Realidades] {} do config ilegível ({}); fica o anterior", nome, e.toString());
                if (atual != null) dado = atual;
            }
        }
        // The new mtime is stored even after a parse failure, so an unreadable file is not parsed
        // again until it changes.
        mtime = novoMtime;
        conferido = System.currentTimeMillis();
        atual = dado;
    }

    public synchronized void definir(T valor) {
        atual = valor;
        // Recording the current mtime keeps the next check in `get` from reloading over the
        // assigned value unless the file changes.
        mtime = mtimeConfig();
        conferido = System.currentTimeMillis();
    }

    private Path arquivoConfig() {
        Path pasta = pastaConfig;
        return pasta == null ? null : pasta.resolve(nome + ".json");
    }

    private long mtimeConfig() {
        Path arquivo = arquivoConfig();
        try {
            return arquivo != null && Files.isRegularFile(arquivo) ? Files.getLastModifiedTime(arquivo).toMillis() : Long.MIN_VALUE;
        } catch (Exception e) {
            return Long.MIN_VALUE;
        }
    }

    private T lerJar() {
        String recurso = "/data/dragonminez/realidades/" + nome + ".json";
        try (InputStream in = DadosJar.class.getResourceAsStream(recurso)) {
            if (in != null) {
                try (Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
                    T dado = GSON.fromJson(reader, tipo);
                    if (dado != null) return dado;
                }
            }
        } catch (Exception e) {
            LOG.warn("[Realidades] {} do jar ilegível: {}", recurso, e.toString());
        }
        // Reached when the resource is missing, parses to null or fails to read.
        return padrao.get();
    }

    /**
     * Returns null when the resource is missing, is not a JSON object or can't be read.
     */
    public static JsonObject lerRecurso(String recurso) {
        try (InputStream in = DadosJar.class.getResourceAsStream(recurso)) {
            if (in == null) return null;
            try (Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
                JsonElement el = JsonParser.parseReader(reader);
                return el.isJsonObject() ? el.getAsJsonObject() : null;
            }
        } catch (Exception e) {
            return null;
        }
    }
}

package com.dragonminez.champions.cabelov2;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraftforge.fml.loading.FMLPaths;

/** Lê o flag de cabelos V2 (padrão ligado), o pente e a distância de detalhe do champions_cabelos.json. */
public final class CabeloV2Config {

    private CabeloV2Config() {}

    private static boolean ligado = true;
    private static boolean pente = false;
    private static boolean lido;
    /** distância de detalhe do cabelo, limitada entre 4 e 128. */
    private static float detalheDistancia = 32f;

    /**
     * A value set through forcar wins over the file. A null override falls back to the file value.
     */
    public static boolean ligado() {
        ler();
        Boolean forcado = ligadoForcado;
        return forcado != null ? forcado : ligado;
    }
    public static boolean pente() {
        ler();
        Boolean forcado = penteForcado;
        return forcado != null ? forcado : pente;
    }
    public static float detalheDistancia() { ler(); return detalheDistancia; }

    /** valores forçados que sobrepõem os do arquivo; null usa o do arquivo. */
    private static volatile Boolean ligadoForcado;
    private static volatile Boolean penteForcado;
    /**
     * Either argument may be null to clear that override. The volatile fields are set without
     * taking the lock.
     */
    public static void forcar(Boolean ligadoValor, Boolean comPente) {
        ligadoForcado = ligadoValor;
        penteForcado = comPente;
    }

    private static Path arquivo() {
        return FMLPaths.CONFIGDIR.get().resolve("dragonminez").resolve("champions_cabelos.json");
    }

    /** lê o arquivo uma única vez, completando e gravando as chaves que faltam. */
    static synchronized void ler() {
        // lido is set before reading, so a failed read is never retried and the defaults stay in
        // effect.
        if (lido) return;
        lido = true;
        Path p = arquivo();
        Gson gson = new GsonBuilder().setPrettyPrinting().create();
        JsonObject o = new JsonObject();
        boolean quebrado = false;
        boolean faltou = false;
        try {
            if (Files.exists(p)) {
                o = gson.fromJson(Files.readString(p, StandardCharsets.UTF_8), JsonObject.class);
            }
            // Gson gives null for an empty file, which is then treated like a missing file.
            if (o == null) {
                o = new JsonObject();
            }
        } catch (Exception e) {
            o = new JsonObject();
            quebrado = true;
        }
        // completa as chaves que faltam, preservando o resto
        if (!o.has("cabelosV2")) { o.addProperty("cabelosV2", true); faltou = true; }
        if (!o.has("pente")) { o.addProperty("pente", false); faltou = true; }
        if (!o.has("detalheDistancia")) { o.addProperty("detalheDistancia", 32); faltou = true; }
        try {
            ligado = o.get("cabelosV2").getAsBoolean();
            pente = o.get("pente").getAsBoolean();
            // Clamped to the 4..128 range, e.g. 200 becomes 128 and 1 becomes 4.
            detalheDistancia = Math.max(4f, Math.min(128f, o.get("detalheDistancia").getAsFloat()));
        } catch (Exception e) {
            quebrado = true;
            ligado = true; // config quebrado não desliga os cabelos
            pente = false;
            detalheDistancia = 32f;
        }
        // A broken file is never overwritten. Only a readable file with missing keys is rewritten,
        // with the defaults added.
        if (faltou && !quebrado) {
            try {
                Files.createDirectories(p.getParent());
                Files.writeString(p, gson.toJson(o), StandardCharsets.UTF_8);
            } catch (Exception ignorado) {
                // falha ao gravar é ignorada; os valores em memória continuam valendo
            }
        }
    }

    /** grava o flag cabelosV2 no arquivo, preservando as outras chaves; devolve false se falhar. */
    public static synchronized boolean definirLigado(boolean valor) {
        // Runs the lazy read first, so that read can't later overwrite the value stored here.
        ler();
        Path p = arquivo();
        Gson gson = new GsonBuilder().setPrettyPrinting().create();
        try {
            JsonObject o = Files.exists(p)
                    ? gson.fromJson(Files.readString(p, StandardCharsets.UTF_8), JsonObject.class)
                    : new JsonObject();
            // An empty file parses to null. That counts as a failure, and nothing is written.
            if (o == null) throw new IllegalStateException("config de cabelos nula");
            o.addProperty("cabelosV2", valor);
            Files.createDirectories(p.getParent());
            Files.writeString(p, gson.toJson(o), StandardCharsets.UTF_8);
            // Memory changes only after the write succeeds.
            ligado = valor;
            return true;
        } catch (Exception falha) {
            return false;
        }
    }
}

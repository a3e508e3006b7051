package com.dragonminez.champions.rostos.client;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraftforge.fml.loading.FMLPaths;

/** Switches client-side do rig. Leitura preguiçosa e tolerante: config quebrada não pode tirar rosto de ninguém. */
public final class RostoConfig {
    private RostoConfig() {
    }

    /**
     * Also cleared in memory by RostoCliente.falhou().
     */
    static boolean ativo = true;
    static boolean reacoes = true;
    static boolean ultimates = true;
    static boolean roteiros = true;
    static boolean ocioso = true;
    // O chaveador dos rostos renovados.
    static boolean renovados = true;
    /**
     * Override EM MEMÓRIA do chaveador. {@code null} = quem manda é o {@code renovados} do json.
     * Não persiste.
     */
    private static Boolean renovadosForcado;
    static float distancia = 24f;
    private static boolean lido;

    public static boolean ativo() {
        ler();
        return ativo;
    }

    public static boolean renovados() {
        ler();
        Boolean f = renovadosForcado;
        return f != null ? f : renovados;
    }

    /**
     * Rig antigo: só com a propriedade de sistema {@code dragonminez.rostos.rigAntigo} e com os rostos
     * renovados e o rig ligados.
     */
    public static boolean rigAntigo() {
        // Boolean.getBoolean is true only when the property equals "true", ignoring case.
        return Boolean.getBoolean("dragonminez.rostos.rigAntigo") && renovados() && ativo();
    }

    static boolean reacoes() {
        ler();
        return reacoes;
    }

    static boolean ultimates() {
        ler();
        return ultimates;
    }

    static boolean roteiros() {
        ler();
        return roteiros;
    }

    static boolean ocioso() {
        ler();
        return ocioso;
    }

    static float distancia() {
        ler();
        return distancia;
    }

    static synchronized void ler() {
        if (lido) return;
        // Set first, so a broken file is read only once until reler().
        lido = true;
        Path p = FMLPaths.CONFIGDIR.get().resolve("dragonminez").resolve("champions_rostos.json");
        Gson gson = new GsonBuilder().setPrettyPrinting().create();
        com.google.gson.JsonObject o = new com.google.gson.JsonObject();
        boolean quebrado = false;
        try {
            if (Files.exists(p)) {
                o = gson.fromJson(Files.readString(p, StandardCharsets.UTF_8), com.google.gson.JsonObject.class);
            }
            // Gson returns null for an empty file, which is treated as an empty object.
            if (o == null) o = new com.google.gson.JsonObject();
        } catch (Exception e) {
            quebrado = true; // arquivo ruim não derruba nada: valem os defaults, sem regravar por cima
            o = new com.google.gson.JsonObject();
        }
        boolean faltou = false;
        if (!o.has("ativo")) { o.addProperty("ativo", true); faltou = true; }
        if (!o.has("distancia")) { o.addProperty("distancia", 24); faltou = true; }
        if (!o.has("reacoes")) { o.addProperty("reacoes", true); faltou = true; }
        if (!o.has("ultimates")) { o.addProperty("ultimates", true); faltou = true; }
        if (!o.has("roteiros")) { o.addProperty("roteiros", true); faltou = true; }
        if (!o.has("ocioso")) { o.addProperty("ocioso", true); faltou = true; }
        // Config sem "renovados": herda o valor de "ativo" (rig desligado → renovados=false).
        if (!o.has("renovados")) { o.addProperty("renovados", !o.has("ativo") || !o.get("ativo").isJsonPrimitive() || o.get("ativo").getAsBoolean()); faltou = true; }
        // On a wrong type, fields assigned before the bad one take the new values and later ones
        // keep their previous values.
        try {
            ativo = o.get("ativo").getAsBoolean();
            // Clamped to 4 through 96: 200 becomes 96, 1 becomes 4.
            distancia = Math.max(4f, Math.min(96f, o.get("distancia").getAsFloat()));
            reacoes = o.get("reacoes").getAsBoolean();
            ultimates = o.get("ultimates").getAsBoolean();
            roteiros = o.get("roteiros").getAsBoolean();
            ocioso = o.get("ocioso").getAsBoolean();
            renovados = o.get("renovados").getAsBoolean();
        } catch (Exception e) {
            quebrado = true; // tipo errado: não regrava
        }
        // Rewrites only when a key was added and nothing failed. The whole object is written back,
        // so unknown keys survive.
        if (faltou && !quebrado) {
            try {
                Files.createDirectories(p.getParent());
                Files.writeString(p, gson.toJson(o), StandardCharsets.UTF_8);
            } catch (Exception ignored) { /* falha ao gravar não impede a leitura */ }
        }
    }

    /**
     * Liga/desliga o rig e PERSISTE no json. Se a gravação falhar, nada muda e devolve {@code false}.
     */
    public static synchronized boolean definirAtivo(boolean valor) {
        ler();
        Path p = FMLPaths.CONFIGDIR.get().resolve("dragonminez").resolve("champions_rostos.json");
        Gson gson = new GsonBuilder().setPrettyPrinting().create();
        try {
            // Rereads the file instead of reusing cached values, so other keys on disk are
            // preserved. The in-memory value changes only after the write succeeds.
            com.google.gson.JsonObject o = Files.exists(p)
                    ? gson.fromJson(Files.readString(p, StandardCharsets.UTF_8), com.google.gson.JsonObject.class)
                    : new com.google.gson.JsonObject();
            if (o == null) throw new IllegalStateException("Config de rostos nula");
            o.addProperty("ativo", valor);
            Files.createDirectories(p.getParent());
            Files.writeString(p, gson.toJson(o), StandardCharsets.UTF_8);
            ativo = valor;
            return true;
        } catch (Exception falha) {
            org.slf4j.LoggerFactory.getLogger("rostos")
                    .warn("[rostos] Não foi possível salvar a preferência do painel", falha);
            return false;
        }
    }

    /**
     * Unlike definirAtivo, memory is updated even when the write fails; the method then returns
     * false.
     */
    public static synchronized boolean definirRenovados(boolean valor) {
        ler();
        Path p = FMLPaths.CONFIGDIR.get().resolve("dragonminez").resolve("champions_rostos.json");
        Gson gson = new GsonBuilder().setPrettyPrinting().create();
        try {
            com.google.gson.JsonObject o = Files.exists(p)
                    ? gson.fromJson(Files.readString(p, StandardCharsets.UTF_8), com.google.gson.JsonObject.class)
                    : new com.google.gson.JsonObject();
            if (o == null) throw new IllegalStateException("Config de rostos nula");
            o.addProperty("renovados", valor);
            Files.createDirectories(p.getParent());
            Files.writeString(p, gson.toJson(o), StandardCharsets.UTF_8);
            renovados = valor;
            return true;
        } catch (Exception falha) {
            org.slf4j.LoggerFactory.getLogger("rostos")
                    .warn("[rostos] Não foi possível salvar \"Rostos renovados\"", falha);
            renovados = valor; // o efeito em memória vale mesmo se o disco engasgou
            return false;
        }
    }

    /** Troca o chaveador em memória, sem regravar o json. {@code null} desfaz. */
    public static void forcarRenovados(Boolean b) {
        renovadosForcado = b;
    }

    /** Força rig e animação ociosa em memória, sem gravar no json. */
    public static void forcar(boolean rig, boolean viva) {
        // Reads first, so a later first read cannot overwrite the forced values. reler() still
        // can.
        ler();
        ativo = rig;
        ocioso = viva;
    }

    /** Volta ao disco na próxima leitura. */
    public static void reler() {
        // Current values stay until the next getter call rereads the file.
        lido = false;
    }
}

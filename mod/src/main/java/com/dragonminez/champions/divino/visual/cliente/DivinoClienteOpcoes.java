package com.dragonminez.champions.divino.visual.cliente;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.annotation.Nullable;

import net.minecraftforge.fml.loading.FMLPaths;

/**
 * Opções de visual divino guardadas só no cliente, em {@value #ARQUIVO}.
 */
public final class DivinoClienteOpcoes {
    private DivinoClienteOpcoes() {}

    /** Nome do arquivo de opções, dentro de config/dragonminez. */
    public static final String ARQUIVO = "divino_cliente.json";

    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    // Campo Boolean nullable: padrão só entra quando a leitura falha ou a chave não existe.
    // divino_cliente.json é arquivo local editável; null explícito não pode virar preferência via auto-unbox.
    static final class Valores { Boolean auraReagePassiva = true; }
    /**
     * Read once, on first use. Editing the file afterwards has no effect until restart.
     */
    private static volatile Valores v;
    private static volatile Boolean forcado;

    private static Valores v() {
        Valores c = v;
        if (c != null) return c;
        Valores lido;
        try {
            Path p = caminho();
            // A missing file leaves lido null, and the defaults apply. Gson also returns null for
            // empty content.
            lido = (p != null && Files.exists(p))
                    ? GSON.fromJson(Files.readString(p, StandardCharsets.UTF_8), Valores.class) : null;
        } catch (Exception | LinkageError erro) {
            // Any read or parse failure falls back to the defaults, including a linkage error when
            // FML is not loaded.
            lido = null;
        }
        v = lido == null ? new Valores() : lido;
        return v;
    }

    @Nullable
    private static Path caminho() {
        try {
            // Null when FML paths cannot be resolved. Then nothing is read or written.
            return FMLPaths.CONFIGDIR.get().resolve("dragonminez").resolve(ARQUIVO);
        } catch (RuntimeException | LinkageError erro) {
            return null;
        }
    }

    public static boolean auraReagePassiva() {
        Boolean f = forcado;
        if (f != null) return f;
        Boolean lida = v().auraReagePassiva;
        // An explicit null in the file counts as true, the same as the default.
        return lida == null || lida;
    }

    /**
     * Synchronized, so two saves cannot interleave their file writes.
     */
    public static synchronized void auraReagePassiva(boolean valor) {
        // Does not clear forcado. A value forced for tests still wins over this one.
        v().auraReagePassiva = valor;
        gravar();
    }

    /** Só para testes: sobrepõe a opção do arquivo; null volta a usar o arquivo. */
    public static void forcarParaTeste(@Nullable Boolean valor) {
        forcado = valor;
    }

    private static void gravar() {
        try {
            Path p = caminho();
            if (p == null) return;
            Files.createDirectories(p.getParent());
            // Write failures are ignored. The new value stays in memory for this session only.
            Files.writeString(p, GSON.toJson(v()), StandardCharsets.UTF_8);
        } catch (Exception ignored) {
        }
    }
}

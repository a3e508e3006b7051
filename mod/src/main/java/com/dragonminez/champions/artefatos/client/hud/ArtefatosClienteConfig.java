package com.dragonminez.champions.artefatos.client.hud;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraftforge.fml.loading.FMLPaths;

/**
 * Client preferences for the artifact HUD, stored in
 * {@code config/dragonminez/artefatos_cliente.json}. Read lazily and cached; a missing or
 * unreadable file falls back to the defaults.
 */
public final class ArtefatosClienteConfig {

    public static final String ARQUIVO = "artefatos_cliente.json";

    public static final float ESCALA_MIN = 0.75f;
    public static final float ESCALA_MAX = 1.5f;

    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    /**
     * Filled once on first read and never cleared, so the file is read at most once per session.
     * Setters change this same instance, and saves write it back.
     */
    private static volatile Valores cache;

    static final class Valores {
        Boolean selos = true;
        Boolean marca = true;
        Float escala = 1f;
    }

    private ArtefatosClienteConfig() {}

    private static Valores valores() {
        Valores atual = cache;
        if (atual != null) return atual;
        try {
            Path arquivo = caminho();
            atual = Files.exists(arquivo)
                    ? GSON.fromJson(Files.readString(arquivo, StandardCharsets.UTF_8), Valores.class)
                    : null;
        } catch (Exception quebrado) {
            atual = null;
        }
        // A missing file, a read or parse failure, or a parse that yields null all fall back to
        // fresh defaults. Those defaults are cached too, so the file is not retried.
        cache = atual = (atual != null ? atual : new Valores());
        return atual;
    }

    private static Path caminho() {
        return FMLPaths.CONFIGDIR.get().resolve("dragonminez").resolve(ARQUIVO);
    }

    /** Badge row on/off. Default on. */
    public static boolean selos() { return valores().selos == null || valores().selos; }

    /** Seal mark on/off. Default on. */
    public static boolean marca() { return valores().marca == null || valores().marca; }

    /**
     * The HUD scale, clamped to {@code [0.75, 1.5]}. Default {@code 1.0}, also used when the
     * stored value is missing or not finite.
     */
    public static float escala() {
        Float lida = valores().escala;
        // Clamp first, then snap to quarter steps: 1.1 gives round(4.4)/4 = 1.0, and 1.4 gives
        // round(5.6)/4 = 1.5.
        float limitada = lida == null || !Float.isFinite(lida) ? 1f
                : Math.max(ESCALA_MIN, Math.min(ESCALA_MAX, lida));
        // Snap to quarter steps.
        return Math.round(limitada * 4f) / 4f;
    }

    public static synchronized void selos(boolean valor) { valores().selos = valor; gravar(); }
    public static synchronized void marca(boolean valor) { valores().marca = valor; gravar(); }
    public static synchronized void escala(float valor) {
        // The stored value is clamped but not snapped. Snapping happens on read in escala().
        valores().escala = Math.max(ESCALA_MIN, Math.min(ESCALA_MAX, valor));
        gravar();
    }

    private static void gravar() {
        try {
            Path arquivo = caminho();
            Files.createDirectories(arquivo.getParent());
            Files.writeString(arquivo, GSON.toJson(valores()), StandardCharsets.UTF_8);
        } catch (Exception erro) {
            // A failed save is ignored.
        }
    }
}

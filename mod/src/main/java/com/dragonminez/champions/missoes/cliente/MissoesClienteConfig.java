/*
 * Loads the client options for the missions visuals lazily from a JSON file in the config
 * directory, caches them until recarregar clears the cache, and exposes each one through a getter.
 * Boolean options read true unless explicitly false, and several can also be switched off by a
 * system property equal to false. Reduced motion comes from the user config instead of this file.
 * A missing file is created with the defaults, while an unreadable one falls back to defaults
 * without being overwritten.
 */
package com.dragonminez.champions.missoes.cliente;

import com.dragonminez.common.config.ConfigManager;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraftforge.fml.loading.FMLPaths;

/** Client-side visual opt-ins/levels for the Missões surfaces. */
public final class MissoesClienteConfig {

    public static final String ARQUIVO = "missoes_cliente.json";

    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    /**
     * volatile, so a value cached by one thread is visible to others; null means the file is not
     * yet loaded.
     */
    private static volatile Valores v;

    /**
     * Boxed fields allow null from the JSON, and b and volumeMusica treat null as the default.
     */
    static final class Valores {
        Boolean cartoes = true;
        Boolean falas = true;
        Boolean chegada = true;
        Boolean ambiente = true;
        Boolean musica = true;
        Boolean rastreio = true;
        Boolean abaSagasNova = true;
        Boolean apresentacaoNova = true;
        Boolean abaSagasPolimento = true;
        Boolean fecho = true;
        Boolean paralelas = true;
        Float volumeMusica = 0.8f;
    }

    private MissoesClienteConfig() {
    }

    /**
     * Returns the cached values or reads the file once; any read or parse error is swallowed and
     * treated as an absent file.
     */
    private static Valores v() {
        Valores x = v;
        if (x != null) return x;
        Valores lidos = null;
        try {
            var arquivo = caminho();
            if (Files.exists(arquivo)) {
                lidos = GSON.fromJson(Files.readString(arquivo, StandardCharsets.UTF_8), Valores.class);
            }
        } catch (Exception ignorado) {
        }
        // v must hold the defaults before gravar runs, since gravar serializes v.
        if (lidos == null) {
            lidos = new Valores();
            v = lidos;
            gravar();
        }
        v = lidos;
        return lidos;
    }

    private static Path caminho() {
        return FMLPaths.CONFIGDIR.get().resolve("dragonminez").resolve(ARQUIVO);
    }

    /**
     * Null counts as enabled, so only an explicit false turns an option off.
     */
    private static boolean b(final Boolean bool) {
        return bool == null || bool;
    }

    /** Graceful-degradation: true absent/unparseable; muting only via explicit false. */
    public static boolean cartoes() {
        return b(v().cartoes);
    }

    public static boolean falas() {
        return b(v().falas);
    }

    public static boolean chegada() {
        return b(v().chegada);
    }

    public static boolean ambiente() {
        return b(v().ambiente);
    }

    public static boolean musica() {
        return b(v().musica);
    }

    public static boolean rastreio() {
        return b(v().rastreio);
    }

    public static boolean abaSagasNova() {
        // A system property "false" desliga a opção, seja qual for o valor do arquivo.
        if ("false".equalsIgnoreCase(System.getProperty("dragonminez.champions.sagasNova", ""))) return false;
        return b(v().abaSagasNova);
    }

    /** Per-user music volume; clamped 0..1, invalid values become the shipped default. */
    public static float volumeMusica() {
        Float bruto = v().volumeMusica;
        // NaN or infinite values become 0.8, and other values are clamped; for example, 1.5 gives
        // 1 and -0.2 gives 0.
        return bruto == null || !Float.isFinite(bruto) ? 0.8f : Math.max(0f, Math.min(1f, bruto));
    }

    /** User's reduced-motion option; false when the config can't be read. */
    public static boolean reduzido() {
        try {
            return ConfigManager.getUserConfig().isChampionsReducedMotion();
        } catch (RuntimeException ignorado) {
            return false;
        }
    }

    public static boolean abaSagasPolimento() {
        // As with abaSagasNova, a property equal to false in any letter case wins over the file.
        if ("false".equalsIgnoreCase(System.getProperty("dragonminez.champions.sagasPolimento", ""))) return false;
        return b(v().abaSagasPolimento);
    }

    public static boolean fecho() {
        if ("false".equalsIgnoreCase(System.getProperty("dragonminez.champions.missoesFecho", ""))) return false;
        return b(v().fecho);
    }

    public static boolean paralelas() {
        if ("false".equalsIgnoreCase(System.getProperty("dragonminez.champions.missoesParalelas", ""))) return false;
        return b(v().paralelas);
    }

    public static boolean apresentacaoNova() {
        if ("false".equalsIgnoreCase(System.getProperty("dragonminez.champions.apresentacaoNova", ""))) return false;
        return b(v().apresentacaoNova);
    }

    /**
     * Only clears the cache; the next getter call re-reads the file.
     */
    public static void recarregar() {
        v = null;
    }

    private static void gravar() {
        try {
            var arquivo = caminho();
            Files.createDirectories(arquivo.getParent());
            // Never overwrites an existing file, so an unparseable file stays as the user left it.
            if (!Files.exists(arquivo)) {
                Files.writeString(arquivo, GSON.toJson(v), StandardCharsets.UTF_8);
            }
        } catch (Exception ignorado) {
        }
    }
}

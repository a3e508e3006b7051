/*
 * Holds the settings for resuming failed rites and caches one shared instance read from a JSON
 * file with Gson. get() checks the file's modification time at most every two seconds and reloads
 * only when it changed, while carregar() swaps the cached instance and falls back to defaults when
 * the file is missing or unreadable. usarArquivo() points at another file and forces a reload on
 * the next get(); definir() pins an instance until it is cleared with null.
 */
package com.dragonminez.champions.sagasuper.ritos;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.minecraftforge.fml.loading.FMLPaths;

/** Config do 'tentar de novo' dos ritos. Arquivo: config/dragonminez/missoes/rito_retomada.json. */
public final class RitoRetomadaConfig {
    public String _comentario = "[V15-T7] Rito que falhou: o 'tentar de novo' (Y) retoma do passo em que caiu. ativo:false = recomeca do 1o passo (i16).";
    public boolean ativo = true;
    public List<String> prefixos = new ArrayList<>(List.of("beerus_rito_"));
    public List<String> missoes = new ArrayList<>();

    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();

    private static volatile RitoRetomadaConfig atual;
    private static volatile Path arquivo;
    private static volatile long dataVista = Long.MIN_VALUE;
    private static volatile long conferidoEm = 0L;

    public static void usarArquivo(Path novoArquivo) {
        arquivo = novoArquivo;
        atual = null;
        dataVista = Long.MIN_VALUE;
        conferidoEm = 0L;
    }

    static Path arquivo() {
        Path a = arquivo;
        if (a == null) a = FMLPaths.CONFIGDIR.get().resolve("dragonminez")
            .resolve("missoes").resolve("rito_retomada.json");
        return a;
    }

    public static RitoRetomadaConfig get() {
        RitoRetomadaConfig cfg = atual;
        long agora = System.currentTimeMillis();
        // Recheck when nothing is cached or over 2000 ms passed, e.g. conferidoEm 1000 and agora
        // 3500 gives 2500.
        if (cfg == null || agora - conferidoEm > 2000L) {
            conferidoEm = agora;
            // A missing file yields -1 and a failed check -2, so a file appearing or vanishing
            // also counts as a change.
            long d = data();
            if (cfg == null || d != dataVista) {
                carregar();
                cfg = atual;
            }
        }
        return cfg;
    }

    private static long data() {
        try {
            Path a = arquivo();
            return Files.isRegularFile(a) ? Files.getLastModifiedTime(a).toMillis() : -1L;
        } catch (Throwable t) {
            return -2L;
        }
    }

    public static synchronized String carregar() {
        // The time is recorded before reading, so a broken file is not parsed again until it is
        // modified.
        dataVista = data();
        try {
            Path a = arquivo();
            if (!Files.isRegularFile(a)) {
                atual = new RitoRetomadaConfig();
                return "";
            }
            try (Reader r = Files.newBufferedReader(a, StandardCharsets.UTF_8)) {
                atual = normalizar(GSON.fromJson(r, RitoRetomadaConfig.class));
                return "";
            }
        } catch (Throwable t) {
            // A config loaded earlier stays in use; the caller receives the exception message.
            if (atual == null) atual = new RitoRetomadaConfig();
            return String.valueOf(t.getMessage());
        }
    }

    /**
     * A null result or lists set to null in the JSON become defaults or empty lists, so vale can
     * loop over them.
     */
    static RitoRetomadaConfig normalizar(RitoRetomadaConfig c) {
        if (c == null) c = new RitoRetomadaConfig();
        if (c.prefixos == null) c.prefixos = new ArrayList<>();
        if (c.missoes == null) c.missoes = new ArrayList<>();
        return c;
    }

    public static RitoRetomadaConfig ler(String json) {
        return normalizar(GSON.fromJson(json, RitoRetomadaConfig.class));
    }

    public static String exemplo() {
        return GSON.toJson(new RitoRetomadaConfig()) + "\n";
    }

    public static void definir(RitoRetomadaConfig cfg) {
        atual = cfg == null ? null : normalizar(cfg);
        // Long.MAX_VALUE / 2 makes agora - conferidoEm negative, so get() never rechecks the file
        // while pinned.
        conferidoEm = cfg == null ? 0L : Long.MAX_VALUE / 2;
    }
}

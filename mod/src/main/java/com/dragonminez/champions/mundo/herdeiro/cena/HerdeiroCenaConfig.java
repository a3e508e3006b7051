package com.dragonminez.champions.mundo.herdeiro.cena;

import com.google.gson.Gson;

import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraftforge.fml.loading.FMLPaths;

import org.slf4j.LoggerFactory;

/**
 * Quais teatros rodam, e o quanto — {@code config/dragonminez/mundo/herdeiro_cena.json},
 * relido sempre que o arquivo muda.
 */
public final class HerdeiroCenaConfig {

    /** Chave geral da cena. */
    public boolean ativo = true;

    /** A nomeação. */
    public boolean nomeacao = true;

    public boolean curta = true;

    /** Os deuses vêm ao embate. */
    public boolean deusNoEmbate = true;

    public boolean protecao = true;

    /** Raio pra puxar a plateia ao redor do Herdeiro (0..128). */
    public double raioObservadores = 48.0;

    /** Segundos de combate (0..60). */
    public double combateSegundos = 6.0;

    /** 0..1.5 — volume da música da cena. */
    public double volumeMusica = 1.0;

    /** Folga em segundos (0..5). */
    public double folgaSegundos = 1.0;

    /**
     * Clamps every number into its documented range, both for defaults and after each read. A raio
     * of 200 in the file becomes 128.
     */
    void normalizar() {
        raioObservadores = Math.max(0.0, Math.min(128.0, raioObservadores));
        combateSegundos = Math.max(0.0, Math.min(60.0, combateSegundos));
        volumeMusica = Math.max(0.0, Math.min(1.5, volumeMusica));
        folgaSegundos = Math.max(0.0, Math.min(5.0, folgaSegundos));
    }

    /**
     * Starts from defaults, so get() has a value before the first read and even if every read
     * fails.
     */
    private static volatile HerdeiroCenaConfig atual = padrao();

    // MIN_VALUE = nunca leu; -1 = arquivo ausente; senão o mtime da última leitura.
    private static volatile long lidoEm = Long.MIN_VALUE;
    private static volatile Path arquivo;

    static HerdeiroCenaConfig padrao() {
        HerdeiroCenaConfig cfg = new HerdeiroCenaConfig();
        cfg.normalizar();
        return cfg;
    }

    /** A config atual — relê o arquivo se ele mudou, senão a última boa. Nunca explode. */
    public static HerdeiroCenaConfig get() {
        try {
            Path p = arquivo();
            // A missing file or a path that is not a regular file counts as -1. A deleted file
            // therefore resets to defaults once, not on every call.
            long mtime = p != null && Files.isRegularFile(p)
                    ? Files.getLastModifiedTime(p).toMillis() : -1L;
            // The test is inequality, not ordering, so a file swapped for an older copy is also
            // reread.
            if (mtime != lidoEm) {
                HerdeiroCenaConfig nova = mtime < 0 ? padrao() : ler(p);
                if (nova != null) atual = nova; // ilegível? mantém a anterior
                // Set even when the read failed, so a broken file is not reparsed until its mtime
                // changes again.
                lidoEm = mtime;
            }
        } catch (Exception | LinkageError e) {
            LoggerFactory.getLogger("DMZ/HerdeiroCena").warn("[HerdeiroCena] config: {}", e.toString());
        }
        return atual;
    }

    static HerdeiroCenaConfig ler(Path p) {
        try (Reader r = Files.newBufferedReader(p, StandardCharsets.UTF_8)) {
            HerdeiroCenaConfig cfg = new Gson().fromJson(r, HerdeiroCenaConfig.class);
            // Gson yields null for an empty file; that gives defaults instead of keeping the old
            // config.
            if (cfg == null) cfg = new HerdeiroCenaConfig();
            cfg.normalizar();
            return cfg;
        } catch (Exception e) {
            LoggerFactory.getLogger("DMZ/HerdeiroCena")
                    .warn("[HerdeiroCena] {} ilegível, mantendo a anterior: {}", p, e.toString());
            return null;
        }
    }

    private static Path arquivo() {
        if (arquivo != null) return arquivo;
        Path dir;
        try {
            dir = FMLPaths.CONFIGDIR.get();
        } catch (Throwable t) {
            dir = Path.of("config");
        }
        return arquivo = dir.resolve("dragonminez").resolve("mundo").resolve("herdeiro_cena.json");
    }

    /** Aponta o arquivo e zera o estado de leitura. */
    static void usarArquivo(Path p) {
        arquivo = p;
        // Long.MIN_VALUE never equals a real mtime or -1, so the next get() always rereads.
        lidoEm = Long.MIN_VALUE;
    }
}

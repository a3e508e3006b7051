/*
 * Persists everything under one base folder as JSON. Whole documents go through gravar, which
 * writes a .tmp sibling and moves it over the target. Event records are appended as one compact
 * JSON line each. Readers return null, or an object with its null fields filled, instead of
 * throwing. Closed weeks are saved with a SHA-256 line in hashes.log, and ficha backups are kept
 * to a fixed count.
 */
package com.dragonminez.champions.realidades.servidor;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * O disco. Tudo que sobrevive ao servidor passa por aqui, sempre pelo mesmo caminho:
 * gravar num {@code .tmp} e mover por cima.
 */
public final class Registros {

    /**
     * Pretty-printed, for whole documents. LINHA stays compact because each appended record must
     * fit on one line.
     */
    static final Gson GSON = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();

    // Uma linha por registro no JSONL: compacto
    static final Gson LINHA = new GsonBuilder().disableHtmlEscaping().create();

    /** Quantos backups da ficha ficam rodando. Passou disso, a mais velha some. */
    public static final int BACKUPS = 8;

    private final Path base;

    public Registros(Path base) {
        this.base = base;
    }

    public Path base() {
        return base;
    }

    /* ===== Base ===== */

    <T> T ler(String relativo, Class<T> tipo) {
        Path alvo = base.resolve(relativo);
        try {
            // A missing file, an I/O error and unparsable JSON all yield null, so callers cannot
            // tell them apart.
            if (!Files.exists(alvo)) return null;
            return GSON.fromJson(Files.readString(alvo, StandardCharsets.UTF_8), tipo);
        } catch (IOException | RuntimeException e) {
            RealidadesLog.aviso("registros: não li {}: {}", alvo, e.toString());
            return null;
        }
    }

    boolean gravar(String relativo, Object objeto) {
        // The trailing newline goes into the file after the JSON.
        return gravarTexto(relativo, GSON.toJson(objeto) + "\n");
    }

    boolean gravarTexto(String relativo, String texto) {
        Path alvo = base.resolve(relativo);
        try {
            Files.createDirectories(alvo.getParent());
            // Example: "estado.json" is written first to "estado.json.tmp" in the same folder, so
            // the move stays on one filesystem.
            Path tmp = alvo.resolveSibling(alvo.getFileName() + ".tmp");
            Files.writeString(tmp, texto, StandardCharsets.UTF_8);
            try {
                Files.move(tmp, alvo, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
            } catch (IOException e) {
                // Falls back to a plain replacing move when the atomic move throws, for example
                // where atomic moves are not supported.
                Files.move(tmp, alvo, StandardCopyOption.REPLACE_EXISTING);
            }
            return true;
        } catch (IOException | RuntimeException e) {
            RealidadesLog.aviso("registros: não gravei {}: {}", alvo, e.toString());
            return false;
        }
    }

    /**
     * Appends directly with no temporary file. Failures are only logged, so a record can be lost
     * silently.
     */
    void anexar(String relativo, String linha) {
        Path alvo = base.resolve(relativo);
        try {
            Files.createDirectories(alvo.getParent());
            Files.writeString(alvo, linha + "\n", StandardCharsets.UTF_8,
                    StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        } catch (IOException | RuntimeException e) {
            RealidadesLog.aviso("registros: não anexei em {}: {}", alvo, e.toString());
        }
    }

    /* ===== Estado do servidor ===== */

    public EstadoServidor estado() {
        EstadoServidor e = ler("estado.json", EstadoServidor.class);
        // A missing or unreadable file gives a fresh state, and every collection and string field
        // is made non-null.
        if (e == null) e = new EstadoServidor();
        if (e.viradas == null) e.viradas = new ArrayList<>();
        if (e.numeroUm == null) e.numeroUm = new LinkedHashMap<>();
        if (e.semana == null) e.semana = "";
        if (e.forcadoSemana == null) e.forcadoSemana = "";
        return e;
    }

    public void gravarEstado(EstadoServidor estado) {
        gravar("estado.json", estado);
    }

    /* ===== Linhas anexadas ===== */

    public void corrida(Object corrida) {
        anexar("corridas.jsonl", LINHA.toJson(corrida));
    }

    public void oficina(String semana, Object oficina) {
        // One file per week id, e.g. "oficina-2026-W19.jsonl".
        anexar("oficina-" + semana + ".jsonl", LINHA.toJson(oficina));
    }

    /* ===== Ranking: ao vivo, toda semana, hall ===== */

    public Ranking rankingVivo() {
        Ranking r = ler("ranking-vivo.json", Ranking.class);
        if (r == null) r = new Ranking();
        if (r.quadros == null) r.quadros = new LinkedHashMap<>();
        if (r.semana == null) r.semana = "";
        return r;
    }

    public void gravarRankingVivo(Ranking vivo) {
        gravar("ranking-vivo.json", vivo);
    }

    public Ranking.Hall hall() {
        Ranking.Hall h = ler("hall.json", Ranking.Hall.class);
        if (h == null) h = new Ranking.Hall();
        if (h.recordes == null) h.recordes = new LinkedHashMap<>();
        return h;
    }

    public void gravarHall(Ranking.Hall hall) {
        gravar("hall.json", hall);
    }

    public Ranking.Congelado semana(String id) {
        return ler("semanas/" + id + ".json", Ranking.Congelado.class);
    }

    /** Fecha uma semana: grava o JSON e anexa no hashes.log. Devolve o SHA-256 gravado. */
    public String gravarSemana(Ranking.Congelado semana) {
        // The hash covers the text returned by Ranking.jsonAssinado, not the pretty-printed file
        // that gravar writes.
        String paraHash = Ranking.jsonAssinado(semana);
        String hash = Ranking.sha256(paraHash);
        gravar("semanas/" + semana.semana + ".json", semana);
        // One line per close, in the form "<week> <hash> <congelado>". It is appended regardless
        // of gravar's return value.
        anexar("semanas/hashes.log", semana.semana + " " + hash + " " + semana.congelado);
        return hash;
    }

    /** Regrava o JSON da semana, sem anexar hash. */
    public void gravarPagos(Ranking.Congelado semana) {
        // Overwrites the same week file, so the hash already in hashes.log stays as it was at
        // close time.
        gravar("semanas/" + semana.semana + ".json", semana);
    }

    /* ===== Backup da ficha ===== */

    /**
     * Copia o {@code .dat} para {@code backups/} como {@code ficha-<etiqueta>.dat} e apara para
     * {@value #BACKUPS}, apagando as cópias mais antigas.
     */
    public boolean backup(Path dat, String etiqueta) {
        try {
            if (dat == null || !Files.exists(dat)) return false;
            Path pasta = base.resolve("backups");
            Files.createDirectories(pasta);
            // The same etiqueta overwrites its earlier copy. The copy gets a fresh modification
            // time, so it sorts as the newest.
            Files.copy(dat, pasta.resolve("ficha-" + etiqueta + ".dat"),
                    StandardCopyOption.REPLACE_EXISTING);
            List<Path> copias;
            try (var s = Files.list(pasta)) {
                copias = new ArrayList<>(s
                        .filter(p -> p.getFileName().toString().startsWith("ficha-")
                                && p.getFileName().toString().endsWith(".dat"))
                        .toList());
            }
            // Oldest modification time first; ties are broken by path so the order is stable.
            copias.sort(Comparator.comparingLong((Path p) -> p.toFile().lastModified())
                    .thenComparing(Path::toString));
            // Example: with BACKUPS 8 and 9 matching files, only the oldest one is deleted.
            while (copias.size() > BACKUPS) {
                Files.deleteIfExists(copias.remove(0));
            }
            return true;
        } catch (IOException | RuntimeException e) {
            RealidadesLog.aviso("registros: backup falhou: {}", e.toString());
            return false;
        }
    }
}

/*
 * Stores JSON text files by writing a temporary sibling, forcing it to disk and moving it over the
 * target, while keeping rotating copies of the last good version (.bak1 to .bak3, plus .bak-antigo
 * refreshed at most hourly). Files under the data folder, except journal.json, are queued in
 * PENDENTES and written by one daemon thread; other files are written on the caller's thread.
 * Reads return queued or in-flight content before anything on disk. When a file on disk is
 * unreadable, unparseable or empty under its registered key, the read picks the best backup, may
 * restore it after saving a copy of the bad file, and records the incident in a monthly audit log.
 * All queue state is guarded by the FILA monitor, which also carries the wakeups between writers,
 * the drain and the background thread.
 */
package com.dragonminez.champions.mundo;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class MundoArquivos {
    private static final Logger LOG = LoggerFactory.getLogger(MundoArquivos.class);
    private static final ZoneId BRT = ZoneId.of("America/Sao_Paulo");
    /**
     * 3,600,000 ms: renovarAntigo leaves .bak-antigo alone while its modification time is younger
     * than this.
     */
    private static final long ANTIGO_MS = 60L * 60L * 1000L;

    /**
     * BOM parses and, if registered in CADASTROS, has content under its key; VAZIO parses but that
     * key is missing, null or empty; RUIM is invalid UTF-8, not a JSON object or array, or a
     * registered file that is not an object; ILEGIVEL means the bytes could not be read at all.
     */
    private enum Estado {BOM, VAZIO, RUIM, ILEGIVEL}

    /**
     * Hook called with the target path just before each temporary, backup or preserved copy is
     * written; an IOException it throws aborts that write.
     */
    interface Sonda {
        void antes(Path arquivo) throws IOException;
    }

    /**
     * Pauses between re-evaluations of a file that stays ILEGIVEL: at most three reads, 100 ms and
     * then 200 ms apart.
     */
    private static final long[] RELEITURAS_MS = {100, 200};

    // Arquivo -> chave cujo conteúdo vazio indica um cadastro zerado ("" = o objeto inteiro)
    private static final Map<String, String> CADASTROS = Map.of(
            "faccoes.json", "contas",
            "universos.json", "contas",
            "candidatura.json", "candidatos",
            "contas.json", "contas",
            "tab.json", "");

    /**
     * Root of the data folder; while null, nothing is queued, the CADASTROS checks are skipped and
     * auditing does nothing.
     */
    private static Path dados;
    private static final Object FILA = new Object();
    /**
     * Newest content per path, in insertion order; the writer always takes the first entry, so the
     * oldest queued path goes to disk first.
     */
    private static final Map<Path, String> PENDENTES = new LinkedHashMap<>();
    /**
     * Path the writer has taken off the queue and is writing outside the lock, with its content
     * and start time; ler and esperarEmVoo consult these.
     */
    private static Path emVoo;
    private static String emVooConteudo;
    private static long emVooDesde;
    private static Thread gravador;
    /**
     * Keeps the shutdown hook registered only once, even when the writer thread is restarted.
     */
    private static boolean ganchoDeParada;

    private static boolean assincrono = true;

    /**
     * How long a synchronous write waits for an in-flight write of the same path, counted from
     * emVooDesde.
     */
    private static volatile long esperaMaxMs = 5000;

    static volatile Sonda sonda;

    private MundoArquivos() {
    }

    public static void definirDados(Path caminho) {
        dados = caminho;
    }

    public static Path dados() {
        return dados;
    }

    static void definirAssincrono(boolean valor) {
        assincrono = valor;
    }

    static void definirEsperaMaxMs(long ms) {
        esperaMaxMs = ms;
    }

    /**
     * Returns true for a queued write as soon as it is queued, not when it reaches disk; for a
     * synchronous write, true only after the file is on disk. The synchronous write runs while
     * holding FILA, so reads and the writer picking new work wait until it finishes.
     */
    public static boolean escreverAtomico(Path f, String conteudo) {
        if (!foraDoTick(f)) {
            synchronized (FILA) {
                // Queued content for f is older than this call; dropping it stops the writer from
                // later overwriting the newer text.
                PENDENTES.remove(f);
                // False when an in-flight write of f has exceeded esperaMaxMs; the content is then
                // neither written nor queued.
                if (!esperarEmVoo(f)) return false;
                try {
                    gravarAgora(f, conteudo);
                    return true;
                } catch (IOException e) {
                    LOG.error("[Mundo] não consegui gravar {}", f, e);
                    return false;
                }
            }
        }
        synchronized (FILA) {
            // Removing before putting moves a rewritten path to the end: with queue [a, b],
            // writing a again gives [b, a].
            PENDENTES.remove(f);
            PENDENTES.put(f, conteudo);
            // The thread is started lazily; notifyAll wakes it from FILA.wait() in gravarSempre.
            iniciarGravador();
            FILA.notifyAll();
        }
        return true;
    }

    /**
     * Waits until nothing is queued or in flight, rechecking the deadline at least every 200 ms;
     * wait releases FILA so the writer can keep working. On interrupt the flag is restored and the
     * current state is reported.
     */
    public static boolean drenar(long maxMs) {
        long fim = System.currentTimeMillis() + maxMs;
        synchronized (FILA) {
            while (!PENDENTES.isEmpty() || emVoo != null) {
                long falta = fim - System.currentTimeMillis();
                if (falta <= 0) {
                    LOG.error("[Mundo] a parada não conseguiu gravar: {}", PENDENTES.keySet());
                    return false;
                }
                try {
                    FILA.wait(Math.min(falta, 200));
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    return PENDENTES.isEmpty() && emVoo == null;
                }
            }
            return true;
        }
    }

    /**
     * Returns null when the file is missing, cannot be read, or is damaged with no usable backup.
     * An in-flight path is answered from emVooConteudo, and the writer cannot pick f while this
     * holds FILA, so disk is touched only when f is not being written.
     */
    public static String ler(Path f) {
        synchronized (FILA) {
            String pendente = PENDENTES.get(f);
            if (pendente != null) return pendente;
            if (f.equals(emVoo)) return emVooConteudo;
            try {
                return lerOuRestaurar(f);
            } catch (IOException e) {
                LOG.error("[Mundo] não consegui ler {}", f, e);
                return null;
            }
        }
    }

    // Arquivos da pasta de dados (exceto o journal) são gravados pela thread de fundo
    private static boolean foraDoTick(Path f) {
        return assincrono
                && dados != null
                && f.startsWith(dados)
                && !"journal.json".equals(f.getFileName().toString());
    }

    /**
     * Called holding FILA; wait releases it so the writer's finally can clear emVoo and notifyAll.
     * Example: emVooDesde 1000, esperaMaxMs 5000, now 4000 gives falta 2000, so it waits 50 ms and
     * rechecks; from 6000 on it returns false. An interrupt returns true, and the caller writes
     * anyway.
     */
    private static boolean esperarEmVoo(Path f) {
        while (f.equals(emVoo)) {
            long falta = emVooDesde + esperaMaxMs - System.currentTimeMillis();
            if (falta <= 0) {
                LOG.error("[Mundo] ===== O GRAVADOR ESTÁ PRESO em {} há {} ms: o disco está respondendo? Não espero mais. =====",
                        f, System.currentTimeMillis() - emVooDesde);
                return false;
            }
            try {
                FILA.wait(Math.min(falta, 50));
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return true;
            }
        }
        return true;
    }

    /**
     * Caller holds FILA. The thread is a daemon so it does not keep the JVM alive; the shutdown
     * hook gives queued writes up to 10 s.
     */
    private static void iniciarGravador() {
        if (gravador != null) return;
        Thread t = new Thread(MundoArquivos::laco, "Champions-MundoArquivos");
        t.setDaemon(true);
        t.start();
        gravador = t;
        if (!ganchoDeParada) {
            ganchoDeParada = true;
            Runtime.getRuntime().addShutdownHook(
                    new Thread(() -> drenar(10_000), "Champions-MundoArquivos-parada"));
        }
    }

    /**
     * If gravarSempre ends (interrupt or an escaped throwable), the slot is cleared and a new
     * thread is started when work is still queued.
     */
    private static void laco() {
        try {
            gravarSempre();
        } finally {
            synchronized (FILA) {
                gravador = null;
                if (!PENDENTES.isEmpty()) iniciarGravador();
            }
        }
    }

    /**
     * The disk write happens outside the lock, so queuing and reading are not blocked by a slow
     * disk. Any failure, Error included, is caught so the loop survives, and the content is
     * retried.
     */
    private static void gravarSempre() {
        while (true) {
            Path f;
            String c;
            boolean ok = false;
            synchronized (FILA) {
                while (PENDENTES.isEmpty()) {
                    try {
                        FILA.wait();
                    } catch (InterruptedException e) {
                        return;
                    }
                }
                var e = PENDENTES.entrySet().iterator().next();
                f = e.getKey();
                c = e.getValue();
                PENDENTES.remove(f);
                // Set before the lock is released, so between leaving the queue and reaching disk
                // the content is still visible to ler and esperarEmVoo.
                emVoo = f;
                emVooConteudo = c;
                emVooDesde = System.currentTimeMillis();
            }
            try {
                gravarAgora(f, c);
                ok = true;
            } catch (IOException | RuntimeException | Error e) {
                LOG.error("[Mundo] não consegui gravar {}; tento de novo", f, e);
            } finally {
                synchronized (FILA) {
                    emVoo = null;
                    emVooConteudo = null;
                    // Uma versão mais nova enfileirada nesse meio tempo tem prioridade
                    if (!ok) PENDENTES.putIfAbsent(f, c);
                    FILA.notifyAll();
                }
            }
            // After a failure the thread pauses 2 s before taking anything, so every other queued
            // file waits too.
            if (!ok) {
                try {
                    Thread.sleep(2000);
                } catch (InterruptedException e) {
                    return;
                }
            }
        }
    }

    /**
     * The temp file is synced before anything else is touched, so a crash before the final move
     * leaves the original intact. Only a BOM file is backed up and a RUIM one is saved as a .ruim-
     * copy; VAZIO and ILEGIVEL files are replaced without backup.
     */
    private static void gravarAgora(Path f, String conteudo) throws IOException {
        Files.createDirectories(f.getParent());

        Path tmp = irmao(f, ".tmp");
        gravarComFsync(tmp, conteudo.getBytes(StandardCharsets.UTF_8));

        if (Files.exists(f)) {
            Estado e = avaliar(f);
            // Only good contents enter the rotation, so an empty or corrupt file never pushes good
            // backups out.
            if (e == Estado.BOM) {
                rotacionar(f);
                renovarAntigo(f);
            } else if (e == Estado.RUIM) {
                preservar(f);
            }

        }
        moverAtomico(tmp, f);
    }

    /**
     * Moves .bak2 to .bak3, then .bak1 to .bak2, then copies the current file to .bak1; working
     * from the oldest end means nothing is overwritten before it has moved, and the old .bak3 is
     * discarded.
     */
    private static void rotacionar(Path f) throws IOException {
        for (int i = 2; i >= 1; i--) {
            Path backup = irmao(f, ".bak" + i);
            if (Files.exists(backup)) {
                Files.move(backup, irmao(f, ".bak" + (i + 1)), StandardCopyOption.REPLACE_EXISTING);
            }
        }
        copiarComFsync(f, irmao(f, ".bak1"));
    }

    private static void renovarAntigo(Path f) throws IOException {
        Path antigo = irmao(f, ".bak-antigo");
        if (Files.exists(antigo)
                && System.currentTimeMillis() - Files.getLastModifiedTime(antigo).toMillis() < ANTIGO_MS) {
            return;
        }
        copiarComFsync(f, antigo);
    }

    /**
     * The copy goes through its own temp sibling, such as contas.json.bak1.tmp, distinct from the
     * main file's contas.json.tmp, so a partial copy never replaces a backup.
     */
    private static void copiarComFsync(Path de, Path para) throws IOException {
        Path tmp = irmao(para, ".tmp");
        gravarComFsync(tmp, Files.readAllBytes(de));
        moverAtomico(tmp, para);
    }

    /**
     * write may take only part of the buffer, hence the loop; force(true) flushes content and
     * metadata before the caller's rename.
     */
    private static void gravarComFsync(Path f, byte[] bytes) throws IOException {
        Sonda t = sonda;
        if (t != null) t.antes(f);
        try (FileChannel ch = FileChannel.open(f, StandardOpenOption.CREATE,
                StandardOpenOption.WRITE, StandardOpenOption.TRUNCATE_EXISTING)) {
            ByteBuffer bb = ByteBuffer.wrap(bytes);
            while (bb.hasRemaining()) ch.write(bb);
            ch.force(true);
        }
    }

    /**
     * On a file system without atomic moves this falls back to a plain replacing move.
     */
    private static void moverAtomico(Path de, Path para) throws IOException {
        try {
            Files.move(de, para, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (IOException semAtomico) {
            // Sistema de arquivos sem movimento atômico: troca simples
            Files.move(de, para, StandardCopyOption.REPLACE_EXISTING);
        }
    }

    /**
     * irmao(/d/contas.json, ".bak1") gives /d/contas.json.bak1.
     */
    private static Path irmao(Path f, String sufixo) {
        return f.resolveSibling(f.getFileName() + sufixo);
    }

    /**
     * Missing file gives null, with a warning when backups exist, since deleting the main file
     * counts as a reset. BOM is read as is; ILEGIVEL reads a backup without touching the main
     * file. VAZIO or RUIM with a usable backup preserves the main file, then overwrites it with
     * that backup.
     */
    private static String lerOuRestaurar(Path f) throws IOException {
        if (!Files.exists(f)) {

            if (Files.exists(irmao(f, ".bak1"))) {
                LOG.warn("[Mundo] {} não existe, mas há backups ao lado: começo sem ele "
                        + "(apagar o principal é como se zera)", f);
            }
            return null;
        }

        Estado e = avaliarComReleitura(f);
        if (e == Estado.BOM) {
            return Files.readString(f, StandardCharsets.UTF_8);
        }

        // The main file is not overwritten here, because its bytes could not be read to be
        // preserved first.
        if (e == Estado.ILEGIVEL) {
            return doBackupSemTrocar(f, e, melhorBackup(f, e), "erro de disco ao ler");
        }

        Path origem = melhorBackup(f, e);
        if (origem == null) {

            // An empty registry with no usable backup is returned as it stands, so a file that
            // really was reset stays readable.
            if (e == Estado.VAZIO) return Files.readString(f, StandardCharsets.UTF_8);
            Path guardado = preservar(f);
            LOG.error("[Mundo] ===== DADOS PERDIDOS: {} está corrompido e NENHUM backup está legível. "
                    + "O arquivo ruim ficou em {}. Avise o administrador. =====", f, guardado);
            auditarIncidente("sem_backup", f, null, guardado, e);
            return null;
        }

        Path guardado = preservar(f);
        // Without a saved copy of the damaged file the overwrite is skipped and the backup is only
        // read.
        if (guardado == null) {
            return doBackupSemTrocar(f, e, origem,
                    "não consegui guardar o original antes de trocar");
        }
        // The backup text goes through the main file's temp sibling and an atomic move, like a
        // normal write.
        String conteudo = Files.readString(origem, StandardCharsets.UTF_8);
        Path tmp = irmao(f, ".tmp");
        gravarComFsync(tmp, conteudo.getBytes(StandardCharsets.UTF_8));
        moverAtomico(tmp, f);

        LOG.error("[Mundo] ===== RESTAURADO DO BACKUP: {} estava {}. Voltou de {} (gravado em {}): o que foi "
                        + "salvo depois disso se perdeu. O arquivo original ficou em {}. Avise o "
                        + "administrador. =====", f, e == Estado.VAZIO ? "sem conteúdo" : "corrompido",
                origem.getFileName(), Files.getLastModifiedTime(origem), guardado.getFileName());
        auditarIncidente("restaurado", f, origem, guardado, e);
        return conteudo;
    }

    // Lê o backup sem mexer no arquivo principal
    private static String doBackupSemTrocar(Path f, Estado e, Path origem, String porque) throws IOException {
        if (origem == null) {
            LOG.error("[Mundo] ===== NÃO CONSEGUI LER {} ({}) e NENHUM backup está legível. Nada foi trocado. "
                    + "Avise o administrador. =====", f, porque);
            auditarIncidente("leitura_falhou", f, null, null, e);
            return null;
        }
        // The main file stays damaged, so every later read of it logs and audits this again until
        // it is rewritten.
        LOG.error("[Mundo] ===== USANDO O BACKUP SEM RESTAURAR: {} ({}). O principal continua lá; o serviço "
                + "sobe com {}. Avise o administrador. =====", f, porque, origem.getFileName());
        auditarIncidente("restauracao_adiada", f, origem, null, e);
        return Files.readString(origem, StandardCharsets.UTF_8);
    }

    /**
     * Re-reads only while the result is ILEGIVEL: ILEGIVEL, 100 ms pause, ILEGIVEL, 200 ms pause,
     * then the third result is returned whatever it is. An interrupt returns ILEGIVEL with the
     * flag set.
     */
    private static Estado avaliarComReleitura(Path f) {
        Estado e = avaliar(f);
        for (long ms : RELEITURAS_MS) {
            if (e != Estado.ILEGIVEL) return e;
            try {
                Thread.sleep(ms);
            } catch (InterruptedException i) {
                Thread.currentThread().interrupt();
                return e;
            }
            e = avaliar(f);
        }
        return e;
    }

    /**
     * Checks .bak1 to .bak3, then .bak-antigo, and returns the first BOM one. Otherwise it returns
     * the first VAZIO one, but only when the main file is not itself VAZIO; RUIM and ILEGIVEL
     * backups are never chosen. Backups are judged under f's name, so contas.json.bak1 must also
     * have content under "contas".
     */
    private static Path melhorBackup(Path f, Estado principal) {

        Path legivel = null;
        for (String s : new String[]{".bak1", ".bak2", ".bak3", ".bak-antigo"}) {
            Path b = irmao(f, s);
            if (!Files.exists(b)) continue;
            Estado e = avaliarComo(b, f);
            if (e == Estado.BOM) return b;
            if (e == Estado.VAZIO && legivel == null) legivel = b;
        }

        // Trocar um principal vazio por um backup também vazio não adianta
        return principal == Estado.VAZIO ? null : legivel;
    }

    private static Estado avaliar(Path f) {
        return avaliarComo(f, f);
    }

    /**
     * arq supplies the bytes and nome picks the CADASTROS rule. The strict decoder throws on
     * malformed bytes instead of replacing them, so binary garbage is RUIM.
     */
    private static Estado avaliarComo(Path arq, Path nome) {
        byte[] bytes;
        try {
            bytes = Files.readAllBytes(arq);
        } catch (IOException | RuntimeException e) {
            LOG.warn("[Mundo] não consegui ler {}: {}", arq, e.toString());
            return Estado.ILEGIVEL;
        }
        JsonElement j;
        try {
            j = JsonParser.parseString(
                    StandardCharsets.UTF_8.newDecoder().decode(java.nio.ByteBuffer.wrap(bytes)).toString());
        } catch (CharacterCodingException | RuntimeException e) {

            return Estado.RUIM;
        }
        // A top-level scalar such as a bare number is RUIM.
        if (j == null || (!j.isJsonObject() && !j.isJsonArray())) return Estado.RUIM;

        // Files outside the data folder, or not listed in CADASTROS, are BOM whenever they parse
        // as an object or array.
        if (dados != null && nome.startsWith(dados)) {
            String chave = CADASTROS.get(nome.getFileName().toString());
            if (chave == null) return Estado.BOM;
            if (!j.isJsonObject()) return Estado.RUIM;
            JsonObject o = j.getAsJsonObject();
            // For tab.json the key is empty, so the whole object is checked: {} gives VAZIO.
            if (chave.isEmpty()) return o.size() == 0 ? Estado.VAZIO : Estado.BOM;
            JsonElement v = o.get(chave);
            // For contas.json, {"contas":[]} or no "contas" key gives VAZIO, while
            // {"contas":{"x":1}} gives BOM.
            boolean vazio = v == null || v.isJsonNull()
                    || (v.isJsonObject() && v.getAsJsonObject().size() == 0)
                    || (v.isJsonArray() && v.getAsJsonArray().size() == 0);
            return vazio ? Estado.VAZIO : Estado.BOM;
        }
        return Estado.BOM;
    }

    // Guarda uma cópia do arquivo ruim; reaproveita uma cópia idêntica já existente
    private static Path preservar(Path f) {
        try {
            byte[] bytes = Files.readAllBytes(f);
            String prefixo = f.getFileName() + ".ruim-";

            try (var ds = Files.newDirectoryStream(f.getParent(), prefixo + "*")) {
                for (Path p : ds) {
                    // Comparing sizes first avoids reading every copy in full.
                    if (Files.size(p) == bytes.length && Arrays.equals(Files.readAllBytes(p), bytes)) {
                        return p;
                    }
                }
            }
            String quando = ZonedDateTime.now(BRT).format(
                    DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss"));
            for (int i = 0; i < 1000; i++) {
                Path alvo = f.resolveSibling(prefixo + quando + (i == 0 ? "" : "-" + i));
                Sonda t = sonda;
                if (t != null) t.antes(alvo);
                try (FileChannel ch = FileChannel.open(alvo, StandardOpenOption.CREATE_NEW,
                        StandardOpenOption.WRITE)) {
                    ByteBuffer bb = ByteBuffer.wrap(bytes);
                    while (bb.hasRemaining()) ch.write(bb);
                    ch.force(true);
                    return alvo;
                } catch (FileAlreadyExistsException ignorado) {
                }
            }
            return null;
        } catch (IOException e) {
            LOG.error("[Mundo] não consegui guardar o arquivo ruim {}", f, e);
            return null;
        }
    }

    /**
     * The file is recorded by full path; the backup and the saved copy by file name only, and only
     * when present.
     */
    private static void auditarIncidente(String evento, Path f, Path origem, Path guardado, Estado e) {
        JsonObject o = new JsonObject();
        o.addProperty("arquivo", f.toString());
        o.addProperty("estado", e.name());
        if (origem != null) o.addProperty("origem", origem.getFileName().toString());
        if (guardado != null) o.addProperty("guardado", guardado.getFileName().toString());
        auditar("arquivos", evento, o);
    }

    /**
     * Appends one JSON line per event to dados/auditoria/<sistema>-<yyyy-MM>.jsonl, with the month
     * taken in São Paulo time so files roll over monthly. With dados null nothing is written or
     * logged; a failed append is logged, not thrown, and the info line is still emitted.
     */
    public static void auditar(String sistema, String evento, JsonObject dadosEvento) {
        if (dados == null) return;
        ZonedDateTime agora = ZonedDateTime.now(BRT);
        JsonObject o = new JsonObject();
        o.addProperty("t", agora.format(DateTimeFormatter.ISO_OFFSET_DATE_TIME));
        o.addProperty("sistema", sistema);
        o.addProperty("evento", evento);
        if (dadosEvento != null) o.add("dados", dadosEvento);
        Path f = dados.resolve("auditoria").resolve(sistema + "-"
                + agora.format(DateTimeFormatter.ofPattern("yyyy-MM")) + ".jsonl");
        try {
            Files.createDirectories(f.getParent());
            // Appended directly rather than through the queue or the temp-and-move path, and each
            // record ends with a newline so the file stays one JSON object per line.
            Files.writeString(f, o + "\n", StandardCharsets.UTF_8,
                    StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        } catch (IOException e) {
            LOG.error("[Mundo] auditoria falhou: {}", o, e);
        }

        LOG.info("[Mundo] {} {} {}", sistema, evento, dadosEvento == null ? "" : dadosEvento);
    }
}

package com.dragonminez.champions.arquivos;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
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
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;
import java.util.zip.GZIPInputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Gravação atômica na mesma pasta + fila assíncrona + rodízio de três backups
 * (.bak1/.bak2/.bak3) e um antigo (.bak-antigo, renovado no máximo uma vez por
 * hora). Ao conferir: corrompido ou vazio com backup bom → restaura e guarda o
 * ruim; sem backup legível → guarda o ruim e avisa. */
public final class ArquivoSeguro {

    private static final Logger LOG = LoggerFactory.getLogger(ArquivoSeguro.class);
    /**
     * Timestamps in saved copies, the lock file and the audit log use this zone.
     */
    private static final ZoneId BRT = ZoneId.of("America/Sao_Paulo");
    private static final long ANTIGO_MS = 60L * 60L * 1000L;
    /** Mais novo primeiro. */
    private static final String[] BACKUPS = {".bak1", ".bak2", ".bak3", ".bak-antigo"};
    /** "pasta/arquivo" → chave do objeto raiz que, vazia, marca o arquivo
     * como VAZIO. */
    private static final Map<String, String> CADASTROS = Map.of(
            "titulos/jogadores.json", "contas",
            "torneios/historico.json", "campeoes"
    );
    /** Sufixo da trava que bloqueia pagamentos até a staff conferir. */
    public static final String SUFIXO_TRAVA = ".trava-pagamento";

    /**
     * VAZIO: parsed, but the registry key is empty. ILEGIVEL: the read itself failed.
     */
    private enum Estado { BOM, VAZIO, RUIM, ILEGIVEL }

    public enum Resultado {
        AUSENTE,
        /** O disco respondeu e o arquivo é bom. */
        BOM,
        RESTAURADO,
        PERDIDO,
        /** Não deu para conferir agora (gravador preso, disco fora, erro
         * inesperado): nada foi trocado. */
        SEM_CONFERIR
    }

    /** Ponto de injeção de erro: roda antes de tocar o disco. Subir uma
     * exceção aqui simula o disco falhando exatamente naquele ponto. */
    interface Sonda { void antes(Path arquivo) throws IOException; }

    private static final Object FILA = new Object();
    /**
     * Guarded by FILA; insertion order is the order in which the writer saves.
     */
    private static final Map<Path, byte[]> PENDENTES = new LinkedHashMap<>();
    /** Arquivo que o gravador está salvando AGORA (pode estar preso numa
     * chamada de I/O do disco). Segue sendo dono dele: nada de manutenção ou
     * gravação direta mexem nele até ele largar. */
    private static Path emVoo;
    /**
     * Read and written only under FILA.
     */
    private static long emVooDesde;
    private static Thread gravador;
    private static boolean ganchoDeParada;
    private static volatile boolean filaLigada;
    private static volatile Path auditoria;
    /** Travas repartidas pelo hash do caminho: o mesmo arquivo sempre cai na
     * mesma trava. */
    private static final ReentrantLock[] LISTRAS = new ReentrantLock[64];
    /** Nunca se espera por um arquivo para sempre: acima disso o arquivo
     * está preso (disco travado). Vale para a espera pelo gravador e para a
     * espera da trava. */
    private static volatile long esperaMaxMs = 5000L;
    /** Tempos das releituras ao conferir um arquivo ILEGÍVEL (disco engasgado). */
    private static final long[] RELEITURAS_MS = {100L, 200L};

    /** Trava do arquivo. floorMod normaliza o hash negativo. */
    private static ReentrantLock listra(Path caminho) {
        return LISTRAS[Math.floorMod(caminho.hashCode(), LISTRAS.length)];
    }

    static {
        for (int i = 0; i < LISTRAS.length; i++) LISTRAS[i] = new ReentrantLock();
    }

    static volatile Sonda sonda;

    private ArquivoSeguro() {
    }

    /**
     * Turning the queue off does not flush what is already pending; the writer keeps working
     * through it.
     */
    public static void ligarFila(boolean ligada) {
        filaLigada = ligada;
    }

    public static void definirAuditoria(Path jsonl) {
        auditoria = jsonl;
    }

    static void definirEsperaMaxMs(long ms) {
        esperaMaxMs = ms;
    }

    /** Espera a fila esvaziar por no máximo {@code maxMs}. Devolve true se e
     * só se a fila esvaziou e nada está sendo gravado. */
    public static boolean drenar(long maxMs) {
        long fim = System.currentTimeMillis() + maxMs;
        while (true) {
            synchronized (FILA) {
                if (PENDENTES.isEmpty() && emVoo == null) return true;
                long falta = fim - System.currentTimeMillis();
                if (falta <= 0) {
                    LOG.error("[Arquivos] a parada não conseguiu gravar: {}", PENDENTES.keySet());
                    return false;
                }
                try {
                    // Waits in slices of at most 200 ms; notifyAll from the writer wakes it
                    // sooner.
                    FILA.wait(Math.min(falta, 200L));
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    // An interruption ends the wait and reports the current state.
                    return PENDENTES.isEmpty() && emVoo == null;
                }
            }
        }
    }

    /** Agrupa gravações do mesmo arquivo em uma só. Com a fila desligada,
     * grava na hora. */
    public static void enfileirar(Path arquivo, String conteudo) {
        enfileirar(arquivo, conteudo.getBytes(StandardCharsets.UTF_8));
    }

    public static void enfileirar(Path arquivo, byte[] conteudo) {
        // Normalizing makes every path to the same file share one PENDENTES key and one stripe.
        Path f = arquivo.toAbsolutePath().normalize();
        if (!filaLigada) {
            try {
                gravar(f, conteudo);
                return;
            } catch (IOException e) {
                LOG.error("[Arquivos] não consegui gravar {}; vai para a fila", f, e);
            }
        }
        synchronized (FILA) {
            // A versão mais nova substitui a pendente. {@code put} atualizaria
            // o valor MAS MANTERIA o lugar antigo; remover e recolocar move
            // para o fim, para a ordem entre arquivos seguir a ordem dos
            // pedidos.
            PENDENTES.remove(f);
            PENDENTES.put(f, conteudo);
            iniciarGravador();
            FILA.notifyAll();
        }
    }

    /** Síncrona. Tira da fila a versão pendente deste arquivo (esta é mais
     * nova) e espera o gravador largá-lo; se não conseguir gravar, a versão
     * tirada volta à fila. */
    public static void gravar(Path arquivo, String conteudo) throws IOException {
        gravar(arquivo, conteudo.getBytes(StandardCharsets.UTF_8));
    }

    public static void gravar(Path arquivo, byte[] conteudo) throws IOException {
        Path f = arquivo.toAbsolutePath().normalize();
        byte[] naFila;
        boolean livre;
        synchronized (FILA) {
            naFila = PENDENTES.remove(f);
            // Must run inside the FILA block: FILA.wait releases the monitor while waiting, and
            // taking the entry in the same block keeps the writer from picking up the version that
            // was just removed.
            livre = esperarEmVoo(f);
        }
        boolean gravou = false;
        try {
            // The wait for the writer comes before the stripe lock, because the writer holds that
            // lock for the whole write.
            if (livre && pegar(listra(f))) {
                try {
                    escrever(f, conteudo);
                    gravou = true;
                } finally {
                    listra(f).unlock();
                }
            } else {
                // Thrown inside the try so that the finally puts the removed version back.
                throw new IOException("o gravador está preso em " + f);
            }
        } finally {
            // Não gravou → recoloca o que tirou; sem isso a versão se perderia.
            // putIfAbsent: se alguém enfileirou uma versão mais nova
            // depois, essa é que vale.
            if (!gravou && naFila != null) {
                devolver(f, naFila);
            }
        }
    }

    /** Grava já a versão deste arquivo que estiver na fila, depois de o
     * gravador largá-lo. Se o gravador está preso ou a gravação falha, a
     * pendência volta à fila. */
    public static void descarregar(Path arquivo) {
        Path f = arquivo.toAbsolutePath().normalize();
        byte[] naFila;
        boolean livre;
        synchronized (FILA) {
            naFila = PENDENTES.remove(f);
            livre = esperarEmVoo(f);
        }
        if (naFila == null) return; // nada na fila
        boolean gravou = false;
        try {
            if (livre && pegar(listra(f))) {
                try {
                    escrever(f, naFila);
                    gravou = true;
                } finally {
                    listra(f).unlock();
                }
            } else {
                LOG.error("[Arquivos] o gravador está preso; {} fica na fila", f);
            }
        } catch (IOException | RuntimeException e) {
            LOG.error("[Arquivos] não consegui gravar {}; volta para a fila", f, e);
        } finally {
            if (!gravou) devolver(f, naFila);
        }
    }

    /** Remove o arquivo e os backups sob a mesma trava e sem o gravador no
     * meio. Erro de disco sobe (o chamador precisa saber). */
    public static void apagar(Path arquivo) throws IOException {
        Path f = arquivo.toAbsolutePath().normalize();
        boolean livre;
        synchronized (FILA) {
            // The pending version is dropped here and not put back, even if the lock is not
            // obtained afterwards.
            PENDENTES.remove(f);
            livre = esperarEmVoo(f);
        }
        if (!livre || !pegar(listra(f))) {
            throw new IOException("o gravador está preso em " + f);
        }
        try {
            Files.deleteIfExists(f);
            for (String s : BACKUPS) Files.deleteIfExists(irmao(f, s));
        } finally {
            listra(f).unlock();
        }
    }

    /** Espera (com FILA tomada) enquanto o gravador está salvando ESTE
     * arquivo. Devolve {@code false} se o gravador passou do tempo: um
     * arquivo preso não pode travar quem chama. */
    private static boolean esperarEmVoo(Path f) {
        while (f.equals(emVoo)) {
            // The deadline counts from when the writer took the file, not from when this call
            // began: with esperaMaxMs 5000 and a write 4000 ms old, the wait is at most 1000 ms.
            long falta = emVooDesde + esperaMaxMs - System.currentTimeMillis();
            if (falta <= 0) {
                LOG.error("[Arquivos] ===== O GRAVADOR ESTÁ PRESO em {} há {} ms: o disco está respondendo? Não espero mais. =====",
                        f, System.currentTimeMillis() - emVooDesde);
                return false;
            }
            try {
                // Short slices re-check the deadline; notifyAll from the writer ends the wait as
                // soon as it lets go of the file.
                FILA.wait(Math.min(falta, 50L));
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            }
        }
        return true;
    }

    /** Tenta a trava do arquivo por no máximo {@code esperaMaxMs} (o mesmo
     * limite da espera pelo gravador). Uma interrupção não encurta a espera:
     * tenta de novo no tempo que resta e repõe a interrupção no fim. */
    private static boolean pegar(ReentrantLock l) {
        long fim = System.currentTimeMillis() + esperaMaxMs;
        boolean interrompida = false;
        try {
            while (true) {
                try {
                    long falta = fim - System.currentTimeMillis();
                    // After an interruption the deadline may already have passed; with 0, tryLock
                    // tries once without waiting.
                    if (l.tryLock(Math.max(falta, 0), TimeUnit.MILLISECONDS)) {
                        return true;
                    }
                    LOG.error("[Arquivos] ===== O GRAVADOR ESTÁ PRESO: não consegui a trava de disco em {} ms. =====",
                            esperaMaxMs);
                    return false;
                } catch (InterruptedException e) {
                    interrompida = true;
                }
            }
        } finally {
            if (interrompida) Thread.currentThread().interrupt();
        }
    }

    /** Volta à fila o arquivo que não foi salvo. Se outra versão entrou no
     * lugar enquanto isso, a mais nova vale e fica. */
    private static void devolver(Path f, byte[] c) {
        synchronized (FILA) {
            PENDENTES.putIfAbsent(f, c);
            iniciarGravador();
            FILA.notifyAll();
        }
    }

    private static void iniciarGravador() {
        // Every caller holds FILA, so only one writer thread exists at a time.
        if (gravador != null) return;
        Thread t = new Thread(ArquivoSeguro::laco, "DMZ-ArquivoSeguro");
        // A daemon thread does not keep the JVM alive; the shutdown hook drains the queue instead.
        t.setDaemon(true);
        t.setPriority(Thread.NORM_PRIORITY - 1);
        t.start();
        gravador = t;
        // The hook is registered only once per JVM, even when the writer thread is recreated.
        if (!ganchoDeParada) {
            ganchoDeParada = true;
            // Na parada, espera até 10 s a fila descer para o disco.
            Runtime.getRuntime().addShutdownHook(new Thread(() -> ArquivoSeguro.drenar(10_000L), "DMZ-ArquivoSeguro-parada"));
        }
    }

    private static void laco() {
        try {
            gravarSempre();
        } finally {
            synchronized (FILA) {
                gravador = null;
                // Fim abrupto (erro não previsto ou interrupção): se a fila não
                // ficou vazia, sobe outro gravador.
                if (!PENDENTES.isEmpty()) iniciarGravador();
            }
        }
    }

    /** Laço do gravador: tira o pedido mais antigo da fila e grava. Não
     * desiste: se a gravação falha, o pedido volta à fila e tenta de novo
     * depois de 2 s. */
    private static void gravarSempre() {
        while (true) {
            Path f;
            byte[] c;
            synchronized (FILA) {
                while (PENDENTES.isEmpty()) {
                    try {
                        FILA.wait();
                    } catch (InterruptedException e) {
                        // Ending here hands control to laco, which starts a new writer if anything
                        // is still pending.
                        return;
                    }
                }
                // LinkedHashMap iterates in insertion order, so this is the oldest request.
                Map.Entry<Path, byte[]> e = PENDENTES.entrySet().iterator().next();
                f = e.getKey();
                c = e.getValue();
                PENDENTES.remove(f);
                // Removing the entry and marking it in flight happen under the same FILA lock, so
                // another thread always sees the file either pending or in flight, never neither.
                emVoo = f;
                emVooDesde = System.currentTimeMillis();
            }
            boolean ok = false;
            ReentrantLock l = listra(f);
            // The writer waits for the stripe without a time limit; only the callers that use
            // pegar give up after esperaMaxMs.
            l.lock();
            try {
                escrever(f, c);
                ok = true;
            } catch (IOException | RuntimeException | Error e) {
                LOG.error("[Arquivos] não consegui gravar {}; tento de novo", f, e);
            } finally {
                l.unlock();
                // Zera o "em voo" e avisa quem espera pelo arquivo ANTES de
                // dormir. Se não gravou, o pedido volta à fila, a menos que
                // uma versão mais nova já esteja lá.
                synchronized (FILA) {
                    emVoo = null;
                    if (!ok) PENDENTES.putIfAbsent(f, c);
                    FILA.notifyAll();
                }
            }
            if (!ok) {
                try {
                    // The pause keeps a failing disk from being retried in a tight loop; the
                    // request is already back in the queue.
                    Thread.sleep(2000L);
                } catch (InterruptedException e) {
                    return;
                }
            }
        }
    }

    /** Grava num temporário, rotaciona os backups e substitui o principal
     * por movimento atômico. Nunca sobrescreve o principal direto. */
    private static void escrever(Path f, byte[] conteudo) throws IOException {
        Files.createDirectories(f.getParent());
        Path tmp = irmao(f, ".tmp");
        // The new content goes to disk before anything is rotated; if this write fails, the main
        // file and the backups stay as they were.
        gravarComFsync(tmp, conteudo);
        if (Files.exists(f)) {
            // The current main is judged before the rotation so that a corrupted main never
            // becomes .bak1 and pushes a good backup out of the rotation.
            Estado e = avaliar(f, f);
            if (e == Estado.BOM) {
                rotacionar(f);
                renovarAntigo(f);
            } else if (e == Estado.RUIM) {
                // Corrompido: não entra no rodízio nem apaga os backups bons;
                // guarda uma cópia antes de o substituir.
                preservar(f);
            }
            // VAZIO ou ILEGÍVEL: grava por cima sem mexer nos backups.
        }
        moverAtomico(tmp, f);
    }

    private static void rotacionar(Path f) throws IOException {
        // Goes from the oldest to the newest (.bak2→.bak3, then .bak1→.bak2) so that no backup is
        // overwritten before it has moved; the previous .bak3 is discarded.
        for (int i = 2; i >= 1; i--) {
            Path a = irmao(f, ".bak" + i);
            if (Files.exists(a)) {
                Files.move(a, irmao(f, ".bak" + (i + 1)), StandardCopyOption.REPLACE_EXISTING);
            }
        }
        copiarComFsync(f, irmao(f, ".bak1"));
    }

    /** O antigo só é renovado se tiver mais de uma hora. */
    private static void renovarAntigo(Path f) throws IOException {
        Path antigo = irmao(f, ".bak-antigo");
        if (Files.exists(antigo)
                && System.currentTimeMillis() - Files.getLastModifiedTime(antigo).toMillis() < ANTIGO_MS) {
            return;
        }
        copiarComFsync(f, antigo);
    }

    private static void copiarComFsync(Path de, Path para) throws IOException {
        // The temp file takes the target's name, as in x.json.bak1.tmp, so it does not clash with
        // x.json.tmp, which still holds the new content waiting to be moved.
        Path tmp = irmao(para, ".tmp");
        gravarComFsync(tmp, Files.readAllBytes(de));
        moverAtomico(tmp, para);
    }

    /** fsync explícito: num corte de energia, ATOMIC_MOVE sem sincronizar
     * antes pode deixar o nome válido com blocos zerados. */
    private static void gravarComFsync(Path f, byte[] b) throws IOException {
        Sonda t = sonda;
        if (t != null) t.antes(f);
        try (FileChannel ch = FileChannel.open(f,
                StandardOpenOption.CREATE,
                StandardOpenOption.WRITE,
                StandardOpenOption.TRUNCATE_EXISTING)) {
            ByteBuffer bb = ByteBuffer.wrap(b);
            while (bb.hasRemaining()) ch.write(bb);
            // force(true) also flushes file metadata.
            ch.force(true);
        }
    }

    private static void moverAtomico(Path de, Path para) throws IOException {
        try {
            Files.move(de, para,
                    StandardCopyOption.REPLACE_EXISTING,
                    StandardCopyOption.ATOMIC_MOVE);
        } catch (IOException semAtomico) {
            // Sem movimento atômico: troca comum.
            Files.move(de, para, StandardCopyOption.REPLACE_EXISTING);
        }
    }

    private static Path irmao(Path f, String sufixo) {
        // "jogadores.json" plus ".bak1" gives "jogadores.json.bak1" in the same folder.
        return f.resolveSibling(f.getFileName() + sufixo);
    }

    // ── Leitura, validação e restauração ─────────────────────────────

    /** Confere o arquivo sob a sua trava: primeiro grava a versão que estiver
     * na fila, depois avalia e, se preciso, restaura de um backup. */
    public static Resultado conferir(Path arquivo) {
        Path f = arquivo.toAbsolutePath().normalize();
        byte[] naFila;
        boolean livre;
        synchronized (FILA) {
            naFila = PENDENTES.remove(f);
            livre = esperarEmVoo(f);
        }
        if (!livre || !pegar(listra(f))) {
            // Gravador preso: não julga o principal. O que estava na fila
            // volta intacto, e o resultado diz que não conferiu.
            if (naFila != null) devolver(f, naFila);
            LOG.error("[Arquivos] o gravador está preso: não confiro {}", f);
            // SEM_CONFERIR only when the file exists; nothing was judged or replaced.
            return Files.exists(f) ? Resultado.SEM_CONFERIR : Resultado.AUSENTE;
        }
        try {
            // A versão pendente é mais nova que a do disco: grava antes de
            // conferir.
            if (naFila != null) {
                boolean gravou = false;
                try {
                    escrever(f, naFila);
                    gravou = true;
                } catch (IOException | RuntimeException e) {
                    LOG.error("[Arquivos] não consegui gravar {}; volta para a fila", f, e);
                } finally {
                    if (!gravou) devolver(f, naFila);
                }
            }
            // Runs even if the pending write failed, and then judges the version that is on disk.
            return conferirAgora(f);
        } catch (IOException | RuntimeException e) {
            LOG.error("[Arquivos] não consegui conferir {}", f, e);
            // This also covers a restore that failed halfway; the bad original was already saved
            // by then.
            return Files.exists(f) ? Resultado.SEM_CONFERIR : Resultado.AUSENTE;
        } finally {
            listra(f).unlock();
        }
    }

    /** Há algum backup ao lado (.bak1..3 ou o antigo)? */
    public static boolean temBackup(Path arquivo) {
        Path f = arquivo.toAbsolutePath().normalize();
        for (String s : BACKUPS) if (Files.exists(irmao(f, s))) return true;
        return false;
    }

    private static Resultado conferirAgora(Path f) throws IOException {
        if (!Files.exists(f)) {
            if (temBackup(f)) {
                // Só avisa: não restaura nem apaga nada; o backup pode ser a
                // única cópia.
                LOG.warn("[Arquivos] {} não existe, mas há backups ao lado: começo sem ele. Para zerar de propósito, apague também os .bak*", f);
            }
            return Resultado.AUSENTE;
        }
        Estado e = avaliarComReleitura(f);
        if (e == Estado.BOM) return Resultado.BOM;

        if (e == Estado.ILEGIVEL) {
            // Erro de disco, não de conteúdo: não troca nada.
            LOG.error("[Arquivos] ===== NÃO CONSEGUI LER {}: erro de disco, não de conteúdo. Nada foi trocado; o principal continua lá. Avise o administrador. =====", f);
            auditar("leitura_falhou", f, null, null, e);
            return Resultado.SEM_CONFERIR;
        }

        Path origem = melhorBackup(f, e);
        if (origem == null) {
            // An empty main with no good backup is accepted as a valid start.
            if (e == Estado.VAZIO) return Resultado.BOM;
            Path guardado = preservar(f);
            LOG.error("[Arquivos] ===== DADOS PERDIDOS: {} está corrompido e NENHUM backup está legível. O arquivo ruim ficou em {}. Avise o administrador. =====", f, guardado);
            auditar("sem_backup", f, null, guardado, e);
            return Resultado.PERDIDO;
        }

        // The bad original is copied before the overwrite, so the restore never destroys the only
        // copy of it.
        Path guardado = preservar(f);
        if (guardado == null) {
            // Sem cópia do original, não substitui.
            LOG.error("[Arquivos] ===== NÃO RESTAUREI {}: não consegui guardar o original antes de trocar. Há backup em {}. Avise o administrador. =====", f, origem.getFileName());
            auditar("restauracao_adiada", f, origem, null, e);
            return Resultado.SEM_CONFERIR;
        }
        // Restaura o backup escolhido por cima do principal.
        byte[] conteudo = Files.readAllBytes(origem);
        Path tmp = irmao(f, ".tmp");
        // A restore goes through a temp file and a move, like a normal write, but it does not
        // rotate the backups.
        gravarComFsync(tmp, conteudo);
        moverAtomico(tmp, f);
        LOG.error("[Arquivos] ===== RESTAURADO DO BACKUP: {} estava {}. Voltou de {} (gravado em {}): o que foi salvo depois disso se perdeu. O arquivo original ficou em {}. Avise o administrador. =====",
                f, e == Estado.VAZIO ? "sem conteúdo" : "corrompido", origem.getFileName(),
                Files.getLastModifiedTime(origem), guardado.getFileName());
        auditar("restaurado", f, origem, guardado, e);
        return Resultado.RESTAURADO;
    }

    /** Releitura curta antes de julgar um ILEGÍVEL; os outros estados passam
     * direto, sem sleep. */
    private static Estado avaliarComReleitura(Path f) {
        Estado e = avaliar(f, f);
        // At most three reads, with 100 ms and then 200 ms between them: about 300 ms of sleep
        // when the file stays unreadable.
        for (long ms : RELEITURAS_MS) {
            if (e != Estado.ILEGIVEL) return e;
            try {
                Thread.sleep(ms);
            } catch (InterruptedException i) {
                Thread.currentThread().interrupt();
                return e;
            }
            e = avaliar(f, f);
        }
        return e;
    }

    /** O primeiro backup BOM, do mais novo para o mais velho. Sem nenhum, e
     * só se o principal está RUIM, o primeiro backup VAZIO. Um backup
     * ILEGÍVEL nunca é escolhido. */
    private static Path melhorBackup(Path f, Estado principal) {
        Path legivel = null;
        for (String s : BACKUPS) {
            Path b = irmao(f, s);
            if (!Files.exists(b)) continue;
            // The backup is judged by the main file's name, because a name ending in .bak1 or
            // .bak-antigo would match neither .dat/.nbt nor a CADASTROS key.
            Estado e = avaliar(b, f);
            if (e == Estado.BOM) return b;
            if (e == Estado.VAZIO && legivel == null) legivel = b;
        }
        // An empty backup is only taken over a RUIM main; an empty main is never replaced by
        // another empty file.
        return principal == Estado.RUIM ? legivel : null;
    }

    /** Lê o arquivo inteiro e julga pelo formato do nome: .dat/.nbt como NBT,
     * o resto como JSON. */
    private static Estado avaliar(Path arq, Path nome) {
        byte[] b;
        try {
            b = Files.readAllBytes(arq);
        } catch (IOException | RuntimeException e) {
            // Erro de disco, não de conteúdo.
            LOG.warn("[Arquivos] não consegui ler {}: {}", arq, e.toString());
            return Estado.ILEGIVEL;
        }
        String n = nome.getFileName().toString();
        return n.endsWith(".dat") || n.endsWith(".nbt") ? avaliarNbt(b) : avaliarJson(b, nome);
    }

    /** Parse estrito em UTF-8; a raiz precisa ser objeto ou lista. */
    private static Estado avaliarJson(byte[] b, Path nome) {
        JsonElement j;
        try {
            // A strict decoder raises CharacterCodingException, an IOException, on bytes that are
            // not UTF-8, where new String would silently substitute characters.
            String txt = StandardCharsets.UTF_8.newDecoder()
                    .decode(ByteBuffer.wrap(b)).toString();
            j = JsonParser.parseString(txt);
        } catch (IOException | RuntimeException e) {
            return Estado.RUIM; // UTF-8 inválido ou JSON inválido
        }
        // A bare value such as a number or a string, or a null result, is RUIM.
        if (j == null || !(j.isJsonObject() || j.isJsonArray())) return Estado.RUIM;
        Path pasta = nome.getParent() == null ? null : nome.getParent().getFileName();
        // Only the parent folder's name counts: .../mundo/titulos/jogadores.json becomes
        // "titulos/jogadores.json", so the key is "contas".
        String chave = pasta == null ? null : CADASTROS.get(pasta + "/" + nome.getFileName());
        if (chave == null) return Estado.BOM;
        if (!j.isJsonObject()) return Estado.RUIM; // cadastro precisa ser objeto
        JsonElement v = j.getAsJsonObject().get(chave);
        // Missing, null, {} or [] all count as empty.
        boolean vazio = v == null || v.isJsonNull()
                || (v.isJsonObject() && v.getAsJsonObject().size() == 0)
                || (v.isJsonArray() && v.getAsJsonArray().size() == 0);
        return vazio ? Estado.VAZIO : Estado.BOM;
    }

    /** Exige o CABEÇALHO certo e, no gzip, LEITURA ATÉ O FIM, para pegar o
     * truncamento. */
    private static Estado avaliarNbt(byte[] b) {
        if (b.length < 3) return Estado.RUIM;
        // 0x1F 0x8B opens every gzip stream; anything else is read as uncompressed NBT.
        boolean gzip = (b[0] & 0xFF) == 0x1F && (b[1] & 0xFF) == 0x8B;
        if (!gzip) {
            return b[0] == 10 ? Estado.BOM : Estado.RUIM; // NBT sem compressão
        }
        try (InputStream in = new GZIPInputStream(new ByteArrayInputStream(b))) {
            if (in.read() != 10) return Estado.RUIM; // raiz TAG_Compound
            byte[] lixo = new byte[8192];
            while (in.read(lixo) >= 0) {
                // Lê até o fim: o gzip checa CRC e tamanho no fim.
            }
            return Estado.BOM;
        } catch (IOException | RuntimeException e) {
            return Estado.RUIM;
        }
    }

    /** Guarda uma cópia do arquivo ruim ao lado: reusa uma cópia idêntica já
     * guardada, senão cria uma nova sem sobrescrever (CREATE_NEW). Devolve
     * null se não conseguiu. */
    private static Path preservar(Path f) {
        try {
            byte[] b = Files.readAllBytes(f);
            String prefixo = f.getFileName() + ".ruim-";
            try (DirectoryStream<Path> ds = Files.newDirectoryStream(f.getParent(), globDe(prefixo))) {
                for (Path p : ds) {
                    // Comparing sizes first avoids reading saved copies that cannot match.
                    if (Files.size(p) == b.length && Arrays.equals(Files.readAllBytes(p), b)) return p;
                }
            }
            // Name is arquivo.ruim-yyyyMMdd-HHmmss, and -1 to -999 are appended when another copy
            // was saved in the same second.
            String quando = ZonedDateTime.now(BRT).format(DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss"));
            for (int i = 0; i < 1000; i++) {
                Path alvo = f.resolveSibling(prefixo + quando + (i == 0 ? "" : "-" + i));
                Sonda t = sonda;
                if (t != null) t.antes(alvo);
                try (FileChannel ch = FileChannel.open(alvo,
                        StandardOpenOption.CREATE_NEW, StandardOpenOption.WRITE)) {
                    ByteBuffer bb = ByteBuffer.wrap(b);
                    while (bb.hasRemaining()) ch.write(bb);
                    ch.force(true);
                    return alvo;
                } catch (FileAlreadyExistsException colisao) {
                    // Nome já usado: tenta o próximo.
                }
            }
            // All 1000 names in this second are taken.
            return null;
        } catch (IOException | RuntimeException e) {
            LOG.error("[Arquivos] não consegui guardar o arquivo ruim {}", f, e);
            return null;
        }
    }

    /** Escapa os metacaracteres de glob do prefixo. */
    private static String globDe(String prefixo) {
        // For example, "a[1].json.ruim-" becomes "a\[1\].json.ruim-*", so the brackets match
        // literally.
        return prefixo.replaceAll("([\\\\*?\\[\\]{}])", "\\\\$1") + "*";
    }

    /** Grava, com fsync, a trava de pagamentos ao lado do arquivo. Não passa
     * pela fila e nunca é apagada aqui. */
    public static void marcarTrava(Path arquivo, String motivo) {
        Path m = irmao(arquivo.toAbsolutePath().normalize(), SUFIXO_TRAVA);
        try {
            Files.createDirectories(m.getParent());
            // Truncates an existing lock file, so a new mark replaces the earlier reason.
            gravarComFsync(m, (ZonedDateTime.now(BRT).format(DateTimeFormatter.ISO_OFFSET_DATE_TIME)
                    + " " + motivo + "\n").getBytes(StandardCharsets.UTF_8));
            LOG.error("[Arquivos] ===== PAGAMENTOS TRAVADOS: {} veio de um backup ou se perdeu ({}). O que depende dele não paga até a staff conferir e apagar {} (e reiniciar). =====",
                    arquivo.getFileName(), motivo, m.getFileName());
        } catch (IOException | RuntimeException e) {
            LOG.error("[Arquivos] não consegui gravar a trava {}", m, e);
        }
    }

    public static boolean temTrava(Path arquivo) {
        return Files.exists(irmao(arquivo.toAbsolutePath().normalize(), SUFIXO_TRAVA));
    }

    /** Registra no log e na auditoria um pagamento não feito depois de uma
     * restauração. */
    public static void registrarNaoPago(String sistema, String oque) {
        LOG.error("[Arquivos] NÃO PAGO depois de restauração ({}): {}", sistema, oque);
        JsonObject o = new JsonObject();
        o.addProperty("sistema", sistema);
        o.addProperty("oque", oque);
        anotar("nao_pago", o);
    }

    /** Cada troca fica registrada com o arquivo, o backup e o ruim guardado. */
    private static void auditar(String evento, Path f, Path origem, Path guardado, Estado e) {
        JsonObject o = new JsonObject();
        o.addProperty("arquivo", f.toString());
        o.addProperty("estado", e.name());
        if (origem != null) o.addProperty("origem", origem.getFileName().toString());
        if (guardado != null) o.addProperty("guardado", guardado.getFileName().toString());
        anotar(evento, o);
    }

    /** Acrescenta uma linha JSON ao arquivo de auditoria, se houver um. */
    private static void anotar(String evento, com.google.gson.JsonObject dados) {
        Path a = auditoria;
        if (a == null) return;
        com.google.gson.JsonObject o = new com.google.gson.JsonObject();
        o.addProperty("t", ZonedDateTime.now(BRT).format(DateTimeFormatter.ISO_OFFSET_DATE_TIME));
        o.addProperty("evento", evento);
        o.add("dados", dados);
        try {
            Files.createDirectories(a.getParent());
            // One JSON object per line, appended without fsync.
            Files.writeString(a, o + "\n", StandardCharsets.UTF_8,
                    StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        } catch (IOException | RuntimeException e) {
            // Best-effort, mas não em silêncio: o registro vai ao log.
            LOG.error("[Arquivos] auditoria falhou: {}", o, e);
        }
    }
}

package com.dragonminez.champions.ranqueada.servidor;

import com.dragonminez.champions.ranqueada.nucleo.ContaRanq;
import com.dragonminez.champions.ranqueada.nucleo.RanqRegras;
import com.dragonminez.champions.torneio.servidor.dados.GravadorAssincrono;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.mojang.logging.LogUtils;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;

/**
 * Disco da Ranqueada: um arquivo por conta em {@code contas/<uuid>.json},
 * o estado da temporada em {@code estado.json}, os prêmios por entregar em
 * {@code pendentes.json}, as partidas em {@code partidas.json} e uma linha
 * por evento em {@code registro.log}. A escrita sai da thread de tick.
 */
public final class RanqDados {

    private static final Logger LOG = LogUtils.getLogger();
    /**
     * disableHtmlEscaping keeps characters such as <, > and & literal in the JSON instead of
     * writing them as unicode escapes.
     */
    static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

    /** Gravador de fundo dos arquivos da Ranqueada. */
    private static final GravadorAssincrono GRAVADOR = new GravadorAssincrono("ranqueada");

    /**
     * 8 × 1024 × 1024 = 8,388,608 bytes; registro.log rotates once it reaches this size.
     */
    static final long REGISTRO_MAX_BYTES = 8L * 1024L * 1024L;

    /**
     * Rotated copies kept beside the log: registro.log.1 up to registro.log.3.
     */
    static final int REGISTRO_ANTIGOS = 3;

    /**
     * Created lazily by fila() and cleared by esperar(); read and replaced only under the class
     * lock.
     */
    private static ExecutorService registroFila;

    private final Path base;

    RanqDados(Path base) {
        this.base = base;
    }

    Path base() {
        return base;
    }

    /** {@code estado.json} — o estado da temporada. */
    public static final class Global {
        public int temporada = 1;
        public String temporadaFim = "";
        public long temporadaInicioMs;
        /** Número da próxima partida registrada. */
        public long proximaPartida = 1L;
        public long ultimoDiaCorte = -1L;
        public int corteSolo = 300;
        public int corteTimes = 300;
        public List<String> celestiaisSolo = new ArrayList<>();
        public List<String> celestiaisTimes = new ArrayList<>();
        public Map<String, long[]> cotaCla = new LinkedHashMap<>();
        public double esperaSolo;
        public double esperaTimes;
        /** Etiqueta de instalação ({@code [0-9a-z]{1,8}}); fora disso, vazia. */
        public String instalacao = "";

        /**
         * Gson can leave these fields null, for example from an explicit null in the file. Every
         * read and every fresh instance passes through here.
         */
        void normalizar() {
            // A null value, a label with other characters or a label longer than eight characters
            // all become "".
            if (instalacao == null || !instalacao.matches("[0-9a-z]{1,8}")) instalacao = "";
            if (temporadaFim == null) temporadaFim = "";
            if (celestiaisSolo == null) celestiaisSolo = new ArrayList<>();
            if (celestiaisTimes == null) celestiaisTimes = new ArrayList<>();
            if (cotaCla == null) cotaCla = new LinkedHashMap<>();
        }
    }

    /** Um jogador da partida no registro. */
    public static final class Lado {
        public String u = "";
        public String nome = "";
        public int lado;
        public boolean venceu;
        public int degrauAntes;
        public int pdlAntes;
        public int degrauDepois;
        public int pdlDepois;
        public double notaAntes;
        public double notaDepois;
        public boolean contou;
        public int louros;
        public int cla;
        public String claId = "";
        public int gloria;
        public String parcelas = "";
        public String evento = "";
        public boolean lourosAnulados;
    }

    /** Uma partida registrada. */
    public static final class Registro {
        public long n;
        public long t;
        public int fila;
        public String formato = "";
        public String arena = "";
        public String motivo = "";
        public int vencedor;
        public boolean semValor;
        public boolean distante;
        public boolean anulada;
        public String nota = "";
        public List<Lado> jogadores = new ArrayList<>();
    }

    /** Um prêmio ainda não entregue, com as tentativas feitas e o último erro. */
    public static final class Pendente {
        public String u = "";
        public String nome = "";
        public String premios = "";
        public String evento = "";
        public long desde;
        public int tentativas;
        public String erro = "";
    }

    // ==================== leitura ====================

    /**
     * Todas as contas do disco. Um arquivo ilegível fica de fora e não é
     * tocado; as demais contas são lidas normalmente.
     */
    Map<String, ContaRanq> lerContas(RanqRegras regras) {
        // Keyed by uuid: if two files hold the same uuid, the one listed later wins, and the
        // listing order is not defined.
        var mapa = new HashMap<String, ContaRanq>();
        Path dir = base.resolve("contas");
        if (!Files.isDirectory(dir)) return mapa;
        // Only *.json files are read, so .bak copies and other leftovers in the folder are
        // ignored.
        try (var pasta = Files.newDirectoryStream(dir, "*.json")) {
            for (Path f : pasta) {
                try {
                    var conta = GSON.fromJson(Files.readString(f, StandardCharsets.UTF_8), ContaRanq.class);
                    // A file without a uuid is skipped silently, with no error log.
                    if (conta == null || conta.uuid == null || conta.uuid.isEmpty()) continue;
                    conta.normalizar(regras);
                    mapa.put(conta.uuid, conta);
                } catch (IOException | RuntimeException e) {
                    // Não se toca em quem está ilegível: fica de fora.
                    LOG.error("[Ranqueada] conta ilegível {} (fica de fora, o arquivo não é tocado): {}",
                            f.getFileName(), e.toString());
                }
            }
        } catch (IOException e) {
            // If listing fails partway, the accounts read before the failure are still returned.
            LOG.error("[Ranqueada] não consegui listar {}: {}", dir, e.toString());
        }
        return mapa;
    }

    /** Um {@code estado.json} ilegível vira do zero, e o arquivo vai guardado ao lado. */
    Global lerGlobal() {
        Path arq = base.resolve("estado.json");
        try {
            if (Files.exists(arq)) {
                var g = GSON.fromJson(Files.readString(arq, StandardCharsets.UTF_8), Global.class);
                // A file containing just "null" falls through to a fresh Global, with no backup
                // made.
                if (g != null) { g.normalizar(); return g; }
            }
        } catch (IOException | RuntimeException e) {
            LOG.error("[Ranqueada] estado.json ilegível: {} (começando do zero; o arquivo vai para .bak)", e.toString());
            // The millisecond timestamp in the name keeps every earlier backup. A failed copy is
            // ignored and the fresh state is still returned.
            try { Files.copy(arq, arq.resolveSibling("estado.json.bak-" + System.currentTimeMillis())); }
            catch (IOException ignored) { }
        }
        var g = new Global();
        g.normalizar();
        return g;
    }

    List<Pendente> lerPendentes() {
        Path arq = base.resolve("pendentes.json");
        try {
            if (Files.exists(arq)) {
                List<Pendente> lista = GSON.fromJson(
                        Files.readString(arq, StandardCharsets.UTF_8),
                        new TypeToken<List<Pendente>>() {}.getType());
                // Copied into an ArrayList so the caller always gets a list it can modify.
                if (lista != null) return new ArrayList<>(lista);
            }
        } catch (IOException | RuntimeException e) {
            // Unlike estado.json, no backup copy is made; the caller gets an empty list.
            LOG.error("[Ranqueada] pendentes.json ilegível: {}", e.toString());
        }
        return new ArrayList<>();
    }

    List<Registro> lerPartidas() {
        Path arq = base.resolve("partidas.json");
        try {
            if (Files.exists(arq)) {
                List<Registro> lista = GSON.fromJson(
                        Files.readString(arq, StandardCharsets.UTF_8),
                        new TypeToken<List<Registro>>() {}.getType());
                if (lista != null) return new ArrayList<>(lista);
            }
        } catch (IOException | RuntimeException e) {
            LOG.error("[Ranqueada] partidas.json ilegível: {}", e.toString());
        }
        return new ArrayList<>();
    }

    // ==================== escrita (assíncrona) ====================

    void gravarConta(ContaRanq conta) {
        if (conta == null || conta.uuid == null) return;
        // O uuid vira nome de arquivo: só passa o que tem forma de uuid, para
        // que nada escreva fora da pasta das contas.
        if (!conta.uuid.matches("[0-9a-fA-F-]{32,36}")) return;
        Path destino = base.resolve("contas").resolve(conta.uuid + ".json");
        // Serialized now, on the caller's thread, so the file holds the account as it is at this
        // call; only the disk I/O is deferred.
        GRAVADOR.escrever(destino, GSON.toJson(conta));
    }

    void gravarGlobal(Global global) {
        GRAVADOR.escrever(base.resolve("estado.json"), GSON.toJson(global));
    }

    void gravarPendentes(List<Pendente> pendentes) {
        GRAVADOR.escrever(base.resolve("pendentes.json"), GSON.toJson(pendentes));
    }

    void gravarPartidas(List<Registro> partidas) {
        GRAVADOR.escrever(base.resolve("partidas.json"), GSON.toJson(partidas));
    }

    /**
     * Uma linha datada em {@code registro.log}. Sai da thread: a linha entra
     * quando ela alcança a fila, e a ordem entre duas linhas é a ordem da fila.
     * O arquivo gira ao passar de {@link #REGISTRO_MAX_BYTES}.
     */
    void registrar(String linha) {
        Path destino = base.resolve("registro.log");
        // The timestamp is taken here, not when the queue runs. Nanoseconds are dropped, so the
        // stamp has second precision.
        String texto = LocalDateTime.now().withNano(0) + " " + linha + System.lineSeparator();
        try { fila().execute(() -> {
            try {
                // Created on every write so the log still works if the folder was removed.
                Files.createDirectories(destino.getParent());
                // Rotation is checked before the append, so the file can pass the limit by at most
                // one line.
                rodar(destino, REGISTRO_MAX_BYTES, REGISTRO_ANTIGOS);
                Files.writeString(destino, texto, StandardCharsets.UTF_8,
                        StandardOpenOption.CREATE, StandardOpenOption.APPEND);
            } catch (IOException ioe) {
                // Falha de disco não derruba o servidor: só avisa no log.
                LOG.warn("[Ranqueada] registro.log: {}", ioe.toString());
            }
        }); } catch (RuntimeException recusada) {
            // The queue can be shut down between fila() and execute. The line then goes to the
            // server log instead.
            LOG.warn("[Ranqueada] registro (fila fechada): {}", linha);
        }
    }

    private static synchronized ExecutorService fila() {
        // A queue closed by esperar is replaced, so registrar keeps working afterwards.
        if (registroFila == null || registroFila.isShutdown()) {
            // A single thread keeps lines in submission order and stops rotation from racing an
            // append.
            registroFila = Executors.newSingleThreadExecutor(r -> {
                Thread t = new Thread(r, "DMZ-ranqueada-registro");
                // Daemon, so a queued log line never keeps the JVM alive.
                t.setDaemon(true);
                t.setPriority(Thread.NORM_PRIORITY - 1);
                return t;
            });
        }
        return registroFila;
    }

    /**
     * Gira o arquivo quando ele chega a {@code max} bytes: {@code .1} é o que
     * acabou de sair, e guardam-se até {@code keep} antigos.
     *
     * @return se o arquivo foi girado.
     */
    static boolean rodar(Path atual, long max, int keep) throws IOException {
        // A missing file or one below max is left alone.
        if (!Files.exists(atual) || Files.size(atual) < max) return false;
        // keep of 0 or less still keeps one old file.
        int k = Math.max(1, keep);
        // With keep=3: delete .3, move .2 to .3, move .1 to .2, then move the current file to .1.
        Files.deleteIfExists(atual.resolveSibling(atual.getFileName() + "." + k));
        // Shifting from the highest number down means each move lands in a slot that was just
        // emptied.
        for (int i = k - 1; i >= 1; i--) {
            Path de = atual.resolveSibling(atual.getFileName() + "." + i);
            if (Files.exists(de)) Files.move(de,
                    atual.resolveSibling(atual.getFileName() + "." + (i + 1)),
                    StandardCopyOption.REPLACE_EXISTING);
        }
        Files.move(atual, atual.resolveSibling(atual.getFileName() + ".1"),
                StandardCopyOption.REPLACE_EXISTING);
        return true;
    }

    /**
     * Espera as gravações pendentes e fecha a fila do registro, até
     * {@code ms} milissegundos em cada uma.
     */
    static void esperar(long ms) {
        GRAVADOR.esperar(ms);
        ExecutorService f;
        // The queue is taken and cleared under the lock, so a concurrent fila() builds a new queue
        // instead of handing out this closing one.
        synchronized (RanqDados.class) { f = registroFila; registroFila = null; }
        if (f == null) return;
        f.shutdown();
        try {
            // Lines still queued after ms are no longer awaited.
            f.awaitTermination(ms, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}

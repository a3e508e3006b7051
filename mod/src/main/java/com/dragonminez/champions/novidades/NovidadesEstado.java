package com.dragonminez.champions.novidades;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.Instant;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Estado persistente das novidades: trailers vistos, blocos lidos e blocos apresentados, por conta.
 * Os vistos ficam como {@code trailerId -> jogador -> epoch}.
 */
public final class NovidadesEstado {

    private static final Logger LOG = LoggerFactory.getLogger("DMZ/Novidades");

    private final Path arquivo;          // arquivo de estado (nulo: so memoria)
    private final boolean assincrono;    // grava numa thread de fundo em vez de na de quem marcou

    /**
     * The maps below are plain TreeMaps with no locking of their own, so every read and write of
     * them happens under synchronized(this). Keys stay sorted, which makes the saved JSON come out
     * in key order.
     */
    private final Map<String, Map<String, Long>> vistos = new TreeMap<>();

    /**
     * Blocos lidos por jogador: {@code jogador -> bloco -> epoch}. Cada jogador guarda no maximo
     * {@value #MAX_LIDOS_POR_CONTA}.
     */
    private final Map<String, Map<String, Long>> lidos = new TreeMap<>();

    /**
     * Blocos ja mostrados como notificacao por jogador: {@code jogador -> bloco -> epoch}. Separado de
     * {@link #lidos}, com o mesmo limite de {@value #MAX_LIDOS_POR_CONTA} por jogador.
     */
    private final Map<String, Map<String, Long>> apresentados = new TreeMap<>();

    /** Quantos blocos um jogador guarda: com mais, a entrada mais antiga sai. */
    public static final int MAX_LIDOS_POR_CONTA = 256;

    /**
     * At most one background write is queued at a time. The flag is set before a task is queued
     * and cleared by that task just before it snapshots, so a mark made during a write queues a
     * new one.
     */
    private final AtomicBoolean gravacaoPendente = new AtomicBoolean();
    /**
     * The executor is created on first need under synchronized(this). fechar sets it back to null.
     */
    private ExecutorService gravador;
    /**
     * Once fechar sets this, gravar writes on the caller's thread.
     */
    private boolean fechado;

    /** Trava compartilhada na JVM: uma gravacao em disco por vez, entre todas as instancias. */
    private static final Object DISCO = new Object();

    /**
     * Only the carregar methods build instances.
     */
    private NovidadesEstado(final Path arquivo, final boolean assincrono) {
        this.arquivo = arquivo;
        this.assincrono = assincrono;
    }

    /** Carrega o estado gravando no disco na thread de quem marcou. */
    public static NovidadesEstado carregar(final Path arquivo) {
        return carregar(arquivo, false);
    }

    /**
     * Le o arquivo se houver. Arquivo ruim vira aviso e a base comeca limpa, e uma copia do problema fica ao lado
     * como {@code .ruim}.
     */
    public static NovidadesEstado carregar(final Path arquivo, final boolean assincrono) {
        // The state is created before the read, so every failure path below still returns an empty
        // state with the same file and mode.
        final NovidadesEstado estado = new NovidadesEstado(arquivo, assincrono);
        try {
            // A null path or a missing file is not an error: no warning and no .ruim copy.
            if (arquivo == null || !Files.isRegularFile(arquivo)) {
                return estado;
            }
            String textoTotal = Files.readString(arquivo, StandardCharsets.UTF_8);
            // A leading byte order mark is dropped so the parser sees the object brace first.
            if (!textoTotal.isEmpty() && textoTotal.charAt(0) == '\ufeff') {
                textoTotal = textoTotal.substring(1);
            }
            // If the root is not a JSON object, getAsJsonObject throws and the catch below handles
            // it like any unreadable file.
            final JsonObject raiz = JsonParser.parseString(textoTotal).getAsJsonObject();
            if (raiz.get("vistos") instanceof JsonObject viu) {
                for (Map.Entry<String, JsonElement> trailer : viu.entrySet()) {
                    // Non-object trailer values and non-numeric player values are skipped. Unlike
                    // lerPorJogador, a trailer left with no valid players is still kept as an
                    // empty map.
                    if (!(trailer.getValue() instanceof JsonObject jogadores)) continue;
                    final Map<String, Long> contas = new TreeMap<>();
                    for (Map.Entry<String, JsonElement> e : jogadores.entrySet()) {
                        if (e.getValue() instanceof JsonPrimitive n && n.isNumber()) {
                            contas.put(e.getKey(), n.getAsLong());
                        }
                    }
                    estado.vistos.put(trailer.getKey(), contas);
                }
            }
            // "lidos" e "apresentados" tem o mesmo jeito {jogador -> bloco -> epoch}; um leitor serve aos dois.
            if (raiz.get("lidos") instanceof JsonObject lidosJson) {
                estado.lidos.putAll(lerPorJogador(lidosJson));
            }
            if (raiz.get("apresentados") instanceof JsonObject apresentadosJson) {
                estado.apresentados.putAll(lerPorJogador(apresentadosJson));
            }
        } catch (Exception ruim) {
            // arquivo is never null here, since a null path returned before the try. The original
            // file is left as it is, so the next save overwrites it and only the .ruim copy keeps
            // those contents.
            LOG.warn("[Novidades] {} ilegível ({}): começa vazio e a cópia fica como .ruim",
                arquivo, ruim.toString());
            try {
                Files.copy(arquivo, arquivo.resolveSibling(arquivo.getFileName() + ".ruim"),
                    StandardCopyOption.REPLACE_EXISTING);
            } catch (Exception ignorado) {
                // sem copia: o aviso acima ja basta.
            }
        }
        return estado;
    }

    /** Le um mapa {@code jogador -> bloco -> epoch}; valores nao numericos e jogadores vazios ficam de fora. */
    private static Map<String, Map<String, Long>> lerPorJogador(final JsonObject obj) {
        // Players with no numeric entries are dropped, so an empty per-player map is never loaded.
        // The desmarcar methods keep the same rule at run time.
        final Map<String, Map<String, Long>> porJogador = new TreeMap<>();
        for (Map.Entry<String, JsonElement> jogador : obj.entrySet()) {
            if (!(jogador.getValue() instanceof JsonObject itens)) continue;
            final Map<String, Long> contagem = new TreeMap<>();
            for (Map.Entry<String, JsonElement> e : itens.entrySet()) {
                if (e.getValue() instanceof JsonPrimitive n && n.isNumber()) {
                    contagem.put(e.getKey(), n.getAsLong());
                }
            }
            if (!contagem.isEmpty()) porJogador.put(jogador.getKey(), contagem);
        }
        return porJogador;
    }

    /** Se esse jogador ja viu esse trailer. */
    public synchronized boolean viu(final String id, final UUID jogador) {
        final Map<String, Long> contas = vistos.get(id);
        // Players are keyed by UUID.toString(), the same form every method here uses.
        return contas != null && jogador != null && contas.containsKey(jogador.toString());
    }

    /**
     * Marca que o jogador viu o trailer. Devolve se era mesmo a primeira vez.
     */
    public boolean marcar(final String id, final UUID jogador, final long agoraMs) {
        if (id == null || jogador == null) {
            return false;
        }
        // The map changes under the lock, but gravar runs after the lock is released. salvarAgora
        // takes DISCO and then this, so calling it while holding this would take the two locks in
        // the opposite order and could deadlock with another writer.
        synchronized (this) {
            final Map<String, Long> contas = vistos.computeIfAbsent(id, k -> new TreeMap<>());
            if (contas.containsKey(jogador.toString())) {
                return false;
            }
            contas.put(jogador.toString(), agoraMs);
        }
        gravar();
        return true;
    }

    /**
     * Esquece todos os trailers vistos por esse jogador. Devolve quantos foram apagados.
     */
    public int resetar(final UUID jogador) {
        if (jogador == null) {
            return 0;
        }
        int resetados = 0;
        synchronized (this) {
            for (final Map<String, Long> contas : vistos.values()) {
                if (contas.remove(jogador.toString()) != null) {
                    resetados++;
                }
            }
        }
        // Nothing changed means nothing to write.
        if (resetados > 0) {
            gravar();
        }
        return resetados;
    }

    /** Quais trailers essa conta viu, e quando. */
    public synchronized String resumo(final UUID jogador) {
        final StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, Map<String, Long>> e : vistos.entrySet()) {
            // A null player finds nothing and gets the fallback text.
            final Long momento = jogador == null ? null : e.getValue().get(jogador.toString());
            if (momento != null) {
                sb.append(sb.length() == 0 ? "" : ", ")
                    .append(e.getKey()).append(" em ")
                    .append(Instant.ofEpochMilli(momento));
            }
        }
        return sb.length() == 0 ? "nenhum trailer visto" : sb.toString();
    }

    /** Quantas contas viram o trailer. */
    public synchronized int contas(final String id) {
        final Map<String, Long> contas = vistos.get(id);
        return contas == null ? 0 : contas.size();
    }

    // ===== Lidos =====

    /** Quais blocos desta conta ja foram lidos: {@code bloco -> epoch}. */
    public synchronized Map<String, Long> lidos(final UUID jogador) {
        final Map<String, Long> contas = jogador == null ? null : lidos.get(jogador.toString());
        // An immutable snapshot: the caller cannot change the state, and the result does not
        // change after the lock is released.
        return contas == null ? Map.of() : Map.copyOf(contas);
    }

    /** Se esse jogador ja leu o bloco. */
    public synchronized boolean lido(final UUID jogador, final String bloco) {
        final Map<String, Long> contas = jogador == null || bloco == null ? null : lidos.get(jogador.toString());
        return contas != null && contas.containsKey(bloco);
    }

    /**
     * Marca o bloco como lido para o jogador. Devolve se era a primeira vez.
     * Se a conta passa de MAX_LIDOS_POR_CONTA, o mais antigo sai.
     */
    public boolean marcarLido(final UUID jogador, final String bloco, final long agoraMs) {
        // An empty block name is refused here, but desmarcarLido still accepts one.
        if (jogador == null || bloco == null || bloco.isEmpty()) {
            return false;
        }
        synchronized (this) {
            final Map<String, Long> contas = lidos.computeIfAbsent(jogador.toString(), k -> new TreeMap<>());
            if (contas.containsKey(bloco)) {
                return false;
            }
            contas.put(bloco, agoraMs);
            // This is a loop, not an if, because a loaded file can hold more than the cap and the
            // first new mark then trims it down. Example: 256 entries plus the new one makes 257,
            // one oldest is removed, and 256 remain.
            while (contas.size() > MAX_LIDOS_POR_CONTA) {
                String maisAntigo = null;
                long quando = Long.MAX_VALUE;
                for (Map.Entry<String, Long> e : contas.entrySet()) {
                    // A strict < means ties go to the first key in sorted order. maisAntigo stays
                    // null only if every epoch is Long.MAX_VALUE.
                    if (e.getValue() < quando) {
                        quando = e.getValue();
                        maisAntigo = e.getKey();
                    }
                }
                // If the new block is itself the oldest, for example when agoraMs is behind the
                // stored times, trimming stops and the map may stay above the cap.
                if (maisAntigo == null || maisAntigo.equals(bloco)) {
                    break; // nunca apaga o que acabou de entrar
                }
                contas.remove(maisAntigo);
            }
        }
        gravar();
        return true;
    }

    /** Desfaz a marca de lido desse bloco para um jogador. Devolve se havia marca. */
    public boolean desmarcarLido(final UUID jogador, final String bloco) {
        if (jogador == null || bloco == null) {
            return false;
        }
        synchronized (this) {
            final Map<String, Long> contas = lidos.get(jogador.toString());
            if (contas == null || contas.remove(bloco) == null) {
                return false;
            }
            // An empty per-player map is removed so it is neither saved nor kept, matching
            // lerPorJogador.
            if (contas.isEmpty()) {
                lidos.remove(jogador.toString());
            }
        }
        gravar();
        return true;
    }

    /**
     * Retira a marca de lido desse bloco em todo jogador. Devolve quantas marcas sairam.
     */
    public int desmarcarLidoTodos(final String bloco) {
        if (bloco == null) {
            return 0;
        }
        int desmarcados = 0;
        synchronized (this) {
            // The iterator's remove drops players during the walk without a
            // ConcurrentModificationException.
            final Iterator<Map<String, Long>> contas = lidos.values().iterator();
            while (contas.hasNext()) {
                final Map<String, Long> de = contas.next();
                if (de.remove(bloco) != null) {
                    desmarcados++;
                }
                // This also drops any empty map it finds, even one that never held the block.
                if (de.isEmpty()) {
                    contas.remove();
                }
            }
        }
        if (desmarcados > 0) {
            gravar();
        }
        return desmarcados;
    }

    /**
     * Quantas contas leram o bloco.
     */
    public synchronized int leitores(final String bloco) {
        int n = 0;
        for (Map<String, Long> contas : lidos.values()) {
            if (contas.containsKey(bloco)) n++;
        }
        return n;
    }

    // ===== Reprise do trailer =====

    /**
     * Esquece o trailer inteiro para todas as contas. Devolve quantas contas o tinham visto.
     */
    public int resetarTrailerTodos(final String id) {
        if (id == null) {
            return 0;
        }
        final int quantos;
        synchronized (this) {
            // The whole trailer key goes, so marcar treats every account as seeing it for the
            // first time again.
            final Map<String, Long> removido = vistos.remove(id);
            quantos = removido == null ? 0 : removido.size();
        }
        if (quantos > 0) {
            gravar();
        }
        return quantos;
    }

    // ===== Apresentados (notificacao de bloco novo) =====

    /** Quais blocos desta conta ja foram MOSTRADOS como notificacao: {@code bloco -> epoch}. */
    public synchronized Map<String, Long> apresentados(final UUID jogador) {
        final Map<String, Long> contas = jogador == null ? null : apresentados.get(jogador.toString());
        return contas == null ? Map.of() : Map.copyOf(contas);
    }

    /**
     * Marca estes blocos como apresentados. So o que ainda NAO estava conta, pelo {@code putIfAbsent}.
     * Respeita o mesmo {@link #MAX_LIDOS_POR_CONTA}. Devolve quantos eram novos.
     */
    public int marcarApresentados(final UUID jogador, final Collection<String> blocos, final long agoraMs) {
        if (jogador == null || blocos == null || blocos.isEmpty()) {
            return 0;
        }
        int novos = 0;
        synchronized (this) {
            // This may create an empty map if every item is null or empty; that map is removed
            // further down.
            final Map<String, Long> contas = apresentados.computeIfAbsent(jogador.toString(), k -> new TreeMap<>());
            for (final String item : blocos) {
                if (item == null || item.isEmpty()) continue;
                // Duplicates in blocos count once. Every new block gets the same agoraMs.
                if (contas.putIfAbsent(item, agoraMs) == null) novos++;
            }
            // Unlike marcarLido, blocks just added are not protected. Because they share one
            // epoch, ties fall to key order and one of them can be the entry removed.
            while (contas.size() > MAX_LIDOS_POR_CONTA) {
                String maisAntigo = null;
                long quando = Long.MAX_VALUE;
                for (final Map.Entry<String, Long> e : contas.entrySet()) {
                    if (e.getValue() < quando) {
                        quando = e.getValue();
                        maisAntigo = e.getKey();
                    }
                }
                if (maisAntigo == null) break;
                contas.remove(maisAntigo);
            }
            if (contas.isEmpty()) apresentados.remove(jogador.toString());
        }
        if (novos > 0) gravar();
        return novos;
    }

    /** Esquece tudo o que a conta ja viu como aviso. Devolve quantos avisos sairam. */
    public int limparApresentados(final UUID jogador) {
        if (jogador == null) return 0;
        final Map<String, Long> contas;
        synchronized (this) {
            // The removed map is no longer reachable from the state, so counting it outside the
            // lock is fine.
            contas = apresentados.remove(jogador.toString());
        }
        final int apagados = contas == null ? 0 : contas.size();
        if (apagados > 0) gravar();
        return apagados;
    }

    /** O mesmo esquecimento, para toda conta. Devolve quantas contas foram limpas. */
    public int limparApresentadosTodos() {
        final int apagados;
        synchronized (this) {
            // This counts accounts, not individual notices.
            apagados = apresentados.size();
            apresentados.clear();
        }
        if (apagados > 0) gravar();
        return apagados;
    }

    /**
     * Esquece o aviso desse bloco em toda conta, para que ele volte a avisar. Devolve quantas contas mudaram.
     */
    public int desmarcarApresentadoTodos(final String bloco) {
        if (bloco == null) return 0;
        int desmarcados = 0;
        synchronized (this) {
            final Iterator<Map<String, Long>> contas = apresentados.values().iterator();
            while (contas.hasNext()) {
                final Map<String, Long> de = contas.next();
                if (de.remove(bloco) != null) desmarcados++;
                if (de.isEmpty()) contas.remove();
            }
        }
        if (desmarcados > 0) gravar();
        return desmarcados;
    }

    /** Esquece so este aviso para esta conta. */
    public boolean desmarcarApresentado(final UUID jogador, final String bloco) {
        if (jogador == null || bloco == null) return false;
        synchronized (this) {
            final Map<String, Long> contas = apresentados.get(jogador.toString());
            if (contas == null || contas.remove(bloco) == null) return false;
            if (contas.isEmpty()) apresentados.remove(jogador.toString());
        }
        gravar();
        return true;
    }

    // ===== Persistencia =====

    String json() {
        final Map<String, Map<String, Long>> copiaVistos;
        final Map<String, Map<String, Long>> copiaLidos;
        final Map<String, Map<String, Long>> copiaApresentados;
        // Deep copies are taken under the lock and the JSON is built without it, so marks are not
        // blocked while it is serialized.
        synchronized (this) {
            copiaVistos = copia(this.vistos);
            copiaLidos = copia(this.lidos);
            copiaApresentados = copia(this.apresentados);
        }
        final JsonObject raiz = new JsonObject();
        final JsonObject viu = new JsonObject();
        for (Map.Entry<String, Map<String, Long>> trailer : copiaVistos.entrySet()) {
            final JsonObject contas = new JsonObject();
            for (Map.Entry<String, Long> e : trailer.getValue().entrySet()) {
                contas.addProperty(e.getKey(), e.getValue());
            }
            viu.add(trailer.getKey(), contas);
        }
        raiz.add("vistos", viu);
        final JsonObject lidosJson = new JsonObject();
        gravarPorJogador(lidosJson, copiaLidos);
        raiz.add("lidos", lidosJson);
        final JsonObject apresentadosJson = new JsonObject();
        gravarPorJogador(apresentadosJson, copiaApresentados);
        raiz.add("apresentados", apresentadosJson);
        // Key order comes from the TreeMaps, so the same state always gives the same text.
        return new GsonBuilder().setPrettyPrinting().create().toJson(raiz);
    }

    /** Escreve um mapa {@code jogador -> bloco -> epoch} no mesmo formato que {@link #lerPorJogador} le. */
    private static void gravarPorJogador(final JsonObject saida, final Map<String, Map<String, Long>> dados) {
        for (Map.Entry<String, Map<String, Long>> jogador : dados.entrySet()) {
            final JsonObject itens = new JsonObject();
            for (Map.Entry<String, Long> e : jogador.getValue().entrySet()) {
                itens.addProperty(e.getKey(), e.getValue());
            }
            saida.add(jogador.getKey(), itens);
        }
    }

    /**
     * The inner maps are copied too. Sharing them would let other threads change them while the
     * JSON is being built.
     */
    private static Map<String, Map<String, Long>> copia(final Map<String, Map<String, Long>> origem) {
        final Map<String, Map<String, Long>> copia = new TreeMap<>();
        for (Map.Entry<String, Map<String, Long>> e : origem.entrySet()) {
            copia.put(e.getKey(), new TreeMap<>(e.getValue()));
        }
        return copia;
    }

    private void gravar() {
        if (arquivo == null) {
            return;
        }
        final boolean agora;
        synchronized (this) {
            // After fechar there is no executor to queue on, so writes run on the caller's thread.
            agora = !assincrono || fechado;
        }
        if (agora) {
            salvarAgora();
            return;
        }
        // Assincrono: uma gravacao pendente por vez, na thread de fundo.
        if (!gravacaoPendente.compareAndSet(false, true)) {
            // The queued task has not snapshotted yet, because it clears the flag first, so its
            // write will include this change.
            return; // ja tem gravacao a caminho, e ela pega tambem este marcar
        }
        try {
            synchronized (this) {
                if (fechado) {
                    throw new IllegalStateException("gravador fechado");
                }
                if (gravador == null) {
                    // daemon: essa thread nao segura o fim da JVM.
                    gravador = Executors.newSingleThreadExecutor(r -> {
                        final Thread t = new Thread(r, "DMZ-Novidades-Estado");
                        t.setDaemon(true);
                        return t;
                    });
                }
            }
            gravador.execute(() -> {
                // The flag must be cleared before the snapshot. Clearing it afterwards could drop
                // a mark made during the write with nothing queued to save it.
                gravacaoPendente.set(false);
                salvarAgora();
            });
        } catch (RuntimeException naoAtendeu) {
            // o gravador ja foi fechado ou recusou a tarefa: grava aqui mesmo.
            gravacaoPendente.set(false);
            salvarAgora();
        }
    }

    /** Grava na thread de quem chama, via arquivo temporario movido por cima do atual. */
    public void salvarAgora() {
        if (arquivo == null) {
            return;
        }
        // The lock is static, so instances pointing at the same file never write the same .tmp
        // file at once. Lock order is DISCO first, then this inside json().
        synchronized (DISCO) {
            final String json = json();
            try {
                Files.createDirectories(arquivo.toAbsolutePath().getParent());
                // The temporary file sits next to the target, so the move is a rename within one
                // directory and readers see either the old file or the new one. If an atomic move
                // is not supported, a plain replacing move is used.
                final Path temporario = arquivo.resolveSibling(arquivo.getFileName() + ".tmp");
                Files.writeString(temporario, json, StandardCharsets.UTF_8);
                try {
                    Files.move(temporario, arquivo, StandardCopyOption.REPLACE_EXISTING,
                        StandardCopyOption.ATOMIC_MOVE);
                } catch (AtomicMoveNotSupportedException semAtomico) {
                    Files.move(temporario, arquivo, StandardCopyOption.REPLACE_EXISTING);
                }
            } catch (IOException e) {
                // falha de disco nao pode derrubar o jogo: so avisa.
                LOG.warn("[Novidades] não gravei {}: {}", arquivo, e.toString());
            }
        }
    }

    /**
     * Fecha o gravador de fundo e assenta o estado em disco na thread de quem chama.
     */
    public void fechar() {
        final ExecutorService fim;
        // The executor is taken out under the lock, but the wait happens outside it. A queued task
        // needs this inside json(), so waiting while holding the lock would stall it until the
        // timeout.
        synchronized (this) {
            fim = this.gravador;
            this.gravador = null;
            this.fechado = true;
        }
        if (fim != null) {
            fim.shutdown();
            try {
                // The wait is capped at 5 seconds and its result is not checked. The final save
                // below runs either way, and DISCO keeps it from overlapping a task that is still
                // running.
                fim.awaitTermination(5L, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                // The interrupt status is restored for the caller.
                Thread.currentThread().interrupt();
            }
        }
        // This runs even when no executor was ever created, so the file always ends with the
        // current state. It does nothing when arquivo is null.
        salvarAgora();
    }
}

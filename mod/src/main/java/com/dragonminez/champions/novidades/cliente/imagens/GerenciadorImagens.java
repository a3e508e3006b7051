package com.dragonminez.champions.novidades.cliente.imagens;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.LongSupplier;

/**
 * Dono do ciclo de vida das imagens referenciadas por ref: carrega em segundo plano, sobe para
 * textura e solta.
 *
 * <p>Independente de plataforma: baixar-decodificar-subir entra por {@link Plataforma}, os
 * relogios por {@link java.util.function.LongSupplier} e o executor e injetado.
 *
 * Invariantes:
 *  - no maximo {@link #SUBIDAS_POR_JANELA} subidas para textura por janela, com teto de bytes por
 *    janela; o que nao cabe fica na fila para a proxima janela;
 *  - geracao por item: {@link #limpar()} incrementa a geracao, esvazia e libera os pendentes;
 *    resultados retardatarios da geracao velha sao descartados;
 *  - cache de texturas limitado a {@link #MAX_TEXTURAS} vivas por LRU, sem despejar texturas
 *    usadas no ultimo segundo;
 *  - falha transitoria ganha uma nova tentativa apos {@link #ESPERA_NOVA_TENTATIVA_MS}; falha
 *    definitiva fica como FALHOU;
 *  - erros de carregamento nunca saem do executor: viram falha do item.
 */
public final class GerenciadorImagens<B, T> {

    /** Teto de texturas vivas. */
    public static final int MAX_TEXTURAS = 24;
    /** Teto de itens no gerenciador (evita crescer sem limite com refs variadas). */
    public static final int MAX_ITENS = 256;
    /** Teto de dominios aceitos do servidor. */
    public static final int MAX_DOMINIOS = 64;

    /** Subidas e bytes no maximo por janela de subida. */
    static final int SUBIDAS_POR_JANELA = 2;
    /**
     * 8 MiB is exactly one 2048x1024 ARGB image at 4 bytes per pixel.
     */
    static final long BYTES_POR_JANELA = 8L * 1024 * 1024;

    public enum Estado { PRONTA, CARREGANDO, FALHOU }

    /** As costuras com a plataforma. */
    public interface Plataforma<B, T> {
        /** Baixa + decodifica. Erro definitivo sai como ImagemRecusada. */
        Decodificador.Imagem carregar(RefImagem ref, PoliticaUrl politica, int maxKB, int maxPx) throws Exception;

        /** Imagem decodificada -> buffer pronto para subir. */
        B empacotar(Decodificador.Imagem imagem);

        /** Buffer -> textura da ref. */
        T subir(String ref, B buffer, int largura, int altura);

        /** Libera o buffer. Chamada em toda subida (inclusive pulada) e no descarte. */
        void liberar(B buffer);

        /** Destroi a textura. */
        void soltar(T textura);

        /** Aviso de falha de uma ref; por padrao nao faz nada. */
        default void falhou(String ref, boolean definitiva, String motivo) {}
    }

    /** Duracao de uma janela de subida. */
    static final long JANELA_NS = TimeUnit.MILLISECONDS.toNanos(16);
    /** Item usado no ultimo segundo nao e despejado do LRU (evita queimar textura em uso). */
    static final long USO_RECENTE_NS = TimeUnit.SECONDS.toNanos(1);
    /** Espera minima antes de uma nova tentativa de ref com falha transitoria (tempo de parede). */
    static final long ESPERA_NOVA_TENTATIVA_MS = 15_000L;

    private final class Item {
        final String ref;
        final RefImagem r; // null = ref invalida (falha definitiva)
        final long geracao;
        /**
         * obter allows a retry only while tentativa < 2, so a ref gets at most one retry.
         */
        final int tentativa; // 1 = primeira tentativa; 2 = nova tentativa
        volatile Estado estado = Estado.CARREGANDO;
        volatile T textura;
        volatile Future<?> tarefa;
        volatile boolean definitiva;
        volatile long falhouMs; // tempo de parede da ultima falha
        volatile long ultimoUsoNs; // LRU

        Item(String ref, RefImagem r, long geracao, int tentativa) {
            this.ref = ref;
            this.r = r;
            this.geracao = geracao;
            this.tentativa = tentativa;
        }
    }

    private final class Subida {
        final Item item;
        final B buffer;
        final int w;
        final int h;

        Subida(Item item, B buffer, int w, int h) {
            this.item = item;
            this.buffer = buffer;
            this.w = w;
            this.h = h;
        }
    }

    private final Plataforma<B, T> plataforma;
    private final ExecutorService exec;
    private final LongSupplier relogioNs;
    private final LongSupplier relogioMs;

    /**
     * Entries are matched by Item identity through remove and replace with an expected value, so a
     * stale reference never removes a replaced or retried item.
     */
    private final ConcurrentHashMap<String, Item> itens = new ConcurrentHashMap<>();
    private final ConcurrentLinkedQueue<Subida> fila = new ConcurrentLinkedQueue<>();
    private final AtomicLong geracao = new AtomicLong();

    private volatile PoliticaUrl politica = PoliticaUrl.de(List.of());
    private volatile List<String> dominios = List.of();
    private volatile int maxKB = 2048;
    private volatile int maxPx = 2048;

    // Orcamento da janela atual
    private long janelaNs;
    private int subidasNaJanela;
    private long bytesNaJanela;
    private boolean janelaIniciada;

    /**
     * @param exec executor de baixar+decodificar.
     */
    public GerenciadorImagens(Plataforma<B, T> plataforma, ExecutorService exec,
            LongSupplier relogioNs, LongSupplier relogioMs) {
        this.plataforma = plataforma;
        this.exec = exec;
        this.relogioNs = relogioNs;
        this.relogioMs = relogioMs;
    }

    /**
     * Aplica os dominios aceitos e os tetos do servidor. Todo item HTTPS fora dos dominios aceitos
     * e descartado; os que falharam definitivamente e voltaram a ser permitidos saem do mapa.
     */
    public synchronized void configurar(List<String> novosDominios, int novoMaxKB, int novoMaxPx) {
        List<String> suja = new ArrayList<>();
        if (novosDominios != null) {
            for (String d : novosDominios) {
                // Null entries are skipped and at most MAX_DOMINIOS are kept. Duplicates are not
                // removed.
                if (d != null && suja.size() < MAX_DOMINIOS) suja.add(d.trim().toLowerCase(Locale.ROOT));
            }
        }
        // List equality is order-sensitive, so the same domains in another order still rebuild the
        // policy.
        if (suja.equals(dominios) && novoMaxKB == maxKB && novoMaxPx == maxPx) return; // idempotente
        PoliticaUrl nova = PoliticaUrl.de(suja);
        dominios = List.copyOf(suja);
        politica = nova;
        maxKB = novoMaxKB;
        maxPx = novoMaxPx;
        // Derruba o que saiu dos dominios aceitos
        for (Item item : itens.values()) {
            // Only HTTPS refs depend on the domain list. Invalid refs (r null) stay as they are.
            if (item.r == null || item.r.tipo() != RefImagem.Tipo.HTTPS) continue;
            if (!nova.permite(item.r.url())) descartar(item);
            else if (item.estado == Estado.FALHOU && item.definitiva) {
                itens.remove(item.ref, item); // permitida de novo: recarrega na proxima chamada
            }
        }
    }

    /**
     * Textura da ref agora. Sobe pendentes, agenda uma nova tentativa de falha transitoria e
     * enfileira o carregamento de item novo. Devolve null enquanto carrega, se falhou ou se ainda
     * nao subiu.
     */
    public T obter(String ref) {
        if (ref == null || ref.isEmpty()) return null;
        // Uploads run first, so a texture finished in this call is returned right away.
        subirPendentes();
        long agora = relogioNs.getAsLong();
        Item item = itens.get(ref);
        if (item == null) {
            // Only FALHOU items are evicted. If every slot is loading or ready, new refs get null
            // and are not queued.
            if (itens.size() >= MAX_ITENS) {
                itens.values().removeIf(v -> v.estado == Estado.FALHOU); // abre espaco tirando falhas
                if (itens.size() >= MAX_ITENS) return null; // teto atingido
            }
            // An unparseable ref still takes a slot, as a definitive failure.
            item = novo(ref, RefImagem.ler(ref));
        } else if (item.estado == Estado.FALHOU && !item.definitiva
                && item.tentativa < 2
                && relogioMs.getAsLong() - item.falhouMs >= ESPERA_NOVA_TENTATIVA_MS) {
            // Nova tentativa: substitui o item em uma unica operacao atomica, para que so uma
            // chamada agende o carregamento.
            Item novo = new Item(ref, item.r, geracao.get(), item.tentativa + 1);
            if (itens.replace(ref, item, novo)) agendar(novo);
            // If another caller won the replace, its item is used. If the entry vanished
            // meanwhile, the unregistered retry item is used, which has no texture, so null is
            // returned.
            item = itens.getOrDefault(ref, novo);
        }
        // This timestamp is what the LRU in limitarTexturas compares.
        item.ultimoUsoNs = agora;
        return item.textura;
    }

    /** Estado da ref agora, sem disparar trabalho. */
    public Estado estado(String ref) {
        if (ref == null || ref.isEmpty()) return Estado.FALHOU;
        Item item = itens.get(ref);
        if (item == null) {
            // An unknown but valid ref reports CARREGANDO even though nothing is scheduled yet.
            return RefImagem.ler(ref) == null ? Estado.FALHOU : Estado.CARREGANDO;
        }
        if (item.textura != null) return Estado.PRONTA;
        return item.estado == Estado.FALHOU ? Estado.FALHOU : Estado.CARREGANDO;
    }

    /**
     * Incrementa a geracao, esvazia o gerenciador e libera os pendentes; qualquer resultado
     * retardatario da geracao velha morre em {@code vivo()}.
     */
    public void limpar() {
        // The generation moves before the map is cleared, so a load that checks vivo in between
        // already sees itself as stale.
        geracao.incrementAndGet();
        List<Item> drenadas = new ArrayList<>(itens.values());
        itens.clear();
        for (Item item : drenadas) descartar(item);
        Subida pulada;
        while ((pulada = fila.poll()) != null) plataforma.liberar(pulada.buffer);
    }

    /** Solta as texturas e descarta os itens que nao falharam sem textura; libera os pendentes. */
    public void soltarTexturas() {
        for (Item item : new ArrayList<>(itens.values())) {
            // Failed items without a texture stay, keeping their failure state and retry timer
            // instead of reloading.
            if (item.textura == null && item.estado == Estado.FALHOU) continue;
            descartar(item); // recarrega na proxima chamada de obter
        }
        Subida pulada;
        while ((pulada = fila.poll()) != null) plataforma.liberar(pulada.buffer);
    }

    public int texturasVivas() {
        int n = 0;
        for (Item item : itens.values()) if (item.textura != null) n++;
        return n;
    }

    public int naFila() {
        return fila.size();
    }

    private Item novo(String ref, RefImagem r) {
        Item item = new Item(ref, r, geracao.get(), 1);
        if (r == null) {
            item.estado = Estado.FALHOU;
            item.definitiva = true;
        }
        // When callers race on the same ref, only the one whose item went into the map schedules a
        // load.
        Item existente = itens.putIfAbsent(ref, item);
        if (existente != null) return existente;
        if (r != null) agendar(item);
        return item;
    }

    private void agendar(Item item) {
        item.tarefa = exec.submit(() -> carregar(item));
    }

    /** No executor: baixa+decodifica+empacota e enfileira a subida. Erros viram falha do item. */
    private void carregar(Item item) {
        B bufferVivo = null;
        try {
            // A politica e relida depois do carregamento: o servidor pode te-la trocado no meio.
            PoliticaUrl politicaAtual = politica;
            Decodificador.Imagem img = plataforma.carregar(item.r, politicaAtual, maxKB, maxPx);
            // Compared by reference, so only a policy swapped during the load is rechecked. A
            // refusal here is definitive.
            if (item.r.tipo() == RefImagem.Tipo.HTTPS && politica != politicaAtual
                    && !politica.permite(item.r.url())) {
                throw ImagemRecusada.recusa("a política do servidor mudou");
            }
            // Skips packing for an item discarded or replaced while downloading.
            if (!vivo(item)) return; // invalidou enquanto baixava: nao empacota
            bufferVivo = plataforma.empacotar(img);
            Subida pronta = new Subida(item, bufferVivo, img.largura(), img.altura());
            // From here the buffer belongs to the queued upload. Clearing bufferVivo keeps finally
            // from releasing it twice.
            fila.add(pronta); // o buffer passa a ser da subida
            bufferVivo = null;
            // If remove fails, subirPendentes, limpar or soltarTexturas already took the entry and
            // release the buffer themselves.
            if (!vivo(item) && fila.remove(pronta)) { // invalidou depois de enfileirar
                plataforma.liberar(pronta.buffer);
            }
        } catch (ImagemRecusada recusada) {
            falhou(item, recusada.definitiva(), recusada.getMessage());
        } catch (Throwable erro) {
            // Any other error, Error included, counts as transient and may be retried once.
            falhou(item, false, erro.toString());
        } finally {
            // Reached only when empacotar succeeded but the upload was never queued.
            if (bufferVivo != null) plataforma.liberar(bufferVivo);
        }
    }

    private boolean vivo(Item item) {
        // A new generation, or a different item under the same ref, makes this result stale.
        return item.geracao == geracao.get() && itens.get(item.ref) == item;
    }

    private void falhou(Item item, boolean definitiva, String motivo) {
        if (!vivo(item)) return; // geracao velha ou item substituido
        item.definitiva = definitiva;
        item.falhouMs = relogioMs.getAsLong();
        item.estado = Estado.FALHOU;
        plataforma.falhou(item.ref, definitiva, motivo);
    }

    /**
     * Sobe pendentes para textura dentro do orcamento da janela (subidas e bytes). Erro de criar
     * textura vira falha transitoria do item, sem vazar o buffer (try/finally).
     */
    private void subirPendentes() {
        if (fila.isEmpty()) return;
        long agora = relogioNs.getAsLong();
        // A new window starts once more than JANELA_NS (16 ms) has passed since the last start.
        if (!janelaIniciada || agora - janelaNs > JANELA_NS) {
            janelaIniciada = true;
            janelaNs = agora;
            subidasNaJanela = 0;
            bytesNaJanela = 0;
        }
        Subida s;
        while (subidasNaJanela < SUBIDAS_POR_JANELA && (s = fila.peek()) != null) {
            Item item = s.item;
            boolean vivo = vivo(item);
            // 4 bytes per ARGB pixel. A 2048x1024 upload is 8,388,608 bytes, the whole window
            // budget, so a second one waits.
            long bytes = 4L * s.w * s.h;
            // A primeira subida da janela passa mesmo acima do teto de bytes (sempre ha progresso)
            if (vivo && subidasNaJanela > 0 && bytesNaJanela + bytes > BYTES_POR_JANELA) break;
            // peek then remove, because another thread may have removed the same entry in between.
            if (!fila.remove(s)) continue; // outra thread ja tirou da fila
            try {
                // continue still runs finally, so the buffer is released.
                if (!vivo) continue; // item invalidado: so libera o buffer
                subidasNaJanela++;
                bytesNaJanela += bytes;
                item.textura = plataforma.subir(item.ref, s.buffer, s.w, s.h);
                item.estado = Estado.PRONTA;
                item.ultimoUsoNs = agora;
                // The item just uploaded has ultimoUsoNs = agora, so it is never the one evicted
                // here.
                limitarTexturas(agora);
            } catch (Throwable erro) {
                falhou(item, false, erro.toString());
            } finally {
                plataforma.liberar(s.buffer);
            }
        }
    }

    /** LRU: acima do teto de texturas despeja a menos usada entre as nao usadas recentemente. */
    private void limitarTexturas(long agora) {
        for (;;) {
            int vivas = 0;
            Item despejeSalvo = null;
            for (Item item : itens.values()) {
                if (item.textura == null) continue;
                vivas++;
                if (agora - item.ultimoUsoNs >= USO_RECENTE_NS
                        && (despejeSalvo == null || item.ultimoUsoNs < despejeSalvo.ultimoUsoNs)) {
                    despejeSalvo = item;
                }
            }
            // If every live texture was used within USO_RECENTE_NS, nothing is evicted and the
            // count can stay above MAX_TEXTURAS.
            if (vivas <= MAX_TEXTURAS || despejeSalvo == null) return;
            descartar(despejeSalvo);
        }
    }

    /** Tira o item do mapa, cancela o carregamento e solta a textura. */
    private void descartar(Item item) {
        itens.remove(item.ref, item);
        Future<?> tarefa = item.tarefa;
        // cancel(false) does not interrupt a running load. Its result is dropped later because the
        // item is no longer in the map.
        if (tarefa != null) tarefa.cancel(false);
        T velha = item.textura;
        // Cleared before soltar, so obter stops returning the texture before it is destroyed.
        item.textura = null;
        if (velha != null) plataforma.soltar(velha);
    }

}

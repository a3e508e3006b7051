package com.dragonminez.champions.bosses.cliente;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.LongSupplier;

import org.slf4j.LoggerFactory;

/**
 * Fachada do motor de bosses no cliente: a rede entrega o JSON aqui, e as
 * telas o consomem daqui. Não usa {@code net.minecraft}.
 *
 * Estado só em memória, descartado por {@link #limpar()} e
 * {@link #desconectou()}.
 */
public final class BossesCliente {

    private BossesCliente() {}

    private static final Map<Integer, String> ULTIMO = new ConcurrentHashMap<>();
    private static final Map<Integer, List<Consumer<String>>> OUVINTES = new ConcurrentHashMap<>();
    private static volatile boolean ativo;
    private static volatile boolean sincronizado;
    private static volatile long offsetMs;

    /**
     * Publica um JSON: guarda o último por tipo e avisa os ouvintes.
     *
     * @param tipo o tipo do pacote
     * @param json o payload
     */
    public static void recebeu(final int tipo, final String json) {
        // Set for every type, including bars of other origins.
        ativo = true;
        // Os tipos 0 e 1 trazem o agoraMs do servidor, usado para
        // sincronizar o relógio.
        if (tipo == 0 || tipo == 1) {
            long servidorMs = lerAgoraMs(json);
            // Zero and the -1 from lerAgoraMs are both skipped, so a payload without a readable
            // agoraMs never moves the offset.
            if (servidorMs > 0L) sincronizar(servidorMs, relogioMs.getAsLong());
        }
        // Barras de outra origem vão para o mural de outros, sem passar
        // pela barra de bosses nem pelos ouvintes normais.
        if (tipo == 1) {
            String origem = lerOrigem(json);
            // This return means other-origin bars never reach ULTIMO or the type-1 listeners. A
            // listener on type 1 sees only bosses bars.
            if (!ORIGEM_BOSSES.equals(origem)) {
                barraDeOutraOrigem(origem, json);
                return;
            }
        }
        // Stored before listeners run, so a listener calling ultimo(tipo) already sees this
        // payload.
        ULTIMO.put(tipo, json);
        final List<Consumer<String>> l = OUVINTES.get(tipo);
        if (l == null) return;
        for (final Consumer<String> c : l) {
            try {
                c.accept(json);
            } catch (RuntimeException e) {
                // ouvinte defeituoso não interrompe os demais
                LoggerFactory.getLogger("DMZ/Bosses").warn("ouvinte {}: {}", tipo, e.toString());
            }
        }
    }

    /**
     * @return o último JSON recebido do tipo, ou null se nada chegou ainda
     * @param tipo o tipo do pacote
     */
    public static String ultimo(final int tipo) {
        return ULTIMO.get(tipo);
    }

    /**
     * Registra um ouvinte chamado a cada chegada do tipo.
     *
     * @param tipo o tipo do pacote
     * @param c o consumidor do JSON
     */
    public static void aoReceber(final int tipo, final Consumer<String> c) {
        // CopyOnWriteArrayList lets listeners be added while recebeu iterates. The running loop
        // keeps its snapshot, so a listener added mid-delivery misses the current payload.
        OUVINTES.computeIfAbsent(tipo, k -> new CopyOnWriteArrayList<>()).add(c);
    }

    /** Esquece os últimos estados recebidos e roda os ganchos de limpeza. */
    public static void limpar() {
        ativo = false;
        ULTIMO.clear();
        BARRA_OUTRAS.clear();
        for (final Runnable r : AO_LIMPAR) {
            try {
                r.run();
            } catch (RuntimeException e) {
                LoggerFactory.getLogger("DMZ/Bosses").warn("aoLimpar: {}", e.toString());
            }
        }
    }

    // --- ganchos de limpeza ---------------------------------------------------

    private static final List<Runnable> AO_LIMPAR = new CopyOnWriteArrayList<>();
    private static final List<Runnable> AO_DESCONECTAR = new CopyOnWriteArrayList<>();

    /**
     * Registra um gancho executado a cada {@link #limpar()}.
     *
     * @param r o gancho
     */
    public static void aoLimpar(final Runnable r) {
        AO_LIMPAR.add(r);
    }

    // --- sincronização de relógio servidor↔cliente -----------------------------
    //
    // relogioMs: relógio monotônico do cliente, em ms (nanoTime). Um desvio
    // maior que SALTO_MS entre amostras reinicia a estimativa.

    private static final long SALTO_MS = 2000L;

    /**
     * Package-private and volatile so the time source can be replaced. nanoTime has an arbitrary
     * origin, so only the difference to the server clock means anything.
     */
    static volatile LongSupplier relogioMs = () -> System.nanoTime() / 1_000_000L;

    public static final String ORIGEM_BOSSES = "bosses";

    /**
     * @return se o motor já mandou alguma coisa nesta sessão
     */
    public static boolean ativo() {
        return ativo;
    }

    /** @return o relógio do servidor estimado, em ms; sem sincronização, o do sistema */
    public static long agoraMs() {
        // Before the first sample this returns wall-clock time, not a server estimate.
        return sincronizado ? relogioMs.getAsLong() + offsetMs : System.currentTimeMillis();
    }

    public static boolean sincronizado() {
        return sincronizado;
    }

    /**
     * Registra um gancho que roda a cada desconexão, depois da limpeza central.
     *
     * @param gancho a limpeza
     */
    public static void aoDesconectar(final Runnable gancho) {
        AO_DESCONECTAR.add(gancho);
    }

    /** Marca o motor como ativo sem precisar de um pacote. */
    public static void manterAtivo() {
        ativo = true;
    }

    /**
     * Encerra a sessão: limpa estados, esquece a sincronização e roda os
     * ganchos de desconexão.
     */
    public static void desconectou() {
        // limpar runs first, so disconnect hooks see ULTIMO and BARRA_OUTRAS already empty.
        limpar();
        sincronizado = false;
        offsetMs = 0L;
        for (final Runnable g : AO_DESCONECTAR) {
            try {
                g.run();
            } catch (RuntimeException e) {
                LoggerFactory.getLogger("DMZ/Bosses").warn("aoDesconectar: {}", e.toString());
            }
        }
        // Reset again after the hooks, since a hook may have called manterAtivo. The session
        // always ends inactive.
        ativo = false;
    }

    /**
     * Ajusta a estimativa com uma amostra.
     *
     * @param servidorMs o agoraMs que o pacote trouxe
     * @param clienteMs o relógio do cliente no instante da chegada
     */
    static void sincronizar(final long servidorMs, final long clienteMs) {
        final long amostra = servidorMs - clienteMs;
        // Example with offset 1000: a sample of 1500 is adopted at once. A sample of 936 moves the
        // offset to 1000 + (-64)/64 = 999. A sample of 950 gives (-50)/64 = 0, which truncates
        // toward zero and leaves it at 1000. A gap over 2000 ms either way restarts from the
        // sample alone.
        if (sincronizado && Math.abs(amostra - offsetMs) <= SALTO_MS) {
            // O atraso de rede só faz a amostra parecer menor: amostra maior
            // é adotada na hora; menor aproxima a estimativa devagar (1/64).
            offsetMs = amostra > offsetMs ? amostra : offsetMs + (amostra - offsetMs) / 64L;
        } else {
            offsetMs = amostra;
            sincronizado = true;
        }
    }

    /**
     * Lê o último {@code "agoraMs":} do payload sem parser de JSON.
     *
     * @param json o payload
     * @return o agoraMs, ou -1 se ausente ou inválido
     */
    static long lerAgoraMs(final String json) {
        if (json == null) return -1L;
        // lastIndexOf makes the last occurrence win. The offset 10 is the length of "agoraMs" with
        // its quotes and colon, so parsing starts right after the colon.
        final int i = json.lastIndexOf("\"agoraMs\":");
        if (i < 0) return -1L;
        long v = 0L;
        int d = 0;
        for (int k = i + 10; k < json.length(); k++) {
            final char c = json.charAt(k);
            // Only plain digits are read. A space, minus sign or quote right after the colon
            // yields d == 0 and so -1.
            if (c < '0' || c > '9') break;
            v = v * 10L + (c - '0');
            d++;
        }
        return d == 0 ? -1L : v;
    }

    // --- barras de outras origens ---------------------------------------------

    /** Últimos payloads de barra recebidos de outras origens, por origem. */
    private static final Map<String, String> BARRA_OUTRAS = new ConcurrentHashMap<>();
    private static final List<BiConsumer<String, String>> OUVINTES_OUTRAS = new CopyOnWriteArrayList<>();

    /**
     * @param origem a origem da barra
     * @return o último payload de barra daquela origem, ou null
     */
    public static String ultimaBarra(final String origem) {
        // The bosses bar lives in ULTIMO under type 1, not in BARRA_OUTRAS. A null origin returns
        // null before reaching the map, which rejects null keys.
        if (ORIGEM_BOSSES.equals(origem)) return ULTIMO.get(1);
        return origem == null ? null : BARRA_OUTRAS.get(origem);
    }

    /**
     * Registra um ouvinte chamado a cada barra de origem diferente de bosses.
     *
     * @param c o consumidor: origem e payload
     */
    public static void aoReceberBarraDeOutros(final BiConsumer<String, String> c) {
        OUVINTES_OUTRAS.add(c);
    }

    private static void barraDeOutraOrigem(final String origem, final String json) {
        // origem is never null here, because lerOrigem never returns null.
        BARRA_OUTRAS.put(origem, json);
        for (final BiConsumer<String, String> c : OUVINTES_OUTRAS) {
            try {
                c.accept(origem, json);
            } catch (RuntimeException e) {
                LoggerFactory.getLogger("DMZ/Bosses").warn("barra de {}: {}", origem, e.toString());
            }
        }
    }

    /**
     * Lê o {@code "origem":"..."} do payload. Ausência ou valor inválido
     * cai na origem dos bosses.
     *
     * @param json o payload
     * @return a origem, nunca null
     */
    static String lerOrigem(final String json) {
        if (json == null) return ORIGEM_BOSSES;
        final int i = json.indexOf("\"origem\"");
        if (i < 0) return ORIGEM_BOSSES;
        // 8 is the length of "origem" with its quotes. Spaces and colons are then skipped up to
        // the opening quote.
        int k = i + 8;
        final int n = json.length();
        while (k < n && (json.charAt(k) == ' ' || json.charAt(k) == ':')) k++;
        if (k < n && json.charAt(k) == '"') {
            final int fim = json.indexOf('"', k + 1);
            // An empty value ("") or an unterminated quote (fim == -1) both fall back to the
            // bosses origin. Escaped quotes inside the value are not handled.
            return fim <= k + 1 ? ORIGEM_BOSSES : json.substring(k + 1, fim);
        }
        return ORIGEM_BOSSES;
    }
}

package com.dragonminez.champions.natal.show.cliente.mundo;

import java.util.HashMap;
import java.util.Map;
import java.util.TreeSet;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Disjuntor dos efeitos. Cada efeito embrulha a sua parte no
 * {@link #roda(String, Runnable)}: se ela der {@link #LIMITE} erros dentro da
 * janela de tempo, o Disjuntor a desliga e avisa no log — so ela, o resto do
 * show segue.
 *
 * <p>Depois de desligado, o efeito so volta com {@link #zerar()}.
 */
public final class NsDisjuntor {

    private NsDisjuntor() {
    }

    private static final Logger LOG = LoggerFactory.getLogger("NatalShow");

    /** Quantos erros seguidos desligam um efeito. */
    public static final int LIMITE = 3;

    /** Janela (ms) pra se considerar que os erros "vieram juntos". */
    public static final long JANELA_MS = 10_000L;

    /**
     * Per name, slot 0 holds the error count in the current window and slot 1 the time of the last
     * error in ms. The entry is created on the first failure and removed only by zerar().
     */
    private static final Map<String, long[]> FALHAS = new HashMap<>();
    private static final TreeSet<String> ABERTOS = new TreeSet<>();

    /**
     * Roda o trecho protegido. Se o nome ja esta desligado, nao roda nada.
     */
    public static void roda(String nome, Runnable c) {
        // A tripped name skips its block entirely on every call until zerar().
        if (desligado(nome)) return;
        try {
            c.run();
        } catch (RuntimeException | LinkageError erro) {
            // Only RuntimeException and LinkageError are counted. Any other throwable passes
            // through to the caller uncounted.
            falhou(nome, erro);
        }
    }

    static synchronized void falhou(String nome, Throwable erro) {
        long agora = System.currentTimeMillis();
        // A new entry has slot 1 at 0, so agora minus 0 far exceeds JANELA_MS and the first error
        // always starts the count at 1.
        long[] conta = FALHAS.computeIfAbsent(nome, k -> new long[2]);
        // janela expirada: recomeca a contagem
        conta[0] = (agora - conta[1] > JANELA_MS) ? 1 : conta[0] + 1;
        // The window restarts from each error, not the first one. Errors at 0, 9 and 18 s keep
        // counting and the third trips LIMITE.
        conta[1] = agora;
        int n = (int) conta[0];
        // The stack trace is logged only for the first error of each window.
        if (n == 1) LOG.warn("[NatalShow] efeito '{}' falhou: {}", nome, erro.toString(), erro);
        // add() is false once the name is present, so the shutdown warning is logged once per name
        // until zerar().
        if (n >= LIMITE && ABERTOS.add(nome)) {
            LOG.warn("[NatalShow] efeito '{}' DESLIGADO depois de {} erros (o show segue sem ele)", nome, n);
        }
    }

    /** Verdadeiro se o efeito foi desligado pelo Disjuntor. */
    public static synchronized boolean desligado(String nome) {
        return ABERTOS.contains(nome);
    }

    /** Zera a conta e religa todos os efeitos. */
    public static synchronized void zerar() {
        FALHAS.clear();
        ABERTOS.clear();
    }

    /** Pro diagnostico: nomes desligados. */
    public static synchronized String status() {
        return ABERTOS.isEmpty() ? "nenhum efeito desligado por erro"
                : "desligados por erro: " + String.join(", ", ABERTOS);
    }
}

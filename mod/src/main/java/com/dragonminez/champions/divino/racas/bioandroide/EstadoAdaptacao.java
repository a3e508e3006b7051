package com.dragonminez.champions.divino.racas.bioandroide;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Estado da adaptação do bioandroide.
 *
 * <p>Uma fila FIFO limitada de trilhas: ganhar uma trilha nova com a fila no
 * limite joga a mais antiga fora. Também guarda progressos, travas, a
 * amostragem pendente e uma memória de contato por UUID com evicção LRU.
 * Não é thread-safe.
 */
public final class EstadoAdaptacao {

    /**
     * Resultado de um {@link #ganhar(Trilha, int, int)}: se a trilha entrou na
     * fila e qual trilha caiu para caber no limite.
     *
     * <p>Um ganho de uma trilha já no teto por tipo não entra de novo: só vira
     * a mais recente da fila.
     */
    public record Ganho(boolean subiu, Trilha caiu) {
        /**
         * Shared result for ignored or refreshed gains: nothing entered and nothing fell.
         */
        static final Ganho NADA = new Ganho(false, null);
    }

    /** Capacidade máxima da fila. */
    public static final int FILA_MAX = 12;
    /** Capacidade da memória de contato (contatos rastreados). */
    static final int MEMORIA_MAX = 4;

    /** Lista ordenada da mais velha (índice 0) para a mais nova. */
    private final Trilha[] fila = new Trilha[FILA_MAX];
    /**
     * Slots 0 to tamanho-1 are filled in age order. Slots from tamanho on are always null.
     */
    private int tamanho;

    /** Progresso por trilha ({@link Trilha#ordinal()}). */
    public final double[] progresso = new double[Trilha.TODAS.length];
    /** Último instante registrado para cada trilha. */
    public final long[] ultimoTipoMs = new long[Trilha.TODAS.length];

    /** Último instante de combate. */
    public long ultimoCombateMs;
    /** Último instante de uma queda. */
    public long ultimaQuedaMs;
    /** Trilha do último combate. */
    public Trilha ultimaTrilha;
    /** Fim da trava global. */
    public long travaAte;
    /** Fim da cauda. */
    public long caudaAte;

    /** Se há uma amostragem de contato pendente. */
    public boolean amostraPendente;
    /** Instante em que a amostragem pendente resolve. */
    public long amostraAte;
    /** Vítima do hit que armou a amostragem. */
    public UUID amostraAlvo;
    /** Se o hit que armou a amostragem era PvP. */
    public boolean amostraPvp;

    /** Último contato conhecido. */
    public UUID contato;
    /**
     * Instant and PvP flag of the last contact, set together by contato.
     */
    public long contatoMs;
    public boolean contatoPvp;

    /** contato → progresso por trilha, com evicção LRU. */
    private final LinkedHashMap<UUID, double[]> memoria = new LinkedHashMap<>(8, 0.75f, true) {
        @Override
        protected boolean removeEldestEntry(Map.Entry<UUID, double[]> eldest) {
            // Access order is on, so reads and writes refresh a contact. A fifth contact evicts
            // the least recently used one.
            return size() > MEMORIA_MAX;
        }
    };

    /** Trilhas perdidas. */
    public final ArrayList<Trilha> perdidos = new ArrayList<>(4);

    /** Quantas ranhuras a trilha ocupa na fila. */
    public int nivel(Trilha trilha) {
        if (trilha == null) return 0;
        int n = 0;
        for (int i = 0; i < tamanho; i++) if (fila[i] == trilha) n++;
        return n;
    }

    public int total() {
        return tamanho;
    }

    /** Maior ocupação de uma só trilha. */
    public int maiorNivel() {
        int max = 0;
        // Zero when the queue is empty.
        for (Trilha t : Trilha.TODAS) max = Math.max(max, nivel(t));
        return max;
    }

    /** A trilha mais antiga da fila. */
    public Trilha maisAntiga() {
        return tamanho == 0 ? null : fila[0];
    }

    public boolean travado(long gameTime) {
        // At gameTime equal to travaAte the lock has already ended.
        return gameTime < travaAte;
    }

    public boolean caudaPresa(long gameTime) {
        return gameTime < caudaAte;
    }

    /** A trilha mais lembrada com este contato; empate devolve a primeira em {@link Trilha#TODAS}. */
    public Trilha maisUsadaPor(UUID contato) {
        // The get also refreshes this contact in the LRU order.
        double[] mem = contato == null ? null : memoria.get(contato);
        if (mem == null) return null;
        Trilha melhor = null;
        // Starting at 0 with a strict comparison means an all-zero memory gives null and ties keep
        // the earliest trilha.
        double nota = 0;
        for (Trilha t : Trilha.TODAS) {
            if (mem[t.ordinal()] > nota) {
                nota = mem[t.ordinal()];
                melhor = t;
            }
        }
        return melhor;
    }

    /**
     * Ganha uma trilha respeitando o teto por tipo e o limite da fila: já no
     * teto não entra (vira a mais recente); com a fila cheia empurra a mais
     * velha para fora e avisa qual foi.
     *
     * @param maxPorTrilha teto por tipo.
     * @param capAtual     limite atual da fila.
     */
    public Ganho ganhar(Trilha trilha, int maxPorTrilha, int capAtual) {
        if (trilha == null) return Ganho.NADA;
        int teto = Math.max(1, maxPorTrilha);
        // Clamped to 1..FILA_MAX: capAtual 20 gives 12, capAtual 0 gives 1.
        int limite = Math.max(1, Math.min(FILA_MAX, capAtual));
        if (nivel(trilha) >= teto) {
            int i = indiceMaisAntigo(trilha);
            // Always found here, since teto is at least 1. The queue size stays the same.
            if (i >= 0) { // vira a mais recente, nada cai
                remover(i);
                fila[tamanho++] = trilha;
            }
            return Ganho.NADA;
        }
        Trilha caiu = null;
        // A lowered limit can drop several trilhas, but only the last one is reported. With 5
        // queued and limite 3, three fall and caiu is the third.
        while (tamanho >= limite) {
            caiu = fila[0];
            remover(0);
        }
        fila[tamanho++] = trilha;
        return new Ganho(true, caiu);
    }

    /** Remove e devolve a trilha mais antiga. */
    public Trilha perderMaisAntigo() {
        if (tamanho == 0) return null;
        Trilha caiu = fila[0];
        remover(0);
        return caiu;
    }

    /** Reencaixa a fila no limite e no teto por tipo dados. */
    public void normalizar(int maxPorTrilha, int capAtual) {
        int teto = Math.max(1, maxPorTrilha);
        int limite = Math.max(1, Math.min(FILA_MAX, capAtual));
        while (tamanho > limite) remover(0);
        // After trimming to the limit, each type loses its oldest occurrences until it is within
        // teto.
        for (Trilha t : Trilha.TODAS) {
            while (nivel(t) > teto) remover(indiceMaisAntigo(t));
        }
    }

    /** Soma progresso na memória desta trilha com este contato (com evicção). */
    public void lembrar(UUID contato, Trilha trilha, double duelos) {
        // The negated test also rejects NaN.
        if (contato == null || trilha == null || !(duelos > 0)) return;
        // A new contact starts with a zeroed array and may evict the least recently used one.
        memoria.computeIfAbsent(contato, k -> new double[Trilha.TODAS.length])[trilha.ordinal()] += duelos;
    }

    public void contato(UUID contato, boolean pvp, long gameTime) {
        // A null contact leaves the previous one in place.
        if (contato == null) return;
        this.contato = contato;
        this.contatoPvp = pvp;
        this.contatoMs = gameTime;
    }

    /** Zera o estado. */
    public void zerar() {
        Arrays.fill(fila, null);
        tamanho = 0;
        Arrays.fill(progresso, 0.0);
        Arrays.fill(ultimoTipoMs, 0L);
        ultimoCombateMs = ultimaQuedaMs = 0L;
        ultimaTrilha = null;
        travaAte = caudaAte = 0L;
        amostraPendente = false;
        amostraAte = 0L;
        amostraAlvo = null;
        amostraPvp = false;
        contato = null;
        contatoMs = 0L;
        contatoPvp = false;
        memoria.clear();
        perdidos.clear();
    }

    int tamanhoMemoria() {
        return memoria.size();
    }

    private int indiceMaisAntigo(Trilha trilha) {
        for (int i = 0; i < tamanho; i++) if (fila[i] == trilha) return i;
        return -1;
    }

    private void remover(int indice) {
        // Out-of-range indexes, including -1 from indiceMaisAntigo, do nothing.
        if (indice < 0 || indice >= tamanho) return;
        // Shifting left keeps the age order, and the freed last slot is nulled.
        System.arraycopy(fila, indice + 1, fila, indice, tamanho - indice - 1);
        fila[--tamanho] = null;
    }
}

package com.dragonminez.champions.cosmos.client.v2;

import java.util.HashMap;
import java.util.Map;

/**
 * Decide quando anunciar uma região: ela precisa de peso suficiente, ficar
 * firme por um tempo, respeitar o intervalo entre avisos e não repetir a mesma
 * região tão cedo. Sem Minecraft: o tempo {@code agora} vem de fora.
 */
public final class CosmosRegiaoHisterese {

    /** Peso mínimo para uma região virar candidata. */
    public static final double PESO_MIN = 0.70;
    /** Tempo que a candidata precisa ficar firme. */
    public static final long FIRME_MS = 2_500;
    /** Intervalo mínimo entre avisos, e tempo máximo que um aviso pendente espera. */
    public static final long ENTRE_AVISOS_MS = 30_000;
    public static final long FILA_MAX_MS = 30_000;
    /** Intervalo antes de anunciar de novo a mesma região. */
    public static final long MESMA_REGIAO_MS = 300_000;

    private String atual;
    private String candidata;
    private String pendente;
    private long candidataDesde;
    private long pendenteDesde;
    /**
     * Far in the past but safe from overflow: agora minus this value stays positive, so the first
     * notice is not delayed by the interval.
     */
    private long ultimoAviso = Long.MIN_VALUE / 4;
    /**
     * Gains one entry per distinct region announced. Only limpar empties it.
     */
    private final Map<String, Long> anunciadas = new HashMap<>();

    /**
     * Uma passada. Devolve a região a anunciar agora, ou {@code null}. Fora da
     * sala ({@code emSala} falso ou sem alvo), tudo é esquecido.
     */
    public String ler(String alvo, double peso, boolean emSala, long agora) {
        if (!emSala || alvo == null) {
            atual = null;
            candidata = null;
            pendente = null;
            return null;
        }
        // Written as !(peso < PESO_MIN), so a NaN weight still counts as enough.
        if (!alvo.equals(atual) && !(peso < PESO_MIN)) {
            if (!alvo.equals(candidata)) {
                candidata = alvo;
                candidataDesde = agora;
            } else if (agora - candidataDesde >= FIRME_MS) {
                atual = alvo;
                candidata = null;
                pendente = alvo;
                pendenteDesde = agora;
            }
        } else {
            // The current region or a weak reading drops the candidate, so its timer starts over.
            candidata = null;
        }
        if (pendente == null) {
            return null;
        }
        // A região pendente já mudou ou esperou demais: o aviso é descartado.
        if (!pendente.equals(atual) || agora - pendenteDesde > FILA_MAX_MS) {
            pendente = null;
            return null;
        }
        // Mesma região anunciada há pouco: não repete.
        Long ultima = anunciadas.get(pendente);
        if (ultima != null && agora - ultima < MESMA_REGIAO_MS) {
            pendente = null;
            return null;
        }
        // Aviso anterior recente: o pendente espera.
        if (agora - ultimoAviso < ENTRE_AVISOS_MS) {
            return null;
        }
        String nome = pendente;
        pendente = null;
        ultimoAviso = agora;
        anunciadas.put(nome, agora);
        return nome;
    }

    /** A região firme atual. */
    public String atual() {
        return atual;
    }

    /** Esquece tudo, inclusive as regiões já anunciadas. */
    public void limpar() {
        candidata = null;
        atual = null;
        pendente = null;
        ultimoAviso = Long.MIN_VALUE / 4;
        anunciadas.clear();
    }
}

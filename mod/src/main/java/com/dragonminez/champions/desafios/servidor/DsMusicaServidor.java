package com.dragonminez.champions.desafios.servidor;

import java.util.Set;

/**
 * A trilha da corrida, ditada pelo servidor.
 *
 * <p>Guarda o que está <b>tocando agora</b>, o que está <b>na fila</b> e quando foi a última troca,
 * para respeitar um intervalo mínimo entre trocas (exceto nas forçadas).</p>
 */
public final class DsMusicaServidor {

    /** Explorando o rift. */
    public static final String RIFT_EXPLORACAO = "rift_exploracao";
    /** Combate no rift. */
    public static final String RIFT_COMBATE = "rift_combate";
    /** Um elite. */
    public static final String ELITE = "elite";
    /** Chefe do rift. */
    public static final String RIFT_CHEFE = "rift_chefe";
    /** Chefe final do rift. */
    public static final String RIFT_CHEFE_FINAL = "rift_chefe_final";
    /** Altar do rift. */
    public static final String RIFT_ALTAR = "rift_altar";

    // ---------------------------------------------------------------------------------- ondas
    /** Uma onda chegando. */
    public static final String LS_ONDA = "ls_onda";
    /** Um respiro entre ondas. */
    public static final String LS_RESPIRO = "ls_respiro";
    /** Um mini-chefe. */
    public static final String LS_MINICHEFE = "ls_minichefe";
    /** A última onda. */
    public static final String LS_ULTIMA = "ls_ultima";

    // ------------------------------------------------------------------------------------ veredito
    /** Vitória. */
    public static final String VITORIA = "vitoria";
    /** Derrota. */
    public static final String DERROTA = "derrota";

    /** Ids que tocam na hora, sem esperar o intervalo. */
    public static final java.util.Set<String> FORCADOS = java.util.Set.of(
            RIFT_CHEFE, RIFT_CHEFE_FINAL, LS_ULTIMA, VITORIA, DERROTA,
            LS_MINICHEFE);

    /** Ids aceitos. Vazio = parar. */
    public static final java.util.Set<String> VALIDOS = java.util.Set.of(
            RIFT_EXPLORACAO, RIFT_COMBATE, ELITE, RIFT_CHEFE, RIFT_CHEFE_FINAL, RIFT_ALTAR,
            LS_ONDA, LS_RESPIRO, LS_MINICHEFE, LS_ULTIMA, VITORIA, DERROTA, "");

    private final DsCorrida corrida;

    /** Id da música que está tocando. Vazio = nenhuma. */
    private String atual = "";
    /** O próximo toque, esperando o intervalo. {@code null} se não há. */
    private String pendente;
    /** Tick real da última troca. */
    private int ultimaTroca = -1073741824;
    private int trocas;

    public DsMusicaServidor(DsCorrida corrida) {
        this.corrida = corrida;
    }

    /** A música tocando agora. */
    public String atual() {
        return atual;
    }

    /** Quantas vezes a trilha já trocou. */
    public int trocas() {
        return trocas;
    }

    /**
     * Pede um toque. Troca na hora se for forçado, a primeira troca, ou se já passou o intervalo
     * desde a última; senão fica pendente.
     *
     * @param forcado toca <b>agora</b>, sem fila
     * @param intervalo ticks reais mínimos entre trocas
     * @return se trocou na hora
     */
    public boolean pedir(String estado, boolean forcado, int intervalo) {
        if (estado == null || !VALIDOS.contains(estado)) return false;
        // Asking again for the track already playing cancels any queued change, so the current
        // track keeps playing.
        if (estado.equals(atual)) {
            pendente = null; // já está tocando — descarta a pendente
            return false;
        }
        int agora = corrida.real();
        // ultimaTroca starts at -1073741824, so the difference stays positive without int
        // overflow. Ids in FORCADOS, the forcado flag and the very first change all skip the
        // interval.
        boolean pode = forcado || FORCADOS.contains(estado) || trocas == 0 || agora - ultimaTroca >= intervalo;
        // A non-forced request inside the interval replaces any earlier pending one; only the
        // latest request is kept.
        if (!forcado && !pode) { pendente = estado; return false; }
        trocar(estado, agora);
        return true;
    }

    /** Toca a pendente se já passou o intervalo desde a última troca. */
    public boolean passo(int intervalo) {
        if (pendente == null) return false;
        int agora = corrida.real();
        // The interval runs from the last real change, not from when the request was queued.
        if (agora - ultimaTroca < intervalo) return false;
        String p = pendente;
        // Cleared before the comparison, so a pending id that equals the current track is dropped
        // rather than retried.
        pendente = null;
        if (p.equals(atual)) return false;
        trocar(p, agora);
        return true;
    }

    /**
     * Clears pendente too, so a forced change discards whatever was queued.
     */
    private void trocar(String musica, int agora) {
        atual = musica;
        pendente = null;
        ultimaTroca = agora;
        trocas++;
    }
}

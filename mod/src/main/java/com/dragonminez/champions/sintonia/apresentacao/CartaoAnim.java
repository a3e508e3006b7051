package com.dragonminez.champions.sintonia.apresentacao;

/**
 * A animação do cartão, pura e sem GUI: interpola o progresso, marca os pulos
 * e a virada e controla a entrada e a saída, juntando os {@link VivoQuadro}
 * recebidos num movimento contínuo.
 */
public final class CartaoAnim {

    // Tempos da animação, em ms no relógio do cliente.
    public static final long ENTRA_MS = 260;   // entrada, subindo o alfa
    public static final long SAI_MS = 600;     // saída, esmaecendo
    public static final long FICA_FIM_MS = 4800; // quanto o resultado fica antes de sair
    public static final long PULO_MS = 380;    // decaimento do pulo de uma casa
    public static final long VIRADA_MS = 900;  // decaimento da virada

    /**
     * Sentinel for "never". It is tested with ==, so no real timestamp may equal it.
     */
    private static final long LONGE = -1_000_000_000L;
    private static final int N = 12;

    public String id = "";
    /** Progresso exibido, animado até o alvo. */
    public float progresso;
    private float alvo;
    public boolean virou;
    public boolean fim;
    public boolean sucesso;
    public long nasceuEm = LONGE;
    public long virouEm = LONGE;
    public long fimEm = LONGE;
    public long ultimoPasso = LONGE;

    /**
     * Index 0 is unused; squares run from 1 to N.
     */
    private final int[] ultimo = new int[N + 1];
    private final long[] pulouEm = new long[N + 1];
    private boolean primeiro = true;

    public CartaoAnim() {
        reiniciar("");
    }

    public void reiniciar(String novoId) {
        id = novoId == null ? "" : novoId;
        progresso = 0f;
        alvo = 0f;
        virou = false;
        fim = false;
        sucesso = false;
        nasceuEm = LONGE;
        virouEm = LONGE;
        fimEm = LONGE;
        ultimoPasso = LONGE;
        primeiro = true;
        for (int i = 0; i <= N; i++) {
            ultimo[i] = 0;
            pulouEm[i] = LONGE;
        }
    }

    /** Recebe um novo estado do servidor; mesmo id atualiza o que anda. */
    public void aplicar(VivoQuadro q, long agora) {
        if (q == null || q.vazio()) return;
        // A different id, or a non-final frame after the end, restarts the card from scratch.
        if (!q.id().equals(id) || (fim && !q.fim())) {
            // lição nova (ou o mesmo id com nova tentativa): limpa e renasce
            reiniciar(q.id());
        }
        boolean primeira = primeiro;
        primeiro = false;
        if (nasceuEm == LONGE) nasceuEm = agora;

        alvo = q.prova() ? q.enchimento() : q.progresso();
        // The first frame sets the bar directly so it does not sweep up from zero.
        if (primeira) progresso = alvo; // a barra já nasce na conta certa

        for (int i = 1; i <= N; i++) {
            int n = q.num(i);
            // The first frame only records counts. A card that opens mid-lesson does not flash
            // every square.
            if (!primeira && n > ultimo[i]) pulouEm[i] = agora;
            ultimo[i] = n;
        }
        if (q.virou() && !virou) {
            virou = true;
            // No primeiro quadro a virada já estava feita: não anima.
            virouEm = primeira ? LONGE : agora;
        }
        if (q.fim() && !fim) {
            fim = true;
            sucesso = q.sucesso();
            fimEm = agora;
        }
    }

    /** Avança o progresso pelo tempo decorrido (um lerp exponencial
     * independente da taxa de quadros, a barra "corre até" o alvo). */
    public void passo(long agora) {
        // The first call only starts the clock; nothing moves.
        if (ultimoPasso == LONGE) {
            ultimoPasso = agora;
            return;
        }
        // dt is capped at 0.25 s so a stall does not jump the bar. A backward clock gives 0.
        float dt = Math.max(0f, Math.min(0.25f, (agora - ultimoPasso) / 1000f));
        ultimoPasso = agora;
        if (dt <= 0f) return;
        // Half-life of 0.12 s: half the gap closes every 120 ms. At the 0.25 s cap about 76% of it
        // closes in one step.
        progresso += (alvo - progresso) * (1f - (float) Math.pow(0.5, dt / 0.12f));
        // Snaps once within 0.002 so the bar ends exactly on the target.
        if (Math.abs(alvo - progresso) < 0.002f) progresso = alvo;
    }

    /** 1 no instante do pulo da casa n, decaindo até 0. */
    public float pulo(int n, long agora) {
        return n < 1 || n > N || pulouEm[n] == LONGE ? 0f
                : 1f - SintoniaCores.limita((agora - pulouEm[n]) / (float) PULO_MS);
    }

    /** 1 no instante da virada, decaindo até 0. */
    public float virada(long agora) {
        return virouEm == LONGE ? 0f
                : 1f - SintoniaCores.limita((agora - virouEm) / (float) VIRADA_MS);
    }

    /** Alfa do cartão: sobe na entrada e, depois do fim, espera {@link #FICA_FIM_MS} e esmaece. */
    public float alfa(long agora) {
        float a = nasceuEm == LONGE ? 0f
                : SintoniaCores.sai((agora - nasceuEm) / (float) ENTRA_MS);
        // The fade begins FICA_FIM_MS after the end and finishes SAI_MS later, from 4800 ms to
        // 5400 ms after fimEm.
        if (fim) a *= 1f - SintoniaCores.suave((agora - fimEm - FICA_FIM_MS) / (float) SAI_MS);
        return a;
    }

    /**
     * Encerra o cartão já no ponto de sair, sem esperar os {@link #FICA_FIM_MS}
     * do resultado.
     */
    public void encerrar(long agora) {
        fim = true;
        sucesso = false;
        // Backdating fimEm by FICA_FIM_MS starts the fade at once, and acabou turns true 600 ms
        // later.
        fimEm = agora - FICA_FIM_MS;
    }

    /** Já saiu de vez. */
    public boolean acabou(long agora) {
        // 5400 ms after fimEm in the normal case.
        return fim && (agora - fimEm) >= FICA_FIM_MS + SAI_MS;
    }

    /** Milissegundos desde o fim, ou -1 se ainda não acabou. */
    public long desdeFim(long agora) {
        return fim ? Math.max(0, agora - fimEm) : -1;
    }
}

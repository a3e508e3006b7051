package com.dragonminez.champions.armas.cliente;

/**
 * Histórico em anel das combinações (tick, seq, estado, passo) rodadas no cliente, usado para julgar se um
 * snapshot do servidor é coerente com algo que o cliente já passou, mesmo que em tick diferente.
 *
 * Java puro (sem Forge/Minecraft). Esta peça só julga coerência; quem decide corrigir é o chamador.
 */
public final class ArmasReconcilia {

    /** Quantos ticks de folga um momento do cliente pode estar de um do servidor para valer como "mesmo momento". */
    public static final int FOLGA = 2;

    /**
     * SEM_HISTORICO means the seq was never recorded, or its records were already discarded.
     */
    public enum Resultado { BATE, DIVERGE, SEM_HISTORICO }

    private final int cap;
    private final int[] tick, seq, estado, passo;
    private int n, ini;

    public ArmasReconcilia() { this(160); }
    /**
     * cap must be positive; with 0, registrar divides by zero in the modulo.
     */
    public ArmasReconcilia(int cap) {
        this.cap = cap;
        this.tick = new int[cap]; this.seq = new int[cap]; this.estado = new int[cap]; this.passo = new int[cap];
    }

    public void limpar() { n = 0; ini = 0; }

    /** Registra a combinação rodada em `tick`. Anel: com a capacidade cheia, descarta o mais velho. */
    public void registrar(int tick, int seq, int estado, int passo) {
        int i = (ini + n) % cap;
        if (n == cap) ini = (ini + 1) % cap; else n++;
        this.tick[i] = tick; this.seq[i] = seq; this.estado[i] = estado; this.passo[i] = passo;
    }

    /** Julga o snapshot (seq/estado/passo) contra o histórico:
     *  BATE = um registro da mesma seq tem esse estado/passo, ou algum registro a até FOLGA ticks dos ticks
     *  dessa seq o tem; DIVERGE = a seq foi vista mas nenhum registro bate; SEM_HISTORICO = a seq nunca foi
     *  registrada. Não altera o histórico. */
    public Resultado conferir(int s, int est, int pas) {
        // t0..t1 is the span of ticks recorded for seq s; it is used only if no record of s
        // matches directly.
        boolean viu = false; int t0 = Integer.MAX_VALUE, t1 = Integer.MIN_VALUE;
        for (int k = 0; k < n; k++) {
            int i = (ini + k) % cap;
            if (seq[i] != s) continue;
            viu = true;
            if (estado[i] == est && passo[i] == pas) return Resultado.BATE;
            t0 = Math.min(t0, tick[i]); t1 = Math.max(t1, tick[i]);
        }
        if (!viu) return Resultado.SEM_HISTORICO;
        // The second pass accepts any seq, as long as its tick lies within FOLGA of that span.
        for (int k = 0; k < n; k++) { // mesmo estado/passo em qualquer seq, dentro da folga de ticks → coerente
            int i = (ini + k) % cap;
            if (tick[i] >= t0 - FOLGA && tick[i] <= t1 + FOLGA && estado[i] == est && passo[i] == pas) return Resultado.BATE;
        }
        return Resultado.DIVERGE;
    }

    /** Descarta, a partir do mais velho, os registros com seq menor ou igual a `s`. */
    public void esquecerAte(int s) {
        // Discarding stops at the first record whose seq is greater than s, so older-seq records
        // behind it are kept.
        while (n > 0 && seq[ini] <= s) { ini = (ini + 1) % cap; n--; }
    }

    public int tamanho() { return n; }
}

package com.dragonminez.champions.torneio.cliente.anim;

/**
 * Linha do tempo da Transição do Torneio, como DADOS PUROS (determinística, sem cliente).
 *
 * <p>As fases são reveladas em grupos escalonados; a fase do jogador (se houver) forma um grupo
 * próprio, revelado por último. Tudo escala por {@link #reduzido}: a versão reduzida comprime os
 * tempos. Sem {@code LocalPlayer}, testável.
 */
public final class TransicaoLinhaTempo {

    // ---- tempos-base (ms, versão FULL) ----
    /** Duração da transição FULL. */
    public static final long TOTAL = 4000;
    /** Duração da versão REDUZIDA. */
    public static final long TOTAL_REDUZIDO = 2200;
    /** Após isto o jogador pode PULAR. */
    public static final long PULAR = 1000;
    /** Duração do crescimento de uma fase até a TRAVA. */
    public static final long TRAVA = 700;
    public static final long CAB_FIM = 800;
    public static final long AVANCO_INI = 800;
    public static final long AVANCO_FIM = 2600;
    /** Máximo de grupos de revelação (contando o grupo do jogador). */
    public static final int MAX_GRUPOS = 6;

    public final boolean reduzido;
    public final int n;
    public final int meu;
    private final int[] grupo;       // grupo de cada fase (0 = revelado primeiro)
    private final long[] inicioGrupo;// início do crescimento de cada grupo

    /**
     * Timeline of up to MAX_GRUPOS reveal groups. Example, FULL with 8 phases and the player's at
     * 3: the other 7 map by pos*5/7 to groups 0,0,1,2,2,3,4, which start at 800, 975, 1150, 1325
     * and 1500 ms. The player's group 5 starts at 1900 ms and locks at 2600.
     */
    private TransicaoLinhaTempo(int fases, int meuIdx, boolean reduzido) {
        this.n = Math.max(0, fases);
        // An out-of-range index means there is no player phase, and every phase joins the shared
        // groups.
        this.meu = (meuIdx >= 0 && meuIdx < this.n) ? meuIdx : -1;
        this.reduzido = reduzido;

        // GRUPOS: a fase do JOGADOR (meu) é um grupo só seu (índice MAIOR = revelado por ÚLTIMO).
        // As OUTRAS dividem-se em até g grupos, definidos só pela quantidade.
        int outros = this.n - (this.meu >= 0 ? 1 : 0);
        // One of the MAX_GRUPOS slots is kept for the player's solo group, so the other phases get
        // at most 5 groups.
        int g = Math.min(outros, this.meu >= 0 ? MAX_GRUPOS - 1 : MAX_GRUPOS);
        int totalGrupos = g + (this.meu >= 0 ? 1 : 0);

        // Keeps at least one slot so an empty timeline still has an array; grupos() still reports
        // 0 when n is 0.
        this.inicioGrupo = new long[Math.max(1, totalGrupos)];
        // Instantes de TRAVA: as outras fases travam escalonadas entre trava0M e travaPmeu; o grupo do
        // JOGADOR trava em travaPM, um pouco DEPOIS delas (REDUZIDO 200ms / FULL 400ms).
        long trava0M = reduzido ? 900L : 1500L;
        long travaPM = reduzido ? 1400L : 2600L;
        long travaPmeu = (this.meu >= 0) ? travaPM - (reduzido ? 200L : 400L) : travaPM;
        for (int k = 0; k < g; k++) {
            // Multiplies before dividing so the steps do not truncate to zero. g == 1 avoids
            // dividing by zero. Without a player group, 3 groups lock at 1500, 2050 and 2600 ms.
            long trava = g == 1 ? trava0M : trava0M + (travaPmeu - trava0M) * k / (g - 1);
            inicioGrupo[k] = trava - TRAVA;
        }
        if (this.meu >= 0) inicioGrupo[totalGrupos - 1] = travaPM - TRAVA; // o MEU é o último grupo

        // MAPA fase→grupo (as OUTRAS em blocos proporcionais; o meu = grupo solo).
        this.grupo = new int[this.n];
        int pos = 0;
        for (int i = 0; i < this.n; i++) {
            if (i == this.meu) {
                grupo[i] = totalGrupos - 1;
            } else {
                // Casts to long so pos * g cannot overflow. Blocks stay in order and each gets
                // about outros/g phases.
                grupo[i] = g <= 0 ? 0 : (int) (((long) pos * g) / Math.max(1, outros));
                pos++;
            }
        }
    }

    public static TransicaoLinhaTempo de(int fases, int meuIdx, boolean reduzido) {
        return new TransicaoLinhaTempo(fases, meuIdx, reduzido);
    }

    public long total() { return reduzido ? TOTAL_REDUZIDO : TOTAL; }

    /** Quantos grupos de crescimento o ciclo tem. 0 se não há fases. */
    public int grupos() { return n == 0 ? 0 : inicioGrupo.length; }
    /** Grupo (ordem de revelação) da fase {@code k}, ou -1 fora do intervalo. */
    public int grupoDe(int k) { return (k < 0 || k >= n) ? -1 : grupo[k]; }
    /** Instante (ms) em que a revelação do grupo {@code g} começa. */
    public long somGrupo(int g) { return inicioGrupo[g]; }

    /** Início do crescimento da fase {@code k} (via o seu grupo). */
    public long inicio(int k) { return inicioGrupo[grupo[k]]; }

    /** TRAVA no FIM do crescimento da fase {@code k}. */
    public long trava(int k) { return inicio(k) + TRAVA; }

    /**
     * Progresso da revelação da fase {@code k} (0..1). REDUZIDO: rampa linear nos 150ms antes da trava.
     * FULL: ease-in-out cúbico de {@link #inicio} até {@link #trava}.
     */
    public float avanco(int k, long t) {
        if (k < 0 || k >= n) return 1f;
        long tr = trava(k);
        if (reduzido) {
            // REDUZIDO: abre nos ~150ms ANTES da trava e fica visível a partir dela.
            if (t >= tr) return 1f;
            // In REDUZIDO, growth starts at inicio(), which is ignored here; only the last 150 ms
            // before the lock count.
            long open0 = tr - 150;
            if (t <= open0) return 0f;
            return (t - open0) / 150f;
        }
        // FULL: ease-in-out cúbico ao longo da janela de crescimento.
        long i0 = inicio(k);
        if (t <= i0) return 0f;
        if (t >= tr) return 1f;
        final long RISE = 700; // janela início→trava
        // u runs from 0 to 1 over the growth window only because RISE matches TRAVA.
        float u = (float) (t - i0) / RISE;
        // Both halves give 0.5 at u = 0.5, so the curve has no jump.
        return u < 0.5f ? 4f * u * u * u : 1f - (float) Math.pow(-2f * u + 2f, 3) / 2f;
    }

    /** Clarão logo após a trava da fase {@code k}: cai de 1 a 0 em 220ms. */
    public float clique(int k, long t) {
        if (k < 0 || k >= n) return 0f;
        long d = t - trava(k);
        // Example: 110 ms after the lock, this returns 0.5.
        return (d >= 0 && d <= 220) ? 1f - d / 220f : 0f;
    }

    /**
     * Progresso do corte do perdedor da fase {@code k} (0..1). FULL: 350ms a partir do início do
     * crescimento. REDUZIDO: 150ms, terminando na trava.
     */
    public float perdedor(int k, long t) {
        if (k < 0 || k >= n) return 1f;
        // In REDUZIDO the cut ends exactly at the lock, so it runs alongside avanco().
        long i0 = (reduzido ? trava(k) - 150 : inicio(k));
        long dur = reduzido ? 150 : 350;
        if (t <= i0) return 0f;
        if (t >= i0 + dur) return 1f;
        return (float) (t - i0) / dur;
    }

    /** Progresso da saída do cabeçalho: 0 → 1 (suave) até 450ms (REDUZIDO 200ms). */
    public float cabecalhoSai(long t) {
        long fim = reduzido ? 200 : 450;
        if (t <= 0) return 0f;
        if (t >= fim) return 1f;
        return suave((float) t / (float) fim);
    }

    /** Entrada da LISTA por baixo: 0 (ausente) → 1 (cheia), entre 300ms e 800ms (REDUZIDO 200–400ms). */
    public float cabecalhoEntra(long t) {
        long i0 = reduzido ? 200 : 300;
        long i1 = reduzido ? 400 : 800;
        if (t <= i0) return 0f;
        if (t >= i1) return 1f;
        return suave((float) (t - i0) / (float) (i1 - i0));
    }

    /** Instante em que a FASE NOVA é destacada. */
    public long faseNova() { return reduzido ? 1400 : 2600; }

    /** Pulso da FASE NOVA: FULL, duas batidas cossenoidais de 700ms cada; REDUZIDO, intensidade fixa. */
    public float pulso(long t) {
        long i0 = faseNova();
        if (t < i0) return 0f;
        // In REDUZIDO the pulse never ends; it holds 0.6 until the transition finishes.
        if (reduzido) return 0.6f;
        float u = (float) (t - i0) / 700f;
        if (u >= 2f) return 0f;
        // Peaks at u = 0.5 and 1.5 and is 0 at u = 0, 1 and 2, so the cut at u >= 2 is seamless.
        return (float) (0.5 - 0.5 * Math.cos(u * 2f * Math.PI));
    }

    /** Entrada suave do cartão da fase nova, a partir de {@link #faseNova}. */
    public float cartao(long t) {
        long i0 = faseNova();
        long dur = reduzido ? 150 : 300;
        if (t <= i0) return 0f;
        if (t >= i0 + dur) return 1f;
        return suave((float) (t - i0) / dur);
    }

    /** Véu de saída: 1 até os últimos 300ms (REDUZIDO 250ms), caindo linearmente a 0 em {@link #total}. */
    public float saida(long t) {
        long fim = total();
        long out = reduzido ? 250 : 300;
        if (t <= fim - out) return 1f;
        if (t >= fim) return 0f;
        // Example, FULL: at t = 3850 the veil is at 0.5.
        return (float) (fim - t) / (float) out;
    }

    /** Véu de ENTRADA: 0 → 1 linear nos primeiros 250ms (REDUZIDO 120ms). */
    public float entrada(long t) {
        long in = reduzido ? 120 : 250;
        // A negative t is clamped to 0.
        return t >= in ? 1f : Math.max(0f, (float) t / (float) in);
    }

    public boolean podePular(long t) { return t >= PULAR; }
    public boolean fim(long t) { return t >= total(); }

    private static float suave(float v) {
        // Clamps v so callers may pass any ratio; this is smoothstep, 3v²−2v³.
        v = Math.max(0f, Math.min(1f, v));
        return v * v * (3f - 2f * v);
    }
}

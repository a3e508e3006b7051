package com.dragonminez.champions.divino.visual.logica;

import java.util.Arrays;

/**
 * Carga contínua: os pips enchendo pixel por pixel, a partir do tempo que falta ou de uma
 * fração dada.
 */
public final class CargaContinua {

    /** Número de canais independentes. */
    public static final int CANAIS = 4;

    /** Quanto tempo a barra segura cheia depois que a carga para. */
    public static final long SEGURA_MS = 600L;

    /** Falta máxima (ms) para considerar que a carga acabou de encher. */
    public static final long FIM_MS = 120L;

    /** Uma queda maior que isso na fração recomeça a carga em vez de ser ignorada. */
    public static final float RECOMECO = 0.25F;

    /** Meia-vida da aproximação ao valor alvo, ao subir e ao descer. */
    public static final float MEIA_VIDA_MS = 40F;
    public static final float MEIA_VIDA_PERDA_MS = 60F;

    /** Intervalo máximo entre atualizações para o canal seguir vivo. */
    public static final long PAUSA_MS = 1000L;

    /** Duração do brilho de um pip que acabou de acender. */
    public static final long ACENDE_MS = 160L;

    private final float[] mostrado = new float[CANAIS];

    private final float[] fracao = new float[CANAIS];

    private final int[] cheios = new int[CANAIS];

    private final long[] total = new long[CANAIS];

    private final long[] em = new long[CANAIS];

    private final long[] parouEm = new long[CANAIS];

    private final long[] subiuEm = new long[CANAIS];

    private final long[] ultimaFalta = new long[CANAIS];

    private final long[] maxFalta = new long[CANAIS];

    private final long[] conhecido = new long[CANAIS];

    private final boolean[] vivo = new boolean[CANAIS];

    private final boolean[] enchia = new boolean[CANAIS];

    /** A carga começou logo após um pip encher: a maior falta observada é a duração inteira. */
    private final boolean[] inteiro = new boolean[CANAIS];

    /** Começa sem cargas vivas. */
    public CargaContinua() {
        reiniciar();
    }

    /** Sem cargas vivas: a próxima carga começa do zero. */
    public void reiniciar() {
        Arrays.fill(vivo, false);
        Arrays.fill(inteiro, false);
        Arrays.fill(conhecido, 0L);
        // Starts at MIN_VALUE / 2 so that agora - subiuEm cannot overflow yet reads as long ago,
        // which makes acendeu return 1 for a channel that never lit a pip.
        Arrays.fill(subiuEm, Long.MIN_VALUE / 2);
    }

    /**
     * Avança o canal a partir do tempo que falta para o próximo pip encher.
     */
    public float porPrazo(int indice, int cheios, int alvo, boolean ativo, long faltaMs, long totalMs, long agora) {
        if (indice < 0 || indice >= CANAIS) {
            return Math.max(0, cheios);
        }
        // The pip count is clamped to 0..alvo. For example, cheios 5 with alvo 3 gives 3, and a
        // negative alvo gives 0.
        int novoCheios = Math.max(0, Math.min(Math.max(0, alvo), cheios));
        boolean medidaAtiva = ativo && novoCheios < alvo;

        float frac = 0F;
        long passou = agora - em[indice];

        // The 1000 ms window matches PAUSA_MS. A longer gap, or a clock that went backwards,
        // treats the channel as no longer followed.
        boolean acompanhava = vivo[indice] && passou >= 0L && passou <= 1000L;
        // Uma carga acompanhada do início ao fim define a duração conhecida.
        if (acompanhava && novoCheios > this.cheios[indice] && inteiro[indice] && maxFalta[indice] > 0L) {
            conhecido[indice] = maxFalta[indice];
        }
        if (medidaAtiva) {
            // A new charge starts when the channel was not live, the pip count changed, or no
            // total was known yet.
            boolean novaCarga = !vivo[indice] || novoCheios != this.cheios[indice] || total[indice] <= 0L;
            long falta = Math.max(0L, faltaMs);
            if (novaCarga) {
                maxFalta[indice] = falta;
                // The first total is the larger of the current remaining time and the known
                // duration, and at least 1 ms. For example, falta 300 with conhecido 1000 gives a
                // total of 1000, so the bar starts at 0.7 rather than 0.
                long conhecida = Math.max(Math.max(1L, falta), conhecido[indice]);
                total[indice] = conhecida;
                inteiro[indice] = acompanhava && novoCheios > this.cheios[indice];
            } else {
                if (falta > maxFalta[indice]) maxFalta[indice] = falta;
                if (falta > total[indice]) total[indice] = falta;
            }
            // A positive totalMs from the caller overrides the estimate. For example, falta 250
            // with totalMs 1000 gives a fraction of 0.75.
            long meta = Math.max(1L, totalMs > 0L ? totalMs : total[indice]);
            frac = limitar(1F - (float) falta / meta);
            ultimaFalta[indice] = falta;
        }
        return passo(indice, novoCheios, medidaAtiva, frac, true, false, agora);
    }

    /**
     * Avança o canal por uma fração de 0 a 1 dada diretamente.
     */
    public float porFracao(int indice, int cheios, int alvo, float fracao, long agora) {
        if (indice < 0 || indice >= CANAIS) {
            return Math.max(0, cheios);
        }
        int novoCheios = Math.max(0, Math.min(Math.max(0, alvo), cheios));
        // A full channel (novoCheios == alvo) counts as inactive with a fraction of 0.
        float meta = novoCheios < alvo ? limitar(fracao) : 0F;
        return passo(indice, novoCheios, meta > 0F, meta, false, true, agora);
    }

    /** Há quanto tempo o canal acendeu um pip (Long.MAX_VALUE se o índice for inválido). */
    public long desdeQueSubiu(int indice, long agora) {
        return indice >= 0 && indice < CANAIS ? agora - subiuEm[indice] : Long.MAX_VALUE;
    }

    /** Progresso do acendimento do último pip: vai de 0 a 1 ao longo de ACENDE_MS. */
    public float acendeu(int indice, long agora) {
        long desde = desdeQueSubiu(indice, agora);
        // Negative elapsed time counts as fully lit. For example, 80 ms of 160 gives 0.5.
        return desde < 0L ? 1F : Math.min(1F, desde / (float) ACENDE_MS);
    }

    /**
     * O miolo compartilhado: aproxima o valor mostrado do alvo com decaimento exponencial e
     * segura a barra cheia por SEGURA_MS quando a carga para logo depois de encher.
     */
    private float passo(int indice, int novoCheios, boolean ativo, float frac, boolean porFalta,
            boolean vindaDeFinito, long agora) {
        long passou = agora - em[indice];
        if (vivo[indice] && passou >= 0L && passou <= 1000L) {
            float alvo;
            if (novoCheios != cheios[indice]) {
                fracao[indice] = ativo ? frac : 0F;
                parouEm[indice] = 0L;
                alvo = novoCheios + fracao[indice];
            } else if (ativo) {
                // Fração dada direto ou queda grande recomeça; fora disso a barra só sobe.
                if (!vindaDeFinito && !(frac < fracao[indice] - RECOMECO)) {
                    fracao[indice] = Math.max(fracao[indice], frac);
                } else {
                    fracao[indice] = frac;
                }
                parouEm[indice] = 0L;
                alvo = novoCheios + fracao[indice];
            } else if (parouEm[indice] == 0L
                    && (!porFalta || !enchia[indice] || ultimaFalta[indice] > Math.max(FIM_MS, 2L * passou))) {
                fracao[indice] = 0F;
                parouEm[indice] = 0L;
                alvo = novoCheios;
            } else {
                if (parouEm[indice] == 0L) {
                    parouEm[indice] = agora;
                }
                // Holds the full bar for SEGURA_MS counted from the first stopped update, then
                // drops it.
                if (agora - parouEm[indice] <= SEGURA_MS) {
                    fracao[indice] = 1F;
                    alvo = novoCheios + 1F;
                } else {
                    fracao[indice] = 0F;
                    parouEm[indice] = 0L;
                    alvo = novoCheios;
                }
            }
            cheios[indice] = novoCheios;
            enchia[indice] = ativo;

            float atual = mostrado[indice];
            // The 1e-3 slack lets 2.9995 count as 3 whole pips, so float drift does not hide a lit
            // pip.
            int gliphs = (int) Math.floor(atual + 1e-3F);
            // Exponential approach: each half-life closes half the gap. Rising from 2 to 3 over 40
            // ms gives 2.5. Falling uses the slower 60 ms half-life.
            float novo = atual + (alvo - atual)
                    * (float) (1.0 - Math.pow(0.5, (double) passou / (alvo >= atual ? MEIA_VIDA_MS : MEIA_VIDA_PERDA_MS)));
            // Snapping within 0.003 makes the value actually reach the target instead of
            // approaching it forever.
            if (Math.abs(alvo - novo) < 0.003F) {
                novo = alvo;
            }
            // The whole part went up, so this update lit a pip and starts the glow timer.
            if ((int) Math.floor(novo + 1e-3F) > gliphs) {
                subiuEm[indice] = agora;
            }
            mostrado[indice] = novo;
            em[indice] = agora;
            return novo;
        }
        // On the first update, or after a pause, the bar jumps straight to the target with no
        // animation and no glow.
        vivo[indice] = true;
        cheios[indice] = novoCheios;
        enchia[indice] = ativo;
        fracao[indice] = ativo ? frac : 0F;
        parouEm[indice] = 0L;
        subiuEm[indice] = Long.MIN_VALUE / 2;
        mostrado[indice] = novoCheios + fracao[indice];
        em[indice] = agora;
        return mostrado[indice];
    }

    /**
     * NaN and infinities become 0, so a bad fraction never shows as a full bar.
     */
    private static float limitar(float valor) {
        return Float.isFinite(valor) ? Math.max(0F, Math.min(1F, valor)) : 0F;
    }
}

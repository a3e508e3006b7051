package com.dragonminez.champions.divino.racas.humano;

import java.util.Arrays;

/**
 * O estado da roda de artes do Humano.
 */

public final class EstadoRoda {

    /** Por arte ({@link ArteRoda#ordinal()}): instante em que se apaga; {@code <= agora} = apagado. */
    public final long[] ate = new long[ArteRoda.N];

    /** Por arte ({@link ArteRoda#ordinal()}): instante em que acendeu. */
    public final long[] acesoEm = new long[ArteRoda.N];

    /** Até quando a roda está completa. */
    public long completaAte;

    public boolean perfeitaArmada;

    public int coringasUsados;

    /** Última arte ({@link ArteRoda#ordinal()}), ou {@code -1}. */
    public int ultima = -1;

    public int repeticoes;

    public long ultimaEm;

    // ── Golpes Fortes ──────────────────────────────

    public int comboGolpes;

    public long comboUltimoMs;

    public long golpeForteLivreEm;

    public long ultimoAtaqueMs;

    // ── Desconto de custo e regeneração de Ki ─────────────────────────────

    /** Desconto de custo de Ki aplicado. */
    public double descontoAplicado = 0.0;

    /** Fator de regeneração de Ki aplicado. */
    public double regenAplicada = 1.0;

    // ── Artes perdidas ────

    public final long[] atePerdido = new long[ArteRoda.N];

    public final long[] acesoPerdido = new long[ArteRoda.N];

    // ── Consultas / mutações primitivas ───────────────────────────────────────────

    public boolean aceso(int arte, long agora) { return arte >= 0 && arte < ArteRoda.N && ate[arte] > agora; }

    /** Quantas artes estão acesas agora. */
    public int acesos(long agora) {
        int n = 0;
        for (int i = 0; i < ArteRoda.N; i++) if (ate[i] > agora) n++;
        return n;
    }

    public boolean emCompleta(long agora) { return completaAte > agora; }

    /** Acende uma arte até {@code agora + duracaoMs} (no mínimo 1 ms). */
    public void acender(int arte, long agora, long duracaoMs) {
        if (arte < 0 || arte >= ArteRoda.N) return;
        // At least 1 ms so the art counts as lit at agora itself, because aceso needs ate > agora.
        ate[arte] = agora + Math.max(1L, duracaoMs);
        acesoEm[arte] = agora;
    }

    /** Apaga a arte; devolve se ela estava acesa. */
    public boolean apagar(int arte, long agora) {
        if (arte < 0 || arte >= ArteRoda.N) return false;
        // Both arrays are cleared even when the art had already expired.
        boolean estavaAceso = ate[arte] > agora;
        ate[arte] = 0L;
        acesoEm[arte] = 0L;
        return estavaAceso;
    }

    /**
     * Apaga as artes cujo prazo já passou; devolve a máscara de bits das artes apagadas.
     */
    public int expirar(long agora) {
        int mudou = 0;
        // Zero marks never lit or already cleared, so the mask holds only arts that expired since
        // the last clear. Example: ate = {500, 0, 900}, agora = 600 gives mask 0b001.
        for (int i = 0; i < ArteRoda.N; i++) if (ate[i] > 0L && ate[i] <= agora) { ate[i] = 0L; acesoEm[i] = 0L; mudou |= 1 << i; }
        return mudou;
    }

    /**
     * Apaga as {@code qtd} artes acesas mais antigas; devolve a máscara de bits das artes apagadas.
     */
    public int apagarMaisAntigos(int qtd, long agora) {
        int mudou = 0;
        // qtd <= 0 clears nothing. The loop stops once no lit art remains, so the mask may have
        // fewer than qtd bits.
        for (int k = 0; k < qtd; k++) {
            int antes = -1;
            for (int i = 0; i < ArteRoda.N; i++)
                if (ate[i] > agora && (antes < 0 || acesoEm[i] < acesoEm[antes])) antes = i;
            if (antes < 0) break;
            mudou |= 1 << antes;
            ate[antes] = 0L;
            acesoEm[antes] = 0L;
        }
        return mudou;
    }

    /** Primeira arte apagada na ordem de {@link ArteRoda#PRIORIDADE}, ou {@code -1} se todas estão acesas. */
    public int primeiraQueFalta(long agora) {
        // Returns the ordinal, not the position in PRIORIDADE.
        for (ArteRoda a : ArteRoda.PRIORIDADE) if (ate[a.ordinal()] <= agora) return a.ordinal();
        return -1;
    }

    // ── Resets ──────────────────────────────────────────────────────────

    /** Zera a roda, a sequência e o combo de golpes. */
    public void zerarRoda() {
        // Leaves completaAte, the sequence time and the lost-art arrays as they are. zerarTudo
        // does not touch atePerdido or acesoPerdido either.
        Arrays.fill(ate, 0L);
        Arrays.fill(acesoEm, 0L);
        ultima = -1;
        repeticoes = 0;
        comboGolpes = 0;
    }

    /** Zera a roda e os demais contadores, tempos e ajustes de Ki. */
    public void zerarTudo() {
        zerarRoda();
        completaAte = 0L;
        perfeitaArmada = false;
        coringasUsados = 0;
        ultimaEm = 0L;
        comboUltimoMs = 0L;
        golpeForteLivreEm = 0L;
        ultimoAtaqueMs = 0L;
        descontoAplicado = 0.0;
        regenAplicada = 1.0;
    }
}

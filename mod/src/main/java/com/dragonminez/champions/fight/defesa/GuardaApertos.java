package com.dragonminez.champions.fight.defesa;

/**
 * O estado da Guarda do Juiz de um alvo: o aperto aberto, se já teve sucesso e as falhas
 * acumuladas.
 */
public final class GuardaApertos {
    private long tMs;
    private long paredeMs;
    private boolean aberto;
    private boolean sucesso;
    private int janelaNoAperto;
    private int falhas;
    /**
     * This starts far in the past, so the first miss always moves the date forward in falha. It
     * also stays far enough from Long.MIN_VALUE that agoraMs minus it does not overflow.
     */
    private long ultimaFalhaMs = Long.MIN_VALUE / 4;

    /**
     * Aperto novo. A janela de parry do aperto é fixada com as falhas correntes.
     */
    public void apertou(long tMs, long paredeMs, GuardaRegras.Numeros numeros) {
        this.tMs = tMs;
        this.paredeMs = paredeMs;
        this.aberto = true;
        this.sucesso = false;
        // The press keeps the parry window for the misses at press time, with no extra. Misses
        // added later do not shrink it.
        this.janelaNoAperto = GuardaRegras.janelas(numeros, falhasEm(tMs, numeros), 0).parryMs();
    }

    /**
     * Soltar com o aperto aberto e sem sucesso conta uma falha, datada no mais tardar no fim da
     * janela do aperto.
     */
    public void soltou(long agoraMs, GuardaRegras.Numeros numeros) {
        // Example: a press at 1000 with a 200 ms window, released at 1500, is dated 1200. The
        // reset timer therefore runs from the end of the window, not from the release.
        if (aberto && !sucesso) falha(Math.min(agoraMs, tMs + janelaNoAperto), numeros);
        aberto = false;
    }

    /** Fecha o aperto sem contar falha. */
    public void perdoar() {
        aberto = false;
    }

    /**
     * Parry ou perfeito marcam sucesso: perfeito zera as falhas, parry devolve algumas. Um bloqueio
     * depois da janela fecha o aperto e conta falha. Retorna se este aperto contou o sucesso.
     */
    public boolean confirmar(int grau, long delta, GuardaRegras.Janelas janelas, long agoraMs,
                             GuardaRegras.Numeros numeros) {
        if (grau >= GuardaRegras.PARRY) {
            // Only the first success of an open press counts. Later parries in the same press
            // return false, but a perfect still zeroes the misses.
            boolean contou = aberto && !sucesso;
            if (grau == GuardaRegras.PERFEITO) falhas = 0;
            else if (contou) {
                int deFalhas = falhasEm(agoraMs, numeros);
                // Example: 3 misses with a refund of 1 leaves 2. It never goes below zero.
                falhas = Math.max(0, deFalhas - numeros.devolveParry());
            }
            sucesso = true;
            return contou;
        }
        // A block inside the window, or with a negative delta, leaves the press open.
        if (aberto && delta > janelas.parryMs()) {
            // The miss is dated at the end of this press's window, whatever the current time.
            if (!sucesso) falha(tMs + janelaNoAperto, numeros);
            aberto = false;
        }
        return false;
    }

    /** Falhas correntes; zeram depois de zeraMs sem nova falha. */
    public int falhasEm(long agoraMs, GuardaRegras.Numeros numeros) {
        // Reading has a side effect: stale misses are zeroed here. Example: zeraMs 1000 with the
        // last miss at 5000, asked at 6000, gives 0.
        if (falhas > 0 && agoraMs - ultimaFalhaMs >= numeros.zeraMs()) falhas = 0;
        return falhas;
    }

    private void falha(long ms, GuardaRegras.Numeros numeros) {
        int deFalhas = falhasEm(ms, numeros);
        // Capped at falhasMax. With the default of 3, a fourth miss stays at 3.
        falhas = Math.min(numeros.falhasMax(), deFalhas + 1);
        // A miss dated earlier than the last one never moves the date back.
        ultimaFalhaMs = Math.max(ultimaFalhaMs, ms);
    }

    public boolean aberto() { return aberto; }

    public boolean sucesso() { return sucesso; }

    public long tMs() { return tMs; }

    public long paredeMs() { return paredeMs; }
}

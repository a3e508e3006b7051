/*
 * Tracks one timed press window through ANTES, ABERTA, then ACERTOU or PERDEU; once either final
 * state is reached, the window never leaves it. Callers open the window with a timestamp, then
 * report a press through apertar or call fecharSePassou to expire it. Its length comes from
 * Patamar2.janela with the capped slack.
 */
package com.dragonminez.champions.ultimates.divinas.familias;

import com.dragonminez.champions.divino.patamar2.Patamar2;
import com.dragonminez.champions.ultimates.divinas.AdaptadorFamiliaDivina;

public final class JanelaDeAperto {

    public enum Estado {
        ANTES,
        ABERTA,
        ACERTOU,
        PERDEU
    }

    private final AdaptadorFamiliaDivina.JanelaAperto janela;
    private final int tetoFolgaMs;

    private long abriuMs = Long.MIN_VALUE;
    private Estado estado = Estado.ANTES;

    public JanelaDeAperto(AdaptadorFamiliaDivina.JanelaAperto janela, int folgaMaxMs) {
        if (janela == null) {
            throw new IllegalArgumentException("janela nula");
        }
        this.janela = janela;
        // The slack cap is clamped to 0..60 ms.
        this.tetoFolgaMs = Math.max(0, Math.min(60, folgaMaxMs));
    }

    public AdaptadorFamiliaDivina.JanelaAperto janela() {
        return janela;
    }

    /**
     * Only the first call counts; later calls keep the original start.
     */
    public void abrir(long agoraMs) {
        if (this.estado == Estado.ANTES) {
            this.abriuMs = agoraMs;
            this.estado = Estado.ABERTA;
        }
    }

    public int duracaoMs(int folgaExtraMs) {
        return Patamar2.janela(janela.duracaoMs(), Math.max(0, folgaExtraMs), tetoFolgaMs);
    }

    public boolean apertar(long agoraMs, int folgaExtraMs) {
        if (estado != Estado.ABERTA) {
            return false;
        }
        long fim = abriuMs + duracaoMs(folgaExtraMs);
        // Example: cap 40 and extra 30 allow min(40, 15) = 15 ms early; a press 20 ms before
        // opening returns false and leaves the window open, while a press 10 ms early counts as a
        // hit.
        if (agoraMs < abriuMs - Math.min(tetoFolgaMs, Math.max(0, folgaExtraMs) / 2)) {
            return false;
        }
        estado = agoraMs <= fim ? Estado.ACERTOU : Estado.PERDEU;
        return estado == Estado.ACERTOU;
    }

    public void fecharSePassou(long agoraMs, int folgaExtraMs) {
        if (estado == Estado.ABERTA && agoraMs > abriuMs + duracaoMs(folgaExtraMs)) {
            estado = Estado.PERDEU;
        }
    }

    public Estado estado() {
        return estado;
    }

    public boolean aberta() {
        return estado == Estado.ABERTA;
    }

    public long abriuMs() {
        return abriuMs;
    }
}

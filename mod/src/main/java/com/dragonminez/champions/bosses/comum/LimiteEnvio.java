package com.dragonminez.champions.bosses.comum;

/** Deixa passar no maximo um envio por periodo. */
public final class LimiteEnvio {

    public final long periodoMs;
    // Metade de Long.MIN_VALUE: o primeiro envio sempre passa sem estourar a subtracao.
    private long ultimoMs = Long.MIN_VALUE / 2;

    public LimiteEnvio(long periodoMs) {
        this.periodoMs = periodoMs;
    }

    public boolean pode(long agoraMs) {
        // A call within periodoMs of the last accepted one is refused and does not move the
        // window.
        if (agoraMs - ultimoMs < periodoMs) {
            return false;
        }
        ultimoMs = agoraMs;
        return true;
    }

    public long desde(long agoraMs) {
        return agoraMs - ultimoMs;
    }
}

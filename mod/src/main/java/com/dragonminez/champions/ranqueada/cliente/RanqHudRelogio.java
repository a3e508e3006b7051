package com.dragonminez.champions.ranqueada.cliente;

import java.util.function.IntToDoubleFunction;

/** Pausa e ordem temporal da HUD sem depender de conteúdo Minecraft. */
public final class RanqHudRelogio {

    /** Um intervalo entre quadros maior que isto conta como pausa (a HUD ficou sem desenhar). */
    public static final long PAUSA_MS = 250L;

    /** Janela (ms) em que o cartão de aceite ainda conta como visto na tela. */
    public static final long CARTAO_MS = 250L;

    /**
     * Long.MIN_VALUE means no frame seen yet, so the first call returns 0.
     */
    private long ultimoQuadro = Long.MIN_VALUE;

    public void comecou(final long agora) {
        ultimoQuadro = agora;
    }

    public long deslocamento(final long agora) {
        long anterior = ultimoQuadro;
        ultimoQuadro = agora;
        if (anterior == Long.MIN_VALUE) {
            return 0L;
        }
        long buraco = agora - anterior;
        // Frames 200 ms apart count as normal and return 0. Frames 600 ms apart return 600, the
        // whole gap, not just the excess.
        return buraco > PAUSA_MS ? buraco : 0L;
    }

    public void esquecer() {
        ultimoQuadro = Long.MIN_VALUE;
    }

    public static int parcelasDevidas(final int emitidas, final int total, final float idade,
                                      final IntToDoubleFunction fimLocal) {
        // Counts forward from what was already emitted while idade has reached the end of part
        // number devidas. A negative count is treated as 0.
        int devidas = Math.max(0, emitidas);
        while (devidas < total && idade >= fimLocal.applyAsDouble(devidas)) {
            devidas++;
        }
        return devidas;
    }

    public static boolean cartaoNaTela(final long primeiroQuadro, final long agora) {
        // Zero means never drawn. A negative difference, from a clock moved back, also rejects.
        return primeiroQuadro > 0L && agora - primeiroQuadro >= 0L && agora - primeiroQuadro < CARTAO_MS;
    }
}

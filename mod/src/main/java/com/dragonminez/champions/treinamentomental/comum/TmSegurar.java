package com.dragonminez.champions.treinamentomental.comum;

/**
 * Temporizador de “segurar pra confirmar”: confirma só se a tecla ficou segura pela duração
 * inteira. Puro; o relógio é passado por quem chama.
 */
public final class TmSegurar {

    private final long duracaoMs;
    /** Início do aperto atual; negativo = tecla solta. */
    private long inicio = -1;
    private boolean disparou;

    public TmSegurar(long duracaoMs) {
        // At least 1 ms, so progresso never divides by zero.
        this.duracaoMs = Math.max(1, duracaoMs);
    }

    /** A tecla está segura: inicia o aperto se estava solta; apertos repetidos não reiniciam. */
    public void apertar(long agoraMs) {
        if (inicio < 0) {
            inicio = agoraMs;
            disparou = false;
        }
    }

    /** A tecla foi largada: o progresso some. */
    public void soltar() {
        inicio = -1;
        disparou = false;
    }

    public boolean segurando() {
        return inicio >= 0;
    }

    /** Fração do aperto ∈ [0,1]. */
    public float progresso(long agoraMs) {
        if (inicio < 0) return 0f;
        // A clock earlier than the press start clamps to 0.
        return (float) Math.max(0d, Math.min(1d, (agoraMs - inicio) / (double) duracaoMs));
    }

    /** Verdadeiro uma única vez por aperto, quando ele completa a duração. */
    public boolean completou(long agoraMs) {
        // disparou stays set until soltar, so holding past the duration never fires a second time.
        if (inicio < 0 || disparou) return false;
        if (agoraMs - inicio >= duracaoMs) {
            disparou = true;
            return true;
        }
        return false;
    }
}

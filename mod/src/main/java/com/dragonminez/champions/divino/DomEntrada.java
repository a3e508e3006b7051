/*
 * Turns presses of one gift button into a tap or a hold trigger and limits how many presses count
 * within one second. apertar starts a press, and passo is polled while the button is held, firing
 * SEGURAR once the hold time passes. soltar ends the press and fires TOQUE, or a late SEGURAR if
 * the hold time passed unpolled. cancelar drops the press without firing.
 */
package com.dragonminez.champions.divino;

public final class DomEntrada {

    public static final int NENHUMA = 0;
    public static final int FRENTE = 1;
    public static final int TRAS = 2;
    public static final int ESQUERDA = 3;
    public static final int DIREITA = 4;

    public enum Acao { TOQUE, SEGURAR }

    public record Disparo(Acao acao, int direcao) {}

    private static final long JANELA_MULTIPLO_MS = 1000L;

    /**
     * Ring buffer of the last 32 press times: cabeca is the next slot to write and total counts
     * filled slots, up to 32.
     */
    private final long[] apertos = new long[32];
    private int cabeca;
    private int total;
    private boolean apertado;
    private boolean segurou;
    private long apertouEm;
    private int direcao;

    /**
     * The method walks back from the newest press and stops at the first one outside the window,
     * since times are stored in ascending order. With limiteDom 2 and presses at 0 and 400, a
     * press at 900 is rejected but one at 1000 is accepted. An out-of-range direction becomes
     * NENHUMA.
     */
    public boolean apertar(long agora, int direcaoPressionada, int limiteDom) {
        if (apertado) return false;

        int necessario = Math.max(1, Math.min(apertos.length, limiteDom));
        int recentes = 0;
        for (int i = 0; i < total; i++) {
            long t = apertos[(cabeca - 1 - i + apertos.length) % apertos.length];
            if (agora - t >= JANELA_MULTIPLO_MS) break;
            recentes++;
        }
        if (recentes >= necessario) return false;

        apertos[cabeca] = agora;
        cabeca = (cabeca + 1) % apertos.length;
        total = Math.min(apertos.length, total + 1);

        apertado = true;
        segurou = false;
        apertouEm = agora;
        direcao = direcaoPressionada >= 0 && direcaoPressionada <= DIREITA ? direcaoPressionada : NENHUMA;
        return true;
    }

    /**
     * Fires SEGURAR at most once per press; segurou then blocks both passo and soltar from firing
     * again.
     */
    public Disparo passo(long agora, long segurarMs) {
        if (!apertado || segurou) return null;
        if (agora - apertouEm >= segurarMs) {
            segurou = true;
            return new Disparo(Acao.SEGURAR, direcao);
        }
        return null;
    }

    /**
     * apertado is cleared before the hold check, so any release ends the press.
     */
    public Disparo soltar(long agora, long segurarMs) {
        if (!apertado) return null;
        apertado = false;
        if (segurou) return null;
        if (agora - apertouEm >= segurarMs) {
            segurou = true;
            return new Disparo(Acao.SEGURAR, direcao);
        }
        return new Disparo(Acao.TOQUE, direcao);
    }

    /**
     * Press history is kept, so cancelled presses still count against the limit.
     */
    public void cancelar() {
        apertado = false;
        segurou = false;
    }

    public boolean apertado() {
        return apertado;
    }
}

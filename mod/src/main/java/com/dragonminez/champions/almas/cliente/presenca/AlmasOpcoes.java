package com.dragonminez.champions.almas.cliente.presenca;

/**
 * Opções do jogador para as almas, só no cliente: se as falas das almas aparecem no cartão do
 * chamado, e como a tela da dupla toca (0 completa, 1 curta, 2 ou mais desligada).
 */
public final class AlmasOpcoes {

    private AlmasOpcoes() {}

    private static volatile boolean falas = true;
    private static volatile int duplaModo = 0;

    /** As falas das almas estão ligadas. */
    public static boolean falas() {
        return falas;
    }

    public static void falas(boolean ligadas) {
        falas = ligadas;
    }

    /** O modo da tela da dupla: 0 completa, 1 curta, 2 ou mais desligada. */
    public static int duplaModo() {
        return duplaModo;
    }

    public static void duplaModo(int modo) {
        duplaModo = Math.max(0, modo);
    }
}

package com.dragonminez.champions.colheita.cliente;

import com.dragonminez.champions.colheita.amanhecer.AmMotor;

/**
 * A câmera do show: se o plano vigente a dirige (em vez do jogador), o empurrão lateral da
 * esquiva e a diferença de ângulos que os desenhos usam para virar corpos.
 */
public final class AmCamera {

    private AmCamera() {
    }

    /** Empurrão lateral da esquiva: lado (+1/-1) e quando começou (ms do relógio do show). */
    static float ladoEsquiva;
    static double esquivaMs = Double.NaN;

    /** A câmera está nas mãos do show: o plano vigente tem pose e o jogador não pulou a viagem. */
    public static boolean dirigida() {
        if (!AmCliente.ativo() || pulou()) return false;
        AmMotor.Estado e = AmCliente.estado();
        return e != null && e.camera != null && !e.camera.jogador && e.camera.temPos;
    }

    /** O jogador pulou a viagem deste bloco: a câmera volta para ele. */
    public static boolean pulou() {
        return AmCliente.pulouJa();
    }

    /** Começa o empurrão lateral da esquiva para o lado dado (+1 direita, -1 esquerda). */
    public static void esquivar(float lado) {
        ladoEsquiva = Math.signum(lado);
        esquivaMs = AmCliente.agoraMsD();
    }

    /** De a para b pelo caminho curto, em graus (-180..180]. */
    public static float dAng(float a, float b) {
        float d = (b - a) % 360f;
        if (d > 180f) d -= 360f;
        if (d <= -180f) d += 360f;
        return d;
    }

    public static void limpar() {
        ladoEsquiva = 0f;
        esquivaMs = Double.NaN;
    }
}

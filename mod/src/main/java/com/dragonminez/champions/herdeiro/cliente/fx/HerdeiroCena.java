/*
 * Contract for a client-side scene tied to a named phase: a scene says whether it handles a phase
 * name and how long an event lasts, and draws the event at time t through a brush plus a context
 * of positions. Scenes may also add screen and camera effects, sounds and texts. Tela and Camera
 * are accumulators: after zerar() each setter keeps only the strongest request, so several callers
 * can write into one instance. pausa remaps time so an effect can freeze mid-run.
 */
package com.dragonminez.champions.herdeiro.cliente.fx;

import com.dragonminez.champions.bosses.cliente.fx.mundo.PincelFx;
import com.dragonminez.champions.herdeiro.HerdeiroEvento;

import java.util.List;

public interface HerdeiroCena {

    boolean trata(String faseNome);

    default String chaveDeEstado(String faseNome) { return null; }

    double duracao(HerdeiroEvento evento);

    void desenhar(PincelFx fx, HerdeiroEvento evento, double t, Contexto ctx);

    default void tela(HerdeiroEvento evento, double t, Contexto ctx, Tela tela) {}

    default void camera(HerdeiroEvento evento, double t, Contexto ctx, Camera camera) {}

    default List<Som> sons(HerdeiroEvento evento) { return List.of(); }

    default List<Texto> textos(HerdeiroEvento evento) { return List.of(); }

    interface Contexto {
        double[] pe(int num, double[] out);
        double alt(int num, double s);
        double larg(int num, double s);
        double[] mao(int sinal, double[] out);
        double yaw(int num, double s);
        boolean euSou(int num);
        double[] olho();
        double detalhe(double[] ponto);
    }

    final class Tela {
        public double veu, dessat, vinheta, clarao;
        public int veuCor = 0x0A0012, vinhetaCor = 0x0A0012, claraoCor = 0xFFFFFF;

        public void zerar() { veu = dessat = vinheta = clarao = 0; }
        /**
         * Intensity and color are replaced only by a stronger request, clamped to 1; veu(0.4, c1)
         * then veu(0.3, c2) leaves 0.4 with c1.
         */
        public void veu(double i, int cor) { if (i > veu) { veu = Math.min(1, i); veuCor = cor; } }
        public void dessat(double i) { dessat = Math.max(dessat, Math.min(1, i)); }
        public void vinheta(double i, int cor) { if (i > vinheta) { vinheta = Math.min(1, i); vinhetaCor = cor; } }
        public void clarao(double i, int cor) { if (i > clarao) { clarao = Math.min(1, i); claraoCor = cor; } }
        /**
         * Any channel at or below 0.003 counts as off, so small leftover values still report an
         * empty screen.
         */
        public boolean vazia() { return veu <= 0.003 && dessat <= 0.003 && vinheta <= 0.003 && clarao <= 0.003; }
    }

    final class Camera {
        public double fov, tremor;
        public void zerar() { fov = 0; tremor = 0; }
        /**
         * Keeps the value of greatest magnitude, sign included: with fov at 0.2, fov(-0.5) sets
         * -0.5, while fov(0.1) changes nothing.
         */
        public void fov(double k) { if (Math.abs(k) > Math.abs(fov)) fov = k; }
        public void tremor(double p) { tremor = Math.max(tremor, Math.min(1, p)); }
    }

    record Som(double t, String id, float vol, float tom, int onde) {
        public static final int NO_LANCADOR = 0, NO_ALVO = 1, NO_PONTO = 2;
    }

    record Texto(double t, String chave, Object[] args, int cor, String peso, int ancora,
                 double[] ponto, float escala) {}

    // Holds time at tStart for interMs milliseconds, then continues shifted by that pause.
    static double pausa(double t, double tStart, double interMs) {
        // With tStart 1 and interMs 500, t 1.3 maps to 1, and t 2 maps to 1.5.
        double interS = interMs / 1000.0;
        if (t <= tStart) return t;
        if (t <= tStart + interS) return tStart;
        return t - interS;
    }
}

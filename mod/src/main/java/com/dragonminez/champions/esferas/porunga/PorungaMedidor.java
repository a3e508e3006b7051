/*
 * Gathers per-frame cost figures for the Porunga scene. Five package-visible nanosecond
 * accumulators cover sky, world, body, effects and particles. fechar combines them with counters
 * from the other scene classes into one immutable Quadro, publishes it in ultimo and resets the
 * accumulators for the next frame.
 */
package com.dragonminez.champions.esferas.porunga;

/**
 * Medidor de custo dos quadros da cena do Porunga.
 */
public final class PorungaMedidor {
    private PorungaMedidor() {}

    public record Quadro(float t, long ceuNs, long mundoNs, long corpoNs, long fxNs, long particulasNs,
            int quadsCapturados, int quadsLuz, int quadsTextura, int quadsFx,
            int tufos, int particulasVivas, int particulasDesenhadas) {
        public long totalNs() {
            return ceuNs + mundoNs + corpoNs + fxNs + particulasNs;
        }
    }

    static long ceu;
    static long mundo;
    static long corpo;
    static long fx;
    static long particulas;

    /**
     * Volatile, so a reader on another thread sees the newest record. Because the record is
     * immutable, that reader always gets one frame's figures together.
     */
    public static volatile Quadro ultimo;

    /** Fecha o quadro: publica as medidas e zera os acumuladores. */
    static void fechar(float t) {
        ultimo = new Quadro(t, ceu, mundo, corpo, fx, particulas,
                PorungaCorpo.quadsCapturados, PorungaCorpo.quadsLuz, PorungaCorpo.quadsTextura,
                PorungaFx.quadsFx, PorungaCeu.tufosDesenhados,
                PorungaParticulas.vivas(), PorungaParticulas.desenhadas);
        // Only the five time accumulators are zeroed; the quad, tuft and particle counts are read
        // from their own classes.
        particulas = fx = corpo = mundo = ceu = 0;
    }
}

/*
 * Holds one seal's slot, ground point, lifetime and integrity; it counts as alive only while
 * integrity is positive and the time is before fimMs.
 */
package com.dragonminez.champions.divino.racas.demonio;

/** Um selo no chao, com prazo e integridade. */
public final class Selo {
    public final int vaga;
    public final GeometriaCirculo.Ponto ponto;
    public final boolean noAr;
    public final long criadoMs;
    public final long fimMs;
    public final int integridadeMax;
    public int integridade;
    /** Ultima pisada no selo. */
    public long pisadoMs;

    public Selo(int vaga, GeometriaCirculo.Ponto ponto, boolean noAr,
                long criadoMs, long fimMs, int integridade) {
        this.vaga = vaga;
        this.ponto = ponto;
        this.noAr = noAr;
        this.criadoMs = criadoMs;
        this.fimMs = fimMs;
        // Clamps to at least 1, so a seal built with 0 or negative integrity still starts alive.
        this.integridadeMax = Math.max(1, integridade);
        this.integridade = this.integridadeMax;
    }

    /** Inteiro e dentro do prazo. */
    public boolean vivo(long agoraMs) {
        // fimMs is exclusive: when agoraMs equals fimMs, the seal is already dead.
        return integridade > 0 && agoraMs < fimMs;
    }
}

package com.dragonminez.champions.bosses.comum.anim;

/**
 * Transição inercial para N canais: ao mudar o alvo, cada canal parte do desvio x0 e da velocidade
 * v0 atuais e os leva a zero. O desvio some por uma quíntica suave ao longo de {@code dur}; a
 * velocidade inicial é mantida só no começo e escoa em até {@link #ESCORRE} segundos.
 *
 * O canal é reusável: a cada mudança de alvo chama {@link #iniciar} com o x/v atuais.
 */
public final class Inercial {
    /** Tempo máximo (s) em que a velocidade inicial ainda atua. Nunca passa da duração do trecho. */
    public static final double ESCORRE = 0.4;

    private final double[] x0, v0, dur, durV;
    private final int n;

    public Inercial(int canais) {
        this.n = canais;
        this.x0 = new double[n];
        this.v0 = new double[n];
        this.dur = new double[n];
        this.durV = new double[n];
    }

    public int canais() {
        return n;
    }

    /** Inicia o trecho do canal: parte de (x, v) agora; duração inválida ou valores não finitos zeram o canal. */
    public void iniciar(int c, double x, double v, double durMax) {
        // The negated test also resets the channel when durMax is NaN.
        if (!(durMax > 1e-6) || !Double.isFinite(x) || !Double.isFinite(v)) {
            x0[c] = 0.0;
            v0[c] = 0.0;
            dur[c] = 0.0;
            durV[c] = 0.0;
            return;
        }
        x0[c] = x;
        v0[c] = v;
        dur[c] = durMax;
        double ev = ESCORRE;
        // The velocity term ends by ESCORRE and never after dur, so the tail is pure quintic.
        durV[c] = Math.min(durMax, ev);
    }

    /** Zera todos os canais. */
    public void zerar() {
        for (int c = 0; c < n; c++) {
            x0[c] = 0.0;
            v0[c] = 0.0;
            dur[c] = 0.0;
            durV[c] = 0.0;
        }
    }

    public void zerar(int c) {
        x0[c] = 0.0;
        v0[c] = 0.0;
        dur[c] = 0.0;
        durV[c] = 0.0;
    }

    /** Desvio no instante t: x0·(1 − su5(t/dur)) + v0·ev·r·(1 − r)⁴ com r = t/ev, enquanto t < ev. */
    public double em(int c, double t) {
        if (dur[c] <= 0 || t >= dur[c]) return 0.0;
        if (t <= 0) return x0[c];
        double u = t / dur[c];
        double saida = x0[c] * (1.0 - AnimMat.su5(u));
        double ev = durV[c];
        if (t < ev) {
            double r = t / ev;
            double c2 = 1.0 - r;
            double c4 = c2 * c2;
            // The term v0·ev·r(1-r)⁴ starts with slope v0 and is zero at r = 1. su5 has zero slope
            // at 0, so the handoff keeps the current velocity.
            saida += v0[c] * ev * r * c4 * c4;
        }
        return saida;
    }

    public boolean ativo(int c, double t) {
        return dur[c] > 0 && t < dur[c];
    }

    /**
     * Duração do trecho para percorrer a distância sem passar de velMax (1.875 = pico de velocidade da
     * quíntica), nunca menor que o piso. velMax não positiva → piso.
     */
    public static double duracao(double distancia, double velMax, double piso) {
        if (!(velMax > 0)) return piso;
        // Example: distance 3 and velMax 5 give 1.875 * 3 / 5 = 1.125 s.
        return Math.max(piso, 1.875 * Math.abs(distancia) / velMax);
    }

    /** Velocidade (dest − valor)/dt limitada a ±velMax; dt muito pequeno → 0. */
    public static double velocidade(double dest, double valor, double dt, double velMax) {
        // The negated test also returns 0 for NaN dt.
        if (!(dt > 1e-4)) return 0.0;
        double vel = (dest - valor) / dt;
        return vel > velMax ? velMax : (vel < -velMax ? -velMax : vel);
    }
}

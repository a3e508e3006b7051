package com.dragonminez.champions.bosses.comum.anim;

/**
 * Mola criticamente amortecida (ζ = 1) em forma fechada: aproxima o valor do alvo sem oscilar.
 *
 * O parâmetro é a meia-vida, não ganhos kp/kd, então o comportamento não depende do dt: cada
 * passo usa a solução exponencial exata, estável em qualquer dt. Ângulos vão por
 * {@link #passoAngulo} / {@link #passoGraus} (deltas enrolados).
 */
public final class MolaCritica {
    /** Valor atual. */
    public double x;

    /** Velocidade interna (carrega a memória do movimento entre passos). */
    public double v;

    /** False até o primeiro {@link #por(double)} e depois de {@link #esquecer}: o próximo passo assenta direto. */
    private boolean tem;

    private static final double LN2 = 0.6931471805599453;

    public MolaCritica() {
        this.tem = false;
    }

    /** Mola já assentada num valor. */
    public MolaCritica(double valorInicial) {
        this.x = valorInicial;
        this.tem = true;
    }

    /** Assenta no valor e zera a velocidade. */
    public void por(double valorInicial) {
        this.x = valorInicial;
        this.v = 0.0;
        this.tem = true;
    }

    /** Se a mola já foi assentada. */
    public boolean tem() {
        return tem;
    }

    /** Esquece a velocidade e o {@link #tem}: o próximo passo assenta. */
    public void esquecer() {
        this.tem = false;
        this.v = 0.0;
    }

    /**
     * Um passo: aproxima o valor do alvo com meia-vida {@code meiaVidaSeg} por um intervalo
     * {@code dtSeg}. A primeira chamada assenta no alvo e o devolve.
     */
    public double passo(double alvo, double meiaVidaSeg, double dtSeg) {
        if (!tem) {
            por(alvo);
            return x;
        }
        // Zero, negative or NaN dt leaves x and v untouched.
        if (!(dtSeg > 0.0)) return x;
        // A half-life that is zero, negative or NaN snaps to the target.
        if (!(meiaVidaSeg > 1e-6)) {
            x = alvo;
            v = 0.0;
            return x;
        }
        // The envelope e^(-y·t/2) halves every meiaVidaSeg. From rest, the offset after one
        // half-life is (1 + 2ln2)/4 ≈ 0.60 of its start.
        double y = 2.0 * LN2 / meiaVidaSeg; // fator de amortecimento crítico
        double j0 = x - alvo;
        double j1 = v + j0 * y;
        double eydt = Math.exp(-y * dtSeg);
        // This is the exact solution over dtSeg, so a large dt cannot overshoot or diverge.
        x = eydt * (j0 + j1 * dtSeg) + alvo;
        v = eydt * (v - j1 * y * dtSeg);
        return x;
    }

    /**
     * Mola limitada em velocidade (unidades/s): com {@code vmaxUnsegs > 0}, o alvo é aproximado
     * para no máximo o que essa velocidade alcança, e depois do passo a velocidade e o deslocamento
     * do passo são limitados. Com {@code vmaxUnsegs <= 0} é igual a {@link #passo}.
     */
    public double passoLimitado(double alvo, double meiaVidaSeg, double dtSeg, double vmaxUnsegs) {
        if (!tem) {
            por(alvo);
            return x;
        }
        if (vmaxUnsegs > 0 && meiaVidaSeg > 1e-6) {
            double k = 2.0 * LN2 / meiaVidaSeg;
            // From rest with offset d, the peak speed is d·k/e at t = 1/k. Capping d at vmax·e/k
            // keeps that peak at or below vmax.
            double passoMax = vmaxUnsegs * Math.E / k;
            double distancia = alvo - x;
            if (distancia > passoMax) alvo = x + passoMax;
            else if (distancia < -passoMax) alvo = x - passoMax;
        }
        double xAntes = x;
        passo(alvo, meiaVidaSeg, dtSeg);
        // The spring can still carry earlier velocity, so both v and the step are clamped after
        // the fact.
        if (vmaxUnsegs > 0 && dtSeg > 0) {
            // limita a velocidade que a mola de fato assumiu e o deslocamento do passo
            if (v > vmaxUnsegs) v = vmaxUnsegs;
            else if (v < -vmaxUnsegs) v = -vmaxUnsegs;
            double passoMax = vmaxUnsegs * dtSeg;
            if (x - xAntes > passoMax) x = xAntes + passoMax;
            else if (x - xAntes < -passoMax) x = xAntes - passoMax;
        }
        return x;
    }

    /**
     * Mola de ângulo (rad, caminho curto): o alvo é trazido para perto do valor atual pelo delta
     * enrolado, sem atravessar ±pi pelo lado longo. {@code v} carrega rad/s.
     */
    public double passoAngulo(double alvo, double meiaVidaSeg, double dtSeg, double vmaxUnSeg) {
        if (!tem) {
            por(alvo);
            return x;
        }
        // The target becomes x plus the short delta, so x itself is never wrapped and may wind
        // past ±π.
        return passoLimitado(x + AnimMat.delta(x, alvo), meiaVidaSeg, dtSeg, vmaxUnSeg);
    }

    /**
     * Mola de ângulo em graus (caminho curto, ±180°). Mesma mola de {@link #passoAngulo}.
     */
    public double passoGraus(double alvo, double meiaVidaSeg, double dtSeg, double vmaxGrSeg) {
        if (!tem) {
            por(alvo);
            return x;
        }
        return passoLimitado(x + AnimMat.deltaGraus(x, alvo), meiaVidaSeg, dtSeg, vmaxGrSeg);
    }
}

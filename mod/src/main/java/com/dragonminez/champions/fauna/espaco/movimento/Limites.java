package com.dragonminez.champions.fauna.espaco.movimento;

import java.util.Locale;

/**
 * Restrições cinemáticas de um corpo, em unidades por passo e radianos por passo. Imutável:
 * os ajustes são feitos com {@link #comCruzeiro(double)}, {@link #comGiro(double)},
 * {@link #comAceleracao(double)} e {@link #comArrancada}, que devolvem outra instância.
 *
 * <p>A arrancada ({@code arrancada > 0}) só existe acima de {@link #CRUZEIRO_TETO} e fica
 * limitada a {@link #ARRANCADA_TETO}; durante ela valem {@code aceleracaoArrancada},
 * {@code frenagemArrancada} e {@code giroArrancada}.
 */
public final class Limites {

    /** Teto da velocidade normal (blocos/passo). */
    public static final double CRUZEIRO_TETO = 1.5;

    /** Teto das velocidades e acelerações de arrancada. */
    public static final double ARRANCADA_TETO = 6.0;

    /** Duração máxima de uma arrancada, em passos. */
    public static final int ARRANCADA_MAX_PASSOS = 20;

    /** Velocidade de cruzeiro, limitada a {@link #velocidadeMax}. */
    public final double cruzeiro;
    /** Velocidade máxima, limitada a {@link #CRUZEIRO_TETO}. */
    public final double velocidadeMax;
    /** Aceleração (blocos/passo²). */
    public final double aceleracao;
    /** Desaceleração (blocos/passo²). */
    public final double frenagem;
    /** Velocidade angular máxima (radianos/passo). */
    public final double giro;
    /** Velocidade da arrancada (blocos/passo); 0 = sem arrancada. */
    public final double arrancada;
    /** Duração da arrancada, em passos. */
    public final int arrancadaPassos;
    /** Passos de recarga, no mínimo a duração da arrancada. */
    public final int recargaPassos;
    /** Aceleração e frenagem durante a arrancada. */
    public final double aceleracaoArrancada;
    public final double frenagemArrancada;
    /** Giro durante a arrancada (no máximo o {@link #giro}). */
    public final double giroArrancada;

    private Limites(double cruzeiro, double velocidadeMax, double aceleracao, double frenagem, double giro,
                    double arrancada, int arrancadaPassos, int recargaPassos,
                    double aceleracaoArrancada, double frenagemArrancada, double giroArrancada) {
        // velocidadeMax is clamped before cruzeiro because cruzeiro is capped by the
        // already-clamped this.velocidadeMax.
        this.velocidadeMax = limitar(velocidadeMax, 0.0, CRUZEIRO_TETO);
        this.cruzeiro = limitar(cruzeiro, 0.0, this.velocidadeMax);
        // The positive floor keeps these rates non-zero, and frenagemArrancada mirrors frenagem
        // without a dash, so the division in passosParaFrear never hits zero.
        this.aceleracao = limitar(aceleracao, 1.0e-5, CRUZEIRO_TETO);
        this.frenagem = limitar(frenagem, 1.0e-5, CRUZEIRO_TETO);
        this.giro = limitar(giro, 0.0, Math.PI);
        double a = limitar(arrancada, 0.0, ARRANCADA_TETO);
        // The cutoff sits just above CRUZEIRO_TETO, so a request equal to the ceiling turns the
        // dash off. For example, 1.5 gives 0, 1.6 stays 1.6, and 10 gives 6.0.
        this.arrancada = a <= 1.500000001 ? 0.0 : a; // rampa só faz sentido acima da faixa normal
        boolean arranca = this.arrancada > 0.0;
        // The step count is kept in 1..20 only when there is a dash. For example, 0 becomes 1 and
        // 50 becomes 20.
        this.arrancadaPassos = arranca ? Math.max(1, Math.min(ARRANCADA_MAX_PASSOS, arrancadaPassos)) : 0;
        this.recargaPassos = arranca ? Math.max(this.arrancadaPassos, recargaPassos) : 0;
        // Without a dash, the dash fields copy the normal values so callers can read them
        // unconditionally.
        this.aceleracaoArrancada = arranca ? limitar(aceleracaoArrancada, 0.05, ARRANCADA_TETO) : this.aceleracao;
        this.frenagemArrancada = arranca ? limitar(frenagemArrancada, 0.05, ARRANCADA_TETO) : this.frenagem;
        // This is capped by this.giro, so giro must be assigned first.
        this.giroArrancada = arranca ? limitar(giroArrancada, 0.0, this.giro) : this.giro;
    }

    /**
     * Monta os limites com giro em graus por segundo e aceleração em blocos por segundo²,
     * convertidos para a unidade interna (por passo); as velocidades já vêm por passo.
     */
    public static Limites de(double cruzeiro, double velocidadeMax, double giroGrausPorS, double aceleracaoBps2) {
        // For example, 8 blocks/s² gives 0.02 blocks/step².
        double acc = aceleracaoBps2 / 400.0; // 20 passos/s ao quadrado
        double giro = Tempo.radPorPasso(giroGrausPorS);
        return new Limites(cruzeiro, velocidadeMax, acc, acc, giro, 0.0, 0, 0, acc, acc, giro);
    }

    /** Copia estes limites com arrancada configurada (rampa e frenagem por passo, giro em graus por segundo). */
    public Limites comArrancada(double velocidade, int passos, double rampaPasso, double frenagemPasso,
                                double giroGrausPorS) {
        return new Limites(cruzeiro, velocidadeMax, aceleracao, frenagem, giro,
            velocidade, passos, passos, rampaPasso, frenagemPasso, Tempo.radPorPasso(giroGrausPorS));
    }

    /** Copia com outra velocidade de cruzeiro (mantém o resto). */
    public Limites comCruzeiro(double novoCruzeiro) {
        return new Limites(novoCruzeiro, velocidadeMax, aceleracao, frenagem, giro,
            arrancada, arrancadaPassos, recargaPassos, aceleracaoArrancada, frenagemArrancada, giroArrancada);
    }

    /** Copia com outro giro máximo (graus/segundo; mantém o resto). Não mexe no {@link #giroArrancada}. */
    public Limites comGiro(double grausPorSegundo) {
        // giroArrancada is passed through unchanged, but the constructor caps it again at the new
        // giro.
        return new Limites(cruzeiro, velocidadeMax, aceleracao, frenagem, Tempo.radPorPasso(grausPorSegundo),
            arrancada, arrancadaPassos, recargaPassos, aceleracaoArrancada, frenagemArrancada, giroArrancada);
    }

    /** Copia com outra aceleração (blocos/segundo²; desaceleração simétrica; mantém o resto). */
    public Limites comAceleracao(double aceleracaoBps2) {
        double acc = aceleracaoBps2 / 400.0; // 20 passos/s ao quadrado
        return new Limites(cruzeiro, velocidadeMax, acc, acc, giro, arrancada, arrancadaPassos, recargaPassos,
            aceleracaoArrancada, frenagemArrancada, giroArrancada);
    }

    /**
     * Passos necessários para frear de {@code v} até {@link #CRUZEIRO_TETO} com a frenagem da
     * arrancada. 0 se já está no teto ou abaixo.
     */
    public int passosParaFrear(double v) {
        if (v <= CRUZEIRO_TETO) return 0;
        // The small epsilon keeps an exact ratio from rounding up on float noise. For example,
        // v=3.5 with frenagemArrancada=0.5 gives 4 steps, not 5.
        return (int) Math.ceil((v - CRUZEIRO_TETO) / frenagemArrancada - 1.0e-9);
    }

    /** Raio mínimo de curva (blocos): {@code v/giro} — acima do teto usa o {@link #giroArrancada}. */
    public double raioMinimo(double velocidade) {
        double g = velocidade > CRUZEIRO_TETO ? giroArrancada : giro;
        // A turn rate near zero gives an infinite radius instead of dividing by zero. For example,
        // v=1 with giro=0.1 gives 10.
        return g <= 1.0e-12 ? Double.POSITIVE_INFINITY : velocidade / g;
    }

    static double limitar(double v, double min, double max) {
        // NaN and both infinities fall to min, including +Infinity.
        if (!Double.isFinite(v)) return min;
        return v < min ? min : Math.min(v, max);
    }

    @Override
    public String toString() {
        // Locale.ROOT keeps the decimal separator a dot; giro is turned back into degrees per
        // second.
        return String.format(Locale.ROOT, "Limites[cruzeiro=%.3f max=%.3f giro=%.1f°/s arrancada=%.2f/%dp]",
            cruzeiro, velocidadeMax, Math.toDegrees(giro) * 20.0, arrancada, arrancadaPassos);
    }
}

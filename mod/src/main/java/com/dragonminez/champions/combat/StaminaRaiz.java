package com.dragonminez.champions.combat;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;

/**
 * Scales a strike's stamina cost by the strike's fraction and compresses whatever passes a
 * threshold derived from max energy. It also counts ticks into cycles of INTERVALO.
 */
public final class StaminaRaiz {
    public static final double TETO_PADRAO = 0.05;
    /**
     * Ticks acumulados que fecham um ciclo em {@link #avancar(int, int)}.
     */
    public static final int INTERVALO = 20;

    private StaminaRaiz() {
    }

    /**
     * Fração do golpe em curso, por thread; {@code NaN} fora de qualquer golpe.
     */
    private static final ThreadLocal<double[]> FRACAO = ThreadLocal.withInitial(() -> new double[]{Double.NaN});

    /**
     * Marca a fração do golpe que está sendo executado e devolve a anterior.
     */
    public static double marcar(double fracao) {
        // The returned value is meant for restaurar, so that a strike nested on the same thread
        // puts the outer strike's mark back when it ends.
        double[] marca = FRACAO.get();
        double anterior = marca[0];
        marca[0] = fracao;
        return anterior;
    }

    /**
     * Devolve a marca ao que era antes do golpe.
     */
    public static void restaurar(double fracao) {
        FRACAO.get()[0] = fracao;
    }

    /**
     * O fator da fração marcada; 1,0 fora de qualquer golpe.
     */
    public static double fatorAtual() {
        return fator(FRACAO.get()[0]);
    }

    /**
     * Normaliza uma leitura da marca: {@code NaN} e não-finito valem 1, valores não positivos
     * valem 0 e o resto fica limitado a 1.
     */
    public static double fator(double fracao) {
        // An unmarked thread holds NaN, so outside any strike the cost is not scaled down.
        // Infinities are treated the same way.
        if (Double.isNaN(fracao) || !Double.isFinite(fracao)) {
            return 1.0;
        }
        if (fracao <= 0.0) {
            return 0.0;
        }
        return Math.min(1.0, fracao);
    }

    /**
     * Custo depurado escalado pela fração, sem compressão acima do teto (expoente 0).
     */
    public static double custoBase(double custoDepurado, double fracao, double raiz,
                                   double energiaMax, double teto) {
        return custoBase(custoDepurado, fracao, raiz, energiaMax, teto, 0.0);
    }

    /**
     * Custo depurado escalado pela fração. O que passa do limiar {@code raiz * energiaMax * teto}
     * é comprimido pela potência do expoente. O resultado é arredondado para cima, vale ao menos 1
     * e nunca passa do custo depurado.
     */
    public static double custoBase(double custoDepurado, double fracao, double raiz,
                                   double energiaMax, double teto, double expoente) {
        // Zero, negative and non-finite costs are returned as they are, so they never get rounded
        // up to 1.
        if (!Double.isFinite(custoDepurado) || custoDepurado <= 0.0) {
            return custoDepurado;
        }

        // The fraction is clamped to [0, 1]. A NaN fraction makes the cost NaN, which ends as 0 at
        // the check below.
        double custo = custoDepurado * Math.max(0.0, Math.min(1.0, fracao));

        if (raiz > 0.0 && Double.isFinite(teto) && teto > 0.0
                && Double.isFinite(energiaMax)) {
            // Example: raiz 0.5, energiaMax 1000, teto 0.05 give a threshold of 25. A cost of 100
            // with expoente 0.5 has ratio 4, 4^0.5 = 2, so the cost becomes 50. With expoente 0 it
            // is capped at 25.
            double limiar = raiz * Math.max(0.0, energiaMax) * teto;
            if (custo > limiar) {
                custo = acimaDoTeto(custo, limiar, expoente);
            }
        }

        // The negated comparison also catches NaN.
        if (!(custo > 0.0)) {
            return 0.0;
        }
        // The 1e-9 keeps float noise such as 25.0000000001 at 25 instead of 26. Any positive cost
        // charges at least 1, but never more than custoDepurado: 0.5 stays 0.5.
        return Math.min(Math.max(1.0, Math.ceil(custo - 1.0e-9)), custoDepurado);
    }

    /**
     * Versão de {@link #custoBase} em {@link BigDecimal} para custos altos, sem compressão acima
     * do teto (expoente 0).
     */
    public static BigDecimal custoBaseExato(BigDecimal custoDepurado, double fracao, double raiz,
                                            double energiaMax, BigDecimal teto) {
        return custoBaseExato(custoDepurado, fracao, raiz, energiaMax, teto, 0.0);
    }

    public static BigDecimal custoBaseExato(BigDecimal custoDepurado, double fracao, double raiz,
                                            double energiaMax, BigDecimal teto, double expoente) {
        if (custoDepurado == null || custoDepurado.signum() <= 0) {
            return custoDepurado;
        }

        BigDecimal custo = custoDepurado.multiply(BigDecimal.valueOf(Double.isNaN(fracao) ? 0.0 : Math.max(0.0, Math.min(1.0, fracao))));

        if (raiz > 0.0 && teto != null && teto.signum() > 0
                && Double.isFinite(energiaMax)) {
            BigDecimal limiar = teto
                    .multiply(BigDecimal.valueOf(raiz))
                    .multiply(BigDecimal.valueOf(Math.max(0.0, energiaMax)));
            if (custo.compareTo(limiar) > 0) {
                // A ratio too large for a double becomes infinite. fatorAcima then returns 1, so
                // the cost collapses to the threshold.
                double proporcao = limiar.signum() > 0
                        ? custo.divide(limiar, MathContext.DECIMAL64).doubleValue()
                        : 1.0;
                // A zero threshold (energiaMax <= 0) makes the cost zero, and ZERO is returned
                // below.
                custo = limiar.signum() > 0
                        ? limiar.multiply(BigDecimal.valueOf(fatorAcima(proporcao, expoente)))
                        : limiar;
            }
        }

        if (custo.signum() <= 0) {
            return BigDecimal.ZERO;
        }
        // Ceiling to a whole number, so 0.3 charges 1. The result is still capped by
        // custoDepurado.
        return custo.setScale(0, RoundingMode.CEILING).min(custoDepurado);
    }

    /**
     * Comprime o que cai acima do {@code teto} pela potência do expoente.
     */
    static double acimaDoTeto(double custo, double teto, double expoente) {
        // A zero threshold yields a zero cost.
        if (!(teto > 0.0)) {
            return teto;
        }
        return teto * fatorAcima(custo / teto, expoente);
    }

    /**
     * {@code proporcao ^ min(1, expoente)} quando a proporção passa de 1 e o expoente é positivo;
     * senão 1.
     */
    static double fatorAcima(double proporcao, double expoente) {
        // The exponent is capped at 1 so compression never raises the cost. At 1 or above the cost
        // comes back unchanged. At 0 or below the factor is 1, which is a hard cap at the
        // threshold.
        if (!(expoente > 0.0) || !Double.isFinite(proporcao) || proporcao <= 1.0) {
            return 1.0;
        }

        return Math.pow(proporcao, Math.min(1.0, expoente));
    }

    /**
     * Soma a diminuição do golpe ao acumulado (negativos contam como 0). Um ciclo cheio de
     * {@link #INTERVALO} ticks é descontado e sinalizado; o que sobrar fica limitado abaixo de
     * {@link #INTERVALO}.
     *
     * @return {@code [novoAcumulado, ciclos]}
     */
    public static int[] avancar(int acumulado, int diminuicao) {
        // At most one cycle is taken per call. Example: 15 + 30 = 45 leaves 25 after the cycle,
        // which is clamped to 19.
        int total = Math.max(0, acumulado) + Math.max(0, diminuicao);
        int ciclos = 0;
        if (total >= INTERVALO) {
            total -= INTERVALO;
            ciclos = 1;
        }
        if (total >= INTERVALO) {
            total = INTERVALO - 1;
        }
        return new int[]{total, ciclos};
    }

    /**
     * Pausa extra: 2 ticks por volta além da primeira.
     */
    public static int pausaExtra(int voltasQueDoi) {
        // Example: 3 turns give 4 ticks. 0 or 1 turn gives 0.
        return voltasQueDoi > 1 ? 2 * (voltasQueDoi - 1) : 0;
    }
}

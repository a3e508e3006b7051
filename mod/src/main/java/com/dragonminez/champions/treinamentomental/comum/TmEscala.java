package com.dragonminez.champions.treinamentomental.comum;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.util.function.UnaryOperator;

/**
 * Contas de escala do duelo mental:
 * <ul>
 *   <li>{@link #vidaTotal} = referência × golpes × mult. do vilão;</li>
 *   <li>{@link #brutoPara} inverte a mitigação: acha o dano BRUTO que, depois da redução,
 *       chega ao alvo pedido.</li>
 * </ul>
 */
public final class TmEscala {

    private TmEscala() {}

    /** Precisão alta para as contas intermediárias. */
    private static final MathContext MC = new MathContext(40, RoundingMode.HALF_EVEN);

    /**
     * Encontra, por busca binária, o menor dano BRUTO cuja mitigação resulta em
     * {@code alvo}. Supõe a mitigação crescente no dano bruto. Sem mitigação, o próprio
     * alvo é o bruto.
     */
    public static BigDecimal brutoPara(BigDecimal alvo, UnaryOperator<BigDecimal> mitigacao) {
        // A null, zero or negative target needs no raw damage, so the search never runs for it.
        if (alvo == null || alvo.signum() <= 0) return BigDecimal.ZERO;
        if (mitigacao == null) return alvo;

        // Acha um teto que já ultrapasse o alvo após a mitigação.
        BigDecimal lo = alvo;
        BigDecimal hi = alvo;
        BigDecimal dois = BigDecimal.valueOf(2L);
        int dobras = 0;
        // Doubles the ceiling until it mitigates to at least the target. For example, target 100
        // needing raw 350 stops at hi 400 with lo 200. The cap of 80 bounds the loop when the
        // mitigation never gets there.
        while (seguro(mitigacao, hi).compareTo(alvo) < 0 && dobras < 80) {
            lo = hi;
            hi = hi.multiply(dois, MC);
            dobras++;
        }
        // After 80 doublings hi is returned without checking that it reaches the target.
        if (dobras >= 80) return hi; // não achou teto: devolve o último

        // Bisseção em BigDecimal.
        for (int i = 0; i < 60; i++) {
            // Invariant: hi always mitigates to at least the target, and lo either mitigates below
            // it or is still the starting target.
            BigDecimal meio = lo.add(hi, MC).divide(dois, MC);
            if (seguro(mitigacao, meio).compareTo(alvo) < 0) lo = meio; else hi = meio;
            // The stop test is relative to hi (1e-9 of it), so large values end as early as small
            // ones, within the 60-round limit.
            if (hi.subtract(lo, MC).compareTo(hi.multiply(BigDecimal.valueOf(1e-9), MC)) <= 0) break;
        }
        // CEILING: o dano nunca fica abaixo do alvo por arredondamento.
        return hi.round(new MathContext(24, RoundingMode.CEILING));
    }

    /**
     * A null result or a RuntimeException counts as zero, which the search reads as "still too
     * low" and so pushes the bound up.
     */
    private static BigDecimal seguro(UnaryOperator<BigDecimal> f, BigDecimal x) {
        try {
            BigDecimal y = f.apply(x);
            return y == null ? BigDecimal.ZERO : y;
        } catch (RuntimeException falha) {
            return BigDecimal.ZERO;
        }
    }

    /** Referência do duelo: o MAIOR entre o Corpo e o Ki (× fator) do duelista, no mínimo 1. */
    public static BigDecimal referencia(BigDecimal corpo, BigDecimal ki, double fatorKi) {
        BigDecimal a = corpo == null ? BigDecimal.ZERO : corpo.max(BigDecimal.ZERO);
        BigDecimal b = ki == null ? BigDecimal.ZERO
                : ki.max(BigDecimal.ZERO).multiply(BigDecimal.valueOf(fatorKi), MC);
        // The floor of 1 keeps referência positive for vidaTotal and for the ratio in
        // fatorReescala.
        return a.max(b).max(BigDecimal.ONE);
    }

    /**
     * Vida total do alvo mental: referência × golpes × multiplicador do vilão, arredondada
     * para cima e no mínimo 1.
     */
    public static BigDecimal vidaTotal(BigDecimal referencia, double golpes, double multVilao) {
        // Non-finite or non-positive inputs fall back to 150 hits and multiplier 1. Example:
        // referência 1000 × 150 × 1.5 = 225000.
        double g = Double.isFinite(golpes) && golpes > 0 ? golpes : 150.0;
        double m = Double.isFinite(multVilao) && multVilao > 0 ? multVilao : 1.0;
        return (referencia == null ? BigDecimal.ONE : referencia)
                .multiply(BigDecimal.valueOf(g * m), MC)
                .max(BigDecimal.ONE)
                .setScale(0, RoundingMode.CEILING);
    }

    /** Uma FATIA da vida total (fração limitada entre 0.01 e 1). */
    public static BigDecimal vidaFatia(BigDecimal total, double fatia) {
        // NaN or infinity becomes 0.3; anything else is clamped to [0.01, 1]. Example: total
        // 225000 × 0.3 = 67500.
        double f = Double.isFinite(fatia) ? Math.max(0.01, Math.min(1.0, fatia)) : 0.3;
        return total.multiply(BigDecimal.valueOf(f), MC)
                .max(BigDecimal.ONE)
                .setScale(0, RoundingMode.CEILING);
    }

    /**
     * Fator para re-escalar o Corpo no meio do duelo quando a referência muda. Só age fora da
     * banda dada por {@code limiar}; o retorno é a razão depois/antes; senão, 1.
     */
    public static double fatorReescala(BigDecimal antes, BigDecimal agora, double limiar) {
        if (antes == null || agora == null || antes.signum() <= 0 || agora.signum() <= 0) return 1.0;
        double r = agora.divide(antes, MC).doubleValue();
        if (!Double.isFinite(r)) return 1.0;
        // The band is symmetric in ratio. With limiar 0.25 it acts only above 1.25 or below 0.8.
        if (r > 1.0 + limiar || r < 1.0 / (1.0 + limiar)) return r;
        return 1.0;
    }
}

/*
 * Keeps configured Divino values within bounds. prender swaps a non-finite value for a per-method
 * default and clamps everything else. Bounds come either from fixed numbers or from DivinoConfig,
 * and several helpers take their caps from cfg.efeitos(central) or cfg.tetos(central), so the
 * central flag selects which set of caps applies. The health helpers work in BigDecimal with a
 * 40-digit context.
 */
package com.dragonminez.champions.divino;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;

/**
 * Limitadores dos valores configurados das mecânicas divinas: valores não finitos caem num padrão
 * e os demais são presos entre os tetos da configuração.
 */
public final class DivinoLimites {
    private DivinoLimites() {}

    /**
     * E.g. prender(5, 0, 3, 1) gives 3 and prender(NaN, 0, 3, 1) gives 1. When min exceeds max,
     * min wins.
     */
    static double prender(final double valor, final double min, final double max, final double padrao) {
        if (!Double.isFinite(valor)) return padrao;
        return Math.max(min, Math.min(max, valor));
    }

    public static double forma(final DivinoConfig cfg, final double valor) {
        // Form values are capped at 1.0, so this clamp can lower them but never boost them above
        // that cap.
        return prender(valor, cfg.formaMin, 1.0, 1.0);
    }

    /**
     * 40 significant digits, rounded half-even, for the health products below.
     */
    private static final MathContext MC = new MathContext(40, RoundingMode.HALF_EVEN);

    /**
     * Scales only the bonus above 1: a multiplier of 3.0 at efficiency 0.5 gives 1 + 2 × 0.5 =
     * 2.0. A multiplier of 1 or less, or a non-finite one, is returned as is. An efficiency of 1
     * or more, or a non-finite one, applies no scaling. A negative efficiency counts as 0 and
     * gives 1.0.
     */
    public static double formaEfetiva(final double multiplicador, final double eficiencia) {
        if (!Double.isFinite(multiplicador) || multiplicador <= 1.0) return multiplicador;
        if (!Double.isFinite(eficiencia) || eficiencia >= 1.0) return multiplicador;
        return 1.0 + (multiplicador - 1.0) * Math.max(0.0, eficiencia);
    }

    public static double regen(final DivinoConfig cfg, final double valor) {
        return prender(valor, 0.0, cfg.regenMax, 1.0);
    }

    public static double velocidade(final DivinoConfig cfg, final double valor) {
        return prender(valor, cfg.velocidadeMin, cfg.velocidadeMax, 1.0);
    }

    public static double desconto(final double valor) {
        return prender(valor, 0.0, 1.0, 0.0);
    }

    public static double custoMovimento(final double valor) {
        return prender(valor, 0.0, 1.0, 1.0);
    }

    public static double dreno(final double valor) {
        return prender(valor, 0.0, 3.0, 1.0);
    }

    public static long exausto(final DivinoConfig cfg, final long valor) {
        // Clamps to [0, exaustoMaxMs]; if that cap is negative, the result is 0.
        return Math.max(0, Math.min(cfg.exaustoMaxMs, valor));
    }

    public static double curaMult(final DivinoConfig cfg, final boolean central, final double valor) {
        return prender(valor, 0.0, cfg.efeitos(central).curaMult(), 0.0);
    }

    public static double postura(final DivinoConfig cfg, final boolean central, final double valor) {
        // Range symmetric around 1: with a cap of 4 the range is [0.25, 4]. A cap below 1 is
        // raised to 1, which pins the result to 1.
        final double t = Math.max(1.0, cfg.efeitos(central).posturaFatorMax());
        return prender(valor, 1.0 / t, t, 1.0);
    }

    public static double ki(final DivinoConfig cfg, final boolean central, final double valor) {
        return prender(valor, 0.0, cfg.efeitos(central).kiFracaoMax(), 0.0);
    }

    public static double posturaDevolver(final DivinoConfig cfg, final boolean central, final double valor) {
        return prender(valor, 0.0, cfg.efeitos(central).posturaDevolverMax(), 0.0);
    }

    public static double impulso(final DivinoConfig cfg, final boolean central, final double valor) {
        // A non-finite value gives 0, and anything else is clamped to ±impulsoMax.
        if (!Double.isFinite(valor)) return 0.0;
        final double t = cfg.efeitos(central).impulsoMax();
        return Math.max(-t, Math.min(t, valor));
    }

    public static double reducaoCura(final DivinoConfig cfg, final boolean central, final double valor) {
        return prender(valor, 0.0, cfg.efeitos(central).reducaoCuraMax(), 0.0);
    }

    public static BigDecimal pagarVida(final DivinoConfig cfg, final boolean central,
            final BigDecimal custo, final BigDecimal maxHp) {
        // Returns null for null inputs, a negative cost or a max HP of zero or less. Otherwise the
        // cost is capped at maxHp × pagarVidaMax, e.g. a cost of 500 with max HP 1000 and a cap of
        // 0.3 gives 300.
        if (custo == null || maxHp == null || custo.signum() < 0 || maxHp.signum() <= 0) return null;
        return custo.min(maxHp.multiply(BigDecimal.valueOf(cfg.efeitos(central).pagarVidaMax()), MC));
    }

    public static BigDecimal cura(final DivinoConfig cfg, final boolean central,
            final BigDecimal faltoso, final double solicitado) {
        // Heal = missing HP × clamped multiplier. It is zero when nothing is missing or the
        // multiplier clamps to 0.
        final double m = curaMult(cfg, central, solicitado);
        if (faltoso == null || faltoso.signum() <= 0 || m <= 0.0) return BigDecimal.ZERO;
        return faltoso.multiply(BigDecimal.valueOf(m), MC);
    }

    public static BigDecimal curaAte(final DivinoConfig cfg, final boolean central,
            final BigDecimal faltoso, final BigDecimal maxHp) {
        if (maxHp == null || maxHp.signum() <= 0) return BigDecimal.ZERO;
        // Always asks for the full curaMult cap, and the result never exceeds max HP.
        return maxHp.min(cura(cfg, central, faltoso, cfg.efeitos(central).curaMult()));
    }

    public static double alcance(final DivinoConfig cfg, final double valor) {
        // A non-finite or non-positive value falls back to golpeAlcance, which is not clamped.
        // Other values are held in [1, golpeAlcanceMax].
        if (!Double.isFinite(valor) || valor <= 0.0) return cfg.golpeAlcance;
        return Math.max(1.0, Math.min(cfg.golpeAlcanceMax, valor));
    }

    public static double apoio(final DivinoConfig cfg, final boolean central,
            final ContextoDivino.ApoioAliado.Tipo tipo, final double valor) {
        final DivinoConfig.Tetos t = cfg.tetos(central);
        // PODER is capped by bonusCausado; every other support type is capped by reducaoRecebida.
        return tipo == ContextoDivino.ApoioAliado.Tipo.PODER
                ? prender(valor, 0.0, t.bonusCausado(), 0.0)
                : prender(valor, 0.0, t.reducaoRecebida(), 0.0);
    }

}

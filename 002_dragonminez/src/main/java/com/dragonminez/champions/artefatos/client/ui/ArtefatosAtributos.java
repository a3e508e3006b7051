/*
 * Computes attribute values for display, separating out what bonuses named "champions_artifacts"
 * add. calcular fetches the attribute's bonus list and runs projetar twice, once with every bonus
 * and once skipping the artifact ones. projetar calls bonus twice: bonuses flagged
 * applyMultipliers are added before the factor is applied, and the rest are added after it.
 * resistencia runs calcular for DEF and STM on the same base and averages the two results.
 */
package com.dragonminez.champions.artefatos.client.ui;

import com.dragonminez.common.stats.character.BonusStats;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.List;

public final class ArtefatosAtributos {
    private ArtefatosAtributos() {}

    /**
     * efetivo includes every bonus and semArtefatos leaves out the artifact ones. fatorArtefatos
     * is the product of the artifact "*" values only.
     */
    public record Valor(BigDecimal base, BigDecimal efetivo, BigDecimal semArtefatos, double fatorArtefatos) {
        public BigDecimal ganhoArtefatos() { return efetivo.subtract(semArtefatos); }
        /**
         * Uses a tolerance rather than ==, so an artifact product that rounds to 1 still counts as
         * no artifact effect.
         */
        public boolean temArtefatos() { return Math.abs(fatorArtefatos - 1.0) > 1.0e-9d; }
    }

    public static Valor calcular(BigInteger valorBase, BonusStats stats, String atributo, double fator) {
        // A null base counts as zero. A null stats object gives an empty bonus list, so efetivo
        // equals base times fator.
        BigDecimal base = new BigDecimal(valorBase == null ? BigInteger.ZERO : valorBase);
        var bonuses = stats == null ? List.<BonusStats.StatBonus>of() : stats.getBonuses(atributo);
        // BigDecimal.valueOf throws NumberFormatException on NaN or infinity, so a non-finite
        // factor falls back to 1.
        BigDecimal multiplicador = Double.isFinite(fator) ? BigDecimal.valueOf(fator) : BigDecimal.ONE;
        BigDecimal fatorArtefatos = BigDecimal.ONE;
        for (BonusStats.StatBonus bonus : bonuses) {
            // Only multiplicative artifact bonuses feed the factor. Additive artifact bonuses
            // still change efetivo.
            if ("champions_artifacts".equals(bonus.name) && "*".equals(bonus.operation)
                    && Double.isFinite(bonus.value)) {
                fatorArtefatos = fatorArtefatos.multiply(BigDecimal.valueOf(bonus.value));
            }
        }
        return new Valor(base, projetar(base, bonuses, multiplicador, false),
                projetar(base, bonuses, multiplicador, true), fatorArtefatos.doubleValue());
    }

    public static Valor resistencia(BigInteger valorBase, BonusStats stats, double fatorDef, double fatorStm) {
        Valor def = calcular(valorBase, stats, "DEF", fatorDef);
        Valor stm = calcular(valorBase, stats, "STM", fatorStm);
        // Both calls share valorBase, so DEF's base stands for both. Halving a BigDecimal always
        // terminates, so divide cannot throw here.
        return new Valor(def.base,
                def.efetivo.add(stm.efetivo).divide(BigDecimal.valueOf(2L)),
                def.semArtefatos.add(stm.semArtefatos).divide(BigDecimal.valueOf(2L)),
                (def.fatorArtefatos + stm.fatorArtefatos) / 2.0d);
    }

    private static BigDecimal projetar(BigDecimal base, List<BonusStats.StatBonus> bonuses,
                                      BigDecimal multiplicador, boolean comArtefatos) {
        // Result is (base + pre-factor bonus) × multiplicador + post-factor bonus. Example: base
        // 100, a pre-factor "*" 1.5 and "+" 10 give 60; 160 × 2 = 320; a post-factor "+" 5 makes
        // 325.
        return base.add(bonus(base, bonuses, true, comArtefatos))
                .multiply(multiplicador)
                .add(bonus(base, bonuses, false, comArtefatos));
    }

    private static BigDecimal bonus(BigDecimal base, List<BonusStats.StatBonus> bonuses,
                                    boolean aplicaMultiplicadores, boolean excluiArtefatos) {
        BigDecimal mult = BigDecimal.ONE;
        BigDecimal soma = BigDecimal.ZERO;
        for (BonusStats.StatBonus bonus : bonuses) {
            if (bonus.applyMultipliers != aplicaMultiplicadores) continue;
            // calcular passes true here only for semArtefatos, so that value drops every
            // artifact-named bonus whatever its operation.
            if (excluiArtefatos && "champions_artifacts".equals(bonus.name)) continue;
            BigDecimal valor = Double.isFinite(bonus.value) ? BigDecimal.valueOf(bonus.value) : BigDecimal.ZERO;
            // Operations other than "*", "+" and "-" are ignored.
            switch (bonus.operation) {
                case "*" -> mult = mult.multiply(valor);
                case "+" -> soma = soma.add(valor);
                case "-" -> soma = soma.subtract(valor);
                default -> { }
            }
        }
        // Returns only the delta, base × (product − 1) + sum. With no matching bonuses it is 0, so
        // projetar falls back to base × multiplicador.
        return base.multiply(mult).subtract(base).add(soma);
    }
}

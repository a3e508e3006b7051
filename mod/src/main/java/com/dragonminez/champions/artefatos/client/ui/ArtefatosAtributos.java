/*
 * Works out a character attribute's value both with and without the bonuses named
 * champions_artifacts, so the gain from artifacts can be shown. calcular feeds the same bonus list
 * to projetar twice, once skipping artifact bonuses. projetar calls bonus for each phase and
 * combines them with the form multiplier. resistencia averages the DEF and STM results.
 */
package com.dragonminez.champions.artefatos.client.ui;

import com.dragonminez.common.stats.character.BonusStats;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.List;

/**
 * Calcula, para um atributo, o valor com e sem os bonus dos artefatos.
 */
public final class ArtefatosAtributos {

    private ArtefatosAtributos() {}

    /** Um atributo: base, efetivo (com artefatos), sem artefatos e o fator multiplicativo dos artefatos. */
    public record Valor(BigDecimal base, BigDecimal efetivo, BigDecimal semArtefatos,
                        double fatorArtefatos) {
        /**
         * The part of the effective value that comes only from artifact bonuses.
         */
        public BigDecimal ganhoArtefatos() { return efetivo.subtract(semArtefatos); }

        /**
         * Uses a small tolerance, so a product such as 1.1 × (1/1.1) still counts as having no
         * artifacts.
         */
        public boolean temArtefatos() { return Math.abs(fatorArtefatos - 1.0D) > 1.0E-9D; }
    }

    /**
     * Valor do atributo ({@code STR}, {@code MAX_KI} &hellip;); o fator dos artefatos e o produto
     * dos bonus {@code "*"} de nome {@code champions_artifacts}.
     */
    public static Valor calcular(BigInteger base, BonusStats bonus, String stat, double multiplicadorForma) {
        // A null base, null bonus set or non-finite form multiplier falls back to zero, an empty
        // list and 1.
        BigDecimal b = new BigDecimal(base == null ? BigInteger.ZERO : base);
        List<BonusStats.StatBonus> lista = bonus == null ? List.of() : bonus.getBonuses(stat);
        BigDecimal mult = Double.isFinite(multiplicadorForma)
                ? BigDecimal.valueOf(multiplicadorForma) : BigDecimal.ONE;
        BigDecimal fator = BigDecimal.ONE;
        // The factor multiplies only finite "*" artifact bonuses from both phases; artifact "+" or
        // "-" bonuses change efetivo but leave this factor at 1.
        for (BonusStats.StatBonus bo : lista) {
            if ("champions_artifacts".equals(bo.name)
                    && "*".equals(bo.operation)
                    && Double.isFinite(bo.value)) {
                fator = fator.multiply(BigDecimal.valueOf(bo.value));
            }
        }
        return new Valor(b, projetar(b, lista, mult, false), projetar(b, lista, mult, true),
                fator.doubleValue());
    }

    /**
     * Resistencia: media aritmetica de DEF e Vigor ({@code STM}).
     */
    public static Valor resistencia(BigInteger base, BonusStats bonus,
                                    double multiplicadorFormaDef, double multiplicadorFormaVigor) {
        Valor def = calcular(base, bonus, "DEF", multiplicadorFormaDef);
        Valor vig = calcular(base, bonus, "STM", multiplicadorFormaVigor);
        return new Valor(
                def.base,
                def.efetivo.add(vig.efetivo).divide(BigDecimal.valueOf(2L)),
                def.semArtefatos.add(vig.semArtefatos).divide(BigDecimal.valueOf(2L)),
                (def.fatorArtefatos + vig.fatorArtefatos) / 2.0D);
    }

    private static BigDecimal projetar(BigDecimal base, List<BonusStats.StatBonus> lista,
                                       BigDecimal multiplicadorForma, boolean excluirArtefatos) {
        // Example: base 100, a pre-form "*" 1.5 bonus, form multiplier 2, no post-form bonuses
        // gives (100 + 50) × 2 + 0 = 300.
        return base.add(bonus(base, lista, true, excluirArtefatos))
                .multiply(multiplicadorForma)
                .add(bonus(base, lista, false, excluirArtefatos));
    }

    private static BigDecimal bonus(BigDecimal base, List<BonusStats.StatBonus> lista,
                                    boolean antesDasFormas, boolean excluirArtefatos) {
        BigDecimal fator = BigDecimal.ONE;
        BigDecimal extra = BigDecimal.ZERO;
        for (BonusStats.StatBonus b : lista) {
            // applyMultipliers true puts a bonus in the phase that the form multiplier scales;
            // false adds it after.
            if (b.applyMultipliers != antesDasFormas) continue;
            if (excluirArtefatos && "champions_artifacts".equals(b.name)) continue;
            BigDecimal v = Double.isFinite(b.value) ? BigDecimal.valueOf(b.value) : BigDecimal.ZERO;
            switch (b.operation) {
                case "+" -> extra = extra.add(v);
                case "-" -> extra = extra.subtract(v);
                case "*" -> fator = fator.multiply(v);
                default -> {
                }
            }
        }
        // Returns only the increment over base: base 100, factor 1.2, extra 5 gives 120 − 100 + 5
        // = 25. Post-form "*" bonuses therefore scale the raw base, not the projected value.
        return base.multiply(fator).subtract(base).add(extra);
    }
}

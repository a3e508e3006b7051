package com.dragonminez.champions.combat.ultimate;

import com.dragonminez.champions.combat.ChampionsCinematicService;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.function.DoubleUnaryOperator;
import java.util.function.UnaryOperator;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

/** Reparte o orçamento autorizado de uma Ultimate entre os golpes, aplicando a defesa sobre o orçamento inteiro. */
public final class UltimateDefesaUnica {
    private UltimateDefesaUnica() {}

    /** Pode ser desligada pela property de sistema dragonminez.champions.ultimateDefesaUnica=false. */
    public static final boolean LIGADA =
            !"false".equalsIgnoreCase(
                    System.getProperty("dragonminez.champions.ultimateDefesaUnica", "true"));

    private static final int ESCALA = 34;

    /** Orçamento autorizado da Ultimate entre jogadores; null quando não se aplica ou a consulta falha. */
    public static BigDecimal orcamentoPvp(DamageSource fonte, LivingEntity vitima) {
        // This applies only when both the victim and fonte.m_7639_() are players.
        if (!LIGADA || fonte == null || !(vitima instanceof Player) || !(fonte.m_7639_() instanceof Player)) {
            return null;
        }
        try {
            return ChampionsCinematicService.authorizedUltimateBudget(fonte, vitima);
        } catch (RuntimeException | LinkageError ignored) {
            return null;
        }
    }

    /**
     * Com orçamento maior que o golpe, a defesa é aplicada ao orçamento inteiro e o golpe é escalado pela mesma
     * razão; caso contrário a defesa é aplicada ao golpe diretamente.
     */
    public static BigDecimal golpe(BigDecimal golpe, BigDecimal orcamento, UnaryOperator<BigDecimal> defesa) {
        // Null, zero or negative hits, or a budget no larger than the hit, go straight to the
        // defence, even when golpe is null.
        if (golpe == null || golpe.signum() <= 0 || orcamento == null || orcamento.compareTo(golpe) <= 0) {
            return defesa.apply(golpe);
        }

        BigDecimal inteiro = defesa.apply(orcamento);
        if (inteiro == null || inteiro.signum() <= 0) {
            /* A defesa absorveu o orçamento inteiro: o golpe não causa dano. */
            return BigDecimal.ZERO;
        }

        // The ratio is capped at 1 so a defence that returns more than its input never raises the
        // hit. For example, a budget of 1000 defended to 600 gives a ratio of 0.6, so a hit of 250
        // becomes 150. The division keeps 34 digits with HALF_EVEN rounding.
        BigDecimal razao = inteiro.min(orcamento).divide(orcamento, ESCALA, RoundingMode.HALF_EVEN);
        return golpe.multiply(razao).stripTrailingZeros();
    }

    public static double golpe(double golpe, BigDecimal orcamento, DoubleUnaryOperator defesa) {
        if (orcamento == null || golpe <= 0.0 || !Double.isFinite(golpe)) {
            return defesa.applyAsDouble(golpe);
        }

        // A huge budget can become infinite as a double, and then the hit is defended directly.
        double total = orcamento.doubleValue();
        if (!Double.isFinite(total) || total <= golpe) {
            return defesa.applyAsDouble(golpe);
        }

        double inteiro = defesa.applyAsDouble(total);
        // The negated comparison also sends NaN to zero.
        if (!(inteiro > 0.0)) {
            return 0.0;
        }
        return golpe * Math.min(1.0, inteiro / total);
    }
}

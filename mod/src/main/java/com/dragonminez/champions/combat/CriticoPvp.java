package com.dragonminez.champions.combat;

import com.dragonminez.common.numeric.ExactNumericPolicy;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.util.function.UnaryOperator;

/**
 * Contas do crítico do jogador no PvP: fator, fração, tetos e leitura do fator efetivo.
 */
public final class CriticoPvp {
	/** Maior valor aceito para a escala {@code k} do crítico. */
	static final double K_MAX = 5.0;

	private CriticoPvp() {
	}

	/**
	 * O fator aplicado ao crítico: o multiplicador escalado por {@code k} (entre 0 e
	 * {@link #K_MAX}) e limitado pelo teto, nunca abaixo de 1. Se o multiplicador não
	 * passa de 1 ou não é finito, volta ele mesmo.
	 */
	public static double fator(double multiplicador, Double k, Double teto) {
		// Also returns NaN and infinities unchanged.
		if (multiplicador <= 1.0 || !Double.isFinite(multiplicador)) {
			return multiplicador;
		}
		double fator = multiplicador;
		if (k != null && Double.isFinite(k)) {
			// k is clamped to [0, 5]. For example, multiplier 1.5 with k 2 gives 2.0. A cap below
			// 1 is raised to 1.
			fator = 1.0 + (fator - 1.0) * Math.max(0.0, Math.min(K_MAX, k));
		}
		if (teto != null && Double.isFinite(teto)) {
			fator = Math.min(fator, Math.max(1.0, teto));
		}
		return fator;
	}

	/** A fração limitada a (0, 1]; qualquer valor inválido vira zero. */
	public static double fracao(Double valor) {
		if (valor == null || !Double.isFinite(valor) || valor <= 0.0) return 0.0;
		return Math.min(1.0, valor);
	}

	/**
	 * Limita a fração a uma parte ({@code k}, no máximo 1) da vida máxima do alvo,
	 * quando o crítico está valendo.
	 */
	public static BigDecimal tetoVida(BigDecimal fracao, double multiplicador,
	                                  BigDecimal vidaMaximaDoAlvo, double k) {
		if (fracao == null || fracao.signum() <= 0) return fracao;
		// Written as !(x > 1.0) so that NaN also returns early.
		if (!(multiplicador > 1.0)) return fracao;
		if (!(k > 0.0)) return fracao;
		if (vidaMaximaDoAlvo == null || vidaMaximaDoAlvo.signum() <= 0) return fracao;
		// k above 1 counts as 1. For example, 200 max health with k 0.25 caps at 50.
		BigDecimal teto = vidaMaximaDoAlvo.multiply(BigDecimal.valueOf(Math.min(1.0, k)));
		return fracao.compareTo(teto) > 0 ? ExactNumericPolicy.normalizeComputedDecimal(teto) : fracao;
	}

	/**
	 * Aplica a mitigação. Com o crítico percentual, mitiga o dano na base sem o crítico
	 * e reaplica o crítico depois.
	 *
	 * @return o dano mitigado; zero quando a mitigação da base não devolve valor
	 */
	public static BigDecimal posMitigacao(BigDecimal danoFinal, double referencia,
	                                      boolean percentual,
	                                      UnaryOperator<BigDecimal> mitigado) {
		// Null or non-positive damage goes straight to mitigado.
		if (danoFinal == null || danoFinal.signum() <= 0) return mitigado.apply(danoFinal);
		if (!percentual || referencia <= 1.0 || !Double.isFinite(referencia)) return mitigado.apply(danoFinal);
		BigDecimal ref = BigDecimal.valueOf(referencia);
		// Divides with at least 24 decimal places.
		BigDecimal base = danoFinal.divide(ref,
			Math.max(24, ExactNumericPolicy.decimalScale() + ExactNumericPolicy.guardDigits()),
			RoundingMode.HALF_EVEN);
		BigDecimal mitigadoNaBase = mitigado.apply(base);
		if (mitigadoNaBase == null || mitigadoNaBase.signum() <= 0) {
			// A null result becomes zero. A zero or negative result is returned without reapplying
			// the critical.
			return mitigadoNaBase == null ? BigDecimal.ZERO : mitigadoNaBase;
		}
		// For example, final 300 with ref 1.5 gives base 200. If that mitigates to 150, the result
		// is 225.
		BigDecimal computado = mitigadoNaBase.multiply(ref);
		return ExactNumericPolicy.normalizeComputedDecimal(computado);
	}

	/**
	 * O dano da arma com o crítico aplicado só à parte que não passa da arma:
	 * {@code arma + min(abaixoDaArma, arma) × (multiplicadorMaximo - 1)}.
	 */
	public static double soArma(double arma, double abaixoDaArma, double multiplicadorMaximo) {
		if (multiplicadorMaximo <= 1.0 || !Double.isFinite(multiplicadorMaximo)) return arma;
		if (arma <= 0 || abaixoDaArma <= 0) return arma;
		double referencia = Math.min(abaixoDaArma, arma);
		// For example, arma 10, abaixoDaArma 4 and multiplier 2 give 14. An overflow falls back to
		// arma.
		double ate = arma + referencia * (multiplicadorMaximo - 1.0);
		return Double.isFinite(ate) ? ate : arma;
	}

	/**
	 * BigDecimal form of the same formula. Null or non-positive inputs return arma unchanged.
	 */
	public static BigDecimal soArma(BigDecimal arma, BigDecimal abaixoDaArma, double multiplicadorMaximo) {
		if (arma == null || arma.signum() <= 0) return arma;
		if (abaixoDaArma == null || abaixoDaArma.signum() <= 0) return arma;
		if (multiplicadorMaximo <= 1.0 || !Double.isFinite(multiplicadorMaximo)) return arma;
		BigDecimal referencia = abaixoDaArma.min(arma);
		return arma.add(referencia.multiply(BigDecimal.valueOf(multiplicadorMaximo).subtract(BigDecimal.ONE)));
	}

	public static double efetivo(double armaSemCritico, double conMultiplicador) {
		// Sem valores válidos, o fator cai para 1x.
		if (armaSemCritico <= 0 || conMultiplicador <= 0) return 1.0;
		if (!Double.isFinite(armaSemCritico) || !Double.isFinite(conMultiplicador)) return 1.0;
		double fator = conMultiplicador / armaSemCritico;
		return Double.isFinite(fator) && fator > 0.0 ? fator : 1.0;
	}

	/** Mesma leitura em decimal exato. */
	public static double efetivo(BigDecimal armaSemCritico, BigDecimal conMultiplicador) {
		if (armaSemCritico == null || conMultiplicador == null
			|| armaSemCritico.signum() <= 0 || conMultiplicador.signum() <= 0) {
			return 1.0;
		}
		// The quotient is rounded to 16 digits before it is converted to double.
		double fator = conMultiplicador.divide(armaSemCritico, MathContext.DECIMAL64).doubleValue();
		return Double.isFinite(fator) && fator > 0.0 ? fator : 1.0;
	}
}

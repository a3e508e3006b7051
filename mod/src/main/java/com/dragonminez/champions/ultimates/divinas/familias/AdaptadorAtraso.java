package com.dragonminez.champions.ultimates.divinas.familias;

import com.dragonminez.champions.ultimates.divinas.FamiliaDivina;
import com.dragonminez.champions.ultimates.divinas.UltimatesDivinas;

/**
 * Atraso — o impacto da técnica só sai depois de um intervalo configurável ({@code atrasoMs}).
 * O default depende da técnica: {@link #ATRASO_TOQUE_MS} para "toque_destruidor",
 * {@link #ATRASO_PUNHO_MS} para as demais. Em PvP o toque inicial decide só pelo alcance.
 */
public final class AdaptadorAtraso extends AdaptadorDivinoBase {

	/** Alcance padrão do toque em PvP, em blocos. */
	public static final double TOQUE_PVP = 2.2;
	/** Atraso padrão das técnicas comuns. */
	public static final int ATRASO_PUNHO_MS = 500;
	/** Atraso padrão do "toque_destruidor". */
	public static final int ATRASO_TOQUE_MS = 2_000;

	public AdaptadorAtraso(final UltimatesDivinas.Ultimate ultimate, final ConfigUltimatesDivinas.Valores cfg, final int atoTick) {
		super(ultimate, cfg, atoTick);
	}

	@Override
	public FamiliaDivina familia() {
		return FamiliaDivina.ATRASO;
	}

	/** Duração do atraso em ms. Lê "atrasoMs"; default 2s pro toque destruidor e 500ms pros demais. */
	@Override
	public int atrasoImpactoMs() {
		// The default depends only on the technique name: "toque_destruidor" gets 2000 ms and
		// every other name gets 500 ms.
		final int padrao = "toque_destruidor".equals(no()) ? ATRASO_TOQUE_MS : ATRASO_PUNHO_MS;
		// The configured value is clamped to 100..5000 ms. Passing false reads the non-PvP value.
		return (int) cfg.numero(no(), false, "atrasoMs", padrao, 100, 5_000);
	}

	/** Alcance do toque de início em PvP. */
	public double alcanceToquePvp() {
		return cfg.numero(no(), true, "toqueAlcance", TOQUE_PVP, 1.0, 4.0);
	}

	/** Veredito do toque PvP — pura decisão de alcance, sem acesso a mundo/alvo. */
	public Toque toquePvp(final double distancia) {
		// NaN or an infinite distance always gives ERRO. The check is inclusive, so a distance of
		// exactly 2.2 blocks still captures.
		return Double.isFinite(distancia) && distancia <= alcanceToquePvp() ? Toque.CAPTURA : Toque.ERRO;
	}

	/** Resultado do toque em PvP. */
	public enum Toque {
		/** Dentro do alcance. */
		CAPTURA,
		/** Fora do alcance ou distância inválida. */
		ERRO
	}
}

/*
 * Builds the capture settings for capture-family ultimates. The padrao method picks a built-in
 * means, hit count, duration in ticks and range from the technique id. The captura method keeps
 * that means and lets the config override each number within the given bounds.
 */
package com.dragonminez.champions.ultimates.divinas.familias;

import com.dragonminez.champions.ultimates.divinas.AdaptadorFamiliaDivina;
import com.dragonminez.champions.ultimates.divinas.FamiliaDivina;
import com.dragonminez.champions.ultimates.divinas.UltimatesDivinas;

/**
 * Captura — cada técnica tem um meio, um número de golpes, uma duração e um alcance padrão,
 * que a configuração pode ajustar por técnica.
 */
public final class AdaptadorCaptura extends AdaptadorDivinoBase {

	/**
	 * The base constructor throws IllegalArgumentException unless the ultimate's new family is
	 * CAPTURA.
	 */
	public AdaptadorCaptura(final UltimatesDivinas.Ultimate ultimate, final ConfigUltimatesDivinas.Valores cfg, final int atoTick) {
		super(ultimate, cfg, atoTick);
	}

	@Override
	public FamiliaDivina familia() {
		return FamiliaDivina.CAPTURA;
	}

	@Override
	public AdaptadorFamiliaDivina.Captura captura() {
		final AdaptadorFamiliaDivina.Captura padrao = padrao(no());
		// The means always comes from the default. The numbers are read with bounds of 1–12 hits,
		// 10–200 ticks and a range of 1.0–16.0.
		return new AdaptadorFamiliaDivina.Captura(
			padrao.meio(),
			(int) cfg.numero(no(), false, "golpes", padrao.golpes(), 1, 12),
			(int) cfg.numero(no(), false, "duracaoTicks", padrao.duracaoTicks(), 10, 200),
			cfg.numero(no(), false, "alcance", padrao.alcance(), 1.0, 16.0)
		);
	}

	static AdaptadorFamiliaDivina.Captura padrao(final String no) {
		return switch (no) {
			case "cauda_faminta" -> new AdaptadorFamiliaDivina.Captura("cauda", 4, 70, 4.0);
			case "carrossel" -> new AdaptadorFamiliaDivina.Captura("fio", 5, 80, 8.0);
			case "mafuba" -> new AdaptadorFamiliaDivina.Captura("selo", 1, 80, 6.0);
			// Any unlisted id gets the cauda default of 3 hits, 60 ticks and range 4.0. A null id
			// throws, as a Java string switch does.
			default -> new AdaptadorFamiliaDivina.Captura("cauda", 3, 60, 4.0);
		};
	}
}

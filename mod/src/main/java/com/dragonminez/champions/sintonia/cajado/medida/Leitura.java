package com.dragonminez.champions.sintonia.cajado.medida;

/** Lê o valor de um campo; NADA sempre dá NaN. */
@FunctionalInterface
public interface Leitura {
	double valor(String campo);

	/**
	 * Callers must test Double.isNaN, because any comparison with NaN is false.
	 */
	Leitura NADA = campo -> Double.NaN;
}

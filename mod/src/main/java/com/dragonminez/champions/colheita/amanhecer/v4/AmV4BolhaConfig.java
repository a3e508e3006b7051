package com.dragonminez.champions.colheita.amanhecer.v4;

/**
 * As fatias da ponte da bolha, cada uma com o seu botao, e os ajustes
 * numericos, sempre presos a uma faixa por {@link #normalizar()}.
 */
public final class AmV4BolhaConfig {
	/** Chave da ponte inteira; so vale com a v4 ligada. */
	public boolean ativo = true;
	public boolean reserva = false;
	public boolean simples = false;
	public boolean velas = true;
	public boolean eclipse = true;

	/** Multiplicador da densidade, de 0 a 1.5. */
	public double densidade = 1.0;
	/** De 0 a 1. */
	public double guarda = 1.0;
	/** De 0.5 a 0.99. */
	public double guardaLimiar = 0.8;
	/** De 0 a 2. */
	public double halo = 1.0;
	/** De 0.5 a 3. */
	public double exposicao = 1.75;
	/** Limite em ms para o modo simples automatico, de 16 a 100. */
	public double simplesMs = 34.0;
	/** De 0 a 2. */
	public double respira = 1.0;

	/** Valor nao finito volta ao padrao; o resto e preso em [min, max]. */
	static double fin(double v, double def, double min, double max) {
		// Example: fin(2.0, 1.0, 0.0, 1.5) gives 1.5, and fin(NaN, 1.0, 0.0, 1.5) gives 1.0.
		return !Double.isFinite(v) ? def : Math.max(min, Math.min(max, v));
	}

	/**
	 * These ranges must match the NUMS bounds. Otherwise commands accept values that end up moved.
	 */
	public AmV4BolhaConfig normalizar() {
		densidade = fin(densidade, 1.0, 0.0, 1.5);
		guarda = fin(guarda, 1.0, 0.0, 1.0);
		guardaLimiar = fin(guardaLimiar, 0.8, 0.5, 0.99);
		halo = fin(halo, 1.0, 0.0, 2.0);
		exposicao = fin(exposicao, 1.75, 0.5, 3.0);
		simplesMs = fin(simplesMs, 34.0, 16.0, 100.0);
		respira = fin(respira, 1.0, 0.0, 2.0);
		return this;
	}

	// ---- acesso por chave; NUMS traz {chave, minimo, maximo} ----

	public static final String[] BOOLS = {"ativo", "reserva", "simples", "velas", "eclipse"};
	/**
	 * The bounds are strings, parsed with Double.parseDouble when the commands register.
	 */
	public static final String[][] NUMS = {
		{"densidade", "0", "1.5"}, {"guarda", "0", "1"}, {"guardaLimiar", "0.5", "0.99"},
		{"halo", "0", "2"}, {"exposicao", "0.5", "3"}, {"simplesMs", "16", "100"}, {"respira", "0", "2"},
	};

	/**
	 * Any key not listed reads eclipse, so keys must come from BOOLS.
	 */
	public boolean bool(String k) {
		return switch (k) {
			case "ativo" -> ativo;
			case "reserva" -> reserva;
			case "simples" -> simples;
			case "velas" -> velas;
			default -> eclipse;
		};
	}

	/**
	 * Any key not listed writes eclipse.
	 */
	public void bool(String k, boolean v) {
		switch (k) {
			case "ativo" -> ativo = v;
			case "reserva" -> reserva = v;
			case "simples" -> simples = v;
			case "velas" -> velas = v;
			default -> eclipse = v;
		}
	}

	/**
	 * Any key not listed reads simplesMs.
	 */
	public double num(String k) {
		return switch (k) {
			case "densidade" -> densidade;
			case "guarda" -> guarda;
			case "guardaLimiar" -> guardaLimiar;
			case "halo" -> halo;
			case "exposicao" -> exposicao;
			case "respira" -> respira;
			default -> simplesMs;
		};
	}

	/**
	 * Any key not listed writes simplesMs, so keys must come from NUMS.
	 */
	public void num(String k, double v) {
		switch (k) {
			case "densidade" -> densidade = v;
			case "guarda" -> guarda = v;
			case "guardaLimiar" -> guardaLimiar = v;
			case "halo" -> halo = v;
			case "exposicao" -> exposicao = v;
			case "respira" -> respira = v;
			default -> simplesMs = v;
		}
		// This re-clamps every numeric field, not only the one just set. Example: halo 5 ends at
		// 2.
		normalizar();
	}
}

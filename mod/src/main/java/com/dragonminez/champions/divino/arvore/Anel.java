package com.dragonminez.champions.divino.arvore;

import java.util.Locale;

/**
 * Um dos quatro anéis da árvore, com o número e a chave do requisito que o abre.
 */
public enum Anel {

	DESPERTAR(1, "exame_1"),

	DOMINIO(2, "exame_2"),

	TRANSCENDENCIA(3, "lapidada"),

	ASSINATURA(4, "lapidada_maestria100");

	public final int numero;
	/** Chave do requisito do anel. */
	public final String requisito;

	Anel(int numero, String requisito) {
		this.numero = numero;
		this.requisito = requisito;
	}

	/**
	 * Lowercased constant name, e.g. TRANSCENDENCIA gives "transcendencia".
	 */
	public String id() {
		return name().toLowerCase(Locale.ROOT);
	}

	/** Pelo número; null se não existir. */
	public static Anel de(int numero) {
		// Scans the four values; any number outside 1 to 4 gives null, so callers must check.
		for (Anel a : values()) {
			if (a.numero == numero) return a;
		}
		return null;
	}
}

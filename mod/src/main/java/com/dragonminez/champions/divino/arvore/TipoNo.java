package com.dragonminez.champions.divino.arvore;

import java.util.Locale;

/** Tipo do nó, que define quantos slots equipáveis ele tem. */
public enum TipoNo {

	HABILIDADE,
	PRECEITO,
	DOUTRINA,
	ULTIMATE;

	public String id() {
		return name().toLowerCase(Locale.ROOT);
	}

	/** Slots equipáveis por tipo. */
	public int equipaveis() {
		// No default branch, so a new constant won't compile until it gets a slot count here.
		return switch (this) {
			case HABILIDADE, PRECEITO -> 2;
			case DOUTRINA -> 1;
			case ULTIMATE -> 0;
		};
	}

	/**
	 * Trimmed and case-insensitive; null or an unknown name gives null.
	 */
	public static TipoNo porId(String bruto) {
		if (bruto == null) return null;
		String alvo = bruto.trim().toUpperCase(Locale.ROOT);
		for (TipoNo t : values()) {
			if (t.name().equals(alvo)) return t;
		}
		return null;
	}
}

/*
 * Lists the four states of a tree node, each with a lower-case id.
 */
package com.dragonminez.champions.divino.arvore;

import java.util.Locale;

/** Estado de um nó na árvore. */
public enum EstadoNo {

	TRANCADO,
	DISPONIVEL,
	APRENDENDO,
	LIBERADO;

	public String id() {
		return name().toLowerCase(Locale.ROOT);
	}

	public static EstadoNo porId(String bruto) {
		if (bruto == null) return null;
		// Ignores case and surrounding spaces, so " liberado " maps to LIBERADO. Unknown text
		// returns null.
		String alvo = bruto.trim().toUpperCase(Locale.ROOT);
		for (EstadoNo e : values()) {
			if (e.name().equals(alvo)) return e;
		}
		return null;
	}
}

/*
 * Lists the Capricho values and maps each one to and from a lowercase text id. It also gives the
 * time zone id they use.
 */
package com.dragonminez.champions.sintonia.cajado;

import java.util.Locale;

/** Os caprichos do Cajado. */
public enum Capricho {
	PIZZA_FRIA,
	GATO_FAMINTO,
	SEM_TALHERES,
	PRATO_UNICO,
	BILLS_DE_OLHO,
	CARDAPIO_CURTO,
	MESA_POSTA,
	MAO_PESADA,
	DOIS_PRATOS;

	/** Fuso horário dos caprichos. */
	public static final String FUSO = "America/Sao_Paulo";

	public String id() { return name().toLowerCase(Locale.ROOT); }

	/**
	 * Surrounding spaces and letter case are ignored, so " mesa_posta " gives MESA_POSTA. Null or
	 * unknown text returns null.
	 */
	public static Capricho porId(String id) {
		if (id == null) return null;
		String procurado = id.trim().toUpperCase(Locale.ROOT);
		for (Capricho c : values()) if (c.name().equals(procurado)) return c;
		return null;
	}
}

package com.dragonminez.champions.desafios.comum;

import java.util.Locale;

/**
 * Modelo de campanha do desafio: {@link #RIFT} ou {@link #LAST_STAND}.
 */
public enum DsSistema {
	RIFT("rifts"),
	LAST_STAND("last_stand");

	private final String id;

	DsSistema(String id) {
		this.id = id;
	}

	public String id() {
		return id;
	}

	public byte codigo() {
		return (byte) ordinal();
	}

	public boolean rift() {
		return this == RIFT;
	}

	/** Por código; qualquer valor diferente de 1 é rift. */
	public static DsSistema de(int ordinal) {
		// Decoding ignores the ordinal array, so every value except 1 is RIFT.
		return ordinal == 1 ? LAST_STAND : RIFT;
	}

	/** Por id (case-insensitive); nulo ou desconhecido cai em rift. */
	public static DsSistema porId(String id) {
		if (id == null) return RIFT;
		String limpo = id.trim().toLowerCase(Locale.ROOT);
		// "last_stand", "laststand", "ls" and anything starting with "sobrev" become LAST_STAND.
		// "rifts" and every other text become RIFT.
		return limpo.startsWith("last") || limpo.equals("ls") || limpo.startsWith("sobrev")
			? LAST_STAND : RIFT;
	}
}

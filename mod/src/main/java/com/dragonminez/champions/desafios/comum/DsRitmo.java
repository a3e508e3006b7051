package com.dragonminez.champions.desafios.comum;

/**
 * Ritmo de cada onda.
 *
 * <ul>
 *   <li>{@link #SUBIDA}</li>
 *   <li>{@link #PICO}</li>
 *   <li>{@link #ALIVIO}</li>
 * </ul>
 */
public enum DsRitmo {
	SUBIDA,
	PICO,
	ALIVIO;

	public byte codigo() {
		return (byte) ordinal();
	}

	/**
	 * Any code other than 1 or 2 decodes as SUBIDA.
	 */
	public static DsRitmo de(int ordinal) {
		return ordinal == 1 ? PICO : ordinal == 2 ? ALIVIO : SUBIDA;
	}
}

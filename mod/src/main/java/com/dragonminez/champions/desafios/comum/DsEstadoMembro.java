package com.dragonminez.champions.desafios.comum;

/**
 * Estado de um membro da party. Códigos desconhecidos caem em {@link #FORA}; só {@link #OK} está em jogo.
 */
public enum DsEstadoMembro {
	OK,
	DERRUBADO,
	ESPIRITO,
	FORA;

	/**
	 * The code is the ordinal, so reordering or inserting constants changes what existing codes
	 * decode to.
	 */
	public byte codigo() {
		return (byte) ordinal();
	}

	public boolean emJogo() {
		return this == OK;
	}

	public static DsEstadoMembro de(int codigo) {
		return codigo >= 0 && codigo < values().length ? values()[codigo] : FORA;
	}
}

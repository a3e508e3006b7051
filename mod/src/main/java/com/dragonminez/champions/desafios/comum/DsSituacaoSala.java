package com.dragonminez.champions.desafios.comum;

/** Situação de cada sala; códigos desconhecidos caem em PENDENTE. */
public enum DsSituacaoSala {
	PENDENTE,
	ATUAL,
	FEITA,
	FALHOU;

	/**
	 * The code is the ordinal, so reordering constants changes what stored codes decode to.
	 */
	public byte codigo() {
		return (byte) ordinal();
	}

	public static DsSituacaoSala de(int ordinal) {
		return ordinal >= 0 && ordinal < values().length ? values()[ordinal] : PENDENTE;
	}
}

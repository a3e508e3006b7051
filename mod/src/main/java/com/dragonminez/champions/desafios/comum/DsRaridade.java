package com.dragonminez.champions.desafios.comum;

/**
 * Raridade dos valores aleatórios, com peso de sorteio e força.
 */
public enum DsRaridade {
	COMUM(70, 1.0f),
	RARA(22, 1.5f),
	LENDARIA(8, 2.0f);

	private final int peso;
	private final float forca;

	DsRaridade(int peso, float forca) {
		this.peso = peso;
		this.forca = forca;
	}

	public int peso() {
		return peso;
	}

	/** Fator da raridade: comum = 1.0×, rara = 1.5×, lendária = 2.0×. */
	public float forca() {
		return forca;
	}

	public byte codigo() {
		return (byte) ordinal();
	}

	public static DsRaridade de(int ordinal) {
		// Decoded by explicit values rather than the ordinal array; any other code is COMUM.
		return ordinal == 1 ? RARA : ordinal == 2 ? LENDARIA : COMUM;
	}

	/** Sorteia por peso com o dado dado (0..1): comum 0.7, rara 0.22, lendária 0.08. */
	public static DsRaridade sortear(double dado) {
		// The roll is clamped just below 1, so t stays under 100. Example: 0.75 gives 75, which is
		// RARA (70 up to 92); 0.95 gives LENDARIA. The weights must add up to 100.
		double t = Math.max(0d, Math.min(0.999999d, dado)) * 100d;
		if (t < COMUM.peso) return COMUM;
		if (t < COMUM.peso + RARA.peso) return RARA;
		return LENDARIA;
	}
}

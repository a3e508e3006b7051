package com.dragonminez.champions.divino.racas.demonio;

import com.dragonminez.champions.divino.CuraReduzida;

import java.util.UUID;

/**
 * Maldicao de demonio: cura reduzida sobre o alvo marcado. Fachada fina sobre
 * {@link CuraReduzida}.
 */
public final class MaldicaoDemonio {
	private MaldicaoDemonio() {}

	public static final int MAX = 512;

	/**
	 * Holds no state of its own; every call goes straight to CuraReduzida.
	 */
	public static void marcar(UUID dono, UUID alvo, long agora, long fim, double fator) {
		CuraReduzida.marcar(dono, alvo, agora, fim, fator);
	}

	/** Fator de cura do alvo agora. */
	public static double fatorCura(UUID alvo, long agora) {
		return CuraReduzida.fator(alvo, agora);
	}

	/** Equivalente a {@link #fatorCura} abaixo de 1. */
	public static boolean amaldicoado(UUID alvo, long agora) {
		// Only a factor below 1 counts, so a factor of exactly 1 is not cursed.
		return fatorCura(alvo, agora) < 1;
	}

	public static void soltarDe(UUID alvo) {
		CuraReduzida.soltarDe(alvo);
	}

	public static int tamanho() {
		return CuraReduzida.tamanho();
	}

	public static void esquecer() {
		CuraReduzida.esquecer();
	}
}

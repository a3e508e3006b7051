package com.dragonminez.champions.corposdivinos.logica;

import java.util.Set;

public final class AuraAnjo {
	private AuraAnjo() {}

	/** Fase a partir da qual a aura fica séria por padrão. */
	public static final int DESDE_FASE_PADRAO = 2;

	/** Nome da paleta no config. */
	public static final String PALETA = "anjo";
	/** Intensidade base do corpo e do fundo da aura quando está visível. */
	public static final float LIGADA = 1.0f;
	/** Intensidade durante os clipes de carga. */
	public static final float CARGA = 1.35f;
	/** O branco quente cobre só uma fração pequena do corpo. */
	public static final float BRILHO_CORPO = 0.040f;

	/** Clipe da subida de fase. A aura só entra depois de um atraso. */
	public static final String TRANSICAO = "p2_transition";
	/** Atraso, em tiques, antes de a aura aparecer na transição. */
	public static final float ATRASO_TRANSICAO_TIQUES = 30f;

	/** Clipes de carga. */
	public static final Set<String> CLIPES_CARGA = Set.of("p2_flurry", "p2_finger_strike");
	/** Fora da carga, a aura fica visível por este número de tiques. */
	public static final float SEGURA_TIQUES = 100f;

	/**
	 * A negative desdeFase disables the serious aura in every phase. A paused aura is never
	 * serious.
	 */
	public static boolean seria(int fase, boolean pausada, int desdeFase) {
		return desdeFase >= 0 && fase >= desdeFase && !pausada;
	}

	public static float intensidade(boolean ativa, boolean carga, String clipe,
			float tiquesTransicao, float tiques) {
		if (!ativa) return 0f;
		// The transition clip is checked before carga. It stays off for the first 30 ticks and
		// then switches to base intensity.
		if (TRANSICAO.equals(clipe)) return tiquesTransicao < ATRASO_TRANSICAO_TIQUES ? 0f : LIGADA;
		if (carga) {
			return clipe != null && CLIPES_CARGA.contains(clipe) ? LIGADA * CARGA : LIGADA;
		}
		// Outside charge the aura is on only for ticks in [0, 100). Negative ticks count as off.
		return tiques >= 0f && tiques < SEGURA_TIQUES ? LIGADA : 0f;
	}
}

/*
 * Decides, from plain values, whether the destruction aura may show, is serious or is in its final
 * stage, and how bright its additive layer is. desdeFase resolves the phase a clip needs, taking
 * the config first, then PADRAO, else -1. bandeiras folds that phase together with the current
 * phase, the state and the pause/force switches into A_ bits via seria. calmou says when serious
 * mode drops, and intensidade picks the brightness from the clip and tick count.
 */
package com.dragonminez.champions.corposdivinos.logica;

import java.util.Map;
import java.util.Set;

/** Lógica pura da aura de P2 do Beerus. */
public final class AuraDestruicao {
	private AuraDestruicao() {}

	/** Nome da paleta no config. */
	public static final String PALETA = "deus_destruicao";
	/** Intensidade base da camada aditiva quando ligada. */
	public static final float LIGADA = 1.0f;
	/** Intensidade durante os clipes de carga. */
	public static final float CARGA = 1.35f;
	/** Brilho do corpo. */
	public static final float BRILHO_CORPO = 0.0f;
	/** Clipe de entrada em P2. */
	public static final String TRANSICAO = "phase2_transition";
	/** Fora da carga, a aura fica visível por este número de tiques. */
	public static final float SEGURA_TIQUES = 100f;

	/** Clipes de carga. */
	public static final Set<String> CLIPES_CARGA =
			Set.of("sun_sphere", "p2_destruction_sphere", "hakai");

	/**
	 * Fight states passed as estado; E_FORA doubles as the "never" result of desdeFase.
	 */
	public static final int E_FORA = -1;
	public static final int E_ENTRADA = 0;
	public static final int E_LUTA = 1;
	public static final int E_APICE = 2;
	public static final int E_FINAL = 3;
	public static final int E_FIM = 4;
	public static final int E_FINAL_PENDENTE = 5;

	public static final int A_SERIA = 1 << 0;
	public static final int A_PERMITIDA = 1 << 1;
	public static final int A_FINAL = 1 << 2;

	/** Fase padrão por clipe; o config pode sobrescrever. */
	public static final Map<String, Integer> PADRAO = Map.of(
			"beerus_serio_b51", 0,
			"beerus_borda_b39", 0,
			"beerus_cidade_b34", 1,
			"beerus_minhabulma_b25", 1);

	/**
	 * A configured value wins even for clips absent from PADRAO. With no config,
	 * "beerus_cidade_b34" gives 1 and an unknown clip gives -1.
	 */
	public static int desdeFase(String clipe, Map<String, Integer> configurado) {
		if (clipe == null || clipe.isEmpty()) return E_FORA;
		Integer valor = configurado == null ? null : configurado.get(clipe);
		return valor != null ? valor : PADRAO.getOrDefault(clipe, E_FORA);
	}

	public static boolean seria(int fase, int estado, int desdeFase, boolean pausada, boolean forcada) {
		if (pausada || forcada || desdeFase < 0 || fase < desdeFase) return false;
		return estado == E_LUTA || estado == E_APICE
				|| estado == E_FINAL || estado == E_FINAL_PENDENTE;
	}

	public static int bandeiras(int desdeFase, int fase, int estado,
			boolean pausada, boolean forcada, Boolean teste) {
		// A non-null teste overrides everything: true yields 3 (permitted and serious), false
		// yields 2.
		if (teste != null) return A_PERMITIDA | (teste ? A_SERIA : 0);
		if (desdeFase < 0) return 0;
		int flags = A_PERMITIDA;
		if (seria(fase, estado, desdeFase, pausada, forcada)) flags |= A_SERIA;
		// A_FINAL covers E_FINAL and E_FIM but not E_FINAL_PENDENTE, which counts only toward
		// serious. Example: desdeFase 0, fase 0 with E_FINAL gives 7; with E_FIM it gives 6.
		if (estado == E_FINAL || estado == E_FIM) flags |= A_FINAL;
		return flags;
	}

	public static boolean calma(String clipe) {
		if (clipe == null) return false;
		return clipe.startsWith("talk_")
				|| clipe.startsWith("sleep") || clipe.equals("stretch") || clipe.equals("yawn")
				|| clipe.equals("ear_scratch") || clipe.equals("idle_bored");
	}

	public static boolean calmou(boolean anteriorSerio, boolean atacou, String clipe) {
		return anteriorSerio && (atacou || calma(clipe));
	}

	public static float intensidade(boolean ativa, boolean carga, boolean forcada,
			boolean pausada, String clipe, float tiques) {
		if (!ativa) return 0f;
		// The transition clip always gets charge brightness 1.35, whatever the charge flag or tick
		// count.
		if (TRANSICAO.equals(clipe)) return LIGADA * CARGA;
		if (carga) {
			// While charging, the forced and paused combination blanks the aura.
			if (forcada && pausada) return 0f;
			return clipe != null && CLIPES_CARGA.contains(clipe) ? LIGADA * CARGA : LIGADA;
		}
		// Outside charge the aura shows for ticks from 0 up to just under 100. It is off from 100
		// on and for negative ticks.
		return tiques >= 0f && tiques < SEGURA_TIQUES ? LIGADA : 0f;
	}
}

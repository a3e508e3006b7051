package com.dragonminez.champions.realidades.regras;

import java.util.List;

/**
 * Fábrica das 19 regras, por id. O catálogo de ids ({@link #IDS}) fica neste tipo; as classes das
 * regras vivem em {@link RegrasMaquina}, {@link RegrasMagia}, {@link RegrasPoder} e
 * {@link RegrasFinais} e são instanciadas por {@link #criar}.
 */
public final class Regras {

	private Regras() {}

	/** Ids de todas as regras. */
	public static final List<String> IDS = List.of(
			// Máquina (5)
			"linha_montagem", "regeneracao_metalica", "sede_ki", "multiplicacao_celular", "salto_tempo",
			// Magia (5)
			"lei_rei", "buraco_zona_mortal", "despertar_tita", "feitico_babidi", "absorvidos",
			// Poder (5)
			"gravidade_x10", "alarme_rastreador", "ki_transbordante", "esferas_corrompidas", "apagamento",
			// Final (4)
			"tres_faces", "terra_sem_sol", "fora_ringue", "miniatura");

	/** Instancia a regra do id, ou {@code null} para id desconhecido. */
	public static Regra criar(String id) {
		// A switch on a null String throws NullPointerException, so this guard is what keeps null
		// input returning null.
		if (id == null) return null;
		// Each call returns a new instance. Every id in IDS needs a case here, or criar returns
		// null for a listed id.
		return switch (id) {
			// Máquina
			case "linha_montagem" -> new RegrasMaquina.LinhaMontagem();
			case "regeneracao_metalica" -> new RegrasMaquina.RegeneracaoMetalica();
			case "sede_ki" -> new RegrasMaquina.SedeKi();
			case "multiplicacao_celular" -> new RegrasMaquina.MultiplicacaoCelular();
			case "salto_tempo" -> new RegrasMaquina.SaltoTempo();
			// Magia
			case "lei_rei" -> new RegrasMagia.LeiRei();
			case "buraco_zona_mortal" -> new RegrasMagia.BuracoZonaMortal();
			case "despertar_tita" -> new RegrasMagia.DespertarTita();
			case "feitico_babidi" -> new RegrasMagia.FeiticoBabidi();
			case "absorvidos" -> new RegrasMagia.Absorvidos();
			// Poder
			case "gravidade_x10" -> new RegrasPoder.GravidadeX10();
			case "alarme_rastreador" -> new RegrasPoder.AlarmeRastreador();
			case "ki_transbordante" -> new RegrasPoder.KiTransbordante();
			case "esferas_corrompidas" -> new RegrasPoder.EsferasCorrompidas();
			case "apagamento" -> new RegrasPoder.Apagamento();
			// Final
			case "tres_faces" -> new RegrasFinais.TresFaces();
			case "terra_sem_sol" -> new RegrasFinais.TerraSemSol();
			case "fora_ringue" -> new RegrasFinais.ForaRingue();
			case "miniatura" -> new RegrasFinais.Miniatura();
			// An unknown id returns null instead of throwing, so callers must check the result.
			default -> null;
		};
	}
}

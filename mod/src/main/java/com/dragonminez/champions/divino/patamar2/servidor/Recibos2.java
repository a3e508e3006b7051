package com.dragonminez.champions.divino.patamar2.servidor;

import com.dragonminez.champions.divino.DivinoFormas;
import com.dragonminez.champions.divino.RacaDivina;
import com.dragonminez.champions.divino.patamar2.Lapidacao;
import com.dragonminez.champions.rewards.RewardChoiceData;

/**
 * Os recibos do patamar 2.
 *
 * <ul>
 *   <li>DOMÍNIO: {@code champions:divino_patamar2/<raca>}.
 *   <li>LAPIDAÇÃO: {@code champions:divino_lapidacao/<raca>/N}.
 *   <li>DEUS VERDADEIRO: {@code champions:divino_deus_verdadeiro/saiyan}.
 * </ul>
 *
 * <p>Os recibos se gravam pelo mesmo guardião do patamar 1 ({@link DivinoFormas}).
 */
public final class Recibos2 {

	private Recibos2() {}

	/** Id do recibo do domínio de UMA raça. */
	public static String patamar2(RacaDivina divina) {
		return "champions:divino_patamar2/" + divina.id;
	}

	/** Id do degrau N da lapidação de UMA raça. */
	public static String lapidacao(RacaDivina divina, int degrau) {
		return "champions:divino_lapidacao/" + divina.id + "/" + degrau;
	}

	static boolean tem(RewardChoiceData dados, String bundle) {
		if (dados == null || bundle == null) return false;
		RewardChoiceData.Entry e = dados.entry(bundle);
		// Only a GRANTED entry counts; any other state reads as not held.
		return e != null && e.state() == RewardChoiceData.State.GRANTED;
	}

	public static boolean temPatamar2(RewardChoiceData dados, RacaDivina divina) {
		return divina != null && tem(dados, patamar2(divina));
	}

	/** Maior degrau de lapidação concedido, ou 0.
	 *  Só conta com o domínio em mãos. */
	public static int lapidacao(RewardChoiceData dados, RacaDivina divina) {
		// Steps only count while the domain receipt is held. Without it the result is 0 even if
		// step receipts exist.
		if (!temPatamar2(dados, divina)) return 0;
		// Scans from the top down and returns the first granted step, so a gap below it does not
		// matter: holding steps 1 and 3 gives 3.
		for (int degrau = Lapidacao.LAPIDADA.nivel(); degrau >= 1; degrau--) {
			if (tem(dados, lapidacao(divina, degrau))) return degrau;
		}
		return 0;
	}

	public static boolean temDeusVerdadeiro(RewardChoiceData dados) {
		return tem(dados, "champions:divino_deus_verdadeiro/saiyan");
	}

	public static boolean gravarPatamar2(RewardChoiceData dados, RacaDivina divina) {
		return divina != null && DivinoFormas.gravarRecibo(dados, patamar2(divina), "champions:patamar2-" + divina.id);
	}

	/** Grava os degraus de 1 até N (no máximo 3), em ordem.
	 *  Devolve quantos recibos esta chamada gravou. */
	public static int gravarLapidacao(RewardChoiceData dados, RacaDivina divina, int degrau) {
		if (divina == null || degrau < 1) return 0;
		int gravados = 0;
		// Steps above 3 are ignored, so degrau 5 writes steps 1 to 3. Only writes for which
		// gravarRecibo returns true are counted.
		for (int n = 1; n <= Math.min(3, degrau); n++) {
			if (DivinoFormas.gravarRecibo(dados, lapidacao(divina, n), "champions:lapidacao-" + n)) gravados++;
		}
		return gravados;
	}

	public static boolean gravarDeusVerdadeiro(RewardChoiceData dados) {
		return DivinoFormas.gravarRecibo(dados, "champions:divino_deus_verdadeiro/saiyan", "champions:deus-verdadeiro");
	}
}

/*
 * Maps registration, early-exit, Papel and return flags to an entry Decisao, and separately to
 * whether a reconnect rejoins.
 */
package com.dragonminez.champions.garimpo.regras;

import com.dragonminez.champions.garimpo.comum.GarimpoTipos;

public final class Reentrada {

	private Reentrada() {}

	public enum Decisao { NOVO, JA_DENTRO, VOLTA, SAIU_CEDO, FECHADA }

	/**
	 * Checks run in order, so an early exit outranks Papel and only a FORA Papel consults
	 * podeVoltar.
	 */
	public static Decisao decidir(boolean jaRegistrado, boolean saiuCedo, GarimpoTipos.Papel papel, boolean podeVoltar) {
		if (!jaRegistrado) return Decisao.NOVO;
		if (saiuCedo) return Decisao.SAIU_CEDO;
		if (papel != GarimpoTipos.Papel.FORA) return Decisao.JA_DENTRO;
		return podeVoltar ? Decisao.VOLTA : Decisao.FECHADA;
	}

	/**
	 * A SAINDO Papel never rejoins, and inactive or eliminated entries are refused outright.
	 */
	public static boolean voltaNaReconexao(boolean jaRegistrado, boolean ativo, boolean eliminado, boolean saiuCedo, GarimpoTipos.Papel papel, boolean podeVoltar) {
		if (!jaRegistrado || !ativo || eliminado || saiuCedo) return false;
		if (papel == GarimpoTipos.Papel.SAINDO) return false;
		return papel != GarimpoTipos.Papel.FORA || podeVoltar;
	}

	public static boolean saidaPorFora(boolean estaMinerando, boolean foraDaArea) {
		return foraDaArea && !estaMinerando;
	}
}

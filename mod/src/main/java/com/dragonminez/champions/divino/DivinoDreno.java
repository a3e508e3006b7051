package com.dragonminez.champions.divino;

import com.dragonminez.champions.divino.patamar2.servidor.ConfigII;

/**
 * Drenos padrão das formas divinas. "-1" = esta forma não tem padrão aqui.
 */
public final class DivinoDreno {

	private DivinoDreno() {
	}

	/**
	 * Dreno fixo padrão da forma 9, em Ki/s. <code>-1</code> para outras formas ou com as
	 * formas desligadas.
	 */
	public static double fixoPadrao(int formaId) {
		// -1 is the "no default" sentinel. A configured drain can legitimately be 0, so callers
		// must test for a negative value.
		if (formaId != 9) return -1;
		DivinoConfig c = Divino.atual();
		// Formas desligadas: sem padrão.
		return c.formasLigadas() ? c.drenoFixo : -1;
	}

	/**
	 * Percentual do Ki máximo por segundo padrão da forma: forma 10 vem da "ConfigII", forma 9
	 * da config divina. <code>-1</code> nos demais casos ou com as formas desligadas.
	 */
	public static double percentualPadrao(int formaId) {
		// Form 10 needs both the divine forms switch and the ConfigII switch to be on.
		if (formaId == 10) return percentualII(Divino.atual(), DivinoFormas.configII());
		if (formaId != 9) return -1;
		DivinoConfig c = Divino.atual();
		return c.formasLigadas() ? c.drenoPercentual : -1;
	}

	/**
	 * "drenoCrua" da "ConfigII" quando as formas e a "ConfigII" estão ativas; senão "-1".
	 */
	static double percentualII(DivinoConfig c, ConfigII ii) {
		// Both configs come in as arguments, so this reads no global state.
		if (c == null || ii == null || !c.formasLigadas() || !ii.ativo) return -1;
		return ii.drenoCrua;
	}
}

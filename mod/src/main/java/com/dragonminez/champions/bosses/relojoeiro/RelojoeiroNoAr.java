package com.dragonminez.champions.bosses.relojoeiro;

/**
 * Regras do modo no ar do Relojoeiro: quando o grão e o aviso passam a ser do ar, a
 * faixa dos ponteiros e a colisão com o colar.
 */
public final class RelojoeiroNoAr {

	/**
	 * Client mirror of air mode, read by RelojoeiroCorpoEntity.noAr() on the client.
	 */
	public volatile static boolean clienteLigado;

	private RelojoeiroNoAr() {}

	public static boolean graoNoAr(RelojoeiroAjustes a, double caboY, double boca) {
		// The height must be strictly above the threshold; an equal height still counts as ground.
		return a.noAr && caboY - boca > a.noArGraoAcima;
	}

	/** Cria o grão no ar ou no chão conforme {@link #graoNoAr}. */
	public static GolpeProprio grao(RelojoeiroAjustes a, long agoraMs, double cabo, double caboY, double direcao, double boca) {
		return graoNoAr(a, caboY, boca)
			? GolpeProprio.graoNoAr(agoraMs, cabo, caboY, direcao, a)
			: GolpeProprio.grao(agoraMs, cabo, boca, direcao, a);
	}

	public static boolean avisoNoAr(RelojoeiroAjustes a, double caboY, double boca) {
		return a.noAr && caboY - boca > a.noArAvisoAcima;
	}

	/** O aviso dos ponteiros só vai ao chão fora do modo no ar. */
	public static boolean ponteirosAvisoNoChao(RelojoeiroAjustes a) { return !a.noAr; }

	/** Faixa de altura do pé, mínimo e máximo, atingida pelos ponteiros. */
	public static double[] faixaPonteiros(RelojoeiroAjustes a) {
		// Converts the strike band centre to foot heights with the same 0.9 offset as noSetor;
		// height 5 with thickness 2 gives 3.1 to 5.1.
		return new double[]{
			a.ponteirosAltura - a.ponteirosEspessura * 0.5 - 0.9,
			a.ponteirosAltura + a.ponteirosEspessura * 0.5 - 0.9};
	}

	/**
	 * Colisão com o colar; no modo no ar o slot 0 sempre acerta e os demais testam a
	 * posição deslocada por {@code vy}.
	 */
	public static boolean noColar(RelojoeiroAjustes a, double x, double y, double z, double vy,
								  double cx, double cy, double cz, int slot) {
		// Outside air mode vy and slot are ignored.
		if (!a.noAr) return RelojoeiroForma.noColar(x, y, z, cx, cy, cz, a.rebColarRaio);
		return slot == 0 || RelojoeiroForma.noColar(x, y + vy, z, cx, cy, cz, a.rebColarRaio);
	}
}

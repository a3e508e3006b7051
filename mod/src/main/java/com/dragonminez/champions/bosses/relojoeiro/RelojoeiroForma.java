package com.dragonminez.champions.bosses.relojoeiro;

/**
 * Medidas do Relojoeiro, em blocos, e os testes de geometria usados contra ele.
 */
public final class RelojoeiroForma {

	/** Um bloco é 11 pixels do modelo. */
	public static final double BLOCO_POR_PX = 1.0 / 11.0;

	/** Altura do colar acima da raiz do modelo. */
	public static final double PESCOCO_Y = 74.54545454545455;

	/**
	 * Same 36 as the body's core width and height.
	 */
	public static final float LADO_COLAR = 36.0f;

	/** Ampolas: distância vertical ao colar (de/até) e meia largura. */
	public static final double AMPOLA_DE = 10.0;
	public static final double AMPOLA_ATE = 95.0;
	public static final double AMPOLA_MEIA = 36.0;

	/** Inclinação extra da agulha da frente, em graus, em torno do ombro da frente. */
	public static final double ERGUE_AGULHA_FRENTE_GRAUS = 22.0;
	private static final double OMBRO_FRENTE_Y = 3.64;
	private static final double OMBRO_FRENTE_Z = 18.18;

	private RelojoeiroForma() {}

	/**
	 * raizY and peY are inverses. The foot sits PESCOCO_Y minus 18, about 56.55, above the root.
	 */
	public static double raizY(double peY) { return peY + 18.0 - PESCOCO_Y; }

	public static double peY(double raizY) { return raizY + PESCOCO_Y - 18.0; }

	/** Verdadeiro se o ponto 0,9 acima do pé sai da faixa entre o mínimo e o máximo. */
	public static boolean dentroDaAreia(double peY, double arenaYMin, double arenaYMax) {
		return peY + 0.9 < arenaYMin || peY + 0.9 > arenaYMax;
	}

	/** Ângulo inicial do setor {@code indice} de {@code total}, recuando a partir de {@code anguloInicio}. */
	public static double anguloSetor(double anguloInicio, int indice, int total) {
		// Sectors step backwards by 360/total; start 90 with 4 sectors gives 0 for index 0 and -90
		// for index 1. A total of 0 or less counts as 1.
		return anguloInicio - (indice + 1) * 360.0 / Math.max(1, total);
	}

	/**
	 * Verdadeiro se o ponto está dentro da espessura vertical, do raio e do arco que vai
	 * de {@code anguloInicio} até {@code anguloInicio + amplitudeGraus}.
	 */
	public static boolean noSetor(double x, double y, double z,
								  double cx, double cy, double cz,
								  double anguloInicio, double amplitudeGraus,
								  double raio, double espessura) {
		// y is a foot height. The point 0.9 above it must lie within half the thickness of the
		// centre.
		if (Math.abs((y + 0.9) - cy) > espessura * 0.5) return false;
		double dx = x - cx;
		double dz = z - cz;
		double r2 = dx * dx + dz * dz;
		if (r2 > raio * raio) return false;
		// A point on the axis counts as inside every sector, since atan2 gives no direction there.
		if (r2 < 1.0e-6) return true;
		// 0 degrees points along +z and 90 along +x.
		double angulo = Math.toDegrees(Math.atan2(dx, dz));
		// Folds the offset into 0..360; angle -30 with start 10 gives 320.
		double rel = ((angulo - anguloInicio) % 360.0 + 360.0) % 360.0;
		return rel <= amplitudeGraus;
	}

	/** Ordem em que os slots percorrem as seis agulhas. */
	private static final int[] ORDEM_AGULHAS = {0, 2, 4, 1, 3, 5};

	/** Posição do cotovelo da agulha do slot; o lado esquerdo inverte x e y. */
	public static double[] cotoveloAgulha(int slot, boolean ladoEsquerdo) {
		int ordem = ORDEM_AGULHAS[Math.floorMod(slot, ORDEM_AGULHAS.length)];
		// Slots map through ORDEM_AGULHAS, so slot 1 uses needle 2. Needles are 60 degrees apart,
		// offset by 0.52 rad.
		double a = (ordem / 6.0) * Math.PI * 2.0 + 0.52;
		// Even needles get dy of about -7.27, odd ones +7.27.
		double lateral = ordem % 2 == 0 ? 1.0 : -1.0;
		double raio = 84.54545454545455;
		double dx = Math.cos(a) * raio;
		double dy = -lateral * 80.0 * BLOCO_POR_PX;
		double dz = -Math.sin(a) * raio;
		// Only needle 4 is tilted: it rotates 22 degrees in the y-z plane about the front shoulder
		// point.
		if (ordem == 4) {
			double g = Math.toRadians(ERGUE_AGULHA_FRENTE_GRAUS);
			double py = dy - OMBRO_FRENTE_Y;
			double pz = dz - OMBRO_FRENTE_Z;
			dy = OMBRO_FRENTE_Y + py * Math.cos(g) + pz * Math.sin(g);
			dz = OMBRO_FRENTE_Z - py * Math.sin(g) + pz * Math.cos(g);
		}
		return ladoEsquerdo ? new double[]{-dx, -dy, dz} : new double[]{dx, dy, dz};
	}

	/** Verdadeiro se o ponto está dentro da esfera do colar. */
	public static boolean noColar(double x, double y, double z,
								  double cx, double cy, double cz, double raio) {
		double dx = x - cx;
		double dy = y - cy;
		double dz = z - cz;
		return dx * dx + dy * dy + dz * dz <= raio * raio;
	}

	/**
	 * Verdadeiro se o raio que sai da origem na direção dada passa a até {@code raio}
	 * do centro, com o centro à frente da origem.
	 */
	public static boolean miraNoColar(double origemX, double origemY, double origemZ,
									  double dirX, double dirY, double dirZ,
									  double cx, double cy, double cz, double raio) {
		double vx = cx - origemX;
		double vy = cy - origemY;
		double vz = cz - origemZ;
		double t = vx * dirX + vy * dirY + vz * dirZ;
		// A centre behind the origin never counts, however close it is.
		if (t < 0.0) return false;
		// Assumes a unit direction; any other length scales t and the measured miss distance.
		double ex = vx - dirX * t;
		double ey = vy - dirY * t;
		double ez = vz - dirZ * t;
		return ex * ex + ey * ey + ez * ez <= raio * raio;
	}

	/** Distância quadrada do ponto até a caixa (zero dentro). */
	public static double dist2Caixa(double x, double y, double z,
									double minX, double minY, double minZ,
									double maxX, double maxY, double maxZ) {
		// Zero on or inside the box; x 5 against 0..3 gives dx 2.
		double dx = Math.max(Math.max(minX - x, 0.0), x - maxX);
		double dy = Math.max(Math.max(minY - y, 0.0), y - maxY);
		double dz = Math.max(Math.max(minZ - z, 0.0), z - maxZ);
		return dx * dx + dy * dy + dz * dz;
	}
}

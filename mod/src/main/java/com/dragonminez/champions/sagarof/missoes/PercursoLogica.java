package com.dragonminez.champions.sagarof.missoes;

/**
 * Geometria do Percurso – sem Minecraft, só números. Os marcos nascem num anel plano na altura
 * do herói; contam a distância horizontal ao marco contra o raio do disco e a diferença de
 * altura contra {@link #ALTURA_MARCO}.
 */
public final class PercursoLogica {

	private PercursoLogica() {
	}

	/** Quanto acima (ou abaixo) do plano do anel o marco ainda vale. */
	public static final double ALTURA_MARCO = 6.0;

	/** Os marcos no anel: {@code count} pontos sobre o círculo de {@code raio} centrado em
	 * ({@code cx - raio},{@code cz}), na altura {@code y}; o último cai em ({@code cx},{@code cz}). */
	public static double[][] marcos(double cx, double y, double cz, int count, double raio) {
		// A count below 1 still yields one point, which falls on (cx, cz).
		int n = Math.max(1, count);
		// The circle's centre is shifted by raio so that the last angle, 2π, lands on (cx, cz).
		// Example: cx=0, cz=0, raio=10, count=4 gives about (-10,10), (-20,0), (-10,-10), (0,0).
		double dirX = cx - raio;
		double[][] pontos = new double[n][];
		for (int k = 0; k < n; k++) {
			double ang = 2.0 * Math.PI * (k + 1) / n;
			pontos[k] = new double[]{
					dirX + raio * Math.cos(ang),
					y,
					cz + raio * Math.sin(ang)
			};
		}
		return pontos;
	}

	/** Quadrado da distância horizontal do herói a um marco – a altura não conta. */
	public static double dist2H(double dx, double dz) {
		return dx * dx + dz * dz;
	}

	/** O herói pisou no marco (dentro do disco e dentro da margem de altura)? */
	public static boolean noMarco(double dx, double dy, double dz, double raio) {
		return dist2H(dx, dz) <= raio * raio && Math.abs(dy) <= ALTURA_MARCO;
	}

	/** Saiu do marco pela borda do disco? */
	public static boolean saiuDoMarco(double dx, double dz, double raio) {
		return dist2H(dx, dz) > raio * raio;
	}

	/** Caiu abaixo do plano do anel menos a tolerância? */
	public static boolean caiu(double py, double y, double tolerancia) {
		return py < y - tolerancia;
	}

	/** Estourou o tempo? (estritamente maior que o limite – na borda ainda dá) */
	public static boolean estourou(long inicioMs, long agoraMs, int tempoS) {
		// The limit is widened to long before multiplying, so large second counts don't overflow
		// int.
		return agoraMs - inicioMs > tempoS * 1000L;
	}

	/** Quantos segundos inteiros faltam (para cima, nunca negativo). */
	public static int restaS(long inicioMs, long agoraMs, int tempoS) {
		long restaMs = tempoS * 1000L - (agoraMs - inicioMs);
		// Example: a 150 s limit with 1,200 ms elapsed leaves 148,800 ms, shown as 149; past the
		// limit it shows 0.
		return (int) Math.max(0, Math.ceil(restaMs / 1000.0));
	}

}

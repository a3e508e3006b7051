package com.dragonminez.champions.torneio.servidor.partida;

import com.dragonminez.champions.torneio.comum.CaixaVista;

import java.util.ArrayList;
import java.util.List;

/**
 * Matemática do PILAR — pura, sem Minecraft.
 *
 * <p>As caixas da arena ENCOLHEM de 100% até 35% em {@link #PASSOS} passos ao longo
 * da duração configurada.</p>
 */
final class Pilar {

	/** Passos do encolhimento, de 100% até o mínimo. */
	static final int PASSOS = 6;
	/** Escala mínima: as caixas nunca ficam menores que 35% da base. */
	static final double ESCALA_MIN = 0.35;
	/** Meia-aresta mínima da caixa encolhida (não esmaga uma arena minúscula). */
	static final double MEIA_MIN = 1.5;
	/** Aviso antes do pilar começar a apertar. */
	static final long AVISO_MS = 3_000L;

	private Pilar() {}

	/** Passo (0..{@link #PASSOS}) de um pilar de {@code duracaoMs}, {@code decorridoMs} desde o início. */
	static int passo(long decorridoMs, long duracaoMs) {
		// A non-positive duration or elapsed time stays at step 0.
		if (duracaoMs <= 0L || decorridoMs <= 0L) {
			return 0;
		}
		// Integer division. Example: 25000 ms of 60000 ms gives 25000*6/60000 = 2. Anything past
		// the duration clamps to 6.
		long p = (decorridoMs * PASSOS) / duracaoMs;
		return (int) Math.max(0L, Math.min(PASSOS, p));
	}

	/** Fator de escala (100% -> {@link #ESCALA_MIN}) do passo. */
	static double escala(int passo) {
		int p = Math.max(0, Math.min(PASSOS, passo));
		// Linear from 1.0 down to 0.35. Step 3 gives 1 - 0.65*3/6 = 0.675, and step 6 gives 0.35.
		return 1.0 - (1.0 - ESCALA_MIN) * p / PASSOS;
	}

	/**
	 * Encolhe as {@code caixas} em torno do centro comum de todas elas pelo fator
	 * {@code escala}. Caixas que ficariam menores que o mínimo ficam no mínimo.
	 * {@code escala >= 1} devolve uma cópia sem mudança.
	 */
	static List<CaixaVista> encolher(List<CaixaVista> caixas, double escala) {
		if (caixas == null || caixas.isEmpty()) {
			return List.of();
		}
		// The factor is clamped to [0, 1]. At 0 every box collapses onto the common center and
		// then widens to the minimum half-edge.
		double s = Math.max(0.0, Math.min(1.0, escala));
		if (s >= 1.0) {
			return List.copyOf(caixas);
		}
		// O pilar encolhe centrado no meio da arena inteira, não em cada caixa.
		double minX = Double.MAX_VALUE;
		double minZ = Double.MAX_VALUE;
		double maxX = -Double.MAX_VALUE;
		double maxZ = -Double.MAX_VALUE;
		for (CaixaVista c : caixas) {
			minX = Math.min(minX, Math.min(c.x0(), c.x1()));
			maxX = Math.max(maxX, Math.max(c.x0(), c.x1()));
			minZ = Math.min(minZ, Math.min(c.z0(), c.z1()));
			maxZ = Math.max(maxZ, Math.max(c.z0(), c.z1()));
		}
		double cx = (minX + maxX) / 2.0;
		double cz = (minZ + maxZ) / 2.0;
		List<CaixaVista> saida = new ArrayList<>(caixas.size());
		for (CaixaVista c : caixas) {
			// encolhe em torno do CENTRO COMUM (cx, cz)
			double x0 = cx + ((Math.min(c.x0(), c.x1()) - cx) * s);
			double x1 = cx + ((Math.max(c.x0(), c.x1()) - cx) * s);
			double z0 = cz + ((Math.min(c.z0(), c.z1()) - cz) * s);
			double z1 = cz + ((Math.max(c.z0(), c.z1()) - cz) * s);
			double mx = (x0 + x1) / 2.0;
			double mz = (z0 + z1) / 2.0;
			// Example: a 2-wide box at scale 0.35 has half-edge 0.35, which is raised to 1.5, so
			// it ends 3 wide around its scaled middle.
			double hx = Math.max(MEIA_MIN, (x1 - x0) / 2.0);
			double hz = Math.max(MEIA_MIN, (z1 - z0) / 2.0);
			// Height is never scaled; only the y order is normalized.
			saida.add(new CaixaVista(mx - hx, Math.min(c.y0(), c.y1()), mz - hz,
					mx + hx, Math.max(c.y0(), c.y1()), mz + hz));
		}
		return List.copyOf(saida);
	}
}

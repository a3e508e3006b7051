/*
 * Rate limiters with no game dependencies; callers pass the current time in milliseconds. Cadencia
 * is a fixed-interval gate, Balde is a token bucket, and the two static checks decide when a
 * crowded fight reduces its effects. The constants match the defaults in CortesEstado.Ajustes.
 */
package com.dragonminez.champions.bosses.multidao;

/**
 * Os freios de ritmo, sem Forge e sem jogador. Recebem o relogio de quem chama.
 */
public final class CortesRegras {

	public static final long VIDA_MS = 250L;
	public static final long SYNC_GOLPE_MS = 500L;
	public static final long LUTADOR_MS = 10_000L;
	public static final int FULL_OBSERVADORES_TICKS = 300;
	public static final long OBSERVADORES_MS = 1000L;
	public static final int REACAO_TICKS = 10;

	public static final double SOM_POR_SEG = 8.0;
	public static final double SOM_RAJADA = 8.0;
	public static final double PARTICULA_POR_SEG = 15.0;
	public static final double PARTICULA_RAJADA = 15.0;
	public static final double SWING_POR_SEG = 10.0;
	public static final double SWING_RAJADA = 10.0;

	public static final int LIMIAR_REDUZIDO = 60;

	private CortesRegras() {
	}

	public static final class Cadencia {

		/**
		 * Long.MIN_VALUE lets the first pode call always pass.
		 */
		private long proxima = Long.MIN_VALUE;

		public boolean pode(long agoraMs, long periodoMs) {
			if (agoraMs < proxima) {
				return false;
			}
			// A refused call never moves the deadline. For example, with a 250 ms period,
			// pode(1000) passes, pode(1100) is refused and pode(1250) passes.
			proxima = agoraMs + periodoMs;
			return true;
		}

		/** A parada chegou e o orcamento voltou. */
		public boolean vencida(long agoraMs) {
			// Unlike pode, this check does not consume the slot. CortesEstado.vidasDevidas relies
			// on that to find overdue bodies.
			return agoraMs >= proxima;
		}
	}

	public static final class Balde {

		/**
		 * NaN marks an unused bucket, so the first request starts with a full burst.
		 */
		private double fichas = Double.NaN;
		private long ultimoMs;

		public boolean pedir(long agoraMs, double porSeg, double rajada) {
			if (Double.isNaN(fichas)) {
				fichas = rajada;
				ultimoMs = agoraMs;
			}
			long dt = agoraMs - ultimoMs;
			if (dt > 0) {
				// Refill is dt*porSeg/1000, capped at rajada. For example, at 8 per second, 250 ms
				// idle adds 2 tokens. A dt of zero or less adds nothing.
				fichas = Math.min(rajada, fichas + dt * porSeg / 1000.0);
				ultimoMs = agoraMs;
			}
			if (fichas < 1.0) {
				return false;
			}
			fichas -= 1.0;
			return true;
		}
	}

	public static boolean efeitosReduzidos(String categoria, int lutadores, int frentes, int limiar) {
		if (lutadores <= limiar) {
			return false;
		}
		if ("universal".equals(categoria)) {
			// Fighters are split over the fronts. With a limit of 60, 130 fighters on 2 fronts
			// gives 65, which is reduced, while 3 fronts gives 43, which is not. Any other
			// category is reduced as soon as the limit is passed.
			return (lutadores / Math.max(1, frentes)) > limiar;
		}
		return true;
	}

	/** Metade da taxa quando o corpo passa do limiar de lutadores. */
	public static double fatorLotacao(int lutadores, int limiar) {
		// At exactly the limit the factor is still 1.0. It only scales the refill rate, never the
		// burst.
		return lutadores <= limiar ? 1.0 : 0.5;
	}
}

package com.dragonminez.champions.natal.chefes;

import java.util.ArrayList;
import java.util.List;

/**
 * Executor temporal de um golpe. Recebe {@code agora} como argumento e entrega
 * os eventos vencidos; eventos ja entregues ficam marcados por indice.
 */
public final class ChefesRelogio {
	private ChefesGolpes.Def def;
	private List<ChefesGolpes.Evento> eventos = List.of();
	private long t0;
	/**
	 * Bit i is set once event i has been delivered. A long holds only 64 bits.
	 */
	private long feitos;
	private boolean fim;

	public void comecar(ChefesGolpes.Def d, long agora, int onda) {
		this.def = d;
		this.eventos = d == null ? List.of() : d.eventos(onda);
		// More events than this would not fit in the feitos bitmask.
		if (this.eventos.size() > 64) {
			throw new IllegalArgumentException("golpe com mais de 64 eventos: " + d.id());
		}
		this.t0 = agora;
		this.feitos = 0;
		// A null def starts already finished, so emCurso and vencidos report nothing.
		this.fim = d == null;
	}

	public void parar() {
		this.def = null;
		this.eventos = List.of();
		this.fim = true;
	}

	public ChefesGolpes.Def def() {
		return def;
	}

	public boolean emCurso() {
		return def != null && !fim;
	}

	public long t(long agora) {
		return agora - t0;
	}

	public long inicio() {
		return t0;
	}

	/** Eventos que venceram ate agora, em ordem, ainda nao entregues. */
	public List<ChefesGolpes.Evento> vencidos(long agora) {
		List<ChefesGolpes.Evento> out = new ArrayList<>();
		if (def == null || fim) return out;
		long t = agora - t0;
		for (int i = 0; i < eventos.size(); i++) {
			if ((feitos & (1L << i)) != 0) continue;
			ChefesGolpes.Evento e = eventos.get(i);
			// Events must be sorted by t: the first one not yet due stops the scan.
			if (e.t() > t) break;
			feitos |= (1L << i);
			out.add(e);
			// A "fim" event ends the move, and later events are never delivered.
			if ("fim".equals(e.tipo())) {
				fim = true;
				break;
			}
		}
		return out;
	}

	/**
	 * Area de perigo que se move no plano XZ com velocidade constante e causa
	 * dano em pulsos.
	 */
	public static final class Perigo {
		public final String tipo;
		public final String id;
		public final double x0, z0;
		public final double vx, vz;
		public final double raio;
		public final double dano;
		public final long t0;
		public final long vidaMs;
		public final long pulsoMs;
		public final long primeiroMs;
		public double y;
		public long ultimoAviso = -1; // -1 = nunca avisou
		private int pulsos;

		public Perigo(String tipo, String id, double x0, double y, double z0,
				double vx, double vz, double raio, double dano, long t0,
				long vidaMs, long pulsoMs, long primeiroMs) {
			this.tipo = tipo;
			this.id = id;
			this.x0 = x0;
			this.y = y;
			this.z0 = z0;
			this.vx = vx;
			this.vz = vz;
			this.raio = raio;
			this.dano = dano;
			this.t0 = t0;
			this.vidaMs = vidaMs;
			// Pulses are at least 100 ms apart, and the first pulse is never before t0.
			this.pulsoMs = Math.max(100, pulsoMs);
			this.primeiroMs = Math.max(0, primeiroMs);
		}

		public double x(long agora) {
			// Time is clamped to [0, vidaMs], so the area sits at x0 before t0 and stops at its
			// last position once its life ends.
			long vida = Math.max(0, Math.min(vidaMs, agora - t0));
			return x0 + vx * vida / 1000.0;
		}

		public double z(long agora) {
			long vida = Math.max(0, Math.min(vidaMs, agora - t0));
			return z0 + vz * vida / 1000.0;
		}

		public boolean vivo(long agora) {
			return (agora - t0) < vidaMs;
		}

		/** Quantos pulsos de dano venceram desde o ultimo consumo. */
		public int pulsosVencidos(long agora) {
			// The first pulse comes at primeiroMs, then one every pulsoMs, none after vidaMs.
			// Example: primeiroMs 500, pulsoMs 1000, 2600 ms in gives vida 2100 and alvo 3.
			long vida = Math.min(agora, t0 + vidaMs) - t0 - primeiroMs;
			if (vida < 0) return 0;
			int alvo = (int) (vida / pulsoMs) + 1;
			int novos = alvo - pulsos;
			// Stores the running total, so each pulse is returned by only one call.
			pulsos = alvo;
			return Math.max(0, novos);
		}

		public int pulsos() {
			return pulsos;
		}
	}
}

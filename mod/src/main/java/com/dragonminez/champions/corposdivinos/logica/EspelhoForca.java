package com.dragonminez.champions.corposdivinos.logica;

import com.google.gson.JsonObject;

/**
 * Lógica pura da escala dinâmica de força de um corpo divino.
 *
 * <p>A força do chefe acompanha a média dos golpes que o aluno acerta: o multiplicador escala
 * só o que é "ataque" (dano corpo a corpo e ki), limitado por piso e teto, e a vida máxima
 * sugerida segue {@code fatorVida}. Esta classe não conhece Minecraft.</p>
 */
public final class EspelhoForca {
	private final Regras regras;
	private final double meleeBase;
	private final double kiBase;

	/** Parâmetros da escala, lidos do config. */
	public static final class Regras {
		/** Mestre do recurso. Desligado = multiplicador 1 e vida não sugerida. */
		public boolean ligado = true;
		/** Fator aplicado à vida máxima atual para obter a vida sugerida. */
		public double fatorVida = 1.0;
		/** Dano do chefe = média × {@code fatorDano} (com piso/teto no multiplicador). */
		public double fatorDano = 0.9;
		/** Piso do multiplicador. */
		public double piso = 0.25;
		/** Teto do multiplicador. */
		public double teto = 4.0;
		/** Tempo-constante (s) do suavizado; 0 = troca instantânea. */
		public double suavizarS = 6.0;
		/** Golpes mínimos observados antes de a escala começar a agir. */
		public int amostrasMin = 3;
		/** Um golpe entra na média limitado a {@code picoMax}× a média atual. */
		public double picoMax = 3.0;

		/** Lê os campos de {@code obj} sobre os defaults; ausentes/inválidos caem no default; clampa tudo. */
		public static Regras ler(JsonObject obj) {
			Regras r = new Regras();
			if (obj == null) return r;
			r.ligado = RegrasRitmo.b(obj, "ligado", r.ligado);
			r.fatorVida = lim(RegrasRitmo.d(obj, "fatorVida", r.fatorVida), 0.05, 20.0);
			r.fatorDano = lim(RegrasRitmo.d(obj, "fatorDano", r.fatorDano), 0.0, 20.0);
			r.piso = lim(RegrasRitmo.d(obj, "piso", r.piso), 0.0, 1.0);
			r.teto = lim(RegrasRitmo.d(obj, "teto", r.teto), 1.0, 100.0);
			r.suavizarS = lim(RegrasRitmo.d(obj, "suavizarS", r.suavizarS), 0.0, 120.0);
			// The value is clamped as a double and then truncated, so 2.9 becomes 2.
			r.amostrasMin = (int) lim(RegrasRitmo.d(obj, "amostrasMin", r.amostrasMin), 1, 50);
			r.picoMax = lim(RegrasRitmo.d(obj, "picoMax", r.picoMax), 1.0, 100.0);
			return r;
		}

		/** Estado atual como JSON. */
		public JsonObject paraJson() {
			JsonObject o = new JsonObject();
			o.addProperty("ligado", ligado);
			o.addProperty("fatorVida", fatorVida);
			o.addProperty("fatorDano", fatorDano);
			o.addProperty("piso", piso);
			o.addProperty("teto", teto);
			o.addProperty("suavizarS", suavizarS);
			o.addProperty("amostrasMin", amostrasMin);
			o.addProperty("picoMax", picoMax);
			return o;
		}
	}

	/** Escala aplicada num ciclo: vida máxima (negativo = não mexer) e ataques efetivos. */
	public record Saida(double vidaMax, double melee, double ki) {}

	/**
	 * NaN means no hit has been recorded yet. The first valid hit seeds the average directly.
	 */
	private double mediaGolpe = Double.NaN;
	private double alvoMult = 1.0;
	private double mult = 1.0;
	private int amostras;
	private long ultimoMs = Long.MIN_VALUE;

	public EspelhoForca(Regras regras, double meleeBase, double kiBase) {
		this.regras = regras == null ? new Regras() : regras;
		this.meleeBase = Math.max(0, meleeBase);
		this.kiBase = Math.max(0, kiBase);
	}

	/**
	 * Registra um golpe acertado pelo aluno. Ignora dano ≤ 0 ou não finito. A média é móvel
	 * com peso de até 1/8 por amostra.
	 */
	public void golpeDoAluno(double dano) {
		// The negated comparison also rejects NaN, because NaN > 0 is false.
		if (!(dano > 0) || !Double.isFinite(dano)) return;
		if (Double.isNaN(mediaGolpe)) {
			mediaGolpe = dano;
			amostras = 1;
			return;
		}
		// Anti-pico: o golpe é limitado a média × picoMax antes de entrar na média.
		double efetivo = Math.min(dano, mediaGolpe * regras.picoMax);
		amostras++;
		// The weight is 1/amostras for the first 8 hits, then fixed at 1/8. Example: with an
		// average of 10, past 8 samples, and picoMax 3, a hit of 50 counts as 30 and moves the
		// average to 12.5.
		mediaGolpe += (efetivo - mediaGolpe) / Math.min(amostras, 8);
	}

	/** Golpes observados. */
	public int amostras() {
		return amostras;
	}

	/** Média de força atual (NaN se nenhum golpe). */
	public double mediaGolpe() {
		return mediaGolpe;
	}

	/**
	 * Recalcula o alvo, avança o suavizado pelo tempo decorrido e devolve a escala a aplicar.
	 * A vida só é sugerida com o recurso ligado e vida atual &gt; 0 — caso contrário {@code -1}.
	 */
	public Saida passo(long agoraMs, double vidaAtualMax) {
		// The larger base sets the ratio, so melee and ki scale by the same factor.
		double base = Math.max(meleeBase, kiBase);
		// The target stays at a neutral 1.0 while fewer than amostrasMin hits are seen, or when
		// the base or the average is not positive.
		if (!regras.ligado || amostras < regras.amostrasMin || !(base > 0) || !(mediaGolpe > 0)) {
			alvoMult = 1.0;
		} else {
			// Example with defaults: an average of 20, fatorDano 0.9 and a base of 6 give 3.0,
			// which lies inside [0.25, 4].
			alvoMult = Math.max(regras.piso,
					Math.min(regras.teto, mediaGolpe * regras.fatorDano / base));
		}
		// The first call, or a suavizarS of 0, jumps straight to the target.
		if (ultimoMs == Long.MIN_VALUE || regras.suavizarS <= 0) {
			mult = alvoMult;
		} else {
			// This is an exponential approach: after dt equal to suavizarS, about 63% of the gap
			// is closed. A clock that runs backwards gives dt 0 and no change.
			double dt = Math.max(0, (agoraMs - ultimoMs) / 1000.0);
			mult += (alvoMult - mult) * (1.0 - Math.exp(-dt / regras.suavizarS));
		}
		ultimoMs = agoraMs;
		// Health is suggested whenever the feature is enabled and the current max is positive,
		// even before amostrasMin hits. -1 means leave it unchanged.
		double vidaMax = regras.ligado ? (vidaAtualMax > 0 ? vidaAtualMax * regras.fatorVida : -1) : -1;
		return new Saida(vidaMax, meleeBase * mult, kiBase * mult);
	}

	public double multiplicador() {
		return mult;
	}

	/**
	 * A non-finite value becomes the lower bound, not the field's default.
	 */
	private static double lim(double v, double lo, double hi) {
		return Double.isFinite(v) ? Math.max(lo, Math.min(hi, v)) : lo;
	}
}

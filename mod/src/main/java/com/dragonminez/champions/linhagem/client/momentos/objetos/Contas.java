package com.dragonminez.champions.linhagem.client.momentos.objetos;

public final class Contas {
	public static final float PI = (float)Math.PI;

	private Contas() {}

	public static float clamp(float x, float a, float b) {
		return Math.max(a, Math.min(b, x));
	}

	/**
	 * Linear ramp from 0 at a to 1 at b, clamped. a must differ from b, because t == a then gives
	 * 0/0 = NaN, and Math.max and Math.min pass NaN through.
	 */
	public static float sobe(float t, float a, float b) {
		return clamp((t - a) / (b - a), 0f, 1f);
	}

	/** Smoothstep de [a,b]; fora do intervalo satura em 0/1. */
	public static float pr(float t, float a, float b) {
		float u = sobe(t, a, b);
		return u * u * (3f - 2f * u);
	}

	/** Hermite 3u^2-2u^3 com grampo em [0,1]. */
	public static float smooth(float x) {
		x = clamp(x, 0f, 1f);
		return x * x * (3f - 2f * x);
	}

	/** Bossa simétrica: 0 fora de [a,b], pico 1 no meio. */
	public static float pulso(float t, float a, float b) {
		float u = sobe(t, a, b);
		return (u <= 0f || u >= 1f) ? 0f : (float)Math.sin(u * PI);
	}

	/**
	 * easeOutBack polinomial: de 0→1 com leve sobre-estalo
	 * ({@code o} controla a intensidade).
	 */
	public static float sobra(float t, float a, float b, float o) {
		// u runs from -1 to 0, so the result goes from 0 to 1. With o = 1.7 it peaks near 1.10 at
		// about 58% of the interval, then settles back to 1.
		float u = sobe(t, a, b) - 1f;
		return 1f + (o + 1f) * u * u * u + o * u * u;
	}

	/** {@link #sobra} com sobre-estalo padrão. */
	public static float sobra(float t, float a, float b) {
		return sobra(t, a, b, 1.7f);
	}

	/**
	 * Mola: cai de 1→0 oscilando com {@code f} ciclos por unidade de u>=0,
	 * amortecendo com taxa {@code k}.
	 */
	public static float mola(float u, float f, float k) {
		// Returns exactly 1 at u = 0. With k = 5 the envelope is down to exp(-5), about 0.007, by
		// u = 1.
		return u < 0f ? 0f : (float)(Math.exp(-k * u) * Math.cos(2f * PI * f * u));
	}

	/** Hash determinístico de 2 ints → [0,1) (pra ruído estável, nada de random sem semente). */
	public static float hash(int x, int y) {
		// Int multiplication overflow wraps here, so the result depends only on x and y.
		int h = x * 0x165667B1 + y * 0x27D4EB2F;
		h = (h ^ (h >>> 13)) * 0x4BF19F61;
		// Masking into a long reads the top bit as unsigned instead of negative before dividing by
		// 2^32.
		return ((h ^ (h >>> 16)) & 0xFFFFFFFFL) / 4294967296f;
	}

	/** Curva de chaves: {@code chaves[i] = {t, valor}} em t crescente; clampa fora. */
	public static float amostraChaves(float[][] ch, float t) {
		if (ch == null || ch.length == 0) return 0f;
		if (t <= ch[0][0]) return ch[0][1];
		for (int i = 0; i + 1 < ch.length; i++) {
			// Reached only when t > ch[i][0], so two equal neighbouring times never divide by
			// zero; they make a step instead. Example: keys {0,0},{10,1} at t = 5 give 0.5.
			if (t <= ch[i + 1][0]) {
				float a = ch[i][0], b = ch[i + 1][0];
				return ch[i][1] + (ch[i + 1][1] - ch[i][1]) * (t - a) / (b - a);
			}
		}
		return ch[ch.length - 1][1];
	}

	// =========================================================================
	// GOO
	// =========================================================================

	/** Mola de queda do pouso: estoura ao cair e volta (u = ticks após o pouso). */
	public static float pouso(float t, float t0, float forca) {
		if (t < t0) return 0f;
		// One unit of u is 20 ticks after t0.
		float u = (t - t0) / 20f;
		return forca * mola(u, 3.2f, 5f);
	}

	/* pos = base nos vértices (origem do pivô), dir = direção de crescimento,
	   raio = tamanho do objeto, f = tempo amostrado, amp = intensidade,
	   ach = achatamento vertical (0 esfera..); out = destino. */
	/**
	 * Deformação gosmenta procedural: soma de senos com fases diferentes, aplicada
	 * ao longo da direção de cada vértice, mais um achatamento vertical (ach).
	 */
	public static void gelatina(float[] base, float[] dir, float raio, float f, float amp, float ach, float[] out) {
		// 2,2 ciclos por unidade de f
		float w = 13.823009f * f;
		float s1 = (float)Math.sin(w), s2 = (float)Math.sin(w * 1.37 + 1), s3 = (float)Math.sin(w * 1.71 + 2), s4 = (float)Math.sin(w * 1.93 + 3);
		// Example: ach = 0.2 scales y by 0.8 and x and z by 1.1.
		float sy = 1f - ach, sxz = 1f + ach * 0.5f;
		// Only whole xyz triples are read. dir and out must be at least as long as base.
		for (int i = 0; i + 2 < base.length; i += 3) {
			float dx = dir[i], dy = dir[i + 1], dz = dir[i + 2];
			float d = amp * raio * (0.5f * s1 * (dy * dy - 0.33f) + 0.35f * s2 * dx * dz + 0.25f * s3 * dx + 0.2f * s4 * dz);
			out[i] = (base[i] + dx * d) * sxz;
			out[i + 1] = (base[i + 1] + dy * d) * sy;
			out[i + 2] = (base[i + 2] + dz * d) * sxz;
		}
	}

	/**
	 * Gira o vetor (vx,vy,vz) em torno do eixo unitário (kx,ky,kz) de `ang` rad
	 * (Rodrigues). Escreve x,y,z em `out` a partir do índice `o`.
	 */
	public static void girar(float vx, float vy, float vz, float kx, float ky, float kz, float ang, float[] out, int o) {
		// The axis must be unit length, otherwise the result is also scaled. out needs room for
		// o..o+2.
		float c = (float)Math.cos(ang), s = (float)Math.sin(ang);
		float d = (kx * vx + ky * vy + kz * vz) * (1f - c);
		out[o] = vx * c + (ky * vz - kz * vy) * s + kx * d;
		out[o + 1] = vy * c + (kz * vx - kx * vz) * s + ky * d;
		out[o + 2] = vz * c + (kx * vy - ky * vx) * s + kz * d;
	}

	// =========================================================================
	// OVO
	// =========================================================================

	/**
	 * Cada pedaço encolhe em volta do próprio centro, gira no seu eixo e voa pra
	 * fora ao longo da normal, com gravidade.
	 */
	public static void pedacoOvo(LinhagemMalhas.Pedaco pc, float u,
								 boolean quebrar, float x, float y, float z, float[] out, int o) {
		// Breaking uses 60% of the spin and speed but 1.6 times the gravity.
		float forca = quebrar ? 0.6f : 1f;
		float enc = 1f - pr(u, 0.32f, 0.62f);
		float ang = (float)Math.toRadians(pc.giro() * forca) * u;
		girar((x - pc.centro()[0]) * enc, (y - pc.centro()[1]) * enc, (z - pc.centro()[2]) * enc, pc.eixo()[0], pc.eixo()[1], pc.eixo()[2], ang, out, o);

		float desl = pc.vel() * forca * u;
		float g = 4.5f * u * u * (quebrar ? 1.6f : 1f);
		out[o]     += pc.centro()[0] + pc.normal()[0] * desl;
		out[o + 1] += pc.centro()[1] + pc.normal()[1] * desl - g;
		out[o + 2] += pc.centro()[2] + pc.normal()[2] * desl;
	}

	/** Fase de encolher a casca inteira. */
	public static float encolheOvo(float u) {
		return 1f - pr(u, 0.32f, 0.62f);
	}

	/** Idade 0..1 → estágio 0 (perfeito) .. 3 (chocado). */
	public static int estagioOvo(float vidaFracao) {
		// Example: 1.0 gives 0, 0.5 gives 1, 0.1 gives 3. Inputs outside 0..1 still land on 0 or
		// 3.
		return vidaFracao >= .75f ? 0 : vidaFracao >= .5f ? 1 : vidaFracao >= .25f ? 2 : 3;
	}
}

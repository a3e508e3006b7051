package com.dragonminez.champions.divino.visual.solar;

/**
 * As curvas e durações da aura solar, em tempo de relógio (ms), sem GL.
 */
public final class SolarTempo
{
	/** Fase do golpe quando não há golpe (fora de 0..1). */
	public static final float SEM_GOLPE = 9f;

	/** Instante "nunca": bem no passado, sem risco de estouro ao subtrair. */
	public static final long NUNCA = -(1L << 62);

	/* ================= A ENTRADA ================= */
	/** Duração da entrada da aura. */
	public static final long ENTRADA_MS = 800L;

	private SolarTempo() {}

	/** 0..1: quão plena está a aura desde que entrou. */
	public static float entrada(long decorridoMs)
	{
		// Example: 200 ms gives 0.25. Zero or negative elapsed time gives 0.
		return decorridoMs <= 0L ? 0f
			: decorridoMs >= ENTRADA_MS ? 1f
			: (float) decorridoMs / ENTRADA_MS;
	}

	/**
	 * Um golpe novo começou: o progresso do swing é positivo e antes não era, ou caiu mais de
	 * 0.25 desde o último quadro.
	 */
	public static boolean golpeNovo(float ferida, float golpe)
	{
		// Example: 0.9 followed by 0.3 counts as a new swing, but 0.5 followed by 0.4 does not.
		return golpe > 0f && (ferida <= 0f || golpe < ferida - 0.25f);
	}

	/* ================= O MOMENTO DO GOLPE ================= */
	public static final long GOLPE_MS = 450L;

	/** 0..1 = onde o golpe está na vida; {@link #SEM_GOLPE} = sem golpe. */
	public static float golpe(long agora, long nasceuEm)
	{
		long decorrido = agora - nasceuEm;
		// Negative elapsed time counts as no swing. Example: 225 ms gives 0.5.
		return decorrido < 0 || decorrido >= GOLPE_MS ? SEM_GOLPE : (float) decorrido / GOLPE_MS;
	}

	/* ================= A ESCALA ================= */

	/**
	 * A escala da aura: a razão tamanho/corpo limitada a 0.4..4, suavizada perto de 1.
	 *
	 * @return a escala (1 = normal)
	 */
	public static float escala(float tamanhoReal, float corpoBase)
	{
		// The negated comparison also sends NaN to 1.
		if (!(tamanhoReal > 0f) || !(corpoBase > 0f)) return 1f;
		float t = Math.max(0.4f, Math.min(4f, tamanhoReal / corpoBase)) - 1f;
		// Small ratios are nearly flattened: 1.1 gives 1.0028. Large ones pass through: 2 gives 2,
		// and the floor is 0.4.
		return 1f + t * suave(0.08f, 0.28f, Math.abs(t));
	}

	/** O detalhe da borda: 0..1 suave entre 18 e 34. */
	public static float detalhe(float raioAtorBlocos)
	{
		return suave(18f, 34f, raioAtorBlocos);
	}

	/** O raio do rastro no chão: fixo no chão; fora dele cresce com {@code f} e com {@code f1} positivo. */
	public static float raioDoChao(boolean noChao, float f, float f1)
	{
		return noChao ? 2.5f
			: 1.35f + 0.65f * f + (f1 > 0.001f ? 0.9f : 0f);
	}

	/**
	 * A intensidade da luz no chão conforme a altura, limitada a 0..2.
	 */
	public static float luzDoChao(float intensidade, float altura)
	{
		float ao = 0.55f * sat(altura / 0.35f);
		float curva = ao + (1f - ao) * sat((altura - 0.35f) / 0.65f);
		return Math.max(0f, Math.min(2f, intensidade * curva));
	}

	/** A altura a partir do bloco {@code forma} e do bloco {@code momento}. */
	public static float altura(SolarDef def, float corte, float zone, float escala)
	{
		// Index 8 is forma (right after the 8 colours) and 11 is momento.
		float[] forma = def.valor(8), mov = def.valor(11);
		return forma[0] * Math.max(1f + (mov[1] - 1f) * corte, 1f + (mov[3] - 1f) * zone) * 0.75f * escala;
	}

	/** O lado, a partir da largura da definição, escalado. */
	public static float lado(SolarDef def, float escala)
	{
		return (def.largura() * 2.2f + 0.7f) * escala;
	}

	/** O rastro conforme a velocidade: 0..1 suave entre 0.1 e 0.55. */
	public static float rastro(float vel)
	{
		return suave(0.10f, 0.55f, vel);
	}

	/** 0..1 suave entre 0.3 e 2.5 de altura. */
	public static float alturaSobreOChao(float altura)
	{
		return suave(0.3f, 2.5f, altura);
	}

	/** Smoothstep de {@code dentro} a {@code fora}. */
	static float suave(float dentro, float fora, float alcance)
	{
		float t = sat((alcance - dentro) / (fora - dentro));
		return t * t * (3f - 2f * t);
	}

	private static float sat(float v)
	{
		return Math.max(0f, Math.min(1f, v));
	}
}

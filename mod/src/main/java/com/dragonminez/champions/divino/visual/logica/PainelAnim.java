package com.dragonminez.champions.divino.visual.logica;

import java.util.Arrays;

/** Memória da animação: em que estado o painel está, qual era o anterior e quando trocou. */
public final class PainelAnim {
	public static final long ENTRADA_MS = 250, SAIDA_MS = 180, FUSAO_MS = 220, CLARAO_MS = 450, PULSO_MS = 900, PAUSA_MS = 1000;
	public static final int CANAIS = 12;

	private PainelEstado atual, anterior;
	/** Instante "muito no passado" que ainda não estoura ao subtrair. */
	private long trocaEm = Long.MIN_VALUE / 2;
	private boolean domPronto, domVisto;
	/**
	 * domProntoEm starts far in the past, so clarao stays 0 until a real rising edge. Halving
	 * Long.MIN_VALUE keeps agoraMs minus it from overflowing.
	 */
	private long domProntoEm = Long.MIN_VALUE / 2, domTotal, domUltimaFalta;
	/** Posição animada de cada barra na lista. */
	private final float[] canal = new float[CANAIS];
	private final long[] canalEm = new long[CANAIS];
	private final boolean[] canalVivo = new boolean[CANAIS];

	public void reiniciar() {
		atual = anterior = null;
		trocaEm = domProntoEm = Long.MIN_VALUE / 2;
		domPronto = domVisto = false;
		domTotal = domUltimaFalta = 0;
		Arrays.fill(canalVivo, false);
	}

	/** Registra o estado desta leitura (ignora o vazio e mantém se repetir o mesmo). */
	public void estado(PainelEstado estado, long agoraMs) {
		if (estado == null || estado == atual) return;
		anterior = atual;
		atual = estado;
		// The first state after a reset has nothing to fade from, so its change time goes to the
		// far past instead of now. A repeated or null state keeps the current change time.
		trocaEm = anterior == null ? Long.MIN_VALUE / 2 : agoraMs;
	}

	/** O estado atual do painel. */
	public PainelEstado atual() {
		return atual;
	}

	/** 0 = ainda é o estado de antes · 1 = já é o de agora (com smoothstep). */
	public float mistura(long agoraMs) {
		if (anterior == null) return 1f;
		// For example, 110 ms after a change is t = 0.5, which smoothstep maps to 0.5. At 55 ms, t
		// = 0.25 gives 0.15625.
		float t = Math.max(0f, Math.min(1f, (agoraMs - trocaEm) / (float) FUSAO_MS));
		return t * t * (3f - 2f * t); // smoothstep
	}

	/** Intensidade "em perigo" cruzando a fusão (o vermelho avança gradualmente). */
	public float pesoPerigo(long agoraMs) {
		float mix = mistura(agoraMs);
		float de = anterior == PainelEstado.PERIGO ? 1f : 0f;
		float para = atual == PainelEstado.PERIGO ? 1f : 0f;
		return de + (para - de) * mix;
	}

	/** Pulso contínuo (vai a 1 quando {@code semAnimacao}). */
	public static float pulso(long agoraMs, boolean semAnimacao) {
		if (semAnimacao) return 1f;
		// One cycle lasts PULSO_MS. At 0 ms the pulse is 0, and at 450 ms (phase 0.5) it peaks at
		// 1.
		double fase = (agoraMs % PULSO_MS) / (double) PULSO_MS;
		return (float) (0.5 - 0.5 * Math.cos(2.0 * Math.PI * fase));
	}

	/** 0 = acabou de usar o Dom · 1 = pronto. Calcula pela leitura. */
	public float recarga(long domFaltaMs) {
		if (domFaltaMs <= 0) {
			domTotal = 0;
			domUltimaFalta = 0;
			return 1f;
		}
		// A falta subiu mais que 250 ms desde a última leitura → recarga nova
		if (domTotal <= 0 || domFaltaMs > domUltimaFalta + 250) domTotal = domFaltaMs;
		domUltimaFalta = domFaltaMs;
		return Math.max(0f, Math.min(1f, 1f - (float) domFaltaMs / Math.max(1, domTotal)));
	}

	/** Dispara o "clarão de recarga" na borda de subida (não repete enquanto continuar pronto). */
	public void dom(boolean pronto, long agoraMs) {
		// domVisto keeps the first reading after a reset from flashing, even if the Dom is already
		// ready.
		if (domVisto && pronto && !domPronto) domProntoEm = agoraMs;
		domPronto = pronto;
		domVisto = true;
	}

	/** Força do clarão (1 na hora, cai em {@link #CLARAO_MS}); some sem animação. */
	public float clarao(long agoraMs, boolean semAnimacao) {
		if (semAnimacao) return 0f;
		long tempo = agoraMs - domProntoEm;
		if (tempo < 0 || tempo >= CLARAO_MS) return 0f;
		float k = 1f - tempo / (float) CLARAO_MS;
		return k * k;
	}

	/**
	 * Devolve a posição animada (em px) da barra do {@code canal}: persegue
	 * {@code alvo} encolhendo a distância pela metade a cada {@code meiaVidaMs}
	 * (posição, não escala). O primeiro uso pula pro lugar. Com meia-vida
	 * não positiva vai direto pro alvo.
	 */
	public float deslize(int canal, float alvo, long agoraMs, float meiaVidaMs) {
		// An out-of-range channel or a non-finite target is returned as is and never stored.
		if (canal < 0 || canal >= CANAIS || !Float.isFinite(alvo)) return alvo;
		long decorrido = agoraMs - canalEm[canal];
		// A gap over 1 s or a clock going backwards snaps to the target instead of sliding.
		if (!canalVivo[canal] || decorrido < 0 || decorrido > 1000 || meiaVidaMs <= 0) {
			this.canal[canal] = alvo;
		} else if (decorrido > 0) {
			// For example, with a 100 ms half-life, 100 ms elapsed closes half the gap and 200 ms
			// closes three quarters.
			double passo = 1.0 - Math.pow(0.5, decorrido / (double) meiaVidaMs);
			this.canal[canal] += (alvo - this.canal[canal]) * (float) passo;
			// Snap once within 1e-4 so the bar settles exactly on the target.
			if (Math.abs(alvo - this.canal[canal]) < 1e-4f) this.canal[canal] = alvo;
		}
		canalVivo[canal] = true;
		canalEm[canal] = agoraMs;
		return this.canal[canal];
	}

	/** Easing da entrada (cubic out): rápido e assenta no fim. */
	public static float entrada(long tempoMs) {
		float t = Math.max(0f, Math.min(1f, tempoMs / (float) ENTRADA_MS));
		return 1f - (1f - t) * (1f - t) * (1f - t);
	}

	/** Easing da saída (quadrático): de 1 a 0 em {@link #SAIDA_MS}. */
	public static float saida(long tempoMs) {
		float t = Math.max(0f, Math.min(1f, tempoMs / (float) SAIDA_MS));
		return (1f - t) * (1f - t);
	}
}

package com.dragonminez.champions.colheita.amanhecer.v4;

/**
 * Matematica pura do Amanhecer da Colheita, sem Minecraft e sem estado.
 * Tempo em segundos e marcas do relogio em milissegundos.
 */
public final class AmV4Calc {
	private AmV4Calc() { }

	/** Compasso de quatro tempos a 140 BPM, em segundos. */
	public static final double COMPASSO_140 = 1.7142857142857142;
	/** Fase do guardiao A, em segundos. */
	public static final double FASE_GUARDIAO_A = 2.372494;

	public static double clamp(double v, double min, double max) {
		return v < min ? min : (v > max ? max : v);
	}

	/** Clampa em [0,1]; NaN vira 0. */
	public static double clamp01(double v) {
		return Double.isNaN(v) ? 0.0 : clamp(v, 0.0, 1.0);
	}

	/**
	 * A <em>cabeca</em> no instante {@code t}: o primeiro instante da grade
	 * {@code fase + k * periodo} que nao fica antes de {@code t + antecedencia}
	 * (e nunca antes de {@code fase}). Com {@code periodo <= 0} devolve
	 * {@code t + antecedencia}.
	 */
	public static double cabeca(double t, double fase, double periodo, double antecedencia) {
		// A negative lead time counts as zero.
		double alvo = t + Math.max(0.0, antecedencia);
		// This is written as !(periodo > 0) so that NaN also takes this path.
		if (!(periodo > 0.0)) return alvo;
		if (alvo <= fase) return fase;
		// The 1e-9 keeps a target sitting on a grid point from being pushed one period later by
		// rounding. Example: t=4, fase=1, periodo=2, antecedencia=0.5 gives alvo 4.5,
		// k=ceil(1.75)=2 and a result of 5.
		double k = Math.ceil((alvo - fase) / periodo - 1e-9);
		return fase + k * periodo;
	}

	/** {@link #cabeca} em milissegundos, a partir do inicio {@code blocoMs}. */
	public static long cabecaMs(long blocoMs, long agoraMs, double fase, double periodo, double antecedencia) {
		double t = (agoraMs - blocoMs) / 1000.0;
		// The result is rounded to the nearest millisecond.
		return blocoMs + Math.round(cabeca(t, fase, periodo, antecedencia) * 1000.0);
	}

	/** {@code n} compassos em milissegundos. */
	public static long compassosMs(double n, double periodo) {
		return Math.round(n * periodo * 1000.0);
	}

	/** Onda (0, 1, 2, ...) de um indice da fila. */
	public static int onda(int k, int tamanho) {
		// A negative k counts as 0, and a tamanho below 1 counts as 1.
		return Math.max(0, k) / Math.max(1, tamanho);
	}

	/** Quantas ondas de {@code tamanho} cabem em {@code n}. */
	public static int ondas(int n, int tamanho) {
		// This is ceiling division. Example: n=10, tamanho=4 gives 3.
		return n <= 0 ? 0 : (n + Math.max(1, tamanho) - 1) / Math.max(1, tamanho);
	}

	/**
	 * Passo entre ondas: {@code passoMs}, encurtado quando as ondas passariam de
	 * {@code espalharMaxMs} no total, mas nunca abaixo de {@code passoMinMs}.
	 */
	public static long passoOnda(int n, int tamanho, long passoMs, long espalharMaxMs, long passoMinMs) {
		int o = ondas(n, tamanho);
		long p = Math.max(0L, passoMs);
		if (o > 1 && (o - 1) * p > espalharMaxMs) {
			// The division floors. Example: n=10, tamanho=2, passoMs=500, espalharMaxMs=1000,
			// passoMinMs=100 gives 5 waves; 4*500 > 1000, so p=250. passoMinMs can push the total
			// past espalharMaxMs.
			p = Math.max(Math.max(0L, passoMinMs), espalharMaxMs / (o - 1));
		}
		return p;
	}

	/**
	 * Epocas do encerramento a partir de {@code eMs}, cada uma nunca antes da
	 * anterior.
	 *
	 * @return {@code {inicio, abertura, tunel, teleporte, saida}} em ms.
	 */
	public static long[] epocas(long eMs, double abreS, double tunelS, double teleporteS, double saiS) {
		// Negative offsets count as zero. Example: abreS=2 with tunelS=1 puts tunel at abre, not
		// before it.
		long abre = eMs + Math.round(Math.max(0.0, abreS) * 1000.0);
		long tunel = Math.max(abre, eMs + Math.round(Math.max(0.0, tunelS) * 1000.0));
		long tele = Math.max(tunel, eMs + Math.round(Math.max(0.0, teleporteS) * 1000.0));
		long sai = Math.max(tele, eMs + Math.round(Math.max(0.0, saiS) * 1000.0));
		return new long[]{eMs, abre, tunel, tele, sai};
	}

	/** Fracao da plateia segurando (0..1); {@code plateia <= 0} vale 0. */
	public static double pct(int segurando, int plateia) {
		// The plateia <= 0 check avoids dividing by zero.
		return plateia <= 0 ? 0.0 : clamp01((double) segurando / plateia);
	}

	/** Nivel 1/2/3: a media de segurou e soltou contra dois cortes. */
	public static int nivel(double fracSegurou, double fracSoltou, double corte1, double corte2) {
		// Example: 0.6 and 0.4 average 0.5, and with cuts 0.4 and 0.7 that is level 2. A mean
		// equal to a cut takes the higher level.
		double m = 0.5 * (clamp01(fracSegurou) + clamp01(fracSoltou));
		return m < corte1 ? 1 : (m < corte2 ? 2 : 3);
	}

	/** O carimbo cai em {@code [de, ate]} alargada por {@code tolMs} dos dois lados. */
	public static boolean perfeito(long carimbo, long de, long ate, long tolMs) {
		return carimbo >= de - Math.max(0L, tolMs) && carimbo <= ate + Math.max(0L, tolMs);
	}

	/** Numero de vitorias nos cinco bits baixos da mascara. */
	public static int vitorias(int mascara) {
		// The result is at most 5, counting bits 0 to 4. Example: 0b10110 gives 3.
		return Integer.bitCount(mascara & 0b1_1111);
	}

	/** Luzes de ouro (ate 12): as vitorias mais o resto na fracao da Aurora. */
	public static double luzesOuro(int mascara, double fracAurora) {
		int vit = Math.min(12, vitorias(mascara));
		// Example: 3 victories with fracAurora 0.5 give 3 + 9*0.5 = 7.5.
		return Math.min(12.0, vit + (12 - vit) * clamp01(fracAurora));
	}

	/** O instante cai na janela {@code [de, ate]} (inclusiva). */
	public static boolean aberta(long de, long ate, long agora) {
		return agora >= de && agora <= ate;
	}

	/**
	 * O carimbo cai na janela alargada pelas folgas, nao esta mais de 250ms a
	 * frente da chegada e nao chegou com atraso maior que {@code latMaxMs}.
	 */
	public static boolean aperto(long de, long ate, long carimbo, long chegada,
								 long tolAntesMs, long tolDepoisMs, long latMaxMs) {
		// Here the tolerances are not clamped, so a negative one narrows the window.
		if (carimbo < de - tolAntesMs || carimbo > ate + tolDepoisMs) return false;
		// A stamp up to 250 ms ahead of arrival passes, so chegada - carimbo may be negative.
		if (carimbo > chegada + 250L) return false;
		return chegada - carimbo <= latMaxMs;
	}

	/** A janela fechou: o instante passou de {@code ate} mais a folga. */
	public static boolean fechou(long ate, long folgaMs, long agora) {
		// The window counts as closed from exactly ate + folga onward. A negative folga counts as
		// zero.
		return agora >= ate + Math.max(0L, folgaMs);
	}
}

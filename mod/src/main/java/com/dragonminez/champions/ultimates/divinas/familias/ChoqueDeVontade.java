package com.dragonminez.champions.ultimates.divinas.familias;

/**
 * O duelo de um choque de vontade entre os lados A e B. Em modo de pontos, cada lado tem uma barra
 * que sobe a cada passo; um aperto dentro da faixa doce vale mais quanto mais perto do centro, e
 * todo aperto aceito reinicia a barra. Fora do modo de pontos, cada aperto vale um ponto. Ao fim
 * dos passos, quem tem mais pontos vence.
 *
 * <p>Lógica pura, sem acesso ao jogo. Com {@code npcB}, o lado B aperta sozinho quando a barra dele
 * passa pela faixa doce.
 */
public final class ChoqueDeVontade {

	public enum Lado { A, B }

	/** Resultado final: quem ganhou e a fração aplicada. */
	public record Resultado(Lado vencedor, double fracao, double pontosA, double pontosB, boolean empate) {}

	/** Faixa doce = a borda de cima da barra (fase alta), em fração da altura da barra. */
	public static final double DOCE_DE = 0.78, DOCE_ATE = 0.96;
	/** Intervalo mínimo, em passos, entre dois apertos aceitos do mesmo lado. */
	public static final int INTERVALO_MIN = 2;
	public static final int PASSO_MS = 50;
	/** Passos para a barra dar uma volta completa. */
	public static final int VOLTA_PASSOS = 10;

	private final boolean emPontos;
	private final boolean npcB;
	private final double faixa;
	private final int passos;

	/** Fase 0..1 de cada lado, pontos e passo do último aperto aceito. */
	private final double[] fase = new double[]{0.0, 0.0};
	private final double[] pontos = new double[]{0.0, 0.0};
	/**
	 * Starting at -99 means the first press of each side is never blocked by INTERVALO_MIN.
	 */
	private final int[] ultimo = new int[]{-99, -99};
	private int idade;
	private Resultado resultado;

	public ChoqueDeVontade(final boolean emPontos, final double faixaBruta, final int duracaoMs, final boolean npcB) {
		this.emPontos = emPontos;
		// A NaN or infinite band becomes 0, so the winner's fraction is 0.
		this.faixa = Double.isFinite(faixaBruta) ? Math.max(0.0, Math.min(1.0, faixaBruta)) : 0.0;
		// The duration is clamped to 200..5000 ms and then divided into 4..100 steps. For example,
		// 1200 ms gives 24 steps.
		this.passos = Math.max(4, Math.min(100, Math.max(200, Math.min(5_000, duracaoMs)) / PASSO_MS));
		this.npcB = npcB;
		fase[1] = 0.35; // o lado B começa defasado
	}

	/** Registra um aperto do lado. {@code false} = ignorado (choque encerrado ou aperto cedo demais). */
	public boolean apertar(final Lado lado) {
		final int i = lado.ordinal();
		// Once the result exists, or within 2 steps of this side's last accepted press, the press
		// is refused and does not restart the interval.
		if (resultado != null || idade - ultimo[i] < INTERVALO_MIN) return false;
		ultimo[i] = idade;
		// Outside point mode every press scores 1, with no band check and no bar reset.
		if (!emPontos) { pontos[i] += 1.0; return true; }
		// Pontuação proporcional à distância do centro da faixa doce: acertar no centro vale o máximo.
		final double f = fase[i];
		if (f >= DOCE_DE && f <= DOCE_ATE) {
			final double meio = (DOCE_DE + DOCE_ATE) / 2.0;
			// Proximity is 1 at the center (0.87) and 0 at the edges, so a press scores 1..2
			// points. At 0.8 it scores 1 + (1 - 0.07/0.09) ≈ 1.22. A press outside the band scores
			// 0 but still resets the bar.
			final double proximidade = 1.0 - Math.abs(f - meio) / ((DOCE_ATE - DOCE_DE) / 2.0);
			pontos[i] += 1.0 + proximidade;
		}
		// Todo aperto aceito reinicia a barra desse lado.
		fase[i] = 0.0;
		return true;
	}

	/** Avança um passo de {@link #PASSO_MS} ms. Devolve o {@link Resultado} assim que a duração estoura. */
	public Resultado passo() {
		if (resultado != null) return resultado;
		idade++;
		// As duas barras sobem juntas (mesma velocidade).
		for (int i = 0; i < 2; i++) fase[i] = (fase[i] + 1.0 / VOLTA_PASSOS) % 1.0;
		// O NPC aperta quando a barra dele está dentro da faixa doce.
		if (npcB && fase[1] >= 0.84 && fase[1] < 0.94) apertar(Lado.B);
		// The result is fixed on the step that reaches passos. Later calls return the same object.
		if (idade >= passos) resultado = fechar();
		return resultado;
	}

	private Resultado fechar() {
		final double pa = pontos[0];
		final double pb = pontos[1];
		final double total = pa + pb;
		// A tie, including no points at all, reports A with fraction 0. Callers must check empate,
		// not vencedor.
		if (total <= 0.0 || Math.abs(pa - pb) < 1.0e-9) return new Resultado(Lado.A, 0, pa, pb, true);
		// A fração cresce com a diferença relativa de pontos.
		final double fracao = faixa * (Math.abs(pa - pb) / total);
		return new Resultado(pa > pb ? Lado.A : Lado.B, fracao, pa, pb, false);
	}

	/** Fase 0..1 da barra do lado. */
	public double fase(final Lado lado) { return fase[lado.ordinal()]; }
	/** Fração dos pontos que é do A (0.5 sem pontos). */
	public double vantagemA() { final double t = pontos[0] + pontos[1]; return t <= 0.0 ? 0.5 : pontos[0] / t; }
	public double pontos(final Lado lado) { return pontos[lado.ordinal()]; }
	public int idade() { return idade; }
	public int passos() { return passos; }
	public boolean emPontos() { return emPontos; }
	public Resultado resultado() { return resultado; }
}

package com.dragonminez.champions.transformation;

/**
 * Regras puras das cenas 2.0 da história: definir a cena, pular, o tempo limite, o desligar — num
 * lugar que roda sem Minecraft.
 */
public final class Cena2Regras {

	private Cena2Regras() {}

	/** o que a animação pede a cada tick enquanto a cena roda */
	public enum Acao {
		NADA, CONCLUIR, TERMINAR, ABORTAR
	}

	/** qual cena tocar */
	public enum Rota {
		FIXA, CURTA_II, CATALOGO, NENHUMA
	}

	// ticks de proteção depois do início
	public static final int GRACA = 10;
	// prazo extra, em ticks, depois do mínimo antes de terminar à força
	public static final int TETO = 60;

	/**
	 * Um passo da animação. Aborta se o início for negativo ou o mínimo não vier depois dele.
	 * Sem {@code largou}, conclui ao chegar no início; com {@code largou} e sem confirmação do
	 * cliente, aborta duas batidas depois do início. Passado o mínimo mais {@link #TETO}, termina.
	 *
	 * @param tick     batida dentro da cena
	 * @param inicio   batida em que a transformação liga
	 * @param min      batida mínima da cena; tem de ser maior que {@code inicio}
	 * @param largou   estado da tecla vindo do chamador
	 * @param cliente  o cliente já confirmou que a cena rolou
	 */
	public static Acao passo(int tick, int inicio, int min, boolean largou, boolean cliente) {
		// An invalid window aborts before any other rule is checked.
		if (inicio < 0 || min <= inicio) return Acao.ABORTAR;
		// With the key held, the scene concludes as soon as the start tick is reached.
		if (!largou && tick >= inicio) return Acao.CONCLUIR;
		// With inicio 5, an unconfirmed release aborts at tick 7.
		if (largou && !cliente && tick >= inicio + 2) return Acao.ABORTAR;
		// Since min > inicio, this is only reached after a confirmed release. With min 40 it ends
		// at tick 100.
		if (tick >= min + TETO) return Acao.TERMINAR;
		return Acao.NADA;
	}

	/** Pulo na cena: termina se já soltou; senão conclui, a menos que ainda esteja segurando. */
	public static Acao pular(boolean segurando, boolean soltou) {
		// A release wins over a hold.
		if (soltou) return Acao.TERMINAR;
		return segurando ? Acao.NADA : Acao.CONCLUIR;
	}

	/** O golpe pula a cena só quando não houve pedido de aura nem ataque. */
	public static boolean golpePula(boolean pediuAura, boolean atacou, boolean fraquisse) {
		return fraquisse && !pediuAura && !atacou;
	}

	/** continua invencível até {@link #GRACA} ticks depois do começo; início negativo protege sempre */
	public static boolean protege(int tick, int inicio) {
		// With inicio 20, the player is protected through tick 29.
		return inicio < 0 || tick < inicio + GRACA;
	}

	/**
	 * Qual cena usar. Sem modo vai o catálogo; completa com cena fixa vai a fixa; sem Patamar II vai
	 * o catálogo; com Patamar II, só a curta toca a cena do II.
	 *
	 * @param temII    há cena do Patamar II
	 * @param temFixa  há cena fixa para a completa
	 */
	public static Rota rota(TransformacaoModo modo, boolean temII, boolean temFixa) {
		if (modo == null) return Rota.CATALOGO;
		if (modo == TransformacaoModo.COMPLETA && temFixa) return Rota.FIXA;
		if (!temII) return Rota.CATALOGO;
		// When a Patamar II scene exists, any mode other than CURTA, including COMPLETA without a
		// fixed scene, gets no scene.
		return modo == TransformacaoModo.CURTA ? Rota.CURTA_II : Rota.NENHUMA;
	}

	/** Usa a cena do II quando ela existe e era esperada; senão, a do catálogo. */
	public static String catalogoOuII(String catalogo, String curtaII, boolean esperava) {
		// A null II scene falls back to the catalog even when it was expected.
		return esperava && curtaII != null ? curtaII : catalogo;
	}
}

package com.dragonminez.champions.novidades.cliente;

/**
 * Geometria pura da aba Novidades, sem classes de GUI/cliente: cada consumidor pede só os pedaços
 * de que precisa, todos derivados dos mesmos números.
 *
 * <p>À esquerda fica a lista rolável ({@link #lx}, {@link #ly}, {@link #lw}, {@link #lh}), ao lado
 * um divisor ({@link #barraX}) e à direita o destaque ({@link #hx}, {@link #hy}, {@link #hw},
 * {@link #hh}); o rodapé começa em {@link #rodapeY}. {@link #uiW}/{@link #uiH} convertem pixels
 * para unidades de UI segundo uma escala.
 */
public final class NovidadesLayout {

	// ---- Métricas (px)
	public static final int M = 22;            // margem lateral
	public static final int ITEM_H = 29;       // altura de cada card da lista
	public static final int GAP = 4;           // respiro vertical entre cards
	/**
	 * PASSO is 33, so card i starts 33·i px below the top of the list content.
	 */
	public static final int PASSO = ITEM_H + GAP;
	public static final int TOPO_Y = 27;
	/** Y fixo do topo da zona de rolagem da lista. */
	public static final int LISTA_Y = 58;
	public static final int MINI_X = 5, MINI_Y = 4, MINI_W = 38;
	public static final int TEXTO_X = MINI_X + MINI_W + 6; // 49
	public static final int BOTAO_H = 16;
	public static final int LINHA = 10;       // passo de linha do texto no destaque

	public final int W, H;
	/** Zona de rolagem da lista. Origem (0,0) = canto superior esquerdo da tela. */
	public final int lx, ly, lw, lh;
	/** X do divisor entre as duas seções. */
	public final int barraX;
	/** Caixa do destaque. */
	public final int hx, hy, hw, hh;
	/** Y do rodapé. */
	public final int rodapeY;

	public NovidadesLayout(int w, int h) {
		// Sizes below 320×180 are laid out as if at that minimum, so the result can be larger than
		// the real screen.
		this.W = Math.max(320, w);
		this.H = Math.max(180, h);
		this.ly = LISTA_Y;
		this.rodapeY = H - 30;
		// The height is what remains between LISTA_Y and 42px above the bottom, but never less
		// than one PASSO. For H=360 this gives 360−42−58 = 260.
		this.lh = Math.max(PASSO, (H - 12 - 30) - ly);
		// Lista com 31,25% da largura, entre 150 e 260 px.
		this.lw = Math.max(150, Math.min(260, Math.round(W * 0.3125f)));
		this.lx = M;
		this.barraX = lx + lw + 7;                  // divisor dentro do vão entre lista e destaque
		// Example for W=640: lw=200, barraX=229, hx=238.
		this.hx = lx + lw + 16;   // destaque começa 16px após a lista
		this.hy = ly;             // topo alinhado com o topo da lista
		// The 120px floor can push the box past the right margin. For W=320, hx=188 and
		// 320−22−188=110 is raised to 120, so the box ends at 308.
		this.hw = Math.max(120, W - M - hx);
		this.hh = lh;             // mesma altura da lista
	}

	/**
	 * Escala da UI da aba pelo tamanho da tela (referência 620×360), combinada com a escala
	 * configurada {@code instancia} (limitada a 0,25..3). Abaixo da referência a UI encolhe;
	 * acima cresce só pela raiz quadrada da razão. O resultado fica entre 0,5 e o teto da tela.
	 */
	public static float escalaUi(int w, int h, float instancia) {
		// Math.max(1, …) keeps zero or negative sizes from producing a zero scale. For 1240×720,
		// porTela is 2.
		float porTela = Math.min(Math.max(1, w) / 620f, Math.max(1, h) / 360f);
		float maxScale = Float.isFinite(porTela) && porTela > 0f ? Math.max(1f, porTela) : 1f;
		// Above the reference the screen factor is damped. At porTela 2 it becomes √2 ≈ 1.414; at
		// 0.5 it stays 0.5.
		float res = porTela < 1f ? porTela : (float) Math.sqrt(maxScale);
		float cfg = Float.isFinite(instancia) ? Math.max(0.25f, Math.min(3f, instancia)) : 1f;
		// With instancia 3 on 1240×720, 1.414·3 ≈ 4.24 is capped at maxScale 2. The result is
		// never below 0.5.
		float out = Math.max(0.5f, Math.min(Math.max(0.5f, maxScale), res * cfg));
		return out > 0f && Float.isFinite(out) ? out : 1f;
	}

	/** Conversão pixel → unidade de UI na escala {@code s}. */
	public static int uiW(int px, float s) { return Math.max(1, Math.round(px / s)); }

	/** Como {@link #uiW} para alturas/espaçamentos verticais. */
	public static int uiH(int px, float s) { return Math.max(1, Math.round(px / s)); }

	/** Topo do i-ésimo card já descontada a rolagem. */
	public int itemY(int idx, int rolagem) { return ly + idx * PASSO - rolagem; }

	/** Comprimento do conteúdo, já sem o GAP final. */
	public int alturaLista(int itens) { return Math.max(0, itens * PASSO - GAP); }

	/** Rolagem máxima da lista. */
	public int rolagemMax(int itens) { return Math.max(0, alturaLista(itens) - lh); }

	/** Rolagem mínima que torna o card do índice visível na faixa rolável. */
	public int rolagemPara(int idx, int rolagemAtual, int itens) {
		// Offsets are relative to the top of the list content; ly is not added.
		int y0 = idx * PASSO;
		int y1 = y0 + ITEM_H;
		int r = rolagemAtual;
		// Scroll up if the card starts above the view, or down if it ends below it. For lh=260 and
		// idx=10, y1=359, so r becomes 99.
		if (y0 < r) r = y0;
		if (y1 > r + lh) r = y1 - lh;
		return Math.max(0, Math.min(rolagemMax(itens), r));
	}

	/**
	 * Cabeçalho: o título à esquerda e o botão Novas encostado na margem direita; entre eles fica
	 * um espaço livre até {@code cabDir}, com largura útil {@code cabMax}.
	 */
	public record Cabecalho(int novasX, int novasW, int cabDir, int cabMax) {}

	/**
	 * @param larguraTitulo largura do título
	 * @param larguraNovas  largura do texto do botão Novas ({@code <= 0} = sem botão)
	 */
	public Cabecalho cabecalho(int larguraTitulo, int larguraNovas) {
		int cabX = M + larguraTitulo + 12;
		int novasW = larguraNovas > 0 ? larguraNovas + 12 : 0;
		int novasX = W - M - novasW;
		int cabDir = novasW > 0 ? novasX - 8 : W - M;
		int cabEspaco = cabDir - cabX;
		// Se o botão Novas invadiria o título, ele é suprimido.
		if (novasW > 0 && novasX < cabX) {
			novasW = 0;
			novasX = W - M;
			cabDir = W - M;
			cabEspaco = cabDir - cabX;
		}
		// Abaixo de 24px o espaço livre não é usado.
		int cabMax = cabEspaco < 24 ? 0 : cabEspaco;
		return new Cabecalho(novasX, novasW, cabDir, cabMax);
	}

	/**
	 * Rodapé: seis botões em pares, com 4px dentro do par e 12px entre pares; a dica fica à
	 * direita do último botão, até a margem.
	 */
	public record Rodape(int[] x, int fim, int dicaDir, int dicaMax) {}

	/** {@code larguras} dos seis botões, na ordem em que são desenhados. */
	public Rodape rodape(int[] larguras, int dicaTeto) {
		int[] xs = new int[6];
		int x = M;
		for (int i = 0; i < 6; i++) {
			xs[i] = x;
			x += larguras[i] + (i % 2 == 0 ? 4 : 12); // dentro do par: 4; entre pares: 12
		}
		// The loop added 12 after the sixth button, so subtracting 12 leaves fim at that button's
		// right edge. larguras needs at least 6 entries.
		int fim = x - 12;
		// The hint starts 10px after the last button.
		int dicaEspaco = W - M - ((fim + 10) + 0);
		int dicaDir = W - M;
		// Com menos de 40px livres a dica não é mostrada.
		int max = dicaEspaco < 40 ? 0 : Math.min(dicaEspaco, dicaTeto);
		return new Rodape(xs, fim, dicaDir, max);
	}

	/**
	 * Camadas do card de destaque, todas derivadas da caixa do destaque. De cima para baixo:
	 * <pre>
	 *   selosY  ── selos de categoria
	 *   subY    ── subtítulo (e contador)
	 *   tituloY ── título
	 *   corpoY .. corpoY+corpoH ── corpo rolável
	 *   botoesY ── botões
	 *   base    = hy+hh
	 * </pre>
	 * O play fica entre os selos e o subtítulo; o degradê começa em {@code degradeY}.
	 */
	public record Destaque(int selosY, int subY, int tituloY, int tituloMax, int corpoX, int corpoY, int corpoW, int corpoH,
						   int rolagemMax, int botoesY, int contagemDir, int contagemRotuloY, int contagemY,
						   int playX, int playY, boolean play, int degradeY) {}

	/**
	 * @param alturaDesejada  altura total do corpo, antes de qualquer limite
	 * @param temBotoes       há fileira de botões abaixo do corpo?
	 * @param larguraContagem largura do contador a reservar à direita (0 = sem contador)
	 */
	public Destaque destaque(int alturaDesejada, boolean temBotoes, int larguraContagem, boolean temVideoInteiro) {
		int selosY = hy + 9;
		int corpoX = hx + 14, corpoW = hw - 28;
		int botoesY = hy + hh - 24;
		// O corpo termina acima dos botões quando eles existem; senão, perto da base do card.
		int baseCorpo = temBotoes ? botoesY - 8 : hy + hh - 12;
		// Reserva acima do corpo para selos, subtítulo e título.
		int corpoMaxH = Math.max(10, baseCorpo - (selosY + 12 + 6 + 11 + 23));
		// 52px (12+6+11+23) above the corpo is reserved for selos, subtítulo and título. If
		// alturaDesejada is 200 and corpoMaxH is 120, corpoH is 120 and rolagemMax is 80. The
		// minimum of three lines (30px) yields to corpoMaxH.
		int corpoH = Math.min(Math.max(alturaDesejada, LINHA * 3), corpoMaxH);
		int corpoY = baseCorpo - corpoH;                     // ancorado em baixo
		int tituloY = corpoY - 23;
		int subY = tituloY - 11;
		int rolagemMax = Math.max(0, alturaDesejada - corpoH);
		int contagemDir = hx + hw - 14;
		// Contador acima do subtítulo só quando há espaço abaixo dos selos.
		boolean contadorAcima = larguraContagem > 0 && subY - 17 >= selosY + 14;
		int titLarg = corpoW - (larguraContagem > 0 && !contadorAcima ? larguraContagem + 12 : 0);
		// Play centrado entre selos e subtítulo; prefere 36% da altura do card quando couber.
		int playTopo = selosY + 12 + 4;
		int playBase = subY - 6;
		int playY = (playTopo + playBase) / 2;
		int playAlvo = hy + Math.round(hh * 0.36f);
		// The 36% target is used only when a band 14px above and below it fits between playTopo
		// and playBase.
		if (playAlvo - 14 >= playTopo && playAlvo + 14 <= playBase) playY = playAlvo;
		// The play button is shown only when that gap is at least 30px.
		boolean play = temVideoInteiro && playBase - playTopo >= LINHA * 3;
		// The gradient starts at 30% of the card height, but no lower than 28px above subY and
		// never above hy.
		int degradeY = Math.max(hy, Math.min(hy + Math.round(hh * 0.3f), subY - 28));
		return new Destaque(selosY, subY, tituloY, Math.max(20, titLarg), corpoX, corpoY, corpoW, corpoH,
				rolagemMax, botoesY, contagemDir, contadorAcima ? subY - 17 : subY - 2,
				contadorAcima ? subY - 7 : subY + 8, hx + hw / 2, playY, play, degradeY);
	}
}

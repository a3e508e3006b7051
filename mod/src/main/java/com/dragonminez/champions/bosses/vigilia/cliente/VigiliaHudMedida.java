package com.dragonminez.champions.bosses.vigilia.cliente;

/**
 * Pure width and position arithmetic for the Vigilia HUD plates.
 */
final class VigiliaHudMedida {

	static final int MEDIDOR_MIN = 156, ACAO_MIN = 42;

	static final int ESQ = 42, DIR_MEDIDOR = 6, DIR_ACAO = 10, MARGEM = 8, FUNDO = 84;

	private VigiliaHudMedida() {
	}

	// Largura necessária para a linha mais longa do medidor, nunca abaixo de 156.
	static int medidorNecessario(int testemunhado, int estado, int fixado, int dica) {
		// Example: widths 60 and 40 give 42+60+8+40+6 = 156.
		return Math.max(MEDIDOR_MIN, Math.max(ESQ + testemunhado + 8 + estado + DIR_MEDIDOR,
				Math.max(ESQ + fixado + DIR_MEDIDOR, 8 + dica + 8)));
	}

	// Em ecrãs estreitos limita-se à largura da tela menos 8 px de cada lado.
	static int medidor(int testemunhado, int estado, int fixado, int dica, int largura) {
		// Never narrower than 60. For example, a 150-px screen caps the width at 134.
		return Math.min(medidorNecessario(testemunhado, estado, fixado, dica), Math.max(MEDIDOR_MIN - 96, largura - 16));
	}

	// Com texto, a tira reserva a largura dele; sem texto fica com a largura mínima.
	static int acaoNecessaria(int txw) {
		return txw <= 0 ? ACAO_MIN : Math.max(ACAO_MIN, ESQ + txw + DIR_ACAO);
	}

	static int acao(int txw, int largura) {
		return Math.min(acaoNecessaria(txw), Math.max(ACAO_MIN, largura - 16));
	}

	// Posições candidatas da cápsula de ação, a primeira acima do medidor na altura fixada.
	static int[][] candidatosAcao(int largura, int alturaTela, int w, int h) {
		// Uses the fixed height of 50, so the capsule does not move while the meter grows.
		int medidorH = 50;
		int medidorY = medidorY(alturaTela, medidorH);
		int acima = Math.max(MARGEM, medidorY - h - 6);
		int embaixo = medidorY(alturaTela, h);
		return new int[][]{
				{(largura - w) / 2, acima},
				{MARGEM, embaixo},
				{Math.max(MARGEM, largura - w - MARGEM), embaixo},
				{(largura - w) / 2, Math.max(MARGEM, acima - h - 6)}
		};
	}

	static int[][] candidatos(int largura, int alturaTela, int w, int h) {
		int y = medidorY(alturaTela, h);
		int acima = Math.max(MARGEM, y - h - 6);
		return new int[][]{
				{(largura - w) / 2, y},
				{(largura - w) / 2, acima},
				{MARGEM, y},
				{Math.max(MARGEM, largura - w - MARGEM), y}
		};
	}

	// Ancorado acima do fundo da tela, sem subir além da margem do topo.
	static int medidorY(int alturaTela, int h) {
		// Example: a 240-px screen with h 30 gives y = 126.
		return Math.max(MARGEM, alturaTela - FUNDO - h);
	}
}

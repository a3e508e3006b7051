package com.dragonminez.champions.realidades.cliente.cena;

import com.dragonminez.champions.realidades.cliente.tela.base.PincelRl;
import com.dragonminez.champions.torneio.cliente.desenho.Textos;

import java.util.ArrayDeque;

/**
 * Falas entre os atos: personagens comentam o que acabou de acontecer, sempre por cima do mundo livre, como
 * cartela que sobe, sustenta e desce, sem bloquear nada.
 *
 * <p>Tem fila própria de quem fala e o que diz, a cena só avisa quando “respira” (entre as turnadas) e o resto –
 * quebra de linha, cartela, animação – fica todo aqui. Diálogos longos saem encadeados (uma cartela depois da
 * outra), nunca uma parede de texto.</p>
 */
public final class Comunicador {

	/**
	 * All state is static, so there is one speech queue for the whole client. Every entry point is
	 * synchronized because they share it.
	 */
	private Comunicador() {}

	// Dá tempo da pessoa ler: tempo fixo + um bom tanto por letra. Teto pra não travar o fluxo.
	static final double BASE = 2.2;
	static final double POR_LETRA = 0.045;
	static final double MIN = 3.0, MAX_S = 7.5;
	// Até 6 na fila.
	static final int MAX = 6;

	private record Linha(String quem, String chave) {}

	private static final ArrayDeque<Linha> FILA = new ArrayDeque<>();
	private static Linha atual;
	private static double decorrido, dur, naoAntes;
	private static double ultimo = -1;
	private static boolean livreAgora;
	/** Um contexto só, com os textos trocados a cada passo e desenho. */
	private static final TelaCena.Ctx CTX = new TelaCena.Ctx();
	private static String[] linhas = new String[0];
	private static float largLinhas = -1;

	/** Enfileira “quem [nome/sala, resolvido depois] diz tal frase”. Pode acumular vários pro mesmo momento. */
	public static synchronized void falar(String quem, String chave) {
		// Lines with an empty key, or lines that arrive while 6 are already queued, are dropped
		// silently. A null speaker falls back to "bulma".
		if (chave == null || chave.isEmpty() || FILA.size() >= MAX) return;
		FILA.add(new Linha(quem == null ? "bulma" : quem, chave));
	}

	/** Segura a próxima fala até pelo menos agora + pausa. */
	public static synchronized void esperar(double agora, double pausa) {
		// Uses max so that a later, shorter pause can't cut short a hold that is already set.
		naoAntes = Math.max(naoAntes, agora + pausa);
	}

	public static synchronized void limpar() {
		FILA.clear();
		atual = null;
		naoAntes = 0;
		CTX.esquecer();
	}

	public static synchronized boolean vazio() { return atual == null && FILA.isEmpty(); }

	/**
	 * Avança a fila. Só conta tempo quando “livre”: nas turnadas ela fica parada.
	 */
	public static synchronized void passo(double agora, boolean livre, Textos textos) {
		// The first call gives 0. Gaps are clamped to 0..0.25 s, so a 2 s stall advances the line
		// by only 0.25 and a clock going backwards adds nothing.
		double dt = ultimo < 0 ? 0 : Math.max(0, Math.min(0.25, agora - ultimo));
		ultimo = agora;
		livreAgora = livre;
		// ultimo is updated even when not free, so time spent in the turns is never counted when
		// the line resumes.
		if (!livre) return;
		if (atual == null) {
			if (!FILA.isEmpty() && agora >= naoAntes) {
				atual = FILA.poll();
				decorrido = 0;
				CTX.textos = textos;
				// Duration comes from the resolved text, not the key. 40 letters gives 2.2+1.8=4.0
				// s, 10 letters gives 2.65 raised to 3.0, and 200 letters gives 11.2 capped at
				// 7.5.
				dur = Math.max(MIN, Math.min(MAX_S, BASE + POR_LETRA * CTX.t(atual.chave()).length()));
				// -1 forces the new line to be rewrapped on the next draw.
				largLinhas = -1;
			}
			return;
		}
		decorrido += dt;
		if (decorrido > dur) {
			atual = null;
			naoAntes = agora + 0.35; // um respiro antes da próxima cartela não vir colada
		}
	}

	public static synchronized void desenhar(PincelCena pincel, double agora) {
		if (atual == null || !livreAgora) return;
		// Extrapolates up to 0.05 s past the last step so the fade stays smooth between steps.
		double decorridoVis = decorrido + Math.max(0, Math.min(0.05, agora - ultimo));
		// Fades in over the first 0.25 s and out over the last 0.3 s. Since dur is at least 3, the
		// two ramps never overlap.
		double a = Curva.ss(0, 0.25, decorridoVis) * (1 - Curva.ss(dur - 0.3, dur, decorridoVis));
		if (a < 0.02) return;
		PincelRl rl = pincel.rl();
		CTX.textos = pincel.textos();
		String quem = CTX.nome(atual.quem()), fala = CTX.t(atual.chave());
		// A key that resolves to empty ends the current line here, without the 0.35 s gap.
		if (fala.isEmpty()) { atual = null; return; }

		float w = pincel.w(), h = pincel.h();
		float cw = Math.min(380, w - 80);
		// Rewraps only when the width changes or a new line has started.
		if (cw != largLinhas) { linhas = TelaCena.quebrar(fala, cw - 26, rl); largLinhas = cw; }
		int nl = Math.min(4, linhas.length); // no máximo 4 linhas na cartela
		// Height grows 10 per line: 3 lines give 46.
		float ch = 16 + 10 * nl;
		float cx = (w - cw) / 2f, cy = h - 60 - ch;
		int cor = TelaCena.corQuem(atual.quem());
		// Slides up from 6 px during the first 0.3 s, and doesn't move in reduced mode.
		float yOff = pincel.reduzido() ? 0 : (float) ((1 - Curva.SAI.em(decorridoVis / 0.3)) * 6);

		// A caixa nunca escurece a cena inteira: é um véu suave atrás do texto e uma borda viva na cor de quem fala.
		pincel.modo(0);
		// The three quads cut the top-left and bottom-right corners by this amount. The second
		// quad repeats a vertex so it draws a triangle.
		float corte = 6f;
		pincel.quad(cx + corte, cy + yOff, PincelCena.argb(0.72 * a, 0x07040F),
				cx + cw, cy + yOff, PincelCena.argb(0.72 * a, 0x07040F),
				cx + cw, cy + yOff + ch - corte, PincelCena.argb(0.72 * a, 0x07040F),
				cx, cy + yOff + ch - corte, PincelCena.argb(0.72 * a, 0x07040F));
		pincel.quad(cx, cy + yOff + corte, PincelCena.argb(0.72 * a, 0x07040F),
				cx + corte, cy + yOff, PincelCena.argb(0.72 * a, 0x07040F),
				cx, cy + yOff + ch - corte, PincelCena.argb(0.72 * a, 0x07040F),
				cx, cy + yOff + ch - corte, PincelCena.argb(0.72 * a, 0x07040F));
		pincel.quad(cx, cy + yOff + ch - corte, PincelCena.argb(0.72 * a, 0x07040F),
				cx + cw, cy + yOff + ch - corte, PincelCena.argb(0.72 * a, 0x07040F),
				cx + cw - corte, cy + yOff + ch, PincelCena.argb(0.72 * a, 0x07040F),
				cx, cy + yOff + ch, PincelCena.argb(0.72 * a, 0x07040F));
		pincel.ret(cx, cy + yOff, cx + 2, cy + yOff + ch, PincelCena.argb(0.9 * a, cor)); // filete vivo
		// O marcador que pulsa ao lado do nome de quem fala.
		{
			float ix = cx + 12, iy = cy + yOff + 9;
			for (int c = 0; c < 3; c++) {
				// Each ring is 0.9 rad behind the previous one. Reduced mode holds a fixed 0.6.
				double ph = pincel.reduzido() ? 0.6 : 0.35 + 0.65 * Math.max(0, Math.sin(agora * 6 - c * 0.9));
				Traco.halo(pincel, ix, iy, 1.6f + c * 2.2f, cor, (float) (0.25 * a * ph));
			}
			Traco.halo(pincel, ix, iy, 1.4f, cor, (float) (0.9 * a));
		}
		pincel.fim();

		rl.texto(quem, cx + 22, cy + yOff + 5, PincelCena.argb(a, cor), true, 0);
		for (int i = 0; i < nl; i++)
			rl.texto(linhas[i], cx + 12, cy + yOff + 16 + i * 10, PincelCena.argb(a, 0xE4EDF3), true, 0);
	}
}

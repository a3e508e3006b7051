package com.dragonminez.champions.torneio.cliente.cena;

import com.dragonminez.champions.client.ChampionsFlash;
import com.dragonminez.champions.fight.client.FightScreen;
import com.dragonminez.champions.torneio.cena.CenaLinha;
import com.dragonminez.client.gui.character.util.ChampionsMenuTheme;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

/** O desenho da contagem: a pilha de números e o LUTEM! final. */
final class ContagemTela {

	/** Cor da placa dos números já passados e do número atual. */
	static final int FACE = 0xF0101B27;
	static final int FACE_ATUAL = 0xF22E2A1C;

	private ContagemTela() {}

	/**
	 * A pilha de números 3, 2, 1. Cada um entra deslizando 34 px e, depois do LUTEM,
	 * a pilha inteira sai para a esquerda.
	 */
	static void pilha(GuiGraphics g, int w, int h, CenaLinha l, double t, float mov) {
		int numero = l.numero(t);
		// Nothing is drawn only while there is no current number and the time is still before
		// aberto().
		if (numero < 0 && t < l.aberto()) return;
		int[][] caixas = CenaLayout.contagem(w, h, CenaPincel.medida());

		// Depois do LUTEM a pilha some em 160 ms.
		double saida = t - l.lutem();
		// sai goes from 0 to 1 over the 160 ms after LUTEM. At 1 the whole stack is gone.
		float sai = saida <= 0 ? 0 : CenaPincel.suave(saida / 160.0);
		if (sai >= 1) return;

		for (int n = 3; n >= 1; n--) {
			double tn = l.inicioNumero(n);
			if (t < tn) continue;
			// Box 0 holds the 3 and box 2 holds the 1.
			int[] c = caixas[3 - n];
			float entra = CenaPincel.sai((t - tn) / 130.0);
			float alpha = entra * (1 - sai);
			// Nearly invisible plates are skipped.
			if (alpha < 0.02f) continue;
			boolean atual = numero == n;
			// A plate slides in from 34 px left over 130 ms, then leaves up to 46 px further left
			// as sai grows. There is no movement under reduced motion.
			float dx = (-34.0f * (1 - entra) - 46.0f * sai) * mov;
			int x = Math.round(c[0] + dx);
			int y = c[1];
			int lado = c[2];
			// O número atual nasce em 1,25 e assenta em 1,00.
			float soco = atual ? 1f + 0.25f * (1 - CenaPincel.sai((t - tn) / 110.0)) * mov : 1f;

			ChampionsMenuTheme.plate(g, x, y, lado, lado, 5, CenaPincel.argb(alpha * (atual ? 0.96f : 0.82f),
					atual ? FACE_ATUAL : FACE));
			// Trilhos na base e na borda esquerda da placa.
			int trilho = CenaPincel.argb(alpha * (atual ? 0.95f : 0.35f), atual ? 0xFFEBC568 : 0x00425562);
			g.m_280509_(x + 3, y + lado - 2, x + lado - 5, y + lado - 1, trilho);
			g.m_280509_(x, y + 5, x + 1, y + lado - 5, trilho);

			int cor = atual ? 0xFFEBC568 : 0xFF8C9DAC;
			Component digito = CenaPincel.lit(Integer.toString(n));
			CenaPincel.tituloCentro(g, digito, x + lado / 2.0f, y + lado / 2.0f, 2.5f, soco,
					cor, alpha * (atual ? 1f : 0.6f), lado - 6);
		}
	}

	/**
	 * O LUTEM! no centro: clarão curto, título que assenta e some depois de 600 ms,
	 * durando 900 ms ao todo.
	 */
	static void lutem(GuiGraphics g, int w, int h, double dt, float mov) {
		// Nothing is drawn before LUTEM or after 900 ms.
		if (dt < 0 || dt > 900) return;
		// The flash starts at 0.32 alpha and fades linearly to 0 at 140 ms.
		if (dt < 140) ChampionsFlash.fullScreen(g, 0.32f * (1 - (float) (dt / 140)), 0xFFFAEC);
		// Full alpha until 600 ms, then it eases to 0 at 900 ms.
		float alpha = dt < 600 ? 1f : 1f - CenaPincel.suave((dt - 600) / 300.0);
		// The title starts 38% larger and settles over 140 ms.
		float soco = 1f + 0.38f * (1 - CenaPincel.sai(dt / 140.0)) * mov;

		Component c = CenaPincel.tr("torneio.cena.lutem");
		float cy = CenaLayout.yTitulo(h);
		float k = CenaLayout.escalaTitulo(w, CenaPincel.largura(c), 4.0f);
		CenaPincel.tituloCentro(g, c, w / 2.0f, cy, k, soco, 0xFFEBC568, alpha, w * 0.86f);

		// Duas linhas douradas que se abrem acima e abaixo do título.
		float meia = CenaPincel.largura(c) * k / 2.0f + 26.0f;
		// The lines reach a half-width of meia + 40 after 260 ms. The lower line is 60% as long.
		float corre = (meia + 40.0f) * CenaPincel.sai(dt / 260.0);
		int a = Math.round(alpha * 255);
		// The lines are skipped once alpha drops to 4/255 or less.
		if (a <= 4) return;
		int ouro = CenaPincel.argb(alpha * 0.9f, 0xFFEBC568);
		float yA = cy - 8f * k - 6;
		float yB = cy + 8f * k + 5;
		FightScreen.rect(g, w / 2f - corre, yA, w / 2f + corre, yA + 1.5f, ouro);
		FightScreen.rect(g, w / 2f - corre * 0.6f, yB, w / 2f + corre * 0.6f, yB + 1f,
				CenaPincel.argb(alpha * 0.6f, 0xFFEBC568));
	}
}

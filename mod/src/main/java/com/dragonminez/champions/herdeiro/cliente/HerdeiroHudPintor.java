package com.dragonminez.champions.herdeiro.cliente;

import com.dragonminez.champions.herdeiro.HerdeiroConfig;
import com.dragonminez.champions.torneio.cliente.desenho.Pincel;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Pinta o HUD do Herdeiro: o bloco da arvore (ruinas da Destruicao, compasso do Anjo ou brotos da
 * Criacao) e a fileira de passivas logo abaixo. Tudo e desenhado num {@link Pincel} e composto de uma
 * vez com o alfa do fade via {@link Pincel#comAlfa}.
 *
 * Todos os conteudos ficam centrados em x; so os icones de passiva enfileiram lado a lado, abaixo do
 * bloco, com passo {@link #PASSO_ICONE}.
 */
public final class HerdeiroHudPintor {

	public static final int ICONE = 11;
	/**
	 * With 11 px icons, a 13 px step leaves a 2 px gap.
	 */
	public static final int PASSO_ICONE = 13;
	public static final int RAIO_ANEL = 13;            // raio do anel do Anjo
	public static final int ABAIXO = PASSO_ICONE;      // distancia vertical ate o bloco da arvore

	private HerdeiroHudPintor() {
	}

	/**
	 * Caixa da fileira de passivas (centrada em {@code centroX}, logo abaixo de {@code topoY}).
	 * Retorna {x, y, larg, alt} em px do canvas.
	 */
	public static int[] caixa(HerdeiroHudEstado estado, float centroX, float topoY, long agora) {
		int n = icones(estado, agora).size();
		// The box is never narrower than 40 px. For example, 3 icons give max(40, 41) = 41.
		int larg = Math.max(40, n * PASSO_ICONE + 2);
		// The box is taller only when there is at least one icon to show.
		int alt = n > 0 ? 31 : 17;
		return new int[]{Math.round(centroX - larg / 2f), Math.round(topoY + ABAIXO), larg, alt};
	}

	/** Chaves de passiva visiveis, mais a Trindade enquanto estiver acesa. */
	static List<String> icones(HerdeiroHudEstado estado, long agora) {
		// This copies the keys so that appending "trindade" leaves the passive map untouched. The
		// order follows the map's iteration order.
		List<String> visiveis = new ArrayList<>(estado.passivasMinhas().keySet());
		// The Trindade icon is always last and only while it is lit.
		if (estado.trindadeAcesa(agora)) visiveis.add("trindade");
		return visiveis;
	}

	public static void desenhar(Pincel pincel, HerdeiroHudEstado estado, int alvo, int acentoInimigo, float cx, float y, long agora, boolean estatico) {
		float visivel = estado.visivel(agora);
		// Below 1% visibility nothing is drawn, not even the passive row.
		if (visivel <= 0.01f) return;

		int cor = HerdeiroDesenho.acento(estado.arvore);
		float tempo = agora / 1000f;

		// Compoe todo o HUD com a opacidade do fade num unico alfa.
		pincel.comAlfa(visivel, () -> {
			// An unknown or absent tree falls to default and draws only the passive row.
			switch (estado.arvore) {
				case "criacao" -> brotos(pincel, estado, alvo, cx, y, agora, tempo, cor, estatico);
				case "anjo" -> compasso(pincel, estado, cx, y, agora, tempo, cor, estatico);
				case "destruicao" -> ruinas(pincel, estado, acentoInimigo, cx, y, agora, tempo, cor, estatico);
				default -> { /* sem arvore: so as passivas */ }
			}
			// The row sits ABAIXO + 18 px below y, whatever the tree.
			fileira(pincel, estado, cx, y + ABAIXO + 18, agora, cor, estatico);
		});
	}

	/**
	 * So o anel do Anjo, o mesmo de {@link #compasso}, mas desenhado solto do bloco da arvore.
	 * So existe na arvore Anjo.
	 */
	public static void soAnel(Pincel pincel, HerdeiroHudEstado estado, float cx, float y, long agora, boolean estatico) {
		float visivel = estado.visivel(agora);
		// This draws nothing outside the Anjo tree.
		if (visivel <= 0.01f || !"anjo".equals(estado.arvore)) return;

		int cor = HerdeiroDesenho.acento(estado.arvore);
		float tempo = agora / 1000f;
		pincel.comAlfa(visivel, () -> anel(pincel, estado, cx, y, agora, tempo, cor, estatico));
	}

	// === Anjo: o compasso. O anel mostra a janela de acerto e o marcador correndo desde o ultimo
	// acerto; os niveis e as notas ficam logo abaixo. ================================================

	private static void compasso(Pincel pincel, HerdeiroHudEstado estado, float cx, float y, long agora, float tempo, int cor, boolean estatico) {
		anel(pincel, estado, cx, y, agora, tempo, cor, estatico);
		niveis(pincel, estado, cx, y, agora, cor);
	}

	private static void anel(Pincel pincel, HerdeiroHudEstado estado, float cx, float y, long agora, float tempo, int cor, boolean estatico) {
		HerdeiroConfig.Anjo anjo = HerdeiroConfig.get().anjo;
		double decorrido = estado.desdeAcerto(agora);
		// A negative decorrido means no recorded hit; the ring stays brighter until 1.5 past
		// janelaFim, in the same units as decorrido.
		boolean decorrendo = decorrido >= 0 && decorrido <= anjo.janelaFim + 1.5;
		double fracao = decorrido < 0 ? 0 : decorrido / anjo.janelaFim;
		boolean noPerfect = decorrido >= anjo.janelaIni && decorrido <= anjo.janelaFim;

		float raio = RAIO_ANEL;
		double comeco = -Math.PI / 2;
		// The perfect arc runs from the fraction janelaIni/janelaFim of the lap back to the top.
		// For example, janelaIni 0.6 and janelaFim 1.0 start it 60% of the way around.
		double fimPerfect = comeco + 2 * Math.PI * anjo.janelaIni / anjo.janelaFim;
		double fim = comeco + 2 * Math.PI;

		// base: sombra + anel quase transparente
		HerdeiroDesenho.elipse(pincel, cx + 0.6f, y + 0.6f, raio, raio, 1.6f, HerdeiroDesenho.a(0xFF000000, 0.35f), 40, 0, 2 * Math.PI);
		HerdeiroDesenho.elipse(pincel, cx, y, raio, raio, 1f, HerdeiroDesenho.a(cor, estado.trav ? 0.75f : (decorrendo ? 0.26f : 0.16f)), 40, 0, 2 * Math.PI);
		// zona "perfect" (arco do inicio da janela ate o fim da volta)
		if (!estado.trav)
			HerdeiroDesenho.elipse(pincel, cx, y, raio, raio, 1.6f, HerdeiroDesenho.a(cor, decorrendo ? (noPerfect ? 0.95f : 0.42f) : 0.22f), 28, fimPerfect, fim);

		// dentro da janela (ou em Trav): aneis extras pulsantes e quatro tracos em cruz
		if (noPerfect || estado.trav) {
			// bip swings between 0.5 and 1 about every 0.45 s (14 rad/s). In static mode it is
			// fixed at 1 so frames do not vary.
			float bip = estatico ? 1f : 0.75f + 0.25f * (float) Math.sin(tempo * 14f);
			HerdeiroDesenho.elipse(pincel, cx, y, raio + 1.8f, raio + 1.8f, 2.2f, HerdeiroDesenho.a(cor, (estado.trav ? 0.20f : 0.32f) * bip), 40, 0, 2 * Math.PI);
			HerdeiroDesenho.elipse(pincel, cx, y, raio + 3.6f, raio + 3.6f, 1.4f, HerdeiroDesenho.a(cor, (estado.trav ? 0.10f : 0.16f) * bip), 40, 0, 2 * Math.PI);
			for (int k = 0; k < 4; k++) {
				double a = k * Math.PI / 2;
				pincel.linha(cx + (float) Math.cos(a) * (raio - 2.5f), y + (float) Math.sin(a) * (raio - 2.5f),
						cx + (float) Math.cos(a) * (raio + 2.5f), y + (float) Math.sin(a) * (raio + 2.5f), 1f, HerdeiroDesenho.a(HerdeiroDesenho.mix(cor, 0xFFFFFFFF, 0.5f), 0.90f * bip));
			}
		}

		// marcador que percorre o anel a partir do topo
		if (decorrendo && !estado.trav && fracao <= 1) {
			// The marker starts at the top (comeco = -PI/2) and is hidden once fracao passes 1,
			// even while the ring is still lit.
			double ang = comeco + 2 * Math.PI * fracao;
			float px = cx + (float) Math.cos(ang) * raio, py = y + (float) Math.sin(ang) * raio;
			HerdeiroDesenho.losango(pincel, px, py, 1.8f, 1.8f, HerdeiroDesenho.a(0xFFFFFFFF, 0.95f));
			pincel.halo(px, py, 4f, 4f, cor & 0xFFFFFF, 0.50f);
		}

		// Trav: brilho girando na borda
		if (estado.trav && !estatico) {
			double ang = comeco + tempo * 2.2;
			pincel.halo(cx + (float) Math.cos(ang) * raio, y + (float) Math.sin(ang) * raio, 5f, 5f, 0xFFFFFF, 0.45f);
		}
	}

	/** Niveis + notas logo abaixo do anel. */
	private static void niveis(Pincel pincel, HerdeiroHudEstado estado, float cx, float y, long agora, int cor) {
		int nivel = estado.nivelAgora(agora);
		float cyN = y + ABAIXO + 6;
		for (int i = 0; i < 3; i++) {
			// The three level diamonds sit at cx - 9, cx and cx + 9; the first nivel of them are
			// lit.
			float sx = cx + (i - 1) * 9;
			boolean aceso = i < nivel;
			HerdeiroDesenho.losango(pincel, sx + 0.7f, cyN + 0.7f, 3.4f, 4f, HerdeiroDesenho.a(0xFF000000, 0.45f));
			HerdeiroDesenho.losango(pincel, sx, cyN, 3.0f, 3.6f,
					aceso ? HerdeiroDesenho.a(HerdeiroDesenho.mix(cor, 0xFFFFFFFF, estado.trav ? 0.5f : 0.15f), 1f) : HerdeiroDesenho.a(cor, 0.28f));
			if (!aceso) HerdeiroDesenho.losango(pincel, sx, cyN, 1.8f, 2.2f, HerdeiroDesenho.a(0xFF07111F, 0.80f));
		}
		// duas notas (apagadas no nivel maximo)
		for (int i = 0; i < 2; i++) {
			float nx = cx + (i == 0 ? -4.5f : 4.5f);
			// Notes light up only below level 3; at the maximum both stay dim.
			boolean c = i < estado.notas && nivel < 3;
			pincel.fill(Math.round(nx), Math.round(cyN + 6), Math.round(nx) + 1, Math.round(cyN + 7),
					c ? HerdeiroDesenho.a(0xFFFFFFFF, 0.90f) : HerdeiroDesenho.a(cor, 0.25f));
		}
	}

	// === Criacao: os proprios brotos no alvo focado. Piscam antes de expirar; ate 3 visiveis. ======

	private static void brotos(Pincel pincel, HerdeiroHudEstado estado, int alvo, float cx, float y, long agora, float tempo, int cor, boolean estatico) {
		// Only the first three sprouts are drawn; the remaining slots show an empty outline.
		List<HerdeiroHudEstado.Broto> lista = estado.meusBrotos(alvo, agora);
		float cyA = y + PASSO_ICONE + 11;
		for (int i = 0; i < 3; i++) {
			HerdeiroHudEstado.Broto b = i < lista.size() ? lista.get(i) : null;
			float bx = cx + (i - 1) * 12, raioB = 9, haste = 6;
			double angulo = -Math.PI / 2;
			HerdeiroDesenho.petala(pincel, bx + 0.8f, cyA + 0.8f, angulo, raioB + 1.2f, haste + 1.6f, HerdeiroDesenho.a(0xFF000000, 0.45f));
			if (b == null) {
				// slot vazio: contorno fraco com miolo escuro
				HerdeiroDesenho.petala(pincel, bx, cyA, angulo, raioB, haste, HerdeiroDesenho.a(cor, 0.26f));
				HerdeiroDesenho.petala(pincel, bx, cyA - 1.2f, angulo, raioB - 3, haste - 3, HerdeiroDesenho.a(0xFF0E0F08, 0.75f));
				continue;
			}
			float restante = Math.max(0, (b.ateMs - agora) / 1000f);
			// Brightness falls from 1.0 (4 s or more left) to 0.55 (expired). For example, 2 s
			// left gives 0.775, and below 2 s it also blinks.
			float vida = 0.55f + 0.45f * Math.min(1f, restante / 4f);
			// Static mode skips the blink but keeps the fade.
			if (restante < 2f && !estatico)
				vida *= 0.55f + 0.45f * (float) Math.abs(Math.cos(tempo * 8)); // pisca apagando
			float sopro = estatico ? 0 : (float) Math.sin(tempo * 2.4 + i) * 0.5f;
			if (b.forte) pincel.halo(bx, cyA - raioB * 0.5f, 8f, 8f, cor & 0xFFFFFF, 0.40f * vida);
			HerdeiroDesenho.petala(pincel, bx, cyA + sopro, angulo, raioB, haste, HerdeiroDesenho.a(cor, vida));
			HerdeiroDesenho.petala(pincel, bx, cyA - 1f + sopro, angulo, raioB * 0.6f, haste * 0.42f, HerdeiroDesenho.a(b.forte ? 0xFFFFFFFF : HerdeiroDesenho.mix(cor, 0xFFFFFFFF, 0.45f), 0.85f * vida));
			pincel.fill(Math.round(bx), Math.round(cyA + 1), Math.round(bx) + 1, Math.round(cyA + 3), HerdeiroDesenho.a(HerdeiroDesenho.mix(0xFF4FC864, cor, 0.4f), vida));
		}
	}

	// === Destruicao: tres brasas com o numero de focos das Ruinas do alvo (ou do ultimo alvo); com 3
	// focos elas pulsam e soltam fagulhas. Abaixo, o timer das Ruinas. =============================

	private static void ruinas(Pincel pincel, HerdeiroHudEstado estado, int acentoInimigo, float cx, float y, long agora, float tempo, int cor, boolean estatico) {
		// Ruins on the accented enemy win. Otherwise the last target's ruins are shown at weight
		// 0.6, and with neither, the three embers are drawn asleep at 0.45.
		HerdeiroHudEstado.Ruina rIdle = acentoInimigo >= 0 ? estado.ruina(acentoInimigo, agora) : null;
		boolean nesteAlvo = rIdle != null;
		if (rIdle == null && estado.ultimoAlvo() >= 0) rIdle = estado.ruina(estado.ultimoAlvo(), agora);
		int n = rIdle == null ? 0 : rIdle.n;
		float cyF = y + PASSO_ICONE + 6;
		// peso dims every ember and the timer when the ruins belong to another target or are
		// absent.
		float peso = rIdle == null ? 0.45f : (nesteAlvo ? 1f : 0.6f);
		boolean t3 = n >= 3;

		for (int i = 0; i < 3; i++) {
			float fx = cx + (i - 1) * 12;
			boolean aceso = i < n;
			float pulso = (t3 && !estatico) ? 1.0f + 0.14f * (float) Math.max(0, Math.sin(tempo * 9 + i * 0.7)) : 1f;
			float l = 3.6f * pulso, a = 4.8f * pulso;

			HerdeiroDesenho.losango(pincel, fx + 0.8f, cyF + 0.8f, l + 1.2f, a + 1.4f, HerdeiroDesenho.a(0xFF000000, 0.45f * peso));
			if (aceso) {
				// brasa acesa (com 3 focos ganha halo)
				if (t3) pincel.halo(fx, cyF, 9f, 9f, cor & 0xFFFFFF, 0.35f * peso);
				HerdeiroDesenho.losango(pincel, fx, cyF, l + 1f, a + 1.2f, HerdeiroDesenho.a(cor, peso));
				HerdeiroDesenho.losango(pincel, fx, cyF, l * 0.55f, a * 0.55f, HerdeiroDesenho.a(0xFF14081E, peso));
				HerdeiroDesenho.losango(pincel, fx, cyF - a * 0.35f, 0.8f, 0.9f, HerdeiroDesenho.a(0xFFFFFFFF, 0.7f * peso));
			} else {
				// apagada: uma brasa adormecida
				HerdeiroDesenho.losango(pincel, fx, cyF, l + 1f, a + 1.2f, HerdeiroDesenho.a(cor, 0.30f * peso));
				HerdeiroDesenho.losango(pincel, fx, cyF, l, a, HerdeiroDesenho.a(0xFF0B0712, 0.75f * peso));
			}
			// fagulhas subindo sobre cada brasa quando ha 3 focos
			if (t3 && !estatico) {
				for (int f = 0; f < 2; f++) {
					float ft = (tempo * 0.9f + i * 0.37f + f * 0.5f) % 1f;
					float sx = fx + (float) Math.sin((i * 3 + f) * 1.7 + tempo * 2) * 2.5f;
					// Sparks are clamped to y + 9 so they never rise above that line. ft wraps
					// from 0 to 1 about every 1.1 s, and the spark fades as it climbs.
					float sy = Math.max(y + 9f, cyF - a - 1f - ft * 4f);
					pincel.fill(Math.round(sx), Math.round(sy), Math.round(sx) + 1, Math.round(sy) + 1,
							HerdeiroDesenho.a(HerdeiroDesenho.mix(cor, 0xFFFFFFFF, 0.3f), (1f - ft) * 0.9f));
				}
			}
		}
		// timer das Ruinas: barra que esvazia ate o fim
		if (rIdle != null) {
			// ateMs is in milliseconds and durS is in seconds. For example, 3 s left of 6 fills 16
			// of the 32 px; the value is clamped to 0..1.
			float frac = Math.max(0, Math.min(1, (float) (rIdle.ateMs - agora) / (float) (rIdle.durS * 1000.0)));
			int x0 = Math.round(cx - 16), by = Math.round(cyF + 7.5f), lariB = 32;
			pincel.fill(x0, by, x0 + lariB, by + 1, HerdeiroDesenho.a(0xFF000000, 0.5f * peso));
			pincel.fill(x0, by, x0 + Math.round(lariB * frac), by + 1, HerdeiroDesenho.a(cor, 0.8f * peso));
		}
	}

	// === Passivas: fileira de icones centrada; cada icone acende com a luz da passiva, pulsa ao
	// disparar e ganha duas marcas no canto a partir do nivel 2. ====================================

	private static void fileira(Pincel pincel, HerdeiroHudEstado estado, float cx, float y, long agora, int cor, boolean estatico) {
		List<String> chaves = icones(estado, agora);
		if (chaves.isEmpty()) return;
		Map<String, Integer> passivas = estado.passivasMinhas();
		// The row is n*13 - 2 px wide because the last icon has no trailing gap. For example, 3
		// icons give 37 px, starting at cx - 18.5.
		float x0 = cx - (chaves.size() * PASSO_ICONE - 2) / 2f;
		for (int i = 0; i < chaves.size(); i++) {
			String chave = chaves.get(i);
			int ix = Math.round(x0 + i * PASSO_ICONE), iy = Math.round(y);
			// In static mode the pulse is forced to 0 so icons keep their size.
			float luz = estado.luzPassiva(chave, agora), pulso = estatico ? 0 : estado.popPassiva(chave, agora);
			float cx2 = ix + (ICONE / 2f), cy2 = iy + (ICONE / 2f);
			Runnable desenha = () -> {
				if (luz > 0.01f) pincel.halo(cx2, cy2, 10f, 10f, cor & 0xFFFFFF, 0.55f * luz);
				pincel.plate(ix, iy, ICONE, ICONE, 2,
						luz > 0.01f ? HerdeiroDesenho.mix(0xC00C141D, HerdeiroDesenho.a(HerdeiroDesenho.mix(cor, 0xFF000000, 0.55f), 0.9f), luz) : 0xB00C141D);
				if (luz > 0.01f) pincel.fill(ix + 2, iy + ICONE - 1, ix + ICONE, iy + ICONE, HerdeiroDesenho.a(cor, luz));
				HerdeiroDesenho.icone(pincel, HerdeiroDesenho.iconeDe(chave), ix + 1, iy + 1, 1f, luz > 0.01f
						? HerdeiroDesenho.mix(HerdeiroDesenho.a(0xFF8C9DAC, 0.80f), HerdeiroDesenho.mix(cor, 0xFFFFFFFF, 0.35f), luz)
						: HerdeiroDesenho.a(0xFF8C9DAC, 0.70f));
				// nivel is null for keys not in the map, such as "trindade", so those icons never
				// get the level marks.
				Integer nivel = passivas.get(chave);
				if (nivel != null && nivel >= 2) {
					pincel.fill(ix + ICONE - 2, iy + 1, ix + ICONE - 1, iy + 2, HerdeiroDesenho.a(cor, 0.9f));
					pincel.fill(ix + ICONE - 2, iy + 3, ix + ICONE - 1, iy + 4, HerdeiroDesenho.a(cor, 0.9f));
				}
			};
			// A firing passive is scaled around its own center, up to 1.4x when pulso is 1.
			if (pulso > 0) pincel.escala(cx2, cy2, 1f + 0.4f * pulso, desenha);
			else desenha.run();
		}
	}
}

/*
 * Turns a raw Grays resource reading into a Firmeza record, picks a panel state and a single
 * status line for it, and draws the firmness as a row of slab segments. ver and desenhar each
 * parse the reading again through ler. desenhar takes its state from the view it is handed rather
 * than recomputing it. The only instance state is the refill-interval estimate kept by enchimento,
 * which carries over from one desenhar call to the next.
 */
package com.dragonminez.champions.divino.visual.logica;

import com.dragonminez.champions.torneio.cliente.desenho.Pincel;

/**
 * Painel de recurso dos Grays: uma fileira de segmentos de firmeza.
 */
public final class PainelRecursoGrays implements PainelRecurso {

	public static final String RACA = "grays";

	// CODIGOS DE EVENTO: olhar (100 anulou, 101 errou), firmeza gasta (102)
	public static final int EV_OLHAR_ANULOU = 100;
	public static final int EV_OLHAR_ERROU = 101;
	public static final int EV_FIRMEZA_GASTA = 102;
	public static final long FLASH_MS = 1_500L;

	// chaves de texto e layout do painel
	static final String K = "hud.dragonminez.divino.painel.grays.";
	public static final String T_FIRMEZA = K + "firmeza";
	public static final String T_PARE = K + "pare";
	public static final String T_MOVER = K + "mover";
	public static final String T_IMOVEL = K + "imovel";
	public static final String T_COSTAS = K + "costas";
	public static final String T_LEVE = K + "leve";
	public static final String T_OLHAR = K + "olhar";
	public static final String T_ANULOU = K + "anulou";
	public static final String T_ERROU = K + "errou";
	public static final String T_GASTOU = K + "gastou";
	public static final String T_NAO_CAI = K + "nao_cai";
	/**
	 * X1 - X0 gives the 82-pixel width that desenhar spreads the slab row across.
	 */
	static final int X0 = 12, X1 = 94;
	static final int Y_TEXTO = 3, Y_BLOCO = 13, H_BLOCO = 8;
	static final int VAO = 3;


	/**
	 * Length of the current refill interval as first observed; used only when the reading supplies
	 * no segment duration.
	 */
	private long totalVisto;
	private long ultimaFalta;

	public record Firmeza(int segmentos, int max, long proximoMs, long segmentoMs, boolean plantado, boolean imovel,
			boolean protegido, boolean olhar, boolean precoLigado, int limiarLeve) {
		/**
		 * Danger means holding segments while not planted, unprotected and with the cost switched
		 * on.
		 */
		public boolean emRisco() {
			return segmentos > 0 && !plantado && !protegido && precoLigado;
		}

		public boolean enchendo() {
			return proximoMs > 0L && segmentos < max;
		}
	}

	public static Firmeza ler(PainelLeitura l) {
		// max is clamped to 1..10 and segments to 0..max, so valor(1)=15 and valor(0)=12 become
		// 10/10. That also forces imovel, because segmentos >= max.
		int max = Math.max(1, Math.min(10, l.valor(1)));
		int segmentos = Math.max(0, Math.min(max, l.valor(0)));
		return new Firmeza(segmentos, max, Math.max(0L, l.falta(2)),
				l.tamanho() > 5 ? Math.max(0, l.valor(5)) : 0L, l.bit(4, 0),
				l.bit(4, 1) || segmentos >= max, l.bit(4, 2), l.bit(4, 3), !l.bit(4, 4),
				l.tamanho() > 6 ? Math.max(0, Math.min(max, l.valor(6))) : 0);
	}

	/**
	 * Danger outranks everything, so a full but endangered bar reports PERIGO rather than CHEIO.
	 */
	public static PainelEstado estado(Firmeza f) {
		if (f.emRisco()) return PainelEstado.PERIGO;
		if (f.imovel()) return PainelEstado.CHEIO;
		return f.segmentos() <= 0 ? PainelEstado.VAZIO : PainelEstado.MEIO;
	}

	@Override
	public PainelVista ver(PainelLeitura l, PainelTextos t, long agoraMs) {
		Firmeza f = ler(l);
		PainelEstado estado = estado(f);
		PainelVista v = PainelVista.de(estado).comDom(!f.olhar(), f.olhar());

		// ORDEM: perigo primeiro; depois o flash dos eventos; depois olhar, protecao, imovel e avisos
		if (estado == PainelEstado.PERIGO) {
			return v.comPreco(t.T(T_MOVER), PainelTom.PERIGO);
		}
		// Each case either returns or breaks, so a miss or spend event with eventoA <= 0 falls
		// through to the regular status chain.
		if (l.eventoIdadeMs() >= 0 && l.eventoIdadeMs() <= FLASH_MS) {
			switch (l.eventoCodigo()) {
				case EV_OLHAR_ANULOU:
					return v.comPreco(t.T(T_ANULOU), PainelTom.NUCLEO);
				case EV_OLHAR_ERROU:
					if (l.eventoA() > 0) return v.comPreco(t.T(T_ERROU, l.eventoA()), PainelTom.PERIGO);
					break;
				case EV_FIRMEZA_GASTA:
					if (l.eventoA() > 0) return v.comPreco(t.T(T_GASTOU, l.eventoA()), PainelTom.ALERTA);
					break;
				default:
					break;
			}
		}
		if (f.olhar()) return v.comPreco(t.T(T_OLHAR), PainelTom.NUCLEO);
		if (f.protegido()) return v.comPreco(t.T(T_NAO_CAI), PainelTom.BOM);
		if (estado == PainelEstado.CHEIO) return v.comPreco(t.T(T_IMOVEL), PainelTom.NUCLEO);
		if (!f.plantado()) return v.comPreco(t.T(T_PARE), PainelTom.MUDO);
		if (f.limiarLeve() > 0 && f.segmentos() >= f.limiarLeve()) return v.comPreco(t.T(T_LEVE), PainelTom.TEXTO);
		if (f.segmentos() > 0 && f.precoLigado()) return v.comPreco(t.T(T_COSTAS), PainelTom.MUDO);
		return v;
	}

	/** Progresso do proximo segmento: 1 - falta/intervalo. */
	public float enchimento(Firmeza f) {
		// Any gap in filling clears the tracking, so the next fill begins a fresh interval.
		if (!f.enchendo()) {
			totalVisto = 0L;
			ultimaFalta = 0L;
			return 0F;
		}
		long falta = f.proximoMs();
		// A jump of more than 120 ms above the last remaining time means a new segment interval
		// has started. With no segmentoMs, falta 3000 gives progress 0, and a later 1500 gives
		// 0.5.
		if (totalVisto <= 0L || falta > ultimaFalta + 120L) totalVisto = falta;
		ultimaFalta = falta;
		return Math.max(0F, Math.min(1F, 1F - (float) falta / Math.max(1L, f.segmentoMs() > 0L ? f.segmentoMs() : totalVisto)));
	}

	// DESENHO -----------------------------------------------------------------


	@Override
	public void desenhar(Pincel p, PainelQuadro q) {
		PainelPaleta pal = q.c();
		Firmeza f = ler(q.l());
		// The state comes from the view built by ver, keeping colours consistent with the chosen
		// text.
		PainelEstado estado = q.v().estado();
		boolean calafrio = estado == PainelEstado.PERIGO;

		// linha de cima
		p.texto(q.t().T(T_FIRMEZA), X0, Y_TEXTO,
				opaco(estado == PainelEstado.CHEIO ? pal.acento() : pal.mudo()), false, 0);
		int numero = calafrio ? pal.perigo()
				: (estado == PainelEstado.CHEIO || f.olhar()) ? pal.nucleo()
				: (f.segmentos() > 0 ? pal.texto() : pal.mudo());
		PainelPintor.textoDireita(p, f.segmentos() + "/" + f.max(), X1, Y_TEXTO, opaco(numero));

		// fileira de segmentos, laje por laje
		int max = f.max();
		int vao = max > 6 ? 2 : 3;
		// For max=10: vao 2, larg (82-18)/10=6, total 78, x0 14. For max=5: vao 3, larg 14, total
		// 82, x0 12.
		int larg = Math.max(3, (82 - (max - 1) * vao) / max);
		int total = max * larg + (max - 1) * vao;
		int x0 = X0 + (82 - total) / 2;
		// cada laje anima a propria fracao do valor deslizante
		float anim = q.a().deslize(0, f.segmentos(), q.agoraMs(), 70F);
		float falta = enchimento(f);
		float pulso = calafrio ? PainelAnim.pulso(q.agoraMs(), q.reduzido()) : 1F;
		int corAceso = f.olhar() ? pal.nucleo() : pal.acento();

		for (int i = 0; i < max; i++) {
			int px = x0 + i * (larg + vao);
			// Slab i is fully lit once the sliding value reaches i+1 and empty at i or below, so
			// slabs light one after another during the animation.
			float cheio = Math.max(0F, Math.min(1F, anim - i));

			// fundo apagado sob as lajes que ainda nao acenderam por completo
			if (cheio < 0.996F) {
				laje(p, px, Y_BLOCO, larg, H_BLOCO, pal.apagado(),
						Cor.mix(pal.apagado(), pal.placa(), 0.55D),
						Cor.mix(pal.apagado(), pal.mudo(), 0.35D), 1F);
			}
			if (cheio > 0.004F) {
				// In danger only the highest lit slab pulses between rubro and perigo.
				boolean ultima = calafrio && i == f.segmentos() - 1;
				int corpo = ultima
						? Cor.mix(pal.rubro(), pal.perigo(), 0.35D + 0.65D * pulso)
						: corAceso;
				// cor da aresta de cima
				int borda = ultima ? pal.perigo()
						: (estado == PainelEstado.CHEIO || f.protegido()) ? pal.nucleo()
						: Cor.mix(corpo, 0xFFFFFF, 0.55D);
				laje(p, px, Y_BLOCO, larg, H_BLOCO, corpo,
						Cor.mix(corpo, ultima ? pal.placa() : 0x5A1A10, ultima ? 0.45D : 0.38D),
						borda, cheio);
			} else if (i == f.segmentos() && falta > 0.02F) {
				// proximo segmento: brasa sobe de baixo para cima conforme enche
				int enchido = Math.max(1, Math.round((H_BLOCO - 1) * falta));
				int top = Y_BLOCO + H_BLOCO - enchido;
				p.fill(px, top, px + larg - 1, Y_BLOCO + H_BLOCO,
						opaco(Cor.mix(pal.acento(), pal.apagado(), 0.58D)));
				p.fill(px, top, px + larg - 1, top + 1, opaco(pal.brasa()));
			}
			// marca do limiar leve: um traco abaixo da laje do limiar
			if (f.limiarLeve() > 0 && i == f.limiarLeve() - 1) {
				int dx = px + larg;
				p.fill(dx, Y_BLOCO + H_BLOCO + 1, dx + vao, Y_BLOCO + H_BLOCO + 3,
						opaco(f.segmentos() >= f.limiarLeve() ? pal.nucleo() : pal.mudo()));
			}
		}

		// firmeza cheia: uma borda de brasa sob a fileira inteira
		if (estado == PainelEstado.CHEIO) {
			int covaX = x0;
			int covaLarg = max * larg + (max - 1) * vao;
			int covaY = Y_BLOCO + H_BLOCO + 1;
			// The strip spans exactly the slab row computed above, starting one pixel below the
			// slabs.
			p.fill(covaX, covaY, covaX + covaLarg, covaY + 1, opaco(pal.brasa()));
			p.fill(covaX + 2, covaY + 1, covaX + covaLarg - 2, covaY + 2,
					PainelPaleta.argb(pal.rubro(), 0.70F));
		}
	}

	/** Laje da fileira: aresta de cima, frente e faces lateral e de baixo. */
	static void laje(Pincel p, int x, int y, int w, int h, int corpo, int face, int borda, float alfa) {
		// alfa scales all four parts, so a partly lit slab fades as a whole.
		int cor = PainelPaleta.argb(corpo, alfa);
		// The top edge starts one pixel in and the front stops one pixel short of the right, which
		// leaves room for the side face column.
		p.fill(x + 1, y, x + w, y + 1, PainelPaleta.argb(borda, alfa));          // aresta de cima
		p.fill(x, y + 1, x + w - 1, y + h - 1, cor);                             // frente
		p.fill(x + w - 1, y + 1, x + w, y + h - 1, PainelPaleta.argb(face, alfa)); // face lateral
		p.fill(x, y + h - 1, x + w - 1, y + h, PainelPaleta.argb(face, alfa));   // face de baixo
	}

	private static int opaco(int cor) { return PainelPaleta.opaco(cor); }
}

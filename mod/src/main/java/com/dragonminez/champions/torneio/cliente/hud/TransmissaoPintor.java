package com.dragonminez.champions.torneio.cliente.hud;

import com.dragonminez.champions.ranqueada.cliente.desenho.RanqArte;
import com.dragonminez.champions.torneio.cliente.desenho.Cores;
import com.dragonminez.champions.torneio.cliente.desenho.Pincel;
import com.dragonminez.champions.torneio.comum.PartidaVista;

import java.util.Locale;
import java.util.UUID;

//Pinta a TRANSMISSAO de uma partida: placas, retratos, barras, losangos de round e rotulos.
public final class TransmissaoPintor {

	public static final int VIDA = 0xFF55EE86;
	public static final int VIDA_MEIO = 0xFFFFCF59;
	public static final int VIDA_BAIXA = 0xFFFF5A4E;
	public static final int KI = 0xFF43D4FA;
	//fantasma da barra de vida (rastro do que se perdeu) e calha (fundo escuro da barra)
	public static final int FANTASMA = 0xFFE0A27A;
	public static final int CALHA = 0xE0091119;

	private TransmissaoPintor() {}

	//===================================================================
	//SNAPSHOT: o que pintar, ja pronto (a tela so pinta).
	//===================================================================

	//Um lutador do placar.
	public static final class Lutador {
		public UUID id;
		public String nome = "";
		public String cla = ""; //tag do cla; "" esconde o rotulo
		public String forma = "";
		public String vidaTexto = ""; //texto ao lado da barra de vida (so no solo); "" esconde
		public boolean presente = true;
		public boolean transformado, caiu, seguido, guardaQuebrada;
		public float vida = 1f;
		public float vidaFantasma = 1f;     //rastro da vida perdida
		public float vidaDano;              //0..1 clarao ao levar dano
		public float vidaCura;              //0..1 brilho na ponta ao ganhar vida
		public float ki = 1f;
		public int corForma = 0xFFFFFF; //cor (rgb) da forma atual
		//progresso 0..1 da troca de forma; fora desse intervalo nao anima
		public float trocaForma = -1f;
		public boolean comRetrato; //tem retrato: a janela NAO pinta a inicial
	}

	//Um lado do placar.
	public static final class Lado {
		public Lutador[] membros = {new Lutador()};
		public int acento = 0xFFE9845C;
		public byte[] rounds = new byte[0];   //marca por round ganho: 1 = K / 2 = R / 3 = T; o ULTIMO anima com pop
		public float pop = -1f;               //0..1 animacao do ultimo losango (fora disso parado)
		public float brilhoRound;             //0..1 clarao do round recem-ganho
		public boolean venceu, perdeu;
		public int degrau = -1;               //elo do lado; -1 esconde o emblema
		public boolean celestial;
		public String elo = "";               //rotulo do elo
		public String pdl = "";               //texto ao lado do elo; "" esconde
	}

	//TUDO da transmissao, ja pronto. R eh o layout DESTE quadro.
	public static final class Quadro {
		public TransmissaoLayout.Resultado R;

		public PartidaVista v; //partida do relogio; null esconde o relogio
		public long servidorAgora;
		public Lado a = new Lado(), b = new Lado();
		public String cabeca = ""; //rotulo do topo; "" esconde
		public String rotulo = ""; //texto entre os times; "" esconde
		public String prova = "";  //rotulo de baixo, com pulso; "" esconde
		public String vencedor = "";    //texto da faixa do vencedor (so no solo)
		public int corRotulo = 0xFF8C9DAC;
		public int corProva = 0xFFEBC568;
		public float entrada = 1f; //0->1 entrada do placar (alfa + deslocamento)

		//faixa de teclas, com alfa proprio
		public String faixaTitulo = "";
		public String faixaPlano = "";
		public String[][] teclas = new String[0][];
		public float faixaAlfa = 1f;
	}

	public static void fundo(Pincel d, Quadro q) {
		// fundo and frente must use the same eased entrada, alpha and -10 shift, or plates and
		// contents drift apart during entry; e.g. entrada 0.5 gives ed=0.875 and a shift of -1.25.
		float ed = sai(q.entrada);
		d.comAlfa(ed, () -> d.desloca(0, -10f * (1f - ed), () -> {
			placa(d, q.R.placaA, q.a, true, q);
			placa(d, q.R.placaB, q.b, false, q);
			for (int i = 0; i < q.R.a.length; i++) janela(d, q.R.a[i].retrato, membro(q.a, i), q.a.acento);
			for (int i = 0; i < q.R.b.length; i++) janela(d, q.R.b[i].retrato, membro(q.b, i), q.b.acento);
		}));
	}

	//guarda contra lista curta ou membro nulo
	private static Lutador membro(Lado l, int i) {
		// the default Lutador is present with full bars and an empty name, so a missing member
		// draws full with the "?" initial.
		return (i < l.membros.length && l.membros[i] != null) ? l.membros[i] : new Lutador();
	}

	//placa de um lado: fundo, fio de baixo, fio de cima no acento e, no solo transformado, o clarao da forma vindo da borda.
	private static void placa(Pincel d, int[] r, Lado lado, boolean esquerda, Quadro q) {
		int ax = r[0], ay = r[1], aw = r[2], ah = r[3];
		d.plate(ax, ay, aw, ah, 4, Cores.alfa(0xFF101B27, 0.94f));
		d.fill(ax + 6, ay + ah - 1, ax + aw - 6, ay + ah, Cores.alfa(0xFF2A3E50, 0.70f)); //fio de baixo
		//fio de cima na cor do acento do lado
		int acento = lado.acento;
		int hw = Math.min(34, aw / 3);
		if (esquerda) d.fill(ax + 4, ay, ax + 4 + hw, ay + 2, acento);
		else d.fill(ax + aw - 4 - hw, ay, ax + aw - 4, ay + 2, acento);
		Lutador f = membro(lado, 0);
		// the form glow from the edge is only for a one-member side.
		if (f.transformado && lado.membros.length == 1) {
			// corForma is rgb only; without forcing full alpha the color would have zero alpha.
			int corForma = 0xFF000000 | f.corForma; //rgb com alpha cheio
			int gw = Math.min(aw / 2, 60);
			if (esquerda) d.gradH(ax + 1, ay + 2, ax + 1 + gw, ay + ah - 1, Cores.alfa(corForma, 0.22f), Cores.alfa(corForma, 0));
			else d.gradH(ax + aw - 1 - gw, ay + 2, ax + aw - 1, ay + ah - 1, Cores.alfa(corForma, 0), Cores.alfa(corForma, 0.22f));
		}
	}

	//janela do retrato: fundo escuro e halo na cor da forma (ou do acento). Sem retrato pinta a inicial tingida no acento.
	private static void janela(Pincel d, int[] r, Lutador l, int acento) {
		int x = r[0], y = r[1], s = r[2];
		d.gradV(x, y, x + s, y + s, 0xFF1C2E40, 0xFF080F17);
		d.halo(x + s / 2f, y + s * 0.78f, s * 0.62f, s * 0.42f, l.transformado ? (0xFF000000 | l.corForma) : acento, l.transformado ? 0.55f : 0.22f);
		if (!l.comRetrato) {
			//inicial do nome; mais apagada quando o lutador nao esta presente
			String ini = l.nome.isEmpty() ? "?" : l.nome.substring(0, l.nome.offsetByCodePoints(0, 1)).toUpperCase(Locale.ROOT);
			float sc = s >= 24 ? 2f : 1f;
			d.titulo(ini, x + (s - d.larguraTitulo(ini, sc)) / 2f, y + (s - 8f * sc) / 2f + 1f, sc,
					Cores.clarear(acento, 0.35f), l.presente ? 0.85f : 0.4f, acento & 0x00FFFFFF);
		}
	}

	//===================================================================
	//FRENTE: conteudo + losangos + rotulos + faixa de teclas
	//===================================================================

	public static void frente(Pincel d, Quadro q) {
		float ed = sai(q.entrada);
		TransmissaoLayout.Resultado res = q.R;
		d.comAlfa(ed, () -> d.desloca(0, -10f * (1f - ed), () -> {
		// the header needs both the layout slot and a non-empty text.
		if (res.cabeca != null && !q.cabeca.isEmpty()) cabeca(d, res.cabeca, q.cabeca);
		lado(d, res.placaA, res.a, q.a, true, q);
		lado(d, res.placaB, res.b, q.b, false, q);
		meio(d, q);
		baixo(d, q);
		}));
		// the key strip is drawn outside the entry fade and shift, so only faixaAlfa controls it.
		if (res.faixa != null && q.faixaAlfa > 0.01f)
			d.comAlfa(q.faixaAlfa, () -> PlateiaPintor.faixa(d, res.faixa, q.faixaTitulo, q.faixaPlano, q.teclas));
	}

	private static void cabeca(Pincel d, int[] r, String enunciado) {
		//largura do texto ja na escala 0.75
		int tw = Math.round(d.largura(enunciado) * 0.75f);
		int mx = r[0] + r[2] / 2, topo = r[1] + 3;
		//riscos que somem dos dois lados ate o enunciado
		int rg = Math.max(0, (r[2] - tw) / 2 - 6);
		if (rg > 4) {
			d.gradH(r[0], topo, r[0] + rg, topo + 1, Cores.alfa(0xFFEBC568, 0.0f), Cores.alfa(0xFFEBC568, 0.7f));
			d.gradH(r[0] + r[2] - rg, topo, r[0] + r[2], topo + 1, Cores.alfa(0xFFEBC568, 0.7f), Cores.alfa(0xFFEBC568, 0.0f));
		}
		d.textoEscala(d.caber(enunciado, Math.round((r[2] - 4) / 0.75f)), mx, r[1], 0.75f, 0xFFEBC568, true, 1);
	}

	//um time: um card por membro, depois o clarao do round, a moldura do vencedor ou o escurecido do perdedor.
	private static void lado(Pincel d, int[] r, TransmissaoLayout.Membro[] membros, Lado lado, boolean esquerda, Quadro q) {
		long now = d.agoraMs();
		for (int i = 0; i < membros.length; i++) lutador(d, membros[i], membro(lado, i), lado, esquerda, membros.length == 1, now, q.vencedor);
		int rx = r[0], ry = r[1], rw = r[2], rh = r[3];
		//clarao do round recem-ganho
		if (lado.brilhoRound > 0.01f) {
			d.luz(rx + 1, ry + 1, rx + rw - 1, ry + rh - 1, Cores.alfa(0xFFEBC568, 0.16f * lado.brilhoRound));
			d.anel(rx, ry, rw, rh, 4, Cores.alfa(0xFFEBC568, 0.75f * lado.brilhoRound));
		}
		if (lado.venceu) { //moldura que pulsa + clarao quente
			// p runs 0..1 with a 700 ms period.
			float p = (float) (0.5 + 0.5 * Math.sin(now / 700.0 * Math.PI * 2));
			d.anel(rx - 1, ry - 1, rw + 2, rh + 2, 4, Cores.alfa(0xFFEBC568, 0.55f + 0.40f * p));
			d.halo(rx + rw / 2f, ry + rh / 2f, rw * 0.55f, rh * 0.9f, 0xFFEBC568, 0.1f + 0.06f * p);
		} else if (lado.perdeu) d.fill(rx, ry, rx + rw, ry + rh, 0x8C070D15);
	}

	private static void lutador(Pincel d, TransmissaoLayout.Membro T, Lutador l, Lado lado, boolean esquerda, boolean solo, long now, String vencedor) {
		//moldura do retrato: seguido, transformado na cor da forma, ou neutra
		int[] rt = T.retrato;
		// seguido takes precedence over transformado.
		int moldura = l.seguido ? 0xFF94CFE2 : l.transformado ? Cores.alfa(0xFF000000 | l.corForma, 0.9f) : Cores.alfa(0xFF2A3E50, 1f);
		d.anel(rt[0] - 1, rt[1] - 1, rt[2] + 2, rt[3] + 2, 2, moldura);
		if (l.caiu || !l.presente) d.fill(rt[0], rt[1], rt[0] + rt[2], rt[1] + rt[3], l.caiu ? 0xA0140A0C : 0x70070D15); //mancha quando caiu ou ausente
		if (l.caiu) d.linha(rt[0] + 1, rt[1] + rt[3] - 1, rt[0] + rt[2] - 1, rt[1] + 1, 1.4f, Cores.alfa(0xFFE58A80, 0.95f)); //risco no retrato de quem caiu
		int[] nm = T.nome; //fora do solo o nome cede espaco a forma (no maximo metade)
		// outside solo the name gives up the form width plus 6, at most half; e.g. nm[2]=120 and a
		// 40 px form (30 at 0.75) leave 84.
		int nw = solo ? nm[2] : nm[2] - Math.min(nm[2] / 2, Math.round(d.largura(l.forma)*0.75f) + 6);
		//tag do cla: sai antes de cortar demais o nome
		String selo = (l.cla != null && !l.cla.isEmpty()) ? "[" + l.cla + "]" : "";
		int sx0 = selo.isEmpty() ? 0 : d.largura(selo);
		String ov; //nome efetivamente desenhado
		// the tag stays whole when name + 4 + tag fits; else the name is cut only if the tag takes
		// at most a third of nw; otherwise the tag is dropped and the name gets all of nw.
		if (sx0 > 0 && d.largura(l.nome) + 4 + sx0 <= nw) ov = l.nome;
		else if (sx0 > 0 && sx0 <= nw / 3) ov = d.caber(l.nome, nw - sx0 - 4);
		else { ov = d.caber(l.nome, nw); selo = ""; sx0 = 0; }
		// measured on the drawn, possibly cut, name so the tag and the underline follow its real
		// end.
		int nwRes = d.largura(ov);
		int nc = l.caiu ? 0xFF5C6E7E : 0xFFE4EDF3;
		if (esquerda) {
			d.texto(ov, nm[0], nm[1], nc, true, 0);
			if (sx0 > 0) d.texto(selo, nm[0] + nwRes + 4, nm[1], 0xFF8C9DAC, false, 0);
			if (l.seguido) d.fill(nm[0], nm[1] + 9, nm[0] + nwRes, nm[1] + 10, Cores.alfa(0xFF94CFE2, 0.9f));
		} else {
			int nx = nm[0] + nm[2]; d.texto(ov, nx, nm[1], nc, true, 2);
			if (sx0 > 0) d.texto(selo, nx - nwRes - 4, nm[1], 0xFF8C9DAC, false, 2);
			if (l.seguido) d.fill(nx - nwRes, nm[1] + 9, nx, nm[1] + 10, Cores.alfa(0xFF94CFE2, 0.9f));
		}
		// absent fighters get empty bars with the light sweep instead of values; joints and the
		// low pulse are off once the fighter fell.
		barra(d, T.vida, l.presente ? l.vida : 0, l.presente ? l.vidaFantasma : 0, l.vidaDano, l.vidaCura, corVida(l.vida), esquerda, !l.caiu, l.presente, now);
		// ki passes its own value as ghost and no flash or glow, so it never shows a trail.
		barra(d, T.ki, l.presente ? l.ki : 0, l.presente ? l.ki : 0, 0, 0, KI, esquerda, false, l.presente, now);
		//rotulo da forma; no solo reparte a linha com o texto da vida ou a faixa do vencedor
		int[] fm = T.forma;
		int fc = l.transformado ? Cores.clarear(0xFF000000 | l.corForma, 0.3f) : 0xFF8C9DAC;
		boolean venceu = solo && lado.venceu && vencedor != null && !vencedor.isEmpty();
		//texto da vida so no solo presente que nao venceu
		String vt = (solo && l.presente && !venceu) ? l.vidaTexto : "";
		//largura reservada a direita da forma
		int rr = venceu ? (d.largura(vencedor) + 14) : vt.isEmpty() ? 0 : Math.round(d.largura(vt) * 0.75f) + 4;
		if (solo) {
			// the width is divided by 0.75 because the text is drawn at 0.75; e.g. 60 px free
			// allows 80 unscaled.
			String fv = d.caber(l.forma, Math.round((fm[2] - rr) / 0.75f));
			if (esquerda) {
				d.textoEscala(fv, fm[0], fm[1], 0.75f, fc, false, 0);
				if (rr > 0) d.textoEscala(vt, fm[0] + fm[2], fm[1], 0.75f, l.vida < 0.25f ? 0xFFFF5A4E : 0xFFE4EDF3, false, 2);
			} else {
				d.textoEscala(fv, fm[0] + fm[2], fm[1], 0.75f, fc, false, 2);
				if (rr > 0) d.textoEscala(vt, fm[0], fm[1], 0.75f, l.vida < 0.25f ? 0xFFFF5A4E : 0xFFE4EDF3, false, 0);
			}
			if (venceu) { //faixa dourada com o texto do vencedor
				int ww = rr - 4, fx = esquerda ? fm[0] + fm[2] - ww : fm[0], wy = fm[1] - 2;
				d.plate(fx, wy, ww, 10, 3, 0xFFB98F2E);
				d.gradV(fx + 1, wy + 1, fx + ww - 1, wy + 9, 0xFFF6DE97, 0xFFB98F2E);
				d.texto(vencedor, fx + ww / 2f, wy + 1, 0xFF1A1508, false, 1);
			}
		} else if (!l.forma.isEmpty()) { //fora do solo: so a forma, no maximo metade da largura
			int fw = Math.min(fm[2] / 2, Math.round(d.largura(l.forma) * 0.75f));
			String fv = d.caber(l.forma, Math.round(fw / 0.75f));
			if (esquerda) d.textoEscala(fv, fm[0] + fm[2], fm[1], 0.75f, fc, false, 2);
			else d.textoEscala(fv, fm[0], fm[1], 0.75f, fc, false, 0);
		}
		//troca de forma: uma linha clara atravessa o card na cor da forma nova, com rastro atras e halo no retrato
		if (l.trocaForma >= 0f && l.trocaForma < 1f) {
			float t = l.trocaForma;
			int bx = Math.min(rt[0], nm[0]) - 1;
			int ex = Math.max(rt[0] + rt[2], nm[0] + nm[2]) + 1;
			int by = rt[1] - 1;
			int by2 = Math.max(rt[1] + rt[3], fm[1] + fm[3]) + 1;
			// the cut sweeps from bx to ex on the left card and the opposite way on the right;
			// e.g. bx=10, ex=110, t=0.25 gives 35 or 85.
			int tx = Math.round(esquerda ? bx + (ex - bx) * t : ex - (ex - bx) * t);
			int c1 = 0xFF000000 | l.corForma;
			int clr = Cores.clarear(c1, 0.55f);
			// strength fades from 1 at the start to 0.4 at the end.
			float a = 1f - t * 0.6f;
			int w2 = 26, w1 = 9;
			//rastro limitado a altura do card
			int y1 = by; int y2 = by2;
			// the trail sits behind the cut, left of it on the left card and right of it on the
			// right, clipped to bx..ex.
			int a0 = esquerda ? Math.max(bx, tx - w2) : tx, a1 = esquerda ? tx : Math.min(ex, tx + w2);
			if (a1 > a0) d.gradH(a0, y1, a1, y2, Cores.alfa(c1, esquerda ? 0.0f : 0.22f * a), Cores.alfa(c1, esquerda ? 0.22f * a : 0.0f));
			int e0 = Math.max(bx, tx - w1), e1 = Math.min(ex, tx + w1); //linha clara dos dois lados do corte
			if (tx > e0) d.gradH(e0, y1, tx, y2, Cores.alfa(clr, 0.0f), Cores.alfa(clr, 0.55f * a));
			if (e1 > tx) d.gradH(tx, y1, e1, y2, Cores.alfa(clr, 0.55f * a), Cores.alfa(clr, 0.0f));
			d.halo(tx, (y1 + y2) / 2f, w1 * 1.6f, (y2 - y1) * 0.75f, c1, 0.35f * a);
			//o retrato acende e apaga ao longo da troca
			d.halo(rt[0] + rt[2] / 2f, rt[1] + rt[3] / 2f, rt[2] * 0.9f, rt[3] * 0.9f, c1, 0.5f * (1f - t));
		}
	}

	//cor da vida: VIDA ate a metade, mistura ate VIDA_MEIO em 0.25, depois ate VIDA_BAIXA.
	public static int corVida(float pc) {
		if (pc >= 0.5f) return VIDA;
		// between 0.25 and 0.5 the weight runs from 0 to 1; e.g. pc=0.375 gives 0.5.
		if (pc >= 0.25f) return Cores.mix(VIDA_MEIO, VIDA, (pc - 0.25f) / 0.25f);
		// negative values are pinned to 0 by max, so the weight stays in 0..1.
		return Cores.mix(VIDA_BAIXA, VIDA_MEIO, Math.max(0f, pc) / 0.25f);
	}

	//barra na calha, crescendo da borda do lado. [fantasma]: rastro do que se perdeu. [dano]: clarao. [cura]: brilho na ponta.
	//[cintilar]: juntas a cada 25% e pulso abaixo de 25%. Sem [cheio] so corre uma varredura de luz.
	static void barra(Pincel d, int[] r, float pc, float fantasma, float dano, float cura, int cor, boolean esquerda, boolean cintilar, boolean cheio, long now) {
		int x = r[0], y = r[1], aw = r[2], ah = r[3];
		// corner radius is ah/3 capped at 2, so bars under 3 px get square corners.
		d.plate(x, y, aw, ah, Math.min(2, ah / 3), CALHA);
		if (!cheio) {
			//varredura de luz que atravessa a barra a cada 2.4s
			int busy = x + 1 + Math.round((aw - 2) * ((now % 2400L) / 2400f));
			int lw = Math.max(8, aw / 6);
			int c0 = Math.max(x + 1, busy - lw), c1 = Math.min(x + aw - 1, busy + lw);
			if (busy > c0) d.gradH(c0, y + 1, busy, y + ah - 1, 0x00FFFFFF, 0x1EFFFFFF);
			if (c1 > busy) d.gradH(busy, y + 1, c1, y + ah - 1, 0x1EFFFFFF, 0x00FFFFFF);
			return;
		}
		//mede no interno (sem a borda da calha)
		int iw = aw - 2;
		float pr = clamp(pc);
		// the ghost is never shorter than the current value, so the ghost strip only shows when
		// fantasma > pc.
		float prev = Math.max(pr, clamp(fantasma));
		// widths measure the inner part; e.g. aw=102 gives iw=100, and pc=0.37 gives pw=37.
		int pw = Math.round(iw * pr), gw = Math.round(iw * prev);
		// on the right side the bar grows from the right edge inward, so its start is x+aw-1 minus
		// the width.
		int rx = esquerda ? x + 1 : x + aw - 1 - gw;
		int rx2 = esquerda ? x + 1 + gw : x + aw - 1;
		int fx = esquerda ? x + 1 : x + aw - 1 - pw;
		int fx2 = esquerda ? x + 1 + pw : x + aw - 1;
		//fantasma da vida entre o valor atual e o anterior
		if (gw > pw) d.gradV(esquerda ? fx2 : rx, y + 1, esquerda ? rx2 : fx, y + ah - 1, FANTASMA, Cores.escurecer(FANTASMA, 0.55f));
		if (pw > 0) {
			if (ah >= 4) { //topo clareado, base escurecida
				// split at about 2/5 of the inner height, at least 1 px; e.g. ah=12 gives mid=y+5.
				int mid = y + 1 + Math.max(1, (ah - 2) * 2 / 5);
				d.gradV(fx, y + 1, fx2, mid, Cores.mix(cor, 0xFFF3FFF6, 0.45f), cor);
				d.gradV(fx, mid, fx2, y + ah - 1, cor, Cores.mix(cor, 0xFF082839, 0.5f));
			} else d.fill(fx, y + 1, fx2, y + ah - 1, cor);
			if (ah >= 5) d.fill(fx, y + 1, fx2, y + 2, 0x55FFFFFF); //fio de luz no topo
			if (dano > 0.01f) d.luz(fx, y + 1, fx2, y + ah - 1, Cores.alfa(0xFFFFFFED, 0.35f * dano)); //clarao do dano
			if (cura > 0.01f) d.halo(esquerda ? fx2 : fx, y + ah / 2f, 5f, ah, cor, 0.35f * cura); //brilho na ponta ao curar
			// no tip tick when the bar is practically full.
			if (pr < 0.995f) { //risco claro na ponta da barra
				int sx = esquerda ? fx2 - 1 : fx;
				d.fill(sx, y + 1, sx + 1, y + ah - 1, 0xE6FFFFFF);
			}
		}
		//juntas verticais a cada 25%
		if (cintilar && iw > 40)
			for (int i = 1; i < 4; i++) {
				// joints land on the inner quarters; e.g. iw=100 puts them at x+26, x+51 and x+76.
				int mx = x + 1 + Math.round(iw * i / 4f);
				d.fill(mx, y + 1, mx + 1, y + ah - 1, 0x70060A10);
			}
		//pulso quando a barra esta abaixo de 25%
		if (cintilar && pr < 0.25f) {
			// faster pulse, 380 ms period.
			float p = (float) (0.5 + 0.5 * Math.sin(now / 380.0 * Math.PI * 2));
			d.anel(x - 1, y - 1, aw + 2, ah + 2, 2, Cores.alfa(0xFFFF5A4E, 0.35f + 0.5f * p));
		}
	}

	//===================================================================
	//o MEIO: relogio + losangos de round
	//===================================================================

	private static void meio(Pincel d, Quadro q) {
		TransmissaoLayout.Resultado res = q.R;
		//sem partida nao pinta o relogio
		if (q.v != null) PlacarPintor.relogioCaixa(d, res.relogio, q.v, q.servidorAgora, res.escalaRelogio);
		losangos(d, res.losangosA, q.a, res.losango);
		losangos(d, res.losangosB, q.b, res.losango);
		//fio vertical dourado no centro do relogio, na altura dos losangos
		if (res.losangosA.length > 0) {
			// only side A's first diamond sets the height of the line, and the line is skipped
			// when A has no diamonds even if B has some.
			int[] last = res.losangosA[0];
			int lcx = res.relogio[0] + res.relogio[2] / 2;
			d.gradV(lcx, last[1] - 1, lcx + 1, last[1] + last[3] + 1, Cores.alfa(0xFFEBC568, 0.55f), Cores.alfa(0xFFEBC568, 0.05f));
		}
	}

	//losangos de UM lado: round ganho eh losango dourado cheio com a letra do tipo (K, R, T); o vazio fica SO no contorno.
	private static void losangos(Pincel d, int[][] pos, Lado lado, int s) {
		byte[] rounds = lado.rounds;
		for (int i = 0; i < pos.length; i++) {
			int[] p = pos[i];
			if (i < rounds.length) {
				// only the last won round animates, and only while pop is in [0,1); any other pop
				// draws it still.
				boolean novo = i == rounds.length - 1 && lado.pop >= 0f && lado.pop < 1f;
				float e = novo ? sai(lado.pop) : 1f;
				// the new diamond starts at 1.9x and shrinks to 1x; e.g. pop=0.5 gives e=0.875 and
				// pe about 1.11.
				float pe = novo ? 1.9f - 0.9f * e : 1f;
				// an unknown mark still draws the gold diamond, just without a letter.
				String letra = switch (rounds[i]) { case 1 -> "K"; case 2 -> "R"; case 3 -> "T"; default -> ""; };
				if (novo) d.halo(p[0] + s / 2f, p[1] + s / 2f, s * 1.8f, s * 1.8f, 0xFFEBC568, 0.6f * (1f - e)); //clarao de entrada que recua
				d.escala(p[0] + s / 2f, p[1] + s / 2f, pe, () -> {
					d.losango(p[0], p[1], s, 0xFFEBC568);
					if (!letra.isEmpty() && s >= 7) d.textoEscala(letra, p[0] + s / 2f + 0.5f, p[1] + (s - 4.2000003f) / 2f, 0.6f, 0xFF1A1508, false, 1);
				});
			} else d.losangoContorno(p[0], p[1], s, Cores.alfa(0xFF8C9DAC, 0.8f));
		}
	}

	//===================================================================
	//BAIXO: rotulo + elos + prova
	//===================================================================

	private static void baixo(Pincel d, Quadro q) {
		TransmissaoLayout.Resultado R = q.R;
		int[] rl = R.rotulo;
		if (rl[2] > 0 && !q.rotulo.isEmpty()) d.texto(d.caber(q.rotulo, rl[2]), rl[0] + rl[2] / 2f, rl[1], q.corRotulo, true, 1);
		//elo de cada lado, so quando ha degrau
		if (R.eloA != null && q.a.degrau >= 0) elo(d, R.eloA, q.a, true);
		if (R.eloB != null && q.b.degrau >= 0) elo(d, R.eloB, q.b, false);
		//prova centrada, com halo que pulsa
		if (R.prova != null && !q.prova.isEmpty()) {
			int[] sx = R.prova;
			float mx = sx[0] + sx[2] / 2f;
			float pv = (float) (0.5 + 0.5 * Math.sin(d.agoraMs() / 900.0 * Math.PI * 2));
			d.halo(mx, sx[1] + 4, sx[2] * 0.45f, 5f, q.corProva, 0.1f + 0.1f * pv);
			d.textoEscala(d.caber(q.prova, Math.round((sx[2] - 6) / 0.75f)), mx, sx[1] + 1, 0.75f, q.corProva, true, 1);
		}
	}

	public static int larguraElo(Pincel d, String elo, String pdl) {
		// must match the width built in elo(): 13 for emblem and gap, elo at full size, pdl with
		// its separator at 0.75.
		return (elo == null || elo.isEmpty()) ? 0 : 13 + d.largura(elo) + ((pdl == null || pdl.isEmpty()) ? 0 : Math.round(d.largura(" · " + pdl) * 0.75f));
	}

	//elo: emblema pequeno + rotulo na cor do elo e, se couber, o pdl em escala menor; senao so o rotulo cortado.
	private static void elo(Pincel d, int[] r, Lado lado, boolean esquerda) {
		int tc = RanqArte.elo(lado.degrau, lado.celestial).cor();
		String pdl = lado.pdl.isEmpty() ? "" : " · " + lado.pdl;
		int ew = d.largura(lado.elo), pw = pdl.isEmpty() ? 0 : Math.round(d.largura(pdl) * 0.75f);
		int cw = 13 + ew + pw;
		// the right side aligns to the right edge; min keeps x0 from going left of r[0] when the
		// content is wider.
		int x0 = esquerda ? r[0] : r[0] + r[2] - Math.min(cw, r[2]);
		RanqArte.emblemaPequeno(d, x0, r[1], 10f, lado.degrau, lado.celestial);
		int budget = r[2] - 13; //largura para o texto depois do emblema
		// when elo plus pdl does not fit, pdl is dropped and only the elo label is cut to the
		// budget.
		if (ew + pw <= budget) {
			d.texto(lado.elo, x0 + 13, r[1] + 1, tc, true, 0);
			if (pw > 0) d.textoEscala(pdl, x0 + 13 + ew, r[1] + 2, 0.75f, 0xFF8C9DAC, false, 0);
		} else d.texto(d.caber(lado.elo, budget), x0 + 13, r[1] + 1, tc, true, 0);
	}

	//===================================================================
	//math
	//===================================================================

	public static float clamp(float v) { return Float.isFinite(v) ? Math.max(0f, Math.min(1f, v)) : 0f; }
	/**
	 * ease-out cubic after clamp, so NaN or infinite input counts as 0; e.g. k=0.5 gives 1 - 0.125
	 * = 0.875, fast at first and settling at 1.
	 */
	public static float sai(float k) { k = clamp(k); return 1f - (1f - k) * (1f - k) * (1f - k); }
}

package com.dragonminez.champions.artefatos.client.ui;

import com.dragonminez.champions.artefatos.ArtefatosRegras;
import com.dragonminez.champions.artefatos.PecaArtefato;
import com.dragonminez.champions.artefatos.client.ArtefatosClienteEstado;
import com.dragonminez.champions.linhagem.client.menu.LinhagemPincel;
import com.dragonminez.client.gui.character.util.BaseMenuScreen;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

@OnlyIn(Dist.CLIENT)
public class ArtefatosScreen extends BaseMenuScreen {

	private ArtefatosModelo m;

	private record Evento(String tipo, String peca, String slot, String texto, int cor, long t0) {}

	private boolean comparar = true;
	private String sel;
	private String slotSel;
	private int zona = 1;
	private int focoAcao;
	private boolean teclado;
	private List<ArtefatosClienteEstado.PecaView> lista = List.of();
	private float rolGrade;
	private float rolGradeAlvo;
	private final List<Evento> eventos = new ArrayList<>();
	private String hover;
	private ArtefatosLayout.Resultado R;
	private final List<int[]> corpoRects = new ArrayList<>();
	private final List<String> corpoIds = new ArrayList<>();
	private int[] depositarRect, limparRect, travaRect, retirarRect;


	private void progressoChip(LinhagemPincel pincel, String conjunto, int x, int y, int w, int corAtiva) {
		ArtefatosClienteEstado.ConjuntoDef c = m.conjunto(conjunto);
		ArtefatosClienteEstado.ConjuntoView v = m.progresso(conjunto);
		int pecas = v == null ? 0 : v.pecas();
		// A missing progress view counts as zero pieces. Nothing is drawn without a set definition
		// or at least one piece.
		if (c == null || pecas <= 0) return;
		// The segment count is the larger of the passive and bonus thresholds, at least 1. Each
		// segment takes an equal share of the width minus 1px gaps, and the bar is centred. For
		// example, w=50 with 4 segments gives seg=(50-3)/4=11, a total of 47, and x0=x+1.
		int marcos = Math.max(1, Math.max(c.pecasPassiva(), c.pecasBonus()));
		int seg = Math.max(1, (w - (marcos - 1)) / marcos);
		int x0 = x + (w - (seg * marcos + (marcos - 1))) / 2;
		boolean ativa = v.passivaAtiva();
		for (int i = 0; i < marcos; i++) {
			int px = x0 + i * (seg + 1);
			// Segments below the piece count are lit, gold when the passive is active and corAtiva
			// otherwise. The rest are dim.
			int cor = i < pecas ? (ativa ? LinhagemPincel.clarear(0xFFEBC568, 0.15F) : corAtiva) : LinhagemPincel.alpha(0xFF8C9DAC, 0.22F);
			pincel.fill(px, y, px + seg, y + 2, cor);
		}
	}

	private void grade(LinhagemPincel pincel, GuiGraphics g, long agora, float pt) {
		int[] area = R.grade;
		if (lista.isEmpty()) {
			boolean vaziaTotal = m.todas.isEmpty();
			String msg = t(vaziaTotal ? "artefatos.ui.vazio.colecao" : "artefatos.ui.vazio.filtro");
			List<String> linhas = ArtefatosLayout.quebrar(this::largura, msg, area[2] - 20);
			// The message is centred vertically and moved up 8px when the clear-filter chip is
			// drawn below it.
			int y = area[1] + area[3] / 2 - linhas.size() * 5 - (vaziaTotal ? 0 : 8);
			for (int i = 0; i < linhas.size(); i++)
				pincel.texto(linhas.get(i), area[0] + area[2] / 2, y + i * 10, 0xFF8C9DAC, true, 1);
			if (!vaziaTotal) {
				String lab = t("artefatos.ui.filtro.limpar");
				int lw = largura(lab) + 16;
				int x = area[0] + (area[2] - lw) / 2;
				int ry = y + linhas.size() * 10 + 6;
				// The clear-filter rect exists only when a filter hides every piece. It is null in
				// every other path, so a stale rect cannot take clicks.
				limparRect = new int[]{x, ry, lw, 14};
				chip(pincel, limparRect, "limpar", lab, false, pt);
			} else limparRect = null;
			return;
		}
		limparRect = null;
		int altura = ArtefatosLayout.alturaGrade(R, lista.size());
		int scrollMax = Math.max(0, altura - area[3]);
		// The target scroll is clamped every frame so it stays in range when the list shrinks. The
		// animated value is only clamped for drawing.
		rolGradeAlvo = Math.max(0, Math.min(scrollMax, rolGradeAlvo));
		int scroll = Math.round(Math.max(0, Math.min(scrollMax, rolGrade)));
		ArtefatosClienteEstado.PecaView equipApoio = selecionada();

		pincel.recorte(area[0] - 3, area[1], area[2] + 6, area[3], () -> {
			for (int i = 0; i < lista.size(); i++) {
				int[] c = ArtefatosLayout.celula(R, i, scroll);
				// Cells lying wholly above or below the visible area are skipped.
				if (c[1] + c[3] < area[1] || c[1] > area[1] + area[3]) continue;
				celula(pincel, g, lista.get(i), c, equipApoio, agora, pt);
			}
		});

		if (scrollMax > 0) {
			// Thumb height is proportional to the visible share and at least 10px. For example, a
			// 100px area over 400px of content gives a 25px thumb.
			int bh = Math.max(10, Math.round((float) (area[3] * area[3]) / altura));
			// Maps scroll 0..scrollMax onto 0..(area height - thumb height).
			int by = area[1] + Math.round((float) ((area[3] - bh) * scroll) / scrollMax);
			int bx = area[0] + area[2] + 2;
			pincel.fill(bx, area[1], bx + 1, area[1] + area[3], LinhagemPincel.alpha(0xFF8C9DAC, 0.15F));
			pincel.fill(bx - 1, by, bx + 1, by + bh, LinhagemPincel.alpha(0xFFEBC568, 0.7F));
		}
	}

	private void celula(LinhagemPincel pincel, GuiGraphics g, ArtefatosClienteEstado.PecaView p, int[] c, ArtefatosClienteEstado.PecaView equipApoio, long agora, float pt) {
		String id = "peca:" + p.uuid();
		boolean ehSel = p.uuid().equals(sel);
		boolean foco = teclado && zona == 1 && ehSel;
		float hov = anim(id, id.equals(hover) ? 1f : 0f, pt, 22f);
		int x = c[0], y = c[1], t = c[2];
		int cor = m.corRaridade(p.raridade());
		float a = pincel.ga;

		// Destaca a peça equipada do mesmo tipo da peça selecionada na bolsa
		if (comparar && equipApoio != null && !m.equipada(equipApoio) && m.equipada(p) && p.tipo().equals(equipApoio.tipo()))
			pincel.focusRing(x - 2, y - 2, t + 4, t + 4, 4, LinhagemPincel.alpha(0xFF94CFE2, 0.55F));

		ArtefatosIcones.pecaNoLadrilho(g, p.conjunto(), m.familia(p.conjunto()), p.tipo(), p.raridade(), cor, x, y, t, true, a);
		if (hov > 0.01f) pincel.plate(x, y, t, t, 4, LinhagemPincel.alpha(0xFFE4EDF3, 0.07F * hov));

		// The level is drawn at the bottom-right corner of the cell.
		pincel.texto(String.valueOf(p.nivel()), x + t - 2, y + t - 9, 0xFFE4EDF3, true, 2);

		if (m.equipada(p)) {
			// A 6-row corner triangle in the top-left marks equipped pieces.
			for (int i = 0; i < 6; i++) pincel.fill(x + 1, y + 1 + i, x + 7 - i, y + 2 + i, LinhagemPincel.alpha(0xFFEBC568, 0.95F));
		}
		if (p.bloqueada()) ArtefatosIcones.desenhar(g, ArtefatosIcones.ui("bloqueado"), x + 1, y + t - 9, 8, a);
		if (p.revelacoesDisponiveis() > 0) {
			pincel.losango(x + t - 6, y + 1, 5, 0xFF94CFE2);
		}


		for (Evento ev : eventos) {
			if (!p.uuid().equals(ev.peca()) || ev.tipo().equals("slot")) continue;
			// Each flash fades linearly over 450 ms. Events of type "slot" are not drawn on grid
			// cells.
			float k = clamp01((agora - ev.t0()) / 450.0);
			if (k < 1f) pincel.somando(() -> pincel.plate(x, y, t, t, 4, LinhagemPincel.alpha(ev.cor(), 0.35F * (1f - k))));
		}
		if (ehSel) {
			pincel.focusRing(x - 2, y - 2, t + 4, t + 4, 5, LinhagemPincel.alpha(LinhagemPincel.clarear(0xFFEBC568, 0.3F), 0.95F));
			pincel.focusRing(x - 3, y - 3, t + 6, t + 6, 6, LinhagemPincel.alpha(LinhagemPincel.clarear(0xFFEBC568, 0.3F), foco ? 0.95F : 0.5F));
		} else if (hov > 0.01f) {
			pincel.focusRing(x - 1, y - 1, t + 2, t + 2, 5, LinhagemPincel.alpha(0xFFE4EDF3, 0.7F * hov));
		}
	}

	private void rodapeCentro(LinhagemPincel pincel, float pt) {
		int[] r = R.rodapeCentro;
		int n = m.v.bolsa() == null ? 0 : m.v.bolsa().size();
		String cap = t("artefatos.ui.capacidade", n, m.v.capacidade());
		// A capacity of 0 or less never counts as full.
		boolean cheia = m.v.capacidade() > 0 && n >= m.v.capacidade();
		pincel.texto(cap, r[0] + 2, r[1], cheia ? 0xFFEB9B7D : 0xFF8C9DAC);
		int no = artefatosNoInventario();
		depositarRect = null;
		if (no > 0) {
			String lab = "+ " + t("artefatos.ui.acao.depositar") + " (" + no + ")";
			// The deposit chip may only use the width left after the capacity text. Below 41px it
			// is not drawn and depositarRect stays null.
			int lw = Math.min(r[2] - largura(cap) - 12, largura(lab) + 10);
			if (lw > 40) {
				depositarRect = new int[]{r[0] + r[2] - lw, r[1] - 2, lw, 11};
				float hov = anim("depositar", "depositar".equals(hover) ? 1f : 0f, pt, 18f);
				pincel.plate(depositarRect[0], depositarRect[1], lw, 11, 2, LinhagemPincel.alpha(0xFFEBC568, 0.10F + 0.10F * hov));
				pincel.texto(caber(lab, lw - 6), depositarRect[0] + lw / 2, r[1], LinhagemPincel.mix(LinhagemPincel.clarear(0xFFEBC568, 0.2F), 0xFFE4EDF3, hov), false, 1);
			}
		}
	}

	/**
	 * Counts tagged stacks, not items, so a stack counts once. Returns 0 when there is no player.
	 */
	private static int artefatosNoInventario() {
		var p = Minecraft.m_91087_().f_91074_;
		if (p == null) return 0;
		int n = 0;
		for (ItemStack st : p.m_150109_().f_35974_)
			if (PecaArtefato.temTag(st)) n++;
		return n;
	}

	private record Botao(String id, String rotulo, List<ArtefatosClienteEstado.Custo> custos, boolean ativo, String motivo, int tint) {}

	private void direita(LinhagemPincel pincel, GuiGraphics g, long agora, float pt) {
		// Body hit areas are rebuilt each frame and cleared before any early return.
		corpoRects.clear();
		corpoIds.clear();
		ArtefatosClienteEstado.PecaView p = selecionada();
		int[] cab = R.cabDir;
		if (p == null && slotSel != null) {
			slotVazio(pincel, g);
			return;
		}
		if (p == null) {
			tituloPainel(pincel, cab, t("artefatos.ui.painel.detalhe"), cab[2] - 8, 0xFFE4EDF3);
			int[] corpo = R.corpo;
			List<String> hint = ArtefatosLayout.quebrar(this::largura, t("artefatos.ui.vazio.detalhe"), corpo[2] - 12);
			for (int i = 0; i < hint.size(); i++) pincel.texto(hint.get(i), corpo[0] + corpo[2] / 2, R.direita[1] + R.direita[3] / 2 - 10 + i * 10, 0xFF8C9DAC, true, 1);
			botoes(pincel, null, agora, pt);
			return;
		}
		int cor = m.corRaridade(p.raridade());
		int corConjunto = m.corConjunto(p.conjunto());
		int b = cab[3] - 6;
		int bx = cab[0] + cab[2] - 3 - b;
		travaRect = new int[]{bx, cab[1] + 3, b, b};
		// The remove button exists only for unequipped pieces. The title width then ends at
		// whichever button is leftmost.
		retirarRect = m.equipada(p) ? null : new int[]{bx - b - 3, cab[1] + 3, b, b};
		int w = (retirarRect != null ? retirarRect[0] : travaRect[0]) - cab[0] - 8;
		tituloPainel(pincel, cab, ArtefatosDica.nomePeca(p.conjunto(), p.tipo()), w, LinhagemPincel.clarear(cor, 0.15F));
		iconeBotao(pincel, g, travaRect, "trava", ArtefatosIcones.ui("bloqueado"), p.bloqueada(), pt);
		if (retirarRect != null) iconeBotao(pincel, g, retirarRect, "retirar", ArtefatosIcones.ui("equipar"), false, pt);

		int[] ic = R.icone;
		pincel.halo(ic[0] + ic[2] / 2f, ic[1] + ic[3] / 2f, ic[2] * 0.75f, ic[3] * 0.75f, cor, 0.18F);
		ArtefatosIcones.pecaNoLadrilho(g, p.conjunto(), m.familia(p.conjunto()), p.tipo(), p.raridade(), cor, ic[0], ic[1], ic[2], true, pincel.ga);

		int[] cx = R.cabecalhoTexto;
		String rar = nomeRaridade(p.raridade());
		pincel.texto(caber(rar, cx[2]), cx[0], cx[1] + 1, cor, true, 0);
		int rw = Math.min(cx[2], largura(rar));
		if (rw + 8 < cx[2]) pincel.texto(caber("\u00b7 " + nomeTipo(p.tipo()), cx[2] - rw - 4), cx[0] + rw + 4, cx[1] + 1, 0xFF8C9DAC);
		pincel.texto(caber(nomeConjunto(p.conjunto()), cx[2]), cx[0], cx[1] + (R.compacto ? 10 : 12), LinhagemPincel.clarear(corConjunto, 0.15F), false, 0);
		if (!R.compacto) {
			pincel.texto(caber(t("artefatos.ui.nivel.de", p.nivel(), p.nivelMax()), cx[2]), cx[0], cx[1] + 23, 0xFFE4EDF3);
			barraNivel(pincel, p, cx[0], cx[1] + 34, cx[2], agora);
		}

		corpo(pincel, g, p, agora, pt);
		botoes(pincel, p, agora, pt);
		faixaCusto(pincel, p, pt);
	}

	private String acaoEmFoco() {
		String id = hover != null && hover.startsWith("acao:") ? hover.substring(5) : null;
		// Keyboard focus index is clamped to 0..4 before indexing the action names.
		if (id == null && teclado && zona == 2) id = new String[]{"principal", "evoluir", "revelar", "rerrolar", "desmontar"}[Math.max(0, Math.min(4, focoAcao))];
		// No focused action, or "principal", falls back to "evoluir".
		return id != null && !id.equals("principal") ? id : "evoluir";
	}

	private record Item(String moeda, long quantia, boolean falta, boolean ganho) {}

	private void faixaCusto(LinhagemPincel pincel, ArtefatosClienteEstado.PecaView p, float pt) {
		int[] fx = R.faixa;
		if (fx == null || p == null || p.custos() == null) return;
		String aid = acaoEmFoco();
		Botao b = null;
		for (Botao o : botoesDe(p)) if (o.id().equals(aid)) b = o;
		int tint = aid.equals("revelar") ? 0xFF94CFE2 : aid.equals("desmontar") ? 0xFFEB9B7D : 0xFFEBC568;
		int txt = LinhagemPincel.clarear(tint, 0.25F);
		List<Item> itens = new ArrayList<>();
		String seg;
		switch (aid) {
			case "evoluir" -> {
				if (p.nivel() >= p.nivelMax()) {
					seg = t("artefatos.ui.faixa.maximo");
					txt = 0xFF8C9DAC;
					break;
				}
				// Holding shift plans up to 10 levels at once.
				ArtefatosRegras.Plano pl = ArtefatosClienteEstado.planoEvoluir(p, shift() ? 10 : 1);
				// A missing plan or one with zero levels falls back to the single-level costs sent
				// with the piece.
				if (pl != null && pl.niveis() != 0) {
					int ni = pl.niveis();
					seg = ni > 1 ? t("artefatos.ui.faixa.evoluir.varios", ni, p.nivel() + ni) : t("artefatos.ui.faixa.evoluir", p.nivel() + 1);
					if (pl.fragmentos() > 0) itens.add(new Item("fragmentos", pl.fragmentos(), false, false));
					for (Map.Entry<String, Long> e : pl.externos().entrySet()) itens.add(new Item(e.getKey(), e.getValue(), false, false));
				} else {
					seg = t("artefatos.ui.faixa.evoluir", p.nivel() + 1);
					for (ArtefatosClienteEstado.Custo c : p.custos().evoluir()) itens.add(new Item(c.moeda(), parse(c.quantia()), !c.suficiente(), false));
				}
			}
			case "revelar", "rerrolar" -> {
				seg = t("artefatos.ui.faixa." + aid);
				for (ArtefatosClienteEstado.Custo c : aid.equals("revelar") ? p.custos().revelar() : p.custos().rerrolar())
					itens.add(new Item(c.moeda(), parse(c.quantia()), !c.suficiente(), false));
			}
			case "desmontar" -> {
				seg = t("artefatos.ui.faixa.desmontar");
				itens.add(new Item("fragmentos", p.custos().fragmentosAoDesmontar(), false, true));
			}
			default -> {
				return;
			}
		}

		// Só o primeiro custo em falta decide o texto de "faltam"
		for (Item it : itens) {
			if (!it.falta()) continue;
			Long s = saldoDe(it.moeda());
			if (s != null) {
				// The missing amount is shown as at least 1. If the balance is unknown the label
				// is left unchanged, but the loop still stops.
				seg = t("artefatos.ui.faixa.faltam", formatar(Math.max(1, it.quantia() - s)));
				txt = 0xFFEB9B7D;
			}
			break;
		}
		// A disabled action greys the label unless it is already showing a shortfall.
		if (b != null && !b.ativo() && txt != 0xFFEB9B7D) txt = LinhagemPincel.alpha(0xFF8C9DAC, 0.85F);


		pincel.plate(fx[0], fx[1], fx[2], fx[3], 3, 0xE6090F16);
		pincel.fill(fx[0], fx[1] + 2, fx[0] + 1, fx[1] + fx[3] - 2, LinhagemPincel.alpha(tint, 0.9F));
		pincel.focusRing(fx[0], fx[1], fx[2], fx[3], 3, LinhagemPincel.alpha(tint, 0.22F));

		int y = fx[1] + (fx[3] - 8) / 2 + 1;
		// The suffix names the currency of the last item and is never added for a gain.
		String sufixo = !itens.isEmpty() && !itens.get(itens.size() - 1).ganho() ? " " + nomeMoeda(itens.get(itens.size() - 1).moeda()) : "";
		int larg = 0;
		String[] tx = new String[itens.size()];
		boolean mostraSufixo = false;
		int orcamento = fx[2] - 10 - Math.min(largura(seg), 44);
		// Tenta valores completos com sufixo, depois sem sufixo, por fim abreviados
		for (int tent = 0; tent < 3; tent++) {
			larg = 0;
			for (int i = 0; i < itens.size(); i++) {
				Item it = itens.get(i);
				tx[i] = (it.ganho() ? "+" : "") + (tent < 2 ? formatar(it.quantia()) : abreviar(it.quantia()));
				// Each item needs 10px for the icon plus its text, with 5px between items.
				larg += (i > 0 ? 5 : 0) + 10 + largura(tx[i]);
			}
			mostraSufixo = tent == 0 && !sufixo.isEmpty();
			if (mostraSufixo) larg += largura(sufixo);
			// The third attempt is always accepted even if it overflows.
			if (largura(seg) + 10 + larg <= fx[2] - 8 || tent == 2) break;
		}
		// The suffix is also dropped when the items exceed the budget that reserves up to 44px for
		// the label.
		if (larg > orcamento && mostraSufixo) {
			larg -= largura(sufixo);
			mostraSufixo = false;
		}
		// Items are right-aligned with a 4px margin.
		int x = fx[0] + fx[2] - 4 - larg;
		for (int i = 0; i < itens.size(); i++) {
			Item it = itens.get(i);
			if (i > 0) x += 5;
			ArtefatosIcones.desenhar(pincel.g, ArtefatosIcones.moeda(it.moeda()), x, y - 1, 9, pincel.ga);
			x += 10;
			pincel.texto(tx[i], x, y, it.falta() ? 0xFFEB9B7D : it.ganho() ? LinhagemPincel.clarear(0xFFEBC568, 0.25F) : 0xFFE4EDF3, true, 0);
			x += largura(tx[i]);
			if (mostraSufixo && i == itens.size() - 1) pincel.texto(sufixo, x, y, 0xFF8C9DAC, false, 0);
		}

		int avail = Math.max(10, fx[2] - 14 - larg);
		// When an arrow label is too wide, the text up to its first space is dropped.
		if (largura(seg) > avail && seg.contains("\u2192") && seg.indexOf(' ') > 0)
			seg = seg.substring(seg.indexOf(' ') + 1);
		pincel.texto(caber(seg, avail), fx[0] + 5, y, txt, true, 0);
	}

	private void iconeBotao(LinhagemPincel pincel, GuiGraphics g, int[] r, String id, ArtefatosIcones.Icone ic, boolean ativa, float pt) {
		float hov = anim(id, id.equals(hover) ? 1f : 0f, pt, 18f);
		// Inactive icon buttons brighten with hover, from 0.40 to 0.80 alpha.
		pincel.plate(r[0], r[1], r[2], r[3], 2, ativa ? LinhagemPincel.alpha(0xFFEBC568, 0.25F) : LinhagemPincel.alpha(0x192937, 0.40F + 0.40F * hov));
		if (ativa) pincel.focusRing(r[0], r[1], r[2], r[3], 2, LinhagemPincel.alpha(0xFFEBC568, 0.8F));
		ArtefatosIcones.desenhar(g, ic, r[0] + 1, r[1] + 1, r[2] - 2, pincel.ga * (ativa ? 1f : hov > 0.3f ? 1f : 0.7f));
	}

}

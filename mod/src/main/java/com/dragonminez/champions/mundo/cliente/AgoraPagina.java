/*
 * Builds and draws the "agora" page of the world screen. It shows a header card, one summary card
 * for each unlocked key among universos, faccoes, caminho and legado, a scrolling feed of rows,
 * and an optional today panel, all read from the JSON held by MundoCliente.
 * MundoGuiaRegras.proximo picks the next step, which highlights a card and becomes the pinned lead
 * row of the feed. fazer stores the feed area and scroll limits in static fields during drawing,
 * and rolar reads them, so scrolling only works after a frame has drawn the feed. Clicks come back
 * as "agora:" ids, which clique routes by prefix.
 */
package com.dragonminez.champions.mundo.cliente;

import com.dragonminez.client.gui.character.util.BaseMenuScreen;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

@OnlyIn(Dist.CLIENT)
final class AgoraPagina {

	private AgoraPagina() {
	}

	/**
	 * One feed row. destaque marks a lead row that is drawn taller, with a wrapping subtitle. foco
	 * links the row to HojeAgora.foco for a timed glow. tituloCurto is an optional shorter title
	 * offered when the full one is too wide.
	 */
	record Linha(int cor, String ico, Component titulo, Component sub, Component direita, Component botao, String acao, boolean destaque, String foco, Component tituloCurto) {
		/**
		 * Leaves tituloCurto null.
		 */
		Linha(int cor, String ico, Component titulo, Component sub, Component direita, Component botao, String acao, boolean destaque, String foco) {
			this(cor, ico, titulo, sub, direita, botao, acao, destaque, foco, null);
		}
		/**
		 * Plain row: not a lead row, with an empty foco so it never glows, and no short title.
		 */
		Linha(int cor, String ico, Component titulo, Component sub, Component direita, Component botao, String acao) {
			this(cor, ico, titulo, sub, direita, botao, acao, false, "", null);
		}
		/**
		 * The parameter shadows the field, so this.titulo keeps the full title while the argument
		 * becomes the short alternative.
		 */
		Linha curto(Component titulo) {
			return new Linha(cor, ico, this.titulo, sub, direita, botao, acao, destaque, foco, titulo);
		}
	}

	/**
	 * Uses the same four inputs as proximo, so the badge count and the highlighted next step come
	 * from one data snapshot.
	 */
	static int novidades() {
		return MundoGuiaRegras.pendentes(MundoCliente.paginas(), MundoCliente.universos(), MundoCliente.faccoes(), MundoCliente.legado());
	}

	static MundoGuiaRegras.Proximo proximo() {
		return MundoGuiaRegras.proximo(MundoCliente.paginas(), MundoCliente.universos(), MundoCliente.faccoes(), MundoCliente.legado());
	}

	/**
	 * Starts with the left and top edges fixed at 116 and 58, with the width running to 22 px
	 * short of the right edge.
	 */
	static void desenhar(MundoTela tela, GuiGraphics g, Font f, int gw, int gh, int mx, int my) {
		List<String> paginas = MundoCliente.paginas();
		int ax = 116;
		int ay = 58;
		int aw = gw - 22 - ax;
		// With at most one unlocked page there is nothing to summarise, so only a placeholder card
		// is drawn and the method returns early.
		if (paginas.size() <= 1) {
			MundoPincel.card(g, f, ax, ay, aw, 60, -8398616, MundoPincel.t("mundo.agora.titulo"));
			MundoPincel.escreve(g, f, MundoPincel.t("mundo.agora.vazio"), ax + 8, ay + 24, -7561812, false);
			return;
		}
		List<String> visiveis = new ArrayList<>();
		// This fixed order sets the card order, whatever order paginas holds.
		for (String chave : new String[]{"universos", "faccoes", "caminho", "legado"}) {
			if (paginas.contains(chave)) {
				visiveis.add(chave);
			}
		}
		// The layout depends on how many cards there are and whether the today panel takes space;
		// hoje() is null when it does not.
		AgoraLayout.Pagina lout = AgoraLayout.pagina(gw, gh, visiveis.size(), HojeAgora.visivel());
		MundoGuiaRegras.Proximo prox = proximo();
		HojeLayout.Ret rv = lout.voce();
		MundoPincel.card(g, f, rv.x(), rv.y(), rv.w(), rv.h(), -8398616, MundoPincel.t("mundo.agora.voce"));
		// Keys beyond the number of card slots the layout provides are not drawn.
		for (int i = 0; i < visiveis.size() && i < lout.cartoes().length; i++) {
			cartao(tela, g, f, visiveis.get(i), lout.cartoes()[i], lout.voceAlto(), prox, mx, my);
		}
		fazer(tela, g, f, lout.fazer(), prox, mx, my);
		if (lout.hoje() != null) {
			HojeAgora.desenhar(tela, g, f, lout.hoje(), lout.hojeLinha(), mx, my);
		}
	}

	/**
	 * State of one summary card. barra is a fill fraction, and a negative value means no bar.
	 * travado marks a locked card. escolher means the player still has to choose. The curto fields
	 * are shorter alternatives for narrow cards.
	 */
	record Cartao(int cor, boolean travado, boolean escolher, Component estado, Component detalhe,
				  Component detalheCurto, String acao, float barra, Component estadoCurto) {
		Cartao(int cor, boolean travado, boolean escolher, Component estado, Component detalhe,
			   Component detalheCurto, String acao, float barra) {
			this(cor, travado, escolher, estado, detalhe, detalheCurto, acao, barra, null);
		}
	}

	/**
	 * Each case checks in order: already chosen, then locked behind a saga, then data still
	 * loading (no "sagaOk" key), then a prompt to choose. The first match wins. Any key other than
	 * the first three falls through to the legado card.
	 */
	static Cartao cartaoDe(String chave) {
		List<String> paginas = MundoCliente.paginas();
		JsonObject uni = MundoCliente.universos(), uMeu = MundoTela.obj(uni, "meu");
		JsonObject fac = MundoCliente.faccoes(), fMeu = MundoTela.obj(fac, "meu");
		JsonObject leg = MundoCliente.legado(), can = MundoTela.obj(uni, "candidatura");
		return switch (chave) {
			case "universos" -> {
				int num = MundoTela.num(uMeu, "u");
				// With a universe number, the card shows its position when UniversoPagina.posicao
				// is positive; otherwise it shows the forming text with no short form.
				if (num > 0) {
					int pos = UniversoPagina.posicao(num);
					yield new Cartao(-6297912, false, false, MundoPincel.t("mundo.tab.universo", num),
						pos > 0 ? MundoPincel.t("mundo.agora.posicao", pos) : MundoPincel.t("mundo.universo.formacao.curto"),
						pos > 0 ? MundoPincel.t("mundo.agora.posicaoCurta", pos) : null, "pag:universos", -1);
				}
				if (MundoGuiaRegras.universoTravado(paginas, uni)) {
					yield new Cartao(-6297912, true, false, MundoPincel.t("mundo.agora.fechado"),
						sagaLonga(uMeu), sagaCurta(uMeu), "sagas", fracSaga(uMeu));
				}
				// Reaching this point without "sagaOk" means the unlock data has not arrived, so a
				// loading card with empty detail is shown instead of a choice prompt.
				if (!uMeu.has("sagaOk")) {
					yield new Cartao(-6297912, false, false, MundoPincel.t("mundo.trilho.carregando"), MundoPincel.c(""), null, "pag:universos", -1);
				}
				yield new Cartao(-6297912, false, true, MundoPincel.t("mundo.agora.semUniverso"),
					MundoPincel.t("mundo.agora.abertos", MundoTela.arr(uni, "ofertas").size()), null, "pag:universos", -1);
			}
			case "faccoes" -> {
				String lado = MundoTela.str(fMeu, "f");
				if (!lado.isEmpty()) {
					// The bar is rep divided by repProx, where repProx is at least 1 to avoid
					// dividing by zero. For example, rep 30 and repProx 120 give 0.25.
					int pat = MundoTela.num(fMeu, "patente");
					yield new Cartao(FaccaoPagina.cor(lado), false, false, MundoPincel.t("mundo.tab.faccao." + lado),
						MundoPincel.t("mundo.faccao.patente." + lado + "." + pat), null, "pag:faccoes",
						(float) MundoTela.num(fMeu, "rep") / Math.max(1, MundoTela.num(fMeu, "repProx")),
						MundoPincel.t("mundo.faccao.lado." + lado));
				}
				if (MundoGuiaRegras.ladoTravado(paginas, fac)) {
					yield new Cartao(-26035, true, false, MundoPincel.t("mundo.agora.fechado"),
						sagaLonga(fMeu), sagaCurta(fMeu), "sagas", fracSaga(fMeu));
				}
				if (!fMeu.has("sagaOk")) {
					yield new Cartao(-26035, false, false, MundoPincel.t("mundo.trilho.carregando"), MundoPincel.c(""), null, "pag:faccoes", -1);
				}
				yield new Cartao(-26035, false, true, MundoPincel.t("mundo.agora.semLado"),
					MundoPincel.t("mundo.agora.zOuFreeza"), null, "pag:faccoes", -1);
			}
			case "caminho" -> {
				String caminho = MundoTela.str(can, "caminho");
				// The lock check comes before the empty-path check, so a locked page shows as
				// locked even when no path is set.
				if (MundoGuiaRegras.caminhoTravado(paginas, uni)) {
					yield new Cartao(-2639617, true, false, MundoPincel.t("mundo.agora.fechado"),
						MundoPincel.t("mundo.agora.primeiroUniverso"), MundoPincel.t("mundo.agora.primeiroUniversoCurto"), "pag:universos", -1);
				}
				if (caminho.isEmpty()) {
					yield new Cartao(-2639617, false, true, MundoPincel.t("mundo.agora.semCaminho2"),
						MundoPincel.t("mundo.agora.tresCaminhos2"), null, "pag:caminho", -1);
				}
				// The bar is merito over teto, with teto at least 1. For example, 45 over 150
				// gives 0.3; the value is not clamped here.
				double merito = CaminhoPagina.merito(can, caminho);
				double teto = Math.max(1, MundoTela.dbl(can, "teto"));
				boolean posto = HerdeirosPagina.herdeiroAgora();
				boolean candidato = "candidato".equals(MundoTela.str(can, "estagio"));
				// Holding the post shows the post name. Otherwise the card shows candidate or
				// aspirant, depending on estagio, with the degrau number.
				Component estado = posto
					? MundoPincel.t("mundo.posto." + caminho)
					: MundoPincel.t(candidato ? "mundo.caminho.estado.candidato" : "mundo.caminho.estado.aspirante", MundoTela.num(can, "degrau"));
				yield new Cartao(-2639617, false, false, MundoPincel.t("mundo.caminho.curto." + caminho),
					estado, MundoPincel.t(CaminhoPagina.rotulo()), "pag:caminho", (float) (merito / teto));
			}
			default -> {
				// exig is at least 1 and marcos is capped at exig. For example, 7 marcos with 5
				// required reads "5 / 5" with a full bar. When pode is true, the bar is full
				// regardless.
				int estagio = MundoTela.num(leg, "estagio");
				boolean pode = MundoTela.bool(leg, "pode");
				int exig = Math.max(1, MundoTela.num(leg, "exigidos"));
				int marcos = Math.min(exig, MundoTela.num(leg, "marcos"));
				yield new Cartao(MundoPincel.est(estagio), false, false,
					estagio == 0 ? MundoPincel.t("mundo.legado.titulo0")
						: MundoPincel.t("mundo.legado.titulo", MundoPincel.romano(estagio)),
					pode ? MundoPincel.t("mundo.agora.legadoPronto")
						: MundoPincel.t("mundo.agora.feed.legado.sub", marcos, exig),
					pode ? MundoPincel.t("mundo.trilho.pronto") : MundoPincel.c(marcos + " / " + exig),
					"pag:legado", pode ? 1 : (float) marcos / exig,
					estagio == 0 ? MundoPincel.t("mundo.agora.jornada1") : null);
			}
		};
	}

	/**
	 * Shows the saga name with done and total counts when sagaTotal is positive, and the bare name
	 * otherwise.
	 */
	static Component sagaLonga(JsonObject m) {
		Component nome = Component.m_237115_("mundo.saga." + MundoTela.str(m, "saga"));
		int tot = MundoTela.num(m, "sagaTotal");
		return tot > 0 ? MundoPincel.t("mundo.agora.sagaProg", nome, MundoTela.num(m, "sagaFeitas"), tot)
			: MundoPincel.c(nome.getString());
	}

	static Component sagaCurta(JsonObject m) {
		int tot = MundoTela.num(m, "sagaTotal");
		return tot > 0 ? MundoPincel.t("mundo.trilho.saga", MundoTela.num(m, "sagaFeitas"), tot)
			: MundoPincel.t("mundo.trilho.travado");
	}

	/**
	 * Returns -1 when sagaTotal is 0 so the card draws no bar. Otherwise it is done over total, so
	 * 2 of 5 gives 0.4.
	 */
	static float fracSaga(JsonObject m) {
		int tot = MundoTela.num(m, "sagaTotal");
		return tot > 0 ? (float) MundoTela.num(m, "sagaFeitas") / tot : -1;
	}

	private static void cartao(MundoTela tela, GuiGraphics g, Font f, String chave, HojeLayout.Ret box,
							   boolean compacto, MundoGuiaRegras.Proximo prox, int mx, int my) {
		Cartao c = cartaoDe(chave);
		int x = box.x(), y = box.y(), w = box.w(), h = box.h(), cor = c.cor();
		// && binds tighter than ||, so there are three separate ways to be the next card: an
		// actionable step on this page, or a saga step pointing at universos or faccoes even when
		// that step is not actionable.
		boolean proxima = (prox.acionavel() && chave.equals(prox.pagina()))
			|| prox.passo() == MundoGuiaRegras.Passo.SAGA_UNIVERSO && chave.equals("universos")
			|| prox.passo() == MundoGuiaRegras.Passo.SAGA_LADO && chave.equals("faccoes");
		boolean hover = mx >= x && my >= y && mx < x + w && my < y + h;
		// p swings between 0 and 1 on a sine, with a period of 2π × 420 ms, about 2.6 s.
		float p = (float) (0.5 + 0.5 * Math.sin(System.currentTimeMillis() / 420.0));
		if (proxima && !c.travado()) {
			MundoPincel.brilhoRet(g, x, y, w, h, cor, 0.45f + 0.35f * p);
		}
		// Locked cards use fixed fills. Unlocked cards blend the card colour into the base: 0.10,
		// or 0.18 when next, plus 0.08 on hover.
		MundoPincel.plate(g, x, y, w, h, 4, c.travado()
			? (hover ? -1877597134 : 1880301354)
			: MundoPincel.a(MundoPincel.mix(-15326158, cor, (proxima ? 0.18f : 0.10f) + (hover ? 0.08f : 0f)), 0.95f));
		g.m_280509_(x + 4, y, x + Math.min(w - 4, 30), y + 1, MundoPincel.a(cor, c.travado() ? 0.30f : 0.85f));
		g.m_280509_(x, y + 5, x + 1, y + Math.min(h - 5, 22), MundoPincel.a(cor, c.travado() ? 0.20f : 0.60f));

		emblema(g, f, chave, x + 5, y + (compacto ? 16 : 14), c);
		// The text column starts 27 px in to clear the emblem, and tw leaves 4 px on the right.
		int tx = x + 27, tw = w - 31;
		MundoPincel.escreve(g, f, MundoPincel.caber(f, MundoPincel.t("mundo.agora.tile." + chave), tw),
			tx, y + 4, c.travado() ? MundoPincel.a(-7561812, 0.7f) : MundoPincel.a(cor, 0.95f), false);
		// When a short form exists, MundoPincel.melhor chooses between the long and short form for
		// width tw.
		MundoPincel.escreve(g, f, c.estadoCurto() == null ? MundoPincel.melhor(f, tw, c.estado())
			: MundoPincel.melhor(f, tw, c.estado(), c.estadoCurto()), tx, y + 14,
			c.travado() ? MundoPincel.mix(-7561812, -1774093, 0.35f) : -1774093, !c.travado());

		Component det = c.detalheCurto() == null ? MundoPincel.melhor(f, tw, c.detalhe())
			: MundoPincel.melhor(f, tw, c.detalhe(), c.detalheCurto());
		// The inline choose button replaces the detail line only in the roomy layout, when the
		// card asks for a choice and is the next target.
		boolean botao = !compacto && c.escolher() && proxima;
		if (!botao) {
			MundoPincel.escreve(g, f, det, tx, y + 24, c.escolher() ? cor : -7561812, false);
		} else {
			tela.botao(g, "agora:" + c.acao(), tx, y + 23, Math.min(tw, f.m_92852_(MundoPincel.t("mundo.agora.escolher")) + 16), 12,
				MundoPincel.t("mundo.agora.escolher"), cor, true, 1.0f, mx, my);
		}

		// The compact layout always has a bottom button, whose label depends on locked state and
		// action. It is emphasised only for a choice prompt that is also the next target.
		if (compacto) {
			if (c.barra() >= 0) {
				MundoPincel.barra(g, x + 6, y + 38, w - 12, 4, c.barra(), c.travado() ? MundoPincel.a(cor, 0.5f) : cor);
			}
			Component btn = c.travado()
				? ("sagas".equals(c.acao()) ? MundoPincel.t("mundo.agora.verSagas") : MundoPincel.t("mundo.agora.verUniverso"))
				: (c.escolher() ? MundoPincel.t("mundo.agora.escolher") : MundoPincel.t("mundo.agora.ver"));
			tela.botao(g, "agora:" + c.acao(), x + 6, y + h - 19, w - 12, 14, btn,
				c.travado() ? -7561812 : cor, true, c.escolher() && proxima ? 1.0f : 0.0f, mx, my);
		} else {
			// In the roomy layout the whole card becomes a click target with the same id as its
			// button. The arrow is omitted when the inline button sits there.
			if (!botao) {
				MundoPincel.seta(g, x + w - 8, y + 5, false, MundoPincel.a(c.travado() ? -7561812 : cor, hover ? 1.0f : 0.55f));
			}
			tela.alvos.add(new MundoTela.Alvo("agora:" + c.acao(), x, y, w, h));
		}

		if (hover) {
			// Tooltip terms use the singular for the two plural keys; caminho and legado pass
			// through unchanged.
			tela.dica(MundoGuia.termo(chave.equals("universos") ? "universo" : chave.equals("faccoes") ? "faccao" : chave));
		}
	}

	/**
	 * Reads the data again rather than using the Cartao. op dims locked icons to 0.35.
	 */
	private static void emblema(GuiGraphics g, Font f, String chave, int x, int y, Cartao c) {
		JsonObject uni = MundoCliente.universos(), uMeu = MundoTela.obj(uni, "meu");
		JsonObject fMeu = MundoTela.obj(MundoCliente.faccoes(), "meu");
		JsonObject leg = MundoCliente.legado();
		float op = c.travado() ? 0.35f : 1f;
		switch (chave) {
			case "universos" -> {
				int num = MundoTela.num(uMeu, "u");
				if (num > 0) {
					MundoPincel.anel(g, x + 9, y + 8, 9f, -6234);
					// Single-digit numbers start 2 px further right than two-digit ones so the
					// glyph stays centred in the ring.
					MundoPincel.glifoUniverso(g, num, x + (num < 10 ? 5 : 3), y + 4);
				} else {
					MundoPincel.anel(g, x + 9, y + 8, 9f, MundoPincel.a(-6297912, c.travado() ? 0.3f : 0.7f));
					MundoPincel.anel(g, x + 9, y + 8, 6f, MundoPincel.a(-6297912, c.travado() ? 0.15f : 0.3f));
				}
			}
			case "faccoes" -> {
				String lado = MundoTela.str(fMeu, "f");
				if (!lado.isEmpty()) {
					MundoPincel.icone(g, FaccaoPagina.avatar(lado), x - 1, y - 2, 20);
				} else {
					MundoPincel.icone(g, MundoTela.tab("faccao_z"), x - 2, y - 2, 12, op * 0.9f);
					MundoPincel.icone(g, MundoTela.tab("faccao_freeza"), x + 8, y + 6, 12, op * 0.9f);
				}
			}
			case "caminho" -> {
				String caminho = MundoTela.str(MundoTela.obj(uni, "candidatura"), "caminho");
				// With no path chosen, the candidate icon stands in as the default.
				MundoPincel.icone(g, MundoTela.tab("caminho_" + (caminho.isEmpty() ? "hakaishin_candidato" : caminho)),
					x, y - 1, 18, op);
			}
			default -> {
				int est = MundoTela.num(leg, "estagio");
				MundoPincel.losango(g, x + 9, y + 8, 7, MundoPincel.est(est));
				MundoPincel.escreveC(g, f, MundoPincel.c(MundoPincel.romano(est)), x + 10, y + 4, -15068666, false);
			}
		}
		// A lock badge is drawn over the lower right of the emblem for locked cards.
		if (c.travado()) {
			MundoPincel.plate(g, x + 10, y + 8, 10, 11, 2, -267379929);
			MundoPincel.cadeado(g, x + 11, y + 8, MundoPincel.mix(-11115665, -1774093, 0.3f));
		}
	}

	/**
	 * The feed area from the last fazer call that had rows; null until then. rolar uses it to test
	 * the pointer.
	 */
	private static HojeLayout.Ret lista;
	/**
	 * Offset into the scrollable rows, kept between 0 and rolagemMax.
	 */
	static int rolagem;
	static int rolagemMax;

	/**
	 * The lead row, if any, is pinned at slot 0 and the remaining rows scroll beneath it.
	 */
	private static void fazer(MundoTela tela, GuiGraphics g, Font f, HojeLayout.Ret area, MundoGuiaRegras.Proximo prox, int mx, int my) {
		MundoPincel.card(g, f, area.x(), area.y(), area.w(), area.h(), -8398616, MundoPincel.t("mundo.agora.fazer"));
		List<Linha> linhas = linhas(prox);
		// With no rows, an up-to-date message is shown, with a paragraph limit of (h - 48) / 10
		// lines and at least 1.
		if (linhas.isEmpty()) {
			MundoPincel.estrela(g, area.x() + 14, area.y() + 30, 4, -6234);
			MundoPincel.escreve(g, f, MundoPincel.caber(f, MundoPincel.t("mundo.agora.passo.emDia"), area.w() - 34),
				area.x() + 26, area.y() + 26, -1774093, true);
			MundoPincel.paragrafo(g, f, MundoPincel.t("mundo.agora.passo.emDia.txt"),
				area.x() + 10, area.y() + 42, area.w() - 20, -7561812, 10, Math.max(1, (area.h() - 48) / 10));
			return;
		}
		// Only a lead row at index 0 is reserved. For example, 7 rows with a lead row and room for
		// 5 gives cabem 4, total 6 and rolagemMax 2.
		boolean destaque = linhas.get(0).destaque();
		int reservadas = destaque ? 1 : 0;
		int total = linhas.size() - reservadas;
		int cabem = Math.max(0, AgoraLayout.linhasQueCabem(area, destaque) - reservadas);
		lista = area;
		rolagemMax = Math.max(0, total - cabem);
		// Re-clamped every frame because the feed can shrink between frames and leave rolagem past
		// the end.
		rolagem = Math.max(0, Math.min(rolagem, rolagemMax));
		if (destaque) {
			linha(tela, g, f, AgoraLayout.linha(area, 0, true), linhas.get(0), 0, mx, my);
		}
		int visiveis = Math.min(cabem, total);
		for (int i = 0; i < visiveis; i++) {
			// Slots count from the top of the area, while rows are offset by rolagem, so scrolling
			// changes content but not positions.
			linha(tela, g, f, AgoraLayout.linha(area, reservadas + i, destaque), linhas.get(reservadas + rolagem + i), reservadas + i, mx, my);
		}
		// The "more" counter is total minus visible rows, 6 − 4 = 2 in the example above, and
		// stays the same while scrolling.
		if (rolagemMax > 0 && visiveis > 0) {
			Component mais = MundoPincel.t("mundo.agora.mais", total - visiveis);
			int wm = f.m_92852_(mais);
			MundoPincel.escreveR(g, f, mais, area.dir() - 8, area.y() + 6, MundoPincel.a(-7561812, 0.85f), false);
			if (mx >= area.dir() - 10 - wm && my >= area.y() + 3 && mx < area.dir() - 4 && my < area.y() + 16) {
				tela.dica(MundoPincel.t("mundo.agora.rolar"));
			}
			HojeLayout.Ret a0 = AgoraLayout.linha(area, reservadas, destaque);
			HojeLayout.Ret aN = AgoraLayout.linha(area, reservadas + visiveis - 1, destaque);
			// The thumb height is proportional to visible over total rows, with a minimum of 8.
			// Its position is proportional to rolagem over rolagemMax. With th 80, 4 of 6 rows
			// gives hh 53, and rolagem 1 of 2 puts hy at ty + 13.
			int ty = a0.y(), th = aN.baixo() - ty, hh = Math.max(8, th * visiveis / total);
			int hy = ty + (th - hh) * rolagem / rolagemMax;
			g.m_280509_(area.dir() - 4, ty, area.dir() - 3, ty + th, MundoPincel.a(-7561812, 0.18f));
			g.m_280509_(area.dir() - 5, hy, area.dir() - 2, hy + hh, MundoPincel.a(-8398616, 0.75f));
		} else if (linhas.size() <= 2) {
			HojeLayout.Ret ult = AgoraLayout.linha(area, linhas.size() - 1, destaque);
			if (ult.baixo() + 26 < area.baixo()) {
				MundoPincel.paragrafo(g, f, MundoPincel.t("mundo.agora.aquiAparece"),
					area.x() + 10, ult.baixo() + 8, area.w() - 20, MundoPincel.a(-7561812, 0.7f), 10, 2);
			}
		}
	}

	// A negative mx scrolls regardless of the pointer position.
	static boolean rolar(double mx, double my, int dir) {
		// Refuses when nothing has been drawn yet or everything fits.
		if (lista == null || rolagemMax <= 0) {
			return false;
		}
		// The pointer must be inside the stored feed area unless mx is negative.
		if (mx >= 0 && !(mx >= lista.x() && my >= lista.y() && mx < lista.dir() && my < lista.baixo())) {
			return false;
		}
		int antes = rolagem;
		// dir is added as given, then clamped. Returning whether the value changed tells the
		// caller if the scroll was used.
		rolagem = Math.max(0, Math.min(rolagemMax, rolagem + dir));
		return rolagem != antes;
	}

	private static void linha(MundoTela tela, GuiGraphics g, Font f, HojeLayout.Ret ret, Linha l,
							  int indice, int mx, int my) {
		boolean hover = mx >= ret.x() && my >= ret.y() && mx < ret.dir() && my < ret.baixo();
		// A row glows for 3500 ms after HojeAgora.focoEm when its foco equals HojeAgora.foco. An
		// empty foco never matches.
		boolean foco = !l.foco().isEmpty() && l.foco().equals(HojeAgora.foco)
			&& System.currentTimeMillis() - HojeAgora.focoEm < 3500L;
		if (foco) {
			MundoPincel.brilhoRet(g, ret.x(), ret.y(), ret.w(), ret.h(), l.cor(),
				0.5f + 0.5f * (float) Math.sin(System.currentTimeMillis() / 160.0));
		}
		// Lead rows are tinted with their colour. Other rows alternate by slot index rather than
		// row index, so stripes stay in place when scrolling.
		MundoPincel.plate(g, ret.x(), ret.y(), ret.w(), ret.h(), 3, l.destaque()
			? MundoPincel.a(MundoPincel.mix(-15326158, l.cor(), hover ? 0.26f : 0.18f), 0.95f)
			: (hover ? 1076181577 : (indice % 2 == 0 ? 707082825 : 437856567)));
		g.m_280509_(ret.x(), ret.y() + 4, ret.x() + 2, ret.baixo() - 4, l.cor());

		iconeFeed(g, f, l.ico(), ret.x() + 14, ret.y() + (l.destaque() ? 14 : ret.h() / 2));

		// The right side is laid out from the right edge inwards: button, then right text, each
		// moving dirX left. The title gets the width that remains.
		int dirX = ret.dir() - 6, txtX = ret.x() + 28;
		boolean temAcao = l.acao() != null && !l.acao().isEmpty();
		// A button needs both a label and an action.
		if (l.botao() != null && temAcao) {
			Component bt = MundoPincel.c(l.botao().getString());
			int bw = f.m_92852_(bt) + 14, bh = l.destaque() ? 18 : 14;
			// On lead rows the button is centred in the space below the 16 px title band.
			int by = l.destaque() ? ret.y() + 16 + (ret.h() - 16 - bh) / 2 : ret.y() + (ret.h() - bh) / 2;
			// For these actions a click anywhere on the row also works, not just on the button.
			if (linhaInteiraClica(l.acao())) {
				tela.alvos.add(new MundoTela.Alvo("agora:" + l.acao(), ret.x(), ret.y(), ret.w(), ret.h()));
			}
			tela.botao(g, "agora:" + l.acao(), dirX - bw, by, bw, bh, bt, l.cor(), true, l.destaque() ? 1.0f : 0.0f, mx, my);
			dirX -= bw + 6;
		}
		if (l.direita() != null) {
			Component dir = MundoPincel.c(l.direita().getString());
			MundoPincel.escreveR(g, f, dir, dirX, ret.y() + (l.destaque() ? 5 : 9),
				"p".equals(l.ico()) ? -1774093 : -6234, false);
			dirX -= f.m_92852_(dir) + 6;
		}
		int tw = dirX - txtX;
		if (l.destaque()) {
			// Without right text, the lead title runs to the right padding, since the button sits
			// below the title band.
			int tt = l.direita() == null ? ret.dir() - 6 - txtX : tw;
			MundoPincel.escreve(g, f, l.tituloCurto() == null ? MundoPincel.caber(f, l.titulo(), tt)
				: MundoPincel.melhor(f, tt, l.titulo(), l.tituloCurto()), txtX, ret.y() + 5, -1774093, true);
			// The subtitle gets (h - 16) / 10 lines, with at least 1.
			int sl = Math.max(1, (ret.h() - 16) / 10);
			MundoPincel.paragrafo(g, f, MundoPincel.frases(f, l.sub(), tw, sl), txtX, ret.y() + 16, tw,
				MundoPincel.mix(-7561812, -1774093, 0.25f), 10, sl);
		} else {
			MundoPincel.escreve(g, f, l.tituloCurto() == null ? MundoPincel.caber(f, l.titulo(), tw)
				: MundoPincel.melhor(f, tw, l.titulo(), l.tituloCurto()), txtX, ret.y() + 4, -1774093, false);
			// Non-lead rows get one subtitle line, trimmed to fit.
			MundoPincel.escreve(g, f, MundoPincel.caber(f, MundoPincel.frases(f, l.sub(), tw, 1), tw), txtX, ret.y() + 14, -7561812, false);
		}
	}

	/**
	 * Art known to HojeArte is used first. Otherwise fixed codes map to icons, "cam:" selects a
	 * path icon, and any other code draws a diamond in the current legado stage colour.
	 */
	private static void iconeFeed(GuiGraphics g, Font f, String ico, int cx, int cy) {
		if (HojeArte.arte(ico) != null) {
			MundoPincel.halo(g, cx, cy, 8f, HojeArte.cor(ico), 0.5f);
			HojeAgora.icone(g, ico, cx - 4, cy - 4, 1.0f);
			return;
		}
		switch (ico) {
			case "bm", "bu" -> BossesAgora.icone(g, ico, cx, cy);
			case "z" -> MundoPincel.icone(g, MundoTela.tab("faccao_z"), cx - 8, cy - 8, 16);
			case "freeza" -> MundoPincel.icone(g, MundoTela.tab("faccao_freeza"), cx - 8, cy - 8, 16);
			case "zf" -> {
				MundoPincel.icone(g, MundoTela.tab("faccao_z"), cx - 9, cy - 8, 12);
				MundoPincel.icone(g, MundoTela.tab("faccao_freeza"), cx - 1, cy - 3, 12);
			}
			case "p" -> MundoPincel.insigniaPat(g, cx, cy, 7, -9452545);
			case "saga" -> {
				MundoPincel.plate(g, cx - 6, cy - 6, 12, 12, 3, MundoPincel.a(-1336451, 0.25f));
				MundoPincel.cadeado(g, cx - 4, cy - 5, -1336451);
			}
			case "c" -> MundoPincel.icone(g, MundoTela.tab("caminho_hakaishin_candidato"), cx - 8, cy - 8, 16);
			case "u" -> MundoPincel.icone(g, MundoTela.tab("universo_selo"), cx - 8, cy - 8, 16);
			case "d" -> {
				MundoPincel.halo(g, cx, cy, 7f, -1325720, 0.8f);
				MundoPincel.estrela(g, cx, cy, 4, -6234);
			}
			default -> {
				if (ico.startsWith("cam:")) {
					MundoPincel.icone(g, MundoTela.tab("caminho_" + ico.substring(4)), cx - 8, cy - 8, 16);
				} else {
					MundoPincel.losango(g, cx, cy, 5, MundoPincel.est(MundoTela.num(MundoCliente.legado(), "estagio")));
				}
			}
		}
	}

	/**
	 * Builds the pinned lead row for the next step. Every case sets destaque and an empty foco,
	 * and steps not listed yield null, so no lead row is shown.
	 */
	static Linha linhaDoPasso(MundoGuiaRegras.Proximo prox) {
		JsonObject uni = MundoCliente.universos(), fMeu = MundoTela.obj(MundoCliente.faccoes(), "meu");
		JsonObject leg = MundoCliente.legado();
		return switch (prox.passo()) {
			case UNIVERSO -> new Linha(-6297912, "u", MundoPincel.t("mundo.agora.passo.universo"),
				MundoPincel.t("mundo.agora.passo.universo.txt"), null,
				MundoPincel.t("mundo.agora.passo.universo.btn"), "pag:universos", true, "");
			case LADO -> new Linha(-26035, "zf", MundoPincel.t("mundo.agora.passo.lado"),
				MundoPincel.t("mundo.agora.passo.ladoTxt"), null, MundoPincel.t("mundo.agora.passo.lado.btn"), "pag:faccoes", true, "");
			case CAMINHO -> new Linha(-2639617, "c", MundoPincel.t("mundo.agora.passo.caminho"),
				MundoPincel.t("mundo.agora.passo.caminho.txt"), null, MundoPincel.t("mundo.agora.passo.caminho.btn"), "pag:caminho", true, "");
			case PROVACAO -> new Linha(-2639617, "cam:" + MundoTela.str(MundoTela.obj(uni, "candidatura"), "caminho"),
				MundoPincel.t("mundo.agora.passo.provacao"), MundoPincel.t("mundo.agora.passo.provacao.txt"), null,
				MundoPincel.t("mundo.agora.passo.caminho.btn"), "pag:caminho", true, "");
			// Uses the colour and numeral of the next stage. The index is clamped to the last EST
			// entry so a final stage does not overrun the array.
			case LEGADO -> new Linha(MundoPincel.EST[Math.min(MundoPincel.EST.length - 1, MundoTela.num(leg, "estagio") + 1)],
				"l", MundoPincel.t("mundo.agora.passo.legado", MundoPincel.romano(MundoTela.num(leg, "estagio") + 1)),
				MundoPincel.t("mundo.agora.passo.legado.txt"), null, MundoPincel.t("mundo.agora.renascer"), "pag:legado", true, "");
			// The saga name is uppercased for the title. With a zero total, the text without
			// counts is used.
			case SAGA_UNIVERSO -> new Linha(-1336451, "saga",
				MundoPincel.t("mundo.agora.passo.saga", maiusc(Component.m_237115_("mundo.saga." + prox.saga()))),
				prox.total() > 0
					? MundoPincel.t("mundo.agora.passo.saga.universo", prox.feitas(), prox.total())
					: MundoPincel.t("mundo.agora.passo.saga.universo0"),
				null, MundoPincel.t("mundo.agora.verSagas"), "sagas", true, "");
			case SAGA_LADO -> new Linha(-1336451, "saga",
				MundoPincel.t("mundo.agora.passo.saga", maiusc(Component.m_237115_("mundo.saga." + prox.saga()))),
				prox.total() > 0
					? MundoPincel.t("mundo.agora.passo.saga.lado", prox.feitas(), prox.total())
					: MundoPincel.t("mundo.agora.passo.saga.lado0"),
				null, MundoPincel.t("mundo.agora.verSagas"), "sagas", true, "");
			case CONTRATO -> {
				String lado = MundoTela.str(fMeu, "f");
				yield new Linha(FaccaoPagina.cor(lado), lado,
					MundoPincel.t("mundo.faccao.contrato." + MundoTela.str(prox.contrato(), "id") + "." + lado),
					MundoPincel.t("mundo.agora.passo.contrato.txt", prox.feitas(), prox.total()),
					null, MundoPincel.t("mundo.agora.passo.contrato.btn"), "pag:faccoes", true, "");
			}
			default -> null;
		};
	}

	/**
	 * Rows are added in this order: step, today events, bosses, patrol rifts, universe vacancies,
	 * one sector, nearest contract. Adding the step first keeps it at index 0, where fazer pins
	 * lead rows.
	 */
	static List<Linha> linhas(MundoGuiaRegras.Proximo prox) {
		List<Linha> out = new ArrayList<>();
		Linha passo = linhaDoPasso(prox);
		if (passo != null) {
			out.add(passo);
		}
		List<Linha> eventos = HojeAgora.linhasDeEvento();
		out.addAll(eventos);
		// These flags stop later sections from repeating what an event row already shows.
		boolean panorama = eventos.stream().anyMatch(l -> "fenda_maior".equals(l.foco()));
		boolean batalhas = eventos.stream().anyMatch(l -> "operacao".equals(l.foco()) || "escaramuca".equals(l.foco()));
		out.addAll(BossesAgora.linhas());

		List<String> paginas = MundoCliente.paginas();
		JsonObject uni = MundoCliente.universos(), uMeu = MundoTela.obj(uni, "meu");
		JsonObject fac = MundoCliente.faccoes(), fMeu = MundoTela.obj(fac, "meu");
		MundoCliente.legado();

		if (paginas.contains("patrulha")) {
			int shown = 0;
			for (JsonElement e : MundoTela.arr(MundoCliente.patrulha(), "fendas")) {
				JsonObject fd = e.getAsJsonObject();
				String fase = MundoTela.str(fd, "fase");
				// Skips the consequence phase and shows at most two rifts. continue is used
				// instead of break, so the loop still walks the rest.
				if ("consequencia".equals(fase) || shown >= 2) {
					continue;
				}
				// A major rift is skipped when a panorama event already covers it.
				if (panorama && "maior".equals(MundoTela.str(fd, "tipo"))) {
					continue;
				}
				shown++;
				Component classe = MundoPincel.c(MundoPincel.t("mundo.patrulha.classe." + MundoTela.str(fd, "tipo")).getString()
					+ "  ·  " + MundoPincel.t("mundo.patrulha.fase." + fase).getString());
				Component sub = MundoPincel.c(MundoTela.str(fd, "local")
					+ (fd.has("dist") ? "  ·  " + MundoTela.num(fd, "dist") + " m" : ""));
				// When "s" is present, the row shows a countdown on the right, and its action
				// carries the rift id.
				out.add(new Linha(-9452545, "p", classe, sub,
					fd.has("s") ? MundoPincel.c(relogio(MundoTela.num(fd, "s"))) : null,
					MundoPincel.t("mundo.agora.ver"), "fenda:" + MundoTela.str(fd, "id")));
			}
		}
		// Lists vacancies only when they are not already the step, the page is unlocked, no
		// universe is held, the unlock data is ready and offers exist. The subtitle looks like "U3
		// · U7".
		if (prox.passo() != MundoGuiaRegras.Passo.UNIVERSO && paginas.contains("universos") && MundoTela.num(uMeu, "u") <= 0
			&& MundoTela.bool(uMeu, "sagaOk") && !MundoTela.arr(uni, "ofertas").isEmpty()) {
			StringBuilder vagas = new StringBuilder();
			for (JsonElement v : MundoTela.arr(uni, "ofertas")) {
				vagas.append(vagas.length() == 0 ? "" : " · ").append("U").append(MundoTela.num(v.getAsJsonObject(), "u"));
			}
			Component sub = uni.has("ofertasAte")
				? MundoPincel.c(vagas + "  ·  " + MundoPincel.t("mundo.agora.renovam", MundoPincel.hora(MundoTela.lng(uni, "ofertasAte"))).getString())
				: MundoPincel.c(vagas.toString());
			out.add(new Linha(-6297912, "u", MundoPincel.t("mundo.agora.feed.vagas", MundoTela.arr(uni, "ofertas").size()),
				sub, null, MundoPincel.t("mundo.agora.ver"), "pag:universos"));
		}
		if (paginas.contains("faccoes") && !MundoTela.str(fMeu, "f").isEmpty()) {
			String lado = MundoTela.str(fMeu, "f");
			// Only the first sector is listed, and only when no battle event already covers it.
			for (JsonElement e : MundoTela.arr(fac, "setores")) {
				if (batalhas) {
					break;
				}
				JsonObject s = e.getAsJsonObject();
				Component pend = MundoTela.bool(s, "operacao")
					? MundoPincel.t("mundo.faccao.opAgoraCurto")
					: MundoPincel.c(FaccaoPagina.quandoFalta(MundoTela.str(s, "proxima")));
				out.add(new Linha(FaccaoPagina.cor(lado), lado,
					MundoPincel.t("mundo.agora.feed.operacao", FaccaoPagina.nomeSetor(s)),
					"mundo".equals(MundoTela.str(fac, "pvpModo"))
						? MundoPincel.t("mundo.agora.feed.operacao.subMundo", FaccaoPagina.quando(MundoTela.str(s, "proxima")), MundoTela.str(s, "planeta"))
						: MundoPincel.t("mundo.agora.feed.operacao.sub", FaccaoPagina.quando(MundoTela.str(s, "proxima"))),
					pend, MundoPincel.t("mundo.agora.ver"), "pag:faccoes").curto(MundoPincel.t("mundo.agora.feed.operacaoCurto")));
				break;
			}
			// Skipped when the step is already a contract, so the same goal is not listed twice.
			JsonObject c = prox.passo() == MundoGuiaRegras.Passo.CONTRATO ? null : MundoGuiaRegras.contratoMaisPerto(fac);
			if (c != null) {
				out.add(new Linha(FaccaoPagina.cor(lado), lado,
					MundoPincel.t("mundo.agora.feed.contrato", MundoPincel.t("mundo.faccao.contrato." + MundoTela.str(c, "id") + "." + lado)),
					MundoPincel.c(MundoTela.num(c, "prog") + " / " + MundoTela.num(c, "alvo")), null,
					MundoPincel.t("mundo.agora.ver"), "pag:faccoes")
					.curto(MundoPincel.t("mundo.faccao.contrato." + MundoTela.str(c, "id") + "." + lado)));
			}
		}
		return out;
	}

	static Component maiusc(Component component) {
		return MundoPincel.c(component.getString().toUpperCase(Locale.ROOT));
	}

	/**
	 * Turns seconds into a clock string. For example, 3725 gives "1:02:05" and 125 gives "2:05".
	 */
	static String relogio(long s) {
		long h = s / 3600, m = s % 3600 / 60, sec = s % 60;
		return h > 0 ? String.format("%d:%02d:%02d", h, m, sec) : String.format("%d:%02d", m, sec);
	}

	/**
	 * "dia:pag:x" is first trimmed by the 4 characters of "dia:" to "pag:x", so day-panel page
	 * links also make the whole row clickable.
	 */
	static boolean linhaInteiraClica(String acao) {
		if (acao == null) {
			return false;
		}
		String a = acao.startsWith("dia:pag:") ? acao.substring(4) : acao;
		return a.startsWith("pag:") || a.startsWith("fenda:") || a.equals("sagas");
	}

	/**
	 * Any id starting with "agora:" is reported as handled, even when no branch matches.
	 */
	static boolean clique(MundoTela tela, String script) {
		if (!script.startsWith("agora:")) {
			return false;
		}
		String acao = script.substring(6);
		if (acao.startsWith("pag:")) {
			tela.irPara(acao.substring(4));
		} else if (acao.equals("bosses")) {
			BossesAgora.abrir();
		} else if (acao.startsWith("dia:")) {
			HojeAgora.clique(tela, acao.substring(4));
		} else if (acao.equals("sagas")) {
			MundoTela.som();
			tela.irAba(BaseMenuScreen.MenuTabId.QUESTS);
		} else if (acao.startsWith("fenda:")) {
			// The selected rift is set and the shop closed before switching, so the patrol page
			// opens on that rift.
			PatrulhaPagina.selecionada = acao.substring(6);
			PatrulhaPagina.lojaAberta = false;
			tela.irPara("patrulha");
		}
		return true;
	}
}

package com.dragonminez.champions.sintonia.cliente;

import com.dragonminez.champions.divino.comofunciona.ComoFuncionaCliente;
import com.dragonminez.champions.fight.client.FightCamera;
import com.dragonminez.champions.missoes.cliente.MissoesRetratos;
import com.dragonminez.champions.sagarof.cliente.jogo.PaginasSaga;
import com.dragonminez.champions.salas.cortina.CortinaMenteCliente;
import com.dragonminez.champions.sintonia.apresentacao.AbaPintor;
import com.dragonminez.champions.sintonia.apresentacao.AbaVista;
import com.dragonminez.champions.sintonia.apresentacao.ComoFunciona;
import com.dragonminez.champions.sintonia.apresentacao.ComoFuncionaPintor;
import com.dragonminez.champions.sintonia.apresentacao.SintoniaHudPintor;
import com.dragonminez.champions.sintonia.apresentacao.TextosSintonia;
import com.dragonminez.champions.sintonia.rede.SintoniaRede;
import com.dragonminez.champions.torneio.cliente.desenho.PincelGui;
import com.dragonminez.client.gui.character.util.BaseMenuScreen;
import com.dragonminez.client.gui.character.util.CantoCabecalho;
import com.dragonminez.client.gui.character.util.ChampionsMenuTheme;
import com.dragonminez.client.gui.character.util.MenuFadeContext;
import com.dragonminez.common.quest.objectives.SkillObjective;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.sounds.SoundEvents;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

// Aba Sintonia do menu: desenha o estado que o servidor mandou e envia os pedidos
// do jogador. Quem autoriza e o servidor.
@OnlyIn(Dist.CLIENT)
public class SintoniaTela extends BaseMenuScreen {

	// As paginas da saga, desenhadas dentro deste menu.
	private final PaginasSaga saga = new PaginasSaga(
			this, tela -> this.switchMenu(tela));

	private record Alvo(int x, int y, int w, int h, Runnable acao) {
		boolean em(double px, double py) {
			return px >= this.x && px < this.x + this.w && py >= this.y && py < this.y + this.h;
		}
	}

	// Uma cor de marca por selo.
	private static final int[] COR = {0xFFD9DEE6, 0xFFFFC857, 0xFFFF6A3D};
	private final List<Alvo> botoes = new ArrayList<>();
	// Ultimo estado do qual a vista foi montada: so remonta quando o estado muda.
	private JsonObject forDe;
	private AbaVista vista;
	private List<AbaPintor.Zona> zonas = List.of();
	// A folha de "como funciona" aberta e quando ela abriu.
	private String como;
	private boolean comoDoComecar;
	private long comoDesde;
	private List<ComoFuncionaPintor.Zona> comoZonas = List.of();
	// O palco da demonstracao da folha e o GuiGraphics para o qual foi criado.
	private DemoPalco palco;
	private GuiGraphics palcoG;

	public SintoniaTela() {
		super(Component.m_237115_("gui.dragonminez.hub.sintonia"));
	}

	public PaginasSaga paginasSaga() {
		return this.saga;
	}

	@Override
	protected MenuTabId activeTab() {
		return MenuTabId.SINTONIA;
	}

	@Override
	protected int getMinGuiWidth() {
		return 620;
	}

	@Override
	protected int getMinGuiHeight() {
		return 360;
	}

	@Override
	protected void m_7856_() {
		super.m_7856_();
		// Sets a no-op change listener while the screen is open. On close it is cleared with null.
		SintoniaCliente.aoMudar(() -> {});
		// Pede o estado atual ao servidor.
		SintoniaRede.pedir(0, "");
		this.saga.abriu();
	}

	@Override
	public void m_7861_() {
		SintoniaCliente.aoMudar(null);
		// The listener is cleared and the demo stage released before super closes the screen.
		DemoPalco.soltar();
		this.saga.fechou();
		super.m_7861_();
	}

	@Override
	public void m_86600_() {
		super.m_86600_();
		this.saga.tique();
	}

	// Primeiro x livre depois do titulo.
	private int depoisDoTitulo() {
		// 22 pixels of left inset, then the title width, then 14 pixels of gap. A title 60 wide
		// gives 96.
		return 22 + this.f_96547_.m_92852_(ChampionsMenuTheme.clean(m_96636_())) + 14;
	}

	@Override
	public void m_88315_(GuiGraphics gg, int mouseX, int mouseY, float partialTick) {
		// Coordenadas do mouse na escala da UI.
		int mx = (int) Math.round(toUiX(mouseX));
		int my = (int) Math.round(toUiY(mouseY));
		beginUiScale(gg);
		// Targets are rebuilt on every frame, so a click only hits buttons drawn in the latest
		// frame.
		this.botoes.clear();
		int cw = getUiWidth();
		int ch = getUiHeight();
		JsonObject estado = SintoniaCliente.estado();
		// Durante a troca de menu, nada fica sob o mouse.
		int mxf = this.isMenuTransitioning() ? -1 : mx;
		int myf = this.isMenuTransitioning() ? -1 : my;

		// Com a saga ocupando o cartao, so ela desenha.
		if (this.saga.ocupa()) {
			if (this.como != null) {
				this.fecharComo();
			}
			// Clears the art zones so that clicks can't reach art that is no longer drawn.
			this.zonas = List.of();
			this.saga.desenhar(gg, this.getUiScale(), cw, ch, mxf, myf, depoisDoTitulo());
			// super draws with the UI-scaled mouse and before endUiScale, so the base menu shares
			// the same scale.
			super.m_88315_(gg, mx, my, partialTick);
			endUiScale(gg);
			return;
		}

		// Com a arte ligada, a AbaPintor desenha a aba inteira.
		if (SintoniaApresentacaoCliente.chavesAtuais().arte()) {
			arte(gg, estado, cw, ch, mxf, myf);
			this.chips(gg, cw, ch, mxf, myf);
			super.m_88315_(gg, mx, my, partialTick);
			endUiScale(gg);
			return;
		}
		// Sem arte, nenhuma zona antiga pode receber clique.
		this.zonas = List.of();

		int margem = 18;
		int top = 46;
		int rodape = 64;
		int gap = 8;
		// Three columns separated by two gaps. With cw = 620: (620 − 36 − 16) / 3 = 189. With ch =
		// 360, colH = 360 − 154 = 206.
		int colW = (cw - 2 * margem - 2 * gap) / 3;
		int colH = ch - 36 - top - rodape - gap;

		if (SintoniaCliente.ativo() && estado.has("selos")) {
			// Any state that carries "selos" must also carry "pontosPorMarca".
			double estoqueSelo = estado.get("pontosPorMarca").getAsDouble();
			JsonArray selos = estado.getAsJsonArray("selos");
			// Capped at three because COR has only three colours.
			for (int i = 0; i < selos.size() && i < 3; i++) {
				coluna(gg, selos.get(i).getAsJsonObject(), margem + i * (colW + gap), top, colW, colH, estoqueSelo, COR[i], mxf, myf);
			}
			rodape(gg, estado, margem, top + colH + gap, cw - 2 * margem, rodape, mxf, myf);
		} else {
			// Sintonia desligada ou sem estado.
			ChampionsMenuTheme.panel(gg, margem, top, cw - 2 * margem, 40);
			gg.m_280614_(this.f_96547_, tr("sintonia.aba.desligada"), margem + 10, top + 16, 0xFF8C9DAC, false);
		}
		this.chips(gg, cw, ch, mxf, myf);
		super.m_88315_(gg, mx, my, partialTick);
		endUiScale(gg);
	}

	// Os chips sobre o cartao: as abas da saga quando disponivel, senao o botao da forma divina.
	private void chips(GuiGraphics gg, int cw, int ch, int mx, int my) {
		if (PaginasSaga.disponivel()) {
			// While the sheet is open the chips get -1 for the mouse, so nothing beneath the sheet
			// shows hover.
			this.saga.noSelos(gg, this.getUiScale(), cw, ch, this.como == null ? mx : -1, this.como == null ? my : -1, depoisDoTitulo());
		} else if (this.como == null) {
			this.botaoFormaDivina(gg, cw, mx, my);
		}
	}

	// Botao que abre o "como funciona" da forma divina, so para quem tem raca divina.
	private void botaoFormaDivina(GuiGraphics gg, int direita, int mx, int my) {
		if (this.isMenuTransitioning() || !ComoFuncionaCliente.temRacaDivina()) {
			return;
		}
		MutableComponent txt = tr("comofunciona.ui.botao_sintonia");
		int w = this.f_96547_.m_92852_(txt) + 16;
		// Sem espaco ao lado do titulo, o botao nao aparece.
		int x = CantoCabecalho.livreAte(direita) - w;
		int y = 24;
		// The button is dropped whenever its left edge would fall within 34 pixels plus the title
		// width.
		if (x < 34 + this.f_96547_.m_92852_(m_96636_())) {
			return;
		}
		boolean dentro = mx >= x && mx < x + w && my >= y && my < y + 15;
		ChampionsMenuTheme.button(gg, x, y, w, 15, dentro ? 1f : 0f, false, true, 0xFFEBC568);
		gg.m_280614_(this.f_96547_, txt, x + 8, y + 4, 0xFFE4EDF3, false);
		this.botoes.add(new Alvo(x, y, w, 15,
				() -> this.switchMenu(ComoFuncionaCliente.tela(this,
						null, null, BaseMenuScreen.MenuTabId.SINTONIA))));
	}

	// A aba desenhada pela AbaPintor, com a folha do "como funciona" por cima quando aberta.
	private void arte(GuiGraphics gg, JsonObject vistaDe, int cw, int ch, int mx, int my) {
		long agora = System.currentTimeMillis();
		// Compares by reference, not content, so the view is rebuilt only when the client hands
		// over a new state object; editing the same JsonObject in place would leave the view
		// stale.
		if (vistaDe != this.forDe || this.vista == null) {
			this.forDe = vistaDe;
			this.vista = AbaVista.de(vistaDe, agora);
		}
		PincelGui pincel = new PincelGui(gg, this.getUiScale(), agora);
		boolean soMovimento = FightCamera.reducedMotion();
		TextosSintonia textos = (chave, args) -> I18n.m_118938_(chave, args);
		boolean comoAberto = this.como != null;
		AbaPintor.Saida saida = AbaPintor.desenhar(
				pincel, this.vista, textos, cw, ch,
				comoAberto ? -1 : mx, comoAberto ? -1 : my, agora, soMovimento);
		this.zonas = saida.zonas();
		// O retrato do Whis no lugar que a arte reservou.
		int[] palcoEsq = saida.retrato();
		// The portrait is skipped while the sheet is open.
		if (!comoAberto) {
			try {
				if (palcoEsq != null && MissoesRetratos.temRetrato("dragonminez:saga_whis")) {
					MenuFadeContext.runOpaque(() ->
							MissoesRetratos.retrato(gg, this.f_96547_,
									"dragonminez:saga_whis",
									Component.m_237115_("missoes.npc.whis"),
									palcoEsq[0], palcoEsq[1], palcoEsq[2], 0x9AD8F0, 1f, 200f));
				}
			} catch (RuntimeException | LinkageError ignored) {
				// a aba nao cai por causa de um rosto
			}
		}
		// A folha do "como funciona" vem por ultimo, por cima de tudo.
		if (comoAberto) {
			ComoFunciona.Ficha ficha = ComoFunciona.ficha(
					this.como, this.vista.regra(this.como), this.vista.comum);
			// The demo stage is tied to the GuiGraphics it was created with and is recreated when
			// a different one arrives.
			if (this.palco == null || this.palcoG != gg) {
				this.palco = new DemoPalco(gg);
				this.palcoG = gg;
			}
			this.comoZonas = ComoFuncionaPintor.desenhar(
					pincel, ficha, this.vista.comum, situacao(this.como, textos, agora),
					textos, TeclasSintonia::nome, this.palco, cw, ch, mx, my,
					this.comoDesde, agora, soMovimento);
		} else {
			this.comoZonas = List.of();
		}
	}

	// Como a folha ve a licao ou a prova: se pode comecar e, se nao, por que.
	private ComoFuncionaPintor.Situacao situacao(String id, TextosSintonia textos, long agora) {
		// The reasons are checked in a fixed order. For the trial: expired, waiting, a lesson in
		// progress, locked. The text stays empty when it can start.
		boolean emCurso = !this.vista.emLicao.isEmpty();
		if ("prova".equals(id)) {
			boolean pode = "ABERTA".equals(this.vista.provaEstado) && !emCurso;
			String porque = pode ? "" : this.vista.provaVencida ? textos.t("sintonia.aba.vaso.vencida")
					: "ESPERA".equals(this.vista.provaEstado)
							? textos.t("sintonia.aba.espera", SintoniaHudPintor.relogio(
									this.vista.resta(this.vista.provaEsperaS, agora)))
							: emCurso ? textos.t("sintonia.aba.em_curso")
									: textos.t("sintonia.aba.prova_travada");
			return new ComoFuncionaPintor.Situacao(
					pode, this.vista.primeiraVez(id), emCurso,
					this.vista.provaTentativas, this.vista.provaFalhas, porque);
		}
		AbaVista.Licao licao = this.vista.licao(id);
		boolean pode = licao != null && licao.aberta() && !emCurso;
		// An unknown lesson id gives no reason and zero counts. Otherwise the order is: done,
		// waiting, locked by story, in progress, and then the generic state text.
		String porque = pode || licao == null ? "" : licao.feita()
				? textos.t("sintonia.estado.feita")
				: licao.espera() ? textos.t("sintonia.aba.espera",
						SintoniaHudPintor.relogio(this.vista.resta(licao.esperaS(), agora)))
				: "TRAVADA_HISTORIA".equals(licao.estado())
						? textos.t("sintonia.aba.travada.historia", licao.numero())
						: emCurso ? textos.t("sintonia.aba.em_curso")
								: textos.t("sintonia.estado."
										+ licao.estado().toLowerCase(Locale.ROOT),
										licao.numero(), licao.esperaS());
		return new ComoFuncionaPintor.Situacao(pode, this.vista.primeiraVez(id), emCurso,
				licao == null ? 0 : licao.tentativas(), licao == null ? 0 : licao.falhas(), porque);
	}

	// Abre a folha do "como funciona" com um som.
	private void abrirComo(String id, boolean doComecar) {
		this.como = id;
		this.comoDoComecar = doComecar;
		this.comoDesde = System.currentTimeMillis();
		// A higher pitch on opening and a lower one on closing, both at volume 0.45.
		tocar(1.15f);
	}

	private void fecharComo() {
		this.como = null;
		this.comoZonas = List.of();
		// Solta o palco da demonstracao.
		DemoPalco.soltar();
		tocar(0.85f);
	}

	private static void tocar(float tom) {
		try {
			Minecraft.m_91087_().m_91106_().m_120367_(
					SimpleSoundInstance.m_119755_(SoundEvents.f_12490_.m_203334_(), tom, 0.45f));
		} catch (RuntimeException | LinkageError ignored) {
			// a folha abre mesmo sem o som
		}
	}

	@Override
	public boolean m_6050_(double mouseX, double mouseY, double delta) {
		// The saga only takes the scroll when no menu switch is running. Otherwise the base screen
		// gets it.
		return (!this.isMenuTransitioning() && this.saga.rolou(delta)) || super.m_6050_(mouseX, mouseY, delta);
	}

	@Override
	public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
		// O Esc (256) fecha a folha, nao a tela.
		if (this.como != null && keyCode == 256) {
			this.fecharComo();
			return true;
		}
		// The saga sees keys before the base screen, so it can consume them first.
		if (this.saga.tecla(keyCode)) {
			return true;
		}
		return super.m_7933_(keyCode, scanCode, modifiers);
	}

	private void coluna(GuiGraphics gg, JsonObject coluna, int x, int y, int w, int h,
						double pontosPorMarca, int cor, int mx, int my) {
		ChampionsMenuTheme.panel(gg, x, y, w, h, cor, 1f);
		String id = coluna.get("id").getAsString();
		int grau = coluna.get("grau").getAsInt();
		int marcas = coluna.get("marcas").getAsInt();
		gg.m_280614_(this.f_96547_, tr("sintonia.selo." + id).m_130938_(s -> s.m_178520_(cor & 0xFFFFFF)),
				x + 10, y + 8, cor, false);
		MutableComponent grauTxt = tr("sintonia.aba.grau", grau);
		gg.m_280614_(this.f_96547_, grauTxt, x + w - 10 - this.f_96547_.m_92852_(grauTxt), y + 8, 0xFFE4EDF3, false);

		// Estoque: a barra enche ao longo das tres marcas; alem do teto, ela fica escurecida.
		int bx = x + 10;
		int by = y + 24;
		int bw = w - 20;
		int bh = 8;
		double estoque = coluna.get("pontos").getAsDouble();
		double teto = coluna.get("teto").getAsDouble();
		ChampionsMenuTheme.plate(gg, bx, by, bw, bh, 2, 0xC0101820);
		// The bar spans three marks, so its scale is 3 × pontosPorMarca. With pontosPorMarca =
		// 100, teto = 150 and bw = 169, the cap mark sits at bx + round(84.5) = bx + 85 and
		// everything right of it is darkened.
		int tetoX = bx + (int) Math.round(bw * Math.min(1.0, teto / (3.0 * pontosPorMarca)));
		gg.m_280509_(tetoX, by + 1, bx + bw, by + bh - 1, 0x90000000);
		// With estoque = 250 on the same scale, cheio = round(169 × 250 / 300) = 141. Both results
		// are clamped at the full width once the value passes three marks.
		int cheio = (int) Math.round(bw * Math.min(1.0, estoque / (3.0 * pontosPorMarca)));
		if (cheio > 0) {
			ChampionsMenuTheme.plate(gg, bx, by, cheio, bh, 2, cor);
		}
		for (int m = 1; m < 3; m++) {
			gg.m_280509_(bx + bw * m / 3, by - 1, bx + bw * m / 3 + 1, by + bh + 1, 0xFF0A0F14);
		}
		// The percentage is the progress inside the current mark: 250 % 100 → 50%. At three marks
		// it is pinned to 100, because the remainder would otherwise drop back to a low value.
		int pct = marcas >= 3 ? 100 : (int) Math.floor((estoque % pontosPorMarca) * 100 / pontosPorMarca);
		gg.m_280614_(this.f_96547_, tr("sintonia.aba.marcas", marcas, pct), bx, by + 12, 0xFF8C9DAC, false);
		if (coluna.get("bonus").getAsBoolean()) {
			MutableComponent bonus = tr("sintonia.aba.bonus");
			gg.m_280614_(this.f_96547_, bonus, x + w - 10 - this.f_96547_.m_92852_(bonus), by + 12, 0xFFEBC568, false);
		}

		int ly = by + 28;
		// Each row gets a third of the space left under the bar, but never less than 34. With colH
		// = 206 that is (206 − 52 − 8) / 3 = 48. Extra lessons continue below the column.
		int linha = Math.max(34, (h - (ly - y) - 8) / 3);
		for (JsonElement el : coluna.getAsJsonArray("licoes")) {
			// The height is linha − 4, which leaves a 4-pixel gap between rows.
			licao(gg, el.getAsJsonObject(), x + 6, ly, w - 12, linha - 4, cor, mx, my);
			ly += linha;
		}
	}

	private void licao(GuiGraphics gg, JsonObject licao, int x, int y, int w, int h, int cor, int mx, int my) {
		String id = licao.get("id").getAsString();
		String estado = licao.get("estado").getAsString();
		boolean feita = "FEITA".equals(estado);
		boolean aberta = "ABERTA".equals(estado);
		ChampionsMenuTheme.plate(gg, x, y, w, h, 3, feita ? 0x60304A2A : aberta ? 0x70253A49 : 0x50131F2A);
		gg.m_280614_(this.f_96547_, ChampionsMenuTheme.fit(this.f_96547_, tr("sintonia.licao." + id + ".nome"), w - 12),
				x + 6, y + 4, feita ? cor : 0xFFE4EDF3, false);
		// Every state key receives the lesson number and the wait in seconds as arguments, whether
		// or not its text uses them.
		MutableComponent estadoTxt = tr("sintonia.estado." + estado.toLowerCase(Locale.ROOT),
				licao.get("numero").getAsInt(), licao.get("esperaS").getAsInt());
		gg.m_280614_(this.f_96547_, ChampionsMenuTheme.fit(this.f_96547_, estadoTxt, w - 12),
				x + 6, y + 15, 0xFF8C9DAC, false);
		int t = licao.get("tentativas").getAsInt();
		int f = licao.get("falhas").getAsInt();
		if (t > 0) {
			MutableComponent tent = tr("sintonia.aba.tentativas", t, f);
			gg.m_280614_(this.f_96547_, tent, x + 6, y + h - 10, 0xFF8C9DAC, false);
		}
		if (aberta) {
			MutableComponent txt = tr("sintonia.aba.comecar");
			int bw = this.f_96547_.m_92852_(txt) + 14;
			int bx = x + w - bw - 4;
			int by = y + h - 16;
			boolean dentro = mx >= bx && mx < bx + bw && my >= by && my < by + 13;
			ChampionsMenuTheme.button(gg, bx, by, bw, 13, dentro ? 1f : 0f, false, true, cor);
			gg.m_280614_(this.f_96547_, txt, bx + 7, by + 3, 0xFFE4EDF3, false);
			// Only ABERTA lessons get a start button, and the request goes through the curtain.
			this.botoes.add(new Alvo(bx, by, bw, 13, () -> comecar(1, id)));
		}
	}

	private void rodape(GuiGraphics gg, JsonObject estado, int x, int y, int w, int h, int mx, int my) {
		ChampionsMenuTheme.panel(gg, x, y, w, h, 0xFFEBC568, 1f);
		JsonObject prova = estado.getAsJsonObject("prova");
		String estProva = prova.get("estado").getAsString();
		gg.m_280614_(this.f_96547_, tr("sintonia.prova.nome"), x + 10, y + 8, 0xFFEBC568, false);
		// TRAVADA_GRAU has its own text. Every other state reuses the lesson state keys with 0 as
		// the number.
		MutableComponent linha = "TRAVADA_GRAU".equals(estProva)
				? tr("sintonia.aba.prova_travada")
				: tr("sintonia.estado." + estProva.toLowerCase(Locale.ROOT), 0, prova.get("esperaS").getAsInt());
		gg.m_280614_(this.f_96547_, linha, x + 10, y + 20, 0xFFE4EDF3, false);
		if (prova.get("tentativas").getAsInt() > 0) {
			gg.m_280614_(this.f_96547_, tr("sintonia.aba.tentativas",
					prova.get("tentativas").getAsInt(), prova.get("falhas").getAsInt()), x + 10, y + 32, 0xFF8C9DAC, false);
		}

		// O objetivo rastreado da forma divina, no meio do rodape.
		String objetivo = SintoniaCliente.rastreador(
				"beerus_saga:31", new SkillObjective("formadivina", 1), "");
		if (!objetivo.isEmpty()) {
			gg.m_280614_(this.f_96547_, ChampionsMenuTheme.fit(this.f_96547_, Component.m_237113_(objetivo), w / 2),
					x + w / 3, y + 8, 0xFF94CFE2, false);
		}

		JsonObject heranca = estado.getAsJsonObject("linhagem");
		// linhagem may be missing, but when present it must hold a "selos" array.
		if (heranca != null && heranca.getAsJsonArray("selos").size() > 0) {
			List<String> nomes = new ArrayList<>();
			for (JsonElement e : heranca.getAsJsonArray("selos")) {
				nomes.add(Component.m_237115_("sintonia.selo." + e.getAsString()).getString());
			}
			gg.m_280614_(this.f_96547_, tr("sintonia.aba.linhagem",
					heranca.get("bonus").getAsInt(), String.join(", ", nomes)), x + w / 3, y + 20, 0xFF8C9DAC, false);
		}

		// Com licao em curso, o botao e desistir; senao, comecar a prova quando ela estiver aberta.
		boolean emCurso = !estado.get("emLicao").getAsString().isEmpty();
		MutableComponent acao = emCurso ? tr("sintonia.aba.desistir")
				: "ABERTA".equals(estProva) ? tr("sintonia.aba.prova_comecar") : null;
		if (acao != null) {
			int bw = this.f_96547_.m_92852_(acao) + 16;
			int bx = x + w - bw - 10;
			int by = y + h - 22;
			boolean dentro = mx >= bx && mx < bx + bw && my >= by && my < by + 15;
			ChampionsMenuTheme.button(gg, bx, by, bw, 15, dentro ? 1f : 0f, false, true, 0xFFEBC568);
			gg.m_280614_(this.f_96547_, acao, bx + 8, by + 4, 0xFFE4EDF3, false);
			this.botoes.add(new Alvo(bx, by, bw, 15,
					emCurso ? () -> SintoniaRede.pedir(3, "")
							: () -> comecar(2, "")));
		}
	}

	// O pedido ao servidor sai atraves da cortina.
	private static void comecar(int acao, String id) {
		CortinaMenteCliente.pedir(() -> SintoniaRede.pedir(acao, id));
	}

	// Ensaio marca o pedido: "ensaio" na prova, "#ensaio" apos o id da licao.
	private static void iniciar(String licao, boolean emendar) {
		if ("prova".equals(licao)) {
			comecar(2, emendar ? "ensaio" : "");
		} else {
			// The "#ensaio" suffix is attached to the lesson id, while the trial uses the word
			// "ensaio" on its own as the id.
			comecar(1, emendar ? licao + "#ensaio" : licao);
		}
	}

	// O cartao da folha do "como funciona": fora dele, a folha fecha.
	private boolean dentroDoCartao(double mx, double my) {
		int cw = getUiWidth();
		int ch = getUiHeight();
		// Example with cw = 620 and ch = 360: clientW = 452, clientX = 84, top = 52 + max(2, 2) =
		// 54, so the card spans y 54 to 318. The top never goes above 54, even on short screens.
		int clientW = Math.min(452, cw - 36 - 8);
		int clientX = (cw - clientW) / 2;
		int altura = 264;
		int top = 52 + Math.max(2, (ch - 40 - 52 - altura) / 2);
		return mx >= clientX && mx < clientX + clientW && my >= top && my < top + altura;
	}

	@Override
	public boolean m_6375_(double mouseX, double mouseY, int button) {
		// The base menu takes the click first, so its own controls always win over anything on
		// this tab.
		if (super.m_6375_(mouseX, mouseY, button)) {
			return true;
		}
		if (button != 0 || this.isMenuTransitioning()) {
			return false;
		}
		// Cliques na coordenada da UI, a mesma das areas desenhadas.
		double mx = toUiX(mouseX);
		double my = toUiY(mouseY);
		// Com a folha aberta, so ela responde; clique fora do cartao a fecha.
		if (this.como != null) {
			// Copied before any branch clears como, because iniciar still needs the lesson id.
			String licao = this.como;
			for (ComoFuncionaPintor.Zona zona : this.comoZonas) {
				if (zona.em(mx, my)) {
					switch (zona.acao()) {
						case "como:comecar" -> {
							// Clears the sheet directly instead of calling fecharComo, so no
							// closing sound plays before the start. comoZonas keeps its old
							// entries, but they are only read while como is set.
							this.como = null;
							DemoPalco.soltar();
							iniciar(licao, false);
						}
						case "como:ensaiar" -> {
							this.como = null;
							DemoPalco.soltar();
							iniciar(licao, true);
						}
						default -> this.fecharComo();
					}
					return true;
				}
			}
			// While the sheet is open every left click is consumed: a click on a sheet zone runs
			// that zone, a click elsewhere on the card does nothing, and a click outside the card
			// closes the sheet.
			if (!this.dentroDoCartao(mx, my)) {
				this.fecharComo();
			}
			return true;
		}
		if (this.saga.clicou(mx, my)) {
			return true;
		}
		// Com a saga ocupando o cartao, a aba de baixo nao recebe clique.
		if (this.saga.ocupa()) {
			return false;
		}

		// Header buttons are checked before the art zones, so a chip drawn over the art gets the
		// click.
		for (Alvo alvo : this.botoes) {
			if (alvo.em(mx, my)) {
				alvo.acao().run();
				return true;
			}
		}
		for (AbaPintor.Zona zona : this.zonas) {
			if (zona.em(mx, my)) {
				switch (zona.acao()) {
					case "licao" -> {
						// Na primeira vez, a licao abre a folha do "como funciona" antes.
						if (this.vista != null && this.vista.primeiraVez(zona.arg())) {
							this.abrirComo(zona.arg(), true);
						} else {
							iniciar(zona.arg(), false);
						}
					}
					case "prova" -> {
						if (this.vista != null && this.vista.primeiraVez("prova")) {
							this.abrirComo("prova", true);
						} else {
							iniciar("prova", false);
						}
					}
					case "como" -> this.abrirComo(zona.arg(), false);
					case "desistir" -> SintoniaRede.pedir(3, "");
					default -> {
					}
				}
				return true;
			}
		}
		return false;
	}
}

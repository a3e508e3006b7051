/*
 * Client-only hub screen that shows one of six pages at a time, chosen from a side rail, and
 * routes drawing, clicks, keys, scrolling and sub-tab switching to static page helpers keyed by
 * the current page string. Each render rebuilds the list of clickable rectangles and tooltip
 * lines, so hit testing in the click handler uses whatever the last frame registered. An animated
 * moment, a confirmation dialog and an open guide overlay each take over input and narrow which
 * targets stay clickable. Data comes from JSON snapshots held by MundoCliente, read through
 * helpers that fall back to zero, false, empty text or empty containers, and the screen listens
 * for MundoCliente change notices while open.
 */
package com.dragonminez.champions.mundo.cliente;

import com.dragonminez.client.gui.character.QuestTreeScreen;
import com.dragonminez.client.gui.character.util.BaseMenuScreen;
import com.dragonminez.client.gui.character.util.ChampionsMenuTheme;
import com.dragonminez.common.init.MainSounds;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mojang.blaze3d.systems.RenderSystem;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.RandomSource;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import org.lwjgl.glfw.GLFW;

@OnlyIn(Dist.CLIENT)
public class MundoTela extends BaseMenuScreen {

	/**
	 * Rail order of page ids; index i also picks the colour PAG_COR[i], so both arrays must stay
	 * the same length and in step. Arrow-key neighbour order follows this array too.
	 */
	static final String[] PAG = {"agora", "legado", "patrulha", "universos", "caminho", "faccoes"};

	static final int[] PAG_COR = {
			0xFF7FD8E8,
			0xFFF2C46B,
			0xFF6FC3FF,
			0xFF9FE6C8,
			0xFFD7B8FF,
			0xFFFF9A4D
	};
	/**
	 * Read only by the default branch of iconePagina; caminho, faccoes and patrulha draw their own
	 * icons, so only the other three ids need entries here.
	 */
	private static final Map<String, ResourceLocation> ICONE = new HashMap<>();
	static {
		ICONE.put("agora", rl("textures/item/dball_radar.png"));
		ICONE.put("legado", rl("textures/item/champions/orb_vitoriosa.png"));
		ICONE.put("universos", rl("textures/gui/mundo/tab/universo_selo.png"));
	}

	/**
	 * Resource location in the dragonminez namespace, e.g. rl("a.png") gives dragonminez:a.png.
	 */
	static ResourceLocation rl(String path) {
		return new ResourceLocation("dragonminez", path);
	}

	/**
	 * e.g. tab("faccao_z") gives dragonminez:textures/gui/mundo/tab/faccao_z.png.
	 */
	static ResourceLocation tab(String nome) {
		return rl("textures/gui/mundo/tab/" + nome + ".png");
	}

	/**
	 * Clickable rectangle registered during render. em uses half-open bounds, so a target at x=22
	 * with w=86 covers 22 through 107 and 108 is outside.
	 */
	record Alvo(String id, int x, int y, int w, int h) {
		boolean em(double mx, double my) {
			return mx >= x && my >= y && mx < x + w && my < y + h;
		}
	}

	/**
	 * Held in one field so the same Runnable instance goes to both ouvir and pararDeOuvir; a fresh
	 * method reference at each call would be a different object.
	 */
	private final Runnable ouvinte = this::mudou;
	/**
	 * Cleared and refilled every render; click and audit methods act on the targets of the most
	 * recent frame.
	 */
	final List<Alvo> alvos = new ArrayList<>();
	private String pagina;
	/**
	 * Id of the target under the mouse; when targets overlap, the one added last wins.
	 */
	String hover;
	/**
	 * Zero until the first setup, so a later re-run of setup on the same instance can tell it is
	 * not a first open.
	 */
	private long abertoEm;
	/**
	 * Time of the last page switch; drives the 180 ms slide and fade. Zero means no switch has
	 * happened.
	 */
	private long trocaEm;
	private final List<Component> dica = new ArrayList<>();
	int W, H;
	MundoConfirmar confirmar;
	MundoMomento momento;
	/**
	 * Anchor points keyed by slot letter ("u", "f", "c", "l") or page id, used as the start
	 * position of a moment; refilled by trilho each frame.
	 */
	final Map<String, int[]> seloPos = new HashMap<>();
	private int estagioVisto = -1;
	/**
	 * Time of the last periodic refresh sent from render; zero before the first frame.
	 */
	private long renovadoEm;

	/**
	 * Pixel width each text line in a rail button is fitted to.
	 */
	static final int TRILHO_TXT = 60;

	static final boolean SELOS_NO_CABECALHO = false;

	public MundoTela() {
		this(null);
	}

	/**
	 * A null or hidden page is replaced by a default during setup.
	 */
	public MundoTela(String pagina) {
		super(Component.m_237115_("gui.dragonminez.hub.mundo"));
		this.pagina = pagina;
	}

	@Override
	protected MenuTabId activeTab() {
		return MenuTabId.MUNDO;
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
		// Subscribes on every setup run; the close method unsubscribes.
		MundoCliente.ouvir(ouvinte);
		// First open only: stamp the time, announce the open, and reset the legado state and the
		// agora and patrulha scroll positions so a previous session does not carry over.
		if (abertoEm == 0L) {
			abertoEm = System.currentTimeMillis();

			MundoCliente.enviar("geral", "abrir", "");
			LegadoPagina.aoAbrir();
			AgoraPagina.rolagem = 0;
			PatrulhaPagina.rolagem = 0;
		} else {

			// A repeated setup on an already open screen only asks for fresh data.
			MundoCliente.enviar("geral", "renovar", "");
		}
		List<String> paginas = MundoCliente.paginas();
		// A pending legacy moment forces the legado page whenever that page is visible, overriding
		// the requested one.
		if (MundoCliente.momentoLegado > 0 && paginas.contains("legado")) {
			pagina = "legado";
		}
		if (pagina == null || !paginas.contains(pagina)) {
			// Fallback order: agora if visible, else the first visible page; with no visible pages
			// it still picks agora, which render's default branch draws.
			pagina = paginas.contains("agora") ? "agora" : paginas.isEmpty() ? "agora" : paginas.get(0);
		}
		// Mirrors the current page into MundoCliente; irPara keeps it in step afterwards.
		MundoCliente.paginaAberta = pagina;
	}

	@Override
	public void m_7861_() {
		// Unsubscribes and resets the static guide flag so the next open starts with it closed;
		// the close notice is sent only when f_96541_ and its m_91403_() are non-null.
		MundoCliente.pararDeOuvir(ouvinte);
		MundoGuia.aberta = false;
		if (f_96541_ != null && f_96541_.m_91403_() != null) {
			MundoCliente.enviar("geral", "fechar", "");
		}
		super.m_7861_();
	}

	/**
	 * Change callback: lets the legado page and any open confirmation react to new data, then
	 * calls m_7379_ if the tab is no longer visible while f_96541_.f_91080_ still refers to this
	 * screen.
	 */
	private void mudou() {
		LegadoPagina.mudou(this);
		if (confirmar != null) {
			confirmar.conferir();
		}

		if (!MundoCliente.abaVisivel() && f_96541_ != null && f_96541_.f_91080_ == this) {
			m_7379_();
		}
	}

	public String pagina() {
		return pagina;
	}

	/**
	 * Ignores null, the current page and pages not currently visible; an accepted switch restarts
	 * the slide animation and plays the switch sound.
	 */
	void irPara(String destino) {
		if (destino == null || destino.equals(pagina)) {
			return;
		}
		if (!MundoCliente.paginas().contains(destino)) {
			return;
		}
		pagina = destino;
		MundoCliente.paginaAberta = destino;
		trocaEm = System.currentTimeMillis();
		somProprio("ui_menu_switch", 0.45F, 1.05F);
	}

	/**
	 * Only QUESTS is handled; a runtime or linkage error while building or switching to the quest
	 * screen is caught and this screen stays open.
	 */
	void irAba(MenuTabId aba) {
		try {
			if (aba == MenuTabId.QUESTS) {
				switchMenu(new QuestTreeScreen());
			}
		} catch (RuntimeException | LinkageError erro) {

		}
	}

	/**
	 * While set, render keeps only rail targets plus what the dialog registers, and the click
	 * handler sends matches to the dialog.
	 */
	void confirmar(MundoConfirmar c) {
		confirmar = c;
		som();
	}

	void iniciarMomento(MundoMomento m) {
		// A moment replaces any confirmation, since a running moment takes every click.
		confirmar = null;
		momento = m;
	}

	@Override
	public void m_88315_(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
		// Mouse converted once to UI coordinates; every target, hover test and tooltip below uses
		// these scaled values.
		int mx = (int) Math.round(toUiX(mouseX));
		int my = (int) Math.round(toUiY(mouseY));
		// Sends a refresh at most once per 60 s while the screen renders; the first frame only
		// starts the clock.
		if (renovadoEm == 0L) {
			renovadoEm = System.currentTimeMillis();
		} else if (System.currentTimeMillis() - renovadoEm > 60000L) {
			renovadoEm = System.currentTimeMillis();
			MundoCliente.enviar("geral", "renovar", "");
		}
		beginUiScale(g);
		W = getUiWidth();
		H = getUiHeight();
		// Targets, tooltip lines and hover are rebuilt from scratch for this frame.
		alvos.clear();
		dica.clear();
		hover = null;

		// While any overlay is up, the rail and page receive -999 as mouse x so none of their
		// hover tests pass.
		boolean congelado = confirmar != null || momento != null || MundoGuia.aberta;
		int acento = MundoCliente.acento();
		int rx = 22;
		Component titulo = MundoPincel.c(f_96539_.getString());
		// The page tag sits 10 px past the title's text width measured from x=22, and the guide
		// header starts 8 px past the tag.
		int tagLeft = rx + f_96547_.m_92852_(titulo) + 10;
		Component tagM = MundoPincel.t("mundo.pagina." + pagina);
		MundoPincel.escreve(g, f_96547_, tagM, tagLeft, 30, acento, true);
		MundoGuia.cabecalho(this, g, f_96547_, pagina, tagLeft + f_96547_.m_92852_(tagM) + 8, livreAte(), confirmar == null && momento == null ? mx : -999, my);
		trilho(g, congelado ? -999 : mx, my);

		// prog runs from 0 to 1 over 180 ms after a switch, eased by MundoPincel.suave; e.g. 90 ms
		// in gives suave(0.5). Before any switch it is 1.
		float prog = trocaEm == 0L ? 1F : MundoPincel.suave((System.currentTimeMillis() - trocaEm) / 180F);
		g.m_280168_().m_85836_();
		if (prog < 1F) {
			// Page content slides in from the right, offset round(6 × (1 − prog)) px, so 6 px at
			// the start and 0 at the end.
			g.m_280168_().m_252880_(Math.round(6F * (1F - prog)), 0F, 0F);
		}
		int lmx = congelado ? -999 : mx;
		int lmy = congelado ? -999 : my;

		// Moments other than LEGADO run their follow-up as soon as their flip time passes; virou
		// makes sure casaDoMomento runs only once per moment.
		if (momento != null && momento.tipo != MundoMomento.Tipo.LEGADO && momento.tempo() >= momento.viraEm() && !momento.virou) {
			momento.virou = true;
			casaDoMomento();
		}
		switch (pagina) {
			case "legado" -> LegadoPagina.desenhar(this, g, f_96547_, W, H, lmx, lmy);
			case "patrulha" -> PatrulhaPagina.desenhar(this, g, f_96547_, W, H, lmx, lmy);
			case "universos" -> UniversoPagina.desenhar(this, g, f_96547_, W, H, lmx, lmy);
			case "caminho" -> CaminhoPagina.desenhar(this, g, f_96547_, W, H, lmx, lmy);
			case "faccoes" -> FaccaoPagina.desenhar(this, g, f_96547_, W, H, lmx, lmy);
			default -> AgoraPagina.desenhar(this, g, f_96547_, W, H, lmx, lmy);
		}
		g.m_280168_().m_85849_();

		g.m_280262_();
		g.m_280168_().m_85836_();
		// Overlays are pushed to z=300 so they draw above page content.
		g.m_280168_().m_252880_(0F, 0F, 300F);
		if (prog < 1F) {
			// Cover over the page area that fades with the slide, from 85% opacity at prog 0 down
			// to none.
			g.m_280509_(112, 54, W - 18, H - 42, MundoPincel.a(0xFF0A111C, 0.85F * (1F - prog)));
		}
		if (momento != null) {
			// A moment discards every target of this frame and adds one full-screen target, so
			// hover can only report momento:pular.
			alvos.clear();
			// Maps the moment type to the slot letter trilho stored, e.g. CAMINHO reads seloPos
			// "c"; a missing slot falls back to a point 30 px right of the page tag at y=33.
			String chave = momento.tipo == MundoMomento.Tipo.UNIVERSO ? "u"
					: momento.tipo == MundoMomento.Tipo.LADO ? "f"
					: momento.tipo == MundoMomento.Tipo.CAMINHO ? "c" : "l";
			int[] pos = seloPos.getOrDefault(chave, new int[]{tagLeft + 30, 33});
			momento.desenhar(this, g, f_96547_, W, H, pos[0], pos[1]);

			alvos.add(new Alvo("momento:pular", 0, 0, W, H));
			// On finish, the follow-up still runs if the early trigger above has not fired, then
			// the moment is cleared.
			if (momento.acabou()) {
				if (!momento.virou) {
					momento.virou = true;
					casaDoMomento();
				}
				momento = null;
			}
		} else if (confirmar != null) {
			// With a confirmation open only rail targets survive; the dialog adds its own targets
			// while drawing.
			alvos.removeIf(t -> !t.id.startsWith("pag:"));
			confirmar.desenhar(this, g, f_96547_, W, H, mx, my);
		} else if (MundoGuia.aberta) {

			// With the guide open only rail targets and the guide toggle survive.
			alvos.removeIf(t -> !t.id.startsWith("pag:") && !t.id.equals("guia:abrir"));
			MundoGuia.desenhar(this, g, f_96547_, W, H, pagina, mx, my);
		}
		g.m_280262_();
		g.m_280168_().m_85849_();

		// The loop does not stop at the first hit, so the last matching target becomes hover.
		for (Alvo a : alvos) {
			if (a.em(mx, my) && !isMenuTransitioning()) {
				hover = a.id;
			}
		}
		super.m_88315_(g, mx, my, partialTick);
		// Tooltip drawn after base drawing, at z=400, so it sits above everything else.
		desenharDica(g, mx, my);
		endUiScale(g);
	}

	/**
	 * Only UNIVERSO and LADO moments have a follow-up action.
	 */
	private void casaDoMomento() {
		switch (momento.tipo) {
			case UNIVERSO -> UniversoPagina.aposEntrar();
			case LADO -> FaccaoPagina.aposJurar();
			default -> {
			}
		}
	}

	/**
	 * One 86×30 button per visible page, stepping 34 px from y=58, so hidden pages leave no gap;
	 * with all six visible the last starts at y=228.
	 */
	private void trilho(GuiGraphics g, int mx, int my) {
		List<String> visiveis = MundoCliente.paginas();
		int ry = 58;
		seloPos.clear();
		for (int i = 0; i < PAG.length; i++) {
			if (!visiveis.contains(PAG[i])) {
				continue;
			}

			String slot = switch (PAG[i]) {
				case "universos" -> "u";
				case "faccoes" -> "f";
				case "caminho" -> "c";
				case "legado" -> "l";
				default -> PAG[i];
			};
			// Records each button's icon area (35, ry+15) under the slot letter render uses to
			// anchor a moment.
			seloPos.put(slot, new int[]{35, ry + 15});
			boolean ativo = PAG[i].equals(pagina);
			boolean hover = mx >= 22 && my >= ry && mx < 108 && my < ry + 30;
			Estado e = estado(PAG[i]);
			ChampionsMenuTheme.button(g, 22, ry, 86, 30, hover ? 1F : 0F, ativo, true, PAG_COR[i]);
			if (ativo) {
				// A 2 px bar on the left edge in the page colour marks the active page.
				g.m_280509_(22, ry + 4, 24, ry + 26, PAG_COR[i]);
			}

			// Icon alpha is 1 when active or hovered, 0.35 when locked, otherwise 0.7.
			float ic = ativo || hover ? 1F : (e.travado ? 0.35F : 0.7F);
			iconePagina(g, PAG[i], 27, ry + 7, ic);
			if (e.travado) {

				MundoPincel.plate(g, 35, ry + 16, 10, 11, 2, 0xF0101B27);
				MundoPincel.cadeado(g, 36, ry + 16, MundoPincel.mix(0xFF56636F, 0xFFE4EDF3, 0.3F));
			}
			Component nome = MundoPincel.caber(f_96547_, MundoPincel.t("mundo.pagina." + PAG[i]), TRILHO_TXT);
			MundoPincel.escreve(g, f_96547_, nome, 46, ry + 6, ativo ? 0xFFE4EDF3 : e.travado ? MundoPincel.a(0xFF8C9DAC, 0.6F) : 0xFF8C9DAC, ativo);
			int corEstado = e.chama ? PAG_COR[i] : e.travado ? MundoPincel.mix(0xFF56636F, 0xFFE4EDF3, 0.45F) : MundoPincel.a(0xFF8C9DAC, 0.8F);
			// When a short form exists, MundoPincel.melhor gets both texts and the width;
			// otherwise the long text is trimmed to TRILHO_TXT.
			MundoPincel.escreve(g, f_96547_, e.curto == null
					? MundoPincel.caber(f_96547_, e.texto, TRILHO_TXT)
					: MundoPincel.melhor(f_96547_, TRILHO_TXT, e.texto, e.curto), 46, ry + 17, corEstado, false);
			if (e.chama) {

				// Pulsing marker; moves up when the page name nearly fills the row
				boolean longo = f_96547_.m_92852_(nome) > TRILHO_TXT - 6;
				int sx = longo ? 103 : 102, sy = longo ? ry + 1 : ry + 4;
				// pulso swings between 0 and 1 with a period of about 2.4 s (2π × 380 ms).
				float pulso = (float) (0.5 + 0.5 * Math.sin(System.currentTimeMillis() / 380.0));
				MundoPincel.halo(g, sx + 2, sy + 2, (longo ? 3F : 4F) + pulso, PAG_COR[i], 0.9F);
				MundoPincel.plate(g, sx, sy, longo ? 3 : 4, longo ? 3 : 4, 1, PAG_COR[i]);
			}
			// Id is "pag:" plus the page id; the click handler strips the four-character prefix.
			alvos.add(new Alvo("pag:" + PAG[i], 22, ry, 86, 30));
			if (hover) {
				dica.add(e.dica);
			}
			ry += 34;
		}
	}

	/**
	 * Rail status for one page: texto is the main status line, curto an optional shorter form,
	 * chama draws the pulsing marker and page colour, travado the lock look, dica the tooltip. The
	 * four-argument form leaves curto null.
	 */
	record Estado(Component texto, Component curto, boolean chama, boolean travado, Component dica) {
		Estado(Component texto, boolean chama, boolean travado, Component dica) {
			this(texto, null, chama, travado, dica);
		}
	}

	/**
	 * Derives each rail status from the current JSON snapshots; missing objects read as empty, so
	 * every branch yields an Estado.
	 */
	Estado estado(String pagina) {
		List<String> visiveis = MundoCliente.paginas();
		JsonObject universos = MundoCliente.universos();
		JsonObject meuUni = obj(universos, "meu");
		JsonObject fac = MundoCliente.faccoes();
		JsonObject meuFac = obj(fac, "meu");
		JsonObject legado = MundoCliente.legado();
		Component frase = MundoPincel.t("mundo.guia.frase." + pagina);
		return switch (pagina) {
			case "legado" -> {
				if (bool(legado, "pode")) {
					yield new Estado(MundoPincel.t("mundo.trilho.pronto"), true, false, MundoPincel.t("mundo.trilho.dica.legadoPronto"));
				}
				int prox = num(legado, "estagio");
				// Score is min(max(1, exigidos), marcos) over max(1, exigidos): exigidos 3 with
				// marcos 5 reads 3/3, and exigidos 0 with marcos 0 reads 0/1.
				String placar = Math.min(Math.max(1, num(legado, "exigidos")), num(legado, "marcos")) + "/" + Math.max(1, num(legado, "exigidos"));
				// A positive estagio puts MundoPincel.romano(estagio) before the score; otherwise
				// a translated marcos line carries it.
				yield new Estado(prox > 0 ? MundoPincel.c(MundoPincel.romano(prox) + " · " + placar) : MundoPincel.t("mundo.trilho.marcos", placar),
						MundoPincel.c(placar), false, false, frase);
			}
			case "patrulha" -> {
				int abertas = 0;
				// Counts rifts whose fase is anything but consequencia; an entry without fase
				// counts as open because str returns empty text.
				for (JsonElement el : arr(MundoCliente.patrulha(), "fendas")) {
					if (!"consequencia".equals(str(el.getAsJsonObject(), "fase"))) {
						abertas++;
					}
				}
				yield new Estado(abertas == 0 ? MundoPincel.t("mundo.trilho.semFendas")
						: abertas == 1 ? MundoPincel.t("mundo.trilho.fenda1") : MundoPincel.t("mundo.trilho.fendas", abertas),
						abertas == 0 ? MundoPincel.t("mundo.trilho.semFendasCurto") : null, false, false, frase);
			}
			case "universos" -> {
				// A chosen universe (u above 0) wins over saga state; a positive posicao adds the
				// rank to the text.
				int universo = num(meuUni, "u");
				if (universo > 0) {
					int pos = UniversoPagina.posicao(universo);
					yield new Estado(pos > 0
							? MundoPincel.t("mundo.trilho.universoPos", universo, pos) : MundoPincel.c("U" + universo),
							MundoPincel.c("U" + universo), false, false,
							MundoPincel.t("mundo.selo.universo", universo, UniversoPagina.deus(universo)));
				}
				// No sagaOk key means the data has not arrived, so the row shows loading rather
				// than locked.
				if (!meuUni.has("sagaOk")) {
					yield new Estado(MundoPincel.t("mundo.trilho.carregando"), false, false, MundoPincel.t("mundo.carregando"));
				} else if (!bool(meuUni, "sagaOk")) {
					yield new Estado(AgoraPagina.sagaCurta(meuUni), MundoPincel.t("mundo.trilho.travado"), false, true, MundoPincel.t("mundo.universo.precisaSaga", Component.m_237115_("mundo.saga." + str(meuUni, "saga"))));
				} else {
					yield new Estado(MundoPincel.t("mundo.trilho.escolha"), true, false, MundoPincel.t("mundo.trilho.dica.escolhaUniverso"));
				}
			}
			case "caminho" -> {
				// caminho stays locked until a universe is chosen.
				if (num(meuUni, "u") <= 0) {
					yield new Estado(MundoPincel.t("mundo.agora.primeiroUniverso"), MundoPincel.t("mundo.trilho.travado"), false, true, MundoPincel.t("mundo.caminho.travado.titulo"));
				}
				String caminho = str(obj(universos, "candidatura"), "caminho");
				if (caminho.isEmpty()) {
					yield new Estado(MundoPincel.t("mundo.trilho.escolha"), true, false, MundoPincel.t("mundo.trilho.dica.escolhaCaminho"));
				}
				if (MundoGuiaRegras.provacaoLiberada(visiveis, universos)) {
					yield new Estado(MundoPincel.t("mundo.trilho.provacao"), MundoPincel.t("mundo.caminho.curto." + caminho), true, false, MundoPincel.t("mundo.agora.passo.provacao.txt"));
				}
				yield new Estado(MundoPincel.t("mundo.caminho.curto." + caminho), false, false, MundoPincel.t(CaminhoPagina.rotuloA(), MundoPincel.t("mundo.caminho." + caminho)));
			}
			case "faccoes" -> {
				String sigla = str(meuFac, "f");
				if (!sigla.isEmpty()) {
					// Rank key joins faction and patente, e.g. f "x" with patente 2 gives x.2; the
					// short rail label is used only when I18n has that key, else the full rank
					// name.
					String par = sigla + "." + num(meuFac, "patente");
					String curta = "mundo.trilho.patenteCurta." + par;
					yield new Estado(MundoPincel.t(I18n.m_118936_(curta)
							? curta : "mundo.faccao.patente." + par), false, false, MundoPincel.t("mundo.selo.faccao", MundoPincel.t("mundo.tab.faccao." + sigla), MundoPincel.t("mundo.faccao.patente." + par)));
				}
				if (!meuFac.has("sagaOk")) {
					yield new Estado(MundoPincel.t("mundo.trilho.carregando"), false, false, MundoPincel.t("mundo.carregando"));
				} else if (!bool(meuFac, "sagaOk")) {
					yield new Estado(AgoraPagina.sagaCurta(meuFac), MundoPincel.t("mundo.trilho.travado"), false, true, MundoPincel.t("mundo.universo.precisaSaga", Component.m_237115_("mundo.saga." + str(meuFac, "saga"))));
				} else {
					yield new Estado(MundoPincel.t("mundo.trilho.escolha"), true, false, MundoPincel.t("mundo.trilho.dica.escolhaLado"));
				}
			}
			default -> {
				// agora: pending items first, then a prompt to follow the saga when avisoDoAgora
				// returns 2, else the up-to-date line.
				int novos = AgoraPagina.novidades();
				if (novos > 0) {
					yield new Estado(MundoPincel.t("mundo.trilho.aFazer", novos), true, false, frase);
				}
				if (MundoGuiaRegras.avisoDoAgora(visiveis, universos, fac, legado) == 2) {
					MundoGuiaRegras.Proximo prox = AgoraPagina.proximo();
					// With a positive total the short form shows progress, e.g. feitas 2 and total
					// 5 give 2 of 5 through the saga key.
					yield new Estado(MundoPincel.t("mundo.trilho.sigaSaga"),
							prox.total() > 0 ? MundoPincel.t("mundo.trilho.saga", prox.feitas(), prox.total()) : MundoPincel.t("mundo.trilho.sigaSagaCurto"), false, false, frase);
				}
				yield new Estado(MundoPincel.t("mundo.trilho.emDia"), MundoPincel.t("mundo.trilho.emDiaCurto"), false, false, frase);
			}
		};
	}

	/**
	 * caminho and faccoes pick textures from the player's current choice, falling back to
	 * caminho_hakaishin_candidato and faccao_z; an unchosen faction is drawn at 60% of the given
	 * alpha.
	 */
	void iconePagina(GuiGraphics g, String pagina, int x, int y, float alpha) {
		switch (pagina) {
			case "caminho" -> {
				String caminho = str(obj(MundoCliente.universos(), "candidatura"), "caminho");
				MundoPincel.icone(g, tab("caminho_" + (caminho.isEmpty() ? "hakaishin_candidato" : caminho)), x, y, 16, alpha);
			}
			case "faccoes" -> {
				String lado = str(obj(MundoCliente.faccoes(), "meu"), "f");
				MundoPincel.icone(g, tab("faccao_" + (lado.isEmpty() ? "z" : lado)), x, y, 16, lado.isEmpty() ? alpha * 0.6F : alpha);
			}
			case "patrulha" -> {
				// Blending is enabled first so the alpha in the insignia colour takes effect.
				RenderSystem.enableBlend();
				MundoPincel.insigniaPat(g, x + 8, y + 8, 7, MundoPincel.a(0xFF6FC3FF, alpha));
			}
			default -> MundoPincel.icone(g, ICONE.get(pagina), x, y, 16, alpha);
		}
	}

	record Selo(String id, String pagina, int cor, boolean cheio, Component texto, Component dica) { }

	/**
	 * Header badges in fixed order u, f, c, l. Universe and faction need their key present and
	 * either a choice (full badge) or sagaOk (prompt badge); caminho needs a universe and shows
	 * full or prompt; legado needs estagio of at least 1.
	 */
	List<Selo> selosAtuais() {
		List<Selo> out = new ArrayList<>();
		List<String> visiveis = MundoCliente.paginas();
		JsonObject universos = MundoCliente.universos();
		JsonObject meuUni = obj(universos, "meu");
		JsonObject meuFac = obj(MundoCliente.faccoes(), "meu");
		JsonObject legado = MundoCliente.legado();
		if (visiveis.contains("universos") && meuUni.has("u")) {
			int universo = num(meuUni, "u");
			if (universo > 0) {
				out.add(new Selo("u", "universos", PAG_COR[3], true, MundoPincel.t("mundo.agora.tile.universos"), MundoPincel.t("mundo.selo.universo", universo, UniversoPagina.deus(universo))));
			} else if (bool(meuUni, "sagaOk")) {
				out.add(new Selo("u", "universos", PAG_COR[3], false, MundoPincel.t("mundo.selo.escolherUniverso"), MundoPincel.t("mundo.selo.dica.escolherUniverso")));
			}
		}
		if (visiveis.contains("faccoes") && meuFac.has("f")) {
			String lado = str(meuFac, "f");
			if (!lado.isEmpty()) {
				out.add(new Selo("f", "faccoes", FaccaoPagina.cor(lado), true, MundoPincel.t("mundo.selo.lado." + lado), MundoPincel.t("mundo.selo.faccao", MundoPincel.t("mundo.tab.faccao." + lado), MundoPincel.t("mundo.faccao.patente." + lado + "." + num(meuFac, "patente")))));
			} else if (bool(meuFac, "sagaOk")) {
				out.add(new Selo("f", "faccoes", PAG_COR[5], false, MundoPincel.t("mundo.selo.escolherLado"), MundoPincel.t("mundo.selo.dica.escolherLado")));
			}
		}
		if (visiveis.contains("caminho") && num(meuUni, "u") > 0) {
			String caminho = str(obj(universos, "candidatura"), "caminho");
			if (!caminho.isEmpty()) {
				out.add(new Selo("c", "caminho", PAG_COR[4], true, MundoPincel.c(MundoPincel.t(CaminhoPagina.rotulo()).getString().toUpperCase(Locale.ROOT)), MundoPincel.t(CaminhoPagina.rotuloA(), MundoPincel.t("mundo.caminho." + caminho))));
			} else {
				out.add(new Selo("c", "caminho", PAG_COR[4], false, MundoPincel.t("mundo.selo.escolherCaminho"), MundoPincel.t("mundo.selo.dica.escolherCaminho")));
			}
		}
		int est = num(legado, "estagio");
		if (visiveis.contains("legado") && est >= 1) {
			out.add(new Selo("l", "legado", MundoPincel.est(est), true, MundoPincel.t("mundo.selo.legado", MundoPincel.romano(est)), MundoPincel.t("mundo.legado.titulo", MundoPincel.romano(est))));
		}
		return out;
	}

	static int extraIcone(Selo s) {
		if ("u".equals(s.id()) && s.cheio()) {

			// Two-digit universe numbers need extra room for the glyph
			return num(obj(MundoCliente.universos(), "meu"), "u") >= 10 ? 3 : 0;
		}
		return 0;
	}

	/**
	 * Lays badges left to right from xIn at y=27 within the room up to livreAte();
	 * SelosRegra.arranjo picks each badge's state and SelosRegra.largura its width.
	 */
	private void selos(GuiGraphics g, int xIn, int mx, int my) {
		seloPos.clear();
		List<Selo> selos = selosAtuais();
		if (selos.isEmpty()) {
			return;
		}
		int[] textos = new int[selos.size()];
		int[] extras = new int[selos.size()];
		boolean[] cheios = new boolean[selos.size()];
		for (int i = 0; i < selos.size(); i++) {
			textos[i] = f_96547_.m_92852_(selos.get(i).texto());
			cheios[i] = selos.get(i).cheio();
			extras[i] = extraIcone(selos.get(i));
		}
		// 0 = full, 1 = icon only, 2 = hidden
		int[] estados = SelosRegra.arranjo(textos, extras, cheios, livreAte() - xIn);
		int caret = xIn;
		int y = 27;
		// Period about 2.6 s (2π × 420 ms); only unchosen badges glow with it.
		float pulso = (float) (0.5 + 0.5 * Math.sin(System.currentTimeMillis() / 420.0));
		for (int i = 0; i < selos.size(); i++) {
			if (estados[i] == 2) {
				continue;
			}
			Selo s = selos.get(i);
			boolean curto = estados[i] == 1;
			int w = SelosRegra.largura(textos[i], curto, extras[i]);
			boolean hover = mx >= caret && my >= y && mx < caret + w && my < y + 13;

			if (!s.cheio()) {
				MundoPincel.brilhoRet(g, caret, y, w, 13, s.cor(), 0.35F * pulso);
			}
			MundoPincel.plate(g, caret, y, w, 13, 3, s.cheio()
					? MundoPincel.a(s.cor(), hover ? 0.28F : 0.15F)
					: MundoPincel.a(s.cor(), hover ? 0.14F : 0.06F));

			// 1 px underline inset 3 px each side, stronger on chosen badges.
			g.m_280509_(caret + 3, y + 12, caret + w - 3, y + 13, MundoPincel.a(s.cor(), s.cheio() ? 0.75F : 0.4F));

			iconeSelo(g, s, caret + 3, y + 2);
			if (!curto) {
				MundoPincel.escreve(g, f_96547_, s.texto(), caret + 16 + extras[i], y + 3,
						s.cheio() ? MundoPincel.mix(s.cor(), 0xFFE4EDF3, 0.45F) : MundoPincel.mix(s.cor(), 0xFF8C9DAC, 0.35F), false);
			}
			alvos.add(new Alvo("selo:" + s.pagina(), caret, y, w, 13));

			// Anchor at the icon centre, shifted by half the extra icon width, e.g. extras 3 gives
			// caret+8.
			seloPos.put(s.id(), new int[]{caret + 7 + extras[i] / 2, y + 6});
			if (hover) {
				dica.add(s.dica());
			}
			// 3 px gap between badges.
			caret += w + 3;
		}
	}

	private void iconeSelo(GuiGraphics g, Selo s, int x, int y) {
		JsonObject meuUni = obj(MundoCliente.universos(), "meu");
		switch (s.id()) {
			case "u" -> {
				if (s.cheio()) {
					MundoPincel.glifoUniverso(g, num(meuUni, "u"), x, y);
				} else {
					// An unchosen universe shows a ring with a 1 px centre dot instead of a glyph.
					MundoPincel.anel(g, x + 4, y + 4, 4F, MundoPincel.a(0xFF9FE6C8, 0.7F));
					g.m_280509_(x + 4, y + 4, x + 5, y + 5, MundoPincel.a(0xFF9FE6C8, 0.7F));
				}
			}
			case "f" -> {
				String lado = str(obj(MundoCliente.faccoes(), "meu"), "f");
				MundoPincel.icone(g, tab("faccao_" + (lado.isEmpty() ? "z" : lado)), x, y, 9, s.cheio() ? 1F : 0.45F);
			}
			case "c" -> {
				String caminho = str(obj(MundoCliente.universos(), "candidatura"), "caminho");
				MundoPincel.icone(g, tab(caminho.isEmpty() ? "caminho_hakaishin_candidato" : "caminho_" + caminho), x, y, 9, s.cheio() ? 1F : 0.5F);
			}
			default -> MundoPincel.losango(g, x + 4, y + 4, 4, s.cor());
		}
	}

	/**
	 * Cached reflective lookup shared by all instances.
	 */
	private static Method livreAte;

	/**
	 * Set before the lookup, so it happens at most once even when it fails, and later calls go
	 * straight to the fallback.
	 */
	private static boolean livreAteProcurado;

	int livreAte() {
		// Optional header helper, looked up once by reflection
		try {
			if (!livreAteProcurado) {
				livreAteProcurado = true;
				Class<?> canto = Class.forName("com.dragonminez.client.gui.character.util.CantoCabecalho");
				livreAte = canto.getMethod("livreAte", int.class);
			}
			if (livreAte != null) {
				// Passes the current UI width W, which render sets before anything calls this.
				return (Integer) livreAte.invoke(null, W);
			}
		} catch (ReflectiveOperationException | RuntimeException | LinkageError erro) {

		}

		// Fallback: 70 px short of the right edge, moved to 10 px before the header chrome when
		// headerChromeLeft reports one (MAX_VALUE means none). With W 620 and chrome at 500:
		// min(550, 490) = 490.
		int limite = W - 70;
		int direita = headerChromeLeft();
		if (direita != Integer.MAX_VALUE) {
			limite = Math.min(limite, direita - 10);
		}
		return limite;
	}

	/**
	 * Disabled buttons register no target and ignore hover; wider than 40 px they get a lock and a
	 * label shifted 6 px right. A positive prog on an enabled button adds a glow and a hover level
	 * of prog × 0.6.
	 */
	void botao(GuiGraphics g, String id, int x, int y, int w, int h, Component label, int cor, boolean ativo, float prog, int mx, int my) {
		boolean hover = ativo && mx >= x && my >= y && mx < x + w && my < y + h && !isMenuTransitioning();
		if (ativo && prog > 0F) {
			MundoPincel.brilhoRet(g, x, y, w, h, cor, prog);
		}
		ChampionsMenuTheme.button(g, x, y, w, h, hover ? 1F : prog * 0.6F, ativo && prog > 0F, ativo, cor);
		// Label room leaves 6 px of margin when enabled and 18 px when disabled, to fit the lock.
		Component txt = MundoPincel.caber(f_96547_, label, w - (ativo ? 6 : 18));
		int tx = x + (w - f_96547_.m_92852_(txt)) / 2 + (!ativo && w > 40 ? 6 : 0);
		if (!ativo && w > 40) {
			MundoPincel.cadeado(g, tx - 12, y + (h - 10) / 2, 0xFF56636F);
		}
		g.m_280614_(f_96547_, txt, tx, y + (h - 8) / 2, ativo ? 0xFFE4EDF3 : 0xFF56636F, ativo);
		if (ativo) {
			alvos.add(new Alvo(id, x, y, w, h));
		}
	}

	/**
	 * Fixed 18 px tall back button that is always clickable.
	 */
	void botaoVoltar(GuiGraphics g, String id, int x, int y, int w, int mx, int my) {
		boolean hover = mx >= x && my >= y && mx < x + w && my < y + 18;
		ChampionsMenuTheme.button(g, x, y, w, 18, hover ? 1F : 0F, false, true, 0xFF8C9DAC);
		MundoPincel.seta(g, x + 7, y + 5, true, hover ? 0xFFE4EDF3 : 0xFF8C9DAC);
		MundoPincel.escreve(g, f_96547_, MundoPincel.caber(f_96547_, MundoPincel.t("mundo.cf.voltar"), w - 20), x + 16, y + 5, hover ? 0xFFE4EDF3 : 0xFF8C9DAC, true);
		alvos.add(new Alvo(id, x, y, w, 18));
	}

	/**
	 * Pages append tooltip lines while drawing; they are shown after base drawing and cleared next
	 * frame.
	 */
	void dica(List<Component> linhas) {
		dica.addAll(linhas);
	}

	void dica(Component... linhas) {
		dica.addAll(Arrays.asList(linhas));
	}

	private void desenharDica(GuiGraphics g, int mx, int my) {
		// No tooltip while a moment plays. Width is the widest line capped at 220, lines wrap at
		// 220, and each wrapped line takes 11 px: 3 wrapped lines give h = 39, so with H 360 the
		// top is at most 317.
		if (dica.isEmpty() || momento != null) {
			return;
		}
		int w = 0;
		for (Component c : dica) {
			w = Math.max(w, Math.min(220, f_96547_.m_92852_(c)));
		}
		List<FormattedCharSequence> quebradas = new ArrayList<>();
		for (Component c : dica) {
			quebradas.addAll(f_96547_.m_92923_(c, 220));
		}
		int h = quebradas.size() * 11 + 6;
		// The box is w+10 wide, so clamping at W − w − 14 keeps a 4 px margin from the right edge.
		int x = Math.min(mx + 10, W - w - 14);
		int y = Math.min(my + 10, H - h - 4);
		g.m_280262_();
		g.m_280168_().m_85836_();
		g.m_280168_().m_252880_(0F, 0F, 400F);
		MundoPincel.plate(g, x, y, w + 10, h, 3, 0xFF101B27);
		g.m_280509_(x + 3, y, x + 3 + Math.min(30, w), y + 1, MundoPincel.a(MundoCliente.acento(), 0.8F));
		for (int i = 0; i < quebradas.size(); i++) {
			g.m_280649_(f_96547_, quebradas.get(i), x + 5, y + 4 + i * 11, i == 0 ? 0xFFE4EDF3 : 0xFF8C9DAC, false);
		}
		g.m_280168_().m_85849_();
	}

	@Override
	public boolean m_6375_(double mouseX, double mouseY, int button) {
		// A running moment takes every click; a left click skips it.
		if (momento != null) {
			if (button == 0) {
				momento.pular();
			}
			return true;
		}
		if (super.m_6375_(mouseX, mouseY, button)) {
			return true;
		}
		// Past the base handler only left clicks outside a menu transition are handled.
		if (button != 0 || isMenuTransitioning()) {
			return false;
		}
		double x = toUiX(mouseX);
		double y = toUiY(mouseY);
		// With the guide open the last matching target decides: a rail button switches page,
		// anything else closes the guide.
		if (MundoGuia.aberta) {

			String hit = null;
			for (Alvo a : new ArrayList<>(alvos)) {
				if (a.em(x, y)) {
					hit = a.id;
				}
			}
			if (hit != null && hit.startsWith("pag:")) {
				irPara(hit.substring(4));
			} else {
				MundoGuia.aberta = false;
				som(0.8F, 0.5F);
			}
			return true;
		}
		// Iterates a copy so the loop is unaffected if a handler changes alvos. A target no branch
		// claims lets the loop try the next overlapping one.
		for (Alvo a : new ArrayList<>(alvos)) {
			if (!a.em(x, y)) {
				continue;
			}

			// The guide toggle is ignored while a confirmation is open.
			if (a.id.equals("guia:abrir") && confirmar == null) {
				MundoGuia.aberta = true;
				som();
				return true;
			}
			// With a confirmation open, the first matching target goes to the dialog and the click
			// is consumed even when its id is not handled.
			if (confirmar != null) {
				switch (a.id) {
					case "cf:voltar" -> {
						confirmar = null;
						som(0.8F, 0.5F);
					}
					case "cf:ok" -> confirmar.disparar();
					case "cf:segurar" -> {
						if (confirmar.estado == MundoConfirmar.Estado.PERGUNTA) {
							// A hold starts only in PERGUNTA; the release handler resets it.
							confirmar.segurandoDesde = System.currentTimeMillis();
						}
					}

					case "cf:vagas" -> {
						confirmar = null;
						UniversoPagina.verVagas();
						som();
					}
					default -> {
						if (a.id.startsWith("pag:")) {
							confirmar = null;
							irPara(a.id.substring(4));
						}
					}
				}
				return true;
			}
			if (a.id.startsWith("pag:")) {
				irPara(a.id.substring(4));
				return true;
			}
			if (a.id.startsWith("selo:")) {
				irPara(a.id.substring(5));
				return true;
			}
			// Page handlers are tried in this order with the full id; the first returning true
			// ends the chain.
			if (AgoraPagina.clique(this, a.id)
					|| LegadoPagina.clique(this, a.id)
					|| UniversoPagina.clique(this, a.id)
					|| CaminhoPagina.clique(this, a.id)
					|| FaccaoPagina.clique(this, a.id)) {
				return true;
			}
			if (a.id.startsWith("pat:")) {
				PatrulhaPagina.clique(this, a.id.substring(4));
				som();
				return true;
			}
			if (a.id.startsWith("fenda:")) {
				PatrulhaPagina.selecionada = a.id.substring(6);
				som();
				return true;
			}
			if (a.id.startsWith("ir:")) {

				// The rest of the id is sent as the payload of a patrulha ir request.
				MundoCliente.enviar("patrulha", "ir", a.id.substring(3));
				som(1.2F, 0.7F);
				return true;
			}
		}
		return false;
	}

	@Override
	public boolean m_6348_(double mouseX, double mouseY, int button) {
		// Left release ends a confirmation hold begun by cf:segurar and notifies the legado page;
		// base handling still runs.
		if (button == 0) {

			if (confirmar != null && confirmar.estado == MundoConfirmar.Estado.PERGUNTA) {
				confirmar.segurandoDesde = 0L;
			}
			LegadoPagina.soltou();
		}
		return super.m_6348_(mouseX, mouseY, button);
	}

	@Override
	public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
		// Escape closes one layer per press: moment skipped, then confirmation, guide, and a
		// legado ritual step; otherwise it falls through to the base handler.
		if (keyCode == GLFW.GLFW_KEY_ESCAPE) {
			if (momento != null) {
				momento.pular();
				return true;
			}
			if (confirmar != null) {
				confirmar = null;
				som(0.8F, 0.5F);
				return true;
			}
			if (MundoGuia.aberta) {
				MundoGuia.aberta = false;
				som(0.8F, 0.5F);
				return true;
			}

			if (LegadoPagina.voltarRitual()) {
				som(0.8F, 0.5F);
				return true;
			}

		}

		// Other shortcuts are off while a moment or confirmation is open or during a transition.
		if (momento != null || confirmar != null || isMenuTransitioning()) {
			return super.m_7933_(keyCode, scanCode, modifiers);
		}
		if (keyCode == GLFW.GLFW_KEY_F1) {
			MundoGuia.aberta = !MundoGuia.aberta;
			som();
			return true;
		}
		if (keyCode == GLFW.GLFW_KEY_UP || keyCode == GLFW.GLFW_KEY_DOWN) {
			vizinha(keyCode == GLFW.GLFW_KEY_DOWN ? 1 : -1);
			return true;
		}

		if (keyCode == GLFW.GLFW_KEY_PAGE_UP || keyCode == GLFW.GLFW_KEY_PAGE_DOWN) {
			// Page keys scroll by 3 notches, passing -1, -1 as the mouse position.
			rolarPagina(-1, -1, keyCode == GLFW.GLFW_KEY_PAGE_DOWN ? 3 : -3);
			return true;
		}

		if (keyCode == GLFW.GLFW_KEY_TAB) {
			// Tab moves to the next sub-tab, backward when m_96638_() is true; the key is consumed
			// even when nothing changes.
			if (!MundoGuia.aberta && subAba(m_96638_() ? -1 : 1)) {
				somProprio("ui_menu_switch", 0.4F, 1.1F);
			}
			return true;
		}
		return super.m_7933_(keyCode, scanCode, modifiers);
	}

	@Override
	public boolean m_6050_(double mouseX, double mouseY, double delta) {
		if (momento != null || confirmar != null || MundoGuia.aberta || delta == 0) {
			return super.m_6050_(mouseX, mouseY, delta);
		}
		// Wheel up (positive delta) scrolls −1 notch and down +1; only agora and patrulha scroll,
		// otherwise the base handler gets the event.
		if (rolarPagina(toUiX(mouseX), toUiY(mouseY), delta > 0 ? -1 : 1)) {
			return true;
		}
		return super.m_6050_(mouseX, mouseY, delta);
	}

	boolean rolarPagina(double mx, double my, int dentes) {
		return switch (pagina) {
			case "agora" -> AgoraPagina.rolar(mx, my, dentes);
			case "patrulha" -> PatrulhaPagina.rolar(mx, my, dentes);
			default -> false;
		};
	}

	/**
	 * Wraps around visible pages in rail order: with four visible and the last open, +1 gives
	 * floorMod(3+1, 4) = 0, the first page.
	 */
	void vizinha(int direcao) {
		List<String> visiveis = MundoCliente.paginas();
		List<String> ordem = new ArrayList<>();
		for (String p : PAG) {
			if (visiveis.contains(p)) {
				ordem.add(p);
			}
		}
		int i = ordem.indexOf(pagina);
		if (ordem.size() < 2 || i < 0) {
			return;
		}
		irPara(ordem.get(Math.floorMod(i + direcao, ordem.size())));
	}

	boolean subAba(int direcao) {
		return switch (pagina) {
			case "patrulha" -> PatrulhaPagina.proximaAba(direcao);
			case "universos" -> UniversoPagina.proximaAba(direcao);
			// caminho delegates its sub-tabs to HerdeirosPagina.
			case "caminho" -> HerdeirosPagina.proximaAba(direcao);
			default -> false;
		};
	}

	static void som() {
		som(1.0F, 0.6F);
	}

	static void som(float vol, float tom) {
		Minecraft.m_91087_().m_91106_().m_120367_(SimpleSoundInstance.m_119755_(MainSounds.PIP_MENU.get(), vol, tom));
	}

	/**
	 * Plays a sound by id in the dragonminez namespace on the master channel with no attenuation;
	 * a RuntimeException is caught and the caller continues.
	 */
	static void somProprio(String nome, float vol, float tom) {
		try {
			Minecraft.m_91087_().m_91106_().m_120367_(new SimpleSoundInstance(rl(nome),
					SoundSource.MASTER, vol, tom, RandomSource.m_216327_(), false, 0,
					SoundInstance.Attenuation.NONE, 0D, 0D, 0D, true));
		} catch (RuntimeException ignorado) {

		}
	}

	/**
	 * The readers give 0, 0L, 0.0, false or empty text when the object is null, the key is absent
	 * or the value is not a primitive.
	 */
	static int num(JsonObject o, String k) {
		return o == null || !o.has(k) || !o.get(k).isJsonPrimitive() ? 0 : o.get(k).getAsInt();
	}

	static long lng(JsonObject o, String k) {
		return o == null || !o.has(k) || !o.get(k).isJsonPrimitive() ? 0L : o.get(k).getAsLong();
	}

	static double dbl(JsonObject o, String k) {
		return o == null || !o.has(k) || !o.get(k).isJsonPrimitive() ? 0D : o.get(k).getAsDouble();
	}

	static boolean bool(JsonObject o, String k) {
		return o != null && o.has(k) && o.get(k).isJsonPrimitive() && o.get(k).getAsBoolean();
	}

	static String str(JsonObject o, String k) {
		return o == null || !o.has(k) || !o.get(k).isJsonPrimitive() ? "" : o.get(k).getAsString();
	}

	/**
	 * Return a fresh empty container instead of null, so chains like obj(obj(x, "a"), "b") never
	 * meet null; it is not attached to the source.
	 */
	static JsonObject obj(JsonObject o, String k) {
		return o != null && o.has(k) && o.get(k).isJsonObject() ? o.getAsJsonObject(k) : new JsonObject();
	}

	static JsonArray arr(JsonObject o, String k) {
		return o != null && o.has(k) && o.get(k).isJsonArray() ? o.getAsJsonArray(k) : new JsonArray();
	}

	/**
	 * Values within 1e-6 of a whole number print without decimals (3.0000001 gives 3); others get
	 * one decimal with a comma, e.g. 1.5 gives 1,5.
	 */
	static String fmt(double v) {
		if (Math.abs(v - Math.rint(v)) < 1.0E-6) {
			return String.valueOf((long) Math.rint(v));
		}
		return String.format(Locale.ROOT, "%.1f", v).replace('.', ',');
	}

	/**
	 * Thousands grouped with dots: 1234567 gives 1.234.567.
	 */
	static String mil(long n) {
		return String.format(Locale.ROOT, "%,d", n).replace(',', '.');
	}

	public void auditPagina(String p) {
		irPara(p);
	}

	/**
	 * Clicks the centre of the first target with this id from the last render, through the normal
	 * click path.
	 */
	public boolean auditClicar(String id) {
		for (Alvo a : new ArrayList<>(alvos)) {
			if (a.id.equals(id)) {
				return mouseClickedId(a);
			}
		}
		return false;
	}

	private boolean mouseClickedId(Alvo a) {

		// The centre is converted back to screen coordinates because m_6375_ converts to UI
		// coordinates again.
		double px = a.x + a.w / 2.0;
		double py = a.y + a.h / 2.0;
		return m_6375_(toScreenCoord(px), toScreenCoord(py), 0);
	}

	public List<String> auditAlvos() {
		List<String> ids = new ArrayList<>();
		for (Alvo a : alvos) {
			ids.add(a.id);
		}
		return ids;
	}

	/**
	 * Starts or clears a hold on both the confirmation and the legado page.
	 */
	public void auditSegurar(boolean on) {
		if (confirmar != null) {
			confirmar.segurandoDesde = on ? System.currentTimeMillis() : 0L;
		}
		LegadoPagina.auditSegurar(on);
	}

	public boolean auditTemConfirmar() {
		return confirmar != null;
	}

	public boolean auditTemMomento() {
		return momento != null;
	}

	public float auditMomentoT() {
		return momento == null ? -1F : momento.tempo();
	}

	public void auditRitual(int p) {
		LegadoPagina.passo = p;
	}

	public void auditMomentoLegado() {
		// Sets a pending legacy moment of at least stage 1, which setup uses to force the legado
		// page.
		MundoCliente.momentoLegado = Math.max(1, num(MundoCliente.legado(), "estagio"));
	}

	public void auditSelecionar(String pagina, String sel) {
		switch (pagina) {
			case "universos" -> {
				// sel must parse as an integer here, or parseInt throws; the universe tab is set
				// to 1.
				UniversoPagina.sel = Integer.parseInt(sel);
				UniversoPagina.aba = 1;
			}
			case "caminho" -> CaminhoPagina.sel = sel;
			case "faccoes" -> FaccaoPagina.selLado = sel;
			case "patrulha" -> PatrulhaPagina.lojaAberta = "loja".equals(sel);
			default -> {
			}
		}
	}

	public void auditAba(int aba) {
		UniversoPagina.aba = aba;
	}

}

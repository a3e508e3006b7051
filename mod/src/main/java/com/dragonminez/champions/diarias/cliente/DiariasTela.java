/*
 * Draws and drives the client screen for the seven-day daily reward track: a row of day cards, a
 * "today" column with play time and missions, and a right column with the claim button, a
 * countdown and weekly and monthly chests. State arrives as DiariasEstadoS2C snapshots through a
 * listener registered on open and removed on close, and every render rebuilds a list of hit
 * rectangles that the next frame's hover test and clicks use. A claim or chest click stores the
 * nonce returned by DiariasCliente, and a later snapshot carrying that nonce starts a timed
 * animation: roulette, sparks, flying particles and, for day 7, a dimmed overlay where the seven
 * spheres converge and the prizes appear. A tick-based timeout releases the pending nonce if no
 * answer comes.
 */
package com.dragonminez.champions.diarias.cliente;

import com.dragonminez.champions.diarias.rede.DiariasEstadoS2C;
import com.dragonminez.champions.linhagem.client.menu.LinhagemPincel;
import com.dragonminez.client.gui.character.util.BaseMenuScreen;
import com.dragonminez.client.gui.character.util.ChampionsMenuTheme;
import com.dragonminez.client.gui.character.util.ChampionsTitleText;
import com.dragonminez.common.config.ConfigManager;
import com.dragonminez.common.init.MainSounds;
import com.dragonminez.common.numeric.ExactNumberFormatter;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Renderable;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.item.ItemStack;

/**
 * Tela da trilha diária de 7 dias. No resgate do dia 7 a tela escurece e as sete esferas
 * convergem para revelar os prêmios.
 */
public final class DiariasTela extends BaseMenuScreen {

	/**
	 * Package-visible ARGB colours shared by the card, column and animation drawing; the pixel
	 * helpers below take one of these as their colour argument.
	 */
	static final int ESFERA = 0xFFF0A23C;
	static final int GOLD = 0xFFEBC568;
	static final int GOLD_HI = 0xFFFFE7A6;
	static final int TEXT = 0xFFE4EDF3;
	static final int MUTED = 0xFF8C9DAC;
	static final int VERDE = 0xFF8EDB8C;
	static final int LOCK = 0xFF56636F;
	static final int GRACA = 0xFF9FB8FF;
	static final int SALMAO = 0xFFEB9B7D;
	static final int AZUL = 0xFF7CC0F0;

	/**
	 * Latest server snapshot; null until DiariasCliente has one, and every drawing and action path
	 * checks it first.
	 */
	private DiariasEstadoS2C s;
	/**
	 * Held in a field so the very same listener object is passed to both ouvir and parar; a fresh
	 * method reference each time would not be the same instance.
	 */
	private final Consumer<DiariasEstadoS2C> ouvinte = this::chegou;

	/**
	 * Clickable rectangle in UI coordinates tagged with a string action id such as "casa:3",
	 * "trocar:1", "bau_s:0", "resgatar" or "detalhe"; the right and bottom edges are exclusive.
	 */
	private record Hit(int x, int y, int w, int h, String id) {
		boolean em(double mx, double my) {
			return mx >= x && my >= y && mx < x + w && my < y + h;
		}
	}

	/**
	 * Filled during the current render, then copied into hitsAntes at the end, so hover and clicks
	 * always test the rectangles of the last completed frame.
	 */
	private final List<Hit> hits = new ArrayList<>();
	private List<Hit> hitsAntes = List.of();
	/**
	 * Id of the hit under the mouse in the previous frame's layout, or null.
	 */
	private String hover;

	/**
	 * Index 0-6 of the day whose detail popup is open, or -1 when closed.
	 */
	private int detalhe = -1;
	private String msg;
	/**
	 * msgEm holds the nanoTime of the last message, which drives its 4.5 second lifetime in
	 * render.
	 */
	private int msgCor = MUTED;
	private long msgEm;
	private long abertaEm;

	/**
	 * Nonce of a claim or chest request still waiting for the server, or -1; while it is set the
	 * claim button is disabled and chest clicks are ignored.
	 */
	private int esperando = -1;
	private long esperandoEm;

	// ---- animação de resgate ----
	private Anim anim;

	/**
	 * Per-claim animation timeline; all phases are chosen from seconds elapsed since inicio, so
	 * moving inicio backwards skips ahead.
	 */
	private static final class Anim {
		long inicio; // nanoTime
		int casaIdx;
		boolean dia7;
		/**
		 * bau is true when the claimed key does not start with "dia"; casaIdx is then -1 and
		 * card-based phases are skipped.
		 */
		boolean bau;
		boolean pago;
		String casa;
		List<DiariasEstadoS2C.Premio> premios;
		/**
		 * Icons shown by the roulette strip, the last one being the prize it lands on; ultimoIcone
		 * remembers which slot already played its tick sound.
		 */
		List<Icone> rolo;
		int ultimoIcone = -1;
		/**
		 * One-shot flags so the stop sound, sparks and the converge sound fire only once per
		 * animation.
		 */
		boolean somParada;
		boolean somConvergir;
		boolean rolou;
		float bx;
		float by;
	}

	private record Icone(String tipo, String id, ItemStack stack) {}

	// ---- efeitos ----
	private static final class Faisca {
		/**
		 * Screen-space position and velocity in UI pixels per second; vida is the lifetime and
		 * idade the age, both in seconds.
		 */
		float x, y, vx, vy, vida, idade;
		int cor, tam;
	}

	private final List<Faisca> faiscas = new ArrayList<>();
	private final Random rnd = new Random();
	/**
	 * nanoTime of the previous render, 0 before the first one, used to derive the frame delta for
	 * sparks.
	 */
	private long ultimoQuadro;

	public DiariasTela() {
		super(Component.m_237115_("gui.dragonminez.diarias.titulo"));
	}

	// ============================ ciclo de vida ============================

	@Override
	protected void m_7856_() {
		// abertaEm keeps the first opening time even if this runs again on resize; the cached
		// state is shown at once and a sync requests a fresh one, which then arrives through the
		// listener.
		super.m_7856_();
		if (abertaEm == 0) abertaEm = System.nanoTime();
		s = DiariasCliente.estado();
		DiariasCliente.ouvir(ouvinte);
		DiariasCliente.sync();
	}

	@Override
	public void m_7861_() {
		// Unsubscribe before the parent close logic so no snapshot reaches a closed screen.
		DiariasCliente.parar(ouvinte);
		super.m_7861_();
	}

	@Override
	public void m_86600_() {
		super.m_86600_();
		// timeout do servidor: nunca prender o botão.
		if (esperando >= 0 && System.nanoTime() - esperandoEm > 6_500_000_000L) {
			// More than 6.5 seconds (6_500_000_000 ns) without a matching reply: free the button,
			// tell the player and ask for a fresh state.
			esperando = -1;
			diz(tr("gui.dragonminez.diarias.msg.sem_resposta").getString(), SALMAO);
			DiariasCliente.sync();
		}
	}

	private void chegou(DiariasEstadoS2C novo) {
		// The previous snapshot is kept so the animation can read the day's entry pool as it was
		// before this claim changed it.
		DiariasEstadoS2C antes = s;
		s = novo;
		// Only a reply whose nonce equals the pending request starts an animation; replies to
		// other requests just replace the state.
		if (novo.resgate() != null && novo.resgate().nonce() == esperando && esperando >= 0) {
			esperando = -1;
			iniciarAnim(antes, novo.resgate());
		}
		// Warning code 5 means the claim was refused; avisoArg picks the translated reason and the
		// pending nonce is dropped.
		if (novo.aviso() == 5) { // resgate bloqueado
			esperando = -1;
			diz(tr("gui.dragonminez.diarias.bloqueio." + novo.avisoArg()).getString(), SALMAO);
		}
	}

	/**
	 * Shows a transient message; setting msgEm restarts its 4.5 second fade-out window.
	 */
	private void diz(String t, int cor) {
		msg = t;
		msgCor = cor;
		msgEm = System.nanoTime();
	}

	// ============================ layout ============================

	private int pl() { return 12; }
	/**
	 * Main panel box: 12 px left margin, 24 px less than the UI width, starting 58 px down and
	 * leaving 112 px of total vertical margin.
	 */
	private int pw() { return getUiWidth() - 24; }
	private int pt() { return 58; }
	private int ph() { return getUiHeight() - 112; }

	// cartas compactas (dias 1-6); o dia 7 tem largura própria (destaque).
	private int bigW() { return Math.max(116, Math.round(pw() * 116f / 616f)); }
	private int gap() { return 5; }
	/**
	 * Six compact cards share what remains after the 10 px side insets, the day-7 card and six
	 * gaps; with pw 616, bigW is 116 and cw is (616-20-116-30)/6 = 75.
	 */
	private int cw() { return (pw() - 20 - bigW() - 6 * gap()) / 6; }
	private int ty() { return pt() + 34; }
	// altura das cartas
	private int th() { return 84; }

	/**
	 * Cards start 10 px inside the panel; with cw 75 and gap 5, day i sits at 22 + 80*i, so day 7
	 * starts at 502 and ends at 618, the panel's right inset.
	 */
	private int cardX(int i) { return pl() + 10 + i * (cw() + gap()); }
	private int cardW(int i) { return i == 6 ? bigW() : cw(); }

	// Duas colunas abaixo da trilha: "Hoje" à esquerda; botão de resgate, contagem e baús à direita.
	private int by() { return ty() + th() + 8; }
	/**
	 * Column height fills down to 6 px above the panel bottom but never drops below 110 px.
	 */
	private int bh() { return Math.max(110, pt() + ph() - 6 - by()); }
	/**
	 * The "today" column takes 392/596 of the inner width; the right column gets the rest minus an
	 * 8 px gutter.
	 */
	private int lw() { return Math.round((pw() - 20) * 392f / 596f); }

	// ============================ RENDER ============================

	@Override
	public void m_88315_(GuiGraphics g, int mouseX, int mouseY, float partial) {
		// Background first, then the frame delta is taken from nanoTime so spark motion does not
		// depend on the frame rate.
		m_280273_(g);
		long agora = System.nanoTime();
		// Delta is 0 on the first frame and capped at 0.1 s so a stall does not fling sparks far
		// away.
		float dt = ultimoQuadro == 0 ? 0f : Math.min(0.1f, (agora - ultimoQuadro) / 1e9f);
		ultimoQuadro = agora;
		double mx = toUiX(mouseX);
		double my = toUiY(mouseY);
		// While the menu transition runs, the mouse is moved far off so nothing hovers or
		// highlights.
		if (isMenuTransitioning()) { mx = -10000; my = -10000; }

		beginUiScale(g);
		// Hover is resolved against last frame's hits; scanning backwards lets later-added
		// rectangles, such as the detail popup, win over cards under them.
		hits.clear();
		hover = null;
		for (int i = hitsAntes.size() - 1; i >= 0; i--) {
			if (hitsAntes.get(i).em(mx, my)) { hover = hitsAntes.get(i).id(); break; }
		}

		LinhagemPincel p = new LinhagemPincel(g, getUiScale());
		boolean reduzido = ConfigManager.getUserConfig().isChampionsReducedMotion();
		// Shared glow factor between 0 and 1 at 0.6 cycles per second; reduced motion freezes it
		// at 0.7.
		float pulso = reduzido ? 0.7f : 0.5f + 0.5f * (float) Math.sin(agora / 1e9 * Math.PI * 1.2);

		// painel principal
		int L = pl(), T = pt(), W = pw(), H = ph();
		ChampionsMenuTheme.panel(g, L, T, W, H, ESFERA, 1f);
		p.texto(tr("gui.dragonminez.diarias.trilha").getString(), L + 10, T + 8, ESFERA, false, 0);

		// Three cases: no snapshot yet, feature switched off, or the full screen.
		if (s == null) {
			p.texto(tr("gui.dragonminez.diarias.carregando").getString(),
					L + W / 2, T + H / 2, MUTED, false, 1);
		} else if (!s.ativo()) {
			p.texto(tr("gui.dragonminez.diarias.bloqueio.desligado").getString(),
					L + W / 2, T + H / 2, MUTED, false, 1);
		} else {
			p.texto(tr("gui.dragonminez.diarias.subtitulo", s.segundosAlvo() / 60).getString(),
					L + 10, T + 19, MUTED, false, 0);
			// Order matters: cards, then columns, then effects, then the popup, so the popup's hit
			// is added last and is found first by the backward hover scan.
			cabecalho(p, g);
			trilha(p, g, agora, pulso, mx, my);
			hoje(p, g, agora);
			coluna(p, g, agora, pulso);
			p.texto(tr("gui.dragonminez.diarias.rodape").getString(), L + 10, T + H + 5, MUTED, false, 0);
			efeitos(p, g, agora, dt);
			if (detalhe >= 0) detalhe(p, g, mx, my);
		}

		// aviso que se apaga sozinho
		if (msg != null && agora - msgEm < 4_500_000_000L) {
			// The message is fully opaque until the last 0.4 s of its 4.5 s life, then fades
			// linearly to zero.
			float a = Math.min(1f, (4_500_000_000L - (agora - msgEm)) / 400e6f);
			int w = p.largura(msg) + 16, x = L + W / 2 - w / 2, y = T + H - 18;
			p.ga = a;
			p.plate(x, y, w, 14, 3, 0xF00A1118);
			p.texto(msg, L + W / 2, y + 3, msgCor, false, 1);
			p.ga = 1f;
		}

		// Freeze this frame's rectangles for the next frame's hover and for clicks that arrive
		// between renders.
		hitsAntes = List.copyOf(hits);
		// Child widgets get an impossible mouse position during transitions, matching the hover
		// suppression above.
		int hx = isMenuTransitioning() ? Integer.MIN_VALUE : (int) Math.round(mx);
		int hy = isMenuTransitioning() ? Integer.MIN_VALUE : (int) Math.round(my);
		g.m_280246_(1f, 1f, 1f, 1f);
		for (Renderable w : f_169369_) w.m_88315_(g, hx, hy, partial);
		tooltip(g, mx, my, mouseX, mouseY);
		endUiScale(g);
	}

	// ---------- cabeçalho: ciclo, sequência e graça ----------

	private void cabecalho(LinhagemPincel p, GuiGraphics g) {
		// Right-aligned header: the cycle text is drawn at the right edge and the streak text is
		// placed to its left using the cycle text's measured width.
		int rx = pl() + pw() - 10;
		int T = pt();
		String ciclo = tr("gui.dragonminez.diarias.ciclo", s.ciclo()).getString();
		p.texto(ciclo, rx, T + 8, TEXT, false, 2);
		p.texto(tr("gui.dragonminez.diarias.sequencia", s.sequencia()).getString(),
				rx - p.largura(ciclo) - 12, T + 8, GOLD, false, 2);
		if (s.gracasPorCiclo() > 0) {
			// Grace is shown as spent once the used count reaches the per-cycle allowance; the
			// shield icon sits left of that text.
			boolean usada = s.gracasUsadas() >= s.gracasPorCiclo();
			String gt = tr(usada ? "gui.dragonminez.diarias.graca_usada" : "gui.dragonminez.diarias.graca_livre",
					s.gracasUsadas(), s.gracasPorCiclo()).getString();
			p.texto(gt, rx, T + 19, usada ? GRACA : 0xFFB9C9E8, false, 2);
			escudo(g, rx - p.largura(gt) - 10, T + 19, GRACA);
		}
	}

	// ---------- trilha da semana ----------

	private int estadoCasa(int i, long agora) {
		// Returns 0 claimed, 1 today, 2 future, 3 saved by grace; the animated card reads as
		// "today" for its first 2.6 s so it does not flip to claimed mid-animation.
		if (anim != null && !anim.bau && i == anim.casaIdx && segundos(anim, agora) < 2.6) return 1;
		// progresso real. Após bater o dia 7 o ciclo renova: se já resgatou hoje e a trilha
		// zerou, mostra os 7 dias como feitos.
		int feitas = s.trilha(); // dia real destravado
		boolean resg = s.resgatouHoje();
		// After day 7 is claimed the server resets the track to 0; if today was claimed and the
		// cycle is past the first, all seven days are drawn as done. Example: trilha 0, claimed,
		// cycle 2 gives feitas 7.
		if (resg && feitas == 0 && s.ciclo() > 1) feitas = 7; // renova o ciclo
		// Bit i of gracaCasas marks a day kept by grace. Example: trilha 3 and not claimed gives
		// days 1-3 done, day 4 today, days 5-7 future.
		if (i < feitas) return ((s.gracaCasas() & (1 << i)) != 0) ? 3 : 0;
		if (i == feitas && !resg) return 1;
		return 2;
	}

	private void trilha(LinhagemPincel p, GuiGraphics g, long agora, float pulso, double mx, double my) {
		int ty = ty(), th = th();
		// trilho fino aceso até o último dia não futuro
		int railY = ty + 30;
		// Last non-future card; the lit part of the rail runs from the left edge to that card's
		// centre.
		int hojeI = -1;
		for (int i = 0; i < 7; i++)
			if (estadoCasa(i, agora) != 2) hojeI = i;
		g.m_280509_(pl() + 10, railY, pl() + pw() - 10, railY + 1, 0x334A6879);
		if (hojeI >= 0)
			g.m_280509_(pl() + 10, railY, cardX(hojeI) + cardW(hojeI) / 2, railY + 1,
					ChampionsMenuTheme.alpha(ESFERA, 0.7f));

		// cartas dos 7 dias
		for (int i = 0; i < 7; i++) {
			int x = cardX(i), w = cardW(i);
			String id = "casa:" + i;
			// Each card registers its whole rectangle as "casa:i", which both the tooltip and
			// clicks parse back into the index.
			hits.add(new Hit(x, ty, w, th, id));
			carta(p, g, i, x, ty, w, th, pulso, id.equals(hover), agora);
		}
	}

	/**
	 * Linear search by key such as "dia3"; null when there is no snapshot or no such key.
	 */
	private DiariasEstadoS2C.Casa casa(String chave) {
		if (s == null) return null;
		for (DiariasEstadoS2C.Casa c : s.casas())
			if (c.chave().equals(chave)) return c;
		return null;
	}

	/** Entrada fixa da casa, se houver; senão (quando não é só fixa) a de maior chance. */
	private static DiariasEstadoS2C.Entrada principal(DiariasEstadoS2C.Casa c, boolean soFixa) {
		// The first fixed entry wins; otherwise, unless soFixa, the entry with the highest chance,
		// ties keeping the earlier one. Null for a missing house or an empty list.
		if (c == null) return null;
		for (DiariasEstadoS2C.Entrada e : c.entradas()) if (e.fixa()) return e;
		if (soFixa) return null;
		DiariasEstadoS2C.Entrada m = null;
		for (DiariasEstadoS2C.Entrada e : c.entradas()) if (m == null || e.chance() > m.chance()) m = e;
		return m;
	}

	// carta de um dia: esfera no centro, prêmio abaixo e rótulo de estado no rodapé.
	private void carta(LinhagemPincel p, GuiGraphics g, int i, int x, int y, int w, int h,
	                   float pulso, boolean hov, long agora) {
		// State decides colours, border, footer and whether the sphere is grey; pronto also
		// requires no block reason from the server.
		int est = estadoCasa(i, agora);
		boolean big = i == 6;
		boolean feito = est == 0 || est == 3, hoje = est == 1, fut = est == 2;
		boolean pronto = hoje && s.bloqueio().isEmpty();

		// fundo da carta conforme o estado
		int face = hoje ? 0xF02C2A22
				: feito ? 0xE01A2530
					: big ? 0xEE241F17
						: 0xD5141E28;
		if (hov) face = ChampionsMenuTheme.mix(face, 0xF0304656, 0.35f);
		ChampionsMenuTheme.plate(g, x, y, w, h, 5, face);

		// borda completa em hoje e no dia 7; nos demais, só um canto.
		int tint = big ? GOLD : (hoje ? GOLD : (feito ? ESFERA : LOCK));
		// Full four-sided border on today and on day 7 (pulsing only for today); other cards get
		// just the top-left corner strokes.
		if (hoje || big) {
			g.m_280509_(x + 6, y, x + w - 5, y + 1, ChampionsMenuTheme.alpha(GOLD, hoje ? 0.55f + 0.35f * pulso : 0.45f));
			g.m_280509_(x, y + 6, x + 1, y + h - 6, ChampionsMenuTheme.alpha(GOLD, hoje ? 0.8f : 0.5f));
			g.m_280509_(x + w - 1, y + 6, x + w, y + h - 6, ChampionsMenuTheme.alpha(GOLD, hoje ? 0.8f : 0.35f));
			g.m_280509_(x + 5, y + h - 1, x + w - 6, y + h, ChampionsMenuTheme.alpha(GOLD, hoje ? 0.55f + 0.35f * pulso : 0.45f));
		} else {
			g.m_280509_(x + 6, y, x + Math.min(w - 5, 26), y + 1, ChampionsMenuTheme.alpha(tint, 0.7f));
			g.m_280509_(x, y + 6, x + 1, y + 20, ChampionsMenuTheme.alpha(tint, 0.5f));
		}

		// topo: número à esquerda; "hoje" ou o destaque do dia 7 à direita.
		p.texto(tr("gui.dragonminez.diarias.dia", i + 1).getString(), x + 7, y + 6,
				hoje ? GOLD_HI : big ? GOLD : feito ? TEXT : MUTED, false, 0);
		if (hoje) p.texto(tr("gui.dragonminez.diarias.hoje").getString(), x + w - 7, y + 6, GOLD, false, 2);
		else if (big) p.texto(tr("gui.dragonminez.diarias.destaque").getString(), x + w - 7, y + 6, GOLD, false, 2);

		// centro: a esfera do dia (cinza nas futuras)
		int bx = big ? x + 2 : x + (w - 48) / 2;
		// Day 7 puts its sphere at the left so two prize slots fit to its right; compact cards
		// centre the 48 px sphere.
		int by = y + 6;
		if (hoje)
			p.halo(bx + 24, by + 24, 26, 22, 0xFFFFB347, pronto ? 0.24f + 0.24f * pulso : 0.16f);
		if (big) p.halo(bx + 24, by + 24, 24, 20, GOLD, 0.20f);
		esfera(g, i + 1, bx, by, fut && !big);
		// durante a roleta, o prêmio desta carta não é desenhado aqui
		DiariasEstadoS2C.Casa c = casa("dia" + (i + 1));
		// Matches the roulette window in efeitos (0.35 s to 2.6 s), so the prize is not drawn
		// twice while the strip plays over this card.
		boolean animando = anim != null && !anim.bau && anim.casaIdx == i
				&& segundos(anim, agora) >= 0.35 && segundos(anim, agora) < 2.6;
		if (big) {
			// dia 7: slot do prêmio fixo e slot do sorteio lendário
			int rx = x + 52; // slots à direita da esfera
			// Left slot shows the fixed prize; the right slot shows "?" when the pool has random
			// entries and "-" when it has none.
			ChampionsMenuTheme.plate(g, rx, y + 19, 26, 26, 3, 0xAA0A1118);
			if (!animando) {
				DiariasEstadoS2C.Entrada f = principal(c, true);
				if (f != null) icone(g, p, f.tipo(), f.icone(), rx + 5, y + 24, "", false);
			}
			ChampionsMenuTheme.plate(g, rx + 30, y + 19, 26, 26, 3, 0xAA0A1118);
			g.m_280509_(rx + 31, y + 19, rx + 55, y + 20, ChampionsMenuTheme.alpha(GOLD, 0.6f));
			// temSorteio is true when at least one entry is not fixed.
			boolean temSorteio = c != null && c.entradas().stream().anyMatch(e -> !e.fixa());
			if (!animando) p.texto(temSorteio ? "?" : "-", rx + 43, y + 28, GOLD_HI, true, 1);
			// The text under day 7 names only the fixed prize and its amount, or an empty label
			// when there is none.
			DiariasEstadoS2C.Entrada f = principal(c, true);
			p.texto(f == null ? tr("gui.dragonminez.diarias.vazio").getString()
					: nome(f.tipo(), f.icone()) + " " + qtd(f.min(), f.max()),
					x + 8, y + 51, TEXT, false, 0);
			if (temSorteio)
				p.texto(tr("gui.dragonminez.diarias.sorteio_lendario").getString(), x + 8, y + 61, MUTED, false, 0);
			// bônus da sequência, só enquanto o dia 7 não chegou
			if (!hoje && !feito && s.bonusPct() > 0)
				p.texto(tr("gui.dragonminez.diarias.bonus", s.bonusPct()).getString(), x + 8, y + h - 10,
						s.sequencia() > 0 ? VERDE : MUTED, false, 0);
		} else {
			// Compact cards show the main entry below the sphere: "?" when there is none, the
			// likeliest icon plus "?" for a random draw, or the icon plus its amount for a fixed
			// prize.
			int ry = y + 53; // prêmio abaixo da esfera
			ChampionsMenuTheme.plate(g, x + (w - 22) / 2, ry - 3, 22, 22, 3, 0x880A1118);
			if (!animando) {
				DiariasEstadoS2C.Entrada f = principal(c, false);
				if (f == null)
					p.texto("?", x + w / 2, ry + 4, MUTED, true, 1);
				else if (!f.fixa()) {
					// sorteio: ícone da entrada mais provável + "?"
					icone(g, p, f.tipo(), f.icone(), x + (w - 16) / 2, ry, "", false);
					p.texto("?", x + (w + 22) / 2 + 4, ry + 4, fut ? MUTED : GOLD_HI, true, 0);
				} else {
					icone(g, p, f.tipo(), f.icone(), x + (w - 16) / 2, ry, "", false);
					// quantidade à direita da caixa
					p.texto(qtd(f.min(), f.max()), x + (w + 22) / 2 + 4, ry + 4, fut ? MUTED : TEXT, true, 0);
				}
			}
		}

		// rodapé
		int fy = y + h - 10;
		// esmaecimento das futuras não cobre o rodapé
		if (fut && !big) {
			// The dimming rectangle is pushed forward in depth so it covers icons drawn earlier,
			// and it stops 3 px above the footer line so the label stays readable.
			g.m_280168_().m_85836_();
			g.m_280168_().m_252880_(0, 0, 250);
			g.m_280509_(x + 1, y + 1, x + w - 1, fy - 3, 0x5A0C141C);
			g.m_280168_().m_85849_();
		}
		// Done cards get a check and "claimed", or the grace label and colour when state is 3.
		if (feito) {
			// resgatado: check + rótulo; casa salva por graça em outra cor.
			g.m_280509_(x + 6, fy - 2, x + w - 6, fy - 1, ChampionsMenuTheme.alpha(VERDE, 0.25f));
			check(g, x + 7, fy + 1, est == 3 ? GRACA : VERDE);
			p.texto(tr(est == 3 ? "gui.dragonminez.diarias.graca" : "gui.dragonminez.diarias.resgatado").getString(),
					x + 17, fy, est == 3 ? GRACA : VERDE, false, 0);
		} else if (hoje) {
			p.texto(tr(s.resgatouHoje() ? "gui.dragonminez.diarias.hoje_falta"
							: pronto ? "gui.dragonminez.diarias.resgatar" : "gui.dragonminez.diarias.hoje_falta").getString(),
					x + w / 2, fy, pronto ? GOLD_HI : MUTED, false, 1);
		} else if (!big) {
			// A future compact card is labelled "tomorrow" when it directly follows today's card;
			// with no today card, the card at index trilha gets it.
			lock(g, x + 7, fy, LOCK);
			int hojeI = -1; // dia em estado "hoje"
			for (int k = 0; k < 7; k++) if (estadoCasa(k, agora) == 1) hojeI = k;
			boolean amanha = hojeI >= 0 ? i == hojeI + 1 : i == s.trilha();
			p.texto(amanha ? tr("gui.dragonminez.diarias.amanha").getString()
							: tr("gui.dragonminez.diarias.dia", i + 1).getString(),
					x + 17, fy, MUTED, false, 0);
		}
	}

	// ---------- coluna "Hoje" ----------

	private void hoje(LinhagemPincel p, GuiGraphics g, long agora) {
		// Left column: play-time row first, then one 25 px row per mission.
		int x = pl() + 10, y = by(), w = lw(), h = bh();
		ChampionsMenuTheme.plate(g, x, y, w, h, 4, 0x70142230);
		p.texto(tr("gui.dragonminez.diarias.hoje_titulo").getString(), x + 8, y + 6, TEXT, false, 0);
		// "All ready" needs both the time target and every mission's progress at or above its
		// target.
		boolean tudo = s.segundosHoje() >= s.segundosAlvo()
				&& s.missoes().stream().allMatch(m -> m.progresso() >= m.alvo());
		// status à direita do título
		if (s.resgatouHoje()) p.texto(tr("gui.dragonminez.diarias.ja_hoje").getString(), x + w - 8, y + 6, VERDE, false, 2);
		else if (tudo) p.texto(tr("gui.dragonminez.diarias.tudo_pronto").getString(), x + w - 8, y + 6, VERDE, false, 2);

		int ry = y + 17, rw = w - 8, rx = x + 4;
		// Displayed seconds are clamped to the target so the minutes text and bar stop at full; a
		// target of 0 or less draws a full bar.
		int seg = Math.min(s.segundosHoje(), s.segundosAlvo());
		boolean ok = s.segundosHoje() >= s.segundosAlvo();
		// linha do tempo jogado hoje, com um relógio desenhado
		ChampionsMenuTheme.plate(g, rx, ry, rw, 16, 3, ok ? 0xC81B2A24 : 0xC8162330);
		g.m_280509_(rx, ry + 3, rx + 1, ry + 13, ChampionsMenuTheme.alpha(ok ? VERDE : ESFERA, 0.8f));
		relogio(g, rx + 6, ry + 4, ok ? VERDE : ESFERA);
		p.texto(tr("gui.dragonminez.diarias.tempo").getString(), rx + 20, ry + 4, TEXT, false, 0);
		// a barra aparece sempre; completa fica verde, cheia, com check à direita.
		int bw = 70, bx = rx + rw - 44 - bw;
		// sem alvo = barra cheia
		barra(g, bx, ry + 7, bw, s.segundosAlvo() <= 0 ? 1f : (float) seg / s.segundosAlvo(), ok ? VERDE : ESFERA);
		p.texto(tr("gui.dragonminez.diarias.minutos", seg / 60, s.segundosAlvo() / 60).getString(), bx - 4, ry + 4, ok ? VERDE : MUTED, false, 2);
		if (ok) {
			check(g, rx + rw - 30, ry + 4, VERDE);
			p.texto(tr("gui.dragonminez.diarias.ok").getString(), rx + rw - 20, ry + 4, VERDE, false, 0);
		}

		// missões empilhadas abaixo da linha de tempo
		for (int i = 0; i < s.missoes().size(); i++)
			missao(p, g, s.missoes().get(i), i, rx, ry + 19 + i * 25, rw);
		// Empty mission list shows a placeholder in the first row's place.
		if (s.missoes().isEmpty())
			p.texto(tr("gui.dragonminez.diarias.sem_missoes").getString(), rx + 6, ry + 26, MUTED, false, 0);
	}

	/**
	 * One mission row: difficulty colour on the edge strip, icon, fitted title, difficulty label,
	 * progress bar and either OK or a swap button.
	 */
	private void missao(LinhagemPincel p, GuiGraphics g, DiariasEstadoS2C.Missao m, int i, int x, int y, int w) {
		boolean ok = m.progresso() >= m.alvo();
		// Difficulty strings other than "media" and "dificil" fall back to green.
		int dc = switch (m.dificuldade()) { case "media" -> AZUL; case "dificil" -> SALMAO; default -> VERDE; };
		// fundo conforme feita ou não; faixa da borda na cor da dificuldade
		ChampionsMenuTheme.plate(g, x, y, w, 22, 3, ok ? 0xC81B2A24 : 0xC8162330);
		g.m_280509_(x, y + 4, x + 1, y + 18, ChampionsMenuTheme.alpha(ok ? VERDE : dc, 0.8f));
		g.m_280411_(iconeMissao(m.tipo()), x + 5, y + 3, 16, 16, 0, 0, 64, 64, 64, 64);
		int bw = 70, bx = x + w - bw - 44;
		// Title width is trimmed to fit the space left of the progress bar.
		String titulo = ChampionsMenuTheme.fit(f_96547_, Component.m_237113_(textoMissao(m)), bx - x - 30 - 30).getString();
		p.texto(titulo, x + 26, y + 2, TEXT, false, 0);
		p.texto(tr("gui.dragonminez.diarias.dif." + m.dificuldade()).getString(), x + 26, y + 12, dc, false, 0);
		// Max(1, alvo) keeps a zero target from dividing by zero; the fraction is capped at 1.
		barra(g, bx, y + 14, bw, Math.min(1f, (float) m.progresso() / Math.max(1, m.alvo())), ok ? VERDE : ESFERA);
		p.texto(m.progresso() + "/" + m.alvo(), bx + bw, y + 4, ok ? VERDE : MUTED, false, 2);
		if (ok) {
			check(g, x + w - 30, y + 7, VERDE);
			p.texto(tr("gui.dragonminez.diarias.ok").getString(), x + w - 20, y + 7, VERDE, false, 0);
		} else if (s.trocasRestantes() > 0 && !s.resgatouHoje()) {
			// The swap button is offered only for unfinished missions, while swaps remain and
			// before today's claim; its hit carries the mission index.
			String id = "trocar:" + i;
			float hv = id.equals(hover) ? 1f : 0f;
			ChampionsMenuTheme.button(g, x + w - 38, y + 4, 32, 14, hv, false, true, ESFERA);
			p.texto(tr("gui.dragonminez.diarias.trocar").getString(), x + w - 22, y + 7, hv > 0 ? TEXT : MUTED, false, 1);
			hits.add(new Hit(x + w - 38, y + 4, 32, 14, id));
		}
	}

	/**
	 * Text lookup order: game language, then "en_us", then "pt_br", then the mission id; "{0}" is
	 * replaced by the target, e.g. "Defeat {0}" with alvo 20 becomes "Defeat 20".
	 */
	private String textoMissao(DiariasEstadoS2C.Missao m) {
		String lang = Minecraft.m_91087_().m_91102_().m_264236_();
		String t = m.texto().get(lang);
		if (t == null) t = m.texto().get("en_us");
		if (t == null) t = m.texto().get("pt_br");
		if (t == null) t = m.id();
		return t.replace("{0}", Integer.toString(m.alvo()));
	}

	// ícone de cada tipo de missão
	private static ResourceLocation iconeMissao(String tipo) {
		// Unknown mission types fall back to the artefact texture.
		String f = switch (tipo) {
			case "abater_planeta", "abater_mob" -> "energized_skull";
			case "carregar_ki" -> "blue_ki";
			case "dash_voo" -> "arrow_blue_up";
			case "quebrar_postura" -> "broken_bar";
			case "bloquear" -> "crystal_upgrade_blue";
			case "missao_saga" -> "closed_tome";
			case "ganhar_tp" -> "blue_mastery";
			case "treino_mental" -> "dark_ki_mistico";
			case "grupo" -> "avatar_goku";
			default -> "artefato";
		};
		return new ResourceLocation("dragonminez", "textures/item/champions/" + f + ".png");
	}

	// ---------- coluna direita: resgate + baús ----------

	private void coluna(LinhagemPincel p, GuiGraphics g, long agora, float pulso) {
		// Right column: claim button, day-change countdown, then the weekly and monthly chest
		// blocks side by side.
		int lw = lw();
		int cx = pl() + 10 + lw + 8, cwid = pw() - 20 - lw - 8, y = by(), h = bh();
		ChampionsMenuTheme.plate(g, cx, y, cwid, h, 4, 0x70142230);
		int bx = cx + 8, bw = cwid - 16;

		// botão Resgatar (topo) + tempo até o próximo dia (abaixo), blocos empilhados de cima.
		boolean pronto = s.bloqueio().isEmpty() && anim == null && esperando < 0;
		// The button is live only with no block reason, no running animation and no pending
		// request; only then is its hit added, so a disabled button ignores clicks.
		String id = "resgatar";
		float hv = id.equals(hover) ? 1f : 0f;
		// The label shows the day number that the next claim will take, one past the unlocked
		// count.
		int casaN = s.trilha() + 1; // o dia real que será resgatado
		if (pronto) {
			p.halo(bx + bw / 2f, y + 15, bw * 0.6f, 16, GOLD, 0.14f + 0.16f * pulso); // aura só quando pode resgatar
			ChampionsMenuTheme.button(g, bx, y + 5, bw, 20, Math.max(hv, 0.6f + 0.4f * pulso), true, true, GOLD);
			g.m_280509_(bx + 4, y + 5, bx + bw - 4, y + 6, ChampionsMenuTheme.alpha(GOLD_HI, 0.5f)); // specular
			p.texto(tr("gui.dragonminez.diarias.botao", casaN).getString(), bx + bw / 2, y + 11, GOLD_HI, true, 1);
			hits.add(new Hit(bx, y + 5, bw, 20, id));
		} else {
			// bloqueado: botão apagado com o motivo, sem hit (não clicável).
			ChampionsMenuTheme.button(g, bx, y + 5, bw, 20, 0f, false, false, ESFERA);
			// Reason priority: already claimed today, then waiting or animating, then the server's
			// block key.
			String k = s.resgatouHoje() ? "gui.dragonminez.diarias.botao_amanha"
					: esperando >= 0 || anim != null ? "gui.dragonminez.diarias.botao_espera"
					: "gui.dragonminez.diarias.bloqueio." + s.bloqueio();
			p.texto(ChampionsMenuTheme.fit(f_96547_, tr(k), bw - 8).getString(), bx + bw / 2, y + 11, MUTED, false, 1);
		}
		// Remaining time is msParaVirada minus time since the snapshot arrived, floored at 0.
		// Example: 3,725,000 ms gives 3725 s, shown as 01:02:05.
		long ms = Math.max(0, s.msParaVirada() - (System.nanoTime() - DiariasCliente.recebidoEm()) / 1_000_000);
		long t = ms / 1000;
		p.texto(tr("gui.dragonminez.diarias.novo_dia", String.format("%02d:%02d:%02d", t / 3600, (t / 60) % 60, t % 60)).getString(),
				bx + bw / 2, y + 29, MUTED, false, 1);

		// blocos semanal e mensal: largura proporcional ao nº de marcos, com um divisor fino entre eles.
		int n1 = Math.max(1, s.semanalMarcos().length);
		int n2 = Math.max(1, s.mensalMarcos().length);
		// With bw 100, three weekly and four monthly milestones: sw = 91*3/7 = 39, the monthly
		// block starts 48 px right and is 52 px wide.
		int sw = (bw - 9) * n1 / (n1 + n2), mx = bx + sw + 9, mw = bw - sw - 9;
		// A negative day count from the server hides that block.
		if (s.diasSemana() >= 0)
			bloco(p, g, bx, y + 42, sw, true, s.diasSemana(), s.semanalMarcos(), s.bausSemana(), 7, ESFERA, pulso);
		g.m_280509_(mx - 5, y + 42, mx - 4, y + 102, 0x334A6879);
		// The monthly maximum is the last milestone, or 28 when there are none; the weekly maximum
		// is always 7.
		if (s.diasMes() >= 0)
			bloco(p, g, mx, y + 42, mw, false, s.diasMes(), s.mensalMarcos(), s.bausMes(),
					s.mensalMarcos().length == 0 ? 28 : s.mensalMarcos()[s.mensalMarcos().length - 1], GOLD, pulso);
	}

	/**
	 * Chest block: title, days/max counter, a progress bar and one chest per milestone.
	 */
	private void bloco(LinhagemPincel p, GuiGraphics g, int x, int y, int w, boolean semanal,
	                   int dias, int[] marcos, int pegos, int max, int cor, float pulso) {
		p.texto(tr(semanal ? "gui.dragonminez.diarias.semana" : "gui.dragonminez.diarias.mes").getString(),
				x, y, TEXT, false, 0);
		p.texto(dias + "/" + max, x + w, y, cor, false, 2);
		barra(g, x, y + 10, w, Math.min(1f, (float) dias / Math.max(1, max)), cor);

		// baús distribuídos pela largura do bloco
		int n = marcos.length;
		// No milestones: only the header and bar are drawn, and no hits are added.
		if (n == 0) return;
		// Chests are at most 30 px wide and spread with equal gaps. Example: w 39, n 3 gives cw
		// (39-8)/3 = 10 and gapX (39-30)/2 = 4.
		int cw = Math.min(30, (w - (n - 1) * 4) / n);
		int gapX = n == 1 ? 0 : (w - n * cw) / (n - 1);
		// Textures by position; any chest past the third reuses the last texture.
		String[] tex = semanal ? new String[]{"bau_1", "bau_2", "bau_3"} : new String[]{"bau_2", "bau_3", "diamante"};
		for (int i = 0; i < n; i++) {
			int bxx = x + i * (cw + gapX);
			// Bit i of pegos marks chest i as opened; a chest is ready once days reach its
			// milestone and it is not opened.
			boolean aberto = (pegos & (1 << i)) != 0;
			boolean pronto = !aberto && dias >= marcos[i];
			String id = (semanal ? "bau_s:" : "bau_m:") + i;
			bau(p, g, "textures/item/champions/" + tex[Math.min(i, tex.length - 1)] + ".png",
					bxx, y + 18, cw, Integer.toString(marcos[i]), pronto, aberto, !pronto && !aberto, pulso, id.equals(hover));
			hits.add(new Hit(bxx, y + 18, cw, 30, id));
		}
	}

	/**
	 * Ready chests get a warm plate, halo and gold edges; locked and opened ones are drawn tinted
	 * and dimmer.
	 */
	private void bau(LinhagemPincel p, GuiGraphics g, String tex, int x, int y, int w,
	                 String lab, boolean pronto, boolean aberto, boolean bloq, float pulso, boolean hov) {
		// chapa quente e aura só quando pronto
		ChampionsMenuTheme.plate(g, x, y, w, 30, 4, pronto ? (hov ? 0xF03A3624 : 0xEE2C2A22) : 0xC0101B27);
		if (pronto) {
			p.halo(x + w / 2f, y + 15, 22, 20, GOLD, 0.18f + 0.18f * pulso);
			g.m_280509_(x + 5, y, x + w - 4, y + 1, ChampionsMenuTheme.alpha(GOLD, 0.8f));
			g.m_280509_(x + 4, y + 29, x + w - 5, y + 30, ChampionsMenuTheme.alpha(GOLD, 0.8f));
		}
		int ix = x + (w - 16) / 2;
		// bloqueado/aberto ficam apagados
		if (bloq || aberto) g.m_280246_(bloq ? 0.42f : 0.6f, bloq ? 0.45f : 0.6f, bloq ? 0.50f : 0.6f, bloq ? 0.85f : 0.5f);
		g.m_280411_(new ResourceLocation("dragonminez", tex), ix, y + 6, 16, 16, 0, 0, 64, 64, 64, 64);
		g.m_280246_(1f, 1f, 1f, 1f);
		if (aberto) check(g, x + w - 9, y + 21, VERDE);
		p.texto(lab, x + w / 2, y + 32, pronto ? GOLD : (bloq ? MUTED : TEXT), false, 1);
	}

	// ---------- detalhe de uma casa ----------

	private void detalhe(LinhagemPincel p, GuiGraphics g, double mx, double my) {
		// Popup under the chosen card listing every entry of that day's pool, 20 px per row, at
		// least one row tall.
		DiariasEstadoS2C.Casa c = casa("dia" + (detalhe + 1));
		int n = c == null ? 0 : c.entradas().size();
		int w = 230, h = 30 + Math.max(1, n) * 20;
		// Centred on the card but clamped to stay 6 px inside both panel edges.
		int x = Math.min(pl() + pw() - w - 6, Math.max(pl() + 6, cardX(detalhe) + cardW(detalhe) / 2 - w / 2));
		int y = ty() + th() - 10;
		// Pushed forward in depth so it draws above the cards and their icons.
		g.m_280168_().m_85836_();
		g.m_280168_().m_252880_(0, 0, 300);
		ChampionsMenuTheme.panel(g, x, y, w, h, ESFERA, 1f);
		p.texto(tr("gui.dragonminez.diarias.detalhe", detalhe + 1).getString(), x + 10, y + 8, ESFERA, false, 0);
		if (n == 0) p.texto(tr("gui.dragonminez.diarias.vazio").getString(), x + 10, y + 24, MUTED, false, 0);
		for (int i = 0; i < n; i++) {
			DiariasEstadoS2C.Entrada e = c.entradas().get(i);
			int ry = y + 22 + i * 20;
			ChampionsMenuTheme.plate(g, x + 8, ry, w - 16, 18, 3, 0xC8162330);
			icone(g, p, e.tipo(), e.icone(), x + 10, ry + 1, "", false);
			p.texto(ChampionsMenuTheme.fit(f_96547_,
					Component.m_237113_(nome(e.tipo(), e.icone()) + " x" + qtd(e.min(), e.max())), w - 100).getString(),
					x + 30, ry + 5, TEXT, false, 0);
			// Fixed entries read "guaranteed"; random ones show chance as a percentage with one
			// decimal using root locale, e.g. 0.125 gives "12.5%".
			String ch = e.fixa()
					? tr("gui.dragonminez.diarias.garantido").getString()
					: String.format(Locale.ROOT, "%.1f%%", e.chance() * 100f);
			p.texto(ch, x + w - 12, ry + 5, e.fixa() ? VERDE : e.rara() ? GOLD : MUTED, false, 2);
			if (e.rara())
				p.texto(tr("gui.dragonminez.diarias.rara").getString(), x + w - 12 - p.largura(ch) - 6, ry + 5, 0xFFE0A0FF, false, 2);
		}
		g.m_280168_().m_85849_();
		// Added after the card hits so the backward scans treat the popup as the topmost target.
		hits.add(new Hit(x, y, w, h, "detalhe"));
	}

	// ---------- ícones / textos ----------

	private void icone(GuiGraphics g, LinhagemPincel p, String tipo, ItemStack st, int x, int y, String qtd, boolean apagado) {
		// Items draw their stack, or "?" when missing or empty; "artefato" has its own texture;
		// every other type is drawn as a resource icon.
		switch (tipo) {
			case "item" -> {
				if (st != null && !st.m_41619_()) g.m_280480_(st, x, y);
				else p.texto("?", x + 8, y + 4, MUTED, true, 1);
			}
			case "artefato" -> g.m_280411_(new ResourceLocation("dragonminez",
					"textures/item/champions/artefato.png"), x, y, 16, 16, 0, 0, 64, 64, 64, 64);
			default -> {
				// recursos: ícone 9x9 ampliado para 18x18.
				String n = switch (tipo) { case "lumens" -> "lumen"; case "essencias" -> "essencia";
						case "zeni" -> "zeni"; default -> "tp"; };
				// Resource icons are 9x9 textures stretched to 18x18 and shifted 1 px up-left to
				// centre over a 16 px slot; unknown types use the tp icon.
				g.m_280411_(new ResourceLocation("championscore",
						"textures/legacy/necrotempus/textures/icon" + n + ".png"),
						x - 1, y - 1, 18, 18, 0, 0, 9, 9, 9, 9);
			}
		}
		// The optional amount is pushed forward in depth so it prints over the item icon.
		g.m_280168_().m_85836_();
		g.m_280168_().m_252880_(0, 0, 200);
		// quantidade opcional por cima do ícone
		if (qtd != null && !qtd.isEmpty()) p.texto(qtd, x + 21, y + 4, TEXT, true, 0);
		g.m_280168_().m_85849_();
	}

	/**
	 * Item names come from the stack; other types use a translation key built from the type.
	 */
	private String nome(String tipo, ItemStack st) {
		return switch (tipo) {
			case "item" -> st != null && !st.m_41619_() ? st.m_41786_().getString() : "?";
			case "artefato" -> tr("gui.dragonminez.diarias.recurso.artefato").getString();
			default -> tr("gui.dragonminez.diarias.recurso." + tipo).getString();
		};
	}

	/**
	 * Equal bounds give "x" plus the compact number, otherwise "min-max", e.g. (5,5) gives "x5"
	 * and (2,4) gives "2-4", with the formatter's compact form.
	 */
	private static String qtd(long a, long b) {
		String x = ExactNumberFormatter.compact(BigInteger.valueOf(a));
		return a == b ? "x" + x : x + "-" + ExactNumberFormatter.compact(BigInteger.valueOf(b));
	}

	/**
	 * Item tooltip only for a hovered card with no popup and no animation, and only when the mouse
	 * is inside the 16 px icon of an item entry.
	 */
	private void tooltip(GuiGraphics g, double mx, double my, int mouseX, int mouseY) {
		if (s == null || hover == null || !hover.startsWith("casa:") || detalhe >= 0 || anim != null) return;
		int i = Integer.parseInt(hover.substring(5));
		int x = cardX(i), w = cardW(i);
		DiariasEstadoS2C.Entrada f = principal(casa("dia" + (i + 1)), i == 6);
		if (f == null || !"item".equals(f.tipo()) || f.icone().m_41619_()) return;
		// These coordinates repeat where carta draws the icon: day 7 at x+52+5 and ty+19+5,
		// compact cards centred at ty+53.
		int ix = i == 6 ? x + 57 : x + (w - 16) / 2, iy = i == 6 ? ty() + 24 : ty() + 53;
		if (mx >= ix && mx < ix + 16 && my >= iy && my < iy + 16)
			g.m_280153_(f_96547_, f.icone(), (int) mx, (int) my);
	}

	// ============================ PRIMITIVAS ============================

	/** esfera do dia pelo sprite; cinza = futura. */
	private static void esfera(GuiGraphics g, int n, int x, int y, boolean cinza) {
		// Future days use a separate grey texture; otherwise the numbered sphere item texture,
		// drawn at 48x48.
		g.m_280163_(new ResourceLocation("dragonminez",
				cinza ? "textures/gui/diarias/dball" + n + "_cinza.png" : "textures/item/dball" + n + ".png"),
				x, y, 0, 0, 48, 48, 48, 48);
	}

	/** check de pixel 7x7. */
	static void check(GuiGraphics g, int x, int y, int c) {
		// Seven 1x2 strokes forming a tick inside a 7x7 box.
		g.m_280509_(x, y + 3, x + 1, y + 5, c);
		g.m_280509_(x + 1, y + 4, x + 2, y + 6, c);
		g.m_280509_(x + 2, y + 5, x + 3, y + 7, c);
		g.m_280509_(x + 3, y + 4, x + 4, y + 6, c);
		g.m_280509_(x + 4, y + 3, x + 5, y + 5, c);
		g.m_280509_(x + 5, y + 2, x + 6, y + 4, c);
		g.m_280509_(x + 6, y + 1, x + 7, y + 3, c);
	}

	/** cadeado de pixel. */
	static void lock(GuiGraphics g, int x, int y, int c) {
		// Shackle of three strokes over a 6x5 body, with a dark keyhole cut into the body.
		g.m_280509_(x + 1, y, x + 5, y + 1, c);
		g.m_280509_(x + 1, y, x + 2, y + 4, c);
		g.m_280509_(x + 4, y, x + 5, y + 4, c);
		g.m_280509_(x, y + 3, x + 6, y + 8, c);
		g.m_280509_(x + 2, y + 5, x + 4, y + 6, 0xFF101B27);
	}

	/** escudo de pixel (graça). */
	static void escudo(GuiGraphics g, int x, int y, int c) {
		// Tapering shield shape with a half-transparent white highlight near the top-left.
		g.m_280509_(x, y, x + 7, y + 4, c);
		g.m_280509_(x + 1, y + 4, x + 6, y + 6, c);
		g.m_280509_(x + 2, y + 6, x + 5, y + 7, c);
		g.m_280509_(x + 3, y + 7, x + 4, y + 8, c);
		g.m_280509_(x + 1, y + 1, x + 3, y + 2, ChampionsMenuTheme.alpha(0xFFFFFFFF, 0.5f)); // brilho
	}

	/** relógio de pixel 9x9. */
	static void relogio(GuiGraphics g, int x, int y, int c) {
		// Clock outline from edges and corner pixels, plus two hand strokes.
		g.m_280509_(x + 2, y, x + 7, y + 1, c);
		g.m_280509_(x + 2, y + 8, x + 7, y + 9, c);
		g.m_280509_(x, y + 2, x + 1, y + 7, c);
		g.m_280509_(x + 8, y + 2, x + 9, y + 7, c);
		g.m_280509_(x + 1, y + 1, x + 2, y + 2, c);
		g.m_280509_(x + 7, y + 1, x + 8, y + 2, c);
		g.m_280509_(x + 1, y + 7, x + 2, y + 8, c);
		g.m_280509_(x + 7, y + 7, x + 8, y + 8, c);
		g.m_280509_(x + 4, y + 2, x + 5, y + 5, c); // ponteiros
		g.m_280509_(x + 5, y + 4, x + 7, y + 5, c);
	}

	/** barrinha de progresso com fundo escuro + brilho de topo. */
	static void barra(GuiGraphics g, int x, int y, int w, float f, int c) {
		// The fraction is clamped to 0..1 and the fill width rounded; a 1 px highlight covers the
		// filled part's top row.
		f = Math.max(0f, Math.min(1f, f));
		g.m_280509_(x, y, x + w, y + 3, 0xC00A1118);
		g.m_280509_(x, y, x + Math.round(w * f), y + 3, ChampionsMenuTheme.alpha(c, 0.9f));
		g.m_280509_(x, y, x + Math.round(w * f), y + 1, ChampionsMenuTheme.alpha(0xFFFFFFFF, 0.25f));
	}

	// ============================ ANIMAÇÃO DE RESGATE ============================

	private static double segundos(Anim a, long agora) {
		// Elapsed animation time in seconds; it can start above 0 when inicio was moved back.
		return (agora - a.inicio) / 1e9;
	}

	/**
	 * Builds the animation from the claim reply and the pre-claim snapshot, then replaces any
	 * current animation.
	 */
	private void iniciarAnim(DiariasEstadoS2C antes, DiariasEstadoS2C.Resgate r) {
		Anim a = new Anim();
		a.inicio = System.nanoTime();
		a.casa = r.casa();
		a.premios = r.premios();
		a.pago = r.pago();
		// Day keys carry their number after "dia", so "dia7" gives index 6; the index is clamped
		// to 0..6.
		a.bau = !r.casa().startsWith("dia");
		a.casaIdx = a.bau ? -1 : Math.max(0, Math.min(6, Integer.parseInt(r.casa().substring(3)) - 1));
		a.dia7 = a.casaIdx == 6;
		a.rolo = new ArrayList<>();
		// a roleta só roda se a casa tem ao menos dois sorteios; o alvo é o prêmio raro,
		// senão o último prêmio.
		DiariasEstadoS2C base = antes != null ? antes : s;
		// The pool is taken from the previous snapshot if there is one; the new one may already
		// show the track advanced.
		DiariasEstadoS2C.Casa c = null;
		if (base != null)
			for (DiariasEstadoS2C.Casa cc : base.casas()) if (cc.chave().equals(r.casa())) c = cc;
		DiariasEstadoS2C.Premio alvo = null;
		// Target is the first rare prize, or else the last prize in the list.
		for (DiariasEstadoS2C.Premio pr : r.premios()) { alvo = pr; if (pr.rara()) break; }
		// The roulette is built only when the pool has at least two random entries and the reply
		// has a prize.
		if (c != null && alvo != null
				&& c.entradas().stream().filter(e1 -> !e1.fixa()).count() >= 2) {
			List<DiariasEstadoS2C.Entrada> so = c.entradas().stream().filter(e1 -> !e1.fixa()).toList();
			for (int k = 0; k < 9; k++) {
				// Nine filler slots step through the random entries with (k*7+3) mod size; with
				// three entries this cycles 0,1,2,0,1,2...
				DiariasEstadoS2C.Entrada e = so.get((k * 7 + 3) % so.size());
				a.rolo.add(new Icone(e.tipo(), e.id(), e.icone()));
			}
			// The target is appended last, and the strip always stops on its final slot.
			a.rolo.add(new Icone(alvo.tipo(), alvo.id(), alvo.icone()));
			a.rolou = true;
		}
		// Reduced motion drops the strip and starts the clock 1.35 s in, so only the single prize
		// is shown just before the stop at 1.5 s.
		if (ConfigManager.getUserConfig().isChampionsReducedMotion()) {
			// movimento reduzido: sem roleta e com o início adiantado.
			a.rolo.clear();
			a.rolou = false;
			a.inicio -= 1_350_000_000L;
		}
		// baú: sem roleta, início adiantado.
		if (a.bau) {
			// Chests start 1.35 s in as well and skip every card-based phase.
			a.inicio -= 1_350_000_000L;
			a.rolou = false;
		}
		anim = a;
		// Unpaid rewards get the "kept" message; paid chests and days 1-6 get "received"; day 7
		// relies on its own finale.
		if (!r.pago()) diz(tr("gui.dragonminez.diarias.msg.guardado").getString(), GOLD);
		else if (a.bau || !a.dia7) diz(tr("gui.dragonminez.diarias.msg.recebido").getString(), VERDE);
	}

	// ============================ EFEITOS (faíscas + anim) ============================

	private void efeitos(LinhagemPincel p, GuiGraphics g, long agora, float dt) {
		// faíscas
		Iterator<Faisca> it = faiscas.iterator();
		// Sparks age by dt and are removed once past their lifetime, so the list empties on its
		// own.
		while (it.hasNext()) {
			Faisca f = it.next();
			f.idade += dt;
			if (f.idade > f.vida) { it.remove(); continue; }
			// Constant downward acceleration of 40 px/s², alpha falling linearly with age.
			f.x += f.vx * dt; f.y += f.vy * dt; f.vy += 40 * dt;
			float a = 1f - f.idade / f.vida;
			g.m_280509_(Math.round(f.x), Math.round(f.y), Math.round(f.x) + f.tam,
					Math.round(f.y) + f.tam, ChampionsMenuTheme.alpha(f.cor, a));
		}
		// Sparks keep running after the animation ends; the rest needs an active animation.
		if (anim == null) return;
		Anim a = anim;
		double t = segundos(a, agora);
		int hx, hy, hw;
		// Chests use a fixed anchor inside the right column; days use their card's rectangle.
		if (a.bau) {
			// baú: origem fixa na coluna direita
			hx = pl() + pw() - 200; hy = by() + 60; hw = 30;
		} else {
			hx = cardX(a.casaIdx); hy = ty(); hw = cardW(a.casaIdx);
		}
		// Day 7 emits from its right-hand prize slot; other days from the prize under the sphere,
		// chests near the anchor's top.
		float ox = a.dia7 ? hx + 82 : hx + hw / 2f; // origem das partículas
		float oy = a.bau ? hy + 15 : a.dia7 ? hy + 6 + 25 : hy + 6 + 55;
		double ccx = a.dia7 ? hx + 26 : hx + hw / 2.0, ccy = hy + 30; // centro dos anéis
		// tudo acima das cartas
		g.m_280168_().m_85836_();
		// Everything in the animation is drawn in front of the cards; the matching pop is at the
		// end.
		g.m_280168_().m_252880_(0, 0, 250);
		// 1. onda na carta alvo
		if (!a.bau && t >= 0.08 && t < 0.6) {
			// Flash and two expanding rings over the card from 0.08 s to 0.6 s, with k running 0
			// to 1.
			double k = (t - 0.08) / 0.52;
			ChampionsMenuTheme.plate(g, hx, hy, hw, th(), 5,
					ChampionsMenuTheme.alpha(0xFFFFF1C8, (float) (0.55 * (1 - k))));
			anel(g, ccx, ccy, 12 + 44 * k, ChampionsMenuTheme.alpha(GOLD_HI, (float) (0.9 * (1 - k))));
			anel(g, ccx, ccy, 8 + 28 * k, ChampionsMenuTheme.alpha(ESFERA, (float) (0.7 * (1 - k))));
		}
		// 2. roleta (0.35s a 2.6s)
		if (!a.bau && t >= 0.35 && t < 2.6) {
			// Roulette window from 0.35 s to 2.6 s, framed by a dark plate with gold top and
			// bottom lines.
			int wx = Math.round(ox) - 13, wy = Math.round(oy) - 11;
			ChampionsMenuTheme.plate(g, wx - 14, wy - 2, 54, 24, 3, 0xF20A1118);
			g.m_280509_(wx - 13, wy - 2, wx + 39, wy - 1, ChampionsMenuTheme.alpha(GOLD, 0.8f));
			g.m_280509_(wx - 13, wy + 21, wx + 39, wy + 22, ChampionsMenuTheme.alpha(GOLD, 0.8f));
			// Without a built strip, the single first prize is shown with k fixed at 1.
			List<Icone> rolo = a.rolou ? a.rolo : premiosComoIcones(a);
			// The strip settles in 1.15 s, ending at 1.5 s, the same moment the stop sound and
			// sparks fire.
			double k = a.rolou ? Math.min(1, (t - 0.35) / 1.15) : 1.0;
			double ease = 1 - Math.pow(1 - k, 3); // desacelera até cravar
			// Cubic ease-out over 22 px slots; with 10 icons pos goes 0 to 198 and the slot under
			// the marker goes 0 to 9.
			double pos = ease * (rolo.size() - 1) * 22;
			int atual = (int) Math.round(pos / 22.0);
			// One tick per slot change, pitch rising 0.04 per slot, until the strip stops.
			if (a.rolou && atual != a.ultimoIcone && k < 1) {
				a.ultimoIcone = atual; // tique com tom subindo
				som(MainSounds.PIP_MENU.get(), 1f + atual * 0.04f, 0.35f);
			}
			for (int i = 0; i < rolo.size(); i++) {
				double ix = wx + 5 + i * 22 - pos;
				// Only icons near the window are drawn; they fade with distance from the marker
				// slot, down to 0.25.
				if (ix < wx - 12 || ix > wx + 22) continue;
				// The final slot glows once stopped, the glow fading out between 1.5 s and 2.4 s.
				boolean escolhido = i == rolo.size() - 1 && k >= 1;
				if (escolhido) p.halo((float) ix + 8, wy + 10, 18, 16, GOLD,
						(float) (0.5 * Math.max(0, 1 - (t - 1.5) / 0.9)));
				Icone ic = rolo.get(i);
				float al = (float) Math.max(0.25, 1 - Math.abs(ix - (wx + 5)) / 22);
				if (al < 0.99f && !escolhido) g.m_280246_(1, 1, 1, al);
				icone(g, p, ic.tipo(), ic.stack(), (int) Math.round(ix), wy + 2, "", false);
				g.m_280246_(1, 1, 1, 1);
			}
			g.m_280509_(wx + 13, wy - 5, wx + 14, wy - 2, GOLD_HI); // marcador
			g.m_280509_(wx + 11, wy - 6, wx + 16, wy - 5, GOLD_HI);
		}
		// 3. parada: som + faíscas
		if (t >= 1.5 && !a.somParada) {
			// Fires once at 1.5 s: confirm sound and 26 gold sparks in random directions at 40-110
			// px/s, each living 0.35-0.75 s.
			a.somParada = true;
			som(MainSounds.CONFIRM_MENU.get(), 1f, 0.7f);
			for (int i = 0; i < 26; i++) { // faíscas douradas
				Faisca f = new Faisca();
				double ang = rnd.nextDouble() * Math.PI * 2, v = 40 + rnd.nextDouble() * 70;
				f.x = ox; f.y = oy; f.vx = (float) (Math.cos(ang) * v); f.vy = (float) (Math.sin(ang) * v);
				f.vida = 0.35f + rnd.nextFloat() * 0.4f; f.cor = rnd.nextBoolean() ? GOLD_HI : 0xFFFFB347;
				f.tam = rnd.nextInt(4) == 0 ? 2 : 1;
				faiscas.add(f);
			}
		}
		// 4. partículas voando em arco até o canto superior direito
		if (t >= 1.6 && t < 2.5) {
			// Particles fly toward a fixed point near the top-right of the UI.
			float tx = getUiWidth() - 45 - 34 + 13, tyy = 31;
			for (int i = 0; i < 5; i++) {
				// Five particles, each starting 0.06 s after the previous and taking 0.7 s, with
				// smoothstep easing.
				double k = Math.max(0, Math.min(1, (t - 1.6 - i * 0.06) / 0.7));
				if (k <= 0 || k >= 1) continue;
				double e = k * k * (3 - 2 * k); // ease-in-out
				double mxx = (ox + tx) / 2 + 30 - i * 10, myy = Math.min(oy, tyy) - 30; // arco
				// Quadratic Bezier from the origin to the target, through a control point above
				// both; each particle's control point is shifted 10 px so the arcs fan out.
				float px = (float) ((1 - e) * (1 - e) * ox + 2 * (1 - e) * e * mxx + e * e * tx);
				float py = (float) ((1 - e) * (1 - e) * oy + 2 * (1 - e) * e * myy + e * e * tyy);
				p.halo(px, py, 6, 6, GOLD, 0.6f);
				ChampionsMenuTheme.plate(g, Math.round(px) - 1, Math.round(py) - 1, 3, 3, 1, GOLD_HI);
			}
		}
		// brilho na chegada
		if (t >= 2.45 && t < 2.9) {
			// A short glow at the arrival point, fading over 0.45 s.
			p.halo(getUiWidth() - 62, 31, 22, 12, GOLD,
					(float) (0.5 * (1 - (t - 2.45) / 0.45)));
		}
		// 5. check-flash verde + fade (dias comuns)
		if (!a.bau && t >= 2.6 && t < 3.2)
			ChampionsMenuTheme.plate(g, hx, hy, hw, th(), 5,
					ChampionsMenuTheme.alpha(VERDE, (float) (0.22 * (1 - Math.min(1, (t - 2.6) / 0.3)))));
		// 6. dia 7: escurece, as esferas convergem e os prêmios aparecem
		double fim = a.dia7 ? 7.6 : 3.2;
		// Days 1-6 and chests end at 3.2 s; day 7 runs its finale until 7.6 s.
		if (a.dia7 && t >= 3.0) {
			double age = t - 3.0;
			// Darkening rises at 1.4 per second up to 0.86 and fades out during the last 0.6 s
			// before 7.6 s.
			float escuro = (float) Math.min(0.86, age * 1.4)
					* (float) Math.min(1, Math.max(0, (7.6 - t) / 0.6));
			g.m_280509_(pl(), pt(), pl() + pw(), pt() + ph(),
					ChampionsMenuTheme.alpha(0xFF05080C, escuro));
			double cx = pl() + pw() / 2.0, cy = ty() + 34;
			// Converge sound once, 0.6 s into the finale, when the spheres start moving inward.
			if (age > 0.6 && !a.somConvergir) {
				a.somConvergir = true;
				som(MainSounds.CHAMPIONS_ORBS_CONVERGE.get(), 1f, 0.8f);
			}
			if (age <= 1.5) {
				// 7 esferas girando e convergindo ao centro
				for (int i = 0; i < 7; i++) {
					// Radius shrinks from 78 to 6 with smoothstep between 0.6 s and 1.5 s of the
					// finale while the ring rotates; the vertical offset is halved to form an
					// ellipse.
					double ki = Math.max(0, Math.min(1, (age - 0.6) / 0.9));
					double e = ki * ki * (3 - 2 * ki);
					double ang = -Math.PI / 2 + i * Math.PI * 2 / 7 + age * 0.7;
					double rr = 78 * (1 - e) + 6 * e;
					int bxx = (int) Math.round(cx + Math.cos(ang) * rr - 24);
					int byy = (int) Math.round(cy + Math.sin(ang) * rr * 0.5 - 24);
					// Sphere i lights up 0.08*i s after the finale starts; until then it uses the
					// grey texture.
					boolean aceso = age > i * 0.08;
					if (aceso) p.halo(bxx + 24, byy + 24, 20, 18, 0xFFFFB347, 0.35f);
					esfera(g, i + 1, bxx, byy, !aceso); // cinza até acender
				}
			} else {
				// explosão dourada + prêmios
				double k = Math.min(1, (age - 1.5) / 0.5);
				// some no fim da animação
				float some = (float) Math.min(1, Math.max(0, (7.6 - t) / 0.6));
				p.halo((float) cx, (float) cy, (float) (140 * k + 20), (float) (60 * k + 12), GOLD,
						(float) (0.45 * (1 - k * 0.4)) * some);
				anel(g, cx, cy, 30 + 100 * k, ChampionsMenuTheme.alpha(GOLD_HI, (float) (0.8 * (1 - k))));
				// Up to four prize icons in a centred row spaced 24 px apart; title, summary and
				// halo fade with the same end factor.
				int nIc = Math.min(4, a.premios.size());
				for (int i = 0; i < nIc; i++) {
					DiariasEstadoS2C.Premio pr = a.premios.get(i);
					int ix = (int) Math.round(cx - nIc * 12 + i * 24 + 4);
					g.m_280168_().m_85836_();
					icone(g, p, pr.tipo(), pr.icone(), ix, (int) cy - 40, "", false);
					g.m_280168_().m_85849_();
				}
				// The title depends on whether the streak reached 7.
				String titulo = tr(s != null && s.sequencia() >= 7
						? "gui.dragonminez.diarias.completa" : "gui.dragonminez.diarias.ciclo_fechado").getString();
				ChampionsTitleText.titleCentered(g, ChampionsMenuTheme.clean(Component.m_237113_(titulo)),
						(float) cx, (float) cy - 12, GOLD_HI, some, 2f, GOLD);
				String sub = resumo(a);
				// Summary plate width is its text width plus 16, capped at the panel width minus
				// 40.
				int sw = Math.min(pw() - 40, f_96547_.m_92852_(ChampionsMenuTheme.clean(Component.m_237113_(sub))) + 16);
				ChampionsMenuTheme.plate(g, (int) Math.round(cx - sw / 2.0), (int) cy + 14, sw, 14, 3,
						ChampionsMenuTheme.alpha(0xFF0A1118, 0.88f * some));
				p.ga = some;
				p.texto(ChampionsMenuTheme.fit(f_96547_, Component.m_237113_(sub), sw - 10).getString(),
						(int) Math.round(cx), (int) cy + 17, TEXT, true, 1);
				p.ga = 1f;
			}
		}
		// Pops the depth push made at the start of the animation section.
		g.m_280168_().m_85849_(); // fecha o push de z
		// The animation ends once past its end time; the card then shows its real state again.
		if (t >= fim) { anim = null; }
	}

	/**
	 * Single-icon strip holding the first prize, or an empty list when there are no prizes.
	 */
	private List<Icone> premiosComoIcones(Anim a) {
		List<Icone> out = new ArrayList<>();
		if (!a.premios.isEmpty()) {
			DiariasEstadoS2C.Premio pr = a.premios.get(0);
			out.add(new Icone(pr.tipo(), pr.id(), pr.icone()));
		}
		return out;
	}

	/**
	 * Joins every prize as "name xamount" separated by "  +  ".
	 */
	private String resumo(Anim a) {
		StringBuilder sb = new StringBuilder();
		for (DiariasEstadoS2C.Premio pr : a.premios) {
			if (sb.length() > 0) sb.append("  +  ");
			sb.append(nome(pr.tipo(), pr.icone())).append(" x")
					.append(ExactNumberFormatter.compact(BigInteger.valueOf(pr.qtd())));
		}
		return sb.toString();
	}

	/**
	 * Draws a ring of single pixels; at least 48 steps, 16 per pixel of radius (r 12 gives 192),
	 * and a pixel is skipped when it repeats the previous one.
	 */
	private static void anel(GuiGraphics g, double cx, double cy, double r, int c) {
		// passos suficientes para o anel não ter buracos; só desenha quando o pixel muda.
		int passos = Math.max(48, (int) (r * 16));
		int ux = Integer.MIN_VALUE, uy = Integer.MIN_VALUE;
		for (int i = 0; i < passos; i++) {
			double t = i * Math.PI * 2 / passos;
			int px = (int) Math.round(cx + Math.cos(t) * r);
			int py = (int) Math.round(cy + Math.sin(t) * r);
			if (px != ux || py != uy) {
				ux = px; uy = py;
				g.m_280509_(px, py, px + 1, py + 1, c);
			}
		}
	}

	/**
	 * Plays a UI sound with the given pitch and volume.
	 */
	private void som(SoundEvent e, float pitch, float vol) {
		Minecraft.m_91087_().m_91106_().m_120367_(SimpleSoundInstance.m_119755_(e, pitch, vol));
	}

	// ============================ INPUT ============================

	@Override
	public boolean m_6375_(double mouseX, double mouseY, int button) {
		// Clicks are swallowed during transitions; coordinates are mapped to UI space like in
		// render.
		if (isMenuTransitioning()) return true;
		double mx = toUiX(mouseX), my = toUiY(mouseY);
		// clique adianta a animação para perto do fim
		if (anim != null && button == 0) {
			// A left click during an animation jumps to 7.0 s (day 7) or 2.6 s, leaving a short
			// tail, and does nothing else.
			anim.inicio = System.nanoTime() - (long) ((anim.dia7 ? 7.0 : 2.6) * 1e9);
			return true;
		}
		String id = null;
		for (int i = hitsAntes.size() - 1; i >= 0; i--)
			if (hitsAntes.get(i).em(mx, my)) { id = hitsAntes.get(i).id(); break; }
		// A click outside an open popup closes it; it only goes on to be handled when it landed on
		// a card.
		if (detalhe >= 0 && !"detalhe".equals(id)) {
			detalhe = -1;
			if (id == null || !id.startsWith("casa:")) return true;
		}
		// Only left clicks on a known hit run an action; anything else goes to the parent handler.
		if (button == 0 && id != null && agir(id)) return true;
		return super.m_6375_(mouseX, mouseY, button);
	}

	/**
	 * Returns true when the id was handled so the click is not passed on.
	 */
	private boolean agir(String id) {
		if (s == null) return false;
		if (id.equals("resgatar")) { resgatar(); return true; }
		if (id.startsWith("casa:")) {
			int i = Integer.parseInt(id.substring(5));
			// Clicking today's card claims when nothing blocks it; any other card toggles its
			// detail popup.
			if (estadoCasa(i, System.nanoTime()) == 1 && s.bloqueio().isEmpty()) resgatar();
			else { detalhe = detalhe == i ? -1 : i; som(MainSounds.PIP_MENU.get(), 1.1f, 0.45f); }
			return true;
		}
		if (id.startsWith("trocar:")) {
			// Swap requests send the mission index without waiting for a reply; the new missions
			// arrive with the next snapshot.
			DiariasCliente.trocar(Integer.parseInt(id.substring(7)));
			som(MainSounds.PIP_MENU.get(), 1f, 0.5f);
			return true;
		}
		if (id.startsWith("bau_s:") || id.startsWith("bau_m:")) {
			boolean sem = id.startsWith("bau_s:");
			int i = Integer.parseInt(id.substring(6));
			boolean aberto = ((sem ? s.bausSemana() : s.bausMes()) & (1 << i)) != 0;
			int dias = sem ? s.diasSemana() : s.diasMes();
			int[] marcos = sem ? s.semanalMarcos() : s.mensalMarcos();
			// Client-side check before the request: chest not opened, index within the milestones,
			// days reached and nothing pending; otherwise a message explains why.
			if (!aberto && i < marcos.length && dias >= marcos[i] && esperando < 0) {
				esperando = DiariasCliente.bau(sem, i);
				esperandoEm = System.nanoTime();
				som(MainSounds.PIP_MENU.get(), 1.2f, 0.5f);
			} else diz(tr(aberto ? "gui.dragonminez.diarias.msg.bau_aberto"
					: "gui.dragonminez.diarias.bloqueio.bau_fechado").getString(), MUTED);
			return true;
		}
		// Clicks inside the popup are consumed without action.
		return id.equals("detalhe");
	}

	/**
	 * Shared by the button, today's card and the keyboard; a block shows its reason, while a
	 * pending request or running animation is ignored silently.
	 */
	private void resgatar() {
		if (s == null) return;
		if (!s.bloqueio().isEmpty() || esperando >= 0 || anim != null) {
			// sem resgate: mostra o motivo do bloqueio, se houver.
			if (!s.bloqueio().isEmpty())
				diz(tr("gui.dragonminez.diarias.bloqueio." + s.bloqueio()).getString(), SALMAO);
			return;
		}
		// The returned nonce is matched against the reply in chegou and timed out after 6.5 s by
		// the tick.
		esperando = DiariasCliente.resgatar();
		esperandoEm = System.nanoTime();
		som(MainSounds.PIP_MENU.get(), 1.25f, 0.55f);
	}

	@Override
	public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
		// Either of two key codes claims, outside transitions.
		if (!isMenuTransitioning() && (keyCode == 257 || keyCode == 335)) { resgatar(); return true; }
		// This key closes an open popup instead of reaching the parent handler.
		if (keyCode == 256 && detalhe >= 0) { detalhe = -1; return true; }
		return super.m_7933_(keyCode, scanCode, modifiers);
	}
}

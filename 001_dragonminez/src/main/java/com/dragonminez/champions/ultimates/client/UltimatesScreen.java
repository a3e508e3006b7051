/*
 * Draws a tiered unlock tree of ultimate attacks from a client-side snapshot
 * (UltimatesClientState.View) and sends unlock requests. Each frame, m_88315_ rebuilds the layout
 * with calcularLayout and resolves the hover target. It then draws the header, sub-tabs, cards,
 * rail, character stage, detail panel and info sheet, easing each element through the shared anims
 * map. Input handlers turn pointer positions into string target ids with alvoEm and route them
 * through ativar. Unlocking has two phases: desbloquear records pendente and sends the request,
 * and onSync compares ownership before and after to start the awakening animation or show a result
 * toast. The fields aba and sel are the current tier and card, and onSync re-clamps them.
 */
package com.dragonminez.champions.ultimates.client;

import com.dragonminez.champions.combat.ChampionsUltimateAttacks;
import com.dragonminez.champions.combat.ChampionsUltimateDefinition;
import com.dragonminez.champions.linhagem.client.menu.LinhagemGuias;
import com.dragonminez.champions.linhagem.client.menu.LinhagemPincel;
import com.dragonminez.champions.linhagem.client.menu.LinhagemTextos;
import com.dragonminez.champions.linhagem.client.menu.RacialTreeLayout;
import com.dragonminez.champions.linhagem.client.menu.RacialTreeRules;
import com.dragonminez.champions.ultimates.UltimateTreeRules;
import com.dragonminez.client.gui.character.SkillsMenuScreen;
import com.dragonminez.client.gui.character.util.BaseMenuScreen;
import com.dragonminez.client.gui.character.util.ChampionsMenuTheme;
import com.dragonminez.client.gui.character.util.ChampionsTitleText;
import com.dragonminez.client.gui.character.util.MenuFadeContext;
import com.dragonminez.common.config.ConfigManager;
import com.dragonminez.common.init.MainSounds;
import com.dragonminez.common.stats.techniques.KiAttackData;
import com.dragonminez.common.stats.techniques.PredefinedTechniques;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.locale.Language;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.registries.RegistryObject;

import org.joml.Quaternionf;
import org.lwjgl.glfw.GLFW;

/**
 * Tela da árvore de ultimates: sub-abas por nível, fileira de cartas do nível atual com o trilho
 * embaixo, palco com o personagem, detalhe da ultimate selecionada e ficha com o botão de desbloqueio.
 * Layout em {@link UltimatesLayout}; regras em {@link UltimateTreeRules}.
 */
@OnlyIn(Dist.CLIENT)
public class UltimatesScreen extends BaseMenuScreen {
	/**
	 * Accent colour shared by the empty-tree panel, the stage panel and grid, the toast ring and
	 * the equip shortcut.
	 */
	private static final int ACENTO = 0xFF94CFE2;
	/**
	 * Sentinel timestamp far in the past. Elapsed time measured from it exceeds every animation
	 * length, so a timer set to LONGE draws as already finished (cubic clamps to 1). The toast
	 * test now - toastT < T_TOAST is also false for it, and the result cannot overflow a long.
	 */
	private static final long LONGE = -2305843009213693952L;

	/**
	 * Toast lifetime in milliseconds; toast() fades it in over the first 8% and out over the last
	 * 15%.
	 */
	private static final int T_TOAST = 2600;
	/**
	 * Milliseconds in which a second click on the same card counts as a double click, measured in
	 * ativar.
	 */
	private static final int JANELA_DUPLO = 400;

	/**
	 * Matches runs of whitespace and runs of non-whitespace alternately, so detalhe can draw a
	 * line piece by piece while keeping its spaces. For example "dá 20 dano" yields "dá", " ",
	 * "20", " ", "dano".
	 */
	private static final Pattern PALAVRAS = Pattern.compile("\\s+|\\S+");
	// Lista fixa de maiúsculas, independente de Locale.getDefault()
	private static final String MAIUSCULAS = "ABCDEFGHIJKLMNOPQRSTUVWXYZÁÉÍÓÚÂÊÔÃÕÇ";

	/**
	 * Fallback tier colours used by corNivel when a tier defines none. The index is clamped, so a
	 * tenth tier reuses the last entry.
	 */
	static final int[] PALETA = {
			0xFF94CFE2, 0xFF7FD6A0, 0xFF72A9FF, 0xFFB58CFF,
			0xFFFFA65C, 0xFFFF7A7A, 0xFF5FD0C8, 0xFFE58CD0
	};

	/**
	 * Translation adapter: t formats a translatable component with arguments and flattens it to a
	 * string, and tem asks the current Language whether the key exists. Other methods use tem to
	 * choose between a specific key and a generic one.
	 */
	static final LinhagemTextos LANG = new LinhagemTextos() {
		public String t(String k, Object... a) {
			return Component.m_237110_(k, a).getString();
		}
		public boolean tem(String k) {
			return Language.m_128107_().m_6722_(k);
		}
	};
	private final LinhagemTextos T = LANG;

	/**
	 * Latest snapshot. It is null until UltimatesClientState.view() supplies one, which is why
	 * temArvore and the empty-tree panel check for null.
	 */
	private UltimatesClientState.View estado;

	/**
	 * Current tier index. -1 means none chosen yet; both the render pass and onSync call sugerir
	 * while it is negative and a tree exists.
	 */
	private int aba = -1;
	/**
	 * Card index inside the current tier. Readers such as selecionada clamp it, and onSync resets
	 * it to 0 when the tier shrinks below it.
	 */
	private int sel;
	/**
	 * Start time of the last tier switch. The card row, detail and sheet fade in over 180 ms from
	 * this moment.
	 */
	private long trocaT = LONGE;
	/**
	 * Direction of the tier switch (+1 or -1); the card row starts 6 px offset on that side and
	 * slides back.
	 */
	private int trocaDir;

	/**
	 * Target id under the cursor this frame, or null during a menu transition.
	 */
	private String hover;
	/**
	 * Card id focused by the arrow keys; it only shows a ring while teclado is true.
	 */
	private String foco;
	/**
	 * Target id under the mouse when the left button went down. Release activates only if the same
	 * id is still under the cursor.
	 */
	private String pressionado;
	/**
	 * True after arrow-key navigation. The render pass clears it as soon as the mouse moves.
	 */
	private boolean teclado;
	/**
	 * Current eased value per element id, such as "carta:2", "pp:0" or "pip:" plus an ultimate id.
	 * Entries are created on first use and kept for the screen's lifetime.
	 */
	private final Map<String, Float> anims = new HashMap<>();

	/**
	 * Unlocks confirmed by onSync, still animating on the rail and cards. The render pass drops
	 * each one 1200 ms after its start.
	 */
	private final List<Evento> eventos = new ArrayList<>();
	/**
	 * Most recent confirmed unlock, driving the stage flash and the awakened title. It is never
	 * cleared; both effects stop once their timers have passed.
	 */
	private Evento desperta;
	/**
	 * Phase of the rising stage particles, advanced by 0.075 per second and four times faster
	 * before boostAte.
	 */
	private double fase;
	/**
	 * Time until which the particle phase runs fast; onSync sets it 1300 ms after a confirmed
	 * unlock.
	 */
	private long boostAte = LONGE;

	/**
	 * Current description scroll offset in pixels, eased toward corpoAlvo inside detalhe.
	 */
	private float corpo;
	/**
	 * Target scroll offset. The mouse wheel changes it, and detalhe clamps it to the scrollable
	 * range.
	 */
	private float corpoAlvo;

	/**
	 * Time the screen opened, used by desliza for the staggered entrance.
	 */
	private long aberto;
	/**
	 * m_7856_ can run more than once on the same screen; this flag keeps the opening time, first
	 * snapshot and initial send to the first call.
	 */
	private boolean iniciado;

	/**
	 * Text of the current toast, set by aviso(String).
	 */
	private String toastTxt;
	/**
	 * Start time of the current toast.
	 */
	private long toastT = LONGE;

	/**
	 * Last seen mouse position. It starts at Integer.MIN_VALUE so the first frame counts as
	 * movement.
	 */
	private int ultimoMx = Integer.MIN_VALUE;
	private int ultimoMy = Integer.MIN_VALUE;

	/**
	 * Previous points counter text, shown rolling out while pvNovo rolls in.
	 */
	private String pvVelho;
	private String pvNovo;
	/**
	 * Start of the counter roll; LONGE on the first draw so the initial value appears without
	 * animation.
	 */
	private long pvT = LONGE;

	/**
	 * Unlock request awaiting a reply. While set, it disables the unlock button and blocks new
	 * requests, and it expires after 5 seconds.
	 */
	private Pendente pendente;
	/**
	 * Timestamp of the previous frame. The initial 0 makes the first frame's dt zero.
	 */
	private long ultimo;

	/**
	 * Id and time of the last card click, used for double-click detection in ativar.
	 */
	private String cliqueId;
	private long cliqueT = LONGE;

	/**
	 * Layout of the current frame, or null when there is no tree. Input handlers use the layout
	 * left by the last frame.
	 */
	private UltimatesLayout.Resultado R;
	/**
	 * Width and height of the scaled UI space, refreshed at the start of every frame.
	 */
	private int W;
	private int H;

	public UltimatesScreen() {
		// The screen passes an empty component to the base class; the visible title comes from
		// m_142562_ and the header key.
		super(Component.m_237119_());
	}

	@Override
	protected BaseMenuScreen.MenuTabId activeTab() {
		return BaseMenuScreen.MenuTabId.ULTIMATES;
	}

	@Override
	public Component m_142562_() {
		return Component.m_237115_("ultimate_tree.ui.titulo");
	}

	@Override
	protected void m_7856_() {
		super.m_7856_();
		if (this.iniciado) return;
		this.iniciado = true;
		this.aberto = agora();
		this.estado = UltimatesClientState.view();
		if (temArvore()) sugerir();
		UltimatesClientState.send((byte) 2, "");
	}

	@Override
	public void m_88315_(GuiGraphics g, int mx0, int my0, float partial) {
		// Mouse coordinates are converted to UI scale before any hit test, so they match the
		// layout rectangles computed in the same space.
		int mx = (int) Math.round(toUiX(mx0));
		int my = (int) Math.round(toUiY(my0));

		beginUiScale(g);

		this.W = getUiWidth();
		this.H = getUiHeight();

		long now = agora();
		// Frame delta in seconds, clamped between 0 and 0.05. A 300 ms hitch therefore advances
		// every animation as if only 50 ms had passed.
		float dt = this.ultimo == 0 ? 0f : Math.min(0.05f, Math.max(0f, (now - this.ultimo) / 1000f));
		this.ultimo = now;

		// Any mouse movement hands focus display back to the pointer, hiding the keyboard focus
		// ring.
		if (mx != this.ultimoMx || my != this.ultimoMy) {
			this.teclado = false;
			this.ultimoMx = mx;
			this.ultimoMy = my;
		}
		// Pedido sem resposta expira sozinho
		if (this.pendente != null && now - this.pendente.t0() > 5_000L) this.pendente = null;
		// Confirmation animations last at most 1200 ms: the card ring ends at 950 ms and the rail
		// fill at 300 ms.
		this.eventos.removeIf(ev -> now - ev.t0() > 1200L);

		boolean rm = reduzido();
		LinhagemPincel p = new LinhagemPincel(g, getUiScale());

		// Covers a tree that arrives after initialisation: the first frame that sees one chooses a
		// tier.
		if (temArvore() && this.aba < 0) sugerir();
		// The layout is recomputed every frame, so window size, language and snapshot changes take
		// effect at once.
		this.R = temArvore() ? calcularLayout(p) : null;
		this.hover = isMenuTransitioning() ? null : alvoEm(mx, my);

		// Particle phase speed: normally 0.075 per second, four times that during the boost window
		// unless motion is reduced.
		this.fase += dt * 0.075 * (now < this.boostAte && !rm ? 4 : 1);

		if (temArvore()) cabecalho(p, now, dt, rm);

		LinhagemGuias.desenhar(g, this.W, this.H, 2, mx, my);

		if (!temArvore()) {
			aviso(p, now, rm);
		} else {
			// Progress of the tier-switch fade over 180 ms; reduced motion shows it finished.
			float troca = rm ? 1f : cubic((now - this.trocaT) / 180.0);
			// Horizontal slide of the card row during a switch. With trocaDir = 1 and troca = 0.5
			// this gives round(3) = 3 px.
			int off = Math.round(this.trocaDir * 6 * (1f - troca));

			// The three bands enter 60, 100 and 140 ms after opening, with growing vertical
			// offsets of 4, 6 and 8 px.
			desliza(p, now, 0, 4, 60, rm, () -> subAbas(p, dt));
			desliza(p, now, 0, 6, 100, rm, () ->
					p.comAlfa(troca, () -> p.desloca(off, 0, () -> {
						cartas(p, now, dt, rm);
						trilho(p, now, rm);
					})));
			desliza(p, now, 0, 8, 140, rm, () -> {
				palco(p, now, mx, my, rm);
				p.comAlfa(troca, () -> {
					detalhe(p, dt);
					ficha(p, now, dt);
				});
			});

			// Título de despertar por cima de tudo
			acima(g, () -> tituloDesperta(p, now, rm));
		}

		dicas(p);

		// The base menu draws after this screen's content but inside the same UI scale, so its
		// elements sit over the tree.
		super.m_88315_(g, mx, my, partial);

		// The toast draws after the base menu and is lifted in depth so it stays in front.
		if (this.toastTxt != null && now - this.toastT < T_TOAST) {
			acima(g, () -> toast(p, now));
		}

		endUiScale(g);
	}

	/**
	 * Pushes the pose, moves 400 units forward in depth so the overlay covers the stage character
	 * (drawn at +150), and pops in finally even if drawing throws.
	 */
	private static void acima(GuiGraphics g, Runnable draw) {
		g.m_280168_().m_85836_();
		g.m_280168_().m_252880_(0, 0, 400);
		try { draw.run(); } finally { g.m_280168_().m_85849_(); }
	}

	/**
	 * Entrance animation: fades from 0 and slides from (dx, dy) back to place over 280 ms,
	 * starting atraso ms after opening. With dy = 6 at half time, cubic gives 0.875, so the offset
	 * is round(0.75) = 1 px.
	 */
	private void desliza(LinhagemPincel p, long now, int dx, int dy, int atraso, boolean rm, Runnable draw) {
		float t = rm ? 1f : cubic((now - this.aberto - atraso) / 280.0);
		p.comAlfa(t, () -> p.desloca(Math.round(dx * (1f - t)), Math.round(dy * (1f - t)), draw));
	}

	// ── Cabeçalho: título, chip de equipar, PU e obtidas ──

	private void cabecalho(LinhagemPincel p, long now, float dt, boolean rm) {
		// Header layout: emblem, title, equip chip, points pips and counter, separator, and one
		// pip per ultimate.
		UltimatesLayout.Cab c = this.R.cab;

		int[] e = c.emblema;
		p.plate(e[0], e[1], e[2], e[3], 3, 0xF0101B27);
		p.focusRing(e[0], e[1], e[2], e[3], 3, LinhagemPincel.alpha(0xFFEBC568, 0.75f));
		UltimatesIcons.face(p, UltimatesIcons.EMBLEMA, e[0] + 3, e[1] + 3, e[2] - 6, 1f);
		p.titulo(this.T.t("ultimate_tree.ui.titulo_cab"), c.tituloX, c.tituloY,
				(float) c.tituloEsc, 0xFFE4EDF3, 1f, 0xFFEBC568);

		// Chip "Equipar"
		int[] ch = c.chipRect;
		// Hover glow on the chip, eased at rate 18; the chip background, ring and text colour all
		// scale with it.
		float cAn = anim("chip", "chip".equals(this.hover) ? 1f : 0f, dt, 18f);
		p.plate(ch[0], ch[1], ch[2], ch[3], 3, LinhagemPincel.alpha(0xFFEBC568, 0.10f + 0.08f * cAn));
		p.focusRing(ch[0], ch[1], ch[2], ch[3], 3, LinhagemPincel.alpha(0xFFEBC568, 0.40f + 0.45f * cAn));
		p.losango(ch[0] + 5, ch[1] + 3, 5, 0xFFEBC568);
		p.texto(c.chipTexto, ch[0] + 14, ch[1] + 2, LinhagemPincel.mix(LinhagemPincel.clarear(0xFFEBC568, 0.25f), 0xFFE4EDF3, 0.35f * cAn), true, 0);

		// PU: rótulo, pips (livres acesos) e placar livres/total
		int free = this.estado.free();
		int tot = this.estado.total();
		p.texto(c.puRotulo, c.puPos[0], c.puPos[1], 0xFF8C9DAC);
		for (int i = 0; i < c.puPips.size(); i++) {
			int[] q = c.puPips.get(i);
			// Pips below free are lit. Reduced motion speeds easing to rate 30 instead of dimming
			// the change.
			float cn = anim("pp:" + i, i < free ? 1f : 0f, dt, rm ? 30f : 10f);
			// Pips at or beyond the total are only outlined; the layout can provide more pips than
			// total because pipsPontos uses the larger of maxEarnable and total.
			if (i >= tot) {
				p.focusRing(q[0], q[1], q[2], q[3], 0, LinhagemPincel.alpha(0xFF8C9DAC, 0.35f));
			} else {
				p.fill(q[0], q[1], q[0] + q[2], q[1] + q[3], LinhagemPincel.mix(LinhagemPincel.alpha(0xFFEBC568, 0.22f), 0xFFEBC568, cn));
				if (cn > 0.01f) p.fill(q[0], q[1], q[0] + q[2], q[1] + 1, LinhagemPincel.alpha(0xFFFFFF, 0.35f * cn));
			}
		}
		// O número rola verticalmente quando o valor muda
		String pv = free + "/" + tot;
		int pvx = c.puValor[0];
		int pvy = c.puValor[1];
		// A new counter text starts a roll. On the first draw pvNovo is null, so the old and new
		// values are the same and the timer is LONGE, which skips the roll.
		if (this.pvNovo == null || !this.pvNovo.equals(pv)) {
			this.pvT = this.pvNovo == null ? LONGE : now;
			this.pvVelho = this.pvNovo == null ? pv : this.pvNovo;
			this.pvNovo = pv;
		}
		// Roll progress over 180 ms: the old value moves up 6 px while fading out, and the new
		// value rises from 6 px below while fading in.
		float pt = rm ? 1f : cubic((now - this.pvT) / 180.0);
		String volhaPv = this.pvVelho;
		String novoPv = this.pvNovo;
		// The clip is at least as wide as "99/99" so the rolling text is not cut mid-animation.
		p.recorte(pvx, pvy - 1, Math.max(largura("99/99"), largura(pv)) + 2, 10, () -> {
			if (pt < 1f) {
				p.desloca(0, -Math.round(6f * pt),
						() -> p.comAlfa(1f - pt, () -> p.texto(volhaPv, pvx, pvy, 0xFFE4EDF3)));
			}
			p.desloca(0, Math.round(6 * (1f - pt)),
					() -> p.comAlfa(pt, () -> p.texto(novoPv, pvx, pvy, 0xFFE4EDF3)));
		});

		p.fill(c.sep[0], c.sep[1], c.sep[0] + 1, c.sep[1] + c.sep[3], LinhagemPincel.alpha(0xFF8C9DAC, 0.25f));

		p.texto(c.obRotulo, c.obPos[0], c.obPos[1], 0xFF8C9DAC);
		// Um pip por ultimate, na cor do nível (keystone em dourado), aceso quando obtida
		int j = 0;
		// j advances through every tier's entries in order, matching the layout's pip list. The
		// inner loop stops filling once the layout has provided fewer pips than ultimates.
		List<UltimateTreeRules.Tier> niveis = niveis();
		for (int t = 0; t < niveis.size(); t++) {
			int cor = corNivel(t);
			for (UltimateTreeRules.Entry en : niveis.get(t).entries()) {
				if (j >= c.pips.size()) break;
				int[] q = c.pips.get(j++);
				float cn = anim("pip:" + en.id(), this.estado.owned().contains(en.id()) ? 1f : 0f, dt, rm ? 30f : 10f);
				int cc = en.keystone() ? 0xFFEBC568 : cor;
				p.fill(q[0], q[1], q[0] + q[2], q[1] + q[3], LinhagemPincel.mix(LinhagemPincel.alpha(cc, 0.20f), cc, cn));
				if (cn > 0.01f) p.fill(q[0], q[1], q[0] + q[2], q[1] + 1, LinhagemPincel.alpha(0xFFFFFF, 0.35f * cn));
			}
		}
	}

	/**
	 * Placeholder panel when there is no tree. It shows the loading text while the snapshot is
	 * null and the disabled text when the snapshot exists but is disabled or has no tiers.
	 */
	private void aviso(LinhagemPincel p, long now, boolean rm) {
		int m = RacialTreeLayout.margem(this.W);
		int top = RacialTreeLayout.abaixoDasGuias(this.W, this.H);
		int bx = m;
		int bw = this.W - 2 * m;
		// Panel height depends on the screen size: 43 px are kept below on compact heights, 56 px
		// at 400 px or taller, and 44 px otherwise.
		int bh = (RacialTreeLayout.compacto(this.H) ? this.H - 43 : this.H >= 400 ? this.H - 56 : this.H - 44) - top;
		desliza(p, now, 0, 6, 60, rm, () -> {
			p.panel(bx, top, bw, bh, ACENTO);
			p.texto(this.T.t(this.estado == null ? "ultimate_tree.ui.carregando" : "ultimate_tree.ui.desligada"),
					bx + bw / 2, top + bh / 2 - 4, this.estado == null ? 0xFF8C9DAC : 0xFFE4EDF3, true, 1);
		});
	}

	// ── Sub-abas, uma por nível ──

	private void subAbas(LinhagemPincel p, float dt) {
		// One tab per tier; the active tab gets a tier-coloured plate, underline and glow, while
		// the others show a hover underline that grows with hv.
		for (UltimatesLayout.Sub s : this.R.sub) {
			int c = corNivel(s.n);
			String id = "sub:" + s.n;
			float hv = anim(id, id.equals(this.hover) ? 1f : 0f, dt, 18f);
			boolean ativo = this.aba == s.n;

			int[] a = s.rect;
			p.plate(a[0], a[1], a[2], a[3], 3, ativo ? LinhagemPincel.alpha(c, 0.16f) : LinhagemPincel.alpha(0x192937, 0.55f + 0.30f * hv));

			if (ativo) {
				p.fill(a[0] + 3, a[1] + a[3] - 1, a[0] + a[2] - 3, a[1] + a[3], c);
				p.halo(a[0] + a[2] / 2f, a[1] + a[3], a[2] * 0.45f, 4f, c, 0.30f);
			} else if (hv > 0.01f) {
				p.fill(a[0] + 3, a[1] + a[3] - 1, a[0] + 3 + Math.round((a[2] - 6) * hv), a[1] + a[3], LinhagemPincel.alpha(c, 0.6f * hv));
			}

			int[] nb = s.numero;
			if (ativo) p.plate(nb[0], nb[1], nb[2], nb[3], 2, c);
			else p.focusRing(nb[0], nb[1], nb[2], nb[3], 2, LinhagemPincel.alpha(0xFF8C9DAC, 0.60f + 0.30f * hv));
			// Tier numbers are shown one-based, so tier 0 reads "1".
			p.texto(String.valueOf(s.n + 1), nb[0] + 2, nb[1] + 1,
					ativo ? 0xFF0B1218 : LinhagemPincel.mix(0xFF8C9DAC, 0xFFE4EDF3, hv));

			// Narrow layouts mark tabs as number-only; the tier name and role are then omitted.
			if (!s.soNumero) {
				p.texto(nomeNivel(s.n), s.nome[0], s.nome[1],
						ativo ? LinhagemPincel.clarear(c, 0.35f) : LinhagemPincel.mix(0xFF8C9DAC, 0xFFE4EDF3, 0.5f + 0.5f * hv), ativo, 0);
				if (s.papel != null) p.texto(papelNivel(s.n), s.papel[0], s.papel[1], LinhagemPincel.alpha(0xFF8C9DAC, ativo ? 0.95f : 0.7f));
			}

			// Progresso do nível em pips
			List<UltimateTreeRules.Entry> entradas = doNivel(s.n);
			// Progress pips per tier are capped by both the layout's pip count and the entry
			// count. Owned keystones show gold and other owned entries the tier colour.
			for (int i = 0; i < s.pips.size() && i < entradas.size(); i++) {
				int[] q = s.pips.get(i);
				boolean got = this.estado.owned().contains(entradas.get(i).id());
				p.fill(q[0], q[1], q[0] + q[2], q[1] + q[3],
						got ? entradas.get(i).keystone() ? 0xFFEBC568 : c : LinhagemPincel.alpha(0xFF8C9DAC, entradas.get(i).keystone() ? 0.28f : 0.18f));
			}
		}
	}

	// ── Cartas do nível atual ──

	private Evento eventoDe(String id) {
		// Linear scan; eventos holds only the few confirmations from the last 1200 ms.
		for (Evento ev : this.eventos) if (ev.id().equals(id)) return ev;
		return null;
	}

	private void cartas(LinhagemPincel p, long now, float dt, boolean rm) {
		// Draws every card the layout placed for the current tier, skipping layout cards with no
		// matching entry.
		int c = corNivel(this.aba);
		List<UltimateTreeRules.Entry> lista = doNivel(this.aba);
		for (UltimatesLayout.Carta k : this.R.cartas) {
			if (k.i >= lista.size()) continue;
			UltimateTreeRules.Entry en = lista.get(k.i);
			int cx = k.rect[0], cy = k.rect[1], cw = k.rect[2], ch = k.rect[3];
			String id = "carta:" + k.i;

			// State comes from the snapshot. During a confirmation animation it is shown as
			// AVAILABLE until the card has finished filling.
			UltimateTreeRules.State port = this.estado.state(en);
			// Durante o encaixe a carta segue como disponível até a transição terminar
			Evento ev = eventoDe(en.id());
			float interno = port == UltimateTreeRules.State.OWNED ? 1f : 0f;
			// interno is the owned blend: 0 before, 1 after. With an event it rises between 300
			// and 500 ms after confirmation (0 to 200 ms with reduced motion); at 400 ms it is
			// 0.5.
			if (ev != null) interno = rm ? clamp01((now - ev.t0()) / 200.0) : clamp01((now - ev.t0() - 300L) / 200.0);
			if (ev != null && interno < 1f) port = UltimateTreeRules.State.AVAILABLE;

			float hv = anim(id, (id.equals(this.hover) || (id.equals(this.foco) && this.teclado)) ? 1f : 0f, dt, 18f);
			boolean selK = this.sel == k.i;
			boolean origem = port == UltimateTreeRules.State.STARTER;
			// Bloqueada por requisitos, pontos, raça ou servidor
			boolean bloq = port == UltimateTreeRules.State.LOCKED || port == UltimateTreeRules.State.NO_POINTS
					|| port == UltimateTreeRules.State.RACE || port == UltimateTreeRules.State.DISABLED;
			// Locked and starter cards share the muted look; only bloq also changes the state
			// badge colours.
			boolean mudo = bloq || origem;

			int r = k.k ? 6 : 5;
			// cc holds the interior and exterior colours of the ki attack with this id, or the
			// tier colour twice when the registry has no entry.
			int[] cc = cores(en.id(), c);

			if (selK) p.halo(cx + cw / 2f, cy + ch / 2f, cw * 0.85f, ch * 0.75f, c, 0.16f + 0.10f * interno);
			if (interno > 0f) p.halo(cx + cw / 2f, k.icone[1] + k.icone[3] / 2f, cw * 0.60f, 26f, cc[1], 0.22f * interno);

			// Fundo escurece quando bloqueada e puxa para a cor do nível quando obtida
			p.plate(cx, cy, cw, ch, r, LinhagemPincel.mix(mudo ? 0xD0111A23 : 0xEE16222E, LinhagemPincel.mix(0xF0162230, c, 0.16f), interno));
			p.gradV(cx + 2, cy + 2, cx + cw - 2, cy + ch / 2, LinhagemPincel.alpha(mudo ? 0x8C9DAC : c, 0.06f + 0.04f * interno), LinhagemPincel.alpha(c, 0f));
			if (hv > 0.01f) p.plate(cx, cy, cw, ch, r, LinhagemPincel.alpha(0xFFE4EDF3, 0.045f * hv));

			// ── canto superior esquerdo: losango dourado (keystone) / índice (demais) ──
			if (k.k) p.losango(cx + 6, cy + 6, 5, mudo ? LinhagemPincel.alpha(0xFFEBC568, 0.45f) : 0xFFEBC568);
			else p.texto(String.valueOf(k.i + 1), cx + 6, cy + 5, LinhagemPincel.alpha(0xFF8C9DAC, 0.8f));

			// ── canto superior direito: tique de obtida / pontos de custo ──
			if (port == UltimateTreeRules.State.OWNED) p.tique(k.custo[0] - 7, k.custo[1] + 2, LinhagemPincel.clarear(c, 0.2f));
			else if (!en.starter()) {
				p.texto(this.T.t("ultimate_tree.ui.pu", en.cost()), k.custo[0], k.custo[1] + 1,
						k.k ? LinhagemPincel.alpha(0xFFEBC568, bloq ? 0.55f : 1f) : LinhagemPincel.alpha(bloq ? 0xFF8C9DAC : 0xFFE4EDF3, 0.8f), false, 2);
			}

			UltimatesIcons.desenhar(p, UltimatesIcons.celula(en.id()), k.icone[0], k.icone[1], k.icone[2], !mudo,
					mudo ? 0.95f : port == UltimateTreeRules.State.AVAILABLE && interno < 1f ? 0.9f : 1f);

			// Nome
			for (UltimatesLayout.Linha nl : k.nome) {
				p.texto(nl.s(), nl.x(), nl.y(),
						mudo ? LinhagemPincel.alpha(0xFF8C9DAC, 0.9f) : k.k ? LinhagemPincel.mix(0xFFE4EDF3, 0xFFEBC568, 0.35f) : 0xFFE4EDF3, !mudo, 0);
			}

			// ── estado centrado entre ícone e nome ──
			int[] e = k.estado;
			// The switch covers every State value, so each card always gets a badge label.
			String rot = switch (port) {
				case OWNED -> this.T.t("ultimate_tree.ui.estado.obtida");
				case AVAILABLE -> this.T.t("racial_tree.ui.estado.disponivel");
				case NO_POINTS -> this.T.t("ultimate_tree.ui.estado.sem_pu");
				case LOCKED -> this.T.t("racial_tree.ui.estado.bloqueada");
				case RACE -> this.T.t("ultimate_tree.ui.estado.raca");
				case DISABLED -> this.T.t("racial_tree.ui.estado.desligada");
				case STARTER -> textoOuPadrao("ultimate_tree.ui.estado.origem." + origem(en), "ultimate_tree.ui.estado.origem.outra");
			};
			// Badge width is the text width plus padding: 16 px leaves room for the padlock, 8 px
			// for owned and 10 px for the rest.
			int ew = largura(rot) + (bloq ? 16 : port == UltimateTreeRules.State.OWNED ? 8 : 10);
			// floorDiv centres the badge in its slot and still rounds down when the badge is wider
			// than the slot.
			int ex = e[0] + Math.floorDiv(e[2] - ew, 2);
			if (port == UltimateTreeRules.State.OWNED) {
				p.plate(ex, e[1], ew, e[3], 2, c);
				p.texto(rot, ex + 4, e[1] + 2, 0xFF0B1218);
			} else if (port == UltimateTreeRules.State.AVAILABLE) {
				p.plate(ex, e[1], ew, e[3], 2, LinhagemPincel.alpha(c, 0.16f));
				p.focusRing(ex, e[1], ew, e[3], 2, LinhagemPincel.alpha(c, 0.7f));
				p.texto(rot, ex + 5, e[1] + 2, LinhagemPincel.clarear(c, 0.3f));
			} else if (origem) {
				p.plate(ex, e[1], ew, e[3], 2, 0x70060A10);
				p.focusRing(ex, e[1], ew, e[3], 2, LinhagemPincel.alpha(c, 0.35f));
				p.texto(rot, ex + 5, e[1] + 2, LinhagemPincel.alpha(LinhagemPincel.clarear(c, 0.2f), 0.85f));
			} else {
				// Race and server-disabled cards get a warm padlock colour, cards lacking points a
				// gold one, and prerequisite locks a grey one.
				boolean vedada = port == UltimateTreeRules.State.RACE || port == UltimateTreeRules.State.DISABLED;
				p.plate(ex, e[1], ew, e[3], 2, 0x70060A10);
				int corCad = vedada ? LinhagemPincel.alpha(0xFFEB9B7D, 0.8f)
						: port == UltimateTreeRules.State.NO_POINTS
						? LinhagemPincel.alpha(0xFFEBC568, 0.8f) : LinhagemPincel.alpha(0xFF8C9DAC, 0.85f);
				p.cadeado(ex + 4, e[1] + 2, corCad);
				p.texto(rot, ex + 12, e[1] + 2, vedada ? LinhagemPincel.alpha(0xFFEB9B7D, 0.9f)
						: port == UltimateTreeRules.State.NO_POINTS
						? LinhagemPincel.alpha(0xFFEBC568, 0.85f) : 0xFF8C9DAC);
			}

			// Moldura: apagada quando bloqueada, clareando conforme a carta é obtida
			p.focusRing(cx, cy, cw, ch, r, mudo ? LinhagemPincel.alpha(0xFF425562, 0.75f)
					: LinhagemPincel.mix(LinhagemPincel.alpha(c, 0.45f), LinhagemPincel.alpha(LinhagemPincel.clarear(c, 0.15f), 0.95f), interno));
			if (k.k) {
				float gold = mudo ? 0.35f : 0.60f + 0.35f * interno;
				p.focusRing(cx - 2, cy - 2, cw + 4, ch + 4, r + 1, LinhagemPincel.alpha(0xFFEBC568, gold));
				p.focusRing(cx - 4, cy - 4, cw + 8, ch + 8, r + 2, LinhagemPincel.alpha(0xFFEBC568, gold * 0.45f));
			}
			// After the card fills, an additive ring grows from the card edge. It starts 300 ms
			// after confirmation and lasts 500 ms (650 ms for keystones), growing to 10 px (16 px)
			// while fading out.
			if (ev != null && !rm) {
				// Anel que se expande e some depois do encaixe
				float ex2 = clamp01((now - ev.t0() - 300L) / (k.k ? 650.0 : 500.0));
				if (ex2 > 0f && ex2 < 1f) {
					int grow = Math.round((k.k ? 16 : 10) * cubic(ex2));
					int glow = LinhagemPincel.clarear(cc[1], 0.3f);
					p.somando(() -> p.focusRing(cx - grow, cy - grow, cw + 2 * grow, ch + 2 * grow,
							r + Math.round(grow / 2f), LinhagemPincel.alpha(glow, 0.75f * (1f - ex2))));
				}
			}
			// Anéis de seleção e de hover
			int o = k.k ? 6 : 2;
			if (selK) {
				p.focusRing(cx - o, cy - o, cw + 2 * o, ch + 2 * o, r + 1, LinhagemPincel.alpha(LinhagemPincel.clarear(c, 0.35f), 0.95f));
				p.focusRing(cx - o - 1, cy - o - 1, cw + 2 * o + 2, ch + 2 * o + 2, r + 2, LinhagemPincel.alpha(LinhagemPincel.clarear(c, 0.35f), 0.95f));
			} else if (hv > 0.01f) {
				p.focusRing(cx - o, cy - o, cw + 2 * o, ch + 2 * o, r + 1, LinhagemPincel.alpha(0xFFE4EDF3, 0.85f * hv));
			}
		}
	}

	// ── Trilho sob as cartas ──

	/** Células do trilho, da entrada até o ponto da carta {@code i}, na altura {@code meio}. */
	private int[][] caminho(int i) {
		// Returns one cell per x pixel from the rail entry to dot i inclusive; i is clamped to a
		// valid dot. With entry x 100 and dot x 103 it returns 4 cells, and it returns none if the
		// dot lies left of the entry.
		UltimatesLayout.Trilho t = this.R.trilho;
		int x0 = t.entrada[0];
		int x1 = t.pontos[Math.max(0, Math.min(i, t.pontos.length - 1))][0];
		int y = t.meio;
		int[][] out = new int[Math.max(0, x1 - x0 + 1)][];
		for (int k = 0; k < out.length; k++) out[k] = new int[]{x0 + k, y};
		return out;
	}

	private void trilho(LinhagemPincel p, long now, boolean rm) {
		UltimatesLayout.Trilho t = this.R.trilho;
		// Without dots there is no rail to draw.
		if (t.pontos.length == 0) return;
		int c = corNivel(this.aba);
		List<UltimateTreeRules.Entry> lista = doNivel(this.aba);
		// The gate state decides whether the unlit rail is tinted with the tier colour or grey.
		boolean aberto = UltimateTreeRules.gateOpen(this.estado.tree(), this.aba, this.estado.owned());
		// ultima is the highest owned index that is not animating. The lit segment reaches it even
		// when earlier cards are unowned, and a fresh unlock is left to its own progressive fill
		// until its event expires.
		int ultima = -1;
		for (int i = 0; i < lista.size() && i < t.pontos.length; i++) {
			if (this.estado.owned().contains(lista.get(i).id()) && eventoDe(lista.get(i).id()) == null) ultima = i;
		}
		// Trilho inteiro em tom apagado; ramos de cartas obtidas acesos
		int[][] todo = caminho(t.pontos.length - 1);
		int quieto = aberto ? LinhagemPincel.alpha(c, 0.32f) : LinhagemPincel.alpha(0xFF8C9DAC, 0.22f);
		for (int[] q : todo) p.fill(q[0], q[1], q[0] + 1, q[1] + 1, quieto);
		// Vertical stubs join each card to its dot. They start 5 px under keystones to clear the
		// gold rings and 1 px under other cards.
		for (int i = 0; i < t.pontos.length; i++) {
			int[] pt = t.pontos[i];
			int y = this.R.cartas[i].rect[1] + this.R.cartas[i].rect[3] + (this.R.cartas[i].k ? 5 : 1);
			boolean got = i < lista.size() && this.estado.owned().contains(lista.get(i).id());
			for (int yy = y; yy < pt[1]; yy++) p.fill(pt[0], yy, pt[0] + 1, yy + 1, got ? LinhagemPincel.alpha(c, 0.85f) : quieto);
		}

		// Trecho aceso até a última carta obtida
		if (ultima >= 0) {
			int[][] seco = caminho(ultima);
			p.emLote(() -> {
				for (int[] q : seco) {
					p.fill(q[0], q[1], q[0] + 1, q[1] + 1, LinhagemPincel.alpha(c, 0.92f));
					p.luz(q[0], q[1] - 1, q[0] + 1, q[1], LinhagemPincel.alpha(c, 0.20f));
					p.luz(q[0], q[1] + 1, q[0] + 1, q[1] + 2, LinhagemPincel.alpha(c, 0.20f));
				}
			});

			// Pulsos correndo pelo trecho aceso
			if (!rm) {
				double seg = 18.0;
				double off = (now / 1000.0 * 14.0) % seg;
				p.emLote(() -> {
					for (double x = off; x < seco.length; x += seg)
						for (int k = 0; k < 4; k++) {
							int i = (int) Math.floor(x) - k;
							if (i < 0 || i >= seco.length) continue;
							p.luz(seco[i][0], seco[i][1], seco[i][0] + 1, seco[i][1] + 1,
									LinhagemPincel.alpha(LinhagemPincel.clarear(c, 0.45f), 0.55f * (1f - k / 4f)));
						}
				});
			}
		}

		// A confirmed unlock fills the rail from the entry to its dot over 300 ms. With 30 cells,
		// 150 ms lights round(30 × 0.5) = 15 cells.
		for (int i = 0; i < lista.size() && i < t.pontos.length; i++) {
			Evento ev = eventoDe(lista.get(i).id());
			if (ev == null) continue;
			float q = rm ? 1f : clamp01((now - ev.t0()) / 300.0);
			int[][] perc = caminho(i);
			int ate = Math.round(perc.length * q);
			p.emLote(() -> {
				for (int k = 0; k < ate; k++) {
					p.fill(perc[k][0], perc[k][1], perc[k][0] + 1, perc[k][1] + 1, LinhagemPincel.alpha(c, 0.92f));
					p.luz(perc[k][0], perc[k][1] - 1, perc[k][0] + 1, perc[k][1], LinhagemPincel.alpha(c, 0.20f));
					p.luz(perc[k][0], perc[k][1] + 1, perc[k][0] + 1, perc[k][1] + 2, LinhagemPincel.alpha(c, 0.20f));
				}
			});
			// Ponta brilhante enquanto a corrente avança
			if (q < 1f && ate > 0) {
				int hx = perc[ate - 1][0];
				int hy = perc[ate - 1][1];
				p.halo(hx + 0.5f, hy + 0.5f, 7f, 7f, c, 0.85f);
				p.luz(hx - 1, hy - 1, hx + 2, hy + 2, LinhagemPincel.alpha(LinhagemPincel.clarear(c, 0.5f), 0.6f));
			}
		}

		// Dots are drawn last so they sit over the rail. Keystones get a gold diamond and the rest
		// a square, both lit when owned.
		for (int i = 0; i < t.pontos.length; i++) {
			int px = t.pontos[i][0];
			int py = t.pontos[i][1];
			boolean got = i < lista.size() && this.estado.owned().contains(lista.get(i).id());
			boolean kt = i < lista.size() && lista.get(i).keystone();
			if (kt) {
				p.losango(px - 3, py - 3, 7, got ? 0xFFEBC568 : LinhagemPincel.alpha(0xFFEBC568, 0.4f));
				if (got) p.halo(px, py, 6f, 6f, 0xFFEBC568, 0.3f);
			} else {
				p.fill(px - 1, py - 1, px + 2, py + 2, got ? LinhagemPincel.clarear(c, 0.2f) : LinhagemPincel.alpha(0xFF8C9DAC, 0.45f));
				if (got) p.halo(px + 0.5f, py + 0.5f, 5f, 5f, c, 0.3f);
			}
		}

		// Marca do gate na entrada e selo com a contagem: aberto na cor do nível, fechado com cadeado
		p.fill(t.entrada[0], t.meio - 2, t.entrada[0] + 1, t.meio + 3,
				aberto ? LinhagemPincel.alpha(c, 0.8f) : LinhagemPincel.alpha(0xFF8C9DAC, 0.5f));
		// The gate badge exists only when the layout provides one. It shows a tick when open or a
		// padlock when closed, next to the met/need count from gateTexto.
		if (t.gate != null) {
			int[] gk = t.gate;
			String rot = gateTexto(this.aba);
			p.plate(gk[0], gk[1], gk[2], gk[3], 2,
					aberto ? LinhagemPincel.alpha(c, 0.14f) : 0x70060A10);
			p.focusRing(gk[0], gk[1], gk[2], gk[3], 2,
					aberto ? LinhagemPincel.alpha(c, 0.60f) : LinhagemPincel.alpha(0xFF8C9DAC, 0.4f));
			if (aberto) p.tique(gk[0] + 4, gk[1] + 3, LinhagemPincel.clarear(c, 0.2f));
			else p.cadeado(gk[0] + 5, gk[1] + 2, LinhagemPincel.alpha(0xFF8C9DAC, 0.85f));
			p.texto(rot, gk[0] + 13, gk[1] + 2, aberto ? LinhagemPincel.clarear(c, 0.3f) : 0xFF8C9DAC);
		}
	}

	/** Palco com o personagem do jogador, que acompanha o cursor. */
	private void palco(LinhagemPincel p, long now, int mx, int my, boolean rm) {
		// Stage: a panel with a floor grid, a glow in the selected ultimate's colours, rising
		// particles, an unlock flash and the player model following the cursor.
		int px = this.R.palco[0];
		int py = this.R.palco[1];
		int pw = this.R.palco[2];
		int ph = this.R.palco[3];
		int c = corNivel(this.aba);

		UltimateTreeRules.Entry en = selecionada();
		int[] cc = cores(en == null ? null : en.id(), c);
		boolean got = en != null && this.estado.owned().contains(en.id());

		p.panel(px, py, pw, ph, ACENTO);
		p.gradV(px + 8, py + 8, px + pw - 8, py + ph - 8, 0x122C6382, 0x002C6382);

		int cxc = px + pw / 2;
		// Floor line: 13 px above the bottom, but never more than ph - 40 px above it nor less
		// than 11 px. For ph = 120 that gives max(11, min(80, 13)) = 13.
		int chao = py + ph - Math.max(11, Math.min(ph - 40, 13));

		// Four horizontal floor lines at chao minus 2, 8, 18 and 32 px, skipped when too near the
		// top.
		for (int k = 1; k < 5; k++) {
			int gy = chao - k * k * 2;
			if (gy > py + 20) p.fill(px + 8, gy, px + pw - 8, gy + 1, LinhagemPincel.alpha(ACENTO, 0.035f + 0.012f * k));
		}
		// Five dotted rays fan out from the centre over 30 rows, kept inside an 8 px inset.
		for (int k = -2; k <= 2; k++) {
			for (int i = 0; i < 30; i++) {
				int x = cxc + (int) Math.round(k * (8 + i * 0.34));
				int y = chao - 30 + i;
				if (x > px + 8 && x < px + pw - 8 && y > py + 8) p.fill(x, y, x + 1, y + 1, LinhagemPincel.alpha(ACENTO, 0.07f));
			}
		}

		// The glow is dimmer (0.55) while the selected ultimate is not owned.
		float dep = got ? 1f : 0.55f;
		// Brilho na cor da ultimate selecionada, mais forte quando obtida
		p.halo(cxc, chao - (ph - 26) * 0.42f, pw * 0.34f, (ph - 26) * 0.46f, cc[1], 0.20f * dep);
		p.fill(cxc - pw / 4, chao, cxc + pw / 4, chao + 1, LinhagemPincel.alpha(cc[1], 0.45f * dep + 0.10f));
		p.halo(cxc, chao, pw * 0.40f, 6f, cc[1], 0.45f * dep);

		// Stage flash for the latest unlock: from 300 ms after confirmation it rises over 120 ms,
		// then fades over 700 ms.
		if (this.desperta != null) {
			double dq = (now - this.desperta.t0() - 300L) / 1000.0;
			float forca = dq < 0 ? 0f : dq < 0.12 ? (float) (dq / 0.12) : 1f - clamp01((dq - 0.12) / 0.70);
			int[] dcc = cores(this.desperta.id(), c);
			if (forca > 0f) p.plate(px + 1, py + 1, pw - 2, ph - 2, 3, LinhagemPincel.alpha(dcc[1], (rm ? 0.10f : 0.16f) * forca));
		}

		// Seven particles, each at a fixed x fraction and a phase shifted by 0.143. Each rises
		// from the floor to near the top, with alpha following sin(q·π) so it fades at both ends.
		for (int k = 0; k < 7; k++) {
			double q = (this.fase + k * 0.143) % 1.0;
			int x = px + 10 + (int) Math.floor((pw - 20) * ((k * 0.381966) % 1.0));
			int y = chao - 3 - (int) Math.floor(q * Math.max(1, chao - py - 16));
			p.fill(x, y, x + 1, y + 2, LinhagemPincel.alpha(k % 2 == 0 ? cc[0] : cc[1], (float) (Math.sin(q * Math.PI) * (got ? 0.32 : 0.2))));
		}

		// Escala que cabe o corpo inteiro no palco
		int escala = getAdjustedModelScale(Math.max(8, Math.round(Math.min((chao - py - 8) / 35f, Math.min((pw - 8) / 26f, 3.2f)) * 16 / 0.9375f)));
		p.recorte(px + 1, py + 1, pw - 2, ph - 2, () -> personagem(p.g, cxc, chao, escala, mx, my));
	}

	/**
	 * Temporarily overwrites five values on the local player (f_20883_, the pair behind
	 * m_146908_/m_146909_, f_20886_, f_20885_) so the model faces the cursor. It restores them in
	 * finally so the live entity is left unchanged even if drawing throws. Returns without drawing
	 * when there is no player.
	 */
	private void personagem(GuiGraphics g, int cx, int chao, int escala, float mx, float my) {
		LivingEntity le = Minecraft.m_91087_().f_91074_;
		if (le == null) return;

		// Both angles are arctangents of the cursor offset over 40 px, so they stay within ±π/2
		// however far the cursor is.
		float yr = (float) Math.atan((chao - my) / 40f);
		float pitch = (float) Math.atan((cx - mx) / 40f);
		Quaternionf base = new Quaternionf().rotateZ((float) Math.PI);
		Quaternionf cab = new Quaternionf().rotateX(yr * 20f * 0.017453292f);
		base.mul(cab);

		float rb = le.f_20883_, ry = le.m_146908_(), rp = le.m_146909_();
		float rhHead = le.f_20886_, rh = le.f_20885_;
		le.f_20883_ = 180 + pitch * 20f;
		le.m_146922_(180 + pitch * 40f);
		le.m_146926_(-yr * 20f);
		le.f_20885_ = le.m_146908_();
		le.f_20886_ = le.m_146908_();

		g.m_280168_().m_85836_();
		// The model is drawn 150 units forward so it sits over the stage panel; acima overlays use
		// 400 to cover it.
		g.m_280168_().m_85837_(0, 0, 150);
		try {
			MenuFadeContext.runOpaque(() -> InventoryScreen.m_280432_(g, cx, chao, escala, base, cab, le));
		} finally {
			g.m_280168_().m_85849_();
			le.f_20883_ = rb; le.m_146922_(ry); le.m_146926_(rp);
			le.f_20886_ = rhHead; le.f_20885_ = rh;
		}
	}

	// ── Detalhe: título e descrição com rolagem ──

	/** Uma palavra "forte" da descrição: contém dígitos ou está toda em maiúsculas com ao menos três letras (STR, VIT, DEF). */
	private static boolean palavraForte(String s) {
		for (int i = 0; i < s.length(); i++) if (Character.isDigit(s.charAt(i))) return true;
		int m = 0;
		for (int i = 0; i < s.length(); i++) if (MAIUSCULAS.indexOf(s.charAt(i)) >= 0) m++;
		return m >= 3 && s.equals(s.toUpperCase(Locale.ROOT));
	}

	/** Painel de detalhe da ultimate selecionada, com descrição rolável. */
	private void detalhe(LinhagemPincel p, float dt) {
		// The panel frame is drawn even with no selected item, then the method stops.
		RacialTreeLayout.Detalhe g = this.R.detalhe;
		RacialTreeRules.Item it = this.R.item;
		int c = corNivel(this.aba);

		// Moldura dourada para keystone, cor do nível nas demais
		int[] r = g.rect;
		int cf = it != null && it.k() ? 0xFFEBC568 : c;
		p.panel(r[0], r[1], r[2], r[3], cf);
		if (it == null) return;

		for (RacialTreeLayout.NomeLinha tl : g.titulo) {
			if (this.R.compacto)
				p.texto(tl.s, tl.x, tl.y, LinhagemPincel.clarear(cf, 0.3f), true, 0);
			else
				p.titulo(tl.s, tl.x, tl.y, 1.5f, 0xFFE4EDF3, 1f, cf);
		}

		// Rolagem suave até o alvo, limitada ao que passa da altura da caixa
		int[] vw = g.vista;
		// Scrolling is limited to how far the content height exceeds the viewport. A target
		// outside that range is pulled back before easing.
		int max = Math.max(0, g.altura - vw[3]);
		this.corpoAlvo = Math.max(0, Math.min(max, this.corpoAlvo));
		// Frame-rate independent exponential easing at rate 18, snapped to the target within 0.3
		// px so it settles exactly.
		this.corpo += (this.corpoAlvo - this.corpo) * (float) (1 - Math.exp(-dt * 18f));
		if (Math.abs(this.corpo - this.corpoAlvo) < 0.3f) this.corpo = this.corpoAlvo;
		int off = Math.round(this.corpo);

		// As linhas vêm prontas do layout: aqui só se desenham as visíveis, realçando as palavras fortes
		p.recorte(vw[0], vw[1], vw[2], vw[3], () -> {
			for (int i = 0; i < g.linhas.size(); i++) {
				RacialTreeLayout.DetalheLinha l = g.linhas.get(i);
				// Lines are 10 px apart; lines wholly outside the viewport and empty lines are
				// skipped.
				int y = vw[1] + i * 10 - off;
				if (y < vw[1] - 9 || y > vw[1] + vw[3] - 9 || l.s.isEmpty()) continue;
				// Lines the layout marks as strong are drawn whole and bright; other lines are
				// split so only strong words are brightened.
				if (l.forte) {
					p.texto(l.s, vw[0], y, 0xFFE4EDF3, true, 0);
					continue;
				}
				int x = vw[0];
				Matcher w = PALAVRAS.matcher(l.s);
				while (w.find()) {
					String pc = w.group();
					p.texto(pc, x, y, palavraForte(pc) ? 0xFFE4EDF3 : 0xFF8C9DAC);
					x += largura(pc);
				}
			}
		});

		if (max > 0) {
			// Thumb height is the viewport-to-content ratio of the viewport height, at least 8 px.
			// With a 60 px viewport and 120 px of content the thumb is 30 px and moves over the
			// remaining 30 px.
			int th = Math.max(8, Math.round((float) (vw[3] * vw[3]) / g.altura));
			int ty = vw[1] + Math.round((float) ((vw[3] - th) * off) / max);
			p.fill(vw[0] + vw[2] - 1, vw[1], vw[0] + vw[2], vw[1] + vw[3], LinhagemPincel.alpha(0xFF8C9DAC, 0.15f));
			p.fill(vw[0] + vw[2] - 2, ty, vw[0] + vw[2], ty + th, LinhagemPincel.alpha(c, 0.7f));
		}
	}

	/**
	 * The unlock button works only when the item's button is active and no request is pending.
	 */
	private boolean botaoAtivo(RacialTreeRules.Item it) {
		return it != null && it.botao().ativo() && this.pendente == null;
	}

	/**
	 * Equipping is offered only for an owned selected ultimate.
	 */
	private boolean equipavel() {
		UltimateTreeRules.Entry en = selecionada();
		return en != null && this.estado.owned().contains(en.id());
	}

	/**
	 * Info sheet: label/value rows, the unlock button and the equip shortcut.
	 */
	private void ficha(LinhagemPincel p, long now, float dt) {
		RacialTreeLayout.Ficha f = this.R.ficha;
		int c = corNivel(this.aba);
		RacialTreeRules.Item it = this.R.item;

		p.panel(f.rect[0], f.rect[1], f.rect[2], f.rect[3], c);
		if (it == null) return;

		// Campos em duas colunas (rótulo | valor); o valor do custo ganha destaque
		String custo = this.T.t("racial_tree.ui.info.custo");
		// ultimo keeps the last seen label, so continuation rows without their own label still
		// count as the cost field and keep its highlight.
		String ultimo = null;
		for (RacialTreeLayout.FichaLinha li : f.linhas) {
			// A negative valorX marks a full-width line with no label column.
			if (li.valorX < 0) { p.texto(li.s, li.pos[0], li.pos[1], 0xFFE4EDF3); continue; }
			if (li.rotulo != null) { ultimo = li.rotulo; p.texto(li.rotulo, li.pos[0], li.pos[1], 0xFF8C9DAC); }
			boolean pu = custo.equals(ultimo);
			p.texto(li.s, li.valorX, li.pos[1], pu && it.k() ? 0xFFEBC568 : pu ? LinhagemPincel.clarear(c, 0.25f) : 0xFFE4EDF3);
		}

		int[] b = f.botao;
		RacialTreeRules.Botao bt = it.botao();
		boolean vivo = botaoAtivo(it);
		// Pedido em andamento para a ultimate selecionada: o botão mostra a espera
		boolean pedindoMesmo = this.pendente != null && selecionada() != null
				&& this.pendente.id().equals(selecionada().id());
		float hv = anim("botao", vivo && ("botao".equals(this.hover) || ("botao".equals(this.foco) && this.teclado)) ? 1f : 0f, dt, 18f);
		int cb = it.k() ? 0xFFEBC568 : c;
		p.button(b[0], b[1], b[2], b[3], hv, bt.sel(), vivo, cb);
		if (vivo) {
			p.plate(b[0], b[1], b[2], b[3], Math.min(4, b[3] / 3), LinhagemPincel.alpha(cb, 0.07f + 0.06f * hv));
			p.halo(b[0] + b[2] / 2f, b[1] + b[3], b[2] * 0.45f, 5f, cb, 0.25f + 0.20f * hv);
		}
		String txt = pedindoMesmo ? this.T.t("ultimate_tree.ui.botao.pedindo") : bt.texto();
		int tw = largura(txt);
		// A selected-style button reserves 10 px for the tick so the tick and text are centred
		// together.
		int extra = bt.sel() ? 10 : 0;
		int bx = b[0] + Math.floorDiv(b[2] - (tw + extra), 2);
		int by = b[1] + Math.floorDiv(b[3] - 8, 2);
		if (bt.sel()) p.tique(bx, by + 1, cb);
		p.texto(txt, bx + (bt.sel() ? 10 : 0), by,
				vivo ? 0xFFE4EDF3 : bt.sel() ? LinhagemPincel.clarear(cb, 0.2f) : LinhagemPincel.alpha(0xFF8C9DAC, 0.75f),
				vivo || bt.sel(), 0);

		if (f.redist != null) equipar(p, f.redist, dt);
	}

	/** Atalho para equipar, separado do desbloqueio: sempre visível, só liga com a ultimate obtida. */
	private void equipar(LinhagemPincel p, int[] e, float dt) {
		boolean liga = equipavel();
		float hv = anim("equipar", liga && "equipar".equals(this.hover) ? 1f : 0f, dt, 18f);
		p.plate(e[0], e[1], e[2], e[3], 3, liga ? LinhagemPincel.mix(0x60192937, 0xC02B4253, hv) : 0x40131F2A);
		p.focusRing(e[0], e[1], e[2], e[3], 3, LinhagemPincel.alpha(ACENTO, liga ? 0.35f + 0.50f * hv : 0.15f));
		int ty = e[1] + Math.floorDiv(e[3] - 8, 2);
		p.texto(this.T.t("ultimate_tree.ui.equipar.botao"), e[0] + 5, ty, liga ? ACENTO : LinhagemPincel.alpha(ACENTO, 0.4f));
		p.texto(this.T.t("ultimate_tree.ui.equipar.custo"), e[0] + e[2] - 5, ty, liga ? 0xFF8C9DAC : LinhagemPincel.alpha(0xFF8C9DAC, 0.45f), false, 2);
	}

	/** Título de ultimate despertada sobre o palco, logo depois do encaixe. */
	private void tituloDesperta(LinhagemPincel p, long now, boolean rm) {
		// Overlay title after an unlock. It starts 380 ms after confirmation and lasts 2000 ms:
		// fade in over 200 ms, hold, fade out over the last 400 ms. At 1800 ms t = 0.5.
		if (this.desperta == null || this.R == null || this.R.cartas == null) return;
		long dt = now - this.desperta.t0() - 380L;
		if (dt < 0 || dt > 2000L) return;
		float t = dt < 200 ? cubic(dt / 200.0) : dt > 1600 ? 1f - (dt - 1600) / 400f : 1f;
		// During the 200 ms fade-in the title and band also slide down by up to 6 px; reduced
		// motion skips the slide.
		int varr = rm ? 0 : Math.round(6 * (1f - cubic(dt / 200.0)));
		int[] cc = cores(this.desperta.id(), corNivel(this.desperta.nivel()));
		String tt = this.T.t("ultimate_tree.ui.despertada");
		float esc = 2f;
		int tw = p.larguraTitulo(tt, esc);
		int li = Math.round(8 * ChampionsTitleText.snap(esc));
		int cx = this.W / 2;
		// Faixa escura atrás do título e do nome
		int twb = Math.max(tw, largura(nomeUlt(this.desperta.id())));
		p.comAlfa(t, () -> {
			p.plate(cx - twb / 2 - 8, this.R.palco[1] - (li + 20) / 2 + 4 - 4 + varr,
					twb + 16, li + 20, 4, LinhagemPincel.alpha(0x101B27, 0.88f));
			p.focusRing(cx - twb / 2 - 8, this.R.palco[1] - (li + 20) / 2 + 4 - 4 + varr,
					twb + 16, li + 20, 4, LinhagemPincel.alpha(0xFFEBC568, 0.6f));
		});
		p.titulo(tt, cx - tw / 2, this.R.palco[1] - (li + 20) / 2 + 4 + varr, esc, 0xFFE4EDF3, t, cc[1]);
		p.comAlfa(t, () -> p.texto(nomeUlt(this.desperta.id()), cx, this.R.palco[1] - (li + 20) / 2 + 4 + li + 4 + varr, 0xFFEBC568, true, 1));
	}

	// ── Dicas de teclado no rodapé ──

	private void dicas(LinhagemPincel p) {
		// Hints are shown only on screens at least 400 px tall.
		if (this.H < 400) return;
		int y = this.H - 50;
		int x = RacialTreeLayout.margem(this.W);
		String[][] dicas = {
				{"ESC", "racial_tree.ui.dica.voltar"},
				{"mouse", "racial_tree.ui.dica.selecionar"},
				{"← →", "ultimate_tree.ui.dica.ultimate"},
				{"Q E", "ultimate_tree.ui.dica.nivel"},
				{"TAB", "racial_tree.ui.dica.guia"},
				{"ENTER", "racial_tree.ui.dica.desbloquear"}
		};
		for (String[] d : dicas) {
			// The "mouse" entry draws a small mouse icon in place of a key cap.
			if (d[0].equals("mouse")) {
				p.plate(x, y - 2, 11, 12, 2, 0xD5192937);
				p.fill(x + 3, y, x + 8, y + 7, 0xFF8C9DAC);
				p.fill(x + 5, y, x + 6, y + 3, 0xFF0B1218);
				p.fill(x + 3, y + 3, x + 8, y + 4, 0xFF0B1218);
				x += 15;
			} else {
				int kw = largura(d[0]) + 6;
				p.plate(x, y - 2, kw, 12, 2, 0xD5192937);
				p.texto(d[0], x + 3, y, 0xFF8C9DAC);
				x += kw + 4;
			}
			String label = this.T.t(d[1]);
			p.texto(label, x, y, 0xFF5E6E7C);
			x += largura(label) + 12;
		}
	}

	/**
	 * Alpha ramps in over the first 8% of the lifetime and out over the last 15%. At t = 0.04
	 * alpha is 0.5, and at t = 0.925 it is 0.5.
	 */
	private void toast(LinhagemPincel p, long now) {
		float t = (now - this.toastT) / (float) T_TOAST;
		float a = t < 0.08f ? t / 0.08f : t > 0.85f ? (1f - t) / 0.15f : 1f;
		int x = (this.W - (largura(this.toastTxt) + 16)) / 2;
		p.comAlfa(a, () -> {
			p.plate(x, 60, largura(this.toastTxt) + 16, 16, 3, 0xF0101B27);
			p.focusRing(x, 60, largura(this.toastTxt) + 16, 16, 3, LinhagemPincel.alpha(ACENTO, 0.5f));
			p.texto(this.toastTxt, this.W / 2, 64, 0xFFE4EDF3, false, 1);
		});
	}

	// ── Avisos e sincronização ──

	private void aviso(String key) {
		this.toastTxt = this.T.t(key);
		this.toastT = agora();
	}

	/**
	 * Takes a new snapshot and settles the pending request by comparing ownership before and
	 * after. A request whose id becomes owned with result 0 starts the awakening; any non-zero
	 * result ends it with a toast and sound. When neither holds, pendente stays until the 5-second
	 * expiry.
	 */
	void onSync(UltimatesClientState.View novo) {
		UltimatesClientState.View anterior = this.estado;
		this.estado = novo;
		long now = agora();

		if (this.pendente != null) {
			Pendente pen = this.pendente;
			boolean gotAgora = novo.owned().contains(pen.id());
			boolean gotAntes = anterior != null && anterior.owned().contains(pen.id());
			if (gotAgora && !gotAntes && novo.result() == 0) {
				// An earlier event for the same id is replaced, so the animation restarts instead
				// of doubling.
				this.eventos.removeIf(ev -> ev.id().equals(pen.id()));
				UltimateTreeRules.Entry en = novo.tree().find(pen.id());
				// The ultimate's own tier colours the title; if the new tree no longer lists it,
				// the current tab's tier is used.
				int tier = en == null ? this.aba : en.tier();
				this.eventos.add(new Evento(pen.id(), tier, now));
				this.desperta = new Evento(pen.id(), tier, now);
				this.boostAte = now + 300L + 1000L;
				som(MainSounds.CONFIRM_MENU);
				this.pendente = null;
			} else if (novo.result() != 0) {
				// Códigos de 1 a 9 têm mensagem própria
				if (novo.result() >= 1 && novo.result() <= 9) {
					aviso("ultimate_tree.ui.resultado." + novo.result());
				}
				som(MainSounds.PIP_MENU);
				// Recusa libera o botão para um novo pedido
				this.pendente = null;
			}
		}
		if (!temArvore()) return;
		// The tree can change between snapshots. A tier index now out of range is reset so sugerir
		// picks again; otherwise a card index past the tier's end goes back to 0.
		if (this.aba < 0 || this.aba >= niveis().size()) this.aba = -1;
		else if (this.sel >= doNivel(this.aba).size()) this.sel = 0;
		if (this.aba < 0) sugerir();
	}

	/**
	 * Milliseconds from System.nanoTime, a monotonic clock. Values are only compared as
	 * differences.
	 */
	private static long agora() {
		return System.nanoTime() / 1_000_000L;
	}

	private static float clamp01(double v) {
		return (float) Math.max(0, Math.min(1, v));
	}

	/**
	 * Cubic ease-out on a value clamped to 0..1: 0.5 maps to 1 - 0.125 = 0.875.
	 */
	private static float cubic(double e) {
		double t = Math.max(0, Math.min(1, e));
		return (float) (1 - (1 - t) * (1 - t) * (1 - t));
	}

	private static boolean reduzido() {
		return ConfigManager.getUserConfig().isChampionsReducedMotion();
	}

	/**
	 * Eases the stored value toward alvo by 1 - e^(-rapidez·dt) of the gap. A first call returns
	 * alvo directly, so elements do not animate on first sight. At rate 18 and dt = 1/60 each
	 * frame closes about 26% of the gap, and values within 0.002 snap.
	 */
	private float anim(String id, float alvo, float dt, float rapidez) {
		float atual = this.anims.containsKey(id) ? this.anims.get(id) : alvo;
		atual += (alvo - atual) * (float) (1 - Math.exp(-rapidez * dt));
		if (Math.abs(atual - alvo) < 0.002f) atual = alvo;
		this.anims.put(id, atual);
		return atual;
	}

	private static void som(RegistryObject<SoundEvent> s) {
		LinhagemGuias.som(s.get());
	}

	/**
	 * A tree exists only with a snapshot, the feature enabled and at least one tier.
	 */
	private boolean temArvore() {
		return this.estado != null && this.estado.enabled() && !this.estado.tree().tiers().isEmpty();
	}

	// Larguras em cache por texto; o cache zera ao trocar a fonte ou ao passar de 8000 entradas
	private int largura(String s) {
		ResourceLocation font = ChampionsMenuTheme.font();
		// The font from ChampionsMenuTheme is compared on every call, so a theme font change
		// discards cached widths.
		if (!font.equals(this.fonteLarguras) || this.larguras.size() > 8000) {
			this.larguras.clear();
			this.fonteLarguras = font;
		}
		Integer v = this.larguras.get(s);
		if (v == null) this.larguras.put(s, v = s.isEmpty() ? 0 : f_96547_.m_92852_(ChampionsMenuTheme.clean(Component.m_237113_(s))));
		return v;
	}
	private final Map<String, Integer> larguras = new HashMap<>();
	private ResourceLocation fonteLarguras;

	/**
	 * Empty without a snapshot, so count-based loops do nothing before the first view.
	 */
	private List<UltimateTreeRules.Tier> niveis() {
		return this.estado == null ? List.of() : this.estado.tree().tiers();
	}

	/**
	 * Out-of-range indexes, including -1, give null.
	 */
	private UltimateTreeRules.Tier nivel(int n) {
		List<UltimateTreeRules.Tier> t = niveis();
		return n >= 0 && n < t.size() ? t.get(n) : null;
	}

	/**
	 * Gives an empty list for a missing tier, so callers can iterate without null checks.
	 */
	private List<UltimateTreeRules.Entry> doNivel(int n) {
		UltimateTreeRules.Tier t = nivel(n);
		return t == null ? List.of() : t.entries();
	}

	/**
	 * The card index is clamped to the tier: sel 5 in a three-card tier selects index 2. Returns
	 * null for an empty tier.
	 */
	private UltimateTreeRules.Entry selecionada() {
		List<UltimateTreeRules.Entry> p = doNivel(this.aba);
		return p.isEmpty() ? null : p.get(Math.max(0, Math.min(p.size() - 1, this.sel)));
	}

	String nomeUlt(String id) {
		String k = "technique.dragonminez." + id;
		// Sem tradução, o id é usado como nome
		return this.T.tem(k) ? this.T.t(k) : id;
	}

	String nomeNivel(int n) {
		UltimateTreeRules.Tier nv = nivel(n);
		// Sem chave de tradução (ou sem nível), cai no genérico "Nível N"
		String k = "ultimate_tree.tier." + (n == 0 ? "inicio" : nv == null ? "" : nv.key()) + ".nome";
		return this.T.tem(k) ? this.T.t(k) : this.T.t("ultimate_tree.ui.tier_n", n + 1);
	}

	String papelNivel(int n) {
		UltimateTreeRules.Tier nv = nivel(n);
		// Same key rule as nomeNivel, but a missing translation gives an empty role.
		String k = "ultimate_tree.tier." + (n == 0 ? "inicio" : nv == null ? "" : nv.key()) + ".papel";
		return this.T.tem(k) ? this.T.t(k) : "";
	}

	int corNivel(int n) {
		UltimateTreeRules.Tier nv = nivel(n);
		// Nível sem cor definida (0) usa a paleta da tela
		if (nv != null && nv.color() != 0) return nv.color();
		// The palette index is clamped so any tier number, including -1, maps to an entry.
		return PALETA[Math.max(0, Math.min(PALETA.length - 1, n))];
	}

	/**
	 * Looks the id up in PredefinedTechniques.REGISTRY and forces full alpha on its interior and
	 * exterior colours. Without an id or a registry entry both slots hold the given fallback
	 * colour.
	 */
	int[] cores(String id, int tecido) {
		KiAttackData a = id == null ? null : PredefinedTechniques.REGISTRY.get(id);
		if (a == null) return new int[]{tecido, tecido};
		return new int[]{0xFF000000 | a.getColorInterior(), 0xFF000000 | a.getColorExterior()};
	}

	private String origem(UltimateTreeRules.Entry en) {
		// Sem origem definida, assume "treino"
		return en.origin().isEmpty() ? "treino" : en.origin();
	}

	/**
	 * The same arguments go to the specific key and the fallback key.
	 */
	private String textoOuPadrao(String keyId, String fallback, Object... args) {
		return this.T.tem(keyId) ? this.T.t(keyId, args) : this.T.t(fallback, args);
	}

	/**
	 * The damage kind from ChampionsUltimateAttacks picks a lower-case translation key suffix.
	 */
	private String dano(String id) {
		ChampionsUltimateDefinition.DamageKind k = ChampionsUltimateAttacks.damageKind(id);
		return this.T.t("ultimate_tree.ui.dano." + k.name().toLowerCase(Locale.ROOT));
	}

	/**
	 * Builds the list of requirements: the gate count for the previous tier first, then each
	 * required ultimate by name. With todas it compresses to "first + N more". Otherwise it joins
	 * them as "A, B" plus the last, so [A, B, C] becomes the "e" form of "A, B" and "C".
	 */
	private String requisitos(UltimateTreeRules.Entry en, boolean todas) {
		List<String> q = new ArrayList<>();
		int gate = UltimateTreeRules.gateNeed(this.estado.tree(), en.tier());
		if (gate > 0) q.add(this.T.t("ultimate_tree.ui.req.nivel", gate, nomeNivel(en.tier() - 1)));
		for (String p : en.requires()) q.add(nomeUlt(p));
		if (q.isEmpty()) return this.T.t("racial_tree.ui.req.nenhum");
		if (todas && q.size() > 1) return this.T.t("ultimate_tree.ui.req.mais", q.get(0), q.size() - 1);
		String s = q.get(0);
		for (int i = 1; i < q.size() - 1; i++) s += ", " + q.get(i);
		return q.size() == 1 ? s : this.T.t("racial_tree.ui.req.e", s, q.get(q.size() - 1));
	}

	/**
	 * Builds the sheet content for one ultimate at text scale escala (0 roomiest, 2 tightest).
	 * Scale 1 and above shorten the requirements. It returns null for no selection, which leaves
	 * the detail and sheet panels empty.
	 */
	private RacialTreeRules.Item item(UltimateTreeRules.Entry en, int escala) {
		if (en == null) return null;
		UltimateTreeRules.State st = this.estado.state(en);
		List<RacialTreeRules.Info> info = new ArrayList<>();
		// Dano só nas duas escalas mais folgadas
		if (escala < 2) info.add(new RacialTreeRules.Info("dano",
				this.T.t("ultimate_tree.ui.info.dano"), dano(en.id())));
		if (st == UltimateTreeRules.State.DISABLED)
			info.add(new RacialTreeRules.Info("servidor", this.T.t("racial_tree.ui.info.servidor"),
					this.T.t("ultimate_tree.ui.desligada_servidor")));
		if (st == UltimateTreeRules.State.RACE)
			info.add(new RacialTreeRules.Info("raca", this.T.t("ultimate_tree.ui.info.raca"),
					this.T.t("ultimate_tree.ui.raca_bloqueada")));
		if (en.starter())
			info.add(new RacialTreeRules.Info("origem", this.T.t("racial_tree.ui.info.origem"),
					textoOuPadrao("ultimate_tree.ui.origem." + origem(en), "ultimate_tree.ui.origem.outra")));
		else {
			info.add(new RacialTreeRules.Info("requisitos",
					this.T.t("racial_tree.ui.info.requisitos"), requisitos(en, escala >= 1)));
			// Obtida sem ter sido comprada na árvore: custo aparece como "fora"
			String custoTxt = (this.estado.bought().contains(en.id()) || st != UltimateTreeRules.State.OWNED)
					? this.T.t("ultimate_tree.ui.pu", en.cost())
					: this.T.t("ultimate_tree.ui.custo.fora");
			info.add(new RacialTreeRules.Info("custo",
					this.T.t("racial_tree.ui.info.custo"), custoTxt));
		}
		RacialTreeRules.Botao botao = switch (st) {
			case OWNED -> new RacialTreeRules.Botao(this.T.t("ultimate_tree.ui.botao.obtida"), false, true);
			case AVAILABLE -> new RacialTreeRules.Botao(this.T.t("ultimate_tree.ui.botao.desbloquear", en.cost()), true, false);
			case NO_POINTS -> new RacialTreeRules.Botao(this.T.t("ultimate_tree.ui.botao.sem_pu"), false, false);
			case LOCKED -> new RacialTreeRules.Botao(this.T.t("racial_tree.ui.botao.requisitos"), false, false);
			case RACE -> new RacialTreeRules.Botao(this.T.t("ultimate_tree.ui.botao.raca"), false, false);
			case DISABLED -> new RacialTreeRules.Botao(this.T.t("racial_tree.ui.botao.desligada"), false, false);
			// Ultimate de origem: rótulo próprio por origem, botão inativo
			case STARTER -> new RacialTreeRules.Botao(textoOuPadrao("ultimate_tree.ui.botao.origem." + origem(en),
					"ultimate_tree.ui.botao.origem.outra"), false, false);
		};
		// The sheet's visual state collapses the seven states into four; race, disabled, locked
		// and starter all show as BLOCKED.
		RacialTreeRules.Estado visual = switch (st) {
			case OWNED -> RacialTreeRules.Estado.ATIVA;
			case AVAILABLE -> RacialTreeRules.Estado.DISPONIVEL;
			case NO_POINTS -> RacialTreeRules.Estado.PONTOS;
			default -> RacialTreeRules.Estado.BLOQUEADA;
		};
		// Resumo e descrição próprios por ultimate, com texto padrão quando não houver chave
		String cx = "ultimate_tree.ultimate." + en.id();
		String resumo = textoOuPadrao(cx + ".resumo", "ultimate_tree.ultimate.padrao.resumo");
		String desc = textoOuPadrao(cx + ".descricao", "ultimate_tree.ultimate.padrao.descricao");
		// The item carries the current card index, not the entry's own position.
		return new RacialTreeRules.Item(en.tier(), this.sel, en.keystone(), false, visual,
				nomeUlt(en.id()), resumo, desc, List.copyOf(info), botao, false);
	}

	private UltimatesLayout.Rotulos rotulos() {
		// Long and short label pairs let the layout choose whichever fits the header width.
		UltimatesLayout.Rotulos r = new UltimatesLayout.Rotulos();
		r.pu = this.T.t("ultimate_tree.ui.pontos");
		r.puCurto = this.T.t("ultimate_tree.ui.pontos.curto");
		r.obtidas = this.T.t("ultimate_tree.ui.obtidas");
		r.obtidasCurto = this.T.t("ultimate_tree.ui.obtidas.curto");
		r.chip = this.T.t("ultimate_tree.ui.equipar");
		r.chipCurto = this.T.t("ultimate_tree.ui.equipar.curto");
		r.fundir = (a, b) -> this.T.t("racial_tree.ui.req.fundido", a, b);
		return r;
	}

	/** Quantidade de pips de PU; acima de 40 não desenha nenhum. */
	private int pipsPontos() {
		if (this.estado == null) return 0;
		// Uses the larger of the maximum earnable and the current total, so pips cover points not
		// yet earned.
		int m = Math.max(this.estado.maxEarnable(), this.estado.total());
		return m <= 40 ? m : 0;
	}

	/**
	 * Empty for tier 0, for a missing snapshot and for tiers without a requirement. Otherwise it
	 * gives owned-in-previous over needed, capped: needing 3 with 5 owned shows "3/3".
	 */
	private String gateTexto(int n) {
		if (n <= 0 || this.estado == null) return "";
		int need = UltimateTreeRules.gateNeed(this.estado.tree(), n);
		if (need <= 0) return "";
		int met = Math.min(need, UltimateTreeRules.ownedIn(this.estado.tree(), n - 1, this.estado.owned()));
		return met + "/" + need;
	}

	private UltimatesLayout.Resultado calcularLayout(LinhagemPincel p) {
		UltimatesLayout.Entrada e = new UltimatesLayout.Entrada();
		e.largura = this::largura;
		String t = this.T.t("ultimate_tree.ui.titulo_cab");
		e.titulo = esc -> new int[]{p.larguraTitulo(t, (float) esc),
				Math.round(8 * ChampionsTitleText.snap((float) esc)) + 1};
		List<UltimateTreeRules.Tier> lv = niveis();
		e.niveis = new String[lv.size()][];
		e.porNivel = new int[lv.size()];
		for (int i = 0; i < lv.size(); i++) {
			e.niveis[i] = new String[]{nomeNivel(i), papelNivel(i)};
			e.porNivel[i] = lv.get(i).entries().size();
		}
		// The layout always gets a tier index of at least 0, even before sugerir has run.
		e.aba = Math.max(0, this.aba);
		List<UltimateTreeRules.Entry> ents = doNivel(this.aba);
		e.nomes = new String[ents.size()];
		e.keystones = new boolean[ents.size()];
		for (int i = 0; i < ents.size(); i++) {
			e.nomes[i] = nomeUlt(ents.get(i).id());
			e.keystones[i] = ents.get(i).keystone();
		}
		e.gate = gateTexto(this.aba);
		e.rot = rotulos();
		e.pontos = pipsPontos();
		e.escTitulo = this.H < 300 ? 1f : ChampionsTitleText.snap(1.5f);
		// A ficha tenta até três escalas de texto, parando na primeira que cabe
		UltimatesLayout.Resultado res = null;
		// The same layout is recomputed with scales 0, 1 and 2. It stops early when there is no
		// item, no sheet, or the sheet fits; if none fits, the scale-2 result is used.
		for (int s = 0; s <= 2; s++) {
			e.item = item(selecionada(), s);
			res = UltimatesLayout.calcular(this.W, this.H, e);
			if (e.item == null || res.ficha == null || res.ficha.cabe) break;
		}
		return res;
	}

	/**
	 * Picks the starting tier and card.
	 */
	private void sugerir() {
		List<UltimateTreeRules.Tier> lv = niveis();
		int escolhido = -1;
		// Primeiro nível com alguma ultimate disponível
		for (int t = 0; t < lv.size() && escolhido < 0; t++)
			for (UltimateTreeRules.Entry en : lv.get(t).entries())
				if (this.estado.state(en) == UltimateTreeRules.State.AVAILABLE) { escolhido = t; break; }
		// Sem nada comprável: o nível mais alto com algo obtido
		if (escolhido < 0)
			for (int t = lv.size() - 1; t >= 0 && escolhido < 0; t--)
				if (UltimateTreeRules.ownedIn(this.estado.tree(), t, this.estado.owned()) > 0) escolhido = t;
		// Árvore zerada: o nível seguinte ao inicial
		if (escolhido < 0) escolhido = lv.size() > 1 ? 1 : 0;
		this.aba = escolhido;
		this.sel = sugeridaNo(this.aba);
	}

	/**
	 * Prefers the first AVAILABLE card, then the first card not owned, then card 0.
	 */
	private int sugeridaNo(int a) {
		List<UltimateTreeRules.Entry> ents = doNivel(a);
		for (int i = 0; i < ents.size(); i++) if (this.estado.state(ents.get(i)) == UltimateTreeRules.State.AVAILABLE) return i;
		for (int i = 0; i < ents.size(); i++) if (this.estado.state(ents.get(i)) != UltimateTreeRules.State.OWNED) return i;
		return 0;
	}

	// ── Contexto ──

	private static boolean dentro(int[] r, double mx, double my) {
		return r != null && mx >= r[0] && mx < r[0] + r[2] && my >= r[1] && my < r[1] + r[3];
	}

	/**
	 * Returns the target id under a point; the first match wins in this order: guides, equip chip,
	 * sub-tabs, cards, unlock button, equip shortcut. The button and shortcut only match while
	 * usable, so disabled ones pass clicks through.
	 */
	private String alvoEm(double mx, double my) {
		int g = LinhagemGuias.clique(this.W, this.H, mx, my);
		if (g >= 0) return "guia:" + g;
		if (this.R == null || !temArvore()) return null;
		if (dentro(this.R.cab.chipRect, mx, my)) return "chip";
		for (UltimatesLayout.Sub s : this.R.sub) if (dentro(s.rect, mx, my)) return "sub:" + s.n;
		for (UltimatesLayout.Carta c : this.R.cartas) if (dentro(c.rect, mx, my)) return "carta:" + c.i;
		if (botaoAtivo(this.R.item) && dentro(this.R.ficha.botao, mx, my)) return "botao";
		if (this.R.ficha.redist != null && equipavel() && dentro(this.R.ficha.redist, mx, my)) return "equipar";
		return null;
	}

	/**
	 * The target tier wraps with floorMod: pressing Q on tier 0 of four gives tier 3. Switching to
	 * the current tier does nothing.
	 */
	private void trocarNivel(int para, int dir) {
		int total = niveis().size();
		if (total == 0) return;
		int n = Math.floorMod(para, total);
		if (n == this.aba) return;
		this.trocaT = agora();
		// Without an explicit direction, the slide direction follows whether the new index is
		// higher or lower.
		this.trocaDir = dir != 0 ? dir : n > this.aba ? 1 : -1;
		this.aba = n;
		this.sel = sugeridaNo(n);
		// A new tier resets the description scroll, because the selected card changes.
		this.corpo = this.corpoAlvo = 0;
		som(MainSounds.UI_MENU_SWITCH);
	}

	private void trocarGuia(int alvo) {
		// Index 2 is the one this screen passes as current to LinhagemGuias, so choosing it does
		// nothing.
		if (alvo == 2) return;
		som(MainSounds.UI_MENU_SWITCH);
		switchMenu(LinhagemGuias.tela(alvo));
	}

	/**
	 * Checks the state locally first. Non-available cards get a sound and a toast using the same
	 * result keys the reply would carry, and send nothing.
	 */
	private void desbloquear(int i) {
		if (!temArvore() || this.pendente != null) return;
		List<UltimateTreeRules.Entry> ents = doNivel(this.aba);
		if (i < 0 || i >= ents.size()) return;
		UltimateTreeRules.Entry en = ents.get(i);
		UltimateTreeRules.State st = this.estado.state(en);
		if (st != UltimateTreeRules.State.AVAILABLE) {
			som(MainSounds.PIP_MENU);
			if (st == UltimateTreeRules.State.NO_POINTS) aviso("ultimate_tree.ui.resultado.1");
			else if (st == UltimateTreeRules.State.LOCKED) aviso("ultimate_tree.ui.resultado.2");
			else if (st == UltimateTreeRules.State.RACE) aviso("ultimate_tree.ui.resultado.7");
			else if (st == UltimateTreeRules.State.DISABLED) aviso("ultimate_tree.ui.resultado.6");
			else if (st == UltimateTreeRules.State.STARTER) aviso("ultimate_tree.ui.resultado.8");
			return;
		}
		// A animação só começa quando o servidor confirma (no onSync, não no clique)
		this.pendente = new Pendente(en.id(), agora());
		UltimatesClientState.send((byte) 0, en.id());
	}

	// Equipar fica na tela de habilidades
	private void abrirEquipar() {
		som(MainSounds.UI_MENU_SWITCH);
		switchMenu(SkillsMenuScreen.forUltimateAttacks());
	}

	private void ativar(String id) {
		if (id == null) return;
		// Ids have the form "guia:<n>", "sub:<n>" or "carta:<n>", so the number after the prefix
		// is parsed.
		if (id.startsWith("guia:")) trocarGuia(Integer.parseInt(id.substring(5)));
		else if (id.equals("chip") || id.equals("equipar")) abrirEquipar();
		else if (id.equals("botao")) desbloquear(this.sel);
		else if (id.startsWith("sub:")) trocarNivel(Integer.parseInt(id.substring(4)), 0);
		else if (id.startsWith("carta:")) {
			int i = Integer.parseInt(id.substring(6));
			long now = agora();
			// Duplo clique na mesma carta desbloqueia
			boolean duplo = id.equals(this.cliqueId) && now - this.cliqueT < JANELA_DUPLO;
			this.cliqueId = id;
			this.cliqueT = now;
			if (duplo) { desbloquear(i); return; }
			// The scroll only resets when the selection actually changes.
			if (i != this.sel) { this.sel = i; this.corpo = this.corpoAlvo = 0; }
			som(MainSounds.PIP_MENU);
		}
	}

	// ── Input ──

	@Override
	public boolean m_6375_(double mx, double my, int btn) {
		// The base class handles clicks first; during a menu transition every click is consumed so
		// nothing underneath reacts.
		if (super.m_6375_(mx, my, btn)) return true;
		if (isMenuTransitioning()) return true;
		if (btn != 0) return false;

		// Only the left button records a press target; the click is consumed only when a target
		// was hit.
		this.pressionado = alvoEm(toUiX(mx), toUiY(my));
		return this.pressionado != null;
	}

	@Override
	public boolean m_6348_(double mx, double my, int btn) {
		String alvo = this.pressionado;
		this.pressionado = null;
		if (btn == 0 && alvo != null && !isMenuTransitioning() && alvo.equals(alvoEm(toUiX(mx), toUiY(my)))) {
			ativar(alvo);
			return true;
		}
		return super.m_6348_(mx, my, btn);
	}

	// A roda só rola a descrição com o cursor sobre ela
	@Override
	public boolean m_6050_(double mx, double my, double delta) {
		// Without a layout or detail panel, or when m_96639_ reports true, the wheel goes to the
		// base class.
		if (this.R == null || this.R.detalhe == null || Screen.m_96639_()) return super.m_6050_(mx, my, delta);
		if (dentro(this.R.detalhe.vista, toUiX(mx), toUiY(my))) {
			// Each wheel notch moves the target 20 px; detalhe clamps it on the next frame.
			this.corpoAlvo += delta > 0 ? -20 : 20;
			return true;
		}
		return super.m_6050_(mx, my, delta);
	}

	@Override
	public boolean m_7933_(int key, int scan, int mods) {
		// During a menu transition keys go straight to the base class.
		if (isMenuTransitioning()) return super.m_7933_(key, scan, mods);
		if (key == GLFW.GLFW_KEY_TAB) {
			// TAB steps through the guides from index 2, with the direction given by m_96638_.
			trocarGuia(LinhagemGuias.proxima(2, Screen.m_96638_()));
			return true;
		}
		if (temArvore()) {
			switch (key) {
				// E moves one tier forward and Q one back, wrapping at both ends.
				case GLFW.GLFW_KEY_Q, GLFW.GLFW_KEY_E -> {
					int dir = key == GLFW.GLFW_KEY_E ? 1 : -1;
					trocarNivel(this.aba + dir, dir);
					return true;
				}
				case GLFW.GLFW_KEY_LEFT, GLFW.GLFW_KEY_RIGHT -> {
					this.teclado = true;
					int max = doNivel(this.aba).size() - 1;
					if (max < 0) return true;
					// Arrow keys move the selection within the tier without wrapping and show the
					// keyboard focus ring on the new card.
					this.sel = Math.max(0, Math.min(max, this.sel + (key == GLFW.GLFW_KEY_RIGHT ? 1 : -1)));
					this.corpo = this.corpoAlvo = 0;
					this.foco = "carta:" + this.sel;
					som(MainSounds.PIP_MENU);
					return true;
				}
				case GLFW.GLFW_KEY_ENTER, GLFW.GLFW_KEY_KP_ENTER, GLFW.GLFW_KEY_SPACE -> {
					desbloquear(this.sel);
					return true;
				}
				default -> {
					// 1–9 escolhem o nível
					if (key >= GLFW.GLFW_KEY_1 && key <= GLFW.GLFW_KEY_9) {
						// Keys 1 to 9 select tiers 0 to 8; numbers past the last tier are still
						// consumed but change nothing.
						int n = key - GLFW.GLFW_KEY_1;
						if (n < niveis().size()) trocarNivel(n, 0);
						return true;
					}
				}
			}
		}
		return super.m_7933_(key, scan, mods);
	}

	// Seleciona nível e carta diretamente, sem a transição de troca
	public void auditSelect(int nivel, int carta) {
		if (!temArvore()) return;
		this.aba = Math.max(0, Math.min(niveis().size() - 1, nivel));
		this.sel = Math.max(0, Math.min(Math.max(0, doNivel(this.aba).size() - 1), carta));
		this.trocaT = LONGE;
	}

	/**
	 * Attempts to unlock the selected card through the same path as the button.
	 */
	public void auditUnlock() { desbloquear(this.sel); }

	/**
	 * A confirmed unlock: ultimate id, tier used for the title colour, and confirmation time that
	 * every animation timer measures from.
	 */
	private record Evento(String id, int nivel, long t0) {}

	/**
	 * An unlock request in flight: ultimate id and send time, used for the 5-second expiry.
	 */
	private record Pendente(String id, long t0) {}
}

/*
 * Client-only artifact menu that draws three panels each frame: an equipment stage with the player
 * model and slot tiles, a center collection grid or set códice, and a right detail panel with
 * action buttons. Most player actions become requests sent through ArtefatosClienteEstado.enviar.
 * Data comes back one way: the client state calls aoMudar, which rebuilds m, settles the single
 * pending request into feedback events, toasts and sounds, and refilters the grid. Rendering
 * recomputes R and G every frame and records hit rectangles (set chips, body rows, códice rows)
 * that alvoEm reads on later hover and click tests. Only one request may be pending at a time; it
 * is released by a matching result or after five seconds.
 */
package com.dragonminez.champions.artefatos.client.ui;
import com.dragonminez.champions.artefatos.ArtefatosIds;
import com.dragonminez.champions.artefatos.ArtefatosRegras;
import com.dragonminez.champions.artefatos.client.ArtefatosClienteEstado;
import com.dragonminez.champions.artefatos.net.ArtefatosSyncS2C;
import com.dragonminez.champions.linhagem.client.menu.LinhagemGuias;
import com.dragonminez.client.gui.character.util.BaseMenuScreen;
import com.dragonminez.client.gui.character.util.ChampionsMenuTheme;
import com.dragonminez.common.config.ConfigManager;
import com.dragonminez.common.init.MainSounds;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Pattern;
import net.minecraft.locale.Language;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvent;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.registries.RegistryObject;
import com.dragonminez.champions.linhagem.client.menu.LinhagemPincel;
import com.dragonminez.client.gui.character.util.MenuFadeContext;
import com.mojang.blaze3d.systems.RenderSystem;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.world.entity.LivingEntity;
import org.joml.Quaternionf;
import org.lwjgl.opengl.GL11;
import com.dragonminez.champions.artefatos.PecaArtefato;
import net.minecraft.world.item.ItemStack;
import com.dragonminez.champions.artefatos.ArtefatosTexto;
import java.util.regex.Matcher;
import com.dragonminez.champions.artefatos.ArtefatosConfig;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.nbt.CompoundTag;
import com.dragonminez.client.gui.character.util.ChampionsTitleText;
import net.minecraft.SharedConstants;
import org.lwjgl.glfw.GLFW;

/** Tela de Artefatos. */
@OnlyIn(Dist.CLIENT)
public class ArtefatosScreen extends BaseMenuScreen {

	/**
	 * Start time set so far in the past that every elapsed-time test (toast, bonus summary, double
	 * click, tab fade, choice card) reads it as long expired. It is used instead of 0 because
	 * agora() values have an arbitrary origin and 0 could look recent.
	 */
	private static final long LONGE = -2305843009213693952L;
	private static final int VERDE = 0xFF8EDB8C;
	private static final int VERMELHO = 0xFFE58C8C;
	private static final int SALMAO = 0xFFEB9B7D;
	private static final int CIANO = 0xFF94CFE2;
	private static final String ESSENCIAS = "essencias";
	private static final int COR_ESSENCIAS = 0xFF63DDB0;
	private static final int COR_ZENI = 0xFFE8CA77;

    /**
     * Matches either a run of whitespace or a run of non-whitespace, so repeated find() calls
     * return every character of a line exactly once; desenharCorpo relies on this to color words
     * one by one while keeping the original spacing.
     */
    private static final Pattern PALAVRAS = Pattern.compile("\\s+|\\S+");
	private static final String MAIUSCULAS = "ABCDEFGHIJKLMNOPQRSTUVWXYZ\u00c1\u00c9\u00cd\u00d3\u00da\u00c2\u00ca\u00d4\u00c3\u00d5\u00c7";
	/**
	 * Keyboard focus zones cycled by TAB: 0 the equipment slots, 1 the piece grid, 2 the five
	 * action buttons. zona starts on the grid.
	 */
	private static final int Z_SLOTS = 0;
	private static final int Z_GRADE = 1;
	private static final int Z_ACOES = 2;
	/**
	 * Rebuilt from ArtefatosClienteEstado.view() and catalogo() in init and on every state change;
	 * null before init runs, which is why helpers test it before use.
	 */
	private ArtefatosModelo m;

	/**
	 * The one request awaiting a server answer: action code, piece uuid, the slot or type it
	 * targets, send time from agora(), and for action 3 the level count clamped to 1..10.
	 */
	private record Pendente(byte acao, String peca, String slot, long t0, int niveis) {}

	/** Um custo exibido: moeda, quantia, se falta saldo e se é ganho. */
	private record Item(String moeda, long quantia, boolean falta, boolean ganho) {}

	/** Um marco do registro de feedback. */
	private record Evento(String tipo, String peca, String slot, String texto, int cor, long t0) {}

	/** Uma ação aguardando o segundo clique de confirmação. */
	private record Confirmacao(String acao, String peca, long t0) {}

	/**
	 * Kept in one field so the very same Runnable is passed to ouvir and pararDeOuvir; evaluating
	 * this::aoMudar again is not guaranteed to yield the same object.
	 */
	private final Runnable ouvinte = this::aoMudar;

    // filtros / hover / selecao
    private int familia = 0;
	/**
	 * Index into ArtefatosModelo.ORDENS; the sort chip steps it modulo that array's length.
	 */
	private int ordem = 0;
	/**
	 * Slot type filter for the grid; null shows every type. Clicking a slot or a type icon sets or
	 * clears it.
	 */
	private String tipo;
	/**
	 * Set filter for the grid; null shows every set and matches the '*' chip being selected.
	 */
	private String conjunto;
	/**
	 * Rarity ids hidden from the grid. Membership means hidden, so every rarity shows until its
	 * diamond is clicked.
	 */
	private final Set<String> ocultas = new HashSet<>();
	/**
	 * When true, the grid ring, the detail body and tooltips compare the piece against m.rival.
	 */
	private boolean comparar = true;

    // selecao do caido
    private String sel;
	/**
	 * Slot id picked while that slot is empty. The click handlers clear sel when setting it and
	 * clear it when selecting a piece, so the right panel shows either a piece or the empty-slot
	 * card.
	 */
	private String slotSel;
    // foco de teclado (zona 0 = slots do caido)
	private int zona = Z_GRADE;
	/**
	 * Shared focus index: in zone 0 it indexes m.slotsVisuais, in zone 2 it indexes the five
	 * buttons (0 main, 1..4 laid out as a 2x2 grid). TAB resets it to 0.
	 */
	private int focoAcao;
	/**
	 * True after keyboard navigation; any pointer movement in the render loop clears it, which
	 * hides the keyboard-only focus rings.
	 */
	private boolean teclado;

    // peças visíveis na coleção
    private List<ArtefatosClienteEstado.PecaView> lista = List.of();

	/**
	 * Each scroll pair holds the drawn offset and its target. Input only moves the target; the
	 * render loop eases the drawn value toward it with one shared rate, and the drawing code
	 * clamps the target to the content height.
	 */
	private float rolGrade;
	private float rolGradeAlvo;
	private float rolCorpo;
	private float rolCorpoAlvo;
    /** Rolagem atual da fita de conjuntos e seu alvo. */
    private float rolChips;
	private float rolChipsAlvo;
	/**
	 * Total height of the last drawn detail body: 10 pixels per row and 5 per spacer row.
	 */
	private int corpoAltura;
	/**
	 * Width of the whole set chip strip, recomputed while drawing and used to clamp its scroll.
	 */
	private int chipsLargura;

	/**
	 * Blocks enviar while non-null. aoMudar clears it when a result with the same action code
	 * arrives; the render loop drops it after 5000 ms without an answer.
	 */
	private Pendente pendente;
	/**
	 * Two-press guard for reroll and dismantle: the first press arms it, a second press on the
	 * same action and piece sends. The render loop drops it after 3000 ms.
	 */
	private Confirmacao confirmando;
	/**
	 * Short-lived feedback marks read by several drawers (stage flash, slot pulse, cell flash,
	 * level bar glow, body glow, floating labels), each filtering by tipo; the render loop removes
	 * each one 1400 ms after its t0.
	 */
	private final List<Evento> eventos = new ArrayList<>();
	/**
	 * Set when a set passive turns on; drawn as a centered banner and cleared by tituloDesperto
	 * 2200 ms after its start.
	 */
	private Evento desperto;
	private String toastTxt;
	/**
	 * Stat changes after equip, remove or evolve, joined with a middle dot. Shown for 3400 ms from
	 * bonusResumoT, but only while no toast is live.
	 */
	private String bonusResumo;
	private long bonusResumoT = LONGE;
	private long toastT = LONGE;
	/**
	 * Time of the first init. Zero means the screen has not opened yet, which gates the one-time
	 * open request; it also anchors the slide-in animations.
	 */
	private long aberto;
	/**
	 * Time of the previous frame, used to derive dt; zero on the first frame.
	 */
	private long ultimo;
	/**
	 * Eased values keyed by element id (hover ids, 'cmp', 'depositar' and so on), read and written
	 * by anim.
	 */
	private final Map<String, Float> anims = new HashMap<>();
	/**
	 * Id under the pointer this frame, such as 'peca:<uuid>', 'slot:<id>' or 'acao:evoluir'; null
	 * during menu transitions or when nothing is hit.
	 */
	private String hover;
	/**
	 * Id under the pointer at mouse press; the release only activates if the same id is still
	 * under the pointer.
	 */
	private String pressionado;
	/**
	 * Last clicked piece id and its time, compared in ativar to detect a double click within 400
	 * ms.
	 */
	private String cliqueId;
	private long cliqueT = LONGE;
	/**
	 * Starts at MIN_VALUE so the first frame always counts as pointer movement.
	 */
	private int ultimoMx = Integer.MIN_VALUE;
	private int ultimoMy = Integer.MIN_VALUE;

    // layout calculado
    private ArtefatosLayout.Resultado R;
	/**
	 * UI-space width and height, refreshed at the start of each frame from the base class.
	 */
	private int W;
	private int H;
	/**
	 * Text width cache for largura; cleared wholesale once it holds more than 6000 strings, which
	 * bounds its size.
	 */
	private final Map<String, Integer> larguras = new HashMap<>();

    // codice: página CONJUNTOS aberta; lembrarConjuntos guarda a escolha para a próxima abertura da tela
    private static boolean lembrarConjuntos;
	/**
	 * Starts from the static lembrarConjuntos, so the tab chosen last carries over to the next
	 * instance of this screen.
	 */
	private boolean codice = ArtefatosScreen.lembrarConjuntos;
	/**
	 * Códice geometry, recomputed every frame from R even on the collection tab, because both tab
	 * rectangles come from it.
	 */
	private ArtefatosCodice.Geo G;
    private String cdxSel; // id do conjunto aberto no detalhe
	/**
	 * Códice search text; typed input stops adding characters at 40.
	 */
	private String busca = "";

    private boolean buscando; // campo de busca em edição
	/**
	 * Time of the last tab switch; the center and right panel contents fade in over 220 ms from
	 * it.
	 */
	private long trocaT = LONGE;
	private float rolLista;

    private float rolListaAlvo; // rolagem alvo da lista do códice
	/**
	 * Sets that pass the códice family and search filters, in the order ArtefatosCodice.listar
	 * returns.
	 */
	private List<ArtefatosCodice.Entrada> cdxLista = List.of();
	/**
	 * Flattened códice rows, family headers and set entries, built from cdxLista.
	 */
	private List<ArtefatosCodice.Item> cdxItens = List.of();
    /**
     * Y offset of each row in cdxItens, plus one trailing entry holding the total height that
     * listaCodice reads as cdxPos[cdxItens.size()]. The initial {0} matches an empty list.
     */
    private int[] cdxPos = {0};
	/**
	 * Counts over every set, not only the filtered ones, shown in the códice footer.
	 */
	private int cdxAtivos;
	private int cdxComPecas;
    /**
     * Parallel lists of visible códice row rectangles (clipped to the list) and their 'cdx:' ids,
     * refilled while drawing and read by alvoCodice.
     */
    private final List<int[]> cdxRects = new ArrayList<>();
	private final List<String> cdxIds = new ArrayList<>();
	/**
	 * Hit box of the X that clears the search; null while the search text is empty.
	 */
	private int[] limparBuscaRect;
	/**
	 * Parallel lists of clickable detail-body rows and their ids, refilled each time a body is
	 * drawn and read by alvoNoCorpo.
	 */
	private final List<int[]> corpoRects = new ArrayList<>();
	private final List<String> corpoIds = new ArrayList<>();
	static final int ORQUIDEA = 0xFFE07CFF;

    /** Peça cuja comparação de estabilização está aberta - null = fechada. */
    private String escolhaAberta;
	/**
	 * Open time of the choice card; drives its 220 ms fade and slide.
	 */
	private long escolhaT = LONGE;
    /** Foco do teclado na escolha: 0 = antiga, 1 = nova. */
    private int escolhaFoco = 1;
	/**
	 * Piece whose choice card should open as soon as the client state reports it as pecaDaEscolha;
	 * the request is dropped after abrirEscolhaAte, 4000 ms after a successful stabilized reroll.
	 */
	private String abrirEscolhaDe;
	private long abrirEscolhaAte;
	/**
	 * Which stabilizer path the pending reroll used: 'estab', 'antiga', 'nova' or null. sucesso
	 * and falha read it and clear it.
	 */
	private String pedidoEstab;
    private EscolhaGeo escGeo;
	/**
	 * Hit box of the preferred-reward chip, or null when not even the bare icon fits.
	 */
	private int[] chipRecompensa;
	/**
	 * Hit boxes of the header currency readouts; rEssencias stays null when that balance is
	 * unknown or does not fit.
	 */
	private int[] rFragmentos;
	private int[] rEssencias;

	/**
	 * The title component comes from a translation key; the narration text comes from a separate
	 * key below.
	 */
	public ArtefatosScreen() {
		super(Component.m_237115_("artefatos.ui.titulo"));
	}

	@Override
	protected MenuTabId activeTab() {
		return MenuTabId.ARTIFACTS;
	}

	@Override
	protected int getMinGuiWidth() {
		// Minimum GUI width this screen reports to BaseMenuScreen; the height below works the same
		// way.
		return 620;
	}

	@Override
	protected int getMinGuiHeight() {
		return 360;
	}

	public Component m_142562_() {
		return Component.m_237115_("artefatos.ui.narracao");
	}

	/**
	 * Runs on first open and again whenever the base screen re-initialises: registers the
	 * listener, rebuilds m from the current client state and refilters the grid.
	 */
	@Override
	protected void m_7856_() {
		super.m_7856_();
		ArtefatosClienteEstado.ouvir(ouvinte);
		m = new ArtefatosModelo(ArtefatosClienteEstado.view(), ArtefatosClienteEstado.catalogo());
		refazerLista();
		if (aberto == 0L) {
			aberto = agora();
			// Action 0 with no piece and no extra text; sent only once per instance because aberto
			// is non-zero afterwards.
			ArtefatosClienteEstado.enviar((byte) 0, "", "");
		}
	}

	/**
	 * Unsubscribes the same Runnable registered in init before the base close logic runs.
	 */
	@Override
	public void m_7861_() {
		ArtefatosClienteEstado.pararDeOuvir(ouvinte);
		super.m_7861_();
	}

	/** Clock monotônico em ms (não zera ao reabrir a tela). */
	private static long agora() {
		// Only differences between two values are meaningful, since System.nanoTime has an
		// arbitrary origin.
		return System.nanoTime() / 1_000_000L;
	}

	/**
	 * Clamps animation progress fractions into [0, 1].
	 */
	private static float clamp01(double x) {
		return (float) Math.max(0.0, Math.min(1.0, x));
	}

	/** Easing cúbico de saída. */
	private static float cubicOut(double x) {
		// Input is clamped first, so negative ages (events whose start lies slightly ahead) give 0
		// and ages past the end give 1. Example: x = 0.5 gives a = 0.5 and a result of 1 - 0.125 =
		// 0.875.
		double a = 1.0 - Math.max(0.0, Math.min(1.0, x));
		return (float) (1.0 - a * a * a);
	}

	/**
	 * User preference for reduced motion; when true, slide-ins, rises and pulses are skipped and
	 * elements appear at full alpha.
	 */
	private static boolean reduzido() {
		return ConfigManager.getUserConfig().isChampionsReducedMotion();
	}

	/**
	 * Resolves a translation key with arguments to a plain string; package-private, so the other
	 * artifact UI classes in this package can call it.
	 */
	static String t(String key, Object... args) {
		return Component.m_237110_(key, args).getString();
	}

	/** true se a chave tem tradução. */
	static boolean tem(String key) {
		return Language.m_128107_().m_6722_(key);
	}

	/**
	 * Memoised width of s after ChampionsMenuTheme.clean; null and empty both map to 0 without
	 * measuring, and a null key is valid in a HashMap.
	 */
	private int largura(String s) {
		if (larguras.size() > 6000) larguras.clear();
		Integer v = larguras.get(s);
		if (v == null) larguras.put(s, v = s == null || s.isEmpty() ? 0
				: f_96547_.m_92852_(ChampionsMenuTheme.clean(Component.m_237113_(s))));
		return v;
	}

	/** Corta o texto para caber em {@code max} pixels. */
	private String caber(String s, int max) {
		// A null string is treated as empty; the result may be shorter than the input.
		return ChampionsMenuTheme.fit(f_96547_, Component.m_237113_(s == null ? "" : s), max).getString();
	}

	/** Interpolação exponencial independente de frame rate. */
	private float anim(String chave, float alvo, float velocidade, float dt) {
		Float a = anims.get(chave);
		float v = a == null ? alvo : a;
		v += (alvo - v) * (float) (1.0 - Math.exp(-velocidade * dt));
		if (Math.abs(v - alvo) < 0.002f) v = alvo;
		anims.put(chave, v);
		return v;
	}

	/** Toca um som de UI. */
	private static void som(RegistryObject<SoundEvent> evento) {
		LinhagemGuias.som(evento.get());
	}

	/**
	 * True only when m exists and reports itself ready; most drawing and input paths bail out
	 * otherwise.
	 */
	private boolean pronto() {
		return m != null && m.pronto();
	}

	/**
	 * Null when nothing is selected or when the uuid is no longer in m.
	 */
	private ArtefatosClienteEstado.PecaView selecionada() {
		return m == null ? null : m.peca(sel);
	}

	/**
	 * These name helpers fall back to the raw id when no translation exists, so a missing key
	 * shows the id rather than a key path.
	 */
	private String nomeTipo(String id) {
		return tem("artefatos.tipo." + id) ? t("artefatos.tipo." + id) : id;
	}

	private String nomeConjunto(String id) {
		return tem("artefatos.conjunto." + id) ? t("artefatos.conjunto." + id) : id;
	}

	private String nomeRaridade(String id) {
		return tem("artefatos.raridade." + id) ? t("artefatos.raridade." + id) : id;
	}

	private String nomeStat(String id) {
		return tem("artefatos.stat." + id) ? t("artefatos.stat." + id) : id;
	}

	/**
	 * Equip and remove are blocked only when the view reports combat and the catalog limits ask
	 * for blocking; missing limits never block.
	 */
	private boolean bloqueioCombate() {
		return m != null && m.v != null && m.v.emCombate()
				&& m.cat.limites() != null && m.cat.limites().bloquearEmCombate();
	}

	/**
	 * Snapshot of the grid filters; ocultas is copied so later rarity toggles do not change a
	 * filter already built.
	 */
	private ArtefatosModelo.Filtro filtro() {
		return new ArtefatosModelo.Filtro(familia, tipo, conjunto, Set.copyOf(ocultas), ordem);
	}

	/**
	 * Recomputes the visible grid. The selection is dropped only when its piece is gone from m
	 * entirely; a piece merely filtered out of the grid stays selected.
	 */
	private void refazerLista() {
		lista = pronto() ? m.filtrar(filtro()) : List.of();
		if (sel != null && m != null && m.peca(sel) == null) {
			sel = null;
		}
	}

	/**
	 * O estado do servidor chegou: constrói o modelo novo e calcula os deltas. Compara entre o
	 * modelo antigo e o novo — só a transição real dispara marco.
	 */
	private void aoMudar() {
		// The old view is captured before m is replaced so transitions compare old against new.
		ArtefatosClienteEstado.View antes = m == null ? null : m.v;
		ArtefatosModelo novo = new ArtefatosModelo(ArtefatosClienteEstado.view(), ArtefatosClienteEstado.catalogo());
		ArtefatosClienteEstado.View depois = novo.v;
		ArtefatosModelo anterior = m;
		m = novo;
		// Identity test: the same view object means nothing new arrived, so no feedback fires.
		if (depois != null && depois != antes) {
			ArtefatosClienteEstado.Resultado r = depois.resultado();
			// A result is matched to the pending request only by action code; a result for a
			// different action leaves the request waiting for its own answer or the timeout.
			if (pendente != null && r != null && r.acao() == pendente.acao()) {
				// Code 0 counts as success; any other code goes to falha. Either way the request
				// is released below.
				if (r.codigo() == 0) sucesso(pendente, anterior, depois);
				else falha(r, anterior, pendente);
				pendente = null;
			}
			// Awakening needs an earlier view, so the first state received after opening never
			// shows the banner even when a passive is already on.
			if (antes != null && depois.conjuntos() != null) {
				for (ArtefatosClienteEstado.ConjuntoView c : depois.conjuntos().values()) {
					ArtefatosClienteEstado.ConjuntoView velho = antes.conjuntos() == null ? null
							: antes.conjuntos().get(c.id());
					// Fires when a passive is on now and was off or absent before. If several
					// awaken in one update, the last one iterated wins because desperto is
					// overwritten.
					if (c.passivaAtiva() && (velho == null || !velho.passivaAtiva())) {
						desperto = new Evento("desperto", null, null, nomeConjunto(c.id()),
								m.corConjunto(c.id()), agora());
					}
				}
			}
		}
		// Refilter after every change, since pieces may have been added, removed or moved between
		// bag and slots.
		refazerLista();
	}

	/** Consequência da ação que acabou de dar certo (escreve e soa). */
	private void sucesso(Pendente p, ArtefatosModelo antes, ArtefatosClienteEstado.View depois) {
		// One timestamp for all events of this success so their animations start together; cost
		// labels add their own stagger in gastos.
		long t = agora();
		ArtefatosClienteEstado.PecaView atual = m.peca(p.peca());
		// Event color is the piece's set color, or a fixed gold when the piece no longer exists,
		// as after a dismantle.
		int cor = atual == null ? 0xFFEBC568 : m.corConjunto(atual.conjunto());
		switch (p.acao()) {
			// Action 1 (equip): the event is keyed to the piece's type so the slot of that type
			// pulses; if the piece vanished it falls back to the slot recorded at send time.
			case 1 -> {
				eventos.add(new Evento("slot", p.peca(), atual == null ? p.slot() : atual.tipo(),
						t("artefatos.ui.feedback.equipada"), cor, t));
				som(MainSounds.CONFIRM_MENU);
			}
			// Action 2 (remove): keyed to the slot recorded at send time, since the piece is no
			// longer equipped.
			case 2 -> {
				eventos.add(new Evento("slot", p.peca(), p.slot(),
						t("artefatos.ui.feedback.removida"), 0xFF8C9DAC, t));
				som(MainSounds.PIP_MENU);
			}
			// Action 3 (evolve): paid costs are rebuilt from the old piece and the level gain.
			// Example: level 4 to 7 charges custoEvoluir(old, 4, 3). No cost marks appear when the
			// level did not rise.
			case 3 -> {
				eventos.add(new Evento("nivel", p.peca(), null,
						t("artefatos.ui.feedback.evoluida", atual == null ? "" : Integer.valueOf(atual.nivel())),
						atual == null ? 0xFFEBC568 : m.corRaridade(atual.raridade()), t));
				ArtefatosClienteEstado.PecaView antes2 = antes == null ? null : antes.peca(p.peca());
				if (antes2 != null && atual != null && atual.nivel() > antes2.nivel()) {
					gastos(ArtefatosClienteEstado.custoEvoluir(antes2, antes2.nivel(),
							atual.nivel() - antes2.nivel()), t);
				}
				som(MainSounds.CONFIRM_MENU);
			}
			// Action 4 (reveal): paid costs come from the old piece's reveal list, because the new
			// piece already shows the next price.
			case 4 -> {
				eventos.add(new Evento("revela", p.peca(), null,
						t("artefatos.ui.feedback.revelada"), CIANO, t));
				ArtefatosClienteEstado.PecaView antes2 = antes == null ? null : antes.peca(p.peca());
				if (antes2 != null && antes2.custos() != null)
					gastos(mapa(antes2.custos().revelar()), t);
				som(MainSounds.CONFIRM_MENU);
			}
			// Action 5 (reroll): pedidoEstab is consumed here. Picking a side on the choice card
			// closes the card and skips the cost marks.
			case 5 -> {
				String via = pedidoEstab;
				pedidoEstab = null;
				if ("antiga".equals(via) || "nova".equals(via)) {
					eventos.add(new Evento("rerrola", p.peca(), null,
							t("antiga".equals(via) ? "realidades.artefatos.estabilizador.feito.antigas"
									: "realidades.artefatos.estabilizador.feito.novas"), ORQUIDEA, t));
					fecharEscolha();
					som(MainSounds.CONFIRM_MENU);
					break;
				}
				eventos.add(new Evento("rerrola", p.peca(), null,
						t("artefatos.ui.feedback.rerrolada"), "estab".equals(via) ? ORQUIDEA : cor, t));
				ArtefatosClienteEstado.PecaView antes2 = antes == null ? null : antes.peca(p.peca());
				if (antes2 != null && antes2.custos() != null)
					gastos(mapa(antes2.custos().rerrolar()), t);
				// A stabilized reroll asks for the choice card; atualizarEscolha opens it once the
				// client state names this piece, or drops the request after 4 s.
				if ("estab".equals(via)) {
					abrirEscolhaDe = p.peca();
					abrirEscolhaAte = t + 4000L;
				}
				som(MainSounds.CONFIRM_MENU);
			}
			// Action 6 (dismantle): the gain is the fragment difference between views, never
			// negative, and 0 without an old view.
			case 6 -> {
				long ganho = antes == null || antes.v == null ? 0L
						: Math.max(0L, depois.fragmentos() - antes.v.fragmentos());
				eventos.add(new Evento("fragmentos", null, null,
						t("artefatos.ui.feedback.desmontada", formatar(ganho)), 0xFFEBC568, t));
				som(MainSounds.CONFIRM_MENU);
			}
			// Action 7 (lock toggle): the message follows the piece's lock state after the change,
			// not the value sent.
			case 7 -> {
				boolean trancada = atual != null && atual.bloqueada();
				eventos.add(new Evento("trava", p.peca(), null,
						t(trancada ? "artefatos.ui.feedback.travada"
								: "artefatos.ui.feedback.destravada"), 0xFF8C9DAC, t));
				som(MainSounds.PIP_MENU);
			}
			// Other action codes, such as deposit (8) and retirar (9), only play a sound.
			default -> som(MainSounds.PIP_MENU);
		}
		// The stat summary is built only for equip, remove and evolve, the actions handled here
		// that can move the totals.
		if (antes != null && antes.v != null
				&& (p.acao() == 1
				|| p.acao() == 2
				|| p.acao() == 3)) {
			bonusResumo = null;
			bonusResumoT = LONGE;
			List<String> partes = new ArrayList<>();
			// TreeSet gives alphabetical order and covers stats present only before or only after.
			// Example: atk 10 to 12 with def unchanged yields one part, the atk name followed by
			// m.valor for +2.
			TreeSet<String> ids = new TreeSet<>();
			ids.addAll(antes.v.totais().keySet());
			ids.addAll(depois.totais().keySet());
			for (String s : ids) {
				double d = depois.totais().getOrDefault(s, 0.0) - antes.v.totais().getOrDefault(s, 0.0);
				// Differences within 1e-6 count as unchanged, which ignores floating-point noise.
				if (Math.abs(d) > 1e-6) partes.add(nomeStat(s) + " " + m.valor(s, d));
			}
			// A non-empty summary clears any toast, because the toast would otherwise take the
			// shared spot first.
			if (!partes.isEmpty()) {
				bonusResumo = String.join(" \u00b7 ", partes);
				bonusResumoT = t;
				toastTxt = null;
			}
		}
	}

	/** A ação foi recusada pelo servidor: monta a mensagem e mostra o toast. */
	private void falha(ArtefatosClienteEstado.Resultado r, ArtefatosModelo antes, Pendente p) {
		// The message key comes from the result's id or, when it has none, from
		// ArtefatosIds.resultado applied to the numeric code; unknown keys fall back to a generic
		// invalid message.
		String chave = "artefatos.resultado."
				+ (r.id() == null ? ArtefatosIds.resultado(r.codigo()) : r.id());
		String msg = tem(chave) ? t(chave) : t("artefatos.resultado.invalido");
		// Only a reroll (action 5) carries a stabilizer path. pedidoEstab is cleared in every case
		// so it cannot leak into the next request.
		String via = p != null && p.acao() == 5 ? pedidoEstab : null;
		pedidoEstab = null;
		// A failed side choice with any code other than 17 or 15 closes the card and shows the
		// estabilizador.vencida message.
		if (("antiga".equals(via) || "nova".equals(via)) && r.codigo() != 17 && r.codigo() != 15) {
			msg = t("realidades.artefatos.estabilizador.vencida");
			fecharEscolha();
		} else if ("estab".equals(via) && r.codigo() == 1) {
			// A stabilized reroll that fails with code 1 picks between two messages depending on
			// whether any piece still has a pending choice.
			msg = t(ArtefatosSyncS2C.Estabilizador.pecaDaEscolha().isEmpty()
					? "realidades.artefatos.estabilizador.acabou" : "realidades.artefatos.estabilizador.outra");
		}
		// With code 7, semSaldo tries to name the exact currency and amount from the old piece; if
		// it cannot, the earlier message stays.
		if (r.codigo() == 7 && p != null && antes != null) {
			String falta = semSaldo(antes.peca(p.peca()), p);
			if (falta != null) msg = falta;
		}
		aviso(msg);
		som(MainSounds.PIP_MENU);
	}

	/** Mensagem de saldo insuficiente com a moeda que falta, ou null se não dá para dizer. */
	private String semSaldo(ArtefatosClienteEstado.PecaView peca, Pendente p) {
		if (peca == null || peca.custos() == null) return null;
		// Stays 1 for reveal and reroll; only the evolve branch replaces it with the planned level
		// count.
		int niveis = 1;
		Map<String, Long> custo;
		if (p.acao() == 3) {
			// Re-plans the evolution against the old piece for the requested level count; a
			// missing or empty plan gives no message.
			ArtefatosRegras.Plano plano = ArtefatosClienteEstado.planoEvoluir(peca, p.niveis(), false);
			if (plano == null || plano.niveis() == 0) return null;
			niveis = plano.niveis();
			// Copied so removing fragments below cannot change the plan's own map.
			custo = new LinkedHashMap<>(plano.externos());
		} else if (p.acao() == 4) {
			custo = mapa(peca.custos().revelar());
		} else if (p.acao() == 5) {
			custo = mapa(peca.custos().rerrolar());
		} else {
			return null;
		}
		// Fragments are dropped, so the message names only other currencies; if nothing else is
		// charged there is nothing to report.
		custo.remove("fragmentos");
		if (custo.isEmpty()) return null;
		// Uses the currency ArtefatosRegras.falta reports as short, else the first listed one;
		// LinkedHashMap keeps the cost order so that choice is stable.
		String moeda = ArtefatosRegras.falta(ArtefatosClienteEstado.saldos(), custo);
		if (moeda == null) moeda = custo.keySet().iterator().next();
		String quantia = formatar(custo.get(moeda));
		// Evolving more than one level uses the plural message with the level count, for example 3
		// levels needing 1.200 of a currency.
		if (p.acao() != 3) return t("artefatos.ui.semsaldo.acao", insuficiente(moeda), quantia);
		return niveis > 1 ? t("artefatos.ui.semsaldo.niveis", insuficiente(moeda), Integer.valueOf(niveis), quantia)
				: t("artefatos.ui.semsaldo.nivel", insuficiente(moeda), quantia);
	}

	/** Registra como marcos os custos pagos. */
	private void gastos(Map<String, Long> custos, long t) {
		// rank counts only non-fragment currencies; each gets its own stacked label and a start 90
		// ms later. Example: {fragmentos 50, zeni 300, essencias 2} gives a fragment mark, zeni at
		// rank 0 and essencias at rank 1 starting 90 ms later.
		int rank = 0;
		for (var e : custos.entrySet()) {
			// Null, zero and negative amounts are skipped.
			if (e.getValue() == null || e.getValue() <= 0L) continue;
			if ("fragmentos".equals(e.getKey())) {
				// Fragment costs attach to the header fragment readout; the prefix is the Unicode
				// minus sign.
				eventos.add(new Evento("fragmentos", null, null,
						"\u2212" + formatar(e.getValue()), 0xFFEBC568, t));
			} else {
				// The rank is stored as text in the slot field; eventos() parses it back to stack
				// the label above the cost strip.
				eventos.add(new Evento("moeda", null, Integer.toString(rank),
						"\u2212" + formatar(e.getValue()) + " " + nomeMoeda(e.getKey()),
						corMoeda(e.getKey()), t + 90L * rank));
				rank++;
			}
		}
	}

	/** Mostra um toast efêmero. */
	private void aviso(String texto) {
		toastTxt = texto;
		toastT = agora();
	}

	private void enviar(byte acao, ArtefatosClienteEstado.PecaView p, String extra) {
		// New requests are silently ignored while one is pending; the buttons show this by being
		// disabled.
		if (pendente != null) return;
		// Records the piece's slot when equipped, else its type. For evolve, extra is parsed and
		// clamped to 1..10 levels: '10' gives 10, an unparsable string gives 1.
		pendente = new Pendente(acao, p == null ? "" : p.uuid(),
				p == null ? "" : m.equipada(p) ? p.slot() : p.tipo(),
				agora(), acao == 3
						? (int) Math.max(1L, Math.min(10L, parse(extra))) : 1);
		// Maps the reroll extra text to the stabilizer path that sucesso and falha read later.
		pedidoEstab = acao != 5 ? null
				: "estab".equals(extra) ? "estab"
				: "estab:antiga".equals(extra) ? "antiga"
				: "estab:nova".equals(extra) ? "nova" : null;
		// Dismantle (6) sends an empty first field and the uuid in the second. Other actions send
		// the uuid and the extra text. With no piece both ids are empty and extra passes through,
		// as with deposit and '*'.
		ArtefatosClienteEstado.enviar(acao,
				acao == 6 || p == null ? "" : p.uuid(),
				acao == 6 && p != null ? p.uuid() : extra);
	}

	/**
	 * Groups thousands with dots regardless of the default locale: 1234567 becomes '1.234.567'.
	 */
	private static String formatar(long n) {
		return String.format(Locale.ROOT, "%,d", n).replace(',', '.');
	}

    /**
     * When set by auditHover, replaces the hit-test result and the pointer position the render
     * loop uses.
     */
    private String auditHover;

    private int auditMx;
    private int auditMy;

    /**
     * Per-frame draw: converts the pointer to UI space, advances time, expires pending state,
     * recomputes layout and scroll, hit-tests once, draws panels in a fixed order, then the
     * overlays (choice card, toast or summary, tooltip) at raised depth after the base class call.
     * Layout is computed before hit testing so hover uses this frame's R and G.
     */
    @Override
    public void m_88315_(GuiGraphics g, int mouseX, int mouseY, float pt) {
        int rawMx = (int) Math.round(toUiX(mouseX));
        int rawMy = (int) Math.round(toUiY(mouseY));
        // Com hover de auditoria, a posição do mouse vem dele.
        int mx = auditHover != null ? auditMx : rawMx;
        int my = auditHover != null ? auditMy : rawMy;
        beginUiScale(g);
        W = getUiWidth();
        H = getUiHeight();

        long now = agora();
        // dt in seconds, clamped to 0..0.05 so a stall cannot make animations jump; the first
        // frame uses 0.
        float dt = ultimo == 0 ? 0f : Math.min(0.05f, Math.max(0f, (now - ultimo) / 1000f));
        ultimo = now;

        // Any pointer movement hands focus back to the mouse.
        if (mx != ultimoMx || my != ultimoMy) {
            teclado = false;
            ultimoMx = mx;
            ultimoMy = my;
        }

        // Expiry rules: a pending request after 5 s without an answer, an armed confirmation after
        // 3 s, events after 1.4 s.
        if (pendente != null && (now - pendente.t0()) > 5000L) pendente = null;
        if (confirmando != null && (now - confirmando.t0()) > 3000L) confirmando = null;
        eventos.removeIf(e -> (now - e.t0()) > 1400L);
        boolean red = reduzido();
        var pincel = new LinhagemPincel(g, getUiScale());

        // Layout is recomputed every frame from the current size and model counts, so resizes and
        // data changes need no separate invalidation.
        R = ArtefatosLayout.calcular(W, H, entrada());
        G = ArtefatosCodice.geo(R, this::largura, rotColecao(), rotConjuntos(), codice);
        // The códice list is rebuilt every frame while that tab is open, so search edits and state
        // changes show at once.
        if (codice && pronto()) atualizarCodice();

        // One easing factor for all four scroll pairs: at dt 0.016, k is about 0.25, closing a
        // quarter of each gap per frame.
        float k = (float) (1 - Math.exp(-dt * 18f));
        rolGrade += (rolGradeAlvo - rolGrade) * k;
        rolCorpo += (rolCorpoAlvo - rolCorpo) * k;
        rolChips += (rolChipsAlvo - rolChips) * k;
        rolLista += (rolListaAlvo - rolLista) * k;

        // Hover is null during menu transitions, so nothing highlights and no tooltip shows then.
        hover = auditHover != null ? auditHover : isMenuTransitioning() ? null : alvoEm(mx, my);

        paineis(g);

        // Until the model is ready and active, only the panel titles and a loading or disabled
        // message are drawn.
        if (!pronto() || !m.v.ativo()) {
            aguardando(pincel);
        } else {
            cabecalhoDireito(pincel, now, dt);

            // Left, center and right contents slide in staggered at 40, 90 and 140 ms after
            // opening.
            desliza(pincel, now, 0, 6, 40, red, () -> esquerda(pincel, g, now, dt, mx, my, red));

            // cf fades the center and right contents after a tab switch; while trocaT is still
            // LONGE it is already 1.
            float cf = red ? 1f : cubicOut((now - trocaT) / 220.0);
            if (codice) {
                desliza(pincel, now, 0, 6, 90, red, () -> pincel.comAlfa(cf, () -> centroCodice(pincel, g, now, dt)));
                desliza(pincel, now, 0, 6, 140, red, () -> pincel.comAlfa(cf, () -> direitaCodice(pincel, g, now, dt)));
            } else {
                desliza(pincel, now, 0, 6, 90, red, () -> pincel.comAlfa(cf, () -> centro(pincel, g, now, dt)));
                desliza(pincel, now, 0, 6, 140, red, () -> pincel.comAlfa(cf, () -> direita(pincel, g, now, dt)));
            }

            acima(g, () -> eventos(pincel, now, red));
            if (desperto != null) acima(g, () -> tituloDesperto(pincel, now, red));
        }

        dicas(pincel);

        // The base class receives the UI-space pointer, or the audit pointer when one is set.
        super.m_88315_(g, mx, my, pt);

        // The choice card is refreshed and drawn after the base class call so it covers the rest
        // of the screen.
        if (pronto() && m.v.ativo()) {
            atualizarEscolha(now);
            if (escolhaAberta != null) acima(g, () -> escolha(pincel, g, now, dt, red));
        }

        // Toast and bonus summary share one spot: the toast wins while younger than 2.6 s,
        // otherwise a summary younger than 3.4 s shows.
        if (toastTxt != null && (now - toastT) < 2600L) {
            acima(g, () -> toast(pincel, now));

        } else if (bonusResumo != null && (now - bonusResumoT) < 3400L) {
            acima(g, () -> resumoAplicado(pincel, now));
        }

        // Tooltips are suppressed during transitions and while the choice card is open.
        if (pronto() && m.v.ativo() && !isMenuTransitioning() && escolhaAberta == null) {
            dicaFlutuante(g, mx, my);
        }

        endUiScale(g);
    }

    /**
     * Feeds ArtefatosLayout the counts and label texts that size its regions; before the model is
     * ready every count is 0.
     */
    private ArtefatosLayout.Entrada entrada() {
        var e = new ArtefatosLayout.Entrada();
        e.largura = this::largura;
        List<ArtefatosClienteEstado.SlotDef> sl = pronto() ? m.slotsVisuais : List.of();
        e.slotsOrnamentais = new boolean[sl.size()];
        // Each visual slot is flagged when its family is 'ornamental'.
        for (int i = 0; i < sl.size(); i++) e.slotsOrnamentais[i] = "ornamental".equals(sl.get(i).familia());
        e.tipos = pronto() ? m.slots().size() : 0;
        e.raridades = pronto() ? m.raridades().size() : 0;
        e.conjuntos = pronto() ? m.conjuntos().size() : 0;
        e.ativos = pronto() ? m.ativos().size() : 0;
        // The hint text is only supplied when no set is active; otherwise it is empty.
        e.dicaAtivos = e.ativos == 0 ? t("artefatos.ui.ativos.dica") : "";
        e.familias = new String[]{
                t("artefatos.ui.filtro.todas"),
                t("artefatos.ui.filtro.escolas"),
                t("artefatos.ui.filtro.reliquias")
        };
        e.ordenar = t("artefatos.ui.ordenar." + ArtefatosModelo.ORDENS[ordem]);
        return e;
    }

    // Desenha por cima do resto (z + 400).
    private static void acima(GuiGraphics g, Runnable r) {
        // The pose is popped in finally, so an exception inside r cannot leave the stack shifted.
        g.m_280168_().m_85836_();
        g.m_280168_().m_252880_(0, 0, 400);
        try {
            r.run();
        } finally {
            g.m_280168_().m_85849_();
        }
    }

    /**
     * Fades and slides body in after opening: f goes from 0 to 1 over 280 ms starting atraso ms
     * after aberto, and the offset is sx, sy scaled by 1 - f. Example: 140 ms after opening with
     * atraso 0, f = 1 - 0.5^3 = 0.875, so an sy of 6 shifts by 1 pixel.
     */
    private void desliza(LinhagemPincel pincel, long now, int sx, int sy, int atraso, boolean red, Runnable body) {
        float f = red ? 1f : cubicOut((now - aberto - atraso) / 280.0);
        pincel.comAlfa(f, () -> pincel.desloca(Math.round(sx * (1f - f)), Math.round(sy * (1f - f)), body));
    }

    /**
     * Draws the panel and header frames every frame, before any content.
     */
    private void paineis(GuiGraphics g) {
        int[] es = R.esquerda, c = R.centro, d = R.direita;
        // Stage height is the part of the left panel below R.chao, at least 17.
        int palco = Math.max(17, es[1] + es[3] - R.chao);
        ChampionsMenuTheme.stage(g, es[0], es[1], es[2], es[3], palco);
        ChampionsMenuTheme.panel(g, c[0], c[1], c[2], c[3]);
        ChampionsMenuTheme.panel(g, d[0], d[1], d[2], d[3]);
        ChampionsMenuTheme.header(g, R.cabEsq[0], R.cabEsq[1], R.cabEsq[2], R.cabEsq[3]);
        ChampionsMenuTheme.header(g, R.cabCentro[0], R.cabCentro[1], R.cabCentro[2], R.cabCentro[3]);
        ChampionsMenuTheme.header(g, R.cabDir[0], R.cabDir[1], R.cabDir[2], R.cabDir[3]);

        g.m_280509_(es[0] + 10, R.listaAtivos[1] - 15,
                es[0] + es[2] - 10, R.listaAtivos[1] - 14, 1349237961);
        // The divider above the right panel's buttons moves up to the códice button while the
        // códice is shown.
        int selY = codice && G != null && pronto() ? G.botao[1] - 4 : R.rodapeDir[1] - 5;
        g.m_280509_(d[0] + 10, selY, d[0] + d[2] - 10, selY + 1, 1349237961);
    }

    /**
     * Text sits 6 pixels down in headers at least 20 tall, else 4; the title is cut to maxW.
     */
    private void tituloPainel(LinhagemPincel pincel, int[] cab, String titulo, int maxW, int cor) {
        int alt = cab[3];
        int texY = cab[1] + (alt >= 20 ? 6 : 4);
        pincel.texto(caber(titulo, maxW), cab[0] + 4, texY, cor, true, 0);
    }

    /**
     * Shown before the model is ready or while it is disabled; the message depends on whether a
     * view exists and reports itself inactive.
     */
    private void aguardando(LinhagemPincel pincel) {
        tituloPainel(pincel, R.cabEsq, t("artefatos.ui.painel.equipamento"), R.cabEsq[2] - 8, -1774093);
        tituloPainel(pincel, R.cabCentro, t("artefatos.ui.painel.colecao"), R.cabCentro[2] - 8, -1774093);
        tituloPainel(pincel, R.cabDir, t("artefatos.ui.painel.detalhe"), R.cabDir[2] - 8, -1774093);

        boolean off = m != null && m.v != null && !m.v.ativo();
        String msg = t(off ? "artefatos.ui.desativado" : "artefatos.ui.carregando");
        int[] c = R.centro;
        List<String> linhas = ArtefatosLayout.quebrar(this::largura, msg, c[2] - 24);
        // Wrapped lines are centred vertically on the middle of the center panel, 10 pixels apart.
        for (int i = 0; i < linhas.size(); i++)
            pincel.texto(linhas.get(i), c[0] + c[2] / 2,
                    c[1] + c[3] / 2 - 4 + i * 10 - linhas.size() * 5, -7561812, true, 1);
    }

    /**
     * Lays out the top bar from right to left: fragment count, then the essence balance if known
     * and room allows, then the reward preference chip in the width left before the screen middle.
     * Each placed item records its hit box for alvoEm.
     */
    private void cabecalhoDireito(LinhagemPincel pincel, long now, float dt) {
        // Right anchor stays left of the base header chrome and at least 70 pixels from the screen
        // edge.
        int baseX = Math.min(W - 70, headerChromeLeft() - 10);
        int y = 30;
        String moedaTxt = formatar(m.v.fragmentos());
        int moedaW = largura(moedaTxt);
        int moedaX = baseX - moedaW - 14;
        rFragmentos = new int[]{moedaX, y - 2, baseX - moedaX, 12};
        ArtefatosIcones.desenhar(pincel.g, ArtefatosIcones.moeda("fragmentos"), moedaX, y - 2, 11, pincel.ga);
        pincel.texto(moedaTxt, baseX - moedaW, y, -1774093, true, 0);

        var essenciasSaldo = ArtefatosClienteEstado.saldo("essencias");
        rEssencias = null;
        if (essenciasSaldo != null) {
            String ess = formatar(essenciasSaldo);
            int essW = largura(ess);
            int direito = moedaX - 10;
            int essX = direito - essW - 12;
            // Só mostra as essências se couberem à direita da margem mínima.
            if (essX >= 90) {
                rEssencias = new int[]{essX, y - 2, direito - essX, 12};
                ArtefatosIcones.desenhar(pincel.g, ArtefatosIcones.moeda("essencias"), essX, y - 1, 9, pincel.ga);
                pincel.texto(ess, direito - essW, y, -1774093, true, 0);
                // Later items are placed relative to the leftmost readout drawn so far.
                moedaX = essX;
            }
        }

        String conjPref = m.v.preferenciaConjunto();
        String tipoPref = m.v.preferenciaTipo();
        boolean semConj = conjPref == null || conjPref.isEmpty();
        String alvo = semConj ? t("artefatos.ui.recompensa.qualquer")
                : nomeConjunto(conjPref) + (tipoPref == null || tipoPref.isEmpty() ? "" : " · " + nomeTipo(tipoPref));
        String rót = t("artefatos.ui.recompensa.titulo");
        // Room between the currency readouts and just right of the screen middle.
        int maxW = (moedaX - 14) - (W / 2 + 10);
        String uso = null;
        // Escolhe o texto mais longo que cabe no chip.
        for (String c : new String[]{rót + "  " + alvo, alvo, semConj ? "" : nomeConjunto(conjPref), ""}) {
            // Each candidate costs its text width plus 26 for icon and padding, or 16 for the icon
            // alone. Example: maxW 120, label plus target 150 wide and target alone 90 wide picks
            // the target alone, 90 + 26 = 116.
            int w = largura(c) + (c.isEmpty() ? 16 : 26);
            if (w <= maxW) { uso = c; break; }
        }
        // When no candidate fits, both the chip and its hit box disappear.
        if (uso == null) { chipRecompensa = null; return; }
        int cw = uso.isEmpty() ? 16 : largura(uso) + 26;
        int cx = moedaX - 14 - cw;
        chipRecompensa = new int[]{cx, y - 2, cw, 12};
        float ha = anim("recompensa", "recompensa".equals(hover) ? 1f : 0f, dt, 18f);
        int corC = -1325720;
        pincel.plate(cx, y - 2, cw, 12, 3, LinhagemPincel.alpha(corC, 0.10f + 0.08f * ha));
        pincel.focusRing(cx, y - 2, cw, 12, 3, LinhagemPincel.alpha(corC, 0.40f + 0.45f * ha));
        // Without a preferred set, a diamond replaces the set icon.
        if (conjPref == null || conjPref.isEmpty()) {
            pincel.losango(cx + 5, y + 1, 5, -1325720);
        } else {
            ArtefatosIcones.desenhar(pincel.g,
                    ArtefatosIcones.conjunto(conjPref, m.familia(conjPref), true), cx + 4, y - 1, 10, pincel.ga);
        }
        pincel.texto(uso, cx + 18, y,
                LinhagemPincel.mix(LinhagemPincel.clarear(-1325720, 0.25f), -1774093, 0.35f * ha),
                true, 0);
    }

    /**
     * Left panel: title with an equipped/total badge, the player stage, the slot tiles and the
     * active-set list.
     */
    private void esquerda(LinhagemPincel pincel, GuiGraphics g, long now, float dt, int mouseX, int mouseY, boolean red) {
        int[] p = R.esquerda;

        // Badge counts equipped pieces against all slots, for example '3/8'.
        int eq = m.v.equipadas() == null ? 0 : m.v.equipadas().size();
        String badge = eq + "/" + m.slots().size();
        tituloPainel(pincel, R.cabEsq, t("artefatos.ui.painel.equipamento"),
                R.cabEsq[2] - 16 - largura(badge), -1774093);
        pincel.texto(badge, R.cabEsq[0] + R.cabEsq[2] - 5,
                R.cabEsq[1] + (R.cabEsq[3] >= 20 ? 6 : 4), -7561812, false, 2);

        holograma(pincel, g, now, mouseX, mouseY, red);

        List<ArtefatosClienteEstado.SlotDef> sl = m.slotsVisuais;
        for (int i = 0; i < sl.size() && i < R.slots.length; i++) {
            slot(pincel, g, sl.get(i), R.slots[i], i, now, dt, red);
        }

        ativos(pincel, g, dt);
    }

    /**
     * Model scale bounded by stage height (less 10 of head room, divided by 2.05) and by width
     * (divided by 0.95), clamped to 10..66 before the base class adjusts it. Example: stage top
     * 60, chao 240, width 100 gives min(83, 105) = 83, clamped to 66.
     */
    private int escalaModelo() {
        int[] palco = R.palco;
        int cabeca = 10;
        int porTela = Math.round((R.chao - palco[1] - cabeca) / 2.05f);
        int porSlot = Math.round(palco[2] / 0.95f);
        return getAdjustedModelScale(Math.max(10, Math.min(66, Math.min(porTela, porSlot))));
    }

    /**
     * Draws the stage: halos tinted by the first active set, flashes on slot changes, a scan line,
     * the clipped player model and leader lines from each slot to its anchor on the model. It ends
     * the batch and clears the depth buffer so later UI is not depth-tested against the model.
     */
    private void holograma(LinhagemPincel pincel, GuiGraphics g, long now, int mx, int my, boolean red) {
        int[] p = R.esquerda;
        int[] palco = R.palco;
        int cx = palco[0] + palco[2] / 2;
        int chao = R.chao;
        int scale = escalaModelo();

        List<ArtefatosClienteEstado.ConjuntoView> ativos = m.ativos();
        int teal = ativos.isEmpty() ? -1325720 : m.corConjunto(ativos.get(0).id());
        // Glow strength is 0.45 with no active set, 1 when the first active set's passive is on,
        // 0.7 otherwise.
        float forca = ativos.isEmpty() ? 0.45f : (ativos.get(0).passivaAtiva() ? 1f : 0.7f);
        pincel.halo(cx, chao - scale * 0.9f, palco[2] * 0.42f, scale * 1.05f, teal, 0.16f * forca);
        pincel.halo(cx, chao, palco[2] * 0.48f, 6f, teal, 0.42f * forca);
        pincel.fill(cx - palco[2] / 3, chao, cx + palco[2] / 3, chao + 1,
                LinhagemPincel.alpha(teal, 0.5f * forca + 0.1f));

        // Clarão breve no palco quando um slot muda.
        for (Evento e : eventos) {
            // Removal events use this same grey (0xFF8C9DAC), so only equips and other colored
            // slot events flash the stage.
            if (!e.tipo().equals("slot") || e.cor() == -7561812) continue;
            double age = (now - e.t0()) / 1000.0;
            // Flash rises over 0.12 s and fades over the next 0.7 s. Example: at 0.47 s it is 1 -
            // 0.35/0.7 = 0.5.
            float a = age < 0.12 ? (float) (age / 0.12) : 1f - clamp01((age - 0.12) / 0.7);
            if (a <= 0f) continue;
            pincel.plate(p[0] + 1, p[1] + 1, p[2] - 2, chao - p[1] + 2, 3,
                    LinhagemPincel.alpha(e.cor(), (red ? 0.08f : 0.13f) * a));
        }

        if (!red) {
            // Scan line sweeps from the floor up to near the stage top once every 3.6 s.
            int scanY = chao - (int) Math.round((now % 3600L) / 3600.0 * (chao - palco[1] - 6));
            pincel.fill(palco[0] + 4, scanY, palco[0] + palco[2] - 4, scanY + 1,
                    LinhagemPincel.alpha(teal, 0.07f));
        }

        // The model is clipped to the left panel interior.
        pincel.recorte(p[0] + 1, p[1] + 1, p[2] - 2, p[3] - 2,
                () -> personagem(g, cx, chao, scale, mx, my));

        // Linhas ligando cada slot ao seu ponto de âncora no modelo.
        List<ArtefatosClienteEstado.SlotDef> sl = m.slotsVisuais;
        for (int i = 0; i < sl.size() && i < R.slots.length; i++) {
            int[] s = R.slots[i];
            // Each anchor gives a height and a sideways offset in model-scale units; unknown slots
            // default to height 1.0 and offset 0.15. The offset's sign is ignored and the side
            // follows where the slot tile sits.
            double[] an = ArtefatosModelo.ANCORAS.getOrDefault(sl.get(i).id(), new double[]{1.0, 0.15});
            boolean esq = s[0] + s[2] / 2 < cx;
            int ox = cx + (int) Math.round(Math.abs(an[1]) * scale * (esq ? -1 : 1));
            int oy = chao - (int) Math.round(an[0] * scale);
            int slotX = esq ? s[0] + s[2] + 2 : s[0] - 2;
            int slotY = s[1] + s[3] / 2;
            ArtefatosClienteEstado.PecaView pec = m.equipadaNo(sl.get(i).id());
            int linhaCor = pec == null ? LinhagemPincel.alpha(-7561812, 0.18f)
                    : LinhagemPincel.alpha(m.corConjunto(pec.conjunto()), 0.42f);
            // The elbow x keeps at least 4 pixels from the anchor and 6 from the slot, giving
            // three segments: horizontal from the slot, vertical, then horizontal to the anchor.
            int x2 = esq ? Math.min(ox - 4, slotX + 6) : Math.max(ox + 4, slotX - 6);
            if (esq) pincel.fill(slotX, slotY, x2, slotY + 1, linhaCor);
            else pincel.fill(x2, slotY, slotX, slotY + 1, linhaCor);
            pincel.fill(x2, Math.min(slotY, oy), x2 + 1, Math.max(slotY, oy) + 1, linhaCor);
            if (esq) pincel.fill(x2, oy, ox, oy + 1, linhaCor);
            else pincel.fill(ox, oy, x2, oy + 1, linhaCor);
            pincel.fill(ox - 1, oy - 1, ox + 2, oy + 2,
                    pec == null ? LinhagemPincel.alpha(-7561812, 0.3f)
                            : LinhagemPincel.alpha(m.corConjunto(pec.conjunto()), 0.85f));
        }

        g.m_280262_();
        RenderSystem.clear(GL11.GL_DEPTH_BUFFER_BIT, Minecraft.f_91002_);
    }

    // Gira o jogador para seguir o mouse, desenha e restaura a rotação original.
    private void personagem(GuiGraphics g, int cx, int chao, int scale, float mx, float my) {
        LivingEntity jogador = Minecraft.m_91087_().f_91074_;
        if (jogador == null) return;
        // Look angles come from the pointer's offset from the head height (chao - scale) and from
        // the model centre, passed through atan so distant pointers saturate.
        float rotX = (float) Math.atan((chao - scale - my) / 40f);
        float rotY = (float) Math.atan((cx - mx) / 40f);
        var pose = new Quaternionf().rotateZ((float) Math.PI);
        var tilt = new Quaternionf().rotateX(rotX * 20f * 0.017453292f);
        pose.mul(tilt);
        // All five rotation fields are saved here and restored in finally, so the entity ends
        // unchanged even if drawing throws.
        float bodyRot = jogador.f_20883_, yRot = jogador.m_146908_(), xRot = jogador.m_146909_();
        float yPrev = jogador.f_20886_, yPrevB = jogador.f_20885_;
        jogador.f_20883_ = 180f + rotY * 20f;
        jogador.m_146922_(180f + rotY * 40f);
        jogador.m_146926_(-rotX * 20f);
        jogador.f_20885_ = jogador.m_146908_();
        jogador.f_20886_ = jogador.m_146908_();
        g.m_280168_().m_85836_();
        // Pushed 150 forward in z so the model draws above the stage plates.
        g.m_280168_().m_85837_(0, 0, 150);
        try {
            // Drawn opaque regardless of the current menu fade.
            MenuFadeContext.runOpaque(() ->
                    InventoryScreen.m_280432_(g, cx, chao, scale, pose, tilt, jogador));
        } finally {
            g.m_280168_().m_85849_();
            jogador.f_20883_ = bodyRot;
            jogador.m_146922_(yRot);
            jogador.m_146926_(xRot);
            jogador.f_20886_ = yPrev;
            jogador.f_20885_ = yPrevB;
        }
    }

    /**
     * Draws one slot tile: the equipped piece with its level and a reveal mark, or an empty
     * silhouette with a mark when the bag holds that type; then the border, selection or hover
     * ring, event pulses and an optional name label beside the tile.
     */
    private void slot(LinhagemPincel ath, GuiGraphics g, ArtefatosClienteEstado.SlotDef def,
                      int[] r, int i, long now, float pt, boolean muted) {
        String hid = "slot:" + def.id();
        String gdef = def.id();
        ArtefatosClienteEstado.PecaView eq = m.equipadaNo(gdef);
        boolean ornam = "ornamental".equals(def.familia());
        // An occupied slot counts as selected through its piece's uuid, an empty one through
        // slotSel.
        boolean selecionado = eq != null ? eq.uuid().equals(sel) : gdef.equals(slotSel);
        // Keyboard focus shows only in zone 0 and only on the slot focoSlot picks.
        boolean kb = teclado && zona == 0 && hid.equals(focoSlot());
        float a = anim(hid, hid.equals(hover) || kb ? 1f : 0f, pt, 18f);
        int sx = r[0], sy = r[1], t = r[2], rr = ornam ? 5 : 4;
        if (eq != null) {
            int corArtefato = m.corRaridade(eq.raridade());
            if (selecionado) ath.halo(sx + t / 2f, sy + t / 2f, t * 0.9f, t * 0.9f, corArtefato, 0.22f);
            ArtefatosIcones.pecaNoLadrilho(g, eq.conjunto(), m.familia(eq.conjunto()), eq.tipo(),
                    eq.raridade(), corArtefato, sx, sy, t, true, ath.ga);
            ath.texto(String.valueOf(eq.nivel()), sx + t - 2, sy + t - 9, 0xFFE4EDF3, true, 2);
            // Revelacoes disponiveis: marca no canto.
            if (eq.revelacoesDisponiveis() > 0) {
                ath.losango(sx + t - 6, sy + 1, 5, 0xFF94CFE2);
            }
        } else {
            ath.plate(sx, sy, t, t, rr, LinhagemPincel.mix(0xD0111A23, 0xE0192937, a));
            // Slot vazio mostra a silhueta generica da peca.
            ArtefatosIcones.desenhar(g, ArtefatosIcones.pecaGenerica(gdef, false),
                    sx + t * 0.14f, sy + t * 0.14f, t * 0.72f, 0.42f * ath.ga);
            // Marca discreta: peca deste tipo guardada na bolsa.
            if (m.naBolsaDoTipo(gdef) > 0) {
                int alpha = LinhagemPincel.alpha(0xFFEBC568, 0.75f + 0.25f * a);
                ath.fill(sx + t - 7, sy + 3, sx + t - 6, sy + 8, alpha);
                ath.fill(sx + t - 9, sy + 5, sx + t - 4, sy + 6, alpha);
            }
        }
        int bd = eq == null ? LinhagemPincel.alpha(0xFF425562, 0.8f)
                : LinhagemPincel.alpha(LinhagemPincel.clarear(m.corRaridade(eq.raridade()), 0.10f), 0.9f);
        ath.focusRing(sx, sy, t, t, rr, bd);
        if (ornam) ath.focusRing(sx - 2, sy - 2, t + 4, t + 4, rr + 1, LinhagemPincel.alpha(0xFFEBC568, eq == null ? 0.25f : 0.55f));
        if (selecionado) {
            int d = ornam ? 4 : 2;
            ath.focusRing(sx - d, sy - d, t + 2 * d, t + 2 * d, rr + 1,
                    LinhagemPincel.alpha(LinhagemPincel.clarear(0xFFEBC568, 0.30f), 0.95f));
        } else if (a > 0.01f) {
            ath.focusRing(sx - 2, sy - 2, t + 4, t + 4, rr + 1, LinhagemPincel.alpha(0xFFE4EDF3, 0.60f * a));
        }
        // Pulso dos eventos recentes neste slot.
        if (!muted) for (Evento e : eventos) if (e.tipo().equals("slot") && gdef.equals(e.slot())) {
            // Each pulse grows 10 pixels outwards over 520 ms while fading; pulses are skipped
            // under reduced motion.
            float u = clamp01((now - e.t0()) / 520.0);
            if (u > 0f && u < 1f) {
                // Anel que se expande em blend aditivo.
                int inset = Math.round(10 * cubicOut(u));
                ath.somando(() -> ath.focusRing(sx - inset, sy - inset, t + 2 * inset, t + 2 * inset, rr + inset / 2,
                        LinhagemPincel.alpha(LinhagemPincel.clarear(e.cor(), 0.3f), 0.8f * (1f - u))));
            }
        }
        // Nome do aparato junto ao slot, no lado externo (sobre o painel lateral).
        if (R.rotulosSlots) {
            // The label goes on the outer side: left-hand tiles align it left, right-hand tiles
            // align it right.
            boolean doLadoEsq = sx + t / 2 < R.esquerda[0] + R.esquerda[2] / 2;
            int teto = R.esquerda[2] / 2 - 12;
            int eixoModelo = R.palco[0] + R.palco[2] / 2;
            int recuo = Math.round(escalaModelo() * 0.42f);
            // Room between the tile and the model's edge, where the model half-width is taken as
            // 0.42 of its scale.
            int livre = doLadoEsq ? (eixoModelo - recuo) - sx - 4 : (sx + t) - (eixoModelo + recuo) - 4;
            String nome = nomeTipo(gdef);
            int maiorPalavra = 0;
            for (String palavra : nome.split(" ")) {
                maiorPalavra = Math.max(maiorPalavra, largura(palavra));
            }
            // Width never drops below the longest word (capped by teto) or the tile size. Example:
            // teto 80, longest word 50, livre 30, tile 24 gives max(50, max(24, 30)) = 50.
            int disponivel = Math.max(Math.min(teto, maiorPalavra), Math.max(t, Math.min(teto, livre)));
            // At most two lines: as many words as fit on the first, the remaining words cut to fit
            // on the second.
            List<String> linhas = new ArrayList<>();
            if (largura(nome) > disponivel && nome.contains(" ")) {
                String[] partes = nome.split(" ");
                String primeira = partes[0];
                int idx = 1;
                while (idx < partes.length && largura(primeira + " " + partes[idx]) <= disponivel) {
                    primeira += " " + partes[idx];
                    idx++;
                }
                StringBuilder resto = new StringBuilder();
                for (; idx < partes.length; idx++) {
                    resto.append(resto.length() == 0 ? "" : " ").append(partes[idx]);
                }
                linhas.add(caber(primeira, disponivel));
                if (resto.length() > 0) {
                    linhas.add(caber(resto.toString(), disponivel));
                }
            } else {
                linhas.add(caber(nome, disponivel));
            }
            // Drawn raised so the labels sit over the side panel.
            acima(g, () -> {
                for (int idx = 0; idx < linhas.size(); idx++) {
                    ath.texto(linhas.get(idx), doLadoEsq ? sx : sx + t, sy + t + 3 + idx * 9,
                            selecionado ? LinhagemPincel.clarear(0xFFEBC568, 0.20f)
                                    : LinhagemPincel.alpha(0xFF8C9DAC, 0.9f), false, doLadoEsq ? 0 : 2);
                }
            });
        }
    }

    /**
     * Hit id of the keyboard-focused slot with focoAcao clamped into range; null when no slot is
     * shown.
     */
    private String focoSlot() {
        List<ArtefatosClienteEstado.SlotDef> visiveis = m.slotsVisuais;
        if (visiveis.isEmpty()) {
            return null;
        }
        return "slot:" + visiveis.get(Math.max(0, Math.min(visiveis.size() - 1, focoAcao))).id();
    }

    /**
     * Lists active sets, one row each, as many as fit; on overflow the last row shows '+N' for the
     * rest. Example: 5 sets with room for 3 rows draws two rows and '+3'.
     */
    private void ativos(LinhagemPincel ath, GuiGraphics g, float pt) {
        int[] r = R.listaAtivos;
        ath.texto(t("artefatos.ui.ativos.titulo"), r[0] + 2, r[1] - 11, 0xFF8C9DAC);
        List<ArtefatosClienteEstado.ConjuntoView> ativos = m.ativos();
        if (ativos.isEmpty()) {
            List<String> linhas = ArtefatosLayout.quebrar(this::largura, t("artefatos.ui.ativos.dica"), r[2] - 4);
            // Line step shrinks, to no less than 8, when the wrapped hint is taller than the area.
            int passo = linhas.size() * 10 <= r[3] ? 10 : Math.max(8, r[3] / Math.max(1, linhas.size()));
            for (int i = 0; i < linhas.size(); i++) {
                ath.texto(linhas.get(i), r[0] + 2, r[1] + 1 + i * passo, LinhagemPincel.alpha(0xFF8C9DAC, 0.75f));
            }
            return;
        }
        int slot = R.linhaAtivo;
        int cabe = Math.max(1, r[3] / slot);
        for (int i = 0; i < ativos.size() && i < cabe; i++) {
            ArtefatosClienteEstado.ConjuntoView c = ativos.get(i);
            boolean overflow = i == cabe - 1 && ativos.size() > cabe;
            int yy = r[1] + i * slot;
            if (overflow) {
                ath.texto("+" + (ativos.size() - cabe + 1), r[0] + 2, yy + 1, 0xFF8C9DAC);
                break;
            }
            String gid = "ativo:" + c.id();
            float a = anim(gid, gid.equals(hover) ? 1f : 0f, pt, 18f);
            int cor = m.corConjunto(c.id());
            boolean ativo = c.passivaAtiva() || c.bonusAtivo();
            if (a > 0.01f) {
                ath.plate(r[0], yy - 1, r[2], slot, 2, LinhagemPincel.alpha(0xFFE4EDF3, 0.05f * a));
            }
            ArtefatosIcones.desenhar(g, ArtefatosIcones.conjunto(c.id(), m.familia(c.id()), ativo),
                    r[0] + 1, yy - 1, slot - 2, ath.ga);
            // Marcas de peca a direita; as dos marcos de bonus/passiva ficam mais visiveis.
            int alvo = Math.max(c.pecasPassiva(), c.pecasBonus());
            // One 3-pixel pip per piece up to the larger threshold, 4 pixels apart, so n pips take
            // 4n - 1 pixels; empty pips at a threshold count are drawn brighter.
            int minis = alvo * 4 - 1;
            String cont = c.passivaAtiva()
                    ? t("artefatos.ui.conjunto.ativo")
                    : c.pecas() + "/" + alvo;
            int contW = largura(cont);
            int textoW = r[2] - slot - 6 - minis - 6 - contW;
            ath.texto(caber(nomeConjunto(c.id()), textoW), r[0] + slot + 2, yy + (slot - 8) / 2,
                    ativo ? LinhagemPincel.clarear(cor, 0.20f) : 0xFF8C9DAC, ativo, 0);
            int mx = r[0] + r[2] - contW - 6 - minis;
            for (int p = 0; p < alvo; p++) {
                boolean cheia = p < c.pecas();
                boolean marco = p + 1 == c.pecasBonus() || p + 1 == c.pecasPassiva();
                ath.fill(mx + p * 4, yy + 1, mx + p * 4 + 3, yy + slot - 3,
                        cheia ? cor : LinhagemPincel.alpha(0xFF8C9DAC, marco ? 0.35f : 0.20f));
            }
            ath.texto(cont, r[0] + r[2] - 2, yy + (slot - 8) / 2,
                    c.passivaAtiva() ? 0xFFEBC568 : 0xFF8C9DAC, c.passivaAtiva(), 2);
        }
    }

    /**
     * Collection tab center: tabs, sort chip, family segments, compare toggle, type and rarity
     * filters, set chips, the grid and its footer.
     */
    private void centro(LinhagemPincel ath, GuiGraphics g, long now, float pt) {
        abas(ath, g, pt);
        chip(ath, R.ordenar, "ord", "↓ " + t("artefatos.ui.ordenar." + ArtefatosModelo.ORDENS[ordem]), false, pt);

        segmentosFamilia(ath, g, pt);
        int[] cr = R.comparar;
        float aCmp = anim("cmp", "cmp".equals(hover) ? 1f : 0f, pt, 18f);
        ath.plate(cr[0], cr[1], cr[2], cr[3], 3,
                comparar ? LinhagemPincel.alpha(0xFF94CFE2, 0.18f) : LinhagemPincel.alpha(0x192937, 0.55f + 0.30f * aCmp));
        ath.focusRing(cr[0], cr[1], cr[2], cr[3], 3,
                LinhagemPincel.alpha(comparar ? 0xFF94CFE2 : 0xFF8C9DAC, comparar ? 0.75f : 0.35f + 0.40f * aCmp));
        int cx = cr[0] + cr[2] / 2, cy = cr[1] + cr[3] / 2;
        int cc = comparar ? 0xFF94CFE2 : 0xFF8C9DAC;
        ath.fill(cx - 4, cy - 2, cx + 4, cy - 1, cc);
        ath.fill(cx + 2, cy - 4, cx + 3, cy, cc);
        ath.fill(cx - 4, cy + 1, cx + 4, cy + 2, cc);
        ath.fill(cx - 3, cy + 1, cx - 2, cy + 4, cc);

        int i = 0;
        for (ArtefatosClienteEstado.SlotDef def : m.slots()) {
            if (i >= R.tipos.length) break;
            int[] r = R.tipos[i++];
            String gid = "tipo:" + def.id();
            boolean on = def.id().equals(tipo);
            float a = anim(gid, gid.equals(hover) ? 1f : 0f, pt, 18f);
            ath.plate(r[0], r[1], r[2], r[3], 2,
                    on ? LinhagemPincel.alpha(0xFFEBC568, 0.2f) : LinhagemPincel.alpha(0x192937, 0.5f + 0.3f * a));
            if (on) ath.focusRing(r[0], r[1], r[2], r[3], 2, LinhagemPincel.alpha(0xFFEBC568, 0.85f));
            float ts = Math.min(r[2], r[3]) - 2;
            ArtefatosIcones.desenhar(g, ArtefatosIcones.pecaGenerica(def.id(), on || a > 0.5f),
                    r[0] + (r[2] - ts) / 2f, r[1] + 1, ts, ath.ga * (on ? 1f : 0.85f));
        }

        i = 0;
        for (ArtefatosClienteEstado.RaridadeDef def : m.raridades()) {
            if (i >= R.raridades.length) break;
            int[] r = R.raridades[i++];
            // Inverted filter: a rarity shows unless listed in ocultas.
            boolean on = !ocultas.contains(def.id());
            int cls = m.corRaridade(def.id());
            float aFilt = anim("rar:" + def.id(), ("rar:" + def.id()).equals(hover) ? 1f : 0f, pt, 18f);
            // Losango preenchido = mostrando; so contorno = ocultando.
            if (on) ath.losango(r[0], r[1], r[2] % 2 == 1 ? r[2] : r[2] - 1, cls);
            else ath.losangoContorno(r[0], r[1], r[2] % 2 == 1 ? r[2] : r[2] - 1,
                    LinhagemPincel.alpha(cls, 0.5f + 0.3f * aFilt));
            // Halo no hover.
            if (aFilt > 0.01f) {
                ath.halo(r[0] + r[2] / 2f, r[1] + r[3] / 2f, r[2], r[2], cls, 0.35f * aFilt);
            }
        }

        chipsConjuntos(ath, g, pt);
        grade(ath, g, now, pt);
        rodapeCentro(ath, pt);
    }

    /** Segmentos Todas | Escolas | Reliquias; so icones quando o layout pede. */
    private void segmentosFamilia(LinhagemPincel ath, GuiGraphics gui, float pt) {
        String[] nomes = {t("artefatos.ui.filtro.todas"), t("artefatos.ui.filtro.escolas"),
                t("artefatos.ui.filtro.reliquias")};
        for (int i = 0; i < 3; i++) {
            int[] r = R.familia[i];
            String gid = "fam:" + i;
            boolean on = familia == i;
            float a = anim(gid, gid.equals(hover) ? 1f : 0f, pt, 18f);
            ath.plate(r[0], r[1], r[2], r[3], 3,
                    on ? LinhagemPincel.alpha(0xFFEBC568, 0.16f) : LinhagemPincel.alpha(0x192937, 0.55f + 0.3f * a));
            // The selected segment gets a full underline; a hovered one grows it from the left
            // with the hover value.
            if (on) ath.fill(r[0] + 3, r[1] + r[3] - 1, r[0] + r[2] - 3, r[1] + r[3], 0xFFEBC568);
            else if (a > 0.01f) ath.fill(r[0] + 3, r[1] + r[3] - 1, r[0] + 3 + Math.round((r[2] - 6) * a), r[1] + r[3],
                    LinhagemPincel.alpha(0xFFEBC568, 0.6f * a));
            if (R.familiaSoIcone) {
                ArtefatosIcones.desenhar(gui, i == 0 ? ArtefatosIcones.ui("emblema") :
                                ArtefatosIcones.conjunto("_generico_" + (i == 1 ? "escola" : "reliquia"), i == 1 ? "escola" : "reliquia", on),
                        r[0] + (r[2] - r[3] + 2) / 2f, r[1] + 1, r[3] - 2, ath.ga);
            } else {
                ath.texto(nomes[i], r[0] + r[2] / 2, r[1] + (r[3] - 8) / 2 + 1,
                        on ? LinhagemPincel.clarear(0xFFEBC568, 0.3f) : LinhagemPincel.mix(0xFF8C9DAC, 0xFFE4EDF3, 0.4f + 0.6f * a),
                        on, 1);
            }

        }
    }

    /**
     * Generic rounded chip whose fill, ring and text brighten with its hover value.
     */
    private void chip(LinhagemPincel ath, int[] r, String gid, String txt, boolean mudo, float pt) {
        float a = anim(gid, gid.equals(hover) ? 1f : 0f, pt, 18f);
        ath.plate(r[0], r[1], r[2], r[3], 3, LinhagemPincel.alpha(0x192937, 0.6f + 0.3f * a));
        ath.focusRing(r[0], r[1], r[2], r[3], 3, LinhagemPincel.alpha(0xFFEBC568, 0.25f + 0.5f * a));
        ath.texto(caber(txt, r[2] - 6), r[0] + r[2] / 2, r[1] + (r[3] - 8) / 2 + 1,
                LinhagemPincel.mix(0xFF8C9DAC, 0xFFE4EDF3, 0.5f + 0.5f * a), false, 1);
    }

    /** Retangulos e ids dos chips de conjunto desenhados no ultimo quadro. */
    private final List<int[]> chipsRect = new ArrayList<>();
    private final List<String> chipsId = new ArrayList<>();

    /**
     * Hit box of the 'clear filters' chip drawn in an empty filtered grid; null otherwise.
     */
    private int[] limparRect;

    /**
     * Hit boxes set while drawing the footer and the detail header; null when not drawn.
     */
    private int[] depositarRect;
    private int[] travaRect;
    private int[] retirarRect;

    /**
     * Row kinds for Linha.tipo as desenharCorpo draws them: 0 section header, 1 stat, 2 text, 3
     * set, 4 hidden secondary, 5 spacer, 6 next value, 7 códice piece. The drawing code uses the
     * literal numbers.
     */
    private static final int L_ROTULO = 0;
    private static final int L_STAT = 1;
    private static final int L_TEXTO = 2;
    private static final int L_CONJ = 3;
    private static final int L_OCULTA = 4;
    private static final int L_VAZIA = 5;
    private static final int L_PROX = 6;
    private static final int L_PECA = 7;

    /**
     * When non-null, shift() returns this instead of the live key state.
     */
    private Boolean auditShift;

    /** Fita horizontal rolavel dos chips de conjunto, com marcas nas pontas quando ha mais chips. */
    private void chipsConjuntos(LinhagemPincel ath, GuiGraphics g, float pt) {
        int[] ret = R.conjuntos;
        int t = R.chip;
        final int GAP = 2;
        chipsRect.clear();
        chipsId.clear();
        List<String> ids = new ArrayList<>();
        // '*' is the 'all sets' chip and always comes first.
        ids.add("*");
        for (ArtefatosClienteEstado.ConjuntoDef c : m.conjuntos()) {
            // Chips follow the family segment: 1 keeps only schools, 2 only relics.
            if (familia == 1 && !"escola".equals(c.familia())) continue;
            if (familia == 2 && !"reliquia".equals(c.familia())) continue;
            ids.add(c.id());
        }
        // Strip width: n chips of size t with 2-pixel gaps. Example: 10 chips of 16 give 10 * 18 -
        // 2 = 178.
        chipsLargura = ids.size() * (t + GAP) - GAP;
        int maxScroll = Math.max(0, chipsLargura - ret[2]);
        // The target is clamped here because the chip count changes with the family filter.
        rolChipsAlvo = Math.max(0f, Math.min(maxScroll, rolChipsAlvo));
        int offset = Math.round(Math.max(0f, Math.min(maxScroll, rolChips)));
        ath.recorte(ret[0], ret[1] - 1, ret[2], ret[3] + 4, () -> {
            for (int i = 0; i < ids.size(); i++) {
                String cid = ids.get(i);
                int x = ret[0] + i * (t + GAP) - offset;
                // Only chips at least partly inside the strip are drawn and registered for hit
                // testing.
                if (x + t < ret[0] || x > ret[0] + ret[2]) continue;
                int[] r = {x, ret[1], t, t};
                chipsRect.add(r);
                chipsId.add(cid);
                String gid = "cj:" + cid;
                boolean on = cid.equals("*") ? conjunto == null : cid.equals(conjunto);
                float a = anim(gid, gid.equals(hover) ? 1f : 0f, pt, 18f);
                int cor = cid.equals("*") ? 0xFFEBC568 : m.corConjunto(cid);
                ath.plate(x, ret[1], t, t, 2, on ? LinhagemPincel.alpha(cor, 0.22f) : LinhagemPincel.alpha(0x192937, 0.5f + 0.3f * a));
                if (cid.equals("*")) {
                    ath.losango(x + (t - 7) / 2, ret[1] + (t - 7) / 2, 7,
                            on ? 0xFFEBC568 : LinhagemPincel.alpha(0xFF8C9DAC, 0.7f + 0.3f * a));
                } else {
                    // Icons show in full color when selected, hovered past 0.4, or when no set
                    // filter is active.
                    boolean full = on || a > 0.4f || conjunto == null;
                    ArtefatosIcones.desenhar(g, ArtefatosIcones.conjunto(cid, m.familia(cid), full),
                            x + 1, ret[1] + 1, t - 2, ath.ga * (on || conjunto == null ? 1f : 0.7f));
                    progressoChip(ath, cid, x, ret[1] + t + 1, t, cor);
                }
                if (on) ath.focusRing(x, ret[1], t, t, 2, LinhagemPincel.alpha(LinhagemPincel.clarear(cor, 0.2f), 0.95f));
            }
        });
        // Edge gradients appear only on a side that has more chips to scroll to.
        if (offset > 0) ath.gradV(ret[0], ret[1], ret[0] + 1, ret[1] + ret[3], LinhagemPincel.alpha(0xFFEBC568, 0.5f), LinhagemPincel.alpha(0xFFEBC568, 0.1f));
        if (offset < maxScroll) ath.gradV(ret[0] + ret[2] - 1, ret[1], ret[0] + ret[2], ret[1] + ret[3], LinhagemPincel.alpha(0xFFEBC568, 0.5f), LinhagemPincel.alpha(0xFFEBC568, 0.1f));
    }


	/**
	 * Segmented progress bar under a chip, one segment per piece up to the larger threshold;
	 * nothing is drawn for an unknown set or zero pieces.
	 */
	private void progressoChip(LinhagemPincel pincel, String conjunto, int x, int y, int w, int corAtiva) {
		ArtefatosClienteEstado.ConjuntoDef c = m.conjunto(conjunto);
		ArtefatosClienteEstado.ConjuntoView v = m.progresso(conjunto);
		int pecas = v == null ? 0 : v.pecas();
		if (c == null || pecas <= 0) return;
		int marcos = Math.max(1, Math.max(c.pecasPassiva(), c.pecasBonus()));
		// Example: width 16 and 4 marks give (16 - 3) / 4 = 3-pixel segments; 4 * 3 + 3 = 15
		// pixels are centred with an offset of (16 - 15) / 2 = 0.
		int seg = Math.max(1, (w - (marcos - 1)) / marcos);
		int x0 = x + (w - (seg * marcos + (marcos - 1))) / 2;
		boolean ativa = v.passivaAtiva();
		for (int i = 0; i < marcos; i++) {
			int px = x0 + i * (seg + 1);
			int cor = i < pecas ? (ativa ? LinhagemPincel.clarear(0xFFEBC568, 0.15F) : corAtiva) : LinhagemPincel.alpha(0xFF8C9DAC, 0.22F);
			pincel.fill(px, y, px + seg, y + 2, cor);
		}
	}

	/**
	 * Draws the piece grid inside a clip, skipping cells outside the viewport, plus a proportional
	 * scrollbar. An empty grid shows either the empty-collection text or the no-match text with a
	 * chip that clears every filter.
	 */
	private void grade(LinhagemPincel pincel, GuiGraphics g, long agora, float pt) {
		int[] area = R.grade;
		if (lista.isEmpty()) {
			boolean vaziaTotal = m.todas.isEmpty();
			String msg = t(vaziaTotal ? "artefatos.ui.vazio.colecao" : "artefatos.ui.vazio.filtro");
			List<String> linhas = ArtefatosLayout.quebrar(this::largura, msg, area[2] - 20);
			int y = area[1] + area[3] / 2 - linhas.size() * 5 - (vaziaTotal ? 0 : 8);
			for (int i = 0; i < linhas.size(); i++)
				pincel.texto(linhas.get(i), area[0] + area[2] / 2, y + i * 10, 0xFF8C9DAC, true, 1);
			if (!vaziaTotal) {
				String lab = t("artefatos.ui.filtro.limpar");
				int lw = largura(lab) + 16;
				int x = area[0] + (area[2] - lw) / 2;
				int ry = y + linhas.size() * 10 + 6;
				limparRect = new int[]{x, ry, lw, 14};
				chip(pincel, limparRect, "limpar", lab, false, pt);
			} else limparRect = null;
			return;
		}
		limparRect = null;
		// Scroll target is clamped to the full grid height minus the visible height.
		int altura = ArtefatosLayout.alturaGrade(R, lista.size());
		int scrollMax = Math.max(0, altura - area[3]);
		rolGradeAlvo = Math.max(0, Math.min(scrollMax, rolGradeAlvo));
		int scroll = Math.round(Math.max(0, Math.min(scrollMax, rolGrade)));
		// The selected piece is passed to every cell for the compare ring.
		ArtefatosClienteEstado.PecaView equipApoio = selecionada();

		pincel.recorte(area[0] - 3, area[1], area[2] + 6, area[3], () -> {
			for (int i = 0; i < lista.size(); i++) {
				int[] c = ArtefatosLayout.celula(R, i, scroll);
				if (c[1] + c[3] < area[1] || c[1] > area[1] + area[3]) continue;
				celula(pincel, g, lista.get(i), c, equipApoio, agora, pt);
			}
		});

		if (scrollMax > 0) {
			// Thumb height is proportional to visible over total, at least 10: a 200-pixel view
			// over 800 pixels of cells gives 50.
			int bh = Math.max(10, Math.round((float) (area[3] * area[3]) / altura));
			int by = area[1] + Math.round((float) ((area[3] - bh) * scroll) / scrollMax);
			int bx = area[0] + area[2] + 2;
			pincel.fill(bx, area[1], bx + 1, area[1] + area[3], LinhagemPincel.alpha(0xFF8C9DAC, 0.15F));
			pincel.fill(bx - 1, by, bx + 1, by + bh, LinhagemPincel.alpha(0xFFEBC568, 0.7F));
		}
	}

	/**
	 * Draws one grid tile with its level, an equipped corner, lock and reveal marks, a flash for
	 * recent events and the selection or hover ring.
	 */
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

		pincel.texto(String.valueOf(p.nivel()), x + t - 2, y + t - 9, 0xFFE4EDF3, true, 2);

		if (m.equipada(p)) {
			// Six stacked fills form the corner triangle marking equipped pieces.
			for (int i = 0; i < 6; i++) pincel.fill(x + 1, y + 1 + i, x + 7 - i, y + 2 + i, LinhagemPincel.alpha(0xFFEBC568, 0.95F));
		}
		if (p.bloqueada()) ArtefatosIcones.desenhar(g, ArtefatosIcones.ui("bloqueado"), x + 1, y + t - 9, 8, a);
		if (p.revelacoesDisponiveis() > 0) {
			pincel.losango(x + t - 6, y + 1, 5, 0xFF94CFE2);
		}


		for (Evento ev : eventos) {
			// Slot events belong to the slot tiles; any other event for this piece flashes the
			// tile for 450 ms.
			if (!p.uuid().equals(ev.peca()) || ev.tipo().equals("slot")) continue;
			float k = clamp01((agora - ev.t0()) / 450.0);
			if (k < 1f) pincel.somando(() -> pincel.plate(x, y, t, t, 4, LinhagemPincel.alpha(ev.cor(), 0.35F * (1f - k))));
		}
		if (ehSel) {
			pincel.focusRing(x - 2, y - 2, t + 4, t + 4, 5, LinhagemPincel.alpha(LinhagemPincel.clarear(0xFFEBC568, 0.3F), 0.95F));
			// The outer ring is brighter while the grid zone has keyboard focus.
			pincel.focusRing(x - 3, y - 3, t + 6, t + 6, 6, LinhagemPincel.alpha(LinhagemPincel.clarear(0xFFEBC568, 0.3F), foco ? 0.95F : 0.5F));
		} else if (hov > 0.01f) {
			pincel.focusRing(x - 1, y - 1, t + 2, t + 2, 5, LinhagemPincel.alpha(0xFFE4EDF3, 0.7F * hov));
		}
	}

	/**
	 * Bag capacity line, tinted when full, plus a deposit chip when the player carries tagged
	 * artifact items and more than 40 pixels are free for it.
	 */
	private void rodapeCentro(LinhagemPincel pincel, float pt) {
		int[] r = R.rodapeCentro;
		int n = m.v.bolsa() == null ? 0 : m.v.bolsa().size();
		String cap = t("artefatos.ui.capacidade", n, m.v.capacidade());
		// A capacity of 0 never counts as full.
		boolean cheia = m.v.capacidade() > 0 && n >= m.v.capacidade();
		pincel.texto(cap, r[0] + 2, r[1], cheia ? 0xFFEB9B7D : 0xFF8C9DAC);
		int no = artefatosNoInventario();
		depositarRect = null;
		if (no > 0) {
			String lab = "+ " + t("artefatos.ui.acao.depositar") + " (" + no + ")";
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
	 * Counts stacks in that list for which PecaArtefato.temTag is true (stacks, not item counts);
	 * returns 0 when f_91074_ is null.
	 */
	private static int artefatosNoInventario() {
		var p = Minecraft.m_91087_().f_91074_;
		if (p == null) return 0;
		int n = 0;
		for (ItemStack st : p.m_150109_().f_35974_)
			if (PecaArtefato.temTag(st)) n++;
		return n;
	}

	/**
	 * One action button: id, label, costs drawn on it, whether it can be pressed, the reason when
	 * not, and its tint.
	 */
	private record Botao(String id, String rotulo, List<ArtefatosClienteEstado.Custo> custos, boolean ativo, String motivo, int tint) {}

	/**
	 * Right panel in collection mode: the empty-slot card, a hint with disabled buttons, or the
	 * full detail of the selected piece (header buttons, icon, rarity, type, set, level bar, body,
	 * actions and cost strip). Hit lists are cleared first so rows from an earlier body are not
	 * clickable.
	 */
	private void direita(LinhagemPincel pincel, GuiGraphics g, long agora, float pt) {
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
		// The lock button sits at the header's right edge; the retirar button appears to its left
		// only for pieces not equipped, and the title width shrinks to fit both.
		travaRect = new int[]{bx, cab[1] + 3, b, b};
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
		// Compact layouts drop the level line and bar.
		if (!R.compacto) {
			pincel.texto(caber(t("artefatos.ui.nivel.de", p.nivel(), p.nivelMax()), cx[2]), cx[0], cx[1] + 23, 0xFFE4EDF3);
			barraNivel(pincel, p, cx[0], cx[1] + 34, cx[2], agora);
		}

		corpo(pincel, g, p, agora, pt);
		botoes(pincel, p, agora, pt);
		faixaCusto(pincel, p, pt);
	}

	/**
	 * Action the cost strip describes: the hovered action, else the keyboard-focused one in zone
	 * 2. The main button and no focus both fall back to 'evoluir'.
	 */
	private String acaoEmFoco() {
		String id = hover != null && hover.startsWith("acao:") ? hover.substring(5) : null;
		if (id == null && teclado && zona == 2) id = new String[]{"principal", "evoluir", "revelar", "rerrolar", "desmontar"}[Math.max(0, Math.min(4, focoAcao))];
		return id != null && !id.equals("principal") ? id : "evoluir";
	}

	/**
	 * Cost strip for the focused action: a label on the left and currency amounts right-aligned.
	 * It tries full amounts with the last currency's name, then without the name, then abbreviated
	 * amounts, and shortens the label last.
	 */
	private void faixaCusto(LinhagemPincel pincel, ArtefatosClienteEstado.PecaView p, float pt) {
		int[] fx = R.faixa;
		if (fx == null || p == null || p.custos() == null) return;
		String aid = acaoEmFoco();
		Botao b = null;
		// Button ids are unique, so this finds the one button for aid.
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
				// Previews up to 10 levels while shift is held, else one level.
				ArtefatosRegras.Plano pl = ArtefatosClienteEstado.planoEvoluir(p, shift() ? 10 : 1);
				// With a non-empty plan the amounts come from it and are not flagged as short;
				// otherwise the piece's own evolve cost list with its suficiente flags is used.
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
				// Dismantle shows a fragment gain, flagged so it gets a '+' and gold text.
				itens.add(new Item("fragmentos", p.custos().fragmentosAoDesmontar(), false, true));
			}
			default -> {
				return;
			}
		}

		// Só o primeiro custo em falta decide o texto de "faltam"
		for (Item it : itens) {
			if (!it.falta()) continue;
			// Shortfall is the amount minus the balance, at least 1; with an unknown balance the
			// label stays as it was. Example: cost 500 and balance 320 show 180.
			Long s = saldoDe(it.moeda());
			if (s != null) {
				seg = t("artefatos.ui.faixa.faltam", formatar(Math.max(1, it.quantia() - s)));
				txt = 0xFFEB9B7D;
			}
			break;
		}
		// A disabled button greys the label unless it already shows a shortfall.
		if (b != null && !b.ativo() && txt != 0xFFEB9B7D) txt = LinhagemPincel.alpha(0xFF8C9DAC, 0.85F);


		pincel.plate(fx[0], fx[1], fx[2], fx[3], 3, 0xE6090F16);
		pincel.fill(fx[0], fx[1] + 2, fx[0] + 1, fx[1] + fx[3] - 2, LinhagemPincel.alpha(tint, 0.9F));
		pincel.focusRing(fx[0], fx[1], fx[2], fx[3], 3, LinhagemPincel.alpha(tint, 0.22F));

		int y = fx[1] + (fx[3] - 8) / 2 + 1;
		// The currency name suffix applies only to the last cost and never to a gain.
		String sufixo = !itens.isEmpty() && !itens.get(itens.size() - 1).ganho() ? " " + nomeMoeda(itens.get(itens.size() - 1).moeda()) : "";
		int larg = 0;
		String[] tx = new String[itens.size()];
		boolean mostraSufixo = false;
		// Budget for the amounts, reserving up to 44 pixels for the label.
		int orcamento = fx[2] - 10 - Math.min(largura(seg), 44);
		// Tenta valores completos com sufixo, depois sem sufixo, por fim abreviados
		for (int tent = 0; tent < 3; tent++) {
			larg = 0;
			for (int i = 0; i < itens.size(); i++) {
				Item it = itens.get(i);
				tx[i] = (it.ganho() ? "+" : "") + (tent < 2 ? formatar(it.quantia()) : abreviar(it.quantia()));
				larg += (i > 0 ? 5 : 0) + 10 + largura(tx[i]);
			}
			mostraSufixo = tent == 0 && !sufixo.isEmpty();
			if (mostraSufixo) larg += largura(sufixo);
			// Stops at the first attempt that fits the strip; the third attempt is kept even if it
			// still overflows.
			if (largura(seg) + 10 + larg <= fx[2] - 8 || tent == 2) break;
		}
		// If the amounts still exceed the budget, the suffix is dropped as a last step.
		if (larg > orcamento && mostraSufixo) {
			larg -= largura(sufixo);
			mostraSufixo = false;
		}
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
		// An overlong label containing an arrow loses its first word before being cut to fit.
		if (largura(seg) > avail && seg.contains("\u2192") && seg.indexOf(' ') > 0)
			seg = seg.substring(seg.indexOf(' ') + 1);
		pincel.texto(caber(seg, avail), fx[0] + 5, y, txt, true, 0);
	}

	/**
	 * Small square header button; ativa marks an on state (a locked piece for the lock button)
	 * with a gold fill and ring.
	 */
	private void iconeBotao(LinhagemPincel pincel, GuiGraphics g, int[] r, String id, ArtefatosIcones.Icone ic, boolean ativa, float pt) {
		float hov = anim(id, id.equals(hover) ? 1f : 0f, pt, 18f);
		pincel.plate(r[0], r[1], r[2], r[3], 2, ativa ? LinhagemPincel.alpha(0xFFEBC568, 0.25F) : LinhagemPincel.alpha(0x192937, 0.40F + 0.40F * hov));
		if (ativa) pincel.focusRing(r[0], r[1], r[2], r[3], 2, LinhagemPincel.alpha(0xFFEBC568, 0.8F));
		ArtefatosIcones.desenhar(g, ic, r[0] + 1, r[1] + 1, r[2] - 2, pincel.ga * (ativa ? 1f : hov > 0.3f ? 1f : 0.7f));
	}

    /**
     * Level bar: fill proportional to level over max, a brief additive glow after a level-up event
     * for this piece, and ticks every niveisPorRevelacao levels.
     */
    private void barraNivel(LinhagemPincel p, ArtefatosClienteEstado.PecaView pv, int x, int y, int largura, long agora) {
        int max = Math.max(1, pv.nivelMax());
        int cor = m.corRaridade(pv.raridade());
        p.fill(x, y, x + largura, y + 3, LinhagemPincel.alpha(659736, 0.9F));

        int preenchido = Math.round(largura * Math.min(1F, (float) pv.nivel() / max));

        // Brief glow over the bar after a level-up event for this piece
        for (Evento e : this.eventos) {
            if (!e.tipo().equals("nivel") || !pv.uuid().equals(e.peca())) continue;
            float t = clamp01((agora - e.t0()) / 420.0);
            p.somando(() -> p.fill(x, y - 1, x + Math.round(preenchido * cubicOut(t)), y + 4,
                    LinhagemPincel.alpha(cor, 0.35F * (1F - t))));
        }

        p.fill(x, y, x + preenchido, y + 3, cor);
        p.fill(x, y, x + preenchido, y + 1, LinhagemPincel.alpha(16777215, 0.25F));

        // Tick marks at each reveal threshold; the next one is highlighted
        int passo = Math.max(1, m.niveisPorRevelacao());
        // Example: max 20 and step 4 give ticks at 4, 8, 12 and 16.
        for (int u = passo; u < max; u += passo) {
            int mx = x + Math.round((float) (largura * u) / max);
            // The next threshold above the current level is highlighted: at level 9 with step 4,
            // only the tick at 12 passes both tests.
            boolean revelado = u > pv.nivel() && u - passo <= pv.nivel();
            p.fill(mx, y - (revelado ? 2 : 1), mx + 1, y + 4,
                    revelado ? -7024670 : LinhagemPincel.alpha(659736, 0.9F));
        }
    }

    // A word is emphasized if it has a digit or is an all-caps word of at least three capitals
    private static boolean palavraForte(String s) {
        for (int i = 0; i < s.length(); i++) {
            if (Character.isDigit(s.charAt(i))) return true;
        }
        int maius = 0;
        for (int i = 0; i < s.length(); i++) {
            if ("ABCDEFGHIJKLMNOPQRSTUVWXYZÁÉÍÓÚÂÊÔÃÕÇ".indexOf(s.charAt(i)) >= 0) maius++;
        }
        return maius >= 3 && s.equals(s.toUpperCase(Locale.ROOT));
    }

    /**
     * One body row: tipo selects how desenharCorpo draws it, a and b are the left and right texts,
     * icone doubles as the click id ('s:stat', 'c:set', 'p:...'), and forte draws bold text.
     */
    private record Linha(int tipo, String a, String b, int corA, int corB, String icone, boolean forte) {}

    /**
     * Builds the detail body for a piece: main stat with compare delta and next-level value,
     * secondaries with upgrade ticks, hidden secondaries, stats only the rival has, then the set
     * block, the piece description and its origin.
     */
    private List<Linha> linhasCorpo(ArtefatosClienteEstado.PecaView pv) {
        List<Linha> out = new ArrayList<>();
        int w = R.corpo[2] - 6;
        // The rival is only consulted while comparing; dif holds the per-stat differences
        // ArtefatosModelo.deltas returns.
        ArtefatosClienteEstado.PecaView rival = this.comparar ? this.m.rival(pv) : null;
        Map<String, Double> dif = rival == null ? null : ArtefatosModelo.deltas(pv, rival);

        out.add(new Linha(0, t("artefatos.ui.principal"), rival == null ? null : t("artefatos.ui.tooltip.comparando"),
                -7561812, -7024670, null, false));
        if (pv.principal() != null && !pv.principal().isEmpty()) {
            out.add(statLinha(pv.principal(), pv.valorPrincipal(), dif, true));
            if (pv.nivel() < pv.nivelMax()) {
                out.add(new Linha(6, t("artefatos.ui.proximo", this.m.valor(pv.principal(), pv.valorPrincipalProximo())),
                        null, LinhagemPincel.alpha(-7561812, 0.8F), 0, null, false));
            }
        }

        out.add(new Linha(0, t("artefatos.ui.secundarias"), null, -7561812, 0, null, false));
        if (pv.secundarias() != null) {
            for (ArtefatosClienteEstado.SecView s : pv.secundarias()) {
                Linha l = statLinha(s.stat(), s.valor(), dif, false);
                // Up to five small squares mark how many times a secondary was upgraded.
                String pos = s.melhorias() > 0 ? " " + "▪".repeat(Math.min(5, s.melhorias())) : "";
                out.add(new Linha(l.tipo(), l.a() + pos, l.b(), l.corA(), l.corB(), l.icone(), false));
            }
        }
        // One row per value from ArtefatosDica.ocultas: 0 gets the 'ready' text in the highlight
        // color, any other value is shown in the hidden text.
        for (Integer fal : ArtefatosDica.ocultas(this.m, pv)) {
            int falta = fal;
            out.add(new Linha(4, falta == 0 ? t("artefatos.ui.secundaria.pronta") : t("artefatos.ui.secundaria.oculta", Integer.valueOf(falta)),
                    null, falta == 0 ? -7024670 : LinhagemPincel.alpha(-7561812, 0.85F), 0, null, false));
        }
        // Stats the rival has but this piece lacks show up as losses
        if (dif != null) {
            for (Map.Entry<String, Double> e : dif.entrySet()) {
                // Stats this piece has were handled above; a stat only the rival has shows as a
                // loss with its absolute value.
                boolean presente = e.getKey().equals(pv.principal()) || pv.secundarias() != null
                        && pv.secundarias().stream().anyMatch(s -> s.stat().equals(e.getKey()));
                if (presente || Math.abs(e.getValue()) <= 1.0E-9) continue;
                out.add(new Linha(1, nomeStat(e.getKey()),
                        "▼" + this.m.valor(e.getKey(), Math.abs(e.getValue())).replace("+", ""),
                        LinhagemPincel.alpha(-7561812, 0.7F), -1733492, "s:" + e.getKey(), false));
            }
        }

        out.add(new Linha(5, null, null, 0, 0, null, false));
        conjuntoLinhas(out, pv.conjunto(), w);
        String chaveDesc = "artefatos.peca." + pv.conjunto() + "." + pv.tipo() + ".desc";
        if (tem(chaveDesc)) {
            out.add(new Linha(5, null, null, 0, 0, null, false));
            for (String l : ArtefatosLayout.quebrar(this::largura, t(chaveDesc), w)) {
                out.add(new Linha(2, l, null, LinhagemPincel.alpha(-7561812, 0.85F), 0, null, false));
            }
        }
        // Origin text is shown unless its tipo is 'desconhecida'.
        if (pv.origem() != null && !"desconhecida".equals(pv.origem().tipo())) {
            String o = pv.origem().texto().getString();
            for (String l : ArtefatosLayout.quebrar(this::largura, o, w)) {
                out.add(new Linha(2, l, null, -8417380, 0, null, false));
            }
        }
        return out;
    }

    /**
     * A stat row; with a non-zero delta the right text gains an arrow and the absolute difference
     * without its '+'. Example: if m.valor gives '+12' and '+3', a delta of -3 reads '+12 ▼3' in
     * the loss color.
     */
    private Linha statLinha(String stat, double valor, Map<String, Double> dif, boolean principal) {
        String base = this.m.valor(stat, valor);
        Double d = dif == null ? null : dif.get(stat);
        int corEsq = principal ? -1774093 : LinhagemPincel.mix(-7561812, -1774093, 0.55F);
        if (d == null || Math.abs(d) <= 1.0E-9) {
            return new Linha(1, nomeStat(stat), base, corEsq,
                    principal ? -1774093 : LinhagemPincel.mix(-7561812, -1774093, 0.7F),
                    "s:" + stat, principal);
        }
        String dir = base + " " + (d > 0 ? "▲" : "▼") + this.m.valor(stat, Math.abs(d)).replace("+", "");
        return new Linha(1, nomeStat(stat), dir, corEsq, d > 0 ? -7414900 : -1733492, "s:" + stat, principal);
    }

    /**
     * Set block: name with equipped count over target (capped at the target), motto, bonus
     * threshold line, passive threshold line with what is missing, then the passive description.
     */
    private void conjuntoLinhas(List<Linha> out, String conjunto, int w) {
        ArtefatosClienteEstado.ConjuntoDef def = this.m.conjunto(conjunto);
        if (def == null) return;
        ArtefatosClienteEstado.ConjuntoView prog = this.m.progresso(conjunto);
        int eq = prog == null ? 0 : prog.pecas();
        int corFam = this.m.corConjunto(conjunto);
        int marco = Math.max(def.pecasPassiva(), def.pecasBonus());
        out.add(new Linha(3, nomeConjunto(conjunto), Math.min(eq, marco) + "/" + marco,
                LinhagemPincel.clarear(corFam, 0.15F), -7561812, "c:" + conjunto, true));

        if (tem("artefatos.conjunto." + conjunto + ".lema")) {
            for (String l : ArtefatosLayout.quebrar(this::largura, t("artefatos.conjunto." + conjunto + ".lema"), w)) {
                out.add(new Linha(2, l, null, LinhagemPincel.alpha(-7561812, 0.8F), 0, null, false));
            }
        }
        if (def.bonus() != null && !def.bonus().isEmpty() && def.pecasBonus() > 0) {
            boolean ativo = prog != null && prog.bonusAtivo();
            StringBuilder sb = new StringBuilder();
            for (ArtefatosClienteEstado.BonusDef b : def.bonus()) {
                if (sb.length() > 0) sb.append(", ");
                sb.append(this.m.valor(b.stat(), b.valor())).append(' ').append(nomeStat(b.stat()));
            }
            String txt = t("artefatos.ui.conjunto.limiar", def.pecasBonus()) + ": " + sb;
            for (String l : ArtefatosLayout.quebrar(this::largura, txt, w)) {
                out.add(new Linha(2, l, null, ativo ? -7414900 : LinhagemPincel.alpha(-7561812, 0.75F),
                        0, null, ativo));
            }
        }
        if (def.passiva() != null && def.pecasPassiva() > 0) {
            boolean ativo = prog != null && prog.passivaAtiva();
            String nome = tem("artefatos.conjunto." + conjunto + ".passiva")
                    ? t("artefatos.conjunto." + conjunto + ".passiva") : def.passiva().tipo();
            // While inactive, the number of pieces still needed is appended, never below 0.
            String txt = t("artefatos.ui.conjunto.limiar", def.pecasPassiva()) + ": " + nome
                    + (ativo ? "" : "  (" + t("artefatos.ui.conjunto.faltam", Integer.valueOf(Math.max(0, def.pecasPassiva() - eq))) + ")");
            for (String l : ArtefatosLayout.quebrar(this::largura, txt, w)) {
                out.add(new Linha(2, l, null, ativo ? -1325720 : LinhagemPincel.alpha(-7561812, 0.85F), 0, null, ativo));
            }
            String desc = descricaoPassiva(conjunto, def);
            for (String l : ArtefatosLayout.quebrar(this::largura, desc, w)) {
                out.add(new Linha(2, l, null, ativo ? -1774093 : LinhagemPincel.alpha(-7561812, 0.8F), 0, null, false));
            }
        }
    }

    /**
     * Formats each displayed parameter for PvE, and when PvP differs by more than 1e-9 wraps both
     * in the pve_pvp message. The set-specific description key wins over the passive type's
     * generic one; when neither exists the result is empty.
     */
    String descricaoPassiva(String conjunto, ArtefatosClienteEstado.ConjuntoDef def) {
        List<ArtefatosClienteEstado.ParamDef> ps = def.passiva().exibir() != null ? def.passiva().exibir() : List.of();
        Object[] args = new Object[ps.size()];
        for (int i = 0; i < ps.size(); i++) {
            ArtefatosClienteEstado.ParamDef pd = ps.get(i);
            String pve = ArtefatosTexto.param(pd.formato(), pd.pve());
            if (Math.abs(pd.pve() - pd.pvp()) > 1.0E-9) {
                pve = t("artefatos.ui.pve_pvp", pve, ArtefatosTexto.param(pd.formato(), pd.pvp()));
            }
            args[i] = pve;
        }
        // Set-specific description first, then the generic one for the passive type
        String chaveConjunto = "artefatos.conjunto." + conjunto + ".passiva.desc";
        String chave = tem(chaveConjunto) ? chaveConjunto : "artefatos.passiva." + def.passiva().tipo() + ".desc";
        return tem(chave) ? t(chave, args) : "";
    }

    /**
     * Collection body: rows from linhasCorpo drawn into R.corpo.
     */
    private void corpo(LinhagemPincel p, GuiGraphics g, ArtefatosClienteEstado.PecaView pv, long agora, float pulso) {
        desenharCorpo(p, g, linhasCorpo(pv), R.corpo, pv, agora);
    }

    /**
     * Lays out rows top to bottom (10 pixels each, 5 for spacers) at the current scroll inside a
     * clip, records click targets for stat, set and piece rows, and makes affected stat rows glow
     * after a reroll or reveal of pv.
     */
    private void desenharCorpo(LinhagemPincel p, GuiGraphics g, List<Linha> linhas, int[] rect,
                               ArtefatosClienteEstado.PecaView pv, long agora) {
        this.corpoRects.clear();
        this.corpoIds.clear();
        int total = 0;
        for (Linha l : linhas) total += l.tipo() == 5 ? 5 : 10;
        this.corpoAltura = total;
        int maxRol = Math.max(0, total - rect[3]);
        this.rolCorpoAlvo = Math.max(0.0F, Math.min(maxRol, this.rolCorpoAlvo));
        // Scroll target is clamped to content height minus the view: 240 pixels of rows in a
        // 180-pixel view allow 60.
        int off = Math.round(Math.max(0.0F, Math.min(maxRol, this.rolCorpo)));

        Evento revela = null, respina = null;
        for (Evento e : this.eventos) {
            // Only events for this piece count; the códice passes null, so nothing glows there.
            if (pv == null || !pv.uuid().equals(e.peca())) continue;
            if (e.tipo().equals("revela")) revela = e;
            if (e.tipo().equals("rerrola")) respina = e;
        }
        final Evento revelaF = revela, respF = respina;

        p.recorte(rect[0], rect[1], rect[2], rect[3], () -> {
            int yy = rect[1] - off;
            int secIdx = -1;
            for (Linha l : linhas) {
                int h = l.tipo() == 5 ? 5 : 10;
                // Skip lines outside the visible area
                if (yy + h < rect[1] || yy > rect[1] + rect[3]) {
                    yy += h;
                    continue;
                }
                switch (l.tipo()) {
                    case 0 -> {
                        p.texto(l.a(), rect[0], yy + 1, l.corA());
                        int ew = largura(l.a());
                        int dw = l.b() == null ? 0 : largura(l.b()) + 4;
                        p.fill(rect[0] + ew + 4, yy + 5, rect[0] + rect[2] - 4 - dw, yy + 6, LinhagemPincel.alpha(4876409, 0.4F));
                        if (l.b() != null) p.texto(l.b(), rect[0] + rect[2] - 4, yy + 1, l.corB(), false, 2);
                    }
                    case 1 -> {
                        // secIdx counts stat rows: 0 is the main stat, then the secondaries in
                        // order, then any rival-only rows.
                        secIdx++;
                        float ink = 0.0F;
                        // After a reroll, stat rows after the first glow one after another, 60 ms
                        // apart, each fading over 380 ms.
                        if (respF != null && secIdx > 0) {
                            ink = 1F - clamp01((agora - respF.t0() - secIdx * 60) / 380.0);
                        }
                        // After a reveal, the row whose index equals the number of secondaries,
                        // the last secondary, glows for 650 ms.
                        if (revelaF != null && secIdx == (pv.secundarias() == null ? 0 : pv.secundarias().size())) {
                            ink = 1F - clamp01((agora - revelaF.t0()) / 650.0);
                        }
                        if (l.icone() != null) alvoCorpo(rect, yy, l.icone());
                        int yf = yy;
                        float fk = ink;
                        if (ink > 0) p.somando(() -> p.plate(rect[0] - 2, yf - 1, rect[2] - 2, 10, 2, LinhagemPincel.alpha(-7024670, 0.3F * fk)));
                        ArtefatosIcones.desenhar(g, ArtefatosIcones.stat(l.icone().substring(2), true),
                                rect[0], yy - 1, 9.0F, p.ga * (l.forte() ? 1F : 0.85F));
                        int ld = l.b() == null ? 0 : largura(l.b());
                        p.texto(caber(l.a(), rect[2] - 16 - ld - 8), rect[0] + 12, yy, l.corA(), l.forte(), 0);
                        if (l.b() != null) p.texto(l.b(), rect[0] + rect[2] - 4, yy, l.corB(), l.forte(), 2);
                    }
                    case 2 -> {
                        if (l.forte()) {
                            p.texto(l.a(), rect[0], yy, l.corA(), true, 0);
                        } else {
                            int xx = rect[0];
                            // Non-bold text is drawn piece by piece so words with digits or
                            // all-caps words stand out.
                            Matcher pm = PALAVRAS.matcher(l.a());
                            while (pm.find()) {
                                String pal = pm.group();
                                p.texto(pal, xx, yy, palavraForte(pal) ? LinhagemPincel.mix(l.corA(), -1774093, 0.7F) : l.corA());
                                xx += largura(pal);
                            }
                        }
                    }
                    case 3 -> {
                        String id = l.icone().substring(2);
                        alvoCorpo(rect, yy, l.icone());
                        ArtefatosClienteEstado.ConjuntoView prog = this.m.progresso(id);
                        ArtefatosIcones.desenhar(g, ArtefatosIcones.conjunto(id, this.m.familia(id),
                                prog != null && prog.pecas() > 0), rect[0] - 1, yy - 2, 11.0F, p.ga);
                        int ld = largura(l.b());
                        p.texto(caber(l.a(), rect[2] - 18 - ld - 6), rect[0] + 12, yy, l.corA(), true, 0);
                        p.texto(l.b(), rect[0] + rect[2] - 4, yy, l.corB(), false, 2);
                    }
                    case 4 -> {
                        ArtefatosIcones.desenhar(g, ArtefatosIcones.ui("bloqueado"), rect[0] + 1, yy, 7.0F, p.ga * 0.7F);
                        p.texto(caber(l.a(), rect[2] - 16), rect[0] + 12, yy, l.corA());
                    }
                    case 6 -> p.texto(caber(l.a(), rect[2] - 16), rect[0] + 12, yy, l.corA());
                    case 7 -> {
                        // icone holds "xx:tipo|conjunto|uuid", uuid empty when not equipped
                        String[] pc = l.icone().substring(2).split("\\|", -1);
                        boolean equipada = pc.length > 2 && !pc[2].isEmpty();
                        ArtefatosIcones.desenhar(g, ArtefatosIcones.peca(pc[0], pc[1], equipada),
                                rect[0], yy - 1, 9.0F, p.ga * (equipada ? 1F : 0.55F));
                        int ld = largura(l.b());
                        p.texto(caber(l.a(), rect[2] - 16 - ld - 8), rect[0] + 12, yy, l.corA(), l.forte(), 0);
                        p.texto(l.b(), rect[0] + rect[2] - 4, yy, l.corB(), l.forte(), 2);
                        // The third field holds the best owned piece's uuid, so an owned piece
                        // (equipped or in the bag) links to 'peca:<uuid>' and a missing one to
                        // 'pc:set|type'.
                        alvoCorpo(rect, yy, equipada ? "peca:" + pc[2] : "pc:" + pc[0] + "|" + pc[1]);
                    }
                    default -> {}
                }
                yy += h;
            }
        });

        // Scrollbar
        if (maxRol > 0) {
            // Thumb height proportional to visible over total, at least 8.
            int barH = Math.max(8, Math.round((float) (rect[3] * rect[3]) / total));
            int barY = rect[1] + Math.round((float) ((rect[3] - barH) * off) / maxRol);
            p.fill(rect[0] + rect[2] - 1, rect[1], rect[0] + rect[2], rect[1] + rect[3], LinhagemPincel.alpha(-7561812, 0.15F));
            p.fill(rect[0] + rect[2] - 2, barY, rect[0] + rect[2], barY + barH, LinhagemPincel.alpha(-1325720, 0.7F));
        }
    }

    /**
     * Detail for a selected empty slot: generic icon, type and family names, how many bag pieces
     * of this type exist, and the disabled button row.
     */
    private void slotVazio(LinhagemPincel p, GuiGraphics g) {
        tituloPainel(p, R.cabDir, t("artefatos.ui.slot.vazio", nomeTipo(this.slotSel)), R.cabDir[2] - 8, -1774093);
        int[] ic = R.icone;
        p.plate(ic[0], ic[1], ic[2], ic[3], 4, -804185565);
        ArtefatosIcones.desenhar(g, ArtefatosIcones.pecaGenerica(this.slotSel, false),
                ic[0] + ic[2] * 0.12F, ic[1] + ic[3] * 0.12F, ic[2] * 0.76F, 0.6F * p.ga);
        p.focusRing(ic[0], ic[1], ic[2], ic[3], 4, LinhagemPincel.alpha(-12429982, 0.8F));

        int[] tx = R.cabecalhoTexto;
        ArtefatosClienteEstado.SlotDef sd = this.m.slot(this.slotSel);
        // Ornamental slots are labelled with the relic family name, others with the school name,
        // when that key exists.
        String escola = sd != null && tem("artefatos.familia." + ("ornamental".equals(sd.familia()) ? "reliquia" : "escola"))
                ? t("artefatos.familia." + ("ornamental".equals(sd.familia()) ? "reliquia" : "escola")) : "";
        p.texto(caber(nomeTipo(this.slotSel), tx[2]), tx[0], tx[1] + 1, -1774093, true, 0);
        p.texto(caber(escola, tx[2]), tx[0], tx[1] + 12, -7561812);

        int tem = this.m.naBolsaDoTipo(this.slotSel);
        String dica = tem > 0 ? t("artefatos.ui.pecas", Integer.valueOf(tem)) : t("artefatos.ui.vazio.colecao");
        int[] cp = R.corpo;
        List<String> ls = ArtefatosLayout.quebrar(this::largura, dica, cp[2] - 6);
        for (int i = 0; i < ls.size(); i++) {
            p.texto(ls.get(i), cp[0], cp[1] + 2 + i * 10, tem > 0 ? -1774093 : -7561812);
        }
        botoes(p, null, agora(), 0.0F);
    }

    /**
     * Builds the five buttons in fixed order (principal, evoluir, revelar, rerrolar, desmontar)
     * with enabled state and reason; every button is disabled while a request is pending. Without
     * a piece, all five are disabled placeholders.
     */
    private List<Botao> botoesDe(ArtefatosClienteEstado.PecaView peca) {
        List<Botao> lista = new ArrayList<>();
        if (peca == null) {
            lista.add(new Botao("principal", t("artefatos.ui.acao.equipar"), List.of(), false, null, -1325720));
            for (String id : new String[]{"evoluir", "revelar", "rerrolar", "desmontar"}) {
                lista.add(new Botao(id, t("artefatos.ui.acao." + id), List.of(), false, null, -1325720));
            }
            return lista;
        }
        boolean equipada = m.equipada(peca);
        boolean bloqueio = bloqueioCombate();
        boolean ocupado = pendente != null;

        // The main button reads 'trocar' when another piece already occupies this piece's type
        // slot.
        ArtefatosClienteEstado.PecaView trocada = equipada ? null : m.equipadaNo(peca.tipo());
        String rotuloPrincipal = equipada ? t("artefatos.ui.acao.remover")
                : trocada != null ? t("artefatos.ui.acao.trocar") : t("artefatos.ui.acao.equipar");
        lista.add(new Botao("principal", rotuloPrincipal, List.of(), !bloqueio && !ocupado,
                bloqueio ? t("artefatos.ui.motivo.em_combate") : null,
                equipada ? -7561812 : -1325720));

        ArtefatosClienteEstado.Custos c = peca.custos();
        // Evolve reason: max level first, then the first short cost, then the economy check when
        // any non-fragment currency is charged.
        String motivoEvoluir = peca.nivel() >= peca.nivelMax() ? t("artefatos.ui.motivo.nivel_maximo")
                : faltam(c == null ? List.of() : c.evoluir());
        if (motivoEvoluir == null && !m.v.economiaDisponivel()
                && externo(c == null ? List.of() : c.evoluir())) {
            motivoEvoluir = t("artefatos.ui.motivo.economia");
        }
        // The shift label with the level count appears only when evolving is allowed.
        int podeLevar = motivoEvoluir == null && shift() ? niveisShift(peca) : 1;
        String rotuloEvoluir = podeLevar > 1 ? t("artefatos.ui.acao.evoluir.vezes", podeLevar)
                : t("artefatos.ui.acao.evoluir");
        lista.add(new Botao("evoluir", rotuloEvoluir, c == null ? List.of() : c.evoluir(),
                motivoEvoluir == null && !ocupado, motivoEvoluir, -1325720));

        // With no reveal available, the reason tells when the next one unlocks.
        String motivoRevelar = peca.revelacoesDisponiveis() <= 0 ? motivoRevelar(peca)
                : faltam(c == null ? List.of() : c.revelar());
        if (motivoRevelar == null && !m.v.economiaDisponivel()
                && externo(c == null ? List.of() : c.revelar())) {
            motivoRevelar = t("artefatos.ui.motivo.economia");
        }
        lista.add(new Botao("revelar", t("artefatos.ui.acao.revelar"), c == null ? List.of() : c.revelar(),
                motivoRevelar == null && !ocupado, motivoRevelar, -7024670));

        String motivoRerrolar = peca.secundarias() == null || peca.secundarias().isEmpty()
                ? t("artefatos.ui.motivo.sem_rerrolar")
                : faltam(c == null ? List.of() : c.rerrolar());
        if (motivoRerrolar == null && !m.v.economiaDisponivel()
                && externo(c == null ? List.of() : c.rerrolar())) {
            motivoRerrolar = t("artefatos.ui.motivo.economia");
        }
        boolean confirmarRerrolar = confirmando != null && confirmando.acao().equals("rerrolar")
                && peca.uuid().equals(confirmando.peca());
        // A piece with a pending stabilizer choice turns reroll into a 'pending' button that
        // reopens the card, enabled even when costs are short.
        if (peca.uuid().equals(ArtefatosSyncS2C.Estabilizador.pecaDaEscolha())) {
            lista.add(new Botao("rerrolar", t("realidades.artefatos.estabilizador.pendente"),
                    List.of(), !ocupado, null, -2065153));
        } else {
            // Tint is the confirmation color while armed, the stabilizer color while stabilizers
            // remain, otherwise the default.
            lista.add(new Botao("rerrolar",
                    confirmarRerrolar ? t("artefatos.ui.confirmar.curto") : t("artefatos.ui.acao.rerrolar"),
                    c == null ? List.of() : c.rerrolar(), motivoRerrolar == null && !ocupado,
                    motivoRerrolar, confirmarRerrolar ? -1336451
                            : ArtefatosSyncS2C.Estabilizador.quantidade() > 0 ? -2065153 : -1325720));
        }

        // Dismantling is blocked for equipped or locked pieces; its single cost entry is a
        // '+fragmentos' gain that botao draws as '+N'.
        String motivoDesmontar = equipada ? t("artefatos.ui.motivo.equipada")
                : peca.bloqueada() ? t("artefatos.ui.motivo.travada") : null;
        boolean confirmarDesmontar = confirmando != null && confirmando.acao().equals("desmontar")
                && peca.uuid().equals(confirmando.peca());
        long fragmentos = c == null ? 0L : c.fragmentosAoDesmontar();
        lista.add(new Botao("desmontar", confirmarDesmontar ? t("artefatos.ui.confirmar.curto")
                : t("artefatos.ui.acao.desmontar"),
                List.of(new ArtefatosClienteEstado.Custo("+fragmentos", Long.toString(fragmentos), true)),
                motivoDesmontar == null && !ocupado, motivoDesmontar, -1336451));
        return lista;
    }

    /**
     * Reason when no reveal is available: the first value from ArtefatosDica.ocultas when
     * positive, otherwise the level of the next reveal, or 'all revealed' once that passes max.
     * Example: step 4, 2 reveals done, max 20 gives level 12.
     */
    private String motivoRevelar(ArtefatosClienteEstado.PecaView peca) {
        List<Integer> ocultas = ArtefatosDica.ocultas(m, peca);
        if (!ocultas.isEmpty() && ocultas.get(0) > 0) {
            return t("artefatos.ui.motivo.sem_revelacao", ocultas.get(0));
        }
        int gate = Math.max(1, m.niveisPorRevelacao());
        int proxima = (peca.revelacoesFeitas() + 1) * gate;
        return proxima > peca.nivelMax() ? t("artefatos.ui.motivo.revelado")
                : t("artefatos.ui.motivo.sem_revelacao", proxima);
    }

    /**
     * First insufficient cost as a 'need N more' message, at least 1; currencies whose balance is
     * unknown are skipped. Example: 1000 fragments needed with 650 held gives 350.
     */
    private String faltam(List<ArtefatosClienteEstado.Custo> custos) {
        for (ArtefatosClienteEstado.Custo c : custos) {
            if (c.suficiente()) {
                continue;
            }
            long quantia = parse(c.quantia());
            if ("fragmentos".equals(c.moeda())) {
                return t("artefatos.ui.motivo.fragmentos",
                        formatar(Math.max(1L, quantia - m.v.fragmentos())));
            }
            Long possui = ArtefatosClienteEstado.saldo(c.moeda());
            if (possui != null) {
                return t("artefatos.ui.motivo.moeda",
                        formatar(Math.max(1L, quantia - possui)), nomeMoeda(c.moeda()));
            }
        }
        return null;
    }

    private boolean shift() {
        return auditShift != null ? auditShift : Screen.m_96638_();
    }

    /**
     * Levels a 10-level evolve would reach, at least 1.
     */
    private int niveisShift(ArtefatosClienteEstado.PecaView peca) {
        ArtefatosRegras.Plano plano = ArtefatosClienteEstado.planoEvoluir(peca, 10);
        return plano == null ? 1 : Math.max(1, plano.niveis());
    }

    private String nomeMoeda(String id) {
        return tem("artefatos.moeda." + id) ? t("artefatos.moeda." + id) : id;
    }

    private static int corMoeda(String id) {
        return "essencias".equals(id) ? -10232400
                : "zeni".equals(id) ? -1521033
                : "fragmentos".equals(id) ? -1325720 : -7024670;
    }

    /**
     * Fragments come from the view; other currencies from the client state, null when unknown.
     */
    private Long saldoDe(String moeda) {
        return "fragmentos".equals(moeda) ? Long.valueOf(m.v.fragmentos())
                : ArtefatosClienteEstado.saldo(moeda);
    }

    /**
     * Currency-specific key first, else the generic message with the currency name.
     */
    private String insuficiente(String moeda) {
        return tem("artefatos.ui.insuficiente." + moeda)
                ? t("artefatos.ui.insuficiente." + moeda)
                : t("artefatos.ui.insuficiente", nomeMoeda(moeda));
    }

    /**
     * Sums costs per currency in first-seen order, skipping gains (ids starting with '+').
     * Duplicates add: zeni 100 and zeni 50 give zeni 150.
     */
    private static Map<String, Long> mapa(List<ArtefatosClienteEstado.Custo> custos) {
        Map<String, Long> out = new LinkedHashMap<>();
        if (custos != null) {
            for (ArtefatosClienteEstado.Custo c : custos) {
                if (!c.moeda().startsWith("+")) {
                    out.merge(c.moeda(), parse(c.quantia()), Long::sum);
                }
            }
        }
        return out;
    }

    /**
     * True when any cost uses a currency other than fragments.
     */
    private static boolean externo(List<ArtefatosClienteEstado.Custo> custos) {
        for (ArtefatosClienteEstado.Custo c : custos) {
            if (!"fragmentos".equals(c.moeda())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Lenient parse: null becomes 0, spaces are trimmed, anything unparsable is 0.
     */
    private static long parse(String s) {
        try {
            return Long.parseLong(s == null ? "0" : s.trim());
        } catch (NumberFormatException e) {
            return 0L;
        }
    }

    /**
     * Pairs the five buttons with R.principal and the four R.secundarias rectangles by index.
     */
    private void botoes(LinhagemPincel g, ArtefatosClienteEstado.PecaView peca, long agora, float pt) {
        List<Botao> bs = botoesDe(peca);
        int[][] rects = new int[5][];
        rects[0] = R.principal;
        for (int i = 0; i < 4; i++) {
            rects[i + 1] = R.secundarias[i];
        }
        for (int i = 0; i < bs.size() && i < 5; i++) {
            botao(g, rects[i], bs.get(i), i, peca, agora, pt);
        }
    }

    /**
     * Draws one action button. While its own request is pending (same piece, same action code) the
     * label becomes 'pedindo' and costs are hidden. Other buttons show cost icons, or a '+N' gain,
     * on the right only if label and costs fit; a disabled button with a reason gets a lock glyph
     * and its label moves right.
     */
    private void botao(LinhagemPincel g, int[] r, Botao b, int idx,
                       ArtefatosClienteEstado.PecaView peca, long agora, float pt) {
        String chave = "acao:" + b.id();
        boolean foco = teclado && zona == 2 && focoAcao == idx;
        float hv = anim(chave, b.ativo() && (chave.equals(hover) || foco) ? 1f : 0f, pt, 18f);
        boolean dono = pendente != null && peca != null && peca.uuid().equals(pendente.peca())
                && acaoDe(b.id(), peca) == pendente.acao();

        g.button(r[0], r[1], r[2], r[3], hv, false, b.ativo(), b.tint());
        if (b.ativo() && idx == 0) {
            g.plate(r[0], r[1], r[2], r[3], Math.min(4, r[3] / 3),
                    LinhagemPincel.alpha(b.tint(), 0.06f + 0.06f * hv));
            g.halo(r[0] + r[2] / 2f, r[1] + r[3], r[2] * 0.45f, 5f, b.tint(), 0.20f + 0.20f * hv);
        }

        String rotulo = dono ? t("artefatos.ui.acao.pedindo") : b.rotulo();
        int ty = r[1] + (r[3] - 8) / 2 + (r[3] > 15 ? 1 : 0);
        int cor = b.ativo()
                ? hv > 0.01f ? -1774093 : LinhagemPincel.mix(-1774093, -7561812, 0.25f)
                : LinhagemPincel.alpha(-7561812, 0.6f);

        if (idx == 0) {
            g.texto(caber(rotulo, r[2] - 8), r[0] + r[2] / 2, ty, cor, b.ativo(), 1);
            return;
        }

        int custoW = 0;
        List<ArtefatosClienteEstado.Custo> custos = b.custos();
        if (!R.compacto && !dono && peca != null && custos != null && !custos.isEmpty()) {
            ArtefatosClienteEstado.Custo um = custos.get(0);
            if (um.moeda().startsWith("+")) {
                String ganho = "+" + abreviar(parse(um.quantia()));
                int gw = largura(ganho);
                custoW = gw + 12;
                if (largura(rotulo) + custoW + 12 <= r[2]) {
                    int gx = r[0] + r[2] - 5 - gw;
                    g.texto(ganho, gx, ty, b.ativo()
                            ? LinhagemPincel.clarear(-1325720, 0.25f)
                            : LinhagemPincel.alpha(-7561812, 0.6f));
                    ArtefatosIcones.desenhar(g.g, ArtefatosIcones.moeda(um.moeda().substring(1)),
                            gx - 10, ty - 1, 9f, g.ga * (b.ativo() ? 1f : 0.6f));
                } else {
                    custoW = 0;
                }
            } else {
                // Each cost icon takes 10 pixels, 9 plus a gap.
                custoW = custos.size() * 10 + 1;
                if (largura(rotulo) + custoW + 12 <= r[2]) {
                    int cx = r[0] + r[2] - 5;
                    for (int i = custos.size() - 1; i >= 0; i--) {
                        ArtefatosClienteEstado.Custo c = custos.get(i);
                        cx -= 9;
                        // Icons of short costs are tinted; the final alpha multiplies the color's
                        // own alpha by the painter's global alpha.
                        int cc = c.suficiente()
                                ? LinhagemPincel.alpha(0xFFFFFF, b.ativo() ? 1f : 0.6f)
                                : LinhagemPincel.alpha(-1336451, b.ativo() ? 1f : 0.75f);
                        ArtefatosIcones.desenhar(g.g, ArtefatosIcones.moeda(c.moeda()),
                                cx, ty - 1, 9f, 9f, ChampionsMenuTheme.alpha(cc, g.ga * ((cc >>> 24) / 255f)));
                        cx -= 1;
                    }
                } else {
                    custoW = 0;
                }
            }
        }
        if (!b.ativo() && b.motivo() != null && !dono) {
            g.cadeado(r[0] + 5, ty, LinhagemPincel.alpha(-7561812, 0.75f));
        }
        int tx = r[0] + (b.ativo() || b.motivo() == null || dono ? 6 : 13);
        g.texto(caber(rotulo, r[0] + r[2] - tx - custoW - 4), tx, ty, cor, b.ativo(), 0);
    }

    /**
     * Short amounts: 1,240,000 gives '1.2M', 2,000,000 gives '2M', 15,300 gives '15.3k'; below
     * 10,000 the full dotted form is used, such as '9.999'.
     */
    private static String abreviar(long v) {
        if (v >= 1_000_000) {
            return String.format(Locale.ROOT, "%.1fM", v / 1e6).replace(".0M", "M");
        }
        if (v >= 10_000) {
            return String.format(Locale.ROOT, "%.1fk", v / 1e3).replace(".0k", "k");
        }
        return formatar(v);
    }

    // Action code sent to the server for each button id.
    private byte acaoDe(String id, ArtefatosClienteEstado.PecaView peca) {
        // principal maps to 2 for an equipped piece, 1 otherwise; an unknown id gives -1, which
        // matches no pending action.
        return switch (id) {
            case "principal" -> peca != null && m.equipada(peca) ? (byte) 2 : (byte) 1;
            case "evoluir" -> (byte) 3;
            case "revelar" -> (byte) 4;
            case "rerrolar" -> (byte) 5;
            case "desmontar" -> (byte) 6;
            default -> (byte) -1;
        };
    }

    /**
     * Runs a button for the selected piece: disabled buttons play a sound and toast their reason;
     * reroll and dismantle need a second press on the same piece within 3 s; stabilizer state can
     * redirect a reroll to the choice card. lote selects the 10-level evolve.
     */
    private void acionar(String chave, boolean lote) {
        ArtefatosClienteEstado.PecaView peca = selecionada();
        if (peca == null) {
            som(MainSounds.PIP_MENU);
            return;
        }
        Botao b = null;
        for (Botao x : botoesDe(peca)) {
            if (x.id().equals(chave)) {
                b = x;
            }
        }
        if (b == null) {
            return;
        }
        if (!b.ativo()) {
            som(MainSounds.PIP_MENU);
            if (b.motivo() != null) {
                aviso(b.motivo());
            }
            return;
        }
        switch (chave) {
            case "principal" -> enviar(m.equipada(peca) ? (byte) 2 : (byte) 1, peca, "");
            case "evoluir" -> enviar((byte) 3, peca, lote ? "10" : "1");
            case "revelar" -> enviar((byte) 4, peca, "");
            case "rerrolar", "desmontar" -> {
                boolean rer = chave.equals("rerrolar");
                if (rer && peca.uuid().equals(ArtefatosSyncS2C.Estabilizador.pecaDaEscolha())) {
                    abrirEscolha(peca.uuid());
                    return;
                }
                int estabs = rer ? ArtefatosSyncS2C.Estabilizador.quantidade() : 0;
                String comEscolha = ArtefatosSyncS2C.Estabilizador.pecaDaEscolha();
                // With stabilizers left and another piece still waiting for a choice, that card
                // opens instead of a new reroll; holding shift skips this.
                if (estabs > 0 && !lote && !comEscolha.isEmpty() && m.peca(comEscolha) != null) {
                    confirmando = null;
                    abrirEscolha(comEscolha);
                    aviso(t("realidades.artefatos.estabilizador.outra"));
                    return;
                }
                // A second press on the same armed action and piece sends it; the reroll uses a
                // stabilizer unless shift is held.
                if (confirmando != null && confirmando.acao().equals(chave)
                        && peca.uuid().equals(confirmando.peca())) {
                    confirmando = null;
                    enviar(rer ? (byte) 5 : (byte) 6,
                            peca, estabs > 0 && !lote ? "estab" : "");
                } else {
                    // The first press only arms the action and explains what will happen.
                    confirmando = new Confirmacao(chave, peca.uuid(), agora());
                    long ganho = peca.custos() == null ? 0L : peca.custos().fragmentosAoDesmontar();
                    aviso(!rer ? t("artefatos.ui.confirmar.desmontar", formatar(ganho))
                            : estabs > 0
                            ? t("realidades.artefatos.estabilizador.confirmar", estabs)
                            : t("artefatos.ui.confirmar.rerrolar"));
                    som(MainSounds.PIP_MENU);
                }
            }
            default -> {
            }
        }
    }

    /**
     * Geometry of the centred choice card: two equal columns with a button under each, a close box
     * and a footer line, sized for 1 to 8 stat rows. Example: width 500 and 5 rows give a 440-wide
     * card, 201-wide and 84-tall columns, and a card 44 + 84 + 8 + 18 + 8 + 10 + 6 = 178 tall.
     */
    static final class EscolhaGeo {
        static final int LINHA = 12;
        static final int MARGEM = 12;
        static final int VAO = 14;
        static final int BOTAO = 18;
        final int[] cartao;
        final int[] colAntiga;
        final int[] colNova;
        final int[] botaoAntiga;
        final int[] botaoNova;
        final int[] fechar;
        final int linhas;
        final int topoLinhas;
        final int rodapeY;

        EscolhaGeo(int w, int h, int maxLinhas) {
            linhas = Math.max(1, Math.min(8, maxLinhas));
            int cartaoW = Math.max(272, Math.min(440, w - 40));
            int colW = (cartaoW - MARGEM * 2 - VAO) / 2;
            int colH = 18 + linhas * LINHA + 6;
            int cartaoH = 44 + colH + 8 + BOTAO + 8 + 10 + 6;
            int x = (w - cartaoW) / 2;
            int y = Math.max(6, (h - cartaoH) / 2);
            cartao = new int[]{x, y, cartaoW, cartaoH};
            int topo = y + 44;
            colAntiga = new int[]{x + MARGEM, topo, colW, colH};
            colNova = new int[]{x + cartaoW - MARGEM - colW, topo, colW, colH};
            int bot = topo + colH + 8;
            botaoAntiga = new int[]{colAntiga[0], bot, colW, BOTAO};
            botaoNova = new int[]{colNova[0], bot, colW, BOTAO};
            fechar = new int[]{x + cartaoW - BOTAO, y + 6, 12, 12};
            topoLinhas = topo + 18;
            rodapeY = bot + BOTAO + 8;
        }
    }

    record LinhaEscolha(String stat, double valor, int melhorias) {
    }

    /**
     * Opens the card for an existing piece, focusing the 'nova' side, dropping any armed
     * confirmation and selecting the piece if needed.
     */
    private void abrirEscolha(String uuid) {
        if (uuid == null || m.peca(uuid) == null) {
            return;
        }
        escolhaAberta = uuid;
        escolhaT = agora();
        escolhaFoco = 1;
        confirmando = null;
        if (!uuid.equals(sel)) {
            sel = uuid;
            slotSel = null;
            rolCorpoAlvo = rolCorpo = 0;
        }
        som(MainSounds.UI_MENU_SWITCH);
    }

    private void fecharEscolha() {
        escolhaAberta = null;
    }

    /**
     * Opens a card requested by a stabilized reroll once the client state names the same piece, or
     * drops the request past its deadline. An open card closes when its piece is no longer the one
     * with a pending choice or is gone, but not while a request is pending.
     */
    private void atualizarEscolha(long agora) {
        String atual = ArtefatosSyncS2C.Estabilizador.pecaDaEscolha();
        if (abrirEscolhaDe != null) {
            if (abrirEscolhaDe.equals(atual)) {
                abrirEscolha(abrirEscolhaDe);
                abrirEscolhaDe = null;
            } else if (agora > abrirEscolhaAte) {
                abrirEscolhaDe = null;
            }
        }
        if (escolhaAberta != null && pendente == null
                && (!escolhaAberta.equals(atual) || m.peca(escolhaAberta) == null)) {
            fecharEscolha();
        }
    }

    /**
     * Old secondaries read from the 'antes' tag of the pending choice, with values recomputed by
     * ArtefatosRegras.valorSecundaria; empty when that tag or the config values are missing.
     */
    private List<LinhaEscolha> antigas() {
        List<LinhaEscolha> out = new ArrayList<>();
        CompoundTag c = ArtefatosSyncS2C.Estabilizador.escolha();
        PecaArtefato antes = c == null ? null : PecaArtefato.de(c.m_128469_("antes"));
        ArtefatosConfig.Values v = ArtefatosClienteEstado.valores();
        if (antes == null || v == null) {
            return out;
        }
        for (PecaArtefato.Secundaria s : antes.secundarias) {
            out.add(new LinhaEscolha(s.stat(),
                    ArtefatosRegras.valorSecundaria(v, antes, s), s.melhorias()));
        }
        return out;
    }

    /**
     * Current secondaries of the piece as the view reports them.
     */
    private static List<LinhaEscolha> novas(ArtefatosClienteEstado.PecaView peca) {
        List<LinhaEscolha> out = new ArrayList<>();
        if (peca == null || peca.secundarias() == null) {
            return out;
        }
        for (ArtefatosClienteEstado.SecView s : peca.secundarias()) {
            out.add(new LinhaEscolha(s.stat(), s.valor(), s.melhorias()));
        }
        return out;
    }

    /** Alvo do ponteiro dentro do cartão de estabilização. */
    private String alvoEscolha(double mx, double my) {
        EscolhaGeo g = escGeo;
        if (g == null) {
            return "esc:fundo";
        }
        // Buttons and columns share an id, so a click anywhere in a column picks that side;
        // outside the card the result is 'esc:fundo', which closes it.
        if (ArtefatosLayout.dentro(g.botaoAntiga, mx, my) || ArtefatosLayout.dentro(g.colAntiga, mx, my)) {
            return "esc:antiga";
        }
        if (ArtefatosLayout.dentro(g.botaoNova, mx, my) || ArtefatosLayout.dentro(g.colNova, mx, my)) {
            return "esc:nova";
        }
        if (ArtefatosLayout.dentro(g.fechar, mx, my)) {
            return "esc:fechar";
        }
        return ArtefatosLayout.dentro(g.cartao, mx, my) ? "esc:cartao" : "esc:fundo";
    }

    /**
     * Sending a side sets the focus to it so its button shows 'pedindo'; ignored while another
     * request is pending.
     */
    private void ativarEscolha(String acao) {
        switch (acao) {
            case "antiga", "nova" -> {
                var p = escolhaAberta == null ? null : m.peca(escolhaAberta);
                if (p == null) {
                    fecharEscolha();
                    return;
                }
                if (pendente != null) {
                    return;
                }

                escolhaFoco = acao.equals("antiga") ? 0 : 1;
                enviar((byte) 5, p, acao.equals("antiga") ? "estab:antiga" : "estab:nova");
                som(MainSounds.PIP_MENU);
            }
            case "fechar", "fundo" -> {
                fecharEscolha();
                som(MainSounds.PIP_MENU);
            }
            default -> {
            }
        }
    }

    /** Navegação de teclado da escolha. */
    private boolean teclaEscolha(int k) {
        // Consumes every key while the card is open: the first group sends the focused side, 256
        // closes, the next two groups move focus to the old (0) or new (1) side, and 258 flips
        // between them.
        switch (k) {
            case 257, 335, 32 -> ativarEscolha(escolhaFoco == 0 ? "antiga" : "nova");
            case 256 -> {
                fecharEscolha();
                som(MainSounds.PIP_MENU);
            }
            case 263, 65 -> {
                if (escolhaFoco != 0) {
                    escolhaFoco = 0;
                    som(MainSounds.PIP_MENU);
                }
            }
            case 262, 68 -> {
                if (escolhaFoco != 1) {
                    escolhaFoco = 1;
                    som(MainSounds.PIP_MENU);
                }
            }
            case 258 -> {
                escolhaFoco = 1 - escolhaFoco;
                som(MainSounds.PIP_MENU);
            }
            default -> {
            }
        }
        teclado = true;
        return true;
    }

    /**
     * Cartão de estabilização: as stats antigas e as novas lado a lado, cada via com
     * o seu botão.
     */
    private void escolha(LinhagemPincel p, GuiGraphics g, long t, float f, boolean still) {
        var peca = m.peca(escolhaAberta);
        if (peca == null) {
            return;
        }
        List<LinhaEscolha> antigas = antigas();
        List<LinhaEscolha> novas = novas(peca);
        escGeo = new EscolhaGeo(W, H, Math.max(antigas.size(), novas.size()));
        float e = still ? 1.0F : cubicOut((t - escolhaT) / 220.0D);
        int[] c = escGeo.cartao;
        int cx = c[0] + c[2] / 2;
        // While a request for this piece is pending, both side buttons are drawn disabled.
        boolean onCofre = pendente != null && peca.uuid().equals(pendente.peca());

        p.fill(0, 0, W, H, LinhagemPincel.alpha(0xFF04070B, 0.6F * e));
        p.comAlfa(e, () -> p.desloca(0, Math.round(8.0F * (1.0F - e)), () -> {
            p.halo(cx, c[1] + 2, c[2] * 0.42F, 12.0F,
                    0xFFE07CFF, 0.22F);
            p.plate(c[0], c[1], c[2], c[3], 7, 0xF40C141D);
            p.focusRing(c[0], c[1], c[2], c[3], 7,
                    LinhagemPincel.alpha(0xFFE07CFF, 0.55F));
            p.fill(c[0] + 9, c[1], c[0] + c[2] - 9, c[1] + 1,
                    LinhagemPincel.alpha(0xFFE07CFF, 0.95F));
            p.texto(caber(t("realidades.artefatos.estabilizador.titulo"), c[2] - 40),
                    cx, c[1] + 9,
                    LinhagemPincel.clarear(0xFFE07CFF, 0.20F), true, 1);

            int rar = m.corRaridade(peca.raridade());
            p.texto(caber(ArtefatosDica.nomePeca(peca.conjunto(), peca.tipo()) + " \u00b7 "
                    + nomeRaridade(peca.raridade()), c[2] - 24), cx, c[1] + 21,
                    LinhagemPincel.clarear(rar, 0.15F), false, 1);
            p.texto(caber(t("realidades.artefatos.estabilizador.restam",
                            ArtefatosSyncS2C.Estabilizador.quantidade()), c[2] - 24),
                    cx, c[1] + 31, LinhagemPincel.alpha(0xFF8C9DAC, 0.9F), false, 1);

            float hf = anim("esc:fechar", "esc:fechar".equals(hover) ? 1.0F : 0.0F, f, 18.0F);
            int[] fx = escGeo.fechar;
            int xc = LinhagemPincel.mix(0xFF8C9DAC, 0xFFE4EDF3, hf);
            // The close X is two diagonals of seven 1-pixel steps.
            for (int i = 0; i < 7; i++) {
                p.fill(fx[0] + 2 + i, fx[1] + 2 + i, fx[0] + 3 + i, fx[1] + 3 + i, xc);
                p.fill(fx[0] + 8 - i, fx[1] + 2 + i, fx[0] + 9 - i, fx[1] + 3 + i, xc);
            }

            // uma coluna para cada via: antigas e novas.
            coluna(p, escGeo, escGeo.colAntiga, escGeo.botaoAntiga, 0,
                    t("realidades.artefatos.estabilizador.antigas"), antigas, novas,
                    t("realidades.artefatos.estabilizador.manter"), 0xFF8C9DAC, onCofre, f);
            coluna(p, escGeo, escGeo.colNova, escGeo.botaoNova, 1,
                    t("realidades.artefatos.estabilizador.novas"), novas, antigas,
                    t("realidades.artefatos.estabilizador.ficar"), 0xFFE07CFF,
                    onCofre, f);

            // seta entre as duas colunas.
            int sx = escGeo.colAntiga[0] + escGeo.colAntiga[2] + 7;
            int sy = escGeo.colAntiga[1] + escGeo.colAntiga[3] / 2;
            for (int i = 0; i < 4; i++) {
                p.fill(sx - 2 + i, sy - 3 + i, sx - 1 + i, sy + 4 - i,
                        LinhagemPincel.alpha(0xFFE07CFF, 0.8F));
            }

            // o rodapé é do cartão, não do pé de uma coluna.
            p.texto(caber(t("realidades.artefatos.estabilizador.rodape"), c[2] - 24), cx,
                    escGeo.rodapeY, LinhagemPincel.alpha(0xFF8C9DAC, 0.85F), false, 1);
        }));
    }

    /**
     * Uma via da comparação: cabeçalho, linhas de stat com o valor à direita e o botão
     * da via. A cor do valor compara com a mesma stat na outra via.
     */
    private void coluna(LinhagemPincel p, EscolhaGeo g, int[] x, int[] y, int lado, String cab,
                        List<LinhaEscolha> linhas, List<LinhaEscolha> outras,
                        String rotuloBotao, int borda, boolean onCofre, float f) {
        // Draws one side. Value color compares against the summed same-stat values on the other
        // side: higher green, lower reddish, equal or absent neutral. Example: new crit 6.2
        // against old 5.0 is green on the new side and reddish on the old.
        String id = lado == 0 ? "esc:antiga" : "esc:nova";
        boolean hov = id.equals(hover) || (teclado && escolhaFoco == lado);
        float k = anim(id, hov ? 1.0F : 0.0F, f, 16.0F);
        int xc = lado == 0 ? LinhagemPincel.mix(0xFF8C9DAC, 0xFFE4EDF3, 0.35F) : borda;
        p.plate(x[0], x[1], x[2], x[3], 4,
                LinhagemPincel.mix(0xD0111A23, 0xE61A2633, k));
        p.focusRing(x[0], x[1], x[2], x[3], 4,
                LinhagemPincel.alpha(xc, 0.35F + 0.5F * k));
        if (k > 0.01F) {
            p.halo(x[0] + x[2] / 2.0F, x[1] + x[3], x[2] * 0.45F, 6.0F, xc, 0.18F * k);
        }
        p.texto(caber(cab, x[2] - 12), x[0] + 6, x[1] + 5,
                lado == 0 ? LinhagemPincel.mix(0xFF8C9DAC, 0xFFE4EDF3, 0.4F + 0.4F * k)
                        : LinhagemPincel.clarear(borda, 0.10F),
                true, 0);
        p.fill(x[0] + 6, x[1] + 15, x[0] + x[2] - 6, x[1] + 16, LinhagemPincel.alpha(xc, 0.35F));

        if (linhas.isEmpty()) {
            p.texto(caber(t("realidades.artefatos.estabilizador.vazia"), x[2] - 12), x[0] + 6,
                    g.topoLinhas + 2, LinhagemPincel.alpha(0xFF8C9DAC, 0.7F), false, 0);
        }
        // Rows beyond g.linhas, at most 8, are not drawn.
        for (int i = 0; i < linhas.size() && i < g.linhas; i++) {
            LinhaEscolha l = linhas.get(i);
            int ry = g.topoLinhas + 2 + i * 12;
            String val = m.valor(l.stat(), l.valor());

            // a mesma stat na outra via define a cor do número.
            Double cmp = null;
            for (LinhaEscolha o : outras) {
                if (o.stat().equals(l.stat())) {
                    cmp = cmp == null ? o.valor() : cmp + o.valor();
                }
            }
            int cor = cmp == null ? LinhagemPincel.mix(0xFF8C9DAC, 0xFFE4EDF3, 0.75F)
                    : l.valor() > cmp + 1.0E-9 ? 0xFF8EDB8C
                    : l.valor() < cmp - 1.0E-9 ? LinhagemPincel.mix(0xFF8C9DAC, 0xFFE58C8C, 0.6F)
                    : LinhagemPincel.mix(0xFF8C9DAC, 0xFFE4EDF3, 0.75F);
            int vw = largura(val);
            String ranhuras = l.melhorias() > 0 ? " " + "▪".repeat(Math.min(5, l.melhorias())) : "";
            p.texto(caber(nomeStat(l.stat()) + ranhuras, x[2] - 18 - vw), x[0] + 6, ry,
                    LinhagemPincel.mix(0xFF8C9DAC, 0xFFE4EDF3, 0.55F + 0.2F * k), false, 0);
            p.texto(val, x[0] + x[2] - 6, ry, cor, false, 2);
        }

        p.button(y[0], y[1], y[2], y[3], k, hov && teclado, !onCofre,
                lado == 0 ? 0xFFEBC568 : borda);
        p.texto(caber(onCofre && escolhaFoco == lado ? t("artefatos.ui.acao.pedindo") : rotuloBotao, y[2] - 10),
                y[0] + y[2] / 2, y[1] + (y[3] - 8) / 2 + 1,
                onCofre ? LinhagemPincel.alpha(0xFF8C9DAC, 0.6F)
                        : k > 0.01F ? 0xFFE4EDF3 : LinhagemPincel.mix(0xFFE4EDF3, 0xFF8C9DAC, 0.25F), true, 1);
    }

    /** Avisos flutuantes dos eventos recentes, cada um perto do ponto que mudou. */
    private void eventos(LinhagemPincel p, long t, boolean still) {
        List<ArtefatosClienteEstado.SlotDef> vis = m.slotsVisuais;
        for (Evento e : eventos) {
            if (e.texto() == null || e.tipo().equals("desperto")) {
                continue;
            }
            long age = t - e.t0();
            // Staggered currency labels have a start time ahead of now and stay hidden until it
            // passes.
            if (age < 0L || age > 1300L) {
                continue;
            }
            // Fades in over 140 ms, holds, and fades out from 900 to 1300 ms; non-slot labels also
            // rise up to 8 pixels.
            float al = age < 140L ? age / 140.0F : (age > 900L ? 1.0F - (age - 900L) / 400.0F : 1.0F);
            int rise = still ? 0 : Math.round(8.0F * cubicOut(age / 1300.0D));

            // cada evento aparece perto de onde a mudança aconteceu.
            int x, y;
            // Position by tipo: beside the slot, under the fragment readout, stacked above the
            // cost strip by rank, or above the detail icon.
            if (e.tipo().equals("slot")) {
                int col = -1;
                for (int i = 0; i < vis.size(); i++) {
                    if (vis.get(i).id().equals(e.slot())) {
                        col = i;
                    }
                }
                if (col < 0 || col >= R.slots.length) {
                    continue;
                }
                int[] s = R.slots[col];
                int w0 = largura(e.texto()) + 10;
                boolean esq = s[0] + s[2] / 2 < R.esquerda[0] + R.esquerda[2] / 2;
                x = esq ? s[0] + s[2] - 6 + w0 / 2 : s[0] + 6 - w0 / 2;
                y = s[1] - 3;
            } else if (e.tipo().equals("fragmentos") && rFragmentos != null) {
                x = rFragmentos[0] + rFragmentos[2] / 2;
                y = rFragmentos[1] + 14;
            } else if (e.tipo().equals("moeda")) {
                // acima da faixa, empilhado pelo índice guardado no slot do evento.
                if (R.faixa == null || codice) {
                    continue;
                }
                x = R.faixa[0] + R.faixa[2] - 40;
                y = R.faixa[1] - 13 - 13 * (int) parse(e.slot());
            } else {
                x = R.icone[0] + R.icone[2] / 2;
                y = R.icone[1] - 2;
            }
            int w = largura(e.texto()) + 10;
            // Labels stay at least 4 pixels inside the screen horizontally.
            x = Math.max(4, Math.min(W - w - 4, x - w / 2));
            float dy = e.tipo().equals("slot") ? 0 : rise;
            final int fx = x;
            final int fy = (int) (y - dy);
            final int fw = w;
            final float fal = al;
            p.comAlfa(fal, () -> {
                p.plate(fx, fy, fw, 12, 3, LinhagemPincel.alpha(0x0B131C, 0.9F));
                p.focusRing(fx, fy, fw, 12, 3, LinhagemPincel.alpha(e.cor(), 0.75F));
                p.texto(e.texto(), fx + fw / 2, fy + 2, LinhagemPincel.clarear(e.cor(), 0.25F), true, 1);
            });
        }
    }

    /** Título de peça desperta com o texto do evento por baixo. */
    private void tituloDesperto(LinhagemPincel p, long t, boolean still) {
        // Shown for 2.2 s: fades in over 200 ms while rising 6 pixels, holds, and fades out over
        // the last 400 ms; it clears desperto once done.
        long age = t - desperto.t0();
        if (age > 2200L) {
            desperto = null;
            return;
        }
        float al = age < 200L ? cubicOut(age / 200.0D) : (age > 1800L ? 1.0F - (age - 1800L) / 400.0F : 1.0F);
        int rise = still ? 0 : Math.round(6.0F * (1.0F - cubicOut(age / 200.0D)));
        String top = t("artefatos.ui.feedback.desperto");
        float s = 2.0F;
        int tw = p.larguraTitulo(top, s);
        int TITULO = java.lang.Math.round(8.0F * ChampionsTitleText.snap(s));
        int cx = W / 2;

        // selo centralizado, com a largura do maior dos dois textos.
        int bw = Math.max(tw, largura(desperto.texto())) + 20;
        int bx = cx - bw / 2;
        int by = R.esquerda[1] + 34 + rise;
        p.comAlfa(al, () -> {
            p.plate(bx, by - 4, bw, TITULO + 20, 4,
                    LinhagemPincel.alpha(0x101B27, 0.9F));
            p.focusRing(bx, by - 4, bw, TITULO + 20, 4,
                    LinhagemPincel.alpha(0xFFEBC568, 0.6F));
        });
        p.titulo(top, cx - tw / 2.0F, by, s, 0xFFE4EDF3, al,
                desperto.cor());
        p.comAlfa(al, () -> p.texto(desperto.texto(), cx, by + TITULO + 4,
                LinhagemPincel.clarear(desperto.cor(), 0.25F), true, 1));
    }

    /** Resumo dos bônus aplicados, no topo da tela. */
    private void resumoAplicado(LinhagemPincel p, long now) {
        // Fades in over the first 6% of 3.4 s and out over the last 12%.
        float t = (now - bonusResumoT) / 3400.0F;
        float al = t < 0.06F ? t / 0.06F : (t > 0.88F ? (1.0F - t) / 0.12F : 1.0F);
        String hd = t("artefatos.ui.stats.updated");
        String body = caber(bonusResumo, java.lang.Math.min(W - 60, 450));
        int w = java.lang.Math.max(largura(hd), largura(body)) + 24;
        int x = (W - w) / 2;
        p.comAlfa(al, () -> {
            p.plate(x, 50, w, 29, 3, 0xF0101B27);
            p.focusRing(x, 50, w, 29, 3, LinhagemPincel.alpha(0xFFEBC568, 0.6F));
            p.fill(x + 2, 76, x + w - 2, 77, LinhagemPincel.alpha(0xFFEBC568, 0.45F));

            p.texto(hd, W / 2, 55, 0xFFEBC568, true, 1);
            p.texto(body, W / 2, 66, 0xFFE4EDF3, false, 1);
        });
    }

    private void toast(LinhagemPincel p, long now) {
        // Fades in over the first 8% of 2.6 s and out over the last 15%.
        float t = (now - toastT) / 2600.0F;
        float al = t < 0.08F ? t / 0.08F : (t > 0.85F ? (1.0F - t) / 0.15F : 1.0F);
        String txt = caber(toastTxt, W - 40);
        int w = largura(txt) + 16;
        p.comAlfa(al, () -> {
            p.plate((W - w) / 2, 56, w, 16, 3, 0xF0101B27);
            p.focusRing((W - w) / 2, 56, w, 16, 3, LinhagemPincel.alpha(0xFFEBC568, 0.5F));
            p.texto(txt, W / 2, 60, 0xFFE4EDF3, false, 1);
        });
    }

    /** Legenda de teclas no rodapé esquerdo. */
    private void dicas(LinhagemPincel p) {
        // The key legend is drawn only when the UI is at least 400 tall; entries stop at the first
        // one that would pass the right edge, and the códice uses its own set of hints.
        if (H < 400) {
            return;
        }
        int y = H - 50;
        int x = R.esquerda[0];
        String[][] dicas = {
                {"ESC", "artefatos.ui.dica.voltar"},
                {"mouse", "artefatos.ui.dica.selecionar"},
                {"\u2190 \u2192 \u2191 \u2193", "artefatos.ui.dica.navegar"},
                {"TAB", "artefatos.ui.dica.painel"},
                {"ENTER", "artefatos.ui.dica.equipar"},
                {"Q E", "artefatos.ui.dica.familia"},
                {"C", "artefatos.ui.dica.conjuntos"},};
        if (codice) {
            dicas = new String[][]{
                    {"ESC", "artefatos.ui.dica.voltar"},
                    {"mouse", "artefatos.ui.dica.selecionar"},
                    {"\u2191 \u2193", "artefatos.ui.dica.navegar"},
                    {"TAB", "artefatos.ui.dica.buscar"},
                    {"ENTER", "artefatos.ui.codice.ver"},
                    {"Q E", "artefatos.ui.dica.familia"},
                    {"C", "artefatos.ui.dica.colecao"},};
        }
        for (String[] da : dicas) {
            int dw = (da[0].equals("mouse") ? 15 : largura(da[0]) + 10) + largura(t(da[1]));
            if (x + dw > W - 8) {
                break;
            }

            // a tecla do mouse é um glifo desenhado à mão.
            if (da[0].equals("mouse")) {
                p.plate(x, y - 2, 11, 12, 2, 0xD5192937);           // pastilha
                p.fill(x + 3, y, x + 8, y + 7, 0xFF8C9DAC);       // corpo do mouse
                p.fill(x + 5, y, x + 6, y + 3, 0xFF0B1218);      // divisão entre os botões
                p.fill(x + 3, y + 3, x + 8, y + 4, 0xFF0B1218);  // base dos botões
                x += 15;
            } else {
                int kw = largura(da[0]) + 6;
                p.plate(x, y - 2, kw, 12, 2, 0xD5192937);
                p.texto(da[0], x + 3, y, 0xFF8C9DAC);
                x += kw + 4;
            }
            p.texto(t(da[1]), x, y, 0xFF5E6E7C);
            x += largura(t(da[1])) + 12;
        }
    }

    /**
     * Grid pieces and occupied slots get the rich ArtefatosDica tooltip with compare deltas; other
     * hover ids get a text tooltip from textoDica, wrapped at 180 pixels, first paragraph bright
     * and the rest grey, drawn at z 420.
     */
    private void dicaFlutuante(GuiGraphics graphics, int mouseX, int mouseY) {
        if (hover == null) return;
        ArtefatosClienteEstado.PecaView dica = null;
        if (hover.startsWith("peca:")) dica = m.peca(hover.substring(5));
        else if (hover.startsWith("slot:")) dica = m.equipadaNo(hover.substring(5));
        if (dica != null) {
            Map deltas = comparar && m.rival(dica) != null ? ArtefatosModelo.deltas(dica, m.rival(dica)) : null;
            ArtefatosDica.Dados dados = ArtefatosDica.de(m, dica);
            int[] tam = ArtefatosDica.medir(m, dados, deltas);
            int[] pos = ArtefatosDica.posicao(mouseX, mouseY, tam[0], tam[1], W, H);
            ArtefatosDica.desenhar(graphics, m, dados, deltas, pos[0], pos[1], 1f);
            return;
        }
        String txt = textoDica(hover);
        if (txt == null || txt.isEmpty()) return;
        List<String> linhas = new ArrayList<>();
        List<Integer> tint = new ArrayList<>();
        String[] brutas = txt.split("\n");
        for (int b = 0; b < brutas.length; b++) {
            for (String q : ArtefatosLayout.quebrar(this::largura, brutas[b], 180)) {
                linhas.add(q);
                tint.add(b == 0 && brutas.length > 1 ? 0xFFE4EDF3
                        : b == 0 ? 0xFFE4EDF3 : 0xFF8C9DAC);
            }
        }
        if (linhas.isEmpty()) return;

        int larg = 0;
        for (String s : linhas) larg = Math.max(larg, largura(s));
        larg += 12;
        int alt = linhas.size() * 10 + 8;
        int[] pos = ArtefatosDica.posicao(mouseX, mouseY, larg, alt, W, H);

        graphics.m_280168_().m_85836_();
        graphics.m_280168_().m_252880_(0, 0, 420);
        ChampionsMenuTheme.plate(graphics, pos[0], pos[1], larg, alt, 3, 0xFF0B131C);
        // faixa de acento no topo
        graphics.m_280509_(pos[0] + 5, pos[1], pos[0] + larg - 3, pos[1] + 1,
                LinhagemPincel.alpha(0xFFEBC568, 0.7f));
        for (int i = 0; i < linhas.size(); i++) {
            graphics.m_280614_(f_96547_, ChampionsMenuTheme.clean(Component.m_237113_(linhas.get(i))), pos[0] + 6, pos[1] + 5 + i * 10, tint.get(i), false);
        }
        graphics.m_280168_().m_85849_();
    }

    /** Traduz uma referência de hover da UI em texto da tooltip. */
    private String textoDica(String id) {
        // Here 'slot:' is always an empty slot, since dicaFlutuante handles occupied ones first.
        if (id.startsWith("slot:")) {
            String tipo = id.substring(5);
            return t("artefatos.ui.slot.vazio", nomeTipo(tipo)) + "\n" + t("artefatos.ui.slot.dica", nomeTipo(tipo));
        }
        if (id.startsWith("tipo:")) return t("artefatos.ui.filtro.tipo", nomeTipo(id.substring(5)));
        if (id.startsWith("rar:")) return t("artefatos.ui.filtro.raridade", nomeRaridade(id.substring(4))) + " · " + t("artefatos.ui.filtro.raridade.dica");
        if (id.startsWith("cj:")) {
            String cj = id.substring(3);
            if (cj.equals("*")) return t("artefatos.ui.filtro.conjuntos");
            // nome e progresso · lema · bônus do limiar · passiva · fonte
            ArtefatosClienteEstado.ConjuntoDef def = m.conjunto(cj);
            ArtefatosClienteEstado.ConjuntoView v = m.progresso(cj);
            int total = def == null ? 0 : Math.max(def.pecasPassiva(), def.pecasBonus());
            StringBuilder dica = new StringBuilder(nomeConjunto(cj));
            if (total > 0) dica.append("  ").append(Math.min(v == null ? 0 : v.pecas(), total)).append('/').append(total);
            if (tem("artefatos.conjunto." + cj + ".lema")) dica.append('\n').append(t("artefatos.conjunto." + cj + ".lema"));
            if (def != null && def.bonus() != null && !def.bonus().isEmpty() && def.pecasBonus() > 0)
                dica.append('\n').append(t("artefatos.ui.conjunto.limiar", def.pecasBonus())).append(": ").append(resumoBonus(def));
            if (def != null && def.passiva() != null) {
                String linhaPassiva = descricaoPassiva(cj, def);
                if (!linhaPassiva.isEmpty()) dica.append('\n').append(linhaPassiva);
            }
            String fonte = fonteConjunto(cj);
            if (fonte != null) dica.append('\n').append(fonte);
            dica.append('\n').append(t("artefatos.ui.codice.abrir.direito"));
            return dica.toString();
        }
        if (id.startsWith("ativo:")) {
            String cj = id.substring(6);
            ArtefatosClienteEstado.ConjuntoDef def = m.conjunto(cj);
            String linhaPassiva = def != null && def.passiva() != null ? descricaoPassiva(cj, def) : "";
            return nomeConjunto(cj) + (linhaPassiva.isEmpty() ? "" : "\n" + linhaPassiva);
        }
        if (id.startsWith("fam:")) {
            return new String[]{
                    t("artefatos.ui.filtro.todas"),
                    t("artefatos.ui.filtro.escolas"),
                    t("artefatos.ui.filtro.reliquias")}[Integer.parseInt(id.substring(4))];
        }
        if (id.equals("aba:colecao")) return t("artefatos.ui.painel.colecao") + "\n" + t("artefatos.ui.aba.colecao.dica");
        if (id.equals("aba:conjuntos")) return t("artefatos.ui.painel.conjuntos") + "\n" + t("artefatos.ui.aba.conjuntos.dica");
        if (id.equals("busca")) return buscando ? null : t("artefatos.ui.codice.buscar.dica");
        if (id.equals("limparbusca")) return t("artefatos.ui.codice.limpar");
        if (id.equals("cdxver")) {
            ArtefatosCodice.Entrada e = conjuntoSelecionado();
            return e == null ? null : t(e.possuidas() > 0 ? "artefatos.ui.codice.ver.dica" : "artefatos.ui.codice.ver.nenhuma");
        }
        if (id.startsWith("c:")) return t("artefatos.ui.codice.abrir");
        if (id.startsWith("s:")) {
            String stat = id.substring(2);
            ArtefatosClienteEstado.StatDef sd = m.stat(stat);
            return sd != null && "pp".equals(sd.unidade()) ? nomeStat(stat) + "\n" + t("artefatos.ui.pp.legenda") : null;
        }
        if (id.startsWith("pc:")) {
            // peça que falta no conjunto: "conjunto|tipo"
            String[] p = id.substring(3).split("\\|", -1);
            if (p.length < 2) return null;
            String fonteNome = fonteConjunto(p[0]);
            return ArtefatosDica.nomePeca(p[0], p[1]) + "\n" + nomeTipo(p[1])
                    + " · " + t("artefatos.ui.codice.peca.falta")
                    + (fonteNome == null ? "" : "\n" + fonteNome);
        }
        if (id.equals("cmp")) return t(comparar ? "artefatos.ui.comparar.ligado" : "artefatos.ui.comparar.desligado");
        if (id.equals("ord")) return t("artefatos.ui.ordenar.dica", t("artefatos.ui.ordenar." + ArtefatosModelo.ORDENS[ordem]));
        if (id.equals("trava")) {
            ArtefatosClienteEstado.PecaView p = selecionada();
            return p == null ? null : t(p.bloqueada() ? "artefatos.ui.acao.destravar" : "artefatos.ui.acao.travar");
        }
        if (id.equals("retirar")) return t("artefatos.ui.acao.retirar");
        if (id.equals("recompensa")) return t("artefatos.ui.recompensa.titulo") + "\n" + t("artefatos.ui.recompensa.dica");
        if (id.equals("fragmentos")) return tem("artefatos.fragmentos") ? t("artefatos.fragmentos") + ": " + formatar(m.v.fragmentos()) : null;
        if (id.equals("essencias")) {
            Long s = ArtefatosClienteEstado.saldo("essencias");
            return s == null ? null : nomeMoeda("essencias") + ": " + formatar(s) + "\n" + t("artefatos.ui.essencias.dica");
        }
        // The cost strip reuses the tooltip of the action it describes.
        if (id.equals("faixa")) return textoDica("acao:" + acaoEmFoco());
        if (id.startsWith("acao:")) {
            ArtefatosClienteEstado.PecaView p = selecionada();
            for (Botao b : botoesDe(p)) {
                if (("acao:" + b.id()).equals(id)) return dicaAcao(p, b);
            }
        }
        return null;
    }

    /**
     * Main and dismantle show only their disable reason. Other actions list the title or reason,
     * the main stat's next value for evolve, each cost with the balance when known, stabilizer
     * notes for reroll and the shift reach for evolve.
     */
    private String dicaAcao(ArtefatosClienteEstado.PecaView p, Botao b) {
        String id = b.id();
        if (p == null || id.equals("principal") || id.equals("desmontar")) {
            return !b.ativo() && b.motivo() != null ? b.motivo() : null;
        }
        StringBuilder dica = new StringBuilder();
        if (!b.ativo() && b.motivo() != null) {
            dica.append(b.motivo());
        } else {
            dica.append(id.equals("evoluir")
                    ? t("artefatos.ui.dica.evoluir.titulo", p.nivel() + 1)
                    : t("artefatos.ui.acao." + id));
        }
        if (id.equals("evoluir") && p.nivel() >= p.nivelMax()) return dica.toString();
        // valor atual e do próximo nível do status principal
        if (id.equals("evoluir") && p.principal() != null && !p.principal().isEmpty()) {
            dica.append('\n').append(nomeStat(p.principal())).append(' ')
                    .append(m.valor(p.principal(), p.valorPrincipal()))
                    .append(" → ").append(m.valor(p.principal(), p.valorPrincipalProximo()));
        }
        for (ArtefatosClienteEstado.Custo c : b.custos()) {
            long precisa = parse(c.quantia());
            Long tem = saldoDe(c.moeda());
            dica.append('\n').append(tem == null
                    ? t("artefatos.ui.custo.linha", formatar(precisa), nomeMoeda(c.moeda()))
                    : t("artefatos.ui.custo.linha.tem", formatar(precisa), nomeMoeda(c.moeda()), formatar(tem)));
        }
        // rerrolar: com escolha do estabilizador pendente nesta peça, só o aviso
        if (id.equals("rerrolar")) {
            if (p.uuid().equals(ArtefatosSyncS2C.Estabilizador.pecaDaEscolha())) {
                return t("realidades.artefatos.estabilizador.pendente") + "\n"
                        + t("realidades.artefatos.estabilizador.pendente.dica");
            }
            if (ArtefatosSyncS2C.Estabilizador.quantidade() > 0) {
                dica.append('\n').append(t("realidades.artefatos.estabilizador.dica",
                        ArtefatosSyncS2C.Estabilizador.quantidade()));
            }
        }
        // dica do shift: quantos níveis a evolução alcança (até 10) e até onde vai
        if (id.equals("evoluir") && b.ativo()) {
            // Shift note covering up to 10 levels; the 'saldo' variant is used when funds stop
            // before that cap. Example: level 12 of 20 with funds for 4 levels says 4 levels,
            // reaching 16.
            int maxFaltam = Math.min(10, p.nivelMax() - p.nivel());
            ArtefatosRegras.Plano plano = ArtefatosClienteEstado.planoEvoluir(p, 10);
            int niveis = plano == null ? maxFaltam : plano.niveis();
            if (niveis > 1)
                dica.append('\n').append(t(niveis < maxFaltam
                                ? "artefatos.ui.dica.shift.saldo" : "artefatos.ui.dica.shift",
                        niveis, p.nivel() + niveis));
        }
        return dica.toString();
    }

    /**
     * Two label forms, with the count and without; aba slices the count off the first.
     */
    private String[] rotColecao() {
        String txt = t("artefatos.ui.painel.colecao");
        return new String[]{txt + " " + lista.size(), txt};
    }

    private String[] rotConjuntos() {
        String txt = t("artefatos.ui.painel.conjuntos");
        return new String[]{txt + " " + (pronto() ? m.conjuntos().size() : 0), txt};
    }

    /** Guias COLEÇÃO/CONJUNTOS. */
    private void abas(LinhagemPincel p, GuiGraphics g, float dt) {
        aba(p, g, G.abaColecao, "aba:colecao", rotColecao(), !codice,
                G.varColecao, false, dt);
        aba(p, g, G.abaConjuntos, "aba:conjuntos", rotConjuntos(), codice,
                G.varConjuntos, true, dt);
    }

    /** Uma guia: ícone ou nome; o sublinhado cresce com o hover e fica cheio na selecionada. */
    private void aba(LinhagemPincel p, GuiGraphics g, int[] r, String id, String[] rot,
                     boolean sel, int varW, boolean mostraFamilias, float dt) {
        float h = anim(id, !sel && id.equals(hover) ? 1 : 0, dt, 18);
        int ty = R.cabCentro[1] + (R.cabCentro[3] >= 20 ? 6 : 4);
        // fundo leve no hover
        if (h > 0.01f) p.plate(r[0], r[1], r[2], r[3], 2, LinhagemPincel.alpha(0xFFE4EDF3, 0.05f * h));
        if (varW == 2) {
            // variante só de ícone
            int cx = r[0] + r[2] / 2, cy = r[1] + r[3] / 2;
            float a = 0.65f + 0.35f * h;
            if (mostraFamilias) {
                ArtefatosIcones.desenhar(g,
                        ArtefatosIcones.conjunto("_generico_escola", "escola", h > 0.3f),
                        cx - 5, cy - 5, 10f, p.ga * a);
            } else for (int i = 0; i < 4; i++) {
                // grade 2x2 de quadrados
                int px = cx - 4 + (i % 2) * 5, py = cy - 4 + (i / 2) * 5;
                p.fill(px, py, px + 4, py + 4, LinhagemPincel.alpha(LinhagemPincel.mix(
                        0xFF8C9DAC, 0xFFE4EDF3, h), a));
            }
        } else {
            // nome, seguido da contagem só na variante 0
            String nome = rot[1];
            // The count is the part of rot[0] after the name, for example ' 42'.
            String cont = varW == 0 ? rot[0].substring(Math.min(rot[0].length(), rot[1].length())) : "";
            int cor = sel ? 0xFFE4EDF3
                    : LinhagemPincel.mix(0xFF8C9DAC, 0xFFE4EDF3, 0.15f + 0.75f * h);
            // o nome é encurtado para caber ao lado da contagem
            int wN = Math.min(largura(nome), r[2] - 6 - largura(cont));
            p.texto(caber(nome, Math.max(10, r[2] - 6 - largura(cont))), r[0] + 3, ty, cor, sel, 0);
            if (!cont.isEmpty()) p.texto(cont, r[0] + 3 + wN, ty, sel ? 0xFF8C9DAC : LinhagemPincel.alpha(0xFF8C9DAC, 0.7f), false, 0);
        }
        // sublinhado: cheio na selecionada, cresce da esquerda com o hover
        int uy = R.cabCentro[1] + R.cabCentro[3] - 3;
        if (sel) p.fill(r[0] + 2, uy, r[0] + r[2] - 2, uy + 1, 0xFFEBC568);
        else if (h > 0.01f) p.fill(r[0] + 2, uy, r[0] + 2 + Math.round((r[2] - 4) * h), uy + 1, LinhagemPincel.alpha(0xFFEBC568, 0.6f * h));
    }

    /** Troca de guia: encerra a busca e zera a rolagem do corpo. */
    private void alternarModo(boolean codice) {
        if (this.codice == codice) return;
        this.codice = codice;
        // Also kept in the static field so the next instance opens on this tab.
        lembrarConjuntos = codice;
        buscando = false;
        trocaT = agora();
        rolCorpoAlvo = 0;
        rolCorpo = 0;
        // Entering the códice opens the set of the selected piece.
        if (codice) {
            ArtefatosClienteEstado.PecaView p = selecionada();
            if (p != null) cdxSel = p.conjunto();
        }
        som(MainSounds.UI_MENU_SWITCH);
    }

    /** Abre um conjunto no códice: troca de guia, ajusta a família, limpa a busca e rola até ele. */
    private void abrirConjunto(String id) {
        if (m.conjunto(id) == null) return;
        alternarModo(true);
        String fam = m.familia(id);
        // The family filter resets to all when it would hide the target set.
        if (familia == 1 && !"escola".equals(fam) || familia == 2 && !"reliquia".equals(fam))
            familia = 0;
        busca = "";
        cdxSel = id;
        rolCorpoAlvo = 0;
        rolCorpo = 0;
        atualizarCodice();
        verNaLista(id);
    }

    /** Texto de busca de um conjunto: id, nomes, família, lema, passiva, bônus, peças e fonte. */
    private String textoBusca(ArtefatosClienteEstado.ConjuntoDef cj) {
        StringBuilder s = new StringBuilder(cj.id()).append(' ').append(nomeConjunto(cj.id()));
        String fk = "artefatos.familia." + m.familia(cj.id());
        if (tem(fk)) s.append(' ').append(t(fk));
        for (String parte : new String[]{".lema", ".passiva"}) {
            if (tem("artefatos.conjunto." + cj.id() + parte))
                s.append(' ').append(t("artefatos.conjunto." + cj.id() + parte));
        }
        if (cj.passiva() != null) s.append(' ').append(descricaoPassiva(cj.id(), cj));
        if (cj.bonus() != null)
            for (ArtefatosClienteEstado.BonusDef dd : cj.bonus()) s.append(' ').append(nomeStat(dd.stat()));
        if (cj.pecas() != null) {
            for (String tp : cj.pecas())
                s.append(' ').append(nomeTipo(tp)).append(' ').append(ArtefatosDica.nomePeca(cj.id(), tp));
        }
        String origem = fonteConjunto(cj.id());
        if (origem != null) s.append(' ').append(origem);
        return s.toString();
    }

    /** Refaz a lista filtrada, as posições, a seleção e os contadores do rodapé. */
    private void atualizarCodice() {
        cdxLista = ArtefatosCodice.listar(m, familia, busca, this::textoBusca);
        cdxItens = ArtefatosCodice.itens(m, cdxLista);
        cdxPos = ArtefatosCodice.posicoes(G, cdxItens);
        boolean achou = false;
        for (ArtefatosCodice.Entrada e : cdxLista)
            if (e.id().equals(cdxSel)) { achou = true; break; }
        if (!achou && !cdxLista.isEmpty()) {
            // seleção fora do filtro: sem busca, o primeiro com passiva ativa; senão o primeiro da lista
            ArtefatosCodice.Entrada abrir = cdxLista.get(0);
            if (busca.isBlank())
                for (ArtefatosCodice.Entrada e : cdxLista)
                    if (e.passivaAtiva()) { abrir = e; break; }
            cdxSel = abrir.id();
            rolCorpoAlvo = 0;
            rolCorpo = 0;
        }
        // Footer counts cover every set, not only the filtered list.
        int ativos = 0, comPecas = 0;
        for (ArtefatosClienteEstado.ConjuntoDef cj : m.conjuntos()) {
            ArtefatosCodice.Entrada e = ArtefatosCodice.entrada(m, cj);
            if (e.algumAtivo()) ativos++;
            if (e.possuidas() > 0) comPecas++;
        }
        cdxAtivos = ativos;
        cdxComPecas = comPecas;
    }

    /** Entrada do conjunto aberto entre os filtrados, ou null. */
    private ArtefatosCodice.Entrada conjuntoSelecionado() {
        for (ArtefatosCodice.Entrada e : cdxLista) if (e.id().equals(cdxSel)) return e;
        return null;
    }

    /** Rola a lista o mínimo para o cabeçalho + card do conjunto ficarem inteiros na janela. */
    private void verNaLista(String id) {
        for (int i = 0; i < cdxItens.size(); i++) {
            ArtefatosCodice.Entrada e = cdxItens.get(i).entrada();
            if (e == null || !e.id().equals(id)) continue;
            // Includes the family header directly above, if any, so it stays visible too.
            int top = cdxPos[i] - (i > 0 && cdxItens.get(i - 1).cabecalho() ? G.cabecalho : 0);
            int bot = cdxPos[i] + G.linha;
            if (top < rolListaAlvo) rolListaAlvo = top;
            if (bot > rolListaAlvo + G.lista[3]) rolListaAlvo = bot - G.lista[3];
            return;
        }
    }

    /** Centro do códice: abas, família, busca, lista e o resumo no rodapé. */
    private void centroCodice(LinhagemPincel p, GuiGraphics g, long tempo, float dt) {
        abas(p, g, dt);
        segmentosFamilia(p, g, dt);
        campoBusca(p, tempo, dt);
        listaCodice(p, g, dt);
        int[] r = R.rodapeCentro;
        p.texto(caber(t("artefatos.ui.codice.resumo", cdxAtivos, cdxComPecas, m.conjuntos().size()),
                        r[2] - 4),
                r[0] + 2, r[1], 0xFF8C9DAC);
    }

    /**
     * Search box: magnifier glyph, placeholder or text with a caret blinking every 530 ms, and an
     * X that clears a non-empty search.
     */
    private void campoBusca(LinhagemPincel p, long tempo, float pt) {
        int[] b = G.busca;
        float st = anim("busca", "busca".equals(hover) || buscando ? 1f : 0f, pt, 18f);
        p.plate(b[0], b[1], b[2], b[3], 3, LinhagemPincel.alpha(0x0B131C, 0.72f + 0.18f * st));
        p.focusRing(b[0], b[1], b[2], b[3], 3, LinhagemPincel.alpha(buscando ? 0xFFEBC568 : 0xFF8C9DAC, buscando ? 0.85f : 0.30f + 0.35f * st));
        // magnifying glass icon
        int cy = b[1] + b[3] / 2;
        int cx = b[0] + 5;
        int cor = buscando ? LinhagemPincel.clarear(0xFFEBC568, 0.2f) : LinhagemPincel.alpha(0xFF8C9DAC, 0.85f);
        p.fill(cx + 1, cy - 4, cx + 4, cy - 3, cor);
        p.fill(cx + 1, cy + 1, cx + 4, cy + 2, cor);
        p.fill(cx, cy - 3, cx + 1, cy + 1, cor);
        p.fill(cx + 4, cy - 3, cx + 5, cy + 1, cor);
        p.fill(cx + 5, cy + 2, cx + 6, cy + 3, cor);
        p.fill(cx + 6, cy + 3, cx + 7, cy + 4, cor);

        int texto = b[0] + 15;
        int cyTxt = b[1] + (b[3] - 8) / 2 + 1;
        limparBuscaRect = busca.isEmpty() ? null : new int[]{b[0] + b[2] - 13, b[1], 13, b[3]};
        int maxLarg = b[2] - 15 - (limparBuscaRect == null ? 4 : 15);
        if (busca.isEmpty() && !buscando) {
            p.texto(caber(t("artefatos.ui.codice.buscar"), maxLarg), texto, cyTxt, LinhagemPincel.alpha(0xFF8C9DAC, 0.7f));
        } else {
            // drop leading characters so the end of the query stays visible
            String vis = busca;
            while (vis.length() > 0 && largura(vis) > maxLarg - 3) vis = vis.substring(1);
            p.texto(vis, texto, cyTxt, 0xFFE4EDF3);
            // blinking caret
            if (buscando && (tempo / 530) % 2 == 0) {
                int caret = texto + largura(vis) + 1;
                p.fill(caret, cyTxt - 1, caret + 1, cyTxt + 8, 0xFFEBC568);
            }
        }
        // clear button (an X)
        if (limparBuscaRect != null) {
            int[] r = limparBuscaRect;
            float g = anim("limparbusca", "limparbusca".equals(hover) ? 1f : 0f, pt, 18f);
            int ix = r[0] + 4;
            int iy = r[1] + (r[3] - 5) / 2;
            int x_color = LinhagemPincel.mix(0xFF8C9DAC, 0xFFE4EDF3, g);
            for (int i = 0; i < 5; i++) {
                p.fill(ix + i, iy + i, ix + i + 1, iy + i + 1, x_color);
                p.fill(ix + 4 - i, iy + i, ix + 5 - i, iy + i + 1, x_color);
            }
        }
    }

    /**
     * Códice list with family headers and set rows, clipped and scrolled; visible set rows
     * register their clipped rectangles.
     */
    private void listaCodice(LinhagemPincel p, GuiGraphics g, float pt) {
        int[] l = G.lista;
        cdxRects.clear();
        cdxIds.clear();
        if (cdxItens.isEmpty()) {
            List<String> msg = ArtefatosLayout.quebrar(this::largura, t("artefatos.ui.codice.vazio"), l[2] - 20);
            for (int i = 0; i < msg.size(); i++) {
                p.texto(msg.get(i), l[0] + l[2] / 2, l[1] + l[3] / 2 - msg.size() * 5 + i * 10,
                        0xFF8C9DAC, true, 1);
            }
            return;
        }
        int total = cdxPos[cdxItens.size()];
        int max = Math.max(0, total - l[3]);
        rolListaAlvo = Math.max(0f, Math.min(max, rolListaAlvo));
        int ro = Math.round(Math.max(0f, Math.min(max, rolLista)));
        // Rows narrow by 5 pixels when a scrollbar is needed.
        int largItem = l[2] - (max > 0 ? 5 : 0);

        p.recorte(l[0] - 2, l[1], l[2] + 4, l[3], () -> {
            for (int i = 0; i < cdxItens.size(); i++) {
                ArtefatosCodice.Item item = cdxItens.get(i);
                int y = l[1] + cdxPos[i] - ro;
                int hItem = item.cabecalho() ? G.cabecalho : G.linha;
                if (y + hItem < l[1] || y > l[1] + l[3]) continue;
                if (item.cabecalho()) {
                    String chave = "artefatos.familia." + item.familia();
                    String nome = (tem(chave) ? t(chave) : item.familia()).toUpperCase(Locale.ROOT);
                    p.texto(nome, l[0] + 1, y + 2, LinhagemPincel.alpha(0xFFEBC568, 0.8f));
                    p.fill(l[0] + largura(nome) + 5, y + 6, l[0] + largItem - 2, y + 7, LinhagemPincel.alpha(0x4A6879, 0.35f));
                } else {
                    linhaConjunto(p, g, item.entrada(), l[0], y, largItem, pt);
                    int ca = Math.max(l[1], y);
                    int cb = Math.min(l[1] + l[3], y + hItem);
                    if (cb > ca) {
                        cdxRects.add(new int[]{l[0], ca, largItem, cb - ca});
                        cdxIds.add("cdx:" + item.entrada().id());
                    }
                }
            }
        });

        // scroll bar
        if (max > 0) {
            int trilho = l[3];
            int triH = Math.max(10, Math.round((float) (trilho * trilho) / total));
            int triY = l[1] + Math.round((float) ((trilho - triH) * ro) / max);
            p.fill(l[0] + l[2] - 2, l[1], l[0] + l[2] - 1, l[1] + trilho, LinhagemPincel.alpha(0xFF8C9DAC, 0.15f));
            p.fill(l[0] + l[2] - 3, triY, l[0] + l[2] - 1, triY + triH, LinhagemPincel.alpha(0xFFEBC568, 0.7f));
        }
    }

    /**
     * One códice row: state text on the right (active, bonus, or equipped over target), pips for
     * equipped, bag and missing pieces, the set name and, in full layouts, the passive name or
     * bonus summary.
     */
    private void linhaConjunto(LinhagemPincel p, GuiGraphics g, ArtefatosCodice.Entrada e,
                               int x, int y, int w, float pt) {
        String id = e.id();
        String key = "cdx:" + id;
        boolean sel = id.equals(cdxSel);
        boolean temAlgo = e.possuidas() > 0;
        boolean fk = teclado && sel;
        float h = anim(key, key.equals(hover) ? 1f : 0f, pt, 18f);
        int cor = m.corConjunto(id);
        int altura = G.linha;
        p.plate(x, y, w, altura, 3, sel ? LinhagemPincel.alpha(cor, 0.17f)
                : LinhagemPincel.alpha(0x192937, 0.38f + 0.25f * h));
        if (sel) {
            p.focusRing(x, y, w, altura, 3, LinhagemPincel.alpha(LinhagemPincel.clarear(cor, 0.25f), fk ? 1f : 0.85f));
        } else if (h > 0.01f) {
            p.focusRing(x, y, w, altura, 3, LinhagemPincel.alpha(0xFFE4EDF3, 0.35f * h));
        }
        if (e.passivaAtiva()) {
            p.fill(x + 1, y + 3, x + 2, y + altura - 3, 0xFFEBC568);
        }

        int ib = altura - 4;
        ArtefatosIcones.desenhar(g, ArtefatosIcones.conjunto(id, m.familia(id), temAlgo || sel || h > 0.4f),
                x + 3, y + 2, ib, p.ga * (temAlgo || sel ? 1f : 0.8f));

        String estado;
        int corEstado;
        if (e.passivaAtiva()) {
            estado = t("artefatos.ui.conjunto.ativo");
            corEstado = 0xFFEBC568;
        } else if (e.algumAtivo()) {
            estado = t("artefatos.ui.codice.bonus");
            corEstado = 0xFF8EDB8C;
        } else {
            estado = e.equipadas() + "/" + e.alvo();
            corEstado = e.equipadas() > 0 ? 0xFFE4EDF3 : LinhagemPincel.alpha(0xFF8C9DAC, 0.8f);
        }
        int direita = x + w - 5;
        int lin1Y = R.compacto ? y + (altura - 8) / 2 : y + 4;
        p.texto(estado, direita, lin1Y, corEstado, e.algumAtivo(), 2);

        // one small pip per piece, placed left of the status text
        int total = e.alvo();
        int tw = largura(estado);
        int drX = direita - tw - 6 - (total * 4 - 1);
        int pGreen = 0;
        for (ArtefatosCodice.Peca pe : e.pecas()) if (pe.estado() == ArtefatosCodice.Estado.BOLSA) pGreen++;
        // Pips fill equipped first, then bag pieces in a faded set color, then empty; empty pips
        // at a threshold count are slightly brighter. Example: target 4, 1 equipped, 2 in the bag
        // gives solid, faded, faded, empty.
        for (int i = 0; i < total; i++) {
            boolean temLimiar = false;
            for (ArtefatosCodice.Limiar lim : e.limiares()) if (lim.pecas() == i + 1) temLimiar = true;
            p.fill(drX + i * 4, lin1Y, drX + i * 4 + 3, lin1Y + 7,
                    i < e.equipadas() ? (e.passivaAtiva() ? LinhagemPincel.clarear(0xFFEBC568, 0.1f) : cor)
                            : i < e.equipadas() + pGreen ? LinhagemPincel.alpha(cor, 0.38f)
                            : LinhagemPincel.alpha(0xFF8C9DAC, temLimiar ? 0.4f : 0.22f));
        }

        int nx = x + ib + 7;
        int nw = drX - 6 - nx;
        int corNome = temAlgo ? LinhagemPincel.clarear(cor, 0.2f) : LinhagemPincel.mix(LinhagemPincel.clarear(cor, 0.2f), 0xFF8C9DAC, 0.5f);
        p.texto(caber(nomeConjunto(id), nw), nx, lin1Y, corNome, sel || e.algumAtivo(), 0);
        if (!R.compacto) {
            String bonus;
            if (e.def().passiva() != null) {
                String c = "artefatos.conjunto." + id + ".passiva";
                bonus = tem(c) ? t(c) : e.def().passiva().tipo();
            } else {
                bonus = resumoBonus(e.def());
            }
            p.texto(caber(bonus, direita - nx), nx, y + 13,
                    e.passivaAtiva() ? LinhagemPincel.alpha(0xFFEBC568, 0.85f) : LinhagemPincel.alpha(0xFF8C9DAC, 0.85f));
        }
    }

    /**
     * Comma-separated bonus list, each value followed by the stat name; empty without bonuses.
     */
    private String resumoBonus(ArtefatosClienteEstado.ConjuntoDef def) {
        StringBuilder s = new StringBuilder();
        if (def.bonus() != null) for (ArtefatosClienteEstado.BonusDef b : def.bonus()) {
            if (s.length() > 0) s.append(", ");
            s.append(m.valor(b.stat(), b.valor())).append(' ').append(nomeStat(b.stat()));
        }
        return s.toString();
    }

    /**
     * Códice detail: set name and family, icon, equipped and owned counts, next-threshold text and
     * segmented bar, the body from linhasCodice and the 'see in collection' button.
     */
    private void direitaCodice(LinhagemPincel p, GuiGraphics g, long tempo, float pt) {
        ArtefatosCodice.Entrada e = conjuntoSelecionado();
        int[] cab = R.cabDir;
        if (e == null) {
            corpoRects.clear();
            corpoIds.clear();
            tituloPainel(p, cab, t("artefatos.ui.painel.detalhe"), cab[2] - 8, 0xFFE4EDF3);
            int[] corpo = G.corpo;
            List<String> msg = ArtefatosLayout.quebrar(this::largura, t("artefatos.ui.codice.nenhum"), corpo[2] - 12);
            for (int i = 0; i < msg.size(); i++)
                p.texto(msg.get(i), corpo[0] + corpo[2] / 2, R.direita[1] + R.direita[3] / 2 - 10 + i * 10,
                        0xFF8C9DAC, true, 1);
            return;
        }
        String id = e.id();
        int cor = m.corConjunto(id);
        int n = e.pecas().size();

        String familiaChave = "artefatos.familia." + m.familia(id);
        String familiaNome = tem(familiaChave) ? t(familiaChave) : m.familia(id);
        int fw = largura(familiaNome);
        tituloPainel(p, cab, nomeConjunto(id), cab[2] - 14 - fw, LinhagemPincel.clarear(cor, 0.2f));
        p.texto(familiaNome, cab[0] + cab[2] - 5, cab[1] + (cab[3] >= 20 ? 6 : 4), 0xFF8C9DAC, false, 2);

        int[] ib = R.icone;
        p.halo(ib[0] + ib[2] / 2f, ib[1] + ib[3] / 2f, ib[2] * 0.75f, ib[3] * 0.75f, cor, e.algumAtivo() ? 0.24f : 0.12f);
        p.plate(ib[0], ib[1], ib[2], ib[3], 4, 0xD0111A23);
        ArtefatosIcones.desenhar(g, ArtefatosIcones.conjunto(id, m.familia(id), true), ib[0] + 3, ib[1] + 3, ib[2] - 6, p.ga);
        p.focusRing(ib[0], ib[1], ib[2], ib[3], 4,
                LinhagemPincel.alpha(e.passivaAtiva() ? 0xFFEBC568 : cor, e.algumAtivo() ? 0.9f : 0.45f));

        int[] cb = R.cabecalhoTexto;
        p.texto(caber(t("artefatos.ui.codice.equipadas", e.equipadas(), n), cb[2]), cb[0], cb[1] + 1,
                e.passivaAtiva() ? LinhagemPincel.clarear(0xFFEBC568, 0.2f) : e.equipadas() > 0 ? 0xFFE4EDF3 : 0xFF8C9DAC, true, 0);
        p.texto(caber(t("artefatos.ui.codice.colecao", e.possuidas(), n), cb[2]), cb[0], cb[1] + (R.compacto ? 10 : 12),
                0xFF8C9DAC);
        if (!R.compacto) {
            ArtefatosCodice.Limiar prox = e.proximo();
            // Pieces still needed for the next threshold, never negative.
            String txtProx = prox == null ? t("artefatos.ui.codice.completo")
                    : t("artefatos.ui.codice.proximo", Math.max(0, prox.pecas() - e.equipadas()), prox.pecas());
            p.texto(caber(txtProx, cb[2]), cb[0], cb[1] + 23,
                    prox == null ? 0xFF8EDB8C : LinhagemPincel.alpha(0xFF8C9DAC, 0.85f));
            barraConjunto(p, e, cb[0], cb[1] + 34, cb[2]);
        }
        desenharCorpo(p, g, linhasCodice(e), G.corpo, null, tempo);
        botaoVer(p, e, pt);
    }

    /**
     * Segmented bar like the row pips, with a tall marker at each threshold count, gold when that
     * threshold is active. Example: width 100 and 5 pieces give segments of (100 - 8) / 5 = 18
     * pixels.
     */
    private void barraConjunto(LinhagemPincel p, ArtefatosCodice.Entrada e, int x, int y, int largura) {
        int total = e.alvo();
        int cor = m.corConjunto(e.id());
        int pGreen = 0;
        for (ArtefatosCodice.Peca pe : e.pecas()) if (pe.estado() == ArtefatosCodice.Estado.BOLSA) pGreen++;
        int seg = Math.max(2, (largura - (total - 1) * 2) / total);
        for (int i = 0; i < total; i++) {
            int sx = x + i * (seg + 2);
            p.fill(sx, y, sx + seg, y + 3, i < e.equipadas() ? (e.passivaAtiva() ? LinhagemPincel.clarear(0xFFEBC568, 0.1f) : cor)
                    : i < e.equipadas() + pGreen ? LinhagemPincel.alpha(cor, 0.35f) : LinhagemPincel.alpha(0x0A1118, 0.9f));
            // threshold marker at the end of the segment
            for (ArtefatosCodice.Limiar lim : e.limiares()) {
                if (lim.pecas() == i + 1) {
                    p.fill(sx + seg - 1, y - 2, sx + seg, y + 5,
                            lim.ativo() ? 0xFFEBC568 : LinhagemPincel.alpha(0xFF8C9DAC, 0.6f));
                }
            }
        }
    }

    /**
     * Códice body: motto, where the set drops, each threshold with its status, bonus rows and
     * passive text, the piece list with states, and the point-unit note when
     * ArtefatosCodice.usaPontos says so.
     */
    private List<Linha> linhasCodice(ArtefatosCodice.Entrada entrada) {
        List<Linha> linhas = new ArrayList<>();
        String id = entrada.id();
        int largura = G.corpo[2] - 6;

        if (tem("artefatos.conjunto." + id + ".lema"))
            for (String parte : ArtefatosLayout.quebrar(this::largura, t("artefatos.conjunto." + id + ".lema"), largura))
                linhas.add(new Linha(2, parte, null, LinhagemPincel.alpha(0xFF8C9DAC, 0.8f), 0, null, false));

        ondeCai(linhas, entrada.def(), largura);

        for (ArtefatosCodice.Limiar limiar : entrada.limiares()) {
            linhas.add(new Linha(5, null, null, 0, 0, null, false));
            int faltam = Math.max(0, limiar.pecas() - entrada.equipadas());
            String situacao = limiar.ativo() ? t("artefatos.ui.conjunto.ativo") : t("artefatos.ui.conjunto.faltam", faltam);
            int acento = limiar.temPassiva() ? 0xFFEBC568 : 0xFF8EDB8C;
            linhas.add(new Linha(0,
                    t("artefatos.ui.codice.limiar", limiar.pecas()), situacao,
                    limiar.ativo() ? LinhagemPincel.clarear(acento, 0.15f) : 0xFF8C9DAC,
                    limiar.ativo() ? acento : LinhagemPincel.alpha(0xFF8C9DAC, 0.75f), null, false));
            for (ArtefatosClienteEstado.BonusDef b : limiar.bonus())
                linhas.add(new Linha(1, nomeStat(b.stat()), m.valor(b.stat(), b.valor()),
                        limiar.ativo() ? 0xFFE4EDF3 : LinhagemPincel.mix(0xFF8C9DAC, 0xFFE4EDF3, 0.45f),
                        limiar.ativo() ? 0xFF8EDB8C : LinhagemPincel.mix(0xFF8C9DAC, 0xFFE4EDF3, 0.6f),
                        "s:" + b.stat(), limiar.ativo()));
            if (limiar.temPassiva()) {
                String chavePt = "artefatos.conjunto." + id + ".passiva";
                String nomePt = tem(chavePt) ? t(chavePt) : limiar.passiva().tipo();
                for (String parte : ArtefatosLayout.quebrar(this::largura, t("artefatos.ui.codice.passiva", nomePt), largura))
                    linhas.add(new Linha(2, parte, null,
                            limiar.ativo() ? 0xFFEBC568 : LinhagemPincel.mix(0xFF8C9DAC, 0xFFE4EDF3, 0.55f), 0, null, true));
                for (String parte : ArtefatosLayout.quebrar(this::largura, descricaoPassiva(id, entrada.def()), largura))
                    linhas.add(new Linha(2, parte, null,
                            limiar.ativo() ? 0xFFE4EDF3 : LinhagemPincel.alpha(0xFF8C9DAC, 0.9f), 0, null, false));
            }
        }

        linhas.add(new Linha(5, null, null, 0, 0, null, false));
        linhas.add(new Linha(0, t("artefatos.ui.codice.pecas"),
                entrada.possuidas() + "/" + entrada.pecas().size(), 0xFF8C9DAC, 0xFF8C9DAC, null, false));
        for (ArtefatosCodice.Peca p : entrada.pecas()) {
            String chavePeca = "artefatos.ui.codice.peca." + switch (p.estado()) {
                case EQUIPADA -> "equipada"; case BOLSA -> "bolsa"; default -> "falta";
            };
            String estadoTxt = t(chavePeca);
            int corEstado = p.melhor() != null
                    ? LinhagemPincel.clarear(m.corRaridade(p.melhor().raridade()), 0.1f)
                    : LinhagemPincel.alpha(0xFF8C9DAC, 0.85f);
            int corVal = switch (p.estado()) {
                case EQUIPADA -> 0xFFEBC568;
                case BOLSA -> LinhagemPincel.mix(0xFF8C9DAC, 0xFFE4EDF3, 0.6f);
                default -> LinhagemPincel.alpha(0xFF8C9DAC, 0.6f);
            };
            linhas.add(new Linha(7,
                    ArtefatosDica.nomePeca(id, p.tipo()), estadoTxt,
                    corEstado, corVal,
                    "p:" + id + "|" + p.tipo() + "|" + (p.melhor() == null ? "" : p.melhor().uuid()),
                    p.estado() == ArtefatosCodice.Estado.EQUIPADA));
        }

        if (ArtefatosCodice.usaPontos(m, entrada)) {
            linhas.add(new Linha(5, null, null, 0, 0, null, false));
            for (String parte : ArtefatosLayout.quebrar(this::largura, t("artefatos.ui.pp.legenda"), largura))
                linhas.add(new Linha(2, parte, null, 0xFF7F8F9C, 0, null, false));
        }
        return linhas;
    }

    private String fonteConjunto(String id) {
        String chave = "artefatos.conjunto." + id + ".fonte";
        return tem(chave) ? t(chave) : null;
    }

    /**
     * Source section, only when the set has a source text; when the set is not selectable, an
     * exclusive note follows, set-specific key first.
     */
    private void ondeCai(List<Linha> linhas, ArtefatosClienteEstado.ConjuntoDef d, int largura) {
        String fonte = fonteConjunto(d.id());
        if (fonte == null) return;
        linhas.add(new Linha(5, null, null, 0, 0, null, false));
        linhas.add(new Linha(0, t("artefatos.ui.codice.fonte"), null, 0xFF8C9DAC, 0, null, false));
        for (String parte : ArtefatosLayout.quebrar(this::largura, fonte, largura))
            linhas.add(new Linha(2, parte, null, LinhagemPincel.clarear(0xFF94CFE2, 0.1f), 0, null, true));

        String chaveEx = tem("artefatos.conjunto." + d.id() + ".exclusivo")
                ? "artefatos.conjunto." + d.id() + ".exclusivo" : "artefatos.ui.codice.exclusivo";
        if (!d.escolhivel())
            for (String parte : ArtefatosLayout.quebrar(this::largura, t(chaveEx), largura))
                linhas.add(new Linha(2, parte, null, LinhagemPincel.alpha(0xFF8C9DAC, 0.85f), 0, null, false));
    }

    /**
     * Enabled only when the player owns a piece of the set; otherwise a lock glyph sits left of
     * the label.
     */
    private void botaoVer(LinhagemPincel p, ArtefatosCodice.Entrada entrada, float dt) {
        int[] b = G.botao;
        boolean ok = entrada.possuidas() > 0;
        float foco = anim("cdxver", ok && "cdxver".equals(hover) ? 1f : 0, dt, 18f);
        p.button(b[0], b[1], b[2], b[3], foco, false, ok, 0xFFEBC568);
        if (ok) {
            p.plate(b[0], b[1], b[2], b[3], Math.min(4, b[3] / 3), LinhagemPincel.alpha(0xFFEBC568, 0.06f + 0.06f * foco));
            p.halo(b[0] + b[2] / 2f, b[1] + b[3], b[2] * 0.45f, 5f, 0xFFEBC568, 0.2f + 0.2f * foco);
        }
        String rotulo = t("artefatos.ui.codice.ver");
        int ty = b[1] + (b[3] - 8) / 2 + (b[3] > 15 ? 1 : 0);
        if (!ok) {
            int cadX = b[0] + b[2] / 2 - Math.min(largura(rotulo), b[2] - 24) / 2 - 9;
            p.cadeado(cadX, ty, LinhagemPincel.alpha(0xFF8C9DAC, 0.75f));
        }
        p.texto(caber(rotulo, b[2] - 24), b[0] + b[2] / 2 + (ok ? 0 : 4), ty,
                ok ? (foco > 0.01f ? 0xFFE4EDF3 : LinhagemPincel.mix(0xFFE4EDF3, 0xFF8C9DAC, 0.25f))
                        : LinhagemPincel.alpha(0xFF8C9DAC, 0.6f), ok, 1);
    }

    /**
     * Switches to the collection filtered to this set alone and selects its best piece, preferring
     * an equipped one.
     */
    private void verNaColecao(ArtefatosCodice.Entrada entrada) {
        if (entrada == null) return;
        if (entrada.possuidas() <= 0) {
            aviso(t("artefatos.ui.codice.ver.nenhuma"));
            som(MainSounds.PIP_MENU);
            return;
        }
        alternarModo(false);
        familia = 0; tipo = null; ocultas.clear();
        conjunto = entrada.id();
        rolGradeAlvo = 0;
        refazerLista();

        ArtefatosClienteEstado.PecaView escolhida = null;
        // Keeps the first owned piece unless an equipped one appears, which wins and ends the
        // search.
        for (ArtefatosCodice.Peca p : entrada.pecas())
            if (p.melhor() != null && (escolhida == null || p.estado() == ArtefatosCodice.Estado.EQUIPADA)) {
                escolhida = p.melhor();
                if (p.estado() == ArtefatosCodice.Estado.EQUIPADA) break;
            }
        if (escolhida != null) {
            sel = escolhida.uuid(); slotSel = null;
            rolCorpoAlvo = rolCorpo = 0;
        }
    }

    // Registers a clickable row of the body, clipped to the visible area.
    private void alvoCorpo(int[] r, int y, String id) {
        // The row's hit box spans from 1 pixel above the text to 9 below, clipped to the body.
        int topo = Math.max(r[1], y - 1);
        int baixo = Math.min(r[1] + r[3], y + 9);
        if (baixo > topo) {
            corpoRects.add(new int[]{r[0] - 2, topo, r[2] + 2, baixo - topo});
            corpoIds.add(id);
        }
    }

    /**
     * First registered body row containing the point, or null.
     */
    private String alvoNoCorpo(double mx, double my) {
        for (int i = 0; i < corpoRects.size(); i++)
            if (ArtefatosLayout.dentro(corpoRects.get(i), mx, my)) return corpoIds.get(i);
        return null;
    }

    /**
     * Hit order: family segments, the clear X before the search box it overlaps, list rows, body
     * rows, then the view button.
     */
    private String alvoCodice(double mx, double my) {
        for (int i = 0; i < 3; i++)
            if (ArtefatosLayout.dentro(R.familia[i], mx, my)) return "fam:" + i;
        if (limparBuscaRect != null && ArtefatosLayout.dentro(limparBuscaRect, mx, my)) return "limparbusca";
        if (ArtefatosLayout.dentro(G.busca, mx, my)) return "busca";
        if (ArtefatosLayout.dentro(G.lista, mx, my))
            for (int i = 0; i < cdxRects.size(); i++)
                if (ArtefatosLayout.dentro(cdxRects.get(i), mx, my)) return cdxIds.get(i);
        if (ArtefatosLayout.dentro(G.corpo, mx, my)) {
            return alvoNoCorpo(mx, my);
        }
        if (ArtefatosLayout.dentro(G.botao, mx, my)) return "cdxver";
        return null;
    }

    /**
     * Handles clicks in códice mode; false lets ativar continue with general handling. Button 1 on
     * the selected row shows it in the collection; 'peca:' rows jump to the collection filtered to
     * that piece's set; an empty slot leaves the códice and returns false so the slot handler
     * runs.
     */
    private boolean ativarCodice(String alvo, int button) {
        if (alvo.startsWith("cdx:")) {
            String novo = alvo.substring(4);

            if (!novo.equals(cdxSel)) { cdxSel = novo; rolCorpoAlvo = rolCorpo = 0; som(MainSounds.PIP_MENU); }
            else if (button == 1) verNaColecao(conjuntoSelecionado());
            return true;
        }
        switch (alvo) {
            case "cdxver" -> { verNaColecao(conjuntoSelecionado()); return true; }
            case "busca" -> { buscando = true; som(MainSounds.PIP_MENU); return true; }
            case "limparbusca" -> { busca = ""; rolListaAlvo = 0; som(MainSounds.PIP_MENU); return true; }
            default -> {
                if (alvo.startsWith("pc:") || alvo.startsWith("s:")) return true;
                if (alvo.startsWith("peca:")) {
                    ArtefatosClienteEstado.PecaView p = m.peca(alvo.substring(5));
                    if (p == null) return true;
                    alternarModo(false);
                    familia = 0; tipo = null; ocultas.clear(); conjunto = p.conjunto(); rolGradeAlvo = 0;
                    refazerLista();
                    selecionar(p);
                    return true;
                }
                if (alvo.startsWith("ativo:")) {
                    abrirConjunto(alvo.substring(6));
                    som(MainSounds.PIP_MENU);
                    return true;
                }
                if (alvo.startsWith("slot:")) {
                    ArtefatosClienteEstado.PecaView p = m.equipadaNo(alvo.substring(5));
                    if (p != null) {
                        abrirConjunto(p.conjunto());
                        som(MainSounds.PIP_MENU);
                        return true;
                    }
                    alternarModo(false);
                    return false;
                }
                return false;
            }
        }
    }

    /**
     * Moves the selection by passo within the filtered list, clamped to its ends; a selection not
     * in the list starts from index 0.
     */
    private void moverCodice(int passo) {
        if (cdxLista.isEmpty()) return;
        int idx = 0;
        for (int i = 0; i < cdxLista.size(); i++) if (cdxLista.get(i).id().equals(cdxSel)) idx = i;
        idx = Math.max(0, Math.min(cdxLista.size() - 1, idx + passo));
        cdxSel = cdxLista.get(idx).id();
        rolCorpoAlvo = rolCorpo = 0;
        verNaLista(cdxSel);
        som(MainSounds.PIP_MENU);
    }

    /**
     * Every key is consumed while typing: Enter, Escape and Tab end editing, Backspace removes one
     * character (or all with the modifier), Delete clears, Up and Down move the selection.
     */
    private boolean teclaBusca(int key) {
        switch (key) {
            case GLFW.GLFW_KEY_ENTER, GLFW.GLFW_KEY_KP_ENTER, GLFW.GLFW_KEY_ESCAPE, GLFW.GLFW_KEY_TAB -> buscando = false;
            case GLFW.GLFW_KEY_BACKSPACE -> {
                if (Screen.m_96637_()) busca = "";
                else if (!busca.isEmpty()) busca = busca.substring(0, busca.length() - 1);
                rolListaAlvo = 0;
            }
            case GLFW.GLFW_KEY_DELETE -> { busca = ""; rolListaAlvo = 0; }
            case GLFW.GLFW_KEY_DOWN -> moverCodice(1);
            case GLFW.GLFW_KEY_UP -> moverCodice(-1);
        }
        return true;
    }

    /**
     * Typed characters go to the search box while editing, kept only when
     * SharedConstants.m_136188_ accepts them and the text is under 40 characters.
     */
    @Override
    public boolean m_5534_(char c, int modifiers) {
        if (codice && buscando && pronto()) {
            if (SharedConstants.m_136188_(c) && busca.length() < 40) { busca += c; rolListaAlvo = 0; }
            return true;
        }
        return super.m_5534_(c, modifiers);
    }

    /**
     * Hit test in UI coordinates, by priority: choice card, slots, tabs, then códice or collection
     * controls, header readouts, detail buttons, body rows, actions and the active list. Chip,
     * body and códice rectangles come from the last drawing pass.
     */
    private String alvoEm(double mx, double my) {
        if (R == null || !pronto() || !m.v.ativo()) return null;
        if (escolhaAberta != null) return alvoEscolha(mx, my);
        int i = 0;
        for (ArtefatosClienteEstado.SlotDef s : m.slotsVisuais) {
            if (i < R.slots.length && ArtefatosLayout.dentro(R.slots[i], mx, my)) return "slot:" + s.id();
            i++;
        }
        if (G != null && ArtefatosLayout.dentro(G.abaColecao, mx, my)) return "aba:colecao";
        if (G != null && ArtefatosLayout.dentro(G.abaConjuntos, mx, my)) return "aba:conjuntos";
        if (codice && G != null) {
            String nov = alvoCodice(mx, my); if (nov != null) return nov;
            if (chipRecompensa != null && ArtefatosLayout.dentro(chipRecompensa, mx, my)) return "recompensa";
            if (rFragmentos != null && ArtefatosLayout.dentro(rFragmentos, mx, my)) return "fragmentos";
            if (rEssencias != null && ArtefatosLayout.dentro(rEssencias, mx, my)) return "essencias";
            return alvoAtivos(mx, my);
        }

        if (ArtefatosLayout.dentro(R.ordenar, mx, my)) return "ord";
        if (ArtefatosLayout.dentro(R.comparar, mx, my)) return "cmp";
        for (i = 0; i < 3; i++) if (ArtefatosLayout.dentro(R.familia[i], mx, my)) return "fam:" + i;
        i = 0;
        for (ArtefatosClienteEstado.SlotDef s : m.slots()) {
            if (i < R.tipos.length && ArtefatosLayout.dentro(R.tipos[i], mx, my)) return "tipo:" + s.id();
            i++;
        }
        i = 0;
        for (ArtefatosClienteEstado.RaridadeDef r : m.raridades()) {
            if (i < R.raridades.length) {
                int[] b = R.raridades[i];
                // Rarity diamonds get a slightly larger hit box than their drawn size.
                if (ArtefatosLayout.dentro(new int[]{b[0] - 1, b[1] - 2, b[2] + 2, b[3] + 4}, mx, my)) return "rar:" + r.id();
            }
            i++;
        }
        if (ArtefatosLayout.dentro(R.conjuntos, mx, my))
            for (i = 0; i < chipsRect.size(); i++)
                if (ArtefatosLayout.dentro(chipsRect.get(i), mx, my)) return "cj:" + chipsId.get(i);
        if (ArtefatosLayout.dentro(R.grade, mx, my)) {
            // Cells are tested at the rounded drawn scroll, matching what is on screen.
            int og = Math.round(rolGrade);
            for (i = 0; i < lista.size(); i++)
                if (ArtefatosLayout.dentro(ArtefatosLayout.celula(R, i, og), mx, my)) return "peca:" + lista.get(i).uuid();
        }
        if (limparRect != null && ArtefatosLayout.dentro(limparRect, mx, my)) return "limpar";
        if (depositarRect != null && ArtefatosLayout.dentro(depositarRect, mx, my)) return "depositar";

        if (chipRecompensa != null && ArtefatosLayout.dentro(chipRecompensa, mx, my)) return "recompensa";
        if (rFragmentos != null && ArtefatosLayout.dentro(rFragmentos, mx, my)) return "fragmentos";
        if (rEssencias != null && ArtefatosLayout.dentro(rEssencias, mx, my)) return "essencias";
        if (selecionada() != null) {
            if (travaRect != null && ArtefatosLayout.dentro(travaRect, mx, my)) return "trava";
            if (retirarRect != null && ArtefatosLayout.dentro(retirarRect, mx, my)) return "retirar";
            if (R.faixa != null && ArtefatosLayout.dentro(R.faixa, mx, my)) return "faixa";
        }
        if (ArtefatosLayout.dentro(R.corpo, mx, my)) {
            String alvoCorpo = alvoNoCorpo(mx, my);
            if (alvoCorpo != null) return alvoCorpo;
        }
        if (ArtefatosLayout.dentro(R.principal, mx, my)) return "acao:principal";
        String[] acaoSec = {"evoluir", "revelar", "rerrolar", "desmontar"};
        for (i = 0; i < 4; i++) if (ArtefatosLayout.dentro(R.secundarias[i], mx, my)) return "acao:" + acaoSec[i];
        return alvoAtivos(mx, my);
    }

    /**
     * Row index is the pointer's offset divided by the row height.
     */
    private String alvoAtivos(double mx, double my) {
        int[] l = R.listaAtivos;
        if (!ArtefatosLayout.dentro(l, mx, my)) return null;
        List<ArtefatosClienteEstado.ConjuntoView> ativos = m.ativos();
        int k = (int) ((my - l[1]) / R.linhaAtivo);
        if (k >= 0 && k < ativos.size()) return "ativo:" + ativos.get(k).id();
        return null;
    }

    /**
     * Changing the selection resets body scroll and any armed confirmation; slotSel is always
     * cleared.
     */
    private void selecionar(ArtefatosClienteEstado.PecaView p) {
        if (p == null) return;
        if (!p.uuid().equals(sel)) { sel = p.uuid(); rolCorpoAlvo = rolCorpo = 0; confirmando = null; }
        slotSel = null;
        som(MainSounds.PIP_MENU);
    }

	/**
	 * Dispatches a clicked or keyed id: choice card, tabs, códice, set links, actions, pieces (a
	 * double click within 400 ms or button 1 runs the main action), slots and filter controls.
	 */
	private void ativar(String cliqueId, int botao) {
		if (cliqueId == null) return;
		if (cliqueId.startsWith("esc:")) { ativarEscolha(cliqueId.substring(4)); return; }
		if (cliqueId.startsWith("aba:")) { alternarModo(cliqueId.equals("aba:conjuntos")); return; }
		if (codice && ativarCodice(cliqueId, botao)) return;
		if (cliqueId.startsWith("c:")) { abrirConjunto(cliqueId.substring(2)); return; }
		if (cliqueId.startsWith("cj:") && botao == 1 && !cliqueId.equals("cj:*")) {
			abrirConjunto(cliqueId.substring(3)); return;
		}
		if (cliqueId.startsWith("acao:")) { acionar(cliqueId.substring(5), Screen.m_96638_()); return; }
		if (cliqueId.startsWith("peca:")) {
			var v = m.peca(cliqueId.substring(5));
			long agora = agora();
			boolean duplo = cliqueId.equals(this.cliqueId) && agora - cliqueT < 400;
			this.cliqueId = cliqueId;
			cliqueT = agora;
			selecionar(v);
			if (duplo || botao == 1) acionar("principal", false);
			zona = 1;
			return;
		}
		if (cliqueId.startsWith("slot:")) {
			var s = cliqueId.substring(5);
			var v = m.equipadaNo(s);
			if (v != null) {
				if (botao == 1) { selecionar(v); acionar("principal", false); return; }
				// Clicking the selected piece's slot again while its type filter is on clears that
				// filter; otherwise it selects the piece and filters the grid to its type.
				if (v.uuid().equals(sel) && s.equals(tipo)) { tipo = null; som(MainSounds.UI_MENU_SWITCH); }
				else { selecionar(v); tipo = s; }
			} else {
				// An empty slot selects the slot itself and filters the grid to its type.
				sel = null;
				slotSel = s;
				tipo = s;
				som(MainSounds.PIP_MENU);
			}
			rolGradeAlvo = 0;
			refazerLista();
			zona = 0;
			return;
		}
		switch (cliqueId) {
		// With the shift modifier the sort steps backwards, by adding length - 1 modulo length.
		case "ord" -> { ordem = (ordem + (Screen.m_96638_() ? ArtefatosModelo.ORDENS.length - 1 : 1)) % ArtefatosModelo.ORDENS.length;
			refazerLista(); som(MainSounds.UI_MENU_SWITCH); }
		case "cmp" -> { comparar = !comparar; som(MainSounds.PIP_MENU); }
		case "limpar" -> { familia = 0; tipo = null; conjunto = null;
			ocultas.clear(); rolGradeAlvo = 0; refazerLista(); som(MainSounds.UI_MENU_SWITCH); }
		// Deposit sends action 8 with no piece and '*'.
		case "depositar" -> enviar((byte) 8, null, "*");
		case "trava" -> {
			var v = selecionada();
			// Sends '0' to unlock a locked piece and '1' to lock an unlocked one.
			if (v != null) enviar((byte) 7, v, v.bloqueada() ? "0" : "1");
		}
		case "retirar" -> {
			var v = selecionada();
			if (v != null) enviar((byte) 9, v, "");
		}
		case "recompensa" -> {
			som(MainSounds.UI_MENU_SWITCH);
			ArtefatosRecompensaPreferida.abrir(this);
		}
		default -> {
			if (cliqueId.startsWith("fam:")) {
				familia = Integer.parseInt(cliqueId.substring(4));
				conjunto = null;
				rolChipsAlvo = 0;
				rolGradeAlvo = 0;
				refazerLista();
				som(MainSounds.UI_MENU_SWITCH);
			} else if (cliqueId.startsWith("tipo:")) {
				String t = cliqueId.substring(5);
				tipo = t.equals(tipo) ? null : t;
				rolGradeAlvo = 0;
				refazerLista();
				som(MainSounds.PIP_MENU);
			} else if (cliqueId.startsWith("rar:")) {
				String rid = cliqueId.substring(4);
				// remove returns false when the rarity was visible, so it is added and becomes
				// hidden.
				if (!ocultas.remove(rid)) ocultas.add(rid);
				refazerLista();
				som(MainSounds.PIP_MENU);
			} else if (cliqueId.startsWith("cj:") || cliqueId.startsWith("ativo:")) {
				String cj = cliqueId.substring(cliqueId.indexOf(':') + 1);
				// Clicking the current set or '*' clears the filter; 'ativo:' ids filter the grid
				// the same way.
				conjunto = cj.equals("*") || cj.equals(conjunto) ? null : cj;
				rolGradeAlvo = 0;
				refazerLista();
				som(MainSounds.PIP_MENU);
			}
		}
		}
	}

	/**
	 * Press records the target for the release. The base class goes first, transitions swallow
	 * clicks, and only buttons 0 and 1 are handled; pressing anywhere but the search box ends
	 * search editing.
	 */
	@Override
	public boolean m_6375_(double mx, double my, int b) {
		if (super.m_6375_(mx, my, b)) return true;
		if (isMenuTransitioning()) return true;
		if (b != 0 && b != 1) return false;
		pressionado = alvoEm(toUiX(mx), toUiY(my));
		if (buscando && !"busca".equals(pressionado)) buscando = false;
		return pressionado != null;
	}

	/**
	 * Activates only when the release lands on the same target as the press.
	 */
	@Override
	public boolean m_6348_(double mx, double my, int b) {
		String press = pressionado;
		pressionado = null;
		if ((b == 0 || b == 1) && press != null && !isMenuTransitioning()
				&& press.equals(alvoEm(toUiX(mx), toUiY(my)))) {
			teclado = false;
			ativar(press, b);
			return true;
		}
		return super.m_6348_(mx, my, b);
	}

	/**
	 * Wheel input moves the scroll target of the area under the pointer; a positive delta scrolls
	 * up. Blocked while the choice card is open, and left to the base class when Screen.m_96639_()
	 * is true.
	 */
	@Override
	public boolean m_6050_(double mx, double my, double delta) {
		if (escolhaAberta != null) return true;
		if (R == null || Screen.m_96639_()) return super.m_6050_(mx, my, delta);
		double ux = toUiX(mx), uy = toUiY(my);
		if (codice && G != null) {
			if (ArtefatosLayout.dentro(G.lista, ux, uy)) {
				rolListaAlvo += delta > 0 ? -(G.linha + 2) * 2 : (G.linha + 2) * 2;
				return true;
			}
			if (ArtefatosLayout.dentro(G.corpo, ux, uy)) {
				rolCorpoAlvo += delta > 0 ? -20 : 20;
				return true;
			}
			return super.m_6050_(mx, my, delta);
		}
		if (ArtefatosLayout.dentro(R.grade, ux, uy)) {
			rolGradeAlvo += delta > 0 ? -R.passo : R.passo;
			return true;
		}
		if (ArtefatosLayout.dentro(R.conjuntos, ux, uy)) {
			rolChipsAlvo += delta > 0 ? -(R.chip + 2) * 3 : (R.chip + 2) * 3;
			return true;
		}
		if (ArtefatosLayout.dentro(R.corpo, ux, uy)) {
			rolCorpoAlvo += delta > 0 ? -20 : 20;
			return true;
		}
		return super.m_6050_(mx, my, delta);
	}

	/**
	 * Key routing: choice card, then search editing, then C to toggle tabs, then códice keys, then
	 * collection keys; unhandled keys reach the base class.
	 */
	@Override
	public boolean m_7933_(int tecla, int c, int mod) {
		if (isMenuTransitioning() || !pronto() || !m.v.ativo()) return super.m_7933_(tecla, c, mod);
		if (escolhaAberta != null) return teclaEscolha(tecla);
		if (codice && buscando) return teclaBusca(tecla);
		if (tecla == GLFW.GLFW_KEY_C && !Screen.m_96637_()) { alternarModo(!codice); return true; }
		if (codice) {
			switch (tecla) {
				case GLFW.GLFW_KEY_DOWN, GLFW.GLFW_KEY_UP -> {
					teclado = true;
					moverCodice(tecla == GLFW.GLFW_KEY_DOWN ? 1 : -1);
					return true;
				}
				case GLFW.GLFW_KEY_TAB -> { buscando = true; teclado = true; som(MainSounds.PIP_MENU); return true; }
				case GLFW.GLFW_KEY_F -> {
					if (Screen.m_96637_()) { buscando = true; return true; }
				}
				case GLFW.GLFW_KEY_PAGE_UP, GLFW.GLFW_KEY_PAGE_DOWN -> {
					rolListaAlvo += (tecla == GLFW.GLFW_KEY_PAGE_DOWN ? 1 : -1)
							* Math.max(G.linha, G.lista[3] - G.linha);
					return true;
				}
				case GLFW.GLFW_KEY_SPACE, GLFW.GLFW_KEY_ENTER, GLFW.GLFW_KEY_KP_ENTER -> {
					verNaColecao(conjuntoSelecionado());
					return true;
				}
				// These keys do nothing in the códice but are consumed so the collection handlers
				// below do not run.
				case GLFW.GLFW_KEY_L, GLFW.GLFW_KEY_DELETE,
					 GLFW.GLFW_KEY_RIGHT, GLFW.GLFW_KEY_LEFT -> { return true; }
				// E/Q (and F without Ctrl) go on to the list switch below
				case GLFW.GLFW_KEY_E, GLFW.GLFW_KEY_Q -> { }
				default -> { return super.m_7933_(tecla, c, mod); }
			}
		}
		switch (tecla) {
			case GLFW.GLFW_KEY_Q, GLFW.GLFW_KEY_E -> {
				// Q and E cycle the family filter through 0..2 with wraparound.
				ativar("fam:" + Math.floorMod(familia + (tecla == GLFW.GLFW_KEY_E ? 1 : -1), 3), 0);
				return true;
			}
			case GLFW.GLFW_KEY_LEFT, GLFW.GLFW_KEY_RIGHT,
					 GLFW.GLFW_KEY_UP, GLFW.GLFW_KEY_DOWN -> {
				teclado = true;
				mover(tecla);
				return true;
			}
			case GLFW.GLFW_KEY_TAB -> {
				// TAB cycles zones forwards; with the same modifier shift() reads, it cycles
				// backwards.
				zona = Math.floorMod(zona + (Screen.m_96638_() ? -1 : 1), 3);
				focoAcao = 0;
				teclado = true;
				som(MainSounds.PIP_MENU);
				return true;
			}
			case GLFW.GLFW_KEY_PAGE_UP, GLFW.GLFW_KEY_PAGE_DOWN -> {
				rolGradeAlvo += (tecla == GLFW.GLFW_KEY_PAGE_DOWN ? 1 : -1)
						* Math.max(R.passo, R.grade[3] - R.passo);
				return true;
			}
			// Enter or Space: in zone 2 runs the focused button (with the batch flag under shift),
			// in zone 0 clicks the focused slot, in the grid runs the main action.
			case GLFW.GLFW_KEY_SPACE, GLFW.GLFW_KEY_ENTER, GLFW.GLFW_KEY_KP_ENTER -> {
				teclado = true;
				if (zona == 2) acionar(
						new String[]{"principal", "evoluir", "revelar", "rerrolar", "desmontar"}[
								Math.max(0, Math.min(4, focoAcao))],
						Screen.m_96638_());
				else if (zona == 0) {
					String foco = focoSlot();
					if (foco != null) ativar(foco, 0);
				} else acionar("principal", false);
				return true;
			}
			case GLFW.GLFW_KEY_L -> { ativar("trava", 0); return true; }
			case GLFW.GLFW_KEY_DELETE -> { acionar("desmontar", false); return true; }
			default -> { }
		}
		return super.m_7933_(tecla, c, mod);
	}

	/**
	 * Arrow navigation per zone. Zone 2 treats the main button as sitting above a 2x2 grid
	 * numbered 1..4. Zone 0 moves by 1 sideways and by 2 vertically through the slots. The grid
	 * moves by a cell or a row and scrolls to keep the new cell visible.
	 */
	private void mover(int tecla) {
		int dx = tecla == GLFW.GLFW_KEY_RIGHT ? 1
				: tecla == GLFW.GLFW_KEY_LEFT ? -1 : 0;
		int dy = tecla == GLFW.GLFW_KEY_DOWN ? 1
				: tecla == GLFW.GLFW_KEY_UP ? -1 : 0;
		if (zona == 2) {
			if (focoAcao == 0) { if (dy > 0) focoAcao = 1;
			} else {
				// Example: focus 4 is column 1, row 1; left gives 3, up gives 2, and up from 1 or
				// 2 returns to the main button.
				int c = (focoAcao - 1) % 2, l = (focoAcao - 1) / 2;
				if (dy < 0 && l == 0) focoAcao = 0;
				else focoAcao = 1 + Math.max(0, Math.min(1, l + dy)) * 2
						+ Math.max(0, Math.min(1, c + dx));
			}
			som(MainSounds.PIP_MENU);
			return;
		}
		if (zona == 0) {
			int c = m.slotsVisuais.size();
			if (c == 0) return;
			focoAcao = Math.max(0, Math.min(c - 1, focoAcao + dx + 2 * dy));
			som(MainSounds.PIP_MENU);
			return;
		}
		if (lista.isEmpty()) return;
		int idx = 0;
		for (int i = 0; i < lista.size(); i++) if (lista.get(i).uuid().equals(sel)) idx = i;
		// With no selection, any arrow starts at the first piece.
		idx = sel == null ? 0 : Math.max(0, Math.min(lista.size() - 1, idx + dx + dy * R.colunas));
		selecionar(lista.get(idx));
		// The cell rectangle at scroll 0 gives the unscrolled offset used to adjust the scroll
		// target.
		int[] cRect = ArtefatosLayout.celula(R, idx, 0);
		int y0 = cRect[1] - R.grade[1], y1 = y0 + R.celula;
		if (y0 < rolGradeAlvo) rolGradeAlvo = y0;
		if (y1 > rolGradeAlvo + R.grade[3]) rolGradeAlvo = y1 - R.grade[3];
	}

	ArtefatosModelo modelo() {
		return m;
	}

	/**
	 * Selects the grid piece at idx, or the given slot when idx is out of range, and resets body
	 * scroll.
	 */
	public void auditSelecionar(int idx, String slotVis) {
		if (idx >= 0 && idx < lista.size()) {
			sel = lista.get(idx).uuid();
			slotSel = null;
		} else {
			sel = null;
			slotSel = slotVis;
		}
		rolCorpo = rolCorpoAlvo = 0;
	}

	/**
	 * Sets the filters directly; the order index wraps modulo the number of orders.
	 */
	public void auditFiltros(int familiaIdx, String chaveTipo, String conj, int ordemIdx) {
		this.familia = familiaIdx;
		this.tipo = chaveTipo;
		this.conjunto = conj;
		this.ordem = Math.floorMod(ordemIdx, ArtefatosModelo.ORDENS.length);
		refazerLista();
	}

	/**
	 * Runs a button as if clicked; the next method does the same with the batch flag.
	 */
	public void auditAcao(String id) {
		acionar(id, false);
	}

	public void auditAcaoShift(String id) {
		acionar(id, true);
	}

	/**
	 * Non-null forces shift() to this value; null returns to the live key state.
	 */
	public void auditShift(Boolean valor) {
		this.auditShift = valor;
	}

	public void auditAtivar(String id) {
		ativar(id, 0);
	}

	/**
	 * Fixes the hover id and pointer position the render loop uses until called again with a null
	 * id.
	 */
	public void auditHover(String id, int x, int y) {
		this.auditHover = id;
		this.auditMx = x;
		this.auditMy = y;
	}

	public ArtefatosLayout.Resultado auditLayout() {
		return R;
	}

	public List<ArtefatosClienteEstado.PecaView> auditLista() {
		return lista;
	}

	public void auditCodice(boolean ligar) {
		alternarModo(ligar);
	}

	public void auditCodiceSelecionar(String id) {
		abrirConjunto(id);
	}

	/**
	 * Sets the search text (null as empty) and editing state, resetting list scroll.
	 */
	public void auditBusca(String texto, boolean aberta) {
		this.busca = texto == null ? "" : texto;
		this.buscando = aberta;
		rolLista = rolListaAlvo = 0;
	}

	public ArtefatosCodice.Geo auditCodiceGeo() {
		return G;
	}

	/**
	 * Rectangle of the first body target whose id starts with prefix, from the last drawn body.
	 */
	public int[] auditAlvoCorpo(String prefixo) {
		for (int i = 0; i < corpoIds.size(); i++)
			if (corpoIds.get(i).startsWith(prefixo)) return corpoRects.get(i);
		return null;
	}

	/**
	 * Rectangle of a visible códice row for the set, or null when it was not drawn.
	 */
	public int[] auditLinhaConjunto(String id) {
		for (int i = 0; i < cdxIds.size(); i++)
			if (cdxIds.get(i).equals("cdx:" + id)) return cdxRects.get(i);
		return null;
	}
}

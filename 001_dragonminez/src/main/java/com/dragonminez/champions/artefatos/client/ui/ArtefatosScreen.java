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

/** Tela de Artefatos. */
@OnlyIn(Dist.CLIENT)
public class ArtefatosScreen extends BaseMenuScreen {

	/**
	 * Start value for timestamps, far enough in the past that every elapsed-time check reads it as
	 * expired, while agora() minus it still fits in a long.
	 */
	private static final long LONGE = -2305843009213693952L;
	private static final int VERDE = 0xFF8EDB8C;
	private static final int VERMELHO = 0xFFE58C8C;
	private static final int SALMAO = 0xFFEB9B7D;
	private static final int CIANO = 0xFF94CFE2;
	private static final String ESSENCIAS = "essencias";
	private static final int COR_ESSENCIAS = 0xFF63DDB0;
	private static final int COR_ZENI = 0xFFE8CA77;
	private static final Pattern PALAVRAS = Pattern.compile("\\s+|\\S+");
	private static final String MAIUSCULAS = "ABCDEFGHIJKLMNOPQRSTUVWXYZ\u00c1\u00c9\u00cd\u00d3\u00da\u00c2\u00ca\u00d4\u00c3\u00d5\u00c7";
	private static final int Z_SLOTS = 0;
	private static final int Z_GRADE = 1;
	private static final int Z_ACOES = 2;
	private ArtefatosModelo m;

	private record Pendente(byte acao, String peca, String slot, long t0, int niveis) {}

	/** Um custo exibido: moeda, quantia, se falta saldo e se é ganho. */
	private record Item(String moeda, long quantia, boolean falta, boolean ganho) {}

	/** Um marco do registro de feedback. */
	private record Evento(String tipo, String peca, String slot, String texto, int cor, long t0) {}

	/** Uma ação aguardando o segundo clique de confirmação. */
	private record Confirmacao(String acao, String peca, long t0) {}

	/**
	 * Kept in a field because each evaluation of a method reference makes a new object; ouvir and
	 * pararDeOuvir must get the same one.
	 */
	private final Runnable ouvinte = this::aoMudar;

	private int familia = 0;
	private int ordem = 0;
	private String tipo;
	private String conjunto;
	private final Set<String> ocultas = new HashSet<>();
	private boolean comparar = true;
	private String sel;
	private String slotSel;
	private int zona = Z_GRADE;
	private int focoAcao;
	private boolean teclado;

	private List<ArtefatosClienteEstado.PecaView> lista = List.of();

	private float rolGrade;
	private float rolGradeAlvo;
	private float rolCorpo;
	private float rolCorpoAlvo;
	private float rolChips;
	private float rolChipsAlvo;
	private int corpoAltura;
	private int chipsLargura;

	private Pendente pendente;
	private Confirmacao confirmando;
	private final List<Evento> eventos = new ArrayList<>();
	private Evento desperto;
	private String toastTxt;
	private String bonusResumo;
	private long bonusResumoT = LONGE;
	private long toastT = LONGE;
	private long aberto;
	private long ultimo;
	private final Map<String, Float> anims = new HashMap<>();
	private String hover;
	private String pressionado;
	private String cliqueId;
	private long cliqueT = LONGE;
	private int ultimoMx = Integer.MIN_VALUE;
	private int ultimoMy = Integer.MIN_VALUE;

	private ArtefatosLayout.Resultado R;
	private int W;
	private int H;
	private final Map<String, Integer> larguras = new HashMap<>();
	private static boolean lembrarConjuntos;
	/**
	 * The static flag carries the codex view across instances of this screen.
	 */
	private boolean codice = ArtefatosScreen.lembrarConjuntos;
	private ArtefatosCodice.Geo G;
	private String cdxSel;
	private String busca = "";
	private boolean buscando;
	private long trocaT = LONGE;
	private float rolLista;
	private float rolListaAlvo;
	private List<ArtefatosCodice.Entrada> cdxLista = List.of();
	private List<ArtefatosCodice.Item> cdxItens = List.of();
	private int[] cdxPos = {0};
	private int cdxAtivos;
	private int cdxComPecas;
	private final List<int[]> cdxRects = new ArrayList<>();
	private final List<String> cdxIds = new ArrayList<>();
	private int[] limparBuscaRect;
	private final List<int[]> corpoRects = new ArrayList<>();
	private final List<String> corpoIds = new ArrayList<>();
	static final int ORQUIDEA = 0xFFE07CFF;
	private String escolhaAberta;
	private long escolhaT = LONGE;
	private int escolhaFoco = 1;
	private String abrirEscolhaDe;
	private long abrirEscolhaAte;
	private String pedidoEstab;
	private EscolhaGeo escGeo;
	private int[] chipRecompensa;
	private int[] rFragmentos;
	private int[] rEssencias;

	public ArtefatosScreen() {
		super(Component.m_237115_("artefatos.ui.titulo"));
	}

	@Override
	protected MenuTabId activeTab() {
		return MenuTabId.ARTIFACTS;
	}

	@Override
	protected int getMinGuiWidth() {
		return 620;
	}

	@Override
	protected int getMinGuiHeight() {
		return 360;
	}

	public Component m_142562_() {
		return Component.m_237115_("artefatos.ui.narracao");
	}

	@Override
	protected void m_7856_() {
		super.m_7856_();
		ArtefatosClienteEstado.ouvir(ouvinte);
		m = new ArtefatosModelo(ArtefatosClienteEstado.view(), ArtefatosClienteEstado.catalogo());
		refazerLista();
		// Initialization can run again for the same screen; setting aberto once keeps the initial
		// action 0 request from being resent.
		if (aberto == 0L) {
			aberto = agora();
			ArtefatosClienteEstado.enviar((byte) 0, "", "");
		}
	}

	@Override
	public void m_7861_() {
		ArtefatosClienteEstado.pararDeOuvir(ouvinte);
		super.m_7861_();
	}

	/** Clock monotônico em ms (não zera ao reabrir a tela). */
	private static long agora() {
		// Milliseconds from nanoTime; only differences between readings mean anything.
		return System.nanoTime() / 1_000_000L;
	}

	private static float clamp01(double x) {
		return (float) Math.max(0.0, Math.min(1.0, x));
	}

	/** Easing cúbico de saída. */
	private static float cubicOut(double x) {
		double a = 1.0 - Math.max(0.0, Math.min(1.0, x));
		return (float) (1.0 - a * a * a);
	}

	private static boolean reduzido() {
		return ConfigManager.getUserConfig().isChampionsReducedMotion();
	}

	static String t(String key, Object... args) {
		return Component.m_237110_(key, args).getString();
	}

	/** true se a chave tem tradução. */
	static boolean tem(String key) {
		return Language.m_128107_().m_6722_(key);
	}

	private int largura(String s) {
		// The width cache is dropped wholesale past 6000 entries to bound its size.
		if (larguras.size() > 6000) larguras.clear();
		Integer v = larguras.get(s);
		if (v == null) larguras.put(s, v = s == null || s.isEmpty() ? 0
				: f_96547_.m_92852_(ChampionsMenuTheme.clean(Component.m_237113_(s))));
		return v;
	}

	/** Corta o texto para caber em {@code max} pixels. */
	private String caber(String s, int max) {
		return ChampionsMenuTheme.fit(f_96547_, Component.m_237113_(s == null ? "" : s), max).getString();
	}

	/** Interpolação exponencial independente de frame rate. */
	private float anim(String chave, float alvo, float velocidade, float dt) {
		Float a = anims.get(chave);
		float v = a == null ? alvo : a;
		// The fraction of the gap closed is 1 - exp(-velocidade * dt); velocidade 10 and dt 0.1
		// close about 63%. A key's first call snaps to the target.
		v += (alvo - v) * (float) (1.0 - Math.exp(-velocidade * dt));
		// Snapping near the target stops endless tiny updates.
		if (Math.abs(v - alvo) < 0.002f) v = alvo;
		anims.put(chave, v);
		return v;
	}

	/** Toca um som de UI. */
	private static void som(RegistryObject<SoundEvent> evento) {
		LinhagemGuias.som(evento.get());
	}

	private boolean pronto() {
		return m != null && m.pronto();
	}

	private ArtefatosClienteEstado.PecaView selecionada() {
		return m == null ? null : m.peca(sel);
	}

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
	 * Blocks only when the player is in combat and the catalog limits enable the block.
	 */
	private boolean bloqueioCombate() {
		return m != null && m.v != null && m.v.emCombate()
				&& m.cat.limites() != null && m.cat.limites().bloquearEmCombate();
	}

	private ArtefatosModelo.Filtro filtro() {
		// Set.copyOf snapshots the hidden set so later edits do not change this filter.
		return new ArtefatosModelo.Filtro(familia, tipo, conjunto, Set.copyOf(ocultas), ordem);
	}

	private void refazerLista() {
		lista = pronto() ? m.filtrar(filtro()) : List.of();
		// A selection whose piece no longer exists is dropped.
		if (sel != null && m != null && m.peca(sel) == null) {
			sel = null;
		}
	}

	/**
	 * O estado do servidor chegou: constrói o modelo novo e calcula os deltas. Compara entre o
	 * modelo antigo e o novo — só a transição real dispara marco.
	 */
	private void aoMudar() {
		ArtefatosClienteEstado.View antes = m == null ? null : m.v;
		ArtefatosModelo novo = new ArtefatosModelo(ArtefatosClienteEstado.view(), ArtefatosClienteEstado.catalogo());
		ArtefatosClienteEstado.View depois = novo.v;
		ArtefatosModelo anterior = m;
		m = novo;
		// This is a reference comparison: the same View object means no new state arrived, so no
		// feedback fires.
		if (depois != null && depois != antes) {
			ArtefatosClienteEstado.Resultado r = depois.resultado();
			// The pending action is settled only by a result for the same action; otherwise it
			// keeps waiting.
			if (pendente != null && r != null && r.acao() == pendente.acao()) {
				if (r.codigo() == 0) sucesso(pendente, anterior, depois);
				else falha(r, anterior, pendente);
				pendente = null;
			}
			// Requires a previous view, so the first state after opening does not announce sets
			// that were already active.
			if (antes != null && depois.conjuntos() != null) {
				for (ArtefatosClienteEstado.ConjuntoView c : depois.conjuntos().values()) {
					ArtefatosClienteEstado.ConjuntoView velho = antes.conjuntos() == null ? null
							: antes.conjuntos().get(c.id());
					// Fires only on an off-to-on transition; if several sets awaken in one update,
					// the last one iterated wins.
					if (c.passivaAtiva() && (velho == null || !velho.passivaAtiva())) {
						desperto = new Evento("desperto", null, null, nomeConjunto(c.id()),
								m.corConjunto(c.id()), agora());
					}
				}
			}
		}
		refazerLista();
	}

	/** Consequência da ação que acabou de dar certo (escreve e soa). */
	private void sucesso(Pendente p, ArtefatosModelo antes, ArtefatosClienteEstado.View depois) {
		long t = agora();
		ArtefatosClienteEstado.PecaView atual = m.peca(p.peca());
		// Falls back to gold when the piece is gone from the new state.
		int cor = atual == null ? 0xFFEBC568 : m.corConjunto(atual.conjunto());
		switch (p.acao()) {
			case 1 -> {
				eventos.add(new Evento("slot", p.peca(), atual == null ? p.slot() : atual.tipo(),
						t("artefatos.ui.feedback.equipada"), cor, t));
				som(MainSounds.CONFIRM_MENU);
			}
			case 2 -> {
				eventos.add(new Evento("slot", p.peca(), p.slot(),
						t("artefatos.ui.feedback.removida"), 0xFF8C9DAC, t));
				som(MainSounds.PIP_MENU);
			}
			case 3 -> {
				eventos.add(new Evento("nivel", p.peca(), null,
						t("artefatos.ui.feedback.evoluida", atual == null ? "" : Integer.valueOf(atual.nivel())),
						atual == null ? 0xFFEBC568 : m.corRaridade(atual.raridade()), t));
				ArtefatosClienteEstado.PecaView antes2 = antes == null ? null : antes.peca(p.peca());
				// Costs are logged only when the level actually rose, priced from the old level
				// for the difference; 3 to 5 charges two levels starting at 3.
				if (antes2 != null && atual != null && atual.nivel() > antes2.nivel()) {
					gastos(ArtefatosClienteEstado.custoEvoluir(antes2, antes2.nivel(),
							atual.nivel() - antes2.nivel()), t);
				}
				som(MainSounds.CONFIRM_MENU);
			}
			case 4 -> {
				eventos.add(new Evento("revela", p.peca(), null,
						t("artefatos.ui.feedback.revelada"), CIANO, t));
				ArtefatosClienteEstado.PecaView antes2 = antes == null ? null : antes.peca(p.peca());
				if (antes2 != null && antes2.custos() != null)
					gastos(mapa(antes2.custos().revelar()), t);
				som(MainSounds.CONFIRM_MENU);
			}
			case 5 -> {
				String via = pedidoEstab;
				pedidoEstab = null;
				// Resolving an old/new choice logs no costs and closes the choice; break skips the
				// reroll path below.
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
				// After a stabilized reroll, the choice may open for this piece within the next 4
				// seconds.
				if ("estab".equals(via)) {
					abrirEscolhaDe = p.peca();
					abrirEscolhaAte = t + 4000L;
				}
				som(MainSounds.CONFIRM_MENU);
			}
			case 6 -> {
				// Gain is the fragment delta clamped at 0; it is 0 when there was no previous
				// view.
				long ganho = antes == null || antes.v == null ? 0L
						: Math.max(0L, depois.fragmentos() - antes.v.fragmentos());
				eventos.add(new Evento("fragmentos", null, null,
						t("artefatos.ui.feedback.desmontada", formatar(ganho)), 0xFFEBC568, t));
				som(MainSounds.CONFIRM_MENU);
			}
			case 7 -> {
				boolean trancada = atual != null && atual.bloqueada();
				eventos.add(new Evento("trava", p.peca(), null,
						t(trancada ? "artefatos.ui.feedback.travada"
								: "artefatos.ui.feedback.destravada"), 0xFF8C9DAC, t));
				som(MainSounds.PIP_MENU);
			}
			default -> som(MainSounds.PIP_MENU);
		}
		// A bonus summary is built only for equip, remove and level-up.
		if (antes != null && antes.v != null
				&& (p.acao() == 1
				|| p.acao() == 2
				|| p.acao() == 3)) {
			bonusResumo = null;
			bonusResumoT = LONGE;
			List<String> partes = new ArrayList<>();
			// TreeSet gives a sorted union of stat ids; a stat missing on either side counts as 0.
			TreeSet<String> ids = new TreeSet<>();
			ids.addAll(antes.v.totais().keySet());
			ids.addAll(depois.totais().keySet());
			for (String s : ids) {
				double d = depois.totais().getOrDefault(s, 0.0) - antes.v.totais().getOrDefault(s, 0.0);
				// The 1e-6 threshold hides floating-point noise.
				if (Math.abs(d) > 1e-6) partes.add(nomeStat(s) + " " + m.valor(s, d));
			}
			if (!partes.isEmpty()) {
				bonusResumo = String.join(" \u00b7 ", partes);
				bonusResumoT = t;
				// A new summary clears the toast so the two do not overlap.
				toastTxt = null;
			}
		}
	}

	/** A ação foi recusada pelo servidor: monta a mensagem e mostra o toast. */
	private void falha(ArtefatosClienteEstado.Resultado r, ArtefatosModelo antes, Pendente p) {
		String chave = "artefatos.resultado."
				+ (r.id() == null ? ArtefatosIds.resultado(r.codigo()) : r.id());
		String msg = tem(chave) ? t(chave) : t("artefatos.resultado.invalido");
		String via = p != null && p.acao() == 5 ? pedidoEstab : null;
		pedidoEstab = null;
		// For an old/new choice, any refusal other than codes 17 and 15 is shown as an expired
		// choice and closes it.
		if (("antiga".equals(via) || "nova".equals(via)) && r.codigo() != 17 && r.codigo() != 15) {
			msg = t("realidades.artefatos.estabilizador.vencida");
			fecharEscolha();
		} else if ("estab".equals(via) && r.codigo() == 1) {
			msg = t(ArtefatosSyncS2C.Estabilizador.pecaDaEscolha().isEmpty()
					? "realidades.artefatos.estabilizador.acabou" : "realidades.artefatos.estabilizador.outra");
		}
		// A code 7 refusal is replaced by a message naming the missing currency when the piece's
		// old costs allow it.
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
		int niveis = 1;
		Map<String, Long> custo;
		if (p.acao() == 3) {
			ArtefatosRegras.Plano plano = ArtefatosClienteEstado.planoEvoluir(peca, p.niveis(), false);
			if (plano == null || plano.niveis() == 0) return null;
			niveis = plano.niveis();
			custo = new LinkedHashMap<>(plano.externos());
		} else if (p.acao() == 4) {
			custo = mapa(peca.custos().revelar());
		} else if (p.acao() == 5) {
			custo = mapa(peca.custos().rerrolar());
		} else {
			return null;
		}
		// Fragments are left out of this message; if they were the only cost, null falls back to
		// the generic text.
		custo.remove("fragmentos");
		if (custo.isEmpty()) return null;
		String moeda = ArtefatosRegras.falta(ArtefatosClienteEstado.saldos(), custo);
		// If no single currency is reported short, the first cost key is named instead.
		if (moeda == null) moeda = custo.keySet().iterator().next();
		String quantia = formatar(custo.get(moeda));
		if (p.acao() != 3) return t("artefatos.ui.semsaldo.acao", insuficiente(moeda), quantia);
		return niveis > 1 ? t("artefatos.ui.semsaldo.niveis", insuficiente(moeda), Integer.valueOf(niveis), quantia)
				: t("artefatos.ui.semsaldo.nivel", insuficiente(moeda), quantia);
	}

	/** Registra como marcos os custos pagos. */
	private void gastos(Map<String, Long> custos, long t) {
		// Currency entries are staggered by 90 ms each (t, t+90, t+180 for three); fragments take
		// no rank.
		int rank = 0;
		for (var e : custos.entrySet()) {
			// Null, zero and negative amounts produce no entry.
			if (e.getValue() == null || e.getValue() <= 0L) continue;
			if ("fragmentos".equals(e.getKey())) {
				eventos.add(new Evento("fragmentos", null, null,
						"\u2212" + formatar(e.getValue()), 0xFFEBC568, t));
			} else {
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
		// Only one request may be in flight at a time; further clicks are ignored until aoMudar
		// matches the reply and clears pendente.
		if (pendente != null) return;
		pendente = new Pendente(acao, p == null ? "" : p.uuid(),
				p == null ? "" : m.equipada(p) ? p.slot() : p.tipo(),
				agora(), acao == 3
						? (int) Math.max(1L, Math.min(10L, parse(extra))) : 1);
		// The extra string picks the stabilizer variant; sucesso and falha read it once and reset
		// it.
		pedidoEstab = acao != 5 ? null
				: "estab".equals(extra) ? "estab"
				: "estab:antiga".equals(extra) ? "antiga"
				: "estab:nova".equals(extra) ? "nova" : null;
		ArtefatosClienteEstado.enviar(acao,
				acao == 6 || p == null ? "" : p.uuid(),
				acao == 6 && p != null ? p.uuid() : extra);
	}

	private static String formatar(long n) {
		// The ROOT grouping commas become dots: 1234567 gives "1.234.567".
		return String.format(Locale.ROOT, "%,d", n).replace(',', '.');
	}
}

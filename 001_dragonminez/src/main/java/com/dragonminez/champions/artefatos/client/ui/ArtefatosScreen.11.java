package com.dragonminez.champions.artefatos.client.ui;

import com.dragonminez.champions.artefatos.client.ArtefatosClienteEstado;
import com.dragonminez.client.gui.character.util.BaseMenuScreen;
import com.dragonminez.common.init.MainSounds;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import net.minecraft.client.gui.screens.Screen;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import org.lwjgl.glfw.GLFW;

@OnlyIn(Dist.CLIENT)
public class ArtefatosScreen extends BaseMenuScreen {

	private ArtefatosModelo m;

	private int familia = 0;
	private int ordem = 0;
	private String tipo;
	private String conjunto;
	private final Set<String> ocultas = new HashSet<>();
	private boolean comparar = true;

	private String sel;
	private String slotSel;
	private int zona = 1;
	private int focoAcao = 0;
	private boolean teclado;

	private List<ArtefatosClienteEstado.PecaView> lista = List.of();
	private float rolGradeAlvo;
	private float rolCorpo;
	private float rolCorpoAlvo;
	private float rolChipsAlvo;
	private String pressionado;
	private String cliqueId;
	/**
	 * Starts far below any clock reading, so the first click on a piece is never taken as a double
	 * click.
	 */
	private long cliqueT = -2305843009213693952L;
	private ArtefatosLayout.Resultado R;

	private boolean codice = lembrarConjuntos;
	private ArtefatosCodice.Geo G;
	private String busca = "";
	private boolean buscando;
	private float rolLista;
	private float rolListaAlvo;
	/**
	 * Parallel to cdxIds: the rectangle at index i belongs to the id at index i.
	 */
	private final List<int[]> cdxRects = new ArrayList<>();
	private final List<String> cdxIds = new ArrayList<>();
	/**
	 * Parallel to corpoIds in the same way.
	 */
	private final List<int[]> corpoRects = new ArrayList<>();
	private final List<String> corpoIds = new ArrayList<>();
	private String escolhaAberta;

	private String auditHover;

	private int auditMx;

	private int auditMy;

	private Boolean auditShift;

	/**
	 * Routes a clicked id by its prefix. Choice and tab ids come first, so the codex never sees
	 * them, and the codex gets its chance before the list prefixes.
	 */
	private void ativar(String cliqueId, int botao) {
		if (cliqueId == null) return;
		if (cliqueId.startsWith("esc:")) { ativarEscolha(cliqueId.substring(4)); return; }
		if (cliqueId.startsWith("aba:")) { alternarModo(cliqueId.equals("aba:conjuntos")); return; }
		if (codice && ativarCodice(cliqueId, botao)) return;
		if (cliqueId.startsWith("c:")) { abrirConjunto(cliqueId.substring(2)); return; }
		// A right click on a set chip opens that set; the all-sets chip "cj:*" has nothing to open
		// and falls through to the filter below.
		if (cliqueId.startsWith("cj:") && botao == 1 && !cliqueId.equals("cj:*")) {
			abrirConjunto(cliqueId.substring(3)); return;
		}
		if (cliqueId.startsWith("acao:")) { acionar(cliqueId.substring(5), Screen.m_96638_()); return; }
		if (cliqueId.startsWith("peca:")) {
			var v = m.peca(cliqueId.substring(5));
			long agora = agora();
			// A double click is the same id clicked again within 400 ms, and it acts like a right
			// click.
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
				// Clicking the selected piece's own slot again drops the type filter instead of
				// reselecting.
				if (v.uuid().equals(sel) && s.equals(tipo)) { tipo = null; som(MainSounds.UI_MENU_SWITCH); }
				else { selecionar(v); tipo = s; }
			} else {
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
		// With the modifier held, adding length - 1 steps back one, e.g. with 4 orders 0 becomes
		// 3.
		case "ord" -> { ordem = (ordem + (Screen.m_96638_() ? ArtefatosModelo.ORDENS.length - 1 : 1)) % ArtefatosModelo.ORDENS.length;
			refazerLista(); som(MainSounds.UI_MENU_SWITCH); }
		case "cmp" -> { comparar = !comparar; som(MainSounds.PIP_MENU); }
		case "limpar" -> { familia = 0; tipo = null; conjunto = null;
			ocultas.clear(); rolGradeAlvo = 0; refazerLista(); som(MainSounds.UI_MENU_SWITCH); }
		case "depositar" -> enviar((byte) 8, null, "*");
		case "trava" -> {
			var v = selecionada();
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
				// A non-numeric suffix throws NumberFormatException.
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
				// Toggles the rarity: if it was not hidden, remove returns false and it is added.
				if (!ocultas.remove(rid)) ocultas.add(rid);
				refazerLista();
				som(MainSounds.PIP_MENU);
			} else if (cliqueId.startsWith("cj:") || cliqueId.startsWith("ativo:")) {
				// Both prefixes share this handling; the id is everything after the first colon.
				String cj = cliqueId.substring(cliqueId.indexOf(':') + 1);
				conjunto = cj.equals("*") || cj.equals(conjunto) ? null : cj;
				rolGradeAlvo = 0;
				refazerLista();
				som(MainSounds.PIP_MENU);
			}
		}
		}
	}

	@Override
	public boolean m_6375_(double mx, double my, int b) {
		if (super.m_6375_(mx, my, b)) return true;
		if (isMenuTransitioning()) return true;
		if (b != 0 && b != 1) return false;
		// Only the target is remembered here; the action fires on release over the same target.
		pressionado = alvoEm(toUiX(mx), toUiY(my));
		// A press anywhere but the search field closes the search.
		if (buscando && !"busca".equals(pressionado)) buscando = false;
		return pressionado != null;
	}

	@Override
	public boolean m_6348_(double mx, double my, int b) {
		String press = pressionado;
		// Cleared first so a later release can never reuse a stale press.
		pressionado = null;
		if ((b == 0 || b == 1) && press != null && !isMenuTransitioning()
				&& press.equals(alvoEm(toUiX(mx), toUiY(my)))) {
			teclado = false;
			ativar(press, b);
			return true;
		}
		return super.m_6348_(mx, my, b);
	}

	@Override
	public boolean m_6050_(double mx, double my, double delta) {
		// An open choice swallows the wheel so nothing scrolls behind it.
		if (escolhaAberta != null) return true;
		if (R == null || Screen.m_96639_()) return super.m_6050_(mx, my, delta);
		double ux = toUiX(mx), uy = toUiY(my);
		if (codice && G != null) {
			if (ArtefatosLayout.dentro(G.lista, ux, uy)) {
				// One notch moves two rows, each a row height plus a 2-pixel gap.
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

	@Override
	public boolean m_7933_(int tecla, int c, int mod) {
		if (isMenuTransitioning() || !pronto() || !m.v.ativo()) return super.m_7933_(tecla, c, mod);
		if (escolhaAberta != null) return teclaEscolha(tecla);
		if (codice && buscando) return teclaBusca(tecla);
		// Without Ctrl, C switches between the list and the codex.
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
				// Swallowed in the codex so lock, dismantle and grid moves cannot hit a piece that
				// is not shown.
				case GLFW.GLFW_KEY_L, GLFW.GLFW_KEY_DELETE,
					 GLFW.GLFW_KEY_RIGHT, GLFW.GLFW_KEY_LEFT -> { return true; }
				// E/Q (and F without Ctrl) go on to the list switch below
				case GLFW.GLFW_KEY_E, GLFW.GLFW_KEY_Q -> { }
				default -> { return super.m_7933_(tecla, c, mod); }
			}
		}
		switch (tecla) {
			case GLFW.GLFW_KEY_Q, GLFW.GLFW_KEY_E -> {
				// Wraps over the three families, e.g. Q from 0 gives 2.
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
				// Zones 0, 1 and 2 cycle; with the modifier held the cycle goes backwards.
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
			case GLFW.GLFW_KEY_SPACE, GLFW.GLFW_KEY_ENTER, GLFW.GLFW_KEY_KP_ENTER -> {
				teclado = true;
				// focoAcao is clamped to 0..4 so it always indexes the action array.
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

	private void mover(int tecla) {
		int dx = tecla == GLFW.GLFW_KEY_RIGHT ? 1
				: tecla == GLFW.GLFW_KEY_LEFT ? -1 : 0;
		int dy = tecla == GLFW.GLFW_KEY_DOWN ? 1
				: tecla == GLFW.GLFW_KEY_UP ? -1 : 0;
		if (zona == 2) {
			// Action focus 0 is the main button; 1..4 form a 2x2 grid below it, e.g. 4 is column
			// 1, row 1. Going up from row 0 returns to the main button.
			if (focoAcao == 0) { if (dy > 0) focoAcao = 1;
			} else {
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
			// Slots step by 2 per row, as two columns, and are clamped to the first and last slot.
			focoAcao = Math.max(0, Math.min(c - 1, focoAcao + dx + 2 * dy));
			som(MainSounds.PIP_MENU);
			return;
		}
		if (lista.isEmpty()) return;
		int idx = 0;
		// If sel is not in the list, idx stays 0.
		for (int i = 0; i < lista.size(); i++) if (lista.get(i).uuid().equals(sel)) idx = i;
		// With no selection, any arrow selects the first piece.
		idx = sel == null ? 0 : Math.max(0, Math.min(lista.size() - 1, idx + dx + dy * R.colunas));
		selecionar(lista.get(idx));
		int[] cRect = ArtefatosLayout.celula(R, idx, 0);
		int y0 = cRect[1] - R.grade[1], y1 = y0 + R.celula;
		// Scrolls only as far as needed to bring the whole cell into view.
		if (y0 < rolGradeAlvo) rolGradeAlvo = y0;
		if (y1 > rolGradeAlvo + R.grade[3]) rolGradeAlvo = y1 - R.grade[3];
	}

	ArtefatosModelo modelo() {
		return m;
	}

	/**
	 * An index outside the list selects the given empty slot instead.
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

	public void auditFiltros(int familiaIdx, String chaveTipo, String conj, int ordemIdx) {
		this.familia = familiaIdx;
		this.tipo = chaveTipo;
		this.conjunto = conj;
		// floorMod keeps even a negative index inside ORDENS.
		this.ordem = Math.floorMod(ordemIdx, ArtefatosModelo.ORDENS.length);
		refazerLista();
	}

	public void auditAcao(String id) {
		acionar(id, false);
	}

	public void auditAcaoShift(String id) {
		acionar(id, true);
	}

	public void auditShift(Boolean valor) {
		this.auditShift = valor;
	}

	public void auditAtivar(String id) {
		ativar(id, 0);
	}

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

	public void auditBusca(String texto, boolean aberta) {
		this.busca = texto == null ? "" : texto;
		this.buscando = aberta;
		rolLista = rolListaAlvo = 0;
	}

	public ArtefatosCodice.Geo auditCodiceGeo() {
		return G;
	}

	/**
	 * Returns the first target whose id starts with the prefix, or null if none does.
	 */
	public int[] auditAlvoCorpo(String prefixo) {
		for (int i = 0; i < corpoIds.size(); i++)
			if (corpoIds.get(i).startsWith(prefixo)) return corpoRects.get(i);
		return null;
	}

	public int[] auditLinhaConjunto(String id) {
		for (int i = 0; i < cdxIds.size(); i++)
			if (cdxIds.get(i).equals("cdx:" + id)) return cdxRects.get(i);
		return null;
	}
}

package com.dragonminez.champions.artefatos.client.ui;
import com.dragonminez.champions.artefatos.client.ArtefatosClienteEstado;
import com.dragonminez.champions.linhagem.client.menu.LinhagemPincel;
import com.dragonminez.client.gui.character.util.BaseMenuScreen;
import com.dragonminez.common.init.MainSounds;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.SharedConstants;
import net.minecraft.client.gui.screens.Screen;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import org.lwjgl.glfw.GLFW;

@OnlyIn(Dist.CLIENT)
public class ArtefatosScreen extends BaseMenuScreen {

    private ArtefatosModelo m;
    private int familia = 0;
    private String tipo;
    private String conjunto;
    private final Set<String> ocultas = new HashSet<>();

    private String sel;
    private String slotSel;
    private List<ArtefatosClienteEstado.PecaView> lista = List.of();
    private float rolGrade, rolGradeAlvo, rolCorpo, rolCorpoAlvo;
    private Confirmacao confirmando;

    private String hover;
    private ArtefatosLayout.Resultado R;

    private boolean codice = lembrarConjuntos;
    private ArtefatosCodice.Geo G;
    private String cdxSel;
    private String busca = "";
    private boolean buscando;
    private float rolListaAlvo;
    private List<ArtefatosCodice.Entrada> cdxLista = List.of();

    /**
     * cdxRects and cdxIds are parallel; index i of one matches index i of the other.
     */
    private final List<int[]> cdxRects = new ArrayList<>();
    private final List<String> cdxIds = new ArrayList<>();
    private int[] limparBuscaRect;

    private final List<int[]> corpoRects = new ArrayList<>();
    private final List<String> corpoIds = new ArrayList<>();
    private String escolhaAberta;
    private int[] chipRecompensa;
    private int[] rFragmentos;
    private int[] rEssencias;

    private final List<int[]> chipsRect = new ArrayList<>();
    private final List<String> chipsId = new ArrayList<>();
    private int[] limparRect;
    private int[] depositarRect;
    private int[] travaRect;
    private int[] retirarRect;

    /**
     * In linhasCodice, tipo 0 is a two-text header, 1 a stat row, 2 one wrapped text line, 5 an
     * empty separator and 7 a piece row.
     */
    private record Linha(int tipo, String a, String b, int corA, int corB, String icone, boolean forte) {}

    /**
     * Sections come in a fixed order: motto, source, thresholds with bonuses and passives, pieces,
     * and the points legend. Text wraps to the body width minus 6.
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
            // The missing count is clamped at 0 when more pieces are equipped than the threshold
            // needs.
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
            // Any state other than EQUIPADA or BOLSA is shown as missing.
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

    /**
     * Returns null when the set has no source translation.
     */
    private String fonteConjunto(String id) {
        String chave = "artefatos.conjunto." + id + ".fonte";
        return tem(chave) ? t(chave) : null;
    }

    private void ondeCai(List<Linha> linhas, ArtefatosClienteEstado.ConjuntoDef d, int largura) {
        String fonte = fonteConjunto(d.id());
        // A set without a source text gets no source section, and so no exclusive note either.
        if (fonte == null) return;
        linhas.add(new Linha(5, null, null, 0, 0, null, false));
        linhas.add(new Linha(0, t("artefatos.ui.codice.fonte"), null, 0xFF8C9DAC, 0, null, false));
        for (String parte : ArtefatosLayout.quebrar(this::largura, fonte, largura))
            linhas.add(new Linha(2, parte, null, LinhagemPincel.clarear(0xFF94CFE2, 0.1f), 0, null, true));

        // A per-set exclusive text is used if present, else the generic one. It is shown only for
        // sets that are not escolhivel.
        String chaveEx = tem("artefatos.conjunto." + d.id() + ".exclusivo")
                ? "artefatos.conjunto." + d.id() + ".exclusivo" : "artefatos.ui.codice.exclusivo";
        if (!d.escolhivel())
            for (String parte : ArtefatosLayout.quebrar(this::largura, t(chaveEx), largura))
                linhas.add(new Linha(2, parte, null, LinhagemPincel.alpha(0xFF8C9DAC, 0.85f), 0, null, false));
    }

    private void botaoVer(LinhagemPincel p, ArtefatosCodice.Entrada entrada, float dt) {
        int[] b = G.botao;
        // The button is enabled only when at least one piece of the set is owned. A disabled
        // button draws a lock and shifts its label right by 4.
        boolean ok = entrada.possuidas() > 0;
        float foco = anim("cdxver", ok && "cdxver".equals(hover) ? 1f : 0, dt, 18f);
        p.button(b[0], b[1], b[2], b[3], foco, false, ok, 0xFFEBC568);
        if (ok) {
            p.plate(b[0], b[1], b[2], b[3], Math.min(4, b[3] / 3), LinhagemPincel.alpha(0xFFEBC568, 0.06f + 0.06f * foco));
            p.halo(b[0] + b[2] / 2f, b[1] + b[3], b[2] * 0.45f, 5f, 0xFFEBC568, 0.2f + 0.2f * foco);
        }
        String rotulo = t("artefatos.ui.codice.ver");
        // This centres 8px text, with 1px more for buttons taller than 15. A height of 20 gives an
        // offset of 7.
        int ty = b[1] + (b[3] - 8) / 2 + (b[3] > 15 ? 1 : 0);
        if (!ok) {
            // The label width is capped at b[2]-24, the same limit caber uses, so the lock sits
            // beside the truncated label.
            int cadX = b[0] + b[2] / 2 - Math.min(largura(rotulo), b[2] - 24) / 2 - 9;
            p.cadeado(cadX, ty, LinhagemPincel.alpha(0xFF8C9DAC, 0.75f));
        }
        p.texto(caber(rotulo, b[2] - 24), b[0] + b[2] / 2 + (ok ? 0 : 4), ty,
                ok ? (foco > 0.01f ? 0xFFE4EDF3 : LinhagemPincel.mix(0xFFE4EDF3, 0xFF8C9DAC, 0.25f))
                        : LinhagemPincel.alpha(0xFF8C9DAC, 0.6f), ok, 1);
    }

    private void verNaColecao(ArtefatosCodice.Entrada entrada) {
        if (entrada == null) return;
        // With nothing owned, this only warns and beeps; the mode is unchanged.
        if (entrada.possuidas() <= 0) {
            aviso(t("artefatos.ui.codice.ver.nenhuma"));
            som(MainSounds.PIP_MENU);
            return;
        }
        // Filters are cleared and the list is rebuilt for this set before a piece is picked from
        // it.
        alternarModo(false);
        familia = 0; tipo = null; ocultas.clear();
        conjunto = entrada.id();
        rolGradeAlvo = 0;
        refazerLista();

        ArtefatosClienteEstado.PecaView escolhida = null;
        for (ArtefatosCodice.Peca p : entrada.pecas())
            if (p.melhor() != null && (escolhida == null || p.estado() == ArtefatosCodice.Estado.EQUIPADA)) {
                escolhida = p.melhor();
                break;
            }
        if (escolhida != null) {
            sel = escolhida.uuid(); slotSel = null;
            // The body scroll resets only when a piece was found.
            rolCorpoAlvo = rolCorpo = 0;
        }
    }

    // Registers a clickable row of the body, clipped to the visible area.
    private void alvoCorpo(int[] r, int y, String id) {
        // A row spans y-1 to y+9 and is clipped to the body's vertical bounds. With r[1]=50,
        // r[3]=100 and y=145, the rect runs from 144 to 150 with height 6. A row fully outside
        // adds nothing, so corpoRects and corpoIds stay the same length.
        int topo = Math.max(r[1], y - 1);
        int baixo = Math.min(r[1] + r[3], y + 9);
        if (baixo > topo) {
            corpoRects.add(new int[]{r[0] - 2, topo, r[2] + 2, baixo - topo});
            corpoIds.add(id);
        }
    }

    private String alvoNoCorpo(double mx, double my) {
        // The first registered rect that contains the point wins.
        for (int i = 0; i < corpoRects.size(); i++)
            if (ArtefatosLayout.dentro(corpoRects.get(i), mx, my)) return corpoIds.get(i);
        return null;
    }

    private String alvoCodice(double mx, double my) {
        for (int i = 0; i < 3; i++)
            if (ArtefatosLayout.dentro(R.familia[i], mx, my)) return "fam:" + i;
        // The clear button is tested before the search box, so a point inside both counts as
        // "limparbusca".
        if (limparBuscaRect != null && ArtefatosLayout.dentro(limparBuscaRect, mx, my)) return "limparbusca";
        if (ArtefatosLayout.dentro(G.busca, mx, my)) return "busca";
        if (ArtefatosLayout.dentro(G.lista, mx, my))
            for (int i = 0; i < cdxRects.size(); i++)
                if (ArtefatosLayout.dentro(cdxRects.get(i), mx, my)) return cdxIds.get(i);
        // This returns even when no body row matches, so a point inside the body never reaches the
        // "cdxver" button check below.
        if (ArtefatosLayout.dentro(G.corpo, mx, my)) {
            String s = alvoNoCorpo(mx, my);
            return s;
        }
        if (ArtefatosLayout.dentro(G.botao, mx, my)) return "cdxver";
        return null;
    }

    private boolean ativarCodice(String alvo, int button) {
        if (alvo.startsWith("cdx:")) {
            String novo = alvo.substring(4);

            // The first click selects an entry and resets the body scroll. A right click (button
            // 1) on the already selected entry opens it in the collection.
            if (!novo.equals(cdxSel)) { cdxSel = novo; rolCorpoAlvo = rolCorpo = 0; som(MainSounds.PIP_MENU); }
            else if (button == 1) verNaColecao(conjuntoSelecionado());
            return true;
        }
        switch (alvo) {
            case "cdxver" -> { verNaColecao(conjuntoSelecionado()); return true; }
            case "busca" -> { buscando = true; som(MainSounds.PIP_MENU); return true; }
            case "limparbusca" -> { busca = ""; rolListaAlvo = 0; som(MainSounds.PIP_MENU); return true; }
            default -> {
                // These prefixes are consumed with no action so the click does not fall through.
                if (alvo.startsWith("pc:") || alvo.startsWith("s:")) return true;
                if (alvo.startsWith("peca:")) {
                    // An unknown uuid consumes the click without changing anything.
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
                // A slot holding a piece opens that piece's set. An empty slot leaves codex mode
                // and reports the click as unhandled.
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

    private void moverCodice(int passo) {
        if (cdxLista.isEmpty()) return;
        int idx = 0;
        // If cdxSel is not in the list, idx stays 0. The result is clamped to the list: with 5
        // entries at index 4, a step of +1 stays at 4.
        for (int i = 0; i < cdxLista.size(); i++) if (cdxLista.get(i).id().equals(cdxSel)) idx = i;
        idx = Math.max(0, Math.min(cdxLista.size() - 1, idx + passo));
        cdxSel = cdxLista.get(idx).id();
        rolCorpoAlvo = rolCorpo = 0;
        verNaLista(cdxSel);
        som(MainSounds.PIP_MENU);
    }

    /**
     * This always returns true, so every key is consumed while the search box has focus, including
     * keys not listed.
     */
    private boolean teclaBusca(int key) {
        switch (key) {
            case GLFW.GLFW_KEY_ENTER, GLFW.GLFW_KEY_KP_ENTER, GLFW.GLFW_KEY_ESCAPE, GLFW.GLFW_KEY_TAB -> buscando = false;
            case GLFW.GLFW_KEY_BACKSPACE -> {
                // When Screen.m_96637_() holds, Backspace empties the query. Otherwise it drops
                // one character. Each edit resets the list scroll because the filtered list
                // changes.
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

    @Override
    public boolean m_5534_(char c, int modifiers) {
        if (codice && buscando && pronto()) {
            // Only characters that pass SharedConstants.m_136188_ are appended, and only up to 40.
            // A rejected character is still consumed.
            if (SharedConstants.m_136188_(c) && busca.length() < 40) { busca += c; rolListaAlvo = 0; }
            return true;
        }
        return super.m_5534_(c, modifiers);
    }

    private String alvoEm(double mx, double my) {
        // Targets exist only once a layout is present, the screen is ready and m.v is active.
        // Checks run in priority order: an open choice takes every hit, then slots, then tabs.
        // Codex mode never reaches the collection controls.
        if (R == null || !pronto() || !m.v.ativo()) return null;
        if (escolhaAberta != null) return alvoEscolha(mx, my);
        int i = 0;
        for (ArtefatosClienteEstado.SlotDef s : m.slotsVisuais) {
            // Slots beyond the layout's slot count are never hit.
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
                // Rarity hit boxes are 1px wider on each side and 2px taller on each side:
                // {10,20,8,6} becomes {9,18,10,10}.
                if (ArtefatosLayout.dentro(new int[]{b[0] - 1, b[1] - 2, b[2] + 2, b[3] + 4}, mx, my)) return "rar:" + r.id();
            }
            i++;
        }
        if (ArtefatosLayout.dentro(R.conjuntos, mx, my))
            for (i = 0; i < chipsRect.size(); i++)
                if (ArtefatosLayout.dentro(chipsRect.get(i), mx, my)) return "cj:" + chipsId.get(i);
        if (ArtefatosLayout.dentro(R.grade, mx, my)) {
            // Cells use the rounded current scroll, not the target, so a hit matches the drawn
            // cell while scrolling. Cells are only tested inside R.grade, so scrolled-out cells
            // never match.
            int og = Math.round(rolGrade);
            for (i = 0; i < lista.size(); i++)
                if (ArtefatosLayout.dentro(ArtefatosLayout.celula(R, i, og), mx, my)) return "peca:" + lista.get(i).uuid();
        }
        if (limparRect != null && ArtefatosLayout.dentro(limparRect, mx, my)) return "limpar";
        if (depositarRect != null && ArtefatosLayout.dentro(depositarRect, mx, my)) return "depositar";

        if (chipRecompensa != null && ArtefatosLayout.dentro(chipRecompensa, mx, my)) return "recompensa";
        if (rFragmentos != null && ArtefatosLayout.dentro(rFragmentos, mx, my)) return "fragmentos";
        if (rEssencias != null && ArtefatosLayout.dentro(rEssencias, mx, my)) return "essencias";
        // Lock, withdraw and faixa targets only count while a piece is selected.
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
        // This order must match the indices of R.secundarias.
        String[] acaoSec = {"evoluir", "revelar", "rerrolar", "desmontar"};
        for (i = 0; i < 4; i++) if (ArtefatosLayout.dentro(R.secundarias[i], mx, my)) return "acao:" + acaoSec[i];
        return alvoAtivos(mx, my);
    }

    private String alvoAtivos(double mx, double my) {
        int[] l = R.listaAtivos;
        if (!ArtefatosLayout.dentro(l, mx, my)) return null;
        List<ArtefatosClienteEstado.ConjuntoView> ativos = m.ativos();
        // The row index comes from the height below the list top. With l[1]=100, linhaAtivo=12 and
        // my=130, k is 2. Rows past the active set count return null.
        int k = (int) ((my - l[1]) / R.linhaAtivo);
        if (k >= 0 && k < ativos.size()) return "ativo:" + ativos.get(k).id();
        return null;
    }

    private void selecionar(ArtefatosClienteEstado.PecaView p) {
        if (p == null) return;
        // Picking the same piece keeps the scroll and any pending confirmation. A different piece
        // resets both. The slot selection is always cleared.
        if (!p.uuid().equals(sel)) { sel = p.uuid(); rolCorpoAlvo = rolCorpo = 0; confirmando = null; }
        slotSel = null;
        som(MainSounds.PIP_MENU);
    }

}

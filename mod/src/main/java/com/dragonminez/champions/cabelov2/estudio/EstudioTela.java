/*
 * Runs the hair studio screen over one EstudioEstado project, rebuilt from the character's stored
 * hair when the screen opens. Each render works out the panel geometry from the window size, draws
 * the header, toolbar, layer or library list, viewport with its face map, inspector and slot
 * strip, and records every clickable rectangle as an Alvo. The mouse handlers hit-test that list
 * from the latest frame, so clicks act on exactly what was drawn; an open modal empties the list
 * so only its own buttons answer. Saving compresses the project and sends it to the server, and
 * each tick compares the synced copy with the sent bytes to settle the status. Leaving or
 * switching to the classic editor with unsaved edits passes through the exit modal first.
 */
package com.dragonminez.champions.cabelov2.estudio;

import com.dragonminez.champions.cabelov2.modelo.HairColors;
import com.dragonminez.champions.cabelov2.modelo.HairJointStyle;
import com.dragonminez.champions.cabelov2.modelo.HairStrand;
import com.dragonminez.champions.cabelov2.modelo.HairStrandSizing;
import com.dragonminez.champions.cabelov2.modelo.HairStyleSlot;
import com.dragonminez.champions.cabelov2.projeto.Acessorio;
import com.dragonminez.champions.cabelov2.projeto.Assador;
import com.dragonminez.champions.cabelov2.projeto.CabeloProjeto;
import com.dragonminez.champions.cabelov2.projeto.Conversor;
import com.dragonminez.champions.cabelov2.projeto.Fio;
import com.dragonminez.champions.cabelov2.projeto.FormaRegra;
import com.dragonminez.champions.cabelov2.projeto.ProjetoCodigo;
import com.dragonminez.champions.cabelov2.projeto.Receitas;
import com.dragonminez.client.gui.HairEditorScreen;
import com.dragonminez.client.gui.character.util.ChampionsMenuTheme;
import com.dragonminez.common.hair.CustomHair;
import com.dragonminez.common.network.NetworkHandler;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.function.DoubleConsumer;
import java.util.function.DoubleSupplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

import org.joml.Vector3f;
import org.lwjgl.glfw.GLFW;

/**
 * O Estúdio: editor de cabelo por camadas, grupos e fios.
 *
 * <p>Layout: arquivo no topo, camadas+fios (ou a biblioteca) à esquerda, barra de
 * ferramentas acima do boneco, o mapa das faces no canto da viewport, inspetor à
 * direita e as formas de cada slot embaixo.
 */
public class EstudioTela extends Screen {
    private static final int GOLD = 0xFFEBC568, CYAN = 0xFF94CFE2, TEXT = 0xFFE4EDF3, MUTED = 0xFF8C9DAC;
    private static final int VERDE = 0xFF8EDB8C, SALMAO = 0xFFEB9B7D, LILAS = 0xFFC59CF0, VIEW = 0xFF0C141D;

    /**
     * Which overlay is open. Any value other than NENHUM makes render drop the targets drawn
     * beneath it and draw the model without hair.
     */
    enum Modal { NENHUM, IMPORTAR, EXPORTAR, SAIR }

    /**
     * Screen shown again on exit, unless the classic editor was requested through the exit modal.
     */
    private final Screen pai;
    /**
     * Character whose hair seeds the project; after a confirmed save it receives copies of the
     * hair the server stored.
     */
    private final com.dragonminez.common.stats.character.Character personagem;

    /** O projeto aberto. */
    public final EstudioEstado e;

    /** Interface reduzida (modo Simples). */
    private boolean simples;
    /**
     * When set, and always in simple mode, the left panel shows the library instead of the layer
     * tree.
     */
    private boolean biblioteca;

    /**
     * Starting yaw of 35 matches the three-quarter view button, so that button shows as selected
     * when the screen opens.
     */
    private float yaw = 35f;
    private float pitch = 0f;
    /**
     * Zoom is kept between 0.5 and 2.2 by the scroll wheel over the viewport.
     */
    private float zoom = 1f;
    /**
     * Scroll offsets counted in rows: the layer list, the library list and the inspector, which is
     * capped at 30.
     */
    private int rolagem, rolagemBib, rolagemInsp;

    private Modal modal = Modal.NENHUM;
    private EditBox caixa, caixaHex;
    /**
     * Result of parsing the import box; null while the box is empty or blank.
     */
    private ProjetoCodigo.Leitura lida;
    /**
     * State built from lida only when the parse succeeded; the import modal uses it just for the
     * slot previews.
     */
    private EstudioEstado importado;
    /**
     * Chosen import mode: 0 replaces the whole project, 1 replaces the current slot's form, any
     * other value adds a new layer.
     */
    private int opcaoImport;
    private String exportado = "";
    /**
     * Chooses which format exportado holds; perdas is filled by the upstream conversion with what
     * that format cannot carry.
     */
    private boolean exportouUpstream;
    private final Set<String> perdas = new LinkedHashSet<>();

    private Component aviso;
    /**
     * Time in milliseconds until which the notice stays on screen; avisar sets it 3.5 seconds
     * ahead.
     */
    private long avisoAte;

    /** Estado do envio do projeto ao servidor. */
    public enum Salvar { NADA, SALVANDO, SALVO, RECUSADO }
    private Salvar salvar = Salvar.NADA;
    /**
     * Start of the current save, used for the 6 second timeout in the tick.
     */
    private long salvarDesde;
    /**
     * Exact bytes sent with the last save; the tick compares them with what the server synced
     * back.
     */
    private byte[] enviado;

    // -------------------------------------------------------------- geometria
    private record Alvo(int x, int y, int w, int h, Runnable clique, Deslizante desl) {
        boolean dentro(double mx, double my) {
            // Half-open ranges: a 16 wide target at x 10 covers 10 to 25 inclusive, so
            // neighbouring buttons never share a pixel.
            return mx >= x && mx < x + w && my >= y && my < y + h;
        }
    }

    /**
     * Maps a horizontal mouse position onto the range min to max; get feeds the drawn knob and set
     * receives each new value while dragging.
     */
    private record Deslizante(float min, float max, DoubleSupplier get, DoubleConsumer set) {}

    /**
     * Rebuilt on every render; the mouse handler takes the first target that contains the point,
     * so list order decides overlaps.
     */
    private final List<Alvo> alvos = new ArrayList<>();
    private Alvo arrastando;
    /**
     * Drag modes started by a click on the viewport: one turns the camera, the other feeds mouse
     * deltas to the active tool.
     */
    private boolean arrastandoVista, arrastandoFerramenta;
    /** Viewport recalculado a cada quadro (os painéis dependem da janela). */
    private int vx, vy, vw, vh;

    /**
     * The project is built once from the character's current hair; later edits live only in e
     * until saved.
     */
    public EstudioTela(Screen pai, com.dragonminez.common.stats.character.Character personagem) {
        super(Component.m_237115_("gui.dragonminez.estudio.titulo"));
        this.pai = pai;
        this.personagem = personagem;
        this.e = new EstudioEstado(EstudioServidor.doPersonagem(personagem));
    }

    public static Screen abrir(Screen pai, com.dragonminez.common.stats.character.Character personagem) {
        return new EstudioTela(pai, personagem);
    }

    // ---------------------------------------------------------------- chão

    private static Component t(String k, Object... a) {
        // Every studio text key shares the gui.dragonminez.estudio prefix, so callers pass only
        // the tail.
        return Component.m_237110_("gui.dragonminez.estudio." + k, a);
    }

    /**
     * Returns the drawn width, the end x reported by the draw call minus the start, which callers
     * use to lay out the next item.
     */
    private int txt(GuiGraphics g, Component c, int x, int y, int cor, boolean sombra) {
        c = ChampionsMenuTheme.clean(c);
        return g.m_280614_(f_96547_, c, x, y, cor, sombra) - x;
    }

    private int larg(Component c) {
        return f_96547_.m_92852_(ChampionsMenuTheme.clean(c));
    }

    /**
     * Only one notice is kept: a new call replaces the text and restarts the 3.5 second timer.
     */
    private void avisar(Component c) {
        this.aviso = c;
        this.avisoAte = System.currentTimeMillis() + 3500;
    }

    @Override
    public boolean m_7043_() {
        return false;
    }

    @Override
    protected void m_7856_() {
        caixa = null;
        caixaHex = null;
        m_169413_();
        if (modal == Modal.IMPORTAR || modal == Modal.EXPORTAR) abrirCaixa();
    }

    // ---------------------------------------------------------------- desenho

    @Override
    public void m_88315_(GuiGraphics g, int mx, int my, float pt) {
        // Targets are rebuilt from scratch each frame, so a click always tests against the layout
        // just drawn.
        alvos.clear();
        ChampionsMenuTheme.chrome(g, f_96543_, f_96544_, t("titulo"));

        // Larguras dos painéis limitadas pela janela; a faixa das formas segue a altura.
        int lx = 10, lw = Math.max(118, Math.min(150, f_96543_ / 5));
        int rw = Math.max(136, Math.min(170, f_96543_ / 4));
        int rx = f_96543_ - 10 - rw, topo = 56;
        // A barra de ferramentas fica no topo, entre os painéis, e quebra em mais
        // linhas se a janela estreita; a viewport começa depois dela.
        int faixaH = Math.max(40, Math.min(58, f_96544_ / 7)), baixo = f_96544_ - faixaH - 46;
        vx = lx + lw + 6;
        // vw must be set before linhasFerramentas runs on the next line, because the toolbar wraps
        // at the viewport width.
        vw = rx - 6 - vx;
        vy = topo + 4 + 18 * linhasFerramentas();
        vh = baixo - vy;

        cabecalho(g, mx, my);

        ferramentas(g, mx, my, vx, topo);
        // Simple mode always shows the library, whatever the biblioteca flag says.
        if (!biblioteca && !simples) camadas(g, mx, my, lx, topo, lw, baixo - topo);
        else biblioteca(g, mx, my, lx, topo, lw, baixo - topo);

        viewport(g, mx, my);

        if (simples) inspetorSimples(g, mx, my, rx, topo, rw, baixo - topo);
        else {
            // Remembers where the inspector's targets start so only they are clipped afterwards.
            int antes = alvos.size();
            inspetor(g, mx, my, rx, topo, rw, baixo - topo);
            // Inspector targets are cut to the panel, like the drawing; those wholly outside go.
            List<Alvo> insp = alvos.subList(antes, alvos.size());
            insp.removeIf(a -> a.y() + a.h() <= topo || a.y() >= baixo);
            // A target that spans the panel edge is shortened: one at y 50 with height 10 and topo
            // 56 becomes y 56 with height 4, matching the scissored drawing.
            insp.replaceAll(a -> new Alvo(a.x(), Math.max(a.y(), topo), a.w(),
                Math.min(a.y() + a.h(), baixo) - Math.max(a.y(), topo), a.clique(), a.desl()));
        }

        // The slot strip spans the full width below the panels, starting six pixels under their
        // lower edge.
        formas(g, mx, my, 10, baixo + 6, f_96543_ - 20, faixaH);

        // The notice is drawn in the raised layer so it sits over the viewport and panels.
        if (aviso != null && System.currentTimeMillis() < avisoAte) {
            int w = larg(aviso) + 12;
            acima(g, () -> {
                ChampionsMenuTheme.plate(g, f_96543_ / 2 - w / 2, f_96544_ - 36, w, 13, 3, 0xE0101B27);
                txt(g, aviso, f_96543_ / 2 - w / 2 + 6, f_96544_ - 33, GOLD, false);
            });
        }

        if (modal != Modal.NENHUM) {
            // Com um modal aberto, os alvos desenhados por baixo são descartados: só o
            // modal recebe cliques.
            alvos.clear();
            // Flushes what is drawn so far and raises the modal to depth 400, above the 300 layer
            // used by acima, so the dimming rectangle covers everything already drawn.
            g.m_280262_();
            g.m_280168_().m_85836_();
            g.m_280168_().m_252880_(0, 0, 400);
            g.m_280509_(0, 0, f_96543_, f_96544_, 0xB0050A10);
            switch (modal) {
                case IMPORTAR -> modalImportar(g, mx, my);
                case EXPORTAR -> modalExportar(g, mx, my);
                case SAIR -> modalSair(g, mx, my);
                default -> { }
            }
            // Widgets such as the import or export text box are drawn inside the raised layer so
            // they appear on the modal.
            super.m_88315_(g, mx, my, pt);
            g.m_280262_();
            g.m_280168_().m_85849_();
        } else {
            super.m_88315_(g, mx, my, pt);
        }
    }

    /**
     * Buttons are 16 high and as wide as their label plus 12; a null action draws the button
     * without adding a target, as the library tab does when it is already active.
     */
    private int botao(GuiGraphics g, int mx, int my, int x, int y, Component c, boolean sel, int tint, Runnable o) {
        int w = larg(c) + 12;
        boolean hov = mx >= x && mx < x + w && my >= y && my < y + 16;
        ChampionsMenuTheme.button(g, x, y, w, 16, hov ? 1f : 0f, sel, true, tint);
        // Selected gold buttons use a light gold label, other selected buttons the normal text
        // colour, and unselected ones brighten only on hover.
        txt(g, c, x + 6, y + 4, sel ? (tint == GOLD ? 0xFFFFE7A6 : TEXT) : (hov ? TEXT : MUTED), true);
        if (o != null) alvos.add(new Alvo(x, y, w, 16, o, null));
        return w;
    }

    /** Botão alinhado à direita: {@code direita} é a sua borda direita. */
    private int botaoD(GuiGraphics g, int mx, int my, int direita, int y, Component c, boolean sel, int tint, Runnable o) {
        int w = larg(c) + 12;
        botao(g, mx, my, direita - w, y, c, sel, tint, o);
        return w;
    }

    // ---------------------------------------------------------------- topo

    private void cabecalho(GuiGraphics g, int mx, int my) {
        // Buttons are laid out right to left from the window edge; each call moves r past the
        // button plus a gap, and the wider gap of 8 separates the import and undo groups.
        int r = f_96543_ - 22, y = 22;
        r -= 3 + botaoD(g, mx, my, r, y, t("salvar"), true, GOLD, this::salvar);
        r -= 3 + botaoD(g, mx, my, r, y, t("exportar"), false, CYAN, this::abrirExportar);
        r -= 8 + botaoD(g, mx, my, r, y, t("importar"), false, CYAN, () -> abrirImportar(null));
        r -= 3 + botaoD(g, mx, my, r, y, t("refazer"), false, CYAN, e::refazer);
        r -= 8 + botaoD(g, mx, my, r, y, t("desfazer"), false, CYAN, e::desfazer);

        // Nome e estado vão só até onde cabem.
        int sx = 22 + larg(t("titulo")) + 14, limite = r - 6;
        // Edits after a confirmed save bring back the unsaved state.
        if (salvar == Salvar.SALVO && e.sujo()) salvar = Salvar.NADA;
        Component st = switch (salvar) {
            case SALVANDO -> t("status.salvando");
            case SALVO -> t("status.salvo");
            case RECUSADO -> t("status.recusado");
            default -> e.sujo() ? t("status.nao_salvo") : Component.m_237113_("");
        };
        // Refused shows in salmon, saved in green, and saving or unsaved in gold.
        int corSt = salvar == Salvar.RECUSADO ? SALMAO : salvar == Salvar.SALVO ? VERDE : GOLD;
        Component nome = Component.m_237113_(e.p.nome);
        // Sem espaço para os dois, o estado tem prioridade sobre o nome.
        if (sx + larg(nome) + 10 + larg(st) <= limite) {
            txt(g, nome, sx, 30, MUTED, false);
            txt(g, st, sx + larg(nome) + 10, 30, corSt, false);
        } else if (limite - sx > 20) {
            // When only one fits, whichever of status and name is non-empty is cut to the space
            // left; under 21 pixels nothing is drawn.
            txt(g, ChampionsMenuTheme.fit(f_96547_, st.getString().isEmpty() ? nome : st, limite - sx),
                sx, 30, st.getString().isEmpty() ? MUTED : corSt, false);
        }
    }

    // ---------------------------------------------------------------- ferramentas

    private static final String[] FER = {"sel", "pincel", "pente", "crescer", "curvar", "torcer", "afinar", "pintar"};
    /** Altura da faixa de dicas sob o boneco. */
    private static final int FAIXA_DICA = 42;
    /** Altura da faixa de receitas do pincel. */
    private static final int FAIXA_RECEITA = 20;
    /**
     * Library items, loaded on first draw of the library panel and reset to null after saving to
     * the library so the list is read again.
     */
    private List<EstudioBiblioteca.Item> itens;

    /** Toda a faixa é botão, inclusive a troca de interface e o editor clássico. */
    private List<Component> rotulosBarra() {
        // Tool labels come first, then the simple or advanced toggle, then the classic editor
        // button; ferramentas relies on that order.
        List<Component> l = new ArrayList<>();
        for (String f : FER) l.add(t("ferramenta." + f));
        l.add(t(simples ? "avancado" : "simples"));
        l.add(t("classico"));
        return l;
    }

    /** Quantas linhas a barra ocupa na largura da viewport. */
    private int linhasFerramentas() {
        // Runs the same wrapping as ferramentas without drawing: with a 300 pixel limit and labels
        // taking 82 each with spacing, three fit (82, 164, 246) and the fourth starts a second
        // line.
        int cx = 0, linhas = 1, max = Math.max(60, vw);
        for (Component c : rotulosBarra()) {
            int w = larg(c) + 12 + 2;
            if (cx > 0 && cx + w > max) { linhas++; cx = 0; }
            cx += w;
        }
        return linhas;
    }

    /** Barra de ferramentas acima da viewport; quebra em linhas quando não cabe. */
    private void ferramentas(GuiGraphics g, int mx, int my, int x, int y) {
        EstudioEstado.Ferramenta[] fs = EstudioEstado.Ferramenta.values();
        List<Component> rot = rotulosBarra();
        int cx = x, cy = y;
        for (int i = 0; i < rot.size(); i++) {
            int w = larg(rot.get(i)) + 12;
            // A button wraps only when it is not first on its row, so a label wider than the
            // viewport still sits alone on a row.
            if (cx > x && cx + w > x + Math.max(60, vw)) { cx = x; cy += 18; }
            if (i < fs.length) {
                final var f = fs[i];
                cx += 2 + botao(g, mx, my, cx, cy, rot.get(i),
                        e.ferramenta == f, GOLD, () -> e.ferramenta = f);
            } else if (i == fs.length) {
                // The mode toggle is set four pixels apart on both sides from its neighbours.
                cx += 2 + botao(g, mx, my, cx + 4, cy, rot.get(i), simples, CYAN, () -> simples = !simples) + 4;
            } else {
                cx += 2 + botao(g, mx, my, cx, cy, rot.get(i), false, MUTED, this::classico);
            }
        }
    }

    /** Desenha {@code r} numa camada à frente do que já foi pintado. */
    private void acima(GuiGraphics g, Runnable r) {
        // Flushes pending draws, moves to depth 300 to draw r over the model, then flushes again
        // and restores the pose so later drawing returns to the normal depth.
        g.m_280262_();
        g.m_280168_().m_85836_();
        g.m_280168_().m_252880_(0, 0, 300);
        r.run();
        g.m_280262_();
        g.m_280168_().m_85849_();
    }

    // ---------------------------------------------------------------- camadas

    private void camadas(GuiGraphics g, int mx, int my, int x, int y, int w, int h) {
        ChampionsMenuTheme.panel(g, x, y, w, h, CYAN, 1f);
        int bx = x + 6;
        bx += 2 + botao(g, mx, my, bx, y + 5, t("camadas"), true, CYAN, () -> biblioteca = false);
        botao(g, mx, my, bx, y + 5, t("biblioteca"), false, CYAN, () -> biblioteca = true);

        // The list scrolls by 11 pixels per step; rows are 12 for a layer, 11 for a group and 10
        // for a strand.
        int ly = y + 26 - rolagem * 11;
        int fim = y + h - 40;
        // Rows are clipped to the list area, and each row is drawn and given a target only while
        // inside it, so scrolled-away rows cannot be clicked.
        g.m_280588_(x + 2, y + 24, x + w - 2, fim);
        for (CabeloProjeto.Camada c : e.camadas()) {
            if (ly > y + 18 && ly < fim) {
                olho(g, x + 6, ly + 1, !c.oculta);
                final var cc = c;
                // Visibility toggles, like other one-shot edits, call mudou then registrar; slider
                // edits call only mudou and leave registrar to the mouse release.
                alvos.add(new Alvo(x + 4, ly - 1, 10, 10, () -> { cc.oculta = !cc.oculta; e.mudou(); e.registrar(); }, null));
                txt(g, ChampionsMenuTheme.fit(f_96547_, Component.m_237113_(c.nome), w - 30), x + 17, ly + 1, TEXT, true);
            }
            ly += 12;
            for (var gr : c.grupos) {
                if (ly > y + 18 && ly < fim) {
                    final var gg = gr;
                    olho(g, x + 12, ly + 1, !gr.oculto);
                    alvos.add(new Alvo(x + 10, ly - 1, 10, 10, () -> { gg.oculto = !gg.oculto; e.mudou(); e.registrar(); }, null));
                    // Symmetric groups are tagged with <S> after their name.
                    Component nome = Component.m_237113_(gr.nome + (gr.simetrico ? "  <S>" : ""));
                    txt(g, ChampionsMenuTheme.fit(f_96547_, nome, w - 44), x + 23, ly + 1, 0xFFB8C8D6, false);
                    String n = String.valueOf(gr.fios.size());
                    g.m_280614_(f_96547_, ChampionsMenuTheme.clean(Component.m_237113_(n)), x + w - 8 - f_96547_.m_92895_(n), ly + 1, MUTED, false);
                }
                ly += 11;
                for (var f : gr.fios) {
                    if (ly > y + 18 && ly < fim) {
                        boolean sel = f.id == e.selecionado;
                        if (sel) {
                            ChampionsMenuTheme.plate(g, x + 4, ly - 2, w - 8, 11, 2, 0xD8253A49);
                            g.m_280509_(x + 4, ly - 2, x + 5, ly + 9, GOLD);
                        }
                        // Forces full alpha on the resolved colour so the swatch is opaque.
                        int cor = 0xFF000000 | e.p.resolveCor(f.corPaleta, f.cor, e.p.corGlobal);
                        g.m_280509_(x + 20, ly + 1, x + 26, ly + 7, cor);
                        txt(g, t("fio", f.id, f.geo.getSegments()), x + 30, ly + 1, sel ? 0xFFFFE7A6 : MUTED, false);
                        int id = f.id;
                        // Clicking a strand row selects it by id; the later selection plate in
                        // that row comes from this id.
                        alvos.add(new Alvo(x + 4, ly - 2, w - 8, 11, () -> e.selecionado = id, null));
                    }
                    ly += 10;
                }
            }
        }
        g.m_280618_();

        int by = y + h - 36;
        int b = x + 6;
        b += 2 + botao(g, mx, my, b, by, t("nova_camada"), false, CYAN, e::novaCamada);
        botao(g, mx, my, b, by, t("novo_grupo"), false, CYAN, e::novoGrupo);
        // Furos ocupados; em destaque a partir de 68.
        int furos = e.furos();
        txt(g, t("furos", furos), x + 6, y + h - 16, furos >= 68 ? SALMAO : MUTED, false);
        // Blocks the rest of the list area so clicks on empty space in the panel are consumed
        // instead of reaching anything else.
        alvos.add(new Alvo(x, y + 24, w, h - 64, null, null));
    }

    /**
     * Eye icon: two overlapping rectangles for the outline and a darker centre, dimmed when the
     * item is hidden.
     */
    private static void olho(GuiGraphics g, int x, int y, boolean on) {
        int k = on ? 0xFFB8C8D6 : 0xFF46525E;
        g.m_280509_(x + 1, y + 2, x + 8, y + 5, k);
        g.m_280509_(x + 2, y + 1, x + 7, y + 6, k);
        g.m_280509_(x + 3, y + 2, x + 6, y + 5, on ? 0xFF0B121A : 0xFF2A333C);
    }

    /** Itens da biblioteca agrupados; clicar num item abre o código no modal de importação. */
    private void biblioteca(GuiGraphics g, int mx, int my, int x, int y, int w, int h) {
        ChampionsMenuTheme.panel(g, x, y, w, h, GOLD, 1f);
        int bx = x + 6;
        if (!simples) {
            bx += 2 + botao(g, mx, my, bx, y + 5, t("camadas"), false, CYAN, () -> biblioteca = false);
            botao(g, mx, my, bx, y + 5, t("biblioteca"), true, CYAN, null);
        } else {
            txt(g, t("biblioteca"), x + 8, y + 8, GOLD, true);
        }

        // Loaded lazily; the export modal clears it after saving so a new entry shows on the next
        // frame.
        if (itens == null) itens = EstudioBiblioteca.itens();
        int ly = y + 28 - rolagemBib * 12;
        int fim = y + h - 6;
        EstudioBiblioteca.Grupo ultimo = null;
        g.m_280588_(x + 2, y + 24, x + w - 2, fim);
        for (EstudioBiblioteca.Item it : itens) {
            // A group header is written whenever the group changes from the previous item, so the
            // list is expected in group order.
            if (it.grupo() != ultimo) {
                ultimo = it.grupo();
                if (ly > y + 18 && ly < fim)
                    txt(g, t("bib." + ultimo.name().toLowerCase(Locale.ROOT)), x + 8, ly, CYAN, false);
                ly += 12;
            }
            if (ly > y + 18 && ly < fim) {
                boolean hov = mx >= x + 4 && mx < x + w - 4 && my >= ly - 2 && my < ly + 9;
                if (hov) ChampionsMenuTheme.plate(g, x + 4, ly - 2, w - 8, 11, 2, 0xD8253A49);
                txt(g, ChampionsMenuTheme.fit(f_96547_, it.nome(), w - 20), x + 12, ly, hov ? TEXT : 0xFFB8C8D6, false);
                // The code supplier runs only on click, then the import modal opens with that text
                // in its box.
                alvos.add(new Alvo(x + 4, ly - 2, w - 8, 11, () -> abrirImportar(it.codigo().get()), null));
            }
            ly += 12;
        }
        g.m_280618_();
        alvos.add(new Alvo(x, y + 24, w, h - 24, null, null));
    }

    // ---------------------------------------------------------------- viewport

    private void viewport(GuiGraphics g, int mx, int my) {
        // The viewport area is drawn in panel coordinates kept in vx, vy, vw and vh, which the
        // mouse handlers reuse.
        ChampionsMenuTheme.plate(g, vx, vy, vw, vh, 4, VIEW);
        // Com um modal aberto o boneco é desenhado sem cabelo.
        CustomHair[] previa = e.previa();
        if (modal != Modal.NENHUM) previa = null;
        boolean pincel = e.ferramenta == EstudioEstado.Ferramenta.PINCEL;
        // The brush recipe strip takes 20 pixels from the top of the viewport, so the model starts
        // lower while the brush is armed.
        int topoModelo = vy + 1 + (pincel ? 20 : 0);
        int baseModelo = vy + vh - 42;            // acima da faixa de vistas e dicas
        int hm = baseModelo - topoModelo;
        // Tamanho pela altura: o modelo entra inteiro.
        int escala = (int) (hm * 0.5f * zoom);
        // Feet position is 0.55 of the free height below the top plus 1.62 scale units, placing
        // the model's base below the area it is clipped to.
        int pe = topoModelo + (int) (hm * 0.55f) + (int) (1.62f * escala);
        EstudioBoneco.desenhar(g, previa, e.slot,
            vx + vw / 2 + (int) (vw * 0.08f), pe, escala, yaw, pitch,
            vx + 1, topoModelo, vx + vw - 1, baseModelo);

        // Mapa, receitas, vistas e dicas ficam numa camada à frente do modelo.
        acima(g, () -> {
            // The map size adapts to the room left: vh 300 without the brush leaves 246, giving 10
            // and so the maximum K of 4; vh 100 leaves 46, giving 1 and so the minimum 2.
            int livre = vh - 42 - (pincel ? 20 : 0) - 12;
            // K is set during drawing and reused by the click handler, so clicks always map with
            // the size last drawn.
            K = Math.max(2, Math.min(4, livre / 24));
            mapa(g, mx, my);
            if (pincel) {
                // Receitas do pincel, numa faixa no topo da viewport enquanto o Pincel está armado.
                g.m_280509_(vx + 1, vy + 1, vx + vw - 1, vy + 20, 0xF0101B27);
                int rx = vx + 6;
                for (var r : EstudioEstado.Receita.values())
                    rx += 2 + botao(g, mx, my, rx, vy + 2, t("receita." + r.name().toLowerCase(Locale.ROOT)),
                            e.receita == r, GOLD, () -> e.receita = r);
            }

            // Vistas com nome.
            g.m_280509_(vx + 1, vy + vh - 42, vx + vw - 1, vy + vh - 1, 0xF0101B27);
            g.m_280509_(vx + 1, vy + vh - 42, vx + vw - 1, vy + vh - 42 + 1, ChampionsMenuTheme.alpha(CYAN, 0.25f));
            int bx = vx + 6, by = vy + vh - 19;
            String[] vistas = {"tres_quartos", "frente", "perfil", "costas"};
            float[] yaws = {35f, 0f, 90f, 180f};
            // A view button counts as selected when yaw is within half a degree of its angle;
            // pressing it also resets pitch.
            for (int i = 0; i < 4; i++) {
                final float yy = yaws[i];
                bx += 2 + botao(g, mx, my, bx, by, t("vista." + vistas[i]),
                    Math.abs(yaw - yy) < 0.5f, CYAN, () -> { yaw = yy; pitch = 0f; });
            }
            // A dica muda com a ferramenta.
            Component dica = switch (e.ferramenta) {
                case PINCEL -> t("dica.pincel");
                case PINTAR -> t("dica.pintar");
                case SELECIONAR -> t("dica.sel");
                default -> t("dica.arrastar");
            };
            // No máximo duas linhas: o que sobrar entra na segunda, cortado para caber.
            List<FormattedCharSequence> linhas = f_96547_.m_92923_(ChampionsMenuTheme.clean(dica), vw - 12);
            for (int i = 0; i < Math.min(2, linhas.size()); i++) {
                if (i == 1 && linhas.size() > 2) {
                    StringBuilder resto = new StringBuilder();
                    for (int j = 1; j < linhas.size(); j++) {
                        // Collects the code points of each wrapped line so the leftover text can
                        // be rewrapped as plain text.
                        linhas.get(j).m_13731_((pos, estilo, cp) -> { resto.appendCodePoint(cp); return true; });
                        resto.append(' ');
                    }
                    g.m_280614_(f_96547_, ChampionsMenuTheme.fit(f_96547_,
                        ChampionsMenuTheme.clean(Component.m_237113_(resto.toString().trim())), vw - 12),
                        vx + 6, vy + vh - 42 + 4 + i * 9, MUTED, false);
                    break;
                }
                g.m_280649_(f_96547_, linhas.get(i), vx + 6,
                    vy + vh - 42 + 4 + i * 9, MUTED, false);
            }
        });
        // Viewport target with no action; the click handler recognises it by matching the
        // viewport's x, y and width.
        alvos.add(new Alvo(vx, vy, vw, vh, null, null));
    }

    /**
     * Pixels per model unit on the face map; each face square is 8 * K wide.
     */
    private int K = 4;
    private int mapaX, mapaY;

    /** Mapa das cinco faces da cabeça com os fios visíveis. */
    private void mapa(GuiGraphics g, int mx, int my) {
        // With K 4 each face is 32 pixels and the centre of the top face lies 54 pixels right of
        // the viewport edge.
        int lado = 8 * K;
        mapaX = vx + 6 + lado + lado / 2;
        mapaY = vy + 4 + (e.ferramenta == EstudioEstado.Ferramenta.PINCEL ? 20 : 0) + lado + lado / 2;
        ChampionsMenuTheme.plate(g, mapaX - lado * 3 / 2 - 4, mapaY - lado * 3 / 2 - 4,
            lado * 3 + 8, lado * 3 + 8, 3, 0xC8101B27);

        // Topo no centro; frente embaixo, costas em cima, esquerda e direita dos lados.
        int[][] q = {{0, 0}, {0, 1}, {0, -1}, {-1, 0}, {1, 0}};
        String[] rot = {"T", "F", "C", "E", "D"};
        for (int i = 0; i < 5; i++) {
            // Each face square is drawn one pixel inside its cell so a gap separates neighbours.
            int x0 = mapaX - lado / 2 + q[i][0] * lado, y0 = mapaY - lado / 2 + q[i][1] * lado;
            g.m_280509_(x0 + 1, y0 + 1, x0 + lado - 1, y0 + lado - 1, i == 0 ? 0xFF2A2420 : 0xFF3A2C24);
            g.m_280614_(f_96547_, ChampionsMenuTheme.clean(Component.m_237113_(rot[i])), x0 + 2, y0 + 2, 0x60FFFFFF, false);
        }
        // Marcas na face da frente
        g.m_280509_(mapaX - lado / 2 + 8, mapaY + lado / 2 + 14, mapaX - lado / 2 + 12, mapaY + lado / 2 + 17, 0xFF101010);
        g.m_280509_(mapaX + lado / 2 - 12, mapaY + lado / 2 + 14, mapaX + lado / 2 - 8, mapaY + lado / 2 + 17, 0xFF101010);

        // Manual mostra os fios da própria forma; os outros modos mostram os da base.
        var filho = e.slot != HairStyleSlot.BASE && e.p.forma(e.slot) != null
            && e.p.forma(e.slot).modo == FormaRegra.Modo.MANUAL;
        for (var fc : e.p.fiosVisiveis(filho ? e.slot : HairStyleSlot.BASE)) {
            var f = fc.fio();
            int[] p = noMapa(f.face, f.rx, f.ry, f.rz);
            int cor = 0xFF000000 | e.p.resolveCor(f.corPaleta, f.cor, e.p.corGlobal);
            boolean sel = f.id == e.selecionado;
            if (sel) g.m_280509_(p[0] - 3, p[1] - 3, p[0] + 3, p[1] + 3, GOLD);
            // Twin strands get a grey border, others the normal text colour, around a dot in the
            // strand's colour; the selected one also gets a gold frame.
            g.m_280509_(p[0] - 2, p[1] - 2, p[0] + 2, p[1] + 2, fc.gemeo() ? 0xFF6A7A88 : TEXT);
            g.m_280509_(p[0] - 1, p[1] - 1, p[0] + 1, p[1] + 1, cor);
        }
        // Covers the whole map so a click that reaches the target list there is swallowed instead
        // of falling through to the viewport.
        alvos.add(new Alvo(mapaX - lado * 3 / 2, mapaY - lado * 3 / 2, lado * 3, lado * 3, () -> { }, null));
    }

    /** (face, x, y, z) -> pixel na face. (x,y) na frontal; (z,y) nas laterais; (x,z) no topo */
    private int[] noMapa(com.dragonminez.champions.cabelov2.modelo.CustomHair.HairFace face, float x, float y, float z) {
        int l = 8 * K;
        return switch (face) {
            case TOP -> new int[]{Math.round(mapaX + x * K), Math.round(mapaY - z * K)};
            case FRONT -> new int[]{Math.round(mapaX + x * K), Math.round(mapaY + l / 2f + (8 - y) * K)};
            case BACK -> new int[]{Math.round(mapaX + x * K), Math.round(mapaY - l / 2f - (8 - y) * K)};
            case LEFT -> new int[]{Math.round(mapaX - l / 2f - (8 - y) * K), Math.round(mapaY - z * K)};
            case RIGHT -> new int[]{Math.round(mapaX + l / 2f + (8 - y) * K), Math.round(mapaY - z * K)};
        };
    }

    /** O inverso: pixel do mapa -> ponto na face clicada (Object[]{face, x, y, z}) */
    private Object[] doMapa(double px, double py) {
        float l = 8 * K;
        float dx = (float) (px - mapaX), dy = (float) (py - mapaY);
        if (Math.abs(dx) <= l / 2f && Math.abs(dy) <= l / 2f)
            return new Object[]{com.dragonminez.champions.cabelov2.modelo.CustomHair.HairFace.TOP, dx / K, 7.85f, -dy / K};
        if (Math.abs(dx) <= l / 2f && dy > l / 2f && dy <= l * 1.5f)
            return new Object[]{com.dragonminez.champions.cabelov2.modelo.CustomHair.HairFace.FRONT, dx / K, 8 - (dy - l / 2f) / K, -4f};
        if (Math.abs(dx) <= l / 2f && dy < -l / 2f && dy >= -l * 1.5f)
            return new Object[]{com.dragonminez.champions.cabelov2.modelo.CustomHair.HairFace.BACK, dx / K, 8 + (dy + l / 2f) / K, 4f};
        if (Math.abs(dy) <= l / 2f && dx < -l / 2f && dx >= -l * 1.5f)
            return new Object[]{com.dragonminez.champions.cabelov2.modelo.CustomHair.HairFace.LEFT, -3.95f, 8 + (dx + l / 2f) / K, -dy / K};
        if (Math.abs(dy) <= l / 2f && dx > l / 2f && dx <= l * 1.5f)
            return new Object[]{com.dragonminez.champions.cabelov2.modelo.CustomHair.HairFace.RIGHT, 3.95f, 8 - (dx - l / 2f) / K, -dy / K};
        return null;
    }

    /** O ponto mais próximo do clique que fica a até 2 unidades de algum furo da face. */
    private static float[] alcancavel(com.dragonminez.champions.cabelov2.modelo.CustomHair.HairFace face, float x, float y, float z) {
        float[] melhor = null;
        float d = Float.MAX_VALUE;
        for (int i = 0; i < face.maxStrands; i++) {
            Vector3f b = com.dragonminez.champions.cabelov2.modelo.CustomHair.getStrandBasePosition(face, i);
            float px = b.x + Math.max(-2f, Math.min(2f, x - b.x));
            float py = b.y + Math.max(-2f, Math.min(2f, y - b.y));
            float pz = b.z + Math.max(-2f, Math.min(2f, z - b.z));
            float dd = (px - x) * (px - x) + (py - y) * (py - y) + (pz - z) * (pz - z);
            if (dd < d) { d = dd; melhor = new float[]{px, py, pz}; }
        }
        return melhor;
    }

    /** Clique no mapa: seleciona o fio mais próximo (e pinta, com Pintar) ou cria mecha nova com o Pincel. */
    private boolean cliqueMapa(double mx, double my) {
        int lado = 8 * K;
        // Clicks outside the three-face-wide square are left to the other targets.
        if (Math.abs(mx - mapaX) > lado * 1.5 || Math.abs(my - mapaY) > lado * 1.5) return false;
        Fio perto = null;
        // Only strands within 5 pixels count, since d starts at 25 in squared pixels.
        double d = 25;
        for (Fio f : e.todosFios()) {
            int[] p = noMapa(f.face, f.rx, f.ry, f.rz);
            double dd = (p[0] - mx) * (p[0] - mx) + (p[1] - my) * (p[1] - my);
            if (dd < d) { d = dd; perto = f; }
        }
        if (e.ferramenta == EstudioEstado.Ferramenta.PINCEL) {
            var m = doMapa(mx, my);
            // With the brush, a click in a map corner is consumed without creating anything.
            if (m == null) return true;
            // Limite de 160 fios no projeto.
            int total = e.camadas().stream().mapToInt(c -> c.grupos.stream().mapToInt(gg -> gg.fios.size()).sum()).sum();
            if (total >= 160) { avisar(t("aviso.cheio")); return true; }
            var face = (com.dragonminez.champions.cabelov2.modelo.CustomHair.HairFace) m[0];
            var r = alcancavel(face, (Float) m[1], (Float) m[2], (Float) m[3]);
            e.novaMecha(face, r[0], r[1], r[2]);
            // Avisa quando faltam furos para os fios visíveis do slot
            if (e.furos() < e.p.fiosVisiveis(e.slot).size()) avisar(t("aviso.sem_furo"));
            return true;
        }
        if (perto != null) {
            e.selecionado = perto.id;
            // With the paint tool the selection is painted at once, passing the Screen
            // modifier-key check as the flag that the tip button passes as true.
            if (e.ferramenta == EstudioEstado.Ferramenta.PINTAR) e.pintar(Screen.m_96638_());
        }
        return true;
    }

    // ---------------------------------------------------------------- inspetor

    private int deslizante(GuiGraphics g, int mx, int my, int x, int y, int w, Component rot, String val,
                           float min, float max, DoubleSupplier get, DoubleConsumer set) {
        txt(g, rot, x, y, MUTED, false);
        g.m_280614_(f_96547_, ChampionsMenuTheme.clean(Component.m_237113_(val)), x + w - f_96547_.m_92895_(val), y, TEXT, false);
        // Knob position is the clamped fraction of the range: 1.5 in 0 to 2 draws at three
        // quarters of the width.
        float f = (float) Math.max(0, Math.min(1, (get.getAsDouble() - min) / (max - min)));
        g.m_280509_(x, y + 10, x + w, y + 12, 0xFF1A2633);
        g.m_280509_(x, y + 10, x + Math.round(w * f), y + 12, CYAN);
        ChampionsMenuTheme.plate(g, x + Math.round(w * f) - 2, y + 8, 5, 6, 1, TEXT);
        alvos.add(new Alvo(x - 2, y + 6, w + 4, 10, null, new Deslizante(min, max, get, set)));
        return y + 16;
    }

    /**
     * Draws the title and a faint rule to the right edge; returns the y for the next row.
     */
    private int secao(GuiGraphics g, int x, int y, int w, Component c) {
        int tw = txt(g, c, x, y, CYAN, false);
        g.m_280509_(x + tw + 4, y + 4, x + w, y + 5, ChampionsMenuTheme.alpha(CYAN, 0.25f));
        return y + 12;
    }

    /**
     * Formats with one decimal using the root locale, so a dot is always the separator.
     */
    private static String n1(double v) {
        return String.format(Locale.ROOT, "%.1f", v);
    }

    /** Inspetor: a regra da forma (Auto/Ajuste sem fio selecionado), o projeto sem
     *  seleção ou as propriedades do fio selecionado. */
    private void inspetor(GuiGraphics g, int mx, int my, int x, int y, int w, int h) {
        ChampionsMenuTheme.panel(g, x, y, w, h, GOLD, 1f);
        int ix = x + 6, iw = w - 12;
        int iy = y + 6 - rolagemInsp * 12;
        Fio f = e.fio();
        FormaRegra forma = e.slot == HairStyleSlot.BASE ? null : e.p.formaOuPadrao(e.slot);

        g.m_280588_(x, y, x + w, y + h);
        // The form rule panel appears only for AUTO or AJUSTE forms on non-base slots when no
        // strand is selected.
        if (forma != null && (forma.modo == FormaRegra.Modo.AUTO || forma.modo == FormaRegra.Modo.AJUSTE) && f == null) {
            iy = secao(g, ix, iy, iw, t("regra", e.slot.getLegacyCodeKey()));
            var fr = forma;
            // Each rule slider writes through reg, which stores the rule under the slot key so a
            // default from formaOuPadrao becomes part of the project.
            iy = deslizante(g, mx, my, ix, iy, iw, t("espetar"), n1(fr.espetar), 0f, 2f, () -> fr.espetar, v -> { fr.espetar = (float) v; reg(fr); });
            iy = deslizante(g, mx, my, ix, iy, iw, t("subir"), n1(fr.subir), 0f, 2f, () -> fr.subir, v -> { fr.subir = (float) v; reg(fr); });
            iy = deslizante(g, mx, my, ix, iy, iw, t("alongar"), n1(fr.alongar), 0f, 2f, () -> fr.alongar, v -> { fr.alongar = (float) v; reg(fr); });
            iy = deslizante(g, mx, my, ix, iy, iw, t("volume"), n1(fr.volume), 0f, 2f, () -> fr.volume, v -> { fr.volume = (float) v; reg(fr); });
            botao(g, mx, my, ix, iy, t("manter_franja"), fr.manterFranja, GOLD,
                    () -> { fr.manterFranja = !fr.manterFranja; reg(fr); e.registrar(); });
            iy += 22;
            txt(g, t("dica.forma"), ix, iy, MUTED, false);
            g.m_280618_();
            return;
        }

        if (f == null) {
            iy = secao(g, ix, iy, iw, t("projeto"));
            txt(g, t("nada_selecionado"), ix, iy, MUTED, false);
            iy += 14;
            // Without a selection only the project palette is offered below the message.
            iy = paleta(g, mx, my, ix, iy, iw);
            g.m_280618_();
            return;
        }

        HairStrand s = f.geo;
        txt(g, t("fio", f.id, s.getSegments()), ix, iy, 0xFFFFE7A6, true);
        iy += 13;
        iy = secao(g, ix, iy, iw, t("secao.forma"));
        // Length changes go through HairStrandSizing.resizeLength within 1 to 20 rather than a
        // setter.
        iy = deslizante(g, mx, my, ix, iy, iw, t("comprimento"), n1(s.getLength()) + " px", 1f, 20f,
            s::getLength, v -> { HairStrandSizing.resizeLength(s, (float) v, 12, 20f); e.mudou(); });
        iy = deslizante(g, mx, my, ix, iy, iw, t("grossura"), n1(s.getWidth()), 0.3f, 8f,
            s::getWidth, v -> { s.setWidth((float) v); e.mudou(); });
        iy = deslizante(g, mx, my, ix, iy, iw, t("profundidade"), n1(s.getDepth()), 0.3f, 8f,
            s::getDepth, v -> { s.setDepth((float) v); e.mudou(); });
        iy = deslizante(g, mx, my, ix, iy, iw, t("afinamento"), n1(s.getTaper()), 0.05f, 1.5f,
            s::getTaper, v -> { s.setTaper((float) v); e.mudou(); });
        // Read once for the labels; the getters below call direcao again so a drag always starts
        // from the current angles.
        float[] ae = EstudioEstado.direcao(f);
        iy = secao(g, ix, iy, iw, t("secao.curva"));
        // Direção e elevação são eixos separados; cada um reaponta o fio mantendo o outro.
        iy = deslizante(g, mx, my, ix, iy, iw, t("direcao"), Math.round(ae[0]) + "\u00b0", -180f, 180f,
            () -> EstudioEstado.direcao(f)[0], v -> { Receitas.apontar(s, (float) v, EstudioEstado.direcao(f)[1]); e.mudou(); });
        iy = deslizante(g, mx, my, ix, iy, iw, t("elevacao"), Math.round(ae[1]) + "\u00b0", -89f, 89f,
            () -> EstudioEstado.direcao(f)[1], v -> { Receitas.apontar(s, EstudioEstado.direcao(f)[0], (float) v); e.mudou(); });
        iy = deslizante(g, mx, my, ix, iy, iw, t("dobra"), Math.round(s.getBendZ()) + "\u00b0", -360f, 360f,
            s::getBendZ, v -> { s.setBend(s.getBendX(), s.getBendY(), (float) v); e.mudou(); });
        iy = deslizante(g, mx, my, ix, iy, iw, t("dobra_lado"), Math.round(s.getBendX()) + "\u00b0", -360f, 360f,
            s::getBendX, v -> { s.setBend((float) v, s.getBendY(), s.getBendZ()); e.mudou(); });
        iy = deslizante(g, mx, my, ix, iy, iw, t("torcao"), Math.round(s.getTwist()) + "\u00b0", -720f, 720f,
            s::getTwist, v -> { s.setTwist((float) v); e.mudou(); });
        // The joint button cycles the strand's joint style through its next value on each click.
        botao(g, mx, my, ix, iy,
            t(s.getJointStyle() == HairJointStyle.CONNECTED ? "junta.conectada" : "junta.blocos"),
            false, CYAN, () -> { s.setJointStyle(s.getJointStyle().next()); e.mudou(); e.registrar(); });
        iy += 20;

        iy = paleta(g, mx, my, ix, iy, iw);

        iy = secao(g, ix, iy, iw, t("secao.fisica"));
        int bx = ix;
        // Physics profile and hat rule cycle through their enum values, wrapping from the last
        // back to the first.
        bx += 2 + botao(g, mx, my, bx, iy, t("fisica." + f.fisica.perfil.name().toLowerCase(Locale.ROOT)), true, GOLD, () -> {
            var ps = Fio.Fisica.Perfil.values();
            f.fisica.perfil = ps[(f.fisica.perfil.ordinal() + 1) % ps.length];
            e.mudou(); e.registrar();
        });
        botao(g, mx, my, bx, iy, t("chapeu." + f.chapeu.name().toLowerCase(Locale.ROOT)), false, CYAN, () -> {
            var cs = Fio.Chapeu.values();
            f.chapeu = cs[(f.chapeu.ordinal() + 1) % cs.length];
            e.mudou(); e.registrar();
        });
        iy += 20;

        // Anel é acessório: fica preso ao fio, no projeto (até 24 no total).
        iy = secao(g, ix, iy, iw, t("secao.acessorios"));
        // Counts only the accessories attached to this strand id.
        long n = e.p.acessorios.stream().filter(a -> a.fio == f.id).count();
        txt(g, t("acessorios_n", n), ix, iy, TEXT, false);
        iy += 11;
        bx = ix;
        bx += 2 + botao(g, mx, my, bx, iy, t("anel_add"), false, GOLD, () -> {
            // Adds nothing once the project holds 24 accessories.
            if (e.p.acessorios.size() >= 24) return;
            Acessorio a = new Acessorio();
            a.tipo = "anel";
            a.fio = f.id;
            // Each new ring sits further along the strand: 0.2 for the first, then 0.55, 0.9, and
            // 1.0 from the fourth on.
            a.t = Math.min(1f, 0.2f + 0.35f * e.p.acessorios.stream().filter(q -> q.fio == f.id).count());
            a.corPaleta = -1;
            a.cor = 0xE8B64A;
            e.p.acessorios.add(a);
            e.mudou(); e.registrar();
        });
        botao(g, mx, my, bx, iy, t("tirar"), false, MUTED, () -> {
            // Removes every accessory attached to this strand, not just the last one.
            e.p.acessorios.removeIf(a -> a.fio == f.id);
            e.mudou(); e.registrar();
        });
        iy += 20;

        // Per-slot adjustment for this strand; the section appears only when e returns one.
        var aj = e.ajuste();
        if (aj != null) {
            iy = secao(g, ix, iy, iw, t("ajuste", e.slot.getLegacyCodeKey()));
            iy = deslizante(g, mx, my, ix, iy, iw, t("ajuste_comprimento"), n1(aj.comprimento) + "x", 0.1f, 3f,
                () -> aj.comprimento, v -> { aj.comprimento = (float) v; e.mudou(); });
            iy = deslizante(g, mx, my, ix, iy, iw, t("ajuste_dobra"), Math.round(aj.dz) + "\u00b0", -180f, 180f,
                () -> aj.dz, v -> { aj.dz = (float) v; e.mudou(); });
            botao(g, mx, my, ix, iy, t("ocultar"), aj.oculto, SALMAO,
                () -> { aj.oculto = !aj.oculto; e.mudou(); e.registrar(); });
            iy += 20;
        }

        // Ações do fio
        int ry = iy;
        ry += 2;
        int b2 = ix;
        b2 += 2 + botao(g, mx, my, b2, ry, t("duplicar"), false, CYAN, e::duplicar);
        b2 += 2 + botao(g, mx, my, b2, ry, t("espelhar"), false, CYAN, e::espelhar);
        // The symmetry button shows as selected when the strand's group exists and is symmetric.
        b2 += 2 + botao(g, mx, my, b2, ry, t("simetria"), e.grupoDo(f) != null && e.grupoDo(f).simetrico, CYAN, e::alternarSimetria);
        botao(g, mx, my, b2, ry, t("apagar"), false, SALMAO, e::apagar);
        g.m_280618_();
    }

    /**
     * Puts the rule into the project's form map under the slot's code key, then flags the change.
     */
    private void reg(FormaRegra fr) {
        e.p.formas.put(e.slot.getCodeKey(), fr);
        e.mudou();
    }

    /** Paleta do projeto (até 16 cores); clicar numa cor abre a caixa hex. */
    private int paleta(GuiGraphics g, int mx, int my, int x, int y, int w) {
        y = secao(g, x, y, w, t("secao.cor"));
        for (int i = 0; i < e.p.paleta.size(); i++) {
            int sx = x + (i % 8) * 16, sy = y + (i / 8) * 14;
            boolean sel = i == e.corPintura;
            ChampionsMenuTheme.plate(g, sx, sy, 14, 12, 2, sel ? GOLD : 0xFF33414F);
            ChampionsMenuTheme.plate(g, sx + 1, sy + 1, 12, 10, 2, 0xFF000000 | e.p.paleta.get(i));
            int idx = i;
            // Clicking a swatch makes it the paint colour and opens the hex box on it.
            alvos.add(new Alvo(sx, sy, 14, 12, () -> { e.corPintura = idx; abrirHex(); }, null));
        }
        int n = e.p.paleta.size();
        if (n < 16) {
            int sx = x + (n % 8) * 16, sy = y + (n / 8) * 14;
            g.m_280614_(f_96547_, ChampionsMenuTheme.clean(Component.m_237113_("+")), sx + 4, sy + 2, CYAN, false);
            alvos.add(new Alvo(sx, sy, 14, 12, () -> {
                // A new entry starts as mid grey, becomes the paint colour and opens for editing
                // at once.
                e.p.paleta.add(0x808080);
                e.corPintura = e.p.paleta.size() - 1;
                e.mudou(); e.registrar(); abrirHex();
            }, null));
        }
        // Rows counted including the + cell: 7 colours need one row, 8 need two.
        y += ((n + 1 + 7) / 8) * 14 + 2;

        // Pintar o fio inteiro ou só a ponta, com a cor selecionada.
        var f = e.fio();
        if (f != null) {
            int bx = x;
            bx += 2 + botao(g, mx, my, bx, y, t("pintar_fio"), false, GOLD, () -> e.pintar(false));
            botao(g, mx, my, bx, y, t("pintar_ponta"), !f.gradiente.isEmpty(), GOLD, () -> e.pintar(true));
            y += 20;
        }
        // Keeps room in the inspector flow for the hex box while it exists.
        if (caixaHex != null) {
            // Espaço reservado para a caixa hex.
            y += 18;
        }
        return y;
    }

    /** Abre a caixa hex da cor selecionada da paleta. */
    private void abrirHex() {
        if (caixaHex != null) m_169411_(caixaHex);
        int rw = Math.max(136, Math.min(170, f_96543_ / 4));
        caixaHex = new EditBox(f_96547_, f_96543_ - 10 - rw + 6,
            f_96544_ - Math.max(40, Math.min(58, f_96544_ / 7)) - 66, 70, 14, Component.m_237113_("#"));
        // Seven characters leaves room for a leading # and six hex digits.
        caixaHex.m_94199_(7);
        caixaHex.m_94144_(HairColors.format(e.p.paleta.get(e.corPintura)));
        caixaHex.m_94151_(v -> {
            int c = HairColors.parse(v);
            // Ignores text that parse reports as negative, and indices left past the end if the
            // palette shrank.
            if (c < 0 || e.corPintura >= e.p.paleta.size()) return;
            e.p.paleta.set(e.corPintura, c);
            // A entrada 0 é a cor global.
            if (e.corPintura == 0) e.p.corGlobal = c;
            e.mudou();
        });
        m_142416_(caixaHex);
    }

    // ---------------------------------------------------------------- simples

    private void inspetorSimples(GuiGraphics g, int mx, int my, int x, int y, int w, int h) {
        ChampionsMenuTheme.panel(g, x, y, w, h, GOLD, 1f);
        int ix = x + 6, iy = y + 8;
        txt(g, t("simples.titulo"), ix, iy, GOLD, true);
        iy += 16;
        // Cada linha: aumentar e diminuir um ajuste global.
        String[][] q = {
            {"comprimento", "mais_longo", "mais_curto"},
            {"volume", "mais_volume", "menos_volume"},
            {"espetado", "mais_espetado", "mais_caido"},
        };
        for (String[] l : q) {
            int bx = ix;
            bx += 2 + botao(g, mx, my, bx, iy, t("simples." + l[1]), false, GOLD,
                () -> e.global(l[0], 1f));
            botao(g, mx, my, bx, iy, t("simples." + l[2]), false, CYAN, () -> e.global(l[0], -1f));
            iy += 20;
        }
        iy += 4;
        paleta(g, mx, my, ix, iy, w - 12);
    }

    // ---------------------------------------------------------------- formas

    private static final HairStyleSlot[] SLOTS = HairStyleSlot.values();
    private double ultX;
    private double ultY;

    /**
     * Five equal cards with 4 pixel gaps: 780 pixels wide gives cards of 152.
     */
    private void formas(GuiGraphics g, int mx, int my, int x, int y, int w, int h) {
        int gap = 4;
        int cw = (w - gap * 4) / 5;
        // Um boneco por slot com o cabelo daquela forma.
        CustomHair[] previa = modal != Modal.NENHUM ? null : e.previa();
        for (int i = 0; i < 5; i++) {
            var s = SLOTS[i];
            int cx = x + i * (cw + gap);
            boolean sel = s == e.slot;
            ChampionsMenuTheme.plate(g, cx, y, cw, h, 4, sel ? 0xF0302D25 : 0xE0142030);
            int esc = (int) (h * 1.15f);
            EstudioBoneco.desenhar(g, previa, s, cx + 4 + h / 2, y + h / 2 + (int) (1.62f * esc),
                esc, 35f, 0f, cx + 3, y + 3, cx + 3 + h - 4, y + h - 3);
            txt(g, Component.m_237113_(s == HairStyleSlot.BASE ? "BASE" : s.getLegacyCodeKey()),
                cx + h + 2, y + 5, sel ? 0xFFFFE7A6 : TEXT, true);

            HairStyleSlot ss = s;
            // Choosing a slot also clears the strand selection.
            alvos.add(new Alvo(cx, y, cw, h, () -> { e.slot = ss; e.selecionado = -1; }, null));

            // Etiqueta colorida do modo; clicar passa ao próximo modo.
            if (s != HairStyleSlot.BASE) {
                var f = e.p.formaOuPadrao(s);
                int cor = switch (f.modo) {
                    case HERDA -> MUTED;
                    case AUTO -> CYAN;
                    case AJUSTE -> SALMAO;
                    case MANUAL -> LILAS;
                };
                Component m = t("modo." + f.modo.name().toLowerCase(Locale.ROOT));
                int mw = larg(m) + 8;
                ChampionsMenuTheme.plate(g, cx + h + 2, y + 17, mw, 11, 2, ChampionsMenuTheme.alpha(cor, 0.22f));
                txt(g, m, cx + h + 6, y + 19, cor, false);
                // Inserted at index 0 so it beats the card's own target, which contains it,
                // because the click handler stops at the first match.
                alvos.add(0, new Alvo(cx + h + 2, y + 17, mw, 11, () -> {
                    e.slot = ss;
                    var ms = FormaRegra.Modo.values();
                    // Selects the slot first, because modoDaForma acts on e.slot, then sets the
                    // next mode, wrapping after the last.
                    e.modoDaForma(ms[(e.p.formaOuPadrao(ss).modo.ordinal() + 1) % ms.length]);
                }, null));
            } else {
                txt(g, t("modo.base"), cx + h + 2, y + 19, GOLD, false);
            }
            if (sel) g.m_280509_(cx + 3, y + h - 2, cx + cw - 3, y + h - 1, GOLD);
        }
    }

    // ---------------------------------------------------------------- modais

    private void abrirImportar(String codigo) {
        // Resets the previous parse before reinit creates the text box, then prefills it with
        // library code when given.
        modal = Modal.IMPORTAR;
        lida = null;
        importado = null;
        opcaoImport = 0;
        m_7856_();
        if (codigo != null && caixa != null) caixa.m_94144_(codigo);
    }

    private void abrirExportar() {
        modal = Modal.EXPORTAR;
        // Opens on the studio's own format; the upstream toggle and its loss list start cleared.
        exportado = ProjetoCodigo.gerar(e.p);
        exportouUpstream = false;
        perdas.clear();
        m_7856_();
    }

    /** Tamanho dos modais, limitado pela janela. */
    private int mw() { return Math.min(f_96543_ - 40, 500); }
    private int mh() { return Math.min(f_96544_ - 30, 300); }

    private void abrirCaixa() {
        // The box sits 30 pixels below the modal top, inside its padding.
        int x = (f_96543_ - mw()) / 2 + 10, y = (f_96544_ - mh()) / 2 + 30;
        caixa = new EditBox(f_96547_, x, y, mw() - 20, 16, Component.m_237113_(""));
        // Maximum text length is 98304 characters, long enough for large codes.
        caixa.m_94199_(98304);
        if (modal == Modal.EXPORTAR) {
            caixa.m_94144_(exportado);
            // The export box holds the generated code and is not editable; the import box parses
            // on every change.
            caixa.m_94186_(false);
        } else {
            caixa.m_94151_(this::lerImport);
        }
        m_142416_(caixa);
        // Focuses the box so pasting works without clicking it first.
        m_7522_(caixa);
    }

    private void lerImport(String v) {
        // Blank text clears the parse so the modal shows the paste hint instead of an error.
        lida = v == null || v.isBlank() ? null : ProjetoCodigo.ler(v);
        importado = lida != null && lida.ok() ? new EstudioEstado(lida.projeto()) : null;
    }

    /**
     * Removes the text box and clears import state; the next render clears targets again, so
     * nothing from the modal stays clickable.
     */
    private void fecharModal() {
        modal = Modal.NENHUM;
        if (caixa != null) m_169411_(caixa);
        caixa = null;
        lida = null;
        importado = null;
    }

    /** Importar mostra o resultado: formato, prévia das formas e como aplicar. */
    private void modalImportar(GuiGraphics g, int mx, int my) {
        int w = mw(), h = mh();
        int x = (f_96543_ - w) / 2, y = (f_96544_ - h) / 2;
        ChampionsMenuTheme.plate(g, x, y, w, h, 4, 0xFF0A111C);
        ChampionsMenuTheme.panel(g, x, y, w, h, GOLD, 1f);
        txt(g, t("imp.titulo"), x + 10, y + 10, 0xFFFFE7A6, true);

        // Results start 52 pixels down, below the text box.
        int iy = y + 52;
        if (lida == null) {
            txt(g, t("imp.cole"), x + 10, iy, MUTED, false);
        } else if (!lida.ok()) {
            txt(g, t("imp.invalido", lida.erro()), x + 10, iy, SALMAO, false);
        } else {
            // Prévia do projeto importado, com as formas lado a lado.
            CabeloProjeto p = lida.projeto();
            int fios = p.fiosVisiveis(HairStyleSlot.BASE).size();
            txt(g, t("imp.formato", lida.formato(), lida.conjunto() ? t("imp.conjunto") : t("imp.estilo"), fios),
                x + 10, iy, VERDE, false);
            iy += 14;
            int cw = (w - 20 - 16) / 5;
            // Preview height leaves room for the options: 300 high modal gives 130.
            int ch = Math.max(40, h - 170);
            CustomHair[] previa = importado.previa();
            for (int i = 0; i < 5; i++) {
                int cx = x + 10 + i * (cw + 4);
                ChampionsMenuTheme.plate(g, cx, iy, cw, ch, 3, VIEW);
                int esc = (int) (ch * 0.62f);
                EstudioBoneco.desenhar(g, previa, SLOTS[i], cx + cw / 2, iy + ch / 2 + (int) (1.62f * esc),
                    esc, 25f, 0f, cx + 1, iy + 1, cx + cw - 1, iy + ch - 1);
                // Nome do slot acima do boneco
                int lx = cx + 4, ly = iy + 3, k = i;
                // Slot names go in the raised layer so the model previews cannot cover them.
                acima(g, () -> txt(g, Component.m_237113_(k == 0 ? "BASE" : SLOTS[k].getLegacyCodeKey()),
                    lx, ly, TEXT, true));
            }
            iy += ch + 6;
            String[] op = {"imp.op.tudo", "imp.op.forma", "imp.op.camada"};
            for (int i = 0; i < op.length; i++) {
                int k = i;
                ChampionsMenuTheme.plate(g, x + 12, iy, 9, 9, 2, i == opcaoImport ? GOLD : 0xFF33414F);
                txt(g, i == 1 ? t(op[i], e.slot == HairStyleSlot.BASE ? "BASE" : e.slot.getLegacyCodeKey()) : t(op[i]),
                    x + 26, iy + 1, i == opcaoImport ? TEXT : MUTED, false);
                alvos.add(new Alvo(x + 10, iy - 1, w - 20, 11, () -> opcaoImport = k, null));
                iy += 13;
            }
            txt(g, t("imp.nada_muda"), x + 10, iy + 2, MUTED, false);
        }

        // Botões à direita
        int r = x + w - 10;
        // Apply is offered only for a successful parse; cancel sits to its left, or at the right
        // edge alone.
        if (lida != null && lida.ok())
            r -= 4 + botaoD(g, mx, my, r, y + h - 24, t("imp.aplicar"), true, GOLD, this::aplicarImport);
        botaoD(g, mx, my, r, y + h - 24, t("cancelar"), false, CYAN, this::fecharModal);
    }

    private void aplicarImport() {
        // Guards against an apply after the parse went invalid.
        if (lida == null || !lida.ok()) return;
        CabeloProjeto novo = lida.projeto();
        com.dragonminez.champions.cabelov2.modelo.CustomHair cabelo;
        switch (opcaoImport) {
            case 0 -> e.trocarProjeto(novo);
            case 1 -> {
                // Bakes the imported project for the current slot and turns the result into a
                // layer of this project.
                cabelo = Assador.paraV7(novo, e.slot).cabelo();
                if (e.slot == HairStyleSlot.BASE) {
                    // For the base slot every existing layer is replaced by one layer named Base.
                    e.p.camadas.clear();
                    e.p.camadas.add(Conversor.camada(e.p, cabelo, 0, "Base"));
                } else {
                    var f = e.p.formaOuPadrao(e.slot);
                    // Other slots switch to MANUAL and take the imported layer as their own; ids
                    // start at slot index times 1000 plus 100000, so slot 2 starts at 102000.
                    f.modo = FormaRegra.Modo.MANUAL;
                    f.camadas.clear();
                    f.camadas.add(Conversor.camada(e.p, cabelo,
                        e.slot.index() * 1000 + 100_000, e.slot.getLegacyCodeKey()));
                    e.p.formas.put(e.slot.getCodeKey(), f);
                }
                e.selecionado = -1;
                e.mudou(); e.registrar();
            }
            default -> {
                // Vira uma camada nova (até 8 camadas)
                cabelo = Assador.paraV7(novo, HairStyleSlot.BASE).cabelo();
                // Starts ids at the next thousand above the next free strand id: 2345 gives 3000.
                int base = (e.p.novoIdFio() / 1000 + 1) * 1000;
                // At 8 layers nothing is imported and the modal stays open.
                if (e.p.camadas.size() >= 8) return;
                e.p.camadas.add(Conversor.camada(e.p, cabelo, base, "Importado"));
                e.mudou(); e.registrar();
            }
        }
        // Every applied import closes the modal and shows a confirmation notice.
        fecharModal();
        avisar(t("imp.aplicado"));
    }

    /** Exportar: o código próprio ou, convertido, o do upstream com a lista do que se perde. */
    private void modalExportar(GuiGraphics g, int mx, int my) {
        int w = mw(), h = mh();
        int x = (f_96543_ - w) / 2, y = (f_96544_ - h) / 2;
        ChampionsMenuTheme.plate(g, x, y, w, h, 4, 0xFF0A111C);
        ChampionsMenuTheme.panel(g, x, y, w, h, CYAN, 1f);
        txt(g, t("exp.titulo"), x + 10, y + 10, 0xFFDDF4FF, true);

        int iy = y + 54;
        // The caption shows the code's length in the current format.
        txt(g, exportouUpstream ? t("exp.dmzf22", exportado.length()) : t("exp.dmzc2", exportado.length()),
            x + 10, iy, exportouUpstream ? TEXT : 0xFFFFE7A6, false);
        iy += 14;
        if (exportouUpstream) {
            txt(g, perdas.isEmpty() ? t("exp.nada_perde") : t("exp.perdas"),
                x + 10, iy, perdas.isEmpty() ? VERDE : SALMAO, false);
            iy += 12;
            for (var p : perdas) {
                txt(g, ChampionsMenuTheme.fit(f_96547_, Component.m_237113_("- " + p), w - 30), x + 16, iy, SALMAO, false);
                iy += 11;
                // Stops listing losses before they reach the button row.
                if (iy > y + h - 40) break;
            }
        } else {
            txt(g, t("exp.dica"), x + 10, iy, MUTED, false);
        }

        int bx = x + 10, by = y + h - 24;
        bx += 4 + botao(g, mx, my, bx, by, t("exp.copiar"), true, GOLD, () -> {
            // Copies the code to the system clipboard.
            Minecraft.m_91087_().f_91068_.m_90911_(exportado);
            avisar(t("exp.copiado"));
        });
        bx += 4 + botao(g, mx, my, bx, by, exportouUpstream ? t("exp.voltar_dmzc2") : t("exp.gerar_dmzf22"),
            false, CYAN, () -> {
                perdas.clear();
                exportouUpstream = !exportouUpstream;
                // Each toggle clears the loss list, regenerates the code in the other format and
                // reinits the screen so the read-only box shows the new text.
                exportado = exportouUpstream ? ProjetoCodigo.gerarUpstream(e.p, perdas) : ProjetoCodigo.gerar(e.p);
                m_7856_();
            });
        // Salva o código com nome na biblioteca local
        botao(g, mx, my, bx, by, t("exp.biblioteca"), false, CYAN, () -> {
            // Saves the project's own format under its name; a null name means it failed and a
            // different notice shows.
            String nome = EstudioBiblioteca.salvar(e.p.nome, ProjetoCodigo.gerar(e.p));
            itens = null; // a lista da biblioteca é relida no próximo desenho
            avisar(nome != null ? t("exp.salvo_bib", nome) : t("exp.erro_bib"));
        });
        botaoD(g, mx, my, x + w - 10, by, t("fechar"), false, CYAN, this::fecharModal);
    }

    private void modalSair(GuiGraphics g, int mx, int my) {
        // The exit modal has a fixed height of 80 and at most 300 width.
        int w = Math.min(f_96543_ - 40, 300), h = 80;
        int x = (f_96543_ - w) / 2, y = (f_96544_ - h) / 2;
        ChampionsMenuTheme.plate(g, x, y, w, h, 4, 0xFF0A111C);
        ChampionsMenuTheme.panel(g, x, y, w, h, SALMAO, 1f);
        txt(g, t("sair.titulo"), x + 10, y + 12, TEXT, true);
        int bx = x + 10, by = y + h - 26;
        // Leaves only if the save actually started; a project too large stays on screen with the
        // notice.
        bx += 4 + botao(g, mx, my, bx, by, t("sair.salvar"), true, GOLD, () -> { salvar(); fecharModal(); if (salvar == Salvar.SALVANDO) sairDeVez(); });
        bx += 4 + botao(g, mx, my, bx, by, t("sair.sair"), false, SALMAO, this::sairDeVez);
        botao(g, mx, my, bx, by, t("sair.voltar"), false, CYAN, this::fecharModal);
    }

    // ----------------------------------------------------------- salvar

    /** Envia o projeto comprimido ao servidor; o estado fica SALVANDO até o servidor
     *  confirmar o que guardou. */
    private void salvar() {
        byte[] z = ProjetoCodigo.comprimir(e.p);
        if (z == null || z.length > 49152) {
            avisar(t("aviso.grande"));
            return;
        }
        enviado = z;
        salvar = Salvar.SALVANDO;
        // The save becomes SALVANDO before sending, so the header shows it at once and exits wait
        // for it.
        salvarDesde = System.currentTimeMillis();
        NetworkHandler.sendToServer(new SalvarCabeloProjetoC2S(z));
    }

    @Override
    public void m_86600_() {
        // Each tick while saving, reads the player's synced stats and compares the stored hair
        // with what was sent.
        super.m_86600_();
        // Confirmação: o projeto guardado volta pela sincronização dos dados do jogador.
        if (salvar == Salvar.SALVANDO) {
            Minecraft mc = Minecraft.m_91087_();
            StatsData dados = mc.f_91074_ != null
                ? StatsProvider.get(StatsCapability.INSTANCE, mc.f_91074_).orElse(null)
                : null;
            byte[] g = dados != null ? EstudioServidor.guardado(dados.getCharacter().getHairBase()) : null;
            // Both must exist, so a tick before any sync simply waits for the next.
            if (g != null && enviado != null && confere(g, enviado)) {
                salvar = Salvar.SALVO;
                e.marcarSalvo();
                // A tela pode ter outra instância do personagem: copia o que o servidor guardou.
                var second = dados.getCharacter();
                // Copies the four hair sets, base and the three SSJ forms, and sets the hair id to
                // 0.
                if (personagem != null && personagem != second) {
                    personagem.setHairBase(second.getHairBase().copy());
                    personagem.setHairSSJ(second.getHairSSJ().copy());
                    personagem.setHairSSJ2(second.getHairSSJ2().copy());
                    personagem.setHairSSJ3(second.getHairSSJ3().copy());
                    personagem.setHairId(0);
                }
            } else if (System.currentTimeMillis() - salvarDesde > 6000) {
                // After 6 seconds without a matching copy the save counts as refused.
                salvar = Salvar.RECUSADO;
            }
        }
    }

    /** Iguais byte a byte ou, descomprimidos, com o mesmo conteúdo salvo. */
    private static boolean confere(byte[] guardado, byte[] enviado) {
        // Identical bytes pass at once; otherwise both are decompressed and their saved forms
        // compared, so different compression of the same project still matches.
        if (Arrays.equals(guardado, enviado)) return true;
        CabeloProjeto a = ProjetoCodigo.descomprimir(guardado);
        CabeloProjeto b = ProjetoCodigo.descomprimir(enviado);
        return a != null && b != null && a.save().equals(b.save());
    }

    /** Estado atual do salvamento. */
    public Salvar estadoSalvar() {
        return salvar;
    }

    // ---------------------------------------------------------------- ações

    private boolean classicoPendente;

    private void classico() {
        // Unsaved edits open the exit modal and remember the target, so leaving from it opens the
        // classic editor instead of the parent.
        if (e.sujo() && salvar != Salvar.SALVANDO) { classicoPendente = true; modal = Modal.SAIR; return; }
        Minecraft.m_91087_().m_91152_(new HairEditorScreen(pai, personagem));
    }

    private void sairDeVez() {
        // The pending flag chooses between the classic editor and the parent screen.
        Minecraft.m_91087_().m_91152_(classicoPendente ? new HairEditorScreen(pai, personagem) : pai);
    }

    @Override
    public void m_7379_() {
        // Escape first closes an open modal; only with none open does it try to leave.
        if (modal != Modal.NENHUM) { fecharModal(); return; }
        classicoPendente = false;
        // An exit clears any pending classic request, and dirty projects not already saving ask
        // before leaving.
        if (e.sujo() && salvar != Salvar.SALVANDO) { modal = Modal.SAIR; return; }
        sairDeVez();
    }

    // ---------------------------------------------------------------- mouse/teclas

    @Override
    public boolean m_6375_(double mx, double my, int botao) {
        // Widgets such as the text boxes get the click first.
        if (super.m_6375_(mx, my, botao)) return true;
        ultX = mx; ultY = my;

        // O mapa tem prioridade sobre os outros alvos, fora dos modais.
        if (modal == Modal.NENHUM && botao == 0 && cliqueMapa(mx, my)) return true;

        // Iterates over a snapshot of the targets so the loop is not disturbed by actions that
        // reach the list.
        for (var a : List.copyOf(alvos)) {
            if (!a.dentro(mx, my)) continue;
            if (a.desl() != null && botao == 0) {
                arrastando = a;
                aplicarDeslizante(a, mx);
                return true;
            }
            if (a.clique() != null && botao == 0) { a.clique().run(); return true; }
            // The viewport target is recognised by its rectangle, as it has no action of its own.
            if (a.x() == vx && a.y() == vy && a.w() == vw) {
                // Esquerdo na viewport com um fio selecionado aplica a ferramenta;
                // direito, meio, Pincel ou Pintar giram a vista.
                if (botao == 1 || botao == 2 || e.fio() == null || e.ferramenta == EstudioEstado.Ferramenta.PINCEL || e.ferramenta == EstudioEstado.Ferramenta.PINTAR) arrastandoVista = true;
                else arrastandoFerramenta = true;
                return true;
            }
            // Any other contained target, including blockers and buttons hit with a non-left
            // button, consumes the click.
            return true;
        }
        return false;
    }

    private void aplicarDeslizante(Alvo a, double mx) {
        var d = a.desl();
        // Leaves a 2 pixel margin on each side: a target at x 100 with width 124 maps a mouse at
        // 162 to (162 - 102) / 120 = 0.5, the middle of the range.
        double f = Math.max(0, Math.min(1, (mx - a.x() - 2) / Math.max(1, a.w() - 4)));
        d.set().accept(d.min() + f * (d.max() - d.min()));
    }

    @Override
    public boolean m_7979_(double mx, double my, int botao, double dx, double dy) {
        // Arrastar: deslizante, rotação da vista ou a ferramenta no fio.
        if (arrastando != null) { aplicarDeslizante(arrastando, mx); return true; }
        if (arrastandoVista) {
            // Yaw turns 0.9 degrees per pixel without limit; pitch turns 0.5 per pixel within plus
            // or minus 40.
            yaw += (float) dx * 0.9f;
            pitch = Math.max(-40, Math.min(40, pitch + (float) dy * 0.5f));
            return true;
        }
        if (arrastandoFerramenta) { e.arrastar(e.ferramenta, dx, dy); return true; }
        return super.m_7979_(mx, my, botao, dx, dy);
    }

    @Override
    public boolean m_6348_(double mx, double my, int botao) {
        // A finished slider or tool drag calls registrar once, after the many mudou calls during
        // the drag.
        if (arrastando != null || arrastandoFerramenta) e.registrar();
        arrastando = null;
        arrastandoVista = false;
        arrastandoFerramenta = false;
        return super.m_6348_(mx, my, botao);
    }

    @Override
    public boolean m_6050_(double mx, double my, double delta) {
        // A modal takes all scrolling, so the lists and zoom stay still behind it.
        if (modal != Modal.NENHUM) return super.m_6050_(mx, my, delta);
        if (mx >= vx && mx < vx + vw && my >= vy && my < vy + vh) {
            // Each wheel notch changes zoom by 0.1 within 0.5 to 2.2.
            zoom = Math.max(0.5f, Math.min(2.2f, zoom + (float) delta * 0.1f));
            return true;
        }
        // Scrolling right of the viewport moves the inspector two rows per notch; left of it moves
        // the layer list or the library, whichever is shown.
        if (mx >= vx + vw) { rolagemInsp = Math.max(0, Math.min(30, rolagemInsp - (int) Math.signum(delta) * 2)); return true; }
        if (mx < vx) {
            if (!biblioteca && !simples) rolagem = Math.max(0, rolagem - (int) Math.signum(delta) * 2);
            else rolagemBib = Math.max(0, rolagemBib - (int) Math.signum(delta) * 2);
            return true;
        }
        return super.m_6050_(mx, my, delta);
    }

    @Override
    public boolean m_7933_(int tecla, int escaneamento, int mods) {
        // Com uma caixa de texto focada, as teclas são do texto; só o Esc fecha.
        if (m_7222_() instanceof EditBox b && b.m_93696_()) {
            if (tecla == GLFW.GLFW_KEY_ESCAPE) { m_7379_(); return true; }
            return super.m_7933_(tecla, escaneamento, mods);
        }
        boolean ctrl = (mods & GLFW.GLFW_MOD_CONTROL) != 0;
        if (modal == Modal.NENHUM) {
            // Control shortcuts are tested first, so Ctrl+S saves while S alone toggles symmetry.
            if (ctrl && tecla == GLFW.GLFW_KEY_Z) { e.desfazer(); return true; }
            if (ctrl && tecla == GLFW.GLFW_KEY_Y) { e.refazer(); return true; }
            if (ctrl && tecla == GLFW.GLFW_KEY_S) { salvar(); return true; }
            // Atalhos das ferramentas e ações do fio
            switch (tecla) {
                case GLFW.GLFW_KEY_V -> { e.ferramenta = EstudioEstado.Ferramenta.SELECIONAR; return true; }
                case GLFW.GLFW_KEY_T -> { e.ferramenta = EstudioEstado.Ferramenta.TORCER; return true; }
                case GLFW.GLFW_KEY_U -> { e.ferramenta = EstudioEstado.Ferramenta.CURVAR; return true; }
                case GLFW.GLFW_KEY_G -> { e.ferramenta = EstudioEstado.Ferramenta.CRESCER; return true; }
                case GLFW.GLFW_KEY_C -> { e.ferramenta = EstudioEstado.Ferramenta.PENTE; return true; }
                case GLFW.GLFW_KEY_A -> { e.ferramenta = EstudioEstado.Ferramenta.AFINAR; return true; }
                case GLFW.GLFW_KEY_B -> { e.ferramenta = EstudioEstado.Ferramenta.PINCEL; return true; }
                case GLFW.GLFW_KEY_P -> { e.ferramenta = EstudioEstado.Ferramenta.PINTAR; return true; }
                case GLFW.GLFW_KEY_S -> { e.alternarSimetria(); return true; }
                case GLFW.GLFW_KEY_M -> { e.espelhar(); return true; }
                case GLFW.GLFW_KEY_D -> { e.duplicar(); return true; }
                case GLFW.GLFW_KEY_DELETE -> { e.apagar(); return true; }
                default -> { }
            }
        }
        return super.m_7933_(tecla, escaneamento, mods);
    }

    // ---------------------------------------------------------------- auditoria

    public void auditImportar(String codigo, int opcao) { abrirImportar(codigo); lerImport(codigo); opcaoImport = opcao; }

    public void auditAplicar() { aplicarImport(); }

    public void auditExportar() { abrirExportar(); }

    public void auditFecharModal() { fecharModal(); }

    public void auditSalvar() { salvar(); }

    /**
     * Sets the yaw directly, without the pitch reset the view buttons apply.
     */
    public void auditVista(float y) { yaw = y; }

    public void auditSimples(boolean s) { simples = s; }
}

/*
 * Full-screen overlay where the player picks a preferred reward set and piece type; null for
 * either means any. Each frame draws the parent screen underneath, then a panel with the
 * preference-flagged sources on the left and the set grid plus type row on the right, registering
 * every clickable rectangle in alvos by id. Clicks and keys are resolved against the rectangles
 * from the last drawn frame and change conjunto and tipo. Confirming either hands the choice to
 * the supplied consumer or sends it through ArtefatosClienteEstado, then returns to the parent
 * screen.
 */
package com.dragonminez.champions.artefatos.client.ui;

import com.dragonminez.champions.artefatos.client.ArtefatosClienteEstado;
import com.dragonminez.champions.linhagem.client.menu.LinhagemGuias;
import com.dragonminez.champions.linhagem.client.menu.LinhagemPincel;
import com.dragonminez.client.gui.character.util.ChampionsMenuTheme;
import com.dragonminez.client.gui.character.util.ScaledScreen;
import com.dragonminez.common.init.MainSounds;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.BiConsumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.locale.Language;
import net.minecraft.network.chat.Component;

/**
 * Menu de recompensa: define o conjunto e o tipo de peça preferidos.
 */
public class ArtefatosRecompensaPreferida extends ScaledScreen {
    /**
     * Screen restored by voltar and drawn beneath this one on every frame.
     */
    private final Screen pai;
    /**
     * When non-null, the source with this id gets a ring and every other source is dimmed; null
     * leaves all sources at full strength.
     */
    private final String fonteDestaque;
    /**
     * When null, confirming sends the choice through ArtefatosClienteEstado.enviar; otherwise this
     * consumer receives it instead.
     */
    private final BiConsumer<String, String> aoConfirmar;

    private String conjunto; // null = qualquer
    private String tipo;     // null = qualquer

    /**
     * Clickable rectangles {x, y, w, h} keyed by id ("confirmar", "cancelar", "cj:<set>",
     * "tp:<type>"). The map is cleared and rebuilt on each render, so clicks match what was last
     * drawn.
     */
    private final Map<String, int[]> alvos = new HashMap<>();
    /**
     * Hover animation level per id, between 0 and 1, kept across frames.
     */
    private final Map<String, Float> anims = new HashMap<>();
    /**
     * Id under the mouse, computed at the end of a render and read by the next render's anim
     * calls, so highlights trail the mouse by one frame.
     */
    private String hover;
    /**
     * Millisecond time of the previous frame; zero before the first frame, which makes that
     * frame's dt zero.
     */
    private long ultimo;
    /**
     * Millisecond time of the first init, used for the fade-in.
     */
    private long aberto;

    /**
     * Copies the stored preferences from the client view and turns null or empty strings into
     * null, so they read as any; with no view, both stay null.
     */
    protected ArtefatosRecompensaPreferida(Screen pai, String fonteId, BiConsumer<String, String> aoConfirmar) {
        super(Component.m_237115_("artefatos.ui.recompensa.titulo"));
        this.pai = pai;
        this.fonteDestaque = fonteId;
        this.aoConfirmar = aoConfirmar;
        ArtefatosClienteEstado.View v = ArtefatosClienteEstado.view();
        if (v != null) {
            conjunto = (v.preferenciaConjunto() == null || v.preferenciaConjunto().isEmpty())
                    ? null : v.preferenciaConjunto();
            tipo = (v.preferenciaTipo() == null || v.preferenciaTipo().isEmpty())
                    ? null : v.preferenciaTipo();
        }
    }

    /**
     * Opens the plain variant: no source is highlighted, and confirming sends the choice directly.
     */
    public static void abrir(Screen pai) {
        Minecraft.m_91087_().m_91152_(new ArtefatosRecompensaPreferida(pai, null, null));
    }

    /** Escolha de conjunto/tipo para uma fonte específica: confirmar chama o
     * consumidor no lugar do envio, e a fonte é destacada na lista. */
    public static ArtefatosRecompensaPreferida para(Screen pai, String fonteId,
                                                    BiConsumer<String, String> aoConfirmar) {
        return new ArtefatosRecompensaPreferida(pai, fonteId, aoConfirmar);
    }

    @Override protected int getMinGuiWidth() { return 620; }
    @Override protected int getMinGuiHeight() { return 360; }
    @Override protected float getMinUiScale() { return 0.5f; }

    /**
     * Returning false keeps the game running while this screen is open.
     */
    @Override public boolean m_7043_() { return false; }

    @Override
    protected void m_7856_() {
        super.m_7856_();
        // Set only once, so a later re-init, such as after a window resize, does not restart the
        // fade-in.
        if (aberto == 0L) aberto = System.nanoTime() / 1_000_000L;
    }

    // ── textos ────────────────────────────────────────────────────────────────
    static String t(String chave, Object... args) {
        // Resolves a translation key with its arguments to plain text.
        return Component.m_237110_(chave, args).getString();
    }

    static boolean tem(String chave) {
        // True when the current language has the key, so callers can fall back to a raw id instead
        // of showing the key.
        return Language.m_128107_().m_6722_(chave);
    }

    private static String detalhe(String[] d) {
        // Each detail pair holds a translation key first and fallback text second.
        return tem(d[0]) ? t(d[0]) : d[1];
    }

    /** Nome da fonte seguido do primeiro detalhe, se houver. */
    static String nomeFonte(ArtefatosModelo.Fonte f) {
        String nome = tem(f.nomeChave()) ? t(f.nomeChave()) : f.id();
        return f.detalhes().isEmpty() ? nome : nome + " · " + detalhe(f.detalhes().get(0));
    }

    /** Os demais detalhes unidos por " · ", ou texto vazio. */
    static String detalheFonte(ArtefatosModelo.Fonte f) {
        StringBuilder r = new StringBuilder();
        // Starts at index 1 because nomeFonte already shows the first detail; with zero or one
        // detail the result is empty.
        for (int i = 1; i < f.detalhes().size(); i++) {
            if (r.length() > 0) r.append(" · ");
            r.append(detalhe(f.detalhes().get(i)));
        }
        return r.toString();
    }

    private int largura(String t) {
        // Width of the text after ChampionsMenuTheme.clean, or zero for null or empty text; also
        // passed to ArtefatosLayout.quebrar as the measure function.
        return t == null || t.isEmpty() ? 0 : this.f_96547_.m_92852_(
                ChampionsMenuTheme.clean(Component.m_237113_(t)));
    }

    /** Trunca o texto para caber na largura dada antes de desenhar. */
    private String caber(String t, int larguraMax) {
        // Null becomes empty text, and a negative width is clamped to 0.
        return ChampionsMenuTheme.fit(
                this.f_96547_, Component.m_237113_(t == null ? "" : t), Math.max(0, larguraMax)).getString();
    }

    private float anim(String id, float alvo, float dt) {
        // Eases exponentially toward alvo: at dt 0.05 the factor is 1 - e^-0.9 ≈ 0.59, so a move
        // from 0 to 1 reaches about 0.59 in that frame. An unknown id starts at its target, so
        // nothing animates on first appearance. Within 0.002 the stored value snaps to alvo, but
        // this call still returns the unsnapped value.
        float a = anims.getOrDefault(id, alvo);
        a += (alvo - a) * (float) (1.0 - Math.exp(-dt * 18.0f));
        anims.put(id, Math.abs(a - alvo) < 0.002f ? alvo : a);
        return a;
    }

    // ── Render ────────────────────────────────────────────────────────────────
    @Override
    public void m_88315_(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        // Draws the parent with the mouse far off-screen, so nothing in it shows hover under the
        // overlay.
        if (pai != null) pai.m_88315_(g, -1000, -1000, partialTick);
        int mx = (int) Math.round(toUiX(mouseX));
        int my = (int) Math.round(toUiY(mouseY));

        g.m_280168_().m_85836_();
        // Pushes drawing forward in depth so the overlay sits above the parent's content.
        g.m_280168_().m_252880_(0, 0, 500);
        beginUiScale(g);
        final int W = getUiWidth();
        final int H = getUiHeight();
        long agora = System.nanoTime() / 1_000_000L;
        // Frame time in seconds, capped at 0.05 so a stall doesn't make the animations jump.
        float dt = ultimo == 0 ? 0 : Math.min(0.05f, (agora - ultimo) / 1000f);
        ultimo = agora;
        // Fade-in from 0 to 1 over 180 ms; 90 ms after opening it is 0.5. It scales the backdrop
        // and, through p.ga, every LinhagemPincel draw.
        float entrada = (float) Math.min(1.0, (agora - aberto) / 180.0);
        g.m_280509_(0, 0, W, H, LinhagemPincel.alpha(0x05090E, 0.72f * entrada));

        LinhagemPincel p = new LinhagemPincel(g, getUiScale());
        p.ga = entrada;
        // Rebuilt during this render; before the first render the map is empty, so clicks fall
        // through to the base handler.
        alvos.clear();

        ArtefatosModelo m = new ArtefatosModelo(ArtefatosClienteEstado.view(),
                ArtefatosClienteEstado.catalogo());

        // The panel is capped at 600 by 312 and kept 20 px from each side and 30 px from top and
        // bottom; on a 500-wide UI, pw is 460 and px is 20.
        int pw = Math.min(600, W - 40);
        int ph = Math.min(312, H - 60);
        int px = (W - pw) / 2;
        int py = (H - ph) / 2;
        p.panel(px, py, pw, ph, 0xFFEBC568);
        p.titulo(t("artefatos.ui.recompensa.titulo"), px + 12, py + 10, 1.5f, 0xFFE4EDF3, 1f, 0xFFEBC568);
        List<String> dica = ArtefatosLayout.quebrar(this::largura,
                t("artefatos.ui.recompensa.dica"), pw - 24);
        // At most two lines of the hint are drawn; any further wrapped lines are dropped.
        for (int i = 0; i < dica.size() && i < 2; i++) {
            p.texto(dica.get(i), px + 12, py + 28 + i * 10, 0xFF8C9DAC);
        }
        int topo = py + 52;
        int base = py + ph - 30;

        if (!m.pronto()) {
            p.texto(t("artefatos.ui.carregando"), px + pw / 2, py + ph / 2, 0xFF8C9DAC, true, 1);
        } else {
            // The source column takes 42% of the panel but at least 170 px: pw 600 gives 252, and
            // pw 380 gives 170.
            int colFontes = Math.max(170, pw * 42 / 100);
            fontes(p, m, px + 10, topo, colFontes - 10, base - topo - 4);
            escolha(p, g, m, px + colFontes + 10, topo, pw - colFontes - 20, base - topo - 4, dt);
        }

        String confirmar = t("artefatos.ui.recompensa.confirmar");
        String cancelar = t("artefatos.ui.recompensa.cancelar");
        // Both buttons share the wider label's width plus 30, with cancel placed left of confirm.
        int bw = Math.max(largura(confirmar), largura(cancelar)) + 30;
        int by = py + ph - 24;
        botao(p, "cancelar", cancelar, px + pw - 2 * bw - 18, by, bw, false, dt);
        botao(p, "confirmar", confirmar, px + pw - bw - 10, by, bw, true, dt);

        hover = null;
        // Hover is set after drawing, from this frame's rectangles; if several rectangles match,
        // the last one visited wins.
        for (Map.Entry<String, int[]> e : alvos.entrySet()) {
            if (ArtefatosLayout.dentro(e.getValue(), mx, my)) hover = e.getKey();
        }
        endUiScale(g);
        g.m_280168_().m_85849_();
    }

    private void botao(LinhagemPincel p, String id, String rotulo, int x, int y, int w, boolean acao, float dt) {
        // Registers a 16 px tall click rectangle under id before drawing.
        alvos.put(id, new int[]{x, y, w, 16});
        float hv = anim(id, id.equals(hover) ? 1f : 0f, dt);
        p.button(x, y, w, 16, hv, false, true, acao ? 0xFFEBC568 : 0xFF8C9DAC);
        p.texto(rotulo, x + w / 2, y + 4, acao
                ? LinhagemPincel.mix(LinhagemPincel.clarear(0xFFEBC568, 0.3f), 0xFFE4EDF3, hv)
                : LinhagemPincel.mix(0xFF8C9DAC, 0xFFE4EDF3, hv), acao, 1);
    }

    private void fontes(LinhagemPincel p, ArtefatosModelo m, int x, int y, int w, int h) {
        p.texto(t("artefatos.ui.recompensa.fontes"), x, y, 0xFF8C9DAC);
        y += 12;
        h -= 12;
        List<ArtefatosModelo.Fonte> lista = new ArrayList<>();
        // Only sources flagged as preference sources are listed.
        for (ArtefatosModelo.Fonte f : m.fontes()) if (f.preferencia()) lista.add(f);
        if (lista.isEmpty()) {
            List<String> linhas = ArtefatosLayout.quebrar(this::largura,
                    t("artefatos.ui.recompensa.sem_fontes"), w - 4);
            // Wrapped message lines are drawn only while they fit in the remaining height.
            for (int i = 0; i < linhas.size() && (i + 1) * 10 <= h; i++) {
                p.texto(linhas.get(i), x, y + 2 + i * 10, LinhagemPincel.alpha(0xFF8C9DAC, 0.85f));
            }
            return;
        }
        // Row height splits the height evenly, clamped to 30..48: h 200 gives 40 with 5 sources
        // and 30 with 10 sources. Rows past the bottom, allowing 2 px of slack, are cut off by the
        // break.
        int linha = Math.max(30, Math.min(48, h / lista.size()));
        for (int i = 0; i < lista.size(); i++) {
            ArtefatosModelo.Fonte f = lista.get(i);
            int yy = y + i * linha;
            if (yy + linha > y + h + 2) break;
            // Without a highlighted source, every row counts as focused.
            boolean foco = fonteDestaque == null || fonteDestaque.equals(f.id());
            // Saves the fade alpha so dimming one row doesn't carry into the next; it is restored
            // at the end of the loop.
            float ga0 = p.ga;
            p.ga = ga0 * (foco ? 1f : 0.45f);
            p.plate(x, yy, w, linha - 4, 3, LinhagemPincel.alpha(0x192937,
                    fonteDestaque != null && foco ? 0.85f : 0.55f));
            if (fonteDestaque != null && foco) {
                p.focusRing(x, yy, w, linha - 4, 3, LinhagemPincel.alpha(0xFFEBC568, 0.7f));
            }
            String titulo = nomeFonte(f);
            String det = detalheFonte(f);
            // The icon is drawn only when the thematic set id is non-empty and the model returns a
            // set for it; the 14 px reserve keeps the title clear of it.
            boolean haIcone = f.conjuntoTematico() != null && !f.conjuntoTematico().isEmpty()
                    && m.conjunto(f.conjuntoTematico()) != null;
            int reserva = haIcone ? 14 : 0;
            p.texto(caber(titulo, w - 12 - reserva), x + 6, yy + 4, 0xFFE4EDF3, true, 0);
            if (haIcone) {
                // Ícone do conjunto temático da fonte, no canto do cartão.
                ArtefatosIcones.desenhar(p.g, ArtefatosIcones.conjunto(f.conjuntoTematico(),
                        m.familia(f.conjuntoTematico()), true),
                        x + w - 16, yy + 3, 12f, p.ga);
            }
            // Demais detalhes, truncados à metade da largura.
            String txt = caber(det, (w - 12) / 2);
            if (!txt.isEmpty()) p.texto(txt, x + 6, yy + 14, 0xFF8C9DAC);
            // Barra de chances proporcional por raridade, DENTRO do cartão.
            int bx = x + 6 + (txt.isEmpty() ? 0 : largura(txt) + 8);
            int bw = x + w - 6 - bx;
            int byy = yy + 15;
            int soma = 0;
            // Negative weights count as zero.
            for (var r : m.raridades()) soma += Math.max(0, f.raridades().getOrDefault(r.id(), 0));
            if (soma > 0 && bw > 20) {
                int cx = bx;
                StringBuilder chances = new StringBuilder();
                for (var r : m.raridades()) {
                    int peso = Math.max(0, f.raridades().getOrDefault(r.id(), 0));
                    if (peso == 0) continue;
                    // Each segment is proportional to its weight, with a 2 px minimum: weights 60,
                    // 30 and 10 over bw 120 give 72, 36 and 12 px and labels 60%, 30% and 10%.
                    // Rounding and the minimum can overshoot, so a segment is clipped at the bar
                    // end.
                    int sw = Math.max(2, Math.round((float) (bw * peso) / soma));
                    if (cx + sw > bx + bw) sw = bx + bw - cx;
                    p.fill(cx, byy, cx + sw - 1, byy + 5, m.corRaridade(r.id()));
                    p.fill(cx, byy, cx + sw - 1, byy + 1, LinhagemPincel.alpha(0xFFFFFF, 0.25f));
                    cx += sw;
                    if (chances.length() > 0) chances.append(" · ");
                    chances.append(tem("artefatos.raridade." + r.id())
                            ? t("artefatos.raridade." + r.id()) : r.id()).append(' ')
                            .append(Math.round(100f * peso / soma)).append('%');
                }
                // The percentage line is drawn only in rows at least 36 px tall.
                if (linha >= 36) p.texto(caber(chances.toString(), w - 12), x + 6, yy + 24,
                        LinhagemPincel.alpha(0xFF8C9DAC, 0.85f));
            }
            p.ga = ga0;
        }
    }

    private void escolha(LinhagemPincel p, GuiGraphics g, ArtefatosModelo m, int x, int y, int w, int h, float dt) {
        // t is the square tile size for set icons, and gap the spacing between tiles.
        final int t = 22;
        final int gap = 4;
        int yy = y;
        // Sets are grouped by family; a family with no matching sets is skipped.
        for (String familia : ArtefatosModelo.familias(m.conjuntos())) {
            List<ArtefatosClienteEstado.ConjuntoDef> fam = new ArrayList<>();
            for (ArtefatosClienteEstado.ConjuntoDef c : m.conjuntos()) {
                if (familia.equals(m.familia(c.id()))) fam.add(c);
            }
            if (fam.isEmpty()) continue;
            String rot = tem("artefatos.familia." + familia) ? t("artefatos.familia." + familia) : familia;
            p.texto(rot.toUpperCase(Locale.ROOT), x, yy, 0xFF8C9DAC);
            yy += 11;
            // Tiles per row follow from the width: w 300 gives 304 / 26 = 11.
            int porLinha = Math.max(1, (w + gap) / (t + gap));
            int k = 0;
            for (ArtefatosClienteEstado.ConjuntoDef c : fam) {
                int cx = x + (k % porLinha) * (t + gap);
                int cy = yy + (k / porLinha) * (t + gap);
                String id = "cj:" + c.id();
                alvos.put(id, new int[]{cx, cy, t, t});
                boolean sel = c.id().equals(conjunto);
                float hv = anim(id, id.equals(hover) ? 1f : 0f, dt);
                int corPeca = m.corConjunto(c.id());
                p.plate(cx, cy, t, t, 3, sel ? LinhagemPincel.alpha(corPeca, 0.25f)
                        : LinhagemPincel.alpha(0x192937, 0.55f + 0.3f * hv));
                // The icon is drawn active when selected, hovered past 0.3, or when no set is
                // chosen, so choosing a set mutes the other icons.
                ArtefatosIcones.desenhar(g, ArtefatosIcones.conjunto(c.id(), m.familia(c.id()),
                        sel || hv > 0.3f || conjunto == null), cx + 2, cy + 2, t - 4, p.ga);
                if (sel) {
                    p.focusRing(cx - 1, cy - 1, t + 2, t + 2, 3,
                            LinhagemPincel.alpha(LinhagemPincel.clarear(corPeca, 0.2f), 0.95f));
                } else if (hv > 0.01f) {
                    p.focusRing(cx, cy, t, t, 3, LinhagemPincel.alpha(0xFFE4EDF3, 0.6f * hv));
                }
                k++;
            }
            // Advances by the number of tile rows, rounded up: 12 sets at 11 per row take 2 rows,
            // which is 52 px plus 4.
            yy += ((fam.size() + porLinha - 1) / porLinha) * (t + gap) + 4;
        }
        // Resumo + tipos do conjunto escolhido.
        String esc = conjunto == null ? t("artefatos.ui.recompensa.qualquer")
                : (tem("artefatos.conjunto." + conjunto) ? t("artefatos.conjunto." + conjunto) : conjunto);
        p.texto(caber(esc, w), x, yy, conjunto == null ? 0xFF8C9DAC
                : LinhagemPincel.clarear(m.corConjunto(conjunto), 0.2f), true, 0);
        yy += 12;
        // The type row is drawn only when a definition comes back for the chosen set.
        ArtefatosClienteEstado.ConjuntoDef def = m.conjunto(conjunto);
        if (def != null) {
            int cx = x;
            List<String> tipos = new ArrayList<>();
            // "*" stands for any type and always comes first, followed by the set's pieces.
            tipos.add("*");
            tipos.addAll(def.pecas());
            for (String tp : tipos) {
                String id = "tp:" + tp;
                boolean qualquer = tp.equals("*");
                String rot = qualquer ? t("artefatos.ui.recompensa.qualquer")
                        : (tem("artefatos.tipo." + tp) ? t("artefatos.tipo." + tp) : tp);
                // The any button is sized to its label; piece buttons are a fixed 20 px to hold a
                // 16 px icon.
                int bw = qualquer ? largura(rot) + 12 : 20;
                // Wraps to a new row 22 px lower when the button would pass the right edge.
                if (cx + bw > x + w) {
                    cx = x;
                    yy += 22;
                }
                alvos.put(id, new int[]{cx, yy, bw, 18});
                boolean sel = qualquer ? tipo == null : tp.equals(tipo);
                float hv = anim(id, id.equals(hover) ? 1f : 0f, dt);
                p.plate(cx, yy, bw, 18, 3, sel ? LinhagemPincel.alpha(0xFFEBC568, 0.22f)
                        : LinhagemPincel.alpha(0x192937, 0.55f + 0.3f * hv));
                if (qualquer) {
                    p.texto(rot, cx + bw / 2, yy + 5,
                            sel ? LinhagemPincel.clarear(0xFFEBC568, 0.3f)
                                    : LinhagemPincel.mix(0xFF8C9DAC, 0xFFE4EDF3, hv), sel, 1);
                } else {
                    // Ícone da peça do conjunto; sem ele, o genérico do tipo.
                    ArtefatosIcones.desenhar(g, ArtefatosIcones.peca(conjunto, tp, true) != null
                            ? ArtefatosIcones.peca(conjunto, tp, true)
                            : ArtefatosIcones.pecaGenerica(tp, true), cx + 2, yy + 1, 16f, p.ga);
                }
                if (sel) p.focusRing(cx, yy, bw, 18, 3, LinhagemPincel.alpha(0xFFEBC568, 0.9f));
                cx += bw + 4;
            }
            yy += 24;
            // Nome da peça escolhida.
            if (tipo != null) {
                p.texto(caber(ArtefatosDica.nomePeca(conjunto, tipo), w), x, yy, 0xFFE4EDF3);
            }
        }
    }

    // ── Ações ─────────────────────────────────────────────────────────────────
    private void confirmar() {
        LinhagemGuias.som(MainSounds.CONFIRM_MENU.get());
        if (aoConfirmar != null) {
            aoConfirmar.accept(conjunto, tipo);
        } else {
            // Without a consumer, the choice is sent as "set:type", as "set:" for any type, or as
            // empty text when no set is chosen.
            ArtefatosClienteEstado.enviar((byte) 10, "",
                    conjunto == null ? "" : (conjunto + ":" + (tipo == null ? "" : tipo)));
        }
        // Both paths return to the parent after confirming.
        voltar();
    }

    private void voltar() {
        // Cancel, Escape and closing all route here, replacing this screen with pai.
        Minecraft.m_91087_().m_91152_(pai);
    }

    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        // Uses the rectangles stored by the last render, in UI coordinates.
        double mx = toUiX(mouseX);
        double my = toUiY(mouseY);
        for (Map.Entry<String, int[]> e : alvos.entrySet()) {
            if (!ArtefatosLayout.dentro(e.getValue(), mx, my)) continue;
            String id = e.getKey();
            if (id.equals("confirmar")) { confirmar(); return true; }
            if (id.equals("cancelar")) {
                LinhagemGuias.som(MainSounds.PIP_MENU.get());
                voltar();
                return true;
            }
            if (id.startsWith("cj:")) {
                String c = id.substring(3);
                // Clicking the selected set again clears it; every set change also clears the
                // type, since the type row lists the chosen set's pieces.
                if (c.equals(conjunto)) { conjunto = null; tipo = null; } // toggle
                else { conjunto = c; tipo = null; }
                LinhagemGuias.som(MainSounds.PIP_MENU.get());
                return true;
            }
            if (id.startsWith("tp:")) {
                String tp = id.substring(3);
                // "*" maps back to null, meaning any type.
                tipo = tp.equals("*") ? null : tp;
                LinhagemGuias.som(MainSounds.PIP_MENU.get());
                return true;
            }
        }
        return super.m_6375_(mouseX, mouseY, button);
    }

    @Override
    public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
        // GLFW key codes: 256 is Escape, 257 is Enter and 335 is keypad Enter.
        if (keyCode == 256) { voltar(); return true; }
        if (keyCode == 257 || keyCode == 335) { confirmar(); return true; }
        return super.m_7933_(keyCode, scanCode, modifiers);
    }

    @Override
    public void m_7379_() {
        // Closing goes back to the parent instead of simply dismissing the menu.
        voltar();
    }
}

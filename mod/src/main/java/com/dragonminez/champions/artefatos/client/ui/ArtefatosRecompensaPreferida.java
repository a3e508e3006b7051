/*
 * Draws a modal dialog over the previous screen where the player picks a preferred artifact set
 * and piece type, then either hands the pair to a callback or sends it to the server and returns
 * to the parent screen. Each frame rebuilds a model from the client state, draws the source list
 * on the left and the set grid and type row on the right, and records every clickable rectangle in
 * a shared map. Hover is worked out from that map at the end of drawing, and clicks are tested
 * against the rectangles of the last frame drawn.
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
 * Dialogo modal de "recompensa preferida": escolhe CONJUNTO + TIPO de peca que o jogador
 * quer ao concluir uma fonte de artefatos. Vale para uma fonte especifica ou, sem
 * fonte em destaque, para todas.
 *
 * Layout (painel de ate 600x312): lista de fontes com a barra de raridade da fonte + grade
 * de conjuntos (icone, agrupados por familia) + seletor de tipo.
 *
 * Sem callback, envia (modo=10, alvo="", valor="conjunto:tipo") e volta ao menu anterior.
 */
public class ArtefatosRecompensaPreferida extends ScaledScreen {
    private final Screen pai;
    private final String fonteDestaque;
    private final BiConsumer<String, String> aoConfirmar;

    private String conjunto;
    private String tipo;

    private final Map<String, int[]> alvos = new HashMap<>();
    private final Map<String, Float> anims = new HashMap<>();
    private String hover;
    private long ultimo;
    private long aberto;

    /**
     * Blank stored preferences are turned into null, so "no choice" has one form, which the
     * selection checks and the "any" label rely on. If the client state has no view yet, both stay
     * null and the dialog opens with nothing selected.
     */
    protected ArtefatosRecompensaPreferida(Screen pai, String fonteDestaque,
                                           BiConsumer<String, String> aoConfirmar) {
        super(Component.m_237115_("artefatos.ui.recompensa.titulo"));
        this.pai = pai;
        this.fonteDestaque = fonteDestaque;
        this.aoConfirmar = aoConfirmar;
        ArtefatosClienteEstado.View ps = ArtefatosClienteEstado.view();
        if (ps != null) {
            this.conjunto = (ps.preferenciaConjunto() == null || ps.preferenciaConjunto().isEmpty())
                    ? null : ps.preferenciaConjunto();
            this.tipo = (ps.preferenciaTipo() == null || ps.preferenciaTipo().isEmpty())
                    ? null : ps.preferenciaTipo();
        }
    }

    /** Abre o dialogo sem fonte em destaque, voltando a {@code pai} ao fechar. */
    public static void abrir(Screen pai) {
        Minecraft.m_91087_().m_91152_(new ArtefatosRecompensaPreferida(pai, null, null));
    }

    /** Cria o dialogo para a fonte {@code fonteDestaque} (pode ser null). */
    public static ArtefatosRecompensaPreferida para(Screen pai, String fonteDestaque,
                                                    BiConsumer<String, String> aoConfirmar) {
        return new ArtefatosRecompensaPreferida(pai, fonteDestaque, aoConfirmar);
    }

    @Override
    protected int getMinGuiWidth() { return 620; }

    @Override
    protected int getMinGuiHeight() { return 360; }

    @Override
    protected float getMinUiScale() { return 0.5f; }

    @Override
    public boolean m_7043_() {
        return false;
    }

    @Override
    protected void m_7856_() {
        super.m_7856_();
        // Set only on the first init and not on later ones such as a resize, so the fade-in does
        // not restart.
        if (this.aberto == 0L) this.aberto = System.nanoTime() / 1_000_000L;
    }

    /** Traducao com argumentos via Component + getString. */
    static String t(String chave, Object... a) {
        return Component.m_237110_(chave, a).getString();
    }

    static boolean tem(String chave) {
        return Language.m_128107_().m_6722_(chave);
    }

    /** Para {chave, texto}: usa a traducao se existir, senao o texto fixo. */
    private static String detalhe(String[] parte) {
        return tem(parte[0]) ? t(parte[0]) : parte[1];
    }

    /** Nome de exibicao de uma FONTE (com o 1o detalhe da lista, se houver). */
    static String nomeFonte(ArtefatosModelo.Fonte f) {
        String nome = tem(f.nomeChave()) ? t(f.nomeChave()) : f.id();
        return f.detalhes().isEmpty() ? nome : nome + " \u00b7 " + detalhe(f.detalhes().get(0));
    }

    /** Detalhes da fonte alem do 1o (nome ja aparece), juntados com " · ". */
    static String detalheFonte(ArtefatosModelo.Fonte f) {
        StringBuilder sb = new StringBuilder();
        for (int idx = 1; idx < f.detalhes().size(); idx++) {
            if (sb.length() > 0) sb.append(" \u00b7 ");
            sb.append(detalhe(f.detalhes().get(idx)));
        }
        return sb.toString();
    }

    /** Largura do texto na fonte da tela (0 para nulo ou vazio). */
    private int largura(String texto) {
        if (texto == null || texto.isEmpty()) return 0;
        return f_96547_.m_92852_(ChampionsMenuTheme.clean(Component.m_237113_(texto)));
    }

    /**
     * A null text counts as empty and a negative width is clamped to 0 before fitting, so callers
     * can pass widths from tight layouts as they are.
     */
    private String caber(String texto, int maxLargura) {
        return ChampionsMenuTheme.fit(f_96547_, Component.m_237113_(texto == null ? "" : texto),
                Math.max(0, maxLargura)).getString();
    }

    /**
     * Frame-rate-independent easing toward alvo, with velocidade being the frame time in seconds:
     * k = 1 - e^(-18·dt), so dt = 0.016 gives k ≈ 0.25 and the clamped maximum of 0.05 gives k ≈
     * 0.59. A key seen for the first time starts at its target, and on the first frame dt = 0
     * gives k = 0, so nothing moves. Values within 0.002 of the target are stored as the target to
     * stop endless tiny steps.
     */
    private float anim(String chave, float alvo, float velocidade) {
        Float r0 = this.anims.get(chave);
        float atual = r0 == null ? alvo : r0.floatValue();
        float k = (float) (1.0 - Math.exp((-velocidade) * 18.0f));
        float novo = atual + ((alvo - atual) * k);
        this.anims.put(chave, Math.abs(novo - alvo) < 0.002f ? alvo : novo);
        return novo;
    }

    @Override
    public void m_88315_(GuiGraphics g, int mouseX, int mouseY, float partial) {
        // The parent is drawn first as the backdrop, with the mouse far off screen so none of its
        // elements show hover.
        if (this.pai != null) this.pai.m_88315_(g, -1000, -1000, partial);
        int imx = (int) Math.round(toUiX(mouseX));
        int imy = (int) Math.round(toUiY(mouseY));

        g.m_280168_().m_85836_();
        // Pushes the dialog forward in depth so it is drawn over anything the parent left behind;
        // the push is undone by the pop at the end of the method.
        g.m_280168_().m_252880_(0.0f, 0.0f, 500.0f);
        beginUiScale(g);
        int w = getUiWidth();
        int h = getUiHeight();

        long agora = System.nanoTime() / 1_000_000L;
        // Frame time in seconds, clamped to 0.05 so a stall does not make the animations jump; 0
        // on the first frame.
        float dt = this.ultimo == 0L ? 0.0f : Math.min(0.05f, (agora - this.ultimo) / 1000.0f);
        this.ultimo = agora;

        // Fade-in over 180 ms from opening: 90 ms in gives a = 0.5, which scales both the backdrop
        // and the painter's global alpha.
        float a = (float) Math.min(1.0, (agora - this.aberto) / 180.0);
        g.m_280509_(0, 0, w, h, LinhagemPincel.alpha(0x05090E, 0.72f * a));
        LinhagemPincel p = new LinhagemPincel(g, getUiScale());
        p.ga = a;

        // Hit rectangles are rebuilt from scratch on every frame, so a button that is not drawn
        // this frame cannot be clicked.
        this.alvos.clear();
        ArtefatosModelo modelo = new ArtefatosModelo(ArtefatosClienteEstado.view(), ArtefatosClienteEstado.catalogo());

        // The panel shrinks with the screen: at the 620x360 minimum it is 580x300, and above
        // roughly 640x372 it stays at 600x312, always centred.
        int pw = Math.min(600, w - 40);
        int ph = Math.min(312, h - 60);
        int px = (w - pw) / 2;
        int py = (h - ph) / 2;
        p.panel(px, py, pw, ph, 0xFFEBC568);
        p.titulo(t("artefatos.ui.recompensa.titulo"), px + 12, py + 10, 1.5f, 0xFFE4EDF3, 1.0f, 0xFFEBC568);

        // dica do ritual
        List<String> dicaLinhas = ArtefatosLayout.quebrar(this::largura, t("artefatos.ui.recompensa.dica"), pw - 24);
        for (int linha = 0; linha < dicaLinhas.size() && linha < 2; ++linha) {
            p.texto(dicaLinhas.get(linha), px + 12, py + 28 + (linha * 10), -7561812);
        }

        int areaTop = py + 52;
        int areaBottom = py + ph - 30;
        if (!modelo.pronto()) {
            p.texto(t("artefatos.ui.carregando"), px + (pw / 2), py + (ph / 2), -7561812, true, 1);
        } else {
            // The source column takes 42% of the panel but never less than 170: 580 wide gives
            // 243.
            int colFonteW = Math.max(170, (pw * 42) / 100);
            fontes(p, modelo, px + 10, areaTop, colFonteW - 10, areaBottom - areaTop - 4);
            escolha(p, g, modelo, px + colFonteW + 10, areaTop, pw - colFonteW - 20, areaBottom - areaTop - 4, dt);
        }

        // botoes
        String confirmar = t("artefatos.ui.recompensa.confirmar");
        String cancelar = t("artefatos.ui.recompensa.cancelar");
        // Both buttons share the width of the longer label plus 30. Cancel's right edge lands 8 px
        // before confirm's left edge.
        int bw = Math.max(largura(confirmar), largura(cancelar)) + 30;
        int botoesY = py + ph - 24;
        botao(p, "cancelar", cancelar, px + pw - (bw * 2) - 18, botoesY, bw, false, dt);
        botao(p, "confirmar", confirmar, px + pw - bw - 10, botoesY, bw, true, dt);

        // Hover is resolved after everything has registered its rectangle, so the drawing code
        // reads the previous frame's hover. If rectangles overlap, the last match in the map's
        // iteration order wins.
        this.hover = null;
        for (Map.Entry<String, int[]> eHover : this.alvos.entrySet()) {
            if (ArtefatosLayout.dentro(eHover.getValue(), imx, imy)) this.hover = eHover.getKey();
        }
        endUiScale(g);
        g.m_280168_().m_85849_();
    }

    private void botao(LinhagemPincel p, String chave, String rotulo, int bx, int by, int bw, boolean primaria, float dt) {
        this.alvos.put(chave, new int[]{bx, by, bw, 16});
        float aBot = anim(chave, chave.equals(this.hover) ? 1.0f : 0.0f, dt);
        p.button(bx, by, bw, 16, aBot, false, true, primaria ? 0xFFEBC568 : -7561812);
        p.texto(rotulo, bx + (bw / 2), by + 4,
                primaria ? LinhagemPincel.mix(LinhagemPincel.clarear(0xFFEBC568, 0.3f), 0xFFE4EDF3, aBot)
                        : LinhagemPincel.mix(-7561812, 0xFFE4EDF3, aBot), primaria, 1);
    }

    /**
     * Lists only the sources flagged for preferences. With none, it shows a wrapped message that
     * is cut to the lines that fit in the area.
     */
    private void fontes(LinhagemPincel p, ArtefatosModelo modelo, int cx, int top, int w, int areaH) {
        p.texto(t("artefatos.ui.recompensa.fontes"), cx, top, -7561812);
        int y = top + 12;
        int h = areaH - 12;
        List<ArtefatosModelo.Fonte> lista = new ArrayList<>();
        for (ArtefatosModelo.Fonte f : modelo.fontes()) if (f.preferencia()) lista.add(f);
        if (lista.isEmpty()) {
            List<String> linhas = ArtefatosLayout.quebrar(this::largura, t("artefatos.ui.recompensa.sem_fontes"), w - 4);
            for (int l = 0; l < linhas.size() && (l + 1) * 10 <= h; l++) {
                p.texto(linhas.get(l), cx, y + 2 + (l * 10), LinhagemPincel.alpha(-7561812, 0.85f));
            }
            return;
        }
        // Row height is the even share of the area, clamped to 30..48: 202 px over 3 sources gives
        // 48, and over 10 sources gives 30. Rows past the bottom (2 px of slack) are dropped by
        // the break below.
        int rh = Math.max(30, Math.min(48, h / lista.size()));
        for (int i = 0; i < lista.size(); i++) {
            ArtefatosModelo.Fonte f = lista.get(i);
            int ry = y + (i * rh);
            if (ry + rh > y + h + 2) break;
            // Without a highlighted source every row counts as highlighted; with one, the other
            // rows are drawn at 45% alpha.
            boolean destaque = this.fonteDestaque == null || this.fonteDestaque.equals(f.id());
            // linha da fonte (apagada quando o foco esta num alvo especifico que nao e esta)
            float aLinha = p.ga;
            p.ga = aLinha * (destaque ? 1.0f : 0.45f);
            p.plate(cx, ry, w, rh - 4, 3, LinhagemPincel.alpha(0x192937, this.fonteDestaque != null && destaque ? 0.85f : 0.55f));
            if (this.fonteDestaque != null && destaque) {
                p.focusRing(cx, ry, w, rh - 4, 3, LinhagemPincel.alpha(0xFFEBC568, 0.7f));
            }
            String nome = nomeFonte(f);
            String det = detalheFonte(f);
            // The set icon is drawn only when the source names a set the model knows, and the name
            // then gives up 14 px so it does not run under the icon.
            boolean temConj = f.conjuntoTematico() != null && !f.conjuntoTematico().isEmpty()
                    && modelo.conjunto(f.conjuntoTematico()) != null;
            int wNome = w - 12 - (temConj ? 14 : 0);
            p.texto(caber(nome, wNome), cx + 6, ry + 4, 0xFFE4EDF3, true, 0);
            if (temConj) {
                ArtefatosIcones.desenhar(p.g, ArtefatosIcones.conjunto(f.conjuntoTematico(),
                        modelo.familia(f.conjuntoTematico()), true), cx + w - 16, ry + 3, 12.0f, p.ga);
            }
            String detCab = caber(det, (w - 12) / 2);
            if (!detCab.isEmpty()) {
                p.texto(detCab, cx + 6, ry + 14, -7561812);
            }
            // barra de raridade da fonte
            int bx0 = cx + 6 + (detCab.isEmpty() ? 0 : (largura(detCab) + 8));
            int bw = (cx + w - 6) - bx0;
            int by = ry + 15;
            int tot = 0;
            for (ArtefatosClienteEstado.RaridadeDef r : modelo.raridades()) {
                // Negative or missing chances count as 0, so they neither widen the bar nor cause
                // a division by a wrong total.
                tot += Math.max(0, f.raridades().getOrDefault(r.id(), 0));
            }
            if (tot > 0 && bw > 20) {
                int sx = bx0;
                StringBuilder legenda = new StringBuilder();
                for (ArtefatosClienteEstado.RaridadeDef r : modelo.raridades()) {
                    int chance = Math.max(0, f.raridades().getOrDefault(r.id(), 0));
                    if (chance == 0) continue;
                    // Each segment is proportional to its chance, at least 2 px, and clipped to
                    // the space left. With bw = 100 and chances 70/25/5, the segments are 70, 25
                    // and 5 px and the legend reads 70%, 25% and 5%.
                    int sw = Math.max(2, Math.round(((float) (bw * chance) / (float) tot)));
                    if (sx + sw > bx0 + bw) sw = (bx0 + bw) - sx;
                    p.fill(sx, by, sx + sw - 1, by + 5, modelo.corRaridade(r.id()));
                    p.fill(sx, by, sx + sw - 1, by + 1, LinhagemPincel.alpha(0xFFFFFF, 0.25f));
                    sx += sw;
                    if (legenda.length() > 0) legenda.append(" \u00b7 ");
                    legenda.append(tem("artefatos.raridade." + r.id()) ? t("artefatos.raridade." + r.id()) : r.id())
                            .append(' ').append(Math.round((100.0f * (float) chance) / (float) tot)).append('%');
                }
                // The percentage legend needs a third text line, so it only appears when rows are
                // at least 36 px tall.
                if (rh >= 36) {
                    p.texto(caber(legenda.toString(), w - 12), cx + 6, ry + 24,
                            LinhagemPincel.alpha(-7561812, 0.85f));
                }
            }
            // Restores the painter alpha dimmed for this row, otherwise the dimming would build up
            // over the following rows.
            p.ga = aLinha;
        }
    }

    /**
     * Lays out the selectable sets grouped by family, then the chosen set's name, then a row of
     * piece types for that set, registering a "cj:" or "tp:" target for each.
     */
    private void escolha(LinhagemPincel p, GuiGraphics g, ArtefatosModelo modelo, int cx, int top, int w, int areaH, float dt) {
        int slot = 22;
        int gap = 4;
        int y = top;
        for (String familia : ArtefatosModelo.familias(modelo.conjuntos())) {
            List<ArtefatosClienteEstado.ConjuntoDef> lista = new ArrayList<>();
            for (ArtefatosClienteEstado.ConjuntoDef c : modelo.conjuntos()) {
                if (familia.equals(modelo.familia(c.id())) && c.escolhivel()) lista.add(c);
            }
            // Families with no selectable set are skipped entirely, header included.
            if (lista.isEmpty()) continue;
            p.texto((tem("artefatos.familia." + familia) ? t("artefatos.familia." + familia) : familia).toUpperCase(Locale.ROOT), cx, y, -7561812);
            y += 11;
            // As many slots as fit in the width: w = 300 gives (304) / 26 = 11 columns, and always
            // at least 1.
            int colunas = Math.max(1, (w + gap) / (slot + gap));
            int i = 0;
            for (ArtefatosClienteEstado.ConjuntoDef c : lista) {
                int sx = cx + ((i % colunas) * (slot + gap));
                int sy = y + ((i / colunas) * (slot + gap));
                String chaveAlvo = "cj:" + c.id();
                this.alvos.put(chaveAlvo, new int[]{sx, sy, slot, slot});
                boolean selecionado = c.id().equals(this.conjunto);
                float aPasta = anim(chaveAlvo, chaveAlvo.equals(this.hover) ? 1.0f : 0.0f, dt);
                int cor = modelo.corConjunto(c.id());
                p.plate(sx, sy, slot, slot, 3,
                        selecionado ? LinhagemPincel.alpha(cor, 0.25f) : LinhagemPincel.alpha(0x192937, 0.55f + (0.3f * aPasta)));
                // Icons are drawn lit when selected, hovered past 0.3, or when no set is chosen,
                // so only an active choice dims the others.
                ArtefatosIcones.desenhar(g, ArtefatosIcones.conjunto(c.id(), modelo.familia(c.id()),
                        selecionado || aPasta > 0.3f || this.conjunto == null), sx + 2, sy + 2, slot - 4, p.ga);
                if (selecionado) {
                    p.focusRing(sx - 1, sy - 1, slot + 2, slot + 2, 3, LinhagemPincel.alpha(LinhagemPincel.clarear(cor, 0.2f), 0.95f));
                } else if (aPasta > 0.01f) {
                    p.focusRing(sx, sy, slot, slot, 3, LinhagemPincel.alpha(0xFFE4EDF3, 0.6f * aPasta));
                }
                i++;
            }
            // Advances by the number of rows used, rounded up: 13 sets in 11 columns is 2 rows, so
            // y moves 2·26 + 4 = 56.
            y += (((lista.size() + colunas) - 1) / colunas) * (slot + gap) + 4;
        }
        p.texto(caber(this.conjunto == null ? t("artefatos.ui.recompensa.qualquer")
                : (tem("artefatos.conjunto." + this.conjunto) ? t("artefatos.conjunto." + this.conjunto) : this.conjunto), w),
                cx, y, this.conjunto == null ? -7561812 : LinhagemPincel.clarear(modelo.corConjunto(this.conjunto), 0.2f), true, 0);
        y += 12;
        ArtefatosClienteEstado.ConjuntoDef cd = modelo.conjunto(this.conjunto);
        // The type row exists only when the selected set is in the model; otherwise there is no
        // "tp:" target, and the type stays whatever the set click left it as.
        if (cd != null) {
            int tx = cx;
            List<String> tipos = new ArrayList<>();
            // "*" comes first and stands for any type; clicking it stores null.
            tipos.add("*");
            tipos.addAll(cd.pecas());
            for (String tp : tipos) {
                String chaveTipo = "tp:" + tp;
                boolean qualquer = tp.equals("*");
                String rotulo = qualquer ? t("artefatos.ui.recompensa.qualquer")
                        : (tem("artefatos.tipo." + tp) ? t("artefatos.tipo." + tp) : tp);
                // The "any" button is sized to its label and the piece buttons are fixed at 20 px;
                // a button that would pass the right edge wraps to a new row 22 px lower.
                int bw = qualquer ? (largura(rotulo) + 12) : 20;
                if (tx + bw > cx + w) {
                    tx = cx;
                    y += 22;
                }
                this.alvos.put(chaveTipo, new int[]{tx, y, bw, 18});
                boolean selecionado = qualquer ? this.tipo == null : tp.equals(this.tipo);
                float aPasta = anim(chaveTipo, chaveTipo.equals(this.hover) ? 1.0f : 0.0f, dt);
                p.plate(tx, y, bw, 18, 3,
                        selecionado ? LinhagemPincel.alpha(0xFFEBC568, 0.22f)
                                : LinhagemPincel.alpha(0x192937, 0.55f + (0.3f * aPasta)));
                if (qualquer) {
                    p.texto(rotulo, tx + (bw / 2), y + 5,
                            selecionado ? LinhagemPincel.clarear(0xFFEBC568, 0.3f)
                                    : LinhagemPincel.mix(-7561812, 0xFFE4EDF3, aPasta), selecionado, 1);
                } else {
                    // icone da peca do conjunto, ou o generico do tipo
                    ArtefatosIcones.desenhar(g, ArtefatosIcones.peca(this.conjunto, tp, true) != null
                            ? ArtefatosIcones.peca(this.conjunto, tp, true)
                            : ArtefatosIcones.pecaGenerica(tp, true), tx + 2, y + 1, 16.0f, p.ga);
                }
                if (selecionado) p.focusRing(tx, y, bw, 18, 3, LinhagemPincel.alpha(0xFFEBC568, 0.9f));
                tx += bw + 4;
            }
            y += 24;
            // nome da peca escolhida
            if (this.tipo != null) {
                p.texto(caber(ArtefatosDica.nomePeca(this.conjunto, this.tipo), w), cx, y, 0xFFE4EDF3);
            }
        }
    }

    /**
     * The callback receives the raw pair, either of which may be null. Without a callback the
     * value sent is "set:type", "set:" when no type is chosen, or "" when no set is chosen. In
     * both cases the dialog then returns to the parent.
     */
    private void confirmar() {
        LinhagemGuias.som(MainSounds.CONFIRM_MENU.get());
        if (this.aoConfirmar != null) {
            this.aoConfirmar.accept(this.conjunto, this.tipo);
        } else {
            ArtefatosClienteEstado.enviar((byte) 10, "", this.conjunto == null ? "" : this.conjunto + ":" + ((this.tipo == null) ? "" : this.tipo));
        }
        voltar();
    }

    private void voltar() {
        Minecraft.m_91087_().m_91152_(this.pai);
    }

    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        double ax = toUiX(mouseX);
        double ay = toUiY(mouseY);
        for (Map.Entry<String, int[]> e : this.alvos.entrySet()) {
            if (!ArtefatosLayout.dentro(e.getValue(), ax, ay)) continue;
            String chave = e.getKey();
            if (chave.equals("confirmar")) {
                confirmar();
                return true;
            }
            if (chave.equals("cancelar")) {
                LinhagemGuias.som(MainSounds.PIP_MENU.get());
                voltar();
                return true;
            }
            if (chave.startsWith("cj:")) {
                String c = chave.substring(3);
                // Clicking the selected set again clears the choice. Picking a set, new or
                // cleared, always resets the type, because types belong to a set.
                if (c.equals(this.conjunto)) {
                    this.conjunto = null;
                    this.tipo = null;
                } else {
                    this.conjunto = c;
                    this.tipo = null;
                }
                LinhagemGuias.som(MainSounds.PIP_MENU.get());
                return true;
            }
            if (chave.startsWith("tp:")) {
                String t = chave.substring(3);
                this.tipo = t.equals("*") ? null : t;
                LinhagemGuias.som(MainSounds.PIP_MENU.get());
                return true;
            }
        }
        return super.m_6375_(mouseX, mouseY, button);
    }

    @Override
    public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
        // Escape (256) cancels. Enter and keypad Enter (257, 335) confirm, which is the same as
        // clicking the confirm button.
        if (keyCode == 256) {
            voltar();
            return true;
        }
        if (keyCode == 257 || keyCode == 335) {
            confirmar();
            return true;
        }
        return super.m_7933_(keyCode, scanCode, modifiers);
    }

    @Override
    public void m_7379_() {
        // Closing by any other route also goes back to the parent instead of leaving no screen
        // open.
        voltar();
    }
}

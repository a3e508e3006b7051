/*
 * Draws and drives the two navigation strips of a client-side menu: a category bar (Barra) and a
 * row of sub-tab chips (Trilha) for one category, plus shared helpers for tab visibility, badge
 * counts, labels, sound and easing. Both widgets read static state kept here: the rectangle and
 * time the category highlight or sub-tab highlight left from, the start time of the chip cascade,
 * and the last badge count seen per tab, which makes a rising count pop. A click must store the
 * old rectangle (lembrarCategoria, lembrarSubAba) before asking the screen to navigate, so the
 * next frame can interpolate from it toward the new cell. Calls into feature modules are caught,
 * so a failure yields a hidden tab or a zero badge, and the reduced-motion option skips the
 * slides, cascade and pops.
 */
package com.dragonminez.client.gui.character.util;

import com.dragonminez.champions.almas.cliente.tela.AlmasAvisoHud;
import com.dragonminez.champions.linhagem.client.menu.LinhagemPincel;
import com.dragonminez.champions.metas.client.SagaGoalsRouter;
import com.dragonminez.champions.mundo.cliente.MundoCliente;
import com.dragonminez.champions.ranqueada.cliente.RanqCliente;
import com.dragonminez.champions.realidades.cliente.RealidadesCliente;
import com.dragonminez.champions.sintonia.cliente.SintoniaCliente;
import com.dragonminez.champions.titulos.cliente.TitulosClienteEstado;
import com.dragonminez.common.config.ConfigManager;
import com.dragonminez.common.init.MainSounds;

import java.util.Arrays;
import java.util.EnumMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.ComponentPath;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.narration.NarratedElementType;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.gui.navigation.FocusNavigationEvent;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.network.chat.Component;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * Navegação do menu: barra de categorias, trilha de sub-abas, motion e selos.
 */
@OnlyIn(Dist.CLIENT)
public final class MenuNavegacao {

    /** Correr do indicador deslizante entre categorias (reduzido = instantâneo). */
    static final long DESLIZE_MS = 190L;
    /** Correr da régua deslizante das sub-abas. */
    static final long REGUA_MS = 150L;
    /** Cascata: passo entre sub-abas e duração de cada entrada. */
    static final long CASCATA_PASSO_MS = 35L;
    /**
     * With a 35 ms step and 150 ms per chip, chip index 3 starts 105 ms after the trail is built
     * and is fully in at 255 ms.
     */
    static final long CASCATA_MS = 150L;
    /** Pulo de um selo que cresce. */
    static final long POP_MS = 260L;

    /**
     * Private constructor; the class is used only through its static members and nested widgets.
     */
    private MenuNavegacao() {}

    // ---------- disponibilidade e selos (fail-soft) ----------
    public static boolean visivel(BaseMenuScreen.MenuTabId id) {
        // Any runtime failure or linkage error from a feature module counts as hidden, so a broken
        // module removes its tab instead of breaking the menu.
        try {
            // Only these four tabs ask their module; every other tab is visible.
            return switch (id) {
                case MUNDO -> MundoCliente.abaVisivel();
                case SINTONIA -> SintoniaCliente.abaVisivel();
                case RANQUEADA -> RanqCliente.abaVisivel();
                case REALIDADES -> RealidadesCliente.abaVisivel();
                default -> true;
            };
        } catch (RuntimeException | LinkageError falha) {
            return false;
        }
    }

    /**
     * Badge count per tab: TITULOS turns its flag into 1 or 0, tabs not listed get 0, and any
     * runtime failure or linkage error also gives 0.
     */
    public static int selo(BaseMenuScreen.MenuTabId id) {
        try {
            return switch (id) {
                case MUNDO -> MundoCliente.badge();
                case SINTONIA -> SintoniaCliente.badge();
                case RANQUEADA -> RanqCliente.badge();
                case REALIDADES -> RealidadesCliente.selo();
                case MISSIONS -> SagaGoalsRouter.badge();
                case ALMAS -> AlmasAvisoHud.badge();
                case TITULOS -> TitulosClienteEstado.temNovo() ? 1 : 0;
                default -> 0;
            };
        } catch (RuntimeException | LinkageError falha) {
            return 0;
        }
    }

    /**
     * Only RANQUEADA is urgent, which makes desenharSelo show "!" with the warm colour, a wider
     * halo and a faster pulse.
     */
    public static boolean urgente(BaseMenuScreen.MenuTabId id) {
        return id == BaseMenuScreen.MenuTabId.RANQUEADA;
    }

    /**
     * Filters the category's tabs through visivel, so the dots, tooltips and chips all follow the
     * same availability rules.
     */
    static List<BaseMenuScreen.MenuTabId> visiveis(MenuCategorias.Categoria categoria) {
        return MenuCategorias.visiveis(categoria, MenuNavegacao::visivel);
    }

    static String rotulo(BaseMenuScreen.MenuTabId id) {
        return Component.m_237115_(MenuCategorias.chaveRotulo(id)).getString();
    }

    static String nome(MenuCategorias.Categoria categoria) {
        return Component.m_237115_(categoria.chave()).getString();
    }

    // ---------- estado compartilhado de motion ----------
    private static final Map<BaseMenuScreen.MenuTabId, Integer> SELO_VISTO = new EnumMap<>(BaseMenuScreen.MenuTabId.class);
    /**
     * SELO_VISTO holds the last count seen per tab; SELO_POP holds when a rise was detected and is
     * never cleared, so after the pop ends escalaPulo simply returns 1.
     */
    private static final Map<BaseMenuScreen.MenuTabId, Long> SELO_POP = new EnumMap<>(BaseMenuScreen.MenuTabId.class);
    /** hover de categorias ("cat:") e de sub-abas ("sub:"). */
    private static final MenuMotionStore HOVER = new MenuMotionStore();

    /**
     * Wall-clock milliseconds for slide, cascade and pop timestamps; hover sampling uses
     * System.nanoTime instead.
     */
    static long agora() {
        return System.currentTimeMillis();
    }

    /**
     * Reads the user's reduced-motion option; if the config can't be read, motion stays on.
     */
    static boolean reduzido() {
        try {
            return ConfigManager.getUserConfig().isChampionsReducedMotion();
        } catch (RuntimeException | LinkageError falha) {
            return false;
        }
    }

    /** easeOutCubic, com t limitado a [0, 1]. */
    static float easeOut(float t) {
        // Example: t = 0.5 gives 1 - 0.5³ = 0.875, so most of the movement happens early; t
        // outside 0..1 is clamped first.
        float x = Math.max(0f, Math.min(1f, t));
        return 1f - (1f - x) * (1f - x) * (1f - x);
    }

    // ---------- indicador deslizante ENTRE categorias (lembra DE onde veio) ----------
    private static MenuCategorias.Categoria catDe;
    private static int[] catRetDe;
    private static long catT0;

    /**
     * Called before a category switch with the old category and its cell; the clone keeps the
     * start rectangle fixed even if the caller's array changes later.
     */
    static void lembrarCategoria(MenuCategorias.Categoria de, int[] ret) {
        catDe = de;
        catRetDe = ret == null ? null : ret.clone();
        catT0 = agora();
        trilhaCat = null; // próxima trilha da nova categoria recomeça a cascata
    }

    // ---------- cascata de entrada das sub-abas (muda de categoria) ----------
    private static MenuCategorias.Categoria trilhaCat;
    /**
     * Start of the chip cascade, set when a Trilha is built for a category other than trilhaCat.
     */
    private static long trilhaT0;

    // ---------- régua deslizante das sub-abas (lembra DE onde veio o destaque) ----------
    private static int[] subRetDe;
    private static long subT0;

    /**
     * Stored before irParaAba; Trilha.desenhar slides from this rectangle for REGUA_MS and, once
     * the time has passed, pan stays at 1 without clearing it.
     */
    static void lembrarSubAba(int[] ret) {
        subRetDe = ret == null ? null : ret.clone();
        subT0 = agora();
    }

    /** Calcula o pulo de um selo (escala) e atualiza o trigger. Reduzido/queda = 1. */
    static float pulo(BaseMenuScreen.MenuTabId id, int selo, long agoraMs) {
        // Zero-delay form, used by the chips; the category bar passes 80 ms.
        return pulo(id, selo, agoraMs, 0L);
    }

    /**
     * {@code atraso} adia o início do pulo.
     */
    static float pulo(BaseMenuScreen.MenuTabId id, int selo, long agoraMs, long atraso) {
        // Example: seen 2 and now 3 records a pop at agoraMs and stores 3; seen 3 and now 1 stores
        // 1 with no pop; a tab's first reading only stores the base. Under reduced motion a rise
        // updates the count but records no new pop.
        Integer antes = SELO_VISTO.get(id);
        if (antes == null || selo <= antes) {
            if (antes != null && selo < antes) SELO_VISTO.put(id, selo); // queda: sem pulo
            if (antes == null) SELO_VISTO.put(id, selo);                  // primeira leitura: base, não pula
        } else {
            if (!reduzido()) SELO_POP.put(id, agoraMs);
            SELO_VISTO.put(id, selo);
        }
        // A tab that has never risen scales at 1; otherwise the scale depends on time since the
        // rise minus atraso.
        Long inicio = SELO_POP.get(id);
        if (inicio == null) return 1f;
        return escalaPulo(agoraMs - inicio - atraso);
    }

    /** Forma do pulo: 0.45 → 1.15 → 1.0 em ~{@value #POP_MS}ms. */
    static float escalaPulo(long decorridoMs) {
        if (decorridoMs < 0) return 1f;       // ainda no atraso
        // Example: at 60 ms the scale is 0.45 + 0.7 × 0.5 = 0.8; at 120 ms it reaches 1.15; at 190
        // ms it is 1.15 - 0.15 × 70/140 = 1.075; from 260 ms on it is 1.
        if (decorridoMs < 120) return 0.45f + 0.7f * (decorridoMs / 120f);
        if (decorridoMs < POP_MS) return 1.15f - 0.15f * ((decorridoMs - 120f) / (POP_MS - 120f));
        return 1f;
    }

    // ---------- selo com halo pulsante + pulo por escala ----------
    static void desenharSelo(GuiGraphics g, LinhagemPincel p, int xd, int yt, int selo, boolean urgente, float escala, long agoraNs) {
        // Zero or negative counts draw nothing; counts over 99 read "99+", and an urgent badge
        // reads "!" whatever its count.
        if (selo <= 0) return;
        String txt = urgente ? "!" : selo > 99 ? "99+" : Integer.toString(selo);
        // Width is the text width plus 6, at least 11 px; x = xd - w + 4 puts the badge's right
        // edge 4 px past xd.
        int w = Math.max(11, p.largura(txt) + 6), h = 10;
        int x = xd - w + 4;
        // Pulse runs from 0 to 1 as sin of seconds × π × 1.4, a full cycle about every 1.43 s
        // (0.91 s with 2.2 when urgent); reduced motion pins it at 0.
        float pulse = reduzido() ? 0f : 0.5f + 0.5f * (float) Math.sin(agoraNs / 1000_000_000.0 * Math.PI * (urgente ? 2.2 : 1.4));

        int borda = urgente ? 0xFFF08A6C : 0xFFE0B54E;

        g.m_280168_().m_85836_();
        // The scale is applied only when it differs from 1 by more than 0.001, and it is centred
        // on the badge's middle (cx, cy) so a pop grows in place.
        if (Math.abs(escala - 1f) > 0.001f) {
            float cx = x + w / 2f, cy = yt + h / 2f;
            g.m_280168_().m_252880_(cx, cy, 0f);
            g.m_280168_().m_85841_(escala, escala, 1f);
            g.m_280168_().m_252880_(-cx, -cy, 0f);
        }
        // Halo opacity moves between 0.22 and 0.40 with the pulse, plus 0.12 when urgent; urgent
        // badges also widen by up to 3 px.
        p.halo(x + w / 2f, yt + h / 2f, w * 0.9f + 3 + (urgente ? 3 * pulse : 0), h + 2, urgente ? 0xFFF08A6C : 0xFFEBC568, 0.22f + 0.18f * pulse + (urgente ? 0.12f : 0f));
        p.plate(x, yt, w, h, 2, borda);
        p.fill(x + 2, yt, x + w - 1, yt + 1, urgente ? 0x88FFE1D6 : 0x88FFF3C4); // brilho superior
        p.texto(txt, x + w / 2, yt + 1, urgente ? 0xFF3A0E06 : 0xFF2A1C08, false, 1);
        g.m_280168_().m_85849_();
    }

    /**
     * Plays UI_MENU_SWITCH; Barra calls it on any hit cell, Trilha only when the chosen tab
     * differs from the active one.
     */
    static void som() {
        Minecraft.m_91087_().m_91106_()
                .m_120367_(SimpleSoundInstance.m_119752_(MainSounds.UI_MENU_SWITCH.get(), 1f));
    }

    // =========================================================== BARRA 1
    public static final class Barra extends AbstractWidget {
        private final BaseMenuScreen tela;
        /**
         * Kept in ordinal order, so cel[i] belongs to cats[i] and retDe and the click handler find
         * a category's cell by its ordinal.
         */
        private final MenuCategorias.Categoria[] cats = MenuCategorias.Categoria.values();
        private int[][] cel;
        /**
         * Starts at -2, a value the hit tests never return, so the first atualizarDica call always
         * sets or clears the tooltip.
         */
        private int dicaDe = -2;

        Barra(BaseMenuScreen tela, int xMin, int xBase, Font f) {
            super(0, 0, 1, 1, Component.m_237115_("dmz_menu_v.barra"));
            this.tela = tela;
            // The count of principal categories and the measured width of the OPCOES label (36
            // when no font is given) feed the cell layout.
            long n = java.util.Arrays.stream(cats).filter(MenuCategorias.Categoria::principal).count();
            // largura real do rótulo de OPÇÕES
            int rotOpcoes = f == null ? 36
                    : f.m_92852_(ChampionsMenuTheme.clean(Component.m_237115_(MenuCategorias.Categoria.OPCOES.chave())));
            cel = MenuNavLayout.categorias(xMin, xBase, (int) n, rotOpcoes);
            m_252865_(cel[0][0]);
            m_253211_(cel[0][1] - 3);
            m_93674_(MenuNavLayout.fim(cel) - cel[0][0]);
            setHeight(cel[0][3] + 3);
        }

        /** Retângulo (x,y,w,h) da categoria. */
        public int[] retDe(MenuCategorias.Categoria categoria) {
            // Returns a copy, so changes by the caller don't move the stored cell.
            return cel[categoria.ordinal()].clone();
        }

        /**
         * Accepts points up to 2 px above a cell's top, matching the raised active cell; the first
         * matching cell wins, -1 when none.
         */
        private int celulaEm(double mx, double my) {
            for (int i = 0; i < cel.length; i++) {
                int[] r = cel[i];
                if (mx >= r[0] && mx < r[0] + r[2] && my >= r[1] - 2 && my < r[1] + r[3]) return i;
            }
            return -1;
        }

        @Override
        public boolean m_6375_(double mx, double my, int b) {
            // Only mouse button 0 is handled.
            if (!this.f_93623_ || !this.f_93624_ || b != 0) return false;
            int i = celulaEm(mx, my);
            if (i < 0) return false;
            MenuCategorias.Categoria alvo = cats[i];
            MenuCategorias.Categoria atual = MenuCategorias.de(tela.activeTab());
            som();
            // The old category's cell is saved before irParaCategoria so the next frame slides
            // from it; clicking the current category skips this and only replays the sound and
            // navigation.
            if (alvo != atual) lembrarCategoria(atual, atual == null ? null : cel[atual.ordinal()]);
            tela.irParaCategoria(alvo);
            return true;
        }

        @Override protected void m_87963_(GuiGraphics g, int mx, int my, float pt) { tela.navSemFade(g, () -> desenhar(g, mx, my)); }

        private void desenhar(GuiGraphics g, int mx, int my) {
            Font f = Minecraft.m_91087_().f_91062_;
            LinhagemPincel p = new LinhagemPincel(g, 1f);
            long agora = agora(), agoraNs = System.nanoTime();
            BaseMenuScreen.MenuTabId aba = tela.activeTab();
            MenuCategorias.Categoria atual = MenuCategorias.de(aba);
            boolean hov = m_274382_();
            // The hovered cell is looked up only while the widget reports hover, else -1 clears
            // the tooltip.
            int di = hov ? celulaEm(mx, my) : -1;
            atualizarDica(di);

            // indicador deslizante ENTRE categorias
            float pan = 1f;
            int[] ret = atual == null ? null : cel[atual.ordinal()];
            int cor = atual == null ? 0 : atual.cor;
            // The slide needs a different previous category, a stored rectangle and motion on; x
            // and width interpolate while y and height come from the target. Example: from x=10,
            // w=40 to x=70, w=60 at pan 0.5 gives x=40, w=50.
            if (atual != null && catDe != null && catDe != atual && catRetDe != null && !reduzido()) {
                pan = easeOut((agora - catT0) / (float) DESLIZE_MS);
                if (pan < 1f) {
                    int[] alvo = cel[atual.ordinal()];
                    ret = new int[]{
                            Math.round(catRetDe[0] + (alvo[0] - catRetDe[0]) * pan), alvo[1],
                            Math.round(catRetDe[2] + (alvo[2] - catRetDe[2]) * pan), alvo[3]};
                    // The colour blends from the old category's to the new one's at the same pan.
                    cor = ChampionsMenuTheme.mix(catDe.cor, atual.cor, pan);
                }
            }

            // fundo de cada categoria, com hover
            for (int i = 0; i < cats.length; i++) {
                MenuCategorias.Categoria c = cats[i];
                int[] r = cel[i];
                // Hover eases toward 1 only for a hovered cell that isn't the active category; the
                // label pass below samples the same "cat:" key.
                float ativo = HOVER.sample("cat:" + c, i == di && c != atual ? 1f : 0f, agoraNs);
                ChampionsMenuTheme.button(g, r[0], r[1], r[2], r[3], ativo, false, true, c.cor);
            }
            // Drawn after every background and before the labels, so the active cell sits over the
            // backgrounds and under the text.
            if (ret != null) celulaAtiva(g, p, ret, cor);

            for (int i = 0; i < cats.length; i++) {
                MenuCategorias.Categoria c = cats[i];
                int[] r = cel[i];
                // The active category fades in with pan, the one left fades out with 1 - pan, all
                // others stay at 0; a up to 1 lifts the label by up to 2 px.
                float a = c == atual ? pan : (c == catDe && pan < 1f ? 1f - pan : 0f);
                float h = HOVER.sample("cat:" + c, i == di && c != atual ? 1f : 0f, agoraNs);
                int lift = Math.round(2 * a);
                // principais em caixa-alta; o rótulo cabe no espaço real da célula
                Component nomeFit = ChampionsMenuTheme.fit(f,
                        Component.m_237113_(c.principal() ? nome(c).toUpperCase(java.util.Locale.ROOT) : nome(c)),
                        MenuNavLayout.espacoDoRotulo(r[2]) - 8);
                // Seven pixels are added for the 2 px marker and its gap before the text, and the
                // pair is centred in the cell.
                int tw = 7 + f.m_92852_(nomeFit);
                int tx = r[0] + (r[2] - tw) / 2, ty = r[1] + (r[3] - 8) / 2 - 1 - lift;
                // marcador-hífen da categoria
                g.m_280509_(tx, ty, tx + 2, ty + 8, ChampionsMenuTheme.alpha(c.cor, 0.45f + 0.55f * Math.max(a, h)));
                g.m_280614_(f, nomeFit, tx + 7, ty, ChampionsMenuTheme.mix(
                        ChampionsMenuTheme.mix(0xFF8C9DAC, 0xFFE4EDF3, h * 0.6f), c.cor, a), true);
                // sub-abas por pontos: ponto sólido = aba atual
                List<BaseMenuScreen.MenuTabId> subs = visiveis(c);
                // Dots appear only for two or more visible tabs: each is 4 px with a 2 px gap, so
                // three tabs take 3×4 + 2×2 = 16 px, centred.
                if (subs.size() > 1) {
                    int w = 4 * subs.size() + 2 * (subs.size() - 1), dx = r[0] + (r[2] - w) / 2;
                    for (BaseMenuScreen.MenuTabId s : subs) {
                        // The active tab's dot turns solid only after the category's fade passes
                        // half.
                        boolean atualPonto = s == aba && a > 0.5f;
                        g.m_280509_(dx, r[1] + r[3] - 5, dx + 4, r[1] + r[3] - 4,
                                atualPonto ? ChampionsMenuTheme.alpha(c.cor, 0.95f)
                                        : ChampionsMenuTheme.alpha(0xFF8C9DAC, 0.28f + 0.22f * a));
                        dx += 6;
                    }
                }
                // selo da categoria = soma dos filhos; escala = maior pulo entre eles
                MenuCategorias.Selo selo = MenuCategorias.selo(c, MenuNavegacao::visivel,
                        MenuNavegacao::selo, MenuNavegacao::urgente);
                // sc keeps the child scale farthest from 1 among tabs with a positive count.
                // Because SELO_VISTO and SELO_POP are shared with Trilha, whichever widget first
                // sees a rise records it and both animate from that time, the bar 80 ms later.
                float sc = 1f;
                for (BaseMenuScreen.MenuTabId s : subs) {
                    int novo = MenuNavegacao.selo(s);
                    float esc = pulo(s, novo, agora, 80);
                    if (novo > 0 && Math.abs(esc - 1f) > Math.abs(sc - 1f)) sc = esc;
                }
                // The summed badge sits 4 px above the cell's top-right and rises with the label
                // lift.
                if (selo.soma() > 0) desenharSelo(g, p, r[0] + r[2] - 2, r[1] - 4 - lift, selo.soma(), selo.urgente(), sc, agoraNs);
            }
        }

        /** Célula da categoria ativa: placa, degradê interno, halo e sublinhado na cor da categoria. */
        private void celulaAtiva(GuiGraphics g, LinhagemPincel p, int[] r, int cor) {
            // The cell is extended 2 px upward, the same margin the hit test accepts above each
            // cell.
            int x = r[0], y = r[1] - 2, w = r[2], h = r[3] + 2; // levanta a aba 2px
            // The top highlight ends at x + 34 or w - 5, whichever is smaller, so it stays short
            // on wide cells.
            ChampionsMenuTheme.plate(g, x, y, w, h, 4, 0xED253A49);
            // degradê interno (transparente → cor da categoria)
            p.gradV(x + 3, y + 3, x + w - 3, y + h - 2, ChampionsMenuTheme.alpha(cor, 0.0f), ChampionsMenuTheme.alpha(cor, 0.16f));
            // halo na base da célula
            p.halo(x + w / 2f, y + h, w * 0.45f, 6, cor, 0.45f);
            // sublinhado
            g.m_280509_(x + 3, y + h - 2, x + w - 3, y + h - 1, ChampionsMenuTheme.alpha(cor, 0.95f));
            // marcador-hífen lateral
            g.m_280509_(x + 2, y + 4, x + 3, y + h - 4, ChampionsMenuTheme.alpha(cor, 0.9f));
            // brilho no topo
            g.m_280509_(x + 5, y, x + Math.min(w - 5, 34), y + 1, ChampionsMenuTheme.alpha(cor, 0.85f));
        }

        @Override public void m_5716_(double mx, double my) { }
        @Override public void m_7435_(SoundManager sm) { }
        @Override public ComponentPath m_264064_(FocusNavigationEvent ev) { return null; }
        @Override protected void m_168797_(NarrationElementOutput out) { out.m_169146_(NarratedElementType.TITLE, m_6035_()); }

        private void atualizarDica(int celula) {
            // Returns early when the hovered cell hasn't changed, so the tooltip text is rebuilt
            // only on a change.
            if (celula == dicaDe) return;
            dicaDe = celula;
            if (celula < 0) { m_257544_(null); return; }
            MenuCategorias.Categoria c = cats[celula];
            StringBuilder sb = new StringBuilder();
            // The tooltip lists the category's visible tab labels joined by " · " and passes the
            // category name and its 1-based position.
            for (BaseMenuScreen.MenuTabId a : visiveis(c)) {
                if (sb.length() > 0) sb.append(" · ");
                sb.append(rotulo(a));
            }
            m_257544_(Tooltip.m_257550_(Component.m_237110_("dmz_menu_v.dica.categoria", nome(c), sb.toString(), celula+1)));
        }
    }

    // =========================================================== BARRA 2
    public static final class Trilha extends AbstractWidget {
        private final BaseMenuScreen tela;
        private final MenuCategorias.Categoria cat;
        private final List<BaseMenuScreen.MenuTabId> subs;
        private final int[][] chip;
        private final int marcaW;
        /**
         * Starts at -2, which chipEm never returns, so the first hover update always applies.
         */
        private int dicaDe = -2;

        Trilha(BaseMenuScreen tela, MenuCategorias.Categoria cat, int limite, Font f) {
            // The trail starts at x = 22 with a height of 19; its width is set once the chips are
            // laid out.
            super(22, 0, 1, 19, Component.m_237115_(cat.chave()));
            this.tela = tela;
            this.cat = cat;
            // The tab list is fixed at construction, so a change in visibility shows only in a new
            // Trilha.
            subs = visiveis(cat);
            // Without a font, the brand text counts as 100 px wide and each label as 40 px.
            marcaW = f == null ? 100 : f.m_92852_(ChampionsMenuTheme.clean(Component.m_237113_(marca())));
            int[] larguras = new int[subs.size()];
            for (int i = 0; i < larguras.length; i++) {
                larguras[i] = f == null ? 40
                        : f.m_92852_(ChampionsMenuTheme.clean(Component.m_237113_(rotulo(subs.get(i)))));
            }
            // Chips are laid out only for two or more visible tabs; otherwise chip is empty and
            // desenhar draws just the brand text.
            chip = subs.size() < 2 ? new int[0][] : MenuNavLayout.subAbas(MenuNavLayout.inicioDaTrilha(marcaW), limite, larguras);
            // Width runs from x = 22 to the last chip's end, or covers the brand text when there
            // are no chips, never below 1.
            m_93674_(Math.max(1, (chip.length == 0 ? 22 + marcaW : MenuNavLayout.fim(chip)) - 22));
            // nova categoria: recomeça a cascata de entrada
            if (trilhaCat != cat) {
                // Because trilhaCat is static, rebuilding the trail for the same category keeps
                // the cascade's start time; lembrarCategoria clears it so a category click
                // restarts the cascade.
                trilhaCat = cat;
                trilhaT0 = agora();
            }
        }

        private String marca() {
            // Same text that desenhar draws in two pieces, so marcaW matches the drawn brand
            // width.
            return "CHAMPIONS  \u00b7  " + nome(cat).toUpperCase(Locale.ROOT);
        }

        /** Retângulo (x,y,w,h) da sub-aba, ou null se ela não tem chip. */
        public int[] retDe(BaseMenuScreen.MenuTabId id) {
            int i = subs.indexOf(id);
            // Null when the tab isn't in this category or when the trail has no chips.
            return i >= 0 && i < chip.length ? chip[i].clone() : null;
        }

        private int chipEm(double mx, double my) {
            for (int i = 0; i < chip.length; i++) {
                int[] r = chip[i];
                // Accepts points 2 px above and 1 px below a chip.
                if (mx >= r[0] && mx < r[0] + r[2] && my >= r[1] - 2 && my < r[1] + r[3] + 1) return i;
            }
            return -1;
        }

        @Override
        public boolean m_6375_(double mx, double my, int b) {
            // Also refuses points where tela.maisDoCantoCobre reports true.
            if (!this.f_93623_ || !this.f_93624_ || b != 0 || tela.maisDoCantoCobre(mx, my)) return false;
            int i = chipEm(mx, my);
            if (i < 0) return false;
            BaseMenuScreen.MenuTabId alvo = subs.get(i);
            BaseMenuScreen.MenuTabId atual = tela.activeTab();
            // A click on the active chip is consumed with no sound and no navigation.
            if (alvo == atual) return true;
            som();
            // The old highlight is remembered only when the active tab has a chip in this trail.
            int[] ret = retDe(atual);
            if (ret != null) lembrarSubAba(ret);
            tela.irParaAba(alvo);
            return true;
        }

        @Override protected void m_87963_(GuiGraphics g, int mx, int my, float pt) { tela.navSemFade(g, () -> desenhar(g, mx, my)); }

        private void desenhar(GuiGraphics g, int mx, int my) {
            Font f = Minecraft.m_91087_().f_91062_;
            LinhagemPincel p = new LinhagemPincel(g, 1f);
            long agora = agora(), agoraNs = System.nanoTime();
            BaseMenuScreen.MenuTabId aba = tela.activeTab();
            // Each frame registers the active tab with MenuMemoria while it belongs to this
            // category.
            if (aba != null && MenuCategorias.de(aba) == cat) MenuMemoria.registrar(aba);

            // marca "CHAMPIONS · CATEGORIA"
            int y = 7, x = 22;
            // The prefix is measured separately so the category name starts right after it, in the
            // category colour.
            String prefixo = "CHAMPIONS  \u00b7  ";
            g.m_280614_(f, ChampionsMenuTheme.clean(Component.m_237113_(prefixo)), x, y, 0xFF8C9DAC, false);
            g.m_280614_(f, ChampionsMenuTheme.clean(Component.m_237113_(nome(cat).toUpperCase(Locale.ROOT))),
                    x + f.m_92852_(ChampionsMenuTheme.clean(Component.m_237113_(prefixo))), y, cat.cor, true);
            if (chip.length == 0) return;

            // Hover is ignored where tela.maisDoCantoCobre covers the pointer.
            int di = m_274382_() && !tela.maisDoCantoCobre(mx, my) ? chipEm(mx, my) : -1;
            atualizarDica(di);
            boolean red = reduzido();
            // ativa is -1 when the active tab isn't in this category, which leaves no highlight
            // and no slide.
            int ativa = subs.indexOf(aba);
            int[] ret = ativa >= 0 ? chip[ativa] : null;

            // régua deslizante entre sub-abas
            float pan = 1f;
            // Same interpolation as the category bar: x and width move from subRetDe toward the
            // active chip while y and height stay.
            if (ret != null && subRetDe != null && !red) {
                pan = easeOut((agora - subT0) / (float) REGUA_MS);
                if (pan < 1f) {
                    ret = new int[]{
                            Math.round(subRetDe[0] + (ret[0] - subRetDe[0]) * pan), ret[1],
                            Math.round(subRetDe[2] + (ret[2] - subRetDe[2]) * pan), ret[3]};
                }
            }

            for (int i = 0; i < chip.length; i++) {
                int[] r = chip[i];
                BaseMenuScreen.MenuTabId s = subs.get(i);
                // cascata de entrada: cada chip atrasa um passo em relação ao anterior
                float entrada = red ? 1f : easeOut((agora - trilhaT0 - i * CASCATA_PASSO_MS) / (float) CASCATA_MS);
                // Chips whose delay hasn't passed are skipped entirely, badge included.
                if (entrada <= 0f) continue;
                int desce = Math.round((1f - entrada) * 3f);
                boolean eAtiva = i == ativa;
                // The fixed underline and side marker appear only once the slide ends; while it
                // runs, the moving underline drawn after the loop takes their place.
                boolean pousou = pan >= 1f;
                float h = HOVER.sample("sub:" + s, i == di && !eAtiva ? 1f : 0f, agoraNs);
                p.comAlfa(entrada, () -> {
                    p.plate(r[0], r[1] + desce, r[2], r[3], 3,
                            eAtiva ? 0xED253A49 : ChampionsMenuTheme.mix(0x7A16222E, 0xC0223444, h));
                    if (eAtiva && pousou) {
                        p.fill(r[0] + 3, r[1] + desce + r[3] - 2, r[0] + r[2] - 3, r[1] + desce + r[3] - 1,
                                ChampionsMenuTheme.alpha(cat.cor, 0.95f));
                        p.fill(r[0] + 2, r[1] + desce + 3, r[0] + 3, r[1] + desce + r[3] - 3,
                                ChampionsMenuTheme.alpha(cat.cor, 0.9f));
                    }
                    String txt = ChampionsMenuTheme.fit(f, Component.m_237113_(rotulo(s)),
                            MenuNavLayout.espacoDoRotulo(r[2])).getString();
                    int corTxt = eAtiva ? cat.cor : ChampionsMenuTheme.mix(0xFF8C9DAC, 0xFFE4EDF3, h * 0.6f);
                    p.texto(txt, r[0] + r[2] / 2, r[1] + desce + (r[3] - 8) / 2, corTxt, true, 1);
                });
                int n = MenuNavegacao.selo(s);
                float esc = pulo(s, n, agora);
                // The badge is drawn outside the alpha wrapper, so it appears at full opacity as
                // soon as its chip does, following the chip's drop.
                if (n > 0) desenharSelo(g, p, r[0] + r[2] - 2, r[1] + desce - 4, n, urgente(s), esc, agoraNs);
            }

            // sublinhado em trânsito enquanto a régua desliza
            if (ret != null && pan < 1f) {
                // Drawn after all chips so the moving underline and its halo sit on top of them.
                g.m_280509_(ret[0] + 3, ret[1] + ret[3] - 2, ret[0] + ret[2] - 3, ret[1] + ret[3] - 1,
                        ChampionsMenuTheme.alpha(cat.cor, 0.95f));
                p.halo(ret[0] + ret[2] / 2f, ret[1] + ret[3] - 1, ret[2] * 0.45f, 3, cat.cor, 0.35f);
            }
        }

        private void atualizarDica(int indice) {
            // Skips the update when the hovered chip hasn't changed; -1 clears the tooltip.
            if (indice == dicaDe) return;
            dicaDe = indice;
            m_257544_(indice < 0 ? null
                    : Tooltip.m_257550_(Component.m_237110_("dmz_menu_v.dica.subaba", rotulo(subs.get(indice)))));
        }

        @Override public void m_5716_(double mx, double my) { }
        @Override public void m_7435_(SoundManager sm) { }
        @Override public ComponentPath m_264064_(FocusNavigationEvent ev) { return null; }
        @Override protected void m_168797_(NarrationElementOutput out) { out.m_169146_(NarratedElementType.TITLE, m_6035_()); }
    }
}

package com.dragonminez.client.gui.character.util;

import com.dragonminez.champions.almas.cliente.tela.AlmasTela;
import com.dragonminez.champions.artefatos.client.ui.ArtefatosScreen;
import com.dragonminez.champions.club.cliente.CantoMenuBotao;
import com.dragonminez.champions.diarias.cliente.DiariasMenuBotao;
import com.dragonminez.champions.linhagem.client.menu.LinhagemGuias;
import com.dragonminez.champions.metas.client.SagaGoalsRouter;
import com.dragonminez.champions.mundo.cliente.MundoTela;
import com.dragonminez.champions.ranqueada.cliente.RanqTela;
import com.dragonminez.champions.realidades.cliente.tela.RealidadesTela;
import com.dragonminez.champions.sintonia.cliente.SintoniaTela;
import com.dragonminez.champions.titulos.cliente.TitulosTela;
import com.dragonminez.champions.torneio.cliente.tela.TorneiosTela;
import com.dragonminez.champions.ultimates.client.UltimatesScreen;
import com.dragonminez.client.gui.character.CharacterStatsScreen;
import com.dragonminez.client.gui.character.MinigamesScreen;
import com.dragonminez.client.gui.character.QuestTreeScreen;
import com.dragonminez.client.gui.character.SkillsMenuScreen;
import com.dragonminez.client.util.KeyBinds;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

import org.lwjgl.glfw.GLFW;

/**
 * The character menu hub: every tab page extends it. It lays the category bar along the bottom
 * and the trail of the current category's tabs along the top, the Back button in the right of
 * the header, and moves between pages: a click on a category opens its remembered tab, a click
 * on a tab opens that tab's page, keys 1-5 pick a category and Tab / Shift+Tab step through the
 * tabs of the current one. A page change fades the menu out first.
 */
public class BaseMenuScreen extends ScaledScreen {

    /** The hub's tabs, in the order of the old tab bar. */
    public enum MenuTabId {
        STATS, SKILLS, QUESTS, MISSIONS, PARTY, MINIGAMES, ARTIFACTS, ALMAS, TITULOS, LINHAGEM, ULTIMATES,
        COMPENDIO, SINTONIA, MUNDO, REALIDADES, RANQUEADA, TORNEIOS, CONFIG
    }

    /** How long the fade out before a page change lasts. */
    public static final long TRANSITION_MS = 120L;

    private MenuNavegacao.Barra barra;
    private MenuNavegacao.Trilha trilha;
    private final Map<Object, MenuMotion> hovers = new IdentityHashMap<>();
    /** The header's Back button and chips, as last added. */
    private final List<GuiEventListener> cabecalho = new ArrayList<>();
    /** Set when the menu was closed with the stats key, until that key is let go. */
    private static boolean reopenBlocked;
    private Screen pending;
    private long transitionStart;
    private long openedAt;
    private int headerLeft = Integer.MAX_VALUE;

    /** Length of the opening zoom and of the top panel's slide. */
    public static final long OPEN_MS = 200L;
    /** Scale the page starts its opening zoom at, and how far the top panel slides down. */
    public static final float OPEN_ZOOM = 0.96F;
    public static final float PANEL_SLIDE = 6.0F;

    protected BaseMenuScreen(Component title) {
        super(title);
    }

    /** The tab this page belongs to; null for a page outside the tabs. */
    protected MenuTabId activeTab() {
        return null;
    }

    /**
     * The page a tab opens; null for PARTY and CONFIG, which no screen of the mod pages.
     */
    public static Screen telaPara(MenuTabId id) {
        if (id == null) {
            return null;
        }
        return switch (id) {
            case STATS -> new CharacterStatsScreen();
            case SKILLS -> new SkillsMenuScreen();
            case QUESTS -> new QuestTreeScreen();
            case MISSIONS -> SagaGoalsRouter.missionsTab();
            case MINIGAMES -> new MinigamesScreen();
            case ARTIFACTS -> new ArtefatosScreen();
            case ALMAS -> new AlmasTela();
            case TITULOS -> new TitulosTela();
            case LINHAGEM -> LinhagemGuias.tela(LinhagemGuias.LINHAGEM);
            case COMPENDIO -> LinhagemGuias.tela(LinhagemGuias.COMPENDIO);
            case ULTIMATES -> new UltimatesScreen();
            case SINTONIA -> new SintoniaTela();
            case MUNDO -> new MundoTela();
            case REALIDADES -> new RealidadesTela();
            case RANQUEADA -> new RanqTela();
            case TORNEIOS -> new TorneiosTela();
            case PARTY, CONFIG -> null;
        };
    }

    /** The tab named by a string (any case), or null. */
    public static MenuTabId tabNamed(String name) {
        if (name == null) {
            return null;
        }
        try {
            return MenuTabId.valueOf(name.trim().toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /**
     * Lets a page switch a tab without leaving the screen (its own sub-pages); true when it did.
     */
    protected boolean trocarParaSubAba(MenuTabId id) {
        return false;
    }

    /** Opens the page of a tab: in place if this page holds it, else the tab's own page. */
    protected void irParaAba(MenuTabId aba) {
        if (aba == null || isMenuTransitioning()) {
            return;
        }
        MenuMemoria.registrar(aba);
        if (trocarParaSubAba(aba)) {
            rebuildNavigation();
            return;
        }
        Screen next = telaPara(aba);
        if (next != null) {
            switchMenu(next);
        }
    }

    /** Opens the remembered (or first visible) tab of a category, if not already on it. */
    public void irParaCategoria(MenuCategorias.Categoria categoria) {
        if (categoria == null) {
            return;
        }
        MenuTabId alvo = MenuMemoria.paraCategoria(categoria, MenuNavegacao::visivel);
        if (alvo != null && alvo != activeTab()) {
            irParaAba(alvo);
        }
    }

    /** Leaves for another menu page: the current one fades out first, unless motion is reduced. */
    protected void switchMenu(Screen next) {
        if (next == null) {
            return;
        }
        CantoCabecalho.lembrar(this);
        if (MenuNavegacao.reduzido()) {
            Minecraft.m_91087_().m_91152_(next);
            return;
        }
        pending = next;
        transitionStart = System.currentTimeMillis();
    }

    /** Whether a page change is under way; pages ignore input meanwhile. */
    public boolean isMenuTransitioning() {
        return pending != null;
    }

    /** Share of the fade out done, 0 to 1; 0 with no change under way. */
    public float transitionProgress() {
        if (pending == null) {
            return 0.0F;
        }
        return Math.min(1.0F, (System.currentTimeMillis() - transitionStart) / (float) TRANSITION_MS);
    }

    private void finishTransition() {
        if (pending != null && transitionProgress() >= 1.0F) {
            Screen next = pending;
            pending = null;
            Minecraft.m_91087_().m_91152_(next);
        }
    }

    @Override
    public void m_86600_() {
        super.m_86600_();
        finishTransition();
    }

    @Override
    protected void m_7856_() {
        super.m_7856_();
        if (openedAt == 0L) {
            openedAt = System.currentTimeMillis();
        }
        initNavigationButtons();
    }

    /** Lays the navigation out again, after a page switched tab in place. */
    private void rebuildNavigation() {
        if (barra != null) {
            m_169411_(barra);
        }
        if (trilha != null) {
            m_169411_(trilha);
        }
        for (GuiEventListener widget : cabecalho) {
            m_169411_(widget);
        }
        initNavigationButtons();
    }

    /**
     * Adds the navigation: the Back button at the right of the header, the category bar and the
     * trail of the current category's tabs. Pages that clear their widgets call it again.
     */
    protected void initNavigationButtons() {
        int backX = this.f_96543_ - MenuNavLayout.MARGEM_DIR - CantoCabecalho.larguraVoltar(this.f_96547_);
        cabecalho.clear();
        cabecalho.add(m_142416_(CantoCabecalho.voltarBotao(backX, this.f_96547_)));
        // Left of Back: the dailies chip, then the corner chips, right to left.
        int left = backX;
        Button diarias = DiariasMenuBotao.para(this, left - CantoCabecalho.ESPACO, this.f_96547_, this.f_96539_);
        if (diarias != null) {
            left = m_142416_(diarias).m_252754_();
            cabecalho.add(diarias);
        }
        for (Button chip : CantoMenuBotao.para(this, left - CantoCabecalho.ESPACO, this.f_96547_, this.f_96539_)) {
            left = m_142416_(chip).m_252754_();
            cabecalho.add(chip);
        }
        CantoCabecalho.definir(this.f_96543_, left);
        headerLeft = left;
        MenuTabId tab = activeTab();
        if (tab != null) {
            MenuMemoria.registrar(tab);
        }
        barra = m_142416_(new MenuNavegacao.Barra(this, this.f_96543_, this.f_96544_, this.f_96547_));
        MenuCategorias.Categoria categoria = MenuCategorias.de(tab);
        trilha = categoria == null ? null
                : m_142416_(new MenuNavegacao.Trilha(this, categoria, CantoCabecalho.livreAte(this.f_96543_), this.f_96547_));
    }

    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        float fade = 1.0F - transitionProgress();
        MenuFadeContext.begin(fade);
        try {
            super.m_88315_(graphics, mouseX, mouseY, partialTick);
        } finally {
            MenuFadeContext.end();
        }
        finishTransition();
    }

    /** Draws the navigation at full opacity, whatever the page's fade. */
    public void navSemFade(GuiGraphics graphics, Runnable draw) {
        MenuFadeContext.runOpaque(draw);
    }

    /** Whether an open "+N" row of the header covers the point, so it keeps the click. */
    public boolean maisDoCantoCobre(double mouseX, double mouseY) {
        for (GuiEventListener child : m_6702_()) {
            if (child instanceof CantoCabecalho.Mais mais && mais.aberto()
                    && mouseY <= CantoCabecalho.Mais.FILEIRA_Y + CantoCabecalho.ALTURA + 4
                    && mouseY >= CantoCabecalho.Mais.FILEIRA_Y - 4
                    && mouseX <= mais.m_252754_() + mais.m_5711_() + 6) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
        if (!isMenuTransitioning()) {
            MenuCategorias.Categoria atalho = keyCode >= GLFW.GLFW_KEY_1 && keyCode <= GLFW.GLFW_KEY_9 ? MenuCategorias.doAtalho(keyCode - GLFW.GLFW_KEY_1 + 1) : null;
            if (atalho != null && modifiers == 0) {
                irParaCategoria(atalho);
                return true;
            }
            MenuTabId tab = activeTab();
            MenuCategorias.Categoria categoria = MenuCategorias.de(tab);
            if (keyCode == GLFW.GLFW_KEY_TAB && categoria != null) {
                List<MenuTabId> subs = MenuNavegacao.visiveis(categoria);
                MenuTabId next = MenuCategorias.vizinha(tab, subs, m_96638_());
                if (next != tab) {
                    irParaAba(next);
                }
                return true;
            }
            if (KeyBinds.STATS_MENU.m_90832_(keyCode, scanCode)) {
                reopenBlocked = true;
                m_7379_();
                return true;
            }
        }
        return super.m_7933_(keyCode, scanCode, modifiers);
    }

    @Override
    public boolean m_7043_() {
        return false;
    }

    /**
     * Where the tutorial points for a tab or category (name, any case): {x, y, w, h, scale} in
     * window pixels, or empty when it has no place on the bars.
     */
    public double[] tutorialTarget(String id) {
        if (id == null || barra == null) {
            return new double[0];
        }
        int[] r = null;
        MenuTabId tab = tabNamed(id);
        if (tab != null) {
            if (trilha != null) {
                r = trilha.retDe(tab);
            }
            if (r == null && MenuCategorias.de(tab) != null) {
                r = barra.retDe(MenuCategorias.de(tab));
            }
        } else {
            for (MenuCategorias.Categoria c : MenuCategorias.Categoria.values()) {
                if (c.name().equalsIgnoreCase(id.trim())) {
                    r = barra.retDe(c);
                }
            }
        }
        if (r == null) {
            return new double[0];
        }
        double scale = guiScale();
        return new double[]{r[0] * scale, r[1] * scale, r[2] * scale, r[3] * scale, scale};
    }

    /** Where tutorial hints go: the strip above the category bar, in window pixels. */
    public double[] tutorialHintBounds() {
        return TutorialHintLayout.bounds(this.f_96543_, this.f_96544_, guiScale());
    }

    /** Where the journey strip goes, in GUI pixels: {x, y, w, h, scale}. */
    public double[] jornadaFaixaLugar() {
        return TutorialHintLayout.bounds(this.f_96543_, this.f_96544_, 1.0);
    }

    /** Opacity of the journey strip: it fades with the page. */
    public float jornadaFaixaOpacidade(float partialTick) {
        return 1.0F - transitionProgress();
    }

    /**
     * Whether the stats key that just closed the menu is still held, so its press must not open
     * a menu again; the block ends once the key is let go.
     */
    public static boolean isStatsMenuReopenBlocked() {
        if (reopenBlocked && !KeyBinds.isPhysicallyDown(KeyBinds.STATS_MENU)) {
            reopenBlocked = false;
        }
        return reopenBlocked;
    }

    /**
     * Opens the hub from the game, on the tab the stats key leads to: the last tab used if still
     * shown, else the attributes. Nothing opens over another screen or while the reopen block holds.
     */
    public static boolean openHub() {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ == null || mc.f_91080_ != null || isStatsMenuReopenBlocked()) {
            return false;
        }
        Screen screen = telaPara(MenuMemoria.paraOV(MenuNavegacao::visivel));
        if (screen == null) {
            screen = telaPara(MenuTabId.STATS);
        }
        mc.m_91152_(screen);
        return true;
    }

    /** The eased hover of one of the page's buttons, 0 to 1, kept per button by the page. */
    public float buttonHover(Object button, boolean hovered) {
        return hovers.computeIfAbsent(button, b -> new MenuMotion(0.0F)).sample(hovered ? 1.0F : 0.0F);
    }

    /** A translated text. */
    protected MutableComponent tr(String key, Object... args) {
        return Component.m_237110_(key, args);
    }

    /** A plain text in the menu's font. */
    protected Component txt(String text) {
        return ChampionsMenuTheme.clean(Component.m_237113_(text == null ? "" : text));
    }

    /** Left edge of the header's right-hand buttons; Integer.MAX_VALUE when there are none. */
    protected int headerChromeLeft() {
        return headerLeft;
    }

    /** Share of the opening animation done, eased (ease-out cubic), 0 to 1. */
    protected float openProgress() {
        if (openedAt == 0L || MenuNavegacao.reduzido()) {
            return 1.0F;
        }
        return MenuNavegacao.easeOut((System.currentTimeMillis() - openedAt) / (float) OPEN_MS);
    }

    /** Whether the page is at rest: opened fully and not leaving; pages take input only then. */
    protected boolean isNotAnimating() {
        return !isMenuTransitioning() && openProgress() >= 1.0F;
    }

    /** Scales the page around its centre for the opening zoom (from {@link #OPEN_ZOOM} to 1). */
    protected void applyZoom(GuiGraphics graphics, float partialTick) {
        float zoom = OPEN_ZOOM + (1.0F - OPEN_ZOOM) * openProgress();
        float cx = this.f_96543_ / 2.0F;
        float cy = this.f_96544_ / 2.0F;
        graphics.m_280168_().m_252880_(cx, cy, 0.0F);
        graphics.m_280168_().m_85841_(zoom, zoom, 1.0F);
        graphics.m_280168_().m_252880_(-cx, -cy, 0.0F);
    }

    /** How far above its place the top panel still is while the page opens (0 once open). */
    protected float getTopPanelSwitchOffset(float partialTick) {
        return -PANEL_SLIDE * (1.0F - openProgress());
    }

    /** A model's drawing scale in GUI pixels for a scale given in UI units. */
    protected int getAdjustedModelScale(int scale) {
        return Math.max(1, Math.round(scale * getUiScale()));
    }

    private static double guiScale() {
        Minecraft mc = Minecraft.m_91087_();
        return mc == null || mc.m_91268_() == null ? 1.0 : mc.m_91268_().m_85449_();
    }
}

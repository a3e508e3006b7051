/*
 * Draws and drives the racial tree menu, where each frame resolves a Vista (the player's own tree,
 * or a read-only compendium view of any race), computes a RacialTreeLayout.Resultado from it into
 * R, and paints the header, path tabs, cards, rail, stage, detail and info panels with staggered
 * slide-ins. Input handlers turn a UI-space point into a string id through alvoEm and hand it to
 * ativar, which changes selection, path, race or tab, or sends requests through
 * LinhagemClienteEstado. An unlock request is held in pendente until aoSync receives a new view
 * and either records a reveal Evento (plus a keystone flash for node 4) or drops it on a nonzero
 * result. Animated values live in the anims map keyed by element id, and timed effects compare
 * stored start times with agora, where LONGE means the effect has already finished.
 */
package com.dragonminez.champions.linhagem.client.menu;

import com.dragonminez.champions.linhagem.LinhagemNumeros;
import com.dragonminez.client.gui.character.util.BaseMenuScreen;
import com.dragonminez.client.gui.character.util.ChampionsMenuTheme;
import com.dragonminez.client.gui.character.util.ChampionsTitleText;
import com.dragonminez.client.gui.character.util.MenuFadeContext;
import com.dragonminez.common.config.ConfigManager;
import com.dragonminez.common.init.MainSounds;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.IntPredicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.client.player.LocalPlayer;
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
 * Tela da árvore racial: a guia Linhagem mostra a árvore do próprio jogador;
 * a guia Compêndio permite ler a árvore de qualquer raça.
 *
 * <p>Mecânica e layout ficam em {@link RacialTreeRules} e
 * {@link RacialTreeLayout}; esta classe e {@link LinhagemPincel} só pintam e
 * roteiam entradas.
 */
@OnlyIn(Dist.CLIENT)
public class RacialTreeScreen extends BaseMenuScreen {

    // --- guias ---------------------------------------------------------------
    public static final int TECNICAS = 0;
    /**
     * Tab indices shared with LinhagemGuias; 1 and 3 are handled inside this screen, while 0 and 2
     * make trocarGuia open another screen through switchMenu.
     */
    public static final int LINHAGEM = 1;
    public static final int COMPENDIO = 3;

    /**
     * Accent used for the stage panel, its floor lines, the warning panel and the toast outline.
     */
    private static final int ACENTO = 0xFF94CFE2;

    /** Timestamp no passado distante: a animação correspondente já terminou. */
    private static final long LONGE = Long.MIN_VALUE / 4;

    // --- estado --------------------------------------------------------------

    private int guia;

    /**
     * Selected path (0..3, kept in range by trocarCaminho's floorMod) and selection for the
     * player's own tree; sel stays null until a tree is known.
     */
    private int aba;
    private Sel sel;

    /**
     * Compendium race, path and selection are kept apart from the own-tree ones so each tab keeps
     * its place; compRaca starts at index 4 of RacialTreeRules.RACAS and selComp at node 0 of path
     * 0.
     */
    private int compRaca = 4;
    private int abaComp;
    private Sel selComp = Sel.no(0, 0);

    /**
     * Start of the last path, tab or race switch; the frame fades and shifts the path content over
     * 180 ms from this time, and LONGE means no fade is running.
     */
    private long trocaT = LONGE;
    /** 0 = cross-fade puro; ±1 = tranco horizontal + fade na troca de caminho. */
    private int trocaDir;

    /**
     * Id under the mouse, recomputed every frame and null during menu transitions; ids look like
     * "carta:2", "sub:1", "raca:3", "traco", "palco", "botao", "redist" or "guia:N".
     */
    private String hover;
    /**
     * Keyboard focus id, set by the arrow keys; it only highlights a card while teclado is true.
     */
    private String foco;
    /**
     * Id recorded at mouse press; the release handler activates only if the release lands on this
     * same id.
     */
    private String pressionado;
    /**
     * True after arrow-key navigation, reset to false by the frame method as soon as the UI-space
     * mouse position changes.
     */
    private boolean teclado;

    /**
     * Current value of each eased animation keyed by element id; entries are created on first use
     * and never removed.
     */
    private final Map<String, Float> anims = new HashMap<>();

    /** Revelações em voo. */
    private final List<Evento> eventos = new ArrayList<>();

    /**
     * Last keystone awakening (race, path, time), set by aoSync; it drives the stage flash and the
     * centred title, and is cleared on respec or race change.
     */
    private Ks ks;

    /**
     * Phase of the rising stage particles, advanced each frame; until boostAte it advances four
     * times faster unless reduced motion is on.
     */
    private double fase;
    private long boostAte = LONGE;

    /**
     * Current and target scroll offset of the detail text in pixels; the wheel moves the target
     * and detalhe eases corpo toward it and clamps the target to the scrollable range.
     */
    private float corpo;
    private float corpoAlvo;
    /**
     * Time of the first init call, used as the zero for every desliza entrance delay; iniciado
     * keeps later init calls from resetting it.
     */
    private long aberto;
    private boolean iniciado;

    /**
     * Toast text and its start time; the frame draws it only while less than 2600 ms have passed.
     */
    private String toastTxt;
    private long toastT = LONGE;

    /** Última posição do mouse; movê-lo sai do modo teclado. */
    private int ultimoMx = Integer.MIN_VALUE;
    /**
     * Starting at Integer.MIN_VALUE makes the first frame count as mouse movement, so teclado
     * starts false.
     */
    private int ultimoMy = Integer.MIN_VALUE;

    /** Transição do contador de pontos (texto velho, novo e início). */
    private String pvVelho;
    /**
     * pvNovo holds the counter text being shown, pvVelho the one it replaced, and pvT when the
     * swap started.
     */
    private String pvNovo;
    private long pvT = LONGE;

    /** Desbloqueio pedido, à espera do sync (expira em 5 s). */
    private Pendente pendente;
    /** Momento em que o primeiro clique de redistribuir armou a confirmação. */
    private long redistArmado = LONGE;

    /**
     * Time of the previous frame in ms, 0 before the first frame; cliqueId and cliqueT remember
     * the last card click for double-click detection within 400 ms.
     */
    private long ultimo;
    private String cliqueId;
    private long cliqueT = LONGE;

    // --- dados de rede -------------------------------------------------------

    private LinhagemClienteEstado.Visao estado;

    // --- layout calculado: uma vez por quadro --------------------------------

    private RacialTreeLayout.Resultado R;
    /**
     * UI-space width and height, refreshed at the start of every frame before the layout is
     * computed.
     */
    private int W;
    private int H;

    // --- larguras medidas em cache (troca de fonte zera) ---------------------

    private final Map<String, Integer> larguras = new HashMap<>();
    /**
     * Font the width cache was filled with; a different font empties the cache.
     */
    private ResourceLocation fonteLarguras;

    // --- textos --------------------------------------------------------------

    private final LinhagemTextos T = LANG;

    /**
     * Text source shared with the rest of the package; t resolves a translation key with arguments
     * to a plain string and tem checks a key, and this screen reads it through T.
     */
    static final LinhagemTextos LANG = new LinhagemTextos() {
        @Override public String t(String chave, Object... args) {
            return Component.m_237110_(chave, args).getString();
        }

        @Override public boolean tem(String chave) {
            return Language.m_128107_().m_6722_(chave);
        }
    };

    /**
     * Selection inside a tree: traco true means the innate trait (path and node set to -1),
     * otherwise caminho and no name a card.
     */
    private record Sel(boolean traco, int caminho, int no) {
        static final Sel TRACO = new Sel(true, -1, -1);

        static Sel no(int caminho, int no) {
            return new Sel(false, caminho, no);
        }
    }

    /** Revelação de um nó recém-desbloqueado a partir de {@code de} (null = raiz), em {@code t0}. */
    private record Evento(int raca, int caminho, int no, int[] de, long t0) {
    }

    /**
     * Keystone awakening: race, path and the time aoSync confirmed it.
     */
    private record Ks(int raca, int caminho, long t0) {
    }

    /**
     * Unlock waiting for the server; antes is the unlocked mask at request time, so aoSync can
     * tell that the node was newly added, and t0 lets the frame drop it after 5 s.
     */
    private record Pendente(int raca, int caminho, int no, long antes, long t0) {
    }

    /** Vista resolvida: a árvore própria ou a leitura do compêndio. */
    private record Vista(int raca, long tomados, int total, boolean leitura,
                         int aba, Sel sel, boolean semPrestigio) {
    }

    /**
     * Opens on the Linhagem tab.
     */
    public RacialTreeScreen() {
        this(LINHAGEM);
    }

    // -------------------------------------------------------------------------
    // ciclo
    // -------------------------------------------------------------------------

    public RacialTreeScreen(int guiaInicial) {
        super(Component.m_237119_());
        // Any start value other than COMPENDIO falls back to LINHAGEM, so guia never holds 0 or 2.
        this.guia = guiaInicial == COMPENDIO ? COMPENDIO : LINHAGEM;
    }

    /**
     * Tells the base menu which tab to mark, derived from the current guia.
     */
    @Override
    protected MenuTabId activeTab() {
        return guia == COMPENDIO ? MenuTabId.COMPENDIO : MenuTabId.LINHAGEM;
    }

    /**
     * Handles only the two tabs this screen owns; returning false leaves any other id to the base
     * class.
     */
    @Override
    protected boolean trocarParaSubAba(MenuTabId id) {
        if (id == MenuTabId.LINHAGEM) {
            trocarGuia(LINHAGEM);
            return true;
        } else if (id == MenuTabId.COMPENDIO) {
            trocarGuia(COMPENDIO);
            return true;
        }
        return false;
    }

    @Override
    public Component m_142562_() {
        return Component.m_237115_("racial_tree.ui.titulo");
    }

    /**
     * The base call runs every time, but the rest runs once, guarded by iniciado, so repeated
     * calls keep selection and the animation clock; it captures the opening time, reads the cached
     * view, picks a suggested card when a tree exists and sends enviar(2, -1).
     */
    @Override
    protected void m_7856_() {
        super.m_7856_();
        if (this.iniciado) return;
        this.iniciado = true;
        this.aberto = agora();
        this.estado = LinhagemClienteEstado.visao();
        if (temArvore()) this.sel = sugerida(vistaPropria(), this.aba);
        LinhagemClienteEstado.enviar(2, -1);
    }

    /** Relógio em milissegundos. */
    private static long agora() {
        // nanoTime is monotonic, so differences of these values stay valid even if the wall clock
        // changes.
        return System.nanoTime() / 1_000_000L;
    }

    private static float clamp01(double v) {
        return (float) Math.max(0.0, Math.min(1.0, v));
    }

    /**
     * Ease-out curve on an input clamped to 0..1; for example 0.5 gives r = 0.5 and 1 - 0.125 =
     * 0.875, so most of the motion happens early.
     */
    private static float cubicOut(double x) {
        double r = 1.0 - Math.max(0.0, Math.min(1.0, x));
        return (float) (1.0 - r * r * r);
    }

    /**
     * User preference for reduced motion; when true most timed effects jump straight to their end
     * value.
     */
    private static boolean reduzido() {
        return ConfigManager.getUserConfig().isChampionsReducedMotion();
    }

    // cadeia de animação: retira uma fração da distância até o alvo a cada
    // quadro (independente de fps).
    private float anim(String id, float alvo, float dt, float taxa) {
        Float atual = this.anims.get(id);
        float v = atual == null ? alvo : atual;
        v += (alvo - v) * (float) (1.0 - Math.exp(-dt * taxa));
        if (Math.abs(v - alvo) < 0.002f) v = alvo;
        this.anims.put(id, v);
        return v;
    }

    /**
     * Plays a registered sound through LinhagemGuias.
     */
    private static void som(RegistryObject<SoundEvent> som) {
        LinhagemGuias.som(som.get());
    }

    private boolean temArvore() {
        return this.estado != null && this.estado.temArvore();
    }

    /**
     * Caches the cleaned text width per string; the cache is emptied when the theme font changes
     * or when it grows past 8000 entries, and an empty string is width 0 without measuring.
     */
    private int largura(String s) {
        ResourceLocation fonte = ChampionsMenuTheme.font();
        if (!fonte.equals(this.fonteLarguras) || this.larguras.size() > 8000) {
            this.larguras.clear(); // troca de fonte ou cache cheio
            this.fonteLarguras = fonte;
        }
        return this.larguras.computeIfAbsent(s,
                k -> s.isEmpty() ? 0 : f_96547_.m_92852_(ChampionsMenuTheme.clean(Component.m_237113_(s))));
    }

    // -------------------------------------------------------------------------
    // dados
    // -------------------------------------------------------------------------

    private String nomeRaca(int raca) {
        // Translation key built from the race's code in RacialTreeRules.RACAS, so raca must be a
        // valid index into that array.
        return T.t("racial_tree." + RacialTreeRules.RACAS[raca] + ".nome");
    }

    /**
     * Returns the path's translated name at index 0 and its role at index 1.
     */
    private String[] caminho(int raca, int i) {
        String base = "racial_tree.caminho." + RacialTreeRules.RACAS[raca] + "." + i;
        return new String[]{T.t(base + ".nome"), T.t(base + ".papel")};
    }

    private String nomeNo(int raca, int caminho, int no) {
        return T.t(RacialTreeRules.chaveLang(RacialTreeRules.RACAS[raca], caminho, no) + ".nome");
    }

    /** Milhar com ponto: `10000 -> 10.000`. */
    private static String milhar(long n) {
        String d = Long.toString(Math.abs(n));
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < d.length(); i++) {
            if (i > 0 && (d.length() - i) % 3 == 0) sb.append('.');
            sb.append(d.charAt(i));
        }
        return (n < 0 ? "-" : "") + sb;
    }

    // -------------------------------------------------------------------------
    // vistas e layout
    // -------------------------------------------------------------------------

    private Vista vista() {
        // Compendium tab, or no tree yet: a read-only view of compRaca with nothing taken and the
        // server's point total, or 14 points when no state has arrived.
        if (this.guia == COMPENDIO || !temArvore()) {
            return new Vista(this.compRaca, 0L, this.estado != null ? this.estado.pontosTotal() : 14, true, this.abaComp, this.selComp, false);
        }
        return vistaPropria();
    }

    /**
     * Reads estado without a null check, so callers only use it after temArvore() is true.
     */
    private Vista vistaPropria() {
        return new Vista(this.estado.raca(), this.estado.desbloqueadas(), this.estado.pontosTotal(), false, this.aba, this.sel, this.estado.semPrestigio());
    }

    /**
     * Builds the item shown in the detail and info panels; a trait selection uses itemTraco, and a
     * null selection counts as node 0 of the view's path.
     */
    private RacialTreeRules.Item itemAtual(Vista v) {
        String raca = RacialTreeRules.RACAS[v.raca()];
        if (v.sel() != null && v.sel().traco()) return RacialTreeRules.itemTraco(raca, T);
        int no = v.sel() == null ? 0 : v.sel().no();
        return RacialTreeRules.item(raca, v.aba(), no, v.tomados(), v.total(), v.leitura(),
                v.semPrestigio(), desligada(v.raca(), v.aba(), no), RacialTreeScreen::numeros, T);
    }

    /**
     * False when no state has arrived; otherwise asks the state whether this race's node key is
     * switched off.
     */
    private boolean desligada(int raca, int caminho, int no) {
        return this.estado != null && this.estado.desligada(raca, RacialTreeRules.chave(caminho, no));
    }

    /** Argumentos numéricos de {@code refId} no idioma atual do cliente. */
    static Object[] numeros(String refId) {
        // The client language is read inside a try, and any RuntimeException falls back to "en_us"
        // so numbers can still be formatted.
        String idioma;
        try {
            idioma = Minecraft.m_91087_().m_91102_().m_264236_();
        } catch (RuntimeException e) {
            idioma = "en_us"; // fora do cliente
        }
        return LinhagemNumeros.args(refId, idioma, LinhagemClienteEstado.numeros());
    }

    private RacialTreeLayout.Resultado calcularLayout(Vista v, LinhagemPincel p) {
        // The title always shows the player's own race when a tree exists, even in the compendium;
        // everything else in the input comes from the viewed race.
        int raca = temArvore() ? this.estado.raca() : v.raca();
        String tituloMaiusc = nomeRaca(raca).toUpperCase(Locale.ROOT);
        RacialTreeLayout.Entrada e = new RacialTreeLayout.Entrada();
        e.largura = this::largura;
        // For a given title scale this returns the measured title width and a height of round(8 ×
        // snapped scale) + 1.
        e.titulo = esc -> new int[]{p.larguraTitulo(tituloMaiusc, (float) esc),
                Math.round(8.0f * ChampionsTitleText.snap((float) esc)) + 1};
        e.traco = T.t("racial_tree." + RacialTreeRules.RACAS[raca] + ".traco.nome");
        e.prestigioPendente = this.estado != null && this.estado.prestigioPendente();
        e.guia = this.guia;
        e.aba = v.aba();
        e.caminhos = new String[4][];
        // Four paths and five nodes per path are fixed here, matching the loops in sugerida,
        // trilho and the key handler.
        for (int i = 0; i < 4; i++) e.caminhos[i] = caminho(v.raca(), i);
        e.nomes = new String[5];
        for (int no = 0; no < 5; no++) e.nomes[no] = nomeNo(v.raca(), v.aba(), no);
        e.item = itemAtual(v);
        // Small screens (under 300 UI pixels tall) use a plain 1.0 title scale instead of the
        // snapped 1.5.
        e.escTitulo = this.H < 300 ? 1.0 : ChampionsTitleText.snap(1.5f);
        e.nRacas = RacialTreeRules.RACAS.length;
        e.rot = rotulos();
        // The layout depends on W and H, so the frame method must set them before calling this.
        return RacialTreeLayout.calcular(this.W, this.H, e);
    }

    /** Rótulos traduzidos do layout. */
    private RacialTreeLayout.Rotulos rotulos() {
        // Translated labels for the layout, including two formatting callbacks for combined
        // requirements and the pending-prestige text.
        RacialTreeLayout.Rotulos a = new RacialTreeLayout.Rotulos();
        a.pr = T.t("racial_tree.ui.pontos");
        a.prCurto = T.t("racial_tree.ui.pontos.curto");
        a.ks = T.t("racial_tree.ui.keystones");
        a.ksCurto = T.t("racial_tree.ui.keystones.curto");
        a.tracoInato = T.t("racial_tree.ui.traco_inato");
        a.prestigio1 = T.t("racial_tree.ui.prestigio1");
        a.fundir = (s, s1) -> T.t("racial_tree.ui.req.fundido", s, s1);
        a.pvpNoTexto = (pendente, total) -> T.t("racial_tree.ui.pvp_no_texto", pendente, total);
        return a;
    }

    /** Primeiro nó disponível do caminho; senão a keystone, se tomada, ou o primeiro. */
    private static Sel sugerida(Vista v, int caminho) {
        for (int no = 0; no < 5; no++) {
            if (RacialTreeRules.estado(v.tomados(), caminho, no, v.total()) == RacialTreeRules.Estado.DISPONIVEL) {
                return Sel.no(caminho, no);
            }
        }
        return Sel.no(caminho, RacialTreeRules.tem(v.tomados(), caminho, 4) ? 4 : 0);
    }

    // -------------------------------------------------------------------------
    // quadro
    // -------------------------------------------------------------------------

    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float pt) {
        // The mouse is converted to UI space once, and every hit test and hover in this frame uses
        // these values.
        int mx = (int) Math.round(toUiX(mouseX));
        int my = (int) Math.round(toUiY(mouseY));
        beginUiScale(graphics);
        this.W = getUiWidth();
        this.H = getUiHeight();

        long agora = agora();
        // dt limitado: o primeiro quadro e pausas longas não saltam a animação.
        float dt = this.ultimo == 0 ? 0f : Math.min(0.05f, Math.max(0f, (agora - this.ultimo) / 1000f));
        this.ultimo = agora;

        if (mx != this.ultimoMx || my != this.ultimoMy) {
            this.teclado = false;
            this.ultimoMx = mx;
            this.ultimoMy = my;
        }
        // A pending unlock with no answer after 5 s is dropped so the button works again; reveal
        // events are dropped 1200 ms after they start.
        if (this.pendente != null && agora - this.pendente.t0() > 5000) this.pendente = null;
        this.eventos.removeIf(ev -> agora - ev.t0() > 1200);
        boolean reduzido = reduzido();

        LinhagemPincel p = new LinhagemPincel(graphics, getUiScale());
        Vista v = vista();
        // The layout is rebuilt every frame before hover is resolved, because alvoEm reads the
        // rectangles stored in R.
        this.R = calcularLayout(v, p);
        this.hover = isMenuTransitioning() ? null : alvoEm(mx, my);

        // At the base rate a particle cycle takes about 13.3 s; during the boost after a keystone
        // it runs four times as fast.
        this.fase += dt * 0.075 * (agora < this.boostAte && !reduzido ? 4 : 1);

        if (temArvore()) cabecalho(p, agora, dt, reduzido);
        LinhagemGuias.desenhar(graphics, this.W, this.H, this.guia, mx, my);
        if (this.R.racas != null) racasCompendio(p, dt);
        if (this.guia == LINHAGEM && !temArvore()) {
            aviso(p, agora, reduzido);
        } else {
            // Path-switch progress from 0 to 1 over 180 ms; vx moves the cards and rail 6 px in
            // trocaDir's direction at the start and 0 px at the end, and a pure cross-fade
            // (trocaDir 0) never moves.
            float caminho = reduzido ? 1f : cubicOut((agora - this.trocaT) / 180.0);
            int vx = Math.round(this.trocaDir * 6.0f * (1f - caminho));
            // Sections enter in order, 60, 100 and 140 ms after opening, dropping from 4, 6 and 8
            // px.
            desliza(p, agora, 0, 4, 60, reduzido, () -> subAbas(p, v, dt));
            desliza(p, agora, 0, 6, 100, reduzido, () -> p.comAlfa(caminho, () -> p.desloca(vx, 0, () -> {
                cartas(p, v, agora, dt, reduzido);
                trilho(p, v, agora, reduzido);
            })));
            desliza(p, agora, 0, 8, 140, reduzido, () -> {
                palco(p, v, agora, mx, my, reduzido);
                p.comAlfa(caminho, () -> {
                    detalhe(p, v, dt);
                    ficha(p, v, agora, dt);
                });
            });
            // The keystone title is drawn raised in z so it stays on top of the stage and cards.
            acima(graphics, () -> tituloKeystone(p, agora, reduzido));
        }
        dicas(p);

        // Widgets from the base class are drawn with the UI-space mouse so their hover matches the
        // scaled drawing.
        super.m_88315_(graphics, mx, my, pt); // widgets no espaço de UI
        if (this.toastTxt != null && agora - this.toastT < 2600) {
            acima(graphics, () -> toast(p, agora));
        }
        endUiScale(graphics);
    }

    /** Desenha acima do resto da tela (z +400). */
    private static void acima(GuiGraphics g, Runnable desenho) {
        // Pushes the pose, raises z by 400, runs the drawing and pops in finally, so an exception
        // cannot leave the stack unbalanced.
        g.m_280168_().m_85836_();
        g.m_280168_().m_252880_(0.0F, 0.0F, 400.0F);
        try {
            desenho.run();
        } finally {
            g.m_280168_().m_85849_();
        }
    }

    /** Cada seção entra à sua hora: começa invisível, deslocada em (dx,dy), e
     *  desliza até o lugar nos ~280 ms após o próprio {@code atraso}. */
    private void desliza(LinhagemPincel p, long agora, int dx, int dy, int atraso, boolean reduzido, Runnable desenho) {
        // For example with atraso 100 and 240 ms since opening, (240 - 100) / 280 = 0.5 gives a =
        // 0.875, so a 6 px drop shows as round(0.75) = 1 px at 87.5% alpha.
        float a = reduzido ? 1f : cubicOut((agora - this.aberto - atraso) / 280.0);
        p.comAlfa(a, () -> p.desloca(Math.round(dx * (1f - a)), Math.round(dy * (1f - a)), desenho));
    }

    // --- cabeçalho -----------------------------------------------------------

    private void cabecalho(LinhagemPincel p, long agora, float dt, boolean reduzido) {
        // Only called when a tree exists, so estado and the header rectangles in R.cab are
        // present.
        RacialTreeLayout.Cab c = this.R.cab;
        int raca = this.estado.raca();
        int cor = RacialTreeRules.COR[raca];

        // emblema + nome
        int[] e = c.emblema;
        p.plate(e[0], e[1], e[2], e[3], 3, 0xF0101B27);
        p.focusRing(e[0], e[1], e[2], e[3], 3, LinhagemPincel.alpha(cor, 0.75f));
        p.emblema(raca, e[0] + 3, e[1] + 3, e[2] - 6, true, 1.0f);
        p.titulo(nomeRaca(raca).toUpperCase(Locale.ROOT), c.tituloX, c.tituloY, (float) c.tituloEsc, 0xFFE4EDF3, 1.0f, cor);

        // traço inato - botão de seleção
        int[] t = c.tracoRect;
        // Trait button lights with hover, and an extra step when the trait is selected on the
        // Linhagem tab.
        float te = anim("traco", "traco".equals(this.hover) ? 1f : 0f, dt, 18f);
        boolean tracoSel = this.guia == LINHAGEM && this.sel != null && this.sel.traco();
        p.plate(t[0], t[1], t[2], t[3], 3, LinhagemPincel.alpha(0xFFEBC568, 0.1f + 0.08f * te + (tracoSel ? 0.08f : 0f)));
        p.focusRing(t[0], t[1], t[2], t[3], 3, LinhagemPincel.alpha(0xFFEBC568, tracoSel ? 0.95f : 0.4f + 0.45f * te));
        p.losango(t[0] + 5, t[1] + 3, 5, 0xFFEBC568);
        p.texto(c.tracoTexto, t[0] + 14, t[1] + 2, LinhagemPincel.mix(LinhagemPincel.clarear(0xFFEBC568, 0.25f), 0xFFE4EDF3, 0.35f * te), true, 0);

        // pontos
        long mask = this.estado.desbloqueadas();
        int total = this.estado.pontosTotal();
        // Remaining points are total minus what the unlocked mask cost.
        int gasto = RacialTreeRules.gasto(mask), restante = total - gasto;
        p.texto(c.prRotulo, c.prPos[0], c.prPos[1], 0xFF8C9DAC);
        for (int i = 0; i < c.pips.size(); i++) {
            int[] r = c.pips.get(i);
            // Pip i is lit while i is below the remaining points; pips at or beyond the total are
            // drawn only as outlines.
            float ceu = anim("pip:" + i, i < restante ? 1f : 0f, dt, reduzido ? 30f : 10f);
            if (i >= total) {
                p.focusRing(r[0], r[1], r[2], r[3], 0, LinhagemPincel.alpha(0xFF8C9DAC, 0.35f));
            } else {
                p.fill(r[0], r[1], r[0] + r[2], r[1] + r[3], LinhagemPincel.mix(LinhagemPincel.alpha(cor, 0.22f), cor, ceu));
                if (ceu > 0.01f) p.fill(r[0], r[1], r[0] + r[2], r[1] + 1, LinhagemPincel.alpha(0xFFFFFF, 0.35f * ceu));
            }
        }
        String prAtual = restante + "/" + total;
        int px = c.prValor[0], py = c.prValor[1];
        // A new counter text starts a swap; the very first value sets pvT to LONGE and pvVelho to
        // itself so nothing animates when the screen opens.
        if (this.pvNovo == null || !this.pvNovo.equals(prAtual)) {
            this.pvT = this.pvNovo == null ? LONGE : agora; // o primeiro valor não anima
            this.pvVelho = this.pvNovo == null ? prAtual : this.pvNovo;
            this.pvNovo = prAtual;
        }
        float u = reduzido ? 1f : cubicOut((agora - this.pvT) / 180.0);
        String vel = this.pvVelho, nov = this.pvNovo;
        // The clip is as wide as "14/14" plus 2, so both texts stay inside one box; the old text
        // rises 6 px and fades while the new one rises from 6 px below into place.
        p.recorte(px, py - 1, largura("14/14") + 2, 10, () -> {
            if (u < 1f) {
                p.desloca(0, -Math.round(6f * u), () -> p.comAlfa(1f - u, () -> p.texto(vel, px, py, 0xFFE4EDF3)));
            }
            p.desloca(0, Math.round(6f * (1f - u)), () -> p.comAlfa(u, () -> p.texto(nov, px, py, 0xFFE4EDF3)));
        });

        // keystones
        p.fill(c.sep[0], c.sep[1], c.sep[0] + 1, c.sep[1] + c.sep[3], LinhagemPincel.alpha(0xFF8C9DAC, 0.25f));
        p.texto(c.ksRotulo, c.ksPos[0], c.ksPos[1], 0xFF8C9DAC);
        // Count of keystones in the mask; diamond m is filled while m is below this count.
        int conquistadas = RacialTreeRules.keystones(mask);
        for (int m = 0; m < c.losangos.size(); m++) {
            int[] kz = c.losangos.get(m);
            float ke = anim("ksl:" + m, m < conquistadas ? 1f : 0f, dt, 10f);
            // a segunda keystone fica esmaecida enquanto o prestígio a trava
            boolean travada = m == 1 && c.prestigioTexto != null && conquistadas < 2;
            // Outline is dimmer for the locked second keystone.
            p.losangoContorno(kz[0], kz[1], kz[2], LinhagemPincel.alpha(0xFFEBC568, travada ? 0.25f : 0.55f));
            if (ke > 0.01f) {
                p.losango(kz[0] + 2, kz[1] + 2, kz[2] - 4, LinhagemPincel.alpha(0xFFEBC568, ke));
                p.halo(kz[0] + kz[2] / 2f, kz[1] + kz[2] / 2f, 7f, 7f, 0xFFEBC568, 0.25f * ke);
            }
        }
        if (c.prestigioTexto != null) p.texto(c.prestigioTexto, c.prestigioPos[0], c.prestigioPos[1], LinhagemPincel.alpha(0xFF8C9DAC, 0.85f));
    }

    // --- seleção de raça -----------------------------------------------------

    private void racasCompendio(LinhagemPincel p, float dt) {
        // One button per race in the compendium; the selected race is tinted with its colour and
        // the player's own race gets a line under its button.
        for (int i = 0; i < this.R.racas.length; i++) {
            int[] r = this.R.racas[i];
            String id = "raca:" + i;
            float hv = anim(id, id.equals(this.hover) ? 1f : 0f, dt, 18f);
            boolean sel = this.compRaca == i;
            int cor = RacialTreeRules.COR[i];
            p.plate(r[0], r[1], r[2], r[3], 3, sel ? LinhagemPincel.mix(0xF0101B27, cor, 0.22f) : LinhagemPincel.mix(0xD0101B27, 0xF02B4253, hv));
            p.emblema(i, r[0] + 2, r[1] + 2, r[2] - 4, true, sel ? 1.0f : 0.5f + 0.5f * hv);
            p.focusRing(r[0], r[1], r[2], r[3], 3, sel ? LinhagemPincel.alpha(cor, 0.95f) : LinhagemPincel.alpha(0xFFE4EDF3, 0.1f + 0.6f * hv));
            if (temArvore() && i == this.estado.raca()) {
                p.fill(r[0] + 3, r[1] + r[3] + 1, r[0] + r[2] - 3, r[1] + r[3] + 2, LinhagemPincel.alpha(0xFFE4EDF3, 0.55f));
            }
        }
    }

    /** Guia Linhagem sem árvore: aviso de carregando ou de árvore desligada. */
    private void aviso(LinhagemPincel p, long agora, boolean reduzido) {
        // The panel fills the area between the tabs and the layout's bottom y1; the text says
        // loading before any state arrives and switched-off when a state arrived without a tree.
        int ay = RacialTreeLayout.abaixoDasGuias(this.W, this.H);
        int aw = this.W - 2 * this.R.M;
        int ah = this.R.y1 - ay;
        desliza(p, agora, 0, 6, 60, reduzido, () -> {
            p.panel(this.R.M, ay, aw, ah, ACENTO);
            p.texto(T.t(this.estado == null ? "racial_tree.ui.carregando" : "racial_tree.ui.desligada"),
                    this.R.M + aw / 2, ay + ah / 2 - 4, this.estado == null ? 0xFF8C9DAC : 0xFFE4EDF3, true, 1);
        });
    }

    // --- árvore --------------------------------------------------------------

    private void subAbas(LinhagemPincel p, Vista v, float dt) {
        // Draws the four path tabs; the active one gets a solid underline and glow, while hovering
        // grows a partial underline from the left in proportion to the hover value.
        int cor = RacialTreeRules.COR[v.raca()];
        for (RacialTreeLayout.Sub s : this.R.sub) {
            String[] nomes = caminho(v.raca(), s.c);
            String id = "sub:" + s.c;
            float hv = anim(id, id.equals(this.hover) ? 1f : 0f, dt, 18f);
            boolean ativa = v.aba() == s.c;
            int[] r = s.rect;
            p.plate(r[0], r[1], r[2], r[3], 3, ativa
                    ? LinhagemPincel.alpha(cor, 0.16f)
                    : LinhagemPincel.alpha(0x192937, 0.55f + 0.30f * hv));
            if (ativa) {
                p.fill(r[0] + 3, r[1] + r[3] - 1, r[0] + r[2] - 3, r[1] + r[3], cor);
                p.halo(r[0] + r[2] / 2f, r[1] + r[3], r[2] * 0.45f, 4f, cor, 0.3f);
            } else if (hv > 0.01f) {
                p.fill(r[0] + 3, r[1] + r[3] - 1, r[0] + 3 + Math.round((r[2] - 6) * hv), r[1] + r[3], LinhagemPincel.alpha(cor, 0.6f * hv));
            }
            int[] n = s.numero;
            // Path numbers are shown 1..4 although paths are indexed 0..3.
            if (ativa) p.plate(n[0], n[1], n[2], n[3], 2, cor);
            else p.focusRing(n[0], n[1], n[2], n[3], 2, LinhagemPincel.alpha(0xFF8C9DAC, 0.6f + 0.3f * hv));
            p.texto(String.valueOf(s.c + 1), n[0] + 2, n[1] + 1, ativa ? 0xFF0B1218 : LinhagemPincel.mix(0xFF8C9DAC, 0xFFE4EDF3, hv));
            if (!s.soNumero) {
                p.texto(nomes[0], s.nome[0], s.nome[1], ativa ? LinhagemPincel.clarear(cor, 0.35f) : LinhagemPincel.mix(0xFF8C9DAC, 0xFFE4EDF3, 0.5f + 0.5f * hv), ativa, 0);
                if (s.papel != null) p.texto(nomes[1], s.papel[0], s.papel[1], LinhagemPincel.alpha(0xFF8C9DAC, ativa ? 0.95f : 0.7f));
            }
            for (int d = 0; d < s.pips.size(); d++) {
                int[] pi = s.pips.get(d);
                // Progress pips light only outside reading views and only for taken nodes; pip 4
                // is the keystone and uses the gold colour.
                boolean aceso = !v.leitura() && RacialTreeRules.tem(v.tomados(), s.c, d);
                p.fill(pi[0], pi[1], pi[0] + pi[2], pi[1] + pi[3], aceso
                        ? (d == 4 ? 0xFFEBC568 : cor)
                        : LinhagemPincel.alpha(0xFF8C9DAC, d == 4 ? 0.28f : 0.18f));
            }
        }
    }

    /** Evento em voo para o nó, ou null. */
    private Evento eventoDe(int raca, int caminho, int no) {
        // Returns the first match; aoSync removes any older event of a node before adding a new
        // one, so there is at most one per node.
        for (Evento e : this.eventos) {
            if (e.raca() == raca && e.caminho() == caminho && e.no() == no) return e;
        }
        return null;
    }

    /**
     * Draws the five cards of the current path, blending each card between locked, available and
     * active looks with the reveal progress em.
     */
    private void cartas(LinhagemPincel p, Vista v, long agora, float dt, boolean reduzido) {
        int cor = RacialTreeRules.COR[v.raca()];
        for (RacialTreeLayout.Carta cd : this.R.cartas) {
            int x = cd.rect[0], y = cd.rect[1], w = cd.rect[2], h = cd.rect[3];
            String id = "carta:" + cd.i;
            // Reading views use the LEITURA state for every card and never look up events.
            RacialTreeRules.Estado base = v.leitura() ? RacialTreeRules.Estado.LEITURA
                    : RacialTreeRules.estado(v.tomados(), v.aba(), cd.i, v.total());
            Evento e = v.leitura() ? null : eventoDe(v.raca(), v.aba(), cd.i);
            // com uma revelação em voo, a carta segue disponível até acender
            float em = base == RacialTreeRules.Estado.ATIVA ? 1f : 0f;
            // With an event in flight em goes 0→1 over 200 ms after a 300 ms wait (no wait with
            // reduced motion); at 400 ms after t0 it is 0.5.
            if (e != null) em = reduzido ? clamp01((agora - e.t0()) / 200.0) : clamp01((agora - e.t0() - 300) / 200.0);
            // While the reveal has not finished, the card keeps the available look even though the
            // mask already marks it active.
            RacialTreeRules.Estado st = e != null && em < 1f ? RacialTreeRules.Estado.DISPONIVEL : base;
            // && binds tighter than ||, so the card lights when hovered, or when focused while in
            // keyboard mode.
            float hv = anim(id, id.equals(this.hover) || id.equals(this.foco) && this.teclado ? 1f : 0f, dt, 18f);
            boolean sel = v.sel() != null && !v.sel().traco() && v.sel().no() == cd.i;
            boolean desl = desligada(v.raca(), v.aba(), cd.i);
            // Locked look covers blocked cards, cards lacking points, and cards switched off by
            // the server.
            boolean trava = st == RacialTreeRules.Estado.BLOQUEADA || st == RacialTreeRules.Estado.PONTOS || desl;
            boolean ativa = st == RacialTreeRules.Estado.ATIVA;

            int raio = cd.k ? 6 : 5;
            if (sel) p.halo(x + w / 2f, y + h / 2f, w * 0.85f, h * 0.75f, cor, 0.16f + 0.1f * em);
            if (em > 0f) p.halo(x + w / 2f, cd.icone[1] + 16, w * 0.6f, 26f, cor, 0.2f * em);
            p.plate(x, y, w, h, raio, LinhagemPincel.mix(
                    trava ? 0xD0111A23 : 0xEE16222E,
                    LinhagemPincel.mix(0xF0162230, cor, 0.16f), em));
            p.gradV(x + 2, y + 2, x + w - 2, y + h / 2, LinhagemPincel.alpha(trava ? 0x8C9DAC : cor, 0.06f + 0.04f * em), LinhagemPincel.alpha(cor, 0f));
            if (hv > 0.01f) p.plate(x, y, w, h, raio, LinhagemPincel.alpha(0xFFE4EDF3, 0.045f * hv));

            // glyph
            if (cd.k) p.losango(x + 6, y + 6, 5, trava ? LinhagemPincel.alpha(0xFFEBC568, 0.45f) : 0xFFEBC568);
            else p.texto(String.valueOf(cd.i + 1), x + 6, y + 5, LinhagemPincel.alpha(0xFF8C9DAC, 0.8f));
            // custo, ou um tique quando já ativa
            if (ativa) p.tique(cd.custo[0] - 7, cd.custo[1] + 2, LinhagemPincel.clarear(cor, 0.2f));
            else p.texto(T.t("racial_tree.ui.pr", RacialTreeRules.CUSTO[cd.i]), cd.custo[0], cd.custo[1] + 1, cd.k ? LinhagemPincel.alpha(0xFFEBC568, trava ? 0.55f : 1f) : LinhagemPincel.alpha(trava ? 0xFF8C9DAC : 0xFFE4EDF3, 0.8f), false, 2);

            // ícone, nome, barra de estado
            p.icone(v.raca(), v.aba(), cd.i, cd.icone[0], cd.icone[1], cd.icone[2], !trava,
                    trava ? 0.95f : st == RacialTreeRules.Estado.DISPONIVEL && em < 1f ? 0.88f : 1f);
            for (int l = 0; l < cd.nome.size(); l++) {
                RacialTreeLayout.NomeLinha L = cd.nome.get(l);
                p.texto(L.s, L.x, L.y, trava ? LinhagemPincel.alpha(0xFF8C9DAC, 0.9f) : cd.k ? LinhagemPincel.mix(0xFFE4EDF3, 0xFFEBC568, 0.35f) : 0xFFE4EDF3, !trava, 0);
            }

            int[] b = cd.estado;
            // A switched-off card always shows the switched-off label; a keystone short of points
            // under semPrestigio shows the prestige label instead; any other state gives an empty
            // label and no badge.
            String cela = desl ? T.t("racial_tree.ui.estado.desligada")
                        : switch (st) {
                            case ATIVA -> T.t("racial_tree.ui.estado.ativa");
                            case DISPONIVEL -> T.t("racial_tree.ui.estado.disponivel");
                            case PONTOS -> cd.k && v.semPrestigio() ? T.t("racial_tree.ui.prestigio1") : T.t("racial_tree.ui.estado.sem_pr");
                            case BLOQUEADA -> T.t("racial_tree.ui.estado.bloqueada");
                            default -> "";
                        };
            if (!cela.isEmpty()) {
                // Padding leaves room for the lock icon at +4 and text at +12 on locked badges;
                // the badge is centred in the layout's state box with floorDiv so odd gaps round
                // left.
                int lw = largura(cela) + (trava ? 16 : ativa ? 8 : 10);
                int bx = b[0] + Math.floorDiv(b[2] - lw, 2);
                if (desl) {
                    p.plate(bx, b[1], lw, b[3], 2, 0x70060A10);
                    p.cadeado(bx + 4, b[1] + 2, LinhagemPincel.alpha(0xFFEB9B7D, 0.8f));
                    p.texto(cela, bx + 12, b[1] + 2, LinhagemPincel.alpha(0xFFEB9B7D, 0.9f));
                } else if (ativa) {
                    p.plate(bx, b[1], lw, b[3], 2, cor);
                    p.texto(cela, bx + 4, b[1] + 2, 0xFF0B1218);
                } else if (st == RacialTreeRules.Estado.DISPONIVEL) {
                    p.plate(bx, b[1], lw, b[3], 2, LinhagemPincel.alpha(cor, 0.16f));
                    p.focusRing(bx, b[1], lw, b[3], 2, LinhagemPincel.alpha(cor, 0.7f));
                    p.texto(cela, bx + 5, b[1] + 2, LinhagemPincel.clarear(cor, 0.3f));
                } else {
                    p.plate(bx, b[1], lw, b[3], 2, 0x70060A10);
                    p.cadeado(bx + 4, b[1] + 2, st == RacialTreeRules.Estado.PONTOS ? LinhagemPincel.alpha(0xFFEBC568, 0.8f) : LinhagemPincel.alpha(0xFF8C9DAC, 0.85f));
                    p.texto(cela, bx + 12, b[1] + 2, st == RacialTreeRules.Estado.PONTOS ? LinhagemPincel.alpha(0xFFEBC568, 0.85f) : 0xFF8C9DAC);
                }
            }

            p.focusRing(x, y, w, h, raio, trava
                    ? LinhagemPincel.alpha(0xFF425562, 0.75f)
                    : LinhagemPincel.mix(LinhagemPincel.alpha(cor, 0.45f),
                    LinhagemPincel.alpha(LinhagemPincel.clarear(cor, 0.15f), 0.95f), em));
            if (cd.k) {
                float realce = trava ? 0.35f : 0.6f + 0.35f * em;
                p.focusRing(x - 2, y - 2, w + 4, h + 4, raio + 1, LinhagemPincel.alpha(0xFFEBC568, realce));
                p.focusRing(x - 4, y - 4, w + 8, h + 8, raio + 2, LinhagemPincel.alpha(0xFFEBC568, realce * 0.45f));
            }
            // A ring grows outward 10 px (16 px for the keystone) after the 300 ms wait and fades
            // over 500 ms (650 ms for the keystone).
            if (e != null && !reduzido) {
                // onda que se abre em volta da carta recém-desbloqueada
                float t = clamp01((agora - e.t0() - 300) / (cd.k ? 650.0 : 500.0));
                if (t > 0 && t < 1) {
                    int marg = Math.round((cd.k ? 16 : 10) * cubicOut(t));
                    p.somando(() -> p.focusRing(x - marg, y - marg, w + 2 * marg, h + 2 * marg, raio + Math.round(marg / 2f), LinhagemPincel.alpha(LinhagemPincel.clarear(cor, 0.3f), 0.75f * (1f - t))));
                }
            }
            // Keystones get a wider gap around the selection ring so it clears their two gold halo
            // rings.
            int g = cd.k ? 6 : 2; // a keystone ganha margem maior no aro
            if (sel) {
                // anel duplo para a seleção
                p.focusRing(x - g, y - g, w + 2 * g, h + 2 * g, raio + 1, LinhagemPincel.alpha(LinhagemPincel.clarear(cor, 0.35f), 0.95f));
                p.focusRing(x - g - 1, y - g - 1, w + 2 * g + 2, h + 2 * g + 2, raio + 2, LinhagemPincel.alpha(LinhagemPincel.clarear(cor, 0.35f), 0.95f));
            } else if (hv > 0.01f) {
                p.focusRing(x - g, y - g, w + 2 * g, h + 2 * g, raio + 1, LinhagemPincel.alpha(0xFFE4EDF3, 0.85f * hv));
            }
        }
    }

    /** Rasteriza a polilinha em pontos de 1 px, sem repetir as junções. */
    static int[][] pontosTrilho(int[][] visual) {
        List<int[]> saida = new ArrayList<>();
        for (int seg = 1; seg < visual.length; seg++) {
            int ax = visual[seg - 1][0], ay = visual[seg - 1][1];
            int bx = visual[seg][0], by = visual[seg][1];
            int passos = Math.max(Math.abs(bx - ax), Math.abs(by - ay));
            int inicio = seg == 1 ? 0 : 1;
            for (int t = inicio; t <= passos; t++) {
                saida.add(new int[]{ax + (int) Math.round(((double) (bx - ax) * t) / Math.max(1, passos)),
                        ay + (int) Math.round(((double) (by - ay) * t) / Math.max(1, passos))});
            }
        }
        return saida.toArray(new int[0][]);
    }

    /** Trilho do caminho: trechos entre os nós e os postes. */
    private void trilho(LinhagemPincel p, Vista v, long agora, boolean reduzido) {
        int cor = RacialTreeRules.COR[v.raca()];
        RacialTreeLayout.Trilho trilho = this.R.trilho;
        IntPredicate aceso = n -> n < 0 || !v.leitura() && RacialTreeRules.tem(v.tomados(), v.aba(), n);

        for (RacialTreeLayout.Trecho s : trilho.trilhos) {
            int[][] pts = pontosTrilho(s.pts);
            Evento e = v.leitura() ? null : eventoDe(v.raca(), v.aba(), s.para);
            // o trecho que leva ao nó recém-desbloqueado a partir do seu pai
            boolean novo = e != null && (s.de < 0 ? e.de() == null : e.de() != null && e.de()[1] == s.de);
            // Segment states: leitura in reading views, aceso when both ends are taken, livre when
            // the start is taken and the end available, apagado otherwise.
            String estadoS = v.leitura() ? "leitura" : aceso.test(s.de) && aceso.test(s.para) ? "aceso"
                    : aceso.test(s.de) && RacialTreeRules.estado(v.tomados(), v.aba(), s.para, v.total()) == RacialTreeRules.Estado.DISPONIVEL ? "livre" : "apagado";
            // A new segment fills over 300 ms from the event time; any other segment counts as
            // full.
            float ch = novo ? reduzido ? 1f : clamp01((agora - e.t0()) / 300.0) : 1f;
            // While the target node's reveal is in flight, other lit segments into it look free,
            // so only the segment from the real parent fills.
            if (e != null && !novo && estadoS.equals("aceso")) estadoS = "livre";
            if (novo && ch < 1f) estadoS = "enchendo";

            // Base colour drawn under every point; the lit state gets none here because its
            // full-strength points are drawn next.
            int premul = switch (estadoS) {
                case "leitura" -> LinhagemPincel.alpha(cor, 0.3f);
                case "livre", "enchendo" -> LinhagemPincel.alpha(cor, 0.32f);
                case "apagado" -> LinhagemPincel.alpha(0xFF8C9DAC, 0.22f);
                default -> 0;
            };
            if (premul != 0) for (int[] pt : pts) p.fill(pt[0], pt[1], pt[0] + 1, pt[1] + 1, premul);
            if (!estadoS.equals("aceso") && !estadoS.equals("enchendo")) continue;

            // A filling segment draws only the first ch fraction of its points, so the fill runs
            // from the start node toward the end node.
            int n = Math.round(pts.length * (estadoS.equals("enchendo") ? ch : 1f));
            p.emLote(() -> {
                for (int k = 0; k < n; k++) {
                    int px = pts[k][0], py = pts[k][1];
                    p.fill(px, py, px + 1, py + 1, LinhagemPincel.alpha(cor, 0.92f));
                    p.luz(px, py - 1, px + 1, py, LinhagemPincel.alpha(cor, 0.2f));
                    p.luz(px, py + 1, px + 1, py + 2, LinhagemPincel.alpha(cor, 0.2f));
                }
            });
            // ponta luminosa do trecho que está enchendo
            if (estadoS.equals("enchendo") && n > 0) {
                int px = pts[n - 1][0], py = pts[n - 1][1];
                p.halo(px + 0.5f, py + 0.5f, 7f, 7f, cor, 0.85f);
                p.luz(px - 1, py - 1, px + 2, py + 2, LinhagemPincel.alpha(LinhagemPincel.clarear(cor, 0.5f), 0.6f));
            }
            if (estadoS.equals("aceso") && !reduzido) {
                // faíscas curtas correndo pelo trecho aceso
                double base = (agora / 1000.0 * 14.0) % 18.0;
                p.emLote(() -> {
                    for (double d = base; d < pts.length; d += 18.0) {
                        for (int k = 0; k < 4; k++) {
                            int idx = (int) Math.floor(d) - k;
                            if (idx < 0 || idx >= pts.length) continue;
                            p.luz(pts[idx][0], pts[idx][1], pts[idx][0] + 1, pts[idx][1] + 1,
                                    LinhagemPincel.alpha(LinhagemPincel.clarear(cor, 0.45f), 0.55f * (1f - k / 4f)));
                        }
                    }
                });
            }
        }

        // postes
        for (int no = 0; no < 5; no++) {
            // Node 4's post is a gold diamond and the others are 3 px squares; posts are never lit
            // in reading views.
            int px = trilho.pontos[no][0], py = trilho.pontos[no][1];
            boolean acesoN = aceso.test(no) && !v.leitura();
            if (no == 4) {
                p.losango(px - 3, py - 3, 7, acesoN ? 0xFFEBC568 : LinhagemPincel.alpha(0xFFEBC568, 0.4f));
                if (acesoN) p.halo(px, py, 6f, 6f, 0xFFEBC568, 0.3f);
            } else {
                p.fill(px - 1, py - 1, px + 2, py + 2, acesoN ? LinhagemPincel.clarear(cor, 0.2f) : LinhagemPincel.alpha(0xFF8C9DAC, 0.45f));
                if (acesoN) p.halo(px + 0.5f, py + 0.5f, 5f, 5f, cor, 0.3f);
            }
        }
    }

    // --- palco ---------------------------------------------------------------

    private void palco(LinhagemPincel p, Vista v, long agora, int mx, int my, boolean reduzido) {
        // Draws the stage: floor grid, ground line, keystone flash, rising particles, and either
        // the race emblem and name (reading) or the player model.
        int x = this.R.palco[0], y = this.R.palco[1], w = this.R.palco[2], h = this.R.palco[3];
        int cor = RacialTreeRules.COR[v.raca()];
        RacialTreeRules.Item it = this.R.item;
        // The warm particle colour is used only when the shown item is an active keystone of the
        // player's own tree.
        boolean despertada = !v.leitura() && it != null && it.k() && it.estado() == RacialTreeRules.Estado.ATIVA;
        p.panel(x, y, w, h, ACENTO);

        p.gradV(x + 8, y + 8, x + w - 8, y + h - 8, 0x122C6382, 0x2C6382);
        int cx = x + w / 2;
        // linha do chão onde o personagem pisa
        int forma = y + h - Math.max(11, Math.min(h - 40, 13));

        // linhas horizontais do chão, mais juntas perto da base
        for (int i = 1; i < 5; i++) {
            // Lines at 2, 8, 18 and 32 px above the floor (2·i²), each a little brighter, skipped
            // when too near the top.
            int ly = forma - i * i * 2;
            if (ly > y + 20) p.fill(x + 8, ly, x + w - 8, ly + 1, LinhagemPincel.alpha(ACENTO, 0.035f + i * 0.012f));
        }

        // linhas em perspectiva abrindo para baixo
        for (int ext = -2; ext <= 2; ext++) {
            for (int j = 0; j < 30; j++) {
                // Five rays spread 8 px per step at the top and widen by 0.34 px per row over 30
                // rows, clipped to the panel interior.
                int mxx = cx + (int) Math.round(ext * (8.0 + j * 0.34));
                if (mxx <= x + 8 || mxx >= x + w - 8 || forma - 30 + j <= y + 8) continue;
                p.fill(mxx, forma - 30 + j, mxx + 1, forma - 29 + j, LinhagemPincel.alpha(ACENTO, 0.07f));
            }
        }

        p.fill(cx - w / 4, forma, cx + w / 4, forma + 1, LinhagemPincel.alpha(cor, 0.45f));
        p.halo(cx, forma, w * 0.4f, 6f, cor, 0.45f);

        // clarão do palco ao despertar uma keystone
        if (this.ks != null && this.ks.raca() == v.raca() && !v.leitura()) {
            // Flash starts 300 ms after the keystone event, ramps up over 120 ms, then fades out
            // over the next 700 ms.
            double dk = (agora - this.ks.t0() - 300) / 1000.0;
            float acende = dk < 0 ? 0f : dk < 0.12 ? (float) (dk / 0.12) : 1f - clamp01((dk - 0.12) / 0.7);
            if (acende > 0) p.plate(x + 1, y + 1, w - 2, h - 2, 3, LinhagemPincel.alpha(cor, (reduzido ? 0.1f : 0.16f) * acende));
        }

        // partículas subindo
        for (int i = 0; i < 7; i++) {
            // Seven particles are offset in phase by 0.143 each, spread across the width by the
            // fractional part of i × 0.381966, and fade in and out with sin(πt) as they rise.
            double t = (this.fase + i * 0.143) % 1.0;
            float warm = despertada ? 1f : 0f;
            int px = x + 10 + (int) Math.floor((w - 20) * ((i * 0.381966) % 1.0));
            int py = forma - 3 - (int) Math.floor(t * Math.max(1, forma - y - 16));
            p.fill(px, py, px + 1, py + 2, LinhagemPincel.alpha(warm > 0.5f ? LinhagemPincel.clarear(cor, 0.3f) : ACENTO,
                    (float) (Math.sin(t * Math.PI) * (warm > 0.5f ? 0.3 : 0.2))));
        }

        if (v.leitura()) {
            // no compêndio o palco mostra o emblema e o nome da raça
            int esc = Math.min(32, Math.min(w - 20, h - 34));
            String nome = nomeRaca(v.raca()).toUpperCase(Locale.ROOT);
            int oy = y + Math.max(6, Math.floorDiv(forma - y - esc - 16, 2));
            p.plate(cx - esc / 2 - 3, oy - 3, esc + 6, esc + 6, 4, 0xF0101B27);
            p.focusRing(cx - esc / 2 - 3, oy - 3, esc + 6, esc + 6, 4, LinhagemPincel.alpha(cor, 0.8f));
            p.emblema(v.raca(), cx - esc / 2, oy, esc, true, 1.0f);
            // The name uses title scale 1.5 when it fits the panel, else 1.0, and wraps at the
            // panel width divided by the snapped scale.
            float escN = p.larguraTitulo(nome, 1.5f) <= w - 10 ? 1.5f : 1.0f;
            List<String> nomeL = RacialTreeLayout.quebrar(this::largura, nome,
                    (int) Math.floor((w - 10) / ChampionsTitleText.snap(escN)), 0);
            int altL = Math.round(8f * ChampionsTitleText.snap(escN)) + 2;
            for (int li = 0; li < nomeL.size(); li++)
                p.titulo(nomeL.get(li), cx - p.larguraTitulo(nomeL.get(li), escN) / 2,
                        oy + esc + 6 + li * altL, escN, 0xFFE4EDF3, 1.0f, cor);
        } else {
            // Model scale is 16/0.9375 times the smallest of (floor height - 8)/35, (width - 8)/26
            // and 3.2, at least 8, then passed through getAdjustedModelScale; it is clipped to the
            // stage interior.
            int escala = getAdjustedModelScale(Math.max(8, Math.round(Math.min((forma - y - 8) / 35.0f, Math.min((w - 8) / 26.0f, 3.2f)) * 16.0f / 0.9375f)));
            p.recorte(x + 1, y + 1, w - 2, h - 2, () -> personagem(p.g, cx, forma, escala, mx, my));
        }
    }

    /** Desenha o jogador no palco, olhando para o mouse. */
    private void personagem(GuiGraphics g, int cx, int forma, int escala, float mx, float my) {
        // Nothing is drawn when there is no local player.
        LivingEntity p = Minecraft.m_91087_().f_91074_;
        if (p == null) return;
        // atan of the mouse offset divided by 40 keeps the turn angles bounded however far the
        // mouse is.
        float rx = (float) Math.atan((forma - my) / 40.0f);
        float ry = (float) Math.atan((cx - mx) / 40.0f);
        Quaternionf corpo = new Quaternionf().rotateZ((float) Math.PI);
        Quaternionf cabeca = new Quaternionf().rotateX(rx * 20f * (float) Math.PI / 180f);
        corpo.mul(cabeca);
        // The player's five rotation values are saved here and put back in the finally block, so
        // the world view is not left turned toward the menu mouse.
        float gbCorpo = p.f_20883_, giroCorpo = p.m_146908_(), arfo = p.m_146909_();
        float pgbCorpo = p.f_20886_, pgbCabeca = p.f_20885_;
        // 180° turns the model to face the viewer; ry and rx then add at most about ±31° of body
        // turn, ±63° of head yaw and ±31° of pitch.
        p.f_20883_ = 180f + ry * 20f;
        p.m_146922_(180f + ry * 40f);
        p.m_146926_(-rx * 20f);
        p.f_20885_ = p.m_146908_(); p.f_20886_ = p.m_146908_();
        // a rotação original volta mesmo se o desenho falhar
        g.m_280168_().m_85836_();
        // Raised by 150 in z so the model draws in front of the stage panel.
        g.m_280168_().m_85837_(0, 0, 150);
        try {
            MenuFadeContext.runOpaque(() -> InventoryScreen.m_280432_(g, cx, forma, escala, corpo, cabeca, p));
        } finally {
            g.m_280168_().m_85849_();
            p.f_20883_ = gbCorpo; p.m_146922_(giroCorpo); p.m_146926_(arfo);
            p.f_20886_ = pgbCorpo; p.f_20885_ = pgbCabeca;
        }
    }

    // --- detalhe -------------------------------------------------------------

    /** Separa a linha em blocos de espaços e palavras. */
    private static final Pattern PALAVRAS =
            Pattern.compile("\\s+|\\S+");

    /**
     * Counts capitals including the accented Portuguese ones, which Character-based checks
     * elsewhere would not limit to this set.
     */
    private static final String MAIUSCULAS = "ABCDEFGHIJKLMNOPQRSTUVWXYZÁÉÍÓÚÂÊÔÃÕÇ";

    /** Palavra em destaque: contém dígito ou é toda maiúscula com ao menos 3 letras maiúsculas. */
    private static boolean palavraForte(String w) {
        for (int i = 0; i < w.length(); i++) if (Character.isDigit(w.charAt(i))) return true;
        int mai = 0;
        for (int i = 0; i < w.length(); i++) if (MAIUSCULAS.indexOf(w.charAt(i)) >= 0) mai++;
        return mai >= 3 && w.equals(w.toUpperCase(Locale.ROOT));
    }

    /** Painel com o título e a descrição rolável do item selecionado. */
    private void detalhe(LinhagemPincel p, Vista v, float dt) {
        // Draws the detail panel: title lines, then the description clipped to the view box and
        // scrolled by corpo, then a scrollbar when the text is taller than the box.
        RacialTreeLayout.Detalhe d = this.R.detalhe;
        int cor = RacialTreeRules.COR[v.raca()];
        RacialTreeRules.Item it = this.R.item;
        // Keystones and the trait use the gold frame, other items the race colour.
        p.panel(d.rect[0], d.rect[1], d.rect[2], d.rect[3], it != null && (it.k() || it.traco()) ? 0xFFEBC568 : cor);
        if (it == null) return;

        int corT = it.k() || it.traco() ? 0xFFEBC568 : cor;
        for (RacialTreeLayout.NomeLinha L : d.titulo) {
            if (this.R.compacto) p.texto(L.s, L.x, L.y, LinhagemPincel.clarear(corT, 0.3f), true, 0);
            else p.titulo(L.s, L.x, L.y, 1.5f, 0xFFE4EDF3, 1.0f, corT);
        }

        int[] vr = d.vista;
        // Scroll range is the text height minus the view height; clamping the target here undoes
        // wheel overshoot and adapts when the text changes.
        int folga = Math.max(0, d.altura - vr[3]);
        this.corpoAlvo = Math.max(0, Math.min(folga, this.corpoAlvo));
        // Eases the offset at rate 18 and snaps once within 0.3 px, the same scheme as anim.
        this.corpo += (this.corpoAlvo - this.corpo) * (float) (1.0 - Math.exp(-dt * 18f));
        if (Math.abs(this.corpo - this.corpoAlvo) < 0.3f) this.corpo = this.corpoAlvo;
        int off = Math.round(this.corpo);

        p.recorte(vr[0], vr[1], vr[2], vr[3], () -> {
            for (int i = 0; i < d.linhas.size(); i++) {
                RacialTreeLayout.DetalheLinha ln = d.linhas.get(i);
                // Lines are 10 px apart; a line more than 9 px outside the view is skipped since
                // the clip would hide it anyway.
                int ly = vr[1] + i * 10 - off;
                if (ly < vr[1] - 9 || ly > vr[1] + vr[3] - 9) continue;
                if (!ln.s.isEmpty()) {
                    if (ln.forte) p.texto(ln.s, vr[0], ly, 0xFFE4EDF3, true, 0);
                    else {
                        // destaque por palavra: números e siglas em claro
                        int px = vr[0];
                        Matcher mm = PALAVRAS.matcher(ln.s);
                        while (mm.find()) {
                            String w = mm.group();
                            p.texto(w, px, ly, palavraForte(w) ? 0xFFE4EDF3 : 0xFF8C9DAC);
                            px += largura(w);
                        }
                    }
                }
            }
        });

        if (folga > 0) { // barra de rolagem
            // Thumb height is view² / text height, at least 8; a 60 px view over 120 px of text
            // gives 30 px, and its position follows off / folga.
            int bh = Math.max(8, Math.round((float) (vr[3] * vr[3]) / d.altura));
            int by = vr[1] + Math.round((float) ((vr[3] - bh) * off) / folga);
            p.fill(vr[0] + vr[2] - 1, vr[1], vr[0] + vr[2], vr[1] + vr[3], LinhagemPincel.alpha(0xFF8C9DAC, 0.15f));
            p.fill(vr[0] + vr[2] - 2, by, vr[0] + vr[2], by + bh, LinhagemPincel.alpha(cor, 0.7f));
        }
    }

    // --- ficha ---------------------------------------------------------------

    private boolean botaoAtivo(RacialTreeRules.Item it) {
        // The unlock button is inactive while a request is waiting, which also hides it from hit
        // testing.
        return it != null && it.botao().ativo() && this.pendente == null;
    }

    /**
     * Draws the info panel's label/value lines, the unlock button with its hover and glow, and the
     * redistribute button when the layout has one.
     */
    private void ficha(LinhagemPincel p, Vista v, long agora, float dt) {
        RacialTreeLayout.Ficha f = this.R.ficha;
        int cor = RacialTreeRules.COR[v.raca()];
        RacialTreeRules.Item it = this.R.item;
        p.panel(f.rect[0], f.rect[1], f.rect[2], f.rect[3], cor);
        if (it == null) return;

        String rCusto = T.t("racial_tree.ui.info.custo");
        for (RacialTreeLayout.FichaLinha l : f.linhas) {
            // valorX < 0 = linha sem rótulo
            if (l.valorX < 0) { p.texto(l.s, l.pos[0], l.pos[1], 0xFFE4EDF3); continue; }
            if (l.rotulo != null) p.texto(l.rotulo, l.pos[0], l.pos[1], 0xFF8C9DAC);
            // The cost line is found by its translated label and shown in gold for keystones.
            boolean destaque = l.rotulo != null && l.rotulo.equals(rCusto);
            p.texto(l.s, l.valorX, l.pos[1], destaque && it.k() ? 0xFFEBC568 : 0xFFE4EDF3);
        }
        int[] r = f.botao;
        RacialTreeRules.Botao b = it.botao();
        boolean ativo = botaoAtivo(it);
        float hv = anim("botao", ativo && ("botao".equals(this.hover) || "botao".equals(this.foco) && this.teclado) ? 1f : 0f, dt, 18f);
        int bc = it.k() || it.traco() ? 0xFFEBC568 : cor;
        p.button(r[0], r[1], r[2], r[3], hv, b.sel(), ativo, bc);
        if (ativo) {
            p.plate(r[0], r[1], r[2], r[3], Math.min(4, r[3] / 3), LinhagemPincel.alpha(bc, 0.07f + 0.06f * hv));
            p.halo(r[0] + r[2] / 2f, r[1] + r[3], r[2] * 0.45f, 5f, bc, 0.25f + 0.2f * hv);
        }
        int bw = largura(b.texto());
        // A selected button leaves 10 px for the tick before its text, and the pair is centred
        // together.
        int tw = (b.sel() ? 10 : 0) + bw;
        int bx = r[0] + Math.floorDiv(r[2] - tw, 2);
        int by = r[1] + Math.floorDiv(r[3] - 8, 2);
        if (b.sel()) p.tique(bx, by + 1, bc);
        p.texto(b.texto(), bx + (b.sel() ? 10 : 0), by, ativo ? 0xFFE4EDF3 : b.sel() ? LinhagemPincel.clarear(bc, 0.2f) : LinhagemPincel.alpha(0xFF8C9DAC, 0.75f), ativo || b.sel(), 0);

        if (f.redist != null) redistribuir(p, f.redist, dt, agora);
    }

    /** Botão de redistribuir: o primeiro clique arma, o segundo em até 4 s confirma. */
    private void redistribuir(LinhagemPincel p, int[] r, float dt, long agora) {
        // The button only reacts when points have been spent; it stays armed for 4 s after the
        // first click.
        boolean tocado = temArvore() && RacialTreeRules.gasto(this.estado.desbloqueadas()) > 0;
        boolean armado = tocado && agora - this.redistArmado < 4000;
        float hv = anim("redist", tocado && "redist".equals(this.hover) ? 1f : 0f, dt, 18f);
        p.plate(r[0], r[1], r[2], r[3], 3, tocado ? LinhagemPincel.mix(0x60192937, 0xC02B4253, hv) : 0x40131F2A);
        p.focusRing(r[0], r[1], r[2], r[3], 3, LinhagemPincel.alpha(0xFFEB9B7D, armado ? 0.95f : tocado ? 0.35f + 0.5f * hv : 0.15f));
        // Shows the zeni cost formatted by milhar once respecs is nonzero, otherwise the free
        // label.
        String info = this.estado != null && this.estado.respecs() != 0
                ? T.t("racial_tree.ui.redistribuir.zeni", milhar(this.estado.respecZeni()))
                : T.t("racial_tree.ui.redistribuir.gratis");
        int ity = r[1] + Math.floorDiv(r[3] - 8, 2);
        p.texto(T.t(armado ? "racial_tree.ui.redistribuir.confirmar" : "racial_tree.ui.redistribuir"),
                r[0] + 5, ity, tocado ? 0xFFEB9B7D : LinhagemPincel.alpha(0xFFEB9B7D, 0.4f));
        p.texto(info, r[0] + r[2] - 5, ity, tocado ? 0xFF8C9DAC : LinhagemPincel.alpha(0xFF8C9DAC, 0.45f), false, 2);
    }

    // --- despertar -----------------------------------------------------------

    private void tituloKeystone(LinhagemPincel p, long agora, boolean reduzido) {
        // Shown only on the Linhagem tab for the player's own race and the path that was awakened,
        // and only once the layout has cards.
        if (this.ks == null || this.guia != LINHAGEM || !temArvore() || this.ks.raca() != this.estado.raca() || this.ks.caminho() != this.aba || this.R.cartas == null) return;
        // Starts 380 ms after the event and lasts 2000 ms: fade-in over the first 200 ms, full
        // until 1600 ms, then fade-out over the last 400 ms.
        long u = agora - this.ks.t0() - 300 - 80;
        if (u < 0 || u > 2000) return;
        // entra em 200 ms, fica e some nos últimos 400 ms
        float alpha = u < 200 ? cubicOut(u / 200.0) : u > 1600 ? 1f - (u - 1600) / 400f : 1f;
        int dy = reduzido ? 0 : Math.round(6f * (1f - cubicOut(u / 200.0)));
        int cor = RacialTreeRules.COR[this.estado.raca()];
        String t = T.t("racial_tree.ui.keystone_despertada");
        float esc = 2.0f;
        int lt = p.larguraTitulo(t, esc);
        int pt = Math.round(8f * ChampionsTitleText.snap(esc));
        // Box is the title width plus 16 and the title height plus 20, centred on the screen and
        // on the stage's top edge, dropping 6 px into place unless motion is reduced.
        int cx = this.W / 2, py = pt + 20, pw = lt + 16;
        int fy = this.R.palco[1] - py / 2 + 4 + dy;
        p.comAlfa(alpha, () -> {
            p.plate(cx - pw / 2, fy - 4, pw, py, 4, LinhagemPincel.alpha(0x101B27, 0.88f));
            p.focusRing(cx - pw / 2, fy - 4, pw, py, 4, LinhagemPincel.alpha(0xFFEBC568, 0.6f));
        });
        p.titulo(t, cx - lt / 2, fy, esc, 0xFFE4EDF3, alpha, cor);
        String nomeKs = nomeNo(this.estado.raca(), this.ks.caminho(), 4);
        p.comAlfa(alpha, () -> p.texto(nomeKs, cx, fy + pt + 4, 0xFFEBC568, true, 1));
    }

    // --- base + toast --------------------------------------------------------

    private void dicas(LinhagemPincel p) {
        // Hint row along the bottom; each key is a small plate followed by its translated label,
        // and the mouse entry is a drawn icon instead of text.
        if (this.R.dicasY == null) return;
        int y = this.R.dicasY;
        int x = this.R.M;
        for (String[] d : new String[][]{{"ESC", "voltar"}, {"mouse", "selecionar"}, {"← →", "passiva"}, {"Q E", "caminho"}, {"TAB", "guia"}, {"ENTER", "desbloquear"}}) {
            if (d[0].equals("mouse")) {
                // ícone de mouse desenhado à mão
                p.plate(x, y - 2, 11, 12, 2, 0xD5192937);
                p.fill(x + 3, y, x + 8, y + 7, 0xFF8C9DAC);
                p.fill(x + 5, y, x + 6, y + 3, 0xFF0B1218);
                p.fill(x + 3, y + 3, x + 8, y + 4, 0xFF0B1218);
                x += 15;
            } else {
                int w = largura(d[0]) + 6;
                p.plate(x, y - 2, w, 12, 2, 0xD5192937);
                p.texto(d[0], x + 3, y, 0xFF8C9DAC);
                x += w + 4;
            }
            String r = T.t("racial_tree.ui.dica." + d[1]);
            p.texto(r, x, y, 0xFF5E6E7C);
            x += largura(r) + 12;
        }
    }

    /**
     * Fades in over the first 8% of 2600 ms (about 208 ms) and out over the last 15% (390 ms).
     */
    private void toast(LinhagemPincel p, long agora) {
        float u = (agora - this.toastT) / 2600f;
        float fade = u < 0.08f ? u / 0.08f : u > 0.85f ? (1f - u) / 0.15f : 1f;
        String s = this.toastTxt;
        int w = largura(s) + 16;
        p.comAlfa(fade, () -> {
            p.plate((this.W - w) / 2, 60, w, 16, 3, 0xF0101B27);
            p.focusRing((this.W - w) / 2, 60, w, 16, 3, LinhagemPincel.alpha(ACENTO, 0.5f));
            p.texto(s, this.W / 2, 64, 0xFFE4EDF3, false, 1);
        });
    }

    /**
     * Shows a translated key as a toast starting now.
     */
    private void aviso(String chave) {
        this.toastTxt = T.t(chave);
        this.toastT = agora();
    }

    // -------------------------------------------------------------------------
    // rede
    // -------------------------------------------------------------------------

    /** Chega uma visão nova do servidor: confirma ou recusa o pedido pendente. */
    void aoSync(LinhagemClienteEstado.Visao visao) {
        LinhagemClienteEstado.Visao anterior = this.estado;
        this.estado = visao;
        long agora = agora();
        // The suspended toast appears only when the flag turns on, not on every sync while it
        // stays on.
        if (visao.suspensa() && (anterior == null || !anterior.suspensa())) {
            aviso("racial_tree.ui.suspensa");
        }
        if (this.pendente != null) {
            // confirmado só se o nó pedido passou a constar na máscara
            Pendente t = this.pendente;
            // Confirmed only if the race matches and the node is in the new mask but was not in
            // the mask captured at request time.
            boolean gravou = visao.temArvore() && visao.raca() == t.raca()
                    && RacialTreeRules.tem(visao.desbloqueadas(), t.caminho(), t.no())
                    && !RacialTreeRules.tem(t.antes(), t.caminho(), t.no());
            // A confirmation with a nonzero result falls into the failure branch; with result 0
            // but no confirmation, the request stays until the 5 s timeout.
            if (gravou && visao.resultado() == 0) {
                // a nova substitui qualquer evento anterior do nó
                this.eventos.removeIf(ev -> ev.raca() == t.raca() && ev.caminho() == t.caminho() && ev.no() == t.no());
                // The reveal grows from the node's parent in the old mask, so the rail fill starts
                // at that parent.
                this.eventos.add(new Evento(t.raca(), t.caminho(), t.no(),
                        RacialTreeRules.pai(t.antes(), t.caminho(), t.no()), agora));
                // A keystone starts the stage flash and title and speeds the particles for 1.3 s.
                if (t.no() == 4) {
                    this.ks = new Ks(t.raca(), t.caminho(), agora);
                    this.boostAte = agora + 300 + 1000;
                }
                som(MainSounds.CONFIRM_MENU);
                this.pendente = null;
            } else if (visao.resultado() != 0) {
                // Only result codes 1 to 6 have a toast text; any other nonzero code just plays
                // the error sound.
                if (visao.resultado() >= 1 && visao.resultado() <= 6) {
                    aviso("racial_tree.ui.resultado." + visao.resultado());
                }
                som(MainSounds.PIP_MENU);
                this.pendente = null;
            }
        }
        // contador de respecs subiu: a árvore foi redistribuída
        if (anterior != null && visao.respecs() > anterior.respecs()) {
            this.eventos.clear();
            this.ks = null;
            this.redistArmado = LONGE;
            som(MainSounds.SWITCH_OFF);
            aviso("racial_tree.ui.redistribuida");
            if (visao.temArvore()) this.sel = sugerida(vistaPropria(), this.aba);
        }
        // A race change resets path and selection, because indices into the old tree would point
        // at the wrong cards.
        if (anterior != null && anterior.raca() != visao.raca()) {
            this.aba = 0;
            this.sel = null; // referenciaria a árvore velha
            this.eventos.clear();
            this.ks = null;
        }
        // Fills the selection the first time a tree arrives, and after the race reset above.
        if (this.sel == null && visao.temArvore()) this.sel = sugerida(vistaPropria(), this.aba);
    }

    // -------------------------------------------------------------------------
    // entrada
    // -------------------------------------------------------------------------

    private static boolean dentro(int[] r, double x, double y) {
        // Half-open box test: the right and bottom edges are outside, and a null rectangle is
        // never hit.
        return r != null && x >= r[0] && x < r[0] + r[2] && y >= r[1] && y < r[1] + r[3];
    }

    /** Id do elemento sob o ponto, ou null. */
    private String alvoEm(double mx, double my) {
        // Hit order is tabs, trait button, race buttons, path tabs, cards, stage, unlock button,
        // then redistribute; the first match wins, and null is returned before the first layout.
        if (this.R == null) return null;
        int g = LinhagemGuias.clique(this.W, this.H, mx, my);
        if (g >= 0) return "guia:" + g;
        if (temArvore() && dentro(this.R.cab.tracoRect, mx, my)) return "traco";
        if (this.R.racas != null) {
            for (int i = 0; i < this.R.racas.length; i++) if (dentro(this.R.racas[i], mx, my)) return "raca:" + i;
        }
        // sem árvore a guia Linhagem só mostra o aviso
        if (this.R.sub == null || this.guia == LINHAGEM && !temArvore()) return null;
        for (RacialTreeLayout.Sub s : this.R.sub) if (dentro(s.rect, mx, my)) return "sub:" + s.c;
        for (RacialTreeLayout.Carta cd : this.R.cartas) if (dentro(cd.rect, mx, my)) return "carta:" + cd.i;
        if (dentro(this.R.palco, mx, my)) return "palco";
        // The unlock button is hit only when active, so clicks on a disabled button find nothing.
        if (botaoAtivo(this.R.item) && dentro(this.R.ficha.botao, mx, my)) return "botao";
        if (this.R.ficha.redist != null && dentro(this.R.ficha.redist, mx, my)) return "redist";
        return null;
    }

    /** Troca a seleção da vista atual e zera a rolagem do detalhe. */
    private void setSel(Sel novo) {
        // Writes the selection of whichever view is shown and jumps the detail scroll to the top
        // without easing.
        if (this.guia == COMPENDIO || !temArvore()) this.selComp = novo; else this.sel = novo;
        this.corpoAlvo = 0;
        this.corpo = 0;
    }

    /**
     * Wraps the path with floorMod, so -1 becomes 3 and 4 becomes 0; a zero dir is derived from
     * whether the new index is higher, then the new path gets a suggested selection.
     */
    private void trocarCaminho(int novo, int dir) {
        Vista antes = vista();
        novo = Math.floorMod(novo, 4);
        if (novo == antes.aba()) return;
        if (this.guia == COMPENDIO || !temArvore()) this.abaComp = novo; else this.aba = novo;
        this.trocaT = agora();
        this.trocaDir = dir != 0 ? dir : novo > antes.aba() ? 1 : -1;
        setSel(sugerida(vista(), novo));
        som(MainSounds.UI_MENU_SWITCH);
    }

    /**
     * Tabs 0 and 2 open another screen; for 1 and 3 it switches in place with a pure cross-fade
     * and clears hover and detail scroll.
     */
    private void trocarGuia(int novo) {
        if (novo == this.guia) return;
        // as guias 0 e 2 são outras telas
        if (novo == TECNICAS || novo == 2) {
            som(MainSounds.UI_MENU_SWITCH);
            switchMenu(LinhagemGuias.tela(novo));
            return;
        }
        this.guia = novo;
        this.trocaT = agora();
        this.trocaDir = 0; // cross-fade puro
        this.hover = null;
        this.corpoAlvo = 0;
        this.corpo = 0;
        som(MainSounds.UI_MENU_SWITCH);
    }

    /** Pede o nó ao servidor só se estiver disponível e não desligado. */
    private void desbloquear(int caminho, int no) {
        if (this.guia != LINHAGEM || !temArvore() || this.pendente != null) return;
        long mask = this.estado.desbloqueadas();
        if (RacialTreeRules.estado(mask, caminho, no, this.estado.pontosTotal()) != RacialTreeRules.Estado.DISPONIVEL) {
            som(MainSounds.PIP_MENU);
            return;
        }
        if (desligada(this.estado.raca(), caminho, no)) {
            som(MainSounds.PIP_MENU);
            aviso("racial_tree.ui.resultado.6");
            return;
        }
        // Records the mask before the request so aoSync can tell the node was newly added.
        this.pendente = new Pendente(this.estado.raca(), caminho, no, mask, agora());
        LinhagemClienteEstado.enviar(0, RacialTreeRules.chave(caminho, no));
    }

    /**
     * Two-step reset: a click more than 4 s after the last arming only arms and plays a sound; a
     * click within 4 s sends the reset and disarms.
     */
    private void redistribuirAgora() {
        if (!temArvore() || RacialTreeRules.gasto(this.estado.desbloqueadas()) == 0) return;
        long agora = agora();
        som(MainSounds.PIP_MENU);
        if (agora - this.redistArmado >= 4000) {
            this.redistArmado = agora; // primeira passada: só arma
            return;
        }
        this.redistArmado = LONGE;
        // With no previous respecs the reset goes out as enviar(1, -1); otherwise the state's
        // command string is passed to the player's connection and a toast says it was requested.
        if (this.estado.respecs() == 0) {
            LinhagemClienteEstado.enviar(1, -1);
        } else {
            // respecs pagos passam pelo comando do servidor
            LocalPlayer lp = Minecraft.m_91087_().f_91074_;
            if (lp != null) lp.f_108617_.m_246623_(this.estado.comando());
            aviso("racial_tree.ui.redistribuir.pedido");
        }
    }

    /**
     * Dispatches a hit-test id to its action; ids carry the index after the prefix, parsed with
     * Integer.parseInt.
     */
    private void ativar(String id) {
        if (id == null) return;
        if (id.startsWith("guia:")) { trocarGuia(Integer.parseInt(id.substring(5))); return; }
        if (id.equals("traco")) {
            // Switches straight to the own tree's trait, setting guia directly without the sound
            // and fade of trocarGuia.
            this.guia = LINHAGEM;
            this.sel = Sel.TRACO;
            this.corpoAlvo = 0;
            this.corpo = 0;
            som(MainSounds.PIP_MENU);
            return;
        }
        // Clicking the stage selects the trait in whichever view is shown.
        if (id.equals("palco")) {
            setSel(Sel.TRACO);
            som(MainSounds.PIP_MENU);
            return;
        }
        if (id.equals("redist")) { redistribuirAgora(); return; }
        if (id.equals("botao")) {
            // Always targets the player's own path and selection, since the button only comes
            // alive on the Linhagem tab.
            if (this.sel != null && !this.sel.traco()) desbloquear(this.aba, this.sel.no());
            return;
        }
        // Picking another compendium race restarts at path 0, node 0, with a cross-fade.
        if (id.startsWith("raca:")) {
            int r = Integer.parseInt(id.substring(5));
            if (r == this.compRaca) return;
            this.compRaca = r;
            this.abaComp = 0;
            this.selComp = Sel.no(0, 0);
            this.trocaT = agora();
            this.trocaDir = 0;
            this.corpoAlvo = 0;
            this.corpo = 0;
            som(MainSounds.UI_MENU_SWITCH);
            return;
        }
        if (id.startsWith("sub:")) { trocarCaminho(Integer.parseInt(id.substring(4)), 0); return; }
        if (id.startsWith("carta:")) {
            int no = Integer.parseInt(id.substring(6));
            // duplo clique na mesma carta pede o desbloqueio
            long agora = agora();
            // A second click on the same card within 400 ms counts as a double click.
            boolean duplo = id.equals(this.cliqueId) && agora - this.cliqueT < 400;
            this.cliqueId = id;
            this.cliqueT = agora;
            // In the compendium a double click only selects, since unlocking is only for the own
            // tree.
            if (duplo && this.guia == LINHAGEM) {
                desbloquear(this.aba, no);
                return;
            }
            setSel(Sel.no(vista().aba(), no));
            som(MainSounds.PIP_MENU);
        }
    }

    @Override
    public boolean m_6375_(double mx, double my, int button) {
        // The base class gets the press first; during menu transitions presses are swallowed, and
        // only the left button is tracked here.
        if (super.m_6375_(mx, my, button)) return true;
        if (isMenuTransitioning()) return true;
        if (button != 0) return false;
        // o clique só ativa ao soltar sobre o mesmo alvo
        this.pressionado = alvoEm(toUiX(mx), toUiY(my));
        return this.pressionado != null;
    }

    @Override
    public boolean m_6348_(double mx, double my, int button) {
        String r = this.pressionado;
        this.pressionado = null;
        // Activates only when the release is over the same id as the press, so dragging off a
        // target cancels the click.
        if (button == 0 && r != null && !isMenuTransitioning() && r.equals(alvoEm(toUiX(mx), toUiY(my)))) {
            ativar(r);
            return true;
        }
        return super.m_6348_(mx, my, button);
    }

    @Override
    public boolean m_6050_(double mx, double my, double vd) {
        // Over the detail view each wheel notch moves the scroll target by 20 px (up for positive
        // vd) unless the Screen.m_96639_() check holds; detalhe clamps the target on the next
        // frame.
        if (this.R != null && this.R.detalhe != null && !Screen.m_96639_()) {
            int[] vr = this.R.detalhe.vista;
            if (dentro(vr, toUiX(mx), toUiY(my))) {
                // roda para cima recua
                this.corpoAlvo += vd > 0 ? -20 : 20;
                return true;
            }
        }
        return super.m_6050_(mx, my, vd);
    }

    @Override
    public boolean m_7933_(int key, int scan, int mods) {
        // TAB cycles tabs (direction chosen by Screen.m_96638_()) even without a tree; the other
        // keys pass to the base class on the Linhagem tab without a tree.
        if (isMenuTransitioning()) return super.m_7933_(key, scan, mods);
        if (key == GLFW.GLFW_KEY_TAB) { trocarGuia(LinhagemGuias.proxima(this.guia, Screen.m_96638_())); return true; }
        if (this.guia != COMPENDIO && !temArvore()) return super.m_7933_(key, scan, mods);
        Vista v = vista();
        switch (key) {
            // Keys 1 to 4 pick paths 0 to 3; Q and E step backward and forward with wrap-around.
            case GLFW.GLFW_KEY_1, GLFW.GLFW_KEY_2, GLFW.GLFW_KEY_3, GLFW.GLFW_KEY_4 -> trocarCaminho(key - GLFW.GLFW_KEY_1, 0);
            case GLFW.GLFW_KEY_E, GLFW.GLFW_KEY_Q -> {
                int d = key == GLFW.GLFW_KEY_E ? 1 : -1;
                trocarCaminho(v.aba() + d, d);
            }
            case GLFW.GLFW_KEY_LEFT, GLFW.GLFW_KEY_RIGHT -> {
                // sem nó selecionado, parte de antes do primeiro
                this.teclado = true;
                // From no selection or the trait, -1 plus the step gives node 0 going right, and
                // going left clamps to 0 too; the result is kept within 0..4.
                int no = v.sel() == null || v.sel().traco() ? -1 : v.sel().no();
                no = Math.max(0, Math.min(4, no + (key == GLFW.GLFW_KEY_RIGHT ? 1 : -1)));
                setSel(Sel.no(v.aba(), no));
                this.foco = "carta:" + no;
                som(MainSounds.PIP_MENU);
            }
            case GLFW.GLFW_KEY_ENTER, GLFW.GLFW_KEY_KP_ENTER, GLFW.GLFW_KEY_SPACE -> {
                // Unlocks the selected card of the player's own tree; on the compendium tab these
                // keys do nothing but are still consumed.
                if (this.guia == LINHAGEM && this.sel != null && !this.sel.traco()) {
                    desbloquear(this.aba, this.sel.no());
                }
            }
            // Unhandled keys go to the base class and report its answer instead of true.
            default -> { return super.m_7933_(key, scan, mods); }
        }
        return true;
    }
}

/*
 * Client-only menu screen that shows one race's tree of four paths with five nodes each. It shows
 * either the player's own tree, where nodes can be unlocked and points redistributed, or a
 * read-only compendium view of any race. Each frame, m_88315_ builds a Vista from the synced
 * server state and asks RacialTreeLayout for every rectangle. It then both draws from that layout
 * and hit-tests the cursor against it, so drawing, hover and clicks agree. Input resolves a target
 * id such as "carta:2" and routes it through ativar, which sends requests through
 * LinhagemClienteEstado and records a Pendente. aoSync later takes the new server view, confirms
 * or rejects that request and starts the unlock animations, all timed by millisecond stamps
 * compared with agora().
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

@OnlyIn(Dist.CLIENT)
public class RacialTreeScreen extends BaseMenuScreen {

    /**
     * Tab indices; the tab kept in guia is compared against these.
     */
    public static final int LINHAGEM = 1;
    public static final int COMPENDIO = 3;

    /**
     * Tab index 0, one of the two indices that trocarGuia hands to another screen instead of
     * showing here.
     */
    public static final int TECNICAS = 0;

    /** Cor de acento dos painéis. */
    private static final int ACENTO = 0xFF94CFE2;

    // Instante bem no passado: as animações começam já concluídas.
    private static final long LONGE = Long.MIN_VALUE >> 2;

    /**
     * Text source for every label; the constructor always sets it to LANG.
     */
    private final LinhagemTextos textos;

    /**
     * Tab shown. The constructor only sets LINHAGEM or COMPENDIO, while trocarGuia copies any
     * index it gets other than 0 and 2.
     */
    private int guia;

    /**
     * Selected path (0 to 3) of the player's own tree; aoSync resets it to 0 when the synced race
     * changes.
     */
    private int aba;

    /**
     * Selected node or trait of the own tree. It stays null until a tree exists, and m_7856_ or
     * aoSync then fill it with sugerida.
     */
    private Sel sel;

    /**
     * Race index shown in the compendium; it starts at 4 and changes only through a "raca:" click.
     */
    private int compRaca = 4;

    /**
     * Compendium path, kept apart from aba so browsing another race never moves the player's own
     * path.
     */
    private int abaComp;

    /**
     * Compendium selection; reset to the first node of path 0 whenever another race is picked.
     */
    private Sel selComp = Sel.no(0, 0);

    /**
     * Time of the last path or tab change. Starting at LONGE makes t - trocaT huge, so the slide
     * reads as finished. LONGE is Long.MIN_VALUE shifted right by two, which keeps that
     * subtraction within long range.
     */
    private long trocaT = LONGE;

    /**
     * Slide direction of the cards on a path change, -1, 0 or 1, multiplied by 6 px in render.
     */
    private int trocaDir;

    /**
     * Id of the target under the cursor this frame, as returned by alvoEm; null while the menu is
     * transitioning.
     */
    private String hover;

    /**
     * Card id reached with the arrow keys; it counts as hovered only while teclado is true.
     */
    private String foco;

    /**
     * Target id where the left button went down; the release only activates if the cursor is still
     * on the same id.
     */
    private String pressionado;

    /**
     * Set by the arrow keys and cleared as soon as the mouse moves, so keyboard focus and mouse
     * hover do not highlight together.
     */
    private boolean teclado;

    /**
     * Current value of each smoothed animation, keyed by ids such as "pip:3" or "carta:1"; see
     * anim.
     */
    private final Map<String, Float> anims = new HashMap<>();

    /**
     * Confirmed unlocks still animating; render drops each one 1200 ms after its t0.
     */
    private final List<Evento> eventos = new ArrayList<>();

    /**
     * Latest keystone (node 4) unlock, driving the stage wave and the overlay title; cleared on
     * redistribution or race change.
     */
    private Ks ks;

    /**
     * Phase of the rising stage particles, advanced by dt each frame and used modulo 1.
     */
    private double fase;

    /**
     * Until this time the particle phase advances four times faster.
     */
    private long boostAte = LONGE;

    /**
     * Scroll offset of the detail text as drawn, easing toward corpoAlvo.
     */
    private float corpo;

    /**
     * Requested scroll offset; detalhe clamps it to the scrollable range, and a new selection sets
     * it to 0.
     */
    private float corpoAlvo;

    /**
     * Time the screen was first set up; the staggered entry in desliza counts from it.
     */
    private long aberto;

    /**
     * Guards m_7856_, which can run again after the first setup, so the open time, state and
     * selection are taken only once.
     */
    private boolean iniciado;

    /**
     * Toast text; shown for 2600 ms after toastT.
     */
    private String toastTxt;

    private long toastT = LONGE;

    /**
     * Last cursor position in UI units. Starting at Integer.MIN_VALUE makes the first frame count
     * as a move.
     */
    private int ultimoMx = Integer.MIN_VALUE;

    private int ultimoMy = Integer.MIN_VALUE;

    /**
     * Counter text before the last change, sliding out.
     */
    private String pvVelho;

    /**
     * Counter text currently shown, sliding in.
     */
    private String pvNovo;

    /**
     * Time pvNovo last changed. It is LONGE for the first value, which then shows at rest.
     */
    private long pvT = LONGE;

    /**
     * Unlock request sent and not yet answered. While set, the action button is inactive and
     * desbloquear refuses new requests; render drops it after 5 s.
     */
    private Pendente pendente;

    /**
     * Time of the first redistribute click; a second click within 4000 ms confirms.
     */
    private long redistArmado = LONGE;

    /**
     * Time of the previous frame, 0 before the first one, used to derive dt.
     */
    private long ultimo;

    /**
     * Card id and time of the last card click, for double-click detection.
     */
    private String cliqueId;

    private long cliqueT = LONGE;

    /**
     * Latest server view; null until one arrives, which shows the loading notice.
     */
    private LinhagemClienteEstado.Visao estado;

    /** Recalculado a cada frame. É daqui que nascem hover, clique e desenho. */
    private RacialTreeLayout.Resultado layout;

    /**
     * Width and height in UI units, refreshed at the start of each frame before the layout is
     * built.
     */
    private int larguraTela;

    private int alturaTela;

    /**
     * Selection: either the trait (traco true, c and i at -1) or node i of path c.
     */
    private record Sel(boolean traco, int c, int i) {
        static final Sel TRACO = new Sel(true, -1, -1);

        static Sel no(int c, int i) {
            return new Sel(false, c, i);
        }
    }

    /**
     * Desbloqueio confirmado, animado a partir de {@code t0}; {@code de} é o pai
     * de onde o trilho enche.
     */
    private record Evento(int raca, int c, int i, int[] de, long t0) {
    }

    /** Keystone recém-desperta, para o título e a onda do palco. */
    private record Ks(int raca, int c, long t0) {
    }

    /**
     * Unlock request in flight. antes is the unlocked set when it was sent, so aoSync can tell
     * that the node lit up because of this request; t0 drives the 5 s expiry.
     */
    private record Pendente(int raca, int c, int i, long antes, long t0) {
    }

    /** O que a tela mostra: a árvore própria ou a do compêndio, em modo leitura. */
    private record Vista(int raca, long tomados, int total, boolean leitura, int aba, Sel sel, boolean semPrestigio) {
    }

    /**
     * Text source backed by the client language: t fills a key's arguments, and tem checks whether
     * the current language defines the key.
     */
    final static LinhagemTextos LANG = new LinhagemTextos() {
        @Override
        public String t(String chave, Object... args) {
            return Component.m_237110_(chave, args).getString();
        }

        @Override
        public boolean tem(String chave) {
            return Language.m_128107_().m_6722_(chave);
        }
    };

    /**
     * Opens on the own-tree tab.
     */
    public RacialTreeScreen() {
        this(LINHAGEM);
    }

    /**
     * Any value other than COMPENDIO falls back to LINHAGEM.
     */
    public RacialTreeScreen(int guia) {
        super(Component.m_237119_());
        this.textos = LANG;
        this.guia = guia == COMPENDIO ? COMPENDIO : LINHAGEM;
    }

    @Override
    protected MenuTabId activeTab() {
        return MenuTabId.SKILLS;
    }

    @Override
    public Component m_142562_() {
        return Component.m_237115_("racial_tree.ui.titulo");
    }

    /**
     * The base setup always runs, but the rest only once. It records the open time for the entry
     * animations, takes the current view, picks a suggested selection if a tree exists and sends
     * request code 2.
     */
    @Override
    protected void m_7856_() {
        super.m_7856_();
        if (iniciado) {
            return;
        }
        iniciado = true;
        aberto = agora();
        estado = LinhagemClienteEstado.visao();
        if (temArvore()) {
            sel = sugerida(vistaPropria(), aba);
        }
        LinhagemClienteEstado.enviar(2, -1);
    }

    /**
     * Milliseconds from System.nanoTime, so these stamps only mean something when subtracted from
     * each other.
     */
    private static long agora() {
        return System.nanoTime() / 1_000_000L;
    }

    /**
     * Clamps to [0, 1] and narrows to float; used for progress values such as (t - t0) / 200.
     */
    private static float clamp01(double v) {
        return (float) Math.max(0.0, Math.min(1.0, v));
    }

    /** Ease-out cúbico: começa rápido e assenta. */
    private static float cubicOut(double x) {
        // Example: x = 0.5 gives t = 0.5 and 1 - 0.125 = 0.875. Inputs outside [0, 1] are clamped,
        // so a negative elapsed time yields 0.
        double t = 1.0 - Math.max(0.0, Math.min(1.0, x));
        return (float) (1.0 - t * t * t);
    }

    /**
     * User's reduced-motion setting; when true, most animations jump straight to their end state.
     */
    private static boolean reduzido() {
        return ConfigManager.getUserConfig().isChampionsReducedMotion();
    }

    /**
     * Aproxima o valor guardado em {@code id} do alvo, com taxa {@code k} por segundo.
     */
    private float anim(String id, float alvo, float dt, float k) {
        // Exponential smoothing that does not depend on frame rate, and an id with no stored value
        // starts at its target. Example: from 0 toward 1 with dt = 0.05 and k = 18, the step is 1
        // - e^-0.9 ≈ 0.593, so the value becomes 0.593. Once within 0.002 of the target, it snaps
        // onto it.
        Float a0 = anims.get(id);
        float a = a0 == null ? alvo : a0;
        float v = a + (alvo - a) * (float) (1.0 - Math.exp(-dt * k));
        if (Math.abs(v - alvo) < 0.002f) {
            v = alvo;
        }
        anims.put(id, v);
        return v;
    }

    /**
     * Plays the registered sound through LinhagemGuias.
     */
    private static void som(RegistryObject<SoundEvent> s) {
        LinhagemGuias.som(s.get());
    }

    // ------------------------------------------------------------------
    // Dados. Nada aqui sabe desenhar.

    private boolean temArvore() {
        // True only with a synced view that carries a tree.
        return estado != null && estado.temArvore();
    }

    /**
     * Larguras de texto em cache, refeito quando a fonte muda ou o cache cresce demais.
     */
    private ResourceLocation fonteLarguras;

    /**
     * Text width in pixels, cached per string. The cache is dropped when the menu font changes or
     * it passes 8000 entries; an empty string is 0 without measuring.
     */
    private int largura(String s) {
        ResourceLocation f = ChampionsMenuTheme.font();
        if (!f.equals(fonteLarguras) || larguras.size() > 8000) {
            larguras.clear();
            fonteLarguras = f;
        }
        Integer w = larguras.get(s);
        if (w == null) {
            larguras.put(s, w = s.isEmpty() ? 0 : f_96547_.m_92852_(ChampionsMenuTheme.clean(
                    Component.m_237113_(s))));
        }
        return w;
    }

    /**
     * Backing cache for largura, valid only for fonteLarguras.
     */
    private final Map<String, Integer> larguras = new HashMap<>();

    /**
     * Localised race name, keyed by the race's id in RacialTreeRules.RACAS.
     */
    private String nomeRaca(int raca) {
        return textos.t("racial_tree." + RacialTreeRules.RACAS[raca] + ".nome");
    }

    /**
     * Name and role of path c of a race, in that order.
     */
    private String[] caminho(int raca, int c) {
        String b = "racial_tree.caminho." + RacialTreeRules.RACAS[raca] + "." + c;
        return new String[]{textos.t(b + ".nome"), textos.t(b + ".papel")};
    }

    private String nomeNo(int raca, int c, int i) {
        return textos.t(RacialTreeRules.chaveLang(RacialTreeRules.RACAS[raca], c, i) + ".nome");
    }

    /**
     * Groups digits in threes with dots. A dot goes before index i when the digits after it are a
     * multiple of three. Example: 1234567 gives "1.234.567" and -1000 gives "-1.000".
     */
    private static String milhar(long v) {
        String s = Long.toString(Math.abs(v));
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < s.length(); i++) {
            if (i > 0 && (s.length() - i) % 3 == 0) {
                b.append('.');
            }
            b.append(s.charAt(i));
        }
        return (v < 0 ? "-" : "") + b;
    }

    /**
     * Read-only compendium view when on the compendium tab or without a tree. It shows no node as
     * taken and uses the synced point total, or 14 before any sync.
     */
    private Vista vista() {
        if (guia == COMPENDIO || !temArvore()) {
            return new Vista(compRaca, 0L, estado != null ? estado.pontosTotal() : 14, true, abaComp, selComp, false);
        }
        return vistaPropria();
    }

    /**
     * Needs estado non-null with a tree; callers check temArvore first.
     */
    private Vista vistaPropria() {
        return new Vista(estado.raca(), estado.desbloqueadas(), estado.pontosTotal(), false, aba, sel, estado.semPrestigio());
    }

    /**
     * Item for the detail and info panels: the trait when selected, otherwise node i of the shown
     * path, or node 0 when nothing is selected.
     */
    private RacialTreeRules.Item itemAtual(Vista v) {
        String id = RacialTreeRules.RACAS[v.raca()];
        if (v.sel() != null && v.sel().traco()) {
            return RacialTreeRules.itemTraco(id, textos);
        }
        int i = v.sel() == null ? 0 : v.sel().i();
        return RacialTreeRules.item(id, v.aba(), i, v.tomados(), v.total(), v.leitura(),
                v.semPrestigio(), desligada(v.raca(), v.aba(), i),
                RacialTreeScreen::numeros, textos);
    }

    /**
     * Se o servidor desligou este nó para a raça.
     */
    private boolean desligada(int raca, int c, int i) {
        // False before the first sync.
        return estado != null && estado.desligada(raca, RacialTreeRules.chave(c, i));
    }

    /**
     * Os parâmetros que a descrição pede, formatados no idioma do cliente.
     */
    static Object[] numeros(String chave) {
        // Client language code, falling back to "en_us" if the lookup throws; the values
        // themselves come from the synced table in LinhagemClienteEstado.
        String idioma;
        try {
            idioma = Minecraft.m_91087_().m_91102_().m_264236_();
        } catch (RuntimeException e) {
            idioma = "en_us";
        }
        return LinhagemNumeros.args(chave, idioma, LinhagemClienteEstado.numeros());
    }

    /**
     * Localised strings handed to the layout, including two formatters for combined requirements
     * and PvP notes.
     */
    private RacialTreeLayout.Rotulos rotulos() {
        RacialTreeLayout.Rotulos r = new RacialTreeLayout.Rotulos();
        r.pr = textos.t("racial_tree.ui.pontos");
        r.prCurto = textos.t("racial_tree.ui.pontos.curto");
        r.ks = textos.t("racial_tree.ui.keystones");
        r.ksCurto = textos.t("racial_tree.ui.keystones.curto");
        r.tracoInato = textos.t("racial_tree.ui.traco_inato");
        r.prestigio1 = textos.t("racial_tree.ui.prestigio1");
        r.fundir = (custo, req) -> textos.t("racial_tree.ui.req.fundido", custo, req);
        r.pvpNoTexto = (e, pvp) -> textos.t("racial_tree.ui.pvp_no_texto", e, pvp);
        return r;
    }

    /**
     * Builds the layout input. The header names the player's own race whenever there is a tree,
     * even while the compendium shows another. Title measuring is passed as a function so the
     * layout can try scales, and the title scale drops to 1.0 on screens under 300 units tall.
     */
    private RacialTreeLayout.Resultado calcularLayout(Vista v, LinhagemPincel p) {
        int racaCab = temArvore() ? estado.raca() : v.raca();
        String nome = nomeRaca(racaCab).toUpperCase(Locale.ROOT);
        RacialTreeLayout.Entrada e = new RacialTreeLayout.Entrada();
        e.largura = this::largura;
        e.titulo = esc -> new int[]{
                p.larguraTitulo(nome, (float) esc),
                Math.round(8 * ChampionsTitleText.snap((float) esc)) + 1};
        e.traco = textos.t("racial_tree." + RacialTreeRules.RACAS[racaCab] + ".traco.nome");
        e.prestigioPendente = estado != null && estado.prestigioPendente();
        e.guia = guia;
        e.aba = v.aba();
        e.caminhos = new String[4][];
        for (int c = 0; c < 4; c++) {
            e.caminhos[c] = caminho(v.raca(), c);
        }
        e.nomes = new String[5];
        for (int i = 0; i < 5; i++) {
            e.nomes[i] = nomeNo(v.raca(), v.aba(), i);
        }
        e.item = itemAtual(v);
        e.escTitulo = alturaTela < 300 ? 1.0 : ChampionsTitleText.snap(1.5f);
        e.nRacas = RacialTreeRules.RACAS.length;
        e.rot = rotulos();
        return RacialTreeLayout.calcular(larguraTela, alturaTela, e);
    }

    /**
     * Suggested selection for path c: the first available node from 0 to 4. If none is available,
     * the keystone when it is owned, else node 0.
     */
    private static Sel sugerida(Vista v, int c) {
        for (int i = 0; i < 5; i++) {
            if (RacialTreeRules.estado(v.tomados(), c, i, v.total()) == RacialTreeRules.Estado.DISPONIVEL) {
                return Sel.no(c, i);
            }
        }
        return Sel.no(c, RacialTreeRules.tem(v.tomados(), c, 4) ? 4 : 0);
    }

    // ------------------------------------------------------------------
    // O mesmo layout serve ao desenho, ao hover e ao clique.

    @Override
    public void m_88315_(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        // The mouse is converted to UI units before the scale is pushed; every hit test in this
        // frame uses these values.
        int mx = (int) Math.round(toUiX(mouseX));
        int my = (int) Math.round(toUiY(mouseY));
        beginUiScale(g);

        larguraTela = getUiWidth();
        alturaTela = getUiHeight();
        long t = agora();
        // Frame time in seconds, clamped to [0, 0.05], so a stall or the first frame (dt 0) cannot
        // make smoothed values jump.
        float dt = ultimo == 0 ? 0 : Math.min(0.05f, Math.max(0f, (t - ultimo) / 1000f));
        ultimo = t;

        // Any cursor movement hands focus back to the mouse.
        if (mx != ultimoMx || my != ultimoMy) {
            teclado = false;
            ultimoMx = mx;
            ultimoMy = my;
        }
        // Pedido de desbloqueio sem resposta expira em 5 s.
        if (pendente != null && t - pendente.t0() > 5000) {
            pendente = null;
        }
        // An event animation lasts at most 1200 ms; dropping it also ends the forced "available"
        // look in cartas.
        eventos.removeIf(e -> t - e.t0() > 1200);

        boolean red = reduzido();
        LinhagemPincel p = new LinhagemPincel(g, getUiScale());
        Vista v = vista();

        // Rebuilt before alvoEm and every draw call, since they all read this same field.
        layout = calcularLayout(v, p);
        hover = isMenuTransitioning() ? null : alvoEm(mx, my);
        // Particle speed is 0.075 cycles per second, four times that during a keystone boost
        // unless motion is reduced.
        fase += dt * 0.075 * (t < boostAte && !red ? 4 : 1);

        if (temArvore()) {
            cabecalho(p, t, dt, red);
        }
        LinhagemGuias.desenhar(g, larguraTela, alturaTela, guia, mx, my);

        if (layout.racas != null) {
            racasCompendio(p, dt);
        }

        if (guia == LINHAGEM && !temArvore()) {
            aviso(p, t, red);
        } else {
            // Na troca de caminho as cartas deslizam; o palco fica parado.
            float troca = red ? 1f : cubicOut((t - trocaT) / 180.0);
            // Example: 90 ms into a switch to the right, cubicOut(0.5) = 0.875, so the cards sit
            // round(6 * 0.125) = 1 px off at 87.5% alpha.
            int dTroca = Math.round(trocaDir * 6 * (1f - troca));

            // Blocks enter after 60, 100 and 140 ms, starting 4, 6 and 8 px lower.
            desliza(p, t, 0, 4, 60, red, () -> subAbas(p, v, dt));
            desliza(p, t, 0, 6, 100, red, () ->
                    p.comAlfa(troca, () -> p.desloca(dTroca, 0, () -> {
                        cartas(p, v, t, dt, red);
                        trilho(p, v, t, red);
                    })));

            desliza(p, t, 0, 8, 140, red, () -> {
                palco(p, v, t, mx, my, red);
                p.comAlfa(troca, () -> {
                    detalhe(p, v, dt);
                    ficha(p, v, t, dt);
                });
            });

            // Drawn with raised z so it covers the stage and panels.
            acima(g, () -> tituloKeystone(p, t, red));
        }

        dicas(p);

        // The base class draws after the tree, with the rounded UI mouse position.
        super.m_88315_(g, mx, my, partialTick);

        // The toast is drawn only within 2600 ms of aviso.
        if (toastTxt != null && t - toastT < 2600) {
            acima(g, () -> toast(p, t));
        }

        endUiScale(g);
    }

    /**
     * Desenha {@code f} por cima do resto, com z elevado.
     */
    private static void acima(GuiGraphics g, Runnable f) {
        // Pushes the pose, moves 400 along z and pops in finally, even if the drawing throws.
        g.m_280168_().m_85836_();
        g.m_280168_().m_252880_(0, 0, 400);
        try {
            f.run();
        } finally {
            g.m_280168_().m_85849_();
        }
    }

    /**
     * Entrada escalonada: o bloco aparece após {@code atraso} ms, deslizando de {@code dx, dy}.
     */
    private void desliza(LinhagemPincel p, long t, int dx, int dy, int atraso, boolean red, Runnable f) {
        // Example with atraso 100: at 240 ms after opening, x = 0.5, so k = 0.875 and a dy of 6
        // leaves the block 1 px low. Before 100 ms, k is 0 and the block is invisible.
        float k = red ? 1f : cubicOut((t - aberto - atraso) / 280.0);
        p.comAlfa(k, () -> p.desloca(Math.round(dx * (1f - k)), Math.round(dy * (1f - k)), f));
    }

    private void cabecalho(LinhagemPincel p, long t, float dt, boolean red) {
        // Header of the own tree: emblem, race name, trait button, point pips with an animated
        // counter, and keystone diamonds. Called only when a tree exists.
        RacialTreeLayout.Cab c = layout.cab;
        int raca = estado.raca();
        int rc = RacialTreeRules.COR[raca];

        // Emblema.
        int[] em = c.emblema;
        p.plate(em[0], em[1], em[2], em[3], 3, 0xF0101B27);
        p.focusRing(em[0], em[1], em[2], em[3], 3, LinhagemPincel.alpha(rc, 0.75f));
        p.emblema(raca, em[0] + 3, em[1] + 3, em[2] - 6, true, 1f);

        // Nome da raça.
        p.titulo(nomeRaca(raca).toUpperCase(Locale.ROOT), c.tituloX, c.tituloY, (float) c.tituloEsc,
                0xFFE4EDF3, 1f, rc);

        // Traço herdado.
        int[] r = c.tracoRect;
        float hv = anim("traco", "traco".equals(hover) ? 1f : 0f, dt, 18f);
        // The trait reads as selected only on the own-tree tab.
        boolean s = guia == LINHAGEM && sel != null && sel.traco();
        p.plate(r[0], r[1], r[2], r[3], 3, LinhagemPincel.alpha(0xFFEBC568, 0.10f + 0.08f * hv + (s ? 0.08f : 0f)));
        p.focusRing(r[0], r[1], r[2], r[3], 3, LinhagemPincel.alpha(0xFFEBC568, s ? 0.95f : 0.4f + 0.45f * hv));
        p.losango(r[0] + 5, r[1] + 3, 5, 0xFFEBC568);
        p.texto(c.tracoTexto, r[0] + 14, r[1] + 2,
                LinhagemPincel.mix(LinhagemPincel.clarear(0xFFEBC568, 0.25f), 0xFFE4EDF3, 0.35f * hv),
                true, 0);

        // Pontos: pips acesos para os disponíveis, contorno para os ainda não ganhos.
        long tom = estado.desbloqueadas();
        int total = estado.pontosTotal();
        // Points left are the total minus what the unlocked set costs. Example: a total of 14 with
        // 9 spent gives 5 lit pips and "5/14".
        int disp = total - RacialTreeRules.gasto(tom);

        p.texto(c.prRotulo, c.prPos[0], c.prPos[1], 0xFF8C9DAC);
        for (int i = 0; i < c.pips.size(); i++) {
            int[] q = c.pips.get(i);
            float aceso = anim("pip:" + i, i < disp ? 1f : 0f, dt, red ? 30 : 10);
            // Pips past the total get only an outline; each pip animates its own brightness toward
            // lit or unlit.
            if (i >= total) {
                p.focusRing(q[0], q[1], q[2], q[3], 0, LinhagemPincel.alpha(0xFF8C9DAC, 0.35f));
            } else {
                p.fill(q[0], q[1], q[0] + q[2], q[1] + q[3],
                        LinhagemPincel.mix(LinhagemPincel.alpha(rc, 0.22f), rc, aceso));
                if (aceso > 0.01f) {
                    p.fill(q[0], q[1], q[0] + q[2], q[1] + 1, LinhagemPincel.alpha(0xFFFFFF, 0.35f * aceso));
                }
            }
        }

        // O número troca como contador: o velho sobe e some, o novo entra.
        String valor = disp + "/" + total;
        int vx = c.prValor[0];
        int vy = c.prValor[1];
        // When the text changes, the old value slides up and fades over 180 ms while the new one
        // comes in from 6 px below. On the first frame pvNovo is null, so both fields take the
        // value and pvT = LONGE shows it at rest.
        if (pvNovo == null || !pvNovo.equals(valor)) {
            pvT = pvNovo == null ? LONGE : t;
            pvVelho = pvNovo == null ? valor : pvNovo;
            pvNovo = valor;
        }
        float pr = red ? 1f : cubicOut((t - pvT) / 180.0);
        String velho = pvVelho;
        String novo = pvNovo;
        // Clipped to the counter area so the sliding text does not spill out.
        p.recorte(vx, vy - 1, largura("14/14") + 2, 10, () -> {
            if (pr < 1f) {
                p.desloca(0, -Math.round(6f * pr), () -> p.comAlfa(1f - pr, () -> p.texto(velho, vx, vy, 0xFFE4EDF3)));
            }
            p.desloca(0, Math.round(6f * (1f - pr)), () -> p.comAlfa(pr, () -> p.texto(novo, vx, vy, 0xFFE4EDF3)));
        });

        // Separador e keystones.
        p.fill(c.sep[0], c.sep[1], c.sep[0] + 1, c.sep[1] + c.sep[3], LinhagemPincel.alpha(0xFF8C9DAC, 0.25f));
        p.texto(c.ksRotulo, c.ksPos[0], c.ksPos[1], 0xFF8C9DAC);

        // Lit diamonds equal the number of unlocked keystones.
        int nk = RacialTreeRules.keystones(tom);
        for (int i = 0; i < c.losangos.size(); i++) {
            int[] q = c.losangos.get(i);
            float a = anim("ksl:" + i, i < nk ? 1f : 0f, dt, 10f);
            // The second diamond is dimmer while a prestige note is shown and fewer than two
            // keystones are unlocked.
            p.losangoContorno(q[0], q[1], q[2], LinhagemPincel.alpha(0xFFEBC568,
                    i == 1 && c.prestigioTexto != null && nk < 2 ? 0.25f : 0.55f));
            if (a > 0.01f) {
                p.losango(q[0] + 2, q[1] + 2, q[2] - 4, LinhagemPincel.alpha(0xFFEBC568, a));
                p.halo(q[0] + q[2] / 2f, q[1] + q[2] / 2f, 7, 7, 0xFFEBC568, 0.25f * a);
            }
        }

        if (c.prestigioTexto != null) {
            p.texto(c.prestigioTexto, c.prestigioPos[0], c.prestigioPos[1],
                    LinhagemPincel.alpha(0xFF8C9DAC, 0.85f));
        }
    }

    /**
     * Race picker in the compendium. The selected race uses its own colour, the others brighten
     * with hover, and the player's own race gets an underline.
     */
    private void racasCompendio(LinhagemPincel p, float dt) {
        for (int i = 0; i < layout.racas.length; i++) {
            int[] b = layout.racas[i];
            String id = "raca:" + i;
            float hv = anim(id, id.equals(hover) ? 1f : 0f, dt, 18f);
            boolean s = compRaca == i;
            int rc = RacialTreeRules.COR[i];

            p.plate(b[0], b[1], b[2], b[3], 3,
                    s ? LinhagemPincel.mix(0xF0101B27, rc, 0.22f) : LinhagemPincel.mix(0xD0101B27, 0xF02B4253, hv));
            p.emblema(i, b[0] + 2, b[1] + 2, b[2] - 4, true, s ? 1f : 0.5f + 0.5f * hv);
            p.focusRing(b[0], b[1], b[2], b[3], 3,
                    s ? LinhagemPincel.alpha(rc, 0.95f) : LinhagemPincel.alpha(0xFFE4EDF3, 0.1f + 0.6f * hv));

            if (temArvore() && i == estado.raca()) {
                p.fill(b[0] + 3, b[1] + b[3] + 1, b[0] + b[2] - 3, b[1] + b[3] + 2,
                        LinhagemPincel.alpha(0xFFE4EDF3, 0.55f));
            }
        }
    }

    /**
     * Full-width notice on the own-tree tab without a tree: a loading text before the first sync,
     * otherwise the text for a tree that is turned off.
     */
    private void aviso(LinhagemPincel p, long t, boolean red) {
        int y = RacialTreeLayout.abaixoDasGuias(larguraTela, alturaTela);
        int x = layout.M;
        int w = larguraTela - 2 * layout.M;
        int h = layout.y1 - y;
        desliza(p, t, 0, 6, 60, red, () -> {
            p.panel(x, y, w, h, ACENTO);
            String s = textos.t(estado == null ? "racial_tree.ui.carregando" : "racial_tree.ui.desligada");
            p.texto(s, x + w / 2, y + h / 2 - 4, estado == null ? 0xFF8C9DAC : 0xFFE4EDF3, true, 1);
        });
    }

    /**
     * Path tabs. The selected one has a solid underline, and a hovered one grows an underline from
     * the left in step with its hover value. Five pips per tab mark owned nodes, the last in the
     * keystone colour; all show empty in read-only mode.
     */
    private void subAbas(LinhagemPincel p, Vista v, float dt) {
        int rc = RacialTreeRules.COR[v.raca()];
        for (RacialTreeLayout.Sub s : layout.sub) {
            String[] cam = caminho(v.raca(), s.c);
            String id = "sub:" + s.c;
            float hv = anim(id, id.equals(hover) ? 1f : 0f, dt, 18f);
            boolean sl = v.aba() == s.c;

            int[] r = s.rect;
            p.plate(r[0], r[1], r[2], r[3], 3,
                    sl ? LinhagemPincel.alpha(rc, 0.16f) : LinhagemPincel.alpha(0x192937, 0.55f + 0.3f * hv));

            // Traço de 1 px sob o caminho selecionado; no hover ele cresce com o hover.
            if (sl) {
                p.fill(r[0] + 3, r[1] + r[3] - 1, r[0] + r[2] - 3, r[1] + r[3], rc);
                p.halo(r[0] + r[2] / 2f, r[1] + r[3], r[2] * 0.45f, 4, rc, 0.3f);
            } else if (hv > 0.01f) {
                p.fill(r[0] + 3, r[1] + r[3] - 1, r[0] + 3 + Math.round((r[2] - 6) * hv),
                        r[1] + r[3], LinhagemPincel.alpha(rc, 0.6f * hv));
            }

            int[] n = s.numero;
            if (sl) {
                p.plate(n[0], n[1], n[2], n[3], 2, rc);
            } else {
                p.focusRing(n[0], n[1], n[2], n[3], 2, LinhagemPincel.alpha(0xFF8C9DAC, 0.6f + 0.3f * hv));
            }
            p.texto(String.valueOf(s.c + 1), n[0] + 2, n[1] + 1,
                    sl ? 0xFF0B1218 : LinhagemPincel.mix(0xFF8C9DAC, 0xFFE4EDF3, hv));

            // Narrow layouts show only the number.
            if (!s.soNumero) {
                p.texto(cam[0], s.nome[0], s.nome[1],
                        sl ? LinhagemPincel.clarear(rc, 0.35f) : LinhagemPincel.mix(0xFF8C9DAC, 0xFFE4EDF3, 0.5f + 0.5f * hv),
                        sl, 0);
                if (s.papel != null) {
                    p.texto(cam[1], s.papel[0], s.papel[1], LinhagemPincel.alpha(0xFF8C9DAC, sl ? 0.95f : 0.7f));
                }
            }

            for (int i = 0; i < s.pips.size(); i++) {
                int[] q = s.pips.get(i);
                p.fill(q[0], q[1], q[0] + q[2], q[1] + q[3],
                        !v.leitura() && RacialTreeRules.tem(v.tomados(), s.c, i)
                                ? i == 4 ? 0xFFEBC568 : rc
                                : LinhagemPincel.alpha(0xFF8C9DAC, i == 4 ? 0.28f : 0.18f));
            }
        }
    }

    // ------------------------------------------------------------------
    // Trilho e cartas.

    /**
     * Evento de desbloqueio recente deste nó, ou {@code null}.
     */
    private Evento eventoDe(int raca, int c, int i) {
        // Linear search; the list only holds events from the last 1200 ms.
        for (Evento e : eventos) {
            if (e.raca() == raca && e.c() == c && e.i() == i) {
                return e;
            }
        }
        return null;
    }

    /**
     * Draws the five node cards of the shown path, with state from the rules unless the view is
     * read-only. Cards that are blocked, lack points or are turned off by the server count as
     * travada and use muted colours.
     */
    private void cartas(LinhagemPincel p, Vista v, long t, float dt, boolean red) {
        int rc = RacialTreeRules.COR[v.raca()];

        for (RacialTreeLayout.Carta k : layout.cartas) {
            int x = k.rect[0];
            int y = k.rect[1];
            int w = k.rect[2];
            int h = k.rect[3];
            String id = "carta:" + k.i;

            RacialTreeRules.Estado st = v.leitura() ? RacialTreeRules.Estado.LEITURA
                    : RacialTreeRules.estado(v.tomados(), v.aba(), k.i, v.total());
            Evento ev = v.leitura() ? null : eventoDe(v.raca(), v.aba(), k.i);

            // Acende em 200 ms, após 300 ms de espera (sem espera com movimento reduzido).
            float acende = st == RacialTreeRules.Estado.ATIVA ? 1f : 0f;
            // Example: 400 ms after confirmation, acende = (400 - 300) / 200 = 0.5. With reduced
            // motion there is no wait, so it is already 1 at 200 ms.
            if (ev != null) {
                acende = red ? clamp01((t - ev.t0()) / 200.0) : clamp01((t - ev.t0() - 300) / 200.0);
            }
            // Até acender por inteiro, a carta ainda se mostra disponível.
            if (ev != null && acende < 1f) {
                // Keeps the badge, icon and border on the available look while the card lights.
                st = RacialTreeRules.Estado.DISPONIVEL;
            }

            // Hover counts the mouse, or the arrow-key focus while teclado is set.
            float hv = anim(id, id.equals(hover) || id.equals(foco) && teclado ? 1f : 0f, dt, 18f);
            boolean sl = v.sel() != null && !v.sel().traco() && v.sel().i() == k.i;
            boolean desl = desligada(v.raca(), v.aba(), k.i); // Desligada conta como travada.
            boolean travada = st == RacialTreeRules.Estado.BLOQUEADA || st == RacialTreeRules.Estado.PONTOS || desl;
            // Keystone cards (k) get a larger corner cut and extra outer rings.
            int cut = k.k ? 6 : 5;

            // Halos de seleção e de nó aceso.
            if (sl) {
                p.halo(x + w / 2f, y + h / 2f, w * 0.85f, h * 0.75f, rc, 0.16f + 0.1f * acende);
            }
            if (acende > 0) {
                p.halo(x + w / 2f, k.icone[1] + 16, w * 0.6f, 26, rc, 0.2f * acende);
            }

            p.plate(x, y, w, h, cut, LinhagemPincel.mix(travada ? 0xD0111A23 : 0xEE16222E,
                    LinhagemPincel.mix(0xF0162230, rc, 0.16f), acende));
            p.gradV(x + 2, y + 2, x + w - 2, y + h / 2,
                    LinhagemPincel.alpha(travada ? 0x8C9DAC : rc, 0.06f + 0.04f * acende), LinhagemPincel.alpha(rc, 0));
            if (hv > 0.01f) {
                p.plate(x, y, w, h, cut, LinhagemPincel.alpha(0xFFE4EDF3, 0.045f * hv));
            }

            if (k.k) {
                p.losango(x + 6, y + 6, 5, travada ? LinhagemPincel.alpha(0xFFEBC568, 0.45f) : 0xFFEBC568);
            } else {
                p.texto(String.valueOf(k.i + 1), x + 6, y + 5, LinhagemPincel.alpha(0xFF8C9DAC, 0.8f));
            }
            if (st == RacialTreeRules.Estado.ATIVA) {
                p.tique(k.custo[0] - 7, k.custo[1] + 2, LinhagemPincel.clarear(rc, 0.2f));
            } else {
                p.texto(textos.t("racial_tree.ui.pr", RacialTreeRules.CUSTO[k.i]), k.custo[0], k.custo[1] + 1,
                        k.k ? LinhagemPincel.alpha(0xFFEBC568, travada ? 0.55f : 1f)
                                : LinhagemPincel.alpha(travada ? 0xFF8C9DAC : 0xFFE4EDF3, 0.8f), false, 2);
            }

            p.icone(v.raca(), v.aba(), k.i, k.icone[0], k.icone[1], k.icone[2], !travada,
                    travada ? 0.95f : st == RacialTreeRules.Estado.DISPONIVEL && acende < 1f ? 0.88f : 1f);

            for (RacialTreeLayout.NomeLinha l : k.nome) {
                p.texto(l.s, l.x, l.y,
                        travada ? LinhagemPincel.alpha(0xFF8C9DAC, 0.9f)
                                : k.k ? LinhagemPincel.mix(0xFFE4EDF3, 0xFFEBC568, 0.35f) : 0xFFE4EDF3,
                        !travada, 0);
            }

            int[] e = k.estado;
            // Turned-off nodes show their own label whatever the state. The read-only state has no
            // label, which skips the badge.
            String et = desl ? textos.t("racial_tree.ui.estado.desligada")
                    : switch (st) {
                case ATIVA -> textos.t("racial_tree.ui.estado.ativa");
                case DISPONIVEL -> textos.t("racial_tree.ui.estado.disponivel");
                case BLOQUEADA -> textos.t("racial_tree.ui.estado.bloqueada");
                case PONTOS -> k.k && v.semPrestigio() ? textos.t("racial_tree.ui.prestigio1")
                        : textos.t("racial_tree.ui.estado.sem_pr");
                case LEITURA -> "";
            };
            if (!et.isEmpty()) {
                // The badge width adds room for the lock icon (16), or the padding of an active
                // (8) or available (10) badge, and is centred in the layout's state rectangle.
                int ew = largura(et) + (travada ? 16 : st == RacialTreeRules.Estado.ATIVA ? 8 : 10);
                int ex0 = e[0] + Math.floorDiv(e[2] - ew, 2);
                if (desl) {
                    p.plate(ex0, e[1], ew, e[3], 2, 0x70060A10);
                    p.cadeado(ex0 + 4, e[1] + 2, LinhagemPincel.alpha(0xFFEB9B7D, 0.8f));
                    p.texto(et, ex0 + 12, e[1] + 2, LinhagemPincel.alpha(0xFFEB9B7D, 0.9f));
                } else if (st == RacialTreeRules.Estado.ATIVA) {
                    p.plate(ex0, e[1], ew, e[3], 2, rc);
                    p.texto(et, ex0 + 4, e[1] + 2, 0xFF0B1218);
                } else if (st == RacialTreeRules.Estado.DISPONIVEL) {
                    p.plate(ex0, e[1], ew, e[3], 2, LinhagemPincel.alpha(rc, 0.16f));
                    p.focusRing(ex0, e[1], ew, e[3], 2, LinhagemPincel.alpha(rc, 0.7f));
                    p.texto(et, ex0 + 5, e[1] + 2, LinhagemPincel.clarear(rc, 0.3f));
                } else {
                    p.plate(ex0, e[1], ew, e[3], 2, 0x70060A10);
                    p.cadeado(ex0 + 4, e[1] + 2, st == RacialTreeRules.Estado.PONTOS
                            ? LinhagemPincel.alpha(0xFFEBC568, 0.8f) : LinhagemPincel.alpha(0xFF8C9DAC, 0.85f));
                    p.texto(et, ex0 + 12, e[1] + 2, st == RacialTreeRules.Estado.PONTOS
                            ? LinhagemPincel.alpha(0xFFEBC568, 0.85f) : 0xFF8C9DAC);
                }
            }

            p.focusRing(x, y, w, h, cut, travada ? LinhagemPincel.alpha(0xFF425562, 0.75f)
                    : LinhagemPincel.mix(LinhagemPincel.alpha(rc, 0.45f), LinhagemPincel.alpha(LinhagemPincel.clarear(rc, 0.15f), 0.95f), acende));
            if (k.k) {
                float a = travada ? 0.35f : 0.6f + 0.35f * acende;
                p.focusRing(x - 2, y - 2, w + 4, h + 4, cut + 1, LinhagemPincel.alpha(0xFFEBC568, a));
                p.focusRing(x - 4, y - 4, w + 8, h + 8, cut + 2, LinhagemPincel.alpha(0xFFEBC568, a * 0.45f));
            }

            // Anel de confirmação: se expande para fora da carta e some.
            if (ev != null && !red) {
                // The ring starts 300 ms after confirmation and grows over 500 ms, fading as it
                // grows. For a keystone it takes 650 ms and reaches 16 px instead of 10. It is
                // drawn inside p.somando.
                float pr = clamp01((t - ev.t0() - 300) / (k.k ? 650.0 : 500.0));
                if (pr > 0 && pr < 1) {
                    int ee = Math.round((k.k ? 16 : 10) * cubicOut(pr));
                    p.somando(() -> p.focusRing(x - ee, y - ee, w + 2 * ee, h + 2 * ee,
                            cut + Math.round(ee / 2f), LinhagemPincel.alpha(LinhagemPincel.clarear(rc, 0.3f), 0.75f * (1f - pr))));
                }
            }

            // Selection and hover rings sit 6 px out on keystones, clearing their amber rings, and
            // 2 px out on other cards.
            int o = k.k ? 6 : 2;
            if (sl) {
                // Borda dupla para a seleção.
                p.focusRing(x - o, y - o, w + 2 * o, h + 2 * o, cut + 1, LinhagemPincel.alpha(LinhagemPincel.clarear(rc, 0.35f), 0.95f));
                p.focusRing(x - o - 1, y - o - 1, w + 2 * o + 2, h + 2 * o + 2, cut + 2, LinhagemPincel.alpha(LinhagemPincel.clarear(rc, 0.35f), 0.95f));
            } else if (hv > 0.01f) {
                p.focusRing(x - o, y - o, w + 2 * o, h + 2 * o, cut + 1, LinhagemPincel.alpha(0xFFE4EDF3, 0.85f * hv));
            }
        }
    }

    /**
     * Rasteriza uma polilinha em pontos inteiros; cada segmento leva
     * {@code max(|dx|, |dy|)} passos.
     */
    static int[][] pontosTrilho(int[][] pts) {
        // Example: {(0,0),(3,1),(3,3)} gives (0,0),(1,0),(2,1),(3,1) for the first segment (n = 3)
        // and (3,2),(3,3) for the second, whose start is skipped because it repeats the previous
        // end. Fewer than two points give an empty array, and Math.max(1, n) keeps a zero-length
        // segment from dividing by zero.
        List<int[]> out = new ArrayList<>();
        for (int j = 1; j < pts.length; j++) {
            int x0 = pts[j - 1][0];
            int y0 = pts[j - 1][1];
            int x1 = pts[j][0];
            int y1 = pts[j][1];
            int n = Math.max(Math.abs(x1 - x0), Math.abs(y1 - y0));
            for (int k = j == 1 ? 0 : 1; k <= n; k++) {
                out.add(new int[]{
                        x0 + (int) Math.round((x1 - x0) * (double) k / Math.max(1, n)),
                        y0 + (int) Math.round((y1 - y0) * (double) k / Math.max(1, n))});
            }
        }
        return out.toArray(new int[0][]);
    }

    /**
     * Draws the segments linking the path's nodes, then the five junctions. A segment whose origin
     * de is negative starts the path, and the predicate counts that origin as owned.
     */
    private void trilho(LinhagemPincel p, Vista v, long t, boolean red) {
        int rc = RacialTreeRules.COR[v.raca()];
        RacialTreeLayout.Trilho trilhoL = layout.trilho;
        // Negative indices count as owned; in read-only mode no node does.
        IntPredicate tem = i -> i < 0 || !v.leitura() && RacialTreeRules.tem(v.tomados(), v.aba(), i);

        for (RacialTreeLayout.Trecho tr : trilhoL.trilhos) {
            int[][] pts = pontosTrilho(tr.pts);
            Evento ev = v.leitura() ? null : eventoDe(v.raca(), v.aba(), tr.para);
            // Only the segment from the recorded parent of a fresh unlock fills. That is the path
            // start when the event has no parent; otherwise the parent's second element, its node
            // index, must match de.
            boolean ehPai = ev != null && (tr.de < 0 ? ev.de() == null : ev.de() != null && ev.de()[1] == tr.de);

            // Lit when both ends are owned. Free when the origin is owned and the target can be
            // unlocked. Otherwise dark.
            String estadoT = v.leitura() ? "leitura"
                    : tem.test(tr.de) && tem.test(tr.para) ? "aceso"
                    : tem.test(tr.de) && RacialTreeRules.estado(v.tomados(), v.aba(), tr.para, v.total()) == RacialTreeRules.Estado.DISPONIVEL
                    ? "livre" : "apagado";

            // The fill runs over 300 ms from the confirmation, or at once with reduced motion.
            float enche = ehPai ? red ? 1f : clamp01((t - ev.t0()) / 300.0) : 1f;
            // Other lit segments into a freshly unlocked node show as free until the event ends,
            // so only the parent segment lights up.
            if (ev != null && !ehPai && estadoT.equals("aceso")) {
                estadoT = "livre";
            }
            if (ehPai && enche < 1f) {
                estadoT = "enchendo";
            }

            // Base pontilhada conforme o estado; o trilho aceso é desenhado por cima.
            int base = switch (estadoT) {
                case "leitura" -> LinhagemPincel.alpha(rc, 0.3f);
                case "livre", "enchendo" -> LinhagemPincel.alpha(rc, 0.32f);
                case "apagado" -> LinhagemPincel.alpha(0xFF8C9DAC, 0.22f);
                default -> 0;
            };
            if (base != 0) {
                for (int[] q : pts) {
                    p.fill(q[0], q[1], q[0] + 1, q[1] + 1, base);
                }
            }

            if (!estadoT.equals("aceso") && !estadoT.equals("enchendo")) {
                continue;
            }
            // Example: 40 points at enche 0.25 fill the first 10.
            int n = Math.round(pts.length * (estadoT.equals("enchendo") ? enche : 1f));
            // Em lote: são muitos retângulos de 1 px.
            p.emLote(() -> {
                for (int k = 0; k < n; k++) {
                    int x1 = pts[k][0];
                    int y1 = pts[k][1];
                    p.fill(x1, y1, x1 + 1, y1 + 1, LinhagemPincel.alpha(rc, 0.92f));
                    p.luz(x1, y1 - 1, x1 + 1, y1, LinhagemPincel.alpha(rc, 0.2f));
                    p.luz(x1, y1 + 1, x1 + 1, y1 + 2, LinhagemPincel.alpha(rc, 0.2f));
                }
            });
            // A glow marks the moving head of the fill.
            if (estadoT.equals("enchendo") && n > 0) {
                int hx = pts[n - 1][0];
                int hy = pts[n - 1][1];
                p.halo(hx + 0.5f, hy + 0.5f, 7, 7, rc, 0.85f);
                p.luz(hx - 1, hy - 1, hx + 2, hy + 2, LinhagemPincel.alpha(LinhagemPincel.clarear(rc, 0.5f), 0.6f));
            }

            // Corrente: pulsos de luz que percorrem o trilho aceso.
            if (estadoT.equals("aceso") && !red) {
                // Pulses move 14 points per second and repeat every 18 points. Each pulse is 4
                // points long, fading from its head backwards.
                double off = (t / 1000.0 * 14) % 18;
                p.emLote(() -> {
                    for (double d = off; d < pts.length; d += 18) {
                        for (int k = 0; k < 4; k++) {
                            int j = (int) Math.floor(d) - k;
                            if (j >= 0 && j < pts.length) {
                                p.luz(pts[j][0], pts[j][1], pts[j][0] + 1, pts[j][1] + 1,
                                        LinhagemPincel.alpha(LinhagemPincel.clarear(rc, 0.45f), 0.55f * (1f - k / 4f)));
                            }
                        }
                    }
                });
            }
        }

        // Junções; a da keystone é um losango maior.
        for (int i = 0; i < 5; i++) {
            // One junction per node; index 4 is the keystone and uses a diamond.
            int x = trilhoL.pontos[i][0];
            int y = trilhoL.pontos[i][1];
            boolean on = tem.test(i) && !v.leitura();
            if (i == 4) {
                p.losango(x - 3, y - 3, 7, on ? 0xFFEBC568 : LinhagemPincel.alpha(0xFFEBC568, 0.4f));
                if (on) {
                    p.halo(x, y, 6, 6, 0xFFEBC568, 0.3f);
                }
            } else {
                p.fill(x - 1, y - 1, x + 2, y + 2, on ? LinhagemPincel.clarear(rc, 0.2f) : LinhagemPincel.alpha(0xFF8C9DAC, 0.45f));
                if (on) {
                    p.halo(x + 0.5f, y + 0.5f, 5, 5, rc, 0.3f);
                }
            }
        }
    }

    // ------------------------------------------------------------------
    // Palco: o personagem ou, no compêndio, o emblema da raça.

    private void palco(LinhagemPincel p, Vista v, long t, int mx, int my, boolean red) {
        // Stage panel: perspective floor, the keystone wave and particles, then the player's
        // model. In read-only mode it shows the race emblem and name instead of the model.
        int x = layout.palco[0];
        int y = layout.palco[1];
        int w = layout.palco[2];
        int h = layout.palco[3];
        int rc = RacialTreeRules.COR[v.raca()];

        RacialTreeRules.Item it = layout.item;
        boolean ksAtiva = !v.leitura() && it != null && it.k() && it.estado() == RacialTreeRules.Estado.ATIVA;

        p.panel(x, y, w, h, ACENTO);
        p.gradV(x + 8, y + 8, x + w - 8, y + h - 8, 0x122C6382, 0x002C6382);

        int meio = x + w / 2;
        // The floor sits 13 px above the panel bottom, or h - 40 on short panels, but never less
        // than 11.
        int chao = y + h - Math.max(11, Math.min(h - 40, 13));

        // Piso em perspectiva.
        for (int i = 1; i < 5; i++) {
            // Floor rows at 2, 8, 18 and 32 px above the floor, each slightly stronger, skipped
            // within 20 px of the top.
            int row = chao - i * i * 2;
            if (row > y + 20) {
                p.fill(x + 8, row, x + w - 8, row + 1, LinhagemPincel.alpha(ACENTO, 0.035f + i * 0.012f));
            }
        }
        // Five floor lines fan out from the centre, widening 0.34 px per row over 30 rows.
        for (int i = -2; i <= 2; i++) {
            for (int d = 0; d < 30; d += 1) {
                int xx = meio + (int) Math.round(i * (8 + d * 0.34));
                if (xx > x + 8 && xx < x + w - 8 && chao - 30 + d > y + 8) {
                    p.fill(xx, chao - 30 + d, xx + 1, chao - 29 + d, LinhagemPincel.alpha(ACENTO, 0.07f));
                }
            }
        }
        p.fill(meio - w / 4, chao, meio + w / 4, chao + 1, LinhagemPincel.alpha(rc, 0.45f));
        p.halo(meio, chao, w * 0.4f, 6, rc, 0.45f);

        // Onda no palco quando uma keystone desta raça desperta.
        if (ks != null && ks.raca() == v.raca() && !v.leitura()) {
            // The wave starts 300 ms after the keystone unlock, rises over 0.12 s and fades over
            // the next 0.7 s.
            double k = (t - ks.t0() - 300) / 1000.0;
            float a = k < 0 ? 0 : k < 0.12 ? (float) (k / 0.12) : 1 - clamp01((k - 0.12) / 0.7);
            if (a > 0) {
                p.plate(x + 1, y + 1, w - 2, h - 2, 3, LinhagemPincel.alpha(rc, (red ? 0.10f : 0.16f) * a));
            }
        }

        // Partículas subindo em ciclo contínuo.
        for (int i = 0; i < 7; i++) {
            // Particles are 0.143 of a cycle apart. The x column comes from a fixed fraction
            // stepped per index, and alpha follows sin, so each particle fades in at the floor and
            // out near the top.
            double pp = (fase + i * 0.143) % 1.0;
            int pxx = x + 10 + (int) Math.floor((w - 20) * ((i * 0.381966) % 1.0));
            int py = chao - 3 - (int) Math.floor(pp * Math.max(1, chao - y - 16));
            p.fill(pxx, py, pxx + 1, py + 2,
                    LinhagemPincel.alpha(ksAtiva ? LinhagemPincel.clarear(rc, 0.3f) : ACENTO,
                            (float) (Math.sin(pp * Math.PI) * (ksAtiva ? 0.3 : 0.2))));
        }

        if (v.leitura()) {
            // Emblem size is capped at 32 and by the free width and height.
            int t2 = Math.min(32, Math.min(w - 20, h - 34));
            String nome = nomeRaca(v.raca()).toUpperCase(Locale.ROOT);
            int ey = y + Math.max(6, Math.floorDiv(chao - y - t2 - 16, 2));
            p.plate(meio - t2 / 2 - 3, ey - 3, t2 + 6, t2 + 6, 4, 0xF0101B27);
            p.focusRing(meio - t2 / 2 - 3, ey - 3, t2 + 6, t2 + 6, 4, LinhagemPincel.alpha(rc, 0.8f));
            p.emblema(v.raca(), meio - t2 / 2, ey, t2, true, 1f);

            // The name uses scale 1.5 if it fits on one line at that scale, else 1, and wraps by
            // width.
            float esc = p.larguraTitulo(nome, 1.5f) <= w - 10 ? 1.5f : 1f;
            List<String> ls = RacialTreeLayout.quebrar(this::largura, nome,
                    (int) Math.floor((w - 10) / ChampionsTitleText.snap(esc)), 0);
            int passo = Math.round(8 * ChampionsTitleText.snap(esc)) + 2;
            for (int i = 0; i < ls.size(); i++) {
                p.titulo(ls.get(i), meio - p.larguraTitulo(ls.get(i), esc) / 2, ey + t2 + 6 + i * passo,
                        esc, 0xFFE4EDF3, 1f, rc);
            }
        } else {
            int altura = chao - y - 8;
            // The model unit is a 35th of the free height or a 26th of the width less 8, whichever
            // is smaller, and at most 3.2. Example: height 140 and width 100 give min(4, 3.54,
            // 3.2) = 3.2, so round(3.2 * 16 / 0.9375) = 55 goes to getAdjustedModelScale; the
            // lowest value passed is 8.
            float unidade = Math.min(altura / 35f, Math.min((w - 8) / 26f, 3.2f));
            // Escala do modelo a partir do espaço livre no palco.
            int escala = getAdjustedModelScale(Math.max(8, Math.round(unidade * 16f / 0.9375f)));
            // Clipped to the panel so a large model stays inside.
            p.recorte(x + 1, y + 1, w - 2, h - 2, () -> personagem(p.g, meio, chao, escala, mx, my));
        }
    }

    /**
     * Desenha o jogador no palco, virado para o cursor; a rotação original é
     * restaurada no fim.
     */
    private void personagem(GuiGraphics g, int x, int y, int scale, float mouseX, float mouseY) {
        // The model turns toward the cursor using atan of the offset over 40. Body, head and view
        // angles are overwritten for the draw and restored in finally, so the entity keeps its own
        // angles even if rendering throws. Nothing is drawn without a player.
        LivingEntity player = Minecraft.m_91087_().f_91074_;
        if (player == null) {
            return;
        }
        float xRotation = (float) Math.atan((y - mouseY) / 40f);
        float yRotation = (float) Math.atan((x - mouseX) / 40f);
        Quaternionf pose = new Quaternionf().rotateZ((float) Math.PI);
        Quaternionf camera = new Quaternionf().rotateX(xRotation * 20 * ((float) Math.PI / 180f));
        pose.mul(camera);
        float yBodyRotO = player.f_20883_;
        float yRotO = player.m_146908_();
        float xRotO = player.m_146909_();
        float yHeadRotO = player.f_20886_;
        float yHeadRot = player.f_20885_;
        player.f_20883_ = 180 + yRotation * 20;
        player.m_146922_(180 + yRotation * 40);
        player.m_146926_(-xRotation * 20);
        player.f_20885_ = player.m_146908_();
        player.f_20886_ = player.m_146908_();
        g.m_280168_().m_85836_();
        g.m_280168_().m_85837_(0, 0, 150);
        try {
            // Desenhado opaco, fora do fade do menu.
            MenuFadeContext.runOpaque(
                    () -> InventoryScreen.m_280432_(g, x, y, scale, pose, camera, player));
        } finally {
            g.m_280168_().m_85849_();
            player.f_20883_ = yBodyRotO;
            player.m_146922_(yRotO);
            player.m_146926_(xRotO);
            player.f_20886_ = yHeadRotO;
            player.f_20885_ = yHeadRot;
        }
    }

    // ------------------------------------------------------------------
    // Detalhe: título e texto rolável.

    /**
     * Separa o texto em blocos de espaço e de palavra, na ordem.
     */
    private static final Pattern PALAVRAS =
            Pattern.compile("\\s+|\\S+");

    /**
     * Upper-case letters counted by palavraForte, accented ones included.
     */
    private static final String MAIUSCULAS = "ABCDEFGHIJKLMNOPQRSTUVWXYZÁÉÍÓÚÂÊÔÃÕÇ";

    /** Palavra em destaque: tem dígito, ou é toda em maiúsculas com ao menos três letras. */
    private static boolean palavraForte(String s) {
        // Examples: "10%" is strong for its digit, "ATK" for three capitals, while "HP" is not.
        for (int i = 0; i < s.length(); i++) {
            if (Character.isDigit(s.charAt(i))) {
                return true;
            }
        }
        int n = 0;
        for (int i = 0; i < s.length(); i++) {
            var c = s.charAt(i);
            if (MAIUSCULAS.indexOf(c) >= 0) {
                n++;
            }
        }
        return n >= 3 && s.equals(s.toUpperCase(Locale.ROOT));
    }

    /**
     * Detail panel: title lines from the layout and a clipped, scrollable list of lines already
     * wrapped by the layout.
     */
    private void detalhe(LinhagemPincel p, Vista v, float dt) {
        RacialTreeLayout.Detalhe det = layout.detalhe;
        int rc = RacialTreeRules.COR[v.raca()];
        RacialTreeRules.Item it = layout.item;

        // Borda âmbar para keystone e traço.
        int[] r = det.rect;
        p.panel(r[0], r[1], r[2], r[3], it != null && (it.k() || it.traco()) ? 0xFFEBC568 : rc);
        if (it == null) {
            return;
        }
        int cor = it.k() || it.traco() ? 0xFFEBC568 : rc;

        // Título: grande, ou texto simples no layout compacto.
        for (RacialTreeLayout.NomeLinha l : det.titulo) {
            if (layout.compacto) {
                p.texto(l.s, l.x, l.y, LinhagemPincel.clarear(cor, 0.3f), true, 0);
            } else {
                p.titulo(l.s, l.x, l.y, 1.5f, 0xFFE4EDF3, 1f, cor);
            }
        }

        int vb[] = det.vista;
        // The scrollable range is the text height minus the visible height, never negative. The
        // target is clamped every frame because a new selection can shorten the text.
        int maxRol = Math.max(0, det.altura - vb[3]);
        corpoAlvo = Math.max(0, Math.min(maxRol, corpoAlvo));
        // Same smoothing as anim with k = 18, snapping within 0.3 px.
        corpo += (corpoAlvo - corpo) * (float) (1 - Math.exp(-dt * 18));
        if (Math.abs(corpo - corpoAlvo) < 0.3f) {
            corpo = corpoAlvo;
        }
        int rol = Math.round(corpo);

        // O texto já vem quebrado; cada linha ocupa 10 px.
        p.recorte(vb[0], vb[1], vb[2], vb[3], () -> {
            for (int i = 0; i < det.linhas.size(); i++) {
                RacialTreeLayout.DetalheLinha l = det.linhas.get(i);
                int ly = vb[1] + i * 10 - rol;
                // Lines fully outside the view, or empty, are skipped.
                if (ly < vb[1] - 9 || ly > vb[1] + vb[3] - 9 || l.s.isEmpty()) {
                    continue;
                }
                if (l.forte) {
                    p.texto(l.s, vb[0], ly, 0xFFE4EDF3, true, 0);
                } else {
                    int xx = vb[0];
                    // Plain lines are drawn piece by piece, whitespace runs included, so digits
                    // and capitalised words stand out while x advances by each piece's width.
                    Matcher m = PALAVRAS.matcher(l.s);
                    while (m.find()) {
                        String parte = m.group();
                        p.texto(parte, xx, ly, palavraForte(parte) ? 0xFFE4EDF3 : 0xFF8C9DAC);
                        xx += largura(parte);
                    }
                }
            }
        });

        if (maxRol > 0) {
            // Example: a view of 60 and text of 150 give a thumb of max(8, 24) = 24; with maxRol
            // 90 and scroll 45, it sits round(36 * 0.5) = 18 px down.
            int th = Math.max(8, Math.round(vb[3] * (float) (vb[3]) / det.altura));
            int ty = vb[1] + Math.round((vb[3] - th) * (float) rol / maxRol);
            p.fill(vb[0] + vb[2] - 1, vb[1], vb[0] + vb[2], vb[1] + vb[3], LinhagemPincel.alpha(0xFF8C9DAC, 0.15f));
            p.fill(vb[0] + vb[2] - 2, ty, vb[0] + vb[2], ty + th, LinhagemPincel.alpha(rc, 0.7f));
        }
    }

    // ------------------------------------------------------------------
    // Ficha: linhas de informação e botão de ação.

    private boolean botaoAtivo(RacialTreeRules.Item it) {
        // No action while an unlock is pending.
        return it != null && it.botao().ativo() && pendente == null;
    }

    /**
     * Info panel: labelled lines, the action button, and, when the layout gives it a rectangle,
     * the redistribute button.
     */
    private void ficha(LinhagemPincel p, Vista v, long t, float dt) {
        RacialTreeLayout.Ficha fic = layout.ficha;
        int rc = RacialTreeRules.COR[v.raca()];
        RacialTreeRules.Item it = layout.item;
        p.panel(fic.rect[0], fic.rect[1], fic.rect[2], fic.rect[3], rc);
        if (it == null) {
            return;
        }

        String rotCusto = textos.t("racial_tree.ui.info.custo");
        for (RacialTreeLayout.FichaLinha l : fic.linhas) {
            // A negative valorX marks a full-width line with no value column.
            if (l.valorX < 0) {
                p.texto(l.s, l.pos[0], l.pos[1], 0xFFE4EDF3);
            } else {
                if (l.rotulo != null) {
                    p.texto(l.rotulo, l.pos[0], l.pos[1], 0xFF8C9DAC);
                }
                // The cost value turns amber on keystones; it is found by comparing the label with
                // the localised cost label.
                boolean custo = l.rotulo != null ? l.rotulo.equals(rotCusto) : false;
                p.texto(l.s, l.valorX, l.pos[1], custo && it.k() ? 0xFFEBC568 : 0xFFE4EDF3);
            }
        }

        // Botão de ação.
        int[] o = fic.botao;
        RacialTreeRules.Botao b = it.botao();
        boolean ativo = botaoAtivo(it);
        float hv = anim("botao", ativo && ("botao".equals(hover)
                || "botao".equals(foco) && teclado) ? 1f : 0f, dt, 18f);
        int tint = it.k() || it.traco() ? 0xFFEBC568 : rc;
        p.button(o[0], o[1], o[2], o[3], hv, b.sel(), ativo, tint);
        // Ativo: preenchimento e halo na cor da ação.
        if (ativo) {
            p.plate(o[0], o[1], o[2], o[3], Math.min(4, o[3] / 3),
                    LinhagemPincel.alpha(tint, 0.07f + 0.06f * hv));
            p.halo(o[0] + o[2] / 2f, o[1] + o[3], o[2] * 0.45f, 5, tint, 0.25f + 0.2f * hv);
        }
        // The label is centred on the button, with 10 px extra for the tick when the button shows
        // its selected state.
        int lw = largura(b.texto()) + (b.sel() ? 10 : 0);
        int lx = o[0] + Math.floorDiv(o[2] - lw, 2);
        int ly = o[1] + Math.floorDiv(o[3] - 8, 2);
        if (b.sel()) {
            p.tique(lx, ly + 1, tint);
        }
        p.texto(b.texto(), lx + (b.sel() ? 10 : 0), ly,
                ativo ? 0xFFE4EDF3
                        : b.sel() ? LinhagemPincel.clarear(tint, 0.2f) : LinhagemPincel.alpha(0xFF8C9DAC, 0.75f),
                ativo || b.sel(), 0);

        if (fic.redist != null) {
            redistribuir(p, fic.redist, dt, t);
        }
    }

    /**
     * Botão de redistribuir: o primeiro clique arma, o segundo em até 4 s confirma.
     */
    private void redistribuir(LinhagemPincel p, int[] r, float dt, long t) {
        // Usable only when points have been spent; the armed state lasts 4000 ms after the first
        // click.
        boolean ativo = temArvore() && RacialTreeRules.gasto(estado.desbloqueadas()) > 0;
        boolean armado = ativo && t - redistArmado < 4000;
        float hv = anim("redist", ativo && "redist".equals(hover) ? 1f : 0f, dt, 18f);
        p.plate(r[0], r[1], r[2], r[3], 3, ativo ? LinhagemPincel.mix(0x60192937, 0xC02B4253, hv) : 0x40131F2A);
        p.focusRing(r[0], r[1], r[2], r[3], 3,
                LinhagemPincel.alpha(0xFFEB9B7D, armado ? 0.95f : ativo ? 0.35f + 0.5f * hv : 0.15f));

        // Price text is the free text while respecs is 0, else the zeni cost grouped by milhar.
        String preco = estado != null && estado.respecs() != 0
                ? textos.t("racial_tree.ui.redistribuir.zeni", milhar(estado.respecZeni()))
                : textos.t("racial_tree.ui.redistribuir.gratis");
        int ty = r[1] + Math.floorDiv(r[3] - 8, 2);
        p.texto(textos.t(armado ? "racial_tree.ui.redistribuir.confirmar" : "racial_tree.ui.redistribuir"),
                r[0] + 5, ty, ativo ? 0xFFEB9B7D : LinhagemPincel.alpha(0xFFEB9B7D, 0.4f));
        p.texto(preco, r[0] + r[2] - 5, ty, ativo ? 0xFF8C9DAC : LinhagemPincel.alpha(0xFF8C9DAC, 0.45f), false, 2);
    }

    // ------------------------------------------------------------------
    // Título da keystone recém-desperta, por cima de tudo.

    private void tituloKeystone(LinhagemPincel p, long t, boolean red) {
        // Shown only on the own-tree tab, for the player's race and the path currently open.
        if (ks == null || guia != LINHAGEM || !temArvore()
                || ks.raca() != estado.raca() || ks.c() != aba || layout.cartas == null) {
            return;
        }
        // Visible from 380 ms to 2380 ms after the unlock. It fades in over 200 ms, holds, then
        // fades out over the last 400 ms. Example: k = 1800 gives a = 1 - 200 / 400 = 0.5.
        long k = (t - ks.t0()) - 380;
        if (k < 0 || k > 2000) {
            return;
        }
        float a = k < 200 ? cubicOut(k / 200.0) : k > 1600 ? 1 - (k - 1600) / 400f : 1;
        int dy = red ? 0 : Math.round(6f * (1f - cubicOut(k / 200.0)));

        int rc = RacialTreeRules.COR[estado.raca()];
        String s = textos.t("racial_tree.ui.keystone_despertada");
        float esc = 2f;
        int w = p.larguraTitulo(s, esc);
        int th = Math.round(8 * ChampionsTitleText.snap(esc));
        int cx = larguraTela / 2;
        int ph = th + 20;
        int pw = w + 16;
        // Centred horizontally, straddling the top of the stage.
        int y = layout.palco[1] - ph / 2 + 4 + dy;

        p.comAlfa(a, () -> {
            p.plate(cx - pw / 2, y - 4, pw, ph, 4, LinhagemPincel.alpha(0x101B27, 0.88f));
            p.focusRing(cx - pw / 2, y - 4, pw, ph, 4, LinhagemPincel.alpha(0xFFEBC568, 0.6f));
        });
        p.titulo(s, cx - w / 2, y, esc, 0xFFE4EDF3, a, rc);

        String nome = nomeNo(estado.raca(), ks.c(), 4);
        p.comAlfa(a, () -> p.texto(nome, cx, y + th + 4, 0xFFEBC568, true, 1));
    }

    // ------------------------------------------------------------------
    // Dicas de teclado no rodapé.

    private void dicas(LinhagemPincel p) {
        // Key hints along the bottom, laid out left to right; skipped when the layout leaves no
        // room (dicasY null).
        if (layout.dicasY == null) {
            return;
        }
        int dy = layout.dicasY;
        int xx = layout.M;
        // Tecla e sufixo da chave de tradução da legenda.
        String[][] dicas = {{"ESC", "voltar"}, {"mouse", "selecionar"}, {"← →", "passiva"},
                {"Q E", "caminho"}, {"TAB", "guia"}, {"ENTER", "desbloquear"}};
        for (String[] d : dicas) {
            // The mouse hint is a small drawn icon; the others are key caps sized to their text
            // plus 6.
            if (d[0].equals("mouse")) {
                // Ícone de mouse.
                p.plate(xx, dy - 2, 11, 12, 2, 0xD5192937);
                p.fill(xx + 3, dy, xx + 8, dy + 7, 0xFF8C9DAC);
                p.fill(xx + 5, dy, xx + 6, dy + 3, 0xFF0B1218);
                p.fill(xx + 3, dy + 3, xx + 8, dy + 4, 0xFF0B1218);
                xx += 11 + 4;
            } else {
                int kw = largura(d[0]) + 6;
                p.plate(xx, dy - 2, kw, 12, 2, 0xD5192937);
                p.texto(d[0], xx + 3, dy, 0xFF8C9DAC);
                xx += kw + 4;
            }
            String s = textos.t("racial_tree.ui.dica." + d[1]);
            p.texto(s, xx, dy, 0xFF5E6E7C);
            xx += largura(s) + 12;
        }
    }

    // ------------------------------------------------------------------
    // Toast: aparece, fica e some em 2,6 s.

    private void toast(LinhagemPincel p, long t) {
        // Fades in over the first 8% (208 ms) and out over the last 15% (390 ms).
        float k = (t - toastT) / 2600f;
        float a = k < 0.08f ? k / 0.08f : k > 0.85f ? (1 - k) / 0.15f : 1;
        String s = toastTxt;
        int w = largura(s) + 16;
        p.comAlfa(a, () -> {
            p.plate((larguraTela - w) / 2, 60, w, 16, 3, 0xF0101B27);
            p.focusRing((larguraTela - w) / 2, 60, w, 16, 3, LinhagemPincel.alpha(ACENTO, 0.5f));
            p.texto(s, larguraTela / 2, 64, 0xFFE4EDF3, false, 1);
        });
    }

    /**
     * Shows a localised key as a toast and restarts its 2.6 s timer.
     */
    private void aviso(String chave) {
        toastTxt = textos.t(chave);
        toastT = agora();
    }

    /**
     * Nova visão do servidor: confirma ou recusa o pedido pendente e reage a
     * redistribuição e troca de raça.
     */
    void aoSync(LinhagemClienteEstado.Visao nv) {
        // The state is replaced first so that vistaPropria below sees the new view.
        LinhagemClienteEstado.Visao velho = estado;
        estado = nv;
        long t = agora();
        // The toast appears only when suspension starts, not on every later sync.
        if (nv.suspensa() && (velho == null || !velho.suspensa())) {
            aviso("racial_tree.ui.suspensa");
        }
        if (pendente != null) {
            Pendente pd = pendente;
            // Confirmed only for the same race, with the node in the new set but not in the set
            // taken when the request was sent.
            boolean acendeu = nv.temArvore() && nv.raca() == pd.raca()
                    && RacialTreeRules.tem(nv.desbloqueadas(), pd.c(), pd.i())
                    && !RacialTreeRules.tem(pd.antes(), pd.c(), pd.i());

            // Result 0 with the node lit records the event with its parent for the trail fill,
            // replacing any earlier event for that node.
            if (acendeu && nv.resultado() == 0) {
                eventos.removeIf(e -> e.raca() == pd.raca() && e.c() == pd.c() && e.i() == pd.i());
                eventos.add(new Evento(pd.raca(), pd.c(), pd.i(),
                        RacialTreeRules.pai(pd.antes(), pd.c(), pd.i()), t));
                if (pd.i() == 4) {
                    // A keystone starts the stage wave and speeds the particles until 1300 ms
                    // later, when the wave ends.
                    ks = new Ks(pd.raca(), pd.c(), t);
                    // As partículas aceleram durante a onda da keystone.
                    boostAte = t + 300 + 1000;
                }
                som(MainSounds.CONFIRM_MENU);
                pendente = null;
            } else if (nv.resultado() != 0) {
                if (nv.resultado() >= 1 && nv.resultado() <= 6) {
                    aviso("racial_tree.ui.resultado." + nv.resultado());
                }
                som(MainSounds.PIP_MENU);
                pendente = null;
            }
        }

        // Redistribuição confirmada: limpa animações e volta à seleção sugerida.
        if (velho != null && nv.respecs() > velho.respecs()) {
            // A rise in the respecs counter marks a finished redistribution, so animations and the
            // armed state are cleared.
            eventos.clear();
            ks = null;
            redistArmado = LONGE;
            som(MainSounds.SWITCH_OFF);
            aviso("racial_tree.ui.redistribuida");
            if (nv.temArvore()) {
                sel = sugerida(vistaPropria(), aba);
            }
        }

        // On a race change, the path, selection and animations of the old race no longer apply.
        if (velho != null && velho.raca() != nv.raca()) {
            aba = 0;
            sel = null;
            eventos.clear();
            ks = null;
        }
        // Fills a missing selection once a tree exists, such as after the first sync.
        if (sel == null && nv.temArvore()) {
            sel = sugerida(vistaPropria(), aba);
        }
    }

    // ------------------------------------------------------------------
    // Alvos: o que está sob o cursor, pelo mesmo layout do desenho.

    private static boolean dentro(int[] r, double mx, double my) {
        // Half-open rectangle test; a null rectangle is never hit.
        return r != null && mx >= r[0] && mx < r[0] + r[2] && my >= r[1] && my < r[1] + r[3];
    }

    /**
     * The first hit wins, checked in order: tabs, trait button, race picker, path tabs, cards,
     * stage, action button, then redistribute button.
     */
    private String alvoEm(double mx, double my) {
        if (layout == null) {
            return null;
        }
        int g = LinhagemGuias.clique(larguraTela, alturaTela, mx, my);
        if (g >= 0) {
            return "guia:" + g;
        }
        if (temArvore() && dentro(layout.cab.tracoRect, mx, my)) {
            return "traco";
        }
        if (layout.racas != null) {
            for (int i = 0; i < layout.racas.length; i++) {
                if (dentro(layout.racas[i], mx, my)) {
                    return "raca:" + i;
                }
            }
        }
        // Na guia Linhagem sem árvore não há caminhos, cartas nem botões.
        if (layout.sub != null && (guia == LINHAGEM && !temArvore())) {
            return null;
        }
        if (layout.sub != null) {
            for (RacialTreeLayout.Sub s : layout.sub) {
                if (dentro(s.rect, mx, my)) {
                    return "sub:" + s.c;
                }
            }
            for (RacialTreeLayout.Carta k : layout.cartas) {
                if (dentro(k.rect, mx, my)) {
                    return "carta:" + k.i;
                }
            }
            if (dentro(layout.palco, mx, my)) {
                return "palco";
            }
            // The action button is a target only while it is active.
            if (botaoAtivo(layout.item) && dentro(layout.ficha.botao, mx, my)) {
                return "botao";
            }
            if (layout.ficha.redist != null && dentro(layout.ficha.redist, mx, my)) {
                return "redist";
            }
        }
        return null;
    }

    // ------------------------------------------------------------------
    // Entradas.

    private void setSel(Sel s) {
        // Routes the selection to the compendium or own tree, as vista does, and scrolls the
        // detail back to the top.
        if (guia == COMPENDIO || !temArvore()) {
            selComp = s;
        } else {
            sel = s;
        }
        // O novo detalhe abre do topo.
        corpoAlvo = 0;
        corpo = 0;
    }

    /**
     * Wraps the index, so Q on path 0 goes to 3. A dir of 0 takes the slide from the index change;
     * the new path then gets its suggested node.
     */
    private void trocarCaminho(int c, int dir) {
        Vista v = vista();
        c = Math.floorMod(c, 4);
        if (c == v.aba()) {
            return;
        }
        if (guia == COMPENDIO || !temArvore()) {
            abaComp = c;
        } else {
            aba = c;
        }
        trocaT = agora();
        trocaDir = dir != 0 ? dir : (c > v.aba() ? 1 : -1);
        setSel(sugerida(vista(), c));
        som(MainSounds.UI_MENU_SWITCH);
    }

    /**
     * Tabs 0 and 2 switch to another screen; any other index changes the tab in place and resets
     * hover and scroll.
     */
    private void trocarGuia(int g) {
        if (g == guia) {
            return;
        }
        // As guias 0 e 2 são outras telas.
        if (g == 0 || g == 2) {
            som(MainSounds.UI_MENU_SWITCH);
            switchMenu(LinhagemGuias.tela(g));
            return;
        }
        guia = g;
        trocaT = agora();
        trocaDir = 0;
        hover = null;
        corpoAlvo = 0;
        corpo = 0;
        som(MainSounds.UI_MENU_SWITCH);
    }

    /**
     * Checks run locally before sending: only on the own-tree tab, with a tree and nothing
     * pending. An unavailable node only plays a sound, and a node turned off by the server shows
     * result text 6 without a request.
     */
    private void desbloquear(int c, int i) {
        if (guia != LINHAGEM || !temArvore() || pendente != null) {
            return;
        }
        long tom = estado.desbloqueadas();
        if (RacialTreeRules.estado(tom, c, i, estado.pontosTotal()) != RacialTreeRules.Estado.DISPONIVEL) {
            // Indisponível: só o som; o que falta já está no detalhe.
            som(MainSounds.PIP_MENU);
            return;
        }
        // Nó desligado pelo servidor: avisa sem enviar o pedido.
        if (desligada(estado.raca(), c, i)) {
            som(MainSounds.PIP_MENU);
            aviso("racial_tree.ui.resultado.6");
            return;
        }
        // The pending request keeps the current set for aoSync's comparison; request code 0
        // carries the node key.
        pendente = new Pendente(estado.raca(), c, i, tom, agora());
        LinhagemClienteEstado.enviar(0, RacialTreeRules.chave(c, i));
    }

    /**
     * The first click arms. A second within 4000 ms sends code 1 when redistribution is free;
     * otherwise it passes estado.comando() to the local player's connection and shows a notice.
     * Nothing happens while no points are spent.
     */
    private void redistribuirAgora() {
        if (!temArvore() || RacialTreeRules.gasto(estado.desbloqueadas()) == 0) {
            return;
        }
        long t = agora();
        som(MainSounds.PIP_MENU);
        if (t - redistArmado < 4000) {
            redistArmado = LONGE;
            if (estado.respecs() == 0) {
                LinhagemClienteEstado.enviar(1, -1);
            } else {
                // Pago: envia o comando informado pelo servidor.
                LocalPlayer player = Minecraft.m_91087_().f_91074_;
                if (player != null) {
                    player.f_108617_.m_246623_(estado.comando());
                }
                aviso("racial_tree.ui.redistribuir.pedido");
            }
            return;
        }
        redistArmado = t;
    }

    /**
     * Dispatches a target id, parsing any index suffix from the id.
     */
    private void ativar(String id) {
        if (id == null) {
            return;
        }
        if (id.startsWith("guia:")) {
            trocarGuia(Integer.parseInt(id.substring(5)));
        } else if (id.equals("traco")) {
            // A trait click always returns to the own-tree tab and selects the trait there.
            guia = LINHAGEM;
            sel = Sel.TRACO;
            corpoAlvo = 0;
            corpo = 0;
            som(MainSounds.PIP_MENU);
        } else if (id.equals("palco")) {
            // Clicar no palco mostra o traço.
            setSel(Sel.TRACO);
            som(MainSounds.PIP_MENU);
        } else if (id.equals("redist")) {
            redistribuirAgora();
        } else if (id.equals("botao")) {
            Sel s = sel;
            if (s != null && !s.traco()) {
                // The action button unlocks the own selection; with the trait selected it does
                // nothing.
                desbloquear(aba, s.i());
            }
        } else if (id.startsWith("raca:")) {
            int i = Integer.parseInt(id.substring(5));
            // Picking another race resets the compendium to path 0, node 0.
            if (i == compRaca) {
                return;
            }
            compRaca = i;
            abaComp = 0;
            selComp = Sel.no(0, 0);
            trocaT = agora();
            trocaDir = 0;
            corpoAlvo = 0;
            corpo = 0;
            som(MainSounds.UI_MENU_SWITCH);
        } else if (id.startsWith("sub:")) {
            trocarCaminho(Integer.parseInt(id.substring(4)), 0);
        } else if (id.startsWith("carta:")) {
            int i = Integer.parseInt(id.substring(6));
            // Clique duplo numa carta desbloqueia.
            long t = agora();
            // Two clicks on the same card within 400 ms unlock it on the own-tree tab; otherwise
            // the click selects the card. Example: clicks at 1000 and 1300 ms on "carta:2" unlock
            // node 2 of aba.
            boolean duplo = id.equals(cliqueId) && t - cliqueT < 400;
            cliqueId = id;
            cliqueT = t;
            if (duplo && guia == LINHAGEM) {
                desbloquear(aba, i);
                return;
            }
            setSel(Sel.no(vista().aba(), i));
            som(MainSounds.PIP_MENU);
        }
    }

    // ------------------------------------------------------------------
    // Eventos.

    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        // A press only records the target, and activation waits for the release. Returning true
        // for a known target stops the event here.
        if (super.m_6375_(mouseX, mouseY, button)) {
            return true;
        }
        if (isMenuTransitioning()) {
            return true;
        }
        if (button == 0) {
            pressionado = alvoEm(toUiX(mouseX), toUiY(mouseY));
            return pressionado != null;
        }
        return false;
    }

    @Override
    public boolean m_6348_(double mouseX, double mouseY, int button) {
        // pressionado is always cleared; the release activates only on the same target as the
        // press.
        String p = pressionado;
        pressionado = null;
        if (button == 0 && p != null && !isMenuTransitioning()
                && p.equals(alvoEm(toUiX(mouseX), toUiY(mouseY)))) {
            ativar(p);
            return true;
        }
        return super.m_6348_(mouseX, mouseY, button);
    }

    @Override
    public boolean m_6050_(double mouseX, double mouseY, double delta) {
        // Over the detail text, each wheel notch scrolls 20 px, upward for a positive delta;
        // skipped while Screen.m_96639_() is true.
        if (layout != null && layout.detalhe != null && !Screen.m_96639_()
                && dentro(layout.detalhe.vista, toUiX(mouseX), toUiY(mouseY))) {
            corpoAlvo += delta > 0 ? -20 : 20;
            return true;
        }
        return super.m_6050_(mouseX, mouseY, delta);
    }

    @Override
    public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
        if (isMenuTransitioning()) {
            return super.m_7933_(keyCode, scanCode, modifiers);
        }
        // TAB cycles tabs, with Screen.m_96638_() choosing the direction, and works even without a
        // tree.
        if (keyCode == GLFW.GLFW_KEY_TAB) {
            trocarGuia(LinhagemGuias.proxima(guia, Screen.m_96638_()));
            return true;
        }
        if (guia == COMPENDIO || temArvore()) {
            Vista v = vista();
            switch (keyCode) {
                // Number keys 1 to 4 select paths 0 to 3.
                case GLFW.GLFW_KEY_1, GLFW.GLFW_KEY_2, GLFW.GLFW_KEY_3, GLFW.GLFW_KEY_4:
                    trocarCaminho(keyCode - GLFW.GLFW_KEY_1, 0);
                    return true;
                case GLFW.GLFW_KEY_Q, GLFW.GLFW_KEY_E:
                    int d = keyCode == GLFW.GLFW_KEY_E ? 1 : -1;
                    trocarCaminho(v.aba() + d, d);
                    return true;
                case GLFW.GLFW_KEY_LEFT, GLFW.GLFW_KEY_RIGHT:
                    teclado = true;
                    // Moves the selection one card, clamped to 0..4. From no selection or the
                    // trait, both arrows land on card 0.
                    int i = Math.max(0, Math.min(4,
                            (v.sel() == null || v.sel().traco() ? -1 : v.sel().i())
                                    + (keyCode == GLFW.GLFW_KEY_RIGHT ? 1 : -1)));
                    setSel(Sel.no(v.aba(), i));
                    foco = "carta:" + i;
                    som(MainSounds.PIP_MENU);
                    return true;
                case GLFW.GLFW_KEY_ENTER, GLFW.GLFW_KEY_SPACE, GLFW.GLFW_KEY_KP_ENTER:
                    // Unlocks only on the own-tree tab with a node selected, but the key is
                    // consumed either way.
                    if (guia == LINHAGEM && sel != null && !sel.traco()) {
                        desbloquear(aba, sel.i());
                    }
                    return true;
                default:
                    break;
            }
        }
        return super.m_7933_(keyCode, scanCode, modifiers);
    }

}

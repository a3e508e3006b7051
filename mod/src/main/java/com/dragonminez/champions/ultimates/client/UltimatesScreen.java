/*
 * Draws a client-side menu where the player browses tiers of ultimate techniques, inspects one,
 * and asks the server to buy it. Each draw call rebuilds the layout from the current state view
 * and selection, then paints a header, tier tabs, cards over a rail, a stage with the player
 * model, a scrolling detail panel and an info sheet, all eased through string-keyed animation
 * values. Pointer and key input resolve to a string id that ativar dispatches, and a purchase is
 * sent as a request that stays pending until onSync receives a view that settles it or five
 * seconds pass. On success onSync records a purchase event whose start time drives the rail fill,
 * the card light-up, the expanding ring, the stage flash and the awakening title.
 */
package com.dragonminez.champions.ultimates.client;

import com.dragonminez.champions.combat.ChampionsUltimateAttacks;
import com.dragonminez.champions.combat.ChampionsUltimateDefinition;
import com.dragonminez.champions.linhagem.client.menu.LinhagemGuias;
import com.dragonminez.champions.linhagem.client.menu.LinhagemPincel;
import com.dragonminez.champions.linhagem.client.menu.LinhagemTextos;
import com.dragonminez.champions.linhagem.client.menu.RacialTreeLayout;
import com.dragonminez.champions.linhagem.client.menu.RacialTreeRules;
import com.dragonminez.champions.ultimates.UltimateTreeRules;
import com.dragonminez.client.gui.character.SkillsMenuScreen;
import com.dragonminez.client.gui.character.util.BaseMenuScreen;
import com.dragonminez.client.gui.character.util.ChampionsMenuTheme;
import com.dragonminez.client.gui.character.util.ChampionsTitleText;
import com.dragonminez.client.gui.character.util.MenuFadeContext;
import com.dragonminez.common.config.ConfigManager;
import com.dragonminez.common.init.MainSounds;
import com.dragonminez.common.stats.techniques.KiAttackData;
import com.dragonminez.common.stats.techniques.PredefinedTechniques;
import com.mojang.blaze3d.platform.InputConstants;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.locale.Language;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.registries.RegistryObject;

import org.joml.Quaternionf;

/**
 * Árvore de Ultimates: níveis em abas, cartas com estado e custo, palco com o
 * personagem e ficha da ultimate selecionada. Regras e dados vêm de
 * {@link UltimateTreeRules}; a compra é pedida ao servidor.
 */
@OnlyIn(Dist.CLIENT)
public class UltimatesScreen extends BaseMenuScreen {

    /**
     * Accent colour shared by the stage panel and floor, the fallback panel, the toast border and
     * the equip button.
     */
    private static final int ACENTO = -7024670;
    /**
     * Timestamp sentinel far before any agora() value, so the time elapsed since it is huge.
     * Toasts therefore read as expired, the slide and counter animations as finished, the particle
     * boost as over, and a first card click never counts as a double click. The subtraction stays
     * within long range because agora() is nanoTime divided by a million.
     */
    private static final long LONGE = -2305843009213693952L;

    /**
     * Matches alternating runs of whitespace and non-whitespace, so every character of a line is
     * kept and token widths can be summed in order.
     */
    private static final Pattern PALAVRAS = Pattern.compile("\\s+|\\S+");
    /**
     * Capital letters counted by palavraForte, including accented Portuguese capitals that an
     * ASCII-only check would miss.
     */
    private static final String MAIUSCULAS = "ABCDEFGHIJKLMNOPQRSTUVWXYZÁÉÍÓÚÂÊÔÃÕÇ";

    /** Cores padrão por nível quando a árvore não define uma. */
    static final int[] PALETA = {-7024670, -8399200, -9262593, -4879105, -22948,
            -34182, -10497848, -1733424};

    /** Textos traduzidos pelo idioma do cliente. */
    static final LinhagemTextos LANG = new LinhagemTextos() {
        // Resolves the key with its arguments into a component and returns that component's
        // string.
        @Override
        public String t(String chave, Object... args) {
            return Component.m_237110_(chave, args).getString();
        }

        // Lets callers test for a key before using it; nomeUlt, nomeNivel, papelNivel and
        // textoOuPadrao all fall back when this returns false.
        @Override
        public boolean tem(String chave) {
            return Language.m_128107_().m_6722_(chave);
        }
    };

    // ===== estado da compra ====================================================

    /** Compra confirmada, animada a partir de {@code t0}. */
    private record Evento(String id, int nivel, long t0) {
    }

    /** Pedido de compra aguardando resposta do servidor. */
    private record Pendente(String id, long t0) {
    }

    // ===== estado de tela ======================================================

    private final LinhagemTextos T = LANG;

    /**
     * Latest view of the tree and of the player's progress, or null until one exists. The
     * tree-drawing paths run only when temArvore() holds, which also guarantees it is non-null.
     */
    private UltimatesClientState.View estado;
    /**
     * Index of the open tier. -1 means none has been chosen yet, which makes the next draw or
     * onSync call sugerir().
     */
    private int aba = -1;
    /**
     * Index of the selected card within the open tier. selecionada() clamps it, so a value past
     * the end selects the last card.
     */
    private int sel;

    /**
     * Time of the last tier switch. Cards, rail, detail and sheet fade in and slide for 180 ms
     * after it.
     */
    private long trocaT = LONGE;
    /** Direção da última troca de nível (+1 ou -1). */
    private int trocaDir;

    /**
     * Id of the element under the pointer, recomputed on each draw and null while the menu
     * transitions.
     */
    private String hover;
    /**
     * Card id chosen with the arrow keys; it highlights only while teclado is true.
     */
    private String foco;
    /**
     * Id under the pointer when button 0 was pressed. The release activates it only if the same id
     * is still under the pointer.
     */
    private String pressionado;
    /** {@code true} enquanto a seleção veio do teclado e o mouse não se moveu. */
    private boolean teclado;

    /**
     * Current eased values keyed by element id, read and advanced by anim().
     */
    private final Map<String, Float> anims = new HashMap<>();
    /**
     * Purchases still animating. Entries older than 1200 ms are dropped at the start of each draw.
     */
    private final List<Evento> eventos = new ArrayList<>();
    /**
     * Last confirmed purchase, assigned only in onSync. It is never cleared; palco and
     * tituloDesperta stop showing it by elapsed time.
     */
    private Evento desperta;
    /**
     * Phase of the rising stage particles, advanced by frame time and read modulo 1.
     */
    private double fase;
    /**
     * Until this time the particle phase advances four times faster, unless reduced motion is on.
     */
    private long boostAte = LONGE;

    /**
     * Current and target scroll offsets of the detail text. corpo eases toward corpoAlvo, and
     * detalhe clamps corpoAlvo to the scroll range on each draw.
     */
    private float corpo, corpoAlvo;
    /**
     * Opening time, the base for the staggered entry slides.
     */
    private long aberto;
    /**
     * Guards the one-time opening setup, so later calls keep the current tier, selection and
     * animations.
     */
    private boolean iniciado;
    /**
     * Message shown in the toast, drawn for 2600 ms after toastT.
     */
    private String toastTxt;
    private long toastT = LONGE;

    /**
     * Last pointer position in UI units. Starting at Integer.MIN_VALUE makes the first draw count
     * as movement.
     */
    private int ultimoMx = Integer.MIN_VALUE, ultimoMy = Integer.MIN_VALUE;

    /** Valores do contador de PU, antes e depois da troca. */
    private String pvVelho, pvNovo;
    /**
     * Start of the PU counter roll. LONGE means there is no roll, so the new value shows at once.
     */
    private long pvT = LONGE;

    /**
     * Purchase awaiting the server. While it is set, further purchases and the unlock button are
     * blocked; it expires after 5000 ms without an answer.
     */
    private Pendente pendente;
    /**
     * Time of the previous draw. It is zero before the first draw, which gives dt = 0.
     */
    private long ultimo;

    /** Último clique em carta, para detectar duplo clique. */
    private String cliqueId;
    /**
     * Time of the last card click. A second click on the same card within 400 ms buys it.
     */
    private long cliqueT = LONGE;

    /**
     * Layout computed at the start of each draw, or null without a tree; hit tests between draws
     * use the latest one.
     */
    private UltimatesLayout.Resultado R;
    /**
     * UI width and height, read at the start of each draw.
     */
    private int W, H;

    /** Cache de larguras de texto, limpo ao trocar de fonte ou ao crescer demais. */
    private final Map<String, Integer> larguras = new HashMap<>();
    /**
     * Font that the cached widths belong to.
     */
    private ResourceLocation fonteLarguras;

    public UltimatesScreen() {
        super(Component.m_237119_());
    }

    @Override
    protected BaseMenuScreen.MenuTabId activeTab() {
        return BaseMenuScreen.MenuTabId.SKILLS;
    }

    public Component m_142562_() {
        return Component.m_237115_("ultimate_tree.ui.titulo");
    }

    @Override
    protected void m_7856_() {
        super.m_7856_();
        // Later calls return here, after the superclass step, so the current tier, selection and
        // animations survive.
        if (iniciado) {
            return;
        }
        iniciado = true;
        aberto = agora();
        // The cached view may be null or disabled. temArvore() then skips the suggestion, and
        // aviso shows the loading or disabled text until a usable view arrives.
        estado = UltimatesClientState.view();
        if (temArvore()) {
            sugerir();
        }
        UltimatesClientState.send((byte) 2, ""); // pede o estado atual ao servidor
    }

    /**
     * Milliseconds from the monotonic nanosecond clock. Only differences between two values are
     * meaningful.
     */
    private static long agora() {
        return System.nanoTime() / 1_000_000L;
    }

    private static float clamp01(double v) {
        return (float) Math.max(0, Math.min(1, v));
    }

    /**
     * Ease-out cubic on an input clamped to 0–1. Input 0 gives 0, input 1 or more gives 1, and 0.5
     * gives 1 - 0.125 = 0.875, so motion is fast at first and slows at the end.
     */
    private static float cubicOut(double x) {
        double t = 1.0 - Math.max(0, Math.min(1, x));
        return (float) (1.0 - t * t * t);
    }

    /**
     * Reads the user's reduced-motion setting. When it is true, most animations jump straight to
     * their final values or ease faster.
     */
    private static boolean reduzido() {
        return ConfigManager.getUserConfig().isChampionsReducedMotion();
    }

    /**
     * Moves the value stored under id toward alvo by the fraction 1 - e^(-dt·k). With dt = 0.016
     * and k = 18 that is about 25% of the gap per frame. An unseen id starts at its target, so
     * elements don't animate on first sight, and values within 0.002 of the target snap to it.
     */
    private float anim(String id, float alvo, float dt, float k) {
        Float a0 = anims.get(id);
        float a = a0 == null ? alvo : a0;
        float v = a + (alvo - a) * (float) (1.0 - Math.exp(-dt * k));
        if (Math.abs(v - alvo) < 0.002f) {
            v = alvo;
        }
        anims.put(id, v);
        return v;
    }

    private static void som(RegistryObject<SoundEvent> s) {
        LinhagemGuias.som(s.get());
    }

    /**
     * True only with a view, the feature enabled, and at least one tier. The draw and most input
     * paths check this before touching the tree.
     */
    private boolean temArvore() {
        return estado != null && estado.enabled() && !estado.tree().tiers().isEmpty();
    }

    /** Largura do texto na fonte atual do menu. */
    private int largura(String s) {
        ResourceLocation f = ChampionsMenuTheme.font();
        if (!f.equals(fonteLarguras) || larguras.size() > 8000) {
            larguras.clear();
            fonteLarguras = f;
        }
        Integer w = larguras.get(s);
        if (w == null) {
            larguras.put(s, w = s.isEmpty() ? 0
                    : f_96547_.m_92852_(ChampionsMenuTheme.clean(Component.m_237113_(s))));
        }
        return w;
    }

    // ===== dados ===============================================================

    private List<UltimateTreeRules.Tier> niveis() {
        // Empty without a view, so callers can loop without a null check.
        return estado == null ? List.of() : estado.tree().tiers();
    }

    private UltimateTreeRules.Tier nivel(int i) {
        List<UltimateTreeRules.Tier> l = niveis();
        // Returns null for any index outside the tier list, including aba = -1.
        return i >= 0 && i < l.size() ? l.get(i) : null;
    }

    private List<UltimateTreeRules.Entry> doNivel(int i) {
        UltimateTreeRules.Tier t = nivel(i);
        return t == null ? List.of() : t.entries();
    }

    /**
     * Clamps sel into the open tier. The result is null only when that tier is empty or missing.
     */
    private UltimateTreeRules.Entry selecionada() {
        List<UltimateTreeRules.Entry> es = doNivel(aba);
        return es.isEmpty() ? null : es.get(Math.max(0, Math.min(es.size() - 1, sel)));
    }

    /** Nome traduzido da técnica, ou o próprio id quando falta a chave. */
    String nomeUlt(String id) {
        String k = "technique.dragonminez." + id;
        return T.tem(k) ? T.t(k) : id;
    }

    /**
     * Tier 0 uses the 'inicio' key whatever key the tree gives it; other tiers use their own key.
     * Without a translation the numbered label is used with i + 1, so index 2 shows as tier 3.
     */
    String nomeNivel(int i) {
        UltimateTreeRules.Tier t = nivel(i);
        String key = i == 0 ? "inicio" : t == null ? "" : t.key();
        String k = "ultimate_tree.tier." + key + ".nome";
        return T.tem(k) ? T.t(k) : T.t("ultimate_tree.ui.tier_n", i + 1);
    }

    /**
     * Same key choice as nomeNivel, but for the role line. A missing translation yields an empty
     * string rather than a fallback.
     */
    String papelNivel(int i) {
        UltimateTreeRules.Tier t = nivel(i);
        String key = i == 0 ? "inicio" : t == null ? "" : t.key();
        String k = "ultimate_tree.tier." + key + ".papel";
        return T.tem(k) ? T.t(k) : "";
    }

    /**
     * Uses the tier's own colour unless it is 0. Otherwise it takes the palette entry at the
     * clamped index, so index 10 reuses the last entry and -1 the first.
     */
    int corNivel(int i) {
        UltimateTreeRules.Tier t = nivel(i);
        if (t != null && t.color() != 0) {
            return t.color();
        }
        return PALETA[Math.max(0, Math.min(PALETA.length - 1, i))];
    }

    /**
     * An empty origin is treated as 'treino' when origin keys are built.
     */
    private String origem(UltimateTreeRules.Entry e) {
        return e.origin().isEmpty() ? "treino" : e.origin();
    }

    /** Texto da chave, ou da chave padrão quando o idioma não a tem. */
    private String textoOuPadrao(String chave, String padrao, Object... args) {
        return T.tem(chave) ? T.t(chave, args) : T.t(padrao, args);
    }

    /** Cores interior e exterior da técnica, ou a cor dada quando não há técnica. */
    int[] cores(String id, int fallback) {
        // A null id or an id missing from the registry falls back to the given colour for both
        // slots. Otherwise full alpha is OR-ed onto the technique's colours, so a stored 0x3366CC
        // draws as 0xFF3366CC.
        KiAttackData k = id == null ? null : PredefinedTechniques.REGISTRY.get(id);
        if (k == null) {
            return new int[]{fallback, fallback};
        }
        return new int[]{0xFF000000 | k.getColorInterior(), 0xFF000000 | k.getColorExterior()};
    }

    private String dano(String id) {
        // The damage kind's enum name in lower case becomes the key suffix, so a constant FOO
        // would read ultimate_tree.ui.dano.foo.
        ChampionsUltimateDefinition.DamageKind d = ChampionsUltimateAttacks.damageKind(id);
        return T.t("ultimate_tree.ui.dano." + d.name().toLowerCase(Locale.ROOT));
    }

    /** Requisitos por nome: o marco do nível anterior e as ultimates exigidas. */
    private String requisitos(UltimateTreeRules.Entry e, boolean curto) {
        List<String> partes = new ArrayList<>();
        int need = UltimateTreeRules.gateNeed(estado.tree(), e.tier());
        if (need > 0) {
            partes.add(T.t("ultimate_tree.ui.req.nivel", need, nomeNivel(e.tier() - 1)));
        }
        for (String r : e.requires()) {
            partes.add(nomeUlt(r));
        }
        if (partes.isEmpty()) {
            return T.t("racial_tree.ui.req.nenhum");
        }
        if (curto && partes.size() > 1) {
            return T.t("ultimate_tree.ui.req.mais", partes.get(0), partes.size() - 1);
        }
        String s = partes.get(0);
        for (int i = 1; i < partes.size() - 1; i++) {
            s += ", " + partes.get(i);
        }
        return partes.size() == 1 ? s
                : T.t("racial_tree.ui.req.e", s, partes.get(partes.size() - 1));
    }

    /** Dados da ficha; {@code aperto} maior encurta o conteúdo para caber. */
    private RacialTreeRules.Item item(UltimateTreeRules.Entry e, int aperto) {
        if (e == null) {
            return null;
        }
        UltimateTreeRules.State st = estado.state(e);
        List<RacialTreeRules.Info> info = new ArrayList<>();
        if (aperto < 2) {
            info.add(new RacialTreeRules.Info("dano",
                    T.t("ultimate_tree.ui.info.dano"), dano(e.id())));
        }
        if (st == UltimateTreeRules.State.DISABLED) {
            info.add(new RacialTreeRules.Info("servidor",
                    T.t("racial_tree.ui.info.servidor"),
                    T.t("ultimate_tree.ui.desligada_servidor")));
        }
        if (st == UltimateTreeRules.State.RACE) {
            info.add(new RacialTreeRules.Info("raca",
                    T.t("ultimate_tree.ui.info.raca"), T.t("ultimate_tree.ui.raca_bloqueada")));
        }
        if (e.starter()) {
            info.add(new RacialTreeRules.Info("origem",
                    T.t("racial_tree.ui.info.origem"),
                    textoOuPadrao("ultimate_tree.ui.origem." + origem(e), "ultimate_tree.ui.origem.outra")));
        } else {
            info.add(new RacialTreeRules.Info("requisitos",
                    T.t("racial_tree.ui.info.requisitos"), requisitos(e, aperto >= 1)));
            // Owned entries absent from bought() show the 'fora' text instead of a price. All
            // others show the cost in PU.
            info.add(new RacialTreeRules.Info("custo",
                    T.t("racial_tree.ui.info.custo"),
                    !estado.bought().contains(e.id()) && st == UltimateTreeRules.State.OWNED
                            ? T.t("ultimate_tree.ui.custo.fora") : T.t("ultimate_tree.ui.pu", e.cost())));
        }
        // Button text and flags follow the state. AVAILABLE is the only case that sets the first
        // flag, which botaoAtivo reads as clickable.
        RacialTreeRules.Botao b = switch (st) {
            case OWNED -> new RacialTreeRules.Botao(T.t("ultimate_tree.ui.botao.obtida"), false, true);
            case AVAILABLE -> new RacialTreeRules.Botao(T.t("ultimate_tree.ui.botao.desbloquear",
                    e.cost()), true, false);
            case NO_POINTS -> new RacialTreeRules.Botao(T.t("ultimate_tree.ui.botao.sem_pu"), false, false);
            case LOCKED -> new RacialTreeRules.Botao(T.t("racial_tree.ui.botao.requisitos"), false, false);
            case RACE -> new RacialTreeRules.Botao(T.t("ultimate_tree.ui.botao.raca"), false, false);
            case DISABLED -> new RacialTreeRules.Botao(T.t("racial_tree.ui.botao.desligada"), false, false);
            case STARTER -> new RacialTreeRules.Botao(textoOuPadrao("ultimate_tree.ui.botao.origem."
                    + origem(e), "ultimate_tree.ui.botao.origem.outra"), false, false);
        };
        // Maps onto the shared visual states: owned, available and short of points keep their own
        // look, and every other state draws as blocked.
        RacialTreeRules.Estado est = switch (st) {
            case OWNED -> RacialTreeRules.Estado.ATIVA;
            case AVAILABLE -> RacialTreeRules.Estado.DISPONIVEL;
            case NO_POINTS -> RacialTreeRules.Estado.PONTOS;
            default -> RacialTreeRules.Estado.BLOQUEADA;
        };
        // Summary and description fall back to shared default keys when the ultimate has no text
        // of its own.
        String base = "ultimate_tree.ultimate." + e.id();
        String resumo = textoOuPadrao(base + ".resumo", "ultimate_tree.ultimate.padrao.resumo");
        String desc = textoOuPadrao(base + ".descricao", "ultimate_tree.ultimate.padrao.descricao");
        return new RacialTreeRules.Item(e.tier(), sel, e.keystone(), false, est,
                nomeUlt(e.id()), resumo, desc, List.copyOf(info), b, false);
    }

    /**
     * Gives the layout long and short forms of the header labels, plus a formatter that merges
     * cost and requirement into one string.
     */
    private UltimatesLayout.Rotulos rotulos() {
        UltimatesLayout.Rotulos r = new UltimatesLayout.Rotulos();
        r.pu = T.t("ultimate_tree.ui.pontos");
        r.puCurto = T.t("ultimate_tree.ui.pontos.curto");
        r.obtidas = T.t("ultimate_tree.ui.obtidas");
        r.obtidasCurto = T.t("ultimate_tree.ui.obtidas.curto");
        r.chip = T.t("ultimate_tree.ui.equipar");
        r.chipCurto = T.t("ultimate_tree.ui.equipar.curto");
        r.fundir = (custo, req) -> T.t("racial_tree.ui.req.fundido", custo, req);
        return r;
    }

    /**
     * Number of PU pips to draw: the larger of the earnable maximum and the current total. It
     * becomes 0 above 40, so a large pool draws no pips. With maxEarnable 12 and total 9 it
     * returns 12.
     */
    private int pipsPontos() {
        if (estado == null) {
            return 0;
        }
        int n = Math.max(estado.maxEarnable(), estado.total());
        return n <= 40 ? n : 0;
    }

    /** Progresso do marco do nível ("obtidas/necessárias"), ou vazio sem marco. */
    private String gateTexto(int i) {
        if (i <= 0 || estado == null) {
            return "";
        }
        int need = UltimateTreeRules.gateNeed(estado.tree(), i);
        if (need <= 0) {
            return "";
        }
        return Math.min(need, UltimateTreeRules.ownedIn(estado.tree(), i - 1, estado.owned()))
                + "/" + need;
    }

    // ===== layout ==============================================================

    /** Calcula o layout, encurtando a ficha até ela caber. */
    private UltimatesLayout.Resultado calcularLayout(LinhagemPincel p) {
        UltimatesLayout.Entrada e = new UltimatesLayout.Entrada();
        e.largura = this::largura;
        String titulo = T.t("ultimate_tree.ui.titulo_cab");
        // The title measurer returns width and height for a scale. The height is 8 px times the
        // snapped scale, plus one.
        e.titulo = esc -> new int[]{p.larguraTitulo(titulo, (float) esc),
                Math.round(8 * ChampionsTitleText.snap((float) esc)) + 1};
        List<UltimateTreeRules.Tier> ns = niveis();
        e.niveis = new String[ns.size()][];
        e.porNivel = new int[ns.size()];
        for (int i = 0; i < ns.size(); i++) {
            e.niveis[i] = new String[]{nomeNivel(i), papelNivel(i)};
            e.porNivel[i] = ns.get(i).entries().size();
        }
        // The draw path calls sugerir before this, so aba is normally non-negative here; the clamp
        // only guards the layout input.
        e.aba = Math.max(0, aba);
        List<UltimateTreeRules.Entry> es = doNivel(aba);
        e.nomes = new String[es.size()];
        e.keystones = new boolean[es.size()];
        for (int i = 0; i < es.size(); i++) {
            e.nomes[i] = nomeUlt(es.get(i).id());
            e.keystones[i] = es.get(i).keystone();
        }
        e.gate = gateTexto(aba);
        // Short screens under 300 UI pixels use the unscaled title.
        e.escTitulo = H < 300 ? 1f : ChampionsTitleText.snap(1.5f);
        e.rot = rotulos();
        e.pontos = pipsPontos();
        UltimatesLayout.Resultado r = null;
        for (int aperto = 0; aperto <= 2; aperto++) {
            e.item = item(selecionada(), aperto);
            r = UltimatesLayout.calcular(W, H, e);
            if (e.item == null || r.ficha == null || r.ficha.cabe) {
                break;
            }
        }
        return r;
    }

    /**
     * Primeiro nível com carta disponível; senão o último com alguma obtida;
     * senão o segundo nível (ou o primeiro, se só houver um).
     */
    private void sugerir() {
        List<UltimateTreeRules.Tier> ns = niveis();
        int alvo = -1;
        for (int i = 0; i < ns.size(); i++) {
            for (UltimateTreeRules.Entry e : ns.get(i).entries()) {
                if (estado.state(e) == UltimateTreeRules.State.AVAILABLE) {
                    alvo = i;
                    break;
                }
            }
            if (alvo >= 0) {
                break;
            }
        }
        if (alvo < 0) {
            for (int i = ns.size() - 1; i >= 0; i--) {
                if (UltimateTreeRules.ownedIn(estado.tree(), i, estado.owned()) > 0) {
                    alvo = i;
                    break;
                }
            }
        }
        // With no available card and nothing owned, index 1 is preferred, so a three-tier tree
        // opens on its second tier.
        if (alvo < 0) {
            alvo = ns.size() > 1 ? 1 : 0;
        }
        aba = alvo;
        sel = sugeridaNo(aba);
    }

    /**
     * Picks the first AVAILABLE card in tier i, else the first card not yet owned, else 0. States
     * OWNED, LOCKED, AVAILABLE give 2, and OWNED, LOCKED give 1.
     */
    private int sugeridaNo(int i) {
        List<UltimateTreeRules.Entry> es = doNivel(i);
        for (int k = 0; k < es.size(); k++) {
            if (estado.state(es.get(k)) == UltimateTreeRules.State.AVAILABLE) {
                return k;
            }
        }
        for (int k = 0; k < es.size(); k++) {
            if (estado.state(es.get(k)) != UltimateTreeRules.State.OWNED) {
                return k;
            }
        }
        return 0;
    }

    // ===== render ==============================================================

    @Override
    public void m_88315_(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        // The pointer is converted to UI units before scaling starts. Everything below, including
        // the superclass call, works in UI coordinates.
        int mx = (int) Math.round(toUiX(mouseX));
        int my = (int) Math.round(toUiY(mouseY));
        beginUiScale(g);
        W = getUiWidth();
        H = getUiHeight();
        long t = agora();
        // Frame time in seconds, clamped to 0–0.05 so a stall can't make eased values jump. The
        // first draw gives 0.
        float dt = ultimo == 0 ? 0f : Math.min(0.05f, Math.max(0f, (t - ultimo) / 1000f));
        ultimo = t;
        // Any pointer movement ends keyboard focus highlighting.
        if (mx != ultimoMx || my != ultimoMy) {
            teclado = false;
            ultimoMx = mx;
            ultimoMy = my;
        }
        // A request unanswered for 5 s is dropped, so the button works again.
        if (pendente != null && t - pendente.t0() > 5000) {
            pendente = null;
        }
        // Purchase effects fit within 1.2 s: the rail fills over 300 ms, and the card lights and
        // its ring expands within the next 650 ms.
        eventos.removeIf(e -> t - e.t0() > 1200);

        boolean red = reduzido();
        LinhagemPincel p = new LinhagemPincel(g, getUiScale());
        // Covers a view with a tree that arrived after the screen opened.
        if (temArvore() && aba < 0) {
            sugerir();
        }
        // Layout and hover are computed before any drawing, so this frame's hit tests match what
        // is drawn.
        R = temArvore() ? calcularLayout(p) : null;
        hover = isMenuTransitioning() ? null : alvoEm(mx, my);

        // At 0.075 cycles per second a particle pass takes about 13 s, or a quarter of that during
        // the boost.
        fase += dt * 0.075 * (t < boostAte && !red ? 4 : 1);

        if (temArvore()) {
            cabecalho(p, t, dt, red);
        }
        LinhagemGuias.desenhar(g, W, H, 2, mx, my);

        if (!temArvore()) {
            aviso(p, t, red);
        } else {
            // The tier switch eases over 180 ms. dTroca starts at 6 px in trocaDir's direction and
            // shrinks to 0 as troca reaches 1.
            float troca = red ? 1f : cubicOut((t - trocaT) / 180.0);
            int dTroca = Math.round(trocaDir * 6 * (1 - troca));
            // Sections enter staggered 60, 100 and 140 ms after opening, each starting 4, 6 or 8
            // px lower and rising into place.
            desliza(p, t, 0, 4, 60, red, () -> subAbas(p, dt));
            desliza(p, t, 0, 6, 100, red, () -> p.comAlfa(troca,
                    () -> p.desloca(dTroca, 0, () -> {
                        cartas(p, t, dt, red);
                        trilho(p, t, red);
                    })));
            desliza(p, t, 0, 8, 140, red, () -> {
                palco(p, t, mx, my, red);
                p.comAlfa(troca, () -> {
                    detalhe(p, dt);
                    ficha(p, t, dt);
                });
            });
            // Drawn raised in depth so the awakening title sits over the stage and the cards.
            acima(g, () -> tituloDesperta(p, t, red));
        }

        dicas(p);
        super.m_88315_(g, mx, my, partialTick);
        // The toast is drawn only within 2600 ms of toastT; LONGE keeps it hidden until aviso sets
        // a message.
        if (toastTxt != null && t - toastT < 2600) {
            acima(g, () -> toast(p, t));
        }
        endUiScale(g);
    }

    /**
     * Runs the drawing between the two pose-stack calls with an offset of (0, 0, 400). The finally
     * block makes the closing call run even if drawing throws, so the stack stays balanced.
     */
    private static void acima(GuiGraphics g, Runnable f) {
        g.m_280168_().m_85836_();
        g.m_280168_().m_252880_(0, 0, 400);
        try {
            f.run();
        } finally {
            g.m_280168_().m_85849_();
        }
    }

    /** Entrada com alfa crescente e deslocamento que vai a zero. */
    private void desliza(LinhagemPincel p, long t, int dx, int dy, int atraso, boolean red,
                         Runnable f) {
        // k goes from 0 to 1 over 280 ms, starting atraso ms after opening. Alpha is k and the
        // offset is dx, dy times 1 - k, so at k = 0.5 a dy of 6 draws 3 px lower.
        float k = red ? 1f : cubicOut((t - aberto - atraso) / 280.0);
        p.comAlfa(k, () -> p.desloca(Math.round(dx * (1 - k)), Math.round(dy * (1 - k)), f));
    }

    /** Emblema, título, chip de equipar, PU e ultimates obtidas. */
    private void cabecalho(LinhagemPincel p, long t, float dt, boolean red) {
        UltimatesLayout.Cab c = R.cab;
        int[] em = c.emblema;
        p.plate(em[0], em[1], em[2], em[3], 3, -267379929);
        p.focusRing(em[0], em[1], em[2], em[3], 3, LinhagemPincel.alpha(-1325720, 0.75f));
        UltimatesIcons.face(p, UltimatesIcons.EMBLEMA, em[0] + 3, em[1] + 3, em[2] - 6, 1f);

        p.titulo(T.t("ultimate_tree.ui.titulo_cab"), c.tituloX, c.tituloY, (float) c.tituloEsc,
                -1774093, 1f, -1325720);

        int[] r = c.chipRect;
        // The chip's fill and ring brighten with hover, easing at rate 18.
        float hv = anim("chip", "chip".equals(hover) ? 1f : 0f, dt, 18f);
        p.plate(r[0], r[1], r[2], r[3], 3, LinhagemPincel.alpha(-1325720, 0.1f + 0.08f * hv));
        p.focusRing(r[0], r[1], r[2], r[3], 3, LinhagemPincel.alpha(-1325720, 0.4f + 0.45f * hv));
        p.losango(r[0] + 5, r[1] + 3, 5, -1325720);
        p.texto(c.chipTexto, r[0] + 14, r[1] + 2,
                LinhagemPincel.mix(LinhagemPincel.clarear(-1325720, 0.25f), -1774093, 0.35f * hv),
                true, 0);

        int disp = estado.free();
        int total = estado.total();
        p.texto(c.puRotulo, c.puPos[0], c.puPos[1], -7561812);
        // Pips at or beyond the total draw as empty outlines. Those below it fill according to how
        // many points are free; reduced motion raises the easing rate rather than snapping.
        for (int i = 0; i < c.puPips.size(); i++) {
            int[] q = c.puPips.get(i);
            float aceso = anim("pp:" + i, i < disp ? 1f : 0f, dt, red ? 30f : 10f);
            if (i >= total) {
                p.focusRing(q[0], q[1], q[2], q[3], 0, LinhagemPincel.alpha(-7561812, 0.35f));
            } else {
                p.fill(q[0], q[1], q[0] + q[2], q[1] + q[3],
                        LinhagemPincel.mix(LinhagemPincel.alpha(-1325720, 0.22f), -1325720, aceso));
                if (aceso > 0.01f) {
                    p.fill(q[0], q[1], q[0] + q[2], q[1] + 1,
                            LinhagemPincel.alpha(0xFFFFFF, 0.35f * aceso));
                }
            }
        }

        // Contador de PU: o valor velho sai para cima e o novo entra por baixo.
        String valor = disp + "/" + total;
        int vx = c.puValor[0];
        int vy = c.puValor[1];
        // When the value string changes, the shown value becomes the old one for the roll. On the
        // first draw there is no old value, so pvT is LONGE and nothing rolls.
        if (pvNovo == null || !pvNovo.equals(valor)) {
            pvT = pvNovo == null ? LONGE : t;
            pvVelho = pvNovo == null ? valor : pvNovo;
            pvNovo = valor;
        }
        float pr = red ? 1f : cubicOut((t - pvT) / 180.0);
        String velho = pvVelho;
        String novo = pvNovo;
        // Clipped to the wider of "99/99" and the current value, plus 2, so the rolling text stays
        // inside the counter area.
        p.recorte(vx, vy - 1, Math.max(largura("99/99"), largura(valor)) + 2, 10, () -> {
            if (pr < 1f) {
                p.desloca(0, -Math.round(6 * pr), () ->
                        p.comAlfa(1f - pr, () -> p.texto(velho, vx, vy, -1774093)));
            }
            p.desloca(0, Math.round(6 * (1f - pr)), () ->
                    p.comAlfa(pr, () -> p.texto(novo, vx, vy, -1774093)));
        });

        p.fill(c.sep[0], c.sep[1], c.sep[0] + 1, c.sep[1] + c.sep[3],
                LinhagemPincel.alpha(-7561812, 0.25f));

        p.texto(c.obRotulo, c.obPos[0], c.obPos[1], -7561812);
        // k walks the ownership pips across all tiers in order. Entries beyond the layout's pips
        // are skipped.
        int k = 0;
        List<UltimateTreeRules.Tier> ns = niveis();
        for (int i = 0; i < ns.size(); i++) {
            int rc = corNivel(i);
            for (UltimateTreeRules.Entry e : ns.get(i).entries()) {
                if (k >= c.pips.size()) {
                    break;
                }
                int[] q = c.pips.get(k++);
                float aceso = anim("pip:" + e.id(), estado.owned().contains(e.id()) ? 1f : 0f,
                        dt, red ? 30f : 10f);
                // Keystones use the shared keystone colour instead of their tier colour.
                int cor = e.keystone() ? -1325720 : rc;
                p.fill(q[0], q[1], q[0] + q[2], q[1] + q[3],
                        LinhagemPincel.mix(LinhagemPincel.alpha(cor, 0.2f), cor, aceso));
                if (aceso > 0.01f) {
                    p.fill(q[0], q[1], q[0] + q[2], q[1] + 1,
                            LinhagemPincel.alpha(0xFFFFFF, 0.35f * aceso));
                }
            }
        }
    }

    private void aviso(LinhagemPincel p, long t, boolean red) {
        // Fallback panel when there is no tree. It shows the loading text while no view exists,
        // otherwise the disabled message. The bottom edge leaves 31, 32 or 44 px of room depending
        // on the screen height.
        int M = RacialTreeLayout.margem(W);
        int y = RacialTreeLayout.abaixoDasGuias(W, H);
        int x = M;
        int w = W - 2 * M;
        int y1 = RacialTreeLayout.compacto(H) ? H - 12 - 31 : H >= 400 ? H - 12 - 44 : H - 12 - 32;
        int h = y1 - y;
        desliza(p, t, 0, 6, 60, red, () -> {
            p.panel(x, y, w, h, ACENTO);
            String s = T.t(estado == null ? "ultimate_tree.ui.carregando" : "ultimate_tree.ui.desligada");
            p.texto(s, x + w / 2, y + h / 2 - 4,
                    estado == null ? -7561812 : -1774093, true, 1);
        });
    }

    /** Abas dos níveis, com número, nome, papel e pips das obtidas. */
    private void subAbas(LinhagemPincel p, float dt) {
        for (UltimatesLayout.Sub s : R.sub) {
            int rc = corNivel(s.n);
            String id = "sub:" + s.n;
            float hv = anim(id, id.equals(hover) ? 1f : 0f, dt, 18f);
            boolean sl = aba == s.n;
            int[] r = s.rect;

            p.plate(r[0], r[1], r[2], r[3], 3, sl
                    ? LinhagemPincel.alpha(rc, 0.16f)
                    : LinhagemPincel.alpha(1648951, 0.55f + 0.3f * hv));
            // The selected tab gets a full underline and glow in the tier colour. Other tabs grow
            // an underline from the left in step with hover.
            if (sl) {
                p.fill(r[0] + 3, r[1] + r[3] - 1, r[0] + r[2] - 3, r[1] + r[3], rc);
                p.halo(r[0] + r[2] / 2f, r[1] + r[3], r[2] * 0.45f, 4f, rc, 0.3f);
            } else if (hv > 0.01f) {
                p.fill(r[0] + 3, r[1] + r[3] - 1, r[0] + 3 + Math.round((r[2] - 6) * hv),
                        r[1] + r[3], LinhagemPincel.alpha(rc, 0.6f * hv));
            }

            int[] n = s.numero;
            if (sl) {
                p.plate(n[0], n[1], n[2], n[3], 2, rc);
            } else {
                p.focusRing(n[0], n[1], n[2], n[3], 2,
                        LinhagemPincel.alpha(-7561812, 0.6f + 0.3f * hv));
            }
            p.texto(String.valueOf(s.n + 1), n[0] + 2, n[1] + 1,
                    sl ? -16051688 : LinhagemPincel.mix(-7561812, -1774093, hv));

            // When the layout marks a tab soNumero, only its number is drawn; the role line also
            // needs a position from the layout.
            if (!s.soNumero) {
                p.texto(nomeNivel(s.n), s.nome[0], s.nome[1],
                        sl ? LinhagemPincel.clarear(rc, 0.35f)
                                : LinhagemPincel.mix(-7561812, -1774093, 0.5f + 0.5f * hv),
                        sl, 0);
                if (s.papel != null) {
                    p.texto(papelNivel(s.n), s.papel[0], s.papel[1],
                            LinhagemPincel.alpha(-7561812, sl ? 0.95f : 0.7f));
                }
            }

            List<UltimateTreeRules.Entry> es = doNivel(s.n);
            // One pip per entry, limited by both the layout's pips and the tier's entries. Owned
            // pips take the tier or keystone colour; keystone pips are slightly stronger even when
            // unowned.
            for (int i = 0; i < s.pips.size() && i < es.size(); i++) {
                int[] q = s.pips.get(i);
                UltimateTreeRules.Entry e = es.get(i);
                boolean tem = estado.owned().contains(e.id());
                p.fill(q[0], q[1], q[0] + q[2], q[1] + q[3], tem
                        ? (e.keystone() ? -1325720 : rc)
                        : LinhagemPincel.alpha(-7561812, e.keystone() ? 0.28f : 0.18f));
            }
        }
    }

    /**
     * A linear search is enough: onSync keeps at most one event per id, and events expire after
     * 1.2 s.
     */
    private Evento eventoDe(String id) {
        for (Evento e : eventos) {
            if (e.id().equals(id)) {
                return e;
            }
        }
        return null;
    }

    /** Cartas do nível aberto, com estado, custo, ícone e a animação de compra. */
    private void cartas(LinhagemPincel p, long t, float dt, boolean red) {
        int rc = corNivel(aba);
        List<UltimateTreeRules.Entry> es = doNivel(aba);

        for (UltimatesLayout.Carta k : R.cartas) {
            // Layout cards beyond the tier's entries are skipped.
            if (k.i >= es.size()) {
                continue;
            }
            UltimateTreeRules.Entry en = es.get(k.i);
            int x = k.rect[0];
            int y = k.rect[1];
            int w = k.rect[2];
            int h = k.rect[3];
            String id = "carta:" + k.i;

            // Logo após a compra a carta é desenhada como disponível e acende com atraso.
            UltimateTreeRules.State st = estado.state(en);
            Evento ev = eventoDe(en.id());
            float acende = st == UltimateTreeRules.State.OWNED ? 1f : 0f;
            // acende is 1 for owned cards. During a purchase event it rises from 0 to 1 between
            // 300 and 500 ms after the event, or within the first 200 ms with reduced motion.
            // Until it reaches 1 the card keeps the AVAILABLE look, so it lights only once the
            // rail fill has reached it.
            if (ev != null) {
                acende = red ? clamp01((t - ev.t0()) / 200.0) : clamp01((t - ev.t0() - 300) / 200.0);
            }
            if (ev != null && acende < 1f) {
                st = UltimateTreeRules.State.AVAILABLE;
            }

            // Highlighted by hover, or by arrow-key focus while the pointer hasn't moved.
            float hv = anim(id, id.equals(hover) || (id.equals(foco) && teclado) ? 1f : 0f, dt, 18f);
            boolean sl = sel == k.i;
            boolean inicial = st == UltimateTreeRules.State.STARTER;
            // Blocked states get the padlock label and muted price.
            boolean travada = st == UltimateTreeRules.State.LOCKED
                    || st == UltimateTreeRules.State.NO_POINTS
                    || st == UltimateTreeRules.State.RACE
                    || st == UltimateTreeRules.State.DISABLED;
            // Starter cards are dimmed like blocked ones but keep their own label style.
            boolean apagada = travada || inicial;
            // Keystone cards use a larger corner cut, which their outer rings follow.
            int cut = k.k ? 6 : 5;
            int[] cor = cores(en.id(), rc);

            if (sl) {
                p.halo(x + w / 2f, y + h / 2f, w * 0.85f, h * 0.75f, rc, 0.16f + 0.1f * acende);
            }
            if (acende > 0) {
                p.halo(x + w / 2f, k.icone[1] + k.icone[3] / 2f, w * 0.6f, 26f, cor[1], 0.22f * acende);
            }

            // The plate blends from the dimmed or normal base toward a tier-tinted fill as acende
            // rises.
            p.plate(x, y, w, h, cut, LinhagemPincel.mix(
                    apagada ? -804185565 : -300539346,
                    LinhagemPincel.mix(-266984912, rc, 0.16f), acende));
            p.gradV(x + 2, y + 2, x + w - 2, y + h / 2,
                    LinhagemPincel.alpha(apagada ? 9215404 : rc, 0.06f + 0.04f * acende),
                    LinhagemPincel.alpha(rc, 0));

            if (hv > 0.01f) {
                p.plate(x, y, w, h, cut, LinhagemPincel.alpha(-1774093, 0.045f * hv));
            }

            // Keystone leva losango; as demais, o número da posição.
            if (k.k) {
                p.losango(x + 6, y + 6, 5, apagada
                        ? LinhagemPincel.alpha(-1325720, 0.45f) : -1325720);
            } else {
                p.texto(String.valueOf(k.i + 1), x + 6, y + 5,
                        LinhagemPincel.alpha(-7561812, 0.8f));
            }

            // Obtida mostra um tique no lugar do custo; inicial não mostra custo.
            if (st == UltimateTreeRules.State.OWNED) {
                p.tique(k.custo[0] - 7, k.custo[1] + 2, LinhagemPincel.clarear(rc, 0.2f));
            } else if (!en.starter()) {
                // Keystone prices use the keystone colour; blocked cards draw the price fainter.
                p.texto(T.t("ultimate_tree.ui.pu", en.cost()), k.custo[0], k.custo[1] + 1,
                        k.k ? LinhagemPincel.alpha(-1325720, travada ? 0.55f : 1f)
                                : LinhagemPincel.alpha(travada ? -7561812 : -1774093, 0.8f),
                        false, 2);
            }

            // Ícone escolhido pelo id da ultimate, não pela posição.
            UltimatesIcons.desenhar(p, UltimatesIcons.celula(en.id()),
                    k.icone[0], k.icone[1], k.icone[2], !apagada,
                    apagada ? 0.95f : st == UltimateTreeRules.State.AVAILABLE && acende < 1f ? 0.9f : 1f);

            // Names come pre-wrapped from the layout and are dimmed on blocked or starter cards.
            for (UltimatesLayout.Linha l : k.nome) {
                p.texto(l.s(), l.x(), l.y(), apagada
                        ? LinhagemPincel.alpha(-7561812, 0.9f)
                        : (k.k ? LinhagemPincel.mix(-1774093, -1325720, 0.35f) : -1774093),
                        !apagada, 0);
            }

            // Etiqueta de estado sempre escrita.
            int[] e = k.estado;
            String et = switch (st) {
                case OWNED -> T.t("ultimate_tree.ui.estado.obtida");
                case AVAILABLE -> T.t("racial_tree.ui.estado.disponivel");
                case NO_POINTS -> T.t("ultimate_tree.ui.estado.sem_pu");
                case LOCKED -> T.t("racial_tree.ui.estado.bloqueada");
                case RACE -> T.t("ultimate_tree.ui.estado.raca");
                case DISABLED -> T.t("racial_tree.ui.estado.desligada");
                case STARTER -> textoOuPadrao("ultimate_tree.ui.estado.origem." + origem(en),
                        "ultimate_tree.ui.estado.origem.outra");
            };
            // The label plate adds room for its icon: 16 px for blocked states with a padlock, 8
            // for owned, 10 otherwise. It is centred in the layout slot with floorDiv, so an odd
            // leftover pixel goes to the right.
            int ew = largura(et) + (travada ? 16 : st == UltimateTreeRules.State.OWNED ? 8 : 10);
            int ex0 = e[0] + Math.floorDiv(e[2] - ew, 2);
            if (st == UltimateTreeRules.State.OWNED) {
                p.plate(ex0, e[1], ew, e[3], 2, rc);
                p.texto(et, ex0 + 4, e[1] + 2, -16051688);
            } else if (st == UltimateTreeRules.State.AVAILABLE) {
                p.plate(ex0, e[1], ew, e[3], 2, LinhagemPincel.alpha(rc, 0.16f));
                p.focusRing(ex0, e[1], ew, e[3], 2, LinhagemPincel.alpha(rc, 0.7f));
                p.texto(et, ex0 + 5, e[1] + 2, LinhagemPincel.clarear(rc, 0.3f));
            } else if (inicial) {
                p.plate(ex0, e[1], ew, e[3], 2, 1879443984);
                p.focusRing(ex0, e[1], ew, e[3], 2, LinhagemPincel.alpha(rc, 0.35f));
                p.texto(et, ex0 + 5, e[1] + 2,
                        LinhagemPincel.alpha(LinhagemPincel.clarear(rc, 0.2f), 0.85f));
            } else {
                // RACE and DISABLED share a tint distinct from NO_POINTS and plain LOCKED.
                boolean salmao = st == UltimateTreeRules.State.RACE
                        || st == UltimateTreeRules.State.DISABLED;
                p.plate(ex0, e[1], ew, e[3], 2, 1879443984);
                p.cadeado(ex0 + 4, e[1] + 2, salmao ? LinhagemPincel.alpha(-1336451, 0.8f)
                        : st == UltimateTreeRules.State.NO_POINTS
                        ? LinhagemPincel.alpha(-1325720, 0.8f) : LinhagemPincel.alpha(-7561812, 0.85f));
                p.texto(et, ex0 + 12, e[1] + 2, salmao ? LinhagemPincel.alpha(-1336451, 0.9f)
                        : st == UltimateTreeRules.State.NO_POINTS
                        ? LinhagemPincel.alpha(-1325720, 0.85f) : -7561812);
            }

            // The border blends from a faint to a strong tier tone as the card lights.
            p.focusRing(x, y, w, h, cut, apagada
                    ? LinhagemPincel.alpha(-12429982, 0.75f)
                    : LinhagemPincel.mix(LinhagemPincel.alpha(rc, 0.45f),
                    LinhagemPincel.alpha(LinhagemPincel.clarear(rc, 0.15f), 0.95f), acende));

            // Keystone ganha dois anéis extras.
            if (k.k) {
                float a = apagada ? 0.35f : 0.6f + 0.35f * acende;
                p.focusRing(x - 2, y - 2, w + 4, h + 4, cut + 1, LinhagemPincel.alpha(-1325720, a));
                p.focusRing(x - 4, y - 4, w + 8, h + 8, cut + 2,
                        LinhagemPincel.alpha(-1325720, a * 0.45f));
            }

            // Anel que se expande para fora da carta recém-comprada.
            if (ev != null && !red) {
                // The ring starts 300 ms after the event and lasts 500 ms, or 650 ms for
                // keystones. It grows to 10 or 16 px while fading from 0.75 alpha to none.
                float pr = clamp01((t - ev.t0() - 300) / (k.k ? 650.0 : 500.0));
                if (pr > 0f && pr < 1f) {
                    int ee = Math.round((k.k ? 16 : 10) * cubicOut(pr));
                    int corAnel = LinhagemPincel.clarear(cor[1], 0.3f);
                    p.somando(() -> p.focusRing(x - ee, y - ee, w + 2 * ee, h + 2 * ee,
                            cut + Math.round(ee / 2f),
                            LinhagemPincel.alpha(corAnel, 0.75f * (1f - pr))));
                }
            }

            // Seleção: anel duplo; hover: anel simples.
            int o = k.k ? 6 : 2;
            // Keystones use a wider offset so the selection rings clear their own extra rings.
            if (sl) {
                p.focusRing(x - o, y - o, w + 2 * o, h + 2 * o, cut + 1,
                        LinhagemPincel.alpha(LinhagemPincel.clarear(rc, 0.35f), 0.95f));
                p.focusRing(x - o - 1, y - o - 1, w + 2 * o + 2, h + 2 * o + 2, cut + 2,
                        LinhagemPincel.alpha(LinhagemPincel.clarear(rc, 0.35f), 0.95f));
            } else if (hv > 0.01f) {
                p.focusRing(x - o, y - o, w + 2 * o, h + 2 * o, cut + 1,
                        LinhagemPincel.alpha(-1774093, 0.85f * hv));
            }
        }
    }

    /** Pixels da linha central do trilho, da entrada até o ponto {@code j}. */
    private int[][] caminho(int j) {
        // One point per pixel from the entry x to point j's x on the middle row, with j clamped
        // into the point list. The array is empty if the point lies left of the entry. From x0 =
        // 40 to x1 = 44 it yields five points.
        UltimatesLayout.Trilho tr = R.trilho;
        int x0 = tr.entrada[0];
        int x1 = tr.pontos[Math.max(0, Math.min(j, tr.pontos.length - 1))][0];
        int y = tr.meio;
        int n = Math.max(0, x1 - x0 + 1);
        int[][] out = new int[n][];
        for (int i = 0; i < n; i++) {
            out[i] = new int[]{x0 + i, y};
        }
        return out;
    }

    /** Trilho sob as cartas: linha base, hastes, trecho obtido aceso, nós e marco. */
    private void trilho(LinhagemPincel p, long t, boolean red) {
        UltimatesLayout.Trilho tr = R.trilho;
        if (tr.pontos.length == 0) {
            return;
        }
        int rc = corNivel(aba);
        List<UltimateTreeRules.Entry> es = doNivel(aba);
        // The base line, entry mark and gate plate use the tier colour when the gate is open and
        // grey otherwise.
        boolean aberta = UltimateTreeRules.gateOpen(estado.tree(), aba, estado.owned());
        // Última obtida sem animação de compra em curso.
        int ultimoTem = -1;
        // Cards still animating are left out, so the lit segment doesn't jump ahead of the fill
        // animation drawn below.
        for (int i = 0; i < es.size() && i < tr.pontos.length; i++) {
            Evento ev = eventoDe(es.get(i).id());
            if (estado.owned().contains(es.get(i).id()) && ev == null) {
                ultimoTem = i;
            }
        }

        int[][] todo = caminho(tr.pontos.length - 1);
        int base = aberta ? LinhagemPincel.alpha(rc, 0.32f) : LinhagemPincel.alpha(-7561812, 0.22f);
        for (int[] q : todo) {
            p.fill(q[0], q[1], q[0] + 1, q[1] + 1, base);
        }

        // Hastes verticais da base de cada carta até o trilho.
        for (int i = 0; i < tr.pontos.length; i++) {
            int[] q = tr.pontos[i];
            // Each stem starts just below its card, 5 px lower for keystones so it clears their
            // outer rings.
            int topo = R.cartas[i].rect[1] + R.cartas[i].rect[3] + (R.cartas[i].k ? 5 : 1);
            boolean tem = i < es.size() && estado.owned().contains(es.get(i).id());
            for (int yy = topo; yy < q[1]; yy++) {
                p.fill(q[0], yy, q[0] + 1, yy + 1, tem ? LinhagemPincel.alpha(rc, 0.85f) : base);
            }
        }

        // Da entrada até a última obtida, aceso e com brilho correndo.
        if (ultimoTem >= 0) {
            int[][] pts = caminho(ultimoTem);
            p.emLote(() -> {
                for (int[] q : pts) {
                    p.fill(q[0], q[1], q[0] + 1, q[1] + 1, LinhagemPincel.alpha(rc, 0.92f));
                    p.luz(q[0], q[1] - 1, q[0] + 1, q[1], LinhagemPincel.alpha(rc, 0.2f));
                    p.luz(q[0], q[1] + 1, q[0] + 1, q[1] + 2, LinhagemPincel.alpha(rc, 0.2f));
                }
            });
            if (!red) {
                // The shimmer moves 14 px per second and repeats every 18 px. Each highlight is
                // four pixels long and fades from its head backward.
                double off = (t / 1000.0 * 14.0) % 18.0;
                p.emLote(() -> {
                    for (double d = off; d < pts.length; d += 18) {
                        for (int k = 0; k < 4; k++) {
                            int j = (int) Math.floor(d) - k;
                            if (j >= 0 && j < pts.length) {
                                p.luz(pts[j][0], pts[j][1], pts[j][0] + 1, pts[j][1] + 1,
                                        LinhagemPincel.alpha(LinhagemPincel.clarear(rc, 0.45f),
                                                0.55f * (1f - k / 4f)));
                            }
                        }
                    }
                });
            }
        }

        // Compra recente: o trilho se enche da entrada até a carta.
        for (int i = 0; i < es.size() && i < tr.pontos.length; i++) {
            Evento ev = eventoDe(es.get(i).id());
            if (ev != null) {
                // The fill reaches the card 300 ms after the event, just as the card starts
                // lighting.
                float enche = red ? 1f : clamp01((t - ev.t0()) / 300.0);
                int[][] pts = caminho(i);
                int n = Math.round(pts.length * enche);
                p.emLote(() -> {
                    for (int k = 0; k < n; k++) {
                        p.fill(pts[k][0], pts[k][1], pts[k][0] + 1, pts[k][1] + 1,
                                LinhagemPincel.alpha(rc, 0.92f));
                        p.luz(pts[k][0], pts[k][1] - 1, pts[k][0] + 1, pts[k][1],
                                LinhagemPincel.alpha(rc, 0.2f));
                        p.luz(pts[k][0], pts[k][1] + 1, pts[k][0] + 1, pts[k][1] + 2,
                                LinhagemPincel.alpha(rc, 0.2f));
                    }
                });
                // A glowing head marks the fill front while it is still moving.
                if (enche < 1f && n > 0) {
                    int hx = pts[n - 1][0];
                    int hy = pts[n - 1][1];
                    p.halo(hx + 0.5f, hy + 0.5f, 7f, 7f, rc, 0.85f);
                    p.luz(hx - 1, hy - 1, hx + 2, hy + 2,
                            LinhagemPincel.alpha(LinhagemPincel.clarear(rc, 0.5f), 0.6f));
                }
            }
        }

        // Nó de cada item: ponto, com a keystone em losango maior.
        for (int i = 0; i < tr.pontos.length; i++) {
            int x = tr.pontos[i][0];
            int y = tr.pontos[i][1];
            boolean on = i < es.size() && estado.owned().contains(es.get(i).id());
            boolean ks = i < es.size() && es.get(i).keystone();
            if (ks) {
                p.losango(x - 3, y - 3, 7, on ? -1325720 : LinhagemPincel.alpha(-1325720, 0.4f));
                if (on) {
                    p.halo(x, y, 6f, 6f, -1325720, 0.3f);
                }
            } else {
                p.fill(x - 1, y - 1, x + 2, y + 2,
                        on ? LinhagemPincel.clarear(rc, 0.2f) : LinhagemPincel.alpha(-7561812, 0.45f));
                if (on) {
                    p.halo(x + 0.5f, y + 0.5f, 5f, 5f, rc, 0.3f);
                }
            }
        }

        // Marca vertical na entrada do trilho.
        p.fill(tr.entrada[0], tr.meio - 2, tr.entrada[0] + 1, tr.meio + 3,
                aberta ? LinhagemPincel.alpha(rc, 0.8f) : LinhagemPincel.alpha(-7561812, 0.5f));

        // The gate plate appears only when the layout gives it a rect. It shows a tick when the
        // gate is open and a padlock with the progress text otherwise.
        if (tr.gate != null) {
            int[] gr = tr.gate;
            String s = gateTexto(aba);
            p.plate(gr[0], gr[1], gr[2], gr[3], 2,
                    aberta ? LinhagemPincel.alpha(rc, 0.14f) : 1879443984);
            p.focusRing(gr[0], gr[1], gr[2], gr[3], 2, aberta
                    ? LinhagemPincel.alpha(rc, 0.6f) : LinhagemPincel.alpha(-7561812, 0.4f));
            if (aberta) {
                p.tique(gr[0] + 4, gr[1] + 3, LinhagemPincel.clarear(rc, 0.2f));
            } else {
                p.cadeado(gr[0] + 5, gr[1] + 2, LinhagemPincel.alpha(-7561812, 0.85f));
            }
            p.texto(s, gr[0] + 13, gr[1] + 2,
                    aberta ? LinhagemPincel.clarear(rc, 0.3f) : -7561812);
        }
    }

    /** Palco com piso, brilho na cor da ultimate, partículas e o personagem. */
    private void palco(LinhagemPincel p, long t, int mx, int my, boolean red) {
        int x = R.palco[0];
        int y = R.palco[1];
        int w = R.palco[2];
        int h = R.palco[3];
        int rc = corNivel(aba);
        UltimateTreeRules.Entry en = selecionada();
        // Without a selection the glow uses the tier colour.
        int[] cor = cores(en == null ? null : en.id(), rc);
        boolean tem = en != null && estado.owned().contains(en.id());

        p.panel(x, y, w, h, ACENTO);
        p.gradV(x + 8, y + 8, x + w - 8, y + h - 8, 304898946, 2909058);

        // Piso: linhas horizontais e raios em perspectiva.
        int meio = x + w / 2;
        // The floor line sits 13 px above the bottom, or less on short stages, but at least 11 px.
        // With h = 50, min(10, 13) = 10 is raised to 11.
        int chao = y + h - Math.max(11, Math.min(h - 40, 13));
        for (int i = 1; i < 5; i++) {
            // Rows lie 2, 8, 18 and 32 px above the floor, and the higher rows are slightly more
            // opaque. Rows within 20 px of the top are skipped.
            int row = chao - i * i * 2;
            if (row > y + 20) {
                p.fill(x + 8, row, x + w - 8, row + 1, LinhagemPincel.alpha(ACENTO, 0.035f + i * 0.012f));
            }
        }
        for (int i = -2; i <= 2; i++) {
            for (int d = 0; d < 30; d++) {
                // Five rays fan out from the centre. At depth d, ray i sits i·(8 + 0.34d) px from
                // the middle, so ray 2 runs from 16 px out to about 35.7 px out at d = 29. Points
                // outside the inner margin are skipped.
                int xx = meio + (int) Math.round(i * (8 + d * 0.34));
                if (xx <= x + 8 || xx >= x + w - 8 || chao - 30 + d <= y + 8) {
                    continue;
                }
                p.fill(xx, chao - 30 + d, xx + 1, chao - 29 + d, LinhagemPincel.alpha(ACENTO, 0.07f));
            }
        }
        // Brilho mais forte quando a ultimate selecionada já foi obtida.
        float forca = tem ? 1f : 0.55f;
        p.halo(meio, chao - (h - 26) * 0.42f, w * 0.34f, (h - 26) * 0.46f, cor[1], 0.2f * forca);
        p.fill(meio - w / 4, chao, meio + w / 4, chao + 1,
                LinhagemPincel.alpha(cor[1], 0.45f * forca + 0.1f));
        p.halo(meio, chao, w * 0.4f, 6f, cor[1], 0.45f * forca);

        // Clarão breve no palco após uma compra.
        if (desperta != null) {
            // The flash starts 300 ms after the purchase, ramps up over 120 ms, then fades over
            // 700 ms.
            double k = (t - desperta.t0() - 300) / 1000.0;
            float a = k < 0 ? 0 : k < 0.12 ? (float) (k / 0.12) : 1f - clamp01((k - 0.12) / 0.7);
            int[] cd = cores(desperta.id(), rc);
            if (a > 0) {
                p.plate(x + 1, y + 1, w - 2, h - 2, 3,
                        LinhagemPincel.alpha(cd[1], (red ? 0.1f : 0.16f) * a));
            }
        }

        // Partículas que sobem, mais visíveis quando a ultimate foi obtida.
        for (int i = 0; i < 7; i++) {
            // The seven particles are spaced 0.143 apart in phase and spread across the width by
            // multiples of a fixed fraction taken mod 1. Brightness follows sin(pp·π), which is
            // zero at the bottom and top of the rise.
            double pp = (fase + i * 0.143) % 1.0;
            int pxx = x + 10 + (int) Math.floor((w - 20) * (i * 0.381966 % 1.0));
            int py = chao - 3 - (int) Math.floor(pp * Math.max(1, chao - y - 16));
            p.fill(pxx, py, pxx + 1, py + 2, LinhagemPincel.alpha(i % 2 == 0 ? cor[0] : cor[1],
                    (float) (Math.sin(pp * Math.PI) * (tem ? 0.32 : 0.2))));
        }

        // Escala do modelo limitada pela altura e largura do palco.
        int altura = chao - y - 8;
        // The unit is limited by height/35, width/26 and 3.2, and the scale passed on is
        // unit·16/0.9375, at least 8. A 140 px height on a wide stage gives 4, capped to 3.2, for
        // a scale of 55 before adjustment.
        float unidade = Math.min(altura / 35f, Math.min((w - 8) / 26f, 3.2f));
        int escala = getAdjustedModelScale(Math.max(8, Math.round(unidade * 16f / 0.9375f)));
        p.recorte(x + 1, y + 1, w - 2, h - 2, () ->
                personagem(p.g, meio, chao, escala, mx, my));
    }

    /** Desenha o jogador olhando para o mouse e restaura as rotações em seguida. */
    private void personagem(GuiGraphics g, int x, int y, int scale, float mouseX, float mouseY) {
        LivingEntity player = Minecraft.m_91087_().f_91074_;
        if (player == null) {
            return;
        }

        // Pointer offsets become angles through atan(d/40). A pointer 40 px left of x gives
        // yRotation = atan(1) ≈ 0.785, so the body yaw becomes about 195.7 and the view yaw about
        // 211.4.
        float xRotation = (float) Math.atan((y - mouseY) / 40.0F);
        float yRotation = (float) Math.atan((x - mouseX) / 40.0F);
        Quaternionf pose = new Quaternionf().rotateZ((float) Math.PI);
        Quaternionf camera = new Quaternionf().rotateX(xRotation * 20.0F * ((float) Math.PI / 180F));
        pose.mul(camera);

        // The five rotation fields are saved so the finally block can restore them. The live
        // player entity is borrowed for drawing and must be left as it was.
        float yBodyRotO = player.f_20883_;
        float yRotO = player.m_146908_();
        float xRotO = player.m_146909_();
        float yHeadRotO = player.f_20886_;
        float yHeadRot = player.f_20885_;

        player.f_20883_ = 180.0F + yRotation * 20.0F;
        player.m_146922_(180.0F + yRotation * 40.0F);
        player.m_146926_(-xRotation * 20.0F);
        // Both head rotations follow the new yaw, so head and body face the same way.
        player.f_20885_ = player.m_146908_();
        player.f_20886_ = player.m_146908_();

        g.m_280168_().m_85836_();
        g.m_280168_().m_85837_(0.0D, 0.0D, 150.0D);
        try {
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

    /** Palavra com dígito, ou em caixa alta com ao menos três maiúsculas, sai em destaque. */
    private static boolean palavraForte(String s) {
        for (int i = 0; i < s.length(); i++) {
            if (Character.isDigit(s.charAt(i))) {
                return true;
            }
        }
        int n = 0;
        for (int i = 0; i < s.length(); i++) {
            if (MAIUSCULAS.indexOf(s.charAt(i)) >= 0) {
                n++;
            }
        }
        // The final check rejects mixed case: "ABCd" fails, "PU" fails with only two capitals, and
        // "x2" passes on its digit.
        return n >= 3 && s.equals(s.toUpperCase(Locale.ROOT));
    }

    /** Painel de detalhe: título e texto com rolagem suave. */
    private void detalhe(LinhagemPincel p, float dt) {
        RacialTreeLayout.Detalhe P = R.detalhe;
        RacialTreeRules.Item it = R.item;
        int rc = corNivel(aba);
        int[] r = P.rect;
        // Keystone items frame the panel in the keystone colour instead of the tier colour.
        int cor = it != null && it.k() ? -1325720 : rc;

        p.panel(r[0], r[1], r[2], r[3], cor);
        if (it == null) {
            return;
        }

        for (RacialTreeLayout.NomeLinha l : P.titulo) {
            // Compact layouts draw the title as plain bold text instead of the scaled title.
            if (R.compacto) {
                p.texto(l.s, l.x, l.y, LinhagemPincel.clarear(cor, 0.3f), true, 0);
            } else {
                p.titulo(l.s, l.x, l.y, 1.5f, -1774093, 1f, cor);
            }
        }

        int[] vb = P.vista;
        // The scroll range is text height minus view height. Clamping corpoAlvo here on each draw
        // means extra wheel input past either end has no effect.
        int maxRol = Math.max(0, P.altura - vb[3]);
        corpoAlvo = Math.max(0, Math.min(maxRol, corpoAlvo));
        corpo += (corpoAlvo - corpo) * (float) (1.0 - Math.exp(-dt * 18f));
        if (Math.abs(corpo - corpoAlvo) < 0.3f) {
            corpo = corpoAlvo;
        }
        int rol = Math.round(corpo);

        p.recorte(vb[0], vb[1], vb[2], vb[3], () -> {
            for (int i = 0; i < P.linhas.size(); i++) {
                RacialTreeLayout.DetalheLinha l = P.linhas.get(i);
                // Lines are 10 px apart. Lines starting more than 9 px above the view, or below
                // its last 9 px, are skipped, and the clip trims the partly visible ones.
                int ly = vb[1] + i * 10 - rol;
                if (ly < vb[1] - 9 || ly > vb[1] + vb[3] - 9 || l.s.isEmpty()) {
                    continue;
                }
                // Linha forte inteira em destaque; nas demais, só as palavras fortes.
                if (l.forte) {
                    p.texto(l.s, vb[0], ly, -1774093, true, 0);
                } else {
                    int xx = vb[0];
                    // Each token is drawn at the running x, so summing cached widths keeps the
                    // spacing of the whole line.
                    Matcher m = PALAVRAS.matcher(l.s);
                    while (m.find()) {
                        String parte = m.group();
                        p.texto(parte, xx, ly, palavraForte(parte) ? -1774093 : -7561812);
                        xx += largura(parte);
                    }
                }
            }
        });

        // Barra de rolagem quando o texto não cabe.
        if (maxRol > 0) {
            // The thumb height is the view height scaled by view/content, at least 8. A 60 px view
            // over 150 px of text gives 24 px, and the thumb top moves in proportion to
            // rol/maxRol.
            int th = Math.max(8, Math.round((vb[3] * (float) vb[3]) / P.altura));
            int ty = vb[1] + Math.round((vb[3] - th) * (float) rol / maxRol);
            p.fill(vb[0] + vb[2] - 1, vb[1], vb[0] + vb[2], vb[1] + vb[3],
                    LinhagemPincel.alpha(-7561812, 0.15f));
            p.fill(vb[0] + vb[2] - 2, ty, vb[0] + vb[2], ty + th, LinhagemPincel.alpha(rc, 0.7f));
        }
    }

    /** O botão só responde quando não há pedido de compra pendente. */
    private boolean botaoAtivo(RacialTreeRules.Item it) {
        return it != null && it.botao().ativo() && pendente == null;
    }

    /** Só ultimates obtidas podem ser equipadas. */
    private boolean equipavel() {
        UltimateTreeRules.Entry en = selecionada();
        return en != null && estado.owned().contains(en.id());
    }

    /** Ficha com informações, botão de desbloquear e atalho para equipar. */
    private void ficha(LinhagemPincel p, long t, float dt) {
        RacialTreeLayout.Ficha F = R.ficha;
        int rc = corNivel(aba);
        RacialTreeRules.Item it = R.item;

        p.panel(F.rect[0], F.rect[1], F.rect[2], F.rect[3], rc);

        if (it == null) {
            return;
        }

        String rotCusto = T.t("racial_tree.ui.info.custo");
        String rotulo = null;
        for (RacialTreeLayout.FichaLinha l : F.linhas) {
            // Lines without a value column are plain text. A value with no label of its own
            // inherits the previous label, so a wrapped cost value keeps the cost colour.
            if (l.valorX < 0) {
                p.texto(l.s, l.pos[0], l.pos[1], -1774093);
                continue;
            }
            if (l.rotulo != null) {
                rotulo = l.rotulo;
                p.texto(l.rotulo, l.pos[0], l.pos[1], -7561812);
            }
            boolean custo = rotCusto.equals(rotulo);
            p.texto(l.s, l.valorX, l.pos[1], custo && it.k() ? -1325720
                    : (custo ? LinhagemPincel.clarear(rc, 0.25f) : -1774093));
        }

        int[] o = F.botao;
        RacialTreeRules.Botao b = it.botao();
        boolean ativo = botaoAtivo(it);
        // The waiting text appears only when the pending request is for the selected card.
        boolean esperando = pendente != null && selecionada() != null
                && pendente.id().equals(selecionada().id());

        // Hover or keyboard focus lights the button only while it can act.
        float hv = anim("botao", ativo && ("botao".equals(hover) || ("botao".equals(foco) && teclado))
                ? 1f : 0f, dt, 18f);

        int tint = it.k() ? -1325720 : rc;
        p.button(o[0], o[1], o[2], o[3], hv, b.sel(), ativo, tint);
        if (ativo) {
            p.plate(o[0], o[1], o[2], o[3], Math.min(4, o[3] / 3),
                    LinhagemPincel.alpha(tint, 0.07f + 0.06f * hv));
            p.halo(o[0] + o[2] / 2f, o[1] + o[3], o[2] * 0.45f, 5f, tint,
                    0.25f + 0.2f * hv);
        }
        String texto = esperando ? T.t("ultimate_tree.ui.botao.pedindo") : b.texto();
        // Room for the tick is reserved when the button is in its selected form, then tick and
        // text are centred together.
        int lw = largura(texto) + (b.sel() ? 10 : 0);
        int lx = o[0] + Math.floorDiv(o[2] - lw, 2);
        int ly = o[1] + Math.floorDiv(o[3] - 8, 2);
        if (b.sel()) {
            p.tique(lx, ly + 1, tint);
        }
        p.texto(texto, lx + (b.sel() ? 10 : 0), ly,
                ativo ? -1774093 : (b.sel() ? LinhagemPincel.clarear(tint, 0.2f)
                        : LinhagemPincel.alpha(-7561812, 0.75f)),
                ativo || b.sel(), 0);

        // The equip shortcut is drawn only when the layout gives it a rect.
        if (F.redist != null) {
            equipar(p, F.redist, dt);
        }
    }

    /** Botão de equipar; só acende para ultimates obtidas. */
    private void equipar(LinhagemPincel p, int[] r, float dt) {
        boolean ativo = equipavel();
        float hv = anim("equipar", ativo && "equipar".equals(hover) ? 1f : 0f, dt, 18f);
        p.plate(r[0], r[1], r[2], r[3], 3,
                ativo ? LinhagemPincel.mix(1612261687, -1070906797, hv) : 1074994986);
        p.focusRing(r[0], r[1], r[2], r[3], 3, LinhagemPincel.alpha(ACENTO,
                ativo ? 0.35f + 0.5f * hv : 0.15f));
        int ty = r[1] + Math.floorDiv(r[3] - 8, 2);
        p.texto(T.t("ultimate_tree.ui.equipar.botao"), r[0] + 5, ty,
                ativo ? ACENTO : LinhagemPincel.alpha(ACENTO, 0.4f));
        p.texto(T.t("ultimate_tree.ui.equipar.custo"), r[0] + r[2] - 5, ty,
                ativo ? -7561812 : LinhagemPincel.alpha(-7561812, 0.45f), false, 2);
    }

    /** Título do despertar por cima do palco, com o nome da ultimate comprada. */
    private void tituloDesperta(LinhagemPincel p, long t, boolean red) {
        if (desperta == null || R == null || R.cartas == null) {
            return;
        }
        // The title shows from 380 ms to 2380 ms after the purchase. It fades in over 200 ms,
        // holds, and fades out over the last 400 ms, so at k = 1800 alpha is 0.5.
        long k = t - desperta.t0() - 380;
        if (k < 0 || k > 2000) {
            return;
        }
        float a = k < 200 ? cubicOut(k / 200.0) : k > 1600 ? 1f - (k - 1600) / 400f : 1f;
        int dy = red ? 0 : Math.round(6 * (1f - cubicOut(k / 200.0)));
        int[] cor = cores(desperta.id(), corNivel(desperta.nivel()));
        String s = T.t("ultimate_tree.ui.despertada");
        float esc = 2f;
        int w = p.larguraTitulo(s, esc);
        int th = Math.round(8 * ChampionsTitleText.snap(esc));
        int cx = W / 2;
        int ph = th + 20;
        // The plate fits the wider of the title and the ultimate's name, plus 16 px, and is
        // centred on the stage's top edge.
        int pw = Math.max(w, largura(nomeUlt(desperta.id()))) + 16;
        int y = R.palco[1] - ph / 2 + 4 + dy;
        p.comAlfa(a, () -> {
            p.plate(cx - pw / 2, y - 4, pw, ph, 4, LinhagemPincel.alpha(1055527, 0.88f));
            p.focusRing(cx - pw / 2, y - 4, pw, ph, 4, LinhagemPincel.alpha(-1325720, 0.6f));
        });
        p.titulo(s, cx - w / 2, y, esc, -1774093, a, cor[1]);
        String nome = nomeUlt(desperta.id());
        p.comAlfa(a, () -> p.texto(nome, cx, y + th + 4, -1325720, true, 1));
    }

    /** Dicas de teclas no rodapé, só em telas altas. */
    private void dicas(LinhagemPincel p) {
        if (H < 400) {
            return;
        }
        int dy = H - 50;
        int xx = RacialTreeLayout.margem(W);
        String[][] dicas = {
                {"ESC", "racial_tree.ui.dica.voltar"},
                {"mouse", "racial_tree.ui.dica.selecionar"},
                {"← →", "ultimate_tree.ui.dica.ultimate"},
                {"Q E", "ultimate_tree.ui.dica.nivel"},
                {"TAB", "racial_tree.ui.dica.guia"},
                {"ENTER", "racial_tree.ui.dica.desbloquear"},
        };
        for (String[] d : dicas) {
            // The mouse hint draws a small glyph from fills instead of a key label.
            if (d[0].equals("mouse")) {
                p.plate(xx, dy - 2, 11, 12, 2, -719771337);
                p.fill(xx + 3, dy, xx + 8, dy + 7, -7561812);
                p.fill(xx + 5, dy, xx + 6, dy + 3, -16051688);
                p.fill(xx + 3, dy + 3, xx + 8, dy + 4, -16051688);
                xx += 15;
            } else {
                int kw = largura(d[0]) + 6;
                p.plate(xx, dy - 2, kw, 12, 2, -719771337);
                p.texto(d[0], xx + 3, dy, -7561812);
                xx += kw + 4;
            }
            String s = T.t(d[1]);
            p.texto(s, xx, dy, -10588548);
            xx += largura(s) + 12;
        }
    }

    private void toast(LinhagemPincel p, long t) {
        // Alpha rises over the first 8% of 2600 ms (about 208 ms) and falls over the last 15% (390
        // ms).
        float k = (t - toastT) / 2600f;
        float a = k < 0.08f ? k / 0.08f : k > 0.85f ? (1f - k) / 0.15f : 1f;
        String s = toastTxt;
        int w = largura(s) + 16;
        p.comAlfa(a, () -> {
            p.plate((W - w) / 2, 60, w, 16, 3, -267379929);
            p.focusRing((W - w) / 2, 60, w, 16, 3, LinhagemPincel.alpha(ACENTO, 0.5f));
            p.texto(s, W / 2, 64, -1774093, false, 1);
        });
    }

    /**
     * Shows a translated toast from now; a new message replaces one still on screen.
     */
    private void aviso(String chave) {
        toastTxt = T.t(chave);
        toastT = agora();
    }

    // ===== eventos do servidor =================================================

    /** Novo estado do servidor: resolve o pedido pendente e ajusta a seleção. */
    void onSync(UltimatesClientState.View nv) {
        UltimatesClientState.View velho = estado;
        estado = nv;
        long t = agora();
        if (pendente != null) {
            Pendente pd = pendente;
            // Success needs the id to be newly owned compared with the previous view, and a zero
            // result. A sync with result 0 that doesn't grant it leaves the request pending until
            // it expires.
            boolean ganhou = nv.owned().contains(pd.id())
                    && (velho == null || !velho.owned().contains(pd.id()));
            if (ganhou && nv.result() == 0) {
                // Any older event for the same id is replaced, so eventoDe finds at most one
                // match.
                eventos.removeIf(e -> e.id().equals(pd.id()));
                UltimateTreeRules.Entry e = nv.tree().find(pd.id());
                int nivel = e == null ? aba : e.tier();
                eventos.add(new Evento(pd.id(), nivel, t));
                desperta = new Evento(pd.id(), nivel, t);
                // The particle boost ends 1300 ms after the purchase, covering the 300 ms delay
                // plus one second.
                boostAte = t + 300 + 1000;
                som(MainSounds.CONFIRM_MENU);
                pendente = null;
            } else if (nv.result() != 0) {
                // Results 1 to 9 have their own toast text; other non-zero codes only play the
                // sound and clear the request.
                if (nv.result() >= 1 && nv.result() <= 9) {
                    aviso("ultimate_tree.ui.resultado." + nv.result());
                }
                som(MainSounds.PIP_MENU);
                pendente = null;
            }
        }
        if (!temArvore()) {
            return;
        }
        // A tier index left stale by a changed tree re-runs the suggestion. A selection past the
        // new tier's end resets to the first card.
        if (aba < 0 || aba >= niveis().size()) {
            sugerir();
        } else if (sel >= doNivel(aba).size()) {
            sel = 0;
        }
    }

    // ===== entrada =============================================================

    private static boolean dentro(int[] r, double mx, double my) {
        // A half-open test: the right and bottom edges are outside, so the rect {10, 10, 5, 5}
        // covers x 10 to 14. A null rect never matches.
        return r != null && mx >= r[0] && mx < r[0] + r[2] && my >= r[1] && my < r[1] + r[3];
    }

    /** Id do elemento clicável sob o mouse, ou {@code null}. */
    private String alvoEm(double mx, double my) {
        // Guide tabs are tested first, so they respond even without a tree.
        int g = LinhagemGuias.clique(W, H, mx, my);
        if (g >= 0) {
            return "guia:" + g;
        }
        if (R == null || !temArvore()) {
            return null;
        }
        // Precedence runs chip, tier tabs, cards, unlock button, then equip.
        if (dentro(R.cab.chipRect, mx, my)) {
            return "chip";
        }
        for (UltimatesLayout.Sub s : R.sub) {
            if (dentro(s.rect, mx, my)) {
                return "sub:" + s.n;
            }
        }
        for (UltimatesLayout.Carta k : R.cartas) {
            if (dentro(k.rect, mx, my)) {
                return "carta:" + k.i;
            }
        }
        // The unlock and equip ids resolve only when those controls would act, so disabled ones
        // get no hover and no click.
        if (botaoAtivo(R.item) && dentro(R.ficha.botao, mx, my)) {
            return "botao";
        }
        if (R.ficha.redist != null && equipavel() && dentro(R.ficha.redist, mx, my)) {
            return "equipar";
        }
        return null;
    }

    /**
     * Wraps the index, so Q on the first tier goes to the last, and switching to the open tier
     * does nothing. dir 0 takes the direction from index order. The selection resets to the
     * suggested card and the detail scroll to the top.
     */
    private void trocarNivel(int n, int dir) {
        int total = niveis().size();
        if (total == 0) {
            return;
        }
        n = Math.floorMod(n, total);
        if (n == aba) {
            return;
        }
        trocaT = agora();
        trocaDir = dir != 0 ? dir : (n > aba ? 1 : -1);
        aba = n;
        sel = sugeridaNo(n);
        corpoAlvo = 0;
        corpo = 0;
        som(MainSounds.UI_MENU_SWITCH);
    }

    private void trocarGuia(int g) {
        // Index 2 is this screen's own guide, the same index passed to LinhagemGuias for drawing
        // and cycling, so choosing it does nothing.
        if (g == 2) {
            return;
        }
        som(MainSounds.UI_MENU_SWITCH);
        switchMenu(LinhagemGuias.tela(g));
    }

    /** Abre a tela de habilidades na lista de ultimates. */
    private void abrirEquipar() {
        som(MainSounds.UI_MENU_SWITCH);
        switchMenu(SkillsMenuScreen.forUltimateAttacks());
    }

    /** Pede a compra ao servidor; estados que não permitem compra só avisam. */
    private void desbloquear(int i) {
        // Only one request may be in flight at a time.
        if (!temArvore() || pendente != null) {
            return;
        }
        List<UltimateTreeRules.Entry> es = doNivel(aba);
        if (i < 0 || i >= es.size()) {
            return;
        }
        UltimateTreeRules.Entry e = es.get(i);
        UltimateTreeRules.State st = estado.state(e);
        // Other states only play a sound and show the matching result toast; OWNED shows no toast.
        if (st != UltimateTreeRules.State.AVAILABLE) {
            som(MainSounds.PIP_MENU);
            if (st == UltimateTreeRules.State.NO_POINTS) {
                aviso("ultimate_tree.ui.resultado.1");
            } else if (st == UltimateTreeRules.State.LOCKED) {
                aviso("ultimate_tree.ui.resultado.2");
            } else if (st == UltimateTreeRules.State.RACE) {
                aviso("ultimate_tree.ui.resultado.7");
            } else if (st == UltimateTreeRules.State.DISABLED) {
                aviso("ultimate_tree.ui.resultado.6");
            } else if (st == UltimateTreeRules.State.STARTER) {
                aviso("ultimate_tree.ui.resultado.8");
            }
            return;
        }
        // The request is marked pending before it is sent, so repeated Enter presses can't send it
        // twice.
        pendente = new Pendente(e.id(), agora());
        UltimatesClientState.send((byte) 0, e.id());
    }

    /**
     * Dispatches ids built by alvoEm by their prefix; the numeric suffix parses back to the guide,
     * tier or card index.
     */
    private void ativar(String id) {
        if (id == null) {
            return;
        }
        if (id.startsWith("guia:")) {
            trocarGuia(Integer.parseInt(id.substring(5)));
        } else if (id.equals("chip") || id.equals("equipar")) {
            abrirEquipar();
        } else if (id.equals("botao")) {
            desbloquear(sel);
        } else if (id.startsWith("sub:")) {
            trocarNivel(Integer.parseInt(id.substring(4)), 0);
        } else if (id.startsWith("carta:")) {
            int i = Integer.parseInt(id.substring(6));
            long t = agora();
            // A double click needs the same card within 400 ms. The first click still records its
            // id and time, so a third quick click also buys.
            boolean duplo = id.equals(cliqueId) && t - cliqueT < 400;
            cliqueId = id;
            cliqueT = t;
            if (duplo) {
                desbloquear(i); // duplo clique na carta compra
                return;
            }
            // Changing the card resets the detail scroll.
            if (i != sel) {
                sel = i;
                corpoAlvo = 0;
                corpo = 0;
            }
            som(MainSounds.PIP_MENU);
        }
    }

    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        // The base screen handles a press first, and presses are consumed while the menu
        // transitions. Button 0 only records its target; activation waits for the release.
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
        // The pressed id is cleared on every release, so dragging off the target cancels it.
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
        // A roda rola o detalhe quando o mouse está sobre ele.
        if (R != null && R.detalhe != null && !Screen.m_96639_()
                && dentro(R.detalhe.vista, toUiX(mouseX), toUiY(mouseY))) {
            // Each wheel step moves 20 px; the next draw clamps and eases the value.
            corpoAlvo += delta > 0 ? -20 : 20;
            return true;
        }
        return super.m_6050_(mouseX, mouseY, delta);
    }

    @Override
    public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
        // Keys pass to the base screen while the menu transitions.
        if (isMenuTransitioning()) {
            return super.m_7933_(keyCode, scanCode, modifiers);
        }
        // TAB cycles guides even without a tree.
        if (keyCode == InputConstants.KEY_TAB) {
            trocarGuia(LinhagemGuias.proxima(2, Screen.m_96638_()));
            return true;
        }
        if (!temArvore()) {
            return super.m_7933_(keyCode, scanCode, modifiers);
        }
        switch (keyCode) {
            case InputConstants.KEY_E:
            case InputConstants.KEY_Q: {
                // E moves one tier forward and Q one back, wrapping through trocarNivel.
                int d = keyCode == InputConstants.KEY_E ? 1 : -1;
                trocarNivel(aba + d, d);
                return true;
            }
            // Enter, keypad Enter and Space try to buy the selected card.
            case InputConstants.KEY_ENTER:
            case InputConstants.KEY_NUMPADENTER:
            case InputConstants.KEY_SPACE:
                desbloquear(sel);
                return true;
            case InputConstants.KEY_RIGHT:
            case InputConstants.KEY_LEFT: {
                // Arrows clamp at the ends of the tier instead of wrapping, and they set keyboard
                // focus on the new card.
                teclado = true;
                int max = doNivel(aba).size() - 1;
                if (max < 0) {
                    return true;
                }
                sel = Math.max(0, Math.min(max, sel + (keyCode == InputConstants.KEY_RIGHT ? 1 : -1)));
                corpoAlvo = 0;
                corpo = 0;
                foco = "carta:" + sel;
                som(MainSounds.PIP_MENU);
                return true;
            }
            default:
                // Keys 1 to 9 jump to tiers 0 to 8. A digit past the tier count is consumed
                // without effect.
                if (keyCode >= InputConstants.KEY_1 && keyCode <= InputConstants.KEY_9) {
                    int n = keyCode - InputConstants.KEY_1;
                    if (n < niveis().size()) {
                        trocarNivel(n, 0);
                    }
                    return true;
                }
                return super.m_7933_(keyCode, scanCode, modifiers);
        }
    }

    /** Seleciona nível e carta diretamente, sem animação de troca. */
    public void auditSelect(int tier, int card) {
        if (!temArvore()) {
            return;
        }
        // Both indices are clamped. trocaT = LONGE makes the tier-switch fade count as finished,
        // so nothing animates.
        aba = Math.max(0, Math.min(niveis().size() - 1, tier));
        sel = Math.max(0, Math.min(Math.max(0, doNivel(aba).size() - 1), card));
        trocaT = LONGE;
    }

    /** Tenta comprar a carta selecionada. */
    public void auditUnlock() {
        // Goes through the same checks as Enter, including the pending-request guard.
        desbloquear(sel);
    }
}

/*
 * Runs a multi-step character creation screen over a Character: race, class, appearance, an
 * optional hair or head step, and a final confirmation, with the step, tab and sub-tab lists
 * rebuilt from the character each time they are read. Each frame desenhar rebuilds the layout from
 * measured label widths, registers thumbnail grids and draws the active step. Alongside it, alvo
 * rebuilds a map of named hit rectangles whose keys, such as "tipo:3" or "sl:h", clicar splits
 * into a family prefix and an index to dispatch edits. Appearance edits go through mudar, which
 * snapshots the character into a bounded undo history before applying them and clamps the indexes
 * afterwards. Confirmation either ends a rehearsal locally, restoring the snapshot taken at
 * construction, or sends the creation and waits for confirmacao, giving up after twelve seconds.
 * Static methods reach the current instance through a weak reference so callers can deliver server
 * replies, cancel, or read preview state.
 */
package com.dragonminez.champions.entrada.client.tela;

import com.dragonminez.champions.entrada.client.EntradaClient;
import com.dragonminez.champions.forms.DemonHeadStyle;
import com.dragonminez.champions.forms.FaceOptionCatalog;
import com.dragonminez.client.gui.HairEditorScreen;
import com.dragonminez.client.gui.character.CharacterCustomizationScreen;
import com.dragonminez.client.gui.character.RaceSelectionScreen;
import com.dragonminez.client.render.hair.HairRenderer;
import com.dragonminez.client.util.ColorUtils;
import com.dragonminez.common.config.ConfigManager;
import com.dragonminez.common.config.RaceStatsConfig;
import com.dragonminez.common.hair.CustomHair;
import com.dragonminez.common.hair.HairManager;
import com.dragonminez.common.hair.HairStrand;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsProvider;

import java.awt.Color;
import java.lang.ref.WeakReference;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.IntConsumer;
import java.util.function.IntFunction;
import java.util.function.IntPredicate;

import net.minecraft.Util;
import net.minecraft.client.KeyboardHandler;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/** Criação de personagem em etapas; no ensaio, a aparência original é restaurada ao fim. */
public final class EntradaCriacaoScreen extends EntradaTela {

    /**
     * Weak handle to the most recently constructed screen. The static entry points (confirmacao,
     * cancelamentoRecusado, formaDoCorpo, formaDaPrevia) reach the live instance through it
     * without keeping a closed screen reachable, and encerrarCriacao clears it so the next abrir
     * builds a fresh screen.
     */
    private static WeakReference<EntradaCriacaoScreen> atual = new WeakReference<>(null);

    // ── Catálogos ────────────────────────────────────────────────────────────
    static final String[] AMOSTRAS = {
            "#222629", "#5A3A22", "#E8C66A", "#F2F2F2", "#C63A3A", "#3D63D8", "#80FF69", "#FFA4FF"};
    /**
     * Also used as the strand fill color in the strand grid when the editor style is above zero
     * and the strand has no color of its own.
     */
    static final String OURO = "#FFE35A"; // cabelo das formas de estilo
    /**
     * Display names for hair presets. A hair id h from 1 to PRONTOS.length shows PRONTOS[h - 1] in
     * the section label and summary, and a "pr:i" tooltip shows PRONTOS[i]; ids outside that range
     * fall back to another label.
     */
    static final String[] PRONTOS = {
            "Goku", "Vegeta", "Trunks", "Gohan", "Krillin", "Trunks (Large)", "Gohan DBS", "Raditz",
            "Travis", "Goku (HoE)", "Vegeta (HoE)", "Trunks (HoE)", "Gohan (HoE)", "Adult Gohan (HoE)",
            "Future Gohan (HoE)", "Goten GT (HoE)", "Goten Super (HoE)", "Broly Z (HoE)",
            "Broly Super (HoE)", "Fasha (HoE)", "Gine (HoE)", "Kale (HoE)", "Caulifla (HoE)",
            "Kefla (HoE)", "Yamcha (HoE)", "Android 21", "Gojo"};
    /**
     * Label key suffixes for the six strand sliders, in the same order as the slider index used by
     * fios.limites, fios.valor and the "sl:f0".."sl:f5" targets.
     */
    static final String[] FIO_ROT = {"length", "width", "x_axis", "z_axis", "x_bend", "z_bend"};
    /**
     * Face order for the five "lado:i" chips and their "cri.lado.i" labels. Clicking chip i
     * selects LADOS[i], so reordering this array changes which face each chip edits.
     */
    static final CustomHair.HairFace[] LADOS = {CustomHair.HairFace.FRONT, CustomHair.HairFace.BACK,
            CustomHair.HairFace.LEFT, CustomHair.HairFace.RIGHT, CustomHair.HairFace.TOP};

    private final com.dragonminez.common.stats.character.Character c;
    private final CharacterCustomizationScreen.Regras R;
    /**
     * Strand editor, created lazily by abrirFios when the strand sub-tab is shown. Any race change
     * sets it back to null so it is rebuilt for the new race, which is why strand code checks it
     * for null first.
     */
    private HairEditorScreen.Fios fios;

    private final EntradaMiniaturas mini = new EntradaMiniaturas();
    private final Random rnd = new Random();

    /**
     * Kept within the list bounds by ajustar and irPasso. passoId clamps again on read because the
     * list can shrink when the race changes.
     */
    private int passo; // índice na lista `passos()`
    /**
     * Index into abas(); read through abaId, which clamps it.
     */
    private int aba;
    /**
     * Index into subs(); reset to 0 on every step change.
     */
    private int sub;
    /**
     * Only 2 selects the mouth; any other value, including the initial 1, shows the nose.
     */
    private int parte = 1; // nariz/boca (aba rosto)
    private int forma;         // forma do penteado pronto (0..3)
    private boolean popFio;    // seletor de cor do fio aberto
    private boolean rostoCam;
    private boolean enviado;
    private boolean cancelando;
    /**
     * Time of the last cancellation request on the Util clock. desenhar re-sends the request once
     * 1000 units have passed while cancelando stays set.
     */
    private long cancelamentoEm;

    /**
     * Key of the color field the HSV selector and hex box edit, such as "bodyColor", "eye2Color"
     * or "auraColor". The value "fio" redirects edits to the selected strand instead of R.
     */
    private String cor = "bodyColor";
    /**
     * Suffix of the slider being dragged ("h", "s", "v", "peito" or "f0".."f5"), or null when no
     * slider drag is active. arrastoR holds that slider's rectangle for turning x into a fraction.
     */
    private String arrasto;
    private String aviso;
    private int[] arrastoR;
    private long avisoEm;
    /**
     * Preview rotation. giro0 holds its value from when a rotation drag started, so the drag adds
     * an offset to it instead of accumulating per event.
     */
    private float giro, giro0;
    /**
     * Start x of a rotation drag. NaN means no rotation drag, which also keeps the rotation hint
     * visible.
     */
    private double giroX0 = Double.NaN;
    /**
     * Buffer of typed hex digits while the hex box is being edited, null otherwise. It holds at
     * most six digits, without the leading #.
     */
    private StringBuilder hex;
    /**
     * Keyed by grid id ("nar", "boc", "olh", "pr", "ac", "chf"); a missing key means row 0. Values
     * are clamped when written, not when read.
     */
    private final Map<String, Integer> rol = new HashMap<>(); // linhas roladas por grade

    /**
     * Undo stack of appearance snapshots, newest at the head and capped at 30 entries. fut holds
     * redo snapshots and is emptied by every new change.
     */
    private final ArrayDeque<EntradaAparencia> hist = new ArrayDeque<>();
    private final ArrayDeque<EntradaAparencia> fut = new ArrayDeque<>();

    private EntradaLayout.L Y;
    private EntradaPincel P;
    /**
     * Read once at construction. aplicarRaca and snapshot aplicar calls receive !ensaio, and
     * confirming in rehearsal sends nothing.
     */
    private final boolean ensaio = EntradaClient.ensaio();
    private final EntradaAparencia antes;
    /**
     * Static copies of the rehearsal snapshot and its owner, so fimDoEnsaio can restore the
     * appearance even when called after the screen itself is gone.
     */
    private static EntradaAparencia ensaioPendente;
    private static com.dragonminez.common.stats.character.Character ensaioDe;
    /**
     * Hit rectangles by target key, rebuilt on every alvo call. Insertion order matters because
     * the last rectangle containing the point wins.
     */
    private final Map<String, int[]> alvos = new LinkedHashMap<>();

    /**
     * The rehearsal snapshot is taken at construction, before any user edit, and published to the
     * static fields. Constructing a screen replaces the weak reference, so the newest screen
     * becomes the one static callers see.
     */
    private EntradaCriacaoScreen(com.dragonminez.common.stats.character.Character c) {
        super(Component.m_237115_("gui.dragonminez.customization.title"));
        this.c = c;
        this.R = new CharacterCustomizationScreen.Regras(this, c, ensaio);
        this.antes = ensaio ? EntradaAparencia.de(c) : null;
        if (ensaio) {
            ensaioPendente = antes;
            ensaioDe = c;
        }
        atual = new WeakReference<>(this);
        mini.comForma = R::comForma;
    }

    /** Abre a criação para o personagem do jogador; reaproveita a tela atual se ainda não foi enviada. */
    public static EntradaCriacaoScreen abrir() {
        // Returns null when there is no player or the player has no Character. Otherwise it reuses
        // the live screen only if that screen belongs to the same Character object (compared by
        // reference) and has not been submitted, so an interrupted creation keeps its step,
        // history and scroll state.
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ == null) return null;
        // One-element array so the lambda passed to ifPresent can hand the character out.
        com.dragonminez.common.stats.character.Character[] c = {null};
        StatsProvider.get(StatsCapability.INSTANCE, mc.f_91074_).ifPresent(d -> c[0] = d.getCharacter());
        if (c[0] == null) return null;
        EntradaCriacaoScreen atualTela = atual.get();
        if (atualTela != null && atualTela.c == c[0] && !atualTela.enviado) return atualTela;
        return new EntradaCriacaoScreen(c[0]);
    }

    /** Resposta do servidor ao pedido de criação. */
    public static void confirmacao(boolean aprovado) {
        // Ignored unless a screen exists and still waits for a reply, so late or duplicate answers
        // do nothing. Approval closes thumbnails, clears the shown screen only when it is this one
        // (f_91080_ == t), and calls EntradaClient.criado. Rejection clears enviado so the
        // controls unlock, and shows the rejection notice.
        EntradaCriacaoScreen t = atual.get();
        if (t == null || !t.R.aguardando()) return;
        t.R.confirmar(aprovado);
        if (aprovado) {
            t.mini.fechar();
            if (Minecraft.m_91087_().f_91080_ == t) Minecraft.m_91087_().m_91152_(null);
            EntradaClient.criado();
        } else {
            t.enviado = false;
            t.avisar(EntradaTextos.dmz("champions.creation.rejected"));
        }
    }

    // ── Etapas ───────────────────────────────────────────────────────────────

    private boolean demonio() {
        return "demon".equals(c.getRaceName());
    }

    /**
     * Head choices after the first selectable slot, floored at zero; a positive count is one way
     * the head step appears in passos. nAcess likewise counts empty slots plus extras past
     * cabecaPrimeiro, and nPresets is zero when podeCabelo is false.
     */
    private int nCabeca() { return Math.max(0, R.cabecaTotal() - R.cabecaPrimeiro()); }
    private int nPresets() { return R.podeCabelo() ? HairManager.getPresetCount() : 0; }
    private int nAcess() { return Math.max(0, R.cabecaVazios() + R.cabecaExtras().size() - R.cabecaPrimeiro()); }

    /**
     * Rebuilt on each call: the three fixed steps, then "cabelo" or "cabeca" only when there are
     * head choices or the race is demon, then "confirmar". That makes "confirmar" always the last
     * entry, which the ultimo checks rely on.
     */
    List<String> passos() {
        List<String> p = new ArrayList<>(List.of("raca", "classe", "aparencia"));
        if (nCabeca() > 0 || demonio()) p.add(R.podeCabelo() ? "cabelo" : "cabeca");
        p.add("confirmar");
        return p;
    }

    /**
     * Tabs of the appearance step. "rosto" is present only when nose or mouth options exist, so
     * tab indexes shift between races and are resolved through abaId.
     */
    List<String> abas() {
        List<String> a = new ArrayList<>(List.of("corpo"));
        if (!R.rostos(1).isEmpty() || !R.rostos(2).isEmpty()) a.add("rosto");
        a.add("olhos");
        a.add("cores");
        return a;
    }

    /**
     * Sub-tabs of the head step, in display order. The list can be empty, in which case subId
     * yields an empty string and no sub-tab branch runs.
     */
    List<String> subs() {
        List<String> s = new ArrayList<>();
        if (R.podeCabelo()) s.add("estilo");
        if (nAcess() > 0) s.add("acess");
        if (demonio()) s.add("chifres");
        if (R.podeCabelo()) s.add("fios");
        return s;
    }

    /**
     * Clamps passo into range on read, so a stale index left after the list shrinks still names a
     * real step, the last one.
     */
    private String passoId() {
        List<String> p = passos();
        return p.get(Math.max(0, Math.min(passo, p.size() - 1)));
    }

    private String abaId() {
        List<String> a = abas();
        return a.get(Math.max(0, Math.min(aba, a.size() - 1)));
    }

    private String subId() {
        List<String> s = subs();
        return s.isEmpty() ? "" : s.get(Math.max(0, Math.min(sub, s.size() - 1)));
    }

    /** Rótulo da sub-aba (estilo/acess/chifres/fios). */
    private String rotSub(String id) {
        return switch (id) {
            case "estilo" -> EntradaTextos.tr("sub.estilo");
            case "fios" -> EntradaTextos.tr("sub.fios");
            case "chifres" -> EntradaTextos.dmz("gui.dragonminez.customization.horns").toUpperCase();
            default -> EntradaTextos.tr("sub.acess");
        };
    }

    private String fem() {
        return "female";
    }

    private boolean feminino() {
        return fem().equals(c.getGender());
    }

    /** Índice combinado do tipo de corpo: os femininos vêm depois de todos os masculinos. */
    private int combinado(boolean feminino, int i) {
        return (feminino ? R.tipos("male") : 0) + i;
    }

    /**
     * Styled options show "HD" plus the style number. Otherwise the zero-based native index is
     * shown one-based, so index 0 reads "1".
     */
    private static String rotRosto(FaceOptionCatalog.Option opt) {
        return opt.style() > 0 ? "HD" + opt.style() : String.valueOf(opt.nativeIndex() + 1);
    }

    private String nomeClasse(String id) {
        return EntradaTextos.dmz("class.dragonminez." + id);
    }

    // ── Mutações: snapshot prévio para desfazer ──────────────────────────────

    private void mudar(Runnable r) {
        // Records the state before r runs, drops the oldest snapshot beyond 30 and discards redo
        // history. It then re-clamps step, tab and sub-tab, because r may change the race or
        // gender and with them the lists.
        hist.push(EntradaAparencia.de(c));
        while (hist.size() > 30) hist.removeLast();
        fut.clear();
        r.run();
        ajustar();
    }

    private void ajustar() {
        // Runs after every change and history step. Bounds come from the freshly rebuilt lists;
        // for sub, an empty list clamps to 0.
        passo = Math.max(0, Math.min(passo, passos().size() - 1));
        aba = Math.max(0, Math.min(aba, abas().size() - 1));
        sub = Math.max(0, Math.min(sub, Math.max(0, subs().size() - 1)));
        // Bioandroid keeps hairColor selectable here because camposPele lists it among its skin
        // fields.
        if (!"bioandroid".equals(c.getRaceName()) && cor.equals("hairColor") && passoId().equals("aparencia"))
            cor = "bodyColor"; // cabelo não tem cor em aba de pele
        // Leaving the strand sub-tab closes its color popup and moves a strand color selection
        // back to the hair color, since "fio" only means something while the editor is visible.
        if (!subId().equals("fios")) {
            popFio = false;
            if (cor.equals("fio")) cor = "hairColor";
        }
    }

    private void voltarHist(ArrayDeque<EntradaAparencia> de, ArrayDeque<EntradaAparencia> p, String acao, String vazio) {
        // Shared by undo and redo. de is the stack to take from and p the one that receives the
        // current state, so undo moves a snapshot from hist to fut and redo does the reverse. An
        // empty source only shows the vazio notice.
        if (de.isEmpty()) {
            avisar(EntradaTextos.tr(vazio));
            som("pip_menu", 0.5F);
            return;
        }
        // The race is read before applying so that a snapshot from another race triggers R.raca().
        // The strand editor is then reloaded from the restored character and the indexes are
        // clamped to the restored lists.
        String raca = c.getRace();
        p.push(EntradaAparencia.de(c));
        de.pop().aplicar(c, !ensaio);
        // o snapshot trouxe outra raça: recarrega as regras
        if (!c.getRace().equals(raca)) R.raca();
        if (fios != null) fios.recarregar();
        ajustar();
        som("ui_menu_switch", 0.5F);
        avisar(EntradaTextos.tr(acao));
    }

    private void avisar(String msg) {
        aviso = msg;
        avisoEm = Util.m_137550_();
    }

    /** Vai para a etapa {@code i}; abre o editor de fios se a sub-aba ativa for a de fios. */
    private void irPasso(int i) {
        // Clamps the target and does nothing when it equals the current step, so clicking the
        // active step keeps sub-tab and color choices. Otherwise it resets the sub-tab, closes the
        // strand popup and drops an unfinished hex edit.
        List<String> p = passos();
        int alvo = Math.max(0, Math.min(i, p.size() - 1));
        if (alvo == passo) return;
        passo = alvo;
        sub = 0;
        popFio = false;
        hex = null;
        String id = p.get(alvo);
        // Picks the default color field for the new step: hair color on the head step, the first
        // eye color if the current tab is eyes, body color otherwise.
        cor = id.equals("cabelo") || id.equals("cabeca") ? "hairColor"
                : (abaId().equals("olhos") ? "eye1Color" : "bodyColor");
        if (subId().equals("fios")) abrirFios();
        som("ui_menu_switch", 0.55F);
    }

    private void abrirFios() {
        // Created only once and through mudar, so its construction is preceded by a snapshot and
        // counts as one undoable step. A later race change sets fios to null, and the next visit
        // creates it again.
        if (fios == null) mudar(() -> fios = new HairEditorScreen.Fios(c, ensaio));
    }

    // ── Câmera de rosto por etapa ─────────────────────────────────────────────

    private void camera() {
        // The face camera is on for the head step and for the face or eyes tabs of the appearance
        // step. EntradaClient.criacaoRosto is called only when the value changes, since camera
        // runs every frame.
        String p = passoId();
        boolean rosto = p.equals("cabelo") || p.equals("cabeca")
                || (p.equals("aparencia") && (abaId().equals("rosto") || abaId().equals("olhos")));
        if (rosto != rostoCam) {
            rostoCam = rosto;
            EntradaClient.criacaoRosto(rosto);
        }
    }

    // ── Layout ───────────────────────────────────────────────────────────────

    private EntradaLayout.L layout(EntradaPincel g) {
        // Measures every label the layout must fit: full and short step names, title, tabs, face
        // labels, eye buttons, sub-tabs, confirm texts and the widest race name. It passes these
        // widths with the screen size W, H to EntradaLayout.calcular.
        EntradaLayout.Opcoes o = new EntradaLayout.Opcoes();
        List<String> p = passos();
        List<String> ab = abas();
        List<String> sb = subs();
        o.passosW = p.stream().mapToInt(s -> g.width(EntradaTextos.tr("passo." + s))).toArray();
        o.passosCurtosW = p.stream().mapToInt(s -> g.width(EntradaTextos.tr("passo.curto." + s))).toArray();
        o.passo = passo;
        o.cabTituloW = Math.max(g.larguraTitulo(EntradaTextos.tr("criar.titulo"), 1.0F) + 2,
                g.width(EntradaTextos.tr("marca")));
        o.nAbas = ab.size();
        o.abasW = ab.stream().mapToInt(s -> g.width(EntradaTextos.tr("aba." + s))).toArray();
        o.racaNomeW = EntradaRacas.lista().stream().mapToInt(r -> g.width(EntradaRacas.nome(r))).max().orElse(0);
        o.ladosW = new int[5];
        for (int i = 0; i < 5; i++) o.ladosW[i] = g.width(EntradaTextos.tr("cri.lado." + i));
        o.olhosW = new int[]{g.width(EntradaTextos.tr("cri.olhoE")), g.width(EntradaTextos.tr("cri.igualar")),
                g.width(EntradaTextos.tr("cri.olhoD"))};
        o.nSub = Math.max(1, sb.size());
        // subW is null when there are no sub-tabs, while nSub is kept at 1 or more.
        o.subW = sb.isEmpty() ? null : sb.stream().mapToInt(s -> g.width(rotSub(s))).toArray();
        o.rotuloEntrarW = g.width(EntradaTextos.tr("entrar.novo"));
        o.subEntrarW = g.width(subEntrar());
        return EntradaLayout.calcular(W, H, o);
    }

    private String subEntrar() {
        return EntradaRacas.nome(c.getRace()) + " · " + nomeClasse(c.getCharacterClass());
    }

    /**
     * Scales a layout length by k and by the value of m_85449_ on m_91268_(), then rounds. It
     * never returns less than 4, so thumbnail sizes keep a minimum.
     */
    private int px(int x) {
        return Math.max(4, Math.round(x * k * (float) Minecraft.m_91087_().m_91268_().m_85449_()));
    }

    /** Registra a grade atual no cache de miniaturas. */
    private void miniaturas(EntradaLayout.Grade grade, String id, int n, EntradaMiniaturas.Quadro q,
                            IntConsumer sel) {
        // Uses the first cell's width and the grid item height as the thumbnail size. The key
        // passed to mini.atualizar joins the character's appearance key for this id with the style
        // form and R.formaIndice(), so changing any of them changes the key.
        if (grade.lista.isEmpty()) return;
        int[] rect = grade.lista.get(0);
        mini.atualizar(id, n, q, EntradaAparencia.de(c).chave(id) + "|" + forma + "|" + R.formaIndice(), px(rect[2]),
                px(grade.ih), c, sel);
    }

    /**
     * Registers thumbnails only for the grids of the current step and tab. Each IntConsumer sets
     * option i on c, the same fields a click on that option would touch.
     */
    private void miniaturasDoPasso() {
        EntradaLayout.Criacao cr = Y.criacao;
        String p = passoId();
        if (p.equals("aparencia")) {
            switch (abaId()) {
                case "corpo" -> {
                    // The body type is read once here so the gender lambda clamps against the type
                    // current at registration time.
                    int tipoAtual = c.getBodyType();
                    miniaturas(cr.corpo.tiposC, "tipo", Math.min(R.tipos(c.getGender()), cr.corpo.tipos.size()),
                            EntradaMiniaturas.Quadro.CORPO, i -> c.setBodyType(i));
                    miniaturas(cr.corpo.tatsC, "tat", Math.min(R.tatuagens(), cr.corpo.tats.size()),
                            EntradaMiniaturas.Quadro.CORPO, i -> c.setTattooType(i));
                    if (c.canHaveGender()) {
                        mini.atualizar("gen", 2, EntradaMiniaturas.Quadro.CORPO,
                                EntradaAparencia.de(c).chave("gen") + "|" + R.formaIndice(),
                                px(cr.corpo.genero.get(0)[3] + 2), px(cr.corpo.genero.get(0)[3]), c, i -> {
                                    // Switching gender keeps the current body type when the new
                                    // gender has enough types. With type 4 and 3 female types, the
                                    // female preview uses min(4, 2) = 2.
                                    boolean fem = i == 1;
                                    c.setGender(fem ? fem() : "male");
                                    c.setBodyType(Math.min(tipoAtual, R.tipos(c.getGender()) - 1));
                                });
                    }
                }
                case "rosto" -> {
                    int p1 = parte == 2 ? 2 : 1;
                    miniaturas(cr.rosto.cartoesC, p1 == 1 ? "nar" : "boc", R.rostos(p1).size(),
                            EntradaMiniaturas.Quadro.ROSTO, i -> R.rostoPrevia(p1, i));
                }
                case "olhos" -> miniaturas(cr.olhos.cartoesC, "olh", R.rostos(0).size(),
                        EntradaMiniaturas.Quadro.ROSTO, i -> R.rostoPrevia(0, i));
            }
        } else if (p.equals("cabelo") || p.equals("cabeca")) {
            EntradaLayout.Grade g = cr.estilo.prontosC;
            switch (subId()) {
                // Form 0 selects preset i + 1 by id. Forms 1 to 3 clear the id and install a copy
                // of the preset's SSJ, SSJ2 or SSJ3 hair base tinted with OURO.
                case "estilo" -> miniaturas(g, "pr", nPresets(), EntradaMiniaturas.Quadro.CABECA, i -> {
                    c.setActiveHeadBone("hair");
                    if (forma == 0) c.setHairId(i + 1);
                    else {
                        c.setHairId(0);
                        c.setHairBase((forma == 1 ? HairManager.getPresetHairSSJ(i + 1, OURO)
                                : forma == 2 ? HairManager.getPresetHairSSJ2(i + 1, OURO)
                                : HairManager.getPresetHairSSJ3(i + 1, OURO)).copy());
                    }
                });
                case "acess" -> miniaturas(g, "ac", nAcess(), EntradaMiniaturas.Quadro.CABECA, i -> {
                    // Turns the grid index into an extras index. With cabecaPrimeiro 0 and two
                    // empty slots, i = 0 and 1 give negative values and an empty head bone, and i
                    // = 2 picks extras[0].
                    int a = R.cabecaPrimeiro() + i - R.cabecaVazios();
                    c.setHairId(0);
                    c.setActiveHeadBone(a >= 0 && a < R.cabecaExtras().size() ? R.cabecaExtras().get(a) : "");
                });
                case "chifres" -> miniaturas(g, "chf", DemonHeadStyle.HORNS.size() + 1, EntradaMiniaturas.Quadro.CABECA,
                        i -> c.setActiveHeadBone(DemonHeadStyle.select(c.getActiveHeadBone(), i)));
            }
        }
    }

    // ── Ciclo de frame ────────────────────────────────────────────────────────

    @Override
    protected void desenhar(EntradaPincel g, float t) {
        // Order matters: the layout is rebuilt first so that Y matches the current lists before
        // the camera, the thumbnails and the hit test at the end of this block use it.
        this.P = g;
        Y = layout(g);
        camera();
        g.g.m_280262_();
        mini.quadro();
        miniaturasDoPasso();
        // física do cabelo segue a chave do editor de fios
        HairRenderer.PHYSICS_ENABLED = fios == null || fios.fisica();
        // The hovered target key is recomputed from the fresh layout each frame, so tooltips and
        // hover highlights follow list changes at once.
        hover = alvo(mx, my);

        EntradaLayout.Criacao cr = Y.criacao;
        List<String> p = passos();
        // True on the confirmation step. It switches the footer between the confirm and next
        // buttons and picks the back button's rectangle.
        boolean ultimo = passo == p.size() - 1;

        cabecalho(g, Y, EntradaTextos.tr("criar.titulo"));

        // ESQUERDA: etapas
        desliza(g, 0, -6, entra(0.04F), () -> {
            // Steps before passo are drawn as done, with a check mark; the one at passo is drawn
            // as active and later ones dimmed. Names use the short keys unless the layout chose
            // the "cheio" mode.
            for (int i = 0; i < cr.passos.size() && i < p.size(); i++) {
                int[] r = cr.passos.get(i);
                int x = r[0], y = r[1], w = r[2], h = r[3], bge = cr.badge;
                boolean ativ = i == passo;
                boolean feito = i < passo;
                float hv = hv("cri:passo:" + i);
                g.plate(x, y, w, h, 3, ativ ? 0xF02B3A2A : EntradaPincel.mix(feito ? 0xD01A2A38 : 0xB0131F2A, 0xF02B4253, hv));
                g.plate(x + 2, y + 2, bge, bge, 2, ativ ? EntradaPincel.alpha(0xFFEBC568, 0.45F)
                        : feito ? EntradaPincel.alpha(0xFF94CFE2, 0.32F) : EntradaPincel.alpha(0xFF8C9DAC, 0.20F));
                g.textC(String.valueOf(i + 1), x + 2 + bge / 2,
                        y + 2 + Math.round((bge - 8) / 2.0F), ativ ? 0xFFFFFFFF : feito ? 0xFF94CFE2 : 0xFF8C9DAC, false);
                String nome = EntradaTextos.tr((cr.passosModo.equals("cheio") ? "passo." : "passo.curto.") + p.get(i));
                int tx = x + 2 + bge + 4;
                g.text(nome, tx, y + Math.round((h - 8) / 2.0F), ativ ? 0xFFFFF4D6
                                : feito ? 0xFFE4EDF3 : EntradaPincel.alpha(0xFF8C9DAC, 0.95F), ativ);
                if (feito) { // ✓ desenhado, sem fonte de glifo
                    int cx = tx + g.width(nome) + 3;
                    int cy = y + Math.round(h / 2.0F);
                    g.fill(cx, cy, cx + 2, cy + 2, 0xFF94CFE2);
                    g.fill(cx + 1, cy + 1, cx + 3, cy + 3, 0xFF94CFE2);
                    g.fill(cx + 3, cy - 1, cx + 5, cy + 1, 0xFF94CFE2);
                    g.fill(cx + 4, cy - 3, cx + 6, cy - 1, 0xFF94CFE2);
                }
                if (ativ) { // sublinhado da etapa ativa
                    g.fill(x + 3, y + h - 2, x + w - 3, y + h - 1, EntradaPincel.alpha(0xFFEBC568, 0.95F));
                    g.fill(x + 5, y, x + Math.min(w - 5, 30), y + 1, EntradaPincel.alpha(0xFFEBC568, 0.8F));
                }
            }
        });

        // CENTRO: personalização.
        desliza(g, -14, 0, entra(0.06F), () -> {
            // Every action button is disabled once the creation was sent or a cancellation is
            // pending. Undo and redo also need a non-empty stack.
            int[] c2 = cr.painel;
            g.panel(c2[0], c2[1], c2[2], c2[3], 0xFF94CFE2, 1.0F, 0.80F);
            switch (passoId()) {
                case "raca" -> raca(g, cr);
                case "classe" -> classe(g, cr);
                case "aparencia" -> aparencia(g, cr);
                case "cabelo", "cabeca" -> cabelo(g, cr);
                default -> confirmar(g, cr);
            }
            g.botao(cr.aleatorio, hv("cri:aleatorio"), 0xFF94CFE2, EntradaTextos.tr("cri.aleatorio"),
                    "estrela", !enviado && !cancelando);
            g.botao(cr.desfazer, hv("cri:desfazer"), 0xFF94CFE2, EntradaTextos.tr("cri.desfazer"),
                    "voltar", !hist.isEmpty() && !enviado && !cancelando);
            g.botao(cr.refazer, hv("cri:refazer"), 0xFF94CFE2, EntradaTextos.tr("cri.refazer"),
                    "seta", !fut.isEmpty() && !enviado && !cancelando);
        });

        desliza(g, 16, 0, entra(0.20F), () -> {
            // On the first step, back stays enabled only when EntradaClient allows leaving
            // creation, matching what voltarSelecao does.
            g.botao(ultimo ? cr.voltarC : cr.voltar, hv("cri:voltar"), 0xFF94CFE2, EntradaTextos.tr("cri.voltar"),
                    "voltar", !enviado && !cancelando && (passo > 0 || EntradaClient.podeVoltarDaCriacao()));
            if (ultimo) g.botaoOuro(cr.confirmar, hv("confirmar"), EntradaTextos.tr("entrar.novo"),
                    enviado ? EntradaTextos.dmz("champions.creation.wait") : subEntrar(), tf, Y.entrarEsc, !enviado && !cancelando);
            else g.botao(cr.proximo, hv("cri:proximo"), 0xFF94CFE2, EntradaTextos.tr("cri.proximo"),
                    "seta", !enviado && !cancelando);
        });

        // The rotate hint is hidden during a rotation drag, that is while giroX0 is not NaN.
        if (Double.isNaN(giroX0))
            g.textC(EntradaTextos.tr("cri.girar"), cr.dica[0] + cr.dica[2] / 2, cr.dica[1],
                    EntradaPincel.alpha(0xFF8C9DAC, 0.6F * entra(0.4F)), false);

        dica(g); // tooltip do item sob o cursor

        // A notice set by avisar is shown while fewer than 2200 units of the Util clock have
        // passed since avisoEm. It is centered under the hint area and capped at the layout's
        // maximum width.
        if (aviso != null && Util.m_137550_() - avisoEm < 2200L) {
            int w = Math.min(Y.aviso.wMax, g.width(aviso) + 16);
            int ax = cr.dica[0] + (cr.dica[2] - w) / 2;
            g.plate(ax, Y.aviso.y, w, Y.aviso.h, 3, 0xE80A111C);
            g.fill(ax + 4, Y.aviso.y + Y.aviso.h - 1, ax + w - 4, Y.aviso.y + Y.aviso.h,
                    EntradaPincel.alpha(0xFFEBC568, 0.7F));
            g.textC(g.fit(aviso, w - 12), ax + w / 2, Y.aviso.y + (Y.aviso.h - 8) / 2, 0xFFE4EDF3, true);
        }

        // sem resposta do servidor em 12 s: trata como recusa
        if (enviado && R.aguardando() && System.nanoTime() - R.pedidoEm() > 12_000_000_000L) confirmacao(false);

        // While cancelando is set, the cancellation request is re-sent each time 1000 units of the
        // Util clock have passed since the last one. This repeats until cancelamentoRecusado or
        // encerrarCriacao clears the flag.
        if (cancelando && Util.m_137550_() - cancelamentoEm >= 1000L) pedirCancelamento();
    }

    /** Tooltip do item sob o cursor. */
    private void dica(EntradaPincel g) {
        // Splits the hovered key at its last colon, so "pr:5" gives family "pr:" and index 5. Only
        // presets, horns and code buttons have tooltips; other families leave t null and draw
        // nothing.
        if (hover == null) return;
        int cut = hover.lastIndexOf(':');
        if (cut < 0) return;
        String fam = hover.substring(0, cut + 1);
        String t = null;
        // A non-numeric suffix parses to -1, which the preset lookup rejects. Code-button indexes
        // are clamped to 0..5.
        int i = parse(hover.substring(cut + 1));
        switch (fam) {
            case "pr:" -> t = i >= 0 && i < PRONTOS.length ? PRONTOS[i] : null;
            case "chf:" -> t = EntradaTextos.dmz("gui.dragonminez.customization.horn." + i);
            case "cod:" -> t = EntradaTextos.tr(new String[]{"cri.copiar.completo", "cri.colar.completo",
                    "cri.copiar.estilo", "cri.colar.estilo", "cri.limpar", "cri.cancelar"}[Math.max(0, Math.min(5, i))]);
        }
        int[] r = rect(hover);
        if (t == null || r == null) return;
        int w = g.width(t) + 10;
        // The tooltip is centered over its target and kept 2 units inside the screen horizontally.
        // It sits 14 units above the target, but not above y = 2.
        int x = Math.max(2, Math.min(W - w - 2, r[0] + r[2] / 2 - w / 2));
        int y = Math.max(2, r[1] - 14);
        g.g.m_280168_().m_85836_();
        g.g.m_280168_().m_252880_(0, 0, 300); // acima do resto da tela
        g.plate(x, y, w, 12, 2, 0xF2080F17);
        g.fill(x, y + 11, x + w, y + 12, EntradaPincel.alpha(0xFFEBC568, 0.8F));
        g.text(t, x + 5, y + 2, 0xFFFFF4D6, true);
        g.g.m_280168_().m_85849_();
    }

    /**
     * Returns -1 for any suffix that is not an integer, such as "padrao" in "fio:padrao" or
     * "proximo" in "cri:proximo". Callers treat -1 as no index.
     */
    private static int parse(String s) {
        try { return Integer.parseInt(s); } catch (NumberFormatException e) { return -1; }
    }

    // ── Abas ──────────────────────────────────────────────────────────────────

    private void raca(EntradaPincel g, EntradaLayout.Criacao cr) {
        // Draws one card per race, up to the number of layout cards, then a detail panel for the
        // focused race.
        EntradaLayout.Raca r = cr.raca;
        List<String> rs = EntradaRacas.lista();
        // The detail panel follows the hovered race card and falls back to the selected race, so
        // hovering previews another race's lore without changing it.
        String foco = hover != null && hover.startsWith("raca:") ? hover.substring(5) : c.getRace();
        for (int i = 0; i < rs.size() && i < r.cartoes.size(); i++) {
            String id = rs.get(i);
            int[] er = r.cartoes.get(i);
            int x = er[0], y = er[1], w = er[2], h = er[3], em = r.emblema;
            int cor = EntradaRacas.cor(id);
            float hv = hv("raca:" + id);
            boolean sel = id.equals(c.getRace());
            g.plate(x, y, w, h, 3, sel ? 0xED253A49 : EntradaPincel.mix(0xC8192937, 0xF02B4253, hv));
            g.fill(x + 2, y + 3, x + 3, y + h - 3, EntradaPincel.alpha(cor, sel ? 1.0F : 0.5F + 0.4F * hv));
            int mx2 = Math.round(x + w / 2.0F - em / 2.0F);
            int my2 = y + 3;
            if (sel || hv > 0.01F)
                g.halo(x + w / 2.0F, my2 + em / 2.0F, em * 0.9F, em * 0.8F, cor, 0.16F * Math.max(sel ? 1.0F : 0.0F, hv));
            // Without an emblem index or emblem textures, the card shows the first letter of the
            // race name instead.
            int ei = EntradaRacas.emblema(id);
            if (ei >= 0 && EntradaRacas.emblemas())
                g.tex(EntradaRacas.EMBLEMAS, mx2, my2, em, em, ei * 64, 0, 64, 64, 640, 64,
                        EntradaPincel.alpha(0xFFFFFFFF, sel || hv > 0.5F ? 1.0F : 0.82F));
            else g.titulo(EntradaRacas.nome(id).substring(0, 1), x + w / 2.0F, my2 + em / 2.0F - 9, cor, 2.0F, 0, true);
            if (r.comNome) g.textC(EntradaRacas.nome(id), x + w / 2, y + h - 11,
                    sel ? 0xFFFFFFFF : EntradaPincel.mix(0xFFE4EDF3, 0xFFFFFFFF, hv), true);
            if (sel) g.focusRing(x, y, w, h, 3, EntradaPincel.alpha(0xFFEBC568, 0.9F));
        }
        int[] dr = r.detalhe;
        int x = dr[0], y = dr[1], w = dr[2], h = dr[3];
        int cor = EntradaRacas.cor(foco);
        String lin = EntradaRacas.linhagem(foco);
        String nome = EntradaRacas.nome(foco).toUpperCase();
        g.plate(x, y, w, h, 3, 0xC00E1822);
        g.fill(x + 2, y + 4, x + 3, y + h - 4, EntradaPincel.alpha(cor, 0.9F));
        g.text(nome, x + 7, y + 4, 0xFFFFFFFF, true);
        String traco = EntradaRacas.linhagemTexto("racial_tree." + lin + ".traco.nome");
        if (traco != null) g.textR(g.fit(EntradaTextos.tr("cri.traco") + ": " + traco, w - 14 - g.width(nome) - 8),
                x + w - 5, y + 4, EntradaPincel.alpha(EntradaPincel.lighten(cor, 0.2F), 0.95F), false);
        // Lore stops 11 units above the first path card. With 47 units between y + 15 and fyFim -
        // 2, max is 4 lines of 10 units, and when more lines exist the fourth ends with an
        // ellipsis.
        int fyFim = r.caminhos.get(0)[1] - 11;
        List<String> linhas = new ArrayList<>();
        String lore = EntradaRacas.linhagemTexto("racial_tree." + lin + ".fantasia");
        if (lore != null) linhas.addAll(g.wrap(lore, w - 14));
        int fim = linhas.size();
        // The human lineage gets one extra note line; lines from index fim onward are drawn in the
        // dimmer color.
        if (lin.equals("humano")) linhas.add(EntradaTextos.tr("cri.androide"));
        int max = Math.max(0, (fyFim - 2 - (y + 15)) / 10);
        for (int i = 0; i < Math.min(max, linhas.size()); i++)
            g.text(i == max - 1 && linhas.size() > max ? g.fit(linhas.get(i) + "…", w - 14)
                            : g.fit(linhas.get(i), w - 14),
                    x + 7, y + 15 + i * 10, EntradaPincel.alpha(i < fim ? 0xFFE4EDF3 : 0xFF8C9DAC, 0.92F), false);
        g.text(g.fit(EntradaTextos.tr("cri.caminhos"), w - 10), x + 7, fyFim, EntradaPincel.alpha(0xFF94CFE2, 0.85F), false);
        // One row per path card. The second name line is drawn only when the card is at least 19
        // units tall and the text exists, and a missing path name shows a dash.
        for (int i = 0; i < r.caminhos.size(); i++) {
            int[] cr2 = r.caminhos.get(i);
            int cx = cr2[0], cy = cr2[1], cw = cr2[2], ch = cr2[3], ic = ch - 4;
            g.plate(cx, cy, cw, ch, 2, 0xD0162430);
            if (EntradaRacas.emblemas()) // ícone 64×64 de cada caminho
                g.tex(EntradaRacas.atlas(foco), cx + 2, cy + 2, ic, ic, i * 64, 256, 64, 64, 64 * 4, 64 * 5, 0xFFFFFFFF);
            String nC = EntradaRacas.linhagemTexto("racial_tree.caminho." + lin + "." + i + ".nome");
            String nV = EntradaRacas.linhagemTexto("racial_tree." + lin + "." + i + ".4.nome");
            g.text(g.fit(nC == null ? "—" : nC, cw - ic - 7), cx + ic + 5, cy + 2, 0xFFE4EDF3, true);
            if (ch >= 19 && nV != null) g.text(g.fit(nV, cw - ic - 7), cx + ic + 5, cy + ch - 10,
                        EntradaPincel.alpha(0xFFEBC568, 0.85F), false);
        }
    }

    // ── Classe ────────────────────────────────────────────────────────────────

    private void classe(EntradaPincel g, EntradaLayout.Criacao cr) {
        EntradaLayout.Classe cl = cr.classe;
        String[] ids = R.classes();
        // As with races, the detail panel shows the hovered class, or the selected one when no
        // class is hovered.
        String foco = hover != null && hover.startsWith("cls:") ? hover.substring(4) : c.getCharacterClass();
        for (int i = 0; i < ids.length && i < cl.lista.size(); i++) { // sem miniatura: só nome e destaque
            int[] er = cl.lista.get(i);
            int x = er[0], y = er[1], w = er[2], h = er[3];
            int cor = EntradaTextos.corDe("class.dragonminez." + ids[i], 0xFFE4EDF3);
            float hv = hv("cls:" + ids[i]);
            boolean sel = ids[i].equals(c.getCharacterClass());
            g.plate(x, y, w, h, 2, sel ? 0xED253A49 : EntradaPincel.mix(0xC8192937, 0xF02B4253, hv));
            g.fill(x + 2, y + 2, x + 5, y + h - 2, EntradaPincel.alpha(cor, sel ? 1.0F : 0.55F + 0.4F * hv));
            g.text(g.fit(nomeClasse(ids[i]), w - 10), x + 8, y + Math.round((h - 8) / 2.0F),
                    sel ? EntradaPincel.lighten(cor, 0.45F) : EntradaPincel.mix(0xFFE4EDF3, EntradaPincel.lighten(cor, 0.35F), hv), true);
            if (sel) g.focusRing(x, y, w, h, 2, EntradaPincel.alpha(0xFFEBC568, 0.9F));
        }
        int[] dr = cl.detalhe;
        int cor = EntradaTextos.corDe("class.dragonminez." + foco, 0xFF94CFE2);
        g.plate(dr[0], dr[1], dr[2], dr[3], 3, 0xC00E1822);
        g.fill(dr[0] + 2, dr[1] + 4, dr[0] + 3, dr[1] + dr[3] - 4, EntradaPincel.alpha(cor, 0.9F));
        g.text(g.fit(EntradaTextos.tr("cri.status"), dr[2] - 10), dr[0] + 6, dr[1] + 4,
                EntradaPincel.alpha(0xFF94CFE2, 0.9F), false);
        // All bars share one scale: the largest stat, but at least 15. Stats {10, 5, 0, ...} give
        // max 15, so the first bar fills two thirds of the track and a zero stat draws no bar.
        long[] st = status(foco);
        long max = 15;
        for (long v : st) max = Math.max(max, v);
        for (int i = 0; i < cl.status.size(); i++) {
            int[] r = cl.status.get(i);
            // The left 30% of each row holds the label; the bar track spans the rest.
            int x = r[0], y = r[1], w = r[2], h = r[3], base = (int) Math.floor(w * 0.30);
            g.text(EntradaTextos.tr("cri.st." + i), x + 2, y + Math.round((h - 8) / 2.0F), 0xFFE4EDF3, false);
            g.fill(x + base, y + 1, x + w, y + h - 1, 0xC0101820);
            if (st[i] > 0) g.fill(x + base, y + 1, x + base + Math.round((float) ((w - base) * st[i]) / max),
                        y + h - 1, EntradaPincel.alpha(cor, 0.85F));
            g.textR(String.valueOf(st[i]), x + w - 2, y + Math.round((h - 8) / 2.0F),
                    st[i] > 0 ? 0xFFFFFFFF : EntradaPincel.alpha(0xFF8C9DAC, 0.7F), st[i] > 0);
        }
        int[] pr = cl.passiva;
        g.text(g.fit(EntradaTextos.tr("cri.passiva"), pr[2]), pr[0] + 2, pr[1], EntradaPincel.alpha(0xFF94CFE2, 0.9F), false);
        // The TP text is drawn right-aligned after the passive title, and only when the class has
        // stats configured.
        String tp = tp(foco);
        if (!tp.isEmpty()) g.textR(g.fit(tp, pr[2] - g.width(EntradaTextos.tr("cri.passiva")) - 8),
                    pr[0] + pr[2], pr[1], EntradaPincel.alpha(0xFFEBC568, 0.9F), false);
        g.linhas(g.wrap(EntradaTextos.dmz("class.dragonminez." + foco + ".passive.desc"), pr[2] - 2),
                pr[0] + 2, pr[1] + 11, pr[2] - 2, Math.max(0, (pr[3] - 11) / 10), EntradaPincel.alpha(0xFFE4EDF3, 0.9F));
    }

    /** Multiplicadores de TP da classe. */
    private String tp(String classe) {
        // Missing multipliers count as 1.0, so a class with no overrides shows x1.00 for both.
        // Values are formatted with two decimals in Locale.US, so the separator is a dot, and any
        // RuntimeException yields an empty string.
        try {
            RaceStatsConfig rs = ConfigManager.getRaceStats(c.getRace());
            RaceStatsConfig.ClassStats cs = rs == null ? null : rs.getClassStats(classe);
            if (cs == null) return "";
            double g1 = cs.getTpGainMultiplier() != null ? cs.getTpGainMultiplier().doubleValue() : 1.0;
            double g2 = cs.getTpCostMultiplier() != null ? cs.getTpCostMultiplier().doubleValue() : 1.0;
            return EntradaTextos.dmz("gui.dragonminez.character_stats.tp_multiplier") + " x"
                    + String.format(Locale.US, "%.2f", g1) + " · "
                    + EntradaTextos.dmz("gui.dragonminez.character_stats.tpc_multiplier") + " x"
                    + String.format(Locale.US, "%.2f", g2);
        } catch (RuntimeException ex) {
            return "";
        }
    }

    /** Os seis atributos base da classe na raça atual; sem dados, tudo zero. */
    private long[] status(String classe) {
        // Fills stats in the order strength, strike power, resistance, vitality, ki power, energy,
        // matching the "cri.st.i" labels. If a getter throws midway, the entries set before it
        // keep their values and the rest stay zero.
        long[] s = new long[6];
        try {
            RaceStatsConfig rs = ConfigManager.getRaceStats(c.getRace());
            RaceStatsConfig.ClassStats cs = rs == null ? null : rs.getClassStats(classe);
            if (cs == null || cs.getBaseStats() == null) return s;
            RaceStatsConfig.BaseStats b = cs.getBaseStats();
            s[0] = b.getStrength().intValue();
            s[1] = b.getStrikePower().intValue();
            s[2] = b.getResistance().intValue();
            s[3] = b.getVitality().intValue();
            s[4] = b.getKiPower().intValue();
            s[5] = b.getEnergy().intValue();
        } catch (RuntimeException ignored) { }
        return s;
    }

    // ── Aparência ─────────────────────────────────────────────────────────────

    private void cartao(EntradaPincel g, int[] r, int ih, boolean sel, float hv, String id, int i, String num) {
        // Draws one card of height ih in cell r. r[3] can be taller than ih, which leaves room for
        // the label below.
        int x = r[0], y = r[1], w = r[2];
        g.plate(x, y, w, ih, 3, sel ? 0xF0152330 : EntradaPincel.mix(0xE80A1118, 0xF0132029, hv));
        // miniatura renderizada; sem ela, o número vai ao centro do cartão
        g.halo(x + w / 2.0F, y + ih * 0.44F, w * 0.62F, ih * 0.62F, sel ? 0xFFEBC568 : 0xFF94CFE2, 0.10F + 0.06F * hv);
        // The thumbnail is tried only at near-full opacity (g.op above 0.98). If that fails or
        // mini.desenhar returns false, the number is centered on the card instead.
        if (!(g.op > 0.98F && mini.desenhar(g.g, id, i, x + 1, y + 1, w - 2, ih - 2)))
            g.textC(g.fit(num, w - 4), x + w / 2, y + Math.round((ih - 8) / 2.0F), EntradaPincel.alpha(0xFF8C9DAC, 0.8F), false);
        String cab = g.fit(num, w - 2); // rótulo abaixo do cartão, se houver folga
        // The label below the card is drawn only when the cell leaves at least 9 units under the
        // card.
        if (!cab.isEmpty() && r[3] - ih >= 9) g.textC(cab, x + w / 2, y + ih + 2, sel ? 0xFFEBC568 : EntradaPincel.mix(EntradaPincel.alpha(0xFFE4EDF3, 0.8F), 0xFFFFFFFF, hv), sel);
        if (sel) g.focusRing(x, y, w, ih, 3, EntradaPincel.alpha(0xFFEBC568, 0.95F));
        else if (hv > 0.02F) g.focusRing(x, y, w, ih, 3, EntradaPincel.alpha(0xFF94CFE2, 0.6F * hv));
    }

    /** Barra de rolagem de um catálogo. */
    private void barra(EntradaPincel g, EntradaLayout.Grade grade, int n, String id) {
        // Without a bar rectangle the grid has no scrollbar. Rows are n divided by the column
        // count, rounded up.
        if (grade.barra == null) return;
        int[] b = grade.barra;
        int linhas = (n + grade.cols - 1) / grade.cols;
        // Thumb height follows visible rows over total rows, at least 6 and at most the track. 25
        // items in 4 columns give 7 rows; with 3 visible rows and a track of 60, the thumb is
        // round(60 * 3 / 7) = 26, and at scroll row 2 it sits (60 - 26) * 2 / 4 = 17 below the
        // top.
        int thumb = Math.min(b[3], Math.max(6, Math.round((float) (b[3] * grade.linhas) / Math.max(1, linhas))));
        int y = b[1] + Math.round((float) ((b[3] - thumb) * rol(id)) / Math.max(1, linhas - grade.linhas));
        g.fill(b[0], b[1], b[0] + b[2], b[1] + b[3], 0xA0101820);
        g.fill(b[0], y, b[0] + b[2], y + thumb, EntradaPincel.alpha(0xFF94CFE2, 0.8F));
    }

    private int rol(String id) {
        return rol.getOrDefault(id, 0);
    }

    private void grade(EntradaPincel g, EntradaLayout.Grade grade, String id, String hvId, int n,
                       IntPredicate sel, IntFunction<String> num) {
        // The first shown item is the scrolled row times the column count, and cells past n stay
        // empty. janela uses the same window rule for hit targets, so drawn cards and clickable
        // cards stay aligned.
        int inicio = rol(id) * grade.cols;
        for (int i = 0; i < grade.lista.size(); i++) {
            int idx = inicio + i;
            if (idx >= n) break;
            cartao(g, grade.lista.get(i), grade.ih, sel.test(idx), hv(hvId + idx), id, idx, num.apply(idx));
        }
        barra(g, grade, n, id);
    }

    // ── Cor ───────────────────────────────────────────────────────────────────

    private String corAtual() {
        // The strand color comes from the editor, or white when no editor exists; every other
        // field is read from R by key.
        return cor.equals("fio") ? (fios != null ? fios.cor() : "#FFFFFF") : R.cor(cor);
    }

    private float[] hsvAtual() {
        return ColorUtils.hexToHsv(corAtual());
    }

    private void seletor(EntradaPincel g, EntradaLayout.Criacao cr) {
        EntradaLayout.Seletor s = cr.seletor;
        // hexToHsv gives hue in degrees and saturation and value in 0..100, so the latter two are
        // scaled to 0..1 for the tracks. Each gradient is built from the current hue, so the
        // tracks preview the colors they can reach.
        float[] hsv = hsvAtual();
        float h = hsv[0];
        float sat = hsv[1] / 100.0F;
        float val = hsv[2] / 100.0F;
        g.trilho(s.h, h / 360.0F, true, 0, 0, false); // trilho de matiz
        g.trilho(s.s, sat, false, hsvArgb(h, 0, val), hsvArgb(h, 1, val), true);
        g.trilho(s.v, val, false, 0xFF000000, hsvArgb(h, sat, 1), true);
        int[] am = s.amostra;
        g.plate(am[0], am[1], am[2], am[3], 2, 0xD0101820);
        g.fill(am[0] + 2, am[1] + 2, am[0] + am[2] - 2, am[1] + am[3] - 2, EntradaPincel.hex(corAtual()));
        int[] hx = s.hex;
        float hv = hv("hex");
        g.plate(hx[0], hx[1], hx[2], hx[3], 2, EntradaPincel.mix(0xD5101A24, 0xF02B4253, hv));
        g.fill(hx[0], hx[1] + hx[3] - 1, hx[0] + hx[2], hx[1] + hx[3],
                EntradaPincel.alpha(hex != null ? 0xFFEBC568 : 0xFF94CFE2, 0.35F + 0.40F * hv));
        g.text(EntradaTextos.tr("cri.hex"), hx[0] + 4, hx[1] + Math.round((hx[3] - 8) / 2.0F),
                EntradaPincel.alpha(0xFF8C9DAC, 0.85F), false);
        g.textR(hex != null ? "#" + hex : corAtual(), hx[0] + hx[2] - 4, hx[1] + Math.round((hx[3] - 8) / 2.0F),
                0xFFE4EDF3, true);
        if (hex != null) g.fill(hx[0] + hx[2] - 3, hx[1] + 3, hx[0] + hx[2] - 2, hx[1] + hx[3] - 3, EntradaPincel.alpha(0xFFE4EDF3, 0.6F)); // cursor de edição
    }

    /**
     * Color.HSBtoRGB takes hue as a fraction of a turn, hence the division by 360; the OR forces a
     * fully opaque alpha.
     */
    private static int hsvArgb(float h, float s, float v) {
        return 0xFF000000 | Color.HSBtoRGB(h / 360.0F, s, v);
    }

    private void aplicarCor(String hexv) {
        // Routes a hex value to the selected strand when cor is "fio", otherwise to the field
        // named by cor. No snapshot is taken here, so callers that want undo wrap the call in
        // mudar.
        if (cor.equals("fio")) {
            if (fios != null) fios.cor(hexv);
        } else R.cor(cor, hexv);
    }

    private void aparencia(EntradaPincel g, EntradaLayout.Criacao cr) {
        List<String> ab = abas();
        for (int i = 0; i < ab.size() && i < cr.abas.size(); i++)
            g.chip(cr.abas.get(i), i == aba, hv("aba:" + i), EntradaTextos.tr("aba." + ab.get(i)), true);
        switch (abaId()) {
            case "corpo" -> {
                var co = cr.corpo;
                g.secao(co.generoRot, EntradaTextos.tr("cri.genero"), null);
                // Gender chips exist only when the character can have a gender. Chip 1 is female,
                // and selection compares that with feminino(); otherwise a note is drawn at the
                // first chip's position.
                if (c.canHaveGender()) for (int i = 0; i < 2; i++) { // prévia ao lado do rótulo
                    int[] r = co.genero.get(i);
                    int x = r[0], y = r[1], w = r[2], h = r[3], qd = h - 2;
                    boolean sel = (i == 1) == feminino();
                    float hv = hv("gen:" + i);
                    g.plate(x, y, w, h, 2, sel ? 0xED253A49 : EntradaPincel.mix(0xC8192937, 0xF02B4253, hv));
                    if (g.op > 0.98F) mini.desenhar(g.g, "gen", i, x + 1, y, qd + 4, h);
                    g.text(g.fit(EntradaTextos.tr(i == 1 ? "cri.genero.f" : "cri.genero.m"), w - qd - 12),
                            x + qd + 8, y + Math.round((h - 8) / 2.0F), sel ? 0xFFFFFFFF : 0xFFE4EDF3, sel);
                    if (sel) g.focusRing(x, y, w, h, 2, EntradaPincel.alpha(0xFFEBC568, 0.95F));
                    else if (hv > 0.02F) g.focusRing(x, y, w, h, 2, EntradaPincel.alpha(0xFF94CFE2, 0.6F * hv));
                } else g.text(g.fit(EntradaTextos.tr("cri.genero.so"), cr.sub[2]), co.genero.get(0)[0],
                            co.genero.get(0)[1] + Math.round((co.genero.get(0)[3] - 8) / 2.0F),
                            EntradaPincel.alpha(0xFF8C9DAC, 0.85F), false);
                g.secao(co.tipoRot, EntradaTextos.dmz("gui.dragonminez.customization.body_type"), null);
                // Both counts are capped by the cards the layout provides, so options beyond them
                // are not shown. Tattoo 0 is labeled as none.
                for (int i = 0, n = Math.min(R.tipos(c.getGender()), co.tipos.size()); i < n; i++)
                    cartao(g, co.tipos.get(i), co.tiposC.ih, i == c.getBodyType(), hv("tipo:" + i), "tipo", i, String.valueOf(i + 1));
                g.secao(co.tatRot, EntradaTextos.dmz("gui.dragonminez.customization.tattoo"), null);
                for (int i = 0, n = Math.min(R.tatuagens(), co.tats.size()); i < n; i++)
                    cartao(g, co.tats.get(i), co.tatsC.ih, i == c.getTattooType(), hv("tat:" + i), "tat", i,
                            i > 0 ? String.valueOf(i) : EntradaTextos.tr("cri.sem"));
                if (feminino()) {
                    g.secao(co.peitoRot, EntradaTextos.dmz("gui.dragonminez.customization.chest_size"),
                            String.format(Locale.ROOT, "x%.2f", c.getBoobScale()));
                    // The track position maps the scale linearly: 0.75 is the left end and 1.25
                    // the right, so 1.0 sits at 0.5.
                    g.trilho(co.peito, (c.getBoobScale() - 0.75F) / 0.5F, false, 0, 0, false);
                }
                int[] f = co.forma;
                g.plate(f[0], f[1], f[2], f[3], 2, 0xC0101A24);
                g.textC(g.fit(EntradaTextos.dmz("gui.dragonminez.customization.transformation_preview") + ": " + R.formaNome(),
                        f[2] - 2 * co.formaAnt[2] - 8), f[0] + f[2] / 2, f[1] + Math.round((f[3] - 8) / 2.0F),
                        R.formaIndice() > 0 ? 0xFFFFF4D6 : 0xFFE4EDF3, true);
                // The previous and next form buttons are drawn, and registered as targets, only
                // when R allows moving in that direction.
                if (R.formaVolta()) g.botaoGlifo(co.formaAnt, hv("fm:0"), "voltar");
                if (R.formaAvanca()) g.botaoGlifo(co.formaProx, hv("fm:1"), "seta");
            }
            case "rosto" -> {
                var ro = cr.rosto;
                // Nose and mouth share one grid. The scroll id is "nar" or "boc", so each keeps
                // its own scroll position.
                int p = parte == 2 ? 2 : 1;
                g.chip(ro.partes.get(0), p == 1, hv("parte:1"),
                        EntradaTextos.dmz("gui.dragonminez.customization.nose"), true);
                g.chip(ro.partes.get(1), p == 2, hv("parte:2"),
                        EntradaTextos.dmz("gui.dragonminez.customization.mouth"), true);
                List<FaceOptionCatalog.Option> ps = R.rostos(p);
                int sel = R.rostoEscolhido(p);
                g.secao(ro.rot, EntradaTextos.dmz("gui.dragonminez.customization." + (p == 1 ? "nose" : "mouth")),
                        sel >= 0 && sel < ps.size() ? rotRosto(ps.get(sel)) : "");
                grade(g, ro.cartoesC, p == 1 ? "nar" : "boc", p == 1 ? "nar:" : "boc:", ps.size(),
                        i -> i == sel, i -> rotRosto(ps.get(i)));
            }
            case "olhos" -> {
                var o = cr.olhos;
                List<FaceOptionCatalog.Option> ps = R.rostos(0);
                int sel = R.rostoEscolhido(0);
                g.secao(o.tipoRot, EntradaTextos.dmz("gui.dragonminez.customization.eyes"),
                        sel >= 0 && sel < ps.size() ? rotRosto(ps.get(sel)) : "");
                grade(g, o.cartoesC, "olh", "olh:", ps.size(), i -> i == sel, i -> rotRosto(ps.get(i)));
                g.amostra(o.olhoE, R.cor("eye1Color"), cor.equals("eye1Color"), hv("cor:eye1Color"), EntradaTextos.tr("cri.olhoE"));
                g.chip(o.igualar, false, hv("igualar"), EntradaTextos.tr("cri.igualar"), true);
                g.amostra(o.olhoD, R.cor("eye2Color"), cor.equals("eye2Color"), hv("cor:eye2Color"), EntradaTextos.tr("cri.olhoD"));
                seletor(g, cr);
            }
            default -> { // cores de pele e aura
                var cl = cr.cores;
                g.secao(cl.peleRot, EntradaTextos.tr("cri.pele"), null);
                String[] campos = camposPele();
                for (int i = 0; i < campos.length; i++)
                    g.amostra(cl.pele.get(i), R.cor(campos[i]), cor.equals(campos[i]), hv("cor:" + campos[i]), null);
                if (demonio()) {
                    g.secao(cl.tonsRot, EntradaTextos.dmz("gui.dragonminez.customization.skin_presets"), null);
                    for (int i = 0; i < R.tons() && i < cl.tons.size(); i++) {
                        int[] r = cl.tons.get(i);
                        String[] trio = R.tom(i);
                        // Each preset is split into three equal swatches, the last taking the
                        // remainder. A 50-wide tile gives w3 = 15, so the third swatch spans from
                        // x + 32 to x + 48.
                        int w3 = (r[2] - 4) / 3;
                        g.plate(r[0], r[1], r[2], r[3], 2, EntradaPincel.mix(0xC8192937, 0xF02B4253, hv("tom:" + i)));
                        for (int t = 0; t < 3; t++)
                            g.fill(r[0] + 2 + t * w3, r[1] + 2, t == 2 ? r[0] + r[2] - 2 : r[0] + 2 + (t + 1) * w3,
                                    r[1] + r[3] - 2, EntradaPincel.hex(trio[t]));
                        // A preset is ringed when its three colors equal the three body colors,
                        // ignoring case.
                        if (trio[0].equalsIgnoreCase(c.getBodyColor()) && trio[1].equalsIgnoreCase(c.getBodyColor2())
                                && trio[2].equalsIgnoreCase(c.getBodyColor3())) g.focusRing(r[0], r[1], r[2], r[3], 2, EntradaPincel.alpha(0xFFEBC568, 0.95F));
                    }
                }
                g.secao(cl.auraRot, EntradaTextos.tr("cri.aura"), null);
                g.amostra(cl.aura, R.cor("auraColor"), cor.equals("auraColor"), hv("cor:auraColor"), null);
                seletor(g, cr);
            }
        }
    }

    /** Campos de cor de pele; o bioandroid inclui também a cor de cabelo. */
    private String[] camposPele() {
        // The order fixes the swatch index used by the "cor:" targets and the summary line.
        return "bioandroid".equals(c.getRaceName())
                ? new String[]{"bodyColor", "bodyColor2", "bodyColor3", "hairColor"}
                : new String[]{"bodyColor", "bodyColor2", "bodyColor3"};
    }

    // ── Cabelo/cabeça ─────────────────────────────────────────────────────────

    private void cabelo(EntradaPincel g, EntradaLayout.Criacao cr) {
        List<String> sb = subs();
        // Sub-tab chips appear only when there is more than one sub-tab to choose from.
        if (sb.size() > 1) for (int i = 0; i < sb.size() && i < cr.abas2.size(); i++)
            g.chip(cr.abas2.get(i), i == sub, hv("sub:" + i), rotSub(sb.get(i)), true);
        var es = cr.estilo;
        String id = subId();
        Set<Integer> esc = R.cabecaEscolhidos();
        int p1 = R.cabecaPrimeiro();
        int vazios = R.cabecaVazios();
        int extras = R.cabecaExtras().size();
        switch (id) {
            case "estilo" -> {
                for (int i = 0; i < 4; i++)
                    g.chip(es.formas.get(i), forma == i, hv("forma:" + i),
                            EntradaTextos.dmz("gui.dragonminez.hair_editor.style." + i), true);
                int prontoId = c.getHairId();
                g.secao(es.prontosRot, EntradaTextos.tr("cri.prontos"),
                        prontoId > 0 && prontoId <= PRONTOS.length ? PRONTOS[prontoId - 1] : EntradaTextos.tr("cri.sem"));
                // Preset cards map to slots after the empty and extra slots. With 1 empty slot and
                // 2 extras, preset card 0 is slot 3, the same slot clicar passes to R.cabeca.
                grade(g, es.prontosC, "pr", "pr:", nPresets(),
                        i -> esc.contains(vazios + extras + i), i -> String.valueOf(i + 1));
            }
            case "acess" -> {
                g.secao(es.prontosRot, rotSub("acess"), null);
                // Accessory cards start at cabecaPrimeiro. Slots below the empty count read as
                // none and the rest are numbered from 1, so with primeiro 0 and one empty slot the
                // cards read none, 1, 2.
                grade(g, es.prontosC, "ac", "ac:", nAcess(),
                        i -> esc.contains(p1 + i), i -> p1 + i < vazios ? EntradaTextos.tr("cri.sem")
                        : String.valueOf(p1 + i - vazios + 1));
            }
            case "chifres" -> {
                // The horn grid has one more card than HORNS: card 0 is no horns and card i shows
                // number i.
                int h = DemonHeadStyle.selected(c.getActiveHeadBone());
                g.secao(es.prontosRot, rotSub("chifres"),
                        EntradaTextos.dmz("gui.dragonminez.customization.horn." + h));
                grade(g, es.prontosC, "chf", "chf:", DemonHeadStyle.HORNS.size() + 1,
                        i -> i == h, i -> i == 0 ? EntradaTextos.tr("cri.sem") : String.valueOf(i));
            }
            case "fios" -> { // o editor de fios ocupa o painel
                fios(g, cr);
                return;
            }
        }
        // cor de cabelo: no estilo, ou nos acessórios quando a raça não tem cabelo
        if (id.equals("estilo") || (id.equals("acess") && !R.podeCabelo())) {
            g.secao(es.corRot, EntradaTextos.tr("cri.cor"), R.cor("hairColor"));
            for (int i = 0; i < 8; i++)
                g.amostra(es.amostras.get(i), AMOSTRAS[i], AMOSTRAS[i].equalsIgnoreCase(R.cor("hairColor")),
                        hv("amo:" + i), null);
            seletor(g, cr);
        }
    }

    /** Editor de fios. */
    private void fios(EntradaPincel g, EntradaLayout.Criacao cr) {
        // Draws nothing until abrirFios has created the editor.
        if (fios == null) return;
        var fa = cr.fios;
        for (int i = 0; i < 4; i++)
            g.chip(fa.formas.get(i), fios.estilo() == i, hv("forma:" + i),
                    EntradaTextos.dmz("gui.dragonminez.hair_editor.style." + i), true);
        for (int i = 0; i < 5; i++)
            g.chip(fa.lados.get(i), fios.lado() == LADOS[i], hv("lado:" + i),
                    EntradaTextos.tr("cri.lado." + i), true);
        CustomHair.HairFace lado = fios.lado();
        for (int i = 0; i < fa.grade.size(); i++) {
            int[] r = fa.grade.get(i);
            int x = r[0], y = r[1], w = r[2], h = r[3];
            if (i >= lado.maxStrands) { // além do limite de fios deste lado
                g.plate(x, y, w, h, 1, 0x50131F2A);
                continue;
            }
            boolean sel = i == fios.fio();
            g.plate(x, y, w, h, 1, sel ? 0xED253A49 : EntradaPincel.mix(0xC8192937, 0xF02B4253, hv("fio:" + i)));
            HairStrand fio = fios.fioEm(lado, i);
            // Strands with positive length show a fill whose height grows with length up to 8. A
            // 20-tall cell has 16 units inside, so length 4 fills 8, and any positive length fills
            // at least 1.
            if (fio != null && fio.getLength() > 0) {
                String c2 = fio.hasCustomColor() ? fio.getColor()
                        : (fios.estilo() > 0 ? OURO : R.cor("hairColor"));
                g.fill(x + 2, y + h - 2 - Math.max(1, Math.round((h - 4) * Math.min(1.0F, fio.getLength() / 8.0F))),
                        x + w - 2, y + h - 2, EntradaPincel.alpha(EntradaPincel.hex(c2), 0.9F));
            }
            if (sel) g.focusRing(x, y, w, h, 1, EntradaPincel.alpha(0xFFEBC568, 0.95F));
        }
        for (int i = 0; i < 6; i++) {
            EntradaLayout.Slider s = fa.sliders.get(i);
            g.text(g.fit(EntradaTextos.dmz("gui.dragonminez.hair_editor." + FIO_ROT[i]), s.rot[2] - 2),
                    s.rot[0], s.rot[1] + Math.round((s.rot[3] - 8) / 2.0F),
                    EntradaPincel.alpha(0xFFE4EDF3, 0.9F), false);
            float[] lim = fios.limites(i);
            // Each slider shows its value normalized by the editor's limits, from lim[0] to
            // lim[1].
            g.trilho(s.trilho, (fios.valor(i) - lim[0]) / (lim[1] - lim[0]), false, 0, 0, false);
        }
        // While the strand color popup is open it covers the lower panel. The method returns
        // before the swatch, switches and code buttons, and montarAlvos likewise leaves those
        // unregistered.
        if (popFio) { // seletor de cor do fio sobre o painel
            var s = cr.seletor;
            g.plate(cr.sub[0] - 2, s.topo - 4, cr.sub[2] + 4, cr.sub[1] + cr.sub[3] - s.topo + 4,
                    3, 0xF20E1822);
            g.fill(cr.sub[0], s.topo - 4, cr.sub[0] + cr.sub[2], s.topo - 3, EntradaPincel.alpha(0xFFEBC568, 0.6F));
            seletor(g, cr);
            return;
        }
        // The strand label is one-based: strand index 0 is shown as 1.
        g.amostra(fa.cor, fios.cor(), false, hv("cor:fio"), EntradaTextos.tr("cri.fio", fios.fio() + 1));
        g.chip(fa.corPadrao, !fios.corPropria(), hv("fio:padrao"), EntradaTextos.tr("cri.fio.padrao"), true);
        g.chave(fa.chaves.get(0), fios.espelhar(), hv("ch:0"), EntradaTextos.dmz("gui.dragonminez.hair_editor.mirror"));
        g.chave(fa.chaves.get(1), fios.fisica(), hv("ch:1"), EntradaTextos.dmz("gui.dragonminez.hair_editor.physics"));
        g.chave(fa.chaves.get(2), fios.base(), hv("ch:2"), EntradaTextos.dmz("gui.dragonminez.hair_editor.hairbase"));
        g.text(g.fit(EntradaTextos.dmz("gui.dragonminez.hair_editor.code"), fa.codigoRot[2]),
                fa.codigoRot[0], fa.codigoRot[1], EntradaPincel.alpha(0xFF94CFE2, 0.9F), false);
        // Glyphs for the six code buttons, in the order codigo dispatches them: copy and paste
        // full code, copy and paste style, clear, cancel.
        String[] glifos = {"copiar", "colar", "copiar", "colar", "lixeira", "fechar"};
        for (int i = 0; i < 6; i++) g.botaoGlifo(fa.codigo.get(i), hv("cod:" + i), glifos[i]);
    }

    // ── Confirmar ─────────────────────────────────────────────────────────────

    private void confirmar(EntradaPincel g, EntradaLayout.Criacao cr) {
        // Builds a read-only summary of the current choices from the same sources the editing
        // views use, plus the player's name.
        var cf = cr.conf;
        int[] rs = cf.resumo;
        int x = rs[0], y = rs[1], w = rs[2], h = rs[3];
        int cor = EntradaRacas.cor(c.getRace());
        int corCls = EntradaTextos.corDe("class.dragonminez." + c.getCharacterClass(), 0xFFE4EDF3);
        g.plate(x, y, w, h, 3, 0xC00E1822);
        g.fill(x + 2, y + 4, x + 3, y + h - 4, EntradaPincel.alpha(cor, 0.9F));
        // Emblem size is 24% of the panel height clamped to 20..44, so a 150-tall panel gives 36.
        int em = Math.max(20, Math.min(44, (int) Math.floor(h * 0.24)));
        g.halo(x + 6 + em / 2.0F, y + 5 + em / 2.0F, em * 0.8F, em * 0.8F, cor, 0.18F);
        int ei = EntradaRacas.emblema(c.getRace());
        if (ei >= 0 && EntradaRacas.emblemas())
            g.tex(EntradaRacas.EMBLEMAS, x + 6, y + 5, em, em, ei * 64, 0, 64, 64, 640, 64, 0xFFFFFFFF);
        int nx = x + 6 + em + 6;
        int nw = w - (nx - x) - 5;
        g.text(EntradaTextos.tr("cri.resumo"), nx, y + 5, EntradaPincel.alpha(0xFF94CFE2, 0.9F), false);
        String nome = Minecraft.m_91087_().f_91074_ != null ? Minecraft.m_91087_().f_91074_.m_7755_().getString() : "";
        g.text(g.fit(nome, nw), nx, y + 5 + Math.max(10, em / 2 - 4), 0xFFFFFFFF, true);
        g.text(g.fit(EntradaRacas.nome(c.getRace()) + " · " + nomeClasse(c.getCharacterClass()), nw), nx,
                y + 5 + em - 9, EntradaPincel.lighten(corCls, 0.3F), true);
        // Mutable cursor held in an array so the linha lambda can advance it by 11 per line.
        int[] cy = {y + 5 + em + 6};
        int col = x + (int) Math.floor(w * 0.42);
        // Each call draws one label and value row, and rows that would pass the panel bottom are
        // skipped. Swatches are drawn right to left, 10 units apart, with the value right-aligned
        // just before them.
        BiConsumer<String[], String[]> linha = (par, amostras) -> { // [rótulo, valor] + amostras de cor
            if (cy[0] + 9 > y + h - 3) return;
            g.text(g.fit(par[0], col - x - 10), x + 7, cy[0], EntradaPincel.alpha(0xFF8C9DAC, 0.95F), false);
            int bx = x + w - 6;
            if (amostras != null) for (int i = amostras.length - 1; i >= 0; i--) {
                g.fill(bx - 8, cy[0], bx, cy[0] + 8, EntradaPincel.hex(amostras[i]));
                bx -= 10;
            }
            if (par[1] != null && !par[1].isEmpty())
                g.textR(g.fit(par[1], bx - col - 2), bx - (amostras != null ? 2 : 0), cy[0], 0xFFE4EDF3, false);
            cy[0] += 11;
        };
        linha.accept(new String[]{EntradaTextos.tr("cri.genero"), c.canHaveGender()
                ? EntradaTextos.tr(feminino() ? "cri.genero.f" : "cri.genero.m") : "—"}, null);
        linha.accept(new String[]{EntradaTextos.dmz("gui.dragonminez.customization.body_type"),
                (c.getBodyType() + 1) + (c.getTattooType() > 0
                        ? " · " + EntradaTextos.dmz("gui.dragonminez.customization.tattoo") + " " + c.getTattooType() : "")}, null);
        String[] campos = camposPele(); // cores de pele com amostras
        String[] trio = new String[campos.length];
        for (int i = 0; i < campos.length; i++) trio[i] = R.cor(campos[i]);
        linha.accept(new String[]{EntradaTextos.tr("cri.pele"), ""}, trio);
        List<FaceOptionCatalog.Option> ps = R.rostos(0);
        int sel = R.rostoEscolhido(0);
        linha.accept(new String[]{EntradaTextos.dmz("gui.dragonminez.customization.eyes"),
                sel >= 0 && sel < ps.size() ? rotRosto(ps.get(sel)) : ""},
                new String[]{R.cor("eye1Color"), R.cor("eye2Color")});
        // The hair line shows the preset name, else the strand label when an editor exists, else
        // none.
        if (R.podeCabelo()) {
            int hid = c.getHairId();
            linha.accept(new String[]{EntradaTextos.dmz("gui.dragonminez.customization.hair"),
                    hid > 0 && hid <= PRONTOS.length ? PRONTOS[hid - 1] : (fios != null ? EntradaTextos.tr("sub.fios") : EntradaTextos.tr("cri.sem"))},
                    new String[]{R.cor("hairColor")});
        }
        if (demonio())
            linha.accept(new String[]{rotSub("chifres"),
                    EntradaTextos.dmz("gui.dragonminez.customization.horn." + DemonHeadStyle.selected(c.getActiveHeadBone()))}, null);
        linha.accept(new String[]{EntradaTextos.tr("cri.aura"), ""}, new String[]{R.cor("auraColor")});
        g.secao(cf.nomeRot, EntradaTextos.tr("cri.nome"), null);
        g.text(g.fit(EntradaTextos.tr("cri.nome.nota"), cf.nota[2]), cf.nota[0], cf.nota[1],
                EntradaPincel.alpha(0xFF8C9DAC, 0.8F), false);
        g.plate(cf.nome[0], cf.nome[1], cf.nome[2], cf.nome[3], 2, 0xD5101A24);
        g.fill(cf.nome[0], cf.nome[1] + cf.nome[3] - 1, cf.nome[0] + cf.nome[2], cf.nome[1] + cf.nome[3],
                EntradaPincel.alpha(0xFFEBC568, 0.5F));
        g.text(g.fit(nome, cf.nome[2] - 10), cf.nome[0] + 5, cf.nome[1] + Math.round((cf.nome[3] - 8) / 2.0F),
                EntradaPincel.alpha(0xFFE4EDF3, 0.8F), false);
    }

    // ── Hit-test ──────────────────────────────────────────────────────────────

    private int[] rect(String a) {
        return alvos.get(a);
    }

    @Override
    protected String alvo(double mx, double my) {
        // Returns null before the first frame has built a layout. The target map is rebuilt on
        // every call, so it matches the current step, tab and scroll.
        if (Y == null) return null;
        montarAlvos();
        String achado = null;
        for (Map.Entry<String, int[]> e : alvos.entrySet())
            if (EntradaLayout.dentro(e.getValue(), mx, my)) achado = e.getKey(); // o último registrado vence
        return achado;
    }

    private void montarAlvos() {
        // Registration order sets priority in alvo: footer buttons first, then the current view.
        // Overlays such as the strand color popup are registered after the controls they cover.
        alvos.clear();
        EntradaLayout.Criacao cr = Y.criacao;
        List<String> p = passos();
        boolean ult = passo == p.size() - 1;
        for (int i = 0; i < Math.min(p.size(), cr.passos.size()); i++) alvos.put("cri:passo:" + i, cr.passos.get(i));
        alvos.put("cri:aleatorio", cr.aleatorio);
        alvos.put("cri:desfazer", cr.desfazer);
        alvos.put("cri:refazer", cr.refazer);
        alvos.put("cri:voltar", ult ? cr.voltarC : cr.voltar);
        if (ult) alvos.put("confirmar", cr.confirmar);
        else alvos.put("cri:proximo", cr.proximo);

        // Selector targets shared by the eye, color, hair-color and strand-popup views.
        Runnable sel = () -> {
            alvos.put("sl:h", cr.seletor.h);
            alvos.put("sl:s", cr.seletor.s);
            alvos.put("sl:v", cr.seletor.v);
            alvos.put("hex", cr.seletor.hex);
        };
        switch (passoId()) {
            case "raca" -> {
                List<String> rs = EntradaRacas.lista();
                for (int i = 0; i < rs.size() && i < cr.raca.cartoes.size(); i++)
                    alvos.put("raca:" + rs.get(i), cr.raca.cartoes.get(i));
            }
            case "classe" -> {
                String[] ids = R.classes();
                for (int i = 0; i < ids.length && i < cr.classe.lista.size(); i++) alvos.put("cls:" + ids[i], cr.classe.lista.get(i));
            }
            case "aparencia" -> {
                List<String> ab = abas();
                for (int i = 0; i < ab.size() && i < cr.abas.size(); i++) alvos.put("aba:" + i, cr.abas.get(i));
                switch (abaId()) {
                    case "corpo" -> {
                        if (c.canHaveGender()) {
                            alvos.put("gen:0", cr.corpo.genero.get(0));
                            alvos.put("gen:1", cr.corpo.genero.get(1));
                        }
                        for (int i = 0, n = Math.min(R.tipos(c.getGender()), cr.corpo.tipos.size()); i < n; i++)
                            alvos.put("tipo:" + i, cr.corpo.tipos.get(i));
                        for (int i = 0, n = Math.min(R.tatuagens(), cr.corpo.tats.size()); i < n; i++)
                            alvos.put("tat:" + i, cr.corpo.tats.get(i));
                        // Registration follows the drawing conditions, so hidden controls such as
                        // the chest slider or the form arrows cannot be clicked.
                        if (feminino()) alvos.put("sl:peito", cr.corpo.peito);
                        if (R.formaVolta()) alvos.put("fm:0", cr.corpo.formaAnt);
                        if (R.formaAvanca()) alvos.put("fm:1", cr.corpo.formaProx);
                    }
                    case "rosto" -> {
                        alvos.put("parte:1", cr.rosto.partes.get(0));
                        alvos.put("parte:2", cr.rosto.partes.get(1));
                        int p1 = parte == 2 ? 2 : 1;
                        janela(p1 == 1 ? "nar:" : "boc:", p1 == 1 ? "nar" : "boc", cr.rosto.cartoesC, R.rostos(p1).size());
                    }
                    case "olhos" -> {
                        janela("olh:", "olh", cr.olhos.cartoesC, R.rostos(0).size());
                        alvos.put("cor:eye1Color", cr.olhos.olhoE);
                        alvos.put("igualar", cr.olhos.igualar);
                        alvos.put("cor:eye2Color", cr.olhos.olhoD);
                        sel.run();
                    }
                    default -> {
                        String[] campos = camposPele();
                        for (int i = 0; i < campos.length; i++) alvos.put("cor:" + campos[i], cr.cores.pele.get(i));
                        if (demonio()) for (int i = 0, n = Math.min(R.tons(), cr.cores.tons.size()); i < n; i++)
                                alvos.put("tom:" + i, cr.cores.tons.get(i));
                        alvos.put("cor:auraColor", cr.cores.aura);
                        sel.run();
                    }
                }
            }
            case "cabelo", "cabeca" -> {
                List<String> sb = subs();
                if (sb.size() > 1) for (int i = 0; i < sb.size() && i < cr.abas2.size(); i++) alvos.put("sub:" + i, cr.abas2.get(i));
                var es = cr.estilo;
                switch (subId()) {
                    case "estilo" -> {
                        for (int i = 0; i < 4; i++) alvos.put("forma:" + i, es.formas.get(i));
                        janela("pr:", "pr", es.prontosC, nPresets());
                    }
                    case "acess" -> janela("ac:", "ac", es.prontosC, nAcess());
                    case "chifres" -> janela("chf:", "chf", es.prontosC, DemonHeadStyle.HORNS.size() + 1);
                    case "fios" -> {
                        var fa = cr.fios;
                        for (int i = 0; i < 4; i++) alvos.put("forma:" + i, fa.formas.get(i));
                        for (int i = 0; i < 5; i++) alvos.put("lado:" + i, fa.lados.get(i));
                        // Only strands below the face's maxStrands limit are clickable, matching
                        // the dimmed cells drawn in fios.
                        if (fios != null)
                            for (int i = 0; i < fios.lado().maxStrands && i < fa.grade.size(); i++) alvos.put("fio:" + i, fa.grade.get(i));
                        for (int i = 0; i < 6; i++) alvos.put("sl:f" + i, fa.sliders.get(i).trilho);
                        // With the popup open, only the selector is added on top, and the
                        // remaining strand controls are left out.
                        if (popFio) { sel.run(); return; }
                        alvos.put("cor:fio", fa.cor);
                        alvos.put("fio:padrao", fa.corPadrao);
                        for (int i = 0; i < 3; i++) alvos.put("ch:" + i, fa.chaves.get(i));
                        for (int i = 0; i < 6; i++) alvos.put("cod:" + i, fa.codigo.get(i));
                        return;
                    }
                }
                if (subId().equals("estilo") || (subId().equals("acess") && !R.podeCabelo())) {
                    for (int i = 0; i < 8; i++) alvos.put("amo:" + i, es.amostras.get(i));
                    sel.run();
                }
            }
        }
    }

    /**
     * Registers only the visible window of a grid, keyed by the absolute item index: with scroll
     * row 2 and 4 columns, cell 0 becomes pre + 8. The scrollbar is clickable only when there are
     * more items than cells.
     */
    private void janela(String pre, String id, EntradaLayout.Grade grade, int n) {
        int inicio = rol(id) * grade.cols;
        for (int i = 0; i < grade.lista.size(); i++)
            if (inicio + i < n) alvos.put(pre + (inicio + i), grade.lista.get(i));
        if (grade.barra != null && n > grade.lista.size()) alvos.put("barra:" + id, grade.barra);
    }

    private void pip() {
        som("pip_menu", 0.45F);
    }

    // ── Interações ────────────────────────────────────────────────────────────

    @Override
    protected boolean clicar(String a, double mx, double my) {
        // While the creation is sent or being cancelled, every click returns true, so nothing else
        // handles it.
        if (enviado || cancelando) return true;
        // Any click other than on the hex box ends hex editing without applying the typed digits.
        if (hex != null && !a.equals("hex")) hex = null;
        // Sliders, the hex box and the footer buttons stay usable while the popup is open.
        if (popFio && !a.startsWith("sl:") && !a.equals("hex") && !a.startsWith("cri:")) { // clique fora fecha o seletor
            popFio = false;
            cor = "hairColor";
            pip();
            return true;
        }
        // A slider press records one snapshot up front, so a whole drag undoes in a single step.
        // The suffix after "sl:" names the slider, and its rectangle drives arrastar.
        if (a.startsWith("sl:")) {
            hist.push(EntradaAparencia.de(c));
            while (hist.size() > 30) hist.removeLast();
            fut.clear();
            arrasto = a.substring(3);
            arrastoR = rect(a);
            arrastar(mx);
            return true;
        }

        // A new race is applied through aplicarRaca, followed by R.raca(), and the strand editor
        // is dropped so it is rebuilt for that race. Clicking the current race changes nothing.
        if (a.startsWith("raca:")) {
            String id = a.substring(5);
            if (!id.equals(c.getRace())) {
                mudar(() -> { RaceSelectionScreen.aplicarRaca(c, id, !ensaio); R.raca(); fios = null; });
                som("ui_menu_switch", 0.6F);
            }
            return true;
        }
        if (a.startsWith("cls:")) {
            String id = a.substring(4);
            if (!id.equals(c.getCharacterClass())) {
                mudar(() -> R.classe(id));
                som("ui_menu_switch", 0.5F);
            }
            return true;
        }

        // Splits at the last colon. "cri:passo:2" gives "cri:passo:" and 2, and "barra:pr" gives
        // "barra:" and -1. "cri:proximo" gives "cri:" with -1, which matches no family and reaches
        // the exact-key switch in default.
        int cut = a.lastIndexOf(':');
        String fam = cut >= 0 ? a.substring(0, cut + 1) : a;
        int i = cut >= 0 ? parse(a.substring(cut + 1)) : -1;
        switch (fam) {
            case "cri:passo:" -> irPasso(i);
            case "aba:" -> {
                if (i != aba) {
                    aba = i;
                    cor = abaId().equals("olhos") ? "eye1Color" : "bodyColor";
                    som("ui_menu_switch", 0.5F);
                }
            }
            case "sub:" -> {
                if (i != sub) {
                    sub = i;
                    popFio = false;
                    cor = "hairColor";
                    if (subId().equals("fios")) abrirFios();
                    som("ui_menu_switch", 0.5F);
                }
            }
            // The body type is clamped to the new gender's range before combining: type 3 with two
            // female types becomes 1, passed on as the male count plus 1.
            case "gen:" -> {
                boolean fem = i == 1;
                if (fem != feminino()) {
                    mudar(() -> R.corpo(combinado(fem, Math.min(c.getBodyType(), R.tipos(fem ? fem() : "male") - 1))));
                    pip();
                }
            }
            case "tipo:" -> {
                mudar(() -> R.corpo(combinado(feminino(), i)));
                pip();
            }
            case "tat:" -> {
                mudar(() -> R.tatuagem(i));
                pip();
            }
            case "nar:" -> {
                mudar(() -> R.rosto(1, i));
                pip();
            }
            case "boc:" -> {
                mudar(() -> R.rosto(2, i));
                pip();
            }
            case "olh:" -> {
                mudar(() -> R.rosto(0, i));
                pip();
            }
            case "tom:" -> {
                mudar(() -> R.aplicarTom(i));
                pip();
            }
            // Setting cor first makes the selector edit the hair color just chosen.
            case "amo:" -> {
                cor = "hairColor";
                mudar(() -> R.cor("hairColor", AMOSTRAS[i]));
                pip();
            }
            // The same "forma:i" keys serve both sub-tabs, so the active sub-tab decides which
            // state changes; neither path takes a snapshot.
            case "forma:" -> { // estilo do editor de fios ou forma dos prontos
                if (subId().equals("fios") && fios != null) {
                    if (i != fios.estilo()) {
                        fios.estilo(i);
                        som("ui_menu_switch", 0.5F);
                    }
                } else if (i != forma) {
                    forma = i;
                    som("ui_menu_switch", 0.5F);
                }
            }
            // Same slot arithmetic as the preset grid drawing: the empty and extra slots come
            // before the presets.
            case "pr:" -> {
                int vazios = R.cabecaVazios();
                int extras = R.cabecaExtras().size();
                int slot = vazios + extras + i;
                mudar(() -> R.cabeca(slot));
                pip();
            }
            case "ac:" -> {
                int p1 = R.cabecaPrimeiro();
                int slot = p1 + i;
                mudar(() -> R.cabeca(slot));
                pip();
            }
            case "chf:" -> {
                mudar(() -> R.chifre(i));
                pip();
            }
            case "lado:" -> {
                if (fios != null) fios.lado(LADOS[i]);
                pip();
            }
            // "fio:padrao" also lands here because its family is "fio:". It is recognized by the
            // full key and resets the strand color through mudar, while plain strand selection is
            // not recorded in history.
            case "fio:" -> {
                if (fios == null) return true;
                if (a.equals("fio:padrao")) {
                    mudar(fios::corPadrao);
                    pip();
                } else {
                    fios.fio(i);
                    pip();
                }
            }
            // Mirror and physics toggle directly. Only the hair-base switch goes through mudar, so
            // only that toggle can be undone.
            case "ch:" -> {
                if (fios == null) return true;
                boolean v;
                if (i == 0) {
                    v = !fios.espelhar();
                    fios.espelhar(v);
                } else if (i == 1) {
                    v = !fios.fisica();
                    fios.fisica(v);
                } else {
                    v = !fios.base();
                    mudar(() -> fios.base(v));
                }
                som(v ? "switch_on" : "switch_off", 0.6F);
            }
            case "cod:" -> codigo(i);
            case "cor:" -> {
                cor = a.substring(4);
                if (cor.equals("fio")) popFio = true;
                pip();
            }
            // fm:0 steps the preview form back and any other index steps it forward; the change is
            // not recorded in history.
            case "fm:" -> {
                R.forma(i == 0 ? -1 : 1);
                som("ui_menu_switch", 0.5F);
            }
            case "parte:" -> {
                if (i != parte) {
                    parte = i;
                    som("ui_menu_switch", 0.5F);
                }
            }
            case "barra:" -> rolarPara(a.substring(6), my);
            default -> {
                switch (a) {
                    case "cri:proximo" -> irPasso(passo + 1);
                    case "cri:voltar" -> voltarSelecao();
                    case "cri:aleatorio" -> aleatorio();
                    case "cri:desfazer" -> voltarHist(hist, fut, "aviso.desfazer", "aviso.nada");
                    case "cri:refazer" -> voltarHist(fut, hist, "aviso.refazer", "aviso.nada.refazer");
                    case "igualar" -> {
                        mudar(() -> R.cor("eye2Color", R.cor("eye1Color")));
                        pip();
                    }
                    // Starts hex editing with the current color, minus its #.
                    case "hex" -> hex = new StringBuilder(corAtual().replace("#", ""));
                    // The creation is marked as sent before anything else, so further input is
                    // ignored.
                    case "confirmar" -> {
                        som("confirm_menu", 0.8F);
                        enviado = true;
                        mini.fechar();
                        if (ensaio) { // no ensaio nada vai para o servidor
                            fimDoEnsaio();
                            if (Minecraft.m_91087_().f_91080_ == this) Minecraft.m_91087_().m_91152_(null);
                            EntradaClient.criado();
                        } else {
                            // If R does not enter the waiting state after finalizar, the sent flag
                            // is cleared so the player can try again.
                            R.finalizar();
                            if (!R.aguardando()) enviado = false;
                            // a resposta chega por `confirmacao`; sem ela, `desenhar` desiste após 12 s
                        }
                    }
                    default -> {
                        return false;
                    }
                }
            }
        }
        return true;
    }

    /** Código do cabelo: copiar/colar completo ou só o estilo, limpar ou cancelar a edição. */
    private void codigo(int acao) {
        // Works only once the strand editor exists. Copy actions write to the clipboard through
        // f_91068_. Paste actions read it and run inside mudar so a paste can be undone, then
        // report whether the editor accepted the text.
        if (fios == null) return;
        KeyboardHandler kb = Minecraft.m_91087_().f_91068_;
        switch (acao) {
            case 0 -> {
                kb.m_90911_(fios.codigoCompleto());
                avisar(EntradaTextos.tr("aviso.copiado"));
            }
            case 1 -> {
                String cola = kb.m_90876_();
                // One-element array so the lambda can report colarCompleto's result after mudar
                // returns.
                boolean[] bounds = {false};
                mudar(() -> bounds[0] = fios.colarCompleto(cola));
                avisar(bounds[0] ? EntradaTextos.tr("aviso.colado") : EntradaTextos.dmz("gui.dragonminez.hair_editor.status.invalid"));
            }
            case 2 -> {
                kb.m_90911_(fios.codigoEstilo());
                avisar(EntradaTextos.tr("aviso.copiado"));
            }
            case 3 -> {
                String cola = kb.m_90876_();
                boolean[] bounds = {false};
                mudar(() -> bounds[0] = fios.colarEstilo(cola));
                avisar(bounds[0] ? EntradaTextos.tr("aviso.colado") : EntradaTextos.dmz("gui.dragonminez.hair_editor.status.invalid"));
            }
            case 4 -> mudar(fios::limpar);
            // Cancel reverts the editor through mudar, then switches to the style sub-tab. If that
            // sub-tab is missing, indexOf gives -1 and the sub-tab becomes 0.
            default -> {
                mudar(fios::cancelar);
                sub = Math.max(0, subs().indexOf("estilo"));
            }
        }
        pip();
    }

    /**
     * Maps the clicked y on the bar proportionally onto the scrollable rows: with 4 hidden rows, a
     * click at the middle of the bar scrolls to row 2. Without a bar nothing changes.
     */
    private void rolarPara(String id, double my) {
        EntradaLayout.Criacao cr = Y.criacao;
        EntradaLayout.Grade grade = switch (id) {
            case "nar", "boc" -> cr.rosto.cartoesC;
            case "olh" -> cr.olhos.cartoesC;
            default -> cr.estilo.prontosC;
        };
        int linhas = Math.max(0, (total(id) + grade.cols - 1) / grade.cols - grade.linhas);
        if (grade.barra != null)
            rol.put(id, Math.max(0, Math.min(linhas,
                    (int) Math.round((my - grade.barra[1]) / grade.barra[3] * linhas))));
    }

    /**
     * Item count per grid id, matching the counts used when drawing; unknown ids count as zero.
     */
    private int total(String id) {
        return switch (id) {
            case "nar" -> R.rostos(1).size();
            case "boc" -> R.rostos(2).size();
            case "olh" -> R.rostos(0).size();
            case "pr" -> nPresets();
            case "ac" -> nAcess();
            case "chf" -> DemonHeadStyle.HORNS.size() + 1;
            default -> 0;
        };
    }

    /**
     * Turns x into a fraction of the slider rectangle, clamped to 0..1.
     */
    private void arrastar(double mx) {
        if (arrasto == null || arrastoR == null) return;
        float f = (float) Math.max(0, Math.min(1, (mx - arrastoR[0]) / Math.max(1, arrastoR[2])));
        switch (arrasto) {
            // The chest slider passes R.peito an integer from 15 to 25, so the middle of the track
            // gives 20.
            case "peito" -> R.peito(Math.round(15.0F + f * 10.0F));
            // Replaces one HSV channel: hue spans 0 to 359.9 degrees, saturation and value 0 to
            // 100. The color is then written back as hex.
            case "h", "s", "v" -> {
                float[] hsv = hsvAtual();
                int k2 = "hsv".indexOf(arrasto);
                hsv[k2] = k2 == 0 ? f * 359.9F : f * 100.0F;
                aplicarCor(ColorUtils.hsvToHex(hsv[0], hsv[1], hsv[2]));
            }
            default -> {
                if (fios == null || !arrasto.startsWith("f")) return;
                // The digit after "f" selects the strand slider, as in "sl:f3".
                int idx = arrasto.charAt(1) - '0';
                float[] lim = fios.limites(idx);
                float v = lim[0] + f * (lim[1] - lim[0]);
                // With limits 0..8 and step 0.5, f = 0.3 gives 2.4, which snaps to 2.5. Unchanged
                // values are not written.
                v = Math.round(v / lim[2]) * lim[2]; // trava no passo
                if (Math.abs(v - fios.valor(idx)) > 1.0E-4F) fios.valor(idx, v);
            }
        }
    }

    @Override
    public boolean m_6375_(double mx, double my, int b) {
        // If the superclass does not take the event, button 0 to the right of the panel's right
        // edge starts rotating the preview, storing the start x and the current rotation.
        if (super.m_6375_(mx, my, b)) return true;
        if (b == 0 && Y != null && mx / k > Y.criacao.painel[0] + Y.criacao.painel[2]) {
            giroX0 = mx / k;
            giro0 = giro;
            return true;
        }
        return false;
    }

    @Override
    public boolean m_7979_(double mx, double my, int b, double dx, double dy) {
        // An active slider drag takes priority over rotation. x is divided by k before use, as in
        // the press handler.
        if (enviado || cancelando) return true;
        if (arrasto != null) {
            arrastar(mx / k);
            return true;
        }
        if (!Double.isNaN(giroX0)) {
            // Rotation changes by 1.6 per unit moved, so dragging 50 units right adds 80 to the
            // start rotation.
            giro = giro0 + (float) (mx / k - giroX0) * 1.6F;
            EntradaClient.girarDuble(giro); // gira o modelo da prévia
            return true;
        }
        return super.m_7979_(mx, my, b, dx, dy);
    }

    @Override
    public boolean m_6348_(double mx, double my, int b) {
        // Ends any slider or rotation drag before passing the event on.
        arrasto = null;
        giroX0 = Double.NaN;
        return super.m_6348_(mx, my, b);
    }

    @Override
    public boolean m_6050_(double mx, double my, double sy) {
        // Only the grid views scroll: the eyes and face tabs and the head sub-tabs. Other views
        // return false so the event can go elsewhere.
        String id = null;
        String p = passoId();
        if (p.equals("aparencia")) {
            id = abaId().equals("olhos") ? "olh" : abaId().equals("rosto") ? (parte == 2 ? "boc" : "nar") : null;
        } else if (p.equals("cabelo") || p.equals("cabeca")) {
            id = switch (subId()) {
                case "estilo" -> "pr";
                case "acess" -> "ac";
                case "chifres" -> "chf";
                default -> null;
            };
        }
        if (id == null || Y == null) return false;
        EntradaLayout.Grade grade = id.equals("olh") ? Y.criacao.olhos.cartoesC
                : (id.equals("nar") || id.equals("boc")) ? Y.criacao.rosto.cartoesC : Y.criacao.estilo.prontosC;
        int linhas = Math.max(0, (total(id) + grade.cols - 1) / grade.cols - grade.linhas);
        // A negative delta moves one row down, otherwise one row up, clamped to the number of rows
        // hidden beyond the visible ones.
        rol.put(id, Math.max(0, Math.min(linhas, rol(id) + (sy < 0 ? 1 : -1))));
        return true;
    }

    // ── Aleatório por etapa ───────────────────────────────────────────────────

    private String corA() {
        // Random color with hue 0..359, saturation 25..94 and value 35..94.
        return ColorUtils.hsvToHex(rnd.nextInt(360), 25 + rnd.nextInt(70), 35 + rnd.nextInt(60));
    }

    /**
     * Randomizes only the current step or tab, each inside mudar so that one undo restores it. The
     * confirm step changes nothing and makes no som call.
     */
    private void aleatorio() {
        switch (passoId()) {
            case "raca" -> {
                // The current race is removed, so a random pick always differs from it; with no
                // other race nothing happens.
                List<String> cand = new ArrayList<>(EntradaRacas.lista());
                cand.remove(c.getRace());
                if (cand.isEmpty()) return;
                String id = cand.get(rnd.nextInt(cand.size()));
                mudar(() -> { RaceSelectionScreen.aplicarRaca(c, id, !ensaio); R.raca(); fios = null; });
            }
            case "classe" -> {
                String[] ids = R.classes();
                if (ids.length > 0) mudar(() -> R.classe(ids[rnd.nextInt(ids.length)]));
            }
            case "aparencia" -> mudar(() -> {
                switch (abaId()) {
                    case "corpo" -> {
                        // Female is picked only if the character can have a gender, and the type
                        // is drawn from that gender's count and combined as in clicar. Tattoos are
                        // drawn among the first min(6, count), and chest size from 15..25 when the
                        // result is female.
                        boolean fem = c.canHaveGender() && rnd.nextBoolean();
                        R.corpo(combinado(fem, rnd.nextInt(R.tipos(fem ? fem() : "male"))));
                        R.tatuagem(rnd.nextInt(Math.min(6, R.tatuagens())));
                        if (feminino()) R.peito(15 + rnd.nextInt(11));
                    }
                    case "rosto" -> {
                        for (int p = 1; p <= 2; p++) {
                            int n = R.rostos(p).size();
                            if (n > 0) R.rosto(p, rnd.nextInt(n));
                        }
                    }
                    case "olhos" -> {
                        int n = R.rostos(0).size();
                        if (n > 0) R.rosto(0, rnd.nextInt(n));
                        String olho = corA();
                        R.cor("eye1Color", olho);
                        R.cor("eye2Color", olho);
                    }
                    // cores de pele e aura
                    default -> {
                        if (demonio()) R.aplicarTom(rnd.nextInt(R.tons()));
                        else for (String campo : camposPele()) R.cor(campo, corA());
                        R.cor("auraColor", corA());
                    }
                }
            });
            // Randomizes the head slot, demon horns (including none) and a swatch hair color, then
            // reloads the strand editor from the changed character.
            case "cabelo", "cabeca" -> mudar(() -> {
                int n = nCabeca();
                if (n > 0) R.cabeca(R.cabecaPrimeiro() + rnd.nextInt(n));
                if (demonio()) R.chifre(rnd.nextInt(DemonHeadStyle.HORNS.size() + 1));
                R.cor("hairColor", AMOSTRAS[rnd.nextInt(AMOSTRAS.length)]);
                if (fios != null) fios.recarregar();
            });
            default -> { return; }
        }
        som("ui_menu_switch", 0.5F);
    }

    // ── Teclado ──────────────────────────────────────────────────────────────

    @Override
    public boolean m_5534_(char c, int mods) {
        // During hex editing only hex digits are accepted, uppercased, up to six; other characters
        // are swallowed.
        if (enviado || cancelando) return true;
        if (hex != null) {
            if ("0123456789abcdefABCDEF".indexOf(c) >= 0 && hex.length() < 6) hex.append(Character.toUpperCase(c));
            return true;
        }
        return super.m_5534_(c, mods);
    }

    @Override
    public boolean m_7933_(int key, int scan, int mods) {
        if (enviado || cancelando) return true;
        if (hex != null) {
            // Key 259 deletes a digit. 257 or 335 applies the color through mudar only when all
            // six digits are present and ends editing either way, and 256 discards the edit.
            if (key == 259 && hex.length() > 0) hex.setLength(hex.length() - 1);
            else if (key == 257 || key == 335) {
                if (hex.length() == 6) {
                    String h = "#" + hex;
                    mudar(() -> aplicarCor(h));
                }
                hex = null;
            } else if (key == 256) hex = null;
            return true;
        }
        // Outside hex editing, 257 or 335 acts as next or confirm depending on the step. 90 and 89
        // with the m_96637_ check undo and redo.
        if ((key == 257 || key == 335) && Y != null && !enviado) {
            clicar(passo == passos().size() - 1 ? "confirmar" : "cri:proximo", 0, 0);
            return true;
        }
        if (key == 90 && m_96637_()) {
            voltarHist(hist, fut, "aviso.desfazer", "aviso.nada");
            return true;
        }
        if (key == 89 && m_96637_()) {
            voltarHist(fut, hist, "aviso.refazer", "aviso.nada.refazer");
            return true;
        }
        return super.m_7933_(key, scan, mods);
    }

    // ── Voltar ───────────────────────────────────────────────────────────────

    @Override
    protected void voltar() {
        // Closing the strand popup takes precedence over stepping back; on the first step abrirEsc
        // is called instead.
        if (enviado || cancelando) return;
        if (popFio) {
            popFio = false;
            cor = "hairColor";
            return;
        }
        if (passo > 0) irPasso(passo - 1);
        else abrirEsc();
    }

    /** Botão voltar do rodapé: na primeira etapa, pede o cancelamento da criação. */
    private void voltarSelecao() {
        // Unlike voltar, this footer button on the first step requests cancellation when
        // EntradaClient allows it, and otherwise only calls som.
        if (enviado || cancelando) return;
        if (popFio) { popFio = false; cor = "hairColor"; return; }
        if (passo > 0) irPasso(passo - 1);
        else if (EntradaClient.podeVoltarDaCriacao()) { cancelando = true; pedirCancelamento(); }
        else som("pip_menu", 0.5F);
    }

    /**
     * Stamps the request time so desenhar can repeat the request after 1000 units.
     */
    private void pedirCancelamento() {
        cancelamentoEm = Util.m_137550_();
        EntradaClient.cancelarCriacao();
    }

    /**
     * Delegates with no message, which shows the default rejection text.
     */
    public static void cancelamentoRecusado() { cancelamentoRecusado(null); }

    public static void cancelamentoRecusado(String mensagem) {
        EntradaCriacaoScreen t = atual.get();
        // Acts only while a cancellation is pending; a null or blank message falls back to the
        // rejection text.
        if (t != null && t.cancelando) {
            t.cancelando = false;
            t.avisar(mensagem == null || mensagem.isBlank()
                    ? EntradaTextos.dmz("champions.creation.rejected") : mensagem);
        }
    }

    /** Libera miniaturas e física quando a criação termina. */
    public static void encerrarCriacao() {
        // The weak reference is cleared first so the static accessors and abrir stop seeing this
        // screen. The rehearsal snapshot is then restored, and the preview state is reset: no
        // editing strand, physics on, face camera off, rotation 0.
        EntradaCriacaoScreen t = atual.get();
        atual.clear();
        if (t != null) {
            t.cancelando = false;
            t.mini.fechar();
        }
        fimDoEnsaio();
        HairRenderer.EDITING_STRAND_ID = -1;
        HairRenderer.PHYSICS_ENABLED = true;
        EntradaClient.criacaoRosto(false);
        EntradaClient.girarDuble(0F);
    }

    @Override
    public void m_7861_() {
        // Resets the renderer's strand and physics flags. Thumbnails are closed here only if the
        // creation was not sent, since confirming closes them itself.
        super.m_7861_();
        HairRenderer.EDITING_STRAND_ID = -1;
        HairRenderer.PHYSICS_ENABLED = true;
        if (!enviado) mini.fechar();
    }

    /** Indica se a tela enviou a criação e já não aguarda resposta. */
    public static boolean concluida(Screen a) {
        // True only for this screen type, after sending, when R reports no pending reply.
        return a instanceof EntradaCriacaoScreen t && t.enviado && !t.R.aguardando();
    }

    public static void fimDoEnsaio() {
        // Takes and clears the static pair before applying, so a second call does nothing. The
        // snapshot is applied only when both it and its owner are set.
        EntradaAparencia antes = ensaioPendente;
        com.dragonminez.common.stats.character.Character dono = ensaioDe;
        ensaioPendente = null;
        ensaioDe = null;
        if (antes != null && dono != null) antes.em(dono);
    }

    /** Forma de transformação mostrada na prévia do corpo. */
    public static String[] formaDoCorpo() {
        // Null when no screen is live.
        EntradaCriacaoScreen t = atual.get();
        return t == null ? null : t.R.formaAtual();
    }

    /** Forma de estilo da prévia: a do editor de fios, se aberto, senão a escolhida nos prontos. */
    public static int formaDaPrevia() {
        EntradaCriacaoScreen t = atual.get();
        if (t == null) return 0;
        // Returns 0 without a live screen. Otherwise it returns the strand editor's style while
        // the strand sub-tab is active, else the preset form.
        return t.subId().equals("fios") && t.fios != null ? t.fios.estilo() : t.forma;
    }
}

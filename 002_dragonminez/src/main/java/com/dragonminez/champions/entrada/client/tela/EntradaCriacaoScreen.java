/*
 * Runs the step-by-step character creation screen: race, class, appearance, an optional hair or
 * head step, and confirmation, all editing one character object in place. Each frame, desenhar
 * recomputes the layout, moves the camera, refreshes thumbnails and draws the current step, while
 * alvo rebuilds the map of clickable rectangles through montarAlvos so hover and clicks match what
 * is drawn. Clicks arrive in clicar as string ids, are split into prefix and index, and
 * dispatched; destructive edits go through mudar, which snapshots the appearance onto a 30-deep
 * undo stack and clears redo. A static weak reference to the open screen lets the static network
 * callbacks (confirmacao, cancelamentoRecusado, encerrarCriacao) and the preview queries reach it.
 * In trial mode the starting appearance is saved in static fields and put back by fimDoEnsaio.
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
import net.minecraft.network.chat.Component;
import org.lwjgl.glfw.GLFW;

/** Creation of a new character, step by step. */
public final class EntradaCriacaoScreen extends EntradaTela {

    /**
     * Latest screen built by the constructor; abrir reuses it and the static callbacks look it up.
     * Being weak, this reference alone does not keep a discarded screen reachable.
     */
    private static WeakReference<EntradaCriacaoScreen> atual = new WeakReference<>(null);

    // Swatch of ready hair colours.
    static final String[] AMOSTRAS = {"#222629", "#5A3A22", "#E8C66A", "#F2F2F2", "#C63A3A", "#3D63D8", "#80FF69", "#FFA4FF"};
    /** Hair colour of the transformed presets. */
    static final String OURO = "#FFE35A";
    /** Names of the hair presets, in preset order. */
    static final String[] PRONTOS = {"Goku", "Vegeta", "Trunks", "Gohan", "Krillin", "Trunks (Large)", "Gohan DBS", "Raditz", "Travis",
            "Goku (HoE)", "Vegeta (HoE)", "Trunks (HoE)", "Gohan (HoE)", "Adult Gohan (HoE)", "Future Gohan (HoE)", "Goten GT (HoE)", "Goten Super (HoE)", "Broly Z (HoE)", "Broly Super (HoE)", "Fasha (HoE)", "Gine (HoE)", "Kale (HoE)", "Caulifla (HoE)", "Kefla (HoE)", "Yamcha (HoE)", "Android 21", "Gojo"};

    /** Translation keys of the six strand sliders. */
    static final String[] FIO_ROT = {"length", "width", "x_axis", "z_axis", "x_bend", "z_bend"};

    /** Strand sides, in the order of the side chips. */
    static final CustomHair.HairFace[] LADOS = {CustomHair.HairFace.FRONT, CustomHair.HairFace.BACK, CustomHair.HairFace.LEFT, CustomHair.HairFace.RIGHT, CustomHair.HairFace.TOP};

    /**
     * Character being edited; every choice on this screen writes straight into it, and
     * EntradaAparencia snapshots of it feed undo, redo and trial restore.
     */
    private final com.dragonminez.common.stats.character.Character c;
    /**
     * Built in the constructor from this screen, the character and the trial flag; almost every
     * read and write of appearance options goes through it.
     */
    private final CharacterCustomizationScreen.Regras R;

    /**
     * Strand editor, created lazily by abrirFios and set back to null on a race change so it is
     * rebuilt for the new race; while null, the strand tab draws nothing and strand clicks are
     * ignored.
     */
    private HairEditorScreen.Fios fios;
    /**
     * Thumbnail renderer; each grid refreshes its category every frame in miniaturasDoPasso, and
     * it is closed when creation is confirmed, ends or the screen is removed without a submission.
     */
    private final EntradaMiniaturas mini = new EntradaMiniaturas();
    private final Random rnd = new Random();

    /**
     * Indices into passos(), abas() and subs(); those lists change length with race and hair
     * rules, so every read goes through the clamping passoId, abaId and subId, and ajustar clamps
     * the stored values after each change.
     */
    private int passo, aba, sub;
    private int parte = 1;              // Which half of the face is being edited: 1 = nose, 2 = mouth.
    /**
     * Hair form chosen in the style sub-tab (0 to 3); 0 shows plain presets and 1 to 3 show the
     * transformed variants in the preset thumbnails. It is part of the thumbnail key, so changing
     * it re-renders the grid.
     */
    private int forma;
    /**
     * Whether the strand colour popup is open; while it is, the strand tab draws only the colour
     * selector, and clicks outside sliders, hex and the footer close it.
     */
    private boolean popFio;
    /**
     * Last face-framing state sent to EntradaClient, so criacaoRosto is only called when the
     * framing actually changes.
     */
    private boolean rostoCam;
    /**
     * Set when Confirm is pressed; while true, input, randomize, undo and navigation are blocked.
     * It is cleared on a refusal, on a timeout, or right away when nothing is awaited.
     */
    private boolean enviado;
    private boolean cancelando;         // Backing out of creation waits for the server's answer.
    /**
     * Time of the last cancel request, in the same clock as Util's millisecond counter; desenhar
     * resends when 1000 ms have passed.
     */
    private long cancelamentoEm;
    /**
     * Colour field the HSV selector and hex field edit, such as "bodyColor" or "eye1Color"; the
     * special value "fio" means the selected strand's own colour in the strand editor.
     */
    private String cor = "bodyColor";
    /** Which slider is being dragged, so that motion outside the strip keeps working. */
    private String arrasto;
    /**
     * Toast text drawn under the avatar; desenhar shows it for 2200 ms after avisoEm.
     */
    private String aviso;
    /** Rect of the dragged slider, captured when the drag starts. */
    private int[] arrastoR;
    /**
     * Time the toast was set, from Util's millisecond clock, compared against 2200 in desenhar.
     */
    private long avisoEm;

    /** Avatar turn. */
    private float giro, giro0;
    /**
     * NaN while the avatar is not being turned; m_6375_ sets it to the pointer x where a turn drag
     * starts, and release resets it to NaN.
     */
    private double giroX0 = Double.NaN;

    /** Hex being typed in the hex field; null when not typing. */
    private StringBuilder hex;

    /** Scroll offset of each swatch grid, indexed by category. */
    private final Map<String, Integer> rol = new HashMap<>();

    /** Up to 30 appearance steps. */
    private final ArrayDeque<EntradaAparencia> hist = new ArrayDeque<>();
    /**
     * Redo stack; voltarHist moves entries between it and hist, and every new change (mudar or a
     * slider drag) clears it.
     */
    private final ArrayDeque<EntradaAparencia> fut = new ArrayDeque<>();

    private EntradaLayout.L Y;
    private EntradaPincel P;

    /** Trial mode: this screen tries out an existing character. It changes nothing that is not put back afterwards. */
    private final boolean ensaio = EntradaClient.ensaio();
    /**
     * Snapshot of the character taken at construction in trial mode, null otherwise; it is also
     * copied into the static pending fields.
     */
    private final EntradaAparencia antes;

    /** Appearance to restore after a trial, and the character it belongs to. */
    private static EntradaAparencia ensaioPendente;
    /**
     * Kept static so fimDoEnsaio can still restore the trial after this screen has been closed or
     * garbage-collected.
     */
    private static com.dragonminez.common.stats.character.Character ensaioDe;

    /**
     * Clickable rectangles by target id, rebuilt by montarAlvos. Insertion order matters: alvo
     * keeps the last rectangle containing the pointer, so targets registered later, such as the
     * colour selector over the strand grid, win where they overlap.
     */
    private final Map<String, int[]> alvos = new LinkedHashMap<>();

    /**
     * Private; screens are obtained through abrir, which decides whether to reuse the open one.
     */
    private EntradaCriacaoScreen(com.dragonminez.common.stats.character.Character c) {
        super(Component.m_237115_("gui.dragonminez.customization.title"));
        this.c = c;
        this.R = new CharacterCustomizationScreen.Regras(this, c, ensaio);
        // In trial mode the appearance is snapshotted before anything can change, so fimDoEnsaio
        // has the original to put back.
        this.antes = ensaio ? EntradaAparencia.de(c) : null;
        if (ensaio) {
            ensaioPendente = antes;
            ensaioDe = c;
        }
        // Registers this instance for the static callbacks, replacing any earlier screen.
        atual = new WeakReference<>(this);
        mini.comForma = R::comForma;
    }

    /** Returns the screen that should be shown: this same one when it is still open for the same character. */
    public static EntradaCriacaoScreen abrir() {
        // Finds the local player's character; with no player or no character in the stats
        // capability there is nothing to create and null is returned.
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ == null) return null;
        com.dragonminez.common.stats.character.Character[] ch = {null};
        // One-element array because the lambda can only assign through an effectively final
        // holder.
        StatsProvider.get(StatsCapability.INSTANCE, mc.f_91074_).ifPresent(d -> ch[0] = d.getCharacter());
        if (ch[0] == null) return null;

        EntradaCriacaoScreen s = atual.get();
        // Reuses the open screen only for the identical character object and only while nothing
        // has been submitted; otherwise a fresh screen starts at the first step.
        if (s != null && s.c == ch[0] && !s.enviado) return s;
        return new EntradaCriacaoScreen(ch[0]);
    }

    /** Called from the network response. {@code true} closes the screen in whichever step it is in. */
    public static void confirmacao(boolean ok) {
        // Ignores answers when no screen is open or R.aguardando() is false, so late or duplicate
        // answers have no effect.
        EntradaCriacaoScreen s = atual.get();
        if (s == null || !s.R.aguardando()) return;
        s.R.confirmar(ok);
        if (ok) {
            // On acceptance the thumbnails close and the screen is dismissed only if it is still
            // the one displayed, so another screen opened meanwhile is left alone.
            s.mini.fechar();
            if (Minecraft.m_91087_().f_91080_ == s) Minecraft.m_91087_().m_91152_(null);
            EntradaClient.criado();
        } else {
            // Refused: unlock the screen and tell the player.
            s.enviado = false;
            s.avisar(EntradaTextos.dmz("champions.creation.rejected"));
        }
    }

    /**
     * Decides the horns sub-tab, the skin tone presets and whether the head step exists even
     * without head options.
     */
    private boolean demonio() {
        return "demon".equals(c.getRaceName());
    }

    /** Number of head options after the leading empty ones. */
    private int nCabeca() {
        // Head options past the leading empties, never negative; for example total 10 and first 2
        // gives 8.
        return Math.max(0, R.cabecaTotal() - R.cabecaPrimeiro());
    }

    /** Number of presets, which exist only when the character can wear hair. */
    private int nPresets() {
        // Zero when hair is not allowed, which hides the preset grid and its scrolling.
        return R.podeCabelo() ? HairManager.getPresetCount() : 0;
    }

    /** Number of accessory options after the leading empty ones. */
    private int nAcess() {
        // Accessory slots from the first usable index; for example 3 empties, 4 extras and first
        // index 1 give 3 + 4 - 1 = 6 cards.
        return Math.max(0, R.cabecaVazios() + R.cabecaExtras().size() - R.cabecaPrimeiro());
    }

    // The head step appears only when there is something to choose; it is "cabelo" when the race can have hair.
    List<String> passos() {
        // Confirmation is always appended last, so passo == size - 1 marks the final step
        // elsewhere; for example, a race without head options that is not demon gets four steps.
        List<String> p = new ArrayList<>(List.of("raca", "classe", "aparencia"));
        if (nCabeca() > 0 || demonio()) p.add(R.podeCabelo() ? "cabelo" : "cabeca");
        p.add("confirmar");
        return p;
    }

    List<String> abas() {
        // The face tab exists only when nose or mouth options are available; body, eyes and
        // colours are always present.
        List<String> a = new ArrayList<>(List.of("corpo"));
        if (!R.rostos(1).isEmpty() || !R.rostos(2).isEmpty()) a.add("rosto");
        a.add("olhos");
        a.add("cores");
        return a;
    }

    List<String> subs() {
        // Order is style, accessories, horns, strands; the list can be empty, in which case subId
        // returns an empty string.
        List<String> s = new ArrayList<>();
        if (R.podeCabelo()) s.add("estilo");
        if (nAcess() > 0) s.add("acess");
        if (demonio()) s.add("chifres");
        if (R.podeCabelo()) s.add("fios");
        return s;
    }

    private String passoId() {
        List<String> p = passos();
        // Clamps so a stale index after the list shrank still names a step; for example passo 4
        // with four steps resolves to index 3, the confirmation.
        return p.get(Math.max(0, Math.min(passo, p.size() - 1)));
    }

    private String abaId() {
        List<String> a = abas();
        return a.get(Math.max(0, Math.min(aba, a.size() - 1)));
    }

    private String subId() {
        List<String> s = subs();
        // Empty list gives an empty id instead of an out-of-range error.
        return s.isEmpty() ? "" : s.get(Math.max(0, Math.min(sub, s.size() - 1)));
    }

    /**
     * Any id not matched, including "acess", gets the accessories label.
     */
    private String rotSub(String id) {
        return switch (id) {
            case "estilo" -> EntradaTextos.tr("sub.estilo");
            case "fios" -> EntradaTextos.tr("sub.fios");
            case "chifres" -> EntradaTextos.dmz("gui.dragonminez.customization.horns").toUpperCase();
            default -> EntradaTextos.tr("sub.acess");
        };
    }

    /**
     * Gender string compared against the character's gender and passed to R.tipos and setGender.
     */
    private String fem() {
        return "female";
    }

    private boolean feminino() {
        return fem().equals(c.getGender());
    }

    /** Female body types come after the male ones. */
    private int combinado(boolean f, int tipo) {
        // Body types are numbered with female ones after all male ones; for example with 3 male
        // types, female type 1 combines to 4.
        return (f ? R.tipos("male") : 0) + tipo;
    }

    private static String rotRosto(FaceOptionCatalog.Option o) {
        // Labels styled options as "HD" plus the style number and plain ones by native index from
        // 1; for example style 0 and native index 0 gives "1".
        return o.style() > 0 ? "HD" + o.style() : String.valueOf(o.nativeIndex() + 1);
    }

    private String nomeClasse(String id) {
        return EntradaTextos.dmz("class.dragonminez." + id);
    }

    // Editing. Every destructive change pushes the previous appearance.

    private void mudar(Runnable op) {
        // The snapshot is taken before op runs, so undo returns to the state before this change;
        // the stack is trimmed from its oldest end to 30 entries.
        hist.push(EntradaAparencia.de(c));
        while (hist.size() > 30) hist.removeLast();
        // A new change invalidates anything that could have been redone.
        fut.clear();
        op.run();
        // Runs after op because the change can alter race, hair permission or gender, which
        // resizes the step, tab and sub lists.
        ajustar();
    }

    private void ajustar() {
        // Clamps all three indices to the current lists; the sub index stays 0 when subs() is
        // empty.
        passo = Math.max(0, Math.min(passo, passos().size() - 1));
        aba = Math.max(0, Math.min(aba, abas().size() - 1));
        sub = Math.max(0, Math.min(sub, Math.max(0, subs().size() - 1)));
        // Only bioandroids show hairColor among skin swatches on the appearance step, so for other
        // races the selector falls back to body colour there.
        if (!"bioandroid".equals(c.getRaceName()) && cor.equals("hairColor")
                && passoId().equals("aparencia")) cor = "bodyColor";
        // Outside the strand editor its colour popup closes.
        if (!subId().equals("fios")) {
            popFio = false;
            if (cor.equals("fio")) cor = "hairColor";
        }
    }

    /**
     * Shared by undo and redo with the stacks swapped: the current state goes onto para before the
     * popped one is applied, so the step can be reversed again.
     */
    private void voltarHist(ArrayDeque<EntradaAparencia> de, ArrayDeque<EntradaAparencia> para, String ok, String nada) {
        // Empty source: warns and plays a pip instead of changing anything.
        if (de.isEmpty()) {
            avisar(EntradaTextos.tr(nada));
            som("pip_menu", 0.5f);
            return;
        }
        String antes = c.getRace();
        para.push(EntradaAparencia.de(c));
        de.pop().aplicar(c, !ensaio);
        // A race change through history needs R.raca() so that race-dependent rules follow the
        // restored race.
        if (!c.getRace().equals(antes)) R.raca();
        // Reloads the strand editor so it shows the restored hair rather than its own stale state.
        if (fios != null) fios.recarregar();
        ajustar();
        som("ui_menu_switch", 0.5f);
        avisar(EntradaTextos.tr(ok));
    }

    private void avisar(String s) {
        aviso = s;
        avisoEm = Util.m_137550_();
    }

    // Navegacion

    private void irPasso(int n) {
        List<String> ps = passos();
        n = Math.max(0, Math.min(n, ps.size() - 1));
        if (n == passo) return;
        passo = n;
        sub = 0;
        popFio = false;
        hex = null;
        String p = ps.get(n);
        // Each step opens on its natural colour.
        cor = (p.equals("cabelo") || p.equals("cabeca")) ? "hairColor"
                : abaId().equals("olhos") ? "eye1Color" : "bodyColor";
        // Opens the strand editor if the step lands on the strands sub-tab.
        if (subId().equals("fios")) abrirFios();
        som("ui_menu_switch", 0.55f);
    }

    /** Opens the strand editor once. */
    private void abrirFios() {
        // Created inside mudar, so opening the editor is one undo step; later calls do nothing
        // while it exists.
        if (fios == null) mudar(() -> fios = new HairEditorScreen.Fios(c, ensaio));
    }

    /**
     * Frames the face for head, face-tab and eye-tab editing, otherwise the whole body, and tells
     * EntradaClient only when the framing flips.
     */
    private void camera() {
        // Hair, head, face and eye editing frame the face; everything else the whole body.
        String p = passoId();
        boolean rosto = p.equals("cabelo") || p.equals("cabeca")
                || (p.equals("aparencia") && (abaId().equals("rosto") || abaId().equals("olhos")));
        if (rosto == rostoCam) return;
        rostoCam = rosto;
        EntradaClient.criacaoRosto(rosto);
    }

    // Layout

    private EntradaLayout.L layout(EntradaPincel p) {
        // Measures every label in the current font so EntradaLayout can size rails, tabs and
        // buttons; the arrays follow the same order as passos, abas and subs.
        EntradaLayout.Opcoes o = new EntradaLayout.Opcoes();
        List<String> ps = passos();
        List<String> ab = abas();
        List<String> sb = subs();
        o.passosW = ps.stream().mapToInt(id -> p.width(EntradaTextos.tr("passo." + id))).toArray();
        o.passosCurtosW = ps.stream().mapToInt(id -> p.width(EntradaTextos.tr("passo.curto." + id))).toArray();
        o.passo = passo;
        o.cabTituloW = Math.max(p.larguraTitulo(EntradaTextos.tr("criar.titulo"), 1) + 2,
                p.width(EntradaTextos.tr("marca")));
        o.nAbas = ab.size();
        o.abasW = ab.stream().mapToInt(id -> p.width(EntradaTextos.tr("aba." + id))).toArray();
        o.racaNomeW = EntradaRacas.lista().stream().mapToInt(r -> p.width(EntradaRacas.nome(r))).max().orElse(0);
        // Five side labels, one per entry of LADOS.
        o.ladosW = new int[5];
        for (int i = 0; i < 5; i++) o.ladosW[i] = p.width(EntradaTextos.tr("cri.lado." + i));
        o.olhosW = new int[]{p.width(EntradaTextos.tr("cri.olhoE")), p.width(EntradaTextos.tr("cri.igualar")), p.width(EntradaTextos.tr("cri.olhoD"))};
        o.nSub = Math.max(1, sb.size());
        o.subW = sb.isEmpty() ? null : sb.stream().mapToInt(id -> p.width(rotSub(id))).toArray();
        o.rotuloEntrarW = p.width(EntradaTextos.tr("entrar.novo"));
        o.subEntrarW = p.width(subEntrar());
        return EntradaLayout.calcular(W, H, o);
    }

    private String subEntrar() {
        return EntradaRacas.nome(c.getRace()) + " · " + nomeClasse(c.getCharacterClass());
    }

    /** Convierte px de la grilla base a px reales: una sola regla para los recuadros. */
    private int px(int gui) {
        // Scales a base-grid size to real pixels for the thumbnail renderer, never below 4.
        return Math.max(4, Math.round(gui * k * (float) Minecraft.m_91087_().m_91268_().m_85449_()));
    }

    /** Refreshes the thumbnails of a grid, sized to its first card. */
    private void miniaturas(EntradaLayout.Grade gc, String cat, int n, EntradaMiniaturas.Quadro q, IntConsumer op) {
        // An empty grid has no card to size thumbnails from, so nothing is refreshed.
        if (gc.lista.isEmpty()) return;
        int[] primeiro = gc.lista.get(0);
        // The key joins the category's appearance key, the hair form and R.formaIndice(), so the
        // thumbnails re-render when any of these change.
        mini.atualizar(cat, n, q, EntradaAparencia.de(c).chave(cat) + "|" + forma + "|" + R.formaIndice(),
                px(primeiro[2]), px(gc.ih), c, op);
    }

    /** Aparato de fotos del paso en curso. Se llama sobre la grilla que ya calculo el layout. */
    private void miniaturasDoPasso() {
        // Each grid passes a consumer that applies option i to the character so the thumbnail
        // renderer can picture that option.
        EntradaLayout.Criacao C = Y.criacao;
        String p = passoId();
        if (p.equals("aparencia")) {
            switch (abaId()) {
                case "corpo" -> {
                    // Current body type captured before the gender consumer runs, so each gender
                    // preview clamps from the real type and not from one left by the other
                    // preview.
                    int tipo = c.getBodyType();
                    miniaturas(C.corpo.tiposC, "tipo", Math.min(R.tipos(c.getGender()), C.corpo.tipos.size()), EntradaMiniaturas.Quadro.CORPO, i -> c.setBodyType(i));
                    miniaturas(C.corpo.tatsC, "tat", Math.min(R.tatuagens(), C.corpo.tats.size()), EntradaMiniaturas.Quadro.CORPO, c::setTattooType);
                    if (c.canHaveGender()) mini.atualizar("gen", 2, EntradaMiniaturas.Quadro.CORPO,
                            EntradaAparencia.de(c).chave("gen") + "|" + R.formaIndice(), px(C.corpo.genero.get(0)[3] + 2), px(C.corpo.genero.get(0)[3]), c,
                            i -> { boolean f = i == 1; c.setGender(f ? fem() : "male"); c.setBodyType(Math.min(tipo, R.tipos(c.getGender()) - 1)); });
                }
                case "rosto" -> {
                    // Any parte value other than 2 is treated as the nose.
                    int pt = parte == 2 ? 2 : 1;
                    miniaturas(C.rosto.cartoesC, pt == 1 ? "nar" : "boc", R.rostos(pt).size(), EntradaMiniaturas.Quadro.ROSTO, i -> R.rostoPrevia(pt, i));
                }
                case "olhos" -> miniaturas(C.olhos.cartoesC, "olh", R.rostos(0).size(), EntradaMiniaturas.Quadro.ROSTO, i -> R.rostoPrevia(0, i));
                default -> { /* Las cores no tienen miniaturas. */ }
            }
        } else if (p.equals("cabelo") || p.equals("cabeca")) {
            EntradaLayout.Grade gc = C.estilo.prontosC;
            switch (subId()) {
                // Preset ids are 1-based. Form 0 sets the preset id; forms 1 to 3 clear the id and
                // set a copy of the matching transformed preset coloured with OURO.
                case "estilo" -> miniaturas(gc, "pr", nPresets(), EntradaMiniaturas.Quadro.CABECA, i -> {
                    c.setActiveHeadBone("hair");
                    if (forma == 0) c.setHairId(i + 1);
                    else {
                        c.setHairId(0);
                        c.setHairBase((forma == 1 ? HairManager.getPresetHairSSJ(i + 1, OURO)
                                : forma == 2 ? HairManager.getPresetHairSSJ2(i + 1, OURO)
                                : HairManager.getPresetHairSSJ3(i + 1, OURO)).copy());
                    }
                });
                case "acess" -> miniaturas(gc, "ac", nAcess(), EntradaMiniaturas.Quadro.CABECA, i -> {
                    // v is the absolute head index and ext its position among the extras; for
                    // example with 3 empties and first index 1, card 0 gives v 1 and ext -2, which
                    // is out of range and sets an empty head bone.
                    int v = R.cabecaPrimeiro() + i;
                    int ext = v - R.cabecaVazios();
                    c.setHairId(0);
                    c.setActiveHeadBone(ext >= 0 && ext < R.cabecaExtras().size() ? R.cabecaExtras().get(ext) : "");
                });
                // One more than the horn count, because index 0 is the no-horns option.
                case "chifres" -> miniaturas(gc, "chf", DemonHeadStyle.HORNS.size() + 1, EntradaMiniaturas.Quadro.CABECA,
                        i -> c.setActiveHeadBone(DemonHeadStyle.select(c.getActiveHeadBone(), i)));
                default -> { /* El editor de fios no tiene grilla de estilos. */ }
            }
        }
    }

    // Dibujo

    @Override
    protected void desenhar(EntradaPincel p, float partial) {
        // Layout is recomputed every frame before anything else, because camera, thumbnails, hit
        // targets and drawing all read it.
        P = p;
        Y = layout(p);
        camera();
        // Flush pending GUI draws before the thumbnails render.
        p.g.m_280262_();
        mini.quadro();
        miniaturasDoPasso();
        // Hair physics runs unless the strand editor exists and has physics switched off.
        HairRenderer.PHYSICS_ENABLED = fios == null || fios.fisica();
        // Hover is recomputed after the layout so it matches this frame's rectangles.
        hover = alvo(mx, my);
        EntradaLayout.Criacao C = Y.criacao;
        List<String> ps = passos();
        boolean ult = passo == ps.size() - 1;

        cabecalho(p, Y, EntradaTextos.tr("criar.titulo"));

        // --- Rail vertical de pasos -----------------------------------------
        desliza(p, 0, -6, entra(0.04f), () -> {
            // Bounded by both lists, so a layout with fewer slots than steps never indexes past
            // its end.
            for (int i = 0; i < C.passos.size() && i < ps.size(); i++) {
                int[] r = C.passos.get(i);
                int x = r[0], y = r[1], w = r[2], h = r[3], b = C.badge;
                // Steps before the current one count as done and get the check mark.
                boolean at = i == passo, feito = i < passo;
                float realce = hv("cri:passo:" + i);
                p.plate(x, y, w, h, 3,
                        at ? 0xF02B3A2A : EntradaPincel.mix(feito ? 0xD01A2A38 : 0xB0131F2A, 0xF02B4253, realce));
                p.plate(x + 2, y + 2, b, b, 2, at ? EntradaPincel.alpha(0xFFEBC568, 0.45f)
                        : feito ? EntradaPincel.alpha(0xFF94CFE2, 0.32f) : EntradaPincel.alpha(0xFF8C9DAC, 0.20f));
                p.textC(String.valueOf(i + 1), x + 2 + b / 2, y + 2 + Math.round((b - 8) / 2f),
                        at ? 0xFFFFFFFF : feito ? 0xFF94CFE2 : 0xFF8C9DAC, false);
                // The layout picks full or short step labels depending on available width.
                String rot = EntradaTextos.tr((C.passosModo.equals("cheio") ? "passo." : "passo.curto.") + ps.get(i));
                int tx = x + 2 + b + 4;
                p.text(rot, tx, y + Math.round((h - 8) / 2f),
                        at ? 0xFFFFF4D6 : feito ? 0xFFE4EDF3 : EntradaPincel.alpha(0xFF8C9DAC, 0.95f), at);
                if (feito) { // Check mark for completed steps.
                    int cx = tx + p.width(rot) + 3, cy = y + Math.round(h / 2f);
                    p.fill(cx, cy, cx + 2, cy + 2, 0xFF94CFE2);
                    p.fill(cx + 1, cy + 1, cx + 3, cy + 3, 0xFF94CFE2);
                    p.fill(cx + 3, cy - 1, cx + 5, cy + 1, 0xFF94CFE2);
                    p.fill(cx + 4, cy - 3, cx + 6, cy - 1, 0xFF94CFE2);
                }
                if (at) p.fill(x + 3, y + h - 2, x + w - 3, y + h - 1, EntradaPincel.alpha(0xFFEBC568, 0.95f));
                if (at) p.fill(x + 5, y, x + Math.min(w - 5, 30), y + 1, EntradaPincel.alpha(0xFFEBC568, 0.8f));
            }
        });

        // --- Panel central del paso -----------------------------------------
        desliza(p, -14, 0, entra(0.06f), () -> {
            int[] pn = C.painel;
            p.panel(pn[0], pn[1], pn[2], pn[3], 0xFF94CFE2, 1f, 0.8f);
            switch (passoId()) {
                case "raca" -> raca(p, C);
                case "classe" -> classe(p, C);
                case "cabelo", "cabeca" -> cabelo(p, C);
                case "confirmar" -> confirmar(p, C);
                default -> aparencia(p, C);
            }
            // Acciones globales del panel (Randomize/Undo/Redo). Desactivadas mientras la creacion va.
            p.botao(C.aleatorio, hv("cri:aleatorio"), 0xFF94CFE2, EntradaTextos.tr("cri.aleatorio"), "estrela",
                    !enviado && !cancelando);
            p.botao(C.desfazer, hv("cri:desfazer"), 0xFF94CFE2, EntradaTextos.tr("cri.desfazer"), "voltar",
                    !hist.isEmpty() && !enviado && !cancelando);
            p.botao(C.refazer, hv("cri:refazer"), 0xFF94CFE2, EntradaTextos.tr("cri.refazer"), "seta",
                    !fut.isEmpty() && !enviado && !cancelando);
        });

        // --- Footer: Back + Next / Confirm ----------------------------------
        desliza(p, 16, 0, entra(0.20f), () -> {
            // Back is enabled past the first step, or on the first step when there is a selection
            // to return to, matching voltarSelecao.
            p.botao(ult ? C.voltarC : C.voltar, hv("cri:voltar"), 0xFF94CFE2, EntradaTextos.tr("cri.voltar"),
                    "voltar", !enviado && !cancelando && (passo > 0 || EntradaClient.temSelecao()));
            // The gold Confirm button shows a wait text after submission and the race and class
            // otherwise.
            if (ult) p.botaoOuro(C.confirmar, hv("confirmar"), EntradaTextos.tr("entrar.novo"),
                    enviado ? EntradaTextos.dmz("champions.creation.wait") : subEntrar(), tf, Y.entrarEsc, !enviado && !cancelando);
            else p.botao(C.proximo, hv("cri:proximo"), 0xFF94CFE2, EntradaTextos.tr("cri.proximo"), "seta",
                    !enviado && !cancelando);
        });

        // Rotation hint, hidden while the avatar is being turned.
        if (Double.isNaN(giroX0)) p.textC(EntradaTextos.tr("cri.girar"), C.dica[0] + C.dica[2] / 2,
                C.dica[1], EntradaPincel.alpha(0xFF8C9DAC, 0.6f * entra(0.4f)), false);

        dica(p);
        // Toasts fade out by simply no longer being drawn after 2200 ms.
        if (aviso != null && Util.m_137550_() - avisoEm < 2200) {
            int aw = Math.min(Y.aviso.wMax, p.width(aviso) + 16);
            int ax = C.dica[0] + (C.dica[2] - aw) / 2;
            p.plate(ax, Y.aviso.y, aw, Y.aviso.h, 3, 0xE80A111C);
            p.fill(ax + 4, Y.aviso.y + Y.aviso.h - 1, ax + aw - 4, Y.aviso.y + Y.aviso.h,
                    EntradaPincel.alpha(0xFFEBC568, 0.7f));
            p.textC(p.fit(aviso, aw - 12), ax + aw / 2, Y.aviso.y + (Y.aviso.h - 8) / 2, 0xFFE4EDF3, true);
        }
        // Without an answer in 12 seconds the request counts as refused.
        if (enviado && R.aguardando() && System.nanoTime() - R.pedidoEm() > 12_000_000_000L) confirmacao(false);
        // The cancel request is repeated every second until answered.
        if (cancelando && Util.m_137550_() - cancelamentoEm >= 1_000) pedirCancelamento();
    }

    /**
     * Tooltips exist only for presets, horns and code buttons; for example hover "pr:3" shows
     * PRONTOS[3], and a code index is clamped to 0 through 5.
     */
    private void dica(EntradaPincel p) {
        if (hover == null) return;
        int iPonto = hover.lastIndexOf(':');
        if (iPonto < 0) return;
        String pre = hover.substring(0, iPonto + 1);
        String s = null;
        int n = parse(hover.substring(iPonto + 1));
        switch (pre) {
            case "pr:" -> s = n >= 0 && n < PRONTOS.length ? PRONTOS[n] : null;
            case "chf:" -> s = EntradaTextos.dmz("gui.dragonminez.customization.horn." + n);
            case "cod:" -> s = EntradaTextos.tr(new String[]{"cri.copiar.completo", "cri.colar.completo", "cri.copiar.estilo", "cri.colar.estilo", "cri.limpar", "cri.cancelar"}[Math.max(0, Math.min(5, n))]);
            default -> { }
        }
        int[] r = rect(hover);
        if (s == null || r == null) return;
        int tw = p.width(s) + 10;
        // The bubble is centred over the target and kept 2 px inside the screen horizontally and
        // below the top edge.
        int bx = Math.max(2, Math.min(W - tw - 2, r[0] + r[2] / 2 - tw / 2));
        int by = Math.max(2, r[1] - 14);
        // Tooltip drawn above everything, thumbnails included.
        p.g.m_280168_().m_85836_();
        p.g.m_280168_().m_252880_(0, 0, 300);
        p.plate(bx, by, tw, 12, 2, 0xF2080F17);
        p.fill(bx, by + 11, bx + tw, by + 12, EntradaPincel.alpha(0xFFEBC568, 0.8f));
        p.text(s, bx + 5, by + 2, 0xFFFFF4D6, true);
        p.g.m_280168_().m_85849_();
    }

    /**
     * Returns -1 for a non-numeric suffix such as "padrao", which later lookups treat as out of
     * range.
     */
    private static int parse(String s) {
        try { return Integer.parseInt(s); } catch (NumberFormatException e) { return -1; }
    }

    // --- Paso 1: raza ---------------------------------------------------------

    private void raca(EntradaPincel p, EntradaLayout.Criacao C) {
        // The detail panel follows the hovered race card and falls back to the selected race.
        EntradaLayout.Raca L = C.raca;
        List<String> racas = EntradaRacas.lista();
        String foco = hover != null && hover.startsWith("raca:") ? hover.substring(5) : c.getRace();

        for (int i = 0; i < racas.size() && i < L.cartoes.size(); i++) {
            String rc = racas.get(i);
            int[] r = L.cartoes.get(i);
            int x = r[0], y = r[1], w = r[2], h = r[3], e = L.emblema, tint = EntradaRacas.cor(rc);
            float realce = hv("raca:" + rc);
            boolean sel = rc.equals(c.getRace());
            p.plate(x, y, w, h, 3, sel ? 0xED253A49 : EntradaPincel.mix(0xC8192937, 0xF02B4253, realce));
            p.fill(x + 2, y + 3, x + 3, y + h - 3, EntradaPincel.alpha(tint, sel ? 1f : 0.5f + 0.4f * realce));
            // Race emblem; without the atlas, the initial letter.
            int ex = Math.round(x + w / 2f - e / 2f), ey = y + 3;
            if (sel || realce > 0.01f) p.halo(x + w / 2f, ey + e / 2f, e * 0.9f, e * 0.8f, tint, 0.16f * Math.max(sel ? 1 : 0, realce));
            int idx = EntradaRacas.emblema(rc);
            if (idx >= 0 && EntradaRacas.emblemas()) {
                // Emblems sit side by side as 64 px cells in a 640 px wide strip, picked by index
                // times 64.
                p.tex(EntradaRacas.EMBLEMAS, ex, ey, e, e, idx * 64, 0, 64, 64, 640, 64,
                        EntradaPincel.alpha(0xFFFFFFFF, sel || realce > 0.5f ? 1f : 0.82f));
            } else p.titulo(EntradaRacas.nome(rc).substring(0, 1), x + w / 2f, ey + e / 2f - 9, tint, 2f, 0, true);
            if (L.comNome) p.textC(EntradaRacas.nome(rc), x + w / 2, y + h - 11,
                    sel ? 0xFFFFFFFF : EntradaPincel.mix(0xFFE4EDF3, 0xFFFFFFFF, realce), true);
            if (sel) p.focusRing(x, y, w, h, 3, EntradaPincel.alpha(0xFFEBC568, 0.9f));
        }

        // Panel de detalle: nombre, rasgo, descripcion y caminos.
        int[] d = L.detalhe;
        int dx = d[0], dy = d[1], dw = d[2], dh = d[3];
        int tint = EntradaRacas.cor(foco);
        String id = EntradaRacas.linhagem(foco);
        String nm = EntradaRacas.nome(foco).toUpperCase();
        p.plate(dx, dy, dw, dh, 3, 0xC00E1822);
        p.fill(dx + 2, dy + 4, dx + 3, dy + dh - 4, EntradaPincel.alpha(tint, 0.9f));
        p.text(nm, dx + 7, dy + 4, 0xFFFFFFFF, true);
        String traco = EntradaRacas.linhagemTexto("racial_tree." + id + ".traco.nome");
        if (traco != null) p.textR(p.fit(EntradaTextos.tr("cri.traco") + ": " + traco, dw - 14 - p.width(nm) - 8),
                dx + dw - 5, dy + 4, EntradaPincel.alpha(EntradaPincel.lighten(tint, 0.2f), 0.95f), false);
        // Texto a ancho completo, pero siempre por encima del rotulo de caminos.
        int topoCam = L.caminhos.get(0)[1] - 11;
        List<String> ls = new ArrayList<>();
        String fantasia = EntradaRacas.linhagemTexto("racial_tree." + id + ".fantasia");
        if (fantasia != null) ls.addAll(p.wrap(fantasia, dw - 14));
        int nf = ls.size();
        // The human lineage gets an extra note, drawn in the dimmer colour because its index is
        // past nf.
        if (id.equals("humano")) ls.add(EntradaTextos.tr("cri.androide"));
        // El texto se para en el separador de caminos: nunca lo pisa.
        int maxL = Math.max(0, (topoCam - 2 - (dy + 15)) / 10);
        for (int i = 0; i < Math.min(maxL, ls.size()); i++) {
            // When more lines exist than fit, the last visible one ends with an ellipsis.
            String s = i == maxL - 1 && ls.size() > maxL ? p.fit(ls.get(i) + "…", dw - 14) : p.fit(ls.get(i), dw - 14);
            p.text(s, dx + 7, dy + 15 + i * 10, EntradaPincel.alpha(i < nf ? 0xFFE4EDF3 : 0xFF8C9DAC, 0.92f), false);
        }
        p.text(p.fit(EntradaTextos.tr("cri.caminhos"), dw - 10), dx + 7, topoCam, EntradaPincel.alpha(0xFF94CFE2, 0.85f), false);
        for (int i = 0; i < L.caminhos.size(); i++) {
            int[] r = L.caminhos.get(i);
            int x = r[0], y = r[1], w = r[2], h = r[3], q = h - 4;
            p.plate(x, y, w, h, 2, 0xD0162430);
            // Path icon from the race atlas.
            if (EntradaRacas.emblemas()) p.tex(EntradaRacas.atlas(foco), x + 2, y + 2, q, q, i * 64, 256, 64, 64, 256, 320, 0xFFFFFFFF);
            String n = EntradaRacas.linhagemTexto("racial_tree.caminho." + id + "." + i + ".nome");
            String ks = EntradaRacas.linhagemTexto("racial_tree." + id + "." + i + ".4.nome");
            p.text(p.fit(n == null ? "—" : n, w - q - 7), x + q + 5, y + 2, 0xFFE4EDF3, true);
            // The second line of a path card is drawn only when the card is at least 19 px tall.
            if (h >= 19 && ks != null) p.text(p.fit(ks, w - q - 7), x + q + 5, y + h - 10,
                    EntradaPincel.alpha(0xFFEBC568, 0.85f), false);
        }
    }

    // --- Paso 2: clase ------------------------------------------------------------

    private void classe(EntradaPincel p, EntradaLayout.Criacao C) {
        EntradaLayout.Classe L = C.classe;
        String[] cls = R.classes();
        // Like the race step, the detail panel follows the hovered class and falls back to the
        // chosen one.
        String foco = hover != null && hover.startsWith("cls:") ? hover.substring(4) : c.getCharacterClass();

        for (int i = 0; i < cls.length && i < L.lista.size(); i++) {
            int[] r = L.lista.get(i);
            int x = r[0], y = r[1], w = r[2], h = r[3];
            int cc = EntradaTextos.corDe("class.dragonminez." + cls[i], 0xFFE4EDF3);
            float realce = hv("cls:" + cls[i]);
            boolean sel = cls[i].equals(c.getCharacterClass());
            p.plate(x, y, w, h, 2, sel ? 0xED253A49 : EntradaPincel.mix(0xC8192937, 0xF02B4253, realce));
            p.fill(x + 2, y + 2, x + 5, y + h - 2, EntradaPincel.alpha(cc, sel ? 1f : 0.55f + 0.4f * realce));
            p.text(p.fit(nomeClasse(cls[i]), w - 10), x + 8, y + Math.round((h - 8) / 2f),
                    sel ? EntradaPincel.lighten(cc, 0.45f) : EntradaPincel.mix(0xFFE4EDF3, EntradaPincel.lighten(cc, 0.35f), realce), true);
            if (sel) p.focusRing(x, y, w, h, 2, EntradaPincel.alpha(0xFFEBC568, 0.9f));
        }

        // Detail: 6 barras de estatus + multiplicadores de TP + descripcion pasiva.
        int[] d = L.detalhe;
        int cc = EntradaTextos.corDe("class.dragonminez." + foco, 0xFF94CFE2);
        p.plate(d[0], d[1], d[2], d[3], 3, 0xC00E1822);
        p.fill(d[0] + 2, d[1] + 4, d[0] + 3, d[1] + d[3] - 4, EntradaPincel.alpha(cc, 0.9f));
        p.text(p.fit(EntradaTextos.tr("cri.status"), d[2] - 10), d[0] + 6, d[1] + 4, EntradaPincel.alpha(0xFF94CFE2, 0.9f), false);

        // Bars share one scale, the largest stat but at least 15; for example stats up to 20 with
        // a 70 px bar area make a stat of 10 fill 35 px.
        long[] st = status(foco);
        long max = 15;
        for (long v : st) max = Math.max(max, v);
        for (int i = 0; i < L.status.size(); i++) {
            int[] r = L.status.get(i);
            // The left 30% of each row holds the stat label; the bar uses the rest.
            int x = r[0], y = r[1], w = r[2], h = r[3], lw = (int) Math.floor(w * 0.30d);
            p.text(EntradaTextos.tr("cri.st." + i), x + 2, y + Math.round((h - 8) / 2f), 0xFFE4EDF3, false);
            p.fill(x + lw, y + 1, x + w, y + h - 1, 0xC0101820);
            if (st[i] > 0) p.fill(x + lw, y + 1, x + lw + Math.round((float) ((w - lw) * st[i]) / max),
                    y + h - 1, EntradaPincel.alpha(cc, 0.85f));
            p.textR(String.valueOf(st[i]), x + w - 2, y + Math.round((h - 8) / 2f),
                    st[i] > 0 ? 0xFFFFFFFF : EntradaPincel.alpha(0xFF8C9DAC, 0.7f), st[i] > 0);
        }

        int[] q = L.passiva;
        p.text(p.fit(EntradaTextos.tr("cri.passiva"), q[2]), q[0] + 2, q[1], EntradaPincel.alpha(0xFF94CFE2, 0.9f), false);
        String tp = tp(foco);
        if (!tp.isEmpty()) p.textR(p.fit(tp, q[2] - p.width(EntradaTextos.tr("cri.passiva")) - 8),
                q[0] + q[2], q[1], EntradaPincel.alpha(0xFFEBC568, 0.9f), false);
        p.linhas(p.wrap(EntradaTextos.dmz("class.dragonminez." + foco + ".passive.desc"), q[2] - 2),
                q[0] + 2, q[1] + 11, q[2] - 2, Math.max(0, (q[3] - 11) / 10), EntradaPincel.alpha(0xFFE4EDF3, 0.9f));
    }

    /** TP gain and cost multipliers of the class, from the race config. */
    private String tp(String cls) {
        try {
            RaceStatsConfig cfg = ConfigManager.getRaceStats(c.getRace());
            RaceStatsConfig.ClassStats cs = cfg == null ? null : cfg.getClassStats(cls);
            if (cs == null) return "";
            double g = cs.getTpGainMultiplier() != null ? cs.getTpGainMultiplier().doubleValue() : 1.0;
            double kTp = cs.getTpCostMultiplier() != null ? cs.getTpCostMultiplier().doubleValue() : 1.0;
            return EntradaTextos.dmz("gui.dragonminez.character_stats.tp_multiplier") + " x"
                    + String.format(Locale.US, "%.2f", g) + " · "
                    + EntradaTextos.dmz("gui.dragonminez.character_stats.tpc_multiplier") + " x"
                    + String.format(Locale.US, "%.2f", kTp);
        } catch (RuntimeException e) {
            return "";
        }
    }

    /** Stats base de la clase para la raza actual. */
    private long[] status(String cls) {
        // Returns six zeros when the config or base stats are missing; the order matches the
        // cri.st.0 to cri.st.5 labels, and an exception partway leaves the values read so far.
        long[] out = new long[6];
        try {
            RaceStatsConfig cfg = ConfigManager.getRaceStats(c.getRace());
            RaceStatsConfig.ClassStats cs = cfg == null ? null : cfg.getClassStats(cls);
            if (cs == null || cs.getBaseStats() == null) return out;
            RaceStatsConfig.BaseStats b = cs.getBaseStats();
            out[0] = b.getStrength().intValue();
            out[1] = b.getStrikePower().intValue();
            out[2] = b.getResistance().intValue();
            out[3] = b.getVitality().intValue();
            out[4] = b.getKiPower().intValue();
            out[5] = b.getEnergy().intValue();
        } catch (RuntimeException ignored) {
        }
        return out;
    }

    // --- Paso 3: apariencia ---------------------------------------------------

    /** Card with a thumbnail; without one the label is centered. */
    private void cartao(EntradaPincel p, int[] r, int ih, boolean on, float realce, String cat, int i, String rot) {
        // Thumbnails are drawn only once the step has fully faded in; until then, or when no
        // thumbnail exists, the label is centred in the card.
        int x = r[0], y = r[1], w = r[2];
        p.plate(x, y, w, ih, 3, on ? 0xF0152330 : EntradaPincel.mix(0xE80A1118, 0xF0132029, realce));
        p.halo(x + w / 2f, y + ih * 0.44f, w * 0.62f, ih * 0.62f, on ? 0xFFEBC568 : 0xFF94CFE2, 0.10f + 0.06f * realce);
        boolean tem = p.op > 0.98f && mini.desenhar(p.g, cat, i, x + 1, y + 1, w - 2, ih - 2);
        if (!tem) p.textC(p.fit(rot, w - 4), x + w / 2, y + Math.round((ih - 8) / 2f),
                EntradaPincel.alpha(0xFF8C9DAC, 0.8f), false);
        // Label below the card when there is room.
        String lb = p.fit(rot, w - 2);
        // The label under the card needs at least 9 px between the image height and the cell
        // height.
        if (!lb.isEmpty() && r[3] - ih >= 9) p.textC(lb, x + w / 2, y + ih + 2,
                on ? 0xFFEBC568 : EntradaPincel.mix(EntradaPincel.alpha(0xFFE4EDF3, 0.8f), 0xFFFFFFFF, realce), on);
        if (on) p.focusRing(x, y, w, ih, 3, EntradaPincel.alpha(0xFFEBC568, 0.95f));
        else if (realce > 0.02f) p.focusRing(x, y, w, ih, 3, EntradaPincel.alpha(0xFF94CFE2, 0.6f * realce));
    }

    /**
     * Barra lateral de una grilla con scroll; solo si el layout le da barra.
     *
     * @param n total de cartas de la lista
     */
    private void barra(EntradaPincel p, EntradaLayout.Grade gc, int n, String cat) {
        // Thumb size is the visible share of rows, at least 6 px; for example 27 cards in 4
        // columns make 7 rows, and 3 visible rows on a 60 px bar give a 26 px thumb, at (60 - 26)
        // * 2 / 4 = 17 px for scroll row 2.
        if (gc.barra == null) return;
        int[] b = gc.barra;
        int lt = (n + gc.cols - 1) / gc.cols;
        int th = Math.min(b[3], Math.max(6, Math.round((float) (b[3] * gc.linhas) / Math.max(1, lt))));
        int ty = b[1] + Math.round((float) ((b[3] - th) * rol(cat)) / Math.max(1, lt - gc.linhas));
        p.fill(b[0], b[1], b[0] + b[2], b[1] + b[3], 0xA0101820);
        p.fill(b[0], ty, b[0] + b[2], ty + th, EntradaPincel.alpha(0xFF94CFE2, 0.8f));
    }

    /** Scroll, in rows, of the grid of {@code cat}. */
    private int rol(String cat) {
        // Categories never scrolled start at row 0.
        return rol.getOrDefault(cat, 0);
    }

    /** Pinta una grilla desde su scroll: las cartas llevan el indice absoluto. */
    private void grade(EntradaPincel p, EntradaLayout.Grade gc, String cat, String pre, int n,
                       IntPredicate sel, IntFunction<String> rot) {
        // The first visible card is the scroll row times the columns; for example row 2 with 4
        // columns puts option 8 in the first slot, and drawing stops at n.
        int st = rol(cat) * gc.cols;
        for (int j = 0; j < gc.lista.size(); j++) {
            int i = st + j;
            if (i >= n) break;
            cartao(p, gc.lista.get(j), gc.ih, sel.test(i), hv(pre + i), cat, i, rot.apply(i));
        }
        barra(p, gc, n, cat);
    }

    /** Color que muestra el editor ahora: el del filamento si hay uno en curso, si no el de siempre. */
    private String corAtual() {
        // When strand colour is selected but no editor exists, white is shown.
        if (cor.equals("fio")) return fios != null ? fios.cor() : "#FFFFFF";
        return R.cor(cor);
    }

    private float[] hsvAtual() {
        return ColorUtils.hexToHsv(corAtual());
    }

    /**
     * Sliders HSV + hex. El click salta ya al punto; arrastrar sigue aunque el cursor se salga.
     */
    private void seletor(EntradaPincel p, EntradaLayout.Criacao C) {
        EntradaLayout.Seletor L = C.seletor;
        float[] hsv = hsvAtual();
        // Hue stays in degrees; saturation and value come in 0 to 100 and are scaled to 0 to 1 for
        // the tracks.
        float h = hsv[0], s = hsv[1] / 100f, v = hsv[2] / 100f;

        p.trilho(L.h, h / 360f, true, 0, 0, false);
        // S/V miran al tono actual para que la posicion se lea como lectura de color.
        p.trilho(L.s, s, false, hsvArgb(h, 0, v), hsvArgb(h, 1, v), true);
        p.trilho(L.v, v, false, 0xFF000000, hsvArgb(h, s, 1), true);

        int[] a = L.amostra;
        p.plate(a[0], a[1], a[2], a[3], 2, 0xD0101820);
        p.fill(a[0] + 2, a[1] + 2, a[0] + a[2] - 2, a[1] + a[3] - 2, EntradaPincel.hex(corAtual()));

        int[] x = L.hex;
        float realce = hv("hex");
        p.plate(x[0], x[1], x[2], x[3], 2, EntradaPincel.mix(0xD5101A24, 0xF02B4253, realce));
        p.fill(x[0], x[1] + x[3] - 1, x[0] + x[2], x[1] + x[3], EntradaPincel.alpha(
                hex != null ? 0xFFEBC568 : 0xFF94CFE2, 0.35f + 0.4f * realce));
        p.text(EntradaTextos.tr("cri.hex"), x[0] + 4, x[1] + Math.round((x[3] - 8) / 2f),
                EntradaPincel.alpha(0xFF8C9DAC, 0.85f), false);
        // Mientras se escribe se muestra el hex con un cursor.
        String txt = hex != null ? "#" + hex : corAtual();
        p.textR(txt, x[0] + x[2] - 4, x[1] + Math.round((x[3] - 8) / 2f), 0xFFE4EDF3, true);
        if (hex != null) p.fill(x[0] + x[2] - 3, x[1] + 3, x[0] + x[2] - 2, x[1] + x[3] - 3,
                EntradaPincel.alpha(0xFFE4EDF3, 0.6f));
    }

    /** Opaque ARGB from HSV, hue in degrees. */
    private static int hsvArgb(float h, float s, float v) {
        return 0xFF000000 | Color.HSBtoRGB(h / 360f, s, v);
    }

    /** Aplica el color en edicion a quien corresponda: el filamento bajo el cursor o el campo de la pestana. */
    private void aplicarCor(String hx) {
        // Strand colour goes to the editor's selected strand; any other field goes through R.
        if (cor.equals("fio")) {
            if (fios != null) fios.cor(hx);
        } else R.cor(cor, hx);
    }

    private void aparencia(EntradaPincel p, EntradaLayout.Criacao C) {
        List<String> ab = abas();
        for (int i = 0; i < ab.size() && i < C.abas.size(); i++)
            p.chip(C.abas.get(i), i == aba, hv("aba:" + i), EntradaTextos.tr("aba." + ab.get(i)), true);

        switch (abaId()) {
            case "corpo" -> {
                EntradaLayout.Corpo L = C.corpo;
                p.secao(L.generoRot, EntradaTextos.tr("cri.genero"), null);
                // Two gender buttons, the second being female; with a single gender only a note is
                // shown in the first slot.
                if (c.canHaveGender()) for (int i = 0; i < 2; i++) {
                    int[] r = L.genero.get(i);
                    int x = r[0], y = r[1], w = r[2], h = r[3], q = h - 2;
                    boolean on = (i == 1) == feminino();
                    float realce = hv("gen:" + i);
                    p.plate(x, y, w, h, 2, on ? 0xED253A49 : EntradaPincel.mix(0xC8192937, 0xF02B4253, realce));
                    if (p.op > 0.98f) mini.desenhar(p.g, "gen", i, x + 1, y, q + 4, h);
                    p.text(p.fit(EntradaTextos.tr(i == 1 ? "cri.genero.f" : "cri.genero.m"), w - q - 12),
                            x + q + 8, y + Math.round((h - 8) / 2f), on ? 0xFFFFFFFF : 0xFFE4EDF3, on);
                    if (on) p.focusRing(x, y, w, h, 2, EntradaPincel.alpha(0xFFEBC568, 0.95f));
                    else if (realce > 0.02f) p.focusRing(x, y, w, h, 2, EntradaPincel.alpha(0xFF94CFE2, 0.6f * realce));
                } else p.text(p.fit(EntradaTextos.tr("cri.genero.so"), C.sub[2]),
                        L.genero.get(0)[0], L.genero.get(0)[1] + Math.round((L.genero.get(0)[3] - 8) / 2f),
                        EntradaPincel.alpha(0xFF8C9DAC, 0.85f), false);

                p.secao(L.tipoRot, EntradaTextos.dmz("gui.dragonminez.customization.body_type"), null);
                // Both body type and tattoo grids are capped by the layout's slot count.
                int nt = Math.min(R.tipos(c.getGender()), L.tipos.size());
                for (int i = 0; i < nt; i++) cartao(p, L.tipos.get(i), L.tiposC.ih, i == c.getBodyType(), hv("tipo:" + i),
                        "tipo", i, String.valueOf(i + 1));

                p.secao(L.tatRot, EntradaTextos.dmz("gui.dragonminez.customization.tattoo"), null);
                int na = Math.min(R.tatuagens(), L.tats.size());
                // Tattoo 0 is labelled as none; the others by number.
                for (int i = 0; i < na; i++) cartao(p, L.tats.get(i), L.tatsC.ih, i == c.getTattooType(), hv("tat:" + i),
                        "tat", i, i > 0 ? String.valueOf(i) : EntradaTextos.tr("cri.sem"));

                if (feminino()) {
                    p.secao(L.peitoRot, EntradaTextos.dmz("gui.dragonminez.customization.chest_size"),
                            String.format(Locale.ROOT, "x%.2f", c.getBoobScale()));
                    // Maps chest scale 0.75 to 1.25 onto the track; for example 1.0 sits at 0.5.
                    p.trilho(L.peito, (c.getBoobScale() - 0.75f) / 0.5f, false, 0, 0, false);
                }

                // Transformation preview, with arrows while there are forms before or after.
                int[] f = L.forma;
                p.plate(f[0], f[1], f[2], f[3], 2, 0xC0101A24);
                String fn = EntradaTextos.dmz("gui.dragonminez.customization.transformation_preview") + ": " + R.formaNome();
                // The label width leaves room for the two arrow buttons; the text brightens once a
                // form past the base is previewed.
                p.textC(p.fit(fn, f[2] - 2 * L.formaAnt[2] - 8), f[0] + f[2] / 2, f[1] + Math.round((f[3] - 8) / 2f),
                        R.formaIndice() > 0 ? 0xFFFFF4D6 : 0xFFE4EDF3, true);
                if (R.formaVolta()) p.botaoGlifo(L.formaAnt, hv("fm:0"), "voltar");
                if (R.formaAvanca()) p.botaoGlifo(L.formaProx, hv("fm:1"), "seta");
            }
            case "rosto" -> {
                EntradaLayout.Rosto L = C.rosto;
                int pt = parte == 2 ? 2 : 1;
                p.chip(L.partes.get(0), pt == 1, hv("parte:1"), EntradaTextos.dmz("gui.dragonminez.customization.nose"), true);
                p.chip(L.partes.get(1), pt == 2, hv("parte:2"), EntradaTextos.dmz("gui.dragonminez.customization.mouth"), true);
                List<FaceOptionCatalog.Option> op = R.rostos(pt);
                // A selection outside the option list shows an empty value label.
                int sel = R.rostoEscolhido(pt);
                p.secao(L.rot, EntradaTextos.dmz("gui.dragonminez.customization." + (pt == 1 ? "nose" : "mouth")),
                        sel >= 0 && sel < op.size() ? rotRosto(op.get(sel)) : "");
                grade(p, L.cartoesC, pt == 1 ? "nar" : "boc", pt == 1 ? "nar:" : "boc:", op.size(),
                        i -> i == sel, i -> rotRosto(op.get(i)));
            }
            case "olhos" -> {
                EntradaLayout.Olhos L = C.olhos;
                List<FaceOptionCatalog.Option> op = R.rostos(0);
                int sel = R.rostoEscolhido(0);
                p.secao(L.tipoRot, EntradaTextos.dmz("gui.dragonminez.customization.eyes"),
                        sel >= 0 && sel < op.size() ? rotRosto(op.get(sel)) : "");
                grade(p, L.cartoesC, "olh", "olh:", op.size(), i -> i == sel, i -> rotRosto(op.get(i)));

                // The match chip copies the first eye colour to the second in clicar.
                p.amostra(L.olhoE, R.cor("eye1Color"), cor.equals("eye1Color"), hv("cor:eye1Color"), EntradaTextos.tr("cri.olhoE"));
                p.chip(L.igualar, false, hv("igualar"), EntradaTextos.tr("cri.igualar"), true);
                p.amostra(L.olhoD, R.cor("eye2Color"), cor.equals("eye2Color"), hv("cor:eye2Color"), EntradaTextos.tr("cri.olhoD"));
                seletor(p, C);
            }
            case "cores" -> {
                EntradaLayout.Cores L = C.cores;
                p.secao(L.peleRot, EntradaTextos.tr("cri.pele"), null);
                String[] campos = camposPele();
                for (int i = 0; i < campos.length; i++)
                    p.amostra(L.pele.get(i), R.cor(campos[i]), cor.equals(campos[i]), hv("cor:" + campos[i]), null);

                if (demonio()) {
                    p.secao(L.tonsRot, EntradaTextos.dmz("gui.dragonminez.customization.skin_presets"), null);
                    // Each tone shows three stripes of (width - 4) / 3, the last stretched to the
                    // edge to absorb the remainder; it gets a ring when all three body colours
                    // match, ignoring case.
                    for (int i = 0; i < R.tons() && i < L.tons.size(); i++) {
                        int[] r = L.tons.get(i);
                        String[] tn = R.tom(i);
                        int tw = (r[2] - 4) / 3;
                        p.plate(r[0], r[1], r[2], r[3], 2, EntradaPincel.mix(0xC8192937, 0xF02B4253, hv("tom:" + i)));
                        for (int j = 0; j < 3; j++) p.fill(r[0] + 2 + j * tw, r[1] + 2,
                                j == 2 ? r[0] + r[2] - 2 : r[0] + 2 + (j + 1) * tw, r[1] + r[3] - 2, EntradaPincel.hex(tn[j]));
                        if (tn[0].equalsIgnoreCase(c.getBodyColor()) && tn[1].equalsIgnoreCase(c.getBodyColor2())
                                && tn[2].equalsIgnoreCase(c.getBodyColor3())) p.focusRing(r[0], r[1], r[2], r[3], 2, EntradaPincel.alpha(0xFFEBC568, 0.95f));
                    }
                }

                p.secao(L.auraRot, EntradaTextos.tr("cri.aura"), null);
                p.amostra(L.aura, R.cor("auraColor"), cor.equals("auraColor"), hv("cor:auraColor"), null);
                seletor(p, C);
            }
            default -> { }
        }
    }

    /** Los campos de piel de la raza actual: bioandroide tiene cuatro, el resto tres. */
    private String[] camposPele() {
        return "bioandroid".equals(c.getRaceName())
                ? new String[]{"bodyColor", "bodyColor2", "bodyColor3", "hairColor"}
                : new String[]{"bodyColor", "bodyColor2", "bodyColor3"};
    }

    // --- Paso cabelo: presets / acessorios / chifres / editor de fios -------------------

    private void cabelo(EntradaPincel p, EntradaLayout.Criacao C) {
        List<String> sb = subs();
        // Con un solo modo no hacen falta pestanas.
        if (sb.size() > 1) for (int i = 0; i < sb.size() && i < C.abas2.size(); i++)
            p.chip(C.abas2.get(i), i == sub, hv("sub:" + i), rotSub(sb.get(i)), true);

        EntradaLayout.Estilo L = C.estilo;
        String s = subId();
        // Chosen absolute head indices; preset i is absolute index empties + extras + i, the same
        // offset clicar uses for "pr:".
        Set<Integer> esc = R.cabecaEscolhidos();
        int prim = R.cabecaPrimeiro(), vaz = R.cabecaVazios(), ext = R.cabecaExtras().size();

        switch (s) {
            case "fios" -> { fios(p, C); return; }
            case "estilo" -> {
                for (int i = 0; i < 4; i++) p.chip(L.formas.get(i), forma == i, hv("forma:" + i),
                        EntradaTextos.dmz("gui.dragonminez.hair_editor.style." + i), true);
                int id = c.getHairId();
                p.secao(L.prontosRot, EntradaTextos.tr("cri.prontos"),
                        id > 0 && id <= PRONTOS.length ? PRONTOS[id - 1] : EntradaTextos.tr("cri.sem"));
                grade(p, L.prontosC, "pr", "pr:", nPresets(), i -> esc.contains(vaz + ext + i),
                        i -> String.valueOf(i + 1));
            }
            case "acess" -> {
                p.secao(L.prontosRot, rotSub("acess"), null);
                // Accessory cards below the empty count are labelled none; the rest are numbered
                // from 1 among the extras.
                grade(p, L.prontosC, "ac", "ac:", nAcess(), i -> esc.contains(prim + i),
                        i -> prim + i < vaz ? EntradaTextos.tr("cri.sem") : String.valueOf(prim + i - vaz + 1));
            }
            case "chifres" -> {
                int sel = DemonHeadStyle.selected(c.getActiveHeadBone());
                p.secao(L.prontosRot, rotSub("chifres"),
                        EntradaTextos.dmz("gui.dragonminez.customization.horn." + sel));
                grade(p, L.prontosC, "chf", "chf:", DemonHeadStyle.HORNS.size() + 1, i -> i == sel,
                        i -> i == 0 ? EntradaTextos.tr("cri.sem") : String.valueOf(i));
            }
            default -> { }
        }

        // Color del cabello: con los presets, o con los accesorios cuando la raza no tiene cabello.
        if (s.equals("estilo") || s.equals("acess") && !R.podeCabelo()) {
            p.secao(L.corRot, EntradaTextos.tr("cri.cor"), R.cor("hairColor"));
            for (int i = 0; i < 8; i++) p.amostra(L.amostras.get(i), AMOSTRAS[i],
                    AMOSTRAS[i].equalsIgnoreCase(R.cor("hairColor")), hv("amo:" + i), null);
            seletor(p, C);
        }
    }

    /**
     * Editor de fios de la creación: forma, lados, grilla de hilos, sliders, color, interruptores y codigo.
     */
    private void fios(EntradaPincel p, EntradaLayout.Criacao C) {
        // Nothing is drawn until abrirFios has created the editor.
        if (fios == null) return;
        EntradaLayout.Fios L = C.fios;

        for (int i = 0; i < 4; i++) p.chip(L.formas.get(i), fios.estilo() == i, hv("forma:" + i),
                EntradaTextos.dmz("gui.dragonminez.hair_editor.style." + i), true);

        // Side chips follow LADOS order, and "lado:" clicks index the same array.
        for (int i = 0; i < 5; i++) p.chip(L.lados.get(i), fios.lado() == LADOS[i], hv("lado:" + i),
                EntradaTextos.tr("cri.lado." + i), true);
        CustomHair.HairFace lado = fios.lado();
        for (int i = 0; i < L.grade.size(); i++) {
            int[] r = L.grade.get(i);
            int x = r[0], y = r[1], w = r[2], h = r[3];
            // Slots past the side's strand count are dimmed and skipped; montarAlvos registers no
            // targets for them.
            if (i >= lado.maxStrands) { // Casilla sin hilo en este lado: se apaga.
                p.plate(x, y, w, h, 1, 0x50131F2A);
                continue;
            }
            boolean sel = i == fios.fio();
            p.plate(x, y, w, h, 1, sel ? 0xED253A49 : EntradaPincel.mix(0xC8192937, 0xF02B4253, hv("fio:" + i)));
            HairStrand st = fios.fioEm(lado, i);
            if (st != null && st.getLength() > 0) {
                // Strand colour is its own, else OURO for transformed forms, else hair colour; the
                // bar grows with length up to 8, for example length 4 in a 14 px cell fills 5 px.
                String cc = st.hasCustomColor() ? st.getColor() : fios.estilo() > 0 ? OURO : R.cor("hairColor");
                p.fill(x + 2, y + h - 2 - Math.max(1, Math.round((h - 4) * Math.min(1, st.getLength() / 8f))),
                        x + w - 2, y + h - 2, EntradaPincel.alpha(EntradaPincel.hex(cc), 0.9f));
            }
            if (sel) p.focusRing(x, y, w, h, 1, EntradaPincel.alpha(0xFFEBC568, 0.95f));
        }

        for (int i = 0; i < 6; i++) {
            EntradaLayout.Slider sl = L.sliders.get(i);
            p.text(p.fit(EntradaTextos.dmz("gui.dragonminez.hair_editor." + FIO_ROT[i]), sl.rot[2] - 2),
                    sl.rot[0], sl.rot[1] + Math.round((sl.rot[3] - 8) / 2f), EntradaPincel.alpha(0xFFE4EDF3, 0.9f), false);
            float[] lim = fios.limites(i);
            // Each slider thumb is placed by normalising the value between the editor's limits for
            // that slider.
            p.trilho(sl.trilho, (fios.valor(i) - lim[0]) / (lim[1] - lim[0]), false, 0, 0, false);
        }

        // Color del fio: mismo selector que el resto; popFio lo alza sobre todo lo demas del paso.
        if (popFio) {
            EntradaLayout.Seletor seletorL = C.seletor;
            p.plate(C.sub[0] - 2, seletorL.topo - 4, C.sub[2] + 4, C.sub[1] + C.sub[3] - seletorL.topo + 4, 3, 0xF20E1822);
            p.fill(C.sub[0], seletorL.topo - 4, C.sub[0] + C.sub[2], seletorL.topo - 3, EntradaPincel.alpha(0xFFEBC568, 0.6f));
            seletor(p, C);
            return;
        }
        // Strand numbers are shown from 1.
        p.amostra(L.cor, fios.cor(), false, hv("cor:fio"), EntradaTextos.tr("cri.fio", fios.fio() + 1));
        p.chip(L.corPadrao, !fios.corPropria(), hv("fio:padrao"), EntradaTextos.tr("cri.fio.padrao"), true);

        p.chave(L.chaves.get(0), fios.espelhar(), hv("ch:0"), EntradaTextos.dmz("gui.dragonminez.hair_editor.mirror"));
        p.chave(L.chaves.get(1), fios.fisica(), hv("ch:1"), EntradaTextos.dmz("gui.dragonminez.hair_editor.physics"));
        p.chave(L.chaves.get(2), fios.base(), hv("ch:2"), EntradaTextos.dmz("gui.dragonminez.hair_editor.hairbase"));

        p.text(p.fit(EntradaTextos.dmz("gui.dragonminez.hair_editor.code"), L.codigoRot[2]),
                L.codigoRot[0], L.codigoRot[1], EntradaPincel.alpha(0xFF94CFE2, 0.9f), false);
        // Glyph order matches codigo(n) and the tooltip keys: copy and paste full code, copy and
        // paste style code, clear, cancel.
        String[] gl = {"copiar", "colar", "copiar", "colar", "lixeira", "fechar"};
        for (int i = 0; i < 6; i++) p.botaoGlifo(L.codigo.get(i), hv("cod:" + i), gl[i]);
    }

    // --- Paso 4: confirmacion ------------------------------------------------------

    private void confirmar(EntradaPincel p, EntradaLayout.Criacao C) {
        // Summary panel for the last step, followed by the read-only name field.
        EntradaLayout.Conf L = C.conf;
        int[] r = L.resumo;
        int x = r[0], y = r[1], w = r[2], h = r[3];
        int tint = EntradaRacas.cor(c.getRace());
        int cc = EntradaTextos.corDe("class.dragonminez." + c.getCharacterClass(), 0xFFE4EDF3);

        // Resumen: emblema con halo, nombre, raza y clase, y una linea por eleccion.
        p.plate(x, y, w, h, 3, 0xC00E1822);
        p.fill(x + 2, y + 4, x + 3, y + h - 4, EntradaPincel.alpha(tint, 0.9f));
        // Emblem size is 24% of the panel height, kept within 20 to 44; for example a height of
        // 150 gives 36.
        int e = Math.max(20, Math.min(44, (int) Math.floor(h * 0.24d)));
        p.halo(x + 6 + e / 2f, y + 5 + e / 2f, e * 0.8f, e * 0.8f, tint, 0.18f);
        int idx = EntradaRacas.emblema(c.getRace());
        if (idx >= 0 && EntradaRacas.emblemas()) p.tex(EntradaRacas.EMBLEMAS, x + 6, y + 5, e, e, idx * 64, 0, 64, 64, 640, 64, 0xFFFFFFFF);

        int tx = x + 6 + e + 6; // El texto empieza a la derecha del logo, nunca arriba de el.
        int tw = w - (tx - x) - 5;
        p.text(EntradaTextos.tr("cri.resumo"), tx, y + 5, EntradaPincel.alpha(0xFF94CFE2, 0.9f), false);
        String nome = Minecraft.m_91087_().f_91074_ != null ? Minecraft.m_91087_().f_91074_.m_7755_().getString() : "";
        p.text(p.fit(nome, tw), tx, y + 5 + Math.max(10, e / 2 - 4), 0xFFFFFFFF, true);
        p.text(p.fit(EntradaRacas.nome(c.getRace()) + " · " + nomeClasse(c.getCharacterClass()), tw),
                tx, y + 5 + e - 9, EntradaPincel.lighten(cc, 0.3f), true);

        // Mutable row cursor for the lambda; each row advances 11 px, and rows that would cross
        // the bottom edge are skipped.
        int[] yy = {y + 5 + e + 6};
        int meio = x + (int) Math.floor(w * 0.42);
        BiConsumer<String[], String[]> linha = (rv, cores) -> {
            if (yy[0] + 9 > y + h - 3) return;
            p.text(p.fit(rv[0], meio - x - 10), x + 7, yy[0], EntradaPincel.alpha(0xFF8C9DAC, 0.95f), false);
            int xr = x + w - 6;
            // Colour squares are laid right to left, 10 px apart, and the value text is
            // right-aligned to the left of them.
            if (cores != null) for (int i1 = cores.length - 1; i1 >= 0; i1--) {
                p.fill(xr - 8, yy[0], xr, yy[0] + 8, EntradaPincel.hex(cores[i1]));
                xr -= 10;
            }
            if (rv[1] != null && !rv[1].isEmpty()) p.textR(p.fit(rv[1], xr - meio - 2),
                    xr - (cores != null ? 2 : 0), yy[0], 0xFFE4EDF3, false);
            yy[0] += 11;
        };
        linha.accept(new String[]{EntradaTextos.tr("cri.genero"),
                c.canHaveGender() ? EntradaTextos.tr(feminino() ? "cri.genero.f" : "cri.genero.m") : "—"}, null);
        // Body type shown from 1, with the tattoo number appended when one is chosen.
        linha.accept(new String[]{EntradaTextos.dmz("gui.dragonminez.customization.body_type"),
                (c.getBodyType() + 1) + (c.getTattooType() > 0 ? " · " + EntradaTextos.dmz("gui.dragonminez.customization.tattoo")
                        + " " + c.getTattooType() : "")}, null);
        String[] campos = camposPele();
        String[] pele = new String[campos.length];
        for (int i = 0; i < campos.length; i++) pele[i] = R.cor(campos[i]);
        linha.accept(new String[]{EntradaTextos.tr("cri.pele"), ""}, pele);
        List<FaceOptionCatalog.Option> op = R.rostos(0);
        int so = R.rostoEscolhido(0);
        linha.accept(new String[]{EntradaTextos.dmz("gui.dragonminez.customization.eyes"),
                so >= 0 && so < op.size() ? rotRosto(op.get(so)) : ""},
                new String[]{R.cor("eye1Color"), R.cor("eye2Color")});
        if (R.podeCabelo()) {
            int id = c.getHairId();
            // Shows the preset name, or the strands label once the strand editor has been opened,
            // or none.
            linha.accept(new String[]{EntradaTextos.dmz("gui.dragonminez.customization.hair"),
                    id > 0 && id <= PRONTOS.length ? PRONTOS[id - 1]
                            : fios != null ? EntradaTextos.tr("sub.fios") : EntradaTextos.tr("cri.sem")},
                    new String[]{R.cor("hairColor")});
        }
        if (demonio()) linha.accept(new String[]{rotSub("chifres"), EntradaTextos.dmz(
                "gui.dragonminez.customization.horn." + DemonHeadStyle.selected(c.getActiveHeadBone()))}, null);
        linha.accept(new String[]{EntradaTextos.tr("cri.aura"), ""}, new String[]{R.cor("auraColor")});

        // Nombre: solo lectura, es el del jugador.
        p.secao(L.nomeRot, EntradaTextos.tr("cri.nome"), null);
        p.text(p.fit(EntradaTextos.tr("cri.nome.nota"), L.nota[2]),
                L.nota[0], L.nota[1], EntradaPincel.alpha(0xFF8C9DAC, 0.8f), false);
        p.plate(L.nome[0], L.nome[1], L.nome[2], L.nome[3], 2, 0xD5101A24);
        p.fill(L.nome[0], L.nome[1] + L.nome[3] - 1, L.nome[0] + L.nome[2], L.nome[1] + L.nome[3],
                EntradaPincel.alpha(0xFFEBC568, 0.5f));
        p.text(p.fit(nome, L.nome[2] - 10), L.nome[0] + 5, L.nome[1] + Math.round((L.nome[3] - 8) / 2f),
                EntradaPincel.alpha(0xFFE4EDF3, 0.8f), false);

    }

    // Foco, clics y entrada de texto

    private int[] rect(String id) {
        return alvos.get(id);
    }

    @Override
    protected String alvo(double x, double y) {
        // Returns null before the first layout; otherwise it rebuilds the targets and keeps the
        // last hit, so later entries take precedence.
        if (Y == null) return null;
        montarAlvos();
        String achado = null;
        for (Map.Entry<String, int[]> e : alvos.entrySet()) if (EntradaLayout.dentro(e.getValue(), x, y)) achado = e.getKey();
        return achado;
    }

    /** Solo lo visible en el paso actual. */
    private void montarAlvos() {
        // Registers only what the current step draws, so hidden controls can never be hovered or
        // clicked.
        alvos.clear();
        EntradaLayout.Criacao C = Y.criacao;
        List<String> ps = passos();
        boolean ult = passo == ps.size() - 1;

        for (int i = 0; i < Math.min(ps.size(), C.passos.size()); i++) alvos.put("cri:passo:" + i, C.passos.get(i));
        alvos.put("cri:aleatorio", C.aleatorio);
        alvos.put("cri:desfazer", C.desfazer);
        alvos.put("cri:refazer", C.refazer);
        // On the last step the back button has a different rectangle, and Confirm replaces Next.
        alvos.put("cri:voltar", ult ? C.voltarC : C.voltar);
        if (ult) alvos.put("confirmar", C.confirmar);
        else alvos.put("cri:proximo", C.proximo);

        // El editor de color; vale para piel, aura, ojos, cabello y hebras.
        Runnable sel = () -> {
            alvos.put("sl:h", C.seletor.h);
            alvos.put("sl:s", C.seletor.s);
            alvos.put("sl:v", C.seletor.v);
            alvos.put("hex", C.seletor.hex);
        };

        switch (passoId()) {
            case "raca" -> {
                List<String> rs = EntradaRacas.lista();
                for (int i = 0; i < rs.size() && i < C.raca.cartoes.size(); i++) alvos.put("raca:" + rs.get(i), C.raca.cartoes.get(i));
            }
            case "classe" -> {
                String[] cl = R.classes();
                for (int i = 0; i < cl.length && i < C.classe.lista.size(); i++) alvos.put("cls:" + cl[i], C.classe.lista.get(i));
            }
            case "cabelo", "cabeca" -> {
                List<String> sb = subs();
                if (sb.size() > 1) for (int i = 0; i < sb.size() && i < C.abas2.size(); i++) alvos.put("sub:" + i, C.abas2.get(i));
                EntradaLayout.Estilo L = C.estilo;
                switch (subId()) {
                    case "estilo" -> {
                        for (int i = 0; i < 4; i++) alvos.put("forma:" + i, L.formas.get(i));
                        janela("pr:", "pr", L.prontosC, nPresets());
                    }
                    case "acess" -> janela("ac:", "ac", L.prontosC, nAcess());
                    case "chifres" -> janela("chf:", "chf", L.prontosC, DemonHeadStyle.HORNS.size() + 1);
                    case "fios" -> {
                        EntradaLayout.Fios fiosL = C.fios;
                        for (int i = 0; i < 4; i++) alvos.put("forma:" + i, fiosL.formas.get(i));
                        for (int i = 0; i < 5; i++) alvos.put("lado:" + i, fiosL.lados.get(i));
                        // Strand cells are registered only up to the side's strand count and the
                        // layout's slots.
                        if (fios != null) for (int i = 0; i < fios.lado().maxStrands && i < fiosL.grade.size(); i++) alvos.put("fio:" + i, fiosL.grade.get(i));
                        for (int i = 0; i < 6; i++) alvos.put("sl:f" + i, fiosL.sliders.get(i).trilho);
                        // With the popup open only the selector is added, after the grid and
                        // sliders, so it wins wherever they overlap; the swatch, switches and code
                        // buttons are left out.
                        if (popFio) {
                            sel.run();
                            return;
                        }
                        alvos.put("cor:fio", fiosL.cor);
                        alvos.put("fio:padrao", fiosL.corPadrao);
                        for (int i = 0; i < 3; i++) alvos.put("ch:" + i, fiosL.chaves.get(i));
                        for (int i = 0; i < 6; i++) alvos.put("cod:" + i, fiosL.codigo.get(i));
                        return;
                    }
                }
                // Same condition as the hair colour block in cabelo, so swatch targets exist only
                // where swatches are drawn.
                if (subId().equals("estilo") || subId().equals("acess") && !R.podeCabelo()) {
                    for (int i = 0; i < 8; i++) alvos.put("amo:" + i, L.amostras.get(i));
                    sel.run();
                }
            }
            case "confirmar" -> { }
            default -> {
                for (int i = 0; i < abas().size() && i < C.abas.size(); i++) alvos.put("aba:" + i, C.abas.get(i));
                switch (abaId()) {
                    case "corpo" -> {
                        if (c.canHaveGender()) { alvos.put("gen:0", C.corpo.genero.get(0)); alvos.put("gen:1", C.corpo.genero.get(1)); }
                        for (int i = 0; i < Math.min(R.tipos(c.getGender()), C.corpo.tipos.size()); i++) alvos.put("tipo:" + i, C.corpo.tipos.get(i));
                        for (int i = 0; i < Math.min(R.tatuagens(), C.corpo.tats.size()); i++) alvos.put("tat:" + i, C.corpo.tats.get(i));
                        if (feminino()) alvos.put("sl:peito", C.corpo.peito);
                        if (R.formaVolta()) alvos.put("fm:0", C.corpo.formaAnt);
                        if (R.formaAvanca()) alvos.put("fm:1", C.corpo.formaProx);
                    }
                    case "rosto" -> {
                        alvos.put("parte:1", C.rosto.partes.get(0));
                        alvos.put("parte:2", C.rosto.partes.get(1));
                        int pt = parte == 2 ? 2 : 1;
                        // Face cards register under the grid of the half being edited, nose or
                        // mouth.
                        janela(pt == 1 ? "nar:" : "boc:", pt == 1 ? "nar" : "boc", C.rosto.cartoesC, R.rostos(pt).size());
                    }
                    case "olhos" -> {
                        janela("olh:", "olh", C.olhos.cartoesC, R.rostos(0).size());
                        alvos.put("cor:eye1Color", C.olhos.olhoE);
                        alvos.put("igualar", C.olhos.igualar);
                        alvos.put("cor:eye2Color", C.olhos.olhoD);
                        sel.run();
                    }
                    default -> {
                        String[] campos = camposPele();
                        for (int i = 0; i < campos.length; i++) alvos.put("cor:" + campos[i], C.cores.pele.get(i));
                        if (demonio()) for (int i = 0; i < Math.min(R.tons(), C.cores.tons.size()); i++) alvos.put("tom:" + i, C.cores.tons.get(i));
                        alvos.put("cor:auraColor", C.cores.aura);
                        sel.run();
                    }
                }
            }
        }
    }

    /** Registers the visible cards of a scrolled grid, and its bar when the list overflows. */
    private void janela(String pre, String cat, EntradaLayout.Grade gc, int n) {
        int st = rol(cat) * gc.cols;
        for (int j = 0; j < gc.lista.size(); j++) if (st + j < n) alvos.put(pre + (st + j), gc.lista.get(j));
        if (gc.barra != null && n > gc.lista.size()) alvos.put("barra:" + cat, gc.barra);
    }

    private void pip() {
        som("pip_menu", 0.45f);
    }

    @Override
    protected boolean clicar(String id, double x, double y) {
        // While a submission or cancel is pending, clicks are swallowed so nothing changes under
        // the request.
        if (enviado || cancelando) return true;

        // Escribir el hex termina al clickear fuera del campo.
        if (hex != null && !id.equals("hex")) hex = null;
        // Outside sliders, hex and the footer, a click only closes the strand popup and is
        // consumed, returning to hair colour.
        if (popFio && !id.startsWith("sl:") && !id.equals("hex") && !id.startsWith("cri:")) {
            popFio = false;
            cor = "hairColor";
            pip();
            return true;
        }

        // Los rieles siguen vivos durante el arrastre.
        if (id.startsWith("sl:")) {
            // El arrastre entero es un solo paso de deshacer.
            hist.push(EntradaAparencia.de(c));
            while (hist.size() > 30) hist.removeLast();
            fut.clear();
            // Drag key is the id without "sl:", for example "h", "peito" or "f3"; the rectangle is
            // kept so motion off the track keeps mapping.
            arrasto = id.substring(3);
            arrastoR = rect(id);
            arrastar(x);
            return true;
        }

        if (id.startsWith("raca:")) {
            String rc = id.substring(5);
            if (!rc.equals(c.getRace())) {
                // Un cambio de raza es un solo paso de deshacer.
                mudar(() -> {
                    RaceSelectionScreen.aplicarRaca(c, rc, !ensaio);
                    R.raca();
                    fios = null; // El editor de hilos se rehace para la nueva raza.
                });
                som("ui_menu_switch", 0.6f);
            }
            return true;
        }
        if (id.startsWith("cls:")) {
            String v = id.substring(4);
            if (!v.equals(c.getCharacterClass())) { mudar(() -> R.classe(v)); som("ui_menu_switch", 0.5f); }
            return true;
        }

        // Splits at the last colon; for example "cri:passo:2" gives prefix "cri:passo:" and 2,
        // "fio:padrao" gives "fio:" and -1, and "confirmar" has no colon and falls to the default
        // switch.
        int iPonto = id.lastIndexOf(':');
        String pre = iPonto >= 0 ? id.substring(0, iPonto + 1) : id;
        int n = iPonto >= 0 ? parse(id.substring(iPonto + 1)) : -1;

        switch (pre) {
            case "cri:passo:" -> irPasso(n);
            // Switching tab also points the selector at the tab's natural colour.
            case "aba:" -> { if (n != aba) { aba = n; cor = abaId().equals("olhos") ? "eye1Color" : "bodyColor"; som("ui_menu_switch", 0.5f); } }
            // Switching sub-tab closes the strand popup, resets the colour to hair, and opens the
            // strand editor on first entry.
            case "sub:" -> { if (n != sub) { sub = n; popFio = false; cor = "hairColor"; if (subId().equals("fios")) abrirFios(); som("ui_menu_switch", 0.5f); } }
            // Only a real gender change acts; the body type is clamped to the new gender's count
            // and then combined into the global index.
            case "gen:" -> { boolean f = n == 1; if (f != feminino()) { mudar(() -> R.corpo(combinado(f, Math.min(c.getBodyType(), R.tipos(f ? fem() : "male") - 1))));
                pip(); } }
            case "tipo:" -> { mudar(() -> R.corpo(combinado(feminino(), n))); pip(); }
            case "tat:" -> { mudar(() -> R.tatuagem(n)); pip(); }
            case "nar:" -> { mudar(() -> R.rosto(1, n)); pip(); }
            case "boc:" -> { mudar(() -> R.rosto(2, n)); pip(); }
            case "olh:" -> { mudar(() -> R.rosto(0, n)); pip(); }
            case "tom:" -> { mudar(() -> R.aplicarTom(n)); pip(); }
            // A swatch click also points the selector at hair colour so it shows the new value.
            case "amo:" -> { cor = "hairColor"; mudar(() -> R.cor("hairColor", AMOSTRAS[n])); pip(); }
            // Con el editor de hilos abierto cambian su forma; si no, la de las miniaturas de presets.
            case "forma:" -> {
                // On the strands tab the form belongs to the editor; elsewhere it only changes
                // which preset variants the thumbnails show.
                if (subId().equals("fios") && fios != null) { if (n != fios.estilo()) { fios.estilo(n); som("ui_menu_switch", 0.5f); } }
                else if (n != forma) { forma = n; som("ui_menu_switch", 0.5f); }
            }
            // Converts the visible preset index back to the absolute head index, the same offset
            // cabelo uses for highlighting.
            case "pr:" -> { int v = R.cabecaVazios() + R.cabecaExtras().size() + n; mudar(() -> R.cabeca(v)); pip(); }
            case "ac:" -> { int v = R.cabecaPrimeiro() + n; mudar(() -> R.cabeca(v)); pip(); }
            case "chf:" -> { mudar(() -> R.chifre(n)); pip(); }
            // Choosing a side is not recorded for undo.
            case "lado:" -> { if (fios != null) fios.lado(LADOS[n]); pip(); }
            case "fio:" -> {
                if (fios == null) return true;
                // "fio:padrao" resets the strand to default colour as an undo step; other "fio:"
                // ids select a strand.
                if (id.equals("fio:padrao")) { mudar(fios::corPadrao); pip(); }
                else { fios.fio(n); pip(); }
            }
            case "ch:" -> {
                if (fios == null) return true;
                boolean on;
                // Mirror and physics toggle directly without an undo entry; only the hair-base
                // switch goes through mudar.
                if (n == 0) fios.espelhar(on = !fios.espelhar());
                else if (n == 1) fios.fisica(on = !fios.fisica());
                else { boolean f = on = !fios.base(); mudar(() -> fios.base(f)); }
                som(on ? "switch_on" : "switch_off", 0.6f);
            }
            case "cod:" -> codigo(n);
            // The field name is the text after "cor:"; picking the strand swatch opens the popup.
            case "cor:" -> { cor = id.substring(4); if (cor.equals("fio")) popFio = true; pip(); }
            case "fm:" -> { R.forma(n == 0 ? -1 : 1); som("ui_menu_switch", 0.5f); }
            case "parte:" -> {
                if (n != parte) { parte = n; som("ui_menu_switch", 0.5f); }
            }
            // Strips "barra:" to get the grid category.
            case "barra:" -> rolarPara(id.substring(6), y);
            default -> {
                switch (id) {
                    case "cri:proximo" -> irPasso(passo + 1);
                    case "cri:voltar" -> voltarSelecao();
                    case "cri:aleatorio" -> aleatorio();
                    case "cri:desfazer" -> voltarHist(hist, fut, "aviso.desfazer", "aviso.nada");
                    case "cri:refazer" -> voltarHist(fut, hist, "aviso.refazer", "aviso.nada.refazer");
                    case "igualar" -> { mudar(() -> R.cor("eye2Color", R.cor("eye1Color"))); pip(); }
                    // Typing starts from the current colour without the '#'.
                    case "hex" -> hex = new StringBuilder(corAtual().replace("#", ""));
                    case "confirmar" -> {
                        som("confirm_menu", 0.8f);
                        enviado = true;
                        mini.fechar();
                        // A trial sends nothing: the original appearance is restored and the
                        // screen closes as if creation finished.
                        if (ensaio) {
                            // Ensayo: no se envia nada; lo probado se deshace.
                            fimDoEnsaio();
                            if (Minecraft.m_91087_().f_91080_ == this) Minecraft.m_91087_().m_91152_(null);
                            EntradaClient.criado();
                        } else {
                            R.finalizar();
                            // Si no quedo esperando respuesta, el boton vuelve a estar activo.
                            if (!R.aguardando()) enviado = false;
                        }
                    }
                    // Unknown ids return false so the base class can handle them.
                    default -> { return false; }
                }
            }
        }
        return true;
    }

    /** {@code 0/1} copiar y pegar el codigo completo · {@code 2/3} el del estilo · {@code 4} limpiar · {@code 5} cancelar. */
    private void codigo(int n) {
        // Uses the client keyboard handler's clipboard; pastes run inside mudar, and the boolean
        // holder carries the result out to choose the toast.
        if (fios == null) return;
        KeyboardHandler kb = Minecraft.m_91087_().f_91068_;
        switch (n) {
            case 0 -> { kb.m_90911_(fios.codigoCompleto()); avisar(EntradaTextos.tr("aviso.copiado")); }
            case 1 -> {
                String s = kb.m_90876_();
                boolean[] ok = {false};
                mudar(() -> ok[0] = fios.colarCompleto(s));
                avisar(ok[0] ? EntradaTextos.tr("aviso.colado") : EntradaTextos.dmz("gui.dragonminez.hair_editor.status.invalid"));
            }
            case 2 -> { kb.m_90911_(fios.codigoEstilo()); avisar(EntradaTextos.tr("aviso.copiado")); }
            case 3 -> {
                String s = kb.m_90876_();
                boolean[] ok = {false};
                mudar(() -> ok[0] = fios.colarEstilo(s));
                avisar(ok[0] ? EntradaTextos.tr("aviso.colado") : EntradaTextos.dmz("gui.dragonminez.hair_editor.status.invalid"));
            }
            case 4 -> mudar(fios::limpar);
            default -> {
                // Cancelar el editor y volver a los estilos.
                mudar(fios::cancelar);
                // After cancel the sub-tab jumps to styles; without a style tab indexOf gives -1,
                // which becomes 0.
                sub = Math.max(0, subs().indexOf("estilo"));
            }
        }
        pip();
    }

    /** Un clic en la barra salta a la fila que cae bajo el cursor. */
    private void rolarPara(String cat, double y) {
        // Maps the click height on the bar to a row; for example bar top 100, height 60, click at
        // 130 with 4 extra rows gives round(0.5 * 4) = 2.
        EntradaLayout.Criacao C = Y.criacao;
        EntradaLayout.Grade gc = switch (cat) {
            case "olh" -> C.olhos.cartoesC;
            case "nar", "boc" -> C.rosto.cartoesC;
            default -> C.estilo.prontosC;
        };
        int n = total(cat);
        // Highest first row that still fills the window, never negative.
        int max = Math.max(0, (n + gc.cols - 1) / gc.cols - gc.linhas);
        if (gc.barra != null) rol.put(cat, Math.max(0, Math.min(max, (int) Math.round((y - gc.barra[1]) / gc.barra[3] * max))));
    }

    /** Cartas de cada grilla, para saber cuanto se puede rolar. */
    private int total(String cat) {
        // Card counts per category, matching the grids drawn; an unknown category counts 0.
        return switch (cat) {
            case "olh" -> R.rostos(0).size();
            case "nar" -> R.rostos(1).size();
            case "boc" -> R.rostos(2).size();
            case "pr" -> nPresets();
            case "ac" -> nAcess();
            case "chf" -> DemonHeadStyle.HORNS.size() + 1;
            default -> 0;
        };
    }

    private void arrastar(double x) {
        if (arrasto == null || arrastoR == null) return;
        // Pointer position as a fraction of the captured track, clamped to 0 to 1; the width is at
        // least 1 to avoid division by zero.
        float frac = (float) Math.max(0, Math.min(1, (x - arrastoR[0]) / (double) Math.max(1, arrastoR[2])));
        switch (arrasto) {
            // Chest value runs from 15 to 25.
            case "peito" -> R.peito(Math.round(15 + frac * 10));
            case "h", "s", "v" -> {
                float[] hsv = hsvAtual();
                // The channel's position in "hsv" selects the component; hue stops at 359.9 and
                // saturation and value span 0 to 100.
                int i = "hsv".indexOf(arrasto);
                hsv[i] = i == 0 ? frac * 359.9f : frac * 100f;
                aplicarCor(ColorUtils.hsvToHex(hsv[0], hsv[1], hsv[2]));
            }
            default -> {
                if (fios == null || !arrasto.startsWith("f")) return;
                // El valor se ajusta al paso del slider.
                int i = arrasto.charAt(1) - '0';
                float[] lim = fios.limites(i);
                float v = Math.round((lim[0] + frac * (lim[1] - lim[0])) / lim[2]) * lim[2];
                if (Math.abs(v - fios.valor(i)) > 0.0001f) fios.valor(i, v);
            }
        }
    }

    @Override
    public boolean m_6375_(double x, double y, int b) {
        // Base handling first; otherwise a left press right of the panel starts turning the avatar
        // from the current angle.
        if (super.m_6375_(x, y, b)) return true;
        // Dragging right of the panel turns the avatar.
        if (b == 0 && Y != null && x / k > Y.criacao.painel[0] + Y.criacao.painel[2]) {
            giroX0 = x / k;
            giro0 = giro;
            return true;
        }
        return false;
    }

    @Override
    public boolean m_7979_(double x, double y, int b, double dx, double dy) {
        // Slider drags take precedence over turning; both are ignored while a request is pending.
        if (enviado || cancelando) return true;
        if (arrasto != null) {
            arrastar(x / k);
            return true;
        }
        if (!Double.isNaN(giroX0)) {
            // Turn angle grows 1.6 per unit of horizontal movement; for example moving 50 right
            // turns 80.
            giro = giro0 + (float) (x / k - giroX0) * 1.6f;
            EntradaClient.girarDuble(giro);
            return true;
        }
        return super.m_7979_(x, y, b, dx, dy);
    }

    @Override
    public boolean m_6348_(double x, double y, int b) {
        // Release ends both slider drags and avatar turning.
        arrasto = null;
        giroX0 = Double.NaN;
        return super.m_6348_(x, y, b);
    }

    @Override
    public boolean m_6050_(double x, double y, double delta) {
        // La rueda mueve la grilla visible del paso; cada lista tiene su propio scroll.
        String cat = null;
        String p = passoId();
        if (p.equals("aparencia")) cat = abaId().equals("olhos") ? "olh"
                : abaId().equals("rosto") ? parte == 2 ? "boc" : "nar" : null;
        else if (p.equals("cabelo") || p.equals("cabeca")) cat = switch (subId()) {
            case "estilo" -> "pr";
            case "acess" -> "ac";
            case "chifres" -> "chf";
            default -> null;
        };
        if (cat == null || Y == null) return false;
        EntradaLayout.Grade gc = cat.equals("olh") ? Y.criacao.olhos.cartoesC
                : cat.equals("nar") || cat.equals("boc") ? Y.criacao.rosto.cartoesC : Y.criacao.estilo.prontosC;
        int max = Math.max(0, (total(cat) + gc.cols - 1) / gc.cols - gc.linhas);
        rol.put(cat, Math.max(0, Math.min(max, rol(cat) + (delta < 0 ? 1 : -1))));
        return true;
    }

    /**
     * Random colour with hue 0 to 359, saturation 25 to 94 and value 35 to 94, avoiding washed-out
     * or very dark results.
     */
    private String corA() {
        return ColorUtils.hsvToHex(rnd.nextInt(360), 25 + rnd.nextInt(70), 35 + rnd.nextInt(60));
    }

    /**
     * Randomises only the current step, each time as one undo step; the confirmation step does
     * nothing and plays no sound.
     */
    private void aleatorio() {
        switch (passoId()) {
            case "raca" -> {
                List<String> ids = new ArrayList<>(EntradaRacas.lista());
                // The current race is removed so randomize always changes it; with no other race
                // it does nothing.
                ids.remove(c.getRace());
                if (ids.isEmpty()) return;
                String rc = ids.get(rnd.nextInt(ids.size()));
                mudar(() -> {
                    RaceSelectionScreen.aplicarRaca(c, rc, !ensaio);
                    R.raca();
                    fios = null;
                });
            }
            case "classe" -> {
                String[] cl = R.classes();
                if (cl.length > 0) mudar(() -> R.classe(cl[rnd.nextInt(cl.length)]));
            }
            case "aparencia" -> mudar(() -> {
                switch (abaId()) {
                    case "corpo" -> {
                        // Female is picked only when the race allows gender, then a body type
                        // within that gender.
                        boolean f = c.canHaveGender() && rnd.nextBoolean();
                        R.corpo(combinado(f, rnd.nextInt(R.tipos(f ? fem() : "male"))));
                        // Tattoos are drawn from the first six at most.
                        R.tatuagem(rnd.nextInt(Math.min(6, R.tatuagens())));
                        if (feminino()) R.peito(15 + rnd.nextInt(11));
                    }
                    case "rosto" -> { for (int pt = 1; pt <= 2; pt++) {
                        int nn = R.rostos(pt).size();
                        if (nn > 0) R.rosto(pt, rnd.nextInt(nn));
                    } }
                    case "olhos" -> {
                        int nn = R.rostos(0).size();
                        if (nn > 0) R.rosto(0, rnd.nextInt(nn));
                        String a = corA();
                        R.cor("eye1Color", a);
                        R.cor("eye2Color", a);
                    }
                    default -> {
                        // Demons get a whole preset tone; other races get each skin field coloured
                        // separately.
                        if (demonio()) R.aplicarTom(rnd.nextInt(R.tons()));
                        else for (String f : camposPele()) R.cor(f, corA());
                        R.cor("auraColor", corA());
                    }
                }
            });
            case "cabelo", "cabeca" -> mudar(() -> {
                int nn = nCabeca();
                // Picks any head option past the empties, horns for demons, and a swatch colour,
                // then reloads the strand editor so it reflects the result.
                if (nn > 0) R.cabeca(R.cabecaPrimeiro() + rnd.nextInt(nn));
                if (demonio()) R.chifre(rnd.nextInt(DemonHeadStyle.HORNS.size() + 1));
                R.cor("hairColor", AMOSTRAS[rnd.nextInt(AMOSTRAS.length)]);
                if (fios != null) fios.recarregar();
            });
            default -> { return; }
        }
        som("ui_menu_switch", 0.5f);
    }

    // Mientras se escribe el hex, las teclas van a el.

    @Override
    public boolean m_5534_(char ch, int mods) {
        // Typed characters go to the hex buffer: up to six hexadecimal digits, stored uppercase;
        // anything else is swallowed.
        if (enviado || cancelando) return true;
        if (hex != null) {
            if ("0123456789abcdefABCDEF".indexOf(ch) >= 0 && hex.length() < 6) hex.append(Character.toUpperCase(ch));
            return true;
        }
        return super.m_5534_(ch, mods);
    }

    @Override
    public boolean m_7933_(int key, int scan, int mods) {
        if (enviado || cancelando) return true;
        if (hex != null) {
            if (key == GLFW.GLFW_KEY_BACKSPACE && hex.length() > 0) hex.setLength(hex.length() - 1);
            else if (key == GLFW.GLFW_KEY_ENTER || key == GLFW.GLFW_KEY_KP_ENTER) {
                // Enter applies the colour only with all six digits, as one undo step; shorter
                // input is discarded.
                if (hex.length() == 6) {
                    String h = "#" + hex;
                    mudar(() -> aplicarCor(h));
                }
                hex = null;
            } else if (key == GLFW.GLFW_KEY_ESCAPE) hex = null;
            return true;
        }
        // Outside hex typing, Enter acts like Next, or Confirm on the last step.
        if ((key == GLFW.GLFW_KEY_ENTER || key == GLFW.GLFW_KEY_KP_ENTER) && Y != null && !enviado) {
            clicar(passo == passos().size() - 1 ? "confirmar" : "cri:proximo", 0, 0);
            return true;
        }
        // Ctrl+Z / Ctrl+Y: deshacer y rehacer.
        if (key == GLFW.GLFW_KEY_Z && m_96637_()) {
            voltarHist(hist, fut, "aviso.desfazer", "aviso.nada");
            return true;
        }
        if (key == GLFW.GLFW_KEY_Y && m_96637_()) {
            voltarHist(fut, hist, "aviso.refazer", "aviso.nada.refazer");
            return true;
        }
        return super.m_7933_(key, scan, mods);
    }

    @Override
    protected void voltar() { // Escape: cierra el color del hilo, retrocede un paso o, en el primero, abre Esc.
        if (enviado || cancelando) return;
        if (popFio) { popFio = false; cor = "hairColor"; return; }
        if (passo > 0) irPasso(passo - 1);
        else abrirEsc();
    }

    /**
     * Back button: closes the strand colour, goes back one step, or on the first step asks the server to cancel
     * creation. The screen stays until the server answers.
     */
    private void voltarSelecao() {
        // Unlike Escape, the first step asks the server to cancel, and only when EntradaClient
        // reports a selection to return to.
        if (enviado || cancelando) return;
        if (popFio) { popFio = false; cor = "hairColor"; return; }
        if (passo > 0) {
            irPasso(passo - 1);
            return;
        }
        // Without a selection there is nowhere to go back to.
        if (!EntradaClient.temSelecao()) return;
        cancelando = true;
        pedirCancelamento();
    }

    /**
     * Stamps the time before sending so desenhar can resend one second later.
     */
    private void pedirCancelamento() {
        cancelamentoEm = Util.m_137550_();
        EntradaClient.cancelarCriacao();
    }

    /** The server refused the cancel: the buttons come back. */
    public static void cancelamentoRecusado() {
        // Ignored when no screen is open or no cancel was pending.
        EntradaCriacaoScreen s = atual.get();
        if (s != null && s.cancelando) {
            s.cancelando = false;
            s.avisar(EntradaTextos.dmz("champions.creation.rejected"));
        }
    }

    /** Creation ended: closes the thumbnails and resets the preview effects. */
    public static void encerrarCriacao() {
        // The reference is cleared first, so later callbacks find no screen.
        EntradaCriacaoScreen s = atual.get();
        atual.clear();
        if (s != null) {
            s.cancelando = false;
            s.mini.fechar();
        }
        // A trial always ends here, restoring the player's appearance.
        fimDoEnsaio();
        // Resets the preview state that the screen set during editing.
        HairRenderer.EDITING_STRAND_ID = -1;
        EntradaClient.criacaoRosto(false);
        EntradaClient.girarDuble(0);
    }

    @Override
    public void m_7861_() {
        super.m_7861_();
        HairRenderer.EDITING_STRAND_ID = -1;
        if (!enviado) mini.fechar();
    }

    /** Restores the appearance saved before a trial; later calls do nothing. */
    public static void fimDoEnsaio() {
        // Pending fields are cleared before restoring, so a second call finds nothing to apply.
        EntradaAparencia a = ensaioPendente;
        com.dragonminez.common.stats.character.Character de = ensaioDe;
        ensaioPendente = null;
        ensaioDe = null;
        if (a != null && de != null) a.em(de);
    }

    /** Body form of the open creation screen, or null. */
    public static String[] formaDoCorpo() {
        EntradaCriacaoScreen s = atual.get();
        // Null when no creation screen is registered.
        return s == null ? null : s.R.formaAtual();
    }

    /** Hair form shown in the preview. */
    public static int formaDaPrevia() {
        EntradaCriacaoScreen s = atual.get();
        if (s == null) return 0;
        // Reports the strand editor's form while on its tab, otherwise the form picked for preset
        // thumbnails; 0 with no open screen.
        return s.subId().equals("fios") && s.fios != null ? s.fios.estilo() : s.forma;
    }

}

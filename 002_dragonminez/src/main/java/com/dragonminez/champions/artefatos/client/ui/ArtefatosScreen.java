/*
 * Runs the client-side artifact menu. The left side shows the player model and equipment slots,
 * the centre holds a filterable, scrollable collection grid, and the right side has a detail panel
 * with action buttons. Every frame, render rebuilds the layout from ArtefatosLayout, finds the
 * hovered target id with alvoEm and draws each panel with eased animations. ativar and acionar
 * dispatch on the same string ids ("slot:", "peca:", "acao:" and so on) and send actions as byte
 * codes through ArtefatosClienteEstado.enviar, keeping at most one request pending. When the state
 * listener fires, aoMudar rebuilds the model, matches the server result to that request and queues
 * feedback events, a toast or a stat summary.
 */
package com.dragonminez.champions.artefatos.client.ui;

import com.dragonminez.champions.artefatos.ArtefatosIds;
import com.dragonminez.champions.artefatos.ArtefatosTexto;
import com.dragonminez.champions.artefatos.PecaArtefato;
import com.dragonminez.champions.artefatos.client.ArtefatosClienteEstado;
import com.dragonminez.champions.linhagem.client.menu.LinhagemGuias;
import com.dragonminez.champions.linhagem.client.menu.LinhagemPincel;
import com.dragonminez.client.gui.character.util.BaseMenuScreen;
import com.dragonminez.client.gui.character.util.ChampionsMenuTheme;
import com.dragonminez.client.gui.character.util.ChampionsTitleText;
import com.dragonminez.client.gui.character.util.MenuFadeContext;
import com.dragonminez.common.config.ConfigManager;
import com.dragonminez.common.init.MainSounds;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.locale.Language;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.registries.RegistryObject;

import org.joml.Quaternionf;

/**
 * Client-only screen. It extends BaseMenuScreen and uses inherited helpers such as toUiX,
 * beginUiScale, getUiWidth, isMenuTransitioning and getAdjustedModelScale. Filter, selection,
 * scroll, focus and animation state all live in the fields below and persist while the instance is
 * alive.
 */
@OnlyIn(Dist.CLIENT)
public class ArtefatosScreen extends BaseMenuScreen {

    /**
     * Sentinel timestamp far in the past. A quarter of Long.MIN_VALUE keeps agora - LONGE from
     * overflowing, so every "elapsed < limit" test (the 2600 ms toast window, the 3400 ms summary,
     * the 400 ms double-click check) stays false until a real time is stored.
     */
    private static final long LONGE = Long.MIN_VALUE / 4;
    private static final int VERDE = -7414900;
    private static final int VERMELHO = -1733492;
    private static final int SALMAO = -1336451;
    private static final int CIANO = -7024670;
    /**
     * Matches alternating runs of whitespace and non-whitespace. Walking the matches therefore
     * covers the whole string, and the word-by-word drawer in corpo can advance x by each run's
     * width without losing any spaces.
     */
    private static final Pattern PALAVRAS = Pattern.compile("\\s+|\\S+");
    /**
     * Capital letters counted by palavraForte. The list includes accented capitals and Ç, so words
     * written with them still reach the three-capital threshold.
     */
    private static final String MAIUSCULAS =
            "ABCDEFGHIJKLMNOPQRSTUVWXYZÁÉÍÓÚÂÊÔÃÕÇ";

    /**
     * Keyboard focus zones. Tab cycles them with floorMod over 3, and each drawing method compares
     * zona against them to decide whether to show keyboard focus.
     */
    private static final int Z_SLOTS = 0;
    private static final int Z_GRADE = 1;
    private static final int Z_ACOES = 2;

    /**
     * Assigned a fresh instance in m_7856_ and aoMudar from ArtefatosClienteEstado.view() and
     * catalogo(). It is null before the first init, which pronto(), selecionada() and
     * bloqueioCombate() check for.
     */
    private ArtefatosModelo m;

    /**
     * The single in-flight request: action byte, piece uuid, the slot or type it concerns, and
     * send time. enviar refuses new requests while it is set. It clears on a result with the same
     * action byte or after 5000 ms in render.
     */
    private record Pendente(byte acao, String peca, String slot, long t0) {
    }

    /**
     * Short-lived feedback item. tipo ("slot", "nivel", "revela", "rerrola", "fragmentos",
     * "trava", "desperto") decides which drawers react to it: slot rings, grid flashes, level bar,
     * body highlights or floating labels. render removes it 1400 ms after t0.
     */
    private record Evento(String tipo, String peca, String slot, String texto, int cor, long t0) {
    }

    /**
     * Armed two-step confirmation for "rerrolar" or "desmontar" on one piece. acionar sends only
     * when a second press matches both acao and peca. render drops it after 3000 ms, so a late
     * second press just arms it again.
     */
    private record Confirmacao(String acao, String peca, long t0) {
    }

    /**
     * A single field, so the exact same Runnable instance is passed to ouvir in init and to
     * pararDeOuvir on removal.
     */
    private final Runnable ouvinte = this::aoMudar;

    /**
     * Family tab index: 0 all, 1 "escola" sets, 2 "reliquia" sets. The order matches the labels
     * built in entrada and centro and the filtering in chipsConjuntos.
     */
    private int familia;
    /**
     * Index into ArtefatosModelo.ORDENS. The sort chip moves it forward, or backward with Shift,
     * wrapping with a modulo.
     */
    private int ordem;
    /**
     * Slot type filter; null means all types. Clicking a type button or slot sets it, and clicking
     * the same one again clears it.
     */
    private String tipo;
    /**
     * Set filter; null means all sets, which the "*" chip stands for.
     */
    private String conjunto;
    /**
     * Rarity ids hidden from the grid. Clicking a rarity diamond toggles its membership, and
     * "limpar" empties it.
     */
    private final Set<String> ocultas = new HashSet<>();
    private boolean comparar = true;
    /**
     * Uuid of the selected piece. slotSel holds an empty slot id selected instead; selecionar and
     * the empty-slot click each clear the other, so direita shows one of the two.
     */
    private String sel;
    private String slotSel;
    /**
     * Keyboard zone, starting on the grid. focoAcao serves as the focused slot index in the slots
     * zone and as the focused button index (0 principal, 1 to 4 secondaries) in the actions zone.
     * teclado turns on with keys and off on any mouse move.
     */
    private int zona = 1;
    private int focoAcao;
    private boolean teclado;
    /**
     * Filtered and sorted pieces shown in the grid, rebuilt by refazerLista whenever filters or
     * the model change. Grid cell i always shows lista.get(i), which alvoEm and mover rely on.
     */
    private List<ArtefatosClienteEstado.PecaView> lista = List.of();
    /**
     * Scroll pairs for the grid, the detail body and the set chips. Input changes the target,
     * drawing clamps it to the content, and the shown value eases toward it each frame.
     */
    private float rolGrade;
    private float rolGradeAlvo;
    private float rolCorpo;
    private float rolCorpoAlvo;
    private float rolChips;
    private float rolChipsAlvo;
    /**
     * Content height of the detail body and total width of the chip strip, as measured on the last
     * draw.
     */
    private int corpoAltura;
    private int chipsLargura;
    private Pendente pendente;
    private Confirmacao confirmando;
    private final List<Evento> eventos = new ArrayList<>();
    /**
     * Banner for a set whose passive just turned on. A newer one replaces it, and tituloDesperto
     * clears it after 2200 ms.
     */
    private Evento desperto;
    /**
     * Toast text and the stat summary share the same overlay spot. A new summary clears the toast
     * text, and render shows a live toast first when both are current.
     */
    private String toastTxt;
    private String bonusResumo;
    private long bonusResumoT = LONGE;
    private long toastT = LONGE;
    /**
     * Time of the first init in ms. Zero means never opened, and desliza measures the entry
     * animation from it. ultimo is the previous frame time, used for dt.
     */
    private long aberto;
    private long ultimo;
    /**
     * Per-id eased values for hover and focus highlights, written by anim and keyed by the same
     * ids alvoEm returns.
     */
    private final Map<String, Float> anims = new HashMap<>();
    /**
     * hover is the target under the cursor this frame. pressionado is the target under the
     * mouse-down, and a click counts only if the release lands on the same target. cliqueId and
     * cliqueT record the last clicked grid piece for double-click detection.
     */
    private String hover;
    private String pressionado;
    private String cliqueId;
    private long cliqueT = LONGE;
    /**
     * Last drawn cursor position. Starting at Integer.MIN_VALUE makes the first frame count as a
     * move.
     */
    private int ultimoMx = Integer.MIN_VALUE;
    private int ultimoMy = Integer.MIN_VALUE;
    /**
     * Layout for the current frame from ArtefatosLayout.calcular. It is null before the first
     * render, which alvoEm and m_6050_ check.
     */
    private ArtefatosLayout.Resultado R;
    /**
     * UI-space width and height, refreshed at the start of every render.
     */
    private int W;
    private int H;
    /**
     * Cache of measured text widths keyed by the string itself; see largura.
     */
    private final Map<String, Integer> larguras = new HashMap<>();
    /**
     * Hit rectangles {x, y, w, h} of the reward pill and fragment counter from the last header
     * draw. The pill rectangle is null when it did not fit, and both are null before the first
     * draw.
     */
    private int[] chipRecompensa;
    private int[] rFragmentos;

    public ArtefatosScreen() {
        super(Component.m_237115_("artefatos.ui.titulo"));
    }

    @Override
    protected MenuTabId activeTab() {
        return MenuTabId.ARTIFACTS;
    }

    @Override
    protected int getMinGuiWidth() {
        return 620;
    }

    @Override
    protected int getMinGuiHeight() {
        return 360;
    }

    @Override
    public Component m_142562_() {
        return Component.m_237115_("artefatos.ui.narracao");
    }

    /**
     * Runs on open and again whenever Minecraft re-initialises the screen, for example on resize.
     * It registers the listener, builds a fresh model and list, and only on the first run stamps
     * aberto and sends action 0 with empty arguments.
     */
    @Override
    protected void m_7856_() {
        super.m_7856_();
        ArtefatosClienteEstado.ouvir(ouvinte);
        this.m = new ArtefatosModelo(ArtefatosClienteEstado.view(), ArtefatosClienteEstado.catalogo());
        refazerLista();
        // aberto stays set across re-inits, so the entry slide and the initial action 0 request
        // happen once per screen instance.
        if (aberto == 0L) {
            aberto = agora();
            ArtefatosClienteEstado.enviar((byte) 0, "", "");
        }
    }

    /**
     * Unregisters the state listener before the base removal, so later state changes no longer
     * rebuild this screen's model.
     */
    @Override
    public void m_7861_() {
        ArtefatosClienteEstado.pararDeOuvir(ouvinte);
        super.m_7861_();
    }

    /**
     * Monotonic milliseconds from System.nanoTime, unaffected by wall-clock changes. Every t0 and
     * every elapsed-time check in this class uses this clock.
     */
    private static long agora() {
        return System.nanoTime() / 1_000_000L;
    }

    /**
     * Clamps to [0, 1]. Animation progress ratios use it so that values before the start or after
     * the end hold at the edges.
     */
    private static float clamp01(double v) {
        return (float) Math.max(0.0, Math.min(1.0, v));
    }

    /**
     * Ease-out curve 1 - (1 - t)^3 on t clamped to [0, 1]. For t = 0.5, u = 0.5 and the result is
     * 1 - 0.125 = 0.875, so motion is quick at first and settles exactly at 1.
     */
    private static float cubicOut(double t) {
        t = Math.max(0.0, Math.min(1.0, t));
        double u = 1.0 - t;
        return (float) (1.0 - u * u * u);
    }

    /**
     * User config reduced-motion flag. When true, the entry slides, lifts, scan line and slot
     * rings are skipped or reduced.
     */
    private static boolean reduzido() {
        return ConfigManager.getUserConfig().isChampionsReducedMotion();
    }

    /**
     * Resolves a translatable key with arguments to plain text; package-private.
     */
    static String t(String chave, Object... args) {
        return Component.m_237110_(chave, args).getString();
    }

    /**
     * True when the active language has the key. The nome* helpers and several optional texts
     * check it before translating.
     */
    static boolean tem(String chave) {
        return Language.m_128107_().m_6722_(chave);
    }

    /**
     * Measures a string once and caches the result. The whole cache is dropped once it passes 6000
     * entries. Null or empty text measures 0, and other text is passed through
     * ChampionsMenuTheme.clean before the font measures it.
     */
    private int largura(String txt) {
        if (larguras.size() > 6000) larguras.clear();
        Integer v = larguras.get(txt);
        if (v == null) larguras.put(txt, v = txt == null || txt.isEmpty() ? 0 : f_96547_.m_92852_(ChampionsMenuTheme.clean(Component.m_237113_(txt))));
        return v;
    }

    /**
     * Fits text into a pixel width with ChampionsMenuTheme.fit; null is treated as an empty
     * string.
     */
    private String caber(String txt, int largura) {
        return ChampionsMenuTheme.fit(f_96547_, Component.m_237113_(txt == null ? "" : txt), largura).getString();
    }

    /**
     * Frame-rate independent easing toward alvo. A key seen for the first time starts at alvo, so
     * nothing animates on first sight. At dt 0.016 and vel 18, the step is 1 - e^-0.288 ≈ 0.25, so
     * 0 moves to 0.25 toward 1. It snaps to alvo within 0.002.
     */
    private float anim(String chave, float alvo, float dt, float vel) {
        Float atual = anims.get(chave);
        float v = atual == null ? alvo : atual;
        v += (alvo - v) * (float) (1.0 - Math.exp(-dt * vel));
        if (Math.abs(v - alvo) < 0.002f) v = alvo;
        anims.put(chave, v);
        return v;
    }

    private static void som(RegistryObject<SoundEvent> s) {
        LinhagemGuias.som(s.get());
    }

    /**
     * Ready only when a model exists and the model itself reports ready; the grid list, layout
     * counts and key handling all wait for this.
     */
    private boolean pronto() {
        return m != null && m.pronto();
    }

    private ArtefatosClienteEstado.PecaView selecionada() {
        return m == null ? null : m.peca(sel);
    }

    /**
     * Localised name with the raw id as fallback when no translation exists. The three helpers
     * below follow the same pattern for sets, rarities and stats.
     */
    private String nomeTipo(String id) {
        return tem("artefatos.tipo." + id) ? t("artefatos.tipo." + id) : id;
    }

    private String nomeConjunto(String id) {
        return tem("artefatos.conjunto." + id) ? t("artefatos.conjunto." + id) : id;
    }

    private String nomeRaridade(String id) {
        return tem("artefatos.raridade." + id) ? t("artefatos.raridade." + id) : id;
    }

    private String nomeStat(String id) {
        return tem("artefatos.stat." + id) ? t("artefatos.stat." + id) : id;
    }

    /**
     * True only when the view says the player is in combat and the catalog limits enable the
     * combat lock. botoesDe then disables the principal button with the em_combate reason.
     */
    private boolean bloqueioCombate() {
        return m != null && m.v != null && m.v.emCombate()
                && m.cat.limites() != null && m.cat.limites().bloquearEmCombate();
    }

    /**
     * Snapshot of the current filter fields. Set.copyOf gives an immutable copy, so later rarity
     * toggles do not change a filter already handed to the model.
     */
    private ArtefatosModelo.Filtro filtro() {
        return new ArtefatosModelo.Filtro(familia, tipo, conjunto, Set.copyOf(ocultas), ordem);
    }

    /**
     * Empty while the model is not ready. Clears the selection when the selected uuid no longer
     * resolves in the model, so direita never shows a vanished piece.
     */
    private void refazerLista() {
        lista = pronto() ? m.filtrar(filtro()) : List.of();
        if (sel != null && m != null && m.peca(sel) == null) sel = null;
    }

    /**
     * State listener. It keeps the old view and model, builds a new model, and if a new view
     * arrived, settles the pending request and checks for passives that just activated before
     * refreshing the list.
     */
    private void aoMudar() {
        ArtefatosClienteEstado.View anterior = m == null ? null : m.v;
        ArtefatosModelo antigo = m;
        m = new ArtefatosModelo(ArtefatosClienteEstado.view(), ArtefatosClienteEstado.catalogo());
        ArtefatosClienteEstado.View atual = m.v;
        // Only a different view object counts as news; the same instance means nothing changed, so
        // a result is not consumed twice.
        if (atual != null && atual != anterior) {
            ArtefatosClienteEstado.Resultado res = atual.resultado();
            // A result settles the pending request only when its action byte matches. Code 0 is
            // success, any other code is failure, and either way the request is cleared so new
            // actions are accepted.
            if (pendente != null && res != null && res.acao() == pendente.acao) {
                if (res.codigo() == 0) sucesso(pendente, antigo, atual);
                else falha(res);
                pendente = null;
            }
            // Compares each set's passive flag with the previous view, skipped on the first view.
            // A set turning on raises the desperto banner; if several turn on in one update, the
            // last one iterated wins.
            if (anterior != null && atual.conjuntos() != null) {
                for (ArtefatosClienteEstado.ConjuntoView c : atual.conjuntos().values()) {
                    ArtefatosClienteEstado.ConjuntoView antes = anterior.conjuntos() == null
                            ? null : anterior.conjuntos().get(c.id());
                    if (c.passivaAtiva() && (antes == null || !antes.passivaAtiva())) {
                        desperto = new Evento("desperto", null, null, nomeConjunto(c.id()),
                                m.corConjunto(c.id()), agora());
                    }
                }
            }
        }
        refazerLista();
    }

    /**
     * Turns a confirmed action into feedback. The piece is looked up in the new model, so its
     * level, lock state and colours are post-action values. A missing piece, as after dismantling,
     * falls back to a fixed colour.
     */
    private void sucesso(Pendente pend, ArtefatosModelo antes,
                         ArtefatosClienteEstado.View novo) {
        long agora = agora();
        ArtefatosClienteEstado.PecaView peca = m.peca(pend.peca);
        int cor = peca == null ? -1325720 : m.corConjunto(peca.conjunto());
        // Action bytes follow acaoDe and the ArtefatosScreen click handlers: 1 equip, 2 remove, 3
        // evolve, 4 reveal, 5 reroll, 6 dismantle, 7 lock toggle. Other codes only play a sound.
        switch (pend.acao) {
            case 1 -> {
                // Equip events use the piece's type as the slot id, which is also the slot id
                // passed to equipadaNo, so the ring in slot() and the label in eventos find the
                // slot just filled.
                eventos.add(new Evento("slot", pend.peca, peca == null ? pend.slot : peca.tipo(),
                        t("artefatos.ui.feedback.equipada"), cor, agora));
                som(MainSounds.CONFIRM_MENU);
            }
            case 2 -> {
                eventos.add(new Evento("slot", pend.peca, pend.slot,
                        t("artefatos.ui.feedback.removida"), -7561812, agora));
                som(MainSounds.PIP_MENU);
            }
            case 3 -> {
                eventos.add(new Evento("nivel", pend.peca, null,
                        t("artefatos.ui.feedback.evoluida", peca == null ? "" : peca.nivel()),
                        peca == null ? -1325720 : m.corRaridade(peca.raridade()), agora));
                som(MainSounds.CONFIRM_MENU);
            }
            case 4 -> {
                eventos.add(new Evento("revela", pend.peca, null,
                        t("artefatos.ui.feedback.revelada"), -7024670, agora));
                som(MainSounds.CONFIRM_MENU);
            }
            case 5 -> {
                eventos.add(new Evento("rerrola", pend.peca, null,
                        t("artefatos.ui.feedback.rerrolada"), cor, agora));
                som(MainSounds.CONFIRM_MENU);
            }
            case 6 -> {
                // The gain is the fragment difference between the old and new views, floored at 0.
                // For example, 1200 before and 1450 after gives "250" in the message.
                long ganho = antes == null || antes.v == null ? 0 : Math.max(0, novo.fragmentos() - antes.v.fragmentos());
                eventos.add(new Evento("fragmentos", null, null,
                        t("artefatos.ui.feedback.desmontada", formatar(ganho)), -1325720, agora));
                som(MainSounds.CONFIRM_MENU);
            }
            case 7 -> {
                // Reads the lock flag after the toggle, so a piece that is now locked shows the
                // "travada" text.
                boolean trava = peca != null && peca.bloqueada();
                eventos.add(new Evento("trava", pend.peca, null,
                        t(trava ? "artefatos.ui.feedback.travada" : "artefatos.ui.feedback.destravada"),
                        -7561812, agora));
                som(MainSounds.PIP_MENU);
            }
            default -> som(MainSounds.PIP_MENU);
        }
        // For equip, remove and evolve, diffs every stat total over the union of old and new keys.
        // A TreeSet keeps the order alphabetical by id. Changes over 1e-6 are formatted and joined
        // with " · "; for example, one total going from 10 to 14 yields a single entry formatted
        // from 4.
        if (antes != null && antes.v != null
                && (pend.acao == 1 || pend.acao == 2 || pend.acao == 3)) {
            bonusResumo = null;
            bonusResumoT = LONGE;
            List<String> ds = new ArrayList<>();
            TreeSet<String> tot0 = new TreeSet<>();
            tot0.addAll(antes.v.totais().keySet());
            tot0.addAll(novo.totais().keySet());
            for (String s : tot0) {
                double d = novo.totais().getOrDefault(s, 0.0)
                        - antes.v.totais().getOrDefault(s, 0.0);
                if (Math.abs(d) > 1e-6) {
                    ds.add(nomeStat(s) + " " + m.valor(s, d));
                }
            }
            // A non-empty summary replaces any toast text. With no net change the summary stays
            // cleared and any toast keeps showing.
            if (!ds.isEmpty()) {
                bonusResumo = String.join(" · ", ds);
                bonusResumoT = agora;
                toastTxt = null;
            }
        }
    }

    /**
     * Builds "artefatos.resultado.<id>", using ArtefatosIds.resultado on the numeric code when the
     * result has no id. If that key has no translation, the generic "invalido" text is shown
     * instead.
     */
    private void falha(ArtefatosClienteEstado.Resultado res) {
        String chave = "artefatos.resultado." + (res.id() == null
                ? ArtefatosIds.resultado(res.codigo()) : res.id());
        aviso(tem(chave) ? t(chave) : t("artefatos.resultado.invalido"));
        som(MainSounds.PIP_MENU);
    }

    private void aviso(String txt) {
        toastTxt = txt;
        toastT = agora();
    }

    /**
     * Does nothing while a request is pending, which also absorbs repeated clicks. The pending
     * slot is the piece's current slot when equipped, otherwise its type, so feedback lands where
     * the piece is or will be.
     */
    private void enviar(byte acao, ArtefatosClienteEstado.PecaView peca, String arg) {
        if (pendente != null) return;
        pendente = new Pendente(acao, peca == null ? "" : peca.uuid(),
                peca == null ? "" : (m.equipada(peca) ? peca.slot() : peca.tipo()), agora());
        // Desmontar leva a peça no argumento em vez do primeiro campo.
        ArtefatosClienteEstado.enviar(acao, acao == 6 || peca == null ? "" : peca.uuid(),
                acao == 6 && peca != null ? peca.uuid() : arg);
    }

    /**
     * Groups thousands with dots: Locale.ROOT gives "1,234,567" for 1234567, and the replace turns
     * it into "1.234.567".
     */
    private static String formatar(long v) {
        return String.format(Locale.ROOT, "%,d", v).replace(',', '.');
    }

    @Override
    public void m_88315_(GuiGraphics g, int mx, int my, float pt) {
        // Mouse converted to UI coordinates once; all drawing and hit testing below use UI space.
        int uiX = (int) Math.round(toUiX(mx)), uiY = (int) Math.round(toUiY(my));
        // Com hover de auditoria ativo, a posição do cursor vem dela, já em coordenadas de UI.
        int mxDraw = auditHover != null ? auditMx : uiX;
        int myDraw = auditHover != null ? auditMy : uiY;
        beginUiScale(g);
        W = this.getUiWidth();
        H = this.getUiHeight();
        long agora = agora();
        // Frame delta in seconds: 0 on the first frame and capped at 0.05, so a stall does not
        // make eased values jump. A 200 ms hitch counts as 50 ms.
        float dt = ultimo == 0 ? 0f : Math.min(0.05f, Math.max(0f, (agora - ultimo) / 1000f));
        ultimo = agora;
        // Any cursor movement leaves keyboard mode, which hides the keyboard-only focus rings on
        // slots, cells and buttons.
        if (mxDraw != ultimoMx || myDraw != ultimoMy) {
            teclado = false;
            ultimoMx = mxDraw;
            ultimoMy = myDraw;
        }
        // Expiry of timed state: a request with no result for 5 s is given up, a confirmation
        // lapses after 3 s, and events vanish after 1.4 s.
        if (pendente != null && agora - pendente.t0 > 5000) pendente = null;
        if (confirmando != null && agora - confirmando.t0 > 3000) confirmando = null;
        eventos.removeIf(e -> agora - e.t0 > 1400);
        boolean red = reduzido();
        LinhagemPincel p = new LinhagemPincel(g, getUiScale());
        // The layout is rebuilt every frame from the current size and model counts, so resizing or
        // catalog changes need no extra bookkeeping.
        R = ArtefatosLayout.calcular(W, H, entrada());
        // Eases each scroll value toward its target. At 60 fps, dt * 18 = 0.3, so each frame
        // covers about 1 - e^-0.3 ≈ 26% of the remaining distance.
        rolGrade += (rolGradeAlvo - rolGrade) * (float) (1.0 - Math.exp(-dt * 18.0));
        rolCorpo += (rolCorpoAlvo - rolCorpo) * (float) (1.0 - Math.exp(-dt * 18.0));
        rolChips += (rolChipsAlvo - rolChips) * (float) (1.0 - Math.exp(-dt * 18.0));
        // Hover is computed before this frame draws, so the chip and cell rectangles it tests are
        // those stored by the previous frame. An audit hover overrides it, and during menu
        // transitions nothing is hovered.
        hover = auditHover != null ? auditHover : isMenuTransitioning() ? null : alvoEm(mxDraw, myDraw);
        paineis(g);
        // Shows the loading or disabled message until the model is ready and the view is active;
        // panels and headers are drawn either way.
        if (!pronto() || !m.v.ativo()) {
            aguardando(p);
        } else {
            cabecalhoDireito(p, agora, dt);
            // The three columns slide in 6 px with staggered delays of 40, 90 and 140 ms after
            // opening.
            desliza(p, agora, 0, 6, 40, red, () -> esquerda(p, g, agora, dt, mxDraw, myDraw, red));
            desliza(p, agora, 0, 6, 90, red, () -> centro(p, g, agora, dt));
            desliza(p, agora, 0, 6, 140, red, () -> direita(p, g, agora, dt));
            eventos(p, agora, red);
            if (desperto != null) {
                acima(g, () -> tituloDesperto(p, agora, red));
            }
        }
        // Hints and the base screen draw after the panels. Toast, summary and tooltip follow on
        // raised z so they sit above everything.
        dicas(p);
        super.m_88315_(g, mxDraw, myDraw, pt);
        // Only one overlay at a time: a live toast (2600 ms) wins over the stat summary (3400 ms).
        if (toastTxt != null && agora - toastT < 2600) {
            acima(g, () -> toast(p, agora));
        } else if (bonusResumo != null && agora - bonusResumoT < 3400) {
            acima(g, () -> resumoAplicado(p, agora));
        }
        if (pronto() && m.v.ativo() && !isMenuTransitioning()) {
            dicaFlutuante(g, mxDraw, myDraw);
        }
        endUiScale(g);
    }

    /**
     * Layout input: the width function, an ornamental flag per visual slot, counts of types,
     * rarities, sets and active sets (all 0 until ready), and the labels whose widths the layout
     * must fit.
     */
    private ArtefatosLayout.Entrada entrada() {
        ArtefatosLayout.Entrada e = new ArtefatosLayout.Entrada();
        e.largura = this::largura;
        List<ArtefatosClienteEstado.SlotDef> vis = pronto() ? m.slotsVisuais : List.of();
        e.slotsOrnamentais = new boolean[vis.size()];
        for (int i = 0; i < vis.size(); i++) {
            e.slotsOrnamentais[i] = "ornamental".equals(vis.get(i).familia());
        }
        e.tipos = pronto() ? m.slots().size() : 0;
        e.raridades = pronto() ? m.raridades().size() : 0;
        e.conjuntos = pronto() ? m.conjuntos().size() : 0;
        e.ativos = pronto() ? m.ativos().size() : 0;
        e.familias = new String[]{t("artefatos.ui.filtro.todas"), t("artefatos.ui.filtro.escolas"),
                t("artefatos.ui.filtro.reliquias")};
        e.ordenar = t("artefatos.ui.ordenar." + ArtefatosModelo.ORDENS[ordem]);
        return e;
    }

    /**
     * Draws r 400 units closer in z. The pop in finally keeps the pose stack balanced even if
     * drawing throws.
     */
    private static void acima(GuiGraphics g, Runnable r) {
        g.m_280168_().m_85836_();
        g.m_280168_().m_252880_(0, 0, 400);
        try {
            r.run();
        } finally {
            g.m_280168_().m_85849_();
        }
    }

    /**
     * Entry animation: alpha and offset follow cubicOut over 280 ms, starting atraso ms after
     * opening. With dy 6 and t 0.5, alpha is 0.875 and the shift is round(6 * 0.125) = 1 px.
     * Reduced motion jumps straight to t = 1.
     */
    private void desliza(LinhagemPincel p, long agora, int dx, int dy, int atraso,
                         boolean red, Runnable r) {
        float t = red ? 1f : cubicOut((agora - aberto - atraso) / 280.0);
        p.comAlfa(t, () -> p.desloca(Math.round(dx * (1.0f - t)), Math.round(dy * (1.0f - t)), r));
    }

    /**
     * Panel frames and headers. The left stage's side height is its part below the floor line, at
     * least 17. Two 1-pixel rules sit just above the active-sets list and the right footer.
     */
    private void paineis(GuiGraphics g) {
        int[] e = R.esquerda;
        int[] c = R.centro;
        int[] d = R.direita;
        int laterais = Math.max(17, e[1] + e[3] - R.chao);
        ChampionsMenuTheme.stage(g, e[0], e[1], e[2], e[3], laterais);
        ChampionsMenuTheme.panel(g, c[0], c[1], c[2], c[3]);
        ChampionsMenuTheme.panel(g, d[0], d[1], d[2], d[3]);
        for (int[] cab : new int[][]{R.cabEsq, R.cabCentro, R.cabDir}) {
            ChampionsMenuTheme.header(g, cab[0], cab[1], cab[2], cab[3]);
        }
        g.m_280509_(e[0] + 10, R.listaAtivos[1] - 15,
                e[0] + e[2] - 10, R.listaAtivos[1] - 14, 1349237961);
        g.m_280509_(d[0] + 10, R.rodapeDir[1] - 5,
                d[0] + d[2] - 10, R.rodapeDir[1] - 4, 1349237961);
    }

    /**
     * Header text sits 6 px down in headers at least 20 tall and 4 px down in shorter ones, fitted
     * to the given width.
     */
    private void tituloPainel(LinhagemPincel p, int[] cab, String txt, int larg, int cor) {
        int y = cab[1];
        int ys = cab[3] >= 20 ? 6 : 4;
        p.texto(caber(txt, larg), cab[0] + 4, y + ys, cor, true, 0);
    }

    /**
     * Placeholder state: the three panel titles plus a centred message in the middle panel.
     */
    private void aguardando(LinhagemPincel p) {
        tituloPainel(p, R.cabEsq, t("artefatos.ui.painel.equipamento"), R.cabEsq[2] - 8, -1774093);
        tituloPainel(p, R.cabCentro, t("artefatos.ui.painel.colecao"), R.cabCentro[2] - 8, -1774093);
        tituloPainel(p, R.cabDir, t("artefatos.ui.painel.detalhe"), R.cabDir[2] - 8, -1774093);
        // "desativado" is shown only when a view exists and reports inactive; otherwise the screen
        // is still loading.
        String txt = t(m != null && m.v != null && !m.v.ativo()
                ? "artefatos.ui.desativado" : "artefatos.ui.carregando");
        int[] c = R.centro;
        List<String> linhas = ArtefatosLayout.quebrar(this::largura, txt, c[2] - 24);
        for (int i = 0; i < linhas.size(); i++) {
            // Vertically centres the wrapped block at 10 px per line. Two lines sit at -14 and -4
            // around the panel middle.
            p.texto(linhas.get(i), c[0] + c[2] / 2, c[1] + c[3] / 2 - 4 + i * 10 - linhas.size() * 5,
                    -7561812, true, 1);
        }
    }

    // --- Header strip ---
    private void cabecalhoDireito(LinhagemPincel p, long agora, float dt) {
        // Right-aligns the fragment count at W - 70 with the coin icon 14 px before it, and stores
        // that area in rFragmentos for hover and event placement.
        int ref = W - 70;
        int y = 30;
        String frag = formatar(m.v.fragmentos());
        int fw = largura(frag);
        int fx = ref - fw - 14;
        rFragmentos = new int[]{fx, y - 2, (ref - fx), 12};
        ArtefatosIcones.desenhar(p.g, ArtefatosIcones.moeda("fragmentos"), fx, y - 2, 11f, p.ga);
        p.texto(frag, ref - fw, y, -1774093, true, 0);
        // Pílula da recompensa preferida: usa o texto mais longo que cabe no espaço livre à esquerda.
        String pConj = m.v.preferenciaConjunto();
        String pTipo = m.v.preferenciaTipo();
        // No preferred set means "any". The type is appended only when a set is chosen and the
        // type is non-empty.
        boolean qualquer = pConj == null || pConj.isEmpty();
        String recomp = qualquer
                ? t("artefatos.ui.recompensa.qualquer")
                : nomeConjunto(pConj) + (pTipo == null || pTipo.isEmpty() ? "" : " · " + nomeTipo(pTipo));
        String tit = t("artefatos.ui.recompensa.titulo");
        int limite = fx - 14;
        int esquerdaPropria = W / 2 + 10;
        String txt = null;
        int wTxt = 0;
        // Tries candidates from longest to shortest: title plus reward, reward, set name, then an
        // icon-only pill. Width adds 26 px for icon and padding, or 16 when empty. The first one
        // fitting between W/2 + 10 and fx - 14 is used; at W 800 with a 20 px count, that space is
        // 682 - 410 = 272 px.
        for (String cand : new String[]{tit + "  " + recomp, recomp, qualquer ? "" : nomeConjunto(pConj), ""}) {
            int wc = largura(cand) + (cand.isEmpty() ? 16 : 26);
            if (wc <= limite - esquerdaPropria) {
                txt = cand;
                wTxt = wc;
                break;
            }
        }
        // When even the icon-only pill does not fit, the hit rectangle is cleared so the pill can
        // be neither hovered nor clicked.
        if (txt == null) {
            chipRecompensa = null;
            return;
        }
        int rx = limite - wTxt;
        chipRecompensa = new int[]{rx, y - 2, wTxt, 12};
        // The hover value raises the plate and ring opacity and blends the text toward the bright
        // colour.
        float hov = anim("recompensa", "recompensa".equals(hover) ? 1f : 0f, dt, 18f);
        p.plate(rx, y - 2, wTxt, 12, 3, LinhagemPincel.alpha(-1325720, 0.10f + 0.08f * hov));
        p.focusRing(rx, y - 2, wTxt, 12, 3, LinhagemPincel.alpha(-1325720, 0.40f + 0.45f * hov));
        if (!qualquer) {
            ArtefatosIcones.desenhar(p.g, ArtefatosIcones.conjunto(pConj, m.familia(pConj), true),
                    rx + 4, y - 1, 10f, p.ga);
        } else {
            p.losango(rx + 5, y + 1, 5, -1325720);
        }
        p.texto(txt, rx + 18, y,
                LinhagemPincel.mix(LinhagemPincel.clarear(-1325720, 0.25f), -1774093, 0.35f * hov),
                true, 0);
    }

    // --- Esquerda ---
    private void esquerda(LinhagemPincel p, GuiGraphics g, long agora, float dt,
                          int mx, int my, boolean red) {
        int[] e = R.esquerda;
        // Header count is equipped pieces over slot definitions, right-aligned. The title is
        // narrowed by that count's width plus 16 px.
        String cabTxt = (m.v.equipadas() == null ? 0 : m.v.equipadas().size()) + "/" + m.slots().size();
        tituloPainel(p, R.cabEsq, t("artefatos.ui.painel.equipamento"),
                R.cabEsq[2] - 16 - largura(cabTxt), -1774093);
        p.texto(cabTxt, R.cabEsq[0] + R.cabEsq[2] - 5, R.cabEsq[1] + (R.cabEsq[3] >= 20 ? 6 : 4),
                -7561812, false, 2);
        // Hologram and character first, slot tiles over them, then the active-sets list below.
        holograma(p, g, agora, mx, my, red);
        List<ArtefatosClienteEstado.SlotDef> vis = m.slotsVisuais;
        // Stops at whichever is shorter, visual slots or layout rectangles, so extra slots are not
        // drawn rather than indexed past R.slots.
        for (int i = 0; i < vis.size() && i < R.slots.length; i++) {
            slot(p, g, vis.get(i), R.slots[i], i, agora, dt, red);
        }
        ativos(p, g, dt);
    }

    /**
     * Model scale from the stage size, clamped to 10..66 before the base adjustment. For example,
     * a stage 150 px above the floor with width 80 gives round(140 / 2.05) = 68 and round(80 /
     * 0.95) = 84, so min 68 is clamped to 66.
     */
    private int escalaModelo() {
        int[] pal = R.palco;
        int porAltura = Math.round((R.chao - pal[1] - 10) / 2.05f);
        int porLargura = Math.round(pal[2] / 0.95f);
        return getAdjustedModelScale(Math.max(10, Math.min(66, Math.min(porAltura, porLargura))));
    }

    /**
     * Draws the stage glow tinted by the first active set, the equip flash, a scan line, the
     * clipped character, and elbow lines joining each slot to its anchor on the model.
     */
    private void holograma(LinhagemPincel p, GuiGraphics g, long agora, int mx, int my, boolean red) {
        int[] e = R.esquerda;
        int[] pal = R.palco;
        int cx = pal[0] + pal[2] / 2;
        int chao = R.chao;
        int s = escalaModelo();
        List<ArtefatosClienteEstado.ConjuntoView> at = m.ativos();
        int cor = at.isEmpty() ? -1325720
                : m.corConjunto(at.get(0).id());
        // Glow strength: 0.45 with no active set, 0.7 when the first set is active without its
        // passive, 1 when its passive is on.
        float vig = at.isEmpty() ? 0.45f
                : (at.get(0).passivaAtiva() ? 1f : 0.7f);
        p.halo(cx, chao - s * 0.9f, pal[2] * 0.42f, s * 1.05f, cor, 0.16f * vig);
        p.halo(cx, chao, pal[2] * 0.48f, 6f, cor, 0.42f * vig);
        p.fill(cx - pal[2] / 3, chao, cx + pal[2] / 3, chao + 1,
                LinhagemPincel.alpha(cor, 0.5f * vig + 0.1f));
        // Equipar ilumina o palco do holograma por um instante.
        for (Evento ev : eventos) {
            // Only equip slot events flash the stage. Removal events are created with this same
            // colour value in sucesso and are skipped.
            if (!ev.tipo().equals("slot") || ev.cor() == -7561812) continue;
            double t = (agora - ev.t0()) / 1000.0;
            // Ramps in over 0.12 s, then fades over 0.7 s. At t 0.06 the alpha is 0.5, and at t
            // 0.47 it is 1 - 0.5 = 0.5.
            float a = t < 0.12 ? (float) (t / 0.12) : 1f - clamp01((t - 0.12) / 0.7);
            if (a > 0f) {
                p.plate(e[0] + 1, e[1] + 1, e[2] - 2, chao - e[1] + 2, 3,
                        LinhagemPincel.alpha(ev.cor(), (red ? 0.08f : 0.13f) * a));
            }
        }
        // The scan line rises from the floor toward the stage top once every 3600 ms; it is
        // skipped with reduced motion.
        if (!red) {
            int ay = chao - (int) Math.round((agora % 3600) / 3600.0 * (chao - pal[1] - 6));
            p.fill(pal[0] + 4, ay, pal[0] + pal[2] - 4, ay + 1,
                    LinhagemPincel.alpha(cor, 0.07f));
        }
        // The character is clipped to the left panel interior so the model cannot spill over other
        // panels.
        p.recorte(e[0] + 1, e[1] + 1, e[2] - 2, e[3] - 2,
                () -> personagem(g, cx, chao, s, mx, my));
        // Âncoras no personagem + linha de ligação até o slot em 2D.
        List<ArtefatosClienteEstado.SlotDef> vis = m.slotsVisuais;
        for (int i = 0; i < vis.size() && i < R.slots.length; i++) {
            int[] sb = R.slots[i];
            // Anchor {height, horizontal offset} in model-scale units. Unknown slot ids default to
            // height 1.0 and offset 0.15.
            double[] a = ArtefatosModelo.ANCORAS.getOrDefault(vis.get(i).id(), new double[]{1.0, 0.15});
            boolean esq = sb[0] + sb[2] / 2 < cx;
            // The anchor goes to the side the slot is on, decided by the slot centre against cx.
            // Only the offset's magnitude is used, so its sign in ANCORAS does not matter.
            int ax = cx + (int) Math.round(Math.abs(a[1]) * s * (esq ? -1 : 1));
            int ay = chao - (int) Math.round(a[0] * s);
            int ex = esq ? sb[0] + sb[2] + 2 : sb[0] - 2;
            int ey = sb[1] + sb[3] / 2;
            ArtefatosClienteEstado.PecaView p0 = m.equipadaNo(vis.get(i).id());
            int cor0 = p0 == null ? LinhagemPincel.alpha(-7561812, 0.18f)
                    : LinhagemPincel.alpha(m.corConjunto(p0.conjunto()), 0.42f);
            // The vertical part of the elbow runs at least 4 px from the anchor and 6 px from the
            // slot, on the slot's side.
            int jog = esq ? Math.min(ax - 4, ex + 6) : Math.max(ax + 4, ex - 6);
            if (esq) {
                p.fill(ex, ey, jog, ey + 1, cor0);
            } else {
                p.fill(jog, ey, ex, ey + 1, cor0);
            }
            p.fill(jog, Math.min(ey, ay), jog + 1, Math.max(ey, ay) + 1, cor0);
            if (esq) {
                p.fill(jog, ay, ax, ay + 1, cor0);
            } else {
                p.fill(ax, ay, jog, ay + 1, cor0);
            }
            // A 3x3 dot marks the anchor, bright in the set colour when a piece is equipped there.
            p.fill(ax - 1, ay - 1, ax + 2, ay + 2, p0 == null
                    ? LinhagemPincel.alpha(-7561812, 0.3f)
                    : LinhagemPincel.alpha(m.corConjunto(p0.conjunto()), 0.85f));
        }
    }

    /**
     * Draws the local player facing the cursor. It temporarily overwrites the body, head, yaw and
     * pitch rotations, then renders through InventoryScreen's entity renderer. It returns without
     * drawing when there is no player.
     */
    private void personagem(GuiGraphics g, int cx, int chao, int s, float mx, float my) {
        LivingEntity ent = Minecraft.m_91087_().f_91074_;
        if (ent == null) return;
        // Angles grow with cursor distance but saturate through atan. A cursor 40 px left of
        // centre gives atan(1) ≈ 0.785, so body yaw is 180 + 15.7 and view yaw is 180 + 31.4
        // degrees.
        float anguloY = (float) Math.atan((chao - s - my) / 40F);
        float anguloX = (float) Math.atan((cx - mx) / 40F);
        Quaternionf postura = new Quaternionf().rotateZ((float) Math.PI);
        Quaternionf cabeca = new Quaternionf().rotateX(anguloY * 20F * ((float) Math.PI / 180F));
        postura.mul(cabeca);
        // Saves the real rotations, which are restored in finally; otherwise the in-world player
        // would keep the menu pose.
        float corpoAnt = ent.f_20883_, rotAnt = ent.m_146908_(), antX = ent.m_146909_();
        float cabO = ent.f_20886_, cabP = ent.f_20885_;
        ent.f_20883_ = 180F + anguloX * 20F;
        ent.m_146922_(180F + anguloX * 40F);
        ent.m_146926_(-anguloY * 20F);
        ent.f_20885_ = ent.m_146908_();
        ent.f_20886_ = ent.m_146908_();
        g.m_280168_().m_85836_();
        // The model is pushed forward 150 in z so it draws over the stage; slot labels use acima's
        // 400 to stay above it.
        g.m_280168_().m_85837_(0, 0, 150);
        try {
            MenuFadeContext.runOpaque(() ->
                    InventoryScreen.m_280432_(g, cx, chao, s, postura, cabeca, ent));
        } finally {
            g.m_280168_().m_85849_();
            ent.f_20883_ = corpoAnt;
            ent.m_146922_(rotAnt);
            ent.m_146926_(antX);
            ent.f_20886_ = cabO;
            ent.f_20885_ = cabP;
        }
    }

    /**
     * One slot tile. A filled slot shows the piece tile with its level and reveal marker; an empty
     * one shows a dim generic icon and a plus when the bag holds pieces of that type. Rings then
     * mark ornamental slots, selection, hover and recent equip or remove events.
     */
    private void slot(LinhagemPincel p, GuiGraphics g, ArtefatosClienteEstado.SlotDef def,
                      int[] sb, int i, long agora, float dt, boolean red) {
        String chave = "slot:" + def.id();
        ArtefatosClienteEstado.PecaView pec = m.equipadaNo(def.id());
        boolean orn = "ornamental".equals(def.familia());
        // A filled slot is selected when its piece is the selected piece; an empty slot is
        // selected when it is slotSel.
        boolean selecionado = pec != null ? pec.uuid().equals(sel) : def.id().equals(slotSel);
        // Keyboard focus applies only in the slots zone and when this slot matches focoSlot's
        // clamped index.
        boolean foco = teclado && zona == Z_SLOTS && chave.equals(focoSlot());
        float hov = anim(chave, chave.equals(hover) || foco ? 1f : 0f, dt, 18f);
        int x = sb[0], y = sb[1], l = sb[2];
        int r = orn ? 5 : 4;
        if (pec != null) {
            int cor = m.corRaridade(pec.raridade());
            if (selecionado) p.halo(x + l / 2f, y + l / 2f, l * 0.9f, l * 0.9f, cor, 0.22f);
            ArtefatosIcones.pecaNoLadrilho(g, pec.conjunto(), m.familia(pec.conjunto()),
                    pec.tipo(), pec.raridade(), cor, x, y, l, true, p.ga);
            p.texto(String.valueOf(pec.nivel()), x + l - 2, y + l - 9, -1774093, true, 2);
            if (pec.revelacoesDisponiveis() > 0) {
                p.losango(x + l - 6, y + 1, 5, -7024670);
            }
        } else {
            p.plate(x, y, l, l, r, LinhagemPincel.mix(-804185565, -535221961, hov));
            ArtefatosIcones.desenhar(g, ArtefatosIcones.pecaGenerica(def.id(), false),
                    x + l * 0.14f, y + l * 0.14f, l * 0.72f, 0.42f * p.ga);
            // The plus sign is drawn from two crossing 1 px fills, shown only when the bag holds
            // at least one piece of this slot's type.
            int doTipo = m.naBolsaDoTipo(def.id());
            if (doTipo > 0) {
                int ic = LinhagemPincel.alpha(-1325720, 0.75f + 0.25f * hov);
                p.fill(x + l - 7, y + 3, x + l - 6, y + 8, ic);
                p.fill(x + l - 9, y + 5, x + l - 4, y + 6, ic);
            }
        }
        p.focusRing(x, y, l, l, r, pec == null
                ? LinhagemPincel.alpha(-12429982, 0.8f)
                : LinhagemPincel.alpha(LinhagemPincel.clarear(m.corRaridade(pec.raridade()), 0.1f), 0.9f));
        // Ornamental slots get an extra outer ring, brighter when filled.
        if (orn) {
            p.focusRing(x - 2, y - 2, l + 4, l + 4, r + 1,
                    LinhagemPincel.alpha(-1325720, pec == null ? 0.25f : 0.55f));
        }
        if (selecionado) {
            int off = orn ? 4 : 2;
            p.focusRing(x - off, y - off, l + 2 * off, l + 2 * off, r + 1,
                    LinhagemPincel.alpha(LinhagemPincel.clarear(-1325720, 0.3f), 0.95f));
        } else if (hov > 0.01f) {
            p.focusRing(x - 2, y - 2, l + 4, l + 4, r + 1, LinhagemPincel.alpha(-1774093, 0.6f * hov));
        }
        // Anel que se expande no slot ao equipar ou remover.
        for (Evento ev : eventos) {
            // The ring expands to 10 px over 520 ms along cubicOut while fading out, and is
            // skipped with reduced motion.
            if (!ev.tipo().equals("slot") || !def.id().equals(ev.slot()) || red) continue;
            float t = clamp01((agora - ev.t0()) / 520.0);
            if (t > 0f && t < 1f) {
                int exp = Math.round(10f * cubicOut(t));
                p.somando(() -> p.focusRing(x - exp, y - exp, l + 2 * exp, l + 2 * exp, r + exp / 2,
                        LinhagemPincel.alpha(LinhagemPincel.clarear(ev.cor(), 0.3f), 0.8f * (1f - t))));
            }
        }
        // Labels hang below the tile on the slot's side of the left panel and are cut to half the
        // panel width minus 12.
        if (R.rotulosSlots) {
            boolean esq = x + l / 2 < R.esquerda[0] + R.esquerda[2] / 2;
            int maxRot = R.esquerda[2] / 2 - 12;
            String rot = caber(nomeTipo(def.id()), maxRot);
            int wr = largura(rot);
            int rx = esq ? x : x + l - wr;
            int centroPalco = R.palco[0] + R.palco[2] / 2;
            // Approximate half-width of the character, 0.42 of model scale, around the stage
            // centre; labels entering it get the backing plate.
            int meio = Math.round(escalaModelo() * 0.42f);
            // Rótulo que invade a área do personagem ganha fundo para continuar legível.
            boolean sobrepoe = esq ? rx + wr > centroPalco - meio : rx < centroPalco + meio;
            // Drawn raised so the labels stay above the character model, which is pushed to z 150.
            acima(g, () -> {
                if (sobrepoe) {
                    p.plate(rx - 2, y + l + 2, wr + 4, 10, 2, LinhagemPincel.alpha(725788, 0.82f));
                }
                p.texto(rot, esq ? x : x + l, y + l + 3,
                        selecionado ? LinhagemPincel.clarear(-1325720, 0.2f) : LinhagemPincel.alpha(-7561812, 0.9f),
                        false, esq ? 0 : 2);
            });
        }
    }

    /**
     * Maps focoAcao to a visual slot id, clamped to the valid range; null when there are no slots.
     */
    private String focoSlot() {
        List<ArtefatosClienteEstado.SlotDef> vis = m.slotsVisuais;
        return vis.isEmpty() ? null : "slot:" + vis.get(Math.max(0, Math.min(vis.size() - 1, focoAcao))).id();
    }

    /**
     * Active-sets list. With no active set it shows a wrapped hint, truncated to the lines that
     * fit the height.
     */
    private void ativos(LinhagemPincel p, GuiGraphics g, float dt) {
        int[] l = R.listaAtivos;
        p.texto(t("artefatos.ui.ativos.titulo"), l[0] + 2, l[1] - 11, -7561812);
        List<ArtefatosClienteEstado.ConjuntoView> at = m.ativos();
        if (at.isEmpty()) {
            List<String> q = ArtefatosLayout.quebrar(this::largura, t("artefatos.ui.ativos.dica"),
                    l[2] - 4);
            for (int i = 0; i < q.size() && (i + 1) * 10 <= l[3]; i++) {
                p.texto(q.get(i), l[0] + 2, l[1] + 1 + i * 10,
                        LinhagemPincel.alpha(-7561812, 0.75f));
            }
            return;
        }
        int lh = R.linhaAtivo;
        // Rows that fit, at least 1. When sets outnumber rows, the last row becomes "+N" for the
        // rest: 5 sets and 3 rows draw two sets and "+3".
        int max = Math.max(1, l[3] / lh);
        for (int i = 0; i < at.size() && i < max; i++) {
            ArtefatosClienteEstado.ConjuntoView c = at.get(i);
            boolean mais = i == max - 1 && at.size() > max;
            int y = l[1] + i * lh;
            if (mais) {
                p.texto("+" + (at.size() - max + 1), l[0] + 2, y + 1, -7561812);
                break;
            }
            String chv = "ativo:" + c.id();
            float hov = anim(chv, chv.equals(hover) ? 1f : 0f, dt, 18f);
            int cor = m.corConjunto(c.id());
            boolean mostraPassiva = c.passivaAtiva() || c.bonusAtivo();
            if (hov > 0.01f) {
                p.plate(l[0], y - 1, l[2], lh, 2, LinhagemPincel.alpha(-1774093, 0.05f * hov));
            }
            ArtefatosIcones.desenhar(g,
                    ArtefatosIcones.conjunto(c.id(), m.familia(c.id()), mostraPassiva),
                    l[0] + 1, y - 1, lh - 2, p.ga);
            // One pip per piece up to the larger threshold, each 3 px wide with a 1 px gap, so 4
            // pieces take 15 px.
            int max2 = Math.max(c.pecasPassiva(), c.pecasBonus());
            int wPips = max2 * 4 - 1;
            String status = c.passivaAtiva() ? t("artefatos.ui.conjunto.ativo")
                    : c.pecas() + "/" + max2;
            int wStat = largura(status);
            // Name width is what remains after the icon, pips and status text.
            int nomeWidth = l[2] - lh - 6 - wPips - 6 - wStat;
            p.texto(caber(nomeConjunto(c.id()), nomeWidth), l[0] + lh + 2,
                    y + (lh - 8) / 2, mostraPassiva ? LinhagemPincel.clarear(cor, 0.2f) : -7561812,
                    mostraPassiva, 0);
            int px = l[0] + l[2] - wStat - 6 - wPips;
            for (int k = 0; k < max2; k++) {
                boolean cheio = k < c.pecas();
                // Unfilled pips at the bonus or passive threshold are slightly brighter to mark
                // the milestones.
                boolean marco = k + 1 == c.pecasBonus() || k + 1 == c.pecasPassiva();
                p.fill(px + k * 4, y + 1, px + k * 4 + 3, y + lh - 3,
                        cheio ? cor : LinhagemPincel.alpha(-7561812, marco ? 0.35f : 0.2f));
            }
            p.texto(status, l[0] + l[2] - 2, y + (lh - 8) / 2,
                    c.passivaAtiva() ? -1325720 : -7561812, c.passivaAtiva(), 2);
        }
    }

    // --- Centro ---
    private void centro(LinhagemPincel p, GuiGraphics g, long agora, float dt) {
        int[] c = R.centro;
        String lbl = String.valueOf(lista.size());
        // The title shrinks to leave room for the piece count and the sort chip; the count is
        // placed right after the title's drawn width.
        int larguraTitulo = R.ordenar[0] - R.cabCentro[0] - 14 - largura(lbl);
        tituloPainel(p, R.cabCentro, t("artefatos.ui.painel.colecao"), larguraTitulo, -1774093);
        p.texto(lbl, R.cabCentro[0] + 4 + Math.min(larguraTitulo, largura(
                t("artefatos.ui.painel.colecao"))) + 6, R.cabCentro[1] + (R.cabCentro[3] >= 20 ? 6 : 4),
                -7561812);
        // The sort chip shows the current order from ORDENS; clicks on it cycle ordem in ativar.
        chip(p, R.ordenar, "ord", "↓ " + t("artefatos.ui.ordenar." + ArtefatosModelo.ORDENS[ordem]),
                false, dt);
        String[] fams = {t("artefatos.ui.filtro.todas"),
                t("artefatos.ui.filtro.escolas"), t("artefatos.ui.filtro.reliquias")};
        // Three family tabs. The selected one gets a full underline; a hovered one grows its
        // underline with the hover value.
        for (int i = 0; i < 3; i++) {
            int[] fb = R.familia[i];
            String chv = "fam:" + i;
            boolean sel0 = familia == i;
            float hov = anim(chv, chv.equals(hover) ? 1f : 0f, dt, 18f);
            p.plate(fb[0], fb[1], fb[2], fb[3], 3, sel0
                    ? LinhagemPincel.alpha(-1325720, 0.16f)
                    : LinhagemPincel.alpha(1648951, 0.55f + 0.3f * hov));
            if (sel0) {
                p.fill(fb[0] + 3, fb[1] + fb[3] - 1, fb[0] + fb[2] - 3, fb[1] + fb[3], -1325720);
            } else if (hov > 0.01f) {
                p.fill(fb[0] + 3, fb[1] + fb[3] - 1, fb[0] + 3 + Math.round((fb[2] - 6) * hov),
                        fb[1] + fb[3], LinhagemPincel.alpha(-1325720, 0.6f * hov));
            }
            // In narrow layouts the tabs show icons: an emblem for all and generic school or relic
            // set icons.
            if (R.familiaSoIcone) {
                ArtefatosIcones.desenhar(g,
                        i == 0 ? ArtefatosIcones.ui("emblema")
                                : ArtefatosIcones.conjunto("_generico_"
                                        + (i == 1 ? "escola" : "reliquia"),
                                i == 1 ? "escola" : "reliquia", sel0),
                        fb[0] + (fb[2] - fb[3] + 2) / 2f, fb[1] + 1, fb[3] - 2, p.ga);
            } else {
                p.texto(fams[i], fb[0] + fb[2] / 2, fb[1] + (fb[3] - 8) / 2 + 1, sel0
                                ? LinhagemPincel.clarear(-1325720, 0.3f)
                                : LinhagemPincel.mix(-7561812, -1774093, 0.4f + 0.6f * hov),
                        sel0, 1);
            }
        }
        // Compare toggle. With it on, the grid rings the equipped rival, linhasCorpo shows deltas,
        // and tooltips include differences.
        int[] cb = R.comparar;
        float hov = anim("cmp", "cmp".equals(hover) ? 1f : 0f, dt, 18f);
        p.plate(cb[0], cb[1], cb[2], cb[3], 3, comparar
                ? LinhagemPincel.alpha(-7024670, 0.18f)
                : LinhagemPincel.alpha(1648951, 0.55f + 0.3f * hov));
        p.focusRing(cb[0], cb[1], cb[2], cb[3], 3, LinhagemPincel.alpha(
                comparar ? -7024670 : -7561812, comparar ? 0.75f : 0.35f + 0.4f * hov));
        int cx = cb[0] + cb[2] / 2, cy = cb[1] + cb[3] / 2;
        int sc = comparar ? -7024670 : -7561812;
        // Four fills draw two opposed arrows as the toggle icon, in the active colour when on.
        p.fill(cx - 4, cy - 2, cx + 4, cy - 1, sc);
        p.fill(cx + 2, cy - 4, cx + 3, cy, sc);
        p.fill(cx - 4, cy + 1, cx + 4, cy + 2, sc);
        p.fill(cx - 3, cy + 1, cx - 2, cy + 4, sc);
        // Type buttons follow the order of m.slots(), the same order alvoEm uses to map a hit to
        // "tipo:" ids.
        int i = 0;
        for (ArtefatosClienteEstado.SlotDef sd : m.slots()) {
            if (i >= R.tipos.length) break;
            int[] tb = R.tipos[i++];
            String chv = "tipo:" + sd.id();
            boolean sel0 = sd.id().equals(tipo);
            float hv = anim(chv, chv.equals(hover) ? 1f : 0f, dt, 18f);
            p.plate(tb[0], tb[1], tb[2], tb[3], 2, sel0
                    ? LinhagemPincel.alpha(-1325720, 0.2f)
                    : LinhagemPincel.alpha(1648951, 0.5f + 0.3f * hv));
            if (sel0) p.focusRing(tb[0], tb[1], tb[2], tb[3], 2, LinhagemPincel.alpha(-1325720, 0.85f));
            float sz = Math.min(tb[2], tb[3]) - 2;
            ArtefatosIcones.desenhar(g, ArtefatosIcones.pecaGenerica(sd.id(), sel0 || hv > 0.5f),
                    tb[0] + (tb[2] - sz) / 2f, tb[1] + 1, sz,
                    p.ga * (sel0 ? 1f : 0.85f));
        }
        // Rarity diamonds in m.raridades() order. Filled means visible and outlined means hidden;
        // hover adds a halo.
        int j = 0;
        for (ArtefatosClienteEstado.RaridadeDef rb : m.raridades()) {
            if (j >= R.raridades.length) break;
            int[] rf = R.raridades[j++];
            boolean visivel = !ocultas.contains(rb.id());
            int cor = m.corRaridade(rb.id());
            float hv = anim("rar:" + rb.id(), ("rar:" + rb.id()).equals(hover) ? 1f : 0f, dt, 18f);
            if (visivel) {
                // The diamond size is forced odd, presumably so it has a centre pixel; an even
                // size drops by one.
                p.losango(rf[0], rf[1], rf[2] % 2 == 1 ? rf[2] : rf[2] - 1, cor);
            } else {
                p.losangoContorno(rf[0], rf[1], rf[2] % 2 == 1 ? rf[2] : rf[2] - 1,
                        LinhagemPincel.alpha(cor, 0.5f + 0.3f * hv));
            }
            if (hv > 0.01f) {
                p.halo(rf[0] + rf[2] / 2f, rf[1] + rf[3] / 2f, rf[2], rf[2], cor, 0.35f * hv);
            }
        }
        // Set chips, then the grid and footer, which read the filters and list set above.
        chipsConjuntos(p, g, dt);
        grade(p, g, agora, dt);
        rodapeCentro(p, dt);
    }

    /**
     * Generic text chip: plate, ring and centred text that brighten with hover.
     */
    private void chip(LinhagemPincel p, int[] r, String chv, String txt, boolean sel, float dt) {
        float hov = anim(chv, chv.equals(hover) ? 1f : 0f, dt, 18f);
        p.plate(r[0], r[1], r[2], r[3], 3, LinhagemPincel.alpha(1648951, 0.6f + 0.3f * hov));
        p.focusRing(r[0], r[1], r[2], r[3], 3, LinhagemPincel.alpha(-1325720, 0.25f + 0.5f * hov));
        p.texto(caber(txt, r[2] - 6), r[0] + r[2] / 2, r[1] + (r[3] - 8) / 2 + 1,
                LinhagemPincel.mix(-7561812, -1774093, 0.5f + 0.5f * hov), false, 1);
    }

    /**
     * Rectangles and ids of the chips drawn last frame, in matching order. They are rebuilt during
     * drawing and read by alvoEm for hit testing.
     */
    private final List<int[]> chipsRect = new ArrayList<>();
    private final List<String> chipsId = new ArrayList<>();
    /**
     * Hit rectangles of the clear-filters chip, the deposit button and the lock and remove icons,
     * null while not shown. The lock and remove icons are set only while a piece is selected.
     */
    private int[] limparRect;
    private int[] depositarRect;
    private int[] travaRect;
    private int[] retirarRect;

    /**
     * Horizontal strip of set chips: "*" for all, then sets of the current family. Only on-screen
     * chips are drawn and recorded for hit testing.
     */
    private void chipsConjuntos(LinhagemPincel p, GuiGraphics g, float dt) {
        int[] ch = R.conjuntos;
        int ts = R.chip, esp = 2;
        chipsRect.clear();
        chipsId.clear();
        List<String> ids = new ArrayList<>();
        ids.add("*");
        for (ArtefatosClienteEstado.ConjuntoDef cd : m.conjuntos()) {
            if (familia == 1 && !"escola".equals(cd.familia())) continue;
            if (familia == 2 && !"reliquia".equals(cd.familia())) continue;
            ids.add(cd.id());
        }
        // Total width of equal chips with 2 px gaps: 5 ids at size 16 give 5 * 18 - 2 = 88.
        int largura = ids.size() * (ts + esp) - esp;
        chipsLargura = largura;
        int max = Math.max(0, largura - ch[2]);
        // Clamps the scroll target to the overflow here, because the chip count changes with the
        // family filter.
        rolChipsAlvo = Math.max(0, Math.min(max, rolChipsAlvo));
        int ofs = Math.round(Math.max(0, Math.min(max, rolChips)));
        p.recorte(ch[0], ch[1] - 1, ch[2], ch[3] + 4, () -> {
            for (int i = 0; i < ids.size(); i++) {
                String id = ids.get(i);
                int x = ch[0] + i * (ts + esp) - ofs;
                // Chips fully outside the visible strip are skipped and not recorded, so they
                // cannot be hovered.
                if (x + ts < ch[0] || x > ch[0] + ch[2]) continue;
                int[] r = {x, ch[1], ts, ts};
                chipsRect.add(r);
                chipsId.add(id);
                String chv = "cj:" + id;
                // "*" is selected when no set filter is active; any other chip when it is the
                // filter.
                boolean sel = id.equals("*") ? conjunto == null : id.equals(conjunto);
                float hov = anim(chv, chv.equals(hover) ? 1f : 0f, dt, 18f);
                int cor = id.equals("*") ? -1325720 : m.corConjunto(id);
                p.plate(x, ch[1], ts, ts, 2, sel
                        ? LinhagemPincel.alpha(cor, 0.22f)
                        : LinhagemPincel.alpha(1648951, 0.5f + 0.3f * hov));
                if (id.equals("*")) {
                    p.losango(x + (ts - 7) / 2, ch[1] + (ts - 7) / 2, 7,
                            sel ? -1325720 : LinhagemPincel.alpha(-7561812, 0.7f + 0.3f * hov));
                } else {
                    // Set icons glow when selected, hovered past 0.4, or when no set filter
                    // narrows the view; otherwise they dim to 0.7.
                    boolean brilha = sel || hov > 0.4f || conjunto == null;
                    ArtefatosIcones.desenhar(g,
                            ArtefatosIcones.conjunto(id, m.familia(id), brilha),
                            x + 1, ch[1] + 1, ts - 2,
                            p.ga * (!sel && conjunto != null ? 0.7f : 1f));
                    progressoChip(p, id, x, ch[1] + ts + 1, ts, cor);
                }
                if (sel) {
                    p.focusRing(x, ch[1], ts, ts, 2, LinhagemPincel.alpha(
                            LinhagemPincel.clarear(cor, 0.2f), 0.95f));
                }
            }
        });
        // Gradient edges appear on the side where more chips are scrolled out of view.
        if (ofs > 0) {
            p.gradV(ch[0], ch[1], ch[0] + 1, ch[1] + ch[3], LinhagemPincel.alpha(-1325720, 0.5f),
                    LinhagemPincel.alpha(-1325720, 0.1f));
        }
        if (ofs < max) {
            p.gradV(ch[0] + ch[2] - 1, ch[1], ch[0] + ch[2], ch[1] + ch[3],
                    LinhagemPincel.alpha(-1325720, 0.5f), LinhagemPincel.alpha(-1325720, 0.1f));
        }
    }

    /**
     * Progress bar under a set chip, drawn only when at least one piece of the set is equipped.
     * For width 16 with 4 steps, each segment is (16 - 3) / 4 = 3 px, the total is 15, and it
     * starts at x + 0.
     */
    private void progressoChip(LinhagemPincel p, String id, int x, int y, int l, int cor) {
        ArtefatosClienteEstado.ConjuntoDef cd = m.conjunto(id);
        ArtefatosClienteEstado.ConjuntoView cv = m.progresso(id);
        int pecas = cv == null ? 0 : cv.pecas();
        if (cd == null || pecas <= 0) return;
        int passos = Math.max(1, Math.max(cd.pecasPassiva(), cd.pecasBonus()));
        int larg = Math.max(1, (l - (passos - 1)) / passos);
        int total = larg * passos + (passos - 1);
        int ini = x + (l - total) / 2;
        boolean ativo = cv.passivaAtiva();
        for (int i = 0; i < passos; i++) {
            int px = ini + i * (larg + 1);
            p.fill(px, y, px + larg, y + 2, i < pecas
                    ? (ativo ? LinhagemPincel.clarear(-1325720, 0.15f) : cor)
                    : LinhagemPincel.alpha(-7561812, 0.22f));
        }
    }

    /**
     * Collection grid. When empty, it shows why and offers a clear-filters chip; otherwise it
     * draws clipped, culled cells plus a scrollbar.
     */
    private void grade(LinhagemPincel p, GuiGraphics g, long agora, float dt) {
        int[] gd = R.grade;
        // Distinguishes an empty collection, which has no chip, from filters that match nothing,
        // which offer "limpar" placed under the message.
        if (lista.isEmpty()) {
            boolean vazioR = m.todas.isEmpty();
            String aviso = t(vazioR ? "artefatos.ui.vazio.colecao" : "artefatos.ui.vazio.filtro");
            List<String> q = ArtefatosLayout.quebrar(this::largura, aviso, gd[2] - 20);
            int y0 = gd[1] + gd[3] / 2 - q.size() * 5 - (vazioR ? 0 : 8);
            for (int i = 0; i < q.size(); i++) {
                p.texto(q.get(i), gd[0] + gd[2] / 2, y0 + i * 10, -7561812, true, 1);
            }
            if (!vazioR) {
                String txt = t("artefatos.ui.filtro.limpar");
                int w = largura(txt) + 16;
                int cx = gd[0] + (gd[2] - w) / 2;
                int cy = y0 + q.size() * 10 + 6;
                limparRect = new int[]{cx, cy, w, 14};
                chip(p, limparRect, "limpar", txt, false, dt);
            } else {
                limparRect = null;
            }
            return;
        }
        limparRect = null;
        // Content height from the layout for this many pieces; scrolling is clamped to the
        // overflow over the visible height.
        int h = ArtefatosLayout.alturaGrade(R, lista.size());
        int max = Math.max(0, h - gd[3]);
        rolGradeAlvo = Math.max(0, Math.min(max, rolGradeAlvo));
        int ofs = Math.round(Math.max(0, Math.min(max, rolGrade)));
        ArtefatosClienteEstado.PecaView selView = selecionada();
        p.recorte(gd[0] - 3, gd[1], gd[2] + 6, gd[3], () -> {
            for (int i = 0; i < lista.size(); i++) {
                int[] cel = ArtefatosLayout.celula(R, i, ofs);
                // Cells entirely outside the visible band are skipped.
                if (cel[1] + cel[3] < gd[1] || cel[1] > gd[1] + gd[3]) continue;
                celula(p, g, lista.get(i), cel, selView, agora, dt);
            }
        });
        if (max > 0) {
            // Thumb size follows the visible fraction, at least 10 px: a 200 px view over 400 px
            // of content gives a 100 px thumb, placed proportionally to the offset.
            int th = Math.max(10, Math.round(gd[3] * (float) gd[3] / h));
            int ty = gd[1] + Math.round((gd[3] - th) * (float) ofs / max);
            int tx = gd[0] + gd[2] + 2;
            p.fill(tx, gd[1], tx + 1, gd[1] + gd[3], LinhagemPincel.alpha(-7561812, 0.15f));
            p.fill(tx - 1, ty, tx + 1, ty + th, LinhagemPincel.alpha(-1325720, 0.7f));
        }
    }

    /**
     * One grid cell: tile, level, equipped corner, lock icon, reveal marker, recent-event flash
     * and selection or hover rings.
     */
    private void celula(LinhagemPincel p, GuiGraphics g, ArtefatosClienteEstado.PecaView pv,
                        int[] cel, ArtefatosClienteEstado.PecaView selView, long agora, float dt) {
        String chv = "peca:" + pv.uuid();
        boolean sel = pv.uuid().equals(this.sel);
        boolean foco = teclado && zona == Z_GRADE && sel;
        float hov = anim(chv, chv.equals(hover) ? 1f : 0f, dt, 22f);
        int x = cel[0], y = cel[1], l = cel[2];
        int cor = m.corRaridade(pv.raridade());
        float vig = p.ga;
        // With compare on and an unequipped piece selected, the equipped piece of the same type is
        // ringed as the one it would replace.
        if (comparar && selView != null && !m.equipada(selView)
                && m.equipada(pv) && pv.tipo().equals(selView.tipo())) {
            p.focusRing(x - 2, y - 2, l + 4, l + 4, 4, LinhagemPincel.alpha(-7024670, 0.55f));
        }
        ArtefatosIcones.pecaNoLadrilho(g, pv.conjunto(), m.familia(pv.conjunto()), pv.tipo(),
                pv.raridade(), cor, x, y, l, true, vig);
        if (hov > 0.01f) p.plate(x, y, l, l, 4, LinhagemPincel.alpha(-1774093, 0.07f * hov));
        p.texto(String.valueOf(pv.nivel()), x + l - 2, y + l - 9, -1774093, true, 2);
        if (m.equipada(pv)) {
            // Six rows shrinking by 1 px draw a small triangle in the top-left corner marking
            // equipped pieces.
            for (int k = 0; k < 6; k++) {
                p.fill(x + 1, y + 1 + k, x + 7 - k, y + 2 + k,
                        LinhagemPincel.alpha(-1325720, 0.95f));
            }
        }
        if (pv.bloqueada()) {
            ArtefatosIcones.desenhar(g, ArtefatosIcones.ui("bloqueado"),
                    x + 1, y + l - 9, 8f, vig);
        }
        if (pv.revelacoesDisponiveis() > 0) p.losango(x + l - 6, y + 1, 5, -7024670);
        // Events about this piece, other than slot events, flash the tile for 450 ms.
        for (Evento ev : eventos) {
            if (!pv.uuid().equals(ev.peca()) || ev.tipo().equals("slot")) continue;
            float t = clamp01((agora - ev.t0()) / 450.0);
            if (t < 1) {
                p.somando(() -> p.plate(x, y, l, l, 4,
                        LinhagemPincel.alpha(ev.cor(), 0.35f * (1 - t))));
            }
        }
        // The selection has two rings; the outer one is full strength only while the grid has
        // keyboard focus.
        if (sel) {
            p.focusRing(x - 2, y - 2, l + 4, l + 4, 5, LinhagemPincel.alpha(
                    LinhagemPincel.clarear(-1325720, 0.3f), 0.95f));
            p.focusRing(x - 3, y - 3, l + 6, l + 6, 6, LinhagemPincel.alpha(
                    LinhagemPincel.clarear(-1325720, 0.3f), foco ? 0.95f : 0.5f));
        } else if (hov > 0.01f) {
            p.focusRing(x - 1, y - 1, l + 2, l + 2, 5, LinhagemPincel.alpha(-1774093, 0.7f * hov));
        }
    }

    /**
     * Footer: bag capacity text, plus a deposit button when the inventory holds artifact items.
     */
    private void rodapeCentro(LinhagemPincel p, float dt) {
        int[] rc = R.rodapeCentro;
        int bolsa = m.v.bolsa() == null ? 0 : m.v.bolsa().size();
        String cap = t("artefatos.ui.capacidade", bolsa, m.v.capacidade());
        // Full only when a positive capacity is set and reached; a capacity of 0 never shows as
        // full.
        boolean cheio = m.v.capacidade() > 0 && bolsa >= m.v.capacidade();
        p.texto(cap, rc[0] + 2, rc[1], cheio ? -1336451 : -7561812);
        int nosSlots = artefatosNoInventario();
        depositarRect = null;
        if (nosSlots <= 0) return;
        String cta = "+ " + t("artefatos.ui.acao.depositar") + " (" + nosSlots + ")";
        // Button width is limited by the space left after the capacity text. At 40 px or less it
        // is not drawn and depositarRect stays null.
        int w = Math.min(rc[2] - largura(cap) - 12, largura(cta) + 10);
        if (w <= 40) return;
        int x = rc[0] + rc[2] - w;
        depositarRect = new int[]{x, rc[1] - 2, w, 11};
        float hov = anim("depositar", "depositar".equals(hover) ? 1f : 0f, dt, 18f);
        p.plate(depositarRect[0], depositarRect[1], w, 11, 2,
                LinhagemPincel.alpha(-1325720, 0.1f + 0.1f * hov));
        p.texto(caber(cta, w - 6), depositarRect[0] + w / 2, rc[1],
                LinhagemPincel.mix(LinhagemPincel.clarear(-1325720, 0.2f), -1774093, hov),
                false, 1);
    }

    /**
     * Counts inventory stacks that carry the artifact tag, not individual items; 0 when there is
     * no local player.
     */
    private static int artefatosNoInventario() {
        LocalPlayer local = Minecraft.m_91087_().f_91074_;
        if (local == null) return 0;
        int n = 0;
        for (ItemStack s : local.m_150109_().f_35974_) {
            if (PecaArtefato.temTag(s)) n++;
        }
        return n;
    }

    // --- Direita ---
    private record Botao(String id, String rotulo, List<ArtefatosClienteEstado.Custo> custos,
                         boolean ativo, String motivo, int tint) {
    }

    /**
     * Detail panel with three states: an empty slot selected, nothing selected (with disabled
     * buttons), or a piece with header, body and actions.
     */
    private void direita(LinhagemPincel p, GuiGraphics g, long agora, float dt) {
        ArtefatosClienteEstado.PecaView pv = selecionada();
        int[] cab = R.cabDir;
        if (pv == null && slotSel != null) {
            slotVazio(p, g);
            return;
        }
        if (pv == null) {
            tituloPainel(p, cab, t("artefatos.ui.painel.detalhe"), cab[2] - 8, -1774093);
            int[] c = R.corpo;
            List<String> q = ArtefatosLayout.quebrar(this::largura,
                    t("artefatos.ui.vazio.detalhe"), c[2] - 12);
            for (int i = 0; i < q.size(); i++) {
                p.texto(q.get(i), c[0] + c[2] / 2, R.direita[1] + R.direita[3] / 2 - 10 + i * 10,
                        -7561812, true, 1);
            }
            botoes(p, null, agora, dt);
            return;
        }
        int cor = m.corRaridade(pv.raridade());
        int corC = m.corConjunto(pv.conjunto());
        // Square icon buttons sized to the header. The lock is always present, and the remove icon
        // appears only when the piece is not equipped; it sends action 9.
        int bt = cab[3] - 6;
        int tx = cab[0] + cab[2] - 3 - bt;
        travaRect = new int[]{tx, cab[1] + 3, bt, bt};
        retirarRect = m.equipada(pv) ? null : new int[]{tx - bt - 3, cab[1] + 3, bt, bt};
        // The title width stops before the leftmost icon button.
        int ltit = (retirarRect != null ? retirarRect[0] : travaRect[0]) - cab[0] - 8;
        tituloPainel(p, cab, ArtefatosDica.nomePeca(pv.conjunto(), pv.tipo()), ltit,
                LinhagemPincel.clarear(cor, 0.15f));
        iconeBotao(p, g, travaRect, "trava", ArtefatosIcones.ui("bloqueado"), pv.bloqueada(), dt);
        if (retirarRect != null) {
            iconeBotao(p, g, retirarRect, "retirar", ArtefatosIcones.ui("equipar"), false, dt);
        }
        int[] ic = R.icone;
        p.halo(ic[0] + ic[2] / 2f, ic[1] + ic[3] / 2f, ic[2] * 0.75f, ic[3] * 0.75f, cor, 0.18f);
        ArtefatosIcones.pecaNoLadrilho(g, pv.conjunto(), m.familia(pv.conjunto()), pv.tipo(),
                pv.raridade(), cor, ic[0], ic[1], ic[2], true, p.ga);
        int[] ct = R.cabecalhoTexto;
        String rtxt = nomeRaridade(pv.raridade());
        p.texto(caber(rtxt, ct[2]), ct[0], ct[1] + 1, cor, true, 0);
        int wr = Math.min(ct[2], largura(rtxt));
        // The type name follows the rarity only when more than 8 px remain.
        if (wr + 8 < ct[2]) {
            p.texto(caber("· " + nomeTipo(pv.tipo()), ct[2] - wr - 4), ct[0] + wr + 4,
                    ct[1] + 1, -7561812);
        }
        p.texto(caber(nomeConjunto(pv.conjunto()), ct[2]), ct[0], ct[1] + (R.compacto ? 10 : 12),
                LinhagemPincel.clarear(corC, 0.15f), false, 0);
        // Compact layouts drop the level line and bar and pull the set name up.
        if (!R.compacto) {
            p.texto(caber(t("artefatos.ui.nivel.de", pv.nivel(), pv.nivelMax()), ct[2]), ct[0],
                    ct[1] + 23, -1774093);
            barraNivel(p, pv, ct[0], ct[1] + 34, ct[2], agora);
        }
        corpo(p, g, pv, agora, dt);
        botoes(p, pv, agora, dt);
    }

    /**
     * Square toggle button: highlighted with a ring when ativo, and its icon dimmed unless active
     * or hovered past 0.3.
     */
    private void iconeBotao(LinhagemPincel p, GuiGraphics g, int[] r, String chv,
                            ArtefatosIcones.Icone ic, boolean ativo, float dt) {
        float hov = anim(chv, chv.equals(hover) ? 1f : 0f, dt, 18f);
        p.plate(r[0], r[1], r[2], r[3], 2, ativo
                ? LinhagemPincel.alpha(-1325720, 0.25f)
                : LinhagemPincel.alpha(1648951, 0.4f + 0.4f * hov));
        if (ativo) p.focusRing(r[0], r[1], r[2], r[3], 2, LinhagemPincel.alpha(-1325720, 0.8f));
        ArtefatosIcones.desenhar(g, ic, r[0] + 1, r[1] + 1, r[2] - 2, p.ga * (ativo || hov > 0.3f ? 1f : 0.7f));
    }

    /**
     * Level bar filled to nivel over nivelMax (max at least 1), with ticks at every reveal step.
     */
    private void barraNivel(LinhagemPincel p, ArtefatosClienteEstado.PecaView pv,
                            int x, int y, int w, long agora) {
        int max = Math.max(1, pv.nivelMax());
        int cor = m.corRaridade(pv.raridade());
        p.fill(x, y, x + w, y + 3, LinhagemPincel.alpha(659736, 0.9f));
        int cur = Math.round(w * Math.min(1f, (float) pv.nivel() / max));
        // An evolve event sweeps a translucent overlay across the filled part for 420 ms.
        for (Evento ev : eventos) {
            if (!ev.tipo().equals("nivel") || !pv.uuid().equals(ev.peca())) continue;
            float t = clamp01((agora - ev.t0()) / 420.0);
            p.somando(() -> p.fill(x, y - 1, x + Math.round(cur * cubicOut(t)), y + 4,
                    LinhagemPincel.alpha(cor, 0.35f * (1 - t))));
        }
        p.fill(x, y, x + cur, y + 3, cor);
        p.fill(x, y, x + cur, y + 1, LinhagemPincel.alpha(16777215, 0.25f));
        int prev = Math.max(1, m.niveisPorRevelacao());
        // Ticks at each multiple of the reveal step below max. The next one above the current
        // level is highlighted: with step 4, level 5 and max 20, ticks are at 4, 8, 12 and 16, and
        // 8 is marked.
        for (int i = prev; i < max; i += prev) {
            int px = x + Math.round((float) w * i / max);
            boolean ganho = i > pv.nivel() && i - prev <= pv.nivel();
            p.fill(px, y - (ganho ? 2 : 1), px + 1, y + 4,
                    ganho ? -7024670 : LinhagemPincel.alpha(659736, 0.9f));
        }
    }

    /**
     * A word is emphasised when it contains a digit, or has at least three capitals from
     * MAIUSCULAS and is all upper-case: "+15%" and "DANO" qualify, "PvE" does not.
     */
    private static boolean palavraForte(String s) {
        for (int i = 0; i < s.length(); i++) {
            if (Character.isDigit(s.charAt(i))) return true;
        }
        int mai = 0;
        for (int i = 0; i < s.length(); i++) {
            if (MAIUSCULAS.indexOf(s.charAt(i)) >= 0) mai++;
        }
        return mai >= 3 && s.equals(s.toUpperCase(Locale.ROOT));
    }

    /**
     * Body line. tipo 0 is a section header, 1 a stat, 2 wrapped text, 3 a set header, 4 a hidden
     * secondary, 5 a spacer and 6 a next-level hint. icone carries "s:" or "c:" plus an id.
     */
    private record Linha(int tipo, String a, String b, int corA, int corB, String icone, boolean forte) {
    }

    /**
     * Builds the detail body line by line; corpo then measures, scrolls and draws it.
     */
    private List<Linha> linhasCorpo(ArtefatosClienteEstado.PecaView pv) {
        List<Linha> out = new ArrayList<>();
        int txw = R.corpo[2] - 6;
        // The rival and deltas exist only with compare on and a rival found. The header then also
        // shows the "comparando" label.
        ArtefatosClienteEstado.PecaView rival = comparar ? m.rival(pv) : null;
        Map<String, Double> ds = rival == null ? null : ArtefatosModelo.deltas(pv, rival);
        out.add(new Linha(0, t("artefatos.ui.principal"),
                rival == null ? null : t("artefatos.ui.tooltip.comparando"), -7561812, -7024670, null, false));
        if (pv.principal() != null && !pv.principal().isEmpty()) {
            out.add(statLinha(pv.principal(), pv.valorPrincipal(), ds, true));
            // The next-level value preview appears only below max level.
            if (pv.nivel() < pv.nivelMax()) {
                out.add(new Linha(6, t("artefatos.ui.proximo",
                        m.valor(pv.principal(), pv.valorPrincipalProximo())), null,
                        LinhagemPincel.alpha(-7561812, 0.8f), 0, null, false));
            }
        }
        out.add(new Linha(0, t("artefatos.ui.secundarias"), null, -7561812, 0, null, false));
        if (pv.secundarias() != null) {
            for (ArtefatosClienteEstado.SecView s : pv.secundarias()) {
                Linha base = statLinha(s.stat(), s.valor(), ds, false);
                // Upgrade pips: one ▪ per upgrade, capped at five.
                String pips = s.melhorias() > 0 ? " " + "▪".repeat(Math.min(5, s.melhorias())) : "";
                out.add(new Linha(base.tipo, base.a + pips, base.b, base.corA, base.corB, base.icone, false));
            }
        }
        // One line per hidden secondary: 0 means ready to reveal, otherwise the level at which it
        // unlocks.
        for (Integer oc : ArtefatosDica.ocultas(m, pv)) {
            out.add(new Linha(4, oc == 0 ? t("artefatos.ui.secundaria.pronta")
                    : t("artefatos.ui.secundaria.oculta", oc), null,
                    oc == 0 ? -7024670 : LinhagemPincel.alpha(-7561812, 0.85f), 0, null, false));
        }
        // Stats present in the comparison but absent from this piece are listed as losses, with ▼
        // and the magnitude.
        if (ds != null) {
            for (Map.Entry<String, Double> e : ds.entrySet()) {
                boolean atual = e.getKey().equals(pv.principal())
                        || (pv.secundarias() != null && pv.secundarias().stream()
                        .anyMatch(s -> s.stat().equals(e.getKey())));
                if (atual || Math.abs(e.getValue()) <= 1e-9) continue;
                out.add(new Linha(1, nomeStat(e.getKey()),
                        "▼" + m.valor(e.getKey(), Math.abs(e.getValue())).replace("+", ""),
                        LinhagemPincel.alpha(-7561812, 0.7f), -1733492,
                        "s:" + e.getKey(), false));
            }
        }
        out.add(new Linha(5, null, null, 0, 0, null, false));
        conjuntoLinhas(out, pv.conjunto(), txw);
        // The per-piece description is added only when a translation exists for this set and type.
        String chavePeca = "artefatos.peca." + pv.conjunto() + "." + pv.tipo() + ".desc";
        if (tem(chavePeca)) {
            out.add(new Linha(5, null, null, 0, 0, null, false));
            for (String q : ArtefatosLayout.quebrar(this::largura, t(chavePeca), txw)) {
                out.add(new Linha(2, q, null, LinhagemPincel.alpha(-7561812, 0.85f), 0, null, false));
            }
        }
        // Origin lines are skipped when the origin type is "desconhecida".
        if (pv.origem() != null && !"desconhecida".equals(pv.origem().tipo())) {
            String txt = pv.origem().texto().getString();
            for (String q : ArtefatosLayout.quebrar(this::largura, txt, txw)) {
                out.add(new Linha(2, q, null, -8417380, 0, null, false));
            }
        }
        return out;
    }

    /**
     * One stat line. With a non-zero delta, the value gets ▲ or ▼ plus the magnitude, with any "+"
     * from the formatter stripped, and is coloured up or down; otherwise the plain value is shown.
     */
    private Linha statLinha(String stat, double valor, Map<String, Double> ds, boolean principal) {
        String vt = m.valor(stat, valor);
        Double d = ds == null ? null : ds.get(stat);
        int cor = principal ? -1774093 : LinhagemPincel.mix(-7561812, -1774093, 0.55f);
        if (d != null && Math.abs(d) > 1e-9) {
            String b = vt + " " + (d > 0 ? "▲" : "▼") + m.valor(stat, Math.abs(d)).replace("+", "");
            return new Linha(1, nomeStat(stat), b, cor, d > 0 ? -7414900 : -1733492, "s:" + stat, principal);
        }
        return new Linha(1, nomeStat(stat), vt, cor,
                principal ? -1774093 : LinhagemPincel.mix(-7561812, -1774093, 0.7f), "s:" + stat, principal);
    }

    /**
     * Set block: header with pieces over the larger threshold, an optional motto, the bonus
     * threshold line, then the passive threshold line and its description. Each part is coloured
     * active or inactive.
     */
    private void conjuntoLinhas(List<Linha> out, String id, int txw) {
        ArtefatosClienteEstado.ConjuntoDef cd = m.conjunto(id);
        if (cd == null) return;
        ArtefatosClienteEstado.ConjuntoView cv = m.progresso(id);
        int pecas = cv == null ? 0 : cv.pecas();
        int cor = m.corConjunto(id);
        int cap = Math.max(cd.pecasPassiva(), cd.pecasBonus());
        // Progress is capped at the threshold, so 5 equipped pieces on a 4-piece set read "4/4".
        out.add(new Linha(3, nomeConjunto(id), Math.min(pecas, cap) + "/" + cap,
                LinhagemPincel.clarear(cor, 0.15f), -7561812, "c:" + id, true));
        if (tem("artefatos.conjunto." + id + ".lema")) {
            for (String q : ArtefatosLayout.quebrar(this::largura, t("artefatos.conjunto." + id + ".lema"), txw)) {
                out.add(new Linha(2, q, null, LinhagemPincel.alpha(-7561812, 0.8f), 0, null, false));
            }
        }
        // The bonus list appears only when the set has bonuses and a positive threshold; entries
        // are "value name", joined with ", ".
        if (cd.bonus() != null && !cd.bonus().isEmpty() && cd.pecasBonus() > 0) {
            boolean ativo = cv != null && cv.bonusAtivo();
            StringBuilder sb = new StringBuilder();
            for (ArtefatosClienteEstado.BonusDef b : cd.bonus()) {
                if (sb.length() > 0) sb.append(", ");
                sb.append(m.valor(b.stat(), b.valor())).append(' ').append(nomeStat(b.stat()));
            }
            String txt = t("artefatos.ui.conjunto.limiar", cd.pecasBonus()) + ": " + sb;
            for (String q : ArtefatosLayout.quebrar(this::largura, txt, txw)) {
                out.add(new Linha(2, q, null, ativo
                        ? -7414900 : LinhagemPincel.alpha(-7561812, 0.75f), 0, null, ativo));
            }
        }
        // The passive line names the passive (translated, or its raw type) and, while inactive,
        // how many pieces are missing, never below 0.
        if (cd.passiva() != null && cd.pecasPassiva() > 0) {
            boolean ativo = cv != null && cv.passivaAtiva();
            String titulo = tem("artefatos.conjunto." + id + ".passiva")
                    ? t("artefatos.conjunto." + id + ".passiva") : cd.passiva().tipo();
            String txt = t("artefatos.ui.conjunto.limiar", cd.pecasPassiva()) + ": " + titulo
                    + (ativo ? "" : "  (" + t("artefatos.ui.conjunto.faltam",
                    Math.max(0, cd.pecasPassiva() - pecas)) + ")");
            for (String q : ArtefatosLayout.quebrar(this::largura, txt, txw)) {
                out.add(new Linha(2, q, null, ativo
                        ? -1325720 : LinhagemPincel.alpha(-7561812, 0.85f), 0, null, ativo));
            }
            String desc = descricaoPassiva(id, cd);
            for (String q : ArtefatosLayout.quebrar(this::largura, desc, txw)) {
                out.add(new Linha(2, q, null, ativo
                        ? -1774093 : LinhagemPincel.alpha(-7561812, 0.8f), 0, null, false));
            }
        }
    }

    /** Texto da passiva com os parâmetros de exibição (PvE, e PvP quando difere). */
    String descricaoPassiva(String id, ArtefatosClienteEstado.ConjuntoDef cd) {
        // Each display parameter becomes one positional translation argument formatted by
        // ArtefatosTexto.param. When PvE and PvP differ by more than 1e-9, both values are
        // combined through the pve_pvp template.
        List<ArtefatosClienteEstado.ParamDef> ex = cd.passiva().exibir() == null
                ? List.of() : cd.passiva().exibir();
        Object[] args = new Object[ex.size()];
        for (int i = 0; i < ex.size(); i++) {
            ArtefatosClienteEstado.ParamDef pm = ex.get(i);
            String v = ArtefatosTexto.param(pm.formato(), pm.pve());
            if (Math.abs(pm.pve() - pm.pvp()) > 1e-9) {
                v = t("artefatos.ui.pve_pvp", v,
                        ArtefatosTexto.param(pm.formato(), pm.pvp()));
            }
            args[i] = v;
        }
        // Tries the set-specific description key first, then the passive-type key. It returns ""
        // when neither exists, which callers treat as no description.
        String chave = "artefatos.conjunto." + id + ".passiva.desc";
        if (!tem(chave)) chave = "artefatos.passiva." + cd.passiva().tipo() + ".desc";
        return tem(chave) ? t(chave, args) : "";
    }

    /**
     * Draws the body lines in a clipped, scrollable area. It also highlights stat rows after a
     * reveal or reroll and ends with a scrollbar.
     */
    private void corpo(LinhagemPincel p, GuiGraphics g, ArtefatosClienteEstado.PecaView pv,
                       long agora, float dt) {
        int[] c = R.corpo;
        List<Linha> ls = linhasCorpo(pv);
        int total = 0;
        for (Linha l : ls) total += l.tipo == 5 ? 5 : 10;
        corpoAltura = total;
        int max = Math.max(0, total - c[3]);
        rolCorpoAlvo = Math.max(0, Math.min(max, rolCorpoAlvo));
        int ofs = Math.round(Math.max(0, Math.min(max, rolCorpo)));
        Evento re = null;
        Evento rr = null;
        // Keeps the last reveal and reroll event for this piece in list order, so the newest one
        // animates.
        for (Evento e2 : eventos) {
            if (!pv.uuid().equals(e2.peca())) continue;
            if (e2.tipo().equals("revela")) re = e2;
            if (e2.tipo().equals("rerrola")) rr = e2;
        }
        final Evento reF = re, rrF = rr;
        p.recorte(c[0], c[1], c[2], c[3], () -> {
            int y = c[1] - ofs;
            // Counts stat lines as they are drawn, so the reroll and reveal effects can target
            // rows by position.
            int stat = -1;
            for (Linha l : ls) {
                int h = l.tipo == 5 ? 5 : 10;
                if (y + h >= c[1] && y <= c[1] + c[3]) {
                    switch (l.tipo) {
                        case 0 -> {
                            p.texto(l.a, c[0], y + 1, l.corA);
                            int wa = largura(l.a);
                            p.fill(c[0] + wa + 4, y + 5, c[0] + c[2] - 4 - (l.b == null ? 0 : largura(l.b) + 4),
                                    y + 6, LinhagemPincel.alpha(4876409, 0.4f));
                            if (l.b != null) p.texto(l.b, c[0] + c[2] - 4, y + 1, l.corB, false, 2);
                        }
                        case 1 -> {
                            stat++;
                            float boost = 0f;
                            // A reroll lights every stat after index 0 (the main stat when
                            // present) in a cascade. Each starts 60 ms after the previous and
                            // fades over 380 ms: row 1 begins at 60 ms, row 3 at 180 ms.
                            if (rrF != null && stat > 0) {
                                boost = 1f - clamp01((agora - rrF.t0() - stat * 60) / 380.0);
                            }
                            // A reveal lights the row whose index equals the number of
                            // secondaries. With a main stat present, that is the last secondary;
                            // it fades over 650 ms.
                            if (reF != null && stat == (pv.secundarias() == null
                                    ? 0 : pv.secundarias().size())) {
                                float tf = (float) clamp01((agora - reF.t0()) / 650.0);
                                boost = 1f - tf;
                            }
                            final float bF = boost;
                            final int ly = y;
                            if (bF > 0f) {
                                p.somando(() -> p.plate(c[0] - 2, ly - 1, c[2] - 2, 10, 2,
                                        LinhagemPincel.alpha(-7024670, 0.3f * bF)));
                            }
                            ArtefatosIcones.desenhar(g,
                                    ArtefatosIcones.stat(l.icone.substring(2), true),
                                    c[0], y - 1, 9f, p.ga * (l.forte ? 1f : 0.85f));
                            int wb = l.b == null ? 0 : largura(l.b);
                            p.texto(caber(l.a, c[2] - 16 - wb - 8), c[0] + 12, y, l.corA, l.forte, 0);
                            if (l.b != null) {
                                p.texto(l.b, c[0] + c[2] - 4, y, l.corB, l.forte, 2);
                            }
                        }
                        case 2 -> {
                            if (l.forte) {
                                p.texto(l.a, c[0], y, l.corA, true, 0);
                            } else {
                                // Non-bold text is drawn run by run so digits and capitalised
                                // words stand out; x advances by each run's width, spaces
                                // included.
                                int xc = c[0];
                                Matcher mt = PALAVRAS.matcher(l.a);
                                while (mt.find()) {
                                    String pal = mt.group();
                                    p.texto(pal, xc, y, palavraForte(pal)
                                            ? LinhagemPincel.mix(l.corA, -1774093, 0.7f) : l.corA);
                                    xc += largura(pal);
                                }
                            }
                        }
                        // The set header icon is lit when at least one piece of that set is
                        // equipped.
                        case 3 -> {
                            String id = l.icone.substring(2);
                            ArtefatosClienteEstado.ConjuntoView cvv = m.progresso(id);
                            ArtefatosIcones.desenhar(g,
                                    ArtefatosIcones.conjunto(id, m.familia(id),
                                            cvv != null && cvv.pecas() > 0),
                                    c[0] - 1, y - 2, 11f, p.ga);
                            int wb = largura(l.b);
                            p.texto(caber(l.a, c[2] - 18 - wb - 6), c[0] + 12, y, l.corA, true, 0);
                            p.texto(l.b, c[0] + c[2] - 4, y, l.corB, false, 2);
                        }
                        case 4 -> {
                            ArtefatosIcones.desenhar(g, ArtefatosIcones.ui("bloqueado"),
                                    c[0] + 1, y, 7f, p.ga * 0.7f);
                            p.texto(caber(l.a, c[2] - 16), c[0] + 12, y, l.corA);
                        }
                        case 6 -> p.texto(caber(l.a, c[2] - 16), c[0] + 12, y, l.corA);
                        default -> {
                        }
                    }
                }
                y += h;
            }
        });
        // Body scrollbar, with the thumb at least 8 px and proportional like the grid's.
        if (max > 0) {
            int th = Math.max(8, Math.round(c[3] * (float) c[3] / total));
            int ty = c[1] + Math.round((c[3] - th) * (float) ofs / max);
            p.fill(c[0] + c[2] - 1, c[1], c[0] + c[2], c[1] + c[3], LinhagemPincel.alpha(-7561812, 0.15f));
            p.fill(c[0] + c[2] - 2, ty, c[0] + c[2], ty + th, LinhagemPincel.alpha(-1325720, 0.7f));
        }
    }

    /**
     * Empty-slot state: generic icon, type name, family label, how many bag pieces fit, and all
     * buttons disabled.
     */
    private void slotVazio(LinhagemPincel p, GuiGraphics g) {
        tituloPainel(p, R.cabDir, t("artefatos.ui.slot.vazio", nomeTipo(slotSel)),
                R.cabDir[2] - 8, -1774093);
        int[] ic = R.icone;
        p.plate(ic[0], ic[1], ic[2], ic[3], 4, -804185565);
        ArtefatosIcones.desenhar(g, ArtefatosIcones.pecaGenerica(slotSel, false),
                ic[0] + ic[2] * 0.12f, ic[1] + ic[3] * 0.12f, ic[2] * 0.76f,
                0.6f * p.ga);
        p.focusRing(ic[0], ic[1], ic[2], ic[3], 4, LinhagemPincel.alpha(-12429982, 0.8f));
        int[] ct = R.cabecalhoTexto;
        ArtefatosClienteEstado.SlotDef slotDef = m.slot(slotSel);
        // Ornamental slots are labelled with the relic family key and others with the school key;
        // the label is empty without a translation.
        String fam = slotDef != null && tem("artefatos.familia." +
                ("ornamental".equals(slotDef.familia()) ? "reliquia" : "escola"))
                ? t("artefatos.familia." + ("ornamental".equals(slotDef.familia()) ? "reliquia" : "escola")) : "";
        p.texto(caber(nomeTipo(slotSel), ct[2]), ct[0], ct[1] + 1, -1774093, true, 0);
        p.texto(caber(fam, ct[2]), ct[0], ct[1] + 12, -7561812);
        int doTipo = m.naBolsaDoTipo(slotSel);
        String msg = doTipo > 0
                ? t("artefatos.ui.pecas", doTipo)
                : t("artefatos.ui.vazio.colecao");
        int[] c = R.corpo;
        List<String> q = ArtefatosLayout.quebrar(this::largura, msg, c[2] - 6);
        for (int i = 0; i < q.size(); i++) {
            p.texto(q.get(i), c[0], c[1] + 2 + i * 10, doTipo > 0 ? -1774093 : -7561812);
        }
        botoes(p, null, agora(), 0f);
    }

    /**
     * Buttons in fixed order: principal, evoluir, revelar, rerrolar, desmontar. This order matches
     * botoes' rectangles, keyboard focus indices and acaoDe. With no piece, all five are inactive
     * with no reason.
     */
    private List<Botao> botoesDe(ArtefatosClienteEstado.PecaView pv) {
        List<Botao> out = new ArrayList<>();
        if (pv == null) {
            out.add(new Botao("principal", t("artefatos.ui.acao.equipar"), List.of(), false, null, -1325720));
            for (String a : new String[]{"evoluir", "revelar", "rerrolar", "desmontar"}) {
                out.add(new Botao(a, t("artefatos.ui.acao." + a), List.of(), false, null, -1325720));
            }
            return out;
        }
        boolean equip = m.equipada(pv);
        boolean emCombate = bloqueioCombate();
        boolean ocupado = pendente != null;
        ArtefatosClienteEstado.PecaView ocupada = equip ? null : m.equipadaNo(pv.tipo());
        // The principal label is remove when equipped, swap when another piece occupies that
        // type's slot, and equip otherwise.
        String rot = equip ? t("artefatos.ui.acao.remover")
                : (ocupada != null ? t("artefatos.ui.acao.trocar") : t("artefatos.ui.acao.equipar"));
        out.add(new Botao("principal", rot, List.of(), !emCombate && !ocupado,
                emCombate ? t("artefatos.ui.motivo.em_combate") : null,
                equip ? -7561812 : -1325720));
        ArtefatosClienteEstado.Custos c = pv.custos();
        // Reasons for evolve take precedence in order: max level, then missing fragments, then
        // economy unavailable while a non-fragment cost applies. Any reason disables the button,
        // as does a pending request.
        String mot = pv.nivel() >= pv.nivelMax()
                ? t("artefatos.ui.motivo.nivel_maximo") : faltam(c == null ? List.of() : c.evoluir());
        if (mot == null && !m.v.economiaDisponivel()
                && externo(c == null ? List.of() : c.evoluir())) {
            mot = t("artefatos.ui.motivo.economia");
        }
        out.add(new Botao("evoluir", t("artefatos.ui.acao.evoluir"), c == null ? List.of() : c.evoluir(),
                mot == null && !ocupado, mot, -1325720));
        // With no reveal available, motivoRevelar explains when the next one comes; otherwise only
        // costs can block it.
        String motR = pv.revelacoesDisponiveis() <= 0 ? motivoRevelar(pv)
                : faltam(c == null ? List.of() : c.revelar());
        if (motR == null && !m.v.economiaDisponivel()
                && externo(c == null ? List.of() : c.revelar())) {
            motR = t("artefatos.ui.motivo.economia");
        }
        out.add(new Botao("revelar", t("artefatos.ui.acao.revelar"), c == null ? List.of() : c.revelar(),
                motR == null && !ocupado, motR, -7024670));
        // Reroll needs at least one secondary. While its confirmation is armed, the label changes
        // to the short confirm text and the tint to the warning value.
        String motRe = pv.secundarias() == null || pv.secundarias().isEmpty()
                ? t("artefatos.ui.motivo.sem_rerrolar") : faltam(c == null ? List.of() : c.rerrolar());
        if (motRe == null && !m.v.economiaDisponivel()
                && externo(c == null ? List.of() : c.rerrolar())) {
            motRe = t("artefatos.ui.motivo.economia");
        }
        boolean conf = confirmando != null && confirmando.acao.equals("rerrolar")
                && pv.uuid().equals(confirmando.peca);
        out.add(new Botao("rerrolar", conf ? t("artefatos.ui.confirmar.curto")
                : t("artefatos.ui.acao.rerrolar"),
                c == null ? List.of() : c.rerrolar(), motRe == null && !ocupado, motRe,
                conf ? -1336451 : -1325720));
        // Dismantle is refused for equipped or locked pieces and needs a second press through the
        // same confirmation.
        String motD = equip ? t("artefatos.ui.motivo.equipada")
                : pv.bloqueada() ? t("artefatos.ui.motivo.travada") : null;
        boolean cd = confirmando != null && confirmando.acao.equals("desmontar")
                && pv.uuid().equals(confirmando.peca);
        // Dismantle shows its fragment gain as a "+fragmentos" cost, marked sufficient so it never
        // shows as lacking.
        long frag = c == null ? 0 : c.fragmentosAoDesmontar();
        out.add(new Botao("desmontar", cd ? t("artefatos.ui.confirmar.curto")
                : t("artefatos.ui.acao.desmontar"),
                List.of(new ArtefatosClienteEstado.Custo("+fragmentos", Long.toString(frag), true)),
                motD == null && !ocupado, motD, -1336451));
        return out;
    }

    /**
     * The reason uses the first hidden secondary's unlock level when it is above 0. Otherwise it
     * gives the next reveal level: with step 4 and 2 reveals done it is 12, or "revelado" once
     * that would exceed the max level.
     */
    private String motivoRevelar(ArtefatosClienteEstado.PecaView pv) {
        List<Integer> oc = ArtefatosDica.ocultas(m, pv);
        if (!oc.isEmpty() && oc.get(0) > 0) return t("artefatos.ui.motivo.sem_revelacao", oc.get(0));
        int passo = Math.max(1, m.niveisPorRevelacao());
        int prox = (pv.revelacoesFeitas() + 1) * passo;
        return prox <= pv.nivelMax()
                ? t("artefatos.ui.motivo.sem_revelacao", prox)
                : t("artefatos.ui.motivo.revelado");
    }

    /**
     * Reports the first insufficient fragment cost as the missing amount, at least 1: a cost of
     * 500 with 320 owned gives "180". It returns null when nothing is lacking in fragments.
     */
    private String faltam(List<ArtefatosClienteEstado.Custo> custos) {
        for (ArtefatosClienteEstado.Custo c : custos) {
            if (!c.suficiente() && "fragmentos".equals(c.moeda())) {
                long custo = parse(c.quantia());
                return t("artefatos.ui.motivo.fragmentos", formatar(Math.max(1, custo - m.v.fragmentos())));
            }
        }
        return null;
    }

    /**
     * True when any cost uses a currency other than fragments.
     */
    private static boolean externo(List<ArtefatosClienteEstado.Custo> custos) {
        for (ArtefatosClienteEstado.Custo c : custos) {
            if (!"fragmentos".equals(c.moeda())) return true;
        }
        return false;
    }

    /**
     * A null or non-numeric amount parses as 0.
     */
    private static long parse(String s) {
        try {
            return Long.parseLong(s == null ? "0" : s.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * Pairs the buttons with R.principal and the four R.secundarias rectangles by index.
     */
    private void botoes(LinhagemPincel p, ArtefatosClienteEstado.PecaView pv, long agora, float dt) {
        List<Botao> lb = botoesDe(pv);
        int[][] rs = new int[5][];
        rs[0] = R.principal;
        for (int i = 0; i < 4; i++) rs[i + 1] = R.secundarias[i];
        for (int i = 0; i < lb.size() && i < rs.length; i++) {
            botao(p, rs[i], lb.get(i), i, pv, agora, dt);
        }
    }

    /**
     * One action button. It shows the "pedindo" label while its own action is pending for this
     * piece, and its first cost on the right when there is room.
     */
    private void botao(LinhagemPincel p, int[] r, Botao b, int i,
                       ArtefatosClienteEstado.PecaView pv, long agora, float dt) {
        String chv = "acao:" + b.id;
        boolean foco = teclado && zona == Z_ACOES && focoAcao == i;
        float hov = anim(chv, b.ativo && (chv.equals(hover) || foco) ? 1f : 0f, dt, 18f);
        // Só o botão cuja ação está pendente mostra o estado de pedido.
        boolean pedindo = pendente != null && pv != null
                && pv.uuid().equals(pendente.peca)
                && acaoDe(b.id, pv) == pendente.acao;
        p.button(r[0], r[1], r[2], r[3], hov, false, b.ativo, b.tint);
        // The principal button gets an extra tinted plate and a glow under it when active.
        if (b.ativo && i == 0) {
            p.plate(r[0], r[1], r[2], r[3], Math.min(4, r[3] / 3),
                    LinhagemPincel.alpha(b.tint, 0.06f + 0.06f * hov));
            p.halo(r[0] + r[2] / 2f, r[1] + r[3], r[2] * 0.45f, 5f, b.tint, 0.2f + 0.2f * hov);
        }
        String rotulo = pedindo ? t("artefatos.ui.acao.pedindo") : b.rotulo;
        int yt = r[1] + (r[3] - 8) / 2 + (r[3] > 15 ? 1 : 0);
        int cor = b.ativo ? (hov > 0.01f ? -1774093
                : LinhagemPincel.mix(-1774093, -7561812, 0.25f))
                : LinhagemPincel.alpha(-7561812, 0.6f);
        if (i == 0) {
            p.texto(caber(rotulo, r[2] - 8), r[0] + r[2] / 2, yt, cor, b.ativo, 1);
            return;
        }
        List<ArtefatosClienteEstado.Custo> custos = b.custos;
        int wc = 0;
        // Costs are hidden in compact layouts, while pending, and without a piece.
        if (!R.compacto && !pedindo && pv != null && custos != null && !custos.isEmpty()) {
            ArtefatosClienteEstado.Custo c = custos.get(0);
            String moeda = c.moeda().startsWith("+") ? c.moeda().substring(1) : c.moeda();
            // A "+" prefix marks a gain and a trailing "+" marks more than one cost: 12,500
            // fragments plus another currency reads "12.5k+".
            String qt = (c.moeda().startsWith("+") ? "+" : "")
                    + abreviar(parse(c.quantia())) + (custos.size() > 1 ? "+" : "");
            int wq = largura(qt);
            wc = wq + 12;
            // The cost is dropped entirely when the label, cost and padding would not fit the
            // width.
            if (largura(rotulo) + wc + 12 <= r[2]) {
                int cx = r[0] + r[2] - 5 - wq;
                p.texto(qt, cx, yt, !c.suficiente() ? -1336451
                        : (b.ativo ? LinhagemPincel.clarear(-1325720, 0.25f) : LinhagemPincel.alpha(-7561812, 0.6f)));
                ArtefatosIcones.desenhar(p.g, ArtefatosIcones.moeda(moeda),
                        cx - 10, yt - 1, 9f, p.ga * (b.ativo ? 1f : 0.6f));
            } else {
                wc = 0;
            }
        }
        // A lock glyph marks buttons disabled with a reason, and the label shifts from 6 to 13 px
        // to make room.
        if (!b.ativo && b.motivo != null && !pedindo) {
            p.cadeado(r[0] + 5, yt, LinhagemPincel.alpha(-7561812, 0.75f));
        }
        int tx = r[0] + ((b.ativo || b.motivo == null || pedindo) ? 6 : 13);
        p.texto(caber(rotulo, r[0] + r[2] - tx - wc - 4), tx, yt, cor, b.ativo, 0);
    }

    /**
     * Short amounts: 1,500,000 gives "1.5M", 2,000,000 gives "2M", 12,345 gives "12.3k", and below
     * 10,000 it uses the dotted full number, e.g. "9.999".
     */
    private static String abreviar(long v) {
        if (v >= 1_000_000) {
            return String.format(Locale.ROOT, "%.1fM", v / 1_000_000d).replace(".0M", "M");
        }
        if (v >= 10_000) {
            return String.format(Locale.ROOT, "%.1fk", v / 1_000d).replace(".0k", "k");
        }
        return formatar(v);
    }

    /**
     * Maps a button id to its action byte, so a button can be matched to the pending request;
     * principal depends on whether the piece is equipped. Unknown ids give -1.
     */
    private byte acaoDe(String id, ArtefatosClienteEstado.PecaView pv) {
        return switch (id) {
            case "principal" -> pv != null && m.equipada(pv) ? (byte) 2 : (byte) 1;
            case "evoluir" -> (byte) 3;
            case "revelar" -> (byte) 4;
            case "rerrolar" -> (byte) 5;
            case "desmontar" -> (byte) 6;
            default -> (byte) -1;
        };
    }

    /**
     * Runs a button action for the selected piece. Without a selection it only plays a sound.
     * Inactive buttons show their reason as a toast instead of sending.
     */
    private void acionar(String id, boolean shift) {
        ArtefatosClienteEstado.PecaView pv = selecionada();
        if (pv == null) {
            som(MainSounds.PIP_MENU);
            return;
        }
        Botao b = null;
        for (Botao x : botoesDe(pv)) if (x.id.equals(id)) b = x;
        if (b == null) return;
        if (!b.ativo) {
            som(MainSounds.PIP_MENU);
            if (b.motivo != null) aviso(b.motivo);
            return;
        }
        switch (id) {
            case "principal" -> enviar(m.equipada(pv)
                    ? (byte) 2 : (byte) 1, pv, "");
            // Shift sends "10" as the evolve argument instead of "1".
            case "evoluir" -> enviar((byte) 3, pv, shift ? "10" : "1");
            case "revelar" -> enviar((byte) 4, pv, "");
            // The first press arms a 3 s confirmation and shows a warning; dismantle's warning
            // includes the fragment gain. A second press on the same piece in time clears it and
            // sends.
            case "rerrolar", "desmontar" -> {
                if (confirmando != null && confirmando.acao.equals(id) && pv.uuid().equals(confirmando.peca)) {
                    confirmando = null;
                    enviar(id.equals("rerrolar") ? (byte) 5 : (byte) 6, pv, "");
                } else {
                    confirmando = new Confirmacao(id, pv.uuid(), agora());
                    long f = pv.custos() == null ? 0 : pv.custos().fragmentosAoDesmontar();
                    aviso(id.equals("rerrolar") ? t("artefatos.ui.confirmar.rerrolar")
                            : t("artefatos.ui.confirmar.desmontar", formatar(f)));
                    som(MainSounds.PIP_MENU);
                }
            }
            default -> {
            }
        }
    }

    /**
     * Floating labels above where each event happened. Banner events and events without text are
     * skipped.
     */
    private void eventos(LinhagemPincel p, long agora, boolean red) {
        List<ArtefatosClienteEstado.SlotDef> vis = m.slotsVisuais;
        for (Evento e2 : eventos) {
            if (e2.texto == null || e2.tipo.equals("desperto")) continue;
            long t = agora - e2.t0;
            if (t < 0 || t > 1300) continue;
            // Fades in over 140 ms, holds, then fades out from 900 to 1300 ms, rising up to 8 px
            // unless motion is reduced.
            float fade = t < 140 ? t / 140f : t > 900 ? 1f - (t - 900) / 400f : 1f;
            int lift = red ? 0 : Math.round(8 * cubicOut(t / 1300.0));
            int cx, cy;
            // Slot events sit above their slot and are skipped if the slot is no longer shown.
            // Fragment gains go just below the counter, and everything else above the detail icon.
            if (e2.tipo.equals("slot")) {
                int idx = -1;
                for (int i = 0; i < vis.size(); i++) {
                    if (vis.get(i).id().equals(e2.slot)) idx = i;
                }
                if (idx < 0 || idx >= R.slots.length) continue;
                cx = R.slots[idx][0] + R.slots[idx][2] / 2;
                cy = R.slots[idx][1] - 12;
            } else if (e2.tipo.equals("fragmentos") && rFragmentos != null) {
                cx = rFragmentos[0] + rFragmentos[2] / 2;
                cy = rFragmentos[1] + 14;
            } else {
                cx = R.icone[0] + R.icone[2] / 2;
                cy = R.icone[1] - 2;
            }
            int w = largura(e2.texto) + 10;
            // Keeps the label at least 4 px inside both screen edges.
            int ex = Math.max(4, Math.min(W - w - 4, cx - w / 2));
            int by = cy - lift;
            p.comAlfa(fade, () -> {
                p.plate(ex, by, w, 12, 3, LinhagemPincel.alpha(725788, 0.9f));
                p.focusRing(ex, by, w, 12, 3, LinhagemPincel.alpha(e2.cor, 0.75f));
                p.texto(e2.texto, ex + w / 2, by + 2, LinhagemPincel.clarear(e2.cor, 0.25f), true, 1);
            });
        }
    }

    /**
     * Centred banner for a set passive that just turned on. It fades in over 200 ms, out from 1800
     * ms, and clears desperto itself after 2200 ms.
     */
    private void tituloDesperto(LinhagemPincel p, long agora, boolean red) {
        long t = agora - desperto.t0;
        if (t > 2200) {
            desperto = null;
            return;
        }
        // The 6 px drop only plays during the first 200 ms fade-in.
        float fade = t < 200 ? cubicOut(t / 200.0) : t > 1800 ? 1f - (t - 1800) / 400f : 1f;
        int lift = red ? 0 : Math.round(6 * (1 - cubicOut(t / 200.0)));
        String titulo = t("artefatos.ui.feedback.desperto");
        float escala = 2.0f;
        int lt = p.larguraTitulo(titulo, escala);
        int ta = Math.round(8 * ChampionsTitleText.snap(escala));
        int cx = W / 2;
        int bh = ta + 20;
        int bw = Math.max(lt, largura(desperto.texto)) + 20;
        int by = R.esquerda[1] + 34 + lift;
        p.comAlfa(fade, () -> {
            p.plate(cx - bw / 2, by - 4, bw, bh, 4, LinhagemPincel.alpha(1055527, 0.9f));
            p.focusRing(cx - bw / 2, by - 4, bw, bh, 4, LinhagemPincel.alpha(-1325720, 0.6f));
        });
        p.titulo(titulo, cx - lt / 2.0f, by, escala, -1774093, fade, desperto.cor);
        p.comAlfa(fade, () -> p.texto(desperto.texto, cx, by + ta + 4,
                LinhagemPincel.clarear(desperto.cor, 0.25f), true, 1));
    }

    /**
     * Stat summary box. It fades in over the first 6% (about 204 ms) and out over the last 12% of
     * 3400 ms, and its text is cut to at most 450 px.
     */
    private void resumoAplicado(LinhagemPincel p, long agora) {
        float t = (agora - bonusResumoT) / 3400f;
        float fade = t < 0.06f ? t / 0.06f : t > 0.88f ? (1f - t) / 0.12f : 1f;
        String titulo = t("artefatos.ui.stats.updated");
        String txt = caber(bonusResumo, Math.min(W - 60, 450));
        int w = Math.max(largura(titulo), largura(txt)) + 24;
        int bx = (W - w) / 2;
        p.comAlfa(fade, () -> {
            p.plate(bx, 50, w, 29, 3, -267379929);
            p.focusRing(bx, 50, w, 29, 3, LinhagemPincel.alpha(-1325720, 0.6f));
            p.fill(bx + 2, 76, bx + w - 2, 77, LinhagemPincel.alpha(-1325720, 0.45f));
            p.texto(titulo, W / 2, 55, -1325720, true, 1);
            p.texto(txt, W / 2, 66, -1774093, false, 1);
        });
    }

    /**
     * Toast box centred near the top. It fades in over 8% and out over the last 15% of 2600 ms.
     */
    private void toast(LinhagemPincel p, long agora) {
        float t = (agora - toastT) / 2600f;
        float fade = t < 0.08f ? t / 0.08f : t > 0.85f ? (1f - t) / 0.15f : 1f;
        String txt = caber(toastTxt, W - 40);
        int w = largura(txt) + 16;
        p.comAlfa(fade, () -> {
            p.plate((W - w) / 2, 56, w, 16, 3, -267379929);
            p.focusRing((W - w) / 2, 56, w, 16, 3, LinhagemPincel.alpha(-1325720, 0.5f));
            p.texto(txt, W / 2, 60, -1774093, false, 1);
        });
    }

    /**
     * Key hint row along the bottom, shown only when the UI is at least 400 tall. Each key cap is
     * a plate with its text, except the mouse, which is drawn from fills.
     */
    private void dicas(LinhagemPincel p) {
        if (H < 400) return;
        int y = H - 50;
        int x = R.esquerda[0];
        for (String[] h : new String[][]{
                {"ESC", "artefatos.ui.dica.voltar"},
                {"mouse", "artefatos.ui.dica.selecionar"},
                {"← → ↑ ↓", "artefatos.ui.dica.navegar"},
                {"TAB", "artefatos.ui.dica.painel"},
                {"ENTER", "artefatos.ui.dica.equipar"},
                {"Q E", "artefatos.ui.dica.familia"}}) {
            if (h[0].equals("mouse")) {
                p.plate(x, y - 2, 11, 12, 2, -719771337);
                p.fill(x + 3, y, x + 8, y + 7, -7561812);
                p.fill(x + 5, y, x + 6, y + 3, -16051688);
                p.fill(x + 3, y + 3, x + 8, y + 4, -16051688);
                x += 15;
            } else {
                int w = largura(h[0]) + 6;
                p.plate(x, y - 2, w, 12, 2, -719771337);
                p.texto(h[0], x + 3, y, -7561812);
                x += w + 4;
            }
            String pt = t(h[1]);
            p.texto(pt, x, y, -10588548);
            x += largura(pt) + 12;
        }
    }

    /**
     * Tooltip for the hovered target. Pieces and occupied slots get the ArtefatosDica card, with
     * deltas when compare is on and a rival exists. Other targets get wrapped text from textoDica.
     */
    private void dicaFlutuante(GuiGraphics g, int mx, int my) {
        if (hover == null) return;
        ArtefatosClienteEstado.PecaView pv = null;
        if (hover.startsWith("peca:")) pv = m.peca(hover.substring(5));
        else if (hover.startsWith("slot:")) pv = m.equipadaNo(hover.substring(5));
        if (pv != null) {
            Map<String, Double> ds = comparar && m.rival(pv) != null
                    ? ArtefatosModelo.deltas(pv, m.rival(pv)) : null;
            ArtefatosDica.Dados d = ArtefatosDica.de(m, pv);
            int[] dim = ArtefatosDica.medir(m, d, ds);
            int[] p = ArtefatosDica.posicao(mx, my, dim[0], dim[1], W, H);
            ArtefatosDica.desenhar(g, m, d, ds, p[0], p[1], 1f);
            return;
        }
        String txt = textoDica(hover);
        if (txt == null || txt.isEmpty()) return;
        List<String> linhas = new ArrayList<>();
        List<Integer> cores = new ArrayList<>();
        // Each newline starts a paragraph wrapped at 180 px; lines of the first paragraph are
        // bright and the rest dimmer.
        String[] broad = txt.split("\n");
        for (int b = 0; b < broad.length; b++) {
            for (String q : ArtefatosLayout.quebrar(this::largura, broad[b], 180)) {
                linhas.add(q);
                cores.add(b == 0 && broad.length > 1 ? -1774093
                        : (b == 0 ? -1774093 : -7561812));
            }
        }
        if (linhas.isEmpty()) return;
        int w = 0;
        for (String s : linhas) w = Math.max(w, largura(s));
        w += 12;
        int h = linhas.size() * 10 + 8;
        int[] pos = ArtefatosDica.posicao(mx, my, w, h, W, H);
        g.m_280168_().m_85836_();
        // Drawn at z 420, above the 400 used by acima, so the tooltip covers toasts and banners.
        g.m_280168_().m_252880_(0, 0, 420);
        ChampionsMenuTheme.plate(g, pos[0], pos[1], w, h, 3, -234155236);
        g.m_280509_(pos[0] + 5, pos[1], pos[0] + w - 3, pos[1] + 1,
                LinhagemPincel.alpha(-1325720, 0.7f));
        for (int i = 0; i < linhas.size(); i++) {
            g.m_280614_(f_96547_, ChampionsMenuTheme.clean(Component.m_237113_(linhas.get(i))),
                    pos[0] + 6, pos[1] + 5 + i * 10, cores.get(i), false);
        }
        g.m_280168_().m_85849_();
    }

    /**
     * Tooltip text per target id; null or empty means no tooltip.
     */
    private String textoDica(String alvo) {
        if (alvo.startsWith("slot:")) {
            String tipo = alvo.substring(5);
            return t("artefatos.ui.slot.vazio", nomeTipo(tipo)) + "\n"
                    + t("artefatos.ui.slot.dica", nomeTipo(tipo));
        }
        if (alvo.startsWith("tipo:")) return t("artefatos.ui.filtro.tipo", nomeTipo(alvo.substring(5)));
        if (alvo.startsWith("rar:")) {
            return t("artefatos.ui.filtro.raridade", nomeRaridade(alvo.substring(4)))
                    + " · " + t("artefatos.ui.filtro.raridade.dica");
        }
        // Set chip tooltip: name with progress capped at the threshold, optional motto and passive
        // description, each on its own line.
        if (alvo.startsWith("cj:")) {
            String id = alvo.substring(3);
            if (id.equals("*")) return t("artefatos.ui.filtro.conjuntos");
            ArtefatosClienteEstado.ConjuntoDef cd = m.conjunto(id);
            ArtefatosClienteEstado.ConjuntoView cv = m.progresso(id);
            int passos = cd == null ? 0 : Math.max(cd.pecasPassiva(), cd.pecasBonus());
            StringBuilder sb = new StringBuilder(nomeConjunto(id));
            if (passos > 0) sb.append("  ").append(Math.min(cv == null ? 0 : cv.pecas(), passos)).append('/').append(passos);
            if (tem("artefatos.conjunto." + id + ".lema")) {
                sb.append('\n').append(t("artefatos.conjunto." + id + ".lema"));
            }
            if (cd != null && cd.passiva() != null) {
                String ps = descricaoPassiva(id, cd);
                if (!ps.isEmpty()) sb.append('\n').append(ps);
            }
            return sb.toString();
        }
        if (alvo.startsWith("ativo:")) {
            String id = alvo.substring(6);
            ArtefatosClienteEstado.ConjuntoDef cd = m.conjunto(id);
            String ps = cd != null && cd.passiva() != null ? descricaoPassiva(id, cd) : "";
            return nomeConjunto(id) + (ps.isEmpty() ? "" : "\n" + ps);
        }
        if (alvo.startsWith("fam:")) {
            return new String[]{t("artefatos.ui.filtro.todas"), t("artefatos.ui.filtro.escolas"),
                    t("artefatos.ui.filtro.reliquias")}[Integer.parseInt(alvo.substring(4))];
        }
        if (alvo.equals("cmp")) {
            return t(comparar ? "artefatos.ui.comparar.ligado" : "artefatos.ui.comparar.desligado");
        }
        if (alvo.equals("ord")) {
            return t("artefatos.ui.ordenar.dica", t("artefatos.ui.ordenar." + ArtefatosModelo.ORDENS[ordem]));
        }
        if (alvo.equals("trava")) {
            ArtefatosClienteEstado.PecaView pv = selecionada();
            return pv == null ? null : t(pv.bloqueada()
                    ? "artefatos.ui.acao.destravar" : "artefatos.ui.acao.travar");
        }
        if (alvo.equals("retirar")) return t("artefatos.ui.acao.retirar");
        if (alvo.equals("recompensa")) {
            return t("artefatos.ui.recompensa.titulo") + "\n" + t("artefatos.ui.recompensa.dica");
        }
        if (alvo.equals("fragmentos")) {
            return tem("artefatos.fragmentos") ? t("artefatos.fragmentos") + ": " + formatar(m.v.fragmentos()) : null;
        }
        // For action buttons: the disable reason first, then the evolve multi-step hint for active
        // evolve, then a balance note when costs use another currency.
        if (alvo.startsWith("acao:")) {
            ArtefatosClienteEstado.PecaView pv = selecionada();
            for (Botao b : botoesDe(pv)) {
                if (("acao:" + b.id).equals(alvo)) {
                    if (!b.ativo && b.motivo != null) return b.motivo;
                    if (b.id.equals("evoluir") && pv != null && b.ativo) {
                        return t("artefatos.ui.acao.evoluir.varios", 10)
                                + (externo(b.custos) ? "\n" + t("artefatos.ui.motivo.saldo") : "");
                    }
                    if (externo(b.custos)) return t("artefatos.ui.motivo.saldo");
                }
            }
        }
        return null;
    }

    /**
     * Hit test in priority order: slots, sort, compare, family tabs, type buttons, rarities, set
     * chips, grid cells, then single rectangles, icon buttons, action buttons and active-set rows.
     * The first match wins.
     */
    private String alvoEm(double mx, double my) {
        if (R == null || !pronto() || !m.v.ativo()) return null;
        List<ArtefatosClienteEstado.SlotDef> vis = m.slotsVisuais;
        for (int i = 0; i < vis.size() && i < R.slots.length; i++) {
            if (ArtefatosLayout.dentro(R.slots[i], mx, my)) return "slot:" + vis.get(i).id();
        }
        if (ArtefatosLayout.dentro(R.ordenar, mx, my)) return "ord";
        if (ArtefatosLayout.dentro(R.comparar, mx, my)) return "cmp";
        for (int i = 0; i < 3; i++) {
            if (ArtefatosLayout.dentro(R.familia[i], mx, my)) return "fam:" + i;
        }
        int i = 0;
        for (ArtefatosClienteEstado.SlotDef sd : m.slots()) {
            if (i < R.tipos.length && ArtefatosLayout.dentro(R.tipos[i], mx, my)) return "tipo:" + sd.id();
            i++;
        }
        int j = 0;
        for (ArtefatosClienteEstado.RaridadeDef rb : m.raridades()) {
            if (j < R.raridades.length) {
                int[] rf = R.raridades[j];
                // Rarity hit areas are widened by 1 px sideways and 2 px vertically, because the
                // diamonds are small.
                if (ArtefatosLayout.dentro(new int[]{rf[0] - 1, rf[1] - 2, rf[2] + 2, rf[3] + 4}, mx, my)) {
                    return "rar:" + rb.id();
                }
            }
            j++;
        }
        // Only chips recorded during the last draw can be hit, so chips scrolled out of view are
        // ignored.
        if (ArtefatosLayout.dentro(R.conjuntos, mx, my)) {
            for (int k = 0; k < chipsRect.size(); k++) {
                if (ArtefatosLayout.dentro(chipsRect.get(k), mx, my)) return "cj:" + chipsId.get(k);
            }
        }
        if (ArtefatosLayout.dentro(R.grade, mx, my)) {
            // Grid hits use the current eased scroll rounded, the same offset cells were drawn
            // with.
            int ofs = Math.round(rolGrade);
            for (int k = 0; k < lista.size(); k++) {
                if (ArtefatosLayout.dentro(ArtefatosLayout.celula(R, k, ofs), mx, my)) {
                    return "peca:" + lista.get(k).uuid();
                }
            }
        }
        if (limparRect != null && ArtefatosLayout.dentro(limparRect, mx, my)) return "limpar";
        if (depositarRect != null && ArtefatosLayout.dentro(depositarRect, mx, my)) return "depositar";
        if (chipRecompensa != null && ArtefatosLayout.dentro(chipRecompensa, mx, my)) return "recompensa";
        if (rFragmentos != null && ArtefatosLayout.dentro(rFragmentos, mx, my)) return "fragmentos";
        // The lock and remove icons count only while a piece is selected, since their rectangles
        // remain from earlier frames.
        if (selecionada() != null) {
            if (travaRect != null && ArtefatosLayout.dentro(travaRect, mx, my)) return "trava";
            if (retirarRect != null && ArtefatosLayout.dentro(retirarRect, mx, my)) return "retirar";
        }
        if (ArtefatosLayout.dentro(R.principal, mx, my)) return "acao:principal";
        String[] secs = {"evoluir", "revelar", "rerrolar", "desmontar"};
        for (int k = 0; k < 4; k++) {
            if (ArtefatosLayout.dentro(R.secundarias[k], mx, my)) return "acao:" + secs[k];
        }
        int[] at = R.listaAtivos;
        if (ArtefatosLayout.dentro(at, mx, my)) {
            List<ArtefatosClienteEstado.ConjuntoView> ativos = m.ativos();
            // Row index from the cursor's height inside the list, at linhaAtivo pixels per row.
            int li = (int) ((my - at[1]) / R.linhaAtivo);
            if (li >= 0 && li < ativos.size()) return "ativo:" + ativos.get(li).id();
        }
        return null;
    }

    /**
     * Selecting a different piece resets the body scroll and any armed confirmation. Reselecting
     * the same piece keeps them but still clears slotSel.
     */
    private void selecionar(ArtefatosClienteEstado.PecaView pv) {
        if (pv == null) return;
        if (!pv.uuid().equals(sel)) {
            sel = pv.uuid();
            rolCorpoAlvo = 0;
            rolCorpo = 0;
            confirmando = null;
        }
        slotSel = null;
        som(MainSounds.PIP_MENU);
    }

    /**
     * Performs a click on a target id. botao is 0 for left and 1 for right, and both mouse release
     * and keyboard handlers route through here.
     */
    private void ativar(String alvo, int botao) {
        if (alvo == null) return;
        if (alvo.startsWith("acao:")) {
            acionar(alvo.substring(5), Screen.m_96638_());
            return;
        }
        if (alvo.startsWith("peca:")) {
            ArtefatosClienteEstado.PecaView pv = m.peca(alvo.substring(5));
            long agora = agora();
            // Two clicks on the same piece within 400 ms count as a double click. Either that or a
            // right click runs the principal action after selecting.
            boolean duplo = alvo.equals(cliqueId) && agora - cliqueT < 400;
            cliqueId = alvo;
            cliqueT = agora;
            selecionar(pv);
            if (duplo || botao == 1) acionar("principal", false);
            zona = Z_GRADE;
            return;
        }
        if (alvo.startsWith("slot:")) {
            String slotId = alvo.substring(5);
            ArtefatosClienteEstado.PecaView ocupada = m.equipadaNo(slotId);
            // Right-clicking an occupied slot selects its piece and runs principal, which removes
            // it.
            if (ocupada != null) {
                // Clique direito num slot ocupado executa a ação principal (remover).
                if (botao == 1) {
                    selecionar(ocupada);
                    acionar("principal", false);
                    return;
                }
                boolean mesma = ocupada.uuid().equals(sel);
                // Clicking an occupied slot selects its piece and filters by that type. Clicking
                // again while both are already set clears the type filter.
                if (!mesma || !slotId.equals(tipo)) {
                    selecionar(ocupada);
                    tipo = slotId;
                } else {
                    tipo = null;
                    som(MainSounds.UI_MENU_SWITCH);
                }
            } else {
                // An empty slot clears the piece selection, selects the slot and filters the grid
                // to its type.
                sel = null;
                slotSel = slotId;
                tipo = slotId;
                som(MainSounds.PIP_MENU);
            }
            rolGradeAlvo = 0;
            refazerLista();
            zona = Z_SLOTS;
            return;
        }
        switch (alvo) {
            case "ord" -> {
                // Shift steps backward by adding length - 1: with four orders, 0 goes to 3.
                ordem = (ordem + (Screen.m_96638_() ? ArtefatosModelo.ORDENS.length - 1 : 1))
                        % ArtefatosModelo.ORDENS.length;
                refazerLista();
                som(MainSounds.UI_MENU_SWITCH);
            }
            case "cmp" -> {
                comparar = !comparar;
                som(MainSounds.PIP_MENU);
            }
            case "limpar" -> {
                familia = 0;
                tipo = null;
                conjunto = null;
                ocultas.clear();
                rolGradeAlvo = 0;
                refazerLista();
                som(MainSounds.UI_MENU_SWITCH);
            }
            // Deposit sends action 8 with no piece and "*" as argument.
            case "depositar" -> enviar((byte) 8, null, "*");
            case "trava" -> {
                ArtefatosClienteEstado.PecaView pv = selecionada();
                // Lock toggles by sending the wanted state: "1" to lock an unlocked piece, "0" to
                // unlock.
                if (pv != null) enviar((byte) 7, pv, pv.bloqueada() ? "0" : "1");
            }
            case "retirar" -> {
                ArtefatosClienteEstado.PecaView pv = selecionada();
                if (pv != null) enviar((byte) 9, pv, "");
            }
            case "recompensa" -> {
                som(MainSounds.UI_MENU_SWITCH);
                // Opens ArtefatosRecompensaPreferida with this screen passed in.
                ArtefatosRecompensaPreferida.abrir(this);
            }
            default -> {
                // Changing family also clears the set filter and resets chip and grid scroll,
                // since the chip list changes.
                if (alvo.startsWith("fam:")) {
                    familia = Integer.parseInt(alvo.substring(4));
                    conjunto = null;
                    rolChipsAlvo = 0;
                    rolGradeAlvo = 0;
                    refazerLista();
                    som(MainSounds.UI_MENU_SWITCH);
                } else if (alvo.startsWith("tipo:")) {
                    String v = alvo.substring(5);
                    // Clicking the active type clears it and any other type replaces it.
                    tipo = v.equals(tipo) ? null : v;
                    rolGradeAlvo = 0;
                    refazerLista();
                    som(MainSounds.PIP_MENU);
                } else if (alvo.startsWith("rar:")) {
                    String v = alvo.substring(4);
                    // Set.remove returns false when the id was not hidden, so that click hides it
                    // instead.
                    if (!ocultas.remove(v)) ocultas.add(v);
                    refazerLista();
                    som(MainSounds.PIP_MENU);
                } else if (alvo.startsWith("cj:") || alvo.startsWith("ativo:")) {
                    String v = alvo.substring(alvo.indexOf(':') + 1);
                    conjunto = v.equals("*") || v.equals(conjunto) ? null : v;
                    rolGradeAlvo = 0;
                    refazerLista();
                    som(MainSounds.PIP_MENU);
                }
            }
        }
    }

    /**
     * Remembers the target under the press; the press is consumed only for left or right clicks on
     * a target.
     */
    @Override
    public boolean m_6375_(double mx, double my, int botao) {
        if (super.m_6375_(mx, my, botao)) return true;
        if (isMenuTransitioning()) return true;
        if (botao == 0 || botao == 1) {
            pressionado = alvoEm(toUiX(mx), toUiY(my));
            return pressionado != null;
        }
        return false;
    }

    /**
     * A click fires only when release happens over the same target as the press, so dragging away
     * cancels it.
     */
    @Override
    public boolean m_6348_(double mx, double my, int botao) {
        String alvo = pressionado;
        pressionado = null;
        if (botao != 0 && botao != 1 || alvo == null || isMenuTransitioning()) {
            return super.m_6348_(mx, my, botao);
        }
        if (!alvo.equals(alvoEm(toUiX(mx), toUiY(my)))) return super.m_6348_(mx, my, botao);
        teclado = false;
        ativar(alvo, botao);
        return true;
    }

    /**
     * Wheel scroll over the grid moves by R.passo, over the chips by three chip widths, and over
     * the body by 20 px. It is skipped while Screen.m_96639_ reports its modifier, and unhandled
     * wheels go to the base screen.
     */
    @Override
    public boolean m_6050_(double mx, double my, double delta) {
        if (R != null && !Screen.m_96639_()) {
            double uiX = toUiX(mx);
            double uiY = toUiY(my);
            if (ArtefatosLayout.dentro(R.grade, uiX, uiY)) {
                rolGradeAlvo += delta > 0 ? -R.passo : R.passo;
                return true;
            }
            if (ArtefatosLayout.dentro(R.conjuntos, uiX, uiY)) {
                rolChipsAlvo += delta > 0 ? -(R.chip + 2) * 3 : (R.chip + 2) * 3;
                return true;
            }
            if (ArtefatosLayout.dentro(R.corpo, uiX, uiY)) {
                rolCorpoAlvo += delta > 0 ? -20 : 20;
                return true;
            }
        }
        return super.m_6050_(mx, my, delta);
    }

    /**
     * Keyboard handling using GLFW key codes, active only when the model is ready, the view active
     * and no transition running.
     */
    @Override
    public boolean m_7933_(int key, int scan, int mods) {
        if (isMenuTransitioning() || !pronto() || !m.v.ativo()) {
            return super.m_7933_(key, scan, mods);
        }
        switch (key) {
            case 258 -> {
                // Tab alterna entre as zonas: slots, grade e ações.
                zona = Math.floorMod(zona + (Screen.m_96638_() ? -1 : 1), 3);
                focoAcao = 0;
                teclado = true;
                som(MainSounds.PIP_MENU);
                return true;
            }
            // Arrow keys: left 263, right 262, up 265, down 264.
            case 263, 262, 265, 264 -> {
                teclado = true;
                mover(key);
                return true;
            }
            // Enter, keypad Enter and Space activate: the focused button in the actions zone, the
            // focused slot in the slots zone, and principal on the selected piece in the grid.
            case 257, 335, 32 -> {
                teclado = true;
                if (zona == Z_ACOES) {
                    acionar(new String[]{"principal", "evoluir", "revelar", "rerrolar", "desmontar"}[
                            Math.max(0, Math.min(4, focoAcao))], Screen.m_96638_());
                } else if (zona == Z_SLOTS) {
                    String f = focoSlot();
                    if (f != null) ativar(f, 0);
                } else {
                    acionar("principal", false);
                }
                return true;
            }
            // Delete starts or confirms dismantling the selected piece.
            case 261 -> {
                acionar("desmontar", false);
                return true;
            }
            // L toggles the lock of the selected piece.
            case 76 -> {
                ativar("trava", 0);
                return true;
            }
            // E moves to the next family tab and Q to the previous one, wrapping over three.
            case 69, 81 -> {
                ativar("fam:" + Math.floorMod(familia + (key == 69 ? 1 : -1), 3), 0);
                return true;
            }
            // Page Down and Page Up scroll the grid by the view height less one row, at least one
            // row.
            case 267, 266 -> {
                rolGradeAlvo += (key == 267 ? 1 : -1) * Math.max(R.passo, R.grade[3] - R.passo);
                return true;
            }
            default -> {
                return super.m_7933_(key, scan, mods);
            }
        }
    }

    /**
     * Arrow movement within the focused zone. Sets teclado-mode targets and plays a sound on every
     * move in the action and slot zones.
     */
    private void mover(int key) {
        int dx = key == 262 ? 1 : key == 263 ? -1 : 0;
        int dy = key == 264 ? 1 : key == 265 ? -1 : 0;
        if (zona == Z_ACOES) {
            // Ação principal em cima; as quatro secundárias numa grade 2x2 abaixo.
            if (focoAcao == 0) {
                if (dy > 0) focoAcao = 1;
            } else {
                // Secondaries sit in a 2x2 grid: index 3 is row 1, column 0, so Right gives 4. Up
                // from row 0 returns to principal, and moves past an edge stay clamped.
                int col = (focoAcao - 1) % 2;
                int linha = (focoAcao - 1) / 2;
                if (dy < 0 && linha == 0) focoAcao = 0;
                else focoAcao = 1 + Math.max(0, Math.min(1, linha + dy)) * 2
                        + Math.max(0, Math.min(1, col + dx));
            }
            som(MainSounds.PIP_MENU);
            return;
        }
        // Slots step 1 sideways and 2 vertically, clamped to the slot count.
        if (zona == Z_SLOTS) {
            int n = m.slotsVisuais.size();
            if (n == 0) return;
            focoAcao = Math.max(0, Math.min(n - 1, focoAcao + dx + 2 * dy));
            som(MainSounds.PIP_MENU);
            return;
        }
        // In the grid, arrows move the selection by one cell or by R.colunas per row, starting
        // from the first piece when nothing is selected.
        if (lista.isEmpty()) return;
        int atual = 0;
        for (int i = 0; i < lista.size(); i++) {
            if (lista.get(i).uuid().equals(sel)) atual = i;
        }
        // With 5 columns, selection at index 7 and Down gives 12, clamped to the last piece.
        int alvo = sel == null ? 0
                : Math.max(0, Math.min(lista.size() - 1, atual + dx + dy * R.colunas));
        selecionar(lista.get(alvo));
        // Uses the cell's unscrolled position to bring it fully into view, moving the scroll
        // target up or down only as far as needed.
        int[] cel = ArtefatosLayout.celula(R, alvo, 0);
        int lly = cel[1] - R.grade[1];
        int lfim = lly + R.celula;
        if (lly < rolGradeAlvo) rolGradeAlvo = lly;
        if (lfim > rolGradeAlvo + R.grade[3]) rolGradeAlvo = lfim - R.grade[3];
    }

    ArtefatosModelo modelo() {
        return m;
    }

    /**
     * Selects by grid index, or an empty slot when the index is out of range, and resets the body
     * scroll.
     */
    public void auditSelecionar(int indice, String slotId) {
        if (indice >= 0 && indice < lista.size()) {
            sel = lista.get(indice).uuid();
            slotSel = null;
        } else {
            sel = null;
            slotSel = slotId;
        }
        rolCorpoAlvo = 0;
        rolCorpo = 0;
    }

    /**
     * Sets the filters directly and normalises ordem with floorMod, so negative or large values
     * wrap into ORDENS.
     */
    public void auditFiltros(int familia, String tipo, String conjunto, int ordem) {
        this.familia = familia;
        this.tipo = tipo;
        this.conjunto = conjunto;
        this.ordem = Math.floorMod(ordem, ArtefatosModelo.ORDENS.length);
        refazerLista();
    }

    public void auditAcao(String id) {
        acionar(id, false);
    }

    public void auditAtivar(String alvo) {
        ativar(alvo, 0);
    }

    // Hover forçado pela auditoria; a posição já vem em coordenadas de UI.
    private String auditHover;
    private int auditMx, auditMy;

    /**
     * Forces the hover target and UI-space cursor used by render until it is set to null again.
     */
    public void auditHover(String alvo, int mx, int my) {
        auditHover = alvo;
        auditMx = mx;
        auditMy = my;
    }

    public ArtefatosLayout.Resultado auditLayout() {
        return R;
    }

    public List<ArtefatosClienteEstado.PecaView> auditLista() {
        return lista;
    }

}

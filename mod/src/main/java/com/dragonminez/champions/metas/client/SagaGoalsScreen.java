/*
 * Renders the saga goals tab and drives its claim flow. Each frame, m_88315_ rebuilds the visible
 * rows from SagaGoalsClientState in refreshItems and fires due releases in runSchedule. It then
 * draws the left scope rail, the centre card list and the right summary, then the effects, and
 * records clickable rectangles in hits. Clicks are tested against prevHits, the rectangles of the
 * previous frame, and dispatched by string id in act. A claim stores the nonce returned by
 * SagaGoalsClientState.claim. onClaim matches the answer, queues one timed release per credited
 * goal and holds those keys as ready until each release fires, spawning orbs whose landings feed
 * the eased claimed-now counter.
 */
package com.dragonminez.champions.metas.client;

import com.dragonminez.champions.client.TpLimitClientState;
import com.dragonminez.champions.linhagem.client.menu.LinhagemPincel;
import com.dragonminez.champions.metas.SagaGoalsLedger;
import com.dragonminez.champions.metas.net.SagaGoalsStateS2C;
import com.dragonminez.client.gui.character.MissionBoardScreen;
import com.dragonminez.client.gui.character.util.BaseMenuScreen;
import com.dragonminez.client.gui.character.util.ChampionsMenuTheme;
import com.dragonminez.client.gui.character.util.ChampionsTitleText;
import com.dragonminez.client.gui.character.util.MenuMotionStore;
import com.dragonminez.client.util.BarraRolagem;
import com.dragonminez.common.config.ConfigManager;
import com.dragonminez.common.init.MainSounds;
import com.dragonminez.common.numeric.ExactNumberFormatter;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsProvider;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.function.Consumer;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Renderable;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.util.Mth;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * The Champions menu's <b>Goals</b> tab: saga goals with their Training Point
 * rewards, claimable one by one or all at once.
 * <ul>
 *   <li><b>left</b> — saga scope selector ("all sagas" plus one entry per
 *       saga) with done/total counts, ready badges and a progress line</li>
 *   <li><b>center</b> — filter buttons and the list of goal cards, with a
 *       claim button on every ready goal</li>
 *   <li><b>right</b> — ready total, "claim all", the claimed-now counter,
 *       scope tallies and the read-only TP limit</li>
 * </ul>
 */
@OnlyIn(Dist.CLIENT)
public class SagaGoalsScreen extends BaseMenuScreen {

    // Palette (ACCENT = shared mission accent; GOLD = the ready/claim gold).
    private static final int GOLD = 0xFFEBC568;
    private static final int GOLD_HI = 0xFFFFE7A6;
    private static final int TEXT = 0xFFE4EDF3;
    private static final int MUTED = 0xFF8C9DAC;
    private static final int VERDE = 0xFF8EDB8C;   // claimed/complete
    private static final int SALMAO = 0xFFEB9B7D;  // rejected/limit notices
    private static final int AZUL = 0xFF7CC0F0;    // pending
    private static final int LOCK = 0xFF56636F;    // locked entries
    private static final int ACCENT = 0xFF92CBA8;

    /**
     * Card height in UI units. A goal item takes ROW_H + ROW_GAP = 33 pixels in the list and a
     * saga header takes HEAD_H. drawList sums these to get the scrollable height, and the mouse
     * wheel scrolls by the same 33.
     */
    private static final int ROW_H = 30;
    private static final int ROW_GAP = 3;
    private static final int HEAD_H = 15;
    /** Height of one rail entry (18 plate + 3 gap). */
    private static final int RAIL_H = 21;

    /**
     * Sentinel timestamp used as the starting value of the time fields, meaning nothing has
     * happened yet. runSchedule compares confirmAt with it directly to tell whether a confirmation
     * sound is armed.
     */
    private static final long LONGE = -2_305_843_009_213_693_952L;
    /** How long the claimed-now counter keeps its full glow after a change. */
    private static final long CARD_ANIM = 900_000_000L;
    /** Duration of the limit shake on a card. */
    private static final long LIMIT_ANIM = 700_000_000L;
    /** A claim without answer after this long is given up and resynced. */
    private static final long PENDING_TIMEOUT = 6_500_000_000L;

    /** Filter + selected scope persist across openings. */
    private static String lastScope;
    /**
     * Static, so both outlive the screen instance. m_7861_ writes them on close and chooseView
     * reads them; a null lastFilter counts as nothing remembered yet.
     */
    private static SagaGoalsModel.Filter lastFilter;

    /**
     * Native saga id of the selected rail entry. refreshItems resets it to null when that id no
     * longer matches any saga in the current state.
     */
    private String scope;                       // null ⇒ all sagas
    private SagaGoalsModel.Filter filter = SagaGoalsModel.Filter.ALL;

    /**
     * List scroll offset in UI pixels. scrollTarget is the destination set by the wheel, keys and
     * scrollbar; drawList clamps it to the content height and eases scroll toward it each frame.
     */
    private float scroll;
    private float scrollTarget;
    private float railScroll;    // left-rail saga-entry scroll
    /**
     * drawRail clamps railTarget to the rail content height and moves railScroll 35% of the
     * remaining distance toward it on each frame.
     */
    private float railTarget;

    /**
     * Scrollbar helper. drawList registers its track and thumb size each frame, and the mouse
     * handlers ask it first whether a press or drag belongs to the scrollbar; NaN means it did not
     * take the event.
     */
    private final BarraRolagem barra = new BarraRolagem();

    /**
     * Snapshot of the client state's saga list, reloaded from SagaGoalsClientState in each
     * refreshItems. It starts empty, so the rail draws only the all-sagas entry until a state
     * arrives.
     */
    private java.util.List<SagaGoalsModel.Saga> sagas = java.util.List.of();
    /**
     * Flattened list rows. A header Item (goal null) precedes each saga's goals only in the
     * unscoped view; a scoped view holds cards only.
     */
    private final List<Item> items = new ArrayList<>();     // visible cards/headers
    /**
     * Cache key of items: the state change counter, scope and filter the list was built with, plus
     * its build time. Setting itemsChanges to -1 forces a rebuild on the next frame, which onClaim
     * and auditView rely on.
     */
    private int itemsChanges = -1;
    private long itemsAt;
    private String itemsScope = "?";
    private SagaGoalsModel.Filter itemsFilter;
    /**
     * Visible list height from the last drawList, reused by Page Up and Page Down to scroll
     * roughly one screen.
     */
    private int listH;
    private int railH;

    /**
     * Clickable rectangles gathered in draw order while drawing this frame. At the end of the
     * frame they are copied into prevHits, so hover and clicks use the layout the player actually
     * saw; hitAt lets later entries win overlaps.
     */
    private final List<Hit> hits = new ArrayList<>();
    /**
     * Per-id eased hover amounts, sampled by hov and by card with a target of 1 while the id is
     * hovered.
     */
    private final MenuMotionStore motion = new MenuMotionStore();
    /**
     * Id of the topmost hit under the pointer, computed from prevHits at the start of each render.
     */
    private String hover;
    /**
     * Last clicked id and the time of the click, which press() turns into a short downward sink of
     * that button.
     */
    private String pressed;
    private long pressedAt = LONGE;
    private long opened;
    /**
     * m_7856_ can run more than once for the same screen, so this flag limits chooseView and the
     * opened timestamp to the first run.
     */
    private boolean firstInit = true;

    // Claim submission. nonce < 0 ⇒ none in flight.
    private int pendingNonce = -1;
    /**
     * Keys of the claim in flight; card shows waiting dots on their buttons. The set is cleared
     * when the matching answer arrives or when the watchdog in m_86600_ gives up.
     */
    private final Set<String> pendingKeys = new HashSet<>();
    private boolean pendingAll;
    /**
     * Send time of the claim in flight, compared against PENDING_TIMEOUT on every tick.
     */
    private long pendingAt = LONGE;
    // keys credited by the server whose release has not fired yet
    private final Set<String> hold = new HashSet<>();
    /**
     * Release time per goal key, driving the card flash and the green badge halo. runSchedule
     * drops entries older than 3 s.
     */
    private final Map<String, Long> flashAt = new HashMap<>();
    /**
     * Time of the last LIMIT outcome per goal key, driving the card shake for 700 ms and the limit
     * status line for 2.5 s.
     */
    private final Map<String, Long> limitAt = new HashMap<>();
    // timed release of credited rewards
    private final List<Scheduled> schedule = new ArrayList<>();
    /**
     * Deadline of the confirmation sound after the last release of a batch, or LONGE when none is
     * armed.
     */
    private long confirmAt = LONGE;
    /** The claimed-now counter: the target credited so far and the value
     *  currently shown while it rolls toward it. */
    private BigInteger counterTarget = BigInteger.ZERO;
    private BigInteger counterShown = BigInteger.ZERO;
    /**
     * Time of the last counter step or landing. drawSummary keeps the counter glowing for
     * CARD_ANIM after it and then fades the glow.
     */
    private long counterChanged = LONGE;
    private long counterLast;
    /**
     * Time of the last pip sound. It is shared by stepCounter (95 ms gap) and runSchedule (50 ms
     * gap), so each rate limit also counts the other's pips.
     */
    private long lastPip = LONGE;
    /**
     * Screen position of the claimed-now counter, written by drawSummary before drawEffects runs
     * in the same frame; orbs fly to this point.
     */
    private int counterX;
    private int counterY;
    /**
     * Cleared every frame and refilled by card for the rows actually drawn. runSchedule runs
     * before the clear and reads the previous frame's positions; a key missing there means its row
     * was not drawn, so the reward lands at once.
     */
    private final Map<String, int[]> amountPos = new HashMap<>(); // key → amount x, y
    /**
     * Footer notice set by say. drawFooter shows it for 5 s, fading it out over the last 400 ms,
     * and then falls back to the footer hint.
     */
    private String message;
    private int messageColor = MUTED;
    private long messageAt = LONGE;
    private final List<Spark> sparks = new ArrayList<>();
    private final List<Orb> orbs = new ArrayList<>();
    private final List<Ring> rings = new ArrayList<>();
    private final Random rng = new Random();
    /**
     * Previous frame time, zero before the first frame so the first frame's dt is 0.
     */
    private long lastFrame;

    /**
     * Held in a field so the same object is passed to listen in m_7856_ and to unlisten in
     * m_7861_.
     */
    private final Consumer<SagaGoalsStateS2C> listener = this::onClaim;
    /**
     * Stays false until chooseView finds a non-empty saga list; refreshItems retries chooseView
     * each frame until then.
     */
    private boolean viewChosen;
    /**
     * Change counter of the state last marked seen, so markSeen runs once per new state rather
     * than on every frame.
     */
    private int seenChanges = -1;
    /**
     * Keys released while this screen was open; sticky keeps their rows even when the filter would
     * drop them. Any filter or scope change clears the set.
     */
    private final Set<String> claimedHere = new HashSet<>();

    private List<Hit> prevHits = List.of();

    public SagaGoalsScreen() {
        super(Component.m_237115_("gui.dragonminez.saga_goals.title"));
    }

    @Override
    protected MenuTabId activeTab() {
        return MenuTabId.MISSIONS;
    }

    @Override
    protected void m_7856_() {
        super.m_7856_();
        SagaGoalsRouter.openedGoals(true);
        SagaGoalsClientState.listen(listener);
        SagaGoalsClientState.requestSync();
        // Limit context for the summary rail.
        TpLimitClientState.request();
        if (firstInit) {
            firstInit = false;
            opened = System.nanoTime();
            chooseView();
        }
    }

    /** Picks the initial view: the remembered scope/filter, unless unseen
     *  ready goals exist or nothing was remembered yet. */
    private void chooseView() {
        sagas = SagaGoalsClientState.sagas();
        if (sagas.isEmpty()) return;      // retried from refreshItems
        viewChosen = true;
        // initialView returns a scope id and a filter constant name; Filter.valueOf throws if that
        // name matches no constant.
        if (SagaGoalsClientState.hasUnseenReady() || lastFilter == null) {
            String[] view = SagaGoalsModel.initialView(sagas);
            scope = view[0];
            filter = SagaGoalsModel.Filter.valueOf(view[1]);
        } else {
            scope = lastScope;
            filter = lastFilter;
        }
    }

    /** Stops listening and remembers where the reader stopped. */
    @Override
    public void m_7861_() {
        SagaGoalsClientState.unlisten(listener);
        lastScope = scope;
        lastFilter = filter;
        super.m_7861_();
    }

    @Override
    public void m_86600_() {
        super.m_86600_();
        // A claim whose answer hasn't come within the watchdog window is given
        // up; a resync then shows the actual state.
        if (pendingNonce >= 0 && System.nanoTime() - pendingAt > PENDING_TIMEOUT) {
            pendingNonce = -1;
            pendingKeys.clear();
            say(tr("gui.dragonminez.saga_goals.msg.no_answer").getString(), SALMAO);
            SagaGoalsClientState.requestSync();
        }
    }

    // ─── geometry ─────────────────────────────────────────────────────────

    private int pw() {
        return Math.min(620, getUiWidth() - 24);
    }

    /**
     * Panel height: 300 at most, otherwise the UI height minus 112 to clear the surrounding menu
     * chrome.
     */
    private int ph() {
        return Math.min(300, getUiHeight() - 112);
    }

    private int pl() {
        return (getUiWidth() - pw()) / 2;
    }

    /**
     * Vertically centred, then shifted 2 pixels down.
     */
    private int pt() {
        return (getUiHeight() - ph()) / 2 + 2;
    }

    /**
     * Left rail takes 21% of the panel width, clamped to 116..150. For example, a 620-wide panel
     * gives 130.
     */
    private int railW() {
        return Mth.m_14045_(pw() * 21 / 100, 116, 150);
    }

    /**
     * Summary rail takes 25% of the panel width, clamped to 140..168. For example, a 620-wide
     * panel gives 155.
     */
    private int sumW() {
        return Mth.m_14045_(pw() * 25 / 100, 140, 168);
    }

    /**
     * The body starts 60 below the panel top, leaving room for the brand, the subtitle and the
     * mode buttons at +38. bodyBottom leaves 24 at the bottom for the footer line at ph - 17.
     */
    private int bodyTop() {
        return pt() + 60;
    }

    private int bodyBottom() {
        return pt() + ph() - 24;
    }

    /**
     * The list column sits between the rails with an 8-pixel margin and a 6-pixel gap on each
     * side. For example, with panel left 0 and width 620, listX is 144 and listR is 620 - 8 - 155
     * - 6 = 451.
     */
    private int listX() {
        return pl() + 8 + railW() + 6;
    }

    private int listR() {
        return pl() + pw() - 8 - sumW() - 6;
    }

    /**
     * 19 below bodyTop, leaving room for the 15-high filter row drawn at bodyTop.
     */
    private int listTop() {
        return bodyTop() + 19;
    }

    // ─── data assembly ────────────────────────────────────────────────────

    private void refreshItems() {
        long now = System.nanoTime();
        // The saga list can be empty until the first sync arrives, so the initial view choice is
        // retried here until it succeeds.
        if (!viewChosen) chooseView();
        sagas = SagaGoalsClientState.sagas();
        // Goals become seen when a fresh state arrives while this view is open.
        if (seenChanges != SagaGoalsClientState.changes() && !sagas.isEmpty()) {
            seenChanges = SagaGoalsClientState.changes();
            SagaGoalsClientState.markSeen();
        }
        // A remembered or selected scope that no longer exists in the state falls back to all
        // sagas.
        if (scope != null && SagaGoalsModel.saga(sagas, scope) == null) scope = null;
        // The unscoped view is cached as the empty string so the cache check can use equals.
        String sc = scope == null ? "" : scope;
        if (itemsChanges == SagaGoalsClientState.changes()
                && sc.equals(itemsScope)
                && itemsFilter == filter
                && now - itemsAt < 250_000_000L
                && schedule.isEmpty()) return;
        itemsChanges = SagaGoalsClientState.changes();
        itemsScope = sc;
        itemsFilter = filter;
        itemsAt = now;
        items.clear();
        for (SagaGoalsModel.Saga s : sagas) {
            if (scope != null && !scope.equals(s.nativeSagaId())) continue;
            List<SagaGoalsModel.Goal> shown = new ArrayList<>();
            for (SagaGoalsModel.Goal g : s.goals()) {
                if (!filter.accepts(shownState(g)) && !sticky(g.key(), now)) continue;
                shown.add(g);
            }
            if (shown.isEmpty()) continue;
            if (scope == null) items.add(new Item(s, null));
            for (SagaGoalsModel.Goal g : shown) items.add(new Item(s, g));
        }
    }

    /** A row stays visible while its release is pending or after it was
     *  claimed here, even if the active filter would otherwise drop it. */
    private boolean sticky(String key, long now) {
        return hold.contains(key) || claimedHere.contains(key);
    }

    /** The state a row is rendered as (hold keeps it READY until released). */
    private SagaGoalsModel.State shownState(SagaGoalsModel.Goal g) {
        if (hold.contains(g.key())) return SagaGoalsModel.State.READY;
        return g.state();
    }

    /** Totals of the current saga scope (all sagas when unscoped). */
    private SagaGoalsModel.Totals scopeTotals() {
        SagaGoalsModel.Saga s = SagaGoalsModel.saga(sagas, scope);
        return s == null ? SagaGoalsModel.totalsOf(sagas) : s.totals();
    }

    /** Ready amount as the screen shows it: the server's ready total plus
     *  every credited goal whose release has not fired yet, so the amount only
     *  drops when a release fires. */
    private BigInteger readyShownTp() {
        BigInteger tp = scopeTotals().readyTp();
        // Only held releases inside the scope are added back. For example, a server ready total of
        // 100 TP plus a held 40 TP release shows 140 until that release fires.
        for (Scheduled s : schedule)
            if (hold.contains(s.key()) && inScope(s.key()))
                tp = tp.add(s.amount());
        return tp;
    }

    /**
     * Same add-back as readyShownTp, but it counts held goals instead of summing their amounts.
     */
    private int readyShownCount() {
        int n = scopeTotals().ready();
        for (Scheduled s : schedule)
            if (hold.contains(s.key()) && inScope(s.key())) n++;
        return n;
    }

    /**
     * Linear search through the scoped saga's goals. If the scope id is not found in sagas, no key
     * counts as in scope.
     */
    private boolean inScope(String key) {
        if (scope == null) return true;
        SagaGoalsModel.Saga s = SagaGoalsModel.saga(sagas, scope);
        if (s == null) return false;
        for (SagaGoalsModel.Goal g : s.goals())
            if (g.key().equals(key)) return true;
        return false;
    }

    /** Ready goal keys of the current scope that are not already held. */
    private List<String> scopeReadyKeys() {
        List<String> out = new ArrayList<>();
        for (SagaGoalsModel.Saga s : sagas) {
            if (scope != null && !scope.equals(s.nativeSagaId())) continue;
            for (SagaGoalsModel.Goal g : s.goals())
                if (g.state() == SagaGoalsModel.State.READY && !hold.contains(g.key()))
                    out.add(g.key());
        }
        return out;
    }

    // ─── render ───────────────────────────────────────────────────────────

    @Override
    public void m_88315_(GuiGraphics g, int mouseX, int mouseY, float partial) {
        m_280273_(g);
        long now = System.nanoTime();
        // Frame delta in seconds, capped at 0.1 s so a stall does not make the animations jump; it
        // is 0 on the first frame.
        float dt = lastFrame == 0L ? 0f : Math.min(0.1f, (now - lastFrame) / 1_000_000_000f);
        lastFrame = now;
        double mx = toUiX(mouseX);
        double my = toUiY(mouseY);
        // During a menu transition the pointer is moved far off-screen, so nothing hovers or
        // registers under it.
        if (isMenuTransitioning()) { mx = -10000; my = -10000; }
        beginUiScale(g);

        refreshItems();
        runSchedule(now);                            // timed releases & landings
        hits.clear();
        amountPos.clear();

        LinhagemPincel p = new LinhagemPincel(g, getUiScale());
        hover = hitAt(prevHits, mx, my);

        int L = pl();
        int T = pt();
        int W = pw();
        int H = ph();
        ChampionsMenuTheme.panel(g, L, T, W, H);

        p.texto(tr("gui.dragonminez.saga_goals.brand").getString(), L + 10, T + 9,
                ACCENT, false, 0);
        p.texto(tr("gui.dragonminez.saga_goals.subtitle").getString(),
                L + 10, T + 23, 0xFFB8C5E0, false, 0);

        drawModes(p, now);
        drawHeaderStat(p, now);

        // With saga goals disabled, a centred notice replaces the rail, list and summary; the
        // header, footer and effects still draw.
        if (!SagaGoalsClientState.enabled()) {
            p.texto(tr("gui.dragonminez.saga_goals.disabled").getString(),
                    L + W / 2, T + H / 2 - 4, MUTED, false, 1);
        } else {
            drawRail(p, now, mx, my);
            drawList(p, now, mx, my, dt);
            drawSummary(p, now, dt);
        }
        drawFooter(p, now);
        drawEffects(p, now, dt);

        // Snapshot of this frame's hits for the next frame's hover test and for clicks that arrive
        // between frames.
        prevHits = List.copyOf(hits);
        // Vanilla widgets get an unreachable pointer position during transitions so they show no
        // hover.
        int hx = isMenuTransitioning() ? Integer.MIN_VALUE : (int) Math.round(mx);
        int hy = isMenuTransitioning() ? Integer.MIN_VALUE : (int) Math.round(my);
        g.m_280246_(1f, 1f, 1f, 1f);
        for (Renderable widget : this.f_169369_) widget.m_88315_(g, hx, hy, partial);
        endUiScale(g);
    }

    /**
     * Searches from the end, so the rectangle added last wins; the claim button, added after its
     * card, takes the click over the card.
     */
    private static String hitAt(List<Hit> list, double mx, double my) {
        for (int i = list.size() - 1; i >= 0; i--)
            if (list.get(i).in(mx, my)) return list.get(i).id();
        return null;
    }

    private float hov(String id, long now) {
        return motion.sample(id, id.equals(hover) ? 1f : 0f, now);
    }

    /** 1→0 press accent over 140 ms. */
    private float press(String id, long now) {
        if (!id.equals(pressed)) return 0f;
        long age = now - pressedAt;
        // Linear fade from 1 to 0. Callers round it, so a button sinks by one pixel for the first
        // 70 ms after the click.
        return (age < 0L || age > 140_000_000L) ? 0f : 1f - (age / 1.4e8f);
    }

    // ─── header: mode buttons + global count ─────────────────────────────

    private void drawModes(LinhagemPincel p, long now) {
        int x = pl() + 8;
        int y = pt() + 38;
        String[][] modes = {
                {"mode:active", "gui.dragonminez.missions.mode.active"},
                {"mode:history", "gui.dragonminez.missions.mode.history"},
                {"mode:goals", "gui.dragonminez.saga_goals.mode"}
        };
        for (String[] m : modes) {
            String label = tr(m[1]).getString();
            int w = Math.max(52, Math.min(116, p.largura(label) + 18));
            boolean selected = m[0].equals("mode:goals");
            float hv = hov(m[0], now);
            float pr = press(m[0], now);
            int dy = Math.round(pr);
            p.button(x, y + dy, w, 17, hv, selected, true, ACCENT);
            p.texto(label, x + w / 2, y + 5 + dy,
                    selected ? ACCENT : LinhagemPincel.mix(MUTED, TEXT, hv), true, 1);
            hits.add(new Hit(x, y, w, 17, m[0]));
            if (selected) {
                int ready = readyShownCountAll();
                if (ready > 0) badge(p, x + w - 4, y - 4, ready, now);
            }
            x += w + 3;
        }
    }

    /**
     * Scope-free version of readyShownCount, used for the mode badge.
     */
    private int readyShownCountAll() {
        int n = SagaGoalsModel.totalsOf(sagas).ready();
        for (Scheduled s : schedule) if (hold.contains(s.key())) n++;
        return n;
    }

    /** Small count badge with a pulsing gold halo (static under reduced motion). */
    public static void badge(LinhagemPincel p, int right, int top, int count, long now) {
        String s = count > 99 ? "99+" : Integer.toString(count);
        int w = Math.max(11, p.largura(s) + 6);
        final int h = 10;
        int x = right - w + 4;                       // overlaps the corner
        boolean reduced = ConfigManager.getUserConfig().isChampionsReducedMotion();
        float pulse = reduced ? 0f : 0.5f + 0.5f * (float) Math.sin(now / 1e9 * Math.PI * 1.4);
        p.halo(x + w / 2f, top + h / 2f, w * 0.9f + 3f, h + 2, GOLD,
                0.22f + 0.18f * pulse);
        p.plate(x, top, w, h, 2, 0xFFE0B54E);
        p.fill(x + 2, top, x + w - 1, top + 1, 0x88FFF3C4);    // glass light
        p.texto(s, x + w / 2, top + 1, 0xFF2A1C08, false, 1);
    }

    /** Right of the header: the global done/total count. */
    private void drawHeaderStat(LinhagemPincel p, long now) {
        if (!SagaGoalsClientState.enabled()) return;
        SagaGoalsModel.Totals t = SagaGoalsModel.totalsOf(sagas);
        String s = tr("gui.dragonminez.saga_goals.header_stat", t.done(), t.count()).getString();
        int r = pl() + pw() - 10;
        p.texto(s, r, pt() + 10, MUTED, false, 2);
        // A thin progress stroke under the count.
        int bw = 120;
        int by = pt() + 22;
        p.fill(r - bw, by, r, by + 2, LinhagemPincel.alpha(MUTED, 0.22f));
        // The gold fill is done / count of the 120-pixel stroke; for example, 3 of 10 done gives
        // 36 pixels. A count of zero draws no fill.
        int done = t.count() == 0 ? 0 : Math.round(bw * (float) t.done() / t.count());
        p.fill(r - bw, by, r - bw + done, by + 2, LinhagemPincel.alpha(GOLD, 0.85f));
        if (!SagaGoalsClientState.claimsOpen()) {
            p.texto(tr("gui.dragonminez.saga_goals.unavailable").getString(),
                    r, pt() + 28, SALMAO, false, 2);
        }
    }

    // ─── left rail: saga scope selector ──────────────────────────────────

    private void drawRail(LinhagemPincel p, long now, double mx, double my) {
        int x = pl() + 8;
        int y0 = bodyTop();
        int w = railW();
        int h = bodyBottom() - y0;
        railH = h;
        p.plate(x, y0, w, h, 4, 0x6A0B1520);
        int total = (sagas.size() + 1) * RAIL_H;
        railScroll += (railTarget - railScroll) * 0.35f;
        railTarget = Mth.m_14036_(railTarget, 0f, Math.max(0, total - h + 4));
        int fx = x;
        int fw = w;
        p.recorte(x, y0 + 2, w, h - 4, () -> {
            int y = y0 + 2 - Math.round(railScroll);
            railEntry(p, now, fx, y, fw, null,
                    tr("gui.dragonminez.saga_goals.all_sagas").getString(),
                    SagaGoalsModel.totalsOf(sagas), true);
            y += RAIL_H;
            for (SagaGoalsModel.Saga s : sagas) {
                railEntry(p, now, fx, y, fw, s.nativeSagaId(),
                        s.name(), s.totals(), s.unlocked());
                y += RAIL_H;
            }
        });
    }

    /**
     * The hit id "rail:*" stands for all sagas. The ready count adds held keys, attributed to a
     * saga by keyPrefix. The right edge shows, in priority order, the ready badge, a tick when
     * every goal is done, or a lock for a locked saga, and each narrows the room left for the
     * count and the name.
     */
    private void railEntry(LinhagemPincel p, long now, int x, int y, int w, String id,
                           String name, SagaGoalsModel.Totals t,
                           boolean unlocked) {
        String hid = "rail:" + (id == null ? "*" : id);
        boolean sel = id == null ? scope == null : id.equals(scope);
        float hv = hov(hid, now);
        final int ex = x + 3;
        int ew = w - 6;
        int eh = RAIL_H - 3;
        p.plate(ex, y, ew, eh, 3,
                sel ? 0xE8253A49 : LinhagemPincel.mix(0, 0xC0182A37, hv));
        if (sel) p.fill(ex, y + 3, ex + 2, y + eh - 3, ACCENT);   // selection edge
        int ready = t.ready();
        for (Scheduled s : schedule) if (hold.contains(s.key())
                && (id == null || s.key().startsWith(keyPrefix(id)))) ready++;
        int right = ex + ew - 5;
        if (ready > 0) {
            badge(p, right + 4, y + 4, ready, now);
            right -= Math.max(11, p.largura(Integer.toString(ready)) + 6) + 3;
        } else if (t.count() > 0 && t.done() == t.count()) {
            p.tique(right - 7, y + 6, VERDE);
            right -= 11;
        } else if (!unlocked) {
            p.cadeado(right - 5, y + 5, LOCK);
            right -= 9;
        }
        String count = t.done() + "/" + t.count();
        int cw = p.largura(count);
        // The done/total count is shown only when the name, the count and a 6-pixel gap all fit;
        // otherwise the name gets the whole width.
        boolean showCount = p.largura(name) + cw + 6 <= right - (ex + 7);
        if (showCount) p.texto(count, right, y + 5, MUTED, false, 2);
        int nameW = right - (showCount ? cw + 6 : 0) - (ex + 7);
        String shown = fit(p, name, nameW);
        p.texto(shown, ex + 7, y + 5, !unlocked ? LOCK
                : sel ? TEXT : LinhagemPincel.mix(0xFFB8C5D0, TEXT, hv), false, 0);
        // Progress line under the name: claimed share green, ready share gold.
        int bw = ew - 14;
        int by = y + eh - 3;
        p.fill(ex + 7, by, ex + 7 + bw, by + 1,
                LinhagemPincel.alpha(MUTED, 0.18f));
        if (t.count() > 0) {
            // Green share of claimed goals, followed by the gold share of ready goals. For
            // example, a 110-pixel line with 4 claimed and 2 ready of 10 draws 44 green and 22
            // gold starting at pixel 44.
            int claimed = Math.round(bw * (float) t.claimed() / t.count());
            int readyW = Math.round(bw * (float) t.ready() / t.count());
            p.fill(ex + 7, by, ex + 7 + claimed, by + 1,
                    LinhagemPincel.alpha(VERDE, 0.75f));
            p.fill(ex + 7 + claimed, by, ex + 7 + claimed + readyW, by + 1,
                    GOLD);
        }
        // The hit is limited to the body area, so an entry scrolled partly out can only be clicked
        // on its visible part.
        if (y + eh > bodyTop() && y < bodyBottom())
            hits.add(new Hit(ex, Math.max(y, bodyTop()), ew, Math.min(eh, bodyBottom() - y), hid));
    }

    /**
     * Prefix by which held goal keys are matched to a saga: its sagaKey and a colon. An unknown id
     * returns the NUL character instead.
     */
    private String keyPrefix(String nativeSagaId) {
        SagaGoalsModel.Saga s = SagaGoalsModel.saga(sagas, nativeSagaId);
        return s == null ? "\0" : s.sagaKey() + ":";
    }

    // ─── center list of cards ────────────────────────────────────────────

    private void drawList(LinhagemPincel p, long now, double mx, double my, float dt) {
        int x = listX();
        int r = listR();
        int y0 = bodyTop();
        drawFilters(p, now, x, r, y0);

        int top = listTop();
        int bottom = bodyBottom();
        listH = bottom - top;
        int total = 0;
        for (Item it : items) total += it.height();
        int max = Math.max(0, total - listH);
        scrollTarget = Mth.m_14036_(scrollTarget, 0f, max);
        scroll += (scrollTarget - scroll) * (float) (1.0 - Math.exp(-16.0f * dt));
        if (Math.abs(scrollTarget - scroll) < 0.3f) scroll = scrollTarget;

        boolean bar = max > 0;
        if (!bar) barra.none();
        // Cards narrow by 6 pixels while the scrollbar is shown.
        int cardR = r - (bar ? 6 : 0);
        p.recorte(x, top, r - x, listH, () -> {
            int y = top - Math.round(scroll);
            int index = 0;
            for (Item it : items) {
                int h = it.height();
                if (y + h >= top && y <= bottom) {
                    if (it.header()) header(p, it.saga(), x, y, cardR);
                    else card(p, now, it.goal(), x, y, cardR - x, index, top, bottom);
                }
                if (!it.header()) index++;
                y += h;
            }
        });
        if (items.isEmpty()) {
            String key = filter == SagaGoalsModel.Filter.READY
                    ? "gui.dragonminez.saga_goals.empty.ready" : "gui.dragonminez.saga_goals.empty";
            p.texto(tr(key).getString(), (x + r) / 2, top + listH / 2 - 8, MUTED, false, 1);
            if (filter == SagaGoalsModel.Filter.READY) {
                p.texto(tr("gui.dragonminez.saga_goals.empty.ready_hint").getString(),
                        (x + r) / 2, top + listH / 2 + 4,
                        LinhagemPincel.alpha(MUTED, 0.7f), false, 1);
            }
        }
        if (bar) {
            int bx = r - 3;
            p.fill(bx, top, bx + 2, bottom, LinhagemPincel.alpha(MUTED, 0.16f));
            // Thumb height is proportional to the visible share, with a minimum of 12; for
            // example, listH 200 with 800 total gives 50.
            int th = Math.max(12, listH * listH / Math.max(1, total));
            barra.track(bx, 2, top, bottom, th, max)
                    .hit(bx - 3, bx + 6);
            // Thumb top follows scroll as a fraction of max over the free track length listH - th.
            int ty = top + Math.round((listH - th) * (scroll / Math.max(1, max)));
            p.fill(bx, ty, bx + 2, ty + th, LinhagemPincel.alpha(ACCENT, 0.8f));
        }
    }

    /**
     * Runs up to two passes. The first puts a count on every label; if the total (each label +10
     * padding, 3-pixel gaps) exceeds the row, the second drops the counts except READY's. If that
     * is still too wide, the widths are scaled by k with a minimum of 20 each, and fit truncates
     * the text. READY's count includes held goals.
     */
    private void drawFilters(LinhagemPincel p, long now, int x, int r, int y) {
        SagaGoalsModel.Totals t = scopeTotals();
        SagaGoalsModel.Filter[] fs = SagaGoalsModel.Filter.values();
        String[] labels = new String[fs.length];
        int[] widths = new int[fs.length];
        boolean counts = true;
        // Second pass drops the counts (except READY) when the labels don't fit.
        for (int pass = 0; pass < 2; pass++) {
            int sum = 0;
            for (int i = 0; i < fs.length; i++) {
                String base = tr("gui.dragonminez.saga_goals.filter."
                        + fs[i].name().toLowerCase(Locale.ROOT)).getString();
                int n = t.count(fs[i])
                        + (fs[i] == SagaGoalsModel.Filter.READY ? readyShownCount() - t.ready() : 0);
                labels[i] = counts || fs[i] == SagaGoalsModel.Filter.READY
                        ? base + " " + n : base;
                widths[i] = p.largura(labels[i]) + 10;
                sum += widths[i] + 3;
            }
            if (sum - 3 <= r - x) break;
            counts = false;
        }
        int sum = -3;
        for (int w : widths) sum += w + 3;
        // For example, labels totalling 300 in a 240-wide row give k = 0.8.
        float k = sum > r - x ? (float) (r - x) / sum : 1f;
        int cx = x;
        for (int i = 0; i < fs.length; i++) {
            int w = Math.max(20, (int) Math.floor(widths[i] * k));
            String id = "filter:" + fs[i].name();
            boolean sel = fs[i] == filter;
            float hv = hov(id, now);
            int tint = fs[i] == SagaGoalsModel.Filter.READY ? GOLD : ACCENT;
            p.button(cx, y, w, 15, hv, sel, true, tint);
            boolean readyGlow = fs[i] == SagaGoalsModel.Filter.READY && readyShownCount() > 0;
            int color = sel ? tint : readyGlow ? GOLD : LinhagemPincel.mix(MUTED, TEXT, hv);
            p.texto(fit(p, labels[i], w - 6), cx + w / 2, y + 4, color, false, 1);
            hits.add(new Hit(cx, y, w, 15, id));
            cx += w + 3;
        }
    }

    private void header(LinhagemPincel p, SagaGoalsModel.Saga s, int x, int y, int r) {
        // Saga name on the left, done/total on the right, a rule between them.
        p.texto(s.name().toUpperCase(Locale.ROOT), x + 2, y + 4,
                s.unlocked() ? LinhagemPincel.alpha(ACCENT, 0.9f) : LOCK, false, 0);
        SagaGoalsModel.Totals t = s.totals();
        p.texto(t.done() + "/" + t.count(), r - 2, y + 4, MUTED, false, 2);
        int lx = x + 6 + p.largura(s.name().toUpperCase(Locale.ROOT)) + 4;
        int rx = r - 8 - p.largura(t.done() + "/" + t.count());
        if (rx > lx) p.fill(lx, y + 8, rx, y + 9, LinhagemPincel.alpha(MUTED, 0.18f));
    }

    /**
     * Draws one goal row and registers its hit areas. The row's state comes from shownState, so
     * held goals stay ready with waiting dots. The flash fades linearly over 900 ms after a
     * release. The shake fades over 700 ms after a limit refusal, moving x by up to 3 pixels on a
     * 60 rad/s sine, and is off under reduced motion.
     */
    private void card(LinhagemPincel p, long now, SagaGoalsModel.Goal g, int x, int y, int w,
                      int index, int clipTop, int clipBottom) {
        SagaGoalsModel.State st = shownState(g);
        boolean reduced = ConfigManager.getUserConfig().isChampionsReducedMotion();
        Long fl = flashAt.get(g.key());
        float flash = fl == null ? 0f : Math.max(0f, 1f - (now - fl) / 900_000_000f);
        Long lim = limitAt.get(g.key());
        float shake = lim == null || reduced ? 0f
                : Math.max(0f, 1f - (now - lim) / 700_000_000f);
        int dx = shake <= 0f ? 0 : Math.round(
                (float) Math.sin((now - lim) / 1e9 * 60.0) * 3f * shake);
        int cx = x + dx;
        // Card hit area, clipped to the list window.
        String cid = "card:" + g.key();
        // The card hit is added before the claim button so the button, added later, wins in hitAt.
        hits.add(new Hit(cx, Math.max(y, clipTop), w,
                Math.max(0, Math.min(y + ROW_H, clipBottom) - Math.max(y, clipTop)), cid));
        // The card stays highlighted while the pointer is on its claim button.
        float hv = motion.sample(cid, cid.equals(hover)
                || ("claim:" + g.key()).equals(hover) ? 1f : 0f, now);

        boolean ready = st == SagaGoalsModel.State.READY;
        boolean claimed = st == SagaGoalsModel.State.CLAIMED
                || st == SagaGoalsModel.State.ARCHIVED;
        final int ROW = ROW_H;
        int face = switch (st) {
            case READY -> LinhagemPincel.mix(0xE2241F17, 0xEE30291B, hv);
            case CLAIMED, ARCHIVED -> 0xB0121D27;
            case LOCKED -> 0x9A0F1922;
            default -> LinhagemPincel.mix(0xD8172632, 0xE81E3040, hv);
        };
        p.plate(cx, y, w, ROW, 4, face);
        int rail = switch (st) {
            case READY -> GOLD;
            case CLAIMED -> LinhagemPincel.alpha(VERDE, 0.8f);
            case ARCHIVED -> LinhagemPincel.alpha(MUTED, 0.6f);
            case LOCKED -> LOCK;
            case PENDING -> AZUL;
            default -> 0xFF3C78B5;
        };
        // The per-row phase offset of 0.7 radians per index staggers the 0.6 Hz pulse; reduced
        // motion fixes the value at 0.6.
        float pulse = reduced ? 0.6f
                : 0.55f + 0.45f * (float) Math.sin(now / 1e9 * Math.PI * 1.2 + index * 0.7);
        p.fill(cx, y + 4, cx + 2, y + ROW - 4, ready
                ? LinhagemPincel.mix(GOLD, GOLD_HI, pulse * 0.6f) : rail);
        if (ready) {
            // Gold top edge plus a light band sweeping across the card,
            // staggered per row. Reduced motion keeps only the edge.
            p.fill(cx + 6, y, cx + w - 4, y + 1, LinhagemPincel.alpha(GOLD, 0.28f + 0.2f * pulse));
            if (!reduced) {
                // The sweep cycle lasts about 2.4 s (0.42 cycles per second), offset by 0.19 per
                // row. The band shows during the first 34% of each cycle, travelling from 24
                // pixels left of the card to 24 pixels past its right edge.
                double cycle = (now / 1e9 * 0.42 + index * 0.19) % 1.0;
                if (cycle < 0.34) {
                    float t = (float) (cycle / 0.34);
                    int sx = cx + Math.round(-24f + (w + 48) * t);
                    int yy = y;
                    p.recorte(cx, Math.max(clipTop, y), w, Math.max(0,
                            Math.min(ROW, clipBottom - Math.max(clipTop, y))), () ->
                            p.somando(() -> {
                                for (int row = 0; row < ROW; row += 2) {
                                    int off = (ROW - row) / 3;       // skewed band
                                    for (int col = 0; col < 10; col++)
                                        p.fill(sx + off + col, yy + row,
                                                sx + off + col + 1, yy + row + 2,
                                                LinhagemPincel.alpha(0xFFF6DFA0,
                                                        0.13f * (1f - Math.abs(col - 5) / 5f)));
                                }
                            }));
                }
            }
        }

        // Mission number badge.
        String num = String.format(Locale.ROOT, "%02d", g.mission());
        final int nx = cx + 7;
        int ny = y + 5;
        int nsize = 20;
        int numFace = switch (st) {
            case READY -> 0xFFDDB052;
            case CLAIMED -> 0xFF22392C;
            case LOCKED -> 0xFF1A242D;
            default -> 0xFF223444;
        };
        p.plate(nx, ny, nsize, nsize, 3, numFace);
        if (st == SagaGoalsModel.State.CLAIMED) p.tique(nx + 7, ny + 13, VERDE);
        if (st == SagaGoalsModel.State.LOCKED) p.cadeado(nx + 8, ny + 13, LOCK);
        // The number moves up when a tick or lock icon shares the badge.
        p.texto(num, nx + nsize / 2, ny + (st == SagaGoalsModel.State.CLAIMED
                        || st == SagaGoalsModel.State.LOCKED ? 3 : 6),
                ready ? 0xFF2A1C08 : st == SagaGoalsModel.State.LOCKED ? LOCK : TEXT, false, 1);

        String amount = "+" + ExactNumberFormatter.compact(g.amount()) + " TP";
        int aw = p.largura(amount);
        int right = cx + w - 8;
        int amountColor = switch (st) {
            case READY -> GOLD;
            case CLAIMED, ARCHIVED -> LinhagemPincel.alpha(MUTED, 0.85f);
            case LOCKED -> LOCK;
            default -> 0xFFC9D3DC;
        };
        if (flash > 0f) amountColor = LinhagemPincel.mix(amountColor, 0xFFFFFFFF, flash);
        p.texto(amount, right, y + 5, amountColor, ready || flash > 0f, 2);
        // Centre of the amount text, stored for runSchedule to launch sparks and orbs from on a
        // later frame.
        amountPos.put(g.key(), new int[]{right - aw / 2, y + 9});

        // Action slot: claim button for ready goals, claimed label otherwise.
        int actionW = 0;
        if (ready) {
            String bid = "claim:" + g.key();
            String label = tr("gui.dragonminez.saga_goals.claim").getString();
            int bw = Math.max(56, p.largura(label) + 14);
            int bx = right - bw;
            int by = y + 16;
            // While the claim is in flight or held, the button shows dots.
            boolean waiting = pendingKeys.contains(g.key()) || hold.contains(g.key());
            // A held or in-flight key shows dots and gets no hit, so the same goal cannot be
            // clicked twice.
            boolean enabled = SagaGoalsClientState.claimsOpen() && !waiting;
            float bh = hov(bid, now);
            float pr = press(bid, now);
            int dy = Math.round(pr);
            p.plate(bx, by + dy, bw, 12, 3, enabled
                    ? LinhagemPincel.mix(0xF0453714, 0xFF6A5420, bh) : 0xC0302A1E);
            // The underline grows with hover from 35% to the full button width; a disabled button
            // shows 20%.
            p.fill(bx + 3, by + 10 + dy, bx + 3 + Math.round((bw - 6) * (enabled ? Math.max(0.35f, bh) : 0.2f)),
                    by + 11 + dy, LinhagemPincel.alpha(GOLD_HI, enabled ? 0.9f : 0.4f));
            String txt = waiting ? dots(now) : label;
            p.texto(txt, bx + bw / 2, by + 2 + dy,
                    enabled ? LinhagemPincel.mix(GOLD, GOLD_HI, bh)
                            : LinhagemPincel.alpha(GOLD, 0.6f), true, 1);
            // Trimmed to the list window.
            if (enabled) hits.add(new Hit(bx, Math.max(by, clipTop), bw,
                    Math.max(0, Math.min(by + 12, clipBottom) - Math.max(by, clipTop)), bid));
            // Width reserved for the action so the title and status lines stop before it.
            actionW = bw + 6;
        } else if (claimed) {
            String s = tr(st == SagaGoalsModel.State.ARCHIVED
                    ? "gui.dragonminez.saga_goals.state.archived_short"
                    : "gui.dragonminez.saga_goals.state.claimed").getString();
            p.texto(s, right, y + 17, LinhagemPincel.alpha(VERDE,
                    st == SagaGoalsModel.State.ARCHIVED ? 0.5f : 0.85f), false, 2);
            actionW = p.largura(s) + 6;
        }

        // Title and status line.
        int tx = cx + 33;
        // Title width leaves room for the wider of the amount and the action slot, with a minimum
        // of 20 pixels.
        int tw = Math.max(20, right - Math.max(aw, actionW) - 8 - tx);
        int titleColor = switch (st) {
            case CLAIMED, ARCHIVED -> 0xFFAAB7C2;
            case LOCKED -> 0xFF8593A0;
            default -> TEXT;
        };
        p.texto(fit(p, g.title(), tw), tx, y + 5, titleColor, false, 0);
        String status = statusLine(g, st);
        int sc = switch (st) {
            case READY -> GOLD;
            case PENDING -> AZUL;
            case LOCKED -> 0xFF6B7885;
            case PROGRESS -> 0xFF8FC3E8;
            default -> LinhagemPincel.alpha(MUTED, 0.9f);
        };
        if (lim != null && now - lim < 2_500_000_000L) {  // recent limit refusal
            status = tr("gui.dragonminez.saga_goals.state.limit").getString();
            sc = SALMAO;
        }
        int sw = Math.max(20, right - actionW - 8 - tx);
        p.texto(fit(p, status, sw), tx, y + 17, sc, false, 0);
        // Progress bar for goals with a counted requirement.
        if (st == SagaGoalsModel.State.PROGRESS && g.required() > 0) {
            int bw = Math.min(70, sw);
            int by = y + 26;
            p.fill(tx, by, tx + bw, by + 1, LinhagemPincel.alpha(MUTED, 0.2f));
            p.fill(tx, by, tx + Math.round(bw * Mth.m_14036_(
                    (float) g.progress() / g.required(), 0f, 1f)), by + 1, 0xFF8FC3E8);
        }

        // Release flash over the card.
        if (flash > 0f && !reduced)
            p.plate(cx, y, w, ROW, 4, LinhagemPincel.alpha(0xFFFFE9B0, 0.55f * flash * flash));

        // Green halo around the number badge right after a release.
        if (fl != null && st == SagaGoalsModel.State.CLAIMED) {
            // The halo shrinks from radius 32 to 16 and fades out over the first 220 ms after the
            // release.
            float s = Math.min(1f, (now - fl) / 220_000_000f);
            if (s < 1f && !reduced)
                p.halo(nx + nsize / 2f, ny + nsize / 2f, 16f * (2f - s), 16f * (2f - s),
                        VERDE, 0.5f * (1f - s));
        }
    }

    /** The status line text for a goal in the given state. */
    private String statusLine(SagaGoalsModel.Goal g, SagaGoalsModel.State st) {
        return switch (st) {
            case READY -> tr("gui.dragonminez.saga_goals.state.ready").getString();
            case CLAIMED -> tr("gui.dragonminez.saga_goals.state.claimed_line").getString();
            case ARCHIVED -> tr("gui.dragonminez.saga_goals.state.archived").getString();
            case LOCKED -> tr("gui.dragonminez.saga_goals.state.locked").getString();
            case PENDING -> tr("gui.dragonminez.saga_goals.state.pending").getString();
            // PROGRESS is refined by the native mission status. An accepted goal with a counted
            // requirement shows progress/required; a failed one shows failed; any other status
            // shows available.
            case PROGRESS -> switch (g.nativeStatus()) {
                case ACCEPTED -> g.required() > 0
                        ? tr("gui.dragonminez.saga_goals.state.progress_n",
                        g.progress(), g.required()).getString()
                        : tr("gui.dragonminez.saga_goals.state.progress").getString();
                case FAILED -> tr("gui.dragonminez.saga_goals.state.failed").getString();
                default -> tr("gui.dragonminez.saga_goals.state.available").getString();
            };
        };
    }

    /**
     * Cycles through 1, 1, 2 and 3 dots, one step every 220 ms; phase 0 is raised to a single dot.
     */
    private static String dots(long now) {
        int n = (int) ((now / 220_000_000L) % 4L);
        return ".".repeat(Math.max(1, n));
    }

    // ─── right: the claim rail ───────────────────────────────────────────

    private void drawSummary(LinhagemPincel p, long now, float dt) {
        int w = sumW();
        int x = pl() + pw() - 8 - w;
        int y0 = bodyTop();
        int h = bodyBottom() - y0;
        p.plate(x, y0, w, h, 4, 0x8A0E1822);
        p.fill(x + 6, y0, x + Math.min(w - 4, 34), y0 + 1, LinhagemPincel.alpha(GOLD, 0.7f));
        int cx = x + w / 2;
        int y = y0 + 7;
        // Scope name.
        String scopeName = scope == null ? tr("gui.dragonminez.saga_goals.all_sagas").getString()
                : SagaGoalsModel.saga(sagas, scope) == null ? ""
                : SagaGoalsModel.saga(sagas, scope).name();
        p.texto(fit(p, scopeName.toUpperCase(Locale.ROOT), w - 12), cx, y,
                LinhagemPincel.alpha(ACCENT, 0.9f), false, 1);
        y += 13;

        // Ready total, shrunk until it fits.
        p.texto(tr("gui.dragonminez.saga_goals.sum.ready").getString(), cx, y, MUTED, false, 1);
        y += 11;
        BigInteger readyTp = readyShownTp();
        int readyN = readyShownCount();
        String big = "+" + ExactNumberFormatter.compact(readyTp);
        float esc = 2f;
        int bwid = p.larguraTitulo(big, esc);
        // Scale starts at 2 and drops to 1.5 and then 1 until the text fits in w - 30; at 1 it
        // stops even if the text is still too wide.
        while (bwid > w - 30 && esc > 1.01f) { esc -= 0.5f; bwid = p.larguraTitulo(big, esc); }
        float real = ChampionsTitleText.snap(esc);
        // The layout height is 8 pixels per unit of the snapped scale, which is what titulo draws
        // with.
        int bigH = Math.round(8 * real);
        boolean any = readyN > 0;
        final int tpW = p.largura("TP");
        int bx0 = cx - (bwid + 3 + tpW) / 2;
        if (any) p.halo(cx, y + bigH / 2f, bwid * 0.8f + 12, bigH + 4, GOLD, 0.2f);
        p.titulo(big, bx0, y, esc, any ? 0xFFFFFFFF : 0xFF9AA6B1, 1f, any ? GOLD : 0);
        p.texto("TP", bx0 + bwid + 3, y + bigH - 8, any ? GOLD : MUTED, true, 0);
        y += bigH + 5;
        p.texto(tr(readyN == 1 ? "gui.dragonminez.saga_goals.sum.goals_one"
                        : "gui.dragonminez.saga_goals.sum.goals", readyN).getString(),
                cx, y, any ? 0xFFD8C08A : MUTED, false, 1);
        y += 13;

        // Claim all: disabled while a claim is in flight or releases are pending.
        boolean open = SagaGoalsClientState.claimsOpen();
        // Claim all is busy while a claim is in flight or releases are still scheduled; both cases
        // make claimOne and claimAll return without sending.
        boolean busy = pendingNonce >= 0 || !schedule.isEmpty();
        boolean enabled = open && any && !busy;
        String label = busy ? tr("gui.dragonminez.saga_goals.claiming").getString()
                + dots(now) : tr("gui.dragonminez.saga_goals.claim_all").getString();
        int bx = x + 7;
        int bw = w - 14;
        int bh = 20;
        float hv = hov("all", now);
        float pr = press("all", now);
        int dy = Math.round(pr * 1.5f);
        p.plate(bx, y + dy, bw, bh, 4, enabled
                ? LinhagemPincel.mix(0xF04A3914, 0xFF6E5520, hv) : 0xB0202A33);
        if (enabled) {
            // Bottom lip, side mark and a traveling shimmer.
            p.fill(bx + 4, y + bh - 2 + dy, bx + bw - 4, y + bh - 1 + dy,
                    LinhagemPincel.alpha(GOLD_HI, 0.55f + 0.4f * hv));
            p.fill(bx + 1, y + 5 + dy, bx + 2, y + bh - 5 + dy, GOLD);
            if (!ConfigManager.getUserConfig().isChampionsReducedMotion()) {
                // The shimmer cycle lasts about 2.2 s and is visible during the first 40% of it,
                // crossing from 20 pixels before the button to 20 pixels past it.
                double cycle = (now / 1e9 * 0.45) % 1.0;
                if (cycle < 0.4) {
                    float t = (float) (cycle / 0.4);
                    int sx = bx + Math.round(-20f + (bw + 40) * t);
                    int yy = y + dy;
                    p.recorte(bx, yy, bw, bh, () -> p.somando(() -> {
                        for (int row = 0; row < bh; row += 2) {
                            int off = (bh - row) / 3;
                            for (int i = 0; i < 12; i++)
                                p.fill(sx + off + i, yy + row, sx + off + i + 1, yy + row + 2,
                                        LinhagemPincel.alpha(0xFFFFF0C0, 0.2f * (1f - Math.abs(i - 6) / 6f)));
                        }
                    }));
                }
            }
        }
        p.texto(fit(p, label, bw - 8), bx + bw / 2, y + 6 + dy,
                enabled ? LinhagemPincel.mix(GOLD_HI, 0xFFFFFFFF, hv)
                        : LinhagemPincel.alpha(MUTED, 0.8f), enabled, 1);
        // Registered only when enabled, so clicks on a disabled button fall through to the base
        // screen.
        if (enabled) hits.add(new Hit(bx, y, bw, bh, "all"));
        y += bh + 8;

        // Claimed-now counter: rolls toward its target and glows while it
        // changes; it is also where the orbs land.
        stepCounter(now, dt);
        counterX = cx;
        counterY = y + 8;
        // This section appears only after the first landing in this screen, because counterTarget
        // starts at zero.
        if (counterTarget.signum() > 0) {
            boolean rolling = !counterShown.equals(counterTarget)
                    || now - counterChanged < CARD_ANIM;
            // Glow is full while the number is rolling or within 900 ms of the last change, then
            // fades over 1.2 s.
            float glow = rolling ? 1f
                    : Math.max(0f, 1f - (now - counterChanged - CARD_ANIM) / 1_200_000_000f);
            p.texto(tr("gui.dragonminez.saga_goals.sum.claimed_now").getString(), cx, y,
                    LinhagemPincel.alpha(VERDE, 0.9f), false, 1);
            String c = "+" + ExactNumberFormatter.compact(counterShown) + " TP";
            // Larger when the rail has room, shrunk until it fits.
            float ce = bodyBottom() - y > 110 ? 1.5f : 1f;
            int cw = p.larguraTitulo(c, ce);
            while (cw > w - 12 && ce > 1.01f) { ce -= 0.5f; cw = p.larguraTitulo(c, ce); }
            int ch = Math.round(8 * ChampionsTitleText.snap(ce));
            if (glow > 0f)
                p.halo(cx, y + 11 + ch / 2f, cw * 0.75f + 12, ch + 6, GOLD, 0.3f * glow);
            p.titulo(c, cx - cw / 2f, y + 11, ce, 0xFFFFFFFF, 1f,
                    LinhagemPincel.mix(VERDE, GOLD, glow));
            // Moved to the middle of the drawn number so the orbs land on it. Without this
            // section, counterY stays 8 below the claim-all button.
            counterY = y + 11 + ch / 2 - 4;
            y += 15 + ch;
        } else {
            y += 2;
        }

        // Separator, then the scope tallies.
        p.fill(x + 10, y, x + w - 10, y + 1, LinhagemPincel.alpha(MUTED, 0.18f));
        y += 6;
        SagaGoalsModel.Totals t = scopeTotals();
        y = statRow(p, x, w, y, tr("gui.dragonminez.saga_goals.sum.claimed").getString(),
                t.claimed() + "/" + t.count(), VERDE);
        y = statRow(p, x, w, y, tr("gui.dragonminez.saga_goals.sum.claimed_tp").getString(),
                ExactNumberFormatter.compact(t.claimedTp()), TEXT);
        y = statRow(p, x, w, y, tr("gui.dragonminez.saga_goals.sum.total_tp").getString(),
                ExactNumberFormatter.compact(t.totalTp()), TEXT);
        // Scope progress band: claimed green, ready gold.
        if (y + 4 < bodyBottom() - 4) {
            int bx2 = x + 10;
            int bw2 = w - 20;
            p.fill(bx2, y + 1, bx2 + bw2, y + 3, LinhagemPincel.alpha(MUTED, 0.2f));
            if (t.count() > 0) {
                int cwd = Math.round(bw2 * (float) t.claimed() / t.count());
                int rw = Math.round(bw2 * (float) t.ready() / t.count());
                p.fill(bx2, y + 1, bx2 + cwd, y + 3, LinhagemPincel.alpha(VERDE, 0.85f));
                p.fill(bx2 + cwd, y + 1, bx2 + cwd + rw, y + 3, GOLD);
            }
            y += 8;
        }

        // Read-only TP limit: balance/limit, plus "limit full" once reached.
        BigInteger cap = TpLimitClientState.cap();
        // The limit row needs a cap known to TpLimitClientState and 18 pixels of room.
        if (cap != null && y + 18 < bodyBottom()) {
            BigInteger bal = balance();
            // Full when the balance is at or above the cap; an unknown balance never counts as
            // full and prints "?".
            boolean full = bal != null && bal.compareTo(cap) >= 0;
            String lim = tr("gui.dragonminez.saga_goals.sum.limit",
                    bal == null ? "?" : ExactNumberFormatter.compact(bal),
                    ExactNumberFormatter.compact(cap)).getString();
            p.texto(fit(p, lim, w - 14), cx, y,
                    full ? SALMAO : LinhagemPincel.alpha(MUTED, 0.85f), false, 1);
            if (full) {
                p.texto(fit(p, tr("gui.dragonminez.saga_goals.sum.limit_full").getString(),
                        w - 14), cx, y + 10, SALMAO, false, 1);
            }
        }
    }

    /**
     * Returns y unchanged when the row would cross the bottom margin. Every later row then fails
     * the same test and is skipped too.
     */
    private int statRow(LinhagemPincel p, int x, int w, int y, String label, String value,
                        int color) {
        if (y + 9 > bodyBottom() - 4) return y;
        p.texto(fit(p, label, w - 30 - p.largura(value)), x + 10, y, MUTED, false, 0);
        p.texto(value, x + w - 10, y, color, false, 2);
        return y + 11;
    }

    /** The local player's current Training Points, or {@code null} when the
     *  player or the stats capability is not available. */
    private static BigInteger balance() {
        net.minecraft.client.player.LocalPlayer player =
                net.minecraft.client.Minecraft.m_91087_().f_91074_;
        if (player == null) return null;
        try {
            return StatsProvider.get(StatsCapability.INSTANCE, player)
                    .map(stats -> stats.getResources().getTrainingPointsExact())
                    .orElse(null);
        } catch (RuntimeException | LinkageError e) {
            return null;
        }
    }

    /** Steps the claimed-now counter toward its target with a framerate-
     *  independent ease, with rate-limited pips rising in pitch. */
    private void stepCounter(long now, float dt) {
        if (counterShown.equals(counterTarget)) return;
        if (ConfigManager.getUserConfig().isChampionsReducedMotion()) {
            counterShown = counterTarget;
            return;
        }
        // Ease fraction 1 - e^(-7.5·dt), with dt held to at least 1/240 s; at 60 fps this is about
        // 12% of the remaining distance per step.
        float k = 1f - (float) Math.exp(-7.5 * Math.max(dt, 0.25f / 60f));
        BigInteger next = SagaGoalsModel.lerp(counterShown, counterTarget, k);
        // Settles when a step no longer moves the value, or when the remaining gap times 400 is
        // below the target. For example, a 10 000 target snaps once the gap is under 25.
        if (next.equals(counterShown)
                || counterTarget.subtract(next).abs()
                        .multiply(BigInteger.valueOf(400)).compareTo(counterTarget) < 0) {
            next = counterTarget;      // settle within 0.25%
        }
        counterShown = next;
        counterChanged = now;
        if (now - lastPip > 95_000_000L && !next.equals(counterTarget)) {
            lastPip = now;
            // Pitch rises from 1.0 toward 1.55 as the shown value nears the target; progress is
            // the whole-number percentage reached.
            float progress = counterTarget.signum() == 0 ? 1f
                    : next.multiply(BigInteger.valueOf(100))
                            .divide(counterTarget).intValue() / 100f;
            som(MainSounds.PIP_MENU.get(), 1.0f + 0.55f * progress, 0.28f);
        }
    }

    // ─── footer & effects ────────────────────────────────────────────────

    private void drawFooter(LinhagemPincel p, long now) {
        int y = pt() + ph() - 17;
        int x = pl() + 10;
        int r = pl() + pw() - 10;
        if (message != null && now - messageAt < 5_000_000_000L) {
            // Alpha stays 1 and falls to 0 over the last 400 ms of the 5-second window.
            float a = Math.min(1f, (5_000_000_000L - (now - messageAt)) / 400_000_000f);
            p.texto(fit(p, message, r - x), x, y, LinhagemPincel.alpha(messageColor, a),
                    false, 0);
        } else {
            p.texto(fit(p, tr("gui.dragonminez.saga_goals.footer").getString(), r - x),
                    x, y, LinhagemPincel.alpha(MUTED, 0.75f), false, 0);
        }
    }

    private void say(String text, int color) {
        message = text;
        messageColor = color;
        messageAt = System.nanoTime();
    }

    // ─── FX: sparks, orbs flying to the counter, landing rings ───────────

    private void drawEffects(LinhagemPincel p, long now, float dt) {
        if (sparks.isEmpty() && orbs.isEmpty() && rings.isEmpty()) return;
        p.somando(() -> {
            // Release sparks: damped velocity with a little gravity.
            Iterator<Spark> it2 = sparks.iterator();
            while (it2.hasNext()) {
                Spark s = it2.next();
                s.age += dt;
                if (s.age >= s.life) { it2.remove(); continue; }
                // Velocity decays by e^(-2.6·dt) and gains 70 px/s² downward. A midpoint copy at
                // half alpha and the previous position at 0.3 alpha form a short trail.
                s.vx *= (float) Math.exp(-2.6 * dt);
                s.vy = s.vy * (float) Math.exp(-2.6 * dt) + 70f * dt;
                float px = s.x;
                float py = s.y;
                s.x += s.vx * dt;
                s.y += s.vy * dt;
                float a = 1f - s.age / s.life;
                int sz = s.big ? 3 : 2;
                p.fill(Math.round(s.x), Math.round(s.y), Math.round(s.x) + sz, Math.round(s.y) + sz,
                        LinhagemPincel.alpha(s.color, a));
                p.fill(Math.round((s.x + px) / 2f), Math.round((s.y + py) / 2f),
                        Math.round((s.x + px) / 2f) + sz - 1, Math.round((s.y + py) / 2f) + sz - 1,
                        LinhagemPincel.alpha(s.color, a * 0.5f));
                p.fill(Math.round(px), Math.round(py), Math.round(px) + 1, Math.round(py) + 1,
                        LinhagemPincel.alpha(s.color, a * 0.3f));
            }
        });

        // Orbs on quadratic curves to the claimed-now counter.
        Iterator<Orb> it = orbs.iterator();
        while (it.hasNext()) {
            Orb o = it.next();
            o.age += dt;
            float t = Math.min(1f, o.age / o.dur);
            float e = t * t * (3f - 2f * t);         // smoothstep
            float u = 1f - e;
            // The end point is read from counterX and counterY each frame, so orbs follow the
            // counter if the summary layout shifts.
            float x = u * u * o.x0 + 2f * u * e * o.cx + e * e * counterX;
            float y = u * u * o.y0 + 2f * u * e * o.cy + e * e * (counterY + 4);
            // A short fading trail behind the orb.
            for (int k = 1; k <= 4; k++) {
                // Each trail sample lags 0.045 of the flight behind the previous one, with a
                // smaller radius and lower alpha.
                float tt = Math.max(0f, t - k * 0.045f);
                float ee = tt * tt * (3f - 2f * tt);
                float uu = 1f - ee;
                float tx = uu * uu * o.x0 + 2f * uu * ee * o.cx + ee * ee * counterX;
                float ty = uu * uu * o.y0 + 2f * uu * ee * o.cy + ee * ee * (counterY + 4);
                p.halo(tx, ty, 6 - k, 6 - k, GOLD, 0.32f * (1f - k / 5f));
            }
            p.halo(x, y, 11, 11, GOLD, 0.7f);
            p.losango(Math.round(x) - 3, Math.round(y) - 3, 7, GOLD);
            p.losango(Math.round(x) - 1, Math.round(y) - 1, 3, 0xFFFFFFFF);
            // On arrival the orb's share lands on the counter and a ring spawns. The done flag
            // together with the removal gives exactly one landing per orb.
            if (t >= 1f && !o.done) {
                o.done = true;
                land(o.share, now);
                Ring r = new Ring();
                r.x = counterX;
                r.y = counterY + 4;
                rings.add(r);
                it.remove();
            }
        }

        // Expanding, fading ring at the landing point.
        Iterator<Ring> it1 = rings.iterator();
        while (it1.hasNext()) {
            Ring r = it1.next();
            r.age += dt;
            // Rings live 0.35 s, growing from 10×6 to 36×16 while fading out.
            if (r.age > 0.35f) { it1.remove(); continue; }
            float k = r.age / 0.35f;
            p.halo(r.x, r.y, 10 + 26 * k, 6 + 10 * k, GOLD, 0.45f * (1f - k));
        }
    }

    /** A share lands: the claimed-now counter target grows by exactly it. */
    private void land(BigInteger share, long now) {
        counterTarget = counterTarget.add(share);
        counterChanged = now;
    }

    /**
     * At most 260 sparks are alive at once, and reduced particles halves n (40 becomes 20). Speed
     * is 50–170 px/s in a random direction with a 35 px/s upward bias, and life is 0.55–1.15 s.
     * Colours are white one time in four, bright gold one in four and gold two in four.
     */
    private void burst(float x, float y, int n) {
        boolean reducedParticles = ConfigManager.getUserConfig().isChampionsReducedParticles();
        if (reducedParticles) { n /= 2; }                 // half the particles
        for (int i = 0; i < n && sparks.size() < 260; i++) {
            Spark s = new Spark();
            double a = rng.nextDouble() * Math.PI * 2;
            float v = 50f + rng.nextFloat() * 120f;
            s.x = x + (rng.nextFloat() - 0.5f) * 8f;
            s.y = y + (rng.nextFloat() - 0.5f) * 4f;
            s.vx = (float) Math.cos(a) * v;
            s.vy = (float) Math.sin(a) * v - 35f;
            s.life = 0.55f + rng.nextFloat() * 0.6f;
            s.color = switch (rng.nextInt(4)) {
                case 0 -> 0xFFFFFFFF;
                case 1 -> GOLD_HI;
                default -> GOLD;
            };
            s.big = rng.nextInt(4) == 0;
            sparks.add(s);
        }
    }

    // ─── claims ───────────────────────────────────────────────────────────

    private void claimOne(String key) {
        if (!SagaGoalsClientState.claimsOpen()) {
            say(tr("gui.dragonminez.saga_goals.unavailable").getString(), SALMAO);
            return;
        }
        if (pendingNonce >= 0 || !schedule.isEmpty()) return;      // never stack
        int n = SagaGoalsClientState.claim(List.of(key), false);
        if (n < 0) {
            say(tr("gui.dragonminez.saga_goals.msg.busy").getString(), MUTED);
            return;
        }
        pendingNonce = n;
        pendingKeys.clear();
        pendingKeys.add(key);
        pendingAll = false;
        pendingAt = System.nanoTime();
        som(MainSounds.PIP_MENU.get(), 1.15f, 0.6f);
    }

    /**
     * Same guards as claimOne. Sends every ready, unheld key of the scope, and passes true as the
     * second argument only in the all-sagas scope.
     */
    private void claimAll() {
        if (!SagaGoalsClientState.claimsOpen()) {
            say(tr("gui.dragonminez.saga_goals.unavailable").getString(), SALMAO);
            return;
        }
        if (pendingNonce >= 0 || !schedule.isEmpty()) return;
        List<String> keys = scopeReadyKeys();
        if (keys.isEmpty()) return;
        int n = SagaGoalsClientState.claim(keys, scope == null);
        if (n < 0) {
            say(tr("gui.dragonminez.saga_goals.msg.busy").getString(), MUTED);
            return;
        }
        pendingNonce = n;
        pendingKeys.clear();
        pendingKeys.addAll(keys);
        pendingAll = true;
        pendingAt = System.nanoTime();
        som(MainSounds.PIP_MENU.get(), 1.0f, 0.65f);
    }

    /** Handles a claim answer or state broadcast. */
    private void onClaim(SagaGoalsStateS2C p) {
        long now = System.nanoTime();
        // An answer carrying our nonce clears the in-flight state. While our claim is in flight,
        // any other message is dropped, broadcasts included.
        boolean mine = p.nonce() == pendingNonce;
        if (mine) {
            pendingNonce = -1;
            pendingKeys.clear();
        }
        // While our own claim is in flight, other answers are ignored.
        if (!mine && pendingNonce >= 0) return;

        List<SagaGoalsLedger.Outcome> ok = new ArrayList<>();
        List<SagaGoalsLedger.Outcome> limit = new ArrayList<>();
        boolean failed = false;
        boolean busy = false;
        for (SagaGoalsLedger.Outcome o : p.outcomes()) {
            switch (o.code()) {
                case OK -> ok.add(o);
                case LIMIT -> limit.add(o);
                case BUSY -> busy = true;
                case FAILED, PENDING, INVALID -> failed = true;
                default -> { }
            }
        }
        // Busy with nothing credited only asks to try again.
        if (busy && ok.isEmpty()) {
            say(tr("gui.dragonminez.saga_goals.msg.busy").getString(), MUTED);
            return;
        }

        // Release credited goals in list order.
        List<String> order = new ArrayList<>();
        for (SagaGoalsModel.Saga s : sagas)
            for (SagaGoalsModel.Goal g : s.goals()) order.add(g.key());
        // Sorted by position in the current saga list so releases run top to bottom. Keys not in
        // the list get index -1 from indexOf and sort first.
        ok.sort((a, b) -> Integer.compare(order.indexOf(a.key()), order.indexOf(b.key())));

        BigInteger sum = BigInteger.ZERO;
        for (SagaGoalsLedger.Outcome o : ok) sum = sum.add(SagaGoalsModel.amount(o.amount()));
        // Total the server reports as credited. When positive it takes precedence over the
        // per-goal sum in the footer notice and in the last release.
        BigInteger credited = SagaGoalsModel.amount(p.credited());

        boolean reduced = ConfigManager.getUserConfig().isChampionsReducedMotion();
        if (!ok.isEmpty()) {
            // Staggered releases, 45–95 ms apart, spread over at most ~1.5 s.
            long step = ok.size() == 1 ? 0L
                    : Math.max(45_000_000L, Math.min(95_000_000L, 1_500_000_000L / ok.size()));
            if (reduced) step = 0L;
            for (int i = 0; i < ok.size(); i++) {
                SagaGoalsLedger.Outcome o = ok.get(i);
                BigInteger amt = SagaGoalsModel.amount(o.amount());
                // Put any difference between the reported credited total and
                // the per-goal sum onto the last release, never below zero.
                if (i == ok.size() - 1 && credited.signum() > 0
                        && !credited.equals(sum)) {
                    // For example, a per-goal sum of 300 against a credited 290 turns a last
                    // amount of 100 into 90.
                    amt = amt.add(credited.subtract(sum)).max(BigInteger.ZERO);
                }
                // Each release is due 40 ms after the answer plus its stagger. Only the last is
                // flagged, which arms the confirmation sound.
                schedule.add(new Scheduled(o.key(), amt, now + i * step + 40_000_000L,
                        i == ok.size() - 1));
                hold.add(o.key());
            }
            if (ok.size() > 1)
                som(MainSounds.CHAMPIONS_ORBS_CONVERGE.get(), 1.08f, 0.55f);
            say(ok.size() == 1
                            ? tr("gui.dragonminez.saga_goals.msg.claimed_one",
                            "+" + ExactNumberFormatter.compact(credited.signum() > 0 ? credited : sum)).getString()
                            : tr("gui.dragonminez.saga_goals.msg.claimed_many", ok.size(),
                            "+" + ExactNumberFormatter.compact(credited.signum() > 0 ? credited : sum)).getString(),
                    GOLD);
        }
        // Limit outcomes mark their cards for the shake and sum the refused amounts for the
        // notice. That notice replaces any claimed notice set just before in the same answer.
        if (!limit.isEmpty()) {
            BigInteger kept = BigInteger.ZERO;
            for (SagaGoalsLedger.Outcome o : limit) {
                limitAt.put(o.key(), now);
                kept = kept.add(SagaGoalsModel.amount(o.amount()));
            }
            say(tr("gui.dragonminez.saga_goals.msg.limit", limit.size(),
                    "+" + ExactNumberFormatter.compact(kept)).getString(), SALMAO);
            som(MainSounds.PIP_MENU.get(), 0.7f, 0.55f);
        } else if (failed && ok.isEmpty()) {
            say(tr("gui.dragonminez.saga_goals.msg.failed").getString(), SALMAO);
        } else if (ok.isEmpty() && !p.outcomes().isEmpty()) {
            say(tr("gui.dragonminez.saga_goals.msg.nothing").getString(), MUTED);
        }
        itemsChanges = -1;          // rebuild the list on the next frame
    }

    // ─── the timed release pipeline ──────────────────────────────────────

    private void runSchedule(long now) {
        if (!schedule.isEmpty()) {
            boolean reduced = ConfigManager.getUserConfig().isChampionsReducedMotion();
            Iterator<Scheduled> it = schedule.iterator();
            while (it.hasNext()) {
                Scheduled s = it.next();
                if (now < s.at()) continue;
                it.remove();
                hold.remove(s.key());
                // The row stays visible as claimed for this session.
                claimedHere.add(s.key());
                flashAt.put(s.key(), now);
                int[] pos = amountPos.get(s.key());
                if (pos != null && !reduced) {
                    burst(pos[0], pos[1], 40);
                    // The amount is split over three orbs; the last takes the remainder.
                    int n = 3;
                    // The last orb takes the remainder, so the shares add up to the release
                    // amount; for example, 100 TP splits into 33, 33 and 34.
                    BigInteger share = s.amount().divide(BigInteger.valueOf(n));
                    for (int i = 0; i < n; i++) {
                        Orb o = new Orb();
                        o.x0 = pos[0] + (rng.nextFloat() - 0.5f) * 10f;
                        o.y0 = pos[1];
                        o.cx = (o.x0 + counterX) / 2f + (rng.nextFloat() - 0.5f) * 60f;
                        // The control point sits 30–70 pixels above the higher of the start and
                        // the counter. Flight time starts at 0.42 s and grows by 70 ms per orb
                        // index, so the orbs land one after another.
                        o.cy = Math.min(o.y0, counterY) - 30f - rng.nextFloat() * 40f;
                        o.dur = 0.42f + i * 0.07f + rng.nextFloat() * 0.08f;
                        o.share = i == n - 1
                                ? s.amount().subtract(share.multiply(BigInteger.valueOf(n - 1))) : share;
                        orbs.add(o);
                    }
                } else {
                    land(s.amount(), now);       // off-screen or reduced: instant
                }
                // A short per-release blip with slightly random pitch.
                if (now - lastPip > 50_000_000L) {
                    lastPip = now;
                    som(MainSounds.PIP_MENU.get(), 1.05f + rng.nextFloat() * 0.1f, 0.4f);
                }
                // A confirmation sound once the last release fires.
                if (s.last()) confirmAt = now + (reduced ? 0L : 560_000_000L);
            }
        }
        if (confirmAt != LONGE && now >= confirmAt) {
            confirmAt = LONGE;
            som(MainSounds.CONFIRM_MENU.get(), 1.0f, 0.8f);
        }
        // old flash and limit marks are pruned
        flashAt.values().removeIf(t -> now - t > 3_000_000_000L);
        limitAt.values().removeIf(t -> now - t > 3_000_000_000L);
    }

    private void som(SoundEvent sound, float pitch, float volume) {
        net.minecraft.client.Minecraft mc = net.minecraft.client.Minecraft.m_91087_();
        mc.m_91106_().m_120367_(SimpleSoundInstance.m_119755_(sound, pitch, volume));
    }

    // ─── input ────────────────────────────────────────────────────────────

    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        if (isMenuTransitioning()) return true;
        double mx = toUiX(mouseX);
        double my = toUiY(mouseY);
        String id = button == 0 ? hitAt(prevHits, mx, my) : null;
        if (button == 0) {
            double v = barra.press(mx, my, scroll);
            if (!Double.isNaN(v)) {
                scroll = scrollTarget = (float) v;
                return true;
            }
        }
        if (id != null) {
            long now = System.nanoTime();
            pressed = id;
            pressedAt = now;
            if (act(id)) return true;
        }
        return super.m_6375_(mouseX, mouseY, button);
    }

    @Override
    public boolean m_7979_(double mouseX, double mouseY, int button, double dragX, double dragY) {
        if (button == 0) {
            // The scrollbar keeps its own drag state from the press and returns NaN when no drag
            // is active.
            double v = barra.drag(toUiY(mouseY));
            if (!Double.isNaN(v)) {
                scroll = scrollTarget = (float) v;
                return true;
            }
        }
        return super.m_7979_(mouseX, mouseY, button, dragX, dragY);
    }

    @Override
    public boolean m_6348_(double mouseX, double mouseY, int button) {
        if (button == 0 && barra.release()) return true;
        return super.m_6348_(mouseX, mouseY, button);
    }

    /**
     * Dispatches by id prefix. Filter and rail changes reset the scroll and claimedHere, so rows
     * kept by sticky go away with the old view; choosing the current filter or scope again does
     * nothing. Card clicks only show a notice for locked goals and are otherwise consumed.
     */
    private boolean act(String id) {
        if (id.equals("mode:active")) {
            som(MainSounds.PIP_MENU.get(), 1f, 0.5f);
            this.switchMenu(new MissionBoardScreen());
            return true;
        }
        if (id.equals("mode:history")) {
            som(MainSounds.PIP_MENU.get(), 1f, 0.5f);
            this.switchMenu(com.dragonminez.client.gui.character.MissionBoardScreen.history());
            return true;
        }
        if (id.equals("mode:goals")) return true;
        if (id.equals("all")) {
            claimAll();
            return true;
        }
        if (id.startsWith("claim:")) {
            claimOne(id.substring(6));
            return true;
        }
        if (id.startsWith("filter:")) {
            // The id carries the enum constant name written by drawFilters, so valueOf maps it
            // back.
            SagaGoalsModel.Filter f = SagaGoalsModel.Filter.valueOf(id.substring(7));
            if (f != filter) {
                filter = f;
                claimedHere.clear();
                scrollTarget = 0f;
                scroll = 0f;
                som(MainSounds.PIP_MENU.get(), 1.1f, 0.45f);
            }
            return true;
        }
        if (id.startsWith("rail:")) {
            String s = id.substring(5);
            String next = s.equals("*") ? null : s;
            if ((next == null ? scope != null : !next.equals(scope))) {
                scope = next;
                claimedHere.clear();
                scrollTarget = 0f;
                scroll = 0f;
                som(MainSounds.PIP_MENU.get(), 1.05f, 0.45f);
            }
            return true;
        }
        if (id.startsWith("card:")) {
            // Clicking a locked goal shows a short notice.
            String key = id.substring(5);
            for (SagaGoalsModel.Saga s : sagas)
                for (SagaGoalsModel.Goal g : s.goals())
                    if (g.key().equals(key) && g.state() == SagaGoalsModel.State.LOCKED)
                        say(tr("gui.dragonminez.saga_goals.msg.locked").getString(), MUTED);
            return true;
        }
        return false;
    }

    @Override
    public boolean m_6050_(double mouseX, double mouseY, double delta) {
        if (isMenuTransitioning()) return true;
        double mx = toUiX(mouseX);
        double my = toUiY(mouseY);
        if (mx >= pl() + 8 && mx < pl() + 8 + railW() && my >= bodyTop() && my < bodyBottom()) {
            railTarget -= (float) delta * RAIL_H;
            return true;
        }
        if (mx >= listX() && mx < listR() && my >= listTop() && my < bodyBottom()) {
            scrollTarget -= (float) delta * 33;
            return true;
        }
        return super.m_6050_(mouseX, mouseY, delta);
    }

    @Override
    public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
        if (isMenuTransitioning()) return super.m_7933_(keyCode, scanCode, modifiers);
        switch (keyCode) {
            // Enter / numpad Enter: claim all, with the button's press feedback.
            case 257, 335 -> {
                pressed = "all";
                pressedAt = System.nanoTime();
                claimAll();
                return true;
            }
            // Tab cycles the filter (Shift+Tab backwards).
            case 258 -> {
                SagaGoalsModel.Filter[] fs = SagaGoalsModel.Filter.values();
                // Bit 1 of the modifiers is Shift in GLFW, which reverses the cycle; adding
                // fs.length keeps the index non-negative.
                int dir = (modifiers & 1) != 0 ? -1 : 1;
                filter = fs[(filter.ordinal() + dir + fs.length) % fs.length];
                claimedHere.clear();
                scrollTarget = 0f;
                scroll = 0f;
                som(MainSounds.PIP_MENU.get(), 1.1f, 0.45f);
                return true;
            }
            case 264 -> { // down
                scrollTarget += 33;
                return true;
            }
            case 265 -> { // up
                scrollTarget -= 33;
                return true;
            }
            case 266 -> { // page up
                scrollTarget -= Math.max(30, listH - 30);
                return true;
            }
            case 267 -> { // page down
                scrollTarget += Math.max(30, listH - 30);
                return true;
            }
            case 268 -> { // home
                scrollTarget = 0f;
                return true;
            }
            case 269 -> { // end; clamped to the list end on the next frame
                scrollTarget = 8.5070587E37f;
                return true;
            }
            default -> { return super.m_7933_(keyCode, scanCode, modifiers); }
        }
    }

    /**
     * Returns s unchanged when it fits. Otherwise it drops one code point at a time from the end
     * until the text plus an ellipsis fits, returning an empty string if nothing does. A null
     * input gives an empty string.
     */
    private static String fit(LinhagemPincel p, String s, int max) {
        if (s == null) return "";
        if (p.largura(s) <= max) return s;
        String v = s;
        while (!v.isEmpty() && p.largura(v + "…") > max) {
            v = v.substring(0, v.offsetByCodePoints(v.length(), -1));
        }
        return v.isEmpty() ? "" : v + "…";
    }

    // ─── audit entry points ──────────────────────────────────────────────

    public void auditView(String nativeSagaId, String filterName) {
        this.scope = nativeSagaId;
        this.filter = SagaGoalsModel.Filter.valueOf(filterName);
        claimedHere.clear();
        scrollTarget = 0f;
        scroll = 0f;
        itemsChanges = -1;
    }

    /**
     * Looks up a rectangle from the last rendered frame; the first match wins and null means the
     * id was not drawn.
     */
    public int[] auditRect(String id) {
        for (Hit h : prevHits)
            if (h.id().equals(id)) return new int[]{h.x(), h.y(), h.w(), h.h()};
        return null;
    }

    public float auditUiScale() {
        return getUiScale();
    }

    /**
     * Runs an id through act with the same press feedback a click gives.
     */
    public boolean auditAct(String id) {
        pressed = id;
        pressedAt = System.nanoTime();
        return act(id);
    }

    // ─── internals ────────────────────────────────────────────────────────

    private record Item(SagaGoalsModel.Saga saga, SagaGoalsModel.Goal goal) {
        /**
         * A header row when goal is null, 15 pixels high; a card row takes 33 including the gap.
         */
        boolean header() {
            return goal == null;
        }

        int height() {
            return header() ? HEAD_H : ROW_H + ROW_GAP;
        }
    }

    private record Hit(int x, int y, int w, int h, String id) {
        /**
         * Half-open bounds: the right and bottom edges belong to the neighbouring rectangle.
         */
        boolean in(double mx, double my) {
            return mx >= x && mx < x + w && my >= y && my < y + h;
        }
    }

    /**
     * at is a System.nanoTime deadline; last marks the final release of a batch.
     */
    private record Scheduled(String key, BigInteger amount, long at, boolean last) {
    }

    /**
     * Position and velocity in UI pixels and pixels per second; age and life in seconds.
     */
    private static final class Spark {
        float x;
        float y;
        float vx;
        float vy;
        float life;
        float age;
        int color;
        boolean big;
    }

    /**
     * Bézier start (x0, y0) and control point (cx, cy), flight time dur in seconds, and share as
     * the TP this orb adds to the counter on landing.
     */
    private static final class Orb {
        float x0, y0, cx, cy, age, dur;
        BigInteger share;
        boolean done;
    }

    /**
     * Landing point and age in seconds of one expanding ring.
     */
    private static final class Ring {
        float x, y, age;
    }

}

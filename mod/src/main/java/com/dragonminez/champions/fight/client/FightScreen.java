package com.dragonminez.champions.fight.client;

import com.dragonminez.champions.client.ChampionsCinematicClientState;
import com.dragonminez.champions.client.ChampionsKeyLabels;
import com.dragonminez.champions.client.ChampionsOverlayFrame;
import com.dragonminez.champions.client.GalacticInvasionHud;
import com.dragonminez.champions.client.OverlayPacking;
import com.dragonminez.champions.client.PlanetBossBar;
import com.dragonminez.champions.treinamentomental.menu.HudTreinoMental;
import com.dragonminez.client.gui.character.util.ChampionsMenuTheme;
import com.dragonminez.client.gui.character.util.ChampionsTitleText;
import com.dragonminez.client.gui.hud.TabListGate;
import com.dragonminez.client.systems.impactframes.ImpactFramesHandler;
import com.dragonminez.common.config.ConfigManager;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;
import net.minecraft.util.Mth;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderGuiEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix4f;

/**
 * Hosts the fight's screen-space painters and the drawing helpers they share. While an active painter
 * {@link #takingOver takes over}, the vanilla HUD is cancelled and only the painters draw.
 */
@Mod.EventBusSubscriber(modid = "dragonminez", value = Dist.CLIENT)
public final class FightScreen {

    /**
     * takesOver and claimsCenter are only consulted while active is true, and paint is only called
     * then.
     */
    public interface Painter {
        boolean active(float now);

        /** True if this painter needs the whole screen – the rest of the HUD hides while it is active. */
        default boolean takesOver(float now) { return false; }

        /** True if this painter holds the screen's center; see {@link #centerClaimed}. */
        default boolean claimsCenter(float now) { return false; }

        /** True if the chat should stay drawn along with this painter while it takes over. */
        default boolean withChat(float now) { return false; }

        void paint(GuiGraphics g, float now, int w, int h);
    }

    /**
     * Owners are matched with equals(), so two equal owners share one slot.
     */
    private record Entry(Object owner, int priority, Painter painter) {}

    private static final List<Entry> PAINTERS = new ArrayList<>();

    private FightScreen() {}

    /**
     * Registers a painter under an owner; re-registering the same owner replaces its painter and priority,
     * so it never duplicates. Painters draw in ascending priority order.
     */
    public static void paint(Object owner, int priority, Painter painter) {
	PAINTERS.removeIf(e -> e.owner().equals(owner));
	PAINTERS.add(new Entry(owner, priority, painter));
	// List.sort is stable, so equal priorities keep insertion order. A re-registered owner moves
	// behind others of the same priority.
	PAINTERS.sort((a, b) -> Integer.compare(a.priority(), b.priority()));
    }

    public static void release(Object owner) {
	PAINTERS.removeIf(e -> e.owner().equals(owner));
    }

    /** True while any painter is active or the fight camera claims the screen. */
    public static boolean busy() {
	float now = FightClock.now();
	// Same check as takingOver() without the takesOver test: any active painter counts, even one
	// that leaves the HUD visible.
	for (Entry e : PAINTERS)
	    if (e.painter().active(now)) return true;
	return FightCamera.claims();
    }

    /** True while an active painter takes over the whole screen. Only this hides the rest of the HUD. */
    public static boolean takingOver() {
	float now = FightClock.now();
	for (Entry e : PAINTERS)
	    if (e.painter().active(now) && e.painter().takesOver(now)) return true;
	return false;
    }

    /** True while an active painter holds the screen's center. */
    public static boolean centerClaimed() {
	if (PAINTERS.isEmpty()) return false; // skip the clock read when nothing is registered
	float now = FightClock.now();
	for (Entry e : PAINTERS)
	    if (e.painter().active(now) && e.painter().claimsCenter(now)) return true;
	return false;
    }

    /** Master switch for the framework's screen-space effects. */
    public static boolean effects() {
	return ConfigManager.getUserConfig().getCinematicScreenEffects();
    }

    /**
     * True when an impact frame should actually draw: screen effects on, the user's impact-frames
     * toggle on and Minecraft's own accessibility option off.
     */
    public static boolean impactFramesOn() {
	return effects()
		&& ConfigManager.getUserConfig().isAbilityImpactFramesEnabled()
		&& !Minecraft.m_91087_().f_91066_.m_231935_().m_231551_();
    }

    /** Recent headline instants, kept in a small ring. */
    private static final float[] MANCHETES = new float[8];
    private static int manchete;

    /** Marks an instant as a headline; repeated calls for the same instant are ignored. */
    public static void headline(float at) {
	for (float s : MANCHETES)
	    if (s == at) return;

	MANCHETES[manchete] = at;
	// After 8 headlines the oldest slot is overwritten, so duplicate detection only covers the
	// last 8.
	manchete = (manchete + 1) % MANCHETES.length;
    }

    /** Fade for the headline at `at`: drops to 0 over three seconds once a newer headline has appeared. */
    public static float headlineAlpha(float at, float now) {
	float novo = Float.NaN;
	for (float s : MANCHETES)
	    if (s > at + 0.01f && s <= now && (Float.isNaN(novo) || s < novo)) novo = s;
	return Float.isNaN(novo) ? 1f : 1f - smooth((now - novo) / 3f);
    }

    /** Lowest edge of the HUDs stacked at the top of the screen, or 0 if they cannot be read. */
    public static int topStackBottom(int w) {
	// LinkageError is caught as well, so failures inside those HUD classes fall back to 0 and
	// never break the fight's drawing.
	try {
	    return Math.max(Math.max(GalacticInvasionHud.stackBottom(w), PlanetBossBar.heldBottom()), HudTreinoMental.pilhaFundo(w));
	} catch (RuntimeException | LinkageError e) {
	    return 0;
	}
    }

    private static final float[] POUSO_AT = new float[8];
    private static final float[] POUSO_Y = new float[8];
    private static int pouso;

    static { Arrays.fill(POUSO_AT, Float.NaN); }

    /**
     * Height at which the headline at `at` settles: below the top stack, above the screen's middle, never
     * above `y`. The first answer for an instant is kept, so the headline does not move afterwards.
     */
    public static float headlineY(float at, int w, int h, float y, float k, float below) {
	for (int i = 0; i < POUSO_AT.length; i++)
	    if (POUSO_AT[i] == at) return POUSO_Y[i];

	// Half the text height at scale k: for k=2, 4*2*1.25+2 = 12.
	float half = 4f * k * 1.25f + 2f;
	float pede = topStackBottom(w) + 4f + half;
	float teto = h / 2f - 16f - below;
	// Example: h=240 and below=0 give a ceiling of 104. A stack bottom of 30 gives 46. With y=20
	// the result is 46, and `y` wins whenever it is lower on screen.
	float onde = Math.max(y, Math.min(pede, teto));

	POUSO_AT[pouso] = at;
	POUSO_Y[pouso] = onde;
	// Only the last 8 instants are cached, so an older instant asked again is recomputed and may
	// land elsewhere.
	pouso = (pouso + 1) % POUSO_AT.length;
	return onde;
    }

    // --- Render wiring -----------------------------------------------------------------------------------

    /** While a painter takes over the screen, cancels the vanilla HUD and draws the painters instead. */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void pre(RenderGuiEvent.Pre event) {
	if (PAINTERS.isEmpty() || hidden()) return;

	float now = FightClock.now();
	boolean tudo = false;
	for (Entry e : PAINTERS)
	    if (e.painter().active(now) && e.painter().takesOver(now)) tudo = true;
	// Without a takeover the vanilla HUD renders and post() draws the painters on top of it.
	if (!tudo) return;

	// Cancelling Pre also skips the matching Post, so painters draw once per frame and not again
	// in post().
	event.setCanceled(true);
	draw(event.getGuiGraphics(), now);
    }

    /** Draws the painters after the HUD, unless the debug screen is shown. */
    @SubscribeEvent
    public static void post(RenderGuiEvent.Post event) {
	// The debug-screen check exists only here. A takeover drawn from pre() still shows over the
	// debug screen.
	if (PAINTERS.isEmpty() || hidden() || Minecraft.m_91087_().f_91066_.f_92063_) return;

	draw(event.getGuiGraphics(), FightClock.now());
    }

    /** True when nothing should be drawn: GUI hidden, a screen open, no player, or the tab list or a cinematic hiding the HUD. */
    private static boolean hidden() {
	Minecraft mc = Minecraft.m_91087_();
	if (mc.f_91066_.f_92062_ || mc.f_91080_ != null || mc.f_91074_ == null) return true;
	try {
	    // If these checks throw, the HUD counts as visible and painters keep drawing.
	    return TabListGate.hidesHud() || ChampionsCinematicClientState.isLocalHudHidden();
	} catch (RuntimeException | LinkageError e) {
	    return false;
	}
    }

    private static final List<Entry> DRAWING = new ArrayList<>();

    private static void draw(GuiGraphics g, float now) {
	int w = g.m_280182_();
	int h = g.m_280206_();
	// Lift above the rest of the HUD.
	g.m_280168_().m_85836_();
	g.m_280168_().m_252880_(0f, 0f, 400f);

	// Snapshot so painters may register or release while being drawn.
	DRAWING.clear();
	// Painting iterates this copy, so a painter that calls paint() or release() on PAINTERS does
	// not cause a ConcurrentModificationException.
	DRAWING.addAll(PAINTERS);
	try {
	    for (Entry e : DRAWING)
		if (e.painter().active(now)) e.painter().paint(g, now, w, h);
	    g.m_280262_();
	} finally {
	    // Runs even if a painter throws, so the pushed matrix is always popped and the snapshot
	    // holds no stale entries.
	    DRAWING.clear();
	    g.m_280168_().m_85849_();
	}
    }

    // --- Text -------------------------------------------------------------------------------------------

    public static Style style() {
	return Style.f_131099_.m_131150_(ChampionsMenuTheme.font());
    }

    public static Component text(String key, Object... args) {
	return Component.m_237110_(key, args).m_130948_(style());
    }

    public static Component key(KeyMapping mapping) {
	return Component.m_237113_(ChampionsKeyLabels.label(mapping).toUpperCase(Locale.ROOT)).m_130948_(style());
    }

    /** `k`, or smaller if the line would not fit in `room` pixels at that scale. */
    public static float fit(Component c, float k, float room) {
	int width = Minecraft.m_91087_().f_91062_.m_92852_(c);
	// A zero width keeps `k` and avoids dividing by zero. Example: width 100, room 62 and k 0.8
	// give 0.62.
	return width <= 0 ? k : Math.min(k, room / width);
    }

    /** Centered line of text with a 1 px outline. Alpha is 0-1. */
    public static void label(GuiGraphics g, Component c, float x, float y, float k, int rgb, int outline, float alpha) {
	int a = (int) (Mth.m_14036_(alpha, 0f, 1f) * 255f);
	// Vanilla font drawing treats a color whose alpha byte is below 4 as fully opaque, so such
	// nearly invisible text is skipped rather than drawn solid.
	if (a < 4) return;

	Font font = Minecraft.m_91087_().f_91062_;
	g.m_280168_().m_85836_();
	g.m_280168_().m_252880_(x, y, 0f);
	g.m_280168_().m_85841_(k, k, 1f);
	int x0 = -font.m_92852_(c) / 2;
	// Moves the line up so its middle sits near `y`.
	int y0 = -4;
	if (outline >= 0) {
	    // The outline shares the text's alpha and is drawn at the eight neighbouring offsets. A
	    // negative `outline` disables it.
	    int o = (a << 24) | (outline & 0x00FFFFFF);
	    for (int dx = -1; dx <= 1; dx++)
		for (int dy = -1; dy <= 1; dy++)
		    if (dx != 0 || dy != 0) g.m_280614_(font, c, x0 + dx, y0 + dy, o, false);
	}
	g.m_280614_(font, c, x0, y0, (a << 24) | (rgb & 0x00FFFFFF), false);
	g.m_280168_().m_85849_();
    }

    /**
     * Large title text, scaled to fit `room`, with `punch` as an extra scale around its center. When the fitted
     * scale is small it falls back to an outlined {@link #label}.
     */
    public static void title(GuiGraphics g, Component c, float x, float y, float k, float punch, int rgb, int outline, float alpha, float room) {
	Font font = Minecraft.m_91087_().f_91062_;
	int width = font.m_92852_(c);
	// Example: width 40 and room 60 give base 1.5, which still counts as a title. Width 50 gives
	// 1.2 and the label fallback.
	float base = width <= 0 ? k : Math.min(k, room / width); // fit bounds the base scale, not the punch
	if (base < TITLE) { // too small for the title text: plain outlined label, punch kept
	    label(g, c, x, y, base * punch, rgb, outline, alpha);
	    return;
	}

	float e = snapNear(base, width, room);
	float tw = width * e;
	g.m_280168_().m_85836_();
	g.m_280168_().m_252880_(x, y, 0f);
	g.m_280168_().m_85841_(punch, punch, 1f); // the punch scales around the center, not the screen
	ChampionsTitleText.title(g, c, -tw / 2f, -4f * e, 0xFFF7EC, alpha, e, rgb);
	g.m_280168_().m_85849_();
    }

    /** Snaps the scale to half the gui scale's grid, unless the snapped text would no longer fit `room`. */
    private static float snapNear(float k, int width, float room) {
	double unit = Minecraft.m_91087_().m_91268_().m_85449_() * 0.5;
	if (unit <= 0) return k;

	// Example: gui scale 3 gives unit 1.5, and k=2.4 rounds to 4/1.5 ≈ 2.667. The Math.max keeps
	// the scale from snapping to 0.
	float e = (float) (Math.max(1L, Math.round(k * unit)) / unit);
	// If snapping up overflows `room` (width 24 × 2.667 = 64 > 60), the fitted scale is snapped
	// instead.
	return width > 0 && width * e > room ? ChampionsTitleText.snap(Math.min(k, room / width)) : e;
    }

    /** A label rotated by `turn` radians around its position. */
    public static void stamp(GuiGraphics g, Component c, float x, float y, float k, int rgb, int outline, float alpha, float turn) {
	g.m_280168_().m_85836_();
	g.m_280168_().m_252880_(x, y, 0f);
	g.m_280168_().m_252781_(Axis.f_252403_.m_252961_(turn));
	label(g, c, 0f, 0f, k, rgb, outline, alpha);
	g.m_280168_().m_85849_();
    }

    /**
     * Center of a `bw`×`bh` box placed on the right half by the overlay frame. While a painter takes over the
     * given center is kept; null when no place is available.
     */
    public static float[] rightCounter(String id, int bw, int bh, float cx, float cy) {
	// During a takeover the rest of the HUD is hidden, so the counter keeps its own spot without
	// packing.
	if (takingOver()) return new float[] { cx, cy };
	try {
	    int w = Minecraft.m_91087_().m_91268_().m_85445_();
	    // Passes the box's top-left from the center, and half the screen width as the last
	    // argument.
	    OverlayPacking.Box box = ChampionsOverlayFrame.placeLate(id, bw, bh, Math.round(cx - bw / 2f), Math.round(cy - bh / 2f), w / 2);
	    if (box == null) return null;
	    return new float[] { box.x() + bw / 2f, box.y() + bh / 2f };
	} catch (RuntimeException e) {
	    return null;
	}
    }

    /** Fade state for a counter: fades in or out over three seconds and keeps the last value shown. */
    public static final class Counter {
	private float alpha;
	private float at = Float.NaN;
	private int value;

	public float step(float now, boolean show, int value) {
	    // The first step has dt 0. The gap is clamped to 0-1 s, so a long pause or a clock going
	    // backwards moves alpha by at most a third.
	    float dt = Float.isNaN(at) ? 0f : Mth.m_14036_(now - at, 0f, 1f);
	    at = now;
	    // Example: from 0 with show and dt 0.5, alpha becomes 1/6, and the returned value is
	    // smooth(1/6) ≈ 0.074.
	    alpha = Mth.m_14036_(alpha + (show ? dt : -dt) / 3f, 0f, 1f);
	    // The value freezes while hiding, so a fade-out still shows the last count.
	    if (show) this.value = value;
	    return FightScreen.smooth(alpha);
	}

	public int value() {
	    return value;
	}

	/**
	 * Keeps the stored value, so value() still returns the last count after a reset.
	 */
	public void reset() {
	    alpha = 0f;
	    at = Float.NaN;
	}
    }

    public static final float TITLE = 1.5f;
    public static final float CONTADOR_FADE = 3f;
    public static final int HIT_W = 64;
    public static final int HIT_H = 46;
    public static final int GOLD = 0xEBC568;

    /**
     * The hit counter at the right edge, with an optional caption and extra line below it. With `free` it stands
     * at its default place; otherwise it asks {@link #rightCounter} for one and returns false when none is given.
     */
    public static boolean hitCounter(GuiGraphics g, String id, int w, int h, int hits, Component caption, Component extra, int rgb, int outline, int extraRgb, float pop, float alpha, boolean free) {
	// Returning true here means an invisible counter never reports that it lacks a place.
	if (alpha <= 0.004f) return true; // nothing to show is not something to wait for
	float cx = w - 40f;
	float cy = h * 0.42f + 8f;
	float[] at = free ? new float[] { cx, cy } : rightCounter(id, HIT_W, HIT_H, cx, cy);
	if (at == null) return false;

	float x = at[0], y = at[1] - 8f;
	title(g, Component.m_237113_(Integer.toString(hits)).m_130948_(style()), x, y, 2.4f, pop, rgb, outline, alpha, 60f);
	if (caption != null) label(g, caption, x, y + 17f, fit(caption, 0.8f, 62f), GOLD, outline, alpha);
	if (extra != null) label(g, extra, x, y + 26f, fit(extra, 0.7f, 62f), extraRgb, outline, alpha);
	return true;
    }

    /** A selectable plate with a side rail and a bottom rail; brighter, blinking and accented while `on`. */
    public static void choice(GuiGraphics g, int x, int y, int w, int h, boolean on, float a, float blink, int accent) {
	ChampionsMenuTheme.plate(g, x, y, w, h, 4, argb((on ? 0.93f : 0.82f) * a, on ? 0x253A49 : 0x131F2A));
	int rail = argb((on ? 0.75f + 0.25f * blink : 0.45f) * a, on ? accent : 0x425562);
	g.m_280509_(x + 3, y + h - 2, x + w - 5, y + h - 1, rail);
	g.m_280509_(x + 2, y + 4, x + 3, y + h - 4, rail);
	if (on) g.m_280509_(x + 5, y, x + Math.min(w - 5, 21), y + 1, argb(0.7f * a, accent));
    }

    /** The menus' themed panel. */
    public static void panel(GuiGraphics g, int x, int y, int w, int h, int accent, float a) {
	ChampionsMenuTheme.panel(g, x, y, w, h, accent, a);
    }

    // --- Geometry -----------------------------------------------------------------------------------------

    /** Packs an alpha (0-1) over an RGB color. */
    public static int argb(float a, int rgb) {
	// Example: a=0.5 gives 127, so (0.5, 0xFFFFFF) becomes 0x7FFFFFFF.
	return ((int) (Mth.m_14036_(a, 0f, 1f) * 255f) << 24) | (rgb & 0x00FFFFFF);
    }

    /** Filled axis-aligned rectangle. */
    public static void rect(GuiGraphics g, float x0, float y0, float x1, float y1, int c) {
	quad(g, x0, y0, c, x0, y1, c, x1, y1, c, x1, y0, c);
    }

    /** Filled ring of 28 segments. */
    public static void ring(GuiGraphics g, float cx, float cy, float r, float th, int c) {
	int n = 28;
	for (int i = 0; i < n; i++) {
	    double a0 = Math.PI * 2d * i / n;
	    double a1 = Math.PI * 2d * (i + 1) / n;
	    float c0 = (float) Math.cos(a0), s0 = (float) Math.sin(a0);
	    float c1 = (float) Math.cos(a1), s1 = (float) Math.sin(a1);
	    // The band is `th` thick and centered on radius r.
	    float ro = r + th / 2f, ri = r - th / 2f;
	    quad(g, cx + c0 * ri, cy + s0 * ri, c, cx + c0 * ro, cy + s0 * ro, c, cx + c1 * ro, cy + s1 * ro, c, cx + c1 * ri, cy + s1 * ri, c);
	}
    }

    /** Arc of a ring, between two fractions of the lap with 12 o'clock as zero. */
    public static void arc(GuiGraphics g, float cx, float cy, float r, float th, float from, float to, int c) {
	// Segment count grows with the arc's length: a quarter arc gives 28*0.25+1 = 8 segments, and
	// there are never fewer than 2.
	int n = Math.max(2, (int) (28 * Math.abs(to - from)) + 1);
	for (int i = 0; i < n; i++) {
	    // The -π/2 offset puts fraction 0 at the top. Because screen y grows downward, increasing
	    // fractions run clockwise.
	    double a0 = Math.PI * 2d * (from + (to - from) * i / n) - Math.PI / 2d;
	    double a1 = Math.PI * 2d * (from + (to - from) * (i + 1) / n) - Math.PI / 2d;
	    float c0 = (float) Math.cos(a0), s0 = (float) Math.sin(a0);
	    float c1 = (float) Math.cos(a1), s1 = (float) Math.sin(a1);
	    float ro = r + th / 2f, ri = r - th / 2f;
	    quad(g, cx + c0 * ri, cy + s0 * ri, c, cx + c0 * ro, cy + s0 * ro, c, cx + c1 * ro, cy + s1 * ro, c, cx + c1 * ri, cy + s1 * ri, c);
	}
    }

    /** Small triangle pointing up or down, starting at the tip. */
    public static void arrow(GuiGraphics g, float cx, float cy, float s, boolean up, int c) {
	// Triangles reuse quad() by repeating the last vertex as a degenerate fourth corner.
	if (up) quad(g, cx, cy - s, c, cx - s, cy + s * .6f, c, cx + s, cy + s * .6f, c, cx + s, cy + s * .6f, c);
	else quad(g, cx, cy + s, c, cx + s, cy - s * .6f, c, cx - s, cy - s * .6f, c, cx - s, cy - s * .6f, c);
    }

    /** Filled quad with per-vertex colors; the vertex order follows the winding so either orientation draws. */
    public static void quad(GuiGraphics g, float ax, float ay, int ca, float bx, float by, int cb, float cx, float cy, int cc, float dx, float dy, int cd) {
	// This is twice the quad's signed area. Zero or negative keeps the given vertex order, and
	// positive reverses it. For (0,0),(0,1),(1,1),(1,0) the terms are 0, -1, -1 and 0, giving -2,
	// so the vertices are sent as given.
	float area = (ax * by - bx * ay) + (bx * cy - cx * by) + (cx * dy - dx * cy) + (dx * ay - ax * dy);
	Matrix4f m = g.m_280168_().m_85850_().m_252922_();
	VertexConsumer vc = g.m_280091_().m_6299_(RenderType.m_285907_());
	if (area <= 0f) { vertex(vc, m, ax, ay, ca); vertex(vc, m, bx, by, cb); vertex(vc, m, cx, cy, cc); vertex(vc, m, dx, dy, cd); }
	else { vertex(vc, m, dx, dy, cd); vertex(vc, m, cx, cy, cc); vertex(vc, m, bx, by, cb); vertex(vc, m, ax, ay, ca); }
    }

    private static void vertex(VertexConsumer vc, Matrix4f m, float x, float y, int c) {
	// Colors are packed as ARGB and sent to the vertex as r, g, b, a.
	vc.m_252986_(m, x, y, 0f).m_6122_((c >> 16) & 0xFF, (c >> 8) & 0xFF, c & 0xFF, (c >>> 24) & 0xFF).m_5752_();
    }

    /** Darkens the screen's edges: a ring of quads fading from clear near the center to black at alpha `a` beyond the corners. */
    public static void vignette(GuiGraphics g, int w, int h, float a) {
	if (a <= 0.004f) return;
	int edge = argb(a, 0);
	int clear = 0;
	int n = 48;
	float cx = w / 2f, cy = h / 2f;
	float r0 = Math.min(w, h) * 0.35f;
	// At 320×240: r0 is 84, and r1 is 240 against a corner distance of 200, so the dark edge
	// covers the corners.
	float r1 = (float) Math.hypot(w, h) * 0.6f;
	for (int i = 0; i < n; i++) {
	    double a0 = Math.PI * 2d * i / n;
	    double a1 = Math.PI * 2d * (i + 1) / n;
	    float c0 = (float) Math.cos(a0), s0 = (float) Math.sin(a0);
	    float c1 = (float) Math.cos(a1), s1 = (float) Math.sin(a1);
	    quad(g, cx + c0 * r0, cy + s0 * r0, clear, cx + c0 * r1, cy + s0 * r1, edge, cx + c1 * r1, cy + s1 * r1, edge, cx + c1 * r0, cy + s1 * r0, clear);
	}
    }

    // --- Impact frame ---------------------------------------------------------------------------------------

    /** A white flash with black focal wedges converging on (cx, cy). */
    public static void impactFrame(GuiGraphics g, int w, int h, float cx, float cy) {
	if (!impactFramesOn()) return;

	// let the regular impact frames step aside for this one
	ImpactFramesHandler.yieldToFightFrame();

	rect(g, 0f, 0f, w, h, 0xFFFFFFFF);

	float far = (float) Math.hypot(w, h);
	float r0 = h * 0.06f; // a hole at the impact point
	for (int i = 0; i < 22; i++) {
	    double a0 = i / 22.0 * Math.PI * 2 + (i % 2) * 0.05; // not radially regular
	    double da = 0.05 + 0.06 * Math.abs(Math.sin(i * 3.7)); // varying wedge width
	    float px = cx + (float) Math.cos(a0) * r0, py = cy + (float) Math.sin(a0) * r0;
	    float ax = cx + (float) Math.cos(a0 - da) * far, ay = cy + (float) Math.sin(a0 - da) * far;
	    float bx = cx + (float) Math.cos(a0 + da) * far, by = cy + (float) Math.sin(a0 + da) * far;
	    // A triangle as a degenerate quad: tip near the hole, base beyond the screen's diagonal.
	    quad(g, px, py, 0xFF000000, ax, ay, 0xFF000000, bx, by, 0xFF000000, bx, by, 0xFF000000);
	}
    }

    /** Radial speed lines coming in from the screen's edges, white and semi-transparent. */
    public static void speedLines(GuiGraphics g, int w, int h, float a, float seed) {
	if (a <= 0.004f || !FightCamera.speedLinesOn()) return;

	float cx = w / 2f, cy = h / 2f;
	float far = (float) Math.hypot(w, h) * .6f;
	for (int i = 0; i < 26; i++) {
	    double ang = i / 26.0 * Math.PI * 2 + Math.sin(seed * 1.7 + i * 2.3) * .08;
	    float r0 = far * (.62f + .18f * (float) Math.abs(Math.sin(seed + i * 1.9))); // offset from the center
	    float r1 = far * 1.05f;
	    float cs = (float) Math.cos(ang), sn = (float) Math.sin(ang);
	    float d = .004f + .006f * (i % 3); // widens toward the edges
	    float ax = cx + cs * r0, ay = cy + sn * r0;
	    float bx = cx + (float) Math.cos(ang - d) * r1, by = cy + (float) Math.sin(ang - d) * r1;
	    float ex = cx + (float) Math.cos(ang + d) * r1, ey = cy + (float) Math.sin(ang + d) * r1;
	    // Alternates lines between 35% and 75% of `a`.
	    int c = argb(a * (.35f + .4f * (i % 2)), 0xFFFFFF);
	    quad(g, ax, ay, c, bx, by, c, ex, ey, c, ex, ey, c);
	}
    }

    /** Smoothstep over 0-1. */
    public static float smooth(float x) {
	x = Mth.m_14036_(x, 0f, 1f);
	// The ends have zero slope, so fades start and stop without a visible jump.
	return x * x * (3f - 2f * x);
    }
}

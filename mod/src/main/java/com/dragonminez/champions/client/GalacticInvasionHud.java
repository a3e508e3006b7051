/*
 * Client HUD for a galactic invasion event. `accept` parses JSON payloads into two cached static
 * objects: the event state, and a timed modifier badge. `render` draws them on every post-GUI
 * frame. The event panel takes one of three shapes: a result banner that lasts six seconds, a
 * single summary line when the player is in another dimension, or a full panel with distance,
 * arrow, title, clock, wave pips, a progress bar and optional boss and defense rows. `area`,
 * `width` and `height` size and place the panel centred under `PlanetInvasionHud`, and
 * `stackBottom` reports where the stack ends. The animated fractions ease toward their targets
 * using a frame delta derived from `lastFrame`, and they reset when the event id changes.
 */
package com.dragonminez.champions.client;

import com.dragonminez.champions.prestige.PrestigeBonuses;
import com.dragonminez.client.gui.character.util.ChampionsMenuTheme;
import com.dragonminez.client.gui.hud.TabListGate;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;
import net.minecraft.util.Mth;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.RenderGuiEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "dragonminez", value = Dist.CLIENT)
public final class GalacticInvasionHud {

    /**
     * `width()` clamps the panel between `MIN_W` and `MAX_W`. `height()` uses `BASE_H` for the
     * full panel plus one `ROW` per extra row, `LINE_H` for the one-line form and `RESULT_H` for
     * the result banner.
     */
    static final int MIN_W = 220;
    static final int MAX_W = 268;
    static final int ROW = 11;
    static final int BASE_H = 33;
    static final int LINE_H = 16;
    static final int RESULT_H = 20;
    static final int GAP = 2;
    static final int BADGE_H = 14;

    /**
     * ARGB accents: `BUFF` and `DEBUFF` colour both the modifier badge and the result banner.
     */
    static final int ACCENT = 0xFFB58CFF;
    static final int BUFF = 0xFF8FE3A0;
    static final int DEBUFF = 0xFFF07A7A;

    /**
     * Latest parsed payloads, written by `accept` and read every frame. `render` also clears
     * `event` once an expired result has been shown.
     */
    private static JsonObject event;
    private static JsonObject modifier;
    /**
     * `resultAt` marks when a result first appeared and `modifierAt` when the badge arrived, both
     * in wall-clock milliseconds. `lastFrame` is 0 until the first rendered frame.
     */
    private static long resultAt;
    private static long modifierAt;
    private static long lastFrame;

    /**
     * Displayed fractions in 0..1 that chase their targets each frame rather than jumping;
     * `presence` drives the fade and slide-in.
     */
    private static float wave;
    private static float boss;
    private static float defense;
    private static float presence;

    private GalacticInvasionHud() {
    }

    // Channel 1 carries the event modifier badge; any other channel carries the event state.
    public static void accept(int channel, String json) {
        if (channel == 1) {
            // A blank or malformed badge payload yields null, which hides the badge because
            // `badgeSeconds` then returns 0.
            modifier = parse(json);
            modifierAt = System.currentTimeMillis();
            return;
        }
        JsonObject next = parse(json);
        // A null here means the payload was blank or invalid, and it is treated as the event
        // ending.
        if (next == null) {
            // A finished event keeps showing its result until it times out.
            if (event != null && !event.has("result")) {
                event = null;
            }
            return;
        }
        // Ids are read through `str`, so two payloads that both lack an id count as the same
        // event. `boss` restarts at 1 so the boss bar drains from full.
        if (event == null || !str(event, "id").equals(str(next, "id"))) {
            // New event: reset the animated values.
            wave = 0.0F;
            boss = 1.0F;
            defense = 0.0F;
            presence = 0.0F;
        }
        // The timestamp is taken only on the transition into a result, so repeated result payloads
        // do not restart the six-second display.
        if (next.has("result") && (event == null || !event.has("result"))) {
            resultAt = System.currentTimeMillis();
        }
        event = next;
    }

    private static JsonObject parse(String json) {
        // A non-object root makes `getAsJsonObject` throw, which is caught together with syntax
        // errors, so every bad input returns null.
        if (json == null || json.isBlank()) {
            return null;
        }
        try {
            return JsonParser.parseString(json).getAsJsonObject();
        } catch (RuntimeException invalid) {
            return null;
        }
    }

    @SubscribeEvent
    public static void logout(ClientPlayerNetworkEvent.LoggingOut e) {
        // Clearing both payloads means nothing from the previous session is drawn after
        // reconnecting.
        event = null;
        modifier = null;
        PrestigeBonuses.clearClient();
    }

    private static boolean here(JsonObject s) {
        // False while no level is loaded; otherwise compares the current dimension id text with
        // the event's `"dimension"` field.
        Minecraft mc = Minecraft.m_91087_();
        return mc.f_91073_ != null
                && mc.f_91073_.m_46472_().m_135782_().toString().equals(str(s, "dimension"));
    }

    private static boolean bossRow(JsonObject s) {
        // The boss row is drawn only when a boss name is present and the payload carries no
        // `"bossBar"` key.
        return s.has("boss") && !s.has("bossBar");
    }

    private static boolean defenseRow(JsonObject s) {
        // Needs a `"capacity"` key and a strictly positive pressure; a pressure of 0 hides the
        // row.
        return s.has("capacity") && dbl(s, "pressure") > 0.0;
    }

    private static int height(JsonObject s) {
        if (s.has("result")) {
            return RESULT_H;
        }
        if (!here(s)) {
            return LINE_H;
        }
        // Example: a local event with both rows is 33 + 11 + 11 = 55 px tall.
        return BASE_H + (bossRow(s) ? ROW : 0) + (defenseRow(s) ? ROW : 0);
    }

    private static int width(JsonObject s) {
        Minecraft mc = Minecraft.m_91087_();
        Style style = Style.f_131099_.m_131150_(ChampionsMenuTheme.font());
        Font font = mc.f_91062_;

        int kind = font.m_92852_(Component.m_237115_(
                "dragonminez.galactic.hud.kind").m_130948_(style));
        int name = font.m_92852_(Component.m_237113_(title(s)).m_130948_(style));

        if (s.has("result")) {
            Component head = Component.m_237115_("dragonminez.galactic.hud.result.victory").m_130948_(style);
            // Example: a heading 60 px wide and a name 100 px wide give 190, which is raised to
            // the 220 minimum.
            return Math.max(MIN_W, Math.min(MAX_W, font.m_92852_(head) + name + 30));
        }
        if (!here(s)) {
            return MIN_W;
        }

        // Fixed padding totals 71 px around the kind label and the title; with a 40 px kind and a
        // 120 px title that gives 231, within the clamp.
        int content = 8 + kind + 5 + name + 6 + 44 + 8;
        return Math.max(MIN_W, Math.min(MAX_W, content));
    }

    private static boolean showing() {
        JsonObject s = event;
        // Visible while the event has no result, or for up to 6000 ms after `resultAt`.
        return s != null && (!s.has("result") || System.currentTimeMillis() - resultAt <= 6000L);
    }

    // Placed centred just below the planet invasion HUD, if that one is showing.
    public static OverlayPacking.Box area(int screenWidth) {
        if (!showing()) {
            return null;
        }
        OverlayPacking.Box planet = PlanetInvasionHud.area(screenWidth);
        // Without a planet HUD the box sits 4 px from the top; otherwise it sits `GAP` px below
        // the planet box.
        int y = planet == null ? 4 : planet.y() + planet.height() + GAP;
        int w = width(event);
        // Centred horizontally: a 427 px screen and a 220 px box give x = 103.
        return new OverlayPacking.Box((screenWidth - w) / 2, y, w, height(event));
    }

    public static int stackBottom(int screenWidth) {
        // Falls back to the planet box bottom, then to 0, so callers always get a usable y.
        OverlayPacking.Box mine = area(screenWidth);
        if (mine != null) {
            return mine.y() + mine.height();
        }
        OverlayPacking.Box planet = PlanetInvasionHud.area(screenWidth);
        return planet == null ? 0 : planet.y() + planet.height();
    }

    public static boolean badgeVisible() {
        return badgeSeconds() > 0L;
    }

    private static long badgeSeconds() {
        JsonObject m = modifier;
        if (m == null) {
            return 0L;
        }
        // Counts down locally from the received value. Example: remaining 90, received 30.5 s ago,
        // gives 90 − 30 = 60.
        return Math.max(0L, num(m, "remaining") - (System.currentTimeMillis() - modifierAt) / 1000L);
    }

    private static Component badgeText() {
        JsonObject m = modifier;
        long pct = m == null ? 0L : num(m, "percent");
        // Only a positive percent gets "+"; zero or negative values use the minus sign U+2212, so
        // 15 gives "+15%", −10 gives "−10%" and 0 gives "−0%".
        String sign = pct > 0L ? "+" + pct + "%" : "\u2212" + Math.abs(pct) + "%";
        return Component.m_237110_("dragonminez.galactic.badge", new Object[]{sign})
                .m_130946_(" \u00b7 " + clock(badgeSeconds()))
                .m_130948_(Style.f_131099_.m_131150_(ChampionsMenuTheme.font()));
    }

    public static int badgeWidth() {
        // Adds 16 px of padding around the text for the badge panel.
        return Minecraft.m_91087_().f_91062_.m_92852_(badgeText()) + 16;
    }

    public static int badgeHeight() {
        return BADGE_H;
    }

    @SubscribeEvent
    public static void render(RenderGuiEvent.Post e) {
        if (TabListGate.hidesHud()) {
            return;
        }
        Minecraft mc = Minecraft.m_91087_();
        // Skips drawing when there is no player or when either of the two checked option flags is
        // set.
        if (mc.f_91074_ == null || mc.f_91066_.f_92062_ || mc.f_91066_.f_92063_) {
            return;
        }

        long now = System.currentTimeMillis();
        // After a long gap (paused or tabbed out) replay the fade-in.
        boolean back = lastFrame != 0L && now - lastFrame > 500L;
        if (back) {
            presence = 0.0F;
        }
        // The first frame advances nothing, a resumed frame advances one sixtieth of a second, and
        // otherwise the real elapsed time is used, capped at 0.1 s. A 16 ms frame gives 0.016, and
        // a 300 ms frame gives 0.1.
        float dt = lastFrame == 0L ? 0.0F
                : back ? 1.0F / 60.0F : Math.min(0.1F, (now - lastFrame) / 1000.0F);
        lastFrame = now;

        GuiGraphics g = e.getGuiGraphics();
        int sw = e.getWindow().m_85445_();

        // The badge is drawn before any event check, so it can show without an active event.
        if (badgeVisible()) {
            badge(g, mc.f_91062_, sw);
        }

        JsonObject s = event;
        if (s == null) {
            return;
        }
        // Expiry happens here as well as in `showing`, which drops the stale result object instead
        // of keeping it forever.
        if (s.has("result") && now - resultAt > 6000L) {
            event = null;
            return;
        }

        OverlayPacking.Box box = area(sw);
        if (box == null) {
            return;
        }
        // `presence` fills at 4 per second, reaching 1 in 0.25 s. At `presence` 0.5 the eased
        // alpha is 0.875, and the y offset is round(−0.75) = −1, so the panel slides down from 6
        // px above.
        presence = Math.min(1.0F, presence + dt * 4.0F);
        float alpha = ease(presence);
        int x = box.x();
        int y = box.y() + Math.round((1.0F - alpha) * -6.0F);
        int W = box.width();
        Font font = mc.f_91062_;
        Style style = Style.f_131099_.m_131150_(ChampionsMenuTheme.font());

        if (s.has("result")) {
            result(g, font, style, s, x, y, W, alpha);
            return;
        }

        if (!here(s)) {
            line(g, font, style, s, x, y, W, alpha);
            return;
        }

        ChampionsMenuTheme.panel(g, x, y, W, box.height(), ACCENT, alpha);
        int kx = x + 8;
        int right = x + W - 8;

        Component kind = Component.m_237115_("dragonminez.galactic.hud.kind")
                .m_130948_(style);
        g.m_280614_(font, kind, kx, y + 5, ChampionsMenuTheme.alpha(ACCENT, alpha), false);

        // Offsets are measured to the block centre (+0.5). Height only counts when `"space"` is
        // present, so ground events use horizontal distance. Example: dx 3 and dz 4 give 5, which
        // reads as "here".
        double dx = num(s, "x") + 0.5 - mc.f_91074_.m_20185_();
        double dz = num(s, "z") + 0.5 - mc.f_91074_.m_20189_();
        double dy = s.has("space") ? num(s, "y") - mc.f_91074_.m_20186_() : 0.0;
        double dist = Math.sqrt(dx * dx + dy * dy + dz * dz);
        // Under 24 blocks shows the "here" label. From 1000 upward it shows kilometres to one
        // decimal, so 1500 gives "1.5km"; below that it shows rounded metres, so 250.4 gives
        // "250m".
        Component where = dist < 24.0
                ? Component.m_237115_("dragonminez.galactic.hud.here").m_130948_(style)
                : Component.m_237113_(dist >= 1000.0
                        ? String.format(Locale.ROOT, "%.1fkm", dist / 1000.0)
                        : Math.round(dist) + "m").m_130948_(style);
        int ww = font.m_92852_(where);
        // The arrow slot collapses to 0 when the player is close, which gives the title 10 px more
        // room.
        int arrowW = dist < 24.0 ? 0 : 10;
        g.m_280614_(font, where, right - ww, y + 5,
                ChampionsMenuTheme.alpha(0xFFEBC568, alpha), false);

        if (arrowW > 0) {
            // Bearing to the event relative to the player's facing.
            float yaw = (float) Math.toDegrees(Math.atan2(-dx, dz));
            arrow(g, right - ww - 6, y + 9, Mth.m_14177_(yaw - mc.f_91074_.m_146908_()),
                    ChampionsMenuTheme.alpha(0xFFEBC568, alpha));
        }

        // The title is truncated to the gap between the kind label and the distance/arrow block.
        int tx = kx + font.m_92852_(kind) + 5;
        g.m_280614_(font, ChampionsMenuTheme.fit(font,
                Component.m_237113_(title(s)).m_130948_(style), right - ww - arrowW - 6 - tx),
                tx, y + 5, ChampionsMenuTheme.alpha(0xFFE4EDF3, alpha), false);

        boolean breach = s.has("breachIn");
        // A breach countdown replaces `timeLeft` when present. The clock turns red under 30 s for
        // a breach and under 60 s otherwise.
        long left = breach ? num(s, "breachIn") : num(s, "timeLeft");
        Component clock = Component.m_237113_(clock(left)).m_130948_(style);
        int cw = font.m_92852_(clock);
        g.m_280614_(font, clock, right - cw, y + 16,
                ChampionsMenuTheme.alpha(left < (breach ? 30 : 60) ? 0xFFE8857C : 0xFF8C9DAC, alpha), false);

        int waves = (int) num(s, "waves");
        int pipsRight = right - cw - 6;
        PlanetInvasionHud.pips(g, pipsRight, y + 19, (int) num(s, "wave"), waves, ACCENT, alpha);

        Component phase = phase(s);
        // The phase text is limited to the space left of the pips, reserving 6 px per wave plus a
        // 4 px gap.
        g.m_280614_(font, ChampionsMenuTheme.fit(font,
                phase.m_6881_().m_130948_(style), pipsRight - waves * 6 - 4 - kx),
                kx, y + 16, ChampionsMenuTheme.alpha(0xFF8C9DAC, alpha), false);

        // `total` is at least 1 to avoid division by zero. During `WAVE` or `PAUSE` the target is
        // the fraction already killed, so 30 alive of 120 gives 0.75; other phases aim at 0.
        int total = (int) Math.max(1L, num(s, "waveTotal"));
        float target = (("WAVE".equals(str(s, "phase")) || "PAUSE".equals(str(s, "phase")))
                ? 1.0F - Math.min(1.0F, (float) num(s, "alive") / total) : 0.0F);
        // Exponential approach: at 60 fps each frame closes 10% of the remaining gap.
        wave += (target - wave) * Math.min(1.0F, dt * 6.0F);
        bar(g, kx, y + 27, W - 16, 3, wave, 0xFF94CFE2, alpha, false, now);
        int row = y + BASE_H - 1;

        if (bossRow(s)) {
            float bt = (float) dbl(s, "bossHealth");
            // `bossHealth` is eased the same way; out-of-range values are clamped only when `bar`
            // computes the fill width.
            boss += (bt - boss) * Math.min(1.0F, dt * 5.0F);
            int bw = 92;
            g.m_280614_(font, ChampionsMenuTheme.fit(font,
                    Component.m_237113_(str(s, "boss")).m_130948_(style), W - 16 - bw - 6),
                    kx, row, ChampionsMenuTheme.alpha(0xFFFF9C8C, alpha), false);
            bar(g, right - bw, row + 2, bw, 4, boss, 0xFFE0524A, alpha, false, now);
            row += ROW;
        }

        if (defenseRow(s)) {
            // Pressure is divided by capacity, with capacity at least 1, and capped at 1. For
            // example, 35/50 = 0.7, which is not danger because the threshold is strictly above
            // 0.7.
            float bt = (float) Math.min(1.0, dbl(s, "pressure") / Math.max(1.0, dbl(s, "capacity")));
            defense += (bt - defense) * Math.min(1.0F, dt * 5.0F);
            boolean danger = defense > 0.7F;
            Component label = Component.m_237115_("dragonminez.galactic.hud.objective")
                    .m_130948_(style);
            g.m_280614_(font, label, kx, row,
                    ChampionsMenuTheme.alpha(danger ? 0xFFE8857C : 0xFF8C9DAC, alpha), false);
            int lx = kx + font.m_92852_(label) + 5;
            // The bar colour blends from gold to red as `defense` rises, and it pulses once in
            // danger.
            bar(g, lx, row + 2, right - lx, 4, defense,
                    ChampionsMenuTheme.mix(0xFFEBC568, 0xFFE0524A, defense), alpha, danger, now);
        }
    }

    private static void line(GuiGraphics g, Font font, Style style, JsonObject s,
                             int x, int y, int W, float alpha) {
        // The one-line form is drawn at 92% of the fade alpha.
        ChampionsMenuTheme.panel(g, x, y, W, LINE_H, ACCENT, alpha * 0.92F);
        Component kind = Component.m_237115_("dragonminez.galactic.hud.kind").m_130948_(style);
        // `PREPARE` and `INTRO` show the phase timer in gold; every other phase shows `timeLeft`
        // in grey.
        boolean prepare = "PREPARE".equals(str(s, "phase")) || "INTRO".equals(str(s, "phase"));
        Component time = Component.m_237113_(prepare ? clock(num(s, "timer")) : clock(num(s, "timeLeft")))
                .m_130948_(style);
        Component place = Component.m_237113_(" \u00b7 " + place(s)).m_130948_(style);
        int kx = x + 8;
        int right = x + W - 8;
        g.m_280614_(font, kind, kx, y + 4, ChampionsMenuTheme.alpha(ACCENT, alpha), false);
        int tw = font.m_92852_(time);
        g.m_280614_(font, time, right - tw, y + 4,
                ChampionsMenuTheme.alpha(prepare ? 0xFFEBC568 : 0xFF8C9DAC, alpha), false);
        // No gap is added after `kind` because the place text begins with " · ".
        int px = kx + font.m_92852_(kind);
        g.m_280614_(font, ChampionsMenuTheme.fit(font, place, right - tw - 6 - px),
                px, y + 4, ChampionsMenuTheme.alpha(0xFFE4EDF3, alpha), false);
    }

    private static void result(GuiGraphics g, Font font, Style style, JsonObject s,
                               int x, int y, int W, float alpha) {
        String r = str(s, "result");
        boolean win = r.equals("victory");
        // Any unrecognised result string uses the cancelled text. The accent below is grey only
        // for the literal "cancelled", so such a string is drawn with the `DEBUFF` colour.
        String key = switch (r) {
            case "victory" -> "dragonminez.galactic.hud.result.victory";
            case "defeat" -> "dragonminez.galactic.hud.result.defeat";
            case "timeout" -> "dragonminez.galactic.hud.result.timeout";
            case "breach" -> "dragonminez.galactic.hud.result.breach";
            default -> "dragonminez.galactic.hud.result.cancelled";
        };
        int accent = win ? BUFF : r.equals("cancelled") ? 0xFF8C9DAC : DEBUFF;

        // Fades out over the last 600 ms of the 6 s result display.
        float a = alpha * Math.max(0.0F, Math.min(1.0F, (6000L - (System.currentTimeMillis() - resultAt)) / 600.0F));
        ChampionsMenuTheme.panel(g, x, y, W, RESULT_H, accent, a);

        Component head = Component.m_237115_(key).m_130948_(style);
        Component sub;
        if (win || r.equals("cancelled")) {
            sub = Component.m_237113_(" \u00b7 " + title(s)).m_130948_(style);
        } else {
            // Mitigation is a fraction scaled to a percent, so 0.42 shows 42.
            long mit = Math.round(dbl(s, "mitigation") * 100.0);
            sub = Component.m_237113_(" \u00b7 ")
                    .m_7220_(Component.m_237110_("dragonminez.galactic.hud.mitigated", new Object[]{mit}))
                    .m_130948_(style);
        }
        int hw = font.m_92852_(head);
        int room = W - 16;
        // The suffix is truncated to whatever the heading leaves, and the combined heading plus
        // suffix is centred inside the panel.
        Component fitted = ChampionsMenuTheme.fit(font, sub, Math.max(0, room - hw));
        int lx = x + (W - Math.min(room, hw + font.m_92852_(fitted))) / 2;
        g.m_280614_(font, head, lx, y + 6, ChampionsMenuTheme.alpha(accent, a), false);
        g.m_280614_(font, fitted, lx + hw, y + 6,
                ChampionsMenuTheme.alpha(0xFF8C9DAC, a), false);
    }

    private static void badge(GuiGraphics g, Font font, int sw) {
        int w = badgeWidth();
        // Reuses a slot already registered under "galactic_badge"; otherwise it requests one at
        // the top right, 8 px from the edge. A null slot skips drawing.
        OverlayPacking.Box slot = ChampionsOverlayFrame.slot("galactic_badge");
        if (slot == null) {
            slot = ChampionsOverlayFrame.placeLate("galactic_badge",
                    w, BADGE_H, sw - w - 8, 8);
        }
        if (slot == null) {
            return;
        }
        // Only a positive percent uses the buff colour. The badge is always drawn at full opacity,
        // with no fade.
        boolean buff = num(modifier, "percent") > 0L;
        int accent = buff ? BUFF : DEBUFF;
        ChampionsMenuTheme.panel(g, slot.x(), slot.y(), slot.width(), BADGE_H, accent, 1.0F);
        Component text = badgeText();
        g.m_280614_(font, text, slot.x() + (slot.width() - font.m_92852_(text)) / 2,
                slot.y() + 3, accent, false);
    }

    private static Component phase(JsonObject s) {
        // `"space"` switches `PREPARE` and `LANDING` to the wait and rift texts. Any phase not
        // listed, including `WAVE`, shows wave, waves and alive counts.
        return switch (str(s, "phase")) {
            case "PREPARE" -> Component.m_237110_(
                    s.has("space") ? "dragonminez.galactic.hud.wait"
                            : "dragonminez.galactic.hud.prepare", new Object[]{num(s, "timer")});
            case "INTRO" -> Component.m_237115_("dragonminez.galactic.hud.intro");
            case "LANDING" -> Component.m_237115_(s.has("space")
                    ? "dragonminez.galactic.hud.rift" : "dragonminez.galactic.hud.landing");
            case "PAUSE" -> Component.m_237110_(
                    "dragonminez.galactic.hud.pause", new Object[]{num(s, "timer")});
            default -> Component.m_237110_("dragonminez.galactic.hud.wave",
                    new Object[]{num(s, "wave"), num(s, "waves"), num(s, "alive")});
        };
    }

    private static void arrow(GuiGraphics g, int cx, int cy, float degrees, int color) {
        // The pose is moved to the arrow centre and rotated before the fills, so the fixed
        // rectangles turn with the bearing.
        PoseStack pose = g.m_280168_();
        pose.m_85836_();
        pose.m_252880_(cx, cy, 0.0F);
        pose.m_252781_(Axis.f_252403_.m_252977_(degrees));
        // A stem from y −2 to 4 is topped by bars that narrow from 6 px to 2 px toward negative y,
        // so at 0 degrees the arrow points up the screen.
        g.m_280509_(-1, -2, 1, 4, color);
        g.m_280509_(-3, -2, 3, -1, color);
        g.m_280509_(-2, -3, 2, -2, color);
        g.m_280509_(-1, -4, 1, -3, color);
        pose.m_85849_();
    }

    private static void bar(GuiGraphics g, int x, int y, int w, int h,
                            float fill, int color, float alpha, boolean throb, long now) {
        // A dark track is drawn first, then the fill width is rounded from the clamped fraction; a
        // 92 px bar at 0.5 fills 46 px. A zero-width fill draws only the track.
        ChampionsMenuTheme.plate(g, x, y, w, h, 1, ChampionsMenuTheme.alpha(0x22323F, alpha));
        int f = Math.round(w * Math.max(0.0F, Math.min(1.0F, fill)));
        if (f <= 0) {
            return;
        }
        // The pulse swings between 0.5 and 1.0 of the alpha, with a period of about 565 ms (2π ×
        // 90 ms).
        float glow = throb ? 0.75F + 0.25F * (float) Math.sin(now / 90.0) : 1.0F;
        ChampionsMenuTheme.plate(g, x, y, f, h, 1, ChampionsMenuTheme.alpha(color, alpha * glow));
        // A 1 px highlight along the top edge of the filled part.
        g.m_280509_(x, y, x + f, y + 1, ChampionsMenuTheme.alpha(0xFFFFFF, 0.22F * alpha));
    }

    static String place(JsonObject s) {
        // An orbit label is used when both `"space"` and `"bodyName"` exist. Otherwise a
        // `"ground"` value maps "namek" to Namek and anything else to the overworld, and the last
        // fallback is the event dimension.
        if (s.has("space") && s.has("bodyName")) {
            return Component.m_237110_("dragonminez.galactic.world.orbit",
                    new Object[]{Component.m_237115_(str(s, "bodyName"))}).getString();
        }
        if (s.has("ground")) {
            return world("namek".equals(str(s, "ground"))
                    ? "dragonminez:namek" : "minecraft:overworld");
        }
        return world(str(s, "dimension"));
    }

    static String world(String dimension) {
        return switch (dimension) {
            case "minecraft:overworld" -> Component
                    .m_237115_("dragonminez.galactic.world.overworld").getString();
            case "dragonminez:namek" -> Component
                    .m_237115_("dragonminez.galactic.world.namek").getString();
            case "dragonminez:space" -> Component
                    .m_237115_("dragonminez.galactic.world.space").getString();
            // Unknown ids lose their namespace, so "foo:bar" becomes "bar"; text without a colon
            // is returned unchanged.
            default -> dimension.contains(":")
                    ? dimension.substring(dimension.indexOf(':') + 1) : dimension;
        };
    }

    private static String clock(long seconds) {
        // Negative input clamps to 0. An hour or more shows hours and minutes, so 3725 gives
        // "1h02"; otherwise 125 gives "2:05".
        seconds = Math.max(0L, seconds);
        if (seconds >= 3600L) {
            return String.format(Locale.ROOT, "%dh%02d", seconds / 3600L, (seconds % 3600L) / 60L);
        }
        return String.format(Locale.ROOT, "%d:%02d", seconds / 60L, seconds % 60L);
    }

    // Prefers a server-sent name in the client language, then English, then the (possibly "@"-keyed) title.
    private static String title(JsonObject s) {
        // The current language code is matched against the keys of the `"names"` object.
        String lang = Minecraft.m_91087_().m_91102_().m_264236_();
        if (s.has("names") && s.getAsJsonObject("names").has(lang)) {
            return s.getAsJsonObject("names").get(lang).getAsString();
        }
        if (s.has("names") && s.getAsJsonObject("names").has("en_us")) {
            return s.getAsJsonObject("names").get("en_us").getAsString();
        }
        String raw = str(s, "title");
        // A leading "@" marks the rest as a translation key; any other title is shown as-is.
        return raw.startsWith("@") ? Component.m_237115_(raw.substring(1)).getString() : raw;
    }

    private static float ease(float t) {
        t = Math.max(0.0F, Math.min(1.0F, t));
        // Cubic ease-out: 0.5 maps to 0.875, so the motion starts fast and settles.
        return 1.0F - (1.0F - t) * (1.0F - t) * (1.0F - t);
    }

    private static String str(JsonObject o, String k) {
        try {
            // A missing key makes `get` return null and the call throw, so absent or wrongly typed
            // fields read as "" here, and as 0 in `num` and `dbl`.
            return o.get(k).getAsString();
        } catch (RuntimeException e) {
            return "";
        }
    }

    private static long num(JsonObject o, String k) {
        try {
            return o.get(k).getAsLong();
        } catch (RuntimeException e) {
            return 0L;
        }
    }

    private static double dbl(JsonObject o, String k) {
        try {
            return o.get(k).getAsDouble();
        } catch (RuntimeException e) {
            return 0.0;
        }
    }
}

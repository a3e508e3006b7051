/*
 * Holds the latest invasion or ambush state as JSON and draws it each frame as a panel centred at
 * the top of the screen. Payloads come in through accept, which parses and stores them and
 * restarts the animations when the id changes. render reads that state, eases the bar values and
 * the entrance toward their targets using the time since the last frame, and draws a header, a
 * clock, wave pips, a progress bar and optional boss and core rows. Once a payload carries
 * "result", a short banner replaces the panel for 6000 ms after resultAt. After that, area returns
 * null and render clears the state. area reports the same box to the overlay stack, without the
 * entrance offset.
 */
package com.dragonminez.champions.client;

import com.dragonminez.client.gui.character.util.ChampionsMenuTheme;
import com.dragonminez.client.gui.hud.TabListGate;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.RenderGuiEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** HUD da invasão/emboscada, centrado no topo do ecrã. */
@Mod.EventBusSubscriber(value = Dist.CLIENT, modid = "dragonminez")
public final class PlanetInvasionHud {

    /**
     * W is the panel width, BASE_H is the height without optional rows, and each optional row adds
     * ROW. With both the boss and core rows shown, height() gives 33 + 11 + 11 = 55.
     */
    static final int W = 220, ROW = 11, BASE_H = 33, RESULT_H = 20;
    /**
     * area and render copy this into a local, so each call works on one object even if accept
     * replaces it meanwhile.
     */
    private static JsonObject state;
    /**
     * shownAt is stamped when a new id arrives. resultAt is stamped when a result first appears,
     * and it drives both the 6 s lifetime and the fade of the result banner.
     */
    private static long shownAt, resultAt;
    /**
     * Displayed values that chase their targets each frame. boss starts full at 1, and the others
     * start at 0. presence runs from 0 to 1 for the entrance.
     */
    private static float wave, boss, breach, presence;
    /**
     * Wall-clock ms of the previous rendered frame, or 0 before the first one.
     */
    private static long lastFrame;
    static final long RETURN_GAP_MS = 500L;

    private PlanetInvasionHud() {
    }

    /** Payload vazio limpa o estado, excepto um resultado, que se mantém sozinho. */
    public static void accept(String json) {
        // A blank payload keeps a result that is being shown, because that banner expires by its
        // own 6 s timer.
        if (json == null || json.isBlank()) {
            if (state != null && !state.has("result")) {
                state = null;
            }
            return;
        }
        try {
            JsonObject next = JsonParser.parseString(json).getAsJsonObject();
            // A first state or a different id resets the animations. A missing id reads as "", so
            // two payloads without ids count as the same invasion.
            if (state == null || !str(state, "id").equals(str(next, "id"))) {
                shownAt = System.currentTimeMillis();
                wave = 0f;
                boss = 1f;
                breach = 0f;
                presence = 0f;
            }
            // resultAt is stamped only on the change to a result, so repeated result payloads
            // don't restart the countdown.
            if (next.has("result") && (state == null || !state.has("result"))) {
                resultAt = System.currentTimeMillis();
            }
            state = next;
        } catch (RuntimeException invalid) {
            state = null;
        }
    }

    @SubscribeEvent
    public static void logout(ClientPlayerNetworkEvent.LoggingOut event) {
        // Clears the state on logout so the next session starts with no HUD. A result banner is
        // cleared too.
        state = null;
    }

    /**
     * The boss name row appears only when there is a "boss" field and no "bossBar" key.
     */
    private static boolean bossRow(JsonObject s) {
        return s.has("boss") && !s.has("bossBar");
    }

    private static boolean breachRow(JsonObject s) {
        // The core row needs a core target and positive pressure. A missing pressure reads as 0,
        // so the row is hidden.
        return "core".equals(str(s, "target")) && dbl(s, "pressure") > 0;
    }

    private static int height(JsonObject s) {
        if (s.has("result")) {
            return RESULT_H;
        }
        return BASE_H + (bossRow(s) ? ROW : 0) + (breachRow(s) ? ROW : 0);
    }

    /**
     * Caixa do HUD para a pilha de overlays, ou null se nada está activo. Sem animação na geometria.
     */
    public static OverlayPacking.Box area(int screenWidth) {
        JsonObject s = state;
        if (s == null) {
            return null;
        }
        // Uses the same 6000 ms limit as render, so the reported box disappears when the banner
        // does.
        if (s.has("result") && System.currentTimeMillis() - resultAt > 6000) {
            return null;
        }
        return new OverlayPacking.Box((screenWidth - W) / 2, 4, W, height(s));
    }

    @SubscribeEvent
    public static void render(RenderGuiEvent.Post event) {
        if (TabListGate.hidesHud()) {
            return;
        }
        Minecraft mc = Minecraft.m_91087_();
        JsonObject s = state;
        if (s == null || mc.f_91074_ == null || mc.f_91066_.f_92062_ || mc.f_91066_.f_92063_) {
            return;
        }
        long now = System.currentTimeMillis();
        // Um intervalo longo entre frames reinicia a entrada e limita o passo das barras.
        boolean back = lastFrame != 0 && now - lastFrame > RETURN_GAP_MS;
        if (back) {
            presence = 0f;
        }
        // dt is 0 on the first frame. After a gap longer than 500 ms it is a single 1/60 step,
        // with the entrance replayed. Otherwise it is capped at 0.1 s: 16 ms gives 0.016, and 300
        // ms gives 0.1.
        float dt = lastFrame == 0 ? 0f : back ? 1f / 60f : Math.min(0.1f, (now - lastFrame) / 1000f);
        lastFrame = now;

        boolean ended = s.has("result");
        if (ended && now - resultAt > 6000) {
            state = null;
            return;
        }
        // At 4 per second, presence reaches 1 about 0.25 s after it starts.
        presence = Math.min(1f, presence + dt * 4f);

        GuiGraphics g = event.getGuiGraphics();
        Font font = mc.f_91062_;
        Style style = Style.f_131099_.m_131150_(ChampionsMenuTheme.font());
        int sw = event.getWindow().m_85445_();
        int x = (sw - W) / 2;
        // Slides in from above: y goes from 4 - 8 = -4 at presence 0 to 4 at presence 1.
        int y = 4 + Math.round((1f - ease(presence)) * -8f);
        boolean core = "core".equals(str(s, "target"));
        int accent = core ? 0xFFE8857C : 0xFFEBC568;
        float alpha = ease(presence);

        if (ended) {
            result(g, font, style, s, x, y, alpha);
            return;
        }
        int h = height(s);
        ChampionsMenuTheme.panel(g, x, y, W, h, accent, alpha);
        int kx = x + 8;
        int right = x + W - 8;

        var kind = Component.m_237115_(core ? "dragonminez.invasion.hud.invasion" : "dragonminez.invasion.hud.ambush")
                .m_130948_(style);
        g.m_280614_(font, kind, kx, y + 5, ChampionsMenuTheme.alpha(accent, alpha), false);
        var lvl = Component.m_237110_("dragonminez.invasion.hud.level", num(s, "level")).m_130948_(style);
        // The title starts 5 px after the kind label and is fitted into the space up to 6 px
        // before the level text.
        int tx = kx + font.m_92852_(kind) + 5;
        g.m_280614_(font, ChampionsMenuTheme.fit(font, Component.m_237113_(title(s)).m_130948_(style),
                right - font.m_92852_(lvl) - 6 - tx), tx, y + 5, ChampionsMenuTheme.alpha(0xFFE4EDF3, alpha), false);
        g.m_280614_(font, lvl, right - font.m_92852_(lvl), y + 5, ChampionsMenuTheme.alpha(0xFFEBC568, alpha), false);

        long left = num(s, "timeLeft");
        // Seconds shown as m:ss, so 125 becomes "2:05". The clock turns red below 60 s.
        var clock = Component.m_237113_(String.format("%d:%02d", left / 60, left % 60)).m_130948_(style);
        int cw = font.m_92852_(clock);
        g.m_280614_(font, clock, right - cw, y + 16,
                ChampionsMenuTheme.alpha(left < 60 ? 0xFFE8857C : 0xFF8C9DAC, alpha), false);
        int waves = (int) num(s, "waves");
        // The pips sit right-aligned, ending 6 px to the left of the clock.
        int pipsR = right - cw - 6;
        pips(g, pipsR, y + 19, (int) num(s, "wave"), waves, accent, alpha);

        // Any phase other than PREPARE, LANDING or PAUSE shows the wave text with the wave, wave
        // count and alive count.
        Component phase = switch (str(s, "phase")) {
            case "PREPARE" -> Component.m_237110_("dragonminez.invasion.hud.prepare", num(s, "timer"));
            case "LANDING" -> Component.m_237115_("dragonminez.invasion.hud.landing");
            case "PAUSE" -> Component.m_237110_("dragonminez.invasion.hud.pause", num(s, "timer"));
            default -> Component.m_237110_("dragonminez.invasion.hud.wave",
                    num(s, "wave"), num(s, "waves"), num(s, "alive"));
        };
        // The phase text must stop before the pips, which take waves*6 px left of pipsR, plus a 4
        // px gap.
        g.m_280614_(font, ChampionsMenuTheme.fit(font, phase.m_6881_().m_130948_(style),
                pipsR - waves * 6 - 4 - kx), kx, y + 16, ChampionsMenuTheme.alpha(0xFF8C9DAC, alpha), false);

        // waveTotal is at least 1, so the division never divides by zero. During WAVE or PAUSE the
        // target is the share already cleared: with 10 in total and 4 alive, it is 0.6. In other
        // phases it is 0.
        int total = (int) Math.max(1, num(s, "waveTotal"));
        float target = "WAVE".equals(str(s, "phase")) || "PAUSE".equals(str(s, "phase"))
                ? 1f - Math.min(1f, (float) num(s, "alive") / total) : 0f;
        // Moves the bar toward its target at a rate of 6 per second. The factor is clamped at 1,
        // so a large dt lands on the target instead of overshooting.
        wave += (target - wave) * Math.min(1f, dt * 6f);
        bar(g, kx, y + 27, W - 16, 3, wave, 0xFF94CFE2, alpha, false, now);

        // Optional rows start just under the base block, and each one shown pushes the next down
        // by ROW.
        int row = y + BASE_H - 1;
        if (bossRow(s)) {
            float bt = (float) dbl(s, "bossHealth");
            boss += (bt - boss) * Math.min(1f, dt * 5f);
            int bw = 92;
            g.m_280614_(font, ChampionsMenuTheme.fit(font, Component.m_237113_(str(s, "boss")).m_130948_(style),
                    W - 16 - bw - 6), kx, row, ChampionsMenuTheme.alpha(0xFFFF9C8C, alpha), false);
            bar(g, right - bw, row + 2, bw, 4, boss, 0xFFE0524A, alpha, false, now);
            row += ROW;
        }
        if (breachRow(s)) {
            // capacity is floored at 1. Pressure 30 with capacity 100 gives 0.3. Above 0.7 the
            // label turns red and the bar throbs.
            double cap = Math.max(1, dbl(s, "capacity"));
            float bt = (float) Math.min(1, dbl(s, "pressure") / cap);
            breach += (bt - breach) * Math.min(1f, dt * 5f);
            boolean danger = breach > 0.7f;
            var label = Component.m_237115_("dragonminez.invasion.hud.core").m_130948_(style);
            g.m_280614_(font, label, kx, row, ChampionsMenuTheme.alpha(danger ? 0xFFE8857C : 0xFF8C9DAC, alpha), false);
            int lx = kx + font.m_92852_(label) + 5;
            // The bar colour moves from gold toward red as the breach value grows.
            bar(g, lx, row + 2, right - lx, 4, breach, ChampionsMenuTheme.mix(0xFFEBC568, 0xFFE0524A, breach),
                    alpha, danger, now);
        }
    }

    /** Faixa breve de desfecho, que desvanece no fim. */
    private static void result(GuiGraphics g, Font font, Style style, JsonObject s, int x, int y, float alpha) {
        String r = str(s, "result");
        boolean win = r.equals("victory");
        boolean core = "core".equals(str(s, "target"));
        // Each result string picks its own key, but only victory and defeat have separate wording
        // for core and ambush. Unknown strings use the cancelled key.
        String key = switch (r) {
            case "victory" -> core ? "dragonminez.invasion.hud.result.victory"
                    : "dragonminez.invasion.hud.result.ambush_won";
            case "defeat" -> core ? "dragonminez.invasion.hud.result.defeat"
                    : "dragonminez.invasion.hud.result.fallen";
            case "abandoned" -> "dragonminez.invasion.hud.result.abandoned";
            case "timeout" -> "dragonminez.invasion.hud.result.timeout";
            default -> "dragonminez.invasion.hud.result.cancelled";
        };
        int accent = win ? 0xFF9BE3A4 : r.equals("cancelled") ? 0xFF8C9DAC : 0xFFE8857C;
        // fade stays at 1 until the last 600 ms of the 6 s window, then falls linearly. At 5700 ms
        // elapsed it is 300/600 = 0.5.
        float fade = Math.min(1f, (6000 - (System.currentTimeMillis() - resultAt)) / 600f);
        float a = alpha * Math.max(0f, fade);
        ChampionsMenuTheme.panel(g, x, y, W, RESULT_H, accent, a);
        var head = Component.m_237115_(key).m_130948_(style);
        var sub = Component.m_237113_(" · " + title(s)).m_130948_(style);
        int hw = font.m_92852_(head), room = W - 16;
        // The " · title" suffix is cut to the room left after the heading. The pair is then
        // centred with its width capped at room.
        var fitted = ChampionsMenuTheme.fit(font, sub, Math.max(0, room - hw));
        int total = hw + font.m_92852_(fitted);
        int lx = x + (W - Math.min(room, total)) / 2;
        g.m_280614_(font, head, lx, y + 6, ChampionsMenuTheme.alpha(accent, a), false);
        g.m_280614_(font, fitted, lx + hw, y + 6, ChampionsMenuTheme.alpha(0xFF8C9DAC, a), false);
    }

    private static void bar(GuiGraphics g, int x, int y, int w, int h, float fill, int color,
                            float alpha, boolean throb, long now) {
        ChampionsMenuTheme.plate(g, x, y, w, h, 1, ChampionsMenuTheme.alpha(0x22323F, alpha));
        // Fill is clamped to [0,1] before rounding, so with w = 92 and fill 0.5 the fill is 46 px.
        // At 0 only the track is drawn.
        int f = Math.round(w * Math.max(0f, Math.min(1f, fill)));
        if (f <= 0) {
            return;
        }
        // A throbbing bar moves its glow between 0.5 and 1.0 along sin(now/90).
        float glow = throb ? 0.75f + 0.25f * (float) Math.sin(now / 90.0) : 1f;
        ChampionsMenuTheme.plate(g, x, y, f, h, 1, ChampionsMenuTheme.alpha(color, alpha * glow));
        // Adds a 1 px highlight along the top edge of the filled part.
        g.m_280509_(x, y, x + f, y + 1, ChampionsMenuTheme.alpha(0xFFFFFF, 0.22f * alpha));
    }

    static void pips(GuiGraphics g, int right, int y, int wave, int waves, int accent, float alpha) {
        for (int i = 0; i < waves; i++) {
            // Pip i sits (waves - i)*6 px left of right, so the last pip starts 6 px before it.
            // Pips whose index is below wave use the accent colour.
            int px = right - (waves - i) * 6;
            int color = i < wave ? accent : 0xFF2B3E4C;
            ChampionsMenuTheme.plate(g, px, y - 1, 4, 3, 1, ChampionsMenuTheme.alpha(color, alpha));
        }
    }

    /**
     * Looks for a name in the current language code, then en_us, then the "title" field. A title
     * starting with "@" is treated as a translation key without the "@".
     */
    private static String title(JsonObject s) {
        String lang = Minecraft.m_91087_().m_91102_().m_264236_();
        if (s.has("names") && s.getAsJsonObject("names").has(lang)) {
            return s.getAsJsonObject("names").get(lang).getAsString();
        }
        if (s.has("names") && s.getAsJsonObject("names").has("en_us")) {
            return s.getAsJsonObject("names").get("en_us").getAsString();
        }
        String raw = str(s, "title");
        return raw.startsWith("@") ? Component.m_237115_(raw.substring(1)).getString() : raw;
    }

    /**
     * Cubic ease-out on t clamped to [0,1]. For example, 0.5 becomes 0.875.
     */
    private static float ease(float t) {
        t = Math.max(0f, Math.min(1f, t));
        return 1f - (1f - t) * (1f - t) * (1f - t);
    }

    /**
     * These readers turn a missing key or a wrong type into a default: "" for str, 0 for num and
     * dbl. Callers rely on these defaults instead of checking for keys.
     */
    private static String str(JsonObject o, String k) {
        try {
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
            return 0d;
        }
    }
}

package com.dragonminez.champions.client;

import com.dragonminez.champions.combat.DashClashTimelines;
import com.dragonminez.champions.fight.client.FightCamera;
import com.dragonminez.champions.fight.client.FightClock;
import com.dragonminez.champions.fight.client.FightScreen;
import com.dragonminez.client.gui.character.util.ChampionsMenuTheme;
import com.dragonminez.client.gui.hud.TabListGate;
import com.dragonminez.client.util.KeyBinds;
import com.dragonminez.common.config.ConfigManager;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import java.util.ArrayDeque;
import java.util.UUID;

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
 * Heads-up display for a dash clash, timed by the {@link DashClashTimelines} curves and the
 * {@link DashClashAnimationClient} fight phases.
 *
 * <p>The advantage bar and the live score are always drawn; the vignette, speed lines, flashes and
 * impact frames are gated by the cinematic screen effects setting. Presentation only — no game logic.
 */
@Mod.EventBusSubscriber(modid = "dragonminez", value = Dist.CLIENT)
public final class DashClashHud {

    private static int lastMine = -1;
    private static float lastPulseAt = -99f;
    /** Recent score-pulse times, for the floating "+1" trails. */
    private static final ArrayDeque<Float> PULSES = new ArrayDeque<>();

    private DashClashHud() {}

    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void pre(RenderGuiEvent.Pre event) {
        DashClashAnimationClient.Fight f = DashClashAnimationClient.localFight();
        if (f == null || f.ended()) return; // ending frames paint over the game GUI, in post()
        Minecraft mc = Minecraft.getInstance();
        if (mc.options.hideGui || mc.screen != null || cede()) return; // cedes to screens; HUD intact
        // While the clash runs the vanilla GUI is replaced by the clash HUD.
        event.setCanceled(true);
        draw(event.getGuiGraphics(), f);
    }

    /** Once the clash has ended, the clash HUD paints on top of the game GUI in {@link RenderGuiEvent.Post}. */
    @SubscribeEvent
    public static void post(RenderGuiEvent.Post event) {
        DashClashAnimationClient.Fight f = DashClashAnimationClient.localFight();
        if (f == null || !f.ended()) return;
        Minecraft mc = Minecraft.getInstance();
        // Unlike pre, post also yields to the debug overlay.
        if (mc.options.hideGui || mc.options.renderDebug
                || mc.screen != null || cede()) return;
        draw(event.getGuiGraphics(), f);
    }

    /** Yield to anything that hides the HUD (TAB list, cinematic). */
    private static boolean cede() {
        // If either gate throws or fails to link, the HUD draws anyway rather than breaking the
        // frame.
        try {
            return TabListGate.hidesHud()
                    || ChampionsCinematicClientState.isLocalHudHidden();
        } catch (RuntimeException | LinkageError e) {
            return false;
        }
    }

    // Last shown score for the current session; reset when a new clash session starts.
    private static int[] shown = {0, 0};
    private static UUID shownSession;

    private static int[] scores(DashClashAnimationClient.Fight f, int me) {
        float now = DashClashAnimationClient.now();
        // A new session id wipes the score, the pulse baseline and the trails, so nothing carries
        // over from the previous clash.
        if (!f.session.equals(shownSession)) {
            shownSession = f.session;
            shown = new int[]{0, 0};
            lastMine = -1;
            PULSES.clear();
        }
        // After the end the last shown score stays frozen.
        if (f.ended()) return shown;

        // Pushed values are ordered by role; orient them so "mine" is the local player's.
        int first = ChampionsCombatClientState.clashFirstValue();
        int second = ChampionsCombatClientState.clashSecondValue();
        int mine = me == 0 ? first : second;
        int his = me == 0 ? second : first;
        // If the pushed values drop to zero, keep showing the last known score.
        if (mine + his <= 0 && shown[0] + shown[1] != 0) {
            mine = shown[0];
            his = shown[1];
        } else {
            shown = new int[]{mine, his};
        }

        // A point gained pulses the marker, trails a "+1" and plays the pulse sound.
        if (lastMine >= 0 && mine > lastMine) {
            lastPulseAt = now;
            PULSES.addLast(now);
            Minecraft mc = Minecraft.getInstance();
            if (mc.level != null && mc.player != null) {
                DashClashAnimationClient.play(mc.level, mc.player.position(),
                        DashClashTimelines.SND_PULSE, 1f);
            }
        }
        // Drop pulses older than six seconds.
        while (!PULSES.isEmpty()
                && now - PULSES.peekFirst() > 6f) {
            PULSES.removeFirst();
        }
        lastMine = mine;
        return shown;
    }

    private static void draw(GuiGraphics g, DashClashAnimationClient.Fight f) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null) return;
        int me = f.roleOf(mc.player.getId());
        // A negative role means the local player is not one of the two fighters, so nothing is
        // drawn.
        if (me < 0) return;

        float t = DashClashAnimationClient.now();
        int w = g.guiWidth(), h = g.guiHeight();
        int[] s = scores(f, me);
        int mine = s[0], his = s[1];
        int lead = mine - his;                 // advantage > 0 means you lead

        boolean effects = ConfigManager.getUserConfig()
                .getCinematicScreenEffects();
        // Phases: the impact intro, the contest, then the finish.
        boolean impact = f.contestAt < 0f && f.resolveAt < 0f;
        boolean contest = !impact && f.resolveAt < 0f;
        boolean finish = f.resolveAt >= 0f;
        // Time since the current phase began.
        float u = impact ? t - f.startedAt
                : contest ? t - f.contestAt
                  : t - f.resolveAt - 2f;

        // Fade out after the clash has ended.
        float fade = f.ended()
                ? 1f - smooth((t - f.endAt - 2f) / 6f)
                : 1f;
        if (fade <= 0.004f) return;

        // ---- weight effects: from the contest on ----
        if (!impact && effects) {
            // The weight grows with the score gap, e.g. a lead of 2 gives 0.35 + 0.26 = 0.61
            // before fade.
            float k = (contest ? 0.35f + 0.13f * Math.abs(lead) : 0.6f) * fade;
            vignette(g, w, h, 0.6f * k);
            if (FightCamera.speedLinesOn())
                speedLines(g, w, h, t, k);
        }

        // ---- position-advantage bar + live score ----
        // During the intro the bar fades in after three seconds.
        float bar = impact ? smooth((u - 3f) / 5f) : fade;
        // Once ended, the bar is hidden while the top stack is occupied.
        if (f.ended() && FightScreen.topStackBottom(w) > 0)
            bar = 0f;
        // The bar is 46% of the GUI width, capped at 220, e.g. a width of 400 gives 184.
        int bw = Math.min((int) (w * 0.46f), 220);
        int bx = w / 2 - bw / 2;
        int by = 22;
        int bh = 7;
        // A lead of 5 or more pins the marker to the end of the bar, e.g. a lead of 2 puts it 40%
        // of the half-width right of centre.
        float j = Mth.clamp(lead / 5f, -1f, 1f);
        float jx = w / 2f + j * (bw / 2f);   // marker position follows the score lead
        if (bar > 0.01f) {
            // Slab: dark plate with chamfered corners.
            ChampionsMenuTheme.plate(g, bx - 3, by - 3, bw + 6, bh + 6, 4, argb(0.9f * bar, 0x101B27));
            // top-left catch light
            g.fill(bx + 2, by - 3, bx + Math.min(bw, 26), by - 2, argb(0.72f * bar, 0xFFD54A));
            // The fill is split at the marker, each side with its own gradient.
            clipped(g, bx, by, jx, by + bh, argb(bar, 0xFF9F1C), argb(bar, 0xFFE9A0), 2f, 0f);
            clipped(g, jx, by, bx + bw, by + bh, argb(bar, 0xFFB0A0), argb(bar, 0xD92F2F), 0f, 2f);
            // tick marks every 10%, the centre one left out
            for (int i = 1; i < 10; i++) {
                // The centre tick is skipped so the neutral point is left unmarked.
                if (i == 5) continue;
                rect(g, bx + bw * i / 10f - 0.25f, by, bx + bw * i / 10f + 0.25f, by + bh, argb(0.35f * bar, 0));
            }
            // position marker: a glowing diamond that swells briefly after each point gained
            float pop = Math.max(0, 1f - (t - lastPulseAt) / 3f);
            float pul = 1f + 0.25f * Mth.sin(t * 2.4f) + 0.5f * pop;
            diamond(g, jx, by + bh / 2f, 8f * pul, argb(0.35f * bar, 0xFFF0C8));
            diamond(g, jx, by + bh / 2f, 4.2f * pul, argb(bar, 0xFFFFFF));
            // labels above each end of the plate
            Component you = text("you"), opp = text("opponent");
            Font font = mc.font;
            label(g, you, bx + font.width(you) / 2f + 1, by - 8, 1f, 0xFFD57A, 0x1A1206, bar);
            label(g, opp, bx + bw - font.width(opp) / 2f - 1, by - 8, 1f, 0xFF9A8A, 0x1A0806, bar);
            // scores beside their ends of the bar
            FightScreen.title(g, Component.literal(Integer.toString(mine)).withStyle(style()),
                    bx - 16, by + 4, 1.75f, 1f + 0.5f * pop, 0xFFE9A0, 0x3A2408, bar, 30.0f);
            label(g, Component.literal(Integer.toString(his)).withStyle(style()),
                    bx + bw + 14, by + 4, 1.25f, 0xFFC4B8, 0x3A0C08, bar * 0.9f);
        }

        // ---- the key prompt ----
        if (contest) {
            float pop = 1f + 0.4f * Math.max(0, 1f - (t - lastPulseAt) / 3f);
            float cx = w / 2f, cy = 54f;
            float k = 10f * pop;
            // widen with the key name ("mouse2", "left shift"…)
            Component tecla = Component.literal(KeyBinds.SUPER_DASH.getTranslatedKeyMessage().getString())
                    .withStyle(style());
            // The half-width never drops below 10, so a one-character key name still gets a full
            // plate.
            float kw = Math.max(10f, (mc.font.width(tecla) * 1.4f + 8f) / 2f) * pop;
            keyPlate(g, cx - kw, cy - k, cx + kw, cy + k, Math.max(2f, k * 0.35f));
            label(g, tecla, cx, cy + 0.5f, 1.4f * pop, 0xFFE9A0, -1, 1f);
            // pulsing hint label
            label(g, text("mash"), cx, cy + 20f, 1f, 0xFFFFFF, 0, 0.55f + 0.45f * Math.abs(Mth.sin(t * 0.8f)));
            // each pulse trails a "+1" from the prompt toward the advantage marker
            for (float at : PULSES) {
                float v = t - at;
                if (v < 0 || v >= 6f) continue;
                float q = smooth(v / 6f);
                // Each trail eases from just right of the prompt to the marker at y 32, and starts
                // fading after three seconds.
                label(g, Component.literal("+1").withStyle(style()),
                        cx + 14f + ((jx - cx) - 14f) * q, cy - 8f - (cy - 8f - 32f) * q,
                        1f, 0xFFE9A0, 0x3A2408, 1f - smooth((v - 3f) / 3f));
            }
        }

        // ---- effects: flash wash + the impact frame ----
        if (effects) {
            // finish 1 and 2 pick their own timelines; any other value falls back to the tie set.
            float[][] frames = impact ? DashClashTimelines.FRAME_IMPACT
                    : finish ? (f.finish == 1 ? DashClashTimelines.FRAME_A
                    : f.finish == 2 ? DashClashTimelines.FRAME_B
                    : DashClashTimelines.FRAME_TIE) : null;
            float[][] flashes = impact ? DashClashTimelines.FLASH_IMPACT
                    : finish ? (f.finish == 1 ? DashClashTimelines.FLASH_A
                    : f.finish == 2 ? DashClashTimelines.FLASH_B
                    : DashClashTimelines.FLASH_TIE) : null;
            if (flashes != null) {
                float cl = ChampionsFlash.wash(
                        DashClashCamera.track(flashes, u));
                if (cl > 0.002f) rect(g, 0, 0, w, h, argb(cl, 0xFFFAEC));
            }
            if (frames != null) {
                float strong = DashClashCamera.track(frames, u);
                if (strong > 0f)
                    FightScreen.impactFrame(g, w, h, w / 2f, h * 0.46f);
            }
        }

        // ---- the intro's headline ("clash") ----
        if (impact && u < 10f) {
            float k = 1f + 0.7f * Math.max(0, 1f - u / 2.5f);
            carimbo(g, text("clash"), w / 2f, h * 0.28f, 3.5f, k, 0xFFF3C0, 0x3A1C06,
                    (1f - smooth((u - 7f) / 3f))
                            * manchete(f.startedAt, t), -0.05f, w);
        }

        // ---- finishing headline, timed per finish kind ----
        if (finish) {
            // A tie also shows its headline to both players, while in a decided finish only the
            // winner sees one.
            boolean tie = f.finish == 0 || f.winner < 0;
            boolean won = tie || f.winner == me;
            String key = tie ? "tie"
                    : f.finish == 1 ? "guard_break" : "counter";
            // Per-kind delay in seconds after the finish phase begins before the headline appears.
            float at = tie ? 7f
                    : f.finish == 1 ? 4f
                    : 9f;
            float v = u - at;
            if (won && v >= 0f) {
                float k = 1f + 0.6f * Math.max(0, 1f - v / 2.5f);
                float y = FightScreen
                        .headlineY(mancheteAt(f.resolveAt + 2f + at, t),
                                w, h, h * 0.27f, 2.5f, 0f);
                carimbo(g, text(key), w / 2f, y, 2.5f, k,
                        tie ? 0xD8ECFF : 0xFFF3C0, tie ? 0x0A1A2C : 0x3A1C06, fade
                                * manchete(f.resolveAt + 2f + at, t),
                        -0.04f, w);
            }
        }
        // The quads go into the GUI buffer source, so they are flushed here to be drawn with this
        // frame's GUI.
        g.flush();
    }

    private static Style style() {
        return Style.EMPTY.withFont(ChampionsMenuTheme.font());
    }

    private static Component text(String key) {
        return Component.translatable("gui.dragonminez.clash." + key).withStyle(style());
    }

    /** Centered, scaled text; a dark offset stencil around it serves as the outline (skipped when outline < 0). */
    private static void label(GuiGraphics g, Component c, float x, float y, float k, int rgb, int outline, float alpha) {
        // Below an alpha byte of 4 the text is practically invisible, so it is not drawn.
        int a = (int) (Mth.clamp(alpha, 0f, 1f) * 255f);
        if (a < 4) return;
        Font font = Minecraft.getInstance().font;
        g.pose().pushPose();
        g.pose().translate(x, y, 0);
        g.pose().scale(k, k, 1f);
        int x0 = -font.width(c) / 2, y0 = -4; // 8px glyph height → centers on the anchor
        if (outline >= 0) {
            // The outline shares the text's alpha and is stamped at all eight one-pixel
            // neighbours.
            int o = (a << 24) | (outline & 0xFFFFFF);
            for (int dx = -1; dx <= 1; dx++)
                for (int dy = -1; dy <= 1; dy++)
                    if (dx != 0 || dy != 0) g.drawString(font, c, x0 + dx, y0 + dy, o, false);
        }
        g.drawString(font, c, x0, y0, (a << 24) | (rgb & 0xFFFFFF), false);
        g.pose().popPose();
    }

    private static void stamp(GuiGraphics g, Component c, float x, float y, float k, int rgb, int outline, float alpha, float turn) {
        g.pose().pushPose();
        g.pose().translate(x, y, 0);
        g.pose().mulPose(Axis.ZP.rotation(turn));
        label(g, c, 0, 0, k, rgb, outline, alpha);
        g.pose().popPose();
    }

    /** A rotated headline title centered on (x, y). */
    private static void carimbo(GuiGraphics g, Component c, float x, float y, float k, float punch,
                                int rgb, int outline, float alpha, float turn, int w) {
        if (alpha <= 0.01f) return;
        g.pose().pushPose();
        g.pose().translate(x, y, 0);
        g.pose().mulPose(Axis.ZP.rotation(turn));
        FightScreen.title(g, c,
                0, 0, k, punch, rgb, outline, alpha, w * 0.8f);
        g.pose().popPose();
    }

    /** Registers a headline at the given time (moved onto the fight clock) and returns its alpha. */
    private static float manchete(float at, float t) {
        float agora = FightClock.now();
        // Moves the time from the animation clock onto the fight clock by a whole number of
        // seconds, e.g. agora 105.3 and t 3.1 give an offset of 102, so the headline is keyed at
        // at + 102.
        float s = at + Math.round(agora - t);
        // Called every frame the headline is drawn, so the headline is registered again on each
        // call.
        FightScreen.headline(s);
        return FightScreen.headlineAlpha(s, agora);
    }

    /** Read-only twin of {@link #manchete}: only converts the time onto the fight clock. */
    private static float mancheteAt(float at, float t) {
        // Uses the same rounding as manchete, so both give the same key for one headline, but
        // nothing is registered here.
        return at + Math.round(FightClock.now() - t);
    }

    // ---------- drawing primitives ----------

    private static int argb(float a, int rgb) {
        // Alpha is clamped to 0..1 before scaling, e.g. 0.5 gives 127 in the top byte and 1.4
        // gives 255.
        return (int) (Mth.clamp(a, 0f, 1f) * 255f) << 24 | (rgb & 0xFFFFFF);
    }

    private static void rect(GuiGraphics g, float x0, float y0, float x1, float y1, int c) {
        quad(g, x0, y0, c, x0, y1, c, x1, y1, c, x1, y0, c);
    }

    private static void gradientH(GuiGraphics g, float x0, float y0, float x1, float y1, int left, int right) {
        if (x1 <= x0) return;
        quad(g, x0, y0, left, x0, y1, left, x1, y1, right, x1, y0, right);
    }

    /** Horizontal gradient quad with optionally cut corners; colors are interpolated at the cuts. */
    private static void clipped(GuiGraphics g, float x0, float y0, float x1, float y1,
                                int left, int right, float cutLeft, float cutRight) {
        if (x1 - x0 <= 0.01f) return;
        // corner cuts are limited to half the width
        float l = Math.min(cutLeft, (x1 - x0) / 2f), r = Math.min(cutRight, (x1 - x0) / 2f);
        // Colours at the cut edges are interpolated, so the gradient stays continuous across the
        // chamfer. With a width of 20 and a cut of 2, cl sits 10% of the way from left to right.
        int cl = lerp(left, right, l / (x1 - x0)), cr = lerp(left, right, 1f - r / (x1 - x0));
        quad(g, x0 + l, y0, cl, x0 + l, y1, cl, x1 - r, y1, cr, x1 - r, y0, cr);
        if (l > 0) quad(g, x0, y0 + l, left, x0, y1, left, x0 + l, y1, cl, x0 + l, y0, cl);
        if (r > 0) quad(g, x1 - r, y0, cr, x1 - r, y1, cr, x1, y1 - r, right, x1, y0, right);
    }

    /** The key prompt's plate: dark chamfered face with gold hairlines. */
    private static void keyPlate(GuiGraphics g, float x0, float y0, float x1, float y1, float cut) {
        int face = argb(0.9f, 0x101B27), gold = argb(1f, 0xFFD54A);
        quad(g, x0 + cut, y0, face, x0, y0 + cut, face, x0, y1, face, x1 - cut, y1, face);
        quad(g, x0 + cut, y0, face, x1 - cut, y1, face, x1, y1 - cut, face, x1, y0, face);
        rect(g, x0 + cut, y0, x1 - cut * 0.3f, y0 + 1.2f, gold);
        rect(g, x0, y0 + cut, x0 + 1.2f, y1 - cut * 0.3f, gold);
        rect(g, x0 + cut * 0.6f, y1 - 1.2f, x1 - cut, y1, argb(0.55f, 0xFFD54A));
    }

    private static int lerp(int a, int b, float t) {
        t = Mth.clamp(t, 0f, 1f);
        // Alpha is read with an unsigned shift so opaque colours are not sign-extended. t is
        // clamped first, so the result never leaves the two inputs' range.
        int ca = Math.round((a >>> 24) * (1 - t) + (b >>> 24) * t), cr = Math.round(((a >> 16) & 0xFF) * (1 - t) + ((b >> 16) & 0xFF) * t);
        int cg = Math.round(((a >> 8) & 0xFF) * (1 - t) + ((b >> 8) & 0xFF) * t), cb = Math.round((a & 0xFF) * (1 - t) + (b & 0xFF) * t);
        return ca << 24 | cr << 16 | cg << 8 | cb;
    }

    /** 45°-rotated square: the advantage marker. */
    private static void diamond(GuiGraphics g, float cx, float cy, float r, int c) {
        quad(g, cx, cy - r, c, cx - r, cy, c, cx, cy + r, c, cx + r, cy, c);
    }

    private static void quad(GuiGraphics g, float ax, float ay, int ca, float bx, float by, int cb,
                             float cx, float cy, int cc, float dx, float dy, int cd) {
        // Emit the vertices in a fixed winding (signed area ≤ 0) so culling never drops the quad.
        float area = ax * by - bx * ay + bx * cy - cx * by + cx * dy - dx * cy + dx * ay - ax * dy;
        Matrix4f m = g.pose().last().pose();
        VertexConsumer vc = g.bufferSource().getBuffer(RenderType.gui());
        // The vertex order is kept when the signed area is zero or negative and reversed
        // otherwise, so every quad reaches the buffer with the same winding whichever way its
        // corners were listed.
        if (area <= 0f) {
            vertex(vc, m, ax, ay, ca); vertex(vc, m, bx, by, cb); vertex(vc, m, cx, cy, cc); vertex(vc, m, dx, dy, cd);
        } else {
            vertex(vc, m, dx, dy, cd); vertex(vc, m, cx, cy, cc); vertex(vc, m, bx, by, cb); vertex(vc, m, ax, ay, ca);
        }
    }

    private static void vertex(VertexConsumer vc, Matrix4f m, float x, float y, int c) {
        vc.vertex(m, x, y, 0).color((c >> 16) & 0xFF, (c >> 8) & 0xFF, c & 0xFF, c >>> 24).endVertex();
    }

    private static void vignette(GuiGraphics g, int w, int h, float a) {
        FightScreen.vignette(g, w, h, a);
    }

    private static void speedLines(GuiGraphics g, int w, int h, float t, float k) {
        // Speed rays streaming outward from the screen center, re-rolled as t advances.
        int n = Math.round(14 + 12 * k);
        // q changes about 1.5 times a second, which re-rolls every ray's offset, length and
        // opacity.
        int q = (int) Math.floor(t * 1.5f);
        float cx = w / 2f, cy = h / 2f;
        for (int i = 0; i < n; i++) {
            // Rays are spaced evenly around the centre, each jittered by up to 0.4 radians.
            double a = (double) i / n * Math.PI * 2 + hash(i + q) * 0.4;
            float r0 = h * (0.5f + 0.25f * hash(i * 3.1f + q));
            float len = h * (0.2f + 0.3f * hash(i * 7.7f + q));
            // The width depends only on i, so a ray keeps its thickness across re-rolls.
            float wd = 0.3f + 0.45f * hash(i); // half-width of the line
            float ca = (float) Math.cos(a), sa = (float) Math.sin(a);
            float nx = -sa * wd, ny = ca * wd;
            float x0 = cx + ca * r0, y0 = cy + sa * r0;
            float x1 = cx + ca * (r0 + len), y1 = cy + sa * (r0 + len);
            int c = argb((0.1f + 0.2f * hash(i * 1.3f + q)) * k, 0xFFFFFF);
            quad(g, x0 + nx, y0 + ny, c, x0 - nx, y0 - ny, c, x1 - nx, y1 - ny, c, x1 + nx, y1 + ny, c);
        }
    }

    /**
     * Returns the fractional part of a scaled sine, always in [0, 1).
     */
    private static float hash(float n) {
        double s = Math.sin(n * 127.1 + 311.7) * 43758.5453;
        return (float) (s - Math.floor(s));
    }

    /**
     * Smoothstep on the clamped input, e.g. 0.25 gives 0.15625 and 0.5 gives 0.5.
     */
    private static float smooth(float x) {
        x = Mth.clamp(x, 0f, 1f);
        return x * x * (3f - 2f * x);
    }
}

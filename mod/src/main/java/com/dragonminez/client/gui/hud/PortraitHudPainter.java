/*
 * Draws the portrait HUD's filled shapes as raw coloured quads pushed straight into one vertex
 * consumer, while the portrait frame's plates and thin rules go through the graphics object. Each
 * static entry point builds a painter that fetches the consumer and pose once, then works through
 * band, strip and glow, all of which end in quad and point. Bands and strips clip against the
 * bar's slanted right edge and a front limit, so the same helpers draw the frame, the fill, the
 * damage trail and the moving gleam. Colours are packed ARGB ints throughout.
 */
package com.dragonminez.client.gui.hud;

import com.dragonminez.client.gui.character.util.ChampionsMenuTheme;
import com.dragonminez.common.config.ConfigManager;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.RenderType;

import org.joml.Matrix4f;

/** Raw-quad painter for filled Portrait HUD geometry. Text/icons stay on GuiGraphics. */
final class PortraitHudPainter {
    private final VertexConsumer consumer;
    private final Matrix4f pose;

    /**
     * Consumer and pose are fetched once here and reused for every vertex this painter emits.
     */
    private PortraitHudPainter(GuiGraphics graphics) {
        this.consumer = graphics.m_280091_()
                .m_6299_(RenderType.m_285907_());
        this.pose = graphics.m_280168_().m_85850_().m_252922_();
    }

    static void transformation(GuiGraphics g, float v, double time, boolean gpuHeavyParticles, boolean plainBar) {
        PortraitHudPainter p = new PortraitHudPainter(g);
        // The charge bar reports axis-aligned rectangles as x, y, width and height; they are
        // expanded into four corners clockwise from top-left, with one colour on every corner.
        TransformationChargeBar.paint((x1, y1, x2, y2, c) -> p.quad(x1, y1, x1 + x2, y1,
                x1 + x2, y1 + y2, x1, y1 + y2, c, c, c, c), v, time, gpuHeavyParticles, plainBar);
    }

    static void postureBreak(GuiGraphics g, PortraitHudLayout.Bar bar, float progress,
                             boolean gpuHeavyParticles, boolean plainBar) {
        // Negative progress draws nothing and skips building a painter.
        if (progress < 0f) return;
        PortraitHudPainter p = new PortraitHudPainter(g);
        PostureBreakEffect.paint((x1, y1, x2, y2, x3, y3, x4, y4, c) -> p.quad(
                x1, y1, x2, y2, x3, y3, x4, y4, c, c, c, c), bar.x(), bar.y(), bar.width(),
                bar.height(), progress, gpuHeavyParticles, plainBar);
    }

    /** Portrait frame without any downward extension. */
    static void portraitLight(GuiGraphics g, CombatResourceMotion health, double time, boolean giantBattle) {
        portraitLight(g, health, time, giantBattle, 0);
    }

    /** {@code shift} extends the frame downward by that many pixels. */
    static void portraitLight(GuiGraphics g, CombatResourceMotion health,
                              double time, boolean giantBattle, int shift) {
        // Fixed pixel layout: a 50-wide portrait plate at x 3 and a 165-wide info plate at x 55.
        // Shift only lengthens heights and moves the bottom rules down.
        ChampionsMenuTheme.plate(g, 3, 3, 50, 82 + shift, 6, 0xb52b4653);
        ChampionsMenuTheme.plate(g, 4, 4, 48, 80 + shift, 5, 0xe5101b27);
        ChampionsMenuTheme.plate(g, 55, 3, 165, 82 + shift, 5, 0xaf101b27);
        g.m_280509_(63, 3, 214, 4, 0x333b788b);
        g.m_280509_(63, 84 + shift, 202, 85 + shift, 0x333b788b);
        ChampionsMenuTheme.plate(g, 58, 64, 158, 20 + shift, 3, 0x74101b27);
        g.m_280509_(61, 64, 213, 65, 0x304d7686);
        g.m_280509_(61, 74, 213, 75, 0x244d7686);
        if (shift > 0) g.m_280509_(61, 84, 213, 85, 0x244d7686);
        g.m_280509_(10, 3, 26, 4, 0x886ec3ce);
        g.m_280509_(3, 12, 4, 28, 0x887fc9d2);
        g.m_280509_(34, 84 + shift, 44, 85 + shift, 0x887fc9d2);
        // Three 2-pixel ticks at x 6, 10 and 14 along the bottom edge.
        for (int i = 0; i < 3; i++) g.m_280509_(6 + i * 4, 83 + shift, 8 + i * 4, 84 + shift, 0x557fc9d2);
        // Faint dot grid at 9-pixel spacing: x 12, 21, 30 and 39, and y 13 to 58, all moved down
        // by shift.
        for (int x = 12; x < 48; x += 9) {
            for (int y = 13 + shift; y < 59 + shift; y += 9) g.m_280509_(x, y, x + 1, y + 1, 0x143e91ac);
        }
        // Everything past here runs only in a giant battle, and only this part needs the raw-quad
        // painter.
        if (!giantBattle) return;
        PortraitHudPainter paint = new PortraitHudPainter(g);
        // pulse swings between 0 and 1, so the base glow alpha runs from 0.09 to 0.105 before
        // recovery adds 0.10 per unit.
        float pulse = 0.5f + 0.5f * (float) Math.sin(time * 1.2d);
        paint.glow(28f, 43 + shift, 21f, 23f, 0xff49cce5, 0.09f + pulse * 0.015f
                + health.recovery() * 0.10f);
        // The damage glow is slightly larger, at 23 by 28, and its alpha grows 0.23 per unit of
        // damage.
        if (health.damage() > 0.01f) {
            paint.glow(28f, 43 + shift, 23f, 28f, 0xffffad7c, health.damage() * 0.23f);
        }
        // Motes are skipped when the cinematic shake intensity is zero or less, or when quality is
        // LOW.
        if (!(ConfigManager.getUserConfig().getCinematicShakeIntensity() > 0d)
                || "LOW".equals(ConfigManager.getUserConfig().getCinematicQuality())) return;
        // Small ambient motes rising on both sides of the portrait
        for (int i = 0; i < 4; i++) {
            PortraitHudEffects.Mote m = PortraitHudEffects.mote(time * 0.7d, i);
            // Even motes sit on the left near x 10 and odd ones on the right near x 45. Each rises
            // from y 57 by its rise times 2.7.
            float mx = (i % 2 == 0 ? 10 : 45) + m.drift() * 0.45f;
            float my = 57 + shift - m.rise() * 2.7f;
            paint.glow(mx, my, 1.5f, 1.5f, 0xff7bd1d9, m.alpha() * 0.12f);
            paint.glow(mx, my, 0.45f, 0.45f, 0xffc5e4e7, m.alpha() * 0.48f);
        }
    }

    /** Dynamic resource motion and mobile highlights. No HUD text or icons here. */
    static void bar(GuiGraphics g, PortraitHudLayout.Bar bar, CombatResourceMotion motion, int fill,
                    double time, boolean generalReducedEffects, int extraMotes) {
        PortraitHudPainter p = new PortraitHudPainter(g);
        // The frame uses an infinite front limit so it spans the whole slanted shape. The second
        // pass, inset by 1, darkens the interior.
        p.band(bar, 0f, 0f, bar.height(), Float.POSITIVE_INFINITY, 0xe63c5867, 0xe6263c4a);
        p.band(bar, 1f, 1f, bar.height() - 1, Float.POSITIVE_INFINITY, 0xec101b27, 0xec101b27);

        int inset = bar.inset();
        float top = inset;
        float bottom = bar.height() - inset;
        // The fill is split at 36% of the inner height, with a light gradient above and a darker
        // one below.
        float mid = top + (bottom - top) * 0.36f;
        float travel = bar.innerWidth(0);
        // front and ghost are fractions of the inner width; for example, an inner width of 100 and
        // a front of 0.5 put the fill edge 50 px past the inset.
        float filled = bar.x() + inset + travel * motion.front();
        float delayed = bar.x() + inset + travel * motion.ghost();

        // The trailing band shows only when the ghost leads the front by more than 0.001. The fill
        // drawn after it covers its left part.
        if (motion.ghost() > motion.front() + 0.001f) {
            p.band(bar, inset, top, bottom, delayed, 0xffa97f64, 0xff6e554a);
        }
        // mix truncates each channel: blending a channel of 0 toward 243 at 0.43 gives 104.
        int high = mix(fill, 0xfff3fff6, 0.43f);
        p.band(bar, inset, top, mid, filled, high, fill);
        p.band(bar, inset, mid, bottom, filled, fill, mix(fill, 0xff082839, 0.48f));
        // A half-pixel highlight along the top of the fill fades to full transparency.
        p.band(bar, inset, top, top + 0.5f, filled, 0x62ffffff, 0x00ffffff);

        // Every effect below is drawn only when generalReducedEffects is true.
        if (!generalReducedEffects) return;
        // The gleam loops every 6.25 time units. Non-health bars lead by 0.28, so time 10 gives a
        // phase of 0.6 for health and 0.88 for the others.
        float phase = (float) ((time * 0.16d + (bar == PortraitHudLayout.HEALTH ? 0d : 0.28d)) % 1d);
        float gleam = bar.x() + inset + travel * phase;
        float intensity = PortraitHudEffects.envelope(phase) * (0.04f + motion.energy() * 0.12f);
        // Seven 1.4-wide strips sit centred on the gleam. They are weighted 1 in the middle down
        // to 0.25 at either end, and each stays clipped to the filled part.
        for (int i = 0; i < 7; i++) {
            float offset = (i - 3) * 1.4f;
            float local = intensity * (1f - Math.abs(i - 3) / 4f);
            p.strip(bar, inset, top, bottom, filled, gleam + offset, gleam + offset + 1.4f,
                    alpha(0xffffffff, local), alpha(fill, local * 0.15f));
        }

        // Recovery counts half as much as damage, and the sum is capped at 1.
        float impact = Math.min(1f, motion.damage() + motion.recovery() * 0.5f);
        if (impact > 0.005f) {
            int warm = 0xffffffed;
            p.band(bar, inset, top, bottom, filled, alpha(warm, impact * 0.28f),
                    alpha(fill, impact * 0.025f));
        }
        if (motion.ghost() > motion.front() + 0.002f) {
            float glassVisible = Math.min(0.4f, motion.energy());
            // The glow centre is held half a bar height inside the bar's right end.
            float edge = Math.min(delayed, bar.x() + bar.width() - bar.height() * 0.5f);
            p.glow(edge, bar.y() + bar.height() * 0.5f, 3f,
                    Math.max(2f, bar.innerHeight() * 0.7f), 0xffffd7a2, glassVisible);
        }

        float activity = Math.min(1f, 0.2f * motion.front() + motion.energy() * 0.7f
                + motion.recovery() * 0.55f);
        int motes = extraMotes;
        for (int i = 0; i < motes; i++) {
            // Offsetting the salt by 7 keeps other bars from repeating the health bar's mote
            // sequence.
            int salt = bar == PortraitHudLayout.HEALTH ? i : i + 7;
            PortraitHudEffects.Mote m = PortraitHudEffects.mote(time, salt);
            float px = bar.x() + inset + travel * motion.front() * m.along() + m.drift();
            // Motes are kept at least 1 px from the top of the screen.
            float py = Math.max(1f, bar.y() + top + 1f - m.rise());
            float pa = m.alpha() * activity;
            p.glow(px, py, m.radius() * 3.3f, m.radius() * 3.3f, fill, pa * 0.20f);
            p.glow(px, py, m.radius(), m.radius(), mix(fill, 0xffffffff, 0.65f), pa);
        }

        if (motion.recovery() > 0.01f) {
            p.glow(filled - 1f, bar.y() + bar.height() * 0.5f, 4f, bar.height() * 0.45f,
                    fill, motion.recovery() * 0.28f);
        }
    }

    /**
     * Draws one horizontal slice from the inset to the slanted right edge, clipped to frontLimit.
     * A slice that crosses the bevel line at height minus cut is split there, with its colour
     * interpolated at the crossing, so each half is a straight-edged quad and the gradient stays
     * continuous.
     */
    private void band(PortraitHudLayout.Bar bar, float inset, float top, float bottom,
                      float frontLimit, int topColor, int bottomColor) {
        float cut = bar.height() - bar.cut();
        if (top < cut && bottom > cut) {
            int mid = ChampionsMenuTheme.mix(topColor, bottomColor, (cut - top) / (bottom - top));
            band(bar, inset, top, cut, frontLimit, topColor, mid);
            band(bar, inset, cut, bottom, frontLimit, mid, bottomColor);
            return;
        }
        float leftTop = bar.x() + inset;
        float rightTop = Math.min(frontLimit, bar.x() + bar.rightEdge(top, inset));
        float rightBottom = Math.min(frontLimit, bar.x() + bar.rightEdge(bottom, inset));
        // Nothing is drawn when the slice has zero width or height.
        if (rightTop <= leftTop || bottom <= top) return;
        // The bottom-right corner never moves left of the left edge, so a slice that is narrower
        // at the bottom closes into a triangle instead of folding over.
        float leftBottom = Math.max(leftTop, rightBottom);
        quad(leftTop, bar.y() + top, rightTop, bar.y() + top, leftBottom, bar.y() + bottom,
                leftTop, bar.y() + bottom, topColor, topColor, bottomColor, bottomColor);
    }

    /**
     * Draws a vertical column between left and right, clipped to the fill start, frontLimit and
     * the right edge at the slice bottom, as a plain rectangle.
     */
    private void strip(PortraitHudLayout.Bar bar, float inset, float top, float bottom,
                       float frontLimit, float left, float right, int topColor, int bottomColor) {
        float l = Math.max(bar.x() + inset, left);
        float r = Math.min(right, Math.min(frontLimit, bar.x() + bar.rightEdge(bottom, inset)));
        if (r <= l) return;
        quad(l, bar.y() + top, r, bar.y() + top, r, bar.y() + bottom, l, bar.y() + bottom,
                topColor, topColor, bottomColor, bottomColor);
    }

    /**
     * Builds a soft ellipse from 18 wedges. Each wedge is a quad whose fourth corner repeats the
     * centre, so it renders as a triangle. Alpha runs from the given value at the centre to fully
     * transparent at the rim.
     */
    private void glow(float cx, float cy, float rx, float ry, int color, float alpha) {
        if (alpha < 0.002f) return;
        int center = alpha(color, alpha);
        int edge = color & 0x00ffffff;
        for (int i = 0; i < 18; i++) {
            double a = Math.PI * 2d * i / 18d, b = Math.PI * 2d * (i + 1) / 18d;
            quad(cx, cy, cx + (float) Math.cos(a) * rx, cy + (float) Math.sin(a) * ry,
                    cx + (float) Math.cos(b) * rx, cy + (float) Math.sin(b) * ry,
                    cx, cy, center, edge, edge, center);
        }
    }

    private void quad(float x1, float y1, float x2, float y2, float x3, float y3,
                      float x4, float y4, int c1, int c2, int c3, int c4) {
        // Vertices are emitted as 1, 4, 3, 2, the reverse of the order callers pass corners in.
        point(x1, y1, c1); point(x4, y4, c4); point(x3, y3, c3); point(x2, y2, c2);
    }

    private void point(float x, float y, int color) {
        consumer.m_252986_(pose, x, y, 0f)
                .m_6122_((color >> 16) & 0xff, (color >> 8) & 0xff, color & 0xff, (color >>> 24) & 0xff)
                .m_5752_();
    }

    private static int alpha(int color, float mul) {
        // mul is clamped to the range 0 to 1 and replaces the colour's own alpha; 0.5 gives
        // round(127.5) = 128.
        int a = Math.round(Math.max(0f, Math.min(1f, mul)) * 255f);
        return (a << 24) | (color & 0x00ffffff);
    }

    /**
     * Channels are truncated toward zero, the inputs' alpha is ignored, and the result is always
     * opaque.
     */
    private static int mix(int a, int b, float t) {
        int r = (int) (((a >> 16) & 255) * (1f - t) + ((b >> 16) & 255) * t);
        int g = (int) (((a >> 8) & 255) * (1f - t) + ((b >> 8) & 255) * t);
        int bl = (int) ((a & 255) * (1f - t) + (b & 255) * t);
        return 0xff000000 | (r << 16) | (g << 8) | bl;
    }
}

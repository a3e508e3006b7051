/*
 * Draws the portrait HUD's custom geometry by writing coloured vertices straight into a vertex
 * consumer. Each static entry point builds a short-lived painter that takes the consumer and pose
 * matrix from the GuiGraphics it is given. transformation and postureBreak pass a callback to
 * TransformationChargeBar or PostureBreakEffect, so those classes describe the shapes and this
 * class emits them as quads. portraitLight draws a fixed frame from theme plates and fills, and
 * adds glows and motes only in cinematic mode. bar stacks bevel, cavity, ghost segment, a two-tone
 * fill and effects, with band and strip clipping everything to the bar's right edge.
 */
package com.dragonminez.client.gui.hud;

import com.dragonminez.client.gui.character.util.ChampionsMenuTheme;
import com.dragonminez.common.config.ConfigManager;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.RenderType;

import org.joml.Matrix4f;

final class PortraitHudPainter {
    /**
     * Every vertex this painter emits goes to this consumer and is transformed by the pose matrix
     * taken when the painter was built.
     */
    private final VertexConsumer consumer;
    private final Matrix4f pose;

    private PortraitHudPainter(GuiGraphics graphics) {
        this.consumer = graphics.m_280091_().m_6299_(RenderType.m_285907_());
        this.pose = graphics.m_280168_().m_85850_().m_252922_();
    }

    static void transformation(GuiGraphics graphics, float progress, double time,
                               boolean charging, boolean cooling) {
        PortraitHudPainter painter = new PortraitHudPainter(graphics);
        // The charge bar reports axis-aligned rectangles, which become four corners in one colour:
        // (10, 20, width 30, height 4) gives (10,20), (40,20), (40,24) and (10,24).
        TransformationChargeBar.paint((x1, y1, width, height, color) -> painter.quad(
                        x1, y1, x1 + width, y1,
                        x1 + width, y1 + height, x1, y1 + height,
                        color, color, color, color),
                progress, time, charging, cooling);
    }

    static void postureBreak(GuiGraphics graphics, PortraitHudLayout.Bar posture,
                             float progress, boolean reduced, boolean lightweight) {
        // A negative progress, such as the -1 that PostureBreakMotion.progress returns when no
        // break is playing, returns before any painter is built.
        if (progress < 0.0f) return;
        PortraitHudPainter painter = new PortraitHudPainter(graphics);
        PostureBreakEffect.paint((ax, ay, bx, by, cx, cy, dx, dy, color) ->
                painter.quad(ax, ay, bx, by, cx, cy, dx, dy, color, color, color, color),
                posture.x(), posture.y(), posture.width(), posture.height(),
                progress, reduced, lightweight);
    }

    static void portraitLight(GuiGraphics graphics, CombatResourceMotion health,
                              double time, boolean cinematic) {
        // Placa externa.
        ChampionsMenuTheme.plate(graphics, 3, 3, 50, 82, 6, 0xB52B4653);
        // Marco interior.
        ChampionsMenuTheme.plate(graphics, 4, 4, 48, 80, 5, 0xE5101B27);

        // Fondo del panel lateral.
        ChampionsMenuTheme.plate(graphics, 55, 3, 165, 82, 5, 0xAF101B27);

        // Líneas de acento superior e inferior del panel.
        graphics.m_280509_(63, 3, 214, 4, 0x333B788B);
        graphics.m_280509_(63, 84, 202, 85, 0x333B788B);

        // Caja de información (altura 20px).
        ChampionsMenuTheme.plate(graphics, 58, 64, 158, 20, 3, 0x74101B27);
        graphics.m_280509_(61, 64, 213, 65, 0x304D7686);
        graphics.m_280509_(61, 74, 213, 75, 0x244D7686);
        // 1px decorative top line
        graphics.m_280509_(10, 3, 26, 4, 0x886EC3CE);
        // Borde izquierdo decorativo
        graphics.m_280509_(3, 12, 4, 28, 0x887FC9D2);
        // Accent line
        graphics.m_280509_(34, 84, 44, 85, 0x887FC9D2);
        // Marcas de la esquina inferior
        for (int i = 0; i < 3; i++) {
            graphics.m_280509_(6 + i * 4, 83, 8 + i * 4, 84, 0x557FC9D2);
        }

        // Textura de puntos del marco.
        for (int nodeX = 12; nodeX < 48; nodeX += 9) {
            for (int nodeY = 13; nodeY < 59; nodeY += 9) {
                graphics.m_280509_(nodeX, nodeY, nodeX + 1, nodeY + 1, 0x143E91AC);
            }
        }

        // Without cinematic mode only the flat frame above is drawn.
        if (!cinematic) return;

        PortraitHudPainter painter = new PortraitHudPainter(graphics);
        // battle swings between 0 and 1, so the base glow alpha moves between 0.090 and 0.105, and
        // recovery adds up to 0.100 more.
        float battle = 0.5f + 0.5f * (float) Math.sin(time * 1.2d);
        painter.glow(28f, 43f, 21f, 23f, 0xFF49CCE5, 0.090f + battle * 0.015f + health.recovery() * 0.100f);
        // The damage glow is warmer and slightly larger than the base glow, and its alpha scales
        // with damage up to 0.23.
        if (health.damage() > 0.01f) {
            painter.glow(28f, 43f, 23f, 28f, 0xFFFFAD7C, health.damage() * 0.230f);
        }
        // Motes are skipped when shake intensity is not above zero, which also covers NaN, or when
        // cinematic quality is "LOW".
        if (!(ConfigManager.getUserConfig().getCinematicShakeIntensity() > 0.0) || "LOW".equals(ConfigManager.getUserConfig().getCinematicQuality())) return;

        for (int i = 0; i < 4; i++) {
            PortraitHudEffects.Mote mote = PortraitHudEffects.mote(time * 0.7d, i);
            // Even-indexed motes start at x 10 and odd ones at x 45, so the four motes sit in two
            // columns before drift moves them.
            float x = 10 + (i % 2 == 0 ? 0 : 35) + mote.drift() * 0.45f;
            float y = 57f - mote.rise() * 2.7f;
            float alpha = mote.alpha();
            // A faint wide halo is drawn first, then a smaller core at four times the alpha.
            painter.glow(x, y, 1.5f, 1.5f, 0xFF7BD1D9, alpha * 0.12f);
            painter.glow(x, y, 0.45f, 0.45f, 0xFFC5E4E7, alpha * 0.48f);
        }
    }

    static void bar(GuiGraphics graphics, PortraitHudLayout.Bar bar, CombatResourceMotion motion,
                    int color, double time, boolean cinematic, int particleCount) {
        PortraitHudPainter painter = new PortraitHudPainter(graphics);
        // The outer bevel covers the full height from row 0, and its infinite fill end means only
        // the bar's right edge clips it.
        painter.band(bar, 0f, 0f, bar.height(), Float.POSITIVE_INFINITY, 0xE63C5867, 0xE6263C4A); // outer bevel
        painter.band(bar, 1f, 1f, bar.height() - 1, Float.POSITIVE_INFINITY, 0xEC101B27, 0xEC101B27); // fill cavity
        int inset = bar.inset();
        float top = inset;
        float bottom = bar.height() - inset;
        // The fill splits at 36% of its height: with height 10 and inset 2, top is 2, bottom is 8
        // and split is 2 + 6 × 0.36 = 4.16.
        float split = top + (bottom - top) * 0.36f;
        float availableWidth = bar.innerWidth(0);
        // front and ghost turn motion fractions into screen x positions across the inner width.
        float front = bar.x() + inset + availableWidth * motion.front();
        float ghost = bar.x() + inset + availableWidth * motion.ghost();
        if (motion.ghost() > motion.front() + 0.001f) {
            // The ghost band is painted before the fill, so only the part between front and ghost
            // stays visible.
            painter.band(bar, inset, top, bottom, ghost, 0xFFA97F64, 0xFF6E554A);
        }
        int light = mix(color, 0xfff3fff6, 0.43f);
        // Upper band fades from a light tint into the colour, lower band from the colour into a darker shade.
        painter.band(bar, inset, top, split, front, light, color);
        painter.band(bar, inset, split, bottom, front, color, mix(color, 0xff082839, 0.48f));
        // Thin highlight along the top edge of the fill.
        painter.band(bar, inset, top, top + 0.5f, front, 0x62FFFFFF, 0x00FFFFFF);
        if (!cinematic) return;

        // cadence loops through [0, 1), and non-health bars are offset by 0.28 so the two sweeps
        // stay out of step: at time 10, health gives 0.6 and the other bar 0.88.
        float cadence = (float) ((time * 0.16d + (bar == PortraitHudLayout.HEALTH ? 0d : 0.28d)) % 1d);
        float stream = bar.x() + inset + availableWidth * cadence;
        float envelope = PortraitHudEffects.envelope(cadence) * (0.040f + motion.energy() * 0.120f);
        for (int i = 0; i < 7; i++) {
            float centre = stream + (i - 3) * 1.4f;
            // The strength falls off linearly from the centre strip: i = 3 gets the full envelope,
            // i = 2 or 4 gets 0.75, and i = 0 or 6 gets 0.25.
            float local = envelope * (1f - Math.abs(i - 3) / 4f);
            painter.strip(bar, inset, top, bottom, front, centre, centre + 1.4f,
                    alpha(0xFFFFFFFF, local), alpha(color, local * 0.15f));
        }
        // Damage counts fully and recovery at half weight, capped at 1.
        float shock = Math.min(1f, motion.damage() + motion.recovery() * 0.5f);
        if (shock > 0.005f) {
            painter.band(bar, inset, top, bottom, front, alpha(0xffffffed, shock * 0.28f), alpha(color, shock * 0.025f));
        }
        if (motion.ghost() > motion.front() + 0.002f) {
            float edge = Math.min(0.40f, motion.energy());
            // The edge glow's x is held at least half a bar height inside the bar's right end, so
            // it does not spill past the slanted tip.
            painter.glow(Math.min(ghost, bar.x() + bar.width() - bar.height() * 0.5f), bar.y() + bar.height() * 0.5f,
                    3f, Math.max(2f, bar.innerHeight() * 0.7f), 0xFFFFD7A2, edge);
        }
        float emission = Math.min(1f, 0.20f * motion.front() + motion.energy() * 0.70f + motion.recovery() * 0.55f);
        for (int i = 0; i < particleCount; i++) {
            // Non-health bars start their mote indices at 7, so their particles follow different
            // paths from the health bar's.
            PortraitHudEffects.Mote mote = PortraitHudEffects.mote(time, i + (bar == PortraitHudLayout.HEALTH ? 0 : 7));
            // Particles spread only across the filled part of the bar, because along is scaled by
            // motion.front().
            float x = bar.x() + inset + availableWidth * motion.front() * mote.along() + mote.drift();
            // y is held at 1 or more, so particles rising above the bar stop near the top of the
            // screen.
            float y = Math.max(1f, bar.y() + top + 1f - mote.rise());
            float alpha = mote.alpha() * emission;
            painter.glow(x, y, mote.radius() * 3.3f, mote.radius() * 3.3f, color, alpha * 0.20f);
            painter.glow(x, y, mote.radius(), mote.radius(), mix(color, 0xffffffff, 0.65f), alpha);
        }
        if (motion.recovery() > 0.01f)
            painter.glow(front - 1f, bar.y() + bar.height() * 0.5f, 4f, bar.height() * 0.45f, color, motion.recovery() * 0.28f);
    }

    private void band(PortraitHudLayout.Bar bar, float inset, float top, float bottom,
                      float fillEnd, int topColor, int bottomColor) {
        // Rows at or below cutY use a different right-edge shape. A band that crosses cutY is
        // split there, so each piece is one trapezoid whose right corners come from rightEdge at
        // its own top and bottom rows.
        float cutY = bar.height() - bar.cut();
        if (top >= cutY || bottom <= cutY) {
            float left = bar.x() + inset;
            float right = Math.min(fillEnd, bar.x() + bar.rightEdge(top, inset));
            float bottomRight = Math.min(fillEnd, bar.x() + bar.rightEdge(bottom, inset));
            if (right <= left || bottom <= top) return;
            // bottomRight is held at left or beyond, so a narrow bottom row cannot fold the quad
            // past its left side.
            bottomRight = Math.max(left, bottomRight);
            quad(left, bar.y() + top, right, bar.y() + top,
                    bottomRight, bar.y() + bottom, left, bar.y() + bottom,
                    topColor, topColor, bottomColor, bottomColor);
            return;
        }
        // The colour at the cut is interpolated by position: top 2, bottom 8 and cutY 6 give t =
        // 4/6. The recursion ends because each half has cutY as an endpoint and takes the first
        // branch.
        int mid = ChampionsMenuTheme.mix(topColor, bottomColor, (cutY - top) / (bottom - top));
        band(bar, inset, top, cutY, fillEnd, topColor, mid);
        band(bar, inset, cutY, bottom, fillEnd, mid, bottomColor);
    }

    private void strip(PortraitHudLayout.Bar bar, float inset, float top, float bottom, float fillEnd,
                       float from, float to, int topColor, int bottomColor) {
        // A strip is a plain rectangle clipped to the fill start, to fillEnd and to the right edge
        // at the bottom row, so its top corners may stick out slightly where the edge slants.
        float left = Math.max(bar.x() + inset, from);
        float right = Math.min(to, Math.min(fillEnd, bar.x() + bar.rightEdge(bottom, inset)));
        if (right <= left) return;
        quad(left, bar.y() + top, right, bar.y() + top, right, bar.y() + bottom,
                left, bar.y() + bottom, topColor, topColor, bottomColor, bottomColor);
    }

    private void glow(float x, float y, float rx, float ry, int color, float alpha) {
        // Glows this faint are skipped.
        if (alpha < 0.002f) return;
        int center = alpha(color, alpha);
        // The rim keeps the RGB with zero alpha, so each wedge fades from the centre colour to
        // fully transparent.
        int edge = color & 0x00ffffff;
        int points = 18;
        for (int i = 0; i < points; i++) {
            double a0 = Math.PI * 2d * i / points;
            double a1 = Math.PI * 2d * (i + 1) / points;
            // Each of the 18 wedges is a quad with two corners on the centre, so it renders as a
            // triangle from the centre to two rim points.
            quad(x, y, x + (float)Math.cos(a0) * rx, y + (float)Math.sin(a0) * ry,
                    x + (float)Math.cos(a1) * rx, y + (float)Math.sin(a1) * ry,
                    x, y, center, edge, edge, center);
        }
    }

    private void quad(float x0, float y0, float x1, float y1,
                      float x2, float y2, float x3, float y3,
                      int color0, int color1, int color2, int color3) {
        // Corners are emitted in the reverse of the order passed, so callers that list top-left,
        // top-right, bottom-right and bottom-left get the opposite winding.
        point(x0, y0, color0);
        point(x3, y3, color3);
        point(x2, y2, color2);
        point(x1, y1, color1);
    }

    private void point(float x, float y, int color) {
        consumer.m_252986_(pose, x, y, 0f)
                .m_6122_((color >> 16) & 0xff, (color >> 8) & 0xff, color & 0xff, color >>> 24)
                .m_5752_();
    }

    private static int alpha(int rgb, float alpha) {
        // Clamps alpha to [0, 1], scales it to a byte and replaces the colour's alpha: 0.5 gives
        // 128.
        return (Math.round(Math.max(0f, Math.min(1f, alpha)) * 255f) << 24) | (rgb & 0x00ffffff);
    }

    private static int mix(int from, int to, float t) {
        // Each channel is interpolated linearly and truncated; input alphas are dropped and the
        // result is opaque. For example, mixing 0 with 255 at 0.65 gives 165.
        int red = (int) (((from >> 16) & 255) * (1f - t) + ((to >> 16) & 255) * t);
        int green = (int) (((from >> 8) & 255) * (1f - t) + ((to >> 8) & 255) * t);
        int blue = (int) ((from & 255) * (1f - t) + (to & 255) * t);
        return 0xff000000 | (red << 16) | (green << 8) | blue;
    }
}

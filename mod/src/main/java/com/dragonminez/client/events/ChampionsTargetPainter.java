/*
 * Builds one target panel per call. draw sets blend and depth state, and card lays out either the
 * full screen card or the compact world strip. Every shape goes into one mesh as coloured quads,
 * while text is only queued as Label records. After card returns, the mesh is finished, the queued
 * labels are drawn over it, and the render state is reset in finally. Every colour passes through
 * color, which scales alpha by the panel opacity, so geometry and text fade together.
 */
package com.dragonminez.client.events;

import com.dragonminez.champions.client.ChampionsTextBufferSource;
import com.dragonminez.champions.client.ChampionsWorldTextRenderer;
import com.dragonminez.client.gui.character.util.ChampionsMenuTheme;
import com.dragonminez.client.gui.hud.PostureBreakEffect;
import com.dragonminez.client.systems.kisense.KiSenseScan;
import com.dragonminez.client.util.ChampionsExactDisplay;
import com.dragonminez.common.config.ConfigManager;
import com.dragonminez.common.config.GeneralUserConfig;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;

import org.joml.Matrix4f;

/** Draws the target presentation in screen or world pose space. */
final class ChampionsTargetPainter {

    /**
     * Bar colours for health, ki and posture. Posture switches to an orange-red when broken.
     */
    private static final int HP = 0xFF55EE86;
    private static final int KI = 0xFF43D4FA;
    private static final int POSTURE = 0xFFC1ADFF;

    /**
     * Holds every quad of the panel. It is set up in QUADS mode in the constructor, so vertices
     * are written four per shape.
     */
    private final BufferBuilder mesh;
    private final PoseStack pose;
    private final Matrix4f matrix;
    private final float opacity;
    /**
     * Text is queued during card and drawn only after the mesh, so it lands over the bars.
     */
    private final List<Label> labels = new ArrayList<>(9);

    private record Label(Component text, float x, float y, float scale, int color) {}

    private ChampionsTargetPainter(PoseStack poseStack, float opacity) {
        this.pose = poseStack;
        this.matrix = poseStack.m_85850_().m_252922_();
        this.opacity = opacity;
        this.mesh = Tesselator.m_85913_().m_85915_();
        this.mesh.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85815_);
    }

    static void draw(
            PoseStack poseStack,
            ChampionsPanelData data,
            ChampionsPanelAnimation motion,
            ChampionsTargetLayout layout,
            float opacity,
            long nanos,
            boolean locked) {
        // Below this opacity nothing is drawn and no render state is touched.
        if (opacity < 0.016f) {
            return;
        }

        // Copied so the finally block can restore the caller's tint after the white reset below.
        float[] shaderColor = RenderSystem.getShaderColor().clone();
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        RenderSystem.disableDepthTest();
        RenderSystem.depthMask(false);
        RenderSystem.disableCull();
        RenderSystem.setShaderColor(1.0f, 1.0f, 1.0f, 1.0f);

        ChampionsTargetPainter painter = new ChampionsTargetPainter(poseStack, opacity);
        try {
            painter.card(data, motion, layout, nanos, locked);
            // Geometry is finished here, after card has queued all of it and before any label is
            // drawn, so text sits on top.
            RenderSystem.setShader(GameRenderer::m_172811_);
            Tesselator.m_85913_().m_85914_();

            Font font = Minecraft.m_91087_().f_91062_;
            MultiBufferSource.BufferSource buffer = ChampionsTextBufferSource.acquire();
            try {
                for (Label text : painter.labels) {
                    int color = painter.color(text.color);
                    // Labels whose faded alpha drops under 4 of 255 are skipped. For example, a
                    // 0x40 alpha at opacity 0.05 gives 3.2, which rounds to 3 and is dropped.
                    if ((color >>> 24) < 4) {
                        continue;
                    }
                    poseStack.m_85836_();
                    try {
                        poseStack.m_252880_(text.x, text.y, 0.020f);
                        poseStack.m_85841_(text.scale, text.scale, 1.0f);
                        ChampionsWorldTextRenderer.draw(
                                font, text.text, 0.0f, 0.0f, color, false,
                                poseStack, buffer, Font.DisplayMode.SEE_THROUGH, 0);
                    } finally {
                        poseStack.m_85849_();
                    }
                }
            } finally {
                buffer.m_109911_();
            }
        } finally {
            // Sets fixed values for depth, depth writes, culling and blending, even if drawing
            // threw. Only the tint is read back from the saved copy.
            RenderSystem.setShaderColor(
                    shaderColor[0], shaderColor[1], shaderColor[2], shaderColor[3]);
            RenderSystem.depthMask(true);
            RenderSystem.enableDepthTest();
            RenderSystem.enableCull();
            RenderSystem.disableBlend();
        }
    }

    private void card(
            ChampionsPanelData data,
            ChampionsPanelAnimation motion,
            ChampionsTargetLayout layout, long nanos, boolean locked) {
        // The world layout uses its own compact strip and skips the screen card entirely.
        if (layout.world()) {
            worldStrip(data, motion, layout, nanos);
            return;
        }
        int width = layout.width();
        int height = layout.height();
        int accent = locked ? 0xFF94CFE2 : 0xFF88D5BC;

        // Three stacked plates: a faint shadow 2 px lower, a translucent border, then the dark
        // body inset by 1 px with a smaller cut so its chamfer follows the border.
        plate(0, 2, width, height, 5, 0x26000000, 0x26000000);
        plate(0, 0, width, height, 5, 0xA13A5766, 0x713A5766);
        plate(1, 1, width - 2, height - 2, 4, 0xEC152330, 0xED0D1823);

        // The top accent line grows from 19 to 31 px when the target is locked.
        rect(7, 0, locked ? 31 : 19, 1, accent);
        rect(0, 9, 1, 13, 0x805C9BAB);
        rect(width - 1, height - 21, 1, 12, 0x505C9BAB);
        rect(width - 27, height - 1, 17, 1, 0x805C9BAB);

        if (!layout.world()) {
            label(data.name(), 9, 8, width - 29, 1.0f, 0xFFE4EDF3, false);
            // These four short rects form a small bracket mark to the right of the name, in the
            // accent colour.
            rect(width - 14, 8, 5, 1, accent);
            rect(width - 14, 8, 1, 5, accent);
            rect(width - 10, 12, 5, 1, accent);
            rect(width - 6, 8, 1, 5, accent);
            rect(9, 20, width - 18, 1, 0x303E6679);
        }

        // HP is the only primary meter, so it gets an 8 px bar and a 22 px title slot.
        resource(data.health(), motion.health(), layout.healthY(), layout, HP, "HP", true, nanos);
        if (layout.ki()) {
            resource(data.ki(), motion.ki(), layout.kiY(), layout, KI, "KI", false, nanos);
        }
        if (layout.posture()) {
            int color = data.postureBroken() ? 0xFFFF957B : POSTURE;
            String title = Component.m_237115_("hud.dragonminez.champions.posture").getString();
            resource(data.posture(), motion.posture(), layout.postureY(), layout, color, title, false, nanos);
        }
        if (layout.posture()) {
            // Laid over the posture bar: 10 px below the posture row, with the same 5 px height
            // and inner width.
            breakEffect(motion, layout.postureY() + 10, layout.width() - 18, 5, nanos);
        }

        // Fills the 12 px that footerY reserves when a screen layout has posture and is broken, so
        // the notice sits just above the footer.
        if (layout.posture() && layout.broken()) {
            int y = layout.footerY() - 12;
            rect(9, y, width - 18, 10, 0x452B181B);
            rect(9, y, 1, 10, 0xBFFF957B);
            label(Component.m_237115_("hud.dragonminez.champions.posture_broken").getString(),
                    14, y + 2, width - 28, 0.75f, 0xFFFFAA91, false);
        }
        if (layout.battlePower()) {
            int by = layout.footerY();
            rect(9, by, width - 18, 1, 0x344D7686);
            label("BP", 9, by + 5, 23, 0.80f, 0xFF9AAEBA, false);
            // Right-aligned to layout.right(). Its colour comes from the threat ratio against the
            // local player.
            label(data.battlePower() == null ? ChampionsExactDisplay.unavailableText()
                            : ChampionsExactDisplay.compact(data.battlePower()),
                    layout.right(), by + 4, width - 44, 0.90f, powerColor(data, motion, nanos), true);
        }
    }

    private void worldStrip(ChampionsPanelData data, ChampionsPanelAnimation motion,
                            ChampionsTargetLayout layout, long nanos) {
        // Inner width of the strip: for the world width of 148 this is 130 px.
        int width = layout.width() - 18;
        // Header band for the BP readout, above the health row at healthY 14.
        plate(7, 0, layout.width() - 14, 10, 2, 0xB5101B27, 0x75101B27);
        if (layout.battlePower()) {
            label("BP", 9, 1, 20, 0.72f, 0xFFA3B6C1, false);
            label(data.battlePower() == null ? ChampionsExactDisplay.unavailableText()
                            : ChampionsExactDisplay.compact(data.battlePower()),
                  layout.right(), 1, width - 26, 0.78f, powerColor(data, motion, nanos), true);
        }
        // The health meter is 6 px tall; ki and posture meters are 4 px.
        worldResource(data.health(), motion.health(), layout.healthY(), layout, 6, HP, "HP");
        if (layout.ki()) {
            worldResource(data.ki(), motion.ki(), layout.kiY(), layout, 4, KI, "KI");
        }
        if (layout.posture()) {
            int color = data.postureBroken() ? 0xFFFF957B : POSTURE;
            worldResource(data.posture(), motion.posture(), layout.postureY(), layout, 4, color,
                          Component.m_237115_("hud.dragonminez.champions.posture").getString());
            breakEffect(motion, layout.postureY() + 9, width, 4, nanos);
        }
        // The notice fades with the break animation and is drawn 14 px above the strip. Below 2%
        // alpha it is skipped.
        float notice = motion.postureBreak.labelAlpha(nanos);
        if (notice > 0.02f) {
            // Posture-broken notice drawn just above the strip.
            plate(7, -14, layout.width() - 14, 11, 2, ChampionsMenuTheme.alpha(0xFF241B22, notice * 0.88f),
                  ChampionsMenuTheme.alpha(0xFF151C27, notice * 0.88f));
            label(Component.m_237115_("hud.dragonminez.champions.posture_broken").getString(),
                  11, -12, width - 4, 0.73f, ChampionsMenuTheme.alpha(0xFFFFB194, notice), false);
        }
    }

    private static int powerColor(ChampionsPanelData data,
                                  ChampionsPanelAnimation motion, long nanos) {
        Minecraft minecraft = Minecraft.m_91087_();
        // If either checked client field is null there is no local power to compare, so the same
        // grey as ChampionsPowerThreat.UNKNOWN is returned.
        if (minecraft.f_91074_ == null || minecraft.f_91073_ == null) {
            return 0xFF9AAEBA;
        }
        BigDecimal local = KiSenseScan.getDisplayBP(minecraft.f_91074_);
        // Pulsing is allowed only when cinematic effects are on and shake intensity is above zero.
        return motion.powerColor(local, data.battlePower(), nanos,
                ConfigManager.getUserConfig().getCinematicScreenEffects()
                        && ConfigManager.getUserConfig().getCinematicShakeIntensity() > 0.0D);
    }

    private void worldResource(ChampionsPanelData.Resource data, ChampionsPanelAnimation.Meter motion,
                               int y, ChampionsTargetLayout layout,
                               int height, int color, String title) {
        int width = layout.width() - 18;
        // The row background starts 1 px above the text and ends where the meter begins at y+9.
        rect(9, y - 1, width, 10, 0xAB101B27);
        // The title is tinted 40% toward grey-blue. The value is right-aligned 2 px inside the
        // edge.
        label(title, 12, y, 56, 0.70f, ChampionsMenuTheme.mix(color, 0xFFB5C0CA, 0.40f), false);
        label(data.current() == null ? ChampionsExactDisplay.unavailableText()
                        : ChampionsExactDisplay.compact(data.current()),
              layout.right() - 2, y, width - 63, 0.78f, color, true);
        worldMeter(data, motion, y + 9, width, height, color);
    }

    private void worldMeter(ChampionsPanelData.Resource data, ChampionsPanelAnimation.Meter motion,
                            int y, int width, int height, int color) {
        plate(9, y, width, height, Math.min(3, height / 2), 0xD5395363, 0xC1223746);
        plate(10, y + 1, width - 2, height - 2, 1, 0xED0B1520, 0xED0B1520);
        // A missing current or maximum leaves an empty trough with no fill.
        if (data.current() == null || data.maximum() == null) {
            return;
        }
        // The brown layer shows only where ghost exceeds front by more than 0.002, and it is drawn
        // before the front fill covers its left part.
        if (motion.ghost() > motion.front() + 0.002f) {
            fill(9, y, width, height, motion.ghost(), 0xFFAA8369, 0xFF685247);
        }
        int left = ChampionsMenuTheme.mix(color, 0xFFF1FFF4, 0.30f);
        int right = ChampionsMenuTheme.mix(color, 0xFF123042, 0.35f);
        fill(9, y, width, height, motion.front(), left, right);
    }

    private void breakEffect(ChampionsPanelAnimation motion, int y, int width, int height, long nanos) {
        GeneralUserConfig config = ConfigManager.getUserConfig();
        if (!config.getCinematicScreenEffects()) {
            return;
        }
        // LOW quality asks for the reduced effect, and zero shake intensity selects the
        // directional variant.
        boolean reduced = "LOW".equals(config.getCinematicQuality());
        boolean directional = config.getCinematicShakeIntensity() <= 0.0D;
        // The effect's pieces are written through quad into the same mesh, each in a single
        // colour.
        PostureBreakEffect.paint(
                (x1, y1, x2, y2, x3, y3, x4, y4, color) ->
                        quad(x1, y1, x2, y2, x3, y3, x4, y4, color, color),
                9, y, width, height, motion.postureBreak.progress(nanos), directional, reduced);
    }

    private void resource(
            ChampionsPanelData.Resource data,
            ChampionsPanelAnimation.Meter motion,
            int y,
            ChampionsTargetLayout layout,
            int color,
            String label,
            boolean primary, long nanos) {
        int width = layout.width() - 18;
        // The primary meter is 8 px tall and the others 5 px. A title slot of 22 fits HP and KI;
        // the posture title gets 57.
        int height = primary ? 8 : 5;
        float labelScale = layout.world() ? 0.78f : 0.82f;
        int valueWidth = primary || label.equals("KI") ? 22 : 57;
        label(label, 9, y, valueWidth, labelScale,
                primary ? color : ChampionsMenuTheme.mix(color, 0xFF9AAEBA, 0.35f), false);
        // The screen value reads current / maximum. If either is missing, it shows the unavailable
        // text and the bar fill below is skipped.
        String value = data.current() == null || data.maximum() == null
                ? ChampionsExactDisplay.unavailableText()
                : ChampionsExactDisplay.compact(data.current())
                + (layout.world() ? "" : " / " + ChampionsExactDisplay.compact(data.maximum()));
        // The value gets the width left after the title slot and a 5 px gap. For HP on the 180 px
        // card that is 162 - 22 - 5 = 135 px.
        label(value, layout.right(), y, width - valueWidth - 5, labelScale, color, true);

        int barY = y + 10;
        // The trough is an outer plate with corner cut min(3, h/2), which is 3 for HP and 2 for
        // the others, then a dark inset 1 px inside it.
        plate(9, barY, width, height, Math.min(3, height / 2), 0xFF365362, 0xFF263E4A);
        plate(10, barY + 1, width - 2, height - 2, Math.min(2, (height - 2) / 2), 0xFF0B1520, 0xFF0B1520);

        if (data.current() == null || data.maximum() == null) {
            return;
        }

        float front = motion.front();
        float ghost = motion.ghost();
        if (ghost > front + 0.002f) {
            fill(9, barY, width, height, ghost, 0xFFB48F6E, 0xFF695247);
        }

        int accent = ChampionsMenuTheme.mix(color, 0xFFF1FFF4, 0.38f);
        int deep = ChampionsMenuTheme.mix(color, 0xFF123042, 0.38f);
        fill(9, barY, width, height, front, accent, deep);

        boolean cinematic = ConfigManager.getUserConfig().getCinematicScreenEffects();
        if (cinematic && front > 0.010f) {
            // Highlight strength is four times the ghost-front gap, capped at 0.45. For example,
            // ghost 0.6 and front 0.5 give 0.4.
            float recent = Mth.m_14036_((ghost - front) * 4.0f, 0.0f, 0.45f);
            if (recent > 0.005f) {
                fill(9, barY, width, height, front,
                        ChampionsMenuTheme.alpha(0xFFFFEBCF, recent),
                        ChampionsMenuTheme.alpha(color, recent * 0.06f));
            }
            // A faint light sweep travels along the filled part of the bar.
            double seconds = nanos / 1_000_000_000.0;
            // The sweep position cycles every 1/0.13 ≈ 7.7 s, offset by row y so bars on different
            // rows are out of step.
            float sweep = (float) ((seconds * 0.130 + y * 0.017) % 1.0);
            float liveWidth = 3.0f;
            float filledRight = 10.0f + (width - 2) * front;
            float sweepX = 10.0f + (width - 2) * sweep;
            // The 3 px sweep is drawn only when it ends at least 3 px before the filled edge, so
            // it never shows on the empty part.
            if (sweepX + liveWidth < filledRight - 3.0f) {
                rect(sweepX, barY + 1, liveWidth, height - 2, 0x12FFFFFF);
            }

            // Small rising motes on the HP bar, skipped at LOW quality or with shake disabled.
            if (primary && !"LOW".equals(ConfigManager.getUserConfig().getCinematicQuality())
                    && ConfigManager.getUserConfig().getCinematicShakeIntensity() > 0.0) {
                for (int i = 0; i < 2; i++) {
                    float phase = (float) ((seconds * 0.370 + i * 0.43) % 1.0);
                    float alpha = (float) Math.sin(phase * Math.PI) * 0.24f;
                    // Two motes sit at 28% and 71% of the filled span. Each rises 3 px per 2.7 s
                    // cycle, and its alpha peaks at 0.24 mid-cycle.
                    float px = 12.0f + (width - 7) * front * (0.28f + i * 0.43f);
                    float py = barY + 2 - phase * 3.0f;
                    rect(px, py, 0.6f, 0.6f, ChampionsMenuTheme.alpha(color, alpha));
                }
            }
        }
    }

    private void label(
            String raw, float x, float y, float width, float scale,
            int color, boolean right) {
        Font font = Minecraft.m_91087_().f_91062_;
        Component text = ChampionsMenuTheme.fit(font, ChampionsMenuTheme.clean(Component.m_237113_(raw)),
                Math.max(1, (int) (width / scale)));
        // A right-aligned label treats x as its right edge and moves left by the scaled text
        // width.
        float left = right ? x - font.m_92852_(text) * scale : x;
        labels.add(new Label(text, left, y, scale, color));
    }

    private void fill(float x, float y, float w, float h, float value, int top, int bottom) {
        value = ChampionsPlayerBarLayout.clamp01(value);
        if (value <= 0.0f) {
            return;
        }
        // Splits the bar into an upper band and a lower band of at most 3 px. The lower band's
        // right end slants to match the trough's chamfer; h 8 gives split 5.
        float split = h - Math.min(3.0f, h / 2.0f);
        // The fill's right edge sits 1 px inside each end. Width 162 at value 0.5 gives 1 + 160 ×
        // 0.5 = 81.
        float right = 1.0f + (w - 2.0f) * value;
        // Colour runs from top to the 60% mix over the upper band, then from that mix to bottom
        // over the lower band, giving a vertical gradient.
        band(x, y, w, h, 1.0f, split, right, top, ChampionsMenuTheme.mix(top, bottom, 0.60f));
        band(x, y, w, h, split, h - 1.0f, right,
                ChampionsMenuTheme.mix(top, bottom, 0.60f), bottom);
    }

    /**
     * Despite the parameter names, leftColor lands on the band's upper edge and rightColor on its
     * lower edge, through quad's top/bottom split.
     */
    private void band(float x, float y, float w, float h, float top, float bottom,
                      float clippedRight, int leftColor, int rightColor) {
        if (bottom <= top) {
            return;
        }
        float inset = 1.0f;
        // Each edge is the lesser of the fill end and the chamfered outline. For w 162, h 8, row
        // 7: 162 - 1 - (7 - 5) = 159.
        float topRight = Math.min(clippedRight, ChampionsTargetLayout.edge(w, h, top, inset));
        float bottomRight = Math.min(clippedRight, ChampionsTargetLayout.edge(w, h, bottom, inset));
        // Nothing is drawn when the clipped top edge does not pass the left inset.
        if (topRight <= inset) {
            return;
        }
        quad(x + inset, y + top, x + topRight, y + top,
                x + Math.max(inset, bottomRight), y + bottom,
                x + inset, y + bottom, leftColor, rightColor);
    }

    private void plate(float x, float y, float width, float height, float cut,
                       int topColor, int bottomColor) {
        // The top strip starts cut px to the right, which cuts the top-left corner. The bottom
        // strip ends cut px short, which cuts the bottom-right one. The middle strip carries the
        // gradient.
        quad(x + cut, y, x + width, y, x + width, y + cut, x, y + cut, topColor, topColor);
        quad(x, y + cut, x + width, y + cut, x + width, y + height - cut, x, y + height - cut,
                topColor, bottomColor);
        quad(x, y + height - cut, x + width, y + height - cut, x + width - cut, y + height,
                x, y + height, bottomColor, bottomColor);
    }

    private void rect(float x, float y, float width, float height, int color) {
        quad(x, y, x + width, y, x + width, y + height, x, y + height, color, color);
    }

    private void quad(float x1, float y1, float x2, float y2, float x3, float y3,
                      float x4, float y4, int top, int bottom) {
        // Points arrive as top-left, top-right, bottom-right, bottom-left and are written in the
        // order 1, 4, 3, 2. top colours points 1 and 2; bottom colours points 3 and 4.
        vertex(x1, y1, top);
        vertex(x4, y4, bottom);
        vertex(x3, y3, bottom);
        vertex(x2, y2, top);
    }

    private void vertex(float x, float y, int raw) {
        int color = color(raw);
        mesh.m_252986_(matrix, x, y, 0.0f)
                .m_6122_((color >> 16) & 255, (color >> 8) & 255, color & 255, color >>> 24)
                .m_5752_();
    }

    private int color(int argb) {
        // Alpha is scaled by the panel opacity and rounded. For example, 0xA1 (161) at 0.5 gives
        // 81.
        int alpha = Mth.m_14045_(Math.round((argb >>> 24) * opacity), 0, 255);
        return (argb & 0x00FFFFFF) | (alpha << 24);
    }
}

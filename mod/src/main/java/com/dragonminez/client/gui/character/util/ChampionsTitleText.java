/*
 * Draws a title as stacked copies of one glyph run: an optional accent halo, a dark drop shadow,
 * an eight-way rim in a darkened accent, and then the fill, whose vertices are recoloured by
 * height into a two-colour gradient. snap fixes the scale to whole half-texel steps of device
 * pixels, and draw nudges the origin onto a device pixel, so copies offset by half a texel land on
 * exact pixels. width and titleCentered measure with the same snapped scale that draw uses, so
 * centred text lines up with what is drawn. Opacity below 0.995 switches draw to a front-to-back
 * order using z offsets.
 */
package com.dragonminez.client.gui.character.util;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

import org.joml.Matrix4f;
import org.joml.Vector4f;

/**
 * Champions title text. Every effect (halo, drop shadow, rim and the vertically graded fill) is a separate
 * duplicated string composited with normal alpha.
 */
public final class ChampionsTitleText {
    /**
     * Offset unit for the rim, halo and shadow copies, in unscaled font units; snap also sizes its
     * steps by it.
     */
    private static final float TEXEL = 0.5F;
    /**
     * The eight neighbours one step away, so the rim surrounds each glyph on every side and
     * corner.
     */
    private static final int[][] RIM = {
            {1, 0}, {-1, 0}, {0, 1}, {0, -1},
            {1, 1}, {-1, 1}, {1, -1}, {-1, -1}
    };
    /**
     * Halo offsets reach further than the rim: after multiplying by TEXEL, 1 unit along an axis or
     * 0.75 on each axis diagonally.
     */
    private static final float[][] HALO = {
            {2.0F, 0.0F}, {-2.0F, 0.0F}, {0.0F, 2.0F}, {0.0F, -2.0F},
            {1.5F, 1.5F}, {-1.5F, 1.5F}, {1.5F, -1.5F}, {-1.5F, -1.5F}
    };

    private ChampionsTitleText() {
    }

    public static float snap(float esc) {
        // Round the scale to whole half-texel device steps, never below one step.
        double guiScale = Minecraft.m_91087_().m_91268_().m_85449_();
        // A non-positive guiScale or scale is returned unchanged, which also keeps the division
        // below away from zero.
        if (guiScale <= 0.0D || esc <= 0F) return esc;
        double target = esc * guiScale * TEXEL;
        double nearest = Math.max(1L, Math.round(target));
        double lower = Math.max(1D, Math.floor(target + 0.001D));
        // Rounding up is accepted only when it overshoots by at most 8 percent; otherwise the
        // lower step is used. With guiScale 3 and esc 1.3, target is 1.95, 2 is within 2.106, and
        // the result is 2 / 1.5 ≈ 1.333. A target of 1.5 instead falls to 1, since 2 exceeds 1.62.
        double rounded = nearest <= target * 1.08D ? nearest : lower;
        return (float) (rounded / (guiScale * TEXEL));
    }

    /**
     * Both overloads multiply the unscaled font width by the snapped scale, not by esc, so they
     * match what draw renders.
     */
    public static int width(Font font, Component text, float esc) {
        return Math.round(font.m_92852_(text) * snap(esc));
    }

    public static int width(Font font, FormattedCharSequence text, float esc) {
        return Math.round(font.m_92724_(text) * snap(esc));
    }

    public static void title(GuiGraphics g, Component text, float x, float y, int outline, float opacity, float esc,
                             int glow) {
        if (text != null) {
            title(g, text.m_7532_(), x, y, outline, opacity, esc, glow);
        }
    }

    /**
     * A non-zero glow selects the halo variant and makes glow the accent, so the rim comes from a
     * darkened glow and outline is not passed on. A zero glow draws no halo and uses outline as
     * both accent and bottom colour.
     */
    public static void title(GuiGraphics g, FormattedCharSequence text, float x, float y, int outline, float opacity,
                             float esc, int glow) {
        if (glow != 0) {
            // Base color at the top grading down to a lightened glow, with a glow halo.
            draw(g, text, x, y, esc, outline, lighten(glow, 0.12F), glow, opacity, true);
        } else {
            // A lightened tint at the top grading down to the base color.
            draw(g, text, x, y, esc, lighten(outline, 0.55F), outline, outline, opacity, false);
        }
    }

    /**
     * The x passed on is cx minus half the snapped width, so the text is centred on cx at the
     * scale draw will use.
     */
    public static void titleCentered(GuiGraphics g, Component text, float cx, float y, int outline, float opacity,
                                     float esc, int glow) {
        Font font = Minecraft.m_91087_().f_91062_;
        title(g, text, cx - width(font, text, esc) / 2F, y, outline, opacity, esc, glow);
    }

    /**
     * Returns without drawing below 2 percent opacity or for null text. Everything is drawn inside
     * one pushed pose, translated to the aligned origin and scaled by the snapped scale, so all
     * offsets below are in unscaled font units; the pose is popped at the end.
     */
    public static void draw(GuiGraphics g, FormattedCharSequence text, float x, float y, float esc, int top, int bottom,
                            int accent, float opacity, boolean halo) {
        if (opacity < 0.02F || text == null) {
            return;
        }
        Minecraft minecraft = Minecraft.m_91087_();
        Font font = minecraft.f_91062_;
        float scale = snap(esc);
        PoseStack pose = g.m_280168_();
        Matrix4f matrix = pose.m_85850_().m_252922_();
        double guiScale = minecraft.m_91268_().m_85449_();
        // rawDeviceX/Y place the origin in the matrix's output space using only its scale and
        // translation. The alignment multiplies by guiScale to reach device pixels, rounds, and
        // divides back by the matrix scale, held at 0.0001 or more, to get a shift in local units.
        // For example, with guiScale 2, m00 of 1 and a raw x of 10.3, the device x of 20.6 rounds
        // to 21, giving a shift of 0.2.
        float rawDeviceX = matrix.m00() * x + matrix.m30();
        float rawDeviceY = matrix.m11() * y + matrix.m31();
        // Shift the origin so it lands on a whole device pixel.
        float alignmentX = (float) ((Math.round(rawDeviceX * guiScale) / guiScale - rawDeviceX)
                / Math.max(0.0001F, matrix.m00()));
        float alignmentY = (float) ((Math.round(rawDeviceY * guiScale) / guiScale - rawDeviceY)
                / Math.max(0.0001F, matrix.m11()));
        pose.m_85836_();
        pose.m_252880_(x + alignmentX, y + alignmentY, 0F);
        pose.m_85841_(scale, scale, 1F);
        g.m_280262_();
        MultiBufferSource.BufferSource buffers = g.m_280091_();
        // The rim colour is the accent darkened to 28 percent per channel with full alpha and then
        // faded by opacity, so accent 0x64C8FF gives channels 28, 56 and 71.
        int outline = fade(darken(accent, 0.28F), opacity);
        Matrix4f quadSpace = pose.m_85850_().m_252922_();
        // The gradient's end heights are font y 0.5 and 7 passed through the scaled pose, the same
        // transform the fill is drawn with apart from z. Vertices outside that span extrapolate,
        // held to 0–255 per channel by mix.
        float glyphY0 = quadSpace.transform(new Vector4f(0F, TEXEL, 0F, 1F)).y;
        float glyphY1 = quadSpace.transform(new Vector4f(0F, 7F, 0F, 1F)).y;
        // The fill is passed as white with this alpha, so the gradient colour comes through
        // unchanged when Recolor multiplies it by the vertex colour.
        int interiorAlpha = Math.max(4, Math.round(255F * Math.min(1F, opacity)));
        if (opacity < 0.995F) {
            // Translucent: draw the fill first in front, then the effect layers behind it, flushing each layer.
            pose.m_85836_();
            // The fill sits at z 0.4 in front, and each effect layer gets a lower z: rim copies
            // from 0.30 down to 0.16, the shadow at 0.10 and the halo at 0.05, so they stack
            // behind the fill in that order.
            pose.m_252880_(0F, 0F, 0.4F);
            font.m_272191_(text, 0F, 0F, (interiorAlpha << 24) | 0x00FFFFFF, false, pose.m_85850_().m_252922_(),
                    new Gradient(buffers, top, bottom, glyphY0, glyphY1), Font.DisplayMode.NORMAL, 0, 0xF000F0);
            pose.m_85849_();
            g.m_280262_();
            for (int i = 0; i < RIM.length; i++) {
                layer(g, font, text, RIM[i][0] * TEXEL, RIM[i][1] * TEXEL, 0.30F - i * 0.02F, outline, buffers);
            }
            // Drop shadow: a near-black copy offset half a texel right and one unit down, at 85
            // percent of the opacity.
            layer(g, font, text, TEXEL, 1F, 0.10F, fade(0xFF05080C, opacity * 0.85F), buffers);
            if (halo) {
                for (float[] o : HALO) {
                    layer(g, font, text, o[0] * TEXEL, o[1] * TEXEL, 0.05F, fade(accent, opacity * 0.08F), buffers);
                }
            }
        } else {
            // The opaque case draws back to front with no z offsets (halo, shadow, rim, then the
            // fill last), so the fill covers the inner edges of every copy.
            if (halo) {
                for (float[] o : HALO) {
                    layer(g, font, text, o[0] * TEXEL, o[1] * TEXEL, fade(accent, opacity * 0.08F), buffers);
                }
            }
            layer(g, font, text, TEXEL, 1F, fade(0xFF05080C, opacity * 0.85F), buffers);
            for (int[] o : RIM) {
                layer(g, font, text, o[0] * TEXEL, o[1] * TEXEL, outline, buffers);
            }
            font.m_272191_(text, 0F, 0F, (interiorAlpha << 24) | 0x00FFFFFF, false, quadSpace,
                    new Gradient(buffers, top, bottom, glyphY0, glyphY1), Font.DisplayMode.NORMAL, 0, 0xF000F0);
        }
        g.m_280262_();
        pose.m_85849_();
    }

    private static void layer(GuiGraphics g, Font font, FormattedCharSequence text, float ox, float oy, int color,
                              MultiBufferSource buffers) {
        layer(g, font, text, ox, oy, 0F, color, buffers);
    }

    private static void layer(GuiGraphics g, Font font, FormattedCharSequence text, float ox, float oy, float oz,
                              int color, MultiBufferSource buffers) {
        // Copies whose alpha is under 4 of 255 are skipped. For an accent with a full or zero
        // alpha byte at opacity 0.15, the halo gets round(255 × 0.012) = 3 and is dropped. Each
        // copy pushes and pops its own translation, so offsets never accumulate.
        if ((color >>> 24) < 4) return;
        PoseStack pose = g.m_280168_();
        pose.m_85836_();
        pose.m_252880_(ox, oy, oz);
        font.m_272191_(text, 0F, 0F, color, false, pose.m_85850_().m_252922_(), buffers, Font.DisplayMode.NORMAL, 0,
                0xF000F0);
        pose.m_85849_();
        g.m_280262_();
    }

    private static int fade(int argb, float opacity) {
        // An alpha byte of 0 is read as 255, so plain 0xRRGGBB colours count as opaque, and
        // opacity is clamped to 0–1. fade(0xFF05080C, 0.85) gives alpha round(255 × 0.85) = 217.
        int alpha = Math.round((argb >>> 24 == 0 ? 255 : argb >>> 24) * Math.max(0F, Math.min(1F, opacity)));
        return (alpha << 24) | (argb & 0x00FFFFFF);
    }

    private static int darken(int c, float k) {
        // Scales each channel by k and forces full alpha, discarding the incoming alpha.
        return 0xFF000000 | (Math.round(((c >> 16) & 255) * k) << 16)
                | (Math.round(((c >> 8) & 255) * k) << 8)
                | Math.round((c & 255) * k);
    }

    /**
     * Moves each channel a fraction k toward 255, so red 100 with k 0.55 becomes round(100 + 155 ×
     * 0.55) = 185; alpha is forced to full.
     */
    private static int lighten(int c, float k) {
        int r = (c >> 16) & 255;
        int g = (c >> 8) & 255;
        int b = c & 255;
        return 0xFF000000 | (Math.round(r + (255 - r) * k) << 16)
                | (Math.round(g + (255 - g) * k) << 8)
                | Math.round(b + (255 - b) * k);
    }

    /**
     * Buffer source handed to the fill draw: every consumer it returns is wrapped in a Recolor
     * sharing these colours and heights, while the underlying buffers still receive the vertices.
     */
    private record Gradient(MultiBufferSource in, int top, int bottom, float y0, float y1)
            implements MultiBufferSource {
        @Override
        public VertexConsumer m_6299_(RenderType type) {
            return new Recolor(in.m_6299_(type), this);
        }
    }

    /** Multiplies each vertex color by the gradient color at the vertex's height. */
    private static final class Recolor implements VertexConsumer {
        private final VertexConsumer out;
        private final Gradient gradient;
        /**
         * Height of the most recent position, read by the colour call that follows it; this relies
         * on each vertex giving its position before its colour.
         */
        private double y;

        Recolor(VertexConsumer out, Gradient gradient) {
            this.out = out;
            this.gradient = gradient;
        }

        @Override
        public VertexConsumer m_5483_(double x, double y, double z) {
            this.y = y;
            out.m_5483_(x, y, z);
            return this;
        }

        @Override
        public VertexConsumer m_6122_(int red, int green, int blue, int alpha) {
            // k is 0 at y0 and 1 at y1; top and bottom are mixed per channel by k, the result is
            // multiplied by the incoming colour over 255, and alpha passes through. With top red
            // 255, bottom red 100 and a vertex halfway, a white input becomes red round(177.5) =
            // 178.
            float k = (float) ((y - gradient.y0) / (gradient.y1 - gradient.y0));
            int tr = (gradient.top >> 16) & 255;
            int tg = (gradient.top >> 8) & 255;
            int tb = gradient.top & 255;
            int br = (gradient.bottom >> 16) & 255;
            int bg = (gradient.bottom >> 8) & 255;
            int bb = gradient.bottom & 255;
            out.m_6122_(mix(tr, br, k) * red / 255, mix(tg, bg, k) * green / 255, mix(tb, bb, k) * blue / 255, alpha);
            return this;
        }

        /**
         * Rounds and clamps to 0–255, so heights outside y0..y1, which push k below 0 or above 1,
         * cannot overflow a channel.
         */
        private static int mix(int p, int q, float k) {
            return Math.max(0, Math.min(255, Math.round(p + (q - p) * k)));
        }

        /**
         * The remaining methods forward unchanged, so only the colour of each vertex is altered.
         */
        @Override
        public VertexConsumer m_7421_(float u, float v) {
            out.m_7421_(u, v);
            return this;
        }

        @Override
        public VertexConsumer m_7122_(int u, int v) {
            out.m_7122_(u, v);
            return this;
        }

        @Override
        public VertexConsumer m_7120_(int u, int v) {
            out.m_7120_(u, v);
            return this;
        }

        @Override
        public VertexConsumer m_5601_(float x, float y, float z) {
            out.m_5601_(x, y, z);
            return this;
        }

        @Override
        public void m_5752_() {
            out.m_5752_();
        }

        @Override
        public void m_7404_(int red, int green, int blue, int alpha) {
            out.m_7404_(red, green, blue, alpha);
        }

        @Override
        public void m_141991_() {
            out.m_141991_();
        }
    }
}

/*
 * Draws a text line as a stack of font passes: an optional soft halo, a drop shadow, an
 * eight-direction dark rim and a body whose colour runs from a top tint to a bottom tint. The
 * title overloads choose the two tints and the rim colour, then call draw. draw snaps the scale,
 * nudges the origin onto a physical pixel and issues every pass inside one pushed pose. The body
 * goes through Gradient, which wraps each vertex buffer in Recolor so that each vertex's colour is
 * mixed from its screen y. The width helpers use the same snapped scale, so measured widths match
 * what draw renders.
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
 * Desenha rótulos com gradiente vertical, brilho de destaque opcional,
 * borda escura contornando as letras e sombra suave.
 *
 * <p>Toda escala visual passa por {@link #snap} para alinhar os pixels da fonte no grid da GUI.
 */
public final class ChampionsTitleText {

    /**
     * snap rounds the scale so that escala × g × TEXEL is a whole number, meaning half a font unit
     * spans whole physical pixels; at g 2 the allowed scales are 1.0, 2.0, 3.0 and so on.
     */
    private static final float TEXEL = 0.5F;
    /**
     * Unit offsets to the four sides and four corners. draw halves them, so the rim sits half a
     * font unit out in every direction. In translucent mode the index also sets depth, from 0.3
     * down to 0.16.
     */
    private static final int[][] RIM = {{1, 0}, {-1, 0}, {0, 1}, {0, -1}, {1, 1}, {-1, 1}, {1, -1}, {-1, -1}};
    /**
     * Halo offsets are 2 on the axes and 1.5 on the diagonals before draw halves them, giving a
     * ring about one font unit out.
     */
    private static final float[][] HALO = {{2.0F, 0.0F}, {-2.0F, 0.0F}, {0.0F, 2.0F}, {0.0F, -2.0F},
            {1.5F, 1.5F}, {-1.5F, 1.5F}, {1.5F, -1.5F}, {-1.5F, -1.5F}};

    private ChampionsTitleText() {}

    /**
     * Rounds up to the nearest whole step only when that overshoots by at most 8 percent;
     * otherwise it rounds down, and never below one step. With g 2, escala 1.6 gives 1.6 units,
     * and rounding to 2 would be 25 percent over, so it floors to 1 and returns 1.0. escala 1.9
     * rounds to 2 and returns 2.0. A non-positive g or scale is returned unchanged.
     */
    public static float snap(float escala) {
        double g = Minecraft.m_91087_().m_91268_().m_85449_();
        if (g <= 0.0D || escala <= 0.0F) {
            return escala;
        }
        double unidades = escala * g * TEXEL;
        double cima = Math.max(1L, Math.round(unidades));
        double baixo = Math.max(1.0D, Math.floor(unidades + 0.001D));
        return (float) ((cima <= unidades * 1.08D ? cima : baixo) / (g * TEXEL));
    }

    /**
     * The font's measured width times the snapped scale, rounded, so it agrees with what draw lays
     * out.
     */
    public static int width(Font font, Component text, float escala) {
        return Math.round(font.m_92852_(text) * snap(escala));
    }

    public static int width(Font font, FormattedCharSequence text, float escala) {
        return Math.round(font.m_92724_(text) * snap(escala));
    }

    /**
     * A null component draws nothing; otherwise it is converted to a character sequence and handed
     * to the overload below.
     */
    public static void title(GuiGraphics graphics, Component text, float x, float y,
                             int cor, float alpha, float escala, int destaque) {
        if (text != null) {
            title(graphics, text.m_7532_(), x, y, cor, alpha, escala, destaque);
        }
    }

    /**
     * With a highlight, the body runs from cor down to the highlight lightened 12 percent, the rim
     * comes from the highlight and the halo is drawn. With destaque 0, the body runs from cor
     * lightened 55 percent down to plain cor, the rim comes from cor and there is no halo. A value
     * of 0 therefore always means no highlight.
     */
    public static void title(GuiGraphics graphics, FormattedCharSequence text, float x, float y,
                             int cor, float alpha, float escala, int destaque) {
        if (destaque != 0) {
            draw(graphics, text, x, y, escala, cor, lighten(destaque, 0.12F), destaque, alpha, true);
        } else {
            draw(graphics, text, x, y, escala, lighten(cor, 0.55F), cor, cor, alpha, false);
        }
    }

    /**
     * Shifts x left by half the snapped width so that the middle of the text lands on centroX.
     */
    public static void titleCentered(GuiGraphics graphics, Component text, float centroX, float y,
                                     int cor, float alpha, float escala, int destaque) {
        title(graphics, text, centroX - width(Minecraft.m_91087_().f_91062_, text, escala) / 2.0F,
                y, cor, alpha, escala, destaque);
    }

    /**
     * topo and base are the gradient ends, destaque feeds the rim and halo colours, and alpha
     * scales every pass. Text below alpha 0.02 and null text draw nothing. The pose is pushed once
     * here and popped at the end, so the caller's transform is unchanged afterwards.
     */
    public static void draw(GuiGraphics graphics, FormattedCharSequence text, float x, float y, float escala,
                            int topo, int base, int destaque, float alpha, boolean halo) {
        if (alpha < 0.02F || text == null) {
            return;
        }
        Minecraft mc = Minecraft.m_91087_();
        Font font = mc.f_91062_;
        float e = snap(escala);
        PoseStack pose = graphics.m_280168_();
        Matrix4f matriz = pose.m_85850_().m_252922_();
        double g = mc.m_91268_().m_85449_();
        // Desloca a origem para cair exatamente num pixel físico da tela.
        float telaX = matriz.m00() * x + matriz.m30();
        float telaY = matriz.m11() * y + matriz.m31();
        // Rounds the origin's screen position to a physical pixel and converts the gap back into
        // local units through the matrix scale, guarded against a zero scale. With telaX 10.3 and
        // g 2, 20.6 rounds to 21, the target is 10.5, and dx is 0.2 at unit scale.
        float dx = (float) ((Math.round(telaX * g) / g - telaX) / Math.max(0.0001F, matriz.m00()));
        float dy = (float) ((Math.round(telaY * g) / g - telaY) / Math.max(0.0001F, matriz.m11()));
        pose.m_85836_();
        pose.m_252880_(x + dx, y + dy, 0.0F);
        pose.m_85841_(e, e, 1.0F);
        graphics.m_280262_();
        MultiBufferSource.BufferSource buffers = graphics.m_280091_();
        // Rim colour: destaque (which is cor when there is no highlight) darkened to 28 percent,
        // with its alpha scaled by the text alpha.
        int borda = fade(darken(destaque, 0.28F), alpha);
        Matrix4f final_ = pose.m_85850_().m_252922_();
        // Faixa vertical do gradiente, em coordenadas da tela.
        float y0 = final_.transform(new Vector4f(0.0F, 0.5F, 0.0F, 1.0F)).y;
        // Both ends are taken after the translation and scaling, so the band always covers glyph
        // rows 0.5 to 7 whatever the scale.
        float y1 = final_.transform(new Vector4f(0.0F, 7.0F, 0.0F, 1.0F)).y;
        // Body alpha byte, clamped to 4..255; alpha 0.5 gives 128.
        int alphaByte = Math.max(4, Math.round(255.0F * Math.min(1.0F, alpha)));
        if (alpha < 0.995F) {
            // Translúcido: o corpo vem primeiro, à frente, e as camadas de trás recebem z menor.
            pose.m_85836_();
            // The body is lifted to z 0.4. The rim passes then step from 0.3 down to 0.16 by
            // index, the shadow sits at 0.1 and the halo at 0.05, so each later layer lies behind
            // the earlier ones.
            pose.m_252880_(0.0F, 0.0F, 0.4F);
            font.m_272191_(text, 0.0F, 0.0F, alphaByte << 24 | 0xFFFFFF, false, pose.m_85850_().m_252922_(),
                    new Gradient(buffers, topo, base, y0, y1), Font.DisplayMode.NORMAL, 0, 15728880);
            pose.m_85849_();
            graphics.m_280262_();
            for (int i = 0; i < RIM.length; i++) {
                layer(graphics, font, text, RIM[i][0] * 0.5F, RIM[i][1] * 0.5F, 0.3F - 0.02F * i, borda, buffers);
            }
            // Shadow half a unit right and one unit down, at 85 percent of the text alpha.
            layer(graphics, font, text, 0.5F, 1.0F, 0.1F, fade(-16447476, alpha * 0.85F), buffers);
            if (halo) {
                for (float[] o : HALO) {
                    // Halo passes use 8 percent of the text alpha. With an opaque highlight and
                    // alpha below about 0.17, the alpha byte rounds under 4 and layer skips them.
                    layer(graphics, font, text, o[0] * 0.5F, o[1] * 0.5F, 0.05F,
                            fade(destaque, alpha * 0.08F), buffers);
                }
            }
        } else {
            // Opaco: de trás para a frente — halo, sombra, borda e por fim o corpo.
            if (halo) {
                // Opaque passes all sit at depth 0, so plain draw order decides what covers what.
                for (float[] o : HALO) {
                    layer(graphics, font, text, o[0] * 0.5F, o[1] * 0.5F, fade(destaque, alpha * 0.08F), buffers);
                }
            }
            layer(graphics, font, text, 0.5F, 1.0F, fade(-16447476, alpha * 0.85F), buffers);
            for (int[] o : RIM) {
                layer(graphics, font, text, o[0] * 0.5F, o[1] * 0.5F, borda, buffers);
            }
            // The body uses final_, the scaled matrix with no depth offset, and is issued last so
            // it covers the rim and shadow.
            font.m_272191_(text, 0.0F, 0.0F, alphaByte << 24 | 0xFFFFFF, false, final_,
                    new Gradient(buffers, topo, base, y0, y1), Font.DisplayMode.NORMAL, 0, 15728880);
        }
        graphics.m_280262_();
        pose.m_85849_();
    }

    /**
     * Same as the overload below, at depth 0.
     */
    private static void layer(GuiGraphics graphics, Font font, FormattedCharSequence text,
                              float dx, float dy, int cor, MultiBufferSource buffers) {
        layer(graphics, font, text, dx, dy, 0.0F, cor, buffers);
    }

    /**
     * Draws one flat-coloured copy of the text at an offset without the font's own shadow. It
     * pushes and pops its own pose, so offsets never accumulate between calls.
     */
    private static void layer(GuiGraphics graphics, Font font, FormattedCharSequence text,
                              float dx, float dy, float dz, int cor, MultiBufferSource buffers) {
        // Camadas quase invisíveis são puladas.
        if (cor >>> 24 < 4) {
            return;
        }
        PoseStack pose = graphics.m_280168_();
        pose.m_85836_();
        pose.m_252880_(dx, dy, dz);
        // 15728880 = luz máxima.
        font.m_272191_(text, 0.0F, 0.0F, cor, false, pose.m_85850_().m_252922_(), buffers,
                Font.DisplayMode.NORMAL, 0, 15728880);
        pose.m_85849_();
        graphics.m_280262_();
    }

    private static int fade(int argb, float alpha) {
        // Alfa 0 na cor de origem conta como opaco.
        int alfa = Math.round((argb >>> 24 == 0 ? 255 : argb >>> 24) * Math.max(0.0F, Math.min(1.0F, alpha)));
        // Scales the alpha byte by alpha clamped to 0..1 and keeps the RGB; 0xFF123456 at 0.5
        // becomes 0x80123456.
        return alfa << 24 | argb & 0xFFFFFF;
    }

    /**
     * Multiplies each channel by k and forces full alpha; a red of 200 at k 0.28 becomes 56.
     */
    private static int darken(int cor, float k) {
        return 0xFF000000 | Math.round((cor >> 16 & 255) * k) << 16 | Math.round((cor >> 8 & 255) * k) << 8
                | Math.round((cor & 255) * k);
    }

    /**
     * Moves each channel toward 255 by the fraction k and forces full alpha; a red of 100 at k
     * 0.55 becomes 185.
     */
    private static int lighten(int cor, float k) {
        int r = cor >> 16 & 255;
        int gC = cor >> 8 & 255;
        int b = cor & 255;
        return 0xFF000000 | Math.round(r + (255 - r) * k) << 16 | Math.round(gC + (255 - gC) * k) << 8
                | Math.round(b + (255 - b) * k);
    }

    /**
     * Buffer source that wraps every consumer it hands out in a Recolor, carrying the two tints
     * and the y band.
     */
    private record Gradient(MultiBufferSource in, int top, int bottom, float y0, float y1)
            implements MultiBufferSource {
        @Override
        public VertexConsumer m_6299_(RenderType type) {
            return new Recolor(in.m_6299_(type), this);
        }
    }

    /**
     * Records each vertex's y, and when that vertex's colour arrives, replaces its RGB with the
     * gradient tint multiplied by the incoming colour. It relies on each position call coming
     * before its colour call.
     */
    private static final class Recolor implements VertexConsumer {
        private final VertexConsumer out;
        private final Gradient g;
        private double y;

        Recolor(VertexConsumer out, Gradient g) { this.out = out; this.g = g; }

        @Override public VertexConsumer m_5483_(double x, double y, double z) {
            this.y = y; out.m_5483_(x, y, z); return this;
        }

        @Override public VertexConsumer m_6122_(int r, int gC, int b, int a) {
            // k is 0 at y0 and 1 at y1 and keeps going outside the band, where mix clamps the
            // result to 0..255. With a top red of 235, a bottom red of 148, k 0.5 and white input,
            // the red sent on is 192; alpha passes unchanged.
            float k = (float) ((y - g.y0) / (g.y1 - g.y0));
            int tr = (g.top >> 16) & 255, tg = (g.top >> 8) & 255, tb = g.top & 255;
            int br = (g.bottom >> 16) & 255, bg = (g.bottom >> 8) & 255, bb = g.bottom & 255;
            out.m_6122_(mix(tr, br, k) * r / 255, mix(tg, bg, k) * gC / 255,
                    mix(tb, bb, k) * b / 255, a);
            return this;
        }

        private static int mix(int p, int q, float k) {
            return Math.max(0, Math.min(255, Math.round(p + (q - p) * k)));
        }

        /**
         * The remaining calls forward unchanged to the wrapped consumer.
         */
        @Override public VertexConsumer m_7421_(float u, float v) { out.m_7421_(u, v); return this; }
        @Override public VertexConsumer m_7122_(int u, int v) { out.m_7122_(u, v); return this; }
        @Override public VertexConsumer m_7120_(int u, int v) { out.m_7120_(u, v); return this; }
        @Override public VertexConsumer m_5601_(float x, float y, float z) { out.m_5601_(x, y, z); return this; }
        @Override public void m_5752_() { out.m_5752_(); }
        @Override public void m_7404_(int r, int gC, int b, int a) { out.m_7404_(r, gC, b, a); }
        @Override public void m_141991_() { out.m_141991_(); }
    }
}

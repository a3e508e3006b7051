package com.dragonminez.champions.client.radar;

import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.RenderType;

import org.joml.Matrix4f;

/**
 * Solid-colour triangle emitter that writes straight into the GUI buffer of the {@link GuiGraphics}
 * a widget is rendering with.
 *
 * <p>Everything the radar paints is a triangle (the polygons are fan-triangulated, the fills are
 * vertical/radial colour blends, the strokes are thin quads). {@link #begin} flushes whatever the
 * GuiGraphics had pending and opens the GUI render type's buffer under the current pose;
 * {@link #end} flushes again so the emitted geometry is drawn before anything that follows.
 */
final class RadarCanvas {

    private GuiGraphics graphics;
    private VertexConsumer out;
    private Matrix4f pose;
    private float alpha = 1F;

    void begin(GuiGraphics g, float alpha) {
        g.m_280262_();
        this.graphics = g;
        this.pose = g.m_280168_().m_85850_().m_252922_();
        this.out = g.m_280091_().m_6299_(RenderType.m_285907_());
        // The clamp to [0, 1] keeps scaled vertex alphas within one byte.
        this.alpha = Math.max(0F, Math.min(1F, alpha));
    }

    void end() {
        // end may be called without a prior begin. It then only clears the fields.
        if (graphics != null) {
            graphics.m_280262_();
        }
        // After end, open() is false, and every emitting method returns without drawing until the
        // next begin.
        this.graphics = null;
        this.out = null;
        this.pose = null;
    }

    boolean open() {
        return out != null;
    }

    /**
     * Each corner alpha is scaled by the canvas alpha. A corner alpha of 0x80 at canvas alpha 0.5
     * goes out as 64.
     */
    private void vertex(float x, float y, int argb) {
        int a = Math.round(((argb >>> 24) & 0xFF) * alpha);
        out.m_252986_(pose, x, y, 0F).m_6122_((argb >> 16) & 0xFF, (argb >> 8) & 0xFF, argb & 0xFF, a).m_5752_();
    }

    /** One triangle with a colour per corner; the colours are interpolated across it. */
    void tri(float ax, float ay, int ca, float bx, float by, int cb, float cx, float cy, int cc) {
        if (out == null) {
            return;
        }
        // the GUI buffer takes quads, so the triangle goes out with its last corner repeated;
        // the corner order is chosen by the sign of the cross product so the winding is always the same
        float cross = (bx - ax) * (cy - ay) - (by - ay) * (cx - ax);
        // Collinear or coincident corners, with a cross of 0, take the second branch.
        if (cross > 0F) {
            vertex(ax, ay, ca);
            vertex(cx, cy, cc);
            vertex(bx, by, cb);
            vertex(bx, by, cb);
        } else {
            vertex(ax, ay, ca);
            vertex(bx, by, cb);
            vertex(cx, cy, cc);
            vertex(cx, cy, cc);
        }
    }

    void tri(float ax, float ay, float bx, float by, float cx, float cy, int color) {
        tri(ax, ay, color, bx, by, color, cx, cy, color);
    }

    /** A convex quad, its corners ordered by winding the same way {@link #tri} does. */
    void quad(float x0, float y0, float x1, float y1, float x2, float y2, float x3, float y3, int color) {
        if (out == null) {
            return;
        }
        // Winding is judged from the first three corners only, so all four must be given in order
        // around a convex shape.
        float cross = (x1 - x0) * (y2 - y0) - (y1 - y0) * (x2 - x0);
        if (cross > 0F) {
            vertex(x0, y0, color);
            vertex(x3, y3, color);
            vertex(x2, y2, color);
            vertex(x1, y1, color);
        } else {
            vertex(x0, y0, color);
            vertex(x1, y1, color);
            vertex(x2, y2, color);
            vertex(x3, y3, color);
        }
    }

    void rect(float x, float y, float w, float h, int color) {
        // A zero or negative size draws nothing rather than a mirrored rectangle.
        if (w <= 0F || h <= 0F) {
            return;
        }
        quad(x, y, x, y + h, x + w, y + h, x + w, y, color);
    }

    /** Thick line drawn as a quad; degenerate (near zero length) lines are skipped. */
    void line(float x0, float y0, float x1, float y1, float width, int color) {
        float dx = x1 - x0;
        float dy = y1 - y0;
        float len = (float) Math.sqrt(dx * dx + dy * dy);
        if (len < 1e-4F) {
            return;
        }
        // The offset is half the width along the unit normal on each side. A horizontal line of
        // width 2 spans y - 1 to y + 1.
        float nx = -dy / len * width * 0.5F;
        float ny = dx / len * width * 0.5F;
        quad(x0 + nx, y0 + ny, x0 - nx, y0 - ny, x1 - nx, y1 - ny, x1 + nx, y1 + ny, color);
    }

    /** Fan-triangulate {@code n} vertices (alternating x/y) taken from the scratch array {@code xy}
     * at offset 0, emitted around {@code (ox, oy)}. */
    void polygon(float[] xy, int n, float ox, float oy, int color) {
        // This fans out from vertex 0, making n - 2 triangles. Fewer than 3 vertices emit nothing,
        // and xy must hold at least 2n floats.
        for (int i = 1; i + 1 < n; i++) {
            tri(ox + xy[0], oy + xy[1],
                ox + xy[2 * i], oy + xy[2 * i + 1],
                ox + xy[2 * i + 2], oy + xy[2 * i + 3], color);
        }
    }

    /** Radial gradient: the centre at {@code innerArgb}, every rim vertex at {@code rimArgb}. */
    void polygonRadial(float[] xy, int n, float ox, float oy, float cx, float cy, int innerArgb, int rimArgb) {
        // The centre (cx, cy) is used as given, not shifted by (ox, oy). There is one triangle per
        // edge, and the last joins vertex n - 1 back to 0.
        for (int i = 0; i < n; i++) {
            int j = (i + 1) % n;
            tri(cx, cy, innerArgb,
                ox + xy[2 * i], oy + xy[2 * i + 1], rimArgb,
                ox + xy[2 * j], oy + xy[2 * j + 1], rimArgb);
        }
    }

    /** Vertical gradient by absolute {@code screenY}: {@code topArgb} at {@code yTop}, {@code botArgb}
     * at {@code yBot}, clamped outside. */
    void polygonVertical(float[] xy, int n, float ox, float oy, float yTop, float yBot, int topArgb, int botArgb) {
        // The floor keeps a yBot at or above yTop from dividing by zero. The blend then becomes a
        // near-hard switch at yTop.
        float span = Math.max(1e-4F, yBot - yTop);
        for (int i = 1; i + 1 < n; i++) {
            float ay = oy + xy[1];
            float by = oy + xy[2 * i + 1];
            float cy = oy + xy[2 * i + 3];
            tri(ox + xy[0], ay, mix(topArgb, botArgb, (ay - yTop) / span),
                ox + xy[2 * i], by, mix(topArgb, botArgb, (by - yTop) / span),
                ox + xy[2 * i + 2], cy, mix(topArgb, botArgb, (cy - yTop) / span));
        }
    }

    /** An outlined polygon: a thick line along every edge, the last vertex joined back to the first. */
    void outline(float[] xy, int n, float ox, float oy, float width, int color) {
        for (int i = 0; i < n; i++) {
            int j = (i + 1) % n;
            line(ox + xy[2 * i], oy + xy[2 * i + 1], ox + xy[2 * j], oy + xy[2 * j + 1], width, color);
        }
    }

    /**
     * t is clamped to [0, 1] and each channel blends on its own. The >>> keeps the alpha byte
     * unsigned. mix(0xFF000000, 0x00FFFFFF, 0.5) gives 0x80808080.
     */
    static int mix(int a, int b, float t) {
        t = Math.max(0F, Math.min(1F, t));
        int aa = Math.round(((a >>> 24) * (1F - t)) + ((b >>> 24) * t));
        int r = Math.round((((a >> 16) & 0xFF) * (1F - t)) + (((b >> 16) & 0xFF) * t));
        int g = Math.round((((a >> 8) & 0xFF) * (1F - t)) + (((b >> 8) & 0xFF) * t));
        int bl = Math.round(((a & 0xFF) * (1F - t)) + ((b & 0xFF) * t));
        return (aa << 24) | (r << 16) | (g << 8) | bl;
    }

    /**
     * An alpha of 0.5 gives a top byte of round(127.5) = 128. Any alpha bits already in rgb are
     * dropped.
     */
    static int argb(int rgb, float alpha) {
        return (Math.round(Math.max(0F, Math.min(1F, alpha)) * 255F) << 24) | (rgb & 0xFFFFFF);
    }
}

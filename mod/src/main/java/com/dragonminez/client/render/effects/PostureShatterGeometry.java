/*
 * Builds a posture-break burst as flat quads in a plane centred on 0,0 and hands each one to a
 * caller's Quad callback, keeping no state of its own. draw takes a progress from 0 to just under
 * 1 and emits, in order, a flash, six guard plates, a gold ring, an orange ring, shards and rays.
 * Each of these works out its own local time from progress and skips itself outside its window.
 * Colours are ARGB ints built by color, and lowQuality only lowers segment and shard counts.
 */
package com.dragonminez.client.render.effects;

/** Built-in posture-break burst. */
public final class PostureShatterGeometry {
    public static final double MAX_EXTENT = 3.20;

    private static final int GOLD = 0xFFD166;

    private static final int WHITE = 0xFFF6DD;
    private static final int ORANGE = 0xFF8A3D;
    private static final int EMBER = 0xFFB347;

    private PostureShatterGeometry() {}

    /** Emits the burst at the given progress (0 to 1) into {@code quad}. */
    public static void draw(Quad quad, double progress, boolean lowQuality) {
        if (progress < 0.0 || progress >= 1.0) return;
        flash(quad, progress, lowQuality);
        guard(quad, progress);
        ring(quad, progress, 0.00, 0.30, 2.35, 0.085, GOLD, lowQuality ? 48 : 96);
        ring(quad, progress, 0.10, 0.22, 1.55, 0.055, ORANGE, lowQuality ? 32 : 64);
        shards(quad, progress, lowQuality ? 12 : 22);
        rays(quad, progress);
    }

    /** White flash disc at the centre that grows and fades out. */
    private static void flash(Quad q, double p, boolean low) {
        // The flash uses the first 18% of progress; p = 0.09 gives t = 0.5 and radius 0.45 + 0.55
        // * 0.875 ≈ 0.93.
        double t = p / 0.18;
        if (t >= 1.0) return;
        double radius = 0.45 + 0.55 * ease(t);
        double alpha = Math.pow(1.0 - t, 1.4);
        int seg = low ? 16 : 28;
        for (int i = 0; i < seg; i++) {
            double a = i * Math.PI * 2.0 / seg, b = (i + 1) * Math.PI * 2.0 / seg;
            // Two corners sit at the centre, so each wedge collapses to a triangle running from
            // white at the middle to zero-alpha gold at the rim.
            int inner = color(WHITE, alpha), outer = color(GOLD, 0);
            q.draw(0, 0, 0, 0, Math.cos(b) * radius, Math.sin(b) * radius,
                    Math.cos(a) * radius, Math.sin(a) * radius, inner, inner, outer, outer);
        }
    }

    /** Six guard plates that swell, then split apart and fall away. */
    private static void guard(Quad q, double p) {
        if (p >= 0.55) return;
        // Before p = 0.08 split stays 0, so the plates only swell; from 0.08 to 0.55 split eases
        // from 0 to 1 while alpha drops to 0.
        double split = ease(Math.max(0, (p - 0.08) / 0.47));
        double alpha = p < 0.08 ? 1 : Math.pow(1 - split, 1.3);
        double radius = 0.62 + 0.10 * ease(Math.min(1, p / 0.08));  // swells, then bursts
        double thick = 0.075;
        for (int k = 0; k < 6; k++) {
            // Plate edges fall at 30, 90, 150 degrees and so on, so three plates have a positive
            // mean x and take the right-hand side while the other three take the left; twist turns
            // each plate about the centre by up to 0.35 rad.
            double a = Math.PI / 6.0 + k * Math.PI / 3.0;
            double b = a + Math.PI / 3.0;
            double mid = (Math.cos(a) + Math.cos(b)) * 0.5;
            // Left plates split left and down, right plates right and down.
            double sx = mid < 0 ? -1 : 1;
            double dx = sx * split * 0.55;
            double dy = -sx * split * 0.18 - split * split * 0.25;
            double twist = sx * split * 0.35;
            double x0 = rotX(Math.cos(a) * radius, Math.sin(a) * radius, twist) + dx;
            double y0 = rotY(Math.cos(a) * radius, Math.sin(a) * radius, twist) + dy;
            double x1 = rotX(Math.cos(b) * radius, Math.sin(b) * radius, twist) + dx;
            double y1 = rotY(Math.cos(b) * radius, Math.sin(b) * radius, twist) + dy;
            double x2 = rotX(Math.cos(a) * (radius - thick), Math.sin(a) * (radius - thick), twist) + dx;
            double y2 = rotY(Math.cos(a) * (radius - thick), Math.sin(a) * (radius - thick), twist) + dy;
            double x3 = rotX(Math.cos(b) * (radius - thick), Math.sin(b) * (radius - thick), twist) + dx;
            double y3 = rotY(Math.cos(b) * (radius - thick), Math.sin(b) * (radius - thick), twist) + dy;
            int color = color(k % 2 == 0 ? WHITE : GOLD, alpha);
            // Outer a, outer b, inner b, inner a walks the plate's outline so the quad doesn't
            // cross itself.
            q.draw(x0, y0, x1, y1, x3, y3, x2, y2, color, color, color, color);
        }
        if (p >= 0.05 && p < 0.30) {  // a jagged vertical crack briefly runs across the guard
            double a = (p - 0.05) / 0.25;
            // The jag values are x offsets; four segments, each 0.35 tall and 0.07 wide, join them
            // from y 0.70 down to -0.70.
            double[] jag = {0.02, -0.07, 0.06, -0.04, 0.03};
            for (int k = 0; k < jag.length - 1; k++) {
                double y0 = 0.70 - k * 0.35, y1 = y0 - 0.35, w = 0.035;
                int color = color(WHITE, 1 - a);
                q.draw(jag[k] - w, y0, jag[k] + w, y0, jag[k + 1] + w, y1, jag[k + 1] - w, y1,
                        color, color, color, color);
            }
        }
    }

    /** An expanding ring with a white-hot core and soft fading edges. */
    private static void ring(Quad q, double p, double delay, double from, double to,
                             double width, int glow, int seg) {
        // The delay shifts the ring's start; the orange ring at p = 0.55 has t = 0.5 and radius
        // 0.22 + 1.33 * 0.875 ≈ 1.38, since growth follows a cubic ease-out.
        double t = (p - delay) / (1.0 - delay);
        if (t <= 0 || t >= 1) return;
        double radius = from + (to - from) * (1 - Math.pow(1 - t, 3));
        double alpha = Math.pow(1 - t, 1.6);
        double thick = width * (1 - t * 0.8);
        double soft = thick * 0.9;  // soft edge on both sides of the core
        for (int i = 0; i < seg; i++) {
            double a = i * Math.PI * 2.0 / seg, b = (i + 1) * Math.PI * 2.0 / seg;
            int core = color(glow, alpha), hot = color(WHITE, alpha * 0.85), edge = color(glow, 0);
            // From the outside in, the bands go edge to core, core to white, white to core and
            // core to edge, so colour peaks at radius and reaches zero alpha thick + soft away on
            // each side.
            band(q, a, b, radius + thick + soft, radius + thick, edge, core);
            band(q, a, b, radius + thick, radius, core, hot);
            band(q, a, b, radius, radius - thick, hot, core);
            band(q, a, b, radius - thick, radius - thick - soft, core, edge);
        }
    }

    private static void band(Quad q, double a, double b, double ro, double ri, int outer, int inner) {
        q.draw(Math.cos(a) * ro, Math.sin(a) * ro, Math.cos(b) * ro, Math.sin(b) * ro,
                Math.cos(b) * ri, Math.sin(b) * ri, Math.cos(a) * ri, Math.sin(a) * ri,
                outer, outer, inner, inner);
    }

    /** Pointed slivers flung outward along a golden-angle spiral, spinning and falling. */
    private static void shards(Quad q, double p, int count) {
        double eased = 1 - Math.pow(1 - p, 2.4);
        for (int i = 0; i < count; i++) {
            // 2.399963 rad is the golden angle, which spreads shards around the circle without
            // lining up; i % 4, i % 3, i % 5 and i % 2 vary reach, length and colour, spin rate
            // and spin direction per shard.
            double yaw = i * 2.399963 + 0.3;
            double reach = 0.35 + eased * (1.35 + i % 4 * 0.22), drop = p * p * 0.45;
            double cx = Math.cos(yaw) * reach, cy = Math.sin(yaw) * reach - drop;
            double length = (0.10 + i % 3 * 0.045) * (1 - p * 0.6);
            double turn = yaw + p * (6 + i % 5) * (i % 2 == 0 ? 1 : -1);
            double lx = Math.cos(turn) * length, ly = Math.sin(turn) * length;
            // w is perpendicular to the shard at 45% of its length, making a diamond whose tip
            // reaches 1.6 lengths ahead of the centre and whose tail one length behind.
            double wx = -ly * 0.45, wy = lx * 0.45;
            int color = i % 3 == 0 ? WHITE : i % 3 == 1 ? GOLD : EMBER;
            // Alpha holds at 1 until p = 0.70, then falls linearly to 0 at p = 1.
            double alpha = p < 0.70 ? 1 : 1 - (p - 0.70) / 0.30;
            int tip = color(color, alpha), root = color(color, alpha * 0.55);
            q.draw(
                    cx + lx * 1.6, cy + ly * 1.6,
                    cx + wx, cy + wy,
                    cx - lx, cy - ly,
                    cx - wx, cy - wy,
                    tip, root, root, root);
        }
    }

    /** Eight thin light rays that shoot outward and fade. */
    private static void rays(Quad q, double p) {
        double t = p / 0.30;
        if (t >= 1.0) return;
        for (int i = 0; i < 8; i++) {
            double a = i * Math.PI / 4.0 + 0.39;
            // Even rays get 1.25 times and odd rays 0.85 times the base length, so long and short
            // rays alternate around the eight 45-degree directions.
            double inner = 0.50 + 0.60 * ease(t), outer = inner + (1.10 - t * 0.40) * (i % 2 == 0 ? 1.25 : 0.85);
            double width = 0.030 * (1 - t);
            double px = Math.cos(a), py = Math.sin(a);
            double ox = -py * width, oy = px * width;
            int hot = color(WHITE, 1 - t), edge = color(GOLD, 0);
            // Both middle corners are the outer point, so each ray tapers from a base 2 * width
            // across to a point.
            q.draw(px * inner + ox, py * inner + oy, px * outer, py * outer,
                    px * outer, py * outer, px * inner - ox, py * inner - oy,
                    hot, edge, edge, hot);
        }
    }

    private static double rotX(double x, double y, double a) { return x * Math.cos(a) - y * Math.sin(a); }
    private static double rotY(double x, double y, double a) { return x * Math.sin(a) + y * Math.cos(a); }
    private static double ease(double t) { t = Math.max(0, Math.min(1, t)); return 1 - Math.pow(1 - t, 3); }
    private static int color(int rgb, double alpha) {
        return (int) (Math.max(0, Math.min(1, alpha)) * 255) << 24 | rgb;
    }

    @FunctionalInterface
    public interface Quad {
        void draw(double x0, double y0, double x1, double y1,
                  double x2, double y2, double x3, double y3,
                  int c0, int c1, int c2, int c3);
    }
}

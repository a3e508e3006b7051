/*
 * Generates a 40-tick impact burst as flat 2D geometry and passes each piece to a caller-supplied
 * Saida as a coloured, textured quad tagged with a channel number. desenhar runs a fixed sequence
 * of layers: impact flash, core glow, hexagon with cracks, expanding rings, rays, flying shards
 * and a late gleam, each gated by its own time window inside [0, DURACAO). chao emits a separate
 * ring on its own, so the caller can place it on a second plane. Layers never build quads
 * directly: they go through sprite, tira, anel and tri, which drop nearly invisible pieces and
 * work out the corners. Output depends only on t and leve, with per-piece variation from the
 * deterministic hash h, so repeated calls for the same t yield the same quads.
 */
package com.dragonminez.client.render.effects;

public final class QuebraPosturaNova {

    /**
     * Length in ticks: desenhar emits nothing for t outside [0, 40), and the brilhoQuebrado fade
     * reaches zero exactly at 40.
     */
    public static final float DURACAO = 40f;
    public static final float EXTENSAO = 3.0f;

    public static final int BRANCO = 0xFFFADD;
    public static final int OURO = 0xFFD166;
    public static final int AMBAR = 0xFFB347;
    public static final int BRASA = 0xFF8A3D;

    private static final float TAU = (float) (Math.PI * 2.0);

    /**
     * Receives one quad as four corners in order, each with its position, texture coordinates and
     * its own alpha. canal selects the texture and blend pass, and a triangle arrives with its
     * last corner repeated.
     */
    public interface Saida {
        void quad(int canal, int rgb,
                  float x0, float y0, float u0, float v0, float a0,
                  float x1, float y1, float u1, float v1, float a1,
                  float x2, float y2, float u2, float v2, float a2,
                  float x3, float y3, float u3, float v3, float a3);
    }

    private QuebraPosturaNova() {}

    /**
     * With leve set, it halves the rays and shards, drops the shard trails and skips
     * brilhoQuebrado.
     */
    public static void desenhar(Saida saida, float t, boolean leve) {
        if (t < 0f || t >= DURACAO) return;

        quadroImpacto(saida, t);
        nucleo(saida, t);
        hexagono(saida, t);
        ondas(saida, t);
        raios(saida, t, leve);
        cacos(saida, t, leve);
        if (!leve) brilhoQuebrado(saida, t);
    }

    public static void chao(Saida saida, float t) {
        // u runs from 0 to 1 over ticks 1 to 14, the same window as the first ring in ondas. For
        // example, t = 7.5 gives u = 0.5, R = 0.5 + 2·eo(0.5) = 2.25 and fade k = 0.5^1.5 ≈ 0.35,
        // so the gold ring gets alpha ≈ 0.25.
        float u = (t - 1.0f) / 13.0f;
        if (u <= 0f || u >= 1f) return;
        float R = 0.5f + 2.0f * eo(u);
        float k = (float) Math.pow(1.0f - u, 1.5);
        anel(saida, 1, 0f, 0f, R, 0.22f * (1f - 0.6f * u), OURO, 0.70f * k);
        anel(saida, 1, 0f, 0f, R * 0.80f, 0.60f, AMBAR, 0.18f * k);
    }

    private static void quadroImpacto(Saida saida, float t) {
        // Channel 3 with a black colour darkens whatever is behind the flash during the first two
        // ticks.
        if (t < 2.0f) {
            float k = 1.0f - t / 2.0f;
            sprite(saida, 3, 0f, 0f, 1.7f, 0x000000, 0.55f * k);
        }
        if (t < 4.0f) {
            float k = (float) Math.pow(1.0f - t / 4.0f, 1.5);
            sprite(saida, 0, 0f, 0f, 1.25f + 0.5f * eo(t / 4.0f), BRANCO, 0.95f * k);
        }

        // Eight streaks are offset by 0.39 rad. Even streaks are 1.2× long and odd ones 0.8×, and
        // both their width and alpha shrink to zero at t = 3.
        if (t < 3.0f) {
            float u = t / 3.0f;
            for (int i = 0; i < 8; i++) {
                float ang = 0.39f + i * (TAU / 8f);
                float r0 = 0.45f + 0.40f * eo(u);
                float r1 = r0 + (1.9f - 0.6f * u) * (i % 2 == 0 ? 1.2f : 0.8f);
                tira(saida, 1,
                        (float) Math.cos(ang) * r0, (float) Math.sin(ang) * r0,
                        (float) Math.cos(ang) * r1, (float) Math.sin(ang) * r1,
                        0.11f * (1f - u), BRANCO, 1f - u, 0f);
            }
        }

        // A second, weaker flash and ring run from t = 3.4 to 6.4, starting just after the streaks
        // end.
        float p = t - 3.4f;
        if (p > 0f && p < 3f) {
            float k = (float) Math.pow(1f - p / 3f, 1.3f);
            sprite(saida, 0, 0f, 0f, 0.95f + 0.3f * eo(p / 3f), BRANCO, 0.80f * k);
            anel(saida, 1, 0f, 0f, 0.7f + 0.9f * eo(p / 3f), 0.16f * k + 0.02f, BRANCO, 0.9f * k);
        }
    }

    private static void nucleo(Saida saida, float t) {
        if (t >= 9f) return;
        // The colour goes from white to gold over the first 2.5 ticks, then from gold to ember
        // over the next 5. For example, t = 5 mixes OURO and BRASA at 0.5.
        int cor = t < 2.5f ? mix(0xFFFFFF, OURO, t / 2.5f) : mix(OURO, BRASA, clamp01((t - 2.5f) / 5f));
        // The alpha fade from t = 3 to 9 reaches zero at 9, so the early return there causes no
        // visible jump.
        float a = 1f - smooth(3f, 9f, t);
        sprite(saida, 0, 0f, 0f, 0.75f + 0.25f * eo(t / 3f), cor, 0.85f * a);
        sprite(saida, 0, 0f, 0f, 0.3f, 0xFFFFFF, 0.9f * (1f - smooth(1f, 5f, t)));
    }

    private static void hexagono(Saida saida, float t) {
        if (t >= 3.6f) return;
        // The radius eases from 0.7 to 0.76 during the first tick. The outline keeps full alpha
        // until t = 3, then fades linearly to zero at 3.6, where the early return takes over.
        float R = 0.7f + 0.06f * eo(t / 1f);
        float a = t < 3.0f ? 1f : 1f - (t - 3.0f) / 0.6f;
        for (int i = 0; i < 6; i++) {
            float a0 = 0.5235988f + i * 1.0471976f;
            float a1 = a0 + 1.0471976f;
            tira(saida, 1,
                    (float) Math.cos(a0) * R, (float) Math.sin(a0) * R,
                    (float) Math.cos(a1) * R, (float) Math.sin(a1) * R,
                    0.16f, i % 2 == 0 ? BRANCO : OURO, a, a);
        }
        // c grows from 0 at t = 0.8 to 1 at t = 2.6. Crack segment j is drawn once j/4 ≤ c, so at
        // t = 1.7 (c = 0.5) only the first two of the four segments show.
        float c = clamp01((t - 0.8f) / 1.8f);
        if (c <= 0f) return;
        // Jagged cracks growing from the centre towards each hexagon vertex
        for (int i = 0; i < 6; i++) {
            float ang = 0.5235988f + i * 1.0471976f;
            float px = 0f, py = 0f;
            for (int j = 1; j <= 4; j++) {
                float f = j / 4f;
                if (f > c + 0.001f) break;
                // Each point is pushed sideways by up to ±0.08 along the perpendicular, except the
                // last, which lands exactly on the vertex. Each segment starts at the previous
                // point.
                float jit = j == 4 ? 0f : (h(i * 7 + j, 3) - 0.5f) * 0.16f;
                float qx = (float) Math.cos(ang) * R * f - (float) Math.sin(ang) * jit;
                float qy = (float) Math.sin(ang) * R * f + (float) Math.cos(ang) * jit;
                tira(saida, 1, px, py, qx, qy, 0.08f, 0xFFFFFF, a, a);
                px = qx;
                py = qy;
            }
        }
    }

    private static void ondas(Saida saida, float t) {
        float u = (t - 1.0f) / 13.0f;
        if (u > 0f && u < 1f) {
            float R = 0.45f + 2.2f * eo(u);
            float k = (float) Math.pow(1f - u, 1.4f);
            anel(saida, 1, 0f, 0f, R, 0.2f * (1f - 0.7f * u) + 0.04f, BRANCO, 0.95f * k);
            anel(saida, 1, 0f, 0f, R * 0.94f, 0.5f, OURO, 0.22f * k);
        }
        // The ember ring starts two ticks after the white one and eases out to a smaller radius of
        // 1.8.
        float v = (t - 3.0f) / 13.0f;
        if (v > 0f && v < 1f) {
            float R = 0.35f + 1.45f * eo(v);
            float k = (float) Math.pow(1f - v, 1.6f);
            anel(saida, 1, 0f, 0f, R, 0.14f * (1f - 0.6f * v) + 0.03f, BRASA, 0.8f * k);
        }
    }

    private static void raios(Saida saida, float t, boolean leve) {
        float u = t / 9f;
        if (u >= 1f) return;
        int n = leve ? 6 : 12;
        for (int i = 0; i < n; i++) {
            // Rays are spread evenly round the circle. Each is jittered by up to ±0.175 rad and
            // given its own speed factor between 0.75 and 1.25 from h.
            float ang = TAU * i / n + (h(i, 1) - 0.5f) * 0.35f;
            float vel = 0.75f + 0.5f * h(i, 2);
            // The head eases out over u·1.3, so it reaches full length by u ≈ 0.77. The tail
            // trails it by a length that shrinks with 1 − u and never comes closer to the centre
            // than 0.45. Alpha runs from 0 at the tail to its peak at the head.
            float cab = 0.5f + 2.6f * vel * eo(u * 1.3f);
            float cauda = Math.max(0.45f, cab - (0.9f + 0.6f * h(i, 4)) * (1f - u));
            float a = (1f - u) * (1f - u);
            float cx = (float) Math.cos(ang), cy = (float) Math.sin(ang);
            tira(saida, 1,
                    cx * cauda, cy * cauda, cx * cab, cy * cab,
                    0.07f * (1f - 0.5f * u), (i % 3 == 0 ? OURO : BRANCO), 0f, 0.95f * a);
        }
    }

    private static void cacos(Saida saida, float t, boolean leve) {
        float u = t - 3.4f;
        if (u <= 0f || u >= 19f) return;
        // Shards live from t = 3.4 for 19 ticks and fade over their last 8.
        float a = 1f - smooth(11f, 19f, u);
        int passo = leve ? 2 : 1;
        // Four shards per hexagon side, flying outwards with damping and a slight fall
        for (int i = 0; i < 24; i += passo) {
            int lado = i / 4, k = i % 4;
            float a0 = 0.5235988f + lado * 1.0471976f;
            float a1 = a0 + 1.0471976f;
            // Each shard starts at fraction (k + 0.5)/4 along its side of the 0.7-radius hexagon
            // and flies outward along its normalised start position. No start point is at the
            // centre, so dl is never zero.
            float f = (k + 0.5f) / 4f;
            float bx = (float) (Math.cos(a0) * (1 - f) + Math.cos(a1) * f) * 0.7f;
            float by = (float) (Math.sin(a0) * (1 - f) + Math.sin(a1) * f) * 0.7f;
            float dl = (float) Math.sqrt(bx * bx + by * by);
            float dx = bx / dl, dy = by / dl;

            float vel = 0.16f + 0.10f * h(i, 5);
            // Distance is the running sum of a speed that decays by 0.86 per tick, vel·(1 −
            // 0.86^u)/0.14, which approaches vel/0.14. For example, vel = 0.16 heads towards ≈
            // 1.14 units. The u² term adds a slight drop.
            float d = vel * (1f - (float) Math.pow(0.86f, u)) / 0.14f;
            float px = bx + dx * d;
            float py = by + dy * d - 0.0016f * u * u;

            // Spin starts at a random angle within ±1 rad and turns at 0.12 to 0.30 rad per tick,
            // with alternate shards turning in opposite directions.
            float giro = (h(i, 6) - 0.5f) * 2f + u * (0.12f + 0.18f * h(i, 7)) * (i % 2 == 0 ? 1f : -1f);
            float tam = (0.15f + 0.10f * h(i, 8)) * (1f - 0.45f * smooth(8f, 19f, u));
            int cor = k % 2 == 0 ? BRANCO : (k == 1 ? OURO : AMBAR);

            float cg = (float) Math.cos(giro), sg = (float) Math.sin(giro);
            float tx = (dx * cg - dy * sg) * tam, ty = (dx * sg + dy * cg) * tam;
            // Two triangles form a kite: a long tip 1.8·tam ahead along the rotated direction,
            // side points at ±0.55·tam and a short tail 0.9·tam behind. The tail half is tinted
            // 35% towards ember.
            tri(saida, 2, px + tx * 1.8f, py + ty * 1.8f, px - ty * 0.55f, py + tx * 0.55f,
                    px + ty * 0.55f, py - tx * 0.55f, cor, 0.95f * a);
            tri(saida, 2, px - ty * 0.55f, py + tx * 0.55f, px - tx * 0.9f, py - ty * 0.9f,
                    px + ty * 0.55f, py - tx * 0.55f, mix(cor, BRASA, 0.35f), 0.8f * a);
            sprite(saida, 0, px, py, tam * 2.2f, cor, 0.35f * a);

            if (!leve && u < 8f) {
                // The trail runs from where the shard was 1.5 ticks earlier to its current
                // position, fading out by u = 8.
                float ux = u - 1.5f;
                float dt = ux > 0f ? vel * (1f - (float) Math.pow(0.86f, ux)) / 0.14f : 0f;
                tira(saida, 1, bx + dx * dt, by + dy * dt, px, py,
                        tam * 0.7f, cor, 0f, 0.5f * a * (1f - u / 8f));
            }
        }
    }

    private static void brilhoQuebrado(Saida saida, float t) {
        // The gleam fades in over ticks 13 to 17 and out over ticks 32 to 40.
        float a = smooth(13f, 17f, t) * (1f - smooth(32f, 40f, t));
        if (a <= 0.01f) return;
        for (int i = 0; i < 3; i++) {
            // Three straight strips each span a 36° chord from every other hexagon vertex. They
            // wobble slightly, fl swings alpha between 0.2 and 1.0, and alpha fades from the start
            // of each strip to its end.
            float a0 = 0.5235988f + (i * 2 + 1) * 1.0471976f
                    + 0.08f * (float) Math.sin(t * 0.2f + i);
            float a1 = a0 + 0.62831855f;
            float R = 0.62f;
            float fl = 0.6f + 0.4f * (float) Math.sin(t * 0.9f + i * 2.1f);
            tira(saida, 1,
                    (float) Math.cos(a0) * R, (float) Math.sin(a0) * R,
                    (float) Math.cos(a1) * R, (float) Math.sin(a1) * R,
                    0.07f, OURO, 0.4f * a * fl, 0.1f * a * fl);
        }
        for (int i = 0; i < 3; i++) {
            // Three crosses orbit at radius 0.42. tw clips the negative half of the sine to 0, so
            // each cross is dark for half its cycle and is skipped while its arms would be shorter
            // than 0.02. Each arm is brightest at the centre and fades to its tip.
            float ang = TAU * i / 3f + t * 0.05f;
            float cx = (float) Math.cos(ang) * 0.42f, cy = (float) Math.sin(ang) * 0.42f;
            float tw = Math.max(0f, (float) Math.sin(t * 0.55f + i * 2.3f));
            float L = 0.22f * tw;
            if (L < 0.02f) continue;
            tira(saida, 1, cx - L, cy, cx, cy, 0.05f, BRANCO, 0f, 0.9f * a * tw);
            tira(saida, 1, cx, cy, cx + L, cy, 0.05f, BRANCO, 0.9f * a * tw, 0f);
            tira(saida, 1, cx, cy - L, cx, cy, 0.05f, BRANCO, 0f, 0.9f * a * tw);
            tira(saida, 1, cx, cy, cx, cy + L, 0.05f, BRANCO, 0.9f * a * tw, 0f);
            sprite(saida, 0, cx, cy, 0.12f, OURO, 0.5f * a * tw);
        }
    }

    private static void sprite(Saida saida, int canal, float cx, float cy, float r, int rgb, float a) {
        // Draws an axis-aligned square of half-size r, with v = 1 along cy − r and v = 0 along cy
        // + r. Pieces with alpha at or below 0.004 are dropped here, as in the other emitters.
        if (a <= 0.004f || r <= 0f) return;
        saida.quad(canal, rgb,
                cx - r, cy - r, 0f, 1f, a,
                cx + r, cy - r, 1f, 1f, a,
                cx + r, cy + r, 1f, 0f, a,
                cx - r, cy + r, 0f, 0f, a);
    }

    private static void tira(Saida saida, int canal, float x0, float y0, float x1, float y1,
                             float w, int rgb, float a0, float a1) {
        if (a0 <= 0.004f && a1 <= 0.004f) return;
        float dx = x1 - x0, dy = y1 - y0;
        float l = (float) Math.sqrt(dx * dx + dy * dy);
        // Zero-length strips are dropped because the normal below divides by l.
        if (l < 1e-5f) return;
        // Corners are offset by half the width along the perpendicular. u runs across the width
        // and v along the length, so a texture profile in u softens the strip's edges.
        float nx = (-dy / l) * w * 0.5f, ny = (dx / l) * w * 0.5f;
        saida.quad(canal, rgb,
                x0 - nx, y0 - ny, 0f, 0f, a0,
                x0 + nx, y0 + ny, 1f, 0f, a0,
                x1 + nx, y1 + ny, 1f, 1f, a1,
                x1 - nx, y1 - ny, 0f, 1f, a1);
    }

    private static void anel(Saida saida, int canal, float cx, float cy, float R, float w, int rgb, float a) {
        if (a <= 0.004f || R <= 0f) return;
        // The inner radius is clamped at 0, so a band wider than twice R becomes a filled disc. u
        // runs from 0 on the inner edge to 1 on the outer edge.
        float r0 = Math.max(0f, R - w * 0.5f), r1 = R + w * 0.5f;
        int n = 48;
        for (int i = 0; i < n; i++) {
            float b0 = TAU * i / n, b1 = TAU * (i + 1) / n;
            float c0 = (float) Math.cos(b0), s0 = (float) Math.sin(b0);
            float c1 = (float) Math.cos(b1), s1 = (float) Math.sin(b1);
            saida.quad(canal, rgb,
                    cx + c0 * r0, cy + s0 * r0, 0f, 0f, a,
                    cx + c0 * r1, cy + s0 * r1, 1f, 0f, a,
                    cx + c1 * r1, cy + s1 * r1, 1f, 1f, a,
                    cx + c1 * r0, cy + s1 * r0, 0f, 1f, a);
        }
    }

    // Triangle sent as a quad with the last vertex repeated
    private static void tri(Saida saida, int canal, float ax, float ay, float bx, float by,
                            float cx, float cy, int rgb, float a) {
        if (a <= 0.004f) return;
        // All corners share UV (0.5, 0.5), so the whole triangle samples a single texture point.
        saida.quad(canal, rgb, ax, ay, 0.5f, 0.5f, a, bx, by, 0.5f, 0.5f, a,
                cx, cy, 0.5f, 0.5f, a, cx, cy, 0.5f, 0.5f, a);
    }

    // Deterministic pseudo-random value in [0, 1)
    private static float h(int i, int k) {
        // Takes the fractional part of a scaled sine of i and k. Callers change k to get unrelated
        // values for the same index i.
        double v = Math.sin(i * 12.9898 + k * 78.233) * 43758.5453;
        return (float) (v - Math.floor(v));
    }

    private static float clamp01(float x) {
        return Math.max(0f, Math.min(1f, x));
    }

    private static float smooth(float e0, float e1, float x) {
        // Smoothstep: returns 0 at or below e0 and 1 at or above e1, and halfway between them
        // gives 0.5.
        float t = clamp01((x - e0) / (e1 - e0));
        return t * t * (3f - 2f * t);
    }

    private static float eo(float x) {
        // Cubic ease-out that starts fast; for example, eo(0.5) = 0.875.
        x = clamp01(x);
        float y = 1f - x;
        return 1f - y * y * y;
    }

    private static int mix(int a, int b, float k) {
        // Blends each 8-bit channel linearly with rounding. k is not clamped, so callers keep it
        // within [0, 1].
        int r = Math.round((a >> 16 & 255) + ((b >> 16 & 255) - (a >> 16 & 255)) * k);
        int g = Math.round((a >> 8 & 255) + ((b >> 8 & 255) - (a >> 8 & 255)) * k);
        int bl = Math.round((a & 255) + ((b & 255) - (a & 255)) * k);
        return (r << 16) | (g << 8) | bl;
    }
}

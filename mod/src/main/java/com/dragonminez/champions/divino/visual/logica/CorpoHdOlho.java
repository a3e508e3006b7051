/*
 * Rasterises one eye into a res×res ARGB pixel array, with the canvas spanning 8 world units per
 * side. All helpers share four float colour planes. fio draws the decoration strokes first. Then
 * either ponto draws a dot-and-stem eye, or the loop in assar draws an almond opening whose height
 * follows the clamped openness p. Last, saida packs the planes into pixels. Colour reaches the
 * planes through cobrir, which layers coverage, and somar, which applies glows that win only where
 * they are stronger, so call order decides which layer shows.
 */
package com.dragonminez.champions.divino.visual.logica;

public final class CorpoHdOlho {

    public static final int RESOLUCAO = 256;

    private CorpoHdOlho() {
    }

    public static int[] assar(CorpoHdDef.Olho olho, double piscar, int res) {
        float[] r = new float[res * res];
        float[] g = new float[res * res];
        float[] b = new float[res * res];
        float[] a = new float[res * res];
        // Pixels per world unit, so the canvas covers 8 world units on each side whatever res is;
        // with res 256, s is 32.
        double s = res / 8.0;

        // Each stroke is a polyline of [x, y] world points joined segment by segment, so a stroke
        // with fewer than two points draws nothing; strokes go first so the eye's glow and fill
        // land on top of them.
        for (double[][] fio : olho.tracos()) {
            for (int i = 1; i < fio.length; i++) {
                fio(r, g, b, a, res, s,
                        fio[i - 1][0], fio[i - 1][1], fio[i][0], fio[i][1],
                        olho.largTraco(), olho.corTraco(), 0.55);
            }
        }

        double cx = olho.cx();
        double cy = olho.cy();
        double hw = olho.largura() * 0.5;
        double ho = olho.altura() * 0.5;
        // piscar is clamped to 0..1 and acts as openness: below, it scales the slit from 6% to
        // 100% of the profile height.
        double p = Math.max(0.0, Math.min(1.0, piscar));

        if (olho.ponto()) {
            ponto(r, g, b, a, res, s, olho, p);
            return saida(r, g, b, a, res);
        }

        for (int py = 0; py < res; py++) {
            double wy = (py + 0.5) / s;
            // Rows further than 2.6 half-heights plus half a unit from the centre are skipped
            // entirely, and nothing is drawn on them.
            if (Math.abs(wy - cy) > ho * 2.6 + 0.5) {
                continue;
            }
            for (int px = 0; px < res; px++) {
                double wx = (px + 0.5) / s;
                // Horizontal position normalised by the half-width: the fill needs |u| < 1, and
                // columns beyond 1.7 are skipped.
                double uAmend = (wx - cx) / hw;
                if (Math.abs(uAmend) > 1.7) {
                    continue;
                }

                // Half-height profile ho·(1−u²)^0.75, zero at and beyond |u| = 1; at u = 0.5 it is
                // about 0.81·ho.
                double limite = ho * Math.pow(Math.max(0.0, 1.0 - uAmend * uAmend), 0.75);
                double siClip = limite * (0.06 + 0.94 * p);
                // As the eye closes, the slit centre moves toward larger y by up to 15% of the
                // profile; dist is negative inside the slit and positive outside.
                double dy = wy - cy - (1.0 - p) * limite * 0.15;
                double dist = Math.abs(dy) - siClip;

                double pw = 1.0 / s;
                // Fill coverage is taken across one pixel width (pw) either side of the edge and
                // is forced to zero where |u| ≥ 1.
                double aPintura = CorpoHdCampo.suave(pw, -pw, dist) * (Math.abs(uAmend) < 1.0 ? 1 : 0);
                // Glow decays as a Gaussian of the outside distance, grows with openness and fades
                // sideways; at p = 1, dist = 0, u = 0 it is 0.75.
                double halo = Math.exp(-Math.pow(Math.max(0.0, dist) / (0.22 + 0.18 * p), 2.0))
                        * (0.35 + 0.4 * p)
                        * Math.max(0.0, 1.0 - Math.abs(uAmend) * 0.6);

                int idx = py * res + px;
                if (halo > 0.003) {
                    somar(r, g, b, a, idx, olho.corBrilho(), halo);
                }

                // Where there is no fill, only a thin rim within 0.07 units of the edge is drawn,
                // and then the pixel is done.
                if (aPintura <= 0.001) {
                    double aro = CorpoHdCampo.suave(0.07, 0.0, Math.abs(dist))
                            * (Math.abs(uAmend) < 1.02 ? 1 : 0);
                    if (aro > 0.001) {
                        cobrir(r, g, b, a, idx, olho.corAro(), aro * 0.9);
                    }
                    continue;
                }

                int cor;
                // An eye with p below 0.05 gets flat iris colour; otherwise q is the elliptical
                // radius, 0 at the centre and 1 at the edge.
                if (p < 0.05) {
                    cor = olho.corIris();
                } else {
                    double q = Math.min(1.0, Math.sqrt(uAmend * uAmend
                            + Math.pow(dy / Math.max(1e-6, limite), 2.0)));
                    int disco = Cor.mix(olho.corMiolo(), olho.corIris(), Math.min(1.0, q * 1.4));
                    // Past q = 0.7 the disc is mixed toward a red tone, reaching weight 0.6 at q =
                    // 1, since (1 − 0.7) / 0.3 · 0.6 = 0.6.
                    disco = Cor.mix(disco, 0xC8342A, Math.max(0.0, q - 0.7) / 0.3 * 0.6);
                    // The pupil is a vertical slit whose half-width is 6% of the eye width times
                    // p, narrowing to zero at the top and bottom of the opening.
                    double pupila = CorpoHdCampo.suave(pw, -pw,
                            Math.abs(uAmend) * hw - olho.largura() * 0.06
                                    * Math.pow(Math.max(0.0, 1.0 - Math.pow(dy / Math.max(1e-6, siClip), 2.0)), 0.5)
                                    * p);
                    cor = Cor.mix(disco, olho.corPupila(), pupila);
                }
                cobrir(r, g, b, a, idx, cor, aPintura);

                // An inner rim, using −dist, covers the last 0.06 units inside the edge after the
                // fill is laid.
                double aro = CorpoHdCampo.suave(0.06, 0.0, -dist);
                if (aro > 0.001) {
                    cobrir(r, g, b, a, idx, olho.corAro(), aro * 0.7);
                }
            }
        }
        return saida(r, g, b, a, res);
    }

    /**
     * Alpha above 1 is clipped, and pixels at or below 0.002 alpha stay 0; colour is stored
     * unpremultiplied in A, R, G, B byte order.
     */
    private static int[] saida(float[] r, float[] g, float[] b, float[] a, int res) {
        int[] px = new int[res * res];
        for (int i = 0; i < px.length; i++) {
            float al = Math.min(1.0f, a[i]);
            if (al <= 0.002f) continue;
            px[i] = (Math.round(al * 255.0f) << 24)
                    | (c8(r[i]) << 16) | (c8(g[i]) << 8) | c8(b[i]);
        }
        return px;
    }

    /**
     * Draws a round dot whose radius grows from 60% to 100% of half the width with p, plus a stem
     * of height altura·p rising toward smaller y; only a box of max(rd, altura) + 1.2 units around
     * the centre is visited.
     */
    private static void ponto(float[] r, float[] g, float[] b, float[] a, int res, double s,
                              CorpoHdDef.Olho olho, double p) {
        double cx = olho.cx();
        double cy = olho.cy();
        double rd = olho.largura() * 0.5 * (0.6 + 0.4 * p);
        double haste = olho.altura() * p;
        double pw = 1.0 / s;
        double bb = Math.max(rd, olho.altura()) + 1.2;
        int imin = (int) Math.max(0, Math.floor((cx - bb) * s));
        int imax = (int) Math.min(res - 1, Math.ceil((cx + bb) * s));
        int jmin = (int) Math.max(0, Math.floor((cy - bb) * s));
        int jmax = (int) Math.min(res - 1, Math.ceil((cy + bb) * s));

        for (int py = jmin; py <= jmax; py++) {
            double wy = (py + 0.5) / s;
            for (int px = imin; px <= imax; px++) {
                double wx = (px + 0.5) / s;
                double dc = Math.hypot(wx - cx, wy - cy) - rd;
                double dh = 1e9;
                double t = 0.0;
                double wh = 0.0;
                // In stem rows the width tapers from 0.92·rd at the centre to zero at the tip (t =
                // 1); above the tip the distance is to the tip point, and 1e9 keeps the stem out
                // of the minimum in all other rows.
                if (haste > 0.001 && wy <= cy && wy >= cy - haste) {
                    t = (cy - wy) / haste;
                    wh = rd * 0.92 * Math.pow(1.0 - t, 0.75);
                    dh = Math.abs(wx - cx) - wh;
                } else if (haste > 0.001 && wy < cy - haste) {
                    dh = Math.hypot(wx - cx, wy - (cy - haste));
                }
                // The smaller of the two distances joins dot and stem into one shape.
                double d = Math.min(dc, dh);
                int idx = py * res + px;

                double halo = Math.exp(-Math.pow(Math.max(0.0, d) / (0.24 + 0.2 * p), 2.0)) * (0.45 + 0.35 * p);
                if (halo > 0.003) {
                    somar(r, g, b, a, idx, olho.corBrilho(), halo);
                }

                double t2 = CorpoHdCampo.suave(pw, -pw, d);
                if (t2 <= 0.001) continue;

                int cor;
                // Pixels nearer the dot get a radial gradient; stem pixels redden toward the tip
                // and lighten along the centre line by w, which is 1 on the axis at the base.
                if (dc <= dh) {
                    double q = Math.min(1.0, Math.hypot(wx - cx, wy - cy) / Math.max(1e-6, rd));
                    cor = p < 0.05
                            ? Cor.mix(Cor.mix(olho.corIris(), olho.corMiolo(), 0.35), olho.corIris(), q)
                            : Cor.mix(olho.corMiolo(), olho.corIris(), Math.min(1.0, q * q * 0.9));
                } else {
                    double w = wh <= 1e-6 ? 0.0 : Math.max(0.0, 1.0 - Math.abs(wx - cx) / wh) * (1.0 - t);
                    cor = Cor.mix(olho.corIris(), 0xC8342A, Math.min(1.0, t * 0.8));
                    cor = Cor.mix(cor, olho.corMiolo(), w * 0.55);
                }
                cobrir(r, g, b, a, idx, cor, t2);
            }
        }
    }

    private static int c8(float v) {
        return Math.round(Math.max(0.0f, Math.min(1.0f, v)) * 255.0f);
    }

    // Composes the colour over the pixel with straight-alpha blending.
    private static void cobrir(float[] r, float[] g, float[] b, float[] a, int i, int cor, double ca) {
        // ca is clamped to 0..1, and each colour channel is weighted by each layer's effective
        // alpha and divided by the combined alpha aN, so over an empty pixel the result is just
        // the new colour at alpha ca.
        float ca2 = (float) Math.max(0.0, Math.min(1.0, ca));
        float aN = ca2 + a[i] * (1.0f - ca2);
        if (aN <= 0.0f) return;
        r[i] = ((cor >> 16 & 255) / 255.0f * ca2 + r[i] * a[i] * (1.0f - ca2)) / aN;
        g[i] = ((cor >> 8 & 255) / 255.0f * ca2 + g[i] * a[i] * (1.0f - ca2)) / aN;
        b[i] = ((cor & 255) / 255.0f * ca2 + b[i] * a[i] * (1.0f - ca2)) / aN;
        a[i] = aN;
    }

    // Replaces the pixel only when the new alpha is stronger than the current one.
    private static void somar(float[] r, float[] g, float[] b, float[] a, int i, int cor, double ca) {
        // Alpha is kept at the larger value instead of accumulating, so overlapping glows never
        // exceed the strongest one, and a weaker glow leaves any pixel, painted or not, untouched.
        if (ca <= a[i]) return;
        float ca2 = (float) Math.min(1.0, ca);
        r[i] = (cor >> 16 & 255) / 255.0f;
        g[i] = (cor >> 8 & 255) / 255.0f;
        b[i] = (cor & 255) / 255.0f;
        a[i] = ca2;
    }

    private static void fio(float[] r, float[] g, float[] b, float[] a, int res, double s,
                            double ax, double ay, double bx, double by,
                            double lt, int cor, double nit) {
        // sigma sets the glow width, at least 0.12 units; the pixel box is padded by hw + 3·sigma,
        // where the Gaussian has fallen to e^−9 of its peak.
        double hw = lt * 0.5;
        double sigma = Math.max(0.12, lt * 1.6);
        double pamanho = hw + sigma * 3.0;
        int imin = (int) Math.max(0, Math.floor((Math.min(ax, bx) - pamanho) * s));
        int imax = (int) Math.min(res - 1, Math.ceil((Math.max(ax, bx) + pamanho) * s));
        int jmin = (int) Math.max(0, Math.floor((Math.min(ay, by) - pamanho) * s));
        int jmax = (int) Math.min(res - 1, Math.ceil((Math.max(ay, by) + pamanho) * s));
        double dx = bx - ax;
        double dy = by - ay;
        double l2 = dx * dx + dy * dy;
        for (int py = jmin; py <= jmax; py++) {
            for (int px = imin; px <= imax; px++) {
                double wx = (px + 0.5) / s;
                double wy = (py + 0.5) / s;
                // t projects the pixel onto the segment, clamped to its ends, so d is the distance
                // to the nearest point; a zero-length segment is treated as point a.
                double t = l2 <= 1e-12 ? 0.0
                        : Math.max(0.0, Math.min(1.0, ((wx - ax) * dx + (wy - ay) * dy) / l2));
                double d = Math.hypot(ax + dx * t - wx, ay + dy * t - wy);
                int idx = py * res + px;

                // Glow is at full strength inside the half-width; with nit 0.55 it is written at
                // 0.33 alpha.
                double halo = nit * Math.exp(-Math.pow(Math.max(0.0, d - hw) / sigma, 2.0));
                if (halo > 0.003) {
                    somar(r, g, b, a, idx, cor, halo * 0.6);
                }
                // Solid core coverage is taken across one pixel either side of the half-width.
                double t2 = CorpoHdCampo.suave(hw + 1.0 / s, hw - 1.0 / s, d);
                if (t2 > 0.001) {
                    cobrir(r, g, b, a, idx, cor, t2);
                }
            }
        }
    }
}

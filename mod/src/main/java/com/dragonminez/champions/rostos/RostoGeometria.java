/*
 * Builds a deformed eye and mouth layer for a face as a stream of textured quads handed to a Saida
 * callback. For each of two eye sides, preparar turns a RostoPose (openness, blink, lower-lid
 * raise, brow shift) into per-column lid positions in a thread-local scratch table. camada, sprite
 * and linhaPalpebra read that table to emit the shifted skin above and below the eye, the visible
 * opening, the lashes, a lid line and the iris. boca and escalaBoca place a mouth image at a box
 * centre, and a pixel mode quantises openness and rounds positions.
 */
package com.dragonminez.champions.rostos;

public final class RostoGeometria {

    /**
     * Role values for camada's papel: ORIGINAL may sample through a per-layer crop, ATLAS draws
     * only the iris (or a faded fill for a missing eye), and any other value such as SOLIDO draws
     * the strips without a crop.
     */
    public static final int ORIGINAL = 0;
    public static final int ATLAS = 1;
    public static final int SOLIDO = 2;

    private RostoGeometria() {}

    /**
     * Per-thread scratch rows indexed by the constants below, one entry per eye column; the table
     * preparar returns is overwritten by its next call on the same thread.
     */
    private static final ThreadLocal<float[][]> RASCUNHO = ThreadLocal.withInitial(() -> new float[8][64]);
    /**
     * Row indices: lid edge y, lower lid y, their shifts from rest top and bottom, skin shift
     * above the eye, and openness ratio.
     */
    private static final int YU = 0, LOW = 1, DU = 2, DL = 3, BS = 4, OO = 5;

    /**
     * Emits one layer for both sides in a fixed order: skin strips, then the opening, then lashes
     * over them, then the lid line for the principal layer only, so later quads cover earlier
     * ones.
     */
    public static void camada(RostoAnalise.Resultado A, int k, int papel, boolean principal,
                              RostoPose P, Saida out) {
        for (int s = 0; s < 2; s++) {
            RostoAnalise.Lado L = A.lados[s];
            // A side with no eye gets one rectangle over its half of the face box that samples
            // itself; in ATLAS role it fades with semPupila and is dropped when almost fully
            // faded.
            if (!L.tem) {
                if (papel == ATLAS && P.semPupila >= 0.999f) continue;
                float x0 = s == 0 ? A.fx0 : A.centro;
                float x1 = s == 0 ? A.centro : A.fx1;
                retangulo(out, 0, 0, papel == ATLAS ? 1f - P.semPupila : 1f,
                    x0, A.fy0, x1, A.fy1, x0, A.fy0);
                continue;
            }
            float[][] b = preparar(A, L, s, P);
            if (papel == ATLAS) {
                iris(A, L, s, P, b, 0, null, out);
                continue;
            }
            // Only ORIGINAL takes a crop, chosen by layer k and side s; a missing crop table or
            // layer falls back to uncropped sampling.
            int[] rec = (papel == ORIGINAL && A.recorte != null && A.recorte[k] != null)
                ? A.recorte[k][s] : null;

            for (int j = 0; j < L.n - 1; j++) {
                // In pixel mode both edges of segment j use column j, giving flat steps; otherwise
                // the strip interpolates from column j to j+1.
                int a = j, c = A.pixel ? j : j + 1;
                float xa = L.xs[j], xb = L.xs[j + 1];

                // The region from the face top to the lash top is drawn shifted down by BS so skin
                // follows the closing lid; the next call shifts the region below the eye by the
                // lower-lid offset DL.
                faixa(out, 0, null, xa, xb,
                    A.fy0 + b[BS][a], L.top[a] - L.cilio[a] + b[BS][a], A.fy0, L.top[a] - L.cilio[a],
                    A.fy0 + b[BS][c], L.top[c] - L.cilio[c] + b[BS][c], A.fy0, L.top[c] - L.cilio[c]);
                faixa(out, 0, null, xa, xb,
                    L.bot[a] + b[DL][a], A.fy1 + b[DL][a], L.bot[a], A.fy1,
                    L.bot[c] + b[DL][c], A.fy1 + b[DL][c], L.bot[c], A.fy1);

                abertura(out, rec, L, a, c, xa, xb, b);
            }

            for (int j = 0; j < L.n - 1; j++) {
                int a = j, c = A.pixel ? j : j + 1;
                // Nas pontas do olho (fora do modo pixel) os cilios ficam sempre opacos.
                boolean cunha = !A.pixel && (j < 2 || j > L.n - 4);
                // Lashes stay at rest position and fade with openness; the smaller openness of the
                // two columns decides, so either edge closing hides them.
                float al = cunha ? 1f : cilioAlfa(A, Math.min(b[OO][a], b[OO][c]));
                if (al <= 0.001f) continue;

                faixa(out, 0, null, al, L.xs[j], L.xs[j + 1],
                    L.top[a] - L.cilio[a], L.top[a], L.top[a] - L.cilio[a], L.top[a],
                    L.top[c] - L.cilio[c], L.top[c], L.top[c] - L.cilio[c], L.top[c]);
            }

            if (principal) linhaPalpebra(A, L, b, out);
        }
    }

    /**
     * Draws the lid edge at YU in colour corLinha from source 2, sampling a one-texel square at
     * brancoX, brancoY. Its opacity is one minus the lash opacity, so the line takes over as the
     * lashes fade; at openness 0.89 both are 0.5.
     */
    private static void linhaPalpebra(RostoAnalise.Resultado A, RostoAnalise.Lado L, float[][] b, Saida out) {
        float u0 = A.brancoX + .5f, v0 = A.brancoY + .5f;
        float u1 = A.brancoX + 1.5f, v1 = A.brancoY + 1.5f;
        // Eye width, at least 1 so afina's division stays finite.
        float ew = Math.max(1f, L.ex1 - L.ex0);

        for (int j = 0; j < L.n - 1; j++) {
            int a = j, c = A.pixel ? j : j + 1;
            boolean interiorA = (L.bot[a] - L.top[a]) > .01f;
            boolean interiorC = (L.bot[c] - L.top[c]) > .01f;

            if (A.pixel) {
                // Pixel mode: a one-unit line just above the lid, never above the rest top, only
                // on open columns that are not almost fully open.
                if (!interiorA || b[OO][a] > .98f) continue;
                float t = Math.max(L.top[a], b[YU][a] - 1f);
                out.quad(2, A.corLinha, 1f,
                    L.xs[j], t, u0, v0, L.xs[j], t + 1f, u0, v1,
                    L.xs[j + 1], t + 1f, u1, v1, L.xs[j + 1], t, u1, v0);
            } else {
                if (!interiorA && !interiorC) continue;
                float oa = interiorA ? b[OO][a] : b[OO][c];
                float oc = interiorC ? b[OO][c] : b[OO][a];
                float al = 1f - cilioAlfa(A, Math.min(oa, oc));
                if (al <= .001f) continue;
                float ea = A.linhaEsp * afina(L.xs[a] - L.ex0, ew, interiorA);
                float ec = A.linhaEsp * afina(L.xs[c] - L.ex0, ew, interiorC);
                float ya = b[YU][a], yc = b[YU][c];
                float xa = L.xs[j], xc = L.xs[j + 1];
                // A column with no interior pulls its end toward the other: the start moves 60%
                // along, then the end is placed 40% along from the possibly moved start.
                if (!interiorA) { float k = .6f; xa = xa + (xc - xa) * k; ya = ya + (yc - ya) * k; }
                if (!interiorC) { float k = .4f; xc = xa + (xc - xa) * k; yc = ya + (yc - ya) * k; }
                // Thickness sits mostly above the lid edge, 75% above and 25% below.
                out.quad(2, A.corLinha, al,
                    xa, ya - ea * .75f, u0, v0, xa, ya + ea * .25f, u0, v1,
                    xc, yc + ec * .25f, u1, v1, xc, yc - ec * .75f, u1, v0);
            }
        }
    }

    /**
     * Thickness factor: 0.25 outside the eye, otherwise a sine bulge from 0.45 at the corners to
     * 1.0 mid-eye; a quarter of the width gives 0.45 + 0.55 * 0.707, about 0.84.
     */
    private static float afina(float x, float ew, boolean dentro) {
        if (!dentro) return .25f;
        float u = clamp(x / ew, 0f, 1f);
        return .45f + .55f * (float) Math.sin(Math.PI * u);
    }

    /**
     * Draws only the iris of side s through the sprite crop of layer k, passing ATLAS as the
     * source; temSprite reports the same conditions checked here.
     */
    public static void sprite(RostoAnalise.Resultado A, int k, int s, RostoPose P, Saida out) {
        RostoAnalise.Lado L = A.lados[s];
        if (!L.tem || A.sprite == null || A.sprite[k] == null || A.sprite[k][s] == null) return;
        float[][] b = preparar(A, L, s, P);
        iris(A, L, s, P, b, ATLAS, A.sprite[k][s], out);
    }

    public static boolean temSprite(RostoAnalise.Resultado A, int k, int s) {
        return A.lados[s].tem && A.sprite != null && A.sprite[k] != null && A.sprite[k][s] != null;
    }

    /**
     * Global settings read by iris: whether the pupil follows a shifted opening, and an extra
     * screen scale on the iris.
     */
    public static boolean PUPILA_ACOMPANHA = true;
    public static float ESCALA_IRIS_TELA = 1.0f;

    private static float[][] preparar(RostoAnalise.Resultado A, RostoAnalise.Lado L, int s, RostoPose P) {
        float[][] b = RASCUNHO.get();
        // Grows every row to twice the needed length when a side has more columns than fit.
        if (b[0].length < L.n) {
            for (int i = 0; i < b.length; i++) b[i] = new float[L.n * 2];
            RASCUNHO.set(b);
        }

        float eh = Math.max(1f, L.ey1 - L.ey0);
        for (int k = 0; k < L.n; k++) {
            float H = L.bot[k] - L.top[k];
            // Non-pixel openness can reach 1.45 and varies across the eye by inclina times dentro;
            // pixel openness snaps to 1 from 0.7, to 0.5 from 0.3, else 0.
            float oExpr = A.pixel
                ? clamp(P.abre[s], 0f, 1f)
                : clamp(P.abre[s] - P.inclina[s] * L.dentro[k], 0f, 1.45f);
            if (A.pixel) oExpr = oExpr >= .7f ? 1f : (oExpr >= .3f ? .5f : 0f);
            float o = oExpr * (1f - clamp(P.piscada, 0f, 1f));

            // Openness 1 puts the lid at the rest top and 0 at the bottom; above 1 it rises past
            // the top by 0.55 of the height per unit. With top 20, bottom 30: o 0.6 gives 24, o
            // 1.2 gives 18.9.
            float yu = o <= 1f ? L.bot[k] - o * H : L.top[k] - (o - 1f) * H * .55f;
            float low = L.bot[k] - clamp(P.baixa[s], 0f, .9f) * H;
            // If the upper lid passes the raised lower lid, both meet halfway so the opening never
            // inverts.
            if (yu > low) { float m = (yu + low) / 2f; yu = low = m; }

            // sob lifts the skin by eye height and sobInc pushes it down toward the inside;
            // outside pixel mode it also sags 40% of the closed part of the height, capped at the
            // lid drop plus half the lash height.
            float bs = -P.sob[s] * eh + P.sobInc[s] * L.dentro[k] * eh * 1.45f;
            if (!A.pixel) bs += 0.40f * Math.max(0f, (1f - oExpr) * H);
            if (!A.pixel) bs = Math.min(bs, Math.max(0f, yu - L.top[k]) + 0.5f * L.cilio[k]);
            if (A.pixel) { yu = Math.round(yu); low = Math.round(low); bs = Math.round(bs); }  // pixel: valores inteiros

            b[YU][k] = yu;
            b[LOW][k] = low;
            b[DU][k] = yu - L.top[k];
            b[DL][k] = low - L.bot[k];
            b[BS][k] = bs;
            // Openness ratio from the final lid; flat columns count as fully open.
            b[OO][k] = H < .01f ? 1f : (L.bot[k] - yu) / H;
        }
        return b;
    }

    /**
     * Draws the interior between lid and lower lid, not below the rest bottom. With the lid above
     * the rest top, donoY stretches the rest opening into the wider space; otherwise source rows
     * equal screen rows, so the lid just covers part of the eye.
     */
    private static void abertura(Saida out, int[] rec, RostoAnalise.Lado L, int a, int c,
                                 float xa, float xb, float[][] b) {
        float ta = L.top[a], ba = L.bot[a], tc = L.top[c], bc = L.bot[c];
        if ((ba - ta < .01f) && (bc - tc < .01f)) return;
        float dta = b[YU][a], dba = Math.min(b[LOW][a], ba);
        float dtc = b[YU][c], dbc = Math.min(b[LOW][c], bc);

        float sta = donoY(ta, ba, dta, dta), sba = donoY(ta, ba, dta, dba);
        float stc = donoY(tc, bc, dtc, dtc), sbc = donoY(tc, bc, dtc, dbc);

        if (dta >= ta) { sta = dta; sba = dba; }
        if (dtc >= tc) { stc = dtc; sbc = dbc; }

        faixa(out, rec == null ? 0 : 1, rec, xa, xb, dta, dba, sta, sba, dtc, dbc, stc, sbc);
    }

    /**
     * Maps y linearly so yu lands on top while bot stays on bot: with top 20, bot 30, yu 18, y 24
     * maps to 25. The divisor is kept at least 0.001.
     */
    private static float donoY(float top, float bot, float yu, float y) {
        if (yu >= top) return y;
        return top + (y - yu) * (bot - top) / Math.max(.001f, bot - yu);
    }

    /**
     * Draws the iris over each segment's visible opening, sampling the source moved by the gaze
     * offset and scaled by kk about the iris centre, so kk above 1 enlarges it.
     */
    private static void iris(RostoAnalise.Resultado A, RostoAnalise.Lado L, int s, RostoPose P,
                             float[][] b, int fonte, int[] rec, Saida out) {
        float alfa = L.irisEhOlho ? 1f : (1f - clamp(P.semPupila, 0f, 1f));
        if (alfa <= .001f) return;

        // Positive gaze scales the Max range, negative gaze the Min range, by the gaze magnitude.
        float gx = P.olhoX >= 0 ? P.olhoX * L.gxMax : -P.olhoX * L.gxMin;
        float gy = P.olhoY >= 0 ? P.olhoY * L.gyMax : -P.olhoY * L.gyMin;
        if (A.pixel) { gx = Math.round(gx); gy = Math.round(gy); }
        float kk = (A.pixel || L.irisEhOlho) ? 1f : clamp(P.pupila, .45f, 1.4f) * ESCALA_IRIS_TELA;
        // Com a palpebra deslocada, a pupila acompanha verticalmente a abertura visivel.
        float cx = L.irisX, cy = L.irisY;
        if (!A.pixel && !L.irisEhOlho && L.irisR > 0f) {
            float x = cx + gx;
            // Finds the segment under the shifted iris x, falling back to the last one; only the
            // first match is used.
            for (int j = 0; j < L.n - 1; j++) {
                if (L.xs[j + 1] < x && j < L.n - 2) continue;
                float t = clamp((x - L.xs[j]) / Math.max(.001f, L.xs[j + 1] - L.xs[j]), 0f, 1f);
                float vt = Math.max(b[YU][j], L.top[j]) * (1f - t)
                    + Math.max(b[YU][j + 1], L.top[j + 1]) * t;
                float vb = Math.min(b[LOW][j], L.bot[j]) * (1f - t)
                    + Math.min(b[LOW][j + 1], L.bot[j + 1]) * t;
                float nt = L.top[j] * (1f - t) + L.top[j + 1] * t;
                float nb = L.bot[j] * (1f - t) + L.bot[j + 1] * t;
                float y = cy + gy;
                // gy moves the iris centre to the same relative height in the visible opening:
                // rest 20 to 30, centre 25, visible 24 to 30 moves it by 2 to 27.
                if (PUPILA_ACOMPANHA && nb - nt > .01f && vb > vt
                        && (vt > nt + .01f || vb < nb - .01f)) {
                    float u = clamp((y - nt) / (nb - nt), 0f, 1f);
                    gy += vt + u * (vb - vt) - y;
                }
                break;
            }
        }

        for (int j = 0; j < L.n - 1; j++) {
            int a = j, c = A.pixel ? j : j + 1;
            if ((L.bot[a] - L.top[a] < .01f) && (L.bot[c] - L.top[c] < .01f)) continue;
            float xa = L.xs[j], xb = L.xs[j + 1];
            float dta = Math.max(b[YU][a], L.top[a]), dba = Math.min(b[LOW][a], L.bot[a]);
            float dtc = Math.max(b[YU][c], L.top[c]), dbc = Math.min(b[LOW][c], L.bot[c]);
            if (dba <= dta && dbc <= dtc) continue;

            // Screen to source: remove the gaze offset, then undo kk about the centre.
            float ua = cx + (xa - gx - cx) / kk, ub = cx + (xb - gx - cx) / kk;
            float v1 = cy + (dta - gy - cy) / kk, v2 = cy + (dba - gy - cy) / kk;
            float v3 = cy + (dbc - gy - cy) / kk, v4 = cy + (dtc - gy - cy) / kk;

            // rec[2], rec[3] is the source origin moved to rec[0], rec[1], bounded by width rec[4]
            // and height rec[5]; horizontal overflow is trimmed together with the matching screen
            // x, vertical values are clamped.
            if (rec != null) {
                ua = rec[0] + ua - rec[2];
                ub = rec[0] + ub - rec[2];
                v1 = rec[1] + v1 - rec[3];
                v2 = rec[1] + v2 - rec[3];
                v3 = rec[1] + v3 - rec[3];
                v4 = rec[1] + v4 - rec[3];
                float lo = rec[0], hi = rec[0] + rec[4];
                if (ub <= lo || ua >= hi) continue;
                if (ua < lo) { float t = (lo - ua) / (ub - ua); xa += (xb - xa) * t; ua = lo; }
                if (ub > hi) { float t = (hi - ua) / (ub - ua); xb = xa + (xb - xa) * t; ub = hi; }
                v1 = clamp(v1, rec[1], rec[1] + rec[5]); v2 = clamp(v2, rec[1], rec[1] + rec[5]);
                v3 = clamp(v3, rec[1], rec[1] + rec[5]); v4 = clamp(v4, rec[1], rec[1] + rec[5]);
            }
            out.quad(fonte, 0, alfa, xa, dta, ua, v1, xa, dba, ua, v2, xb, dbc, ub, v3, xb, dtc, ub, v4);
        }
    }

    private static void faixa(Saida out, int fonte, int[] rec, float xa, float xb,
                              float dta, float dba, float sta, float sba, float dtc, float dbc, float stc, float sbc) {
        faixa(out, fonte, rec, 1f, xa, xb, dta, dba, sta, sba, dtc, dbc, stc, sbc);
    }

    /**
     * Emits a vertical strip between xa and xb with screen and source rows per edge; source x
     * equals screen x unless a crop translates it. Nothing is drawn when both edges are under
     * 0.001 tall, and an inverted edge collapses to its top.
     */
    private static void faixa(Saida out, int fonte, int[] rec, float alfa, float xa, float xb,
                              float dta, float dba, float sta, float sba, float dtc, float dbc, float stc, float sbc) {
        if ((dba - dta < .001f) && (dbc - dtc < .001f)) return;
        if (dba < dta) { dba = dta; sba = sta; }
        if (dbc < dtc) { dbc = dtc; sbc = stc; }
        float ua = xa, ub = xb;
        if (rec != null) {
            ua = rec[0] + xa - rec[2]; ub = rec[0] + xb - rec[2];
            sta = rec[1] + sta - rec[3]; sba = rec[1] + sba - rec[3];
            stc = rec[1] + stc - rec[3]; sbc = rec[1] + sbc - rec[3];
        }
        // Corners go top-left, bottom-left, bottom-right, top-right.
        out.quad(fonte, 0, alfa, xa, dta, ua, sta, xa, dba, ua, sba, xb, dbc, ub, sbc, xb, dtc, ub, stc);
    }

    /**
     * Axis-aligned quad whose source is the same rectangle offset so (x0, y0) samples (u0, v0);
     * camada passes equal pairs, so the region samples itself.
     */
    private static void retangulo(Saida out, int fonte, int cor, float alfa,
                                  float x0, float y0, float x1, float y1, float u0, float v0) {
        float du = u0 - x0, dv = v0 - y0;
        out.quad(fonte, cor, alfa, x0, y0, x0 + du, y0 + dv, x0, y1, x0 + du, y1 + dv,
            x1, y1, x1 + du, y1 + dv, x1, y0, x1 + du, y0 + dv);
    }

    /**
     * Places the mouth image, variant 1 in pixel mode else 0, with its anchor ax, ay at the box
     * centre; source runs over the whole image in texels. A null mouth or a width not above zero,
     * NaN included, draws nothing.
     */
    public static void boca(RostoCatalogo.Boca boca, boolean pixel, float[] caixa, float aspecto, float escalaArte, Saida out) {
        int v = pixel ? 1 : 0;
        if (boca == null || !(boca.w[v] > 0)) return;
        float cx = (caixa[0] + caixa[2]) / 2f, cy = (caixa[1] + caixa[3]) / 2f;
        // Height also takes aspecto; pixel mode keeps the native size and rounds the origin.
        float sx = pixel ? 1f : escalaArte, sy = pixel ? 1f : escalaArte * aspecto;
        float x0 = cx - boca.ax[v] * sx, y0 = cy - boca.ay[v] * sy;
        if (pixel) { x0 = Math.round(x0); y0 = Math.round(y0); }
        float x1 = x0 + boca.w[v] * sx, y1 = y0 + boca.h[v] * sy;
        out.quad(0, 0, 1f, x0, y0, 0, 0, x0, y1, 0, boca.h[v], x1, y1, boca.w[v], boca.h[v], x1, y0, boca.w[v], 0);
    }

    /**
     * Fits the mouth width to the box, counting the box as at least 16% of the face width, clamped
     * to 14% to 36% of it. Face 100, box 20, largura[0] 10: 20 / 10 = 2, inside 1.4 to 3.6, times
     * escala and 1.12 gives 2.24 times escala.
     */
    public static float escalaBoca(RostoCatalogo.Boca boca, float[] caixa, float larguraRosto) {
        float lw = Math.max(caixa[2] - caixa[0], larguraRosto * 0.16f);
        return clamp(lw / Math.max(1f, boca.largura[0]),
            larguraRosto * 0.14f / Math.max(1f, boca.largura[0]),
            larguraRosto * 0.36f / Math.max(1f, boca.largura[0])) * boca.escala * 1.12f;
    }

    /**
     * A NaN value passes through unchanged, since neither comparison holds.
     */
    static float clamp(float v, float a, float b) {
        return v < a ? a : (v > b ? b : v);
    }

    /**
     * Lash opacity: in pixel mode on only from openness 0.98; otherwise a smoothstep from 0.80 to
     * 0.98, so 0.89 gives 0.5.
     */
    static float cilioAlfa(RostoAnalise.Resultado A, float o) {
        if (A.pixel) return o >= 0.98f ? 1f : 0f;
        float t = clamp((o - 0.80f) / 0.18f, 0f, 1f);
        return t * t * (3f - 2f * t);
    }

    /**
     * Receives each quad: fonte picks the source, cor a colour, alfa the opacity, then four
     * corners as screen x, y and source u, v.
     */
    public interface Saida {
        void quad(int fonte, int cor, float alfa,
                  float x0, float y0, float u0, float v0,
                  float x1, float y1, float u1, float v1,
                  float x2, float y2, float u2, float v2,
                  float x3, float y3, float u3, float v3);
    }
}

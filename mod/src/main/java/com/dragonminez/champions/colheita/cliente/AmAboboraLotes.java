/*
 * Builds camera-facing ribbon geometry and glow sprites for a pumpkin night scene: two procedural
 * ribbon textures, a general ribbon mesher, whip strikes driven by ab_chicote events, head flames,
 * a heart halo and drifting window dust. chicote runs once per pass, and aditivo picks either the
 * FITA_N batch (dark core, bright rims) or the wider additive FITA_A batch. Each routine clears
 * its batch, fills it through fita or sprite, and draws it once at the end. They all read shared
 * state from AmNoiteAbobora (time t, camera origin CAM_O, the per-frame QD). halo, brilho and
 * poeira all reuse the one BRILHO batch.
 */
package com.dragonminez.champions.colheita.cliente;

import com.dragonminez.champions.colheita.amanhecer.AmAboboraCalc;
import com.dragonminez.champions.colheita.amanhecer.AmMotor;
import com.google.gson.JsonArray;

final class AmAboboraLotes {
    private AmAboboraLotes() {
    }

    /**
     * Os lotes com textura (fita normal, fita aditiva e brilho).
     */
    static final AmPalcoLote FITA_N = new AmPalcoLote("ab_fita_n", AmPalcoLote.Mistura.ALFA);
    static final AmPalcoLote FITA_A = new AmPalcoLote("ab_fita_a", AmPalcoLote.Mistura.ADITIVO);
    static final AmPalcoLote BRILHO = new AmPalcoLote("ab_brilho", AmPalcoLote.Mistura.ADITIVO);

    /**
     * Cores violeta: núcleo e passada aditiva.
     */
    static final double[] VIO = {0.72, 0.26, 1.7};
    static final double[] VIO_A = {0.34, 0.1, 0.8};

    /**
     * Segmentos ao longo da fita.
     */
    static final int SEGS = 26;

    /**
     * Mask across the ribbon width. w is 0 at the centre (u=0.5) and 1 at the edges, so w≤0.5 is
     * near-black, 0.5<w≤0.72 is opaque white and anything wider is transparent. For example, u=0.2
     * gives w=0.6, a white rim texel.
     */
    static AmPalcoGl.Tex texN() {
        return AmPalcoGl.textura("ab_fita_n", 64, 4, false, false, (x, y, u, v, o) -> {
            double w = Math.abs(u * 2 - 1);
            double d = w > 0.5 ? 1.0 : 0.016;
            o[0] = o[1] = o[2] = d;
            o[3] = w <= 0.72 ? 1.0 : 0.0;
        });
    }

    /**
     * w is 1 at the centre and 0 at the edges, and alpha steps 0 / 0.35 / 1 at w=0.28 and 0.60. So
     * u in 0.3..0.7 is solid, the outer 14% on each side is empty and the band between is faint,
     * before AmPalcoLote.sr is applied.
     */
    static AmPalcoGl.Tex texA() {
        return AmPalcoGl.textura("ab_fita_a", 64, 4, false, false, (x, y, u, v, o) -> {
            double w = 1.0 - Math.abs(u * 2 - 1);
            double a = w < 0.28 ? 0.0 : (w < 0.60 ? 0.35 : 1.0);
            o[0] = o[1] = o[2] = 1.0;
            o[3] = AmPalcoLote.sr(a);
        });
    }

    /**
     * Funções de curva vetoriais (preenchem o array de saída).
     */
    interface Curva {
        /**
         * Writes the point at u (0..1) into o[0..2]. fita reuses one output array across calls, so
         * every implementation must fill all three slots.
         */
        void em(double u, double[] o);
    }

    /**
     * Uma fita ao longo da curva f, voltada para a câmera.
     */
    static void fita(AmPalcoLote L, AmPalcoQuadro q, Curva f, Escalar larg,
                     double[] cor, Escalar alfa) {
        // Samples SEGS+1 cross-sections. At each one, a forward-difference tangent and the
        // direction to the camera give a side vector, and the edge points A[s]/B[s] sit w on
        // either side of the curve. Quads then join each section to the next.
        double[] Q = new double[3];
        double[] Qn = new double[3];
        double[] tg = new double[3];
        double[][] A = new double[SEGS + 1][], B = new double[SEGS + 1][];
        double[] cam = AmNoiteAbobora.CAM_O;
        for (int s = 0; s <= SEGS; s++) {
            double u = s / (double) SEGS;
            f.em(u, Q);
            // The look-ahead sample is clamped at u=1, where it would equal Q and give a zero
            // tangent, hence the extrapolation below.
            f.em(Math.min(1.0, u + 1.0 / 26), Qn);
            if (u >= 1.0) { // extrapolar uma fatia na ponta
                f.em(25.0 / 26, tg);
                for (int i = 0; i < 3; i++) Qn[i] = Q[i] + (Q[i] - tg[i]);
            }
            double tx = Qn[0] - Q[0], ty = Qn[1] - Q[1], tz = Qn[2] - Q[2];
            // The 1e-12 keeps the division finite when two samples coincide.
            double tl = Math.sqrt(tx * tx + ty * ty + tz * tz) + 1e-12;
            tx /= tl; ty /= tl; tz /= tl;
            // lado = tangente × (Q até a câmera), normalizado. Faz a fita olhar de frente
            double cx = cam[0] - Q[0], cy = cam[1] - Q[1], cz = cam[2] - Q[2];
            double cl = Math.sqrt(cx * cx + cy * cy + cz * cz) + 1e-12;
            cx /= cl; cy /= cl; cz /= cl;
            double lx = ty * cz - tz * cy, ly = tz * cx - tx * cz, lz = tx * cy - ty * cx;
            double ll = Math.sqrt(lx * lx + ly * ly + lz * lz);
            // When the tangent points almost straight at the camera, the cross product vanishes.
            // The world x axis is then used as the side vector so the section still has width.
            if (ll < 1e-4) {
                lx = 1;
                ly = 0;
                lz = 0;
            } else {
                lx /= ll;
                ly /= ll;
                lz /= ll;
            }
            double w = larg.em(u);
            A[s] = AmNoiteAbobora.pal(Q[0] - lx * w, Q[1] - ly * w, Q[2] - lz * w);
            B[s] = AmNoiteAbobora.pal(Q[0] + lx * w, Q[1] + ly * w, Q[2] + lz * w);
        }
        for (int s = 0; s < SEGS; s++) {
            // Alpha is read at the segment midpoint, e.g. u=1/52 for s=0. Segments below 0.01 are
            // not emitted at all.
            double a = alfa.em((s + 0.5) / SEGS);
            if (a < 0.01) continue;
            L.quad(q, A[s], B[s], B[s + 1], A[s + 1], cor[0], cor[1], cor[2], a);
        }
    }

    /**
     * Scalar profile over the ribbon parameter u in 0..1, used here for width and alpha.
     */
    interface Escalar {
        double em(double u);
    }

    /**
     * Delega a AmAboboraCalc.ss.
     */
    static double ss(double u) {
        return AmAboboraCalc.ss(u);
    }

    /**
     * Cubic ease-out on u clamped to 0..1: it moves fast at first and stops gently. For example,
     * eout(0.5)=1−0.5³=0.875.
     */
    static double eout(double u) {
        u = Math.max(0, Math.min(1, u));
        return 1 - Math.pow(1 - u, 3);
    }

    /**
     * Each ab_chicote event yields one whip ribbon: the tip winds back, snaps onto the event
     * target, then recoils. The core pass also adds head flames, and a single draw at the end
     * covers all of it.
     */
    static void chicote(AmPalcoQuadro q, boolean aditivo) {
        AmAboboraCalc.Quadro QD = AmNoiteAbobora.QD;
        AmPalcoLote L = aditivo ? FITA_A : FITA_N;
        L.limpar();
        L.textura(aditivo ? texA() : texN());

        double[] H = AmAboboraCalc.CORACAO;

        double[] Hw = {H[0], H[1], -H[2]}; // +Z para -Z
        double t = AmNoiteAbobora.t;

        for (AmMotor.EventoS ev : q.eventos()) {
            if (!"ab_chicote".equals(ev.e().tipo)) continue;
            JsonArray al = ev.e().cru.has("alvo") && ev.e().cru.get("alvo").isJsonArray()
                    ? ev.e().cru.getAsJsonArray("alvo") : null;
            // Events without an alvo array of at least three numbers are skipped. The target's z
            // is mirrored the same way as the heart's.
            if (al == null || al.size() < 3) continue;
            double ax = al.get(0).getAsDouble(), ay = al.get(1).getAsDouble(), az = al.get(2).getAsDouble();
            // The snap time defaults to 0.42 after the event start, which makes g0=0.42.
            double em = ev.e().num("em", ev.e().t + 0.42);

            // The 0.001 floor keeps idade/g0 finite when em is not after t.
            double g0 = Math.max(0.001, em - ev.e().t); // tempo até o estalo
            double idade = ev.idade();
            double fo = ev.e().num("forca", 1.0);

            double x = idade - g0; // fase: voo (<0) -> estalo -> recolhe (>0)
            double[] ate = {ax, ay, -az};
            double[] ini = {Hw[0] + (ax - H[0]) * 0.10, Hw[1] - 2.0, Hw[2] + (H[2] - az) * 0.12};
            double[] atras = {ini[0], ini[1] + 13.0, ini[2] + 11.0};
            double[] pp = new double[3];
            // Wind-up: the tip eases from ini toward atras (13 up, 11 further in z). With g0=0.42
            // and idade=0.21, k=eout(0.5)=0.875 of the way.
            if (x < 0) {
                double k = eout(idade / g0);
                for (int i = 0; i < 3; i++) pp[i] = ini[i] + (atras[i] - ini[i]) * k;
            } else if (x < 0.100) {
                double k = x / 0.100;
                for (int i = 0; i < 3; i++) pp[i] = atras[i] + (ate[i] - atras[i]) * k * k; // acelera no golpe
            } else {
                double k = Math.max(0, Math.min(1, (x - 0.100) / 0.75));
                for (int i = 0; i < 3; i++) pp[i] = ate[i] + (ini[i] - ate[i]) * ss(k);
            }
            // Arc factor: 1 until the snap, then it falls linearly to 0 over 0.5.
            double arq = idade < g0 ? 1.0 : Math.max(0, 1.0 - (idade - g0) * 2.0);
            // The control point lies halfway between base and tip. It is lifted by 6, plus up to 9
            // more while arq is high, so the whip bows upward before it straightens.
            double[] mid = {(ini[0] + pp[0]) / 2, (ini[1] + pp[1]) / 2 + 6.0 + 9.0 * arq,
                    (ini[2] + pp[2]) / 2 + 3.0 * arq};
            // Before the snap, idade−g0 is negative and ida clamps to 1. It reaches 0 at 0.9 after
            // the snap.
            double ida = Math.max(0, Math.min(1, 1.0 - (idade - g0) / 0.90)); // fade rápido após o alcance
            // Bézier quadrática com uma ondulação que some nas pontas.
            Curva bez = (u, o) -> {
                double a = 1 - u;
                o[0] = a * a * ini[0] + 2 * a * u * mid[0] + u * u * pp[0];
                // The wave amplitude 0.5·4u(1−u) is 0 at u=0 and u=1 and 0.5 at u=0.5, so base and
                // tip stay exactly on the Bézier.
                o[1] = a * a * ini[1] + 2 * a * u * mid[1] + u * u * pp[1] + Math.sin(u * 13 - idade * 22) * 0.50 * (1 - u) * u * 4.0;
                o[2] = a * a * ini[2] + 2 * a * u * mid[2] + u * u * pp[2];
            };
            // Width tapers from 1.10 at the base to 0.18 at the tip, is scaled by forca, and
            // shrinks to 35% as ida fades.
            Escalar lg = u -> (1.10 - 0.92 * u) * fo * (0.35 + 0.65 * ida);
            if (aditivo) { // passada aditiva: fita mais larga e translúcida
                fita(L, q, bez, u -> lg.em(u) * 1.9, VIO_A, u -> 0.50 * (0.3 + 0.7 * ida));
            } else { // núcleo
                fita(L, q, bez, lg, VIO, u -> 1.0);
            }
        }

        // — Chamas em redemoinho à noite na cabeça —
        if (!aditivo && QD.chamaK > 0.05 && QD.noite > 0.5) {
            // Flames are drawn only on the core pass, and only while chamaK exceeds 0.05 and noite
            // exceeds 0.5.
            double esc = QD.esc;
            // Reduced mode draws 2 flame tongues instead of 4.
            int nq = AmNoiteAbobora.reduzido() ? 2 : 4;
            for (int qq = 0; qq < nq; qq++) {
                double a0 = 0.5 + qq * 0.72 + Math.sin(t * 0.7 + qq) * 0.25;
                // Length swings between 2 and 12, grows up to 1.8× with noite, and scales with
                // chamaK.
                double L0 = (7.0 + 5.0 * Math.sin(t * 2.3 + qq * 1.7)) * (1.0 + 0.8 * QD.noite) * QD.chamaK;
                double[] ini = {Hw[0] + Math.cos(a0) * esc * 0.72, Hw[1] + esc * 0.45 + Math.sin(a0) * esc * 0.28, Hw[2]};
                double[] dir = {Math.cos(a0) * 0.7, 0.75, Math.sin(a0 * 3.0) * 0.3};
                // A per-iteration copy of the loop index, so the lambda can capture it.
                int fq = qq;
                Curva bez = (u, o) -> {
                    o[0] = ini[0] + dir[0] * u * L0 + Math.sin(u * 9 + t * 7 + fq) * 1.0 * u;
                    o[1] = ini[1] + dir[1] * u * L0 + u * u * 3.0;
                    o[2] = ini[2] + dir[2] * u * L0 + Math.cos(u * 7 + t * 6 + fq) * 0.6 * u;
                };
                // Width runs from 1.15 at the root to 0.15 at the tip, widened as noite rises.
                fita(L, q, bez, u -> (1.15 - u) * (0.75 + 0.45 * QD.noite), VIO, u -> 1.0);
            }
        }
        L.desenhar(q);
    }

    /**
     * Brilho grande atrás do coração, afastado na direção oposta à câmera.
     */
    static void halo(AmPalcoQuadro q) {
        AmAboboraCalc.Quadro QD = AmNoiteAbobora.QD;
        double kk = QD.chamaK;
        // No halo is drawn when chamaK is below 0.01. Otherwise colour and alpha both scale with
        // it.
        if (kk < 0.01) return;
        double[] H = AmAboboraCalc.CORACAO;
        double[] w = {H[0], H[1], -H[2]};
        double[] c = AmNoiteAbobora.CAM_O;
        double dx = c[0] - w[0], dy = c[1] - w[1], dz = c[2] - w[2];
        double dl = Math.sqrt(dx * dx + dy * dy + dz * dz) + 1e-9;
        dx /= dl;
        dy /= dl;
        dz /= dl;
        // Placed 18 units past the mirrored heart on the line from the camera and raised by 2, so
        // it sits behind the heart as seen by the viewer.
        double[] p = AmNoiteAbobora.pal(w[0] - dx * 18.0, w[1] + 2.0 - dy * 18.0, w[2] - dz * 18.0);
        // Alpha is 0.42·(0.70+0.50·bate), which gives 0.294 when bate is 0.
        brilho(q, p, QD.esc * 4.4, 0.16 * kk, 0.04 * kk, 0.40 * kk, 0.42 * (0.70 + 0.50 * QD.bate));
    }

    /**
     * Clears, fills and draws the shared BRILHO batch for a single sprite. It must not run while
     * poeira is filling that same batch.
     */
    static void brilho(AmPalcoQuadro q, double[] p, double tam, double r, double g, double b, double a) {
        BRILHO.limpar();
        BRILHO.textura(AmPalcoLote.BRILHO());
        BRILHO.sprite(q, p[0], p[1], p[2], tam, r, g, b, a);
        BRILHO.desenhar(q);
    }

    // poeira das janelas

    static double[][] GRAOS; // {ciclo, fase, x, z, y0, tam, quente(0/1)}

    /**
     * Dust motes rise through window light. Each of up to 120 grains loops on its own cycle,
     * climbing 18 units while fading in and out, and q.pedir limits how many are drawn.
     */
    static void poeira(AmPalcoQuadro q) {
        AmAboboraCalc.Quadro QD = AmNoiteAbobora.QD;
        // Grains are built once, on the first call, each from a generator seeded with 0xA0B0 plus
        // its index.
        if (GRAOS == null) {
            GRAOS = new double[120][];
            for (int j = 0; j < GRAOS.length; j++) {
                AmAboboraCalc.Sorte R = new AmAboboraCalc.Sorte(0xA0B0 + j);
                double ciclo = 7.0 + R.next() * 7.0;
                double fase = R.next();
                double x = (R.next() - 0.5) * 120.0;
                double z = 10.0 + R.next() * 96.0;
                double y0 = 2.0 + R.next() * 74.0;
                double s = 0.20 + R.next() * 0.32;
                double qu = R.next() < 0.5 ? 1 : 0;
                GRAOS[j] = new double[]{ciclo, fase, x, z, y0, s, qu};
            }
        }
        // Requests 56 or 120 sprites. Only the granted count is drawn, and nothing is drawn if
        // none are granted.
        int nP = q.pedir(AmNoiteAbobora.reduzido() ? 56 : 120);
        if (nP <= 0) return;
        double t = AmNoiteAbobora.t;
        double kj = 0.35 + 0.40 * QD.janK; // intensidade segue a luz das janelas
        BRILHO.limpar();
        BRILHO.textura(AmPalcoLote.BRILHO());
        for (int j = 0; j < Math.min(nP, GRAOS.length); j++) {
            double[] G = GRAOS[j];
            // Loop position in 0..1, where the second modulo keeps negative values in range. u
            // advances by 1 every 2·ciclo of t, so ciclo 10 gives a 20-unit loop.
            double u = ((t * 0.5 / G[0] + G[1]) % 1.0 + 1.0) % 1.0;
            double y = G[4] + u * 18.0;
            // sin(πu) is 0 at both ends of the loop, so grains fade in and out instead of popping.
            // At u=0.25 the alpha is about 0.71·kj.
            double a = Math.sin(Math.PI * u) * kj;
            if (a < 0.01) continue;
            // Sways ±1.5 sideways over time, and z is negated to match the scene's mirrored depth.
            double[] p = AmNoiteAbobora.pal(G[2] + Math.sin(t * 0.4 + j) * 1.5, y, -G[3]);
            boolean qu = G[6] > 0.5;
            // grãos quentes ou frios
            BRILHO.sprite(q, p[0], p[1], p[2], G[5],
                    (qu ? 2.0 : 1.6) * a, (qu ? 1.15 : 0.7) * a, (qu ? 0.34 : 0.20) * a, 1.0);
        }
        BRILHO.desenhar(q);
    }
}

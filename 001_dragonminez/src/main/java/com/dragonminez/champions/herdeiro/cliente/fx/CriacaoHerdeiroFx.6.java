package com.dragonminez.champions.herdeiro.cliente.fx;

import com.dragonminez.champions.bosses.cliente.fx.mundo.FxMat;
import com.dragonminez.champions.bosses.cliente.fx.mundo.PincelFx;

public final class CriacaoHerdeiroFx extends HerdeiroFxBase {

    private static final double[] QUENTE = {1.0, 0.93, 0.74};
    private static final double[] VEU_VERDE = {0.04, 0.2, 0.06};
    private static final double[] VEU_OURO = {0.22, 0.13, 0.02};
    private static final double[] VEU_TERRA = {0.12, 0.07, 0.015};

    private static final double[] ESPINHO = {1.0, 0.4, 0.12};
    private static final double[] NUC_ESPINHO = {0.42, 0.15, 0.05};

    private static final double[] NUC_FACHO = {0.38, 0.23, 0.05};

    /**
     * Per-point widths and alphas, refilled before each trace; a stroke here uses at most 24
     * points, within the 64 entries.
     */
    private final double[] wb = new double[64];
    private final double[] ab = new double[64];
    private final double[] u3 = new double[3];
    private final double[] u4 = new double[3];

    private double folhaBase = 1.0;

    private void facho(PincelFx fx, double[] r, double idle, double t, int seed, double intensity) {
        // Draws only from t = 0 to 1.6; the beam drops in over the first 0.22 and cools from 0.9
        // to 1.6.
        if (t < 0 || t > 1.6) return;
        final double RISE = 0.22;
        double rise = FxMat.eout(FxMat.sat(t / RISE));
        double cool = 1.0 - FxMat.ss(0.9, 1.6, t);
        double topY = r[1] + 9.0;
        double tipY = FxMat.lerp(topY, r[1], rise);
        int n = 10;
        for (int i = 0; i < n; i++) {
            double v = i / (n - 1.0);
            pts[i][0] = r[0]; pts[i][2] = r[2];
            pts[i][1] = FxMat.lerp(topY, tipY, v);
            wb[i] = 0.6 + 0.65 * v;
            ab[i] = cool * FxMat.ss(0, 0.5, v);
        }
        tracar(fx, pts, n, VEU_OURO, 1.5, 0.22, HerdeiroCores.OURO, 0.48, NUC_FACHO, 0.11, 0.5, false);

        u4[0] = r[0]; u4[1] = r[1] + 0.3; u4[2] = r[2];
        halo(fx, u4, 1.6, HerdeiroCores.OURO_CLARO, 0.5 * cool * FxMat.ss(0.15, 0.25, t));
        // Three rings start 0.07 apart, fall from 6 above the root to 0.1 in 0.3, then rise by
        // idle + 0.4; radii are 0.62, 0.54 and 0.46.
        for (int k = 0; k < 3; k++) {
            double st = FxMat.sat((t - k * 0.07) / 0.3);
            double y = st < 1 ? FxMat.lerp(r[1] + 6.0, r[1] + 0.1, FxMat.eout(st))
                    : r[1] + 0.1 + (idle + 0.4) * FxMat.eout(FxMat.sat((t - 0.35 - k * 0.08) / 0.8));
            double a = cool * FxMat.ss(0, 0.05, t - k * 0.07) * (1.0 - FxMat.ss(1.0, 1.5, t));
            anel(fx, r[0], y, r[2], 0.62 - 0.08 * k, seed + k, 1.0, 36, 0.08, a, null, 0, HerdeiroCores.OURO_CLARO, HerdeiroCores.NUC_OURO, 0.03);
        }
        // Sparks appear only when intensity is above 0.4.
        if (intensity > 0.4) {
            for (int k = 0; k < 6; k += Math.max(1, fx.passo())) {
                double pr = fr(t * 0.8 + FxMat.hash1(k, seed));
                double ang = FxMat.hash1(k, seed + 1) * 6.283;
                pt(fx, r[0] + Math.cos(ang) * 0.4, r[1] + pr * (idle + 1.5), r[2] + Math.sin(ang) * 0.4, QUENTE,
                        0.6 * cool * Math.sin(Math.PI * pr), 0.06);
            }
        }
    }

    private static final int[] COPA_N = {9, 8, 6};
    private static final double[] COPA_Y = {-0.35, -0.05, 0.22};
    private static final double[] COPA_EL = {0.12, 0.42, 0.85};
    private static final double[] COPA_L = {1.55, 1.25, 0.82};
    private static final double[] COPA_CAI = {-0.42, -0.25, -0.08};

    public static final double VINHA_ALTO = 1.75;
    public static final double VINHA_R0 = 1.30;
    public static final double VINHA_R1 = 1.05;

    public void arvore(PincelFx fx, double[] r, double[] tela, double g, double t, double tF, double tFlor,
                              double ringR, boolean carregando, int seed, double density) {
        double tNuc = tF + tFlor;

        // Nothing is drawn once withering ends, 0.9 after tNuc.
        if (t < 0 || t > tNuc + 0.9) return;

        // The seed flies in during the first 72% of tF, for example 0.72 s when tF is 1.0, and
        // then settles and shrinks until tF.
        double acorn = tF * 0.72;

        if (t < acorn && tela != null) {
            u3[0] = r[0]; u3[1] = r[1] + 0.05; u3[2] = r[2];
            sementeVoo(fx, tela, u3, FxMat.eout(FxMat.sat(t / acorn)), 0.12, FxMat.ss(0.0, 0.04, t), seed);
        }
        if (t >= acorn && t < tF + 0.2) {
            double v = FxMat.sat((t - acorn) / (tF - acorn));
            semente(fx, r[0], r[1] + 0.06 - 0.12 * v, r[2], 0.12 * (1 - 0.5 * v), 1.0 - FxMat.ss(tF, tF + 0.10, t), t * 8.0);
            onda(fx, r, 0.15, 1.3, v, 0.14, 0.9, HerdeiroCores.OURO_CLARO, HerdeiroCores.NUC_OURO);
        }
        // Everything below begins only once the seed has landed; the seed overlaps it by 0.2 while
        // it fades out.
        if (t < tF) return;

        double wither = FxMat.ss(tNuc, tNuc + 0.9, t);
        double life = 1.0 - wither;
        double carry = HerdeiroCena.pausa(t, tF, 90.0);
        double growth = FxMat.sat((carry - tF) / 0.7);

        double stemTop = 3.3;
        // Stem height reaches 3.3 at full growth and drops to 15% of that, 0.495, at full wither.
        double up = stemTop * FxMat.eout(growth) * (1.0 - 0.85 * wither);

        selo(fx, r, 0.95, g * 0.3 + seed, FxMat.ss(0.0, 0.5, growth), life, true, HerdeiroCores.OURO, HerdeiroCores.NUC_OURO);

        for (int k = 0; k < 6; k++) {
            double ang = seed + k * Math.PI / 3.0 + 0.3 * FxMat.hash1(k, seed);
            double flen = (0.85 + 0.4 * FxMat.hash1(k, seed + 1)) * FxMat.ss(0, 0.6, growth);
            folha(fx, r[0], r[1] + 0.03, r[2], ang, -0.02, flen, 0.2, -0.05, 0, life * 0.9,
                    HerdeiroCores.OURO, HerdeiroCores.NUC_OURO, VEU_TERRA);
            // Spikes run from 70% of the leaf's length, 0.14 further out, and 0.31 up.
            if (carregando) {
                double ca = Math.cos(ang), sa = Math.sin(ang), fl = flen * 0.7;
                pts2[0][0] = r[0] + ca * fl; pts2[0][1] = r[1] + 0.03; pts2[0][2] = r[2] + sa * fl;
                pts2[1][0] = r[0] + ca * (fl + 0.14); pts2[1][1] = r[1] + 0.34; pts2[1][2] = r[2] + sa * (fl + 0.14);
                wb[0] = 0.08; wb[1] = 0.004; ab[0] = ab[1] = life;
                tracar(fx, pts2, 2, VEU_TERRA, 1.3, 0.5, ESPINHO, 0.85, NUC_ESPINHO, 0.3, 0.9, false);
            }
        }

        double bud = FxMat.ss(0.4, 1.0, growth) * life;
        if (bud > 0.003) {
            for (int k = 0; k < 12; k++) {
                anel(fx, r[0], r[1] + 0.03, r[2], ringR, g * 0.1 + k * Math.PI / 6.0, 0.055, 40, 0.08, 0.6 * bud, null, 0,
                        HerdeiroCores.VERDE_CLARO, HerdeiroCores.NUC_VERDE, 0.02);
            }
            onda(fx, r, 1.0, ringR, fr((carry - tF) / 1.0), 0.18, 0.55 * bud, HerdeiroCores.VERDE_CLARO, HerdeiroCores.NUC_VERDE);
        }

        int ln = 12;
        for (int i = 0; i < ln; i++) {
            double v = i / (ln - 1.0);
            pts[i][0] = r[0] + 0.04 * Math.sin(v * 5.0 + seed);
            pts[i][1] = r[1] + up * v;
            pts[i][2] = r[2] + 0.04 * Math.cos(v * 4.0 + seed);
            // Stem tapers from 0.39 at the base to 0.18 at the top, and starts 25% thinner while
            // growing.
            wb[i] = (0.34 * (1.0 - 0.62 * v) + 0.05) * (0.75 + 0.25 * FxMat.eout(growth));
            ab[i] = life;
        }
        tracar(fx, pts, ln, VEU_TERRA, 1.25, 0.75, HerdeiroCores.OURO, 0.5, HerdeiroCores.NUC_OURO, 0.16, 0.8, false);

        // Three vines start 120 degrees apart and each makes 1.3 turns, narrowing from radius 0.32
        // at the base to 0.08 at the top.
        for (int s = 0; s < 3; s++) {
            final int segs = 18;
            double off = seed + s * (Math.PI * 2.0) / 3.0;
            for (int i = 0; i < segs; i++) {
                double v = i / (segs - 1.0);
                double ang = off + v * 1.3 * Math.PI * 2.0 + 0.06 * Math.sin(g * 1.1 + s);
                double rad = 0.08 + 0.24 * (1.0 - v);
                pts[i][0] = r[0] + Math.cos(ang) * rad;
                pts[i][1] = r[1] + up * v;
                pts[i][2] = r[2] + Math.sin(ang) * rad;
                wb[i] = (0.025 + 0.12 * (1.0 - 0.6 * v)) * (0.7 + 0.3 * FxMat.eout(growth));
                ab[i] = life;
            }
            tracar(fx, pts, segs, s == 1 ? VEU_VERDE : VEU_TERRA, 1.45, 0.55,
                    s == 1 ? HerdeiroCores.VERDE : (s == 2 ? HerdeiroCores.OURO_CLARO : HerdeiroCores.OURO), 0.85,
                    s == 1 ? HerdeiroCores.NUC_VERDE : HerdeiroCores.NUC_OURO, 0.22, 0.95, false);
        }

        if (growth < 1.0) pt(fx, r[0], r[1] + up, r[2], QUENTE, 0.95 * life, 0.18);

        double yC = r[1] + up;
        double reveal = FxMat.ss(0.45, 1.0, growth);
        if (reveal > 0.003) {
            // Five roots, 1.2566 rad (2 pi / 5) apart, spread and arc further out as the tree
            // grows.
            for (int r2 = 0; r2 < 5; r2++) {
                double ang = seed * 1.3 + r2 * 1.2566;
                double len = FxMat.eout(FxMat.ss(0.45, 0.85, growth)) * (1.0 - 0.8 * wither);
                int segs = 7;
                for (int i = 0; i < segs; i++) {
                    double v = i / (segs - 1.0);
                    double rad = 0.95 * len * v;
                    pts2[i][0] = r[0] + Math.cos(ang + 0.4 * v) * rad;
                    pts2[i][1] = yC - 0.55 + 0.75 * len * Math.sin(v * 1.4);
                    pts2[i][2] = r[2] + Math.sin(ang + 0.4 * v) * rad;
                    wb[i] = 0.015 + 0.09 * (1.0 - 0.7 * v);
                    ab[i] = life * reveal;
                }
                tracar(fx, pts2, segs, VEU_TERRA, 1.4, 0.55, HerdeiroCores.OURO, 0.8, HerdeiroCores.NUC_OURO, 0.22, 0.9, false);
            }
            folhaBase = 0.2;
            // Canopy tiers open in turn: tier 0 from growth 0.45 to 0.85, tier 1 from 0.57 to
            // 0.90, tier 2 from 0.69 to 0.95.
            for (int g2 = 0; g2 < 3; g2++) {
                double gw = FxMat.ss(0.45 + 0.12 * g2, 0.85 + 0.05 * g2, growth) * life;
                if (gw <= 0.003) continue;
                for (int k = 0; k < COPA_N[g2]; k++) {
                    double ang = seed * 0.7 + g2 * 0.37 + k * (Math.PI * 2.0) / COPA_N[g2] + 0.07 * Math.sin(g * 1.2 + k + g2);
                    // As the tree withers, leaf elevation moves toward -1, so the leaves droop.
                    double el = FxMat.lerp(COPA_EL[g2], -1.0, wither) + 0.05 * Math.sin(g * 1.6 + k);
                    double L = COPA_L[g2] * FxMat.eout(gw);
                    folha(fx, r[0] + Math.cos(ang) * 0.22, yC + COPA_Y[g2], r[2] + Math.sin(ang) * 0.22, ang, el,
                            L, L * 0.48, COPA_CAI[g2], 0, 0.72 * gw,
                            (k + g2) % 2 == 0 ? HerdeiroCores.VERDE : HerdeiroCores.OURO, HerdeiroCores.NUC_OURO,
                            (k + g2) % 2 == 0 ? VEU_VERDE : VEU_OURO);
                }
            }
            folhaBase = 1.0;
            for (int k = 0; k < 6; k++) {
                double ang = seed + k * 1.047 + g * 0.15;
                double rad = 0.75 + 0.20 * Math.sin(k * 2.3);
                semente(fx, r[0] + Math.cos(ang) * rad, yC - 0.4 + 0.25 * Math.sin(k * 1.7), r[2] + Math.sin(ang) * rad, 0.075, reveal * life * (0.8 + 0.2 * Math.sin(g * 3.0 + k)), g + k);
            }
            u4[0] = r[0]; u4[1] = yC - 0.1; u4[2] = r[2];
            halo(fx, u4, 2.4, HerdeiroCores.OURO, 0.14 * reveal * life);
            // A single pulse fires 0.385 after tF on the carried clock, together with the ground
            // sparks.
            double soco = FxMat.soco(carry, tF + 0.385, 0.05, 0.35);
            if (soco > 0.01) {
                halo(fx, u4, 2.8, HerdeiroCores.OURO_CLARO, 0.4 * soco);
                faiscasChao(fx, u4, FxMat.sat((carry - tF - 0.385) / 0.6), 14, 1.8, 0.6, 0.9, seed + 3,
                        HerdeiroCores.OURO, HerdeiroCores.VERDE);
            }
        }

        // Petals fall at full bloom, keep falling through the first half of withering, then fade
        // out as wither goes from 0.5 to 1.
        double rain = FxMat.ss(0.8, 1.0, growth) * life + wither * (1.0 - FxMat.ss(0.5, 1.0, wither));
        if (rain > 0.003) {
            // Petal count has a floor of 12 * 0.4 = 4.8, so 4 petals, for low density, and
            // withering adds up to 10 more; for example density 1 at wither 0.5 gives 12 + 5 = 17.
            int fallen = (int) (12 * Math.max(0.4, density)) + (int) (10 * wither);
            // Math.max keeps the step at least 1, so a step of zero or below cannot stall the
            // loop.
            for (int i = 0; i < fallen; i += Math.max(1, fx.passo())) {
                double vv = fr((g + FxMat.hash1(i, seed + 50) * 3.4) / 3.4);
                double acc = FxMat.hash1(i, seed + 51) * 6.283;
                double rr = 0.5 + 1.4 * FxMat.hash1(i, seed + 52);
                double px = r[0] + Math.cos(acc) * rr + 0.35 * Math.sin(g * 1.3 + i);
                double pz = r[2] + Math.sin(acc) * rr + 0.35 * Math.cos(g * 1.1 + i);
                double py = yC - 0.3 - (stemTop - 0.2) * vv;
                // Petals that would reach ground level are skipped rather than clipped.
                if (py < r[1] + 0.05) continue;
                // Fade is sin(pi * vv * 1.15), which reaches zero at vv of about 0.87, before the
                // lowest point of the fall.
                petalaSolta(fx, px, py, pz, g * 2.0 + i, 0.14, 0.85 * rain * Math.sin(Math.PI * Math.min(1.0, vv * 1.15)),
                        (i % 3 == 0) ? HerdeiroCores.OURO_CLARO : HerdeiroCores.VERDE_CLARO,
                        (i % 3 == 0) ? HerdeiroCores.NUC_OURO : HerdeiroCores.NUC_VERDE);
            }
        }
    }

    public void arvoreTiro(PincelFx fx, double[] r, double[] tela, double t, int seed) {
        final double TELA = 0.30, TOT = 0.90;
        if (t < 0 || t > TOT) return;
        // The seed flies from r to tela during the first 0.30, then bursts there over 0.5 of
        // carried time.
        if (t < TELA) sementeVoo(fx, r, tela, FxMat.sat(t / TELA), 0.10, 1.0, seed);

        double carry = HerdeiroCena.pausa(t, TELA, 60.0);
        double bloom = FxMat.sat((carry - TELA) / 0.5);
        if (carry >= TELA && bloom < 1.0) {
            double tt = bloom;
            // The pop starts 0.02 before the flight ends, so the burst meets the arriving seed.
            double pop = FxMat.soco(carry, TELA - 0.02, 0.02, 0.18);
            halo(fx, tela, 1.2, HerdeiroCores.OURO, 0.5 * pop);
            fx.estrela(tela[0], tela[1], tela[2], 1.4, 1.4, seed, HerdeiroCores.NUC_OURO[0],
                    HerdeiroCores.NUC_OURO[1], HerdeiroCores.NUC_OURO[2], 0.8 * pop);

            for (int k = 0; k < 8; k += Math.max(1, fx.passo())) {
                double az = FxMat.hash1(k, seed) * 6.283;
                // Subtracting 0.3 biases elevation upward: it ranges from -0.48 to 1.12 rad.
                double el = (FxMat.hash1(k, seed + 1) - 0.3) * 1.6;
                double rr = 0.9 * FxMat.eout(tt);
                petalaSolta(fx,
                        tela[0] + Math.cos(az) * Math.cos(el) * rr,
                        tela[1] + Math.sin(el) * rr - 0.5 * tt * tt,
                        tela[2] + Math.sin(az) * Math.cos(el) * rr,
                        tt * 9.0 + k, 0.11, 0.9 * (1.0 - tt), k % 2 == 0 ? HerdeiroCores.OURO : HerdeiroCores.VERDE,
                        k % 2 == 0 ? HerdeiroCores.NUC_OURO : HerdeiroCores.NUC_VERDE);
            }
            int rn = anelTela(fx, tela, 0.2 + 0.6 * FxMat.eout(tt), 24);
            for (int i = 0; i < rn; i++) { wb[i] = 0.06 * (1.0 - tt) + 0.01; ab[i] = 0.8 * (1.0 - tt); }
            tracar(fx, pts, rn, null, 0, 0, HerdeiroCores.OURO_CLARO, 0.8, HerdeiroCores.NUC_OURO, 0.3, 0.9, true);
        }
    }

    public void genese(PincelFx fx, double[] tela, double t, double idle, int seed) {
        genese(fx, tela, t, idle, idle, 1.2, 8.0, seed, 1.0);
    }

}
